/*
 * Listener that stores a grid, a name and an order id when it is created, and hands them with each
 * event to OrderGrid.createOrderAction8.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

final class CreateOrderAction8 implements ActionListener {
    private final OrderGrid grid;
    private final String name;
    private final Long orderId;
    private CreateOrderAction8(OrderGrid grid, String name, Long orderId) {
        this.grid = grid;
        this.name = name;
        this.orderId = orderId;
    }
    /**
     * Every event from one listener reuses the values passed here.
     */
    public static ActionListener create(OrderGrid grid, String name, Long orderId) {
        return new CreateOrderAction8(grid, name, orderId);
    }
    @Override public void actionPerformed(ActionEvent evt) {
        OrderGrid.createOrderAction8(grid, name, orderId, evt);
    }
}
