package com.adventnet.servicedesk.change;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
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
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The static helpers start as null and are used without checks. They must be assigned before any
 * method that reaches them runs.
 */
public class ChangeManagementUtil {
	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	public static ServiceDeskUtil serviceDeskUtil = null;
	public static NotificationFactory notifFac = null;
	public static NotificationUtil nUtil = null;
	public static HdServiceDeskUtil hdUtil = null;
	public static CMQueryUtil cmQUtil = null;
	public static CMCrossQueryUtil cmCQUtil = null;
	
	
	/*
     * Fills roleToUserMap with the notification addresses of the users holding each role to notify
     */
    private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap,ArrayList<Long> notifyRoles) throws Exception{
    	logger.log(Level.FINER, "addcusers() chgdo::"+chgDo +" changeid::"+changeID+" addresstable::"+roleToUserMap+" notifyRoles : "+notifyRoles);
        ReadOnlyMap idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
        Long chgIdL = new Long(changeID);
        // The thread-local details take the place of the chgDo argument. The query below runs only
        // when that lookup returns null.
        chgDo =getChangeDetailsFromThreadLocal(chgIdL);
		if(chgDo==null){
    		chgDo = cmQUtil.getCmCoCrDO(chgIdL);
    	}
        Row vals = chgDo.getRow("ChangeDetails");
        // Every role in notifyRoles must have a name in idVsName and an inner map already present
        // in roleToUserMap. The casts and puts below depend on both.
        for(int i=0; i < notifyRoles.size(); i++){
        	Long userId =null;
        	String toaddress = null;
        	Long notifyto = notifyRoles.get(i);
        	if(((String)idVsName.get(notifyto)).equals("ChangeManager")){
        		userId = (Long) vals.get("CHANGEMANAGERID");	        		
	        }		        
	        else if(((String)idVsName.get(notifyto)).equals("ChangeOwner")){
	            userId = (Long) vals.get("TECHNICIANID");
	        }	        
	        else if(((String)idVsName.get(new Long(notifyto))).equals("ChangeRequester")){
	            userId = (Long) vals.get("INITIATORID");
	        }
	        else if(((String)idVsName.get(notifyto)).equals("CAB")){
	        	SelectQuery sq2 = new SelectQueryImpl(new Table("ChangeToCAB"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID"));
				Criteria cri2 = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeID, 0);
				sq2.setCriteria(cri2);
				logger.log(Level.FINER,"getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sq2));
				DataObject dObj2 = DataAccessUtil.getInstance().get(sq2);
	        	Iterator<Row> cabRows =  dObj2.getRows("ChangeToCAB");
	        	while(cabRows.hasNext()) {
	        		toaddress = null;
	        		Row cr = cabRows.next();
	        		Long cabUsr =  (Long) cr.get("USERID");
	        		if(cabUsr !=null) {
        				toaddress=notifFac.getNotifyToAddress(cabUsr,"E-Mail");
	        			LinkedHashMap innerMap = roleToUserMap.get(notifyto);
        	            innerMap.put(cabUsr.toString(),toaddress);			
	        		}
	        	}
	        
	        }
	        if(userId !=null){
	        	
	        	toaddress=notifFac.getNotifyToAddress(userId,"E-Mail");
	            LinkedHashMap innerMap = roleToUserMap.get(notifyto);
	            // Keys are user ids as strings and values are the E-Mail notify address, which may
	            // be null or blank. The caller filters those out.
	            innerMap.put(userId.toString(),toaddress);
				
	        }
	    }
        
    }
    
    public void updateNonLoginKeyDetails(Long changeID,Long userID,String authkey) throws Exception {
		cmQUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
    }

    /*
	 * Update the Status Change notification 
	 */
	public LinkedHashMap updateChangeStatusNotification(String changeID,String stageID,String statusID,String comments, Long actionTakenBy)throws Exception{
		logger.log(Level.FINER,"updatechangestatusnotification() changeid::"+changeID +" stageid::"+stageID+" statusid::"+statusID+" comments::"+comments);
		LinkedHashMap resultMap = new LinkedHashMap();
		Hashtable templateDetails = null;
		LinkedHashMap successMap = new LinkedHashMap();
		LinkedHashMap failureMap = new LinkedHashMap();
		boolean hasNonLogin = true;
		boolean isDuplicate = false;
		String toAddresses="";
		String subject="";
		String content="";
		
		// The template is first built for user "-1" only to read the hasNonLogin flag. When it is
		// true, each user gets a template built with their own id and a separate mail; otherwise
		// one mail goes to all collected addresses.
		templateDetails = cmAdmin.getNotificationTemplateDetails(stageID,statusID,changeID,"-1",comments,actionTakenBy);
		if(!"true".equals((String)templateDetails.get("hasNonLogin"))){
			hasNonLogin=false;
		}

		ReadOnlyMap roleIdVsDisplayName = cmAdmin.getRoleIdVsDisplayName();
		
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = getToAddress(changeID,stageID,statusID);
		
		//Adding the notification feature to all users config
        Iterator iter1 = roleToUserMap.keySet().iterator();
        ArrayList<String> usersList = new ArrayList<String>();
        Long notId =null;
        String notifyType ="Change_Status";
        while(iter1.hasNext())
        {
        	String messageId=null;
        	ArrayList successList = new ArrayList();
        	ArrayList failureList = new ArrayList();
        	Long roleId = (Long)iter1.next();
        	LinkedHashMap userToAddressMap = roleToUserMap.get(roleId);
        	if(userToAddressMap != null && !userToAddressMap.isEmpty()) {
        		Iterator iter2 = userToAddressMap.keySet().iterator();
        		while(iter2.hasNext())
                {
        			isDuplicate = false;
        			String userId = (String)iter2.next();
	        		// usersList spans all roles, so a user holding several roles is mailed at most
	        		// once. The later roles still list that user under their own display name.
	        		if(usersList.contains(userId)){
	        			isDuplicate = true;
	        		}
        			String toAddress="";
	        		notId =null;
	        		if( (String)userToAddressMap.get(userId) != null) {
	        			toAddress =(String) userToAddressMap.get(userId);
	        		}
	        		// A blank or missing address leaves notId null, so the user is reported as a
	        		// failure for this role.
	        		if(toAddress != null && !toAddress.trim().equals("")) {
	        			usersList.add(userId);
	        			if(hasNonLogin && !isDuplicate){
		        			templateDetails = cmAdmin.getNotificationTemplateDetails(stageID,statusID,changeID,userId,comments, actionTakenBy);
		            		logger.log(Level.FINER,"updatechangestatusnotification() tempdet::"+templateDetails);
		            		subject="";
		            		content="";
		        			if(templateDetails.get("subject")!=null){
		        				subject=(String)templateDetails.get("subject");
		        				}
		        			if(templateDetails.get("content")!=null){
		        				content=(String)templateDetails.get("content");
		        			}
		        			// When both subject and content are empty nothing is sent, notId stays
		        			// null and the user counts as a failure.
		        			if(!(subject.equals("") && content.equals(""))){
		        				notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeID), toAddress, subject, content, new Long("1"), null, notifyType,"Change");
			        			logger.log(Level.FINER,"updatechangestatusnotification() notid::"+notId);	
		        				
		        			}
		        		}
		        		else{
		        			// Zero marks the user as a provisional success. The real send happens
		        			// once after the loop, and a failure there moves these users to
		        			// failureMap.
		        			notId=0l;
		        			if(!isDuplicate){
		        				if(toAddresses.equals("")){
			        				toAddresses=toAddress;
			        			}
			        			else{
			        				toAddresses = toAddresses+","+toAddress;
			        			}
		        			}
		        			
		        		}
	        		}
	        		
	        		 if(notId == null){
	        			 failureList.add(serviceDeskUtil.getUserName(new Long(userId)));
	        		 }
	        		 else{
	        		 	successList.add(serviceDeskUtil.getUserName(new Long(userId)));
	        		 }
                } //while
        		if(failureList.size() > 0){
             	   failureMap.put(roleIdVsDisplayName.get(roleId), failureList);
	            }
	            if(successList.size() > 0){
	            	successMap.put(roleIdVsDisplayName.get(roleId), successList);	            		 
	            }			
        	}
	        else{
	        	// A role that resolved to no users is still reported, with a null list instead of
	        	// names.
	        	failureMap.put(roleIdVsDisplayName.get(roleId), null);
	        }	        			        
        }//while
        // Only reached when the template carries no per-user content, so the loop never replaced
        // templateDetails and it still holds the first template built with user "-1". One shared
        // mail goes to the comma-joined list, and only if at least one address was collected.
        if(!hasNonLogin){
			if(templateDetails.get("subject")!=null){
				subject=(String)templateDetails.get("subject");
				}
			if(templateDetails.get("content")!=null){
				content=(String)templateDetails.get("content");
			}
			if(!(subject.equals("") && content.equals("")) && !"".equals(toAddresses)){
				notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeID), toAddresses, subject, content, new Long("1"), null, notifyType,"Change");
    			// The combined send failed, so every user marked successful is moved to failure.
    			// Roles in both maps get their success names appended, and roles only in
    			// successMap are moved whole. Example: failure {A:[u1]}, success {A:[u2], B:[u3]}
    			// gives failure {A:[u1,u2], B:[u3]} and an empty success map.
    			if(notId == null){
    				Iterator roleIter = failureMap.keySet().iterator();
    				while(roleIter.hasNext()) {
    					String roleID = (String)roleIter.next();
    					if(failureMap.get(roleID) != null && successMap.get(roleID) != null) {
    						ArrayList users = (ArrayList)failureMap.get(roleID);
    						users.addAll((ArrayList)successMap.get(roleID));
    					}
    				}
    				successMap.keySet().removeAll(failureMap.keySet());
    				failureMap.putAll(successMap);
    				successMap.clear();
    			}
			}
		}
		Long statusIDL = new Long(statusID);
        Long stageIDL = new Long(stageID);
        boolean isCompl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Completed"));
        boolean isCncl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Canceled"));
        // Closing notifications go out only when the stage is Close and the status is Completed or
        // Canceled within that stage.
        if(stageIDL.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && (isCompl || isCncl)){
        	notifySplUsersOnCompletion(new Long(changeID));
            ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(new Long(changeID), "Notify_Project_onChange_Closed_Cancelled_Rejected");
        }
       
        resultMap.put("successMap", successMap);
        resultMap.put("failureMap", failureMap); 

		return resultMap;
	}
	
    /**
     * Notify the users configured for the ChangeClosed notification once the change is closed
     *
     * @param changeID Long 
     */
    private void notifySplUsersOnCompletion(Long changeID) throws Exception{
    	ArrayList<Long> clsTechUsers=new ArrayList<>();
    	
    	if(nUtil.isNotificationEnabled("ChangeClosed")){
    		clsTechUsers = cmQUtil.getUsersToBeNotified("ChangeClosed");
    	}
        
        if(clsTechUsers!=null && clsTechUsers.size()!=0){
            logger.log(Level.FINE,"addChange(): Notify Close Tech users "+Arrays.asList(clsTechUsers));
            DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
            cmUtil.notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);
        }
        
    }
	
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception{
		return cmQUtil.getApprovedUnApprovedCntSQL(userID, identifier);
	}
	
	public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier)throws Exception{
		return  cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(identifier);
	}
	
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception{
		  return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
	}
	
	/**
	 * A null stageID returns comments for every stage of the change. Keys are 0, 1, 2… in row
	 * order. Any failure, including a status id missing from the status definitions, is printed
	 * and null is returned instead of a partial map.
	 */
	public LinkedHashMap getStatusCommentsForStage(String changeID,String stageID,Long userID)throws Exception{
		try {
			logger.log(Level.FINER,"getstatuscommentsforstage() changeid::"+changeID +" stageid::"+stageID+" userID::"+userID);
			Long changeIdL = Long.parseLong(changeID);
			Long stageIDL =null;
			if(stageID != null) {
			stageIDL = Long.parseLong(stageID);
			}
			DataObject dataObject = cmQUtil.getStatusCommentsDO(true, changeIdL, stageIDL);
			LinkedHashMap commentsMap = new LinkedHashMap();
			LinkedHashMap innerMap = new LinkedHashMap();
			Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeID, 0);
			if(stageID != null) {
			cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), stageID, 0));
			}
			logger.log(Level.FINER,"getstatuscommentsforstage() cri::"+cri);
			Iterator itr = dataObject.getRows("ChangeStatusComments",cri);
			int count =0;
			while(itr.hasNext()) {
				// Each new count is never yet a key, so every row gets its own inner map.
				if(commentsMap.get(count)==null){
					innerMap = new LinkedHashMap();
					}
				Row row = (Row) itr.next();
				if(row.get("COMMENTS")==null) {
					innerMap.put("comments",null);
				}
				else {
					innerMap.put("comments",row.get("COMMENTS").toString());
				}
				Long statusid = (Long) row.get("WFSTATUSID");
				ReadOnlyMap statusmap = cmAdmin.getAllStatusDefinition();
				Long stageid = (Long)row.get("WFSTAGEID");
				innerMap.put("stageid",stageid);
				innerMap.put("statusname",statusmap.get(statusid).toString());
				innerMap.put("commentedby",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")));
				innerMap.put("commentedon",getTimeAsString(userID, (Long)row.get("COMMENTEDON")));
				commentsMap.put(count, innerMap);
				count++;
			}
			logger.log(Level.FINER, "getstatuscommentsforstage() map::"+commentsMap);
			return commentsMap;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	return null;	
	}
	
	public void updateChangeStatusComments(String changeID,String stageID,String statusID, String userID, String comments) throws Exception {
		cmQUtil.updateStatusComments(changeID, stageID, statusID, userID, comments);
	}
	
	/**
	 * Ids are replaced by display names while keeping the column names as keys. An unset
	 * technician, urgency or change type is stored as an explicit null.
	 */
	public HashMap<String, String> getCalendarChangeDetails(Long changeId, Long userId) throws Exception {
	    logger.log(Level.FINER, "getcalendarchangedetails() changeid::"+changeId +" uid::"+userId);
	    HashMap<String, String> calVals = new HashMap<String, String>(9);
	    DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
	    Row aVal = changeDO.getRow("ChangeDetails");
	    calVals.put("TITLE", (String)aVal.get("TITLE"));
	    calVals.put("WFSTAGEID", ChangeAdminUtil.getInstance().getStageDisplayName((Long)aVal.get("WFSTAGEID"), true));
	    calVals.put("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusDisplayName((Long)aVal.get("WFSTATUSID"), true));
	    calVals.put("SITE", SDUtil.getSiteName((Long)aVal.get("SITEID"), "NA"));
	    calVals.put("GROUP", QueueUtil.getInstance().getQueueName((Long)aVal.get("GROUPID"), (Long)aVal.get("SITEID")));
	    Long tech = (Long)aVal.get("TECHNICIANID");
	    if(tech != null) {
	        calVals.put("TECHNICIANID", (String)hdUtil.getAllTechnician().get(tech));
	    }
	    else {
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
	    if(urgency != null) {
	        calVals.put("URGENCYID", (String)urgencies.get(urgency));
	    }
	    else {
	        calVals.put("URGENCYID", null);
	    }
	    Long changeType = (Long)aVal.get("CHANGETYPEID");
	    if(changeType != null) {
	        calVals.put("CHANGETYPEID", (String)changeTypes.get(changeType));
	    }
	    else {
	        calVals.put("CHANGETYPEID", null);
	    }
	    calVals.put("SCHEDULEDSTARTTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDSTARTTIME")));
	    calVals.put("SCHEDULEDENDTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDENDTIME")));
	    Object overDue = aVal.get("ISOVERDUE");
	    calVals.put("ISOVERDUE", overDue == null ? null : overDue.toString());
	    calVals.put("SLAID", ChangeSLAUtil.getInstance().getName((Long)aVal.get("SLAID")));
	    logger.log(Level.FINER, "getcalendarchangedetails() calval::"+calVals);
	    return calVals;
	}
    
    /**
     * Deletes the change attachment.
     * @param attId
     * @throws Exception
     */
    public void deleteChangeAttachment(Long attId) throws Exception {
    	cmCQUtil.deleteChangeAttachment(attId);
    }
    
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {
        return cmQUtil.getCVModelForChart(mod, type, critTime, siteId);
    }
    
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
		return cmQUtil.getCVModelForChangeTypeChart(critTime, siteId);
	}
	
	public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId) throws Exception {
	    return cmQUtil.getUnapprovedChangesforGV(crit, siteId);
	}
	
	public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception {
	    return cmQUtil.getApprovedChangesForGV(crit, siteId);
	}
	
	/**
	 * Only pre-approved type ids are collected, so list membership is the answer. On a cache miss
	 * the list is queried and stored under PREAPPR_CTIDS against the ChangeTypeDefinition table.
	 */
	public static boolean isChangePreApproved(Long ctID) throws Exception {
	    logger.log(Level.FINER, "ischangepreapproved() ctid::"+ctID);
	    List tableNames = new ArrayList();
	    tableNames.add("ChangeTypeDefinition");
	    ArrayList ctypeList = (ArrayList)SDCacheUtil.getFromCache("PREAPPR_CTIDS", tableNames, true);
	    if (ctypeList == null){
	    	ArrayList apprCtList= new ArrayList();
	        SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
	        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
	        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
			Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition","ISPREAPPROVED"),true, 0);
	        selq.setCriteria(crit);
	        DataObject daob = DataAccessUtil.getInstance().get(selq);
	        Iterator iter = daob.getRows("ChangeTypeDefinition");
	        while (iter.hasNext()) {
	        	Row row = (Row) iter.next();
	        	apprCtList.add((Long)row.get("CHANGETYPEID"));
	        }
	        SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList, tableNames);
	        return apprCtList.contains(ctID);
	    }else {
	    	logger.log(Level.FINER, "ischangepreapproved() list::"+ctypeList);
	    	return ctypeList.contains(ctID);
	    }
	}
	
	/**
	 * The change must be available through the thread-local lookup. A null result there throws
	 * before the type is read.
	 */
	public boolean isGivenChangePreApproved(Long changeId) throws Exception {
	    DataObject chgDO = getChangeDetailsFromThreadLocal(changeId);
	    Long changeTypeID = (Long)chgDO.getFirstValue("ChangeDetails", "CHANGETYPEID");
	    return isChangePreApproved(changeTypeID);
	
	}
	
	public DataObject getChangeDO(String changeId) throws Exception {
		  DataObject dataObject = null;
		  return dataObject;
	}

	public void updateChangeDetails(DataObject doObj, HttpServletRequest request){
	    
	    }

	 public String checkForUser(Long userID, String userName, String sitestr) throws Exception {
			String returnVal = WorkOrderUtil.getInstance().checkForUser(userID,userName);
			return returnVal;
		}
	public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception {
	    return cmQUtil.getChangeCountForTech(techId, startTime, endTime);
	}
	 
	/**
	 * display name --  sdp.admin.change.stage .. to cross check and get the strid is stageid.
	 * database table name -- ReportColumnDetails
	 * @throws Exception
	 */
	public String getStageId_Report() throws Exception{
		
		Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.admin.change.stage", 0);
		crit=  crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "DISPLAYNAME", 0));
		DataObject dataObject= DataAccessUtil.getInstance().get("ReportColumnDetails", crit);
		Row row = dataObject.getRow("ReportColumnDetails");
		logger.log(Level.FINER, "getstageid_report() row::"+row);
		String stageId = row.get("COLUMN_ID").toString();
		logger.log(Level.FINER, "getstageid_report() stageid::"+stageId);
		
		return stageId;
	 }
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {
		return cmQUtil.getLatestApprovalDecisionMap(changeId);
	}
	/**
	 * <p>It replaces a string variable with a specified value
	 * within a message string</p>
	 * @param content the message string
	 * @param variable the string variable to be replaced
	 * @param replaceVal the replace value
	 * @return The message string with the string variable replaced by its value.
	 */
	public String replaceVariable(String content,String variable,String replaceVal){
	    StringBuffer contentBfr = new StringBuffer(content);
	    int startIx = content.indexOf(variable);
	    if(startIx != -1){
	        int endIx = startIx+variable.length();
	        contentBfr = contentBfr.replace(startIx,endIx,replaceVal);
	    }
	    return contentBfr.toString();
	}

	public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception{
		return cmQUtil.getTrimmedChangeDetailsForProject(changeid);
	}
}
