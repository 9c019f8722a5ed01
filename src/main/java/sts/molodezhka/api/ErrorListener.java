/*
 * Callback that receives the HTTP status of a failed request, or 0 when none is known.
 */
package sts.molodezhka.api;

public interface ErrorListener {
    void onError(int code);
}
