// Stand-in for videomore's accounts (sessions, user info, social sign-up, achievements) and the Twitter API.
package standin;

final class Social {

    static void register() {
    }
}
