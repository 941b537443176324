/*
 * Base view for picking ids from a set of buttons: a label on top, a button area in the center
 * that subclasses replace, and an OK button at the bottom. Selected ids live in a list that may
 * repeat an id. add and remove keep OK enabled only while the count satisfies min, and add submits
 * on its own when the count reaches max. Subclasses build the buttons, wire them to toggle or to
 * add and remove, and turn the ids into results through getMappables; isSubmitted tells the caller
 * whether submit ran.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for selecting one or more items, preparations, etc.
 */
public abstract class SelectOptions extends Container {
    private boolean submitted;
    private final int margin = Utilities.getMargin();
    protected Label label = new Label();
    protected Container buttonContainer = new Container(BoxLayout.y());
    protected ArrayList<Long> selected = new ArrayList<Long>();
    protected SelnotoButton ok = SelnotoButton.Builder.ok().setMargin(margin, 0, 0, 0).build();
    private boolean required = true;
    protected Integer min = 0;
    protected Integer max;

    public SelectOptions() {
        super(new BorderLayout());
        
        label.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setMarginBottom(margin);

        // OK stays hidden and disabled until the (min, max) constructor or setRequired runs.
        ok.setHidden(true);
        ok.setEnabled(false);

        buttonContainer.setScrollVisible(false);
        
        super.add(BorderLayout.NORTH, FlowLayout.encloseCenter(label));
        super.add(BorderLayout.CENTER, buttonContainer);
        super.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        
        ok.addActionListener(evt -> { 
            submit();
        });
    }
    
    public SelectOptions(Integer min, Integer max) {
        this();
        
        if (min == null) {
            min = 0;
        }
        
        this.min = min;
        this.max = max;
        
        // OK is hidden when min reaches max, since such a selection completes by auto-submit. For
        // example, min 2 and max 2 hide it, while min 1 and max 3 show it disabled until the first
        // pick.
        if (max == null || min < max) {
            ok.setHidden(false);
        }
        if (min == 0) {
            ok.setEnabled(true);
        }

    }

    public void setMin(Integer min) {
        if (min == null) {
            min = 0;
        }
        // The new min is checked against the current selection, so OK is enabled only if enough
        // ids are already selected.
        ok.setHidden(max != null && min >= max);
        ok.setEnabled(min <= selected.size());
        this.min = min;
    }

    public void setOkText(String text) {
        ok.setText(text);
    }
    
    public void setRequired(boolean required) {
        this.required = required;
        ok.setHidden(false);
        ok.setEnabled(true);
    }
    
    /**
     * This overload is more specific than Container.add(Component), so a SelnotoButton passed here
     * only gets the toggle handler and is not placed in the layout.
     */
    public void add(final SelnotoButton button) {
        button.addActionListener(evt -> { 
            toggle(button);
        });
    }

    protected void submit() {
        Utilities.close(SelectOptions.this);
        submitted = true;
    }
    
    public boolean isSubmitted() {
        return submitted;
    }
        
    protected void remove(Long item) {
        selected.remove(item);
        // When not required, an empty selection is also accepted. For example, with min 2 and not
        // required, 0 picks enable OK, 1 pick disables it and 2 picks enable it.
        if (selected.size() < min && (!selected.isEmpty() || required)) {
            ok.setEnabled(false);
        } else {
            ok.setEnabled(true);
        }
    }    
    
    protected void add(Long item) {
        selected.add(item);
        if (selected.size() < min && (!selected.isEmpty() || required)) {
            ok.setEnabled(false);
        } else {
            ok.setEnabled(true);
        }
        // Reaching max submits without waiting for OK.
        if (max != null && selected.size() == max) {
            submit();
        }
    }
    
    protected void toggle(final SelnotoButton button) {
        long id = button.getId();
        if (selected.contains(id)) {
            remove(id);
            button.setSelected(false);
        } else {
            // When the selection is already full, the oldest pick at index 0 is deselected and
            // removed so the new one fits. With max 1, a tap on another button therefore swaps the
            // selection and then auto-submits.
            if (max != null && selected.size() == max) {
                List<Component> components;
                if (buttonContainer instanceof VerticalBar) {
                    components = ((VerticalBar) buttonContainer).getCmps();
                } else {
                    components = buttonContainer.getChildrenAsList(true);
                }
                for (Component component : components) {
                    SelnotoButton cmp = (SelnotoButton) component;
                    if (cmp.getId() == selected.get(0)) {
                        cmp.setSelected(false);
                        break;
                    }
                }
                remove(selected.get(0));
            }
            add(id);
            button.setSelected(true);
        }
    }    
    
    protected int getUnavailableHeight() {
        return 
                label.getPreferredH() + label.getStyle().getVerticalMargins() +
                ok.getPreferredH() + ok.getStyle().getVerticalMargins();
    }

    protected abstract ArrayList<Mappable> getMappables();
}
