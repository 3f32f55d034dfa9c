/*
 * Answers a GET_ALL call for the health_status entity with the health status that MonitoringUtil
 * gathers, reported as one record without list info. Other operations get a not-supported error
 * status. Any exception inside performOperation is printed and becomes an unknown-error status
 * instead of propagating. The module name and field type map are filled only for health_status and
 * are empty for any other entity.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.monitor;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.monitor.MonitoringUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MonitoringExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(MonitoringExecutor.class.getName());

    public MonitoringExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public String[] getDefaultFields() {
        String[] defaultFields = new String[0];
        return defaultFields;
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        try {

            if ("GET_ALL".equals(apiForm.getOperationName())) {
                if ("health_status".equals(apiForm.getEntity())) {
                    // Before output is added, the operation is relabeled GET and list info set to
                    // null, since health status is one record and not a list.
                    apiForm.setOperationName("GET");
                    apiForm.setListInfoJson(null);
                    apiForm.addOutput(apiForm.getEntity(), MonitoringUtil.getInstance().getHealthStatus());
                    apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "sdp.api.notification.healthstatus.success"));
                }
            } else{
                // Only GET_ALL is handled, and every other operation name gets this error status.
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.module.notsupported"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.unknown.error"));
        }
        return null;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        if ("health_status".equals(apiForm.getEntity())) {
            return "health_status";
        } else {
            return "";
        }
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeType = new HashMap();
        if ("health_status".equals(apiForm.getEntity())) {
            // Keys are dotted paths into the nested health status object, so this entry types the
            // performed_by value nested under mail_fetching_details and mail_fetch_detail as a
            // user reference.
            attributeType.put("mail_fetching_details.mail_fetch_detail.last_mail_fetch_run_status", "String");
            attributeType.put("mail_fetching_details.mail_fetch_detail.error_message", "String");
            attributeType.put("mail_fetching_details.mail_fetch_detail.performed_by", "ReferEntity_User");
            attributeType.put("backup_schedule_details.error_occured_at", "DateTime");
            attributeType.put("backup_schedule_details.last_scheduled_time", "DateTime");
            attributeType.put("backup_schedule_details.error_message", "String");
        }

        return attributeType;
    }
}
