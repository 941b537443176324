/*
 * Drives a cash-handling peripheral over a TCP socket, exchanging length-prefixed XML requests and
 * responses. deposit opens a connection and takes control with a lock request. It then reads the
 * machine parameters and runs the bill acceptor, coin acceptor or vault drop those parameters
 * allow, and finally unlocks and closes. getParameters only connects, reads parameters and closes.
 * Each process* helper writes one request, then loops over read and getResponse until its
 * completion message arrives, a read returns null, or a command response reports a status other
 * than OK. Failures are reported through the caller's Status object and, when an email manager
 * exists, by an exception email.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.torberix.client.tidel.AcceptanceCompleteResponse;
import com.torberix.client.tidel.AcceptanceUpdateResponse;
import com.torberix.client.tidel.CoinAcceptanceCompleteResponse;
import com.torberix.client.tidel.CommandResponse;
import com.torberix.client.tidel.LockRequest;
import com.torberix.client.tidel.LockResponse;
import com.torberix.client.tidel.ParametersRequest;
import com.torberix.client.tidel.ParametersResponse;
import com.torberix.client.tidel.Response;
import com.torberix.client.tidel.StartAcceptorRequest;
import com.torberix.client.tidel.StartCoinAcceptorRequest;
import com.torberix.client.tidel.UnlockRequest;
import com.torberix.client.tidel.UnlockResponse;
import com.torberix.client.tidel.VaultDropCompleteResponse;
import com.torberix.client.tidel.VaultDropRequest;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.TreeMap;

public class TidelManager 
{
	public static final int DEFAULT_PORT = 4243;
	
	/**
	 * Turns the asynchronous Codename One connect callback into something a caller can block on:
	 * both callbacks store or clear the streams and call notify, waking the thread waiting on this
	 * object's monitor.
	 */
	@SuppressWarnings("unused")
	class Socket extends SocketConnection
	{
		private InputStream inputStream;
		private OutputStream outputStream;
		
		public Socket(int timeout)
		{
			super(timeout);
		}
		
		/**
		 * On failure both streams are cleared before waking the waiter, so the caller's
		 * isConnected check decides whether to go on.
		 */
		@Override
		public synchronized void connectionError(int errorCode, String message)
		{
			inputStream = null;
			outputStream = null;
			notify();
		}

		/**
		 * Synchronized so this callback cannot run until the connecting thread has entered wait
		 * and released the monitor; otherwise the notify could be lost.
		 */
		@Override
		public synchronized void connectionEstablished(InputStream inputStream, 
			OutputStream outputStream)
		{
			this.inputStream = inputStream;
			this.outputStream = outputStream;
			notify();
		}
		
		public InputStream getInputStream()
		{
			return inputStream;
		}
		
		public OutputStream getOutputStream()
		{
			return outputStream;
		}
		
		/**
		 * Closes only the input stream and drops both references; does nothing when the connection
		 * is not open, so calling it after a failed connect is harmless.
		 */
		public synchronized void close()
		{
			if (isConnected())
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					Log.e(e);
				}
				inputStream = null;
				outputStream = null;
			}
		}
	}
	
	protected Object lock = new Object();
	
	/**
	 * Used with terminal only to build the subject lines of the error emails sent by deposit and
	 * getParameters.
	 */
	protected Store store = null;
	
	protected Terminal terminal = null;
	
	protected String host = null;
	
	protected int port = -1;
	
	public TidelManager(Store store, Terminal terminal, String host, int port)
	{
		this.store = store;
		this.terminal = terminal;
		setHost(host);
		setPort(port);
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	/**
	 * Returns a map keyed by currency (or by "coinDrop" for a vault drop) to denomination-to-count
	 * maps. It returns null when nothing was deposited; the Status then carries the error or
	 * message. Every exit path passes through the finally block, which unlocks if the lock
	 * succeeded and closes the socket.
	 */
	public TreeMap<String, TreeMap<Long, Integer>> deposit(long maxCash, boolean hasDropChute, Status status)
	{
		TreeMap<String, TreeMap<Long, Integer>> deposit = null;
		
		// A 5000 timeout is passed to SocketConnection for the connect attempt.
		Socket socket = new Socket(5000);
		Element document = null;
		InputStream in = null;
		OutputStream out = null;
		LockRequest lockRequest = new LockRequest("CONTROL", terminal.getNumber());
		LockResponse lockResponse = null;
		UnlockRequest unlockRequest = new UnlockRequest();
		UnlockResponse unlockResponse = null;
		
		try
		{
			//  Connect to the Tidel.
			synchronized (socket)
			{
				// Connect is started while this thread holds the socket's monitor, so the
				// synchronized callback cannot notify before wait releases it.
				com.codename1.io.Socket.connect(getHost(), getPort(), socket);
				// Blocks until connectionEstablished or connectionError calls notify.
				socket.wait();
			}
			
			if (socket.isConnected())
			{
				in = socket.getInputStream();
				out = socket.getOutputStream();
				
				//  Request control of the Tidel.
				Log.p("********** LockRequest **********");
				// The lock must be granted before any other command; later requests are sent only
				// inside the isSuccess branch.
				lockRequest.write(out);
				out.flush();
				document = read(in);
				if (document != null)
				{
					Response response = getResponse(document);
					if (response != null)
					{
						if (response instanceof LockResponse)
						{
							Log.p("********** LockResponse **********");
							lockResponse = (LockResponse) response;
							Log.p("SuccessCode: " + lockResponse.getSuccessCode());
							Log.p("Text: " + lockResponse.getText());
							// A failed lock skips all deposit steps, and its text becomes the
							// status message.
							if (lockResponse.isSuccess())
							{
								boolean isCommunicationError = false;
								//  Fetch the machine parameters to determine the machine capabilities.
								ParametersResponse parametersResponse = processParametersRequest(in, out, status);
								// A null result means processParametersRequest has already set the
								// status error, so nothing more is done here.
								if (parametersResponse != null)
								{
									//  Deposit cash if the machine has an acceptor.
									if (parametersResponse.hasBillAcceptorSolenoid())
									{
										// Created here and filled by processAcceptorRequest so
										// that running totals survive an exception thrown partway
										// through acceptance.
										TreeMap<String, Long> acceptedCash = new TreeMap<String, Long>();
										try
										{
											// A null return means the loop stopped on a read error
											// or a non-OK command; that sets isCommunicationError,
											// which skips the coin and vault steps.
											AcceptanceCompleteResponse acceptanceCompleteResponse = processAcceptorRequest(in, out, acceptedCash, status);
											if (acceptanceCompleteResponse != null)
											{
												deposit = new TreeMap<String, TreeMap<Long, Integer>>();
												// The stack from the completion message is the
												// deposit result for the bill acceptor; the partial
												// acceptedCash totals are used only on the exception
												// path.
												deposit.putAll(acceptanceCompleteResponse.getStack());
											}
											else
											{
												isCommunicationError = true;
											}
										}
										catch (Exception e)
										{
											//  Keep the cash reported by the acceptor before the failure.
											if (!acceptedCash.isEmpty())
											{
												// Each accepted total is split into a count under
												// key 100 and a remainder count under key 1. The
												// variable named dollars holds that remainder.
												Iterator<String> i = acceptedCash.keySet().iterator();
												while (i.hasNext())
												{
													String currency = i.next();
													TreeMap<Long, Integer> tidelCash = new TreeMap<Long, Integer>();
													// Worked example: a total of 347 gives a remainder
													// of 47, then 100 → (347 − 47) / 100 = 3 and 1 → 47.
													// A total of 80 skips the 100 key and stores only 1
													// → 80.
													int dollars = (int) (long) acceptedCash.get(currency) % 100;
													if (acceptedCash.get(currency) >= 100)
													{
														tidelCash.put(new Long(100), (int) (acceptedCash.get(currency) - dollars) / 100);
													}
													tidelCash.put(new Long(1), dollars);
													if (deposit == null)
													{
														deposit = new TreeMap<String, TreeMap<Long, Integer>>();
													}
													deposit.put(currency, tidelCash);
												}
												// The error is emailed as ignored and the partial
												// deposit is returned normally, so the caller still
												// records cash already taken in.
												Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
													"TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", 
													"Accepted: " + acceptedCash, e);
											}
											else
											{
												// With nothing accepted there is nothing to keep, so
												// the exception goes to the outer catch, which sets
												// the status and emails.
												throw e;
											}
										}
									}
									//  Enable the coin acceptor if the machine has one.
									if (!isCommunicationError && parametersResponse.hasCoinAcceptor())
									{
										// This step runs only when the bill step did not set
										// isCommunicationError. An exception is swallowed (logged
										// and emailed) only when the bill step already produced a
										// deposit; otherwise it is rethrown to the outer catch.
										try
										{
											CoinAcceptanceCompleteResponse coinAcceptanceCompleteResponse = processCoinAcceptorRequest(in, out, status);
											if (coinAcceptanceCompleteResponse != null)
											{
												if (deposit == null)
												{
													deposit = new TreeMap<String, TreeMap<Long, Integer>>();
												}
												// putAll merges by currency key, so a coin entry for
												// a currency already present from the bill stack
												// replaces that inner map rather than adding to it.
												deposit.putAll(coinAcceptanceCompleteResponse.getCashQuantity());
											}
											else
											{
												isCommunicationError = true;
											}
										}
										catch (Exception e)
										{
											Log.e(e);
											if (deposit == null)
											{
												throw e;
											}
											Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
												"TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
										}
									}
									//  Drop coins into the coin drop bin if the machine has a chute.
									if (!isCommunicationError && !parametersResponse.hasCoinAcceptor() && parametersResponse.hasDropChute() && (maxCash != 0))
									{
										// The vault drop is tried only on machines without a coin
										// acceptor, with a drop chute, and with a nonzero maxCash.
										// It counts as successful only when the completion message
										// reports the chute opened.
										try
										{
											VaultDropCompleteResponse vaultDropCompleteResponse = processVaultDropRequest(in, out, maxCash, status);
											if ((vaultDropCompleteResponse != null) && vaultDropCompleteResponse.chuteOpened())
											{
												if (deposit == null)
												{
													deposit = new TreeMap<String, TreeMap<Long, Integer>>();
												}
												TreeMap<Long, Integer> coinDrop = new TreeMap<Long, Integer>();
												// Recorded as one entry: key maxCash with count 1,
												// under "coinDrop". For example, a maxCash of 500
												// gives coinDrop → {500 → 1}.
												coinDrop.put(maxCash, 1);
												deposit.put("coinDrop", coinDrop);
											}
											else
											{
												isCommunicationError = true;
											}
										}
										catch (Exception e)
										{
											Log.e(e);
											if (deposit == null)
											{
												throw e;
											}
											Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
												"TidelManager error (IGNORED): " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
										}
									}
									// One status message covers a null result from any of the
									// three steps; the deposit gathered before it is still
									// returned.
									if (isCommunicationError)
									{
										status.setError(true);
										status.setMessage("Communication error with the Sentinel.");
									}
								}
							}
							else  //  LockResponse.IsSuccess == false.
							{
								status.setError(true);
								status.setMessage(lockResponse.getText());
							}
						}
						else  //  Not a LockResponse.
						{
							// A command response in place of the lock reply only sets the message;
							// the error flag is left unset.
							if (response instanceof CommandResponse)
							{
								CommandResponse commandResponse = (CommandResponse) response;
								Log.p("CommandStatus: " + commandResponse.getCommandStatus());
								Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
								Log.p("Text: " + commandResponse.getText());
								status.setMessage(commandResponse.getText());
							}
						}
					}
					else  //  No reponse.
					{
						// An unknown root tag gives a null response and is treated as a
						// communication error.
						status.setError(true);
						status.setMessage("Communication error with the Sentinel.");
					}
				}
				else  //  No response.
				{
					status.setError(true);
					status.setMessage("Communication error with the Sentinel.");
				}
			}
			else  //  Socket.isConnected() == false
			{
				// Reached when connectionError cleared the streams or the connect otherwise
				// failed; no lock was sent, so the finally block only closes the socket.
				if (Manager.getEmailManager() != null)
				{
					Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
						"TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Unable to connection to: " + host + ":" + port);
				}
				status.setError(true);
				status.setMessage("Unable to connection to: " + host + ":" + port);
			}
		}
		catch (Exception e)
		{
			// Catches IOExceptions from the exchange and the exceptions rethrown above; any
			// deposit map already built is still returned.
			Log.e(e);
			if (Manager.getEmailManager() != null)
			{
				Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
					"TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", e);
			}
			status.setError(true);
			status.setMessage(e.getMessage());
		}
		finally
		{
			// Unlock is attempted only if the lock reply arrived and succeeded, and streams exist.
			// Errors here are only logged, so they never change the deposit result or the status.
			if ((out != null) && (in != null) && (lockResponse != null))
			{
				try
				{
					if (lockResponse.isSuccess())
					{
						//  Relinquish control of the Tidel.
						Log.p("********** UnlockRequest **********");
						unlockRequest.write(out);
						out.flush();
						document = read(in);
						if (document != null)
						{
							Response response = getResponse(document);
							if (response != null)
							{
								if (response instanceof UnlockResponse)
								{
									unlockResponse = (UnlockResponse) response;
									Log.p("********** UnlockResponse **********");
									Log.p("isSuccess: " + unlockResponse.isSuccess());
								}
								else  //  Not a UnlockResponse.
								{
									if (response instanceof CommandResponse)
									{
										CommandResponse commandResponse = (CommandResponse) response;
										Log.p("CommandStatus: " + commandResponse.getCommandStatus());
										Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
										Log.p("Text: " + commandResponse.getText());
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.e(e);
				}
			}
			// Always runs, after the unlock attempt, so the unlock is written before the input
			// stream is closed.
			socket.close();
		}
		
		return deposit;
	}
	
	/**
	 * Opens its own connection without sending a lock request, fetches the parameters, and closes.
	 * Returns null on any failure, with the status set.
	 */
	public ParametersResponse getParameters(Status status)
	{
		ParametersResponse parametersResponse = null;
		
		Socket socket = new Socket(5000);
		
		try
		{
			//  Connect to the Tidel.
			synchronized (socket)
			{
				com.codename1.io.Socket.connect(getHost(), getPort(), socket);
				socket.wait();
			}
			
			if (socket.isConnected())
			{
				try
				{
					// The inner finally closes the socket whether or not the exchange throws.
					parametersResponse = processParametersRequest(socket.getInputStream(), socket.getOutputStream(), status);				
				}
				catch (Exception e)
				{
					Log.e(e);
					status.setError(true);
					status.setMessage(e.getMessage());
				}
				finally
				{
					socket.close();
				}
			}
			else
			{
				if (Manager.getEmailManager() != null)
				{
					Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", 
						"TidelManager error: " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Unable to connection to: " + host + ":" + port);
				}
				status.setError(true);
				status.setMessage("Unable to connect to: " + host + ":" + port);
			}
		}
		catch (Exception e)
		{
			// Catches failures of the connect or the wait itself; the exception is attached to the
			// status rather than emailed.
			status.setError(true);
			status.setMessage("Unable to connect to: " + host + ":" + port);
			status.setException(e);
		}
		
		return parametersResponse;
	}
	
	/**
	 * Read an XML response from the peripheral.
	 */
	public Element read(InputStream in) throws IOException
	{
		// offset is used only by the body loop; the header read starts at 0.
		int offset = 0;
		byte[] header = new byte[4];
		Element xml = null;
		// Returns null only when the stream has already ended before the header. Any other header
		// yields a parsed element.
		if (in.read(header, offset, 4) != -1)
		{
			XMLParser parser = new XMLParser();
			// Case-sensitive parsing matters because getResponse matches tag names exactly.
			parser.setCaseSensitive(true);
			int length = 0;
			if (header[0] == 2)  //  STX
			{
				// When the first byte is STX, the next three bytes are a little-endian 24-bit body
				// length. Example: header 02 2C 01 00 gives 0x2C + (0x01 << 8) = 300 bytes.
				length = ((int) (header[1] & 0xff)) + ((int) ((header[2] & 0xff) << 8)) + ((int) ((header[3] & 0xff) << 16));
				Log.p("");
				Log.p("Size: " + length);
			}
			// If the first byte is not STX, length stays 0 and an empty body is parsed.
			byte[] xmlMessage = new byte[length];
			// A single read may return fewer bytes than asked, so reading repeats until length
			// bytes have arrived or the stream ends.
			while (offset < length)
			{
				int bytesRead = in.read(xmlMessage, offset, length - offset);
				if (bytesRead == -1)
				{
					break;
				}
				offset += bytesRead;
			}
			Log.p("********** START TIDEL RESPONSE **********");
			Log.p(new String(xmlMessage));
			Log.p("********** END TIDEL RESPONSE **********");
			xml = parser.parse(new InputStreamReader(new ByteArrayInputStream(xmlMessage)));
		}
	    return xml;
	}
	
	/**
	 * Convert an XML document to a Tidel response.
	 */
	private Response getResponse(Element document)
	{
		// The message type is the tag of the first child of the parsed root.
		Element xml = document.getChildAt(0);
		// Maps each known tag to its response class; any other tag yields null, which every caller
		// treats as a communication error.
		return xml.getTagName().equals("AcceptanceUpdate") ? new AcceptanceUpdateResponse(xml) :
			xml.getTagName().equals("AcceptanceComplete") ? new AcceptanceCompleteResponse(xml) :
			xml.getTagName().equals("CommandResponse") ? new CommandResponse(xml) :
			xml.getTagName().equals("CoinAcceptanceComplete") ? new CoinAcceptanceCompleteResponse(xml) :
			xml.getTagName().equals("Parameters") ? new ParametersResponse(xml) :
			xml.getTagName().equals("VaultDropComplete") ? new VaultDropCompleteResponse(xml) :
			xml.getTagName().equals("LockResponse") ? new LockResponse(xml) :
			xml.getTagName().equals("UnlockResponse") ? new UnlockResponse(xml) :
			null;
	}
	
	/**
	 * Retrieve machine parameters.
	 */
	private ParametersResponse processParametersRequest(InputStream in, OutputStream out, Status status) throws IOException
	{
		// Precondition: the connection is open, and in deposit the lock has already been granted.
		// Command responses with status OK and other recognised replies are read past until the
		// Parameters message arrives.
		ParametersResponse parametersResponse = null;
		
		ParametersRequest parametersRequest = new ParametersRequest();
		@SuppressWarnings("unused")
		ResourceBundle resources = ResourceBundle.getInstance();
		
		Log.p("********** parametersRequest.write(out) **********");
		parametersRequest.write(out);
		out.flush();
		
		boolean isParametersResponseReceived = false;
		boolean isReadError = false;
		do
		{
			Element document = read(in);
			if (document != null)
			{
				Log.p("********** getResponse(document) **********");
				Response response = getResponse(document);
				if (response != null)
				{
					if (response instanceof CommandResponse)
					{
						Log.p("********** CommandResponse **********");
						CommandResponse commandResponse = (CommandResponse) response;
						Log.p("CommandStatus: " + commandResponse.getCommandStatus());
						Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
						Log.p("Text: " + commandResponse.getText());
						// Only a non-OK command ends the loop early; an OK command response leaves
						// the loop waiting for the Parameters message.
						if (!commandResponse.getCommandStatus().equals("OK"))
						{
							status.setError(true);
							status.setMessage(commandResponse.getText());
							isReadError = true;
						}
					}
					else if (response instanceof ParametersResponse)
					{
						Log.p("********** ParametersResponse **********");
						parametersResponse = (ParametersResponse) response;
						isParametersResponseReceived = true;
					}
				}
				else
				{
					// An unrecognised message sets the error flag and message but does not stop
					// the loop; reading continues until a null read, a non-OK command or the
					// Parameters message.
					status.setError(true);
					status.setMessage("Communication error with the Sentinel.");
				}
			}
			else
			{
				// A null read means the stream ended, so the loop stops and null is returned.
				status.setError(true);
				status.setMessage("Communication error with the Sentinel.");
				isReadError = true;
			}
		}
		while (!isReadError && !isParametersResponseReceived);
		
		return parametersResponse;
	}
	
	/**
	 * Enable the bill acceptor.
	 */
	private AcceptanceCompleteResponse processAcceptorRequest(InputStream in, OutputStream out, TreeMap<String, Long> acceptedCash, Status status) 
		throws IOException
	{
		// Returns null unless the AcceptanceComplete message arrives; the caller uses null to
		// detect a communication error.
		AcceptanceCompleteResponse acceptanceComplvalResponse = null;
		boolean isAcceptanceComplvalResponseReceived = false;
		StartAcceptorRequest startAcceptorRequest = new StartAcceptorRequest(true, true, false, false);
		@SuppressWarnings("unused")
		ResourceBundle resources = ResourceBundle.getInstance();
		
		Log.p("********** startAcceptorRequest.write(out) **********");
		startAcceptorRequest.write(out);
		out.flush();
		
		boolean isReadError = false;
		do
		{
			Element document = read(in);
			if (document != null)
			{
				Log.p("********** getResponse(document) **********");
				Response response = getResponse(document);
				if (response != null)
				{
					if (response instanceof CommandResponse)
					{
						Log.p("********** CommandResponse **********");
						CommandResponse commandResponse = (CommandResponse) response;
						Log.p("CommandStatus: " + commandResponse.getCommandStatus());
						Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
						Log.p("Text: " + commandResponse.getText());
						// Unlike the parameters loop, every command response's text is copied to
						// the status, including OK ones.
						status.setMessage(commandResponse.getText());
						if (!commandResponse.getCommandStatus().equals("OK"))
						{
							status.setError(true);
							isReadError = true;
						}
					}
					else if (response instanceof AcceptanceUpdateResponse)
					{
						Log.p("********** AcceptanceUpdateResponse **********");
						AcceptanceUpdateResponse acceptQuantResponse = (AcceptanceUpdateResponse) response;
						Log.p("CashAccepted: " + acceptQuantResponse.getCashAccepted());
						// Running totals are kept per key across update messages. For example,
						// updates of 20 and then 50 for the same key leave 70 in acceptedCash.
						for (String denomination : acceptQuantResponse.getCashAccepted().keySet())
						{
							acceptedCash.put(denomination,  acceptedCash.get(denomination) == null ? acceptQuantResponse.getCashAccepted().get(denomination) :
								Long.valueOf(acceptQuantResponse.getCashAccepted().get(denomination) + acceptedCash.get(denomination)));
						}
					}
					else if (response instanceof AcceptanceCompleteResponse)
					{
						Log.p("********** AcceptanceCompleteResponse **********");
						acceptanceComplvalResponse = (AcceptanceCompleteResponse) response;
						Log.p("Name: " + acceptanceComplvalResponse.getName());
						Log.p("Register: " + acceptanceComplvalResponse.getRegister());
						Log.p("BillAcceptorStatus: " + acceptanceComplvalResponse.getBillAcceptorStatus());
						Log.p("CashAccepted: " + acceptanceComplvalResponse.getCashAccepted());
						Log.p("Stack: " + acceptanceComplvalResponse.getStack());
						// Ends the loop; the stack inside this message is what deposit returns for
						// the bill acceptor.
						isAcceptanceComplvalResponseReceived = true;
					}
				}
				else
				{
					status.setError(true);
					status.setMessage("Communication error with the Sentinel.");
				}
			}
			else
			{
				status.setError(true);
				status.setMessage("Communication error with the Sentinel.");
				isReadError = true;
			}
		}
		while (!isReadError && !isAcceptanceComplvalResponseReceived);
		
		return acceptanceComplvalResponse;
	}
	
	/**
	 * Enable the coin acceptor.
	 */
	private CoinAcceptanceCompleteResponse processCoinAcceptorRequest(InputStream in, OutputStream out, Status status) 
		throws IOException
	{
		// The returned object also serves as the loop's completion flag: the loop runs while it is
		// still null and no read error has occurred.
		CoinAcceptanceCompleteResponse coinAcceptanceCompleteResponse = null;
		StartCoinAcceptorRequest startCoinAcceptorRequest = new StartCoinAcceptorRequest(false);
		@SuppressWarnings("unused")
		ResourceBundle resources = ResourceBundle.getInstance();
		
		startCoinAcceptorRequest.write(out);
		out.flush();
		
		boolean isReadError = false;
		do
		{
		Element document = read(in);
		if (document != null)
		{
			Log.p("********** getResponse(document) **********");
			Response response = getResponse(document);
			if (response != null)
			{
				if (response instanceof CommandResponse)
				{
					Log.p("********** CommandResponse **********");
					CommandResponse commandResponse = (CommandResponse) response;
					Log.p("CommandStatus: " + commandResponse.getCommandStatus());
					Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
					Log.p("Text: " + commandResponse.getText());
					status.setMessage(commandResponse.getText());
					// A non-OK status stops the loop with a null result; deposit then treats this
					// as a communication error.
					if (!commandResponse.getCommandStatus().equals("OK"))
					{
						status.setError(true);
						isReadError = true;
					}
				}
				else if (response instanceof CoinAcceptanceCompleteResponse)
				{
					Log.p("********** CoinAcceptanceCompleteResponse **********");
					coinAcceptanceCompleteResponse = (CoinAcceptanceCompleteResponse) response;
					Log.p("Name: " + coinAcceptanceCompleteResponse.getName());
					Log.p("Register: " + coinAcceptanceCompleteResponse.getRegister());
					Log.p("Status: " + coinAcceptanceCompleteResponse.getStatus());
					Log.p("ExtendedStatus: " + coinAcceptanceCompleteResponse.getExtendedStatus());
					Log.p("CashAccepted: " + coinAcceptanceCompleteResponse.getCashAccepted());
					Log.p("CashQuantity: " + coinAcceptanceCompleteResponse.getCashQuantity());
				}
			}
			else
			{
				// An unrecognised message sets the error but keeps the loop reading.
				status.setError(true);
				status.setMessage("Communication error with the Sentinel.");
			}
		}
		else
		{
			status.setError(true);
			status.setMessage("Communication error with the Sentinel.");
			isReadError = true;
		}
		}
		while (!isReadError && (coinAcceptanceCompleteResponse == null));
		
		return coinAcceptanceCompleteResponse;
	}	
	
	/**
	 * Request a vault drop through the chute.
	 */
	private VaultDropCompleteResponse processVaultDropRequest(InputStream in, OutputStream out, long minCashRequired, Status status) 
		throws IOException
	{
		// minCashRequired is the maxCash passed to deposit and is sent in the drop request. The
		// loop ends only on the completion message, a null read or a non-OK command.
		VaultDropCompleteResponse vaultDropCompleteResponse = null;
		boolean isVaultDropCompleteResponseReceived = false;
		VaultDropRequest vaultDropRequest = new VaultDropRequest("Cash", 1, minCashRequired);
		@SuppressWarnings("unused")
		ResourceBundle resources = ResourceBundle.getInstance();
		
		vaultDropRequest.write(out);
		out.flush();
		
		boolean isReadError = false;
		do
		{
			Element document = read(in);
			if (document != null)
			{
				Log.p("********** getResponse(document) **********");
				Response response = getResponse(document);
				if (response != null)
				{
					if (response instanceof CommandResponse)
					{
						Log.p("********** CommandResponse **********");
						CommandResponse commandResponse = (CommandResponse) response;
						Log.p("CommandStatus: " + commandResponse.getCommandStatus());
						Log.p("ExtendedStatus: " + commandResponse.getExtendedStatus());
						Log.p("Text: " + commandResponse.getText());
						status.setMessage(commandResponse.getText());
						if (!commandResponse.getCommandStatus().equals("OK"))
						{
							status.setError(true);
							isReadError = true;
						}
					}
					else if (response instanceof VaultDropCompleteResponse)
					{
						Log.p("********** VaultDropCompleteResponse **********");
						vaultDropCompleteResponse = (VaultDropCompleteResponse) response;
						Log.p("Name: " + vaultDropCompleteResponse.getName());
						Log.p("Register: " + vaultDropCompleteResponse.getRegister());
						Log.p("ChuteOpened: " + vaultDropCompleteResponse.chuteOpened());
						// Completion is recorded whether or not the chute opened; deposit checks
						// chuteOpened to decide whether the drop counts.
						isVaultDropCompleteResponseReceived = true;
					}
				}
				else
				{
					// As in the other loops, an unrecognised message marks the error but does not
					// end the wait.
					status.setError(true);
					status.setMessage("Communication error with the Sentinel.");
				}
			}
			else
			{
				status.setError(true);
				status.setMessage("Communication error with the Sentinel.");
				isReadError = true;
			}
		}
		while (!isReadError && !isVaultDropCompleteResponseReceived);
		
		return vaultDropCompleteResponse;
	}	
}
