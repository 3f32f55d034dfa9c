package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /**
     * resOrder is a JSON array. For view "2", element 0 holds rows shaped [id, flag, column1,
     * column2]. For any other view, elements 0 and 1 are the two grids. If parsing fails, or
     * viewType is null, the error is logged and the array built so far is returned.
     */
    public JSONArray handleResourceViewToggling(String viewType, String resOrder){
		
		JSONArray resJSON = null;
		JSONArray outputResource = new JSONArray();
		
		try{
			
			resJSON = new JSONArray(resOrder);
			logger.log(Level.FINE, "handleResourceViewToggling >>> resJSON:: "+resJSON );
			
			if(!viewType.equalsIgnoreCase("2")) {
				
				JSONArray grid1 = (JSONArray)resJSON.get(0);
				JSONArray grid2 =  (JSONArray)resJSON.get(1);
				
				int grid1Len = grid1.length();
				int grid2Len = grid2.length();
				
				// Interleaves the two columns into one list, alternating one item from each and
				// appending the rest of the longer column. For example, grid1 [a,b,c] and grid2
				// [x] give [a,x,b,c].
				for(int i=0,j=0;(i < grid1Len) || (j < grid2Len);) {
				
					if(i < grid1Len) {
						logger.log(Level.FINE, "handleResourceViewToggling >>> grid1.get("+i+"):: "+grid1.get(i) );
						outputResource.put(grid1.get(i));
						i++;
					}
					if(j < grid2Len) {
						logger.log(Level.FINE, "handleResourceViewToggling >>> grid2.get("+j+"):: "+grid2.get(j) );
						outputResource.put(grid2.get(j));
						j++;
					}
				}
				logger.log(Level.FINE, "handleResourceViewToggling >>> outputResource:: "+outputResource );
			
			}else{
		
				JSONArray resourceGrids = (JSONArray)resJSON.get(0);
				
				JSONArray grid1 = new JSONArray();
				JSONArray grid2 = new JSONArray();
				
				for(int j=0; j< resourceGrids.length();j++) {
				
					JSONArray resourceRow = (JSONArray)resourceGrids.get(j);
					String resourceExpanded = (String)resourceRow.get(1);
					
					// A row flagged "1" carries its questions in two columns. They are merged into
					// one column before the row is placed.
					if("1".equalsIgnoreCase(resourceExpanded)){
						resourceRow = handleTwoColumnQuestions(resourceRow);
					}
					
					// Deals rows back into two columns by position: even indexes go to grid1 and
					// odd ones to grid2. For example, rows [r0,r1,r2] give grid1 [r0,r2] and grid2
					// [r1]. This is the reverse of the interleave above.
					if(j % 2 > 0) {
						grid2.put(resourceRow);
					}else {
						grid1.put(resourceRow);
					}
				}
				logger.log(Level.FINE, "handleResourceViewToggling >>> grid1:: "+grid1 );
				logger.log(Level.FINE, "handleResourceViewToggling >>> grid2:: "+grid2 );

				outputResource.put(grid1);
				outputResource.put(grid2);
				logger.log(Level.FINE, "handleResourceViewToggling >>> outputResource:: "+outputResource );
			}
			
		}catch (JSONException je) {
				logger.log(Level.SEVERE,"Exception occurred while parsing JSON string",je);
		}catch(Exception ge) {
			   logger.log(Level.SEVERE, "Exception", ge);
		}	
		
		return outputResource;
	}
	
	private JSONArray handleTwoColumnQuestions(JSONArray resourceRow){
		
		JSONArray modiResource = new JSONArray();
		JSONArray firstColumnQuestions = null;
		JSONArray secondColumnQuestions = null;
		try{    
			
			firstColumnQuestions = (JSONArray)resourceRow.get(2);
			secondColumnQuestions = (JSONArray)resourceRow.get(3);
			
			int firstColumnQuestionsLen = firstColumnQuestions.length();
			int secondColumnQuestionsLen = secondColumnQuestions.length();
			int loopLen1=0,loopLen2=0;
			
			JSONArray makeOneColumnQuestions = new JSONArray();
			
			// The questions are interleaved the same way as the resources: first column, second
			// column, and so on. The leftovers of the longer column come last.
			while(  loopLen1 < firstColumnQuestionsLen || loopLen2 < secondColumnQuestionsLen )
			{
			
				if(loopLen1 < firstColumnQuestionsLen) {
					logger.log(Level.FINE, "handleTwoColumnQuestions >>> firstColumnQuestions.get("+loopLen1+"):: "+firstColumnQuestions.get(loopLen1) );
					makeOneColumnQuestions.put(firstColumnQuestions.get(loopLen1));
					loopLen1++;
				}
				
				if(loopLen2 < secondColumnQuestionsLen) {
					logger.log(Level.FINE, "handleTwoColumnQuestions >>> secondColumnQuestions.get("+loopLen2+"):: "+secondColumnQuestions.get(loopLen2));
					makeOneColumnQuestions.put(secondColumnQuestions.get(loopLen2));
					loopLen2++;
				}
			} 
			
			modiResource.put(resourceRow.get(0));
			// The flag at index 1 is written as "0", so a row that has already been merged is not
			// merged again. The rebuilt row has only three entries, and anything past index 3 in
			// the input is dropped.
			modiResource.put("0");
			modiResource.put(makeOneColumnQuestions);
			
			logger.log(Level.FINE, "handleTwoColumnQuestions >>> makeOneColumnQuestions:: "+makeOneColumnQuestions );
			logger.log(Level.FINE, "handleTwoColumnQuestions >>> modiResource:: "+modiResource );
			
		   }catch (JSONException je) {
				logger.log(Level.SEVERE,"Exception occurred while parsing JSON string",je);
			
		   }catch(Exception ge) {
			   logger.log(Level.SEVERE, "Exception", ge);
		   }
		
		return modiResource;
	}
	
	public JSONObject getRequestedAssetDetails(Long serviceRequestId) throws Exception {
		
		String requestedItemDetails = "requestedItemDetails";
		String productVendors = "productVendors";
		
		String[] mappingId = {"MAPPINGID"};
		String[] uId = {"UID"};
		SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Resources"));
		
		query.addSelectColumn(Column.getColumn("WO_Resources", "UID"));
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "ANSWER"));
		
		Join resouceMapping = new Join("WO_Resources", "ResourcesQAMapping", uId, mappingId, 1);
		query.addJoin(resouceMapping);
		
		Criteria criteria = new Criteria(Column.getColumn("WO_Resources", "WOID"), serviceRequestId, 0);
		criteria = criteria.and(Column.getColumn("ResourcesQAMapping", "ANSWER"), "null", 1);
		
		
		query.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		Map<Integer, String> itemNames = new HashMap<Integer, String>();
		int incrementCount = 0;
		// Every answer of the request's resources is numbered 1..n in row order. Entries that
		// refer to a component are later overwritten with the component's name.
		if(dObj.containsTable("ResourcesQAMapping")){
			Row rowObj=null;
			Iterator it=dObj.getRows("ResourcesQAMapping");
			while(it.hasNext())
			{
				rowObj=(Row)it.next();
				incrementCount++;
				itemNames.put(incrementCount, (String) rowObj.get("ANSWER"));
			}
		}
		ArrayList getAssetId = new ArrayList();
		
		String[] questionid = {"QUESTIONID"};
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Resources"));
		sql.addSelectColumn(Column.getColumn("WO_Resources", "UID"));
		sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "UID"));
		sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "ANSWER"));
		
		Join resouceMappingJoin = new Join("WO_Resources", "ResourcesQAMapping", uId, mappingId, 1);
		sql.addJoin(resouceMappingJoin);
		
		Join question = new Join("ResourcesQAMapping","Questions", questionid, questionid, 1 );
		sql.addJoin(question);
		
		// This second query narrows the answers to questions whose REFERENCED value is a component
		// type id. Only those answers are read as component ids.
		Criteria criteriaObj = new Criteria(Column.getColumn("WO_Resources", "WOID"), serviceRequestId, 0);
		criteriaObj = criteriaObj.and(Column.getColumn("ResourcesQAMapping", "ANSWER"), "null", 1);
		
		SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("ComponentType"));
		subQry.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
		DerivedColumn condtlColumn = new DerivedColumn("COMPONENTTYPEID", subQry);
		criteriaObj = criteriaObj.and(new Criteria(Column.getColumn("Questions","REFERENCED"), condtlColumn, 8));
		
		sql.setCriteria(criteriaObj);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ResourcesQAMapping")){
			Row rowObj=null;
			Iterator it=dObject.getRows("ResourcesQAMapping");
			while(it.hasNext())
			{
				rowObj=(Row)it.next();
				// These answers must be numeric. A non-numeric answer throws out of the method.
				getAssetId.add(Long.valueOf((String) rowObj.get("ANSWER")));
			}
		}
		
		if(getAssetId.size() > 0) {
			
			SelectQuery querySql = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
			querySql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			querySql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
			querySql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), getAssetId.toArray(), 8));
			
			DataObject componentDO = DataAccessUtil.getInstance().get(querySql);
			if(componentDO.containsTable("ComponentDefinition")){
				Row rowObj=null;
				Iterator it=componentDO.getRows("ComponentDefinition");
				while(it.hasNext())
				{
					rowObj=(Row)it.next();
					for (Iterator<Integer> iterator = itemNames.keySet().iterator(); iterator.hasNext();)
					{
						int key =  iterator.next();
						String itemName = itemNames.get(key);
						
						// Every numbered answer equal to this component id is renamed, so a
						// duplicate asset answer yields the name more than once.
						if(itemName.equals(String.valueOf((Long) rowObj.get("COMPONENTID")))) {
							itemNames.put(key, (String) rowObj.get("COMPONENTNAME"));
						}
					}
				}
			}
		}
		
		// The output shape is {"assetDetails":[{"requestedItemDetails":[{"item_name":...},...]}]}.
		JSONObject assetDetails = new JSONObject();
		LinkedHashMap requestedItems = new LinkedHashMap();
		
		ArrayList items = new ArrayList();
		
		for (String itemName : itemNames.values()) 
		{
			LinkedHashMap itemDetail = new LinkedHashMap();
			itemDetail.put("item_name", itemName);
			items.add(itemDetail); 
		}
		
		requestedItems.put(requestedItemDetails, items);
		
		ArrayList Item = new ArrayList();
		Item.add(requestedItems);
		assetDetails.put("assetDetails", Item);
		
		return assetDetails;
	}
	
	public JSONArray constructTemplatesJSONArray(DataObject reqTemDO, Criteria crit, Boolean forService) {
		JSONArray templatesList = new JSONArray();
		try {
			// "Default Service Item" is always excluded. A null forService leaves catalog and
			// non-catalog templates unfiltered. The caller's criteria, if any, are ANDed with
			// these.
			Criteria pri = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"), "Default Service Item", 1);
			if(forService != null) {
				pri = pri.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), forService, 0));
			}
			if (crit == null) {
	            crit = pri;
	        }
	        else {
	            crit = crit.and(pri);
	        }
			
			Iterator templatesIter = reqTemDO.getRows("RequestTemplate_List", crit);
			while(templatesIter.hasNext()) {
				Row templateRow = (Row)templatesIter.next();
				JSONObject templateJSON = new JSONObject();
				templateJSON.put("id", (Long)templateRow.get("TEMPLATEID"));
				templateJSON.put("name", (String)templateRow.get("TEMPLATENAME"));
				// A null COMMENTS becomes an empty string, so the key is always present in the
				// JSON.
				if(templateRow.get("COMMENTS") == null) {
					templateJSON.put("comments", "");
				}
				else {
					templateJSON.put("comments", (Object)templateRow.get("COMMENTS"));
				}
				templateJSON.put("is_service_template", (Object)templateRow.get("IS_CATALOG_TEMPLATE"));
				templatesList.put(templateJSON);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return templatesList;
	}
	
	public JSONObject constructServiceJSON(DataObject allTempDO, Row serviceRow, Long userId) {
		JSONObject serviceJSON = new JSONObject();
		try {
			Criteria serviceCrit = null;
			// A null row stands for the "Others" bucket. It has a string id "-1" and collects
			// templates that have no parent service.
			if(serviceRow == null) {
				serviceJSON.put("id", "-1");
				serviceJSON.put("name", "Others");
				serviceJSON.put("image", "scat-ico-file.gif");
				serviceJSON.put("comments", "Others");
				
				serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"), null, 0);
			}
			else{
				Long serviceId = (Long)serviceRow.get("SERVICEID");
				serviceJSON.put("id", serviceId);
				if(serviceRow.get("NAME") == null) {
					serviceJSON.put("name", "");
				}
				else {
					serviceJSON.put("name", (Object)serviceRow.get("NAME"));
				}
				if(serviceRow.get("IMAGENAME") == null) {
					serviceJSON.put("image", "scat-ico-file.gif");
				}
				else {
					serviceJSON.put("image", (Object)serviceRow.get("IMAGENAME"));
				}
				if(serviceRow.get("DESCRIPTION") == null) {
					serviceJSON.put("comments", "");
				}
				else {
					serviceJSON.put("comments", (Object)serviceRow.get("DESCRIPTION"));
				}
				
				serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"), serviceId, 0);
			}
			
			// Templates are limited to the user's templates only when a user is given. Deleted and
			// INACTIVE templates are always excluded.
			if(userId != null) {
				serviceCrit = serviceCrit.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId));
			}
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"), Boolean.FALSE, 0));
			serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"), "INACTIVE", 1));
			
			JSONArray allTemplatesList = new JSONArray();
			// When the ServiceCatalog module is off, only non-catalog templates are listed. When
			// it is on, both kinds are listed.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, null);
			}
			else {
				allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, false);
			}
			serviceJSON.put("request_templates", allTemplatesList);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return serviceJSON;
	}

    public boolean checkSystemDefaultFieldNames(String udfName) throws Exception{
         String[] systemFields = {"status", "requesttype", "mode", "level","priority","technician","group","category","subcategory","item","title","description","requesterdetails"
                 ,"resolution","emailcc","editor","approvers","impact","impactdetails","urgency","site","service"};
         ArrayList systemFieldArray = new ArrayList();
         Collections.addAll(systemFieldArray, systemFields);
         // The list is all lowercase, so the match ignores the case of udfName. A null udfName
         // throws.
         if(systemFieldArray.contains(udfName.toLowerCase())){
             return true;
         }
         return false;
     }
    
	public JSONObject constructTemplatesJSON(){
		return constructTemplatesJSON(null);	
	}
	
	public JSONObject constructTemplatesJSON(Long userId) {
	
		JSONObject userTempJSON = new JSONObject();
		try {
			if(userId != null) {
				Boolean isCreateRequestUser = ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId);
				// A user without the CreateRequests role gets null, not an empty object. Callers
				// must check for null.
				if(!isCreateRequestUser){
					return null;
				}
			}
			
			DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
			
			JSONArray allServiceTemplates = new JSONArray();
			
			if(isReorderEnabled()) {
				DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
				Iterator serviceSortIndexIter = serviceSortOrderDO.getRows("ServiceDefinitionSort");
				while(serviceSortIndexIter.hasNext()) {
					Row serviceSortIndexRow = (Row)serviceSortIndexIter.next();
					Long serviceId = (Long)serviceSortIndexRow.get("SERVICEID");
					Criteria serviceCriteria = new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"), serviceId, 0);
					serviceCriteria = serviceCriteria.and(new Criteria(Column.getColumn("ServiceDefinition","ISDELETED"), Boolean.FALSE, 0));
					
					Row serviceRow = allTemplDO.getRow("ServiceDefinition", serviceCriteria);
					// A sort row with a null SERVICEID falls through with a null service row,
					// which produces the "Others" entry at its sort position. Sort rows for
					// deleted or missing services are skipped.
					if(serviceRow == null && serviceId != null) {
						continue;
					}
					JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userId);
					serviceJSON.put("sort_index",(Long)serviceSortIndexRow.get("SORTINDEX"));
					allServiceTemplates.put(serviceJSON);
				}
			}
			else {
				Criteria activeServiceCriteria = new Criteria(Column.getColumn("ServiceDefinition","ISDELETED"), Boolean.FALSE, 0);
				Iterator serviceIter = allTemplDO.getRows("ServiceDefinition", activeServiceCriteria);
				while(serviceIter.hasNext()) {
					Row serviceRow = (Row)serviceIter.next();
					JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userId);
					allServiceTemplates.put(serviceJSON);
				}
				//Adding Others here 
				
				JSONObject serviceJSON = constructServiceJSON(allTemplDO, null, userId);
				allServiceTemplates.put(serviceJSON);
			}	
			userTempJSON.put("service_categories", allServiceTemplates);
		}
        catch(Exception ex) {
            ex.printStackTrace();
        }
		return userTempJSON;
	}
	
	public JSONObject getUserServiceTemplates(String module) throws Exception{
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), null, module);
	}
	
	public JSONObject getUserServiceTemplates(Long serviceId, String module) throws Exception{
		return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), serviceId, module);
	}
	
	public JSONObject getUserServiceTemplates(Long userId, Long serviceId, String module) {
		JSONObject userServiceTempJSON = new JSONObject();
		
		try
		{
			JSONObject userTemplatesJSON = new JSONObject();
			if(userId == null) {
				userTemplatesJSON = RequestTemplateCacheUtil.getInstance().getAllTemplatesJSON();
			}
			else {
				userTemplatesJSON = RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(userId);
			}
			
			JSONArray allServiceTemplates = (JSONArray)userTemplatesJSON.get("service_categories");
			JSONArray moduleBasedTemplates = new JSONArray();
			for (int i = 0; i < allServiceTemplates.length(); i++) {
				JSONObject serviceJSON = allServiceTemplates.getJSONObject(i);
				Long serId = serviceJSON.getLong("id");
				
				// The module "all" keeps every template. Any other value goes through
				// getModuleBasedTemplates.
				if(!module.equalsIgnoreCase("all")) {
					serviceJSON = getModuleBasedTemplates(serviceJSON, module);
				}
				
				// With no serviceId, every category that still has templates after module
				// filtering is listed, and empty ones are dropped. With a serviceId, only the
				// first matching category is returned under "service_category", even if it is
				// empty.
				if(serviceId == null && serviceJSON.getJSONArray("request_templates").length() != 0) {
					moduleBasedTemplates.put(serviceJSON);
				}
				else if(serId.equals(serviceId)) {
					userServiceTempJSON.put("service_category", serviceJSON);
					break;
				}	
			}
			if(serviceId == null) {
				userServiceTempJSON.put("service_categories", moduleBasedTemplates);
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return userServiceTempJSON;
	}
	
	public JSONObject getModuleBasedTemplates(JSONObject serviceJSON, String module) {
		JSONObject moduleBasedJSON = new JSONObject();
		
		try {
			if (serviceJSON != null) {
				JSONArray templatesList = serviceJSON.getJSONArray("request_templates");
				// Only these keys and request_templates are copied, so sort_index is not carried
				// into the result.
				moduleBasedJSON.put("id", (Object)serviceJSON.get("id"));
				moduleBasedJSON.put("name", (Object)serviceJSON.get("name"));
				moduleBasedJSON.put("image", (Object)serviceJSON.get("image"));
				moduleBasedJSON.put("comments", (Object)serviceJSON.get("comments"));
				JSONArray newTemplatesList = new JSONArray();
				for (int i = 0; i < templatesList.length(); i++) {
					JSONObject templateJSON = templatesList.getJSONObject(i);
					Boolean isCatalog = (Boolean)templateJSON.get("is_service_template");
					// "service" keeps only catalog templates and "incident" keeps only the others.
					// Any other module yields an empty template list. A missing
					// is_service_template makes the unboxing fail, and the error is caught.
					if((isCatalog && module.equalsIgnoreCase("service")) || (!isCatalog && module.equalsIgnoreCase("incident"))){
						newTemplatesList.put(templateJSON);
					}
				}
				moduleBasedJSON.put("request_templates", newTemplatesList);
			}
		}
        catch(Exception ex) {
            ex.printStackTrace();
        }
		return moduleBasedJSON;
	}
	
	public Long getServiceId(String tableName) {

		Long serviceId = null;

		try{
			DataObject serviceDO = ServiceCatalogUtil.getInstance().getServiceTablesDO();
			Criteria tableNameCriteria = new Criteria(Column.getColumn("DynamicTables","TABLENAME"), tableName, 0);

			Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);

			// The table name resolves to a DynamicTables row. The join to ServiceMetaTable then
			// yields its SERVICEID. Any failure leaves the result null.
			Row dynaTblRow = serviceDO.getRow("DynamicTables", tableNameCriteria);
			logger.log(Level.INFO, "Service Id from table name Row :"+dynaTblRow);
			serviceId = (Long)serviceDO.getValue("ServiceMetaTable", "SERVICEID", dynaTblRow, jDynaTbl);	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return serviceId;
	}
	
	public DataObject getResourceQuestionsDO(Long resid) throws Exception {// Resource questions DO, cached per resource id
		DataObject qDO = null;
		// The cache key is per resource id. The entry is added together with the Resource_Question
		// table list.
		Object qObj = SDCacheUtil.getFromCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid);
		if(qObj != null) {
			qDO = (DataObject)qObj;
		}
		else {
			ArrayList qTablesList = new ArrayList<String>();
			qTablesList.add("Resource_Question");
			qDO = DataAccessUtil.getInstance().get(getInstance().getResourceQuestionsSQL(resid));
			SDCacheUtil.addToCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid, qDO, qTablesList);
		}
		return qDO;
	}
	
}
