/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd.handler;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.ByteArrayResponse;
import net.brinovan.httpd.util.StreamUtil;

/**
 * Serves the classpath resource root + the path after prefix.
 */
public class ClassPathRequestHandler implements HttpRequestHandler {

    private final String prefix;
    private final String root;

    public ClassPathRequestHandler(String prefix, String root) {
        this.prefix = prefix;
        this.root = root;
    }

    @Override
    public HttpResponse handle(HttpRequest request) throws IOException {
        String name = getName(request, prefix);
        byte[] bytes = StreamUtil.readFully(getClass().getResourceAsStream(root + "/" + name));
        return new ByteArrayResponse(bytes, getContentType(name));
    }

    static String getName(HttpRequest request, String prefix) throws FileNotFoundException {
        if (!request.path.startsWith(prefix) || request.path.contains("..")) {
            throw new FileNotFoundException(request.path);
        }
        return request.path.substring(prefix.length());
    }

    static String getContentType(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }
}
