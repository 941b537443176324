/*
 * Posts one order id to a remote integration service and reports whether that service accepted it,
 * with a per-store switch that tells callers whether the feature applies. The base URL, the bearer
 * token and the switch all come from store parameters, and sendOrderId turns any exception into a
 * logged false instead of throwing.
 */
package com.selnoto.touchscreen.opentable;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Store;

public class OpenTable {

    /**
     * Anything other than a case-insensitive "true", including null, yields false.
     */
    public static boolean useOpenTable(Store store) {
        return Boolean.parseBoolean(store.getParam("OPEN_TABLE_ENABLED"));
    }

    public static boolean sendOrderId(Store store, long orderId) {
        boolean success;
        try {
            FetchResult result = FetchResult.fetchAsString(Rest.post(Configuration.getParam(store, "OPEN_TABLE_URL", "https://integration.example") + "/openTable/order/" + orderId)
                .header("Authorization", "Bearer " + store.getParam("TOKEN_OPENTABLE"))
                .timeout(Configuration.getSocketConnectTimeout())
                .readTimeout(Configuration.getSocketReadTimeout())
                .jsonContent(), Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout());
            // A failed status is rethrown so the single catch below logs it; the status's own
            // exception is preferred over its message.
            if (!result.getStatus().isSuccess()) {
                if (result.getStatus().getException() != null) {
                    throw result.getStatus().getException();
                } else {
                    throw new Exception(result.getStatus().getMessage());
                }
            }
            // Success requires the response body to read "true"; any other body gives false.
            success = Boolean.parseBoolean(result.getResponseData());
        } catch (Exception e) {
            Log.e(e);
            success = false;
        }
        return success;
    }
}
