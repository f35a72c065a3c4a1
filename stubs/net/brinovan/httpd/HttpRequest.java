/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One request: the method, the decoded path, the decoded query parameters and the body.
 */
public class HttpRequest {

    public final SimpleHttpServer server;
    public final String method;
    public final byte[] body;
    public String path;
    private final Map<String, String> query = new HashMap<>();

    public HttpRequest(SimpleHttpServer server, String method, String target, byte[] body) {
        this.server = server;
        this.method = method;
        this.body = body;
        int mark = target.indexOf('?');
        path = decode(mark < 0 ? target : target.substring(0, mark));
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                } else if (!pair.isEmpty()) {
                    query.put(decode(pair), "");
                }
            }
        }
    }

    public Map<String, String> getQuery() {
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
