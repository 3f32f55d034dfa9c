/*
 * Handles comments and one-level replies that are attached to projects, milestones and tasks. A
 * submit action is dispatched to add, reply, update, view one, list or delete, and helper methods
 * fetch a single comment or the latest comment of an entity. Each entity kind has an entry in a
 * lazily built configuration map, which gives its link table, entity-id column, comment-id column
 * and notification handler class. Every select query joins the shared Comments table to one or
 * more of those link tables on COMMENTID. The request handlers fill a CommentsForm from request
 * parameters, check permission through isUserPermittedTo, write to the database, record history
 * through HistoryUtil, and then put either a success message or the handled exception on the
 * request. A reply is a Comments row whose PARENTID holds the id of its top-level comment.
 */
package com.calvodex.servicedesk.comment.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.comment.notification.CommentNotificationHandler;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.IteratorUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class CommentUtil {
    
    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.comment.util.CommentUtil.class.getName());
    /**
     * The single shared instance, created on the first getInstance call and reused after that.
     */
    private static CommentUtil commentUtil = null;
    /**
     * Set only inside getInstance when the singleton is first built, so every method that uses it
     * depends on getInstance having run at least once.
     */
    private static MessageUtil messageUtil = null;
    /**
     * Per-instance cache of the entity configuration, filled by getCommentConfigurationMap and
     * rebuilt whenever it is null or empty.
     */
    private Map configurationMap = null;
    
    /**
     * Synchronized so that concurrent first calls create only one instance, with messageUtil
     * assigned at the same moment.
     */
    public static synchronized CommentUtil getInstance() throws Exception {
        if(commentUtil == null) {
            commentUtil = new CommentUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return commentUtil;
    }
    
    /**
     * Chooses a handler from the submitaction parameter, and a missing or unrecognised value does
     * nothing. Each handler is invoked on the singleton through getInstance rather than on this
     * object. Any exception that escapes a handler is printed and then passed to
     * handleServiceDeskException.
     */
    public void commonExecute(SDRequestWrapper request) throws Exception {
        String submit = request.getParameter("submitaction");
        try {
            // "addComment" and "addReply" both go to addComment and differ only in the isReply
            // flag.
            if ("addComment".equals(submit)) {
                getInstance().addComment(request,false);
            } 
            else if ("addReply".equals(submit)) {
                getInstance().addComment(request,true);
            }
            else if ("updateComment".equals(submit)) {
                getInstance().updateComment(request);
            } 
            else if ("viewComment".equals(submit)) {
                getInstance().viewComment(request);
            }
            else if ("viewComments".equals(submit)) {
                getInstance().viewComments(request);
            }
            else if ("deleteComment".equals(submit)) {
                getInstance().deleteComment(request);
            }
            
        }
        catch(Exception ex) {
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }

    /**
     * Saves the comment through addEntityComments, then names the history entity as display parent
     * entity + associated entity + "Comment". For example, if getDispParentEntity gives "project"
     * and the associated entity is "milestone", the result "projectmilestoneComment" becomes
     * "milestoneComment", and a reply turns that into "milestoneCommentReply".
     */
    public void addComment(SDRequestWrapper request,Boolean isReply) throws Exception {
        try {
            CommentsForm commentsForm = addEntityComments(request,isReply);
            String entity = commentsForm.getDispParentEntity() + commentsForm.getAssociatedEntity() + "Comment";
            if(entity.equals("projectmilestoneComment")){
                entity = "milestoneComment";
            }
            if(isReply){
                entity = entity + "Reply";
            }            
            // The previous form passed here is null because an add has no earlier state to compare
            // with.
            HistoryUtil.getInstance().createEntityHistory(null, commentsForm, entity, "ADD", commentsForm.getAssociatedEntityId());
            request.setAttribute("CommentsForm", commentsForm);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.comment.addnew.successmessage"));
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occurred While Adding Comments" + ex);
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }

   
// html to JForm   
    private CommentsForm addEntityComments(SDRequestWrapper request, Boolean isReply) throws Exception {
        // The steps run in a fixed order. The form is filled from the request, the owner is set
        // and the text is checked. For a reply, the parent is loaded, which sets the entity.
        // Permission is then checked against that entity, mentions are handled, and only then are
        // the rows inserted and read back into the form.
        CommentsForm commentsForm = new CommentsForm();
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(commentsForm, request, commentsHtmlTOJForm());

        commentsForm.setCommentOwnerId(HdServiceDeskUtil.getInstance().getUserId());
        
        // Jsoup's text() strips tags and trims whitespace, so an input such as "<p> </p>" produces
        // "" and takes this path.
        if (Jsoup.parse(commentsForm.getComment()).text().equals("")) { // rejects comments without visible text
            throw messageUtil.constructSDException("sdp.comment.empty.notallowed");
        }
        if(isReply){
            // For a reply, the request's comment id is the parent's id. loadParentCommentsEntity
            // copies the entity kind and entity id from the parent's link row, so a reply always
            // attaches to the same entity as its parent, whatever the request says.
            commentsForm = loadParentCommentsEntity(commentsForm);
        }
        //check permission
        Boolean isPermitted = isUserPermittedTo("AddComment", commentsForm);
        if (!isPermitted) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        
        // Runs before addCommentToDB, so the notification handlers get the form before it carries
        // the new COMMENTID or CREATEDTIME.
        commentsForm = handleMentions(commentsForm);
        
        DataObject dob = addCommentToDB(commentsForm,isReply);
        // The link table name selects the DB-to-form mapping, so the generated COMMENTID,
        // CREATEDTIME and entity id are copied back onto the returned form.
        String tableName = ((Map) getCommentConfigurationMap().get(commentsForm.getAssociatedEntity())).get("tablename").toString();
        SDFormUtil.getInstance().updateDOTOForm(dob, commentsForm, getCommentDBToJForm(tableName));
        
        return commentsForm;
    }

    /**
     * Finds the configuration entry whose key matches the associated entity, ignoring case, and
     * creates its notification handler by reflection, one new instance per call. getMentions may
     * return a different form object, which replaces the current one before notifications are
     * sent. The three configured keys are distinct, so at most one entry matches.
     */
    private CommentsForm handleMentions(CommentsForm commentsForm) throws Exception{
        Map commentConfiguration = getCommentConfigurationMap();
        Iterator iter = commentConfiguration.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            if (commentsForm.getAssociatedEntity().equalsIgnoreCase(pair.getKey().toString())) {
                String className = ((Map) pair.getValue()).get("comment_notification_class").toString();
                CommentNotificationHandler handler = (CommentNotificationHandler) Class.forName(className).newInstance();
                commentsForm = handler.getMentions(commentsForm);
                handler.sendTechSpaceNotification(commentsForm);
            }
        }
        return commentsForm;
    }
    
    /**
     * Maps request parameter names to CommentsForm property names. For example, a "tasks"
     * parameter fills TaskId and "milestones" fills MilestoneId.
     */
    public Map<String, String> commentsHtmlTOJForm() {
        Map htmlTOJForm = new HashMap();
        htmlTOJForm.put("commentid", "CommentId");
        htmlTOJForm.put("comment", "Comment");
        htmlTOJForm.put("projects", "ProjectId");
        htmlTOJForm.put("tasks", "TaskId");
        htmlTOJForm.put("milestones", "MilestoneId");
        return htmlTOJForm;
    }
    
    /**
     * The entity view check comes first for every permission name, and if it fails the result is
     * false at once. AddComment and ViewComment need nothing more. EditComment also requires the
     * logged-in user to own the comment. DeleteComment accepts either the comment owner or the
     * entity owner. Any other permission name returns the view result unchanged.
     */
    public boolean isUserPermittedTo(String permission, CommentsForm commentsForm) throws Exception {
        Boolean isPermitted = isPermittedToViewEntity(commentsForm.getAssociatedEntity(),commentsForm.getAssociatedEntityId());
        if(!isPermitted){
            return isPermitted;
        }
        if ("AddComment".equals(permission) || "ViewComment".equals(permission)) {
            //covered by the entity view permission check above
        }
        else if ("EditComment".equals(permission)) {
            Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
            // Uses Long.equals, so a form whose owner id is null fails this check for any
            // logged-in user.
            if(!loggedInUser.equals(commentsForm.getCommentOwnerId())){
                isPermitted = false;
            }
        } 
        else if ("DeleteComment".equals(permission)) {
            Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
            // The user is denied only when they match neither owner. For example, a user who owns
            // the project but not the comment may still delete it.
            if(!loggedInUser.equals(commentsForm.getCommentOwnerId()) && !loggedInUser.equals(commentsForm.getEntityOwnerId())){
                isPermitted = false;
            }
        }
        
        return isPermitted;
    }
    
    /**
     * Any entity kind other than project, milestone or task gives true.
     */
    public boolean isPermittedToViewEntity(String entity,Long entityId) throws Exception{
        Boolean isPermitted = true;
        if(entity.equals("project")){
            isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityId, null, null);
        }
        else if(entity.equals("milestone")){
            // Reads the view flag carried by the milestone details object for the current user.
            isPermitted = MileStoneUtil.getInstance().getMileStoneDetails(entityId).getHasMilestoneViewPermission();
        }
        else if(entity.equals("task")){
            // The result for a task is always true once getTaskDetails returns, and any exception
            // it raises propagates to the caller.
            TaskUtils.getInstance().getTaskDetails(entityId);
            isPermitted = true;
        }
        return isPermitted;
    }

    /**
     * Paging comes from the request attribute "list_info", not from a parameter. getEntityComments
     * reads it through getCommentsQuery and overwrites it with the computed indexes and counts, so
     * the "list_info" written to the response describes the page that was actually returned.
     */
    public void viewComments(SDRequestWrapper request) throws Exception {
        try {
            CommentsForm commentsForm = new CommentsForm();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(commentsForm, request, commentsHtmlTOJForm());
            
            Boolean isPermitted = isUserPermittedTo("ViewComment", commentsForm);
            if (!isPermitted) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            
            // Must be set before isUserPermittedTo has no effect here, but it must be set before
            // getEntityComments, because getCommentsQuery reads the range and sort order from it.
            commentsForm.setListInfoJson((JSONObject) request.getAttribute("list_info"));
            JSONObject commentDetailsObject = new JSONObject();
            commentDetailsObject.put("comments", getEntityComments(commentsForm));
            commentDetailsObject.put("list_info", commentsForm.getListInfoJson());
            request.setAttribute("CommentsList", commentDetailsObject);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.comment.viewall.successmessage"));
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occurred While Fetching Comments" + ex);
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }

    /**
     * Uses three queries. The first fetches one page of top-level comments. The second fetches
     * every reply whose PARENTID is among that page's ids and appends each reply to its parent's
     * "replies" array. The third counts all top-level comments of the entity. Returns null when
     * the first result holds no link-table rows, but the list info is still updated in that case.
     */
    public JSONArray getEntityComments(CommentsForm commentsForm) throws Exception {
        JSONArray commentsArray = null;
        // A LinkedHashMap keyed by COMMENTID, so the output array keeps the order in which the
        // page rows were read, and replies can be found by parent id.
        Map<Long,JSONObject> commentsMap = new LinkedHashMap<Long, JSONObject>();
        List<Long> commentIds = new ArrayList<Long>();

        Map entityMap = (Map) getCommentConfigurationMap().get(commentsForm.getAssociatedEntity());

        SelectQueryImpl sql = getCommentsQuery(commentsForm);
        DataObject dob = ResourcesUtil.getInstance().get(sql);
        // The start index is whatever getCommentsQuery put in the range: 1 by default, or
        // list_info's "start_index".
        int start_index = sql.getRange().getStartIndex();
        Long totalCount;
        int fetchedRowCount = 0;
        Long end_index;
        boolean hasMore = false;
        JSONObject comment = new JSONObject();
        // When the page is empty the link table is absent, and commentsArray stays null.
        if (dob.containsTable(entityMap.get("tablename").toString())) {
            commentsArray = new JSONArray();
            List commentsList = IteratorUtils.toList(dob.getRows("Comments"));
            for (int i = 0; i < commentsList.size(); i++) {
                Row row = (Row) commentsList.get(i);
                JSONArray replies = new JSONArray();
                comment = new JSONObject();
                comment = getCommentAsJSON(row);
                
                // Every top-level comment gets an empty "replies" array up front, so comments with
                // no replies still carry the key.
                comment.put("replies", replies);
                Long commentId = (Long) comment.get("id");
                commentIds.add(commentId);
                (commentsMap).put(commentId,comment);
                fetchedRowCount++;
            }
            
            SelectQueryImpl sql1= new SelectQueryImpl(Table.getTable("Comments"));
            sql1.addJoin(new Join("Comments",entityMap.get("tablename").toString(),new String[] {"COMMENTID"},new String[] {"COMMENTID"},Join.LEFT_JOIN));
            sql1.addSelectColumn(Column.getColumn(entityMap.get("tablename").toString(),"*"));
            sql1.addSelectColumn(Column.getColumn("Comments","*"));
            // The IN list holds only the ids on the current page, so replies to comments on other
            // pages are not fetched.
            sql1.setCriteria(new Criteria(Column.getColumn("Comments","PARENTID"),commentIds.toArray(),QueryConstants.IN));
            // Replies are sorted by ascending COMMENTID, so under each parent they appear oldest
            // id first, whatever sort order the page uses.
            sql1.addSortColumn(new SortColumn(Column.getColumn("Comments", "COMMENTID"), true));
            DataObject dob1 = ResourcesUtil.getInstance().get(sql1);
            if (dob1.containsTable(entityMap.get("tablename").toString())) {
                List repliesList = IteratorUtils.toList(dob1.getRows("Comments"));
                for (int i = 0; i < repliesList.size(); i++) {
                    Row row = (Row) repliesList.get(i);
                    comment = new JSONObject();
                    comment = getCommentAsJSON(row);
                    Long parentId = (Long)row.get("PARENTID");
                    // Each reply is attached to its parent's JSON object, which is already in
                    // commentsArray's source map.
                    commentsMap.get(parentId).getJSONArray("replies").put(comment);
                }
            }
        
            Iterator iter = commentsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                commentsArray.put(((JSONObject) pair.getValue()));

            }
        }

        SelectQueryImpl countQuery = getCommentsCountQuery(commentsForm);
        // The count query groups by COMMENTID, giving one row per top-level comment, and the total
        // is read from the table model's total record count.
        CVTableModelImpl model = (CVTableModelImpl) HdAdminSelectQueryUtil.getInstance().getCVModel(countQuery);

        totalCount = new Long(model.getTotalRecordsCount());

        // For example, with start 6, 5 rows fetched and a total of 12, the end is 10 and hasMore
        // is true. With start 11, 2 rows and a total of 12, the end is 12 and hasMore is false.
        // With start 1, 0 rows and a total of 0, the end is 0 and hasMore is false.
        if ((start_index + fetchedRowCount - 1) > totalCount) {
            end_index = totalCount;
        } else {
            end_index = new Long(start_index + fetchedRowCount - 1);
        }
        if (end_index < totalCount) {
            hasMore = true;
        }

        commentsForm.updateListInfo(new Long(start_index), new Long(end_index), new Long(fetchedRowCount), totalCount, hasMore,
                null, null, null);
        return commentsArray;
    }

    /**
     * Overload used for rows that need no entity fields. It yields only id, created_by,
     * created_time and comment.
     */
    private JSONObject getCommentAsJSON(Row commentRow) throws Exception {
        return getCommentAsJSON(commentRow, null);
    }

    /**
     * With an entity row, finds the configuration entry whose table name equals the row's original
     * table name. It adds that entry's key as "entity" and the row's entity-id column, as a
     * string, as "entityid".
     */
    private JSONObject getCommentAsJSON(Row commentRow, Row entityRow) throws Exception {
        JSONObject commentObj = new JSONObject();
        commentObj.put("id", (Long)commentRow.get("COMMENTID"));
        commentObj.put("created_by",(Long)commentRow.get("COMMENTOWNER"));
        commentObj.put("created_time",(Long)commentRow.get("CREATEDTIME"));
        commentObj.put("comment", commentRow.get("COMMENT").toString());
        if (entityRow != null) {
            String tableName = entityRow.getOriginalTableName();
            String entityCol = null;
            String entity = null;
            Map commentConfigurationMap = getCommentConfigurationMap();
            Iterator iter = commentConfigurationMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                String mapTable = ((Map) pair.getValue()).get("tablename").toString();
                // The loop stops at the first matching table; the three configured link tables are
                // distinct names.
                if (tableName.equals(mapTable)) {
                    entityCol = ((Map) pair.getValue()).get("entityid_column").toString();
                    entity = pair.getKey().toString();
                    break;
                }
            }
            commentObj.put("entity", entity);
            commentObj.put("entityid",entityRow.get(entityCol).toString());
            return commentObj;
        } else {
            return commentObj;
        }

    }

    /**
     * Loads the comment id from the request and fetches the comment with its replies.
     * getCommentFromDB throws if no row exists and also applies the ViewComment check.
     */
    public void viewComment(SDRequestWrapper request) throws Exception {
        try {
            CommentsForm commentsForm = new CommentsForm();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(commentsForm, request, commentsHtmlTOJForm());           
            commentsForm = getCommentFromDB(commentsForm.getCommentId(), true);
            // A stored comment whose text is null is reported as an associated entity not found.
            if(commentsForm.getComment() == null) {
                throw messageUtil.constructSDException("sdp.api.comments.associatedentity.notfound");
            }
            
            request.setAttribute("CommentsForm", commentsForm);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.comment.view.successmessage"));
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occurred While Fetching Comment" + ex);
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }
    
    /**
     * A single query joins Comments to all three link tables with LEFT JOIN, and whichever link
     * table appears in the result names the entity kind. The rows are copied into a form, and the
     * ViewComment permission is checked. When replies are requested, the same query object is
     * reused with its criterion swapped to PARENTID equal to this comment's id.
     */
    public CommentsForm getCommentFromDB(Long commentId, Boolean isRepliesNeeded) throws Exception { 
        List<JSONObject> replies = new ArrayList<JSONObject>();
        CommentsForm commentsForm = new CommentsForm();
        String entity = null;
        String tableName = null;

        Map configMap = getCommentConfigurationMap();
        Iterator iter = configMap.entrySet().iterator();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Comments"));
        
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            tableName = ((Map) pair.getValue()).get("tablename").toString();
            sql.addJoin(new Join("Comments", tableName, new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
        }
    
        sql.addSelectColumn(Column.getColumn("Comments", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Comments","COMMENTID"),commentId,QueryConstants.EQUAL));

        DataObject dob = ResourcesUtil.getInstance().get(sql);
        if(dob.isEmpty()) {
            List<String> paramsList = new LinkedList<String>();
            paramsList.add(commentId.toString());
            // An unknown id fails here with the id as the message parameter.
            throw messageUtil.constructSDException("sdp.api.comment.addnew.failuremessage", paramsList);
        }
        // If more than one link table is present, entity keeps the last match in the map's
        // iteration order.
        iter = configMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            tableName = ((Map) pair.getValue()).get("tablename").toString();
            if (dob.containsTable(tableName)) {
                entity = pair.getKey().toString();
            }
        }
        String entityTable = ((Map) configMap.get(entity)).get("tablename").toString();
        // The entity's link table chooses which entity-id column fills the form, and that column
        // decides the entity that the permission check below uses.
        SDFormUtil.getInstance().updateDOTOForm(dob, commentsForm, getCommentDBToJForm(entityTable));

        //check permission
        Boolean isPermitted = isUserPermittedTo("ViewComment", commentsForm);
        if (!isPermitted) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        
        //get replies for the comment
        if(isRepliesNeeded){
            // setCriteria replaces the COMMENTID filter but keeps the joins and columns. The value
            // is taken from the link table's COMMENTID, which equals the comment's id through the
            // join.
            sql.setCriteria(new Criteria(Column.getColumn("Comments","PARENTID"),dob.getFirstValue(entityTable, "COMMENTID"),QueryConstants.EQUAL));
            DataObject repliesdob = ResourcesUtil.getInstance().get(sql);
            JSONObject reply = null;
            Iterator iter1;
            Row replyRow = null;
            Row entityRow = null;
            // The n-th Comments row is paired with the n-th row of the entity's link table. The
            // entity keys are then removed because a reply is nested under its parent.
            iter = repliesdob.getRows("Comments");
            iter1 = repliesdob.getRows(entityTable);
            while(iter.hasNext()) {
                replyRow = (Row)iter.next();
                entityRow = (Row)iter1.next();
                reply = getCommentAsJSON(replyRow,entityRow);
                reply.remove("entity");
                reply.remove("entityid");
                replies.add(reply);
            }
            commentsForm.setReplies(replies);
        }
        
        return commentsForm;
    }
    
    /**
     * Keys take the form "table:COLUMN" and map to form properties. Any table other than
     * MilestoneToComment or TaskToComment maps PROJECTID, so ProjectToComment uses the last
     * branch.
     */
    private Hashtable<String, String> getCommentDBToJForm(String tableName) throws Exception {
        Hashtable dbToJForm = new Hashtable();        
        dbToJForm.put("Comments:COMMENTID", "CommentId");
        dbToJForm.put("Comments:COMMENT", "Comment");
        dbToJForm.put("Comments:CREATEDTIME","CreatedTime");
        dbToJForm.put("Comments:COMMENTOWNER","CommentOwnerId");
        dbToJForm.put("Comments:PARENTID","ParentCommentId");
        
        if("MilestoneToComment".equals(tableName)){
            dbToJForm.put(tableName + ":MILESTONEID", "MilestoneId");
        } else if("TaskToComment".equals(tableName)){
            dbToJForm.put(tableName + ":TASKID", "TaskId");
        } else {
            dbToJForm.put(tableName + ":PROJECTID", "ProjectId");
        }
        
        return dbToJForm;
    }


    /**
     * Fills only the fields named in commentsHtmlTOJForm from the request. updateEntityComments
     * then sets the entity on this same form before it is put on the request.
     */
    public void updateComment(SDRequestWrapper request) throws Exception {
        try {
            CommentsForm commentsForm = new CommentsForm();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(commentsForm, request, commentsHtmlTOJForm());
                        
            updateEntityComments(commentsForm);
            request.setAttribute("CommentsForm", commentsForm);
            
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.comment.update.successmessage"));
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occurred While Updating Comments" + ex);
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }

    /**
     * Loads the stored comment without replies, which also runs the ViewComment check through
     * getCommentFromDB. The entity kind and id are then copied from the stored row onto the
     * incoming form, so the request cannot move the comment. EditComment is checked against the
     * stored owner. Only the COMMENT column is rewritten, and history records the stored and new
     * forms as a pair.
     */
    public CommentsForm updateEntityComments(CommentsForm presForm) throws Exception {
        
        CommentsForm prevForm = getCommentFromDB(presForm.getCommentId(), false);
        //set entity details and id
        presForm.setAssociatedEntityId(prevForm.getAssociatedEntity(), prevForm.getAssociatedEntityId());
        //check permission
        Boolean isPermitted = isUserPermittedTo("EditComment", prevForm);
        if (!isPermitted) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }

        String comment = presForm.getComment();
        UpdateQuery uq = new UpdateQueryImpl("Comments");
        uq.setCriteria(new Criteria(Column.getColumn("Comments", "COMMENTID"), presForm.getCommentId(), QueryConstants.EQUAL));
        uq.setUpdateColumn("COMMENT", comment);
        ResourcesUtil.getInstance().update(uq);
        
        String entity = prevForm.getDispParentEntity() + prevForm.getAssociatedEntity() + "Comment";
        if(entity.equals("projectmilestoneComment")){
            entity = "milestoneComment";
        }
        // A stored non-null PARENTID marks the comment as a reply, which adds the "Reply" suffix
        // to the history entity name.
        if(prevForm.getParentCommentId() != null){
            entity = entity + "Reply";
        }        
        HistoryUtil.getInstance().createEntityHistory(prevForm, presForm, entity, "UPDATE", presForm.getAssociatedEntityId());
        return presForm;
    }

    /**
     * Only the comment id taken from the request matters, because deleteEntityComment reloads
     * everything else from the database.
     */
    public void deleteComment(SDRequestWrapper request) throws Exception {
        try {
            CommentsForm commentsForm = new CommentsForm();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(commentsForm, request, commentsHtmlTOJForm());
                        
            deleteEntityComment(commentsForm);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.comment.delete.successmessage"));
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occurred While Deleting Comment" + ex);
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }

    /**
     * Selects top-level comments (PARENTID null) that are linked to the form's entity. With
     * list_info, "start_index" defaults to 1 and "row_count" to 5, and the order is ascending only
     * when "sort_order" is "A". Without list_info, it returns the first five rows with the highest
     * ids first. For example, {"start_index":6,"row_count":5,"sort_order":"A"} yields rows 6 to 10
     * in ascending id order.
     */
    public SelectQueryImpl getCommentsQuery(CommentsForm commentsForm) throws Exception {
        Map entityMap = (Map) getCommentConfigurationMap().get(commentsForm.getAssociatedEntity());

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Comments"));
        sql.addJoin(new Join("Comments", entityMap.get("tablename").toString(), new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn(entityMap.get("tablename").toString(), "*"));
        sql.addSelectColumn(Column.getColumn("Comments", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Comments","PARENTID"),null,QueryConstants.EQUAL));
        
        JSONObject listInfoJson = commentsForm.getListInfoJson();
        if (listInfoJson != null) {
            int startIndex = listInfoJson.optInt("start_index", 1);
            int rowCount = listInfoJson.optInt("row_count", 5);
            sql.setRange(new Range(startIndex, rowCount));
            sql.addSortColumn(new SortColumn(Column.getColumn("Comments", "COMMENTID"), "A".equals(listInfoJson.optString("sort_order"))));
        } else {
            sql.setRange(new Range(1, 5));
            sql.addSortColumn(new SortColumn(Column.getColumn("Comments", "COMMENTID"), false));
        }

        // AND-ed onto the earlier null-PARENTID criterion, so both the entity filter and the
        // top-level filter apply.
        sql.setCriteria(sql.getCriteria().and(new Criteria(
                Column.getColumn(entityMap.get("tablename").toString(), entityMap.get("entityid_column").toString()),
                commentsForm.getAssociatedEntityId(), QueryConstants.EQUAL)));

        return sql;
    }

    /**
     * Uses the same filters as getCommentsQuery but with no range, so the count covers every
     * top-level comment of the entity and not just one page.
     */
    public SelectQueryImpl getCommentsCountQuery(CommentsForm commentsForm) throws Exception {
        Map entityMap = (Map) getCommentConfigurationMap().get(commentsForm.getAssociatedEntity());

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Comments"));
        sql.addJoin(new Join("Comments", entityMap.get("tablename").toString(), new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
        Column c = Column.getColumn("Comments", "COMMENTID").count();
        c.setColumnAlias("cCount");
        sql.addSelectColumn(c);
        sql.addGroupByColumn(Column.getColumn("Comments", "COMMENTID"));

        sql.setCriteria(new Criteria(
                Column.getColumn(entityMap.get("tablename").toString(), entityMap.get("entityid_column").toString()),
                commentsForm.getAssociatedEntityId(), QueryConstants.EQUAL));

        sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("Comments","PARENTID"),null,QueryConstants.EQUAL)));
        
        return sql;
    }
       
    /**
     * Builds one Comments row and one link row, and the link row takes the COMMENTID value held by
     * the new Comments row. Both rows go into a single DataObject that is added in one call.
     * PARENTID is whatever CommentId the form holds; for a reply, that is the parent's id placed
     * there by the request.
     */
    private DataObject addCommentToDB(CommentsForm commentsForm,Boolean isReply) throws Exception{
        String comment = commentsForm.getComment();
        comment.length();
        Long entityId = commentsForm.getAssociatedEntityId();
        String entity = commentsForm.getAssociatedEntity();
        Map entityMap = (Map) getCommentConfigurationMap().get(entity);
        Long parentId = commentsForm.getCommentId(); // parent id = commentid of reply
        if (comment == null) {
            return null;
        }
        
        Row commentRow = new Row("Comments");
        commentRow.set("COMMENT", commentsForm.getComment());
        commentRow.set("COMMENTOWNER", HdServiceDeskUtil.getInstance().getUserId());
        // CREATEDTIME is epoch milliseconds from the server clock.
        commentRow.set("CREATEDTIME", System.currentTimeMillis());
        commentRow.set("PARENTID", parentId);

        Row entityCommentRow = new Row(entityMap.get("tablename").toString());
        entityCommentRow.set(entityMap.get("entityid_column").toString(), entityId);
        entityCommentRow.set(entityMap.get("commentid_column").toString(), commentRow.get("COMMENTID"));

        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        dob.addRow(commentRow);
        dob.addRow(entityCommentRow);

        // The add returns a DataObject, and an empty one is reported as a failure with the entity
        // id as the message parameter.
        dob = ResourcesUtil.getInstance().add(dob);
        if (dob.isEmpty()) {
            logger.log(Level.SEVERE, "Error occurred while adding " + entity + " comment.");
            List paramsList = new LinkedList();
            paramsList.add(entityId.toString());
            throw messageUtil.constructSDException("sdp.api.comment.addnew.failuremessage", paramsList);
        }
        
        return dob;
        
    }

    /**
     * Programmatic entry point that skips the text check, the permission check, mention handling
     * and history. The owner is still the current user. Returns the new COMMENTID, or null when
     * the stored object is empty.
     */
    public Long addEntityComments(String entity, Long entityId, String comment) throws Exception {
        CommentsForm commentsForm = new CommentsForm();
        
        commentsForm.setAssociatedEntityId(entity, entityId);
        commentsForm.setComment(comment);

        DataObject dob = addCommentToDB(commentsForm, false);
        if(!dob.isEmpty())
        {
            return (Long)dob.getFirstValue("Comments", "COMMENTID");
        }
        else
        {
        	return null;
        }
    }
    
    /**
     * The form's CommentId is treated as the parent's id. A missing parent raises a view failure,
     * and a parent that is itself a reply raises an add-reply failure, so replies stay one level
     * deep. The entity and the parent's owner, id and text are then copied from the parent's rows.
     * The form's CommentId is left unchanged, so addCommentToDB later writes it as PARENTID.
     */
    private CommentsForm loadParentCommentsEntity(CommentsForm commentsForm) throws Exception{
        Long parentId = commentsForm.getCommentId();
        DataObject dObj = getCommentDob(parentId);
        String tblName = null;
        String entity = null;
        if(dObj.isEmpty()){
            List<String> paramsList = new ArrayList<String>();
            paramsList.add(parentId.toString());
            throw messageUtil.constructSDException("sdp.api.comment.view.failuremessage", paramsList);
        }
        else{
            if(dObj.getFirstValue("Comments", "PARENTID") != null){
                List paramsList = new LinkedList();
                paramsList.add(parentId.toString());
                throw messageUtil.constructSDException("sdp.api.comment.addreply.failuremessage", paramsList);
            }
            Map configMap = getCommentConfigurationMap();
            Iterator iter = configMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                tblName = ((Map) pair.getValue()).get("tablename").toString();
                if (dObj.containsTable(tblName)) {
                    entity = pair.getKey().toString();
                    String entityIdCol = ((Map) pair.getValue()).get("entityid_column").toString();
                    commentsForm.setAssociatedEntityId(entity,(Long)dObj.getFirstValue(tblName, entityIdCol));
                    commentsForm.setParentCommentOwner((Long)dObj.getFirstValue("Comments", "COMMENTOWNER"));
                    commentsForm.setParentCommentId((Long)dObj.getFirstValue("Comments", "COMMENTID"));
                    commentsForm.setParentComment((String)dObj.getFirstValue("Comments", "COMMENT"));
                }

            }
        }
        return commentsForm;
    }
    
    /**
     * Reloads the comment, discarding every other field of the passed form. It checks
     * DeleteComment and writes history before the delete, while the form still holds the comment's
     * data. The delete is expressed as a criterion on Comments.COMMENTID.
     */
    public void deleteEntityComment(CommentsForm commentsForm) throws Exception {
        commentsForm = getCommentFromDB(commentsForm.getCommentId(), false);
        //check permission
        Boolean isPermitted = isUserPermittedTo("DeleteComment", commentsForm);
        if (!isPermitted) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        
        String entity = commentsForm.getDispParentEntity() + commentsForm.getAssociatedEntity() + "Comment";
        if(entity.equals("projectmilestoneComment")){
            entity = "milestoneComment";
        }
        if(commentsForm.getParentCommentId() != null){
            entity = entity + "Reply";
        }        
        HistoryUtil.getInstance().createEntityHistory(null, commentsForm, entity, "DELETE", commentsForm.getAssociatedEntityId());
        Criteria crit = new Criteria(Column.getColumn("Comments", "COMMENTID"), commentsForm.getCommentId(), QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(crit);
    }

    /**
     * Built once and then served from the field. It is synchronized so that concurrent first calls
     * do not interleave while filling the map. The keys are lowercase "project", "milestone" and
     * "task". getRecentComment and getRecentCommentAsJson lowercase their input, but most other
     * callers pass the associated entity as it is.
     */
    public synchronized Map getCommentConfigurationMap(){
        if(configurationMap != null && (!configurationMap.isEmpty())){
            return configurationMap;
        }
        configurationMap = new HashMap();
        Map<String,String> projectMap = new HashMap<String,String>();
        projectMap.put("tablename","ProjectToComment");
        projectMap.put("entityid_column","PROJECTID");
        projectMap.put("commentid_column","COMMENTID");
        projectMap.put("comment_notification_class","com.calvodex.servicedesk.project.util.ProjectCommentNotificationHandler");
        configurationMap.put("project",projectMap);
        
        Map<String,String> milestoneMap = new HashMap<String,String>();
        milestoneMap.put("tablename","MilestoneToComment");
        milestoneMap.put("entityid_column","MILESTONEID");
        milestoneMap.put("commentid_column","COMMENTID");
        milestoneMap.put("comment_notification_class","com.calvodex.servicedesk.project.util.MilestoneCommentNotificationHandler");
        configurationMap.put("milestone",milestoneMap);
        
        Map<String,String> taskMap = new HashMap<String,String>();
        taskMap.put("tablename","TaskToComment");
        taskMap.put("entityid_column","TASKID");
        taskMap.put("commentid_column","COMMENTID");
        taskMap.put("comment_notification_class","com.calvodex.servicedesk.tasks.TaskCommentNotificationHandler");
        configurationMap.put("task",taskMap);
        
        return configurationMap;
    }
    /**
     * Uses the same all-link-table join as getCommentFromDB but returns the raw DataObject, with
     * no permission check. The object is empty when no comment has that id.
     */
    public DataObject getCommentDob(Long commentid) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Comments"));
        String tableName = null;
        Map configMap = getCommentConfigurationMap();
        Iterator iter = configMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            tableName = ((Map) pair.getValue()).get("tablename").toString();
            sql.addJoin(new Join("Comments", tableName, new String[]{"COMMENTID"}, new String[]{"COMMENTID"},Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
        }
        
        sql.addSelectColumn(Column.getColumn("Comments", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Comments","COMMENTID"),commentid,QueryConstants.EQUAL));
        DataObject dob = ResourcesUtil.getInstance().get(sql);
        return dob;
    }
    /**
     * Returns "" both when the id is unknown and when no Comments row can be read.
     */
    public String getComment(Long commentid) throws Exception{
        DataObject dob = getCommentDob(commentid);
        if (dob.isEmpty()) {
            return "";
        }else{
            Iterator iter = dob.getRows("Comments");
            if(iter.hasNext()){
                Row row = (Row)iter.next();
                if(row != null){
                    return row.get("COMMENT").toString();
                }
            }
        }
        return "";
    }
    
    /**
     * The INNER JOIN keeps only comments linked to this entity kind. They are ordered newest first
     * by CREATEDTIME, and Range(0,1) limits the query to one row. Returns that comment's text, or
     * "" when there is none.
     */
    public String getRecentComment(String entity,Long entityid) throws Exception{
        Map entityMap = (Map) getCommentConfigurationMap().get(entity.toLowerCase());
        String tbname = entityMap.get("tablename").toString();
        String idColumnName= entityMap.get("entityid_column").toString();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Comments"));
        sql.addJoin(new Join("Comments", tbname, new String[]{"COMMENTID"}, new String[]{"COMMENTID"},Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("Comments","*"));
        sql.addSelectColumn(Column.getColumn(tbname,"*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("Comments","CREATEDTIME"),false));
        sql.setRange(new Range(0,1));
        sql.setCriteria(new Criteria(Column.getColumn(tbname,idColumnName), entityid,QueryConstants.EQUAL));
        DataObject dob = ResourcesUtil.getInstance().get(sql);
        if(dob.containsTable(tbname)){
            Row row = dob.getFirstRow("Comments");
            if(row != null){
                return row.get("COMMENT").toString();
            }
        }
        return "";
    }
    
    /**
     * Returns null when the entity has no linked comment; otherwise returns a JSON object with
     * "id", "comment" and "owner" from the newest comment by CREATEDTIME.
     */
    public JSONObject getRecentCommentAsJson(String entity,Long entityid) throws Exception{
        JSONObject recentComment = null;
        Map entityMap = (Map) getCommentConfigurationMap().get(entity.toLowerCase());
        String tbname = entityMap.get("tablename").toString();
        String idColumnName= entityMap.get("entityid_column").toString();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Comments"));
        sql.addJoin(new Join("Comments", tbname, new String[]{"COMMENTID"}, new String[]{"COMMENTID"},Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("Comments","COMMENT"));
        sql.addSelectColumn(Column.getColumn("Comments","COMMENTID"));
        sql.addSelectColumn(Column.getColumn("Comments","COMMENTOWNER"));
        sql.addSelectColumn(Column.getColumn(tbname,"*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("Comments","CREATEDTIME"),false));
        sql.setRange(new Range(0,1));
        sql.setCriteria(new Criteria(Column.getColumn(tbname,idColumnName), entityid,QueryConstants.EQUAL));
        DataObject dob = ResourcesUtil.getInstance().get(sql);
        if(dob.containsTable(tbname)){
            recentComment = new JSONObject();
            Row row = dob.getFirstRow("Comments");
            if(row != null){
                recentComment.put("id",row.get("COMMENTID"));
                recentComment.put("comment",row.get("COMMENT"));
                recentComment.put("owner",row.get("COMMENTOWNER"));
            }
        }
        return recentComment;
    }
    
    
}
