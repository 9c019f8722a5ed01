// Stand-in for Facebook SDK 3's com.facebook.model.GraphUser: the id and name of the user a "me" request answers.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
