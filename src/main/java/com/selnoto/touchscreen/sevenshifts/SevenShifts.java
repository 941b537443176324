/*
 * Answers two questions about the 7shifts integration for a store: whether it is switched on, read
 * from a store parameter, and whether a given user is scheduled, asked of a remote service over
 * REST. The scheduling check logs every failure and returns false, so false covers both an
 * unscheduled user and a failed lookup.
 */
package com.selnoto.touchscreen.sevenshifts;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;

public class SevenShifts {
    
    /**
     * True if the 7SHIFTS_ENABLED param is true
     */
    public static boolean useSevenShifts(Store store) {
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; a missing
        // (null) or any other value gives false.
        return Boolean.parseBoolean(store.getParam("7SHIFTS_ENABLED"));
    }
    
    /**
     * True if the user is scheduled.
     */
    public static boolean isScheduled(Store store, User user) {
        try {
            // The base URL falls back to a built-in default when the store has no 7SHIFTS_URL, the
            // user id ends the path, and TOKEN_7SHIFTS goes out as a bearer token; the same
            // connect and read timeouts are given to both the request and fetchAsString.
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(Configuration.getParam(store, "7SHIFTS_URL", "https://integration.posvendor.example") + "/sevenShifts/isScheduled/"+user.getId()).
                        header("Authorization", "Bearer "+store.getParam("TOKEN_7SHIFTS")).
                        timeout(Configuration.getSocketConnectTimeout()).
                        readTimeout(Configuration.getSocketReadTimeout()).
                        jsonContent(),
                        Configuration.getSocketConnectTimeout(),
                        Configuration.getSocketReadTimeout());

            if (fetchResult.getStatus().isSuccess()) {
                // The body is read as the plain text true or false; any other body counts as
                // false.
                return Boolean.parseBoolean(fetchResult.getResponseData());
            }
            // A captured exception is rethrown as it is, otherwise the status message becomes a
            // new exception, so every failure ends in the catch below.
            if(fetchResult.getStatus().getException() != null) {
                throw fetchResult.getStatus().getException();
            }
            throw new Exception(fetchResult.getStatus().getMessage());
        } catch (Exception e) {
            Log.e(e);
        }
        return false;
    }

}
