/*
 * Holds one notification template (type, module, subject, content, enabled flag, escalation id) as
 * a Struts form, together with per-delivery details such as recipient, message id, addresses and
 * notification id. getComposedTitle and getComposedDescription fill "$Variable" placeholders in
 * the subject and content. They pick a placeholder-to-getter map by module, read each value from
 * another form through SDFormUtil, and for the description also HTML-encode selected values and
 * clean the result. getEmailUsersFromDB reads escalation user ids from a DataObject, which must
 * first be supplied through setNotificationDataObject. Fixed lookup tables keyed by notification
 * type or module give the recipient property name, the module id getter and the notification table
 * details.
 */
package com.calvodex.servicedesk.notification.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;

public class NotificationContentForm extends ActionForm
{

    public NotificationContentForm()
    {
        super();
    }

    /**
     * Defaults to false. The setter accepts a non-empty String or a Boolean; null, an empty string
     * or any other type leaves the current value unchanged.
     */
    private Boolean isenabled = false;

    public void setIsenabled(Object isenabled)
    {
        // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" set the flag
        // to false.
        if (isenabled != null && isenabled instanceof String && !"".equals(isenabled))
        {
            this.isenabled = Boolean.valueOf((String) isenabled);
        }
        else if (isenabled != null && isenabled instanceof Boolean)
        {
            this.isenabled = (Boolean) isenabled;
        }
    }

    public Boolean getIsenabled()
    {
        return this.isenabled;
    }

    /**
     * Key for getFormEmailProperty and getNotifyMode. Like the other text setters, only a
     * non-empty String replaces it, so binding an empty request value keeps the previous type.
     */
    private String notificationtype = null;

    public void setNotificationtype(Object notificationtype)
    {
        if (notificationtype != null && notificationtype instanceof String && !"".equals(notificationtype))
        {
            this.notificationtype = (String) notificationtype;
        }
    }

    public String getNotificationtype()
    {
        return this.notificationtype;
    }


    /**
     * @return the notifyMode
     */
    public String getNotifyMode()
    {

    	// The mode is E-Mail unless the type contains "SMS" anywhere, e.g. "TaskReminder_SMS"
    	// gives SMS. The type must be set first, since a null type makes indexOf throw
    	// NullPointerException.
    	String notifyMode = "E-Mail";
        if (this.getNotificationtype().indexOf("SMS") >= 0)
        {
            notifyMode = "SMS";
        }
        return notifyMode;
    }


    /**
     * Template for the title; getComposedTitle substitutes its placeholders without any HTML
     * encoding.
     */
    private String subject = null;

    public void setSubject(Object subject)
    {
        if (subject != null && subject instanceof String && !"".equals(subject))
        {
            this.subject = (String) subject;
        }
    }

    public String getSubject()
    {
        return this.subject;
    }

    /**
     * Template for the description; getComposedDescription substitutes its placeholders, encodes
     * selected values and then cleans the whole HTML.
     */
    private String content = null;

    public void setContent(Object content)
    {
        if (content != null && content instanceof String && !"".equals(content))
        {
            this.content = (String) content;
        }
    }

    public String getContent()
    {
        return this.content;
    }

    /**
     * Selects the placeholder map, the module id getter, the table details and the entry-enabled
     * answer. Matching is exact and case-sensitive against "Task", "Project", "MileStone",
     * "Solutions" and "Comment".
     */
    private String module = null;

    public void setModule(Object module)
    {
        if (module != null && module instanceof String && !"".equals(module))
        {
            this.module = (String) module;
        }
    }

    public String getModule()
    {
		return this.module;
    }

    /**
     * Same non-empty String rule as the other text fields.
     */
    private String displayname = null;

    public void setDisplayname(Object displayname)
    {
        if (displayname != null && displayname instanceof String && !"".equals(displayname))
        {
            this.displayname = (String) displayname;
        }
    }

    public String getDisplayname()
    {
        return this.displayname;
    }

    /**
     * 0L means no escalation target. A String such as "42" becomes 42L, and a non-numeric String
     * makes new Long throw NumberFormatException. "0" or a Long of 0 is skipped, so once set to a
     * non-zero id the setter cannot bring it back to 0.
     */
    private Long escalatetoid = 0L;

    public void setEscalatetoid(Object escalatetoid)
    {
        if (escalatetoid != null && escalatetoid instanceof String && !"".equals(escalatetoid) && !"0".equals(escalatetoid))
        {
            this.escalatetoid = new Long((String) escalatetoid);
        }
        else if (escalatetoid != null && escalatetoid instanceof Long && !"0".equals(escalatetoid.toString()))
        {
            this.escalatetoid = (Long) escalatetoid;
        }
    }

    public Long getEscalatetoid()
    {
        return this.escalatetoid;
    }

    /**
     * Rebuilds the table on every call and returns the recipient property name stored for the
     * current notification type, e.g. "Notify_Task_Reassign" gives "PreviousOwner". An unknown or
     * null type returns null. Values come back exactly as stored, including their spelling
     * differences.
     */
    public String getFormEmailProperty()throws Exception
    {
        HashMap notification_Email_Property = new HashMap();

        notification_Email_Property.put("Task_Assign","OwnerID");
        notification_Email_Property.put("TaskCloseDepNotify_E-Mail","OwnerID");
        notification_Email_Property.put("TaskReminder_Notify","OwnerID");

        notification_Email_Property.put("Notify_Task_Reassign","PreviousOwner");
        notification_Email_Property.put("Notify_Task_Rescheduled","OwnerID");
        notification_Email_Property.put("Notify_Task_Worklog","OwnerID");
        notification_Email_Property.put("Notify_DepTasks_Overdue","OwnerID");
        notification_Email_Property.put("NotifyAssocEntity_TaskRescheduled","AssocEntityOwner");
        notification_Email_Property.put("NotifyAssocEntity_Task_Close","AssocEntityOwner");
        notification_Email_Property.put("NotifyAssocEntity_AllTask_Close","AssocEntityOwner");
        notification_Email_Property.put("NotifyAssocEntity_TasksOverdue","AssocEntityOwner");
        notification_Email_Property.put("NotifyOwner_TasksOverdue","Owner_GroupTechs");
        notification_Email_Property.put("Task_GroupAssign","GroupTechnicians");
        notification_Email_Property.put("TaskCloseDepGroupNotify","GroupTechnicians");

        notification_Email_Property.put("Notify_ProjectAssign","Ownerid");
        notification_Email_Property.put("Notify_ProjectReAssign","PreviousOwner");
        notification_Email_Property.put("Notify_Change_ProjectClosed_Cancelled","AssocChangeOwnerID");
        notification_Email_Property.put("Notify_Project_ChangeReject_Closed","Ownerid");
        notification_Email_Property.put("Notify_Change_to_project_association","AssocChangeOwnerID");
        notification_Email_Property.put("Notify_Change_to_project_dissociation","AssocChangeOwnerID");
        notification_Email_Property.put("Notify_Change_on_project_deletion","AssocChangeOwnerID");
        notification_Email_Property.put("Notify_MileStoneAssign","Ownerid");
        notification_Email_Property.put("Notify_MileStoneReAssign","PreviousOwner");
        notification_Email_Property.put("Notify_MileStoneClose","ProjectOwnerID");
        notification_Email_Property.put("Notify_AllMileStoneClose","ProjectOwnerID");
        notification_Email_Property.put("Notify_MileStoneOverDue","ProjectOwnerID");
        notification_Email_Property.put("Notify_Project_MileStoneReScheduled","ProjectOwnerID");
        notification_Email_Property.put("Notify_MileStoneReScheduled","Ownerid");
        notification_Email_Property.put("Notify_Project_MileStoneProjectionChanged","ProjectOwnerID");

        notification_Email_Property.put("Notify_NewApprovedSolution","AllTechsIDsToNotify");
        notification_Email_Property.put("AcknowledgeUserSolution","AcknowledgeUser");
        notification_Email_Property.put("NotifySolutionOwner_ReviewDate","DispSelectedSolutionOwnerId");
        notification_Email_Property.put("NotifySolutionOwner_ExpiryDate","DispSelectedSolutionOwnerId");

        notification_Email_Property.put("comment-mention","Mentions");
        notification_Email_Property.put("comment-reply","ParentCommentOwner");

        return (String)notification_Email_Property.get(this.notificationtype);
    }

    /**
     * Returns null when the escalation id is 0 or null, or when no EscalateToN row matches.
     * Otherwise it returns the USERID values in row iteration order, with duplicates kept. A
     * non-zero id needs the data object to be set first, or getRows is called on null.
     */
    public ArrayList getEmailUsersFromDB()throws Exception
    {
        DataObject dob = this.getNotificationDataObject();
        ArrayList userList = null;
        Long escalatetoid = this.getEscalatetoid();
        // The Long is unboxed for the comparison with 0, after the null check has already ruled
        // out null.
        if(escalatetoid != null && escalatetoid != 0)
        {
            Criteria crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalatetoid, QueryConstants.EQUAL);
            Iterator itr = dob.getRows("EscalateToN", crit);
            // The list is only created once a matching row exists, so callers get null rather than
            // an empty list.
            if(itr.hasNext())
            {
                userList = new ArrayList();
                while(itr.hasNext())
                {
                    Row row = (Row)itr.next();
                    userList.add(row.get("USERID"));
                }

            }
            return userList;
        }
        return null;
    }

    /**
     * Supplied from outside the form and only read by getEmailUsersFromDB.
     */
    private DataObject notificationDataObject = null;

    public void setNotificationDataObject(DataObject notificationDataObject)
    {
        this.notificationDataObject = notificationDataObject;
    }

    public DataObject getNotificationDataObject()
    {
        return this.notificationDataObject;
    }


    /**
     * The subject is processed with isContent false, so values go in unencoded and no HTML
     * cleaning runs. If the module has no placeholder map, the subject is returned as is, even
     * when it is null.
     */
    public String getComposedTitle(ActionForm form)throws Exception
    {
        String composedTitle = null;

        composedTitle = this.replaceModuleVaribales(this.subject,form,false);

        return composedTitle;
    }

    /**
     * The content is processed with isContent true, which turns on value encoding, newline-to-<br>
     * conversion and the final getCleanHTML pass.
     */
    public String getComposedDescription(ActionForm form)throws Exception
    {
        String composedDescription = null;

        composedDescription = this.replaceModuleVaribales(this.content,form,true);

        return composedDescription;
    }

    /**
     * Goes through each key of the module map in HashMap order. For each key whose "$"+key occurs
     * in the text, it calls one getter on the given form and hands the value to StringUtil for
     * substitution. When the module has no map, nothing is changed, not even the empty-anchor
     * removal or the cleaning.
     */
    private String replaceModuleVaribales(String content,ActionForm form,Boolean isContent)throws Exception
    {
        HashMap variableToForm = getModuleVaribaleToFormMap();

        if(variableToForm == null )
        {
            return content;
        }
        ArrayList keys = new ArrayList(variableToForm.keySet());
        for(int i=0; i < keys.size(); i++)
        {
            String variable = (String)keys.get(i);
            // This is a plain substring test, so it also passes for a longer placeholder with the
            // same prefix. For example, "$CommentOwner" passes the check for "Comment"; what
            // actually gets replaced is decided by replaceNotificationVariable.
            if(content.indexOf("$"+variable) >= 0)
            {
                Object value = null;

                Object methodVar = variableToForm.get(variable);
                String udfName = null;
                // A String entry is a getter name resolved by getFormMethodReturnValue. A String[]
                // entry (Project UDFs) holds a method name at index 0 and a UDF name at index 1,
                // and the UDF name is passed as the single argument.
                if(methodVar instanceof String)
                {
                     value = SDFormUtil.getInstance().getFormMethodReturnValue(((String)methodVar), form);
                }
                else if(methodVar instanceof String[])
                {
                    List param = new ArrayList();
                    udfName = ((String[])methodVar)[1];
                    param.add(udfName);
                     value = SDFormUtil.getInstance().getMethodReturnValue(((String[])methodVar)[0], form, param);
                }

                // Only the description (isContent true) is escaped. A value is HTML-encoded when
                // the variable name contains "Title" (TaskTitle, EntityTitle, AssocChangeTitle and
                // so on) or the UDF name contains "mline" or "sline". Encoding runs before the
                // newline swap so the inserted <br> tags are not themselves encoded: "a<b\r\nc"
                // becomes "a&lt;b<br>c".
                if(value != null &&  isContent && ( variable.contains("Title") || (udfName != null && (udfName.contains("mline") || udfName.contains("sline")))))
                {
                    String temp = value.toString();
                    temp =  XSSEncoder.getInstance().encodeHTML(temp.toString());
                    value = temp.replaceAll("\r\n|\n", "<br>");
                }
                else if( value != null && isContent && variable.equals("TaskDescription"))
                {
                    value = value.toString().replaceAll("\r\n|\n", "<br>");
                }


                // The value can still be null here, for example when the getter returned null; it
                // is passed on unchanged.
                content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
            }
        }
        // Removes every literal "<a href=''></a>" from the result, for titles as well as
        // descriptions. The backslash before < in the pattern is a plain escape of that character.
        content = content.replaceAll("\\<a href=''></a>", "");
        if(isContent)
        {
            // Cleaning runs once, after all substitutions, so it sees inserted values and the <br>
            // tags together.
            content = StringUtil.getInstance().getCleanHTML(content);
        }
        return content;
    }

    /**
     * Builds a fresh map on each call. Any module other than the five names, including null,
     * returns null, which leaves the text unsubstituted.
     */
    private HashMap getModuleVaribaleToFormMap()
    {
        String module = this.module;
        HashMap variableToForm = null;
        if("Task".equals(module))
        {
             variableToForm = getTaskVariableMap();
        }
        else if("Project".equals(module))
        {
             variableToForm = getProjectVariableMap();
        }
        else if("MileStone".equals(module))
        {
             variableToForm = getMileStoneVariableMap();
        }
        else if("Solutions".equals(module))
        {
             variableToForm = getSolutionVariableMap();
        }
        else if("Comment".equals(module))
        {
             variableToForm = getCommentVariableMap();
        }
        return variableToForm;
    }

        /**
         * Keys are placeholder names without the "$"; values are getter names on the comment form.
         * EntityTitle and ParentEntityTitle contain "Title", so they are HTML-encoded in
         * descriptions.
         */
        private HashMap getCommentVariableMap()
        {
            HashMap variableToForm = new HashMap();

            variableToForm.put("CommentId","CommentId");
            variableToForm.put("ParentCommentId","ParentCommentId");
            variableToForm.put("ParentComment","ParentComment");
            variableToForm.put("ParentCommentOwner","DispParentCommentOwner");
            variableToForm.put("CreatedTime","DispCreatedTime");
            variableToForm.put("Entity","ParentEntity");
            variableToForm.put("EntityTitle","ParentEntityTitle");
            variableToForm.put("ParentEntity","GrandParentEntity");
            variableToForm.put("ParentEntityTitle","GrandParentEntityTitle");
            variableToForm.put("CommentOwner","DispCommentOwner");
            variableToForm.put("EntityLink","ParentEntityLink");
            variableToForm.put("EntityOwner","ParentEntityOwner");
            variableToForm.put("Comment","Comment");
            variableToForm.put("EntityId","ParentEntityId");

            return variableToForm;
        }
        /**
         * TaskTitle and AssociatedTitle are encoded in descriptions because they contain "Title".
         * TaskDescription is the one key that gets newline conversion without encoding.
         */
        private HashMap getTaskVariableMap()
        {
            HashMap variableToForm = new HashMap();

            variableToForm.put("TaskId","Disp_TaskID");
            variableToForm.put("TaskTitle","Disp_Title");
            variableToForm.put("Owner","Disp_OwnerID");
            variableToForm.put("Group","Disp_GroupID");
            variableToForm.put("Status","Disp_StatusID");
            variableToForm.put("Priority","Disp_Priority");
            variableToForm.put("TaskType","Disp_TaskType");
            variableToForm.put("ScheduleStart","Disp_SchedStartTime");
            variableToForm.put("ScheduleEnd","Disp_SchedEndTime");
            variableToForm.put("ActualStart","Disp_ActualStartTime");
            variableToForm.put("ActualEnd","Disp_ActualEndTime");
            variableToForm.put("TaskDescription","Disp_Description");
            variableToForm.put("TaskComments","RecentComment");
            variableToForm.put("TaskLink","TaskLink");
            variableToForm.put("AssociatedModule","Disp_Module");
            variableToForm.put("AssociatedID","Disp_Assocentity");
            variableToForm.put("AssociatedTitle","AssocEntityTitle");
            variableToForm.put("AssociatedOwner","Disp_AssocEntityOwner");
            variableToForm.put("AssociatedLink","AssocEntityLink");
            variableToForm.put("ParentProperties", "Disp_ParentProperties");
            variableToForm.put("AdditionalCost","Disp_AdditionalCost");
            variableToForm.put("PercentageOfComplition","Disp_PerOfCompletion");
            variableToForm.put("CreatedDate","Disp_CreatedDate");
            variableToForm.put("CreatedBy","Disp_CreatedBy");
            variableToForm.put("EstimatedEffort","Disp_EstimatedEffort");

            return variableToForm;
        }

        /**
         * Title and ProjectTitle are encoded in descriptions. Description is not
         * "TaskDescription", so its newlines stay as they are.
         */
        private HashMap getMileStoneVariableMap()
        {
            HashMap variableToForm = new HashMap();

            variableToForm.put("MileStoneID","Disp_Milestoneid");
            variableToForm.put("Title","Disp_Title");
            variableToForm.put("Description","Disp_Description");
            variableToForm.put("ProjectID","Projectid");
            variableToForm.put("ProjectCode","ProjectCode");
            variableToForm.put("ProjectTitle","ProjectTitle");
            variableToForm.put("ProjectOwner","Disp_ProjectOwnerID");
            variableToForm.put("ScheduleStart","Disp_Scheduledstarttime");
            variableToForm.put("ScheduleEnd","Disp_Scheduledendtime");
            variableToForm.put("ProjectEnd","Disp_Projectedend");
            variableToForm.put("ActualStart","Disp_Actualstarttime");
            variableToForm.put("ActualEnd","Disp_Actualendtime");
            variableToForm.put("Status","Disp_Statusid");
            variableToForm.put("Owner","Disp_Ownerid");
            variableToForm.put("Priority","Disp_Priorityid");
            variableToForm.put("EstimatedHours","Disp_Estimatedhours");
            variableToForm.put("ActualHours","Disp_Actualtaskhours");
            variableToForm.put("CreatedBy","Disp_Createdby");
            variableToForm.put("CreatedTime","Disp_Createddate");
            variableToForm.put("ProjectLink","ProjectLink");
            variableToForm.put("MileStoneLink","MileStoneLink");
            variableToForm.put("Comment","RecentComment");

            return variableToForm;
        }

        /**
         * Besides the fixed entries, each Project UDF column from the Project_Fields table is
         * added. Its key is the column name and its value is {"getDisp_UDFValue", udf_name}. A UDF
         * name containing "mline" or "sline" is encoded in descriptions.
         */
        private HashMap getProjectVariableMap()
        {
            HashMap variableToForm = new HashMap();

            variableToForm.put("ProjectID","Disp_Projectid");
            variableToForm.put("ProjectCode","Disp_Projectcode");
            variableToForm.put("Title","Disp_Title");
            variableToForm.put("Description","Disp_Description");
            variableToForm.put("AssocChangeID","Disp_Changeid");
            variableToForm.put("AssocChangeTitle","AssocChangeTitle");
            variableToForm.put("AssocChangeStage","AssocChangeStage");
            variableToForm.put("AssocChangeStatus","AssocChangeStatus");
            variableToForm.put("Status","Disp_Statusid");
            variableToForm.put("Owner","Disp_Ownerid");
            variableToForm.put("Priority","Disp_Priorityid");
            variableToForm.put("ProjectType","Disp_Projecttypeid");
            variableToForm.put("ScheduleStart","Disp_Scheduledstarttime");
            variableToForm.put("ScheduleEnd","Disp_Scheduledendtime");
            variableToForm.put("ProjectEnd","Disp_Projectedend");
            variableToForm.put("ActualStart","Disp_Actualstarttime");
            variableToForm.put("ActualEnd","Disp_Actualendtime");
            variableToForm.put("EstimatedHours","Disp_Estimatedhours");
            variableToForm.put("ActualHours","Disp_Actualtaskhours");
            variableToForm.put("EstimatedCost","Disp_Estimatedcost");
            variableToForm.put("ActualCost","Disp_Tot_taskhours_cost");
            variableToForm.put("CreatedBy","Disp_Createdby");
            variableToForm.put("CreatedTime","Disp_Createdtime");
            variableToForm.put("Site","Disp_SiteID");
            variableToForm.put("ProjectLink","ProjectLink");
            variableToForm.put("Comment","RecentComment");

            // If the UDF lookup throws, the stack trace is printed and the map is returned with
            // the fixed entries only. Entries added before the failure stay in the map.
            try
            {
                Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsRevMap(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
                Iterator iter = udfMap.keySet().iterator();
                while(iter.hasNext())
                {
                    String colName = (String) iter.next();
                    Map udfValMap = (Map) udfMap.get(colName);
                    // Each UDF entry is a value map that is expected to hold "udf_name"; if it is
                    // missing, the array carries null as the argument.
                    variableToForm.put(colName, new String[]{"getDisp_UDFValue",(String) udfValMap.get("udf_name")});
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return variableToForm;
        }

        /**
         * The "Public/Private" placeholder contains a slash, so templates must write it as
         * "$Public/Private". Only "Title" is encoded in descriptions, because no other key
         * contains that word.
         */
        private HashMap getSolutionVariableMap()
        {
            HashMap variableToForm = new HashMap();

            variableToForm.put("SolutionId","SolutionID");
            variableToForm.put("SolutionComments","RecentComment");
            variableToForm.put("Comments_By","CommentedBy");
            variableToForm.put("Commented_On","Disp_CommentedTime");
            variableToForm.put("Created_By","Disp_CreatedBy");
            variableToForm.put("CreatedTime","disp_CreatedTime");
            variableToForm.put("LastUpdated_By","Disp_LastModifiedBy");
            variableToForm.put("LastUpdatedTime","Disp_UpdatedTime");
            variableToForm.put("No_Of_Hits","ViewCount");
            variableToForm.put("Public/Private","Disp_IsPublic");
            variableToForm.put("SolutionLink","SolutionLink");
            variableToForm.put("SolutionStatus","Disp_ApprovalStatus");
            variableToForm.put("Title","Disp_Title");
            variableToForm.put("TopicName","Disp_Topic");
            variableToForm.put("EmailSignature","EmailSignature");
            variableToForm.put("Solution_Owner","SelectedSolutionOwnerName");
            variableToForm.put("Review_Date","disp_ReviewDate");
            variableToForm.put("Expiry_Date","disp_ExpiryDate");

            return variableToForm;
        }

        /**
         * Returns false for Comment, Project, MileStone and Task, and true for every other value,
         * including "Solutions" and a null module.
         */
        public Boolean isNotificationEntryEnabled()
        {
            if("Comment".equals(this.getModule()) || "Project".equals(this.getModule()) || "MileStone".equals(this.getModule()) || "Task".equals(this.getModule()))
            {
                return false;
            }
            return true;
        }

        /**
         * Only "Solutions" is mapped, and it reads SolutionID from the form, cast to Long. For any
         * other module the getter name passed on is null.
         */
        public Long getModuleID(ActionForm form)throws Exception
        {
            HashMap notification_ModuleIDMap = new HashMap();
            notification_ModuleIDMap.put("Solutions","SolutionID");

            return (Long) SDFormUtil.getInstance().getFormMethodReturnValue(((String)notification_ModuleIDMap.get(this.getModule())), form);

        }

        /**
         * For "Solutions", returns the table name, its solution id column and its notification id
         * column, in that order. Any other module returns null.
         */
        public String[] getModule_NotificationTableDetails()
        {
             HashMap module_TableDetails = new HashMap();
            module_TableDetails.put("Solutions",new String[]{"Notify_Solution","SOLUTIONID","NOTIFICATIONID"});

            return (String[])module_TableDetails.get(this.getModule());

        }

       /**
        * Unlike the Object-typed setters above, this and the following setters store whatever they
        * are given, null included.
        */
       private Long recipientUserID = null;

        public void setRecipientUserID(Long recipientUserID)
        {
            this.recipientUserID = recipientUserID;
        }

        public Long getRecipientUserID()
        {
            return this.recipientUserID;
        }

        private String notificationMessageID = null;


        public void setNotificationMessageID(String notificationMessageID)
        {
            this.notificationMessageID = notificationMessageID;
        }

        public String getNotificationMessageID()
        {
            return this.notificationMessageID;
        }


         private ArrayList recipientAddress = null;

        public void setRecipientAddress(ArrayList recipientAddress)
        {
            this.recipientAddress = recipientAddress;
        }

        public ArrayList getRecipientAddress()
        {
            return this.recipientAddress;
        }

        private Long notificationID = null;

        public void setNotificationID(Long notificationID)
        {
            this.notificationID = notificationID;
        }

        public Long getNotificationID()
        {
            return this.notificationID;
        }

        /**
         * Defaults to true; it is only stored and returned here.
         */
        private boolean isDuplicateAddressAllowed = true;

        public void setIsDuplicateAddressAllowed(boolean isDuplicateAddressAllowed)
        {
            this.isDuplicateAddressAllowed = isDuplicateAddressAllowed;
        }

        public boolean getIsDuplicateAddressAllowed()
        {
            return this.isDuplicateAddressAllowed;
        }

}
