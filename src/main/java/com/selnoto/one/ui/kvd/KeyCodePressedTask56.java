/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask56 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask56 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask56(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask56(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask56(grid);
    }
}
