/*
 * Builds one display line for a kitchen video display from an order selection at a given announcer
 * status, then serializes that line to and from a map. The constructor composes the label text and
 * copies quantity and voided counts. It derives two timestamps, one for when the selection was
 * announced and one for when its current status began. It also collects the other enabled kitchen
 * displays that show the same selection. Background and font colors depend on whether the line is
 * fully voided, whether the order backup manager reports the selection or its selection group as
 * changed, and on the status code that getColor maps.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.AnnouncerStatus;
import com.selnoto.KitchenDisplay;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.util.ColorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class KVDLineItem extends MappableAdapter {

    protected String name;
    protected String orderName;
    protected int quantity;
    protected int voided;
    protected String fontColor;
    protected String backgroundColor;
    protected boolean italic;
    protected boolean bold;
    protected boolean deleted;
    protected boolean usesScale;

    /**
     * announced is null when no matching announcer status exists. currentStatus is the start of
     * the latest unbroken run of the current status.
     */
    protected Date announced;
    protected Date currentStatus;
    /**
     * Other kitchen displays that also show this selection. It stays null when there are none and
     * is serialized as a list of display ids.
     */
    protected ArrayList<KitchenDisplay> dependencies;

    public KVDLineItem(Store store, KitchenDisplay kitchenDisplay, Selection selection, AnnouncerStatus announcerStatus, ArrayList<Selection> updatedList, int defaultBg) {
        // The backup manager is taken from the first managed order for the order's remote id. It
        // stays null when the KVD manager tracks no orders for that id.
        Vector kvdOrders = Manager.getKVDManager().getManagedOrders(selection.getOrder().getRemoteId());
        OrderBackupManager orderBackupManager = kvdOrders == null ? null : ((KVDManager.ManagedOrder) Manager.getKVDManager().getManagedOrders(selection.getOrder().getRemoteId()).firstElement()).getOrderBackupManager();
        
        // Non-main selections, such as sides, are indented by two spaces in the label.
        String prefix = selection instanceof MainSelection ? "" : "  ";
        String description = selection.getPreparationString();
        // The lookup with the extra argument 1 supplies the announced time. lastStatus, below, is
        // the latest status at this level.
        AnnouncerStatus readyAnnouncerStatus = kitchenDisplay.getLatestAnnouncerStatus(selection, announcerStatus.getLevel(), 1);
        AnnouncerStatus lastStatus = kitchenDisplay.getLatestAnnouncerStatus(selection, announcerStatus.getLevel());
        // Walk back to the earliest status in the unbroken run matching the latest status
        AnnouncerStatus lastStatus2Go = null;
        // Example: with statuses oldest to newest as A(2), B(3), C(3), D(3) and D latest, the walk
        // reaches B. currentStatus then becomes B's time, when status 3 began. If D's predecessor
        // has a different status, lastStatus2Go stays null and D's own time is used.
        if(kitchenDisplay.getPreviousAnnouncerStatus(lastStatus) != null && kitchenDisplay.getPreviousAnnouncerStatus(lastStatus).getStatus() == lastStatus.getStatus()){
            lastStatus2Go = kitchenDisplay.getPreviousAnnouncerStatus(lastStatus);
            while(lastStatus2Go != null && lastStatus2Go.getStatus() == lastStatus.getStatus()){
                AnnouncerStatus ann = lastStatus2Go;
                lastStatus2Go = kitchenDisplay.getPreviousAnnouncerStatus(lastStatus2Go);
                if(lastStatus2Go == null || lastStatus2Go.getStatus() != lastStatus.getStatus()){
                    lastStatus2Go = ann;
                    break;
                }
            }
        }

        // The free-text description is appended after the preparation string: "no onion" plus
        // "extra hot" gives "no onion, extra hot". The comma is added only when both are
        // non-empty.
        if (selection.getDescription() != null && selection.getDescription().length() > 0) {
            description = description + (description.length() == 0 ? "" : ", ") + selection.getDescription();
        }

        // The label reads prefix, announcer name, then " - " and the description when one exists,
        // for example "  Fries - no salt".
        this.name = prefix + selection.getAnnouncerNameIncludingMultiplierAndPrefix() + (description.length() == 0 ? "" : " - ") + description;
        this.orderName = selection.getOrder().getName();
        this.quantity = announcerStatus.getQuantity();
        this.usesScale = selection.usesScale(store);
        this.voided = announcerStatus.getVoided();
        this.announced = readyAnnouncerStatus != null?new Date(readyAnnouncerStatus.getLocalCreated()):null;
        this.currentStatus = new Date(lastStatus2Go == null?lastStatus.getLocalCreated():lastStatus2Go.getLocalCreated());
        
        // Any display other than this one qualifies when it is not disabled and belongsToAnnouncer
        // accepts the selection.
        for (KitchenDisplay display : store.getKitchenDisplays()){
            if(!display.isDisabled() && !display.equals(kitchenDisplay) && display.belongsToAnnouncer(store, selection)){
                if (getDependencies() == null) {
                    setDependencies(new ArrayList<KitchenDisplay>());
                }
                getDependencies().add(display);
            }
        }

        // A fully voided line, where quantity equals voided (for example 2 and 2), gets the
        // removed color with black text. This is the only branch that sets fontColor.
        if(announcerStatus.getQuantity() == announcerStatus.getVoided()){
            this.setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_REMOVED));
            this.setFontColor("000000");
        }else{
            // Colors below are set only when a backup manager exists and has an order set.
            // Otherwise the background stays null.
            if(orderBackupManager != null && orderBackupManager.isOrderSet()){
            boolean updated = orderBackupManager.isUpdated(selection, true, true, true, true, true, true,
                            true, true, true);
            if (updated) {
                updatedList.add(selection);
                setBackgroundColor(announcerStatus.getStatus(), defaultBg);
            } else {
                // A selection that is not itself updated still counts as updated when any
                // selection in its selection group is. The loop stops at the first updated one.
                if (selection.hasSelectionGroupRemoteId()) {
                    Vector<MainSelection> selections = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());

                    if (selections != null) {
                        Enumeration<MainSelection> selectionList = selections.elements();
                        while (selectionList.hasMoreElements() && !updated) {
                            Selection localSelection = selectionList.nextElement();
                            if (orderBackupManager.isUpdated(
                                    localSelection, true, true, true, true, true, true,
                                    true, true, true)) {
                                updated = true;
                            }
                        }
                    }
                }

                if (updated) {
                    updatedList.add(selection);
                    this.setBackgroundColor(announcerStatus.getStatus(), defaultBg);
                } else {
                    // Unchanged lines get the plain status color for statuses 2, 4 and 5. Any
                    // other status, including 3, leaves the background unset.
                    if (announcerStatus.getStatus() == 4 || announcerStatus.getStatus() == 5 || announcerStatus.getStatus() == 2) {
                        Integer color = KVDLineItem.getColor(announcerStatus);
                        if(color != null){
                            this.setBackgroundColor(ColorUtils.getHexName(color));
                        }
                    }
                }
            }
            }
        }
    }
    
    /**
     * Delegates to the int overload using the status code.
     */
    public static Integer getColor(AnnouncerStatus announcerStatus){
        return KVDLineItem.getColor(announcerStatus.getStatus());
    }
    
    /**
     * Maps 2 to preparing, 3 to ready, and 4 and 5 to bumped. Any other code returns null, which
     * callers treat as no status color.
     */
    public static Integer getColor(int status){
        switch (status) {
            case 2:
                return CustomerOrder.COLOR_PREPARING;
            case 3:
                return CustomerOrder.COLOR_READY;
            case 4:
            case 5:
                return CustomerOrder.COLOR_BUMPED;
        }
        
        return null;
    }

    /**
     * Used for updated lines. For statuses 2, 4 and 5 the status color is blended with the default
     * background, and every other status gets the default background alone.
     */
    private void setBackgroundColor(int status, int defaultBg){
        if (status == 4 || status == 5 || status == 2) {
            Integer color = KVDLineItem.getColor(status);
            if(color != null){
                this.setBackgroundColor(ColorUtils.getHexName(ColorUtils.blend(color, defaultBg)));
            }else{
                this.setBackgroundColor(ColorUtils.getHexName(defaultBg));
            }
        }else{
            this.setBackgroundColor(ColorUtils.getHexName(defaultBg));
        }
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setName(factory.getString(map, "name"));
        setOrderName(factory.getString(map, "orderName"));
        setQuantity(factory.getInteger(map, "quantity"));
        setVoided(factory.getInteger(map, "voided"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setItalic(factory.getBoolean(map, "italic"));
        setBold(factory.getBoolean(map, "bold"));
        setDeleted(factory.getBoolean(map, "deleted"));
        setUsesScale(factory.getBoolean(map, "usesScale"));
        setAnnounced(factory.getDate(map, "announced"));
        setCurrentStatus(factory.getDate(map, "currentStatus"));
        // Each string is looked up by the factory as a touchscreen KitchenDisplay. The list is
        // created on the first entry, so it stays null when the key is absent or the list is
        // empty.
        if (map.get("dependencies") != null) {
            for (String child : (ArrayList<String>) map.get("dependencies")) {
                if (getDependencies() == null) {
                    setDependencies(new ArrayList<KitchenDisplay>());
                }
                KitchenDisplay dependant = factory.get(com.selnoto.touchscreen.KitchenDisplay.class, child);
                getDependencies().add(dependant);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean children) {
        Map map = super.write(factory, children);

        factory.put(map, "name", getName());
        factory.put(map, "orderName", getOrderName());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "voided", getVoided());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "italic", isItalic());
        factory.put(map, "bold", isBold());
        factory.put(map, "deleted", isDeleted());
        factory.put(map, "usesScale", usesScale());
        factory.put(map, "announced", getAnnounced());
        factory.put(map, "currentStatus", getCurrentStatus());
        // Dependencies are written as decimal id strings, which is the form read resolves back
        // into displays. An empty list is omitted.
        if (getDependencies() != null && !getDependencies().isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("dependencies", list);
            for (KitchenDisplay dependant : getDependencies()) {
                list.add(Long.toString(dependant.getId()));
            }
        }
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getVoided() {
        return voided;
    }

    public void setVoided(int voided) {
        this.voided = voided;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    
    public boolean usesScale() {
        return usesScale;
    }

    public void setUsesScale(boolean usesScale) {
        this.usesScale = usesScale;
    }

    public Date getAnnounced() {
        return announced;
    }

    public void setAnnounced(Date announced) {
        this.announced = announced;
    }

    public Date getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(Date currentStatus) {
        this.currentStatus = currentStatus;
    }

    public ArrayList<KitchenDisplay> getDependencies() {
        return dependencies;
    }

    public void setDependencies(ArrayList<KitchenDisplay> dependencies) {
        this.dependencies = dependencies;
    }
}
