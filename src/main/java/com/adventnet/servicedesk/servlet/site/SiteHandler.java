package com.adventnet.servicedesk.servlet.site;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.servlet.util.SiteOperationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The sites' operations of SiteOperationServlet, as RequesterHandler and TechnicianHandler do the users': AddSite and
 * UpdateSite of the site called name, with its description, region (a RegionDefinition's name) and time zone
 * (timeZone, a TimeZoneDefinition's display name, with its GMT offset timeZoneOffset); UpdateSite renames it to
 * newName. The MSP edition's MSPSiteHandler extends it.
 */
public class SiteHandler {

    private static Logger logger = Logger.getLogger(SiteHandler.class.getName());

    public LinkedHashMap handleSiteOperation(HttpServletRequest request) throws Exception {
        LinkedHashMap hashOutput = new LinkedHashMap();
        String operation = request.getParameter("operation").trim();
        String name = request.getParameter("name");
        if (!operation.equalsIgnoreCase("AddSite") && !operation.equalsIgnoreCase("UpdateSite")) {
            return status(hashOutput, "Failure", "Invalid operation : " + operation);
        }
        if (name == null || name.trim().equals("")) {
            return status(hashOutput, "Failure", "name cannot be empty");
        }
        name = name.trim();
        Long siteId = AssetUtil.getInstance().getSiteId(name);
        String newName = request.getParameter("newName");
        Long regionId = null;
        String region = request.getParameter("region");
        if (region != null && !region.trim().equals("")) {
            regionId = SiteOperationUtil.getInstance().getRegionId(region.trim());
            if (regionId == null) {
                return status(hashOutput, "Failure", "No region found with the name " + region);
            }
        }
        Long timeZoneId = null;
        String timeZone = request.getParameter("timeZone");
        if (timeZone != null && !timeZone.trim().equals("")) {
            String offset = request.getParameter("timeZoneOffset");
            timeZoneId = SiteOperationUtil.getInstance().getTimeZone(offset == null ? 0 : Integer.parseInt(offset.trim()), timeZone.trim());
            if (timeZoneId == null) {
                return status(hashOutput, "Failure", "No time zone found with the name " + timeZone);
            }
        }
        if (operation.equalsIgnoreCase("AddSite")) {
            if (siteId != null) {
                return status(hashOutput, "Failure", "Site " + name + " already exists");
            }
            siteId = CSVUtil.getInstance().addSite(name);
        } else if (siteId == null) {
            return status(hashOutput, "Failure", "No site found with the name " + name);
        } else if (newName != null && !newName.trim().equals("") && !newName.trim().equalsIgnoreCase(name)) {
            if (AssetUtil.getInstance().getSiteId(newName.trim()) != null) {
                return status(hashOutput, "Failure", "Site " + newName.trim() + " already exists");
            }
        }
        Criteria siteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL);
        DataObject site = DataAccess.get("SDOrganization", siteCriteria);
        Row organization = site.getFirstRow("SDOrganization");
        if (newName != null && !newName.trim().equals("") && operation.equalsIgnoreCase("UpdateSite")) {
            organization.set("NAME", newName.trim());
        }
        if (request.getParameter("description") != null) {
            organization.set("DESCRIPTION", request.getParameter("description"));
        }
        site.updateRow(organization);
        DataAccess.update(site);
        DataObject definition = DataAccess.get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        Row definitionRow = definition.getFirstRow("SiteDefinition");
        if (regionId != null) {
            definitionRow.set("REGIONID", regionId);
        }
        if (timeZoneId != null) {
            definitionRow.set("TIMEZONEID", timeZoneId);
        }
        definition.updateRow(definitionRow);
        DataAccess.update(definition);
        if (operation.equalsIgnoreCase("UpdateSite")) {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", "Site updated : " + name, "", 2, 2);
        }
        logger.log(Level.INFO, "{0} done for site {1}", new Object[]{operation, siteId});
        hashOutput.put("siteid", siteId);
        return status(hashOutput, "Success", operation.equalsIgnoreCase("AddSite") ? "Site " + name + " has been added successfully" : "Site details have been updated");
    }

    private LinkedHashMap status(LinkedHashMap hashOutput, String status, String message) {
        hashOutput.put("OPERATIONSTATUS", status);
        hashOutput.put("MESSAGE", message);
        return hashOutput;
    }
}
