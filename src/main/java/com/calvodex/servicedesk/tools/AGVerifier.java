/*
 * Confirms that every replica of the SQL Server availability group holding the database carries
 * the same encryption setup. getAvailabilityGroupJdbcUrls lists the replicas through the
 * configured listener URL and derives a read-only-intent URL for each. verifyAGConfiguration then
 * connects to each replica, checks permissions, database presence and readability, gathers the
 * master key, certificate and symmetric key identifiers, and checks or adds the credential store
 * entry. The identifiers are compared across replicas only after every replica has passed, and a
 * failed key, permission or replica check throws an AGException naming the node. Settings come
 * from connectionParams when getInstance received them, otherwise from ConnectionUtil and
 * persistence configuration.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BaseExceptionSorter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.tools.StandaloneLogger;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AGVerifier {

    /**
     * When set, holds [sType, jdbcUrl, user, password, databaseName, masterKeyPassword], read by
     * index 0 to 5; while null, each method falls back to ConnectionUtil or persistence
     * configuration instead.
     */
    String connectionParams[]=null;
    private static final java.util.logging.Logger LOGGER = Logger.getLogger(AGVerifier.class.getName());
    /**
     * One shared instance, so parameters passed to any getInstance call replace connectionParams
     * for every caller holding it.
     */
    private static AGVerifier agVerifier=null;

    private AGVerifier()
    {

    }

    /**
     * A call with no arguments (an empty varargs array) keeps whatever parameters were set
     * earlier, or null. Fewer than six entries are rejected; entries beyond the sixth are accepted
     * but never read.
     */
    public static AGVerifier getInstance(String... connectionParams) throws Exception
    {
        if(agVerifier==null)
        {
            agVerifier=new AGVerifier();
        }
        if(connectionParams!=null && connectionParams.length>0)
        {
            if(connectionParams.length<6)
            {
                throw new Exception("Insufficient connection parameters provided. Expected at least 6 [sType, jdbcUrl, user, password, databaseName, masterKeyPassword] parameters.");
            }
            agVerifier.connectionParams=connectionParams;
        }
        return agVerifier;
    }

    /**
     * When addCredentialStoreEntry is true, a missing credential store entry is created instead of
     * reported, and CONTROL SERVER permission becomes mandatory.
     */
    public void verifyAGConfiguration(boolean addCredentialStoreEntry) throws Exception {

        String stype=connectionParams!=null ? connectionParams[0] : ConnectionUtil.getActiveDBServer();
        // The comparison is exact and case-sensitive, so only the lowercase value "mssql" passes.
        if (!stype.equals("mssql")) {
            throw new Exception("AG verification is only supported for SQL Server.");
        }
        // Keyed by replica server name; each value is that replica's URL with read-only
        // application intent.
        HashMap<String, String> replicaUrls = getAvailabilityGroupJdbcUrls();

        Map.Entry<String,String> credentials=connectionParams!=null ? new AbstractMap.SimpleEntry<>(connectionParams[2],connectionParams[3]) : getCredentials();

        // These four maps are keyed by server name and compared only after the loop, so every
        // replica must connect and pass its own checks before any mismatch is reported.
        Map<String, String> certThumbprints = new HashMap<>();
        Map<String,String> dmkKeyGuids=new HashMap<>();
        Map<String,String> symmKeyGuids=new HashMap<>();
        Map<String,Boolean> credStoreEntry=new HashMap<>();

        String databaseName=connectionParams!=null ? connectionParams[4] : ConnectionUtil.getDBName();

        for (Map.Entry<String,String> urlEntry : replicaUrls.entrySet()) {

            String serverName=urlEntry.getKey();
            String user=credentials.getKey();
            String password=credentials.getValue();
            // Points the connection at master so that login succeeds even when the database is
            // missing, letting checkDatabaseExistence report it. The key may be database or
            // databaseName in any case, must follow ';' and end at ';' or the string end. For
            // example ";databaseName=sd;applicationIntent=ReadOnly" becomes
            // ";databaseName=master;applicationIntent=ReadOnly", and $1 keeps the original key
            // spelling.
            String jdbcUrl=urlEntry.getValue().replaceAll("(?i)(?<=;)(databaseName|database)="+Pattern.quote(databaseName)+"(?=;|$)","$1=master");

            try (Connection conn = checkAndGetConnection(serverName, jdbcUrl, user, password)) {

                LOGGER.log(Level.INFO,"Connected to: "+serverName);

                // The steps run in order: setDBContext switches into the database, so the
                // following key and certificate lookups read that database's catalog views rather
                // than master's.
                checkViewServerStatePermission(conn);

                checkDatabaseExistence(conn, databaseName, serverName);

                setDBContext(conn,databaseName,serverName);

                String dmkGuid=verifyDatabaseMasterKey(conn, serverName);
                dmkKeyGuids.put(serverName,dmkGuid);

                String certThumbprint = verifyCertificate(conn, "ZOHO_CERT", serverName);
                certThumbprints.put(serverName, certThumbprint);

                String symmKeyGuid=verifySymmetricKey(conn, "ZOHO_SYMM_KEY", serverName);
                symmKeyGuids.put(serverName,symmKeyGuid);

                checkCredentialStorePermissions(conn, serverName, addCredentialStoreEntry);
                credStoreEntry.put(serverName, verifyCredentialStoreEntry(conn, databaseName, addCredentialStoreEntry));

            } catch (java.sql.SQLException e) {
                LOGGER.log(Level.SEVERE,"SQL error while verifying AG configuration for: " + serverName, e);
                throw new Exception("Failed to verify AG configuration for: " + serverName, e);
            }
        }

        // Checked in this order, so a DMK mismatch is reported ahead of symmetric key or
        // certificate mismatches.
        validateConsistency(dmkKeyGuids,ERRORCODE.MISMATCH_DMK);
        validateConsistency(symmKeyGuids,ERRORCODE.MISMATCH_SYMM_KEY);
        validateConsistency(certThumbprints,ERRORCODE.MISMATCH_CERTIFICATE);

        for(Map.Entry<String,Boolean> entry:credStoreEntry.entrySet()){
            String k=entry.getKey();
            Boolean v=entry.getValue();
            // A false value means the entry was absent and adding was disabled.
            if(!v){
                throw new AGException(ERRORCODE.MISMATCH_CREDENTIAL_STORE,k);
            }
        }

        LOGGER.log(Level.INFO,"All AG nodes verified successfully.");
    }

    /**
     * The database must appear in this replica's sys.databases; if it does not, the replica is
     * reported as DATABASE_NOT_REPLICATED.
     */
    private void checkDatabaseExistence(Connection conn, String databaseName, String serverName) throws Exception {

        String query = "SELECT name FROM sys.databases WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            pstmt.setString(1, databaseName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    throw new AGException(ERRORCODE.DATABASE_NOT_REPLICATED,serverName);
                }
            }
        }
    }

    /**
     * Readability is checked first, so an unreadable secondary is reported as
     * SECONDARY_NOT_READABLE before the switch is attempted.
     */
    private void setDBContext(Connection conn, String databaseName, String serverName) throws Exception {

        checkReadableSecondary(conn, serverName, databaseName);

        // Closing brackets are doubled for the bracketed identifier; for example, a]b becomes
        // [a]]b].
        String query = "USE [" + databaseName.replace("]", "]]") + "]";
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(query);
        }
    }

    /**
     * Reads the replicas of the database's group but inspects only the first returned row. If the
     * database belongs to no group, no row comes back and nothing is thrown. READ_ONLY or ALL
     * pass, and any other value fails.
     */
    private void checkReadableSecondary(Connection conn, String serverName, String databaseName) throws Exception {
        String query = "SELECT secondary_role_allow_connections_desc from sys.availability_replicas\n" +
                "WHERE group_id = (" + getGroupIdQuery(databaseName) + ")";

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            if (rs.next()) {
                String secondaryRoleAllowConnections = rs.getString("secondary_role_allow_connections_desc");
                LOGGER.info("secondaryRoleAllowConnections: " + secondaryRoleAllowConnections);
                if (!"READ_ONLY".equalsIgnoreCase(secondaryRoleAllowConnections) &&
                        !"ALL".equalsIgnoreCase(secondaryRoleAllowConnections)) {
                    throw new AGException(ERRORCODE.SECONDARY_NOT_READABLE, serverName);
                }
            }
        }
    }

    /**
     * Looks in the current database, set by setDBContext; the returned key_guid is later compared
     * across replicas.
     */
    private String verifyDatabaseMasterKey(Connection conn, String serverName) throws Exception {

        String query = "SELECT key_guid FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##'";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            if (!rs.next()) {
                throw new AGException(ERRORCODE.MISSING_DMK,serverName);
            }
            return rs.getString("key_guid");
        }
    }

    /**
     * Returns the named certificate's thumbprint from the current database; certThumbprints
     * compares it across replicas.
     */
    private String verifyCertificate(Connection conn, String certName, String serverName) throws Exception {
        String query = "SELECT thumbprint FROM sys.certificates WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            pstmt.setString(1, certName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    throw new AGException(ERRORCODE.MISSING_CERTIFICATE,serverName);
                }
                return rs.getString("thumbprint");
            }
        }
    }

    /**
     * Same lookup pattern as the master key, but by name; the key_guid feeds the symmetric key
     * consistency check.
     */
    private String verifySymmetricKey(Connection conn, String keyName, String serverName) throws Exception {
        String query = "SELECT key_guid FROM sys.symmetric_keys WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            pstmt.setString(1, keyName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    throw new AGException(ERRORCODE.MISSING_SYMM_KEY,serverName);
                }
                return rs.getString("key_guid");
            }
        }
    }

    /**
     * The first entry's value becomes the reference, and any later differing value throws, naming
     * that later server. Because HashMap order decides which entry is first, {A:g1, B:g1, C:g2}
     * names C only if A or B comes first. An empty or single-entry map always passes. A null
     * reference is replaced by the next value, but a null met after a reference is set counts as a
     * mismatch.
     */
    private void validateConsistency( Map<String,String> keyGuids,ERRORCODE error) throws Exception {

        String referenceGuid=null;
        for(Map.Entry<String,String> entry : keyGuids.entrySet()){
            if(referenceGuid==null){
                referenceGuid=entry.getValue();
                continue;
            }
            if(!referenceGuid.equals(entry.getValue())){
                throw new AGException(error,entry.getKey());
            }
        }
    }

    /**
     * Finds a credential whose master key password shares a family_guid with an msdb backup of
     * this database. Because the WHERE clause filters on md.database_name, a match needs at least
     * one backupset row for the database. Returns true when found or just added, and false only
     * when absent with adding disabled.
     */
    private boolean verifyCredentialStoreEntry(Connection conn, String databaseName, boolean addCredentialStoreEntry) throws Exception {
        String query = "select sc.credential_id from sys.credentials sc inner join sys.master_key_passwords sm on sm.credential_id= sc.credential_id left join msdb.dbo.backupset md on md.family_guid = sm.family_guid where md.database_name = ?;";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, databaseName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    if(addCredentialStoreEntry){
                        LOGGER.log(Level.INFO, "Adding credential store entry for DMK for database: " + databaseName);
                        // The 'add' action of sp_control_dbmasterkey_password stores the DMK
                        // password in the server credential store. This needs CONTROL SERVER,
                        // which checkCredentialStorePermissions enforces when adding.
                        String credAddQuery = "EXEC sp_control_dbmasterkey_password @db_name = ?"
                                + "    , @password = ?"
                                + "    , @action = N'add' ;";
                        // Comes from the sixth parameter, or else is decrypted from the "mssql"
                        // persistence configuration.
                        String masterKeyPassword = connectionParams!=null ? connectionParams[5] : getMasterKeyPassword();
                        try (PreparedStatement pstmt = conn.prepareStatement(credAddQuery)) {
                            pstmt.setString(1, databaseName);
                            pstmt.setString(2, masterKeyPassword);
                            pstmt.execute();
                        }
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Loads persistence configuration and installs the AES-256 crypto instance first, because the
     * parameterless getInstance leaves connectionParams null, so settings and the decrypted master
     * key password come from configuration. Only a first argument of "true" (any case) enables
     * adding entries. Failures are logged rather than rethrown: an AGException logs only its
     * message, while other exceptions also log a stack trace.
     */
    public static void main(String[] args) {

        try{
            boolean addCredentialStoreEntry=false;

            PersistenceInitializer.loadPersistenceConfigurations();
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());

            if(args.length>0 && args[0].equalsIgnoreCase("true")){
                addCredentialStoreEntry=true;
            }
            AGVerifier.getInstance().verifyAGConfiguration(addCredentialStoreEntry);
        }
        catch(AGException e)
        {
            LOGGER.log(Level.SEVERE,"AG verification failed: "+e);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,"AG verification failed: ", e);
        }
    }

    /**
     * Connects through the configured URL, whose host is taken as the listener, and lists the
     * replicas of the group containing that connection's current database, since
     * getGroupIdQuery(null) uses DB_NAME().
     */
    private HashMap<String, String> getAvailabilityGroupJdbcUrls() throws Exception {
        HashMap<String, String> jdbcUrls = new HashMap<>();

        String primaryJdbcUrl = connectionParams!=null ? connectionParams[1] : ConnectionUtil.getConnectionURL();
        String listernerAddr=getHostNameFromJdbcUrl(primaryJdbcUrl);

        // The connection is opened outside try-with-resources, so it is closed explicitly both
        // when the permission check fails and in the finally block below.
        Connection conn = connectionParams!=null ? DriverManager.getConnection(connectionParams[1],connectionParams[2],connectionParams[3]) : ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());

        try {
            // VIEW SERVER STATE is needed to read sys.dm_hadr_availability_replica_states, which
            // is joined in the replica query.
            checkViewServerStatePermission(conn);
        } catch (Exception e) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ce) {
                    LOGGER.log(Level.SEVERE,"Error closing connection", ce);
                }
            }
            throw e;
        }

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT replica_server_name FROM sys.availability_replicas ar" +
                            " JOIN sys.dm_hadr_availability_replica_states ars ON ar.replica_id = ars.replica_id" +
                            " WHERE ars.group_id = ("+ getGroupIdQuery(null) + ")" +
                            "ORDER BY CASE WHEN replica_server_name = @@SERVERNAME THEN 0 ELSE 1 END;")) {

            // No rows means the current database is in no availability group visible to this
            // login.
            if (!rs.next()) {
                throw new Exception("No replicas found for the availability group.");
            }

            do {
                String replicaServer = rs.getString("replica_server_name");

                // If the URL host equals a replica name, the URL targets a node directly rather
                // than a listener, so no replica URLs can be derived.
                if(listernerAddr.toLowerCase().equalsIgnoreCase(replicaServer))
                {
                    throw new AGException(ERRORCODE.LISTERNER_NOT_CONFIGURED,listernerAddr);
                }

                String replicaJdbcUrl = primaryJdbcUrl.replace(listernerAddr, replicaServer);
                jdbcUrls.put(replicaServer,addAppIntentString(replicaJdbcUrl));
            }while (rs.next());
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE,"Error fetching AG replica URLs", e);
            throw e;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE,"Error closing connection", e);
                }
            }
        }
        return jdbcUrls;
    }

    /**
     * The server name is read first only to label the exception. HAS_PERMS_BY_NAME gives 1 when
     * granted; 0 or NULL fail, since getInt maps NULL to 0.
     */
    private void checkViewServerStatePermission(Connection connection) throws Exception {
        String query = "SELECT @@servername AS ServerName";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            if (rs.next()) {
                String serverName = rs.getString("ServerName");

                String permissionQuery = "SELECT HAS_PERMS_BY_NAME('server', 'SERVER', 'VIEW SERVER STATE') AS Permission";

                try (Statement permissionStmt = connection.createStatement();
                     ResultSet permissionRs = permissionStmt.executeQuery(permissionQuery)) {

                    if (!permissionRs.next()) {
                        throw new AGException(ERRORCODE.VIEW_SERVER_STATE, serverName);
                    }

                    int permission = permissionRs.getInt("Permission");

                    if (permission != 1) { // Check permission
                        throw new AGException(ERRORCODE.VIEW_SERVER_STATE, serverName);
                    }
                }
            }
        }
    }

    /**
     * One row carries all five flags. ISNULL falls back to sysadmin membership for VIEW ANY
     * DEFINITION and msdb backupset SELECT, so sysadmins pass without explicit grants. The checks
     * run in a fixed order, and the first failing one decides the reported error code. CONTROL
     * SERVER is required only when entries will be added.
     */
    private void checkCredentialStorePermissions(Connection connection, String serverName, boolean addCredentialStoreEntry) throws Exception {

        // Captured so the finally block can restore the database context that setDBContext set for
        // the steps that follow.
        String currentDb = connection.getCatalog();

        String query = "SELECT ISNULL((SELECT TOP 1 1 FROM fn_my_permissions(NULL, 'SERVER') where permission_name ='VIEW ANY DEFINITION'),IS_SRVROLEMEMBER('sysadmin')) AS view_any_definition, HAS_PERMS_BY_NAME('sys.credentials', 'OBJECT', 'SELECT') AS select_credentials, HAS_PERMS_BY_NAME('sys.master_key_passwords', 'OBJECT', 'SELECT') AS select_master_key_passwords, " +
                "HAS_PERMS_BY_NAME(null, null, 'CONTROL SERVER') AS control_server,"+
                "ISNULL((SELECT TOP 1 1 FROM msdb.sys.database_permissions dp INNER JOIN msdb.sys.database_principals dp2 ON dp.grantee_principal_id = dp2.principal_id " +
                "WHERE dp2.sid = SUSER_SID() " +
                "AND dp.major_id = OBJECT_ID('msdb.dbo.backupset') " +
                "AND dp.permission_name = 'SELECT' AND dp.state_desc IN ('GRANT','GRANT_WITH_GRANT_OPTION')), IS_SRVROLEMEMBER('sysadmin')) AS select_backupset";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            if (rs.next()) {
                if (rs.getInt("view_any_definition") != 1) {
                    throw new AGException(ERRORCODE.MISSING_VIEW_ANY_DEFINITION, serverName);
                }

                if (rs.getInt("select_credentials") != 1) {
                    throw new AGException(ERRORCODE.MISSING_SELECT_CREDENTIALS, serverName);
                }

                if (rs.getInt("select_master_key_passwords") != 1) {
                    throw new AGException(ERRORCODE.MISSING_SELECT_MASTER_KEY_PASSWORDS, serverName);
                }

                if (rs.getInt("select_backupset") != 1) {
                    throw new AGException(ERRORCODE.MISSING_SELECT_BACKUPSET, serverName);
                }

                if (addCredentialStoreEntry && rs.getInt("control_server") != 1) {
                    throw new AGException(ERRORCODE.MISSING_CONTROL_SERVER, serverName);
                }
            }
        }
        finally {
            if (currentDb != null) {
                try (Statement ctxStmt = connection.createStatement()) {
                    ctxStmt.execute("USE [" + currentDb.replace("]", "]]") + "]");
                }
            }
        }
    }

    /**
     * Removes any existing applicationIntent value and then appends ReadOnly. For example,
     * ";applicationIntent=ReadWrite;x=1" becomes ";;x=1;applicationIntent=ReadOnly", leaving an
     * empty segment. The check is case-sensitive.
     */
    private String addAppIntentString(String jdbcUrl)
    {
        if(jdbcUrl.contains("applicationIntent")) {
            jdbcUrl=jdbcUrl.replaceAll("applicationIntent=[^;]*","");
        }
        return jdbcUrl + ";applicationIntent=ReadOnly";
    }

    private String getHostNameFromJdbcUrl(String jdbcUrl){
        String hostName=jdbcUrl.substring(jdbcUrl.indexOf("//")+2);
        hostName=hostName.split("[:;]",2)[0];
        return hostName;
    }

    /**
     * Explicit parameters take priority. When the configured URL uses integratedSecurity=true,
     * empty user and password strings are returned instead of stored credentials.
     */
    private Map.Entry<String, String> getCredentials(){

        if(connectionParams!=null && connectionParams.length>2){
            return new AbstractMap.SimpleEntry<>(connectionParams[2],connectionParams[3]);
        }

        String user="";
        String password="";

        if(!ConnectionUtil.getConnectionURL().contains("integratedSecurity=true")){
            user=ConnectionUtil.getUserName();
            password=ConnectionUtil.getPassword();
        }
        return new AbstractMap.SimpleEntry<>(user,password);
    }

    /**
     * Decryption goes through CryptoUtil, so the crypto instance must already be installed, as
     * main does.
     */
    private String getMasterKeyPassword() throws Exception {

        Properties props = PersistenceInitializer.getConfigurationProps("mssql");

        if(props!=null) {
            return CryptoUtil.decrypt(props.getProperty("masterkey.password"));
        }
        throw new Exception("Master key password not found in configuration.");
    }

    /**
     * A null name makes the subquery use DB_NAME(), the connection's current database. Otherwise
     * the name becomes a literal with single quotes doubled, so O'Brien becomes 'O''Brien'. The
     * join on availability_databases_cluster yields a group_id only for databases in a group.
     */
    private String getGroupIdQuery(String databaseName)
    {
        return "SELECT group_id FROM sys.availability_databases_cluster adc JOIN sys.databases d ON adc.database_name = d.name WHERE d.name = "+ (databaseName==null ? "DB_NAME()" : "'"+databaseName.replace("'", "''")+"'");
    }

    /**
     * When the first attempt fails and BaseExceptionSorter judges the database not alive, the
     * instance list from ConnectionUtil.getNamedInstance supplies a port. The third ';'-separated
     * field of its first entry replaces every ":digits" run in the URL, so "//NODE2:1433;" with
     * field "1450" becomes "//NODE2:1450;". An empty list or a failed retry gives
     * NODE_NOT_REACHABLE, and failures judged alive are rethrown unchanged.
     */
    private Connection checkAndGetConnection(String serverName, String jdbcUrl, String user, String password) throws Exception{

        try{
            return DriverManager.getConnection(jdbcUrl,user,password);
        }catch (SQLException e){
            LOGGER.log(Level.WARNING,"Error connecting to replica: " + serverName +". Thus setting default port fetched from 1434 port of the instance." ,e);
            BaseExceptionSorter exceptionSorter = new BaseExceptionSorter();
            if (!exceptionSorter.isDBAlive(e)) {
                Object[]  instances  = ConnectionUtil.getNamedInstance(serverName, new StandaloneLogger(null, false, false));
                if(instances.length==0) {
                    throw new AGException(ERRORCODE.NODE_NOT_REACHABLE, serverName);
                }
                String defaultserverport = ((String)instances[0]).split(";")[2];
                jdbcUrl = jdbcUrl.replaceAll(":(\\d+)", ":" + defaultserverport);
                try {
                    Connection conn2 = DriverManager.getConnection(jdbcUrl, user, password);
                    LOGGER.log(Level.INFO,"Connected to Replaced url: " + jdbcUrl);
                    return conn2;
                } catch (SQLException ex) {
                    throw new AGException(ERRORCODE.NODE_NOT_REACHABLE, serverName);
                }
            }
            throw e;
        }
    }
}
