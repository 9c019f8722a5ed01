/*
 * A String-keyed HashMap of Drawables whose get and put only delegate to HashMap, adding no
 * behavior.
 */
package sts.molodezhka.helpers.loader;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableCacheTable extends HashMap<String, Drawable> {

    @Override
    public Drawable get(Object key) {
        return super.get(key);
    }

    @Override
    public Drawable put(String key, Drawable value) {
        return super.put(key, value);
    }
}
