/*
 * Contract for an endpoint that sends and receives event messages, with callbacks for open, error
 * and close, a debug flag and an open-state query.
 */
package com.selnoto.event;

import java.io.IOException;

public interface EventClientEndPoint {
	public void onOpen();

	public void onMessage(EventMessage message) throws Exception;

	public void sendMessage(EventMessage eventMessage) throws Exception;

	public void onError(Throwable t);

    public void onClose();

    public void close() throws IOException;

    public boolean isDebug();

	public void setDebug(boolean debug);

	public boolean isOpen();
}
