package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.robo.util.RoboUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

    public Boolean validateLayoutValues(RequestTemplateForm reqTemplateForm, ArrayList layoutFieldsList, JSONArray layoutConf, int maxRow, int maxCols, Boolean is_segment, String layoutName) throws Exception {
        boolean[][] layoutGrid = new boolean[maxRow][maxCols];
        ArrayList segmentTemp = new ArrayList();
        ArrayList paramList = new ArrayList();
        for(int i = 0; i < layoutConf.length(); i++) {
            try {
                JSONObject layoutFields = layoutConf.getJSONObject(i);

                if(!checkLayoutAttributesPresent(reqTemplateForm, layoutFields,is_segment)) {
                    return false;
                }

                String fieldName = layoutFields.getString("name");
                if(fieldName.equals("")) {
                    reqTemplateForm.setResponseObj("segment.or.field.name.cannot.be.empty", "error", null, null);
                    return false;
                }
                // The name "-1" is exempt, so several sections may carry it.
                if (is_segment && !fieldName.equals("-1") && segmentTemp.contains(fieldName)) {
                    paramList.add(fieldName);
                    reqTemplateForm.setResponseObj("duplicate.section.name.exists.msg", "error", paramList, null);
                    return false;
                }
                // The list already holds field names from earlier sections' recursive calls, so a
                // section named like an earlier field is rejected too.
                if (layoutFieldsList.contains(fieldName)) {
                    paramList.add(fieldName);
                    reqTemplateForm.setResponseObj("duplicate.field.name.exists.msg", "error", paramList, null);
                    return false;
                }

                if(!is_segment) {
                    layoutFieldsList.add(fieldName);
                }


                if(!is_segment && !checkValidField(reqTemplateForm, fieldName)) {
                    return false;
                }
                segmentTemp.add(fieldName);

                JSONObject positionObj = layoutFields.getJSONObject("position");
                // Positions are 1-based in the request and 0-based in the grid.
                int rowValue = positionObj.getInt("row") -1;
                int colValue = positionObj.getInt("col") -1;
                String fieldAlign = positionObj.optString("field_align");
                if (layoutGrid[rowValue][colValue]) {
                    paramList.add(rowValue + 1);
                    paramList.add(colValue + 1);
                    paramList.add(layoutName);
                    if(!is_segment) {
                        reqTemplateForm.setResponseObj("Two.fields.cannot.be.placed.in.same.position", "error", paramList, null);
                    }
                    else {
                        reqTemplateForm.setResponseObj("Two.sections.cannot.be.placed.in.same.position", "error", paramList,null);
                    }
                    return false;
                } else {
                    layoutGrid[rowValue][colValue] = true;
                }
                if(!checkLayoutOrder(reqTemplateForm, layoutGrid, rowValue, colValue)) {
                    return false;
                }
                if(layoutFields.has("fields")) {
                    JSONArray segment_fields = layoutFields.getJSONArray("fields");
                    int seg_maxCol = layoutFields.getInt("column_count");
                    if(segment_fields.length() <= 0) {
                        reqTemplateForm.setResponseObj("no.fields.inside.the.section.msg", "error", null, null);
                        return false;
                    }
                    else if(seg_maxCol < 1 || seg_maxCol > 2) {
                        reqTemplateForm.setResponseObj("invalid.column.count.msg", "error", null, null);
                        return false;
                    }
                    // Section fields get their own grid with one row per field and seg_maxCol
                    // columns, so a section of 3 fields can use rows 1 to 3 only. layoutFieldsList
                    // is shared across calls, so field names stay unique across all sections.
                    if(!validateLayoutValues(reqTemplateForm, layoutFieldsList, segment_fields, segment_fields.length(), seg_maxCol, false, layoutName)) {
                        return false;
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e){
                reqTemplateForm.setResponseObj("Field.position.out.of.layout.msg", "error", null, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Entries must arrive in row order with no gaps. Every row above the newly placed one must
     * already hold an entry, and every row below it must still be empty. Columns within one row
     * may come in any order. For example, placing row 3 while row 2 is empty fails with missingrow
     * 2, and placing row 1 after row 2 is filled fails as out of order. The width is read from
     * grid[0], so the grid needs at least one row.
     */
    private Boolean checkLayoutOrder(RequestTemplateForm reqTempForm, boolean grid[][], int row, int col ) throws Exception {
        ArrayList paramList = new ArrayList();
        int gridLength = grid.length;
        int gridWidth = grid[0].length;
        for(int i = 0; i < gridLength; i++) {
            boolean rowEmpty = true;
            for(int j = 0; j < gridWidth; j++) {
                if(i == row || (i<row && grid[i][j])) {
                    rowEmpty = false;
                    break;
                }
                else if(i > row) {
                    if(grid[i][j]) {
                        paramList.add(row+1);
                        paramList.add(col+1);
                        reqTempForm.setResponseObj("sdp.api.template.index.invalidorder.higherordercomesafterlowerorder","error",paramList,null);
                        return false;
                    }
                    rowEmpty = false;
                }
            }
            if(rowEmpty) {
                paramList.add(i+1);
                reqTempForm.setResponseObj("sdp.api.template.index.invalidorder.missingrow","error", paramList ,null);
                return false;
            }
        }
        return true;
    }

    public void initApprovalConf(ServiceTemplateForm sform, Boolean isServTemp, JSONObject approvalConf, JSONArray approvalLevels) throws Exception {


        if(approvalConf != null) {


            Boolean assign_tech_after_approve = approvalConf.optBoolean("assign_tech_after_approve");
            Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
            Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");
            Boolean autoApprovalNotification = approvalConf.optBoolean("approval_notification_on_create");
            // The flags are stored only when they do not conflict. On conflict this returns before
            // any approval levels are read, so the form is left unchanged. A missing flag reads as
            // false.
            if(all_should_approve && any_can_approve) {
                sform.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg","error",null,null);
                return ;

            }
            sform.setApprovalNotification(autoApprovalNotification);
            sform.setAssignTechIfApproved(assign_tech_after_approve);
            sform.setAnyCanApprove(any_can_approve);
            sform.setAllShouldApprove(all_should_approve);
        }

        if(isServTemp && approvalLevels != null) {

            HashMap approversDetails = new HashMap();
            for(int i = 0; i < approvalLevels.length(); i++) {

                JSONObject approversObj = approvalLevels.getJSONObject(i);
                JSONObject approvers = approversObj.getJSONObject("approvers");
                ArrayList<String> approversList = new ArrayList<>();
                // Each level needs an approvers object with both org_roles and users arrays, or
                // getJSONArray throws.
                JSONArray org_roles = approvers.getJSONArray("org_roles");
                for(int j = 0 ; j < org_roles.length(); j++) {
                     String approverId = org_roles.getJSONObject(j).getString("id");
                     // Org role ids carry the "_orgRoleId" suffix so they can be told apart from
                     // user ids in the same list.
                     approversList.add(approverId+"_orgRoleId");
                }
                JSONArray users = approvers.getJSONArray("users");
                for(int j = 0 ; j < users.length(); j++) {
                    String approverId = users.getJSONObject(j).getString("id");
                    approversList.add(approverId);
                }
                // Levels are keyed by 1-based Long position, so the first array entry becomes
                // level 1.
                approversDetails.put((long)i+1, approversList);
            }
            sform.setSelectedApproversList(approversDetails);
        }
    }

    public JSONObject replaceEmptyUDFValues(JSONObject udfFields) {

        // Defaults are written back into udfFields in place; the returned object is never filled
        // and stays empty.
        JSONObject udfField_withId = new JSONObject();
        try {

            Long userId = ServiceDeskUtil.getInstance().getUserId();
            DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
            Iterator keys = udfFields.keys();
            while (keys.hasNext()) {
                String udf_field = (String)keys.next();
                // Keys containing "date" are left as they are.
                if(!udf_field.contains("date")) {
                    String default_value = (String)udfFields.get(udf_field);
                    if(default_value == null || default_value.equals("")) {
                        String[] udfFieldSplitArr = udf_field.split("_");
                        // The id is the third underscore-separated part of the key, so "a_b_12"
                        // looks up alias 12. A key with fewer parts, or a non-string value, throws
                        // and ends the loop through the catch below.
                        Long udfFieldId = Long.valueOf(udfFieldSplitArr[2]);

                        Criteria field_crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldId, 0);
                        Row udfRow = udfFieldDO.getRow("ColumnAliases", field_crit);
                        if(udfRow != null) {
                            String udf_default_value = (String)udfRow.get("DEFAULT_VALUE");
                            if(udf_default_value != null) {
                                default_value = udf_default_value;
                            }
                            // When the alias row has no default, the empty value is written back
                            // unchanged. Putting an existing key does not change the key set being
                            // iterated.
                            udfFields.put(udf_field, default_value);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return udfField_withId;
    }


    public JSONObject getTemplateAPI(RequestTemplateForm reqTempForm, Long tempId, Long userId, String operation) throws Exception {

        JSONObject outputJSON = new JSONObject();
        JSONObject udfFields = new JSONObject();
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);

            DataObject reqTempDO = getReqTemplateDO(tempId);
            // An unknown id sets an error response and returns null rather than throwing.
            if (reqTempDO.isEmpty()) {

                ArrayList paramList = new ArrayList();
                paramList.add(tempId);
                reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);
                return null;
            }

            JSONObject reqTempJSON = getTemplateDetails(reqTempForm, reqTempDO, tempId);
            // udfFields is filled by this call and is added under request only when it ends up
            // with at least one key.
            JSONArray all_layouts = getFieldIndexPositions(reqTempForm, reqTempDO, tempId, udfFields);
            JSONObject field_default_val = getSystemDefaultValues(reqTempDO, userId);
            if (udfFields.keys().hasNext()) {
                field_default_val.put("udf_fields", udfFields);
            }
            // Requesters lose creator, timing, task, approval and group details and the whole
            // technician layout.
            if("Requester".equals(userType)) {
                reqTempJSON.remove("created_by");
                reqTempJSON.remove("created_time");
                reqTempJSON.remove("task_configurations");
                reqTempJSON.remove("approval_configurations");
                reqTempJSON.remove("user_groups");
                reqTempJSON.remove("support_groups");
                int tech_index = getLayoutIndex(all_layouts, "technician_layout");
                all_layouts.remove(tech_index);
            }
            if(operation.equals("getTemplate_for_request")) {
                all_layouts = includeDateFieldsLayout(all_layouts);
            }
            if (reqTempForm.getTemplateType()) {
                // The resource layout is skipped when adding a template, and approver levels are
                // hidden from requesters.
                if (!operation.equals("addTemplate")) {
                    JSONObject resLayout = getResourceLayoutDetails(reqTempForm, tempId);
                    all_layouts.put(resLayout);
                }
                if (!"Requester".equals(userType)) {
                    JSONArray approverLevels = getApproverDetails(tempId);
                    reqTempJSON.put("approval_levels", approverLevels);
                }

            }

            Boolean isRoboTemplate = RoboUtil.getInstance().isRoboTemplate(new Long(tempId));

            if(isRoboTemplate) {
                reqTempJSON.put("isRoboTemplate", true);
            }
            reqTempJSON.put("layouts", all_layouts);
            reqTempJSON.put("request", field_default_val);

            JSONArray tasks_list = getTemplateTaskList(tempId);
            reqTempJSON.put("task_templates", tasks_list);
            outputJSON.put("request_templates", reqTempJSON);
        }
        catch (Exception e) {
            // The exception is rethrown after logging, so the success response below is set only
            // when the whole build succeeded.
            e.printStackTrace();
            throw e;
        }

        // Any other operation leaves msgkey null while still reporting success.
        String msgkey = null;
        if(operation.equals("addTemplate")) {
            msgkey = "api.saved.success";
        }
        else if(operation.equals("getTemplate") || operation.equals("getTemplate_for_request") || operation.equals("getDefaultTemplate")) {
            msgkey = "api.fetched.success";
        }
        else if(operation.equals("updateTemplate")) {
            msgkey = "api.updated.success";
        }

        List paramList = new ArrayList();
        if(operation.equals("getDefaultTemplate")) {
            paramList.add("common.default.template");
        }
        else {
            paramList.add("common.request.templates");
        }
        reqTempForm.setResponseObj(msgkey,"success",paramList,null);
        return outputJSON;
    }

    /**
     * Catalog templates resolve their parent service first. All overloads fetch with "Technician"
     * and "template_edit".
     */
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, Object templateID) throws Exception {

        boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(templateID);
        Long serviceId = null;
        if (isService) {
            serviceId = WOTemplateUtil.getInstance().getParentService(templateID);
        }
        return  get_AllowedValues_MetaInfo(reqTempForm, isService, templateID, serviceId, "Technician", "template_edit");
    }
    public JSONObject get_AllowedValues_MetaInfo_for_service(RequestTemplateForm reqTempForm, Long serviceId, Long defaultServiceItemId) throws Exception {

        return  get_AllowedValues_MetaInfo(reqTempForm, true, defaultServiceItemId, serviceId, "Technician", "template_edit");
    }

    public JSONObject get_AllowedValues_MetaInfo_for_incident(RequestTemplateForm reqTempForm , Long defaultTemplateId) throws Exception {
        return  get_AllowedValues_MetaInfo(reqTempForm, false, defaultTemplateId, null , "Technician", "template_edit");
    }


}
