/*
 * Builds an adapter of type T over a list of U items with an ImageLoader, so callers need not know
 * T's constructor.
 */
package sts.molodezhka.listview;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public interface NetworkListViewAdapterFactory <U, T extends ArrayAdapter<U>>{
    public T create (Context context, int resource, List<U> objects, ImageLoader aImageLoader);
}
