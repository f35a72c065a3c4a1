/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A status, a content type, extra headers and a body. A null body has no known length: a
 * subclass streams it in writeBody and the connection is closed after it.
 */
public class HttpResponse {

    public final int status;
    public final String contentType;
    public final Headers headers = new Headers();
    private final byte[] body;

    public HttpResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    protected void writeBody(OutputStream out) throws IOException {
        out.write(body);
    }

    void write(OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (body != null) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        writeBody(out);
        out.flush();
    }

    private String reason() {
        switch (status) {
            case 200: return "OK";
            case 307: return "Temporary Redirect";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }
}
