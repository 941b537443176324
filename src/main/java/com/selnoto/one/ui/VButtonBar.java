/*
 * Arranges a set of components in a paged grid of equal-sized cells inside a horizontally centred
 * bar, with a next button at the east edge that is shown only when the cells do not fit on one
 * page. The inner layout measures the widest and tallest component and works out how many rows fit
 * the available height. It spreads the components over enough columns and splits those columns
 * into pages of as many as fit the width. Pressing the next button advances the shared page
 * counter, wrapping to the first page, and revalidates so the layout runs again. Components off
 * the current page are shrunk to zero size rather than removed.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;

import java.util.ArrayList;
import java.util.List;

public class VButtonBar extends Container {
    private final int defaultMargin = Utilities.getMargin();
    private SelnotoButton nextButton = new SelnotoButton.Builder()
            .setIcon("arrow-right-double")
            .setFontColor(Utilities.FONT_COLOR)
            .setBgColor(0xffffff)
            .setBorderColor(Utilities.FONT_COLOR)
            .setBorderThickness(1)
            .setMargin(0, 0, defaultMargin, 0)
            .build();
    /**
     * The components in the order given; the layout measures these but positions the inner
     * container's children by index.
     */
    private Component[] buttons = null;
    private Container buttonContainer = new Container(new VButtonBarLayout());
    /**
     * When null, the grid width comes from the container's own width, or from the display width
     * before the first layout; otherwise this exact width is used.
     */
    private Integer fixedWidth = null;
    /**
     * buttonWidth and rowHeight form the cell size: the largest preferred size plus margin on each
     * side, so neighbours end up one full default margin apart. pageNumber counts from 1.
     */
    private int buttonWidth = 0, rowHeight = 0, margin = defaultMargin / 2, pageNumber = 1, maxPages = 1;
    /**
     * Set by nextPage so the next layout pass recomputes even when size and child count are
     * unchanged.
     */
    private boolean page = false;

    public VButtonBar(Component... btns) {
        super(BoxLayout.xCenter());
        this.buttons = btns;
        Container c = new Container(new BorderLayout());

        // Pixel units let the button's margins be subtracted directly from the pixel widths the
        // layout computes.
        nextButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        nextButton.addActionListener((evt) -> {
            nextPage();
        });
        nextButton.setHidden(true);

        buttonContainer.addAll(btns);

        // Initial cell size before the first layout; calculate recomputes it from the same
        // components on every pass.
        if (btns.length > 0) {
            for (Component b : btns) {
                rowHeight = Math.max(b.getPreferredH() + margin * 2, rowHeight);
                buttonWidth = Math.max(b.getPreferredW() + margin * 2, buttonWidth);
            }
        }

        c.add(BorderLayout.CENTER, buttonContainer);
        c.add(BorderLayout.EAST, nextButton);

        add(c);
    }

    
    /**
     * Same construction as the varargs constructor, working from the list's contents as an array.
     */
    public VButtonBar(List<Component> btns) {
        super(BoxLayout.xCenter());
        this.buttons = btns.toArray(new Component[btns.size()]);
        Container c = new Container(new BorderLayout());

        nextButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        nextButton.addActionListener((evt) -> {
            nextPage();
        });
        nextButton.setHidden(true);

        buttonContainer.addAll(this.buttons);

        if (this.buttons.length > 0) {
            for (Component b : this.buttons) {
                rowHeight = Math.max(b.getPreferredH() + margin * 2, rowHeight);
                buttonWidth = Math.max(b.getPreferredW() + margin * 2, buttonWidth);
            }
        }

        c.add(BorderLayout.CENTER, buttonContainer);
        c.add(BorderLayout.EAST, nextButton);

        add(c);
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public List<Component> getButtons() {
        return buttonContainer.getChildrenAsList(true);
    }

    /**
     * Cycles through 1..maxPages, so pressing next on the last page returns to the first.
     */
    private void nextPage() {
        if (pageNumber == maxPages) {
            pageNumber = 1;
        } else {
            pageNumber++;
        }

        page = true;
        revalidate();
    }

    public class VButtonBarLayout extends FlowLayout {
        private Container parent;
        private Dimension pSize = new Dimension();

        private Dimension parentSize;
        private int width, height, maxColsPerPage, colCount, rowCount, maxRows, numOfcomponents;

        /**
         * Recomputes cell size, usable area and page counts. Example: height 100, width 200,
         * margin 5, cells 40 high and 60 wide, 7 components: maxRows floor(110/40)=2, colCount
         * ceil(7/2)=4, rowCount ceil(7/4)=2, maxColsPerPage floor(210/60)=3, maxPages ceil(4/3)=2,
         * so page one holds six components and page two holds one.
         */
        private void calculate() {
            buttonWidth = 0;
            rowHeight = 0;

            for (Component b : buttons) {
                rowHeight = Math.max(b.getPreferredH() + margin * 2, rowHeight);
                buttonWidth = Math.max(b.getPreferredW() + margin * 2, buttonWidth);
            }

            Style parentStyle = parent.getStyle();
            numOfcomponents = parent.getComponentCount();

            if (fixedWidth == null) {
                width = parent.getWidth() > 0 ? parent.getWidth()
                        - parent.getSideGap()
                        - parentStyle.getPaddingRightNoRTL()
                        - parentStyle.getPaddingLeftNoRTL()
                        : Display.getInstance().getDisplayWidth();

            } else {
                width = fixedWidth;
            }

            // A shown next button takes its width and margins out of the cell area; the code
            // treats a zero preferred width as the button being hidden.
            if (nextButton.getPreferredW() > 0) {
                width = width - (nextButton.getPreferredW() + nextButton.getStyle().getHorizontalMargins());
            }

            // A single component wider than the space is capped so at least one column fits.
            if (buttonWidth > width + (margin * 2)) {
                buttonWidth = width + (margin * 2);
            }

            height = parent.getHeight() > 0
                    ? parent.getHeight()
                    - parent.getBottomGap()
                    - parentStyle.getPaddingTop()
                    - parentStyle.getPaddingBottom()
                    : Utilities.getDisplayHeight(false);

            // Two margins are added back because the outer margins of the edge cells need not fit
            // inside the area; -1 when no cell size is known.
            maxRows = rowHeight > 0 ? (int) Math.floor((double) (height + margin * 2) / rowHeight) : -1;
            maxColsPerPage = buttonWidth > 0 ? (int) Math.floor((double) (width + margin * 2) / buttonWidth) : -1;

            // The fewest columns that hold every component at maxRows per column, then the fewest
            // rows that fill those columns.
            colCount = (int) Math.ceil((double) numOfcomponents / maxRows);
            rowCount = (int) Math.ceil((double) numOfcomponents / colCount);
            maxPages = (int) Math.ceil((float) colCount / maxColsPerPage);
        }

        @Override
        public void layoutContainer(Container parent) {
            this.parent = parent;

            // The pass is skipped unless child count, container size or a page change differs from
            // the last one.
            if (parent.getComponentCount() != numOfcomponents
                    || parentSize == null
                    || parent.getWidth() != parentSize.getWidth()
                    || parent.getHeight() != parentSize.getHeight()
                    || page) {
                page = false;
                parentSize = new Dimension(parent.getWidth(), parent.getHeight());

                calculate();

                // Set Button
                if (maxPages > 1) {
                    if (nextButton.getPreferredW() == 0) {
                        nextButton.setHidden(false);
                        nextButton.getAllStyles().setMargin(0, 0, Utilities.getMargin(), 0);
                    }

                    calculate();

                } else {
                    if (nextButton.getPreferredW() > 0) {
                        nextButton.setHidden(true);
                        nextButton.getAllStyles().setMargin(0, 0, 0, 0);
                        nextButton.setSize(new Dimension());

                        calculate();
                    }
                }

                // Keeps the page in range when a resize lowers the page count.
                if (pageNumber > maxPages && maxPages > 0) {
                    pageNumber = maxPages;
                }

                int cols = Math.min(maxColsPerPage, colCount);
                // Centres cols cells in width; example: width 200, buttonWidth 60, cols 3, margin
                // 5 gives 100 - (90 - 5) = 15.
                int xStart = (width / 2) - ((buttonWidth * cols / 2) - margin);

                if (nextButton.getPreferredW() > 0) {
                    xStart = xStart + (nextButton.getPreferredW() + nextButton.getStyle().getHorizontalMargins());
                }

                // A page holds maxColsPerPage columns of rowCount rows; components on earlier
                // pages collapse to zero size.
                for (int i = 0; i < (maxColsPerPage * rowCount) * (pageNumber - 1); i++) {
                    parent.getComponentAt(i).setSize(new Dimension());
                }

                for (int i = (maxColsPerPage * rowCount) * (pageNumber - 1);
                        i < numOfcomponents
                        && i < (maxColsPerPage * rowCount) * pageNumber;
                        i++) {
                    Component cmp = parent.getComponentAt(i);

                    // Each component fills its cell less a margin on each side.
                    cmp.setWidth(buttonWidth - (margin * 2));
                    cmp.setHeight(rowHeight - (margin * 2));

                    int index = i - ((maxColsPerPage * rowCount) * (pageNumber - 1));

                    // Cells fill across first; row already holds the pixel offset, not the row
                    // index.
                    int col = index % cols;
                    int row = (int) Math.floor((double) index / cols) * rowHeight;

                    cmp.setX((col * buttonWidth) + xStart);
                    cmp.setY(row);
                }

                // Components after the current page collapse too.
                for (int i = (maxColsPerPage * rowCount) * pageNumber; i < numOfcomponents; i++) {
                    parent.getComponentAt(i).setSize(new Dimension());
                }
            }
        }


        @Override
        public Dimension getPreferredSize(Container parent) {
            // The same Dimension is reused and returned on each call.
            Dimension pref = pSize;

            // Only a size change triggers recalculation here; page changes and child count do not.
            if (parentSize == null
                    || parent.getWidth() != parentSize.getWidth()
                    || parent.getHeight() != parentSize.getHeight()) {
                this.parent = parent;
                calculate();
            }

            // Grid size less the outer margins of the edge cells, falling back to display size
            // when no rows or columns are known.
            int height = rowCount > 0 ? rowCount * rowHeight - margin * 2 : Utilities.getDisplayHeight(false);
            int width = fixedWidth != null ? this.width : colCount > 0 ? colCount * buttonWidth - margin * 2 : Display.getInstance().getDisplayWidth();

            if (nextButton.getPreferredW() > 0) {
                // Next Button and Margins + Width
                width = width + (nextButton.getPreferredW() + nextButton.getStyle().getHorizontalMargins());
            }

            pref.setWidth(width
                    + parent.getStyle().getPaddingLeftNoRTL()
                    + parent.getStyle().getPaddingRightNoRTL());

            pref.setHeight(height
                    + parent.getStyle().getPaddingTop()
                    + parent.getStyle().getPaddingBottom());

            pSize = pref;
            return pref;
        }
    }
}
