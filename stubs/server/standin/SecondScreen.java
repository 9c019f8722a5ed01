// Stand-in for the second screen's servers: recognition config and recognition, scenario, the demon server.
package standin;

final class SecondScreen {

    static void register() {
    }
}
