/*
 * Immutable record of one property change, with its source, name, old value and new value all set
 * in the constructor. Only the name and the new value can be read back.
 */
package com.selnoto.ordyximpl;

/**
 * Change of a named property of its source (a download or upload status or its percentage),
 * delivered to a PropertyChangeListener.
 */
public class PropertyChangeEvent {
    private Object source;
    private String propertyName;
    private Object oldValue;
    private Object newValue;

    /**
     * Nothing is checked, so any argument, the name included, may be null.
     */
    public PropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        this.source = source;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getNewValue() {
        return newValue;
    }
}
