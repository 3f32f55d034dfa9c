/*
 * Handles notes on problem records by building on the shared notes helper, with one lazily created
 * instance returned by getInstance. addNote posts a note's text through the add API and returns
 * the new note id, and updateNotesPresent keeps the problem's NOTESPRESENT flag matched to the
 * live note count. The notification hooks supply the problem template and module names and merge
 * the problem's data into the note data. That merged data then fills problem placeholders and
 * links in mention notifications, and validateMentions removes mentioned users who may not see the
 * problem.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProblemNotesAPIUtil  extends NotesAPIUtil{

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static ProblemNotesAPIUtil probNotesAPIUtil;
    private Logger logger = Logger.getLogger(ProblemNotesAPIUtil.class.getName());
    public static ProblemNotesAPIUtil getInstance(){
        if(probNotesAPIUtil == null){
            probNotesAPIUtil = new ProblemNotesAPIUtil();
        }
        return probNotesAPIUtil;
    }

    /**
     * A null userId falls back to the current user; the text comes from the notesText request
     * parameter.
     */
    public Long addNote(Long probId, HttpServletRequest request, Long userId) throws Exception{
        if(userId==null) {
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        String description = request.getParameter("notesText");
        JSONObject notesJson = new JSONObject();
        notesJson.put("description",description);
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("problem_note", "problems/"+ probId + "/notes", notesJson, userId, false, false, false, false, null, false, false);
        if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
            // On success the new id is read from the note object in the ADD result; optLong gives
            // 0 if the id is absent.
            JSONObject apiResult = apiRequest.er.getResultJSON(EntityOperation.ADD);
            JSONObject notes = apiResult.optJSONObject("note");
            return notes.optLong("id");
        }else{
            // Only the first message of the first entity's messages is logged before the failure
            // is thrown to the caller.
            logger.log(Level.INFO, ((Message)((EntityMessages)apiRequest.er.getMessages().get(0)).getMessages().get(0)).toString());
            throw new Exception("Error while adding problem notes");

        }
    }

    /**
     * Asks the count endpoint for the problem's total notes, loads the matching Problem row, and
     * writes only when the stored flag differs from count > 0. Any failure is logged and
     * swallowed, so callers never get an exception.
     */
    public void updateNotesPresent(Long probId) {
        try {
            APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("problem_note", null, "problems/" + probId + "/notes/_total_count", EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), true, true, null, null, false, false, null, false);
            EntityOrRelationshipResponse er = apiReq.result.er;
            if (er.getFinalStatus().equals(MessageType.SUCCESS)) {
                Long notesCount = ((JSONObject) er.getData()).optLong("notes");
                DataObject dob = DataAccessUtil.getInstance().get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), probId, 0));
                Row probRow = dob.getFirstRow("Problem");
                // For example, a count of 3 with a stored false sets true and persists, while a
                // count of 0 with a stored false does no write.
                if (!probRow.getBoolean("NOTESPRESENT").equals(notesCount > 0L)) {
                    probRow.set("NOTESPRESENT", notesCount > 0L);
                    dob.updateRow(probRow);
                    DataAccessUtil.getInstance().update(dob);
                }
            } else {
                logger.log(Level.INFO, "Problem while retrieving total notes count");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while updating problem NotesPresent");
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

    public Boolean canSendNotificationUsingAPI() {
        return Boolean.TRUE;
    }

    @Override
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception{
        // The problem's data is merged into the note data so the problem placeholders can be
        // resolved from it during replacement.
        DataObject notesDO = super.getNotesDOForNotification(noteId, parentEntityId, entity);
        DataObject probDO = ProblemManagementUtil.getInstance().getProblemDO(parentEntityId.toString());
        notesDO.merge(probDO);
        return notesDO;
    }

    @Override
    public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
        ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
        ArrayList<String> noScopeUsers = new ArrayList();
        if (userMentions != null && userMentions.size() > 0) {
            for (String userID : userMentions) {
                // A null, empty or "null" id string becomes a null user id.
                Long userId = userID != null && !userID.equals("null") && !userID.isEmpty() ? (Long.parseLong(userID)) : null;
                Long problemId = bean.getJSONObject("problem").optLong("id");
                if (ServiceDeskUtil.getInstance().getRolesForUser(userId).contains("ViewProblems") && ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", problemId, userId)) {
                    continue;
                }
                noScopeUsers.add(userId.toString());
                note = removeInvalidMention("user", userId, note);
            }
            // Removal waits until the loop ends because changing userMentions while iterating over
            // it would throw ConcurrentModificationException.
            userMentions.removeAll(noScopeUsers);
        }
        return note;
    }

    @Override
    public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception{
        // Problem placeholders and links are replaced here first, and the superclass then handles
        // the remaining replacement on the updated title and description.
        title = NotificationUtil.getInstance().getReplacedString(title, notesDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
        description = NotificationUtil.getInstance().getReplacedString(description, notesDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
        title = ProblemAndChangeUtil.getInstance().replaceLink(title, parentEntityId, "Problem");
        description = ProblemAndChangeUtil.getInstance().replaceLink(description, parentEntityId, "Problem");
        return super.replaceNotificationPlaceHoldersForMentions(notesDO, title, description, baseTable, parentEntityId, entity);
    }
}
