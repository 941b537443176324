/*
 * Callback contract: implementers receive each InventoryChangeEvent through change.
 */
package com.selnoto;

public interface InventoryChangeListener {
    void change(InventoryChangeEvent event);
}
