/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask55 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask55 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask55(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask55(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask55(grid);
    }
}
