// Stand-in for React Native's WritableMap: a ReadableMap that native code fills for JS.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
    public void putString(String key, String value) { put(key, value); }

    public void putInt(String key, int value) { put(key, value); }

    public void putBoolean(String key, boolean value) { put(key, value); }

    public void putMap(String key, ReadableMap value) { put(key, value); }
}
