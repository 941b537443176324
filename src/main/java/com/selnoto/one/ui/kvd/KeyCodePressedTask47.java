/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask47 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask47 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask47(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask47(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask47(grid);
    }
}
