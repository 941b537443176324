/*
 * Builds users, roles and a permission from maps shaped like the server's and reads them into a
 * fresh Store through MappingFactoryAdapter. Each read also writes the object, with the store
 * listening, so the store registers it. Role 4, "Manager", grants permission 3, VOID_PAYMENT.
 * Users are then read with or without that role in their security, and isGranted is checked
 * against the store. Re-reading a user from a map without the role shows that the grant goes away.
 */
package com.selnoto.security;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.TestSupport;
import com.selnoto.User;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What a user may do, as the server's data grants it: the permissions of the roles in the user's
 * security for this store. A user without the role is refused, and a role taken away on the server
 * is taken away on the station.
 */
public class RoleTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    private Store store;
    private MappingFactoryAdapter factory;

    /**
     * Builds the class, id and name fields that every server map here carries.
     */
    private static Map map(String className, String id, String name) {
        Map map = new HashMap();
        map.put("@class", className);
        map.put("id", id);
        map.put("name", name);
        return map;
    }

    /** Reads a server map and registers the object in the store, as the snapshot reading does. */
    private <T> T read(Class<T> type, Map map) throws Exception {
        // The write below fires the store's write listener, which is what registers the object the
        // factory just created.
        T object = factory.create(type, map);
        ((com.selnoto.db.Serializable) object).getSerializer().addWriteListener(store);
        ((com.selnoto.db.Serializable) object).getSerializer().write();
        return object;
    }

    /** A user map as the server writes it, with the roles of its security for this store. */
    private Map userMap(String id, String name, String... roles) {
        Map map = map("com.selnoto.User", id, name);
        // These fields are filled with "0" so the user map carries a value for each of them.
        for (String key : new String[] {"tipWeight", "hourlyWages", "maxComp", "facebookUid"}) {
            map.put(key, "0");
        }
        // The roles are kept as a list of role ids under security; with no roles given, the list
        // is empty.
        map.put("security", Collections.singletonMap("roles", new ArrayList(Arrays.asList(roles))));
        return map;
    }

    private User user(String id, String name, String... roles) throws Exception {
        return read(User.class, userMap(id, name, roles));
    }

    @Before
    public void store() throws Exception {
        // A new Store and factory before each test, so a role taken away in one test cannot leak
        // into another.
        store = new Store(1);
        factory = new MappingFactoryAdapter(store, store, store);
        // Permission 3 is registered before the role that refers to it by id.
        read(Permission.class, map("com.selnoto.security.Permission", "3", "VOID_PAYMENT"));
        // Starts from the map a new Role writes and then lays class, id and name over it.
        Map manager = new Role().write(factory, false);
        manager.putAll(map("com.selnoto.security.Role", "4", "Manager"));
        manager.put("permissions", new ArrayList(Collections.singletonList("3")));
        read(Role.class, manager);
    }

    @Test
    public void userIsGrantedThePermissionsOfItsRolesOnly() throws Exception {
        User ann = user("10", "Ann", "4");
        User bob = user("11", "Bob");
        // Ann holds role 4, so she gets its VOID_PAYMENT permission but not REFUND, which no role
        // grants. Bob holds no role and gets nothing.
        assertTrue(ann.isGranted(store, "VOID_PAYMENT"));
        assertFalse(ann.isGranted(store, "REFUND"));
        assertFalse(bob.isGranted(store, "VOID_PAYMENT"));
    }

    @Test
    public void roleTakenAwayOnTheServerIsRevokedOnTheStation() throws Exception {
        User ann = user("10", "Ann", "4");
        // Reading the same user again from a map without roles replaces the roles Ann had.
        ann.read(factory, userMap("10", "Ann"));
        assertFalse(ann.isGranted(store, "VOID_PAYMENT"));
    }
}
