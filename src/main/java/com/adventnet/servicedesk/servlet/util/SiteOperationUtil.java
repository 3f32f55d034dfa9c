/*
 * Looks up site-related data and applies site rules for admin forms and technicians: region and
 * time zone ids, per-site configuration settings, and the sites a technician may work with.
 * Several methods treat a null technician id as the current user. Site id 0 is added as a
 * pseudo-site when the user has the "Resources not in any site" role, and isUserPermitted depends
 * on that marker.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteOperationUtil {
	 private static SiteOperationUtil siteOpnUtil = null;
	 private static final String STRING_COPY = "copy";//No I18N
	 private static final String STRING_REFER = "refer";//No I18N
	 private static final String STRING_CUSTOM = "custom";//No I18N
	 private static Logger logger = Logger.getLogger(SiteOperationUtil.class.getName());
    public static SiteOperationUtil getInstance() throws Exception{
        if(siteOpnUtil==null){
        	siteOpnUtil= new  SiteOperationUtil();
        }
        return siteOpnUtil;
    }
    
	/**
	 * Any exception is printed and rethrown, so callers get null only for a missing region.
	 */
	public Long getRegionId(String regionName) throws Exception{
		Long regionId =null;
		try{	
		System.out.println("Going to get regionId for : "+regionName);
		// Matches by REGIONNAME and takes REGIONID from the first matching row of the result.
		SelectQueryImpl query = new SelectQueryImpl(new Table("RegionDefinition"));
		Criteria c = new Criteria(new Column("RegionDefinition", "REGIONNAME"), regionName, QueryConstants.EQUAL,false);
		query.setCriteria(c);
		query.addSelectColumn(new Column("RegionDefinition", "REGIONID"));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		System.out.println("*************The Dataobject : "+dobj);
		regionId=(Long)dobj.getFirstValue("RegionDefinition", "REGIONID");
		}catch (Exception e){
			System.out.println("********Exception while retreiving regionId : "+e);
			e.printStackTrace();
			throw e;
		}
		System.out.println("****************Going to return : "+regionId);
		return regionId;
	}
	
	/**
	 * A time zone must match both the GMT offset and the display name, and its id comes from the
	 * first matching row.
	 */
	public Long getTimeZone(int offSet, String displayName) throws Exception{
		
        SelectQueryImpl sq = new SelectQueryImpl(new Table("TimeZoneDefinition"));
        Criteria crit = new Criteria(new Column("TimeZoneDefinition","GMTOFFSET"),offSet,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column("TimeZoneDefinition","DISPLAYNAME"),displayName, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("TimeZoneDefinition","TIMEZONEID"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq); 
        Long timeID=(Long) dobj.getFirstValue("TimeZoneDefinition","TIMEZONEID");
        return timeID;
	}
	
	/**
	 * Maps CONFIGID to SETTINGDETAIL for the site. If two rows share a CONFIGID, the later one
	 * overwrites the earlier. The map is empty when the site has no rows.
	 */
	public HashMap getSiteConfigurationSettings(Long siteID) throws Exception{
        HashMap siteSettings = new HashMap();
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"),siteID, QueryConstants.EQUAL);
        DataObject siteConfSettingDO = DataAccessUtil.getInstance().get("SiteConfigSettings",cri);
        Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings");
        while(itr.hasNext()){
            Row row = (Row)itr.next();  
            siteSettings.put(row.get("CONFIGID"),row.get("SETTINGDETAIL"));
        }

        return siteSettings;
    }
	
	/**
	 * If any one of the four settings is "refer", all four are forced to "refer". For example,
	 * groups "refer" and sla "copy" both end up as "refer". Null settings are skipped by the
	 * checks.
	 */
	public void checkSiteConfigurations(SiteDefForm sdForm) throws Exception {
		if( (sdForm.getAssocTechSetting() != null) && sdForm.getAssocTechSetting().equals(STRING_REFER) || (sdForm.getGroupsSetting() != null) && sdForm.getGroupsSetting().equals(STRING_REFER) || (sdForm.getRulesSetting() != null) && sdForm.getRulesSetting().equals(STRING_REFER) || (sdForm.getSlaSetting() != null) && sdForm.getSlaSetting().equals(STRING_REFER)) { //No I18N
			sdForm.setAssocTechSetting(STRING_REFER);
			sdForm.setGroupsSetting(STRING_REFER);
			sdForm.setRulesSetting(STRING_REFER);
			sdForm.setSlaSetting(STRING_REFER);
		}
	}
	
	/**
	 * Fills the form's region only when it is unset, using REGIONID from the first
	 * RegionDefinition row of the site details, stored as a string.
	 */
	public void setRegionInfo(SiteDefForm sdForm, Long siteID) throws Exception{
		if(sdForm.getRegion() == null){
			DataObject siteData = AdminOperationalUtil.getInstance().getSiteDetails(siteID);
			logger.log(Level.INFO, "Inside setRegionInfo and siteData is {0}", new Object[]{siteData});
			if(siteData != null && siteData.containsTable("RegionDefinition")){
				Row regionRow = siteData.getFirstRow("RegionDefinition");
				Long regId = (Long)regionRow.get("REGIONID");
				if(regId != null){
					sdForm.setRegion(String.valueOf(regId));
				}
			}
		}
	}
	
	public ArrayList getAssociatedSites(Long techID)throws Exception{
		if(techID == null) {
			techID = ServiceDeskUtil.getInstance().getUserId();
		}
    	ArrayList techSites = ServiceDeskUtil.getInstance().getTechSiteIDs(techID);
		// Adds 0 as a marker for resources outside every site, and callers such as isUserPermitted
		// test for it.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techID)){ //Consider for Resources not in any Site
			techSites.add(new Long("0"));
		}	
		return techSites;
	}
	
	public boolean isUserPermitted(Long techID) throws Exception {
		//Check for site admin technician
		boolean isAllowed = false;
		// The role is checked for the current user, while the site list below is built for techID.
		if(ServiceDeskUtil.getInstance().isUserContainsRole( "SDSiteAdmin")) {
			// Allowed only when the technician does not have access to resources not in any site
			if(techID == null) {
				techID = ServiceDeskUtil.getInstance().getUserId();
			}
			ArrayList siteList = getAssociatedSites(techID);
			// Site admins with the not-in-any-site marker 0 are refused.
			if(!siteList.contains(new Long("0"))){
				isAllowed = true;	
			}
		}
		logger.log(Level.INFO, "in isUserPermitted isAllowed is {0}", new Object[]{isAllowed});
		return isAllowed;
	}
		
	public Map  getUserPermittedSites(Long techID)  throws Exception{
		if(techID == null) {
			techID = ServiceDeskUtil.getInstance().getUserId();
		}
    	Map techSites = ServiceDeskUtil.getInstance().getUserSites(techID,"SDP_REQUEST");
		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techID)){ //Consider for Resources not in any Site
			// Uses the same marker id 0 as getAssociatedSites, here with a display label.
			techSites.put(new Long("0"), "Not in Any Site");
		}
		logger.log(Level.INFO, "isRestrictedAccess is {0}", new Object[]{ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")});
		return techSites;
	}
	
}
