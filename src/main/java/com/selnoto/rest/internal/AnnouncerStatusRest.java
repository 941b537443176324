/*
 * Gathers announcer status records either from a Store's kitchen displays and printers or from a
 * remote endpoint. getAnnouncerStatus builds one path from the fetch URL and the cutoff date. It
 * then either issues an authenticated JSON GET and maps each element of the reply's root list into
 * an AnnouncerStatus, or sends the same GET as a request event and waits for the reply. Failures
 * in either branch are thrown as exceptions, not returned as an empty list.
 */
package com.selnoto.rest.internal;

import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.AnnouncerStatus;
import com.selnoto.KitchenDisplay;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnnouncerStatusRest {    
    /**
     * Returns the displays' statuses first, then the printers', each filtered by the same updated
     * value passed through unchanged; a store with neither gives an empty list.
     */
    protected ArrayList<Mappable> getAnnouncerStatusList(Store store, long updated) {
        ArrayList<Mappable> list = new ArrayList();
        for(KitchenDisplay display : store.getKitchenDisplays()) {
            for(AnnouncerStatus status : display.getAnnouncerStatus(updated)) {
                list.add(status);
            }
        }
        for(Printer printer : store.getPrinters()) {
            for(AnnouncerStatus status : printer.getAnnouncerStatus(updated)) {
                list.add(status);
            }
        }
        return list;
    }    
    
    /**
     * The cutoff goes into the path as epoch milliseconds, so updated = new Date(1500) requests
     * fetchUrl + "/announcerStatus/1500"; updated must be non-null.
     */
    public static List<AnnouncerStatus> getAnnouncerStatus(Store store, int timeout, int readTimeout, String fetchUrl, Date updated) throws Exception {
        List<AnnouncerStatus> list = new ArrayList();
        Log.p("AnnouncerStatusRest.getAnnouncerStatus: " + fetchUrl + ", " + updated);
        // The mapper is used only to render an unexpected reply in the relay branch's error
        // message.
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        String url = RestClient.getServerUrl(store);
        // Fetch directly from the server when the URL points to it, otherwise relay through the event manager
        if(fetchUrl.startsWith(url)) {
            RequestBuilder res = Rest.get(fetchUrl + "/announcerStatus/" + updated.getTime())
                .timeout(timeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent();
            FetchResult result = FetchResult.fetchAsString(res, timeout, readTimeout);
            if(result.getStatus().isSuccess()) {             
                // Fully qualified because the imported ObjectMapperProvider is the event one,
                // while the JSON parser comes from the touchscreen one.
                Map response = (Map)com.selnoto.touchscreen.ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                // A null parse result leaves the list empty and returns it without error.
                if(response != null) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);                    
                    // The reply is expected to wrap its records in a root list of maps, each
                    // turned into an AnnouncerStatus by the factory.
                    List<Map> data = (List)response.get("root");
                    for(Map m : data) {
                        list.add(factory.create(AnnouncerStatus.class, m));
                    }                    
                }
            } else {
                // The original failure is rethrown when there is one; otherwise the status message
                // is wrapped in a plain Exception.
                if(result.getStatus().getException() != null) {
                    throw result.getStatus().getException();
                } else {
                    throw new Exception(result.getStatus().getMessage());
                }
            }
        } else {
            ResponseEventMessage message = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", fetchUrl + "/announcerStatus/" + updated.getTime(), null));
            // A null reply is reported as a timeout.
            if(message != null) {
                // The reply's primary mappable decides the type check: when it is an
                // AnnouncerStatus, every entry of getMappables is cast and added, and anything
                // else, including null, becomes an exception.
                if(message.getMappable() != null && message.getMappable() instanceof AnnouncerStatus) {
                    for(Mappable mappable : message.getMappables()) {
                        list.add((AnnouncerStatus)mappable);
                    }
                } else {
                    throw new Exception("AnnouncerStatusRest.getAnnouncerStatus: " + fetchUrl + "/announcerStatus/" + updated.getTime() + " (" + mapper.writeValueAsString(message.getMappable()) + ")");
                }
            } else {
                throw new Exception("AnnouncerStatusRest.getAnnouncerStatus timeout: " + fetchUrl + "/announcerStatus/" + updated.getTime());
            }          
        }        
        return list;
    }
}
