// Stand-in for the OkSse library (com.here.oksse.RealServerSentEvent): reads a text/event-stream response with the served okhttp.
package com.here.oksse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

class RealServerSentEvent implements ServerSentEvent {
    private final OkHttpClient client;
    private final Request originalRequest;
    private final Listener listener;
    private volatile Call call;
    private long reconnectTime = 3000;
    private String lastEventId;

    RealServerSentEvent(OkHttpClient client, Request originalRequest, Listener listener) {
        this.client = client;
        this.originalRequest = originalRequest;
        this.listener = listener;
    }

    void connect(Request request) {
        Request.Builder builder = request.newBuilder()
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache");
        if (lastEventId != null) {
            builder.header("Last-Event-Id", lastEventId);
        }
        call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                failed(e, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    failed(new IOException("HTTP " + response.code() + " " + response.message()), response);
                    return;
                }
                try {
                    listener.onOpen(RealServerSentEvent.this, response);
                    read(response.body().source());
                    throw new IOException("Event stream ended");
                } catch (IOException e) {
                    response.close();
                    failed(e, response);
                }
            }
        });
    }

    private void read(BufferedSource source) throws IOException {
        String id = lastEventId, event = null;
        StringBuilder data = new StringBuilder();
        String line;
        while (!call.isCanceled() && (line = source.readUtf8Line()) != null) {
            if (line.isEmpty()) {
                // A blank line dispatches the event gathered so far.
                lastEventId = id;
                if (data.length() > 0) {
                    listener.onMessage(this, id, event, data.substring(0, data.length() - 1));
                }
                data.setLength(0);
                event = null;
            } else if (line.startsWith(":")) {
                listener.onComment(this, line.substring(1).trim());
            } else {
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                switch (field) {
                    case "data":
                        data.append(value).append('\n');
                        break;
                    case "id":
                        id = value;
                        break;
                    case "event":
                        event = value;
                        break;
                    case "retry":
                        try {
                            long milliseconds = Long.parseLong(value.trim());
                            if (listener.onRetryTime(this, milliseconds)) {
                                reconnectTime = milliseconds;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                }
            }
        }
    }

    private void failed(Throwable t, Response response) {
        if (!call.isCanceled() && listener.onRetryError(this, t, response)) {
            Request request = listener.onPreRetry(this, originalRequest);
            if (request != null) {
                try {
                    Thread.sleep(reconnectTime);
                    if (!call.isCanceled()) {
                        connect(request);
                        return;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        listener.onClosed(this);
    }

    @Override
    public void close() {
        call.cancel();
    }
}
