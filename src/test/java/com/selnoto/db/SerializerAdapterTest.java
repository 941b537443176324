/*
 * Checks the listener wiring of the model's serializers. The first test registers a Store and the
 * object itself as listeners, and shows that the store's lookup follows writes and deletes. The
 * second shows that a selection in an open order vetoes deleting its recipe, with a message from
 * the US bundle, before any delete listener hears of it. The locale is set once before the tests
 * and put back afterwards.
 */
package com.selnoto.db;

import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.Recipe;
import com.selnoto.Store;
import com.selnoto.Tax;
import com.selnoto.TestSupport;
import com.selnoto.util.ResourceBundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The change events of the model: a write or delete reaches every listener registered on the
 * object's serializer (the store keeps its registry by them), and a listener can veto a delete.
 */
public class SerializerAdapterTest {

    /**
     * The locale found before the class ran; restoreLocale puts it back so other test classes see
     * it unchanged.
     */
    private static String currentLocale;

    /** The veto message comes from the current bundle, US as SelnotoOne.init leaves it. */
    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
        currentLocale = ResourceBundle.getCurrentLocale();
        // Loads the Selnoto bundle for US before making US current.
        ResourceBundle.getInstance("Selnoto", "US");
        ResourceBundle.setCurrentLocale("US");
    }

    @AfterClass
    public static void restoreLocale() {
        ResourceBundle.setCurrentLocale(currentLocale);
    }

    @Test
    public void storeRegistersAWrittenObjectAndDropsItWhenDeleted() throws Exception {
        Map map = new HashMap();
        map.put("@class", "com.selnoto.Tax");
        map.put("id", "7");
        map.put("type", "4");
        map.put("percentage", "825");
        map.put("roundingMethod", "3");
        // Built from a map the way server data arrives, so the tax has id 7; every field is given
        // as text.
        Tax tax = new MappingFactoryAdapter(null, null, null).create(Tax.class, map);
        Store store = new Store();
        tax.getSerializer().addWriteListener(store);
        tax.getSerializer().addDeleteListener(store);
        // The tax listens to its own delete, and after it the tax reports isNew, which the last
        // assert checks.
        tax.getSerializer().addDeleteListener(tax);

        tax.getSerializer().write();
        // The write alone puts the tax into the store's lookup by id.
        assertSame(tax, store.getTax(7));

        tax.getSerializer().delete();
        assertNull(store.getTax(7));
        assertTrue(tax.isNew());
    }

    @Test
    public void recipeOrderedInAnOpenOrderCannotBeDeleted() throws Exception {
        Recipe recipe = new Recipe();
        recipe.setName("Burger");
        CustomerOrder order = new CustomerOrder();
        MainSelection selection = new MainSelection(order);
        selection.setRemoteId("s1");
        selection.setName("Burger");
        selection.setRecipe(recipe);
        order.add(selection);
        final boolean[] deleted = {false};
        recipe.getSerializer().addDeleteListener(e -> deleted[0] = true);

        // The veto shows up front, before any delete is tried.
        assertFalse(recipe.getSerializer().isDeletable());
        try {
            recipe.getSerializer().delete();
            fail("deleted a recipe in use");
        } catch (DeleteVetoException expected) {
            // The exception names the selection that refused, and its message names both the
            // recipe and the selection.
            assertSame(selection, expected.getVetoer());
            assertEquals("Recipe Burger is part of selection Burger.", expected.getMessage());
        }
        // The listener never ran, so a vetoed delete reaches no listener.
        assertFalse(deleted[0]);
        // The selection in the open order cannot be deleted either.
        assertFalse(selection.getSerializer().isDeletable());
    }
}
