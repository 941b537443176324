package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;

/**
 * A title and message from the fingerprint enrollment, shown as a notification; it also ends the
 * enrollment view.
 */
public class EnrollmentMessage extends MappableAdapter {
    protected String title;
    protected String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
