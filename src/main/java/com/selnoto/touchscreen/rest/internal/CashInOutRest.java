/*
 * Routes cash-in/out requests by the next path token and the request method, turning store data
 * into a response through Application.generateResponseMessage. A "pettyCash" token with GET
 * gathers petty-cash entries from every cash drawer. Any other token with GET is parsed as a
 * numeric id for one record. A bare POST decodes a CashInOutInput and hands its fields to the
 * store, and a bare GET lists all records. Every other combination returns null.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;

public class CashInOutRest {
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request, StringTokenizer tk) throws Exception {
        ResponseEventMessage response = null;
        if(tk.hasMoreElements()) {
            String token = tk.nextToken();
            if(token.equals("pettyCash")) {
                if(request.isGet()) {
                    ArrayList<Mappable> list = new ArrayList<>();
                    // Each drawer is locked only while its petty-cash entries are copied into the
                    // list, so this iteration does not overlap other code that synchronizes on the
                    // same drawer; the lock is released before the next drawer.
                    for(Enumeration e = store.getCashDrawers(); e.hasMoreElements(); ) {
                        CashDrawer cd = (CashDrawer)e.nextElement();
                        synchronized(cd) {
                            for(CashInOutPettyCash cash : cd.getPettyCash()) {
                                list.add(cash);
                            }
                        }
                    }
                    response = Application.generateResponseMessage(request, list);
                }
            } else {
                if(request.isGet()) {
                    // A non-numeric token such as "abc" makes Long.parseLong throw
                    // NumberFormatException, which propagates out of handleRequest.
                    response = Application.generateResponseMessage(request, store.getCashInOut(Long.parseLong(token)));
                }
            }
        } else if(request.isPost()) {
            response = getCashInOut(request, store);
        } else if(request.isGet()) {
            // The store's cash-in/out lock is held across both the enumeration and response
            // generation, so the listing is not read while other holders of that lock change it.
            synchronized(store.getCashInOutLock()) {
                ArrayList<Mappable> list = new ArrayList<>();
                Enumeration e = store.getCashInOut();
                while(e.hasMoreElements()) {
                    list.add((CashInOut)e.nextElement());
                }
                response = Application.generateResponseMessage(request, list);
            }
        }
        return response;
    }
    
    /**
     * Only a body decoded as CashInOutInput is handled; any other body, or a null result from the
     * store, leaves the response null.
     */
    private static ResponseEventMessage getCashInOut(RequestEventMessage request, Store store) throws Exception {
        ResponseEventMessage response = null;
        if(request.getMappable() instanceof CashInOutInput) {
            CashInOutInput input = (CashInOutInput)request.getMappable();
            // The drawer id is optional: when it is absent, null is passed instead of a drawer
            // lookup, while the user id is always looked up.
            CashInOut cashInOut = (CashInOut)store.getCashInOut(input.getId(), 
                    store.getUser(input.getUser()),
                    input.getCashInDate(),
                    input.getCashDrawer() == null ? null : store.getCashDrawer(input.getCashDrawer().longValue()),
                    input.getCashOutDate());
            if(cashInOut != null) {
                response = Application.generateResponseMessage(request, cashInOut);
            }
        }
        return response;
    }
    
    /**
     * Request body for a POST, read from and written to a map under the same five keys; cashDrawer
     * is a boxed Long so it can be absent, unlike id and user.
     */
    public static class CashInOutInput extends MappableAdapter {
        protected long id;
        protected long user;
        protected Long cashDrawer;
        protected Date cashInDate;
        protected Date cashOutDate;
        
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            setId(factory.getLong(data, "id"));
            setUser(factory.getLong(data, "user"));
            setCashDrawer(factory.getLong(data, "cashDrawer"));
            setCashInDate(factory.getDate(data, "cashInDate"));
            setCashOutDate(factory.getDate(data, "cashOutDate"));
        }

        @Override
        public Map write(MappingFactory factory, boolean minimal) {
            Map data = super.write(factory, minimal);
            factory.put(data, "id", getId());
            factory.put(data, "user", getUser());
            factory.put(data, "cashDrawer", getCashDrawer());
            factory.put(data, "cashInDate", getCashInDate());
            factory.put(data, "cashOutDate", getCashOutDate());
            return data;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public Long getCashDrawer() {
            return cashDrawer;
        }

        public void setCashDrawer(Long cashDrawer) {
            this.cashDrawer = cashDrawer;
        }

        public Date getCashInDate() {
            return cashInDate;
        }

        public void setCashInDate(Date cashInDate) {
            this.cashInDate = cashInDate;
        }

        public Date getCashOutDate() {
            return cashOutDate;
        }

        public void setCashOutDate(Date cashOutDate) {
            this.cashOutDate = cashOutDate;
        }        
    }
}
