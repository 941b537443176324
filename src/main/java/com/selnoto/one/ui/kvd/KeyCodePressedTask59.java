/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask59 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask59 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask59(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask59(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask59(grid);
    }
}
