/*
 * Runnable that calls OrderGrid.fireEventTask60 for its grid when run, so that static method can
 * be queued as a task.
 */
package com.selnoto.one.ui.kvd;

final class FireEventTask60 implements Runnable {
    private final OrderGrid grid;
    private FireEventTask60(OrderGrid grid) {
        this.grid = grid;
    }
    public static Runnable create(OrderGrid grid) {
        return new FireEventTask60(grid);
    }
    @Override public void run() {
        OrderGrid.fireEventTask60(grid);
    }
}
