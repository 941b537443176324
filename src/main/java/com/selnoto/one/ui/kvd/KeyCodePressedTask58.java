/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask58 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask58 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask58(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask58(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask58(grid);
    }
}
