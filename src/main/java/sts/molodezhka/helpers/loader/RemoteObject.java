package sts.molodezhka.helpers.loader;

/**
 * A theme tag and its value, as stored by DBConnector.
 */
public class RemoteObject {

    private final String key;
    private final String value;

    public RemoteObject(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
