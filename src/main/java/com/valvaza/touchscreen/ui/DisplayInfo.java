/*
 * Gathers layout and display settings for a secondary order-detail screen into one serializable
 * object. The constructor reads font sizes, colors, QR code height and flags from Configuration
 * and store parameters. It then builds a Quadrant for each of the five regions whose URL parameter
 * is set. Finally it places the order view into the region named by
 * TS_SECONDARY_ORDER_DETAIL_ORDER_QUADRANT, replacing any URL quadrant already there. read and
 * write move every field through MappingFactory, with each region nested as its own map and
 * skipped when null.
 */
package com.valvaza.touchscreen.ui;

import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Manager;

import java.util.Map;

public class DisplayInfo extends MappableAdapter {

	/**
	 * Each region stays null unless its URL is configured or it receives the order view; write
	 * omits null regions.
	 */
	private Quadrant north;
	private Quadrant east;
	private Quadrant south;
	private Quadrant west;
	private Quadrant center;
	/**
	 * Only set through read or its setter; the configuring constructor leaves it null.
	 */
	private String locale;
	private String qrCodeContent;
	private int qrCodeHeight;
	/**
	 * Boxed, unlike the other numeric settings, so it is declared as the nullable Integer type.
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

	public DisplayInfo() {}

	/**
	 * Same as the two-argument form with no QR code content.
	 */
	public DisplayInfo(CustomerOrder order) {
		this(order, null);
	}

	public DisplayInfo(CustomerOrder order, String qrCodeContent) {
		// Defaults to CENTER, so the order view goes to the center region unless configured
		// otherwise.
		String orderQuadrant = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_ORDER_QUADRANT", "CENTER");
		bgColor = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR", 20);
		scaleDecimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
		fontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", 20);
		buttonFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", 20);
		orderDetailFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", 20);
		totalsFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE", 20);
		largeFontSize = Configuration.getLargeFontSize();
		minButtonHeight = Configuration.getMinButtonHeight();
		// Boolean.parseBoolean yields true only for "true" in any case; a missing or other value
		// gives false.
		useGratuity = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));
		showAmountDueOnly = Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"));
		courseView = Boolean.parseBoolean(Manager.getStore().getParam("COURSE_VIEW"));
		seatView = Boolean.parseBoolean(Manager.getStore().getParam("SEAT_VIEW"));

		// These URL parameters have no default; a null result leaves that region empty.
		String northConfig = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_NORTH_URL");
		String eastConfig = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_EAST_URL");
		String southConfig = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_URL");
		String westConfig = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_WEST_URL");
		String centerConfig = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_CENTER_URL");

		this.qrCodeContent = qrCodeContent;
		// Falls back to 100 when the parameter is not set.
		this.qrCodeHeight = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_QR_CODE_HEIGHT", 100);

		if (northConfig != null) {
			setNorth(new Quadrant(northConfig));
			// A percentage of -1 is stored when the region's percentage parameter is absent.
			getNorth().setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_NORTH_PERCENTAGE", -1));
		}
		if (eastConfig != null) {
			setEast(new Quadrant(eastConfig));
			getEast().setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_EAST_PERCENTAGE", -1));
		}
		if (southConfig != null) {
			setSouth(new Quadrant(southConfig));
			getSouth().setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_PERCENTAGE", -1));
		}
		if (westConfig != null) {
			setWest(new Quadrant(westConfig));
			getWest().setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WEST_PERCENTAGE", -1));
		}
		if (centerConfig != null) {
			setCenter(new Quadrant(centerConfig));
			getCenter().setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_CENTER_PERCENTAGE", -1));
		}

		// Runs after the URL regions are built, so the order view overwrites a URL quadrant in the
		// same region.
		if (orderQuadrant != null) {
			// A null order still yields a Quadrant, holding an empty Order; otherwise the Order is
			// built from the store and the customer order.
			Quadrant part = new Quadrant(order == null ? new Order() : new Order(Manager.getStore(), order, null));
			// Upper-casing lets "center" match CENTER; a value outside the five names, such as
			// "TOP", leaves part attached to no region, so the order is not shown.
			switch (orderQuadrant.toUpperCase()) {
				case "NORTH":
					setNorth(part);
					// Setting the percentage after attaching is fine because the field holds the
					// same Quadrant object.
					part.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_NORTH_PERCENTAGE", -1));
					break;
				case "EAST":
					setEast(part);
					part.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_EAST_PERCENTAGE", -1));
					break;
				case "SOUTH":
					setSouth(part);
					part.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_PERCENTAGE", -1));
					break;
				case "WEST":
					setWest(part);
					part.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WEST_PERCENTAGE", -1));
					break;
				case "CENTER":
					setCenter(part);
					part.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_CENTER_PERCENTAGE", -1));
					break;
			}
		}
	}

	@Override
	public void read(MappingFactory mf, Map contents) throws Exception {
		super.read(mf, contents);
		setLocale(mf.getString(contents, "locale"));
		setQrCodeContent(mf.getString(contents, "qrCodeContent"));
		setQrCodeHeight(mf.getInteger(contents, "qrCodeHeight"));
		setBgColor(mf.getInteger(contents, "bgColor"));
		setScaleDecimalPoints(mf.getInteger(contents, "scaleDecimalPoints"));
		setFontSize(mf.getInteger(contents, "fontSize"));
		setButtonFontSize(mf.getInteger(contents, "buttonFontSize"));
		setOrderDetailFontSize(mf.getInteger(contents, "orderDetailFontSize"));
		setTotalsFontSize(mf.getInteger(contents, "totalsFontSize"));
		setLargeFontSize(mf.getInteger(contents, "largeFontSize"));
		setMinButtonHeight(mf.getInteger(contents, "minButtonHeight"));
		setShowAmountDueOnly(mf.getBoolean(contents, "showAmountDueOnly"));
		setUseGratuity(mf.getBoolean(contents, "useGratuity"));
		setCourseView(mf.getBoolean(contents, "courseView"));
		setSeatView(mf.getBoolean(contents, "seatView"));
		// instanceof is also false for a missing key or null, so an existing region keeps its
		// value in those cases.
		if (contents.get("north") instanceof Map) {
			setNorth((Quadrant) mf.create(Quadrant.class, (Map) contents.get("north")));
		}
		if (contents.get("east") instanceof Map) {
			setEast((Quadrant) mf.create(Quadrant.class, (Map) contents.get("east")));
		}
		if (contents.get("south") instanceof Map) {
			setSouth((Quadrant) mf.create(Quadrant.class, (Map) contents.get("south")));
		}
		if (contents.get("west") instanceof Map) {
			setWest((Quadrant) mf.create(Quadrant.class, (Map) contents.get("west")));
		}
		if (contents.get("center") instanceof Map) {
			setCenter((Quadrant) mf.create(Quadrant.class, (Map) contents.get("center")));
		}
	}

	@Override
	public Map write(MappingFactory mf, boolean full) {
		Map contents = super.write(mf, full);
		mf.put(contents, "locale", getLocale());
		mf.put(contents, "qrCodeContent", getQrCodeContent());
		mf.put(contents, "qrCodeHeight", getQrCodeHeight());
		mf.put(contents, "bgColor", getBgColor());
		mf.put(contents, "scaleDecimalPoints", getScaleDecimalPoints());
		mf.put(contents, "fontSize", getFontSize());
		mf.put(contents, "buttonFontSize", getButtonFontSize());
		mf.put(contents, "orderDetailFontSize", getOrderDetailFontSize());
		mf.put(contents, "totalsFontSize", getTotalsFontSize());
		mf.put(contents, "largeFontSize", getLargeFontSize());
		mf.put(contents, "minButtonHeight", getMinButtonHeight());
		// The key is useGratuity, matching read, while the getter lacks the "is" prefix used by
		// the other flags.
		mf.put(contents, "useGratuity", useGratuity());
		mf.put(contents, "showAmountDueOnly", isShowAmountDueOnly());
		mf.put(contents, "courseView", isCourseView());
		mf.put(contents, "seatView", isSeatView());
		if (getNorth() != null) {
			contents.put("north", getNorth().write(mf, full));
		}
		if (getEast() != null) {
			contents.put("east", getEast().write(mf, full));
		}
		if (getSouth() != null) {
			contents.put("south", getSouth().write(mf, full));
		}
		if (getWest() != null) {
			contents.put("west", getWest().write(mf, full));
		}
		if (getCenter() != null) {
			contents.put("center", getCenter().write(mf, full));
		}
		return contents;
	}

	/**
	 * @return the north
	 */
	public Quadrant getNorth() {
		return north;
	}

	/**
	 * @param north the north to set
	 */
	public void setNorth(Quadrant north) {
		this.north = north;
	}

	/**
	 * @return the east
	 */
	public Quadrant getEast() {
		return east;
	}

	/**
	 * @param east the east to set
	 */
	public void setEast(Quadrant east) {
		this.east = east;
	}

	/**
	 * @return the south
	 */
	public Quadrant getSouth() {
		return south;
	}

	/**
	 * @param south the south to set
	 */
	public void setSouth(Quadrant south) {
		this.south = south;
	}

	/**
	 * @return the west
	 */
	public Quadrant getWest() {
		return west;
	}

	/**
	 * @param west the west to set
	 */
	public void setWest(Quadrant west) {
		this.west = west;
	}

	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * @return the center
	 */
	public Quadrant getCenter() {
		return center;
	}

	/**
	 * @param center the center to set
	 */
	public void setCenter(Quadrant center) {
		this.center = center;
	}

	/**
	 * @return the qrCodeContent
	 */
	public String getQrCodeContent() {
		return qrCodeContent;
	}

	/**
	 * @param qrCodeContent the qrCodeContent to set
	 */
	public void setQrCodeContent(String qrCodeContent) {
		this.qrCodeContent = qrCodeContent;
	}

	/**
	 * @return the qrCodeHeight
	 */
	public int getQrCodeHeight() {
		return qrCodeHeight;
	}

	/**
	 * @param qrCodeHeight the qrCodeHeight to set
	 */
	public void setQrCodeHeight(int qrCodeHeight) {
		this.qrCodeHeight = qrCodeHeight;
	}

	/**
	 * @return the bgColor
	 */
	public Integer getBgColor() {
		return bgColor;
	}

	/**
	 * @param bgColor the bgColor to set
	 */
	public void setBgColor(Integer bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * @return the scaleDecimalPoints
	 */
	public int getScaleDecimalPoints() {
		return scaleDecimalPoints;
	}

	/**
	 * @param scaleDecimalPoints the scaleDecimalPoints to set
	 */
	public void setScaleDecimalPoints(int scaleDecimalPoints) {
		this.scaleDecimalPoints = scaleDecimalPoints;
	}

	/**
	 * @return the fontSize
	 */
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * @param fontSize the fontSize to set
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * @return the buttonFontSize
	 */
	public int getButtonFontSize() {
		return buttonFontSize;
	}

	/**
	 * @param buttonFontSize the buttonFontSize to set
	 */
	public void setButtonFontSize(int buttonFontSize) {
		this.buttonFontSize = buttonFontSize;
	}

	/**
	 * @return the orderDetailFontSize
	 */
	public int getOrderDetailFontSize() {
		return orderDetailFontSize;
	}

	/**
	 * @param orderDetailFontSize the orderDetailFontSize to set
	 */
	public void setOrderDetailFontSize(int orderDetailFontSize) {
		this.orderDetailFontSize = orderDetailFontSize;
	}

	/**
	 * @return the totalsFontSize
	 */
	public int getTotalsFontSize() {
		return totalsFontSize;
	}

	/**
	 * @param totalsFontSize the totalsFontSize to set
	 */
	public void setTotalsFontSize(int totalsFontSize) {
		this.totalsFontSize = totalsFontSize;
	}

	/**
	 * @return the largeFontSize
	 */
	public int getLargeFontSize() {
		return largeFontSize;
	}

	/**
	 * @param largeFontSize the largeFontSize to set
	 */
	public void setLargeFontSize(int largeFontSize) {
		this.largeFontSize = largeFontSize;
	}

	/**
	 * @return the minButtonHeight
	 */
	public int getMinButtonHeight() {
		return minButtonHeight;
	}

	/**
	 * @param minButtonHeight the minButtonHeight to set
	 */
	public void setMinButtonHeight(int minButtonHeight) {
		this.minButtonHeight = minButtonHeight;
	}

	/**
	 * Named without the "is" prefix; both read and write use this pair for the useGratuity key.
	 */
	public boolean useGratuity() {
		return useGratuity;
	}

	public void setUseGratuity(boolean g) {
		this.useGratuity = g;
	}

	public boolean isShowAmountDueOnly() {
		return showAmountDueOnly;
	}

	public void setShowAmountDueOnly(boolean w) {
		this.showAmountDueOnly = w;
	}

	public boolean isCourseView() {
		return courseView;
	}

	public void setCourseView(boolean w) {
		this.courseView = w;
	}

	public boolean isSeatView() {
		return seatView;
	}

	public void setSeatView(boolean w) {
		this.seatView = w;
	}

}
