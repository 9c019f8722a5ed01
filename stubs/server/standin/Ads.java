// Stand-in for the ad server (raltevio.ru): video ad XML, banners, events and pixels.
package standin;

final class Ads {

    static void register() {
    }
}
