/*
 * Counts template uses in memory and adds them to the TemplateStatistics table on demand. One
 * shared instance from getInstance holds a map from template ID string to Integer count.
 * incrementCounter(String) raises a count. flushCounter adds each pending count to the template's
 * USEDCOUNT row, or creates the row, saves through ResourcesUtil and clears the map.
 */
package com.calvodex.servicedesk.stats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateUsageCounter implements com.calvodex.servicedesk.stats.StatisticalCounter{
	
	private static Logger logger = Logger.getLogger(TemplateUsageCounter.class.getName());

	private static TemplateUsageCounter templateUsageCounter = null;
	
	private static HashMap counters = null;
	
	private TemplateUsageCounter(){
		counters = new HashMap(100);
	}
	
	/**
	 * Creates the single instance on first call; the method is synchronized so concurrent first
	 * calls build only one.
	 */
	public static synchronized TemplateUsageCounter getInstance(){
		
		if(!(templateUsageCounter instanceof TemplateUsageCounter)){
			
			templateUsageCounter = new TemplateUsageCounter();
		}
		return templateUsageCounter;
	}
	
	public void incrementCounter() throws Exception{
		
		// Counting is only supported per template, so the no-argument form always throws.
		throw new Exception("incrementCounter without item ID is not supported by TemplateUsageCounter");
	}
	
	public synchronized void incrementCounter(String templateId) throws Exception{
		
		// A missing key starts at 1. An existing Integer is unboxed and incremented into a new
		// object, so the put below is what stores the new value.
		Integer count = (Integer)counters.get(templateId);
		
		if(count != null ){
			
			count++;
		} else {
			
			count = new Integer(1);
		}
		
		counters.put(templateId,count);
	}
	
	
	public synchronized void flushCounter() throws Exception{
		
		logger.log(Level.FINE, "flushCounter called on TemplateUsageCounter");
		
		if (counters.isEmpty()) {
			logger.log(Level.FINE, "Counter not incremented yet. Returning.");
			return;
		}
		// Loads every TemplateStatistics row with null criteria, then matches each pending
		// template in memory.
		DataObject statDO = DataAccessUtil.getInstance().get("TemplateStatistics", (Criteria)null);
		
		Set templates = counters.keySet();
		
		Iterator iter = templates.iterator();
		
		while(iter.hasNext()) {
			
			String tmpltID = (String)iter.next();
			Integer count = (Integer)counters.get(tmpltID);
			
			// 0 is the equality comparator
			Criteria tmCrit = new Criteria(new Column("TemplateStatistics","TEMPLATEID"),tmpltID,QueryConstants.EQUAL);
			Row statRow = statDO.getRow("TemplateStatistics",tmCrit);
			logger.log(Level.FINE, "statRow for template : "+tmpltID+" is >> "+statRow);
			
			if (statRow == null) {
				statRow = new Row("TemplateStatistics");
				// The template key must parse as a long. Otherwise NumberFormatException leaves
				// the flush before the update and reset, so the pending counts are kept.
				statRow.set("TEMPLATEID",new Long(tmpltID));
				statRow.set("USEDCOUNT",new Long((long)count.intValue()));
				statDO.addRow(statRow);
			} else {
				
				Long useCount = (Long)statRow.get("USEDCOUNT");
				// Example: a stored count of 10 plus 3 pending uses becomes 13.
				useCount = (useCount + count.intValue());
				statRow.set("USEDCOUNT",useCount);
				statDO.updateRow(statRow);
			}
		}
		logger.log(Level.FINE, "updating teplate statistics DO :"+statDO.getOperations());
		statDO = ResourcesUtil.getInstance().update(statDO);
		// Counts are cleared only after the update call returns, so a failed update leaves them to
		// be flushed again.
		resetCounter();
	}
	
	public void resetCounter(){
		
		counters.clear();
	}
	
	/**
	 * Returns a snapshot copy, so callers cannot alter the live counts through it.
	 */
	public Object getCounter(){
		
		HashMap ctr = new HashMap(counters);
		return ctr;
	}
}
