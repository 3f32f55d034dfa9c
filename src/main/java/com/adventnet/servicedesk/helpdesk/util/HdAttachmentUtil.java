/*
 * Links stored file attachments to records of many modules (requests, resolutions, problems,
 * changes, assessments, conversations, notifications, projects, milestones, tasks and chats). It
 * also keeps attachment flags and copies in step with those links. A module name string drives two
 * parallel dispatches: addModuleJoins picks the link table to join to SDeskAttachment and filter
 * by record id, and addModuleRow picks the link row to append to a DataObject for a newly stored
 * attachment. The update methods set a HASATTACHMENT column after attachments change.
 * copyAttachments reads one record's attachments through AttachmentUtil, registers them for
 * another record and then copies the files; copyResolutionToLinkedRequests runs it for each linked
 * request, and readHistoryFiles loads an HTML history fragment from the attachment folder tree,
 * returning nothing for paths that resolve outside the request's folder.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module-specific attachment helper behind AttachmentUtilInterface, normally reached through the
 * shared instance from getInstance.
 */
public class HdAttachmentUtil implements AttachmentUtilInterface {

/**
 * Shared instance; stays null until the first getInstance call creates it.
 */
public static HdAttachmentUtil util=null;
public static Logger logger = Logger.getLogger(HdAttachmentUtil.class.getName());
/**
 * Module name for request resolution attachments, used as a branch key in both dispatch methods
 * and as the source and target module when resolutions are copied.
 */
public static final String WORESOLUTION= "WOResolution";

public  HdAttachmentUtil() throws Exception{
    logger.log(Level.INFO," HdAttachmentUtil ");
} 
 /**
  * Creates the instance on the first call and returns that same object on every later call.
  */
 public static HdAttachmentUtil getInstance() throws Exception{
	if(util==null) {
		util = new HdAttachmentUtil();
	}
	return util;
  }
  /**
   * Adds an inner join from SDeskAttachment to the module's link table and sets an equality
   * criteria on that table's owner id column, so only attachments of record modID are returned.
   * setCriteria replaces any criteria the query already had. An unknown module name returns sql
   * unchanged, and "Chat" returns a different query, so callers must use the returned value.
   * moduleName must not be null.
   */
  public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID){
		Join join = null;
		if (moduleName.equals("Solutions")){
			join = new Join("SDeskAttachment","SolutionsAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("SolutionsAttachment","SOLUTIONID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("Request")){
			join = new Join("SDeskAttachment","WorkOrderAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("WorkOrderAttachment","WORKORDERID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals(WORESOLUTION)){
			 join = new Join("SDeskAttachment","WoResolutionAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			 sql.setCriteria(new Criteria(Column.getColumn("WoResolutionAttachment","WORKORDERID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("ArcRequest")){
			join = new Join("SDeskAttachment","Arc_WorkOrderAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderAttachment","WORKORDERID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("ArcConversation")){
			join = new Join("SDeskAttachment","Arc_Conv_Attachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("Arc_Conv_Attachment","CONVERSATIONID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("ArcNotification")){
			join = new Join("SDeskAttachment","Arc_Notify_Attachments",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("Arc_Notify_Attachments","NOTIFICATIONID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("SRequest")){
			join = new Join("SDeskAttachment","SWorkOrderAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("SWorkOrderAttachment","WORKORDERID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("Problem")){
			join = new Join("SDeskAttachment","ProblemFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ProblemFileAttachment","PROBLEMID"),modID,QueryConstants.EQUAL);
			// Plain "Problem" and "Change" match only rows whose MODULE is GENERAL, so attachments
			// stored under a sub-section such as ATTACH are not returned for the plain name.
			Criteria crit1 = new Criteria(Column.getColumn("ProblemFileAttachment","MODULE"),"GENERAL",QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}else if (moduleName.equals("Change")){
			join = new Join("SDeskAttachment","ChangeFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment","CHANGEID"),modID,QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("ChangeFileAttachment","MODULE"),"GENERAL",QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));			
		}else if (moduleName.equals("ChangeAssess")){
			join = new Join("SDeskAttachment","AssessmentFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("AssessmentFileAttachment","ASSESSMENTID"),modID,QueryConstants.EQUAL));			
		}else if (moduleName.equals("Change_Attach")){
			join = new Join("SDeskAttachment","ChangeFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment","CHANGEID"),modID,QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("ChangeFileAttachment","MODULE"),"ATTACH",QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));			
		}else if (moduleName.equals("Problem_Attach")){
			join = new Join("SDeskAttachment","ProblemFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ProblemFileAttachment","PROBLEMID"),modID,QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("ProblemFileAttachment","MODULE"),"ATTACH",QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}else if (moduleName.equals("Conversation")){
			join = new Join("SDeskAttachment","ConversationAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ConversationAttachment","CONVERSATIONID"),modID,QueryConstants.EQUAL));
		}else if (moduleName.equals("Notification")){
			join = new Join("SDeskAttachment","Notify_Attachments",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("Notify_Attachments","NOTIFICATIONID"),modID,QueryConstants.EQUAL));
		}
		else if (moduleName.equals("Project")){
			join = new Join("SDeskAttachment","ProjectAttachments",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ProjectAttachments","PROJECTID"),modID,QueryConstants.EQUAL));
		}
		else if (moduleName.equals("MileStone")){
			join = new Join("SDeskAttachment","MileStoneAttachments",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("MileStoneAttachments","MILESTONEID"),modID,QueryConstants.EQUAL));
		}
		else if (moduleName.equals("Task")){
			join = new Join("SDeskAttachment","TaskAttachments",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("TaskAttachments","TASKID"),modID,QueryConstants.EQUAL));
		}
		else if (moduleName.startsWith("Change_")){
			String submodule = moduleName.replace("Change_","");
			join = new Join("SDeskAttachment","ChangeFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment","CHANGEID"),modID,QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("ChangeFileAttachment","MODULE"),submodule,QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		else if (moduleName.startsWith("Problem_")){
			// Same scheme for problems: "Problem_ROOTCAUSE" filters on MODULE "ROOTCAUSE".
			String submodule  =  moduleName.replace("Problem_","");
			join = new Join("SDeskAttachment","ProblemFileAttachment",new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit = new Criteria(Column.getColumn("ProblemFileAttachment","PROBLEMID"),modID,QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("ProblemFileAttachment","MODULE"),submodule,QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		else if(moduleName.equals("Chat")) {
			// Chat attachments are queried from Chat_Info instead of the passed query
			sql=null;
			Join jn=null;
			Table chatInfoTable = new Table("Chat_Info");
			// The caller's query is dropped and a new one is rooted at Chat_Info. Left joins keep
			// chat rows that have no attachments, and only Chat_Info and ChatAttachments columns
			// are selected, filtered by CHATID.
			sql =  new SelectQueryImpl(chatInfoTable);
			jn = new Join("Chat_Info","ChatAttachments",new String[]{"CHAT_INFOID"},new String[]{"CHAT_INFOID"},Join.LEFT_JOIN);
			sql.addJoin(jn);
			jn = new Join("ChatAttachments","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.LEFT_JOIN);
			sql.addJoin(jn);
			sql.addSelectColumn(new Column("Chat_Info","*"));
			sql.addSelectColumn(new Column("ChatAttachments","*"));
			sql.setCriteria(new Criteria(new Column("Chat_Info","CHATID"),modID,QueryConstants.EQUAL));
		}
		// join stays null for "Chat", whose joins are already added, and for unknown module names,
		// which then leave the query untouched.
		if(join !=null){
			sql.addJoin(join);
		}
		return sql;
	}
  /**
   * Same as the full overload with isDescAsAtachment false, so Request and Conversation
   * attachments get their link rows.
   */
  public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1, Long userID, Long time, String desc) throws Exception {
  	return addModuleRow(attDO,moduleName,modId,attRow1,userID,time,desc,false);
  }
  /**
   * Appends to attDO a link row tying the attachment in attRow1 (its ATTACHMENTID) to record modId
   * of the named module, stamping uploader, time and title where the link table has those columns.
   * Rows are only added to the DataObject; nothing is written here. An unknown name adds nothing,
   * and only the Chat branch can return a different object than attDO.
   */
  public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1, Long userID, Long time, String desc,boolean isDescAsAtachment) throws Exception {
  	if (moduleName.equals("Solutions")){
			Row attRow = new Row ("SolutionsAttachment");
			attRow.set("SOLUTIONID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attDO.addRow(attRow);
		}else if (moduleName.equals("Request") && !isDescAsAtachment){
			Row attRow = new Row ("WorkOrderAttachment");
			attRow.set("WORKORDERID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}else if (moduleName.equals(WORESOLUTION)){
			Row attRow = new Row ("WoResolutionAttachment");
			attRow.set("WORKORDERID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
			// Resolution attachments also record history: an ATT_ADD history row, then a diff row
			// that takes HISTORYID from it, so the history row must be created first. The diff has
			// an empty old value and the attachment name as new value, so attRow1 needs a non-null
			// ATTACHMENTNAME.
			Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(modId, userID, "ATT_ADD");
			attDO.addRow(historyRow);
			Row historyDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "WORESOLUTIONATTACHMENT", "", attRow1.get("ATTACHMENTNAME").toString());
			attDO.addRow(historyDiffRow);
		}else if (moduleName.equals("SRequest")){
			Row attRow = new Row ("SWorkOrderAttachment");
			attRow.set("WORKORDERID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}else if (moduleName.equals("Problem")){
			Row attRow = new Row ("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","GENERAL");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change")){
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","GENERAL");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Project") || moduleName.equals("MileStone") || moduleName.equals("Task")){
			AttachmentForm attachForm = new AttachmentForm();
			// Project, MileStone and Task take the link table name from index 0 and the owner id
			// column from index 1 of AttachmentForm.getTableDetails; MODULE is set to the module
			// name itself.
			String[] tableDetails = attachForm.getTableDetails(moduleName);
			Row attRow = new Row (tableDetails[0]);
			attRow.set(tableDetails[1],modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE",moduleName);
			attDO.addRow(attRow);
		}else if (moduleName.equals("ChangeAssess")){
			Row attRow = new Row ("AssessmentFileAttachment");
			attRow.set("ASSESSMENTID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			// The assessment link table uses ATTACHEDBY and ATTACHEDON, without the underscores of
			// the other tables.
			attRow.set("ATTACHEDBY",userID);
			attRow.set("ATTACHEDON",time);
			attRow.set("TITLE",desc);
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change_Attach")){
			// Change sub-sections share ChangeFileAttachment and differ only in MODULE, which
			// matches the value addModuleJoins filters on for the same name.
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","ATTACH");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change_REVIEW")){
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","REVIEW");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change_ROLLOUTPLAN")){
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","ROLLOUTPLAN");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change_BACKOUTPLAN")){
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","BACKOUTPLAN");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change_CHECKLIST")){
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","CHECKLIST");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Change_IMPACTDESC")){
			Row attRow = new Row ("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","IMPACTDESC");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Problem_Attach")){
			Row attRow = new Row ("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","ATTACH");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Problem_IMPACTDESC") || moduleName.equals("impact_details")){
			Row attRow = new Row ("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","IMPACTDESC");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Problem_ROOTCAUSE") || moduleName.equals("root_cause")){
			Row attRow = new Row ("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","ROOTCAUSE");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Problem_SYMPTOMS") || moduleName.equals("symptoms")){
			Row attRow = new Row ("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","SYMPTOMS");
			attDO.addRow(attRow);
		}else if (moduleName.equals("Conversation") && !isDescAsAtachment){
			Row conversionAttachmentRow = new Row ("ConversationAttachment");
			conversionAttachmentRow.set("CONVERSATIONID",modId);
			conversionAttachmentRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attDO.addRow(conversionAttachmentRow);
		}else if(moduleName.equals("Chat")){
			// Chat attachments are built by ChatUtil, and the DataObject it returns replaces
			// attDO.
			attDO = ChatUtil.getInstance().addChatAttachment(attDO, modId, userID, attRow1);
		}
		
		
  	return attDO;
  }
  /**
   * Sets WorkOrderStates.HASATTACHMENT for the request to whether AttachmentUtil currently finds
   * any "Request" attachments for it. The flag reflects the state at call time, so it is run after
   * attachments are added or removed.
   */
  public void updateWOAttachments(Long workOrderId) throws Exception{
  	logger.log(Level.FINE,"In updateWOAttachments Module for WorkOrderID  : "+workOrderId);
  	Hashtable attachmentsMap = AttachmentUtil.getInstance().getAttachments("Request", workOrderId);
  	boolean hasAttachment=true;
  	// An empty map gives false; one or more entries give true.
  	if(attachmentsMap.size()==0){
    	hasAttachment = false;
    }
  	logger.log(Level.FINE,"Attachmentmap size is  : "+attachmentsMap.size());
  	UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
  	updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL) );
  	updtQueryImpl.setUpdateColumn("HASATTACHMENT", hasAttachment);
  	ResourcesUtil.getInstance().update(updtQueryImpl);
  	
  } 
  /**
   * Unlike updateWOAttachments, no attachments are looked up: the flag is always set to true.
   */
  public void updateConversationAttachments(Long conversationID) throws Exception{
  	UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Conversation");
  	updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL) );
  	updtQueryImpl.setUpdateColumn("HASATTACHMENT",true);
  	ResourcesUtil.getInstance().update(updtQueryImpl);
  	
  }
  public void intimateChatAttachment(Long chatId,Long userID,String attachmentName,Long attachmentId,Long server_time) throws Exception {
	  // Forwards to ChatUtil with null for the parameters this method does not take.
	  ChatUtil.getInstance().intimateChatAttachment(null, chatId, userID, attachmentName, attachmentId, null, server_time, null);
  }
  
  /**
   * For each request linked to woID, copies woID's resolution attachments whose names that request
   * does not already have. Returns true only when the whole loop finishes. Any exception is
   * printed and false is returned, and requests handled before the failure keep what was copied.
   */
  public Boolean copyResolutionToLinkedRequests(Long woID){
  	Boolean isAttached= false;
  	try{
  		Long woIDNew=null;
  		ArrayList linkedRequests  = WorkOrderUtil.getInstance().getLinkedRequests(woID);
  		for(int i=0; i< linkedRequests.size(); i++){
  			woIDNew = (Long) linkedRequests.get(i);
  			// skip attachments the linked request already has
  			ArrayList existingAttNames  = AttachmentUtil.getInstance().getAttachmentNames("WOResolution", woIDNew);
  			// NOT_IN on the existing names skips duplicates by name, e.g. if the linked request
  			// has a.txt and the source has a.txt and b.txt, only b.txt is copied.
  			Criteria attNameCrit = new Criteria (Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"),existingAttNames.toArray(),QueryConstants.NOT_IN);
  	  		copyAttachments(woID, woIDNew, WORESOLUTION, WORESOLUTION, attNameCrit);
  		}
  		
  		isAttached = true;
  	}
  	catch (Exception e){
  		e.printStackTrace();
  	}
  	return isAttached;
  }
  /**
   * Copies the attachments of frmEntityID in frmModuleName to toEntityID in toModuleName,
   * optionally narrowed by attCrit. Nothing happens when either id is null. Attachment records are
   * registered through addAttachments before the files are copied, so a file-copy failure comes
   * after that call has already run.
   */
  public void copyAttachments(Long frmEntityID, Long toEntityID, String frmModuleName, String toModuleName,Criteria attCrit) throws Exception{
  	if(frmEntityID !=null && toEntityID !=null){   	
  		Hashtable attDetails;
  		if(attCrit !=null){
  			attDetails  = AttachmentUtil.getInstance().getAttachments(frmModuleName, frmEntityID,attCrit);
  		}
  		else{
  			attDetails  = AttachmentUtil.getInstance().getAttachments(frmModuleName, frmEntityID);
  		}
  		logger.log(Level.FINE,"attDetails >> {0}",attDetails);
  		// Loops by count and pulls keys from the enumeration in step. Each value is a list with
  		// the name at index 0 (a String) and the size at index 1 (a Long).
  		Enumeration keys=attDetails.keys();
  		String attachments="";
  		String attSize="";
  		ArrayList attachList = new ArrayList();
  		for(int j=0;j<attDetails.size();j++) {
  			Long attID=(Long)keys.nextElement();
  			ArrayList list=(ArrayList)attDetails.get(attID);
  			attachList.add(list);
  			String attachName=(String)list.get(0);
  			// Both strings carry a leading comma and line up by position, e.g. a.txt of 10 and
  			// b.pdf of 20 give ",a.txt,b.pdf" and ",10,20". An empty map passes "" for both.
  			attachments+=","+attachName;
  			logger.log(Level.FINE,""+" attachments >> {0} attachName {1}",new Object[]{attachments,attachName});
  			Long attachSize=(Long)list.get(1);
  			attSize=attSize+","+attachSize.toString();
  		}
  		// The copies are attributed to the current user from HdServiceDeskUtil and stamped with
  		// the current time in milliseconds.
  		AttachmentUtil.getInstance().addAttachments(attachments, attSize, toModuleName,HdServiceDeskUtil.getInstance().getUserId(), toEntityID, new Long(System.currentTimeMillis()).longValue());
  		// A failure while copying the files is logged and rethrown to the caller.
  		try{
  			// attachList holds the same per-attachment lists in the same order as the strings
  			// above. This timestamp is read separately, so it can differ from the one given to
  			// addAttachments.
  			AttachmentUtil.getInstance().copyAttachments(attachList, new Long(System.currentTimeMillis()), toModuleName, toEntityID);
  		}
  		catch (Exception e) {
  			logger.log(Level.SEVERE,"Exception while copying files", e);
  			throw e;
  		}
  	}
  }


  /**
   * Builds the path <attachment home>/fileAttachments/History/Request/<folder for
   * woID>/<woID>/<diffId>_<position>.html and returns the file's lines joined together. It returns
   * an empty string when the path resolves outside that folder, or when any step throws, including
   * a null woID; exceptions are logged, never thrown.
   */
  public String readHistoryFiles(String diffId,String position,Long woID){
	  StringBuilder content =new StringBuilder();
	  try{
	  String filename=diffId+"_"+position+".html";
	  String attachmentPathHome=ServiceDeskUtil.getInstance().getAttachmentPath();
	  // fileRange is the sub-folder AttachmentUtil assigns to this request id, so the history path
	  // matches where the files were written.
	  String fileRange= AttachmentUtil.getInstance().getFolderNameForID(woID);
	  String dirPath=attachmentPathHome+File.separator+"fileAttachments"+File.separator+"History"+File.separator+"Request"+File.separator+fileRange+File.separator+woID.toString();
	  String filePath=dirPath+File.separator+filename;
	  // Canonical paths resolve "." and ".." segments. The trailing separator stops a sibling
	  // folder from passing the prefix test: with base ".../1234/", a diffId of "../12345/x"
	  // resolves under ".../12345/", which starts with ".../1234" but not ".../1234/".
	  String basePath=new File(dirPath).getCanonicalPath();
	  if(!basePath.endsWith(File.separator)){
		  basePath=basePath+File.separator;
	  }
	  if(!new File(filePath).getCanonicalPath().startsWith(basePath)){
		  logger.log(Level.INFO,"History file is outside the history folder::"+filename);
		  return content.toString();
	  }
	   // try-with-resources closes both readers whether reading succeeds or throws.
	   try(FileReader fr=new FileReader(filePath);
		  BufferedReader in=new BufferedReader(fr)){
	  String line;
	  // readLine strips line terminators, so lines are joined directly, e.g. "<p>a" and "b</p>"
	  // give "<p>ab</p>".
	  while ( (line = in.readLine()) != null) {
  		content.append(line);
	  } 
	  }
	  }catch(Exception e){
		  logger.log(Level.INFO,"Exception while reading the description history file::"+e);
	  }
	  return content.toString();
  }
}
