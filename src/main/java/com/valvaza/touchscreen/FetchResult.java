/*
 * Runs a REST request as a blocking call and gathers its reply, its network error and a shared
 * Status in one object. fetchAsString routes the builder's error callbacks into a new FetchResult.
 * On the EDT it fetches directly; off the EDT it starts an asynchronous fetch and waits on the
 * object's monitor until completed or error notifies it, or until a timeout passes. A 499 code
 * then triggers one attempt to re-associate the terminal under its previous udid. A non-200 reply
 * marks the Status as an error and fills in its message. A network error that carries an exception
 * is rethrown instead of returned.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.NetworkEvent;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Response;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Display;
import com.codename1.util.OnComplete;
import com.codename1.util.regex.StringReader;
import com.torberix.db.Mappable;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.FormManager;
import com.valvaza.rest.internal.ErrorResponse;
import com.valvaza.touchscreen.ui.TerminalNotAuthorized;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves both as the completion callback handed to the request and as the monitor the calling
 * thread waits on.
 */
public class FetchResult implements OnComplete<Response<String>> {
    private Response response = null;
    private String responseData = null;
    private NetworkEvent error = null;
    /**
     * Owned by the caller; a non-200 reply writes its error flag, message and mapped object here.
     */
    private Status status = null;

    @Override
    public void completed(final Response response) {
        // The response is stored before notify, so the woken thread sees it when it resumes.
        this.response = response;
        synchronized(this) {
            this.notify();
        }
    }

    public void error(final NetworkEvent error) {
        this.error = error;
        // Consuming the event stops it from reaching other error listeners once it is recorded
        // here.
        error.consume();
        synchronized(this) {
            this.notify();
        }
    }

    public Response<String> getResponse() {
        return this.response;
    }

    /**
     * A null result means neither a reply nor a failed connection was recorded, for example when
     * the wait timed out.
     */
    public Integer getResponseCode() {
        Integer responseCode = null;
        if (this.response != null)
            responseCode = this.response.getResponseCode();
        else if (this.error != null && this.error.getConnectionRequest() != null)
            responseCode = this.error.getConnectionRequest().getResponseCode();
        return responseCode;
    }

    /**
     * The converted body is cached, but only a non-null conversion, so an unsupported body type is
     * converted again on each call.
     */
    public String getResponseData() {
        if (this.responseData == null && this.response != null && this.response.getResponseData() != null)
            this.responseData = getResponseDataString();
        return this.responseData;
    }

    /**
     * A String body is returned as is, a Map is serialized to JSON by the default mapper, and a
     * byte[] is decoded with the platform default charset. Any other type yields null.
     */
    private String getResponseDataString() {
        if (this.response == null)
            return null;
        if (this.response.getResponseData() instanceof String)
            return (String) this.response.getResponseData();
        if (this.response.getResponseData() instanceof Map)
            return ObjectMapperProvider.getDefaultMapper().writeValueAsString(this.response.getResponseData());
        if (this.response.getResponseData() instanceof byte[])
            return new String((byte[])this.response.getResponseData());
    return null;
    }

    public String getResponseMessage() {
        return this.response == null ? null : this.response.getResponseErrorMessage();
    }

    public NetworkEvent getNetworkError() {
        return this.error;
    }

    public Status getStatus() {
        return this.status;
    }

    public static FetchResult fetchAsString(final RequestBuilder requestBuilder, final int timeout, final int readTimeout) throws Exception {
        Status status = new Status();
        return fetchAsString(requestBuilder, timeout, readTimeout, status);
    }
    
    public static FetchResult fetchAsString(final RequestBuilder requestBuilder, final int timeout, final int readTimeout, final Status status) throws Exception {
        return fetchAsString(requestBuilder, timeout, readTimeout, status, true);
    }

    /**
     * reassociate is false only for the nested associate call, so a 499 on that call cannot start
     * another re-association.
     */
    private static FetchResult fetchAsString(final RequestBuilder requestBuilder, final int timeout, final int readTimeout, final Status status, final boolean reassociate) throws Exception {
        FetchResult networkResult = new FetchResult();
        networkResult.status = status;
        // Error-code replies go to completed rather than error, so their body and code stay
        // available for the Status handling below.
        requestBuilder
                .onError(evt -> networkResult.error((NetworkEvent)evt))
                .onErrorCodeBytes(response -> networkResult.completed(response))
                .onErrorCodeJSON(response -> networkResult.completed(response))
                .onErrorCodeString(response -> networkResult.completed(response));
        // Blocking on the monitor would stall the UI thread, so the EDT path uses the builder's
        // own getAsString.
        if (Display.getInstance().isEdt()) {
            networkResult.response = requestBuilder.getAsString();
            Manager.setLastSuccessfulConnectToServer(requestBuilder);
        } else {
            // The lock is taken before the fetch starts, so a callback cannot notify before wait
            // begins; wait releases the lock while sleeping.
            synchronized (networkResult) {
                requestBuilder.fetchAsString(networkResult);
                try {
                    // The wait is four times both timeouts, e.g. 5000 and 10000 ms give 60000 ms.
                    // If both are 0, wait(0) waits with no time limit.
                    networkResult.wait((timeout + readTimeout) * 4);
                } catch (final InterruptedException e) {
                    Log.e(e);
                }
            }
        }

        boolean notAuthorized = false;

        Integer code = networkResult.getResponseCode();

        // 499: terminal not recognized; try to re-associate it using its previous udid
        if (reassociate && code != null && code == 499) {
            // Re-association is tried only when the device udid is non-empty and equals the
            // terminal's stored TS_UID parameter and a store is present.
            String oldUdid = Display.getInstance().getUdid();

            if (oldUdid == null || oldUdid.isEmpty()) {
                notAuthorized = true;
            } else {
                String oldUdid2 = Manager.getTerminal().getParam("TS_UID");

                if (oldUdid2 == null || oldUdid2.isEmpty() || !oldUdid.equals(oldUdid2) || Manager.getStore() == null) {
                    notAuthorized = true;
                } else {
                    Map parameters = new HashMap<>();
                    parameters.put("udid", SelnotoOne.getUdid());
                    parameters.put("oldUdid", oldUdid);
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    // The request authenticates with the store id as user and the old udid as
                    // password, and posts JSON holding the new udid and the old one.
                    RequestBuilder associateRequest = Rest.post(RestClient.getServerUrl() + "/terminal/associate?useOldUdid=true")
                            .timeout(timeout)
                            .readTimeout(readTimeout)
                            .body(mapper.writeValueAsString(parameters))
                            .basicAuth(Long.toString(Manager.getStore().getId()), oldUdid)
                            .jsonContent();
                    // The nested call skips the 499 handling. Its Status is marked as an error
                    // whenever it gets a non-200 reply.
                    notAuthorized = !fetchAsString(associateRequest, timeout, readTimeout, new Status(), false).getStatus().isSuccess();
                }
            }

            // The not-authorized UI event fires only for a loaded store. The original 499 result
            // is still processed and returned below whatever the outcome.
            if (notAuthorized && Manager.getStore() != null && Manager.getStore().isLoaded()) {
                UIManager.fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new TerminalNotAuthorized())));
            }
        }

        // A non-null response covers error-code replies too, because those callbacks also set it.
        if (networkResult.response != null) {
            Manager.setLastSuccessfulConnectToServer(requestBuilder);
            if (networkResult.response.getResponseCode() != 200) {
                Map map = null;
                String message = networkResult.getResponseData();
                networkResult.status.setError(true);
                networkResult.status.setMessage(message);
                if (networkResult.response.getResponseData() instanceof String || networkResult.response.getResponseData() instanceof byte[]) {
                    // Only text shaped like a JSON object is parsed; a parse failure is logged and
                    // leaves map null, so the Status keeps the raw text as its message.
                    if (message != null && message.startsWith("{") && message.endsWith("}"))
                        try {
                            map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(message));
                        } catch (final Exception e) {
                            Log.e(e);
                        }
                } else if (networkResult.response.getResponseData() instanceof Map) {
                    map = (Map)networkResult.response.getResponseData();
                }
                // Without an "@class" key or a loaded store, no mapped object is set and the
                // Status keeps only the raw message.
                if (map != null && map.containsKey("@class")) {
                    if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
                        MappingFactoryAdapter mappableFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Mappable mappable = mappableFactory.create(Mappable.class, map);
                        networkResult.status.setStatus(mappable);
                        // For an ErrorResponse, its own message replaces the raw body as the
                        // Status message.
                        if (mappable instanceof ErrorResponse)
                            networkResult.status.setMessage(((ErrorResponse)mappable).getMessage());
                    }
                }
            }
        } else if (networkResult.getNetworkError() != null && networkResult.getNetworkError().getError() != null) {
            // With neither a response nor an exception, the result comes back with a null response
            // and an untouched Status.
            throw networkResult.getNetworkError().getError();
        }
        return networkResult;
    }
}
