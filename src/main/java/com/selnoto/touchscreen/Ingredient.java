/*
 * Adds a name-based toString and, on read, fills in the reconciling user from the raw reconciledBy
 * id.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Ingredient extends com.selnoto.Ingredient {
    public Ingredient() {
    }
    
    protected Ingredient(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map data) throws Exception {
        super.read(mappingFactory, data);
        // Only fills the gap when super.read left reconciledBy unset; the User is built from the
        // current store and that id.
        if (getReconciledBy() == null && data.get("reconciledBy") != null) {
            setReconciledBy(new User(Manager.getStore(), mappingFactory.getLong(data, "reconciledBy")));
        } 
    }
}
