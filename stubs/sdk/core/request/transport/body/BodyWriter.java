// Stand-in for the ad SDK core's body writer: writes request parameters as a UTF-8 form-encoded body.
package sdk.core.request.transport.body;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import sdk.core.request.RequestParam;
import sdk.core.request.transport.RequestException;

public class BodyWriter {

    private final List<RequestParam> params;

    public BodyWriter(List<RequestParam> params) {
        this.params = params;
    }

    /**
     * Writes name=value pairs joined by '&'; a null value is written as empty.
     */
    public void writeTo(OutputStream out) throws RequestException {
        StringBuilder body = new StringBuilder();
        try {
            for (RequestParam param : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
                if (param.getValue() != null) {
                    body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new RequestException("Could not write the request body", e);
        }
    }
}
