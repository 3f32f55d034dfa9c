package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil 
{
	public JSONObject getTemplateFieldsJSON(Long templateId,String mode,String userType)
	{
		JSONObject templateFieldsJson = null;
		try
		{
			String cacheName = getTemplateFieldsCacheName(userType, mode);
			ArrayList tableNames = new ArrayList();//No I18N
			tableNames.add("Form_Customizer");
			tableNames.add("ColumnAliases");
			tableNames.add("CatalogResource");
			tableNames.add("Resource_Question");
			tableNames.add("SiteDefinition");//No I18N
			templateFieldsJson = (JSONObject)CacheUtil.getFromLRUCache(cacheName,templateId);
			if(templateFieldsJson == null || templateFieldsJson.length() == 0){
			// The lookup is repeated inside the lock so that only one thread per instance builds
			// the entry; threads that waited then find it in the cache. A cached but empty object
			// counts as a miss and is rebuilt.
			synchronized(this)
			{
				templateFieldsJson = (JSONObject)CacheUtil.getFromLRUCache(cacheName,templateId);
				if(templateFieldsJson == null || templateFieldsJson.length() == 0){
				templateFieldsJson = new JSONObject();
				JSONArray fieldsArray = new JSONArray();
				String templateName 		= getTemplateName(templateId);
				DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
				Boolean isCatalogTemplate 	= ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
				HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
				// A user-defined field whose lower-cased alias equals a default key replaces that
				// default.
				allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));
				int position = 0;
				if(formCustomizerDO.containsTable("Form_Customizer")){
					Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");//No i18n
					//Odd template positions are renumbered as odd positions and even ones as even positions
					int oddPos = 1;//Next position for fields with an odd template position
					int evenPos = 0;//Next position for fields with an even template position
					while(formCustIter.hasNext()){
						Row formCustRow = (Row) formCustIter.next();
						String fieldName = (String) formCustRow.get("FIELD_NAME");//No i18n
						// Map keys are lower case, so FIELD_NAME is matched without regard to
						// case. Rows with no matching default or user-defined field are dropped,
						// and defaults with no row never reach the result.
						JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
						if(fieldJSON != null){
							String fieldLabel = fieldJSON.getString("field_name");
							fieldJSON.put("requester_can_set",formCustRow.get("EDIT"));//No i18n
							fieldJSON.put("requester_can_view",formCustRow.get("VIEWABLE"));//No i18n
							fieldJSON.put("is_mandatory",formCustRow.get("MANDATORY"));//No i18n
							int templatePos = 0;
							// Technicians, and anyone in view mode, get the technician layout
							// order; everyone else gets the requester order.
							if(userType.equals("Technician") || mode.equals("view")){//No i18n
								templatePos = (Integer)formCustRow.get("INDEX_TECH");//No i18n
							}
							else{
								templatePos = (Integer)formCustRow.get("INDEX_REQ");//No i18n
							}
							// Only rows whose FIELD_NAME is exactly "subject" or "description"
							// skip the counters, so those two fields get no position.
							if(!"subject".equals(fieldName) && !"description".equals(fieldName)){//No i18n
								if((templatePos%2) == 0){
									fieldJSON.put("position",evenPos);//No i18n
									evenPos +=2;
								}
								else{
									fieldJSON.put("position",oddPos);//No i18n
									oddPos+=2;
								}
							}
							// The field is stored under its field_name, not its map key, so the
							// "title" entry ends up under "subject".
							templateFieldsJson.put(fieldJSON.getString("field_name"),fieldJSON);//No i18n
						}
				   }
				   // The extra fields start after the highest position handed out. For example,
				   // three even rows and one odd row leave evenPos at 6 and oddPos at 3, so
				   // position is 5. With no Form_Customizer rows, both counters stay at their
				   // start values and position is 0.
				   position = (oddPos > evenPos ? oddPos : evenPos)-1;
				}
				// Extra fields are added after the customised ones so their positions continue
				// from the computed start.
				addRequestExtraFields(userType,templateFieldsJson,position, isCatalogTemplate, mode);
				JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
				// Resources are only added for catalog templates whose "resources" array is
				// non-empty.
				if(isCatalogTemplate && catalogResources.getJSONArray("resources").length()>0){//No i18n
					addResourceInfo(catalogResources, templateFieldsJson);
				}
				
				CacheUtil.addToLRUCache(cacheName,templateId,templateFieldsJson,tableNames);
				}
			}
		  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The result is re-parsed from its text so callers get their own copy and cannot change
		// the object held in the cache.
		return new JSONObject(templateFieldsJson.toString());
	}
	
	
	/**
	 * Keys are lower-case names matched against Form_Customizer FIELD_NAME. Which entries exist
	 * depends on sites, the problem module and whether the template is a catalog template.
	 */
	private HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception{
		HashMap defaultFields = new HashMap();
		defaultFields.put("status", new JSONObject().put("field_name","status").put("label","sdp.requests.common.status").put("display_type","pick_list").put("fafr_key","STATUS"));//No i18n
		defaultFields.put("mode", new JSONObject().put("field_name","mode").put("label","sdp.requests.common.mode").put("display_type","pick_list").put("fafr_key","MODE"));//No i18n
		defaultFields.put("level", new JSONObject().put("field_name","level").put("label","sdp.requests.common.level").put("display_type","pick_list").put("fafr_key","LEVEL"));//No i18n
		defaultFields.put("priority", new JSONObject().put("field_name","priority").put("label","sdp.requests.common.priority").put("display_type","pick_list").put("fafr_key","PRIORITY"));//No i18n
		defaultFields.put("technician", new JSONObject().put("field_name","technician").put("label","sdp.requests.common.technician").put("display_type","pick_list").put("fafr_key","TECHNICIAN"));//No i18n
		defaultFields.put("group", new JSONObject().put("field_name","group").put("label","sdp.requests.common.queue").put("display_type","pick_list").put("fafr_key","GROUP"));//No i18n
		defaultFields.put("category", new JSONObject().put("field_name","category").put("label","sdp.requests.common.category").put("display_type","pick_list").put("fafr_key","CATEGORY"));//No i18n
		defaultFields.put("subcategory", new JSONObject().put("field_name","subcategory").put("label","sdp.common.subcategory").put("display_type","pick_list").put("fafr_key","SUBCATEGORY"));//No i18n
		defaultFields.put("item", new JSONObject().put("field_name","item").put("label","sdp.common.item").put("display_type","pick_list").put("fafr_key","ITEM"));//No i18n
        // The site field is offered only when at least one site exists.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
            defaultFields.put("site", new JSONObject().put("field_name", "site").put("label", "sdp.requests.common.site").put("display_type", "pick_list").put("fafr_key", "SITE"));//No i18n
        }
		defaultFields.put("description", new JSONObject().put("field_name","description").put("label","sdp.requests.common.desc").put("display_type","text_area").put("fafr_key","DESCRIPTION"));//No i18n
		defaultFields.put("title", new JSONObject().put("field_name","subject").put("label","sdp.requests.common.title").put("display_type","single_line").put("fafr_key","SUBJECT"));//No i18n
		defaultFields.put("emailcc", new JSONObject().put("field_name","email_ids_to_notify").put("label","sdp.requests.newrequest.emailcc").put("display_type","multi_select").put("fafr_key","EMAILCC"));//No i18n
		
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
			defaultFields.put("requesttype", new JSONObject().put("field_name","request_type").put("label","sdp.requests.common.requesttype").put("display_type","pick_list").put("fafr_key","REQUESTTYPE"));//No i18n
			defaultFields.put("impact", new JSONObject().put("field_name","impact").put("label","sdp.problem.impact").put("display_type","pick_list").put("fafr_key","IMPACT"));//No i18n
			defaultFields.put("impactdetails", new JSONObject().put("field_name","impact_details").put("label","sdp.problem.impactdetails").put("display_type","multi_line").put("fafr_key","IMPACTDETAILS"));//No i18n
			defaultFields.put("urgency", new JSONObject().put("field_name","urgency").put("label","sdp.itil.common.urgency").put("display_type","pick_list").put("fafr_key","URGENCY"));//No i18n
		}
		// Catalog templates get editor and approvers instead of the service picker; the service
		// field is added later by addRequestExtraFields.
		if(!isCatalogTemplate){
			defaultFields.put("service", new JSONObject().put("field_name","service_category").put("label","sdp.request.serviceaffected").put("display_type","pick_list").put("fafr_key","SERVICECATEGORY"));//No i18n
		}
		else{
			defaultFields.put("editor", new JSONObject().put("field_name","editor").put("label","sdp.requests.newrequest.editor").put("display_type","Label").put("fafr_key","EDITOR"));//No i18n
			defaultFields.put("approvers", new JSONObject().put("field_name","service_approvers").put("label","sdp.requests.newrequest.approvers").put("display_type","multi_select").put("fafr_key",""));//No i18n
		}
		return defaultFields;
	}
	/**
	 * Returns user-defined fields keyed by lower-cased alias. A later table overwrites an earlier
	 * one with the same alias. On an exception, whatever was gathered so far is returned.
	 */
	private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate){
		HashMap udfFields = new HashMap();
		try{
			ArrayList udfTableNames = new ArrayList();
			udfTableNames.add("WorkOrder_Fields");//No i18n
			udfTableNames.add("WorkOrder_Multi_Fields");//No i18n
			// Catalog templates also read the shared catalog fields and the table of their parent
			// service.
			if(isCatalogTemplate){
				udfTableNames.add("ServiceCatalog_Fields");//No i18n
				Long serviceId = getParentService(templateId);
				udfTableNames.add(ServiceCatalogUtil.getInstance().getServiceTable(serviceId));//No i18n
			}
			for(int i=0;i<udfTableNames.size();i++){
				DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO((String)udfTableNames.get(i));//No i18n
				if(udfDO!=null){
					Iterator udfIter  = udfDO.getRows("ColumnAliases");//No i18n
					while(udfIter.hasNext()){
						Row udfRow = (Row)udfIter.next();
						Boolean isCommon = (Boolean)udfRow.get("IS_COMMON");//No i18n
						// For catalog templates, WorkOrder tables contribute only their common
						// fields; catalog tables contribute all of theirs.
						if(isCatalogTemplate && udfTableNames.get(i).toString().startsWith("WorkOrder")){//No i18n
							if(!isCommon){//Only common WorkOrder fields are taken for catalog templates
								continue;
							}
						}
						Long columnAliasID = (Long)udfRow.get("COLUMNALIASESID");//No i18n
						String columnName = (String)udfRow.get("COLUMNNAME");//No i18n
						String aliasName = (String)udfRow.get("ALIASNAME");//No i18n
						String fieldType =(String)udfRow.get("FIELD_TYPE");//No i18n
						String tableName = (String)udfRow.get("TABLENAME");//No i18n
						// A trailing " Field" is removed before mapping. For example, "Pick List
						// Field" becomes "Pick List" and then "pick_list". The check is "> 0", so
						// a type that starts with " Field" is left unchanged.
						if(fieldType.indexOf(" Field") > 0){
							fieldType = fieldType.substring(0,fieldType.indexOf(" Field"));
						}
						JSONObject fieldJSON = new JSONObject();
						fieldJSON.put("field_name",getDynamicFieldName(fieldType, columnAliasID));//No i18n
						fieldJSON.put("label",aliasName);//No i18n
						fieldJSON.put("display_type",getFieldType(fieldType));//No i18n
						fieldJSON.put("fafr_key",tableName+"_"+columnName);//No i18n
						udfFields.put(aliasName.toLowerCase(), fieldJSON); 
					} 
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return udfFields;
	}
	/**
	 * Each field added here takes the next position in the order written, so adding or moving a
	 * field shifts every later one. An exception stops the additions part way through.
	 */
	private void addRequestExtraFields(String userType, JSONObject fieldsJSON, Integer position, Boolean isCatalogTemplate, String mode){
		try{
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				fieldsJSON.put("assets", new JSONObject().put("field_name","assets").put("label","sdp.helpdesk.common.cis").put("display_type","multi_select").put("position",position++).put("is_mandatory", false).put("requester_can_set",true).put("requester_can_view",true));//No i18n
			}
			fieldsJSON.put("created_by", new JSONObject().put("field_name","created_by").put("label","sdp.requests.viewrequest.createdby").put("display_type","Label").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("department", new JSONObject().put("field_name","department").put("label","sdp.requests.common.dept").put("display_type","Label").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			if(userType.equals("Technician")){
				fieldsJSON.put("sla", new JSONObject().put("field_name","sla").put("label","sdp.admin.sla.title").put("display_type","Label").put("fafr_key","SLA").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
			}
			if(isCatalogTemplate){
				fieldsJSON.put("service_category", new JSONObject().put("field_name","service_category").put("label","sdp.request.serviceaffected").put("display_type","service").put("fafr_key","SERVICECATEGORY").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			}
			fieldsJSON.put("template", new JSONObject().put("field_name","template").put("label","sdp.admin.requesttemplate.template").put("display_type","Label").put("fafr_key","TEMPLATE").put("position",position++).put("is_mandatory", false).put("requester_can_set",true).put("requester_can_view",true));//No i18n
			fieldsJSON.put("created_time", new JSONObject().put("field_name","created_time").put("label","sdp.requests.common.createddate").put("display_type","datetime").put("fafr_key","CREATEDDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("responded_time", new JSONObject().put("field_name","responded_time").put("label","sdp.requests.newrequest.respondeddate").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("due_by_time", new JSONObject().put("field_name","due_by_time").put("label","sdp.requests.newrequest.duebydate").put("display_type","datetime").put("fafr_key","DUEBYDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("resolved_time", new JSONObject().put("field_name","resolved_time").put("label","sdp.requests.viewrequest.resolveddate").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("completed_time", new JSONObject().put("field_name","completed_time").put("label","sdp.requests.viewrequest.completeddate").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("time_elapsed", new JSONObject().put("field_name","time_elapsed").put("label","sdp.reportcols.mod1.timespent").put("display_type","Label").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			if("Technician".equals(userType)){
				fieldsJSON.put("first_response_due_by_time", new JSONObject().put("field_name","first_response_due_by_time").put("label","sdp.request.details.responsetime").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
				fieldsJSON.put("closure_code", new JSONObject().put("field_name","closure_code").put("label","sdp.request.closurecode").put("display_type","pick_list").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
				fieldsJSON.put("closure_comments", new JSONObject().put("field_name","closure_comments").put("label","sdp.request.closurecomments").put("display_type","multi_line").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
			}
			if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
			fieldsJSON.put("last_updated_time", new JSONObject().put("field_name","last_updated_time").put("label","sdp.requests.common.lastUpdateTime").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			}
			if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
				// Resolution gets no position.
				fieldsJSON.put("resolution", new JSONObject().put("field_name","resolution").put("label","sdp.requests.viewrequest.resolution").put("display_type","text_area").put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
				
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * Each resource becomes one field named res_<id>, and its questions are nested inside it under
	 * per-question keys.
	 */
	private void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON){
			try {
					if(catalogResources.has("resources")){
						JSONArray resourcesArray = catalogResources.getJSONArray("resources");
						Hashtable componentHash = AssetUtil.getInstance().getAllComponentType();
						for(int i=0;i<resourcesArray.length();i++){
							JSONObject resourcesJSON = resourcesArray.getJSONObject(i);
							Long resourceID = resourcesJSON.getLong("id");
							Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");
							JSONObject resJson = new JSONObject();
							resJson.put("field_name","res_"+resourceID);//No i18n
							resJson.put("label", resourcesJSON.getString("title"));//No i18n
							resJson.put("description", resourcesJSON.getString("description"));//No i18n
							JSONArray questionsArray = resourcesJSON.getJSONArray("questions");
							for(int j=0;j<questionsArray.length();j++){
								JSONObject questionJson = questionsArray.getJSONObject(j);
								JSONObject quesJSON = new JSONObject();
								String name = questionJson.getString("question");
								String fieldType = questionJson.getString("answerType");
								Long quesId=questionJson.getLong("qid");
								Long row = questionJson.getLong("quesorder");
								Long col = questionJson.getLong("quescolumn");
								String referenceBy = questionJson.getString("referenceBy");
								// A referenceBy of "0" means no product type. Any other value is
								// parsed as a Long and its name is looked up in the component type
								// table.
								if(referenceBy.equals("0")){//No i18n
									quesJSON.put("product_type",JSONObject.NULL);//No i18n
								}
								else{
									JSONObject prodType = new JSONObject();
									prodType.put("id", referenceBy);//No i18n
									prodType.put("name", componentHash.get(new Long(referenceBy)));//No i18n
									quesJSON.put("product_type",prodType);//No i18n
								}
								quesJSON.put("label", name);//No i18n
								quesJSON.put("display_type", getFieldType(fieldType));//No i18n
								quesJSON.put("row_id",row);//No i18n
								quesJSON.put("column_id",col);//No i18n
								quesJSON.put("fafr_key",("RES_"+resourceID+"_QUS_"+quesId));//No i18n
								resJson.put(getResourceQuestionKey(fieldType, quesId),quesJSON);
							}
							// The resource position comes from resorder, not from the running
							// position counter.
							resJson.put("position", resourcesJSON.getLong("resorder"));//No i18n
							// Expendable resources span two columns; all others span one.
							if(isexpendable){
								resJson.put("colspan", new Long(2));//No i18n
							}
							else{
								resJson.put("colspan", new Long(1));//No i18n
							}
							fieldsJSON.put(resJson.getString("field_name"),resJson);//No i18n
						}	
					
					}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}	
    		
    	
    }
    /**
     * Maps a field type name to a display type. Matching ignores case and uses prefixes, so "Multi
     * Line" gives "multi_line" and "MultiSelect" gives "multi_select". A type that matches nothing
     * is returned lower-cased, for example "Email" gives "email".
     */
    public String getFieldType(String fieldType){
    	fieldType = fieldType.toLowerCase();
    	if(fieldType.startsWith("single") || fieldType.equals("text")){//No i18n
    		return "single_line";//No i18n
    	}
    	else if(fieldType.startsWith("multi line")){//No i18n
    		return "multi_line";//No i18n
    	}
    	else if(fieldType.startsWith("pick") || fieldType.equals("select")){//No i18n
    		return "pick_list";//No i18n
    	}
    	else if(fieldType.startsWith("multiselect")){//No i18n
    		return "multi_select";//No i18n
    	}
    	else if(fieldType.startsWith("numeric")){//No i18n
    		return "numeric";//No i18n
    	}
    	else if(fieldType.startsWith("date")){//No i18n
    		return "datetime";//No i18n
    	}
    	else if(fieldType.startsWith("decimal")){//No i18n
    		return "decimal";//No i18n
    	}
    	else if(fieldType.startsWith("checkbox")){//No i18n
    		return "check_box";//No i18n
    	}
    	else if(fieldType.startsWith("simple")){//No i18n
    		return "simple_question";//No i18n
    	}
    	return fieldType;
    }
    /**
     * Returns the id of the first ColumnAliases row whose COLUMNNAME matches. Returns null when
     * there is no data object, no such table, no matching row, or when an exception occurs.
     */
    public Long getColumnAliasId(String tableName, String columnName){
    	Long columnAliasId  = null;
    	try{
    		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
    		if(udfDO!=null && udfDO.containsTable("ColumnAliases")){//No i18n
    		  Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), columnName, 0);//No i18n
		      Row udfRow = udfDO.getRow("ColumnAliases",columnCriteria);//No i18n
		      if(udfRow!=null){
				columnAliasId = (Long) udfRow.get("COLUMNALIASESID");//No i18n
		      }
    	  }
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return columnAliasId;
    }
}
