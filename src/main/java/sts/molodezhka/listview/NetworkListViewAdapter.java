/*
 * An ArrayAdapter that also carries a Volley ImageLoader in a public field, so row-building code
 * in subclasses can fetch images through it.
 */
package sts.molodezhka.listview;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class NetworkListViewAdapter<T> extends ArrayAdapter<T>{

    public ImageLoader mImageLoader;
    public NetworkListViewAdapter(Context context, int resource, List<T> objects, ImageLoader aImageLoader) {
        super(context, resource, objects);
        mImageLoader = aImageLoader;
    }
}
