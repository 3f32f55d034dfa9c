/*
 * Keeps the links between work orders and configuration items (CIs) in the WorkOrderToCI table and
 * its archive and scheduled counterparts, and answers lookups over them as ID arrays, name lists,
 * maps, JSON and comma-joined strings. Writers such as updateWorkOrderToCIMapping only stage rows
 * in a caller-supplied DataObject, while the lookups query the database and swallow errors, so
 * callers get whatever was collected before a failure. handleDeleteCI moves links of removed CIs
 * into WOToDeletedCI tables, and getAssociatedCIDetails later reads them back as inactive entries.
 * handleWO2CIMigration is a one-time migration run as a repeated task: it copies the old
 * WORKSTATIONID and Arc_WorkOrderToResource links into CIID form in fixed-size batches, then drops
 * the old table and column.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderToCIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderToCIUtil.class.getName());	
	private static WorkOrderToCIUtil instance = null;	
	/**
	 * Lazily builds the shared instance, initializing ServiceDeskUtil first so its class registry
	 * is ready. A subclass registered under "WORKORDERTOCI_UTIL" is preferred, and the plain class
	 * is the fallback, so overridden hooks such as getModifiedSQL come from that subclass. The
	 * result is cached in the static field, and later calls return it without asking the registry
	 * again.
	 */
	public static WorkOrderToCIUtil getInstance() throws Exception {		
		if (instance == null) {			
			ServiceDeskUtil.getInstance();// For initializing ServiceDeskUtil variables			
			instance = (WorkOrderToCIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERTOCI_UTIL", null);			
			if (instance == null) {				
				instance = new WorkOrderToCIUtil();			
			}
		}		
		return instance;	
	}

	/**
	 * Makes the WorkOrderToCI rows in woDO match newCIs, using woRow only for its WORKORDERID;
	 * nothing is written to the database here, so the caller must persist woDO. For example, with
	 * existing CIs {1,2} and newCIs {2,3}, the row for 1 is deleted, the row for 2 is kept and one
	 * row for 3 is added.
	 */
	public void updateWorkOrderToCIMapping(Long[] newCIs, Row woRow, DataObject woDO) throws Exception {
		// The limit comes from global config. While it reads as 0, because it is unset or
		// unparsable, any non-empty newCIs array is rejected here.
		if (newCIs.length > getMaxNumberOfCIsPerRequest()) {
			throw new Exception("Number of assets given for association exceeds the maximum limit");
		}
		// Diffing happens only when woDO already holds link rows; otherwise every entry of newCIs
		// is added as a fresh row.
		if (woDO.containsTable("WorkOrderToCI")) {
			ArrayList<Long> addedCIs = new ArrayList<Long>();
			ArrayList<Long> oldCIs = new ArrayList<Long>();
			Row oldRow = null;
			Iterator existingRows = woDO.getRows("WorkOrderToCI");
			while (existingRows.hasNext()) {
				oldRow = (Row) existingRows.next();
				oldCIs.add((Long) oldRow.get("CIID"));
			}

			// New IDs are checked only against existing rows and not against each other, so a
			// repeated new ID in newCIs yields two added rows.
			for (int i = 0; i < newCIs.length; i++) {
				if (!oldCIs.contains(newCIs[i])) {
					addedCIs.add(newCIs[i]);
				}
			}

			// Existing rows whose CIID is absent from newCIs are removed. The extra getRows probe
			// avoids calling deleteRows when nothing matches.
			if (oldCIs.size() > 0) {
				Iterator deletedRows = woDO.getRows("WorkOrderToCI",
						new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), newCIs, QueryConstants.NOT_IN));
				if (deletedRows.hasNext()) {
					woDO.deleteRows("WorkOrderToCI",
							new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), newCIs, QueryConstants.NOT_IN));
				}
			}
			// From here on newCIs holds only the IDs with no existing row, so the loop below never
			// duplicates a kept link.
			newCIs = addedCIs.toArray(new Long[addedCIs.size()]);
		}
		for (int itr = 0; itr < newCIs.length; itr++) {
			Row wociRow = new Row("WorkOrderToCI");
			wociRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			wociRow.set("CIID", newCIs[itr]);
			woDO.addRow(wociRow);
		}

	}
	
	/**
	 * Compares element by element, so order matters: {1,2} against {2,1} counts as changed. A null
	 * array against a non-null one is always a change, even when the non-null one is empty, and
	 * both null is no change.
	 */
	public boolean isCIAssociationChanged(Long[] oldCIs, Long[] newCIs) {
		boolean isChanged = false;
		if (oldCIs != null || newCIs != null) {
			if (oldCIs != null && newCIs == null) {
				isChanged = true;
			} else if (oldCIs == null && newCIs != null) {
				isChanged = true;
			} else {
				if (oldCIs.length == newCIs.length) {
					for (int i = 0; i < oldCIs.length; i++) {
						if (!Objects.equals(oldCIs[i], newCIs[i])) {
							isChanged = true;
							break;
						}
					}
				} else {
					isChanged = true;
				}
			}
		}
		return isChanged;
	}

	/**
	 * Collects CIIDs from the scheduled-request link table SWorkOrderToCI. Unlike
	 * getAssociatedCIIDs, null CIIDs are kept. A null DataObject or a missing table gives an empty
	 * array.
	 */
	public Long[] getAllCIsFromSReq(DataObject sWODO) {
		ArrayList<Long> idList = new ArrayList<Long>();
		try {
			if (sWODO != null && sWODO.containsTable("SWorkOrderToCI")) {
				Row temp = null;
				Iterator itr = sWODO.getRows("SWorkOrderToCI");
				while (itr.hasNext()) {
					temp = (Row) itr.next();
					idList.add((Long) temp.get("CIID"));
				}
			}
			logger.log(Level.FINE, "CIIDs from Scheduled request are " + idList);
		} catch (Exception e) {
		}
		return idList.toArray(new Long[idList.size()]);
	}

	/**
	 * Resolves the CIIDs staged in woDO to names with one IN query on the CI table. Names come
	 * back in query order, null names are dropped, and no CIs gives an empty list without
	 * querying.
	 */
	public ArrayList<String> getAssociatedCINames(DataObject woDO) {
		ArrayList<String> ciNames = new ArrayList<String>();
		try {
			Long[] ciids = getAssociatedCIIDs(woDO);
			if (ciids != null && ciids.length > 0) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
				sql.addSelectColumn(Column.getColumn("CI", "CIID"));
				sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
				sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciids, QueryConstants.IN));
				DataObject ciDO = DataAccessUtil.getInstance().get(sql);
				if (ciDO.containsTable("CI")) {
					Iterator itr = ciDO.getRows("CI");
					Row temp;
					while (itr.hasNext()) {
						temp = (Row) itr.next();
						String ciName = (String) temp.get("CINAME");
						if (ciName != null) {
							ciNames.add(ciName);
						}
					}
				}

			}
		} catch (Exception e) {
		}
		return ciNames;

	}

	/**
	 * Reads CIIDs straight from the WorkOrderToCI rows already in woDO, skipping nulls, without
	 * touching the database.
	 */
	public Long[] getAssociatedCIIDs(DataObject woDO) {
		ArrayList<Long> idList = new ArrayList<Long>();
		try {
			if (woDO != null && woDO.containsTable("WorkOrderToCI")) {
				Row temp = null;
				Iterator itr = woDO.getRows("WorkOrderToCI");
				while (itr.hasNext()) {
					temp = (Row) itr.next();
					Long ciid = (Long) temp.get("CIID");
					if (ciid != null) {
						idList.add(ciid);
					}
				}
			}
		} catch (Exception e) {
		}
		return idList.toArray(new Long[idList.size()]);

	}

	/**
	 * Database variant of the lookup above: selects the link rows for one work order and returns
	 * their non-null CIIDs, or an empty array on no rows or any error.
	 */
	public Long[] getAssociatedCIIDs(Long woID) {
		SelectQuery ciQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
		ciQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"));
		ciQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
		ciQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
		ciQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woID, QueryConstants.EQUAL));
		DataObject ciDO = null;
		ArrayList<Long> idList = new ArrayList<Long>();
		try {
			ciDO = DataAccessUtil.getInstance().get(ciQry);
			if (!ciDO.isEmpty()) {
				Row temp = null;
				Iterator itr = ciDO.getRows("WorkOrderToCI");
				while (itr.hasNext()) {
					temp = (Row) itr.next();
					Long ciid = (Long) temp.get("CIID");
					if (ciid != null) {
						idList.add(ciid);
					}
				}
			}
		} catch (Exception e) {
		}

		return idList.toArray(new Long[idList.size()]);
	}

	/**
	 * Uses a subquery of the work order's CIIDs to fetch their Resources rows, mapping an ID to
	 * the resource name. The map holds one entry per key, so rows sharing a key keep only the last
	 * name read.
	 */
	public HashMap<Long, String> getResourceIDForAssociatedCIsAsHashMap(Long woID, String module) {
		HashMap<Long, String> resList = new HashMap<Long, String>();
		DataObject woresDO = null;
		try {
			SelectQuery subQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
			subQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
			subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woID, QueryConstants.EQUAL));
			DerivedColumn valColumn = new DerivedColumn("CIID", subQry);
			SelectQuery assQry = new SelectQueryImpl(Table.getTable("Resources"));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			assQry.setCriteria(new Criteria(Column.getColumn("Resources", "CIID"), valColumn, QueryConstants.IN));
			woresDO = DataAccessUtil.getInstance().get(assQry);
			if (woresDO.containsTable("Resources")) {
				Iterator rows = woresDO.getRows("Resources");
				Row temp = null;
				while (rows.hasNext()) {
					temp = (Row) rows.next();
					Long resourceId = null;
					// The key depends on the caller's module: "change" keys by CIID, and every
					// other value, null included, keys by RESOURCEID.
					if("change".equals(module)) {
						resourceId = (Long) temp.get("CIID");
					}else {
						resourceId = (Long) temp.get("RESOURCEID");
					}
					// A null RESOURCENAME throws here. The catch then returns the map with only
					// the rows read before it.
					String resourceName = temp.get("RESOURCENAME").toString();
					resList.put(resourceId, resourceName);
				}
			}
		} catch (Exception ex) {
		}
		return resList;
	}

	/**
	 * Builds one map per linked CI for display, with keys CIID, CINAME, ISACTIVE, ISREMOTEENABLED,
	 * RESOURCEID, rdsOptions and webRDSId, then appends a smaller map per deleted CI. Map order
	 * follows the query rows, then the deleted rows.
	 */
	public ArrayList<HashMap<String,Object>> getAssociatedCIDetails(Long woID, String clientOS) {
		ArrayList<HashMap<String,Object>> ciList = new ArrayList<HashMap<String,Object>>();
		SelectQuery assQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
		assQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
		// Left join, so a link whose CI has no Resources row still produces a map, with a null
		// name and ISACTIVE false.
		assQry.addJoin(new Join("WorkOrderToCI", "Resources", new String[] { "CIID" }, new String[] { "CIID" }, Join.LEFT_JOIN));
		assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));

		assQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woID, QueryConstants.EQUAL));
		DataObject wociDO = null;
		try {
			logger.log(Level.FINE, "WOTOCI fetch query is " + RelationalAPI.getInstance().getSelectSQL(assQry));
			wociDO = DataAccessUtil.getInstance().get(assQry);
			Boolean isRemoteAllowed = AssetUtil.getInstance().isRemoteControlEnabled();
			if (wociDO.containsTable("WorkOrderToCI")) {
				Iterator rows = wociDO.getRows("WorkOrderToCI");
				Long rdsID = WebRemoteUtil.getInstance().getRDSId("Web Remote");
				while (rows.hasNext()) {
					HashMap<String,Object> ciHash = new HashMap<String,Object>();
					Row temp = (Row) rows.next();
					Long ciid = (Long) temp.get("CIID");
					Long resrcId = null;
					String ciName = null;
					Boolean isActive = false;
					Boolean isRemoteEnabled = false;
					ArrayList rdsList = null;
					if (ciid != null) {
						// The Resources row is found inside the joined result by CIID. Only when
						// it exists is the entry marked active, with its resource ID and name.
						Row resrcRow = wociDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciid, QueryConstants.EQUAL));
						if (resrcRow != null) {
						resrcId = (Long) resrcRow.get("RESOURCEID");
						ciName = resrcRow.get("RESOURCENAME").toString();
						isActive = true;
						// Remote-control methods are looked up only when remote control is enabled
						// globally and the resource is a workstation. They are matched to the
						// client OS and the resource's OS.
						if (isRemoteAllowed && AssetUtil.getInstance().isWorkstation(resrcId)) {
							rdsList = AssetUtil.getInstance().getRDSMethods(clientOS, AssetUtil.getInstance().getOSName(resrcId));
						}
						// Remote access counts as enabled when at least one remote method matched.
						// The integration check below can also turn it on for workstations without
						// one.
						isRemoteEnabled = ((rdsList != null && rdsList.size() > 0) ? true : false);
						boolean isPMPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("Password Manager Pro");
						if (isPMPIntegrated && AssetUtil.getInstance().isWorkstation(resrcId)) {
							isRemoteEnabled = true;
						}
						}
					}
					ciHash.put("CIID", ciid);
					ciHash.put("CINAME", ciName);
					ciHash.put("ISACTIVE", isActive);
					ciHash.put("ISREMOTEENABLED", isRemoteEnabled);
					ciHash.put("RESOURCEID", resrcId);
					ciHash.put("rdsOptions", rdsList);
					ciHash.put("webRDSId", rdsID);
					ciList.add(ciHash);
				}
			}
			// CIs removed by handleDeleteCI survive only as WOToDeletedCI rows carrying the old
			// name. They are listed as inactive entries with no CIID or resource ID.
			Criteria deletedCICrit = new Criteria(Column.getColumn("WOToDeletedCI", "WORKORDERID"), woID, QueryConstants.EQUAL);
			DataObject deletedCIDO = DataAccessUtil.getInstance().get("WOToDeletedCI", deletedCICrit);
			if (deletedCIDO.containsTable("WOToDeletedCI")) {
				Iterator rows = deletedCIDO.getRows("WOToDeletedCI");
				while (rows.hasNext()) {
					Row deletedRow = (Row) rows.next();
					HashMap<String,Object> ciHash = new HashMap<String,Object>();
					ciHash.put("CINAME", deletedRow.get("CINAME"));
					ciHash.put("ISACTIVE", false);
					ciList.add(ciHash);
				}
			}
		} catch (Exception ex) {

		}

		return ciList;
	}
	
	/**
	 * Cached per-request CI limit. 0 means not loaded yet, so a value that fails to parse is
	 * retried on every call.
	 */
	private int maxNumOfCIs = 0;
	
	/**
	 * Reads "Max_Number_Of_CIs_per_Request" under "Request" once and caches it. A missing or
	 * non-numeric value is swallowed, and the result stays 0.
	 */
	public int getMaxNumberOfCIsPerRequest() {
		try {
			if (maxNumOfCIs == 0) {
				String strMaxNumOfCIs = GlobalConfigUtil.getInstance().getGlobalConfigValue(
						"Max_Number_Of_CIs_per_Request", "Request");
				maxNumOfCIs = Integer.parseInt(strMaxNumOfCIs);
			}
		} catch (Exception e) {
		}
		return maxNumOfCIs;
	}
	
	/**
	 * Returns the work order's CIs as JSON objects {"id": CIID, "text": CINAME}, as used by
	 * selection widgets. A null woID or any error gives the array built so far, possibly empty.
	 */
	public JSONArray getAssociatedCIsAsJSON(Long woID, boolean fromPMTask) {
		JSONArray arr = new JSONArray();
		try {
			if (woID != null) {
				String joinTable = "WorkOrderToCI";
				// Scheduled maintenance tasks keep their links in SWorkOrderToCI, so the same
				// query runs against that table instead.
				if (fromPMTask) {
					joinTable = "SWorkOrderToCI";
				}
				SelectQuery qry = new SelectQueryImpl(Table.getTable("CI"));
				String[] ciid = { "CIID" };
				qry.addJoin(new Join("CI", joinTable, ciid, ciid, Join.LEFT_JOIN));
				// Although the join is a left join, filtering on the joined table's WORKORDERID
				// keeps only CIs that are actually linked to woID.
				qry.setCriteria(new Criteria(Column.getColumn(joinTable, "WORKORDERID"), woID, QueryConstants.EQUAL));
				qry.addSelectColumn(Column.getColumn("CI", "CIID"));
				qry.addSelectColumn(Column.getColumn("CI", "CINAME"));
				logger.log(Level.FINE, "Query to fetch associated CI details -> " + RelationalAPI.getInstance().getSelectSQL(qry));
				DataObject wociDO = DataAccessUtil.getInstance().get(qry);
				if (wociDO != null && wociDO.containsTable("CI")) {
					Iterator<?> rows = wociDO.getRows("CI");
					while (rows.hasNext()) {
						Row temp = (Row) rows.next();
						Long ciId = (Long) temp.get("CIID");
						String ciName = temp.get("CINAME").toString();
						JSONObject jobj = new JSONObject();
						jobj.put("id", ciId);
						jobj.put("text", ciName);
						arr.put(jobj);
					}
				}
			}
		} catch (Exception ex) {
		}
		return arr;
	}

	/**
	 * Shortcut with no site or requester restriction; passes null down to the full overload.
	 */
	public String getIDsForCINames(String value) {
		return getIDsForCINames(value, null);
	}

	public String getIDsForCINames(String value, Long siteID) {
		return getIDsForCINames(value, siteID, null);
	}

	/**
	 * Turns a comma-separated list of names into a comma-separated list of CIIDs of Resources rows
	 * with those names. Null or empty input returns "" without querying.
	 */
	public String getIDsForCINames(String value, Long siteID, Long requesterId) {
		String toReturn = "";
		String[] ciNames = null;
		if (value != null && (!"".equals(value))) {
			// Pieces are not trimmed, so "pc1, pc2" searches for "pc1" and " pc2".
			ciNames = value.split(",");
		}

		if (ciNames != null && ciNames.length > 0) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
				sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), ciNames, QueryConstants.IN, false));

				// Lets a registered subclass narrow the lookup by site or requester before it
				// runs.
				sql = getModifiedSQL(sql, siteID, requesterId);
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				if (dObj.containsTable("Resources")) {
					Row temp;
					Iterator rows = dObj.getRows("Resources");
					while (rows.hasNext()) {
						temp = (Row) rows.next();
						Long ciid = (Long) temp.get("CIID");
						// Each match appends "id,". For CIIDs 5 and 7 this builds "5,7," and the
						// strip below leaves "5,7". Several resources with the same name each add
						// their CIID.
						toReturn += ciid.toString() + ",";
					}
					if (toReturn.length() > 1) {
						toReturn = toReturn.substring(0, toReturn.length() - 1);
					}
				}
			} catch (Exception e) {
			}
		}
		return toReturn;
	}

	/**
	 * Overridable hook that returns the query unchanged in this class.
	 */
	protected SelectQuery getModifiedSQL(SelectQuery sql, Long siteID, Long requesterId) throws Exception {
		return sql;
	}

	/**
	 * Inverse of getIDsForCINames: maps a comma-separated CIID list to a comma-separated list of
	 * CI names, in query order. The string pieces are passed as the IN values, and "" is returned
	 * on empty input or error.
	 */
	public String getNamesForCIIDs(String value) {
		String toReturn = "";
		String[] ciids = null;
		if (value != null && (!"".equals(value))) {
			ciids = value.split(",");
		}

		if (ciids != null && ciids.length > 0) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
				sql.addSelectColumn(Column.getColumn("CI", "CIID"));
				sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
				sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciids, QueryConstants.IN));

				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				if (dObj.containsTable("CI")) {
					Row temp;
					Iterator rows = dObj.getRows("CI");
					while (rows.hasNext()) {
						temp = (Row) rows.next();
						String ciName = temp.get("CINAME").toString();
						toReturn += ciName + ",";
					}
					if (toReturn.length() > 1) {
						toReturn = toReturn.substring(0, toReturn.length() - 1);
					}
				}
			} catch (Exception e) {
			}
		}
		return toReturn;
	}
	
    /**
     * Static, so it resets only when the class is reloaded. It makes the first call after start-up
     * do only the metadata check.
     */
    private static boolean isFirstTime = true;
    /**
     * Meant to be called repeatedly by the "WoToCITemplate" task. The first call per class load
     * only reconciles WORKSTATIONID metadata, and later calls run the migration until GlobalConfig
     * "IsCompleted" under "WoToCIMigration" reads true. On success the flag is set and the task
     * suspended, so the work runs to completion once.
     */
    public void handleWO2CIMigration() throws Exception {
        if (isFirstTime) { // On the first run only clean up stale WORKSTATIONID metadata
            logger.log(Level.INFO, "Came into WoToCIMigration for the first time, checking WORKSTATIONID presence");
            isFirstTime = false;
            checkWorkStationIDPresence();
        } else {
            boolean isMigrationSuccess = false;
            try {
                String gcParamVal = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsCompleted", "WoToCIMigration");
                Boolean isWoToCIMigrationCompleted = Boolean.parseBoolean(gcParamVal);
                logger.log(Level.INFO, "WoToCIMigration isCompleted value {0} ", new Object[] { isWoToCIMigrationCompleted });
                if (!isWoToCIMigrationCompleted) {
                    // Order is required. Active work orders are read through WORKSTATIONID and
                    // archived ones through Arc_WorkOrderToResource, so both must be copied before
                    // that table and that column are removed below. Calling through getInstance()
                    // lets a registered subclass override either step.
                    getInstance().updateCIIDForWorkOrder();
                    logger.log(Level.INFO, "Updated CIID for active workorders");
                    getInstance().populateARCWO2CITable();
                    logger.log(Level.INFO, "Populated secondary table for archive workorders");
                    try {
                        DataAccessUtil.getInstance().dropTable("Arc_WorkOrderToResource");
                        logger.log(Level.INFO, "Dropped the table Arc_WorkOrderToResource");
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while deleting Arc_WorkOrderToResource table : " + e.getMessage());
                    }
                    try {
                        // Removes the WORKSTATIONID column from WorkOrder. If that fails, possibly
                        // because the column is already gone, the metadata is reconciled instead
                        // of aborting.
                        AlterTableQuery altQry = new AlterTableQueryImpl("WorkOrder", "WORKSTATIONID", 3);
                        DataAccessUtil.getInstance().alterTable(altQry);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception in alter table to delete WORKSTATIONID column : " + e.getMessage());
                        checkWorkStationIDPresence();
                    }
                    logger.log(Level.INFO, "Altered WorkOrder table to delete WORKSTATIONID column");
                    // Reached even when the drop or the alter failed, since both failures are
                    // caught above. Only an exception from the two copy steps or the config read
                    // leaves the flag unset, so the next task run retries.
                    isMigrationSuccess = true;
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while WoToCI migration " + ex.getMessage());
            }
            if (isMigrationSuccess) {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IsCompleted", "WoToCIMigration", "true");
                logger.log(Level.INFO, "Updated the GlobalConfig paramvalue for WoToCIMigration as true");
                AdminUtil.getInstance().suspendTask("WoToCITemplate");
                logger.log(Level.INFO, "Suspended the WoToCIMigration task!");
            }
        }
    }

	/**
	 * Copies each active work order's workstation link into WorkOrder.CIID and a new WorkOrderToCI
	 * row, then clears WORKSTATIONID. Rows are processed 100 at a time until none remain.
	 */
	public void updateCIIDForWorkOrder() throws Exception {
		long startTime = System.currentTimeMillis();
		try {
			// Only workorders that still have a WORKSTATIONID set
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKSTATIONID"));
			// The inner join keeps only work orders whose WORKSTATIONID matches an existing
			// resource, so the getRow lookup below always finds a row.
			Join resJoin = new Join("WorkOrder", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
			sql.addJoin(resJoin);
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("Resources", "CIID"));

			// Rows are re-selected by WORKSTATIONID not null, and each processed row has it
			// cleared. Re-running the same query therefore yields the next 100 rows, and the loop
			// ends when nothing is left.
			sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKSTATIONID"), null, QueryConstants.NOT_EQUAL));
			sql.setRange(new Range(1, 100));

			Row woRow, resRow;
			Iterator<?> woRows;
			// Performing cumulative update in batches
			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			int i = 0;
			while (!dObj.isEmpty()) {
				woRows = dObj.getRows("WorkOrder");
				while (woRows.hasNext()) {
					woRow = (Row) woRows.next();
					Long woId = (Long) woRow.get("WORKORDERID");
					Long wsId = (Long) woRow.get("WORKSTATIONID");
					resRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL));
					Long ciid = (Long) resRow.get("CIID");

					woRow.set("CIID", ciid);
					// Clearing the column is what removes this row from the next batch. Without it
					// the same 100 rows would be fetched forever.
					woRow.set("WORKSTATIONID", null);
					dObj.updateRow(woRow);

					Row newRow = new Row("WorkOrderToCI");
					newRow.set("WORKORDERID", woId);
					newRow.set("CIID", ciid);
					dObj.addRow(newRow);

					i++;

					// Printing every 10000 (10k) records updation count
					if (i % 10000 == 0) {
						logger.log(Level.INFO, "Updated CIID for {0} rows in WorkOrder table", new Object[] { i });
					}
				}

				// Persists the whole batch together: WorkOrder updates and new link rows.
				ResourcesUtil.getInstance().update(dObj);
				// Fetch the next batch of remaining rows
				dObj = DataAccessUtil.getInstance().get(sql);
			}
			logger.log(Level.INFO, "Updated CIID for {0} rows in WorkOrder table", new Object[] { i });
		} catch (Exception e) {
			String mesg = e.getMessage();
			logger.log(Level.INFO, "Error while updating CIID for WorkOrder table {0}", new Object[] { mesg });
			// An error naming the column means WORKSTATIONID no longer exists in the database, so
			// only the stale metadata is cleaned up. Any other error propagates and blocks the
			// success flag in handleWO2CIMigration.
			if (mesg != null && (mesg.contains("workstationid") || (mesg.contains("WORKSTATIONID")))) {
				checkWorkStationIDPresence();
			} else {
				throw e;
			}
		}
		// Splits elapsed milliseconds into hours, minutes and seconds. For example, 3,725,000 ms
		// gives 1 hr (remainder 125,000), 2 min (remainder 5,000) and 5 sec.
		long different = System.currentTimeMillis() - startTime;
		long secondsInMilli = 1000, minutesInMilli = secondsInMilli * 60, hoursInMilli = minutesInMilli * 60;
		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;
		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;
		long elapsedSeconds = different / secondsInMilli;
		logger.log(Level.INFO, "Time taken to update CIID for table {0} is {1} hr {2} min {3} sec",
				new Object[] { "WorkOrder", elapsedHours, elapsedMinutes, elapsedSeconds });
	}

	/**
	 * Copies archived resource links into Arc_WorkOrderToCI with the resource name, and stamps
	 * that name onto Arc_WorkOrder.CINAME. It works in batches of at most 500 link rows' work
	 * orders until every archived work order has a CI link.
	 */
	public void populateARCWO2CITable() throws Exception {
		long startTime = System.currentTimeMillis();
		try {
			// Subquery of work orders that already have archive CI links. Excluding them makes
			// each batch pick up only unprocessed work orders, which is what ends the loop.
			SelectQuery subQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToCI"));
			subQry.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
			DerivedColumn valCol = new DerivedColumn("WORKORDERID", subQry);

			SelectQuery baseSql = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToResource"));

			baseSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToResource", "WORKORDERID"));
			baseSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToResource", "RESOURCEID"));
			Join resJoin = new Join("Arc_WorkOrderToResource", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
			baseSql.addJoin(resJoin);
			baseSql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			baseSql.addSelectColumn(Column.getColumn("Resources", "CIID"));
			baseSql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));

			SelectQuery idSql = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToResource"));
			idSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToResource", "WORKORDERID"));
			idSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToResource", "RESOURCEID"));
			idSql.addJoin(new Join("Arc_WorkOrderToResource", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
			idSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToResource", "WORKORDERID"), valCol, QueryConstants.NOT_IN));
			// The range caps the ID probe, not the data. getArcWOToResourceBatch then fetches
			// every resource row of the selected work orders, so no work order is split across
			// batches.
			idSql.setRange(new Range(1, 500));

			Row temp, newRow;
			Iterator<?> woRows;

			// Performing cumulative update in batches
			DataObject dObj = getArcWOToResourceBatch(baseSql, idSql);
			int i = 0;
			// An empty batch comes back as the ID probe's empty result, which lacks this table, so
			// the loop stops.
			while (dObj.containsTable("Arc_WorkOrderToResource")) {
				woRows = dObj.getRows("Arc_WorkOrderToResource");
				logger.log(Level.INFO, "Size of Arc_WorkOrder is {0} Arc_WorkOrderToResource is {1} Resources is {2}",
						new Object[] { dObj.size("Arc_WorkOrder"), dObj.size("Arc_WorkOrderToResource"), dObj.size("Resources") });

				while (woRows.hasNext()) {
					temp = (Row) woRows.next();
					Long woid = (Long) temp.get("WORKORDERID");
					Long resId = (Long) temp.get("RESOURCEID");

					Row resRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, QueryConstants.EQUAL));
					Long ciid = (Long) resRow.get("CIID");
					String ciName = (String) resRow.get("RESOURCENAME");

					// Written straight to the database per row. A work order with several
					// resources ends with the name of whichever row is handled last.
					UpdateQuery updQry = new UpdateQueryImpl("Arc_WorkOrder");
					updQry.setUpdateColumn("CINAME", ciName);
					updQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woid, QueryConstants.EQUAL));
					ResourcesUtil.getInstance().update(updQry);

					newRow = new Row("Arc_WorkOrderToCI");
					newRow.set("WORKORDERID", woid);
					newRow.set("CIID", ciid);
					newRow.set("CINAME", ciName);
					// Staged in dObj and saved with the batch below. Once saved, the link excludes
					// this work order from the next ID probe.
					dObj.addRow(newRow);
					i++;
				}
				ResourcesUtil.getInstance().update(dObj);
				// Checked once per batch, after the batch, so it logs only when the running total
				// lands on a multiple of 10000.
				if (i % 10000 == 0) { // Printing every 10000 (10k) records updation count
					logger.log(Level.INFO, "Updated CIID for {0} rows in Arc_WorkOrder table", new Object[] { i });
				}
				dObj = getArcWOToResourceBatch(baseSql, idSql);
			}
			logger.log(Level.INFO, "Updated CIID for {0} rows in Arc_WorkOrder table", new Object[] { i });
		} catch (Exception e) {
			String mesg = e.getMessage();
			logger.log(Level.INFO, "Error populating Arc_WorkOrderToCI table : {0}", new Object[] { mesg });
			// Arc_WorkOrderToResource is dropped later in the migration. If it is already gone,
			// this step counts as finished and is not treated as a failure.
			if (mesg != null && (mesg.contains("Arc_WorkOrderToResource") || mesg.contains("arc_workordertoresource"))) {
				logger.log(Level.INFO, "Arc_WorkOrderToResource table has been deleted already, no issues, just proceed");
			} else {
				throw e;
			}
		}
		long different = System.currentTimeMillis() - startTime;
		long secondsInMilli = 1000, minutesInMilli = secondsInMilli * 60, hoursInMilli = minutesInMilli * 60;
		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;
		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;
		long elapsedSeconds = different / secondsInMilli;
		logger.log(Level.INFO, "Time taken to update CIID for table {0} is {1} hr {2} min {3} sec",
				new Object[] { "Arc_WorkOrder", elapsedHours, elapsedMinutes, elapsedSeconds });
	}

	/**
	 * Two-step fetch: the distinct work order IDs from idSql, then all of their rows through
	 * baseSql. baseSql's criteria is replaced on every call, so the same query object is reused
	 * across batches.
	 */
	private DataObject getArcWOToResourceBatch(SelectQuery baseSql, SelectQuery idSql) throws Exception {
		DataObject idDO = DataAccessUtil.getInstance().get(idSql);
		ArrayList<Long> woids = new ArrayList<Long>();
		if (idDO.containsTable("Arc_WorkOrderToResource")) {
			Iterator<?> rows = idDO.getRows("Arc_WorkOrderToResource");
			while (rows.hasNext()) {
				Long woid = (Long) ((Row) rows.next()).get("WORKORDERID");
				if (!woids.contains(woid)) {
					woids.add(woid);
				}
			}
		}
		// With no IDs left, the empty probe result is returned so that the caller's containsTable
		// check ends the loop.
		if (woids.isEmpty()) {
			return idDO;
		}
		baseSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToResource", "WORKORDERID"), woids.toArray(), QueryConstants.IN));
		return DataAccessUtil.getInstance().get(baseSql);
	}

	/**
	 * For CIs being deleted, moves every WorkOrderToCI link into WOToDeletedCI with the CI's name,
	 * so requests still show the old CI as inactive. It then repairs WorkOrder.CIID for work
	 * orders whose CIID held a deleted CI, and finally does the same moves for archived requests.
	 * Errors are logged and not rethrown.
	 */
	public void handleDeleteCI(ArrayList<Long> ciidList) {
		try {
			logger.log(Level.FINE, "Inside handleDeleteCI for {0} ", ciidList);
			Criteria wotocicrt = new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciidList.toArray(), QueryConstants.IN);
			DataObject wtcDO = DataAccessUtil.getInstance().get("WorkOrderToCI", wotocicrt);
			if (wtcDO.containsTable("WorkOrderToCI")) {
				Criteria cicrt = new Criteria(Column.getColumn("CI", "CIID"), ciidList.toArray(), QueryConstants.IN);
				DataObject ciDO = DataAccessUtil.getInstance().get("CI", cicrt);
				ArrayList<Long> woidList = new ArrayList<Long>();
				for (Long ciid : ciidList) {
					String ciName = null;
					// The name is read before the links are moved. A CI missing from the CI table
					// is recorded with a null name.
					Row ciRow = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, QueryConstants.EQUAL));
					if (ciRow != null) {
						ciName = ciRow.get("CINAME").toString();
					}
					Iterator rows = wtcDO.getRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciid, QueryConstants.EQUAL));
					while (rows.hasNext()) {
						Row wtcRow = (Row) rows.next();
						Long woid = (Long) wtcRow.get("WORKORDERID");
						// Records the work order only if its WorkOrder.CIID equals the CI being
						// removed. The list check skips the query for work orders already found
						// through an earlier CI.
						if (!woidList.contains(woid)) {
							Criteria wocrt = new Criteria(Column.getColumn("WorkOrder", "CIID"), ciid, QueryConstants.EQUAL);
							wocrt = wocrt.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, QueryConstants.EQUAL));
							DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", wocrt);
							if (woDO.containsTable("WorkOrder")) {
								woidList.add(woid);
							}
						}
						// The copy keeps the old link ID in WOTOCI, and the link row itself is
						// deleted in the same DataObject.
						Row deletedCIRow = new Row("WOToDeletedCI");
						deletedCIRow.set("WOTOCI", wtcRow.get("WOTOCIID"));
						deletedCIRow.set("WORKORDERID", woid);
						deletedCIRow.set("CINAME", ciName);
						wtcDO.addRow(deletedCIRow);
						wtcDO.deleteRow(wtcRow);
					}
					// Saves after each CI, so links of earlier CIs are already gone when later
					// ones are handled.
					ResourcesUtil.getInstance().update(wtcDO);
				}
				Long woid;
				Iterator itr = woidList.iterator();
				while (itr.hasNext()) {
					woid = (Long) itr.next();
					// For each affected work order, the oldest remaining link, by lowest WOTOCIID
					// and only to a CI that still exists, becomes its new WorkOrder.CIID.
					SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
					Join ciJoin = new Join("WorkOrderToCI", "CI", new String[] { "CIID" }, new String[] { "CIID" }, Join.INNER_JOIN);
					sql.addJoin(ciJoin);
					sql.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
					sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"), true));
					sql.setRange(new Range(1, 1));

					sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woid, QueryConstants.EQUAL));
					DataObject dObj = DataAccessUtil.getInstance().get(sql);
					// If no link remains, WorkOrder.CIID is left unchanged.
					if (dObj.containsTable("WorkOrderToCI")) {
						Row temp = dObj.getRow("WorkOrderToCI");
						Long newPrimary = (Long) temp.get("CIID");
						UpdateQuery woUpd = new UpdateQueryImpl("WorkOrder");
						woUpd.setUpdateColumn("CIID", newPrimary);
						woUpd.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, QueryConstants.EQUAL));
						ResourcesUtil.getInstance().update(woUpd);
					}
				}
			}
			handleArchivedRequest(ciidList);

		} catch (Exception ex) {
			logger.log(Level.FINE, "Error updating CINAME for associated requests on deleting the CI " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Probes whether WorkOrder.WORKSTATIONID can still be selected. If the select fails with an
	 * error naming that column, the column is already gone from the database, and its leftover
	 * definition is removed. Success of the probe means nothing to do.
	 */
	private void checkWorkStationIDPresence() {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKSTATIONID"));
			DataAccessUtil.getInstance().get(sql);
		} catch (Exception e) {
			try {
				String mesg = e.getMessage();
				logger.log(Level.INFO, "Error on selecting WORKSTATIONID from WorkOrder table {0}", new Object[] { mesg });
				if (mesg != null && (mesg.contains("workstationid") || (mesg.contains("WORKSTATIONID")))) {
					logger.log(Level.INFO, "WORKSTATIONID column is dropped already, we have check mickey metadata, if present delete the same");

					// Finds the stored column definition by joining the column list to its table
					// and matching table WorkOrder and column WORKSTATIONID.
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnDetails"));
					sql.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
					sql.addSelectColumn(Column.getColumn("TableDetails", "*"));

					sql.addJoin(new Join("ColumnDetails", "TableDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, Join.LEFT_JOIN));
					Criteria crt = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "WorkOrder", QueryConstants.EQUAL);
					crt = crt.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), "WORKSTATIONID", QueryConstants.EQUAL));
					sql.setCriteria(crt);
					DataObject dob = DataAccessUtil.getInstance().get(sql);
					if (dob.containsTable("ColumnDetails")) {
						Row cdrow = dob.getRow("ColumnDetails",
								new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), "WORKSTATIONID", QueryConstants.EQUAL));
						if (cdrow != null) {
							Long colId = (Long) cdrow.get("COLUMN_ID");
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL));
							// Removes the stored metadata row and the in-memory table definition,
							// so both agree with the database after the column is gone.
							MetaDataUtil.getTableDefinitionByName("WorkOrder").removeColumnDefinition("WORKSTATIONID");
							logger.log(Level.INFO, "Deleted meta data entry for WORKSTATIONID column");
						}

					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Archive counterpart of the link moves in handleDeleteCI. Archive links already carry CINAME,
	 * so no CI lookup is needed, and no primary CI is reassigned.
	 */
	private void handleArchivedRequest(ArrayList<Long> ciidList) {
		try {
			logger.log(Level.FINE, "Inside handleDeleteCI in Archive Request for {0} ", ciidList);
			Criteria wotocicrt = new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciidList.toArray(), QueryConstants.IN);
			DataObject wtcDO = DataAccessUtil.getInstance().get("Arc_WorkOrderToCI", wotocicrt);
			if (wtcDO.containsTable("Arc_WorkOrderToCI")) {
				Iterator<Row> wtcIter = wtcDO.getRows("Arc_WorkOrderToCI");
				while (wtcIter.hasNext()) {
					Row wtcRow = wtcIter.next();
					Row deletedCIRow = new Row("Arc_WOToDeletedCI");
					deletedCIRow.set("WOTOCI", wtcRow.get("WOTOCIID"));
					deletedCIRow.set("WORKORDERID", wtcRow.get("WORKORDERID"));
					deletedCIRow.set("CINAME", wtcRow.get("CINAME"));
					wtcDO.addRow(deletedCIRow);
					wtcDO.deleteRow(wtcRow);
				}
				// All moves for the given CIs are saved in one update. On failure nothing from
				// this call is saved, and the error is only logged.
				DataAccessUtil.getInstance().update(wtcDO);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in moving deleted CI in Archive table");
			ex.printStackTrace();
		}
	}

}
