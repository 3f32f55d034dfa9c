/*
 * Migrates preventive maintenance task records, fetched as "request_maintenance" JSON, into a
 * "pm_task" payload through the hooks of DefaultEntityMigrationHandler. getTotalCount must run
 * first: when records exist it records the highest TASKID and, with ServiceCatalog enabled, loads
 * the OD org roles that getApproversJSON reads. getData fetches one record by the current primary
 * key and passes it to getTransformedEntityData. That method trims nested objects to the fields it
 * keeps, adds status internal names and catalog approvers, and then hands off to the superclass.
 * The other overrides supply UDF lookup criteria, HTML and safe-string field names, query
 * filtering and dependents for the "pm_task" entity.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMTaskMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(PMTaskMigrationHandler.class.getName());
	
	private WorkOrderUtil woUtil=null;
	/**
	 * Set to the highest TaskDetails TASKID plus 1000 when getTotalCount finds a task; it stays 0
	 * otherwise.
	 */
	private Long keyValue=0L;
	/**
	 * Loaded in getTotalCount only when records exist and ServiceCatalog is enabled, and read by
	 * getApproversJSON to map role names to xpaths.
	 */
	private JSONObject orgRolesFromOD;
	private String serviceReqTable = "";

	public PMTaskMigrationHandler () {
		logger.log(Level.INFO, "PMTaskMigrationHandler instantiated");
	}

	/**
	 * Sorting TASKID in descending order and limiting the result to one row yields the largest id.
	 * For example, 5230 gives a key value of 6230.
	 */
	@Override
	public Long getTotalCount() throws  Exception {
		Long totalCount =  super.getTotalCount();
		/*
		 * Key is set above the maximum TASKID
		 */
		if(totalCount > 0) {
			SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
			Range range=new Range(1,1);
			taskQuery.setRange(range);
			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			if(dob.containsTable("TaskDetails")) {
				Row row = dob.getFirstRow("TaskDetails");
				keyValue=(Long)row.get("TASKID")+1000L;
			}
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(odUrlMap);
			}
		}
		return totalCount;
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("request_maintenance", entityDetails.getPrimaryKeyValue(), null, null, null, null, "OD");
		return getTransformedEntityData(entityData);	
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		boolean isCatalogTemplate=false;
		JSONObject newEntityData = new JSONObject();
		// Replaces the argument with its "request_maintenance" object, and all edits below are
		// made on that object.
		entityData = entityData.optJSONObject("request_maintenance");
		JSONObject template = entityData.optJSONObject("template");
		if(template!=null){
			template.remove("is_service_template");
			template.remove("service_category");
			// optLong returns 0 when the template has no id.
			isCatalogTemplate=ServiceCatalogUtil.getInstance().isCatalogTemplate(template.optLong("id"));
		}
		JSONObject requesterDetails = entityData.optJSONObject("requester");
		
		if(requesterDetails!=null)  {
			// The requester is rebuilt with only name, id and email_id, and the technician below
			// keeps only id and email_id. An org.json put with a null value drops that key.
			entityData.put("requester", new JSONObject()
					.put("name",requesterDetails.opt("name"))
					.put("id", requesterDetails.opt("id"))
					.put("email_id", requesterDetails.opt("email_id")));
		}
		JSONObject serviceCategory = entityData.optJSONObject("service_category");
		if(serviceCategory!=null) {
			serviceCategory.remove("ciid");
		}
		JSONObject technicianJson = entityData.optJSONObject("technician");
		if(technicianJson!=null) {
			entityData.put("technician", new JSONObject()
					.put("id", technicianJson.opt("id"))
					.put("email_id", technicianJson.opt("email_id")));
		}
		JSONObject priorityDetails = entityData.optJSONObject("priority");
		if(priorityDetails!=null) {
			priorityDetails.remove("color");
		}
		JSONArray assetsDetails = entityData.optJSONArray("assets");
		JSONArray newAssetJsonArray=new JSONArray();
		JSONObject assetJson=null;
		// Assets are reduced to their ids. An empty array is written even when the record has no
		// assets.
		if(assetsDetails!=null) {
			for(int i=0;i<assetsDetails.length();i++) {
				assetJson=assetsDetails.optJSONObject(i);
				newAssetJsonArray.put(new JSONObject().put("id", assetJson.opt("id")));
			}
		}
		entityData.put("assets", newAssetJsonArray);
		JSONObject groupDetails = entityData.optJSONObject("group");
		// The record's site is copied into the group object.
		if( (entityData.opt("site")!=null) && groupDetails!=null) {
			groupDetails.put("site", entityData.optJSONObject("site"));
		}
		JSONObject statusDetails = entityData.optJSONObject("status");
		if(statusDetails!=null) {
			// Looks up the StatusDefinition row with this status id to add its INTERNALNAME as
			// internal_name, and drops the color.
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
			selectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
			selectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
			Criteria criteria=new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusDetails.optLong("id"), 0);
			selectQuery.setCriteria(criteria);
			DataObject dob=DataAccessUtil.getInstance().get(selectQuery);
			if(dob!=null) {
				statusDetails.put("internal_name", dob.getRow("StatusDefinition").get("INTERNALNAME"));
			}
			statusDetails.remove("color");
		}
		if(entityData.has("udf_fields")) {
			OPtoODMigrationUtil.getInstance().transformToOldUdfFormat(entityData);
        }
		// Approvers are added only when the template is a catalog template, keyed by the same
		// primary key as the record.
		if(isCatalogTemplate) {
			entityData.put("service_approvers", getApproversJSON(entityDetails.getPrimaryKeyValue()));
		}
		// Sends an empty scheduler, drops attachments and created_time, and wraps the result under
		// "pm_task" before the superclass transform.
		entityData.put("scheduler", new JSONObject());
		entityData.remove("attachments");
		entityData.remove("created_time");
		newEntityData.put("pm_task", entityData);
		
		return super.getTransformedEntityData(newEntityData);
	}
		
	@Override
	public List<Map<String,String>> getUdfModuleList()throws Exception {
		List<Map<String,String>> udfModuleMap = new ArrayList<Map<String,String>>();
		Map<String,String> udfMap = new HashMap<String,String>();
		if(entityName.equals("pm_task")) {
			udfMap.put("module", "REQUEST");
			udfModuleMap.add(udfMap);
		}
		return udfModuleMap;
	}
	
	@Override
	public Criteria getUDFCriteria() throws Exception {
		if(entityName.equals("pm_task")) {
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Request_Additional_Fields*",2);
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Request_Multi_Fields*",2));
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Request_Heavy_Fields*",2));
			Criteria criteria1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"),"resources",1);
			criteria1 = criteria1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, 0));
			Criteria criteria2 = criteria.and(criteria1).and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
			return criteria2;
		}
		else {
			return null;
		}
	}
	
	@Override
	public Boolean appendCreatedTimeCriteria() {
		return false;
	}

	@Override
	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames = new ArrayList<>();
		htmlFieldNames.add("description");// Request Description
		htmlFieldNames.add("resolution");
		return htmlFieldNames;
	}
	
	/**
	 * Joins SApprovalDetails to OrgRoles on ORGROLEID for the given WOID. A role is output as an
	 * xpath path only when its OD-mapped name is present in orgRolesFromOD. Rows with a USERID are
	 * listed with the id as a string, plus the user's name and email. With no rows, both arrays
	 * are empty.
	 */
	private JSONObject getApproversJSON(long woId) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
		selectQuery.addSelectColumn(Column.getColumn("SApprovalDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		selectQuery.addJoin(new Join("SApprovalDetails","OrgRoles",new String[] {"ORGROLEID"},new String[] {"ORGROLEID"},1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("SApprovalDetails","WOID"),woId, 0));
		DataObject dOb=(DataObject)DataAccessUtil.getInstance().get(selectQuery);
		JSONObject orgRolesJson = new JSONObject();
		JSONArray jsonArray= new JSONArray();
		JSONArray userDetailsArray= new JSONArray();
		if(!dOb.isEmpty()){
			Iterator it = dOb.getRows("OrgRoles");
			while(it.hasNext()) {
				Row approverRow = (Row)it.next();
				String orgRoleName = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP( (String)approverRow.get("ORGROLENAME"));
				if (!orgRolesFromOD.isNull(orgRoleName)) {
					String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
					jsonArray.put(new JSONObject().put("xpath", new JSONObject().put("path", pathName)));
				}
			}
			it = dOb.getRows("SApprovalDetails");
			while(it.hasNext()){
				Row row = (Row) it.next();
				if(row.get("USERID")!=null){
					JSONObject userJsonObj= new JSONObject();
					Long userID = (Long)row.get("USERID");
					userJsonObj.put("id", userID.toString());
					userJsonObj.put("name",ServiceDeskUtil.getInstance().getUserName(userID));
					userJsonObj.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userID));
					userDetailsArray.put(userJsonObj);
				}
			}
		}
		orgRolesJson.put("org_roles", jsonArray);
		orgRolesJson.put("users", userDetailsArray);
		
		return orgRolesJson;
	}
	
	@Override
	public String getPluralName() throws Exception{
		// For example, "pm_task" becomes "pm_tasks".
		return entityName + "s";
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add("subject");
		list.add("impact_details");
		return list;
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			Criteria criteria = new Criteria(Column.getColumn(entityTableName,"IS_CATALOG_TEMPLATE"),false,0);
			sql.setCriteria(criteria);
		}
		return sql;
	}
	
	@Override
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<String>();
		if(entityName.equals("pm_task")) {
			dependentsList.add("request_udf_field");
		}
		return dependentsList;
	}
	


}
