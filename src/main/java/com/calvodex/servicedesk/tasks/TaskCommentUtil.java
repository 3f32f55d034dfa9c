/*
 * Serves the task comment screens and their AJAX calls. The add, update and delete handlers each
 * load the task into a form, change the stored comment, record entity history, and then re-render
 * through viewTaskComments. When the form enables notification, a comment is mailed and its
 * recipients are stored in TaskCommentNotification; an update deletes and re-adds those rows.
 * Other methods build JSON for the notify-to picker: default owners of a task, recipients already
 * stored for a comment, and users found by name or email.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.form.TaskCommentForm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskCommentUtil {

    private static Logger logger = Logger.getLogger(TaskCommentUtil.class.getName());
    /**
     * Lazily created single instance returned by getInstance; the method is synchronized so
     * concurrent first calls cannot create two instances.
     */
    private static TaskCommentUtil taskCommentUtil = null;

    public static synchronized TaskCommentUtil getInstance() {
        if (taskCommentUtil == null) {
            taskCommentUtil = new TaskCommentUtil();
        }
        return taskCommentUtil;
    }

    /**
     * Maps request parameter names to TaskCommentForm property names for loadEntityhtmlTOJForm; a
     * new LinkedHashMap on each call keeps the entries in insertion order.
     */
    private Map getHtmlToJFormMap() {
        Map htmlToJForm = new LinkedHashMap();
        htmlToJForm.put("comment", "TaskComment");
        htmlToJForm.put("commentid", "TaskCommentID");
        htmlToJForm.put("NotifyComment", "IsNotifyEnabled");
        htmlToJForm.put("notifyusers", "NotifyToUsers");
        return htmlToJForm;
    }

    /**
     * A missing or non-numeric TASKID makes new Long throw, so no attributes are set; otherwise
     * the page gets the task's comments and the default notify-to JSON.
     */
    public String viewTaskComments(SDRequestWrapper request) throws Exception {
        Long taskid = new Long(request.getParameter("TASKID"));
        request.setAttribute("CommentsDetailsMap", CommonUtil.getInstance().getEntityComments(taskid, "task"));
        request.setAttribute("defaultNotifyUsers", getDefaultNotifyUsers(taskid));
        return "viewComments";
    }

    /**
     * The steps run in order: task details, then request values, then saving the comment. The new
     * comment ID is stored on the form before notifications run, because addNotifiedDetails writes
     * it into each TaskCommentNotification row. Notify_Task_Comments is always sent;
     * TaskComment_Notification only when IsNotifyEnabled is set.
     */
    public String addTaskComment(SDRequestWrapper request) throws Exception {
        Long taskID = new Long(request.getParameter("TASKID"));
        TaskDetailsForm form = new TaskCommentForm();
        TaskUtils.getInstance().loadTaskDetails(form, taskID, false, null);

        SDFormUtil.getInstance().loadEntityhtmlTOJForm((TaskCommentForm) form, request, getHtmlToJFormMap());
        ((TaskCommentForm) form).setTaskCommentID(CommonUtil.getInstance().addEnityComments("task", taskID, ((TaskCommentForm) form).getTaskComment()));
        ArrayList notTypes = new ArrayList();
        notTypes.add("Notify_Task_Comments");
        NotifyUtil.getInstance().sendNotification(form, notTypes);
        notifyTaskComment((TaskCommentForm) form);
        HistoryUtil.getInstance().createEntityHistory(null, form, form.getModule() + "taskComment", "ADD", taskID);
        return viewTaskComments(request);
    }

    /**
     * prevForm is loaded fresh and given the stored comment text before updateEnityComments
     * overwrites it, so the history entry compares old text with new. Reversing these two calls
     * would record the new text on both sides.
     */
    public String updateTaskComment(SDRequestWrapper request) throws Exception {
        Long taskID = new Long(request.getParameter("TASKID"));
        TaskDetailsForm commentForm = new TaskCommentForm();
        TaskUtils.getInstance().loadTaskDetails(commentForm, taskID, false, null);
        SDFormUtil.getInstance().loadEntityhtmlTOJForm((TaskCommentForm) commentForm, request, getHtmlToJFormMap());
        String cur = commentForm.getComments();

        TaskDetailsForm prevForm = TaskUtils.getInstance().getTaskDetails(taskID);
        prevForm.setComments(CommonUtil.getInstance().getComment(((TaskCommentForm) commentForm).getTaskCommentID(), "Task"));
        CommonUtil.getInstance().updateEnityComments("task", ((TaskCommentForm) commentForm).getTaskCommentID(), ((TaskCommentForm) commentForm).getTaskComment());
        // Replaces or clears the comment's recipients according to the submitted notify flag.
        updateNotifiedDetails((TaskCommentForm) commentForm);
        String prev = prevForm.getComments();
        cur = commentForm.getComments();
        HistoryUtil.getInstance().createEntityHistory(prevForm, commentForm, commentForm.getModule() + "taskComment", "UPDATE", taskID);
        return viewTaskComments(request);
    }

    /**
     * History is written before deleteEntityComment because getComment reads the comment row that
     * the delete removes.
     */
    public String deleteTaskComment(SDRequestWrapper request) throws Exception {
        Long taskid = new Long(request.getParameter("TASKID"));
        Long commentid = new Long(request.getParameter("commentid"));
        TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(taskid);
        form.setComments(CommonUtil.getInstance().getComment(commentid, "Task"));
        HistoryUtil.getInstance().createEntityHistory(null, form, form.getModule() + "taskComment", "DELETE", taskid);
        CommonUtil.getInstance().deleteEntityComment("task", commentid);
        return viewTaskComments(request);
    }

    /**
     * Does nothing when notification is disabled. Otherwise it mails the comment to the selected
     * users and then stores one recipient row per user.
     */
    private void notifyTaskComment(TaskCommentForm commentForm) throws Exception {
        if (!commentForm.getIsNotifyEnabled()) {
            return;
        }
        logger.log(Level.FINE, "going to send notification of task comment with id ---> " + commentForm.getTaskCommentID());
        ArrayList notifyTypes = new ArrayList();
        notifyTypes.add("TaskComment_Notification");
        NotifyUtil.getInstance().sendNotification(commentForm, notifyTypes);
        addNotifiedDetails(commentForm);
    }

    /**
     * On update with notification disabled, only the form's notify users are reset and stored
     * recipient rows are left alone. With it enabled, every stored recipient row for the comment
     * is deleted and the current list is re-added, so recipients are replaced rather than merged
     * and the mail is sent again.
     */
    private void updateNotifiedDetails(TaskCommentForm commentForm) throws Exception {
        if (!commentForm.getIsNotifyEnabled()) {
            commentForm.resetNotifyUsers();
            return;
        }

        Criteria commentNotifiedCrit = new Criteria(Column.getColumn("TaskCommentNotification", "COMMENTID"), commentForm.getTaskCommentID(), QueryConstants.EQUAL);
        DataAccessUtil.getInstance().delete(commentNotifiedCrit);
        notifyTaskComment(commentForm);
    }

    /**
     * Each entry of NotifyToUsers must be a Long user ID, because of the cast below. For example,
     * users 4 and 9 on comment 12 give rows (12, 4) and (12, 9), saved in one add call.
     */
    private void addNotifiedDetails(TaskCommentForm commentForm) throws Exception {
        DataObject dob = new WritableDataObject();
        List notifiedUsers = commentForm.getNotifyToUsers();
        for (int i = 0; i < notifiedUsers.size(); i++) {
            Row notifiedRow = new Row("TaskCommentNotification");
            notifiedRow.set("COMMENTID", commentForm.getTaskCommentID());
            notifiedRow.set("USERID", ((Long) notifiedUsers.get(i)));
            dob.addRow(notifiedRow);
        }
        DataAccessUtil.getInstance().add(dob);
    }

    /**
     * Keys are module names plus "task" and "project". A module name not listed here looks up to
     * null.
     */
    private Map getEntityOwnerToVariableI18NKeyMap() throws Exception {
        Map ownerToVariableMap = new HashMap();
        ownerToVariableMap.put("task", "sdp.task.comment.notify.taskowner");
        ownerToVariableMap.put("project", "sdp.task.comment.notify.projectowner");
        ownerToVariableMap.put("milestone", "sdp.task.comment.notify.milestoneowner");
        ownerToVariableMap.put("request", "sdp.task.comment.notify.requestowner");
        ownerToVariableMap.put("problem", "sdp.task.comment.notify.problemowner");
        ownerToVariableMap.put("change", "sdp.task.comment.notify.changeowner");
        return ownerToVariableMap;
    }

    /**
     * Builds up to three picker entries: the task owner, the owner of the associated entity, and
     * for milestone tasks the project owner. Labels come from the current user's locale. For a
     * task in module "request" with owner 5 and request owner 7, the result holds two entries,
     * labeled with the task-owner and request-owner texts.
     */
    private JSONArray getDefaultNotifyUsers(Long taskID) throws Exception {
        JSONArray returnArray = new JSONArray();
        TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(taskID);
        SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
        Map i18nKeysMap = getEntityOwnerToVariableI18NKeyMap();
        ServiceDeskUtil.getInstance();

        if (taskForm.getOwnerID() != null) {
            addDefaultUser(taskForm.getOwnerID(), bnd.getString((String) i18nKeysMap.get("task")), returnArray);
        }
        if (taskForm.getAssocEntityOwner() != null) {
            // The label key is chosen by the task's module, so the associated owner is labeled as
            // a request, problem, change or milestone owner.
            addDefaultUser(taskForm.getAssocEntityOwner(), bnd.getString((String) i18nKeysMap.get(taskForm.getModule())), returnArray);
        }
        // Milestone tasks also offer the owner of their project, looked up from the project ID.
        if ("milestone".equals(taskForm.getModule()) && taskForm.getProjectid() != null) {
            Long projectOwner = ProjectUtil.getInstance().getProjectOwner(taskForm.getProjectid());
            if (projectOwner != null) {
                addDefaultUser(projectOwner, bnd.getString((String) i18nKeysMap.get("project")), returnArray);
            }
        }
        logger.log(Level.FINE, "default notify to options for task id ---> " + taskID + " is, " + returnArray.toString());
        return returnArray;
    }

    private void addDefaultUser(Long userID, String coverName, JSONArray returnArray) throws Exception {
        JSONObject userJson = new JSONObject();
        String mailAddress = ServiceDeskUtil.getInstance().getUserEMailID(userID);
        if (mailAddress == null || "".equals(mailAddress)) {
            return;
        }
        userJson.put("id", userID);
        userJson.put("text", coverName + "[" + mailAddress + "]");
        returnArray.put(userJson);
    }

    /**
     * Same "name[email]" format as addDefaultUser, but with a caller-supplied name; entries with a
     * null or empty email are skipped.
     */
    private void addNotifyUserJson(Object userID, String userName, String mailAddress, JSONArray returnArray) throws Exception {
        if (mailAddress == null || "".equals(mailAddress)) {
            return;
        }
        JSONObject userDetails = new JSONObject();
        userDetails.put("id", userID);
        userDetails.put("text", (mailAddress != null ? userName + "[" + mailAddress + "]" : userName));
        returnArray.put(userDetails);
    }

    /**
     * The left join keeps comments that have no recipient rows, and selecting every
     * TaskCommentNotification column lets getNotifiedDetailsMap read COMMENTID and USERID from the
     * result.
     */
    public void addNotifiedDetailsJoin(SelectQuery sql) throws Exception {
        Join notifiedDetailsJoin = new Join("TaskComments", "TaskCommentNotification", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, Join.LEFT_JOIN);
        sql.addJoin(notifiedDetailsJoin);
        sql.addSelectColumn(Column.getColumn("TaskCommentNotification", "*"));
    }

    /**
     * Writes nothing unless both IDs are present and the task can be loaded. A
     * ServiceDeskException from getTaskDetails ends the call silently, and other exceptions
     * propagate. Otherwise it returns the stored recipients of that one comment as JSON.
     */
    public void preloadCommentUpdateNotifiedUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getParameter("taskCommentID") == null || "".equals(request.getParameter("taskCommentID"))) {
            return;
        }
        if (request.getParameter("taskID") == null || "".equals(request.getParameter("taskID"))) {
            return;
        }
        try {
            TaskUtils.getInstance().getTaskDetails(new Long(request.getParameter("taskID")));
        } catch (ServiceDeskException sde) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("TaskCommentNotification", "COMMENTID"), new Long(request.getParameter("taskCommentID")), QueryConstants.EQUAL);
        Object searchResult = getNotifiedDetailsJsonArray(DataAccessUtil.getInstance().get("TaskCommentNotification", crit));
        writeOutputInResponse(response, searchResult);
    }

    /**
     * The writer is closed after printing, which ends the response body, so each request gets
     * exactly one write.
     */
    private void writeOutputInResponse(HttpServletResponse response, Object responseData) throws Exception {
        response.setContentType("text/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pout = response.getWriter();
        pout.print(responseData.toString());
        pout.close();
    }

    /**
     * Only the comment ID of the first recipient row is used, so the DataObject is expected to
     * hold rows for a single comment, as the COMMENTID filter in preloadCommentUpdateNotifiedUsers
     * ensures. A DataObject without that table yields an empty array.
     */
    public JSONArray getNotifiedDetailsJsonArray(DataObject dob) throws Exception {
        JSONArray returnArray = new JSONArray();
        if (dob.containsTable("TaskCommentNotification")) {
            Map notifiedDetails = getNotifiedDetailsMap(dob);
            Object commentID = (Long) dob.getFirstValue("TaskCommentNotification", "COMMENTID");
            List notifiedDetailsList = (List) notifiedDetails.get(commentID);
            if (notifiedDetailsList != null && notifiedDetailsList.size() > 0) {
                for (int i = 0; i < notifiedDetailsList.size(); i++) {
                    Map notifiedUser = (Map) notifiedDetailsList.get(i);
                    addNotifyUserJson(notifiedUser.get("userid"), (String) notifiedUser.get("name"), (String) notifiedUser.get("mailaddress"), returnArray);
                }
            }
        }
        return returnArray;
    }

    /**
     * Groups recipient rows by comment ID into lists of maps with userid, name and mailaddress.
     * Users without an email are skipped. For example, rows (10, 1), (10, 2) and (11, 3) become
     * {10: [user 1, user 2], 11: [user 3]}.
     */
    public Map getNotifiedDetailsMap(DataObject dob) throws Exception {
        Map notifiedDetailsMap = new HashMap();
        if (dob.containsTable("TaskCommentNotification")) {
            Iterator iter = dob.getRows("TaskCommentNotification");
            while (iter.hasNext()) {
                Row notifiedRow = (Row) iter.next();
                String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID((Long) notifiedRow.get("USERID"));
                if (emailAddress == null || "".equals(emailAddress)) {
                    continue;
                }
                Object commentID = (Long) notifiedRow.get("COMMENTID");
                List notifiedDetailsList = new ArrayList();
                Map notifiedDetails = new HashMap();
                // Reusing the existing list lets several users accumulate under one comment ID;
                // put then stores the same list back.
                if (notifiedDetailsMap.containsKey(commentID)) {
                    notifiedDetailsList = (List) notifiedDetailsMap.get(commentID);
                }
                notifiedDetails.put("userid", (Long) notifiedRow.get("USERID"));
                notifiedDetails.put("name", CommonUtil.getInstance().getDispUserName((Long) notifiedRow.get("USERID")));
                notifiedDetails.put("mailaddress", emailAddress);
                notifiedDetailsList.add(notifiedDetails);
                notifiedDetailsMap.put(commentID, notifiedDetailsList);
            }
        }
        return notifiedDetailsMap;
    }

    /**
     * A missing or empty searchString ends the call without writing any response body.
     */
    public void searchNotificationUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getParameter("searchString") == null || "".equals(request.getParameter("searchString"))) {
            return;
        }
        Object searchResult = getUserSearchResults(request.getParameter("searchString"));
        writeOutputInResponse(response, searchResult);
    }

    /**
     * Runs one joined query and then, for each matched user, finds the linked contact row and
     * email row inside the same DataObject. Users with no email row are skipped, and the entry
     * name comes from FIRST_NAME.
     */
    public JSONArray getUserSearchResults(String searchString) throws Exception {
        JSONArray returnArray = new JSONArray();
        DataObject dob = DataAccessUtil.getInstance().get(getNotifyUserSearchQuery(searchString));
        if (dob.containsTable("AaaUser")) {
            Iterator iter = dob.getRows("AaaUser");
            while (iter.hasNext()) {
                Row userRow = (Row) iter.next();
                Criteria contactCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long) userRow.get("USER_ID"), QueryConstants.EQUAL);
                Row contactRow = dob.getRow("AaaUserContactInfo", contactCriteria);
                if (contactCriteria == null) {
                    continue;
                }
                // The contact row supplies CONTACTINFO_ID, which links the user to the
                // AaaContactInfo row that holds EMAILID.
                contactCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) contactRow.get("CONTACTINFO_ID"), QueryConstants.EQUAL);
                Row emailAddressRow = dob.getRow("AaaContactInfo", contactCriteria);
                if (emailAddressRow == null) {
                    continue;
                }
                addNotifyUserJson(userRow.get("USER_ID"), (String) userRow.get("FIRST_NAME"), (String) emailAddressRow.get("EMAILID"), returnArray);
            }
        }
        return returnArray;
    }

    /**
     * Left joins AaaUser to AaaUserContactInfo to AaaContactInfo and selects all columns of each,
     * so getUserSearchResults can resolve every user's email without further queries.
     */
    private SelectQuery getNotifyUserSearchQuery(String searchString) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Join contactJoin = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(contactJoin);
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        Join emailJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        sql.addJoin(emailJoin);
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sql.setCriteria(getNotifyUserSearchCriteria(searchString));
        return sql;
    }

    /**
     * Matches users whose first name or email contains the search text, with * wildcards on both
     * sides, and then requires EMAILID not to equal the empty string. Because and is applied to
     * the result of or, the condition is (name match OR email match) AND email not empty.
     */
    private Criteria getNotifyUserSearchCriteria(String searchString) throws Exception {
        Criteria searchCriteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchString + "*", QueryConstants.LIKE, false);
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "*" + searchString + "*", QueryConstants.LIKE, false));
        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", QueryConstants.NOT_EQUAL));
        return searchCriteria;
    }

}
