/*
 * Builds a panel for sending kitchen instructions for the checked-out order to one or more
 * printers. The constructor loads the printers from the web service into a multiselect table. It
 * also adds toggle buttons for preset instructions, a message box and, in course view, a course
 * selector. Each change to the printer selection, a toggle or the message runs updateSend. That
 * method enables the send button only when at least one printer is selected and at least one
 * instruction exists. send posts the selected printer ids and the instruction lines, then closes
 * the panel once the post succeeds; show wraps a new panel in a modal.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.SelnotoButton.Builder;
import com.selnoto.one.ui.Table.RowInfo;
import com.selnoto.one.ui.Table.SelectListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.ui.KitchenInstruction;

import java.util.ArrayList;
import java.util.List;

public class KitchenInstructions extends Container implements SelectListener { 
    /**
     * The table has one column, so widths and alignments each hold one entry, matching the single
     * label in the header and in every printer row.
     */
    private final int[] widths =  new int []{100};
    private final int[] alignments =  new int []{LEFT};
    private final Font font = Utilities.font(Configuration.getFontSize());
    private final Table table;
    private final ButtonBar actions = new ButtonBar();
    private final SelnotoInput messageBox = new SelnotoInput();
    private final int margin = Utilities.getMargin();
    private final CourseSeatSelector courseSelector;
    
    /**
     * The send button is a field because updateSend, setMessage and the constructor all change its
     * enabled state. Its listener only runs on a later tap, after the constructor has finished.
     */
    private SelnotoButton send = SelnotoButton.Builder.ok().addActionListener((evt) -> {
        send();
    }).build();
    
    public KitchenInstructions(int width) {
        super(new BorderLayout());
        
        Font largeFont = Utilities.font(Configuration.getLargeFontSize() * .6f);
        
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener((evt) -> {
            Utilities.close(KitchenInstructions.this);
        }).build(); 
        

        // Each instruction button is built from this toggle template, so toggling any of them runs
        // updateSend.
        Builder builder = new Builder().setToggle().addActionListener((evt) -> {
            updateSend();
        });
        
        SelnotoButton rush = new Builder(builder).setText(Selnoto.getResourceBundle().getString("KITCHEN_INSTR_RUSH")).setIcon("rush").build(); 
        SelnotoButton doNotMake = new Builder(builder).setText(Selnoto.getResourceBundle().getString("KITCHEN_INSTR_DO_NOT_MAKE")).setIcon("cancel").build();
        SelnotoButton toGo = new Builder(builder).setText(Selnoto.getResourceBundle().getString("KITCHEN_INSTR_TO_GO")).setIcon("take-out").build();
        
        SelnotoButton scrollUp = Builder.scrollButton(true).build();
        SelnotoButton scrollDown = Builder.scrollButton(false).build();
        
        Container center = new Container(new BorderLayout());
        Container centerEnd = BoxLayout.encloseXCenter(cancel, send);
        Label courseLabel = new Label("COURSE SELECTION");
        Label courseIcon = new Label(Utilities.getIcon("course-selection", Utilities.FONT_COLOR, (int) (largeFont.getHeight() * 1.4f)));
        Label printerLabel = new Label(Selnoto.getResourceBundle().getString("PRINTER"));
        table = new Table(new Component[]{printerLabel}, widths, alignments, width, 0);
        
        courseSelector = new CourseSeatSelector(width, true);
        
        // A missing or non-"true" parameter parses as false, which adds the hold and fire buttons
        // for five in all. A "true" value leaves only rush, do-not-make and to-go.
        if(!Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
            actions.setButtons(
                new Builder(builder).setText(Selnoto.getResourceBundle().getString("KITCHEN_INSTR_HOLD")).setIcon("stop").build(),
                new Builder(builder).setText(Selnoto.getResourceBundle().getString("KITCHEN_INSTR_FIRE")).setIcon("fire").build(),
                rush, doNotMake, toGo);
        } else {
            actions.setButtons(rush, doNotMake, toGo);
        }
        
        printerLabel.getAllStyles().setFont(font);
        messageBox.getAllStyles().setFont(largeFont);
        courseLabel.getAllStyles().setFont(largeFont);
        
        printerLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        messageBox.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        courseLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        courseLabel.getAllStyles().setMarginRight(margin);
        
        table.setSortingEnabled(true);
        table.setAlternateColors();
        table.setMultiselectOnly(true);
        table.setSelectListener(this);
        
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        
        // The message box shows four rows, is capped at 300 characters and keeps a fixed height.
        // getInstructions later reads its wrapped lines one by one.
        messageBox.setRows(4);
        messageBox.setMaxSize(300);
        messageBox.setGrowByContent(false);
        messageBox.setSingleLineTextArea(false);

        messageBox.getAllStyles().setBorder(Border.createLineBorder(1, Utilities.FONT_COLOR));
        messageBox.getAllStyles().setPadding(margin, margin, margin, margin);
        // In MOBILE mode the box is edited directly, so every text change re-checks send. In other
        // modes a tap opens the modal keyboard instead.
        if(FormManager.getMode() == FormManager.MOBILE) {
            messageBox.addDataChangedListener((d, i) -> {
                updateSend();
            });
        } else {
            messageBox.setFocusable(true);
            messageBox.setGrabsPointerEvents(true);
            messageBox.addPointerReleasedListener((evt) -> {
                setMessage();
            });
        }
       
        center.add(BorderLayout.CENTER, table);
        center.add(BorderLayout.EAST, BoxLayout.encloseY(scrollUp, scrollDown));
        
        // The button starts disabled because no printer is selected and no instruction exists yet.
        send.setEnabled(false);
        
        // This call must follow the table's construction, because getPrinters fills and
        // revalidates it.
        getPrinters();
       
        Container south = new Container(BoxLayout.y());
        // The course selector is shown only in course view. getAllInstructions checks the same
        // flag before adding a course header.
        if(FormManager.getCheckedOutOrder().isCourseView()) {
            south.addAll(BoxLayout.encloseXCenter(courseLabel, courseIcon), courseSelector);
        }
        south.add(centerEnd);
        
        messageBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        center.getAllStyles().setMarginBottom(margin);
        actions.getAllStyles().setMarginBottom(margin);
        messageBox.getAllStyles().setMarginBottom(margin);
        centerEnd.getAllStyles().setMarginTop(margin);
        
        setSameSize(cancel, send);
        
        add(BorderLayout.NORTH, BoxLayout.encloseY(center, actions));
        add(BorderLayout.CENTER, messageBox);
        add(BorderLayout.SOUTH, south);
    }    
     
    /**
     * Only the first mappable is type-checked; if it is a Printer, every entry is cast to Printer.
     * Each row id is the printer id as a string, which send parses back to a long. On any
     * exception the table is filled with an empty list, so no printer can be selected and send
     * stays disabled.
     */
    private void getPrinters() {
        ArrayList<RowInfo> printers = new ArrayList<>();
        try {
            //Fetch the printers
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/printer");
            List<Mappable> mappables = response.getMappables();
            if(response.getMappable() instanceof Printer) {

                for(Mappable mappable : mappables) {
                    Printer printer = (Printer)mappable;
                    Label name = new Label(printer.getName());

                    RowInfo rowInfo = new RowInfo(new Component[]{
                        name
                    }, String.valueOf(printer.getId()));
                    
                    name.getAllStyles().setFont(font);
                    name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    
                    printers.add(rowInfo);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }     
        table.fillTable(printers); 
        table.revalidate();
    }
    
    private void updateSend() {
        // For example, one printer selected but no toggle and an empty message gives an empty
        // instruction list, so the button stays disabled.
        send.setEnabled(!table.getSelectedRows().isEmpty() && !getInstructions().isEmpty());
    }
    
    /**
     * The text is replaced, and send re-checked, only when the keyboard reports a submission. A
     * dismissed keyboard leaves the message and the button state unchanged.
     */
    private void setMessage() {
        Keyboard keyboard = new Keyboard(messageBox.getText());
        keyboard.setRows(3);
        keyboard.setShiftFirstLetter();
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("MESSAGE"), keyboard);
        modal.show();
        
        String input = null;
        if(keyboard.isSubmitted()) {
            input = keyboard.getInput();
        }
        if( input != null) {
            messageBox.setText(input);
            updateSend();
        }
    }
    
    /**
     * Collects the text of the selected toggles in bar order, then each wrapped line of the
     * message. For example, with rush toggled and a two-line message, the result is the rush label
     * followed by the two lines. An empty message adds no lines.
     */
    private List<String> getInstructions() {
        List<String> instructions = new ArrayList<>();
        for(Component component : actions.getButtons()) {
            // The cast relies on the bar holding only the SelnotoButtons passed to setButtons.
            SelnotoButton button = (SelnotoButton)component;
            if(button.isSelected()) {
                instructions.add(button.getText());
            }
        }
        if(!messageBox.getText().isEmpty()) {
            for(int i = 0; i < messageBox.getLines(); i++) {
                instructions.add(messageBox.getTextAt(i));
            }
        }
        return instructions;
    }
    
    /**
     * In course view, when a course is selected, a starred course header goes in at index 0 so
     * that it prints before every other line. The list used for enabling send never contains this
     * header.
     */
    private List<String> getAllInstructions() {
        List<String> instructions = getInstructions();
        if(FormManager.getCheckedOutOrder().isCourseView() && courseSelector.getSelected() != null) {
            instructions.add(0, "*** " + Selnoto.getResourceBundle().getString("COURSE") + ": " + courseSelector.getSelected() + " ***");
        }
        return instructions;
    }
    
    /**
     * Builds the request from the selected row ids, each parsed back to a printer id, and from the
     * full instruction list with the course header. Bold is always set. The order id is placed in
     * the URL path.
     */
    public void send() {
        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/printKitchenInstruction";
        
        KitchenInstruction kitchenInstruction = new KitchenInstruction();
        List<Long> printers = new ArrayList<>();
        for(String id : table.getSelectedRowIds()) {
            printers.add(Long.parseLong(id));
        }
        kitchenInstruction.setPrinters(printers);
        kitchenInstruction.setInstructions(getAllInstructions());
        kitchenInstruction.setBold(true);
        
        try {
            FormManager.WSSERVICE.postRequest(url, new Mappable[]{kitchenInstruction});
        } catch (Exception ex) {
            Log.e(ex);
            new Notification(Selnoto.getResourceBundle().getString("KITCHEN_INSTRUCTIONS"), "" + ex.getMessage()).show();
            return;
        }
        // The dialog closes only after the post succeeded. A failure is logged and shown, and the
        // dialog stays open.
        Utilities.close(this);
    }

    @Override
    public void selectChanged(ArrayList<RowInfo> rows) {
        updateSend();
    }
    
    /**
     * Creates a panel sized to 60 percent of the modal content width and shows it in a modal
     * titled with the kitchen instructions string.
     */
    public static void show() {
        KitchenInstructions kitchenInstructions = new KitchenInstructions(Modal.getContentWidthFromPercentage(.6f));
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("KITCHEN_INSTRUCTIONS"), kitchenInstructions);
        modal.show(60, true); 
    }
}
