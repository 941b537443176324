// Stand-in for the OkSse library (com.here.oksse.OkSse): opens server-sent event streams with the served okhttp.
package com.here.oksse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkSse {
    private final OkHttpClient client;

    public OkSse(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Starts the stream at once; the listener gets its events on okhttp's threads.
     */
    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        RealServerSentEvent sse = new RealServerSentEvent(client, request, listener);
        sse.connect(request);
        return sse;
    }
}
