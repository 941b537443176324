/*
 * Response carrying a list of countries on top of the base response fields. Read turns each nested
 * map into a Country, keeping list order, and write turns each Country back into a map.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class CountriesResponse extends WineRestResponse {
    protected ArrayList<Country> countries;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // When the key is absent the field is not touched, so on a fresh object it stays null.
        if(m.get("countries") != null) {
            ArrayList<Country> countries = new ArrayList<Country>();
            // The value must be an ArrayList of maps, or the cast fails and the exception leaves
            // read. For example, two maps give two Country objects in the same order.
            Iterator<Map> i = ((ArrayList<Map>)m.get("countries")).iterator();
            while(i.hasNext()) {
                countries.add(f.create(Country.class, i.next()));
            }
            setCountries(countries);
        }
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // An empty or null list writes no countries key. Reading that map back therefore leaves
        // countries null rather than empty.
        if(countries != null && !countries.isEmpty()) {
            ArrayList list = new ArrayList();
            m.put("countries", list);
            Iterator<Country> i = countries.iterator();
            while(i.hasNext()) {
                Country c = i.next();
                list.add(c.write(f, r));
            }
        }
        return m;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

}
