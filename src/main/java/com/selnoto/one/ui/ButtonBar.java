/*
 * Lays out a set of buttons in a grid of columns and rows, and pages through them when they do not
 * all fit. The outer container uses a BorderLayout: the buttons' own container sits in the center,
 * a next-page arrow sits east, and an optional previous-page arrow sits west. ButtonBarLayout
 * works out the column count, column width, rows per page and page count from the available size
 * and from buttonWidth and minRowHeight. It then places the current page's buttons and shrinks
 * every other button to zero size. nextPage, prevPage and openToIndex change pageNumber, set the
 * page flag and revalidate, which makes layoutContainer recompute.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;

import java.util.ArrayList;
import java.util.List;

public class ButtonBar<T extends Component> extends Container  {

    private final ButtonBarLayout layout = new ButtonBarLayout();
    protected Container buttonContainer = new Container();
    /**
     * Same components as buttonContainer holds, in the order given to setButtons; empty array
     * until then.
     */
    protected Component[] buttons = new Component[0];
    protected SelnotoButton.Group group;
    /**
     * Each button is given this margin on both sides, so neighbouring columns and rows end up
     * margin * 2 apart.
     */
    protected int margin = Utilities.getMargin() / 2;
    protected Component prevButton;
    protected Component nextButton;
    protected int rowCount = 0;
    /**
     * Stays -1 until the first calculateWithWidth call.
     */
    protected int colCount = -1;
    protected int colWidth = 0;
    /**
     * Fraction of a pixel per column lost by flooring colWidth; layoutContainer adds it back one
     * pixel at a time.
     */
    private float remainderX;
    protected int maxPages = 1;
    /**
     * One-based; nextPage and prevPage wrap it between 1 and maxPages.
     */
    protected int pageNumber = 1;
    /**
     * Widest button's preferred width plus margin * 2, as set by setButtons and grown by
     * isSmallerThanPreferred.
     */
    protected int buttonWidth = -1;
    private Integer fixedCols;
    private Integer fixedWidth;
    private Integer fixedHeight;
    /**
     * Usable width for buttons, narrowed in calculate by the space the visible arrow buttons take.
     */
    private int width;
    private boolean fillHeight;
    /**
     * Forces layoutContainer to recompute even when the size and child count are unchanged;
     * layoutContainer clears it.
     */
    private boolean page;
    protected int minRowHeight = 0;
    /**
     * Null means no row limit, in which case calculateWithWidth puts all rows on one page.
     */
    protected Integer maxRowsPerPage = null;
    protected int buttonColor;
    protected int fontColor;
    protected Integer maxRows = null;
    protected int maxCols = 30;
    protected int maxHeight = 2000;
    private boolean paging = true;
    
    public class ButtonBarLayout extends FlowLayout {

        private Container parent;
        private Dimension parentSize;
        private int numOfcomponents;

        private Dimension pSize = new Dimension();
        private int height;

        /**
         * Example: width 300, margin 5, buttonWidth 100 gives floor(310 / 100) = 3 columns,
         * totalMargins 20, availableWidth 280, colWidth 93 and remainderX 0.33; with 10 components
         * that is ceil(10 / 3) = 4 rows.
         */
        private void calculateWithWidth(){
            if(fixedCols != null){
                colCount = fixedCols;
            } else {
                colCount = Math.max((int) Math.floor((float) (width + (margin * 2)) / buttonWidth), 1);
                colCount = Math.min(Math.min(colCount, parent.getComponentCount()), maxCols);
            }

            int totalMargins = margin * 2 * (colCount - 1);
            int availableWidth = width - totalMargins;
            // A button wider than the whole width, margins excluded, gets the full width as its
            // column.
            colWidth = buttonWidth - (margin * 2) > width? width : (int) Math.floor((float) availableWidth / colCount);
            rowCount = (int) Math.ceil((float) numOfcomponents / colCount);

            // Caps rows per page at the actual row count; with 2 rows per page and 4 rows,
            // maxPages is 2.
            if (maxRowsPerPage == null || rowCount < maxRowsPerPage) {
                maxRowsPerPage = rowCount;
            }
            // Fractional width per column, distributed across the columns during layout
            remainderX = ((float) availableWidth / colCount) - colWidth;
            maxPages = (int) Math.ceil((float) rowCount / maxRowsPerPage);


        }

        /**
         * Measures height and width from the parent's size minus gaps and padding, falls back to
         * the display size before the parent has a size, and uses the fixed values when they are
         * set. It then reserves room for whichever arrows are needed and recalculates.
         */
        private void calculate(){
            Style ps = parent.getStyle();

            numOfcomponents = parent.getComponentCount();
            if (fixedHeight == null) {
                height = parent.getHeight() > 0 ? parent.getHeight() - parent.getBottomGap() - ps.getPaddingTop()
                        - ps.getPaddingBottom() : Utilities.getDisplayHeight(false);
            } else {
                height = fixedHeight;
            }

            // Integer division, so height 400, margin 5 and minRowHeight 60 give 410 / 60 = 6
            // rows; maxRows overrides this value.
            maxRowsPerPage = minRowHeight > 0 ? (int) Math.floor((height + (margin * 2)) / minRowHeight) : null;
            if (maxRows != null) {
                maxRowsPerPage = maxRows;
            }
            if(fixedWidth == null) {
                width = parent.getWidth() > 0 ? parent.getWidth() - parent.getSideGap() - ps.getPaddingRightNoRTL()
                        - ps.getPaddingLeftNoRTL() : Display.getInstance().getDisplayWidth();

            } else {
                width = fixedWidth;
            }

            calculateWithWidth();
            if(maxPages > 1  && paging){
                // A preferred width of 0 is taken as the sign that the next arrow is currently
                // hidden.
                boolean nextJustShown = nextButton.getPreferredW() == 0;
                if(nextJustShown){
                    nextButton.setHidden(false);
                    nextButton.getAllStyles().setMargin(0, 0, Utilities.getMargin(), 0);
                    invalidate();
                }
                // Once the arrow is visible, the BorderLayout center already excludes it from the
                // parent width, so width is narrowed only on first showing or when width is fixed.
                if(nextJustShown || fixedWidth != null ){
                    width = width - (margin * 2) - nextButton.getPreferredW();
                }
                // Recomputes with the narrower width, which can change maxPages.
                calculateWithWidth();
                boolean prevJustShown = false;
                if(prevButton != null) {
                    // The previous arrow is only needed for three or more pages; with two,
                    // nextPage's wrap-around reaches both pages.
                    if(maxPages > 2){
                        if(prevButton.getPreferredW() == 0){
                            prevJustShown = true;
                            prevButton.setHidden(false);
                            prevButton.getAllStyles().setMargin(0, 0, 0, Utilities.getMargin());
                            invalidate();
                        }
                    } else {
                        if(prevButton.getPreferredW() > 0) {
                            prevButton.setHidden(true);
                            prevButton.getAllStyles().setMargin(0, 0, 0, 0);
                            prevButton.setSize(new Dimension());
                            invalidate();
                            // Hiding the previous arrow frees width, so the columns are
                            // recomputed.
                            calculateWithWidth();
                        }
                    }
                }
                if(prevButton != null && maxPages > 2 && (prevJustShown || fixedWidth != null)){
                    width = width - (margin * 2) - prevButton.getPreferredW();
                    calculateWithWidth();
                }
            } else  {
               // On a single page, or with paging off, both arrows are hidden with zero margins
               // and size so they take no room.
               if(nextButton.getPreferredW() > 0){
                   nextButton.setHidden(true);
                   nextButton.getAllStyles().setMargin(0, 0, 0, 0);
                   nextButton.setSize(new Dimension());
                   invalidate();
               }
               if(prevButton != null && prevButton.getPreferredW() > 0) {
                   prevButton.setHidden(true);
                   prevButton.getAllStyles().setMargin(0, 0, 0, 0);
                   prevButton.setSize(new Dimension());
                   invalidate();
               }
            }
        }

        /**
         * Raises buttonWidth to the widest child's preferred width plus margins; a true result
         * forces a relayout.
         */
        private boolean isSmallerThanPreferred () {
            boolean recalculate = false;
            for(Component component : parent.getChildrenAsList(true)){
                if(component.getPreferredW() > buttonWidth - (margin * 2)){
                    buttonWidth = component.getPreferredW() + (margin * 2);
                    recalculate = true;
                }
            }
            return recalculate;
        }

        @Override
        public void layoutContainer(Container parent) {
            this.parent = parent;

            Style ps = parent.getStyle();

            // The conditions short-circuit, so isSmallerThanPreferred only runs when none of the
            // earlier checks already forced a relayout.
            if (parentSize == null || 
                    parent.getComponentCount() != numOfcomponents || 
                    parent.getWidth() != parentSize.getWidth() || 
                    parent.getHeight() != parentSize.getHeight() ||
                    page ||
                    isSmallerThanPreferred()) {
                
                page = false;
                parentSize = new Dimension (parent.getWidth(), parent.getHeight());
                numOfcomponents = parent.getComponentCount();

                if (numOfcomponents > 0) {
                    calculate();
                    // After a resize produces fewer pages, the current page is clamped to the last
                    // one.
                    if (pageNumber > maxPages && maxPages > 0){
                        pageNumber = maxPages;
                    }

                    // Components on earlier pages are collapsed
                    for (int i=0; i < (maxRowsPerPage * colCount) * (pageNumber - 1); i++) {
                        // For example, page 3 with 2 rows of 3 columns collapses indices 0 to 11.
                        parent.getComponentAt(i).setSize(new Dimension());
                    }

                    int height = minRowHeight;
                    float remainderheight = 0;
                    int extraheight = 0;
                    // With fillHeight, the height is split evenly across the page's rows: 400 plus
                    // margins 10 over 3 rows gives 136, with 0.67 left over per row.
                    if (fillHeight) {
                        height = (int) Math.floor((double) (this.height + (margin * 2)) / maxRowsPerPage);
                        remainderheight = (((float) (this.height + margin * 2)) / maxRowsPerPage) - height;
                    }

                    float remainder = 0;
                    float rowRemainder = 0;
                    for (int i = (maxRowsPerPage * colCount) * (pageNumber - 1); i < numOfcomponents && i < maxRowsPerPage * colCount * pageNumber ; i++) {
                        int width = colWidth;
                        // Spreads the lost fractions: with remainderX 0.33, every third component
                        // is one pixel wider.
                        remainder += remainderX;
                        if (remainder >= 1) {
                            remainder--;
                            width++;
                        }
                        // At each row start, the leftover row height builds up in extraheight and
                        // pushes this and later rows down one pixel each time it passes 1.
                        if (i % colCount == 0) {
                            rowRemainder += remainderheight;
                            if (rowRemainder >= 1) {
                                rowRemainder--;
                                extraheight++;
                            }
                        }
                        final Component component = parent.getComponentAt(i);

                        component.setWidth(width);
                        // Subtracting both margins leaves a margin * 2 gap between rows.
                        component.setHeight(height - (margin * 2));
                        final int col = i % colCount;
                        // Row counted from the first index of the current page, so each page
                        // starts at the top.
                        final int row = (int) Math.floor((double)(i - ((maxRowsPerPage * colCount) * (pageNumber - 1))) / colCount);
                        final int x = ps.getPaddingLeftNoRTL() + (col * (colWidth + (margin * 2)));
                        final int y = ps.getPaddingTop() + (row * height) + extraheight;

                        component.setX(x);
                        component.setY(y);
                    }

                    // Components on later pages are collapsed
                    for (int i=(maxRowsPerPage * colCount) * (pageNumber); i < numOfcomponents; i++) {
                        // Everything past the current page's last index is shrunk to zero size.
                        parent.getComponentAt(i).setSize(new Dimension());
                    }
                }
            }
        }

        /**
         * Finds the one-based page holding index, e.g. index 7 with 2 rows of 3 gives floor(7 / 6)
         * + 1 = 2. It uses maxRowsPerPage and colCount from an earlier layout, and runs the change
         * on the EDT through callSerially.
         */
        private void openToIndex(int index) {
            Display.getInstance().invokeWithoutBlocking(() -> {
                Display.getInstance().callSerially(() -> {
                   final int page = (int) Math.floor((double) index / ((double) maxRowsPerPage * colCount)) + 1;
                   if (page != pageNumber) {
                       pageNumber = page;
                       ButtonBar.this.page = true;
                       revalidate();
                   }
                });
            });
        }

        @Override
        public Dimension getPreferredSize(Container parent) {
            // Mutates and returns the same pSize instance on each call.
            Dimension parentSize = pSize;
            if (ButtonBarLayout.this.parentSize == null ||
                    parent.getWidth() != ButtonBarLayout.this.parentSize.getWidth() || 
                    parent.getHeight() != ButtonBarLayout.this.parentSize.getHeight() ) {
                this.parent = parent;
                calculate();
                // If setButtons has not set a row height, the first button's preferred height plus
                // margins is used.
                if(minRowHeight <= 0 ){
                    Component component;
                    if(buttons != null && buttons.length > 0){
                        component = buttons[0];
                        minRowHeight = component.getPreferredH() + (margin * 2);
                    }
                }
            }
            
            // Rows, capped by maxRows, times row height, minus the one margin pair that the outer
            // edge does not need.
            int prefHeight = fixedHeight != null ? fixedHeight : 
                    Math.max(0, ((maxRows != null ? Math.min(maxRows, rowCount) : rowCount) * minRowHeight)  - (margin * 2)); 
            // Without a fixed width, this asks for every button in one row: 4 buttons with
            // buttonWidth 100 and margin 5 give 90 * 4 + 10 * 3 = 390, plus padding.
            parentSize.setWidth(
                    (fixedWidth != null ? width : ((buttonWidth - (margin * 2)) * parent.getComponentCount()) + (margin * 2) * (Math.max(0, (parent.getComponentCount() - 1))) ) +
                    parent.getStyle().getPaddingLeftNoRTL() + parent.getStyle().getPaddingRightNoRTL());
            parentSize.setHeight(prefHeight +  parent.getStyle().getPaddingTop() + parent.getStyle().getPaddingBottom());
            pSize = parentSize;
            return parentSize;
        }
    }
    
    public void clearButtons () {
        buttonContainer.removeAll();
    }
    
    public Component[] getButtons () {
        return buttons;
    }

    /**
     * Builds the next arrow hidden; calculate shows it once more than one page is needed.
     */
    public ButtonBar() {
        super();
        SelnotoButton btn = new SelnotoButton.Builder().setIcon("arrow-right-double").build();
        // Pixels, matching the pixel margins set in calculate.
        btn.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        btn.addActionListener(e -> nextPage());
        btn.setHidden(true);
        nextButton = btn;

        setLayout(new BorderLayout());
        buttonContainer.setLayout(layout);
        add(BorderLayout.CENTER, buttonContainer);
        add(BorderLayout.EAST, nextButton);
    }

    public ButtonBar(T... buttons) {
        this();
        setButtons(buttons);
    }

    public ButtonBar(List<T> buttons) {
        this();
        setButtons(buttons);
    }

    /**
     * Detaches each component from any earlier parent before adding it, then resets minRowHeight
     * and buttonWidth to the largest preferred height and width plus margin * 2.
     */
    public void setButtons(Component... buttons) {
        empty();
        this.buttons = buttons;
        setSameSize(buttons);
        for (Component component : buttons) {
            component.remove();
            buttonContainer.add(component);
        }
        minRowHeight = 0;
        buttonWidth = 0;
        if(buttons.length > 0 ){
            Component component;
            for (int count =0, length = buttons.length; count < length; count++) {
                component = buttons[count];
                minRowHeight = Math.max(component.getPreferredH() + (margin * 2), minRowHeight);
                buttonWidth = Math.max(component.getPreferredW() + (margin * 2), buttonWidth);
            }
        }
    }
    
    public void setButtons(List<T> buttons) {
        setButtons(buttons.toArray(new Component[buttons.size()]));
    }
    
    /**
     * Does nothing when no buttons are set; otherwise it also returns to page 1 and hides the next
     * arrow.
     */
    public void empty() {
        if (buttons != null && buttons.length > 0) {
            buttonContainer.removeAll();
            nextButton.setHidden(true);
            nextButton.getAllStyles().setMargin(0, 0, 0, 0);
            pageNumber = 1;
            revalidate();
        }
    }

    /**
     * Returns null for an index outside the buttons array.
     */
    public Component get(int index) {
        if (buttons != null && index < buttons.length && index >= 0) {
            return buttons[index];
        } else {
            return null;
        }
    }
    
    /**
     * group is assigned only by setGroup, so setGroup must be called before this.
     */
    public void setSelected(int index) {
        Component selected = get(index);
        if(selected instanceof SelnotoButton) group.setSelected((SelnotoButton)selected);
    }
    
    /**
     * Only SelnotoButton instances join the group; other components are skipped.
     */
    public void setGroup() {
        final ArrayList<SelnotoButton> group = new ArrayList<>();
        if (buttons != null) {
            for (Component button : buttons) {
                if (button instanceof SelnotoButton) {
                    group.add((SelnotoButton) button);
                }
            }
        }
        this.group = new SelnotoButton.Group(group);
    }

    public SelnotoButton.Group getGroup() {
        return this.group;
    }
    
    public boolean getPaging(){
        // True only while the next arrow is visible and the first page is showing.
        return !nextButton.isHidden() && pageNumber == 1;
    }

    /**
     * Each enabling call builds and adds a new hidden arrow in the west region; calculate shows it
     * when there are more than two pages.
     */
    public void setPrevButtonEnabled(boolean enabled){
        if(enabled) {
            prevButton = new SelnotoButton.Builder().setIcon("arrow-left-double")
                    .addActionListener(e -> prevPage()).build();
            prevButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            prevButton.setHidden(true);
            add(BorderLayout.WEST, prevButton);
        } else if(prevButton != null){
            prevButton.remove();
            prevButton = null;
        }
    }
    
    public void setPaging(boolean enabled) {
        pageNumber = 1;
        paging = enabled;
        // Enabling shows the next arrow straight away; the next calculate hides it again if one
        // page is enough.
        nextButton.setHidden(!enabled);
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getColumns() {
        return colCount;
    }

    public int getMaxColumns() {
        return maxCols;
    }

    /**
     * Sets only the upper limit; the actual column count still comes from the width unless fixed
     * columns are set.
     */
    public void setColumns(int cols) {
        maxCols = cols;
    }

    /**
     * Passing null goes back to deriving the columns from the width.
     */
    public void setFixedColumns(Integer cols) {
        fixedCols = cols;
    }

    public int getRows () {
        return rowCount;
    }

    public int getMaxRows() {
        return maxRows != null ? maxRows : rowCount;
    }

    /**
     * Overrides the height-derived rows per page and also caps the preferred height.
     */
    public void setRows(int rows){
        maxRows = rows;
    }

    protected void prevPage() {
        // From the first page this wraps to the last.
        if (pageNumber == 1) {
            pageNumber = maxPages;
        } else {
            pageNumber--;
        }
        page = true;
        revalidate();
    }
    
    protected void nextPage() {
        // From the last page this wraps back to the first.
        if (pageNumber == maxPages) {
            pageNumber = 1;
        } else {
            pageNumber++;
        }
        page = true;
        revalidate();
    }

    public void setFixedWidth(int width){
        this.fixedWidth = width;
    }

    public void setFixedHeight(int height){
        // Negative heights are clamped to zero.
        fixedHeight = Math.max(0, height);
    }

    public void setFillHeight(boolean fillHeight) {
        this.fillHeight = fillHeight;
    }

    public void openToComponent(Component component) {
        int index = buttonContainer.getComponentIndex(component);
        // getComponentIndex returns -1 for a component that is not among the buttons, which is
        // ignored.
        if (index!= -1) {
            layout.openToIndex(index);
        }
    }
}
