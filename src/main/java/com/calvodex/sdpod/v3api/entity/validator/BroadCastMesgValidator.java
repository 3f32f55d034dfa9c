/*
 * Validates an add of a broadcast message by parsing a JSON string of comma separated site and
 * group ids and checking each id against what the requesting user may reach. validate picks a path
 * by which keys are present, and validateSelectedSites or validateSelectedSitesAndGroups run the
 * site check first and the group check only after it passes. When the SDAdmin role check holds,
 * ids are compared with all active sites or all queues; otherwise they are compared with the
 * user's own site mapping or technician groups. Any failure raises SDPAPIException before the
 * superclass validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BroadCastMesgValidator extends DefaultEntityValidator {
	
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(BroadCastMesgValidator.class.getName());
	
	public BroadCastMesgValidator(Entity e) {
		super(e);
	}
	
	/**
	 * On add, the field 'selected_sites_groups' holds a stringified JSON object with comma separated
	 * 'sites' and optionally 'groups', which are checked against the sites and groups of the user.
	 **/
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		EntityOperation operation = req.operation;
		boolean is_valid = true;
		Long userId = req.userId;
		// Only ADD is checked here; other operations go straight to the superclass.
		if(operation == EntityOperation.ADD) {
			JSONObject site_group_obj = new JSONObject();
			if(currentBean.has("selected_sites_groups")) {
				try {
					// If parsing fails, site_group_obj stays empty, so none of the branches below
					// match and is_valid keeps the false set in the catch.
					site_group_obj = new JSONObject(currentBean.getString("selected_sites_groups"));
				}
				catch (Exception e) {
					logger.log(Level.INFO,"Exception while converting string to JSONObject");
					is_valid = false;
				}
				// With neither key present, is_valid stays true and the add is allowed.
				if(site_group_obj.has("sites") && !site_group_obj.has("groups")) {
					is_valid = validateSelectedSites(site_group_obj,userId);
				}
				else if(site_group_obj.has("sites") && site_group_obj.has("groups")) {
					is_valid = validateSelectedSitesAndGroups(site_group_obj,userId);
				}
				else if(!site_group_obj.has("sites") && site_group_obj.has("groups")) {
					// Groups without sites are rejected, since each group must be matched to a
					// selected site.
					is_valid=false;
				}
				logger.log(Level.INFO,"is valid for sending broadcast message::::"+is_valid);
			}
			if (!is_valid) {
				throw new SDPAPIException("sdp.license.allocate.udfinvalidvaue", 4001, "selected_sites_groups");
			}
		}
		// Reached for every operation, and on ADD only after the checks above passed.
		return super.validate(diff, currentBean, req);
	}
	private boolean validateSelectedSites(JSONObject site_group_obj,Long userId) throws Exception{
		
		boolean is_valid = true;
		try{
			// getString throws if "sites" is not a string, and the catch turns that into false.
			String sites = site_group_obj.getString("sites");
			is_valid = isUserAssociatedINSelectedSites(sites,userId);
		}
		catch(Exception e){
			is_valid = false;
			e.printStackTrace();
		}
		return is_valid;
	}
	
	private boolean validateSelectedSitesAndGroups(JSONObject site_group_obj,Long userId) throws Exception{
		
		boolean is_valid = true;
		try{
			// trim removes only outer whitespace; an id such as " 2" in "1, 2" still fails the
			// Long parse later and makes the result false.
			String sites = site_group_obj.getString("sites").trim();
			is_valid = isUserAssociatedINSelectedSites(sites,userId);
			if(is_valid){
				String groups =  site_group_obj.getString("groups").trim();
				// Blank groups leave the sites alone to be checked.
				is_valid = "".equals(groups) || isUserAssociatedINSelectedGroups(sites,groups,userId);
			}
		}
		catch(Exception e){
			is_valid = false;
			e.printStackTrace();
		}
		return is_valid;
	}
	
	/**
	* Checking whether the sites selected for broadcast msg is associated with the given technician, Here we considered sd_user which has sdadmin role also.
	**/
	private boolean isUserAssociatedINSelectedSites(String sites,Long userId) throws Exception{
		
		boolean is_associated = true;
		// An empty string splits to one empty id, which fails the Long parse and so makes the
		// result false.
		String[] sites_Array = sites.split(",");
		int len = sites_Array.length;
		Vector user_associated_sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
		Map allSites = ServiceDeskUtil.getInstance().getAllActiveSites();
		boolean isSDAdmin = false;
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			isSDAdmin = true;
		}
		for(int i=0;i<len;i++){
			String siteId = sites_Array[i];
			Long longSiteId = null;
			try{
				// "-1" leaves longSiteId null; for SDAdmin it is skipped, for others it passes
				// only if the user's vector contains null. E.g. "5,-1" as SDAdmin checks just site
				// 5 against allSites.
				if(!"-1".equals(siteId)){
					longSiteId = new Long(siteId);
				}
				if(isSDAdmin && longSiteId != null && !allSites.containsKey(longSiteId)){
					is_associated=false;
					break;
				}
				else if(!isSDAdmin && !user_associated_sites.contains(longSiteId)){
					is_associated=false;
					break;
				}
			}
			catch(Exception e){
				is_associated = false;
				break;
			}
		}
		return is_associated;
	}
	
	/**
	 * Here we are replacing the referred sites with the site ids
	**/
	private String replaceReferredSiteIds(String selectedSiteIds) throws Exception{
		try{
			//replacing the negative site values with "null" then replacing all -> "null" as -1 -> actual selected site
			selectedSiteIds=selectedSiteIds.replaceAll("-1", "null");
			ArrayList<String> siteList= new ArrayList<String>(Arrays.asList(selectedSiteIds.split(",")));
			int len = siteList.size();
			for(int i=0;i<len;i++){
				String siteId = siteList.get(i);
				Long refSiteId= null;
				if(!"null".equals(siteId)){
					refSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(new Long(siteId), 4);
					if(!new Long(siteId).equals(refSiteId)){
						String refSiteIdStr = "null";
						if(refSiteId != null)
							refSiteIdStr =  refSiteId.toString();
						siteList.set(i, refSiteIdStr);
					}
				}
			}
			// On an exception the catch keeps the string as it was when the exception occurred,
			// and the -1 restore still runs.
			selectedSiteIds = String.join(",", siteList);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		selectedSiteIds=selectedSiteIds.replaceAll("null", "-1");
		return selectedSiteIds;
	}
	
	private boolean isUserAssociatedINSelectedGroups(String sites,String groups,Long userId) throws Exception{
		boolean is_associated = true;
		ArrayList<String> siteList= new ArrayList<String>();
		String[] groups_Array = groups.split(",");
		// Sites are mapped to referred ids so they can be compared with the SITEID stored on each
		// queue row.
		sites = replaceReferredSiteIds(sites);
		ArrayList userGroupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
		DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
		Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
		boolean isSDAdmin = false;
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			isSDAdmin=true;
		}
		int group_len = groups_Array.length;
		for(int i=0;i<group_len;i++){
			String groupId = groups_Array[i];
			Long longGroupId = null;
			try{
				longGroupId = new Long(groupId);
				if(isSDAdmin && !allSiteQueues.containsKey(longGroupId)){
					is_associated = false;
					break;
				}
				else if(!isSDAdmin && !userGroupList.contains(longGroupId)){
					is_associated=false;
					break;
				}
				else if(is_associated){
					//checking whether the group present in respective site or not
					Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),longGroupId,QueryConstants.EQUAL);
					// A group id with no QueueDefinition row gives a null row, and the resulting
					// exception is caught as not associated.
					Row groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit);
					Long siteId = (Long) groupRow.get("SITEID");
					// A queue with no site maps to "-1", so it matches only when "-1" was among
					// the selected sites.
					String siteIdStr = "-1";
					if(siteId != null)
						siteIdStr = siteId.toString();
					if(!Arrays.asList(sites.split(",")).contains(siteIdStr)){
						is_associated = false;
						break;
					}
				}
			}
			catch(Exception e){
				is_associated=false;
				break;
			}
		}
		return is_associated;
	}
	
}
