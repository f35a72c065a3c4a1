/*
 * Fetches a URL through the NetworkLoader and parses the body as UTF-8 JSON. Parse failures are
 * rethrown as IOException with the cause, so callers handle network and format errors as one type.
 */
package net.brinovan.android.frame.client;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private final NetworkLoader loader;

    public JsonParser(NetworkLoader loader) {
        this.loader = loader;
    }

    public JSONObject getJsonObjectFromUrl(String url) throws IOException {
        try {
            return new JSONObject(new String(loader.getUrlBytes(url), "utf8"));
        } catch (JSONException e) {
            throw new IOException("Failed to parse JSON object", e);
        }
    }
}
