/*
 * Builds technician listings for a group, a site or the whole help desk, resolves a site name to
 * its organisation ID, and picks the users a project or milestone task may be assigned to.
 * getTechnicianList narrows by group first, then by site, and otherwise lists every technician.
 * The site branch goes through getSiteIDForName, which turns any lookup failure into an
 * IllegalStateException that reaches the caller. Results come back as one LinkedHashMap holding
 * status and message keys next to one entry per technician. getInstance hands out a single shared
 * instance that is created on first use.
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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianUtil {

    private static TechnicianUtil techUtil = null;

    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());

    private TechnicianUtil() {
    }

    /**
     * @return TechnicianUtil
     */
    public static synchronized TechnicianUtil getInstance() {
        // getInstance is synchronized, so two threads arriving before the first call completes
        // cannot create two instances.
        if (techUtil == null) {
            techUtil = new TechnicianUtil();
        }
        return techUtil;
    }

    /**
     * @throws CloneNotSupportedException always
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Rejecting clone keeps callers from copying the shared instance.
        throw new CloneNotSupportedException();
    }

    /**
     * @param groupID
     * @param siteName
     * @return LinkedHashMap
     * @throws Exception
     */
    public LinkedHashMap getTechnicianList(String groupID, String siteName) throws Exception {
        // The map mixes String keys ("OPERATIONSTATUS", "MESSAGE") with Long technician-ID keys.
        // The status keys come first, and technicians follow in the Hashtable's iteration order.
        LinkedHashMap techMap = new LinkedHashMap();
        Hashtable techTable = new Hashtable();
        /*
         Group name is given
         */
        if (groupID != null && !groupID.equals("")) {
            /*
             Get the Technicians of the given group
             */
            techTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID);
        } /*
         Site name is given
         */ else if (siteName != null && !siteName.equals("")) {
            /*
             Get the SiteID for the given SiteName
             */
            Long siteID = this.getSiteIDForName(siteName);
            /*
             Set SiteID as zero if the Site name is not available
             */
            if (siteID == null) {
                // An unknown site name becomes ID 0 rather than null, because null is what the
                // final branch passes to ask for all technicians.
                siteID = new Long(0);
            }
            /*
             Get the Technicians of the given site
             */
            techTable = HdServiceDeskUtil.getInstance().getAllTechnician(siteID);
        } /*
         Group and Site names are not given
         */ else {
            /*
             Get all Technicians
             */
            techTable = HdServiceDeskUtil.getInstance().getAllTechnician(null);
        }

        // A null or empty table still reports "Success"; only the message text differs.
        if ((techTable != null)&&(!techTable.isEmpty())) {
            techMap.put("OPERATIONSTATUS", "Success");
            techMap.put("MESSAGE", "Details fetched successfully for Technician in group: " + groupID + "of site:" + siteName);
            Iterator iter = techTable.keySet().iterator();
            while (iter.hasNext()) {
                LinkedHashMap techDetailsMap = new LinkedHashMap();
                // The key goes to text and back to Long, for example 5 → "5" → 5L, so the lookup
                // finds a name only when the table is keyed by Long.
                String key = String.valueOf(iter.next());
                Object value = techTable.get(new Long(key));
                techDetailsMap.put("TECHNICIANID", new Long(key));
                techDetailsMap.put("TECHNICIANNAME", (String) value);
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
     * @param siteName
     * @return Long, or null if the site is not found
     */
    public Long getSiteIDForName(String siteName) {
        Long siteId = null;
        try {
            // Null or empty names return before any query is built.
            if (siteName == null || siteName.equals("")) {
                return null;
            }
            /*
             * SELECT SDOrganization.ORG_ID,SDOrganization.NAME FROM SDOrganization INNER JOIN SiteDefinition ON SDOrganization.ORG_ID=SiteDefinition.SITEID WHERE SDOrganization.NAME=?
             */
            SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
            sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
            sq.addSelectColumn(new Column("SDOrganization", "NAME"));
            // The inner join keeps only organisations that also have a SiteDefinition row, so
            // plain organisations never match.
            Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL);
            sq.setCriteria(c1);
            DataObject dObj = ResourcesUtil.getInstance().get(sq);
            // If several sites share the name, only the first row's ORG_ID is returned.
            siteId = (Long) dObj.getFirstValue("SDOrganization", "ORG_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching site id for site name : " + siteName, e);
            // Every failure is rethrown unchecked, and getTechnicianList does not catch it.
            throw new IllegalStateException("Unable to fetch site id for site name : " + siteName, e);
        }
        return siteId;
    }

    // To get Allowed Values for User- Task
    public Map getUserAllowedValues(SDPAPIForm apiForm) throws Exception {
        // A null form lists general task users. Otherwise the entity string selects the source.
        if (apiForm != null) {
            if ("milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity())) {
                return ProjectPermissionUtil.getInstance().getMileStoneUserList(apiForm); //milestone Task Modification - Users In a Milestone
            } else if ("projects".equals(apiForm.getEntity()) && apiForm.getEntityID() != null) {
                return ProjectPermissionUtil.getInstance().getProjectUserList(apiForm.getEntityID());
            } else if("project_newform".equals(apiForm.getEntity())){
                return ProjectPermissionUtil.getInstance().getLoggedInUser();
            } else {
                return null;
            }
        } else {
            return CommonUtil.getInstance().getTaskUserList("general", null);
        }
    }
}
