package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
    private static Map<String, String> systemFieldToTableMap = null;
    private static Map<String, String> systemFieldToFAFRMap = null;
    private static ArrayList<String> mandatoryFields = null;
    private static HashMap<String, String> formCustomizerFieldMap = null;

    public void removeRulesForRemovedFields(Boolean is_service_template, Long tempId, DataObject oldFieldDO, DataObject updatedDO) throws Exception {
        // INDEX_REQ other than -1 marks a field on the requester layout. Every row counts as a
        // technician field. The "udf_*" pattern splits UDFs from system fields.
        Criteria reqCrit = new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), "-1", QueryConstants.NOT_EQUAL);
        Criteria sysCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_*", QueryConstants.NOT_LIKE);
        Criteria udfCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_*", QueryConstants.LIKE);
        Vector oldReqFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", sysCrit.and(reqCrit));
        Vector oldTechFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", sysCrit);
        Vector oldUdfTechFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", udfCrit);
        Vector oldUdfReqFields = getResultVectorFromDO(oldFieldDO, "Form_Customizer", "FIELD_NAME", udfCrit.and(reqCrit));
        String module = is_service_template ? "SERVICE" : "INCIDENT";
        Vector updatedReqFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", sysCrit.and(reqCrit));
        Vector updatedTechFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", sysCrit);
        Vector updatedUdfTechFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", udfCrit);
        Vector updatedUdfReqFields = getResultVectorFromDO(updatedDO, "Form_Customizer", "FIELD_NAME", udfCrit.and(reqCrit));

        // What remains after removeAll is the set of fields that were present before and are now
        // gone.
        oldTechFields.removeAll(updatedTechFields); //fields removed from technician layout, so any rules using this field should be deleted
        oldReqFields.removeAll(updatedReqFields);
        oldUdfTechFields.removeAll(updatedUdfTechFields);
        oldUdfReqFields.removeAll(updatedUdfReqFields);

        ArrayList modifiedTechFields = modifySystemFields(oldTechFields);
        ArrayList modifiedReqFields = modifySystemFields(oldReqFields);

        //UDF ID's are converted to the table and column based names used by FAFR
        ArrayList modifiedUdfTechFields = modifyUdfIdToUDFDataTypes(oldUdfTechFields);
        ArrayList modifiedUdfReqFields = modifyUdfIdToUDFDataTypes(oldUdfReqFields);

        // system field name and cql name(udf) has been changed and put on same array as mentioned below
        modifiedTechFields.addAll(modifiedUdfTechFields);
        modifiedReqFields.addAll(modifiedUdfReqFields);
        if (modifiedTechFields.size() != 0) {
            logger.log(Level.INFO, "Field that are removed from techlayout, to delete FAFR {0} ", modifiedTechFields);
            // The last argument tells apart technician-layout rules (false) from requester-layout
            // rules (true).
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(), module, new ArrayList(modifiedTechFields), false);
        }
        if (modifiedReqFields.size() != 0) {
            logger.log(Level.INFO, "Field that are removed from reqlayout, to delete FAFR {0} ", modifiedReqFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(), module, new ArrayList(modifiedReqFields), true);
        }
    }

    public ArrayList modifyUdfIdToUDFDataTypes(Vector<String> fieldList) throws Exception {
        Iterator itr = fieldList.iterator();
        String udfIdStr;
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while (itr.hasNext()) {
            udfIdStr = (String) itr.next();
            // The UDF id is the number after the last underscore, for example "udf_x_12" gives 12.
            // A non-numeric suffix throws NumberFormatException.
            Long udfId = new Long(udfIdStr.substring(udfIdStr.lastIndexOf("_") + 1));
            JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(udfId);
            String table_name = udfObj.getString("table_name");
            String col_name = udfObj.getString("column_name");
            // Names containing GUDF are used as the column name alone. Others become table plus
            // underscore plus column, for example "T" and "C" give "T_C".
            String modifiedName = col_name.indexOf("GUDF") >= 0 ? col_name : table_name + '_' + col_name;
            changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }

    public ArrayList modifySystemFields(Vector<String> fieldList) throws Exception {
        Iterator itr = fieldList.iterator();
        String fieldName;
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while (itr.hasNext()) {
            fieldName = (String) itr.next();
            // System field names are turned into the names FAFR rules use.
            String modifiedName = systemFieldToFAFRMap.get(fieldName);
            changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }

    public Long addTemplate(RequestTemplateForm reqTempForm, JSONObject reqTemplates, Long userId, String templateName) throws Exception {
        return addTemplate(reqTempForm, reqTemplates, userId, templateName, false);
    }

    public Long addTemplate(RequestTemplateForm reqTempForm, JSONObject reqTemplates, Long userId, String templateName, boolean fromCopyTemplate) throws Exception {
        Long tempId = null;
        Boolean isCatalog = reqTemplates.getBoolean("is_service_template");
        DataObject tempDO;
        Boolean fromCopyTemp = false;

        if (isCatalog) {
            if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                throw MessageUtil.getInstance().constructSDException("sdp.common.noprivilege");
            }
        }
        // A name passed in by the caller marks the template as a copy. Otherwise the name comes
        // from the JSON.
        if (templateName == null) {
            templateName = reqTemplates.getString("name");
        } else {
            fromCopyTemp = true;
        }

        // A false result from checkTemplateNameExists means the name is already in use.
        if (!this.checkTemplateNameExists(null, templateName)) {
            reqTempForm.setResponseObj("temp.name.already.exists.msg", "error", null, null);
            return null;
        }
        // Names made only of digits and dots, such as "12" or "1.5", are rejected.
        if (templateName.matches("[\\d.]+")) {
            reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric", "error", null, null);
            return null;
        }
        reqTempForm.setUserId(userId);
        setFormValues(fromCopyTemp, reqTemplates, reqTempForm, templateName);
        reqTempForm.setRealPath(reqTemplates.getString("realPath"));

        if (isCatalog) {
            // Copies made by a copy operation skip the cost check. A template created from the
            // form must have a positive cost once cost is enabled.
            if (!fromCopyTemplate) {
                // A service template form is expected to be a ServiceTemplateForm here.
                ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
                if (servTempForm.getIsCostEnabled()) { // if cost is enable it is mandatory to assign its cost
                    if (servTempForm.getTemplateCost() <= 0.0) {
                        reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error", "error", null, null);
                        return null;
                    }
                }
            }
        }

        reqTempForm.setCreatedBy(userId);

        try {
            if (!isOperationSuccess(reqTempForm)) {
                return tempId;
            }

            Boolean is_service_template = reqTempForm.getTemplateType();
            tempDO = ResourcesUtil.getInstance().constructDataObject();

            if (!saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template)) {
                return tempId;
            }
            // addFieldDetails drops resource_layout from the stored JSON. For a copied service
            // template its resource_view is carried onto the RESOURCE_VIEW column instead.
            if (is_service_template && fromCopyTemp) {
                JSONArray layoutObj = reqTempForm.getLayoutDetails();
                int resIndex = getLayoutIndex(layoutObj, "resource_layout");
                if (resIndex != -1) {
                    JSONObject resLayout = layoutObj.getJSONObject(resIndex);
                    Integer res_view = resLayout.getInt("resource_view");
                    ((ServiceTemplateForm) reqTempForm).setResourceView(res_view);
                    Row templateRow = tempDO.getRow("RequestTemplate_List");
                    templateRow.set("RESOURCE_VIEW", res_view);
                    tempDO.updateRow(templateRow);
                }
            }
            saveLayoutDetails(reqTempForm, tempDO);
            saveSupportGroups(reqTempForm, tempDO);
            saveUserGroups(reqTempForm, tempDO);
            saveTemplateDefaultValues(reqTempForm, tempDO);

            // The save helpers above report problems by setting an error on the form, so the form
            // is checked again before anything is written.
            if (isOperationSuccess(reqTempForm)) {
                logger.log(Level.FINE, "addRequestTemplate >> added DO " + tempDO);
                // The add has to come before reading TEMPLATEID, because the description and
                // images are saved against that id. They are then written with a second update in
                // the same transaction.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(tempDO);
                Row tempRow = tempDO.getRow("RequestTemplate_List");
                tempId = (Long) tempRow.get("TEMPLATEID");
                saveDescriptionVal(reqTempForm, tempDO, true);
                handleTemplateImages(reqTempForm, tempRow, false);
                ResourcesUtil.getInstance().update(tempDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                String templateInfo = getTemplateInfoForErrorLogEntry(reqTempForm, tempDO, null);
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateInfo, "", 2, 1);
            }
        } catch (Exception e) {
            // Any failure rolls back the transaction and sets a failure message on the form.
            e.printStackTrace();
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            reqTempForm.setResponseObj("req.templates.addition.failure.msg", "error", null, null);
            return tempId;
        }
        return tempId;
    }

    public void saveApproverDetails(DataObject tempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        // A null approver map adds nothing.
        if (approverDetails != null) {
            Set sets = approverDetails.keySet();
            Iterator itr = sets.iterator();
            while (itr.hasNext()) {
                Long stageId = (Long) itr.next();
                ArrayList approvers = (ArrayList) approverDetails.get(stageId);
                // Duplicate approvers within a stage collapse into one.
                Set selApprovers = new HashSet();
                for (int i = 0; i < approvers.size(); i++) {
                    selApprovers.add(approvers.get(i));
                }
                ServiceTemplateUtil.getInstance().addServiceApprovers(selApprovers, tempDO, stageId);
            }
        }
    }

    /**
     * The approver map must be non-null here, unlike in saveApproverDetails.
     */
    public void updateApproverDetails(DataObject reqTempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        Set sets = approverDetails.keySet();
        Iterator itr = sets.iterator();
        // All five stages, 1 to 5, are always processed. A stage with no entry in the map is still
        // called, with null approvers.
        for (long i = 1L; i <= 5L; i++) {
            Long stageId = new Long(i);
            ArrayList<String> approvers = (ArrayList) approverDetails.get(stageId);
            if (approvers != null) {
                String[] approverArray = approvers.toArray(new String[approvers.size()]);
                ServiceTemplateUtil.getInstance().handleServiceApprovers(approverArray, reqTempDO, "edit", stageId);
            } else {
                ServiceTemplateUtil.getInstance().handleServiceApprovers(null, reqTempDO, "edit", stageId);
            }
        }

    }

    /**
     * This needs the RequestTemplate_List row already in tempDO. Building the layout also adds the
     * Form_Customizer rows as a side effect.
     */
    public void saveLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveLayoutDetails");
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        JSONArray layoutConfiguration = addFieldDetails(reqTempForm, tempDO);

        Row layoutRow = new Row("Template_Customization");
        layoutRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
        layoutRow.set("CUSTOM_JSON", layoutConfiguration.toString());
        tempDO.addRow(layoutRow);

    }

    public JSONArray addFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        JSONArray trimmed_layout = null;
        JSONArray layoutDetails = reqTempForm.getLayoutDetails();
        JSONArray tech_fields = new JSONArray();
        // The layout is rebuilt from its string form, so the removals and puts below act on a
        // copy. The form's own layout details, which addTemplate reads again for resource_view,
        // stay whole.
        String layoutStr = layoutDetails.toString();
        trimmed_layout = (JSONArray) new JSONArray(layoutStr);
        for (int i = 0; i < trimmed_layout.length(); i++) {
            JSONObject layout = trimmed_layout.getJSONObject(i);
            String layout_name = layout.getString("name");
            if (layout_name.equals("technician_layout")) {
                JSONArray segmentArray = layout.getJSONArray("sections");
                tech_fields = addFormCustomizerValues(reqTempForm, tempDO, segmentArray);
                layout.put("sections", tech_fields);
            } else if (layout_name.equals("requester_layout")) {
                JSONArray segmentArray = layout.getJSONArray("sections");
                // Requester fields are only kept if the technician pass already put a
                // Form_Customizer row for them in tempDO. So technician_layout must come before
                // requester_layout in the array, or every requester field is dropped here.
                addReqIndex(tempDO, segmentArray);
            } else if (layout_name.equals("resource_layout")) {
                // resource_layout is not kept in the stored JSON. Stepping i back makes the
                // element that slides into slot i get visited.
                trimmed_layout.remove(i);
                i--;
            }
        }
        return trimmed_layout;
    }

    public JSONArray addReqIndex(DataObject tempDO, JSONArray segmentArray) {

        try {
            segmentArray = insertOrderinJSON(segmentArray);
            for (int seg = 0; seg < segmentArray.length(); seg++) {
                JSONObject segment = segmentArray.getJSONObject(seg);
                JSONArray segment_fields = segment.getJSONArray("fields");
                for (int j = 0; j < segment_fields.length(); j++) {
                    JSONObject field = segment_fields.getJSONObject(j);
                    String field_name = field.getString("name");
                    // These flags come from the technician layout and are stored on the
                    // Form_Customizer row, so they are not kept in the requester JSON.
                    field.remove("mandatory");
                    field.remove("requester_can_view");
                    field.remove("requester_can_edit");
                    field.remove("help_text");
                    if (formCustomizerFieldMap.containsKey(field_name)) {
                        field_name = formCustomizerFieldMap.get(field_name);
                    }
                    // The name was mapped the same way when the technician row was created, so
                    // this lookup finds that row.
                    Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), field_name, QueryConstants.EQUAL);
                    Row r = tempDO.getRow("Form_Customizer", crit);
                    if (r != null) {
                        r.set("INDEX_REQ", field.getInt("order"));
                        tempDO.updateRow(r);
                        field.remove("order");
                    } else {
                        // A field with no row is taken out. A segment left with no fields is taken
                        // out too, and the indexes step back so nothing is skipped.
                        segment_fields.remove(j);
                        j--;
                        if (segment_fields.length() <= 0) {
                            segmentArray.remove(seg);
                            seg--;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return segmentArray;
    }

    public JSONArray addFormCustomizerValues(RequestTemplateForm reqTempForm, DataObject tempDO, JSONArray segmentArray) throws Exception {
        Boolean is_mandatory = false;
        Boolean is_req_viewable = false;
        Boolean is_req_editable = false;
        Boolean exceptionFields = false;
        String help_text = null;
        String technician_help_text = null;

        Boolean isServiceCatalog = reqTempForm.getTemplateType();

        ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();

        segmentArray = insertOrderinJSON(segmentArray);
        JSONObject udfFields = new JSONObject();
        JSONObject default_values = reqTempForm.getDefaultValues();
        if (default_values.has("udf_fields")) {
            udfFields = default_values.getJSONObject("udf_fields");
        }
        for (int seg = 0; seg < segmentArray.length(); seg++) {
            JSONObject segment = segmentArray.getJSONObject(seg);
            JSONArray segment_fields = segment.getJSONArray("fields");
            // Segments that arrive empty are dropped before any rows are built.
            if (segment_fields.length() <= 0) {
                segmentArray.remove(seg);
                seg--;
                continue;
            }
            for (int j = 0; j < segment_fields.length(); j++) {
                JSONObject field = segment_fields.getJSONObject(j);
                String field_name = field.getString("name");
                help_text = field.optString("help_text");
                is_mandatory = field.optBoolean("mandatory");
                is_req_viewable = field.optBoolean("requester_can_view");
                is_req_editable = field.optBoolean("requester_can_edit");
                String tempName = "WorkOrder_" + reqTempForm.getTempName();
                // editor and approvers are exempt only for service templates. email_ids_to_notify
                // is exempt for both kinds.
                if ((isServiceCatalog) && ((field_name.equals("editor") || field_name.equals("approvers")))) {
                    exceptionFields = true;
                }

                if (field_name.equals("email_ids_to_notify")) {
                    exceptionFields = true;
                }

                // A field is kept only if it is a known system field, a module UDF, a mandatory
                // field, or an exempt field. The check uses the name as sent, before the
                // Form_Customizer mapping.
                if (!(systemFieldToTableMap.containsKey(field_name)) && !(moduleSpecificUDFFields.contains(field_name)) && !(mandatoryFields.contains(field_name)) && !(exceptionFields)) {
                    segment_fields.remove(j);
                    j--;
                } else {
                    if (formCustomizerFieldMap.containsKey(field_name)) {
                        field_name = formCustomizerFieldMap.get(field_name);
                    }
                    Row form_customizer_row = new Row("Form_Customizer");
                    form_customizer_row.set("FIELD_NAME", field_name);
                    form_customizer_row.set("FORM_NAME", tempName);
                    form_customizer_row.set("MANDATORY", is_mandatory);
                    form_customizer_row.set("EDIT", is_req_editable);
                    form_customizer_row.set("VIEWABLE", is_req_viewable);
                    form_customizer_row.set("HELP_TEXT", help_text);
                    form_customizer_row.set("INDEX_TECH", field.getInt("order"));
                    // The position now lives in INDEX_TECH, so it is taken out of the stored JSON.
                    field.remove("order");

                    if (moduleSpecificUDFFields.contains(field_name) && udfFields.has(field_name)) {
                        Object field_default_value = udfFields.get(field_name);
                        // A date UDF default is an object, and only its long "value" is stored.
                        if (field_name.contains("date")) {
                            Long date_str = ((JSONObject) field_default_value).getLong("value");
                            if (date_str != null) {
                                form_customizer_row.set("DEFAULT_VALUE", date_str);
                            }
                        } else {
                            form_customizer_row.set("DEFAULT_VALUE", field_default_value);
                        }
                    }
                    tempDO.addRow(form_customizer_row);

                    field.remove("mandatory");
                    field.remove("requester_can_view");
                    field.remove("requester_can_edit");
                    field.remove("help_text");
                    // This reset is the only place the flag is cleared. The removal branch never
                    // runs while the flag is set, so the flag cannot carry over to the next field.
                    exceptionFields = false;
                }
            }
            // A segment whose fields were all filtered out is dropped after the pass.
            if (segment_fields.length() <= 0) {
                segmentArray.remove(seg);
                seg--;
            }
        }
        return segmentArray;
    }

    public void saveSupportGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveSupportGroups");
        Row supportRow;
        Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
        JSONArray supportGroups = reqTempForm.getSelectedGroupsId();
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        Long supportGroupID = null;

        if (supportGroups != null) {
            for (int i = 0; i < supportGroups.length(); i++) {
                // An entry may be a bare Long id or an object with an "id". The id is turned into
                // its queue name, which is what the mapping row stores.
                if (supportGroups.get(i) instanceof Long) {
                    supportGroupID = (Long) supportGroups.get(i);
                }
                if (supportGroups.get(i) instanceof JSONObject) {
                    JSONObject userGroupObj = supportGroups.getJSONObject(i);
                    supportGroupID = userGroupObj.getLong("id");
                }
                String queuename = (String) groupHash.get(supportGroupID);
                supportRow = new Row("TemplateToGroupMapping");
                supportRow.set("QUEUENAME", queuename);
                supportRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
                tempDO.addRow(supportRow);
            }
        }
    }

}
