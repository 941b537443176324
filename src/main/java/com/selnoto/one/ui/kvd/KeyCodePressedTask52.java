/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask52 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask52 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask52(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask52(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask52(grid);
    }
}
