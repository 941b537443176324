/*
 * Builds a store the way the server would hold it, writes its full snapshot to JSON text, and
 * loads that text into a fresh station Store with the same id, checking what comes back and the
 * outcome code processData returns. Each snapshot test runs serverStore, then snapshot, then load
 * on a new Store. The remaining tests work through a MappingFactoryAdapter bound to one station
 * Store. They check that reading a Menu, Section or Discount again without a reference leaves the
 * referenced object in the store, and that a new petty cash type is found by its name.
 */
package com.selnoto.touchscreen;

import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The store snapshot: the whole store written as the master serves it to the stations (the full
 * store_ file), read back as Manager.getStore reads the store_ files, through the JSON text and
 * StoreClient.processData. Uses its own store id, never the Manager's store, and reads with no
 * server url so that nothing is fetched.
 */
public class StoreSnapshotTest {
    /**
     * The server-side store and every station store are built with this id, so the snapshot and
     * the store it is loaded into have the same identity.
     */
    private static final long STORE_ID = 987654;

    /**
     * Runs once, before any test of the class.
     */
    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    /** The store as the server sends it, with one tax, opened on a station. */
    private static Store serverStore(Date dateUpdated) throws Exception {
        Store store = new Store(STORE_ID);
        // Values go in as strings, as they arrive in JSON text, and the read converts them: "7300"
        // comes back as the Long 7300 and "41" as batch id 41.
        Map map = new HashMap();
        map.put("@class", "com.selnoto.Store");
        map.put("id", Long.toString(STORE_ID));
        map.put("name", "Main Street");
        map.put("currencyCode", "USD");
        map.put("exchangeRates", Collections.singletonMap("CAD", "7300"));
        map.put("batchId", "41");
        map.put("params", Collections.singletonMap("PAY_OUT_NON_CASH_TIPS", "true"));
        Map cash = new HashMap();
        cash.put("@class", "com.selnoto.Store$PaymentTypeProperties");
        cash.put("type", "1");
        cash.put("allowCashBack", Boolean.TRUE);
        // Payment type 1 is the only entry and allows cash back, so type 2 reads back as
        // unsupported.
        map.put("paymentTypes", new ArrayList(Collections.singletonList(cash)));
        // Order types -1 and -3; the read-back check looks for -3.
        map.put("orderTypes", new ArrayList(Arrays.asList("-1", "-3")));
        // The local opening fields travel in the snapshot: with these set, the store read back
        // reports isOpen and a credit card discount rate of 300.
        map.put("localOpenedBy", "12");
        map.put("localOpenedFrom", "-1");
        map.put("localCreditCardDiscountRate", "300");
        map.put("localOnlineCreditCardDiscountRate", "-1");
        map.put("localDebitCardDiscountRate", "-1");
        // The same store fills all three arguments of the adapter, as load does for the receiving
        // store.
        store.read(new MappingFactoryAdapter(store, store, store), map);

        Tax tax = new Tax(5);
        tax.setName("Sales");
        tax.setPercentage(825);
        // The store is registered as a write listener before write(), so the write reaches it; the
        // snapshot later carries tax 5, named Sales, at 825.
        tax.getSerializer(Factory.getInstance()).addWriteListener(store);
        tax.getSerializer(Factory.getInstance()).write();
        // Set last, after the tax is written, so the snapshot carries exactly this date; the tests
        // compare the station's own date against it.
        store.forceStoreDateUpdated(dateUpdated);
        return store;
    }

    /** The full snapshot as saveStore() writes it into a store_ file. */
    private static String snapshot(Store store) throws Exception {
        StoreRest.GetDataInput input = new StoreRest.GetDataInput();
        // new Date(-1) is one millisecond before the epoch and earlier than any update date, so
        // getData returns the whole store rather than the changes since a date.
        input.setDateUpdated(new Date(-1));
        DataResponse data = com.selnoto.touchscreen.rest.internal.StoreRest.getData(store, input);
        // The DataResponse is written through an adapter on the same store and turned into JSON
        // text with Result, the text a store_ file holds.
        return Result.fromContent(data.write(new MappingFactoryAdapter(store, store, store), true)).toString();
    }

    /** Applies a store_ file as Manager.getStore does. */
    private static int load(Store into, String file, List<Mappable> read) throws Exception {
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(into, into, into);
        // The text is parsed back into a map and turned into a DataResponse by an adapter bound to
        // the receiving store, so the objects it creates belong to into.
        DataResponse data = adapter.create(DataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(file)));
        // Returns the outcome code (STORE_UPDATED or STORE_LOCAL_NEWER in these tests) and appends
        // the objects read to read, with the Store first.
        return StoreClient.processData(into, data, null, read);
    }

    @Test
    public void fullSnapshotReadsBackTheStoreAndItsObjects() throws Exception {
        String file = snapshot(serverStore(new Date(1700000000000L)));
        Store station = new Store(STORE_ID);
        List<Mappable> read = new ArrayList<Mappable>();

        assertEquals(StoreClient.STORE_UPDATED, load(station, file, read));

        // The store checked here is the first object read, while the update date at the end is
        // checked on station, the store the file was loaded into.
        Store store = (Store) read.get(0);
        assertEquals(STORE_ID, store.getId());
        assertEquals("Main Street", store.getName());
        assertEquals("true", store.getParam("PAY_OUT_NON_CASH_TIPS"));
        assertEquals(Long.valueOf(7300), store.getExchangeRate("CAD"));
        assertTrue(store.allowCashBack(1));
        assertFalse(store.isPaymentTypeSupported(2));
        assertTrue(store.isOrderTypeSupported(-3));
        assertEquals(41, store.getBatchId());
        assertTrue(store.isOpen());
        assertEquals(300, store.getCreditCardDiscountRate());
        assertEquals(825, store.getTax(5).getPercentage());
        assertEquals("Sales", store.getTax(5).getName());
        // The date forced on the server store in serverStore ends up on the station.
        assertEquals(new Date(1700000000000L), station.getStoreDateUpdated());
    }

    @Test
    public void storeChangeReachesTheRegisteredParamsListener() throws Exception {
        String file = snapshot(serverStore(new Date(1700000000000L)));
        Store station = new Store(STORE_ID);
        List<EventObject> events = new ArrayList<EventObject>();
        // The listener is added before load so it sees the change the snapshot makes; the test
        // expects exactly one event, from station, carrying Terminal.PARAMS_CHANGE.
        station.addPropertyChangeListener(events::add);

        load(station, file, new ArrayList<Mappable>());

        assertEquals(1, events.size());
        assertEquals(station, events.get(0).getSource());
        assertEquals(Terminal.PARAMS_CHANGE, events.get(0).getData());
    }

    @Test
    public void olderSnapshotThanTheStationsStoreIsNotApplied() throws Exception {
        String file = snapshot(serverStore(new Date(1700000000000L)));
        Store station = new Store(STORE_ID);
        // The station's date is one second (1000 ms) newer than the snapshot's 1700000000000, so
        // processData refuses the file with STORE_LOCAL_NEWER and reads nothing into the list.
        station.forceStoreDateUpdated(new Date(1700000001000L));
        List<Mappable> read = new ArrayList<Mappable>();

        assertEquals(StoreClient.STORE_LOCAL_NEWER, load(station, file, read));
        assertTrue(read.isEmpty());
    }

    private static Map charge(String price) {
        Map map = new HashMap();
        map.put("@class", "com.selnoto.Preparation$PreparationCharge");
        map.put("price", price);
        return map;
    }

    @Test
    public void preparationChargeTakenOffAMenuOrSectionLeavesThePreparationInTheStore() throws Exception {
        Store station = new Store(STORE_ID);
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(station, station, station);
        // The map starts from what a new Preparation 31 writes and gets a name. Creating it
        // through the adapter puts it in the station store, where getPreparation(31) finds it.
        Map preparation = new Preparation(31).write(adapter, false);
        preparation.put("name", "No onions");
        adapter.create(Preparation.class, preparation);
        // The same steps run for a Menu and then a Section, both of which carry preparation
        // charges.
        for (Mappable holder : new Mappable[] {new com.selnoto.Menu(), new com.selnoto.Section()}) {
            Map map = holder.write(adapter, false);
            // The charges map is keyed by the preparation id as text, "31", and points to a charge
            // with a price of "50".
            map.put("preparationCharges", new HashMap(Collections.singletonMap("31", charge("50"))));
            holder.read(adapter, map);

            // Reading the map again without the key takes the charge off the holder; the
            // preparation itself must stay in the store with its name.
            map.remove("preparationCharges");
            holder.read(adapter, map);
            assertEquals("No onions", station.getPreparation(31).getName());
        }
    }

    @Test
    public void areaTakenOffAMenuStaysInTheStore() throws Exception {
        Store station = new Store(STORE_ID);
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(station, station, station);
        Map area = new Area().write(adapter, false);
        // The area id is given as text and is referenced as "51" in the menu's areas list below.
        area.put("id", "51");
        area.put("name", "Patio");
        adapter.create(Area.class, area);
        com.selnoto.Menu menu = new com.selnoto.Menu();
        Map map = menu.write(adapter, false);
        map.put("areas", new ArrayList(Collections.singletonList("51")));
        menu.read(adapter, map);

        // Reading the menu again with no areas key drops the reference, while Patio stays in the
        // store.
        map.remove("areas");
        menu.read(adapter, map);
        assertEquals("Patio", station.getArea(51).getName());
    }

    @Test
    public void roleTakenOffADiscountStaysInTheStore() throws Exception {
        Store station = new Store(STORE_ID);
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(station, station, station);
        Map role = new Role(202).write(adapter, false);
        role.put("name", "Server");
        adapter.create(Role.class, role);
        com.selnoto.Discount discount = new com.selnoto.Discount();
        Map map = discount.write(adapter, false);
        map.put("roles", new ArrayList(Collections.singletonList("202")));
        discount.read(adapter, map);

        // Likewise for the discount: role 202 stays in the store after the discount no longer
        // lists it.
        map.remove("roles");
        discount.read(adapter, map);
        assertEquals("Server", station.getRole(202).getName());
    }

    @Test
    public void newPettyCashTypeIsFoundByItsName() throws Exception {
        Store station = new Store(STORE_ID);
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(station, station, station);
        // An unnamed petty cash type is created first, so the name lookup has another type to pass
        // over; the named type created next must be the exact instance found under "Supplies".
        adapter.create(com.selnoto.CashInOutPettyCashType.class, new com.selnoto.CashInOutPettyCashType().write(adapter, false));
        Map supplies = new com.selnoto.CashInOutPettyCashType().write(adapter, false);
        supplies.put("name", "Supplies");
        Object type = adapter.create(com.selnoto.CashInOutPettyCashType.class, supplies);
        assertSame(type, station.getCashInOutPettyCashType("Supplies"));
    }
}
