/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask48 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask48 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask48(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask48(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask48(grid);
    }
}
