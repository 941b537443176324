/*
 * Checks the value conversions of MappingFactoryAdapter: dates written as text and read back,
 * numbers kept as text and accepted as parsed JSON numbers, and booleans whose false value is left
 * out of the map. It also checks that create builds a model object from the "@class" entry
 * (including the older package prefix), refuses a map of another class, and that two reads of one
 * record hash alike. All tests share one factory that has no store.
 */
package com.selnoto.db;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.Tax;
import com.selnoto.TestSupport;
import com.selnoto.security.Permission;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The conversion rules every model map goes through (server data, the store snapshot, order files,
 * relay messages): dates, numbers and booleans, and building an object by its "@class".
 */
public class MappingFactoryAdapterTest {

    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    /**
     * The factory has no store or other context; none of these conversions need one.
     */
    private final MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);

    /**
     * Starts a model map carrying only its class name.
     */
    private static Map map(String className) {
        Map map = new HashMap();
        map.put("@class", className);
        return map;
    }

    @Test
    public void serverDatesInUtcAndWrittenDatesReadBackToTheSameInstant() throws Exception {
        // A class name that does not exist is enough, because only the value getters are used on
        // this map.
        Map map = map("x");
        map.put("utc", "2024-03-01T12:30:45.123Z");
        assertEquals(1709296245123L, factory.getDate(map, "utc").getTime());

        Date date = new Date(1709296245123L);
        factory.put(map, "date", date);
        assertTrue(map.get("date") instanceof String);
        assertEquals(date, factory.getDate(map, "date"));
        factory.put(map, "date", (Date) null);
        assertNull(factory.getDate(map, "date"));
    }

    @Test
    public void numbersAreWrittenAsTextAndReadFromTextOrParsedJsonNumbers() throws Exception {
        Map map = map("x");
        factory.put(map, "amount", 123456789012L);
        assertEquals("123456789012", map.get("amount"));
        assertEquals(Long.valueOf(123456789012L), factory.getLong(map, "amount"));
        // A JSON parser yields numbers as doubles, so integer getters must accept a Double too.
        map.put("parsed", Double.valueOf(825));
        assertEquals(Integer.valueOf(825), factory.getInteger(map, "parsed"));
        // An absent key gives null rather than zero.
        assertNull(factory.getLong(map, "absent"));
    }

    @Test
    public void falseIsLeftOutAndAnAbsentFlagTakesTheCallersDefault() throws Exception {
        Map map = map("x");
        // The boolean is written as true and read back as true.
        factory.put(map, "flag", true);
        assertTrue(factory.getBoolean(map, "flag"));
        // Writing false removes the key, so the map stays smaller and an absent key means false.
        factory.put(map, "flag", false);
        assertFalse(map.containsKey("flag"));
        assertFalse(factory.getBoolean(map, "flag"));
        // The overload with a default returns that default when the key is absent, here null.
        assertNull(factory.getBoolean(map, "flag", (Boolean) null));
        // Text is accepted as a boolean regardless of case.
        map.put("text", "TRUE");
        assertEquals(Boolean.TRUE, factory.getBoolean(map, "text", Boolean.FALSE));
    }

    @Test
    public void modelObjectIsBuiltFromItsClassNameAlsoUnderTheOlderPackage() throws Exception {
        Tax tax = new Tax();
        tax.setName("Sales");
        tax.setPercentage(825);
        tax.setTaxGratuity(true);
        // The written map carries the Tax "@class" that create uses to choose the type.
        Map written = tax.write(factory, false);
        Tax read = factory.create(Tax.class, written);
        assertEquals(tax, read);

        // Maps carrying the older package prefix are still built as the current class.
        written.put("@class", "com.valvaza.Tax");
        assertEquals(tax, factory.create(Tax.class, written));
    }

    @Test
    public void mapOfAnotherClassIsRefused() throws Exception {
        try {
            // read checks the map's "@class" against the object reading it and throws, naming the
            // class it found.
            new Status().read(factory, map("com.selnoto.event.EventMessage"));
            fail("read an EventMessage map into a Status");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("com.selnoto.event.EventMessage"));
        }
        // An unknown class name makes create return null instead of throwing.
        assertNull(factory.create(Mappable.class, map("com.selnoto.NoSuchThing")));
    }

    @Test
    public void twoReadsOfOneRecordAreOneKeyInAHashSet() throws Exception {
        // Only the class, id and name are set; the second read uses a copy of this map.
        Map map = map("com.selnoto.security.Permission");
        map.put("id", "3");
        map.put("name", "VOID_PAYMENT");
        HashSet<Permission> set = new HashSet<Permission>();
        set.add(factory.create(Permission.class, map));
        // Two objects built from the same record must be equal and give the same hash code, or a
        // set would hold both.
        assertTrue(set.contains(factory.create(Permission.class, new HashMap(map))));
    }
}
