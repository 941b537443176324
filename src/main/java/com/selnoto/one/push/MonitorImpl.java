/*
 * Opens a server-sent-events stream with OkSse over an OkHttp client and hands each event's data
 * to the OkSseMonitor singleton. connect first tears down any earlier stream, so the two fields
 * refer to at most one live stream until disconnect clears them. Each request carries a bearer
 * token and a Subject header added by an interceptor, and an optional Last-Event-ID asks the
 * server to resume after a known event. Retries are accepted and reuse the original request.
 */
package com.selnoto.one.push;

import com.codename1.io.Log;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorImpl implements Monitor {
    private OkSse okSse = null;
    private ServerSentEvent sse = null;

    public MonitorImpl() {
    }

    @Override public boolean isSupported() {
        return true;
    }

    @Override public void connect(String url, String subject, String token, String lastEventId) {
        // Closing the old stream first keeps a reconnect from leaving a second stream running
        // whose listener would also deliver every message.
        disconnect();

        HeadersInterceptor headersInterceptor = new HeadersInterceptor(headers(token, subject));

        // A read timeout of zero disables OkHttp's read timeout, so a stream that stays quiet for
        // a long time is not dropped by the client.
        OkHttpClient client = new OkHttpClient
                .Builder()
                .addInterceptor(headersInterceptor)
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
        Request.Builder requestBuilder = new Request.Builder().url(buildUrl(url));
        // A null or empty id omits the header entirely.
        if (lastEventId != null && lastEventId.length() > 0) {
            requestBuilder.header("Last-Event-ID", lastEventId);
        }
        Request request = requestBuilder.build();
        okSse = new OkSse(client);
        sse = okSse.newServerSentEvent(request, new ServerSentEvent.Listener() {
            @Override public void onOpen(ServerSentEvent sse, Response response) {
                Log.p("Push Monitor onOpen");
            }

            @Override public void onMessage(ServerSentEvent sse, String id, String event, String message) {
                Log.p("Push Monitor onMessage: ID: " + id + " - Event: " + event + " - Message: " + message);
                // Only the data field is passed on; the event id and type are just logged, and the
                // id is not saved from here.
                OkSseMonitor.getInstance().onMessage(message);
            }

            @Override public void onComment(ServerSentEvent sse, String comment) {
                Log.p("Push Monitor onComment: " + comment);
            }

            @Override public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                Log.p("Push Monitor onRetryTime:" + milliseconds);
                // Returning true accepts the retry delay sent by the server.
                return true;
            }

            @Override public boolean onRetryError(ServerSentEvent sse, Throwable t, Response response) {
                Log.p("Push Monitor onRetryError: " + t.getMessage());
                // Returning true keeps OkSse retrying after an error instead of giving up.
                return true;
            }

            @Override public void onClosed(ServerSentEvent sse) {
                Log.p("Push Monitor onClosed");
            }

            @Override public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                // Retries resend the request built in connect, so the Last-Event-ID header stays
                // the one given at connect time, not the latest event received.
                return originalRequest;
            }
        });
    }

    @Override public void disconnect() {
        if (sse != null) {
            sse.close();
        }
        // Both fields are cleared even when no stream was open, so disconnect can be called
        // repeatedly or before any connect.
        okSse = null;
        sse = null;
    }

    /**
     * Appends the subscribe path, adding a slash only when missing: a base of x/api and a base of
     * x/api/ both become x/api/subscription/subscribe.
     */
    private String buildUrl(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if (!url.endsWith("/")) {
            sb.append("/");
        }
        sb.append("subscription/subscribe");
        Log.p("Push Monitor URL: " + sb.toString());
        return sb.toString();
    }

    /**
     * Authorization carries the token as a bearer credential; Subject carries the subject's string
     * form as supplied by OkSseMonitor.
     */
    private Map headers(String token, String subject) {
        Map map = new HashMap();
        map.put("Authorization","Bearer " + token);
        map.put("Subject",subject);
        return map;
    }
}
