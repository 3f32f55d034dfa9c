/*
 * Maps a module name to the link table that ties SDeskAttachment rows to an owning entity.
 * addModuleJoins uses that mapping to narrow a read query, and addModuleRow uses it to stage link
 * rows in a DataObject when files are attached. Other methods refresh HASATTACHMENT-style flags
 * after attachments change, copy attachments between entities (a work order's resolution
 * attachments to its linked requests), and read stored history HTML files from the attachment
 * folder. Callers reach everything through one lazily created shared instance held in util.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HdAttachmentUtil class serves as custom class for AttachmentUtil.
 */
public class HdAttachmentUtil implements AttachmentUtilInterface {

    /**
     * Holds the shared instance; getInstance fills it on first use and returns it from then on.
     */
    public static HdAttachmentUtil util = null;

    public static Logger logger = Logger.getLogger(HdAttachmentUtil.class.getName());

    /**
     * Module name for work order resolution attachments, shared by the join, row, flag and copy
     * methods so they all resolve to the WoResolutionAttachment table.
     */
    public static final String WORESOLUTION = "WOResolution";

    /**
     * Only logs; the declared Exception lets getInstance pass construction failures to its
     * callers.
     */
    public HdAttachmentUtil() throws Exception {
        logger.log(Level.INFO, " HdAttachmentUtil ");
    }

    /**
     * Creates the instance on the first call and hands back that same object on every later call
     * while util stays non-null.
     */
    public static HdAttachmentUtil getInstance() throws Exception {
        if (util == null) {
            util = new HdAttachmentUtil();
        }

        return util;
    }

    /**
     * Each branch picks the link table for moduleName, prepares a join from SDeskAttachment to it
     * on ATTACHMENTID, and sets the query's criteria on that table's owner id column with modID.
     * The join is added only at the end, once a branch has set it. A name with no branch returns
     * sql untouched, and a null moduleName throws on the first equals call. Callers must use the
     * returned query, because the Chat branch replaces it.
     */
    public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID) {
        Join join = null;

        // Example: "Solutions" with modID 42 joins SolutionsAttachment and filters SOLUTIONID with
        // 42.
        if (moduleName.equals("Solutions")) {
            join = new Join("SDeskAttachment", "SolutionsAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"), modID,
                0));
        } else if (moduleName.equals("Product")) {
            join = new Join("SDeskAttachment", "ComponentAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("ComponentAttachment", "COMPONENTID"), modID,
                0));
        } else if (moduleName.equals("Request")) {
            join = new Join("SDeskAttachment", "WorkOrderAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), modID,
                0));
        } else if (moduleName.equals("Resolution")) {
            // Resolution links are keyed by REQUESTID in RequestResolution, not by a work order
            // id.
            join = new Join("SDeskAttachment", "RequestResolution", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), modID,
                0));
        }
        else if (moduleName.equals(WORESOLUTION)) {
            // Reads the same WoResolutionAttachment table and WORKORDERID column that addModuleRow
            // writes for this module.
            join = new Join("SDeskAttachment", "WoResolutionAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("WoResolutionAttachment", "WORKORDERID"), modID,
                0));
        }else if (moduleName.equals("Resolution")) 
        {
            join = new Join("SDeskAttachment", "RequestResolution", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), modID,
                0));
        } else if (moduleName.equals("ArcRequest")) {
            // The Arc-prefixed modules read their own Arc_ link tables, with the same join shape
            // as the non-Arc modules.
            join = new Join("SDeskAttachment", "Arc_WorkOrderAttachment",
                    new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderAttachment", "WORKORDERID"),
                modID, 0));
        } else if (moduleName.equals("ArcConversation")) {
            join = new Join("SDeskAttachment", "Arc_Conv_Attachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("Arc_Conv_Attachment", "CONVERSATIONID"),
                modID, 0));
        } else if (moduleName.equals("ArcNotification")) {
            join = new Join("SDeskAttachment", "Arc_Notify_Attachments", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("Arc_Notify_Attachments", "NOTIFICATIONID"),
                modID, 0));
        } else if (moduleName.equals("SRequest")) {
            join = new Join("SDeskAttachment", "SWorkOrderAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("SWorkOrderAttachment", "WORKORDERID"), modID,
                0));
        } else if (moduleName.equals("Problem")) {
            join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID,
                0));
        } else if (moduleName.equals("Change")) {
            join = new Join("SDeskAttachment", "ChangeFileAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, 0);
            sql.setCriteria(crit);
        } else if (moduleName.equals("ChangeAssess")) {
            join = new Join("SDeskAttachment", "AssessmentFileAttachment",
                    new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("AssessmentFileAttachment", "ASSESSMENTID"),
                modID, 0));
        } else if (moduleName.equals("Problem_Attach")) {
            // Same table and column as the "Problem" branch, so both names return the same
            // attachments.
            join = new Join("SDeskAttachment", "ProblemFileAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);
            Criteria crit = new Criteria(Column.getColumn("ProblemFileAttachment", "PROBLEMID"), modID,
                0);
            sql.setCriteria(crit);
        } else if (moduleName.equals("Conversation")) {
            join = new Join("SDeskAttachment", "ConversationAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("ConversationAttachment", "CONVERSATIONID"),
                modID, 0));
        } else if (moduleName.equals("ReleaseNotifications")) {
            join = new Join("SDeskAttachment", "ReleaseNotify_Attachments",
                    new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 2);
            sql.setCriteria(new Criteria(
                Column.getColumn("ReleaseNotify_Attachments", "NOTIFICATIONID"), modID, 0));
        } else if (moduleName.equals("Notification")) {
            join = new Join("SDeskAttachment", "Notify_Attachments", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);
            sql.setCriteria(new Criteria(Column.getColumn("Notify_Attachments", "NOTIFICATIONID"),
                modID, 0));
        } else if (moduleName.equals("RequestNotification")) {
            join = new Join("SDeskAttachment", "RequestNotify_Attachments",
                    new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 2);
            sql.setCriteria(new Criteria(
                Column.getColumn("RequestNotify_Attachments", "NOTIFICATIONID"), modID, 0));
        } else if (moduleName.equals("Project")) {
            join = new Join("SDeskAttachment", "ProjectAttachments", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("ProjectAttachments", "PROJECTID"), modID,
                0));
        } else if (moduleName.equals("MileStone")) {
            join = new Join("SDeskAttachment", "MileStoneAttachments", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("MileStoneAttachments", "MILESTONEID"),
                modID, 0));
        } else if (moduleName.equals("Task")) {
            join = new Join("SDeskAttachment", "TaskAttachments", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(new Criteria(Column.getColumn("TaskAttachments", "TASKID"), modID, 0));
        } else if (moduleName.startsWith("Problem_IMPACTDESC") || moduleName.equals("impact_details")) {
            // startsWith here means a longer name such as one beginning "Problem_IMPACTDESC" still
            // matches. addModuleRow compares with equals, so it only accepts the exact names.
            join = new Join("SDeskAttachment", "ImpactDetailsAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);
            Criteria crit = new Criteria(Column.getColumn("ImpactDetailsAttachment", "IMPACTID"), modID, 0);
            sql.setCriteria(crit);
        } else if (moduleName.startsWith("Problem_ROOTCAUSE") || moduleName.equals("root_cause")) {
            join = new Join("SDeskAttachment", "RootCauseAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);
            Criteria crit = new Criteria(Column.getColumn("RootCauseAttachment", "ROOTCAUSEID"), modID, 0);
            sql.setCriteria(crit);
        } else if (moduleName.startsWith("Problem_SYMPTOMS") || moduleName.equals("symptoms")) {
            join = new Join("SDeskAttachment", "SymptomAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);
            Criteria crit = new Criteria(Column.getColumn("SymptomAttachment", "SYMPTOMID"), modID, 0);
            sql.setCriteria(crit);
        }

        else if (moduleName.equals("Chat")) {
            // Chat attachments are read through a fresh query rooted at Chat_Info
            sql = null;
            Table chatInfoTable = new Table("Chat_Info");
            // Ignores the caller's query and builds a new one rooted at Chat_Info, joined through
            // ChatAttachments to SDeskAttachment. join stays null, so the step after the branches
            // adds nothing further.
            sql = new SelectQueryImpl(chatInfoTable);
            Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments",
                    new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, 1);
            sql.addJoin(chatAttachmentsJoin);

            Join attachmentJoin = new Join("ChatAttachments", "SDeskAttachment",
                    new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 1);
            sql.addJoin(attachmentJoin);

            // Only Chat_Info and ChatAttachments columns are selected; SDeskAttachment is joined
            // but none of its columns are requested here.
            sql.addSelectColumn(new Column("Chat_Info", "*"));
            sql.addSelectColumn(new Column("ChatAttachments", "*"));

            // Narrows to the chat whose CHATID matches modID, so modID means a chat id in this
            // branch rather than a link-table owner id.
            sql.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"), modID, 0));

        } else if (moduleName.equals("Notes")) {
            join = new Join("SDeskAttachment", "NotesAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(
                new Criteria(Column.getColumn("NotesAttachment", "NOTESID"), modID, 0));
        } else if (moduleName.equals("ArcNotes")) {
            join = new Join("SDeskAttachment", "Arc_NotesAttachment", new String[] { "ATTACHMENTID" },
                    new String[] { "ATTACHMENTID" }, 2);

            sql.setCriteria(
                new Criteria(Column.getColumn("Arc_NotesAttachment", "NOTESID"), modID, 0));
        }

        // join is null both for unmatched names and for Chat, so in those cases no join is added
        // here.
        if (join != null) {
            sql.addJoin(join);
        }

        return sql;
    }

    /**
     * Overload for callers without the description flag; it passes false, so Request,
     * RequestNotification and Conversation links are always staged.
     */
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1,
            Long userID, Long time, String desc) throws Exception {
        return addModuleRow(attDO, moduleName, modId, attRow1, userID, time, desc, false);
    }

    /**
     * Stages one link row in attDO that pairs attRow1's ATTACHMENTID with modId. attRow1 must
     * already carry ATTACHMENTID, and for WOResolution also ATTACHMENTNAME. Rows are only added to
     * the DataObject and the caller persists them. The one exception is the Problem sub-entity
     * branches, which write an update at once. An unmatched name returns attDO unchanged.
     */
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attRow1,
            Long userID, Long time, String desc, boolean isDescAsAtachment) throws Exception {
        if (moduleName.equals("Solutions")) {
            Row attRow = new Row("SolutionsAttachment");

            attRow.set("SOLUTIONID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Product")) {
            // Only Product and ChangeAssess record userID and time on the link row. ChangeAssess
            // also stores desc as TITLE; the other modules ignore these arguments.
            Row attRow = new Row("ComponentAttachment");

            attRow.set("COMPONENTID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY", userID);
            attRow.set("ATTACHED_ON", time);
            attDO.addRow(attRow);
        } else if (moduleName.equals("Request") && !isDescAsAtachment) {
            Row attRow = new Row("WorkOrderAttachment");

            attRow.set("WORKORDERID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } 
        else if (moduleName.equals(WORESOLUTION)) {
            // Besides the link row, stages an ATT_ADD history entry for the work order and a diff
            // row with "" as the old value and the attachment name as the new value.
            Row attRow = new Row("WoResolutionAttachment");

            attRow.set("WORKORDERID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
            
            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(modId, userID, "ATT_ADD");
            attDO.addRow(historyRow);
            
            // Must follow createHistoryRow because the diff row takes that row's HISTORYID. A null
            // ATTACHMENTNAME makes toString throw, and the partly filled attDO is not returned.
            Row historyDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "WORESOLUTIONATTACHMENT", "", attRow1.get("ATTACHMENTNAME") .toString());
            attDO.addRow(historyDiffRow);
        }else if (moduleName.equals("SRequest")) {
            Row attRow = new Row("SWorkOrderAttachment");

            attRow.set("WORKORDERID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Problem")) {
            Row attRow = new Row("ProblemFileAttachment");

            attRow.set("PROBLEMID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Change")) {
            Row attRow = new Row("ChangeFileAttachment");

            attRow.set("CHANGEID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Release")) {
            Row attRow = new Row("ReleaseAttachments");

            attRow.set("RELEASEID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("ReleaseNotifications")) {
            Row attRow = new Row("ReleaseNotify_Attachments");

            attRow.set("NOTIFICATIONID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Project") || moduleName.equals("MileStone")
                || moduleName.equals("Task")) {
            AttachmentForm attachForm = new AttachmentForm();
            // getTableDetails supplies the table name at index 0 and the owner id column at index
            // 1 for Project, MileStone and Task.
            String[] tableDetails = attachForm.getTableDetails(moduleName);
            Row attRow = new Row(tableDetails[0]);

            attRow.set(tableDetails[1], modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("ChangeAssess")) {
            Row attRow = new Row("AssessmentFileAttachment");

            attRow.set("ASSESSMENTID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attRow.set("ATTACHEDBY", userID);
            attRow.set("ATTACHEDON", time);
            attRow.set("TITLE", desc);
            attDO.addRow(attRow);
        } else if (moduleName.equals("Problem_Attach")) {
            Row attRow = new Row("ProblemFileAttachment");

            attRow.set("PROBLEMID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Problem_IMPACTDESC") || moduleName.equals("impact_details")) {
            Row attRow = new Row("ImpactDetailsAttachment");
            attRow.set("IMPACTID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            // Unlike the staged link row, this stamps the sub-entity's updated-by fields in the
            // database straight away, even if the caller never saves attDO.
            setUpdatedByInProblemSubEntityFromSystemToUserId("IMPACT", modId, userID);
            attDO.addRow(attRow);
        } else if (moduleName.equals("Problem_ROOTCAUSE") || moduleName.equals("root_cause")) {
            Row attRow = new Row("RootCauseAttachment");
            attRow.set("ROOTCAUSEID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            setUpdatedByInProblemSubEntityFromSystemToUserId("ROOTCAUSE", modId, userID);
            attDO.addRow(attRow);
        } else if (moduleName.equals("Problem_SYMPTOMS") || moduleName.equals("symptoms")) {
            Row attRow = new Row("SymptomAttachment");
            attRow.set("SYMPTOMID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            setUpdatedByInProblemSubEntityFromSystemToUserId("SYMPTOM", modId, userID);
            attDO.addRow(attRow);
        } else if ((moduleName.equals("RequestNotification")
            || moduleName.equals("Conversation")) && !isDescAsAtachment) {
            // Both RequestNotification and Conversation links go to RequestNotify_Attachments
            // keyed by NOTIFICATIONID. They are skipped when isDescAsAtachment is true.
            Row conversionAttachmentRow = new Row("RequestNotify_Attachments");
            conversionAttachmentRow.set("NOTIFICATIONID", modId);
            conversionAttachmentRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(conversionAttachmentRow);
        } else if (moduleName.equals("Chat")) {
            // ChatUtil builds the chat link rows, and its returned DataObject replaces attDO as
            // this method's result.
            attDO = ChatUtil.getInstance().addChatAttachment(attDO, modId, userID, attRow1);
        } else if (moduleName.equals("Notes")) {
            Row attRow = new Row("NotesAttachment");
            attRow.set("NOTESID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        }

        return attDO;
    }

    /**
     * Loads the sub-entity row whose id column is submodule plus "ID" and stamps the user and
     * current time. The table is named after submodule, except IMPACT, which maps to IMPACTDETAIL
     * while still using the IMPACTID column. Example: "IMPACT" with id 7 reads IMPACTDETAIL where
     * IMPACTID is 7 and sets IMP_UPDATED_BY and IMP_UPDATED_ON. ROOTCAUSE uses the RC_ prefix
     * instead of its first three letters.
     */
    private void setUpdatedByInProblemSubEntityFromSystemToUserId(String submodule, Long modID, Long userID)
            throws Exception {
        String tableName = submodule;
        if (tableName.equalsIgnoreCase("IMPACT")) {
            tableName = "IMPACTDETAIL";
        }
        SelectQuery squery = new SelectQueryImpl(new Table(tableName));
        Column column = new Column(tableName, "*");
        squery.addSelectColumn(column);
        Criteria scriteria = new Criteria(Column.getColumn(tableName, submodule + "ID"), modID,
            0);
        squery.setCriteria(scriteria);
        DataObject Dobj = ResourcesUtil.getInstance().get(squery);

        if (!Dobj.isEmpty()) {
            if (submodule.equalsIgnoreCase("ROOTCAUSE")) {
                Dobj.set("ROOTCAUSE", "RC_UPDATED_BY", userID);
                Dobj.set("ROOTCAUSE", "RC_UPDATED_ON", System.currentTimeMillis());
            } else {
                // Columns are prefixed with the first three letters of the sub entity, e.g. SYM_UPDATED_BY
                Dobj.set(tableName, submodule.substring(0, 3) + "_UPDATED_BY", userID);
                Dobj.set(tableName, submodule.substring(0, 3) + "_UPDATED_ON", System.currentTimeMillis());
            }
        }
        // Runs whether or not a row was found; with no match, no column was set beforehand.
        ResourcesUtil.getInstance().update(Dobj);

    }

    /**
     * Recomputes WorkOrderStates.HASATTACHMENT from the current Request attachments. An empty map
     * gives false and anything else gives true, so it is correct after both adds and deletes.
     */
    public void updateWOAttachments(Long workOrderId) throws Exception {
    	logger.log(Level.FINE, "In updateWOAttachments Module for WorkOrderID  : "+workOrderId);
        boolean hasAttachment = true;
        Hashtable attachmentsMap = AttachmentUtil.getInstance().getAttachments("Request", workOrderId);
        if(attachmentsMap.size()==0){
        	hasAttachment = false;
        }	
        logger.log(Level.FINE, "Attachmentmap size is  : "+attachmentsMap.size());
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
        updtQueryImpl.setCriteria(
            new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, 0));
        updtQueryImpl.setUpdateColumn("HASATTACHMENT", hasAttachment);
        ResourcesUtil.getInstance().update(updtQueryImpl);
    }
    
    /**
     * With isDelete false the flag is set to true without querying, which fits a caller that has
     * just added attachments. With isDelete true the WOResolution attachments are recounted, and
     * the flag becomes false only when none remain.
     */
    public void updateWOResolutionAttachments(Long workOrderId,boolean isDelete) throws Exception {
    	logger.log(Level.INFO, "In updateWOAttachments Module for WorkOrderID  : "+workOrderId);
        
        boolean hasAttachment = true;
		if (isDelete) {
			Hashtable attachmentsMap = AttachmentUtil.getInstance().getAttachments(WORESOLUTION, workOrderId);
			if (attachmentsMap.size() == 0) {
				hasAttachment = false;
			}
			logger.log(Level.INFO, "Attachmentmap size is  : " + attachmentsMap.size());
		}
        // Writes through WorkOrderUtil's mapped-field update rather than a direct UpdateQuery on a
        // states table.
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASRESOLUTIONATTACHMENT", hasAttachment,workOrderId.longValue());
    }

    
    /**
     * Sets HASATTACHMENT to true unconditionally for the given notification id. Nothing in this
     * method ever sets it back to false.
     */
    public void updateConversationAttachments(Long conversationID) throws Exception {
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("RequestNotification");
        updtQueryImpl.setCriteria(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"),conversationID, 0));
        updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
        ResourcesUtil.getInstance().update(updtQueryImpl);
    }
    
    
    public void intimateChatAttachment(Long chat_infoId, Long chatId, Long userID,String attachmentName, Long attachmentId, Long attach_size, Long server_time, String chat_message_time) throws Exception {
    	// Pure delegation to ChatUtil; all arguments are passed through unchanged.
    	ChatUtil.getInstance().intimateChatAttachment(chat_infoId, chatId, userID, attachmentName, attachmentId, attach_size, server_time, chat_message_time);
    }

    /**
     * For each linked request, copies this work order's resolution attachments whose names the
     * target lacks, then marks the target as having resolution attachments. An empty link list
     * returns true. Any exception stops the loop and returns false, while copies already made for
     * earlier requests stay in place.
     */
    public Boolean copyResolutionToLinkedRequests(Long woID){
    	Boolean isAttached = false;
    	try{
    		Long woIDNew = null;
    		ArrayList linkedRequests = WorkOrderUtil.getInstance().getLinkedRequests(woID);
    		for(int i=0; i< linkedRequests.size(); i++){
    			woIDNew = (Long) linkedRequests.get(i);
    			 // Names are read per linked request, so each target's own attachments decide what
    			 // is skipped for it.
    			 ArrayList existingAttNames = AttachmentUtil.getInstance().getAttachmentNames(WORESOLUTION,woIDNew);
    			// Skip attachments whose names already exist on the linked request
    			Criteria attNameCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"), existingAttNames.toArray() , 9);
    			copyAttachments(woID, woIDNew,WORESOLUTION, WORESOLUTION,attNameCrit);
                // Passes isDelete false, so the flag becomes true even when the filter left
                // nothing to copy.
                getInstance().updateWOResolutionAttachments(woIDNew,false);	
    		}
    		isAttached = true; 		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return isAttached;
    }

    /**
     * Copies the source entity's attachments, optionally filtered by attCrit, onto the target
     * entity. It first registers new attachment rows for the target through addAttachments, then
     * copies the files, then sets content types on the registered rows. If either id is null,
     * nothing happens.
     */
    public void copyAttachments(Long frmEntityID, Long toEntityID, String frmModuleName,
            String toModuleName, Criteria attCrit) throws Exception {
        if (frmEntityID != null && toEntityID != null) {

            Hashtable attDetails = null;
            if (attCrit != null) {
                attDetails = AttachmentUtil.getInstance().getAttachments(frmModuleName, frmEntityID,
                    attCrit);
            } else {
                attDetails = AttachmentUtil.getInstance().getAttachments(frmModuleName, frmEntityID);
            }

            logger.log(Level.FINE, "attDetails >> {0}", attDetails);
            // The enumeration is advanced exactly attDetails.size() times. Each value is an
            // ArrayList holding the name at index 0, the size at 1 and an authentication id at 4.
            Enumeration keys = attDetails.keys();

            String attachments = "";
            String attSize = "";
            ArrayList attachList = new ArrayList();
            Map<String, Long> authenticationIDs = new HashMap<>();
            for (int j = 0; j < attDetails.size(); j++) {
                Long attID = (Long) keys.nextElement();
                ArrayList list = (ArrayList) attDetails.get(attID);
                attachList.add(list);
                String attachName = (String) list.get(0);
                // Every entry is prefixed with a comma, so both strings start with one. Example:
                // "a.txt" of size 10 and "b.pdf" of size 20 give ",a.txt,b.pdf" and ",10,20", in
                // the Hashtable's enumeration order.
                attachments += "," + attachName;
                logger.log(Level.FINE, " attachments >> {0} attachName {1}",
                    new Object[] { attachments, attachName });
                Long attachSize = (Long) list.get(1);
                attSize += "," + attachSize.toString();
                // Keyed by file name, so two source attachments with the same name keep only the
                // later one's id.
                authenticationIDs.put(attachName, (Long) list.get(4));
            }

            // The new rows are attributed to the current user from HdServiceDeskUtil and
            // timestamped with the current time; description is passed as null.
            DataObject attachmentDO = AttachmentUtil.getInstance().addAttachments(attachments, attSize,
                toModuleName, HdServiceDeskUtil.getInstance().getUserId(), toEntityID,
                new Long(System.currentTimeMillis()).longValue(), null, authenticationIDs);

            // A failed file copy is logged and rethrown to the caller, so the content type update
            // does not run.
            try {
                // attachList holds the source detail lists in the same order as the names and
                // sizes sent to addAttachments.
                AttachmentUtil.getInstance().copyAttachments(attachList,
                    new Long(System.currentTimeMillis()), toModuleName, toEntityID);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while copying files", e);
                throw e;
            }

            // Uses the DataObject returned by addAttachments, so this step only touches rows
            // created for the target.
            AttachmentUtil.getInstance().updateAttachmentContentType(attachmentDO);
        }
    }
    
    /**
     * Reads the history HTML file named "<diffId>_<position>.html" under
     * ../fileAttachments/<portalBasedPath>History/<Request or Resolution>/<fileRange>/<woID>,
     * resolved to an absolute path. For example, diffId 5 and position "old" give "5_old.html".
     * Any failure, such as a missing file, is logged at INFO, and whatever was read so far is
     * returned, which is "" if nothing was read.
     */
    public String readHistoryFiles(Long diffId,String position,Long woID,String columnName)
    {
		StringBuilder content=new StringBuilder();
    	try {
			// position is the only free-text part of the path, so it goes through SecurityUtil's
			// traversal-character removal before being placed in the file name; the other parts
			// come from numbers and server settings.
			position = SecurityUtil.getInstance().removeDirectoryTraversalChars(position);
    		String filename=diffId+"_"+position+".html";
			ServiceDeskUtil.getInstance().getAttachmentPath();
			// The folder range segment is derived from woID, grouping work order folders under a
			// shared parent.
			String fileRange=AttachmentUtil.getInstance().getFolderNameForID(woID);
			String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
			String filePath = ".." + File.separator + "fileAttachments" + File.separator
					+ portalBasedPath+"History"+ File.separator + "Request" + File.separator + fileRange + File.separator + woID
					+ File.separator + filename;
    		// Only the exact value "RESOLUTION" switches to the Resolution folder; null or any
    		// other column name reads from Request.
    		if(columnName!=null && columnName.equals("RESOLUTION")){
				filePath = ".." + File.separator + "fileAttachments" + File.separator 
							+ portalBasedPath+"History"+ File.separator + "Resolution" + File.separator + fileRange + File.separator + woID
							+ File.separator + filename;
    		}
			filePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
			FileReader fr=new FileReader(filePath);
			try (BufferedReader in=new BufferedReader(fr)) {
				String str;
				// readLine strips line terminators, so the lines are concatenated with no
				// separators between them.
				while((str=in.readLine())!=null)
				{
					content.append(str);
				}
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while reading the description history file::"+e);
		}
		
		return content.toString();
	}

    /**
     * Sets Notification.HASATTACHMENT to true for the given id without checking for attachments,
     * and never sets it back to false.
     */
    public void updateNotificationHasAttachment(Long notificaitonID) throws Exception {
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notification");
        updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notificaitonID, 0));
        updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
        ResourcesUtil.getInstance().update(updtQueryImpl);
    }
}
