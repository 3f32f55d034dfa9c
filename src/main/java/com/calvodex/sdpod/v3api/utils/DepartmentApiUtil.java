/*
 * Reads department data for the v3 API through the department list and GET calls, an LRU cache and
 * direct database queries. The single-department lookups all go through getDepartmentJSON, which
 * returns only what the LRU cache keyed by department id holds after an optional GET call; they
 * derive name, site and deleted state from that JSON. isDeptHead keeps a map from head user id to
 * department id in a cache that lists DepartmentDefinition as its dependent table.
 * getAllActiveDepartment and getCiidForDepartmentId query tables directly.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentApiUtil
{

	private static DepartmentApiUtil util = null;
	
	private DepartmentApiUtil(){
		
	}
	
	public static DepartmentApiUtil getInstance()
	{
		if(util == null)
		{
			return new DepartmentApiUtil();
		}
		return util;
	}
	
	/**
	 * Runs the list API on the department entity with input_data as the list input, on behalf of
	 * userId.
	 */
	public APIRequest invokeDepartmentAPICall(JSONObject input_data, Long userId) throws Exception
	{
		return SDPAPIUtil.invokeListAPICall("department",input_data,null,null,null,userId, false,false,null,null,null,false);
	}
	
	
	public JSONArray getDepartmentData(JSONObject list_info) throws Exception
	{
		JSONArray arr = null;
		// Returns null, not an empty array, when list_info is null.
		if(list_info != null)
		{
			arr = SDPAPIUtil.getJSONArrayForEntity("department", list_info,null,false,false);
		}
		return arr;
	}
	
	public JSONObject getDepartmentJSON(Long deptId) throws Exception
	{
		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO",deptId);
		if(deptJSON == null)
		{
			// The returned object is not used; on a cache miss this call is made and the cache is
			// read again, so null comes back if the entry is still missing afterwards.
			SDPAPIUtil.getJSONObjectForEntity("department", deptId, EntityOperation.GET , null, null, false, null);
			deptJSON =(JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO",deptId);
		}
		return deptJSON;
	}
	
	/**
	 * Returns null when the department is not found, and an empty string when its JSON has no
	 * name, since optString defaults to empty.
	 */
	public String getDepartmentNameFromLRUCache(Long deptId) throws Exception
	{
		String deptName = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null)
		{
			deptName = deptJSON.optString("name");
		}
		return deptName;
	}
	
	/**
	 * Returns the name followed by ", " and the site, or "" if the department is not found. A site
	 * name in the JSON is used directly; otherwise the site id is resolved. Example: name
	 * "Finance" with site {"name":"North"} gives "Finance, North"; a site with neither name nor id
	 * adds nothing.
	 */
	public String getDepartmentSiteName(Long deptId) throws Exception
	{
		String toReturn = "";
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null)
		{
			toReturn = deptJSON.optString("name");
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON != null)
			{
				if(siteJSON.has("name"))/*to handle multi site cases*/
				{
					toReturn += ", "+siteJSON.optString("name");
				}
				else if(siteJSON.has("id"))
				{
					toReturn += ", "+ServiceDeskUtil.getInstance().getSiteName(siteJSON.optLong("id"));
				}
			}
		}
		return toReturn;
	}
	
	public Long getSite(Long deptId) throws Exception
	{
		// Stays null when there is no department, no site object or no site id.
		Long siteId = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null)
		{
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON != null)
			{
				if(siteJSON.has("id"))
				{
					siteId = siteJSON.getLong("id");
				}
			}
		}
		return siteId;
	}
	
	public Boolean isInActiveDepartment(Long deptId) throws Exception
	{
		Boolean isInActive = false;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null)
		{
			// optBoolean yields false when is_deleted is absent, and false is also returned for
			// unknown departments.
			isInActive = deptJSON.optBoolean("is_deleted");
		}
		return isInActive;
	}
	
	public Boolean isDeptHead(Long userId) throws Exception
	{
		// Built on first use from every department row with a non-null head; each head maps to one
		// department id, so a user heading several departments keeps the id from whichever row is
		// read last. Only the presence of the key is tested below.
		HashMap deptHM=(HashMap) CacheUtil.getFromCache("DEPARTMENT_HEAD_TO_DEPTID");
		if(deptHM==null)
		{
			deptHM=new HashMap();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTHEADID"));
			sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTHEADID"),null,QueryConstants.NOT_EQUAL));
			DataObject deptDO=DataAccessUtil.getInstance().get(sql);
			if(deptDO!=null && !deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition"))
			{
				Iterator itr=deptDO.getRows("DepartmentDefinition");
				while(itr.hasNext())
				{
					Row r=(Row) itr.next();
					Long deptId=r.getLong("DEPTID");
					Long user_Id=r.getLong("DEPTHEADID");
					deptHM.put(user_Id,deptId);
				}
			}
			ArrayList dependentTables = new ArrayList();
			dependentTables.add("DepartmentDefinition");
			CacheUtil.addToCache("DEPARTMENT_HEAD_TO_DEPTID",deptHM,dependentTables);
		}
		if(deptHM.get(userId) != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Lists non-deleted departments as id/name objects. A non-zero site id appends ",<site name>"
	 * with no space, unlike getDepartmentSiteName. A query error is printed and then rethrown to
	 * the caller.
	 */
	public ArrayList<JSONObject> getAllActiveDepartment() throws Exception{
		ArrayList<JSONObject> allDepartments = new ArrayList<JSONObject>();
		JSONObject deptJson = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
		sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL));
		String query = RelationalAPI.getInstance().getSelectSQL(sql);
		Map siteMap = ServiceDeskUtil.getInstance().getAllSite(false);
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try{
			connection = DBUtilities.getInstance().getConnection("Get All Active Departments For User Import");
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
		
			while(resultSet.next()){
				String deptName;
			    // Columns are read by position, matching the select order DEPTID, DEPTNAME,
			    // SITEID.
			    Long deptId = resultSet.getLong(1);
			    deptName = resultSet.getString(2);
			    Long siteId = resultSet.getLong(3);
			    if(siteId != null && siteId != 0) { 
			    	deptName += ","+siteMap.get(siteId);
			    }
			    deptJson = new JSONObject();
			    deptJson.put("id", deptId);
			    deptJson.put("name", deptName);
			    allDepartments.add(deptJson);
			} 
		}catch(Exception exp){
			exp.printStackTrace();
			throw exp;
		}finally{
			DBUtilities.closeQuietly(resultSet);
			DBUtilities.closeQuietly(statement);
			DBUtilities.closeQuietly(connection);
		}
		return allDepartments;
	}
	
	/**
	 * Returns the CIID of the last PortalDepartments row matching the department, or null when
	 * deptId is null or no row matches.
	 */
	public Long getCiidForDepartmentId(Long deptId) throws Exception {
		Long ciid = null;
		if(deptId != null){
			Criteria cri =  new Criteria(Column.getColumn("PortalDepartments", "DEPTID"),deptId,QueryConstants.EQUAL); 
			DataObject deptDO=DataAccessUtil.getInstance().get("PortalDepartments",cri);
			if(deptDO != null && !deptDO.isEmpty() && deptDO.containsTable("PortalDepartments")){
				Iterator itr=deptDO.getRows("PortalDepartments");
				while(itr.hasNext()) {
					Row r=(Row) itr.next();
					ciid = r.getLong("CIID");
				}
			}
		}
		return ciid;
	}
	
}
