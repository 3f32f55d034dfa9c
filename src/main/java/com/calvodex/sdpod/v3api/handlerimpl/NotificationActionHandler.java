/*
 * Stores and loads workflow notification targets: on create and edit it turns the input's nested
 * notify object into rows of a shared notify table, which are linked to the notification through a
 * mediator row, and on get it joins those tables back. convertToDO and updateDOForEdit both call
 * addNotifyData, which takes the NotifyTo types allowed for the module from a static map and lets
 * each type add its own rows. Edit then runs handleDelete for each type to drop stored rows that
 * are absent from the input. All NotifyTo constants share the EscalateToN table and tell their
 * rows apart by a null or non-null XPATH. The mediator id must be copied into NotificationContent
 * before notify rows are added, because each row reads its link from there.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowNotificationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the generic action handling of ActionEntityHandler and adds the notify rows around each
 * super call.
 */
public class NotificationActionHandler extends ActionEntityHandler {

    /**
     * Listing the supported notification channel based on Module
     */
    private static Map<String, List<NotifyTo>> moduleVsNotify = new HashMap<String, List<NotifyTo>>() {
        {
            // Keys are lower case and getSupportedTypes lowercases the module name before the
            // lookup. A module missing from this map gets an empty list, so its notify data is
            // neither added nor deleted.
            put("request", Arrays.asList(NotifyTo.TECHNICIANS, NotifyTo.XPATHS));
            put("change", Arrays.asList(NotifyTo.USERS, NotifyTo.XPATHS));
            put("release", Arrays.asList(NotifyTo.USERS, NotifyTo.XPATHS));
        }
    };

    /**
     * The delimiter to be used for Custom Group
     */
    public static final String CUSTOM_GROUP_DELIM = new String(",");

    /**
     * Field used to read the nested notify object from the input.
     */
    private Field notifyTo = EntityFields.getFieldByName(Entity.getByName("wfnotification"), "notify_to");

    private static final Logger LOGGER = Logger.getLogger(NotificationActionHandler.class.getName());


    public NotificationActionHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // Takes the partial bean from super, resolves the entity from its entity or relation name,
        // fetches the full JSON for that id through an internal API call and merges it into the
        // bean.
        EntityBeanObject ebo = super.getPartialData(id);
        String entityName = ebo.getEntityOrRelationName();
        Entity wfactionRefEnt = Entity.getByName(entityName);
        JSONObject entityJSON = WorkflowActionUtil.doInternalAPICall(wfactionRefEnt, ebo.getId());
        ebo.merge(entityJSON);
        return ebo;
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sql = super.getSelectQueryForEntityGet(id);
        // A left join keeps notifications that have no mediator row in the result.
        Join join = new Join("NotificationContent", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        // All three types share the EscalateToN table, so only TECHNICIANS adds the join here;
        // USERS and XPATHS find the table already present. Only TECHNICIANS' addPreRowsForGet
        // runs, which also joins AaaUser for display names.
        for (NotifyTo notifyTo : NotifyTo.values()) {
            if (!sql.getTableList().contains(Table.getTable(notifyTo.table()))) {
                // The column in the notify table that refers to the mediator is read from metadata
                // rather than fixed here, and the join matches it against ESCALATETOID.
                String escalateRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", notifyTo.table());
                join = new Join("EscalateToMediator", notifyTo.table(), new String[]{"ESCALATETOID"}, new String[]{escalateRefCol}, Join.LEFT_JOIN);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn(notifyTo.table(), "*"));
                notifyTo.addPreRowsForGet(sql);
            }
        }
        return sql;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        String moduleName = inputJSON.optString("module");
        // Only change and release get a generated notification_type; for other modules the value
        // from the input is left as it is.
        if ("change".equalsIgnoreCase(moduleName)) {
            // Example: mode "create" with parent id 5 gives "WFNotification_change_create_5".
            // Without navigation info the name ends in "_".
            inputJSON.put("notification_type", "WFNotification_change_" + inputJSON.optString("mode") + "_" + (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : ""));
        }
        else if ("release".equalsIgnoreCase(moduleName)) {
            inputJSON.put("notification_type", "WFNotification_release_" + inputJSON.optString("mode")  + "_" + (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : ""));
        }
        // Super builds the DataObject from the input bean, so the notification_type set above must
        // already be in place.
        DataObject dobj = super.convertToDO(apiRequest);
        // A mediator row must exist so its ESCALATETOID can be copied into NotificationContent.
        // addRows reads that id from NotificationContent.
        if (!dobj.containsTable("EscalateToMediator")) {
            Row row = new Row("EscalateToMediator");
            dobj.addRow(row);
        }
        // This must run before addNotifyData, which links every notify row through
        // NotificationContent's ESCALATETOID.
        dobj.set("NotificationContent", "ESCALATETOID", dobj.getFirstValue("EscalateToMediator", "ESCALATETOID"));
        // A missing or non-object notify_to gives null, which addNotifyData ignores.
        JSONObject notifyObj = inputJSON.optJSONObject(notifyTo);
        addNotifyData(notifyObj, dobj, moduleName);
        return dobj;
    }


    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        // addRows reads the mediator id from the NotificationContent row in dobj and adds nothing
        // if that table is absent, so super must update dobj first.
        super.updateDOForEdit(apiRequest, dobj);
        String moduleName = inputJSON.optString("module");
        JSONObject notifyObj = inputJSON.optJSONObject(notifyTo);
        // Rows are added before the deletion pass. Deletion then keeps every row whose identifier
        // appears in the input, so rows just added survive it.
        addNotifyData(notifyObj, dobj, moduleName); // adding notification details.
        // When notify_to is missing or empty, the else branch deletes the rows of every supported
        // type. Example: an edit of a change notification with no notify_to removes all its USERS
        // and XPATHS rows.
        if (notifyObj != null && notifyObj.length() > 0) {
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName); // removing the deleted notify data from the list.
            for (NotifyTo not : toNotifyList) {
                // optJSONArray gives null for an absent key, so a type left out of a non-empty
                // notify object loses all its rows. Example: {"xpaths":[...]} on a request
                // notification removes every technician row.
                JSONArray values = notifyObj.optJSONArray(not.JsonKey());
                handleDelete(not, values, dobj, not);
            }
        } else {
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                handleDelete(not, null, dobj, not);// removing if all records got removed.
            }
        }
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        // The group entity is listed by WorkflowNotificationUtil, and the response is also stored
        // on the request.
        if (entity.getName().equals("wfnotification_group")) {
            WorkflowNotificationUtil util = WorkflowNotificationUtil.getInstance();
            ListResponse response = util.getListResponse(input);
            apiRequest.er = response;
            return response;
        }
        return super.getList(input, apiRequest);
    }

    /**
     * For each type supported by the module whose key is present in the notify object, the type
     * adds its rows to dobj. getJSONArray throws if the key holds something other than an array.
     */
    private void addNotifyData(JSONObject notifyObj, DataObject dobj, String moduleName) throws Exception {
        if (notifyObj != null && notifyObj.length() > 0) {
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                if (notifyObj.has(not.JsonKey())) {
                    JSONArray values = notifyObj.getJSONArray(not.JsonKey());
                    // An empty array adds nothing here. handleDelete in updateDOForEdit treats it
                    // as removing all rows of that type.
                    if (values.length() > 0) {
                        not.addRows(dobj, values);
                    }
                }
            }
        }
    }

    /**
     * Both callers pass the same constant as not and notifyTo.
     */
    private void handleDelete(NotifyTo not, JSONArray notifyObj, DataObject dobj, NotifyTo notifyTo) throws Exception {
        if (notifyObj == null || notifyObj.length() == 0) {
            // Deletes all rows of this type in the shared table. User types select rows whose
            // XPATH is null, and XPATHS selects rows whose XPATH is not null.
            dobj.deleteRows(notifyTo.table(), not.getCriteriaForDelete());
        } else {
            // The loop iterates a clone so that rows can be deleted from the original without
            // disturbing the iteration.
            DataObject clone = (DataObject) dobj.clone();
            Iterator<Row> rows = clone.getRows(notifyTo.table(), not.getCriteriaForDelete());
            while (rows.hasNext()) {
                Row row = rows.next();
                // The stored value compared is USERID for the user types and XPATH for XPATHS.
                Object dbVal = row.get(notifyTo.column());
                boolean isDelete = true;
                for (int i = 0; i < notifyObj.length(); i++) {
                    // Each input entry is turned into the same string form that addRows stored, so
                    // a row that is still listed is kept.
                    String val = not.getIdentifier(notifyObj.get(i));
                    // Matches by string form, so a numeric id sent as 5 or "5" both keep a stored
                    // 5.
                    if (val.equals(String.valueOf(dbVal))) {
                        isDelete = false;
                        break;
                    }
                }
                if (isDelete) {
                    dobj.deleteRow(row);
                }
            }
        }
    }

    /**
     * Deletes all notify rows through the mediator id of the notification. Any failure, including
     * a missing notification row, is only logged and not thrown.
     */
    public static void deleteNotificationData(Long notificationId) {
        try {
            // Reads the mediator id of the notification, then deletes rows matching that id
            // through the criteria on EscalateToMediator.
            Persistence persistence = ResourcesUtil.getInstance().getPersistenceLite();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationId, QueryConstants.EQUAL));
            Long escalateToId = (Long) persistence.get(sql).getFirstRow("NotificationContent").get("ESCALATETOID");
            Criteria crit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
            persistence.delete(crit);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure in deleting workflow notification data", e);
        }
    }


    /**
     * Enum for handling WorkFlow Notification Custom group data
     */
    public enum NotifyTo {
        /**
         * Technician targets are stored as USERID values with a null XPATH.
         */
        TECHNICIANS("EscalateToN", "USERID") {
            @Override
            public void addPreRowsForGet(SelectQuery query) {
                if (!query.getTableList().contains("AaaUser")) {
                    boolean isExist = false;
                    // Looks for the notify table by name, so the AaaUser join is added only once
                    // that table is already part of the query, as it is right after the join in
                    // getSelectQueryForEntityGet.
                    for (Table table : query.getTableList()) {
                        if (table.getTableName().equals(table())) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        // A left join keeps notify rows whose USERID has no matching user.
                        Join join = new Join(table(), "AaaUser", new String[]{column()}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
                    }
                }
            }

            @Override
            public String getDisplayNameColumn(DataObject dobj, Row currRow) {
                // Looks up the FIRST_NAME of the AaaUser row whose USER_ID equals this row's
                // USERID. It returns null when AaaUser was not fetched or the lookup fails.
                Object val = currRow.get(column());
                try {
                    if (!dobj.containsTable("AaaUser")) {
                        return null;
                    }
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), val, QueryConstants.EQUAL);
                    return (String) dobj.getValue("AaaUser", "FIRST_NAME", crit);
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "Failure in fetching the display name for user notification. UserID {0}", new Object[]{val});
                }
                return null;
            }

            @Override
            public String URLToQuery() {
                // Asks for the first 100 technicians only.
                JSONObject json = new JSONObject("{start_index:0,row_count: 100,}");
                // Before encoding, the URL reads "/api/v3/requests/technician?input_data="
                // followed by {"list_info":{start_index 0, row_count 100}}. If encoding fails, the
                // unencoded URL is returned.
                String url = prefixUrl + "requests/technician?input_data=" + new JSONObject().put("list_info", json).toString();
                try {
                    url = XSSEncoder.getInstance().encodeURL(url);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Failure in encoding the V3 API URL for User notification", ex);
                }
                return url;
            }

            @Override
            public Set<Long> getUserIds(Long escalateToId, String module) {
                // Joins AaaUser to EscalateToN on USER_ID = USERID and filters by the mediator id.
                // The module argument is not used, and a query failure is logged and yields the
                // ids collected so far, which may be none.
                Set<Long> userIds = new HashSet<>();
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
                Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
                String[] joinCol1 = {"USER_ID"};
                String[] joinCol2 = {"USERID"};
                Join join = new Join("AaaUser", "EscalateToN", joinCol1, joinCol2, Join.INNER_JOIN);
                sqi.addJoin(join);
                sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sqi.setCriteria(criteria);
                try {
                    DataObject escalateToNDO = ResourcesUtil.getInstance().getPersistenceLite().get(sqi);
                    Iterator it = escalateToNDO.getRows("AaaUser");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        userIds.add((Long) row.get("USER_ID"));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failure in getting user ids for technicians");
                }
                return userIds;
            }

            @Override
            public Criteria getCriteriaForDelete() {
                // TECHNICIANS and USERS use the same table, column and criteria. The module map
                // never gives both to one module, so their deletes do not overlap.
                return new Criteria(Column.getColumn(table(), "XPATH"), null, QueryConstants.EQUAL);
            }

        },
        /**
         * Same storage, pre-join and delete criteria as TECHNICIANS, but with no display name.
         * URLToQuery and getUserIds return null, so callers must handle null.
         */
        USERS("EscalateToN", "USERID") {
            @Override
            public void addPreRowsForGet(SelectQuery query) {
                if (!query.getTableList().contains("AaaUser")) {
                    boolean isExist = false;
                    for (Table table : query.getTableList()) {
                        if (table.getTableName().equals(table())) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        Join join = new Join(table(), "AaaUser", new String[]{column()}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
                    }
                }
            }

            @Override
            public String URLToQuery() {
                return null;
            }

            @Override
            public Set<Long> getUserIds(Long escalateToId, String module) {
                return null;
            }

            @Override
            public Criteria getCriteriaForDelete() {
                return new Criteria(Column.getColumn(table(), "XPATH"), null, QueryConstants.EQUAL);
            }
        },
        /**
         * Xpath targets are stored as strings in the XPATH column of the same table, and their
         * non-null XPATH is what separates them from user rows.
         */
        XPATHS("EscalateToN", "XPATH") {
            @Override
            public void addRows(DataObject dobj, JSONArray values) throws Exception {
                if (!dobj.containsTable("NotificationContent")) {
                    return;
                }
                String mediatorRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", table());
                // Every xpath row gets the user id of the AaaUser whose FIRST_NAME is
                // "$DEPT_HEAD$". It is looked up once, before the loop.
                Object departmentHeadId = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", QueryConstants.EQUAL)).getFirstValue("AaaUser", "USER_ID");
                for (int i = 0; i < values.length(); i++) {
                    // optString gives "" for an entry without an xpath key, so such an entry is
                    // stored as an empty string. Its XPATH is then not null and it still counts as
                    // an XPATHS row.
                    String xpath = values.getJSONObject(i).optString("xpath");
                    Object mediatorId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
                    Criteria crit = new Criteria(Column.getColumn(table(), mediatorRefCol), mediatorId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn(table(), column()), xpath, QueryConstants.EQUAL));
                    Row row = dobj.getRow(table(), crit);
                    // A mediator id and xpath pair already present is not added twice.
                    if (row == null) {
                        row = new Row(table());
                        row.set(mediatorRefCol, mediatorId);
                        row.set(column(), xpath);
                        row.set("USERID", departmentHeadId);
                        dobj.addRow(row);
                    }
                }
            }

            @Override
            public String URLToQuery() {
                return null;
            }

            @Override
            public Set<Long> getUserIds(Long escalateToId, String module) {
                return null;
            }

            @Override
            public Criteria getCriteriaForDelete() {
                // The comparator differs from the user types, so XPATHS deletes touch only its own
                // rows in the shared table.
                return new Criteria(Column.getColumn(table(), column()), null, QueryConstants.NOT_EQUAL);
            }

            @Override
            public String getIdentifier(Object val) {
                if (val instanceof JSONObject) {
                    return ((JSONObject) val).getString("xpath");
                } else {
                    return super.getIdentifier(val);
                }
            }
        };

        /**
         * Both fields are set once by the constructor; the table is the same for every constant
         * and the column is either USERID or XPATH.
         */
        private String table = null;
        private String colName = null;

        private NotifyTo(String tableName, String colName) {
            this.table = tableName;
            this.colName = colName;
        }

        /**
         * Gives the input keys "technicians", "users" and "xpaths".
         */
        public String JsonKey() {
            // Example: TECHNICIANS gives "technicians".
            return this.name().toLowerCase();
        }

        public String table() {
            return this.table;
        }

        public String column() {
            return this.colName;
        }

        /**
         * Values may be objects carrying "id" or plain strings. A non-numeric id makes
         * Long.parseLong throw. An id already linked to the mediator is skipped. Without
         * NotificationContent nothing is added.
         */
        public void addRows(DataObject dobj, JSONArray values) throws Exception {
            if (!dobj.containsTable("NotificationContent")) {
                return;
            }
            // The column linking to the mediator is resolved from metadata, as in
            // getSelectQueryForEntityGet.
            String mediatorRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", table);
            for (int i = 0; i < values.length(); i++) {
                String sId = null;
                if (values.get(i) instanceof JSONObject) {
                    sId = values.getJSONObject(i).getString("id");
                } else {
                    sId = values.getString(i);
                }
                Object mediatorId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
                // Example: "12" becomes 12L. "abc" throws NumberFormatException, which ends the
                // whole convert or edit call.
                Long id = Long.parseLong(sId);
                Criteria crit = new Criteria(Column.getColumn(table, mediatorRefCol), mediatorId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn(table, colName), id, QueryConstants.EQUAL));
                // The duplicate check looks only at rows already in dobj, which on edit may
                // include stored rows as well as rows added earlier in this loop.
                Row row = dobj.getRow(table, crit);
                if (row == null) {
                    row = new Row(table);
                    row.set(mediatorRefCol, mediatorId);
                    row.set(colName, id);
                    dobj.addRow(row);
                }
            }
        }

        /**
         * Only TECHNICIANS and USERS override this, to join AaaUser for display names.
         */
        public void addPreRowsForGet(SelectQuery query) {
            //DO NOTHING
        }

        public String getDisplayNameColumn(DataObject obj, Row currRow) {
            return null;
        }

        public abstract String URLToQuery();

        public static List<NotifyTo> getSupportedTypes(String moduleName) {
            // Example: "Change" becomes "change", giving USERS and XPATHS, while "problem" gives
            // an empty list.
            return moduleVsNotify.getOrDefault(moduleName.toLowerCase(), Collections.<NotifyTo>emptyList());
        }

        public abstract Set<Long> getUserIds(Long escalateToId, String module);

        public Criteria getCriteriaForDelete() {
            return null;
        }

        /**
         * Must accept the same shapes as addRows, so handleDelete can compare input entries with
         * stored ids.
         */
        public String getIdentifier(Object val) {
            // Example: {"id":"7"} gives "7" and a plain 7 gives "7"; handleDelete matches either
            // against a stored 7.
            if (val instanceof JSONObject) {
                return  ((JSONObject) val).getString("id");
            } else {
                return String.valueOf(val);
            }
        }

        /**
         * The base path for the URL built by TECHNICIANS.
         */
        private static String prefixUrl = "/api/v3/";
    }
}
