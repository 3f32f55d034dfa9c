/*
 * Manages additional fields on incident requests on top of the request handler: the init methods
 * check a field before add, update or delete, and the add, update and delete methods run the base
 * operation and then copy the change to reporting through WorkOrderUtil and DataModeler. The field
 * type picks the storage. MultiSelect and CheckBox use WorkOrder_Multi_Fields and its two related
 * tables, and every other type uses WorkOrder_Fields. State is shared through the inherited
 * udfFieldObj, udfTableObj and init-success flag, and the init methods set udfTableObj through
 * getTableDetails for the later steps to read. Most methods catch exceptions, print them and
 * return a default result.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IncidentAdditionalFieldHandler extends RequestAdditionalFieldHandler {

    private static Logger logger = Logger.getLogger(IncidentAdditionalFieldHandler.class.getName());

    public IncidentAdditionalFieldHandler(AdditionalFieldDetails obj, String entity_module) {
        super(obj, entity_module);
    }

    /**
     * Adds the field through the base handler, then registers its column with reporting as an
     * "Add" under the table chosen during init.
     */
    @Override
    public boolean addUDF() {
        boolean isUDfAdded = false;
        try {
            isUDfAdded = super.addUDF();
            udfFieldObj.getFieldtype();
            // Encrypted fields are never sent to reporting on add, update or delete. Exceptions
            // are swallowed here; the result is what super.addUDF returned, or false if it threw.
            if (isUDfAdded && !udfFieldObj.getIsEncrypted()) {
                WorkOrderUtil.getInstance().updateZRAdditionalFields(udfTableObj.getTableNameForUDF(), udfFieldObj.getColumnname(), udfFieldObj.getAliasname(), udfFieldObj.isIscommon(), udfFieldObj.getFieldtype(), "Add");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUDfAdded;
    }

    /**
     * Updates through the base handler, then rebuilds the field's reporting column. The column
     * under the old alias is dropped, the current alias is added back unless the field is
     * encrypted, and the table is pruned.
     */
    @Override
    public boolean updateUDF() {
        boolean isUpdated = false;
        try {
            isUpdated = super.updateUDF();
            if (isUpdated) {
                udfFieldObj.getUpdatedParams();
                String tableName = udfTableObj.getTableNameForUDF();
                String columnName = udfFieldObj.getColumnname();
                String fieldType = udfFieldObj.getFieldtype();
                String aliasName = udfFieldObj.getAliasname();
                boolean isCommon = udfFieldObj.isIscommon();
                // getOldUdfDetails keeps the alias and common flag from before the update, so a
                // rename or a change of the common flag can still find the old column.
                String oldAliasName = getOldUdfDetails().getString("aliasName");
                boolean oldCommon = getOldUdfDetails().getBoolean("isCommon");
                String moduleName = null;
                String zrtableName = tableName;
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                // Both branches reduce to oldCommon. A field that was common sits under the
                // "Request" module in reporting, whatever it is now. Otherwise the module follows
                // the multi-value or single-value table.
                if ((oldCommon && isCommon) || (oldCommon && !isCommon)) {
                    moduleName = "Request";
                } else if ("MultiSelect".equalsIgnoreCase(fieldType) || "CheckBox".equalsIgnoreCase(fieldType)) {
                    moduleName = sdUtil.getZRModuleName("WorkOrder_Multi_Fields");
                } else {
                    moduleName = sdUtil.getZRModuleName("WorkOrder_Fields");
                }
                // The old alias is removed before the new one is added, so a rename leaves no
                // stale column. The table is then pruned if it is now empty.
                DataModeler.getInstance().removeColumn(moduleName, tableName, oldAliasName);
                if (!udfFieldObj.getIsEncrypted()) {
                    WorkOrderUtil.getInstance().updateZRAdditionalFields(zrtableName, columnName, aliasName, udfFieldObj.isIscommon(), fieldType, "Add");
                }
                // The module is looked up again from the table name, apart from the branch above,
                // because pruning works on the table's own module.
                moduleName = sdUtil.getZRModuleName(zrtableName);
                WorkOrderUtil.getInstance().checkAndRemoveEmptyTableAtZRMEModules(zrtableName, moduleName, Boolean.FALSE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Deletes through the base handler; reporting entries are removed and the table is pruned only
     * when the base delete succeeded. Exceptions are logged at INFO and the base result is
     * returned.
     */
    @Override
    public boolean deleteUDF() {
        //need to remove table - if empty(no UDF entry in that table left)
        boolean delUDFStatus = false;
        try {
            delUDFStatus = super.deleteUDF();
            if (delUDFStatus) {
                String tableName = udfTableObj.getTableNameForUDF();
                Boolean isCommon = udfFieldObj.isIscommon();
                if (!udfFieldObj.getIsEncrypted()) {
                    // Field type is passed as null on delete.
                    WorkOrderUtil.getInstance().updateZRAdditionalFields(tableName, udfFieldObj.getColumnname(), udfFieldObj.getAliasname(), isCommon, null, "delete");
                }
                // Pruning runs for encrypted fields too, even though they never had a reporting
                // column.
                String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);
                WorkOrderUtil.getInstance().checkAndRemoveEmptyTableAtZRMEModules(tableName, moduleName, Boolean.FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting entries related to UDF");
            e.printStackTrace();
        }
        return delUDFStatus;
    }

    /**
     * Checks stop at the first failure. The allowed types, the maximums and the table object must
     * be loaded before the checks that read them, so this order must be kept.
     */
    @Override
    protected void initAddUdf() {
        try {
            // An invalid form returns without calling setInitSuccessful(false), so the flag keeps
            // whatever value it already had.
            if (!udfFieldObj.isValidFormForAdd())
            {
                return;
            }
            JSONObject entityJson = getUdfEntityJson(this.getEntity_Name());

            setAllowedFieldTypes(populateListFromJsonArray(entityJson.getJSONArray("allowed_fields")));

            setMaxCountFromGlobalConfig("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
            setMaxCountForMultiSelect();
            setMaxCountForCheckBox();
            setMaxCountForRadio();
            
            // getTableDetails reads the field type, so the type must already be set on udfFieldObj
            // here.
            setUDFTableObj(getTableDetails());
            
            if (!isUdfNameAvailable() || !checkIfFieldTypeIsAllowed()) {
                setInitSuccessful(false);
                return;
            }
            String fieldType = udfFieldObj.getFieldtype();
            // Only MultiSelect, CheckBox and Radio have per-type limits, and the match is
            // case-sensitive here, unlike the case-insensitive check in updateUDF.
            if ((fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio")) && !checkMaxCountForUDFType(fieldType)) {
                setInitSuccessful(false);
                return;
            }
            // Init fails when checkIfMaxCountReached returns false. An exception anywhere above is
            // only printed and does not mark init as failed.
            if (!checkIfMaxCountReached()) {
                setInitSuccessful(false);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initUpdateUdf() {
        try {
            super.initUpdateUdf();

            // The old details are read before the success check, so they are read even when the
            // base init has already failed.
            boolean oldCommon = getOldUdfDetails().getBoolean("isCommon");
            String oldAliasName = getOldUdfDetails().getString("aliasName");
            String newaliasname = udfFieldObj.getAliasname();

            if (!getIsInitSuccessful()) {
                return;
            }
            setMaxCountForMultiSelect();
            setMaxCountForCheckBox();
            setMaxCountForRadio();

            String fieldType = udfFieldObj.getFieldtype();
            // This failure does not return, so the name check below still runs, and it can only
            // set the flag to false, never back to true.
            if ((fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio")) && !checkMaxCountForUDFType(fieldType)) {
                setInitSuccessful(false);
            }

            //SpecificFieldName to common Field validation
            if (oldCommon || !udfFieldObj.isIscommon() || !newaliasname.equals(oldAliasName)) {
                return;
            }
            Boolean ifNameAvailable = isserviceUdfNameAvailable();
            if (ifNameAvailable) {
                return;
            }
            setInitSuccessful(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initDeleteUdf() {
        try {
            super.initDeleteUdf();
            if (!getIsInitSuccessful()) {
                return;
            }
            // Table details are set only after the base init succeeds, and any exception marks
            // init as failed.
            setUDFTableObj(getTableDetails());
        } catch (Exception e) {
            e.printStackTrace();
            setInitSuccessful(false);
        }
    }
    
    /**
     * Only sets the table object and never changes the init-success flag.
     */
    protected void initGetUDFCount() {
        // Resolves table details lazily, so counts can be taken before init has set them.
        if(udfTableObj == null || udfTableObj.getTableNameForUDF() == null){
            setUDFTableObj(getTableDetails());
        }
    }

    /**
     * Asks DynamicColumnUtil for a free column of this data type under the "Request" module in the
     * table from udfTableObj, so getTableDetails must have run first. On success it stores the
     * column name and the admin label built from it, and on any exception it returns false.
     */
    public boolean constructColumnName() {
        try {
            String dataType = udfFieldObj.getDatatype();
            udfFieldObj.getUDFType();
            String fieldType = udfFieldObj.getFieldtype();
            String tableName = udfTableObj.getTableNameForUDF();
            String columnName = null;
            HashMap columnMap = DynamicColumnUtil.getInstance().checkForAddNewColumn("Request", tableName, dataType, fieldType);
            // Returns false and leaves the column name unset when no column is offered for this
            // data type.
            if (!columnMap.containsKey("columnName")) {
                return false;
            }
            columnName = (String) columnMap.get("columnName");
            udfFieldObj.setColumnname(columnName);
            udfFieldObj.setAdminLabel(udfFieldObj.getAdminLabelBasedOnColumn(columnName));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while constructing UDF column name");
            return false;
        }
    }

    /**
     * The count limit applies only on add, when there is no column-alias id yet. The existing
     * count must be below the maximum, so a maximum of 5 with 5 existing rejects the field.
     * CheckBox and MultiSelect share one count and the multi-select maximum. The option limit
     * applies on add and update and is inclusive: a maximum of 10 accepts 10 values. Exceptions
     * are swallowed and the check passes.
     */
    private Boolean checkMaxCountForUDFType(String udfType) {

        // The defaults fit MultiSelect. CheckBox keeps the multi-select count limit but uses its
        // own option limit, and Radio uses its own pair of limits.
        boolean isMaxUDFCount = false, isMaxOptions = false;
        int multiSelectUDFCount = 0, optionsLength = 0;
        int maxUDFCountForType = maxMultiSelectUDFCount, maxSelectOptionsForType = maxMultiSelectOptions;
        if ("CheckBox".equals(udfType)) {
            maxUDFCountForType = maxMultiSelectUDFCount;
            maxSelectOptionsForType = maxCheckBoxOptions;
        } else if ("Radio".equals(udfType)) {
            maxUDFCountForType = maxRadioUDFCount;
            maxSelectOptionsForType = maxRadioOptions;
        }

        try {
            // Checks the UDF count only when adding a UDF
            Long columnAliasId = udfFieldObj.getColumnAliasesId();
            if(columnAliasId == null) {
                if ("CheckBox".equals(udfType) || "MultiSelect".equals(udfType)) {
                    // Example: 2 CheckBox plus 2 MultiSelect fields make a count of 4, which is
                    // below a maximum of 5, so the add passes; a third CheckBox would make 5 and
                    // be rejected.
                    multiSelectUDFCount = getUDFCount().getInt("CheckBox")+getUDFCount().getInt("MultiSelect");
                } else {
                    multiSelectUDFCount = getUDFCount().getInt(udfType);
                }
                isMaxUDFCount = (multiSelectUDFCount < maxUDFCountForType);
                if (!isMaxUDFCount) {
                    // The maximum is passed as the message argument, so the error can show the
                    // limit.
                    udfFieldObj.setResponseObj("sdp.admin.udf.max.limit", "Error", Arrays.asList(maxUDFCountForType),null);
                    return false;
                }
            }
            // A field with no pick-list values skips the option limit.
            if(udfFieldObj.getPickListValues() != null) {
                optionsLength = udfFieldObj.getPickListValues().size();
                isMaxOptions = (optionsLength <= maxSelectOptionsForType);
                if (!isMaxOptions) {
                    udfFieldObj.setResponseObj("sdp.admin.multiselect.max.options.alert", "Error", Arrays.asList(maxSelectOptionsForType),null);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    public AdditionalFieldTableDetails getTableDetails() {
        AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
        String tableName = "WorkOrder_Fields";
        // MultiSelect and CheckBox go to WorkOrder_Multi_Fields and every other type goes to
        // WorkOrder_Fields. Only WorkOrder_Fields gets list-view names.
        String field_type = udfFieldObj.getFieldtype();
        // The match is case-sensitive, and the field type must be non-null, because equals is
        // called on it.
        if (field_type.equals("MultiSelect") || field_type.equals("CheckBox")) {
            tableName = "WorkOrder_Multi_Fields";
        }
        tableObj.setTableNameForUDF(tableName);
       
        // The related tables are always filled in, whichever table is chosen, while the view names
        // stay empty for WorkOrder_Multi_Fields.
        ArrayList relatedTables= getRelatedTableEntriesForIncidentFields();
        tableObj.setRelatedTableNames(relatedTables);
        ArrayList viewNames = new ArrayList();
        if(tableName.equals("WorkOrder_Fields")){
            viewNames = getListViewNamesFromEntityJson();
        }
        tableObj.setListViewNames(viewNames);
        // The add-list-view flag is cleared on every call, for both tables.
        setAddListViewEntries(false);
        return tableObj;
    }
    
    /**
     * Builds a new two-entry list on each call, so callers can change it without touching later
     * results.
     */
    public ArrayList getRelatedTableEntriesForIncidentFields() {
        // The related tables follow the same single-value or multi-value split as the main table.
        ArrayList relatedTables = new ArrayList();
        String field_type = udfFieldObj.getFieldtype();
        if (field_type.equals("MultiSelect") || field_type.equals("CheckBox")) {
            relatedTables.add("SWorkOrder_Multi_Fields");
            relatedTables.add("Arc_WorkOrder_Multi_Fields");
        } else {
            relatedTables.add("SWorkOrder_Fields");
            relatedTables.add("Arc_WorkOrder_Fields");
        }
        return relatedTables;
    }
    
    public ArrayList getListviewEntriesForIncident() {
        // Never returns null; missing view names become an empty list.
        ArrayList viewNames = getListViewNamesFromEntityJson();
        if(viewNames == null)
        {
            viewNames = new ArrayList();
        }
        return viewNames;
    }

    /**
     * Checks the alias in order against incident single-value names, incident multi-value names
     * and system default names, then, for a common field only, against service catalog names. The
     * first match sets the module and the message. A specific field is never checked against
     * service catalog names here.
     */
    @Override
    public boolean isUdfNameAvailable() {

        String aliasName = udfFieldObj.getAliasname();
        Boolean isCommon = udfFieldObj.isIscommon();
        HashMap nameAvailablilityMap = new HashMap();
        Boolean nameAvailablility = true;
        String moduleStr = null;
        try {
            if (WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(aliasName, "WorkOrder_Fields", false, true)) {
                nameAvailablility = false;
                moduleStr = "Incident";
            } else if (WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(aliasName, "WorkOrder_Multi_Fields", false, true)) {
                nameAvailablility = false;
                moduleStr = "Incident MultiFields";
            } else if (ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(udfFieldObj.getAliasname())) {
                nameAvailablility = false;
                moduleStr = "Default Fields";
            } else if (isCommon) {
                nameAvailablilityMap = ServiceCatalogUtil.getInstance().getUDFNameMatchWithModule(udfFieldObj.getAliasname(), "0", true);
                // Boolean.valueOf is false for any text other than "true" in any case, so an odd
                // availability value counts as a clash.
                nameAvailablility = Boolean.valueOf(nameAvailablilityMap.get("availability").toString());
            }
            if (nameAvailablility) {
                return true;
            }
            String msg = "";
            // Only the service catalog lookup fills the map, so its module overrides moduleStr
            // only in that branch.
            if (!nameAvailablilityMap.isEmpty()) {
                moduleStr = nameAvailablilityMap.get("module").toString();
            }
            // The module string is also passed as the message argument, so the error names where
            // the clash was found.
            if ("Incident".equals(moduleStr) || "Incident MultiFields".equals(moduleStr)) {
                msg = "sdp.admin.udf.incident.field.name.invalid.msg";
            } else if ("Default Fields".equals(moduleStr)) {
                msg = "sdp.admin.udf.default.name.invalid.msg";
            } else if ("Incident/Service Catalog Common Fields".equals(moduleStr)) {
                msg = "sdp.admin.incident.service.common.udffield.name.duplicate.msg";
            } else if ("Service Catalog Common Fields".equals(moduleStr)) {
                msg = "sdp.admin.servicecatalog.common.udffield.name.duplicate.msg";
            } else {
                // Any module not matched above, including one returned by the catalog lookup, gets
                // the service-catalog-specific message.
                msg = "sdp.admin.servicecatalog.specific.udffield.name.duplicate.msg";
            }
            udfFieldObj.setResponseObj(msg, "Error", Arrays.asList(moduleStr),null);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On an exception the name is treated as available and no error response is set.
        return true;
    }

    /**
     * Runs the same service catalog lookup as the common-field branch of isUdfNameAvailable,
     * without the incident or default-name checks.
     */
    public boolean isserviceUdfNameAvailable() {

        HashMap nameAvailablilityMap = new HashMap();
        Boolean nameAvailablility = true;
        String moduleStr = null;
        try {
            // Used only for a specific field turning common, so only service catalog names are
            // checked.
            nameAvailablilityMap = ServiceCatalogUtil.getInstance().getUDFNameMatchWithModule(udfFieldObj.getAliasname(), "0", true);
            // A map with no availability entry throws inside the try, so the method then returns
            // true.
            nameAvailablility = Boolean.valueOf(nameAvailablilityMap.get("availability").toString());

            if (nameAvailablility) {
                return true;
            }
            String msg = "";
            if (!nameAvailablilityMap.isEmpty()) {
                moduleStr = nameAvailablilityMap.get("module").toString();
            }
            // Only the common-fields module gets its own message; every other module, or a null
            // one, gets the specific-field message.
            if ("Service Catalog Common Fields".equals(moduleStr)) {
                msg = "sdp.admin.servicecatalog.common.udffield.name.duplicate.msg";
            } else {
                msg = "sdp.admin.servicecatalog.specific.udffield.name.duplicate.msg";
            }
            // As in isUdfNameAvailable, the module is passed as the message argument, and
            // returning false lets initUpdateUdf mark init as failed.
            udfFieldObj.setResponseObj(msg, "Error", Arrays.asList(moduleStr),null);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }
}
