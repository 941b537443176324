/*
 * A paged row of numbered buttons for picking a seat, course or quantity, laid out as "<<", the
 * number buttons and ">>" in a centred flow. The constructor works out how many buttons fit in the
 * given width. updateButtonsOnPage grows or shrinks the button list to the clamped page size.
 * updateButtons relabels every button from pageNum, page size and showZero, and highlights the one
 * equal to selected. A tap goes through processButton, which notifies the listener and then calls
 * setSelected, which moves pageNum to the page holding the new value.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;

public class CourseSeatSelector extends Container {
    public interface Listener {
        void onChange(int number);
    }

    private Listener listener;
    private final Font buttonFont = Utilities.font(Configuration.getSystemButtonFontSize());
    private final int margin = Utilities.getMargin();
    /**
     * Wide enough for a two-digit label plus one line height and a margin, so numbers up to 99 fit
     * without the buttons changing width.
     */
    private final int minBtnWidth = buttonFont.stringWidth("99") + buttonFont.getHeight() + margin;
    /**
     * Shared style that the two paging buttons copy, so that they differ only in text, action and
     * margin.
     */
    private SelnotoButton.Builder pageBase = new SelnotoButton.Builder()
        .setFontColor(Utilities.FONT_COLOR)
        .setBgColor(0xFFFFFF)
        .setBorderColor(Utilities.FONT_COLOR)
        .setBorderThickness(1);
    
    private SelnotoButton prevPage = 
        new SelnotoButton.Builder(pageBase)
            .setText("<<")
            .setTextPosition(Component.RIGHT)
            .addActionListener((e)->prevPage())
            .setMargin(0, 0, 0, margin/2)
            .build();
    private SelnotoButton nextPage = 
        new SelnotoButton.Builder(pageBase)
            .setText(">>")
            .addActionListener((e)->nextPage())
            .setMargin(0, 0, margin/2, 0)
            .build();
    /**
     * Template, not a button: each call to build() in updateButtonsOnPage makes a new number
     * button with the same look and click handler.
     */
    private SelnotoButton.Builder numButton = 
        new SelnotoButton.Builder()
        .setMinWidth(minBtnWidth)
        .setSquare()
        .setFontColor(0xFFFFFF)
        .setBgColor(Utilities.FONT_COLOR)
        .setMargin(0, 0, margin/2, margin/2)
        .addActionListener((e)->processButton((Button)e.getSource()));
        
    private ArrayList<SelnotoButton> buttons = new ArrayList<>();
    private int pageNum = 0;
    /**
     * Requested page size; 0 or anything above maxButtonsPerPage is replaced by maxButtonsPerPage
     * in getButtonsPerPage.
     */
    private int buttonsPerPage = 6;
    /**
     * Null means nothing is highlighted; otherwise it holds the displayed number, not the button
     * index.
     */
    private Integer selected = 0;
    private boolean unselectable = false;
    private final int maxButtonsPerPage;
    private final boolean showZero;

    public CourseSeatSelector(int width, String icon, boolean showZero) {
        super(new FlowLayout(CENTER));
        // Equal heights are set before the number buttons exist; updateButtonsOnPage later applies
        // equal heights again with them included.
        setSameHeight(prevPage, nextPage);
        addAll(prevPage, nextPage);
        
        if (icon != null) {
            setIcon(icon);
        }
        
        // Must run after the paging buttons are built, because it reads their preferred widths,
        // and before updateButtonsOnPage, which depends on it. Example: width 480, paging buttons
        // 60 each, margin 10, minBtnWidth 50 gives floor(350 / 60) = 5 buttons per page.
        maxButtonsPerPage = (int) Math.floor(
            (float) (width - prevPage.getPreferredW() - nextPage.getPreferredW() - margin) /
            (minBtnWidth+margin));
        
        // Assigned before the first updateButtons call, because the labels depend on it.
        this.showZero = showZero;
        
        updateButtonsOnPage();
    }
    
    /**
     * Always counts from zero and has no icon; when unselectable is true it starts with no
     * selection.
     */
    public CourseSeatSelector(int width, boolean unselectable) {
        this(width, null, true);
        this.unselectable = unselectable;
        if(unselectable) {
            setSelected(null);
        }
    }
    
    private void updateButtonsOnPage() {
        int buttonsPerPage = getButtonsPerPage();
        while(buttons.size() < buttonsPerPage) {
            SelnotoButton btn = numButton.build();
            buttons.add(btn);
            // The index equals the new list size, so the button lands after prevPage (index 0) and
            // after the number buttons already there. This keeps nextPage last.
            addComponent(buttons.size(), btn);
        }
        while(buttons.size() > buttonsPerPage) {
            SelnotoButton remove = buttons.get(buttons.size()-1);
            buttons.remove(remove);
            removeComponent(remove);
        }
        setSameWidth(buttons.toArray(new Component[buttons.size()]));
        ArrayList<Component> toChange = new ArrayList<>(buttons);
        toChange.add(prevPage);
        toChange.add(nextPage);
        setSameHeight(toChange.toArray(new Component[toChange.size()]));
        updateButtons();
    }

    /**
     * @return the buttonsPerPage clamped to maxButtonsPerPage
     */
    public int getButtonsPerPage() {
        // Example: with maxButtonsPerPage 5, a request of 6 returns 5, 0 returns 5, and 3 returns
        // 3.
        return buttonsPerPage == 0 || buttonsPerPage > maxButtonsPerPage ? 
                maxButtonsPerPage : buttonsPerPage;
    }

    /**
     * @param buttonsPerPage the buttonsPerPage to set
     */
    public void setButtonsPerPage(int buttonsPerPage) {
        // Negative values are ignored; 0 is accepted and means "as many as fit".
        if(buttonsPerPage >= 0) {
            this.buttonsPerPage = buttonsPerPage;
            updateButtonsOnPage();
        }
    }

    public void setIcon(String icon) {
        prevPage.setIcon(icon);
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public void prevPage() {
        if(pageNum > 0) {
            --pageNum;
            updateButtons();
        }
    }
    
    /**
     * No upper limit is applied, so the numbers keep rising page after page.
     */
    public void nextPage() {
        ++pageNum;
        updateButtons();
    }
    
    private void updateButtons() {
        prevPage.setEnabled(pageNum > 0);
        for(int i = 0 ; i < buttons.size() ; ++i) {
            // Example: page size 5, page 2, button 0 gives 10, or 11 when showZero is false, so
            // buttons read 1..N instead of 0..N-1.
            int num = pageNum*getButtonsPerPage()+i;
            SelnotoButton btn = buttons.get(i);
            if(!showZero) {
                num++;
            }
            btn.setText(String.valueOf(num));
            btn.setActiveBgColor(0x890C7);
            btn.setActiveFontColor(0xFFFFFF);
            // Equality unboxes selected, so the null check has to come first.
            btn.setSelected(selected != null && num == selected);
        }
        revalidate();
    }
    
    public void setUnselectable(boolean unselectable) {
        this.unselectable = unselectable;
    }
    
    public Integer getSelected() {
        return selected;
    }
    
    public void setSelected(Integer selected) {
        if(this.unselectable) {
            // In unselectable mode, choosing the value that is already selected clears the
            // selection, which makes each button a toggle.
            if(this.selected != null && this.selected.equals(selected)) {
                selected = null;
            }
        }
        this.selected = selected;
        if(this.selected != null) {
            // Jumps to the page that shows the new value. Example: showZero false, page size 5,
            // selected 11 gives (11 - 1) / 5 = page 2, whose buttons read 11..15. A null selection
            // leaves the page unchanged.
            this.pageNum = (!showZero ? this.selected-1 : this.selected) / getButtonsPerPage();
        }
        updateButtons();
    }
    
    private void processButton(Button btn) {
        // The label is the only record of a button's number, so it is parsed back here.
        int seat = Integer.valueOf(btn.getText());
        if(listener != null) {
            // The listener runs before setSelected, so getSelected still returns the previous
            // value inside onChange. It is also called when an unselectable toggle is about to
            // clear the selection.
            listener.onChange(seat);
        }
        setSelected(seat);
    }
    
    public static CourseSeatSelector seat(int width) {
        CourseSeatSelector cs = new CourseSeatSelector(width, "seat", true);
        cs.setName("SEAT_SELECTOR");
        cs.setSelected(FormManager.getSeat());
        return cs;
    }
    
    public static CourseSeatSelector course(int width) {
        CourseSeatSelector cs = new CourseSeatSelector(width, "course-selection", true);
        cs.setName("COURSE_SELECTOR");
        cs.setSelected(FormManager.getCourse());
        return cs;
    }
    
    public static CourseSeatSelector quantity(int width) {
        // Quantity hides zero, so its buttons start at 1. Its initial value is 1 when
        // TS_QUANTITY_RESET is true, otherwise the quantity stored in FormManager.
        CourseSeatSelector cs = new CourseSeatSelector(width, "number", false);
        cs.setName("QUANTITY_SELECTOR");
        cs.setSelected(Configuration.getBooleanParam("TS_QUANTITY_RESET") ? 
                Integer.valueOf(1) : 
                FormManager.getQuantity());
        return cs;
    }
}
