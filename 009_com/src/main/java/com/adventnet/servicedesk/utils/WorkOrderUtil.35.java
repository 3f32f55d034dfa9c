package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger;

    static {
        WorkOrderUtil.logger = Logger.getLogger(WorkOrderUtil.class.getName());
    }

    /**
     * Returns the id of the user to use for userName, as a string. Depending on licence and role,
     * it may create site and department mappings or a whole new requester.
     */
    public String checkForUser(Long userID, String userName, Long siteID) throws Exception  {
        Long newUserID = null;
    	try{
    		// A non-MSP install, or a call without a site, resolves the user through the
    		// two-argument lookup. When that lookup returns a different id than the one passed in,
    		// the returned user is mapped to the site and to the site's "General" department. With
    		// no site, both SITEID and DEPTID are stored as null.
    		if(!ServiceDeskUtil.getInstance().isMSPLicense() || siteID == null){
                newUserID = new Long(checkForUser(userID, userName));
                if (newUserID.longValue() != userID.longValue()) {
                    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                    Row userSite = new Row("UserSiteMapping");
                    userSite.set("USERID", newUserID);
                    userSite.set("SITEID", siteID);
                    Long deptID = null;
                    if (siteID != null) {
                        deptID = new Long(this.getUnassignedDepartmentForSite(siteID));
                    }
                    Row userDeptRow = new Row("UserDepartment");
                    userDeptRow.set("USERID", newUserID);
                    userDeptRow.set("DEPTID", deptID);
                    dataObject.addRow(userSite);
                    dataObject.addRow(userDeptRow);
                    ResourcesUtil.getInstance().add(dataObject);
                }
                return newUserID.toString();
            }
    		// Reaching this point means the install is MSP and siteID is non-null, because the
    		// branch above returns for every other case. This is why siteID.longValue() below can
    		// be called.
    		if(ServiceDeskUtil.getInstance().isMSPLicense()){
    			Long inputUserId = new Long(userID);
    			userID = MSPFactory.getMSPDeskUtil().getUserIdForUserNameSite(userID, userName, siteID);
    	    	// The site lookup found no user, but the original id has deletion properties. The
    	    	// request then keeps the anonymized user's id instead of creating a new requester.
    	    	if(userID == null && inputUserId != null) {
    	    		DataObject userDeletedDO = PIIUtil.getInstance().getUserDeletionPropertiesDOForUser(inputUserId);
    	    		if(!userDeletedDO.isEmpty()) {
    	    			logger.info("Update request created by/for an Anonymized user");
    	    			return inputUserId.toString();
    	    		}
    	    	}
        	}
    		// A requester is created only when the current user holds the AddingRequester role.
    		// Otherwise a null id falls through to the two-argument lookup at the end.
    		if(userID == null && ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester")) {
				
				RequesterDefForm reqForm = new RequesterDefForm();
				reqForm.setFullName(userName);

				String ciTypeId = (CMDBUtil.getInstance().getCITypeId((CMDBUtil
						.getInstance().getEditedCIType("Requester")))
						+ "");
				reqForm.setCiName(reqForm.getFullName());
				reqForm.setCiTypeId(ciTypeId);
				reqForm.setSite(siteID + "");
				String department;
				department = (MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(siteID.longValue()) + "");

				logger.log(Level.FINE, "addUserThroEmail:department : {0}",
						department);
				reqForm.setDeptName(department);

				DataObject addedDO = CMDBUtil.getInstance()
						.handleAddCI(reqForm);
				userID = (Long) addedDO.getFirstValue("AaaUser", "USER_ID");
				// On IT360 the new requester is also added in the console, without a login.
				if 	(ServiceDeskUtil.isIT360) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("LOGIN_ID", userName);
					hm.put("FIRST_NAME", userName);
					hm.put("ACCOUNT", MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite(siteID)));
					hm.put("SITE", SDUtil.getSiteName(siteID, null));
					hm.put("DEPARTMENT", HdServiceDeskUtil.getInstance().getDeptName(
							Long.parseLong(department)));
					hm.put("ADD_LOGIN", "false");
					logger.log(Level.FINE,
							"Creating requester via Form - INPUT HASH: " +hm);
					HdSelectQueryUtil.getInstance().handleRequesterAdditionInConsole(hm);

				}
				
    		}
			if (userID != null) {
				return userID.toString();
			}
    	}
        	catch(Exception e){
        	 logger.log(Level.SEVERE, "Exception while checkForUser ",e);
        	}
    	return checkForUser(userID, userName);
       
    }
    /**
     * Returns the site's "General" department, creating it when absent. The query is repeated
     * after the insert so that the id the database generated is returned.
     */
    public long getUnassignedDepartmentForSite(long siteID) throws Exception  {
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), (Object)siteID, 0);
        Criteria unassigned = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), (Object)"General", 0);
        siteCriteria = siteCriteria.and(unassigned);
        Long deptID = (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        if (deptID == null) {
            Row deptDefinition = new Row("DepartmentDefinition");
            deptDefinition.set("DEPTNAME", "General");
            deptDefinition.set("SITEID", (Object)siteID);
            deptDefinition.set("DEPTDESC", "Default department for new requesters who are created through EMail or LDAP import");
            DataObject deptObj = ResourcesUtil.getInstance().constructDataObject();
            deptObj.addRow(deptDefinition);
            ResourcesUtil.getInstance().add(deptObj);
            deptID = (Long)DBUtilities.getInstance().getResultObject("DepartmentDefinition", siteCriteria, "DEPTID");
        }
        return deptID;
    }
    
    public boolean canSetAsset() {
    	String canSetAsset = "true";
    	try {
    		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), (Object)"Request", 0);
    		Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), (Object)"SetAssetByDefault", 0));
    		ArrayList dependentTables = new ArrayList();
    		dependentTables.add("GlobalConfig");
    		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
    		if (!globalConfigDO.isEmpty()) {
    			final Row row1 = globalConfigDO.getRow("GlobalConfig", crit1);
    			if (row1 != null) {
    				canSetAsset = (String)row1.get("PARAMVALUE");
    			}
    		}
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	// The value is true unless the cached GlobalConfig row holds something other than "true",
    	// ignoring case. An empty cache, a missing row or an exception keeps the default "true". A
    	// null PARAMVALUE gives false.
    	return new Boolean(canSetAsset);
    }
    
    /**
     * A null or non-numeric id is caught and gives false, like an unknown site. The site map is
     * keyed by Long.
     */
    public boolean isValidSite(String siteID) {
    	try {
    		final long siteid = new Long(siteID).longValue();    		
    		Map siteMap = ServiceDeskUtil.getInstance().getAllSite();
    		logger.log(Level.FINE,"Inside isValidSite and siteMap is {0}",siteMap);
			if (!siteMap.containsKey(new Long(siteid))) {
				return false;
			}
			return true;
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return false;
    	}
    }
   
    /**
     * Returns the work order's STATUSID as a string, or null when it has no WorkOrderStates row.
     */
    public String getWorkOrderStatus(String woID) throws Exception {
    	String statusId = null;
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
    	sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    	sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    	Criteria cri = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), (Object)woID, 0);
    	sqi.setCriteria(cri);
    	DataObject dobj = DataAccessUtil.getInstance().get(sqi);
    	if (dobj.containsTable("WorkOrderStates")) {
    		statusId = dobj.getFirstValue("WorkOrderStates", "STATUSID").toString();
    	}
    	return statusId;
    	
    }
    /**
     * Returns the backup set for ownerID on a leave that covers the day of crittime. Otherwise it
     * returns ownerID itself. If several leave rows match, the first one's backup is used.
     */
    public Long getBackupTechnician(Long crittime, Long ownerID) throws Exception  {
        Long backupTechId = ownerID;
        DataObject backupDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!backupDO.isEmpty()) {
            final GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(crittime);
            final int date = gcal.get(5);
            final int month = gcal.get(2);
            final int year = gcal.get(1);
            // Normalise the time to local midnight of its day so it can equal a stored LEAVEDATE.
            // set() leaves the milliseconds from crittime in place, so the next line drops them.
            // For example, 10:15:30.250 becomes 00:00:00.250 here and 00:00:00.000 after
            // truncation.
            gcal.set(year, month, date, 0, 0, 0);
            long formatedcrittime = gcal.getTimeInMillis();
            formatedcrittime = formatedcrittime / 1000L * 1000L;
            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), (Object)formatedcrittime, 0);
            final Iterator it1 = backupDO.getRows("DateUnAvailability", cr2);
            final ArrayList leaveidList = new ArrayList();
            while (it1.hasNext()) {
                final Row tempRow = (Row)it1.next();
                leaveidList.add((Long)tempRow.getOriginalValue("LEAVEID"));
            }
            if (leaveidList.size() > 0) {
                final long[] arr = new long[leaveidList.size()];
                for (int i = 0; i < leaveidList.size(); ++i) {
                    final Long temp = (Long)leaveidList.get(i);
                    arr[i] = temp;
                }
                final Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), (Object)ownerID, 0);
                // Limits the owner's unavailability rows to the leave ids found for that day.
                final Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), (Object)arr, 8);
                final Iterator itr2 = backupDO.getRows("TechUnavailability", cr1.and(cr3));
                if (itr2.hasNext()) {
                    final Row tempRow = (Row)itr2.next();
                    backupTechId = (Long)tempRow.getOriginalValue("BACKUPTECHNICIANID");
                }
            }
        }
        return backupTechId;
    }
    public boolean isTechOnLeaveForWO(Long woID) throws Exception {
    	
    	Criteria criWo = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woID ,0);
    	DataObject wo = DataAccessUtil.getInstance().get("WorkOrder",criWo);
    	Row woRow = wo.getRow("WorkOrder", criWo);
    	Long crittime = (Long)woRow.get("DUEBYTIME");
    	// The leave day is taken from the due-by time, or from the created time when the
    	// configured behaviour is "CreatedTime".
    	String backupTechBehav = backupTechValue();    	
    	if ( backupTechBehav.equals("CreatedTime")) {
    		crittime = (Long)woRow.get("CREATEDTIME");
    	}
    	Criteria criWos = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woID ,0);
    	DataObject wos = DataAccessUtil.getInstance().get("WorkOrderStates",criWos);
    	Row wosRow = wos.getRow("WorkOrderStates",criWos);
    	Long techId = (Long)wosRow.get("OWNERID");
    	    	
    	return isTechOnLeave(techId,crittime);
    	
    }
    /**
     * True only if a TechUnavailability row for ownerID references a leave dated on the same
     * calendar day as crittime.
     */
    public boolean isTechOnLeave(Long ownerID, Long crittime) throws Exception  {
        Boolean result = false;
        DataObject leaveDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        if (!leaveDO.isEmpty()) {
            final GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTimeInMillis(crittime);
            final int date = gcal.get(5);
            final int month = gcal.get(2);
            final int year = gcal.get(1);
            // Same day normalisation as getBackupTechnician. set() keeps the old milliseconds, and
            // the next line cuts them to whole seconds before LEAVEDATE is compared for equality.
            gcal.set(year, month, date, 0, 0, 0);
            long formatedcrittime = gcal.getTimeInMillis();
            formatedcrittime = formatedcrittime / 1000L * 1000L;
            Criteria cr2 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), (Object)formatedcrittime, 0);
            final Iterator it1 = leaveDO.getRows("DateUnAvailability", cr2);
            final ArrayList leaveidList = new ArrayList();
            while (it1.hasNext()) {
                final Row tempRow = (Row)it1.next();
                leaveidList.add((Long)tempRow.getOriginalValue("LEAVEID"));
            }
            if (leaveidList.size() > 0) {
                final long[] arr = new long[leaveidList.size()];
                for (int i = 0; i < leaveidList.size(); ++i) {
                    final Long temp = (Long)leaveidList.get(i);
                    arr[i] = temp;
                }
                final Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), (Object)ownerID, 0);
                final Criteria cr3 = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), (Object)arr, 8);
                final Iterator itr2 = leaveDO.getRows("TechUnavailability", cr1.and(cr3));
                if (itr2.hasNext()) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    public HashMap getConversationDescription(String conversationID) throws Exception  {
    	HashMap conversationHash = new HashMap();
    	SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
    	String[] conversation_ID = { "CONVERSATIONID" };
    	String[] conversationDescription_ID = { "CONVERSATIONID" };
    	Join join_conversation_desc = new Join("Conversation", "ConversationDescription", conversation_ID, conversationDescription_ID, 2);
    	conversationDetailsSQL.addJoin(join_conversation_desc);
    	String[] conversationHistory_ID = { "CONVERSATIONID" };
    	Join join_conversation_History = new Join("Conversation", "ConversationHistory", conversation_ID, conversationHistory_ID, 1);
    	conversationDetailsSQL.addJoin(join_conversation_History);
    	conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
    	conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
    	conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationHistory", "*"));
        Join convRecipiJoin = new Join("Conversation","ConversationRecipients",new String[]{"CONVERSATIONID"},new String[]{"CONVERSATIONID"},1);
        conversationDetailsSQL.addJoin(convRecipiJoin);
        conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));
    	Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), (Object)conversationID, 0);
    	conversationDetailsSQL.setCriteria(criteria);
    	DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
    	Long woID = null;
    	if (!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")) {
    		woID = (Long) conversationDO.getFirstValue("Conversation","WORKORDERID");
    	}
    	// A description stored as an attachment replaces DESCRIPTION, after HTML cleaning, in the
    	// fetched DataObject only. No persistence call follows in this method. An empty attachment
    	// keeps the stored text, and only the first description row is checked.
    	if (conversationDO.containsTable("ConversationDescription")) {// No I18N
            Iterator rowItr = conversationDO.getRows("ConversationDescription");// No I18N
            Row tmpRow = (Row) rowItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");// No I18N
            if(attachID != null)
                {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if(content.length() > 0)
                {
                        content = StringUtil.getInstance().getCleanHTML(content);
                        tmpRow.set("DESCRIPTION",(Object)content);// No I18N
                        conversationDO.updateRow(tmpRow);
                    }
                }
        }
    	
    	if (!conversationDO.isEmpty() && conversationDO.containsTable("ConversationDescription")) {
    		conversationHash.put("DESCRIPTION", (String) conversationDO.getFirstValue("ConversationDescription","DESCRIPTION"));
    		// DESC is the description passed through replaceCloseKeyForTech. woID stays null when
    		// no Conversation row was found.
    		conversationHash.put("DESC", replaceCloseKeyForTech((String) conversationDO.getFirstValue("ConversationDescription","DESCRIPTION"), woID));
    	}
    	if (!conversationDO.isEmpty() && conversationDO.containsTable("ConversationHistory")) {
    		conversationHash.put("HISTORY_OWNER",HdServiceDeskUtil.getInstance().getUserName((Long) conversationDO.getFirstValue("ConversationHistory", "OPERATIONOWNERID")));
    		conversationHash.put("HISTORY_TIME",(Long) conversationDO.getFirstValue("ConversationHistory", "OPERATIONTIME"));
    		// HISTORY_PARENT_WOID is read from the history row's DESCRIPTION column.
    		conversationHash.put("HISTORY_PARENT_WOID",(String) conversationDO.getFirstValue("ConversationHistory", "DESCRIPTION"));
    		conversationHash.put("IS_HISTORY_AVAILABLE",true);
    	}
    	if(!conversationDO.isEmpty() && conversationDO.containsTable("ConversationRecipients")){
                Iterator it = conversationDO.getRows("ConversationRecipients");
        String toAddress = null;
        String ccAddress = null;
        // TO and CC recipients are each joined with commas. For example, TO rows "a" and "b" give
        // "a,b". BCC and untyped rows are skipped. A key is added only when at least one recipient
        // of that type exists.
        while(it.hasNext()){
            Row row = (Row)it.next();
            String type = (String)row.get("TO_CC_BCC");
            String mailID = (String)row.get("RECIPIENT_EMAIL");
            if(type!=null && type.equals("TO")){
                if(toAddress!=null)
                    {
                        toAddress = toAddress+","+mailID;
                    }
                else
                    {
                        toAddress = mailID;
                    }
            }
            else if(type!=null && type.equals("CC")){
                if(ccAddress!=null)
                    {
                        ccAddress = ccAddress+","+mailID;
                    }
                else
                    {
                        ccAddress = mailID;
                    }
            }
                }
        if(toAddress!=null)
            {
                conversationHash.put("TOADDRESS",toAddress);
            }
        if(ccAddress!=null)
            {
                conversationHash.put("CCADDRESS",ccAddress);
            }	    	
	}
    	if (!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")) {
    		conversationHash.put("TITLE",replaceCloseKeyForTech((String) conversationDO.getFirstValue("Conversation","TITLE"), woID));
    		// conversationID must be numeric here, because parsing it as a Long throws otherwise.
    		// The attachment map is added only when it is non-empty.
    		Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", new Long(conversationID));
    		if(attDetails.size() > 0)
    			conversationHash.put("CONATTDETAILS", attDetails);
    	}

    	return conversationHash;
    }
    
    public DataObject addConversationEntries(HashMap conversationDetails) throws Exception  {
    	return ConversationUtil.getInstance().addConversationEntries(conversationDetails);
    }
    
    public void deleteConversationAttachments(Long conversationID) throws Exception  {
    	ConversationUtil.getInstance().deleteConversationAttachments(conversationID);
    }
    
    /**
     * Builds a new-request form from a conversation's title, description, requester and
     * description attachment.
     */
    public WorkOrderForm setConversationDetailsToWorkOrderForm(Long conversationID) throws Exception  {
    	WorkOrderForm wof = new WorkOrderForm();
    	HashMap conversationDetailsMap = getConversationDetailsForID(conversationID);
    	wof.setTitle((String)conversationDetailsMap.get("TITLE"));
    	wof.setDescription((String)conversationDetailsMap.get("DESCRIPTION"));
    	wof.setReqID((String)conversationDetailsMap.get("REQUESTERID"));
    	wof.setReqName((String)conversationDetailsMap.get("REQUESTERNAME"));
    	wof.setAttachmentid((Long)conversationDetailsMap.get("ATTACHMENTID"));
    	return wof;
    }
    
    private HashMap getConversationDetailsForID(Long conversationID) throws Exception  {
    	HashMap conversationHash = new HashMap();
    	SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
    	String[] conversation_ID = { "CONVERSATIONID" };
    	String[] conversationDescription_ID = { "CONVERSATIONID" };
    	Join join_conversation_desc = new Join("Conversation", "ConversationDescription", conversation_ID, conversationDescription_ID, 2);
    	conversationDetailsSQL.addJoin(join_conversation_desc);
    	conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
    	conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
    	Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), (Object)conversationID, 0);
    	conversationDetailsSQL.setCriteria(criteria);
    	DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
    	
    	if (!conversationDO.isEmpty() && conversationDO.containsTable("ConversationDescription")) {
    		conversationHash.put("DESCRIPTION", (String) conversationDO.getFirstValue("ConversationDescription","DESCRIPTION"));
    		conversationHash.put("ATTACHMENTID", (Long) conversationDO.getFirstValue("ConversationDescription","ATTACHMENTID"));
    	}
    	Row conversationRow = conversationDO.getFirstRow("Conversation");
    	Long createdTime = (Long) conversationRow.get("CREATEDTIME");
        Long userID = (Long) conversationRow.get("REQUESTERID");
        String userName = sdUtil.getUserName(userID);
    	// REQUESTERID is kept as a string because the form's setReqID takes a String.
    	conversationHash.put("REQUESTERID", userID.toString());
    	conversationHash.put("REQUESTERNAME", userName);
    	conversationHash.put("CREATEDTIME", createdTime);
    	conversationHash.put("CONVERSATIONID", conversationID);
    	conversationHash.put("TITLE", conversationRow.get("TITLE"));
    	Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", conversationID);
		// HASATTACHMENTS is set only when attachments exist. Callers see it absent, not false,
		// otherwise.
		if(attDetails.size() > 0){
			conversationHash.put("CONATTDETAILS", attDetails);
			conversationHash.put("HASATTACHMENTS", true);
		}
    	
    	return conversationHash;
    }
    
    public void deleteConversationDetails(Long conversationID) throws Exception  {
    	ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), (Object)conversationID, 0));
    	
    }
}
