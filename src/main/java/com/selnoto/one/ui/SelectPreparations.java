/*
 * Shows the preparations of a group as toggle buttons, with the group's min and max limits
 * enforced by SelectOptions and an instruction label built from them. A second constructor marks
 * earlier picks as selected. getMappables returns the chosen preparations as Preparation objects
 * holding only ids, and show runs the view in a Modal.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;

import java.util.ArrayList;

public class SelectPreparations extends SelectOptions {
    public SelectPreparations(PreparationGroup preparationGroup) {
        super(preparationGroup.getMinAllowed(), preparationGroup.getMaxAllowed());

        int min = preparationGroup.getMinAllowed();
        int max = preparationGroup.getMaxAllowed();
        
        // An optional group gets OK shown and enabled right away, so it can be applied with
        // nothing selected.
        if (!preparationGroup.isRequired()) {
            setRequired(false);
        }
        
        // When min exceeds max, the label stays empty.
        if (min <= max) {
            if (min == 0) {
                String[] messageParams = {Integer.toString(max)};
                label.setText(Selnoto.getResourceBundle().getString("PICK_UP_TO_X", messageParams));
            } else if (min == max) {
                String[] messageParams = {Integer.toString(min)};
                label.setText(Selnoto.getResourceBundle().getString("PICK_X", messageParams));
            } else {
                String[] messageParams = {Integer.toString(min), Integer.toString(max)};
                label.setText(Selnoto.getResourceBundle().getString("PICK_AT_LEAST_X_UP_TO_Y", messageParams));
            }
        }
        setOkText(Selnoto.getResourceBundle().getString("APPLY_PREPARATIONS").toUpperCase());

        ArrayList<Component> list = new ArrayList<Component>();
        for (final Preparation preparation : preparationGroup.getPreparations()) {
            final SelnotoButton button = new SelnotoButton(preparation);
            button.addActionListener(evt -> { 
                toggle(button);
            });
            list.add(button);
        }
        buttonContainer.remove(); 
        
        // The button area gets 95% of the modal content height minus the label and OK rows.
        buttonContainer = new VerticalBar(Modal.getContentHeightFromPercentage(0.95f) - getUnavailableHeight(), Modal.getContentWidthFromPercentage(0.95f), null, null, false, true, false, list);
        add(BorderLayout.CENTER, buttonContainer);
    }
    
    public SelectPreparations(PreparationGroup preparationGroup, ArrayList<Preparation> preparations) {
        this(preparationGroup);
        // Earlier picks are added to selected directly, not through add, so no auto-submit happens
        // even if they fill max. The id lookup runs only on the VerticalBar built above.
        for (Preparation preparation : preparations) {
            if (buttonContainer instanceof VerticalBar) {
                for (Component component : ((VerticalBar)buttonContainer).getCmps()) {
                    SelnotoButton button = (SelnotoButton)component;
                    if (preparation.getId() == button.getId()) {
                        selected.add(preparation.getId());
                        button.setSelected(true);
                    }
                }
            }
        }
        // OK is shown even when min equals max, so a restored selection can be confirmed.
        ok.setHidden(false);
        if (selected.size() >= min) {
            ok.setEnabled(true);
        }
    }
    
    @Override
    public ArrayList<Mappable> getMappables() {
        ArrayList<Mappable> list = new ArrayList<Mappable>();
        for (Long preparationId : selected) {
            // Null ids are skipped, and each result carries only its id.
            if (preparationId != null) {
                Preparation preparation = new Preparation();
                preparation.setId(preparationId);
                list.add(preparation);
            }
        }
        return list;
    }    

    public static ArrayList<Preparation> show(String title, SelectPreparations items) {
        new Modal(title, items).show();
        // Null means submit had not run by the time show returned.
        return items.isSubmitted() ? new ArrayList(items.getMappables()) : null;
    }
}
