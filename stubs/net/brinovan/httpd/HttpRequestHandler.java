/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd;

public interface HttpRequestHandler {
    HttpResponse handle(HttpRequest request) throws Exception;
}
