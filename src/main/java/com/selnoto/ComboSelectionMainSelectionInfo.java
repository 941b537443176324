/*
 * Builds a display line for one component of a combo, passing the combo, an optional announcer and
 * the component to Info.
 */
package com.selnoto;

import com.selnoto.util.Formatter;

public class ComboSelectionMainSelectionInfo extends Info {

	public ComboSelectionMainSelectionInfo(ComboSelection comboSelection, MainSelection mainSelection) {
		this(comboSelection, null, mainSelection);
	}

	public ComboSelectionMainSelectionInfo(ComboSelection comboSelection, Announcer announcer, MainSelection mainSelection) {
		super(comboSelection, announcer, mainSelection);
	}

	public String toString() {
		// Quantity 2 gives a "2 - " prefix; the announcer name is used when an announcer is set,
		// and a non-zero charge is appended in parentheses.
		long charge = selection.getCharge();
		return (selection.getQuantity() == 1 ? "" : selection.getQuantity() + " - ") + (announcer == null ? selection.getNameIncludingMultiplierAndPrefix() : selection.getAnnouncerNameIncludingMultiplierAndPrefix()) + (charge != 0 ? " (" + Formatter.formatAmount(charge) + ")" : ""); 
	}
}
