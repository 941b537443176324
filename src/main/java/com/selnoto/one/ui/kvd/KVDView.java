/*
 * A dialog for changing the order grid's row and column counts, used either by touch or from a
 * bump bar keyboard. The counts start from OrderGrid's current values and change only in this
 * view's fields until save() stores both and opens a fresh OrderGrid. Key events arrive through
 * KeyEventDispatcher only while the view is initialized. Each key is run on the UI thread and
 * mapped, according to the configured bump bar type, onto up, down, left, right, enter or close.
 * Up and down move a selection index cyclically through the buttons list.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;

public class KVDView extends Container implements KeyEventListener {
    /**
     * Not initialized, so it holds 0; the three type codes are therefore 0, 2 and 1.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_QSR = 2;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;

    /**
     * Index into buttons; it stays null until the first up or down key, and while null, enter
     * closes the view.
     */
    private Integer selected;
    private final SelnotoButton.Builder base = new SelnotoButton.Builder()
                                               .setBgColor(0xffffff)
                                               .setFontColor(Utilities.FONT_COLOR)
                                               .setMargin(0, 0, 0, 0)
                                               .setSquare();
    private final SelnotoButton rowLeft = new SelnotoButton.Builder(base).addActionListener(e -> decrementRows()).setIcon("subtract").build();
    private final SelnotoButton rowRight = new SelnotoButton.Builder(base).addActionListener(e -> incrementRows()).setIcon("add").build();
    private final SelnotoButton colLeft = new SelnotoButton.Builder(base).addActionListener(e -> decrementColumns()).setIcon("subtract").build();
    private final SelnotoButton colRight = new SelnotoButton.Builder(base).addActionListener(e -> incrementColumns()).setIcon("add").build();
    private final SelnotoButton save = SelnotoButton.Builder.ok().addActionListener(e -> save()).setText(Selnoto.getResourceBundle().getString("SAVE").toUpperCase()).build();
    private final SelnotoButton close = SelnotoButton.Builder.cancel().addActionListener(e -> Utilities.close(this)).setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase()).build();

    /**
     * The label text is rewritten by the increment and decrement methods, so it always shows the
     * local count rather than OrderGrid's.
     */
    private final Label rowLabel = new Label("ROWS - " + OrderGrid.getRows());
    private final Label colLabel = new Label("COLUMNS - " + OrderGrid.getCols());
    private final Container rowButton = new Container(new BorderLayout());
    private final Container colButton = new Container(new BorderLayout());
    /**
     * Background for a selected label, derived from the labels' normal background 0x0890c7.
     */
    private final int selectColor = Utilities.manipulateColor(0x0890c7, 0.7f);
    /**
     * Navigation order for up and down: rowLabel, colLabel, save, close. The labels are not
     * SelnotoButtons, so their selection is shown by background color, and left/right act only
     * when one of them is selected.
     */
    private final ArrayList<Component> buttons = new ArrayList<>();

    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    /**
     * Working copies; OrderGrid is not touched until save().
     */
    private int rows = OrderGrid.getRows();
    private int cols = OrderGrid.getCols();

    private KVDView() {
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        // Half the font height, so the label padding scales with the configured button font size.
        int padding = font.getHeight() / 2;

        // Any value other than 0, 1 or 2 matches no branch in keyCodePressed, and every key is
        // then ignored.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        rowLabel.getAllStyles().setFgColor(0xffffff);
        rowLabel.getAllStyles().setFont(font);
        rowLabel.getAllStyles().setBgColor(0x0890c7);
        rowLabel.getAllStyles().setBgTransparency(255);
        rowLabel.getAllStyles().setPadding(padding, padding, padding, padding);
        rowLabel.getAllStyles().setAlignment(Component.CENTER);

        colLabel.getAllStyles().setFgColor(0xffffff);
        colLabel.getAllStyles().setFont(font);
        colLabel.getAllStyles().setBgColor(0x0890c7);
        colLabel.getAllStyles().setBgTransparency(255);
        colLabel.getAllStyles().setPadding(padding, padding, padding, padding);
        colLabel.getAllStyles().setAlignment(Component.CENTER);

        rowButton.add(BorderLayout.WEST, rowLeft);
        rowButton.add(BorderLayout.CENTER, rowLabel);
        rowButton.add(BorderLayout.EAST, rowRight);
        colButton.add(BorderLayout.WEST, colLeft);
        colButton.add(BorderLayout.CENTER, colLabel);
        colButton.add(BorderLayout.EAST, colRight);

        // Only the labels are listed, not the rowButton and colButton containers, so selection
        // highlights the label between the plus and minus buttons.
        buttons.add(rowLabel);
        buttons.add(colLabel);
        buttons.add(save);
        buttons.add(close);

        add(BorderLayout.CENTER, new VButtonBar(rowButton, colButton, save, close));
    }

    /**
     * No upper limit; reaching 2 or more makes the minus button usable again.
     */
    private void incrementRows() {
        rows ++;
        rowLabel.setText("ROWS - " + rows);
        rowLeft.setEnabled(true);
    }

    /**
     * Counts never go below 1, and the minus button is disabled once 1 is reached. Example: from
     * 2, one decrement gives 1 and disables rowLeft; a further decrement does nothing.
     */
    private void decrementRows() {
        if(rows > 1) {
            rows --;
            rowLabel.setText("ROWS - " + rows);
            if(rows == 1) {
                rowLeft.setEnabled(false);
            }
        }
    }

    private void incrementColumns() {
        cols ++;
        colLabel.setText("COLUMNS - " + cols);
        colLeft.setEnabled(true);
    }

    private void decrementColumns() {
        if(cols > 1) {
            cols --;
            colLabel.setText("COLUMNS - " + cols);
            if(cols == 1) {
                colLeft.setEnabled(false);
            }
        }
    }

    /**
     * The counts are stored before the new OrderGrid is constructed, so it is built after the new
     * values are set.
     */
    private void save() {
        Utilities.close(this);
        OrderGrid.setRows(rows);
        OrderGrid.setCols(cols);
        FormManager.show(new OrderGrid());
    }

    /**
     * Clears the mark on the previously selected entry before marking the new one, so only one
     * entry is highlighted at a time.
     */
    private void setSelected(int index) {
        if(selected != null) {
            Component c = buttons.get(selected);
            if(c instanceof SelnotoButton) {
                ((SelnotoButton)c).setSelected(false);
            } else {
                c.getAllStyles().setBgColor(0x0890c7);
            }
        }

        Component c = buttons.get(index);
        if(c instanceof SelnotoButton) {
            ((SelnotoButton)c).setSelected(true);
        } else {
            c.getAllStyles().setBgColor(selectColor);
        }

        selected = index;
        repaint();
    }

    /**
     * Does nothing while save or close is selected, or when nothing is selected.
     */
    private void left() {
        if(selected != null) {
            Component c = buttons.get(selected);
            if(c == rowLabel) {
                decrementRows();
            } else if(c == colLabel) {
                decrementColumns();
            }
        }
    }


    private void right() {
        if(selected != null) {
            Component c = buttons.get(selected);
            if(c == rowLabel) {
                incrementRows();
            } else if(c == colLabel) {
                incrementColumns();
            }
        }
    }


    /**
     * Wraps around: from no selection or index 0 it moves to index 3, the close button.
     */
    private void up() {
        if(selected == null || selected == 0) {
            setSelected(buttons.size() - 1);
        } else {
            setSelected(selected - 1);

        }
    }

    /**
     * Wraps around: from no selection or the last index (3) it moves to index 0, the rows label.
     */
    private void down() {
        if(selected == null || selected + 1 == buttons.size()) {
            setSelected(0);
        } else {
            setSelected(selected + 1);
        }
    }

    /**
     * Presses the selected SelnotoButton; with a label selected nothing happens.
     */
    private void enter() {
        if(selected != null) {
            Component c = buttons.get(selected);
            if(c instanceof SelnotoButton) {
                ((SelnotoButton)c).press(true);
            }
        } else {
            Utilities.close(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registration is paired with removal in deinitialize, so keys reach this view only while
        // it is on screen.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCharPressed(char key) {
    }

    @Override
    public void keyCodePressed(int i) {
        // The key code is captured and handled later on the UI thread through callSerially, which
        // runs the UI updates on that thread.
        Display.getInstance().callSerially(() -> {
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (i) {
                    case VK_ENTER:
                        enter();
                        break;
                    case VK_LEFT:
                        left();
                        break;
                    case VK_UP:
                        up();
                        break;
                    case VK_RIGHT:
                        right();
                        break;
                    case VK_DOWN:
                        down();
                        break;
                    case VK_ESCAPE:
                        Utilities.close(KVDView.this);
                        break;
                    default:
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                // In this layout 7 moves down, 9 moves up, C and A change the count, 5 presses and
                // E closes.
                switch (i) {
                    case VK_5:
                        enter();
                        break;
                    case VK_7:
                        down();
                        break;
                    case VK_9:
                        up();
                        break;
                    case VK_C:
                        left();
                        break;
                    case VK_A:
                        right();
                        break;
                    case VK_E:
                        Utilities.close(KVDView.this);
                        break;
                    default:
                        break;
                }
            } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                // Several letters mean different things here than in the TG3_20 layout: E
                // increases the count instead of closing, and C closes instead of decreasing.
                switch (i) {
                    case VK_D:
                        left();
                        break;
                    case VK_F:
                        up();
                        break;
                    case VK_H:
                        enter();
                        break;
                    case VK_G:
                        down();
                        break;
                    case VK_E:
                        right();
                        break;
                    case VK_C:
                        Utilities.close(KVDView.this);
                        break;
                    default:
                        // nothing
                }
            }
        });
    }

    @Override
    public void keyReleased(int i) {
    }

    /**
     * The constructor is private, so this is the only way to open the view; it is wrapped in a
     * Modal titled from the resource bundle.
     */
    public static void show() {
        new Modal(Selnoto.getResourceBundle().getString("VIEW"), new KVDView()).show();
    }
}
