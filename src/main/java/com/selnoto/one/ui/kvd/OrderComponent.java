/*
 * Lets kitchen display views treat order cards the same way: their order, tables, selection state,
 * colour and elapsed time.
 */
package com.selnoto.one.ui.kvd;

import com.selnoto.touchscreen.ui.Order;

import java.util.ArrayList;

public interface OrderComponent {
    Long updateElapsed();
    Order getOrderObj();
    ArrayList<FixedTable> getTables();

    boolean isSelected();
    void setSelected(boolean selected);

    void setColor(int color);
}
