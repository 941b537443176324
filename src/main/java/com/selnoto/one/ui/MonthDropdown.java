/*
 * Dropdown of abbreviated month names that maps between those names and Calendar months 0 to 11.
 * The names come from formatting a shared Calendar with the pattern MMM.
 */
package com.selnoto.one.ui;

import com.codename1.l10n.SimpleDateFormat;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class MonthDropdown extends Dropdown {
    private LinkedHashMap<String, Integer> months = new LinkedHashMap<>();
    private SimpleDateFormat formatter = new SimpleDateFormat("MMM");
    private Calendar calendar = Calendar.getInstance();

    public MonthDropdown(int month) {
        // Day 1 keeps a month change from rolling over, as day 31 set to February would move to
        // March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        initMonthMap();
        setItems(months.keySet(), getMonthStr(month));
    }

    public MonthDropdown() {
        this(0);
    }

    public void setSelected(int index, boolean fireEvent) {
        super.setSelectedByString(getMonthStr(index), fireEvent);
    }

    public void setSelected(int month) {
        setSelected(month, true);
    }

    @Override
    public Integer getSelected() {
        return months.get(super.getSelectedString());
    }

    public int getMonthInt(String month) {
        return months.get(month);
    }

    private void initMonthMap() {
        for (int i = 0; i < 12; i++) {
            months.put(getMonthStr(i), i);
        }
    }

    public String getMonthStr(int month) {
        calendar.set(Calendar.MONTH, month);
        return formatter.format(calendar.getTime());
    }
}
