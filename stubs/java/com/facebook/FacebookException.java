// Stand-in for Facebook SDK 3's com.facebook.FacebookException: an error reported by the stand-in SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
