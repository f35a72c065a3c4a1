/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd.response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The map as a JSON object; nested maps and lists become objects and arrays.
 */
public class JsonMapResponse extends ByteArrayResponse {

    public JsonMapResponse(Map<String, ?> map) {
        super(new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
