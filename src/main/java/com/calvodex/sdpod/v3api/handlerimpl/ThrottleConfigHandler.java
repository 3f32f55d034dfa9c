/*
 * Manages rate-limit rules for URL patterns, each either tied to one help desk or applying to all
 * users. add switches the thread into org admin mode for all-users rules, isAuthorized chooses
 * between org admin and the rule's help desk SD admins, getFilterCriteria limits list views by the
 * current help desk, and populateSystemLog writes a readable log entry after adds and relevant
 * updates. Rule data is looked up in the throttle URL config cache from SecurityUtil and in the
 * security filter's configured rules. The help desk context lives in MDHThreadLocal, which add
 * changes and then restores around the parent call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler class for Throttle Config entity.
 */
public class ThrottleConfigHandler extends DefaultEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(ThrottleConfigHandler.class.getName());

    public ThrottleConfigHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void add(APIRequest request) {
        JSONObject configObject = request.inputData.getInputJSON().getJSONObject("throttle_config");
        // The switch is made only when all_users is true, the caller is org admin and org admin
        // mode is not already on; the last test keeps a nested call from turning the mode off in
        // finally while an outer caller still needs it.
        boolean enableOrgAdminOp = configObject.has("all_users") && configObject.getBoolean("all_users") && MDHSettings.getInstance().isOrganizationAdmin() && !MDHThreadLocal.isOrgAdminOperationEnabled();
        Long helpdeskid= null;
        try {
            if (enableOrgAdminOp) { //Runs the add as an org admin operation for rules that apply to all users.
                // The current help desk id is saved so that finally can load it again.
                helpdeskid = MDHThreadLocal.getHelpdesk();
                MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
                // Math.abs makes the id negative whatever its sign, so 5 and -5 both load -5.
                MDHThreadLocal.loadHelpdeskDetails(-1 * Math.abs(helpdeskid));    // loads the details under the negated help desk id
            }
            super.add(request);
        } finally {
            // Restores the flag and the saved help desk even when the parent add throws, so the
            // thread is not left in org admin mode.
            if(enableOrgAdminOp) {
                MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
                MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
            }
        }
    }

    /**
     * For throttle rules of all users, only the Org Admin is authorized. For other rules, the user must be an SD Admin
     * of the help desk the rule belongs to.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // The parent's decision comes first; a false from it is returned unchanged.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(isAuthorized)
        {
            // A user who is neither org admin nor SDAdmin is refused here, before any rule lookup.
            if(!MDHSettings.getInstance().isOrganizationAdmin() && !MDHUsers.getInstance().isUserContainsRole("SDAdmin")) {
                return false;
            }
            boolean allUsers = false;
            // Defaults to the caller's help desk. For GET, UPDATE and DELETE it is replaced by the
            // stored rule's own help desk when the cached row exists.
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            if(EntityOperation.GET.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation))
            {
                // The rule is found by the request's entity id in the cached ThrottleURLConfig
                // table; a missing row leaves the caller's help desk in place and allUsers false.
                DataObject URLConfigCache = SecurityUtil.getInstance().getThrottleURLConfigs();
                Long entityId = apiRequest.entityId;
                Criteria cri = new Criteria(Column.getColumn("ThrottleURLConfig", "ID"), entityId, QueryConstants.EQUAL);
                Row row = URLConfigCache.getRow("ThrottleURLConfig", cri);
                if (row != null)
                {
                    helpdeskId = row.getLong("HELPDESKID");
                    // A stored rule whose HELPDESKID is null applies to all users.
                    if(helpdeskId == null) {
                        allUsers = true;
                    }
                }
            }
            else if(EntityOperation.ADD.equals(apiRequest.operation))
            {
                // For ADD the flag comes from the incoming bean, which must be non-null here.
                allUsers = eob.has("all_users") && eob.getBoolean("all_users");
            }
            // All-users rules need org admin; any other rule needs the current user among the SD
            // admins of the rule's help desk. For example, a rule stored under help desk 7 needs
            // SD admin rights on 7 even when the request comes from another help desk, and
            // operations other than GET, UPDATE and DELETE use the caller's help desk.
            return allUsers ? MDHSettings.getInstance().isOrganizationAdmin() : MDHUtil.getInstance().getSDAdminList(helpdeskId).keySet().contains(MDHThreadLocal.getUserId());
        }
        return isAuthorized;
    }

    /**
     * Will filter out records on the basis of the current help desk Id from the list view records. Only the records of that help desk
     * will be appearing in the list view for that SD Admin
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
    {
        if(MDHSettings.getInstance().isMDHSetup())
        {
            // The criteria is set on the query directly, not and-ed with an existing one. A
            // positive current help desk such as 3 limits rows to HELPDESKID 3, while zero or a
            // negative id matches rows whose HELPDESKID is null.
            sq.setCriteria(new Criteria(new Column("RateLimitHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk() > 0 ? MDHThreadLocal.getHelpdesk() : null, QueryConstants.EQUAL));
        }
        return super.getFilterCriteria(sq, input, navigationInfo);
    }

    /**
     * Will generate and store the system log for add operations and for updates of the threshold or integration keys.
     */
    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
    {
        try
        {
            // Runs for every ADD, and for an UPDATE only when the diff holds threshold or
            // integ_keys; other updates write no log.
            if((operation.equals(EntityOperation.UPDATE) && (fieldDiff.containsKey("threshold") || fieldDiff.containsKey("integ_keys")) || operation.equals(EntityOperation.ADD))) //Logging only adds and updates of the threshold or integration keys.
            {
                HashMap<String, String> sysLogInfo = getSysLogInfo(resultJSON, operation, fieldDiff);
                // action is 1 for ADD and 2 for UPDATE, and the 2 passed beside it is the same in
                // every logging call below.
                int action = 0;
                String module = sysLogInfo.get("module"), subModule = "Rate Limit";
                String cause = sysLogInfo.get("cause");
                int oldThreshold, newThreshold = resultJSON.getInt("threshold");
                String url = resultJSON.getString("url_pattern");
                String method = resultJSON.getString("http_method");
                // A missing or JSON-null operation_value stays null and is printed as null in the
                // message.
                String operationvalue = resultJSON.has("operation_value") && resultJSON.get("operation_value") != null && resultJSON.get("operation_value") != JSONObject.NULL ? resultJSON.getString("operation_value") : null;
                String modifiedBy = resultJSON.getJSONObject("modified_by").getString("name");
                oldThreshold = 0;
                boolean isAllUsers; // true when the threshold is unchanged and only the integration keys are logged
                StringBuilder message = new StringBuilder();
                JSONArray inegKeyNames = new JSONArray();
                // Integration key names are collected only for rules not marked all_users; for
                // all-users rules the list stays empty.
                if (!resultJSON.getBoolean("all_users"))
                {
                    JSONArray integKeys = resultJSON.getJSONArray("integ_keys");
                    for (int i = 0, intKeysLength = integKeys.length(); i < intKeysLength; i++)
                    {
                        inegKeyNames.put(integKeys.getJSONObject(i).get("name"));
                    }
                }
                if(operation.equals(EntityOperation.UPDATE))
                {
                    action = 2;
                    // A threshold change reads the old value from the diff and ends in the
                    // modified-from message; a change to integ_keys alone takes the configured-as
                    // message for the keys.
                    if(fieldDiff.containsKey("threshold")) {
                        isAllUsers = false;
                        oldThreshold = Integer.parseInt(fieldDiff.get("threshold").getOldValue().toString());
                    }
                    else {
                        isAllUsers = true;
                    }
                }
                else
                {
                    isAllUsers = false;
                    action = 1;

                    // ADD has no previous value in the diff, so the comparison value is looked up:
                    // first the URL pattern row by url_pattern_id, then the ThrottleExceededURLS
                    // row with the same pattern id, HTTP method and operation value, whose URL
                    // gives the context.
                    Long urlPatternId = resultJSON.getLong("url_pattern_id");
                    DataObject cache = SecurityUtil.getInstance().getThrottleURLConfigs();
                    Criteria cri = new Criteria(Column.getColumn("URLPatterns", "ID"), urlPatternId, QueryConstants.EQUAL);
                    Row row = cache.getRow("URLPatterns", cri);
                    cri = new Criteria(Column.getColumn("ThrottleExceededURLS", "URL_PATTERN_ID"), urlPatternId, QueryConstants.EQUAL);
                    cri = cri.and(Column.getColumn("ThrottleExceededURLS", "HTTP_METHOD"), row.get("HTTP_METHOD"), QueryConstants.EQUAL);
                    cri = cri.and(Column.getColumn("ThrottleExceededURLS", "OPERATION_VALUE"), row.get("OPERATION_VALUE"), QueryConstants.EQUAL);
                    String stringURL = cache.getRow("ThrottleExceededURLS", cri).getString("URL");

                    String context = SecurityUtil.getInstance().getURLContext(stringURL);
                    // Outside the ROOT context, the first /context prefix is removed from the URL
                    // shown in the message.
                    if(!context.equals("ROOT")) {
                        url =  url.replaceFirst("/" + context, "");
                    }
                    SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance(context);
                    // oldThreshold becomes the threshold of the first rule in the first window of
                    // the filter's configured rule for this URL, method and operation value.
                    Map<ThrottlesRule.Windows, List<ThrottlesRule>> map = filterProps.getURLRule(stringURL).getActionRule(method, operationvalue).getThrottlesRuleMap();
                    ThrottlesRule.Windows key  = map.keySet().iterator().next();
                    ThrottlesRule rule = map.get(key).get(0);
                    oldThreshold = ((ThrottleRule) rule.getThrottleRuleMap().get(rule.getThrottleRuleMap().keySet().iterator().next())).getThreshold();

                    // With the same threshold as configured, an all-users rule logs a
                    // configured-as message to the common log and stops, and a key rule falls
                    // through to the configured-as message for keys. For example, configured 100
                    // and new 100 takes this path, while new 50 gives "modified from 100 to 50".
                    if(oldThreshold == newThreshold) {
                        if(resultJSON.getBoolean("all_users")) {
                            message.append("The rate limit for the ").append(method).append(" URL '").append(url).append("' with Operation value '").append(operationvalue).append("' is configured as ").append(newThreshold).append(" by ").append(modifiedBy).append(" for all users.");
                            ErrorLogUtil.getInstance().populateCommonSystemLog(module, subModule, message.toString(), cause, 2, action);
                            return;
                        }
                        else {
                            isAllUsers = true;
                        }
                    }
                }

                // Goes to populateSystemLog with the key list, which is empty if the rule is
                // all_users.
                if(isAllUsers) {
                    message.append("The rate limit for the ").append(method).append(" URL '").append(url).append("' with Operation value '").append(operationvalue).append("' is configured as ").append(newThreshold).append(" by ").append(modifiedBy).append(" for the Integration Key(s) : ").append(inegKeyNames.toString());
                    ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message.toString(), cause, 2, action);
                    return;
                }

                message.append("The rate limit for the ").append(method).append(" URL '").append(url).append("' with Operation value '").append(operationvalue).append("' is modified from ").append(oldThreshold).append(" to ").append(newThreshold).append(" by ").append(modifiedBy).append(" for ");
                // All-users rules go to the common system log, and integration key rules go to the
                // regular system log.
                if(resultJSON.getBoolean("all_users"))
                {
                    message.append("all users.");
                    ErrorLogUtil.getInstance().populateCommonSystemLog(module, subModule, message.toString(), cause, 2, action);
                }
                else
                {
                    message.append("the Integration Key(s): " + inegKeyNames.toString());
                    ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message.toString(), cause, 2, action);
                }
            }

        }
        catch(Exception e)
        {
            // Any exception is logged without its stack trace and is not rethrown to the caller.
            LOGGER.log(Level.SEVERE, "Exception while trying to populate the System log.");
        }
    }
}
