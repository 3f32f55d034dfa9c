/*
 * Looks up and caches technician cost rates, user first names and cost-view permissions, and turns
 * ids, times and date differences into display strings for project, milestone, task and solution
 * screens. It also stores, edits, reads and deletes comments for those entities, and every comment
 * method finds its table through getEntityCommentsTable_Details. Three LRU caches are kept in
 * SDCacheUtil under the keys USERCOSTS, USERNAMEMAP and ALLOWEDTOVIEWCOST, and each access to a
 * cached map is synchronized on that map. Most lookups act for the current user from
 * ServiceDeskUtil, and the time-zone helpers all build on getTimeZoneCalendarForTime. Other
 * helpers rewrite and delete inline description images, fill next/previous navigation data, and
 * map reference-entity names to ids and back for the API layer.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;
import com.calvodex.servicedesk.tasks.TaskCommentUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contain common utility methods used
 */
public class CommonUtil {

    /**
     * Shared by the whole class; deleteEntityComment and getLoginId write to it when a database
     * call fails.
     */
    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());

    /**
     * Holds the lazily created shared instance, and is read and written only inside the
     * synchronized getInstance.
     */
    private static CommonUtil commonUtil = null;

    /**
     * Synchronizing on the class keeps two first callers from each building an instance. The
     * instance carries no per-object state, so every method behaves the same on any CommonUtil.
     */
    public static synchronized CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        return commonUtil;
    }

    /**
     * Takes the currency unit from the default currency setting, with no per-user or per-entity
     * choice.
     */
    public String getCostUnit() throws Exception {
        return ServiceDeskUtil.getInstance().getDefaultCurrency();
    }

    /**
     * This methods returns a hashmap of with key as user id and value as cost per hour for the user
     * <br> Example:<br>
     * key= 22546 and value = 500.0<br>
     * key= 22547 and value = 600.0
     *
     * @param techArray - ArrayList of userIds
     * @return HashMap of user id and cost per hour
     * @throws Exception If error occurs while retrieving
     */
    public HashMap getUserCostMap(ArrayList techArray) throws Exception {

        // Returns null rather than an empty map when the list is null or empty, so callers must
        // check for null. IDs with no SDUser row are left out of the result, so it can hold fewer
        // keys than were asked for.
        if (techArray != null && techArray.size() > 0) {
            // This cache can be absent on first use. It is created further down, only once a
            // database query returns rows.
            LRUMap userCosts = (LRUMap) SDCacheUtil.getFromCache("USERCOSTS");
            LRUMap clonedUserCosts = null;
            HashMap returnHash = new HashMap();
            ArrayList techArray1 = (ArrayList) techArray.clone();

            if (userCosts != null) {
                // The clone is taken under the map's lock so later reads don't race with other
                // threads calling putAll on the shared map.
                synchronized (userCosts) {
                    clonedUserCosts = (LRUMap) userCosts.clone();
                }
                // Splits the request into hits and misses. For example, a request for [1, 2, 3]
                // against a cache holding {2, 5} leaves techArray1 as [1, 3] to query and userList
                // as [2] to copy.
                ArrayList userList = new ArrayList(clonedUserCosts.keySet());
                techArray1.removeAll(userList);
                userList.retainAll(techArray);

                for (int i = 0; i < userList.size(); i++) {
                    returnHash.put(userList.get(i), clonedUserCosts.get(userList.get(i)));
                }
            }

            // Only the cache misses reach SDUser, so a fully cached request makes no query at all.
            if (techArray1 != null && techArray1.size() > 0) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
                sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sql.addSelectColumn(Column.getColumn("SDUser", "COSTPERHOUR"));
                sql.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), techArray1.toArray(), QueryConstants.IN));
                DataObject dob = DataAccessUtil.getInstance().get(sql);

                // The cache is created here at most 500 entries large and listed against the
                // SDUser table. Because it is created only inside this branch, a query that finds
                // no rows never creates it.
                if (dob.containsTable("SDUser")) {
                    if (userCosts == null) {
                        List tableNames = new ArrayList();
                        tableNames.add("SDUser");
                        userCosts = new LRUMap(500);
                        SDCacheUtil.addToCache("USERCOSTS", userCosts, tableNames);
                    }
                    HashMap tempHash = new HashMap();
                    Iterator itr = dob.getRows("SDUser");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        tempHash.put(row.get("USERID"), row.get("COSTPERHOUR"));
                    }
                    // New costs go into the shared cache under its lock, and into the local result
                    // without one because the result is private to this call.
                    synchronized (userCosts) {
                        userCosts.putAll(tempHash);
                    }
                    returnHash.putAll(tempHash);
                }
            }

            return returnHash;
        }
        return null;
    }

    /**
     * Picks whose costs to return. A null module means technicians of the current user's sites, or
     * all technicians when the user has no site map. Project, milestone and gantt use the project
     * members of entityId. Any other module uses the technicians of the site entityId.
     */
    public Map getUserCostDetails(String module, Long entityId) throws Exception {
        ArrayList usersList = null;

        if (module == null) {
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            Map techs = null;

            if (sites != null) {
                techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
            } else {
                techs = HdServiceDeskUtil.getInstance().getAllTechnician();
            }
            usersList = new ArrayList(techs.keySet());
        } else if ("project".equals(module) || "milestone".equals(module) || "gantt".equals(module)) {
            // The entityId here is read as a project id for all three project-style modules.
            usersList = PermissionUtil.getInstance().getProjectMembers(entityId, null);
        }

        else {
            Map tempMap = ServiceDeskUtil.getInstance().getTechniciansForSite(entityId);
            usersList = new ArrayList(tempMap.keySet());
        }

        return getUserCostMap(usersList);
    }

    /**
     * Builds an id-to-first-name map of users who may be picked for tasks in the given scope, and
     * hands the final list to getUsertMap.
     */
    public Map getTaskUserList(String module, Long scopeID) throws Exception {

        ArrayList usersList = null;

        if ("general".equals(module)) {
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            Map techs = null;

            if (sites != null) {
                techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
            } else {
                techs = HdServiceDeskUtil.getInstance().getAllTechnician();
            }
            usersList = new ArrayList(techs.keySet());
        } else if ("project".equals(module) || "milestone".equals(module) || "gantt".equals(module)) {
            // A user holding the ViewAssociatedTasks permission on this project gets a list with
            // only their own id. Without it, the list is every project member.
            if (ProjectPermissionUtil.getInstance().isUserPermittedTo(null, "ViewAssociatedTasks", scopeID, null)) {
                usersList = new ArrayList();
                usersList.add(ServiceDeskUtil.getInstance().getUserId());
            } else {
                usersList = PermissionUtil.getInstance().getProjectMembers(scopeID, null);
            }
        }

        else {
            // A scope of 0 is turned into null before the site lookup, so 0 and null reach
            // getTechniciansForSite the same way.
            if (scopeID != null && scopeID.equals((long) 0)) {
                scopeID = null;
            }
            Map tempMap = ServiceDeskUtil.getInstance().getTechniciansForSite(scopeID);
            usersList = new ArrayList(tempMap.keySet());
        }
        return getUsertMap(usersList);
    }

    public HashMap getUsertMap(ArrayList userList) throws Exception {

        // Follows the same cache-then-query steps as getUserCostMap, but maps USER_ID to
        // FIRST_NAME under USERNAMEMAP. The cache is used here only when it holds at least one
        // entry.
        if (userList != null && userList.size() > 0) {
            LRUMap usermap = (LRUMap) SDCacheUtil.getFromCache("USERNAMEMAP");
            LRUMap clonedUserMap = null;
            HashMap returnMap = new HashMap();
            ArrayList cacheUserList = null;
            ArrayList userList1 = (ArrayList) userList.clone();

            if (usermap != null && usermap.size() > 0) {
                synchronized (usermap) {
                    clonedUserMap = (LRUMap) usermap.clone();
                }
                cacheUserList = new ArrayList(clonedUserMap.keySet());
                userList1.removeAll(cacheUserList);
                cacheUserList.retainAll(userList);

                for (int i = 0; i < cacheUserList.size(); i++) {
                    returnMap.put(cacheUserList.get(i), clonedUserMap.get(cacheUserList.get(i)));
                }
            }

            if (userList1 != null && userList1.size() > 0) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
                sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userList1.toArray(), QueryConstants.IN));
                DataObject dob = DataAccessUtil.getInstance().get(sql);
                if (dob.containsTable("AaaUser")) {
                    if (usermap == null) {
                        List tableNames = new ArrayList();
                        tableNames.add("AaaUser");
                        usermap = new LRUMap(500);
                        SDCacheUtil.addToCache("USERNAMEMAP", usermap, tableNames);
                    }
                    HashMap tempMap = new HashMap();
                    Iterator itr = dob.getRows("AaaUser");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        tempMap.put(row.get("USER_ID"), row.get("FIRST_NAME"));
                    }
                    synchronized (usermap) {
                        usermap.putAll(tempMap);
                    }
                    returnMap.putAll(tempMap);
                }
            }

            return returnMap;
        }
        return null;
    }

    /**
     * Returns "-" for a null id. Otherwise it reads the name cache, and on a miss it loads just
     * this one id through getUsertMap, which also stores the name in the cache.
     */
    public String getDispUserName(Long userid) throws Exception {
        if (userid == null) {
            return "-";
        }

        Map usermap = (LRUMap) SDCacheUtil.getFromCache("USERNAMEMAP");
        Object name = null;
        if (usermap != null) {
            synchronized (usermap) {
                name = usermap.get(userid);
            }
        }
        // If the user has no AaaUser row, getUsertMap returns an empty map and this method returns
        // null.
        if (name == null) {
            ArrayList array = new ArrayList();
            array.add(userid);
            usermap = getUsertMap(array);
            name = usermap.get(userid);
        }
        return (String) name;
    }

    /**
     * Like the other getDisp methods here, a null id gives "-". An id missing from the map gives
     * null.
     */
    public String getDispStatusName(Long statusid) throws Exception {
        if (statusid == null) {
            return "-";
        }

        // A status id with no entry in the status map makes this method return null.
        Map map = WorkOrderUtil.getInstance().getStatusID_NameHash(true);
        return (String) map.get(statusid);
    }

    public String getDispGroupName(Long groupid) throws Exception {
        if (groupid == null) {
            return "-";
        }

        // Group names come from the group definitions, and a null id gives "-".
        Map map = WorkOrderUtil.getInstance().groupDefinition();
        return (String) map.get(groupid);
    }

    public String getDispTasktypeName(Long tasktypeid) throws Exception {
        if (tasktypeid == null) {
            return "-";
        }

        // Task type names come from the project config, and a null id gives "-".
        Map map = ProjectConfigUtil.getInstance().getTaskTypes(true);
        return (String) map.get(tasktypeid);
    }

    public String getDispPorjectStatus(Long statusid) throws Exception {
        if (statusid == null) {
            return "-";
        }

        // Project status names come from the project config, and a null id gives "-".
        Map map = ProjectConfigUtil.getInstance().getProjectStatus(true);
        return (String) map.get(statusid);
    }

    public String getDispProjecttypeName(Long projecttypeid) throws Exception {
        if (projecttypeid == null) {
            return "-";
        }

        // Project type names come from the project config, and a null id gives "-".
        Map map = ProjectConfigUtil.getInstance().getProjectTypes(true);
        return (String) map.get(projecttypeid);
    }

    public String getDispPriorityName(Long priorityid) throws Exception {
        if (priorityid == null) {
            return "-";
        }

        // Priority names come from the priority definitions, and a null id gives "-".
        Map map = WorkOrderUtil.getInstance().priorityDefinition(null, true);
        return (String) map.get(priorityid);
    }

    /**
     * Formats the time for the current user. The "-" argument matches the placeholder the other
     * getDisp methods use.
     */
    public String getDispTimeFromLong(Long time) throws Exception {
        return SDUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
    }

    public String getDispDateFromLong(Long time) throws Exception {
        return SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-", true);
    }

    /**
     * Uses the request's resource bundle for the unit words when there is a request, and English
     * otherwise. For example, 5,400,000 ms gives 1 hour and 30 minutes, "1 Hrs 30 Mins ", with a
     * trailing space.
     */
    public String getHrs_MinsFromMillis(Long time, HttpServletRequest request) throws Exception {
        String hrsString = "Hrs";
        String minsString = "Mins";
        if (request != null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            hrsString = bnd.getString("sdp.common.hrs");
            minsString = bnd.getString("sdp.common.mins");
        }

        // A null time always gives this English text, even when localized labels were loaded
        // above.
        if (time == null) {
            return "0 Hrs 0 Mins";
        }

        // Integer division drops leftover seconds, so 119,999 ms shows as 0 hours 1 minute.
        Long hrs = time / (1000 * 3600);
        Long mins = (time % (1000 * 3600)) / (1000 * 60);
        return hrs + " " + hrsString + " " + mins + " " + minsString+" ";
    }

    /**
     * Maps a logical attribute name to its table and column, and reports whether any row already
     * holds attrValue there. An attribute name not in the map gives false without touching the
     * database.
     */
    public Boolean checkUniqueValueExists(String attrName, String attrValue) throws Exception {
        HashMap tableMap = new HashMap();
        tableMap.put("ProjectRoleName", new String[]{"ProjectRoles", "ROLENAME"});
        tableMap.put("TaskType", new String[]{"TaskTypeDefinition", "TASKTYPENAME"});
        tableMap.put("ProjectType", new String[]{"ProjectTypeDefinition", "PROJECTTYPENAME"});
        tableMap.put("ProjectCode", new String[]{"ProjectDetails", "PROJECTCODE"});
        tableMap.put("ProjectStatus", new String[]{"ProjectStatus", "STATUSNAME"});
        tableMap.put("SolutionTopicName", new String[]{"KB_Topics", "TOPICNAME"});

        if (tableMap.get(attrName) != null) {
            String[] tableDetails = (String[]) tableMap.get(attrName);
            SelectQuery sql = new SelectQueryImpl(new Table(tableDetails[0]));
            sql.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
            sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), attrValue, QueryConstants.EQUAL, false));

            DataObject dob = DataAccessUtil.getInstance().get(sql);

            // The table shows up in the result only when at least one row matched, so
            // containsTable stands in for a row count.
            if (dob.containsTable(tableDetails[0])) {
                return true;
            }
        }
        return false;
    }

    // ----------------For Getting Comments---------------------------------

    public Map getEntityComments(Object entityId, String module) throws Exception {
        // Returns a map whose "CommentDetails" list starts with a header [module, entityId]. After
        // it, each comment becomes [commentId, owner display name, formatted created time, comment
        // text]. For tasks, "NotifiedDetails" is read from the same DataObject.
        Map returnMap = new HashMap();
        List nodeList = new ArrayList();
        String[] tableDet = getEntityCommentsTable_Details(module);
        DataObject dob = getEntityCommentsDOB(entityId, module);

        if (dob.containsTable(tableDet[0])) {
            Iterator itr = dob.getRows(tableDet[0]);
            while (itr.hasNext()) {
                ArrayList node = new ArrayList();
                Row row = (Row) itr.next();
                // Owner names go through getDispUserName, so each new owner can cost one name
                // lookup. Owners already in the name cache cost nothing.
                node.add((Long) row.get("COMMENTID"));
                node.add(getDispUserName((Long) row.get("COMMENTOWNER")));
                node.add(getDispTimeFromLong((Long) row.get("CREATEDTIME")));
                node.add(row.get("COMMENT").toString()); //comment
                nodeList.add(node);
            }
        }

        // The header is inserted at index 0 after the loop, so it comes first even when there are
        // no comments.
        ArrayList baseNode = new ArrayList();
        baseNode.add(module);
        baseNode.add(entityId);
        nodeList.add(0, baseNode);

        returnMap.put("CommentDetails", nodeList);

        if ("task".equals(module)) {
            returnMap.put("NotifiedDetails", TaskCommentUtil.getInstance().getNotifiedDetailsMap(dob));
        }
        return returnMap;
    }

    /**
     * Loads every comment row for one entity, sorted on CREATEDTIME (sort flag false).
     * getEntityComments keeps this order.
     */
    public DataObject getEntityCommentsDOB(Object entityID, String module) throws Exception {
        String[] tableDet = getEntityCommentsTable_Details(module);
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDet[0]));
        sql.addSelectColumn(Column.getColumn(tableDet[0], "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn(tableDet[0], "CREATEDTIME"), false));
        sql.setCriteria(new Criteria(Column.getColumn(tableDet[0], tableDet[1]), entityID, QueryConstants.EQUAL));
        // Only task comments get the notification join. That is why getEntityComments can read
        // notified details from this DataObject only for tasks.
        if ("task".equals(module)) {
            TaskCommentUtil.getInstance().addNotifiedDetailsJoin(sql);
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns null without writing anything when the comment is null. Otherwise it stores the
     * escaped text with the current user as owner and returns the new comment id.
     */
    public Long addEnityComments(String module, Long entityid, String comment) throws Exception {
        if (comment == null) {
            return null;
        }

        String[] tableDet = getEntityCommentsTable_Details(module);
        Row commentRow = new Row(tableDet[0]);

        // tableDet[1] is the entity's foreign-key column, such as TASKID for task comments.
        commentRow.set(tableDet[1], entityid);
        // Order matters. Angle brackets are escaped before newlines become "<br>", so the inserted
        // tag survives as markup. For example, "a<b\r\nc" is stored as "a&lt;b<br>c".
        comment = StringUtil.getInstance().replaceSomeString(comment, "<", "&lt;");
        comment = StringUtil.getInstance().replaceSomeString(comment, ">", "&gt;");
        comment = StringUtil.getInstance().replaceSomeString(comment, "\n", "<br>");
        // Carriage returns are dropped after newlines become "<br>", so a Windows "\r\n" gives one
        // break, not a break plus a stray character.
        comment = StringUtil.getInstance().replaceSomeString(comment, "\r", "");
        commentRow.set("COMMENT", comment);
        // Owner and created time are set on the server side, so callers can't choose them.
        commentRow.set("COMMENTOWNER", HdServiceDeskUtil.getInstance().getUserId());
        commentRow.set("CREATEDTIME", System.currentTimeMillis());

        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        dob.addRow(commentRow);
        // The DataObject returned by add is read back because it carries the stored row with its
        // generated COMMENTID.
        dob = ResourcesUtil.getInstance().add(dob);
        commentRow = dob.getFirstRow(tableDet[0]);
        if (commentRow != null) {
            return (Long) commentRow.get(tableDet[2]);
        }
        return null;
    }

    /**
     * Changes only the COMMENT text of the comment with this id. Owner and created time stay as
     * they were.
     */
    public void updateEnityComments(String module, Long commentid, String comment) throws Exception {
        String[] tableDet = getEntityCommentsTable_Details(module);
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDet[0]));
        sql.addSelectColumn(Column.getColumn(tableDet[0], "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableDet[0], "COMMENTID"), commentid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        // Applies the same escaping, in the same order, as addEnityComments, so edited and new
        // comments are stored in one form.
        comment = StringUtil.getInstance().replaceSomeString(comment, "<", "&lt;");
        comment = StringUtil.getInstance().replaceSomeString(comment, ">", "&gt;");
        comment = StringUtil.getInstance().replaceSomeString(comment, "\n", "<br>");
        comment = StringUtil.getInstance().replaceSomeString(comment, "\r", "");
        // Sets COMMENT on the fetched row, and the update then saves the whole DataObject.
        dob.set(tableDet[0], "COMMENT", comment);
        ResourcesUtil.getInstance().update(dob);
    }

    /**
     * Deletes by COMMENTID in the module's comment table, without loading the row first. Any
     * failure is logged and then rethrown to the caller.
     */
    public void deleteEntityComment(String module, Long commentid) throws Exception {
        try {
            String[] tableDet = getEntityCommentsTable_Details(module);
            Criteria crit = new Criteria(Column.getColumn(tableDet[0], "COMMENTID"), commentid, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Deleting Comment" + e);
            throw e;
        }
    }

    /**
     * returns the associated table details for the entity and its comments
     *
     * @param module : module name
     * @return :
     * tableDet[0] -> name of the comment table
     * tableDet[1] -> name of the entity id column in comment table
     * tableDet[2] -> comment id column name
     * @throws Exception
     */
    private String[] getEntityCommentsTable_Details(String module) throws Exception {
        // Only the lowercase keys task, project and milestone are known, and any other module
        // gives null. getComment and getRecentComment use their own capitalised entity names
        // instead.
        HashMap map = new HashMap();
        map.put("task", new String[]{"TaskComments", "TASKID", "COMMENTID"});
        map.put("project", new String[]{"ProjectComments", "PROJECTID", "COMMENTID"});
        map.put("milestone", new String[]{"MileStoneComments", "MILESTONEID", "COMMENTID"});

        return (String[]) map.get(module);
    }

    /**
     * <pre>
     * This method is used to calculate the difference between two dates.
     * if the difference is at least one minute it is considered as time left
     * if it is at least one minute negative it is a delay, and the value is wrapped in the delay css class.
     * </pre>
     *
     * @param start
     * @param end
     * @return
     * @throws Exception
     */
    public String[] constructDayDiffStr(Long start, Long end, Boolean isClosed, HttpServletRequest request) throws Exception {
        // The bundle is built before the input check, so a request is needed even when both times
        // are missing.
        SDResourceBundle bnd = new SDResourceBundle(request);
        String[] diffArr = new String[2]; //stores day diff in [0] and late / left string in [1] 
        String diffString = "<span class='listview-dateinfo'>";
        String key = ""; //stores key for the string late / left

        // When either time is null or 0, the array comes back with both entries null.
        if (start != null && start != 0 && end != null && end != 0) {
            // Java division truncates toward zero, so a gap of -90 minutes gives days 0, hours -1
            // and minutes -30. A gap of -3000 minutes gives days -2.
            Long timeDiff = (start - end) / 60000; //the diff value in minutes
            Long days = timeDiff / (60 * 24);
            Long hours = (timeDiff / 60) % 24;
            Long minutes = timeDiff % 60;

            //Delayed
            if (timeDiff <= -1) {
                // Any gap of a minute or more in the negative direction swaps in the delay span
                // class.
                diffString = "<span class='listview-dateinfo-delay'>";
                //In days
                if (days<0) {
                    // A delay of a full day or more shows whole days only. With days -2 the text
                    // is "2 days" and the hours are dropped.
                    if (Math.abs(days) > 1) {
                        diffString += Math.abs(days) + " " + bnd.getString("sdp.projects.daydiff.days");
                    } else {
                        diffString += Math.abs(days) + " " + bnd.getString("sdp.projects.daydiff.day");
                    }
                } else {
                    // Under a day, hours and minutes are shown instead. For example, -90 minutes
                    // becomes " 1 hour 30 minutes".
                    diffString += constructHrsMinsDiffStr(hours, minutes, bnd);
                }

                // isClosed picks the wording, "late" for closed items and "passed" for open ones.
                if (isClosed) {
                    key = bnd.getString("sdp.projects.daydiff.late");
                } else {
                    key = bnd.getString("sdp.projects.daydiff.passed");
                }
            } else if (timeDiff >= 1) {
                // A positive gap reads as "before" for closed items and "left" for open ones.
                if (isClosed) {
                    key = bnd.getString("sdp.projects.daydiff.before");
                } else {
                    key = bnd.getString("sdp.projects.daydiff.left");
                }
                // Exactly one day, such as 1500 minutes (days 1), takes the singular day key.
                if (days>0) {
                    if (Math.abs(days) > 1) {
                        diffString += days + " " + bnd.getString("sdp.projects.daydiff.days");
                    } else {
                        diffString += days + " " + bnd.getString("sdp.projects.daydiff.day");
                    }
                } else {
                    diffString += constructHrsMinsDiffStr(hours, minutes, bnd);
                }
            } else {
                // A gap under one minute either way counts as on time for closed items and today
                // for open ones.
                if (isClosed) {
                    diffString += bnd.getString("sdp.projects.daydiff.ontime");
                } else {
                    diffString += bnd.getString("sdp.projects.daydiff.today");
                }
                // A non-breaking space fills the label slot so the page still has something to
                // render.
                key = "&nbsp;";
            }
            diffArr[0] = diffString + " </span>";
            diffArr[1] = key;
            return diffArr;
        }
        return diffArr;
    }

    /**
     * Takes signed hours and minutes and shows their absolute values. The hours part appears only
     * when non-zero, and the minutes part always appears.
     */
    public String constructHrsMinsDiffStr(Long hours, Long minutes, SDResourceBundle bnd) throws Exception {
        String diffString = "";
        if (hours > 0 || hours < 0) {
            if (Math.abs(hours) > 1) {
                diffString += " " + Math.abs(hours) + " " + bnd.getString("sdp.projects.daydiff.hours");
            } else {
                diffString += " " + Math.abs(hours) + " " + bnd.getString("sdp.projects.daydiff.hour");
            }
        }
        // An absolute value of 0 or 1 takes the singular minute key. Each piece starts with a
        // space.
        if (Math.abs(minutes) > 1) {
            diffString += " " + Math.abs(minutes) + " " + bnd.getString("sdp.projects.daydiff.minutes");
        } else {
            diffString += " " + Math.abs(minutes) + " " + bnd.getString("sdp.projects.daydiff.minute");
        }
        return diffString;
    }

    /**
     * Keeps length - 1 characters and appends "..". For example, "abcdef" with length 4 gives
     * "abc..".
     */
    public String trimStrLength(String str, int length) throws Exception {
        if (str != null && str.length() > length) {
            return str.substring(0, length - 1) + "..";
        }
        return str;
    }

    /**
     * Joins the configured scheme and web address, so any port or path comes from getSDWebUrl.
     */
    public String getBaseServerURL() throws Exception {
        return HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl();
    }

    /**
     * "MileStone" and "Task" choose their comment tables, and every other entity value reads
     * ProjectComments. Returns "" when no row has this id.
     */
    public String getComment(Long commentid, String entity) throws Exception {

        String tbname = "ProjectComments";
        if ("MileStone".equals(entity)) {
            tbname = "MileStoneComments";
        } else if ("Task".equals(entity)) {
            tbname = "TaskComments";
        }
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENT"));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENTID"));
        sql.setCriteria(new Criteria(Column.getColumn(tbname, "COMMENTID"), commentid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows(tbname);
        if (iter.hasNext()) {
            Row row = (Row) iter.next();
            return row.get("COMMENT") + "";
        }

        return "";
    }

    /**
     * Maps the entity to its comment table and id column the same way getComment does, and returns
     * "" when the entity has no comments.
     */
    public String getRecentComment(String entity, Long entityid) throws Exception {
        String tbname = "ProjectComments";
        String idColumnName = "PROJECTID";
        if ("MileStone".equals(entity)) {
            tbname = "MileStoneComments";
            idColumnName = "MILESTONEID";
        } else if ("Task".equals(entity)) {
            tbname = "TaskComments";
            idColumnName = "TASKID";
        }

        SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENT"));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENTID"));
        sql.addSortColumn(new SortColumn(Column.getColumn(tbname, "CREATEDTIME"), false));
        // Only one row is wanted, and it is taken from the CREATEDTIME sort set just above.
        sql.setRange(new Range(0, 1));
        sql.setCriteria(new Criteria(Column.getColumn(tbname, idColumnName), entityid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable(tbname)) {
            Row row = dob.getFirstRow(tbname);
            if (row != null) {
                return row.get("COMMENT") + "";
            }
        }
        return "";
    }

    /**
     * Returns Boolean Value which informs whether user is allowed to see cost per hour of user
     *
     * @param techID - ID of technician
     * @return
     */
    private boolean getTechAllowedToViewCost(Long techID) throws Exception {
        // A null id gives false without touching the cache or the database.
        if (techID == null) {
            return false;
        }
        LRUMap userMap = (LRUMap) SDCacheUtil.getFromCache("ALLOWEDTOVIEWCOST");
        if (userMap != null) {
            synchronized (userMap) {
                if (userMap.get(techID) != null) {
                    // The cached value is turned into a string and parsed again, so anything but
                    // "true" (in any case) reads as false.
                    return Boolean.valueOf(userMap.get(techID) + "");
                }
            }
        }
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "ALLOWEDTOVIEWCOST"));
        sql.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), techID, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("SDUser")) {
            Boolean isAllowed = Boolean.valueOf(dob.getFirstValue("SDUser", "ALLOWEDTOVIEWCOST") + "");
            // When the cache is missing, a new 200-entry map is created. It is added to
            // SDCacheUtil again after each miss, listed against SDUser.
            if (userMap == null) {
                userMap = new LRUMap(200);
            }
            synchronized (userMap) {
                userMap.put(techID, isAllowed);
            }
            List tableNames = new ArrayList();
            tableNames.add("SDUser");
            SDCacheUtil.addToCache("ALLOWEDTOVIEWCOST", userMap, tableNames);
            return isAllowed;
        }

        // A user with no SDUser row gets false, and that result is not cached, so the next call
        // queries again.
        return false;
    }

    /**
     * Returns Boolean Value which informs whether user is allowed to see cost per hour of user
     *
     * @return
     */
    public boolean isAllowedToViewCostPerHour() throws Exception {
        // Permission is always judged for the logged-in user.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
        if (!isRequester) { // Requester should not be allowed to view cost per hour of a tech
            return getTechAllowedToViewCost(userID);
        } else {
            return false;
        }
    }

    /**
     * <pre>
     * This method rewrites the inline image URLs in the description column of the entity
     * and updates the row in the DB.
     * </pre>
     *
     * @param dob - DataObject of the entity which contains the column which contains inline images
     * @param formObj - Variable contains module details
     */
    public void updateImageURLInDOB(DataObject dob, SDPBaseForm formObj) throws Exception {
        // Rewrites inline-image URLs in the entity's description column and saves the change. It
        // does nothing when the module has no description table or the DataObject lacks that
        // table.
        String module = formObj.getMOD_IND();
        String subModule = formObj.getSubModule();

        String[] tableDetails = getDescriptionTableDetails(module, subModule);
        if (tableDetails != null && dob.containsTable(tableDetails[0])) {
            Row row = dob.getRow(tableDetails[0]);
            Object entityid = row.get(tableDetails[1]);
            // For a sub-module, the id passed on is the parent's id, not the row's own id.
            if (!"".equals(subModule)) {
                entityid = getParentModuleEntityID(formObj, subModule);
            }
            // An empty or null description is left alone, and nothing is written back.
            if (row.get(tableDetails[2]) != null && !"".equals(row.get(tableDetails[2]).toString())) {
                // formObj.getSubModule() is read after getParentModuleEntityID may have appended
                // "_<milestoneid>", so the rewrite sees the extended name.
                String desc = ServiceDeskUtil.getInstance().updateImageURLInData(row.get(tableDetails[2]).toString(), entityid, formObj.getInlineImages(), module, formObj.getSubModule(), formObj.getRealPath());
                row.set(tableDetails[2], desc);
                dob.updateRow(row);
                ResourcesUtil.getInstance().update(dob);
            }
        }
    }

    /**
     * Only modules whose name starts with "milestone" are handled, and formObj must then be a
     * MileStoneForm. Any other module gives null and leaves the form unchanged.
     */
    public Object getParentModuleEntityID(SDPBaseForm formObj, String module) throws Exception {
        Object entityid = null;
        if (module.indexOf("milestone") == 0) {
            entityid = ((MileStoneForm) formObj).getProjectid();
            // As a side effect, the form's sub-module is changed to "<subModule>_<milestoneid>",
            // so calling this twice appends the id twice.
            formObj.setSubModule(formObj.getSubModule() + "_" + ((MileStoneForm) formObj).getMilestoneid());
        }
        return entityid;
    }

    /**
     * The sub-module decides the table whenever it is non-empty, and the module is used otherwise.
     * Keys are case-sensitive, so "Solution" matches but "solution" does not.
     */
    private String[] getDescriptionTableDetails(String module, String subModule) throws Exception {
        Hashtable<String, String[]> moduleToTableHash = new Hashtable<String, String[]>();
        moduleToTableHash.put("project", new String[]{"ProjectDescription", "PROJECTID", "DESCRIPTION"});
        moduleToTableHash.put("milestone", new String[]{"MileStoneDescription", "MILESTONEID", "DESCRIPTION"});
        moduleToTableHash.put("Solution", new String[]{"Solution", "SOLUTIONID", "DESCRIPTION"});

        String[] tableDetails = null;
        if (!"".equals(subModule)) {
            tableDetails = moduleToTableHash.get(subModule);
        } else {
            tableDetails = moduleToTableHash.get(module);
        }
        return tableDetails;
    }

    /**
     * This method used to delete all inline images files in the description fields
     *
     * @param module
     * @param entityid
     * @param subModule
     * @throws Exception
     */
    public void deleteDescriptionInlineImages(String module, String entityid, String subModule) throws Exception {

        // The path is rootDir/inlineimages/<module>/<entityid>/, plus <subModule>/ when one is
        // given.
        String basePath = SDDataManager.getInstance().getRootDir() + File.separator + "inlineimages";
        String filePath = basePath + File.separator + module + File.separator + entityid + File.separator;
        if (subModule != null && !"".equals(subModule)) {
            filePath += subModule + File.separator;
        }

        File directory = new File(filePath);
        // If module, entityid or subModule (for example with "..") resolves to a folder outside
        // inlineimages, the method returns without deleting anything.
        if (!isInsideDirectory(new File(basePath), directory)) {
            return;
        }
        // Contents are removed first because a directory can be deleted only once it is empty. A
        // plain file at this path is deleted directly.
        if (directory.exists()) {
            if (directory.isDirectory()) {
                deleteDirectoryContents(directory);
            }
            directory.delete();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
     * separator to the base.
     */
    private boolean isInsideDirectory(File baseDir, File target) throws IOException {
        // The added separator means a sibling folder such as inlineimages2 doesn't pass the prefix
        // test. The base folder itself doesn't pass either.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Walks depth-first, emptying each subdirectory before deleting it, and leaves the given
     * directory in place.
     */
    public void deleteDirectoryContents(File directory) throws Exception {
        File[] files = directory.listFiles();
        for (File file: files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
    }

    
     /**
      * Returns 23:59:59.000 today in the current user's time zone. For example, a user in
      * UTC+05:30 gets the instant that reads 23:59:59 on the local clock.
      */
     public Long getEndOfCurrentDay() throws Exception{
        Long accountId = ServiceDeskUtil.getInstance().getUserId();
        String timeZoneCode = ResourcesUtil.getUserTimeZone(accountId);

        // A missing zone, or one stored as the text "null", falls back to the server's default
        // zone.
        if (timeZoneCode == null || "null".equals(timeZoneCode)) {
            TimeZone defaultTime = TimeZone.getDefault();
            timeZoneCode = defaultTime.getID();
        }
        TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stamp);
        // Milliseconds are set to 0, so the result is one second short of midnight, not one
        // millisecond short.
        gC.set(Calendar.HOUR_OF_DAY, 23);
        gC.set(Calendar.MINUTE, 59);
        gC.set(Calendar.SECOND, 59);
        gC.set(Calendar.MILLISECOND, 0);
        return gC.getTimeInMillis();
    }
    

    /**
     * Builds a calendar in the user's zone, falling back to the server zone the same way
     * getEndOfCurrentDay does. A null timestamp leaves the calendar at the current time.
     */
    public GregorianCalendar getTimeZoneCalendarForTime(Long timeStamp) throws Exception {
        Long accountId = ServiceDeskUtil.getInstance().getUserId();
        String timeZoneCode = ResourcesUtil.getUserTimeZone(accountId);

        if (timeZoneCode == null || "null".equals(timeZoneCode)) {
            TimeZone defaultTime = TimeZone.getDefault();
            timeZoneCode = defaultTime.getID();
        }
        TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stamp);

        if (timeStamp != null) {
            gC.setTimeInMillis(timeStamp);
        }
        return gC;
    }
    
    public Long getStartOfTimeZoneDay(Long timeStamp) throws Exception {
        
        GregorianCalendar gC = getTimeZoneCalendarForTime(timeStamp);
        gC.set(Calendar.HOUR_OF_DAY, 23);
        gC.set(Calendar.MINUTE, 59);
        gC.set(Calendar.SECOND, 59);
        gC.set(Calendar.MILLISECOND, 0);
        return gC.getTimeInMillis();
    }
    
    /**
     * Compares year, month and day of month in the user's zone. For example, 23:30 and 00:30 the
     * next local day differ even though only an hour apart, and a null argument stands for now.
     */
    public Boolean checkForSameDay(Long timeStamp1,Long timeStamp2) throws Exception{
        GregorianCalendar cal1 = getTimeZoneCalendarForTime(timeStamp1);
        GregorianCalendar cal2 = getTimeZoneCalendarForTime(timeStamp2);
        if(cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) &&
            cal1.get(Calendar.MONTH)==cal2.get(Calendar.MONTH)&&
            cal1.get(Calendar.DATE)==cal2.get(Calendar.DATE)){
            return true;
        }
        return false;
    }
    /**
     * <pre>
     * Sets next and previous navigation details in to the request object.
     * this details will be used build navigation info in to the suitble view page.
     * </pre>
     * @param req
     * @param entityType
     * @param idValue
     * @throws Exception 
     */
    public void setNavigationDetailsInRequest(HttpServletRequest req, String entityType, Long idValue) throws Exception{
        // Tasks are the default, and any unrecognised entity type is handled as a task.
        String navURL = "/TaskDefAction.do?SUBREQUEST=true&submitaction=viewTask&from="+req.getParameter("from");
        String idColumnName = "TASKID";
        if("project".equals(entityType)){
            navURL = "/ProjectAction.do?submitaction=ViewProject";
            idColumnName = "projectid";
        }else if("milestone".equals(entityType)){
            navURL = "/MileStoneAction.do?submitaction=ViewMileStone&projectid="+req.getParameter("projectid");
            idColumnName = "milestoneid";
        }else if("solution".equals(entityType)){
            navURL = "/AddSolution.do?submitaction=viewsolution";
            // With no logged-in user, solutions use the /sd view path.
            if(ServiceDeskUtil.getInstance().getUserId()==null){
                navURL = "/sd/AddSolution.sd?submitaction=viewsolution"; 
            } 
            idColumnName = "solutionID";
        }
        
        // Reads the list that addEntityIDsToSession stored under the same name, such as
        // "TASKID_LIST". It is null when no list was stored.
        ArrayList list = (ArrayList) req.getSession().getAttribute(idColumnName+"_LIST");
        req.getSession().getId();
        
        HashMap navDetailsMap = new HashMap();
        navDetailsMap.put("LIST",list);
        navDetailsMap.put("URL",navURL);
        navDetailsMap.put("PARAM",idColumnName);
        navDetailsMap.put("ID",idValue);
        // The view reads LIST, URL, PARAM and ID from NAV_DETAILS to build next and previous links
        // around idValue.
        req.setAttribute("NAV_DETAILS",navDetailsMap);
    }
    
    /**
     * <pre>
     * Add entity ids to a list kept in the request and session, used for Next/Previous links.
     * </pre>
     * 
     * @param request
     * @param idsList
     * @param idValue
     * @throws Exception 
     */
    public void addEntityIDsToSession(HttpServletRequest request ,String idsList, Long idValue) throws Exception{
        // The same list object is stored in the request and the session, so later adds in this
        // request also show through the session. The first add in a new request replaces the
        // session's older list.
        ArrayList entityIdsList = (ArrayList) request.getAttribute(idsList);
        if(entityIdsList==null){
            entityIdsList = new ArrayList();
            request.setAttribute(idsList,entityIdsList);
            request.getSession().setAttribute(idsList,entityIdsList);
        }
        entityIdsList.add(idValue);
    }
    
    /**
     * Returns the status ids that count as completed, for tasks when statusType is "tasks" and for
     * project statuses otherwise.
     */
    public ArrayList getCompletedStatusIDs(String statusType) throws Exception{
        ArrayList returnArray = new ArrayList();
        String statusTableName = "tasks".equals(statusType)?"StatusDefinition":"ProjectStatus";
        
        DataObject statusDataObject = null;
        if("tasks".equals(statusType)){
            statusDataObject = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        }else{
            statusDataObject = ProjectConfigUtil.getInstance().getProjectStatusDo();
        }
        
        Criteria completedCriteria = null;
        if("tasks".equals(statusType)){
            // When the task completion setting is "closed", only the Closed status counts, and the
            // status rows are not scanned.
            String closeAsCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("TaskCompletionStatus","Task");
            if(closeAsCompleted!=null && "closed".equals(closeAsCompleted)){
                returnArray.add(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
                return returnArray;
            }
            // Otherwise a task status counts as completed when ISPENDING is false. Project
            // statuses count when ISCOMPLETED is true.
            completedCriteria = new Criteria(Column.getColumn(statusTableName, "ISPENDING"), false, QueryConstants.EQUAL);
        }else{
            completedCriteria = new Criteria(Column.getColumn(statusTableName, "ISCOMPLETED"), true, QueryConstants.EQUAL);
        }
        
        // Filters rows from the already loaded status DataObject with the criteria, rather than
        // running a new query.
        Iterator statusIter = statusDataObject.getRows(statusTableName,completedCriteria);
        while(statusIter.hasNext()){
            Row row = (Row) statusIter.next();
            returnArray.add(row.get("STATUSID"));
        }
        return returnArray;
    }
    /**
     * Returns the LOGIN_ID for this login name. If several rows match, the last one read wins, and
     * any error is logged with null returned, not thrown.
     */
    public Long getLoginId(String userName) {
        Long loginId = null;
        logger.log(Level.INFO, "Find the login id for username  :  " + userName);
        try {            
            SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
            sql.addSelectColumn(new Column("AaaLogin", "*"));            
            Criteria c = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
            sql.setCriteria(c);
            DataObject login_Do = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
            logger.log(Level.INFO, " AALOGIN DO " + login_Do);
            Iterator it = login_Do.getRows("AaaLogin");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                loginId = (Long) r.get("LOGIN_ID");                
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DataAccessException while trying to get login id for this user" + e);
        }
        return loginId;
    }

    /**
     * Entity names are case-sensitive. "Solutions" gets an empty form, and any unknown entity gets
     * null.
     */
    public SDPBaseForm getAttachmentEntityForm(Long entityID, String entity) throws Exception{
        if("Task".equals(entity)){
            return TaskUtils.getInstance().getTaskDetails(entityID);
        }else if("Project".equals(entity)){
            return ProjectUtil.getInstance().getProjectDetails(entityID);
        }else if("MileStone".equals(entity)){
            return MileStoneUtil.getInstance().getMileStoneDetails(entityID);
        }else if("Solutions".equals(entity)){
           return new SDPBaseForm();
        }
        return null;
    }
    
    /**
     * Scans task types in map order, ignoring case, and returns the first id whose name matches,
     * or null if none does.
     */
    public Long getTaskTypeID(String taskTypeName) throws Exception {

        Map<Long, String> taskTypeMap = ProjectConfigUtil.getInstance().getTaskTypes(false);
        Long taskTypeID = null;

        for (Map.Entry entry : taskTypeMap.entrySet()) {
            if (taskTypeName.equalsIgnoreCase((String) entry.getValue())) {
                taskTypeID = (Long) entry.getKey();
                break;
            }
        }

        return taskTypeID;
    }

    public Long getStatusID(String statusName) throws Exception {
        Hashtable statusID_NameHash = WorkOrderUtil.getInstance().statusDefinition(null, false);
        // "onhold" becomes "on hold" so the shorter API spelling matches the stored name.
        if("onhold".equals(statusName)){
            statusName = "on hold";
        }
        if (statusID_NameHash != null && statusID_NameHash.size() > 0) {
            Enumeration statusEnum = statusID_NameHash.keys();
            while (statusEnum.hasMoreElements()) {
                Object key = statusEnum.nextElement();
                // Matching ignores case. Hashtable enumeration order is unspecified, so if two
                // statuses differ only in case, either id may be returned.
                if (key != null && (statusID_NameHash.get(key).toString()).equalsIgnoreCase(statusName)) {
                    return (Long) key;
                }
            }
        }
        return null;
    }
    
     /**
      * Scans group names ignoring case and returns the first matching id, or null.
      */
     public Long groupToID(String group) throws Exception {
        Map<Long, String> map = WorkOrderUtil.getInstance().groupDefinition();
        Long strKey = null;
        for (Map.Entry entry : map.entrySet()) {
            if (group.equalsIgnoreCase((String) entry.getValue())) {
                strKey = (Long) entry.getKey();
                break;
            }
        }
        return strKey;
    }
    
    /**
     * Turns an API value into the id stored for a reference field. A date becomes a long, and
     * names are looked up per type. Unknown types give null.
     */
    public Long getReferEntityID(String value, String type) throws Exception{
        if(type.equals("date")){
           return new Long(APIUtil.getInstance().convertDateToLong(value));
        }else if("Helpdesk_Status".equals(type)){
            return getStatusID(value);
        }else if("Helpdesk_Priority".equals(type)){
            return (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().priorityDefinition(),value);
        }else if("Helpdesk_User".equals(type)){
            return ServiceDeskUtil.getInstance().getUserID(value);
        }else if("Helpdesk_TaskType".equals(type)){
            return getTaskTypeID(value);
        }else if("Support_Group".equals(type)){
            return groupToID(value);
        }
        return null;
    }
    /**
     * Does the reverse of getReferEntityID for display. A null id or an unknown type gives "-",
     * and dates are not handled here.
     */
    public String getReferEntityDisplayName(Long idValue, String referEntityType) throws Exception{
        if(idValue==null){
            return "-";
        }else if("Helpdesk_Status".equals(referEntityType)){
            return getDispStatusName(idValue);
        }else if("Helpdesk_Priority".equals(referEntityType)){
            return getDispPriorityName(idValue);
        }else if("Helpdesk_TaskType".equals(referEntityType)){
            return getDispTasktypeName(idValue);
        }else if("Helpdesk_User".equals(referEntityType)){
            return getDispUserName(idValue);
        }else if("Support_Group".equals(referEntityType)){
            return getDispGroupName(idValue);
        }
        return "-";
    }
    /**
     * Turns each map entry into {"id": key text, "name": value text}, in the map's iteration
     * order. A null map gives an empty array.
     */
    private JSONArray restructureAllowedValuesJson(Map allowedValuesMap) throws Exception{
        JSONArray returnArray = new JSONArray();
        if(allowedValuesMap==null){
            return returnArray;
        }
        Iterator iter = allowedValuesMap.keySet().iterator();
        while(iter.hasNext()){
            Object id = iter.next();
            String name = allowedValuesMap.get(id).toString();
            JSONObject subJson = new JSONObject();
            subJson.put("id", id.toString());
            subJson.put("name", name);
            returnArray.put(subJson);
        }
        return returnArray;
    }
    /**
     * Builds the allowed-value list for a reference field type, and returns null for unknown
     * types. Status and priority tables are copied into a HashMap before conversion.
     */
    public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
        if ("Helpdesk_Status".equals(referEntityType)) {
            return restructureAllowedValuesJson(new HashMap(WorkOrderUtil.getInstance().statusDefinition(null, false)));
        } else if ("Helpdesk_Priority".equals(referEntityType)) {
            return restructureAllowedValuesJson(new HashMap(WorkOrderUtil.getInstance().priorityDefinition(null, false)));
        } else if ("Helpdesk_TaskType".equals(referEntityType)) {
            return restructureAllowedValuesJson(ProjectConfigUtil.getInstance().getTaskTypes(false));
        } else if ("Helpdesk_User".equals(referEntityType)) {
            return restructureAllowedValuesJson(getUserAllowedValues((SDPAPIForm) (Object) apiForm));
        } else if ("Support_Group".equals(referEntityType)) {
            return restructureAllowedValuesJson(getGroupAllowedValues((SDPAPIForm) (Object) apiForm));
        } 

        return null;
    }
    /**
     * Task and worklog API modules have their own technician scopes. Any other module gets the
     * general technician list from getTaskUserList.
     */
    private Map getUserAllowedValues(SDPAPIForm apiForm) throws Exception{
        if("tasks".equals(apiForm.getApiModule())){
            return TaskScopeUtils.getInstance().getTaskGroupTechAllowedValues(apiForm, false);
        }else if("worklog".equals(apiForm.getApiModule())){
             return WorkLogUtil.getInstance().getWorkLogTechAllowedValues(apiForm);
        }else{
          return getTaskUserList("general",null);
        }
    }
    /**
     * Task API modules get groups from the task scope helper with its flag set to true. Every
     * other module gets all group definitions.
     */
    private Map getGroupAllowedValues(SDPAPIForm apiForm) throws Exception{
        if("tasks".equals(apiForm.getApiModule())){
            return TaskScopeUtils.getInstance().getTaskGroupTechAllowedValues(apiForm, true);
        }else{
            return new HashMap(WorkOrderUtil.getInstance().groupDefinition());
        }
    }
}
