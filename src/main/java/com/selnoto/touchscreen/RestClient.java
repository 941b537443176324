/*
 * Builds the REST endpoint addresses for this terminal and moves mapped records to and from them.
 * A read goes straight over HTTP with basic auth when the target is exactly the configured server
 * URL. Any other target is sent as a request event and waited on, after which the record is looked
 * up locally by id. Writes always go out as an HTTP PUT with a JSON body. The shorter overloads
 * supply the store id and device udid as credentials and derive the table name from the class
 * name.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.net.DynamicMasterSlave;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.InetAddress;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class RestClient {
     
    /**
     * Base address is the profile's URL entry with "/internal" appended; string concatenation
     * gives a non-null result even when the entry is missing.
     */
    public static String getServerUrl() {
        return Profile.getInstance().get("URL") + "/internal"; 
    }
        
    public static String getServerUrl(Store store) {
        String url = store != null ?getServerUrl() : "";
        if (url == null || url.length() == 0) {
            url = Profile.getInstance().get("URL");
            if (url.endsWith("StoreServlet")) {
                return StringUtil.replaceAll(url, "StoreServlet", "rest/internal");
            }
        }
        return url;         
    }

    public static boolean isServerUrl(com.selnoto.Store store, String url) {
        String target = RestClient.getServerUrl();
        int pos = target.indexOf("://");
        if (pos != -1) {
            target = target.substring(pos);
        }
        pos = url.indexOf("://");
        if (pos != -1) {
           url = url.substring(pos);
        }
        return target.equals(url);    
    }
    
    /**
     * A node that is master, or that knows of no master, talks to the server address; a slave goes
     * to its master's host on port 4442.
     */
    public static String getUrl(Store store) {
        DynamicMasterSlave dms = Manager.getDynamicMasterSlave();
        InetAddress master = dms.getMaster();
        if (dms.isMaster() || master == null) {
            return getServerUrl(store);
        }
        
        return "http://" + master.getHostAddress() +":4442/rest/internal";
    }    

    /**
     * Same fixed port and path as the slave branch of getUrl(Store).
     */
    public static String getUrl(String host) {
        return "http://" + host + ":4442/rest/internal";
    }    
        
    /**
     * Uses the store id as user name and the device udid as password. The table name is the
     * class's simple name with its first letter lowercased, e.g. CustomerOrder becomes
     * customerOrder.
     */
    public static <T> T  get(Store store,  int connectTimeout, int readTimeout, String url, Class <T>clazz, long id) throws Exception {
        return get(store, Long.toString(store.getId()),  SelnotoOne.getUdid(), connectTimeout, readTimeout, url, clazz.getSimpleName().substring(0, 1).toLowerCase() + clazz.getSimpleName().substring(1), clazz, id);
    }

    public static <T> T get(Store store,  String username, String password, int connectTimeout, int readTimeout, String url, Class <T>clazz, long id) throws Exception {
        return get(store, username, password, connectTimeout, readTimeout, url,  clazz.getSimpleName().substring(0, 1).toLowerCase() + clazz.getSimpleName().substring(1), clazz, id);
    }

    /**
     * Only an exact string match with getServerUrl(store) takes the direct HTTP path; any other
     * URL, a master's included, goes through the event message.
     */
    public static <T> T get(Store store, String username, String password, int connectTimeout, int readTimeout, String url, String tableName, Class <T> clazz, long id) throws Exception {
        Log.p("get: " + url + ", " + tableName + ", " + id);
        T o;
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        if (url.equals(getServerUrl(store))) {
            FetchResult result = FetchResult.fetchAsString(Rest.get(url + "/" + tableName + "/" + id).timeout(connectTimeout).readTimeout(readTimeout).basicAuth(username, password).jsonContent(), connectTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                // Records the source URL in the map under "@url" before create() builds the object
                // from it.
                mfa.put(map, "@url", url);
                o = mfa.create(clazz, map);
            } else {
                // A transport exception from the fetch is rethrown as is; otherwise the status
                // message becomes a plain Exception.
                if (result.getStatus().getException() != null) {
                    throw result.getStatus().getException();
                }
                throw new Exception(result.getStatus().getMessage());
            }
        } else {
            RequestEventMessage message = new RequestEventMessage("GET", url + "/" + tableName + "/" + id, null);
            // Only the read timeout applies on this path; connectTimeout is not passed to the
            // message.
            message.setTimeout(readTimeout);
            Manager.populateAndSendMessageAndWait(message);
            // After the round trip the record is looked up in the local mapping store by id, and a
            // missing record becomes an IOException naming the class and path.
            o = mfa.get(clazz, id);
            if (o == null) {
                throw new IOException("Unable to retrieve " + clazz + ": " + url + "/" + tableName + "/" + id);
            }
        }
        return o;    
    }
    
    public static List<Map> put(Store store, int connectTimeout, int readTimeout, String url, String tableName, List <Mappable>items) throws Exception {
        return put(store, Long.toString(store.getId()), SelnotoOne.getUdid(), connectTimeout, readTimeout, url, tableName,  items);
    }                   

    public static List<Map> put(Store store, String username, String password, int connectTimeout, int readTimeout, String url, String tableName, List <Mappable>items) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        // The items are written through the adapter into one MappableList, which is serialized as
        // a single JSON body sent to url/tableName.
        MappableList list = new MappableList(Mappable.write(mfa, items));
        
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + tableName).timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(list.write(mfa, false))).basicAuth(username, password).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            // Returns the reply's "root" entry as a list of maps without checking its type; a
            // reply that has no "root" yields null.
            return (List)map.get("root");
        } else {
            if (result.getStatus().getException() != null) {
                throw result.getStatus().getException();
            }
            throw new Exception(result.getStatus().getMessage());
        }
    }                   
    
    public static Mappable put(Store store, int connectTimeout, int readTimeout, String url, String tableName, Mappable item) throws Exception {
        return put(store, Long.toString(store.getId()), SelnotoOne.getUdid(), connectTimeout, readTimeout, url, tableName,  item);
    }                   

    public static Mappable put(Store store, String username, String password, int connectTimeout, int readTimeout, String url, String tableName, Mappable item) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
        FetchResult result = FetchResult.fetchAsString(Rest.put(url + "/" + tableName).timeout(connectTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(item.write(mfa, false))).basicAuth(username, password).jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            mfa.put(map, "@url", url);
            return mfa.create(Mappable.class, map);
        } else {
            if (result.getStatus().getException() != null) {
                throw result.getStatus().getException();
            }
            throw new Exception(result.getStatus().getMessage());
        }
    }
}
