/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd;

import java.util.LinkedHashMap;

/**
 * Header names and values added to a response.
 */
public class Headers extends LinkedHashMap<String, String> {
}
