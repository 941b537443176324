/*
 * Serves the store-level internal requests: it takes the first remaining URL token as an action
 * and answers with store status, open state, login state, a ping, a time sync or a data refresh.
 * getDataInput and getData form a pair. The input records the store's last update date and how
 * long ago each terminal refreshed, and getData returns full data only when the store has changed
 * since that date. getCurrentTime converts the elapsed values back into dates and records them on
 * the store. StoreStatus carries the opened-by, opened-on and opened-from fields as a mappable.
 */
package com.valvaza.touchscreen.rest.internal;

import com.torberix.db.MappableAdapter;
import com.torberix.db.MappableBoolean;
import com.torberix.db.MappingFactory;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.util.DateUtils;
import com.valvaza.MappingFactoryAdapter;
import com.valvaza.rest.internal.DataResponse;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StoreRest extends com.valvaza.rest.internal.StoreRest{

	/**
	 * Static, so every response from every instance reports the same value; it stays null until
	 * something assigns it, and null is then sent as the minimum version.
	 */
	public static String minimumVersion;

	/**
	 * Builds the input that getData and getCurrentTime expect, with each refresh time stored as an
	 * elapsed value rather than a date.
	 */
	public StoreRest.GetDataInput getDataInput(Store store){
		StoreRest.GetDataInput dataInput = new StoreRest.GetDataInput();
		dataInput.setDateUpdated(store.getStoreDateUpdated());
		for(Map.Entry<Terminal, Long> entry : store.getTerminalLastRefreshed().entrySet()){
			// getCurrentTime turns this value back into a date with DateUtils.getDateFromElapsed,
			// so both sides must use the same elapsed convention.
			dataInput.addTerminalLastRefreshed(entry.getKey().getId(), DateUtils.getElapsed(entry.getValue()));
		}
		return dataInput;
	}

	/**
	 * The response always carries dateUpdated, currentTime and minimumVersion; only the data list
	 * depends on whether the store changed.
	 */
	@SuppressWarnings("serial")
	public static DataResponse getData(Store store, GetDataInput dataInput)throws Exception{
		DataResponse response = new DataResponse();

		// The comparison is strict: if the store was updated at 1000 ms and the input says 1000
		// ms, the data is an empty list, while an input of 900 ms gets the full data from the
		// inherited getData.
		response.setData(store.getStoreDateUpdated().getTime() > dataInput.getDateUpdated().getTime() ?
				new StoreRest().getData(store, store, dataInput) :
				new ArrayList<>());

		response.setDateUpdated(store.getStoreDateUpdated());
		response.setCurrentTime(new Date());
		response.setMinimumVersion(minimumVersion);
		return response;
	}

	/**
	 * The data list holds at most one map, and only when Manager knows a last successful server
	 * connection; otherwise the list is empty.
	 */
	@SuppressWarnings("serial")
	public static DataResponse getCurrentTime(Store store, GetDataInput dataInput)throws Exception{
		DataResponse response = new DataResponse();

		List<Map> data = new ArrayList<Map>();

		if(dataInput.getTerminalLastRefreshed() != null){
			for(Map.Entry<Long, Long> entry : dataInput.getTerminalLastRefreshed().entrySet()){
				// Terminal ids the store does not know are skipped, so a stale id in the input is
				// ignored without an error.
				Terminal terminal = (Terminal)store.getTerminal(entry.getKey());
				long lastRefreshedElapsed = entry.getValue();
				if(terminal != null){
					// The elapsed value is converted back to an absolute time in milliseconds
					// before it is stored as the terminal's refresh time.
					store.refreshed(terminal, DateUtils.getDateFromElapsed(lastRefreshedElapsed).getTime());
				}
			}
		}

		if(Manager.getLastSuccessfulConnectToServer() != null){
			Map dateMap = new HashMap();
			// The elapsed value is sent as a string under this key, not as a date.
			dateMap.put("lastSuccessfulConnectToServerElapsed",
					Long.toString(DateUtils.getElapsed(Manager.getLastSuccessfulConnectToServer())));
			data.add(dateMap);
		}

		response.setData(data);
		response.setDateUpdated(store.getStoreDateUpdated());
		response.setCurrentTime(new Date());
		response.setMinimumVersion(minimumVersion);
		return response;
	}

	/**
	 * The opener and terminal are reduced to their ids and stay null when the store has none.
	 */
	public static StoreStatus getStatus(Store store)throws Exception{
		StoreStatus status = new StoreStatus();
		status.setBatchId(store.getBatchId());
		status.setLocalOpenedBy(store.getLocalOpenedBy() == null ? null : store.getLocalOpenedBy().getId());
		status.setLocalOpenedOn(store.getLocalOpenedOn());
		status.setLocalOpenedFrom(store.getLocalOpenedFrom() == null ? null : store.getLocalOpenedFrom().getId());
		return status;
	}

	/**
	 * The same store fills all three adapter roles, so it must be a touchscreen Store, or the cast
	 * throws ClassCastException.
	 */
	public MappingFactoryAdapter getMappingFactoryAdapter(com.valvaza.Store store){
		return new MappingFactoryAdapter(store, (Store)store, (Store)store);
	}

	/**
	 * Returns null when there is no action token or when the method or the remaining tokens don't
	 * fit the action, leaving the caller to treat the request as unhandled.
	 */
	public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request,
													 StringTokenizer urlTokens)throws Exception{
		ResponseEventMessage response = null;
		String action;
		if(urlTokens.hasMoreElements()){
			action = urlTokens.nextToken();
			switch(action){
				case "status":
					// "status" accepts only a bare GET; any extra path token makes the result
					// null.
					if(!urlTokens.hasMoreElements() && request.isGet()){
						response = Application.generateResponseMessage(request, getStatus(store));
					}
					break;
				case "isOpen":
					if(request.isGet()){
						response = Application.generateResponseMessage(request, new MappableBoolean(store.isOpen()));
					}
					break;
				case "ping":
					if(request.isGet()){
						response = Application.generateResponseMessage(request);
					}
					break;
				case "loggedIn":
					if(request.isGet()){
						// With an id token, the result is true only if the current user has that
						// id; a token that is not a number makes Long.parseLong throw
						// NumberFormatException.
						if(urlTokens.hasMoreTokens()){
							response = Application.generateResponseMessage(request,
									new MappableBoolean(Manager.getUser() != null && Manager.getUser().getId() ==
											Long.parseLong(urlTokens.nextToken())));
						}else{
							response = Application.generateResponseMessage(request, new MappableBoolean(Manager.getUser() != null));
						}
					}
					break;
				case "currentTime":
					// A PUT with a GetDataInput body under currentTime updates terminal refresh
					// times; the same body under any other action goes to the default branch and
					// fetches data.
					if(!urlTokens.hasMoreElements() && request.isPut() && request.getMappable() != null &&
							request.getMappable() instanceof StoreRest.GetDataInput){
						response = Application.generateResponseMessage(request, getCurrentTime(store, (StoreRest.GetDataInput)request.getMappable()));
					}
					break;
				default:
					// Every unrecognised action is treated as a data request, so the action text
					// itself is not checked here.
					if(request.isPut() && request.getMappable() != null && request.getMappable() instanceof StoreRest.GetDataInput){
						response = Application.generateResponseMessage(request, getData(store, (StoreRest.GetDataInput)request.getMappable()));
					}
					break;
			}
		}
		return response;
	}

	/**
	 * The field keys in read and write are the same four names, so a written map can be read back
	 * into an equal status.
	 */
	@SuppressWarnings("serial")
	public static class StoreStatus extends MappableAdapter{

		protected long batchId;
		protected Long localOpenedBy;
		protected Date localOpenedOn;
		protected Long localOpenedFrom;

		public void read(MappingFactory mf, Map m)throws Exception{
			super.read(mf, m);
			// batchId is a primitive long, unlike the other ids, so it always has a value.
			setBatchId(mf.getLong(m, "batchId"));
			setLocalOpenedBy(mf.getLong(m, "localOpenedBy"));
			setLocalOpenedOn(mf.getDate(m, "localOpenedOn"));
			setLocalOpenedFrom(mf.getLong(m, "localOpenedFrom"));
		}

		public Map write(MappingFactory mf, boolean full){
			Map m = super.write(mf, full);
			mf.put(m, "batchId", getBatchId());
			mf.put(m, "localOpenedBy", getLocalOpenedBy());
			mf.put(m, "localOpenedOn", getLocalOpenedOn());
			mf.put(m, "localOpenedFrom", getLocalOpenedFrom());
			return m;
		}

		public long getBatchId(){
			return this.batchId;
		}

		public void setBatchId(long batchId){
			this.batchId = batchId;
		}

		public Long getLocalOpenedBy(){
			return this.localOpenedBy;
		}

		public void setLocalOpenedBy(Long localOpenedBy){
			this.localOpenedBy = localOpenedBy;
		}

		public Date getLocalOpenedOn(){
			return this.localOpenedOn;
		}

		public void setLocalOpenedOn(Date localOpenedOn){
			this.localOpenedOn = localOpenedOn;
		}

		public Long getLocalOpenedFrom(){
			return this.localOpenedFrom;
		}

		public void setLocalOpenedFrom(Long localOpenedFrom){
			this.localOpenedFrom = localOpenedFrom;
		}


	}
}
