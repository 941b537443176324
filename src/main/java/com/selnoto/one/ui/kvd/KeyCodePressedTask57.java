/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask57 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask57 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask57(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask57(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask57(grid);
    }
}
