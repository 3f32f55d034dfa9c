/*
 * Post-processes a work order JSON after the shared entity transformation, along one of two paths.
 * List responses, marked by a non-null ListInfo, get date cleanup, UDF normalising, group and
 * template checks, and trimming to the requested fields. Single-record responses load extra data:
 * attachments, resolution attachments, recipients, and template tasks for technicians. They also
 * get trash and closure details and field removal by user type, module and settings. Requesters
 * lose VIP information on both paths. The class also overrides multi-select conversion: it splits
 * a semicolon-separated stored string into a JSON array on read and stores trimmed JSON text on
 * write.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderTransformer extends EntityTransformer
{
    private static Logger logger = Logger.getLogger(WorkOrderTransformer.class.getName());

    public WorkOrderTransformer(Entity entity)
    {
        super(entity);
    }

    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

        // The bean built for this entity is expected to be a WorkOrder; any other bean type makes
        // this cast throw ClassCastException.
        WorkOrder woBean = (WorkOrder)entityJson;

        // A ListInfo marks a get-all request; a null ListInfo means a single-record GET.
        boolean is_getAll = listInfo != null;
        // The caller's user type decides later whether template tasks are added (technician) and
        // whether fields and VIP information are removed (requester).
        String userType = HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);

        if(is_getAll){
            handleDateTimeValuesForGetAll(woBean);

            if(woBean.has("udf_fields")){
                processUDFValues(woBean);
            }
            WorkOrderValidationUtil.getInstance().validateGroupHolders(woBean);
            WorkOrderValidationUtil.getInstance().validateTemplateFieldsForGetAll(woBean);

            removeFieldsNotRequired(woBean, listInfo);
        } else {
            WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // When set, this flag skips the impact, date and time and requester cleanup below, but
            // not the removal by module and settings.
            boolean skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();


            removeFieldsNotAllowedForGet(woBean);

            appendEditingStatus(woBean);

            appendAttachments(woBean);

            appendResolutionAttachments(woBean);

            appendRecipientDetails(woBean);

            if("technician".equalsIgnoreCase(userType)){
                appendTemplateTaskDetails(woBean);
            }

            handleTrash(woBean);
            WorkOrderValidationUtil.getInstance().validateGroupHolders(woBean);

            if(woBean.getClosureInfo() != null){
                String req_ack_resolution = woBean.getClosureInfo().optString("requester_ack_resolution");

                // Any non-empty value other than the text "null" or "yes" (in any case) sets the flag to false.
                if((req_ack_resolution != null) && (!req_ack_resolution.isEmpty()) && (!"null".equals(req_ack_resolution))){
                    boolean isreqAckresolution = (req_ack_resolution.equalsIgnoreCase("yes")) ? true : false;
                    woBean.setRequester_Ack_Resolution(isreqAckresolution);
                }
            }

            // is_fcr is dropped while the status counts as pending.
            if(HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID())){
                woBean.remove("is_fcr");
            }

            if(woBean.getStatusColor() == null){
                woBean.setStatusColor(null);
            }
            if(woBean.getPriorityColor() == null){
                woBean.setPriorityColor(null);
            }
            if("".equals(woBean.getDescription())){
                woBean.setDescription(null);
            }
            // On this path UDF values are always normalised; the list path does this only when
            // udf_fields is present.
            processUDFValues(woBean);

            if(!skipTransformForInternalGET) {

                // A "-" impact placeholder is sent as null.
                if("-".equals(woBean.getImpactDetails())){
                    woBean.setImpactDetails((String) null);
                }

                handleDateTimeValues(woBean);

                if ("requester".equalsIgnoreCase(userType)) {
                    WorkOrderValidationUtil.getInstance().removeFieldsNotAllowedForRequester(woBean);
                }
            }

            // These two removals run whether or not the internal-GET skip flag is set.
            WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
            WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
        }

        // This runs after either path, so requesters never receive VIP information in lists or
        // single records.
        if("requester".equalsIgnoreCase(userType))
        {
            WorkOrderAPIUtil.getInstance().removeVIPInfo(woBean);
        }
    }

    /**
     * A due-by or first-response due-by of -1 becomes null. time_elapsed gets a display value only
     * for Closed or Resolved requests and is removed otherwise. The resolved, completed and
     * responded time keys are removed when their values are null.
     */
    public void handleDateTimeValues(WorkOrder woBean) throws Exception {
        Long statusID = woBean.getStatusID();

        if(woBean.getDueByTime() != null && "-1".equals(woBean.getDueByTime().toString())){
            woBean.setDueByTime(null);
        }
        if(woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())){
            woBean.setFRDueByTime(null);
        }

        // Status ids are looked up by name on each call and compared with the request's status id.
        if(statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) || statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))){
            if(woBean.getTimeSpentOnReq() != null){
                String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
                JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
                time_elapsed.put("display_value", display_val);
            }
        } else {
            woBean.remove("time_elapsed");
        }

        if(woBean.getResolvedTime() == null){
            woBean.remove("resolved_time");
        }
        if(woBean.getCompletedTime() == null){
            woBean.remove("completed_time");
        }
        if(woBean.getRespondedTime() == null){
            woBean.remove("responded_time");
        }
    }

    /**
     * These four fields are dropped from single-record responses only; the list path keeps them
     * unless the trim by required fields removes them.
     */
    private void removeFieldsNotAllowedForGet(WorkOrder woBean) {
        woBean.remove("is_read");
        woBean.remove("notification_status");
        woBean.remove("unreplied_count");
        woBean.remove("short_description");
    }

    /**
     * Does nothing unless is_active_request is present. is_trashed is set to the inverse of that
     * flag. For an inactive request, the deleter and deletion time come from the trash details map
     * and are formatted through getTransformedValue using the deleted_by and deleted_on field
     * definitions. For an active request, both keys are removed.
     */
    private void handleTrash(WorkOrder woBean) throws Exception
    {
        if(woBean.has("is_active_request")) {
            boolean is_active = woBean.getIsActiveRequest();
            woBean.setIsTrashed(!is_active);

            if(!is_active){
                HashMap<String, Long> trashMap = WorkOrderAPIUtil.getInstance().getRequestTrashDetailsMap(woBean.getWorkOrderID());
                if (trashMap != null) {
                    JSONObject deletedBy = (JSONObject) getTransformedValue(EntityFields.getFieldByName(entity, "deleted_by"),
                            trashMap.get("deleted_by"), null);
                    JSONObject deletedOn = (JSONObject) getTransformedValue(EntityFields.getFieldByName(entity, "deleted_on"),
                            trashMap.get("deleted_on"), null);
                    woBean.setDeletedBy(deletedBy);
                    woBean.setDeletedOn(deletedOn);
                }
            } else {
                woBean.remove("deleted_by");
                woBean.remove("deleted_on");
            }
        }
    }

    private void appendEditingStatus(WorkOrder woBean)
    {
        if(woBean.has("editing_status")) {
            // is_editing_completed is true only when the editing status equals COMPLETED.
            Boolean is_editing_completed = woBean.getEditingStatus()==WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val()? true: false;
            woBean.setIsEditingCompleted(is_editing_completed);

            // The flag stays only for service requests whose editor status is not NOT_CONFIGURED;
            // every other request loses it.
            if(!woBean.getIsServiceRequest() || woBean.getEditingStatus()==WorkOrderAPIUtil.EDITOR_EDITING_STATUS.NOT_CONFIGURED.val()) {
                woBean.remove("is_editing_completed");
            }
        }
    }

    private void appendAttachments(WorkOrder woBean) throws Exception
    {
        // When the request has attachments, the SDeskAttachment rows for the Request module are
        // composed into a JSON array; otherwise the key is removed.
        if(woBean.getHasAttachments()) {
            DataObject dataObj = AttachmentUtil.getInstance().getAttachmentDO("Request", woBean.getWorkOrderID());
            ArrayList filesInfoList = (ArrayList) AttachmentUtil.getInstance().getAttachmentsDetails(null, null, dataObj, "SDeskAttachment", "request");
            JSONArray resFileInfoJson = new JSONArray();
            AttachmentForm.getInstance().getComposedResponseJson(filesInfoList, resFileInfoJson);

            woBean.setAttachments(resFileInfoJson);
        } else {
            woBean.remove("attachments");
        }
    }

    private void appendResolutionAttachments(WorkOrder woBean) throws Exception
    {
        JSONArray resolutionAttachments = (JSONArray) WorkOrderUtil.getInstance().getWOResolutionAttachmentDetails(woBean.getWorkOrderID());
        woBean.setResoluionAttachments(resolutionAttachments);
    }


    private void appendRecipientDetails(WorkOrder woBean) throws Exception
    {
        // Only the keys present in the map are copied, so a missing TOADDRESS or CCADDRESS leaves
        // the bean's existing value untouched.
        HashMap<String, JSONArray> recipientMap = WorkOrderAPIUtil.getInstance().getRecipientDetails(woBean.getWorkOrderID());
        if(recipientMap != null) {
            if (recipientMap.containsKey("TOADDRESS")) {
                woBean.setEmailTO(recipientMap.get("TOADDRESS"));
            }

            if (recipientMap.containsKey("CCADDRESS")) {
                woBean.setEmailCC(recipientMap.get("CCADDRESS"));
            }
        }
    }

    private void appendTemplateTaskDetails(WorkOrder woBean) throws Exception
    {
        JSONArray taskJSONArray = new JSONArray();
        DataObject woTTaskDO =  null;

        // Selects template-task rows that match both the work order id and its template id.
        SelectQuery   sql  = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
        Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woBean.getWorkOrderID(), QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"), woBean.getTemplateID(), QueryConstants.EQUAL));
        sql.setCriteria(cr);

        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));

        woTTaskDO = DataAccessUtil.getInstance().get(sql);

        if(woTTaskDO!=null && woTTaskDO.containsTable("WO_Template_Tasks")) {

            logger.log(Level.FINE, "Template tasks exists for workorder");
            Iterator iter = woTTaskDO.getRows("WO_Template_Tasks");
            while (iter.hasNext()) {
                Row wttRow = (Row) iter.next();
                logger.log(Level.FINEST, "wttRow {0}", wttRow);
                if(wttRow!=null) {
                    Long taskID = (Long) wttRow.get("TEMPLATE_TASKID");
                    JSONObject taskJSON = new JSONObject();
                    // Each TEMPLATE_TASKID is sent as a string id. When no rows match, an empty
                    // array is still set.
                    taskJSON.put("id", taskID.toString());
                    taskJSONArray.put(taskJSON);
                }
            }
        }

        woBean.setRequestTemplateTaskIds(taskJSONArray);
    }

    /**
     * Reads the view-mode template fields for the request's template and the current user type.
     * Each udf_ field that also appears in the bean's UDF section, and whose display type is
     * single_line or multi_line, has a null value written back as null through setUDFFieldValue.
     */
    private void processUDFValues(WorkOrder woBean) throws Exception
    {
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "view", ServiceDeskUtil.getInstance().getUserType());

        Iterator<String> templateKeys = templateFields.keys();
        while(templateKeys.hasNext()){
            String field = templateKeys.next();
            if(field.startsWith("udf_") && woBean.getUDFFieldSection() != null && woBean.getUDFFieldSection().has(field)){
                JSONObject udfObj = templateFields.getJSONObject(field);
                if("single_line".equals(udfObj.getString("display_type")) || "multi_line".equals(udfObj.getString("display_type"))){
                    if(woBean.getUDFFieldValue(field) == null){
                        woBean.setUDFFieldValue(field, null);
                    }
                }
            }
        }
    }

    private void removeFieldsNotRequired(WorkOrder woBean, ListInfo listInfo) throws Exception
    {
        List<String> requiredFields = listInfo.getRequiredFields();
        if(requiredFields != null && !requiredFields.isEmpty()){
            // The keys are copied into a set so that entries can be removed from the bean while
            // iterating.
            HashSet keySet = new HashSet(woBean.keySet());
            Iterator keysItr = keySet.iterator();

            while(keysItr.hasNext()) {
                String key = keysItr.next().toString();
                // "id" and every key starting with linked_to_request are always kept.
                if(!"id".equals(key) && !key.startsWith("linked_to_request")) {
                    if (key.startsWith("udf_fields")) {
                        JSONObject udfJSON = woBean.getJSONObject(key);
                        HashSet<String> grpKeySet = new HashSet(udfJSON.keySet());
                        for (String fieldKey : grpKeySet) {
                            // UDF entries are matched as "udf_fields.<name>", so a required
                            // "udf_fields.udf_sline_1" keeps only that entry inside the UDF
                            // object.
                            String field = key + "." + fieldKey;
                            if (!requiredFields.contains(field)) {
                                udfJSON.remove(fieldKey);
                            }
                        }
                    } else if (!requiredFields.contains(key)) {
                        woBean.remove(key);
                    }
                }
            }
        }
    }

    /**
     * For multi-select fields, null, JSON null or an empty string becomes an empty array. Any
     * other value must be a String and is split on ";", so "a;b;c" becomes ["a","b","c"] and
     * "a;b;" becomes ["a","b"], because split drops trailing empty parts. The result then goes
     * through the base conversion.
     */
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
    {
        if(field.getFieldType() == FieldType.MULTI_SELECT)
        {
            if(value == null || value.equals(JSONObject.NULL) || ((String)value).isEmpty())
            {
                value = new JSONArray();
            }
            else
            {
                String[] valueArr = ((String)value).split(";");
                value = new JSONArray(valueArr);
            }
        }
        return super.getTransformedValue(field,value,listInfo);
    }
    /**
     * A multi-select value that is null, JSON null or blank is stored as null. Any other value is
     * stored as its trimmed toString text, so the JSON array ["a","b"] is stored as that JSON
     * text. Every other field type is converted by FieldTypes.valueOf.
     */
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
        if (field.getFieldType() == FieldType.MULTI_SELECT) {
            if (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals("")) {
                return null;
            } else {
                return jsonValue.toString().trim();
            }
        }
        return FieldTypes.valueOf(field, jsonValue);
    }

    /**
     * The list variant handles due-by times and the Closed or Resolved display value the same way
     * as the single-record variant. For other statuses it sets the time spent to null instead of
     * removing time_elapsed, and it leaves the resolved, completed and responded keys as they are.
     */
    public void handleDateTimeValuesForGetAll(WorkOrder woBean) throws Exception {
        Long statusID = woBean.getStatusID();

        if(woBean.getDueByTime() != null && "-1".equals(woBean.getDueByTime().toString())){
            woBean.setDueByTime(null);
        }
        if(woBean.getFRDueByTime() != null && "-1".equals(woBean.getFRDueByTime().toString())){
            woBean.setFRDueByTime(null);
        }

        if(statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) || statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))){
            if(woBean.getTimeSpentOnReq() != null){
                String display_val = WorkOrderUtil.getDisplayTime(woBean.getTimeSpentOnReq());
                JSONObject time_elapsed = woBean.optJSONObject("time_elapsed");
                time_elapsed.put("display_value", display_val);
            }
        } else {
            woBean.setTimeSpentOnReq(null);
        }

    }
};
