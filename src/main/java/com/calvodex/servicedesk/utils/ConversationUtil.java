/*
 * Folds child requests into a parent request: each child becomes a Conversation row under the
 * parent, and its notes, notifications, charges, reminders, tasks, message ids, associations and
 * conversations are re-pointed to the parent. Merge history is written and the children are then
 * deleted. A background migration pages through WorkOrder_Threaded rows, groups children by parent
 * and runs the same conversion inside user transactions, then sets a GlobalConfig flag. Merge and
 * thread-reading paths migrate on demand while that flag is false. Read methods build time-keyed
 * maps of notifications and conversations, and other helpers copy attachments and recipients,
 * toggle ISPUBLIC and reopen a parent.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.commons.io.FileUtils;

/**
 * Holds no per-request state apart from the static singleton, so the one instance returned by
 * getInstance is shared by every caller; all data passes through method arguments and the
 * database.
 */
public class ConversationUtil {

	/**
	 * Created lazily by getInstance under the class lock and never reset, so the first successful
	 * lookup decides the instance for the life of the class loader.
	 */
	private static ConversationUtil conversationUtil = null;
	private static Logger logger = Logger.getLogger(ConversationUtil.class.getName());
	public static final String STRING_EMPTY = "";
	/**
	 * Values written to the TO_CC_BCC column of ConversationRecipients by addConversationEntries;
	 * the read paths below compare that column to "TO" and "CC" ignoring case, so these must stay
	 * in step with those literals.
	 */
	public static final String STRING_TO = "TO";
	public static final String STRING_CC = "CC";

	/**
	 * Synchronized so two threads cannot both see null and build two instances. It first asks
	 * ServiceDeskUtil for an object registered under "CONVERSATION_UTIL" and casts it, so anything
	 * registered there must be a ConversationUtil or subclass; when nothing is registered it falls
	 * back to a plain instance.
	 */
	public static synchronized ConversationUtil getInstance() throws Exception {
		if (conversationUtil == null) {
			// The returned instance is discarded; only the static getUtilClassInstance lookup on
			// the next line uses ServiceDeskUtil, and this call runs before it.
			ServiceDeskUtil.getInstance();
			conversationUtil = (ConversationUtil) ServiceDeskUtil
					.getUtilClassInstance("CONVERSATION_UTIL", null);
			if (conversationUtil == null) {
				conversationUtil = new ConversationUtil();
			}
		}
		return conversationUtil;
	}
/**
	 * add conversation entries
	 * 
	 * @param HashMap with values.
	 * @return DataObject
	 */
	public DataObject addConversationEntries(HashMap conversationDetails) throws Exception {
		// The whole body is wrapped so any failure is printed and rethrown unchanged; callers such
		// as performConversationMigration depend on seeing the exception to roll back their
		// transaction.
		try {
			DataObject conversationDO = ResourcesUtil.getInstance().constructDataObject();
			// The creation time defaults to now, but a CREATEDTIME in the map wins;
			// moveWorkorderToConversation passes the child request's own creation time, so a child
			// created at 1000 keeps 1000 and sorts by that time in the time-keyed maps built
			// later.
			long createdTime = System.currentTimeMillis();
			if((Long) conversationDetails.get("CREATEDTIME") != null) {
				createdTime = (Long) conversationDetails.get("CREATEDTIME");
			}

			// The requester is REQUESTERID from the map when present. Otherwise it is the current
			// user, and if that lookup throws, the system user is used instead, so the row always
			// gets a non-zero owner.
			long userId = 0l;
			if(conversationDetails.get("REQUESTERID") != null) {
				userId = (Long) conversationDetails.get("REQUESTERID");
			}else{
				try{
					userId = HdServiceDeskUtil.getInstance().getUserId();
		        }catch(Exception ex){
		        	userId = HdServiceDeskUtil.getInstance().getSystemUser();
		        }
			}
			
			// WORKORDERID is taken from PARENTWOID, so the new conversation belongs to the parent
			// request. CHILD_WOID keeps the id of the request it was built from, which
			// getParentWoId and getPublicConvID later search on.
			Row conversationRow = new Row("Conversation");
			conversationRow.set("TITLE", (String) conversationDetails.get("TITLE"));
			conversationRow.set("WORKORDERID", (Long) conversationDetails.get("PARENTWOID"));
			conversationRow.set("REQUESTERID", userId);
			conversationRow.set("CREATEDTIME", createdTime);
			// ISPUBLIC is written only when the caller supplies it; otherwise the column is left
			// unset on the row, and the public filters in the read methods see whatever the table
			// stores for it.
			if(conversationDetails.get("ISPUBLIC") != null) {
				conversationRow.set("ISPUBLIC", conversationDetails.get("ISPUBLIC"));
			}
			conversationRow.set("CHILD_WOID", (Long) conversationDetails.get("CHILD_WOID"));

			Row conversationDescRow = new Row("ConversationDescription");
			// Copies whatever CONVERSATIONID the new conversation row holds at this point into the
			// description row. The recipient and history rows below do the same, so all rows added
			// to conversationDO carry one shared key value.
			conversationDescRow.set("CONVERSATIONID", conversationRow.get("CONVERSATIONID"));
			Long attachmentid = (Long) conversationDetails.get("ATTACHMENTID");
			if(attachmentid != null)
			{
				conversationDescRow.set("ATTACHMENTID", attachmentid);
			}

			// A missing description becomes an empty string before it is passed to
			// getModifiedDescription, so that call never receives null.
			String conversationDesc = (String) conversationDetails.get("DESCRIPTION");
			if(conversationDesc == null) {
				conversationDesc = "";
			}
			conversationDesc = ProblemAndChangeUtil.getInstance().getModifiedDescription(conversationDesc);
			conversationDescRow.set("DESCRIPTION", conversationDesc);

			// Both rows go into the same DataObject, so the single add near the end writes the
			// conversation, its description, recipients and history together.
			conversationDO.addRow(conversationRow);
			conversationDO.addRow(conversationDescRow);
			
			/** 
			 * add To addrs emails 
			 */
			Vector toAddressVt = (Vector) conversationDetails.get("TO_ADDRESS_LIST");
			// Each TO address is checked against ConversationRecipients rows already in this
			// DataObject by RECIPIENT_EMAIL. A repeat is logged and skipped, so a list of a, b, a
			// yields two rows, not three.
			if (toAddressVt != null) {
				Column emailColumn = Column.getColumn("ConversationRecipients","RECIPIENT_EMAIL");
				for (int i = 0; i < toAddressVt.size(); i++) {
					String eachAddress = (String) toAddressVt.elementAt(i);
					Criteria emailCrit = new Criteria(emailColumn,eachAddress, QueryConstants.EQUAL, false);
					Row recpRow = conversationDO.getRow("ConversationRecipients",emailCrit);
					if(recpRow != null){ 
						logger.log(Level.INFO,eachAddress+" is already present in conversationDO ::: {0}",recpRow);
					} else{
						Row convRecipientsRow = new Row("ConversationRecipients");
						convRecipientsRow.set("CONVERSATIONID",conversationRow.get("CONVERSATIONID"));
						convRecipientsRow.set("RECIPIENT_EMAIL",eachAddress);
						convRecipientsRow.set("TO_CC_BCC",STRING_TO);
						conversationDO.addRow(convRecipientsRow);
					}
				}
			}
			/** 
			 * add CC addrs emails 
			 */
			Vector ccAddressVt = (Vector) conversationDetails.get("CC_ADDRESS_LIST");
			// The lookup matches on RECIPIENT_EMAIL only, not on TO_CC_BCC, and the TO rows are
			// added first. An address present in both lists therefore stays a TO recipient and
			// gets no CC row.
			if (ccAddressVt != null) {
				Column emailColumn = Column.getColumn("ConversationRecipients","RECIPIENT_EMAIL");
				for (int i = 0; i < ccAddressVt.size(); i++) {
					String eachAddress = (String) ccAddressVt.elementAt(i);
					Criteria emailCrit = new Criteria(emailColumn,eachAddress, QueryConstants.EQUAL, false);
					Row recpRow = conversationDO.getRow("ConversationRecipients",emailCrit);
					if(recpRow != null){ 
						logger.log(Level.INFO,eachAddress+" is already present in conversationDO ::: {0}",recpRow);
					} else{
						Row convRecipientsRow = new Row("ConversationRecipients");
						convRecipientsRow.set("CONVERSATIONID",conversationRow.get("CONVERSATIONID"));
						convRecipientsRow.set("RECIPIENT_EMAIL",eachAddress);
						convRecipientsRow.set("TO_CC_BCC",STRING_CC);
						conversationDO.addRow(convRecipientsRow);
					}				
				}
			}
			
			// MODE decides whether a history row is written. A missing MODE or WORKENGINEMIGRATION
			// writes none; any other mode computes an owner, but only MERGE writes a row.
			String mode = null;
			if(conversationDetails.containsKey("MODE")) {
				mode = (String) conversationDetails.get("MODE");
			}
			if(mode != null && !mode.equals("WORKENGINEMIGRATION")){
				long createdBy = 0l;
				// CONVERSATIONMAIL always records the system user as owner. Other modes use the
				// current user and fall back to the system user when that lookup throws.
				if(mode.equals("CONVERSATIONMAIL")){
					createdBy = HdServiceDeskUtil.getInstance().getSystemUser();
				}else{
					try{
						createdBy = HdServiceDeskUtil.getInstance().getUserId();
			        }catch(Exception ex){
			        	createdBy = HdServiceDeskUtil.getInstance().getSystemUser();
			        }
				}		

				String conversationHistoryDesc = null;
				// A merge adds one ConversationHistory row with OPERATION "MERGE" and the child id
				// string as DESCRIPTION; getRequestConversation later reads OPERATION back as the
				// conversation's TYPE.
				if(mode.equals("MERGE")){

					Row conversationHistoryRow = new Row("ConversationHistory");
					conversationHistoryRow.set("CONVERSATIONID", conversationRow.get("CONVERSATIONID"));
					conversationHistoryRow.set("OPERATIONOWNERID", createdBy);
					conversationHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());

					conversationHistoryDesc = (String) conversationDetails.get("CHILDWOID");
					conversationHistoryRow.set("DESCRIPTION", conversationHistoryDesc);
					conversationHistoryRow.set("OPERATION", "MERGE");	
					conversationDO.addRow(conversationHistoryRow);
				}
			}			
			// Persists every row collected above in one add and returns the same DataObject;
			// moveWorkorderToConversation reads CONVERSATIONID from it to link attachments and
			// recipients.
			ResourcesUtil.getInstance().add(conversationDO);
			return conversationDO;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	/**
	 * delete attachments of the conversation from hard disk and table.
	 * 
	 * @param conversationID.
	 * @return void
	 */
	public void deleteConversationAttachments(Long conversationID) throws Exception{
		// The LEFT JOIN lets the conversation match even with no attachments, and only
		// ConversationAttachment columns are selected. The containsTable check therefore covers a
		// conversation without attachments, and each ATTACHMENTID found goes to
		// AttachmentUtil.deleteAttachments one at a time.
		SelectQueryImpl conversationQuery= new SelectQueryImpl (Table.getTable("Conversation"));	
		Join join_conversation_attachment= new Join("Conversation","ConversationAttachment",new String[] {"CONVERSATIONID"},new String[] {"CONVERSATIONID"},Join.LEFT_JOIN);
		conversationQuery.addJoin(join_conversation_attachment);
		conversationQuery.addSelectColumn(Column.getColumn("ConversationAttachment", "CONVERSATIONID"));
		conversationQuery.addSelectColumn(Column.getColumn("ConversationAttachment", "ATTACHMENTID"));
		conversationQuery.setCriteria(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"),conversationID,QueryConstants.EQUAL));
		DataObject conversationDO =  DataAccessUtil.getInstance().get(conversationQuery);
		if(conversationDO.containsTable("ConversationAttachment")){
			Iterator it =conversationDO.get("ConversationAttachment", "ATTACHMENTID");
			while(it.hasNext()){
				Long attachID=(Long)it.next();
				AttachmentUtil.getInstance().deleteAttachments(attachID);
			}		
		}	
	}
	/**
	 * move request to conversation
	 * 
	 * @param DataObject, boolean.
	 * @return void
	 */
	public void performConversationMigration(DataObject threadedReqDO,boolean is_WorkEngine_Thread) throws Exception{
		try{		
			// Turns the batch into a map from parent id to the list of its child ids; grouping
			// depends on the WORKORDERID ordering set by getThreadedRequestQuery.
			HashMap requestMap = getParentChildRequestMap(threadedReqDO);	
			Iterator mapItr  = requestMap.keySet().iterator();

			// One transaction covers the batch. When a parent fails, that transaction is rolled
			// back, the parent's children are retried one by one in executeExceptionMigration,
			// and a new transaction is begun for the remaining parents. It is committed at the end.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			boolean hasExceptionOccured = false;
			while(mapItr.hasNext()){
				Long key = (Long)mapItr.next();
				// The child list is copied into an array because moveWorkorderToConversation and
				// deleteChildWorkorder take Long arrays.
				ArrayList<Long> childReqList = (ArrayList<Long>) requestMap.get(key);
				Long[] childReqArray = new Long[childReqList.size()];
				childReqArray =  childReqList.toArray(childReqArray);

				try{
					// Conversations are built from the child rows before the children are deleted;
					// the reverse order would leave nothing for moveWorkorderToConversation to
					// read.
					moveWorkorderToConversation(key,childReqArray,true);
					deleteChildWorkorder(childReqArray);
				}catch(Exception ex){
					hasExceptionOccured = true;
					ex.printStackTrace();
					// The rollback ends the batch transaction, so executeExceptionMigration starts
					// with no active transaction and can begin one per child.
					ResourcesUtil.getInstance().getUserTransaction().rollback();	
					executeExceptionMigration(key,childReqArray);
					// A fresh transaction is begun so the remaining parents run inside one again,
					// and the commit after the loop always has an active transaction to close.
					ResourcesUtil.getInstance().getUserTransaction().begin();
				}
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// Only background runs pause, for 10000 ms after each committed batch;
			// executeConversationMigration calls this once per range, so background migration
			// sleeps between ranges.
			if(is_WorkEngine_Thread){
				Thread.sleep(10000);// sleeps for 10 seconds
			}

		}catch(Exception ex){
			ex.printStackTrace();	
			// A failure outside the per-parent handling, such as the commit itself failing, rolls
			// back and rethrows to executeConversationMigration.
			ResourcesUtil.getInstance().getUserTransaction().rollback();	
			throw ex;
		}	
	}
	/**
	 * Migrates each child request in its own transaction; a child request that fails to migrate is deleted.
	 * 
	 * @param parentWOID, childWOArray.
	 * @return void
	 */
	public void executeExceptionMigration(Long parentWOID,Long[] childWOArray) throws Exception{	
		// Each child is migrated in its own transaction, so one failing child does not undo the
		// others. For example, with children 3, 4 and 5 where 4 fails, 3 and 5 keep their
		// conversations and 4 is deleted without one.
		logger.log(Level.INFO,"Going to perform conversation migration on exception case for parent request id : {0} ",new Object[]{parentWOID});
		for(int i  = 0; i < childWOArray.length; i++){
			try{	
				ResourcesUtil.getInstance().getUserTransaction().begin();
				Long childWOId = childWOArray[i];
				moveWorkorderToConversation(parentWOID,new Long[]{childWOId},true);
				deleteChildWorkorder(new Long[]{childWOId});

				ResourcesUtil.getInstance().getUserTransaction().commit();
			}catch(Exception ex){
				ex.printStackTrace();	
				// Rollback is attempted only when a transaction is still associated with the
				// thread; a failed begin or commit can leave none, and calling rollback then would
				// throw from inside this handler.
				if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION){
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
				// The failed child is deleted outside any transaction begun here, after the
				// rollback, so it is removed even though no conversation was created from it.
				deleteChildWorkorder(new Long[]{childWOArray[i]});
				logger.log(Level.INFO,"In executeExceptionMigration and  threaded request id : {0} is deleted as exception occured on migration. ",new Object[]{childWOArray[i]});	
			}
		}
	}
	/**
	 * Merge child request data to parent request.
	 * 
	 * @param parentId, woIDList, userID.
	 * @return void
	 */
	public void mergeConversationToRequest(Long parentId, Long[] woIDList, Long userID) throws Exception{
		// The locale of the merging user selects the language of the queue notification text built
		// near the end.
		Locale locale  = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);

		// While migration is incomplete, each child first has its own threaded requests migrated.
		// executeConversationMigration with a non-null id filters WorkOrder_Threaded on
		// WORKORDERID equal to that child, so requests threaded under the child become its
		// conversations before the child itself is converted.
		boolean thd_Migration_status = isConversationMigrationCompleted();
		//if conversation migration is not completed, migrate the child requests first. 	
		if(!thd_Migration_status){		
			for(int i=0; i< woIDList.length; i++){
				Long childWOID = woIDList[i];	
				executeConversationMigration(childWOID);
			}
		}

		// move childWo to Conversation after conversation Migration. 
		moveWorkorderToConversation(parentId,woIDList);

		// Moves the rest of the children's data and deletes them; it must run after the
		// conversations are created, because those are built from the child rows it deletes.
		handleDataOnMerge(parentId,woIDList,userID);	

		// Only technician merges stamp the parent's last update time with the TECH_MERGE action.
		boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
		if(isTechnician){
			WorkOrderUtil.getInstance().setLastUpdateTimeInDB(parentId, WorkOrderUtil.WOAction.TECH_MERGE);	
		}

		//notify user when technician update a request in group already assigned to him.
		SelectQuery sqImpl=new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));    
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
		Criteria criteria=new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"),parentId,QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject woDO=DataAccessUtil.getInstance().get(sqImpl);
		if(woDO.containsTable("WorkOrder_Queue")){		
			Row woQRow=woDO.getRow("WorkOrder_Queue");
			String operationDetail = "";
			
			// Joins the child ids with bare commas, for example {12, 15} gives "12,15", and passes
			// it with the parent id into the sdp.notification.request.merge message.
			String woIDListStr = "";
			for(int i = 0; i < woIDList.length; i++){
				if(i != 0) {
					woIDListStr = woIDListStr+",";
				}
				woIDListStr = woIDListStr + woIDList[i].toString();
			}
			if(woQRow != null){
				try{		
					operationDetail = bnd.getString("sdp.notification.request.merge",new Object[] {woIDListStr,parentId});		
					QueueUtil.getInstance().checkAndSendQEditNotification(parentId, operationDetail);
				}catch(Exception ex){
					String msg="Exception while trying to send notification to group members, when request is updated in the group";
					logger.log(Level.SEVERE,msg,ex);	
				}
			}
		}	
	}
	/**
	 * all merge scenarios are handled here.
	 * 
	 * @param parentId, woIDList, userID.
	 * @return void
	 */
	public void handleDataOnMerge(Long parentId, Long[] woIDList,Long userID)throws Exception{
 
		// MSP billing is handled child by child first, while the child requests still exist.
		ServiceDeskUtil.getInstance();
		if(ServiceDeskUtil.isMSPLicense()){
			for(int i=0;i<woIDList.length;i++){
					MSPFactory.getMSPBillingUtil().handleWLConversionUnderMergeRequests(parentId,woIDList[i]);
			}     
		}
		 
		logger.log(Level.FINE,"Going to handle sub data on merge request for {0} and {1}.",new Object[]{parentId,woIDList});

		// Each helper from here re-points rows keyed on the child WORKORDERID; they must all run
		// before the children are deleted at the end, or their criteria would match nothing.
		deleteFromRecentItems(woIDList);

		// Notes, notifications, conversations, time entries and reminders are moved with bulk
		// updates that change WORKORDERID from any child id to the parent id.
		moveNotes(parentId, woIDList);			
		moveNotification(parentId,woIDList);			
		moveChildRequestConversations(parentId,woIDList);
		moveTimeSpent(parentId, woIDList);
		moveReminder(parentId, woIDList);
		moveMessageIdToWO(parentId, woIDList); 

		TaskIndexUtils.getInstance().moveTasks(parentId, woIDList);
		// Runs after moveChildRequestConversations and before the children are deleted: it needs
		// the parent's conversations, including converted children, and reads CREATEDTIME from the
		// child WorkOrder rows.
		markRequestasUnread(parentId, woIDList);			

		// The remaining steps fix single-valued associations and record them, write the MERGEWITH
		// history, decrement CMDB counts from the child rows, and finally delete all children with
		// one IN delete.
		RequestDependencyUtil.getInstance().mergeDependentReqs(parentId, woIDList);
			
		//correct the associations for the parent request
		DataObject associationsDiff=disAssociateAttachedIncidents(parentId,woIDList);
		//ADD THE HISTORY FOR MERGE
		addHistoryForMerge(parentId, woIDList,userID,associationsDiff);
		//Required update CMDB changes 
		updateCMDBDetails(woIDList);	
		//delete the ids selected as merge requests
		deleteChildWorkorder(woIDList);
	}
	/**
	 * after successful merge of all the child request are deleted from Workorder.
	 * 
	 * @param WoIdList.
	 * @return void
	 */
	private void deleteChildWorkorder(Long[] woIDList) throws Exception{
		// One delete removes every WorkOrder row whose id is in the array; an empty array gives an
		// IN criterion with no values.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woIDList,QueryConstants.IN));
	}
	/**
	 * This method helps in correcting the associations of the master request
	 * 
	 * @return the DataObject representing the changes made so that we can note down that in the history
	 */
	private DataObject disAssociateAttachedIncidents(Long parentId,Long[] woIDList)throws Exception{
		
		// The association tables checked depend on the parent: service requests also get purchase
		// order and purchase request tables, while other requests get ProblemToIncidentMapping.
		List<String> tables=new ArrayList<String>();
		tables.add("IncidentToChangeMapping");
		tables.add("IncidentCausedByChange");
		tables.add("WOToProjects");
		if(HdServiceDeskUtil.getInstance().isServiceRequest(parentId)){
			tables.add("WorkOrderToPurchaseOrder");
			tables.add("WOToPurchaseRequests");
		} else {
			tables.add("ProblemToIncidentMapping");
		}
		
		// Loads the parent WorkOrder row into woObj; each association table below adds its changed
		// rows to this same DataObject.
		SelectQuery woSql=new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		woSql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentId, QueryConstants.EQUAL));
		DataObject woObj=DataAccessUtil.getInstance().get(woSql);
		for (String table : tables) {
			woObj=getUpdatedAssociationsDO(parentId,woIDList, woObj, table);
		}
		// More than one table means at least one association row was added or re-pointed besides
		// the WorkOrder row. Only then is the update written and woObj returned; null tells
		// addHistoryForMerge there is nothing to record.
		if (woObj.getTableNames().size()>1){
			ResourcesUtil.getInstance().update(woObj);
			return woObj;
		}
		return null;

	}	
	
	/**
	 * This method helps in correcting the given association of the master request.
	 */
	private DataObject getUpdatedAssociationsDO(Long parentId,Long[] woIDList,DataObject woObj,String table) throws Exception{
		
		
		// The whole association table is read with no criteria, and parent and child rows are then
		// picked out in memory with getRows and getValue.
		SelectQuery sql=new SelectQueryImpl( Table.getTable(table));
		sql.addSelectColumn(Column.getColumn(table, "*"));
		
		DataObject dObj=DataAccessUtil.getInstance().get(sql);
		
		// Maps each table to its association id column; IncidentToChangeMapping and
		// IncidentCausedByChange both fall through to CHANGEID.
		String idCol="";
		if(table.equals("ProblemToIncidentMapping")){
			idCol = "PROBLEMID";
		}else if(table.equals("WOToProjects")){
			idCol = "PROJECTID";
		} else if(table.equals("WorkOrderToPurchaseOrder")){
			idCol = "PURCHASEORDERID";
		} else if(table.equals("WOToPurchaseRequests")){
			idCol = "REQUESTID";
		} else {
			idCol = "CHANGEID";
		}
		
		/*
		 * Purchase order and purchase request tables can hold several associations per request.
		 * Associations found only on the child requests are moved to the master request.
		 */
		
		if("WorkOrderToPurchaseOrder".equals(table) || "WOToPurchaseRequests".equals(table) ) {
			// In this multi-valued branch the parent's existing ids are collected, then each child
			// row with an id the parent lacks is re-pointed. For example, parent has PO 7 and
			// children have 7 and 9: only the row for 9 moves.
			Iterator parentRowIter = dObj.getRows(table,new Criteria(Column.getColumn(table, "WORKORDERID"), parentId, QueryConstants.EQUAL));
			// Collecting all the ids associated with master request 
			ArrayList<Long> parentAssociations = new ArrayList<Long>();
			while(parentRowIter.hasNext()) { 
				Row parentRow = (Row) parentRowIter.next();
				parentAssociations.add((Long) parentRow.get(idCol));
			}
			
			for(Long childId: woIDList) {
				Iterator childRows = dObj.getRows(table, new Criteria(Column.getColumn(table, "WORKORDERID"), childId, QueryConstants.EQUAL));
				while(childRows.hasNext()) { 					
					Row childRow = (Row) childRows.next();	
					Long childAssociation = (Long)childRow.get(idCol);
					/*
					 * this association exists only in the child request, so it is moved to the master request.
					 */
					if(!parentAssociations.contains(childAssociation)) {
						childRow.set("WORKORDERID", parentId);
						// The re-pointed child row is recorded in woObj, so the later update in
						// disAssociateAttachedIncidents writes it and addHistoryForMerge lists it.
						woObj.updateBlindly(childRow);
						// Adding the moved id stops a second child holding the same association
						// from being moved as well.
						parentAssociations.add(childAssociation);
					}
				}
			}
			return woObj;
		}
		
		// For single-valued tables, a parent that already has an association is left unchanged,
		// whatever the children hold.
		Row parentRow=dObj.getRow(table,new Criteria(Column.getColumn(table, "WORKORDERID"), parentId, QueryConstants.EQUAL));
		if(parentRow!=null){
			return woObj;
		}
		
		Long value=null;
		// An association is copied only when every child that has one agrees; children without one
		// are ignored. For example, children with 5, none and 5 give 5, while 5 and 6 give null
		// and nothing is added.
		for(Long childId:woIDList){
			Long childAssociation=(Long) dObj.getValue(table, idCol,new Criteria(Column.getColumn(table, "WORKORDERID"), childId, QueryConstants.EQUAL));
			if(childAssociation!=null){
				if(value==null){
					value=new Long(childAssociation);
				}else{
					if(!childAssociation.equals(value)){
						value=null;
						break;
					}
				}
			}
			
		}
		if(value!=null){
			// A new association row for the parent is added to woObj with the agreed value.
			parentRow=new Row(table);
			parentRow.set("WORKORDERID", parentId);
			parentRow.set(idCol, value);
			woObj.addRow(parentRow);

			// Only the four single-valued tables reach this point, since the purchase tables
			// returned earlier, so each one sets its HAS flag on the parent WorkOrder row.
			String flag="";
			if(table.equals("IncidentToChangeMapping")){
				flag="HASCHANGE";
			}else if(table.equals("IncidentCausedByChange")){
				flag="HASCAUSEDBYCHANGE";
			} else if(table.equals("ProblemToIncidentMapping")){
				flag="HASPROBLEM";
			} else if(table.equals("WOToProjects")){
				flag="HASPROJECT";
			}
			Row parentWo=woObj.getRow("WorkOrder");
			parentWo.set(flag, Boolean.TRUE);
			woObj.updateRow(parentWo);
		}
		return woObj;
	}
	/**
	 * deletes the child requests from the recent items.
	 * 
	 * @param WoIdList.
	 * @return void
	 */
	private void deleteFromRecentItems(Long[] woIDList) throws Exception{

		// RequestRI rows for all children go in one delete; then each child's recent items are
		// removed again through ServiceDeskUtil under the system user id.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RequestRI","WORKORDERID"),woIDList,QueryConstants.IN));	
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long systemId = sdUtil.getSystemUser();
		for(Long woID : woIDList){
			sdUtil.deleteRecentItems(woID, systemId, "Request");
		}
	}	
	/**
	 * Adds merge details to the Workorder history.
	 * 
	 * @param orgReqID of the merged parent request, WoidList of child requests, userID.
	 * @return void
	 */
	private void addHistoryForMerge(Long orgReqID, Long[] woIDList,Long userID,DataObject associationsDiff)throws Exception{

		// Builds one MERGEWITH history row on the parent. For children {12, 15} the description is
		// "Request ID 12, 15 merged with this request", using comma plus space, unlike the bare
		// comma in the notification text.
		long createdTime = System.currentTimeMillis();
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow2 = new Row("WorkOrderHistory");
		historyRow2.set("WORKORDERID", orgReqID);
		historyRow2.set("OPERATIONOWNERID", userID);
		historyRow2.set("OPERATION","MERGEWITH");

		String woIDListStr = "";
		for(int i = 0; i < woIDList.length; i++){
			if( i!=0 ) {
				woIDListStr = woIDListStr + ", ";
			}
			woIDListStr = woIDListStr + woIDList[i].toString();
		}
		String historyDesc = "Request ID " + woIDListStr + " merged with this request";
		
		// With no association changes, tables stays empty and only the history row is written.
		List<String> tables=new ArrayList<String>();
		if(associationsDiff != null) {
			tables=associationsDiff.getTableNames();	
		}
		
		String associationsHistory="";
		if(tables.size()>1){
			
			for(String table:tables){
				// The WorkOrder table in the diff only holds the parent's flags, so it is skipped;
				// every other table contributes one diff row per association row.
				if("WorkOrder".equals(table)){
					continue;
				}
				
				String idCol="";
				
				if(table.equals("ProblemToIncidentMapping")){
					idCol="PROBLEMID";
				}else if(table.equals("WOToProjects")){
					idCol="PROJECTID";
				} else if("WorkOrderToPurchaseOrder".equals(table)){
					idCol="PURCHASEORDERID";	
				} else if("WOToPurchaseRequests".equals(table)){
					idCol="REQUESTID";	
				} else {
					idCol="CHANGEID";
				}
				
				Iterator rows=associationsDiff.getRows(table);
				while (rows.hasNext()){
					Row row=(Row)rows.next();
					Row diffRow = new Row("WorkOrderHistoryDiff");
					// Each diff row copies HISTORYID from the history row before that row is
					// added, and all rows go out in the single add at the end, so they share one
					// key value.
					diffRow.set("HISTORYID", historyRow2.get("HISTORYID"));
					diffRow.set("CURRENT_VALUE", row.get(idCol));
					// Purchase tables are recorded under the column names POID and PRID rather
					// than their own id columns; the others use the id column itself.
					if("WorkOrderToPurchaseOrder".equals(table)) {
						diffRow.set("COLUMNNAME", "POID");
					} else if ("WOToPurchaseRequests".equals(table)) {
						diffRow.set("COLUMNNAME", "PRID");
					} else {
						diffRow.set("COLUMNNAME", idCol);
					}
					historyDO.addRow(diffRow);
				}
				
			}
			
		}
		
		
		historyRow2.set("DESCRIPTION", historyDesc);		
		historyRow2.set("OPERATIONTIME", new Long(createdTime));
		historyDO.addRow(historyRow2);		
		ResourcesUtil.getInstance().add(historyDO);
	}
	/**
	 * on merge, parent request should be marked as unread.
	 * if Parent request status is closed it will be marked as open, some properties are also updated. 
	 * 
	 * @param orgReqID of the merged parent request, WoidList of child requests.
	 * @return void
	 */
	private void markRequestasUnread(Long orgReqID, Long[] woIDList)throws Exception{

		// Needs both WorkOrder and WorkOrderStates in the parent's personality; if either is
		// missing nothing is changed at all.
		DataObject orgReqDO = getWorkOrderPersonality(orgReqID);
		if (orgReqDO.containsTable("WorkOrder") && orgReqDO.containsTable("WorkOrderStates")) {
			Row wosRow = orgReqDO.getFirstRow("WorkOrderStates");
			wosRow.set("ISREAD", Boolean.valueOf(false));
			Row woRow = orgReqDO.getFirstRow("WorkOrder");

			Long statusID = (Long)wosRow.get("STATUSID");
			Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open");
			// Status ids are compared as strings; when the parent is Closed it is reopened here as
			// part of the merge.
			if(statusID.toString().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())){

				ServiceDeskUtil.getInstance();
				// Under an MSP license, units consumed by the closed parent are released with the
				// REOPEN action before it is reopened.
				if(ServiceDeskUtil.isMSPLicense()){
					MSPFactory.getMSPBillingUtil().removeConsumedUnitsForRequest(orgReqID,MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);	
				}

				// Reopening sets status Open, clears ISFCR and recomputes the due-by time from the
				// overdue flag; ISOVERDUE is unboxed, so it must be non-null.
				wosRow.set("STATUSID", openID);
				wosRow.set("ISFCR",Boolean.valueOf(false));
				boolean isOD = ((Boolean)wosRow.get("ISOVERDUE")).booleanValue();
				WorkOrderUtil.getInstance().updateDueByTimeForReopenRequest(orgReqID, woRow,isOD);
				
				Long slaId = (Long) woRow.get("SLAID");
				Long createdTime = (Long) woRow.get("CREATEDTIME");
				Long tempSiteID = (Long) woRow.get("SITEID");
				Boolean isCatalogTemplate = (Boolean) orgReqDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
				// First-response due time is recomputed only when an SLA is set and CREATEDTIME is
				// not zero, and is stored only when the result is positive.
				if(slaId != null && createdTime != 0){
					long newFrDueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(slaId, createdTime, tempSiteID, orgReqID, "FR_SLA", null, isCatalogTemplate);
					if(newFrDueByTime > 0){
						woRow.set("FR_DUETIME",newFrDueByTime);
					}
				}				
				WorkOrderUtil.getInstance().addFCRHistoryInfo(false,orgReqID,HdServiceDeskUtil.getInstance().getUserId());
				// The stop-clock check uses statusID, the status read before reopening. Open hold
				// rows (ENDTIME 0) are closed at the current time and merged into orgReqDO, which
				// is handed to WorkOrderUtil.update below.
				if(HdServiceDeskUtil.getInstance().getStatusStopClock(statusID))
				{
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestOnHold"));
					Criteria c1=new Criteria(Column.getColumn("RequestOnHold","WORKORDERID"),orgReqID,QueryConstants.EQUAL);
					Criteria c2=new Criteria(Column.getColumn("RequestOnHold","ENDTIME"),0l,QueryConstants.EQUAL);
					sqi.setCriteria(c1.and(c2));
					SortColumn sc=new SortColumn(Column.getColumn("RequestOnHold","HOLDID"),false);
					sqi.addSortColumn(sc);
					sqi.addSelectColumn(Column.getColumn("RequestOnHold","*"));
					DataObject dob=DataAccessUtil.getInstance().get(sqi);
					orgReqDO.merge(dob);
					if(orgReqDO.containsTable("RequestOnHold"))
					{
						Iterator onHoldRows=orgReqDO.getRows("RequestOnHold");
						while(onHoldRows.hasNext())
						{
							Row row=(Row)onHoldRows.next();
							row.set("ENDTIME",System.currentTimeMillis());
						}
					}
				}
			}
			orgReqDO.updateRow(woRow);

			//To Set the corect Notification Status
			DataObject thdDO1=DataAccessUtil.getInstance().get("WorkOrder",new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woIDList,QueryConstants.IN));
			if(!thdDO1.isEmpty()){
				Long createdTime= (Long)thdDO1.getFirstValue("WorkOrder", "CREATEDTIME");
				// The parent's public replies and conversations, including ones just moved from
				// the children. getConversationDetails may run thread migration first through
				// getConversationThreadDetails.
				TreeMap replies = getConversationDetails(orgReqID, true, false);
				// With no replies at all, the parent waits on a reply from the requester.
				if(replies.isEmpty())
				{
					logger.log(Level.FINE, "No conversations added yet");
					wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
				}
				else
				{
					// Only the entry whose key equals lastKey, the greatest key under the map's
					// comparator, sets the status. A notification sent before the child was
					// created gives REQ_REPLY and a later one gives TECH_REPLY; for example, child
					// at 1000 and last notification at 900 gives REQ_REPLY.
					Long key =(Long) replies.lastKey(); // get last notification
					Set set = replies.entrySet();
					Iterator it = set.iterator();
					while(it.hasNext()) {
						Map.Entry entry = (Map.Entry)it.next();						
						Long date  = (Long) entry.getKey();
						if(date.equals(key))
						{
							Hashtable lastHash = (Hashtable)entry.getValue();
							if(lastHash.containsKey("NOTIFYID"))
							{
								if(key < createdTime){
									wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
								}
								else
								{
									// the last reply was sent after the child request was created
									wosRow.set("NOTIFICATIONSTATUS", "TECH_REPLY");	
								}
							}
							else if(lastHash.containsKey("CONVERSATIONID"))
							{									
								wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");		
							}	
						}
					}				
				}		
			}		
			// The states row is marked updated after all status changes, and the whole personality
			// DataObject, with WorkOrder, states and any hold rows, is written by
			// WorkOrderUtil.update.
			orgReqDO.updateRow(wosRow);
			ArrayList escapeList = new ArrayList();
			escapeList.add("WorkOrder.DESCRIPTION");
			escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
			WorkOrderUtil.getInstance().update(orgReqDO);
			// CMDB counters are incremented only when CMDB is enabled and the status read before
			// any reopen is not pending; the children's counts are decremented separately in
			// updateCMDBDetails.
			if (HdServiceDeskUtil.getInstance().isCMDBEnabled() && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) 
			{
				Long serviceID = (Long) orgReqDO.getRow("WorkOrder").get("SERVICEID");
				Long ciID = (Long) orgReqDO.getRow("WorkOrder").get("CIID");
				if ((serviceID != null) || (ciID != null)) 
				{

					if (serviceID != null) 
					{
						logger.log(Level.INFO, "increment the counter for the same");
						HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service");
					}

					if (ciID != null) 
					{
						logger.log(Level.INFO, "increment the counter for the same");
						HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(orgReqDO), "Request");
					}
				}
			}
		}
	}

	/**
	 * adds the CHILD request notes to the parent request.
	 * 
	 * @param orgReqID of the merged parent request, WoidList of child requests.
	 * @return void
	 */

	private void moveNotes(Long orgReqID, Long[] woIDList) throws Exception{

		// All notes of every child move to the parent in one update; afterwards, if the parent has
		// any notes at all, SHOWNOTESTOTECH is set true on its states row.
		UpdateQuery updateQuery =  new UpdateQueryImpl("Notes");
		Criteria updateCriteria=new Criteria(Column.getColumn("Notes","WORKORDERID"),woIDList,QueryConstants.IN);
		updateQuery.setCriteria(updateCriteria);
		updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
		ResourcesUtil.getInstance().update(updateQuery);

		Criteria c=new Criteria(Column.getColumn("Notes","WORKORDERID"),orgReqID,QueryConstants.EQUAL);
		DataObject dObj=DataAccessUtil.getInstance().get("Notes",c);			
		if(!dObj.isEmpty())
			try{
				updateQuery =  new UpdateQueryImpl("WorkOrderStates");
				updateCriteria=new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),orgReqID,QueryConstants.EQUAL);
				updateQuery.setCriteria(updateCriteria);
				updateQuery.setUpdateColumn("SHOWNOTESTOTECH", true);
				ResourcesUtil.getInstance().update(updateQuery);
			}
		catch(Exception e){
			// A failure to set the flag is logged at SEVERE and swallowed, so the notes already
			// moved are not undone by this method.
			logger.log(Level.SEVERE,"Exception while setting notes entry for the parent request "+orgReqID+" to true.",e);
		}
	}

	/**
	 * moves the CHILD request notification to the parent request
	 * 
	 * @param orgReqID of the merged parent request, WoidList of child requests.
	 * @return void
	 */
	private void moveNotification(Long orgReqID, Long[] woIDList) throws Exception{

		// Links each child's notifications to the parent by changing WORKORDERID in
		// Notify_WorkOrder; the notification rows themselves are not touched.
		UpdateQuery updateQuery =  new UpdateQueryImpl("Notify_WorkOrder");
		Criteria updateCriteria=new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),woIDList,QueryConstants.IN);
		updateQuery.setCriteria(updateCriteria);
		updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
		ResourcesUtil.getInstance().update(updateQuery);	
	}

	/**
	 * Moves the time spent entries (CHARGE ENTRIES) of the CHILD requests to the PARENT requests.
	 * 
	 * @param orgReqID of the merged parent request, WoidList of child requests.
	 * @return void
	 */
	private void moveTimeSpent(Long orgReqID, Long[] woIDList) throws Exception{
		// Re-points every WorkOrderToCharge row of the children to the parent in one update.
		UpdateQuery updateQuery =  new UpdateQueryImpl("WorkOrderToCharge");
		Criteria updateCriteria=new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),woIDList,QueryConstants.IN);		
		updateQuery.setCriteria(updateCriteria);
		updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
		ResourcesUtil.getInstance().update(updateQuery);
		
	}
	/**
	 * moves the reminders set on the CHILD requests to the PARENT requests.
	 * 
	 * @param orgReqID of the merged parent request, WoidList of child requests.
	 * @return void
	 */
	private void moveReminder(Long orgReqID, Long[] woIDList) throws Exception{
		// Re-points every WorkOrderToTaskTable row of the children to the parent in one update.
		UpdateQuery updateQuery =  new UpdateQueryImpl("WorkOrderToTaskTable"); 
		Criteria updateCriteria=new Criteria(Column.getColumn("WorkOrderToTaskTable","WORKORDERID"),woIDList,QueryConstants.IN);		
		updateQuery.setCriteria(updateCriteria);
		updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Executes Conversation Migration.
	 * IF Request ID is not specified, Conversation Migration is done in the background.
	 * 
	 * @param woID.
	 * @return void
	 */

	public  void executeConversationMigration(Long woID)throws Exception{
		// A null woID means a background work-engine run; a non-null id runs thread migration for
		// that request only, with no time limit, no sleep and no completion flag.
		boolean is_WorkEngine_Thread=true;
		Transaction txn=null;
		try {
			long startTime = System.currentTimeMillis();
			if(woID != null){
				is_WorkEngine_Thread = false;// Thread migration
			}

			if(is_WorkEngine_Thread)
			{  
				// The work engine's transaction is suspended so performConversationMigration can
				// begin and commit its own; the finally block resumes it.
				txn = ResourcesUtil.getInstance().getUserTransaction().suspend(); 
				logger.log(Level.INFO,"WorkEngine's Default Transaction suspended.");
				ServiceDeskUtil.getInstance().populateSystemLog("CONVERSATION_MIGRATION","","Conversation Migration process is started.","",2,4);
			}

			// The background time limit defaults to 5 hours and can come from
			// WE_THREAD_TIME_LIMIT. Values above 10 revert to 5, so 12 gives 5 and 8 stays 8; a
			// non-numeric value makes Integer.parseInt throw.
			int conversationTimeLimit=5; //5 Hours

			if(is_WorkEngine_Thread){/* conversation migration workflow is executing w.r.t work engine */

				DataObject globalConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria migCategoryCiteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",QueryConstants.EQUAL);
				Criteria migTimeLimitCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WE_THREAD_TIME_LIMIT",QueryConstants.EQUAL);

				if(!globalConfigDO.isEmpty()){
					Row globalConfigRow=globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migTimeLimitCriteria));
					if(globalConfigRow != null){
						conversationTimeLimit = Integer.parseInt((String)globalConfigRow.get("PARAMVALUE"));
					}
					if(conversationTimeLimit > 10){
						conversationTimeLimit = 5;
						// limits above 10 hours fall back to 5 hours
					}
				}	
			}

			// The query is built once; only its Range changes on each pass of the loop below.
			SelectQueryImpl threadedReqQuery = getThreadedRequestQuery(woID);
			// Batch size defaults to 25. WE_MIGRATION_RANGE is capped at 100 for background runs
			// and THD_REQUEST_MIGRATION_RANGE at 250 for a single request, so a configured 300
			// gives 250. rangeStart is never advanced, so every pass reads from the first matching
			// row.
			int rangeStart =1;
			int rangeRowsCount=25;



			DataObject globalConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria migCategoryCiteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",QueryConstants.EQUAL);
			if(is_WorkEngine_Thread){
				Criteria migRangeCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WE_MIGRATION_RANGE",QueryConstants.EQUAL);
				if(!globalConfigDO.isEmpty()){
					Row globalConfigRow=globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migRangeCriteria));
					if(globalConfigRow != null){
						rangeRowsCount = Integer.parseInt((String)globalConfigRow.get("PARAMVALUE"));
					}
					if(rangeRowsCount > 100){
						rangeRowsCount = 100;// 100 requests at a time
					}
				}
			}else{
				Criteria migRangeCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"THD_REQUEST_MIGRATION_RANGE",QueryConstants.EQUAL);
				if(!globalConfigDO.isEmpty()){
					Row globalConfigRow=globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migRangeCriteria));
					if(globalConfigRow != null){
						rangeRowsCount = Integer.parseInt((String)globalConfigRow.get("PARAMVALUE"));
					}
					if(rangeRowsCount > 250){
						rangeRowsCount = 250;//250 requests at a time
					}
				}
			}

			boolean isTimeOut = false;//Reached Time limit
			boolean canMigrateData = true;
			while(canMigrateData && !isTimeOut){// iterating to get conversation Thread requests


				Range range = new Range(rangeStart,rangeRowsCount);
				threadedReqQuery.setRange(range);
				logger.log(Level.INFO, "Query for Conversation Migration is "+RelationalAPI.getInstance().getSelectSQL(threadedReqQuery));
				DataObject threadedReqDO =  DataAccessUtil.getInstance().get(threadedReqQuery);

				// An empty batch ends the loop. Only a background run then sets the GlobalConfig
				// completion flag, suspends the ConversationMigrationTemplate task and logs
				// completion.
				if(threadedReqDO.isEmpty()){
					canMigrateData=false;// no data to perform conversation migration (All requests have been converted).
					logger.log(Level.INFO,"No data available for migration");
					if(is_WorkEngine_Thread){
						updateConversationMigrationStatus();//Migration completed
						AdminUtil.getInstance().suspendTask("ConversationMigrationTemplate");
						ServiceDeskUtil.getInstance().populateSystemLog("CONVERSATION_MIGRATION","","Conversation Migration process is completed.","",2,4);
					}			
				}else{

					performConversationMigration(threadedReqDO,is_WorkEngine_Thread);
					logger.log(Level.INFO,"Conversation Migration completed for a set");
				}

				// The time limit applies only to background runs that still have data; a negative
				// limit never times out. With a limit of 5, five elapsed whole hours stop the
				// loop.
				if(is_WorkEngine_Thread){	 
					if(canMigrateData && conversationTimeLimit >= 0){
						long currentTime = System.currentTimeMillis();
						int timeTakenInHrs =(int) (currentTime - startTime) / (1000 * 60 * 60);
						if(timeTakenInHrs >=conversationTimeLimit){
							isTimeOut = true;
							logger.log(Level.INFO,"Migration is timed out. will start after sleep time");
							ServiceDeskUtil.getInstance().populateSystemLog("CONVERSATION_MIGRATION","","Conversation Migration process  is timed out.","",2,4);
						}
					}
				}
			}
			if(!isTimeOut){
				logger.log(Level.INFO,"Conversation Migration completed");
			}
		} 
		catch (Exception e) {
			throw e;
		}finally {
			// Resumes the suspended work-engine transaction whether migration finished, timed out
			// or threw.
			if(is_WorkEngine_Thread){
				if(txn != null){
					ResourcesUtil.getInstance().getUserTransaction().resume(txn);
					logger.log(Level.INFO,"WorkEngine's Default Transaction resumes.");
				}
			}

		}
	}

	/**
	 * update GlobalConfig with status of migration.
	 * 
	 * @param void
	 * @return void
	 */
	public void updateConversationMigrationStatus()throws Exception{
		// Marks migration complete by setting PARAMVALUE to "true". The row is looked up in a
		// clone of the cached config, and nothing is written when the cache has no such row.
		DataObject globalConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria migCategoryCiteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",QueryConstants.EQUAL);
		Criteria migStatusCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IS_CONVERSATION_MIGRATION_COMPLETED",QueryConstants.EQUAL);
		globalConfigDO = (DataObject)globalConfigDO.clone();// since cache object is in read only mode
		Row globalConfigRow=globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migStatusCriteria));
		if(globalConfigRow != null){
			UpdateQueryImpl u=new UpdateQueryImpl("GlobalConfig");
			u.setCriteria(migCategoryCiteria.and(migStatusCriteria));
			u.setUpdateColumn("PARAMVALUE", "true");
			DataAccessUtil.getInstance().update(u);
		}
	}

	/**
	 * whether Conversation Migration is completed or not is checked here.
	 * 
	 * @param void
	 * @return boolean
	 */
	public boolean isConversationMigrationCompleted() throws Exception{
		// Reads the flag from the cached GlobalConfig; Boolean.valueOf gives true only for "true"
		// in any case, so a missing row or any other value means migration still has to run.
		boolean migrationCompleted=false;
		DataObject globalConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria migCategoryCiteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",QueryConstants.EQUAL);
		Criteria migStatusCriteria=new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IS_CONVERSATION_MIGRATION_COMPLETED",QueryConstants.EQUAL);
		if(!globalConfigDO.isEmpty()){
			Row globalConfigRow=globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migStatusCriteria));
			if(globalConfigRow != null){
				migrationCompleted = Boolean.valueOf((String)globalConfigRow.get("PARAMVALUE"));
			}
		}
		return migrationCompleted;
	}	
	/**
	 * getConversationThreadDetails
	 * 
	 * @param treemap,workorderID,boolean.
	 * @return treemap
	 */
	public TreeMap getConversationThreadDetails(TreeMap treeMap, Long workorderID, boolean isTech) throws Exception {
		// Migrates threads under this request first when migration is incomplete, then adds its
		// conversations to the caller's map, sorted by CREATEDTIME ascending; non-technicians see
		// only public ones.
		boolean thd_Migration_status = isConversationMigrationCompleted();	
		//if conversation migration is not completed, migrate the request first.
		if(!thd_Migration_status){
			executeConversationMigration(workorderID);
		}

		SelectQueryImpl conversationSQL = new SelectQueryImpl(Table.getTable("Conversation"));
		Criteria conversationCriteria =new Criteria(Column.getColumn("Conversation","WORKORDERID"),workorderID,QueryConstants.EQUAL);
		if (!isTech) {
			conversationCriteria =conversationCriteria.and(new Criteria(Column.getColumn("Conversation","ISPUBLIC"),Boolean.TRUE,QueryConstants.EQUAL));
		}
		conversationSQL.setCriteria(conversationCriteria);
		conversationSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
		conversationSQL.addSortColumn(new SortColumn(Column.getColumn("Conversation","CREATEDTIME"), true));
		DataObject conversationDO = DataAccessUtil.getInstance().get(conversationSQL);
		if (!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")) {
			Iterator conversationDOIterator =conversationDO.getRows("Conversation");
			while (conversationDOIterator.hasNext()) {
				Row conversationRow = (Row) conversationDOIterator.next();
				Long createdTime= (Long)conversationRow.get("CREATEDTIME");
				String createdTimeStr="-";
				if(createdTime>0L){
					createdTimeStr=createdTime+"";
				}			
				Long userID = (Long)conversationRow.get("REQUESTERID");
				String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
				Hashtable hash = new Hashtable();
				// REQUESTERID is converted with toString, so each conversation row must carry a
				// requester.
				hash.put("USERID",userID.toString());
				hash.put("USERNAME",userName);
				Long conversationID = (Long)conversationRow.get("CONVERSATIONID");
				hash.put("CONVERSATIONID",conversationID.toString());
				hash.put("CONPUBLIC",conversationRow.get("ISPUBLIC"));		
				//attachments of the conversation
				if(((Boolean)conversationRow.get("HASATTACHMENT")).equals(true)){
					Hashtable attDetails =AttachmentUtil.getInstance().getAttachments("Conversation",conversationID);
					hash.put("CONATTDETAILS",attDetails);
					hash.put("HASATTACHMENTS",true);
				}	
				// Entries are keyed by creation time in the caller's map, so a conversation with
				// the same key as an existing notification entry replaces that entry.
				treeMap.put(createdTime,hash);
			}
		}
		return treeMap;
	}
	/**
	 * getThreadedRequestQuery
	 * 
	 * @param woID.
	 * @return query
	 */
	public SelectQueryImpl getThreadedRequestQuery(Long woID)throws Exception{
		// Selects thread rows whose child THD_WOID differs from the parent WORKORDERID, optionally
		// for one parent. The descending WORKORDERID sort keeps rows of one parent adjacent, which
		// getParentChildRequestMap relies on.
		SelectQueryImpl woThreadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
		Criteria threaded_Criteria=new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"),Column.getColumn("WorkOrder_Threaded","WORKORDERID"),QueryConstants.NOT_EQUAL);
		if(woID != null){ // To get thread workorder data
			threaded_Criteria = threaded_Criteria.and(new Criteria(Column.getColumn("WorkOrder_Threaded","WORKORDERID"),woID,QueryConstants.EQUAL));
		}
		woThreadedSQL.setCriteria(threaded_Criteria);
		woThreadedSQL.addSelectColumn(Column.getColumn("WorkOrder_Threaded","*"));
		SortColumn threadedSort = new SortColumn(Column.getColumn("WorkOrder_Threaded","WORKORDERID"), false);
		woThreadedSQL.addSortColumn(threadedSort);
		return woThreadedSQL;
	}
	/**
	 * get Replies Sent To Requester.
	 * 
	 * @param workOrderID,reqReplies.
	 * @return treemap
	 */
	public TreeMap getRepliesSentToRequester(Long workOrderID,boolean reqReplies)throws Exception{	
		// Shorthand for the full form with isTech false and no notification id.
		return getRepliesSentToRequester(workOrderID,reqReplies,false);
	}

	/**
	 * get Replies Sent To Requester.
	 * 
	 * @param workOrderID,reqReplies,boolean.
	 * @return treemap
	 */
	public TreeMap getRepliesSentToRequester(Long workOrderID,boolean reqReplies,boolean isTech)throws Exception
	{	
		return getRepliesSentToRequester(workOrderID,reqReplies,isTech,null);
	}	

	/**
	 * Gets the requests replies sent to repuester.
	 * @param workOrderID
	 * @param reqReplies
	 * @param isTech
	 * @param notificationId
	 * @throws Exception
	 * @return notificationMap.
	 */

	public TreeMap getRepliesSentToRequester(Long workOrderID,boolean reqReplies,boolean isTech,Long notificationId)throws Exception
	{	
		// The map uses AlphabeticSortImpl as its comparator; its keys are NOTIFICATIONDATE values,
		// and a later notification with an equal key replaces the earlier entry.
		TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
		Join join1 = new Join("Notification", "Notify_WorkOrder", 
				new String[] {"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join1);
		Join join2 = new Join("Notify_WorkOrder", "WorkOrder",
				new String[] {"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqlImpl.addJoin(join2);
		// With a notification id, description and recipients are joined too; the recipients join
		// is INNER, so a notification without recipient rows is not returned in that case.
		if(notificationId!=null)
		{
			Join join3 = new Join("Notification", "NotificationToDesc", 
					new String[] {"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
			sqlImpl.addJoin(join3);	
			Join join4 = new Join("Notification", "Notification_Recipients", 
					new String[] {"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN);
			sqlImpl.addJoin(join4);	
			sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
		}
		sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
		sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"),true));
		Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),workOrderID,QueryConstants.EQUAL);
		if(notificationId!=null)
		{
			Criteria notiCric = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"),(notificationId.toString()),QueryConstants.EQUAL,false);
			crit = crit.and(notiCric);
		}
		// With reqReplies, only reply-like types are kept: REQREPLY by LIKE, the others by
		// equality. Non-technicians additionally see only public notifications.
		if(reqReplies )
		{
			Criteria c1 = new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"REQREPLY",QueryConstants.LIKE,false);
			c1= c1.or(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"ADDCONVERSATION",QueryConstants.EQUAL,false));
			c1= c1.or(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"REQFORWARD",QueryConstants.EQUAL,false));
			c1= c1.or(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"RESEND",QueryConstants.EQUAL,false));
			c1= c1.or(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"CHAT_CONVERSATION",QueryConstants.EQUAL,false));
			if(!isTech)
			{
				Criteria c2 = new Criteria(Column.getColumn("Notification","ISPUBLIC"),Boolean.TRUE, QueryConstants.EQUAL);
				c1 = c1.and(c2);       
			}
			crit = crit.and(c1);
		}
		sqlImpl.setCriteria(crit);
		DataObject reqNotifyDO = DataAccessUtil.getInstance().get(sqlImpl);	
		logger.log(Level.FINE,"reqNotifyDO : {0}",reqNotifyDO);
		if(reqNotifyDO.containsTable("Notification"))
		{
			getAttachmentsList(workOrderID);
			Iterator it = reqNotifyDO.getRows("Notification");
			while(it.hasNext())
			{
				Row notifyRow = (Row)it.next();
				Long notifyID = (Long)notifyRow.get("NOTIFICATIONID");
				Long notifyTime =(Long)notifyRow.get("NOTIFICATIONDATE");
				Long senderID = (Long)notifyRow.get("SENDERID");
				String notifytype = (String)notifyRow.get("NOTIFICATIONTYPE");
				Hashtable hash = new Hashtable();
				hash.put("NOTIFYID",notifyID.toString());
				hash.put("USERID",senderID.toString());
				String userName = HdServiceDeskUtil.getInstance().getUserName(senderID);
				hash.put("USERNAME",userName);
				hash.put("NOTIFYTYPE",notifytype);
				hash.put("NOTIFYPUBLIC",notifyRow.get("ISPUBLIC"));
				// HASATTACHMENT is unboxed, so it must be non-null on every notification row.
				if(((Boolean)notifyRow.get("HASATTACHMENT")))
				{
					hash.put("HASATTACHMENTS",true);
				}
				if(notificationId!=null)
				{
					hash.put("NOTIFYTITLE",notifyRow.get("NOTIFICATIONTITLE"));
					Criteria notiCric = new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID"),(notifyID.toString()),QueryConstants.EQUAL,false);
					hash.put("NOTIFYDESC",(String)reqNotifyDO.getValue("NotificationToDesc", "DESCRIPTION", notiCric));	
					if(!reqNotifyDO.isEmpty()){
						if(reqNotifyDO.containsTable("Notification_Recipients")){
							String toAddress = null;
							String ccAddress = null;
							// All recipient rows in the result are joined into comma lists by
							// type; with a single notification id they belong to that
							// notification. TO a, TO b and CC c give TOADDRESS "a,b" and CCADDRESS
							// "c"; BCC rows are ignored.
							Iterator iterVal = reqNotifyDO.getRows("Notification_Recipients");
							while(iterVal.hasNext()) {
								Row row = (Row)iterVal.next();
								if(row != null) {
									String addressFormat = (String)row.get("TO_CC_BCC");
									String recpMailID = (String)row.get("RECIPIENT_EMAIL");
									if("TO".equalsIgnoreCase(addressFormat)){
										if(toAddress != null){
											toAddress += "," +recpMailID;
										}else{
											toAddress = recpMailID ;
										}
									}
									if("CC".equalsIgnoreCase(addressFormat)){
										if(ccAddress != null){
											ccAddress += "," +recpMailID;
										}else{
											ccAddress = recpMailID ;
										}
									}
								}
							}
							if(toAddress != null){
								hash.put("TOADDRESS",toAddress);
							}
							if(ccAddress != null){
								hash.put("CCADDRESS",ccAddress);
							}
						}
					}
				}

				notificationMap.put(notifyTime,hash);
			}
			logger.log(Level.FINE,"notificationMap : {0}",notificationMap);
		}

		return notificationMap;	
	}

	/**
	 * get Attachments List.
	 * 
	 * @param workOrderID.
	 * @return DataObject
	 */
	public DataObject getAttachmentsList(Long workOrderID)throws Exception
	{		
		// The INNER JOIN returns only notifications of this request that have attachment rows,
		// with Notify_Attachments columns selected.
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
		Join join1 = new Join("Notify_WorkOrder", "Notify_Attachments", 
				new String[] {"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN);
		sqlImpl.addJoin(join1);
		sqlImpl.addSelectColumn(Column.getColumn("Notify_Attachments", "*"));	
		Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),workOrderID,QueryConstants.EQUAL);
		sqlImpl.setCriteria(crit);
		DataObject attachmentDO = DataAccessUtil.getInstance().get(sqlImpl);		
		logger.log(Level.FINE,"attachmentDO : {0}",attachmentDO);
		return attachmentDO;		
	}	

	/**
	 * Get Conversation Details.
	 * 
	 * @param woID,reqReplies,isTech
	 * @return treemap
	 */
	public TreeMap getConversationDetails(Long woID,boolean reqReplies, boolean isTech)throws Exception{	
		// Notifications go into the map first, then conversations are added, so on an equal time
		// key the conversation entry wins.
		TreeMap treeMap = getRepliesSentToRequester(woID,reqReplies,isTech);
		treeMap = getConversationThreadDetails(treeMap,woID,isTech);
		return treeMap;	
	}
	/**
	 * move workorde to Conversation.
	 * 
	 * @param parentId,woIDList.
	 * @return void
	 */
	public void moveWorkorderToConversation(Long parentId, Long[] woIDList)throws Exception{
		// Defaults to merge mode, which also writes a MERGE history row for each conversation.
		moveWorkorderToConversation(parentId,woIDList,false);
	}	
	/**
	 * move workorde to Conversation.
	 * 
	 * @param parentId,woIDList,boolean.
	 * @return void
	 */
	public void moveWorkorderToConversation(Long parentId, Long[] woIDList,boolean isWorkEngineMigration)throws Exception{
		for(int i = 0; i < woIDList.length; i++){
			Long  childWOID = woIDList[i];			
			// A child with no WorkOrder and WorkOrderStates pair yields an empty DataObject and no
			// conversation, but its attachment history folder below is still removed.
			DataObject childWODO = getThreadedRequestDO(childWOID);
			if(!childWODO.isEmpty())
			{
				HashMap conversationDetails = new HashMap();
				Row childWoRow  = childWODO.getFirstRow("WorkOrder");
				Row childWoStatesRow = childWODO.getFirstRow("WorkOrderStates");
				if(isWorkEngineMigration){
					conversationDetails.put("MODE", "WORKENGINEMIGRATION");
				}else{
					conversationDetails.put("MODE", "MERGE");
				}
				conversationDetails.put("TITLE", childWoRow.get("TITLE"));
				// CHILDWOID is the string used as the history description, while CHILD_WOID is the
				// numeric id stored on the conversation itself.
				conversationDetails.put("CHILDWOID", childWOID.toString());
				conversationDetails.put("PARENTWOID", parentId);
				conversationDetails.put("REQUESTERID", childWoRow.get("REQUESTERID"));
				conversationDetails.put("CREATEDTIME",childWoRow.get("CREATEDTIME"));
				// The full description and its attachment id come from WorkOrderToDescription when
				// present; otherwise the short WorkOrder DESCRIPTION is used.
				if(childWODO.containsTable("WorkOrderToDescription")){
					Row childWoDescRow = childWODO.getFirstRow("WorkOrderToDescription");
					conversationDetails.put("DESCRIPTION", childWoDescRow.get("FULLDESCRIPTION"));
					conversationDetails.put("ATTACHMENTID", childWoDescRow.get("ATTACHMENTID"));
				}else{
					conversationDetails.put("DESCRIPTION", childWoRow.get("DESCRIPTION"));

				}		
				conversationDetails.put("CHILD_WOID",childWoRow.get("WORKORDERID"));
				DataObject conversationDO = addConversationEntries(conversationDetails);
				Long conversationID = (Long)conversationDO.getFirstValue("Conversation", "CONVERSATIONID");
				// When the child has attachments, each is copied to a new attachment row linked to
				// the conversation, then updateConversationAttachments is called with the
				// conversation id.
				if(childWoStatesRow.get("HASATTACHMENT").equals(true))
				{
					moveWorkorderAttachmentsToConversation(childWOID,conversationID);
					HdAttachmentUtil.getInstance().updateConversationAttachments(conversationID);
				}

				// Each child recipient becomes a ConversationRecipients row copying name, email
				// and type, added one at a time; addConversationEntries was given no address lists
				// here, so none of them are checked for duplicates.
				if(childWODO.containsTable("WorkOrder_Recipients")){

					Iterator itr = childWODO.getRows("WorkOrder_Recipients");				
					while(itr.hasNext()){
						Row childRecipientsRow = (Row)itr.next();
						DataObject dobj = ResourcesUtil.getInstance().constructDataObject(); 
						Row conversationRecipientsRow = new Row("ConversationRecipients");
						conversationRecipientsRow.set("CONVERSATIONID",conversationID);
						conversationRecipientsRow.set("RECIPIENT_NAME",childRecipientsRow.get("RECIPIENT_NAME"));
						conversationRecipientsRow.set("RECIPIENT_EMAIL",childRecipientsRow.get("RECIPIENT_EMAIL"));
						conversationRecipientsRow.set("TO_CC_BCC",childRecipientsRow.get("TO_CC_BCC"));
						dobj.addRow(conversationRecipientsRow);
						ResourcesUtil.getInstance().add(dobj);
					}
				}					
			}
			// Deletes the child's folder under fileAttachments/History/Request/<range>/<id> when
			// it exists; the file deletion is not undone if the surrounding transaction later
			// rolls back.
			String fileRange=AttachmentUtil.getInstance().getFolderNameForID(childWOID);
			File path = new File(SDDataManager.getInstance().getRootDir()+File.separator+"fileAttachments"+File.separator+"History"+File.separator+"Request"+File.separator+fileRange+File.separator+childWOID);  
			if (path.exists() && path.isDirectory()) 
			{		
				FileUtils.deleteDirectory(path);
			}		 
		}
	}	
	/**
	 * get threadedRequest DataObject..
	 * 
	 * @param woID.
	 * @return DataObject
	 */
	private DataObject getThreadedRequestDO(Long woID) throws Exception{
		// WorkOrderStates is INNER joined, so a request without a states row returns nothing.
		// Description and recipients are LEFT joined, so they are optional.
		SelectQuery threadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] joinColumnName = {"WORKORDERID"};
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		Join jWOS = new Join("WorkOrder", "WorkOrderStates", joinColumnName, joinColumnName, Join.INNER_JOIN);
		threadedSQL.addJoin(jWOS);
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		Join jWO2Desc = new Join("WorkOrder", "WorkOrderToDescription", joinColumnName, joinColumnName, Join.LEFT_JOIN);
		threadedSQL.addJoin(jWO2Desc);
		Join joinRecipients = new Join("WorkOrder","WorkOrder_Recipients", joinColumnName, joinColumnName, Join.LEFT_JOIN);
		threadedSQL.addJoin(joinRecipients);
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));	
		Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		threadedSQL.setCriteria(woCR);
		DataObject threadedReqDO =  DataAccessUtil.getInstance().get(threadedSQL);	
		return threadedReqDO;
	}
	/**
	 * move workorder Attachments to Conversation.
	 * 
	 * @param workorderID,conversationID.
	 * @return void
	 */
	public void moveWorkorderAttachmentsToConversation(Long workorderID,Long conversationID) throws Exception{

		// Each WorkOrderAttachment of the request gets a fresh SDeskAttachment copy, and that
		// copy's id is linked to the conversation, so the request and the conversation hold
		// separate attachment rows.
		SelectQuery woAttachemntsSQL= new SelectQueryImpl (Table.getTable("WorkOrderAttachment"));		
		Criteria attachmentCriteria  = new Criteria(Column.getColumn("WorkOrderAttachment","WORKORDERID"),workorderID,QueryConstants.EQUAL);
		woAttachemntsSQL.setCriteria(attachmentCriteria);
		woAttachemntsSQL.addSelectColumn(Column.getColumn("WorkOrderAttachment","ATTACHMENTID"));	
		woAttachemntsSQL.addSelectColumn(Column.getColumn("WorkOrderAttachment","WORKORDERID"));
		DataObject woAttachemntsDO =  DataAccessUtil.getInstance().get(woAttachemntsSQL);

		if(!woAttachemntsDO.isEmpty() && woAttachemntsDO.containsTable("WorkOrderAttachment"))
		{		Iterator woAttachItr = woAttachemntsDO.getRows("WorkOrderAttachment");
		while(woAttachItr.hasNext()){
			Row woAttachmentRow = (Row)woAttachItr.next();
			Long woAttachId = (Long) woAttachmentRow.get("ATTACHMENTID");
			Long newAttachmentID = getNewSDeskAttachmentID(woAttachId);
			DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
			Row conversionAttachmentRow = new Row("ConversationAttachment");
			conversionAttachmentRow.set("CONVERSATIONID",conversationID);
			conversionAttachmentRow.set("ATTACHMENTID",newAttachmentID);
			attDO.addRow(conversionAttachmentRow);
			ResourcesUtil.getInstance().add(attDO);
		}
		}	
	}
	/**
	 * get new SDeskTable AttachmentID.
	 * 
	 * @param attachID.
	 * @return Long
	 */
	public Long getNewSDeskAttachmentID(Long attachID)throws Exception{
		// Copies the attachment row and returns the ATTACHMENTID found in the DataObject returned
		// by the add.
		DataObject sdeskAttachmentDO = copySDeskAttachmentRow(attachID);
		sdeskAttachmentDO.getFirstRow("SDeskAttachment");
		Long newAttachmentID = (Long) sdeskAttachmentDO.getFirstValue("SDeskAttachment", "ATTACHMENTID");
		return newAttachmentID;
	}
	/**
	 * moveChildRequestConversations
	 * 
	 * @param parentId, woIDList.
	 * @return void
	 */
	private void moveChildRequestConversations(Long parentId, Long[] woIDList)throws Exception{

		// Conversations already held by each child, including ones from earlier merges into that
		// child, are re-pointed to the parent, one update per child.
		for(int i = 0; i < woIDList.length; i++){		 
			Long  childWOID = woIDList[i];

			logger.log( Level.FINE, "Going to move child request conversations of request id : {0} to parent requestid {1} .",new Object[]{childWOID,parentId});		
			UpdateQuery conversationUpdateQuery =  new UpdateQueryImpl("Conversation");
			Criteria conv_Criteria = new Criteria(Column.getColumn("Conversation", "WORKORDERID"), childWOID, QueryConstants.EQUAL);
			conversationUpdateQuery.setCriteria(conv_Criteria);
			conversationUpdateQuery.setUpdateColumn("WORKORDERID", parentId);
			ResourcesUtil.getInstance().update(conversationUpdateQuery);
		}
	}	

	public void moveMessageIdToWO(Long parentId, Long[] woIDList)
	{
		// All WO_TO_MESSAGEID rows of the children get the parent id. Any failure is logged at
		// INFO and swallowed, so the merge continues without them.
		try {
			Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID","WORKORDERID"),woIDList,QueryConstants.IN);
			DataObject dob = DataAccessUtil.getInstance().get("WO_TO_MESSAGEID", crit);
			if(!dob.isEmpty()){
				dob.set("WO_TO_MESSAGEID","WORKORDERID",parentId);
				ResourcesUtil.getInstance().update(dob);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO," Exception occured while moving child request messageid {0} to parent request :  {1} ",new Object[]{woIDList,parentId});		
		} 
	}


	/**
	 * get ParentChild RequestMap.
	 * 
	 *@param threadedRequestDO.
	 * @return HashMap
	 */
	public HashMap getParentChildRequestMap(DataObject threadedRequestDO)throws Exception{

		Long  prevParentID;
		ArrayList<Long> childReqList;
		HashMap parentChildRequestMap = new HashMap();
		// Groups consecutive rows by WORKORDERID. For example, (9,3), (9,4), (5,2) as parent and
		// child give {9: [3, 4], 5: [2]}. If rows of one parent were not adjacent, the later group
		// would replace the earlier list for that key; an empty input gives an empty map.
		if(!threadedRequestDO.isEmpty()){
			Iterator threadedReqItr = threadedRequestDO.getRows("WorkOrder_Threaded");
			prevParentID=(Long)threadedRequestDO.getFirstValue("WorkOrder_Threaded", "WORKORDERID");		
			childReqList = new ArrayList<Long>();
			while (threadedReqItr.hasNext()){
				Row threadedRow = (Row) threadedReqItr.next();
				Long parentID = (Long)threadedRow.get("WORKORDERID");
				Long threadedReqId = (Long)threadedRow.get("THD_WOID");
				if(!parentID.equals(prevParentID)){// Unique parentReqId are set to different child Requests 
					parentChildRequestMap.put(prevParentID,childReqList);
					childReqList= new ArrayList<Long>();
					prevParentID= parentID;
				}
				childReqList.add(threadedReqId);
			}
			parentChildRequestMap.put(prevParentID,childReqList);//last set of ids is added for the last parentRequestID.
		}
		return parentChildRequestMap;
	}	
	/**
	 * copy SDeskAttachmentRow.
	 * 
	 * @param attachID
	 * @return DataObject
	 */
	public DataObject copySDeskAttachmentRow(Long attachID) throws Exception{

		// Only name, path and size are copied into the new row, so both rows point at the same
		// ATTACHMENTPATH and the new id is whatever the add assigns.
		SelectQuery sdeskAttachSQL= new SelectQueryImpl (Table.getTable("SDeskAttachment"));	
		Criteria attachmentCriteria  = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attachID,QueryConstants.EQUAL);
		sdeskAttachSQL.setCriteria(attachmentCriteria);
		sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
		sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
		sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
		DataObject attDO =  DataAccessUtil.getInstance().get(sdeskAttachSQL);	
		Row oldSDeskAttachRow=attDO.getFirstRow("SDeskAttachment");

		DataObject copySDeskAttachmentDO = ResourcesUtil.getInstance().constructDataObject(); 	
		Row newSDeskAttachRow = new Row("SDeskAttachment");	
		newSDeskAttachRow.set("ATTACHMENTNAME",oldSDeskAttachRow.get("ATTACHMENTNAME"));
		newSDeskAttachRow.set("ATTACHMENTPATH",oldSDeskAttachRow.get("ATTACHMENTPATH"));	
		newSDeskAttachRow.set("ATTACHMENTSIZE",oldSDeskAttachRow.get("ATTACHMENTSIZE"));
		copySDeskAttachmentDO.addRow(newSDeskAttachRow);
		copySDeskAttachmentDO = ResourcesUtil.getInstance().add(copySDeskAttachmentDO);
		return copySDeskAttachmentDO;		
	}
	/**
	 * move Conversation Attachments to Workorder.
	 * 
	 * @param conversationID,workorderID.
	 * @return boolean
	 */
	public boolean moveConversationAttachmentsToWorkorder(Long conversationID,Long workorderID) throws Exception{
		// The reverse of moveWorkorderAttachmentsToConversation. It returns true when the
		// conversation had any attachment rows, and each is copied to a fresh SDeskAttachment row
		// linked to the request.
		boolean hasAttachments=false;
		SelectQuery convAttachemntsSQL= new SelectQueryImpl (Table.getTable("ConversationAttachment"));		
		Criteria attachmentCriteria  = new Criteria(Column.getColumn("ConversationAttachment","CONVERSATIONID"),conversationID,QueryConstants.EQUAL);
		convAttachemntsSQL.setCriteria(attachmentCriteria);
		convAttachemntsSQL.addSelectColumn(Column.getColumn("ConversationAttachment","*"));	
		DataObject convAttachemntsDO =  DataAccessUtil.getInstance().get(convAttachemntsSQL);

		if(!convAttachemntsDO.isEmpty()){
			hasAttachments=true;
			Iterator convAttachItr = convAttachemntsDO.getRows("ConversationAttachment");
			while(convAttachItr.hasNext()){
				Row convAttachmentRow = (Row)convAttachItr.next();
				Long convAttachId = (Long) convAttachmentRow.get("ATTACHMENTID");
				Long newAttachmentID = getNewSDeskAttachmentID(convAttachId);
				DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
				Row woAttachmentRow = new Row("WorkOrderAttachment");
				woAttachmentRow.set("WORKORDERID",workorderID);
				woAttachmentRow.set("ATTACHMENTID",newAttachmentID);
				attDO.addRow(woAttachmentRow);
				ResourcesUtil.getInstance().add(attDO);
			}
		}	
		return hasAttachments;
	}

	/**
	 * get WorkOrder Personality from database.
	 * 
	 * @param woID.
	 * @return DataObject
	 */
	public DataObject getWorkOrderPersonality(Long woID) throws Exception
	{
		// Shorthand for the full form with no escape list and no extra criterion.
		return getWorkOrderPersonality(woID,null);
	}

	/**
	 * get WorkOrder Personality from database.
	 * 
	 * @param woID, escapeList.
	 * @return DataObject
	 */
	public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList) throws Exception
	{
		return getWorkOrderPersonality(woID,escapeList,null);
	}
	
	/**
	 * get WorkOrder Personality from database.
	 * 
	 * @param woID, escapeList, ciRel.
	 * @return DataObject
	 */
	public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList,Criteria ciRel) throws Exception
	{
		// A first small query reads only the catalog flag and the ids to choose the query shape,
		// and throws when the request does not exist. ciRel is ANDed only into the full query
		// below.
		Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID,QueryConstants.EQUAL);
		DataObject personalityDO = null;
		SelectQuery sql = new SelectQueryImpl( Table.getTable( "WorkOrder" ) );
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));


		sql.setCriteria(woCR);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		if(woDO.isEmpty()){
			throw new Exception("NO WORKORDER WITH ID "+woID+" EXISTS");
		}
		if(ciRel!=null){
			woCR=woCR.and(ciRel);
		}
		Row woRow = woDO.getRow("WorkOrder",(Criteria) null );
		Boolean isSCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
		logger.log(Level.FINE,"woRow is "+woRow);
		// Catalog requests also join ServiceCatalog_Fields and the service's own field table. A
		// missing SERVICEID falls back to the template's parent service.
		if( isSCatalogTemplate ){
			Long templateID = (Long)woRow.get("TEMPLATEID");
			Long serviceID = (Long)woRow.get("SERVICEID");
			if(serviceID == null)
			{
				serviceID = ServiceTemplateUtil.getInstance().getParentService(templateID);
			}
			if(escapeList == null)
			{
				escapeList = new ArrayList(1);
			}
			sql = getWorkOrderPersonalitySQL( escapeList );
			String serviceFieldTblName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
			logger.log(Level.FINE,"serviceFieldTblName is "+serviceFieldTblName);
			String[] joinColName = { "WORKORDERID" };
			Join jGLFld = new Join("WorkOrder","ServiceCatalog_Fields", joinColName, joinColName, Join.LEFT_JOIN);
			Join jSerFld = new Join("WorkOrder",serviceFieldTblName, joinColName, joinColName, Join.LEFT_JOIN);
			ArrayList tableNames = new ArrayList();
			tableNames.add("ColumnAliases");
			
			// The ColumnAliases lists for both field tables are cached under "UDF". On a miss they
			// are read and cached, and every aliased COLUMNNAME becomes a selected column of its
			// table.
			DataObject globalUdfDO = (DataObject) CacheUtil.getFromCache( "UDF", "ServiceCatalog_Fields", tableNames, false);
			if(globalUdfDO == null)
			{
				globalUdfDO = DataAccessUtil.getInstance().get("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", QueryConstants.EQUAL));
				CacheUtil.addToCache( "UDF", "ServiceCatalog_Fields", globalUdfDO, tableNames);
			}
			sql.addJoin(jGLFld);
			sql.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", "WORKORDERID"));
			if(globalUdfDO.containsTable("ColumnAliases"))
			{
				Iterator iter = globalUdfDO.getRows("ColumnAliases");
				while(iter.hasNext())
				{
					Row caRow = (Row)iter.next();
					String colName = (String)caRow.get("COLUMNNAME");
					sql.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", colName));
				}
			}

			DataObject serviceUdfDO = (DataObject) CacheUtil.getFromCache( "UDF", serviceFieldTblName, tableNames, false);
			if(serviceUdfDO == null)
			{
				serviceUdfDO = DataAccessUtil.getInstance().get("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceFieldTblName, QueryConstants.EQUAL,Boolean.FALSE.booleanValue()));
				CacheUtil.addToCache( "UDF", serviceFieldTblName, serviceUdfDO, tableNames);
			}
			sql.addJoin(jSerFld);
			sql.addSelectColumn(Column.getColumn(serviceFieldTblName, "WORKORDERID"));
			if(serviceUdfDO.containsTable("ColumnAliases"))
			{
				Iterator iter = serviceUdfDO.getRows("ColumnAliases");
				while(iter.hasNext())
				{
					Row caRow = (Row)iter.next();
					String colName = (String)caRow.get("COLUMNNAME");
					sql.addSelectColumn(Column.getColumn(serviceFieldTblName, colName));
				}
			}

		}else{
			sql = getWorkOrderPersonalitySQL( escapeList );
		}		
		sql.setCriteria(woCR);
		personalityDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"personalityDO size is "+personalityDO.toString().length());
		// When the first description row has an ATTACHMENTID, non-empty attachment text replaces
		// FULLDESCRIPTION in the returned DataObject.
		if(personalityDO.containsTable("WorkOrderToDescription")){
			Iterator tmpItr = personalityDO.getRows("WorkOrderToDescription");
			Row tmpRow = (Row)tmpItr.next();
			Long attachID= (Long)tmpRow.get("ATTACHMENTID");
			if(attachID != null){
				String content=AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				if(content.length()>0){
					tmpRow.set("FULLDESCRIPTION",content);						
					personalityDO.updateRow(tmpRow);
				}		
			}
		}
		return personalityDO;
	}

	/**
	 * get WorkOrder Personality from database.
	 * 
	 * @param escapeList.
	 * @return SelectQuery
	 */
	protected SelectQuery getWorkOrderPersonalitySQL( ArrayList escapeList ) throws Exception
	{
		logger.log(Level.FINE,"getWorkOrderPersonalitySQL called with escapeList" + escapeList);
		// WorkOrder and WorkOrderStates are always selected, and states is INNER joined. Each
		// other table is LEFT joined unless its name is in escapeList; null means join everything.
		SelectQuery sql = new SelectQueryImpl( Table.getTable( "WorkOrder" ) );
		String[] joinColumnName = { "WORKORDERID" };
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));

		
		Join jWOS = new Join("WorkOrder","WorkOrderStates", joinColumnName, joinColumnName, Join.INNER_JOIN);

		sql.addJoin(jWOS);
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

		if(escapeList == null || !escapeList.contains("WorkOrderToDescription"))
		{
			Join jWO2Desc = new Join("WorkOrder","WorkOrderToDescription", joinColumnName, joinColumnName, Join.LEFT_JOIN);
			sql.addJoin(jWO2Desc);
			sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		}
		if(escapeList == null || !escapeList.contains("WorkOrder_Fields"))
		{
			Join jWOF = new Join("WorkOrder","WorkOrder_Fields", joinColumnName, joinColumnName, Join.LEFT_JOIN);
			sql.addJoin(jWOF);
			sql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		}

		if(escapeList == null || !escapeList.contains("WorkOrder_Multi_Fields"))
		{
			Join multiUDFJoin = new Join("WorkOrder","WorkOrder_Multi_Fields", joinColumnName,joinColumnName, Join.LEFT_JOIN);
			sql.addJoin(multiUDFJoin);
			sql.addSelectColumn(Column.getColumn("WorkOrder_Multi_Fields", "*"));
		}

		if(escapeList == null || !escapeList.contains("WorkOrder_Threaded"))
		{
			// This join is on THD_WOID, so it brings the thread row in which this request is the
			// child.
			Join jWOTHD = new Join("WorkOrder","WorkOrder_Threaded", joinColumnName, new String[] { "THD_WOID" }, Join.LEFT_JOIN);
			sql.addJoin(jWOTHD);
			sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
		}
		if(escapeList == null || !escapeList.contains("RequestResolution"))
		{
			Join jWOResolution = new Join("WorkOrder","RequestResolution", joinColumnName, new String[] { "REQUESTID" }, Join.LEFT_JOIN);
			sql.addJoin(jWOResolution);
			sql.addSelectColumn(Column.getColumn("RequestResolution", "*"));
		}
		if(escapeList == null || !escapeList.contains("RequestResolver"))
		{
			Join jWOResolver = new Join("WorkOrder","RequestResolver", joinColumnName, new String[]{ "REQUESTID" }, Join.LEFT_JOIN);
			sql.addJoin(jWOResolver);
			sql.addSelectColumn(Column.getColumn("RequestResolver","*"));
		}
		if(escapeList == null || !escapeList.contains("WorkOrder_Queue"))
		{
			Join jWOQ = new Join("WorkOrder","WorkOrder_Queue", joinColumnName, joinColumnName, Join.LEFT_JOIN);
			sql.addJoin(jWOQ);
			sql.addSelectColumn(Column.getColumn("WorkOrder_Queue","*"));
		}
		if(escapeList == null || !escapeList.contains("WORKORDER_CALLBACK"))
		{
			Join joinReqCallback = new Join("WorkOrder","WORKORDER_CALLBACK", joinColumnName, joinColumnName, Join.LEFT_JOIN);
			sql.addJoin(joinReqCallback);
			sql.addSelectColumn(Column.getColumn("WORKORDER_CALLBACK","*"));
		}
		if(escapeList == null || !escapeList.contains("WorkOrderToCI"))
		{
			String[] wocimap_base = {"WORKORDERID"};
			String[] wocimap_ref = {"WORKORDERID"};
			Join joinCIMap = new Join("WorkOrder","WorkOrderToCI", wocimap_base, wocimap_ref, Join.LEFT_JOIN);
			sql.addJoin(joinCIMap);
			sql.addSelectColumn(Column.getColumn("WorkOrderToCI","*"));
		}
		if(escapeList == null || !escapeList.contains("WO_Resources"))
		{
			String[] woid_base = {"WORKORDERID"};
			String[] woid_ref = {"WOID"};
			Join joinResources = new Join("WorkOrder","WO_Resources", woid_base, woid_ref, Join.LEFT_JOIN);
			sql.addJoin(joinResources);
			sql.addSelectColumn(Column.getColumn("WO_Resources","*"));

			/* Getting answers table for the Resource */
			String[] mappingid_base = {"UID"};
			// ResourcesQAMapping is joined through WO_Resources UID to MAPPINGID, so it is only
			// included when WO_Resources is.
			String[] mappingid_ref = {"MAPPINGID"};
			Join joinAnswersTable = new Join("WO_Resources","ResourcesQAMapping", mappingid_base, mappingid_ref , Join.LEFT_JOIN);
			sql.addJoin(joinAnswersTable);
			sql.addSelectColumn(Column.getColumn("ResourcesQAMapping","*"));
		}

		return sql;
	}
	/**
	 * update CMDB Details.
	 * 
	 * @param woIDList.
	 * @return void
	 */
	public void updateCMDBDetails(Long[] woIDList) throws Exception{
		// For each child in a pending status with a service or CI, the CMDB counters are
		// decremented. This runs before the children are deleted, since the status, service and CI
		// are read from their rows.
		if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) 
		{
			for (Long i : woIDList) {
				Long statusID = null;
				Long serviceID = null;
				Long ciID = null;
				DataObject woDO = getRequestDOForCMDBUpdate(i);
				if(!woDO.isEmpty()){
					statusID = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
					serviceID = (Long) woDO.getRow("WorkOrder").get("SERVICEID");
					ciID = (Long) woDO.getRow("WorkOrder").get("CIID");

					if (((serviceID!=null) || (ciID!=null)) && HdServiceDeskUtil.getInstance().getIsPending(statusID)) 
					{
						if (serviceID != null) 
						{
							logger.log(Level.INFO,"Decrement the counter for the same");
							HdCMDBUtil.getInstance().decrementCount(serviceID,"Request", "service");
						}

						if(ciID != null)
						{
							logger.log(Level.INFO,"Decrement the counter for the same");
							HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");
						}
					}
				}
			}
		}		 
	}
	/**
	 * get Request DO For CMDBUpdate.
	 * 
	 * @param woID.
	 * @return DataObject
	 */
	private DataObject getRequestDOForCMDBUpdate(Long woID) throws Exception{
		// Fetches only the ids, SERVICEID, CIID and STATUSID needed for the CMDB decision; the
		// INNER join drops requests without a states row.
		SelectQuery threadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] joinColumnName = {"WORKORDERID"};
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "CIID"));
		Join jWOS = new Join("WorkOrder","WorkOrderStates", joinColumnName, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
		threadedSQL.addJoin(jWOS);
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		Criteria woCR = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		threadedSQL.setCriteria(woCR);
		DataObject threadedReqDO =  DataAccessUtil.getInstance().get(threadedSQL);	
		return threadedReqDO;
	}
	/**
	 * get ParentWo Id.
	 * 
	 * @param childWoId.
	 * @return Long
	 */
	public Long getParentWoId(Long childWoId)throws Exception{
		// Finds the conversation created from the given child and returns the request that holds
		// it; the result is null when that child was never converted.
		Long woId = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Conversation"));
		sq.addSelectColumn(Column.getColumn("Conversation", "*"));
		Criteria c=new Criteria(Column.getColumn("Conversation","CHILD_WOID"),childWoId,QueryConstants.EQUAL);
		sq.setCriteria(c);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		if(!dobj.isEmpty()){
			Row row = dobj.getRow("Conversation");
			woId = (Long)row.get("WORKORDERID");
		}
		return woId;		
	}

	/**
	 * move Conversation Recipients To Workorder.
	 * 
	 * @param conversationID,workorderID.
	 * @return boolean
	 */
	public boolean moveConversationRecipientsToWorkorder(Long conversationID,Long workorderID) throws Exception{
		// Copies each conversation recipient into a WorkOrder_Recipients row of the given request,
		// added one at a time, and returns whether any were found.
		boolean hasRecipients = false;
		SelectQuery convRecipientsSQL= new SelectQueryImpl (Table.getTable("ConversationRecipients"));
		Criteria recipientsCriteria  = new Criteria(Column.getColumn("ConversationRecipients","CONVERSATIONID"),conversationID,QueryConstants.EQUAL);
		convRecipientsSQL.setCriteria(recipientsCriteria);
		convRecipientsSQL.addSelectColumn(Column.getColumn("ConversationRecipients","*"));
		DataObject convRecipientsDO =  DataAccessUtil.getInstance().get(convRecipientsSQL);

		if(!convRecipientsDO.isEmpty()){
			hasRecipients = true;
			Iterator convRecipientsItr = convRecipientsDO.getRows("ConversationRecipients");
			while(convRecipientsItr.hasNext()){
				Row convRecipientsRow = (Row)convRecipientsItr.next();
				DataObject woRecipientsDO = ResourcesUtil.getInstance().constructDataObject();
				Row woRecipientsRow = new Row("WorkOrder_Recipients");
				woRecipientsRow.set("WORKORDERID",workorderID);
				woRecipientsRow.set("RECIPIENT_NAME",convRecipientsRow.get("RECIPIENT_NAME"));
				woRecipientsRow.set("RECIPIENT_EMAIL",convRecipientsRow.get("RECIPIENT_EMAIL"));
				woRecipientsRow.set("TO_CC_BCC",convRecipientsRow.get("TO_CC_BCC"));
				woRecipientsDO.addRow(woRecipientsRow);
				ResourcesUtil.getInstance().add(woRecipientsDO);
			}
		}
		return hasRecipients;
	}

	/**
	 * add Conversation As Attachment.
	 * 
	 * @param attModID,htmlMailContent,conversationDO.
	 */
	public void addConversationAsAttachment(Long attModID, String htmlMailContent, DataObject conversationDO) throws Exception{
		logger.log(Level.INFO,"inside adding Conversation Description As Attachment");
		// The HTML is cleaned first, and its character length becomes the size string stored with
		// the attachment.
		htmlMailContent = StringUtil.getInstance().getCleanHTML(htmlMailContent);
		Integer attLength = htmlMailContent.length();    
		String attModule = "Conversation";
		Long attCreator=HdServiceDeskUtil.getInstance().getSystemUser();
		String fileName="CONVERSATION_DESCRIPTION.html";
		AttachmentUtil.getInstance().tempFileCreationForRequest(htmlMailContent,fileName,attModule,attModID);		
		// conversationDO is written before and after the first ConversationDescription row gets
		// the new ATTACHMENTID; only that first row is changed.
		DataObject obj =AttachmentUtil.getInstance().addAttachments(fileName, attLength.toString(), attModule, attCreator, attModID, System.currentTimeMillis(), htmlMailContent, true);
		ResourcesUtil.getInstance().update(conversationDO);
		Row sdeskdetails= obj.getFirstRow("SDeskAttachment");		
		Iterator tmpItr = conversationDO.getRows("ConversationDescription");
		if(tmpItr.hasNext()){
			Row tmpRow = (Row)tmpItr.next();
			tmpRow.set("ATTACHMENTID",sdeskdetails.get("ATTACHMENTID"));
			conversationDO.updateRow(tmpRow);
			ResourcesUtil.getInstance().update(conversationDO);
		}
	}
	/**
	 * getRequestConversation
	 * 
	 * @param woID.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getRequestConversation(Long woID)throws Exception{
		// Shorthand with no conversation id, which returns every visible conversation of the
		// request.
		return getRequestConversation(woID,null);
	}

	/**
	 * getRequestConversation
	 * 
	 * @param woID,conversationID.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getRequestConversation(Long woID, Long conversationID)throws Exception{	
		// Loads the rows with getRequestConversationDO, which applies the technician visibility
		// check, then shapes them into a map.
		DataObject conversationDO = getRequestConversationDO(woID,conversationID);
		return getRequestConversation(woID,conversationID, conversationDO);
	}

	/**
	 * get Request Conversation DO ForWO.
	 * 
	 * @param woID.
	 * @return DataObject
	 */
	public DataObject getRequestConversationDOForWO(Long woID)throws Exception{
		return getRequestConversationDO(woID,null);
	}
	/**
	 * get Request Conversation DO.
	 * 
	 * @param woID,conversationID.
	 * @return DataObject
	 */
	public DataObject getRequestConversationDO(Long woID, Long conversationID)throws Exception{
		boolean isTech = false;
		// Only a user whose type is exactly "Technician" sees private conversations; everyone else
		// is limited to ISPUBLIC true.
		String userType=HdServiceDeskUtil.getInstance().getUserType();
		if(userType.equals("Technician"))
		{
			isTech = true;
		}
		LinkedHashMap conversationHash=new LinkedHashMap();
		SelectQueryImpl conversationDetailsSQL=new SelectQueryImpl(Table.getTable("Conversation"));
		String[] conversation_ID = { "CONVERSATIONID"};
		String[] conversationDescription_ID = { "CONVERSATIONID"};
		// ConversationDescription is INNER joined, so a conversation without a description row is
		// not returned. History and recipients are LEFT joined and optional.
		Join join_conversation_desc= new Join("Conversation","ConversationDescription",conversation_ID,conversationDescription_ID,Join.INNER_JOIN);
		conversationDetailsSQL.addJoin(join_conversation_desc);
		String[] conversationHistory_ID= {"CONVERSATIONID"};
		Join join_conversation_History= new Join("Conversation","ConversationHistory",conversation_ID,conversationHistory_ID,Join.LEFT_JOIN);
		conversationDetailsSQL.addJoin(join_conversation_History);
		String[] conversationRecipients_ID= {"CONVERSATIONID"};
		Join join_conversation_Recipient= new Join("Conversation","ConversationRecipients",conversation_ID,conversationRecipients_ID,Join.LEFT_JOIN);
		conversationDetailsSQL.addJoin(join_conversation_Recipient);
		// Selecting Required Columns
		conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation","*"));	
		conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription","*"));
		conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationHistory","*"));
		conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));

		// Adding Criteria		
		Criteria conCriteria = null;
		// The conversation id narrows the result to one conversation of the request; the
		// WORKORDERID criterion still applies.
		if(conversationID != null && !"".equals(conversationID))
		{
			conCriteria = new Criteria(Column.getColumn("Conversation","CONVERSATIONID"), conversationID, QueryConstants.EQUAL);
		} 
		Criteria criteria=new Criteria(Column.getColumn("Conversation","WORKORDERID"),woID,QueryConstants.EQUAL);
		if(conCriteria != null)
		{
			criteria = criteria.and(conCriteria);
		}

		if(!isTech)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("Conversation","ISPUBLIC"),true,QueryConstants.EQUAL)); 
		}
		conversationDetailsSQL.setCriteria(criteria);

		return DataAccessUtil.getInstance().get(conversationDetailsSQL);
	}
	
	/**
	 * get Request Conversation 
	 * 
	 * @param woID,conversationID,conversationDO.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getRequestConversation(Long woID, Long conversationID,DataObject conversationDO)throws Exception{
		LinkedHashMap conversationHash=new LinkedHashMap();
		// With an id, the result holds one entry with title, sender, description and TO/CC lists;
		// the title and description pass through replaceCloseKeyForTech.
		if(conversationID != null && !"".equals(conversationID))
		{
			LinkedHashMap hashRow=new LinkedHashMap();

			Long conId = (Long )conversationDO.getFirstValue("Conversation","CONVERSATIONID");
			hashRow.put("CONVERSATIONID",conId);

			if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation"))
			{
				hashRow.put("TITLE",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String) conversationDO.getFirstValue("Conversation","TITLE"),woID));

				Long reqId = (Long) conversationDO.getFirstValue("Conversation","REQUESTERID");
				
				String userName =ServiceDeskUtil.getInstance().getUserName(reqId);
				hashRow.put("FROM",userName);
				
			}
			if(!conversationDO.isEmpty() && conversationDO.containsTable("ConversationDescription"))
			{
			hashRow.put("DESCRIPTION",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conversationDO.getFirstValue("ConversationDescription","DESCRIPTION"),woID));
			}
			// Recipients are joined into comma lists by type as in getRepliesSentToRequester; BCC
			// rows are ignored.
			if(!conversationDO.isEmpty() && conversationDO.containsTable("ConversationRecipients")){
				String toAddress = null;
				String ccAddress = null;
				Iterator iterVal = conversationDO.getRows("ConversationRecipients");
				while(iterVal.hasNext()) {
					Row row = (Row)iterVal.next();
					if(row != null) {
						String addressFormat = (String)row.get("TO_CC_BCC");
						String recpMailID = (String)row.get("RECIPIENT_EMAIL");
						if("TO".equalsIgnoreCase(addressFormat)){
							if(toAddress != null){
								toAddress += "," +recpMailID;
							}else{
								toAddress = recpMailID ;
							}
						}
						if("CC".equalsIgnoreCase(addressFormat)){
							if(ccAddress != null){
								ccAddress += "," +recpMailID;
							}else{
								ccAddress = recpMailID ;
							}
						}
					}
				}
				if(toAddress != null){
					hashRow.put("TOADDRESS",toAddress);
				}
				if(ccAddress != null){
					hashRow.put("CCADDRESS",ccAddress);
				}
			}			
			conversationHash.put(conId,hashRow);
		}
		else if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation"))
		{

			// Without an id, there is one entry per conversation, keyed by its id in the order the
			// DataObject returns rows. TYPE is the ConversationHistory OPERATION, "MERGE" for
			// merged children and null when there is no history row.
			Iterator iterVal=conversationDO.getRows("Conversation");
			while(iterVal.hasNext())
			{
				Row row=(Row)iterVal.next();			
				LinkedHashMap hashRow=new LinkedHashMap();

				Long reqId = (Long) row.get("REQUESTERID");
				String userName =ServiceDeskUtil.getInstance().getUserName(reqId);
				hashRow.put("FROM",userName) ;


				Long createdTime=(Long)row.get("CREATEDTIME");
				hashRow.put("CREATEDTIME",Long.toString(createdTime));
				Long conId = (Long)row.get("CONVERSATIONID");
				hashRow.put("CONVERSATIONID",conId);
				Criteria conCri = new Criteria(Column.getColumn("ConversationHistory", "CONVERSATIONID"), conId, QueryConstants.EQUAL);
				String type=(String)conversationDO.getValue("ConversationHistory", "OPERATION", conCri);						

				hashRow.put("TYPE",type);

				conversationHash.put(conId,hashRow);
			}

		}
		return conversationHash;
	}
	/**
	 * update Swap Converse.
	 * 
	 * @param tableName,isPublic,columName,mapId.
	 * @return void
	 */
	public void updateSwapConverse(String tableName,String isPublic,String columName,String mapId) throws Exception{
		try {

			// Sets ISPUBLIC on every row of tableName whose columName equals mapId;
			// Boolean.parseBoolean makes anything other than "true", in any case, false. Failures
			// are printed and swallowed.
			UpdateQuery uquery=new UpdateQueryImpl(tableName);
			uquery.setCriteria(new Criteria(Column.getColumn(tableName, columName),mapId,QueryConstants.EQUAL));
			uquery.setUpdateColumn("ISPUBLIC",Boolean.parseBoolean(isPublic));
			ResourcesUtil.getInstance().update(uquery);   

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * get Conversation Type.
	 * 
	 * @param convID.
	 * @return boolean
	 */
	public boolean getConversationType(Long convID)throws Exception{
		// Returns the conversation's ISPUBLIC value unboxed, so the row and value must exist.
		return (Boolean)DBUtilities.getInstance().getResultObject("Conversation", new Criteria(Column.getColumn("Conversation","CONVERSATIONID"),convID,QueryConstants.EQUAL), "ISPUBLIC");
	}

	/**
	 * get Public Conv ID.
	 * 
	 * @param woId,parentWoId.
	 * @return String
	 */
	public String getPublicConvID(String woId,Long parentWoId)throws Exception {
		StringBuffer mergeReq = new StringBuffer("");
		// The comma-separated child ids are split into strings for the IN criterion. Matches are
		// written with spaces around them, so children 12 and 15 give " 12 ,15 " and no matches
		// give "".
		String[] mergedWOId=woId.split(",");
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
		Join join1 = new Join("WorkOrderHistory", "Conversation",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"}, Join.INNER_JOIN);
		sqlImpl.addJoin(join1);
		sqlImpl.addSelectColumn(Column.getColumn("Conversation","CONVERSATIONID"));
		sqlImpl.addSelectColumn(Column.getColumn("Conversation","CHILD_WOID"));
		Criteria crit = new Criteria(Column.getColumn("Conversation","CHILD_WOID"),mergedWOId,QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("Conversation","ISPUBLIC"),true,QueryConstants.EQUAL)); 
		crit = crit.and(new Criteria(Column.getColumn("Conversation","WORKORDERID"),parentWoId,QueryConstants.EQUAL)); 

		

		sqlImpl.setCriteria(crit);
		DataObject mergeReqDO = DataAccessUtil.getInstance().get(sqlImpl);
		Iterator iter=mergeReqDO.getRows("Conversation");
		while(iter.hasNext()){
			Row row=(Row)iter.next();
			if(mergeReq.length() == 0){
				mergeReq.append(" ");
			}else{
				mergeReq.append(",");
			}
			mergeReq.append((Long)row.get("CHILD_WOID"));
			mergeReq.append(" ");
		}
		return mergeReq.toString();
	}

	/**
	 * create History For Conv.
	 * 
	 * @param tableName,isPublic,convID,woID.
	 * @return void
	 */
	public void createHistoryForConv(String tableName,boolean isPublic,Long convID,String woID) throws Exception{
		try {
			// Records an ISPUBLIC change on the request: the operation is UPDATE_NOTIFYTYPE for
			// the NOTIFICATION table in any case, otherwise UPDATE_CONVTYPE. The diff stores
			// "1"/"0" with the opposite previous value.
			Long userID = HdServiceDeskUtil.getInstance().getUserId();
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			Row convTypeRow = new Row("WorkOrderHistory");
			convTypeRow.set("WORKORDERID",new Long(woID));
			convTypeRow.set("OPERATIONOWNERID",userID);
			if(tableName.equalsIgnoreCase("NOTIFICATION")){
				convTypeRow.set("OPERATION","UPDATE_NOTIFYTYPE");	
			}
			else{
				convTypeRow.set("OPERATION","UPDATE_CONVTYPE");
			}
			convTypeRow.set("DESCRIPTION",convID.toString());
			convTypeRow.set("OPERATIONTIME",System.currentTimeMillis());
			historyDO.addRow(convTypeRow);
			Row convTypeDiffRow = new Row("WorkOrderHistoryDiff");
			convTypeDiffRow.set("HISTORYID",convTypeRow.get("HISTORYID"));
			convTypeDiffRow.set("COLUMNNAME","ISPUBLIC");
			if(isPublic)
			{
				convTypeDiffRow.set("CURRENT_VALUE","1");
				convTypeDiffRow.set("PREV_VALUE","0");
			}
			else
			{
				convTypeDiffRow.set("CURRENT_VALUE","0");
				convTypeDiffRow.set("PREV_VALUE","1");
			}
			historyDO.addRow(convTypeDiffRow);
			ResourcesUtil.getInstance().add(historyDO);

		} catch (Exception ex) {
			// Any failure, including a woID that is not a number, is printed and swallowed, so no
			// history is written and the caller is not told.
			ex.printStackTrace();
		}
	}

	/**
	 * get Request History Previous Value.
	 * 
	 * @param convHistoryID.
	 * @return String
	 */
	public String getRequestHistoryPreviousValue(Long convHistoryID)throws Exception{
		// Returns PREV_VALUE of the diff row for that history id, as written by
		// createHistoryForConv.
		return (String) DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"),convHistoryID,QueryConstants.EQUAL), "PREV_VALUE");
	}
	/**
	 * get AllRequestConversations.
	 * 
	 * @param woID.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getAllRequestConversations(Long woID) throws Exception{
		return getAllRequestConversations(woID,false);
	}
	/**
	 * get AllRequest Conversations.
	 * 
	 * @param woID,reqReplies.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getAllRequestConversations(Long woID,boolean reqReplies) throws Exception{
		LinkedHashMap allConMap = new LinkedHashMap();
		// Non-technicians are forced to public reply-type entries. Each entry's description is
		// then fetched with its own query from NotificationToDesc or ConversationDescription.
		boolean isTech = true;
		String userType=HdServiceDeskUtil.getInstance().getUserType();
		if(!userType.equals("Technician"))
		{
			isTech = false;
			reqReplies = true;
		}
		TreeMap conTreeMap= getConversationDetails(woID,reqReplies,isTech);
		if(!conTreeMap.isEmpty())
		{
			Set set = conTreeMap.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext()) {
				LinkedHashMap hashRow=new LinkedHashMap();
				Map.Entry entry = (Map.Entry)it.next();
				Long date  = (Long) entry.getKey();
				Hashtable conHash= (Hashtable) entry.getValue();
				if(conHash.containsKey("NOTIFYID"))
				{
					hashRow.put("CREATEDDATE",date);
					hashRow.put("NOTIFYID",conHash.get("NOTIFYID"));
					hashRow.put("FROM",conHash.get("USERNAME"));
					hashRow.put("TYPE","Notification");
					hashRow.put("SUBTYPE",conHash.get("NOTIFYTYPE"));
					Criteria crit = new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID"),conHash.get("NOTIFYID"),QueryConstants.EQUAL); 		   
					DataObject notiDescDO =DataAccessUtil.getInstance().get("NotificationToDesc",crit);
					hashRow.put("DESCRIPTION",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)notiDescDO.getFirstValue("NotificationToDesc", "DESCRIPTION"),woID));
				}
				else if(conHash.containsKey("CONVERSATIONID"))
				{
					hashRow.put("CREATEDDATE",date);
					hashRow.put("CONVERSATIONID",conHash.get("CONVERSATIONID"));
					hashRow.put("FROM",conHash.get("USERNAME"));
					hashRow.put("TYPE","Conversation");
					Criteria crit = new Criteria(Column.getColumn("ConversationDescription","CONVERSATIONID"),conHash.get("CONVERSATIONID"),QueryConstants.EQUAL); 
					DataObject conDescDO =DataAccessUtil.getInstance().get("ConversationDescription",crit);
					hashRow.put("DESCRIPTION",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conDescDO.getFirstValue("ConversationDescription", "DESCRIPTION"),woID));
				}
				allConMap.put(date,hashRow);
			}
		}			
		return allConMap;
	}
	/**
	 * get Request Notification.
	 * 
	 * @param woID.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getRequestNotification(Long woID) throws Exception{
		return getRequestNotification(woID,null);
	}
	/**
	 * get Request Notification.
	 * 
	 * @param woID,notifyID.
	 * @return LinkedHashMap
	 */
	public LinkedHashMap getRequestNotification(Long woID,Long notifyID) throws Exception{
		LinkedHashMap notifyMap = new LinkedHashMap();
		// isTech is false on every path; for technicians reqReplies also stays false, so neither
		// the type filter nor the public filter is applied.
		boolean isTech = false;
		boolean reqReplies = false;

		if(!(HdServiceDeskUtil.getInstance().getUserType(HdServiceDeskUtil.getInstance().getUserId()).equals("Technician")))
		{
			isTech = false;
			reqReplies = true;
		}
		TreeMap conTreeMap= getRepliesSentToRequester(woID,reqReplies,isTech,notifyID);    
		if(!conTreeMap.isEmpty())
		{
			Set set = conTreeMap.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext()) {
				LinkedHashMap hashRow=new LinkedHashMap();
				Map.Entry entry = (Map.Entry)it.next();
				Long date  = (Long) entry.getKey();
				Hashtable conHash= (Hashtable) entry.getValue();					
				hashRow.put("CREATEDDATE",date);
				hashRow.put("NOTIFYID",conHash.get("NOTIFYID"));
				hashRow.put("FROM",conHash.get("USERNAME"));
				if(notifyID!=null){
					hashRow.put("TITLE",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conHash.get("NOTIFYTITLE"),woID));		
					hashRow.put("DESCRIPTION",WorkOrderUtil.getInstance().replaceCloseKeyForTech((String)conHash.get("NOTIFYDESC"),woID));
					hashRow.put("TOADDRESS",conHash.get("TOADDRESS"));
					hashRow.put("CCADDRESS",conHash.get("CCADDRESS"));
				}
				hashRow.put("TYPE","Notification");
				hashRow.put("SUBTYPE",conHash.get("NOTIFYTYPE"));
				// Entries are keyed by the numeric notification id parsed from NOTIFYID; title,
				// description and address lists are added only when a single notification was
				// asked for.
				notifyMap.put(Long.parseLong((String)conHash.get("NOTIFYID")),hashRow);
			}
		}
		return notifyMap;
	}

	/**
	 * set Parent Request Properties.
	 * 
	 * @param parentWOID,reopenAction.
	 * @return void
	 */
	public void setParentRequestProperties(Long parentWOID,String reopenAction)throws Exception{
		// All state changes accumulate in this one update query, which is executed last, after any
		// WorkOrderUtil.update of the personality.
		UpdateQuery woUpdQuery = new UpdateQueryImpl( "WorkOrderStates" );  
		Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),parentWOID,QueryConstants.EQUAL);
		woUpdQuery.setCriteria( wosCriteria );
		String varReqReOpen = ServiceDeskUtil.getInstance().getReqReOpenOption();
		String varReqOnHoldToReOpen = ServiceDeskUtil.getInstance().getOnholdOption();
		Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open");
		HdServiceDeskUtil.getInstance().getStatusID("Onhold");
		Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
		Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved");	
		String globalReqOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
		DataObject woDo = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentWOID);
		Row woRow = woDo.getRow("WorkOrder");
		Row wosRow = null;		
		logger.log(Level.FINE,"woDo DO : {0}",woDo);
		if(woDo.isEmpty())
		{
			logger.log(Level.FINE,"woDo DO is empty, hence returning null");
		}
		if(woDo.containsTable( "WorkOrderStates" ) && woRow != null)
		{					
			wosRow = woDo.getRow("WorkOrderStates", woRow);
		}
		Long statusID=(Long)wosRow.get("STATUSID");

		// Reopens when the reopen option is "true" and the status is not pending, when an on-hold
		// stop-clock status meets the on-hold option "true", or when the request is Closed and the
		// global option is Always or TimePeriod.
		if(((varReqReOpen.equals("true")) &&  (!HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID)))) 
				|| ((HdServiceDeskUtil.getInstance().getIsPending(statusID)) && (HdServiceDeskUtil.getInstance().getStatusStopClock(statusID)) && (varReqOnHoldToReOpen.equals("true")))
				|| (statusID.equals(closedID) && (globalReqOption.equalsIgnoreCase("Always") || globalReqOption.equalsIgnoreCase("TimePeriod")))){
			// Global "Never" blocks reopening a Closed request unless reopenAction is given. For
			// example, a Closed request under "Never" with no action and the reopen option "true"
			// stays closed, provided its status is not pending.
			if(!("Never".equalsIgnoreCase(globalReqOption)) || ((reopenAction!=null) || (!statusID.equals(closedID)))){
				woUpdQuery.setUpdateColumn("STATUSID",openID);//db update open
				logger.log(Level.INFO,"WorkOrderStates - ReOpen");
				//history
				DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
				Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(parentWOID,ServiceDeskUtil.getInstance().getUserId(),"REOPEN");
				historyDO.addRow(hisRow);	
				ResourcesUtil.getInstance().add(historyDO);
				// REOPENED and ISFCR false are set only for the plain reopen or global reopen
				// cases, not for the on-hold case, and an FCR history entry is added.
				if((varReqReOpen.equals("true") &&  (!HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID)))) 
						|| ((statusID.equals(closedID)) && (globalReqOption.equalsIgnoreCase("Always") || globalReqOption.equalsIgnoreCase("TimePeriod")))){
					woUpdQuery.setUpdateColumn("REOPENED",true);
					woUpdQuery.setUpdateColumn("ISFCR",false);
					long createdBy = 0l;
					try{
						createdBy = HdServiceDeskUtil.getInstance().getUserId();
					}catch(Exception ex){
						createdBy = HdServiceDeskUtil.getInstance().getSystemUser();
					}
					WorkOrderUtil.getInstance().addFCRHistoryInfo(false,parentWOID,createdBy);
				}	
				// Resolved or released on-hold requests go through the unhold operation; other
				// statuses get their due-by time recomputed from ISOVERDUE.
				if(statusID.equals(resolvedID) || (HdServiceDeskUtil.getInstance().getIsPending(statusID) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) 
						&& varReqOnHoldToReOpen.equals("true"))){
					WorkOrderUtil.getInstance().requestHoldOperation(woDo,"unhold",null,openID.toString());
					WorkOrderUtil.getInstance().update(woDo);
				}
				else{
					boolean isOD = ((Boolean)wosRow.get("ISOVERDUE")).booleanValue();
					WorkOrderUtil.getInstance().updateDueByTimeForReopenRequest(parentWOID, woRow,isOD); 
				}
				WorkOrderUtil.getInstance().notifyOnRequest( (Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID") , "RequestReOpened");
				// COMPLETEDTIME is reset to 0 before the personality is written; under an MSP
				// license, consumed units are then released with the REOPEN action.
				woRow.set("COMPLETEDTIME",new Long("0"));//dummy update 
				woDo.updateRow(woRow);
				ServiceDeskUtil.getInstance();
				if(ServiceDeskUtil.isMSPLicense()){
					MSPFactory.getMSPBillingUtil().removeConsumedUnitsForRequest(parentWOID,MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
				}
				WorkOrderUtil.getInstance().update(woDo);
			}	
		}
		// Runs whether or not the request was reopened: the unreplied count is applied, and the
		// status becomes REQ_REPLY and unread in the single update that follows.
		Integer unRepliedCount=(Integer) wosRow.get("UNREPLIEDCOUNT");

		// get saved counts from WorkOrderStates and increment.
		WorkOrderUtil.getInstance().updateYetToReplyCount(woUpdQuery,unRepliedCount);
		woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS","REQ_REPLY");
		woUpdQuery.setUpdateColumn("ISREAD",Boolean.FALSE);
		ResourcesUtil.getInstance().update(woUpdQuery);


	}

}
