/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd.response;

import net.brinovan.httpd.HttpResponse;

public class TempRedirectResponse extends HttpResponse {

    public TempRedirectResponse(String location) {
        super(307, null, new byte[0]);
        headers.put("Location", location);
    }
}
