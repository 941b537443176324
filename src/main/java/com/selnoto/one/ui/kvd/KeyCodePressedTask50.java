/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask50 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask50 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask50(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask50(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask50(grid);
    }
}
