// Stand-in for Facebook SDK 3's com.facebook.Response: the answer to a stand-in Request (its user comes beside it).
package com.facebook;

public class Response {

    Response() {
    }
}
