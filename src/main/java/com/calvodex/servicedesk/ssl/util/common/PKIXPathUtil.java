/*
 * Manages per-module custom TLS trust stores and checks TLS handshakes against them. Handshake
 * requests are built from host, port, an optional proxy and a STARTTLS flag.
 * getKeystoreForHandshake gives each request a KeyStore: the module's custom store if one is
 * registered, else the JRE's jssecacerts or cacerts. Handshaker runs the request and the response
 * becomes JSON. Adding or updating a store handshakes with the host, saves the server certificate
 * under the host alias in a keystore file in a per-helpdesk directory under conf/ssl, upserts a
 * CustomTrustStore row and writes a history row. Module lookups read a cached module-to-row JSON
 * map, and the helpdesk always comes from MDHThreadLocal, so results depend on the calling
 * thread's context.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.calvodex.servicedesk.utils.HTTPTimeoutConfig;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.json.JSONObject;

public class PKIXPathUtil {

    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static PKIXPathUtil pkixPathUtil = null;
    private static Logger logger = Logger.getLogger(PKIXPathUtil.class.getName());
    /**
     * Computed once at class load; getInstanceSpecificDirectory appends the helpdesk subdirectory,
     * or only a separator in asset builds.
     */
    public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "ssl" + File.separator;
    private static final JSONObject CONNECTION_CONFIG = HTTPTimeoutConfig.getTimeoutConfig("custom_truststore");

    /**
     * Protected so subclasses can exist, but getInstance only ever creates a plain PKIXPathUtil.
     */
    protected PKIXPathUtil() {

    }
    
    /**
     * Numeric codes written to the "code" field of a failed status, and also returned by the FIPS
     * exception mapping below.
     */
    public enum ErrorCode {
        UNKNOWN_ERROR(4000), PKIX_FAILED(4001), UNTRUSTED_SAN(4002), SOCKET_ERROR(4003),
        UNKNOWN_SSL_ERROR(4004), INTERNAL_ERROR(4005), NO_SAN(4006);

        private int errorCode;

        ErrorCode(int code) {
            errorCode = code;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
    
    public static PKIXPathUtil getInstance() {
        if (pkixPathUtil == null) {
            pkixPathUtil = new PKIXPathUtil();
        }

        return pkixPathUtil;
    }

    /**
     * No module, so the handshake always trusts the JRE default store; STARTTLS is off.
     */
    public JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson) {
        return getHandshakeStatus(host, port, proxyJson, null, false);
    }
    
    public JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson, boolean supportStartTLS) {
        return getHandshakeStatus(host, port, proxyJson, null, supportStartTLS);
    }

    /**
     * When checkForProxyByDefault is set, the proxy configured through HttpClientUtil is used; a
     * null or empty proxy map becomes null, which means a direct connection.
     */
    public JSONObject getHandshakeStatus(String host, int port, boolean checkForProxyByDefault, boolean supportStartTLS) {
        JSONObject proxyJson = null;
        if (checkForProxyByDefault) {
            proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
        }
        return getHandshakeStatus(host, port, proxyJson,supportStartTLS);
    }

    /**
     * Uses the configured proxy by default, with STARTTLS off and the JRE default trust store.
     */
    public JSONObject getHandshakeStatus(String host, int port) {
        return getHandshakeStatus(host, port, true, false);
    }
    
    /**
     * Passes a null module, so the request is always validated against the JRE default store,
     * whatever trust store it already carries.
     */
    public JSONObject getHandshakeStatus(HandshakeRequest handshakeRequest) {
        return getHandshakeStatus(null, handshakeRequest);
    }

    /**
     * Every host/port overload ends here. setProxy is called only for a non-null proxy, so the
     * builder's own default stays in place otherwise.
     */
    private JSONObject getHandshakeStatus(String host, int port, JSONObject proxyJson, String module, boolean supportStartTLS) {

        HandshakeRequest.Builder builder = HandshakeRequest.builder().setHost(host).setPort(port).setStartTLS(supportStartTLS);
        if(proxyJson != null){
            builder.setProxy(proxyJson);
        }
        HandshakeRequest request = builder.build();
        
        return getHandshakeStatus(module, request);
    }

    /**
     * Every handshake path converges here. Only exceptions thrown in this method, such as a
     * keystore that fails to load, are caught; they are logged and turned into
     * {"status":"failed","type":"error","code":4000}. Any other outcome is whatever
     * HandshakeResponse.toJson reports.
     */
    private JSONObject getHandshakeStatus(String module, HandshakeRequest handshakeRequest) {

        // maskHost returns the host unmasked only when FINE logging is on.
        logger.log(Level.INFO, "Getting Handshake Status for {0}:{1}...", new Object[]{maskHost(handshakeRequest.getHost()), handshakeRequest.getPort()});

        try {
            // true lets a null or unconfigured module fall back to the JRE store instead of
            // reading custom-store details.
            KeyStore keyStore = getKeystoreForHandshake(module, true);
            // Overwrites any trust store the caller set on the request.
            handshakeRequest.setTrustStore(keyStore);
            HandshakeResponse response = Handshaker.handshake(handshakeRequest);
            return response.toJson();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getHandshakeStatus", ex);
            return constructHandshakeStatus("failed", "error", ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Uses the module's custom store when one is registered for the current helpdesk, otherwise
     * the JRE default store; there is no proxy and no STARTTLS.
     */
    public JSONObject getHandshakeStatusWithCustomTrustStore(String host, int port, JSONObject proxyJson, String module) {
        return getHandshakeStatus(host, port, proxyJson, module, false);
    }
    
    /**
     * Same as the proxy-detecting overload above, but with the module's trust store.
     */
    public JSONObject getHandshakeStatusWithCustomTrustStore(String host, int port, String module, boolean checkForProxyByDefault, boolean supportStartTLS) {
        JSONObject proxyJson = null;
        if (checkForProxyByDefault) {
            proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
        }
        return getHandshakeStatus(host, port, proxyJson, module, supportStartTLS);
    }

    public JSONObject getHandshakeStatusWithCustomTrustStore(String module, HandshakeRequest handshakeRequest) {
        return getHandshakeStatus(module, handshakeRequest);
    }
    
    /**
     * The custom branch runs when the module is configured, or always when isReturnDefault is
     * false. In that second case an unconfigured module gives an empty JSON, and
     * getString("filename") throws a JSONException that propagates. If the store file is missing,
     * getCustomTruststorePath has already removed the module's row and thrown, and the call falls
     * back to the JRE store.
     */
    private KeyStore getKeystoreForHandshake(String module, boolean isReturnDefault) throws Exception {
        String keyStoreFilePath;
        String keystorePassword;
        boolean isDefaulTruststore = false;
        if ((module != null && isCustomTrustStoreConfigured(module)) || !isReturnDefault) {
            JSONObject moduleDetails = fetchValuesForModuleName(module);
            try {
                keyStoreFilePath = getCustomTruststorePath(moduleDetails.getString("filename"), module);
            } catch (FileNotFoundException fileNotFoundExceptionex) {
                logger.log(Level.SEVERE, "Custom Trust Store file not found, falling back to default trust store", fileNotFoundExceptionex);
                // Recursing with a null module and true always takes the default branch, so the
                // recursion ends after one level.
                return getKeystoreForHandshake(null, true);
            }
            keystorePassword = moduleDetails.getString("password");
        } else {
            keyStoreFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator;
            String os = System.getProperty("os.name");
            File file = new File(keyStoreFilePath + "jssecacerts");
            // A jssecacerts file takes precedence over cacerts whenever it exists in the JRE
            // security directory.
            if (file.exists()) {
                keyStoreFilePath = keyStoreFilePath + "jssecacerts";
            } else {
                keyStoreFilePath = keyStoreFilePath + "cacerts";
            }
            keystorePassword = "changeit";
            isDefaulTruststore = true;
        }

        // The File-based KeyStore.getInstance detects the keystore type from the file contents and
        // throws if the password does not unlock it.
        KeyStore keyStore = KeyStore.getInstance(new File(keyStoreFilePath), keystorePassword.toCharArray());
        return keyStore;
    }

    /**
     * @param status -- status of connection. value can be failed or success
     * @param type -- stores the type of the error type. for eg error, warning
     * etc.
     * @param errorCode
     * @return JSONObject
     */
    private JSONObject constructHandshakeStatus(String status, String type, ErrorCode errorCode) {
        logger.log(Level.INFO, "Constructing Handshake Status JSONObject...");
        JSONObject handshakeStatus = new JSONObject();
        handshakeStatus.put("status", status);
        // Only a failed status carries type and code; for example ("failed","error",UNKNOWN_ERROR)
        // yields {"status":"failed","type":"error","code":4000}, while ("success",…) yields just
        // {"status":"success"}.
        if ("failed".equals(status)) {
            handshakeStatus.put("type", type);
            handshakeStatus.put("code", errorCode.getErrorCode());
        }
        return handshakeStatus;
    }

    /**
     * Loads or creates the keystore and uses it as the handshake's trust store. It then stores the
     * server's certificate under certificateAlias and writes the file. isDeleteWhenExist comes
     * from isAddNewCST, so adding a store starts from an empty one and updating extends the
     * existing one. Any exception is rethrown, so the caller writes no database row.
     */
    private void handleKeystoreFile(HandshakeRequest request, String keyStoreFilePath, char[] keyStorePassPhrase, String certificateAlias, boolean isDeleteWhenExist) throws Exception {
        OutputStream out = null;
        FileInputStream fin = null;
        Boolean keystoreCreated = false;
        Boolean certificateUpdated = false;

        try {
            File file = new File(keyStoreFilePath);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Three cases. An existing non-empty file with isDeleteWhenExist set is replaced by
            // an empty store, written over it only after the handshake. An existing non-empty file
            // without it is loaded. A missing or zero-length file, which cannot be loaded as a
            // keystore, is created and started empty.
            if (file.exists() && file.length() != 0 && isDeleteWhenExist) {
                // These flags ensure that a failure deletes only a file this call created. A store
                // being replaced or updated in place is left on disk unchanged.
                keyStore.load(null, keyStorePassPhrase);
            } else if (file.exists() && file.length() != 0 && !isDeleteWhenExist) {
                fin = new FileInputStream(keyStoreFilePath);
                keyStore.load(fin, keyStorePassPhrase);
                fin.close();
            } else {
                FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
                keystoreCreated = true;
                keyStore.load(null, keyStorePassPhrase);
            }
            // The store being built is also the trust store for this handshake. Only a null
            // certificate chain in the response counts as failure, so the chain is saved whatever
            // the trust outcome.
            request.setTrustStore(keyStore);
            HandshakeResponse response = Handshaker.handshake(request);
            
            if (response.getCertificateChain() == null) {
                // The response's own exception is rethrown and ends up in the catch block below.
                throw response.getException();
            }
            X509Certificate[] chain = response.getCertificateChain();
            // Only the first chain element, the server's own certificate, is saved; intermediates
            // and the root are not.
            X509Certificate cert = chain[0];
            // An existing entry with the same alias is replaced, so updating the same host
            // overwrites its certificate instead of adding a second one.
            keyStore.setCertificateEntry(certificateAlias, cert);
            // The file is opened for writing only after a chain was received. A failed handshake
            // therefore never truncates an existing store.
            out = new FileOutputStream(keyStoreFilePath);
            keyStore.store(out, keyStorePassPhrase);
            keyStore.aliases();
            certificateUpdated = true;
            logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while creating keystore file {0}", ex.getMessage());
            File file = new File(keyStoreFilePath);
            // Deletes the file only when this call created it and never finished writing it;
            // existing stores stay on disk.
            if (file.exists() && keystoreCreated && !certificateUpdated) {
                FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
                logger.log(Level.INFO, "Reverted the keystore file {0} created upon exception", file.getName());
                logger.log(Level.FINE, "Reverted the keystore file on path : {0}", keyStoreFilePath);
            }
            // Rethrown so addorUpdateCustomTrustStoreForModule stops before touching the database.
            throw ex;
        } finally {
            if (out != null) {
                out.close();
            }
            if (fin != null) {
                fin.close();
            }
        }

    }

    /**
     * -1 is a non-positive id, which makes the two-argument form use the current thread's
     * helpdesk.
     */
    private String getInstanceSpecificDirectory(String fileName) throws Exception {
        return getInstanceSpecificDirectory(fileName, -1L);
    }

    /**
     * Resolves a store file to an absolute path. A non-positive id means the thread's helpdesk,
     * and a null id or ESM context means "esm_directory". Example: id 7 gives
     * conf/ssl/7/<fileName>; id -1 with thread helpdesk 3 gives conf/ssl/3/<fileName>. Asset
     * builds skip the helpdesk level.
     */
    private String getInstanceSpecificDirectory(String fileName, Long helpDeskId) throws Exception {
        String current_trust_store_path;
        if (MDHSettings.getInstance().isAssetBuild()) {
            current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + File.separator;
        } else {
            String helpDesk;
            if (helpDeskId != null && helpDeskId <= 0) {
                Long currentHelpDeskID = getHelpdeskId();
                helpDesk = (currentHelpDeskID == null) ? "esm_directory" : currentHelpDeskID.toString();
            } else {
                helpDesk = (helpDeskId == null) ? "esm_directory" : helpDeskId.toString();
            }
            current_trust_store_path = CUSTOM_TRUSTSTORE_PATH + helpDesk + File.separator;
        }
        // The directory is created on demand, so even read-only lookups such as
        // getAllTrustStoresFileToPasswordMap can create empty directories.
        if (!FileAccessAPI.getInstance().isDirectory(current_trust_store_path)) {
            FileAccessAPI.getInstance().createDirectory(current_trust_store_path);
        }
        // Canonical form with a trailing separator, so the comparison below matches exactly one
        // file name directly inside it.
        String canonicalPath = (new File(current_trust_store_path)).getCanonicalPath() + File.separator;
        File keystoreFile = new File(canonicalPath + fileName);
        // "ldap.keystore" resolves to canonicalPath + "ldap.keystore" and passes. A name
        // containing ".." or a separator resolves elsewhere and raises a RuntimeException instead
        // of returning a path.
        if (!keystoreFile.getCanonicalPath().equals(canonicalPath + keystoreFile.getName())) {
            logger.log(Level.SEVERE, "Attempt For Path Traversal, undesired custom truststore canonical path :: " + keystoreFile.getCanonicalPath() + "\n Obtained file Name :: " + fileName);
            throw new RuntimeException("Attempt For Path Traversal, undesired custom truststore path :: " + keystoreFile.getCanonicalPath() + "\n Obtained file Name :: " + fileName);
        }
        return keystoreFile.getCanonicalPath();
    }
    
    /**
     * Order matters. The keystore file is written first, then the CustomTrustStore row, then the
     * history row. A failed handshake therefore leaves both the database and any existing file
     * unchanged.
     */
    public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject proxyJson, JSONObject paramMap, boolean supportStartTLS) throws Exception {
        String fileName = module + ".keystore";
        String keystorePass;
        if (isAddNewCST) {
            // A new store gets a fresh random UUID as its password, which is saved in the row
            // below.
            keystorePass = UUID.randomUUID().toString();
        } else {
            // An update must reuse the stored password because the existing file is loaded with
            // it; an unconfigured module throws a JSONException here.
            keystorePass = fetchValuesForModuleName(module).getString("password");
        }
        
        // HTTPS is chosen only when paramMap has do_https true; otherwise the handshake is a plain
        // socket.
        HandshakeRequest.Builder builder = HandshakeRequest.builder().setHost(host).setPort(port).setStartTLS(supportStartTLS)
        .setProtocol(paramMap!= null && paramMap.optBoolean("do_https")?HandshakeRequest.PROTOCOL.HTTPS:HandshakeRequest.PROTOCOL.SOCKET);
        if(proxyJson != null){
            builder.setProxy(proxyJson);
        }
        

        HandshakeRequest request = builder.build();
	    
        
        // The host is the certificate alias, so a store holds at most one certificate per host
        // name.
        handleKeystoreFile(request, getInstanceSpecificDirectory(fileName), keystorePass.toCharArray(), host, isAddNewCST);
        Row customTrustStoreRow = addorUpdateCustomTrustStoreRow(module, fileName, keystorePass);

        // For example, module m, host h and port 443 give "Module=m,Host=h:443"; paramMap may
        // append more text in the history method.
        String description = "Module=" + module + "," + "Host=" + host + ":" + port;
        String operation = (isAddNewCST) ? "add_custom_truststore" : "update_custom_truststore";

        // The user id here is only a default; a non-zero user_id in paramMap replaces it.
        addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), description, operation, customTrustStoreRow.getLong("MODULEID"), paramMap);
    }

    public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject proxyJson, JSONObject paramMap) throws Exception {
    	addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, false);
    }
        
    
    /**
     * Continues through the proxy-detecting overload with STARTTLS off.
     */
    public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject paramMap) throws Exception {
    	addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap, false);
    }

    
    /**
     * A proxy is used by default. Only a non-null connect_with_proxy in paramMap can turn it off;
     * a null paramMap, or a missing or null key, keeps the default.
     */
    public void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean isAddNewCST, JSONObject paramMap, boolean supportStartTLS) throws Exception {
        boolean checkWithProxyByDefault = true;
        if (paramMap != null) {
            if (paramMap.has("connect_with_proxy") && !paramMap.isNull("connect_with_proxy")) {
                checkWithProxyByDefault = paramMap.getBoolean("connect_with_proxy");
            }
        }
        JSONObject proxyJson = null;
        if (checkWithProxyByDefault) {
            proxyJson = convertToProxyJson(HttpClientUtil.fetchProxyDetails());
        }
        addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, proxyJson, paramMap, supportStartTLS);
    }

    /**
     * Records the store for the current thread's helpdesk, which is null in ESM context.
     */
    private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password) throws Exception {
        Long currentHelpDeskID = getHelpdeskId();
        return addorUpdateCustomTrustStoreRow(module, fileName, password, currentHelpDeskID);
    }

    /**
     * Get-or-create: returns the existing MODULEID for the name, or inserts a ModuleDefinition row
     * and returns its new id.
     */
    private Long addModuleDefinition(String module) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
        DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
        if (dob.isEmpty()) {
            logger.log(Level.INFO, "Adding Entry to ModuleDefinition table...");
            Row row = new Row("ModuleDefinition");
            row.set("MODULE", module);
            DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
            addDO.addRow(row);
            return ResourcesUtil.getInstance().add(addDO).getFirstRow("ModuleDefinition").getLong("MODULEID");
        } else {
            return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");
        }
    }

    private void removeModuleDefinition(String module) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(cr);
    }
    
    /**
     * Returns null when the module name has never been defined.
     */
    private Long getModuleId(String module) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);
        DataObject dob = ResourcesUtil.getInstance().get("ModuleDefinition", cr);
        if (dob.isEmpty()) {
            return null;
        } else {
            return dob.getFirstRow("ModuleDefinition").getLong("MODULEID");
        }
    }

    /**
     * Upserts the module's CustomTrustStore row. The lookup is limited to the current helpdesk by
     * getCustomTrustStoreDO, and an existing row keeps its own MODULEID. The returned row supplies
     * TRUSTSTOREID and MODULEID for the history entry.
     */
    private Row addorUpdateCustomTrustStoreRow(String module, String fileName, String password, Long helpdeskId) throws Exception {
        boolean isModuleRowPresent = true;
        Long moduleID = addModuleDefinition(module);

        Criteria fetchRowCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);

        DataObject custom_truststore_Dobj = getCustomTrustStoreDO(fetchRowCriteria);
        Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");

        if (customTrustStoreRow == null) {
            customTrustStoreRow = new Row("CustomTrustStore");
            isModuleRowPresent = false;
        } else {
            moduleID = customTrustStoreRow.getLong("MODULEID");
        }

        customTrustStoreRow.set("MODULEID", moduleID);
        customTrustStoreRow.set("FILENAME", fileName);
        customTrustStoreRow.set("PASSWORD", password);
        customTrustStoreRow.set("HELPDESKID", helpdeskId);
        if (!isModuleRowPresent) {
            custom_truststore_Dobj.addRow(customTrustStoreRow);
        } else {
            custom_truststore_Dobj.updateRow(customTrustStoreRow);
        }
        // One update call persists both a newly added row and a modified one.
        ResourcesUtil.getInstance().update(custom_truststore_Dobj);
        return custom_truststore_Dobj.getRow("CustomTrustStore");

    }

    /**
     * Uses the current thread's helpdesk, which is null in ESM context.
     */
    public void removeCustomTrustStore(String module, JSONObject paramMap) throws Exception {
        removeCustomTrustStore(module, getHelpdeskId(), paramMap);
    }

    /**
     * Filters by module and the given helpdesk, skipping the automatic current-helpdesk filter. It
     * deletes the keystore file, the row and then records history, leaving the ModuleDefinition
     * row in place.
     */
    public void removeCustomTrustStore(String module, Long helpdeskId, JSONObject paramMap) throws Exception {
        Criteria removalCriteria = new Criteria(Column.getColumn("ModuleDefinition", "MODULE"), module, QueryConstants.EQUAL);

        DataObject custom_truststore_Dobj = getCustomTrustStoreDO(removalCriteria.and(new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)), true);
        if (custom_truststore_Dobj.isEmpty() && custom_truststore_Dobj.containsTable("CustomTrustStore")) {
            logger.log(Level.INFO, "No Custom Trust Store found for module in current helpdesk {0}", module);
            return;
        }
        Row customTrustStoreRow = custom_truststore_Dobj.getRow("CustomTrustStore");
        if (customTrustStoreRow != null) {
            // The file path is resolved for the given helpdesk rather than the thread's; a null id
            // resolves to esm_directory.
            String keyStoreFilePath = getInstanceSpecificDirectory(customTrustStoreRow.getString("FILENAME"), helpdeskId);
            File file = new File(keyStoreFilePath);
            if (file.exists()) {
                FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
            }
            custom_truststore_Dobj.deleteRow(customTrustStoreRow);
            // The deletion is written through MDHSettings.updateAllHelpdeskData rather than
            // ResourcesUtil.
            MDHSettings.getInstance().updateAllHelpdeskData(custom_truststore_Dobj);
            // The ids are read from the deleted row object still held in memory.
            addHistoryForCustomTrustStoreOperation(customTrustStoreRow.getLong("TRUSTSTOREID"), ServiceDeskUtil.getInstance().getUserId(), "Module=" + module, "remove_custom_truststore", customTrustStoreRow.getLong("MODULEID"), paramMap);
        }

    }

    /**
     * The same keystore feeds both the key managers and the trust managers of a TLS context. Any
     * failure is logged and yields null rather than an exception, except for an error closing the
     * stream.
     */
    public SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath, char[] keyStorePassPhrase) throws Exception {
        SSLSocketFactory sdpSSLSocketFactory = null;
        FileInputStream fin = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            javax.net.ssl.TrustManager[] tm;
            fin = new FileInputStream(keyStoreFilePath);
            keyStore.load(fin, keyStorePassPhrase);
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePassPhrase);
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(keyStore);
            tm = tmf.getTrustManagers();
            SSLContext sslContext;            
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tm, null);
            sdpSSLSocketFactory = sslContext.getSocketFactory();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in initating SSL socket factory", ex);
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
        return sdpSSLSocketFactory;
    }
    
    /**
     * On a cache miss the map is loaded from the database using only the current-helpdesk filter,
     * then cached under "CUSTOMTRUSTSTORE" together with its two table names.
     */
    private JSONObject getAllCustomTruststoreFromCache() throws Exception {
        String cacheName = "CUSTOMTRUSTSTORE";
        List<String> tableNames = Arrays.asList(new String[]{"CustomTrustStore", "ModuleDefinition"});
        JSONObject customTrustStoreJson = (JSONObject) getFromCache(cacheName, tableNames);
        if (customTrustStoreJson == null) {
            DataObject customTrustStoreDO = getCustomTrustStoreDO(null);
            customTrustStoreJson = convertCustomTrustStoreDOToJSON(customTrustStoreDO);
            addToCache(cacheName, tableNames, customTrustStoreJson);
        }
        return customTrustStoreJson;
    }
    
    /**
     * ESM context uses the common cache with an "ESM_" prefixed name; otherwise CacheUtil is used.
     */
    private Object getFromCache(String cacheName, List<String> tableNames) throws Exception{
        if(isESMOperation()){
            return ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("ESM_"+cacheName, tableNames, false);
        }else{
            return CacheUtil.getFromCache(cacheName);
        }
    }
    
    private void addToCache(String cacheName, List<String> tableNames, Object value) throws Exception{
        if(isESMOperation()){
            ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("ESM_"+cacheName, value, tableNames);
        }else{
            CacheUtil.addToCache(cacheName, value, tableNames);
        }
    }

    private DataObject getCustomTrustStoreDO(Criteria fetchCriteria) throws Exception {
        return getCustomTrustStoreDO(fetchCriteria, false);
    }

    private DataObject getCustomTrustStoreDO(Criteria fetchCriteria, boolean skipHelpdeskCriteria) throws Exception {
        if (!skipHelpdeskCriteria) {
            Long helpdeskId = getHelpdeskId();
            Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
    
            // The current helpdesk is always added to the caller's criteria unless explicitly
            // skipped. The all-stores listing skips it, and so does a removal, which names its helpdesk.
            fetchCriteria = (fetchCriteria != null) ? fetchCriteria.and(helpDeskCriteria) : helpDeskCriteria;
        }
        // Reads both tables across all portals, without notification, using the combined criteria.
        return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(Arrays.asList(new String[] {
                "CustomTrustStore", "ModuleDefinition"
        }), fetchCriteria);
    }

    /**
     * Builds a map from each module name to its CustomTrustStore row as JSON; callers read its
     * lower-case keys such as filename and password.
     */
    private JSONObject convertCustomTrustStoreDOToJSON(DataObject customTrustoreDObj) throws Exception {
        JSONObject customTrustStoreJson = new JSONObject();
        Iterator rowIterator = customTrustoreDObj.getRows("ModuleDefinition");
        while (rowIterator.hasNext()) {
            Row moduleDefRow = (Row) rowIterator.next();
            Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), moduleDefRow.get("MODULEID"), QueryConstants.EQUAL);
            Row customTrustStoreRow = customTrustoreDObj.getRow("CustomTrustStore", moduleCriteria);
            customTrustStoreJson.put(moduleDefRow.getString("MODULE"), customTrustStoreRow.getAsJSON());
        }
        return customTrustStoreJson;
    }

    /**
     * Never returns null: an unconfigured module gives an empty JSONObject, which
     * isCustomTrustStoreConfigured relies on.
     */
    public JSONObject fetchValuesForModuleName(String module) throws Exception {
        JSONObject allCustomTrustStoreJson = getAllCustomTruststoreFromCache();
        if (allCustomTrustStoreJson.has(module)) {
            return allCustomTrustStoreJson.getJSONObject(module);
        }
        return new JSONObject();
    }

    /**
     * Returns null when no store is registered. A registered module whose file is gone has its row
     * removed, and a FileNotFoundException propagates.
     */
    public SSLSocketFactory getSocketFactoryForModule(String moduleName) throws Exception {
        JSONObject moduleDetails = fetchValuesForModuleName(moduleName);
        if (!moduleDetails.isEmpty()) {
            final String customTrustorePath = getCustomTruststorePath(moduleDetails.getString("filename"), moduleName);
            final String keystorePassword = moduleDetails.getString("password");
            return getSSLSocketFactory(customTrustorePath, keystorePassword.toCharArray());
        }
        return null;
    }
    
    /**
     * Wraps the module's factory for the Apache HTTP client and returns null when the module has
     * no custom store.
     */
    public LayeredConnectionSocketFactory getLayeredSocketFactoryForModule(String moduleName) throws Exception {
        SSLSocketFactory socketFactory = getSocketFactoryForModule(moduleName);
        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        if(socketFactory != null) {
            sslConnectionSocketFactory = new SSLConnectionSocketFactory(socketFactory, (HostnameVerifier) null);
        }
        return sslConnectionSocketFactory;
    }

    public boolean isCustomTrustStoreConfigured(String moduleName) throws Exception {
        return !(fetchValuesForModuleName(moduleName).isEmpty());
    }

    /**
     * paramMap can refine the entry. A non-zero user_id replaces the owner, and a non-empty
     * description is appended after a comma. For example, "Module=m" plus
     * "TRUSTSTORE_FILE_NOT_FOUND" gives "Module=m,TRUSTSTORE_FILE_NOT_FOUND". A null or zero owner
     * falls back to the system user.
     */
    private JSONObject addHistoryForCustomTrustStoreOperation(Long truststore_id, Long operationownerid, String description, String operation, Long moduleId, JSONObject paramMap) throws Exception {
        String ipaddress = null;
        String useragent = null;
        if (paramMap != null) {
            // optString gives an empty string for missing keys, so with a paramMap present these
            // columns are empty rather than null.
            ipaddress = paramMap.optString("ip_address");
            useragent = paramMap.optString("user_agent");
            // optLong returns 0 for a missing key, which the next line treats as "no override".
            Long paramOperationOwnerId = paramMap.optLong("user_id");
            operationownerid = (paramOperationOwnerId != 0L) ? paramOperationOwnerId : operationownerid;
            String paramDescription = paramMap.optString("description");
            description = (paramDescription.isEmpty()) ? description : description + "," + paramDescription;
        }
        operationownerid = (operationownerid == null || operationownerid == 0L) ? ServiceDeskUtil.getInstance().getSystemUser() : operationownerid;
        DataObject historyDobj = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("CustomTrustStoreHistory");
        historyRow.set("TRUSTSTOREID", truststore_id);
        historyRow.set("OPERATIONOWNERID", operationownerid);
        historyRow.set("DESCRIPTION", description);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", operation);
        historyRow.set("MODULEID", moduleId);
        historyRow.set("IPADDRESS", ipaddress);
        historyRow.set("USERAGENT", useragent);
        // The helpdesk comes from the calling thread, not from any helpdesk passed to
        // removeCustomTrustStore.
        historyRow.set("HELPDESKID", getHelpdeskId());
        historyDobj.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDobj);
        return historyDobj.getFirstRow("CustomTrustStoreHistory").getAsJSON();
    }
    
    /*
     * Returns the trust manager built from the module's custom trust store.
     */
    public X509TrustManager getTrustStoreForModule(String moduleName) throws Exception {
        // false forces the custom-store branch. A missing store file falls back to the JRE store,
        // and an unconfigured module throws.
        X509TrustManager defaultTrustManager = null;
        KeyStore keyStore = getKeystoreForHandshake(moduleName, false);
        if (keyStore != null) {
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // The first trust manager of the default factory is cast to X509TrustManager.
            defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }
        return defaultTrustManager;
    }

    /**
     * The host appears in logs unmasked only when FINE logging is enabled.
     */
    private String maskHost(String host) {
        if (logger.isLoggable(Level.FINE)) {
            return host;
        }
        return SecurityUtil.getInstance().getMaskedContent(host);
    }
    
    /**
     * Returns null for a null or empty map, so callers skip setProxy and connect directly.
     */
    private JSONObject convertToProxyJson(HashMap<String, String> proxyMap) {
        JSONObject convertedProxyJson = null;
        if (proxyMap != null && !proxyMap.isEmpty()) {
            convertedProxyJson = new JSONObject(proxyMap);
        }
        return convertedProxyJson;
    }

    /**
     * Copies one module's store from one helpdesk to another. Every column except TRUSTSTOREID is
     * copied and HELPDESKID is set to the target. The file is copied before the row is added, and
     * nothing happens when the source helpdesk has no row for the module.
     */
    public void copyTrustStore(String module, Long fromHelpDesk, Long toHelpDesk) throws Exception {
        logger.log(Level.INFO, "Copying truststore of module {0} from helpdesk {1} to helpdesk {2}", new Object[] { module, fromHelpDesk, toHelpDesk });
        Criteria helpDeskCriteria = new Criteria(Column.getColumn("CustomTrustStore", "HELPDESKID"), fromHelpDesk, QueryConstants.EQUAL);
        // An undefined module makes getModuleId return null, so this criterion compares MODULEID
        // with null.
        Criteria moduleCriteria = new Criteria(Column.getColumn("CustomTrustStore", "MODULEID"), getModuleId(module), QueryConstants.EQUAL);

        DataObject customTrustStoreDO = MDHSettings.getInstance().getAllHelpdeskData("CustomTrustStore", helpDeskCriteria.and(moduleCriteria));

        DataObject newCustomTrustStoreDO = new WritableDataObject();
        if (!customTrustStoreDO.isEmpty()) {
            Row row = customTrustStoreDO.getFirstRow("CustomTrustStore");
            Row newRow = new Row("CustomTrustStore");
            // getAsJSON keys are upper-cased back into column names for the new row.
            row.getAsJSON().toMap().forEach((key, value) -> {
                if ("HELPDESKID".equalsIgnoreCase(key)) {
                    newRow.set("HELPDESKID", toHelpDesk);
                } else if (!"TRUSTSTOREID".equalsIgnoreCase(key)) {
                    newRow.set(key.toUpperCase(), value);
                }
            });
            copyTrustStoreFile(row.getString("FILENAME"), fromHelpDesk, toHelpDesk);
            newCustomTrustStoreDO.addRow(newRow);
            MDHSettings.getInstance().addAllHelpdeskData(newCustomTrustStoreDO);
            logger.log(Level.INFO, "Completed Copying the truststore of module {0} ", module);
        }
    }

    /**
     * Both paths go through the traversal check. A missing source file is skipped without error,
     * and an existing target file is overwritten.
     */
    private void copyTrustStoreFile(String fileName, Long fromHelpDeskId, Long toHelpDesk) throws Exception {
        String fromPath = getInstanceSpecificDirectory(fileName, fromHelpDeskId);
        String toPath = getInstanceSpecificDirectory(fileName, toHelpDesk);
        logger.log(Level.FINE, "Copying Truststore of file from {0} to {1}", new Object[] { fromPath, toPath });
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);
        if (fromFile.exists()) {
            logger.log(Level.FINE, "Truststore file exists. Copying the file.");
            Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        logger.log(Level.FINE, "Completed copying truststore file.");
    }
    
    /**
     * A registered file that is missing triggers removal of the module's row for the current
     * helpdesk. The removal is recorded under the system user with description
     * TRUSTSTORE_FILE_NOT_FOUND, and then FileNotFoundException is thrown.
     */
    private String getCustomTruststorePath(String fileName, String module) throws Exception {
        String filePath = getInstanceSpecificDirectory(fileName);
        File file = new File(filePath);
        if(!file.exists()) {
            logger.log(Level.SEVERE, "Truststore file {0} does not exist. Removing the module entry from customtruststore table.", fileName);
            JSONObject paramMap = new JSONObject();
            paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
            paramMap.put("description", "TRUSTSTORE_FILE_NOT_FOUND");
            logger.log(Level.INFO, "Removing the module entry from customtruststore table for module {0}", module);
            removeCustomTrustStore(module, paramMap);
            throw new FileNotFoundException("Truststore file " + fileName + " does not exist");
        }
        
        return filePath;
    }
    
    /**
     * Protected so a subclass can supply the ESM decision instead of the thread-local flag.
     */
    protected boolean isESMOperation() {
        return MDHThreadLocal.isESMDirectory();
    }
    
    /**
     * null marks ESM context throughout: it becomes the "esm_directory" folder and a null
     * HELPDESKID filter.
     */
    private Long getHelpdeskId() {
        return isESMOperation() ? null : MDHThreadLocal.getHelpdesk();
    }
    
    /**
     * This method returns the status of a handshake, connecting through the
     * configured proxy when isProxyenabled is "true".
     *
     * @param isProxyenabled
     * @param host
     * @param port
     * @return JSONObject
     */
    public JSONObject getHandshakeStatus(String isProxyenabled, String host, int port) {
        // Only the exact string "true" enables the proxy; null, "TRUE" or anything else connects
        // directly.
        if (isProxyenabled != null && isProxyenabled.equals("true")) {
            return getHandshakeStatus(host, port);
        } else {
            return getHandshakeStatus(host, port, null);
        }
    }
    
    /**
     * This method takes care of proxies, before adding/updating a trust store
     * for a given module
     *
     * @param isProxyEnabled
     * @param module
     * @param host
     * @param port
     * @param isAddNewCST
     * @param paramMap
     * @throws Exception
     */
    public void addorUpdateCustomTrustStoreForModule(String isProxyEnabled, String module, String host, int port, boolean isAddNewCST, JSONObject paramMap) throws Exception {
        // With "true", the proxy choice is still left to connect_with_proxy in paramMap; otherwise
        // a null proxy is passed directly.
        if (isProxyEnabled != null && isProxyEnabled.equals("true")) {
            addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, paramMap);
        } else {
            addorUpdateCustomTrustStoreForModule(module, host, port, isAddNewCST, null, paramMap);
        }
    }
    /**
     * Walks the cause chain of an exception from a FIPS mode handshake and
     * maps it to the matching ErrorCode.
     *
     * @param ex
     * @return ErrorCode
     */
    public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception ex) {
        // Starts at UNKNOWN_SSL_ERROR when the exception's class name ends in TlsFatalAlert, else
        // UNKNOWN_ERROR. Only causes are examined, never ex itself, and the walk stops at the
        // first match. For example, TlsFatalAlert caused by CertPathBuilderException yields
        // PKIX_FAILED.
        Throwable throwable = ex;
        ErrorCode errorCode = ex.getClass().getCanonicalName().endsWith("TlsFatalAlert")?ErrorCode.UNKNOWN_SSL_ERROR:ErrorCode.UNKNOWN_ERROR;
        while(throwable.getCause() != null && (errorCode.equals(ErrorCode.UNKNOWN_ERROR)||errorCode.equals(ErrorCode.UNKNOWN_SSL_ERROR))) {
            throwable = throwable.getCause();
            if(throwable instanceof CertPathBuilderException) {
                errorCode = ErrorCode.PKIX_FAILED;
            }else if(throwable.getMessage() != null && throwable.getMessage().contains("No subject alternative names present")) {
                errorCode = ErrorCode.NO_SAN;
            }else if(throwable.getMessage() != null && throwable.getMessage().contains("No subject alternative")) {
                errorCode = ErrorCode.UNTRUSTED_SAN;
            }
        }
        // Only unmatched exceptions are logged with their stack trace.
        if(errorCode.equals(ErrorCode.UNKNOWN_ERROR) || errorCode.equals(ErrorCode.UNKNOWN_SSL_ERROR)){
            logger.log(Level.SEVERE, "Exception during Handshake ", ex);
        }
        return errorCode;
    }
    
    /**
     * In the case of FIPS mode handshakes, the result can be returned  in a response object.
     * To detect error, we can pass an enum value (available in the response object) to check
     * whether the exception is the same as the expected exception
     *
     * @param errorCodeToCheck
     * @param isEquals
     * @param e
     * @return boolean
     */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCodeToCheck, boolean isEquals, Exception e) {
        // isEquals true asks whether the mapped code matches; false asks whether it differs. For
        // example, with PKIX_FAILED, false and a NO_SAN mapping, the result is true. Outside FIPS
        // mode the result is always false.
        if (FIPSUtil.isFIPSModeEnabled()) {
            ErrorCode errorCode = checkForSSLHandshakeExceptionInFIPSMode(e);            
            return (isEquals == errorCode.equals(errorCodeToCheck));
        }
        return false;
    }

    /**
     * Maps each store's absolute file path to its password across all helpdesks. Each row is
     * resolved with its own HELPDESKID, and a null id goes to esm_directory.
     */
    public HashMap<String,String> getAllTrustStoresFileToPasswordMap() throws Exception {
    	HashMap<String, String> trustStoreFileToPasswordMap = new HashMap<String,String>();
    	DataObject dataObject = getCustomTrustStoreDO(null, true);
        Iterator <Row> it = dataObject.getRows("CustomTrustStore" );
    	while(it.hasNext()) {
    		Row row = it.next();
    		String fileName = row.getString("FILENAME");
    		String password = row.getString("PASSWORD");
    		Long helpdeskId = row.getLong("HELPDESKID");
    		String filePath = getInstanceSpecificDirectory(fileName, helpdeskId);
    		trustStoreFileToPasswordMap.put(filePath, password);
    	}
    	return trustStoreFileToPasswordMap;
    }

}
