/*
 * Describes a menu button as data that is either built in code through a chain of constructors or
 * read from and written to a map. Each longer constructor delegates to a shorter one, so action
 * and label are always set by the two-argument form. A button carries either a plain link url or a
 * `UIRequestEventMessage`. The message travels as its own nested map, which `write` produces with
 * the message's `write` and `read` rebuilds with `factory.create`. Colours are kept as strings,
 * and the disabled and selected flags default to false.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.Map;

/**
 * A menu button: the action the screen keys on, its label and icon, and either the request it
 * sends (method and url) or a plain link url.
 */
public class Button extends MappableAdapter {
    protected String action;
    protected String label;
    protected String iconUrl;
    protected String url;
    /**
     * Null for link buttons and for buttons built with only an action, label and icon.
     */
    protected UIRequestEventMessage requestEventMessage;
    protected boolean disabled;
    protected boolean selected;
    protected String fontColor;
    protected String backgroundColor;

    public Button() {
    }

    public Button(String action, String label) {
        this.action = action;
        this.label = label;
    }

    public Button(String action, String label, String iconUrl) {
        this(action, label);
        this.iconUrl = iconUrl;
    }

    /**
     * A link button: url is opened as is, no request is sent.
     */
    public Button(String action, String label, String iconUrl, String url) {
        this(action, label, iconUrl);
        this.url = url;
    }

    /**
     * The `url` field stays null here, because the request's own url lives inside the message.
     */
    public Button(String action, String label, String iconUrl, UIRequestEventMessage requestEventMessage) {
        this(action, label, iconUrl);
        this.requestEventMessage = requestEventMessage;
    }

    /**
     * Method and url are wrapped into a new message, not stored in the `url` field. For example,
     * `("save", "Save", icon, "POST", "/x")` leaves `url` null and gives a message holding "POST"
     * and "/x".
     */
    public Button(String action, String label, String iconUrl, String method, String url) {
        this(action, label, iconUrl, new UIRequestEventMessage(method, url));
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setAction(factory.getString(map, "action"));
        setLabel(factory.getString(map, "label"));
        setIconUrl(factory.getString(map, "iconUrl"));
        setUrl(factory.getString(map, "url"));
        // The nested message is only replaced when the key is present. Otherwise the field keeps
        // whatever it held, which is null on a freshly made instance.
        if (map.get("requestEventMessage") != null) {
            // The value is cast to a `Map`, so a nested value of any other type throws a
            // `ClassCastException`.
            setRequestEventMessage(factory.create(UIRequestEventMessage.class, (Map)map.get("requestEventMessage")));
        }
        setDisabled(factory.getBoolean(map, "disabled"));
        setSelected(factory.getBoolean(map, "selected"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "action", getAction());
        factory.put(map, "label", getLabel());
        factory.put(map, "iconUrl", getIconUrl());
        factory.put(map, "url", getUrl());
        // This uses `map.put` directly because the value is already a map built by the message
        // itself, with the same details flag passed down. The key is left out when there is no
        // message, which matches the presence check in `read`.
        if (requestEventMessage != null) {
            map.put("requestEventMessage", requestEventMessage.write(factory, details));
        }
        factory.put(map, "disabled", isDisabled());
        factory.put(map, "selected", isSelected());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        return map;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UIRequestEventMessage getRequestEventMessage() {
        return requestEventMessage;
    }

    public void setRequestEventMessage(UIRequestEventMessage requestEventMessage) {
        this.requestEventMessage = requestEventMessage;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
