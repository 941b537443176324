/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask53 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask53 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask53(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask53(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask53(grid);
    }
}
