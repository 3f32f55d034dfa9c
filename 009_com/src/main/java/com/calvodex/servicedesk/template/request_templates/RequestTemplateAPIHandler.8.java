package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {
	
	
	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
	/**
	 * These static lookups must be populated before getFieldPermissions runs, or the containsKey
	 * and contains calls throw NullPointerException.
	 */
	private static Map<String, String> systemFieldToTableMap = null;
	private static ArrayList<String> mandatoryFields = null;
	private static HashMap<String, String> formCustomizerFieldMap = null;
	private static ArrayList<String> licenseRestrictedFields = null;
	
	/**
	 * Applies the form customizer permissions of the template to the layout fields,
	 * removing fields (and emptied sections) that are not allowed, and collects UDF default values.
	 * @param reqTempForm
	 * @param isUDFDeleted
	 * @param is_tech_layout
	 * @param tempId
	 * @param segments
	 * @param udfFields
	 * @throws Exception
	 */
	
	public void getFieldPermissions(RequestTemplateForm reqTempForm,Boolean isUDFDeleted,Boolean is_tech_layout, Long tempId, JSONArray segments,JSONObject udfFields) throws Exception{
		
		JSONArray new_segment_fields = new JSONArray();
		String db_field_name = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		
		// Permissions are looked up by template name, not by tempId.
		DataObject tempDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(reqTempForm.getTempName());
		for(int j = 0; j < segments.length(); j++){
			JSONObject segment = segments.getJSONObject(j);
			int col_count = segment.getInt("column_count");
			// A single-column section gives each field the full width of 2; otherwise a field
			// spans 1 column unless it sets its own size.
			int col_size = (col_count == 1) ?  2 : 1; 
			
			JSONArray sec_fields = segment.getJSONArray("fields");
			if(sec_fields.length() <= 0){
				// Removing the segment shifts later ones down, so j is stepped back to visit the
				// one now at this index.
				segments.remove(j);
				j--;
			}
			for(int k = 0 ; k < sec_fields.length() ; k++){
				
				Boolean isExceptionField = false;
				Boolean fieldNotAllowed = false;
				JSONObject per_field = sec_fields.getJSONObject(k);
				String fieldName  = per_field.getString("name");
				db_field_name = fieldName;
				
				if(fieldName.equals("asset") && ServiceDeskUtil.getInstance().getLicenseType().equals("Standard")){
					sec_fields.remove(k);
					// Stepping k back keeps the field that moved into this index from being
					// skipped.
					k--;
				}
				
				if(!licenseCheckForFields(fieldName)){
					fieldNotAllowed = true;
				}
				if(!fieldNotAllowed){//here if the field is not allowed their field permissions are not considered
					if(formCustomizerFieldMap.containsKey(fieldName)){
						db_field_name = formCustomizerFieldMap.get(fieldName);
					}
					
					if(reqTempForm.getTemplateType() && (fieldName.equals("editor") || fieldName.equals("approvers"))){
						isExceptionField = true;
					}
					if(fieldName.equals("email_ids_to_notify")){
						isExceptionField = true;
					}
					
					// Fields are matched on their customizer name, which differs from the API name
					// for entries in formCustomizerFieldMap.
					Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), db_field_name, 0,false);
					Row fieldRow = tempDO.getRow("Form_Customizer", crit);
					if(fieldRow!=null){
						Boolean mandatory = (Boolean)fieldRow.get("MANDATORY");
						Boolean is_editable = (Boolean)fieldRow.get("EDIT");
						Boolean is_viewable = (Boolean)fieldRow.get("VIEWABLE");
						Object default_value = (String)fieldRow.get("DEFAULT_VALUE");
						String help_text = (String)fieldRow.get("HELP_TEXT");
						
						if(help_text != null && !help_text.equals("")){
							per_field.put("help_text", help_text);
						}
						
						// Subject and requester name stay mandatory whatever the customizer row
						// says.
						mandatory = (!fieldName.equals("subject") && !fieldName.equals("requester_name") ? mandatory.booleanValue() : true ) ;
						
						per_field.put("mandatory",mandatory);
						per_field.put("requester_can_edit",is_editable);
						
						if(is_tech_layout){
							per_field.put("requester_can_view",is_viewable);
							// Only fields outside the system, mandatory and customizer maps, and
							// not exception fields, get their static default collected into
							// udfFields.
							if(!systemFieldToTableMap.containsKey(fieldName) && !mandatoryFields.contains(fieldName) && !formCustomizerFieldMap.containsKey(fieldName) && !isExceptionField){
								// Date defaults are stored as epoch milliseconds and shown in the
								// current user's format; a non-numeric value throws
								// NumberFormatException out of this method.
								if (fieldName.contains("date") && default_value != null){
									JSONObject defValue = new JSONObject();
									defValue.put("value", default_value);
									defValue.put("display_value", ServiceDeskUtil.getTimeAsString(userId, new Long(default_value.toString()), "-"));
									udfFields.put(fieldName, defValue); // UDF Static Default value is stored here
								}else{
									udfFields.put(fieldName, default_value); // UDF Static Default value is stored here
								}
							}
						}
						
						//Default position size for fields that have none
						JSONObject position = per_field.getJSONObject("position");
						if(!position.has("row_size")){
							position.put("row_size", 1);
						}
						if(!position.has("col_size")){
							if(fieldName.equals("description") || fieldName.equals("subject")){
								col_size = 2;
							}
							position.put("col_size", col_size);
						}
					}
					else{
						// With no customizer row, subject and status are mandatory, description is
						// optional, and all three stay editable; asset and requester name are kept
						// as they are, and every other field is removed.
						if(fieldName.equals("subject") || fieldName.equals("description") || fieldName.equals("status")){
							boolean mandatory = (!fieldName.equals("description") ? true : false);
							
							per_field.put("mandatory", mandatory);
							per_field.put("requester_can_edit",true);
							if(is_tech_layout){
								per_field.put("requester_can_view",true);
							}
						}else if(!fieldName.equals("asset") && !fieldName.equals("requester_name")){
							fieldNotAllowed = true;
							isUDFDeleted = true;
						}
					}
				}
				
				if(fieldNotAllowed){
					sec_fields.remove(k);
					// Same index rule as for segments; when this removal empties the section, the
					// section is dropped too and the inner loop then ends.
					k--;
					if(sec_fields.length() <= 0){
						segments.remove(j);
						j--;
					}
				}
			}
		}
	}
	
	
	public Boolean licenseCheckForFields(String field_name) throws Exception{
		String license = ServiceDeskUtil.getInstance().getLicenseType();
		// A field is refused only under the Standard license and only when it is in the restricted
		// list.
		if(license.equals("Standard") && licenseRestrictedFields.contains(field_name)){
			return false;
		}
		return true;
	}
	
	
	public JSONObject getResourceLayoutDetails(RequestTemplateForm reqTempForm,Long tempId){
		
		// The form must be a ServiceTemplateForm; this cast sits outside the try, so a
		// ClassCastException reaches the caller.
		int resource_view = ((ServiceTemplateForm)reqTempForm).getResourceView();
		Boolean relative_view = (resource_view == 1) ? true : false;
		Boolean prev_res_expendable = false;
		Boolean curr_res_expendable = false;
		
		JSONObject resource_layout = new JSONObject();
		
		try{
		// getResourceDO returns null when loading fails; the exception that follows is caught
		// below and the layout comes back with no sections.
		DataObject resDO = getResourceDO(tempId);
		DataObject quesDO = ServiceCatalogUtil.getInstance().getQuestionDO();
		Iterator itr = resDO.getRows("CatalogResource");
			JSONArray resources = new JSONArray();
			
			int row = 0;
			// Starting at column 2 makes the first resource open row 1 in column 1.
			int col = 2;
				
				while(itr.hasNext()){
					Row resRow = (Row)itr.next();
					Long resId = (Long)resRow.get("UID");
					String resName = (String)resRow.get("TITLE");
					String description = (String)resRow.get("DESCRIPTION");
					Integer res_col = (Integer)resRow.get("RESOURCE_COLUMN");
					Integer res_order = (Integer)resRow.get("RESOURCE_ORDER");
					Boolean is_expendable = (Boolean)resRow.get("IS_EXPENDABLE");
					curr_res_expendable = is_expendable;
					
					JSONObject resource = new JSONObject();
					JSONObject position = new JSONObject();
					
					if(relative_view){
						
						// In relative view, positions are recomputed: non-expendable resources
						// fill two columns per row, while an expendable resource takes its own row
						// and forces the next resource onto a new row. For example, A, B,
						// C(expendable), D and E land at (1,1), (1,2), (2,1), (3,1) and (3,2).
						if(curr_res_expendable || prev_res_expendable){
							row++;
							col = 1;
						}else if(col == 2){
							row++;
							col = 1;
						}else if(col == 1){
							col++;
						}
						
						res_order = row;
						res_col = col;
						prev_res_expendable = curr_res_expendable;
					}
					
					position.put("row", res_order);
					position.put("col", res_col);
					
					resource.put("name", "res_"+resId);
					resource.put("position", position);
					resource.put("is_expandable", is_expendable);
						
						JSONArray questions = new JSONArray();
					
					Criteria crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, 0);
					Iterator qnItr = resDO.getRows("Resource_Question",crit);
					while(qnItr.hasNext()){
						Row resQnRow = (Row)qnItr.next();
						Long qnId = (Long)resQnRow.get("QUESTIONID");
						Boolean mandatory = (Boolean)resQnRow.get("MANDATORY");
						Long mappingId = (Long)resQnRow.get("UID");
						Integer question_column = (Integer)resQnRow.get("QUESTION_COLUMN");
						Integer question_order = (Integer)resQnRow.get("QUESTION_ORDER");
						
						JSONObject question = new JSONObject();
						question.put("mandatory", mandatory);
							JSONObject positionObj = new JSONObject();
							positionObj.put("row", question_order);
							positionObj.put("col", question_column);
						question.put("position", positionObj);
						
						Criteria qnCrit = new Criteria(Column.getColumn("Questions", "QUESTIONID"), qnId, 0);
						String answerType = (String)quesDO.getValue("Questions", "TYPE", qnCrit);
						
						// The API key of a question depends on its answer type as well as its id.
						String question_api_key = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qnId);
						question.put("name", question_api_key);
						
						questions.put(question);
					}
					resource.put("fields", questions);
					resources.put(resource);
				}
			resource_layout.put("sections", resources); 
			resource_layout.put("resource_view",resource_view);
			resource_layout.put("name","resource_layout");
		}catch(Exception e){
			e.printStackTrace();
					}
		
		return resource_layout;
				}

	public DataObject getResourceDO(Long tempId){
		DataObject resDO = null;
		try{
			resDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(tempId);
		}catch(Exception e){
			e.printStackTrace();
		}
		return resDO;
	}
	
	/**
	 * this method will return the DO having request template details
	 * @param tempId
	 * @return DO
	 * @throws Exception
	 */
	public DataObject getReqTemplateDO(Long tempId) throws Exception{
		DataObject tempDO = null;
		try{
			final ArrayList requestTemplateTableNames = new ArrayList(3);
			requestTemplateTableNames.add("RequestTemplate_List");
			requestTemplateTableNames.add("RequestTemplate_Fields");
			requestTemplateTableNames.add("Template_Customization");
			requestTemplateTableNames.add("ServiceTemplate_Cost");
			String cacheName = "REQUEST_TEMPLATE_DETAILS" + tempId.toString();
			logger.log(Level.FINE, "getting templateFieldDetails from cache " + cacheName);
			tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames,false);
			// The query runs when the cache has no entry, an empty one, or one without the main
			// template table, and its result replaces the entry.
			if (tempDO == null || tempDO.isEmpty() || !tempDO.containsTable("RequestTemplate_List")) {
				
				SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
				// Join type 1 is a left join, so a template with no field, customization or cost
				// rows is still returned.
				Join tempFields_join = new Join("RequestTemplate_List", "RequestTemplate_Fields", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, 1);
				Join fieldIndex_Join = new Join("RequestTemplate_List", "Template_Customization", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, 1);
				Join serviceCostJoin = new Join("RequestTemplate_List", "ServiceTemplate_Cost", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, 1);
				
				reqTempSql.addJoin(tempFields_join);
				reqTempSql.addJoin(fieldIndex_Join);
				reqTempSql.addJoin(serviceCostJoin);
				reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
				reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
				reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));
				reqTempSql.addSelectColumn(Column.getColumn("ServiceTemplate_Cost", "*"));
			
				Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, 0);
				reqTempSql.setCriteria(crit);
				tempDO = DataAccessUtil.getInstance().get(reqTempSql);
				
				CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateTableNames);
			}
			logger.log(Level.FINE, "getRequestTemplate >> added DO " + tempDO);
		} catch (Exception e) {
			e.printStackTrace();
				}
		// Callers get a clone rather than the cached instance. If the lookup failed before tempDO
		// was set, this line throws NullPointerException.
		return (DataObject) tempDO.clone();
			}
	
	/**
	 * formats request template DO to JSON for representation and returns it
	 * @param reqTempForm
	 * @param tempDO
	 * @param tempId
	 * @return JSONObject
	 */
	public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm,DataObject tempDO,Long tempId){
		
		JSONObject templateJSON = new JSONObject();
		try{
					Row tempRow = tempDO.getRow("RequestTemplate_List");
			Long created_By = (Long)tempRow.get("CREATEDBY");
			Long created_time = (Long)tempRow.get("CREATEDTIME");
			String tempName = (String)tempRow.get("TEMPLATENAME");
			String comments = (String)tempRow.get("COMMENTS");
			Boolean isCatalog = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
			Boolean showToRequester = (Boolean)tempRow.get("SHOWTOREQUESTER");
			Boolean is_deleted = (Boolean)tempRow.get("ISDELETED");
			
			// A null RESOURCE_VIEW fails on unboxing and ends the method through the catch with
			// most keys unset.
			int resource_view = (Integer)tempRow.get("RESOURCE_VIEW");
			
			reqTempForm.setTemplateId(tempId);
			reqTempForm.setTempName(tempName);
			reqTempForm.setTemplateType(isCatalog);
			reqTempForm.setShowToRequester(showToRequester);
			
			// Service templates require the form to be a ServiceTemplateForm for this cast to
			// succeed.
			if(isCatalog){
				((ServiceTemplateForm)reqTempForm).setResourceView(resource_view);
			}
			
			Long servId = (Long)tempRow.get("PARENT_SERVICE");
			Long slaId = (Long)tempRow.get("SLAID");
			Boolean notify_approver = (Boolean)tempRow.get("AUTOAPPROVAL");
			Boolean all_should_approve = (Boolean)tempRow.get("ALLSHOULDAPPROVE");
			Boolean first_response = (Boolean)tempRow.get("FIRSTRESPONSE");
			Boolean assign_tech_after_approve = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
			Boolean trigger_task_on_create = (Boolean) tempRow.get("TRIGGERTASKONCREATE");
			Boolean trigger_task_on_approve = (Boolean) tempRow.get("TRIGGERTASKONAPPROVE");
			Boolean assign_tech_if_approved = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
			
			Boolean has_user_group = (Boolean)tempRow.get("HAS_USER_GROUP");
			Boolean has_group = (Boolean)tempRow.get("HAS_GROUP");
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String status = (String) tempRow.get("STATUS");
			// Only the status ACTIVE counts as enabled.
			Boolean is_enabled = status.equals("ACTIVE") ? true : false;
			String help_text = (String) tempRow.get("HELP_TEXT");
			String technician_help_text = (String) tempRow.get("TECHNICIAN_HELP_TEXT");
			
			JSONArray groupJSON = new JSONArray();
			if(has_group){
				TreeMap selectedGroups = TemplateToGroupUtil.getInstance().getSelectedGroupsList(tempId);
					groupJSON = convertTreeMapToJSONArray(selectedGroups);
				
			}
			templateJSON.put("support_groups", groupJSON);
			
			JSONArray usergroupJSON = new JSONArray();
			if(has_user_group){
				String module  = isCatalog ? "ServiceCatalog": "RequestTemplate";
				TreeMap userGroups =  UserGroupUtil.getInstance().getSelectedUserGroupsList(tempId,module);
				usergroupJSON = convertTreeMapToJSONArray(userGroups);
			}
			templateJSON.put("user_groups",usergroupJSON);
			
			JSONObject userObj = new JSONObject();
			userObj.put("id",created_By);
			userObj.put("name", ServiceDeskUtil.getInstance().getUserName(created_By));
			
			JSONObject createdTimeObj = new JSONObject();
			createdTimeObj.put("value",created_time);
			createdTimeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, created_time, "-"));
			
			templateJSON.put("id",tempId);
			templateJSON.put("name",tempName);
			templateJSON.put("description",comments);
			templateJSON.put("is_service_template",isCatalog);
			templateJSON.put("show_to_requester",showToRequester);
			templateJSON.put("created_by",userObj);
			templateJSON.put("created_time",createdTimeObj);
			templateJSON.put("inactive",is_deleted);
			templateJSON.put("is_enabled",is_enabled);
			
			if(tempRow.get("IMAGE") != null){
				templateJSON.put("template_image","../custom/templateicons/"+(String) tempRow.get("IMAGE"));
			}
			
			
			if(help_text != null && !help_text.equals("")){
				templateJSON.put("help_text", help_text);
			}
			if(technician_help_text != null && !technician_help_text.equals("")){
				templateJSON.put("technician_help_text", technician_help_text);
			}
			
			JSONObject servCatIdObj = new JSONObject();
			if(servId != null){
				servCatIdObj.put("id",servId);
				String servCatName = ServiceCatalogUtil.getInstance().getServiceName(servId);
				String servCatDesc = ServiceCatalogUtil.getInstance().getServiceDescription(servId);
				
				servCatIdObj.put("name",servCatName);
				servCatIdObj.put("description",servCatDesc);
			}
			templateJSON.put("service_category",servCatIdObj);
		
			JSONObject taskConf = new JSONObject();
			taskConf.put("trigger_after_creation", trigger_task_on_create);
			taskConf.put("trigger_after_approval", trigger_task_on_approve);
			templateJSON.put("task_configurations", taskConf);
			
			JSONObject approvalConf = new JSONObject();
			
			// SLA, cost and approval notification settings are sent only for service templates.
			if(isCatalog){
				JSONObject slaObj = null;
				if(slaId != null){
					slaObj = new JSONObject();
					slaObj.put("id",slaId);
					slaObj.put("name",WorkOrderUtil.getInstance().getSLAName(slaId));
				}
				templateJSON.put("sla",slaObj);
				
				approvalConf.put("assign_tech_after_approve",assign_tech_after_approve);
				
				approvalConf.put("approval_notification_on_create",notify_approver);
				approvalConf.put("all_should_approve",all_should_approve);
				approvalConf.put("any_one_can_approve",first_response);
				
				Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
				JSONObject costInfo = new JSONObject();
				// Without a cost row, cost is reported as disabled, with empty comments and 0.0.
				if(serviceCostRow!=null){
					templateJSON.put("is_cost_enabled",true);
					costInfo.put("cost_comments",serviceCostRow.get("ADDITIONALCOMMENTS"));
					costInfo.put("service_cost",serviceCostRow.get("TEMPLATECOST"));
					
				}else{
					templateJSON.put("is_cost_enabled",false);
					costInfo.put("cost_comments","");
					costInfo.put("service_cost",0.0);
				}
				templateJSON.put("cost_details", costInfo);
				
			}else{//request template will not display these information
				approvalConf.put("all_should_approve",all_should_approve);
				approvalConf.put("any_one_can_approve",first_response);
			}
			
			//As Default Service Item will not have cost set as false and empty string for comments and 0.0 for cost
			if("Default Service Item".equals(tempName)){
				JSONObject costInfo = new JSONObject();
				templateJSON.put("is_cost_enabled", false);
				costInfo.put("cost_comments", "");
				costInfo.put("service_cost", 0.0);
				templateJSON.put("cost_details", costInfo);
			}
			
			Long lifeCycleId = LifeCycleUtil.getInstance("request").getLifeCycleForTemplate(tempId);
			if(lifeCycleId!=null){
				JSONArray partialDetailsArr = LifeCycleUtil.getInstance("request").getLifeCyclePartialDetails(new Long[]{lifeCycleId},true);
				// Only the first entry of the lifecycle details is sent; an empty result leaves
				// the key out.
				if(partialDetailsArr.length()>0){
					templateJSON.put("lifecycle",partialDetailsArr.getJSONObject(0));
		}
			}
			
			templateJSON.put("approval_configurations",approvalConf);
			
			
			logger.log(Level.FINE, "getRequestTemplate Details:"+tempDO);
		}catch(Exception e){
			e.printStackTrace();
	}
		return templateJSON; 
	}
}
