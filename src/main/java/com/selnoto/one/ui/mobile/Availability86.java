/*
 * Panel shown inside a modal whose tabs switch between store messages, items marked 86 and
 * available items with their counts, all read from caches held by FormManager. Each tab sets the
 * mode and calls update(), which clears the scrolling center container and rebuilds it for that
 * mode. The constructor asks FormManager to refresh any cache that is empty and then renders.
 * While attached, the panel listens to the web service and re-renders on StoreChange events.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoTab;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.StoreChange;

public class Availability86 extends Container implements EventMessageListener {
	private final Font font;
	private final Container container;
	private static final int AVAILABLE = 1;
	private static final int NOT_AVAILABLE = 2;
	/**
	 * MESSAGES is 0, the default for an int field, so a panel opened with showAvailable false
	 * starts on messages without setting mode.
	 */
	private static final int MESSAGES = 0;

	private final int margin;
	private int mode;

	private Availability86(boolean showAvailable) {
		super(new BorderLayout());

		font = com.selnoto.one.ui.Utilities.font(Configuration.getMessageFontSize());
		container = new Container(BoxLayout.y());
		margin = com.selnoto.one.ui.Utilities.getMargin();

		SelnotoTab tabs = new SelnotoTab();
		Container bts = BoxLayout.encloseXCenter(SelnotoButton.Builder
				.ok()
				.addActionListener(e -> com.selnoto.one.ui.Utilities.close(this))
				.build());
		tabs.setName("AVAILABILITY_TABS");
		// The messages tab is added only when the panel is not opened for availability.
		if (!showAvailable) {
			tabs.add(Selnoto.getResourceBundle().getString("MESSAGES"), () -> messages());
		}
		tabs.add("86", () -> notAvailable());
		tabs.add(Selnoto.getResourceBundle().getString("AVAILABLE"), () -> available());
		tabs.setFontColor(com.selnoto.one.ui.Utilities.FONT_COLOR);

		container.setScrollableY(true);
		container.setScrollVisible(false);
		container.getAllStyles().setBgColor(0xffffff);
		container.getAllStyles().setBgTransparency(255);
		bts.getAllStyles().setMarginTop(margin);

		add(BorderLayout.NORTH, tabs);
		add(BorderLayout.CENTER, container);
		add(BorderLayout.SOUTH, bts);

		// A refresh is requested only when both availability lists are empty; a store with items
		// in either list skips it.
		if (FormManager.getAvailability().availability.isEmpty() && FormManager.getAvailability().notAvailable.isEmpty()) {
			FormManager.refreshAvailability();
		}

		// Messages are refreshed separately, and only when the cached list is empty.
		if (FormManager.getMessages().isEmpty()) {
			FormManager.refreshMessages();
		}

		if (showAvailable) {
			mode = AVAILABLE;
		}

		update();
	}

	private void messages() {
		mode = MESSAGES;
		update();
	}

	private void notAvailable() {
		mode = NOT_AVAILABLE;
		update();
	}

	private void available() {
		mode = AVAILABLE;
		update();
	}

	/**
	 * Rebuilds the whole list from the current cache each time, so a tab switch or a StoreChange
	 * reflects the latest data. revalidate at the end recomputes the layout for the new children.
	 */
	private void update() {
		container.removeAll();
		switch (mode) {
		case AVAILABLE:
			Availability availability = FormManager.getAvailability();
			// One table row per item, two columns: the count right-aligned on the left and the
			// name on the right. With 3 items this is a 3x2 grid filled row by row, count then
			// name.
			TableLayout tLayout = new TableLayout(availability.availability.size(), 2);
			tLayout.setGrowHorizontally(true);
			container.setLayout(tLayout);
			for (AvailabilityItem item : availability.availability) {
				Label available = new Label(Integer.toString(item.getAvailable()));
				Label name = new Label(item.getName());
				available.getAllStyles().setFont(font);
				available.getAllStyles().setFgColor(0xd5305a);
				available.getAllStyles().setAlignment(Component.RIGHT);
				name.getAllStyles().setFont(font);
				name.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
				// Codename One margins run top, bottom, left, right, so this puts a left gap
				// between the name and its count.
				name.getAllStyles().setMargin(0, 0, margin, 0);
				container.add(new TableLayout.Constraint().ha(Component.RIGHT).va(Component.TOP), available);
				container.add(new TableLayout.Constraint().va(Component.TOP), name);
			}
			break;

		case NOT_AVAILABLE:
			container.setLayout(BoxLayout.y());
			for (AvailabilityItem item : FormManager.getAvailability().notAvailable) {
				Label name = new Label(item.getName());
				name.getAllStyles().setFont(font);
				name.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
				container.add(name);
			}
			break;

		case MESSAGES:
			container.setLayout(BoxLayout.y());
			for (Message message : FormManager.getMessages()) {
				Label messageDescription = new Label(message.getDescription());
				messageDescription.getAllStyles().setFont(Utilities.font(Configuration.getMessageFontSize()));
				messageDescription.getAllStyles().setFgColor(Utilities.FONT_COLOR);
				container.add(messageDescription);
			}
			break;
		}
		revalidate();
	}

	@Override
	protected void initComponent() {
		super.initComponent();
		FormManager.WSSERVICE.addEventMessageListener(this);
	}

	@Override
	protected void deinitialize() {
		FormManager.WSSERVICE.removeEventMessageListener(this);
		super.deinitialize();
	}

	@Override
	public void fireEvent(EventMessage event) {
		if (event.getMappable() instanceof StoreChange) {
			Display.getInstance().callSerially(() -> update());
		}
	}

	public static void show(boolean showAvailable) {
		Availability86 availability = new Availability86(showAvailable);
		// The modal title follows the mode, AVAILABILITY or MESSAGES, using the resource bundle
		// key.
		Modal modal = new Modal(Selnoto.getResourceBundle().getString(showAvailable ? "AVAILABILITY" : "MESSAGES"), availability);
		modal.show(95, 95);
	}
}
