/*
 * Builds a vertical list of wrapped labels that describe a Selection, all in one font and colour.
 * For each level it adds the comment first, then the preparations, then the child selections. Each
 * child is followed at once by its own details, which are laid out recursively. Deeper levels get
 * a larger left margin, so the nesting shows as indentation.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;

public class SelectionDescription extends Container {

    private final int margin = Utilities.getMargin();

    public SelectionDescription(Selection selection, Font font, int color) {
        super(BoxLayout.y());
        getAllStyles().setPaddingLeft(margin * 2);
        // The top level starts at depth 0, so its labels get no extra margin beyond the
        // container's left padding.
        layout(selection, font, color, 0);
    }

    private void layout(Selection selection, Font font, int color, int level) {
        if ((selection.getComment() != null && !selection.getComment().isEmpty())) {
            SpanLabel comment = new SpanLabel(selection.getComment());
            comment.getTextAllStyles().setFont(font);
            comment.getTextAllStyles().setFgColor(color);
            // The third setMargin argument is the left margin, margin*level*2: with a margin of 5
            // at level 2, this gives 20 px.
            comment.getAllStyles().setMargin(0, 0, margin * level * 2, 0);
            add(comment);
        }

        if (selection.getPreparations() != null) {
            for (Preparation preparation : selection.getPreparations()) {
                SpanLabel comment = new SpanLabel();
                // A null or zero charge shows only the name, and a positive charge is appended in
                // brackets, as in "Extra cheese (1.50)".
                if (preparation.getCharge() != null && preparation.getCharge() > 0) {
                    comment.setText(preparation.getName() + " (" + Utilities.formatCurrency(preparation.getCharge()) + ")");
                } else {
                    comment.setText(preparation.getName());
                }
                comment.getTextAllStyles().setFont(font);
                comment.getTextAllStyles().setFgColor(color);
                comment.getAllStyles().setMargin(0, 0, margin * level * 2, 0);
                add(comment);
            }
        }
        if (selection.getSelections() != null && !selection.getSelections().isEmpty()) {
            for (Selection sel : selection.getSelections()) {
                SpanLabel detail = new SpanLabel();
                StringBuilder builder = new StringBuilder();
                // The quantity prefix appears only above 1, so a quantity of 2 gives "2 - Fries"
                // while a quantity of 1 gives "Fries".
                if (sel.getQuantity() > 1) {
                    builder.append(sel.getQuantity());
                    builder.append(" - ");
                }
                builder.append(sel.getName());
                if (sel.getPrice() != null && sel.getPrice() > 0) {
                    builder.append(" (");
                    builder.append(Utilities.formatCurrency(sel.getPrice()));
                    builder.append(")");
                }

                detail.setText(builder.toString());
                detail.getTextAllStyles().setFont(font);
                detail.getTextAllStyles().setFgColor(color);
                detail.getAllStyles().setMargin(0, 0, margin * level * 2, 0);
                add(detail);
                // Recursing right after adding the child keeps that child's comments, preparations
                // and sub-selections directly beneath it, indented one level deeper.
                layout(sel, font, color, level + 1);
            }
        }
    }

}
