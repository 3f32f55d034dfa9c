/*
 * Reads status definitions from the StatusDefinition table and shapes them into insertion-ordered
 * maps for API responses. The single shared instance comes from getInstance. getStatusDO and the
 * private getAllStatusDO run the queries, and the two getStatusDetails overloads turn their rows
 * into a map in which the OPERATIONSTATUS and MESSAGE entries sit beside per-status entries keyed
 * by the STATUSID value. getCompletedStatusIDs works on its own, filtering the definitions
 * HdServiceDeskUtil supplies by ISPENDING.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatusUtil {

    private static StatusUtil statusUtil = null;
    private static final Logger LOGGER = Logger.getLogger(StatusUtil.class.getName());

    private StatusUtil() {
    }

    /**
     * Creates the instance lazily; synchronized so two threads calling at once cannot each
     * construct one.
     */
    public synchronized static StatusUtil getInstance() {
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Single-status lookup used by getStatusDetails(Long), which treats an empty result as no such
     * status.
     */
    public DataObject getStatusDO(Long statusID) throws Exception {
        LOGGER.entering(getClass().getName(), "getStatusDO", statusID);
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, 0);
        DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", criteria);
        LOGGER.exiting(getClass().getName(), "getStatusDO", statusDO);
        return statusDO;
    }
	
	/**
	 * Selects only STATUSID, STATUSNAME and ISDELETED, so these rows lack the other columns the
	 * single-status details read. The sort on STATUSNAME sets the order in which the no-argument
	 * getStatusDetails adds entries.
	 */
	private DataObject getAllStatusDO() throws Exception {
        LOGGER.entering(getClass().getName(), "getAllStatusDO");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("StatusDefinition", "STATUSNAME"),true));
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);
        LOGGER.exiting(getClass().getName(), "getAllStatusDO", statusDO);
        return statusDO;
    }

    /**
     * Returns null when statusID is null. Otherwise it returns a map with OPERATIONSTATUS and
     * MESSAGE, plus one entry keyed by the STATUSID value when a row is found. For ID 3 found, the
     * map holds Success, the message, then 3 mapped to its ID, NAME, DESCRIPTION, ISPENDING,
     * STOPCLOCK and ISDELETED.
     */
    public LinkedHashMap getStatusDetails(Long statusID) throws SDPAPIException, Exception {
        LinkedHashMap hashOutput = null;
        if (statusID != null) {
            hashOutput = new LinkedHashMap();
            DataObject statusDO = getStatusDO(statusID);
            if (statusDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the StatusID: {0}", statusID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for StatusID: " + statusID);
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for StatusID: " + statusID);
               // If the table is absent, the map still reports Success but has no status entry;
               // otherwise getRow reads the first StatusDefinition row.
               if (statusDO.containsTable("StatusDefinition")) {
                    Row statusRow = statusDO.getRow("StatusDefinition");

					LinkedHashMap hashRow = new LinkedHashMap();
					hashRow.put("ID", statusRow.get("STATUSID"));
					hashRow.put("NAME", statusRow.get("STATUSNAME"));
					hashRow.put("DESCRIPTION", statusRow.get("STATUSDESCRIPTION"));
                    hashRow.put("ISPENDING", statusRow.get("ISPENDING"));
                    hashRow.put("STOPCLOCK", statusRow.get("STATUSSTOPCLOCK"));
                    hashRow.put("ISDELETED", statusRow.get("ISDELETED"));
					 // Keyed by the STATUSID object itself rather than a string, so callers
					 // iterating the entries must skip the two string keys.
					 hashOutput.put(statusRow.get("STATUSID"), hashRow);
                }
            }
        }
        LOGGER.log(Level.FINE, "Status detail of the StatusID:{0} is as follows {1}", new Object[]{statusID, hashOutput});
        return hashOutput;
    }
	
	 /**
	  * Collects STATUSID from every definition returned by getStatusDefinitionDO whose ISPENDING
	  * is false, filtering in memory. Any exception is logged and swallowed, so callers get the
	  * IDs gathered so far, possibly none, instead of an error.
	  */
	 public ArrayList getCompletedStatusIDs() throws Exception{
		 ArrayList completedStatusIDs = new ArrayList();	
		 try {
			DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0);
			Iterator itr = stDO.getRows("StatusDefinition", statusCr);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				completedStatusIDs.add(row.get("STATUSID"));
            }
			LOGGER.log(Level.FINE, "Completed Status IDs are : {0}", completedStatusIDs.toString());
		}catch (Exception ex) {
			LOGGER.log(Level.INFO, "Error while getting completed status IDs : " + completedStatusIDs);
            ex.printStackTrace();
        }
		return completedStatusIDs;
	}

    /**
     * Lists every status, deleted ones included, with just ID, NAME and ISDELETED. There is one
     * entry per row, keyed by STATUSID, after the two status entries.
     */
    public LinkedHashMap getStatusDetails() throws SDPAPIException, Exception {
        LinkedHashMap hashOutput = null;
        DataObject statusDO = getAllStatusDO();
        if (statusDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No entry is available for the Status");
            hashOutput = new LinkedHashMap();
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No detail is available for Status");
        } 
		else {
            hashOutput = new LinkedHashMap();
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Status details fetched successfully.");
            
			Iterator itr = statusDO.getRows("StatusDefinition");
             while (itr.hasNext()) {
                 LinkedHashMap hashRow = new LinkedHashMap();
                 Row row = (Row) itr.next();
                 hashRow.put("ID", row.get("STATUSID"));
                 hashRow.put("NAME", row.get("STATUSNAME"));
                 hashRow.put("ISDELETED", row.get("ISDELETED"));

                 hashOutput.put(row.get("STATUSID"), hashRow);
             }
        }
		LOGGER.log(Level.FINE, "Status detail of all Status is as follows {0}", hashOutput);
        return hashOutput;
    }
}
