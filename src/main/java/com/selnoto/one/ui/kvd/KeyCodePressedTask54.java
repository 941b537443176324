/*
 * Runnable that, when run, calls the static OrderGrid.keyCodePressedTask54 with the grid captured
 * at creation; it carries no other state.
 */
package com.selnoto.one.ui.kvd;

final class KeyCodePressedTask54 implements Runnable {
    private final OrderGrid grid;
    private KeyCodePressedTask54(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new KeyCodePressedTask54(grid);
    }
    @Override public void run() {
        OrderGrid.keyCodePressedTask54(grid);
    }
}
