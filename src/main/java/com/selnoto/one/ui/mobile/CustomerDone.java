/*
 * Shows a "payment completed" screen with a large header, an ok icon and, when configured, a print
 * button for the order. A text-less button is layered on top, and tapping it ends the session.
 * This exit needs AuthKeypad authentication. It then checks in the checked-out order or passes the
 * stored check-in response to FormManager, and logs out when there is no stored response.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class CustomerDone extends Container {
	private final int margin;

	/**
	 * May be null; null means exit checks in the current checked-out order itself and then logs
	 * out.
	 */
	private final ResponseEventMessage checkInResponse;

	public CustomerDone(ResponseEventMessage checkInResponse, String orderId) {
		super(new LayeredLayout());

		margin = Utilities.getMargin();

		Container containerC = getContainer(orderId);

		// The button has no text or icon; the padding below gives it its size. It is wrapped in a
		// FlowLayout so it keeps its preferred size instead of stretching over the whole layer.
		PlainButton done = new PlainButton();

		// Padding is 5% of the display width on each side, so a 1080 px display gives 54 px of
		// padding and a touch area about 108 px wide.
		int spacing = Math.round(Display.getInstance().getDisplayWidth() * .05f);

		done.addActionListener(e -> exit());
		done.getAllStyles().setPadding(spacing, spacing, spacing, spacing);
		done.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
		// Without this, a button with no text or icon would not be shown.
		done.setShowEvenIfBlank(true);

		getAllStyles().setBgColor(0x1c056);
		getAllStyles().setBgTransparency(255);

		addAll(containerC, FlowLayout.encloseIn(done));

		this.checkInResponse = checkInResponse;
	}

	private Container getContainer(String orderId) {
		Container containerC = new Container(new BorderLayout());

		Container containerY = new Container(BoxLayout.yCenter());
		SpanLabel header = new SpanLabel(Selnoto.getResourceBundle().getString("PAYMENT_COMPLETED").toUpperCase());
		Label icon = new Label(Utilities.getIcon("ok", 0xffffff, Configuration.getLargeFontSize() * 2f));

		header.getTextAllStyles().setAlignment(Component.CENTER);
		header.getTextAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 2, "MainBold"));
		header.getTextAllStyles().setFgColor(0xffffff);

		icon.getAllStyles().setAlignment(Component.CENTER);

		containerY.addAll(header, icon);

		containerC.add(BorderLayout.CENTER, containerY);

		// The print button is added only when CUSTOMER_PAYMENT_PRINT_BUTTON is true; it prints the
		// order whose id was passed to the constructor.
		if (Configuration.getBooleanParam("CUSTOMER_PAYMENT_PRINT_BUTTON")) {
			SelnotoButton printButton = SelnotoButton.Builder
					.print()
					.setBgColor(0x890c7)
					.addActionListener(e -> FormManager.printOrder(orderId))
					.build();
			printButton.getAllStyles().setMarginTop(margin);
			containerY.add(BoxLayout.encloseXCenter(printButton));
		}
		return containerC;
	}

	private void exit() {
		// A null result from authenticate leaves the screen in place with nothing done.
		if (AuthKeypad.authenticate() != null) {
			// With a checked-out order and no stored response, the order is checked in. In every
			// other case, including a null response with no checked-out order, the stored response
			// goes to handleCheckInResponse.
			if (FormManager.getCheckedOutOrder() != null && checkInResponse == null) {
				FormManager.checkInOrder();
			} else {
				FormManager.handleCheckInResponse(checkInResponse, true);
			}

			// Logout happens only when no check-in response was passed in.
			if (checkInResponse == null) {
				FormManager.logout();
			}
		}
	}

}
