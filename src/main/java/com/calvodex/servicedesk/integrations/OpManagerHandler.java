/*
 * Integration handler for OpManager. It probes whether the OpManager server is reachable,
 * validates sync_to global variables, rewrites field diffs for history, records history when
 * service actions are added or deleted, and allows the API only when the Assets or CMDB module is
 * enabled. testConnection(request) scans app_service_action entries for an action keyed url and
 * hands its value to testConnection(String). That method builds a connection-check servlet URL
 * from the parsed url and asks IntegrationUtil whether it responds. A single shared instance is
 * held in a static field and returned by getInstance.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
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

public class OpManagerHandler extends DefaultIntegrationHandler
{
    /**
     * Built eagerly at class load; the class declares no instance fields, so callers sharing it
     * share no per-call state.
     */
    private static final OpManagerHandler OPMANAGER_HANDLER = new OpManagerHandler();
    private static final Logger LOGGER = Logger.getLogger(OpManagerHandler.class.getName());

    public boolean testConnection(final APIRequest req, final EntityBeanObject ebo, final Map<String, FieldDiff> diff) throws Exception
    {
        // Only the first action keyed url, across all service actions in order, is tested; later
        // ones are ignored. If there is no such action, the test passes.
        if(ebo.optJSONArray("app_service_action") != null)
        {
            JSONArray serviceActions = ebo.getJSONArray("app_service_action");
            for(int i = 0; i < serviceActions.length(); i++)
            {
                JSONObject serviceAction = serviceActions.getJSONObject(i);
                // The empty default lets a service action without an actions array be skipped
                // instead of failing.
                JSONArray actions = serviceAction.optJSONArray("actions", new JSONArray());
                for(int j = 0; j < actions.length(); j++)
                {
                    JSONObject action = actions.getJSONObject(j);
                    if("url".equals(action.optString("key")))
                    {
                        return testConnection(action.getString("value"));
                    }
                }
            }
        }
        return true;
    }

    public static OpManagerHandler getInstance() throws Exception
    {
        return OPMANAGER_HANDLER;
    }

    public boolean testConnection(final String url) throws Exception
    {
        Long appServerPort;
        String appServerName;
        String appProtocol;
        String invokeServlet = "";

        boolean isServerRunning = false;
        // The port is cast to Long and the host and protocol to String, matching what processURL
        // puts under these keys.
        Map<String, Object> result = IntegrationUtil.getInstance().processURL(url);
        appServerPort = (Long) result.get("appServerPort");
        appServerName = (String) result.get("appServerName");
        appProtocol = (String) result.get("appProtocol");

        // A localhost host is replaced by this machine's host name, passed through
        // removeURLCharacters before it goes into the URL.
        if (appServerName.equals("localhost"))
        {
            appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
        }
        invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
        LOGGER.log(Level.FINE, "invoking servlet for opmanager : {0} ", new Object[] {invokeServlet});
        // The skip check comes after the URL is built, so the target is still logged; any non-null
        // value under this thread-local key skips the probe.
        boolean skipConnectionTest = MDHThreadLocal.getAdditionalInfo("SKIP_CONNECTION_TEST") != null;
        if (skipConnectionTest)
        {
            return true;
        }
        isServerRunning =  IntegrationUtil.getInstance().isMEAppServerRunning(invokeServlet);
        return isServerRunning;
    }

    @Override
    public boolean commonValidation(final APIRequest apiRequest, final EntityBeanObject currentBean, final Map<String, FieldDiff> diff) throws Exception
    {
        // Only global_variable entities with a bean get the extra check; everything else goes
        // straight to the parent validation.
        if("global_variable".equals(apiRequest.entity.getName()) && currentBean != null){
            String keyName = currentBean.getString("name");
            String value = currentBean.optString("value");
            // For sync_to, the value is JSON whose name is the sync target, checked against the
            // parent service's name. Any exception here returns false and skips the parent
            // validation: bad JSON, an unknown service or a failed validation.
            if("sync_to".equals(keyName)){
                try{
                    JSONObject syncToObj = new JSONObject(value);
                    String syncTo = syncToObj.optString("name");
                    Long serviceId = apiRequest.navigationInfo.getParentId();
                    String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
                    IntegrationDataSyncUtil.getInstance().validateSyncTo(syncTo, serviceName);
                }
                catch(Exception e){
                    return false;
                }
            }
        }
        return super.commonValidation(apiRequest, currentBean, diff);
    }

    @Override
    public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName)
    {
        // The parent transformation runs first; its result is then rewritten diff by diff into a
        // new list.
        fieldDiffs = super.transFromDiff(inputBean, fieldDiffs, olddo, newdo, entityName);
        List<FieldDiff> updatedFieldDiffs = new ArrayList<>();
        for(FieldDiff fieldDiff : fieldDiffs)
        {
            // Name diffs are replaced by a diff with a null old value, and the internal key is
            // mapped to a readable label; unknown keys keep their raw text.
            if(fieldDiff.getFieldOrColName().equals("name"))
            {
                String value = fieldDiff.getNewValue().toString();
                if("add_attribute_if_not_exists".equals(value))
                {
                    value = "Create OpManager fields and map them with SDP fields automatically";
                }
                else if("delete_instance".equals(value))
                {
                    value = "Delete Instance in ServiceDesk Plus when OpManager asset is deleted";
                }
                else if("enable_debug_prints".equals(value))
                {
                    value = "Enable Debug Prints";
                }
                else if("auto_configure_sync_rule".equals(value))
                {
                    value = "Create Sync rule automatically";
                }
                updatedFieldDiffs.add(new FieldDiff("name", null, value));
            }
            else if("value".equals(fieldDiff.getFieldOrColName())){
                Object oldValue = fieldDiff.getOldValue();
                Object newValue = fieldDiff.getNewValue();

                try {
                    if (oldValue != null && newValue != null) {
                        JSONObject oldJson = new JSONObject(oldValue.toString());
                        JSONObject newJson = new JSONObject(newValue.toString());
                        if (oldJson.getLong("id") == newJson.getLong("id")) {
                            return new ArrayList<>();
                        }
                    }
                } catch (Exception e) {
                    // Values that are not JSON, or that have no id, are logged and the value diff
                    // is kept unchanged.
                    LOGGER.log(Level.WARNING, "Error while parsing JSON in OpManagerHandler transFromDiff: {0}", e.getMessage());
                }
                updatedFieldDiffs.add(fieldDiff);
            }
            else
            {
                updatedFieldDiffs.add(fieldDiff);
            }
        }
        return updatedFieldDiffs;
    }

    @Override
    public List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean, String entity, List<FieldDiff> fieldDiffs) throws Exception
    {
        // Adding or deleting an app_service_action records a history entry under the OpManager
        // service id; the parent's history handling runs in every case.
        if("app_service_action".equals(entity) && ("add".equals(operation) || "delete".equals(operation)))
        {
            IntegrationUtil.getInstance().addHistory(operation, "OpManager", IntegrationUtil.getInstance().getServiceID("OpManager"));
        }

        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean, entity, fieldDiffs);
    }

    public boolean HistoryforVariablesBulkDelete()
    {
        return false;
    }

    public void handleVariablesBulkDelete(String serviceName, boolean isSuccessfull)
    {
        // The post-delete action runs for the service whether or not the bulk delete succeeded;
        // isSuccessfull is not consulted.
        IntegrationDataSyncUtil.getInstance().postDeleteAction(serviceName);
    }

    @Override
    public boolean isApiAllowedForCurrentLicense(final APIRequest apiRequest) throws Exception
    {
        // At least one of Assets or CMDBModule must be enabled; otherwise the API is refused
        // without consulting the parent's license check.
        if(!(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")))
        {
            return false;
        }
        return super.isApiAllowedForCurrentLicense(apiRequest);
    }
}
