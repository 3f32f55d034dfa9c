/*
 * Maps workflow notification actions to and from the database. Each notification content row
 * points through an EscalateToMediator row to EscalateToN recipient rows, which hold either user
 * ids or xpaths. Reads join content, mediator, recipient table and AaaUser into one query, and
 * merge JSON from an internal API call into the partial bean. Adds and edits read the "notify_to"
 * object from the input and turn its arrays, keyed by each NotifyTo constant's lowercase name,
 * into recipient rows; edits then remove stored rows missing from the input. Which recipient kinds
 * are honoured depends on the module named in the input.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActionHandler extends ActionEntityHandler {

    /**
     * Recipient kinds allowed per module. Only request, change and release have entries; any other
     * module name yields an empty list from getSupportedTypes.
     */
    private static final Map<String, List<NotifyTo>> MODULE_VS_NOTIFY = new HashMap<String, List<NotifyTo>>() {
        {
            put("request", Arrays.asList(NotifyTo.TECHNICIANS, NotifyTo.XPATHS));
            put("change", Arrays.asList(NotifyTo.USERS, NotifyTo.XPATHS));
            put("release", Arrays.asList(NotifyTo.USERS, NotifyTo.XPATHS));
        }
    };
    /**
     * Field "notify_to" of the wfnotification entity; its value in the input bean is the object
     * whose "technicians", "users" or "xpaths" arrays become recipient rows.
     */
    private final Field notifyTo = EntityFields.getFieldByName(Entity.getByName("wfnotification"), "notify_to");

    private static final Logger LOGGER = Logger.getLogger(NotificationActionHandler.class.getName());

    public NotificationActionHandler(Entity entity) {
        super(entity);
    }

    /**
     * Takes the default partial bean, looks up the entity by the bean's own entity or relation
     * name, and merges in the JSON returned by an internal API call for that entity and the bean's
     * id.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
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
        // Links the content row to its mediator row by ESCALATETOID; the recipient tables are
        // joined from the mediator.
        Join join = new Join("NotificationContent", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        // All three constants use the EscalateToN table. Only TECHNICIANS, first in declaration
        // order, finds it missing and adds the join, its columns and its AaaUser join; USERS and
        // XPATHS are skipped because the table is then already in the list.
        for (NotifyTo notifyTo : NotifyTo.values()) {
            if (!sql.getTableList().contains(Table.getTable(notifyTo.table()))) {
                // The EscalateToN column that refers to the mediator is looked up from metadata
                // rather than named here.
                String escalateRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", notifyTo.table());
                join = new Join("EscalateToMediator", notifyTo.table(), new String[]{"ESCALATETOID"}, new String[]{escalateRefCol}, 1);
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
        // Change and release notifications get a notification_type built from module, mode and the
        // parent id from navigation info, or an empty suffix when there is no navigation info. For
        // example, module "release", mode "m" and parent 42 give "WFNotification_release_m_42".
        // Other modules keep whatever type the input carries.
        if ("change".equalsIgnoreCase(moduleName)) {
            inputJSON.put("notification_type", "WFNotification_change_" + inputJSON.optString("mode") + "_" + (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : ""));
        } else if ("release".equalsIgnoreCase(moduleName)) {
            inputJSON.put("notification_type", "WFNotification_release_" + inputJSON.optString("mode") + "_" + (apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : ""));
        }
        DataObject dobj = super.convertToDO(apiRequest);
        // A mediator row is added when the conversion produced none, and its ESCALATETOID is
        // copied onto the content row. This must happen before addNotifyData, because recipient
        // rows take their mediator id from NotificationContent.ESCALATETOID.
        if (!dobj.containsTable("EscalateToMediator")) {
            Row row = new Row("EscalateToMediator");
            dobj.addRow(row);
        }
        dobj.set("NotificationContent", "ESCALATETOID", dobj.getFirstValue("EscalateToMediator", "ESCALATETOID"));

        // A missing or empty notify_to adds no recipient rows.
        JSONObject notifyObj = inputJSON.optJSONObject(notifyTo);
        addNotifyData(notifyObj, dobj, moduleName);
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        super.updateDOForEdit(apiRequest, dobj);
        String moduleName = inputJSON.optString("module");
        JSONObject notifyObj = inputJSON.optJSONObject(notifyTo);
        addNotifyData(notifyObj, dobj, moduleName);
        if (notifyObj != null && notifyObj.length() > 0) {
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                // A type whose key is absent gets a null array here, which handleDelete treats as
                // empty, so all its rows are deleted.
                JSONArray values = notifyObj.optJSONArray(not.JsonKey());
                handleDelete(not, values, dobj, not);
            }
        } else {
            // With no notify_to, or an empty one, every recipient row of each supported type is
            // removed.
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                handleDelete(not, null, dobj, not);
            }
        }
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        // The wfnotification_group entity is listed by WorkflowNotificationUtil instead of the
        // default query, and the response is also stored on the request.
        if (entity.getName().equals("wfnotification_group")) {
            WorkflowNotificationUtil util = WorkflowNotificationUtil.getInstance();
            ListResponse response = util.getListResponse(input);
            apiRequest.er = response;
            return response;
        }
        return super.getList(input, apiRequest);
    }

    /**
     * Only recipient kinds supported for the module are read; keys for other kinds, and empty
     * arrays, are ignored. A supported key holding a non-array value makes getJSONArray throw.
     */
    private void addNotifyData(JSONObject notifyObj, DataObject dobj, String moduleName) throws Exception {
        if (notifyObj != null && notifyObj.length() > 0) {
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                if (notifyObj.has(not.JsonKey())) {
                    JSONArray values = notifyObj.getJSONArray(not.JsonKey());
                    if (values.length() > 0) {
                        not.addRows(dobj, values);
                    }
                }
            }
        }
    }

    /**
     * Removes recipient rows of one kind, chosen by that kind's delete criteria, whose column
     * value matches no identifier in the given array; a null or empty array removes all of them.
     * Callers here pass the same constant for both NotifyTo parameters.
     */
    private void handleDelete(NotifyTo not, JSONArray notifyObj, DataObject dobj, NotifyTo notifyTo) throws Exception {
        if (notifyObj == null || notifyObj.length() == 0) {
            dobj.deleteRows(notifyTo.table(), not.getCriteriaForDelete());
        } else {
            // Iterates over a clone so that deleting rows from dobj does not disturb the row
            // iterator.
            DataObject clone = (DataObject) dobj.clone();
            Iterator<Row> rows = clone.getRows(notifyTo.table(), not.getCriteriaForDelete());
            while (rows.hasNext()) {
                Row row = rows.next();
                Object dbVal = row.get(notifyTo.column());
                boolean isDelete = true;
                // Matching is by string form: the row's USERID or XPATH value, converted to a
                // string, is compared with getIdentifier of each input element. So a stored id 5
                // matches input "5" or {"id":"5"}.
                for (int i = 0; i < notifyObj.length(); i++) {
                    String val = not.getIdentifier(notifyObj.get(i));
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
     * Loads the content row by id, reads its ESCALATETOID and deletes the EscalateToMediator rows
     * with that id; the content row itself is not deleted here. Any exception is logged at SEVERE
     * and not rethrown, so callers get no sign of failure.
     */
    public static void deleteNotificationData(Long notificationId) {
        try {
            Persistence persistence = ResourcesUtil.getInstance().getPersistenceLite();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationId, 0));
            Long escalateToId = (Long) persistence.get(sql).getFirstRow("NotificationContent").get("ESCALATETOID");
            Criteria crit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId, 0);
            persistence.delete(crit);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure in deleting workflow notification data", e);
        }
    }


    /**
     * Recipient kinds. Each pairs the EscalateToN table with the column holding its value (USERID
     * for the user kinds, XPATH for xpaths), and its lowercase name is its input key. Because all
     * kinds share one table, the XPATH column is what separates them in stored rows.
     */
    public enum NotifyTo {
        TECHNICIANS("EscalateToN", "USERID") {
            @Override
            public void addPreRowsForGet(SelectQuery query) {
                // Joins AaaUser on the recipient column only when EscalateToN is already in the
                // query; display names are then read from the fetched AaaUser rows.
                if (!query.getTableList().contains("AaaUser")) {
                    boolean isExist = false;

                    for (Table table : query.getTableList()) {
                        if (table.getTableName().equals(table())) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        Join join = new Join(table(), "AaaUser", new String[]{column()}, new String[]{"USER_ID"}, 1);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
                    }

                }
            }

            @Override
            public String getDisplayNameColumn(DataObject dobj, Row currRow) {
                Object val = currRow.get(column());
                try {
                    if (!dobj.containsTable("AaaUser")) {
                        return null;
                    }
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), val, 0);
                    return (String) dobj.getValue("AaaUser", "FIRST_NAME", crit);
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "Failure in fetching the display name for user notification. UserID {0}", new Object[]{val});
                }
                return null;
            }

            @Override
            public Criteria getCriteriaForDelete() {
                return new Criteria(Column.getColumn(table(), "XPATH"), null, 0);
            }
        }, USERS("EscalateToN", "USERID") {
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
                        Join join = new Join(table(), "AaaUser", new String[]{column()}, new String[]{"USER_ID"}, 1);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
                    }

                }
            }

            @Override
            public Criteria getCriteriaForDelete() {
                return new Criteria(Column.getColumn(table(), "XPATH"), null, 0);
            }
        }, XPATHS("EscalateToN", "XPATH") {
            @Override
            public void addRows(DataObject dobj, JSONArray values) throws Exception {
                if (!dobj.containsTable("NotificationContent")) {
                    return;
                }
                String mediatorRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", table());
                Object departmentHeadId = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0)).getFirstValue("AaaUser", "USER_ID");
                for (int i = 0; i < values.length(); i++) {
                    String xpath = values.getJSONObject(i).optString("xpath");
                    Object mediatorId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
                    Criteria crit = new Criteria(Column.getColumn(table(), mediatorRefCol), mediatorId, 0);
                    crit = crit.and(new Criteria(Column.getColumn(table(), column()), xpath, 0));
                    Row row = dobj.getRow(table(), crit);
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
            public Criteria getCriteriaForDelete() {
                return new Criteria(Column.getColumn(table(), column()), null, 1);
            }

            @Override
            public String getIdentifier(Object val) {
                if (val instanceof JSONObject) {
                    return ((JSONObject) val).getString("xpath");
                }
                return super.getIdentifier(val);
            }
        };

        private String table = null;
        private String colName = null;

        private NotifyTo(String tableName, String colName) {
            table = tableName;
            this.colName = colName;
        }

        /**
         * Key of this kind in the notify_to object: "technicians", "users" or "xpaths".
         */
        public String JsonKey() {
            return name().toLowerCase();
        }

        public String table() {
            return table;
        }

        public String column() {
            return colName;
        }

        /**
         * Adds one EscalateToN row per element, linked to the mediator id on the content row.
         * Elements may be objects with an "id" string or plain strings, and are parsed as Long, so
         * a non-numeric id throws NumberFormatException. A row with the same mediator and id that
         * is already present is reused, so duplicates add nothing. Without a NotificationContent
         * table the call does nothing.
         */
        public void addRows(DataObject dobj, JSONArray values) throws Exception {
            if (!dobj.containsTable("NotificationContent")) {
                return;
            }
            String mediatorRefCol = SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", table);
            for (int i = 0; i < values.length(); i++) {
                String sId = null;
                if (values.get(i) instanceof JSONObject) {
                    sId = values.getJSONObject(i).getString("id");
                } else {
                    sId = values.getString(i);
                }
                Object mediatorId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
                Long id = Long.parseLong(sId);
                Criteria crit = new Criteria(Column.getColumn(table, mediatorRefCol), mediatorId, 0);
                crit = crit.and(new Criteria(Column.getColumn(table, colName), id, 0));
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
         * Hook for extra joins on a read; does nothing unless a constant overrides it.
         */
        public void addPreRowsForGet(SelectQuery query) {
        }

        public String getDisplayNameColumn(DataObject dobj, Row currRow) {
            return null;
        }


        /**
         * A missing module reaches here as the empty string from optString and yields an empty
         * list; a null name would throw.
         */
        public static List<NotifyTo> getSupportedTypes(String moduleName) {
            return MODULE_VS_NOTIFY.getOrDefault(moduleName.toLowerCase(), Collections.<NotifyTo>emptyList());
        }

        /**
         * Every constant here overrides this base version.
         */
        public Criteria getCriteriaForDelete() {
            return null;
        }

        /**
         * Input elements are matched either by an object's "id" string or by the element's own
         * string form.
         */
        public String getIdentifier(Object val) {
            if (val instanceof JSONObject) {
                return ((JSONObject) val).getString("id");
            }

            return String.valueOf(val);
        }

    }
}
