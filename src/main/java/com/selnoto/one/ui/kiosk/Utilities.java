/*
 * Holds kiosk colour constants and turns an order Selection tree into text, either as one
 * comma-separated line or as indented lines. Both forms walk a selection in the same order: its
 * comment, then its preparation names, then each sub-selection recursively. An empty selection
 * gives an empty string.
 */
package com.selnoto.one.ui.kiosk;

import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.List;

public class Utilities extends com.selnoto.one.ui.Utilities {
    public static final int KIOSK_DARK_BLUE = 0x0c0d34;
    public static final int KIOSK_GREY_BLUE = 0x275278;
    public static final int KIOSK_GREY_FONT = 0x86869a;
    public static final int KIOSK_LIGHT_BLUE = 0x50b9de;
    public static final int KIOSK_VERY_LIGHT_BLUE = 0x76cbe5;
    public static final int KIOSK_LIGHT_GREY = 0xD6D6DC;

    /**
     * Brackets alternate by depth because each recursion flips swap, while the bracket around a
     * sub's details uses the caller's own swap. Example with swap false: a comment "no ice" and a
     * sub "Fries" of quantity 2 with preparation "Salted" give "no ice, 2 - Fries (Salted)". A
     * quantity of 1 omits the "2 - " prefix, and a sub with no details gets no brackets.
     */
    public static String getSelectionDescription(Selection selection, boolean swap) {

        StringBuilder description = new StringBuilder();

        List<String> options = new ArrayList<>();
        if (selection.getComment() != null && !selection.getComment().isEmpty()) {
            options.add(selection.getComment());
        }

        if (selection.getPreparations() != null) {
            for (Preparation preparation : selection.getPreparations()) {
                options.add(preparation.getName());
            }
        }

        if (selection.getSelections() != null && !selection.getSelections().isEmpty()) {
            for (Selection sub : selection.getSelections()) {
                StringBuilder subSelectionDescription = new StringBuilder();
                String subSelectionDescriptionText = getSelectionDescription(sub, !swap);
                if (sub.getQuantity() > 1) {
                    subSelectionDescription.append(sub.getQuantity());
                    subSelectionDescription.append(" - ");
                }
                subSelectionDescription.append(sub.getName());
                if (!subSelectionDescriptionText.isEmpty()) {
                    subSelectionDescription.append(" ");
                    subSelectionDescription.append(swap ? "[" : "(");
                    subSelectionDescription.append(subSelectionDescriptionText);
                    subSelectionDescription.append(swap ? "]" : ")");
                }
                options.add(subSelectionDescription.toString());
            }
        }

        // Joins the parts with ", " and no trailing separator.
        if (!options.isEmpty()) {
            description.append(options.get(0));
            for (int optional = 1; optional < options.size(); optional++) {
                description.append(", ");
                description.append(options.get(optional));
            }
        }

        return description.toString();
    }

    public static String getSelectionDescriptionMultiline(Selection selection) {
        return getSelectionDescriptionMultiline(selection, "");
    }

    /**
     * Every line ends with "\n". A sub's name sits at the current indent, and its own details go
     * four spaces deeper. For example, "Fries" of quantity 2 with "Salted" at top level gives "2 -
     * Fries\n    Salted\n".
     */
    private static String getSelectionDescriptionMultiline(Selection selection, String indent) {

        StringBuilder description = new StringBuilder();

        if (selection.getComment() != null && !selection.getComment().isEmpty()) {
            description.append(indent).append(selection.getComment()).append("\n");
        }

        if (selection.getPreparations() != null) {
            for (Preparation preparation : selection.getPreparations()) {
                description.append(indent).append(preparation.getName()).append("\n");
            }
        }

        if (selection.getSelections() != null && !selection.getSelections().isEmpty()) {
            for (Selection sub : selection.getSelections()) {
                String subSelections = getSelectionDescriptionMultiline(sub, indent + "    ");
                description.append(indent);

                if (sub.getQuantity() > 1) {
                    description.append(sub.getQuantity()).append(" - ");
                }

                description.append(sub.getName()).append("\n").append(subSelections);
            }
        }

        return description.toString();
    }

    /**
     * A fixed ceiling of 99 that does not depend on any selection.
     */
    public static int getMaxQuantity() {
        return 99;
    }

}
