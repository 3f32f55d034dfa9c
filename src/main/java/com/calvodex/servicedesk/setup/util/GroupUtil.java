/*
 * Serves support group data for the API: group lists per site, the groups a form may offer, and a
 * group's notify escalations copied onto an entity bean. getGroupForSite resolves the site name
 * through getSiteIDForName, which also drops sites whose configuration setting is refer. It then
 * shapes QueueUtil's queue table into a map of OPERATIONSTATUS, MESSAGE and one entry per group
 * keyed by its Long ID. The other two methods stand alone.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.SupportGroupEntityListener;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupUtil {

    private static GroupUtil queueUtil = null;
    private static final Logger LOGGER = Logger.getLogger(GroupUtil.class.getName());

    private GroupUtil() {
    }

    /**
     * synchronized so concurrent first calls construct only one instance.
     */
    public static synchronized GroupUtil getInstance() {
        if (queueUtil == null) {
            queueUtil = new GroupUtil();
        }
        return queueUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * A null, empty or referring site name reaches getAllQueues as null. Unlike the technician
     * list, an empty result reports Failure.
     */
    public LinkedHashMap getGroupForSite(String siteName) throws Exception {
        Hashtable techGroupTable = new Hashtable();
        techGroupTable = QueueUtil.getInstance().getAllQueues(getSiteIDForName(siteName));
        LinkedHashMap techGrpMap = new LinkedHashMap();
        if (techGroupTable != null && !techGroupTable.isEmpty()) {
            techGrpMap.put("OPERATIONSTATUS", "Success");
            techGrpMap.put("MESSAGE", "Details fetched successfully for Technician groups in site:" + siteName);
            Iterator iter = techGroupTable.keySet().iterator();
            while (iter.hasNext()) {
                LinkedHashMap techGrpDetailsMap = new LinkedHashMap();
                String key = String.valueOf(iter.next());
                // Keys round-trip through text to a Long, used for the lookup and as the output
                // key. Group 7 gives entry 7 mapped to GROUPID 7 and its GROUPNAME. Non-numeric
                // keys throw NumberFormatException.
                Object value = techGroupTable.get(new Long(key));

                techGrpDetailsMap.put("GROUPID", new Long(key));
                techGrpDetailsMap.put("GROUPNAME", (String) value);
                techGrpMap.put(new Long(key), techGrpDetailsMap);
            }
        } else {
            LOGGER.log(Level.INFO, "No entry is available for the Technician groups in site: {0}",new Object[]{siteName});
            techGrpMap.put("OPERATIONSTATUS", "Failure");
            techGrpMap.put("MESSAGE", "No detail is available for Technician groups in site:" + siteName);
        }
        return techGrpMap;
    }

    /**
     * Unlike TechnicianUtil's version, failures here are logged and not rethrown. The method
     * returns siteId as it stood: null if the query failed, or the found ID if the config lookup
     * failed after it.
     */
    public Long getSiteIDForName(String siteName) {
        Long siteId = null;
        try {
            if (siteName == null || siteName.equals("")) {
                return null;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
            sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
            sq.addSelectColumn(new Column("SDOrganization", "NAME"));
            Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL);
            sq.setCriteria(c1);
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            siteId = (Long) dObj.getFirstValue("SDOrganization", "ORG_ID");
            if (siteId != null) {
                // Sites that refer to another site's configuration have no groups of their own
                String siteConfig = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteId, 4);
                // Only an exact match on refer clears siteId; any other value keeps the found ID.
                if (siteConfig.equals("refer")) {
                    siteId = null;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching site id for site name : " + siteName, e);
        }
        return siteId;
    }

    /**
     * The support groups a form may choose from: for a task, the groups of its module and scope;
     * otherwise every group.
     */
    public Map getSupportGroupAllowedValues(SDPAPIForm apiForm) throws Exception {
        // Both the tasks entity and the task_newform form go to the task scope lookup; a null form
        // falls through to the full group list.
        if (apiForm != null && ("tasks".equals(apiForm.getEntity()) || "task_newform".equals(apiForm.getEntity()))) {
            return TaskScopeUtils.getInstance().getTaskGroupTechAllowedValues(apiForm, true);
        }
        // Copied into a new HashMap so callers changing the result do not alter the map
        // groupDefinition returned.
        return new HashMap(WorkOrderUtil.getInstance().groupDefinition());
    }

    /**
     * The group's notify escalations (its QueueEscalation rows, one a category): each category's
     * field of the group (request_add_notify, request_edit_notify, request_unpick_notify) holds its
     * group_escalation as that entity reads it, whom it notifies (EscalateToN) with it.
     */
    public void handleGetQueueEscalation(EntityBeanObject bean, DataObject queueEscalationDO) throws Exception {
        // Nothing is written when there is no DataObject or it has no QueueEscalation table.
        if (queueEscalationDO == null || !queueEscalationDO.containsTable("QueueEscalation")) {
            return;
        }
        // Maps each CATEGORY value to the bean field it fills; rows with any other category find
        // no field and are ignored.
        Map<String, String> categoryFields = new HashMap<>();
        categoryFields.put(SupportGroupEntityListener.NOTIFY_REQ_ADD_IN_QUEUE, SupportGroupEntityListener.REQUEST_ADD_NOTIFY);
        categoryFields.put(SupportGroupEntityListener.NOTIFY_REQ_EDIT_IN_QUEUE, SupportGroupEntityListener.REQUEST_EDIT_NOTIFY);
        categoryFields.put(SupportGroupEntityListener.NOTIFY_UNPICK_REQ_IN_QUEUE, SupportGroupEntityListener.REQUEST_UNPICK_NOTIFY);
        // The group_escalation entity's handler is fetched once and reused for every row; the cast
        // requires it to be a PreDefaultEntityHandler.
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) Entity.getByName("group_escalation").getHandlerInstance();
        Iterator rows = queueEscalationDO.getRows("QueueEscalation");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String field = categoryFields.get(row.get("CATEGORY"));
            // Rows without an ESCALATETOID are skipped, and ESCALATETOID must hold a Long for the
            // handler call. If two rows share a category, the later row's put runs last.
            if (field != null && row.get("ESCALATETOID") != null) {
                bean.put(field, handler.get((Long) row.get("ESCALATETOID")));
            }
        }
    }
}
