package com.pelmera.utils;

import android.content.res.Resources;
import android.util.SparseArray;

/**
 * Strings looked up once by id and then served from memory.
 */
public class StringResourceCache {

    private static Resources resources;
    private static final SparseArray<String> strings = new SparseArray<>();

    /**
     * Clears what was cached, since the new resources may carry other values.
     */
    public static synchronized void setResources(Resources res) {
        resources = res;
        strings.clear();
    }

    /**
     * setResources must have been called first.
     */
    public static synchronized String getString(int id) {
        String value = strings.get(id);
        if (value == null) {
            if (resources == null) {
                throw new IllegalStateException("setResources was not called");
            }
            value = resources.getString(id);
            strings.put(id, value);
        }
        return value;
    }
}
