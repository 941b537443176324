/*
 * Turns parsed JSON maps into the wineemotion request and response objects. create picks a
 * concrete class from the map's "@class" entry or from the requested type, instantiates it, and
 * lets the object fill itself through read. It passes this adapter to read, so nested maps go
 * through the same selection. Any class name it does not recognize is handed to the parent
 * factory. RestClient builds one of these per call and uses it both to decode replies and to
 * encode requests through write.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.UserManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.security.PermissionManager;

import java.util.Map;

/**
 * The parent has the same simple name, so it is referenced by its fully qualified name; this
 * subclass only adds the wineemotion types on top of what the parent creates.
 */
public class MappingFactoryAdapter extends com.selnoto.touchscreen.MappingFactoryAdapter {
    /**
     * Passes the three collaborators straight to the parent; RestClient supplies the same Store
     * object for all three roles.
     */
    public MappingFactoryAdapter(com.selnoto.touchscreen.Store store, UserManager userManager,
            PermissionManager permissionManager) {
        super(store, userManager, permissionManager);
    }

    /**
     * Returns an object of the class chosen for map m, filled from m. A nested call, such as
     * RechargeResponse reading its transactionReference, comes back through here, so wineemotion
     * types at any depth are resolved by this switch.
     */
    @Override
    public <T> T create(Class<T> type, Map m) throws Exception {
        // An "@class" entry in the map wins over the requested type:
        // create(WineRestResponse.class, m) with "@class" set to the RechargeResponse name yields
        // a RechargeResponse. Without the entry, the requested type's own name is used.
        String className = (String) m.get("@class");
        if (className == null) {
            className = type.getName();
        }
        Mappable mappable = null;
        if (className != null) {
            // Each type is accepted under both package prefixes listed, so maps tagged with either
            // name produce the same class. A new wineemotion type needs both case labels to be
            // recognized under both names.
            switch (className) {
                case "com.selnoto.touchscreen.wineemotion.EmployeeRequest":
                case "com.valvaza.touchscreen.wineemotion.EmployeeRequest":
                    mappable = new EmployeeRequest();
                    break;
                case "com.valvaza.touchscreen.wineemotion.Country":
                case "com.selnoto.touchscreen.wineemotion.Country":
                    mappable = new Country();
                    break;
                case "com.valvaza.touchscreen.wineemotion.DateResponse":
                case "com.selnoto.touchscreen.wineemotion.DateResponse":
                    mappable = new DateResponse();
                    break;
                case "com.valvaza.touchscreen.wineemotion.TransactionReference":
                case "com.selnoto.touchscreen.wineemotion.TransactionReference":
                    mappable = new TransactionReference();
                    break;
                case "com.valvaza.touchscreen.wineemotion.Recharge":
                case "com.selnoto.touchscreen.wineemotion.Recharge":
                    mappable = new Recharge();
                    break;
                case "com.valvaza.touchscreen.wineemotion.CardRequest":
                case "com.selnoto.touchscreen.wineemotion.CardRequest":
                    mappable = new CardRequest();
                    break;
                case "com.valvaza.touchscreen.wineemotion.AddCustomerResponse":
                case "com.selnoto.touchscreen.wineemotion.AddCustomerResponse":
                    mappable = new AddCustomerResponse();
                    break;
                case "com.valvaza.touchscreen.wineemotion.SearchEmployeeResponse":
                case "com.selnoto.touchscreen.wineemotion.SearchEmployeeResponse":
                    mappable = new SearchEmployeeResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CustomerRequest":
                case "com.valvaza.touchscreen.wineemotion.CustomerRequest":
                    mappable = new CustomerRequest();
                    break;
                case "com.valvaza.touchscreen.wineemotion.StoresResponse":
                case "com.selnoto.touchscreen.wineemotion.StoresResponse":
                    mappable = new StoresResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.ChipReader":
                case "com.valvaza.touchscreen.wineemotion.ChipReader":
                    mappable = new ChipReader();
                    break;
                case "com.valvaza.touchscreen.wineemotion.CreateCard":
                case "com.selnoto.touchscreen.wineemotion.CreateCard":
                    mappable = new CreateCard();
                    break;
                case "com.valvaza.touchscreen.wineemotion.WineRestRequest":
                case "com.selnoto.touchscreen.wineemotion.WineRestRequest":
                    mappable = new WineRestRequest();
                    break;
                case "com.valvaza.touchscreen.wineemotion.CountriesResponse":
                case "com.selnoto.touchscreen.wineemotion.CountriesResponse":
                    mappable = new CountriesResponse();
                    break;
                case "com.valvaza.touchscreen.wineemotion.WineRestResponse":
                case "com.selnoto.touchscreen.wineemotion.WineRestResponse":
                    mappable = new WineRestResponse();
                    break;
                case "com.valvaza.touchscreen.wineemotion.Customer":
                case "com.selnoto.touchscreen.wineemotion.Customer":
                    mappable = new Customer();
                    break;
                case "com.selnoto.touchscreen.wineemotion.CardResponse":
                case "com.valvaza.touchscreen.wineemotion.CardResponse":
                    mappable = new CardResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Card":
                case "com.valvaza.touchscreen.wineemotion.Card":
                    mappable = new Card();
                    break;
                case "com.valvaza.touchscreen.wineemotion.AddEmployeeResponse":
                case "com.selnoto.touchscreen.wineemotion.AddEmployeeResponse":
                    mappable = new AddEmployeeResponse();
                    break;
                case "com.valvaza.touchscreen.wineemotion.RechargeResponse":
                case "com.selnoto.touchscreen.wineemotion.RechargeResponse":
                    mappable = new RechargeResponse();
                    break;
                case "com.valvaza.touchscreen.wineemotion.Employee":
                case "com.selnoto.touchscreen.wineemotion.Employee":
                    mappable = new Employee();
                    break;
                case "com.selnoto.touchscreen.wineemotion.SearchCustomerResponse":
                case "com.valvaza.touchscreen.wineemotion.SearchCustomerResponse":
                    mappable = new SearchCustomerResponse();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Store":
                case "com.valvaza.touchscreen.wineemotion.Store":
                    mappable = new Store();
                    break;
                case "com.selnoto.touchscreen.wineemotion.Token":
                case "com.valvaza.touchscreen.wineemotion.Token":
                    mappable = new Token();
                    break;
            }
        }
        T object = null;
        // A null mappable means no case matched, so creation falls to the parent factory for any
        // other class name.
        if (mappable == null) {
            if (className != null) {
                object = super.create(type, m);
            } else {
                object = (T) new MappableMap(m);
            }
        } else {
            // read is given this adapter rather than the parent, so nested maps inside m are also
            // resolved by the switch above. The cast to T is unchecked, so an "@class" naming a
            // type unrelated to the requested one fails with a ClassCastException only where the
            // caller uses the result as T.
            mappable.read(this, m);
            object = (T) mappable;
        }
        return object;
    }
}
