/*
 * Keeps an app server's part in a load-balanced cluster of app servers, with nginx as the front
 * end. It reads cluster settings from the LoadbalancerDetails and LoadbalancerAppServerDetails
 * tables, which are cached in the common cache, and from a local properties file. From these it
 * works out whether the feature is on and whether this node is primary, and it sends actions to
 * peer servers through a bridge object. It also rewrites nginx.conf line by line into a temp file
 * under a shared lock, reloads or stops the nginx process, and edits Tomcat XML files to add or
 * remove clustering. It copies files to and from peers over network share paths with robocopy. A
 * single instance from getInstance holds lazily filled state such as the enabled flag, the primary
 * flag, the current server ID and the status-name map, and setters or reset methods replace those
 * values.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.ChangeWebPort;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AELoadbalancerUtil {

    public static final Logger LOGGER = Logger.getLogger(AELoadbalancerUtil.class.getName());
    /**
     * Singleton filled by getInstance; it may hold an instance of the subclass that getInstance
     * looks up reflectively rather than of this class.
     */
    private static AELoadbalancerUtil util;
    /**
     * Null means not yet worked out; isEnabled() fills it on first call, and setLoadbalancer(null)
     * forces a fresh lookup on the next call.
     */
    private Boolean isEnabled = null;
    /**
     * Null means not yet worked out; isPrimary() fills it lazily and markAsSecondary() sets it to
     * false without any lookup.
     */
    private Boolean isPrimary = null;
    /**
     * Set by setRestartRequired and by deleteLoadbalancer; isFileSyncFailed and
     * isSkipLuceneIndexing read it to treat a pending restart specially.
     */
    private boolean isRestartRequired = false;
    /**
     * Last known state of the external cache server; changeExternalCacheStatus acts only when a
     * reported state differs from this value.
     */
    private boolean isExternalCacheServerRunning = false;
    /**
     * Loaded reflectively in the constructor; notifyToOtherAppServer,
     * notifyCacheSyncToOtherAppServer and changeToStandaloneIfAttachPathDown hand their work to
     * this object.
     */
    private AeSdpBridgeInterface sdpBridge = null;
    /**
     * Row ID of this server in LoadbalancerAppServerDetails, cached by getCurrentServerID; no
     * method here clears it, unlike currentServerUniqueID.
     */
    private Long currentServerID = null;
    /**
     * This server's app.server.uuid from the properties file, used to find its own row by
     * APPSERVER_ID.
     */
    private String currentServerUniqueID = null;
    /**
     * LB token from the lb_token config row; cached after the first non-null read.
     */
    private String loadbalancer_token = null;
    /**
     * Local copy of the load balancer URL; getLoadbalanerServerURLFromCache uses it to repopulate
     * the external cache when the cached entry is gone.
     */
    private String loadbalancer_url = null;
    /**
     * True while the shared attachment path is unreachable; setting it back to false through
     * setAttachmentPathStatus also clears the attachment copies on secondaries.
     */
    protected Boolean isAttachmentPathDown = false;
    /**
     * Local flag set by markAsSecondaryServerDown before peers are notified.
     */
    private Boolean isAnySecondaryServerDown = false;
    /**
     * Common cache key for the whole LoadbalancerDetails table, stored together with that table
     * name.
     */
    private static final String LOADBALANCER_DO_CACHE = "LOADBALANCER_DO_CACHE";
    /**
     * Common cache key for the joined server list built by getAllAppServersDO, stored together
     * with the LoadbalancerAppServerDetails table name.
     */
    private static final String LOADBALANCER_SERVER_DO_CACHE = "LOADBALANCER_SERVER_DO_CACHE";
    /**
     * Status ID to status name map, loaded once from LoadbalancerStatusDefinition and then reused
     * for lookups in both directions.
     */
    private Map<Long, String> loadbalancerStatusDetails = null;
    /**
     * Common cache key for the Boolean result of isLBSetup.
     */
    private static final String IS_LB_SETUP_CACHE = "IS_LB_SETUP_CACHE";
    public static boolean isLBLicense = false;
    /**
     * Static flag read by isOtherMembersAliveInMulticasting; it is protected so code outside this
     * class can change it.
     */
    protected static boolean is_other_members_alive_banner = false;
    /**
     * Static, so the flag is shared by whatever instance is in use; no method here sets it back to
     * false.
     */
    private static boolean isRestartRequiredForPortChange = false;

    //jvm pooling config..
	// Pool Name
	private static final String POOL_NAME = "ROLLING";
	// Redis cluster port
	private static final String REDIS_CLUSTER_PORT = "6379";
	// db
	private static final String DB = "0";
	// Pool max total
	private static final String MAX_TOTAL = "8";
	// Pool max idle
	private static final String MAX_IDLE = "0";
	// Read timeout
	private static final String READ_TIMEOUT = "5000";
        
    /**
     * Shared monitor: the methods that rewrite nginx.conf and reloadLoadbalancerServer synchronize
     * on it, so a reload or a second rewrite cannot interleave with a file being rewritten. Java
     * monitors are reentrant, so findAndReplaceStrings can hold it while calling changeAsHttpMode.
     */
    public static final Integer NGINX_FILE_LOCK = 1;
    
    //for showing nav in admin and display the loadbalancer 
    private static final String LOADBALANCER_PAGE_VISIBLE = "loadbalancer_page_visible";

    /**
     * Protected so a subclass can extend it; it loads the bridge implementation by class name, and
     * any failure is swallowed and leaves sdpBridge null.
     */
    protected AELoadbalancerUtil() {
        try {
            if (sdpBridge == null) {
                // Class.newInstance needs a public no-argument constructor on the bridge class.
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Lazy singleton: the first call tries the subclass's static getInstance and falls back to a
     * plain instance of this class, and later calls return the stored object.
     */
    public static AELoadbalancerUtil getInstance() {
        if (util == null) {
            try {
                // invoke(null) works because the target getInstance is static; a missing class, a
                // missing method or an exception inside it all lead to the fallback below.
                util = (AELoadbalancerUtil) Class.forName("com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil").getMethod("getInstance").invoke(null);
            } catch (Exception ex) {
                util = new AELoadbalancerUtil();
            }
        }
        return util;
    }

    /**
     * Worked out once and then served from the field: asset builds stay false, and other builds
     * read the is_enabled row. A database failure switches to the properties file.
     */
    public boolean isEnabled() {
        if (isEnabled == null) {
            isEnabled = false;
            try {
                Boolean isAssetBuild = MDHSettings.getInstance().isAssetBuild();
                // A null isAssetBuild does not equal FALSE, so it is handled like an asset build
                // and the flag stays false.
                if (Boolean.FALSE.equals(isAssetBuild)) {
                    DataObject dObject = DataAccess.get("LoadbalancerDetails", new Criteria(Column.getColumn("LoadbalancerDetails", "PARAMETER"), "is_enabled", QueryConstants.EQUAL));
                    if (dObject.containsTable("LoadbalancerDetails")) {
                        // Boolean.valueOf gives true only for "true" in any letter case; a null or
                        // other PARAMVALUE gives false.
                        isEnabled = Boolean.valueOf(dObject.getFirstRow("LoadbalancerDetails").getString("PARAMVALUE"));
                    }
                }

            } catch (Exception ex) {
                // The value read from the file becomes the cached answer, so later calls will not
                // retry the database.
                isEnabled = isEnabledFromFile();
                LOGGER.log(Level.WARNING, "Exception at getting loadbalancer details : ", ex);
            }
        }
        return isEnabled;
    }

    public void setLoadbalancer(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Returns false when the file is missing, the key is absent or the value is not "true".
     */
    public boolean isEnabledFromFile() {
        try {
            return Boolean.valueOf(getLoadbalancerPropertyValue("enable.load.balancer"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return false;
    }

    /**
     * Read-through cache for the whole LoadbalancerDetails table: the common cache answers first,
     * and on a miss all rows are queried and stored back.
     */
    public DataObject getLoadbalancerConfigDOCache() throws Exception {
        DataObject dObject = null;
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        // Only an SDPCacheRepositoryImpl offers getFromCommonCache; with any other repository the
        // table is queried on every call and nothing is cached.
        if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }
        List<String> tableList = new ArrayList(Arrays.asList("LoadbalancerDetails"));
        if (cacheRepository != null) {
            dObject = (DataObject) cacheRepository.getFromCommonCache(LOADBALANCER_DO_CACHE, tableList, false);
        }
        if (dObject == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("LoadbalancerDetails"));
            query.addSelectColumn(Column.getColumn("LoadbalancerDetails", "ID"));
            query.addSelectColumn(Column.getColumn("LoadbalancerDetails", "CATEGORY"));
            query.addSelectColumn(Column.getColumn("LoadbalancerDetails", "PARAMETER"));
            query.addSelectColumn(Column.getColumn("LoadbalancerDetails", "PARAMVALUE"));
            // No criteria, so every parameter row is loaded and getLoadbalancerConfigValue can
            // filter the result in memory.
            dObject = ResourcesUtil.getInstance().get(query);
            if (cacheRepository != null) {
                CacheUtil.addToCommonCache(LOADBALANCER_DO_CACHE, dObject, tableList);
            }
        }
        return dObject;
    }

    /**
     * Filters the cached table in memory by PARAMETER and returns its PARAMVALUE; a null
     * parameter, an empty table or no matching row gives null.
     */
    public String getLoadbalancerConfigValue(String parameter) throws Exception {
        if (parameter != null) {
            DataObject dObject = getLoadbalancerConfigDOCache();
            if (dObject != null && dObject.containsTable("LoadbalancerDetails")) {
                Row rowObj = dObject.getRow("LoadbalancerDetails", new Criteria(Column.getColumn("LoadbalancerDetails", "PARAMETER"), parameter, QueryConstants.EQUAL));
                if (rowObj != null) {
                    return rowObj.getString("PARAMVALUE");
                }
            }
        }
        return null;
    }

    /**
     * Reads the properties file afresh on every call; returns null when the file does not exist or
     * cannot be read, so callers must handle null.
     */
    public Properties getLoadbalancerConfigProps() {
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
        if (file.exists()) {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
                return null;
            }
            return props;
        }
        return null;
    }

    /**
     * Changes one key only when the properties file already exists. Properties.store rewrites the
     * whole file with its own escaping and ordering, and comments in the old file are not kept.
     */
    public void updateLoadbalancerConfigProp(String name, String value) {
        Properties props = getLoadbalancerConfigProps();
        if (props != null) {
            props.setProperty(name, value);
            try (FileOutputStream fos = new FileOutputStream(new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH))) {
                props.store(fos, null);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception :", e);
            }
        }
    }

  
    public void setisRestartRequiredForPortChange() {
        isRestartRequiredForPortChange = true;
    }

    public boolean getIsRestartRequiredForPortChange() {
        return isRestartRequiredForPortChange;
    }

    /**
     * Merges the given keys into the properties file and creates it if it is absent. Values from
     * props override existing ones, and keys only in props are appended. For example, existing
     * {a=1, b=2} with props {b=3, c=4} gives a=1, b=3 and c=4. Lines are written raw as name=value
     * without Properties escaping.
     */
    public void updateLoadbalancerProps(Properties props) throws Exception {
        Properties existing_props = new Properties();
        OutputStream output = null;
        InputStream input = null;
        File file = null;

        try {
            file = new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                input = new FileInputStream(file);
                existing_props.load(input);
            }
            // Opening the output stream truncates the file, so the existing values must be loaded
            // before this line.
            output = new FileOutputStream(file);

            StringBuffer sb = new StringBuffer();
            String value = null;
            for (String name : existing_props.stringPropertyNames()) {
                value = props.getProperty(name);

                if (value != null) {
                    sb.append(name + "=" + value);
                } else {
                    sb.append(name + "=" + existing_props.getProperty(name));
                }
                sb.append("\n");
            }

            // Second pass adds only the keys the file did not have yet, so no key is written
            // twice.
            for (String name : props.stringPropertyNames()) {
                if (existing_props.getProperty(name) == null) {
                    sb.append(name + "=" + props.getProperty(name));
                    sb.append("\n");
                }
            }
            // getBytes uses the platform default charset.
            output.write(sb.toString().getBytes());

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception : ", ex);
                }
            }
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception : ", ex);
                }

            }
        }
    }

    /**
     * Returns null when the file is missing or the key is absent, and re-reads the file on every
     * call.
     */
    public String getLoadbalancerPropertyValue(String name) {
        Properties props = getLoadbalancerConfigProps();
        if (props != null) {
            return props.getProperty(name);
        }
        return null;
    }

    /**
     * A null result is not cached, so each call retries the file until the key appears.
     */
    public String getCurrentServerUniqueID() {
        if (currentServerUniqueID == null) {
            currentServerUniqueID = getLoadbalancerPropertyValue("app.server.uuid");
        }
        return currentServerUniqueID;
    }

    /**
     * Forces the next getCurrentServerUniqueID call to read the file again; deleteLoadbalancer
     * calls it before deleting that file.
     */
    public void resetCurrentServerUniqueID() {
        currentServerUniqueID = null;
    }

    /**
     * Errors are logged and null is returned; because only non-null values are kept, the next call
     * tries the config table again.
     */
    public String getLoadbalancerToken() {
        if (loadbalancer_token == null) {
            try {
                loadbalancer_token = getLoadbalancerConfigValue("lb_token");
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Error while getting LB token", ex);
            }
        }
        return loadbalancer_token;
    }

    public void markAsSecondary() {
        isPrimary = false;
    }

    /**
     * Defaults to primary when the feature is off, when there is no ISPRIMARY row, or when the
     * lookup throws. Otherwise it compares that row's APPSERVER_ID with this server's uuid. For
     * example, a primary row with "A" and a local uuid of "B" gives false, and the answer is
     * cached.
     */
    public boolean isPrimary() {
        if (isPrimary == null) {
            isPrimary = true;
            if (isEnabled()) {
                try {
                    Row rowObj = getPrimaryServerDetails();
                    if (rowObj != null) {
                        // If this server's uuid is null, equals returns false and the node counts
                        // as secondary.
                        isPrimary = rowObj.getString("APPSERVER_ID").equals(getCurrentServerUniqueID());
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception : ", ex);
                }
            }
        }
        return isPrimary;
    }

    /**
     * Reads is.primary from the properties file, with false for a missing key or file.
     */
    public boolean isPrimaryFromFile() {
        boolean isPrimaryServer = false;
        try {
            return Boolean.valueOf(getLoadbalancerPropertyValue("is.primary"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        return isPrimaryServer;
    }

    public void setRestartRequired() {
        isRestartRequired = true;
    }

    public boolean isRestartRequired() {
        return isRestartRequired;
    }

    public void setExternalCacheServerRunning(boolean isRunning) {
        isExternalCacheServerRunning = isRunning;
    }

    public boolean isExternalCacheServerRunning() {
        return isExternalCacheServerRunning;
    }

    /**
     * True only when both the external cache is running and the feature is enabled.
     */
    public boolean isCacheRunningOnLBSetup() {
        return isExternalCacheServerRunning && isEnabled();
    }

    public String generateHandshakeToken(Long fromServerID, Long toServerID) {
        // Uses an expiry argument of 60 for the cached token.
        return generateHandshakeToken(fromServerID, toServerID, 60);
    }

    /**
     * Stores the from/to server pair in the external cache under a random UUID key and returns
     * that key, so the holder of the token can fetch the pair until the entry expires.
     */
    public String generateHandshakeToken(Long fromServerID, Long toServerID, int expireTime) {
        String token = UUID.randomUUID().toString();
        JSONObject obj = new JSONObject();
        obj.put("from", fromServerID);
        obj.put("to", toServerID);

        ExternalCacheRepositoryImpl.getInstance().addToCache(token, obj, expireTime);
        return token;
    }

    public boolean isAttachmentPathDown() {
        return isAttachmentPathDown;
    }

    /**
     * Passing false, meaning the path is reachable again, also clears the local attachment copies
     * held on secondary servers.
     */
    public void setAttachmentPathStatus(boolean status) {
        isAttachmentPathDown = status;
        if (!status) {
            deleteLocalAttachmentsInSecondaries();
        }
    }

    /**
     * For each other server that is not NOTCONFIGURED or DELETED and whose share passes
     * isSharedDirectoryAccessible, it empties the fileAttachments and mediaFiles folders on that
     * share. The first exception ends the loop and is logged at INFO.
     */
    private void deleteLocalAttachmentsInSecondaries() {
        try {
            DataObject dObject = getAllOtherServersDO();
            if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                Row rowObj = null;
                String name = null;
                String status = null;
                String appServerid = null;
                for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    name = rowObj.getString("NAME");
                    status = getLoadbalancerStatusName(rowObj.getLong("STATUSID"));
                    appServerid = rowObj.getString("APPSERVER_ID");
                    if ("NOTCONFIGURED".equals(status) || "DELETED".equals(status)) {
                        continue;
                    }
                    // The share must be reachable and must identify itself with that row's
                    // APPSERVER_ID before anything on it is deleted.
                    if (!isSharedDirectoryAccessible(name, appServerid)) {
                        continue;
                    }
                    // Two separators give the UNC prefix, so a server named "srv2" resolves to
                    // "\\srv2" followed by SECONDARY_FOLDER_DIRECTORY and "fileAttachments".
                    String fileAttachPath = File.separator + File.separator + name + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY + "fileAttachments";
                    String mediaPath = File.separator + File.separator + name + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY + "mediaFiles";
                    File mediaFile = new File(mediaPath);
                    File attachPath = new File(fileAttachPath);
                    if (mediaFile.exists()) {
                        deleteDirectoryContents(mediaFile);
                    }
                    if (attachPath.exists()) {
                        deleteDirectoryContents(attachPath);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception : ", ex);
        }
    }

    /**
     * Depth-first: a subdirectory is emptied before its own delete, because File.delete fails on a
     * non-empty directory. The given directory itself is kept, and delete results are not checked.
     */
    private void deleteDirectoryContents(File directory) {
        File[] files = directory.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }

    }

    public void updateLoadbalanerServerURLInCache(String scheme, String name) {
        String url = scheme + "://" + name;
        loadbalancer_url = url;
        ExternalCacheRepositoryImpl.getInstance().addToCache("LOADBALANCERUTIL_LOADBALANCERURL", url);
    }

    /**
     * Tries three sources in order: the external cache, then the field (which is pushed back into
     * the cache), then a rebuild from the config table. Returns null when none of them yields a
     * URL or the rebuild throws.
     */
    public String getLoadbalanerServerURLFromCache() {
        String cachedData = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache("LOADBALANCERUTIL_LOADBALANCERURL");
        if (cachedData != null) {
            loadbalancer_url = cachedData;
        } else if (loadbalancer_url != null) {
            ExternalCacheRepositoryImpl.getInstance().addToCache("LOADBALANCERUTIL_LOADBALANCERURL", loadbalancer_url);
        } else {
            try {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("LoadbalancerDetails"));
                sql.addSelectColumn(Column.getColumn("LoadbalancerDetails", "ID"));
                sql.addSelectColumn(Column.getColumn("LoadbalancerDetails", "PARAMETER"));
                sql.addSelectColumn(Column.getColumn("LoadbalancerDetails", "PARAMVALUE"));

                // This query goes straight to the database, not through
                // getLoadbalancerConfigDOCache.
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if (dObject.containsTable("LoadbalancerDetails")) {
                    Row rowObj = null;
                    String scheme = null;
                    String host = null;
                    int port = 0;
                    for (Iterator it = dObject.getRows("LoadbalancerDetails"); it.hasNext();) {
                        rowObj = (Row) it.next();
                        if (rowObj.getString("PARAMETER").equals("loadbalancer_scheme")) {
                            scheme = rowObj.getString("PARAMVALUE");
                        } else if (rowObj.getString("PARAMETER").equals("loadbalancer_port")) {
                            // A non-numeric port throws NumberFormatException, which the catch
                            // below logs, leaving the URL unresolved.
                            port = Integer.parseInt(rowObj.getString("PARAMVALUE"));
                        } else if (rowObj.getString("PARAMETER").equals("loadbalancer_host")) {
                            host = rowObj.getString("PARAMVALUE");
                        }
                    }
                    String alaisURL = ServiceDeskUtil.getInstance().getSDHostName();
                    if (alaisURL != null && !alaisURL.isEmpty() && scheme != null) {
                        updateLoadbalanerServerURLInCache(scheme, alaisURL);
                    } else if (port > 0 && scheme != null) {
                        updateLoadbalanerServerURLInCache(scheme, host + ":" + port);
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            }
        }
        return loadbalancer_url;
    }

    /**
     * Finds this server's row by matching APPSERVER_ID to the local uuid; gives null for asset
     * builds, an empty table or no match.
     */
    public Row getCurrentServerDetails() throws Exception {
        DataObject dObject = getAllAppServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            return dObject.getRow("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "APPSERVER_ID"), getCurrentServerUniqueID(), QueryConstants.EQUAL));
        }
        return null;
    }

    /**
     * Cached once found; a null result is not stored, so the lookup runs again on the next call.
     */
    public Long getCurrentServerID() throws Exception {
        if (currentServerID == null) {
            Row rowObj = getCurrentServerDetails();
            if (rowObj != null) {
                currentServerID = rowObj.getLong("ID");
            }
        }
        return currentServerID;
    }

    /**
     * Builds the complete map first and assigns it at the end, so the field never points at a
     * half-filled map; all definition rows are read because no criteria is given.
     */
    private void loadLoadbalancerStatusDetails() throws Exception {
        Map<Long, String> statusDetails = new HashMap();
        DataObject dObject = DataAccessUtil.getInstance().get("LoadbalancerStatusDefinition", (Criteria) null);
        if (dObject.containsTable("LoadbalancerStatusDefinition")) {
            Row rowObj = null;
            for (Iterator it = dObject.getRows("LoadbalancerStatusDefinition"); it.hasNext();) {
                rowObj = (Row) it.next();
                statusDetails.put(rowObj.getLong("ID"), rowObj.getString("NAME"));
            }
        }
        loadbalancerStatusDetails = statusDetails;
    }

    /**
     * Reverse lookup by scanning the map for the first entry whose name matches; an unknown name
     * gives null.
     */
    public Long getLoadbalancerStatusID(String name) throws Exception {
        if (loadbalancerStatusDetails == null) {
            loadLoadbalancerStatusDetails();
        }
        return loadbalancerStatusDetails.entrySet().stream().filter(e -> e.getValue().equals(name)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * A status ID with no definition, or a null ID, gives null from the HashMap.
     */
    public String getLoadbalancerStatusName(Long statusID) throws Exception {
        if (loadbalancerStatusDetails == null) {
            loadLoadbalancerStatusDetails();
        }
        return loadbalancerStatusDetails.get(statusID);
    }

    /**
     * Disable all secondary servers and mark the disconnected ones with the license expired message.
     *
     * @throws Exception
     */
    public void updateStatusToLicenseExpired() throws Exception {
        // Disabling first moves CONNECTED secondaries to DISCONNECTED, so the update below also
        // stamps the message on them as well as on secondaries that were already disconnected.
        disableAllSecondaryServers();
        UpdateQuery uQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
        // Stores a message key, not display text.
        uQuery.setUpdateColumn("STATUS_INFO_MESSAGE", "lb.license.expired.msg");
        Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), false, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("DISCONNECTED"), QueryConstants.EQUAL));
        uQuery.setCriteria(cri);
        ResourcesUtil.getInstance().update(uQuery);
    }

    /**
     * Common method to get rows from LoadbalancerAppServerDetails using cache. This method helps to get all the rows.
     * @return DataObject
     * @throws Exception
     */
    public DataObject getAllAppServersDO() throws Exception {
        DataObject dObject = null;
        // This default only stays in place if MDHSettings throws and the fallback also throws; the
        // fallback's own value replaces it otherwise.
        Boolean isAssetBuild = true;
        try {
            isAssetBuild = MDHSettings.getInstance().isAssetBuild();
        } catch (Exception ex) {
            isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        }
        // Asset builds, and a null build flag, return null without touching the table, so callers
        // check for null.
        if (Boolean.FALSE.equals(isAssetBuild)) {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            List<String> tableList = new ArrayList(Arrays.asList("LoadbalancerAppServerDetails"));

            // instanceof is already false for null, so the null test adds nothing to the type
            // check.
            if (cacheRepositoryObj != null && cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
                dObject = (DataObject) cacheRepository.getFromCommonCache(LOADBALANCER_SERVER_DO_CACHE, tableList, false);
            }
            if (dObject == null) {
                SelectQuery query = new SelectQueryImpl(new Table("LoadbalancerAppServerDetails"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "ID"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PROTOCOL"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "NAME"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "IP_ADDRESS"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "PORT"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "APPSERVER_ID"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"));
                query.addSelectColumn(Column.getColumn("LoadbalancerAppServerDetails", "TOMCAT_RECEIVER_PORT"));
                query.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition", "ID"));
                query.addSelectColumn(Column.getColumn("LoadbalancerStatusDefinition", "NAME"));
                // A LEFT join keeps server rows whose STATUSID has no definition row.
                query.addJoin(new Join("LoadbalancerAppServerDetails", "LoadbalancerStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, Join.LEFT_JOIN));
                dObject = DataAccessUtil.getInstance().get(query);
                if (cacheRepositoryObj != null) {
                    CacheUtil.addToCommonCache(LOADBALANCER_SERVER_DO_CACHE, dObject, tableList);
                }
            }
        }
        return dObject;
    }

    /**
     * Get All Secondary servers using cache.
     * @return DataObject
     * @throws Exception
     */
    public DataObject getAllSecondaryServersDO() throws Exception {
        // Filters the cached server list in memory; DELETED secondaries are still included, so
        // callers that count or notify filter on STATUSID themselves.
        DataObject dObject = getAllAppServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            return dObject.getDataObject("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), false, QueryConstants.EQUAL));
        }
        return null;
    }

    /**
     * Get other servers in cluster setup except current server.
     *
     * @return
     * @throws Exception
     */
    public DataObject getAllOtherServersDO() throws Exception {
        // Excludes DELETED rows and this server's own row. When this server's ID cannot be found,
        // only DELETED rows are excluded, so this server's row may still be present.
        DataObject dObject = getAllAppServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            Long serverID = getCurrentServerID();
            Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("DELETED"), QueryConstants.NOT_EQUAL);
            if (serverID != null) {
                cri = cri.and(Column.getColumn("LoadbalancerAppServerDetails", "ID"), serverID, QueryConstants.NOT_EQUAL);
            }
            return dObject.getDataObject("LoadbalancerAppServerDetails", cri);
        }
        return null;
    }

    /**
     * Returns the first row with ISPRIMARY true from the cached list, or null when the list itself
     * is null.
     */
    public Row getPrimaryServerDetails() throws Exception {
        DataObject dObject = getAllAppServersDO();
        if (dObject != null) {
            return dObject.getRow("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), true, QueryConstants.EQUAL));
        }
        return null;
    }

    public String getPrimaryServerName() throws Exception {
        Row rowObj = getPrimaryServerDetails();
        if (rowObj != null) {
            return rowObj.getString("NAME");
        }
        return null;
    }

    /**
     * Resolves the primary's STATUSID to its name, such as "SYNC_FAILED" or "CONNECTED".
     */
    public String getPrimaryServerStatus() throws Exception {
        Row rowObj = getPrimaryServerDetails();
        if (rowObj != null) {
            return getLoadbalancerStatusName(rowObj.getLong("STATUSID"));
        }
        return null;
    }

    /**
     * Updates rows whose PARAMETER matches; when no such row exists nothing changes, because no
     * row is inserted.
     */
    public void updateLoadbalancerConfigValue(String parameter, String value) throws Exception {
        UpdateQuery uQuery = new UpdateQueryImpl("LoadbalancerDetails");
        uQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerDetails", "PARAMETER"), parameter, QueryConstants.EQUAL));
        uQuery.setUpdateColumn("PARAMVALUE", value);
        ResourcesUtil.getInstance().update(uQuery);
    }

    public void updateLoadbalancerServerStatus(Long serverID, String status) throws Exception {
        updateLoadbalancerServerStatus(serverID, status, null);
    }

    /**
     * The message is always written, so the two-argument overload clears any existing
     * STATUS_INFO_MESSAGE to null.
     */
    public void updateLoadbalancerServerStatus(Long serverID, String status, String statusInfoMsg) throws Exception {
        UpdateQuery upQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
        upQuery.setUpdateColumn("STATUSID", getLoadbalancerStatusID(status));
        upQuery.setUpdateColumn("STATUS_INFO_MESSAGE", statusInfoMsg);
        upQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), serverID, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().update(upQuery);
    }

    public void addHealthMeter(String scheme, String ip, int port, long id) {
        String value = "\t\t \"" + id + "\" \"" + scheme + "://" + ip + ":" + port + "\";";
        String startHint = "map $community_tab $action_route {";

        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        boolean success = false;
        synchronized (NGINX_FILE_LOCK) {
            // The temp file is created in the same directory as nginx.conf so replaceFile moves it
            // within one file system.
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()))) {
                boolean internalFlag = false;
                for (String line; (line = br.readLine()) != null;) {
                    // The flag is raised on the hint line and consumed on the next line, so the
                    // entry lands directly below each hint line. A hint on the last line gets no
                    // entry.
                    if (internalFlag) {
                        fw.write(value + System.lineSeparator());
                        internalFlag = false;
                    }
                    if (line.trim().startsWith(startHint)) {
                        internalFlag = true;
                    }
                    fw.write(line + System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            } finally {
                if (success) {
                    replaceFile(file, temp);
                }
            }
        }

    }

    public boolean isAnySecondaryServerDown() {
        return isAnySecondaryServerDown;
    }

    /**
     * Sets the local flag and sends the flag value to every CONNECTED other server. When the
     * thread-local SecondaryServerDown marker is TRUE, only the local flag changes and no server
     * is told.
     */
    public void markAsSecondaryServerDown(boolean value) {
        isAnySecondaryServerDown = value;
        try {
            if (!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("SecondaryServerDown"))) {
                DataObject dObject = getAllOtherServersDO();
                if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                    JSONObject params = new JSONObject();
                    params.put("reason", "SecondaryServerDown");
                    params.put("notify_to_all", true);
                    params.put("value", value);

                    Row rowObj = null;
                    Long toServerID = null;
                    for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL)); it.hasNext();) {
                        rowObj = (Row) it.next();
                        toServerID = rowObj.getLong("ID");
                        // The response is requested (true) and each call uses this server's cached
                        // ID as the sender.
                        notifyToOtherAppServer("notify_to_server", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, true, getCurrentServerID(), toServerID);
                    }
                }
            }
        } catch (Exception ex) {
            // The first failed notification ends the loop, so later servers are not told; it is
            // logged at INFO.
            LOGGER.log(Level.INFO, "Exception occurred during notify to app server : {0}", ex);
        }
    }

    /**
     * True when the primary is SYNC_FAILED, or DELETED while no restart is pending; lookup errors
     * give false.
     */
    public boolean isFileSyncFailed() {
        try {
            String status = getPrimaryServerStatus();
            return "SYNC_FAILED".equals(status) || ("DELETED".equals(status) && !isRestartRequired);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error while getting file sync status", ex);
        }
        return false;
    }

    public boolean isFileSyncInProgress() {
        try {
            return "SYNC_INPROGRESS".equals(getPrimaryServerStatus());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return false;
    }

    /**
     * Search is off while the attachment path is down or file sync has failed or is in progress.
     */
    public boolean isLuceneSearchDisabled() {
        return isAttachmentPathDown() || isFileSyncFailed() || isFileSyncInProgress();
    }

    /**
     * Counts secondaries that are not DELETED, and gives 0 when there are no server rows.
     */
    public int getSecondaryServersCount() throws Exception {
        DataObject dObject = getAllSecondaryServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            return dObject.getDataObject("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("DELETED"), QueryConstants.NOT_EQUAL)).size("LoadbalancerAppServerDetails");
        }
        return 0;
    }

    /**
     * Update the external cache status; when the cache goes down on the primary, notify admins and disable all secondary servers.
     * @param isDown
     */
    public synchronized void changeExternalCacheStatus(boolean isDown) {
        try {
            // Acts only on a change of state: running true with isDown true means the cache just
            // went down, and running false with isDown false means it just came back. Repeated
            // reports of the same state do nothing.
            if (getInstance().isExternalCacheServerRunning() == isDown) {
                if (getInstance().isEnabled() && isPrimary()) {
                    if (isDown) {
                        // The flag flips before the notification and the disabling, so code they
                        // call already sees the cache as not running.
                        getInstance().setExternalCacheServerRunning(!isDown);
                        sendNotitifactionForLoadbalancer("cache-server-down");
                        disableAllSecondaryServers();
                    } else {
                        getInstance().setExternalCacheServerRunning(!isDown);
                    }
                } else {
                    getInstance().setExternalCacheServerRunning(!isDown);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }

    /**
     * Disable all secondary servers and update their status as disconnected and reload loadbalancer.
     *
     * @throws Exception
     */
    public void disableAllSecondaryServers() throws Exception {
        // With no non-deleted secondaries, or no primary row, nothing is changed and nginx is not
        // reloaded.
        if (getSecondaryServersCount() > 0) {
            Row rowObj = getPrimaryServerDetails();
            if (rowObj != null) {
                // Order: table statuses first, then nginx.conf marks the secondaries down, then
                // nginx reloads to pick up the edited file.
                markAsDownForAllSecondaryServer();
                disableAllSecondaryServers(rowObj.getString("IP_ADDRESS"), rowObj.getInt("PORT"));
                reloadLoadbalancerServer();
            }
        }
    }

    /**
     * Only CONNECTED secondaries move to DISCONNECTED; rows in other states keep their status.
     */
    private void markAsDownForAllSecondaryServer() throws Exception {
        UpdateQuery uQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
        uQuery.setUpdateColumn("STATUSID", getLoadbalancerStatusID("DISCONNECTED"));
        Criteria cri = new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), false, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL);
        uQuery.setCriteria(cri);
        ResourcesUtil.getInstance().update(uQuery);
    }

    /**
     * Send notification to another app server in the cluster.
     * @param action
     * @param scheme
     * @param name
     * @param port
     * @param parameters
     * @param token
     * @param isResponseNeeded
     * @param fromServerID
     * @param toServerID
     * @return
     * @throws Exception
     */
    public JSONObject notifyToOtherAppServer(String action, String scheme, String name, int port, JSONObject parameters, String token, boolean isResponseNeeded, Long fromServerID, Long toServerID) throws Exception {
        // Passes all arguments to the bridge object unchanged and returns its JSON reply.
        return sdpBridge.notifyToOtherAppServer(action, scheme, name, port, parameters, token, isResponseNeeded, fromServerID, toServerID);
    }

    /**
     * Inform the primary server that this app server runs in standalone mode.
     */
    public void notifyToPrimaryForStandaloneMode(String reason) {
        try {
            Row rowObj = getPrimaryServerDetails();
            // Uses the primary's protocol, name and port; notify_to_all is false, so only the
            // primary is addressed, and a response is requested.
            Long toServerID = rowObj.getLong("ID");

            JSONObject params = new JSONObject();
            params.put("reason", reason);
            params.put("notify_to_all", false);
            notifyToOtherAppServer("notify_to_server", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, true, getCurrentServerID(), toServerID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }

    /**
     * Send notification to all Admins when Loadbalancer issues occurs.
     *
     * @param notifyType
     */
    public void sendNotitifactionForLoadbalancer(String notifyType) {
        // Mails each organisation admin. For every type except "multicastip-not-available" it also
        // builds one DynamicNotifications row and one UserNotifications row per admin. These rows
        // are saved in one add call and pushed to the user notification cache. An empty admin list
        // does nothing.
        try {
            ArrayList<?> orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
            if (orgAdminUsers.size() > 0) {
                DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                Row dynamicNotificationRow = null;
                Row userNotificationRow = null;

                Long userID = null;
                for (Object id : orgAdminUsers) {
                    // IDs go through toString, so any numeric type works; a non-numeric value
                    // throws and ends the whole loop.
                    userID = Long.valueOf(id.toString());
                    if ("multicastip-not-available".equals(notifyType)) {
                        sendMailNotitifactionForLoadbalancer(userID, notifyType); //sending email directly.
                    } else {
                        sendMailNotitifactionForLoadbalancer(userID, notifyType);
                        // The in-app notification is owned by the system user and tied to the
                        // load-balancer module with MODULEID 1.
                        dynamicNotificationRow = new Row("DynamicNotifications");
                        dynamicNotificationRow.set("MODULE", "load-balancer");
                        dynamicNotificationRow.set("MODULEID", 1L);
                        dynamicNotificationRow.set("NOTIFY_TYPE", notifyType);
                        dynamicNotificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
                        dynamicNotificationRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(dynamicNotificationRow);

                        userNotificationRow = new Row("UserNotifications");
                        // The child row takes DYNAMICNOTIFICATIONID from the unsaved parent row,
                        // and both rows go into the same DataObject so one add call stores them
                        // together.
                        userNotificationRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationRow.get("DYNAMICNOTIFICATIONID"));
                        userNotificationRow.set("USERID", userID);
                        dObject.addRow(userNotificationRow);
                    }
                }
                // When only multicast mails were sent the DataObject stays empty and nothing is
                // stored.
                if (!dObject.isEmpty()) {
                    DataAccessUtil.getInstance().add(dObject);
                    NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }

    /**
     * Queue the mail notification job, or send the mail directly when the job scheduler is not running.
     *
     * @param userID
     * @param notifyType
     * @throws Exception
     */
    private void sendMailNotitifactionForLoadbalancer(Long userID, String notifyType) throws Exception {
        String emailID = ServiceDeskUtil.getInstance().getUserEMailID(userID);
        if (emailID != null) {
            // Queues a mail job while the job scheduler runs, but the multicast notice is always
            // sent at once on the calling thread. A user with no email address is skipped without
            // a log entry.
            if (JobScheduler.isJobSchedulerRunning() && !("multicastip-not-available".equals(notifyType))) {
                JSONObject jobInputJson = new JSONObject();
                jobInputJson.put("ENTITY_NAME", "load_balancer");
                jobInputJson.put("USER_ID", userID);
                jobInputJson.put("EMAIL_ID", emailID);
                jobInputJson.put("NOTIFY_TYPE", notifyType);
                JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
            } else {
                sendMailNotitifactionForLoadbalancer(userID, emailID, notifyType);
            }
        }
    }

    /**
     * Entry point for a queued job; it reads the same USER_ID, EMAIL_ID and NOTIFY_TYPE keys that
     * the queuing code puts into the job input.
     */
    public void sendMailNotitifactionForLoadbalancer(JSONObject jobInputObj) {
        sendMailNotitifactionForLoadbalancer(jobInputObj.getLong("USER_ID"), jobInputObj.getString("EMAIL_ID"), jobInputObj.getString("NOTIFY_TYPE"));
    }

    /**
     * Builds the mail from the NotificationContent template for the type and fills $User with the
     * user's name. For the multicast type it fills $iprange with the cluster address. A
     * notification record is written only when the send returns a message ID.
     */
    private void sendMailNotitifactionForLoadbalancer(Long userID, String emailID, String notifyType) {
        try {
            DataObject notificationDO = NotificationFactory.getInstance().getNotificationDetails(notifyType);
            if (notificationDO.containsTable("NotificationContent")) {
                Row rowObj = notificationDO.getFirstRow("NotificationContent");
                String subject = rowObj.getString("SUBJECT");
                String description = rowObj.getString("CONTENT");

                if (description.contains("$User")) {
                    description = StringUtils.replace(description, "$User", ServiceDeskUtil.getInstance().getUserName(userID));
                }         
                if ("multicastip-not-available".equals(notifyType) && description.contains("$iprange")) {
                    // If cluster details cannot be read this throws; the catch below logs it and
                    // no mail is sent.
                    String multicastIP = getClusterDetails().getString("address");
                   description = StringUtils.replace(description, "$iprange", multicastIP);
                    
                }
                String contentType = "text/html";
                // Falls back to plain text when HTML is turned off for notifications.
                if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                    contentType = "text/plain";
                }
                String messageID = NotificationFactory.getInstance().sendMailNotification(emailID, subject, description, null, contentType);
                if (messageID != null) {
                    NotificationFactory.getInstance().populateNotificationTable(null, userID, subject, description, null, messageID);
                }
            }
        } catch (Exception ex) {
            // Only the type is logged here, not the exception itself.
            LOGGER.log(Level.INFO, "Error while sending E-mail notification for loadbalancer while doing \"" + notifyType + "\" operation.");
        }
    }

    /**
     * Get cluster details from the loadbalancer configuration.
     *
     * @return JSONObject
     */
    public JSONObject getClusterDetails() {
        // Both tomcat_cluster_ip and tomcat_cluster_port rows must exist; a missing row throws,
        // which is logged, and null is returned.
        try {
            JSONObject obj = new JSONObject();
            DataObject lbObj = getLoadbalancerConfigDOCache();
            Row clusterIPRow = lbObj.getRow("LoadbalancerDetails", new Criteria(Column.getColumn("LoadbalancerDetails", "PARAMETER"), "tomcat_cluster_ip", QueryConstants.EQUAL));
            Row clusterPortRow = lbObj.getRow("LoadbalancerDetails", new Criteria(Column.getColumn("LoadbalancerDetails", "PARAMETER"), "tomcat_cluster_port", QueryConstants.EQUAL));
            obj.put("address", clusterIPRow.getString("PARAMVALUE"));
            obj.put("port", clusterPortRow.getString("PARAMVALUE"));
            return obj;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error while getting cluster details from server.xml file", ex);
        }
        return null;
    }

    /**
     * Restore the original files from their LB backups.
     * 
     * @param isPrimary
     * @throws IOException 
     */
    protected void revertBackupFilesForLB(boolean isPrimary) throws IOException {
        // Backups sit next to the live files with the "backuplb-" prefix. Each is copied over the
        // live file and deleted only after the copy returns; a missing backup is skipped.
        String path = System.getProperty("server.home") + File.separator + "conf" + File.separator;
        String backupFile = "backuplb-";
        // If primary then revert only nginx.conf.
        if(isPrimary) {
            String nginxConfPath = System.getProperty("server.home") + File.separator + "nginx" + File.separator + "conf" + File.separator;
            String nginxFileName = "nginx.conf";
            File nginxFile = new File(nginxConfPath + backupFile+nginxFileName);
            File destNginxFile = new File(nginxConfPath+nginxFileName);
            if (nginxFile.exists()) {
                FileUtils.copyFile(nginxFile, destNginxFile);
                nginxFile.delete();
            }
        }
        // If Secondary then revert database params, customer-config.xml and the license file
        else {
            String dbParamFile = "database_params.conf";
            File srcdbFile = new File(path + backupFile + dbParamFile);
            if(srcdbFile.exists()){
                File destDbFile = new File(path + dbParamFile);
                FileUtils.copyFile(srcdbFile,destDbFile);
                srcdbFile.delete();
            }

            String customerConfigFile = "customer-config.xml";
            File srcConfigFile = new File(path + backupFile + customerConfigFile);
            if(srcConfigFile.exists()){
                File destConfigFile = new File(path + customerConfigFile);
                FileUtils.copyFile(srcConfigFile,destConfigFile);
                srcConfigFile.delete();
            }

            String licenseFile = "AdventNetLicense.xml";
            String libPath = System.getProperty("server.home") + File.separator + "lib" + File.separator;
            File srcLicenseFile = new File(libPath + backupFile + licenseFile);
            if(srcLicenseFile.exists()){
                File destLicenseFile = new File(libPath + licenseFile);
                FileUtils.copyFile(srcLicenseFile,destLicenseFile);
                srcLicenseFile.delete();
            }
        }
    }

    /**
     * Delete loadbalancer configurations
     *
     * @param isFromRestore true when called during a restore
     * @throws Exception
     */
    public void deleteLoadbalancer(boolean isFromRestore) throws Exception {
        Row rowObj = getCurrentServerDetails();
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
        // loadbalancer_port must be a numeric config value and loadbalancer_scheme must be
        // present, or the method throws here before any table or file is changed.
        int port = Integer.valueOf(getLoadbalancerConfigValue("loadbalancer_port"));
        String scheme = getLoadbalancerConfigValue("loadbalancer_scheme");
        boolean isSSL = scheme.equalsIgnoreCase("https");
        if (rowObj != null) {
            // On an https primary it restores the keystore backup, the server.xml SSL settings and
            // the original ciphers before clustering is removed.
            if (rowObj.getBoolean("ISPRIMARY") && isSSL) {
                String password = getLoadbalancerPropertyValue("keystore_password");
                // During a restore the stored password is passed on as it is; otherwise it is
                // decrypted first.
                if(!isFromRestore){
                    password = CryptoUtil.decrypt(getLoadbalancerPropertyValue("keystore_password"));
                }
                // Backslashes become forward slashes, so "conf\x.keystore" becomes
                // "conf/x.keystore".
                String keyStore = StringUtils.replace(getLoadbalancerPropertyValue("backup_sdp_keystore"),"\\","/");
                File srcFile = new File(LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP + File.separator+keyStore);
                if(srcFile.exists()){
                    FileUtils.copyFile(srcFile,new File(System.getProperty("server.home") + File.separator + keyStore));
                }
                ImportSSLUtil.getInstance().updateServerXMLFile(password, true);
                // Maps the nginx cipher names kept in the properties file back to server cipher
                // names, then writes them and the old TLS list to server.xml.
                JSONObject ciphersObj = getLoadbalancerCiphers();
                updateTlsCiphers(ciphersObj.getString("tls_list"), ciphersObj.getString("ciphers_list"));
            }
            ChangeWebPort.sslSupport(isSSL, Integer.toString(port), false);
            // A restart is needed only if this server was CONNECTED when the cluster was removed.
            isRestartRequired = "CONNECTED".equals(getLoadbalancerStatusName(rowObj.getLong("STATUSID")));
            // Every secondary row is deleted whatever its status.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), false, QueryConstants.EQUAL));
            // The status comes from the row read at the start, so it reflects the state before the
            // deletes.
            if ("CONFIGURED".equals(getLoadbalancerStatusName(rowObj.getLong("STATUSID")))) {
                // The criteria "ID not equal null" matches every row, so a merely CONFIGURED
                // cluster loses all its server rows at once.
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ID"), null, QueryConstants.NOT_EQUAL));
            } else {
                // Otherwise the primary row is kept but marked DELETED, and the background copy
                // below deletes it after the files come back.
                UpdateQuery uQuery = new UpdateQueryImpl("LoadbalancerAppServerDetails");
                uQuery.setUpdateColumn("STATUSID", getLoadbalancerStatusID("DELETED"));
                uQuery.setCriteria(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), true, QueryConstants.EQUAL));
                ResourcesUtil.getInstance().update(uQuery);
                moveFilesToLocalPath(rowObj.getLong("ID"), "DELETED");
            }
        }
        // The uuid is read again on next use; the properties file holding it is deleted at the end
        // of this method.
        resetCurrentServerUniqueID();
        ChangeWebPort.changePortAndScheme(Integer.toString(port), isSSL);
        // false: keystore passwords in the server XML files are left as they are.
        removeClusterConfig(false);
        updateLoadbalancerConfigValue("is_enabled", String.valueOf(Boolean.FALSE));
        setLoadbalancer(Boolean.FALSE);
        updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.FALSE));
        // Config rows go back to the defaults https, 443 and localhost.
        updateLoadbalancerConfigValue("loadbalancer_scheme", "https");
        updateLoadbalancerConfigValue("loadbalancer_port", "443");
        updateLoadbalancerConfigValue("loadbalancer_host", "localhost");
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerDetails", "PARAMETER"), "lb_token", QueryConstants.EQUAL));
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache", "localhost");
        // Restores skip the scheduler update and keep the logs-rotate task's current state.
        if(!isFromRestore){
            disableLoadbalancerLogsRotateTask();
        }
        updateAuthenticationService(false);
        // The argument is the constant true, so only nginx.conf is reverted here whatever role
        // this server had.
        revertBackupFilesForLB(true);
        // If the properties file cannot be deleted, enable.load.balancer is set to false inside it
        // so isEnabledFromFile reports the feature as off.
        if (!file.delete()) {
            updateLoadbalancerConfigProp("enable.load.balancer", "false");
        }
    }

    public void applySSLConfigurations() throws Exception {
    }

    /**
     * Disable Logs rotate task
     *
     * @throws Exception
     */
    private void disableLoadbalancerLogsRotateTask() throws Exception {
        String scheduleName = "LoadbalancerLogsRotateSchedule";
        String templateName = "LoadbalancerLogsRotateTemplate";
        Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
        // Sets the admin status of the logs-rotate schedule and template through the task engine,
        // passing the number as it is.
        scheduler.setScheduledTaskAdminStatus(scheduleName, templateName, 4);
    }

    /**
     * Update AuthenticationService based on loadbalancer setup
     *
     * @param isEnabled true or false as we need to update expanded value for LB setup
     * @throws Exception
     */
    public void updateAuthenticationService(boolean isEnabled) throws Exception {
        String value;
        // Points the AuthenticationService service row to the load balancer implementation when
        // enabled and to the standard implementation otherwise.
        value = isEnabled ? "com.calvodex.servicedesk.loadbalancer.service.LoadbalancerAuthenticationService" : "com.adventnet.authentication.service.AuthenticationService";

        UpdateQuery updateImpl = new UpdateQueryImpl("Service");
        updateImpl.setUpdateColumn("CLASSNAME", value);
        updateImpl.setCriteria(new Criteria(Column.getColumn("Service", "SERVICE_NAME"), "AuthenticationService", QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(updateImpl);
    }

    private void disableAllSecondaryServers(String ip, int port) {
        String primaryServerHint = "server " + ip + ":" + port + ";";
        String secondaryHint = "upstream secondary";
        boolean flag = false;
        boolean success = false;
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        synchronized (NGINX_FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()))) {
                for (String line; (line = br.readLine()) != null;) {
                    if (flag) {
                        String trimmed = line.trim();
                        // The block ends at the first line containing "}" that does not start with
                        // "#". That line is still checked below, so a server entry sharing the
                        // line with the brace is also marked.
                        if (trimmed.contains("}") && !line.startsWith("#")) {
                            flag = false;
                        }
                        // Lines already holding " down;" are skipped, so running this twice does
                        // not add a second marker.
                        if (trimmed != null && !trimmed.startsWith(primaryServerHint) && trimmed.startsWith("server") && !trimmed.equals("{") && !trimmed.contains(" down;")) {
                            int end = line.lastIndexOf(';');
                            if (end >= 0) {
                                // " down" goes in before the last semicolon, which keeps anything
                                // after it, such as a trailing comment.
                                line = line.substring(0, end) + " down" + line.substring(end);
                            }
                        }
                    }

                    // The flag is raised after the upstream line is read, so the line itself is
                    // written unchanged; commented-out upstream lines do not start a block.
                    if (line.trim().startsWith(secondaryHint) && !line.startsWith("#")) {
                        flag = true;
                    }
                    fw.write(line + System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            } finally {
                if (success) {
                    replaceFile(file, temp);
                }
            }
        }

    }

    /**
     * If Attachment path is not accessible, then convert server to standalone.
     */
    public void changeToStandaloneIfAttachPathDown() {
        sdpBridge.changeToStandaloneIfAttachPathDown();
    }

    /**
     * Method to check whether lucene search indexing path is accessible.
     *
     * @return
     */
    public boolean isSkipLuceneIndexing() {
        // Returns true when clustering is off and no restart is pending. Otherwise it returns
        // false while search is disabled, true when the attachment path exists, and false when it
        // does not. In the last case it first asks the bridge to switch to standalone if the path
        // was not already marked down.
        if ((isEnabled() || isRestartRequired())) {
            if (isLuceneSearchDisabled()) {
                return false;
            }

            try {
                File file = new File(ServiceDeskUtil.getInstance().getAttachmentPath());
                if (file.exists()) {
                    return true;
                } else if (!isAttachmentPathDown()) {
                    changeToStandaloneIfAttachPathDown();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            }
            return false;
        }

        return true;
    }

    public void sendWebSocketMessage(String techId, String message) {
        JSONObject params = new JSONObject();
        params.put("techId", techId);
        params.put("message", message);
        // Sent through the cache-sync channel as the "sync_ws_message" action, carrying the tech
        // ID and message text.
        notifyCacheSyncToOtherAppServer("sync_ws_message", params);
    }

    /**
     * Lets the other app servers to do cache sync.
     */
    public void notifyCacheSyncToOtherAppServer(String action, JSONObject params) {
        sdpBridge.notifyCacheSyncToOtherAppServer(action, params);
    }
    /**
	 * Lets the other app servers to do invoke one time schedule on app server.
	 */
    public void invokeScheduleToAppServer(String taskName) {
        // Only the primary sends this, and only to CONNECTED secondaries; a response is not
        // requested.
        if (isPrimary()) {
            try {
                DataObject dObject = getAllSecondaryServersDO();
                if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                    Long fromServerID = getCurrentServerID();
                    Row rowObj = null;
                    Long toServerID = null;
                    String protocol = null;
                    String name = null;
                    int port = 0;
                    JSONObject params = null;
                    for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL)); it.hasNext();) {
                        rowObj = (Row) it.next();
                        toServerID = rowObj.getLong("ID");
                        name = rowObj.getString("NAME");
                        protocol = rowObj.getString("PROTOCOL");
                        port = rowObj.getInt("PORT");
                        params = new JSONObject();
                        params.put("taskName", taskName);
                        // A fresh params object is built per server with the task name.
                        notifyToOtherAppServer("invoke_one_time_schedule_on_appserver", protocol, name, port, params, null, false, fromServerID, toServerID);
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            }
        }
    }

    /**
     * Lets the other app servers sync the inactive sessions.
     */
    public void syncActiveSessionsToOtherAppServer(String ssoId, String operation) throws Exception {
        // Returns at once when the thread-local isInActiveSessionsSync marker is TRUE; no server
        // is notified on that call.
        if (Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("isInActiveSessionsSync"))) {
            return;
        }
        DataObject dObject = getAllOtherServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            Long fromServerID = getCurrentServerID();
            Row rowObj = null;
            Long toServerID = null;
            String protocol = null;
            String name = null;
            int port = 0;
            JSONObject params = null;
            // Targets every other non-deleted server whose status is not DISCONNECTED, so statuses
            // other than CONNECTED are included too. Exceptions reach the caller instead of being
            // logged here.
            for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("DISCONNECTED"), QueryConstants.NOT_EQUAL)); it.hasNext();) {
                rowObj = (Row) it.next();
                toServerID = rowObj.getLong("ID");
                name = rowObj.getString("NAME");
                protocol = rowObj.getString("PROTOCOL");
                port = rowObj.getInt("PORT");
                params = new JSONObject();
                params.put("ssoId", ssoId);
                params.put("operation", operation);
                notifyToOtherAppServer("sync_inactive_sessions", protocol, name, port, params, null, false, fromServerID, toServerID);
            }
        }
    }

    /**
     * Run the given robocopy command through cmd.
     *
     * @param name
     * @param command
     * @throws Exception
     */
    public void invokeLoadbalancerRobocopyProcess(String name, String command) throws Exception {
        Process process = null;
        try {
            List<String> commandList = new ArrayList<>();
            // Runs the command through "cmd /c", so it depends on the Windows command shell.
            commandList.add("cmd");
            commandList.add("/c");
            commandList.add(command);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            process = processBuilder.start();

            // Capture the output stream
            StringBuilder strBuilder = new StringBuilder();
            // Standard output is drained fully before waitFor, so the child cannot stall on a full
            // output pipe. Standard error is not read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line).append(System.lineSeparator());
                }
            }

            int exitCode = process.waitFor();
            // The captured output is logged only for exit codes of 4 or more; the exit code itself
            // is always logged.
            if (exitCode >= 4) {
                LOGGER.log(Level.INFO, strBuilder.toString());
            }

            LOGGER.log(Level.INFO, "robocopy command process completed with exit code: [{0}]", process.exitValue());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while robocopying logs directory ", e);
        } finally {
            try {
                if (process != null) {
                    // destroy after completion only releases the process handle; it does not cut
                    // the copy short.
                    process.destroy();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            }
        }
    }

    /**
     * Method to execute command in other servers if dynamic table values get changed
     *
     */
    public void reloadMetaDataForLB(String operation, Map<String, String> dynamicTableDetails) throws Exception {
        // Turns the table-to-module map into an array, for example {"X":"Y"} becomes
        // [{"tablename":"X","modulename":"Y"}]. It sends the array with the operation to CONNECTED
        // other servers without waiting for replies.
        if (isEnabled()) {
            DataObject dObject = getAllOtherServersDO();
            if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                JSONArray dynamicTableList = new JSONArray();
                JSONObject obj = null;
                for (String tableName : dynamicTableDetails.keySet()) {
                    obj = new JSONObject();
                    obj.put("tablename", tableName);
                    obj.put("modulename", dynamicTableDetails.get(tableName));
                    dynamicTableList.put(obj);
                }
                //dynamicTableList this contains tableDetails & modulename
                JSONObject params = new JSONObject();
                params.put("operation", operation);
                params.put("table_details", dynamicTableList);

                Long fromServerID = getCurrentServerID();
                Row rowObj = null;
                Long toServerID = null;
                for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL)); it.hasNext();) {
                    rowObj = (Row) it.next();
                    toServerID = rowObj.getLong("ID");
                    notifyToOtherAppServer("reload_metadata", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, false, fromServerID, toServerID);
                }
            }
        }
    }

    /**
     * Method to send notification to reload dynamic entity
     *
     * @param entity_name
     * @param method
     */
    
    public void reloadDynamicEnity(String entity_name, String method) {
        // Returns at once when the thread-local mcp_entity_reload marker is TRUE; errors are
        // logged with the entity name rather than thrown.
        if (Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("mcp_entity_reload"))) {
            return;
        }
        try {
            if (isEnabled()) {
                DataObject dObject = getAllOtherServersDO();
                if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
                    JSONObject params = new JSONObject();
                    params.put("entity_name", entity_name);
                    // The current helpdesk ID from the thread-local is sent so the receiving
                    // server reloads the entity for the same helpdesk.
                    params.put("HELPDESKID", MDHThreadLocal.getHelpdesk());
                    params.put("method", method);
                    Long fromServerID = getCurrentServerID();
                    Row rowObj = null;
                    Long toServerID = null;
                    for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL)); it.hasNext();) {
                        rowObj = (Row) it.next();
                        toServerID = rowObj.getLong("ID");
                        notifyToOtherAppServer("mcp_entity_reload", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), params, null, false, fromServerID, toServerID);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occured while sending notification for entity reload " + entity_name, ex);
        }
    }

    /**
     * Check whether external db is connected or not.
     * @return
     */
    public boolean isExternalDatabaseConfigured(){
        try (FileInputStream fis = new FileInputStream(System.getProperty("server.home")+ File.separator+"conf"+File.separator+"database_params.conf")){
            Properties prop = new Properties();
            prop.load(fis);
            String url= prop.getProperty("url");
            if ((url !=null && prop.getProperty("password") != null)&&(url.startsWith("jdbc:sqlserver") || (url.startsWith("jdbc:postgresql://") && !(url.contains("://localhost") || url.contains("://127.")) ))) {
                return true;
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return false;
    }
    public void reloadCacheAfterInstanceCUD() throws Exception{    //reload cache after some instance data update
        if (isEnabled()) {
            DataObject serversDO = getAllOtherServersDO();
            if (serversDO != null && serversDO.containsTable("LoadbalancerAppServerDetails")) {
                Long fromServerID = getCurrentServerID();
                Row rowObj = null;
                Long toServerID = null;
                for (Iterator it = serversDO.getRows("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL)); it.hasNext();) {
                    rowObj = (Row) it.next();
                    toServerID = rowObj.getLong("ID");
                    // No parameters are sent; the action name alone tells CONNECTED other servers
                    // to reload their helpdesk caches.
                    notifyToOtherAppServer("reload_helpdesk_related_cache", rowObj.getString("PROTOCOL"), rowObj.getString("NAME"), rowObj.getInt("PORT"), null, null, false, fromServerID, toServerID);
                }
            }
        }
    }
    public void syncDynamicConfigFilesForLB() {
    	try {
    	if(isEnabled()) {
        // For each other non-deleted server, it mirrors conf/<module>/dynamic_config_files of
        // these four modules onto that server's share. A module whose local folder does not exist
        // is skipped.
        String[] modules = new String[]{"Asset", "CMDB", "Helpdesk", "ServiceDesk_Client"};
        String confFilePath = System.getProperty("server.home") + File.separator + "conf";
        String roboCopyCommand = null;
        String serverName = null;
        Row currentServerObject = getCurrentServerDetails();
        DataObject allOtherServerObject = getAllOtherServersDO();
        if(currentServerObject != null) {
                serverName = currentServerObject.getString("NAME");
                }
            if (allOtherServerObject != null && allOtherServerObject.containsTable("LoadbalancerAppServerDetails")) {
                for (Iterator DOIterator = allOtherServerObject.getRows("LoadbalancerAppServerDetails");DOIterator.hasNext();) {
                    Row serverDetailRow = (Row) DOIterator.next();
                    if (serverDetailRow != null) {
                        String appServerName = serverDetailRow.getString("NAME");
                        if (appServerName != null) {
                            for(int i = 0;i<modules.length;i++) {
                                String fromDirectoryPath = confFilePath + File.separator + modules[i] + File.separator + "dynamic_config_files";
                                if(new File(fromDirectoryPath).exists()) {
                                // The server name goes into a shell command string, so it is
                                // passed through removeOSCommandInjectionChars before use.
                                String toDirectoryPath = File.separator + File.separator + SecurityUtil.getInstance().removeOSCommandInjectionChars(appServerName) + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY + "conf" + File.separator + modules[i] + File.separator + "dynamic_config_files";
                                File toDirFile = new File(toDirectoryPath);
                                // mkdir creates only the last folder, so the parent folders on the
                                // share must already exist.
                                if(!toDirFile.exists()) {
                                	toDirFile.mkdir();
                                }
                                // /MIR makes the target match the source, including removing
                                // target files absent locally; /R:3 /W:5 allow three retries five
                                // seconds apart.
                                roboCopyCommand = "robocopy \"" + fromDirectoryPath + "\" \"" + toDirectoryPath + "\" /NJH /NJS /MIR /R:3 /W:5";
                                invokeLoadbalancerRobocopyProcess(serverName,roboCopyCommand);
                            	}	
                            }
                        }
                    }
                }
            }	
    	}
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.INFO, "Dynamic config files sync to secondary app servers getting failed",e);
    	}
    }
    /**
     * Reload nginx and record whether the loadbalancer server is started.
     *
     * @return
     * @throws Exception
     */
    public boolean reloadLoadbalancerServer() throws Exception {
        // Holding the nginx lock keeps the reload from running while another method is rewriting
        // nginx.conf. is_server_started records the outcome, and an external nginx server also
        // leads to false.
        synchronized (NGINX_FILE_LOCK) {

            if (invokeLoadbalancerServerOperation("reload")) {
                getInstance().updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.TRUE));
                return true;
            } else {
                getInstance().updateLoadbalancerConfigValue("is_server_started", String.valueOf(Boolean.FALSE));
                return false;
            }
        }
    }

    /**
     * Invoke command for given operation.
     *
     * @param operation
     * @return
     */
    public boolean invokeLoadbalancerServerOperation(String operation) {
        // With an external nginx server nothing is run and false is returned.
        if (isExternalLoadbalancerRunning()) {
            return false;
        }

        try {
            String folderPath = System.getProperty("server.home") + File.separator + "nginx";
            String filePath = folderPath + File.separator + "sdp_nginx.exe";
            ProcessBuilder procBuilder = null;

            // reload and reopen are sent as signals with "-s"; stop kills the process by image
            // name. Any other operation leaves procBuilder null, and the exception that follows is
            // caught and gives false.
            if ("reload".equals(operation) || "reopen".equals(operation)) {
                procBuilder = new ProcessBuilder(filePath, "-s", operation);
            } else if ("stop".equals(operation)) {
                procBuilder = new ProcessBuilder("taskkill", "/F", "/IM", "sdp_nginx.exe");
            }
            procBuilder.directory(new File(folderPath));
            Process proc = procBuilder.start();
            String line = null;
            String errorOutput = "";
            // Success is judged only by an empty error stream; the exit code is not checked.
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            while ((line = reader.readLine()) != null) {
                errorOutput += line + "\n";
            }
            reader.close();
            if ("".equals(errorOutput)) {
                return true;
            } else {
                LOGGER.log(Level.INFO, "Error occurs during [{0}] operation for loadbalancer ::: {1}", new Object[]{operation, errorOutput});
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Unable to {0} Nginx : Manual Server restart required. - ", operation);
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return false;
    }

    /**
     * Reads external.nginx.server from the properties file; a missing file or key means false.
     */
    public boolean isExternalLoadbalancerRunning() {
        return Boolean.valueOf(getLoadbalancerPropertyValue("external.nginx.server"));
    }

    /**
     * Add or remove Throttle cache configurations.
     *
     * @param ip
     * @param serverHome
     */
    public void addOrRemoveThrottlesCacheConfigurations(String ip, String serverHome) {
        try {
            File file = new File(serverHome + File.separator + "conf" + File.separator + "security-properties.xml");
            if (file.exists()) {
                boolean isAddOperation = true;
                // A null ip selects removal. Adding appends a new cache-configurations element
                // each time without checking for an existing one, which is why
                // updateThrottleCacheConfiguration checks before calling this.
                if (ip == null) { //ip will be null if we remove the configs 
                    isAddOperation = false;
                }
                Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
                Element rootElement = document.getDocumentElement();
                if (isAddOperation) {
                    // The pool values are fixed literals: port 6379, db 0, max-total 8, max-idle 0
                    // and read timeout 5000.
                    Element cacheConfigElement = document.createElement("cache-configurations");
                    rootElement.appendChild(cacheConfigElement);

                    Element configElement = document.createElement("cache-configuration");
                    configElement.setAttribute("pool-name", "ROLLING");
                    configElement.setAttribute("cluster-ip", ip);
                    configElement.setAttribute("cluster-port", "6379");
                    configElement.setAttribute("db", "0");
                    configElement.setAttribute("max-total", "8");
                    configElement.setAttribute("max-idle", "0");
                    configElement.setAttribute("read-timeout", "5000");
                    configElement.setAttribute("sas-dependant", "false");
                    configElement.setAttribute("app-team-cluster", "true");
                    cacheConfigElement.appendChild(configElement);
                } else {
                    // Removal takes only the first cache-configurations element found.
                    NodeList cacheConfigElement = rootElement.getElementsByTagName("cache-configurations");
                    if (cacheConfigElement.getLength() > 0) {
                        Element cacheElement = (Element) cacheConfigElement.item(0);
                        rootElement.removeChild(cacheElement);
                    }
                }
                NodeList list = rootElement.getElementsByTagName("property");
                Element appServer = null;
                boolean isModify = false;
                for (int i = 0; i < list.getLength(); i++) {
                    appServer = (Element) list.item(i);
                    if ("convert.service.scope.throttles.into.appserver.scope".equals(appServer.getAttribute("name"))) {
                        // The property is the inverse of the operation: "false" after adding the
                        // cache configuration and "true" after removing it.
                        appServer.setAttribute("value", String.valueOf(!isAddOperation));
                        isModify = true;
                        break;
                    }
                }
                if (!isModify) {
                    Element element = document.createElement("property");
                    element.setAttribute("name", "convert.service.scope.throttles.into.appserver.scope");
                    element.setAttribute("value", String.valueOf(!isAddOperation));
                    // When the property is absent it is appended to the first properties element
                    // in the document.
                    document.getElementsByTagName("properties").item(0).appendChild(element);
                }
                writeToFile(document, file);
            }
        } catch (Exception ex) {
            // The exception is not passed to the log, and a failure before the write leaves the
            // file unchanged.
            LOGGER.log(Level.SEVERE, "Error occurred when Throttles Configuration add/remove in security-properties.xml");
        }
    }

    /**
     * @param ip
     */
    public void addOrRemoveThrottlesCacheConfigurations(String ip) {
        addOrRemoveThrottlesCacheConfigurations(ip, System.getProperty("server.home"));

    }

    /**
     * Maps the nginx cipher names kept in supported_ciphers back to server cipher names through
     * lb_ciphers_mapping, and returns them with old_server_tls. A null properties object gives an
     * empty result, and a failure in the mapping leaves ciphers_list out.
     */
    private JSONObject getLoadbalancerCiphers() {
        JSONObject result = new JSONObject();
        Properties props = getLoadbalancerConfigProps();
        if (props != null) {
            JSONArray ciphers = new JSONArray(props.getProperty("supported_ciphers").split(","));
            String tlsList = props.getProperty("old_server_tls");
            result.put("tls_list", tlsList);
            try {
                JSONObject ssObj = readSecuritySettingsAllowedValues().getJSONObject("security_settings");
                if (ssObj != null) {
                    JSONObject ciphersMapping = ssObj.getJSONObject("lb_ciphers_mapping");
                    List<String> serverCiphers = new ArrayList<>();

                    for (int i = 0; i < ciphers.length(); i++) {
                        String currCiphers = ciphers.getString(i);
                        // Every mapping key whose value equals the listed nginx name is added.
                        // With {"X":"A","Z":"A"} and supported_ciphers "A", both X and Z are
                        // added, in the mapping's key order.
                        for (String key : ciphersMapping.keySet()) {
                            String nginxCiphers = ciphersMapping.getString(key);
                            if (currCiphers.equals(nginxCiphers)) {
                                serverCiphers.add(key);
                            }
                        }
                    }

                    String ciphersList = String.join(",", serverCiphers);
                    result.put("ciphers_list", ciphersList);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception : ", e);
            }
        }
        return result;
    }

    public org.json.JSONObject readSecuritySettingsAllowedValues() throws Exception {
        org.json.JSONObject jsonObj = null;
        String path = System.getProperty("server.home") + File.separator + "conf" + File.separator + "securitysettings.json";
        java.io.File file = new java.io.File(path);
        // A missing file throws, but a parse failure is only logged and gives null.
        if (!file.exists()) {
            throw new Exception("File not found : " + file);
        } else {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = null;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // Lines are joined without separators and tabs are removed before parsing, so the
                // JSON must not depend on line breaks inside string values.
                String str = StringUtils.replace(stringBuilder.toString(), "\t", "");
                jsonObj = new org.json.JSONObject(str);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception : ", e);
            }
        }
        return jsonObj;
    }

    /**
     * Copies the configured directories from the network path back to the local server home in a background thread.
     *
     * @param serverID
     * @param status
     */
    public void moveFilesToLocalPath(Long serverID, String status) {
        new Thread(new Runnable() {
            public void run() {
                String networkPath = null;
                try {
                    networkPath = ServiceDeskUtil.getInstance().getAttachmentPath();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception : ", ex);
                }
                // Runs only for the "DELETED" status and only when an attachment path is
                // configured.
                if (networkPath != null && "DELETED".equals(status)) {
                    File networkFile = new File(networkPath);

                    int attempt = 0;
                    String value = null;
                    try {
                        value = getLoadbalancerConfigValue("directories_to_be_moved_to_networkpath");
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception : ", ex);
                    }
                    // The config value is a comma list, so "a,b" gives two directories to copy
                    // back.
                    String[] directories = value.split(",");
                    int totalCount = directories.length;

                    // Up to three rounds. A round with the share missing waits two seconds; a
                    // round where the share exists but not every directory was copied goes on to
                    // the next round without waiting.
                    while (attempt <= 2) {
                        if (networkFile.exists()) {
                            int successCount = 0;
                            for (String fileName : directories) {
                                String homeDir = System.getProperty("server.home");
                                String fromDirectoryFile = networkPath + File.separator + fileName;
                                String toDirectoryPath = homeDir + File.separator + fileName;
                                // A directory whose resolved paths fall outside the network path
                                // or server home is skipped and not counted, so the primary row
                                // then stays in place.
                                if (new File(fromDirectoryFile).getAbsolutePath().startsWith(networkPath) && new File(toDirectoryPath).getAbsolutePath().startsWith(new File(homeDir).getAbsolutePath())) {
                                    File srcDir = new File(fromDirectoryFile);
                                    File destDir = new File(toDirectoryPath);
                                    if (destDir.exists()) {
                                        // An existing local folder is renamed first, for example
                                        // "conf" to "conf_old", or "conf_old(1)" when that name is
                                        // taken.
                                        destDir.renameTo(getAvailableFolderName(new File(toDirectoryPath + "_old")));
                                    }
                                    try {
                                        if (srcDir.exists()) {
                                            // No /MIR here: the local target was just moved aside,
                                            // so the copy goes into a fresh folder.
                                            String command = "robocopy \"" + fromDirectoryFile + "\" \"" + toDirectoryPath + "\" /NJH /NJS /R:3 /W:5";
                                            invokeLoadbalancerRobocopyProcess(networkPath, command);
                                        }
                                        successCount++;
                                    } catch (Exception e) {
                                        LOGGER.log(Level.SEVERE, "MOVE TO NETWORK PATH");
                                    }
                                }
                            }
                            // Only when every listed directory was handled is the DELETED primary
                            // row removed and the thread ended.
                            if (totalCount == successCount) {
                                try {
                                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "ISPRIMARY"), true, QueryConstants.EQUAL));
                                    return;
                                } catch (Exception ex) {
                                    LOGGER.log(Level.SEVERE, "Exception : ", ex);
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                                LOGGER.log(Level.SEVERE, "Exception : ", ex);
                            }
                        }
                        attempt++;
                    }

                }
            }
        }).start();
    }

    /**
     * Appends a counter until a free name is found: if "x_old" and "x_old(1)" exist, "x_old(2)" is
     * returned; a free name is returned unchanged.
     */
    protected File getAvailableFolderName(File destination) {
        if (!destination.exists()) {
            return destination;
        }

        int counter = 1;
        File newDestination;
        do {
            newDestination = new File(destination.getPath() + "(" + counter + ")");
            counter++;
        } while (newDestination.exists());
        return newDestination;

    }

    /**
     * Method for checking shared directory is accessible or not.
     *
     * @param name - ipaddress of server.
     * @param appServerID - the unique ID of Appserver.
     * @return
     */
    public boolean isSharedDirectoryAccessible(String name, String appServerID) {
        try {
            String testFile = "checkForPresence";
            // Checks the share in two steps: first it must allow creating and removing a test
            // folder, then it must identify itself with appServerID.
            String path = File.separator + File.separator + SecurityUtil.getInstance().removeOSCommandInjectionChars(name) + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY;
            File checkIfPresent = new File(path + testFile);
            // mkdirs returns false for a folder that already exists, so a leftover
            // checkForPresence folder makes the share count as not accessible.
            if (new File(path).exists() && checkIfPresent.mkdirs()) {
                checkIfPresent.delete();
            } else {
                return false;
            }
            String sharedFilePath = path + "nginx" + File.separator + "secondarytesting.txt";
            String sharedNginxConf = path + "conf" + File.separator + "nginx_config.properties";
            File sharedFile = new File(sharedFilePath);
            File nginxConf = new File(sharedNginxConf);
            String comparedId = null;
            if (sharedFile.exists()) {
                StringBuilder strLine = new StringBuilder();
                try (FileReader fileReader = new FileReader(sharedFilePath); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                    // Lines are joined without separators, so a file holding "abc" followed by a
                    // newline compares as "abc".
                    for (String line; (line = bufferedReader.readLine()) != null;) {
                        strLine.append(line);
                    }
                }
                comparedId = strLine.toString();
            } else if (nginxConf.exists()) {
                Properties prop = new Properties();
                try (FileInputStream fis = new FileInputStream(nginxConf);) {
                    prop.load(fis);
                }
                comparedId = prop.getProperty("app.server.uuid");
            }
            if (appServerID != null && appServerID.equals(comparedId)) {
                return true;
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        return false;
    }

    /**
     * Update the cluster-ip of the throttle cache configuration in security-properties.xml,
     * or add the configuration when it is missing.
     *
     * @param ip
     * @throws Exception
     */
    public void updateThrottleCacheConfiguration(String ip) throws Exception {
        File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "security-properties.xml");
        if (file.exists()) {
            Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
            Element rootElement = document.getDocumentElement();
            NodeList cacheConfigElement = rootElement.getElementsByTagName("cache-configurations");
            // Only the cluster-ip of the first cache-configuration is changed.
            if (cacheConfigElement.getLength() > 0) {     //update cluster-ip ip in the respective place
                Element cacheElement = (Element) cacheConfigElement.item(0);
                NodeList cacheConfig = cacheElement.getElementsByTagName("cache-configuration");
                Element cacheConfigEle = (Element) cacheConfig.item(0);
                cacheConfigEle.setAttribute("cluster-ip", ip);
                writeToFile(document, file);
            } else {                                    //adding ip to the cache configuration
                // With no cache configuration present, one is added only while clustering is
                // enabled.
                if (isEnabled()) {
                    addOrRemoveThrottlesCacheConfigurations(ip);
                }
            }
        }
    }

    /**
     * Method to update post_size to add loadbalancer config file
     *
     * @param size
     */
    public void updateAttachSizeInLoadbalancerConfig(Long size) {
        Properties props = new Properties();
        Long postSize = getMaxPostSize().get("post_size");
        // The attachment size and the server's post size are added, for example 10 + 20 gives
        // client_max_body_size 30M.
        size = size + postSize;
        props.setProperty("attachment_size", size.toString());
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        boolean success = false;
        synchronized (NGINX_FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()))) {
                // The properties file is updated before nginx.conf is copied; if that update
                // throws, nginx.conf is left as it is.
                updateLoadbalancerProps(props);
                for (String line; (line = br.readLine()) != null;) {
                    // Every line starting with this directive is replaced, in any block, with a
                    // fixed four-space indent.
                    if (line.trim().startsWith("client_max_body_size ")) {
                        line = "    client_max_body_size " + size + "M;";
                    }
                    fw.write(line + System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            } finally {
                if (success) {
                    replaceFile(file, temp);
                }
            }
        }
        // The reload runs even when the rewrite above failed.
        try {
            reloadLoadbalancerServer();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }

    public HashMap<String, Long> getMaxPostSize() {
        HashMap<String, Long> sizeMap = new HashMap<>();
        // Defaults of 20 and 16 are kept when server.xml cannot be read or the attributes are
        // absent.
        long size = 20, bufferSize = 16;
        try {
            Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
            NodeList connector = document.getElementsByTagName("Connector");
            // When several connectors carry the attribute, the last one read wins.
            for (int i = 0; i < connector.getLength(); i++) {
                Element element = (Element) connector.item(i);
                // A connector with both attributes only sets the post size, since
                // maxHttpHeaderSize is checked only in the else branch.
                if (element.hasAttribute("maxPostSize")) {
                    Long sizeInKB = Long.valueOf(element.getAttribute("maxPostSize"));
                    // Integer division by a million: maxPostSize="52428800" gives 52.
                    size = sizeInKB / 1000 / 1000;
                } else if (element.hasAttribute("maxHttpHeaderSize")) {
                    Long sizeInKB = Long.valueOf(element.getAttribute("maxHttpHeaderSize"));
                    bufferSize = sizeInKB / 1000 / 1000;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
        sizeMap.put("post_size", size);
        sizeMap.put("buffer_size", bufferSize);
        return sizeMap;
    }

    /**
     * delete older files in ssl folder.
     */
    public void deleteOlderSSLFiles() {
        Properties props = getLoadbalancerConfigProps();
        if (props != null) {
            // certificate_file and keystore_file are stored as "ssl/<name>" by
            // getSSLPropertiesForHttpsMode, so taking "ssl" out of the temp folder path and
            // appending the stored value rebuilds the file's path. String.replace removes every
            // "ssl" in the path.
            String crtPath = LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP.replace("ssl", "") + props.getProperty("certificate_file");
            File crtFile = new File(crtPath);
            if (crtFile.exists()) {
                crtFile.delete();
            }
            String keyPath = LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP.replace("ssl", "") + props.getProperty("keystore_file");
            File keyFile = new File(keyPath);
            if (keyFile.exists()) {
                keyFile.delete();
            }
        }
    }

    public void findAndReplaceStrings(String destFileName, String keyPrefixSuffix, boolean isQuoteReplacement, String nginxScheme) throws Exception {
        Properties findReplPair = new Properties();

        synchronized (NGINX_FILE_LOCK) {
            // Every key in the load balancer properties file is a placeholder name, and its value
            // is the replacement text.
            File file = new File(LoadbalancerConstants.LOAD_BALANCER_CONFIG_FILE_PATH);
            try (FileReader NginxReader = new FileReader(file)) {
                findReplPair.load(NginxReader);
            }

            try {
                File sourceFile = new File(destFileName);
                // The destination must already exist, but its content is not read. The text always
                // comes from the live nginx.conf and then overwrites this file.
                if (!sourceFile.exists()) {
                    throw new FileNotFoundException("File does not exist: " + destFileName);
                }
                StringBuilder strBuilder = new StringBuilder();
                // Only the exact string "http" selects plain mode; anything else builds the https
                // form.
                if (nginxScheme.equals("http")) {
                    strBuilder = changeAsHttpMode();
                } else {
                    strBuilder = changeAsHttpsMode(findReplPair);
                }
                // After the mode change, listen, lb_token and proxy_pass lines are turned back
                // into placeholders, so the substitution below can fill them in.
                strBuilder = changeAsDefaultMode(strBuilder, findReplPair.getProperty("secondary_scheme"));
                String finalStr = strBuilder.toString();
                // Each key is wrapped in keyPrefixSuffix before replacing. With "%" and
                // loadbalancer_port=8443, "%loadbalancer_port%" becomes "8443".
                Enumeration prkeys = findReplPair.propertyNames();
                while (prkeys.hasMoreElements()) {
                    String findStr = (String) prkeys.nextElement();
                    String replaceStr = findReplPair.getProperty(findStr);
                    //for Load balancer Algorithm move the condition for prefix and suffix
                    if (findStr.equals("load.balancer.algorithm")) {
                        findStr = keyPrefixSuffix + findStr + keyPrefixSuffix;

                        if (replaceStr.equalsIgnoreCase("IP_HASH")) {
                            finalStr = StringUtils.replace(finalStr, findStr, "ip_hash;");
                        } else if (replaceStr.equalsIgnoreCase("LEAST_CONNECTION")) {
                            finalStr = StringUtils.replace(finalStr, findStr, "least_conn;");
                        } else {
                            finalStr = StringUtils.replace(finalStr, findStr, "");
                        }
                    } else {
                        findStr = keyPrefixSuffix + findStr + keyPrefixSuffix;
                        if (isQuoteReplacement) {
                            finalStr = StringUtils.replace(finalStr, findStr, replaceStr);
                        } else {
                            finalStr = StringUtils.replace(finalStr, findStr, replaceStr);
                        }
                    }
                }
                // The destination is fully overwritten with the substituted text.
                try (BufferedWriter fwriter = new BufferedWriter(new FileWriter(destFileName))) {
                    fwriter.write(finalStr, 0, finalStr.length());
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception in findAndReplaceStrings()", ex);
                // Logged and rethrown so the caller can stop.
                throw ex;
            }
        }
    }

    /**
     * After the first non-comment listen line that contains "ssl", " ssl;" is removed from that
     * line and later non-comment ssl_ lines are dropped. For example "listen 443 ssl;" becomes
     * "listen 443;". Lines before that listen line stay unchanged.
     */
    private StringBuilder changeAsHttpMode() {
        StringBuilder strBuilder = new StringBuilder();
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);

        synchronized (NGINX_FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                boolean isSSLContent = false;
                while ((line = br.readLine()) != null) {
                    String trimmed = line.trim();
                    if (isSSLContent && trimmed.startsWith("ssl_") && !trimmed.startsWith("#")) {
                        continue;
                    }
                    if (trimmed.startsWith("listen") && !trimmed.startsWith("#") && trimmed.contains("ssl")) {
                        line = StringUtils.replace(line, " ssl;", ";");
                        isSSLContent = true;
                    }
                    strBuilder.append(line + "\n");
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception : ", exception);
            }
        }
        return strBuilder;
    }

    private StringBuilder changeAsHttpsMode(Properties prop) {
        StringBuilder strBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH)))) {
            String line;
            boolean isSSLContent = false;
            while ((line = br.readLine()) != null) {
                // The fresh SSL block is written before the line that follows a listen line, right
                // under it; the certificate, cipher and protocol lines appear only when their
                // properties exist.
                if (isSSLContent) {
                    StringBuilder sslContent = new StringBuilder();
                    sslContent.append("  \t\t  ssl_session_tickets on;\n");
                    sslContent.append("  \t\t  ssl_session_cache  shared:SSL:10m;\n");
                    sslContent.append("  \t\t  ssl_session_timeout  15m;\n");
                    if(prop.getProperty("keystore_file") != null){
                       sslContent.append("  \t\t  ssl_certificate      %certificate_file%;\n");
                       sslContent.append("  \t\t  ssl_certificate_key  %keystore_file%;\n");
                    }
                    if(prop.getProperty("supported_ciphers") != null) {
                       sslContent.append("  \t\t ssl_ciphers %supported_ciphers%;\n");
                       sslContent.append("  \t\t ssl_prefer_server_ciphers  on;\n");
                    }
                    if(prop.getProperty("supported_tls") != null) {
                       sslContent.append("  \t\t  ssl_protocols %supported_tls%;\n");
                    }
                    strBuilder.append(sslContent);
                    isSSLContent = false;
                }
                // Commented-out listen lines also trigger the SSL block, but they do not get "
                // ssl" added.
                if (line.trim().startsWith("listen")) {
                    if (!line.trim().startsWith("#")) {
                        if (!line.trim().contains("ssl")) {
                            // Replaces every ";" on the line, so "listen 80;" becomes "listen 80
                            // ssl;".
                            line = StringUtils.replace(line, ";", " ssl;");
                        }
                    }
                    isSSLContent = true;
                }
                // Every input line containing "ssl_" is dropped, so old SSL directives are
                // replaced by the block generated above rather than doubled.
                if (!line.contains("ssl_")) {
                    strBuilder.append(line + "\n");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        return strBuilder;
    }


    public Properties getSSLPropertiesForHttpsMode(boolean isFromServerHttpsFile) throws JSONException, Exception {
        Properties props = new Properties();
        JSONObject ssldata = getTlsCiphers(isFromServerHttpsFile);
        // Returns empty Properties unless the chosen server XML has an https connector with
        // ciphers and protocols.
        if ((ssldata != null) && ssldata.has("scheme") && "https".equals(ssldata.getString("scheme"))) {
            // When reading server_https.xml, supported_tls and supported_ciphers are not set here.
            if(!isFromServerHttpsFile){
                JSONObject nginxSSLObj = getLoadbalancerTLSandCiphers();
                String ciphersList = nginxSSLObj.getString("ciphers_list");
                String tlsList = nginxSSLObj.getString("tls_list");
                // The failure is reported as an SDPAPIException with code 4001.
                if (ciphersList == null || tlsList == null) {
                    throw new SDPAPIException("TLS CIPHERS Conversion Failed, Please contact support for further assistance.", 4001);
                }
                props.setProperty("supported_tls", tlsList);
                props.setProperty("supported_ciphers", ciphersList);
            }
            props.setProperty("old_server_tls", ssldata.getString("sslEnabledProtocols"));
            // keystoreFile is relative to server.home; a connector without it makes getString
            // throw.
            String keyStoreFile = System.getProperty("server.home") + File.separator + ssldata.getString("keystoreFile");
            String keyStore = ssldata.getString("keystoreFile");
            String destFiles = LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP + File.separator+ keyStore;
            // The keystore is copied into the load balancer's temp SSL folder so
            // deleteLoadbalancer can restore it from there later.
            FileUtils.copyFile(new File(keyStoreFile), new File(destFiles));
            // The password is kept as read from the connector; it is decrypted only to generate
            // the PEM files, and deleteLoadbalancer decrypts the stored value again.
            props.setProperty("keystore_password", ssldata.getString("keystorePass"));
            props.setProperty("backup_sdp_keystore", StringUtils.replace(keyStore,"\\","/"));
            File pemFile = new File(LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP);
            JSONObject crtObj;
            crtObj = CertificateUtils.generatePEMFiles(keyStoreFile, CryptoUtil.decrypt(ssldata.getString("keystorePass")), pemFile, null);
            if(crtObj != null &&crtObj.getJSONObject("domain_crt") != null){
                File crtFile =new File(crtObj.getJSONObject("domain_crt").getString("crtFile"));
                File keyFile =new File(crtObj.getJSONObject("domain_crt").getString("keyFile"));
                // Stored relative to the nginx folder with an "ssl/" prefix, the form
                // deleteOlderSSLFiles expects.
                props.setProperty("certificate_file","ssl/" +crtFile.getName());
                props.setProperty("keystore_file", "ssl/"+ keyFile.getName());
            }
            props.setProperty("keystore_type", ssldata.getString("keystoreType"));
        }
        return props;
    }

    /**
     * Return server.xml details
     */
    public JSONObject getSSLDetails(){
        JSONObject obj = new JSONObject();
        try {
            Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
            NodeList connector = document.getElementsByTagName("Connector");
            for(int i=0;i<connector.getLength();i++){
                Element element = (Element) connector.item(i);
                // A connector without a scheme gives "" and goes to the http branch.
                if(element.getAttribute("scheme")!= null && "https".equals(element.getAttribute("scheme"))){
                    obj.put("scheme", element.getAttribute("scheme"));
                    // Only the ExtendedHttp11Protocol https connector supplies the port and, when
                    // both attributes exist, the TLS and cipher arrays; the loop stops there.
                    if("com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equals(element.getAttribute("protocol"))) {
                        obj.put("port", element.getAttribute("port"));
                        if(element.hasAttribute("ciphers") && element.hasAttribute("sslEnabledProtocols") && element.hasAttribute("protocol")){
                            obj.put("supported_tls", new JSONArray(element.getAttribute("sslEnabledProtocols").split(",")));
                            obj.put("supported_ciphers", new JSONArray(element.getAttribute("ciphers").split(",")));
                        }
                        break;
                    }
                } else {
                    obj.put("scheme", "http");
                    // A non-https connector using any protocol other than Http11NioProtocol gives
                    // the http port and ends the loop; otherwise scanning goes on and later
                    // connectors can overwrite scheme.
                    if(!"org.apache.coyote.http11.Http11NioProtocol".equals(element.getAttribute("protocol"))){
                        obj.put("port", element.getAttribute("port"));
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to get the port from server.xml");
        }
        return obj;
    }

    private JSONObject getLoadbalancerTLSandCiphers() throws Exception{
        JSONObject serverObj = getSSLDetails();
        // Needs supported_ciphers from getSSLDetails, meaning an https connector with ciphers and
        // protocols; without it this throws.
        JSONArray ciphers = serverObj.getJSONArray("supported_ciphers");
        JSONObject ssObj = readSecuritySettingsAllowedValues().getJSONObject("security_settings");
        // JSONArray.join quotes strings, so the quotes are stripped: ["TLSv1.2","TLSv1.3"] becomes
        // "TLSv1.2 TLSv1.3".
        String tlsList = StringUtils.replace(ssObj.getJSONObject("lb_default_values").getJSONArray("tls_version").join(" "),"\"","");
        JSONObject ciphersMapping = ssObj.getJSONObject("lb_ciphers_mapping");
        List<String> nginxCiphers = new ArrayList<>();

        for (int i = 0; i < ciphers.length(); i++) {
            String currCiphers = ciphers.getString(i);
            // Maps server cipher names forward to nginx names; names with no mapping are left out.
            if (ciphersMapping.has(currCiphers)) {
                nginxCiphers.add(ciphersMapping.getString(currCiphers));
            }
        }

        String ciphersList = String.join(",", nginxCiphers);
        JSONObject result = new JSONObject();
        result.put("tls_list", tlsList);
        result.put("ciphers_list", ciphersList);
        return result;
    }

    private JSONObject getTlsCiphers(boolean isFromServerHttpsFile) throws Exception{
        JSONObject result = new JSONObject();
        DocumentBuilder db = com.adventnet.iam.security.SecurityUtil.createDocumentBuilder(false, false, null);
        // Reads server_https.xml or server.xml as requested.
        Document document = db.parse(System.getProperty("server.home") + File.separator + "conf" + File.separator + (isFromServerHttpsFile ? "server_https.xml" : "server.xml"));
        Element rootElement = document.getDocumentElement();
        NodeList nodeList = rootElement.getElementsByTagName("Connector");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element prop = (Element) nodeList.item(i);
            // If several https connectors match, the last one's values remain in the result.
            if (prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && prop.hasAttribute("scheme") && "https".equals(prop.getAttribute("scheme"))) {
                result.put("sslEnabledProtocols", prop.getAttribute("sslEnabledProtocols"));
                result.put("ciphers", prop.getAttribute("ciphers"));
                result.put("keystorePass", prop.getAttribute("keystorePass"));
                result.put("keystoreType", prop.getAttribute("keystoreType"));
                result.put("scheme", prop.getAttribute("scheme"));
                if(prop.hasAttribute("keystoreFile")) {
                    result.put("keystoreFile", prop.getAttribute("keystoreFile"));
                }
            }
        }
        return result;
    }

    private StringBuilder changeAsDefaultMode(StringBuilder inputStr,String scheme) {
        StringBuilder outputStr = new StringBuilder();
        // Lines are rejoined with the platform separator, and rewritten lines lose their
        // indentation.
        String[] lines = inputStr.toString().split("\\n");
        for (String str : lines) {
            if (str.trim().contains("proxy_set_header lb_token ")) {
                str = "proxy_set_header lb_token %lb_token%;";
            }
            // "    listen 443 ssl;" becomes "listen %loadbalancer_port% ssl;" whatever port it
            // had.
            if (str.trim().startsWith("listen ")) {
                if (str.trim().contains("ssl")) {
                    str = "listen %loadbalancer_port% ssl;";
                } else {
                    str = "listen %loadbalancer_port%;";
                }
            }
            if (str.trim().contains("proxy_pass " + scheme) && !(str.trim().startsWith("#"))) {
                str = StringUtils.replace(str, ("proxy_pass " + scheme), "proxy_pass %secondary_scheme%");
            }
            outputStr.append(str + System.lineSeparator());
        }
        return outputStr;
    }


    /**
     * Updating default error page & maintenance mode header to the nginx.conf file
     *
     */
    public void updateDefaultResponseHeadersForLB() {
        // When clustering is on, old add_header lines in the marked locations are removed before
        // the current headers are added, so running this again does not stack copies.
        if(isEnabled()){
            removeResponeHeaders();
        }
        addSecurityResponseHeader();
    }


    /**
     * Inside each location block whose first line starts with one of the five hints, add_header
     * lines are dropped up to the first line containing "}".
     */
    private void removeResponeHeaders() {
        String errorPageHint = "location = /custom_error_";
        String maintenanceImageHint = "location = /lb-maintenance-mode.svg";
        String errorImageHint = "location ~* ^/load-balance-(404|400|413|500)\\.svg";
        String logoImageHint = "location @local_favicon";
        String errorCssHint = "location = /error.css";
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        boolean success = false;

        synchronized (NGINX_FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()))) {
                boolean flag = false;
                for (String line; (line = br.readLine()) != null;) {
                    String trimmed = line.trim();
                    // The closing line is written even if it also contains add_header.
                    if (flag && trimmed.contains("}")) {
                        flag = false;
                    } else {
                        if (flag && trimmed.contains("add_header")) {
                            continue;
                        }
                        if (trimmed.startsWith(errorPageHint) || trimmed.startsWith(maintenanceImageHint) || trimmed.startsWith(errorImageHint) || trimmed.startsWith(logoImageHint) || trimmed.startsWith(errorCssHint)) {
                            flag = true;
                        }
                    }
                    fw.write(line + System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            } finally {
                if (success) {
                    replaceFile(file, temp);
                }
            }
        }
    }

    /**
     * Moves the temp file over the target and retries up to three times, 200 ms apart, on
     * FileAlreadyExistsException or AccessDeniedException. Another IOException is logged and ends
     * the attempts, and after three failed tries it stops without logging.
     */
    public void replaceFile(File file, File temp) {
        Path filePath = file.toPath();
        Path tempPath = temp.toPath();
        int retries = 3;
        int attempt = 0;

        while (attempt < retries) {
            try {
                // REPLACE_EXISTING lets the move overwrite the live nginx.conf in one step instead
                // of deleting it first.
                Files.move(tempPath, filePath, StandardCopyOption.REPLACE_EXISTING);
                break;
            } catch (FileAlreadyExistsException | AccessDeniedException e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
                attempt++;
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to replace nginx.conf file : ", e);
                break;
            }
        }
    }

    private void addSecurityResponseHeader() {
        // Built once before taking the lock; an empty string means nothing is inserted.
        String headers = getSecurityResponseHeaders();
        String errorPageHint = "location = /custom_error_";
        String maintenanceImageHint = "location = /lb-maintenance-mode.svg";
        String errorImageHint = "location ~* ^/load-balance-(404|400|413|500)\\.svg";
        String logoImageHint = "location @local_favicon";
        String errorCssHint = "location = /error.css";
        File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
        File temp = null;
        boolean success = false;

        synchronized(NGINX_FILE_LOCK){
            try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()))) {
                boolean flag = false;
                for (String line; (line = br.readLine()) != null;) {
                    String trimmed = line.trim();
                    // The header block is written right under each hint line, before that
                    // location's next line.
                    if (flag) {
                        fw.write(headers);
                        flag = false;
                    }
                    if (trimmed.startsWith(errorPageHint) || trimmed.startsWith(maintenanceImageHint) || trimmed.startsWith(errorImageHint) || trimmed.startsWith(logoImageHint) || trimmed.startsWith(errorCssHint)) {
                        flag = true;
                    }
                    fw.write(line + System.lineSeparator());
                }
                fw.flush();
                success = true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception : ", ex);
            }finally {
                if (success) {
                    replaceFile(file, temp);
                }
            }
        }
    }

    private String getSecurityResponseHeaders() {
        String content = new String();
        // Every header in the file except this one becomes an add_header line.
        String skipHeader = "Content-Security-Policy"; // this header is not added to nginx.conf
        String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "security-defaultresponseheaders.xml";
        File destinationFile = new File(fileName);

        try {
            DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
            Document document = builder.parse(destinationFile);
            Element headerElement = (Element) document.getElementsByTagName("default-response-headers").item(0);
            NodeList nodeList = headerElement.getElementsByTagName("header");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element prop = (Element) nodeList.item(i);
                if (!skipHeader.equals(prop.getAttribute("name"))) {
                    // A header X-Frame-Options with value SAMEORIGIN gives: add_header
                    // X-Frame-Options "SAMEORIGIN" always;
                    content = content.concat("add_header " + prop.getAttribute("name") + " \"" + prop.getAttribute("value") + "\" always;" + System.lineSeparator());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        return content;
    }
     /**
     * Remove cluster configuration from the tomcat configuration files.
     *
     * @param isKeystorePwdUpdate
     * @param serverHome
     */
    public void removeClusterConfig(boolean isKeystorePwdUpdate, String serverHome) {
        try {
            // Processes each of the three Tomcat server files that exists; missing ones are
            // skipped.
            List<String> fileList = new ArrayList<>(Arrays.asList("server.xml", "server_http.xml", "server_https.xml"));
            for (String fileName : fileList) {
                File file = new File(serverHome + File.separator + "conf" + File.separator + fileName);
                if (!file.exists()) {
                    continue;
                }
                Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
                Element rootElement = document.getDocumentElement();
                boolean isUpdate = false;
                NodeList connectorList = rootElement.getElementsByTagName("Connector");
                for (int i = 0; i < connectorList.getLength(); i++) {
                    Element connectorElement = (Element) connectorList.item(i);
                    // Only the first https connector is handled; its password is decrypted with
                    // the default key and encrypted again with CryptTag from customer-config.xml.
                    if (isKeystorePwdUpdate && connectorElement.getAttribute("scheme").equals("https")) {
                        String currentKey = CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass"));
                        String cryptKey = getCustomerConfig(System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml").getJSONObject("customerConfig").getString("CryptTag");
                        if (cryptKey != null && currentKey != null) {
                            connectorElement.setAttribute("keystorePass", CryptoUtil.encrypt(currentKey, cryptKey));
                            isUpdate = true;
                        }
                        break;
                    }
                }
                NodeList serviceList = rootElement.getElementsByTagName("Service");
                Element serviceElement = (Element) serviceList.item(0);
                NodeList engineList = serviceElement.getElementsByTagName("Engine");
                Element engineElem = (Element) engineList.item(0);
                NodeList hostList = engineElem.getElementsByTagName("Host");
                Element hostElement = (Element) hostList.item(0);
                NodeList valveList = hostElement.getElementsByTagName("Valve");
                for (int valveIndex = 0; valveIndex < valveList.getLength(); valveIndex++) {
                    Element valveListElement = (Element) valveList.item(valveIndex);
                    // Puts the standard SingleSignOn valve back in place of the cluster one.
                    if ("org.apache.catalina.ha.authenticator.ClusterSingleSignOn".equals(valveListElement.getAttribute("className"))) {
                        valveListElement.setAttribute("className", "org.apache.catalina.authenticator.SingleSignOn");
                        isUpdate = true;
                        break;
                    }
                }
                NodeList clusterElement = hostElement.getElementsByTagName("Cluster");
                // getElementsByTagName returns a live list, so removing item(0) shrinks it and the
                // loop ends once no Cluster element is left under the first Host.
                while (clusterElement.getLength() > 0) {
                    Element clusterEle = (Element) clusterElement.item(0);
                    hostElement.removeChild(clusterEle);
                    isUpdate = true;
                }
                // A file is written back only if something in it changed.
                if (isUpdate) {
                    writeToFile(document, file);
                }
            }
            // One try block covers every step, so an exception in any file stops the remaining
            // files and the context.xml, web.xml and throttle steps.
            removeManagerConfig(serverHome);
            removeDistributableTag(serverHome);
            addOrRemoveThrottlesCacheConfigurations(null, serverHome);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "removeClusterConfig: Error occurred when removing cluster configuration ", ex);
        }
    }

    /**
     * Get customer-config.xml details
    */
    public org.json.JSONObject getCustomerConfig(String fileName) throws Exception {
        org.json.JSONObject config = new org.json.JSONObject();
        javax.xml.parsers.DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
        org.w3c.dom.Document doc = docBuilder.parse(fileName);
        org.w3c.dom.Element root = doc.getDocumentElement();
        org.w3c.dom.NodeList connList = root.getElementsByTagName("configuration");
        for (int i = 0; i < connList.getLength(); i++) {
            org.w3c.dom.Element element = (org.w3c.dom.Element) connList.item(i);
            // Flattens each configuration element to name and value; a repeated name keeps the
            // last value.
            config.put(element.getAttribute("name"), element.getAttribute("value"));
        }
        org.json.JSONObject result = new org.json.JSONObject();
        result.put("customerConfig",config);
        return result;
    }

    public void removeClusterConfig(boolean isKeystorePwdUpdate) {
        removeClusterConfig(isKeystorePwdUpdate, System.getProperty("server.home"));
    }

    private void removeManagerConfig(String serverHome) {
        try {
            File file = new File(serverHome + File.separator + "conf" + File.separator + "context.xml");
            Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
            Element contextElement = document.getDocumentElement();
            // Removes the clustering attributes from the root context and from the first Manager
            // element, and clears pathname to "".
            contextElement.removeAttribute("sessionCookiePath");
            NodeList managerList = contextElement.getElementsByTagName("Manager");
            Element managerElement = (Element) managerList.item(0);
            // A context.xml without a Manager element throws here; the error is logged and the
            // file is not written.
            managerElement.removeAttribute("className");
            managerElement.removeAttribute("expireSessionsOnShutdown");
            managerElement.removeAttribute("notifyListenersOnReplication");
            managerElement.removeAttribute("persistAuthenticationNotes");
            managerElement.setAttribute("pathname", "");
            writeToFile(document, file);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }

    private void removeDistributableTag(String serverHome) {
        try {
            File file = new File(serverHome + File.separator + "conf" + File.separator + "web.xml");
            Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
            Element contextElement = document.getDocumentElement();
            boolean isUpdate = false;
            NodeList distributeList = contextElement.getElementsByTagName("distributable");
            // Live list: each removal shortens it, so every distributable element under the root
            // is removed.
            while (distributeList.getLength() > 0) {
                Element clusterEle = (Element) distributeList.item(0);
                contextElement.removeChild(clusterEle);
                isUpdate = true;
            }
            if (isUpdate) {
                writeToFile(document, file);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);
        }
    }

    private void updateTlsCiphers(String tls, String ciphers) throws Exception{
		File file = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml");
		Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
		Element rootElement = document.getDocumentElement();
		NodeList nodeList = rootElement.getElementsByTagName("Connector");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element prop = (Element) nodeList.item(i);
			// Every connector using ExtendedHttp11Protocol with both attributes gets the new
			// values.
			if (prop.hasAttribute("ciphers") && prop.hasAttribute("sslEnabledProtocols") && prop.hasAttribute("protocol") && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equals(prop.getAttribute("protocol"))) {
				prop.setAttribute("sslEnabledProtocols", tls);
				prop.setAttribute("ciphers", ciphers);
			}
		}
		// The file is written even when no connector matched.
		writeToFile(document, file);
    }

    /**
     * Write dom object to the file.
     *
     * @param doc
     * @param file
     * @throws Exception
     */
    protected void writeToFile(Document doc, File file) throws Exception {
        // The FileWriter uses the platform default charset and replaces the file's content with
        // the DOM output.
        try (FileWriter writer = new FileWriter(file)) {
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            // Indentation keeps the rewritten XML readable.
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            writer.flush();
        }
    }

    public HashMap<String,String> readServerXMLFileForLB(){
        HashMap<String,String> serverXMLProperties = new HashMap<>();
        Boolean isHTTPS = false;
        try {
            if ("https".equals(getLoadbalancerConfigValue("loadbalancer_scheme"))) {
                // isHTTPS becomes true before the properties are read, so a failure while reading
                // them still reports https, but without keystore entries.
                isHTTPS = true;
                Properties prop = getLoadbalancerConfigProps();
                serverXMLProperties.put("keystoreFile", prop.getProperty("backup_sdp_keystore"));
                // The stored keystore password is decrypted for the caller.
                serverXMLProperties.put("keystorePass",CryptoUtil.decrypt(prop.getProperty("keystore_password")));
                serverXMLProperties.put("keystoreType",prop.getProperty("keystore_type"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error while getting scheme", ex);
        }
        serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
        return serverXMLProperties;
    }
    /**
     * Check LB is setup or not
     *
     * @return
     */
    public boolean isLBSetup() {
        if (isEnabled()) {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            // Without an SDPCacheRepositoryImpl the answer is false even when clustering is
            // enabled.
            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            if (cacheRepository != null) {
                List<String> tableList = new ArrayList(Arrays.asList("LoadbalancerAppServerDetails"));
                Boolean isLBSetup = (Boolean) cacheRepository.getFromCommonCache(IS_LB_SETUP_CACHE, tableList, false);
                if (isLBSetup == null) {
                    isLBSetup = false;
                    try {
                        // True when any helpdesk has at least one CONNECTED server row, since all
                        // helpdesk data is queried.
                        DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("LoadbalancerAppServerDetails", new Criteria(Column.getColumn("LoadbalancerAppServerDetails", "STATUSID"), getLoadbalancerStatusID("CONNECTED"), QueryConstants.EQUAL));
                        isLBSetup = dObject.containsTable("LoadbalancerAppServerDetails");
                        // Only a completed lookup is cached; on an exception false is returned and
                        // the next call tries again.
                        cacheRepository.addToCommonCache(IS_LB_SETUP_CACHE, isLBSetup, tableList);
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "Error while loading isLBSetup into cache.");
                    }
                }
                return isLBSetup;
            }
        }
        return false;
    }

    /**
     * Copy the database params and customer config from the primary application server to the other application servers,
     * re-encrypting the keystore passwords in their server.xml files with the new crypt key.
     *
     * @throws Exception
     */
    public void copyDatabaseParamsToOtherAppServers() throws Exception {
        ConsoleOut.println("Load Balancer Enabled: Update database_params in all secondary app servers");
        DataObject dObject = getAllOtherServersDO();
        if (dObject != null && dObject.containsTable("LoadbalancerAppServerDetails")) {
            Row rowObj = null;
            String name = null;
            String status = null;
            String appServerid = null;
            String oldCryptKey;
            String newCrtptKey;
            String secondaryPath;
            String server_xml;
            String server_https_xml;
            for (Iterator it = dObject.getRows("LoadbalancerAppServerDetails"); it.hasNext();) {
                rowObj = (Row) it.next();
                name = rowObj.getString("NAME");
                status = getLoadbalancerStatusName(rowObj.getLong("STATUSID"));
                appServerid = rowObj.getString("APPSERVER_ID");
                // NOTCONFIGURED and DELETED servers are skipped entirely, including the copy.
                if ("NOTCONFIGURED".equals(status) || "DELETED".equals(status)) {
                    continue;
                }
                if(isSharedDirectoryAccessible(name,appServerid)){
                    secondaryPath = File.separator + File.separator + name + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY;
                    // The secondary's old CryptTag must be read before its customer-config.xml is
                    // overwritten by the copy below.
                    oldCryptKey = getCustomerConfig(secondaryPath+"conf"+File.separator+"customer-config.xml").getJSONObject("customerConfig").getString("CryptTag");
                    newCrtptKey = getCustomerConfig(System.getProperty("server.home")+File.separator+"conf"+File.separator+"customer-config.xml").getJSONObject("customerConfig").getString("CryptTag");
                    server_xml = secondaryPath+"conf"+File.separator+"server.xml";
                    server_https_xml = secondaryPath+"conf"+File.separator+"server_https.xml";
                    // Re-encrypts the https keystore passwords in the secondary's two server files
                    // from the old key to the primary's key.
                    updateServerXmlForRestore(server_xml,oldCryptKey,newCrtptKey);
                    updateServerXmlForRestore(server_https_xml,oldCryptKey,newCrtptKey);
                }
                // Runs even when the share check above failed; copyFilesToAppserver checks again
                // and prints an error if it is unreachable.
                copyFilesToAppserver(name,appServerid, new String[]{"conf" +File.separator+ "database_params.conf", "conf"+ File.separator+"customer-config.xml"});
            }
        }
    }

    /**
     * this method will copy the specific file to in the secondary app servers from primary app server servers.
     * @param ipAddress
     * @param appServerid
     * @param fileList
     * @throws JSONException
     * @throws Exception
     */
    public void copyFilesToAppserver(String ipAddress,String appServerid, String[] fileList) throws JSONException, Exception {
         // Overwrites only files present on both sides, and a failed copy is printed while the
         // other files are still tried.
         if(isSharedDirectoryAccessible(ipAddress,appServerid)){
            String secondaryPath = File.separator + File.separator + ipAddress + LoadbalancerConstants.SECONDARY_FOLDER_DIRECTORY;
            for (String file : fileList) {
                File primaryConf = new File(System.getProperty("server.home") + File.separator + file);
                String secondaryFile = secondaryPath+file;
                File secondaryConf = new File(secondaryFile);

                if (primaryConf.exists() && secondaryConf.exists()) {
                    try {
                        FileUtils.copyFile(primaryConf, secondaryConf);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
         } else{
             ConsoleOut.println("ERROR :: Load Balancer :: Unable to reach the secondary app server : "+ipAddress+" :: "
                            + "copy database_params.conf file from primary instance and manually paste it into the secondary instance." );
         }
    }

    private void updateServerXmlForRestore(String fileName,String oldCrypt,String newCrypt)  throws Exception{
        File file = new File(fileName);
        DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
        org.w3c.dom.Document document = docBuilder.parse(file);
        Element rootElement = document.getDocumentElement();
        // Nothing is changed when either key is null.
        if(oldCrypt != null && newCrypt != null) {
            NodeList connectorList = rootElement.getElementsByTagName("Connector");
            for (int i = 0; i < connectorList.getLength(); i++) {
                Element connectorElement = (Element) connectorList.item(i);
                // Only the first https connector is re-encrypted; the file is written and the loop
                // stops.
                if (connectorElement.getAttribute("scheme").equals("https")) {
                    String currentPwd = CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass"), oldCrypt);
                    connectorElement.setAttribute("keystorePass", CryptoUtil.encrypt(currentPwd, newCrypt));
                    writeToFile(document, file);
                    break;
                }
            }
        }
    }
     /**
     *@return info message if other members are alive or not
     *
     */
    public boolean isOtherMembersAliveInMulticasting(){
        return is_other_members_alive_banner;
    }
    public String getServingNodeIPIfHAEnabled() throws Exception{
        String serverName;
        // With several SERVING rows, the first row's IP is used; with none, the local host's
        // address is returned.
        Criteria servingNodeCriteria = new Criteria(new Column("FOSNodeDetails", "STATUS"), "SERVING", QueryConstants.EQUAL);
        DataObject servingNodeDO = DataAccessUtil.getInstance().get("FOSNodeDetails", servingNodeCriteria);
        if (servingNodeDO.containsTable("FOSNodeDetails")) {
            serverName = servingNodeDO.getFirstRow("FOSNodeDetails").getString("IP");
        } else {
            serverName = InetAddress.getLocalHost().getHostAddress();
        }
        return serverName;
        }
    public boolean isLoadbalancerPageVisible() {
        Boolean isVisiable = true; // default behaviour is true;
        try{
             // A missing row gives parseBoolean(null), which is false, so the true default remains
             // only when the lookup throws.
             isVisiable = Boolean.parseBoolean(getLoadbalancerConfigValue(LOADBALANCER_PAGE_VISIBLE));
        }catch (Exception e) {
             e.printStackTrace();
        }
        return isVisiable;
    }
}
