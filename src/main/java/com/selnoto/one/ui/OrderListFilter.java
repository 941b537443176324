/*
 * Builds the filter strip above an order list: a row of area tabs and a one-row bar of order-type
 * buttons, each led by an "ALL" entry. The constructor creates the two "ALL" entries, then
 * getFilters reads the area and order-type maps from FormManager under its orders lock, and
 * updateFilters adds one tab or button per entry. Picking an entry stores its position in static
 * fields and passes the parsed id, or 0 for "ALL", to the OrderList. initComponent reapplies those
 * stored positions, so the last choice carries over to any new filter.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderListFilter extends Container {

    /**
     * Keys are numeric id strings, parsed with Integer.parseInt when an entry is built or picked;
     * values are the labels shown. Both maps are set only by getFilters.
     */
    private LinkedHashMap<String, String> areas, orderTypes;
    private SelnotoTab tabs = new SelnotoTab();
    private final Resources res = Resources.getGlobalResources();
    private final int margin = Utilities.getMargin();
    private final OrderList orderList;
    /**
     * Static, so every OrderListFilter shares them; position 0 is always the "ALL" tab or button.
     */
    private static int tabSelected, buttonSelected;
    private final SelnotoButton allOrderTypes;
    private ButtonBar orderTypeButtonBar;

    public OrderListFilter(OrderList orderList) {
        super(BoxLayout.y());

        this.orderList = orderList;
        tabs.setName("AREA_TABS");
        // The "ALL" tab takes tab position 0, which is why the loop in updateFilters starts
        // counting at 1.
        tabs.add(Selnoto.getResourceBundle().getString("ALL").toUpperCase(), () -> {
            tabSelected = 0;
            orderList.setAreaId(0);
        });

        int buttonHeight = Configuration.getMainMenuFontSize();
        allOrderTypes = new SelnotoButton(buttonHeight);
        allOrderTypes.setTextPosition(Component.BOTTOM);
        allOrderTypes.setText(Selnoto.getResourceBundle().getString("ALL").toUpperCase());
        allOrderTypes.setBgColor(561351);
        allOrderTypes.addActionListener(l -> {
            buttonSelected = 0;
            orderList.setOrderTypeId(0);
        });

        orderTypeButtonBar = new ButtonBar(allOrderTypes);
        orderTypeButtonBar.setName("ORDER_TYPE_BUTTON_BAR");
        
        add(tabs);
        add(orderTypeButtonBar);

        tabs.getAllStyles().setMarginBottom(margin/2);
        orderTypeButtonBar.getAllStyles().setMarginTop(margin/2);

        orderTypeButtonBar.setRows(1);
        // Must run last, because updateFilters puts allOrderTypes first in the list and fills
        // orderTypeButtonBar.
        getFilters();
    }

    private void updateFilters() {
        List<SelnotoButton> buttons = new ArrayList();
        buttons.add(allOrderTypes);
        int count = 1;
        for (Map.Entry<String, String> area : areas.entrySet()) {
            final int tabIndex = count;
            tabs.add(area.getValue(), () -> {
                tabSelected = tabIndex;
                orderList.setAreaId(Integer.parseInt(area.getKey()));
            });
            count++;
        }

        int buttonHeight = Configuration.getMainMenuFontSize();
        int buttonCount = 1;
        for (Map.Entry<String, String> orderType : orderTypes.entrySet()) {
            SelnotoButton button = new SelnotoButton(buttonHeight);
            button.setTextPosition(Component.BOTTOM);
            button.setText(orderType.getValue());
            button.setBgColor(561351);
            // The key is parsed here at build time, so a non-numeric key throws out of
            // updateFilters; getFilters logs it and later order types get no button.
            button.setIcon(Order.getOrderTypeIconUrl(Integer.parseInt(orderType.getKey())));
            final int buttonIndex = buttonCount;
            button.addActionListener(l -> {
                buttonSelected = buttonIndex;
                orderList.setOrderTypeId(Integer.parseInt(orderType.getKey()));
            });
            buttons.add(button);
            buttonCount++;
        }

        orderTypeButtonBar.setButtons(buttons);
        orderTypeButtonBar.setGroup();
        orderTypeButtonBar.setSelected(0);

        // Only the "all" tab: no areas to filter by
        if(count == 1) {
            tabs.setHidden(true);
        }

        // The bar always holds "ALL", so two buttons means one real order type. For example, one
        // map entry gives buttonCount 2 and the bar is hidden.
        if(buttonCount <= 2) {
            orderTypeButtonBar.setHidden(true);
        }
        
        revalidate();
    }

    private void getFilters() {
        try {
            // Both maps are read and the controls built inside one lock, so the two maps come from
            // the same locked read. A null map throws in updateFilters and is only logged.
            synchronized (FormManager.getOrdersLock()) {
                areas = FormManager.getAreas();
                orderTypes = FormManager.getOrderTypes();
                updateFilters();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    public void setTabFontColor(int color) {
        tabs.setFontColor(color);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Runs when the container is initialized for display, restoring the shared positions set
        // by the tab and button callbacks.
        tabs.setSelected(tabSelected);
        orderTypeButtonBar.getGroup().setSelected(buttonSelected);
    }

}
