/*
 * Shared helpers for the service desk's project, milestone, task and change screens: they turn ids
 * into display names or small JSON objects, read per-user settings such as hourly cost and time
 * zone, and store, list and delete entity comments. Most lookups go through the ServiceDeskUtil,
 * HdServiceDeskUtil, WorkOrderUtil and ProjectConfigUtil singletons, or through a SelectQueryImpl
 * run by DataAccessUtil, and two cache regions hold user costs and cost-view rights. Inline images
 * in descriptions are handled in steps: parseDescStringForInlineImage collects image names and
 * sets the form's module fields, updateImageURLInDOB then reads those fields to pick the
 * description table, and updateImageURLInData copies template images and rewrites their URLs.
 * Callers get the shared instance through getInstance, while the JSON converters near the end are
 * static.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.tasks.TaskCommentUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.comment.util.CommentUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.project_template.form.MilestoneTemplateForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());
    /**
     * Both this field and messageUtil are set together on the first getInstance call, so
     * messageUtil stays null until then.
     */
    private static CommonUtil commonUtil = null;
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
            messageUtil = new MessageUtil();
        }
        return commonUtil;
    }

    public String getCostUnit() throws Exception {
        return ServiceDeskUtil.getInstance().getDefaultCurrency();
    }

    /**
     * Returns user id to hourly cost for the given ids. It reads the USERCOSTS LRU cache first and
     * runs a single IN query on SDUser only for the ids the cache lacked. Ids with no SDUser row
     * are absent from the result, and a null or empty list returns null rather than an empty map.
     * Example: for ids [5, 9] with 5 cached, only 9 is queried and the map holds both.
     */
    public HashMap getUserCostMap(ArrayList techArray) throws Exception {
        if (techArray != null && techArray.size() > 0) {
            HashMap returnHash = new HashMap();
            ArrayList techArrayNotInCache = new ArrayList();
            for (int i = 0; i < techArray.size(); i++) {
                // Elements must be Long; any other type fails this cast.
                Long techIdL = (Long) techArray.get(i);
                Object object = SDCacheUtil.getFromLRUCache("USERCOSTS", techIdL);
                if (object != null) {
                    returnHash.put(techIdL, (Double) object);
                } else {
                    techArrayNotInCache.add(techIdL);
                }
            }
            if (techArrayNotInCache != null && techArrayNotInCache.size() > 0) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
                sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sql.addSelectColumn(Column.getColumn("SDUser", "COSTPERHOUR"));
                sql.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), techArrayNotInCache.toArray(), QueryConstants.IN));

                DataObject dob = DataAccessUtil.getInstance().get(sql);
                if (dob.containsTable("SDUser")) {
                    List tableNames = new ArrayList();
                    tableNames.add("SDUser");
                    HashMap tempHash = new HashMap();
                    Iterator itr = dob.getRows("SDUser");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long techID = (Long) row.get("USERID");
                        Double cost = (Double) row.get("COSTPERHOUR");
                        tempHash.put(techID, cost);

                        // Each fetched cost is cached under its user id and tied to the SDUser
                        // table name, so the next call for the same id skips the query.
                        SDCacheUtil.addToLRUCache("USERCOSTS", techID, cost, tableNames);
                    }
                    returnHash.putAll(tempHash);
                }
            }
            return returnHash;
        }
        return null;
    }

    /**
     * Picks whose costs to return by module. A null module means the technicians of the current
     * user's sites, or all technicians when the user has no site list. Project, milestone and
     * gantt mean the members of project entityId. Any other value means the technicians of site
     * entityId.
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
            usersList = PermissionUtil.getInstance().getProjectMembers(entityId, null);
        } else {
            Map tempMap = ServiceDeskUtil.getInstance().getTechniciansForSite(entityId);
            usersList = new ArrayList(tempMap.keySet());
        }

        return getUserCostMap(usersList);
    }

    /**
     * Same module split as getUserCostDetails, but keyed on "general" instead of null. The result
     * maps user id to first name through getUsertMap, so inactive users other than user 1 drop
     * out.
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

            // A user who holds ViewAssociatedTasks on the project gets a list with only their own
            // id; everyone else gets all project members.
            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", scopeID, null, null)) {
                usersList = new ArrayList();
                usersList.add(ServiceDeskUtil.getInstance().getUserId());
            } else {
                usersList = PermissionUtil.getInstance().getProjectMembers(scopeID, null);
            }

        } else {
            // A site id of 0 is passed on as null, the same as no site.
            if (scopeID != null && scopeID == 0) {
                scopeID = null;
            }
            Map tempMap = ServiceDeskUtil.getInstance().getTechniciansForSite(scopeID);
            usersList = new ArrayList(tempMap.keySet());
        }
        return getUsertMap(usersList);
    }

    /**
     * Builds user id to first name from each user's cached SDUser and AaaUser rows. A null list
     * returns null and an empty list returns an empty map. Elements must be Long.
     */
    public HashMap getUsertMap(ArrayList userList) throws Exception {
        if (userList == null) {
            return null;
        }
        HashMap returnMap = new HashMap();
        Iterator itr = userList.iterator();
        while (itr.hasNext()) {
            Long userId = (Long) itr.next();
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            Row userRow = userDO.getRow("SDUser");
            Row aaaRow = userDO.getRow("AaaUser");
            String status = (String) userRow.get("STATUS");
            String name = (String) aaaRow.get("FIRST_NAME");
            // user 1 is always listed, others only when active
            if (userId.longValue() == 1L || "Active".equalsIgnoreCase(status)) {
                returnMap.put(userId, name);
            } else {
                continue;
            }
        }
        return returnMap;
    }

    /**
     * A null id shows as "-"; any other id goes to ServiceDeskUtil for the name.
     */
    public String getDispUserName(Long userid) throws Exception {
        if (userid == null) {
            return "-";
        }
        String name = ServiceDeskUtil.getInstance().getUserName(userid);
        return name;
    }

    /**
     * The display getters from here on share one pattern: a null id gives "-", otherwise the id is
     * looked up in a map from the owning util, and an id missing from that map gives null.
     */
    public String getDispStatusName(Long statusid) throws Exception {
        if (statusid == null) {
            return "-";
        }
        Map map = WorkOrderUtil.getInstance().getStatusID_NameHash(true);
        return (String) map.get(statusid);
    }

    public String getDispGroupName(Long groupid) throws Exception {
        if (groupid == null) {
            return "-";
        }
        Map map = WorkOrderUtil.getInstance().groupDefinition();
        return (String) map.get(groupid);
    }

    public String getDispTasktypeName(Long tasktypeid) throws Exception {
        if (tasktypeid == null) {
            return "-";
        }
        Map map = ProjectConfigUtil.getInstance().getTaskTypes(true);
        return (String) map.get(tasktypeid);
    }

    public String getDispPorjectStatus(Long statusid) throws Exception {
        if (statusid == null) {
            return "-";
        }
        Map map = ProjectConfigUtil.getInstance().getProjectStatus(true);
        return (String) map.get(statusid);
    }

    /**
     * Returns {id, name} with the id as a string, or null when the id is null or is not a known
     * project status, so callers must null-check.
     */
    public JSONObject getProjectStatus(Long statusid) throws Exception {
        JSONObject statusObj = null;
        if (statusid != null) {
            Map map = ProjectConfigUtil.getInstance().getProjectStatus(true);
            if (map.containsKey(statusid)) {
                statusObj = new JSONObject();
                statusObj.put("id", statusid.toString());
                statusObj.put("name", (String) map.get(statusid));
            }
        }
        return statusObj;
    }

    public String getDispProjecttypeName(Long projecttypeid) throws Exception {
        if (projecttypeid == null) {
            return "-";
        }
        Map map = ProjectConfigUtil.getInstance().getProjectTypes(true);
        return (String) map.get(projecttypeid);
    }

    public String getDispPriorityName(Long priorityid) throws Exception {
        if (priorityid == null) {
            return "-";
        }
        Map map = WorkOrderUtil.getInstance().priorityDefinition(null, true);
        return (String) map.get(priorityid);
    }

    /**
     * Names come only from the current user's sites, so a site outside them resolves to null. A
     * user with no site list (access to all sites) gets the name among all active sites.
     */
    public String getDispSite(Long siteId) throws Exception {
        if (siteId != null) {
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
            if (sites == null) {
                sites = HdServiceDeskUtil.getInstance().getAllActiveSites();
            }
            return (String) sites.get(siteId);
        } else {
            return "-";
        }
    }

    /**
     * The id is always set for a non-null siteId; the name is looked up only among the current
     * user's sites, or among all active sites when the user has no site list.
     */
    public JSONObject getSite(Long siteId) throws Exception {
        JSONObject siteObj = null;
        if (siteId != null) {
            siteObj = new JSONObject();
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
            if (sites == null) {
                sites = HdServiceDeskUtil.getInstance().getAllActiveSites();
            }

            siteObj.put("id", siteId.toString());
            siteObj.put("name", (String) sites.get(siteId));
        }
        return siteObj;
    }

    /**
     * Formats the time for the current user through SDUtil and passes "-" as the fallback text.
     */
    public String getDispTimeFromLong(Long time) throws Exception {
        return SDUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
    }

    /**
     * Date counterpart of getDispTimeFromLong, with the same "-" fallback and a trailing true flag
     * passed to SDUtil.
     */
    public String getDispDateFromLong(Long time) throws Exception {

        return SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-", true);
    }

    public JSONObject getDispDateAsJsonFromLong(Long time) throws Exception {

        JSONObject dateObj = null;
        SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-", true);

        return dateObj;
    }

    /**
     * Splits milliseconds into whole hours and the leftover whole minutes, dropping seconds.
     * Labels come from the request's resource bundle, or stay "Hrs"/"Mins" when there is no
     * request. Example: 5,400,000 ms gives 1 hour and 30 minutes, written "1 Hrs 30 Mins " with a
     * trailing space. A null time returns the fixed text "0 Hrs 0 Mins", whatever the bundle
     * holds.
     */
    public String getHrs_MinsFromMillis(Long time, HttpServletRequest request) throws Exception {
        String hrsString = "Hrs";
        String minsString = "Mins";

        if (request != null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            hrsString = bnd.getString("sdp.common.hrs");
            minsString = bnd.getString("sdp.common.mins");
        }

        if (time == null) {
            return "0 Hrs 0 Mins";
        }
        // An hour is 3,600,000 ms; the remainder below an hour is then divided by 60,000 ms to get
        // minutes.
        Long hrs = (time / (60 * 60 * 1000));
        Long mins = (time % (60 * 60 * 1000)) / (60 * 1000);
        return hrs + " "+hrsString+" " + mins + " "+minsString+" ";
    }

    /**
     * Same split as getHrs_MinsFromMillis, returned as {hours, minutes} with both values as
     * strings. A null time returns null instead of zeros.
     */
    public JSONObject getHrs_MinsAsJsonFromMillis(Long time, HttpServletRequest request) throws Exception {
        JSONObject timeObj = null;
        if (time != null) {
            timeObj = new JSONObject();
            Long hrs = (time / (60 * 60 * 1000));
            Long mins = (time % (60 * 60 * 1000)) / (60 * 1000);
            timeObj.put("minutes", mins.toString());
            timeObj.put("hours", hrs.toString());
        }
        return timeObj;
    }

    /**
     * Escapes the text for HTML and turns line breaks into <br /> before handing it to
     * CommentUtil, then returns what CommentUtil returns.
     */
    public Long addEnityComments(String module, Long entityid, String comment) throws Exception {
        try {
            if (null != comment) {
                // & is escaped first so the & inside the later &lt; and &gt; is not escaped again;
                // "a<b" becomes "a&lt;b". \r\n is tried before \n, so a Windows line break becomes
                // a single <br />. A lone \r is kept.
                comment = comment.replaceAll("&", "&amp;");
                comment = comment.replaceAll("<", "&lt;");
                comment = comment.replaceAll(">", "&gt;");
                comment = comment.replaceAll("(\r\n|\n)", "<br />");
            }
            return CommentUtil.getInstance().addEntityComments(module, entityid, comment);
        } catch (Exception e) {
            return CommentUtil.getInstance().addEntityComments(module, entityid, comment);
        }
    }

    /**
     * Loads the comment row by COMMENTID from the module's comment table, sets COMMENT and saves
     * the whole DataObject. The text is stored as given, without the escaping that
     * addEnityComments applies. module must be task, project or milestone.
     */
    public void updateEnityComments(String module, Long commentid, String comment) throws Exception {
        String[] tableDet = getEntityCommentsTable_Details(module);
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDet[0]));
        sql.addSelectColumn(Column.getColumn(tableDet[0], "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableDet[0], "COMMENTID"), commentid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        dob.set(tableDet[0], "COMMENT", comment);
        ResourcesUtil.getInstance().update(dob);
    }

    /**
     * Any failure, including an unknown module, is logged and rethrown.
     */
    public void deleteEntityComment(String module, Long commentid) throws Exception {
        try {
            String[] tableDet = getEntityCommentsTable_Details(module);
            Criteria crit = new Criteria(Column.getColumn(tableDet[0], "COMMENTID"), commentid, QueryConstants.EQUAL);
            // The delete uses the criteria alone, so every row with this comment id in that table
            // is removed.
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Error Occuered While Deleting Comment" + e);
            throw e;
        }
    }

    /**
     * The comments of a task, project or milestone, newest first, under "CommentDetails": a header node
     * [module, entity id] and one node a comment [comment id, its owner's name, its time, its text]; a task's
     * also name whom each comment was sent to ("NotifiedDetails").
     */
    public Map getEntityComments(Object entityId, String module) throws Exception {
        Map returnMap = new HashMap();
        List nodeList = new ArrayList();
        String[] tableDet = getEntityCommentsTable_Details(module);
        DataObject dob = getEntityCommentsDOB(entityId, module);
        // When a module or entity has no comments, the table is left out of the DataObject, and
        // the list then holds only the header node.
        if (dob.containsTable(tableDet[0])) {
            Iterator itr = dob.getRows(tableDet[0]);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ArrayList node = new ArrayList();
                node.add((Long) row.get("COMMENTID"));
                node.add(getDispUserName((Long) row.get("COMMENTOWNER")));
                node.add(getDispTimeFromLong((Long) row.get("CREATEDTIME")));
                node.add(String.valueOf(row.get("COMMENT")));
                nodeList.add(node);
            }
        }
        ArrayList baseNode = new ArrayList();
        baseNode.add(module);
        baseNode.add(entityId);
        // The header goes in at index 0 after the loop, so callers read element 0 as [module,
        // entity id] and the comments from index 1 on.
        nodeList.add(0, baseNode);
        returnMap.put("CommentDetails", nodeList);
        if ("task".equals(module)) {
            // The same DataObject is passed on, so the notified details come from the join that
            // getEntityCommentsDOB added for tasks.
            returnMap.put("NotifiedDetails", TaskCommentUtil.getInstance().getNotifiedDetailsMap(dob));
        }
        return returnMap;
    }

    /** The comment rows of the entity, newest first (a task's with whom each was sent to). */
    public DataObject getEntityCommentsDOB(Object entityID, String module) throws Exception {
        String[] tableDet = getEntityCommentsTable_Details(module);
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDet[0]));
        sql.addSelectColumn(Column.getColumn(tableDet[0], "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn(tableDet[0], "CREATEDTIME"), false));
        sql.setCriteria(new Criteria(Column.getColumn(tableDet[0], tableDet[1]), entityID, QueryConstants.EQUAL));
        if ("task".equals(module)) {
            TaskCommentUtil.getInstance().addNotifiedDetailsJoin(sql);
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Maps a lowercase module name to {comment table, entity id column, comment id column}. Any
     * other name, including capitalised ones such as "Task", returns null, and the callers then
     * throw a NullPointerException on the first array access.
     */
    private String[] getEntityCommentsTable_Details(String module) throws Exception {
        HashMap map = new HashMap();
        map.put("task", new String[]{"TaskToComment", "TASKID", "COMMENTID"});
        map.put("project", new String[]{"ProjectToComment", "PROJECTID", "COMMENTID"});
        map.put("milestone", new String[]{"MilestoneToComment", "MILESTONEID", "COMMENTID"});
        return (String[]) map.get(module);
    }

    /**
     * Returns {span HTML, suffix label}. timeDiff is start minus end in whole minutes, truncated
     * toward zero. A negative value uses the delay span with late/passed. A positive value uses
     * left/before. Under one minute either way gives ontime/today with "&nbsp;". Example: -90
     * minutes gives days 0, hours -1, minutes -30, rendered as 1 with the singular hour label and
     * 30 with the plural minutes label. Days become nonzero only at 1440 minutes or more. If
     * either time is null or 0, both elements stay null. isClosed must be non-null when both times
     * are set.
     */
    public String[] constructDayDiffStr(Long start, Long end, Boolean isClosed, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String[] diffArr = new String[2];
        String diffString = "<span class='listview-dateinfo'>";      
        String key = "";
        if (start != null && start != 0 && end != null && end != 0) 
        {
            // Integer division truncates toward zero. A difference of 59,999 ms gives 0 and lands
            // in the on-time branch, while -60,000 ms gives -1.
            Long timeDiff = (start - end) / (1000 * 60);
            // days, hours and minutes keep the sign of timeDiff because Java's / and % truncate
            // toward zero; for 3,000 minutes that is days 2, hours 2, minutes 0.
            Long days = timeDiff / (24 * 60);
            Long hours = (timeDiff / 60) % 24;
            Long minutes = (timeDiff % 60);
            if (timeDiff <= -1) {
                diffString = "<span class='listview-dateinfo-delay'>";
                // Once a whole day has passed, only the day count is shown, so -3,000 minutes
                // reads as 2 days and the extra hours are dropped. Under a day, the hours and
                // minutes are shown instead.
                if (days < 0) {
                    if ((Math.abs(days)) > 1) {
                        diffString = diffString + (Math.abs(days)) + " " + bnd.getString("sdp.projects.daydiff.days");
                    } else {
                        diffString = diffString + (Math.abs(days)) + " " + bnd.getString("sdp.projects.daydiff.day");
                    }
                } else {
                    diffString = diffString + constructHrsMinsDiffStr(hours, minutes, bnd);
                }
                if (isClosed) {
                    key = bnd.getString("sdp.projects.daydiff.late");
                } else {
                    key = bnd.getString("sdp.projects.daydiff.passed");
                }
            } else if (timeDiff >= 1) {
                if (isClosed) {
                    key = bnd.getString("sdp.projects.daydiff.before");
                } else {
                    key = bnd.getString("sdp.projects.daydiff.left");
                }
                // days is positive here, so the abs call changes nothing; 1,440 to 2,879 minutes
                // read as 1 with the singular day label.
                if (days > 0) {
                    if ((Math.abs(days)) > 1) {
                        diffString = diffString + (days) + " " + bnd.getString("sdp.projects.daydiff.days");
                    } else {
                        diffString = diffString + (days) + " " + bnd.getString("sdp.projects.daydiff.day");
                    }
                } else {
                    diffString = diffString + constructHrsMinsDiffStr(hours, minutes, bnd);
                }
            } else {
                // Reached only when timeDiff is 0, that is, when the two times are less than one
                // minute apart in either direction.
                if (isClosed) {
                    diffString = diffString + bnd.getString("sdp.projects.daydiff.ontime");
                } else {
                    diffString = diffString + bnd.getString("sdp.projects.daydiff.today");
                }
                key = "&nbsp;";
            }

            // The closing tag is added once for all three branches. diffArr[1] carries the late,
            // passed, before or left label, or a non-breaking space.
            diffArr[0] = diffString + " </span>";
            diffArr[1] = key;
        }
        return diffArr;
    }

    /**
     * The hour part is left out when hours is 0, minutes always appear, and signs are dropped with
     * Math.abs. Labels are singular for 0 or 1 and plural above 1, so hours 0 and minutes 0 give "
     * 0" plus the singular minute label. Each part begins with a space, so the result follows the
     * opening span with a space.
     */
    public String constructHrsMinsDiffStr(Long hours, Long minutes, SDResourceBundle bnd) throws Exception {
        String diffString = "";
        if (hours > 0 || hours < 0) {
            if ((Math.abs(hours)) > 1) {
                diffString = diffString + " " + (Math.abs(hours)) + " " + bnd.getString("sdp.projects.daydiff.hours");
            } else {
                diffString = diffString + " " + (Math.abs(hours)) + " " + bnd.getString("sdp.projects.daydiff.hour");
            }
        }
        if ((Math.abs(minutes)) > 1) {
            diffString = diffString + " " + (Math.abs(minutes)) + " " + bnd.getString("sdp.projects.daydiff.minutes");
        } else {
            diffString = diffString + " " + (Math.abs(minutes)) + " " + bnd.getString("sdp.projects.daydiff.minute");
        }

        return diffString;
    }

    /**
     * Strings longer than length are cut to length-1 characters plus "..", so the result is one
     * character longer than length: "abcdefghijkl" with length 10 becomes "abcdefghi..", 11
     * characters. With length 0 and a non-empty string, substring gets -1 and throws. Null or
     * short strings come back unchanged.
     */
    public String trimStrLength(String str, int length) throws Exception {
        if (str != null && str.length() > (length)) {
            return str.substring(0, (length - 1)) + "..";
        } else {
            return str;
        }

    }

    /**
     * Scheme and web URL are joined with "://"; no trailing slash is added here.
     */
    public String getBaseServerURL() throws Exception {
        return HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl();

    }

    /**
     * Entity names here are capitalised ("MileStone", "Task"), unlike the lowercase module keys
     * above, and any other value, including null, reads ProjectToComment. Returns "" when no row
     * matches. A null COMMENT becomes the text "null" through string concatenation.
     */
    public String getComment(Long commentid, String entity) throws Exception {
        String tbname = "ProjectToComment";
        if ("MileStone".equals(entity)) {
            tbname = "MilestoneToComment";
        } else if ("Task".equals(entity)) {
            tbname = "TaskToComment";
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
        } else {
            return "";
        }
    }

    /**
     * Sorting by CREATEDTIME descending with a range of one row fetches only the newest comment.
     * Entity naming and the "" fallback are the same as in getComment.
     */
    public String getRecentComment(String entity, Long entityid) throws Exception {
        String tbname = "ProjectToComment";
        String idColumnName = "PROJECTID";

        if ("MileStone".equals(entity)) {
            tbname = "MilestoneToComment";
            idColumnName = "MILESTONEID";
        } else if ("Task".equals(entity)) {
            tbname = "TaskToComment";
            idColumnName = "TASKID";
        }

        SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENT"));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENTID"));
        sql.addSortColumn(new SortColumn(Column.getColumn(tbname, "CREATEDTIME"), false));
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
     * Reads SDUser.ALLOWEDTOVIEWCOST for the user and caches the answer per user in the
     * ALLOWEDTOVIEWCOST region. The value comes from Boolean.valueOf on its text form, so only a
     * value that prints as "true" (in any case) grants access, and a null column counts as false.
     * A null id returns false without a query.
     */
    private boolean getTechAllowedToViewCost(Long techID) throws Exception {
        if (techID == null) {
            return false;
        }
        Boolean isAllowedToViewCost = (Boolean) SDCacheUtil.getFromLRUCache("ALLOWEDTOVIEWCOST", techID);
        if (isAllowedToViewCost == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
            sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sql.addSelectColumn(Column.getColumn("SDUser", "ALLOWEDTOVIEWCOST"));
            sql.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), techID, QueryConstants.EQUAL));

            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("SDUser")) {
                isAllowedToViewCost = Boolean.valueOf(dob.getFirstValue("SDUser", "ALLOWEDTOVIEWCOST") + "");
                List tableNames = new ArrayList();
                tableNames.add("SDUser");

                SDCacheUtil.addToCache("ALLOWEDTOVIEWCOST", techID, isAllowedToViewCost, tableNames);
            }
        }
        return isAllowedToViewCost;
    }

    /**
     * Requesters are refused without a lookup; only non-requesters reach the per-user flag.
     */
    public boolean isAllowedToViewCostPerHour() throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
        if (isRequester == false) {
            return getTechAllowedToViewCost(userID);
        } else {
            return false;
        }
    }

    /**
     * Delegates with isFromTemplate false, so image URLs are rewritten by ServiceDeskUtil rather
     * than copied from a template.
     */
    public void updateImageURLInDOB(DataObject dob, SDPBaseForm formObj) throws Exception {
        updateImageURLInDOB(dob, formObj, false);
    }

    /**
     * Expects the form's MOD_IND and subModule as parseDescStringForInlineImage sets them;
     * subModule must be non-null, with "" meaning none. The description table comes from
     * getDescriptionTableDetails. Nothing is written when that table is missing from dob or when
     * the description is null or empty.
     */
    public void updateImageURLInDOB(DataObject dob, SDPBaseForm formObj, Boolean isFromTemplate) throws Exception {
        String module = formObj.getMOD_IND();
        String subModule = formObj.getSubModule();
        String[] tableDetails = getDescriptionTableDetails(module, subModule);
        if (tableDetails != null && dob.containsTable(tableDetails[0])) {
            Row row = dob.getRow(tableDetails[0]);
            Object entityid = row.get(tableDetails[1]);
            // For a sub-module the images belong to the parent entity, so the id becomes the
            // parent's. This call also appends "_<child id>" to the form's subModule, which is why
            // formObj.getSubModule() is read again below instead of the local subModule.
            if (!"".equals(subModule)) {
                entityid = getParentModuleEntityID(formObj, subModule);
            }

            if (row.get(tableDetails[2]) != null && !"".equals(row.get(tableDetails[2]).toString())) {
                String desc = "";
                // Normal saves let ServiceDeskUtil rewrite the URLs using the form's inline image
                // names and real path; template-based saves copy the images through
                // updateImageURLInData.
                if (!isFromTemplate) {
                    desc = ServiceDeskUtil.getInstance().updateImageURLInData(row.get(tableDetails[2]).toString(), entityid, formObj.getInlineImages(), module, formObj.getSubModule(), formObj.getRealPath());
                } else {
                    desc = updateImageURLInData(row.get(tableDetails[2]).toString(), entityid.toString(), module, formObj.getSubModule());
                }
                // The rewritten text goes back into the same row, and the whole DataObject is
                // saved through ResourcesUtil.
                row.set(tableDetails[2], desc);
                dob.updateRow(row);
                ResourcesUtil.getInstance().update(dob);
            }
        }
    }

    /**
     * Only two cases set a parent. Modules starting with "milestone" give the project id and turn
     * subModule "milestone" into, for milestone 7, "milestone_7"; "MilestoneTemplate" gives the
     * project template id in the same way. The first test is case-sensitive, so the two never both
     * match. formObj must be the matching form type for the cast. Any other module returns null
     * and leaves subModule as it was.
     */
    public Object getParentModuleEntityID(SDPBaseForm formObj, String module) throws Exception {
        Object entityid = null;
        if (module.indexOf("milestone") == 0) {
            entityid = ((MileStoneForm) formObj).getProjectid();
            formObj.setSubModule(formObj.getSubModule() + "_" + ((MileStoneForm) formObj).getMilestoneid());
        }
        if ("MilestoneTemplate".equals(module)) {
            entityid = ((MilestoneTemplateForm) formObj).getProjectTemplateID();
            formObj.setSubModule(formObj.getSubModule() + "_" + ((MilestoneTemplateForm) formObj).getMilestoneTemplateID());
        }
        return entityid;
    }


    /**
     * Maps a module to {description table, id column, description column}. A non-empty subModule
     * wins over module, so a milestone under module "project" uses MileStoneDescription. Unknown
     * names return null, which updateImageURLInDOB treats as nothing to do. subModule must be
     * non-null.
     */
    private String[] getDescriptionTableDetails(String module, String subModule) throws Exception {
        Hashtable<String, String[]> moduleToTableHash = new Hashtable<String, String[]>();
        moduleToTableHash.put("project", new String[]{"ProjectDescription", "PROJECTID", "DESCRIPTION"});
        moduleToTableHash.put("milestone", new String[]{"MileStoneDescription", "MILESTONEID", "DESCRIPTION"});
        moduleToTableHash.put("Solution", new String[]{"Solution", "SOLUTIONID", "DESCRIPTION"});
        moduleToTableHash.put("ProjectTemplate", new String[]{"ProjectTemplate", "PROJECTTEMPLATEID", "DESCRIPTION"});
        moduleToTableHash.put("MilestoneTemplate", new String[]{"MilestoneTemplate", "MILESTONETEMPLATEID", "DESCRIPTION"});
        String[] tableDetails = null;
        if (!"".equals(subModule)) {
            tableDetails = moduleToTableHash.get(subModule);
        } else {
            tableDetails = moduleToTableHash.get(module);
        }
        return tableDetails;
    }

    /**
     * Removes the folder root/inlineimages/<module>/<entityid>/ with everything in it, or only its
     * <subModule> subfolder when a sub-module is given. Nothing happens when the folder does not
     * exist.
     */
    public void deleteDescriptionInlineImages(String module, String entityid, String subModule) throws Exception {
        String filePath = SDDataManager.getInstance().getRootDir() + "inlineimages" + File.separator + module + File.separator + entityid + File.separator;
        if (subModule != null && !"".equals(subModule)) {
            filePath = filePath + subModule + File.separator;
        }


        File directory = new File(filePath);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                deleteDirectoryContents(directory);
            }
            // The directory is emptied first because File.delete does not remove a non-empty
            // directory.
            directory.delete();
        }
    }

    /**
     * Works depth-first: each subdirectory is emptied before its own delete, for the same reason.
     * Failed deletes are not reported. directory must be a readable directory, since listFiles
     * returns null otherwise and the loop would throw.
     */
    public void deleteDirectoryContents(File directory) throws Exception {
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
    }

    /**
     * The current user's time zone code goes through TimeZone.getTimeZone, which falls back to GMT
     * for an unknown code. The result is 23:59:59.000 of today in that zone, in epoch
     * milliseconds.
     */
    public Long getEndOfCurrentDay() throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
        TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stamp);
        gC.set(Calendar.HOUR_OF_DAY, 23);
        gC.set(Calendar.MINUTE, 59);
        gC.set(Calendar.SECOND, 59);
        gC.set(Calendar.MILLISECOND, 0);
        return gC.getTimeInMillis();
    }

    /**
     * Returns a calendar in the user's zone set to timeStamp, or to now when timeStamp is null;
     * the date helpers below build on it.
     */
    public GregorianCalendar getTimeZoneCalendarForTime(Long timeStamp) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
        TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stamp);
        if (timeStamp != null) {
            gC.setTimeInMillis(timeStamp);
        }
        return gC;
    }

    /**
     * Returns 23:59:59.000 of the day that holds timeStamp in the user's zone, the same time of
     * day that getEndOfCurrentDay sets; a null timeStamp means today.
     */
    public Long getStartOfTimeZoneDay(Long timeStamp) throws Exception {
        GregorianCalendar gC = getTimeZoneCalendarForTime(timeStamp);
        gC.set(Calendar.HOUR_OF_DAY, 23);
        gC.set(Calendar.MINUTE, 59);
        gC.set(Calendar.SECOND, 59);
        gC.set(Calendar.MILLISECOND, 0);
        return gC.getTimeInMillis();
    }

    /**
     * Compares year, month and day of month in the user's zone, so two instants can fall on the
     * same day for one user and on different days for another. A null argument stands for now.
     */
    public Boolean checkForSameDay(Long timeStamp1, Long timeStamp2) throws Exception {
        GregorianCalendar cal1 = getTimeZoneCalendarForTime(timeStamp1);
        GregorianCalendar cal2 = getTimeZoneCalendarForTime(timeStamp2);
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE)) {
            return true;
        }
        return false;
    }

    /**
     * Puts NAV_DETAILS in the request: the list of ids saved in the session under "<param>_LIST",
     * the view URL for the entity type, the parameter name that URL takes, and the current id.
     * Unknown types fall back to the task view with TASKID. Example: a project uses the session
     * attribute "projectid_LIST".
     */
    public void setNavigationDetailsInRequest(HttpServletRequest req, String entityType, Long idValue) throws Exception {
        // The from parameter is URL-encoded before it goes into the task URL.
        String navURL = "/TaskDefAction.do?SUBREQUEST=true&submitaction=viewTask&from=" + XSSEncoder.getInstance().encodeURL(req.getParameter("from"));
        String idColumnName = "TASKID";
        if ("project".equals(entityType)) {
            navURL = "/ProjectAction.do?submitaction=ViewProject";
            idColumnName = "projectid";
        } else if ("milestone".equals(entityType)) {
            String projectid = req.getParameter("projectid");
            // parsed as Long so only a numeric id reaches the URL
            navURL = "/MileStoneAction.do?submitaction=ViewMileStone&projectid=" + (projectid != null ? Long.valueOf(projectid) : projectid);
            idColumnName = "milestoneid";
        } else if ("solution".equals(entityType)) {
            navURL = "/AddSolution.do?submitaction=viewsolution";
            // A request with no logged-in user id gets the /sd solution page instead.
            if (ServiceDeskUtil.getInstance().getUserId() == null) {
                navURL = "/sd/AddSolution.sd?submitaction=viewsolution";
            }
            idColumnName = "solutionID";
        } else if ("accounts".equals(entityType)) {
            navURL = "/ViewCIDetails.do?fromAccTab=true";
            idColumnName = "ciId";
        }
        // The list is whatever addEntityIDsToSession stored under this name, or null when nothing
        // was stored.
        ArrayList list = (ArrayList) req.getSession().getAttribute(idColumnName + "_LIST");
        req.getSession().getId();
        HashMap navDetailsMap = new HashMap();
        navDetailsMap.put("LIST", list);
        navDetailsMap.put("URL", navURL);
        navDetailsMap.put("PARAM", idColumnName);
        navDetailsMap.put("ID", idValue);
        req.setAttribute("NAV_DETAILS", navDetailsMap);
    }

    /**
     * Collects ids in one list per request. The first call in a request creates the list and
     * stores the same object in both the request and the session, so later adds in that request
     * also show in the session. The next request starts a new list and replaces the session's.
     * Example: adding 4 and 8 under "projectid_LIST" leaves [4, 8] for
     * setNavigationDetailsInRequest.
     */
    public void addEntityIDsToSession(HttpServletRequest request, String idsList, Long idValue) throws Exception {
        ArrayList entityIdsList = (ArrayList) request.getAttribute(idsList);
        if (entityIdsList == null) {
            entityIdsList = new ArrayList();
            request.setAttribute(idsList, entityIdsList);
            request.getSession().setAttribute(idsList, entityIdsList);
        }
        entityIdsList.add(idValue);
    }

    /**
     * For "tasks", when the TaskCompletionStatus setting is "closed", only the Closed status id
     * counts; otherwise every status with ISPENDING false does. Any other statusType reads project
     * statuses with ISCOMPLETED true. Rows are filtered from the status DataObject in memory, with
     * no new query.
     */
    public ArrayList getCompletedStatusIDs(String statusType) throws Exception {
        ArrayList returnArray = new ArrayList();
        String statusTableName = "tasks".equals(statusType) ? "StatusDefinition" : "ProjectStatus";
        DataObject statusDataObject = "tasks".equals(statusType) ? HdServiceDeskUtil.getInstance().getStatusDefinitionDO() : ProjectConfigUtil.getInstance().getProjectStatusDo();
        Criteria completedCriteria = null;
        if ("tasks".equals(statusType)) {
            String closeAsCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("TaskCompletionStatus", "Task");
            if (closeAsCompleted != null && ("closed".equals(closeAsCompleted))) {
                returnArray.add(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
                return returnArray;
            } else {
                completedCriteria = new Criteria(Column.getColumn(statusTableName, "ISPENDING"), false, QueryConstants.EQUAL);
            }
        } else {
            completedCriteria = new Criteria(Column.getColumn(statusTableName, "ISCOMPLETED"), true, QueryConstants.EQUAL);
        }
        Iterator statusIter = statusDataObject.getRows(statusTableName, completedCriteria);
        while (statusIter.hasNext()) {
            Row row = (Row) statusIter.next();
            returnArray.add(row.get("STATUSID"));
        }
        return returnArray;
    }

    /**
     * Looks up AaaLogin by NAME; if several rows match, the last one read wins. Any exception is
     * logged and null is returned, the same as when nothing matches.
     */
    public Long getLoginId(String userName) {
        Long loginId = null;
        logger.log(Level.INFO, "Find the login id for username  :  " + userName);
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
            sql.addSelectColumn(new Column("AaaLogin", "*"));
            Criteria c = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
            sql.setCriteria(c);
            DataObject login_Do = ResourcesUtil.getInstance().get(sql);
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
     * Loads the form of a Task, Project, MileStone or Solutions entity by id; other names return
     * null. Only ServiceDeskException is caught and turned into null; other exceptions reach the
     * caller.
     */
    public SDPBaseForm getAttachmentEntityForm(Long entityID, String entity) throws Exception {
        try {
            if ("Task".equals(entity)) {
                return TaskUtils.getInstance().getTaskDetails(entityID);
            } else if ("Project".equals(entity)) {
                return ProjectUtil.getInstance().getProjectDetails(entityID);
            } else if ("MileStone".equals(entity)) {
                return MileStoneUtil.getInstance().getMileStoneDetails(entityID);
            } else if ("Solutions".equals(entity)) {
                return SolutionUtil.getInstance().getSolutionDetails(entityID);
            }
        } catch (ServiceDeskException sde) {
            logger.log(Level.INFO, "Cannot get attachment entity form for entity ---> " + entity + " and entityid ---> " + entityID + ". Message ---> " + sde.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Copies entries into a JSONObject and removes each one from the passed map through the
     * iterator, so the caller's map is empty afterwards. Keys must be Strings. A null or empty map
     * returns null, not an empty object.
     */
    public JSONObject getHashMapAsJson(HashMap map) throws Exception {
        JSONObject jsonObj = null;
        if (map != null && !map.isEmpty()) {
            jsonObj = new JSONObject();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                jsonObj.put((String) pair.getKey(), pair.getValue());
                it.remove();
            }
        }
        return jsonObj;
    }

    /**
     * Elements are added in list order. A null or empty list returns null, not an empty array.
     */
    public JSONArray getListAsJson(List list) throws Exception {
        JSONArray jsonArr = null;
        if (list != null && !list.isEmpty()) {
            jsonArr = new JSONArray();
            for (Object elem : list) {
                jsonArr.put(elem);
            }
        }
        return jsonArr;
    }

    /**
     * Acts only when the DataObject carries update actions and its first tablename row has
     * ISDELETED true. In that case, every Rule_WOStates row whose columnname equals that row's id
     * gets columnname set to null. dobj must be a WritableDataObject. Any exception, including a
     * failed cast or a null ISDELETED, is logged at INFO and not thrown.
     */
    public void resetRuleWoStates(DataObject dobj, String tablename, String columnname) {

        try {
            WritableDataObject wDobj = (WritableDataObject) dobj;
            HashMap<String, String> updateMap = wDobj.getActionsFor("update");
            if (updateMap != null) {
                Boolean isDeleted = (Boolean) dobj.getFirstValue(tablename, "ISDELETED");
                if (isDeleted) {
                    Long id = (Long) dobj.getFirstValue(tablename, columnname);
                    UpdateQueryImpl sql = new UpdateQueryImpl("Rule_WOStates");
                    Criteria cri = new Criteria(Column.getColumn("Rule_WOStates", columnname), id, QueryConstants.EQUAL);
                    sql.setCriteria(cri);
                    sql.setUpdateColumn(columnname, null);
                    ResourcesUtil.getInstance().update(sql);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while resetting Rule_WoStates", e);
        }
    }

    /**
     * Recursively turns a JSONObject into a HashMap, converting nested values through getAsValue;
     * the map is sized to the key count.
     */
    public static HashMap getJsonAsHashMap(JSONObject jsonObject) {
        HashMap returnMap = new HashMap(jsonObject.length());
        Iterator<String> itr = jsonObject.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = jsonObject.opt(key);
            Object newValue = getAsValue(value);

            returnMap.put(key, newValue);
        }
        return returnMap;
    }

    /**
     * Recursive list counterpart of getJsonAsHashMap that keeps element order.
     */
    public static ArrayList getJsonAsArrayList(JSONArray jsonArray) {

        ArrayList returnArray = new ArrayList(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.opt(i);
            Object newValue = getAsValue(value);

            returnArray.add(newValue);
        }
        return returnArray;
    }

    /**
     * Converts one JSON value. JSONObject.NULL and null become null, and nested objects and arrays
     * become HashMap and ArrayList. Maps, Collections and arrays are first wrapped in org.json
     * types and then converted. Integer widens to Long, so numbers read from JSON compare equal to
     * Long ids. Other values pass through unchanged.
     */
    private static Object getAsValue(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        } else if (value instanceof JSONObject) {
            return getJsonAsHashMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return getJsonAsArrayList((JSONArray) value);
        } else if (value instanceof Map) {
            JSONObject tempJSONObject = new JSONObject(value);
            return getJsonAsHashMap(tempJSONObject);
        } else if (value instanceof Collection || value.getClass().isArray()) {
            try {
                JSONArray tempJSONArray = new JSONArray(value);
                return getJsonAsArrayList(tempJSONArray);
            } catch (JSONException je) {
                // A collection or array that the JSONArray constructor rejects becomes null rather
                // than failing the whole conversion.
                je.printStackTrace();
                return null;
            }
        } else if (value instanceof Integer) {
            return new Long((Integer) value);
        } else {
            return value;
        }
    }

    /**
     * Collects the file names of inline images in a description and sets the form's module fields
     * for updateImageURLInDOB. Only URLs whose first path segment is "inline" ("inline_tmp" when
     * isMSPLicense is true) are kept: "/inline/x/pic.png" splits to ["", "inline", "x",
     * "pic.png"], so index 1 is that segment and the last element is the file name. Returns
     * without touching the form when no URL is found.
     */
    public void parseDescStringForInlineImage(SDPBaseForm formObj, String desc, String module) {
        ArrayList<String> urlList = getImageUrlList(desc);
        if (urlList.isEmpty()) {
            return;
        }
        ArrayList<String> tempImages = new ArrayList<String>();
        try {
            String path = "inline";
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                path = "inline_tmp";
            }
            for (int i = 0; i < urlList.size(); i++) {
                String[] imageInfo = urlList.get(i).split("/");
                if (path.equals(imageInfo[1])) { //No I18N
                    tempImages.add(imageInfo[imageInfo.length - 1]);
                }
            }

            // A milestone becomes module "project" with sub-module "milestone", and
            // MilestoneTemplate becomes "ProjectTemplate" with sub-module "MilestoneTemplate";
            // other modules set only MOD_IND.
            String parentModule = getParentModule(module);
            if (parentModule != null) {
                formObj.setMOD_IND(parentModule);
                formObj.setSubModule(module);
            } else {
                formObj.setMOD_IND(module);
            }

            formObj.setInlineImages(tempImages.toArray(new String[tempImages.size()]));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in parsing description string for Inline image"); //No I18N
            e.printStackTrace();
        }
    }

    /**
     * Scans for URLs that start with "/inline" ("/inline_tmp" when isMSPLicense is true) and end
     * before the next double quote. Each pass cuts data just after the URL found, so the loop
     * keeps moving forward. Example: a tag with src="/inline/a/b.png" yields "/inline/a/b.png" and
     * leaves data starting at the closing quote. The loop runs only while both "img src" and the
     * path occur after index 0. Errors are logged, and the URLs found so far are returned.
     */
    private ArrayList<String> getImageUrlList(String data) {
        ArrayList<String> urlList = new ArrayList<String>();
        String path = "/inline"; //No I18N
        try {
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                path = "/inline_tmp";
            }
            String temp, imageUrl;
            while (data != null && data.indexOf("img src") > 0 && data.indexOf(path) > 0) {  //No I18N
                temp = data.substring(data.indexOf(path));
                imageUrl = temp.substring(temp.indexOf(path), temp.indexOf("\""));  //No I18N
                urlList.add(imageUrl);
                data = temp.substring(imageUrl.length());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting image URL list"); //No I18N
            e.printStackTrace();
        }
        return urlList;
    }

    /**
     * Maps a sub-module to its parent module; names that are not sub-modules give null.
     */
    private String getParentModule(String submodule) {
        HashMap subModuleMap = new HashMap();
        subModuleMap.put("milestone", "project");  //No I18N
        subModuleMap.put("MilestoneTemplate", "ProjectTemplate");  //No I18N
        return (String) subModuleMap.get(submodule);
    }

    /**
     * Copies each template image into root/inlineimages/<mod>/<id>/, plus a <subModule> folder
     * when the first URL has a sub-module segment, and rewrites the URLs in data to the new
     * location. Data without image URLs is returned unchanged.
     */
    public String updateImageURLInData(String data, String id, String mod, String subModule) throws Exception {
        ArrayList<String> urlList = getImageUrlList(data);
        if (urlList.isEmpty()) {
            return data;
        }

        // Only the first URL decides whether a sub-module folder is used.
        // "/inline/mod/x/sub/pic.png" splits into six parts, so index 4, "sub", is read; five
        // parts or fewer leave subModTemp null.
        String[] imageInfo = urlList.get(0).split("/");
        String modTemp = imageInfo[2];
        String subModTemp = null;
        String fileSep = File.separator;
        if (imageInfo.length > 5) {
            subModTemp = imageInfo[4];
        }

        String newFilePath, oldUrl, newUrl, imgName, imgURL;
        String[] imgInfo;

        for (int cnt = 0; cnt < urlList.size(); cnt++) {
            imgURL = urlList.get(cnt);
            imgInfo = imgURL.split("/");
            imgName = imgInfo[imgInfo.length - 1];

            // URL slashes become the platform separator, so the template image resolves under the
            // server root directory.
            String templateFilePath = SDDataManager.getInstance().getRootDir() + imgURL.replace("/", fileSep);
            newFilePath = SDDataManager.getInstance().getRootDir() + "inlineimages" + fileSep + mod + fileSep + id + fileSep; //No I18N

            if (subModTemp != null && (!"null".equals(subModTemp)) && !"".equals(subModTemp)) {
                newFilePath = newFilePath + subModule + fileSep;
            }

            File templateImgFile = new File(templateFilePath);
            File newFile = new File(newFilePath);
            File newImgFile = new File(newFilePath + imgName);
            File templateBaseDir = new File(SDDataManager.getInstance().getRootDir() + (imgInfo.length > 1 ? imgInfo[1] : ""));

            // Both paths are checked after canonicalisation. The template image must lie under the
            // folder named by the URL's first segment, and the copy must lie under the target
            // folder, so a URL whose ".." segments climb out is skipped and logged. URLs with
            // fewer than three parts are skipped too.
            if (imgInfo.length < 3 || !isInsideDir(templateBaseDir, templateImgFile) || !isInsideDir(newFile, newImgFile)) {
                logger.log(Level.INFO, "Skipping inline image with invalid path : " + imgURL); //No I18N
                continue;
            }

            // Creates the target folder and any missing parents; an existing folder is left as it
            // is.
            newFile.mkdirs();

            FileInputStream inputStream = new FileInputStream(templateImgFile);
            FileOutputStream outputStream;
            // If the output stream cannot be opened, the input that is already open is closed
            // before the error is rethrown.
            try {
                outputStream = new FileOutputStream(newImgFile);
            } catch (Exception e) {
                inputStream.close();
                throw e;
            }
            try {
                int count = 0;
                byte[] buff = new byte[1024];
                while ((count = inputStream.read(buff, 0, 1024)) != -1) {
                    outputStream.write(buff, 0, count);
                }
                //Replication
                try {
                    // The new file is logged for file replication. A failure here is only logged,
                    // and the URL is still rewritten.
                    ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(newFilePath) + fileSep + imgName);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");
                    e.printStackTrace();
                }
                //end of repl
                oldUrl = imgURL;
                // The new URL always uses forward slashes, for example
                // /inlineimages/project/12/milestone_7/pic.png for mod project, id 12 and
                // sub-module milestone_7.
                newUrl = "/inlineimages/" + mod + "/" + id + "/"; //No I18N
                if (!"".equals(subModule)) {
                    newUrl = newUrl + subModule + "/"; //No I18N
                }
                newUrl = newUrl + imgName;

                // replaceAll reads its first argument as a regular expression, so both URLs go
                // through WebClientUtil.getEscapedString first; every occurrence of the old URL is
                // replaced.
                data = data.replaceAll(WebClientUtil.getEscapedString(oldUrl), WebClientUtil.getEscapedString(newUrl));
            } catch (Exception ex) {
                // A failed copy is logged and the loop moves on, leaving that URL unchanged in
                // data.
                logger.log(Level.SEVERE, "Exception while transferring image data", ex);
            } finally {
                // Both streams are closed whether or not the copy succeeded.
                inputStream.close();
                outputStream.close();
            }
        }

        return data;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The
     * separator appended to the base stops a sibling with a longer name from passing: with base
     * /r/inline, /r/inline2/a.png fails the prefix /r/inline/ while /r/inline/a.png passes. The
     * base directory itself does not count as inside.
     */
    private boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Returns {id, name} for an active change stage, or an empty object, not null, when the stage
     * is not found; errors are printed and rethrown. The three methods after it work the same way
     * for change status, reason for change and change type.
     */
    public JSONObject getChangeStageJson(Long stageID) throws Exception {
        try {
            logger.log(Level.INFO, "getChangeStageJson() stageID ::" + stageID);
            JSONObject changeStageJson = new JSONObject();
            Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveStageDefinition(stageID));
            if (hash != null && !hash.isEmpty() && hash.get(stageID) != null) {
                changeStageJson.put("id", stageID.toString());
                changeStageJson.put("name", hash.get(stageID).toString());
            }
            logger.log(Level.INFO, "getChangeStageJson ::" + changeStageJson);
            return changeStageJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public JSONObject getChangeStatusJson(Long statusID) throws Exception {
        try {
            logger.log(Level.INFO, "getChangeStatusJson() statusID ::" + statusID);
            JSONObject changeStatusJson = new JSONObject();
            Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveStatusDefinition(statusID));
            if (hash != null && !hash.isEmpty() && hash.get(statusID) != null) {
                changeStatusJson.put("id", statusID.toString());
                changeStatusJson.put("name", hash.get(statusID).toString());
            }
            logger.log(Level.INFO, "getChangeStatusJson ::" + changeStatusJson);
            return changeStatusJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public JSONObject getReasonForChangeJson(Long reasonID) throws Exception {
        try {
            logger.log(Level.INFO, "getReasonForChangeJson() reasonID ::" + reasonID);
            JSONObject reasonForChangeJson = new JSONObject();
            Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveReasonForChangeDetails(reasonID));
            if (hash != null && !hash.isEmpty() && hash.get(reasonID) != null) {
                reasonForChangeJson.put("id", reasonID.toString());
                reasonForChangeJson.put("name", hash.get(reasonID).toString());
            }
            logger.log(Level.INFO, "getReasonForChangeJson::" + reasonForChangeJson);
            return reasonForChangeJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public JSONObject getChangeTypeJson(Long changeTypeID) throws Exception {
        try {
            logger.log(Level.INFO, "getChangeTypeJson() changeTypeID ::" + changeTypeID);
            JSONObject changeTypeJson = new JSONObject();
            Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveChangeTypeDefinition(changeTypeID));
            if (hash != null && !hash.isEmpty() && hash.get(changeTypeID) != null) {
                changeTypeJson.put("id", changeTypeID.toString());
                changeTypeJson.put("name", hash.get(changeTypeID).toString());
            }
            logger.log(Level.INFO, "getChangeTypeJson ::" + changeTypeJson);
            return changeTypeJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns department id to display name, ordered alphabetically by AlphabeticSortImpl. A
     * department with a site gets ", <organisation name>" appended, so "Sales" in organisation
     * "North" reads "Sales, North". The display name is the TreeMap key, so when two departments
     * share a display name only the later one read is kept. isOnlyActive must be non-null; false
     * includes deleted departments.
     */
    public HashMap getDepartments(Boolean isOnlyActive) throws Exception {
        String cacheObject = "DEPARTMENTMAP";
        LinkedHashMap deptMap = new LinkedHashMap();
        TreeMap sortedMap = new TreeMap(new AlphabeticSortImpl());

        Table tb = Table.getTable("DepartmentDefinition");
        SelectQueryImpl sql = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = {"SITEID"};
        String[] referencedTableColumns1 = {"SITEID"};
        Join join1 = new Join("DepartmentDefinition", "SiteDefinition", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sql.addJoin(join1);
        String[] baseTableColumns2 = {"SITEID"};
        String[] referencedTableColumns2 = {"ORG_ID"};
        // The second join matches SITEID against SDOrganization.ORG_ID, and the name appended
        // below comes from that table.
        Join join2 = new Join("DepartmentDefinition", "SDOrganization", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

        if (isOnlyActive) {
            Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
            sql.setCriteria(crt);
        }

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        if (dob.containsTable("DepartmentDefinition")) {
            Row siteRow;
            Iterator itr = dob.getRows("DepartmentDefinition");
            while (itr.hasNext()) {
                Row deptrow = (Row) itr.next();
                String deptName = (String) deptrow.get("DEPTNAME");
                if (deptrow.get("SITEID") != null) {
                    // The organisation row is found in the DataObject already fetched, by ORG_ID,
                    // with no extra query.
                    siteRow = dob.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), deptrow.get("SITEID"), QueryConstants.EQUAL));
                    deptName += ", " + siteRow.get("NAME");
                }
                sortedMap.put(deptName, deptrow.get("DEPTID"));
            }
        }

        // Both iterators walk the TreeMap in the same key order, so the nth key and the nth value
        // belong to the same entry.
        Iterator iterKeys = sortedMap.keySet().iterator();
        Iterator iterVals = sortedMap.values().iterator();

        for (Object key : sortedMap.keySet()) {
            deptMap.put(iterVals.next(), iterKeys.next()); // deptid -> deptname, kept in name order
        }

        return deptMap;
    }

    /**
     * Matches case-insensitively against the display names from getDepartments(false), so deleted
     * departments count, and a department with a site must be given with its ", <organisation>"
     * suffix. deptName must be non-null. Returns null when nothing matches; if several names
     * match, the first in sorted order wins.
     */
    public Long getDepartmentID(String deptName) throws Exception {
        HashMap deptMap = getDepartments(false);

        for (Object deptID : deptMap.keySet()) {
            if (deptName.equalsIgnoreCase((String) deptMap.get(deptID))) {
                return (Long) deptID;
            }
        }
        return null;
    }

    /**
     * Reads every department, deleted ones included, on each call; unknown ids give null.
     */
    public String getDepartmentName(Long deptID) throws Exception {
        HashMap deptMap = getDepartments(false);
        if (deptMap.containsKey(deptID)) {
            return (String) deptMap.get(deptID);
        } else {
            return null;
        }
    }

    /**
     * A null id gives null and an unknown id an empty object. Otherwise the result is {id, name}
     * with the id kept as a Long, unlike the string ids of the other JSON helpers here.
     */
    public JSONObject getDepartmentJson(Long deptID) throws Exception {
        JSONObject deptObj = null;
        if (deptID != null) {
            deptObj = new JSONObject();
            HashMap deptMap = getDepartments(false);
            if (deptMap.containsKey(deptID)) {
                deptObj.put("id", deptID);
                deptObj.put("name", deptMap.get(deptID));
            }
        }
        return deptObj;
    }
}
