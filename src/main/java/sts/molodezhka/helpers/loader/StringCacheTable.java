/*
 * A HashMap from string keys to string values; its get and put overrides only call HashMap's own.
 */
package sts.molodezhka.helpers.loader;

import java.util.HashMap;

public class StringCacheTable extends HashMap<String, String> {

    /**
     * A missing key gives null, as in HashMap.
     */
    @Override
    public String get(Object key) {
        return super.get(key);
    }

    @Override
    public String put(String key, String value) {
        return super.put(key, value);
    }
}
