/*
 * Gathers health details about the application's own database by running SQL through
 * SDQueryExecutor, with the database name read once from ConnectionUtil and spliced into each
 * query. Some queries read SQL Server catalog views and msdb history, while others use
 * PostgreSQL's pg_database_size and pg_settings. Each query method passes an anonymous transformer
 * that walks the DataSet to build the result; most methods log failures and fall back to a
 * default. PostgreSQL settings are cached in a static map shared by all callers. Separately,
 * notifySystemError reads GlobalConfig to choose recipients, getUsersToNofity turns user IDs into
 * email addresses, and the mail is then sent and recorded.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBMonitoring {

    private Logger logger = Logger.getLogger(DBMonitoring.class.getName());
    /**
     * Captured once when the instance is built, so every query below targets the database name
     * current at that moment.
     */
    String dataBase = ConnectionUtil.getDBName();
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static DBMonitoring dbMonitoring = new DBMonitoring();
    /**
     * Process-wide cache of PostgreSQL settings, keyed by setting name; getPGSQLDetails fills it
     * and guards it by synchronizing on the map itself.
     */
    private static HashMap pgsqlDetails = new HashMap();

    public static DBMonitoring getInstance() {
        return dbMonitoring;
    }

    /**
     * Reads the current database's recovery model from sys.databases, returning "Unknown" when no
     * row comes back or the query throws.
     */
    public String getRecoveryModel() {
        String recoveryModelType = "Unknown";
        logger.log(Level.INFO, "Going to get Recovery Model ... ");
        String sqImpl = "SELECT recovery_model_desc FROM sys.databases WHERE name = '" + dataBase + "'";
        try {
            recoveryModelType = SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    String recoveryModel = "Unknown";
                    // If several rows arrive, the last one wins; with no rows the "Unknown"
                    // default stays.
                    while (dbDataSet.next()) {
                        recoveryModel = dbDataSet.getAsString("recovery_model_desc");
                    }
                    return recoveryModel;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting RecoveryModel from DB", e);
        }

        return recoveryModelType;
    }

    /**
     * Builds a map with RCSI plus LOGFILE_* and DATAFILE_* entries (size, growth, percent-growth
     * flag, max size) for the current database's files. It returns null if the query throws, and
     * an empty map if no rows match.
     */
    public HashMap getGrowthandSize() {
        final HashMap dbdetails = new HashMap();
        String sqImpl = "SELECT physical_name,growth,"
                + "is_percent_growth,size,is_read_committed_snapshot_on,max_size "
                + "FROM sys.master_files mf INNER JOIN sys.databases db "
                + "ON db.database_id = mf.database_id"
                + " where db.name='" + dataBase + "'";

        try {
            SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    Boolean isPercent = false;
                    String name, size, growth, max_size;
                    while (dbDataSet.next()) {
                        // Reset for each row so one file's percent-growth flag does not carry over
                        // to the next file.
                        isPercent = false;
                        // Both checks accept either "true" or "1", the two string forms the flag
                        // column may take through getAsString. RCSI is database-wide, so every row
                        // writes the same value.
                        if (("true".equals(dbDataSet.getAsString("is_read_committed_snapshot_on"))) | ("1".equals(dbDataSet.getAsString("is_read_committed_snapshot_on")))) {
                            dbdetails.put("RCSI", "true");
                        } else {
                            dbdetails.put("RCSI", "false");
                        }
                        if (("true".equals(dbDataSet.getAsString("is_percent_growth"))) | ("1".equals(dbDataSet.getAsString("is_percent_growth")))) {
                            isPercent = true;
                        }

                        name = dbDataSet.getAsString("physical_name");
                        size = dbDataSet.getAsString("size");
                        growth = dbDataSet.getAsString("growth");
                        max_size = dbDataSet.getAsString("max_size");

                        // Classified by extension in the lowercased physical path, so
                        // "D:\Data\sd_log.LDF" yields LOGFILE_* keys. A file matching neither
                        // extension only affects RCSI, and when two files share an extension the
                        // later row overwrites the earlier one.
                        if (name.toLowerCase().contains(".ldf")) {
                            dbdetails.put("LOGFILE_SIZE", size);
                            dbdetails.put("LOGFILE_GROWTH", growth);
                            dbdetails.put("LOGFILE_IS_PERCENTGROWTH", isPercent);
                            dbdetails.put("LOGFILE_MAXSIZE", max_size);
                        } else if (name.toLowerCase().contains(".mdf")) {
                            dbdetails.put("DATAFILE_SIZE", size);
                            dbdetails.put("DATAFILE_GROWTH", growth);
                            dbdetails.put("DATAFILE_IS_PERCENTGROWTH", isPercent);
                            dbdetails.put("DATAFILE_MAXSIZE", max_size);
                        }
                    }
                    // The result is delivered through the captured dbdetails map, so the
                    // transformer's return value is ignored.
                    return null;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting Autogrowth and DBSize from DB", e);
            return null;
        }
        return dbdetails;
    }

    /**
     * Returns the PostgreSQL database size reported by pg_database_size, or 0 when no row comes
     * back or the query fails.
     */
    public Long getDBSize() {
        logger.log(Level.INFO, "Going to get db file size from db ::" + dataBase);
        // The expression has no alias, so PostgreSQL names the result column after the function,
        // which is the name read below.
        String dbSizeQuery = "SELECT  pg_database_size('" + dataBase + "') ";
        Long dbSize = 0L;
        try {
            dbSize = SDQueryExecutor.execQuery(dbSizeQuery, new SDQueryExecutor.SDDataSetTransformer<Long>() {
                @Override
                public Long transform(DataSet dbDataSet) throws SQLException {
                    Long size = 0L;
                    while (dbDataSet.next()) {
                        size = dbDataSet.getAsLong("pg_database_size");
                    }
                    return size;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting dbsize", e);
        }
        return dbSize;
    }

    public String getDBName() {
        return dataBase;
    }

    /**
     * Returns the latest finish time of log backups (type 'L') recorded in msdb for this database,
     * as a string, or null if the query throws.
     */
    public String getLastBackupTime() {
        String lastLogBackUpTimeQuery = "select MAX(backup_finish_date) AS LastBackUpTime from msdb.dbo.backupset where database_name='" + dataBase + "' and type='L'";
        String lastLogBackUpTime = null;
        try {
            lastLogBackUpTime = SDQueryExecutor.execQuery(lastLogBackUpTimeQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    DBMonitoring.this.logger.log(Level.INFO, "Got resultset for last backup time");
                    // An aggregate without GROUP BY yields exactly one row, so this "0" default
                    // survives only if the DataSet returns no rows at all.
                    String value = "0";
                    while (dbDataSet.next()) {
                        value = dbDataSet.getAsString("LastBackUpTime");
                    }
                    return value;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting logfilelastbackup time", e);
        }
        return lastLogBackUpTime;
    }

    /**
     * True when the current login holds VIEW SERVER STATE at server scope; any returned row
     * counts, and errors yield false.
     */
    public boolean getviewServerStatePermission() {
        try {
            String viewServerStatePermissionQuery = "SELECT * FROM fn_my_permissions(NULL, 'SERVER') where permission_name = 'VIEW SERVER STATE'";
            return SDQueryExecutor.execQuery(viewServerStatePermissionQuery, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
                @Override
                public Boolean transform(DataSet dbDataSet) throws SQLException {
                    DBMonitoring.this.logger.log(Level.INFO, "Got resultset for ViewServerStatePermission");
                    // Only the presence of a row matters, so its columns are never read.
                    if (dbDataSet.next()) {
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting view server state permisssion", e);
        }
        return false;
    }

    /**
     * True when a procedure named sp_whoisactive exists in the current database's sys.procedures;
     * a query failure yields false.
     */
    public boolean getsp_whoisactive() {
        String spwhoisactiveQuery = "Select name from sys.procedures where name = 'sp_whoisactive'";
        try {
            return SDQueryExecutor.execQuery(spwhoisactiveQuery, new SDQueryExecutor.SDDataSetTransformer<Boolean>() {
                @Override
                public Boolean transform(DataSet dbDataSet) throws SQLException {
                    DBMonitoring.this.logger.log(Level.INFO, "Got resultset for spwhoisactive");
                    if (dbDataSet.next()) {
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting spwhoisactive info ", e);
        }
        return false;
    }

    /**
     * Loads five PostgreSQL settings into the shared cache on first use and returns the cache map
     * itself rather than a copy. Query failures propagate to the caller.
     */
    public HashMap getPGSQLDetails() throws Exception {
        // Locking the static map means concurrent first callers run the query once, and later
        // callers wait until the fill has finished.
        synchronized (pgsqlDetails) {
        // The cache counts as loaded only once it is non-empty, so a query that returns no
        // matching rows runs again on the next call.
        if (pgsqlDetails.isEmpty()) {
            String pgsqlQuery = "select name,setting from pg_settings where name ='max_connections' or name = 'shared_buffers' or name = 'listen_addresses' or name='work_mem'or name='maintenance_work_mem'";
            SDQueryExecutor.execQuery(pgsqlQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    DBMonitoring.this.logger.log(Level.INFO, "Got resultset for pgsqldetails");
                    // Each of the five setting names is stored under an identical key with its raw
                    // setting text; any other names are ignored.
                    while (dbDataSet.next()) {
                        String val = dbDataSet.getAsString("setting");
                        String settingName = dbDataSet.getAsString("name");
                        if (settingName.equals("max_connections")) {
                            pgsqlDetails.put("max_connections", val);
                        } else if (settingName.equals("shared_buffers")) {
                            pgsqlDetails.put("shared_buffers", val);
                        } else if (settingName.equals("listen_addresses")) {
                            pgsqlDetails.put("listen_addresses", val);
                        } else if (settingName.equals("work_mem")) {
                            pgsqlDetails.put("work_mem", val);
                        } else if (settingName.equals("maintenance_work_mem")) {
                            pgsqlDetails.put("maintenance_work_mem", val);
                        }
                    }
                    return null;
                }
            });

        }
        return pgsqlDetails;
        }
    }

    /**
     * Emails an HTML system-error notice and records it as a notification. Every exception is
     * caught and logged, so callers never see a failure.
     */
    public void notifySystemError(String titleReceived, String contentReceived) {
        logger.log(Level.FINE, "notifySystemError called");
        String toAddress = null;
        String messageID = null;
        StringBuilder header = new StringBuilder();
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // The header carries the product name and build number through localized bundle
            // strings for the current user; the caller's content goes between this header and the
            // footer.
            header.append(bnd.getString("sdp.about.productname", new Object[]{SDDataManager.getInstance().getProductName()}));
            header.append("<br>" + bnd.getString("sdp.about.buildnumber", new Object[]{SDDataManager.getInstance().getBuildNumber()}));
            String footer = "<br><br><hr><br>" + bnd.getString("sdp.notification.mailyourqueriesat", new Object[]{"support@helpdesk.example<br>"});
            String content = header.toString() + contentReceived + footer;
            // Selects every GlobalConfig row in the SystemErrorNotification category.
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", QueryConstants.EQUAL);
            // crEscID and crEmail narrow that category to one PARAMETER each; they pick rows out
            // of the already-fetched DataObject instead of querying again.
            Criteria crEscID = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);
            Criteria crEmail = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "EmailSystemError", QueryConstants.EQUAL);

            DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
            Hashtable hash = null;

            // Recipients are chosen as follows: if EmailSystemError is "on" (any case), the users
            // of the configured escalation ID plus org admins are notified; otherwise, or with no
            // config rows, only org admins are.
            if (!globalconfDO.isEmpty()) {
                Row emailRow = globalconfDO.getRow("GlobalConfig", crEmail);
                String toNotify = (String) emailRow.get("PARAMVALUE");
                if (toNotify != null && toNotify.equalsIgnoreCase("on")) {
                    Row gcrow = globalconfDO.getRow("GlobalConfig", crEscID);
                    // PARAMVALUE holds text, so a non-numeric escalation ID throws
                    // NumberFormatException, which is caught below and stops the notification.
                    Long escToID = new Long((String) gcrow.get("PARAMVALUE"));
                    logger.log(Level.INFO, "calling escalation ID {0}", escToID);
                    hash = getUsersToNofity(escToID, "E-Mail");

                } else {
                    logger.log(Level.INFO, "toNotify is off.sending notification to orgadmins only");
                    hash = getUsersToNofity(null, "E-Mail");
                }
            } else {
                logger.log(Level.INFO, "System is not configured to notify anyone on system errors.Notification will be sent to orgadmins");
                hash = getUsersToNofity(null, "E-Mail");

            }
            // Joins every email address with commas in Hashtable enumeration order; for example,
            // addresses A and B give "A,B".
            Enumeration en = hash.keys();
            logger.log(Level.FINE, " hash " + hash);
            while (en.hasMoreElements()) {
                Long userID = (Long) en.nextElement();
                if (toAddress != null) {
                    toAddress += "," + (String) hash.get(userID);
                } else {
                    toAddress = (String) hash.get(userID);
                }
            }
            // The message ID returned by the send is stored with the recipient list and content in
            // the notification record.
            messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, titleReceived, content, null);
            NotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1L), null, titleReceived, content, "", messageID, toAddress, null, null, null, "Request");
        } catch (Exception nsee) {
            logger.log(Level.WARNING, "Exception while notifying system error {0}", nsee);
        }

    }

    /**
     * Maps user ID to email address for org admins and, when escalateToID is non-null, the users
     * configured for that escalation. Any failure is rethrown as a ServiceDeskException carrying a
     * fixed error code.
     */
    public Hashtable getUsersToNofity(Long escalateToID, String type) throws ServiceDeskException, Exception {
        logger.log(Level.FINE, " inside getUsersToNofity ");
        Hashtable hash = new Hashtable();
        try {
            // A set, so a user who is both an escalation target and an org admin is looked up and
            // mailed once.
            Set usersToNotify = new HashSet();
            ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
            if (escalateToID != null) {
                Vector users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL), "USERID");
                usersToNotify.addAll(users);

            }
            usersToNotify.addAll(orgAdminUsers);
            Iterator itr = usersToNotify.iterator();
            while (itr.hasNext()) {
                // Both sources must hold Long IDs, or this cast throws and is wrapped below.
                Long uID = (Long) itr.next();
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
                // A user is kept only if the cached record has a contact-info link with a non-null
                // ID and a non-empty email; other users are silently skipped.
                if (userDO.containsTable("AaaUserContactInfo")) {
                    Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    if (contID != null) {
                        String emailID = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (emailID != null && !emailID.equals("")) {
                            hash.put(uID, emailID);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
        return hash;
    }

}
