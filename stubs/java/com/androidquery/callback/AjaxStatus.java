// Stand-in for AQuery's com.androidquery.callback.AjaxStatus: the outcome of an AQuery.ajax request.
package com.androidquery.callback;

public class AjaxStatus {

    private final int code;
    private final String message;

    /** code is the HTTP status, or -1 when no answer came. */
    public AjaxStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
