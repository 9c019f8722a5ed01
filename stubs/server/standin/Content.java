// Stand-in for videomore's content API (episodes, news, heroes, photos, about, statistics).
package standin;

final class Content {

    static void register() {
    }
}
