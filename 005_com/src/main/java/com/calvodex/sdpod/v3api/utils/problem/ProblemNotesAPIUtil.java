/*
 * Handles notes on problems and the mention emails sent from them. Add, update, read and delete go
 * through the internal v3 API as entity "problem_note" at path "problems/{probId}/notes". Each of
 * these uses the service desk's current user when userId is null, and on failure logs the first
 * API message and throws. updateNotesPresent syncs the Problem table's NOTESPRESENT flag with the
 * note count the API reports. For mentions, getNotesDOForNotification loads the note with its
 * problem; sendImmediateMentionNotification fills the email template from that data, sends it and
 * records the notification; validateMentions drops mentioned users who cannot see the problem.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Supplies problem-specific values and behaviour to the NotesAPIUtil base: template name, notify
 * type, module name, the notification query and mention checks.
 */
public class ProblemNotesAPIUtil extends NotesAPIUtil {
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ProblemNotesAPIUtil notesAPIUtil;
    private Logger logger=Logger.getLogger(ProblemNotesAPIUtil.class.getName());

    public static ProblemNotesAPIUtil getInstance(){
        if(notesAPIUtil == null){
            notesAPIUtil = new ProblemNotesAPIUtil();
        }
        return notesAPIUtil;
    }

    /**
     * Posts {"description": notesText} and returns the new note's id from the "note" object of the
     * ADD result. For example, probId 42 targets "problems/42/notes". If the request parameter is
     * absent, description is null.
     */
    public Long addNote(Long probId, HttpServletRequest request, Long userId) throws Exception {
        if(userId==null){
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        String description = request.getParameter("notesText");
        JSONObject notesJson = new JSONObject();
        notesJson.put("description",description);

        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("problem_note", "problems/" + probId + "/notes", notesJson, userId, false, false, false,false,null,false,false);
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONObject apiResult = apiRequest.er.getResultJSON(EntityOperation.ADD);
            JSONObject notes = apiResult.optJSONObject("note");
            // optLong gives 0 when the result has no "id", so a caller can get 0 instead of an
            // exception.
            return notes.optLong("id");
        } else {
            // Only the first message of the first EntityMessages is logged; the exception thrown
            // carries a fixed text, not the API's message.
            logger.log(Level.INFO, ((Message) ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessages().get(0)).toString());
            throw new Exception("Error while adding problem notes");
        }
    }

    /**
     * Same flow as addNote, but sent as an update of notesId; success returns nothing and only
     * failure is signalled, by the exception.
     */
    public void updateNote(Long notesId, HttpServletRequest request, Long probId,Long userId) throws Exception {
        if(userId==null){
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        String description = request.getParameter("notesText");
        JSONObject notesJson = new JSONObject();
        notesJson.put("description",description);

        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("problem_note", notesId, "problems/" + probId + "/notes", notesJson, userId, false, false, false, false, null,false,false);
        if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            logger.log(Level.INFO, ((Message) ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessages().get(0)).toString());
            throw new Exception("Error while updating problem notes");
        }
    }

    /**
     * Returns a two-element list read by position: index 0 is the note description, index 1 is
     * always Boolean false.
     */
    public ArrayList getNotesData(Long notesId, Long probId, Long userId) throws Exception {
        if(userId == null){
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }

        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("problem_note",notesId,"problems/"+probId+"/notes",userId,false,false,false,null);
        if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
            JSONObject apiResult = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONObject notesJson = apiResult.optJSONObject("note");
            ArrayList ls= new ArrayList();
            // optString yields an empty string when the note has no description.
            ls.add(notesJson.optString("description"));
            ls.add(false);
            return ls;
        } else{
            logger.log(Level.INFO, ((Message) ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessages().get(0)).toString());
            throw new Exception("Error while getting problem notes");
        }
    }

    /**
     * Deletes through the API; on success it returns without touching the NOTESPRESENT flag, so
     * any sync is left to updateNotesPresent.
     */
    public void deleteNote(Long notesId, Long probId, Long userId) throws Exception {
        if(userId == null){
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }

        APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("problem_note",notesId,"problems/"+probId+"/notes",userId,false,false,false,null);
        if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
            logger.log(Level.INFO, ((Message) ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessages().get(0)).toString());
            throw new Exception("Exception while deleting problem note");
        }
    }

    /**
     * Reads the total note count, then writes NOTESPRESENT only when it differs from count > 0.
     * For example, count 3 with flag false sets true and updates; count 0 with flag false writes
     * nothing. Every exception is caught and logged, so callers never see a failure.
     */
    public void updateNotesPresent(Long probId) {
        try {
            // Runs as ServiceDeskUtil's current user, not a caller-supplied one.
            APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("problem_note", null, "problems/" + probId + "/notes/_total_count", EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), true, true, null, null, false, false, null, false);
            EntityOrRelationshipResponse er = apiReq.result.er;
            if(er.getFinalStatus().equals(MessageType.SUCCESS)) {
                // optLong returns 0 if "notes" is missing, which sets the flag to false.
                Long notesCount = ((JSONObject) er.getData()).optLong("notes");
                DataObject dob = DataAccessUtil.getInstance().get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), probId, 0));
                Row probRow = dob.getFirstRow("Problem");
                // The stored Boolean is compared with the boxed result of notesCount > 0, so equal
                // values skip the database update.
                if(!probRow.getBoolean("NOTESPRESENT").equals(notesCount>0)) {
                    probRow.set("NOTESPRESENT", (notesCount > 0));
                    dob.updateRow(probRow);
                    DataAccessUtil.getInstance().update(dob);
                }
            } else{
                logger.log(Level.INFO,"Problem while retrieving total notes count");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Exception while updating problem NotesPresent");
        }
    }

    public String getEmailNotificationTemplate() {
        return "Problem_Notes_Mention";
    }

    @Override
    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        return "prob-note-mention";
    }

    @Override
    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Problem";
    }

    /**
     * Builds one query selecting the note, its attachment rows, its ProblemToNotes link and the
     * owning problem, limited to noteId. sendImmediateMentionNotification reads the ProblemNotes
     * and Problem tables from this result.
     */
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ProblemNotes"));
        sq.addSelectColumn(Column.getColumn("ProblemNotes", "*"));
        sq.addJoin(new Join("ProblemNotes", "ProblemNotesAttachment", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 1));
        sq.addSelectColumn(Column.getColumn("ProblemNotesAttachment", "*"));
        sq.addSelectColumn(Column.getColumn("Problem", "*"));

        sq.addSelectColumn(Column.getColumn("ProblemToNotes", "*"));
        sq.addJoin(new Join("ProblemNotes", "ProblemToNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 1));
        sq.addJoin(new Join("ProblemToNotes","Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn("ProblemNotes", "NOTESID"), new Long[]{noteId}, 8);
        sq.setCriteria(criteria);

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Returns the new notification id only when the template exists, the mode is "E-Mail" and the
     * mail was handed off with a message id. Every other path returns null. Placeholders
     * $ProblemTitle, $NoteMadeBy and $NoteDesc are filled in both subject and body.
     */
    @Override
    public Long sendImmediateMentionNotification(String template,String toAddress,String notificationMode,DataObject notesDO,JSONObject extraParams,String parentEntity,Long parentEntityId,String baseTable, Entity entity) throws Exception {
        DataObject notifContentDO = NotificationFactory.getInstance().getNotificationDetails(template);
        if(notifContentDO != null) {
            String title = (String) notifContentDO.getFirstValue("NotificationContent","SUBJECT");
            String desc = (String) notifContentDO.getFirstValue("NotificationContent","CONTENT");
            String notifType = (String) notifContentDO.getFirstValue("NotificationContent","NOTIFICATIONTYPE");

            // Duplicate comma-separated addresses are removed before sending and before the
            // address list is stored with the notification.
            toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
            if(notificationMode.equals("E-Mail")) {
                String contentType = null;
                String noteMadeBy = "";
                String noteDesc = "";
                String probTitle = "";
                Long problemId = null;
                // If notesDO is empty, the placeholders are filled with empty strings and
                // problemId stays null.
                if (!notesDO.isEmpty()) {

                    if (notesDO.containsTable("ProblemNotes")) {
                        noteDesc = (String) notesDO.getFirstValue("ProblemNotes", "DESCRIPTION");
                        // The author shown is the last updater, or the note's USERID when
                        // UPDATEDBY is null.
                        Long updatedBy = (Long) notesDO.getFirstValue("ProblemNotes", "UPDATEDBY");
                        if (updatedBy == null)
                            updatedBy = (Long) notesDO.getFirstValue("ProblemNotes", "USERID");
                        noteMadeBy = ServiceDeskUtil.getInstance().getUserName(updatedBy);
                    }
                    if (notesDO.containsTable("Problem")) {
                        probTitle = (String) notesDO.getFirstValue("Problem", "TITLE");
                        problemId = (Long) notesDO.getFirstValue("Problem", "PROBLEMID");
                        // The template body gets the problem link substituted here, before the
                        // placeholder replacements below.
                        desc = ProblemAndChangeUtil.getInstance().replaceLink(desc, problemId, "Problem");
                    }
                }
                // The note text goes through the base class's mention parsing before it is put
                // into the mail.
                noteDesc = parseAndValidateUserMentions(noteDesc);
                title = title.replace("$ProblemTitle", probTitle);
                desc = desc.replace("$ProblemTitle", probTitle);
                // replaceAll treats its first argument as a regex, hence the escaped dollar; the
                // other substitutions use literal replace.
                desc = desc.replaceAll("\\$NoteMadeBy", noteMadeBy);
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    // Under an MSP license, backslashes and dollar signs in the note text are
                    // escaped by Matcher.quoteReplacement before the substitution below.
                    noteDesc = Matcher.quoteReplacement(noteDesc);
                }
                desc = desc.replace("$NoteDesc", noteDesc);
                title = title.replace("$NoteMadeBy", noteMadeBy);
                title = title.replace("$NoteDesc", noteDesc);
                // contentType stays null unless HTML notifications are enabled.
                if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                    contentType = "text/html";
                }

                String messageID = null;
                try {
                    // A ServiceDeskException is caught, so messageID stays null: nothing is
                    // recorded and the method returns null. Error code 18013 also gets a SEVERE
                    // log line.
                    messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, desc, null, contentType);
                    logger.log(Level.INFO, "Notification sent " + notifType + " Message ID " + messageID);
                } catch (ServiceDeskException sde) {
                    sde.printStackTrace();
                    if (sde.getErrorCode() == 18013) {
                        logger.log(Level.SEVERE, "Mail Sending for Mentions Failed");
                    }
                }

                String notificationType = null;
                Long notificationID = null;
                if (messageID != null) {
                    // optString gives an empty string when the key is absent, which falls back to
                    // "Problem_Notes_Mention".
                    notificationType = extraParams.optString("notificationType");
                    Boolean isPublic = true;
                    if (notificationType == null || notificationType.trim().equals("")) {
                        notificationType = "Problem_Notes_Mention";
                    }
                    Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
                    // The system user is passed for both user arguments, so the record is not tied
                    // to the note's author.
                    notificationID = NotificationFactory.getInstance().populateNotificationTable(systemUser, systemUser, title, desc, notificationType, messageID, toAddress, null, null, null, parentEntity, isPublic);
                    DataObject doab = ResourcesUtil.getInstance().constructDataObject();
                    // The Notify_Problem row links the stored notification to the problem.
                    // problemId is null when notesDO held no Problem table.
                    Row row = new Row("Notify_Problem");
                    row.set("PROBLEMID", problemId);
                    row.set("NOTIFICATIONID", notificationID);
                    doab.addRow(row);
                    DataAccessUtil.getInstance().add(doab);
                    return notificationID;
                }
            }
        }
        return null;
    }

    /**
     * Checks each mentioned user id from mentionsMap under "user" and returns the note with the
     * dropped users' mentions removed. The map's list is cast to ArrayList, so it must hold one.
     */
    @Override
    public String validateMentions(NotesBean bean,Map<String, List<String>> mentionsMap,NotesTransientObject transObj,String note) throws Exception
    {
        ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
        ArrayList<String> noScopeUsers = new ArrayList<String>();
        if(userMentions != null && userMentions.size() > 0) {
            for(String userID : userMentions){
                // A null, "null" or empty id string becomes a null userId; any other text must
                // parse as a long.
                Long userId = userID != null && (!userID.equals("null") && !(userID.isEmpty()))? Long.parseLong(userID) : null;
                Long problemId = bean.getJSONObject("problem").optLong("id");
                // Mentioned users need the problem view role and site access, otherwise the mention is dropped
                if((!ServiceDeskUtil.getInstance().getRolesForUser(userId).contains("ViewProblems") || !ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", problemId, userId))){
                    noScopeUsers.add(userId.toString());
                    note = removeInvalidMention("user",userId,note);
                }
            }
            // removeAll changes the list stored in mentionsMap itself, so the caller sees only the
            // users who kept their mention.
            userMentions.removeAll(noScopeUsers);
        }
        return note;
    }
}
