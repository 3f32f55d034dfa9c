/*
 * Migrates per-user list-view personalization for the change module of every helpdesk portal. The
 * old data lives in account preferences and personal table views; the new data is JSON rows in
 * UserPersonalize, and the old data is deleted once copied. executeTask calls
 * handleChangeListViewPersonalizeMigration, which loads each helpdesk into MDHThreadLocal and runs
 * the steps in order: read preferences, write view, filter, calendar and left-nav rows, delete the
 * copied preferences, convert each personal view's columns, sort and page length into a
 * changes_table_ row, delete those views, then strip descriptive fields from custom change Table
 * widgets. The account DataObject read first is shared with the later steps to map account IDs to
 * user IDs. Failures are caught per account, view, widget and helpdesk, so one bad record leaves
 * the rest running; afterwards the task's Task_Input row gets ADMIN_STATUS 4.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeListViewPersonalizationMigrationTask implements Task {

    /**
     * Instance logger, used by every step for progress and per-record failures.
     */
    private Logger logger = Logger.getLogger(ChangeListViewPersonalizationMigrationTask.class.getName());

    private static final String WIDGET_DEFINITION = "WidgetDefinition";
    /**
     * First path segments of widget column names that migrateChangeTableWidgetColumns removes from
     * change Table widgets; a column such as "back_out_plan.value" matches by the part before its
     * first dot.
     */
    private static final List<String> CHANGE_DESCRIPTIVE_FIELDS = Arrays.asList("back_out_plan", "roll_out_plan", "impact_details", "checklist", "review_details", "close_details", "uat_description", "release_description");
    /**
     * Fallback column list written into a widget only when removing the descriptive fields would
     * leave it with no columns at all.
     */
    private static final List<String> DEFAULT_CHANGE_TABLE_WIDGET_COLUMNS = Arrays.asList("id", "title", "change_owner", "category", "priority", "change_type", "stage");

    public ChangeListViewPersonalizationMigrationTask() {
        logger.log(Level.INFO, "ChangeListViewPersonalizationMigrationTask has been instantiated");
    }

    /**
     * Task engine entry point: migrates every helpdesk, then marks this schedule's Task_Input row.
     */
    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "Starting ChangeListViewPersonalizationMigrationTask execution");
            // Catches its own failures per helpdesk and overall, so an error in one portal is
            // logged and does not skip updateTaskInputAdminStatus.
            handleChangeListViewPersonalizeMigration();
            // Runs only after the loop over all helpdesks has returned; it has its own catch, so a
            // failure there is logged rather than thrown.
            updateTaskInputAdminStatus(tc);
            logger.log(Level.INFO, "ChangeListViewPersonalizationMigrationTask completed successfully");
        } catch (Exception e) {
            // Anything that escapes the inner handlers is written to the system log before being
            // rethrown; the nested try keeps a logging failure from hiding the original exception.
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Change", "Migration", "Exception while running change listview migration " + e.getMessage(), String.valueOf(e.getCause()), 1, 1);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while populating System Logs", ex);
            }
            // Wraps the failure so the task engine sees this run as failed.
            throw new TaskExecutionException("Failed to execute Change List View Personalization Migration", e);
        }
    }

    /**
     * Drives the migration portal by portal; the steps for one helpdesk must run in this order
     * because each delete relies on the list of IDs returned by the migrate step before it.
     */
    private void handleChangeListViewPersonalizeMigration() throws Exception {
        logger.log(Level.INFO, "Starting handleChangeListViewPersonalizeMigration");

        try {
            // Only the key set of this map is used: one pass per helpdesk ID.
            Map<Long, ?> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();

            for (Long helpDeskID : helpdeskDetails.keySet()) {
                logger.log(Level.INFO, "Starting for portal helpDeskID: {0}", helpDeskID);

                try {
                    // Binds the current helpdesk to this thread for the queries and writes below;
                    // the finally block always clears it, so the next portal, or later work on a
                    // pooled thread, does not inherit it.
                    MDHThreadLocal.loadHelpdeskDetails(helpDeskID);

                    // This DataObject is read once and shared by three later steps, which look up
                    // AaaAccount and AaaLogin rows in it to turn account IDs into user IDs.
                    DataObject accountDO = getAccountsWithChangePersonalization(helpDeskID);

                    List<Long> migratedAccountIds = migrateChangePersonalization(accountDO, helpDeskID);

                    // Deletes preferences only for accounts whose new rows were written, so an
                    // account that failed keeps its old settings and can be migrated again.
                    deleteOldChangePersonalization(migratedAccountIds, helpDeskID, accountDO);

                    DataObject viewConfigDO = getChangeListViewConfigurations(helpDeskID);

                    // Receives accountDO as well, because personal view names carry an account ID
                    // and the new row is keyed by user ID.
                    List<String> migratedViewNameNos = migrateChangeTableViewPersonalization(viewConfigDO, helpDeskID, accountDO);

                    // Gets only the view numbers converted without error; views that failed keep
                    // their ACTableColumns, ACTableViewConfig and ViewConfiguration rows.
                    deleteOldChangeTableViewData(migratedViewNameNos, helpDeskID);

                    // Independent of the user data above; it edits custom change Table widgets of
                    // this helpdesk in place.
                    migrateChangeTableWidgetColumns(helpDeskID);

                    logger.log(Level.INFO, "Completed migration for helpDeskID: {0}", helpDeskID);

                } catch (Exception portalEx) {
                    // A failure in any step for this portal ends that portal only; the loop moves
                    // on to the next helpdesk ID.
                    logger.log(Level.SEVERE, "Change listview personalization migration failed for helpdeskId: {0}", helpDeskID);
                    ServiceDeskUtil.getInstance().populateSystemLog("Change", "Migration", "Migration Failed for Helpdesk Id: "+ helpDeskID + "Error Trace: " + portalEx.getMessage(), String.valueOf(portalEx.getCause()), 1, 1);
                } finally {
                    MDHThreadLocal.remove();
                }
            }

            logger.log(Level.INFO, "Completed handleChangeListViewPersonalizeMigration for all portals.");
        } catch (Exception e) {
            // Reached when reading the helpdesk list fails or when writing a per-portal system log
            // entry itself throws.
            logger.log(Level.SEVERE, "Change listview personalization migration failed", e);
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "Migration", "Exception while running change listview migration " + e.getMessage(), String.valueOf(e.getCause()), 1, 1);
        }
    }

    /**
     * Loads every account of this helpdesk's portal users that holds at least one of the four
     * change preferences. The result contains AaaAccount, AaaLogin, SDUser, PortalUsers and
     * ACUserPreference rows, which later steps search in memory instead of querying again.
     */
    private DataObject getAccountsWithChangePersonalization(Long helpDeskID) throws Exception {
        logger.log(Level.INFO, "Getting accounts with change personalization for helpdesk: {0}", helpDeskID);

        // The join chain is AaaAccount to AaaLogin by LOGIN_ID, to SDUser by USER_ID, to
        // PortalUsers by USERID, plus ACUserPreference by ACCOUNT_ID; all are inner joins, so an
        // account missing any link is left out.
        SelectQuery accountPrefQuery = new SelectQueryImpl(Table.getTable("AaaAccount"));

        Column accountLoginId = Column.getColumn("AaaAccount", "LOGIN_ID");
        Column loginTableLoginId = Column.getColumn("AaaLogin", "LOGIN_ID");
        Criteria accountLoginJoinCrit = new Criteria(accountLoginId, loginTableLoginId, QueryConstants.EQUAL);
        Join accountLoginJoin = new Join("AaaAccount", "AaaLogin", accountLoginJoinCrit, Join.INNER_JOIN);
        accountPrefQuery.addJoin(accountLoginJoin);

        Column loginUserId = Column.getColumn("AaaLogin", "USER_ID");
        Column sdUserId = Column.getColumn("SDUser", "USERID");
        Criteria loginSdUserJoinCrit = new Criteria(sdUserId, loginUserId, QueryConstants.EQUAL);
        Join loginSdUserJoin = new Join("AaaAccount", "SDUser", loginSdUserJoinCrit, Join.INNER_JOIN);
        accountPrefQuery.addJoin(loginSdUserJoin);

        Column portalUserId = Column.getColumn("PortalUsers", "USERID");
        Criteria sdUserPortalUserJoinCrit = new Criteria(portalUserId, sdUserId, QueryConstants.EQUAL);
        Join sdUserPortalUserJoin = new Join("AaaAccount", "PortalUsers", sdUserPortalUserJoinCrit, Join.INNER_JOIN);
        accountPrefQuery.addJoin(sdUserPortalUserJoin);

        Column preferenceAccountId = Column.getColumn("ACUserPreference", "ACCOUNT_ID");
        Column accountAccountId = Column.getColumn("AaaAccount", "ACCOUNT_ID");
        Criteria accountPreferenceJoinCrit = new Criteria(preferenceAccountId, accountAccountId, QueryConstants.EQUAL);
        Join accountPreferenceJoin = new Join("AaaAccount", "ACUserPreference", accountPreferenceJoinCrit, Join.INNER_JOIN);
        accountPrefQuery.addJoin(accountPreferenceJoin);

        // The key columns of each joined table are selected so the DataObject holds usable rows
        // for each of them.
        accountPrefQuery.addSelectColumn(accountAccountId);
        accountPrefQuery.addSelectColumn(accountLoginId);
        accountPrefQuery.addSelectColumn(loginUserId);
        accountPrefQuery.addSelectColumn(loginTableLoginId);
        accountPrefQuery.addSelectColumn(sdUserId);
        accountPrefQuery.addSelectColumn(portalUserId);

        Column portalHelpdeskId = Column.getColumn("PortalUsers", "HELPDESKID");
        accountPrefQuery.addSelectColumn(portalHelpdeskId);

        Column preferenceValue = Column.getColumn("ACUserPreference", "VALUE");
        Column preferenceName = Column.getColumn("ACUserPreference", "PREFNAME");
        accountPrefQuery.addSelectColumn(preferenceValue);
        accountPrefQuery.addSelectColumn(preferenceName);
        accountPrefQuery.addSelectColumn(Column.getColumn("ACUserPreference", "ACCOUNT_ID"));

        // Limits the accounts to portal users registered in this helpdesk.
        Criteria helpdeskCriteria = new Criteria(portalHelpdeskId, helpDeskID, QueryConstants.EQUAL);

        // Helpdesk 1 uses the bare preference names and every other helpdesk gets a suffix: for
        // helpdesk 5 the names are "CHANGE_VIEW-5", "CHANGE-DEFAULT-VIEW-5" and
        // "CHANGE_LEFT_NAV-5".
        String changeViewPrefName = "CHANGE_VIEW" + (helpDeskID == 1L ? "" : "-" + helpDeskID);
        String defaultViewPrefName = "CHANGE-DEFAULT-VIEW" + (helpDeskID == 1L ? "" : "-" + helpDeskID);
        // The calendar preference name has no helpdesk suffix, so the same name is queried for
        // every helpdesk.
        String calendarViewPrefName = "CHANGE-CALENDAR-VIEW";
        String leftNavPrefName = "CHANGE_LEFT_NAV" + (helpDeskID == 1L ? "" : "-" + helpDeskID);

        // Four names with IN: one account can produce up to four ACUserPreference rows here.
        Criteria preferenceNameCriteria = new Criteria(preferenceName, new String[]{changeViewPrefName, defaultViewPrefName, calendarViewPrefName, leftNavPrefName}, QueryConstants.IN);

        accountPrefQuery.setCriteria(helpdeskCriteria.and(preferenceNameCriteria));

        DataObject accountDO = DataAccessUtil.getInstance().get(accountPrefQuery);

        return accountDO;
    }

    /**
     * Groups the loaded preference rows by account and writes new UserPersonalize rows for each
     * account. It returns the accounts that succeeded, which is the list
     * deleteOldChangePersonalization acts on. If accountDO is null or empty, the list is empty.
     */
    private List<Long> migrateChangePersonalization(DataObject accountDO, Long helpDeskID) throws Exception {
        logger.log(Level.INFO, "Migrating change personalization for helpdesk: {0}", helpDeskID);

        List<Long> migratedAccountIds = new ArrayList<>();

        if (accountDO == null || accountDO.isEmpty()) {
            logger.log(Level.INFO, "No accounts to migrate for helpdesk: {0}", helpDeskID);
            return migratedAccountIds;
        }

        // Compiled once and handed to each per-user call, which uses it to accept a saved filter
        // only when the value is all digits.
        Pattern digitsPattern = Pattern.compile("\\d+");

        // accountId maps to a map from preference name to value; an account with three matching
        // preferences gets one entry with three keys.
        Map<Long, Map<String, String>> accountPreferences = new HashMap<>();

        Iterator prefIterator = accountDO.getRows("ACUserPreference");
        while (prefIterator.hasNext()) {
            Row prefRow = (Row) prefIterator.next();
            Long accountId = (Long) prefRow.get("ACCOUNT_ID");
            String prefName = (String) prefRow.get("PREFNAME");
            String value = (String) prefRow.get("VALUE");

            // Creates the inner map the first time an account is seen, so later preference rows of
            // the same account join it.
            Map<String, String> prefMap = accountPreferences.get(accountId);
            if (prefMap == null) {
                prefMap = new HashMap<>();
                accountPreferences.put(accountId, prefMap);
            }
            prefMap.put(prefName, value);
        }

        // One iteration per account; HashMap order, so accounts are not processed in any fixed
        // sequence.
        for (Map.Entry<Long, Map<String, String>> entry : accountPreferences.entrySet()) {
            Long accountId = entry.getKey();
            Map<String, String> prefValues = entry.getValue();

            try {
                // Follows the account to its login and then to USER_ID inside the cached
                // DataObject; an account whose row or login row is missing there is skipped and
                // not reported as migrated.
                Criteria accountCrit = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                Row accountRow = accountDO.getRow("AaaAccount", accountCrit);
                if (accountRow == null) {
                    continue;
                }

                Long loginId = (Long) accountRow.get("LOGIN_ID");

                Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                Row loginRow = accountDO.getRow("AaaLogin", loginCrit);
                if (loginRow == null) {
                    continue;
                }

                Long userId = (Long) loginRow.get("USER_ID");

                // Throws on a failed insert, which sends control to the catch below before the
                // account is added to the migrated list.
                migrateUserChangePersonalization(userId, helpDeskID, accountId, prefValues, digitsPattern);

                migratedAccountIds.add(accountId);

            } catch (Exception userEx) {
                // The account is logged and left out of migratedAccountIds, so its old preferences
                // are not deleted.
                ServiceDeskUtil.getInstance().populateSystemLog("Change", "Migration", "Migration Failed for Account Id: "+ accountId + "Helpdesk ID:" + helpDeskID + "Error Trace: " + userEx.getMessage(), String.valueOf(userEx.getCause()), 1, 1);
            }
        }

        return migratedAccountIds;
    }

    /**
     * Builds the UserPersonalize rows for one user from that account's old preferences and inserts
     * them in a single add. The main row is always written; calendar and left-nav rows are added
     * only when those preferences are non-blank.
     */
    private void migrateUserChangePersonalization(Long userId, Long helpDeskID, Long accountId, Map<String, String> prefValues, Pattern digitsPattern) throws Exception {

        // Same naming as the query: helpdesk 1 has no suffix, others get "-" plus the ID.
        String changeViewPrefName = "CHANGE_VIEW" + (helpDeskID == 1L ? "" : "-" + helpDeskID);
        String defaultViewPrefName = "CHANGE-DEFAULT-VIEW" + (helpDeskID == 1L ? "" : "-" + helpDeskID);
        String calendarViewPrefName = "CHANGE-CALENDAR-VIEW";
        String leftNavPrefName = "CHANGE_LEFT_NAV" + (helpDeskID == 1L ? "" : "-" + helpDeskID);

        String filterIdValue = prefValues.get(changeViewPrefName);
        // The saved filter is kept only if the whole value is digits: "12" becomes filter id "12",
        // while a value such as "12a" or an empty string gives no filter_by.
        String filterId = (filterIdValue != null && digitsPattern.matcher(filterIdValue).matches()) ? filterIdValue : null;

        String defaultViewValue = prefValues.get(defaultViewPrefName);
        String calendarViewValue = prefValues.get(calendarViewPrefName);
        String leftNavValue = prefValues.get(leftNavPrefName);

        DataObject userpersonalizeDO = ResourcesUtil.getInstance().constructDataObject();

        JSONObject newJsonObject = new JSONObject();

        // A default-view value of "CalendarView", in any letter case, makes the new view
        // "calendar" with no further lookup.
        if ("CalendarView".equalsIgnoreCase(defaultViewValue)) {
            newJsonObject.put("view", "calendar");
        } else {
            // Otherwise the view mode comes from the user's existing changelistview_ row for this
            // helpdesk, if there is one.
            Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "changelistview_" + userId, QueryConstants.EQUAL);
            Criteria helpdeskCrit = new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
            SelectQuery userPers_sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
            userPers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEID"));
            userPers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"));
            userPers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"));
            userPers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "HELPDESKID"));
            userPers_sql.setCriteria(crit.and(helpdeskCrit));

            JSONObject personalizeKeyDataStore = new JSONObject();

            // try-with-resources closes the record stream when the lambda finishes.
            try (Stream<Record> recordStream = Records.query(userPers_sql).stream()) {
                recordStream.forEach(record -> {
                    String key = record.getString("PERSONALIZEKEY");
                    String jsonData = record.getString("PERSONALIZEDDATA");

                    // PERSONALIZEDDATA is parsed as a JSON object; text that does not parse
                    // throws, and this account then fails as a whole.
                    JSONObject jsonObject = new JSONObject(jsonData);
                    personalizeKeyDataStore.put(key, jsonObject);
                });
            }

            // current_view_mode is copied unchanged into "view"; if there is no old row, the user
            // gets "table".
            if (personalizeKeyDataStore.has("changelistview_"+userId)) {
                JSONObject changelistViewJson = personalizeKeyDataStore.getJSONObject("changelistview_"+userId);
                newJsonObject.put("view", changelistViewJson.get("current_view_mode"));
            } else {
                newJsonObject.put("view", "table");
            }
        }

        // Example of the resulting data: {"view":"table","filter_by":{"id":"12"}}.
        if (filterId != null) {
            newJsonObject.put("filter_by", new JSONObject().put("id", filterId));
        }

        // The new key is "changes_currentview_" plus the user ID; CREATEDBY is set to the same
        // user.
        Row row = new Row("UserPersonalize");
        row.set("PERSONALIZEKEY", "changes_currentview_" + userId);
        row.set("PERSONALIZEDDATA", newJsonObject.toString());
        row.set("CREATEDBY", userId);
        userpersonalizeDO.addRow(row);

        // The calendar preference text is stored as the filter_by string, without the digit check
        // used for the list filter.
        if (calendarViewValue != null && !calendarViewValue.trim().isEmpty()) {
            JSONObject calendarViewJson = new JSONObject();
            calendarViewJson.put("filter_by", calendarViewValue);

            Row calendarViewRow = new Row("UserPersonalize");
            calendarViewRow.set("PERSONALIZEKEY", "change_calendarView_filterby_" + userId);
            calendarViewRow.set("PERSONALIZEDDATA", calendarViewJson.toString());
            calendarViewRow.set("CREATEDBY", userId);
            userpersonalizeDO.addRow(calendarViewRow);
        }

        // The left-nav preference text is stored unchanged under "status".
        if (leftNavValue != null && !leftNavValue.trim().isEmpty()) {
            JSONObject leftNavJson = new JSONObject();
            leftNavJson.put("status", leftNavValue);

            Row leftNavRow = new Row("UserPersonalize");
            leftNavRow.set("PERSONALIZEKEY", "change_left_nav_" + userId);
            leftNavRow.set("PERSONALIZEDDATA", leftNavJson.toString());
            leftNavRow.set("CREATEDBY", userId);
            userpersonalizeDO.addRow(leftNavRow);
        }

        // One add for all rows of this user; if it throws, the caller logs the account and does
        // not count it as migrated.
        DataAccessUtil.getInstance().add(userpersonalizeDO);
    }

    /**
     * Removes the old data of the migrated accounts: one delete for their three suffixed
     * preference names, then one delete per account for its changelistview_ row in this helpdesk.
     * Errors are logged here and not rethrown, so the migration goes on to the table views.
     */
    private void deleteOldChangePersonalization(List<Long> accountIds, Long helpDeskID, DataObject accountDO) throws Exception {
        // Nothing to delete when no account migrated, which also avoids an IN criterion with an
        // empty array.
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }

        try {
            String changeViewPrefName = "CHANGE_VIEW" + (helpDeskID == 1L ? "" : "-" + helpDeskID);
            String defaultViewPrefName = "CHANGE-DEFAULT-VIEW" + (helpDeskID == 1L ? "" : "-" + helpDeskID);
            String leftNavPrefName = "CHANGE_LEFT_NAV" + (helpDeskID == 1L ? "" : "-" + helpDeskID);

            DeleteQuery deletePrefs = new DeleteQueryImpl(Table.getTable("ACUserPreference"));

            // A single delete covers every migrated account.
            Criteria accountCrit = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN);

            // Only these three names are deleted; CHANGE-CALENDAR-VIEW is not in this list.
            Criteria prefNameCrit = new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), new String[]{changeViewPrefName, defaultViewPrefName, leftNavPrefName}, QueryConstants.IN);

            deletePrefs.setCriteria(accountCrit.and(prefNameCrit));

            DataAccessUtil.getInstance().delete(deletePrefs);

            // Each account's USER_ID is read from the cached DataObject, because the old
            // personalize key is built from the user ID, not the account ID.
            for (Long accountId : accountIds) {
                Row userRow = accountDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                Long userId = (Long) userRow.get("USER_ID");

                DeleteQuery deleteOldPersonalize = new DeleteQueryImpl(Table.getTable("UserPersonalize"));

                // Deletes the user's old changelistview_ row that migrateUserChangePersonalization
                // read its view mode from, limited to this helpdesk.
                Criteria oldKeyCrit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "changelistview_" + userId, QueryConstants.EQUAL);
                Criteria oldHelpdeskCrit = new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
                deleteOldPersonalize.setCriteria(oldKeyCrit.and(oldHelpdeskCrit));

                DataAccessUtil.getInstance().delete(deleteOldPersonalize);
            }

        } catch (Exception e) {
            // Logged only: a failure partway through can leave some accounts' old data in place
            // while their new rows already exist.
            logger.log(Level.SEVERE, "Failed to delete old personalization data for helpdesk: " + helpDeskID, e);
        }
    }

    /**
     * Finds the personal change list views of this helpdesk by name, returning each view's
     * VIEWNAME_NO and VIEWNAME.
     */
    private DataObject getChangeListViewConfigurations(Long helpDeskID) throws Exception {
        logger.log(Level.INFO, "Getting change listview configurations for helpdesk: {0}", helpDeskID);

        SelectQuery query0 = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        Column viewnameNo = Column.getColumn("ViewConfiguration", "VIEWNAME_NO");
        query0.addSelectColumn(viewnameNo);
        Column viewname = Column.getColumn("ViewConfiguration", "VIEWNAME");
        query0.addSelectColumn(viewname);
        // Helpdesk 1 gives "ChangesList_PERSVIEW_*"; helpdesk 3 gives
        // "ChangesList_HD_3_PERSVIEW_*".
        String viewNamePattern = "ChangesList_" + (helpDeskID == 1L ? "" : "HD_" + helpDeskID + "_") + "PERSVIEW_*";
        Criteria crit0 = new Criteria(viewname, viewNamePattern, QueryConstants.LIKE);

        query0.setCriteria(crit0);
        DataObject viewConfigDO = DataAccessUtil.getInstance().get(query0);
        return viewConfigDO;
    }

    /**
     * Converts each personal view into a changes_table_ row for the user who owns it and returns
     * the VIEWNAME_NO values that succeeded, as strings, for deleteOldChangeTableViewData.
     */
    private List<String> migrateChangeTableViewPersonalization(DataObject viewConfigDO, Long helpDeskID, DataObject accountDO) throws Exception {
        logger.log(Level.INFO, "Migrating table view personalization for helpdesk: {0}", helpDeskID);

        List<String> migratedViewNameNos = new ArrayList<>();

        if (viewConfigDO == null || viewConfigDO.isEmpty()) {
            logger.log(Level.INFO, "No view configurations to migrate for helpdesk: {0}", helpDeskID);
            return migratedViewNameNos;
        }

        Iterator viewIterator = viewConfigDO.getRows("ViewConfiguration");

        while (viewIterator.hasNext()) {
            Row viewRow = (Row) viewIterator.next();

            // VIEWNAME_NO is turned into a string because ACTableColumns.VIEWNAME and
            // ACTableViewConfig.NAME are matched against it as text later.
            String viewNameNo = String.valueOf(viewRow.getLong("VIEWNAME_NO"));
            String viewName = (String) viewRow.get("VIEWNAME");

            try {
                // The name must contain "_PERSVIEW_" exactly once: "ChangesList_HD_3_PERSVIEW_42"
                // splits into "ChangesList_HD_3" and "42". Any other shape is logged as a warning
                // and skipped.
                String[] parts = viewName.split("_PERSVIEW_");
                if (parts.length != 2) {
                    logger.log(Level.WARNING, "Unexpected view name format: {0}", viewName);
                    continue;
                }

                // The text after the marker is read as the account ID; text that is not a number
                // throws and that view is logged as failed.
                Long accountId = Long.parseLong(parts[1]);

                // The user is looked up in the accounts loaded at the start, which holds only
                // accounts that had at least one of the four change preferences.
                Row userRow = accountDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                Long userId = (Long) userRow.get("USER_ID");

                // Each view gets its own DataObject and its own add, so a failed view does not
                // undo the ones already written.
                DataObject userpersonalizeDO = ResourcesUtil.getInstance().constructDataObject();
                migrateTableViewForUser(userId, helpDeskID, accountId, viewNameNo, userpersonalizeDO);
                DataAccessUtil.getInstance().add(userpersonalizeDO);
                // Recorded only after the add returns, so deletion later affects only views whose
                // new row exists.
                migratedViewNameNos.add(viewNameNo);
                logger.log(Level.INFO, "Migrated table view for userId: {0}, viewNameNo: {1}", new Object[]{userId, viewNameNo});

            } catch (Exception viewEx) {
                // A failing view is logged and left out of the returned list, so its old table
                // data is kept.
                ServiceDeskUtil.getInstance().populateSystemLog("Change", "Migration", "Migration Failed for View Id: "+ viewNameNo + "Helpdesk ID:" + helpDeskID + "Error Trace: " + viewEx.getMessage(), String.valueOf(viewEx.getCause()), 1, 1);
            }
        }

        logger.log(Level.INFO, "Migrated {0} table views for helpdesk: {1}", new Object[]{migratedViewNameNos.size(), helpDeskID});
        return migratedViewNameNos;
    }

    /**
     * Builds one JSON value from a personal view's visible columns and its sort and paging
     * settings, and adds it to the given DataObject as the user's changes_table_ row. The caller
     * does the insert.
     */
    private void migrateTableViewForUser(Long userId, Long helpDeskID, Long accountId, String viewNameNo, DataObject userpersonalizeDO) throws Exception {
        // Built afresh for each view; it includes custom field aliases read through
        // ChangeTemplateODAPIUtil.
        Map<String, String> columnMapping = getChangeFieldColumnMapForListView();

        // Get table column field definitions from ACTableColumns
        Criteria columnCriteria = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), true, QueryConstants.EQUAL));

        // Only visible columns are read, sorted by COLUMNINDEX ascending, so column_order follows
        // the old on-screen order.
        SelectQuery tableColQuery = new SelectQueryImpl(Table.getTable("ACTableColumns"));
        tableColQuery.addSelectColumn(Column.getColumn("ACTableColumns", "VIEWNAME"));
        tableColQuery.addSelectColumn(Column.getColumn("ACTableColumns", "COLUMNALIAS"));
        tableColQuery.addSelectColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"));
        tableColQuery.addSelectColumn(Column.getColumn("ACTableColumns", "WIDTH"));
        tableColQuery.setCriteria(columnCriteria);
        tableColQuery.addSortColumn(new SortColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"), true));

        JSONObject jsonObject = new JSONObject();

        JSONObject fieldsRequired = new JSONObject();
        JSONArray columnOrder = new JSONArray();

        // Each column is renamed through the mapping; an alias with no mapping keeps its old name,
        // and a positive width becomes a string such as 120 to "120px".
        try (Stream<Record> columnStream = Records.query(tableColQuery).stream()) {
            columnStream.forEach(record -> {
                String columnAlias = record.getString("COLUMNALIAS");
                Long columnWidth = record.getLong("WIDTH");

                // Map the old column alias to its API field name
                String columnName = columnMapping.getOrDefault(columnAlias, columnAlias);

                JSONObject fieldObject = new JSONObject();
                // A width of zero or less gives an empty object for that field, so the column is
                // listed with no width.
                if (columnWidth > 0) {
                    fieldObject.put("width", columnWidth.toString() + "px");
                }
                fieldsRequired.put(columnName, fieldObject);

                // column_order keeps the sequence, while fields_required holds each field's
                // settings by name.
                columnOrder.put(columnName);
            });
        }

        jsonObject.put("fields_required", fieldsRequired);
        jsonObject.put("column_order", columnOrder);

        // At most one ACTableViewConfig row is used, the first one returned; with none, the result
        // has no list_info.
        Criteria listInfoCriteria = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewNameNo, QueryConstants.EQUAL);
        SelectQuery listInfoQuery = new SelectQueryImpl(Table.getTable("ACTableViewConfig"));
        listInfoQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "NAME"));
        listInfoQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "SORTCOLUMN"));
        listInfoQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "SORTORDER"));
        listInfoQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "PAGELENGTH"));
        listInfoQuery.setCriteria(listInfoCriteria);

        try (Stream<Record> listInfoStream = Records.query(listInfoQuery).stream()) {
            Record listInfoRecord = listInfoStream.findFirst().orElse(null);
            if (listInfoRecord != null) {
                String sortColumn = listInfoRecord.getString("SORTCOLUMN");
                String sortOrder = listInfoRecord.getString("SORTORDER");
                Integer pageLength = listInfoRecord.getAsInt("PAGELENGTH");

                JSONObject listInfo = new JSONObject();
                // Defaults are start_index 1 and row_count 25.
                listInfo.put("start_index", 1);
                listInfo.put("row_count", 25);

                // The sort field goes through the same alias mapping as the columns, and the order
                // is lower-cased; both are written only when a sort order is stored.
                if (sortOrder != null) {
                    listInfo.put("sort_field", columnMapping.getOrDefault(sortColumn, sortColumn));
                    listInfo.put("sort_order", sortOrder.toLowerCase());
                }

                // A stored page length replaces the default and is capped at 100: 50 gives 50, 200
                // gives 100, while 0 or null keeps 25.
                if (pageLength != null && pageLength > 0) {
                    listInfo.put("row_count", Math.min(pageLength, 100));
                }

                jsonObject.put("list_info", listInfo);
            }
        }

        // Keyed by user, not by view: "changes_table_" plus the user ID.
        Row changesTablePersonalizeRow = new Row("UserPersonalize");
        changesTablePersonalizeRow.set("PERSONALIZEKEY", "changes_table_" + userId);
        changesTablePersonalizeRow.set("PERSONALIZEDDATA", jsonObject.toString());
        changesTablePersonalizeRow.set("CREATEDBY", userId);
        userpersonalizeDO.addRow(changesTablePersonalizeRow);
    }

    /**
     * Removes the old table-view data of successfully migrated views: column rows, then view
     * config, then the ViewConfiguration rows, all matched by the VIEWNAME_NO strings. Errors are
     * logged, not rethrown.
     */
    private void deleteOldChangeTableViewData(List<String> viewNameNos, Long helpDeskID) throws Exception {
        // Returns early on an empty list, so no delete runs with an empty IN list.
        if (viewNameNos == null || viewNameNos.isEmpty()) {
            logger.log(Level.INFO, "No old table view data to delete for helpdesk: {0}", helpDeskID);
            return;
        }

        logger.log(Level.INFO, "Deleting old table view data for {0} views in helpdesk: {1}", new Object[]{viewNameNos.size(), helpDeskID});

        try {
            // Column and config rows are deleted before ViewConfiguration, the view definition
            // they are keyed by.
            DeleteQuery deleteColumns = new DeleteQueryImpl(Table.getTable("ACTableColumns"));
            Criteria viewNameCrit = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNos.toArray(), QueryConstants.IN);
            deleteColumns.setCriteria(viewNameCrit);
            DataAccessUtil.getInstance().delete(deleteColumns);

            DeleteQuery deleteViewConfig = new DeleteQueryImpl(Table.getTable("ACTableViewConfig"));
            Criteria nameCrit = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewNameNos.toArray(), QueryConstants.IN);
            deleteViewConfig.setCriteria(nameCrit);
            DataAccessUtil.getInstance().delete(deleteViewConfig);

            DeleteQuery deleteViewDef = new DeleteQueryImpl(Table.getTable("ViewConfiguration"));
            Criteria viewNosCrit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewNameNos.toArray(), QueryConstants.IN);
            deleteViewDef.setCriteria(viewNosCrit);
            DataAccessUtil.getInstance().delete(deleteViewDef);

            logger.log(Level.INFO, "Successfully deleted old table view data for helpdesk: {0}", helpDeskID);

        } catch (Exception e) {
            // A failure partway through can leave some of these tables deleted and others still in
            // place.
            logger.log(Level.SEVERE, "Failed to delete old table view data for helpdesk: " + helpDeskID, e);
        }
    }

    /**
     * Strips descriptive fields from the column lists of change Table widgets in this helpdesk
     * that the system user did not create, and writes back only the widgets that changed, in a
     * single update.
     */
    private void migrateChangeTableWidgetColumns(Long helpDeskID) throws Exception {
        // Widgets whose CREATEDBY equals this user are excluded by the criteria below.
        Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();

        SelectQuery widgetQuery = new SelectQueryImpl(Table.getTable(WIDGET_DEFINITION));
        widgetQuery.addSelectColumn(Column.getColumn(WIDGET_DEFINITION, "*"));

        Criteria helpdeskCrit = new Criteria(Column.getColumn(WIDGET_DEFINITION, "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
        Criteria moduleCrit = new Criteria(Column.getColumn(WIDGET_DEFINITION, "MODULE"), "change", QueryConstants.EQUAL, false);
        Criteria widgetTypeCrit = new Criteria(Column.getColumn(WIDGET_DEFINITION, "WIDGETTYPE"), "Table", QueryConstants.EQUAL, false);
        Criteria nonSystemCrit = new Criteria(Column.getColumn(WIDGET_DEFINITION, "CREATEDBY"), systemUserId, QueryConstants.NOT_EQUAL);

        // All four criteria must hold: module "change", type "Table", not created by the system
        // user, and this helpdesk.
        widgetQuery.setCriteria(moduleCrit.and(widgetTypeCrit).and(nonSystemCrit).and(helpdeskCrit));

        DataObject widgetDO = DataAccessUtil.getInstance().get(widgetQuery);

        if (widgetDO == null || widgetDO.isEmpty()) {
            return;
        }

        // Collects only widgets whose PROPERTIES text actually changed; a null result from
        // removeDescriptiveFieldsFromColumns means there is nothing to write.
        List<Row> updatedRows = new ArrayList<>();

        Iterator widgetIterator = widgetDO.getRows(WIDGET_DEFINITION);
        while (widgetIterator.hasNext()) {
            Row widgetRow = (Row) widgetIterator.next();

            Long widgetId = widgetRow.getLong("WIDGETID");

            try {
                String properties = (String) widgetRow.get("PROPERTIES");
                // A malformed PROPERTIES value throws while being parsed as JSON; that widget is
                // logged and skipped and the others continue.
                String updatedProperties = removeDescriptiveFieldsFromColumns(properties);

                if (updatedProperties != null) {
                    widgetRow.set("PROPERTIES", updatedProperties);
                    updatedRows.add(widgetRow);
                }

            } catch (Exception widgetEx) {
                logger.log(Level.SEVERE, "Failed to migrate columns for widgetId: " + widgetId, widgetEx);
            }
        }

        // Nothing changed, so no update is issued.
        if (updatedRows.isEmpty()) {
            return;
        }

        for (Row updatedRow : updatedRows) {
            widgetDO.updateRow(updatedRow);
        }

        // A single update writes every changed widget of this helpdesk; it is not inside a catch,
        // so a failure here ends this helpdesk's pass in the caller.
        DataAccessUtil.getInstance().update(widgetDO);
        logger.log(Level.INFO, "Migrated {0} change table widgets for helpdesk: {1}", new Object[]{updatedRows.size(), helpDeskID});
    }

    /**
     * Returns the rewritten properties JSON, or null when there is nothing to change: empty text,
     * no "columns" array, an empty array, or no descriptive column in it.
     */
    private String removeDescriptiveFieldsFromColumns(String properties) {
        if (properties == null || properties.trim().isEmpty()) {
            return null;
        }

        JSONObject propertiesJSON = new JSONObject(properties);

        JSONArray columns = propertiesJSON.optJSONArray("columns");
        if (columns == null || columns.length() == 0) {
            return null;
        }

        JSONArray retainedColumns = new JSONArray();

        // Each column is matched by the text before its first dot: "back_out_plan.value" is
        // checked as "back_out_plan", and "title" as itself.
        for (int i = 0; i < columns.length(); i++) {
            String column = columns.optString(i);

            String fieldName = column.contains(".") ? column.substring(0, column.indexOf('.')) : column;

            if (!CHANGE_DESCRIPTIVE_FIELDS.contains(fieldName)) {
                retainedColumns.put(column);
            }
        }

        // Same length means nothing was removed, so the widget is left untouched.
        if (retainedColumns.length() == columns.length()) {
            return null;
        }

        // If every column was descriptive, the widget would have none:
        // ["checklist","close_details"] becomes the seven default columns.
        if (retainedColumns.length() == 0) {
            for (String defaultColumn : DEFAULT_CHANGE_TABLE_WIDGET_COLUMNS) {
                retainedColumns.put(defaultColumn);
            }
        }

        // Only "columns" is replaced; every other property in the widget's JSON is written back as
        // it was.
        propertiesJSON.put("columns", retainedColumns);
        return propertiesJSON.toString();
    }

    /**
     * Maps old list-view column aliases to field names in the new format; the map is used for both
     * column names and the sort field.
     */
    private Map<String, String> getChangeFieldColumnMapForListView() throws Exception {
        Map<String, String> columnMapping = new LinkedHashMap<>();

        columnMapping.put("APPR_STATUS", "approval_status");
        columnMapping.put("CATEGORY", "category");
        columnMapping.put("CHANGEID", "id");
        columnMapping.put("CHANGEMANAGER", "change_manager");
        columnMapping.put("CHANGETYPE", "change_type");
        columnMapping.put("CheckBox", "checkbox");
        columnMapping.put("CLOSURECODENAME", "closure_code");
        columnMapping.put("COMPLETEDTIME", "completed_time");
        columnMapping.put("CREATEDTIME", "created_time");
        columnMapping.put("Edit", "edit");
        columnMapping.put("IMPACT", "impact");
        columnMapping.put("INITIATOR", "change_requester");
        columnMapping.put("ISEMERGENCY", "emergency");
        columnMapping.put("ISOVERDUE", "sla_violation");
        columnMapping.put("ITEM", "item");
        columnMapping.put("Notes", "notes_present");
        columnMapping.put("PRIORITY", "priority");
        columnMapping.put("PROBLEMS", "problems");
        columnMapping.put("QUEUENAME", "group");
        columnMapping.put("RISKNAME", "risk");
        columnMapping.put("SCHEDULEDENDTIME", "scheduled_end_time");
        columnMapping.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
        columnMapping.put("STAGE", "stage");
        // Both STAGE and STAGENAME map to "stage".
        columnMapping.put("STAGENAME", "stage");
        columnMapping.put("STATUSNAME", "status");
        columnMapping.put("SUBCATEGORY", "subcategory");
        columnMapping.put("TASKS", "tasks");
        columnMapping.put("TECHNICIAN", "change_owner");
        columnMapping.put("TEMPLATENAME", "template");
        columnMapping.put("TITLE", "title");
        columnMapping.put("URGENCY", "urgency");
        columnMapping.put("WORKFLOW", "workflow");
        // The alias NAME maps to "site".
        columnMapping.put("NAME", "site");

        // Custom field aliases come from ChangeTemplateODAPIUtil, and each name is prefixed with
        // "udf_fields."; these entries are put after the fixed ones, so on a clash they win.
        HashMap<String, String> dbToApiMap = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("DbToApi", false);
        if (dbToApiMap != null) {
            dbToApiMap.forEach((dbName, apiName) -> {
                columnMapping.put(dbName, "udf_fields." + apiName);
            });
        }

        return columnMapping;
    }

    /**
     * Marks this schedule's Task_Input row with ADMIN_STATUS 4 after the migration loop; if no row
     * matches the schedule ID, nothing is changed.
     */
    private void updateTaskInputAdminStatus(TaskContext tc) throws Exception {
        try {
            Long scheduleId = tc.getScheduleID();
            logger.log(Level.INFO, "Updating task_input admin_status to 4 for schedule ID: {0}", scheduleId);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Task_Input"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            Criteria scheduleIdCrit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            sq.setCriteria(scheduleIdCrit);
            DataObject doObject = DataAccessUtil.getInstance().get(sq);
            if (!doObject.isEmpty()) {
                // Only the first row for the schedule is updated.
                Row row = doObject.getFirstRow("Task_Input");
                row.set("ADMIN_STATUS", 4);
                doObject.updateRow(row);
                DataAccessUtil.getInstance().update(doObject);
                logger.log(Level.INFO, "Successfully updated admin_status to 4 for ChangeListViewPersonalizationMigrationTask");
            }
        } catch (Exception e) {
            // Errors are logged and written to the system log, not rethrown, so executeTask still
            // returns normally.
            logger.log(Level.SEVERE, "Failed to update task_input admin_status ChangeListViewPersonalizationMigrationTask", e);
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "Migration", "Failed to update task_input admin_status ChangeListViewPersonalizationMigrationTask" + e.getMessage(), String.valueOf(e.getCause()), 1, 1);
        }
    }

    /**
     * Only logs; nothing here checks for a stop request, so a running migration goes on to the
     * end.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "ChangeListViewPersonalizationMigrationTask stop requested");
    }

}
