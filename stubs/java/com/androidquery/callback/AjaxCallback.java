// Stand-in for AQuery's com.androidquery.callback.AjaxCallback: receives the answer of AQuery.ajax on the main thread.
package com.androidquery.callback;

public class AjaxCallback<T> {

    /** object is null when the request failed; status tells why. */
    public void callback(String url, T object, AjaxStatus status) {
    }
}
