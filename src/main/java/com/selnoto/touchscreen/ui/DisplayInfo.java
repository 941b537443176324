/*
 * Collects display settings for a secondary order-detail screen from Configuration and the store's
 * parameters, and converts them to and from maps through MappingFactory. The order-based
 * constructor reads each setting once and builds up to five URL Quadrants for the compass
 * positions. It then places a Quadrant holding the current order at the configured position,
 * overwriting any URL quadrant already there. write emits each scalar under its field name and
 * nests each non-null Quadrant's own map, and read consumes the same keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;

import java.util.Map;

public class DisplayInfo extends MappableAdapter {

    /**
     * Each of the five position fields is null when no quadrant was configured or mapped for it,
     * and write then omits its key.
     */
    private Quadrant north;

    private Quadrant east;

    private Quadrant south;

    private Quadrant west;

    private Quadrant center;

    private String dpLabelCash;

    private String dpLabelCard;

    private String locale;

    /**
     * Null when the one-argument constructor is used; the order constructor also gives
     * qrCodeHeight a default of 100.
     */
    private String qrCodeContent;

    private int qrCodeHeight;

    /**
     * Integer rather than int, so unlike the other numeric settings it can hold null.
     */
    private Integer bgColor;

    private int scaleDecimalPoints;

    private int fontSize;

    private int buttonFontSize;

    private int orderDetailFontSize;

    private int totalsFontSize;

    private int largeFontSize;

    private int minButtonHeight;

    private boolean useGratuity;

    private boolean showAmountDueOnly;

    private boolean courseView;

    private boolean seatView;

    /**
     * Leaves every field at its Java default, so read must fill it from a map.
     */
    public DisplayInfo() {}

    /**
     * Same as the two-argument constructor with no QR code content.
     */
    public DisplayInfo(CustomerOrder order) {
        this(order, null);
    }

    /**
     * Settings are copied into fields here, so a later configuration change does not reach an
     * instance already built; order may be null.
     */
    public DisplayInfo(CustomerOrder order, String qrCodeContent) {

        String orderQuadrant = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_ORDER_QUADRANT", "CENTER");
        String dpLabelCash = Configuration.getParam("DP_LABEL_CASH");
        String dpLabelCard = Configuration.getParam("DP_LABEL_CARD");
        // A blank label is stored as null, the same as a missing parameter.
        this.dpLabelCash = dpLabelCash == null || dpLabelCash.isEmpty() ? null : dpLabelCash;
        this.dpLabelCard = dpLabelCard == null || dpLabelCard.isEmpty() ? null : dpLabelCard;
        bgColor = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR", 20);

        scaleDecimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
        // Each font size falls back to 20 when its parameter is absent.
        fontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", 20);
        buttonFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", 20);
        orderDetailFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", 20);
        totalsFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE", 20);

        // These two values come from Configuration's own accessors rather than from named
        // parameters.
        largeFontSize = Configuration.getLargeFontSize();
        minButtonHeight = Configuration.getMinButtonHeight();

        // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing (null) or
        // any other store value turns the flag off.
        this.useGratuity = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));

        showAmountDueOnly = Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"));

        courseView = Boolean.parseBoolean(Manager.getStore().getParam("COURSE_VIEW"));
        seatView = Boolean.parseBoolean(Manager.getStore().getParam("SEAT_VIEW"));

        // A null URL leaves that position empty unless the order quadrant below is placed there.
        String north = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_NORTH_URL");
        String east = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_EAST_URL");
        String south = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_URL");
        String west = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_WEST_URL");
        String center = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_CENTER_URL");

        this.qrCodeContent = qrCodeContent;
        this.qrCodeHeight = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_QR_CODE_HEIGHT", 100);

        if (north != null) {
            this.north = new Quadrant(north);
            // -1 is passed as the default when the position has no percentage parameter.
            this.north.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_NORTH_PERCENTAGE", -1));
        }

        if (east != null) {
            this.east = new Quadrant(east);
            this.east.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_EAST_PERCENTAGE", -1));
        }

        if (south != null) {
            this.south = new Quadrant(south);
            this.south.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_PERCENTAGE", -1));
        }

        if (west != null) {
            this.west = new Quadrant(west);
            this.west.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WEST_PERCENTAGE", -1));
        }

        if (center != null) {
            this.center = new Quadrant(center);
            this.center.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_CENTER_PERCENTAGE", -1));
        }

        // The order quadrant replaces any URL quadrant configured for the same position
        if (orderQuadrant != null) {
            // With no order an empty Order is shown, so the order quadrant is still created and
            // placed.
            Quadrant quadrant = new Quadrant(order == null ? new Order() : new Order(Manager.getStore(), order, null));
            // Matching ignores case, so "south" replaces any SOUTH URL quadrant; a value that
            // matches no case leaves the new quadrant unused and every URL quadrant untouched.
            switch (orderQuadrant.toUpperCase()) {
                case "NORTH":
                    this.north = quadrant;
                    // The percentage is read again because the replacing quadrant is a new object
                    // that lacks it.
                    quadrant.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_NORTH_PERCENTAGE", -1));
                    break;

                case "EAST":
                    this.east = quadrant;
                    quadrant.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_EAST_PERCENTAGE", -1));
                    break;

                case "SOUTH":
                    this.south = quadrant;
                    quadrant.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_PERCENTAGE", -1));
                    break;

                case "WEST":
                    this.west = quadrant;
                    quadrant.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WEST_PERCENTAGE", -1));
                    break;

                case "CENTER":
                    this.center = quadrant;
                    quadrant.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_CENTER_PERCENTAGE", -1));
                    break;
            }
        }
    }

    /**
     * Scalar keys are applied unconditionally. A quadrant is replaced only when its key holds a
     * nested Map, so an absent or non-map value keeps whatever quadrant the instance already had.
     */
    public void read(MappingFactory f, Map m) throws Exception{

        // Superclass fields are restored first, before this class's keys.
        super.read(f, m);

        setLocale(f.getString(m, "locale"));
        setDpLabelCash(f.getString(m, "dpLabelCash"));
        setDpLabelCard(f.getString(m, "dpLabelCard"));

        setQrCodeContent(f.getString(m, "qrCodeContent"));
        setQrCodeHeight(f.getInteger(m, "qrCodeHeight"));

        setBgColor(f.getInteger(m, "bgColor"));

        setScaleDecimalPoints(f.getInteger(m, "scaleDecimalPoints"));
        setFontSize(f.getInteger(m, "fontSize"));
        setButtonFontSize(f.getInteger(m, "buttonFontSize"));
        setOrderDetailFontSize(f.getInteger(m, "orderDetailFontSize"));
        setTotalsFontSize(f.getInteger(m, "totalsFontSize"));
        setLargeFontSize(f.getInteger(m, "largeFontSize"));
        setMinButtonHeight(f.getInteger(m, "minButtonHeight"));

        setShowAmountDueOnly(f.getBoolean(m, "showAmountDueOnly"));
        setUseGratuity(f.getBoolean(m, "useGratuity"));
        setCourseView(f.getBoolean(m, "courseView"));
        setSeatView(f.getBoolean(m, "seatView"));

        // Each nested map is turned into a fresh Quadrant by the factory rather than merged into
        // the existing one.
        if (m.get("north") instanceof Map) setNorth(f.create(Quadrant.class, (Map)m.get("north")));
        if (m.get("east") instanceof Map) setEast(f.create(Quadrant.class,  (Map)m.get("east")));
        if (m.get("south") instanceof Map) setSouth(f.create(Quadrant.class,(Map)m.get("south")));
        if (m.get("west") instanceof Map) setWest(f.create(Quadrant.class,  (Map)m.get("west")));
        if (m.get("center") instanceof Map) setCenter(f.create(Quadrant.class, (Map)m.get("center")));

    }

    /**
     * Builds on the superclass map and adds one key per field, using the names that read looks up.
     */
    public Map write(MappingFactory f, boolean deep) {

        Map m = super.write(f, deep);

        f.put(m,"locale",getLocale());
        f.put(m,"dpLabelCash",getDpLabelCash());
        f.put(m,"dpLabelCard",getDpLabelCard());

        f.put(m,"qrCodeContent",getQrCodeContent());
        f.put(m,"qrCodeHeight",getQrCodeHeight());

        f.put(m,"bgColor",getBgColor());

        f.put(m,"scaleDecimalPoints",getScaleDecimalPoints());
        f.put(m,"fontSize",getFontSize());
        f.put(m,"buttonFontSize",getButtonFontSize());
        f.put(m,"orderDetailFontSize",getOrderDetailFontSize());
        f.put(m,"totalsFontSize",getTotalsFontSize());
        f.put(m,"largeFontSize",getLargeFontSize());
        f.put(m,"minButtonHeight",getMinButtonHeight());

        // Stored under "useGratuity", the same key that read passes to setUseGratuity.
        f.put(m,"useGratuity",useGratuity());
        f.put(m,"showAmountDueOnly",isShowAmountDueOnly());
        f.put(m,"courseView",isCourseView());
        f.put(m,"seatView",isSeatView());

        // Quadrants are nested as their own maps with the same deep flag, and a null position
        // produces no key at all.
        if(getNorth()!=null) {
            m.put("north", getNorth().write(f, deep));
        }

        if(getEast()!=null) {
            m.put("east", getEast().write(f, deep));
        }

        if(getSouth()!=null) {
            m.put("south", getSouth().write(f,deep));
        }

        if(getWest()!=null) {
            m.put("west", getWest().write(f,deep));
        }

        if(getCenter()!=null) {
            m.put("center",getCenter().write(f,deep));
        }

        return m;
    }

    public Quadrant getNorth() {
        return north;
    }

    public void setNorth(Quadrant north) {
        this.north = north;
    }

    public Quadrant getEast() {
        return east;
    }

    public void setEast(Quadrant east) {
        this.east = east;
    }

    public Quadrant getSouth() {
        return south;
    }

    public void setSouth(Quadrant south) {
        this.south = south;
    }

    public Quadrant getWest() {
        return west;
    }

    public void setWest(Quadrant west) {
        this.west = west;
    }

    public Quadrant getCenter() {
        return center;
    }

    public void setCenter(Quadrant center) {
        this.center = center;
    }

    public String getDpLabelCash() {
        return dpLabelCash;
    }

    public void setDpLabelCash(String dpLabelCash) {
        this.dpLabelCash = dpLabelCash;
    }

    public String getDpLabelCard() {
        return dpLabelCard;
    }

    public void setDpLabelCard(String dpLabelCard) {
        this.dpLabelCard = dpLabelCard;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public int getQrCodeHeight() {
        return qrCodeHeight;
    }

    public void setQrCodeHeight(int qrCodeHeight) {
        this.qrCodeHeight = qrCodeHeight;
    }

    public Integer getBgColor() {
        return bgColor;
    }

    public void setBgColor(Integer bgColor) {
        this.bgColor = bgColor;
    }

    public int getScaleDecimalPoints() {
        return scaleDecimalPoints;
    }

    public void setScaleDecimalPoints(int scaleDecimalPoints) {
        this.scaleDecimalPoints = scaleDecimalPoints;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getButtonFontSize() {
        return buttonFontSize;
    }

    public void setButtonFontSize(int buttonFontSize) {
        this.buttonFontSize = buttonFontSize;
    }

    public int getOrderDetailFontSize() {
        return orderDetailFontSize;
    }

    public void setOrderDetailFontSize(int orderDetailFontSize) {
        this.orderDetailFontSize = orderDetailFontSize;
    }

    public int getTotalsFontSize() {
        return totalsFontSize;
    }

    public void setTotalsFontSize(int totalsFontSize) {
        this.totalsFontSize = totalsFontSize;
    }

    public int getLargeFontSize() {
        return largeFontSize;
    }

    public void setLargeFontSize(int largeFontSize) {
        this.largeFontSize = largeFontSize;
    }

    public int getMinButtonHeight() {
        return minButtonHeight;
    }

    public void setMinButtonHeight(int minButtonHeight) {
        this.minButtonHeight = minButtonHeight;
    }

    /**
     * Unlike the other boolean getters it has no is prefix, and write calls it directly.
     */
    public boolean useGratuity() {
        return useGratuity;
    }

    public void setUseGratuity(boolean useGratuity) {
        this.useGratuity = useGratuity;
    }

    public boolean isShowAmountDueOnly() {
        return showAmountDueOnly;
    }

    public void setShowAmountDueOnly(boolean showAmountDueOnly) {
        this.showAmountDueOnly = showAmountDueOnly;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }
}
