// Stand-in for the ad SDK core's transport failure: a request body that could not be written.
package sdk.core.request.transport;

public class RequestException extends Exception {

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
