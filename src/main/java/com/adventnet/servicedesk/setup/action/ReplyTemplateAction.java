/*
 * Serves the reply template admin screens: JSON endpoints for settings and for enabling or
 * disabling a template, a forward to the template list, and form-driven create, edit, update,
 * delete, cancel and select flows. execute branches first on the "mode" request parameter; only
 * when mode is absent does it look at which form button field is set, checking delete, then
 * update, then add, then cancel. Add and update run their private helpers between a user
 * transaction begin and commit, rolling back on failure. Users without the HelpdeskConfig role can
 * change status, update or delete only templates whose CREATEDBY is their own user id.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.ReplyTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyTemplateAction extends Action
{
    private static Logger logger = Logger.getLogger(ReplyTemplateAction.class.getName());
    /**
     * Entry point for every request to this action. The JSON modes write the body straight to the
     * response; the form modes leave divToShow on the form ("listView" or "detView"), load the
     * list data and forward to "replytemplate", except that select and rtList forward elsewhere.
     */
    @Override 
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        logger.log(Level.INFO,"Inside ReplyTemplateAction ......... ");
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
        String mode = request.getParameter("mode");
        // The current user id is used below to limit status changes and deletes to the caller's
        // own templates when the HelpdeskConfig role is missing.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if("getInfo".equals(mode)){
            JSONObject json = new JSONObject();
            boolean hasHelpDeskConfigRole = ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
            // Only the exact string "true" turns this on; null or any other value leaves
            // technicians without add/edit rights.
            String isTechAllowedToAdd =  GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowCRUDToTech", "Reply_Template");
            boolean isPrivateCRUDAllowed = false;
            boolean isTechAllowed = false;
            boolean showPrivateList = false;
            // Example: config "true" gives is_crud_allowed=true and show_private_list=true; config
            // "false" with the HelpdeskConfig role gives is_crud_allowed=false and
            // show_private_list=true; with neither, both are false.
            isTechAllowed = "true".equals(isTechAllowedToAdd);
            if( isTechAllowed ) {
                showPrivateList = true;
            }else if(hasHelpDeskConfigRole){
                showPrivateList = true;
            }
            json.put("is_hd_config",hasHelpDeskConfigRole);
            json.put("is_crud_allowed",isTechAllowed);
            json.put("show_private_list",showPrivateList);
            // The placeholder variables offered for the RequestForward_E-Mail notification type;
            // each CommonListForm becomes a {value, name} pair in custom_var.
            ArrayList list = NotificationStringParser.getInstance().getOptionsForType(request, "RequestForward_E-Mail",false);
            JSONArray array = new JSONArray();
            int len = list.size();
            for(int i=0;i<len;i++){
                JSONObject varJson = new JSONObject();
                CommonListForm clf = (CommonListForm)list.get(i);
                varJson.put("value",clf.getId());
                varJson.put("name",clf.getName());
                array.put(varJson);
            }
            json.put("custom_var",array);
            JSONObject statusJson = new JSONObject();
            statusJson.put("status","success");
            statusJson.put("message",MessageFormat.format(bnd.getString("api.fetched.success"),bnd.getString("sdp.admin.replytemplate")));
            JSONObject resultJson = new JSONObject();
            resultJson.put("reply_template",json);
            resultJson.put("response_status",statusJson);
            // The JSON is sent as UTF-8 and the writer is closed, so nothing more can be written
            // to this response afterwards.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/json");
            PrintWriter out = response.getWriter();
            out.print(resultJson);
            out.close();
        }else if("changeStatus".equals(mode)){
            // changeStatus flips the INACTIVE flag of one template and reports the outcome as a
            // JSON response_status object.
            boolean hasHelpDeskConfigRole = ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
            String id = request.getParameter("id");
            String status = request.getParameter("status");
            boolean inactive = true;
            String msg = "common.disabled.success.msg";
            // Only status "0" enables the template (INACTIVE=false, "enabled" message); "1", any
            // other value or a missing parameter disables it.
            if("0".equals(status)){
                inactive = false;
                msg = "common.enabled.success.msg";
            }
            // The reply starts as success and is switched to failure below when no row matches.
            JSONObject statusJson = new JSONObject();
            statusJson.put("status","success");
            statusJson.put("message",MessageFormat.format(bnd.getString(msg),bnd.getString("sdp.admin.replytemplate")));
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ReplyTemplate"));
            sqi.addSelectColumn(Column.getColumn("ReplyTemplate","TEMPLATEID"));
            sqi.addSelectColumn(Column.getColumn("ReplyTemplate","INACTIVE"));
            // new Long(id) throws NumberFormatException when id is missing or not numeric, so the
            // request fails before any query runs.
            Criteria crit = new Criteria(Column.getColumn("ReplyTemplate","TEMPLATEID"),new Long(id),QueryConstants.EQUAL);
            // Without the HelpdeskConfig role, a second criterion limits the match to templates
            // the caller created.
            if( ! hasHelpDeskConfigRole ){
                crit = crit.and( new Criteria(Column.getColumn("ReplyTemplate","CREATEDBY"),userId,QueryConstants.EQUAL) );
            }
            sqi.setCriteria(crit);
            DataObject dobj = ResourcesUtil.getInstance().get(sqi);
            // An empty result means the template does not exist or belongs to someone else; both
            // cases report access denied and nothing is changed.
            if(dobj.containsTable("ReplyTemplate")){
                Row row = dobj.getRow("ReplyTemplate");
                // The flag is changed on the fetched row, which is marked updated in the
                // DataObject before the whole object is persisted.
                row.set("INACTIVE",inactive);
                dobj.updateRow(row);
                ResourcesUtil.getInstance().update(dobj);
            }else{
                statusJson.put("status","failure");
                statusJson.put("message",bnd.getString("sdp.robo.messages.accessdenied"));
            }

            JSONObject resultJson = new JSONObject();
            resultJson.put("response_status",statusJson);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/json");
            PrintWriter out = response.getWriter();
            out.print(resultJson);
            out.close();
        }else if("rtList".equals(mode)){
            // Replaces the admin tab name set at the top, because the list is shown under the
            // requests header.
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
            List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
            // Either role is enough to see the list; users with neither are sent to the AuthError
            // forward.
            if(!(userRoles.contains("HelpdeskConfig") || userRoles.contains("ViewRequests"))){
                return mapping.findForward("AuthError");
            }
            return mapping.findForward("rt_list");
        }
        ReplyTemplateForm f = (ReplyTemplateForm)form; 
        String templID = f.getTemplateId();
        logger.log(Level.FINEST,"templID : {0}" , templID);
        String cancel = f.getCancel();
        logger.log(Level.FINEST,"cancel : {0}" , cancel);
        String update = f.getUpdate();
        logger.log(Level.FINEST,"update : {0}" , update); 
        String addButton = f.getAddButton();
        logger.log(Level.FINEST,"addButton : {0}" , addButton);
        String saveAndAddNew = f.getSaveAndAddNew();
        String updateAndAddNew = f.getUpdateAndAddNew();
        String delete = f.getDeleteButton();
        // "listView" is the default; the new, edit and *AndAddNew paths switch to "detView" to
        // show the detail form.
        String divToShow = "listView";
        String repTempID = request.getParameter("id");
        String woID =  request.getParameter("woId");
        // Boolean.valueOf yields false for null or any value other than a case-insensitive "true",
        // so a missing parameter means a request reply rather than a conversation.
        Boolean isConversation = Boolean.valueOf(request.getParameter("isConversation"));
        Long notifyId = null ;
        // The literal text "null" is treated as absent, as is a missing parameter.
        if(request.getParameter("notifyId")!= null && !(request.getParameter("notifyId").equals("null"))) {
            notifyId = new Long(request.getParameter("notifyId"));
        }
        Long convID = null ;
        // For conversations convID must be a number; a missing or non-numeric value throws here.
        if(isConversation) {
            convID = new Long(request.getParameter("convID"));
        }
        // Whenever mode is present, the button branches below are skipped, even if a button field
        // is set.
        if(mode!=null)
        {
            if(mode.equals("new"))
            {
                divToShow = "detView";
            }
            if(mode.equals("edit"))
            {
                try{
                    // On edit the stored template is copied into the form; if it is missing,
                    // getTemplateDetails throws a ServiceDeskException whose error code
                    // handleException maps to the no-data message, and the page stays on the list
                    // view.
                    setTemplateInfoInForm(new Long(repTempID),form,request);
                    request.setAttribute("rTempID",repTempID);
                    divToShow = "detView";
                }catch(ServiceDeskException sde){
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.editreplytemplate.failure.nodata"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.editreplytemplate.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the reply template details ",sde);
                }
            }    
            // Both the new and edit forms need the variable drop-down, whose first entry is a
            // "choose" placeholder with id "0".
            if(mode.equals("new") || mode.equals("edit")){
                ArrayList configurationList =  getCustomizationOptions(request);
                request.setAttribute("replyCustomizationList", configurationList);                
            }
            // select runs only when both the template id and the work order id are non-empty; it
            // returns the template text with its variables filled in from the chosen request,
            // conversation or notification.
            if("select".equals(mode) && (repTempID!=null && !repTempID.equals("")) && (woID!=null && !woID.equals(""))){
                try{
                    SelectQueryImpl sql = new SelectQueryImpl(new Table("ReplyTemplate"));
                    sql.addSelectColumn(new Column("ReplyTemplate","TEMPLATEID"));
                    sql.addSelectColumn(new Column("ReplyTemplate","DESCRIPTION"));
                    Criteria crt1 = new Criteria(new Column("ReplyTemplate","TEMPLATEID"),repTempID,QueryConstants.EQUAL);                
                    sql.setCriteria(crt1);
                    DataObject daob = ResourcesUtil.getInstance().get(sql);
                    // getFirstValue reads DESCRIPTION from the single matching template row.
                    String selectedDesc = (String)daob.getFirstValue("ReplyTemplate","DESCRIPTION");
                    DataObject woDO =null;
                    // A conversation or a notification uses its own thread query, keyed by convID
                    // or notifyId, and the description table differs to match; otherwise the
                    // request's own notification data is loaded.
                    if(isConversation || notifyId != null) {
                        String notifyType = isConversation?"CONVERSATION":"NOTIFICATION";
                        Long id = isConversation?convID:notifyId;
                        SelectQuery convQuery = HdNotificationUtil.getInstance().getQueryForConversationThread(new Long(woID),id,notifyType);
                        woDO = ResourcesUtil.getInstance().get(convQuery);
                        String convTableName = isConversation?"ConversationDescription":"NotificationToDesc";
                        // The first description row of the thread may keep its text as an
                        // attachment; when ATTACHMENTID is set and the content is non-empty, the
                        // cleaned HTML replaces DESCRIPTION so the parser below sees the full
                        // text.
                        if(woDO.containsTable(convTableName)){
                            Iterator convItr = woDO.getRows(convTableName); 
                            Row convRow = (Row)convItr.next();
                            Long convAttachID = (Long)convRow.get("ATTACHMENTID");
                            if(convAttachID != null){
                                String despcontent  = AttachmentUtil.getInstance().readDescriptionAsAttachment(convAttachID);
                                if(despcontent.length()>0){
                                    despcontent = StringUtil.getInstance().getCleanHTML(despcontent);                         
                                    convRow.set("DESCRIPTION",despcontent);
                                    woDO.updateRow(convRow);
                                }
                            }
                        }
                    } else {
                        woDO = WorkOrderUtil.getInstance().getRequestNotificationDO(new Long(woID),null,null);
                    }
                    // The parser overload depends on the setup: MSP or SCP passes the notifyTo
                    // parameter, a notification passes "REQFORWARD", and a plain request uses the
                    // three-argument form.
                    if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
                       String notifyTo = request.getParameter("notifyTo");
                       selectedDesc = NotificationStringParser.getInstance().getNotificationString(woDO,selectedDesc,isConversation,null,notifyTo);
                    } else if(notifyId != null) {
                        selectedDesc = NotificationStringParser.getInstance().getNotificationString(woDO,selectedDesc,isConversation,null,"REQFORWARD");
                    } else {
                        selectedDesc = NotificationStringParser.getInstance().getNotificationString(woDO,selectedDesc,isConversation);
                    }
                    // The filled-in description goes to the "getrtdesc" view; any exception is
                    // logged and the flow falls through to the normal list view.
                    request.setAttribute("selectedDesc",StringUtil.getInstance().getCleanHTML(selectedDesc));
                    return mapping.findForward("getrtdesc");
                }catch(Exception e){
                    logger.log(Level.SEVERE," Exception while trying to select the details of the ResolutionTemplate : ",e);
                }
            }
        }
        else if(delete!=null && !(delete.equals("")))
        {
            // The selection is read first and then cleared on the form, so the checked boxes are
            // not carried into the next render.
            String[] checkbox = f.getCheckbox();
            String[] temp = new String[0];
            f.setCheckbox(temp);
            if(checkbox!=null)
                for(int i=0;i<checkbox.length;i++)
                {
                    String delId = checkbox[i];

                    try
                    {
                        Column tidcol = new Column("ReplyTemplate","TEMPLATEID");
                        // Each id is deleted on its own: a failure is logged and reported, and the
                        // loop goes on with the next id; a non-numeric id throws
                        // NumberFormatException, which this catch does not handle.
                        Criteria Crit1 = new Criteria(tidcol,new Long(delId),QueryConstants.EQUAL);
                        if( ! ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") ){
                            Crit1 = Crit1.and( new Criteria(new Column("ReplyTemplate","CREATEDBY"),userId,QueryConstants.EQUAL) );
                        }

                        // With the CREATEDBY criterion added, an id owned by another user simply
                        // matches no row, yet the system log entry below is still written.
                        ResourcesUtil.getInstance().delete(Crit1);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reply Template","Deleting Reply Template with ID: "+delId,"",2,3);
                    }catch(DataAccessException dae)
                    {
                        // The error-code table maps database failures to the delete-failure
                        // messages; handleException picks the entry for the caught code or falls
                        // back to Default_Message.
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                        Hashtable ht = new Hashtable();
                        ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.deleteReplyTemplate.failure.duplicate"));
                        ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.deleteReplyTemplate.failure.noreference"));
                        ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.deleteReplyTemplate.failure.nullvalue"));
                        ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.deleteReplyTemplate.failure.defaulterror"));
                        ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                        logger.log(Level.SEVERE, "Exception while adding the Reply Template details ",dae);
                    }
                }
            // Clears name, id, description and flags after the delete loop; the button field is
            // reset separately.
            setFormValuesNull(f);
            f.setDeleteButton(null);
        }
        else if(update!=null || updateAndAddNew != null)
        {
            DataObject updatedMod = null;
            if(updateAndAddNew != null ){
                divToShow = "detView";
                ArrayList configurationList =  getCustomizationOptions(request);
                request.setAttribute("replyCustomizationList", configurationList);                
            }
            try
            {
                // The transaction wraps the fetch and update in updateReplyTemplateInfo, so a
                // failure there is rolled back as a whole.
                ResourcesUtil.getInstance().getUserTransaction().begin();    
                updatedMod = updateReplyTemplateInfo(form);
                ResourcesUtil.getInstance().getUserTransaction().commit();    
            }catch(DataAccessException dae)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the Reply Template details ",dae);
                // On a database error the detail form stays open with the user's input, because
                // updatedMod remains null and the form is not cleared.
                divToShow = "detView";
            }catch(Exception e)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                throw e;
            }
            // updatedMod is also null when no template matched the id (missing, or not owned by
            // the user), so no success message is shown and the form keeps its values.
            if( updatedMod!= null ){
                ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.updateReplyTemplate.success"));
                setFormValuesNull(f);
            }
            f.setAddButton(null);
            f.setUpdate(null);
        }
        else if(addButton != null || saveAndAddNew != null)
        {
            if(saveAndAddNew != null ){
                divToShow = "detView";
                ArrayList configurationList =  getCustomizationOptions(request);
                request.setAttribute("replyCustomizationList", configurationList);                
            }
            DataObject addedMod = null;
            try
            {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                addedMod = addReplyTemplateInfo(form);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }catch(DataAccessException dae)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.failure.defaulterror"));
                ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the Reply Template details ",dae);
                divToShow = "detView";
            }catch(Exception e)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                throw e;
            }
            if(saveAndAddNew != null && addedMod != null){
                setFormValuesNull(f);
            }
            // addedMod is non-null whenever the add completed, so the form is cleared and a
            // success message shown for both plain add and "save and add new".
            if(addedMod != null)
            {
                ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.success"));
                setFormValuesNull(f);                                                                
            }
            f.setAddButton(null);
        }
        else if(cancel!=null)
        {
            f.setCancel(null);
            setFormValuesNull(f);
        }
        // Runs for every form path that reaches here, including a mode value this method does not
        // handle.
        f.setDivToShow(divToShow);
        try{
            // Loads the template list for the page; a failure adds an error message but the page
            // is still forwarded.
            HdAdminUtil.getInstance().setCVToRequest("replyTemplate",request);
        }catch(Exception dae){
            ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.RequestReply.addReplyTemplate.listview.failure"), true);
            logger.log(Level.SEVERE," Exception while trying to get the template List.",dae);
        }
        return mapping.findForward("replytemplate");
    }

    /**
     * Applies the form's name, description and inactive flag to an existing template and writes a
     * system log entry. It returns the updated DataObject, or null when no template matched the id
     * (or, without HelpdeskConfig, none owned by the caller).
     */
    private DataObject updateReplyTemplateInfo(ActionForm form) throws Exception
    {
        ReplyTemplateForm f = (ReplyTemplateForm)form ; 
        StringBuffer locBuf = new StringBuffer();
        String templateName = f.getTemplateName();
        String templateID = f.getTemplateId();
        String description = f.getDescription();
        String isNotActive = f.getIsNotActive();
        boolean bina = false;
        // Drops one trailing "<br />" (6 characters): "Thanks<br />" becomes "Thanks"; only the
        // last one is removed.
        if(description.endsWith("<br />")) {
            description = description.substring(0,description.length()-6);
        }
        DataObject updDO = null;
        // Any non-empty isNotActive value (the checkbox sends "on") marks the template inactive;
        // null or "" keeps it active.
        if(isNotActive != null && !isNotActive.equals(""))
        {   
            bina = true;    
        }
        else
        {
            bina = false;    
        }
        Criteria criteria1 = null;
        criteria1 = new Criteria(new Column("ReplyTemplate","TEMPLATEID"),templateID,QueryConstants.EQUAL);
        if( ! ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") ){
            criteria1 = criteria1.and( new Criteria(new Column("ReplyTemplate","CREATEDBY"),ServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL) );
        }
        // The fetch uses the same ownership rule as delete, so a user without HelpdeskConfig gets
        // an empty DataObject for someone else's template.
        DataObject replytemplateDO = ResourcesUtil.getInstance().get("ReplyTemplate",criteria1);
        if(!replytemplateDO.isEmpty())    
        {
            replytemplateDO.set("ReplyTemplate","TEMPLATENAME",templateName);
            replytemplateDO.set("ReplyTemplate","DESCRIPTION",description);
            replytemplateDO.set("ReplyTemplate","INACTIVE",bina);
            updDO = ResourcesUtil.getInstance().update(replytemplateDO);
        }
        else
        {
            logger.log(Level.INFO,"No Reply Template Found in the Table to update the details.");
        }
        locBuf.append("Reply Template Details - ");
        locBuf.append("Template Name:"+templateName+","); 
        locBuf.append("Description:"+description);
        // The system log entry is written even when no row was found and nothing changed.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reply Template",locBuf.toString(),"",2,2);
        return updDO;
    }

    /**
     * Inserts a new ReplyTemplate row from the form, stamping CREATEDTIME with the current time in
     * milliseconds and CREATEDBY with the current user, and returns the DataObject from the add
     * call. It throws NullPointerException if the description is null.
     */
    private DataObject addReplyTemplateInfo(ActionForm form) throws Exception
    {
        logger.entering("ReplyTemplateAction", "addReplyTemplateInfo", new Object[]{form});
        ReplyTemplateForm f = (ReplyTemplateForm)form ; 
        StringBuffer locBuf = new StringBuffer();
        f.getTemplateId();
        String name = f.getTemplateName();
        logger.log(Level.FINEST,"templateName : {0}" , name);
        String description = f.getDescription();
        logger.log(Level.FINEST,"description : {0}" , description);
        String isNotActive = f.getIsNotActive();

        // Same single trailing "<br />" trim as in update, so stored descriptions match across
        // both paths.
        if(description.endsWith("<br />")) {
            description = description.substring(0,description.length()-6);
        }

        boolean bina = false;
        long createdTime = System.currentTimeMillis();
        if(isNotActive != null && !isNotActive.equals(""))
        {   
            bina = true;    
        }
        else
        {
            bina = false;    
        }

        DataObject addModDO = null;
         
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ReplyTemplate"); 
        row.set("TEMPLATENAME",name);
        row.set("DESCRIPTION",description);
        row.set("CREATEDTIME",createdTime);
        row.set("CREATEDBY",userID);
        row.set("INACTIVE",bina);
        dobj1.addRow(row);
        addModDO = ResourcesUtil.getInstance().add(dobj1);
        locBuf.append("Reply Template Details - ");
        locBuf.append("Template Name:"+name+","); 
        locBuf.append("Description:"+description);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reply Template",locBuf.toString(),"",2,1);
        logger.exiting("ReplyTemplateAction", "addReplyTemplateInfo", addModDO);
        return addModDO;
    }

    /**
     * Clears the data fields and divToShow; button fields and the checkbox array are left for the
     * callers to reset.
     */
    private void setFormValuesNull(ReplyTemplateForm f)
    {
        f.setTemplateName(null);
        f.setTemplateId(null);
        f.setDescription(null);
        f.setDivToShow(null);
        f.setIsNotActive(null);
    }

    /**
     * Builds the base template query with a left join from CREATEDBY to AaaUser.USER_ID, so
     * templates whose creator has no user row are still returned, with empty creator columns. No
     * criteria are set; callers add their own.
     */
    public SelectQuery getRepTempSelectQuery() throws Exception{
        String tableName = "ReplyTemplate";
        Table tb = Table.getTable(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Join join1 = new Join(tableName, "AaaUser", new String[]{"CREATEDBY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn(tableName,"TEMPLATEID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName,"TEMPLATENAME"));
        sqImpl.addSelectColumn(Column.getColumn(tableName,"INACTIVE"));
        sqImpl.addSelectColumn(Column.getColumn(tableName,"DESCRIPTION"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn(tableName,"CREATEDBY"));
        sqImpl.addSelectColumn(Column.getColumn(tableName,"CREATEDTIME"));
        return sqImpl;
    }
    
    public  DataObject getRepTempDataObject(SelectQuery sq)throws Exception {
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }
 
    /**
     * Fills the form for editing: name and description, and isNotActive as "on" when INACTIVE is
     * true or null when false, the same encoding that add and update read back. It also exposes
     * the name as the TemplateName request attribute.
     */
    private void setTemplateInfoInForm(Long temID,ActionForm form,HttpServletRequest request)throws Exception
    {
        logger.entering("ReplyTemplateAction", "setTemplateInfoInForm", new Object[]{temID,form,request});
        ReplyTemplateForm f = (ReplyTemplateForm)form ; 
        DataObject replytemplateDO = getTemplateDetails(temID);

        if(!replytemplateDO.isEmpty())
        {
            if(replytemplateDO.containsTable("ReplyTemplate"))
            {
                Row replytemplateRow = replytemplateDO.getRow("ReplyTemplate");
                f.setTemplateName((String)replytemplateRow.get("TEMPLATENAME"));
                f.setDescription((String)replytemplateRow.get("DESCRIPTION"));
                String rtname = (String)replytemplateRow.get("TEMPLATENAME");
                request.setAttribute("TemplateName",rtname);
                Boolean checkbox1 = false ;
                checkbox1 = (Boolean)replytemplateRow.get("INACTIVE");
                if(checkbox1 == false)
                    f.setIsNotActive(null);
                else
                    f.setIsNotActive("on");
            }
        }
    }                

    /**
     * Runs the base template query limited to one TEMPLATEID, keeping any criteria already on the
     * query. An empty result throws a ServiceDeskException carrying the ER_NO_DATA_EXISTS code,
     * which the edit branch of execute turns into a message.
     */
    private DataObject getTemplateDetails(Long temID)throws Exception
    {
        logger.entering("ReplyTemplateAction", "getTemplateDetails", temID);
        Criteria criteria1 = new Criteria(new Column("ReplyTemplate","TEMPLATEID"),temID,QueryConstants.EQUAL);
        SelectQuery replytemplatedata = getRepTempSelectQuery();
        Criteria criteria2 = replytemplatedata.getCriteria(); 
        // The base query has no criteria, so here the id criterion is used alone; the and() branch
        // only matters if criteria are later added to getRepTempSelectQuery.
        if(criteria2==null)
        {
            criteria2 = criteria1;
        }
        else
        {
            criteria2 = criteria2.and(criteria1);    
        }
        replytemplatedata.setCriteria(criteria2);

        DataObject replytemplateDO = ResourcesUtil.getInstance().get(replytemplatedata);

        if(replytemplateDO.isEmpty())
        {
            ServiceDeskException sde = new ServiceDeskException("Template Doesnot Exists");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("ReplyTemplateAction", "getTemplateDetails", replytemplateDO);
        return replytemplateDO;
    }
    /**
     * Returns the same variable options that getInfo sends as custom_var, with a "choose" entry
     * whose id is "0" inserted at index 0, so the real options start at index 1.
     */
    private ArrayList getCustomizationOptions(HttpServletRequest request) throws Exception{
        ArrayList list = NotificationStringParser.getInstance().getOptionsForType(request, "RequestForward_E-Mail",false);
        CommonListForm clf = new CommonListForm();
        clf.setId("0");
        clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.notificationrules.customize.notify.template.choose"));
        list.add(0,clf);
        return list;
    }    
}
