// Stand-in for React Native's ReadableArray: a plain Java list of JS values, as in ReadableMap.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Mutable, unlike React Native's read-only ReadableArray.
 */
public class ReadableArray extends ArrayList<Object> {
    public ReadableType getType(int index) { return ReadableType.of(get(index)); }

    public boolean getBoolean(int index) { return (Boolean) get(index); }

    public double getDouble(int index) { return ((Number) get(index)).doubleValue(); }

    public String getString(int index) { return (String) get(index); }

    public ReadableMap getMap(int index) { return (ReadableMap) get(index); }

    public ReadableArray getArray(int index) { return (ReadableArray) get(index); }
}
