// Stand-in for the OkSse library (com.here.oksse.ServerSentEvent and its Listener): one server-sent event stream.
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

public interface ServerSentEvent {
    /**
     * Stops the stream; the listener then gets onClosed.
     */
    void close();

    interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /**
         * The server asked for another reconnection delay; true accepts it.
         */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /**
         * The stream failed or ended; true reconnects after the reconnection delay.
         */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /**
         * The request to reconnect with; null stops.
         */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
