package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the Problem and Change modules. Only the exact module value "Change" selects
 * the change tables. Any other value, including null, selects the problem tables.
 */
public class ProblemAndChangeUtil
{
	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
	private ResourcesUtil rUtil = null;

	/**
	 * <p>
	 	* Used this method to create row of specified history Table if the module is Problem will create Row of ProblemHistory
	 	*if the module is Change will create Row of ChangeHistory . <br>This is a generic method and can be called for ProblemHistory
	 	*as well as ChangeHistory.This is determined by the module parameter.
	 	*Values are set for PROBLEMID/CHANGEID,OPERATIONOWNERID,OPERATIONTIME and OPERATION in History Table.
	 * </p>
	 * @param id PROBLEMID or CHANGEID.
	 * @param userId user who performs the operation.
	 * @param updateType which operation is performed like ADD,DELETE,UPDATE.
	 * @param module Problem or Change.
	 * @return historyRow Returns row of history table that contains information of user and operation.
	 * @throws Exception
	 */
	public Row createHistoryRow(Long id,Long userId,String updateType, String module) throws Exception
	{
		String historyTable = "ProblemHistory";
		String colName = "PROBLEMID";
		if("Change".equals(module))
		{
			historyTable = "ChangeHistory";
			colName = "CHANGEID";
		}
		Row historyRow = new Row(historyTable);
		historyRow.set(colName,id);
		historyRow.set("OPERATIONOWNERID",userId);
		// The operation time is taken when the row is built, not when it is persisted.
		historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION",updateType);
		return historyRow;
	}
	public Row createHistoryDiffRow(Object historyId,String columnName,String prevValue,String currentValue, String module)
	{
		String diffTable = "ProblemHistoryDiff";
		
		if("Change".equals(module)){
			diffTable = "ChangeHistoryDiff";
		}
		Row updatedRow = new Row(diffTable);
		updatedRow.set("HISTORYID",historyId);
		updatedRow.set("COLUMNNAME",columnName);
		updatedRow.set("PREV_VALUE", prevValue);
		updatedRow.set("CURRENT_VALUE",currentValue);
		return updatedRow;
	}
	public void updateNote(Long notesId,HttpServletRequest request, String module,Long id) throws Exception
	{
		updateNote(notesId,  request,  module, id,null);
	}
	public void updateNote(Long notesId,HttpServletRequest request, String module,Long id,Long userID) throws Exception
	{
		if(userID ==null){
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		DataObject dataObject = getNote(notesId);
		Row notesRow = dataObject.getRow("SDPNotes");
		String prevValue = (String)notesRow.get("DESCRIPTION");
		notesRow.set("DESCRIPTION", request.getParameter("notesText"));
		notesRow.set("RECORDEDDATE",new Long(System.currentTimeMillis()));
		// The ownership check runs before anything is written. On failure the edits made to
		// notesRow above are never persisted.
		if(!userID.equals(notesRow.get("USERID")))
		{
			logger.log(Level.SEVERE, "ECODE-006: Update Note :User does not have permission to edit others' notes"+notesId);
			throw new Exception("ECODE-006: Update Note :User does not have permission to edit others' notes");
		}
		notesRow.set("USERID",userID);
		// Only the presence of the parameter matters; any value, even an empty one, makes the note
		// public.
		if(request.getParameter("isPublic") != null){
			notesRow.set("ISPUBLIC",new Boolean(true));
		}
		else{
			notesRow.set("ISPUBLIC",new Boolean(false));
		}
		Row historyRow = createHistoryRow(id,userID,"UPDATE",module);
		dataObject.addRow(historyRow);
		// The diff links to the history row through its HISTORYID and records the old note text
		// next to the submitted notesText.
		dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue,request.getParameter("notesText"),module));
		dataObject.updateRow(notesRow);
		ResourcesUtil.getInstance().update(dataObject);
	}
	public void deleteNote(Long notesId,Long id, HttpServletRequest request, String module) throws Exception
	{
		deleteNote(notesId,id, request, module,null);
	}
	public void deleteNote(Long notesId,Long id, HttpServletRequest request, String module,Long userID) throws Exception
	{
		if(userID ==null)
		{
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		DataObject noteDO = getNote(notesId);
		Row notesRow = noteDO.getRow("SDPNotes");
		if(!userID.equals(notesRow.get("USERID")))
		{
			logger.log(Level.SEVERE, "ECODE-007: Delete Note :User does not have permission to delete others' notes"+notesId);
			throw new Exception("ECODE-007: Delete Note :User does not have permission to delete others' notes");
		}
		// The description is read before the note is deleted so the diff row can record it as the
		// previous value.
		String prevValue = (String)noteDO.getFirstValue("SDPNotes","DESCRIPTION");
		Row historyRow = createHistoryRow(id,userID,"DELETE",module);
		noteDO.addRow(historyRow);
		noteDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue,"",module));
		// History and diff rows are written before the note row is deleted.
		ResourcesUtil.getInstance().getPersistenceRemote().update(noteDO);
		Criteria crit = new Criteria(Column.getColumn("SDPNotes", "NOTESID"),notesId , 0);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
		String tableName = "Problem";
		String mappingTable = "ProblemToNotes";
		String columnName = "PROBLEMID";
		if("Change".equals(module))
		{
			tableName = "ChangeDetails";
			mappingTable = "ChangeToNotes";
			columnName = "CHANGEID";
		}
		List list =  getNotesFor(id, module);
		// NOTESPRESENT is cleared only when no notes remain for this record after the delete.
		if(list.size()==0)
		{
			UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
			Criteria ucrit = new Criteria(Column.getColumn(tableName,columnName) , id , 0);
			uql.setCriteria(ucrit);
			uql.setUpdateColumn("NOTESPRESENT", new Boolean(false));
			ResourcesUtil.getInstance().getPersistenceRemote().update(uql);
		}
	}
	public List getNotificationDetails(Long problemId, String module) throws Exception
	{
		return getNotificationDetails(problemId,module,null);
	}
	public List getNotificationDetails(Long problemId, String module,Long userID) throws Exception
	{
		String mappingTable = "Notify_Problem";
		String columnName  = "PROBLEMID";
		// This check ignores case, unlike the exact "Change" match used by the other methods.
		if("Change".equalsIgnoreCase(module))
		{
                        mappingTable = "Notify_Change";
                        columnName  = "CHANGEID";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notification"));
		sql.addSelectColumn(Column.getColumn("Notification","*"));
		sql.addSelectColumn(Column.getColumn("NotificationToDesc","*"));
		sql.addSelectColumn(Column.getColumn(mappingTable,"*"));
		sql.addSelectColumn(Column.getColumn("Notification_Recipients","*"));
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		Join prJoin = new Join("Notification",mappingTable,new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2);
		sql.addJoin(prJoin);
		Join reJoin = new Join("Notification","Notification_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1);
		sql.addJoin(reJoin);
		Join userJoin = new Join("Notification","AaaUser",new String[]{"SENDERID"},new String[]{"USER_ID"},1);
		sql.addJoin(userJoin);
		Join descJoin = new Join("Notification","NotificationToDesc",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1);
		sql.addJoin(descJoin);
		// Ascending order, so the list runs from oldest to newest notification.
		sql.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"),true)); // Asc Order
		sql.setCriteria(new Criteria(Column.getColumn(mappingTable,columnName),problemId,0));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		ArrayList notList = new ArrayList();
		Iterator iter = dataObject.getRows("Notification");
		while(iter.hasNext())
		{
			Row currentRow = (Row)iter.next();
			Long notId = (Long)currentRow.get("NOTIFICATIONID");
			Criteria crit = new Criteria(Column.getColumn("Notification_Recipients","NOTIFICATIONID" ), notId,0);
			Criteria crit2 = new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID" ), notId,0);
			Row descRow = dataObject.getRow("NotificationToDesc",crit2);
			HashMap notDetails = new HashMap();
			notDetails.put("NOTID",notId);
			notDetails.put("SENDERID",currentRow.get("SENDERID"));
			notDetails.put("NOTIFICATIONTITLE",currentRow.get("NOTIFICATIONTITLE"));
			// Concatenating with "" turns a null DESCRIPTION into the text "null".
			String desc = descRow.get("DESCRIPTION") + "";
			notDetails.put("NOTIFICATIONDESCRIPTION",desc);
			if("Change".equalsIgnoreCase(module))
			{
				notDetails.put("NOTIFICATIONDATE",ChangeManagementUtil.getInstance().getTimeAsString(userID,((Long)currentRow.get("NOTIFICATIONDATE"))));
			}
			else
			{
				notDetails.put("NOTIFICATIONDATE",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),((Long)currentRow.get("NOTIFICATIONDATE")), " "));
			}
			Iterator reRows = dataObject.getRows("Notification_Recipients",crit);
			while(reRows.hasNext())
			{
				Row curRow = (Row)reRows.next();
				String type = (String)curRow.get("TO_CC_BCC");
				// Recipients are keyed by their TO_CC_BCC value, so when several share a type only
				// the last one read is kept.
				notDetails.put(type,curRow.get("RECIPIENT_EMAIL"));
			}
			Criteria crit1 = new Criteria(Column.getColumn("AaaUser","USER_ID" ), currentRow.get("SENDERID"),0);
			Row userRow = dataObject.getRow("AaaUser",crit1);
			notDetails.put("SENDERNAME",userRow.get("FIRST_NAME"));
			notList.add(notDetails);
		}
		return notList;
	}

	public Long sendNotification(Long problemId, String toAddress, 
									 String title, String subject, 
									 Long senderId, String ccAddress,
									 String notType, String module) throws Exception
	{
		// Defaults the mode to "E-Mail".
		return sendNotification(problemId, toAddress, title, subject,  senderId, ccAddress,notType, module, "E-Mail");
	}
	
	public Long sendNotification(Long problemId, String toAddress, 
									 String title, String subject, 
									 Long senderId, String ccAddress,
									 String notType, String module, String mode) throws Exception
	{
		// Any exception in this block is logged and turned into a null return, so callers get null
		// both on failure and when no recipient is left.
		try
		{
			DataObject notifyDO = rUtil.getPersistenceRemote().constructDataObject();
			long currentTime = System.currentTimeMillis();
			Row notifyRow = new Row("Notification");
			notifyRow.set("NOTIFICATIONDESCRIPTION","");
			if(module.equals("Change")) {
				// the stored title keeps the link without its key value
				String titleLnk =new String(title);
				int ix = titleLnk.indexOf("&KEY=");
				if(ix != -1)
				{
					// The key is taken as the 41 characters starting at the marker: 5 for "&KEY="
					// plus 36 after it. If the title is shorter than that, substring throws, the
					// outer catch runs and the method returns null.
					String key =titleLnk.substring(ix, (ix +41));
				    // Pattern.quote makes the key match literally, and "\\$" inserts a literal
				    // dollar sign. Every copy of the key becomes "&KEY=$". Only the stored title
				    // is masked; the mail at 320/324 still gets the full title.
				    titleLnk = titleLnk.replaceAll(Pattern.quote(key),"&KEY=\\$");
				}
				notifyRow.set("NOTIFICATIONTITLE", titleLnk);
			}
			else
			{
				notifyRow.set("NOTIFICATIONTITLE",title);
			}
			notifyRow.set("NOTIFICATIONDATE",new Long(currentTime));
			notifyRow.set("SENDERID",senderId);
			notifyRow.set("NOTIFICATIONTYPE",notType);
			notifyDO.addRow(notifyRow);
			Row notifyRow1 = new Row("NotificationToDesc");
			notifyRow1.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			if(module.equals("Change")) {
				String subLnk= new String(subject);
				int ix = subLnk.indexOf("&KEY=");
				if(ix != -1)
				{
					String key =null;
					String check = null;
					try {
						// This reads the 36 characters after "&KEY=". If fewer remain, substring
						// throws, the warning is logged and check stays null.
						check =  subLnk.substring(ix+5, (ix +41));
						
					} catch(Exception e) {
						logger.log(Level.WARNING,"Its old Key and its current time millis!!"+e.getMessage());
						
					}
					// A dash in those 36 characters selects the 41-character key. Otherwise,
					// including when check is null, only 19 characters are masked: 5 for the
					// marker plus 14.
					if((check != null) && (check.indexOf("-") != -1)) {
						key =subLnk.substring(ix, (ix +41));
					} else {
						key =subLnk.substring(ix, (ix +19));
					}
				    subLnk = subLnk.replaceAll(Pattern.quote(key),"&KEY=\\$");
				}
				notifyRow1.set("DESCRIPTION", subLnk);
			} else
			{
				notifyRow1.set("DESCRIPTION", subject);
			}
			notifyDO.addRow(notifyRow1);
			String tableName = "Notify_Problem";
			String colName = "PROBLEMID";
			if("Change".equals(module))
			{
				tableName = "Notify_Change";
				colName = "CHANGEID";
			}
			Row mappingRow = new Row(tableName);
			mappingRow.set(colName,problemId);
			mappingRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			notifyDO.addRow(mappingRow);
			// If this returns null, the method returns before any mail is sent or any row is
			// persisted. The rows built so far are dropped.
			toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notType, mode);
			if(toAddress == null)
				return null;
			Row toRow = new Row("Notification_Recipients");
			toRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			toRow.set("RECIPIENT_EMAIL",toAddress);
			toRow.set("TO_CC_BCC","TO");
			notifyDO.addRow(toRow);
			// The CC row is added only when there is a CC address and it differs from the TO
			// address, so the same address is never stored twice for one notification.
			if((ccAddress != null) && (!ccAddress.equals(toAddress)))
			{
				Row ccRow = new Row("Notification_Recipients");
				ccRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
				ccRow.set("RECIPIENT_EMAIL",ccAddress);
				ccRow.set("TO_CC_BCC","CC");
				notifyDO.addRow(ccRow);
			}

			String messageId = null;
			// HTML content type is used only when HTML notifications are enabled and the mode is
			// not SMS.
			if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && !mode.equals("SMS") )
			{
				messageId  = NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject,ccAddress, "text/html");
			}
			else
			{
				messageId  = NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject, ccAddress);
			}
			// MESSAGEID is set before the add at 331 so it is saved in the same write.
			if(messageId != null)
			{
				notifyRow.set("MESSAGEID", messageId);
				notifyDO.updateRow(notifyRow);
			}
			notifyDO = ResourcesUtil.getInstance().getPersistenceRemote().add(notifyDO);
			MailUtilities.getInstance().addToMessageIdCache(messageId,new Long(currentTime));
			return (Long)notifyDO.getFirstValue("Notification","NOTIFICATIONID");
		}
    	catch(Exception e)
    	{	
    		logger.log(Level.SEVERE,e.getMessage());
    		e.printStackTrace();	
    		return null;
	    }
	}

	public ArrayList getHistory(String problemID, String module, HttpServletRequest request) throws Exception 
	{
		return getHistory(problemID,module,request,null);
	}

}
