/*
 * Static helper that loads database settings, chooses a DBAdapter for the server type and opens
 * JDBC connections. Settings come either from conf/database_params.conf, with the password
 * decrypted, or from a Persistence "-ds.xml" file. Both sources write the same public static
 * fields, so whichever ran last decides the driver, URL and credentials used. When a first connect
 * attempt fails, the adapter starts the database and stopDBServer is set, so that shutDownDB later
 * stops only a server this class started. getDataBase, shutDownDB and getTbLstFrTDetails use the
 * static dbAdapter, so getDBAdapter or a getConnection method must run before them. Other methods
 * list tables from TableDetails, read the server type and database name from the conf file, find
 * SQL Server named instances over UDP, and probe SQL Server edition and compatibility level.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.util.DSPropScanner;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConnectionUtil {

    /**
     * driver, connectionURL, username and password are overwritten by setDBParamsFromConf and by
     * parseDSFile.
     */
    public static String driver = null;
    public static String connectionURL = null;
    public static String username = null;
    public static String password = null;
    public static String characterEncoding = null;
    public static String seperator = File.separator;
    /**
     * Connection cached by getConnection and reused while it is open; getDataBase and the
     * no-argument getTbLstFrTDetails read it.
     */
    public static Connection conn = null;
    /**
     * Becomes true only after this class had to start the database through setUpDB.
     */
    public static boolean stopDBServer = false;
    public static DBAdapter dbAdapter = null;
    /**
     * Filled on the first getActiveDBServer call; later edits to the conf file are not seen.
     */
    private static String dbServerName = null;
    /**
     * Stays null when parsing fails, so the next getDBName call reads the file again.
     */
    private static String dbName = null;

    /**
     * The driver, URL and credentials always come from database_params.conf; dbserver only picks
     * the adapter class.
     */
    public static Connection getConnection(String dbserver) throws Exception {
        if ((conn != null) && !(conn.isClosed())) {
            return conn;
        }

        setDBParamsFromConf();
        getDBAdapter(dbserver);
        try {
            Class.forName(driver);

            conn = DriverManager.getConnection(connectionURL, username, password);
            System.out.println("Database started");
        } catch (Exception e) {
            System.out.println("Database not started. Starting .........");
            dbAdapter.setUpDB(connectionURL, username, password);

            Thread.sleep(1000);

            Class.forName(driver);
            conn = DriverManager.getConnection(connectionURL, username, password);
            stopDBServer = true;
        }
        return conn;
    }

    /**
     * Unlike getConnection, this neither reads nor stores the cached conn, so each call opens a
     * new connection that the caller must close.
     */
    public static Connection getConnectionNewImpl() throws Exception {
        Connection connection = null;
        setDBParamsFromConf();
        getDBAdapter(getActiveDBServer());
        try {
            Class.forName(driver);
            connection = DriverManager.getConnection(connectionURL, username, password);
        } catch (Exception e) {
            dbAdapter.setUpDB(connectionURL, username, password);
            Thread.sleep(1000);
            Class.forName(driver);
            connection = DriverManager.getConnection(connectionURL, username, password);
            stopDBServer = true;
        }

        return connection;

    }

    /**
     * For "postgres", reads <rootdir>conf/Persistence/postgres-ds.xml; the root dir is joined to
     * "conf" with no separator added.
     */
    public static void parseDSFile(String dbserver) throws Exception {
        String rootdir = SDDataManager.getInstance().getRootDir();
        DSPropScanner scanner = new DSPropScanner();
        System.out.println("Active DB Server = " + dbserver);
        Map properties = scanner.parseDS(rootdir + "conf" + seperator + "Persistence" + seperator + dbserver + "-ds.xml");
        username = (String) properties.get("UserName");
        password = (String) properties.get("Password");
        characterEncoding = (String) properties.get("characterEncoding");
        driver = (String) properties.get("DriverClass");
        // Appends the ConnectionProperties from the same file when they set an encoding.
        connectionURL = getConnectionURL(properties);
    }

    public static String getCharacterEncoding() {
        return characterEncoding;
    }

    public static String getUserName() {
        return username;
    }

    public static String getPassword() {
        return password;
    }

    /**
     * Returns whichever URL setDBParamsFromConf or parseDSFile stored last.
     */
    public static String getConnectionURL() {
        return connectionURL;
    }

    public static String getConnectionURL(Map connectionProps) throws Exception {
        // This local shadows the static field, so the method only returns the built URL;
        // parseDSFile is what stores it.
        String connectionURL = (String) connectionProps.get("ConnectionURL");
        String connectionProp = (String) connectionProps.get("ConnectionProperties");
        System.out.println("Database connectionProp : " + connectionProp);
        // Properties are added only when they mention characterEncoding or useUnicode. "&" is
        // placed between consecutive lines. For example,
        // "useUnicode=true\ncharacterEncoding=UTF-8" becomes
        // "<url>?useUnicode=true&characterEncoding=UTF-8".
        if (connectionProp != null) {
            int encode = connectionProp.indexOf("characterEncoding");
            int unicode = connectionProp.indexOf("useUnicode");
            if (encode != -1 || unicode != -1) {
                // StringTokenizer returns no empty tokens, so blank lines between properties add
                // no extra "&".
                StringTokenizer token = new StringTokenizer(connectionProp, "\n");
                StringBuffer strBuf = new StringBuffer();
                boolean firstToken = true;
                while (token.hasMoreTokens()) {
                    if (!firstToken) {
                        strBuf.append("&");
                    }
                    firstToken = false;
                    strBuf.append(token.nextToken());
                }
                connectionProp = strBuf.toString();
                connectionURL = connectionURL + "?" + connectionProp;
            }
        }

        return connectionURL;
    }

    /**
     * Needs conn and dbAdapter to be set, as they are after getConnection.
     */
    public static String getDataBase() throws Exception {
        return dbAdapter.getDBName(conn);
    }

    /**
     * A new adapter replaces the static one on every call. An unrecognised name such as "oracle"
     * gets the MySQL adapter with no SQLGeneratorName property.
     */
    public static DBAdapter getDBAdapter(String dbserver) throws Exception {
        Properties prop = new Properties();
        String dbAdapterClassName = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
        if ("mysql".equals(dbserver)) {
            dbAdapterClassName = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
            prop.put("SQLGeneratorName", "com.adventnet.db.adapter.mysql.MysqlSQLGenerator");
        } else if ("mssql".equals(dbserver)) {
            dbAdapterClassName = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
            prop.put("SQLGeneratorName", "com.adventnet.db.adapter.mssql.MssqlSQLGenerator");
        } else if ("postgres".equals(dbserver)) {
            dbAdapterClassName = "com.adventnet.db.adapter.postgres.PostgresDBAdapter";
            prop.put("SQLGeneratorName", "com.adventnet.db.adapter.postgres.PostgresSQLGenerator");
        }
        dbAdapter = (DBAdapter) Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance();
        dbAdapter.initialize(prop);
        return dbAdapter;
    }

    /**
     * A database that was already running when getConnection first connected is left running.
     */
    public static void shutDownDB() throws Exception {
        System.out.println("stopping DB Server >>>>> " + stopDBServer);
        if (stopDBServer) {
            dbAdapter.shutDownDB(connectionURL, username, password);
        }
    }

    public static List getTbLstFrTDetails() throws Exception {
        return getTbLstFrTDetails(conn);
    }

    /**
     * Returns the table names from column 2 in TABLE_ORDER, or an empty list when no TableDetails
     * table exists under either spelling.
     */
    public static List getTbLstFrTDetails(Connection con) throws Exception {
        String dbserverName = getActiveDBServer();
        List tableList = new ArrayList();
        if (dbAdapter.getTables(con).contains("tabledetails") || dbAdapter.getTables(con).contains("TableDetails")) {
            Statement s = null;
            ResultSet rs = null;
            try {
                String sql = "";
                // CREATETABLE is compared as a boolean on PostgreSQL, as the string 'true' on SQL
                // Server, and as 1 otherwise.
                if ("postgres".equals(dbserverName)) {
                    sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true order by TABLE_ORDER";
                } else if ("mssql".equals(dbserverName)) {
                    sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE='true' order by TABLE_ORDER";
                } else {
                    sql = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=1 order by TABLE_ORDER";
                }
                s = con.createStatement();
                rs = s.executeQuery(sql);
                while (rs.next()) {
                    tableList.add(rs.getString(2));
                }
            } finally {
                // Closed in separate try blocks, so a failed ResultSet close still lets the
                // Statement close; close errors are printed, not thrown.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (s != null) {
                        s.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tableList;
    }

    /**
     * A missing or unreadable file is only printed, and getProperty on the empty Properties then
     * yields null for every field.
     */
    private static void setDBParamsFromConf() throws Exception {

        Properties dbProps = new Properties();
        String rootDir = SDDataManager.getInstance().getRootDir();
        String dbParamConfFilePath = rootDir + File.separator + "conf" + File.separator + "database_params.conf"; //No I18N
        FileInputStream fileIS = null;
        try {

            fileIS = new FileInputStream(new File(dbParamConfFilePath));
            dbProps.load(fileIS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        username = dbProps.getProperty("username");
        password = dbProps.getProperty("password");
        // Installs the AES-256 implementation before decrypting, since the password is stored
        // encrypted in the file.
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        password = CryptoUtil.decrypt(password);
        driver = dbProps.getProperty("drivername");
        connectionURL = dbProps.getProperty("url");
    }

    /**
     * The SQL Server instances on the host, as the SQL Server Browser (UDP 1434) lists them, each
     * as "host;instance;tcpPort"; none when the browser does not answer.
     */
    public static Object[] getNamedInstance(String host, StandaloneLogger logger) {
        List<String> instances = new ArrayList<String>();
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            // After three seconds without a reply, receive throws, and the catch below returns an
            // empty array.
            socket.setSoTimeout(3000);
            byte[] request = {0x03};
            socket.send(new java.net.DatagramPacket(request, 1, java.net.InetAddress.getByName(host), 1434));
            // Large enough for any single UDP datagram, so the whole instance list is read in one
            // receive.
            byte[] buffer = new byte[65535];
            java.net.DatagramPacket response = new java.net.DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // 0x05, a two-byte length, then "ServerName;h;InstanceName;i;...;tcp;port;;" per instance.
            String text = new String(buffer, 3, response.getLength() - 3, java.nio.charset.StandardCharsets.US_ASCII);
            // ";;" ends each instance, and inside one the fields alternate key;value. For example
            // "ServerName;DB1;InstanceName;SQLEXPRESS;tcp;49172" yields "host;SQLEXPRESS;49172".
            for (String instance : text.split(";;")) {
                String[] parts = instance.split(";");
                String name = null;
                String port = null;
                // Stepping by two keeps keys at even indexes; the i + 1 bound drops a trailing key
                // that has no value.
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    if ("InstanceName".equalsIgnoreCase(parts[i])) {
                        name = parts[i + 1];
                    } else if ("tcp".equalsIgnoreCase(parts[i])) {
                        port = parts[i + 1];
                    }
                }
                // Instances without an InstanceName or a tcp entry are left out.
                if (name != null && port != null) {
                    instances.add(host + ";" + name + ";" + port);
                }
            }
        } catch (Exception e) {
            // Timeouts, unknown hosts and send errors all end here with a warning, and whatever
            // was collected is returned, normally nothing.
            logger.log(java.util.logging.Level.WARNING, "No answer from the SQL Server Browser of " + host + " : " + e.getMessage());
        }
        return instances.toArray();
    }

    public static String getActiveDBServer() throws Exception {
        if (dbServerName == null) {
            dbServerName = ConnectionUtil.getActiveDBName();
        }
        return dbServerName;
    }

    /**
     * Returns "postgres" only when both url and password are present and the url contains
     * "postgresql"; everything else gives "mssql". A missing file throws FileNotFoundException to
     * the caller.
     */
    private static String getActiveDBName() throws Exception {
        Properties prop = new Properties();
        String dbParamConfFile = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "database_params.conf";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dbParamConfFile);
            prop.load(fis);
            String url = prop.getProperty("url");
            String pwd = prop.getProperty("password");
            if (url != null && pwd != null) {
                if (url.indexOf("postgresql") != -1) {
                    return "postgres";
                }
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "mssql";
    }

    public static String getDBName() {
        if (dbName == null) {
            FileInputStream fileIS = null;
            Properties dbProps = new Properties();
            String serverDir = SDDataManager.getInstance().getRootDir();
            String dbfile = serverDir + "conf" + File.separator + "database_params.conf"; //No I18N
            try {
                fileIS = new FileInputStream(new File(dbfile));
                dbProps.load(fileIS);
                String connectionUrl = dbProps.getProperty("url");
                String[] urlSplit = connectionUrl.split("//");
                String urlParams = urlSplit[1];
                if (connectionUrl.indexOf("postgresql") != -1) {
                    if (urlParams.contains("?")) {
                        dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.indexOf("?"));
                    } else {
                        dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.length());
                    }

                } else {
                    String[] splitStr = urlParams.split(";");
                    String params = splitStr[1];
                    params = params.substring(params.indexOf("DatabaseName"));
                    if (params.indexOf(";") > 0) {
                        params = params.substring(params.indexOf("DatabaseName"), params.indexOf(";"));
                    }
                    dbName = params.split("=")[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileIS != null) {
                    try {
                        fileIS.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return dbName;
    }

    /**
     * Whether the connection's server is an Azure SQL Database (engine edition 5).
     */
    public static boolean checkAzureSQL(Connection c) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT CAST(SERVERPROPERTY('EngineEdition') AS INT)")) {
            return rs.next() && rs.getInt(1) == 5;
        }
    }

    /**
     * Whether the SQL Server database's compatibility level is 130 (SQL Server 2016) or above.
     */
    public static boolean checkMssqlCompatibilityLevel(Connection c, String database) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("SELECT compatibility_level FROM sys.databases WHERE name = ?")) {
            ps.setString(1, database);
            try (ResultSet rs = ps.executeQuery()) {
                // A database name with no row in sys.databases gives false.
                return rs.next() && rs.getInt(1) >= 130;
            }
        }
    }
}
