/*
 * Handles additional fields for the service catalog. A service id of 0 stands for the global
 * catalog fields, stored in "ServiceCatalog_Fields" with UDF type "GUDF". Any other id maps
 * through ServiceCatalogUtil to a per-service table and its archive and PM task tables. The
 * serviceId field is resolved from the constructor, from the field's entity id during init, or
 * from the table name when loading from JSON. Table, list-view and name-check steps read it, so it
 * must be set first. Add, update and delete build on the request handler and also maintain the
 * DataModeler columns, ZR additional fields, and template or form-customizer entries.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServiceAdditionalFieldHandler extends RequestAdditionalFieldHandler{
	
	private static Logger logger = Logger.getLogger(RequestAdditionalFieldHandler.class.getName());
	/**
	 * Null until resolved; 0 means the global catalog fields.
	 */
	private Long serviceId = null;
	
	public ServiceAdditionalFieldHandler(AdditionalFieldDetails obj,String entity_module) {
		// The details are normalised before the base constructor sees them, so it gets iscommon
		// false and, for entity id 0, type "GUDF".
		super(createUDFObj(obj),entity_module);
		// If the ServiceCatalog module is off, construction already marks init as failed.
		isServiceModuleEnabled();
	}
	
	/**
	 * Sets only serviceId; no field or table details are passed up.
	 */
	public ServiceAdditionalFieldHandler(Long serviceId) {
		this.serviceId = serviceId;
	}

	public static AdditionalFieldDetails createUDFObj(AdditionalFieldDetails obj)
	{
		/*Setting global udf fields to false.*/
		if(obj.isIscommon())
		{
			obj.setIscommon(false);
		}
		/*Setting udf type value*/
		Long globalServiceId = 0L;
		// equals on the boxed 0 leaves the type unchanged when the entity id is null, instead of
		// unboxing it.
		if(globalServiceId.equals(obj.getEntityId())) {
			obj.setUDFtype("GUDF");
		}
		return obj;
	}
	
	public boolean checkIfValidServiceId(Long serviceId)
	{
		boolean validity = false;
		try {
			// Id 0 is always accepted; any other id must be a key in the active service map. A
			// lookup exception yields false.
			validity = serviceId == 0 || ServiceCatalogUtil.getInstance().getActiveServiceMap().containsKey(serviceId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return validity;
	}
	
	public String getServiceTableNameForUDF() {
		String tableName = "";
		try {
			// Id 0 uses the global table; other ids look up their own table. A failed lookup
			// returns an empty name.
			if(serviceId == 0) {
				tableName = "ServiceCatalog_Fields";
			}
			else {
				tableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception while getting Service Table Name");
			e.printStackTrace();
		}
		
		return tableName;
	}
	
	public AdditionalFieldTableDetails getServiceTableDetails() {
		AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
		String tableName = getServiceTableNameForUDF();
		tableObj.setTableNameForUDF(tableName);
		ArrayList relatedTableEntries = getRelatedEntriesForService(tableName);
		tableObj.setRelatedTableNames(relatedTableEntries);
		// Only the global table gets list-view entries. Per-service tables turn off list-view and
		// report-column additions.
		if(serviceId == 0) {
			ArrayList listviewEntries = getListviewEntriesForService();
			tableObj.setListViewNames(listviewEntries);
		}
		else {
			setAddListViewEntries(false);
			setToAddReportColumn(false);
		}
		return tableObj;
	}
	
	@Override
	public boolean isUdfNameAvailable(){
		boolean nameAvailablility = super.isUdfNameAvailable();
		HashMap nameAvailablilityMap = new HashMap();
		if(nameAvailablility)
		{
			try
			{
				// When serviceId is still unset, it is derived from the table name and copied to
				// the field's entity id so later steps agree.
				if(serviceId == null) {
					serviceId = getServiceIdFromTable(udfTableObj.getTableNameForUDF());
					udfFieldObj.setEntityId(serviceId);
				}
				nameAvailablilityMap = ServiceCatalogUtil.getInstance().getUDFNameMatchWithModule(udfFieldObj.getAliasname(), serviceId.toString(), false);
				// The util's map holds "availability" as a boolean string and, when the name is
				// taken, "module" naming the owner that uses it.
				nameAvailablility = Boolean.valueOf(nameAvailablilityMap.get("availability").toString());
				if(nameAvailablility) {
					// A free name is still rejected if it matches a system default field name.
					nameAvailablility = !ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(udfFieldObj.getAliasname());	
					if(!nameAvailablility) {
						setResponseObj("sdp.admin.udf.default.name.invalid.msg", "Error", null, null);
					}
				}
				else {
					String moduleStr = nameAvailablilityMap.get("module").toString();
					// The duplicate message depends on where the clash is: common fields get fixed
					// messages, and a specific service is named in the message.
					if("Incident/Service Catalog Common Fields".equals(moduleStr)) {
						setResponseObj("sdp.admin.incident.service.common.udffield.name.duplicate.msg", "Error", null, null);
					}
					else if("Service Catalog Common Fields".equals(moduleStr)) {
						setResponseObj("sdp.admin.servicecatalog.common.udffield.name.duplicate.msg", "Error", null, null);
					}
					else {
						setResponseObj("sdp.admin.servicecatalog.specific.udffield.name.duplicate.msg", "Error", Arrays.asList(new String[] {moduleStr}), null);
					}
				}
			}
			catch(Exception e) {
				nameAvailablility = false;
				e.printStackTrace();
			}
		}
		return nameAvailablility;
	}
	
	public ArrayList getRelatedEntriesForService(String tableName)
	{
		ArrayList relatedTables = new ArrayList();
		try {
			// The global table's related tables are "Arc_ServiceCatalog_Fields" and
			// "SServiceCatalog_Fields". For others, the archive and PM task tables come from the
			// serviceId field, not from tableName, so that field must already be set.
			if("ServiceCatalog_Fields".equals(tableName)) {
				relatedTables.add("Arc_"+tableName);
				relatedTables.add("S"+tableName);
			}
			else {
				relatedTables.add(ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceId));
				relatedTables.add(ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceId));
			}
		} 
		catch(Exception e)
		{
			// On failure the list may hold only the entries added before the exception.
			e.printStackTrace();
		}
		return relatedTables;
	}
	
	public ArrayList getListviewEntriesForService() {
		// A null list from the entity JSON becomes an empty list.
		ArrayList viewNames = getListViewNamesFromEntityJson();
		if(viewNames==null)
		{
			viewNames = new ArrayList();
		}
		return viewNames;
	}

	@Override
	protected boolean setUDFFromJsontoForm(JSONObject obj)
	{
		boolean isSetSuccessful = super.setUDFFromJsontoForm(obj);
		if(isSetSuccessful)
		{
			String tableName = udfTableObj.getTableNameForUDF();
			// Here serviceId always comes from the loaded table. A null (failed lookup) makes the
			// form load fail before any entity id is set.
			serviceId = getServiceIdFromTable(tableName);
			if(serviceId == null)
			{
				return false;
			}
			udfFieldObj.setEntityId(serviceId);
			ArrayList relatedTables = getRelatedEntriesForService(tableName);
			udfTableObj.setRelatedTableNames(relatedTables);
			// This mirrors getServiceTableDetails for the delete path: per-service tables skip
			// list-view and report-column removal.
			if(serviceId == 0)
			{
				udfTableObj.setListViewNames(getListviewEntriesForService());
			}
			else
			{
				setDeleteListViewEntries(false);
				setToDeleteReportColumn(false);
			}
		}
		return isSetSuccessful;
	}
	
	public Long getServiceIdFromTable(String tableName) 
	{
		Long serviceId =null;
		try {
			// Any name containing "ServiceCatalog_" counts as global, e.g. "ServiceCatalog_Fields"
			// gives 0. Other tables are looked up, and an exception gives null.
			if(tableName.indexOf("ServiceCatalog_") >= 0)
			{
				serviceId = new Long(0);
			}
			else
			{
				serviceId = ServiceCatalogUtil.getInstance().getServiceId(tableName); 
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return serviceId;
	}

	protected void initGetUDFCount() {
		// Runs only when no table is known yet.
		if(udfTableObj == null || udfTableObj.getTableNameForUDF() == null) {
			if(checkIfValidServiceId(udfFieldObj.getEntityId())) {
				serviceId = udfFieldObj.getEntityId();
			}
			else {
				// An invalid id still falls through to building a table object, using whatever
				// serviceId is current.
				setInitSuccessful(false);
				setResponseObj("sdp.admin.serviceid.invalid", "Exception", null, null);
			}
			AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
			tableObj.setTableNameForUDF(getServiceTableNameForUDF());
			setUDFTableObj(tableObj);
		}		
	}
	
	@Override
	protected void initUpdateUdf() {
		try {
			// Exceptions from the base update init are only printed and leave the init-success
			// flag as the base left it.
			super.initUpdateUdf();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initAddUdf()
	 {
		try {
			// The form and the service id are checked before any configuration is loaded.
			if(udfFieldObj.isValidFormForAdd() && checkIfValidServiceId(udfFieldObj.getEntityId()))
			{
				serviceId = udfFieldObj.getEntityId();
				JSONObject entityJson = getUdfEntityJson(getEntity_Name());
				setAllowedFieldTypes(populateListFromJsonArray(entityJson.getJSONArray("allowed_fields")));
				// The service field limit comes from the global config, not from the per-entity
				// count.
				setMaxCountFromGlobalConfig("MAX_ALLOWED_SERVICE_FIELDS","Service_Additional_Fields_Count");
				// The table must be set before the checks below, since the name check reads its
				// table name. Because && stops early, only the first failing check sets the
				// response.
				setUDFTableObj(getServiceTableDetails());
				
				//Order of the methods matter.
				if(!(isUdfNameAvailable() && checkIfFieldTypeIsAllowed() && checkIfMaxCountReached()))
				{
					setInitSuccessful(false);
				}
			}
			else
			{
				setInitSuccessful(false);
				setResponseObj("sdp.admin.serviceid.invalid", "Exception", null, null);
			}
		}catch(Exception e)
		{
			// An exception here marks init as failed.
			setInitSuccessful(false);
			e.printStackTrace();
		}
	 }
	@Override
	public boolean addUDF()
	{
		boolean isUDfAdded = false;
		try {
			isUDfAdded = super.addUDF();
			if(isUDfAdded) {
				// Service-catalog fields are always sent as non-common.
				boolean isCommon = Boolean.FALSE;
				// Encrypted fields are not added to the ZR additional fields.
				if(!udfFieldObj.getIsEncrypted()) {
					WorkOrderUtil.getInstance().updateZRAdditionalFields(udfTableObj.getTableNameForUDF(), udfFieldObj.getColumnname(), udfFieldObj.getAliasname(), isCommon, udfFieldObj.getFieldtype() , "Add");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return isUDfAdded;
	}
	@Override
	public boolean updateUDF() {
		boolean isUpdated = false;
		try {
			isUpdated = super.updateUDF();
			if(isUpdated) {
				String tableName = udfTableObj.getTableNameForUDF();
				String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);
				// The old alias is read from the stored pre-update details, since udfFieldObj
				// already holds the new one.
				String oldAliasName = getOldUdfDetails().getString("aliasName");
				Long serviceID = null;
				if(udfFieldObj.getUpdatedParams().contains("aliasName")) {
					if(!"ServiceCatalog_Fields".equals(tableName))
					{
						// serviceID stays null for the global table, which the template rename
						// takes as the global scope.
						serviceID=ServiceCatalogUtil.getInstance().getServiceId(tableName);
					}
					WOTemplateUtil.getInstance().updateTemplateUDFName(oldAliasName, udfFieldObj.getAliasname(),false, false, serviceID);
					// On a rename, the model column under the old alias is removed and, unless
					// encrypted, added again under the new alias through the "Add" action.
					DataModeler.getInstance().removeColumn(moduleName, tableName, oldAliasName);
					boolean isCommon = Boolean.FALSE;
					if(!udfFieldObj.getIsEncrypted()) {
						WorkOrderUtil.getInstance().updateZRAdditionalFields(tableName, udfFieldObj.getColumnname(), udfFieldObj.getAliasname(), isCommon, udfFieldObj.getFieldtype() , "Add");
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return isUpdated;
	}

	@Override
	public boolean deleteUDF() {
		boolean delUDFStatus = false;
		try {
			delUDFStatus = super.deleteUDF();
			if(delUDFStatus) {
				String tableName = udfTableObj.getTableNameForUDF();
				String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);
				Long serviceID = null;
				// Both branches remove the alias column. Only per-service tables are also checked
				// for emptiness in ZRME modules and resolve a service id; the global table passes
				// null to the form-customizer cleanup.
				if("ServiceCatalog_Fields".equals(tableName)){
					DataModeler.getInstance().removeColumn(moduleName, tableName, udfFieldObj.getAliasname());
				}
				else {
					DataModeler.getInstance().removeColumn(moduleName, tableName, udfFieldObj.getAliasname());
					WorkOrderUtil.getInstance().checkAndRemoveEmptyTableAtZRMEModules(tableName, moduleName, Boolean.FALSE);
					serviceID=ServiceCatalogUtil.getInstance().getServiceId(tableName);
				}
				WOTemplateUtil.getInstance().deleteFormCustomizerEntries(udfFieldObj.getAliasname(), false, false, serviceID);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception while deleting entries related to UDF");
			e.printStackTrace();
		}
		return delUDFStatus;
	}
	
	/**
	 * If the ServiceCatalog module is disabled, sets a no-privilege response and marks init
	 * failed. Lookup exceptions are only printed.
	 */
	public void isServiceModuleEnabled(){
		try
		{
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))
			{
				setResponseObj("sdp.common.noprivilege", "Error", null, null);
				setInitSuccessful(false);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
