/*
 * OkHttp interceptor that puts every entry of a name-to-value header map onto each outgoing
 * request, then passes the rebuilt request down the chain. The map is kept by reference, so later
 * changes to it reach later requests.
 */
package com.selnoto.one.push;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the given headers, name to value, to every request that passes through the client.
 */
public class HeadersInterceptor implements Interceptor {
    private final Map<String, String> headers;

    public HeadersInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * builder.header replaces any header of the same name already on the request instead of adding
     * a second value, so the map wins over headers set earlier in the chain.
     */
    @Override public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }
}
