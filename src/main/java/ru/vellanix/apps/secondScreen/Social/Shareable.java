package ru.vellanix.apps.secondScreen.Social;

/**
 * Define elements could has text for social networks and
 * an image for it.
 */
public interface Shareable {
    /**
     * Text posted to a social network.
     */
    String getTextForSharing();
    /**
     * URL of the image attached to the post.
     */
    String getImageUrlForSharing();
}
