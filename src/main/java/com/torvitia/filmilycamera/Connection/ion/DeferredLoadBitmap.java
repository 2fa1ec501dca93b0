package com.torvitia.filmilycamera.Connection.ion;

public class DeferredLoadBitmap extends BitmapCallback {
    public static int DEFER_COUNTER = 0;
    /**
     * Each instance takes the next value of the shared counter, so later loads get higher numbers.
     */
    int priority = ++DEFER_COUNTER;
    BitmapFetcher fetcher;
    public DeferredLoadBitmap(Ion ion, String url, BitmapFetcher fetcher) {
        super(ion, url, false);
        this.fetcher = fetcher;
    }
}
