/*
 * Insertion-ordered map whose add and removeKey lock the instance and open a
 * LoadbalancerSynchronized resource, closed by try-with-resources even when the change throws.
 */
package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;

import java.util.LinkedHashMap;

public class MyHashMap extends LinkedHashMap{

	public synchronized Object add(String obj, Object value){
            try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()){
                return super.put(obj,value);
            }
	}
	
	public synchronized void removeKey(Object key){
            try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()){
                super.remove(key);
            }
	}
}
