/*
 * Lets a fragment get the SocialEngine owned by its host activity.
 */
package ru.vellanix.apps.secondScreen.Social;

public interface SocialEngineHolder {
    SocialEngine getSocialEngine();
}
