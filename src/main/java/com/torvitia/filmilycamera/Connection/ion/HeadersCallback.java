package com.torvitia.filmilycamera.Connection.ion;

/**
 * Receives the response headers once they are available.
 */
public interface HeadersCallback {
    void onHeaders(HeadersResponse headers);
}
