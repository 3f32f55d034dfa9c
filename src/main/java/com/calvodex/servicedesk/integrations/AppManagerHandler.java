/*
 * Tests the connection to an Applications Manager server and adjusts validation, change diffs and
 * history for that integration. The bean-based testConnection searches the app_service_action
 * entries for the first action keyed "url" and hands its value to the URL-based testConnection,
 * which points at the ConnectionCheckServlet and asks isMEAppServerRunning. commonValidation
 * rejects a "sync_to" value that is not a JSON object, and transFromDiff turns option keys in
 * "name" diffs into readable labels. Bulk deletes of variables end with
 * IntegrationDataSyncUtil.postDeleteAction.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManagerHandler extends DefaultIntegrationHandler {
    /**
     * Created eagerly when the class loads; getInstance always returns this one instance.
     */
    private static final AppManagerHandler APP_MANAGER_HANDLER = new AppManagerHandler();
    private static final Logger LOGGER = Logger.getLogger(AppManagerHandler.class.getName());

    public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
        if (ebo.optJSONArray("app_service_action") != null) {
            JSONArray serviceActions = ebo.getJSONArray("app_service_action");
            for (int i = 0; i < serviceActions.length(); i++) {
                JSONObject serviceAction = serviceActions.getJSONObject(i);
                // Entries without an "actions" array are treated as having none.
                JSONArray actions = serviceAction.optJSONArray("actions", new JSONArray());
                for (int j = 0; j < actions.length(); j++) {
                    JSONObject action = actions.getJSONObject(j);
                    if ("url".equals(action.optString("key"))) {
                        // The first matching action decides the result, and later entries are not
                        // checked. With no "url" action at all the method returns true.
                        return testConnection(action.getString("value"));
                    }
                }
            }
        }
        return true;
    }

    public static AppManagerHandler getInstance() throws Exception {
        return APP_MANAGER_HANDLER;
    }
    public boolean testConnection(String url) throws Exception {
        boolean isServerRunning = false;
        Map<String,Object> result = IntegrationUtil.getInstance().processURL(url);
        Long appServerPort = (Long) result.get("appServerPort");
        String appServerName = (String) result.get("appServerName");
        String appProtocol = (String) result.get("appProtocol");
        String invokeServlet = "";
        // A "localhost" host is replaced by this machine's host name, passed through
        // removeURLCharacters.
        if(appServerName.equals("localhost")) {
            appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
        }
        invokeServlet = appProtocol+"://"+appServerName+":"+appServerPort+"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
        LOGGER.log(Level.FINE, "invoking servlet for opmanager : {0} ",new Object[] {invokeServlet } );
        // An https URL counts as reachable without any request being sent; only other protocols
        // reach isMEAppServerRunning.
        if ("https".equals(appProtocol)) {
            return true;
        }
        isServerRunning = IntegrationUtil.getInstance().isMEAppServerRunning(invokeServlet);
        return isServerRunning;
    }

    @Override
    public boolean commonValidation(APIRequest apiRequest, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
        if (currentBean != null) {
            String keyName = currentBean.optString("name");
            String value = currentBean.optString("value");
            // A "sync_to" value must parse as a JSON object. For example, {"a":1} passes, while
            // [1] or plain text returns false without reaching the parent's checks.
            if ("sync_to".equals(keyName)) {
                try {
                    new JSONObject(value);
                } catch(Exception e) {
                    return false;
                }
            }
        }
        return super.commonValidation(apiRequest, currentBean, diff);
    }


    @Override
    public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName) {
        fieldDiffs = super.transFromDiff(inputBean, fieldDiffs, olddo, newdo, entityName);
        List<FieldDiff> updatedFieldDiffs = new ArrayList<>();
        // Each "name" diff is replaced by a new FieldDiff with no old value and the new value
        // mapped to its label; for example, "delete_instance" becomes the sentence about deleting
        // the CI. Unknown values are kept as they are, and all other diffs pass through unchanged
        // and in their order.
        for (FieldDiff fieldDiff : fieldDiffs) {
            if (fieldDiff.getFieldOrColName().equals("name")) {
                String value = fieldDiff.getNewValue().toString();
                if ("add_attribute_if_not_exists".equals(value)) {
                    value = "Create Applications Manager fields and map them with SDP fields automatically";
                }
                else if ("delete_instance".equals(value)) {
                    value = "Delete CI in ServiceDesk Plus when Applications Manager asset is deleted";
                } else if ("enable_debug_prints".equals(value)) {
                    value = "Enable Debug Prints";
                } else if ("auto_configure_sync_rule".equals(value)) {
                    value = "Create Sync rule automatically";
                }
                updatedFieldDiffs.add( new FieldDiff("name", null, value));
            }
            else {
               updatedFieldDiffs.add(fieldDiff);
            }
        }
        return updatedFieldDiffs;
    }

    @Override
    public List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean, String entity, List<FieldDiff> fieldDiffs) throws Exception {
        // Adding or deleting a service action also writes a history entry against the Applications
        // Manager service, before the parent records the usual history.
        if ("app_service_action".equals(entity) && ("add".equals(operation) || "delete".equals(operation))) {
            IntegrationUtil.getInstance().addHistory(operation, "Applications Manager", IntegrationUtil.getInstance().getServiceID("Applications Manager"));
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean, entity, fieldDiffs);
    }

    public boolean HistoryforVariablesBulkDelete(){
        return false;
    }

    public void handleVariablesBulkDelete(String serviceName, boolean isSuccessfull) {
        // Runs the post-delete step for the service whether or not the delete succeeded;
        // isSuccessfull is not read.
        IntegrationDataSyncUtil.getInstance().postDeleteAction(serviceName);
    }

}
