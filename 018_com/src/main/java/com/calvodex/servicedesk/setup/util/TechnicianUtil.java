/*
 * Builds technician lists for API responses, choosing the source by the filter given: a group ID
 * first, else a site name resolved to its ID through getSiteIDForName, else all technicians. The
 * result map holds OPERATIONSTATUS and MESSAGE beside one entry per technician keyed by its ID as
 * a Long. getInstance lazily creates the only instance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianUtil {

    private static TechnicianUtil techUtil = null;
    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());

    private TechnicianUtil() {
    }

    public static synchronized TechnicianUtil getInstance() {
        if (techUtil == null) {
            techUtil = new TechnicianUtil();
        }
        return techUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * groupID wins when both filters are set, and empty strings count as absent. The map reports
     * Success even when no technicians are found; only MESSAGE differs.
     */
    public LinkedHashMap getTechnicianList(String groupID, String siteName) throws Exception {
        LinkedHashMap techMap = new LinkedHashMap();
        Hashtable techTable = new Hashtable();
        if (groupID != null && !groupID.equals("")) {
            techTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID);
        } else if (siteName != null && !siteName.equals("")) {

            Long siteID = getSiteIDForName(siteName);
            if (siteID == null) {
                // An unresolved site name becomes 0 instead of null, so it is not given the null
                // that the no-filter branch passes.
                siteID = new Long(0L);
            }
            techTable = HdServiceDeskUtil.getInstance().getAllTechnician(siteID);
        } else {
            techTable = HdServiceDeskUtil.getInstance().getAllTechnician(null);
        }
        if (techTable != null && !techTable.isEmpty()) {
            techMap.put("OPERATIONSTATUS", "Success");
            techMap.put("MESSAGE", "Details fetched successfully for Technician in group: " + groupID + "of site:" + siteName);
            Iterator iter = techTable.keySet().iterator();
            while (iter.hasNext()) {
                LinkedHashMap techDetailsMap = new LinkedHashMap();
                // Each key is turned to text and parsed back as a Long, which serves both to look
                // up the name and as the output key. Key 42 gives entry 42 mapped to TECHNICIANID
                // 42 and its name. A key whose text is not a long throws NumberFormatException,
                // and a non-String value throws ClassCastException.
                String key = (String) String.valueOf(iter.next());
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
     * Returns the ORG_ID of the first SDOrganization row named siteName, joined to SiteDefinition
     * on ORG_ID equal to SITEID. Null or empty names return null without a query. Any query
     * failure is logged and rethrown as IllegalStateException.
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
            Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2);
            sq.addJoin(j1);
            Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), siteName, 0);
            sq.setCriteria(c1);
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            siteId = (Long) dObj.getFirstValue("SDOrganization", "ORG_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching site id for site name : " + siteName, e);
            throw new IllegalStateException("Unable to fetch site id for site name : " + siteName, e);
        }
        return siteId;
    }
}
