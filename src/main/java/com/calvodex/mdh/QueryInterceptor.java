/*
 * Checks and rewrites every persistence request on its way down an interceptor chain, using the
 * helpdesk, user and flag values held in MDHThreadLocal and the table lists held by MDHSettings.
 * process first guards migration runs and rejects users who may not reach the current helpdesk. It
 * then handles each request by its operation type: it adds helpdesk criteria to select, update and
 * delete queries, and for insert and modify data objects it validates each changed row and sets
 * its HELPDESKID. Validation checks primary key and foreign key values against an allowed range,
 * against user tables, or against common parent rows. Only after all checks pass is the possibly
 * rewritten request handed to the next interceptor. Checks that end a request go through
 * throwDataAccessException, which records an error code for the thread and clears its helpdesk.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A chain link: process does its checks and then forwards to whatever setNextInterceptor stored,
 * so every change it makes to the request's criteria or rows is what the next interceptor sees.
 */
public class QueryInterceptor implements PersistenceInterceptor {

    /**
     * Set through setNextInterceptor; while it is null, process still runs all its checks and
     * rewrites but then returns null instead of delegating.
     */
    PersistenceInterceptor nextPI = null;
    private static Logger logger = Logger.getLogger(QueryInterceptor.class.getName());
    /**
     * Tables that web requests may still add, update or delete in a helpdesk whose status makes
     * canAllowHelpdeskDBOperations false; tables outside allowedModules pass that check as well.
     */
    private HashSet<String> writeAllowedRetiredHelpdeskTables = new HashSet<String>();
    private static final String REQUESTERID = "REQUESTERID";
    /**
     * Keys read from MDHThreadLocal additional info; each is compared with TRUE, so only the exact
     * string "true" turns the matching branch on.
     */
    private static final String IS_USER_SUBMODULE = "is_user_submodule";
    private static final String USER_PROFILE_PIC_ADD = "user_profile_pic_add";
    private static final String CUSTOMER_PORTAL_ICONS = "customer_portal_icons";
    private static final String TRUE = "true";
    /**
     * Column read from flexi personalization rows to find the list view they belong to.
     */
    private static final String VIEWID = "VIEWID"; //No I18N
    /**
     * Read once in the constructor, so a migration flag that changes later is not seen by an
     * instance that already exists.
     */
    private Boolean isRequestFromMigration = null; //No I18N
    /**
     * Module names whose tables count as application tables; hasFrameworkTable treats a table of
     * any other module as a framework table and lets it skip the helpdesk checks.
     */
    List<String> allowedModules = new ArrayList();

    /**
     * Both lookup collections are filled here and not changed afterwards, so they are read without
     * locking.
     */
    public QueryInterceptor() {
        this.allowedModules.add("ServiceDeskPlus");
        // The second module is added only under this license, so under other licenses that
        // module's tables are handled as framework tables.
        if (MDHLicense.isMSPOrSCP()) {
            this.allowedModules.add("MSPDesk");
        }

        // Table names must match the names that getModifiedTables and the criteria table alias
        // return, because lookups use HashSet.contains and are case-sensitive.
        this.writeAllowedRetiredHelpdeskTables.add("ACTableColumns");
        this.writeAllowedRetiredHelpdeskTables.add("ServiceDeskTableView");
        this.writeAllowedRetiredHelpdeskTables.add("UserPersonalize");
        this.writeAllowedRetiredHelpdeskTables.add("WidgetDimensionDetail");
        this.writeAllowedRetiredHelpdeskTables.add("ExternalWidgetDetail");
        this.writeAllowedRetiredHelpdeskTables.add("EventNotification_PersView");
        this.writeAllowedRetiredHelpdeskTables.add("SolutionInfo");
        this.writeAllowedRetiredHelpdeskTables.add("TECHNICIANSTATUS");
        this.writeAllowedRetiredHelpdeskTables.add("ErrorLog");
        this.writeAllowedRetiredHelpdeskTables.add("GlobalConfig");
        this.writeAllowedRetiredHelpdeskTables.add("RememberMeDetails");
        this.writeAllowedRetiredHelpdeskTables.add("HelpDeskDetails");
        this.writeAllowedRetiredHelpdeskTables.add("UserDefaultHelpDesk");
        this.writeAllowedRetiredHelpdeskTables.add("MobileAuthKey");
        this.writeAllowedRetiredHelpdeskTables.add("UserViewTime");
        this.writeAllowedRetiredHelpdeskTables.add("LockedAccountDetails");
        this.writeAllowedRetiredHelpdeskTables.add("DynamicNotifications");
        this.writeAllowedRetiredHelpdeskTables.add("UserNotifications");
        this.writeAllowedRetiredHelpdeskTables.add("FlexiViewSQL");
        this.writeAllowedRetiredHelpdeskTables.add("DisplayColumnDetails");
        this.writeAllowedRetiredHelpdeskTables.add("SortColumnDetails");
        this.writeAllowedRetiredHelpdeskTables.add("SelectQuery");
        this.writeAllowedRetiredHelpdeskTables.add("ACTableViewConfig");
        this.writeAllowedRetiredHelpdeskTables.add("Sticky_Notes");
        this.writeAllowedRetiredHelpdeskTables.add("HelpDeskOwners");
        this.writeAllowedRetiredHelpdeskTables.add("PendingIndexRecords");
        // The migration flag depends on MDHSettings being set up before this interceptor is built.
        this.isRequestFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
    }

    /**
     * Runs, in order: the migration guard, the authorization check, then the branch for the
     * request's operation type, and finally delegation to nextPI. DataAccessException passes
     * through unchanged. Any other exception, including the plain Exceptions thrown inside, is
     * printed and rethrown as a DataAccessException that carries only its message.
     */
    public Object process(PersistenceRequest pRequest) throws DataAccessException {
        try {

            // These thread-local values are the request's context. Under org admin operations,
            // rows are written as common data with a null HELPDESKID.
            Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
            Long userId = MDHThreadLocal.getUserId();
            boolean isOrgAdminOperationEnabled = MDHThreadLocal.isOrgAdminOperationEnabled();
            // During migration, only reads (type 603, handled as a RetrievePersistenceRequest
            // below) may run without a helpdesk. Any other request that names a table in the
            // referred MDH list is stopped.
            if (defaultHelpDeskId == null && pRequest.getOperationType() != 603 && isRequestFromMigration) {
                if (pRequest.getTableList() != null) {
                    List<String> referredMDHTables = MDHSettings.getInstance().getReferredMDHTables();
                    for (String tableName : pRequest.getTableList()) {
                        if (referredMDHTables != null && referredMDHTables.contains(tableName)) {
                            // A plain Exception, so the generic catch below turns it into a
                            // DataAccessException with the same message.
                            throw new Exception("During migration, you cannot do CRUD operations on helpdesk specific tables without helpdeskid");
                        }
                    }
                }
            }

            // Authorization runs only when a user is known, the access filter has not already
            // authorized the request, and no helpdesk-level operation is in progress.
            if (!MDHThreadLocal.isEsmAccessAuthorizedByFilter() && userId != null && !MDHSettings.getInstance().isHelpdeskOperationInProcess()) {
                // Rejects when there is no helpdesk or the id is not valid. It also rejects a user
                // who is not a portal user of the helpdesk, unless org admin mode or
                // skipUserValidation applies. Example: user 5, helpdesk 3, neither flag set, and
                // isPortalUser(5) false, so UNAUTHORIZED_ACCESS.
                if (defaultHelpDeskId == null || (!isOrgAdminOperationEnabled && !MDHUsers.getInstance().isPortalUser(userId) && !MDHThreadLocal.skipUserValidation()) || !MDHSettings.getInstance().isValidHelpdeskId(defaultHelpDeskId)) {
                    logger.log(Level.WARNING, "User (" + userId + ") doesn't have a permission to access the helpdesk instance (" + defaultHelpDeskId + ").");
                    // Never returns: it records the code for this thread, clears the thread's
                    // helpdesk and throws.
                    throwDataAccessException("UNAUTHORIZED_ACCESS");
                }
            }
            // Helpdesk scoping runs only when the skip flag is null or FALSE, a helpdesk is set,
            // and the type is not 604. Otherwise only the fallback at the end of this chain may
            // apply.
            if (((MDHThreadLocal.getCanSkipEsmCheck() == null || Boolean.FALSE.equals(MDHThreadLocal.getCanSkipEsmCheck()))) && defaultHelpDeskId != null && pRequest.getOperationType() != 604) {

                // Read once here and reused by the add, update and delete retired-status checks
                // below.
                String helpDeskStatus = MDHSettings.getInstance().getHelpdeskStatus(defaultHelpDeskId);
                // Web requests are blocked for users with restricted access to a retired or
                // license-expired helpdesk, except while a helpdesk deletion is in progress.
                if (!MDHSettings.getInstance().isHelpDeskDeletionInProcess() && !MDHThreadLocal.isEsmAccessAuthorizedByFilter() && MDHThreadLocal.isRequestFromWeb() && MDHSettings.getInstance().isRestrictedAccessHelpdesk(defaultHelpDeskId, userId)) {
                    logger.log(Level.WARNING, "User (" + userId + ") doesn't have a permission to access the 'Retired'/'License Expired' helpdesk instance (" + defaultHelpDeskId + ").");
                    throwDataAccessException("RESTRICTED_ACCESS");
                }
                // When this flag is true, every non-read request returns null at once. nextPI is
                // never called, so the write goes no further down the chain.
                if (MDHThreadLocal.getAdditionalInfo("mirrorReq_LB") != null && (boolean) MDHThreadLocal.getAdditionalInfo("mirrorReq_LB") && pRequest.getOperationType() != 603) {
                    return null;
                }
                // Reads keep going to the next interceptor, but their SelectQuery first gets
                // helpdesk criteria added in place.
                if (pRequest.getOperationType() == 603) {
                    MDHSettings.getInstance().updateHelpdeskCriteria(((RetrievePersistenceRequest) pRequest).getQuery(), true);
                } else if (pRequest.getOperationType() == 600) {
                    // Create requests are checked only when the data object holds at least one
                    // application table; hasFrameworkTable returns true only when none of its
                    // tables belong to allowedModules.
                    DataObject dObj = ((CreatePersistenceRequest) pRequest).getDataObject();

                    if (!this.hasFrameworkTable(dObj)) {
                        // A write from the web to a retired or license-expired helpdesk passes
                        // only if every modified application table is in the write-allowed set.
                        if (MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(dObj)) {
                            logger.log(Level.WARNING, "Add operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
                            throwDataAccessException("ADD_OPERATIONS_NOT_ALLOWED");
                        }
                        List<ActionInfo> changes = dObj.getOperations();
                        if (changes != null && changes.size() > 0) {
                            // ColumnAliases rows whose TABLENAME names a dynamic table are renamed
                            // to the dynamic table's real name before the rows are validated.
                            if (dObj.containsTable("ColumnAliases") && !MDHSettings.getInstance().isAssetBuild()) {
                                Iterator it;
                                Row rowObj = null;
                                String dynamicTableName = null;
                                it = dObj.getRows("ColumnAliases");
                                while (it.hasNext()) {
                                    rowObj = (Row) it.next();
                                    dynamicTableName = (String) rowObj.get("TABLENAME");
                                    if (MDHSettings.getInstance().isDynamicTable(dynamicTableName)) {
                                        rowObj.set("TABLENAME", MDHSettings.getInstance().getDynamicTableName(dynamicTableName));
                                        // updateRow records the changed value in the data object,
                                        // so the rename is what gets persisted.
                                        dObj.updateRow(rowObj);
                                    }
                                }
                            }
                            // Rows of these tables carry a HELPDESKID column that this branch
                            // fills in, unless the table is also listed in the common MDH tables.
                            List<String> directMDHTables = MDHSettings.getInstance().getMDHTables();

                            Row rowObj = null;

                            // While a helpdesk is being created, rows are stamped with the new
                            // helpdesk's id rather than the thread's current one.
                            if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
                                defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
                            }

                            // Each action carries one row; operation codes 1 and 2 choose
                            // different stamping rules below.
                            for (ActionInfo action : changes) {
                                rowObj = (Row) action.getValue();
                                // isValidRow is evaluated first for every row, whatever its table,
                                // so its range and user checks and any exceptions apply even to
                                // tables that are not stamped afterwards.
                                if (this.isValidRow(rowObj, dObj, defaultHelpDeskId, 1) && directMDHTables.contains(rowObj.getOriginalTableName()) && !MDHSettings.getInstance().getCommonMDHTables().contains(rowObj.getOriginalTableName())) {
                                    // In org admin mode, every direct MDH row is saved as common
                                    // data with a null HELPDESKID, whatever its operation code.
                                    if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                                        rowObj.set("HELPDESKID", null);
                                        dObj.updateRow(rowObj);
                                    } else if (action.getOperation() == 2 && (!rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() || rowObj.getOriginalValue("HELPDESKID") != null)) {
                                        rowObj.set("HELPDESKID", defaultHelpDeskId);
                                        dObj.updateRow(rowObj);
                                    } else if (action.getOperation() == 1) {
                                        // These tables depend on the user_add and global_add
                                        // flags. The two audit tables join this group only when
                                        // user_add is "true"; otherwise they fall to their own
                                        // rule further down.
                                        if ("UDFHistoryMapping".equals(rowObj.getOriginalTableName()) || "ColumnAliases".equals(rowObj.getOriginalTableName()) || "SDeskAttachment".equals(rowObj.getOriginalTableName()) || "UserAttachments".equals(rowObj.getOriginalTableName()) || "EntityFieldMapping".equals(rowObj.getOriginalTableName()) || "TEMPLATEFIELDS".equals(rowObj.getOriginalTableName()) || "UDF_PickListValues".equals(rowObj.getOriginalTableName()) || ("true".equals(MDHThreadLocal.getAdditionalInfo("user_add")) && ("AdminAuditHistory".equals(rowObj.getOriginalTableName()) || "AdminAuditHistoryDiff".equals(rowObj.getOriginalTableName())))) {
                                            // Stamps unless user_add or global_add is "true". Even
                                            // with a flag, a non-org-admin in an MDH setup still
                                            // stamps. Example: user_add "true", org admin off, MDH
                                            // setup true gives the helpdesk id; MDH setup false
                                            // gives null.
                                            if ((!"true".equals(MDHThreadLocal.getAdditionalInfo("user_add")) && !"true".equals(MDHThreadLocal.getAdditionalInfo("global_add"))) || (!MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup())) {
                                                rowObj.set("HELPDESKID", defaultHelpDeskId);
                                            } else {
                                                rowObj.set("HELPDESKID", null);
                                            }
                                        } else if ("DepartmentAttachments".equals(rowObj.getOriginalTableName())) {
                                            // Department attachments are common data outside an
                                            // MDH setup and helpdesk-specific inside one.
                                            if (!MDHSettings.getInstance().isMDHSetup()) {
                                                rowObj.set("HELPDESKID", null);
                                            } else {
                                                rowObj.set("HELPDESKID", defaultHelpDeskId);
                                            }
                                        } else if (!"MediaDetails".equalsIgnoreCase(rowObj.getOriginalTableName()) && !"FileInfo".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                            if ("UserDeptHistory".equals(rowObj.getOriginalTableName()) || "UserDeptHistoryDetails".equals(rowObj.getOriginalTableName())) {
                                                // Null only when isUserHistoryInfo is not "true" and
                                                // one of these holds: org admin mode, no MDH setup,
                                                // or isUserAddHistoryInfo set to "true". Otherwise
                                                // the history row belongs to the current helpdesk.
                                                if (!"true".equals(MDHThreadLocal.getAdditionalInfo("isUserHistoryInfo")) && (MDHThreadLocal.isOrgAdminOperationEnabled() || !MDHSettings.getInstance().isMDHSetup() || "true".equals(MDHThreadLocal.getAdditionalInfo("isUserAddHistoryInfo")))) {
                                                    rowObj.set("HELPDESKID", null);
                                                } else {
                                                    rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                }
                                            } else if ("ReportSubModules".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                                // Submodules and report columns created for a user
                                                // submodule are shared across helpdesks.
                                                if (TRUE.equals(MDHThreadLocal.getAdditionalInfo(IS_USER_SUBMODULE))) {
                                                    rowObj.set("HELPDESKID", null);
                                                } else {
                                                    rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                }
                                            } else if ("ReportColumnDetails".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                                if (TRUE.equals(MDHThreadLocal.getAdditionalInfo(IS_USER_SUBMODULE))) {
                                                    rowObj.set("HELPDESKID", null);
                                                } else {
                                                    rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                }
                                            } else if ("AdminAuditHistory".equalsIgnoreCase(rowObj.getOriginalTableName()) || "AdminAuditHistoryDiff".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                                // Audit rows marked IS_COMMON_DATA are kept common;
                                                // all other audit rows are stamped.
                                                if (TRUE.equals(MDHThreadLocal.getAdditionalInfo("IS_COMMON_DATA"))) {
                                                    rowObj.set("HELPDESKID", null);
                                                } else {
                                                    rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                }
                                            } else if ("OrgRoles".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                                // Only roles associated with a GROUP are
                                                // helpdesk-specific; any other value, null included,
                                                // makes the role common.
                                                if (!"GROUP".equals(rowObj.get("ASSOCIATEDENTITY"))) {
                                                    rowObj.set("HELPDESKID", null);
                                                } else {
                                                    rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                }
                                            } else if ("RoleDefinition".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                                // Follows the OrgRoles row in the same data object
                                                // whose ORGROLEID equals this ROLEID. Only a
                                                // non-GROUP match makes the definition common; no
                                                // match, or no OrgRoles table, stamps it.
                                                if (dObj.containsTable("OrgRoles")) {
                                                    Row orgRow = dObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), rowObj.get("ROLEID"), QueryConstants.EQUAL));//No i18n
                                                    if (orgRow != null && !"GROUP".equals(orgRow.get("ASSOCIATEDENTITY"))) {
                                                        rowObj.set("HELPDESKID", null);
                                                    } else {
                                                        rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                    }
                                                } else {
                                                    rowObj.set("HELPDESKID", defaultHelpDeskId);
                                                }
                                            } else if ("SITEROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName()) || "REGIONROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName()) || "DEPTROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName()) || "ORGANIZATIONROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName())) {
                                                rowObj.set("HELPDESKID", null);
                                            } else {
                                                // Any other direct MDH table gets the current
                                                // helpdesk id on insert.
                                                rowObj.set("HELPDESKID", defaultHelpDeskId);
                                            }
                                        } else if ("true".equals(MDHThreadLocal.getAdditionalInfo(USER_PROFILE_PIC_ADD)) || (MDHLicense.isSCPLicense() && "true".equals(MDHThreadLocal.getAdditionalInfo(CUSTOMER_PORTAL_ICONS)))) {
                                            rowObj.set("HELPDESKID", null);
                                        } else {
                                            rowObj.set("HELPDESKID", defaultHelpDeskId);
                                        }
                                        dObj.updateRow(rowObj);
                                    }
                                } else if (MDHThreadLocal.isOrgAdminOperationEnabled() && !directMDHTables.contains(rowObj.getOriginalTableName()) && MDHSettings.getInstance().getReferredMDHTables().contains(rowObj.getOriginalTableName())) {

                                    throw new DataAccessException("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : " + rowObj.getOriginalTableName());
                                }
                                // Runs for every row, whether or not it was stamped, so portal
                                // technician key columns stay in line with their user id columns.
                                updatePortalTechIDColumn(dObj, rowObj);
                                if (!MDHSettings.getInstance().isMDHSetup()) {
                                    // Outside an MDH setup, rows tied to a common flexi list view
                                    // are forced back to a null HELPDESKID, overriding any stamp
                                    // set above.
                                    updateCommonFlexiListviewHelpdeskColumn(dObj, rowObj);
                                }
                                if (MDHThreadLocal.getIntegrationKey() != null) {
                                    // The integration key is applied to history rows only when one
                                    // is set on the thread.
                                    MDHSettings.getInstance().updateIntegrationKeyForHistoryOperation(dObj, rowObj);
                                }
                            }
                        }
                    }
                } // update operation check 
                else if (pRequest.getOperationType() == 601) {
                    // A modify request carries either a data object or an UpdateQuery; the checks
                    // differ for each.
                    DataObject dObj = ((ModifyPersistenceRequest) pRequest).getDataObject();
                    // Falls back to the UpdateQuery when the data object is missing, empty, or
                    // holds only framework tables.
                    if (dObj == null || dObj.isEmpty() || this.hasFrameworkTable(dObj)) {
                        UpdateQuery updateQuery = ((ModifyPersistenceRequest) pRequest).getUpdateQuery();
                        if (updateQuery != null) {
                            // Portal technician key columns are filled before the framework table
                            // check, so they are updated even for tables that skip scoping.
                            updatePortalTechIDColumn(updateQuery);
                            // hasValidData throws on out-of-range keys. It returns false outside
                            // an MDH setup or helpdesk creation, which skips adding criteria.
                            if (!this.hasFrameworkTable(updateQuery.getTableName()) && this.hasValidData(updateQuery)) {
                                if (MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(updateQuery.getTableName())) {
                                    logger.log(Level.WARNING, "Update operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
                                    throwDataAccessException("UPDATE_OPERATIONS_NOT_ALLOWED");
                                }
                                Criteria criteria = updateQuery.getCriteria();
                                // Helpdesk and user criteria are ANDed onto the query's own.
                                // Example: own criteria A, helpdesk criteria H, user criteria U
                                // give A AND (H AND U); with no A the result is H AND U.
                                Criteria additionalCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(updateQuery.getTableName());
                                Criteria userCriteria = getUserCriteria(updateQuery);
                                if (userCriteria != null) {
                                    additionalCriteria = additionalCriteria == null ? userCriteria : additionalCriteria.and(userCriteria);
                                }
                                if (additionalCriteria != null) {
                                    criteria = criteria == null ? additionalCriteria : criteria.and(additionalCriteria);
                                    // The update query is changed in place, so later interceptors
                                    // and the database see the narrowed criteria.
                                    updateQuery.setCriteria(criteria);
                                }
                            }
                        }
                    } else {
                        // Object-based updates face the same retired-helpdesk rule as creates,
                        // checked over the modified tables.
                        if (MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(dObj)) {
                            logger.log(Level.WARNING, "Update operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
                            throwDataAccessException("UPDATE_OPERATIONS_NOT_ALLOWED");
                        }
                        List<ActionInfo> changes = dObj.getOperations();
                        if (changes != null && changes.size() > 0) {
                            Row rowObj = null;
                            List<String> directMDHTables = MDHSettings.getInstance().getMDHTables();

                            // As in creates, rows edited during helpdesk creation are stamped with
                            // the new id.
                            if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
                                defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
                            }

                            for (ActionInfo action : changes) {
                                rowObj = (Row) action.getValue();
                                // Operation 2 tells isValidRow to compare against original values,
                                // so moving rows between helpdesks or out of common data is
                                // refused.
                                if (this.isValidRow(rowObj, dObj, defaultHelpDeskId, 2) && directMDHTables.contains(rowObj.getOriginalTableName()) && !MDHSettings.getInstance().getCommonMDHTables().contains(rowObj.getOriginalTableName())) {
                                    // This block covers common rows (nullable column, original
                                    // value null) and a helpdesk id of zero or below. Only org
                                    // admin mode changes such rows, and it keeps them common;
                                    // other users leave HELPDESKID as it is.
                                    if ((rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() && rowObj.getOriginalValue("HELPDESKID") == null) || defaultHelpDeskId <= 0) {
                                        if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                                            if (action.getOperation() == 2) {
                                                // Org admin edits may not take over a row that
                                                // originally belonged to a helpdesk; this case is
                                                // reachable only when the helpdesk id is zero or
                                                // below.
                                                if (rowObj.getOriginalValue("HELPDESKID") != null) {
                                                    throw new Exception("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : " + rowObj.getOriginalTableName());
                                                }
                                                rowObj.set("HELPDESKID", null);
                                                dObj.updateRow(rowObj);
                                            } else if (action.getOperation() == 1) {
                                                rowObj.set("HELPDESKID", null);
                                                dObj.updateRow(rowObj);
                                            }
                                        }
                                    } else if (action.getOperation() == 2) {
                                        rowObj.set("HELPDESKID", defaultHelpDeskId);
                                        dObj.updateRow(rowObj);
                                    } else if (action.getOperation() == 1) {
                                        rowObj.set("HELPDESKID", defaultHelpDeskId);
                                        dObj.updateRow(rowObj);
                                    }
                                } else if (MDHThreadLocal.isOrgAdminOperationEnabled() && !directMDHTables.contains(rowObj.getOriginalTableName()) && MDHSettings.getInstance().getReferredMDHTables().contains(rowObj.getOriginalTableName())) {
                                    throw new DataAccessException("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : " + rowObj.getOriginalTableName());
                                }
                                // The technician key and flexi list view rules apply after each
                                // row, in the same order as in creates.
                                updatePortalTechIDColumn(dObj, rowObj);
                                if (!MDHSettings.getInstance().isMDHSetup()) {
                                    updateCommonFlexiListviewHelpdeskColumn(dObj, rowObj);
                                }
                            }
                        }
                    }
                } // delete operation check
                else if ((pRequest.getOperationType() == 602) && (MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().isHelpDeskCreationInProcess() || MDHSettings.getInstance().isHelpDeskUpdateInProcess() || MDHSettings.getInstance().isHelpDeskDeletionInProcess())) {

                    // Criteria come from the request itself or, when that is null, from its delete
                    // query.
                    Criteria criteria = ((DeletePersistenceRequest) pRequest).getCriteria();
                    if (criteria == null && ((DeletePersistenceRequest) pRequest).getQuery() != null) {
                        criteria = ((DeletePersistenceRequest) pRequest).getQuery().getCriteria();
                    }
                    if (criteria != null) {
                        // The target table is taken from the leftmost leaf of the criteria tree,
                        // so the first condition must be on the table being deleted from.
                        String tableName = this.getTableName(criteria);

                        // The retired-status block is skipped for framework tables and while a
                        // helpdesk deletion is running.
                        if (MDHThreadLocal.isRequestFromWeb() && !this.hasFrameworkTable(tableName) && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) && !isTableAllowedForRetiredHelpdesk(tableName) && !MDHSettings.getInstance().isHelpDeskDeletionInProcess()) {
                            logger.log(Level.WARNING, "Delete operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
                            throwDataAccessException("DELETE_OPERATIONS_NOT_ALLOWED");
                        }

                        Criteria additionalCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(tableName, false);
                        // A user UDF delete in org admin mode drops helpdesk scoping.
                        // getUserCriteriaForDelete also returns null in org admin mode, so such
                        // deletes get no extra criteria.
                        if ("true".equals(MDHThreadLocal.getAdditionalInfo("user_udf_delete")) && MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            additionalCriteria = null;
                        }
                        Criteria userCriteria = getUserCriteriaForDelete(tableName);
                        if (userCriteria != null) {
                            additionalCriteria = additionalCriteria == null ? userCriteria : additionalCriteria.and(userCriteria);
                        }
                        // A delete without a query uses an OperationInfo cached in the request
                        // under the original criteria. The combined criteria are used only when
                        // that info is first built; an info that is already cached is reused
                        // unchanged.
                        if (((DeletePersistenceRequest) pRequest).getQuery() == null) {
                            OperationInfo delInfo = (OperationInfo) ((DeletePersistenceRequest) pRequest).getContextInfo(criteria);
                            if (delInfo == null) {
                                if (additionalCriteria != null) {
                                    delInfo = DeleteUtil.getDeleteInfo(tableName, criteria.and(additionalCriteria));
                                } else {
                                    delInfo = DeleteUtil.getDeleteInfo(tableName, criteria);
                                }
                                ((DeletePersistenceRequest) pRequest).setContextInfo(criteria, delInfo);
                            }
                        } else if (additionalCriteria != null) {
                            ((DeletePersistenceRequest) pRequest).getQuery().setCriteria(criteria.and(additionalCriteria));
                        }

                    } else {
                        // A delete with no criteria is refused when any table is an MDH table or a
                        // referred user table; deletes on other tables go through.
                        for (String tableName : pRequest.getTableList()) {
                            if (MDHSettings.getInstance().isMDHTable(tableName) || MDHSettings.getInstance().getReferredPKUserTables().contains(tableName)) {
                                throw new DataAccessException("Deleting table data without criteria is not allowed : " + (DeletePersistenceRequest) pRequest);
                            }
                        }
                    }
                }
            } else if (MDHThreadLocal.isOnlyCommonDataToBeFetched() && pRequest.getOperationType() == 603) {
                logger.log(Level.SEVERE, "There is no HELPDESKID in threadlocal. So all helpdesk data to fetcehd for referred MDH tables.");
                MDHSettings.getInstance().updateHelpdeskCriteria(((RetrievePersistenceRequest) pRequest).getQuery(), true);
            }
        } catch (DataAccessException dae) {            
            throw dae;
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is carried into the new exception; the stack trace is printed just
            // above.
            throw new DataAccessException(e.getMessage());
        }
        if (nextPI != null) {
            // Reached only when every check passed; the next interceptor gets the request with its
            // rewritten criteria and rows.
            return nextPI.process(pRequest);
        } else {
            return null;
        }
    }

    /**
     * Checks a single table name against the write-allowed set; framework tables are handled by
     * the callers.
     */
    private boolean isTableAllowedForRetiredHelpdesk(String tableName) {

        if (this.writeAllowedRetiredHelpdeskTables.contains(tableName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first modified table that is neither a framework table nor
     * write-allowed. Example: modified tables UserPersonalize and one other application table give
     * false. An empty or null list gives true.
     */
    private boolean isTableAllowedForRetiredHelpdesk(DataObject dObj) throws Exception {
        // The cast requires the data object to be a WritableDataObject; any other type fails here
        // and process wraps the error.
        List<String> tableNames = ((WritableDataObject) dObj).getModifiedTables();
        if (tableNames != null && tableNames.size() > 0) {
            for (String tableName : tableNames) {
                if (!this.hasFrameworkTable(tableName) && !this.writeAllowedRetiredHelpdeskTables.contains(tableName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks only left children, so for (A AND B) OR C the result is the table alias of A's column.
     * A query that uses an alias returns the alias, not the table name.
     */
    private String getTableName(Criteria criteria) {
        while (criteria.getLeftCriteria() != null) {
            criteria = criteria.getLeftCriteria();
        }
        return criteria.getColumn().getTableAlias();
    }

    /**
     * Runs in two phases. Primary key values are range-checked first, always. Then, outside an MDH
     * setup or creation, it returns false. Otherwise foreign key values pointing at referred MDH
     * tables are range-checked and it returns true.
     */
    private boolean hasValidData(UpdateQuery updateQuery) throws Exception {
        HashMap updatedColumns = (HashMap) updateQuery.getUpdateColumns();
        TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(updateQuery.getTableName());
        List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
        // A primary key column is skipped unless it has a generated value or refers to an MDH
        // table.
        for (String columnName : pkColumns) {
            //Check if the update table has any PK column and check if s referring field in other MDH table
            if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !MDHSettings.getInstance().isReferringMDHTable(tableObj, columnName)) {
                //allow only if it is not referring MDH table
                continue;
            }
            //if the above condition is passed, then it should be within the allowed range
            Object objectValue = updatedColumns.get(Column.getColumn(updateQuery.getTableName(), columnName));
            if (objectValue instanceof Number) {
                Number value = (Number) objectValue;
                if (value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue())) {
                    throw new DataAccessException("Invalid range provided for the PK column '" + columnName + "' in table '" + updateQuery.getTableName());
                }
            }
        }
        // The false result tells the caller not to add helpdesk or user criteria.
        if ((!MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isHelpDeskCreationInProcess())) {
            return false;
        }
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getTableDefinitionByName(updateQuery.getTableName()).getForeignKeyList();
        if (fkdList != null && fkdList.size() > 0 && updatedColumns != null && updatedColumns.size() > 0) {
            Number value;
            List<String> allMDHTables = MDHSettings.getInstance().getReferredMDHTables();
            for (ForeignKeyDefinition fkd : fkdList) {
                for (String childColumnName : fkd.childColumnNames()) {
                    // Portal technician user id columns are filled in by updatePortalTechIDColumn,
                    // so their values are not range-checked here.
                    if (MDHSettings.getInstance().isReferringPortalTechUserIDColumn(fkd.getSlaveTableName(), childColumnName)) {
                        //values for this column should not be considered here. It should be checked from PortalTechnicians tables
                        continue;
                    }
                    if (allMDHTables.contains(fkd.parentTableName())) {
                        Object objectValue = updatedColumns.get(Column.getColumn(fkd.getSlaveTableName(), childColumnName));
                        if (objectValue instanceof Number) {
                            value = (Number) objectValue;
                            // Out-of-range values are still allowed when they point at an existing
                            // row of a direct MDH parent whose HELPDESKID is nullable, that is, a
                            // common row.
                            if (value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, childColumnName, value.longValue())) {
                                throw new DataAccessException("Invalid range provided for the column '" + childColumnName + "' in table '" + updateQuery.getTableName());
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true or throws; it never returns false. Asset builds, helpdesk creation or update,
     * and org admin mode skip every check. Otherwise it fixes the row's helpdesk, blocks moves
     * between helpdesks, then checks primary key and changed foreign key values.
     */
    private boolean isValidRow(Row rowObj, DataObject dObj, Long defaultHelpDeskId, int operation) throws Exception {
        if (MDHSettings.getInstance().isAssetBuild() || MDHSettings.getInstance().isHelpDeskCreationInProcess() || MDHSettings.getInstance().isHelpDeskUpdateInProcess() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
            return true;
        } else {
            List<String> mdhTables = MDHSettings.getInstance().getMDHTables();
            boolean isCommonData = false;
            if (mdhTables.contains(rowObj.getOriginalTableName())) {
                // Read before any change, so the checks below see the value the caller supplied.
                Long existingHelpDeskId = (Long) rowObj.get("HELPDESKID");
                if (existingHelpDeskId != null && !existingHelpDeskId.equals(defaultHelpDeskId)) {
                    // A row naming another helpdesk is pulled to the current one, except
                    // PortalUsers rows while MDHSettings reports an organization admin.
                    if (!"PortalUsers".equals(rowObj.getOriginalTableName()) || !MDHSettings.getInstance().isOrganizationAdmin()) {
                        rowObj.set("HELPDESKID", defaultHelpDeskId);
                    }
                }
                // Creates, operation 1, have no original helpdesk to compare with.
                Long oldHelpDeskId = 1 == operation ? null : (Long) rowObj.getOriginalValue("HELPDESKID");
                // Turning common data into helpdesk data is refused. Example: original null,
                // supplied 7, operation 2 throws.
                if (2 == operation && oldHelpDeskId == null && existingHelpDeskId != null) {
                    throw new Exception("You are not allowed to update the common data");
                } else if (oldHelpDeskId != null && !oldHelpDeskId.equals(defaultHelpDeskId)) {
                    throw new Exception("You are currently using '" + MDHSettings.getInstance().getHelpdeskDetails().get(oldHelpDeskId) + "' and cannot do CRUD operation on other servicedesk instance '" + MDHSettings.getInstance().getHelpdeskDetails().get(defaultHelpDeskId) + "'");
                }
                // Read after the possible rewrite above; a null value in a nullable column marks
                // the row as common, which skips the primary key range check.
                isCommonData = rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() && rowObj.get("HELPDESKID") == null;

            }

            List<String> pkColumns = rowObj.getPKColumns();

            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(rowObj.getOriginalTableName());
            if (!isCommonData) {
                for (String columnName : pkColumns) {
                    // Only primary key columns that refer to an MDH table are checked, and only
                    // their numeric values.
                    if(MDHSettings.getInstance().isColumnReferringMDHTable(tableObj,columnName)){
                        Object objectValue = rowObj.get(columnName);
                        if (objectValue instanceof Number) {
                            Number value = (Number) objectValue;
                            if (value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, columnName, value.longValue())) {
                                throw new DataAccessException("Invalid range provided for the PK column '" + columnName + "' in table '" + rowObj.getOriginalTableName());
                            }
                        }
                    }
                }
            }
            
            // Foreign key values are checked only when numeric and different from the row's
            // original value, so unchanged references pass.
            List<ForeignKeyDefinition> fkdList = rowObj.getTableDefinition().getForeignKeyList();
            if (fkdList != null && fkdList.size() > 0) {
                List<String> referredMDHTables = MDHSettings.getInstance().getReferredMDHTables();
                for (ForeignKeyDefinition fkd : fkdList) {
                    for (String childColumnName : fkd.childColumnNames()) {
                        if (MDHSettings.getInstance().isReferringPortalTechUserIDColumn(fkd.getSlaveTableName(), childColumnName)) {
                            //values for this column should not be considered here. It should be checked from PortalTechnicians tables
                            continue;
                        }
                        Object objectValue = rowObj.get(childColumnName);
                        if (objectValue instanceof Number) {
                            Number value = (Number) objectValue;
                            if (value != null && !value.equals(rowObj.getOriginalValue(childColumnName))) {
                                // Only in an MDH setup, with user validation on and for ids that
                                // are not system generated, a user reference must match one of
                                // these: a PortalUsers row in this data object, a
                                // PortalTechnicians row with that ID, or an existing portal user.
                                if (MDHSettings.getInstance().isColumnReferringUserTable(fkd.getSlaveTableName(), childColumnName) && !MDHSettings.getInstance().skipUserValidationTables.contains(rowObj.getOriginalTableName())) {
                                    if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.skipUserValidation() && !MDHUsers.getInstance().getSystemGeneratedUserIds().contains(value.longValue())) {
                                        if (dObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long) value, QueryConstants.EQUAL)) == null) {
                                            if (dObj.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), (Long) value, QueryConstants.EQUAL)) == null) {
                                                if (!MDHUsers.getInstance().isPortalUser((Long) value)) {
                                                    throw new DataAccessException("Invalid userid provided for the column '" + fkd.childColumnNames().get(0) + "' in table '" + rowObj.getOriginalTableName());
                                                }
                                            }
                                        }
                                    }
                                } else if (MDHSettings.getInstance().isColumnReferringCITable(fkd.getSlaveTableName(), (String) fkd.childColumnNames().get(0))) {
                                    if (!hasParenTableDataIndobj(dObj, fkd, value)) {
                                        if (!MDHSettings.getInstance().isInAllowedRange(value.longValue())) {
                                            throw new DataAccessException("Invalid ciid provided for the column '" + fkd.childColumnNames().get(0) + "' in table '" + rowObj.getOriginalTableName());
                                        }
                                    }
                                } else if (referredMDHTables.contains(fkd.parentTableName())) {
                                    // For direct MDH parents with a nullable HELPDESKID, in an MDH
                                    // setup, a referenced row that is not in this data object must
                                    // exist in the database. The lookup matches only the first
                                    // parent key column.
                                    if (mdhTables.contains(fkd.parentTableName()) && MetaDataUtil.getTableDefinitionByName(fkd.parentTableName()).getColumnDefinitionByName("HELPDESKID").isNullable()) {
                                        if (MDHSettings.getInstance().isMDHSetup() && !hasParenTableDataIndobj(dObj, fkd, value)) {
                                            String tableName = fkd.parentTableName();
                                            Criteria criteria = new Criteria(Column.getColumn(tableName, (String) fkd.parentColumnNames().get(0)), value, QueryConstants.EQUAL);
                                            DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(tableName, criteria);
                                            if (!dObject.containsTable(tableName)) {
                                                throw new DataAccessException("Invalid value provided for the column '" + fkd.childColumnNames().get(0) + "' in table '" + rowObj.getOriginalTableName());
                                            }
                                        }
                                    } else {
                                        // Other referred MDH parents need the value in the allowed
                                        // range, or an existing common parent row.
                                        if (!MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, (String) fkd.childColumnNames().get(0), value.longValue())) {
                                            throw new DataAccessException("Invalid range provided for the column '" + fkd.childColumnNames().get(0) + "' in table '" + rowObj.getOriginalTableName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Returns true when a foreign key on columnName leads to a direct MDH parent with a nullable
     * HELPDESKID that holds a row whose first key column equals the value. Only the first child
     * column of each key is compared. Errors are printed and give false.
     */
    private boolean isParentTableNullableMDHData(TableDefinition tableObj, String columnName, Long columnValue) {
        List<ForeignKeyDefinition> fkdList = tableObj.getForeignKeyList();
        try {
            if (fkdList != null) {
                for (ForeignKeyDefinition fkd : fkdList) {
                    if (columnName.equals(fkd.childColumnNames().get(0)) && MDHSettings.getInstance().isDirectMDHTable(fkd.parentTableName())) {
                        TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
                        if (parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
                            DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(fkd.parentTableName(), new Criteria(Column.getColumn(fkd.parentTableName(), (String) fkd.parentColumnNames().get(0)), columnValue, QueryConstants.EQUAL));
                            if (dObj.containsTable(fkd.parentTableName())) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the parent table's rows in this data object. Any non-null parent key makes the result
     * true. The scan returns early on a common row, and throws if a non-null numeric parent key
     * reached before that is out of range. With no parent rows, the result is false.
     */
    private boolean hasParenTableDataIndobj(DataObject dObj, ForeignKeyDefinition fkd, Number value) throws Exception {
        boolean hasParentTable = false;
        //check whether parent table has data in DataObject
        Iterator itr = dObj.getRows(fkd.parentTableName());
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Object parentColumnValue = row.get((String) fkd.parentColumnNames().get(0));
            if (parentColumnValue != null) {
                hasParentTable = true;
                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
                //if the table is a MDH table, then check if the table data is found as a common data
                if (MDHSettings.getInstance().isDirectMDHTable(fkd.parentTableName()) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && row.get("HELPDESKID") == null) {
                    return hasParentTable;
                }
                if (parentColumnValue instanceof Number && !MDHSettings.getInstance().isInAllowedRange(((Number) parentColumnValue).longValue())) {
                    throw new DataAccessException("Invalid range provided for the column '" + fkd.childColumnNames().get(0) + "' in table '" + fkd.childTableName());
                }
            }
        }
        return hasParentTable;
    }

    /**
     * True when the table's module is not one of allowedModules, so callers skip helpdesk handling
     * for it.
     */
    private boolean hasFrameworkTable(String tableName) throws Exception {
        if (this.allowedModules.contains(MetaDataUtil.getModuleNameOfTable(tableName))) {
            return false;
        }
        return true;
    }

    /**
     * False as soon as any table belongs to an allowed module. True only when every table is a
     * framework table, including an empty table list.
     */
    private boolean hasFrameworkTable(DataObject dObj) throws Exception {
        List<String> tableNames = dObj.getTableNames();
        for (String tableName : tableNames) {
            if (this.allowedModules.contains(MetaDataUtil.getModuleNameOfTable(tableName))) {
                return false;
            }
        }
        return true;
    }

    public void cleanup() {
    }

    @Override
    public void setNextInterceptor(PersistenceInterceptor nextPI) {
        this.nextPI = nextPI;
    }

    /**
     * Short name under which this interceptor is registered in the chain.
     */
    public String getInterceptorName() {
        return "QRY";
    }

    /**
     * Only for helpdesk requests outside org admin mode, on tables listed as referring to users.
     * It collects updated columns that reference users, or falls back to the configured column for
     * tables with a user primary key. Each column is limited to USERIDs of the helpdesk's
     * PortalUsers, or to null.
     */
    private Criteria getUserCriteria(UpdateQuery updateQuery) throws Exception {
        if (MDHThreadLocal.getHelpdesk() != null && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
            if (MDHSettings.getInstance().getReferredUserTables().containsKey(updateQuery.getTableName())) {
                ArrayList<String> referredUserColumns = new ArrayList<String>();
                Column key;
                HashMap updateColumns = (HashMap) updateQuery.getUpdateColumns();
                for (Iterator keyIterator = updateColumns.keySet().iterator(); keyIterator.hasNext();) {
                    key = (Column) keyIterator.next();
                    if (MDHSettings.getInstance().isColumnReferringUserTable(updateQuery.getTableName(), key.getColumnName())) {
                        referredUserColumns.add(key.getColumnName());
                    }
                }
                if (referredUserColumns.size() == 0) {
                    if (MDHSettings.getInstance().getReferredPKUserTables().contains(updateQuery.getTableName())) {
                        Object columnObj = MDHSettings.getInstance().getReferredUserTables().get(updateQuery.getTableName());
                        // The configured value is either one column name or a list, of which only
                        // the first entry is used.
                        if (columnObj instanceof String) {
                            referredUserColumns.add((String) columnObj);
                        } else {
                            referredUserColumns.add(((ArrayList<String>) columnObj).get(0));
                        }

                    }
                }
                if (referredUserColumns.size() > 0) {
                    SelectQueryImpl portalUserSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
                    portalUserSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
                    // The subquery is narrowed to the current helpdesk, so only its users match.
                    MDHSettings.getInstance().updateHelpdeskCriteria(portalUserSubQuery);
                    Column portalReqDerviedCol = new DerivedColumn("USERID", portalUserSubQuery);
                    Criteria userCriteria = null, criteria = null;
                    // Each column gets "IN subquery OR equal to null", and the column groups are
                    // ANDed. Example: columns A and B give (A IN S OR A = null) AND (B IN S OR B =
                    // null).
                    for (String columnName : referredUserColumns) {
                        criteria = new Criteria(Column.getColumn(updateQuery.getTableName(), columnName), portalReqDerviedCol, QueryConstants.IN);
                        criteria = criteria.or(new Criteria(Column.getColumn(updateQuery.getTableName(), columnName), null, QueryConstants.EQUAL));
                        if (userCriteria == null) {
                            userCriteria = criteria;
                        } else {
                            userCriteria = userCriteria.and(criteria);
                        }
                    }
                    return userCriteria;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only in an MDH setup, with a helpdesk and outside org admin mode, for tables whose primary
     * key refers to users. The configured user column must appear among PortalUsers USERIDs; this
     * subquery gets no helpdesk criteria added here.
     */
    private Criteria getUserCriteriaForDelete(String tableName) throws Exception {
        if (MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk() != null && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
            if (MDHSettings.getInstance().getReferredPKUserTables().contains(tableName)) {
                Object columnObj = MDHSettings.getInstance().getReferredUserTables().get(tableName);
                String columnName = null;
                if (columnObj instanceof String) {
                    columnName = (String) columnObj;
                } else {
                    columnName = ((ArrayList<String>) columnObj).get(0);
                }
                SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
                portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
                Column portalReqDerviedCol = new DerivedColumn("USERID", portalReqSubQuery);
                Criteria userCriteria = new Criteria(Column.getColumn(tableName, columnName), portalReqDerviedCol, QueryConstants.IN);
                return userCriteria;
            }
        }
        return null;
    }

    /**
     * Keeps the first error for the thread: a stored message that already contains "###" is left
     * alone. Example: RESTRICTED_ACCESS with helpdesk 4 stores "RESTRICTED_ACCESS###4". It then
     * clears the thread's helpdesk, so later requests on the thread see none, and always throws.
     */
    private void throwDataAccessException(String errorCodeMsg) throws Exception {
        Long currentThreadId = Thread.currentThread().getId();
        // keep the first error recorded for this thread
        String threadMsg = MDHSettings.getInstance().getMDHErrorMessage(currentThreadId);
        if (threadMsg == null || !threadMsg.contains("###")) {
            Long helpdeskId = MDHThreadLocal.getHelpdesk();
            MDHSettings.getInstance().setMDHErrorMessage(currentThreadId, (errorCodeMsg + "###" + helpdeskId));
        }
        MDHThreadLocal.removeHelpdesk();

        throw new DataAccessException(errorCodeMsg);
    }

    /**
     * Each configured entry has the form "userColumn###keyColumn". For each one, it reads the
     * row's user id and looks for a PortalUsers row with that USERID and the thread's helpdesk in
     * this data object, falling back to MDHSettings. The found ID, or null when the user id is
     * null, is written to the key column.
     */
    private void updatePortalTechIDColumn(DataObject dObj, Row rowObj) throws DataAccessException, Exception {
        if (MDHSettings.getInstance().isReferringPortalTechnicianTable(rowObj.getOriginalTableName())) {
            Object pkId;
            for (String columns : (List<String>) (List) MDHSettings.getInstance().getPortalTechnicianRefTables().get(rowObj.getOriginalTableName())) {
                String[] columnNames = columns.split("###");
                Long userId = (Long) rowObj.get(columnNames[0]);//No I18N
                pkId = null;
                if (userId != null) {
                    if (dObj.containsTable("PortalUsers")) {
                        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);//No I18N
                        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));//No I18N
                        Row userRow = dObj.getRow("PortalUsers", cri);//No I18N
                        if (userRow != null) {
                            pkId = userRow.get("ID");//No I18N
                        }
                    }
                    if (pkId == null) {
                        pkId = MDHSettings.getInstance().getPortalUserPKID(userId);
                    }
                }
                rowObj.set(columnNames[1], pkId);//No I18N
                // Called once per configured pair, so every pair's value is recorded in the data
                // object.
                dObj.updateRow(rowObj);
            }
        }
    }

    /**
     * Same pairing for update queries: the key column is set only when the query also sets the
     * matching user column, and it is looked up through getPortalUserPKID.
     */
    private void updatePortalTechIDColumn(UpdateQuery updateQuery) throws Exception {
        if (MDHSettings.getInstance().isReferringPortalTechnicianTable(updateQuery.getTableName())) {
            for (String columns : (List<String>) (List) MDHSettings.getInstance().getPortalTechnicianRefTables().get(updateQuery.getTableName())) {
                String[] columnNames = columns.split("###");
                Column userCol = new Column(updateQuery.getTableName(), columnNames[0]);
                if (updateQuery.getUpdateColumns().containsKey(userCol)) {
                    updateQuery.setUpdateColumn(columnNames[1], getPortalUserPKID((Long) updateQuery.getUpdateColumns().get(userCol)));
                }
            }
        }
    }

    /**
     * Returns null for a null id or when no PortalUsers row matches. The query is scoped to the
     * current helpdesk, and the ID of the first row found is used.
     */
    private Long getPortalUserPKID(Long userID) throws Exception {
        if (userID == null) {
            return null;
        }
        Long toReturn = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));//No I18N
        sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));//No I18N
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));//No I18N
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DataObject dObj = DataAccess.get(sql);
        if (dObj.containsTable("PortalUsers")) {//No I18N
            Row row = dObj.getFirstRow("PortalUsers");//No I18N
            toReturn = (Long) row.get("ID");//No I18N
        }
        return toReturn;
    }

    public void setBeanConfiguration(DataObject beanDO) {
    }

    /**
     * Called only outside an MDH setup. For personalization tables, a row whose VIEWID belongs to
     * a common flexi list view gets a null HELPDESKID, overriding any earlier stamp.
     */
    private void updateCommonFlexiListviewHelpdeskColumn(DataObject dObj, Row rowObj) throws DataAccessException, Exception {
        if (MDHSettings.getInstance().isFlexiPersonalizationInvolvedTable(rowObj.getOriginalTableName())) {
            Long viewId = (Long) rowObj.get(VIEWID);
            if (MDHSettings.getInstance().isCommonFlexiListview(viewId)) {
                rowObj.set("HELPDESKID", null);
                dObj.updateRow(rowObj);
            }
        }
    }
}
