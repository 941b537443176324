/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask46 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask46 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask46(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask46(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask46(grid);
    }
}
