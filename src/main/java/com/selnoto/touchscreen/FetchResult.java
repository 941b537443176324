/*
 * Runs a REST request to completion and records how it ended: the response (error-status replies
 * included), any network failure, and a Status that describes server-side errors. fetchAsString
 * routes the request's callbacks to completed and error. On the EDT it makes a synchronous call;
 * otherwise it waits on the result's monitor until a callback notifies it. Afterwards a 499 from
 * the own server triggers an attempt to re-associate the terminal. For non-200 replies the Status
 * is filled from the body, and "@class" JSON is mapped to a Mappable when a store is loaded.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.NetworkEvent;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Response;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Display;
import com.codename1.util.OnComplete;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.FormManager;
import com.selnoto.rest.internal.ErrorResponse;
import com.selnoto.touchscreen.ui.TerminalNotAuthorized;
import com.selnoto.util.Status;

import java.util.HashMap;
import java.util.Map;

public class FetchResult implements OnComplete<Response<String>> {

    /**
     * Set by completed or directly on the EDT path; null after a network error or when the wait
     * ran out.
     */
    private Response response = null;
    /**
     * Cache for the string form of the body, filled on first call to getResponseData.
     */
    private String responseData = null;
    private NetworkEvent error = null;
    /**
     * Supplied by the caller or created fresh; fetchAsString writes the error flag, the message
     * and the mapped error object into it.
     */
    private Status status = null;
    @Override
    public void completed(Response response) {
        this.response = response;
        // Notifying requires this monitor, which is free only once fetchAsString sits in wait, so
        // the wake-up cannot be lost.
        synchronized(this) {
            notify();
        }
    }
    
    public void error(NetworkEvent e) {
        error = e;
        e.consume();
        synchronized(this) {
            notify();
        }
    }
    
    public Response<String> getResponse() {
        return response;
    }
    
    /**
     * Falls back to the failed connection's code, so a network error can still report 499; null
     * when neither source exists.
     */
    public Integer getResponseCode() {
        Integer responseCode = null;
        if (response != null) {
            responseCode = response.getResponseCode();
        } else if (error != null && error.getConnectionRequest() != null) {
            responseCode = error.getConnectionRequest().getResponseCode();
        }
        return responseCode;
    }            

    public String getResponseData() {
        if (responseData == null && response != null && response.getResponseData() != null) {
            responseData =  getResponseDataString();
        }
        return responseData;
    }

    /**
     * Strings pass through, Maps (parsed JSON) are serialized again with the default mapper, and
     * byte arrays are decoded with the platform default charset; any other type yields null.
     */
    private String getResponseDataString() {
        if (response != null) {
            if (response.getResponseData() instanceof String) {
                return (String) response.getResponseData();
            } else if (response.getResponseData() instanceof Map) {
                return ObjectMapperProvider.getDefaultMapper().writeValueAsString((Map) response.getResponseData());
            } else if (response.getResponseData() instanceof byte[]) {
                return new String((byte[]) response.getResponseData());
            }
        }
        return null;
    }
    
    public String getResponseMessage() {
        return response == null ? null : response.getResponseErrorMessage();
    }            

    public NetworkEvent getNetworkError() {
        return error;
    }
    
    public Status getStatus() {
        return status;
    }

    public static FetchResult fetchAsString(final RequestBuilder request, final int connectTimeout, final int readTimeout) throws Exception {
        return fetchAsString(request, connectTimeout, readTimeout, new Status());
    }
    
    public static FetchResult fetchAsString(final RequestBuilder request, final int connectTimeout, final int readTimeout, final Status status) throws Exception {
        final FetchResult result = new FetchResult();
        result.status = status;
        // Error-status replies go to completed, so a 4xx or 5xx still arrives as a Response whose
        // code and body are examined below; only connection failures reach error.
        request
            .onError(e -> result.error(e))
            .onErrorCodeBytes(e -> result.completed(e))
            .onErrorCodeJSON(e -> result.completed(e))
            .onErrorCodeString(e -> result.completed(e));
        
        // Waiting on the monitor here would block the event thread that delivers the callbacks, so
        // a synchronous call is used instead.
        if (Display.getInstance().isEdt()) {
            result.response = request.getAsString();
            Manager.setLastSuccessfulConnectToServer(request);
        } else {
            // The lock is taken before the request is issued, so a fast callback blocks until wait
            // releases it.
            synchronized (result) {
                request.fetchAsString(result);
                try {
                    // Allows four times the summed timeouts: 5000 connect plus 10000 read gives
                    // 60000 ms. A non-positive read timeout waits without limit. When the wait
                    // expires, response and error both stay null.
                    if (readTimeout > 0) {
                        result.wait(4 * (connectTimeout + readTimeout));
                    } else {
                        result.wait();
                    }
                } catch (InterruptedException ex) {
                    Log.e(ex);
                }
            }
        }
        Integer responseCode = result.getResponseCode();
        // The associate endpoint is excluded because the re-association below calls this method
        // again, and its own 499 would recurse.
        if (responseCode != null && responseCode == 499 && request.getRequestUrl().startsWith(RestClient.getServerUrl()) && !request.getRequestUrl().startsWith(RestClient.getServerUrl() + "/terminal/associate")) {
            String udid = Display.getInstance().getUdid();
            boolean localTerminalNotAuthorized = udid == null || udid.isEmpty();
            // When the stored TS_UID matches, the terminal is re-associated. The store id and the
            // old udid authenticate the request, and the current SelnotoOne udid is sent to replace
            // the old one.
            if (!localTerminalNotAuthorized) {
                String terminalUdid = Manager.getTerminal().getParam("TS_UID");
                if (terminalUdid == null || terminalUdid.isEmpty() || !udid.equals(terminalUdid) || Manager.getStore() == null) {
                    localTerminalNotAuthorized = true;
                } else {
                    HashMap data = new HashMap();
                    data.put("udid", SelnotoOne.getUdid());
                    data.put("oldUdid", udid);
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    FetchResult associateResult = fetchAsString(Rest.post(RestClient.getServerUrl() + "/terminal/associate?useOldUdid=true").timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), udid).jsonContent(), connectTimeout, readTimeout);
                    // Authorization counts as restored only when the nested request's Status
                    // reports success.
                    if (associateResult.getStatus().isSuccess()) {
                        localTerminalNotAuthorized = false;
                    } else {
                        localTerminalNotAuthorized = true;
                    }
                }
            }
            if (localTerminalNotAuthorized && Manager.getStore() != null && Manager.getStore().isLoaded()) {
                UIManager.fireChangeThread.run(()->FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new TerminalNotAuthorized())));
            }
        }
        // With no response, a recorded exception is rethrown; with none, as after an expired wait,
        // the result is returned unchanged.
        if (result.response == null) {
            if(result.getNetworkError() != null && result.getNetworkError().getError() != null) {
                throw result.getNetworkError().getError();
            }
        } else {
            Manager.setLastSuccessfulConnectToServer(request);
            if (result.response.getResponseCode() != 200) {
                // The raw body is the fallback message; it is replaced when the body maps to an
                // ErrorResponse.
                String message = result.getResponseData();
                result.status.setError(true);
                result.status.setMessage(message);
                Map errorResponse = null;
                if (result.response.getResponseData() instanceof String || result.response.getResponseData() instanceof byte[]) {
                    // Only text shaped like a JSON object is parsed; a parse failure is logged and
                    // keeps the raw message.
                    if (message != null && message.startsWith("{") && message.endsWith("}")) {
                        try {
                            errorResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(message));
                        } catch (Exception ex) {
                            Log.e(ex);
                        }
                    }
                } else if (result.response.getResponseData() instanceof Map) {
                    errorResponse = (Map) result.response.getResponseData();
                }
                // An "@class" key marks a serialized server object, built through the loaded
                // store's mapping factory.
                if (errorResponse != null && errorResponse.containsKey("@class")  && Manager.getStore() != null && Manager.getStore().isLoaded()) {
                    MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Mappable error = mappingFactoryAdapter.create(Mappable.class, errorResponse);
                    result.status.setStatus(error);
                    if (error instanceof ErrorResponse) {
                        String errorMessage = ((ErrorResponse)error).getMessage();
                        result.status.setMessage(errorMessage);
                    }
                }
            }
        }
        return result;
    }
}
