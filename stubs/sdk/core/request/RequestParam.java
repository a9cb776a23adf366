// Stand-in for the ad SDK core's request parameter: one name and value sent in a request body.
package sdk.core.request;

public class RequestParam {

    private final String name;
    private final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
