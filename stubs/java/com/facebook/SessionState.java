// Stand-in for Facebook SDK 3's com.facebook.SessionState: the states of a stand-in Session.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
