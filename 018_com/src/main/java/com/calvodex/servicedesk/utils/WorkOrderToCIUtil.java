/*
 * Links work orders to configuration items (CIs) through the WorkOrderToCI table, with parallel
 * tables for scheduled requests (SWorkOrderToCI) and archived work orders (Arc_WorkOrderToCI).
 * Callers edit a work order's mappings inside a DataObject, read associated CI IDs, names and
 * details, or convert comma-separated name and ID strings. A one-time migration moves each work
 * order's WORKSTATIONID link and the archive Arc_WorkOrderToResource rows into these mapping
 * tables. When CIs are deleted, their mapping rows keep the CI name, and work orders whose
 * WorkOrder.CIID pointed at a deleted CI get another of their CIs. The lookup methods catch their
 * exceptions and return whatever they had collected, often an empty result.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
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
	/**
	 * Created lazily by getInstance and then shared, so the cached maxNumOfCIs below is shared by
	 * all callers too.
	 */
	private static WorkOrderToCIUtil instance = null;

	/**
	 * The instance is created on the first call and the same object is returned on every later
	 * call.
	 */
	public static WorkOrderToCIUtil getInstance() {
		if(instance == null) {
			instance = new WorkOrderToCIUtil();
		}
		return instance;
	}

	/**
	 * Reconciles woDO's WorkOrderToCI rows with newCIs and only changes woDO; it runs no query
	 * itself. The size check comes first, so an oversized list throws before woDO is touched. If
	 * woDO has no WorkOrderToCI table, every entry of newCIs becomes a new row. Example: existing
	 * CIs {5, 7} and newCIs {7, 9} give addedCIs {9}, so only a row for 9 is added. Duplicates in
	 * newCIs are not collapsed, so each copy becomes its own row.
	 */
	public void updateWorkOrderToCIMapping(Long[] newCIs, Row woRow, DataObject woDO) throws Exception {
		//To throw error if ciid length exceed the defined limit
		if(newCIs.length > getMaxNumberOfCIsPerRequest()) {
			throw new Exception("Number of assets given for association exceeds the maximum limit");
		}
		//To remove already mapped ciids and get the new one!
		if (woDO.containsTable("WorkOrderToCI")) {
			// addedCIs keeps the order of newCIs and holds only the entries that are not already
			// mapped.
			ArrayList<Long> addedCIs = new ArrayList<Long>();
			ArrayList<Long> oldCIs = new ArrayList<Long>();
			Iterator existingRows = woDO.getRows("WorkOrderToCI");
			while(existingRows.hasNext()){
				Row oldRow = (Row)existingRows.next();
				oldCIs.add((Long) oldRow.get("CIID"));
			}
			for(int i =0;i<newCIs.length;i++) {
				if(!oldCIs.contains(newCIs[i])) {
					addedCIs.add(newCIs[i]);
				}
			}
			//Removing mappings that are not in the new list
			if(oldCIs.size() > 0) {
				// The criteria uses the full newCIs array, before it is narrowed to addedCIs
				// below.
				Iterator deletedRows = woDO.getRows("WorkOrderToCI", new Criteria (Column.getColumn("WorkOrderToCI", "CIID"), newCIs, 9));
				if(deletedRows.hasNext()) {
					woDO.deleteRows("WorkOrderToCI", new Criteria (Column.getColumn("WorkOrderToCI", "CIID"), newCIs, 9));
				}
			}
			// From here on newCIs holds only the unmapped IDs, so the loop below never adds a
			// duplicate of an existing row.
			newCIs = addedCIs.toArray(new Long[addedCIs.size()]);
		}
		// Each new row takes WORKORDERID from woRow, so woRow must already carry the work order's
		// ID.
		for (int itr = 0; itr < newCIs.length; itr++) {
			Row wociRow = new Row ("WorkOrderToCI");
			wociRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			wociRow.set("CIID", newCIs[itr]);
			woDO.addRow(wociRow);
		}
	}
	/**
	 * Compares the arrays position by position, so order matters: {1, 2} against {2, 1} counts as
	 * changed. Two nulls count as unchanged. A null array against an empty array counts as
	 * changed. Arrays of different lengths count as changed without any element being checked.
	 */
	public boolean isCIAssociationChanged(Long[] oldCIs, Long[] newCIs) {
		boolean isChanged = false;
		if (oldCIs != null || newCIs != null) {
			if (oldCIs != null && newCIs == null) {
				isChanged = true;
			} else if (oldCIs == null && newCIs != null) {
				isChanged = true;
			} else if (oldCIs.length == newCIs.length) {
				for (int i = 0; i < oldCIs.length; i++) {
					if (!Objects.equals(oldCIs[i], newCIs[i])) {
						isChanged = true;
						return isChanged;
					}
				}
			} else {
				isChanged = true;
			}
		}
		return isChanged;
	}
	/**
	 * Returns the CIIDs of the scheduled request's SWorkOrderToCI rows. A null DataObject or a
	 * missing table gives an empty array, and an exception gives the IDs read so far.
	 */
	public Long[] getAllCIsFromSReq(DataObject sWODO) {
		ArrayList<Long> idList = new ArrayList<Long>();
		try {
			Iterator itr = null;
			if (sWODO != null && sWODO.containsTable("SWorkOrderToCI")) {
				itr = sWODO.getRows("SWorkOrderToCI");
			}
			while (itr != null && itr.hasNext()) {
				Row temp = (Row) itr.next();
				idList.add((Long) temp.get("CIID"));
			}
			logger.log(Level.FINE, "CIIDs from Scheduled request are " + idList);
		} catch (Exception e) {
		}
		return idList.toArray(new Long[idList.size()]);
	}
	/**
	 * Fetches the CIIDs through getAssociatedCIIDs(DataObject), then looks up their names in the
	 * CI table. Names come back in the order of the query result, and null names are skipped. No
	 * associated CIs or any exception gives an empty or partial list.
	 */
	public ArrayList<String> getAssociatedCINames(DataObject woDO) {
		ArrayList<String> ciNames = new ArrayList<String>();
		try {
			Long[] ciids = getAssociatedCIIDs(woDO);
			if(ciids != null && ciids.length > 0) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
				sql.addSelectColumn(Column.getColumn("CI", "CIID"));
				sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
				sql.setCriteria(new Criteria(Column.getColumn("CI","CIID"),ciids,8));
				DataObject ciDO = (DataObject)DataAccessUtil.getInstance().get(sql);
				if(ciDO.containsTable("CI")) {
					Iterator itr = ciDO.getRows("CI");
					while (itr.hasNext()) {
						Row temp = (Row) itr.next();
						String ciName = (String) temp.get("CINAME");
						if(ciName != null) {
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
	 * Reads CIIDs only from rows already loaded in woDO, without a query, and skips null CIIDs. It
	 * returns an empty array for a null woDO or a missing table.
	 */
	public Long[] getAssociatedCIIDs(DataObject woDO) {
		ArrayList<Long> idList = new ArrayList<Long>();
		try {
			if (woDO != null && woDO.containsTable("WorkOrderToCI")) {
				Iterator itr = woDO.getRows("WorkOrderToCI");
				while (itr.hasNext()) {
					Row temp = (Row) itr.next();
					Long ciid =(Long) temp.get("CIID");
					if(ciid != null) {
						idList.add(ciid);
					}
				}
			}
		} catch (Exception e) {
		}
		return idList.toArray(new Long[idList.size()]);
	}

	/**
	 * Same result as the DataObject overload, but the WorkOrderToCI rows are loaded from the
	 * database by WORKORDERID. A failed query yields an empty array.
	 */
	public Long[] getAssociatedCIIDs(Long woID) {
		SelectQuery ciQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
		ciQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
		ciQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
		ciQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woID, 0));
		DataObject ciDO = null;
		ArrayList<Long> idList = new ArrayList<Long>();
		try {
			ciDO = (DataObject)DataAccessUtil.getInstance().get(ciQry);
			if(!ciDO.isEmpty()){
				Iterator itr = ciDO.getRows("WorkOrderToCI");
				while(itr.hasNext()) {
					Row temp = (Row)itr.next();
					Long ciid = (Long)temp.get("CIID");
					if(ciid != null) {
						idList.add(ciid);
					}
				}
			}
		}
		catch(Exception e) {}
		return idList.toArray(new Long[idList.size()]);
	}
	/**
	 * Maps RESOURCEID to RESOURCENAME for the resources whose CIID is among the work order's
	 * mapped CIIDs. Because the map is keyed by resource ID, one resource appears once. A null
	 * RESOURCENAME throws on toString, which is caught, so the map holds only the rows read before
	 * it.
	 */
	public HashMap<Long, String> getResourceIDForAssociatedCIsAsHashMap(Long woID) {

		HashMap<Long, String> resList = new HashMap<Long, String>();
		Long resourceId = null;
		String resourceName = null;
		try {
			SelectQuery subQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
			subQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
			subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woID, 0));

			// The WorkOrderToCI subquery is wrapped as a derived column, so the CIID filter is
			// resolved inside one database query rather than a separate lookup.
			DerivedColumn valColumn = new DerivedColumn("CIID", subQry);
			//query for Resources table
			SelectQuery assQry = new SelectQueryImpl(Table.getTable("Resources"));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			assQry.setCriteria(new Criteria(Column.getColumn("Resources", "CIID"), valColumn, 8));
			DataObject woresDO = (DataObject) DataAccessUtil.getInstance().get(assQry);
			if (woresDO.containsTable("Resources")) {
				Iterator rows = woresDO.getRows("Resources");
				while (rows.hasNext()) {
					Row temp = (Row) rows.next();
					resourceId = (Long) temp.get("RESOURCEID");
					resourceName = temp.get("RESOURCENAME").toString();
					resList.put(resourceId, resourceName);
				}
			}
		} catch (Exception ex) {
		}
		return resList;
	}
	/**
	 * Builds one map per WorkOrderToCI row of the work order. Each map has CIID, CINAME, ISACTIVE,
	 * ISREMOTEENABLED, RESOURCEID and rdsOptions. Any exception returns the maps built so far.
	 */
	public ArrayList<HashMap<String, Object>> getAssociatedCIDetails(Long woID, String clientOS) {

		ArrayList<HashMap<String, Object>> ciList = new ArrayList<HashMap<String, Object>>();
		//query for WorkOrderToCI joined with Resources
		SelectQuery assQry = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
		assQry.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
		assQry.addJoin(new Join("WorkOrderToCI", "Resources", new String[]{"CIID"}, new String[]{"CIID"}, 1));
		assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		assQry.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		assQry.addSelectColumn(Column.getColumn("Resources", "CIID"));

		assQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woID, 0));
		DataObject wociDO = null;
		try {
			logger.log(Level.FINE, "WOTOCI fetch query is " + RelationalAPI.getInstance().getSelectSQL(assQry));
			wociDO = DataAccessUtil.getInstance().get(assQry);
			// Read once before the loop and reused for every row.
			Boolean isRemoteAllowed = AssetUtil.getInstance().isRemoteControlEnabled();
			if(wociDO.containsTable("WorkOrderToCI")) {
				Iterator rows = wociDO.getRows("WorkOrderToCI");
				while(rows.hasNext()){
					HashMap<String, Object> ciHash = new HashMap<String, Object>();
					Row temp = (Row)rows.next();
					Long ciid = (Long)temp.get("CIID");
					Long resrcId = null;
					String ciName = null;
					Boolean isActive = Boolean.FALSE;
					Boolean isRemoteEnabled = Boolean.FALSE;
					ArrayList rdsList = null;
					if(ciid != null) {
						// The matching Resources row is taken from the joined DataObject itself,
						// so each CI costs no extra query.
						Row resrcRow = wociDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciid, 0));
						resrcId = (Long)resrcRow.get("RESOURCEID");
						ciName = resrcRow.get("RESOURCENAME").toString(); 
						isActive = Boolean.TRUE;
						// Remote options are looked up only when remote control is enabled and the
						// resource is a workstation; otherwise rdsList stays null.
						if(isRemoteAllowed && AssetUtil.getInstance().isWorkstation(resrcId)){
							rdsList = AssetUtil.getInstance().getRDSMethods(clientOS,AssetUtil.getInstance().getOSName(resrcId));
						}
						// true only when at least one remote method was returned; a null or empty
						// list gives false.
						isRemoteEnabled = rdsList != null && rdsList.size() > 0 ? true :false ;
					}
					else {
						ciName = temp.get("CINAME").toString();
					}
					ciHash.put("CIID",ciid);
					ciHash.put("CINAME",ciName);
					ciHash.put("ISACTIVE",isActive);
					ciHash.put("ISREMOTEENABLED",isRemoteEnabled);
					ciHash.put("RESOURCEID",resrcId);
					ciHash.put("rdsOptions", rdsList); 
					ciList.add(ciHash);
				}
			}
		}
		catch(Exception ex) {}
		return ciList;
	}

	/**
	 * Cached value of the per-request limit; 0 means it has not been loaded yet.
	 */
	private int maxNumOfCIs = 0;

	/**
	 * Reads the limit from global config on the first call and caches it. If the value is missing
	 * or cannot be parsed, 0 is returned and the next call tries again. With 0,
	 * updateWorkOrderToCIMapping throws for any non-empty list.
	 */
	public int getMaxNumberOfCIsPerRequest() {
		try {
			if(maxNumOfCIs == 0) {
				String strMaxNumOfCIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_CIs_per_Request", "Request");
				maxNumOfCIs = Integer.parseInt(strMaxNumOfCIs);
			}
		}
		catch(Exception e) {
		}
		return maxNumOfCIs;
	}

	//convert the cisid list to json 
	public JSONArray getAssociatedCIsAsJSON (Long woID, boolean fromPMTask){
		JSONArray arr = new JSONArray();
		try{
			if(woID != null){
				String joinTable = "WorkOrderToCI";
				// For a scheduled (PM task) request the CI table is joined to SWorkOrderToCI
				// instead, and the same WORKORDERID filter applies to that table.
				if(fromPMTask){
					joinTable = "SWorkOrderToCI";
				}
				SelectQuery qry = new SelectQueryImpl(Table.getTable("CI"));
				String ciid[] = {"CIID"};
				qry.addJoin(new Join("CI",joinTable, ciid, ciid, 1));
				qry.setCriteria(new Criteria(Column.getColumn(joinTable,"WORKORDERID"),woID,0));
				qry.addSelectColumn(Column.getColumn("CI","CIID"));
				qry.addSelectColumn(Column.getColumn("CI","CINAME"));
				logger.log(Level.FINE, "Query to fetch associated CI details -> " + RelationalAPI.getInstance().getSelectSQL(qry));
				DataObject wociDO = DataAccessUtil.getInstance().get(qry);
				if(wociDO != null && wociDO.containsTable("CI")){
					Iterator rows = wociDO.getRows("CI");
					while(rows.hasNext()){
						Row temp = (Row)rows.next();
						Long ciId = (Long)temp.get("CIID");
						String ciName = temp.get("CINAME").toString();
						JSONObject jobj = new JSONObject();
						jobj.put("id", ciId);
						jobj.put("text", ciName);
						arr.put(jobj);
					}
				}
			}
		}catch(Exception ex){
		}
		return arr;
	}

	/**
	 * Turns a comma-separated list of resource names into a comma-separated list of their CIIDs,
	 * matched through the Resources table. Parts are not trimmed, so "A, B" looks up "A" and " B".
	 * A null or empty input, no matches, or an error gives "".
	 */
	public String getIDsForCINames(String value) {
		String toReturn="";
		String[] ciNames = (value != null && !"".equals(value)) ? value.split(",") : null;
		if (ciNames != null && ciNames.length > 0) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
				sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCENAME"),ciNames,8,false));
				DataObject dObj = (DataObject)DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("Resources")) {
					Iterator rows = dObj.getRows("Resources");
					while(rows.hasNext()) {
						Row temp = (Row)rows.next();
						Long ciid = (Long)temp.get("CIID");
						// Each CIID is followed by a comma, and the last comma is cut off
						// afterwards: IDs 11 and 12 give "11,12," and then "11,12".
						toReturn += ciid.toString() + ",";
					}
					if(toReturn.length()>1) {
						toReturn = toReturn.substring(0, toReturn.length()-1);
					}
				}
			}
			catch(Exception e) {}
		}
		return toReturn;
	}
	/**
	 * The reverse conversion: comma-separated CIIDs in, comma-separated CI names out, in the order
	 * of the query result. The ID strings are passed to the criteria as they were split, and any
	 * failure returns "".
	 */
	public String getNamesForCIIDs(String value) {
		String toReturn="";
		String[] ciids = (value != null && !"".equals(value)) ? value.split(",") : null;
		if (ciids != null && ciids.length > 0) {
			try {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
				sql.addSelectColumn(Column.getColumn("CI", "CIID"));
				sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
				sql.setCriteria(new Criteria(Column.getColumn("CI","CIID"),ciids,8));
				DataObject dObj = (DataObject)DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("CI")) {
					Iterator rows = dObj.getRows("CI");
					while(rows.hasNext()) {
						Row temp = (Row)rows.next();
						String ciName = temp.get("CINAME").toString();
						toReturn += ciName + ",";
					}
					if(toReturn.length()>1) {
						toReturn = toReturn.substring(0, toReturn.length()-1);
					}
				}
			}
			catch(Exception e) {}
		}
		return toReturn;
	}

	/**
	 * Runs the two migration steps in order: active work orders first, then archived ones. A true
	 * IsCompleted flag skips everything, so a repeated call does nothing.
	 */
	public void handleWO2CIMigration() throws Exception {
		//Run the migration only if it has not been completed yet
		String gcParamVal = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsCompleted", "WoToCIMigration");
		Boolean isWoToCIMigrationCompleted = Boolean.parseBoolean(gcParamVal);
		logger.log(Level.INFO, "WoToCIMigration isCompleted value {0} ", isWoToCIMigrationCompleted);
		if (!isWoToCIMigrationCompleted) {
			getInstance().updateCIIDForWorkOrder();
			logger.log(Level.INFO, "Updated CIID for active workorders");
			getInstance().populateARCWO2CITable();
			logger.log(Level.INFO, "Populated secondary table for archive workorders");
			// The flag is written only after both steps return. The first step rethrows its errors,
			// so the flag stays unset if it fails; the second catches and logs its own errors.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IsCompleted", "WoToCIMigration", "true");
			logger.log(Level.INFO, "Updated the GlobalConfig paramvalue for WoToCIMigration as true");
			// The scheduled task is suspended only after the flag is written, so it stays active
			// if either of the earlier steps throws.
			AdminUtil.getInstance().suspendTask("WoToCITemplate");
			logger.log(Level.INFO, "Suspended the WoToCIMigration task!");
		}
	}
	/**
	 * Migrates active work orders: for each one with a WORKSTATIONID, it copies that resource's
	 * CIID into WorkOrder.CIID, clears WORKSTATIONID and adds a WorkOrderToCI row. It then drops
	 * the WORKSTATIONID column. Any failure is rethrown as a RuntimeException, which stops
	 * handleWO2CIMigration before the completion flag is written.
	 */
	public void updateCIIDForWorkOrder() {
		long startTime = System.currentTimeMillis();
		Connection conn = null;
		Statement stmt = null;
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKSTATIONID"));

			Join resJoin = new Join("WorkOrder", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, 2);
			sql.addJoin(resJoin);
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("Resources", "CIID"));

			int startIndex = 1;
			int numOfObjects = 1000;
			// Pages of 1000 rows, starting at row 1.
			sql.setRange(new Range(startIndex,numOfObjects));

			DataObject dObj = (DataObject)DataAccessUtil.getInstance().get(sql);

			conn = (Connection) RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			int i = 0;
			// For executing in batches of 1000 rows
			while(!dObj.isEmpty()) {
				DataObject doToInsert = (DataObject)DataAccessUtil.getInstance().constructDataObject();
				Iterator woRows = dObj.getRows("WorkOrder");
				while(woRows.hasNext()) {
					Row woRow = (Row)woRows.next();
					Long woId = (Long)woRow.get("WORKORDERID");
					Long wsId = (Long)woRow.get("WORKSTATIONID");

					Row resRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0));
					Long ciid = (Long)resRow.get("CIID");

					// Each row is updated with its own SQL statement built by concatenation; a
					// null CIID is written as the literal null.
					String qry = "UPDATE WorkOrder SET CIID="+ciid+", WORKSTATIONID=null WHERE WORKORDERID="+woId;
					//Executing update query
					stmt.executeUpdate(qry);

					//populating the WorkOrderToCI table
					Row newRow = new Row("WorkOrderToCI");
					newRow.set("WORKORDERID", woId);
					newRow.set("CIID", ciid);
					doToInsert.addRow(newRow);

					//increment count
					i++;

					// Counts single rows, so this logs at exactly 100000, 200000 and so on.
					if(i%100000 == 0) {
						logger.log(Level.INFO,"Updated CIID for {0} rows in WorkOrder table",i);
					}
				}
				// The mapping rows of a page are inserted together after all of that page's
				// updates have run.
				ResourcesUtil.getInstance().add(doToInsert);
				//Get next set of objects from DB 
				sql.setRange(new Range(startIndex,numOfObjects));
				dObj = (DataObject)DataAccessUtil.getInstance().get(sql);
			}				

			logger.log(Level.INFO,"Updated CIID for {0} rows in WorkOrder table",i);
			//Step-2 drop the WORKSTATIONID column from the WorkOrder table------------------------------------------
			AlterTableQuery altQry= new AlterTableQueryImpl("WorkOrder",
				"WORKSTATIONID",
				3);
			// The column is altered only after every page has been processed, so an earlier
			// failure leaves the column in place.
			DataAccessUtil.getInstance().alterTable(altQry);
			logger.log(Level.INFO,"Altered WorkOrder table to delete WORKSTATIONID column");
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while updating CIID for WorkOrder table {0}", e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				logger.log(Level.FINE, "Error closing DB connection");
			}
		}
		// Splits the elapsed milliseconds into hours, minutes and seconds: 3,725,000 ms is 1 hr,
		// leaving 125,000 ms; that is 2 min, leaving 5,000 ms, which is 5 sec.
		long different = System.currentTimeMillis() - startTime;
		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;
		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;
		long elapsedSeconds = different / secondsInMilli;
		logger.log(Level.INFO,"Time taken to update CIID for table {0} is {1} hr {2} min {3} sec", new Object[]{"WorkOrder",elapsedHours,elapsedMinutes,elapsedSeconds});
	}
	/**
	 * Migrates archived work orders: each Arc_WorkOrderToResource row writes the resource name
	 * into Arc_WorkOrder.CINAME and adds an Arc_WorkOrderToCI row carrying the CIID and the name.
	 * The source table is dropped afterwards. Errors are only logged.
	 */
	public void populateARCWO2CITable() {
		long startTime = System.currentTimeMillis();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			SelectQuery baseSql = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToResource"));
			baseSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToResource", "WORKORDERID"));
			baseSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToResource", "RESOURCEID"));

			Join resJoin = new Join("Arc_WorkOrderToResource", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
			baseSql.addJoin(resJoin);
			baseSql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			baseSql.addSelectColumn(Column.getColumn("Resources", "CIID"));
			baseSql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));

			int startIndex = 1;
			int numOfObjs = 1000;
			baseSql.setRange(new Range(startIndex,numOfObjs));
			logger.log(Level.INFO,"SelectQuery is "+RelationalAPI.getInstance().getSelectSQL(baseSql));
			DataObject dObj = (DataObject)DataAccessUtil.getInstance().get(baseSql);

			conn = (Connection) RelationalAPI.getInstance().getConnection();
			// One prepared statement is reused for every row; only its two parameters change.
			stmt = conn.prepareStatement("UPDATE Arc_WorkOrder SET CINAME=? WHERE WORKORDERID=?");
			int i = 0;
			// For executing in batches of 1000 rows
			while(dObj.containsTable("Arc_WorkOrderToResource")) {
				DataObject doToInsert = (DataObject)DataAccessUtil.getInstance().constructDataObject();
				Iterator woRows = dObj.getRows("Arc_WorkOrderToResource");
				while(woRows.hasNext()) {
					Row temp = (Row)woRows.next();
					Long woid = (Long)temp.get("WORKORDERID");
					Long resId = (Long)temp.get("RESOURCEID");

					Row resRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 0));
					// Source rows whose resource has no Resources row are skipped and not counted
					// in i.
					if(resRow == null) {
						continue;
					}
					Long ciid = (Long)resRow.get("CIID");
					String ciName = (String)resRow.get("RESOURCENAME");

					//Executing update query
					stmt.setString(1, ciName);
					stmt.setObject(2, woid);
					stmt.executeUpdate();

					//populating the Arc_WorkOrderToCI table
					Row newRow = new Row("Arc_WorkOrderToCI");
					newRow.set("WORKORDERID", woid);
					newRow.set("CIID", ciid);
					newRow.set("CINAME", ciName);
					doToInsert.addRow(newRow);

					//increment count
					i++;
				}
				ResourcesUtil.getInstance().add(doToInsert);
				// Checked once per page rather than per row, so it logs only when the running
				// count sits on a multiple of 100000 at the end of a page, for example after 100
				// full pages.
				if(i%100000 == 0) {
					logger.log(Level.INFO,"Updated CIID for {0} rows in Arc_WorkOrder table",i);
				}
				//Get next set of objects from DB 
				startIndex += numOfObjs;
				baseSql.setRange(new Range(startIndex,numOfObjs));
				dObj = (DataObject)DataAccessUtil.getInstance().get(baseSql);
			}				

			logger.log(Level.INFO,"Updated CIID for {0} rows in Arc_WorkOrder table",i);
			//Step-2 delete the Table-----------------------------------------------------------
			DataAccessUtil.getInstance().dropTable("Arc_WorkOrderToResource");
			logger.log(Level.INFO,"Dropped the table Arc_WorkOrderToResource");
		} catch (Exception e) {
			logger.log(Level.INFO,"Error populating Arc_WorkOrderToCI table : {0}", e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				logger.log(Level.FINE, "Error closing DB connection");
			}
		}
		long different = System.currentTimeMillis() - startTime;
		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;
		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;
		long elapsedSeconds = different / secondsInMilli;
		logger.log(Level.INFO,"Time taken to update CIID for table {0} is {1} hr {2} min {3} sec", new Object[]{"Arc_WorkOrder",elapsedHours,elapsedMinutes,elapsedSeconds});
	}

	/**
	 * For CIs being deleted, keeps each mapping row but sets its CIID to null and stores the CI's
	 * name in it. It then gives each affected work order a new WorkOrder.CIID. If no WorkOrderToCI
	 * row references these CIs, nothing changes. Errors, including a null ciidList, are only
	 * logged at FINE.
	 */
	public void handleDeleteCI(ArrayList<Long> ciidList){
		try{
			logger.log(Level.FINE, "Inside handleDeleteCI for {0} ", ciidList);
			Criteria wotocicrt = new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciidList.toArray(), 8);
			DataObject wtcDO = DataAccessUtil.getInstance().get("WorkOrderToCI", wotocicrt);
			if(wtcDO.containsTable("WorkOrderToCI")){
				Criteria cicrt = new Criteria(Column.getColumn("CI", "CIID"), ciidList.toArray(), 8);
				// All CI names are loaded in one query, so the loop below reads them from memory.
				DataObject ciDO = DataAccessUtil.getInstance().get("CI", cicrt);
				ArrayList<Long> woidList = new ArrayList<Long>();
				for(Long ciid : ciidList){
					String ciName = null;
					Iterator rows = wtcDO.getRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciid, 0));
					while(rows.hasNext()){
						Row wtcRow = (Row) rows.next();
						Long woid = (Long) wtcRow.get("WORKORDERID");
						// woidList collects, without duplicates, the work orders whose own
						// WorkOrder.CIID equals a deleted CI. Work orders that only list the CI
						// among their mappings are not added.
						if(!woidList.contains(woid)){
							Criteria wocrt = new Criteria(Column.getColumn("WorkOrder", "CIID"), ciid, 0);
							wocrt.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, 0));
							DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", wocrt);
							if(woDO.containsTable("WorkOrder")){
								woidList.add(woid);
							}
						}
					}
					// If the CI row is not found, ciName stays null and the mapping rows get a
					// null CINAME.
					Row ciRow = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CIID"), ciid, 0));
					if(ciRow != null){
						ciName = ciRow.get("CINAME").toString();
					}
					// This one update clears the CIID and sets the name on every mapping row of
					// this CI, across all work orders.
					UpdateQuery wotociUpdQry = new UpdateQueryImpl("WorkOrderToCI");
					wotociUpdQry.setUpdateColumn("CIID", null);
					wotociUpdQry.setUpdateColumn("CINAME", ciName);
					wotociUpdQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciid, 0));
					ResourcesUtil.getInstance().update(wotociUpdQry);
				}
				// Runs only after the mappings of every CI in ciidList have been cleared, so each
				// lookup sees all of the deletions.
				for(Long woid : woidList){
					//Query to get the first remaining CIID of the workorder from WorkOrderToCI, ordered by WOTOCIID
					SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderToCI"));
					Join ciJoin = new Join("WorkOrderToCI","CI",new String[]{"CIID"},new String[]{"CIID"},2);
					sql.addJoin(ciJoin);
					sql.addSelectColumn(Column.getColumn("WorkOrderToCI","*"));
					sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"), true));
					sql.setRange(new Range(1,1));
					sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woid, 0));
					DataObject dObj = (DataObject)DataAccessUtil.getInstance().get(sql);
					// If the work order has no remaining mapping row, WorkOrder.CIID is left as it
					// was.
					if(dObj.containsTable("WorkOrderToCI")) {
						Row temp = dObj.getRow("WorkOrderToCI");
						Long newPrimary = (Long)temp.get("CIID");
						UpdateQuery woUpd = new UpdateQueryImpl("WorkOrder");
						woUpd.setUpdateColumn("CIID", newPrimary);
						woUpd.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, 0));
						ResourcesUtil.getInstance().update(woUpd);
					}
				}
			}
		}catch(Exception ex){
			logger.log(Level.FINE, "Error updating CINAME for associated requests on deleting the CI "+ex.getMessage());
		}
	}
}
