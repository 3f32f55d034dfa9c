/*
 * Checks that sites, groups and technicians given together are linked in the database. Each pair
 * check goes through validate, which reads one mapping table for the first ids and confirms that
 * every second id was found: site-group in QueueDefinition, group-technician in Queue_Technician
 * and site-technician in UserSiteMapping. validateSGT picks which pair checks apply from the ids
 * that are present.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class SGTValidator{
	/**
	 * Message of the IllegalArgumentException thrown when validateSGT gets no ids at all.
	 */
	public static final String IAE = "Illegal Argument Exception";	
	
	public static boolean validateSG(Long siteID, Long queueID) throws DataAccessException, Exception
	{
		return validate(new Long[]{siteID}, new Long[]{queueID}, "QueueDefinition", null, "SITEID", "QUEUEID");
	}
	
	public static boolean validateGT(Long queueID, Long techID) throws DataAccessException, Exception
	{
		return validate(new Long[]{queueID}, new Long[]{techID}, "Queue_Technician", null, "QUEUEID", "TECHNICIANID");
	}
	
	public static boolean validateST(Long siteID, Long techID) throws DataAccessException, Exception 
	{
		return validate(new Long[]{siteID}, new Long[]{techID}, "UserSiteMapping", "USERSITEMAPPINGID", "SITEID", "USERID");
	}
	
	public static boolean validateSG(Long[] siteIDs, Long[] queueIDs) throws DataAccessException, Exception
	{
		return validate(siteIDs, queueIDs, "QueueDefinition", null, "SITEID", "QUEUEID");
	}
	
	public static boolean validateGT(Long[] queueIDs, Long[] techIDs) throws DataAccessException, Exception
	{
		return validate(queueIDs, techIDs, "Queue_Technician", null, "QUEUEID", "TECHNICIANID");
	}
	
	public static boolean validateST(Long[] siteIDs, Long[] techIDs) throws DataAccessException, Exception 
	{
		return validate(siteIDs, techIDs, "UserSiteMapping", "USERSITEMAPPINGID", "SITEID", "USERID");
	}
	
	/**
	 * Wraps each non-null id in a one-element array and turns a null id into a null array; with
	 * only one id given, the array version finds no pair and returns true.
	 */
	public static boolean validateSGT(Long siteID, Long queueID, Long techID) throws DataAccessException, Exception
    {
    	if(siteID==null && queueID==null && techID==null){
    		throw new IllegalArgumentException(IAE);
    	}
    	Long[] sites = (siteID==null) ? null : new Long[]{siteID};
    	Long[] groups = (queueID==null) ? null : new Long[]{queueID};
    	Long[] technicians = (techID==null) ? null : new Long[]{techID};
    	
    	return validateSGT(sites,groups,technicians);
    }
	

	/**
	 * <p>Handles sites, groups and technicians validations.</p>
	 * <p>Validates Site-group, Group-technician and Site-technician using the {@linkplain SGTValidator#validateSG(Long[], Long[]) Site-Group validation}, {@linkplain SGTValidator#validateGT(Long[], Long[]) Group-Tech validation} and {@linkplain SGTValidator#validateST(Long[], Long[]) Site-Tech validation}</p>
	 * @param siteIDs
	 * @param queueIDs
	 * @param techIDs
	 * @return true if the given sites, groups and technicians are associated with each other
	 */
	public static boolean validateSGT(Long[] siteIDs, Long[] queueIDs, Long[] techIDs) throws DataAccessException, Exception
	{
		// Map from a referring site id to the site it refers to, requested with argument 4; ids
		// not in the map stay as they are.
		HashMap refSites = ServiceDeskUtil.getInstance().getPureReferedSites(4);
		
		// Replace referred sites by the sites they refer to
		for(int i=0; siteIDs != null && i<siteIDs.length; i++) {
			// The replacement is written into the caller's siteIDs array.
			siteIDs[i] = (Long) (refSites.containsKey(siteIDs[i]) ? refSites.get(siteIDs[i]) : siteIDs[i]);
		}
		// With all three kinds present only site-group and group-technician are checked, and &&
		// skips the group-technician query when site-group fails; site-technician is checked only
		// when groups are missing. Fewer than two non-empty arrays reach the final true.
		if( (siteIDs != null && siteIDs.length != 0) && (queueIDs != null && queueIDs.length != 0) && (techIDs != null && techIDs.length != 0))
		{
			return (validateSG(siteIDs, queueIDs) && validateGT(queueIDs, techIDs));
		}
		else if( (siteIDs != null && siteIDs.length != 0) && (queueIDs != null && queueIDs.length != 0))
		{
			return validateSG(siteIDs, queueIDs);
		}
		else if( (queueIDs != null && queueIDs.length != 0) && (techIDs != null && techIDs.length != 0))
		{
			return validateGT(queueIDs, techIDs);
		}
		else if( (siteIDs != null && siteIDs.length != 0) && (techIDs != null && techIDs.length != 0))
		{
			return validateST(siteIDs, techIDs);
		}
		return true;
	}
	
	/**
	 * Selects rows of tableName whose selectColumnName is in ids and returns true when every value
	 * of otherIds appears in their idColumnName. A value passes when linked to any one of ids:
	 * sites {2, 3} with groups {10, 11} pass if 10 belongs to site 2 and 11 to site 3, while sites
	 * {2} with only group 10 linked leave {11} after removal and give false.
	 */
	private static boolean validate(Long[] ids, Long[] otherIds, String tableName, String pkColumn, String selectColumnName, String idColumnName) throws DataAccessException, Exception
	{
    	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    	
    	// Only the site-technician checks pass a key column, which is then selected along with the
    	// two id columns.
    	if(pkColumn != null)
    	{
    		sq.addSelectColumn(Column.getColumn(tableName, pkColumn));
    	}
    	
    	sq.addSelectColumn(Column.getColumn(tableName, idColumnName));
    	sq.addSelectColumn(Column.getColumn(tableName, selectColumnName));
    	sq.setCriteria(new Criteria(Column.getColumn(tableName, selectColumnName), ids, QueryConstants.IN));
    	
    	// TreeSet drops duplicate ids and throws NullPointerException for a null element; an empty
    	// otherIds gives true.
    	TreeSet<Long> given = new TreeSet<Long>(Arrays.asList(otherIds));
    	TreeSet<Long> fromDB = new TreeSet<Long>();
    	
    	DataObject dobj = ResourcesUtil.getInstance().getPersistenceLite().get(sq);
    	
    	// With no matching rows the table can be absent from the DataObject, leaving fromDB empty
    	// so any non-empty given set fails.
    	if(dobj.containsTable(tableName)) 
    	{
    		Iterator iter = dobj.getRows(tableName);
    		
    		while(iter.hasNext())
    		{
    			Row row = (Row) iter.next();
    			fromDB.add((Long) row.get(idColumnName));
    		}
    	}
    	
    	given.removeAll(fromDB);
    	
    	return given.isEmpty();
	}
}
