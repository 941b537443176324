/*
 * Builds a report picker panel. The constructor loads the report menu from
 * "/ui/store/reportsMenu", fills the server and group dropdowns, and adds one button per report,
 * paired with an options dropdown when the report lists options. Picking a report runs
 * reportChanged, which turns the server, group and date controls on or off for that report. View
 * is enabled by a report selection or a non-divider group choice. view() maps the selected
 * dropdown indexes back onto the menu data, posts a Report to "/ui/store/report", and shows the
 * returned lines or HTML. reportsInfo and the dropdowns are assigned only in the constructor, and
 * every listener reads them.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ReportsInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as buttonGroup's listener in the constructor, so selecting a report button calls
 * selectChanged.
 */
public class Reports extends Container implements SelnotoButton.Group.Listener {
    /**
     * Separator entry in the group list, between parent groups and plain groups. Choosing it
     * disables View, and the index arithmetic in view() counts it as one slot.
     */
    private static final String DIVIDER = "-----";
    /**
     * The three date-mode radios are joined in one ButtonGroup in the constructor, so at most one
     * is selected. reportChanged shows only those the chosen report supports.
     */
    private RadioButton lastClockIn = new RadioButton(Selnoto.getResourceBundle().getString("RPT_SALES_SERVER_LAST_CLOCKIN"));
    private RadioButton lastOpen = new RadioButton(Selnoto.getResourceBundle().getString("RPT_SALES_SERVER_LAST_OPEN"));
    private RadioButton sinceDate = new RadioButton(Selnoto.getResourceBundle().getString("RPT_SALES_SERVER_BY_DATE") + ": ");
    private final Container content = new Container(new BorderLayout());
    private final Container reportContainer = new Container(new GridLayout(5, 3));
    private final SelnotoButton.Group buttonGroup = new SelnotoButton.Group();
    private final Container optionsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    private final Container groupContainer = new Container(new BorderLayout());
    private final Container serverContainer = new Container(new BorderLayout());
    private final Label groupLabel = new Label(Selnoto.getResourceBundle().getString("GROUP") + ": ");
    private final Label serverLabel = new Label(Selnoto.getResourceBundle().getString("SERVER") + ": ");
    private final int margin = Utilities.getMargin();
    /**
     * Options dropdown for each report that declares options. In view(), an entry here means one
     * request per option instead of a single request.
     */
    private final HashMap<ReportsInfo.ReportInfo, Dropdown> optionsMap = new HashMap<>();
    /**
     * Group names in display order: parent groups, then DIVIDER only when parent groups exist,
     * then group names. view() relies on this order to turn a selected index back into an id.
     */
    private final ArrayList<String> groupStrings = new ArrayList<>();
    private final SelnotoButton viewButton = new SelnotoButton.Builder().
            setText(Selnoto.getResourceBundle().getString("VIEW").toUpperCase()).
            setBgColor(561351).
            setIcon("view").
            addActionListener(
                    e -> {
                        view();
                    }).build();

    private ReportsInfo reportsInfo;
    private Dropdown groupDropdown;
    private Dropdown serverDropdown;
    private TimeDateSelector sinceDateCalendar;
    private Container sinceDateContainer;

    public Reports() {
        super(new BorderLayout());
        SelnotoButton.Builder builder = new SelnotoButton.Builder();
        Container southContainer = BoxLayout.encloseXCenter(
                builder.
                        cancel().
                        addActionListener(e -> Utilities.close(this)).
                        build(),
                viewButton);
        content.getAllStyles().setPadding(margin, margin, margin, margin);
        content.getAllStyles().setBgTransparency(255);
        content.getAllStyles().setBgColor(0xFFFFFF);
        // View stays disabled until a report button or a group entry is selected.
        viewButton.setEnabled(false);
        buttonGroup.setListener(this);
        southContainer.getAllStyles().setMarginTop(margin);
        content.add(BorderLayout.CENTER, reportContainer);
        content.add(BorderLayout.SOUTH, optionsContainer);
        add(BorderLayout.CENTER, content);
        add(BorderLayout.SOUTH, southContainer);

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/reportsMenu");
            // If the response is not a ReportsInfo, reportsInfo stays null and no report buttons
            // or option controls are added.
            if(response.getMappable() instanceof ReportsInfo) {
                reportsInfo = (ReportsInfo) response.getMappable();
                // Null lists are replaced with empty ones so that the isEmpty and size checks in
                // reportChanged and view() need no null handling.
                if(reportsInfo.getParentGroups() == null) {
                    reportsInfo.setParentGroups(new ArrayList<>());
                }
                if(reportsInfo.getGroups() == null) {
                    reportsInfo.setGroups(new ArrayList<>());
                }
                ArrayList<String> parentGroups = reportsInfo.getParentGroups();
                ArrayList<Map> groups = reportsInfo.getGroups();
                ArrayList<String> serversStrings = new ArrayList<>();
                Font font = Utilities.font(Configuration.getFontSize());
                if(!parentGroups.isEmpty()) {
                    groupStrings.addAll(parentGroups);
                    groupStrings.add(DIVIDER);
                }
                for (Map map: groups) {
                    groupStrings.add((String) map.get("name"));
                }
                // Server names keep the order of getServers(), so view() can index getServers()
                // with the dropdown's selected index.
                for (Map map: reportsInfo.getServers()) {
                    serversStrings.add((String) map.get("name"));
                }
                groupLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                groupLabel.getAllStyles().setFont(font);
                serverLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                serverLabel.getAllStyles().setFont(font);
                groupDropdown = new Dropdown(Selnoto.getResourceBundle().getString("GROUP"),
                        Selnoto.getResourceBundle().getString("NAME"), groupStrings);
                serverDropdown = new Dropdown(Selnoto.getResourceBundle().getString("SERVER"),
                        Selnoto.getResourceBundle().getString("NAME"), serversStrings);
                groupDropdown.addListener(o -> groupChanged(o));
                // Both dropdowns start disabled, and reportChanged enables them only for reports
                // that use a group or a server.
                groupDropdown.setEnabled(false, true);
                groupLabel.setEnabled(false);
                groupContainer.add(BorderLayout.CENTER, groupDropdown);
                groupContainer.add(BorderLayout.WEST, groupLabel);
                groupContainer.getAllStyles().setMargin(margin / 2, margin / 2, 0, 0);
                serverDropdown.setEnabled(false, true);
                // The current user is preselected as server only when their name is among the
                // listed servers.
                if(serversStrings.contains(Manager.getUser().getName())) {
                    serverDropdown.setSelectedByString(Manager.getUser().getName());
                }
                serverLabel.setEnabled(false);
                serverContainer.add(BorderLayout.CENTER, serverDropdown);
                serverContainer.add(BorderLayout.WEST, serverLabel);
                serverContainer.getAllStyles().setMargin(margin / 2, margin / 2, 0, 0);
                lastClockIn.setOppositeSide(false);
                lastClockIn.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
                lastClockIn.getAllStyles().setMargin(margin, margin, 0, 0);
                lastClockIn.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                lastClockIn.setVisible(false);
                lastOpen.setOppositeSide(false);
                lastOpen.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
                lastOpen.getAllStyles().setMargin(margin, margin, 0, 0);
                lastOpen.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                lastOpen.setVisible(false);
                sinceDate.setOppositeSide(false);
                sinceDate.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
                sinceDate.getAllStyles().setMargin(margin, margin, 0, 0);
                sinceDate.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                // The selector's year range runs from the year the store opened, or the current
                // year when that is unknown, up to the current year. Its initial date is now.
                Calendar c = Calendar.getInstance();
                c.setTime(Manager.getStore().getOpenedOn() == null ? new Date() : Manager.getStore().getOpenedOn());
                sinceDateCalendar = new TimeDateSelector(new Date(), c.get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR), false);
                sinceDateContainer = FlowLayout.encloseMiddle(sinceDate, sinceDateCalendar);
                sinceDateContainer.setVisible(false);
                sinceDateCalendar.setEnabled(false);
                ButtonGroup dateGroup = new ButtonGroup(lastClockIn, lastOpen, sinceDate);
                // With 1 pixel of top and bottom padding and a solid background, this empty
                // container draws a thin rule between the report buttons and the options.
                Container spacerContainer = new Container();
                spacerContainer.getAllStyles().setBgColor(0x425065);
                spacerContainer.getAllStyles().setBgTransparency(255);
                spacerContainer.getAllStyles().setPadding(1, 1, 0, 0);
                spacerContainer.getAllStyles().setMargin(margin * 2, margin * 2, margin * 2, margin * 2);
                spacerContainer.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                optionsContainer.addAll(spacerContainer, serverContainer, groupContainer,
                        GridLayout.encloseIn(3, lastClockIn, lastOpen, sinceDateContainer));
                for(ReportsInfo.ReportInfo reportInfo : reportsInfo.getReports()) {
                    SelnotoButton button = new SelnotoButton.Builder().
                            setText(Selnoto.getResourceBundle().getString(reportInfo.getName())).
                            setBgColor(561351).
                            build();
                    button.setEnabled(!reportInfo.isDisabled());
                    // Each button's lambda captures its own reportInfo, so reportChanged receives
                    // the report that was tapped.
                    button.addActionListener(e -> reportChanged(reportInfo));
                    buttonGroup.add(button);

                    if(reportInfo.getOptions() != null && reportInfo.getOptions().size() > 0) {
                        // "ALL" is inserted at index 0 of the report's own options list, so
                        // getOptions() holds it from here on, and view() compares against the same
                        // upper-cased text.
                        reportInfo.getOptions().add(0, Selnoto.getResourceBundle().getString("ALL").toUpperCase());
                        Dropdown optionsDropdown = new Dropdown("", "", reportInfo.getOptions());
                        Container internalContainer = new Container(new GridLayout(1, 2));
                        internalContainer.addAll(button, optionsDropdown);
                        optionsMap.put(reportInfo, optionsDropdown);
                        reportContainer.add(internalContainer);
                    } else {
                        reportContainer.add(button);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Reconfigures the option controls for the chosen report. For an all-groups report, "ALL" is
     * always index 0, followed by DIVIDER when there are no parent groups. For example, groups A
     * and B with no parent groups give ALL, -----, A, B. Radios that the report does not support
     * are hidden, disabled and cleared.
     */
    private void reportChanged(ReportsInfo.ReportInfo reportInfo) {
        if(reportInfo.isServer()) {
            serverLabel.setEnabled(true);
            serverDropdown.setEnabled(true, true);
        } else {
            serverLabel.setEnabled(false);
            serverDropdown.setEnabled(false, true);
        }
        if(reportInfo.isAllGroups()) {
            ArrayList<String> strings = new ArrayList<>(groupStrings);
            //the divider only should appear if no parent groups
            if(reportsInfo.getParentGroups().isEmpty()) {
                strings.add(0, DIVIDER);
            }
            strings.add(0, Selnoto.getResourceBundle().getString("ALL"));
            groupDropdown.setItems(strings, null);
        } else {
            groupDropdown.setItems(groupStrings, null);
        }
        if(reportInfo.isGroup()) {
            groupLabel.setEnabled(true);
            groupDropdown.setEnabled(true, true);
        } else {
            groupLabel.setEnabled(false);
            groupDropdown.setEnabled(false, true);
        }
        if(reportInfo.isLastClockIn()) {
            lastClockIn.setVisible(true);
            lastClockIn.setEnabled(true);
        } else {
            lastClockIn.setVisible(false);
            lastClockIn.setEnabled(false);
            lastClockIn.setSelected(false);
        }
        if(reportInfo.isLastOpen()) {
            lastOpen.setVisible(true);
            lastOpen.setEnabled(true);
        } else {
            lastOpen.setVisible(false);
            lastOpen.setEnabled(false);
            lastOpen.setSelected(false);
        }
        if(reportInfo.isDate()) {
            sinceDateContainer.setVisible(true);
            sinceDateCalendar.setEnabled(true);
            sinceDate.setEnabled(true);
        } else {
            sinceDateContainer.setVisible(false);
            sinceDateCalendar.setEnabled(false);
            sinceDate.setEnabled(false);
            sinceDate.setSelected(false);
        }
        // Only when no date radio is still selected does this pick a default, trying last-open
        // first, then last-clock-in, then by-date.
        if(!lastOpen.isSelected() && !lastClockIn.isSelected() && !sinceDate.isSelected()) {
            if(reportInfo.isLastOpen()) {
                lastOpen.setSelected(true);
            } else if(reportInfo.isLastClockIn()) {
                lastClockIn.setSelected(true);
            } else if(reportInfo.isDate()) {
                sinceDate.setSelected(true);
            }
        }
        repaint();
    }

    /**
     * Non-String selections are ignored. Any string other than DIVIDER enables View.
     */
    private void groupChanged(Object obj) {
        if(obj instanceof String) {
            if(((String) obj).equals(DIVIDER)) {
                viewButton.setEnabled(false);
            } else {
                viewButton.setEnabled(true);
            }
        }
    }

    /**
     * Reverses the list layout built in reportChanged. With parent groups P and Q and group A, an
     * all-groups list reads ALL, P, Q, -----, A. Index 4 drops to 3, which exceeds the 2 parent
     * groups, so groups[3-2-1] is A. Index 1 drops to 0 and gives parent group P. Index 3 is the
     * divider and sets neither. Index 0 (ALL) skips the block, leaving both null.
     */
    private void view() {
        ReportsInfo.ReportInfo reportInfo = reportsInfo.getReports().get(buttonGroup.getSelectedIndex());
        com.selnoto.touchscreen.ui.Report report = new com.selnoto.touchscreen.ui.Report();
        int groupIndex = groupDropdown.getSelectedIndex();
        Long group = null;
        String parentGroup = null;
        if(!reportInfo.isAllGroups() || groupIndex > 0) {
            if(reportInfo.isAllGroups()) {
                // With no parent groups, the list is ALL, -----, groups, so two slots are removed.
                // For example, index 3 becomes groups[1].
                if (reportsInfo.getParentGroups().isEmpty()) {
                    groupIndex--;
                }
                groupIndex--;
            }
            if (reportInfo.isGroup()) {
                ArrayList<String> parentGroups = reportsInfo.getParentGroups();
                ArrayList<Map> groups = reportsInfo.getGroups();
                if (parentGroups.isEmpty()) {
                    group = Long.parseLong((String) groups.get(groupIndex).get("id"));
                } else {
                    if (groupIndex < parentGroups.size()) {
                        parentGroup = parentGroups.get(groupIndex);
                    } else if (groupIndex > parentGroups.size()) {
                        group = Long.parseLong((String) groups.get(groupIndex - reportsInfo.getParentGroups().size() - 1).get("id"));
                    }
                }
            }
        }
        report.setName(reportInfo.getName());
        report.setParentGroup(parentGroup);
        if(reportInfo.isGroup()) {
            report.setGroup(group);
        }
        // The server index maps straight onto getServers() because the dropdown was built from
        // that list in the same order.
        if(reportInfo.isServer()) {
            report.setServer(Long.parseLong((String) reportsInfo.getServers().get(serverDropdown.getSelectedIndex()).get("id")));
        }
        // A date flag is sent only when the report supports that mode and its radio is selected.
        if(reportInfo.isLastClockIn() && lastClockIn.isSelected()) {
            report.setLastClockIn(true);
        }
        if(reportInfo.isLastOpen() && lastOpen.isSelected()) {
            report.setLastOpen(true);
        }
        if(reportInfo.isDate() && sinceDate.isSelected()) {
            report.setDate(sinceDateCalendar.getDate());
        }
        // For reports with options, the "ALL" choice posts the same Report once for each entry in
        // getOptions(), changing only the option each time. All returned lines are concatenated
        // into one display.
        if(optionsMap.get(reportInfo) != null) {
            ArrayList<ArrayList<String>> allLines = new ArrayList<>();
            String optionString = optionsMap.get(reportInfo).getSelectedString();
            if (optionString.equals(Selnoto.getResourceBundle().getString("ALL").toUpperCase())) {
                for (String option : reportInfo.getOptions()) {
                    report.setOption(option);
                    allLines.addAll(getLinesReport(report));
                }
            } else {
                report.setOption(optionString);
                allLines.addAll(getLinesReport(report));
            }
            Report.showReport(Selnoto.getResourceBundle().getString(reportInfo.getName()), allLines);
        } else {
            // The processing modal is disposed in finally, so it closes even when the request
            // throws.
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage  response = FormManager.WSSERVICE.postRequest("/ui/store/report", report);
                Mappable mappable = response.getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Report) {
                    com.selnoto.touchscreen.ui.Report result = (com.selnoto.touchscreen.ui.Report) mappable;
                    if(result.getLines() != null) {
                        // Lines take precedence. HTML is shown only when no lines came back, and
                        // nothing is shown when both are null.
                        Report.showReport(Selnoto.getResourceBundle().getString(reportInfo.getName()), result.getLines());
                    } else if(result.getHtml() != null) {
                        Report.showReport(Selnoto.getResourceBundle().getString(reportInfo.getName()), result.getHtml());
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Posts the report and returns its lines. It returns an empty list when the request fails, the
     * response is not a Report, or it has no lines. Each call shows and disposes its own
     * processing modal.
     */
    public ArrayList<ArrayList<String>> getLinesReport(com.selnoto.touchscreen.ui.Report report) {
        ArrayList<ArrayList<String>> allLines = new ArrayList<>();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage  response = FormManager.WSSERVICE.postRequest("/ui/store/report", report);
            Mappable mappable = response.getMappable();
            if(mappable instanceof com.selnoto.touchscreen.ui.Report) {
                com.selnoto.touchscreen.ui.Report result = (com.selnoto.touchscreen.ui.Report) mappable;
                if(result.getLines() != null) {
                    allLines = result.getLines();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        return allLines;
    }

    /**
     * Any report selection enables View, even before a group is chosen.
     */
    @Override
    public void selectChanged(SelnotoButton button) {
        viewButton.setEnabled(true);
    }
}
