/*
 * Holds one discount line for display: a remote id, a name, a signed charge and optional font and
 * background colors. An instance is either built from a CustomerOrderDiscount or filled from a map
 * through MappingFactory. The constructor negates the discount amount into the charge. It sets a
 * highlight background only when the backup manager reports the discount as updated. read and
 * write handle the same five keys after delegating to MappableAdapter.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.ColorUtils;
import com.selnoto.Store;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.OrderBackupManager;

import java.util.Map;

public class Discount extends MappableAdapter {

	protected String remoteId;
	protected String name;
	/**
	 * Signed amount; the constructor stores the negated discount amount, so an amount of 500
	 * becomes a charge of -500.
	 */
	protected long charge;
	protected String fontColor;
	protected String backgroundColor;

	public Discount() {}

	/**
	 * store and discount must be non-null because both are dereferenced; orderBackupManager may be
	 * null, which leaves the background unset.
	 */
	public Discount(Store store, OrderBackupManager orderBackupManager, CustomerOrderDiscount discount) {
		// The store parameter wins when present; otherwise the fallback is the hex name of a fixed
		// integer from ColorUtils.
		String highlightColor = (store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? ColorUtils.getHexName(16777164) : store.getParam("CHANGED_ITEM_BACKGROUND_COLOR"));
		setRemoteId(discount.getRemoteId());
		setName(discount.getName());
		setCharge(-discount.getAmount());
		// The null check comes first so the other calls are skipped when there is no manager;
		// fontColor is never set on this path.
		if (orderBackupManager != null && orderBackupManager.isOrderSet() && orderBackupManager.isUpdated(discount)) {
			setBackgroundColor(highlightColor);
		}
	}

	/**
	 * Keys must match those in write so a written map reads back into the same fields.
	 */
	public void read(MappingFactory mf, Map contents) throws Exception {
		super.read(mf,contents);
		setRemoteId(mf.getString(contents, "remoteId"));
		setName(mf.getString(contents, "name"));
		setCharge(mf.getLong(contents, "charge"));
		setFontColor(mf.getString(contents, "fontColor"));
		setBackgroundColor(mf.getString(contents, "backgroundColor"));
	}

	public Map write(MappingFactory mf, boolean shallow) {
		Map contents = super.write(mf, shallow);
		mf.put(contents, "remoteId", getRemoteId());
		mf.put(contents, "name", getName());
		mf.put(contents, "charge", getCharge());
		mf.put(contents, "fontColor", getFontColor());
		mf.put(contents, "backgroundColor", getBackgroundColor());
		return contents;
	}

	/**
	 * @return the remoteId
	 */
	public String getRemoteId() {
		return remoteId;
	}

	/**
	 * @param remoteId the remoteId to set
	 */
	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the charge
	 */
	public long getCharge() {
		return charge;
	}

	/**
	 * @param charge the charge to set
	 */
	public void setCharge(long charge) {
		this.charge = charge;
	}

	/**
	 * @return the fontColor
	 */
	public String getFontColor() {
		return fontColor;
	}

	/**
	 * @param fontColor the fontColor to set
	 */
	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	/**
	 * @return the backgroundColor
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
