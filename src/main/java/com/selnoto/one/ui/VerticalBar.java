/*
 * Lays out components in a grid of equal cells sized to the largest preferred width and height,
 * fitting as many rows and columns as the given height and width allow. The constructor does all
 * sizing once. When every component fits, it picks a balanced column count; otherwise it adds up
 * and down buttons in a bottom row and splits the components into pages. The inner layout places
 * only the current page's components, collapses the rest to zero size and positions the two
 * buttons. Paging methods change the zero-based page, notify the listener and revalidate.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;

import java.util.Arrays;
import java.util.List;

public class VerticalBar extends Container {
   /**
    * Receives the new zero-based page number after each change made by up, down or setPage.
    */
   public interface PageListener {
    void paged(int pageNumber);
}


   private final Container container = new Container(new VerticalBarLayout());
    private final int defaultMargin = Utilities.getMargin();
    private PageListener pageListener;

    private int pageNumber = 0;
    private final SelnotoButton up, down;
    private final Integer rows, cols, navHeight, numberOfPages;
    private final boolean layoutVertical;
    private final Component[] cmps;
    /**
     * Fixed at construction; hRemainder holds pixels left over when fillHeight divides the height
     * among rows.
     */
    private final int width, height, cmpHeight, cmpWidth, hRemainder;

    public VerticalBar(int height, int width, Integer cols, Integer minHeight, boolean fillHeight, boolean border, boolean layoutVertical, Component ... cmps) {
        super(BoxLayout.xCenter());

        // A null minimum height becomes zero and is then raised to the tallest component.
        minHeight = minHeight != null ? minHeight : 0;
        int minWidth = 0;

        for (Component cmp : cmps) {
            minHeight = Math.max(cmp.getPreferredH(), minHeight);
            minWidth = Math.max(cmp.getPreferredW(), minWidth);
        }

        // With cols given, the width is capped to what that many columns and their gaps need.
        width = cols != null
                ? Math.min(((minWidth * cols) + ((cols-1) * defaultMargin)), width)
                : width;

        // The first row needs minHeight and each further row minHeight plus a margin. Example:
        // height 100, minHeight 20, margin 10 gives floor(80/30 + 1) = 3 rows, using 80 pixels.
        int fRows = (int) Math.floor(((height - minHeight) / (double) (minHeight + defaultMargin)) + 1);
        int fCols = (int) Math.floor(((width - minWidth) / (double) (minWidth + defaultMargin)) + 1);
        int requiredCols;

        // Paging is needed only when there are more components than cells.
        boolean requiresScrolling = cmps.length > (fRows * fCols);

        if (requiresScrolling) {
            SelnotoButton.Builder builder = new SelnotoButton.Builder()
                    .setBgColor(0xffffff)
                    .setActiveBgColor(0x0f1e43)
                    .setFontColor(0x0f1e43)
                    .setActiveFontColor(0xffffff);

            if (border) {
                builder
                        .setBorderColor(Utilities.FONT_COLOR)
                        .setBorderThickness(1);
            }

            up = builder.setIcon("arrow-up").addActionListener((evt) -> {
                up();
            }).setMargin(0, 0, 0, 0).build();

            down = builder.setIcon("arrow-down").addActionListener((evt) -> {
                down();
            }).setMargin(0, 0, defaultMargin, 0).build();

            container.addAll(up, down);
            int navHeight = Math.max(up.getPreferredH(), down.getPreferredH());

            // When the navigation buttons are tall relative to the cells, both cells and nav row
            // take the larger height.
            if ((navHeight * 2) > minHeight || (navHeight / 2) > minHeight) {
                navHeight = Math.max(navHeight, minHeight);
                minHeight = navHeight;
            }

            if (minHeight > height) {
                fRows = 0;
            } else {
                // Row count is recomputed with the nav row and one margin reserved below the
                // cells.
                fRows = (int) Math.floor(((height - minHeight - defaultMargin - navHeight) / (double) (minHeight + defaultMargin)) + 1);
            }

            this.rows = fRows;
            this.cols = fCols;

            if (fillHeight) {
                if (navHeight == minHeight) {
                    // With equal heights the nav row counts as one more row. Example: height 200,
                    // margin 10, three rows gives 170/4 = 42 remainder 2, so cells and nav row are
                    // 42 high.
                    cmpHeight = (height - (defaultMargin * fRows)) / (fRows + 1);
                    hRemainder = (height - (defaultMargin * fRows)) % (fRows + 1);
                    navHeight = cmpHeight;
                    
                } else { 
                    // Otherwise the nav row keeps its own height and the rows share the rest.
                    cmpHeight = fRows > 0 ? (height - (defaultMargin * fRows) - navHeight) / fRows : 0;
                    hRemainder = fRows > 0 ? (height - (defaultMargin * fRows) - navHeight) % fRows : 0;              
                }

                this.height = height;
                
            } else {
                // Use Minimum Button Height and Width
                hRemainder = 0;
                cmpHeight = minHeight;
                
                this.height = (rows * (cmpHeight + defaultMargin)) + navHeight;
            }

            this.navHeight = navHeight;
            this.cmpWidth = minWidth;
            this.cmps = cmps;
            // Each page holds fRows times fCols components.
            this.numberOfPages = (int) Math.ceil((double) cmps.length / (fRows * fCols));            
            
        } else {
            // All components fit, so no paging is needed
            requiredCols = (int) Math.ceil(cmps.length / (double) fRows);
            this.rows = (int) Math.ceil(cmps.length / (double) requiredCols);
            this.cols = requiredCols;

            cmpHeight = minHeight;
            hRemainder = 0;
            this.height = (rows * minHeight) + ((rows-1) * defaultMargin);

            up = null;
            down = null;
            navHeight = null;
            cmpWidth = minWidth;
            this.cmps = cmps;
            // A null page count marks the bar as not paging, which isPaging reads.
            this.numberOfPages = null;
        }
        
        container.addAll(cmps);
        add(container);

        // The final width comes from the chosen column count, replacing the width argument.
        this.width = (this.cols * minWidth) + ((this.cols-1) * defaultMargin);
        this.layoutVertical = layoutVertical;
    }

    public VerticalBar(int height, int width, Integer cols, Integer minHeight, boolean fillHeight, boolean border, boolean layoutVertical, List<Component> cmps) {
        this(height, width, cols, minHeight, fillHeight, border, layoutVertical, cmps.toArray(new Component[cmps.size()]));
    }

    /**
     * Fixed-size list view backed by the array.
     */
    public List<Component> getCmps() { return Arrays.asList(cmps); }

    /**
     * Only the nav buttons call this and up, and they exist only when paging, so numberOfPages is
     * set. Down wraps from the last page to 0, up from 0 to the last.
     */
    private void down() {
        pageNumber = pageNumber == numberOfPages-1 ? 0 : pageNumber+1;
        if (pageListener != null) {
            pageListener.paged(pageNumber);
        }

        revalidate();
    }

    private void up() {
        pageNumber = pageNumber == 0 ? numberOfPages-1 : pageNumber-1;
        if (pageListener != null) {
            pageListener.paged(pageNumber);
        }

        revalidate();
    }

    /**
     * Finds the component by identity and switches to its page; unknown components are ignored.
     * Example: 3 rows and 2 columns put index 7 on page 7/6 = 1.
     */
    public void scrollTo(Component cmp) {
        boolean found = false;
        int i;

        for (i = 0; i < cmps.length; i++) {
            if (cmps[i] == cmp) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        int page = i / (cols * rows);

        if (page != pageNumber) {
            setPage(page);
        }
    }

    /**
     * The page is not checked against the page count; notifies and revalidates even when
     * unchanged.
     */
    public void setPage(int page) {
        pageNumber = page;

        if (pageListener != null) {
            pageListener.paged(pageNumber);
        }

        revalidate();
    }

    public int getCmpHeight() {
        return cmpHeight;
    }

    public boolean isPaging() { return numberOfPages != null; }

    /**
     * Detaches every component from its parent.
     */
    public void removeCmps() {
        for (Component cmp : cmps) {
            cmp.remove();
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public class VerticalBarLayout extends FlowLayout {
        @Override
        public void layoutContainer(Container parent) {
            // Ensure Other Pages are hidden
            int i = 0;
            int col, row;
            int x, y;

            // Page size is cols times rows; components on earlier pages collapse to zero size.
            for (i = 0; i < (cols * rows) * pageNumber; i++) {
                cmps[i].setSize(new Dimension());
            }

            for (; i < (cols * rows) * (pageNumber + 1); i++) {
                if (i >= cmps.length) {
                    break;
                }

                Component cmp = cmps[i];
                int ii = i - ((cols * rows) * pageNumber);

                // Vertical order fills each column top to bottom before the next; otherwise rows
                // fill left to right.
                if (layoutVertical) {
                    col = (int) Math.floor(ii / (double) rows);
                    row = ii % rows;

                } else {
                    col = ii % cols;
                    row = (int) Math.floor(ii / (double) cols);
                }

                x = col * (cmpWidth + defaultMargin);
                y = (cmpHeight + defaultMargin) * row;

                // Adjust for Height Remainder
                if (rows - row < hRemainder) {
                    y = y + (hRemainder - rows + row);
                }

                cmp.setWidth(cmpWidth);
                cmp.setHeight(cmpHeight);
                cmp.setX(x);
                cmp.setY(y);
            }

            for (; i < cmps.length; i++) {
                cmps[i].setSize(new Dimension());
            }

            // The nav row sits below all rows as two halves a margin apart, with any odd pixel
            // moved onto the down button's offset. Example: width 101, margin 10 gives bw 45 and
            // bwR 1: up covers 0 to 45, down starts at 56 with width 44.
            if (numberOfPages != null) {
                int bw = ((width - defaultMargin) / 2);
                int bwR = ((width - defaultMargin) % 2);

                y =  (rows * (cmpHeight + defaultMargin)) + hRemainder;

                up.setWidth(bw);
                up.setHeight(navHeight);
                up.setX(0);
                up.setY(y);
                down.setWidth(bw-bwR);
                down.setHeight(navHeight);
                down.setX(bw+defaultMargin+bwR);
                down.setY(y);
            }
        }


        @Override
        public Dimension getPreferredSize(Container parent) {
            // Only the Dimension object from the superclass is kept; both sides are replaced with
            // the precomputed size plus padding.
            Dimension pref = super.getPreferredSize(parent);

           pref.setWidth(width
                   + parent.getStyle().getPaddingLeftNoRTL()
                   + parent.getStyle().getPaddingRightNoRTL());

            pref.setHeight(height
                    + parent.getStyle().getPaddingTop()
                    + parent.getStyle().getPaddingBottom());

            return pref;
        }
    }
}
