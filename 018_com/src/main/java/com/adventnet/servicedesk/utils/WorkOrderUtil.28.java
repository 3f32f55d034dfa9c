package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods that check whether work orders agree with their site, group, and
 * technician mappings, and that handle related lookups for parent requests,
 * departments, and statuses.
 */
public class WorkOrderUtil {
 
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Method will validate group selected for that site.
	 * @param siteId
	 * @param groupId
	 * @param form
	 */
	private boolean checkSiteGroupMap(String siteId ,String groupId,WorkOrderForm form){
		boolean isSiteCompatible=false;
		boolean isGroupCompatible=false;
		try{

		// Any exception here leaves both flags false, so the form's site is reset to "0" and its
		// group cleared below.
		JSONObject allGroupJSON = getSiteGroupModel();
		if(allGroupJSON != null){
		    for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
		        String siteName = (String) i1.next();
				if(siteName.equals(siteId)){
					isSiteCompatible=true;
					JSONArray arrSites=  (JSONArray)allGroupJSON.getJSONArray(siteName);
				
					logger.log(Level.FINE, "Inside checkSiteGroupMap and arrSites is{0}", arrSites); 
				  	// Element 1 of the site's array holds the groups as keys, the same layout read
				  	// by the DataObject overload.
				  	JSONObject groupJsonObject=(JSONObject) arrSites.getJSONObject(1);
				 	
					for (Iterator i2 = groupJsonObject.keys(); i2.hasNext();) {
						  String group = (String) i2.next();
						  logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group); 
						 if(group.equals(groupId)){
							 logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group); 
							isGroupCompatible=true;
						 }
						 
				     }
				}
			}
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(!isSiteCompatible){
			form.setSiteID("0");
			form.setGroup(null);
		}else if(!isGroupCompatible){
			form.setGroup(null);
		}
		logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible)}); 
        return(isSiteCompatible&&isGroupCompatible);
    }


    public boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel());
        JSONObject allGroupJSON = getGroupTechModel();
        if (allGroupJSON != null) {
            for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
                String groupName = (String) i1.next();
                if (groupName.equals(groupId)) {
                    JSONArray arrGroups = (JSONArray) allGroupJSON.getJSONArray(groupName);
                    for (int i = 0; i < arrGroups.length(); i++) {
                        // Elements are cast to Long, and a non-numeric techId makes new Long
                        // throw. Both exceptions propagate to the caller.
                        Long tech = (Long) arrGroups.get(i);
                        if (tech.equals(new Long(techId))) {
                            isGroupCompatible = true;
                            break;
                        }
                    }
                }
            }
        }
        return isGroupCompatible;
    }
	
	private boolean checkSiteGroupTechMap(String siteId ,String groupId,String techId,WorkOrderForm form){
		boolean isSiteCompatible=false;
		boolean isGroupCompatible=false;
		boolean isTechCompatible=false;
		// The form resets below are inside this try, so an exception from the checks skips them.
		try{
			if(checkSiteTechMap(siteId,techId,form)){
				isSiteCompatible=true;
				isTechCompatible=true;				
				isGroupCompatible=checkGroupTechMap(groupId,techId);
			}else{
				//check if any group mapped for site
				logger.log(Level.FINE, "Inside checkSiteGroupTechMap else block"); 
				
				// When this fails on the site, it has already set the form's site to "0" and
				// cleared its group, even if isValidSite then passes.
				if(checkSiteGroupMap(siteId,groupId,form)){
					isSiteCompatible=true;
					isGroupCompatible=true;
				}else if(isValidSite(siteId)){
				//check when site does not has any group
					isSiteCompatible=true;
				}
			}
		// The resets cascade. No site clears the group and the technician too. A bad technician
		// with a matching group clears only the technician. A bad group alone clears only the
		// group.
		if(!isSiteCompatible){
			form.setSiteID("0");
			form.setGroup(null);
			form.setTechnician(null);
		}else if(!isTechCompatible && !isGroupCompatible){
			form.setGroup(null);
			form.setTechnician(null);
		}else if(!isTechCompatible && isGroupCompatible){
			form.setTechnician(null);
			}else if(!isGroupCompatible){
			form.setGroup(null);
			}
			
		logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible,isTechCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible&&isTechCompatible)}); 
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
        return(isSiteCompatible&&isGroupCompatible&&isTechCompatible);
    }
	private Boolean checkForSiteChange(Long oldSiteId,Long newSiteId) throws Exception{
		Long temp2=null;
		Long temp1=null;
		// A site only counts when getReferedSiteID returns a value for mode 1 or 2; otherwise it
		// is treated as null. The two ids are never compared with each other, so TRUE means at
		// least one of them still counts.
		if(oldSiteId != null){			
			temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId,1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(oldSiteId,2);
			if(temp1 ==null&&temp2==null)
				oldSiteId=null;
		}
		
		if(newSiteId != null){			
			temp1 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId,1);
			temp2 = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteId,2);
			if(temp1 ==null&&temp2==null)
				newSiteId=null;
		}
		
		
		if(oldSiteId != null || newSiteId != null){
			return Boolean.TRUE;
		}else
			return Boolean.FALSE;
	}
	/**
	 * Checks for the validity of Site and Associated technician
	 *@param woDO DataObject that contains WorkOrder and associated tables details
	 *@return boolean value representing the site technician map is compatible or not 
	 */
    public boolean checkSiteTechMap(DataObject woDO) {
        // Checks the request's owner against the site-technician model and, on failure, edits woDO
        // in place. No matching site clears SITEID and the owner, and a missing owner match clears
        // only the owner. An empty woDO returns false with no changes.
        boolean isSiteCompatible = false;
        boolean isTechCompatible = false;
		if(woDO.isEmpty()){
			return false;
		}
        try {
        	logger.log(Level.FINE, "Inside checkSiteTechMap and getsite model is{0}", getSiteTechModel());
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
                ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
                if(siteId == null || siteId.equals("null") || referedSites.contains(new Long(siteId))){
                    siteId = "0";
                }
		String techId = String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
		JSONObject allTechJSON = getSiteTechModel();
        	if(allTechJSON != null){
		    for (Iterator i1 = allTechJSON.keys(); i1.hasNext();) {
		        String siteName = (String) i1.next();
				if(siteName.equals(siteId)){
					isSiteCompatible=true;
					JSONArray arrSites =  (JSONArray)allTechJSON.getJSONArray(siteName);
				   	for (int i=0; i < arrSites.length(); i++) {
				   		Long technicianId = (Long)arrSites.get(i);
						// A request with no owner gives techId "null", so new Long throws
						// NumberFormatException. The catch leaves isTechCompatible false, and the
						// owner is cleared below even though the site matched.
						if(technicianId.equals(new Long(techId))){
						isTechCompatible=true;					
						// Returning here skips the row cleanup and the log below. woDO is left
						// untouched only on this path.
						return true;
					}
					}
				}
			}
		}
        }catch(Exception ex){
		ex.printStackTrace();
	}
        try{
        	Row woRow = null;
			Row wosRow = null;
			if(woDO.containsTable("WorkOrder")){
				woRow = woDO.getRow("WorkOrder");
			}
			if(woDO.containsTable("WorkOrderStates")){
				wosRow = woDO.getRow("WorkOrderStates");
			}
			if (!isSiteCompatible) {
				if(woRow != null){
					woRow.set("SITEID", null);
				}
				if(wosRow != null){
					wosRow.set("OWNERID", null);
					// In this class an owner is never cleared without also resetting ASSIGNEDTIME
					// to 0.
					wosRow.set("ASSIGNEDTIME", new Long(0));
				}
	    } else if (!isTechCompatible) {
	        if(wosRow != null){
	        	wosRow.set("OWNERID", null);
				wosRow.set("ASSIGNEDTIME", new Long(0));
	        }
		}
        }catch(Exception ex){
			ex.printStackTrace();
		}
        logger.log(Level.FINE, "Inside checkSiteTechMap and isSiteCompatible :{0} isTechCompatible:{1} return :{2}", new Object[]{isSiteCompatible,isTechCompatible,(isSiteCompatible&&isTechCompatible)}); 
        return (isSiteCompatible&&isTechCompatible);
    }
	
	/**
	 * Checks for the validity of Site and Group
	 * @param woDO DataObject that contains WorkOrder and associated tables details
	 * @return boolean value representing the site group map is compatible or not 
	 */
	private boolean checkSiteGroupMap(DataObject woDO){
		// Checks the request's queue against the site-group model. No matching site clears SITEID
		// and deletes the queue row. A group not listed under the site deletes only the queue row.
		// An empty woDO returns false.
		boolean isSiteCompatible=false;
		boolean isGroupCompatible=false;
		if(woDO.isEmpty()){
			return false;
		}
		try{
        String siteId = String.valueOf((Object) woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
        ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
        if(siteId == null || siteId.equals("null") || referedSites.contains(new Long(siteId))){
            siteId = "0";
        }
		String groupId=String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
			JSONObject allGroupJSON = getSiteGroupModel();
			if(allGroupJSON != null){
		    for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
		        String siteName = (String) i1.next();
				if(siteName.equals(siteId)){
					isSiteCompatible=true;
					JSONArray arrSites=  (JSONArray)allGroupJSON.getJSONArray(siteName);
				  	// Each site entry is an array whose element at index 1 is an object keyed by
				  	// group id, and only its keys are compared. The loop has no break, so every
				  	// key is visited.
				  	JSONObject groupJsonObject=(JSONObject) arrSites.getJSONObject(1);
				 	
					for (Iterator i2 = groupJsonObject.keys(); i2.hasNext();) {
						  String group = (String) i2.next();
						  logger.log(Level.FINE, "Inside checkSiteGroupMap and group is{0}", group); 
						 if(group.equals(groupId)){
							 logger.log(Level.FINE, "Inside checkSiteGroupMap loop2 and group is{0}", group); 
							isGroupCompatible=true;
						 }
						
				
				     }
				}
		     }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
        	Row woRow = null;
			Row qrow = null;
			if(woDO.containsTable("WorkOrder")){
				woRow = woDO.getRow("WorkOrder");
			}
			
			if(woDO.containsTable("WorkOrder_Queue")){
				qrow = woDO.getRow("WorkOrder_Queue");
			}
			if (!isSiteCompatible) {
				if(woRow != null){
					woRow.set("SITEID", null);
				}
			if(qrow != null){
    	        		// An invalid group is removed by deleting the WorkOrder_Queue row, not by
    	        		// nulling QUEUEID.
    	        		woDO.deleteRow(qrow);
    		}
	    } else if (!isGroupCompatible) {
	
			  if(qrow != null){
				woDO.deleteRow(qrow);
            }
		}
        }catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.FINE, "Inside checkSiteGroupMap and isSiteCompatible: {0} isGroupCompatible:{1} return :{2}", new Object[]{isSiteCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible)}); 
        return(isSiteCompatible&&isGroupCompatible);
	}
	
	/**
	 * Checks for the validity of Site, Group, and Associated Technician 
	 *@param woDO DataObject that contains WorkOrder and associated tables details
	 *@return boolean value representing the site, group and technician map is compatible or not 
	 */
	private boolean checkSiteGroupTechMap(DataObject woDO){
		// Combines the site-technician, site-group and group-technician checks. The result is true
		// only when all three pass, including the owner appearing in the group's technician list.
		boolean isSiteCompatible=true;
		boolean isGroupCompatible=false;
		boolean isTechCompatible=false;
		if(woDO.isEmpty()){
			return false;
		}
		try{
			String siteId = String.valueOf(woDO.getValue("WorkOrder", "SITEID", (Criteria) null));
                        ArrayList referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
                        // String.valueOf turns a missing SITEID into the text "null", never a null
                        // reference, so the "null" test is the one that catches it. That case and
                        // any site in the getPureReferedSites(7) list both become "0", so
                        // site-less requests are checked against the "0" entry of each model.
                        if(siteId == null || siteId.equals("null") || referedSites.contains(new Long(siteId))){
                            siteId = "0";
                        }
			// Group and owner are read before the nested checks run, because checkSiteTechMap and
			// checkSiteGroupMap may clear OWNERID or delete the queue row in woDO.
			String groupId=String.valueOf(woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria) null));
		    String techId=String.valueOf(woDO.getValue("WorkOrderStates", "OWNERID", (Criteria) null));
		    
		    logger.log(Level.FINE, "Inside checkSiteGroupTechMap and siteId: {0} groupId :{1} techId:{2}  ", new Object[]{siteId,groupId,techId}); 
			if(checkSiteTechMap(woDO)){
				isTechCompatible=true;				
				
				if(checkSiteGroupMap(woDO)){
					logger.log(Level.FINE, "Inside checkSiteGroupTechMap and getGroupTechModel is{0}", getGroupTechModel()); 
					JSONObject allGroupJSON = getGroupTechModel();
					
					if(allGroupJSON != null){
					    for (Iterator i1 = allGroupJSON.keys(); i1.hasNext();) {
					        String groupName = (String) i1.next();
							if(groupName.equals(groupId)){
								logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop1 and groupId is{0}", groupId); 
							JSONArray arrGroups =  (JSONArray)allGroupJSON.getJSONArray(groupName);
							   	for (int i=0; i < arrGroups.length(); i++) {
							   		Long tech = (Long)arrGroups.get(i);
							   		logger.log(Level.FINE, "Inside checkSiteGroupTechMap and tech is{0}", tech); 
								if(tech.equals(new Long(techId))){
									logger.log(Level.FINE, "Inside checkSiteGroupTechMap loop2 and tech is{0}", techId); 
									isGroupCompatible=true;
								}
								
						     }
							}
						
					}
				}	
					
			}
			}else if(checkSiteGroupMap(woDO)){
				isSiteCompatible=true;
				isGroupCompatible=true;
			}
			//if the site id is valid then isSiteCompatible is made true, so that group and technician validation can be made
			else if(isValidSite(siteId)){
				isSiteCompatible=true;
			}
			try{
            	Row woRow = null;
				Row wosRow = null;
				Row qrow = null;
				if(woDO.containsTable("WorkOrder")){
					woRow = woDO.getRow("WorkOrder");
				}
				if(woDO.containsTable("WorkOrderStates")){
					wosRow = woDO.getRow("WorkOrderStates");
				}
				
				if(woDO.containsTable("WorkOrder_Queue")){
					qrow = woDO.getRow("WorkOrder_Queue");
				}
				if (!isSiteCompatible) {
					if(woRow != null){
						woRow.set("SITEID", null);
					}
		        if(wosRow != null){
					wosRow.set("OWNERID", null);
					wosRow.set("ASSIGNEDTIME", new Long(0));
				}
		    	if(qrow != null){
					woDO.deleteRow(qrow);
            	}
			} else if (!isTechCompatible) {
			    if (!isGroupCompatible) {
    	            	if(wosRow != null){
						wosRow.set("OWNERID", null);
						wosRow.set("ASSIGNEDTIME", new Long(0));
            	    	}
    		        if(qrow != null){
    	        		woDO.deleteRow(qrow);
    		        }
	    	    }else {
    	            if(wosRow !=null){
					wosRow.set("OWNERID", null);
				
					wosRow.set("ASSIGNEDTIME", new Long(0));
            	    	}
                	}
			} else if (!isGroupCompatible) {
		
			  if(qrow != null){
				woDO.deleteRow(qrow);
            	}
			  
			}
        }catch(Exception ex){
			ex.printStackTrace();
		}
			logger.log(Level.FINE, "Inside checkSiteGroupTechMap and isSiteCompatible: {0} isTechCompatible :{1} isGroupCompatible:{2}  return :{3}", new Object[]{isSiteCompatible,isTechCompatible,isGroupCompatible,(isSiteCompatible&&isGroupCompatible&&isTechCompatible)}); 
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return(isSiteCompatible&&isGroupCompatible&&isTechCompatible);
	}
    /**
     * Method to check whether a sub request is associated to the request and 
     * returns the parent id if so or else, it returns null
     * @param requestId
     * @return Long parentId
     */
    public Long checkParentRequest(Long requestId) throws Exception {
        Long parentId = null;
        // Conversation links are checked first, so a child found there never falls through to
        // WorkOrder_Threaded. Only the first matching row's WORKORDERID is used.
        Criteria c = new Criteria(Column.getColumn("Conversation", "CHILD_WOID"), requestId, 0);
        DataObject tempDo = DataAccessUtil.getInstance().get("Conversation", c);
        if (!tempDo.isEmpty()) {
            Row tempRow = tempDo.getRow("Conversation");
            parentId = (Long) tempRow.get("WORKORDERID");
            return parentId;
        }
        c = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), requestId, 0);
        tempDo = DataAccessUtil.getInstance().get("WorkOrder_Threaded", c);
        if (!tempDo.isEmpty()) {
            Row tempRow = tempDo.getRow("WorkOrder_Threaded");
            parentId = (Long) tempRow.get("WORKORDERID");
        }
        return parentId;
    }
    /**
     * Returns the total number of requests associated with the given id
     */
    public Long getAssociatedRequestsCount(String wsIdStr) throws Exception {
        SelectQuery qry = HdSelectQueryUtil.getInstance().getWsRequestSQ(wsIdStr);
        RelationalAPI.getInstance().getSelectSQL(qry);
        CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
        return impl.getTotalRecordsCount();
    }
    
    /**
     * Check whether close confirmation is enabled or not
     */
    public Boolean isCloseConfirmationEnabled() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        // The flag is cached under a key tied to the Form_Customizer table. On a miss it is read
        // from the MANDATORY column of the CloseComment field of the CloseRequest_Opt form and
        // then stored.
        Boolean isEnabled = (Boolean) CacheUtil.getFromCache("CLOSE_COMMENTS_ISENABLED",tableNames,false);
        if(isEnabled == null){
            Criteria formCriteria = new Criteria (Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest_Opt", 0);
            Criteria fieldCriteria = new Criteria (Column.getColumn("Form_Customizer", "FIELD_NAME"), "CloseComment", 0);
            formCriteria = formCriteria.and(fieldCriteria);
            isEnabled = (Boolean) DBUtilities.getInstance().getResultObject("Form_Customizer", formCriteria, "MANDATORY");
            CacheUtil.addToCache("CLOSE_COMMENTS_ISENABLED",isEnabled,tableNames);
        }
        return isEnabled;
    }
    
    /**
     * Returns the user Id with given user details
     */
   public String checkForUser(Long userID,String userName,Long siteID) throws Exception {
        // The two-argument overload returns a different id only for a newly created user, and only
        // then are the site and department rows added. userID must not be null, because it is
        // unboxed here.
        Long newUserID = new Long(checkForUser(userID, userName));
        if (newUserID.longValue() != userID.longValue()) {
            //Creating the user and the site row  This is done when a new user is being added
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            Row userSite = new Row("UserSiteMapping");
            userSite.set("USERID", newUserID);
            userSite.set("SITEID", siteID);
            Long deptID=null;
            // getUnassignedDepartmentForSite takes a primitive long, so a null siteID would fail
            // on unboxing. In that case the user gets a null DEPTID instead.
            if(siteID != null)
            	deptID = getUnassignedDepartmentForSite(siteID);
            Row userDeptRow = new Row("UserDepartment");
            userDeptRow.set("USERID", newUserID);
            userDeptRow.set("DEPTID", deptID);

            dataObject.addRow(userSite);
            dataObject.addRow(userDeptRow);
            ResourcesUtil.getInstance().add(dataObject);
        }

        return newUserID.toString();
    }
   
    /**
     * Creates or gets an 'unassigned' department object for the given site.
     * The unassigned department is used while creating an user through EMail or LDAP modules, 
     * since these modules don't have department fields
     */
    public long getUnassignedDepartmentForSite(long siteID) throws Exception {
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, 0);
        Criteria unassigned = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", 0);
        siteCriteria = siteCriteria.and(unassigned);
        // This is a find-or-create for the site's "General" department. After inserting, the
        // department is queried again to obtain the generated DEPTID. If that second lookup still
        // yields null, the unboxing to long throws.
        Long deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        if (deptID == null) {
            Row deptDefinition = new Row("DepartmentDefinition");
            deptDefinition.set("DEPTNAME", "General");
            deptDefinition.set("SITEID", siteID);
            deptDefinition.set("DEPTDESC", "Default department for new requesters who are created through EMail or LDAP import");
            DataObject deptObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            deptObj.addRow(deptDefinition);
            ResourcesUtil.getInstance().add(deptObj);
            deptID = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        }
        return deptID;
    }

    public boolean canSetAsset() {
        String canSetAsset = "true";
        try {
            Criteria crit;
            Criteria crit1;
            DataObject globalConfigDO;
            crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object) "Request", 0);
            crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object) "SetAssetByDefault", 0));
            ArrayList dependentTables = new ArrayList();

            dependentTables.add("GlobalConfig");
            globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row row1 = globalConfigDO.getRow("GlobalConfig", crit1);
                if (row1 != null) {
                    canSetAsset = (String) row1.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Boolean.valueOf is true only for "true" in any case, so a null or any other PARAMVALUE
        // gives false. A missing row or an exception keeps the default true.
        return Boolean.valueOf(canSetAsset);
    }
	
	/**
	 * isValidSite(String siteId)
	 * Checks for validation of site Id
	 * @return boolean value
	 */
	public boolean isValidSite(String siteID){
		try{
		// A null or non-numeric siteID throws here and yields false. The autoboxed Long key
		// matches only if getAllSite is keyed by Long.
		long siteid=new Long(siteID);
		Map siteMap= ServiceDeskUtil.getInstance().getAllSite();
		logger.log(Level.FINE, "Inside isValidSite and siteMap is {0}", siteMap); 
		if(!siteMap.containsKey(siteid)){
			return false;
		}
		return true;
	}catch(Exception ex){
		ex.printStackTrace();
	}
	return false;
	}
        
      public String getWorkOrderStatus(String woID)
            throws Exception
    {
        String statusId = null;
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));        
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                Criteria cri = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woID, 0);
                sqi.setCriteria(cri);
        DataObject dobj=DataAccessUtil.getInstance().get(sqi);
            if(dobj.containsTable("WorkOrderStates")){
                // statusId stays null when no WorkOrderStates row matches woID. Only the first
                // row's STATUSID is read.
                statusId  = (dobj.getFirstValue("WorkOrderStates", "STATUSID")).toString();
            }
        return statusId;
    }
}
