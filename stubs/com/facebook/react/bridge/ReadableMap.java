// Stand-in for React Native's ReadableMap: a plain Java map of JS values
// (null, Boolean, Number, String, ReadableMap, ReadableArray).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

public class ReadableMap extends HashMap<String, Object> {
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = keySet().iterator();
        return new ReadableMapKeySetIterator() {
            public boolean hasNextKey() { return keys.hasNext(); }

            public String nextKey() { return keys.next(); }
        };
    }

    /**
     * A missing key gives Null here; React Native's native map throws NoSuchKeyException.
     */
    public ReadableType getType(String name) { return ReadableType.of(get(name)); }

    public boolean getBoolean(String name) { return (Boolean) get(name); }

    public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }

    public String getString(String name) { return (String) get(name); }

    public ReadableMap getMap(String name) { return (ReadableMap) get(name); }

    public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
}
