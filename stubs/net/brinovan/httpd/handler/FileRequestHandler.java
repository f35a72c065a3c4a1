/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.brinovan.httpd.Headers;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.ByteArrayResponse;
import net.brinovan.httpd.util.StreamUtil;

/**
 * Serves the file under dir named by the path after prefix, with the given extra headers.
 */
public class FileRequestHandler implements HttpRequestHandler {

    private final String prefix;
    private final File dir;
    private final Headers headers;

    public FileRequestHandler(String prefix, File dir, Headers headers) {
        this.prefix = prefix;
        this.dir = dir;
        this.headers = headers;
    }

    @Override
    public HttpResponse handle(HttpRequest request) throws IOException {
        String name = ClassPathRequestHandler.getName(request, prefix);
        File file = new File(dir, name);
        if (!file.isFile()) {
            throw new FileNotFoundException(request.path);
        }
        HttpResponse response = new ByteArrayResponse(StreamUtil.readFully(new FileInputStream(file)), ClassPathRequestHandler.getContentType(name));
        response.headers.putAll(headers);
        return response;
    }
}
