/*
 * Holds up to ten recently used entries in a synchronized least-recently-used map, together with a
 * dirty flag, a lock flag and a skipped-schedule counter that callers set and read.
 */
package com.calvodex.servicedesk.utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.LRUMap;

public class RecentItems implements Serializable {
	private static final int MAP_SIZE = 10;
	
	private Map riMap = null;
	public RecentItems(){
		riMap = Collections.synchronizedMap(new LRUMap(MAP_SIZE));
	}
	
	public Map getRIMap(){
		return riMap;
	}
	
	private boolean isDirtyMap = false;
	public void setMapasDirty(boolean option){
		isDirtyMap = option;
	}
	
	public boolean isDirtyMap(){
		return this.isDirtyMap;
	}
	private int skippedSchedules = 0;
	
	public void incrementSkippedSchedules(){
		skippedSchedules++;
	}
	
	public void resetSkippedSchedules(){
		skippedSchedules = 0;
	}
	
	/**
	 * A single skipped schedule without a reset is enough to mark the object for removal.
	 */
	public boolean isMarkedForRemoval(){
		if(skippedSchedules >= 1){
			return true;
		}
		return false;
	}
	
	private boolean isLocked = false;
	public void setLock(boolean option){
		isLocked = option;
	}
	
	public boolean isLocked(){
		return this.isLocked;
	}
}
