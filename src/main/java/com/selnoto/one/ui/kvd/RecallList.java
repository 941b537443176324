/*
 * Shows the orders passed in as a table in a modal and lets the user pick one to recall, using
 * on-screen up, down and recall buttons, a tap on any cell, or bump bar keys. The first row starts
 * selected, and up and down move the selection one row at a time and scroll it into view. A recall
 * sends a request to the web service with the order's remote id. A successful Status reply sets
 * the submitted flag and closes the modal, so the caller can read isSubmitted afterwards. Key
 * events are received only between initComponent and deinitialize, and the configured bump bar
 * type picks the key map.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.OrdersTable;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table.RowInfo;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class RecallList extends Modal {
    private final OrdersTable table;
    private final int margin;
    /**
     * Set only by a recall whose reply is a successful Status, just before the modal closes; it
     * stays false on cancel or on any failed recall.
     */
    private boolean submitted;

    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    /**
     * Has no initializer, so it holds 0, which differs from the other two types.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_QSR = 2;

    /**
     * Comes from the TS_KVD_BUMP_BAR_TYPE setting and falls back to LOGIC_CONTROLS when the
     * setting is absent; a value matching none of the three types makes keyCodePressed ignore
     * every key.
     */
    private int bumpBarType;

    public RecallList(ArrayList<OrderInfo> orders) {
        super("Recall List");

        bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
        // The table is 80% of the display width in pixels, so a 1280 px display gives a 1024 px
        // table.
        table = new OrdersTable((int) ( Display.getInstance().getDisplayWidth() * .80f));

        margin = Utilities.getMargin();

        Container content = new Container(new BorderLayout());
        SelnotoButton up = SelnotoButton.Builder
                .scrollButton(true)
                .setMargin(0, 0, 0, margin)
                .addActionListener(e -> up())
                .build();

        SelnotoButton down = SelnotoButton.Builder
                .scrollButton(false)
                .setMargin(0, 0, margin, 0)
                .addActionListener(e -> down())
                .build();

        SelnotoButton recall = new SelnotoButton.Builder()
                .setMargin(0, 0, 0, 0)
                .setText("RECALL")
                .setIcon("refresh")
                .addActionListener(e -> recall())
                .build();

        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        table.setDefaultSort(null, false);

        table.fillTable(orders, true, false);

        // A tap on any cell recalls that row's order at once, whichever row is currently selected.
        table.setCellListener((rowInfo, row, col) -> {
            recall(rowInfo);
        });

        table.getAllStyles().setMarginBottom(Utilities.getMargin());

        // Pre-selects the first row so that Enter and the recall button have a target straight
        // away; with no orders nothing is selected and recall() does nothing.
        if (!table.getRows().isEmpty()) {
            table.setRowSelected(table.getRows().get(0), true, false);
        }
        content.add(BorderLayout.CENTER, table);

        content.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(
                up,
                recall,
                down
        ));

        setContent(content);
    }

    /**
     * Recalls the first selected row; with no selection, no request is sent.
     */
    private void recall() {
        ArrayList<RowInfo> rowInfo = table.getSelectedRows();
        if (!rowInfo.isEmpty()) {
            recall(rowInfo.get(0));
        }
    }

    /**
     * The row object must be an OrderInfo. Only a Status reply with success closes the modal; a
     * failed Status or any other reply leaves it open. Exceptions from the request are logged and
     * not rethrown.
     */
    private void recall(RowInfo rowInfo) {
        OrderInfo order = (OrderInfo) rowInfo.getObject();
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/kvd/recall/" + order.getRemoteId()).getMappable();
            if (mappable instanceof Status) {
                Status s = (Status) mappable;
                if (s.isSuccess()) {
                    submitted = true;
                    Utilities.close(this);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Assumes a row is selected whenever the table has rows. If the first row is selected, or the
     * selected row is not found (indexOf gives -1), nothing moves.
     */
    private void up() {
        ArrayList<RowInfo> rows = table.getRows();
        if (!rows.isEmpty()) {
            RowInfo rowInfo = table.getSelectedRows().get(0);
            int row = rows.indexOf(rowInfo);
            if (row > 0) {
                rowInfo = rows.get(row - 1);
                table.selectRow(rowInfo, true);
                // Scrolls so the newly selected row stays visible when the list is taller than the
                // viewport.
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(rowInfo));
            }
        }
    }

    private void down() {
        ArrayList<RowInfo> rows = table.getRows();
        if (!rows.isEmpty()) {
            RowInfo rowInfo = table.getSelectedRows().get(0);
            int row = rows.indexOf(rowInfo);
            // Stops at the last row: with 3 rows, a selection at index 2 fails 2 < 2 and stays
            // put.
            if (row >= 0 && row < (rows.size() - 1)) {
                rowInfo = rows.get(row + 1);
                table.selectRow(rowInfo, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(rowInfo));
            }
        }
    }

	@Override
	protected void initComponent() {
		// Registers for key events only while the modal is part of the UI, and deinitialize
		// removes the listener so a closed modal stops reacting to the bump bar.
		super.initComponent(); 
		KeyEventDispatcher.getInstance().addKeyEventListener(this);		
	}

	@Override
	protected void deinitialize() {
		KeyEventDispatcher.getInstance().removeKeyEventListener(this);
		super.deinitialize();
	}	
	
	@Override
	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
	}

	@Override
	public void keyCharPressed(char character) {
		super.keyCharPressed(character);
	}

	@Override
	public void keyCodePressed(int keyCode) {
        // callSerially queues the handling onto the EDT, so the selection and close calls below
        // run on the UI thread.
        Display.getInstance().callSerially(() -> {
            // Logic Controls map: Escape closes, Enter recalls, and the arrow keys move the
            // selection; other keys are ignored.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode) {
                case VK_ESCAPE:
                    Utilities.close(this);
                    break;
                case VK_ENTER:
                    recall();
                    break;
                case VK_UP:
                    up();
                    break;
                case VK_DOWN:
                    down();
                    break;
                }
            }
            else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                // TG3-20 map: E closes, 5 recalls, 9 moves up and 7 moves down.
                switch (keyCode) {
                case VK_E:
                    Utilities.close(this);
                    break;
                case VK_5:
                    recall();
                    break;
                case VK_9:
                    up();
                    break;
                case VK_7:
                    down();
                    break;
                }
            }
            else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                // QSR map: C closes, H recalls, F moves up and G moves down.
                switch (keyCode) {
                case VK_C:
                    Utilities.close(this);
                    break;
                case VK_H:
                    recall();
                    break;
                case VK_F:
                    up();
                    break;
                case VK_G:
                    down();
                    break;
                }
            }
        });
	}


}
