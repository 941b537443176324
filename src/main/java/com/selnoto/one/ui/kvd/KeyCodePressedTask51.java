/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask51 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask51 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask51(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask51(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask51(grid);
    }
}
