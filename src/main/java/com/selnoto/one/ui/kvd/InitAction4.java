/*
 * Action listener that forwards each event, together with the grid captured at creation, to the
 * static OrderGrid.initAction4, which holds the handling logic.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

final class InitAction4 implements ActionListener {
    private final OrderGrid grid;
    private InitAction4(OrderGrid grid) {
        this.grid = grid;
    }
    public static ActionListener create(OrderGrid grid) {
        return new InitAction4(grid);
    }
    @Override public void actionPerformed(ActionEvent evt) {
        OrderGrid.initAction4(grid, evt);
    }
}
