/*
 * Contract for an owner of an event endpoint: it exposes and resets that endpoint, sends messages,
 * reports whether it is connected and keeps a set of listeners for fired events.
 */
package com.selnoto.event;

import java.util.ArrayList;

public interface EventClientEndPointProvider {
	public EventClientEndPoint getEventClientEndPoint();

	public void sendMessage(EventMessage message) throws Exception;

	public void fireEvent(EventMessage eventMessage);

	public boolean isConnected();

	public void addEventMessageListener(EventMessageListener listener);

	public void removeEventMessageListener(EventMessageListener listener);

	public void removeEventMessageListeners();

	public void resetEventClientEndPoint();

	public ArrayList<EventMessageListener> getEventMessageListenersCopy();
}
