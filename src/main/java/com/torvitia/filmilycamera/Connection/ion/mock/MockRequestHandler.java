/*
 * Maps a request URI string to a mock result, or to null to decline it.
 */
package com.torvitia.filmilycamera.Connection.ion.mock;

public interface MockRequestHandler {
    Object request(String uriString);
}
