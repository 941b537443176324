/*
 * Shows a panel for printing the checked-out order by seat: it gathers the order's distinct seats,
 * shows an ALL toggle plus one toggle per seat, and posts an OrderPrint command to the order's
 * "printBySeat" endpoint. The listeners keep ALL and the seat toggles consistent: pressing ALL
 * clears every seat, and any seat change turns ALL on exactly when no seat remains selected. The
 * constructor is private, so show() is the way to open it inside a Modal. When the server answers
 * with an Order, that order replaces the current one and the modal closes.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrintBySeats extends Container {
    private final int margin = Utilities.getMargin();
    private final ArrayList<String> seats = new ArrayList();
    private final ArrayList<SelnotoButton> buttons = new ArrayList();
    /**
     * Starts selected, so printing without touching any toggle sends every seat.
     */
    private final SelnotoButton allButton = new SelnotoButton.Builder()
                                                .setText(Selnoto.getResourceBundle().getString("ALL").toUpperCase())
                                                .setFontSize(Configuration.getLargeFontSize())
                                                .setToggle()
                                                .build();
    /**
     * The spaces widen the button; pressing it runs print.
     */
    private final SelnotoButton printButton = new SelnotoButton.Builder()
                                                    .print()
                                                    .setText("          " + Selnoto.getResourceBundle().getString("PRINT").toUpperCase() + "          ")
                                                    .addActionListener(e -> print())
                                                    .build();
    private PrintBySeats() {
        super(new BorderLayout());
        // Seats is still empty here, giving a 2 by 1 grid; the layout is set again once the seats
        // are known.
        Container center = new Container(new GridLayout(2, (int)Math.ceil(((float)(seats.size() + 1)) / 2)));
        Container south = new Container(BoxLayout.xCenter());
        SelnotoButton cancelButton = new SelnotoButton.Builder()
                        .cancel()
                        .setText("          " + Selnoto.getResourceBundle().getString("CANCEL").toUpperCase() + "          ")
                        .build();
        // Seats are compared as integers, so "10" sorts after "9" instead of after "1".
        Comparator<String> comparator = (o1, o2) -> {
            return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
        };
        for (Selection s : FormManager.getCheckedOutOrder().getSelections()) {
            // Selections without a seat and percentage selections are skipped, and each seat
            // string is added once.
            if (s.getSeat() != null && !s.getType().equals("com.selnoto.touchscreen.PercentageSelection") && !seats.contains(s.getSeat().toString())) {
                seats.add(s.getSeat().toString());
            }
        }
        Collections.sort(seats, comparator);
        // Two rows with ceil((seats + 1) / 2) columns, the extra cell being ALL; for example 5
        // seats give 6 cells in 3 columns, and 4 seats give ceil(2.5) = 3 columns.
        center.setLayout(new GridLayout(2, (int)Math.ceil(((float)(seats.size() + 1)) / 2)));
        allButton.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        allButton.addActionListener((e) -> {
            for (SelnotoButton b : buttons) {
                b.setSelected(false);
            }
            allButton.setSelected(true);
        });
        allButton.setSelected(true);
        center.add(allButton);
        center.getAllStyles().setBgColor(0xffffff);
        center.getAllStyles().setBgTransparency(255);
        for (String seat : seats) {
            // A one-character seat is shown with a leading zero, so "7" becomes "07"; print strips
            // it again.
            if (seat.length() <= 1) {
                seat = "0" + seat;
            }
            SelnotoButton button = new SelnotoButton.Builder()
                    .setText("     " + seat + "     ")
                    .setFontSize(Configuration.getLargeFontSize())
                    .setBgColor(0x890c7)
                    .setToggle()
                    .addActionListener((e) -> {
                        // ALL ends up selected only when no seat toggle is selected after this
                        // press.
                        boolean all = true;
                        for (SelnotoButton b : buttons) {
                            if (b.isSelected()) {
                                all = false;
                                break;
                            }
                        }
                        allButton.setSelected(all);
                    })
                    .build();
            button.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
            buttons.add(button);
            center.add(button);
        }
        cancelButton.addActionListener((e) -> {
            // Closes the modal that contains the cancel button.
            Utilities.close(cancelButton);
        });
        cancelButton.getAllStyles().setMarginRight(margin / 2);
        printButton.getAllStyles().setMarginLeft(margin / 2);
        south.getAllStyles().setMarginTop(margin * 2);
        center.getAllStyles().setMarginTop(margin * 2);
        south.addAll(printButton, cancelButton);
        add(BorderLayout.CENTER, center); 
        add(BorderLayout.SOUTH, south);
    }
    
    private void print() {
        OrderPrint cmd = new OrderPrint(Manager.getStore(), Manager.getTerminal(), FormManager.getCheckedOutOrder().getRemoteId());
        boolean sendMessage;
        try {
            // A printer is only asked for when the command lists printers to prompt with;
            // cancelling that picker sends nothing.
            if (cmd.getPromptForPrinter() != null && !cmd.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer)Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), cmd.getPromptForPrinter());
                if (printer != null) {
                    cmd.setPrinterConnType(printer.getConnType());
                    cmd.setPrinterUrl(printer.getConnURL());
                    sendMessage = true;
                } else {
                    sendMessage = false;
                }
            } else {
                sendMessage = true;
            }
            if (sendMessage) {
                if (allButton.isSelected()) {
                    // ALL sends the full seat list as collected, not the displayed labels.
                    cmd.setSeats(seats);
                } else {
                    ArrayList<String> selectedSeats = new ArrayList();
                    for (SelnotoButton button : buttons) {
                        if (button.isSelected()) {
                            // Undoes the display formatting: "     07     " loses its spaces to
                            // give "07" and then "7"; "10" keeps its digits, and seat "0", shown
                            // as "00", comes back as "0".
                            String seat = StringUtils.replace(button.getText()," ", "");
                            if (seat.length() > 1 && seat.startsWith("0")) {
                                selectedSeats.add(seat.substring(1));
                            } else {
                                selectedSeats.add(seat);
                            }
                        }
                    }
                    cmd.setSeats(selectedSeats);
                }
                ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/printBySeat", new Mappable[]{cmd});
                Mappable result = message.getMappable();
                // Every response goes through handleStatus, but only an Order result updates the
                // current order and closes the modal.
                Utilities.handleStatus(message);
                if (result instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)result);
                    Utilities.close(printButton);
                }
            }
        } catch(Exception e) {
            // Any failure is logged and the modal stays open.
            Log.e(e);
        }
    }
    
    public static void show() {
        // The title joins the PRINT and BY_SEATS strings with a space.
        String title = Selnoto.getResourceBundle().getString("PRINT") + " " + Selnoto.getResourceBundle().getString("BY_SEATS");
        new Modal(title, new PrintBySeats()).show();
    }
    
}
