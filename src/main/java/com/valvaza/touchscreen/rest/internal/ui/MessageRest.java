/*
 * Answers the touchscreen UI's message requests by walking the path tokens that follow the
 * resource name. With no tokens, a GET lists the store's current messages of type 0. "check"
 * followed by "employeeNumber/{n}", "user/{id}" or nothing lists the messages for that employee,
 * that user or the signed-in user. "{id}/read" sent as a POST records that a message was read.
 * Every check route ends in the checkMessages overload that takes a User, and any path or method
 * that matches no route leaves the result null.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.torberix.db.Mappable;
import com.torberix.db.MappableList;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Message;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MessageRest {


    /**
     * Returns null for every unmatched path or method, so callers must treat null as not handled;
     * for example, "check/user" with no id, or "check/employeeNumber/42" sent as a POST, both
     * yield null.
     */
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage msg, final Store store, final Terminal terminal, final StringTokenizer tokens) throws Exception {
               UIResponseEventMessage response = null;
         if ( tokens.hasMoreElements() ) {
            String token = tokens.nextToken();
            if ( token.equals("check") ) {
                if ( tokens.hasMoreTokens() ) {
                    token = tokens.nextToken();
                    if ( token.equals("employeeNumber") ) {
                        if ( tokens.hasMoreTokens() && msg.isGet() ) {
                            response = checkMessages(msg, store, tokens.nextToken());
                        }
                    } if ( token.equals("user") ) {
                        if ( tokens.hasMoreTokens() && msg.isGet() ) {
                            response = checkMessagesByUserId(msg, store, tokens.nextToken());
                        }
                    }
                } else if ( msg.isGet() ) {
                    response = checkMessages(msg, store, Manager.getUser());
                }
            } else {                    
                if ( tokens.hasMoreTokens() ) {
                    // the first token is the message id
                    if ( tokens.nextToken().equals("read") && msg.isPost() ) {
                        response = messageRead(msg, store, token);
                    }
                } 
            }   
        } else if ( msg.isGet() ) {
           response = messages(msg, store);
        }
        return response;
    }

    /**
     * Keeps only the messages of type 0 from those the store returns for the current time, and
     * passes the plain list to the response builder.
     */
    private static UIResponseEventMessage messages(final UIRequestEventMessage msg, final Store store) {
        final List<Mappable> messages = new ArrayList<>();
        for (Enumeration messageIter = store.getMessages(new Date()); messageIter.hasMoreElements();) {
            final Message message = (Message)messageIter.nextElement();
            if ( message.getType() == 0 ) {
                messages.add(message);
            }
        }
        return Application.generateResponseMessage(msg, messages);
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric id such as "abc", and that
     * exception propagates out of handleRequest.
     */
    private static UIResponseEventMessage checkMessagesByUserId(final UIRequestEventMessage msg, final Store store, final String userId) throws Exception {
        return checkMessages(msg, store, store.getUser(Long.parseLong(userId)));
    }

    private static UIResponseEventMessage checkMessages(final UIRequestEventMessage msg, final Store store, final String employeeNumber) throws Exception {
        return checkMessages(msg, store, (User)store.getUser(store, employeeNumber));
    }

    /**
     * Wraps each message the store yields for this user at the current time (with the flag true)
     * in the UI Message type and sends them as a MappableList, so the employee, user-id and
     * current-user routes all return the same shape.
     */
    private static UIResponseEventMessage checkMessages(final UIRequestEventMessage msg, final Store store, final User user) throws Exception {
        final List<Mappable> messages = new ArrayList<>();
        for (Enumeration msgIter = store.getMessages(user, new Date(), true); msgIter.hasMoreElements();) {
            messages.add(new com.valvaza.touchscreen.ui.Message((Message)msgIter.nextElement()));
        }
        return Application.generateResponseMessage(msg, new MappableList(messages));
    }

    /**
     * Marks message id as read only when the request body is a map carrying "user" and "terminal"
     * ids. One Date is taken first so the stored read and the fired event carry the same
     * timestamp. The same plain response comes back whether or not a message was found and marked.
     */
    private static UIResponseEventMessage messageRead(final UIRequestEventMessage msg, final Store store, final String id) throws Exception {
        if ( msg.getMappable() instanceof MappableMap ) {
            final Date date = new Date();
            final Map params = ((MappableMap)msg.getMappable()).getMap();
            final Message message = (Message)store.getMessage(Long.parseLong(id));
            if ( message != null ) {
                final MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                final User user = store.getUser(factory.getLong(params, "user").longValue());
                final Terminal terminal = (Terminal)store.getTerminal(factory.getLong(params, "terminal").longValue());
                message.addRead(user, terminal, date);
                Manager.getStoreManager().fireEvent(message, user, terminal, date);
            }
        }
        return Application.generateResponseMessage(msg);
    }    
    
}
