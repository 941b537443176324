/*
 * Shows the chosen item as an upper-cased, bordered label with a down-arrow icon. A tap on either,
 * while enabled, opens a modal table of all items, and picking a row there sets the new selection.
 * Items may be SerializableAdapter objects, maps with "name" and "id" keys, strings or touchscreen
 * buttons; getString turns each kind into display text, and items of any other kind get no row. A
 * picked row goes through selectChanged to setSelected, which updates the label and notifies
 * registered listeners unless listening is off. Static helpers build throwaway pickers or preset
 * lists of days, numbers, hours and minutes.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Dropdown<T> extends Container implements Table.SelectListener {

    /**
     * Backing list in display order; getSelectedIndex, setSelectedIndex and the row ids of string
     * and adapter items all refer to indices in this list.
     */
    private final ArrayList<T> items = new ArrayList<>();
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final int margin = Utilities.getMargin();

    /**
     * Current choice; null only before any items are set, or after a static picker clears it.
     */
    private T selectedItem;
    /**
     * Created on the first openDropdown and reused afterwards, so it stays registered with this
     * dropdown as its select listener.
     */
    private Table table = null;
    private String title = "";
    private String header = "";
    /**
     * Set once a table row is picked and never reset, which lets the static pickers tell a choice
     * from a cancelled modal.
     */
    private boolean submitted;

    private PlainButton icon = new PlainButton();
    private Font font = Utilities.font(Configuration.getFontSize());
    private Font tableFont = Utilities.font(Configuration.getOrderDetailFontSize());
    private PlainButton label = new PlainButton();
    /**
     * Stroke width scales with the margin but never drops below one pixel: a margin of 4 gives 1,
     * and a margin of 20 gives 20 / 8 = 2.
     */
    private RoundRectBorder border = RoundRectBorder.create()
            .strokeColor(0x0890c7)
            .stroke(margin < 8 ? 1 : margin / 8, false)
            .cornerRadius(Utilities.getCornerRadius());

    private int color = Utilities.FONT_COLOR;
    /**
     * When false, selections still change the label and selectedItem, but listeners are not
     * called.
     */
    private boolean listening = true;


    public Dropdown() {
        super(new BorderLayout());

        getAllStyles().setBorder(border);
        getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        getDisabledStyle().setOpacity(100);

        label.setEndsWith3Points(true);

        label.getAllStyles().setFont(font);
        label.getAllStyles().setFgColor(color);
        label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        label.getAllStyles().setPadding(margin, margin, margin, margin);
        label.getAllStyles().setAlignment(Component.CENTER);
        // Label and icon share the same handler, so a tap anywhere on the dropdown opens the list,
        // but only while enabled.
        label.addActionListener(event -> {
            if (isEnabled()) {
                openDropdown();
            }
        });

        icon.getAllStyles().setPaddingRight(2);
        icon.addActionListener(event -> {
            if (isEnabled()) {
                openDropdown();
            }
        });

        add(BorderLayout.CENTER, label);
        add(BorderLayout.EAST, icon);
    }

    /**
     * setItems selects the given item, or the first one when it is null, before any listener is
     * registered, so construction never notifies anyone.
     */
    public Dropdown(String title, String header, Collection<T> items, T selectedItem) {
        this();
        this.title = title;
        this.header = header;
        setItems(items, selectedItem);
    }

    public Dropdown(String title, String header, Collection<T> items) {
        this(title, header, items, null);
    }

    /**
     * Replaces the list but keeps the old selection when the new collection is empty; the guard
     * matters because setSelected with null reads items.get(0).
     */
    public void setItems(Collection<T> items, T defaultItem) {
        this.items.clear();
        this.items.addAll(items);
        if (items.size() > 0) {
            setSelected(defaultItem);
        }
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    /**
     * Builds a new modal around the shared table each time; the cancel button closes it without
     * touching the selection or submitted.
     */
    private void openDropdown() {
        Container bc = new Container(new BorderLayout());
        Modal modal = new Modal(title, bc);
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setMargin(0, 0, margin / 2, margin / 2).addActionListener(event -> Utilities.close(bc)).build();
        ArrayList<Table.RowInfo> rowInfoList = new ArrayList<>();
        modal.hideX(true);

        if (table == null) {
            int[] widths = {100};
            int[] weights = {1};
            Component[] comps = {new Label()};

            table = new Table(comps, widths, weights, cancel.getPreferredW() * 3, 0);
            table.setSelectListener(this);
            table.setAlternateColors();
            table.getAllStyles().setMarginBottom(margin);
        } else {
            // Detaches the reused table from the previous modal's container and drops its old
            // selection before it is refilled.
            table.remove();
            table.clearAllSelectedRows();
        }

        // Each row's object is the item itself. Its id is the item's index for adapters and
        // strings, the map's "id" value for maps and the button's action for buttons.
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            Label label = new Label();
            Component[] comps = {label};

            label.getAllStyles().setFont(tableFont);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            if (item instanceof SerializableAdapter) {
                SerializableAdapter serializableAdapter = (SerializableAdapter) item;
                label.setText(serializableAdapter.getName());
                rowInfoList.add(new Table.RowInfo(comps, String.valueOf(i), serializableAdapter));
            } else if (item instanceof Map) {
                Map map = (Map) item;
                label.setText((String) map.get("name"));
                rowInfoList.add(new Table.RowInfo(comps, (String) map.get("id"), map));
            } else if (item instanceof String) {
                label.setText((String) item);
                rowInfoList.add(new Table.RowInfo(comps, String.valueOf(i), item));
            } else if (item instanceof Button) {
                Button button = (Button) item;
                label.setText(button.getLabel());
                rowInfoList.add(new Table.RowInfo(comps, button.getAction(), button));
            }
        }

        table.fillTable(rowInfoList);
        // Marks the first row whose object equals the current selection, so a reopened list shows
        // what is already chosen.
        if (table.getSelectedRows().isEmpty() && selectedItem != null) {
            loop:
            for (Table.RowInfo rowInfo : rowInfoList) {
                if (rowInfo.getObject().equals(selectedItem)) {
                    table.setRowSelected(rowInfo, true, false);
                    break loop;
                }
            }
        }

        bc.add(BorderLayout.CENTER, table);

        // Outside mobile mode, the cancel button is flanked by up and down buttons wired to scroll
        // the table.
        if (FormManager.getMode() != FormManager.MOBILE) {
            SelnotoButton up = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, margin / 2).build();
            SelnotoButton down = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin / 2, 0).build();

            table.getSelnotoScrollable().setScrollUp(up);
            table.getSelnotoScrollable().setScrollDown(down);
            bc.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(up, cancel, down));
        } else {
            bc.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
        }

        modal.show();
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Returns null for items of unsupported kinds; callers that dereference the result rely on
     * every item being one of the four handled kinds.
     */
    private String getString(T item) {
        String result = null;
        if (item instanceof SerializableAdapter) {
            result = ((SerializableAdapter) item).getName();
        } else if (item instanceof Map) {
            result = (String) ((Map) item).get("name");
        } else if (item instanceof String) {
            result = (String) item;
        } else if (item instanceof Button) {
            result = ((Button) item).getLabel();
        }
        return result;
    }

    public void setSelected(T selectedItem) {
        setSelected(selectedItem, true);
    }

    /**
     * A null argument means the first item, which needs a non-empty list. The label shows the
     * upper-cased display string, so the shown text can differ in case from what getItem matches.
     */
    public void setSelected(T selectedItem, boolean inform) {
        if (selectedItem == null) {
            selectedItem = items.get(0);
        }

        label.setText(getString(selectedItem).toUpperCase());
        icon.setIcon(Utilities.getIcon("arrow-down", color, 1.4f * Configuration.getFontSize()));

        // The icon is rebuilt on every call, so its opacity is reapplied here to match the enabled
        // state that setEnabled set.
        if (!isEnabled()) {
            icon.getAllStyles().setOpacity(64);
        } else {
            icon.getAllStyles().setOpacity(255);
        }

        this.selectedItem = selectedItem;
        // Listeners get the item after selectedItem is stored, so getSelected inside onSelect
        // already returns it.
        if (inform && listening) {
            for (Listener listener : listeners) {
                listener.onSelect(selectedItem);
            }
        }
    }

    /**
     * Does nothing when no item's display string matches exactly.
     */
    public void setSelectedByString(String itemString, boolean inform) {
        T item = getItem(itemString);
        if (item != null) {
            setSelected(item, inform);
        }
    }

    public void setSelectedByString(String itemString) {
        setSelectedByString(itemString, true);
    }

    /**
     * Linear search comparing display strings case-sensitively; returns the first match, or null.
     */
    public T getItem(String itemString) {
        T result = null;
        for (T temp : items) {
            if (getString(temp).equals(itemString)) {
                result = temp;
                break;
            }
        }
        return result;
    }

    /**
     * Only the first selected row counts, and an empty selection is ignored. submitted is set
     * before setSelected, so listeners already see it, and the table's modal is closed afterwards.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        if (!selectedRows.isEmpty()) {
            Table.RowInfo rowInfo = selectedRows.get(0);
            submitted = true;
            setSelected((T) rowInfo.getObject());
            Utilities.close(table);
        }
    }

    public static <U extends SerializableAdapter> SerializableAdapter pickOne(String title, Collection<U> items) {
        return pickOne(title, items, false);
    }

    /**
     * With more than one item, or with alwaysShow, the list is shown; the result is the picked
     * item, or null if nothing is submitted by the time openDropdown returns. A single item is
     * returned without any UI, and an empty collection without alwaysShow gives null.
     */
    public static <U extends SerializableAdapter> SerializableAdapter pickOne(String title, Collection<U> items, boolean alwaysShow) {
        SerializableAdapter result = null;
        if (items.size() > 1 || alwaysShow) {
            Dropdown<U> picker = new Dropdown<>(title, Selnoto.getResourceBundle().getString("NAME"), items);
            picker.selectedItem = null; // no row is preselected
            picker.openDropdown();
            if (picker.isSubmitted()) {
                result = picker.getSelected();
            }
        } else if (items.size() == 1) {
            result = items.iterator().next();
        }
        return result;
    }

    public static String pickOneString(String title, Collection<String> items) {
        return pickOneString(title, items, false);
    }

    /**
     * Same rules as the adapter pickOne, applied to plain strings.
     */
    public static String pickOneString(String title, Collection<String> items, boolean alwaysShow) {
        String result = null;
        if (items.size() > 1 || alwaysShow) {
            Dropdown<String> picker = new Dropdown<>(title, Selnoto.getResourceBundle().getString("NAME"), items);
            picker.selectedItem = null; // no row is preselected
            picker.openDropdown();
            if (picker.isSubmitted()) {
                result = picker.getSelected();
            }
        } else if (items.size() == 1) {
            result = items.iterator().next();
        }
        return result;
    }

    /**
     * Returns at once. The listener is added after construction, so it hears only the user's pick
     * and receives the map itself.
     */
    public static void pickOne(String title, String header, Listener listener, List<Map> items) {
        Dropdown<Map> picker = new Dropdown<>(title, header, items);
        picker.addListener(listener);
        picker.openDropdown();
    }

    public void setSelectedIndex(int index, boolean inform) {
        setSelected(items.get(index), inform);
    }

    public T getSelected() {
        return selectedItem;
    }

    public String getSelectedString() {
        return getString(selectedItem);
    }

    public int getSelectedIndex() {
        return items.indexOf(selectedItem);
    }

    public int getIndexOf(T item) {
        return items.indexOf(item);
    }

    public int getSize() {
        return this.items.size();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * calcPreferredSize measures item widths with this font; the setSelected call refreshes the
     * label and icon without notifying listeners.
     */
    public void setFont(Font font) {
        this.font = font;
        if (selectedItem != null || !items.isEmpty()) {
            setSelected(selectedItem, false);
        }
    }

    /**
     * Recolors the border stroke and, through setSelected, redraws the arrow icon in the new
     * color.
     */
    public void setColor(int fgColor) {
        border = border.strokeColor(fgColor);
        getAllStyles().setBorder(border);

        color = fgColor;
        if (selectedItem != null || !items.isEmpty()) {
            setSelected(selectedItem, false);
        }
        repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        setEnabled(enabled, false);
    }

    /**
     * Disabling dims the border stroke and the icon to opacity 64. When visible is true, the label
     * is also hidden while disabled and shown again once enabled; the one-argument override leaves
     * label visibility alone.
     */
    public void setEnabled(boolean enabled, boolean visible) {
        super.setEnabled(enabled);

        if (enabled) {
            getAllStyles().setBorder(border.strokeOpacity(255));

            if (icon != null) {
                icon.getAllStyles().setOpacity(255);
            }
            if (visible) {
                label.setVisible(true);
            }
            repaint();
        } else {
            getAllStyles().setBorder(border.strokeOpacity(64));
            if (icon != null) {
                icon.getAllStyles().setOpacity(64);
            }
            if (visible) {
                label.setVisible(false);
            }
            repaint();
        }
    }

    /**
     * Keeps the height from the layout but widens to fit the longest item, so the width does not
     * change with the selection.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension result = super.calcPreferredSize();
        int iconW = 0;
        int maxW = 0;

        for (T item : items) {
            String temp = getString(item);
            maxW = Math.max(maxW, font.stringWidth(temp));
        }

        maxW += margin * 2;
        if (icon != null) {
            iconW = icon.getPreferredW();
        }

        // Example: a longest text of 120 px with margin 10 gives 140, plus a 30 px icon and the
        // container's horizontal padding.
        result.setWidth(maxW + iconW + getStyle().getHorizontalPadding());
        return result;
    }

    public static MonthDropdown getMonth() {
        return new MonthDropdown();
    }

    public static Dropdown getDay() {
        ArrayList<String> days = new ArrayList<>();
        // Incrementing before adding yields "1" to "31".
        for (int i = 0; i < 31; ) {
            days.add(String.valueOf(++i));
        }
        return new Dropdown("", "", days);
    }

    /**
     * Both bounds are inclusive; if min is greater than max, the list is empty and nothing is
     * selected.
     */
    public static Dropdown getNumber(int min, int max) {
        ArrayList<String> days = new ArrayList<>();
        for (int i = min; i <= max; ) {
            days.add(String.valueOf(i++));
        }
        return new Dropdown("", "", days);
    }

    public static Dropdown getHours() {
        ArrayList<String> hour = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Single-digit values get a leading zero, so hours run from "00" to "23".
            hour.add(String.valueOf(i).length() == 1 ? "0" + String.valueOf(i) : String.valueOf(i));
        }
        return new Dropdown("", "", hour);
    }

    public static Dropdown getMinutes() {
        ArrayList<String> minutes = new ArrayList<>();
        // Same zero padding as getHours, giving "00" to "59".
        for (int i = 0; i < 60; i++) {
            minutes.add(String.valueOf(i).length() == 1 ? "0" + String.valueOf(i) : String.valueOf(i));
        }
        return new Dropdown("", "", minutes);
    }

    /**
     * Called with the new item whenever a selection is made with inform true while listening is
     * on.
     */
    public interface Listener<T> {

        void onSelect(T item);

    }
}
