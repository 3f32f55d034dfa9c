/*
 * Collects configuration-item (CI) ids linked to a work order, compares old and new id sets, and
 * records the difference as history rows. Ids come from the WorkOrderToCI or SWorkOrderToCI tables
 * of a DataObject, or from the conf-items JSON of a WorkOrder bean. A caller can pass two such
 * arrays to isCIAssociationChanged and then to updateHistory4WOToCI, which only adds rows to the
 * DataObject it is given. The two per-request limits are read from global config, one once per
 * class load and the other lazily per instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderToCIUtil
{
	 private static Logger logger = Logger.getLogger(WorkOrderToCIUtil.class.getName());
	 /**
	  * Shared instance built lazily by getInstance; if that lookup throws, getInstance logs the
	  * error and returns whatever this still holds, possibly null.
	  */
	 private static WorkOrderToCIUtil instance = null;
	 
	 /**
	  * Set once in the static block below from the Request-category global config.
	  */
	 private static final int MAX_NUM_OF_CIS;
	 
	 public static WorkOrderToCIUtil getInstance()
	 {
		 try
		 {
			 if(instance == null)
			 {
				 // A registered replacement class is tried first, and a plain instance is the
				 // fallback when that lookup yields null.
				 instance = (WorkOrderToCIUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("WORKORDERTOCI_UTIL",null);
				   
				     if(instance == null)
				     {
				    	 instance = new WorkOrderToCIUtil();
				     }
			 }
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Unable to instantiate class for WorkOrderToCIUtil:",e);
		 }
		 return instance;
	 }
	 
	 /**
	  * Compares by position, so order matters: [1,2] against [2,1] reports a change. Two nulls
	  * count as unchanged, while null against an empty array counts as changed.
	  */
	 public boolean isCIAssociationChanged(Long[] oldCIs, Long[] newCIs) 
	 {
		boolean isChanged = false;
		if(oldCIs == null && newCIs == null) 
		{}
		else if((oldCIs != null && newCIs == null) || (oldCIs == null && newCIs != null)) 
		{
			isChanged = true;
		}
		else 
		{
			if(oldCIs.length != newCIs.length){ isChanged = true;}
			else 
			{
				for(int i=0; i<oldCIs.length; i++) 
				{
					if(!Objects.equals(oldCIs[i], newCIs[i])) 
					{
						isChanged = true;
						break;
					}
				}
			}
			
		}
		return isChanged;
	 }
	
	 /**
	  * Returns an empty array for a null DataObject, a missing table or any read failure, and
	  * skips rows whose CIID is null.
	  */
	 public Long[] getAssociatedCIIDs(DataObject woDO) 
	 {
		ArrayList<Long> idList =  new ArrayList<Long>();
		try {
			if(woDO != null && woDO.containsTable("WorkOrderToCI")) 
			{
				Iterator itr = woDO.getRows("WorkOrderToCI");
				while(itr.hasNext()) 
				{
					Row temp = (Row) itr.next();
					Long ciid = (Long) temp.get("CIID");
					if(ciid != null)
					{
						idList.add(ciid);
					}
				}
			}
		}catch (Exception e) {}
		return idList.toArray(new Long[idList.size()]);
	 }
	 
	 /**
	  * Takes each entry's "id" and skips entries that are not JSON objects or lack that key; the
	  * bean itself must not be null.
	  */
	 public Long[] getAssociatedCIIDsfromBean(WorkOrder bean) 
	 {
		ArrayList<Long> idList =  new ArrayList<Long>();
		if(bean.getConfItems() != null)
		{
			JSONArray conf_items = bean.getConfItems();
			for(int i=0; i<conf_items.length(); i++)
			{
				JSONObject ci = conf_items.optJSONObject(i);
				if(ci != null && ci.has("id"))
				{
					idList.add(ci.getLong("id"));
				}
			}
		}
		return idList.toArray(new Long[idList.size()]);
	 }
	 
	 public int getMaxNumberOfCIsPerRequest() 
	 {
		return MAX_NUM_OF_CIS;
	 }
	 
	 /**
	  * The config value defaults to "0" when the lookup throws, so the limit then becomes 0.
	  */
	 static 
	 {
		String strMaxNumOfCIs = "0";
		try {
		  strMaxNumOfCIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_CIs_per_Request", "Request");
		}catch (Exception e) {
			e.printStackTrace();
		}
		 MAX_NUM_OF_CIS = Integer.parseInt(strMaxNumOfCIs);
	}
	 
	private int maxNumOfConfItems = 0; 
	
	public int getMaxNumberOfConfItemsPerRequest() 
	{
		try 
		{
			// Zero means not loaded yet, so a stored limit of 0, or one that failed to parse, is
			// read again on every call.
			if(maxNumOfConfItems == 0) 
			{
				String strMaxNumOfConfItems = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_Conf_Items_per_Request", "Request");
				maxNumOfConfItems = Integer.parseInt(strMaxNumOfConfItems);
			}
		}catch (Exception e) {}
		return maxNumOfConfItems;
	}
	
	public String getNamesForCIIDs(String value) {
		
		String toReturn = "";
		// An input such as "4,7" becomes ["4","7"]; null or empty input skips the query and
		// returns "".
		String[] ciids = value != null && !"".equals(value) ? value.split(",") : null ;
		
		if(ciids != null && ciids.length > 0) 
		{
			try 
			{
				SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
				sql.addSelectColumn(Column.getColumn("CI", "CIID"));
				sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
				sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciids, 8));
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("CI")) 
				{
					Iterator rows = dObj.getRows("CI");
					while(rows.hasNext()) 
					{
						Row temp = (Row) rows.next();
						String ciName = temp.get("CINAME").toString();
						toReturn += ciName+",";
					}
					// Drops the trailing comma, e.g. "A,B," becomes "A,B"; names follow the order
					// in which the rows come back.
					if(toReturn.length() > 1 ) 
					{
						toReturn = toReturn.substring(0, toReturn.length() - 1);
					}
				}
			}catch (Exception e) {}
		}
		return toReturn;
	}
	
	/**
	 * Example: old [1,2] and new [2,3] add one CONF_ITEM_ASSOCIATED row with diff value "3" and
	 * one CONF_ITEM_DETACHED row with diff value "1". Old [1] and new [] add a single
	 * CONF_ITEM_SET_TO_NULL row and no diff rows.
	 */
	public void updateHistory4WOToCI(Long[] newCIs, Long[] oldCIs, Long woID, Long userID, DataObject historyDO) throws Exception 
	{
		ArrayList<Long> newList = new ArrayList<Long>();
		ArrayList<Long> oldList = new ArrayList<Long>();
		
		// Null arrays become empty so the length checks below work; the lists keep the original
		// contents for the contains checks.
		if(newCIs != null) { for(Long nl : newCIs) { newList.add(nl); }}
		else {newCIs = new Long[0];}
		
		if(oldCIs != null) { for(Long ol : oldCIs) { oldList.add(ol); }}
		else {oldCIs = new Long[0];}
		
		// One timestamp is shared by every history row written in this call.
		Long timeStamp =  new Long(System.currentTimeMillis());
		
		// Clearing every CI is logged as one operation instead of a detach listing each id.
		if(oldCIs.length > 0 && newCIs.length == 0) 
		{
			Row history4None = new Row("WorkOrderHistory");
			history4None.set("WORKORDERID", woID);
			history4None.set("OPERATIONOWNERID", userID );
			history4None.set("OPERATIONTIME", timeStamp);
			history4None.set("OPERATION", "CONF_ITEM_SET_TO_NULL");
			historyDO.addRow(history4None);
		}
		else 
		{
			//Add
			String addedCIs = "";
			// Ids in the new set but not the old one are joined as "3,5" for the diff row.
			for(Long term : newList) 
			{
				if(!oldList.contains(term)) 
				{
					addedCIs += term.toString()+",";
				}
			}
			if(addedCIs.length() > 0)
			{
				addedCIs = addedCIs.substring(0, (addedCIs.length() - 1));
				Row history4Add = new Row ("WorkOrderHistory");
				history4Add.set("WORKORDERID", woID);
				history4Add.set("OPERATIONOWNERID", userID);
				history4Add.set("OPERATIONTIME", timeStamp);
				history4Add.set("OPERATION", "CONF_ITEM_ASSOCIATED");
				historyDO.addRow(history4Add);
				
				Row updatedRow = new Row("WorkOrderHistoryDiff");
				// Links the diff row to its history row through that row's HISTORYID.
				updatedRow.set("HISTORYID", history4Add.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "CONF_ITEMID");
				updatedRow.set("CURRENT_VALUE", addedCIs);
				historyDO.addRow(updatedRow);
			}
			//Remove
			String deletedCIs = "";
			// Ids that were in the old set but not the new one are joined the same way.
			for(Long term : oldList) 
			{
				if(!newList.contains(term)) 
				{
					deletedCIs += term.toString()+",";
				}
			}
			if(deletedCIs.length()>0)
			{
				deletedCIs = deletedCIs.substring(0, (deletedCIs.length() - 1));
				Row history4Del = new Row ("WorkOrderHistory");
				history4Del.set("WORKORDERID", woID);
				history4Del.set("OPERATIONOWNERID", userID);
				history4Del.set("OPERATIONTIME", timeStamp);
				history4Del.set("OPERATION", "CONF_ITEM_DETACHED");
				historyDO.addRow(history4Del);
				
				Row updatedRow = new Row("WorkOrderHistoryDiff");
				updatedRow.set("HISTORYID", history4Del.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "CONF_ITEMID");
				updatedRow.set("CURRENT_VALUE", deletedCIs);
				historyDO.addRow(updatedRow);
			}
		}
	}
	
	/**
	 * Reads CI ids from a scheduled request's SWorkOrderToCI table; an empty array comes back when
	 * the table is missing or a read fails.
	 */
	public Long[] getAllCIsFromSReq(DataObject sWODO) 
	{
		ArrayList<Long> idList = new ArrayList<Long>();
		try 
		{
			if(sWODO != null && sWODO.containsTable("SWorkOrderToCI")) 
			{
				Iterator itr = sWODO.getRows("SWorkOrderToCI");
				while(itr.hasNext()) 
				{
					Row temp = (Row) itr.next();
					// Unlike getAssociatedCIIDs, a null CIID is added as is.
					idList.add((Long) temp.get("CIID"));
				}
				
			}
			logger.log(Level.FINE, "CIIDs from Scheduled request are "+idList);
		}
		catch (Exception e) {}
		return idList.toArray(new Long[idList.size()]);
	}
}
