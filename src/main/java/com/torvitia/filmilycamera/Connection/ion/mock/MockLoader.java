/*
 * Serves canned responses in place of network loads: install adds one MockLoader at the front of
 * an Ion instance's loaders, and load asks the handler about each request URI. A non-null answer
 * completes a mock future at once; a null answer passes the request on to SimpleLoader.
 */
package com.torvitia.filmilycamera.Connection.ion.mock;

import com.torvitia.filmilycamera.Connection.ion.Ion;
import com.torvitia.filmilycamera.Connection.ion.Loader;
import com.torvitia.filmilycamera.Connection.ion.async.http.AsyncHttpRequest;
import com.torvitia.filmilycamera.Connection.ion.future.ResponseFuture;
import com.torvitia.filmilycamera.Connection.ion.loader.SimpleLoader;

import java.lang.reflect.Type;

public class MockLoader extends SimpleLoader {
    MockRequestHandler requestHandler;

    public static void install(Ion ion, MockRequestHandler requestHandler) {
        MockLoader loader = new MockLoader(requestHandler);
        // Throws a RuntimeException if a MockLoader is already present on this Ion, so only one
        // can be installed.
        for (Loader l : ion.configure().getLoaders()) {
            if (l instanceof MockLoader)
                throw new RuntimeException("MockLoader already installed.");
        }
        // Index 0 places it ahead of the loaders already configured.
        ion.configure().addLoader(0, loader);
    }

    private MockLoader(MockRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public <T> ResponseFuture<T> load(Ion ion, AsyncHttpRequest request, Type type) {
        Object result = requestHandler.request(request.getUri().toString());
        if (result != null) {
            MockResponseFuture<T> rf = new MockResponseFuture<T>(request);
            rf.setComplete((T)result);
            return rf;
        }
        return super.load(ion, request, type);
    }
}
