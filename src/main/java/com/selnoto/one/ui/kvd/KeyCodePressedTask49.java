/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask49 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask49 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask49(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask49(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask49(grid);
    }
}
