/*
 * Routes the message part of the touchscreen UI's internal REST calls. handleRequest reads the
 * remaining path tokens and picks one private handler, which reads from or updates the Store and
 * wraps its output with Application.generateResponseMessage. Listing and checking only read
 * messages for the current time. Marking a message read changes it and fires an event through the
 * store manager.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MessageRest {
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal,
                                                       StringTokenizer stringTokenizer) throws Exception {
        // Stays null when no route below matches, so callers get null for unknown paths or the
        // wrong HTTP method.
        UIResponseEventMessage result = null;
        if (stringTokenizer.hasMoreElements()) {
            String token = stringTokenizer.nextToken();
            if (token.equals("check")) {
                if (stringTokenizer.hasMoreTokens()){
                    token = stringTokenizer.nextToken();
                    // For check/employeeNumber/1234 the third token is passed on as an employee
                    // number string; the user branch that follows is a separate if, but one token
                    // can't equal both words, so at most one of them runs.
                    if (token.equals("employeeNumber") && stringTokenizer.hasMoreTokens() && request.isGet()) {
                        result = checkMessages(request, store, stringTokenizer.nextToken());
                    }
                    if (token.equals("user") && stringTokenizer.hasMoreTokens() && request.isGet()) {
                        result = checkMessagesByUserId(request, store, stringTokenizer.nextToken());
                    }
                } else if (request.isGet()){
                    // A bare check on GET looks up messages for the user Manager currently holds.
                    result = checkMessages(request, store, Manager.getUser());
                }
            } else if (stringTokenizer.hasMoreTokens()) {
                // Any other first token is taken as a message id and acted on only when a second
                // token follows; a lone id returns null.
                String messageId = token;
                token = stringTokenizer.nextToken();
                if (token.equals("read") && request.isPost()) {
                    result = messageRead(request, store, messageId);
                }
            }
        } else if (request.isGet()){
            result = messages(request, store);
        }
        return result;
    }

    /**
     * Keeps only general-type messages and returns the Message objects themselves, not the ui
     * Message wrapper that checkMessages uses.
     */
    private static UIResponseEventMessage messages(UIRequestEventMessage request, Store store) {
        List<Mappable> result = new ArrayList<>();
        for (Enumeration e = store.getMessages(new Date()); e.hasMoreElements();){
            Message message = (Message)e.nextElement();
            if (message.getType() == Message.TYPE_GENERAL){
                result.add(message);
            }
        }
        return Application.generateResponseMessage(request, result);
    }

    private static UIResponseEventMessage checkMessagesByUserId(UIRequestEventMessage request, Store store, String stringId)
        throws Exception {
        // A non-numeric id throws NumberFormatException, which propagates out of handleRequest.
        return checkMessages(request, store, store.getUser(Long.parseLong(stringId)));
    }

    private static UIResponseEventMessage checkMessages(UIRequestEventMessage request, Store store, String employeeNumber)
            throws Exception {
        return checkMessages(request, store, (User)store.getUser(store, employeeNumber));
    }

    private static UIResponseEventMessage checkMessages(UIRequestEventMessage request, Store store, User user)
            throws Exception {
        ArrayList<Mappable> result = new ArrayList<>();
        // Each message the store returns for this user at the current time is wrapped in the ui
        // Message type and sent back as a MappableList.
        for (Enumeration e = store.getMessages(user, new Date(), true); e.hasMoreElements();){
            result.add(new com.selnoto.touchscreen.ui.Message((Message)e.nextElement()));
        }
        return Application.generateResponseMessage(request, new MappableList(result));
    }

    private static UIResponseEventMessage messageRead(UIRequestEventMessage request, Store store, String sId)
            throws Exception {
        // A body that is not a MappableMap, or an unknown message id, is ignored, and the reply is
        // the same empty response either way.
        if (request.getMappable() instanceof MappableMap){
            // One timestamp is taken up front so the read record and the fired event carry the
            // same time.
            Date d = new Date();
            Map map = ((MappableMap)request.getMappable()).getMap();
            Message message = (Message)store.getMessage(Long.parseLong(sId));
            if (message != null){
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                // The reader's user and terminal ids come from the request body, not from the
                // terminal passed to handleRequest.
                long userId = mappingFactory.getLong(map, "user");
                User user = store.getUser(userId);
                long terminalId = mappingFactory.getLong(map, "terminal");
                Terminal terminal  = (Terminal)store.getTerminal(terminalId);
                message.addRead(user, terminal, d);
                Manager.getStoreManager().fireEvent(message, user, terminal, d);
            }
        }
        return Application.generateResponseMessage(request);
    }
}
