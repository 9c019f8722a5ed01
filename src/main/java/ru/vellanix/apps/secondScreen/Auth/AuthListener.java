/*
 * Result callback for a social login: the profile values on success, or a failure.
 */
package ru.vellanix.apps.secondScreen.Auth;

public interface AuthListener {
    void onSuccess(String identityUrl, String email, String name);
    void onFailure();
}
