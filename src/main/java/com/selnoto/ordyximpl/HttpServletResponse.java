/*
 * encodeURL returns the given URI unchanged, adding nothing to it.
 */
package com.selnoto.ordyximpl;

public class HttpServletResponse {
    public String encodeURL(String uri) {
        return uri;
    }
}
