/*
 * Answers a GET for a section id with the store's section wrapped in a UI Section object; any
 * other request gets null.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Section;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.StringTokenizer;

public class SectionRest {

    /**
     * Only the first remaining token is read; any tokens after it are ignored.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage currentResponseMessage = null;
        if (tokenizer.hasMoreElements() && message.isGet()) {
            currentResponseMessage = getSection(message, store, tokenizer.nextToken());
        }
        return currentResponseMessage;
    }

    /**
     * A non-numeric id makes Long.parseLong throw out of this method.
     */
    private static UIResponseEventMessage getSection(UIRequestEventMessage message, Store store, String sectionId) throws Exception {
        Section section = store.getSection(Long.parseLong(sectionId));
        return Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.Section(store, section, true));
    }

}
