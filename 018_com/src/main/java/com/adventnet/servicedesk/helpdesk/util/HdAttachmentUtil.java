/*
 * Links rows of SDeskAttachment to the record that owns them, picking a per-module link table from
 * a module name string. addModuleJoins narrows an attachment query to one owner with an inner join
 * and an owner-id criteria. addModuleRow builds the matching link row and adds it to a
 * caller-supplied DataObject; the method itself issues no database write. The MODULE values it
 * writes for Change and Problem are the same values the join filters read back.
 * updateWOAttachments recomputes a work order's HASATTACHMENT flag from its current Request
 * attachments, while updateConversationAttachments only sets a conversation's flag to true.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields, so a single instance can serve all callers; the only state is the
 * static instance and the logger.
 */
public class HdAttachmentUtil implements AttachmentUtilInterface
{
    /**
     * Stays null until the first getInstance call creates the instance.
     */
    public static HdAttachmentUtil util = null;
	public static Logger logger=Logger.getLogger(HdAttachmentUtil.class.getName());
	
    /**
     * Does nothing but log at INFO, so each construction leaves one log line.
     */
    public HdAttachmentUtil() throws Exception
    {
		logger.log(Level.INFO," HdAttachmentUtil ");
    }

    /**
     * Creates the instance on the first call and afterwards returns whatever the static field
     * holds.
     */
    public static HdAttachmentUtil getInstance() throws Exception
    {
        if(util == null) {
           util = new HdAttachmentUtil();
        }
        return util;
    }
	
	/**
	 * Adds to sql an inner join from SDeskAttachment to the module's link table on ATTACHMENTID,
	 * and sets a criteria that matches the owner id modID. The query object is changed in place
	 * and also returned. An unrecognised module name adds no join and no criteria, and sql comes
	 * back as it was passed in. A null moduleName throws NullPointerException at the first equals
	 * call.
	 */
	public SelectQuery addModuleJoins(SelectQuery sql,String moduleName,Long modID)
	{
		Join join=null;
		// Exact names are tested before the Change_ and Problem_ prefix branches at the end, so an
		// exact match such as "Change_Attach" wins over the generic prefix handling.
		if(moduleName.equals("Solutions")){
            join = new Join("SDeskAttachment", "SolutionsAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("Request")){
			join = new Join("SDeskAttachment", "WorkOrderAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("ArcRequest")){
			join = new Join("SDeskAttachment", "Arc_WorkOrderAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderAttachment", "WORKORDERID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("ArcConversation")){
			join = new Join("SDeskAttachment", "Arc_Conv_Attachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("Arc_Conv_Attachment", "CONVERSATIONID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("ArcNotification")){
			join = new Join("SDeskAttachment", "Arc_Notify_Attachments", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("Arc_Notify_Attachments", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("SRequest")){
			join = new Join("SDeskAttachment", "SWorkOrderAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("SWorkOrderAttachment", "WORKORDERID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("Problem")){
			join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit= new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID, QueryConstants.EQUAL);
			// Only MODULE = "GENERAL" rows are kept, so files stored under a section such as
			// ATTACH or ROOTCAUSE for the same problem are left out.
			Criteria crit1=new Criteria(Column.getColumn("ProblemFileAttachment", "MODULE"), "GENERAL", QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		else if(moduleName.equals("Change")){
			join = new Join("SDeskAttachment", "ChangeFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit= new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, QueryConstants.EQUAL);
			// Same GENERAL filter as for Problem, so section files for the change are excluded
			// here.
			Criteria crit1=new Criteria(Column.getColumn("ChangeFileAttachment", "MODULE"), "GENERAL", QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		else if(moduleName.equals("ChangeAssess")){
			// Assessment links carry no MODULE column filter; every link row for the assessment id
			// is matched.
			join = new Join("SDeskAttachment", "AssessmentFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("AssessmentFileAttachment", "ASSESSMENTID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("Change_Attach")){
			// This branch is needed even though the prefix branch below would also catch the name:
			// that branch would filter on "Attach" with its mixed case, while addModuleRow writes
			// "ATTACH".
			join = new Join("SDeskAttachment", "ChangeFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit= new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, QueryConstants.EQUAL);
			Criteria crit1=new Criteria(Column.getColumn("ChangeFileAttachment", "MODULE"), "ATTACH", QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		
		else if(moduleName.equals("Problem_Attach")){
			// Same reasoning as Change_Attach: it maps to the upper-case "ATTACH" value that
			// addModuleRow stores.
			join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit= new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID, QueryConstants.EQUAL);
			Criteria crit1=new Criteria(Column.getColumn("ProblemFileAttachment", "MODULE"), "ATTACH", QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		else if(moduleName.equals("Conversation")){
			join = new Join("SDeskAttachment", "ConversationAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ConversationAttachment", "CONVERSATIONID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("Notification")){
			join = new Join("SDeskAttachment", "Notify_Attachments", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("Notify_Attachments", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("Project")){
			// Project, MileStone and Task filter on the owner id only, although addModuleRow also
			// stores the module name in MODULE on these tables.
			join = new Join("SDeskAttachment", "ProjectAttachments", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("ProjectAttachments", "PROJECTID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("MileStone")){
			join = new Join("SDeskAttachment", "MileStoneAttachments", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("MileStoneAttachments", "MILESTONEID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.equals("Task")){
			join = new Join("SDeskAttachment", "TaskAttachments", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			sql.setCriteria(new Criteria(Column.getColumn("TaskAttachments", "TASKID"), modID, QueryConstants.EQUAL));
		}
		else if(moduleName.startsWith("Change_"))
		{
			// replace removes every occurrence of "Change_", not only the leading one. For
			// example, "Change_ROLLOUTPLAN" gives "ROLLOUTPLAN", which is the MODULE value
			// addModuleRow writes for that name. The match is case-sensitive, so the suffix must
			// be spelled exactly as stored.
			String submodule = moduleName.replace("Change_", "");
			join = new Join("SDeskAttachment", "ChangeFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit= new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, QueryConstants.EQUAL);
			Criteria crit1=new Criteria(Column.getColumn("ChangeFileAttachment", "MODULE"), submodule, QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));	
		}
		else if(moduleName.startsWith("Problem_"))
		{
			// Worked example: "Problem_ROOTCAUSE" gives "ROOTCAUSE", which matches the row written
			// by the Problem_ROOTCAUSE branch of addModuleRow.
			String submodule = moduleName.replace("Problem_", "");
			join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
			Criteria crit= new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID, QueryConstants.EQUAL);
			Criteria crit1=new Criteria(Column.getColumn("ProblemFileAttachment", "MODULE"), submodule, QueryConstants.EQUAL);
			sql.setCriteria(crit.and(crit1));
		}
		// join is still null only when no branch matched, and in that case no criteria was set
		// either.
		if (join != null)
            {
                sql.addJoin(join);
            }
		return sql;
}
		
	/**
	 * Passes false for isDescAsAtachment, so Request and Conversation link rows are always added
	 * through this overload.
	 */
	public DataObject addModuleRow(DataObject attDO,String moduleName,Long modId,Row attRow1,Long userID,Long time,String desc) throws Exception
	{
		return this.addModuleRow(attDO,moduleName,modId,attRow1,userID,time,desc,false);
	}
		
	/**
	 * Copies ATTACHMENTID from attRow1 into a new row of the module's link table, sets the owner
	 * id to modId, and adds the row to attDO. Nothing is added for an unknown name or for the
	 * archived modules that addModuleJoins accepts. Unlike the join builder, section names are
	 * matched exactly: "Change_FOO" adds no row. When isDescAsAtachment is true, Request and
	 * Conversation also add no row.
	 */
	public DataObject addModuleRow(DataObject attDO,String moduleName,Long modId,Row attRow1,Long userID,Long time,String desc,boolean isDescAsAtachment) throws Exception
	{
		if(moduleName.equals("Solutions")){
			Row attRow = new Row("SolutionsAttachment");
			attRow.set("SOLUTIONID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attDO.addRow(attRow);
		}
		else if(moduleName.equals("Request") && !isDescAsAtachment){
			Row attRow = new Row("WorkOrderAttachment");
			attRow.set("WORKORDERID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
			
		}
		else if(moduleName.equals("SRequest")){
			Row attRow = new Row("SWorkOrderAttachment");
			attRow.set("WORKORDERID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attDO.addRow(attRow);
		}
		else if(moduleName.equals("Problem")){
			Row attRow = new Row("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			// "GENERAL" is the value that addModuleJoins filters on for plain "Problem", so these
			// rows appear in that listing.
			attRow.set("MODULE","GENERAL");
			attDO.addRow(attRow);
		}
		else if(moduleName.equals("Change")){
			Row attRow = new Row("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			// Matches the GENERAL filter used by addModuleJoins for plain "Change".
			attRow.set("MODULE","GENERAL");
			attDO.addRow(attRow);
			
		}
		else if(moduleName.equals("Project") || moduleName.equals("MileStone") || moduleName.equals("Task"))
		{
			// AttachmentForm supplies the link table name in element 0 and the owner-id column in
			// element 1, so the table used depends on that mapping rather than on this class.
			AttachmentForm attachForm = new AttachmentForm();
			String[] tableDetails = attachForm.getTableDetails(moduleName);
			Row attRow = new Row(tableDetails[0]);
			attRow.set(tableDetails[1],modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			// MODULE holds the module name itself, for example "Task", rather than a section
			// value.
			attRow.set("MODULE",moduleName);
			attDO.addRow(attRow);
		}
		else if(moduleName.equals("ChangeAssess")){
			Row attRow = new Row("AssessmentFileAttachment");
			attRow.set("ASSESSMENTID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			// This table uses ATTACHEDBY and ATTACHEDON without underscores; the other link tables
			// use ATTACHED_BY and ATTACHED_ON.
			attRow.set("ATTACHEDBY",userID);
			attRow.set("ATTACHEDON",time);
			attRow.set("TITLE",desc);
			attDO.addRow(attRow);
		}
		else if(moduleName.equals("Change_Attach")){
			Row attRow = new Row("ChangeFileAttachment");
			attRow.set("CHANGEID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			// Stored as upper-case "ATTACH", which is the value the Change_Attach filter in
			// addModuleJoins expects.
			attRow.set("MODULE","ATTACH");
			attDO.addRow(attRow);
		}
		
		else if(moduleName.equals("Change_REVIEW")){
            Row attRow = new Row("ChangeFileAttachment");
            attRow.set("CHANGEID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","REVIEW");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Change_ROLLOUTPLAN")){
            Row attRow = new Row("ChangeFileAttachment");
            attRow.set("CHANGEID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","ROLLOUTPLAN");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Change_BACKOUTPLAN")){
            Row attRow = new Row("ChangeFileAttachment");
            attRow.set("CHANGEID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","BACKOUTPLAN");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Change_CHECKLIST")){
            Row attRow = new Row("ChangeFileAttachment");
            attRow.set("CHANGEID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","CHECKLIST");
            attDO.addRow(attRow);
        }
        else if(moduleName.equals("Change_IMPACTDESC")){
            Row attRow = new Row("ChangeFileAttachment");
            attRow.set("CHANGEID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","IMPACTDESC");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Problem_Attach")){
			Row attRow = new Row("ProblemFileAttachment");
			attRow.set("PROBLEMID",modId);
			attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
			attRow.set("ATTACHED_BY",userID);
			attRow.set("ATTACHED_ON",time);
			attRow.set("TITLE",desc);
			attRow.set("MODULE","ATTACH");
			attDO.addRow(attRow);
		}
		
		else if(moduleName.equals("Problem_IMPACTDESC")){
            Row attRow = new Row("ProblemFileAttachment");
            attRow.set("PROBLEMID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","IMPACTDESC");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Problem_ROOTCAUSE")){
            Row attRow = new Row("ProblemFileAttachment");
            attRow.set("PROBLEMID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","ROOTCAUSE");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Problem_SYMPTOMS")){
            Row attRow = new Row("ProblemFileAttachment");
            attRow.set("PROBLEMID",modId);
            attRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attRow.set("TITLE",desc);
            attRow.set("MODULE","SYMPTOMS");
            attDO.addRow(attRow);
        }
		else if(moduleName.equals("Conversation") && !isDescAsAtachment){
			Row conversionAttachmentRow = new Row("ConversationAttachment");
            conversionAttachmentRow.set("CONVERSATIONID",modId);
            conversionAttachmentRow.set("ATTACHMENTID",attRow1.get("ATTACHMENTID"));
            attDO.addRow(conversionAttachmentRow);
		}
		// Returns the same DataObject that was passed in, with at most one row added.
		return attDO;
	}
	
	/**
	 * Sets WorkOrderStates.HASATTACHMENT for the work order to whether any Request attachments
	 * exist at the time of the call. Call it after link rows have been added or removed, otherwise
	 * the flag reflects the old set.
	 */
	public void updateWOAttachments( Long workOrderId) throws Exception
	{
		logger.log(Level.FINE,"In updateWOAttachments Module for WorkOrderID  : "+workOrderId);
		// The lookup runs under the "Request" module, so SRequest or archived attachments do not
		// count toward the flag.
		Hashtable attachmentsMap = AttachmentUtil.getInstance().getAttachments("Request", workOrderId);
		boolean hasAttachment = true;
		// An empty map sets the flag to false, for example after the last attachment of a request
		// is removed.
		if(attachmentsMap.size() == 0)
		{
			hasAttachment = false;
		}
		logger.log(Level.FINE,"Attachmentmap size is  : "+attachmentsMap.size());
		
		UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
		updtQueryImpl.setCriteria( new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),workOrderId, QueryConstants.EQUAL));
		updtQueryImpl.setUpdateColumn("HASATTACHMENT", hasAttachment);
		// The update applies to every WorkOrderStates row whose WORKORDERID matches, and runs
		// through the remote persistence from ResourcesUtil.
		ResourcesUtil.getInstance().getPersistenceRemote().update(updtQueryImpl);
	}
	/**
	 * Always writes true and never checks existing attachments, so this method can set the
	 * conversation flag but not clear it.
	 */
	public void updateConversationAttachments( Long conversationID) throws Exception
	{
		UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Conversation");
		updtQueryImpl.setCriteria( new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"),conversationID, QueryConstants.EQUAL));
		updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
		ResourcesUtil.getInstance().getPersistenceRemote().update(updtQueryImpl);
	}
}
