/*
 * Sends each kind of relay message through relay(), which writes it to JSON text with an
 * ObjectMapper and reads it back as a plain EventMessage. Since the read asks only for the base
 * type, the concrete class has to come from the text. Each test checks the class and the fields
 * that route a message: id, method, url and host, and for UI requests the user who forced them.
 * Responses are built from a request, so they carry its routing.
 */
package com.selnoto.event;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.util.Status;

import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The messages the websocket relay carries, written to JSON text and read back by their "@class" as
 * the screens and the stations do: a request with its body, the response matched to it by id, url
 * and host, and the UI variants.
 */
public class EventMessageTest {

    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    /**
     * One mapper per test instance, which relay uses for both directions.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private EventMessage relay(EventMessage message) {
        // Asks only for the base type, so getting a subclass back shows that the class was written
        // into the text.
        return mapper.readValue(mapper.writeValueAsString(message), EventMessage.class);
    }

    @Test
    public void requestKeepsItsRoutingAndBody() {
        // Id 42, a 5000 timeout and a POST to the order url, with a body of one entry.
        RequestEventMessage request = new RequestEventMessage(42, 5000, "POST", "http://127.0.0.1:4442/rest/internal/order",
                new MappableMap(Collections.singletonMap("orderId", "A1")));
        request.setHostAddress("127.0.0.2");
        request.setDate(new Date(1700000000000L));

        RequestEventMessage read = (RequestEventMessage) relay(request);

        assertEquals(RequestEventMessage.class, read.getClass());
        assertEquals(42, read.getId());
        assertEquals(5000, read.getTimeout());
        assertTrue(read.isPost());
        assertEquals("http://127.0.0.1:4442/rest/internal/order", read.getUrl());
        assertEquals("127.0.0.2", read.getHostAddress());
        assertEquals(new Date(1700000000000L), read.getDate());
        // The body comes back as a MappableMap whose map keeps the entry.
        assertEquals("A1", ((MappableMap) read.getMappable()).getMap().get("orderId"));
    }

    @Test
    public void responseAnswersTheRequestItWasMadeFor() {
        RequestEventMessage request = new RequestEventMessage(7, 0, "GET", "http://127.0.0.1:4442/rest/internal/store/isOpen", (Mappable) null);
        request.setHostAddress("127.0.0.3");
        // The response takes its id, method, url and host from the request, so only the status and
        // the message are its own.
        ResponseEventMessage response = new ResponseEventMessage(request, new Status(true, 404, "Not found"));
        response.setMessage("failed");

        ResponseEventMessage read = (ResponseEventMessage) relay(response);

        assertEquals(ResponseEventMessage.class, read.getClass());
        assertEquals(7, read.getId());
        assertTrue(read.isGet());
        assertEquals(request.getUrl(), read.getUrl());
        assertEquals("127.0.0.3", read.getHostAddress());
        assertEquals("failed", read.getMessage());
        Status status = (Status) read.getMappable();
        assertTrue(status.isError());
        // The code 404 comes back as an Integer.
        assertEquals(Integer.valueOf(404), status.getCode());
    }

    @Test
    public void uiRequestAndResponseKeepTheirClassAndTheForcingUser() {
        UIRequestEventMessage request = new UIRequestEventMessage(9, -1, "PUT", "/ui/order/close", (Mappable) null);
        request.setForcedBy(12L);
        request.setForcedByEmployeeNumber("0012");

        UIRequestEventMessage readRequest = (UIRequestEventMessage) relay(request);
        assertEquals(Long.valueOf(12), readRequest.getForcedBy());
        assertEquals("0012", readRequest.getForcedByEmployeeNumber());
        // A timeout of -1 comes through unchanged.
        assertEquals(-1, readRequest.getTimeout());
        // A request made with a null body reads back with no mappables.
        assertNull(readRequest.getMappables());

        // The response is built from the request as read back, the way a station answers a relayed
        // request.
        EventMessage readResponse = relay(new UIResponseEventMessage(readRequest, new Status()));
        assertEquals(UIResponseEventMessage.class, readResponse.getClass());
        assertEquals(9, ((UIResponseEventMessage) readResponse).getId());
        assertEquals("/ui/order/close", ((UIResponseEventMessage) readResponse).getUrl());
    }
}
