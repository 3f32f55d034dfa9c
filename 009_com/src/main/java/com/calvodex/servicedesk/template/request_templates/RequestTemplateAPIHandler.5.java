package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
	/**
	 * These lookup tables are static and shared by all instances. They are read by
	 * checkValidField, copyTemplate and checkLayoutAttributesPresent.
	 */
	private static Map<String, String> systemFieldToTableMap = null;
    private static ArrayList<String> mandatoryFields = null;
	private static ArrayList<String> layoutMandatoryAttr = null;
	private static ArrayList<String> fieldMandatoryAttr = null;

    /**
     * Each entry needs a level in 1..5 and an approvers object holding org_roles and users. Any
     * exception is swallowed and reported as false.
     */
    public Boolean validateApprovalLevels(RequestTemplateForm reqTempForm, JSONArray approvalLevels) throws Exception {
        boolean[] approvalLevelOrder = new boolean[5];
        JSONObject approverList = null;
        List paramList = new ArrayList();
        try {
            for (int i = 0; i < approvalLevels.length(); i++) {
                JSONObject approvalObj = approvalLevels.getJSONObject(i);
                ArrayList<String> mandField = new ArrayList(Arrays.asList(new String[]{"level", "approvers"}));
                if (!checkMandatoryFields(reqTempForm, mandField, approvalObj, "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("level"), "level", "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("approvers"), "approvers", "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                int level = approvalObj.getInt("level");
                approverList = approvalObj.getJSONObject("approvers");
                if (!checkFieldType(reqTempForm, approverList.get("org_roles"), "org_roles", "Approval")) {
                    return Boolean.valueOf(false);
                }
                if (!checkFieldType(reqTempForm, approverList.get("users"), "users", "ApprovalLevels")) {
                    return Boolean.valueOf(false);
                }
                if (level < 1 || level > 5) {
                    paramList.add(Integer.valueOf(level));
                    reqTempForm.setResponseObj("invalid.approval.levels.msg", "error", paramList, null);
                    return Boolean.valueOf(false);
                }
                // The level is marked before the order check, so the current entry counts as seen.
                approvalLevelOrder[level - 1] = true;
                // The order rule is checked against the levels seen so far, so each level needs
                // its predecessor earlier in the array. For example, [1,2] passes, while [1,3]
                // fails at 3 and [2,1] fails at 2. A repeated level passes.
                if (level - 2 >= 0 && !approvalLevelOrder[level - 2]) {
                    reqTempForm.setResponseObj("Approval.level.order.should.given.in.increasing.order", "error", null, null);
                    return Boolean.valueOf(false);
                }
                List paramList1 = validateReferEntityValue("org_roles", approverList, "ReferEntity_OrgRoles");
                if (paramList1.size() > 0) {
                    // Quote characters are stripped from the rendered list of invalid ids before
                    // it goes into the message.
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null);
                    return Boolean.valueOf(false);
                }
                paramList1 = validateReferEntityValue("users", approverList, SDPAPIFieldTypeConstants.REQUEST_APPROVERS);
                if (paramList1.size() > 0) {
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null);
                    return Boolean.valueOf(false);
                }
            }
        } catch (Exception exp) {

            exp.printStackTrace();
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    /**
     * This appends one segment after the existing sections, holding only the site field at row 1,
     * col 1. The passed array is modified in place.
     */
    public void addSiteFieldAtLayoutEnd(JSONArray fieldLayout, Boolean isTechLayout) throws Exception { // To Follow the Layout we are adding site field inside a segment 
        int layout_length = fieldLayout.length();
        JSONObject siteFieldObj = new JSONObject();
        JSONObject siteFieldPosObj = new JSONObject();
        JSONObject segmentObj = new JSONObject();
        JSONObject segPositionObj = new JSONObject();
        // Rows are assumed to be numbered 1..n, so 3 existing sections put this segment at row 4.
        segPositionObj.put("row", layout_length + 1);
        segPositionObj.put("col", 1);
        segPositionObj.put("field_align", "left-right");
        segmentObj.put("name", "-1");
        segmentObj.put("collapsed_state", "expanded");
        segmentObj.put("position", segPositionObj);
        segmentObj.put("column_count", "2");

        siteFieldPosObj.put("row", 1);
        siteFieldPosObj.put("col", 1);

        siteFieldObj.put("name", "site");
        siteFieldObj.put("position", siteFieldPosObj);
        siteFieldObj.put("mandatory", false);
        siteFieldObj.put("requester_can_edit", true);
        // requester_can_view is only written for technician layouts; otherwise the key is absent.
        if (isTechLayout) {
            siteFieldObj.put("requester_can_view", true);
        }
        JSONArray layout = new JSONArray();
        layout.put(siteFieldObj);
        segmentObj.put("fields", layout);

        fieldLayout.put(segmentObj);

    }

    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {
        JSONObject result = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
        JSONObject reqTemplates = null;
        reqTemplates = result.getJSONObject("request_templates");
        Boolean is_service_template = reqTemplates.getBoolean("is_service_template");
        isOperationSuccess(reqTempForm);
        // This limit is checked only after the template has been fetched. Up to 5 copies per call
        // are allowed.
        if (copyCount > 5) {
            reqTempForm.setResponseObj("sdp.admin.servicecatalog.copyTemplate.maxLimitNote", "error", null, null);
            return null;
        }
        JSONArray ruleResult = null;
        int resultCount = 0;
        if (is_service_template && reqTemplates.has("sla")) { // no sla for request templates
            Long slaId = reqTemplates.getJSONObject("sla").optLong("id");
            reqTemplates.put("sla", slaId);
        }
        if (reqTemplates.has("request")) {
            JSONObject default_values = reqTemplates.getJSONObject("request");
            Iterator itr = default_values.keys();
            ArrayList<String> textFields = new ArrayList(Arrays.asList(new String[]{"asset", "resolution", "subject", "description", "impact_details"}));
            while (itr.hasNext()) {
                String field_key = (String) itr.next();
                // Reference fields come back from getTemplateAPI as objects but must be plain ids
                // to be fed back to addTemplate. For example, "priority":{"id":2,...} becomes
                // "priority":2. The listed text fields are kept as they are.
                if (systemFieldToTableMap.containsKey(field_key) && !textFields.contains(field_key)) {
                    Long id = default_values.getJSONObject(field_key).getLong("id");
                    default_values.put(field_key, id);
                }
            }
            // For request templates, service_category is lifted to the top level only when it has
            // a default value. Otherwise it is removed so the copy has none.
            if (!is_service_template) {
                if (default_values.has("service_category")) {
                    reqTemplates.put("service_category", default_values.get("service_category"));
                } else {
                    reqTemplates.remove("service_category");
                }
            }
        }
        // For service templates, a given serviceId replaces the category both at the top level and
        // in the default values. This requires the "request" object to be present.
        if (is_service_template && serviceId != null) {
            reqTemplates.put("service_category", serviceId);
            JSONObject defValues = reqTemplates.getJSONObject("request");
            defValues.put("service_category", serviceId);
        }

        reqTemplates.put("realPath", realPath);
        JSONObject approvalConf = reqTemplates.getJSONObject("approval_configurations");
        logger.log(Level.INFO, "Approval configurations to be copied:" + approvalConf);
        JSONArray approval_levels = new JSONArray();
        JSONObject serviceResources = new JSONObject();
        if (is_service_template) {
            approval_levels = reqTemplates.getJSONArray("approval_levels");
            serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
        }
        if (reqTemplates.optBoolean("is_cost_enabled") && reqTemplates.has("cost_details")) {
            JSONObject costInfoObject = reqTemplates.getJSONObject("cost_details");
            double serviceCost = costInfoObject.optDouble("service_cost");
            // A service cost of 0 means the cost depends on resource questions. A missing
            // service_cost gives NaN from optDouble, which is not 0.0, so in that case cost stays
            // enabled without looking at any questions.
            if (serviceCost == 0.0) {  // To check if service cost is not explicity mentioned and it is dependent on quantity of resources
                boolean questionsHasCost = false;
                // For request templates serviceResources is an empty object, so this path relies
                // on cost being reached only with resources present.
                JSONArray resourcesList = serviceResources.getJSONArray("resources");
                for (int i = 0; i < resourcesList.length(); i++) {
                    JSONObject resourceJSON = resourcesList.getJSONObject(i);
                    JSONArray questionsList = resourceJSON.getJSONArray("questions");
                    for (int j = 0; j < questionsList.length(); j++) {
                        JSONObject questionJSON = questionsList.getJSONObject(j);
                        questionsHasCost = questionJSON.getBoolean("isCostEnabled");
                        if (questionsHasCost) {
                            break;
                        }
                    }
                    if (questionsHasCost) {
                        break;
                    }
                }
                // No resource question has cost enabled, so cost is turned off for every copy
                // rather than carrying a zero-cost configuration.
                if (!questionsHasCost) {
                    reqTemplates.put("is_cost_enabled", false);
                    reqTemplates.put("cost_details", JSONObject.NULL);
                }
            }
        }
        String originalTempName = reqTemplates.getString("name");
        String copyTempName = "";
        // The timestamp is taken once, so all copies from one call share it and differ only by
        // counter. For example, "Base" gives "Base- Copy 1 [...]", "Base- Copy 2 [...]".
        String timeStampStr = " [" + new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date()) + "]"; // adding timestamp to copied template name
        for (int i = 0; i < copyCount; i++) {
            try {
                copyTempName = originalTempName + "- Copy " + (i + 1) + timeStampStr;
                // The response is reset per copy so a previous copy's state does not carry into
                // this one. The same reqTemplates object is reused for every copy.
                reqTempForm.initResponseObj();
                Long copyTemplateId = addTemplate(reqTempForm, reqTemplates, userId, copyTempName, true);
                if (copyTemplateId == null) {
                    reqTempForm.setResponseObj("req.templates.addition.failure.msg", "error", null, null);
                }
                logger.log(Level.FINE, "Template copied successfully>>");
                logger.log(Level.INFO, "Copied TemplateId:" + copyTemplateId);
                if (is_service_template) {
                    updateApprovalConfigurations((ServiceTemplateForm) reqTempForm, copyTemplateId, approvalConf, approval_levels);
                } else {
                    updateApprovalConfigurations(reqTempForm, copyTemplateId, approvalConf);
                }
                TemplateTaskReqUtils.getInstance().copyTemplateTasks(templateId, copyTemplateId);
                if (is_service_template) {
                    JSONArray resList = serviceResources.getJSONArray("resources");
                    // Resources are copied only when the source service has at least one.
                    if (resList.length() > 0) {
                        ServiceCatalogUtil.getInstance().addResourcesFromJSON(copyTemplateId, serviceResources);
                    }
                }
                if (copy_as_inactive) {
                    enableOrdisableTemplate(reqTempForm, copyTemplateId, "INACTIVE");
                }
                if (is_service_template) {
                    ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId, "SERVICE");
                } else {
                    ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId, "INCIDENT");
                }
                // This is counted only when every step for this copy finished. A failure in any
                // step is logged and the loop moves on to the next copy.
                resultCount++;
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception when creating {0}th copy of template", i + 1);
                exp.printStackTrace();
                String msg = "Exception when creating copy " + (i + 1) + " for template - " + originalTempName;
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, exp.getMessage(), 1, 1);
            }
            if (resultCount > 0) {
                String msg = resultCount + " copies created for template - " + originalTempName;
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, "", 2, 1);
            }

        }
        // Success is set first and replaced by the failure message below when no copy succeeded.
        // This includes a copyCount of 0 or less, where the loop never runs.
        reqTempForm.setResponseObj("copy.template.success.msg", "success", null, null);
        JSONObject tempresult = new JSONObject();
        tempresult.put("templateName", originalTempName);
        // This holds the rule result of the last copy that reached the rule step, or null if none
        // did.
        tempresult.put("message", ruleResult);

        JSONObject respJson = new JSONObject();
        respJson.put("successful_copies", resultCount);
        respJson.put("template_rules", tempresult);
        if (resultCount <= 0) {
            reqTempForm.setResponseObj("copy.template.failure.msg", "error", null, null);
        }
        JSONObject outputjson = new JSONObject();
        outputjson.put("request_templates", respJson);
        return outputjson;
    }

    /**
     * This enforces the category > subcategory > item chain. Both checks always run, so "item"
     * alone trips both.
     */
    public Boolean validateCSIFieldCheck(RequestTemplateForm reqTempForm, ArrayList templateFields) {
        Boolean csi_field_check = Boolean.valueOf(true);
        if (templateFields.contains("subcategory") && !templateFields.contains("category")) {
            csi_field_check = Boolean.valueOf(false);
            reqTempForm.setResponseObj("subcategory.cannot.exist.without.category.msg", "error", null, null);
        }
        if (templateFields.contains("item") && !templateFields.contains("subcategory")) {
            csi_field_check = Boolean.valueOf(false);
            reqTempForm.setResponseObj("item.cannot.exist.without.subcategory.msg", "error", null, null);
        }
        return csi_field_check;
    }
    
    /**
     * impact_details is only valid when impact is also in the template.
     */
    public Boolean validateImpactDetailsCheck(RequestTemplateForm reqTempForm, ArrayList templateFields) {
        Boolean impact_details_check = Boolean.valueOf(true);
        if (templateFields.contains("impact_details") && !templateFields.contains("impact")) {
           impact_details_check = Boolean.valueOf(false);
            reqTempForm.setResponseObj("Impact.field.missing.msg", "error", null, null);
        }
        return impact_details_check;
	}

	/**
	 * Returns the sections of the first layout with a matching name, or an empty array when none
	 * matches.
	 */
	public JSONArray getLayoutConf(JSONArray layouts, String layout_name) throws Exception {
        JSONArray sections = new JSONArray();
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            if (layout.getString("name").equals(layout_name)) {
                sections = layout.getJSONArray("sections");
                break;
            }
        }
        return sections;
    }

    /**
     * Returns the index of the first matching layout, or -1 when none matches.
     */
    public int getLayoutIndex(JSONArray layouts, String layout_name) throws Exception {
        int index = -1;
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layout = layouts.getJSONObject(i);
            if (layout.getString("name").equals(layout_name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Flattens a layout into names. Segments (objects with "fields") contribute their fields'
     * "name" values recursively, not their own attribute. Other objects contribute attr_name, and
     * Long entries contribute their string form. Any other entry type is skipped.
     */
    public ArrayList<String> convertJSONArraytoList(RequestTemplateForm reqTempForm, JSONArray json_arr, String attr_name) {
        ArrayList<String> fieldList = new ArrayList();
        try {
            if (json_arr != null) {
                for (int i = 0; i < json_arr.length(); i++) {
                    Object jsonObj = json_arr.get(i);
                    if (jsonObj instanceof JSONObject) {
                        JSONObject json_obj = (JSONObject) jsonObj;
                        // This is read even for segments, so a segment without attr_name throws.
                        // The list gathered so far is then returned from the catch.
                        String attr_value = json_obj.getString(attr_name);
                        if (json_obj.has("fields")) {
                            JSONArray segment_fields = json_obj.getJSONArray("fields");
                            ArrayList<String> segFieldsList = convertJSONArraytoList(reqTempForm, segment_fields, "name");
                            // A failure in a nested segment returns null rather than a partial
                            // list.
                            if (!isOperationSuccess(reqTempForm)) {
                                return null;
                            }
                            fieldList.addAll(segFieldsList);
                        } else {
                            fieldList.add(attr_value);
                        }
                    } else if (jsonObj instanceof Long) {
                        Long field = (Long) jsonObj;
                        fieldList.add(field.toString());
                    }
                }
            }
            return fieldList;
        } catch (Exception exp) {
            exp.printStackTrace();
            return fieldList;
        }
    }

    /**
     * A field is accepted if it is a system field, a module UDF, a mandatory field, or an
     * exception. "editor" and "approvers" are exceptions only when getTemplateType() is true, and
     * "email_ids_to_notify" is always one.
     */
    public Boolean checkValidField(RequestTemplateForm reqTempForm, String field_name) {
         Boolean isExceptionFields = Boolean.valueOf(false);
         ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();
        if(reqTempForm.getTemplateType() &&  (field_name.equals("editor") || field_name.equals("approvers"))){
         isExceptionFields = true;
        }
        if(field_name.equals("email_ids_to_notify")) {
            isExceptionFields = true;
        }
         if (!systemFieldToTableMap.containsKey(field_name) && !moduleSpecificUDFFields.contains(field_name) && !mandatoryFields.contains(field_name) && !isExceptionFields) {
            ArrayList params = new ArrayList();
            params.add(field_name);
            reqTempForm.setResponseObj("invalid.field.present.inside.layout.msg", "error", params, null);
            return Boolean.valueOf(false);
        } else {
            return Boolean.valueOf(true);
        }
    }

    /**
     * The attributes required for the kind are checked first and only the first missing one is
     * reported. After that, every present attribute is type checked.
     */
    public Boolean checkLayoutAttributesPresent(RequestTemplateForm reqTemplateForm, JSONObject layoutField, Boolean is_segment) throws Exception {
        ArrayList<Object> paramList = new ArrayList();
        String segOrField = is_segment ? "Segment" : "Field";
        Iterator keys = is_segment ? layoutMandatoryAttr.iterator() : fieldMandatoryAttr.iterator();
        while (keys.hasNext()) {
            String attribute = (String) keys.next();
            if (!layoutField.has(attribute)) {
                paramList.add(attribute);
                paramList.add(segOrField);
                reqTemplateForm.setResponseObj("attr.missing.in.layout.msg", "error", paramList, null);
                return Boolean.valueOf(false);
            }
        }

        Iterator attrKeys = layoutField.keys();
        while (attrKeys.hasNext()) {
            String attribute = (String) attrKeys.next();
            if (!checkFieldType(reqTemplateForm, layoutField.get(attribute), attribute, segOrField + "Layout")) {
                return Boolean.valueOf(false);
            }
            if (attribute.equals("position")) {
                JSONObject positionObj = layoutField.getJSONObject("position");
                // A position object must carry both row and col.
                if (!positionObj.has("row") || !positionObj.has("col")) {
                    reqTemplateForm.setResponseObj("row.col.must.be.specified.for.position.obj.msg", "error", null, null);
                    return Boolean.valueOf(false);
                }
            }
            if (attribute.equals("field_align")) {
                String field_align = layoutField.getString("field_align");
                if (!field_align.equals("left-right") && !field_align.equals("top-down")) {
                    reqTemplateForm.setResponseObj("invalid.field.layout.value", "error", null, null);
                }
            }
        }
        if (!is_segment) {
            if (layoutField.has("mandatory") && !checkFieldType(reqTemplateForm, layoutField.get("mandatory"), "mandatory", "Field")) {
                return Boolean.valueOf(false);
            }
            if (layoutField.has("requester_can_view") && !checkFieldType(reqTemplateForm, layoutField.get("requester_can_view"), "requester_can_view", "Field")) {
                return Boolean.valueOf(false);
            }
            if (layoutField.has("requester_can_edit") && !checkFieldType(reqTemplateForm, layoutField.get("requester_can_edit"), "requester_can_edit", "Field")) {
                return Boolean.valueOf(false);
            }

        }
        return Boolean.valueOf(true);
    }

	/**
	 * Fails with "not exist" when no row matches tempId. Fails with "invalid service template"
	 * when the row exists but IS_CATALOG_TEMPLATE is false.
	 */
	public Boolean isServiceTemplate(RequestTemplateForm reqTempForm, Long tempId) throws Exception {
        ArrayList paramList = new ArrayList();
        paramList.add(tempId);
        DataObject reqDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, 0);
        if (!reqDO.isEmpty() && reqDO.getRow("RequestTemplate_List", crit) != null) {
            Row tempRow = reqDO.getRow("RequestTemplate_List",crit);
            Boolean isService = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
            if (!isService) {
                reqTempForm.setResponseObj("api.invalid.service.template.msg", "error", null, null);
                return Boolean.valueOf(false);
            }
        } else {
            reqTempForm.setResponseObj("template.id.not.exist.msg", "error", null, null);
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    /**
     * Only fields inside segments (entries with "fields") are considered. A missing
     * requester_can_edit counts as false.
     */
    public ArrayList<String> getRequesterCanEditFields(JSONArray layoutConf) {
        ArrayList<String> fieldList = new ArrayList();
        for (int row = 0; row < layoutConf.length(); row++) {
            JSONObject layoutFields = layoutConf.getJSONObject(row);
            if (layoutFields.has("fields")) {
                JSONArray segment_fields = layoutFields.getJSONArray("fields");
                for (int count = 0; count < segment_fields.length(); count++) {
                    JSONObject Fields = segment_fields.getJSONObject(count);
                    String fieldName = Fields.getString("name");
                    boolean reqCanEdit = Fields.optBoolean("requester_can_edit");
                    if (reqCanEdit) {
                        fieldList.add(fieldName);
                    }
                }
            }
        }
        return fieldList;
    }

}
