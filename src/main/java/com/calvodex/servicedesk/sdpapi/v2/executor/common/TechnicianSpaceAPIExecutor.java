/*
 * Reads and updates a technician's availability status. The technician id is the parent entity id,
 * or the caller's technician id when that is absent. isAuthorized lets a user update only their
 * own status unless they hold the SDAdmin role, and lets every other operation through. An update
 * sets the status and comments from the first input entity, records success or failure, and writes
 * a user audit entry with the outcome's status code. GET_ALL returns the availability info as a
 * single object without list info. Exceptions are passed to messageUtil.handleServiceDeskException
 * instead of being thrown.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TechnicianSpaceAPIExecutor extends SDPAPIV2ModuleExecutor {

    public TechnicianSpaceAPIExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public String[] getDefaultFields() {
        String[] defaultFields = {"status", "comments"};
        return defaultFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("status", "ReferEntity_techAvailabilityStatus");
        attributeToType.put("comments", "String");
        return attributeToType;
    }

    @Override
    public Object performOperation() throws Exception {
        try {

            Long techID = apiForm.getParentEntityID();
            String operationName = apiForm.getOperationName();
            // fall back to the current technician when no parent entity id is given
            if (techID == null) {
                techID = apiForm.getTechnicianID();
            }

            Boolean isAuthorized = isAuthorized(techID, operationName);
            if (isAuthorized) {
                if ("update".equals(apiForm.getOperationName())) {
                    Boolean isStatusSet = false;
                    // status and comments come from the first entity in the input array, and
                    // status is cast directly to Long.
                    Long statusID = (Long) apiForm.getEntityInputArray().getJSONObject(0).get("status");
                    String comments = (String) apiForm.getEntityInputArray().getJSONObject(0).get("comments");
                    // statusCode starts at 200 and becomes 400 when the status could not be set;
                    // that value goes into the audit entry.
                    Integer statusCode = 200;
                    // Without a status id or technician id the setter is not called, and the
                    // update is reported as failed.
                    if (statusID != null && techID != null) {
                        isStatusSet = TechnicianAvailabilityUtil.getInstance().setTechAvailabilityStatus(techID, statusID, comments);
                    }
                    if (isStatusSet) {
                        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.techstatus.markingsuccess"));
                    } else {
                        statusCode = 400;
                        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("failure", "sdp.api.techstatus.markingfailed"));
                    }

                    JSONObject userAuditObject = new JSONObject();
                    String userName = null;
                    EntityBeanObject userPartialData = ServiceDeskUtil.getInstance().getPartialData(techID);
                    if (userPartialData != null && userPartialData.has("name")) {
                        userName = (String) userPartialData.get("name");
                    }
                    // Status id 2 is logged as Offline, and any other status id is logged as
                    // Online.
                    String status = "Online";
                    if (statusID == 2) {
                        status = "Offline";
                    }
                    // The audit entry is filed under the user's type in lower case, with the
                    // technician id as module id and availability_status as sub-module.
                    userAuditObject.put("module", ServiceDeskUtil.getInstance().getUserType(techID).toLowerCase());
                    userAuditObject.put("module_id", techID);
                    userAuditObject.put("name", status);
                    userAuditObject.put("sub_module", "availability_status");
                    userAuditObject.put("action", "update");
                    userAuditObject.put("status_code", statusCode);
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                } else if ("GET_ALL".equals(apiForm.getOperationName())) {
                    JSONObject techAvailabilityInfo = TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID);
                    apiForm.addOutput(apiForm.getEntity(), techAvailabilityInfo);
                    apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.techstatus.fetchedSuccess"));
                    apiForm.setListInfoRequired(false);
                }
            } else {
                // An unauthorized caller gets the same marking-failed status as a failed update.
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("failure", "sdp.api.techstatus.markingfailed"));
            }
        } catch (Exception e) {
            messageUtil.handleServiceDeskException(apiForm, e);
            e.printStackTrace();
        }
        return null;
    }

    private Boolean isAuthorized(Long techID, String operationName) throws Exception {
        Boolean isAuthorizedUser = true;
        if ("update".equals(operationName)) {
            // A user updating their own status is always allowed; anyone else needs the SDAdmin
            // role.
            if (techID.equals(ServiceDeskUtil.getInstance().getUserId())) {
                return isAuthorizedUser;
            }
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                isAuthorizedUser = false;
            }
        }
        return isAuthorizedUser;
    }


}
