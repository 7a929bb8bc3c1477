// Stand-in for the app vendor's bundle server (bundles.php), which can't be had here. It listens on 127.0.0.1
// only and answers GET bundles.php?version=&platform=&appVersion=&config=&resourceHeader= with the newest
// bundle in <folder>/<platform>/ whose file name, a dotted version, is newer than version; else 404.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BundleServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bundles.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("bundle server query: " + query);
            Map<String, String> params = new HashMap<>();
            for (String pair : String.valueOf(query).split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            File newest = null;
            File[] bundles = new File(folder, String.valueOf(params.get("platform"))).listFiles();
            for (int i = 0; bundles != null && i < bundles.length; i++) {
                if (compare(bundles[i].getName(), String.valueOf(params.get("version"))) > 0
                    && (newest == null || compare(bundles[i].getName(), newest.getName()) > 0)) {
                    newest = bundles[i];
                }
            }
            byte[] body = newest == null ? new byte[0] : Files.readAllBytes(newest.toPath());
            exchange.sendResponseHeaders(newest == null ? 404 : 200, newest == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    // compares dotted versions number by number; a missing number counts as 0
    static int compare(String version, String other) {
        String[] segments = version.split("\\."), otherSegments = other.split("\\.");
        for (int i = 0; i < Math.max(segments.length, otherSegments.length); i++) {
            long difference = (i < segments.length ? Long.parseLong(segments[i]) : 0)
                - (i < otherSegments.length ? Long.parseLong(otherSegments[i]) : 0);
            if (difference != 0) {
                return Long.signum(difference);
            }
        }
        return 0;
    }
}
