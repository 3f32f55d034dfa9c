/*
 * Manages user groups whose membership is defined by a criteria rule. On create and edit, the
 * incoming "criteria" JSON array is folded into one Criteria, set on the user-groups filter select
 * query, and stored in the same DataObject. The new QUERYID is then written into the UserGroups
 * row. Rules are resolved through the technician entity's handler. On edit and delete, the
 * previous query id is passed on under the "user_group_queryid" transient value, and history
 * output drops criteria diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.CriteriaRuleBeanObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupHandler extends CERuleHandler {

		public UserGroupHandler(Entity entity) {
			super(entity);
		}
		@Override
		protected Criteria getCriteriaQuery(Long queryId) throws Exception {
			// The parent builds the criteria for the stored query. Leaf conditions that compare
			// USERID to null with NOT_EQUAL are then pruned, and the rest of the tree is kept.
			Criteria toRet= super.getCriteriaQuery(queryId);	
			toRet=removeDummyCriteira(toRet, "USERID");	
			return toRet;
		}
		/**
		 * Returns the technician entity whatever bean is passed, so every rule is evaluated
		 * against technician columns.
		 */
		public Entity getRefferedEntity(EntityBeanObject beanObj) {
			return Entity.getByName("technician");
		}
		public Criteria getRuleAsCriteira(Rule rule, EntityBeanObject beanObj) throws Exception {
			// The handler located for the technician entity must be a UserHandler, or this cast
			// throws ClassCastException.
			UserHandler deh=(UserHandler) EntityLocator.getEntityHandler(getRefferedEntity(beanObj));
			SelectQuery sq=deh.getSelectQueryWithoutSelectColumns();		
			Criteria c=deh.getCriteria(rule, sq);		
			return c;
		}
		protected String[] getCriteraiFields() {
			return new String[] {"criteria"};
		}
		@Override
		protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
			// The parent conversion runs first, so the UserGroups row exists before the query is
			// attached to it.
			DataObject dObj=super.convertToDO(apiRequest);
			addSelectQuery(dObj, apiRequest);
			return dObj;
		}
		private void addSelectQuery(DataObject dObj, APIRequest apiRequest) throws Exception{
			// Expects a UserGroups row in dObj. The base filter query's criteria are replaced by
			// the criteria built from the request body.
			Row row=dObj.getFirstRow("UserGroups");
			SelectQuery sql=ServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
			CriteriaRuleBeanObject inputData=(CriteriaRuleBeanObject)apiRequest.inputData.getCurrentBeanObject();		
			Criteria cri=getCriteria(inputData);		
			sql.setCriteria(cri);		
			DataObject queryDO=DataAccessUtil.getInstance().constructDataObject();
			// The query is stored in a fresh DataObject, which yields the row holding its QUERYID.
			// That id is copied onto the group row, and queryDO is merged so both are saved
			// together.
			Row qrRow=QueryUtil.addSelectQueryIntoDO(sql, queryDO);
			row.set("QUERYID", qrRow.get("QUERYID"));
			dObj.updateRow(row);
			dObj.merge(queryDO);
		}
		
		/**
		 * Folds the criteria array into one Criteria, one element at a time, passing the running
		 * result back into UserGroupUtil. The field, condition and logical_operator keys are
		 * mapped to ids through hMap. An unknown key makes hMap.get return null, and toString then
		 * throws NullPointerException.
		 */
		private Criteria getCriteria(CriteriaRuleBeanObject inputData)throws Exception{
			JSONArray jArray=inputData.getJSONArray("criteria");
			Criteria queryCriteria=null;
			HashMap hMap=UserGroupUtil.getInstance().getCriteriaKeysToIdMap();
			String previousOp=null;		
			for(int index=0;index<jArray.length();index++) {
				JSONObject jObj=jArray.getJSONObject(index);
				String condition=jObj.getString("condition");
				String field=jObj.getString("field");
				String value=null;		
				
				// A "values" array is used when present. Otherwise the single "value" is wrapped
				// in a one-element array.
				JSONArray valArry=new JSONArray();
				if (jObj.has("values")){
					valArry = jObj.getJSONArray("values");		
				}else{
					valArry.put(jObj.get("value"));
				}
				// Values are joined with commas. Only the first value is checked for null: a Java
				// null, the string "null" or JSONObject.NULL becomes "none". So ["null","x"] gives
				// "none,x". An empty array leaves value null.
				for (int i=0; i<valArry.length(); i++) {
					if(value==null) {
					if (valArry.get(i) == null || "null".equals(valArry.get(i)) || JSONObject.NULL == valArry.get(i)) {
						value = "none";
					} else {
						value = valArry.getString(i);			
					}		
					}
					else {
						value = value + "," +valArry.getString(i);
					}
				}	
				// Every element must carry logical_operator, or getString throws.
				previousOp=jObj.getString("logical_operator");		
				queryCriteria= UserGroupUtil.getInstance().getCriteria(hMap.get(field).toString(), hMap.get(condition).toString(), queryCriteria, hMap.get(previousOp).toString(), value);
			}
			return queryCriteria;
		}
		@Override
		protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
			super.updateDOForEdit(apiRequest, dObj);
			// Reads the old QUERYID before addSelectQuery replaces it, so later steps can still
			// reach the previous query.
			Long queryID = Long.valueOf(dObj.getFirstValue("UserGroups", "QUERYID").toString());
			addSelectQuery(dObj, apiRequest);
			apiRequest.setTransientValue("user_group_queryid", queryID);
		}
		@Override
		public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {		
			Long groupID=apiRequest.inputData.getCurrentEntityID();		
			// Each call passes the group id together with a table, a mapping table and an id
			// column: solutions, announcements, request templates and service templates.
			UserGroupUtil.getInstance().updatehasUserGroup(groupID, "SolutionInfo", "SolutionUGMapping", "SOLUTIONID");
			UserGroupUtil.getInstance().updatehasUserGroup(groupID, "Announcement", "AnnouncementUGMapping", "ANNOUNCEID");		
			UserGroupUtil.getInstance().updatehasUserGroup(groupID, "RequestTemplate_List", "TemplateUGMapping", "TEMPLATEID");
			UserGroupUtil.getInstance().updatehasUserGroup(groupID, "RequestTemplate_List", "ServiceUserGroupMapping", "SERVICETEMPLATEID");		
			// Uses the same transient key as edit, but takes the value from the bean's
			// "criteria_old" field instead of the stored row.
			apiRequest.setTransientValue("user_group_queryid", entityJSON.get("criteria_old"));
			super.handleDelete(entityDO, apiRequest, entityJSON);
	}
		/**
		 * Recursively drops leaf conditions on dummyColumn that have a null value and comparator
		 * NOT_EQUAL. If one side of a compound node is dropped, the other side takes its place. If both
		 * are dropped, null is returned. Any operator other than " AND " is rebuilt as OR.
		 * Example: (USERID null) AND (X = 5) becomes X = 5.
		 */
		public static Criteria removeDummyCriteira(Criteria crit, String dummyColumn) {
			if(crit!=null) {
				Criteria lc=crit.getLeftCriteria();
				Criteria rc=crit.getRightCriteria();
				// A node with no children is a leaf and is tested directly. A null crit falls
				// through and is returned as null.
				if(lc==null && rc==null) {
					if(crit.getColumn().getColumnName().equals(dummyColumn) && crit.getValue()==null && crit.getComparator()==QueryConstants.NOT_EQUAL){
						return null;
					}else {
						return crit;
					}
				}
				lc=removeDummyCriteira(lc,dummyColumn);
				rc=removeDummyCriteira(rc,dummyColumn);
				// If either side was pruned, the other side is returned. If both were pruned, the
				// result is null.
				if(lc==null || rc== null){
					return lc!=null?lc:rc;
				}
				else {
					// The operator is compared as the exact string " AND ", spaces included.
					if(crit.getOperator().equals(" AND "))
					return lc.and(rc);
					else
						return lc.or(rc);
				}
			}
			return crit;
		}
		@Override
		protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
			EntityBeanObject toRet=super.convertToJSON(apiRequest,dobj);
			CriteriaRuleBeanObject inputData = (CriteriaRuleBeanObject) toRet;
			// The return value is ignored, so only a change the call makes to the bean can affect
			// the result.
			inputData.getAsCriteria("criteria");
			return toRet;
		}
		@Override
		protected JSONArray converToJSONArray(APIRequest apiRequest,SelectQuery query, ListInfo listInfo) throws Exception {
			JSONArray arr=super.converToJSONArray(apiRequest, query, listInfo);	
			int len=arr.length();		
			for(int i=0;i<len;i++) {
				// Each element is assumed to be an EntityBeanObject. Only elements that have
				// criteria are processed.
				EntityBeanObject obj=(EntityBeanObject) arr.optJSONObject(i);
				if(obj.has("criteria")) {
					CriteriaRuleBeanObject inputData = (CriteriaRuleBeanObject) obj;
					inputData.getAsCriteria("criteria");
				}		
			}		
			return arr;
		}

		@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
			historyJson = super.transformHistoryJson(historyJson, historyRowData);
			if (historyJson != null) {
				// A missing or null diff is treated as an empty array.
				JSONArray diffJsonArray = new JSONArray();
				if (historyJson.has("diff")
						&& (!historyJson.isNull("diff"))) {
					diffJsonArray = historyJson.getJSONArray("diff");
				}
				// Only the first diff whose field name is "criteria" is found and removed.
				int criteriaIdx = -1;
				for (int diffIdx = 0; diffIdx < diffJsonArray.length(); diffIdx++) {
					JSONObject diffJsonObject = diffJsonArray.getJSONObject(diffIdx);
					if (diffJsonObject != null && diffJsonObject.has("field")
							&& (!diffJsonObject.isNull("field"))
							&& diffJsonObject.getJSONObject("field").getString("name").equals("criteria")) {
						criteriaIdx = diffIdx;
						break;
					}
				}
				if (criteriaIdx != -1) {
					diffJsonArray.remove(criteriaIdx);
				}
				// When no diffs remain, the diff key is removed, including when it was missing to
				// begin with.
				if (diffJsonArray.length() == 0) {
					historyJson.remove("diff");
				}
				return historyJson;
			}
			return historyJson;
		}
}
