/*
 * A mapped record holding Merchant entries, stored in its map under the key "merchants" as a list
 * of per-merchant maps, each built or written through the MappingFactory.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Host extends MappableAdapter {
    protected ArrayList<Merchant> merchants;

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // The list is rebuilt only when the key is present. Otherwise merchants keeps its current
        // value, which is null on a new object. The cast below assumes the value is a list of
        // maps.
        if (map.get("merchants") != null) {
            merchants = new ArrayList<Merchant>();
            List<Map> dcs = (ArrayList<Map>) map.get("merchants");
            for (Map dc : dcs) {
                merchants.add(factory.create(Merchant.class, dc));
            }
        }
    }

    public Map write(MappingFactory factory, boolean useId) {
        Map map = super.write(factory, useId);
        // A null or empty list writes no "merchants" key at all, so reading that map back leaves
        // merchants null rather than empty.
        if (merchants != null && !merchants.isEmpty()) {
            ArrayList list = new ArrayList();
            map.put("merchants", list);
            for (Merchant merchant : merchants) {
                list.add(merchant.write(factory, useId));
            }
        }
        return map;
    }

    public ArrayList<Merchant> getMerchants() {
        return merchants;
    }

    public void setMerchants(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }
}
