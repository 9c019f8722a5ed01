/*
 * Shared types for the social posting code: network identifiers, result kinds and the callback the
 * clients report through.
 */
package org.ixdanix.social;

public class Social {

    public enum SocialNetwork {
        VK("vk"),
        FACEBOOK("fb"),
        TWITTER("tw");

        private String mName;

        SocialNetwork(String name) {
            mName = name;
        }

        /**
         * Returns the short code such as "fb", not the enum constant name.
         */
        @Override
        public String toString() {
            return mName;
        }
    }

    public enum PostingResult {
        OK,
        CANCELLED,
        ERROR
    }

    /**
     * Private so the class serves only as a container for these types.
     */
    private Social() {
    }

    public interface OnPostingResultListener {
        void onPostingResult(SocialNetwork network, PostingResult result);
    }
}
