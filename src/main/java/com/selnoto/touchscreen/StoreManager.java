/*
 * Keeps this terminal's copy of the store in step with the server and with the other terminals on
 * the local network, and sends changes made here back out. Two entry points feed synchronizeStore,
 * which does its work under the shared lock: doTask runs with events off, and process runs with
 * events on after being queued per network name on one of several TaskExecutors. A round downloads
 * the store, checks pending setups and downloads, then once the store is loaded writes terminal,
 * attendance, petty cash, cash in/out, safe, auth request, enable/disable, announcer status and
 * message-read changes, and broadcasts a StoreChangeEvent when anything changed. Messages from
 * other terminals arrive through fireEvent(EventMessage), which either queues a resync from the
 * sender or merges the carried object and queues the matching write. Queued message reads and
 * enable/disable ids are saved to storeManager.dat through read and write, and while an
 * OpenStoreWorker is pending synchronizeStore skips its work.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.net.DynamicMasterSlave;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.SocketException;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.AnnouncerStatusRest;
import com.selnoto.rest.internal.MessageRest;
import com.selnoto.touchscreen.rest.internal.Application;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

public class StoreManager extends com.selnoto.TaskManager implements EventMessageListener {

	/**
	 * Storage name for this object's pending message-read and enable/disable queues.
	 * loadStoreManager restores from it, and saveStoreManager backs it up before each overwrite.
	 */
	private static final String filename = "storeManager.dat";
	/**
	 * Storage file that holds the last remote-id sequence number under the key "seq", so numbering
	 * resumes after a restart without rescanning orders.
	 */
	private static final String remoteIdSeqFilename = "id.dat"; 
	/**
	 * Width used to zero-pad both halves of a remote id. It is the decimal length of
	 * Integer.MAX_VALUE, which is 10 (2147483647), so any non-negative int sequence fits.
	 */
	public static final int INTEGER_MAX_DIGITS = Integer.toString(Integer.MAX_VALUE).length();
	/**
	 * Static monitor, so sequence numbers are handed out one at a time across instances.
	 * lastRemoteIdSeq is only read and written while this monitor is held.
	 */
	private static final Object generateRemoteIdLock = new Object();
    public static final String storePathPrefix = "store" + FileSystemStorage.getInstance().getFileSystemSeparator();
	/**
	 * -1 means the sequence has not been loaded in this process. generateRemoteId then restores it
	 * from id.dat or, failing that, derives it from existing orders.
	 */
	private static int lastRemoteIdSeq = -1;
	/**
	 * Reads made here that the server has not been told about yet, grouped by message.
	 * addMessageRead fills it, writeMessageRead drains it, and write and read persist it. Guarded
	 * by lock.
	 */
	protected final Hashtable<Message, Vector<User>> messageRead = new Hashtable<Message, Vector<User>>();
	/**
	 * Ids of terminals whose enabled state changed here and has not yet been sent to the server.
	 * writeEnableDisableTerminals removes each id only after its server call succeeds. Guarded by
	 * lock.
	 */
	protected final ArrayList<Long> enableDisableTerminals = new ArrayList<Long>();
	/**
	 * Number of OpenStoreWorker instances created and not yet finished. While it is above zero,
	 * synchronizeStore skips its whole body, so no download and no write runs until the open
	 * reaches the server.
	 */
	private static long pendingOpenStoreWorker = 0;
	private static boolean removeStoreDat = false;
	/**
	 * Starts true, so the first loaded round in this process sends the terminal record even if it
	 * is unchanged. writeTerminal clears it after the first successful send.
	 */
	private static boolean forceWriteTerminal = true;
	
	/**
	 * Time in milliseconds of the last change event being watched; -1 turns off the five-minute
	 * check in synchronizeStore. Each time that check fires, it adds 300000 to this value.
	 */
	protected long lastLastChangeEvent = -1;
	protected boolean monitorLastChangeEvent = false;
	/**
	 * Set once the first download has either fetched announcer statuses or found the store closed.
	 * From then on, event-driven rounds queue processAnnouncerStatusLater instead.
	 */
	protected boolean loadedAnnouncerStatus = false;
	/**
	 * Since-date for incremental announcer status fetches. It starts at the epoch and is moved to
	 * the newest dateCreated that has been merged.
	 */
	protected Date announcerStatusLastUpdated = new Date(0l);

	/**
	 * Runs an event-driven full synchronization against the named terminal, and only logs when
	 * that terminal is disabled. Errors are logged and then rethrown, so the executor sees the run
	 * as failed.
	 */
	protected TaskExecutor taskExecutor = new TaskExecutor() {
		public void workerRun(String networkName) throws Exception {
			Terminal terminal = Manager.getStore().getTerminal(networkName);
			if (terminal != null && terminal.isDisabled()) {
				Log.p("***** StoreManager taskExecutor Terminal disabled: " + networkName + " *****");
			} else {
				try {
					process(networkName);
				} catch (Exception e) {
					Log.e(e);
					throw e;
				}
			}
		}
	};

	/**
	 * Same disabled-terminal guard as taskExecutor, but it pulls only attendance from the named
	 * terminal.
	 */
	protected TaskExecutor attendanceTaskExecutor = new TaskExecutor() {
		public void workerRun(String networkName) throws Exception {
			Terminal terminal = Manager.getStore().getTerminal(networkName);
			if (terminal != null && terminal.isDisabled()) {
				Log.p("***** StoreManager attendanceTaskExecutor Terminal disabled: " + networkName + " *****");
			} else {
				try {
					processAttendance(networkName);
				} catch (Exception e) {
					Log.e(e);
					throw e;
				}
			}
		}
	};

	/**
	 * Same guard; pulls cash in/out and petty cash from the named terminal.
	 */
	protected TaskExecutor cashInOutTaskExecutor = new TaskExecutor() {
		public void workerRun(String networkName) throws Exception {
			Terminal terminal = Manager.getStore().getTerminal(networkName);
			if (terminal != null && terminal.isDisabled()) {
				Log.p("***** StoreManager cashInOutTaskExecutor Terminal disabled: " + networkName + " *****");
			} else {
				try {
					processCashInOut(networkName);
				} catch (Exception e) {
					Log.e(e);
					throw e;
				}
			}
		}
	};

	/**
	 * Same guard; pulls auth requests from the named terminal and saves the store when any
	 * changed.
	 */
	protected TaskExecutor authRequestTaskExecutor = new TaskExecutor() {
		public void workerRun(String networkName) throws Exception {
			Terminal terminal = Manager.getStore().getTerminal(networkName);
			if (terminal != null && terminal.isDisabled()) {
				Log.p("***** StoreManager authRequestTaskExecutor Terminal disabled: " + networkName + " *****");
			} else {
				try {
					processAuthRequest(networkName);
				} catch (Exception e) {
					Log.e(e);
					throw e;
				}
			}
		}
	};

	/**
	 * Same guard; pulls announcer statuses. A named terminal is asked for everything from the
	 * epoch, not for the incremental since-date.
	 */
	protected TaskExecutor announcerStatusTaskExecutor = new TaskExecutor() {
		public void workerRun(String networkName) throws Exception {
			Terminal terminal = Manager.getStore().getTerminal(networkName);
			if (terminal != null && terminal.isDisabled()) {
				Log.p("***** StoreManager authRequestTaskExecutor Terminal disabled: " + networkName + " *****");
			} else {
				try {
					Log.p("************ announcerStatusTaskExecutor.workerRun (processAnnouncerStatus): " + networkName + " ************");
					processAnnouncerStatus(networkName);
				} catch (Exception e) {
					Log.e(e);
					throw e;
				}
			}
		}
	};
    
	protected final Store store;

    public StoreManager(final Store store) {
    	
        super();
        
        taskExecutor.setName("StoreManagerTaskExecutor");
        attendanceTaskExecutor.setName("AttendanceTaskExecutor");
        cashInOutTaskExecutor.setName("CashInOutTaskExecutor");

        // store has to be assigned before checkProcessOpenStore and loadStoreManager, because both
        // read it. read also resolves the saved message, user and terminal ids against this store.
        this.store = store;
    	checkProcessOpenStore();
    	
    	loadStoreManager();
    	
    }

	/**
	 * Restores the pending queues after the base class state. A saved read is kept only if its
	 * message, user and terminal still resolve and it has a date. Each kept read is applied to its
	 * message and queued again for the server. Terminal ids come back from decimal strings, which
	 * is how write stores them.
	 */
	public void read(final MappingFactory mappingFactory, final Map map) throws Exception {
        synchronized(lock) {
            super.read(mappingFactory, map);
            
        	Iterator iterator = ((ArrayList) map.get("messageRead")).iterator();
    		while(iterator.hasNext()) {
    			MessageRest.MessageRead messageRead = mappingFactory.create(MessageRest.MessageRead.class, (Map) iterator.next());
    			Message message = (Message)store.getMessage(messageRead.getId());
    			User user = store.getUser(messageRead.getUser());
    			Terminal terminal = store.getTerminal(messageRead.getTerminal());
    			if (message != null && user != null && terminal != null && messageRead.getDate() != null) {
    				message.addRead(user, terminal, messageRead.getDate());
    				addMessageRead(message, user);
    			}
    		}
    		
    		if (map.get("enableDisableTerminals") != null) {
    			for (String s : (List<String>)map.get("enableDisableTerminals")) {
    				enableDisableTerminals.add(Long.parseLong(s));
    			}
    		}
        }
	}
	
    /**
     * Serializes the pending queues as one MessageRead record per queued (message, user) pair,
     * with terminal and date taken from the message's own read record. Enable/disable ids are
     * stored as decimal strings, and that key is left out when the list is empty, which read
     * treats as no ids.
     */
    public Map write(final MappingFactory mappingFactory, final boolean includeId) {
    	
        Map map = null;
        
        synchronized(lock) {
        	ArrayList messagesRead = new ArrayList();
    		map = super.write(mappingFactory, includeId);
    		map.put("messageRead", messagesRead);
    		Iterator<Message> iterator = messageRead.keySet().iterator();
    		while (iterator.hasNext()) {
    			Message message = iterator.next();
    			Iterator<User> iterator2 = messageRead.get(message).iterator();
    			while (iterator2.hasNext()) {
    				User user = iterator2.next();
    				MessageRest.MessageRead messageRead = new MessageRest.MessageRead();
    				Terminal terminal = (Terminal)message.getTerminalRead(user);
    				Date date = message.getDateRead(user);
    				messageRead.setId(message.getId());
    				messageRead.setUser(user.getId());
    				// A read with no recorded terminal is attributed to this terminal. This way
    				// the saved record always carries a terminal id and can pass the terminal
    				// check in read.
    				messageRead.setTerminal(terminal == null ? Manager.getTerminal().getId() : terminal.getId());
    				messageRead.setDate(date);
    				messagesRead.add(messageRead.write(mappingFactory, includeId));
    			}
    		}
    		
        
    		if (!enableDisableTerminals.isEmpty()) {
    			ArrayList ids = new ArrayList();
    			map.put("enableDisableTerminals", ids);
        		Iterator<Long> terminalIterator = enableDisableTerminals.iterator();
        		while (terminalIterator.hasNext()) {
        			Long terminal = terminalIterator.next();
        			ids.add(Long.toString(terminal));
        		}
    		}
        }
        
        return map;
        
    }
    
    public boolean hasPendingOpenStoreWorker() {
        return (pendingOpenStoreWorker > 0);
    }
    
    /**
     * Replays a local open that never reached the server. This happens when the store is open
     * here, has no server-side opener, and the server reports it closed. The locally recorded
     * opener, terminal, time, card rates and exchange rates are then resent through
     * processOpenStore. Any failure, including an unreachable server, is only logged.
     */
    public void checkProcessOpenStore() {
        try {
            if (store.isOpen() && store.getOpenedBy() == null && !isOpenOnServer()) {
            	processOpenStore(store.getLocalOpenedBy(), store.getLocalOpenedFrom(),
            			store.getLocalOpenedOn(), store.getLocalCreditCardDiscountRate(), 
            			store.getLocalOnlineCreditCardDiscountRate(),
            			store.getLocalDebitCardDiscountRate(), store.getLocalExchangeRates());
            }
        }
        catch (Exception e) {
        	Log.e(e);
        }
    }
    
    /**
     * Only a terminal that is not the master asks the store URL for status. If the refreshed store
     * is open and a stale close report was cleared, the store is saved in the background.
     */
    public void getStatus() {
    	
		if (!Manager.getDynamicMasterSlave().isMaster()) {
			
			StoreClient storeClient = new StoreClient();
			try {
				storeClient.getStatus(StoreClient.getUrl(store), store);
				if (store.isOpen()) {
					if (store.clearLastCloseReport()) {
						saveStoreLater(store);
					}
				}
			}
			catch (Exception e) {
				Log.e(e);
			}
			
		}
		
    }
    
    /**
     * Runs synchronizeStore with events off. On that path a non-master terminal that has a store
     * file on disk uses it without downloading.
     */
    public void doTask() throws Exception {
    	
    	synchronizeStore(null, false);
    	checkExecutorStatus();
    	
    }
    
    /**
     * Emails a subject naming the network, the store and, when known, this terminal. The new
     * Exception only supplies a stack trace.
     */
    public void notifyThreadFailed(String networkName) {

    	sendExceptionEmail(networkName + " - " + store.getExtendedName() + ": " +
    			(Manager.getTerminal() == null ? "" : (Manager.getTerminal().getName() + " (ID: " + 
    			Manager.getTerminal().getId() + ")")), "", new Exception());

    }
    
    /**
     * Synchronizes against the store's own URL, because a null network name selects it.
     */
    public void process() throws Exception, MalformedURLException, IOException {
        
        process(null);
        
    }

    /**
     * Event-driven synchronization under the shared lock. The outcome is recorded through
     * setLastRunSuccessful before any exception is rethrown to the executor.
     */
    private void process(String networkName) throws Exception, MalformedURLException, IOException {
    	
    	Log.p("************ StoreManager.process: " + networkName + " ************");
        
    	synchronized(lock) {
        	try {
        		synchronizeStore(networkName, true);
        		setLastRunSuccessful(true);
        	}
        	catch (MalformedURLException e) {
        		setLastRunSuccessful(false);
        		throw e;
        	}
        	catch (IOException e) {
        		setLastRunSuccessful(false);
        		throw e;
        	}
        	catch (Exception e) {
        		setLastRunSuccessful(false);
        		throw e;
        	}
	    }
    	
    	Log.p("************ StoreManager.process DONE: " + networkName + " ************");

	}

    /**
     * Queues a process run for the named terminal on taskExecutor; null makes synchronizeStore use
     * the store's own URL.
     */
    public void processLater(String networkName) {

        taskExecutor.processLater(networkName);

    }
    
    private void processAttendance(String networkName) throws Exception, MalformedURLException, IOException {
    	
    	synchronizeAttendance(networkName);
    	
    }

    public void processAttendanceLater(String networkName) {

        attendanceTaskExecutor.processLater(networkName);

    }

    private void processCashInOut(String networkName) throws Exception, MalformedURLException, IOException {
    	
    	synchronizeCashInOut(networkName);
    	
    }

    public void processCashInOutLater(String networkName) {

        cashInOutTaskExecutor.processLater(networkName);

    }
    
    /**
     * Queues an OpenStoreWorker only when user, terminal, date and exchange rates are all present;
     * otherwise nothing happens. The worker's constructor raises pendingOpenStoreWorker at once,
     * so synchronizeStore does no work from this point until the open succeeds.
     */
    public void processOpenStore(final User user, final Terminal terminal, final Date date, 
    		final long creditCardDiscountRate, final long onlineCreditCardDiscountRate, 
    		final long debitCardDiscountRate, final Map<String, String> exchangeRates) {
    	
    	if (user != null && terminal != null && date != null && exchangeRates != null) {
    		taskExecutor.execute(new OpenStoreWorker(user, terminal, date, creditCardDiscountRate, 
    				onlineCreditCardDiscountRate, debitCardDiscountRate, exchangeRates));
    	}
    	
    }
    
    /**
     * Does one complete round under lock: an optional store download, pending setups and
     * downloads, a clock sync, then every outgoing write, each of which can set fireEvent. An
     * exception is held until the lock is released and getOnlineOrders has run, and is then
     * rethrown. Online orders are therefore still polled after a failed round.
     */
    private void synchronizeStore(String networkName, boolean events) throws Exception {

    	Log.p("************ StoreManager.synchronizeStore: " + networkName + " - " + events + " ************");

    	Exception exception = null;
    	
        synchronized(lock) {
            
            checkForMultipleNetworkConnections();
            
            // The loopback check runs only on the non-event path, and only in stores with more
            // than one terminal.
            if (!events && store.getTerminalCount() > 1) {
            	checkForMasterLoopbackAddress();
            }
            
            // Skipped entirely while an OpenStoreWorker is pending; the round then only polls
            // online orders.
            if (pendingOpenStoreWorker == 0) {
            	
            	// TERMINAL_ID from the profile must parse as a long. A missing or non-numeric
            	// value throws here, outside the try, and aborts the whole round, including online
            	// order polling.
            	String terminalId = Profile.getInstance().get("TERMINAL_ID");
            	Terminal terminal = store.getTerminal(Long.parseLong(terminalId));
            	
            	try {
                    
                    DynamicMasterSlave dataReplicationManager = Manager.getDynamicMasterSlave();
                    StoreClient storeClient = new StoreClient();
                    
                    // Check to see if the store exists locally
                    boolean exists = Selnoto.storeFileExists();
            		
                    // Called on every round that gets this far, so a local open that never reached
                    // the server is retried without a new request.
                    checkProcessOpenStore();
					
                    int status;
                    boolean closeReportCleared;
                    // Status 2 path: a non-event round on a non-master terminal that already has a
                    // store file uses that file as is. Nothing is downloaded and no announcer
                    // statuses are fetched.
                    if (!events && exists && !dataReplicationManager.isMaster()) {
                    	
                    	// Use the local store without downloading it
                    	store.setLoaded(true);
                    	status = 2;
                    	closeReportCleared = false;
                    	
                    } else {
                    
                    	String url;
	                    // An empty or null network name means the store's own URL; otherwise the
	                    // named terminal is asked directly.
	                    if (networkName == null || networkName.equals("")) {
	                    	url = RestClient.getUrl(store);
	                    } else {
	                    	url = RestClient.getUrl(networkName);
	                    }
                    
                        Log.p("************ StoreManager.synchronizeStore (getDataRest): " + url + " ************");

    	                // get the store
    	                if (exists) {
    	                	// With a local file the store is fetched from url. Without one, it
    	                	// goes straight to the server URL with the store-handler read timeout,
    	                	// and networkName is ignored.
    	                	status = storeClient.getDataRest(url, "store/" + store.getId(), store);
    	                } else {
                            status = storeClient.getDataRest(RestClient.getServerUrl(store), "store/" + store.getId(),
                                    store, Configuration.getSocketConnectTimeout(),
                                    Configuration.getSocketStoreHandlerReadTimeout());
    	                }
                        
                        Log.p("************ StoreManager.synchronizeStore (getDataRest) DONE: " + url + " ************");
                        
                        store.setLoaded(true);
                        // A cleared close report counts as a change, so fireEvent is raised even
                        // when status is not 1.
                        closeReportCleared = store.isOpen() && store.clearLastCloseReport();
                    	// Announcer statuses are loaded once per StoreManager, and only for stores
                    	// with printers or kitchen displays. The since-date becomes the local open
                    	// time, or else the server open time. An unnamed fetch therefore covers
                    	// only statuses since opening, while a named terminal is asked from the
                    	// epoch. A closed store is marked loaded without a fetch. In stores with
                    	// neither printers nor displays the flag stays false, and event rounds
                    	// queue no announcer fetch.
                    	if (!loadedAnnouncerStatus) {
                    		if (store.getPrinterCount() > 0 || store.getKitchenDisplaysCount() > 0) {
                    			if (store.isOpen()) {
                        			try {
                        				announcerStatusLastUpdated = store.getLocalOpenedOn() == null ? store.getOpenedOn() : store.getLocalOpenedOn();
                                		Log.p("************ synchronizeStore (processAnnouncerStatus): " + networkName + " ************");
                        	            processAnnouncerStatus(networkName);
                                		loadedAnnouncerStatus = true;
                        			} catch (Exception e) {
                        				Log.e(e);
                        			}
                    			} else {
                    				loadedAnnouncerStatus = true;
                    			}
                    		}
                    	} else if (events) {
                    		processAnnouncerStatusLater(networkName);
                    	}
                    	
                    }
                        
                    // determine if anything has changed
                    boolean fireEvent = (status == 1 || closeReportCleared);
	                
                    try {
                    	
		                if (store.isLoaded()) {

                            // Precedence groups this as (terminal != null && check) || fireEvent.
                            // The check is skipped when this terminal isn't in the store;
                            // otherwise it always runs before the earlier result is looked at.
                            if (terminal != null && terminal.checkTerminalPendingSetups(StoreClient.getServerUrl(store), store, false, this.executor) || fireEvent) {
                            	fireEvent = true;
                            } else {
                            	fireEvent = false;
                            }
                            
                            if (terminal != null && terminal.checkTerminalPendingDownloads(StoreClient.getServerUrl(store), store, this.executor) || fireEvent) {
                            	fireEvent = true;
                            } else {
                            	fireEvent = false;
                            }
                            
                            // A non-master terminal fetches the current time from the store URL on
                            // every loaded round.
                            if (!dataReplicationManager.isMaster()) {
	                            storeClient.getCurrentTime(StoreClient.getUrl(store), store);
                            }
                            
                            // Status 3 makes this terminal broadcast a plain store change event
                            // carrying its own network name. fireEvent on the receivers answers
                            // such an event by queueing a resync from that address.
                            if (status == 3) {
                            	Manager.sendMessage(generateStoreChangeEvent(Manager.getTerminal().getNetworkName()));
                            }
	                    	
		                    // Each write call sits on the left of ||, so every write runs on every
		                    // loaded round; fireEvent only collects whether anything was sent.
		                    if (writeTerminal(forceWriteTerminal) || fireEvent) {
		                    	fireEvent = true;
		                    } else {
		                    	fireEvent = false;
		                    }
		                    
		                    // Attendance is written with override, so this path sends it from any
		                    // terminal, not only the master.
		                    if (writeAttendance(true) || fireEvent) {
		                    	fireEvent = true;
		                    } else {
		                    	fireEvent = false;
		                    }

		                    // These three pass override false. A non-master terminal sends only
		                    // entries recorded on itself, and cash in/out also honours
		                    // FORCE_WRITE_CASH_IN_OUT; the master sends them all.
		                    if (writePettyCash(false) || fireEvent) {
		                    	fireEvent = true;
		                    } else {
		                    	fireEvent = false;
		                    }
		                    
		                    if (writeCashInOut(false, false) || fireEvent) {
		                    	fireEvent = true;
		                    } else {
		                    	fireEvent = false;
		                    }
		                    
		                    if (writeSafeDepositWithdrawal(false) || fireEvent) {
		                    	fireEvent = true;
		                    } else {
		                    	fireEvent = false;
		                    }
		                    
		                    // On this path auth requests are sent only by the master.
		                    if (writeAuthRequest(false) || fireEvent) {
		                    	fireEvent = true;
		                    } else {
		                    	fireEvent = false;
		                    }
		                    
		                    // The remaining three writes never change fireEvent.
		                    writeEnableDisableTerminals();
		                    
		                    // With force false, a kitchen display terminal sends its own display's
		                    // statuses, and the master sends printer statuses.
		                    writeAnnouncerStatus(false);
		                    
		                    writeMessageRead();

		                } 
		                
                    } finally {
                		// In finally, so changes already written are still announced when a later
                		// write threw.
                		if (fireEvent) {
                			fireEvent();
                		}
                    }
                    
                } catch (Exception ex) {
                	exception = ex;
                } finally {
            		// Fires when monitoring is on and no change event has been recorded for over
            		// 300000 ms (5 minutes). The clock moves forward by exactly 300000 whether or
            		// not an email goes out. Example: with the last event at minute 0 and rounds
            		// at minutes 6 and 11, it fires at both and leaves the clock at minute 10.
            		if (isMonitorLastChangeEvent() && lastLastChangeEvent != -1 && System.currentTimeMillis() - lastLastChangeEvent > 300000) {
            			if (anyTerminalsReachable()) {
	                		StringBuilder sb = new StringBuilder();
	                		sb.append("Last LastChangeEvent was over 5 minutes ago - ");
	                		sb.append(store.getExtendedName());
	                		sb.append(terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")");
	                		sendSystemEmail(sb.toString(), "");
            			}
            			lastLastChangeEvent += 300000;
            		}
                }
            }
        	            
        }
        
        getOnlineOrders();
        
        Log.p("************ StoreManager.synchronizeStore DONE: " + networkName + " - " + events + " ************");
        
        // Rethrown only after getOnlineOrders has run, so callers such as process still see the
        // failure.
        if (exception != null) {
        	throw exception;
        }
    	
    }

    /**
     * Polls online orders only when an online ordering source is active and the store is open with
     * a running order manager. A source is active when an ordering module or external ordering is
     * enabled together with at least one online order type, or when the second IntegrationManager
     * check passes.
     */
    protected void getOnlineOrders() {
    	
    	if (((Boolean.parseBoolean(store.getParam("MODULE_ONLINE_ORDERING")) || Boolean.parseBoolean(store.getParam("MODULE_OLO_REST_API")) || IntegrationManager.useExternalOnlineOrdering(store)) && 
    			(store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_BANQUET) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_CATERING) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_DELIVERY) || 
        		store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_PICK_UP) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_TAKE_OUT) || store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_DINE_IN) ||
        		store.isOrderTypeSupported(CustomerOrder.TYPE_ONLINE_CURBSIDE)) || IntegrationManager.useNosher(store)) &&
        		store.isOpen() && Manager.getOrderManager() != null && Manager.getOrderManager().isRunning()) {

    		String onlineOrdersTerminal = store.getParam("ONLINE_ORDERS_TERMINAL_ID");
    		
    		// Only the terminal named by ONLINE_ORDERS_TERMINAL_ID polls, and the master takes
    		// over when that terminal is disabled. With the param "12", terminal 12 polls; if
    		// terminal 12 is disabled, the master polls instead. An empty value means no terminal
    		// polls. A non-numeric value throws NumberFormatException, which is logged and
    		// emailed.
    		if (onlineOrdersTerminal != null) {
    			try {
    				if (!onlineOrdersTerminal.isEmpty()) {
        				if (Manager.getTerminal().getId() == Long.parseLong(onlineOrdersTerminal) || 
        						(Manager.getDynamicMasterSlave().isMaster() && store.getTerminal(Long.parseLong(onlineOrdersTerminal)) != null && 
        							store.getTerminal(Long.parseLong(onlineOrdersTerminal)).isDisabled())) {

        					// Self-ordering stores also refresh announcer statuses incrementally,
        					// with no network name, before orders are fetched.
        					if (Boolean.parseBoolean(store.getParam("ONLINE_ORDERS_SELF_ORDERING"))) {
            					synchronizeAnnouncerStatus(null);
        					}
        					
        	    			Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getServerUrl(store));
        	    			if (IntegrationManager.useExternalOnlineOrdering(store)) {
            	    			Manager.getIntegrationManager().getOnlineOrders();
        	    			}
        	    			
        				}
    				}
    			} catch (Exception e) {
    				Log.e(e);
                	sendExceptionEmail(store.getExtendedName() + ": getOnlineOrders FAILED: " +
                			(Manager.getTerminal() == null ? "" : (Manager.getTerminal().getName() + " (ID: " + 
                			Manager.getTerminal().getId() + ")")), "", e);
    			}
    		}

    	}
    	
    }
    
    /**
     * setIp runs on every call, so the address is refreshed before the updated check. The record
     * is sent when forced or changed, and then both its updated flag and the static force flag are
     * cleared. A failed send throws before either is cleared, so the next round tries again.
     */
    protected boolean writeTerminal(boolean force) throws Exception {
    	
    	boolean wrote = false;
    	Terminal terminal = Manager.getTerminal();
        if (terminal != null) {
        	Manager.getTerminal().setIp();
			if (force || Manager.getTerminal().isUpdated()) {
	            StoreClient storeClient = new StoreClient();
	            storeClient.writeTerminal(Manager.getTerminal());
		        Manager.getTerminal().resetUpdated();
		        StoreManager.forceWriteTerminal = false;
		        wrote = true;
			}
        }
        return wrote;
    }
    
    /**
     * Sends each attendance that is new, updated, or clocked in but no longer the store's current
     * record for its user. Entries are put, marked sent and queued for saving one at a time. An
     * exception therefore leaves earlier entries sent, and the failing one and all later ones
     * pending. Runs only with override or on the master.
     */
    private boolean writeAttendance(boolean override) throws Exception {
    	
    	boolean wrote = false;
    	
    	if (override || Manager.getDynamicMasterSlave().isMaster()) {
    		
    		synchronized(store.getAttendanceLock()) {
    			    			
    			final int connectTimeout = Configuration.getSocketConnectTimeout();
    			final int readTimeout = Configuration.getSocketReadTimeout();
    		    Enumeration entries = store.getAttendance();
    		    while (entries.hasMoreElements()) {
    		    	
    		        Attendance attendance = (Attendance)entries.nextElement();
    		        if (attendance.isNew() || attendance.isUpdated() || (attendance.isClockedIn() && !store.getAttendance(attendance.getUser()).equals(attendance))) {
		                Log.p("writeAttendance (ID: " + attendance.getId() + ", RemoteID: " + attendance.getRemoteId() +"): " + attendance.getUser().getName() +
		                		(attendance.getFinalStart() == null ? "" : (" (Start: " + attendance.getFinalStart().toString() + ")")) +
		                		(attendance.getFinalEnd() == null ? "" : (" (End: " + attendance.getFinalEnd().toString() + ")")));
		                attendance.log();
		                
		                RestClient.put(store, connectTimeout, readTimeout, RestClient.getServerUrl(Manager.getStore()), "attendance", attendance);
	    		            		                
		                attendance.resetUpdated();
		                Log.p("wroteAttendance (ID: " + attendance.getId() + ", RemoteID: " + attendance.getRemoteId() +"): " + attendance.getUser().getName() +
		                		(attendance.getFinalStart() == null ? "" : (" (Start: " + attendance.getFinalStart().toString() + ")")) +
		                		(attendance.getFinalEnd() == null ? "" : (" (End: " + attendance.getFinalEnd().toString() + ")")));
		                attendance.log();
		                Manager.getStoreManager().saveStoreLater(attendance);
		                wrote = true;
    		        }
    		        
    		    }
    			
    		}
    		
    	}
    	
    	return wrote;
    	
    }
    
    /**
     * Background variant; failures are only logged, and the entries stay pending for the next
     * write.
     */
    private void writeAttendanceLater(final boolean override) {
    	
        taskExecutor.execute(new Runnable() {
            
            public void run() {
            
                try {
                    
                	writeAttendance(override);
                    
                }
                catch (Exception ioe) {
                    
                	Log.e(ioe);
                    
                }
            
            }
            
        });
        
    }
    
    /**
     * Pulls all attendance from the named terminal while holding the attendance lock, so it never
     * runs at the same time as writeAttendance, which takes the same lock.
     */
    private void synchronizeAttendance(String networkName) throws Exception {
    	
    	synchronized(store.getAttendanceLock()) {
            StoreClient storeclient = new StoreClient();
            storeclient.getAttendance(StoreClient.getUrl(networkName), store);
        }
    	
    }
    
    private void synchronizeAttendance(String networkName, User user) throws Exception {

    	synchronized(store.getAttendanceLock()) {
	        StoreClient storeclient = new StoreClient();
	        storeclient.getAttendance(StoreClient.getUrl(networkName), store, user);
        }
    	
    }

    /**
     * Pulls attendance from every other enabled, named, non-demo terminal. The loop stops at the
     * first failure, names that terminal in status and returns false; the terminals after it are
     * not asked.
     */
    public boolean synchronizeAllAttendance(Status status) {
    	
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        boolean success = true;
        while (e.hasMoreElements() && success) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE")) && !t.equals(Manager.getTerminal())) {
            	try {
            		synchronizeAttendance(networkName);
            	} catch (Exception ioe) {
            		Log.e(ioe);
            		status.setError(true);
            		status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
                    success = false;
            	}
            }
        }
    	return success;
    	
    }

	/**
	 * Like synchronizeAllAttendance, but for one user, and it also skips handhelds and kitchen
	 * display terminals. Afterwards it writes all pending attendance with override, and if that
	 * throws the write is queued instead. The result reflects only the pulls.
	 */
	public boolean synchronizeAttendance(User user, Status status) {
    	
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        boolean success = true;
        while (e.hasMoreElements() && success) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE")) && !t.equals(Manager.getTerminal())) {
            	if (!t.isHandheld() && !t.isKVD(store)) {
                	try {
                		synchronizeAttendance(networkName, user);
                	} catch (Exception ioe) {
                		Log.e(ioe);
                		status.setError(true);
                		status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
                        success = false;
                	}
            	}
            }
        }
        try {
        	writeAttendance(true);
        } catch (final Exception ioe) {
        	writeAttendanceLater(true);
        }
        
    	return success;
    	
    }

	/**
	 * Holds the store monitor while pulling. Petty cash is fetched even when cash in/out already
	 * reported a change, because that call sits on the left of ||. Returns whether either pull
	 * changed anything.
	 */
	private boolean synchronizeCashInOut(String networkName) throws Exception {
    	
        synchronized(store) {
            StoreClient storeclient = new StoreClient();
            boolean fireevent = storeclient.getCashInOut(StoreClient.getUrl(networkName), store);
            fireevent = storeclient.getPettyCash(StoreClient.getUrl(networkName), store) || fireevent;
            return fireevent;
        }
        
    }

	/**
	 * Fetches announcer statuses and merges those whose batch is at least the store's current
	 * batch. A named terminal is asked for everything since the epoch; the store URL is asked only
	 * for statuses since announcerStatusLastUpdated, which then moves to the newest dateCreated
	 * merged. Kitchen display changes trigger a single fireChange afterwards. Errors are logged,
	 * and whatever fireEvent holds at that point is returned.
	 */
	private boolean synchronizeAnnouncerStatus(String networkName) {
 
		boolean fireEvent = false;
		
		try {

			String url;
            if (networkName != null && !networkName.equals("")) {
            	url = RestClient.getUrl(networkName);
            } else {
            	url = RestClient.getUrl(store);
            }
        	
			final int connectTimeout = Configuration.getSocketConnectTimeout();
			final int readTimeout = Configuration.getSocketLongReadTimeout();

			List<AnnouncerStatus> list = AnnouncerStatusRest.getAnnouncerStatus(store, 
					connectTimeout, readTimeout, url, networkName != null && !networkName.equals("") ? new Date(0l) : announcerStatusLastUpdated);
			boolean kvdChange = false;
			fireEvent = false;
			Iterator<AnnouncerStatus> iterator = list.iterator();
			while (iterator.hasNext()) {
				AnnouncerStatus announcerStatus = iterator.next();
				// Example: with store batch 8, statuses from batch 7 are dropped, and those from
				// batch 8 or later are applied.
				if (announcerStatus.getBatchId() >= store.getBatchId()) {
					if (announcerStatus.getAnnouncer() instanceof KitchenDisplay) {
						if (((KitchenDisplay)announcerStatus.getAnnouncer()).add(announcerStatus, true, false)) {
							kvdChange = true;
							fireEvent = true;
						}
					} else {
						if (announcerStatus.getAnnouncer() instanceof Printer) {
							if (((Printer)announcerStatus.getAnnouncer()).add(announcerStatus, true)) {
								fireEvent = true;
							}
						} else {
							if (announcerStatus.getAnnouncer().add(announcerStatus)) {
								fireEvent = true;
							}
						}
					}
					if (announcerStatus.getDateCreated() != null && announcerStatusLastUpdated.getTime() < announcerStatus.getDateCreated().getTime()) {
						announcerStatusLastUpdated = announcerStatus.getDateCreated();
					}
				}
			}
			
			if (kvdChange && Manager.getKVDManager() != null) {
				Log.p("Manager.getKVDManager().fireChange((AnnouncerStatus)null)");
				Manager.getKVDManager().fireChange((AnnouncerStatus)null);
			}
			
		} catch (Exception e) {
			Log.e(e);
		}
		
		return fireEvent;
		
	}

    /**
     * Sends each updated petty cash entry that this terminal may send: all of them with override
     * or on the master, otherwise only those recorded on this terminal. An accepted entry is
     * cleared, saved and broadcast. A refused entry stays updated, and depending on store params
     * it is either moved to the current batch or removed from its drawer. wrote becomes true for
     * every entry attempted, whether or not it was accepted.
     */
    protected boolean writePettyCash(boolean override) throws Exception {

    	boolean isMaster = Manager.getDynamicMasterSlave().isMaster();
    	
    	StoreClient storeclient = new StoreClient();
    	Enumeration cashDrawers = store.getCashDrawers();
    	boolean wrote = false;
        while (cashDrawers.hasMoreElements()) {
        	CashDrawer cashDrawer = (CashDrawer)cashDrawers.nextElement();
        	synchronized(cashDrawer) {
	        	Iterator<CashInOutPettyCash> iterator = cashDrawer.getPettyCash().iterator();
	        	while (iterator.hasNext()) {
	    			CashInOutPettyCash pettyCash = iterator.next();
	        		if (pettyCash.isUpdated() && 
		            		(override || isMaster || pettyCash.getTerminal().getId() == Manager.getTerminal().getId())) {
						if (storeclient.writePettyCash(StoreClient.getServerUrl(store), pettyCash)) {
							pettyCash.setUpdated(false);
							saveStoreLater(pettyCash);
							fireEvent(pettyCash);
						} else {
							if (Boolean.parseBoolean(store.getParam("PETTY_CASH_SET_BATCH_ID"))) {
								pettyCash.setBatchId(store.getBatchId());
							} else if (Boolean.parseBoolean(store.getParam("PETTY_CASH_REMOVE_BATCH_ID_MISMATCH"))) {
								cashDrawer.remove(pettyCash);
							}
						}
		                wrote = true;
	            	}
	            }
        	}
        }
        return wrote;
        
    }
    
    /**
     * Queued on taskExecutor; failures are only logged.
     */
    private void writePettyCashLater() {
    	
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    writePettyCash(false);
                }
                catch (Exception e) {
                    Log.e(e);
                }
            }
        });
        
    }

    /**
     * Sends each new or updated cash in/out that this terminal may send (override, master,
     * FORCE_WRITE_CASH_IN_OUT, or cashed in or out here). An entry that isn't writable yet is held
     * back unless includeNonProcessedPayments or FORCE_WRITE_CASH_IN_OUT is set, and the order of
     * its pending payment is noted. Only the last order noted is touched, after the lock is
     * released. A failed send emails the details and rethrows, which ends the loop.
     */
    protected boolean writeCashInOut(boolean override, boolean includeNonProcessedPayments) throws Exception {

    	boolean isMaster = Manager.getDynamicMasterSlave().isMaster();
    	
		final int connectTimeout = Configuration.getSocketConnectTimeout();
		final int readTimeout = Configuration.getSocketReadTimeout();
    	
    	boolean wrote = false;
    	String remoteId = null;
    	
        synchronized(store.getCashInOutLock()) {
            Enumeration entries = store.getCashInOut();
            while (entries.hasMoreElements()) {
            	
                CashInOut cashInOut = (CashInOut)entries.nextElement();
                if (cashInOut.isNew() || cashInOut.isUpdated()) {
                    
                	if (override || isMaster || Boolean.parseBoolean(store.getParam("FORCE_WRITE_CASH_IN_OUT")) ||
                			cashInOut.isCashedInOutOn(Manager.getTerminal())) {

                        // With no order manager, an entry counts as not writable and waits unless
                        // a force option is set.
                        if ((Manager.getOrderManager() == null ||
        						!cashInOut.isWritable(Manager.getOrderManager())) &&
        						!includeNonProcessedPayments &&
        						!Boolean.parseBoolean(store.getParam("FORCE_WRITE_CASH_IN_OUT"))) {
        					// Not writable yet: touch the order of the pending payment instead
        					if (Manager.getOrderManager() != null && cashInOut.getNewPaymentRemoteId() != null) {
        						Payment payment = Manager.getOrderManager().getPayment(cashInOut.getNewPaymentRemoteId());
        						if (payment != null) {
        							remoteId = payment.getOrder().getRemoteId();
        						}
        					}
        					continue;
                        } else {

                           	// A cash-out with a drawer, a cash-out date, attached payments and a
                           	// calculated total of 0 is still sent, but an exception email reports
                           	// it first.
                           	if (cashInOut.getCashDrawer() != null && cashInOut.getCashOutDate() != null && 
                        			cashInOut.getCalculatedCashOutAmount() == 0 && cashInOut.getPaymentsHashtable().size() > 0) {
                        		EmailManager emailManager = Manager.getEmailManager();
                        		if (emailManager != null) {
                        			emailManager.addEmail(Configuration.getExceptionEmail(), "", "", "Cash drawer cashout calculated total is 0 even though it has payments associated.", "Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")\n" + 
                        				"CashInOut ID: " + cashInOut.getId() + "\nCashInDate: " + cashInOut.getCashInDate() + 
                        				"\nCashDrawer: " + cashInOut.getCashDrawer().getName() + "\nisNew?: " + cashInOut.isNew());
                        		}
                        	}
                        	
        					try {
        						RestClient.put(store, connectTimeout, readTimeout, RestClient.getServerUrl(Manager.getStore()), "cashInOut", cashInOut);
        					
        						// Only an entry that no longer reports new after the put is marked
        						// sent, broadcast and saved. An entry still new stays pending, is
        						// optionally moved to the current batch, and does not count as
        						// written.
        						if (!cashInOut.isNew()) {
        							cashInOut.resetUpdated();
        							fireEvent(cashInOut);
        							saveStoreLater(cashInOut);
        							wrote = true;
        						} else {
        							if (Boolean.parseBoolean(store.getParam("CASH_IN_OUT_SET_BATCH_ID"))) {
        								cashInOut.setBatchId(store.getBatchId());
        							}
        						}
        					} catch (Exception e) {
        						Log.e(e);
        		    			EmailManager emailManager = Manager.getEmailManager();
        		    			if (emailManager != null) {
        		    				emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": writeCashInOut failed." +
        		    					(Manager.getTerminal() == null ? "" : (Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")")), 
        		                        	"Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")" + 
        		                        	"\nNew: " + cashInOut.isNew() +
        		                        	"\nUpdated: " + cashInOut.isUpdated() +
        		                        	"\nUser: " + cashInOut.getUser() +
        		                        	(cashInOut.getCashDrawer() == null ? "" : ("\nCD: " + cashInOut.getCashDrawer().getName())) +
        		                        	(cashInOut.getCashInDate() == null ? "" : ("\nCash In Date: " + cashInOut.getCashInDate().toString())) +
        		                        	(cashInOut.getCashOutDate() == null ? "" : ("\nCash Out Date: " + cashInOut.getCashOutDate().toString())) +
        									"\ncashInOut.isWritable: " + cashInOut.isWritable(Manager.getOrderManager()) +
        									"\nforceIfNotWritable: " + includeNonProcessedPayments +
        									"\nFORCE_WRITE_CASH_IN_OUT: " + Boolean.parseBoolean(store.getParam("FORCE_WRITE_CASH_IN_OUT")));
        		    			}
        		    			
        						throw e;
        					} 
                        }
                    }
                }
            }
        }
        if (remoteId != null) {
    		Manager.getOrderManager().touchOrder(remoteId);
        }
        return wrote;
        
    }
    
    /**
     * Queues writeCashInOut with override on taskExecutor, without forcing entries that aren't
     * writable yet.
     */
    protected void writeCashInOutLater(final boolean override) {
    	
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    writeCashInOut(override, false);
                }
                catch (Exception e) {
                    Log.e(e);
                }
            }
        });
        
    }
    
    /**
     * Tries a write with override and ignores any error, then asks the store whether cash in/outs
     * are still pending. When they are, it returns true and fills status with a message naming
     * this terminal.
     */
    public boolean writeCashInOutAndCheckPending(Status status) {
    	
    	boolean pendingExists = true;
    	
        try {

        	writeCashInOut(true, false);
        	
        }
        catch (Exception ignore) {
        }
    	
        if (store.hasCashInOutsPending()) {

        	status.setError(true);
        	status.setMessage(Selnoto.getResourceBundle().getString("CASH_IN_OUT_HAS_UPDATES_PENDING", new String[]{Manager.getTerminal().getName()}));

        } else {
        	pendingExists = false;
        }
        
        return pendingExists;
        
    }
    
    /**
     * Sends each new deposit or withdrawal of an updated safe that this terminal may send
     * (override, master, or recorded here). When the server accepts one, it is broadcast and its
     * safe is saved in the background.
     */
    protected boolean writeSafeDepositWithdrawal(final boolean override) throws Exception {

    	boolean isMaster = Manager.getDynamicMasterSlave().isMaster();
    	
    	StoreClient storeClient = new StoreClient();
    	boolean wrote = false;
    	
        synchronized (store.getSafeLock()) {
        	
            Enumeration e = store.getSafes();
            while (e.hasMoreElements()){
                
            	Safe safe = (Safe)e.nextElement();
            	
            	Enumeration<com.selnoto.Safe.DepositWithdrawal> e2 = safe.getDepositWithdrawals().elements();
            	
            	while (e2.hasMoreElements()) {
            		
            		com.selnoto.Safe.DepositWithdrawal depositWithdrawal = e2.nextElement();
            	
	            	if (safe.isUpdated() && depositWithdrawal.isNew() && 
	            			(override || isMaster || (depositWithdrawal.getTerminal() != null && Manager.getTerminal() != null && depositWithdrawal.getTerminal().getId() == Manager.getTerminal().getId()))) {
	    				if (storeClient.writeSafeDepositWithdrawal(StoreClient.getServerUrl(store), store, safe, depositWithdrawal)) {
		                	fireEvent(depositWithdrawal);
							saveStoreLater(safe);
		                    wrote = true;
	    				}
	            	}
            	}
            }
        }
        return wrote;
        
    }
    
    /**
     * Queued on taskExecutor; failures are only logged.
     */
    protected void writeSafeDepositWithdrawalLater(final boolean override) {
    	
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    writeSafeDepositWithdrawal(override);
                }
                catch (final Exception e) {
                    Log.e(e);
                }
            }
        });
        
    }

	/**
	 * Sends every queued read and removes each pair from the queue as soon as its call returns. If
	 * a call throws, that pair and all unsent ones stay queued and the exception propagates. The
	 * file is saved only when at least one message was fully drained and no call threw.
	 */
	private void writeMessageRead() throws Exception {
    	
    	StoreClient storeClient = new StoreClient();
        boolean wrote = false;
        synchronized(lock) {
			Iterator<Message> iterator = messageRead.keySet().iterator();
			while (iterator.hasNext()) {
				Message message = iterator.next();
				Iterator<User> iterator2 = messageRead.get(message).iterator();
				while (iterator2.hasNext()) {
					User user = iterator2.next();
					storeClient.writeMessageRead(StoreClient.getServerUrl(store), store, message, user);
					iterator2.remove();
				}
				iterator.remove();
				wrote = true;
			}
        }
		if (wrote) {
			saveStoreManager();
		}
    	
    }

	/**
	 * Queues a terminal's enabled state for the server. An id already queued is not added twice,
	 * and the file is saved only when a new id is added.
	 */
	public void addEnableDisableTerminal(long terminalId) {
	
		synchronized(lock) {
			if (!enableDisableTerminals.contains(terminalId)) {
				enableDisableTerminals.add(terminalId);
				saveStoreManager();
			}
		}
		
	}

	/**
	 * Sends the current enabled state, disabling user and time for each queued terminal. An id is
	 * removed only after its call succeeds; a failure is logged and retried next round. An id
	 * whose terminal no longer exists stays queued. The file is saved only if something was sent.
	 */
	private void writeEnableDisableTerminals() {
    	
    	StoreClient storeClient = new StoreClient();
        boolean wrote = false;
        synchronized(lock) {
    		if (!enableDisableTerminals.isEmpty()) {
    			Iterator<Long> iterator = enableDisableTerminals.iterator();
    			while (iterator.hasNext()) {
    				Long terminalId = iterator.next();
    				Terminal terminal = store.getTerminal(terminalId.longValue());
    				if (terminal != null) {
    					try {
	    					storeClient.setTerminalEnabledOnServer(store, terminal, (User)terminal.getDisabledByUser(), 
	    							terminal.getDisabledByUserOn(), !terminal.isDisabled());
	    					iterator.remove();
	    			        wrote = true;
    					} catch (Exception ignore) {
    						Log.e(ignore);
    					}
    				}
    			}
    		}
        }
		if (wrote) {
			saveStoreManager();
		}
		
    }
    
	/**
	 * Network names of all enabled terminals that have one, sorted and without duplicates.
	 */
	public TreeSet<String> getTerminalNetworkNames() {
		
		TreeSet<String> treeSet = new TreeSet<String>();
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        while (e.hasMoreElements()) {
            Terminal t = (Terminal)e.nextElement();
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled()) {
            	treeSet.add(networkName);
            }
        }
		
        return treeSet;
        
	}
 	
	/**
	 * Returns the first enabled terminal whose network name resolves to hostAddress, or null if
	 * none does. Names are resolved in turn, so one that can't be resolved throws
	 * UnknownHostException and ends the search before later terminals are tried.
	 */
	public static Terminal getTerminal(Store store, String hostAddress) throws UnknownHostException {
		
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        while (e.hasMoreElements()) {
            Terminal t = (Terminal)e.nextElement();
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled()) {
                InetAddress inetAddress = InetAddress.getByName(networkName);
                String terminalHostAddress = inetAddress.getHostAddress();
                if (terminalHostAddress.equals(hostAddress)) {
                	return t;
                }
            }
        }
        return null;
        
	}

	public static void setRemoveStoreDat(Store store, boolean removeStoreDat) {
		synchronized(store) {
			StoreManager.removeStoreDat = removeStoreDat;
		}
	}
	
    /**
     * Queues a full store save on taskExecutor; the caller does not wait for it.
     */
    public void saveStoreLater() {
        taskExecutor.execute(new Runnable() {
            public void run() {
                store.saveStore();
            }
        });
    }
    
    /**
     * Queues a save of one object rather than the whole store.
     */
    public void saveStoreLater(final Mappable mappable) {
        taskExecutor.execute(new Runnable() {
            public void run() {
                store.saveStore(mappable);
            }
        });
    }

    /**
     * Emails only when an email manager exists; otherwise the report is dropped.
     */
    private static void sendExceptionEmail(String subject, String message, Exception exception) {
        
		EmailManager emailManager = Manager.getEmailManager();
		if (emailManager != null) {
	        emailManager.addEmail(Configuration.getExceptionEmail(), "", "", subject, message, exception);
	    }
        
    }

    private void sendSystemEmail(String subject, String message) {
        
		EmailManager emailManager = Manager.getEmailManager();
		if (emailManager != null) {
	        emailManager.addEmail(Configuration.getSystemEmail(), "", "", subject, message);
	    }
        
    }

    /**
     * Entry point for messages from other terminals. A ConnectEvent updates the sender's network
     * name from its host address and queues a resync from it. A StoreChangeEvent with no payload
     * queues a resync from its sender, and with a payload the payload's type picks the handler. An
     * announcerStatus response is merged, and any other request except a UI request goes to
     * Application.handleRequest.
     */
    public void fireEvent(EventMessage eventMessage) {
    	
        if (eventMessage instanceof ConnectEvent) {
        	if (store != null) {
            	final Terminal terminal = store.getTerminal(eventMessage.getSourceId().longValue());
            	// Manager.getTerminal() must be set here. Ids are compared so that a terminal
            	// never resyncs from its own connect event.
            	if (terminal != null && terminal.getId() != Manager.getTerminal().getId()) {
            		terminal.setNetworkName(((ConnectEvent)eventMessage).getSourceHostAddress());
            		Log.p("************ StoreManager.fireEvent ConnectEvent: processLater(" + terminal.getNetworkName() + ") ************");
               		Log.p("************ SourceId: " + eventMessage.getSourceId() + " ************");
               		Log.p("************ Terminal: " + terminal.getName() + " ************");
        			processLater(terminal.getNetworkName());
            	}
        	}
        } else if (eventMessage instanceof StoreChangeEvent) {
            
        	if (eventMessage.getMappable() == null) {
        		Log.p("************ StoreManager.fireEvent StoreChangeEvent: processLater(" + eventMessage.getHostAddress() + ") ************");
    			processLater(eventMessage.getHostAddress());
            
        	} else {
            	if (eventMessage.getMappable() instanceof StoreStatusChange) {
            		processStoreStatusChangeLater((StoreStatusChange)eventMessage.getMappable());
            	} else if (eventMessage.getMappable() instanceof UpdatePending) {
            		// Only the master acts on UpdatePending: it runs a full round against the
            		// store URL, and that round includes the outgoing writes.
            		if (Manager.getDynamicMasterSlave().isMaster()) {
                		Log.p("************ StoreManager.fireEvent StoreChangeEvent.UpdatePending isMaster: processLater(null) ************");
        				processLater(null);
            		}
            	} else if (eventMessage.getMappable() instanceof AnnouncerStatus) {
            		// Every status in the event is applied, not just the first. Kitchen displays
            		// receive them with the flags false, true, unlike the true, false used for
            		// fetched statuses.
            		Iterator<Mappable> iterator = eventMessage.getMappables().iterator();
            		while (iterator.hasNext()) {
            			AnnouncerStatus announcerStatus = (AnnouncerStatus)iterator.next();
            			if (announcerStatus.getAnnouncer() instanceof KitchenDisplay) {
            				((KitchenDisplay)announcerStatus.getAnnouncer()).add(announcerStatus, false, true);
            			} else {
            				announcerStatus.getAnnouncer().add(announcerStatus);
            			}
            		}
            	} else if (eventMessage.getMappable() instanceof Attendance) {
                    processAttendanceChangeLater((Attendance)eventMessage.getMappable());
            	} else if (eventMessage.getMappable() instanceof CashInOut) {
                    processCashInOutChangeLater((CashInOut)eventMessage.getMappable());
            	} else if (eventMessage.getMappable() instanceof CashInOutPettyCash) {
            		processCashInOutPettyCashLater((CashInOutPettyCash)eventMessage.getMappable());
            	} else if (eventMessage.getMappable() instanceof MessageRest.MessageRead) {
            		processMessageReadLater((MessageRest.MessageRead)eventMessage.getMappable());
                } else if (eventMessage.getMappable() instanceof AuthRequest) {
                    processAuthRequestChangeLater((AuthRequest)eventMessage.getMappable());
                }
            }
            
        } else if (eventMessage instanceof ResponseEventMessage) {
            
            ResponseEventMessage responseEventMessage = (ResponseEventMessage)eventMessage;
            // Merged like synchronizeAnnouncerStatus, but the since-date only advances once some
            // status in the reply has changed something. From that status on, every later one in
            // the reply can move it.
            if (responseEventMessage.getUrl().contains("internal/announcerStatus/") && responseEventMessage.getMappables() != null) {
				try {
					Iterator<Mappable> iterator = responseEventMessage.getMappables().iterator();
					boolean fireEvent = false;
					boolean kvdChange = false;
					while (iterator.hasNext()) {
						AnnouncerStatus announcerStatus = (AnnouncerStatus)iterator.next();
						if (announcerStatus.getBatchId() >= store.getBatchId()) {
							if (announcerStatus.getAnnouncer() instanceof KitchenDisplay) {
								if (((KitchenDisplay)announcerStatus.getAnnouncer()).add(announcerStatus, true, false)) {
									kvdChange = true;
									fireEvent = true;
								}
							} else {
								if (announcerStatus.getAnnouncer() instanceof Printer) {
									if (((Printer)announcerStatus.getAnnouncer())
											.add(announcerStatus, true)) {
										fireEvent = true;
									}
								} else {
									if (announcerStatus.getAnnouncer().add(announcerStatus)) {
										fireEvent = true;
									}
								}
							}
							if (fireEvent && announcerStatus.getDateCreated() != null && announcerStatusLastUpdated.getTime() < announcerStatus.getDateCreated().getTime()) {
								announcerStatusLastUpdated = announcerStatus.getDateCreated();
							}
						}
					}
					
					// Step back 1 second
					announcerStatusLastUpdated = new Date(announcerStatusLastUpdated.getTime() - 1000);

					if (kvdChange && Manager.getKVDManager() != null) {
						Log.p("Manager.getKVDManager().fireChange((AnnouncerStatus)null)");
						Manager.getKVDManager().fireChange((AnnouncerStatus)null);
					}
				} catch (Exception e) {
					Log.e(e);
				}
			}
			
        } else if (eventMessage instanceof RequestEventMessage) {
        	
        	// UI requests are not handled here.
        	if (!(eventMessage instanceof UIRequestEventMessage)) {
            	try {
            		Application.handleRequest(store, (RequestEventMessage)eventMessage);
            	} catch (Exception e) {
					Log.e(e);
            	}
            }
        	
        }
        
    }
    
    /**
     * Applies a store status broadcast on a worker thread under the store monitor. It is adopted
     * when its batch is newer, or when the batches match and it has a local opener while this
     * store has none; a newer batch first closes the current day. If it is older, or matches while
     * lacking an opener this store has, this store's own status is broadcast back. Example: at
     * batch 10, a change at 11 closes the day and adopts 11, a change at 9 triggers a reply, and a
     * same-batch change with matching opener presence does nothing.
     */
    private void processStoreStatusChangeLater(final StoreStatusChange storeStatusChange) {
    	
        execute(new Runnable() {
            
            public void run() {
            	
            	synchronized(store) {
            		
	            	try {
	            		
	    				if (storeStatusChange.getBatchId() > store.getBatchId() || 
	    						(storeStatusChange.getBatchId() == store.getBatchId() &&
	    						storeStatusChange.getLocalOpenedById() != -1 && store.getLocalOpenedBy() == null)) {
	    					
	    					if (storeStatusChange.getBatchId() > store.getBatchId()) {
	    						store.close();
	    					}
	    					
	    					store.setBatchId(storeStatusChange.getBatchId());
	    					
	    					if (storeStatusChange.getLocalOpenedById() != -1) {
	    						User localOpenedBy = store.getUser(storeStatusChange.getLocalOpenedById());
	    						// A missing opener is reported by email but is still stored as
	    						// null.
	    						if (localOpenedBy == null) {
	    							EmailManager emailManager = Manager.getEmailManager();
	    							if (emailManager != null) {
	    								emailManager.addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getName() + ": Unable to find localOpenedBy user (ID: " + storeStatusChange.getLocalOpenedById() + ")" +
	    										(Manager.getTerminal() == null ? "" : (": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")")), "");
	    							}
	    						}
	    						store.setLocalOpenedBy(localOpenedBy);
	    					} else {
	    						store.setLocalOpenedBy((User)null);
	    					}
	    					store.setLocalOpenedOn(storeStatusChange.getLocalOpenedOn());
	    					
	    					store.setLocalOpenedFrom(store.getTerminal(storeStatusChange.getLocalOpenedFromId()));
	    					
	    					store.setLocalCreditCardDiscountRate(storeStatusChange.getCreditCardDiscountRate());
	    					store.setLocalOnlineCreditCardDiscountRate(storeStatusChange.getOnlineCreditCardDiscountRate());
	    					store.setLocalDebitCardDiscountRate(storeStatusChange.getDebitCardDiscountRate());
	    					store.setLocalExchangeRates(storeStatusChange.getExchangeRates());
	    					
	        	        	// Once open, a leftover close report is cleared before the save.
	        	        	if (store.isOpen()) {
	            				store.clearLastCloseReport();
	        				}
	        				
	        				saveStoreLater(store);
	
	    				} else if (storeStatusChange.getBatchId() < store.getBatchId() || 
								(storeStatusChange.getBatchId() == store.getBatchId() &&
								storeStatusChange.getLocalOpenedById() == -1 && store.getLocalOpenedBy() != null)) {
		                	Log.p("processStoreStatusChangeLater: StoreManager.fireEvent(store): " + (storeStatusChange.getBatchId() < store.getBatchId()) + ", " +
		                			(storeStatusChange.getBatchId() == store.getBatchId() &&
		                			storeStatusChange.getLocalOpenedById() == -1 && store.getLocalOpenedBy() != null));
							fireEvent(store);
						}
	            		
	            	} catch (Exception e) {
	            		Log.e(e);
	            	}
	            	
            	}
            	
            }
            
        }, "processStoreStatusChangeLater");
        
    }

    /**
     * Saves the received attendance and queues a write with override. That write sends the record
     * from here too if it is still new or updated.
     */
    private void processAttendanceChangeLater(final Attendance attendance) {
    	
        execute(new Runnable() {
            
            public void run() {
            	
            	synchronized(store.getAttendanceLock()) {
                    Manager.getStoreManager().saveStoreLater(attendance);
                    writeAttendanceLater(true);
	            }
            	
            }
            
        }, "processAttendanceChangeLater");
        
    }

    /**
     * Merges a received petty cash entry under the store and drawer monitors. If the drawer
     * already has it, a copy that arrives no longer updated clears the local flag, so this
     * terminal stops sending it. A new entry is added only when it belongs to the store's current
     * batch. A petty cash write is queued afterwards, outside both locks.
     */
    private void processCashInOutPettyCashLater(final CashInOutPettyCash pettyCash) {
    	
        execute(new Runnable() {
            
            public void run() {
            	synchronized(store) {
                	synchronized(pettyCash.getCashDrawer()) {
	                	CashInOutPettyCash matchingPettyCash = pettyCash.getCashDrawer().get(pettyCash);
	                	if (matchingPettyCash != null) {
	                		if (!pettyCash.isUpdated() && matchingPettyCash.isUpdated()) {
	                        	matchingPettyCash.setUpdated(false);
	        					saveStoreLater(matchingPettyCash);
	                		}
	                	} else {
                        	if (store.getBatchId() == pettyCash.getBatchId()) {
	                    		pettyCash.getCashDrawer().add(pettyCash);
	        					saveStoreLater(pettyCash);
	        					saveStoreLater(pettyCash.getCashDrawer());
                        	}
	                	}
                	}
    			}
    			writePettyCashLater();
            }
            
        }, "processCashInOutPettyCashLater");
        
    }

    /**
     * Only queues a save of the received cash in/out; both locks are held while the save is
     * queued.
     */
    private void processCashInOutChangeLater(final CashInOut cashInOut) {
    	
        execute(new Runnable() {
            
            public void run() {
            	
            	synchronized(store) {
                	synchronized(store.getCashInOutLock()) {
    	                try {
    	                    saveStoreLater(cashInOut);
    	                }
    	                catch (Exception e) {
    	                    Log.e(e);
    	                }
                	}
	            }
            	
            }
            
        }, "processCashInOutChangeLater");
        
    }
    
    /**
     * Applies a received read to its message when the message, user and terminal all resolve. The
     * read is not added to the outgoing queue, and unlike read, a null date is not checked here.
     */
    private void processMessageReadLater(final MessageRest.MessageRead messageRead) {
    	
        execute(new Runnable() {
            
            public void run() {
            
	            try {
	                Message message = (Message)store.getMessage(messageRead.getId());
	                User user = store.getUser(messageRead.getUser());
	                Terminal terminal = store.getTerminal(messageRead.getTerminal());
					if (message != null && user != null && terminal != null) {
						message.addRead(user, terminal, messageRead.getDate());
					}
	            }
	            catch (Exception e) {
	                Log.e(e);
	            }

            }
            
        }, "processMessageReadLater");
        
    }

    /**
     * Only the master broadcasts, and only when it knows the master address. The event carries
     * that address, so receivers resync from the master; other terminals do nothing here.
     */
    public void fireEvent() {
    	
    	DynamicMasterSlave dataReplicationManager = Manager.getDynamicMasterSlave();
	    if (dataReplicationManager.isMaster()) {
            InetAddress inetAddress = dataReplicationManager.getMaster();
            if (inetAddress != null) {
                try {
                    Manager.sendMessage(generateStoreChangeEvent(inetAddress.getHostAddress()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
	    }
	    
    }

    /**
     * Broadcasts this store's open state as a StoreStatusChange: batch, local opener and opening
     * terminal ids (-1 when unset), open time and card rates. Exchange rates are the local ones
     * when any are set; otherwise the store's current rate for each foreign currency code, as a
     * string. Errors are logged.
     */
    public static void fireEvent(Store store) {
    	
	    try {
	        StoreStatusChange storeStatusChange = new StoreStatusChange();
	        storeStatusChange.setBatchId(store.getBatchId());
	        storeStatusChange.setLocalOpenedById(store.getLocalOpenedBy() == null ? -1 : store.getLocalOpenedBy().getId());
	        storeStatusChange.setLocalOpenedOn(store.getLocalOpenedOn());
	        storeStatusChange.setLocalOpenedFromId(store.getLocalOpenedFrom() == null ? -1 : store.getLocalOpenedFrom().getId());
	        storeStatusChange.setCreditCardDiscountRate(store.getCreditCardDiscountRate());
	        storeStatusChange.setOnlineCreditCardDiscountRate(store.getOnlineCreditCardDiscountRate());
	        storeStatusChange.setDebitCardDiscountRate(store.getDebitCardDiscountRate());

	        if (store.getLocalExchangeRates().isEmpty()) {
		        Hashtable<String, String> exchangeRates = new Hashtable<String, String>();
		        Iterator<String> iterator = store.getForeignCurrencyCodes().iterator();
		        while (iterator.hasNext()) {
		        	String code = iterator.next();
		        	exchangeRates.put(code, store.getExchangeRate(code).toString());
		        }
		        storeStatusChange.setExchangeRates(exchangeRates);
	        } else {
	        	storeStatusChange.setExchangeRates(store.getLocalExchangeRates());
	        }
	        
	        Manager.sendMessage(generateStoreChangeEvent(storeStatusChange));
		} catch (Exception e) {
			Log.e(e);
		}
	    
    }

    /**
     * Broadcasts only once the store is loaded, but queues the write with override either way.
     */
    public void fireEvent(Attendance attendance) {
    	
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(attendance));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeAttendanceLater(true);
        
    }
    
    /**
     * Adds a (message, user) pair to the queue. A user already queued for the message is appended
     * again, and write saves one record per entry.
     */
    private void addMessageRead(Message message, User user) {
    	
		synchronized(lock) {
			Vector<User> vector = messageRead.get(message);
			if (vector == null) {
				vector = new Vector<User>();
				messageRead.put(message, vector);
			}
			vector.addElement(user);
		}
		
    }
    
    /**
     * Queues the read for the server, tells other terminals once the store is loaded, and saves
     * the queue at once so that a restart keeps it.
     */
    public void fireEvent(Message message, User user, Terminal terminal, Date date) {
    	
    	addMessageRead(message, user);
    	
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
            	MessageRead messageRead = new MessageRead();
            	messageRead.setMessageId(message.getId());
            	messageRead.setUserId(user.getId());
            	messageRead.setTerminalId(terminal.getId());
            	messageRead.setDate(date);
                Manager.sendMessage(generateStoreChangeEvent(messageRead));
            } catch (Exception e) {
            	Log.e(e);
            }
        }
        
	    saveStoreManager();

    }

    /**
     * Broadcasts when loaded, then queues writeCashInOut with override either way.
     */
    public void fireEvent(CashInOut cashInOut) {
        
    	if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(cashInOut));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeCashInOutLater(true);

    }

    /**
     * Broadcasts when loaded, then queues a petty cash write either way.
     */
    public void fireEvent(CashInOutPettyCash pettyCash) {
    	
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(pettyCash));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writePettyCashLater();
        
    }

    /**
     * Broadcasts when loaded, then queues writeSafeDepositWithdrawal with override either way.
     */
    public void fireEvent(com.selnoto.Safe.DepositWithdrawal safeDepositWithdrawal) {
    	
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(safeDepositWithdrawal));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        writeSafeDepositWithdrawalLater(true);
        
    }

    /**
     * Broadcast only; nothing is queued for writing.
     */
    public static void fireEvent(BroadcastMessage message) {
    	
        if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(message));
            } catch (Exception ignore) {
            	Log.e(ignore);
            }
        }
        
    }

    /**
     * Broadcasts when loaded, then queues writeAuthRequest with override. writeAuthRequest calls
     * this after resetting each request it sends, so each send queues one more write run.
     */
    public void fireEvent(AuthRequest authRequest) {
        
    	if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(authRequest));
            } catch (Exception ignore) {
            	Log.e(ignore);
            }
        }
        
        writeAuthRequestLater(true);
        
    }

    /**
     * Broadcast only; statuses are written by writeAnnouncerStatus.
     */
    public void fireEvent(AnnouncerStatus status) {
        
    	if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
                Manager.sendMessage(generateStoreChangeEvent(status));
            } catch (Exception ignore) {
            	Log.e(ignore);
            }
        }
        
    }

    /**
     * Sends all statuses in one event, in the set's iteration order.
     */
    public void fireEvent(TreeSet<AnnouncerStatus> statuses) {
        
    	if (Manager.getStore() != null && Manager.getStore().isLoaded()) {
            try {
            	ArrayList<Mappable> list = new ArrayList<Mappable>();
            	Iterator<AnnouncerStatus> iterator = statuses.iterator();
            	while (iterator.hasNext()) {
            		list.add(iterator.next());
            	}
                Manager.sendMessage(generateStoreChangeEvent(list));
            } catch (Exception ignore) {
            	Log.e(ignore);
            }
        }
        
    }

    /**
     * Asks the store URL; isOpenOnServer asks the server URL instead.
     */
    public boolean isOpen() throws Exception {

    	StoreClient storeClient = new StoreClient();
        return storeClient.isOpen(StoreClient.getUrl(store), store);
        
    }

    public boolean isOpenOnServer() throws Exception {

    	StoreClient storeClient = new StoreClient();
        return storeClient.isOpen(StoreClient.getServerUrl(store), store);
        
    }

    public boolean hasUpdatesPending(Status status) {
    	return hasUpdatesPending(false, status);
    }

    public boolean hasUpdatesPending(boolean major, Status status) {
    	return hasUpdatesPending(major, true, status);
    }

    /**
     * Asks each enabled, named, non-demo terminal that is not a kitchen display whether it holds
     * unsent order updates, stopping at the first yes. This terminal is checked through the local
     * order manager and the others over the network. handheldsOnly true includes handhelds, and
     * false skips them. A terminal that can't be reached counts as pending and gets an error in
     * status. Stores whose name starts with "DEMO: " report nothing pending.
     */
    public boolean hasUpdatesPending(boolean major, boolean handheldsOnly, Status status) {
    	
    	boolean pendingExists = false;
    	if (!store.getName().startsWith("DEMO: ")) {

	    	OrderClient orderClient = new OrderClient();
	        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
	        while (e.hasMoreElements() && !pendingExists) {
	            Terminal t = (Terminal)e.nextElement(); 
	            String networkName = t.getNetworkName();
	            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
	            	if (!t.isKVD(store)) {
		            	if (handheldsOnly == true || !t.isHandheld()) {
							if (t.equals(Manager.getTerminal())) {
								pendingExists = Manager.getOrderManager().isUpdated(major);
								if (pendingExists) {
									
									status.setError(true);
									status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_HAS_UPDATES_PENDING", new String[]{t.getNameAndArea()}));
									
								}
							} else {
								try {
									pendingExists = orderClient.hasUpdatesPending(OrderClient.getUrl(networkName), major);
									if (pendingExists) {
										
										status.setError(true);
										status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_HAS_UPDATES_PENDING", new String[]{t.getNameAndArea()}));
										
									}
								}
								catch (Exception ioe) {
									status.setError(true);
									status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
			                		pendingExists = true;
								}
							}
		            	}
	            	}
	            }
	        }
	        
    	}
        return pendingExists;
        
    }

    public boolean hasUpdatesPending(User user, Status status) {
    	return hasUpdatesPending(user, false, status);
    }

    public boolean hasUpdatesPending(User user, boolean major, Status status) {
    	return hasUpdatesPending(user, major, true, status);
    }

    /**
     * Same as the store-wide check, limited to one user's updates; the exception is also kept in
     * status.
     */
    public boolean hasUpdatesPending(User user, boolean major, boolean handheldsOnly, Status status) {

    	boolean pendingExists = false;
    	if (!store.getName().startsWith("DEMO: ")) {

	    	OrderClient orderClient = new OrderClient();
	        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
	        while (e.hasMoreElements() && !pendingExists) {
	            Terminal t = (Terminal)e.nextElement(); 
	            String networkName = t.getNetworkName();
	            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
	            	if (!t.isKVD(store)) {
		            	if (handheldsOnly == true || !t.isHandheld()) {
							if (t.equals(Manager.getTerminal())) {
								pendingExists = Manager.getOrderManager().isUpdated(user, major);
								if (pendingExists) {
									
									status.setError(true);
									status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_HAS_UPDATES_PENDING", new String[]{t.getNameAndArea()}));
									
								}
							} else {
								try {
									pendingExists = orderClient.hasUpdatesPending(OrderClient.getUrl(networkName), user, major);
									if (pendingExists) {
										
										status.setError(true);
										status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_HAS_UPDATES_PENDING", new String[]{t.getNameAndArea()}));
										
									}
								}
								catch (Exception ioe) {
									status.setError(true);
									status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
									status.setException(ioe);
			                		pendingExists = true;
								}
							}
		            	}
	            	}
	            }
	        }
	        
    	}
        return pendingExists;
        
    }
    
    /**
     * Checks pending cash in/outs on every enabled, named, non-demo terminal, this one locally and
     * the others remotely, and stops at the first one pending. Only IOException is caught, and it
     * counts as pending.
     */
    public boolean hasCashInOutsPending(Status status) {
    	
    	StoreClient storeClient = new StoreClient();
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        boolean pendingExists = false;
        while (e.hasMoreElements() && !pendingExists) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
				if (t.equals(Manager.getTerminal())) {
            		pendingExists = store.hasCashInOutsPending();
            		if (pendingExists) {

            			status.setError(true);
            			status.setMessage(Selnoto.getResourceBundle().getString("CASH_IN_OUT_HAS_UPDATES_PENDING", new String[]{t.getName()}));

            		}
				} else {
					try {
						pendingExists = storeClient.hasCashInOutsPending(StoreClient.getUrl(networkName));
						if (pendingExists) {

	            			status.setError(true);
	            			status.setMessage(Selnoto.getResourceBundle().getString("CASH_IN_OUT_HAS_UPDATES_PENDING", new String[]{t.getName()}));

						}
					}
					catch (IOException ioe) {

						status.setError(true);
						status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
						status.setException(ioe);
                		pendingExists = true;
					}
				}
            }
        }
        return pendingExists;
        
    }
    
    public boolean synchronizeAllCashInOut(final Status status) throws Exception {
    	return synchronizeAllCashInOut(true, status);
    }
    
    public boolean synchronizeAllCashInOut(final boolean handheldsOnly, final Status status) throws Exception {
		return synchronizeAllCashInOut(null, handheldsOnly, status);
    }
    
    /**
     * Pulls cash in/out and petty cash from each other terminal, limited to those holding
     * cashDrawer when one is given. It stops at the first failure and returns false. Stores with a
     * demo name return true without pulling.
     */
    public boolean synchronizeAllCashInOut(final CashDrawer cashDrawer, final boolean handheldsOnly, final Status status) throws Exception {

    	boolean ok = true;
    	if (!store.getName().startsWith("DEMO: ")) {
	        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
	        while (e.hasMoreElements() && ok) {
	            Terminal t = (Terminal)e.nextElement(); 
	            String networkName = t.getNetworkName();
	            if (networkName != null && networkName.length() > 0 && (cashDrawer == null || t.contains(cashDrawer)) && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
	            	if (!t.isKVD(store)) {
		            	if (handheldsOnly == true || !t.isHandheld()) {
		    				if (!t.equals(Manager.getTerminal())) {
		    					try {
		    						synchronizeCashInOut(networkName);
		    					} catch (Exception ioe) {
		    						Log.e(ioe);
		    		            	status.setError(true);
		    		        		status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
		    		        		status.setException(ioe);
		                    		ok = false;
		    					}
		    				}
		            	}
	            	}
	            }
	        }
    	}
    	
    	return ok;
    	
    }

    public boolean terminalsReachable(Status status) {
    	return terminalsReachable(status, false, false);
    }
    
    /**
     * Collects every enabled, named, non-demo terminal other than this one that reports itself
     * unconnected, optionally ignoring handhelds and kitchen displays. With one such terminal the
     * message names it plainly. With several, each goes on its own line behind a dash, so
     * terminals A and B give "- A\n- B".
     */
    public boolean terminalsReachable(Status status, boolean ignoreHandhelds, boolean ignoreKVDs) {

    	Vector vector = new Vector();
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        while (e.hasMoreElements()) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
            	if (ignoreHandhelds == false || !t.isHandheld()) {
                	if (ignoreKVDs == false || !t.isKVD(store)) {
            			if (!t.equals(Manager.getTerminal())) {
            				if (!t.isConnected()) {
            					vector.addElement(t);
            				}
            			}
                	}
            	}
            }
        }
        
        boolean ok = true;
		if (vector.size() > 0) {
			ResourceBundle resources = Selnoto.getResourceBundle();
			StringBuilder terminals = new StringBuilder();
			Enumeration elements = vector.elements();
			while (elements.hasMoreElements()) {
				Terminal t = (Terminal)elements.nextElement();
				if (vector.size() > 1) {
					if (terminals.length() > 0) {
						terminals.append("\n");
					}		
					terminals.append("- ");
				}
				terminals.append(t.getNameAndArea());
			}
			String msg = resources.getString(vector.size() == 1 ? "TERMINAL_COMM_ERROR" : "TERMINALS_COMM_ERROR", new String[]{terminals.toString()});
			status.setError(true);
			status.setMessage(msg);
            ok = false;
		}

        return ok;
        
    }

    public boolean anyTerminalsReachable() {
    	
    	new StoreClient();
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        while (e.hasMoreElements()) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
        		t.equals(Manager.getTerminal());
            }
        }
        
        return false;
        
    }
    
    public boolean isAnybodyLoggedIn(boolean handheldsOnly, Status status) {
    	return isAnybodyLoggedIn(store.getTerminals(), handheldsOnly, status);
    }
    
    /**
     * Asks each enabled, named, non-demo terminal other than this one, excluding kitchen displays
     * and kiosks, whether someone is logged in, and stops at the first yes. loggedIn is set before
     * each call, so a terminal that can't be reached counts as logged in and also ends the loop.
     */
    public boolean isAnybodyLoggedIn(Enumeration enumeration, boolean handheldsOnly, Status status) {

    	StoreClient storeClient = new StoreClient();
        boolean loggedIn = false;
        while (enumeration.hasMoreElements() && !loggedIn) {
            Terminal t = (Terminal)enumeration.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
            	if (!t.isKVD(store) && !t.isKiosk()) {
        			if (!t.equals(Manager.getTerminal())) {
        				if (handheldsOnly || !t.isHandheld()) {
            				loggedIn = true;
            				try {
            					if (loggedIn = storeClient.isLoggedIn(StoreClient.getUrl(networkName))) {
                					status.setError(true);
                					status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_IS_LOGGED_IN", new String[]{t.getName()}));
			                	}
            				}
            				catch (Exception ioe) {
                            	status.setError(true);
                        		status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
                        		status.setException(ioe);
                        	}
        				}
        			}
            	}
            }
        }
        
        return loggedIn;
        
    }

    /**
     * Same as isAnybodyLoggedIn, for one user over all the store's terminals.
     */
    public boolean isLoggedIn(User user, boolean handheldsOnly, Status status) {

    	StoreClient storeClient = new StoreClient();
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        boolean loggedIn = false;
        while (e.hasMoreElements() && !loggedIn) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
            	if (!t.isKVD(store) && !t.isKiosk()) {
        			if (!t.equals(Manager.getTerminal())) {
        				if (handheldsOnly || !t.isHandheld()) {
            				loggedIn = true;
            				try {
            					if (loggedIn = storeClient.isLoggedIn(StoreClient.getUrl(networkName), user)) {
                                	if (loggedIn) {
                    					status.setError(true);
                    					status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_IS_LOGGED_IN", new String[]{t.getName()}));
                                	}
			                	}
            				}
            				catch (Exception ioe) {
                            	status.setError(true);
                        		status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
                        		status.setException(ioe);
                        	}
        				}
        			}
            	}
            }
        }
        return loggedIn;
        
    }

    /**
     * Asks the other terminals whether user is clocked in, stopping at the first yes. A terminal
     * that can't be reached is skipped silently.
     */
    public boolean isClockedIn(User user) {

    	StoreClient storeClient = new StoreClient();
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        boolean clockedIn = false;
        while (e.hasMoreElements() && !clockedIn) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
    			if (!t.equals(Manager.getTerminal())) {
    				try {
    					clockedIn = storeClient.isClockedIn(StoreClient.getUrl(networkName), store, user);
    				}
    				catch (Exception ioe) {
                    }
				}
            }
        }
        
        return clockedIn;
        
    }
    
    /**
     * Pulls orders from each other enabled, named, non-demo terminal except kitchen displays,
     * optionally ignoring handhelds, and stops at the first failure.
     */
    public boolean synchronizeAllOrders(Status status, boolean ignoreHandhelds) {

    	boolean ok = true;
        Enumeration<com.selnoto.Terminal> e = store.getTerminals();
        while (e.hasMoreElements() && ok) {
            Terminal t = (Terminal)e.nextElement(); 
            String networkName = t.getNetworkName();
            if (networkName != null && networkName.length() > 0 && !t.isDisabled() && !Boolean.parseBoolean(t.getParam("DEMO_MODE"))) {
            	if (!t.isKVD(store)) {
	            	if (ignoreHandhelds == false || !t.isHandheld()) {
						if (!t.equals(Manager.getTerminal())) {
			            	try {
			            		Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getUrl(networkName));
			            	} catch (Exception ioe) {
		            			Log.e(ioe);
		            			status.setError(true);
		                		status.setMessage(Selnoto.getResourceBundle().getString("TERMINAL_COMM_ERROR", new String[]{t.getNameAndArea()}));
		                		status.setException(ioe);
		                		ok = false;
			            	}
			            }
	                }
            	}
            }
        }
		return ok;
		
    }

    /**
     * Writes the report from print to the log as a single entry.
     */
    public void log() {

    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	PrintStream ps = new PrintStream(baos);
		print(ps);
		Log.p(baos.toString());
		
	}
	
    /**
     * Lists updated petty cash per drawer, then new or updated cash in/outs with why each isn't
     * writable yet. It takes the same locks the writers use.
     */
    public void print(PrintStream ps) {

    	ps.println("************ PENDING PETTY CASH ************");
        Enumeration cashDrawers = store.getCashDrawers();
        while (cashDrawers.hasMoreElements()) {
        	CashDrawer cashDrawer = (CashDrawer)cashDrawers.nextElement();
        	synchronized(cashDrawer) {
	        	Iterator<CashInOutPettyCash> iterator = cashDrawer.getPettyCash().iterator();
	        	while (iterator.hasNext()) {
	    			CashInOutPettyCash pettyCash = iterator.next();
	        		if (pettyCash.isUpdated()) {
	                	ps.println(cashDrawer.getName() + ": " + Formatter.formatAmount(pettyCash.getAmount()) + 
	                			" (User: " + (pettyCash.getUser() == null ? "" : pettyCash.getUser().getName()) +
	                			", " + pettyCash.getType() + ", " + pettyCash.getNote() + ")");
	            	}
	            }
        	}
        }

    	ps.println();
    	ps.println("************ PENDING CASH IN/OUT ************");
        synchronized(store.getCashInOutLock()) {
            Enumeration entries = store.getCashInOut();
            while (entries.hasMoreElements()) {
            	
                CashInOut cashInOut = (CashInOut)entries.nextElement();
                if (cashInOut.isNew() || cashInOut.isUpdated()) {
                	ps.println("New: " + cashInOut.isNew() + 
                			", Updated: " + cashInOut.isUpdated() + 
                			", User: " + cashInOut.getUser() + 
                			(cashInOut.getCashDrawer() == null ? "" : (", CD: " + cashInOut.getCashDrawer().getName())) + 
                    		(cashInOut.getCashInDate() == null ? "" : (", Cash In Date: " + cashInOut.getCashInDate().toString())) +
                    		(cashInOut.getCashOutDate() == null ? "" : (", Cash Out Date: " + cashInOut.getCashOutDate().toString())));
                	if (Manager.getOrderManager() != null && !cashInOut.isWritable(Manager.getOrderManager())) {
                    	ps.println("    isWritable: false" + 
                    			(cashInOut.getCashOutDate() == null ? "" : (", newPaymentsExist: " + 
                    					(cashInOut.getNewPaymentsExist() ? ("true (remoteId: " + cashInOut.getNewPaymentRemoteId() + ")") : "false"))));
                    }
                }
            }
        }
    	ps.println();

    }
    
    /**
     * The master resyncs itself at once. Any other terminal sends UpdatePending, which fireEvent
     * on the master answers with the same resync.
     */
    public void notifyPendingChange(Date date) {
    	
   		if (Manager.getDynamicMasterSlave().isMaster()) {
       		Log.p("************ notifyPendingChange isMaster: processLater(null) ************");
       		processLater(null);
   		} else {
   	        try {
				Manager.sendMessage(generateStoreChangeEvent(new UpdatePending()));
			} catch (Exception e) {
				Log.e(e);
			}
   		}

    }
    
    public boolean processedTerminalCommand(Terminal terminal) throws Exception {
    	
    	StoreClient storeClient = new StoreClient();
        return storeClient.processedTerminalCommand(StoreClient.getServerUrl(store), store, terminal);
        
    }	
    
    /**
     * Builds a remote id from this terminal's id and a sequence number, each zero-padded to 10
     * digits. Example: terminal 42 with sequence 7 gives 0000000042 followed by 0000000007. The
     * first call restores the last sequence from id.dat and adds 1; if that fails, it derives the
     * next value from existing orders, or uses 0 when there are none. Each new value is saved back
     * to id.dat. A null terminal yields an empty string and an exception email.
     */
    public static String generateRemoteId(Terminal terminal) {

		synchronized(generateRemoteIdLock) {

			String remoteId = "";
			
	        if (terminal != null) {
	        	
	        	int seq = 0;

	        	if (lastRemoteIdSeq == -1) {
	        		
	        		try {
	                    Map map = Storage.restoreObject(Map.class, remoteIdSeqFilename);
	    				seq = Integer.parseInt((String)map.get("seq")) + 1;
	        		} catch (Exception e) {
	    
	    	        	if (Manager.getOrderManager() != null) {
		        			synchronized(Manager.getOrderManager().getCollectionsLock()) {
			    				String terminalId = Formatter.lpad(Long.toString(terminal.getId()), '0', INTEGER_MAX_DIGITS);
	
			    				Enumeration orders = Manager.getOrderManager().getOrders();
		    	    			while (orders.hasMoreElements()) {
		    	    				CustomerOrder order = (CustomerOrder)orders.nextElement();
		    	    				if (!order.isFutureOrder()) {
		        						Iterator<String> iterator = order.getSelectionRemoteIds(true).iterator();
		        						while (iterator.hasNext()) {
		        							String remoteId2 = iterator.next();
		        							if (remoteId2.startsWith(terminalId)) {
		        								// Example: with padded id 0000000042, the selection
		        								// id 00000000420000000013 has the suffix 13, so seq
		        								// becomes at least 14. Only non-future orders are
		        								// scanned.
		        								seq = Math.max(seq, Integer.parseInt(remoteId2.substring(terminalId.length())) + 1);
		        							}
		        						}
		    	    				}
		        				}
			        		}
	            		}
	        		}
	        		
	        	} else if (lastRemoteIdSeq != Integer.MAX_VALUE) {
        			// When the last value is Integer.MAX_VALUE, seq keeps its initial 0, so the
        			// sequence wraps to 0 instead of overflowing.
        			seq = lastRemoteIdSeq + 1;
	        	}

    			String terminalId = Long.toString(terminal.getId());
	        	remoteId = Formatter.lpad(terminalId, '0', INTEGER_MAX_DIGITS) +
		            			Formatter.lpad(Integer.toString(seq), '0', INTEGER_MAX_DIGITS);
	        	
	        	lastRemoteIdSeq = seq;
	    		
	        	try {
	                Map map = new HashMap();
	                map.put("seq", Integer.toString(lastRemoteIdSeq));
	    			Storage.saveObject(map, remoteIdSeqFilename);
	        	} catch (Exception e) {
	        		Log.e(e);
	        	}
	        	
	        }
			
			if (remoteId == null || remoteId.length() == 0) {
				Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getName() + ": remoteId generation failed" + 
						(terminal == null ? "" : (": " + terminal.getName() + " (ID: " + terminal.getId() + ")")), "");
			}
			
	        return remoteId;
			
		}
		
	}
	
    /**
     * Restores the queues from storeManager.dat. A file that fails to load is deleted; if a backup
     * exists, it is restored and loading is tried again. A backup whose restore or reload throws
     * is deleted. The lock is reentrant, so the retry inside it does not block.
     */
    private void loadStoreManager() {
    	
    	Log.p("************ StoreManager.loadStoreManager ************");
    	
        synchronized(lock) {
            try {
                Storage.restoreObject(this, filename);
            } catch (Exception e) {
                
                Storage.deleteObject(filename);
                
	            if (Storage.hasBackup(filename)) {
	                try {
	                    Storage.restoreBackup(filename);
	                    loadStoreManager();
	                }
	                catch (Exception ignore) {
	                    Storage.deleteBackup(filename);
	                }
	            }
            }
        }

    	Log.p("************ StoreManager.loadStoreManager DONE ************");

    }
    
    /**
     * Backs up the current file before overwriting it. A failed save restores the previous
     * version, sends an exception email and dumps the pending petty cash and cash in/out to the
     * log.
     */
    private void saveStoreManager() {
    	
    	Log.p("************ StoreManager.saveStoreManager ************");
    	
        synchronized(lock) {
            try {
                Storage.backup(filename);
                Storage.saveObject(this, filename);
            }
            catch (Exception e) {
                
                try {
                    Storage.restoreBackup(filename);
                }
                catch (Exception e2) {
                    Log.e(e2);
                }
                
                sendExceptionEmail(store.getExtendedName() + ": StoreManagerSaver FAILED: " +
                		(Manager.getTerminal() == null ? "" : (Manager.getTerminal().getName() + " (ID: " + 
                		Manager.getTerminal().getId() + ")")), "", e);
                
                Log.p("");
                Log.p("************ StoreManagerSaver FAILED ************");
                Log.p("");
            	log();
                Log.p("************************************************");
                Log.p("");
            }
        }
        
    	Log.p("************ StoreManager.saveStoreManager DONE ************");

    }

    /**
     * On the master or with override, sends every new or updated auth request, then resets,
     * broadcasts and saves it. A failed put throws out of the loop, leaving that request and the
     * later ones pending.
     */
    protected boolean writeAuthRequest(boolean override) throws Exception {
    	boolean wrote = false;
    	if (override || Manager.getDynamicMasterSlave().isMaster()) {
            final int connectTimeout = Configuration.getSocketConnectTimeout();
            final int readTimeout = Configuration.getSocketReadTimeout();
            synchronized(store.getAuthRequestLock()) {
                Enumeration entries = store.getAuthRequests();
                while (entries.hasMoreElements()) {
                    AuthRequest authRequest = (AuthRequest)entries.nextElement();
                    if (authRequest.isNew() || authRequest.isUpdated()) {
                        
                        RestClient.put(store, connectTimeout, readTimeout, RestClient.getServerUrl(Manager.getStore()), "authRequest", authRequest);
                    
                        authRequest.resetUpdated();
                        fireEvent(authRequest);
    					saveStoreLater(authRequest);
                        wrote = true;
                    }
                }
            }
    	}
        return wrote;
    }
    
    protected void writeAuthRequestLater(final boolean override) {
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    writeAuthRequest(override);
                }
                catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /**
     * Saves the whole store only when the pull reported a change.
     */
    private void processAuthRequest(String hostAddress) throws Exception, MalformedURLException, IOException {
        if (synchronizeAuthRequest(hostAddress)) {
            saveStoreLater();
        }
    }

    public void processAuthRequestLater(String hostAddress) {
        authRequestTaskExecutor.processLater(hostAddress);

    }

    /**
     * Only queues a save of the received request.
     */
    private void processAuthRequestChangeLater(final AuthRequest authRequest) {

        execute(new Runnable() {
            
            public void run() {
	             try {
	                 saveStoreLater(authRequest);
	             }
	             catch (Exception e) {
	                 Log.e(e);
	             }
          }
            
      }, "processAuthRequestChangeLater"); 

    }
    
	/**
	 * Returns whether the pull changed anything. It holds the auth request lock, so it never runs
	 * at the same time as writeAuthRequest.
	 */
	private boolean synchronizeAuthRequest(String hostAddress) throws Exception {
    	synchronized(store.getAuthRequestLock()) {
            StoreClient storeclient = new StoreClient();
    		return storeclient.getAuthRequests(StoreClient.getUrl(hostAddress), store);
        }
	}
	
    /**
     * synchronizeAnnouncerStatus catches its own exceptions, so the declared ones are not thrown
     * from this call.
     */
    private void processAnnouncerStatus(String hostAddress) throws Exception, MalformedURLException, IOException {
    	synchronizeAnnouncerStatus(hostAddress);
    }
    
    public void processAnnouncerStatusLater(String hostAddress) {
        announcerStatusTaskExecutor.processLater(hostAddress);
    }
	
	/**
	 * A terminal that has a kitchen display manager sends its own display's statuses only if it is
	 * a kitchen display terminal. force sends every display's statuses only when that manager or
	 * this terminal is missing. Printer statuses go out when forced or on the master.
	 */
	protected void writeAnnouncerStatus(boolean force) throws MalformedURLException, IOException {
		if (Manager.getTerminal() != null && Manager.getKVDManager() != null ) {
			if (Manager.getTerminal().isKVD(store)) {
				writeAnnouncerStatus(Manager.getKVDManager().getKitchenDisplay());
			}
		} else if (force) {
			for (com.selnoto.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
				writeAnnouncerStatus(kitchenDisplay);
			}
		}
		DynamicMasterSlave dataReplicationManager = Manager.getDynamicMasterSlave();
		if (force || dataReplicationManager.isMaster()) {
			for (com.selnoto.Printer printer : store.getPrinters()) {
				writeAnnouncerStatus(printer);
			}
		}
	}
	
	/**
	 * Statuses with no dateCreated have not reached the server yet. They are put together in one
	 * request, and each status the server returns is written to the local database. Any failure is
	 * logged.
	 */
	private void writeAnnouncerStatus(Announcer announcer) {
		
		List<Mappable> announcerStatusList = new ArrayList<Mappable>();
		Iterator<AnnouncerStatus> iterator = announcer.getAnnouncerStatus().iterator();
		while (iterator.hasNext()) {
			AnnouncerStatus announcerStatus = iterator.next(); 
			if (announcerStatus.getDateCreated() == null) {
				announcerStatusList.add(announcerStatus);
			}
		}
		
		if (!announcerStatusList.isEmpty()) {
			try {
				MappingFactory mappingFactory = new MappingFactoryAdapter(store, store, store);
				final int connectTimeout = Configuration.getSocketConnectTimeout();
	            final int readTimeout = Configuration.getSocketReadTimeout();
				Object result = RestClient.put(store, connectTimeout, readTimeout, RestClient.getServerUrl(Manager.getStore()), "announcerStatus", announcerStatusList);
				Iterator resultIterator = ((List) result).iterator();
				while (resultIterator.hasNext()) {
					Map map = (Map)resultIterator.next();
					AnnouncerStatus announcerStatus = mappingFactory.create(AnnouncerStatus.class, map);
					try {
						announcerStatus.write(Manager.getDatabase(), Manager.getStore(), false);
					} catch (IOException e) {
						Log.e(e);
					}
				}
						
			} catch (Exception e) {
				Log.e(e);
			}
		}
		
	}
	
    /**
     * Queued on taskExecutor; IO failures are logged.
     */
    protected void writeAnnouncerStatusLater(final boolean force) {
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                	writeAnnouncerStatus(force);
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        });
    }

    public void shutdown() {
    	taskExecutor.shutdown();
    	attendanceTaskExecutor.shutdown();
    	cashInOutTaskExecutor.shutdown();
    	authRequestTaskExecutor.shutdown();
    	super.shutdown();
    }
	
	public static class TerminalDisabled extends MappableAdapter {
	
	}

    /**
     * Wire record for one read, broadcast by fireEvent(Message, ...). Its map keys are messageId,
     * userId, terminalId and date, and read and write must keep them matched.
     */
    public static class MessageRead extends MappableAdapter {

    	protected long messageId;

    	protected long userId;

    	protected long terminalId;

    	protected Date date;

    	public void read(MappingFactory mappingFactory, Map map) throws Exception {
            super.read(mappingFactory, map);
            setMessageId(mappingFactory.getLong(map, "messageId"));
            setUserId(mappingFactory.getLong(map, "userId"));
            setTerminalId(mappingFactory.getLong(map, "terminalId"));
            setDate(mappingFactory.getDate(map, "date"));
    	}

    	public Map write(MappingFactory mappingFactory, boolean includeId) {
    		Map map = super.write(mappingFactory, includeId);
            mappingFactory.put(map, "messageId", getMessageId());
            mappingFactory.put(map, "userId", getUserId());
            mappingFactory.put(map, "terminalId", getTerminalId());
            mappingFactory.put(map, "date", getDate());
    		return map;
    	}

		public long getMessageId() {
			return messageId;
		}

		public void setMessageId(long messageId) {
			this.messageId = messageId;
		}

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		public long getTerminalId() {
			return terminalId;
		}

		public void setTerminalId(long terminalId) {
			this.terminalId = terminalId;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

    }
    
    public static class StoreChangeEvent extends EventMessage {

    }
 

    public static class UpdatePending extends MappableAdapter {
    	
    }
 

    /**
     * Store open state carried between terminals; -1 marks an unset batch, opener or opening
     * terminal. read and write both use the key "batchd" for the batch, so they must change
     * together. Exchange rates are left out of the map when empty, and read clears them first, so
     * an empty set round-trips as empty.
     */
    public static class StoreStatusChange extends MappableAdapter {
    	
		protected long batchId = -1;
    	protected long localOpenedById = -1;
    	protected Date localOpenedOn = null;
    	protected long localOpenedFromId = -1;
    	protected long creditCardDiscountRate = 0;
    	protected long onlineCreditCardDiscountRate = 0;
    	protected long debitCardDiscountRate = 0;
    	protected Map<String, String> exchangeRates = new HashMap<String, String>();
    	
        public void read(MappingFactory mappingFactory, Map map) throws Exception {
        	
            super.read(mappingFactory, map);

            setBatchId(mappingFactory.getLong(map, "batchd"));
            setLocalOpenedById(mappingFactory.getLong(map, "localOpenedById"));
            // When the key is absent, localOpenedOn keeps its current value, which is null on a
            // new instance.
            if (map.get("localOpenedOn") != null) {
                setLocalOpenedOn(mappingFactory.getDate(map, "localOpenedOn"));
            }
            setLocalOpenedFromId(mappingFactory.getLong(map, "localOpenedFromId"));
            setCreditCardDiscountRate(mappingFactory.getLong(map, "creditCardDiscountRate"));
            setOnlineCreditCardDiscountRate(mappingFactory.getLong(map, "onlineCreditCardDiscountRate"));
            setDebitCardDiscountRate(mappingFactory.getLong(map, "debitCardDiscountRate"));
            
            exchangeRates.clear();
            if (map.get("exchangeRates") != null) {
            	exchangeRates.putAll((Map<String, String>)map.get("exchangeRates"));
            }
            
        }

        public Map write(MappingFactory mappingFactory, boolean includeId) {
        	
            Map map = super.write(mappingFactory, includeId);
            mappingFactory.put(map, "batchd", getBatchId());
            mappingFactory.put(map, "localOpenedById", getLocalOpenedById());
            mappingFactory.put(map, "localOpenedOn", getLocalOpenedOn());
            mappingFactory.put(map, "localOpenedFromId", getLocalOpenedFromId());
            mappingFactory.put(map, "creditCardDiscountRate", getCreditCardDiscountRate());
            mappingFactory.put(map, "onlineCreditCardDiscountRate", getOnlineCreditCardDiscountRate());
            mappingFactory.put(map, "debitCardDiscountRate", getDebitCardDiscountRate());
            if (!exchangeRates.isEmpty()) {
            	Map exchangeRateMap = new HashMap(this.exchangeRates);
            	map.put("exchangeRates", exchangeRateMap);
            }
            
            return map;
            
        }
        
		public void setBatchId(long batchId) {
			this.batchId = batchId;
		}

		public void setLocalOpenedById(long localOpenedById) {
			this.localOpenedById = localOpenedById;
		}

		public void setLocalOpenedFromId(long localOpenedFromId) {
			this.localOpenedFromId = localOpenedFromId;
		}

		public void setLocalOpenedOn(Date localOpenedOn) {
			this.localOpenedOn = localOpenedOn;
		}

		public void setCreditCardDiscountRate(long creditCardDiscountRate) {
			this.creditCardDiscountRate = creditCardDiscountRate;
		}

		public void setOnlineCreditCardDiscountRate(long onlineCreditCardDiscountRate) {
			this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
		}

		public void setDebitCardDiscountRate(long debitCardDiscountRate) {
			this.debitCardDiscountRate = debitCardDiscountRate;
		}

		/**
		 * Copies the entries into this object's own map, so later changes to the caller's map
		 * don't reach it.
		 */
		public void setExchangeRates(Map<String, String> exchangeRates) {
			this.exchangeRates.clear();
			this.exchangeRates.putAll(exchangeRates);
		}

		public long getBatchId() {
			return batchId;
		}

		public long getLocalOpenedById() {
			return localOpenedById;
		}

		public Date getLocalOpenedOn() {
			return localOpenedOn;
		}

		public long getLocalOpenedFromId() {
			return localOpenedFromId;
		}

		public long getCreditCardDiscountRate() {
			return creditCardDiscountRate;
		}

		public long getOnlineCreditCardDiscountRate() {
			return onlineCreditCardDiscountRate;
		}

		public long getDebitCardDiscountRate() {
			return debitCardDiscountRate;
		}

		/**
		 * Returns the internal map itself, not a copy.
		 */
		public Map<String, String> getExchangeRates() {
			return exchangeRates;
		}

    }
 
	public boolean isMonitorLastChangeEvent() {
		return monitorLastChangeEvent;
	}

	public void setMonitorLastChangeEvent(boolean monitorLastChangeEvent) {
		this.monitorLastChangeEvent = monitorLastChangeEvent;
	}
    
    /**
     * Refreshes one cash in/out from the given terminal, then writes pending cash in/outs whether
     * or not the refresh worked. A failed refresh also queues a full cash in/out pull from that
     * terminal.
     */
    class CashInOutWorker implements Runnable {
        
        private final CashInOut cashInOut;
        private final String hostAddress;
        
        public CashInOutWorker(CashInOut cashInOut, String hostAddress) {
        	
            super();
            this.cashInOut = cashInOut;
            this.hostAddress = hostAddress;
        }
        
        public void run() {
            
        	try {
            	StoreClient storeClient = new StoreClient();
                storeClient.getCashInOut(StoreClient.getUrl(hostAddress), store, cashInOut);
            }
            catch (Exception e) {
                Log.e(e);
                processCashInOutLater(hostAddress);  
            }
            
        	try {
                writeCashInOut(false, false);
            }
            catch (Exception e) {
                Log.e(e);
            }
        	
        }

    }
    
    /**
     * Sends a store open to the server until it succeeds. The constructor counts itself in
     * pendingOpenStoreWorker under lock and copies the exchange rates, so later changes to the
     * caller's map don't reach it.
     */
    class OpenStoreWorker implements Runnable {
        
        private final User user;
        private final Terminal terminal;
        private final Date date;
    	private final long creditCardDiscountRate;
    	private final long onlineCreditCardDiscountRate;
    	private final long debitCardDiscountRate;
    	private final Map<String, String> exchangeRates;
        
        public OpenStoreWorker(User user, Terminal terminal, Date date,
        		long creditCardDiscountRate, long onlineCreditCardDiscountRate, 
        		long debitCardDiscountRate, Map<String, String> exchangeRates) {
            
        	Log.p("************ StoreManager.OpenStoreWorker ************");
            synchronized(lock) {
                pendingOpenStoreWorker++;
                this.user = user;
                this.terminal = terminal;
                this.date = date;
    			this.creditCardDiscountRate = creditCardDiscountRate;
    			this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
    			this.debitCardDiscountRate = debitCardDiscountRate;
    			this.exchangeRates = new HashMap<String, String>(exchangeRates);
            }
	        Log.p("************ StoreManager.OpenStoreWorker DONE ************");
        }
        
        /**
         * On success it broadcasts the store status and opens the day's batches. On any failure it
         * waits 5 seconds outside the lock and queues a fresh worker before this one's finally
         * runs. The new worker's constructor increments the counter first, so
         * pendingOpenStoreWorker never drops to 0 between attempts and synchronizeStore stays
         * paused.
         */
        public void run() {
            
        	try {
            	Log.p("************ StoreManager.OpenStoreWorker.run ************");
	        	synchronized(lock) {
		            String hostAddress = StoreClient.getServerUrl(store);
		            StoreClient storeClient = new StoreClient();
		            Status status = new Status();
		            if (storeClient.open(hostAddress, store, user, terminal, date, 
		            		creditCardDiscountRate, onlineCreditCardDiscountRate, 
		            		debitCardDiscountRate, exchangeRates, status)) {
		            	
		            	fireEvent(store);
		            	// The day's batches open once the day is open on the server: house accounts
		            	// there, then credit, gift and room charge on their hosts. A failure retries below.
		            	new CustomerClient().openBatch(store, 7);
		            	new PaymentClient().openBatch(store);
		            	
		            } else {
		            	// This is caught by the code below and causes there to be a processOpenStore retry
		            	throw new Exception("Failure processing storeClient.open in OpenStoreWorker.");
		            }
	            }
            	Log.p("************ StoreManager.OpenStoreWorker.run DONE ************");
            }
            catch (Exception e) {
                Log.e(e);
                
                // Wait and try again 
                try {
                	Thread.sleep(5000);
                } catch (InterruptedException ignore) {
                }
                
            	Log.p("************ StoreManager.OpenStoreWorker.run.processOpenStore ************");
	            synchronized(lock) {
	            	processOpenStore(user, terminal, date, 
	            			creditCardDiscountRate, onlineCreditCardDiscountRate, 
	            			debitCardDiscountRate, exchangeRates);
	            }
	            
            	Log.p("************ StoreManager.OpenStoreWorker.run.processOpenStore DONE ************");
            }
            finally {
            	Log.p("************ StoreManager.OpenStoreWorker.run.finally ************");
            	synchronized(lock) {
            		pendingOpenStoreWorker--;
            	}
	            Log.p("************ StoreManager.OpenStoreWorker.run.finally DONE ************");
            }
        }

    }

    private void checkExecutorStatus() {
    	
    }
	
	/**
	 * Builds a change event stamped with this terminal's id, its network name and the current
	 * time. A null mappable gives the plain event that receivers answer by resyncing from the
	 * sender. Manager.getTerminal() must be set.
	 */
	public static StoreChangeEvent generateStoreChangeEvent(Mappable mappable) {
	    StoreChangeEvent eventMessage = new StoreChangeEvent();
	    eventMessage.setSourceId(Manager.getTerminal().getId());
	    eventMessage.setHostAddress(Manager.getTerminal().getNetworkName());
	    eventMessage.setDate(new Date());
	    if (mappable != null) {
	    	eventMessage.setMappable(mappable);
	    }
	    return eventMessage;
	}
	
	/**
	 * List variant, used to send several announcer statuses in one event.
	 */
	public static StoreChangeEvent generateStoreChangeEvent(List<Mappable> mappables) {
	    StoreChangeEvent eventMessage = new StoreChangeEvent();
	    eventMessage.setSourceId(Manager.getTerminal().getId());
	    eventMessage.setHostAddress(Manager.getTerminal().getNetworkName());
	    eventMessage.setDate(new Date());
	    if (mappables != null) {
	    	eventMessage.setMappables(mappables);
	    }
	    return eventMessage;
	}
	
	/**
	 * Plain resync event that names hostAddress, rather than this terminal's own address, as the
	 * place to resync from.
	 */
	public static StoreChangeEvent generateStoreChangeEvent(String hostAddress) {
	    StoreChangeEvent eventMessage = new StoreChangeEvent();
	    eventMessage.setSourceId(Manager.getTerminal().getId());
	    eventMessage.setHostAddress(hostAddress);
	    eventMessage.setDate(new Date());
	    return eventMessage;
	}
	
	/**
	 * Picks uniformly among enabled terminals that are neither handhelds nor kitchen displays.
	 * With none, Random.nextInt(0) throws IllegalArgumentException.
	 */
	public static Terminal getRandomTerminal(Store store) {
		List<Terminal> list = new ArrayList<Terminal>();
		Enumeration<com.selnoto.Terminal> terminals = store.getTerminals();
        while (terminals.hasMoreElements()) {
			Terminal t = (Terminal)terminals.nextElement();
			if (!t.isDisabled() && !t.isHandheld() && !t.isKVD(store)) {
				list.add(t);
			}
        }
        return list.get(new Random().nextInt(list.size()));
	}
	
	private void checkForMasterLoopbackAddress() throws SocketException {
		
	}

	private void checkForMultipleNetworkConnections() throws SocketException {
		
	}
	
}
