package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ServiceCatalogUtil {
	
private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());
	
	public void reorderServiceCategories(JSONObject sortIndexJSON) throws Exception{
		reorderCatalog(null, sortIndexJSON, "ServiceDefinitionSort", "SERVICEID");
	}
	
	public void reorderTemplates(Long serviceID, JSONObject sortIndexJSON) throws Exception{
		// Service ids 0 and -1 both mean templates without a parent service.
		if(serviceID != null && (serviceID == 0 || serviceID == -1)){
			serviceID = null;
		}
		reorderCatalog(serviceID, sortIndexJSON, "RequestTemplate_List", "TEMPLATEID");
	}
	
	protected void reorderCatalog(Long serviceID, JSONObject sortIndexJSON, String tableName, String columnName) throws Exception{
		DataObject sortDO = ResourcesUtil.getInstance().constructDataObject();
		Map<Long, Long> sortIndexInput = new HashMap<Long, Long>();
		// The first reorder sets up sort indices for every category and template, then switches
		// the flag on, so this runs once.
		if(!isReorderEnabled()) {
			initializeReorder();
		}
		try{
			for(Iterator keys = sortIndexJSON.keys(); keys.hasNext();){
				String keyStr = (String) keys.next();
				Long key = new Long(keyStr);
				Long index = sortIndexJSON.getLong(keyStr);
				// "-1" must still parse as a number above. It stands for the entry with no
				// service, stored under a null key.
				if("-1".equals(keyStr)) {
					key=null;
				}
				sortIndexInput.put(key, index);
			}
			
			
			if("RequestTemplate_List".equals(tableName)) {
				// Every template in the input must be visible to the current user. Without the
				// catalog module, catalog templates also count as not permitted.
				boolean canAccess = checkUserPermissionForTemplates(new ArrayList<Long>(sortIndexInput.keySet()));
				if(!canAccess) {
					throw new ServiceDeskException("User does not have access for given template");
				}
			}
			
			DataObject reorderDO;
			reorderDO = getReorderDO(tableName);
			// Rows are changed on the clone rather than on the object returned by the cache
			// lookup.
			reorderDO = (DataObject) reorderDO.clone();
			
			Map<Long, Long> sortIndexInDB = new HashMap<Long, Long>();
			List invalidParamsList = new LinkedList();
			
			// With separate catalog and incident templates, each group has its own 1-based
			// sequence. The input is tried against the incident group first, and the catalog group
			// is used only if that fails. An empty incidentSortIndexMap always fails the check,
			// which forces the fallback.
			if("RequestTemplate_List".equals(tableName) && isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				Map<Long, Long> incidentSortIndexMap = new HashMap<Long, Long>();
				sortIndexInDB = getReorderDOAsMap(reorderDO, "RequestTemplate_List", serviceID,Boolean.FALSE);
				if(sortIndexInput.size() > 0) {
					if(sortIndexInput.size() <= sortIndexInDB.size()) {
						incidentSortIndexMap = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
					}
				}
				invalidParamsList = checkForValidSortIndex(incidentSortIndexMap, sortIndexInDB);
				if(!invalidParamsList.isEmpty()) {
					sortIndexInDB = getReorderDOAsMap(reorderDO, "RequestTemplate_List", serviceID,Boolean.TRUE);
					if(sortIndexInput.size() > 0) {
						if(sortIndexInput.size() < sortIndexInDB.size()) {
							sortIndexInput = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
						}
					}
					invalidParamsList = checkForValidSortIndex(sortIndexInput, sortIndexInDB);
				} else {
					sortIndexInput = incidentSortIndexMap;
				}
			} else {
				sortIndexInDB = getReorderDOAsMap(reorderDO, tableName, serviceID,null);
				if(sortIndexInput.size() > 0) {
					if(sortIndexInput.size() < sortIndexInDB.size()) {
						sortIndexInput = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
					}
				}
				invalidParamsList = checkForValidSortIndex(sortIndexInput, sortIndexInDB);
			}
			if(!invalidParamsList.isEmpty()) {
				logger.log(Level.INFO, "Sort index from input data >>> {0}", sortIndexInput);
				logger.log(Level.INFO, "Sort index from database >>> {0}", sortIndexInDB);
				logger.log(Level.INFO, "Invalid parameters >>> {0}", invalidParamsList);
				throw new ServiceDeskException("Invalid parameters passed for sorting");
			}

			// Nothing is written or logged when the requested order matches the stored one.
			if(!sortIndexInput.equals(sortIndexInDB)){
				sortDO = updateSortIndex(reorderDO, sortIndexInput, tableName, columnName);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reorder Request Catalog", ("ServiceDefinitionSort".equals(tableName) == true ? "Service categories" : "Request templates")+" reordered successfully", "", 2,2);
				ResourcesUtil.getInstance().update(sortDO);
			}
		}catch(Exception e){
			// The failure is logged, then rethrown unchanged to the caller.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reorder Request Catalog", "Error while reordering request catalog", e.toString(), 1,2);
			throw e;
		}
	}

	private boolean checkUserPermissionForTemplates(ArrayList templateIds) throws Exception{
		int templatesCount = templateIds.size();
		DataObject templatesObj = getReorderDO("RequestTemplate_List");
		Criteria crit = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId());
		crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateIds.toArray(),8));
		if(!getInstance().isServiceCatalogModuleEnabled()) {
			crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,0));
		}
		Iterator permittedTemplates = templatesObj.getRows("RequestTemplate_List",crit);
		while(permittedTemplates.hasNext()) {
			Row row = (Row) permittedTemplates.next();
			// Counts down once per permitted row. The result is true only when the permitted rows
			// equal the number of ids requested.
			templatesCount -= 1;
		}
		if(templatesCount == 0) {
			return true;
		}
		return false;
	}
	
	public DataObject getReorderDO(String tableName) throws Exception{
		if("ServiceDefinitionSort".equals(tableName)){
			return RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
		}else{
			return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		}
	}

	private Map<Long, Long> getReorderDOAsMap(DataObject allRowsDO, String tableName, Long serviceID,Boolean isService) throws Exception {
		// LinkedHashMap keeps the row order, so the key and value lists built from it in
		// autoAdjustSortIndices line up.
		Map<Long, Long> sortMapDB = new LinkedHashMap<Long, Long>();
		Iterator allRows;
		Long rowId;
		Long rowSortIndex;
		Criteria crit = null;
		String columnName = "SERVICEID";
		if("RequestTemplate_List".equals(tableName)) {
			columnName = "TEMPLATEID";
			crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,0);
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService,0));
			}
		}
		allRows = allRowsDO.getRows(tableName,crit);
		while(allRows.hasNext()){
			Row row = (Row) allRows.next();
			rowId = (Long) row.get(columnName);
			rowSortIndex = (Long) row.get("SORTINDEX");
			sortMapDB.put(rowId, rowSortIndex);
		}
		return sortMapDB;
	}
	
	public Long getSortIndexForId(Long id, String tableName) throws Exception{
		DataObject allRowsDO = getReorderDO(tableName);
		String columnName = "SERVICEID";
		if("RequestTemplate_List".equals(tableName)) {
			columnName = "TEMPLATEID";
		}
		Criteria crit = new Criteria(Column.getColumn(tableName, columnName), id, 0);
		Row row = allRowsDO.getRow(tableName,crit);
		return (Long) row.get("SORTINDEX");
	}
	
	public Long getMaximumSortIndex(String tableName) throws Exception{
		return getMaximumSortIndex(tableName, null, null);
	}
	public Long getMaximumSortIndex(String tableName,Long serviceID,Boolean isService) throws Exception{
		// Starts at 0, so an empty group yields 0 and the next item gets index 1.
		Long maxSortIndex=0L;
		Long rowSortIndex;
		Criteria crit = null;
		DataObject allRowsDO = getReorderDO(tableName);
		if("RequestTemplate_List".equals(tableName)) {
			crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceID,0);
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService,0));
			}
		}
		Iterator allRows = allRowsDO.getRows(tableName, crit);
		while(allRows.hasNext()){
			Row row = (Row) allRows.next();
			rowSortIndex = (Long) row.get("SORTINDEX");
			if(maxSortIndex < rowSortIndex){
				maxSortIndex = rowSortIndex;
			}
		}
		return maxSortIndex;
	}
	
	private Map<Long, Long> autoAdjustSortIndices(Map<Long, Long> inputReorderMap, Map<Long, Long> dbReorderMap) {
		Map<Long, Long> finalReorderMap = new HashMap<Long, Long>();
		finalReorderMap.putAll(inputReorderMap);
		List<Long> inputReorderKeys = new ArrayList<Long>(inputReorderMap.keySet());
		List<Long> inputReorderValues= new ArrayList<Long>(inputReorderMap.values());
		List<Long> dbReorderKeys = new ArrayList<Long>(dbReorderMap.keySet());
		List<Long> dbReorderValues= new ArrayList<Long>(dbReorderMap.values());
		dbReorderKeys.removeAll(inputReorderKeys);
		dbReorderValues.removeAll(inputReorderValues);
		// Fills the ids the caller left out with the indices the caller did not use, pairing them
		// in database order. Example: DB {A:1, B:2, C:3, D:4}, input {C:1, A:3}. Left-over keys
		// [B, D], left-over values [2, 4], result {C:1, A:3, B:2, D:4}. removeAll drops every copy
		// of a value, so duplicate DB indices can leave fewer values than keys; those extra keys
		// stay out of the result.
		for(int i=0;i<dbReorderKeys.size() && i<dbReorderValues.size();i++) {
			finalReorderMap.put(dbReorderKeys.get(i), dbReorderValues.get(i));
		}
		return finalReorderMap;
	}

	/**
	 * The input is valid only when every id exists in the group and the new indices reuse exactly
	 * the indices those ids already hold. Example: DB {A:1, B:2}, input {A:2, B:1} passes; input
	 * {A:5, B:1} adds "index" because B's old 2 is not reused. An empty input, or one larger than
	 * the group, fails on both counts.
	 */
	private List checkForValidSortIndex(Map<Long, Long> inputReorderMap, Map<Long, Long> dbReorderMap) throws Exception{
		List paramsList = new LinkedList();
		
		if(inputReorderMap.size() <= dbReorderMap.size() && inputReorderMap.size() > 0) {
			List<Long> inputReorderKeys = new ArrayList<Long>(inputReorderMap.keySet());
			List<Long> inputReorderValues= new ArrayList<Long>(inputReorderMap.values());
			List<Long> dbReorderKeys = new ArrayList<Long>(dbReorderMap.keySet());
			
			if(!dbReorderKeys.containsAll(inputReorderKeys)) {
				paramsList.add("id");
			}
			
			for(Long id: inputReorderKeys) {
				if(!inputReorderValues.contains(dbReorderMap.get(id))) {
					paramsList.add("index");
				}
			}
		}
		else {
			paramsList.add("id");
			paramsList.add("index");
		}
		return paramsList;
	}
	
	public DataObject updateSortIndex(DataObject reorderDO, Map<Long, Long> inputReorderMap, String tableName, String columnName) throws Exception{
		for (Map.Entry<Long, Long> entry : inputReorderMap.entrySet()) {
			Row changeRow = reorderDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), entry.getKey(), 0));
			// Ids with no matching row are skipped without error.
			if(changeRow!=null)
			{
				changeRow.set("SORTINDEX", entry.getValue());
				reorderDO.updateRow(changeRow);
			}
		}
		return reorderDO;
	}
	
	private void initializeReorder() throws Exception {
		DataObject templatesDO, sortObj;
		Long siService, siTemp;
		templatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		Row service, template1, template2;
		sortObj = (DataObject)ResourcesUtil.getInstance().constructDataObject();
		siService = 0L;
		Iterator services = templatesDO.getRows("ServiceDefinition");
		while(services.hasNext()){
			service = (Row) services.next();
			Long serviceId = (Long) service.get("SERVICEID");
			Row sortService = new Row("ServiceDefinitionSort");
			sortService.set("SERVICEID", serviceId);
			sortService.set("SORTINDEX", ++siService);
			sortObj.addRow(sortService);
			siTemp = 0L;
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceId,0);
			Criteria incidentCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,0));
			Criteria serviceCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true,0));
			Iterator templates1 = templatesDO.getRows("RequestTemplate_List",incidentCrit);
			while(templates1.hasNext()){
				template1 = (Row) templates1.next();
				Long templateId1 = (Long) template1.get("TEMPLATEID");
				Row sortTemplate1 = new Row("RequestTemplate_List");
				sortTemplate1.set("TEMPLATEID", templateId1);
				sortTemplate1.set("SORTINDEX", ++siTemp);
				sortObj.updateBlindly(sortTemplate1);
			}
			
			// Catalog templates continue the incident numbering, unless catalog and incident
			// templates are kept apart. Example: 2 incident and 3 catalog templates give 1..5 when
			// merged, and 1,2 plus 1,2,3 when kept apart.
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				siTemp = 0L;
			}
			Iterator templates2 = templatesDO.getRows("RequestTemplate_List",serviceCrit);
			while(templates2.hasNext()){
				template2 = (Row) templates2.next();
				Long templateId2 = (Long) template2.get("TEMPLATEID");
				Row sortTemplate2 = new Row("RequestTemplate_List");
				sortTemplate2.set("TEMPLATEID", templateId2);
				sortTemplate2.set("SORTINDEX", ++siTemp);
				sortObj.updateBlindly(sortTemplate2);
			}
		}
		
		// Categories without any template get sort indices after the populated ones
		SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		sql.addJoin(new Join("ServiceDefinition","RequestTemplate_List",new String[] {"SERVICEID"},new String[] {"PARENT_SERVICE"},1));
		sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),null,0));
		DataObject emptyCategoriesDO = DataAccessUtil.getInstance().get(sql);
		Row emptyCategory;
		Iterator emptyCategories = emptyCategoriesDO.getRows("ServiceDefinition");
		while(emptyCategories.hasNext()){
			emptyCategory = (Row) emptyCategories.next();
			Long catId = (Long) emptyCategory.get("SERVICEID");
			Row row = new Row("ServiceDefinitionSort");
			row.set("SERVICEID", catId);
			row.set("SORTINDEX", ++siService);
			sortObj.addRow(row);
		}
		
		// The row with no SERVICEID always takes the last category index.
		Row sortService = new Row("ServiceDefinitionSort");
		sortService.set("SERVICEID", null);
		sortService.set("SORTINDEX", ++siService);
		sortObj.addRow(sortService);
		
		siTemp = 0L;
		// Templates with no parent service form a single sequence with no catalog split.
		Iterator templates = templatesDO.getRows("RequestTemplate_List",new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),null,0));
		while(templates.hasNext()){
			Row template = (Row) templates.next();
			Long templateId = (Long) template.get("TEMPLATEID");
			Row sortTemplate = new Row("RequestTemplate_List");
			sortTemplate.set("TEMPLATEID", templateId);
			sortTemplate.set("SORTINDEX", ++siTemp);
			sortObj.updateBlindly(sortTemplate);
		}
		ResourcesUtil.getInstance().update(sortObj);
		
		// The flag is set only after the sort rows are stored. If that write fails, the next
		// reorder runs the initialization again.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog","true");
	}

	public void moveServiceToLastIndex(Long id) throws Exception{
		moveItemToLastIndex(id, "ServiceDefinitionSort", "SERVICEID", null,null,null,false);
	}
	
	public void moveTemplateToLastIndex(Long id,Long parentService,Long newParentService,Boolean isService,boolean isEdit) throws Exception{
		moveItemToLastIndex(id, "RequestTemplate_List", "TEMPLATEID", parentService,newParentService,isService,isEdit);
	}
	
	private void moveItemToLastIndex(Long id, String tableName, String columnName,Long parentService,Long newParentService,Boolean isService,boolean isEdit) throws Exception{
		Long oldSortIndex = getSortIndexForId(id, tableName);
		Long maxSortIndex = null;
		// For an edit, the template joins another service, so it goes one past that group's
		// current maximum. The gap is still closed in the old parent's group.
		if(isEdit) {
			maxSortIndex = getMaximumSortIndex("RequestTemplate_List",newParentService,isService) + 1L;
		}else {
			maxSortIndex = getMaximumSortIndex(tableName,parentService,isService);
			// The item is already last, so no update is needed.
			if(oldSortIndex.equals(maxSortIndex)){
				return;
			}
		}
		// Close the gap left by the moved item
		UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
		Criteria crit = new Criteria(Column.getColumn(tableName, "SORTINDEX"), oldSortIndex, 5);
		if("RequestTemplate_List".equals(tableName)){
			crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),parentService,0));
			if(isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
				crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isService,0));
			}
		}
		updateQuery.setCriteria(crit);
		Column sortCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableName, "SORTINDEX"), 1);
		sortCol.setType(Types.BIGINT);
		updateQuery.setUpdateColumn("SORTINDEX", sortCol);
		ResourcesUtil.getInstance().update(updateQuery);

		// The moved item is set after the shift so it is not shifted itself. maxSortIndex was read
		// before the shift, so it stays the last slot.
		updateQuery = new UpdateQueryImpl(tableName);
		updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), id, 0));
		updateQuery.setUpdateColumn("SORTINDEX", maxSortIndex);
		ResourcesUtil.getInstance().update(updateQuery);
	}
	
	public void editTemplateSortIndex(Row reqTemp,FieldDetail fd) throws Exception{
		Long oldParentService=null;
		Long newParentService=null;
		String newParentServiceStr = (String) fd.getValue();
		// A blank value, like 0, means the template has no parent service.
		if(!(newParentServiceStr==null || "".equals(newParentServiceStr.trim())))
		{
			newParentService = new Long(newParentServiceStr.trim());
			if(newParentService == 0) {
				newParentService = null;
			}
		}
		if(reqTemp.get("PARENT_SERVICE")!=null)
		{
			oldParentService = (Long) reqTemp.get("PARENT_SERVICE");
			if(oldParentService == 0) {
				oldParentService = null;
			}
		}
		
		// The template moves only when the parent service really changes; null and 0 count as the
		// same. It is always treated as a non-catalog template.
		if((oldParentService!=null || newParentService!=null) && ((oldParentService==null || !oldParentService.equals(newParentService)) && (newParentService==null || !newParentService.equals(oldParentService))))
		{
			Long templateId = (Long) reqTemp.get("TEMPLATEID");
			moveTemplateToLastIndex(templateId, oldParentService,newParentService,false,true);
		}
	}
	
	public Boolean isReorderEnabled() throws Exception {
		String isReorderEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
		// A missing value, or anything other than "true" in any case, means disabled.
		if("true".equalsIgnoreCase(isReorderEnabled)) {
			return true;
		}else {
			return false;
		}
	}
	
	private void disableReorder() throws Exception {
		if(!isReorderEnabled() && !(getReorderDO("ServiceDefinitionSort").isEmpty())) {
			resetReorderData();
		}else if(isReorderEnabled() && (getReorderDO("ServiceDefinitionSort").isEmpty())) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog", "false");
		}
	}
	
	public void resetReorderData() throws Exception {
		// Template indices are all set to 0 and category sort rows are deleted. The
		// Custom_Sort_Enabled value is left as it is.
		UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
		updateQuery.setUpdateColumn("SORTINDEX", 0L);
		ResourcesUtil.getInstance().update(updateQuery);
		
		Criteria deleteCrit = new Criteria(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), null, 1);
		ResourcesUtil.getInstance().delete(deleteCrit);
	}
}
