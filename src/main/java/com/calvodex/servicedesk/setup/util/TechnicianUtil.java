/*
 * Supplies technician data to API callers: a result map of technicians for a group or site, the
 * site ID for a site name, and the users allowed for a form field. getTechnicianList chooses its
 * source by precedence: the group first, then the site, then all technicians. It calls
 * getSiteIDForName to turn a site name into an ID. getUserAllowedValues only dispatches on the
 * form's entity name to utilities in other modules.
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
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianUtil {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static TechnicianUtil techUtil = null;

    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());

    /**
     * Private Constructor for this singleton class
     */
    private TechnicianUtil() {
    }

    /**
     * Get instance of TechnicianUtil
     *
     * @return TechnicianUtil
     */
    public static synchronized TechnicianUtil getInstance() {
        // Synchronized lazy creation, so concurrent first calls still build only one instance.
        if (techUtil == null) {
            techUtil = new TechnicianUtil();
        }
        return techUtil;
    }

    /**
     * Prevent Cloning of this singleton class
     *
     * @return
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so no second instance can be made.
        throw new CloneNotSupportedException();
    }

    /**
     * Get the Details of all technicians for the Given Queue in the Given Site
     *
     * @param groupID
     * @param siteName
     * @return LinkedHashMap -> technicianDetails[OPERATIONSTATUS,
     * MESSAGE,TechnicianID{TECHNICIANID,TECHNICIANNAME}]
     * @throws Exception
     */
    public LinkedHashMap getTechnicianList(String groupID, String siteName) throws Exception {
        LinkedHashMap techMap = new LinkedHashMap();
        Hashtable techTable = new Hashtable();
        // A non-empty group ID wins and the site name is then ignored.
        if (groupID != null && !groupID.equals("")) {
            techTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID);
        } else {
            if (siteName != null && !siteName.equals("")) {
                Long siteID = getSiteIDForName(siteName);
                // An unknown site name falls back to ID 0 rather than null, so this branch never
                // makes the null call that the last branch makes.
                if (siteID == null) {
                    siteID = new Long(0);
                }
                techTable = HdServiceDeskUtil.getInstance().getAllTechnician(siteID);
            } else {
                techTable = HdServiceDeskUtil.getInstance().getAllTechnician(null);
            }
        }

        // Both branches report Success, so an empty result is signalled only by the message and
        // the absence of ID entries.
        if (techTable != null && !techTable.isEmpty()) {
            techMap.put("OPERATIONSTATUS", "Success");
            techMap.put("MESSAGE", "Details fetched successfully for Technician in group: " + groupID + "of site:" + siteName);
            Iterator iter = techTable.keySet().iterator();
            while (iter.hasNext()) {
                LinkedHashMap techDetailsMap = new LinkedHashMap();
                // Each key is turned into a String and back into a Long, so keys must be numeric,
                // and the value lookup below only finds a match when the table's keys are Long.
                String key = String.valueOf(iter.next());

                Object value = techTable.get(new Long(key));

                techDetailsMap.put("TECHNICIANID", new Long(key));
                techDetailsMap.put("TECHNICIANNAME", (String) value);
                // Entries are keyed by technician ID, so key 7 maps to {TECHNICIANID=7,
                // TECHNICIANNAME=name}.
                techMap.put(new Long(key), techDetailsMap);
            }
        } else {
            LOGGER.log(Level.INFO, "No entry is available for the Technicians in group: {0} of site: {1}", new Object[]{groupID, siteName});
            techMap.put("OPERATIONSTATUS", "Success");
            techMap.put("MESSAGE", "No detail is available for Technicians in group: " + groupID + "of site:" + siteName);
        }
        return techMap;
    }

    /**
     * Get the Site ID for the given Site name
     *
     * @param siteName
     * @return Long
     */
    public Long getSiteIDForName(String siteName) {
        Long siteId = null;
        try {
            // Null or empty names return null without a query. Query errors are logged and thrown.
            if (siteName == null || siteName.equals("")) {
                return null;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
            sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
            sq.addSelectColumn(new Column("SDOrganization", "NAME"));

            // The inner join of ORG_ID to SITEID keeps only organizations that are sites, so a
            // plain organization with that name does not match.
            Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
            sq.addJoin(j1);

            Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL);
            sq.setCriteria(c1);

            DataObject dObj = ResourcesUtil.getInstance().get(sq);

            // If several sites share the name, the ORG_ID of the first row is used.
            siteId = (Long) dObj.getFirstValue("SDOrganization", "ORG_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching site id for site name : " + siteName, e);
            // IllegalStateException is unchecked, so it reaches callers such as getTechnicianList
            // without a throws clause.
            throw new IllegalStateException("Unable to fetch site id for site name : " + siteName, e);
        }
        return siteId;
    }

    /**
     * Chooses the allowed-user source from the form's entity name, covering both the list name and
     * the new-form name of each entity. A null form gets the general task user list. A form whose
     * entity matches none of the names gets null, and so does projects without an entity ID.
     */
    public Map getUserAllowedValues(SDPAPIForm apiForm) throws Exception {
        if (apiForm != null) {
            if ("tasks".equals(apiForm.getEntity()) || "task_newform".equals(apiForm.getEntity())) {
                return (TaskScopeUtils.getInstance().getTaskGroupTechAllowedValues(apiForm, false));
            } else if ("worklog".equals(apiForm.getEntity()) || "worklog_newform".equals(apiForm.getEntity())) {
                return (WorkLogUtil.getInstance().getWorkLogTechAllowedValues(apiForm));
            } else if ("milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity())) {
                return ProjectPermissionUtil.getInstance().getMileStoneUserList(apiForm);
            } else if ("projects".equals(apiForm.getEntity())) {
                // Without an entity ID this falls through to the null return below.
                if (apiForm.getEntityID() != null) {
                    return ProjectPermissionUtil.getInstance().getProjectUserList(apiForm.getEntityID());
                }
            } else if ("project_newform".equals(apiForm.getEntity())) {
                return ProjectPermissionUtil.getInstance().getLoggedInUser();
            }
            return null;
        }
        return CommonUtil.getInstance().getTaskUserList("general", null);
    }
}
