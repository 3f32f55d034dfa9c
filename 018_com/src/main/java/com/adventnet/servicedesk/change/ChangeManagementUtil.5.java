package com.adventnet.servicedesk.change;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeManagementUtil {
	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	
	public static NotificationUtil nUtil = null;
	public static HdServiceDeskUtil hdUtil = null;
	public static CMQueryUtil cmQUtil = null;
	public static CMCrossQueryUtil cmCQUtil = null;
	
	
	/**
	 * The recipient list stays empty when "ChangeClosed" notification is disabled, and then no
	 * template is sent.
	 */
	private void notifySplUsersOnCompletion(Long changeID) throws Exception
	{
		ArrayList<Long> clsTechUsers = new ArrayList<Long>();
		if(nUtil.isNotificationEnabled("ChangeClosed")){
			clsTechUsers = cmQUtil.getUsersToBeNotified("ChangeClosed");
		}
		if((clsTechUsers !=null) && (clsTechUsers.size()!=0)){
			logger.log(Level.FINE, "addChange(): Notify Close Tech users " + Arrays.asList(new ArrayList[] { clsTechUsers }));
			DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
			cmUtil.notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);
			}
	}
	
	
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String dbtype) throws Exception{
		return cmQUtil.getApprovedUnApprovedCntSQL(userID,dbtype);
	}

	
	public Criteria getChangeIdsAssociatedWithUser(String user) throws Exception
	{
		return cmQUtil.getChangeIdsAssociatedWithUser(user);
	}
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception
	{
		return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
	}

	/**
	 * Returns a map keyed by Integer 0, 1, 2 … in row order, one inner map per comment. Any
	 * failure, including a non-numeric id or a status missing from the definitions, is printed and
	 * yields null rather than an exception.
	 */
	public LinkedHashMap getStatusCommentsForStage(String changeid,String stageid,Long userID)throws Exception
	{
		try{
			logger.log(Level.FINER, "getstatuscommentsforstage() changeid::" + changeid + " stageid::" + stageid + " userID::" + userID);
			Long changeIdL = Long.parseLong(changeid);
			Long stageIDL = null;
			if(stageid != null){
				stageIDL = Long.parseLong(stageid);
			}
			// The DataObject is fetched with the same change and stage ids. The criteria below
			// then pick the ChangeStatusComments rows out of it.
			DataObject dataObject = cmQUtil.getStatusCommentsDO(true, changeIdL, stageIDL);
		        LinkedHashMap commentsMap = new LinkedHashMap();
		        LinkedHashMap innerMap = new LinkedHashMap();
		        Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments","CHANGEID"),changeid,QueryConstants.EQUAL);
		        if(stageid != null){
		        	cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments","WFSTAGEID"),stageid,QueryConstants.EQUAL));
		        }
		        logger.log(Level.FINER, "getstatuscommentsforstage() cri::" + cri);
		        Iterator itr = dataObject.getRows("ChangeStatusComments",cri);
		        int count = 0;
		        while(itr.hasNext()){
		        	// count is a new key on every pass, so this is always true and each row gets
		        	// its own inner map. Reusing one map would make every entry show the last row.
		        	if(commentsMap.get(count) == null){
		                    innerMap = new LinkedHashMap();
		                }
		        	Row row = (Row)itr.next();
		        	if(row.get("COMMENTS") == null){
		        		innerMap.put("comments",null);
		        	}
		        	else{
		        		innerMap.put("comments",row.get("COMMENTS").toString());
		        	}		
		        	Long statusid = (Long)row.get("WFSTATUSID");
		        	ReadOnlyMap statusmap = cmAdmin.getAllStatusDefinition();		        	
		        	Long stageid_l = (Long)row.get("WFSTAGEID");
		        	innerMap.put("stageid",stageid_l);
		        	// Display values are resolved per row. The status name comes from the cached
		        	// status definitions, and the user name and the time are formatted for userID.
		        	innerMap.put("statusname",statusmap.get(statusid).toString());   		
	                innerMap.put("commentedby",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")));                
	                innerMap.put("commentedon",getTimeAsString(userID,(Long)row.get("COMMENTEDON")));
	                commentsMap.put(count,innerMap);
	                count++;
		        }
		        logger.log(Level.FINER, "getstatuscommentsforstage() map::" + commentsMap);
		        return commentsMap;     
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public void updateChangeStatusComments(String changeid,String stageid,String statusid,String userid,String comments)throws Exception
	{
		cmQUtil.updateStatusComments(changeid, stageid, statusid, userid, comments);
	}
	
	
	/**
	 * Values are display names, not ids. Missing technician, urgency and change type ids map to
	 * null rather than to an empty string.
	 */
	public HashMap<String, String> getCalendarChangeDetails(Long changeId,Long userId) throws Exception
	{
		logger.log(Level.FINER,"getcalendarchangedetails() changeid::" + changeId + " uid::" + userId);
		HashMap<String, String> calVals = new HashMap<String, String>(9);
		DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
		Row aVal = changeDO.getRow("ChangeDetails");
		calVals.put("TITLE", (String)aVal.get("TITLE"));
		calVals.put("WFSTAGEID", ChangeAdminUtil.getInstance().getStageDisplayName((Long)aVal.get("WFSTAGEID"), true));
		calVals.put("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusDisplayName((Long)aVal.get("WFSTATUSID"), true));
		calVals.put("SITE", SDUtil.getSiteName((Long)aVal.get("SITEID"), "NA"));
		calVals.put("GROUP", QueueUtil.getInstance().getQueueName((Long)aVal.get("GROUPID"), (Long)aVal.get("SITEID")));
		
		Long tech = (Long)aVal.get("TECHNICIANID");
		if(tech != null){
			calVals.put("TECHNICIANID", (String)hdUtil.getAllTechnician().get(tech));
		}
		else{
			calVals.put("TECHNICIANID", null);
		}
    	
		calVals.put("CATEGORYID", SDUtil.getCategoryName((Long)aVal.get("CATEGORYID"), ""));
		calVals.put("SUBCATEGORYID", SDUtil.getSubCategoryName((Long)aVal.get("SUBCATEGORYID"), ""));
		calVals.put("ITEMID", SDUtil.getItemName((Long)aVal.get("ITEMID"), ""));
		calVals.put("PRIORITYID", SDUtil.getPriorityName((Long)aVal.get("PRIORITYID"), ""));
		Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
		ChangeAdminUtil cmAdmin = ChangeManagementUtil.cmAdmin;
		ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition(); 
		Long urgency = (Long)aVal.get("URGENCYID");
    	if(urgency != null)
    	{
    		calVals.put("URGENCYID", (String)urgencies.get(urgency));
    	}
    	else
    	{
    		calVals.put("URGENCYID", null);
    	}
    	Long changeType = (Long)aVal.get("CHANGETYPEID");
    	if(changeType != null)
    	{
    		calVals.put("CHANGETYPEID", (String)changeTypes.get(changeType));
    	}
    	else
    	{
    		calVals.put("CHANGETYPEID", null);
    	}
    	calVals.put("SCHEDULEDSTARTTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDSTARTTIME")));
    	calVals.put("SCHEDULEDENDTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDENDTIME")));
    	Object overDue = aVal.get("ISOVERDUE");
    	calVals.put("ISOVERDUE", (overDue == null ? null :overDue.toString()));
		calVals.put("SLAID", ChangeSLAUtil.getInstance().getName((Long)aVal.get("SLAID")));
		
		logger.log(Level.FINER,"getcalendarchangedetails() calval::" + calVals);
    	return calVals;
	}
	
	public void deleteChangeAttachment(Long attId) throws Exception
	{
		cmCQUtil.deleteChangeAttachment(attId);
	}
	
	public CVTableModelImpl getCVModelForChart(String column,String dbtype, Criteria critTime, String siteId) throws Exception
	{
		return cmQUtil.getCVModelForChart(column,dbtype, critTime, siteId);
	}
	
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception
	{
		return cmQUtil.getCVModelForChangeTypeChart(critTime, siteId);
	}
	
	public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId)
			throws Exception {
		return cmQUtil.getUnapprovedChangesforGV(crit, siteId);
	}
	
	public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception
	{
		return cmQUtil.getApprovedChangesForGV(crit, siteId);
	}

	/**
	 * The list of pre-approved change type ids is cached under "PREAPPR_CTIDS", registered against
	 * ChangeTypeDefinition. On a cache miss it is rebuilt from rows with ISPREAPPROVED = true. A
	 * type id not in that list, or a null id, gives false.
	 */
	public static boolean isChangePreApproved(Long ctID) throws Exception
        {
                logger.log(Level.FINER,"ischangepreapproved() ctid::" + ctID);
                List tableNames = new ArrayList();
                tableNames.add("ChangeTypeDefinition");
                ArrayList ctypeList = (ArrayList) SDCacheUtil.getFromCache("PREAPPR_CTIDS",tableNames,true);
                if(ctypeList == null)
                {
                        ArrayList apprCtList = new ArrayList();
                        SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
                        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
                        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
                        Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"),true,QueryConstants.EQUAL);
                        selq.setCriteria(crit);
                        DataObject daob = DataAccessUtil.getInstance().get(selq);
                        for(Iterator iter = daob.getRows("ChangeTypeDefinition");iter.hasNext(); )
                        {
                                Row row = (Row)iter.next();
                                apprCtList.add((Long)row.get("CHANGETYPEID"));
                        }
                        SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList,tableNames);
                        return apprCtList.contains(ctID);
                }
                else
                {
                         logger.log(Level.FINER,"ischangepreapproved() list::" + ctypeList);
                         return ctypeList.contains(ctID);
                }
        }	
	
	
	
	/**
	 * Pre-approval is decided by the change's type, not by the change itself.
	 */
	public boolean isGivenChangePreApproved(Long changeId) throws Exception
	{
		DataObject chgDO = getChangeDetailsFromThreadLocal(changeId);
    	Long changeTypeID = (Long)chgDO.getFirstValue("ChangeDetails", "CHANGETYPEID");
    	return isChangePreApproved(changeTypeID);
	}
	
	public DataObject getChangeDO(String changeid) throws Exception
	{
		return null;
	}
	
	public void updateChangeDetails(DataObject doObj, HttpServletRequest request)
	{
		
	}
	
	public String checkForUser(final Long userId, final String user, String siteId) throws Exception
	{
		return WorkOrderUtil.getInstance().checkForUser(userId, user);
	}
	
	public HashMap getChangeCountForTech(Long techId,long startTime,long endTime) throws Exception{
		return cmQUtil.getChangeCountForTech(techId, startTime,endTime);
	}
	
	
	/**
	 * Looks up the report column whose display key is "sdp.admin.change.stage" and whose column
	 * name is DISPLAYNAME. Its COLUMN_ID is returned as a string.
	 */
	public String getStageId_Report() throws Exception
	{
		Criteria crit =new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.admin.change.stage",QueryConstants.EQUAL);
	    crit=crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"DISPLAYNAME",QueryConstants.EQUAL));	  
	    DataObject dataObject = DataAccess.get("ReportColumnDetails",crit);
	    Row row = dataObject.getRow("ReportColumnDetails");
            logger.log(Level.FINER, "getstageid_report() row::" + row);
	    String stageId = row.get("COLUMN_ID").toString();
	    logger.log(Level.FINER, "getstageid_report() stageid::" + stageId);

	    return stageId;
	
	}
	
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception
	{
		return cmQUtil.getLatestApprovalDecisionMap(changeId);
	}

	/**
	 * Only the first occurrence is replaced. For example, replaceVariable("$a and $a", "$a", "x")
	 * returns "x and $a". An empty variable matches at index 0, so replaceVal is inserted at the
	 * start.
	 */
	public String replaceVariable(String content, String variable, String replaceVal){
		StringBuffer contentBfr = new StringBuffer(content);
		int startIx = content.indexOf(variable);
		if(startIx != -1)
		{
			int endIx = startIx + variable.length();
			contentBfr=contentBfr.replace(startIx, endIx, replaceVal);
		}
		return contentBfr.toString();
	}
	
	public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception
	{
		return cmQUtil.getTrimmedChangeDetailsForProject(changeid);
	}
	
	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception
	{
		return cmQUtil.getTrimmedChangeDetails(changeid);
	}
	
	/**
	 * If several ChangeDetails rows come back, the last one's category wins. An empty map means no
	 * row, and null means the lookup failed.
	 */
	public HashMap getCategoryForChange(String changeid)throws Exception
	{
		logger.log(Level.FINER,"getchangedetailsforactionset() changeid::" + changeid);
		try{
		HashMap map = new LinkedHashMap();
		Long cId = new Long(changeid);
		DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
		Iterator itr = obj.getRows("ChangeDetails");
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			logger.log(Level.FINER,"getchangedetailsforactionset() row::" + row);
			Long categoryId = (Long)row.get("CATEGORYID");
			String categoryName = SDUtil.getCategoryName(categoryId,"");
			map.put("catId",  categoryId );
			map.put("catName", categoryName);			
		}            			    		    
		logger.log(Level.FINE, "getcategorydetailsforchange() map::" + map);
		return map;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as the two-argument form with table alias "ChangeDetails".
	 */
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws Exception {	    
		return getSiteAndGroupRestrictionCriteriaForChange(siteId,null);
	}
	
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId,String tableAlias) throws Exception {	    
	    Credential cred = AuthenticationUtil.getUserCredential(); 
	    Criteria siteCrit = null;
	    Criteria noSiteCrit=null;
	    Criteria queuCrit = null;
		Criteria finalCrit = null;
		Criteria roleCriteria = null;
		Criteria calenderSiteCrit=null;
		Boolean isQueueRes=false;
		Boolean isSiteRes=false;
		Boolean isAssignedToHim=false;
		Boolean isAll=false;
		
		Map sites = new Hashtable();
	    if(tableAlias==null){
	    	tableAlias="ChangeDetails";
	    }    
	    	
	    // Role checks are exclusive and run in this order. ViewQueueReq wins over ViewScopedReq,
	    // which wins over ViewAssociatedSiteData. A user with none of them is treated as
	    // unrestricted (isAll).
	    if(cred.containsRole("ViewQueueReq")){
	    	isQueueRes=true;
	    	Vector vect = TechAutoAssignUtil.getInstance().getQueueForTech(cred.getUserId());
	    	queuCrit = getQueueTechCriteria(vect,tableAlias);
	    	}
	    else if(cred.containsRole("ViewScopedReq")){
	    	isAssignedToHim=true;
	   }else if(cred.containsRole("ViewAssociatedSiteData")){
		   isSiteRes=true;
	    }
	    else{
	    	isAll=true;
	    }
		
	    // For "-2" the user's site list is loaded unless the user is an SDAdmin whose roles put no
	    // restriction on them (isAll). With no mapped sites, only users holding
	    // ViewRequestsNotInAnySite get a criterion, matching changes with no site.
	    if(siteId.equals("-2")&& !(cred.containsRole("SDAdmin")&& isAll))
	    {
	        sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	        if(sites == null || sites.isEmpty())
	        {
	            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))                
	            {
	                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL);
	            }	            
	        }
	        else
	        {
	            Object siteArr[] = sites.keySet().toArray();
	            siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteArr,QueryConstants.IN);
	            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))                
	            {
	                siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL));
	            }
	            
	        }      
	    }
	    else if(!siteId.equals("") && !siteId.equals("-2") && !siteId.equals("0"))
	    {
	        if(siteId.equals("-1"))
	        {
	            siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL);
	        }
	        else
	        {
	            sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
	            if(sites == null || sites.isEmpty() || !sites.containsKey(Long.valueOf(siteId)))
	            {
	                throw new Exception("Site mentioned does not falls under the scope of technician");
	            }
	            else
	            {
	                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteId,QueryConstants.EQUAL);
	            }
	        }
	    }
		
		// roleCriteria selects the changes associated with the current user. Every restricted
		// branch below builds on it.
		roleCriteria = cmQUtil.getChangeIdsAssociatedWithUser(null, tableAlias);

		// Restricted users on "-2" get an OR, widening the result to their sites or queues plus
		// the changes associated with them. For a specific site, queue and scoped users get an AND
		// with that site, while site-restricted users get the site criterion alone.
		if(!cred.containsRole("SDAdmin") && !isAll)
		{
			if(siteId.equals("-2")){
				if(isSiteRes){	
					
					if(siteCrit!=null)
					{
						finalCrit=siteCrit.or(roleCriteria);}
					else
					{
						finalCrit=roleCriteria;	
					}
					}
				if(isQueueRes){	
					
					Criteria roleOrGroupCrit= roleCriteria.or(queuCrit);
					finalCrit=roleOrGroupCrit;
					
				}
				if(isAssignedToHim){	
					
					finalCrit=roleCriteria;
				}
			}else {
				if(isSiteRes){	
					finalCrit=siteCrit;
					}
				if(isQueueRes){	
					Criteria roleOrGroupCrit= roleCriteria.or(queuCrit);	
					if(siteCrit!=null)
					finalCrit=siteCrit.and(roleOrGroupCrit);
					else{
					finalCrit=roleOrGroupCrit;
					}
					
				}
				if(isAssignedToHim){	
				if(siteCrit != null){
					finalCrit=siteCrit.and(roleCriteria);}
				else{
					finalCrit=roleCriteria;
				     }
				}
			}
		}
		else
		{
			// unrestricted users get no criteria when all sites are requested
			if(siteId.equals("-2")||siteId.equals("0")){
				return (Criteria) null;
			}
			finalCrit=siteCrit;
		}

	logger.log(Level.SEVERE,"Criteria used in sgt"+finalCrit);
	
	return finalCrit; 

	}
	
	
	 /**
	  * Returns null when the technician has no queues, so callers must allow a null criterion.
	  */
	 public Criteria getQueueTechCriteria(Vector queue,String tableAlias)
	{
		 Criteria crit_q = null;
		 if(tableAlias==null){
		    	tableAlias="ChangeDetails";
		    }   
		    if(queue != null && queue.size()  != 0){
		    	crit_q = new  Criteria(Column.getColumn(tableAlias, "GROUPID"), queue.toArray(), QueryConstants.IN);   
		    }
		 
		    return crit_q;
	}
	 public Criteria getQueueTechCriteria(Vector queue)
	{
		 return getQueueTechCriteria(queue,null);
	}
	 
	/**
	 * Vector.remove(null) drops only the first null entry. Null is returned when the user has no
	 * site left, meaning no site filter.
	 */
	private Criteria getSiteRestrictionCriteria(Long userID) throws Exception {
	        Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
	        vec.remove(null);
                
                Criteria siteCriteria = null;
	        if(!vec.isEmpty())
	        {
	            siteCriteria = new Criteria(Column.getColumn("ChangeDetails","SITEID"), vec.toArray(), QueryConstants.IN);
	        }  
                logger.log(Level.FINE, "siteCriteria >> {0}", siteCriteria);
                return siteCriteria;
	        
	    }

}
