/*
 * A Codename One container that shows a tree of rows as a header line above a scrolling body of
 * fixed-width cells, with optional column sorting, row selection and alternate row shading. A
 * caller builds it with the header cells, width percentages and alignments, then passes the row
 * list to fillTable(rows). That method works out which columns have content, spreads their widths,
 * builds the header and one Row per RowInfo, and then calls fillTable(), which sorts the roots and
 * adds rows depth first. Selection is kept as row ids in a set that outlives each rebuild, and
 * each rebuild drops ids that are no longer present.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings({"FieldCanBeLocal", "UnusedReturnValue"})
public class Table extends Container {
    // Factor passed to Utilities.manipulateColor to shade the unselected background of every other
    // row when alternation is on.
    private static final float ALTERNATE_FACTOR = 0.95f;
    
    // Comes from Utilities.getMargin and is used for the divider's side margins.
    private final int margin;
    // Holds the divider. Each header Row is inserted at index 0, so the header always sits above
    // the divider.
    private final Container headerContainer;
    // Scrolling body that holds the Row components in display order. It is emptied and refilled on
    // each fillTable().
    private final SelnotoScrollable table;
    // Custom comparators keyed by original column index, not by visible position. sortRows
    // consults one first and falls back to its own rules when it returns 0.
    private final HashMap<Integer, Sorter> columnSorts = new HashMap<>();
    // Original column indices that count as filled and stay visible even when no row has content
    // in them.
    private final ArrayList<Integer> columnsToShowWhenEmpty = new ArrayList<>();
    // Ids of the selected rows. A sorted set, so getSelectedRowIds returns ids in string order.
    // Ids survive a rebuild, and cleanUpSelected then removes those with no matching row.
    private final TreeSet<String> selectedRows = new TreeSet<>();
    // Keyed by row id, in the order of the list last given to fillTable(rows). getSelectedRows and
    // getRoots follow this order.
    private final LinkedHashMap<String, RowInfo> rowInfos = new LinkedHashMap<>();
    // Row component built for each id. It lets selection and re-sorting reuse components without
    // rebuilding cells.
    private final LinkedHashMap<String, Row> rowMap = new LinkedHashMap<>();
    // Original column indices where a tap toggles a row in or out of a multiple selection instead
    // of replacing the selection.
    private final TreeSet<Integer> multiSelectColumns = new TreeSet<>();
    
    // Share of width given to each original column, out of 100.
    private int[] widthPercentages;
    // Header cells wrapped as a RowInfo with the id "HEADER" so the header is laid out by the same
    // Row code as body rows.
    private RowInfo headerInfo;
    private int[] alignments;
    private int width;
    private int expandableColumn;
    // Sorted original indices of the visible columns. Position k in this list is visible cell k,
    // which lets header taps and sortTable map between the two.
    private ArrayList<Integer> filledColumns = new ArrayList<>(); 
    private boolean selectable = true, sortingEnabled = false, multiselectOnly = false;
    // Column the user chose to sort by, or null when the user has no sort. In that case
    // defaultSort applies.
    private Integer sortIndex;
    private boolean ascending;
    private Row headerRow;
    // Null turns alternation off. Otherwise it holds the shade for the next row added, and each
    // addRow flips it.
    private Boolean alternateRow;
    private SortListener sortListener;
    private SelectListener selectListener;
    private CellListener cellListener;
    private SelectableDelegate selectableDelegate;
    private int maxSortDepth = 1;
    private Integer defaultSort;
    private boolean defaultAsc;
    // When set, calcPreferredSize uses this height in place of its own result.
    private Integer height;

    // Lays out the header container north and the body center, with the divider under the header.
    // init must run before fillTable(rows), because the width and alignment arrays are null until
    // then.
    protected Table() {
        super(new BorderLayout());
        
        table = new SelnotoScrollable();
        margin = Utilities.getMargin();

        headerContainer = new Container(BoxLayout.y());

        final Divider divider = new Divider();
        getAllStyles().setPadding(0, 0, 0, 0);
        getAllStyles().setMargin(0, 0, 0, 0);
        getAllStyles().setBgColor(0xffffff);
        getAllStyles().setBgTransparency(255);

        table.getAllStyles().setBgColor(0xffffff);
        table.getAllStyles().setBgTransparency(255);
        table.setScrollY(1);

        divider.getAllStyles().setMargin(0, 0, margin, margin);

        // Divider thickness scales with the order-list font size. For example, a size of 24 gives
        // 2 pixels.
        divider.setHeight(Configuration.getOrderListFontSize() / 12);
        headerContainer.add(divider);
        
        add(BorderLayout.NORTH, headerContainer);
        add(BorderLayout.CENTER, table);
    }
    
    // fillTable(rows) indexes the header, widthPercentages and alignments by the same column
    // number, so they are expected to have one entry per column. expandable is an original column
    // index.
    protected void init(Component[] header, int[] widthPercentages, int[] alignments, int width, int expandable) {
        headerInfo = new RowInfo(header, "HEADER");
        this.widthPercentages = widthPercentages;
        this.alignments = alignments;
        this.width = width;
        this.expandableColumn = expandable;
    }

    public Table(Component[] header, int[] widthPercentages, int[] alignments, int width, int expandable) {
        this();
        init(header, widthPercentages, alignments, width, expandable);
    }

    // Sorts rows in place by the user's sort column, or else by the default column. A null or
    // negative column leaves the order unchanged. Sorting always runs ascending, and descending is
    // produced by reversing the result afterwards.
    public void sortRows(ArrayList<RowInfo> rows) {
        Integer s = sortIndex != null ? sortIndex : defaultSort;
        if(s != null && s >= 0) {
            boolean  asc = sortIndex != null ? ascending : defaultAsc;
            final Integer si = s;
            // The column sorts numerically only when every row's cell is a Label whose text, with
            // commas removed, is numeric. One cell that fails makes the whole column compare as
            // text.
            boolean isNumeric = true;
            for(RowInfo row : rows) {
                Component c = row.getData()[s];
                if(c instanceof Label) {
                    String t = ((Label)c).getText();
                    if(t != null && StringUtils.isNumeric(StringUtils.replace(t, ",", ""))) {
                        continue;
                    }
                }
                isNumeric = false;
                break;
            }
            final boolean isNum = isNumeric;
            try {
                // Order applied when no custom Sorter decides: Labels before other components,
                // iconed Labels before plain ones, and icons by image name with null names last,
                // then by foreground color. For text, non-empty comes before empty, numbers
                // compare as doubles and other text compares ignoring case, then by color. For
                // example, "1,200" against "950" becomes 1200.0 against 950.0, so 950 comes first.
                Collections.sort(rows, (RowInfo r1, RowInfo r2) -> {
                    Component c1 = r1.getData()[si];
                    Component c2 = r2.getData()[si];
                    int comp = 0;
                    if(columnSorts.containsKey(si)) {
                        comp = columnSorts.get(si).sort(c1, c2);
                    }
                    if(comp == 0) {
                        if(c1 instanceof Label && !(c2 instanceof Label)) {
                            return -1;
                        }
                        if(!(c1 instanceof Label) && c2 instanceof Label) {
                            return 1;
                        }
                        if(c1 instanceof Label && c2 instanceof Label) {
                            Label l1 = ((Label)c1);
                            Label l2 = ((Label)c2);
                            Image m1 = l1.getIcon();
                            Image m2 = l2.getIcon();

                            if(m1 == null && m2 != null) {
                                return 1;
                            }

                            if(m1 != null && m2 == null) {
                                return -1;
                            }

                            if(m1 != null && m2 != null) {
                                String n1 = m1.getImageName();
                                String n2 = m2.getImageName();
                                comp = n1 == null ? (n2 == null ? 0 : 1) : (n2 == null ? -1 : n1.compareTo(n2));
                                if(comp == 0) {
                                    comp = Integer.compare(l1.getStyle().getFgColor(), l2.getStyle().getFgColor());
                                }
                            } else {
                                String t1 = l1.getText();
                                String t2 = l2.getText();
                                if(!(t1 == null || t1.isEmpty()) && (t2 == null || t2.isEmpty())) {
                                    return -1;
                                }

                                if((t1 == null || t1.isEmpty()) && !(t2 == null || t2.isEmpty())) {
                                    return 1;
                                }

                                if(!(t1 == null || t1.isEmpty()) && !(t2 == null || t2.isEmpty())) {
                                    if(isNum) {
                                        t1 = StringUtils.replace(t1, ",", "");
                                        t2 = StringUtils.replace(t2, ",", "");
                                        return Double.compare(Double.parseDouble(t1), Double.parseDouble(t2));
                                    } else {
                                        comp = t1.compareToIgnoreCase(t2);
                                        if(comp == 0) {
                                            comp = Integer.compare(l1.getStyle().getFgColor(), l2.getStyle().getFgColor());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return comp;
                });
            } catch(Exception e) {
                StringBuilder sb = new StringBuilder();
                Log.p("***** sortRows FAILED on column: " + s);
                for(RowInfo r : rows) {
                    Component c = r.getData()[s];
                    sb.append(c.toString());
                    if(c instanceof Label) {
                        Label l = (Label)c;
                        
                        if(l.getStyle() != null) {
                            sb.append(" - FgColor: " + ColorUtils.getHexName(l.getStyle().getFgColor()));
                        }
                        
                        if(l.getIcon() != null) {
                            sb.append(" - Icon: " + (l.getIcon().getImageName() != null && l.getIcon().getImageName().length() == 1 ? Integer.toString(l.getIcon().getImageName().charAt(0)) : l.getIcon().getImageName())); 
                        }
                    }
                    
                    sb.append("\n");
                }
                Log.p("\n" + sb.toString());
                
                if(Manager.getEmailManager() != null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getExtendedName() + ": " + "sortRows FAILED on column: " + s + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), 
                            sb.toString(), new Exception("sortRows FAILED on column: " + s));
                }
                throw e;
            }
            
            // Reversing the whole ascending list also moves empty and non-Label cells to the top,
            // and flips the input order of rows that compare equal.
            if(!asc) {
                Collections.reverse(rows);
            }
        }
    }
    
    // Adds rows depth first, each parent followed by its subtree. level starts at 1 for roots, and
    // only lists at level maxSortDepth or less are sorted. With the default of 1, only roots are
    // sorted and children keep their list order. The children lists are sorted in place, so the
    // RowInfo tree itself is reordered.
    private void addRows(ArrayList<RowInfo> roots, int level) {
        if(sortingEnabled && level <= maxSortDepth) {
            sortRows(roots);
        }
        
        for(RowInfo root : roots) {
            addRow(root);

            if(root.isParent()) {
                addRows(root.getChildren(), level + 1);
            }
        }
    }
    
    // The Row is found by id, so every RowInfo reached through roots and children must have been
    // in the list last passed to fillTable(rows).
    private void addRow(RowInfo root) {
        Row r = rowMap.get(root.getId());
        
        // Alternation follows display order after sorting, so shading stays striped however rows
        // are nested or sorted.
        if(alternateRow != null) {
            r.setAlternate(alternateRow);
            alternateRow = !alternateRow;
        }
        
        table.add(r);
    }
    
    // Re-sorts and re-adds the existing Row components without rebuilding cells, keeping the
    // scroll position. sortTable and fillTable(rows) both end here.
    public void fillTable() {
        ArrayList<RowInfo> roots = getRoots();
        
        int sy = table.getScrollY();
        
        // Resets alternation so that the first row added always gets the plain shade.
        if(alternateRow != null && alternateRow) {
            alternateRow = false;
        }
        
        table.removeAll();
        
        addRows(roots, 1);
        
        table.setScrollY(sy);
    }
    
    // Full rebuild. It finds the filled columns, resizes them, rebuilds the header and one Row per
    // RowInfo with tap listeners, then reorders via fillTable() and drops selection ids that no
    // longer match a row.
    public void fillTable(ArrayList<RowInfo> rows) {
        ArrayList<Integer> filledColumns2 = new ArrayList<>();
        
        int[] widthPercentageRatios = new int[widthPercentages.length];
        int headColumns = headerInfo.getData().length;

        rowInfos.clear();
        rowMap.clear();
        
        // Removes the old header and detaches its cells from their old RowCells so they can be
        // wrapped again in the new header.
        if(headerRow != null) {
            headerRow.remove();
            headerInfo.freeData();
        }
        
        filledColumns2.addAll(columnsToShowWhenEmpty);
        for(int i = 0; i < widthPercentages.length; i++){
            widthPercentageRatios[i] = widthPercentages[i];
        }
    
        for(RowInfo row : rows) {
            Component[] cells = row.getData();
            
            // A column becomes filled on the first row where its cell is a Label with text or an
            // icon, a Container with children, or any other non-null component. Once filled, it is
            // not checked again.
            for(int i = 0; i < headColumns; i++) {
                if(filledColumns2.contains(i)) {
                    continue;
                }
                
                Component cell = cells[i];
                if(cell == null) {
                    continue;
                }

                if(cell instanceof Label) {
                    Label l = (Label)cell;
                    if((l.getText() != null && !l.getText().isEmpty()) || l.getIcon() != null) {
                        filledColumns2.add(i);
                    }
                } else if(cell instanceof Container) {
                    if(((Container)cell).getComponentCount() > 0) {
                        filledColumns2.add(i);
                    }
                } else {
                    filledColumns2.add(i);
                }
            }
        }
        
        // Unfilled columns give their percentage to the expandable column when it is filled. For
        // example, widths {20,30,50} with column 1 empty and expandable 2 become {20,0,80}.
        for(int i = 0; i < headColumns; i++) {
            if(!filledColumns2.contains(i)) {
                if(filledColumns2.contains(expandableColumn)) {
                    widthPercentageRatios[expandableColumn] += widthPercentageRatios[i];
                }
                widthPercentageRatios[i] = 0;
            }
        }
        
        ArrayList<Integer> widthPercentages2 = new ArrayList<>();
        ArrayList<Integer> alignments2 = new ArrayList<>();
        ArrayList header2 = new ArrayList();
        
        // Only columns with a positive share are shown, and each share is turned into pixels. For
        // example, 80 with a width of 600 gives 480.
        for(int i = 0; i < widthPercentageRatios.length; i++) {
            if(widthPercentageRatios[i] > 0) {
                widthPercentages2.add(Math.round(widthPercentageRatios[i] / 100f * width));
                alignments2.add(alignments[i]);
                header2.add(headerInfo.getData()[i]);
            }
        }
        
        headerRow = new Row(headerInfo, header2, widthPercentages2, alignments2);
        
        // i walks original columns while c counts visible cells, so c is the header cell index.
        // The sorted column gets an arrow label added into the same RowCell and a grey background.
        // Tapping the arrow or the header cell calls sortTable with the original index.
        if(sortingEnabled) {
            int c = 0;

            for(int i = 0; i < widthPercentageRatios.length; i++) {
                if(widthPercentageRatios[i] > 0) {
                    final int ci = i;

                    if(sortIndex != null && sortIndex == i) {
                        Component comp = headerRow.getCell(c);
                        Image icon = Utilities.getIcon(ascending ? "arrow-up" : "arrow-down", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getFontSize()));
                        Label l = new Label(icon);
                        l.addPointerReleasedListener((evt) -> {
                            if(getComponentForm() != null) {
                                sortTable(ci);
                            }
                        });
                        comp.getParent().add(l);
                        comp.getParent().getAllStyles().setBgTransparency(255);
                        comp.getParent().getAllStyles().setBgColor(0xeaeaea);
                    }
                    
                    headerRow.addActionListener(c, (e) -> {
                        sortTable(ci);
                    });
                    c++;
                }
            }
        }
        headerContainer.addComponent(0, headerRow);
        
        for(int ii = 0; ii < rows.size(); ii++) {
            int i = ii;
            RowInfo row = rows.get(i);
            
            ArrayList data = new ArrayList();
            
            // Keeps only the visible columns, in the same order as widthPercentages2 and
            // alignments2.
            for(int j = 0; j < headColumns; j++){
                if(widthPercentageRatios[j] > 0) {
                    data.add(row.getData()[j]);
                }
            }
            
            // Detaches the row's cells from the RowCells of the previous build before they are
            // wrapped again.
            row.freeData();
            
            Row r = new Row(row, data, widthPercentages2, alignments2);
            
            // jj is a visible cell index. The listeners map it back through filledColumns2, which
            // is sorted below before any tap can arrive, so position jj then matches the jj-th
            // visible column.
            for(int j = 0; j < r.getComponentCount(); j++) {
                final int jj = j;
                final CellListener cl = cellListener;
                
                r.addActionListener(jj, (e) -> {
                    // Taken before the selection changes, so the cell listener receives the
                    // selection as it was before this tap.
                    ArrayList<RowInfo> sel = getSelectedRows();

                    if(selectable && row.isSelectable()) {
                        if(selectableDelegate == null || !selectableDelegate.isUnselectable(row)) {
                            // A tap replaces the selection unless multiselect-only is set, or the
                            // tapped column is a multi-select column on a row that is not
                            // single-select. In those cases the row is toggled instead.
                            selectRow(row, multiselectOnly || (!row.isSingleSelect() && multiSelectColumns.contains(filledColumns2.get(jj))) ? false : true);
                        }
                    }
                    
                    if(cl != null) {
                        cl.onCellClicked(row, filledColumns2.get(jj), sel);
                    }
                });
            }
            
            // Selection carries over a rebuild by id. Children of a selected parent are marked
            // selected too. Only the direct parent is checked, so this cascades to grandchildren
            // only when the parent comes earlier in rows.
            if(isSelected(row)) {
                r.setLookSelected();
            } else if(row.getParentRow() != null && isSelected(row.getParentRow())) {
                r.setLookSelected();
                selectedRows.add(row.getId());
            } else {
                r.setLookUnselected();
            }
            
            rowInfos.put(row.getId(), row);
            rowMap.put(row.getId(), r);
        }
        
        Collections.sort(filledColumns2);
        filledColumns = filledColumns2;
        
        fillTable();
        cleanUpSelected();
    }
    
    // Takes effect only while the header has no cells, that is, before the first build shows any
    // column. Afterwards the sort changes only through sortTable.
    public void setSort(Integer sortIndex, boolean ascending) {
        if(headerRow == null || headerRow.getChildrenAsList(true).isEmpty()) {
            this.sortIndex = sortIndex;
            this.ascending = ascending;
        }
    }
    
    // Cycles a column through unsorted, ascending, descending and back to unsorted. Choosing
    // another column removes the old arrow and starts at ascending. The argument is an original
    // column index, and a column that is not visible is ignored. In the header RowCell, the arrow
    // is always the component at index 1, after the cell.
    public void sortTable(Integer sortIndex) {
        int c = filledColumns.indexOf((Object)sortIndex);
        
        if(c != -1) {
            Component comp = headerRow.getCell(c);

            if(this.sortIndex != null && this.sortIndex.equals(sortIndex)) {
                if(ascending) {
                    ascending = false;
                } else {
                    int pi = filledColumns.indexOf((Object)this.sortIndex);
                    
                    if(pi != -1) {
                        Container pc = headerRow.getCell(pi).getParent();
                        pc.getComponentAt(1).remove();
                        pc.getAllStyles().setBgTransparency(0);
                    }

                    headerRow.repaint();
                    // This clears the parameter, which shadows the field, so the assignment
                    // further down stores null and turns the user sort off.
                    sortIndex = null;
                }
            } else {
                ascending = true;

                if(this.sortIndex != null) {
                    int pi = filledColumns.indexOf((Object)this.sortIndex);
                    
                    if(pi != -1) {
                        Container pc = headerRow.getCell(pi).getParent();
                        pc.getComponentAt(1).remove();
                        pc.getAllStyles().setBgTransparency(0);
                    }
                }
                comp.getParent().getAllStyles().setBgTransparency(255);
                comp.getParent().getAllStyles().setBgColor(0xeaeaea);
                headerRow.repaint();
            }

            // Reuses the arrow label when the RowCell already has one and only swaps its icon.
            // Otherwise it adds a new arrow that also toggles the sort.
            if(sortIndex != null) {
                Image icon = Utilities.getIcon(ascending ? "arrow-up" : "arrow-down", Utilities.FONT_COLOR, Utilities.ptToPixel(Configuration.getFontSize()));
                if(comp.getParent().getComponentCount() > 1) {
                    Label i = (Label)comp.getParent().getComponentAt(1);
                    i.setIcon(icon);
                } else {
                    Label l = new Label(icon);
                    final Integer si = sortIndex;
                    l.addPointerReleasedListener((evt) -> {
                        if(getComponentForm() != null) {
                            sortTable(si);
                        }
                    });
                    comp.getParent().add(l);
                }
            }
            
            this.sortIndex = sortIndex;
            // Re-sorts the rows, jumps to the top and then reports the new column and direction,
            // which may be null.
            fillTable();
            table.setScrollY(0);
            revalidate();
            invokeSortListener();
        }
    }

    // Single selection is forced when the row, any ancestor or any descendant is single-select,
    // unless multiselect-only is set. A single selection clears everything and selects the row.
    // Otherwise the row is toggled, based on its own state before the call.
    public void selectRow(RowInfo info, boolean single) {
        if(!multiselectOnly) {
            for(RowInfo a : info.getAncestors()) {
                if(a.isSingleSelect()) {
                    single = true;
                    break;
                }
            }

            if(!single) {
                for(RowInfo b : info.getBranch()) {
                    if(b.isSingleSelect()) {
                        single = true;
                        break;
                    }
                }
            }
        }

        boolean select = !isSelected(info);
        if(single) {
            clearAllSelectedRows();
            select = true;
        } else {
            // Deselects the whole tree of every selected single-select row first, so single-select
            // rows never stay selected alongside a multiple selection.
            if(!multiselectOnly) {
                HashSet<RowInfo> roots = new HashSet<>();

                for(String id : selectedRows) {
                    RowInfo sr = rowInfos.get(id);
                    if(sr.isSingleSelect()) {
                        roots.add(sr.getRoot());
                    }
                }

                for(RowInfo r : roots) {
                    setRowSelected(r, false, true);
                }
            }

            // walk up through parent rows that hold a Selection
            RowInfo parent = info.getParentRow();

            while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection) {
                info = parent;
                parent = parent.getParentRow();
            }  
        }

        setRowSelected(info, select, true);
    }
    
    // Applies to the row and all its descendants, skipping those with no Row component.
    // Deselecting also clears every ancestor, so a parent never looks selected while part of its
    // subtree is not. The listener fires whenever notify is set, even if nothing changed.
    public void setRowSelected(RowInfo info, boolean select, boolean notify) {
        for(RowInfo r : info.getBranch()) {
            Row row = rowMap.get(r.getId());
            if(row == null) {
                continue;
            }
            if(select) {
                if(!isSelected(r)) {
                    row.setLookSelected();
                    selectedRows.add(r.getId());
                }
            } else {
                row.setLookUnselected();
                selectedRows.remove(r.getId());
            }
        }

        if(!select) {
            for(RowInfo a : info.getAncestors()) {
                Row row = rowMap.get(a.getId());
                
                if(row != null) {
                    row.setLookUnselected();
                    selectedRows.remove(a.getId());
                }
            }
        }
        
        if(notify) {
            invokeSelectListener();
        }
    }
    
    // Drops ids with no matching row in the current build, and notifies only when at least one id
    // was removed.
    public void cleanUpSelected() {
        Iterator<String> it = selectedRows.iterator();
        boolean notify = false;
        
        while(it.hasNext()) {
            String id = it.next();
            if(!rowInfos.containsKey(id)) {
                it.remove();
                notify = true;
            }
        }
        
        if(notify) {
            invokeSelectListener();
        }
    }
    
    public void setSelectable(boolean sel) {
        selectable = sel;
    }
    
    public boolean isSelectable() {
        return selectable;
    }

    public void setMaxSortDepth(int maxSortDepth) {
        this.maxSortDepth = maxSortDepth;
    }

    public void setColumnSort(int col, Sorter sorter) {
        columnSorts.put(col, sorter);
    }
    
    public void setDefaultSort(Integer defaultSort, boolean defaultAsc) {
        this.defaultSort = defaultSort;
        this.defaultAsc = defaultAsc;
    }
    
    public void setSortingEnabled(boolean b) {
        sortingEnabled = b;
    }

    public void setMultiselectOnly(boolean multiselectOnly) {
        this.multiselectOnly = multiselectOnly;
    }
    
    // Returns false when the column was already registered.
    public boolean addMultiSelectColumn(int col) {
        return multiSelectColumns.add(col);
    }
    
    // Replaces the previous list instead of adding to it.
    public void setColumnsToShowWhenEmpty(Integer... cols) {
        columnsToShowWhenEmpty.clear();
        Collections.addAll(columnsToShowWhenEmpty, cols);
    }
    
    // Each call adds another listener for taps on the body itself.
    public void setEmptySpaceListener(ActionListener al) {
        table.addPointerReleasedListener(al);
        table.setGrabsPointerEvents(true);
        table.setFocusable(true);
    }
    
    public boolean isSelected(RowInfo info) {
        return selectedRows.contains(info.getId());
    }
    
    // Returns rows in the order of the last fillTable(rows) list, not in the sorted id order.
    public ArrayList<RowInfo> getSelectedRows() {
        ArrayList<RowInfo> sel = new ArrayList<>();
        
        for(RowInfo info : rowInfos.values()) {
            if(selectedRows.contains(info.getId())) {
                sel.add(info);
            }
        }
        
        return sel;
    }
    
    // Sorted by id string. It may include ids that cleanUpSelected has not yet removed.
    public ArrayList<String> getSelectedRowIds() {
        return new ArrayList<>(selectedRows);
    }
    
    public ArrayList<RowInfo> getRows() {
        return new ArrayList<>(rowInfos.values());
    }
 
    // Distinct roots in order of first appearance, found by walking each row up to its top parent.
    public ArrayList<RowInfo> getRoots() {
        Set<RowInfo> roots = new LinkedHashSet<>();
        
        for(RowInfo info : rowInfos.values()) {
            roots.add(info.getRoot());
        }
        
        return new ArrayList<>(roots);
    }
    
    public Row getRowComponent(RowInfo info) {
        return rowMap.get(info.getId());
    }    
    
    // Clears every selection without calling the select listener.
    public void clearAllSelectedRows() {
        for(String id : selectedRows) {
            RowInfo info = rowInfos.get(id);
            
            if(info != null) {
                Row r = rowMap.get(info.getId());
                
                if(r != null) {
                    r.setLookUnselected();
                }
            }
        }
        
        selectedRows.clear();
    }
    
    public SelnotoScrollable getSelnotoScrollable() {
        return table;
    }
    
    // Empties the body and the row maps. The header and the selected ids are kept.
    public void clearAllRows() {
        table.removeAll();
        rowInfos.clear();
        rowMap.clear();
        
        if(alternateRow != null) {
            alternateRow = false;
        }
    }
    
    // Turns alternation on, starting with the plain shade.
    public void setAlternateColors() {
        alternateRow = false;
    }
    
    public int getTableWidth() {
        return width;
    }

    // Rebuilds fully, because column pixel widths are computed from width during fillTable(rows).
    public void setTableWidth(int width) {
        this.width = width;
        fillTable(getRows());
    }

    public void invokeSortListener() {
        if(sortListener != null) {
            sortListener.sortChanged(sortIndex, ascending);
        }
    }
        
    public void setSortListener(SortListener listener) {
        sortListener = listener;
    }

    public void setSelectableDelegate(SelectableDelegate delegate) {
        selectableDelegate = delegate;
    }

    // Each call builds the selection list anew from rowInfos.
    public void invokeSelectListener() {
        if(selectListener != null) {
            selectListener.selectChanged(getSelectedRows());
        }
    }
        
    public void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }
    
    public void invokeCellListener(RowInfo row, int column, ArrayList<RowInfo> sel) {
        if(cellListener != null) {
            cellListener.onCellClicked(row, column, sel);
        }
    }

    public void setCellListener(CellListener listener) {
        cellListener = listener;
    }

    public void setH(int h) {
        this.height = h;
    }

    // With fewer than three body rows, reserves at least the header plus three row heights. For
    // example, a 40 pixel header and 30 pixel rows give 130, and an empty body gives four header
    // heights, 160. It uses current heights, which are 0 before layout. A height set through setH
    // replaces the result.
    @Override
    protected Dimension calcPreferredSize() {
        Dimension size = super.calcPreferredSize();
        
        if(table.getComponentCount() < 3) {
            int headerHeight = headerRow != null ? headerRow.getHeight() : 0;
            if(table.getComponentCount() > 0) {
                size.setHeight(Math.max(size.getHeight(), headerHeight + 3 * table.getComponentAt(0).getHeight()));
            } else {
                size.setHeight(Math.max(size.getHeight(), headerHeight * 4));
            }
        }

        if(height != null) {
            size.setHeight(height);
        }
        
        return size;
    }

    // One node of the row tree. Its cells are in original column order, its id keys selection and
    // lookup, and parent and child links are built with setParent.
    public static class RowInfo {
        private final Component[] data;
        private final String id;
        private String type;
        private Object object;
        private RowInfo parent;
        private final ArrayList<RowInfo> children = new ArrayList<>();
        private boolean selectable = true, singleSelect;
        /**
         * By default, selected rows use FONT_COLOR as background with white text, and unselected
         * rows use the reverse.
         */
        private int selectedBgColor = Utilities.FONT_COLOR, 
                selectedFgColor = 0xffffff,
                unselectedBgColor = 0xffffff,
                unselectedFgColor = Utilities.FONT_COLOR;

        public RowInfo(Component[] data, String id) {
            this.data = data;
            this.id = id;
        }
        
        public RowInfo(Component[] data, String id, Object object) {
            this(data, id);
            this.object = object;
        }
        
        public Component[] getData() {
            return data;
        }
        
        public String getId() {
            return id;
        }
        
        public Object getObject() {
            return object;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
        
        public boolean isSelectable() {
            return selectable;
        }
        
        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }
        
        public void setSingleSelect(boolean singleSelect) {
            this.singleSelect = singleSelect;
        }
        
        public boolean isSingleSelect() {
            return singleSelect;
        }

        public void setUnselectedFgColor(int unselectedFgColor) {
            this.unselectedFgColor = unselectedFgColor;
        }

        public int getUnselectedFgColor() {
            return unselectedFgColor;
        }

        public void setUnselectedBgColor(int unselectedBgColor) {
            this.unselectedBgColor = unselectedBgColor;
        }
        
        public int getUnselectedBgColor() {
            return unselectedBgColor;
        }

        public void setSelectedFgColor(int selectedFgColor) {
            this.selectedFgColor = selectedFgColor;
        }
        
        public int getSelectedFgColor() {
            return selectedFgColor;
        }

        public void setSelectedBgColor(int selectedBgColor) {
            this.selectedBgColor = selectedBgColor;
        }
        
        public int getSelectedBgColor() {
            return selectedBgColor;
        }
        
        public ArrayList<RowInfo> getChildren() {
            return children;
        }
        
        /**
         * Pre-order list: this row first, then each child's branch in turn.
         */
        public ArrayList<RowInfo> getBranch() {
            ArrayList<RowInfo> branch = new ArrayList<>();
            
            branch.add(this);
            for(RowInfo child : getChildren()) {
                branch.addAll(child.getBranch());
            }
            
            return branch;
        }

        /**
         * Nearest parent first, up to the root. It does not include this row.
         */
        public ArrayList<RowInfo> getAncestors() {
            ArrayList<RowInfo> branch = new ArrayList<>();
            RowInfo parent = this;
            
            while(parent.getParentRow() != null) {
                parent = parent.getParentRow();
                branch.add(parent);
            }
            
            return branch;
        }

        /**
         * Also true when info is this same row, because a branch starts with itself.
         */
        public boolean isDescendant(RowInfo info) {
            return info.getBranch().contains(this);
        }

        /**
         * True when this row is info or sits anywhere on info's parent chain.
         */
        public boolean isAncestor(RowInfo info) {
            RowInfo p = info;
            boolean found = false;
            
            while(p != null && !found) {
                if(p.equals(this)) {
                    found = true;
                } else {
                    p = p.getParentRow();
                }
            }
            
            return found;
        }

        public RowInfo getParentRow() {
            return parent;
        }

        public RowInfo getRoot() {
            RowInfo root = this;
            
            while(root.getParentRow() != null) {
                root = root.getParentRow();
            }
            
            return root;
        }

        /**
         * Appends to the parent's children, so the order of calls sets the display order of
         * children. Call it once per child.
         */
        public void setParent(RowInfo parent) {
            this.parent = parent;
            parent.children.add(this);
        }

        public boolean isParent() {
            return !children.isEmpty();
        }
        
        /**
         * Detaches every cell from its current parent so it can be added to a new RowCell.
         */
        public void freeData() {
            for(Component c : data) {
                c.remove();
            }
        }
    }
    
    // Horizontal line of RowCells, one per visible column. Its colors come from its RowInfo, and
    // it tracks whether it currently looks selected.
    public static class Row extends Container {
        private final int margin;
        private final RowInfo rowInfo;
        private boolean alternate, lookSelected;

        /**
         * Fixed-width wrapper that centers its cell vertically and aligns it horizontally.
         * calcPreferredSize overrides only the width.
         */
        public class RowCell extends Container {
            private final int width;

            public RowCell(Component cell, int width, int align) {
                setLayout(new FlowLayout(align, Component.CENTER));
                add(cell);
                getAllStyles().setPaddingTop(margin);
                getAllStyles().setPaddingBottom(margin);
                this.width = width;
            }

            @Override
            public Dimension calcPreferredSize() {
                Dimension size = super.calcPreferredSize();
                size.setWidth(width);
                return size;
            }
        }
        
        /**
         * Only the first cell gets left padding and only the last gets right padding.
         * setSameHeight gives all cells the height of the tallest.
         */
        private Row(RowInfo rowInfo, ArrayList data, ArrayList<Integer> widthPerc, ArrayList<Integer> align) {
            super(BoxLayout.x());
            
            margin = Utilities.getMargin();
            alternate = false;
            lookSelected = false;
            ArrayList<Component> same = new ArrayList<>();
            
            for(int i = 0; i < data.size(); i++) {
                RowCell rc = new RowCell((Component)data.get(i), widthPerc.get(i), align.get(i));
                same.add(rc);
                if(i == 0) {
                    rc.getAllStyles().setPaddingLeft(margin);
                }
                
                if(i == data.size() - 1) {
                    rc.getAllStyles().setPaddingRight(margin);
                }
                
                add(rc);
            }
            
            setSameHeight(same.toArray(new Container[same.size()]));
            this.rowInfo = rowInfo;
        }
        
        public RowInfo getRowInfo() {
            return rowInfo;
        }
        
        /**
         * Registers the tap on the cell and recursively on its children, so a tap on any nested
         * component fires. The listener runs only while the row is on a form, and its event source
         * is the Row.
         */
        private void applyListener(Component c, ActionListener l) {
            c.setFocusable(true);
            c.setGrabsPointerEvents(true);
            c.addPointerReleasedListener((evt) -> {
                if(getComponentForm() != null) {
                    l.actionPerformed(new ActionEvent(Row.this));
                }
            });

            if(c instanceof Container) {
                for(Component cc : ((Container)c).getChildrenAsList(true)) {
                    applyListener(cc, l);
                }
            }
        }
        
        /**
         * i is the visible cell index.
         */
        public void addActionListener(int i, ActionListener l) {
            Container rc = (Container)getComponentAt(i);
            
            applyListener(rc, l);
        }
        
        /**
         * While the row looks selected, this only records the flag. The shade is applied on the
         * next setLookUnselected.
         */
        public void setAlternate(boolean alternate) {
            this.alternate = alternate;
            if(!lookSelected) {
                if(alternate) {
                    getAllStyles().setBgColor(Utilities.manipulateColor(rowInfo.getUnselectedBgColor(), ALTERNATE_FACTOR));
                } else {
                    getAllStyles().setBgColor(rowInfo.getUnselectedBgColor());
                }

                repaint();
            }
        }
        
        public boolean isAlternate() {
            return alternate;
        }
        
        /**
         * Recolors only text whose foreground equals FONT_COLOR, turning it white, in each cell
         * and its direct children. Text in other colors keeps its color. SpanLabel is handled
         * through its text style.
         */
        public void setLookSelected() {
            lookSelected = true;
            getAllStyles().setBgColor(rowInfo.getSelectedBgColor());
            getAllStyles().setBgTransparency(255);
            
            for(int i = 0; i < getComponentCount(); i++) {
                Component c = getCell(i);
                
                if(c instanceof SpanLabel) {
                    SpanLabel l = (SpanLabel)c;
                    if(l.getTextUnselectedStyle().getFgColor() == Utilities.FONT_COLOR) {
                        l.getTextAllStyles().setFgColor(0xffffff);
                    }
                } else {
                    if(c.getStyle().getFgColor() == Utilities.FONT_COLOR) {
                        c.getAllStyles().setFgColor(0xffffff);
                    }
                }

                if(c instanceof Container) {
                    for(Component cc : ((Container)c).getChildrenAsList(true)) {
                        if(cc instanceof SpanLabel) {
                            SpanLabel l = (SpanLabel)cc;
                            if(l.getTextUnselectedStyle().getFgColor() == Utilities.FONT_COLOR) {
                                l.getTextAllStyles().setFgColor(0xffffff);
                            }
                        } else {
                            if(cc.getStyle().getFgColor() == Utilities.FONT_COLOR) {
                                cc.getAllStyles().setFgColor(0xffffff);
                            }
                        }
                    }
                }
            }
            
            repaint();
        }
        
        /**
         * Reverses setLookSelected: any text that is white becomes the given color, recursively
         * through nested containers.
         */
        private void setFontColor(Component c, int color) {
            if(c instanceof SpanLabel) {
                SpanLabel l = (SpanLabel)c;
                if(l.getTextAllStyles().getFgColor() == 0xffffff) {
                    l.getTextAllStyles().setFgColor(color);
                }
            } else {
                if(c.getStyle().getFgColor() == 0xffffff) {
                    c.getAllStyles().setFgColor(color);
                }
            }

            if(c instanceof Container) {
                for(Component cc : ((Container)c).getChildrenAsList(true)) {
                    setFontColor(cc, color);
                }
            }
        }

        /**
         * Restores the RowInfo's unselected colors, keeping the alternate shade if this row has
         * one.
         */
        public void setLookUnselected() {
            int bg = rowInfo.getUnselectedBgColor();
            int fg = rowInfo.getUnselectedFgColor();
            
            lookSelected = false;
            getAllStyles().setBgColor(alternate ? Utilities.manipulateColor(bg, ALTERNATE_FACTOR) : bg);
            getAllStyles().setBgTransparency(255);

            for(int i = 0; i < getComponentCount(); i++) {
                Component c = getCell(i);

                setFontColor(c, fg);
            }

            repaint();
        }

        /**
         * Returns the content inside RowCell i. In the header, a sort arrow sits beside it at
         * index 1.
         */
        public Component getCell(int i) {
            Container rc = (Container)getComponentAt(i);
            return rc.getComponentAt(0);
        }
    }
    
    // Returns negative, zero or positive like a comparator. Zero hands the pair to the table's
    // default rules.
    public interface Sorter {
        int sort(Component c1, Component c2);
    }

    public interface SortListener {
        void sortChanged(Integer sortIndex, boolean ascending);
    }

    public interface SelectListener {
        void selectChanged(ArrayList<RowInfo> rowInfos);
    }

    // Returning true stops a tap from selecting the row. The cell listener is still called.
    public interface SelectableDelegate {
        boolean isUnselectable(RowInfo row);
    }

    // column is the original column index, and sel is the selection from before the tap.
    public interface CellListener {
        void onCellClicked(RowInfo row, int column, ArrayList<RowInfo> sel);
    }
    
    // Label names are parsed as longs, so a name that is not numeric throws, and sortRows logs and
    // rethrows that. For example, names "200" and "100" put the 200 row first. When either name is
    // missing or empty, the result is 0 and the default rules apply.
    public static Sorter timeSort() {
        // descending by the numeric time kept in the label names
        return (c1, c2) -> {
            if(c1 != null && c1 instanceof Label) {
                Label l1 = (Label)c1;

                if(l1.getName() != null && !l1.getName().isEmpty() && c2 != null && c2 instanceof Label) {
                    Label l2 = (Label)c2;

                    if(l2.getName() != null && !l2.getName().isEmpty()) {
                        long t1 = Long.parseLong(l1.getName());
                        return Long.compare(Long.parseLong(l2.getName()), t1);
                    }
                }
            }

            return 0;
        };
    }
}
