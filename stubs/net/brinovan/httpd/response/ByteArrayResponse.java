/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd.response;

import net.brinovan.httpd.HttpResponse;

public class ByteArrayResponse extends HttpResponse {

    public ByteArrayResponse(byte[] bytes, String contentType) {
        super(200, contentType, bytes);
    }
}
