/*
 * Holds one product module's configuration and sync state: optional source and receiver data
 * classes, log level, enabled flag, parameter map and schedule. The constructor derives the
 * interval and unit from the params' "default" sub-map. The last-sync and sync-start times start
 * at -1 and are set by callers; considerLastModifiedTime decides what getLastSyncTime reports.
 */
package com.calvodex.integrations;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Module
{
	private DataClass source = null;
	private DataClass receiver = null;

	private String name = "";

	private String loglevel = "INFO";
	private boolean isEnabled = true;
	private HashMap params = null;
	private Product product = null;

	private Long lastSyncTime = -1L;
	private Long syncStartTime = -1L;
	/**
	 * These 3 MINUTES values stay only when params has no "default" map; with one, the constructor
	 * overwrites them.
	 */
	private Long timeInterval = 3L;
	private TimeUnit timeUnit = TimeUnit.MINUTES;
	
	//If true -> Records which are modified in source after last sync will be synced to destination
	//If false -> Records irrespective of lastModifiedTime will be synced
	private boolean considerLastModifiedTime = true; 
	
	/**
	 * params must not be null, because setTimePeriodAndUnit reads it during construction.
	 */
	public Module(Product product,String name,String loglevel,boolean isEnabled,DataClass source,DataClass receiver,HashMap params)
	{
		this.product = product;
		this.name = name;
		this.loglevel = loglevel;
		this.isEnabled = isEnabled;
		this.source = source;
		this.receiver = receiver;
		this.params = params;
		setTimePeriodAndUnit();
	}
	/**
	 * Example: default {TimeInterval:"15", TimeUnit:"SECONDS"} gives 15 seconds; a default map
	 * without these keys gives 1 HOURS.
	 */
	private void setTimePeriodAndUnit(){
		
		HashMap defaultMap = (HashMap)getParams().get("default");
		
		String defTimeInterval = "1"; String defTimeUnit = "HOURS";
		
		if(defaultMap != null){
			if(defaultMap.containsKey("TimeInterval") && !defaultMap.get("TimeInterval").toString().equals("")  && defaultMap.get("TimeInterval").toString() != null)
				defTimeInterval = (defaultMap.get("TimeInterval")).toString();
			
			if(defaultMap.containsKey("TimeUnit") && !defaultMap.get("TimeUnit").toString().equals("") && defaultMap.get("TimeUnit").toString() != null)
				defTimeUnit = (defaultMap.get("TimeUnit")).toString();
			
			// Long.valueOf is outside the try, so a non-numeric interval throws
			// NumberFormatException out of the constructor.
			setTimeInterval(Long.valueOf(defTimeInterval));
			
			try
			{
				// TimeUnit.valueOf is case-sensitive: "hours" fails and falls back to HOURS, while
				// the interval already set is kept.
				setTimeUnit(TimeUnit.valueOf(defTimeUnit));
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
				setTimeUnit(TimeUnit.HOURS);
				return;
			}
		}
	}
	
	public String getLogLevel() {
		return loglevel;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public HashMap getParams() {
		return params;
	}

	public boolean isSource()
	{
		return source!=null;
	}
	
	public boolean isReceiver()
	{
		return receiver!=null;
	}
	
	public DataClass getSource()
	{
		return source;
	}

	public DataClass getReceiver()
	{
		return receiver;
	}


	public String getName()
	{
		return name;
	}

	/**
	 * Reports -1 while considerLastModifiedTime is false but leaves the stored value intact for
	 * when it is switched back.
	 */
	public Long getLastSyncTime() {
		if(considerLastModifiedTime == false) //False - no need to use lastSynctime
			return -1L;
		else
			return lastSyncTime;
	}

	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	
	public void setSyncStartTime(Long syncStartTime) {
		this.syncStartTime = syncStartTime;
	}
	
	public Long getSyncStartTime() {
		return syncStartTime;
	}

	public Long getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(Long timePeriod) {
		this.timeInterval = timePeriod;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}
	
	public boolean getConsiderLastModifiedTime() {
		return considerLastModifiedTime;
	}

	public void setConsiderLastModifiedTime(boolean check) {
		this.considerLastModifiedTime = check;
	}
}
