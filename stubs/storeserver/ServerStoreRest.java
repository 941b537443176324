// Stand-in for the back-office store server's store service: serves its store as the model's StoreRest does.
package storeserver;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.Store;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.StoreRest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The model's StoreRest over the server's store and mapping factory: a station sends the date of
 * the store it has and gets every object changed since then, and the store's date.
 */
public class ServerStoreRest extends StoreRest {
    protected final ServerFactory factory;

    public ServerStoreRest(ServerFactory factory) {
        this.factory = factory;
    }

    @Override
    public MappingFactoryAdapter getMappingFactoryAdapter(Store store) {
        return factory;
    }

    public DataResponse getData(GetDataInput input) throws Exception {
        ServerStore store = factory.getStore();
        DataResponse output = new DataResponse();
        output.setData(store.getStoreDateUpdated().getTime() > input.getDateUpdated().getTime() ? getData(store, store, input) : new ArrayList<Map>());
        output.setDateUpdated(store.getStoreDateUpdated());
        output.setCurrentTime(new Date());
        return output;
    }
}
