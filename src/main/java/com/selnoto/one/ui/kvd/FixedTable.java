/*
 * Builds a table widget with a header row and divider on top and a vertical stack of Row
 * containers below; each row is a one-line TableLayout whose cells are fixed-width RowCell
 * wrappers. Rows form a tree through parent links. addRow registers each row by id, wires its cell
 * click handlers once, and places a child after the rows of its parent's branch that are already
 * shown. Selection is a set of ids kept apart from the rows' look: a click calls selectRow, which
 * decides whether to reset or extend the selection, and setRowSelected then applies that to a
 * whole branch and notifies the SelectListener. Row looks switch between normal, alternate and
 * selected, recursing into cell content to swap foreground colors and tickers.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public class FixedTable extends Container {

    /**
     * Passed to Utilities.manipulateColor with a row's bgColor for alternate rows, in setAlternate
     * and setLookUnselected.
     */
    private static final float ALTERNATE_FACTOR = 0.95f;
    /**
     * Shared by all tables, built once when the class loads from the configured order-detail size,
     * and exposed through getFont.
     */
    private static final Font font = Utilities.font(Configuration.getOrderDetailFontSize());

    /**
     * Column indexes whose clicks add to the selection instead of replacing it; the TreeSet keeps
     * them unique and ordered.
     */
    private final TreeSet<Integer> multiSelectColumns = new TreeSet<>();
    /**
     * Ids of selected rows, kept apart from rows, so it can hold ids that are no longer registered
     * until cleanUpSelected prunes them.
     */
    private final TreeSet<String> selectedRows= new TreeSet<>();
    private final int margin = Utilities.getMargin();
    /**
     * Registered rows by id in insertion order; adding a row with an existing id replaces the
     * entry, and this order drives getRows, getSelectedRows and getRoots.
     */
    private LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
    /**
     * Null means no striping; once setAlternateColors sets it, addRow flips it for each added row.
     */
    private Boolean alternateRow;
    /**
     * Holds the box that encloses the header row and its divider, not the header row itself.
     */
    private Container header;
    private Container table;
    /**
     * When set through setH, calcPreferredSize returns this height whatever the content.
     */
    private Integer height;
    private SelectListener selectListener;
    private CellListener cellListener;
    /**
     * When true, clicks never reset the selection and selectRow ignores single-select rows.
     */
    private boolean multiselectOnly = false;
    private boolean selectable = true;
    /**
     * One constraint per column, filled from the constructor array or read back from the header
     * row's layout.
     */
    private ArrayList<TableLayout.Constraint> rowConstraints = new ArrayList<>();

    /**
     * The opaque white background on both this container and the inner table keeps the parent from
     * showing through between rows.
     */
    public FixedTable() {
        super(new BorderLayout());
        getAllStyles().setPadding(0, 0, 0, 0);
        getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setBgColor(0xffffff);
        getAllStyles().setBgTransparency(0xff);
        table = new Container(BoxLayout.y());
        table.getAllStyles().setBgColor(0xffffff);
        table.getAllStyles().setBgTransparency(0xff);
        add(BorderLayout.CENTER, table);
    }


    /**
     * Builds the header row with the fixed id "HEADER"; the three arrays are read per column and
     * need at least as many entries as headerTitles.
     */
    public FixedTable(TableLayout.Constraint[] constraints, Component[] headerTitles, int[] widths) {
        this(new Row(constraints, headerTitles, "HEADER", widths));
    }

    public FixedTable(TableLayout.Constraint[] constraints) {
        this();
        rowConstraints = new ArrayList<>(Arrays.asList(constraints));
    }

    public FixedTable(Row headerRow) {
        this();
        setHeader(headerRow);
    }

    public Container getHeader() {
        return header;
    }

    /**
     * Replaces any previous header: whatever sits in the NORTH slot is removed, then the new row
     * is detached from any former parent so it can be wrapped again. Each cell's constraint is
     * read back from the row's TableLayout, so getConstraints matches the header. The divider is a
     * twelfth of the header's preferred height, e.g. 60 pixels gives a 5-pixel line. The field
     * then keeps the enclosing box, which getHeader returns and calcPreferredSize measures.
     */
    public void setHeader(Row header) {
        BorderLayout layout = (BorderLayout)getLayout();
        Divider divider = new Divider();
        if (layout.getNorth() != null) {
            layout.getNorth().remove();
        }
        header.remove();

        // Get constraints from header
        rowConstraints.clear();
        for (int i = 0; i < header.getComponentCount(); i++) {
            rowConstraints.add((TableLayout.Constraint) ((TableLayout)header.getLayout()).getComponentConstraint(header.getComponentAt(i)));
        }
        divider.getAllStyles().setMargin(0, 0, margin, margin);
        divider.setHeight(header.getPreferredH() / 12);
        add(BorderLayout.NORTH, BoxLayout.encloseY(header, divider));
        this.header = header.getParent();
    }

    /**
     * The overloads funnel into the three-argument form; those without flags pass keepSelected
     * true, and all of them pass addChildren true.
     */
    public void addRow(Collection<Row> rows) {
        addRow(rows.toArray(new Row[rows.size()]));
    }

    public void addRow(boolean selected, Collection<Row> rows) {
        addRow(selected, rows.toArray(new Row[rows.size()]));
    }

    public void addRow(Row... row) {
        addRow(true, row);
    }

    public void addRow(boolean keepSelected, Row... row) {
        addRow(keepSelected, true, row);
    }

    /**
     * For each row: attaches cell click handlers once (guarded by isInit, so re-adding a row does
     * not stack handlers), applies striping, sets its look from the selection, registers it by id,
     * places it in the table, then recurses into its children.
     */
    public void addRow(boolean keepSelected, boolean addChildren, Row... row) {
        for (Row r : row) {
            final Row current = r;
            if (!r.isInit()) {
                for (int i = 0; i < r.getComponentCount(); i++) {
                    final int column = i;
                    // The cell listener is captured here, so rows initialized before
                    // setCellListener keep whatever listener was set then, possibly null.
                    final CellListener listener = cellListener;
                    r.addActionListener(i, e -> {
                        if (selectable && current.isSelectable()) {
                            // Unless multiselectOnly, a single-select row or a column missing from
                            // multiSelectColumns replaces the selection, and a multiselect column
                            // extends it; e.g. a normal row clicked in column 2, with 2 in
                            // multiSelectColumns, gives reset false.
                            selectRow(current, multiselectOnly ? false : current.isSingleSelect() || !containsMultiSelectColumn(column));
                        }
                        if (listener != null) {
                            // The second argument is the table's row count at click time, not this
                            // row's index.
                            listener.onCellClicked(current, table.getComponentCount(), column);
                        }
                    });
                }
                r.setInit();
            }
            if (alternateRow != null) {
                r.setAlternate(alternateRow);
                alternateRow = !alternateRow;
            }
            if (isSelected(r)) {
                r.setLookSelected();
            } else if (r.getParentRow() != null && isSelected(r.getParentRow())) {
                r.setLookSelected();
                selectedRows.add(r.getId());
            } else {
                r.setLookUnselected();
            }

            rows.put(r.getId(), r);

            // The insertion point is the parent's index plus the number of its branch members
            // already in the table, the parent included, clamped to the table size. E.g. a parent
            // at index 2 with itself and one child shown gives 2 + 2 = 4, right after that child.
            if (addChildren && r.getParentRow() != null && table.contains(r.getParentRow())) {
                int index = table.getComponentIndex(r.getParentRow());
                int i = 0;
                for (Row c : r.getParentRow().getBranch()) {
                    if (table.contains(c)) {
                        i++;
                    }
                }
                // Detaching first moves a row that is already shown in some container instead of
                // giving it two parents.
                if (r.getParent() != null) {
                    r.remove();
                }
                table.addComponent(Math.min(index + i, table.getComponentCount()), r);
            } else {
                table.add(r);
            }

            // getChildren is a Collection, so this resolves to the addRow(boolean, Collection)
            // overload, which again adds grandchildren, depth first.
            if (addChildren) {
                addRow(keepSelected, r.getChildren());
            }
        }
    }

    /**
     * The button becomes the table's lead component, so the table's pointer events go to it and
     * the listener fires for a click anywhere in the table.
     */
    public void setClickListener(ActionListener listener) {
        Button button = new PlainButton();
        button.addActionListener(listener);
        table.setLeadComponent(button);
    }

    public void removeClickListener() {
        if(table.getLeadComponent() != null) {
            table.setLeadComponent(null);
        }
    }

    /**
     * Decides whether to replace or extend the selection and which branch to change. Unless
     * multiselectOnly, a single-select row among the clicked row's ancestors or in its branch
     * forces a reset. With a reset everything is cleared and the row's branch is selected, even if
     * it was selected before. Otherwise the new state is the toggle of the clicked row, and it
     * applies to the highest run of ancestors whose object is a Selection.
     */
    public void selectRow(Row row, boolean resetSelections) {
        boolean shouldChange = true;
        if (!multiselectOnly) {
            for (Row r : row.getAncestors()) {
                if (r.isSingleSelect()) {
                    resetSelections = true;
                    break;
                }
            }
            if (!resetSelections) {
                for (Row r : row.getBranch()) {
                    if (r.isSingleSelect()) {
                        resetSelections = true;
                        break;
                    }
                }
            }
        }

        // Read from the clicked row before row may be replaced by a Selection ancestor below.
        boolean isSelected = !isSelected(row);

        if (resetSelections) {
            clearAllSelectedRows();
        } else {
            // Deselect any single-select rows (by their root) before adding to the selection
            if (!multiselectOnly) {
                // Roots go into a set so each single-select tree is cleared once; each
                // setRowSelected(false) clears a whole branch and notifies the select listener.
                HashSet<Row> singleRows = new HashSet<>();
                for (String id : selectedRows) {
                    Row search = rows.get(id);
                    if (search != null && search.isSingleSelect()) {
                        singleRows.add(search.getRoot());
                    }
                }
                for (Row r : singleRows) {
                    setRowSelected(r, false);
                }
            }

            // Walk up to the highest parent holding a Selection
            Row highestParent = row.getParentRow();
            while (highestParent != null) {
                if (highestParent.getObject() != null) {
                    if (highestParent.getObject() instanceof Selection) {
                        Row r = highestParent.getParentRow();
                        row = highestParent;
                        highestParent = r;
                        continue;
                    }
                }
                break;
            }

            shouldChange = isSelected;
        }
        setRowSelected(row, shouldChange);
    }

    public void setAlternateColors() {
        alternateRow = false;
    }

    public ArrayList<TableLayout.Constraint> getConstraints() {
        return this.rowConstraints;
    }

    /**
     * Selecting marks each row of the branch that is registered in rows and not yet selected;
     * unregistered rows are skipped. Deselecting clears the whole branch and also every ancestor.
     * The select listener fires once per call.
     */
    public void setRowSelected(Row row, boolean selected) {
        for (Row r : row.getBranch()) {
            if (selected) {
                if (!isSelected(r)) {
                    if (rows.get(r.getId()) != null) {
                        r.setLookSelected();
                        selectedRows.add(r.getId());
                    }
                }
            } else {
                r.setLookUnselected();
                selectedRows.remove(r.getId());
            }
        }
        if (!selected) {
            for (Row r : row.getAncestors()) {
                r.setLookUnselected();
                selectedRows.remove(r.getId());
            }
        }
        invokeSelectListener();
    }

    /**
     * Drops selected ids whose rows are no longer registered, e.g. after clearAllRows, and
     * notifies the listener only if something was dropped.
     */
    public void cleanUpSelected() {
        boolean selectChanged = false;
        for (Iterator<String> iterator = selectedRows.iterator(); iterator.hasNext(); ) {
            String id = iterator.next();
            boolean remove = false;
            if (!rows.containsKey(id)) {
                remove = true;
            }
            if (remove) {
                iterator.remove();
                selectChanged = true;
            }
        }
        if (selectChanged) {
            invokeSelectListener();
        }
    }

    /**
     * Resets the look of registered selected rows and empties the set without notifying the select
     * listener; selectRow notifies afterwards through setRowSelected.
     */
    public void clearAllSelectedRows() {
        for(String id : selectedRows) {
            Row r = rows.get(id);
            if (r != null) {
                r.setLookUnselected();
            }
        }
        selectedRows.clear();
    }

    public boolean addMultiSelectColumn(int multiSelectColumn) {
        return multiSelectColumns.add(multiSelectColumn);
    }

    public boolean removeMultiSelectColumn(int multiSelectColumn) {
        return multiSelectColumns.remove(multiSelectColumn);
    }

    /**
     * Returns a copy, so callers change the columns only through the setters.
     */
    public TreeSet<Integer> getMultiSelectColumns() {
        return new TreeSet<>(multiSelectColumns);
    }

    public boolean containsMultiSelectColumn(int column) {
        return multiSelectColumns.contains(column);
    }

    public void setMultiSelectColumns(Collection<Integer> multiSelectColumns) {
        this.multiSelectColumns.clear();
        this.multiSelectColumns.addAll(multiSelectColumns);
    }

    public void setMultiSelect(boolean multiselectOnly) {
        this.multiselectOnly = multiselectOnly;
    }

    /**
     * Leaves selectedRows untouched, so call refresh to drop their ids; striping restarts with the
     * non-alternate look when it is enabled.
     */
    public void clearAllRows() {
        table.removeAll();
        rows.clear();
        if (alternateRow != null) {
            alternateRow = false;
        }
    }

    public ArrayList<String> getSelectedRowIds() {
        return new ArrayList<>(selectedRows);
    }

    public ArrayList<Row> getRows() {
        return new ArrayList<>(rows.values());
    }

    /**
     * Ordered by registration order in rows, not by the sorted id order of the selected set.
     */
    public ArrayList<Row> getSelectedRows() {
        ArrayList<Row> selectedRows = new ArrayList<>();
        for (Row r : rows.values()) {
            if (this.selectedRows.contains(r.getId())) {
                selectedRows.add(r);
            }
        }
        return selectedRows;
    }

    /**
     * Distinct roots in the order their first row was registered.
     */
    public ArrayList<Row> getRoots() {
        Set<Row> roots = new LinkedHashSet<>();
        for (Row r : rows.values()) {
            roots.add(r.getRoot());
        }
        return new ArrayList<>(roots);
    }


    public boolean isSelected(Row r) {
        return selectedRows.contains(r.getId());
    }

    public Row getRow(String id) {
        return rows.get(id);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Only prunes stale selections; it does not lay out the table again.
     */
    public void refresh() {
        cleanUpSelected();
    }

    public void invokeSelectListener() {
        if (selectListener != null) {
            selectListener.selectChanged(getSelectedRows());
        }
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void invokeCellListener(Row row, int x, int y) {
        if (cellListener != null) {
            cellListener.onCellClicked(row, x, y);
        }
    }

    public void setCellListener(CellListener cellListener) {
        this.cellListener = cellListener;
    }

    public void setH(int h) {
        this.height = h;
    }

    /**
     * With fewer than three rows the table reserves a minimum height: header height plus three
     * times the first shown row's height, e.g. 40 + 3 × 50 = 190, or four header heights when
     * there are no rows. These are laid-out heights, which are 0 before the first layout. The
     * width is at least the largest per-row sum of content preferred widths, and a height from
     * setH overrides everything.
     */
    @Override
    protected Dimension calcPreferredSize() {
        Dimension d = super.calcPreferredSize();
        if (rows.size() < 3) {
            int h = header != null ? header.getHeight() : 0;
            if (rows.size() > 0)
                d.setHeight(Math.max(d.getHeight(), h + table.getComponentAt(0).getHeight() * 3));
            else
                d.setHeight(Math.max(d.getHeight(), h * 4));
        }
        int maxWidth = 0;
        for (Row r : rows.values()) {
            int w = 0;
            for (Component c : r.getItems()) {
                w += c.getPreferredW();
            }
            maxWidth = Math.max(maxWidth, w);
        }
        d.setWidth(Math.max(d.getWidth(), maxWidth));
        if (height != null) {
            d.setHeight(height);
        }
        return d;
    }

    public static Font getFont() {
        return font;
    }

    public interface CellListener {
        void onCellClicked(Row row, int x, int y);
    }

    public interface SelectListener {
        void selectChanged(ArrayList<Row> selectedRows);
    }

    /**
     * One table line: a single-row TableLayout of RowCell wrappers plus tree links, an id that
     * keys it in FixedTable, an optional object payload, and colors for the normal, alternate and
     * selected looks.
     */
    public static class Row extends Container {

        private final int margin = Utilities.getMargin();
        /**
         * Each cell's constraint mapped to its width percentage, filled in column order by init.
         */
        private final LinkedHashMap<TableLayout.Constraint, Integer> constraintMap = new LinkedHashMap<>();
        private final ArrayList<Component> data = new ArrayList<>();
        private final ArrayList<Row> children = new ArrayList<>();
        private Row parent;
        private String type;
        private boolean singleSelect = false;
        private boolean alternate = false;
        private boolean lookSelected = false;
        private boolean initialized = false;
        private boolean selectable = true;
        /**
         * The base background that setLookUnselected restores; setBgColor stores white when given
         * null.
         */
        private int bgColor = 0xffffff;
        private int fgColor = Utilities.FONT_COLOR;
        private TableLayout layout;
        private String id;
        private Object object;

        public Row(TableLayout.Constraint[] constraints, Component[] valueLabels, String id, int[] widths) {
            layout = new TableLayout(1, valueLabels.length);
            setLayout(layout);
            init(constraints, valueLabels, id, widths);
        }

        /**
         * Same as the other constructor, but also stores a payload object; selectRow checks it for
         * a Selection.
         */
        public Row(TableLayout.Constraint[] constraints, Component[] valueLabels, String id, int[] widths, Object object) {
            layout = new TableLayout(1, valueLabels.length);
            setLayout(layout);
            this.object = object;
            init(constraints, valueLabels, id, widths);
        }

        /**
         * constraints and widths are read at each column index, so both need at least
         * valueLabels.length entries. Each cell gets a fresh constraint that copies only the width
         * percentage and the horizontal alignment. The first and last cells get side padding, and
         * setSameHeight makes every cell as tall as the tallest.
         */
        private void init(TableLayout.Constraint[] constraints, Component[] valueLabels, String id, int[] widths) {
            this.id = id;
            Collections.addAll(data, valueLabels);
            ArrayList<Container> cells = new ArrayList<>();
            for (int i = 0; i < valueLabels.length; i++) {
                TableLayout.Constraint constraint = new TableLayout.Constraint();
                constraint.widthPercentage(constraints[i].getWidthPercentage());
                constraint.horizontalAlign(constraints[i].getHorizontalAlign());
                // Computes the component's preferred size before it is placed in a cell
                valueLabels[i].getPreferredH();

                RowCell cell = new RowCell(constraint, valueLabels[i], widths[i]);
                cells.add(cell);
                constraintMap.put(constraint, constraint.getWidthPercentage());
                if (i == 0) {
                    cell.getAllStyles().setPaddingLeft(margin);
                }
                if (i == valueLabels.length - 1) {
                    cell.getAllStyles().setPaddingRight(margin);
                }

                add(constraint, cell);
            }
            setSameHeight(cells.toArray(new Container[cells.size()]));
        }

        /**
         * Each child is a RowCell whose first child is the wrapped content;
         * FixedTable.calcPreferredSize sums these widths.
         */
        private ArrayList<Component> getItems() {
            ArrayList<Component> items = new ArrayList<>();
            for (Component c : getChildrenAsList(true)) {
                Container cell = (Container) c;
                items.add(cell.getChildrenAsList(true).get(0));
            }
            return items;
        }

        public boolean isSingleSelect() {
            return singleSelect;
        }

        /**
         * Registers the listener on the component and on every descendant, making each one
         * focusable and grabbing pointer events, so a release anywhere in the cell reaches it; it
         * fires on pointer release, not as an action event.
         */
        private void applyListener(Component component, ActionListener listener) {
            component.setFocusable(true);
            component.setGrabsPointerEvents(true);
            component.addPointerReleasedListener(listener);

            if (component instanceof Container) {
                Container c = (Container) component;
                for (Component cc : c.getChildrenAsList(true)) {
                    applyListener(cc, listener);
                }
            }
        }

        /**
         * index is the column; the listener goes on the RowCell container and everything inside
         * it.
         */
        public void addActionListener(int index, ActionListener listener) {
            applyListener((Container) getComponentAt(index), listener);
        }

        public void setSingleSelect(boolean singleSelect) {
            this.singleSelect = singleSelect;
        }

        /**
         * A row that looks selected keeps that look, and the stored flag takes effect later in
         * setLookUnselected; a non-alternate row is set to white here, not to bgColor.
         */
        public void setAlternate(boolean alternate) {
            this.alternate = alternate;
            if (!lookSelected) {
                if (alternate) {
                    getAllStyles().setBgColor(Utilities.manipulateColor(bgColor, FixedTable.ALTERNATE_FACTOR));
                } else {
                    getAllStyles().setBgColor(0xffffff);
                }
                repaint();
            }
        }

        public void setInit() {
            this.initialized = true;
        }

        public boolean isInit() {
            return initialized;
        }

        public Integer getBgColor() {
            return bgColor;
        }

        /**
         * With null, the shown color falls back to a fixed value chosen by alternate, while the
         * stored bgColor becomes white.
         */
        public void setBgColor(Integer bgColor) {
            if (!lookSelected) {
                getAllStyles().setBgColor(bgColor != null ? bgColor : alternate ? 0xf8f8fa : 0xffffff);
            }
            this.bgColor = bgColor != null ? bgColor : 0xffffff;
        }

        public void setFgColor(Integer fgColor) {
            this.fgColor = fgColor;
        }


        /**
         * Paints the selected background opaque and swaps foreground colors through every cell's
         * content.
         */
        public void setLookSelected() {
            lookSelected = true;
            getAllStyles().setBgColor(0x53657f);
            getAllStyles().setBgTransparency(0xff);
            for(int i = 0; i < getComponentCount(); i++) {
                Component component = getCell(i);
                setLookSelected(component, true);
            }
            repaint();
        }

        /**
         * Only the two standard colors are swapped: FONT_COLOR becomes white when selected, and
         * white returns to FONT_COLOR when not, so a custom foreground stays as it is. SpanLabels
         * change their text style. A Label ticker starts when selected if it should, or if it is
         * enabled and the label is not yet on a form, and it stops when deselected. Containers,
         * SpanLabel included, are then walked recursively.
         */
        private void setLookSelected(Component component, boolean selected) {
            if (component instanceof SpanLabel) {
                SpanLabel label = (SpanLabel) component;
                int fgColor = label.getTextAllStyles().getFgColor();
                if (!selected && fgColor == 0xffffff) {
                    label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
                } else if (selected && fgColor == Utilities.FONT_COLOR) {
                    label.getTextAllStyles().setFgColor(0xffffff);
                }
            } else {
                int fgColor = component.getStyle().getFgColor();
                if (!selected && fgColor == 0xffffff) {
                    component.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                } else if (selected && fgColor == Utilities.FONT_COLOR) {
                    component.getAllStyles().setFgColor(0xffffff);
                }
                if (component instanceof Label) {
                    Label label = (Label) component;
                    if (selected) {
                        if (label.shouldTickerStart() || label.getComponentForm() == null && label.isTickerEnabled()) {
                            label.startTicker();
                        }
                    } else {
                        if (label.isTickerRunning()) {
                            label.stopTicker();
                        }
                    }
                }

            }
            if (component instanceof Container) {
                for (Component c : ((Container) component).getChildrenAsList(true)) {
                    setLookSelected(c, selected);
                }
            }
        }

        /**
         * The background returns to bgColor, changed by ALTERNATE_FACTOR on alternate rows.
         */
        public void setLookUnselected() {
            lookSelected = false;
            getAllStyles().setBgColor(alternate ? Utilities.manipulateColor(bgColor, FixedTable.ALTERNATE_FACTOR) : bgColor);
            getAllStyles().setBgTransparency(0xff);
            for(int i = 0; i < getComponentCount(); i++) {
                Component component = getCell(i);
                setLookSelected(component, false);
            }
            repaint();
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public Component getCell(int i) {
            return ((Container)getComponentAt(i)).getComponentAt(0);
        }

        public ArrayList<Row> getChildren() {
            return children;
        }

        /**
         * Preorder, depth-first list that starts with this row; e.g. A with children B (child C)
         * and D yields [A, B, C, D].
         */
        public ArrayList<Row> getBranch() {
            ArrayList<Row> branch = new ArrayList<>();
            branch.add(this);
            for (Row c : getChildren()) {
                branch.addAll(c.getBranch());
            }
            return branch;
        }

        /**
         * Nearest first, from the parent up to the root; empty for a root.
         */
        public ArrayList<Row> getAncestors() {
            ArrayList<Row> ancestors = new ArrayList<>();
            Row p = this;
            while (p.getParentRow() != null) {
                p = p.getParentRow();
                ancestors.add(p);
            }
            return ancestors;
        }

        /**
         * Also true when row is this row itself.
         */
        public boolean isDescendant(Row row) {
            return row.getBranch().contains(this);
        }

        /**
         * Walks up from r; true when this is r or any of r's ancestors.
         */
        public boolean isAncestor(Row r) {
            Row row = r;
            boolean isAncestor = false;
            while (row != null && !isAncestor) {
                if (row.equals(this)) {
                    isAncestor = true;
                } else {
                    row = row.getParentRow();
                }
            }
            return isAncestor;
        }

        public Row getParentRow() {
            return parent;
        }

        public Row getRoot() {
            Row row = this;
            while (row.getParentRow() != null) {
                row = row.getParentRow();
            }
            return row;
        }

        /**
         * Links both directions, so parent must not be null.
         */
        public void setParent(Row parent) {
            this.parent = parent;
            parent.children.add(this);
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setObject(Object object) {
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        /**
         * Wraps one cell's content, fixing the preferred width to the column width while the
         * height follows the content.
         */
        public class RowCell extends Container {

            final int width;
            Dimension dim = new Dimension(0, 0);
            TableLayout.Constraint constraint;

            public RowCell(TableLayout.Constraint constraint, Component component, int width) {
                this.constraint = constraint;
                int align = constraint.getHorizontalAlign();
                dim.setWidth(width);
                // A FlowLayout aligned as the constraint says and centered vertically, whose
                // preferred size accounts for wrapped lines.
                setLayout(new FlowLayout(align, Component.CENTER) {

                    @Override
                    public Dimension getPreferredSize(Container parent) {
                        Dimension size = new Dimension();
                        int w = parent.getWidth();
                        // A width that is unset or wider than the display marks the cell for a
                        // fresh layout.
                        if (parent.getWidth() == 0 ||
                                parent.getWidth() > Display.getInstance().getDisplayWidth()) {
                            parent.invalidate();
                        }
                        int cmpCount = parent.getComponentCount();
                        // The horizontal padding serves as the gap taken off the available width.
                        int Hgap = parent.getStyle().getHorizontalPadding();
                        int runningW = 0;
                        int maxRunningW = 0;
                        int h = 0;
                        for (int iter = 0; iter < cmpCount; iter++) {
                            Component current = parent.getComponentAt(iter);
                            h = Math.max(h,
                                    current.getPreferredH() +
                                            current.getStyle().getMarginTop() +
                                            current.getStyle().getMarginBottom());
                            int cw = current.getPreferredW() + current.getStyle().getHorizontalMargins();
                            runningW += cw;
                            // Wraps when the running width passes w minus padding, never on the
                            // first component. E.g. w 200, padding 20, widths 100 and 120, heights
                            // 30: the second gives 220 > 180, so h becomes 30 + 30 = 60,
                            // maxRunningW 220, and runningW restarts at 120.
                            if (w > Hgap && runningW > (w - Hgap) && iter > 0) {
                                //wrapping
                                h += current.getPreferredH() + current.getStyle().getMarginTop() + current.getStyle().getMarginBottom();
                                maxRunningW = Math.max(runningW, maxRunningW);
                                runningW = cw;
                            }
                        }
                        // The width is the widest line plus left and right padding; the height is
                        // the summed line heights plus top and bottom padding.
                        size.setWidth(Math.max(runningW, maxRunningW)
                                + parent.getStyle().getPaddingLeftNoRTL()
                                + parent.getStyle().getPaddingRightNoRTL());
                        size.setHeight(h + parent.getStyle().getPaddingTop() + parent.getStyle().getPaddingBottom());
                        return size;
                    }
                });
                add(component);
                getAllStyles().setPaddingTop(Row.this.margin);
                getAllStyles().setPaddingBottom(Row.this.margin);
                this.width = width;
            }

            @Override
            public Dimension calcPreferredSize() {
                Dimension d = getLayout().getPreferredSize(this);
                if (dim.getHeight() == 0) {
                    dim = super.calcPreferredSize();
                    dim.setWidth(width);
                }
                dim.setHeight(d.getHeight());
                return dim;
            }
        }




    }
}
