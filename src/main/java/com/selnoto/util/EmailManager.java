package com.selnoto.util;

/**
 * Named service that takes emails through addEmail overloads: sender, recipient, title, body and
 * MIME type, plus an optional exception, an attachment file name, or an attachment file name with
 * its MIME type.
 */
public interface EmailManager {
    public String getName();

    void addEmail(String from, String to, String title, String body, String mimeType);
    void addEmail(String from, String to, String title, String body, String mimeType, Exception exception);
    void addEmail(String from, String to, String title, String body, String mimeType, String attachmentFileName);
    void addEmail(String from, String to, String title, String body, String mimeType, String attachmentFileName, Exception exception);
    void addEmail(String from, String to, String title, String body, String mimeType, String attachmentFileName, String attachmentMimeType);

}
