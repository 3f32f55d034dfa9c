/*
 * Singleton helper for the API layer that covers key authentication, request routing, XML and JSON
 * responses, access logging, report queries, user login and file download. Key authentication
 * accepts technician, integration and mobile keys, checks status and expiry, and can then load the
 * user's credential. Routing maps a request path to a module name, then to an executor class named
 * in a properties file, and builds that class by reflection. Report queries turn XML or plain
 * input into a report designer query with columns, criteria, sort order and row range. The only
 * shared state is the static instance and a cached enabled flag, so the class can be called from
 * any request thread.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.manageengine.servicedesk.network.util.NetworkUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LDAPLoginModule;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SDPAPIUtil
{
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
    /**
     * Holds the one instance that getInstance hands out. It may be a subclass registered with
     * ServiceDeskUtil under "SDP_API_UTIL", not a plain SDPAPIUtil.
     */
    private static SDPAPIUtil sdpApiUtil = null;
    /**
     * Filled on the first isSDPAPIEnabled call and never reset, so a change to the GlobalConfig
     * row made after that call is not seen by this instance.
     */
    private Boolean isSDPAPIEnabled = null;
    /**
     * Protected so a subclass can be built by ServiceDeskUtil.getUtilClassInstance and installed
     * as the singleton.
     */
    protected SDPAPIUtil()
    {
    
    }
    /**
     * Synchronized, so concurrent first callers cannot create two instances. A lookup failure is
     * only printed, and a plain SDPAPIUtil is used whenever the registered lookup throws or
     * returns null.
     */
    public synchronized static SDPAPIUtil getInstance()
    {
        if(sdpApiUtil == null)
        {
            try
            {
                ServiceDeskUtil.getInstance(); 
                sdpApiUtil = (SDPAPIUtil) ServiceDeskUtil.getUtilClassInstance("SDP_API_UTIL",null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if(sdpApiUtil == null)
            {
                sdpApiUtil = new SDPAPIUtil();
            }
        }
        return sdpApiUtil;
    }
    
    /**
     * Reads ISAPIENABLED from the APISettings row on every call, with no caching. The result is
     * false when SDPAPIXMLUtil returns no such row.
     */
    public boolean isAPIEnabled() throws Exception
    {
        Boolean isAPIEnabled = Boolean.FALSE;
        DataObject settings = SDPAPIXMLUtil.getInstance().getAPISettings();
        Row gcRow = settings.getFirstRow("APISettings");
        if(gcRow != null)
        {
            isAPIEnabled = (Boolean) gcRow.get("ISAPIENABLED");
        }
        return isAPIEnabled;
    }
    
    /**
     * Unlike isAPIEnabled, this reads the GlobalConfig cache only once and keeps the answer in the
     * instance field.
     */
    public boolean isSDPAPIEnabled() throws Exception
    {
        if(isSDPAPIEnabled == null)
        {
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria crit = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SDPAPI", QueryConstants.EQUAL);
            Row gcRow = globalConfigDO.getRow("GlobalConfig", crit);
            String isEnabled = (String) gcRow.get("PARAMVALUE");
            // Boolean.valueOf yields true only for the text "true" in any letter case. A null
            // PARAMVALUE or any other text gives false.
            isSDPAPIEnabled = Boolean.valueOf(isEnabled).booleanValue();
        }
        return isSDPAPIEnabled;
    }
    
    public DataObject authenticateTech(String techKey) throws SDPAPIException, Exception
    {
        // Shortest overload: no request source, so getKeyInfo treats the key as a plain technician
        // key and encrypts it before the lookup.
        return authenticateTech(techKey, null ,"");
    }
    
    public DataObject authenticateTech(String techKey, String requestFrom,String operationName) throws SDPAPIException, Exception
    {
    	// A throwaway SDPAPIForm takes the authentication response key, which this caller never
    	// reads.
    	return authenticateTech(techKey,requestFrom,operationName,new SDPAPIForm());
    }
    /**
     * Checks a key and returns the DataObject holding its definition row. On each rejection it
     * sets a message key on apiForm and throws SDPAPIException. Lookup order is the technician key
     * first, then the integration key, and a mobile key when requestFrom is "sdpmobilenative".
     * Callers use the returned DataObject with getTechnicianID and loadTechCredentials.
     */
    public DataObject authenticateTech(String techKey, String requestFrom,String operationName,SDPAPIForm apiForm) throws SDPAPIException, Exception
    {
    	DataObject keyTableDO = null;
        try
        {
            // The literal text "null" is rejected like a missing key, since a request parameter
            // can carry that word.
            if(techKey == null || "".equals(techKey) || "null".equalsIgnoreCase(techKey))
            {
            	apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.invalid");
            	LOGGER.log(Level.INFO, "Technician key is null or empty. Unable to authenticate.");                
                throw new SDPAPIException("Technician key in the request is invalid. Unable to authenticate.");
            }
            // requestFrom picks the lookup. Empty or null means encrypted technician-key lookup,
            // "sdpmobilenative" means mobile auth key, and any other value means a raw
            // technician-key lookup.
            keyTableDO = getKeyInfo(techKey,requestFrom);
            if(keyTableDO == null || keyTableDO.isEmpty()){
                keyTableDO = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey); 
                // When neither table knows the key but it equals the integration key bound to this
                // thread, the failure is reported as no access to this instance rather than as an
                // unknown key.
                if((keyTableDO == null || keyTableDO.isEmpty()) && MDHThreadLocal.getIntegrationKey() !=null && techKey.equals(MDHThreadLocal.getIntegrationKey())){
                    LOGGER.log(Level.INFO, "=======================================================");
                    LOGGER.log(Level.INFO, "Unauthorized to access this service desk instance ::: "+ MDHThreadLocal.getHelpdesk());
                    LOGGER.log(Level.INFO, "=======================================================");
                    throw new SDPAPIException("Unauthorized to access this service desk instance.");
                }
            }
            if(keyTableDO == null || keyTableDO.isEmpty())
            {
            	apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.notfound");	
                LOGGER.log(Level.INFO, "Key not present for technician - auth fail - return false");
                throw new SDPAPIException("API key received is not associated to any technician. Authentication failed.");
            }
            // Mobile keys return here without the status and expiry checks below.
            if("sdpmobilenative".equals(requestFrom))
            {
            	return keyTableDO;
            }
            try
            {
                boolean isIntegrationKey=false;
                Row rowObj = null;
                String keyStatus = null;
                String techKeyInDO = null;
                Long validity = null;
                // The table in the result decides the row layout. When neither table is present,
                // keyStatus stays null and the key is rejected as inactive below.
                if(keyTableDO.containsTable("TechnicianKeyDefinition"))
                {
                    rowObj = keyTableDO.getFirstRow("TechnicianKeyDefinition");
                    keyStatus = (String) rowObj.get("STATUS");
                    techKeyInDO = (String) rowObj.get("TECHNICIANKEY");
                    validity = (Long) rowObj.getLong("VALIDITY");
                }
                else
                if(keyTableDO.containsTable("IntegrationKeyDefinition"))
                {                       
                    rowObj = keyTableDO.getFirstRow("IntegrationKeyDefinition");
                    keyStatus = rowObj.getString("STATUS");
                    techKeyInDO = rowObj.getString("INTEGRATIONKEY");
                    validity = rowObj.getLong("VALIDITY");
                    isIntegrationKey=true;
                }
                
                // The status must be "active" in any letter case; every other value, including
                // null, is refused.
                if(!"active".equalsIgnoreCase(keyStatus))
                {
                	apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.inactive");
                    LOGGER.log(Level.INFO, "Key received is not active. Cannot perform operation");                                                                           
                    throw new SDPAPIException("Key received in the request is not active. Cannot perform operation.");
                }
                // VALIDITY is an epoch time in milliseconds, and -1 means it never expires. 0
                // counts as never expiring only for integration keys. For example, a technician
                // key with validity 0 gives 0 <= now, 0 != -1 and !false, so it is expired. An
                // integration key with 0 fails the last test and passes.
                if(validity <= System.currentTimeMillis() && validity != -1 && (!isIntegrationKey || validity!=0))
                {
                	apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.expired");
                    if(!isIntegrationKey)
                    {
                    // Only technician keys are written back as expired, so later requests see the
                    // stored status. Expired integration keys are refused each time without any
                    // update.
                    updateKeyStatus("expired",keyTableDO);
                    }
                    throw new SDPAPIException("Key received in the request is expired. Cannot use the key for further API requests.");
                }
                return keyTableDO;
            }
            catch(DataAccessException e)
            {
                LOGGER.log(Level.SEVERE, "Exception when trying to get tech info from DO - "+e.getMessage(), e);
                throw e;
            }
            catch(Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception when trying to get tech info from DO or when updating tech key info - "+ex.getMessage(), ex);
                throw ex;
            }
        }
        catch(SDPAPIException sdpapie)
        {
            // SDPAPIException is rethrown unchanged so callers keep the message. Other exceptions
            // also go out as they are, after the inner handler logged them.
            throw sdpapie;
        }
        catch(Exception exp)
        {
            throw exp;
        }
    }
    
    /**
     * Same checks as the four-argument form, but with numeric codes: 3007 empty key, 3009 not
     * found, 3015 inactive, 3008 expired. It always uses the encrypted technician-key lookup, so
     * there is no mobile path and no early return.
     */
    public DataObject authenticateTech(String techKey, String operationName) throws SDPAPIException
    {
        DataObject keyTableDO = null;
        try
        {
            if(techKey == null || "".equals(techKey) || "null".equalsIgnoreCase(techKey))
            {
                LOGGER.log(Level.INFO, "Technician key is null or empty. Unable to authenticate.");                
                throw new SDPAPIException("Technician key is null or empty. Unable to authenticate.", 3007);
            }
            keyTableDO = getKeyInfo(techKey);
            if(keyTableDO == null || keyTableDO.isEmpty()){
                keyTableDO = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey); 
                if((keyTableDO == null || keyTableDO.isEmpty()) && MDHThreadLocal.getIntegrationKey() !=null && techKey.equals(MDHThreadLocal.getIntegrationKey())){
                    LOGGER.log(Level.INFO, "=======================================================");
                    LOGGER.log(Level.INFO, "Unauthorized to access this service desk instance ::: "+ MDHThreadLocal.getHelpdesk());
                    LOGGER.log(Level.INFO, "=======================================================");
                    throw new SDPAPIException("Unauthorized to access this service desk instance.");
                }
            }
            if(keyTableDO == null || keyTableDO.isEmpty())
            {
                LOGGER.log(Level.INFO, "Key not present for technician - auth fail - return false");
                throw new SDPAPIException("Invalid key or key not found.", 3009);
            }
            try
            {
                boolean isIntegrationKey=false;
                Row rowObj = null;
                String keyStatus = null;
                String techKeyInDO = null;
                Long validity = null;
                if(keyTableDO.containsTable("TechnicianKeyDefinition"))
                {
                    rowObj = keyTableDO.getFirstRow("TechnicianKeyDefinition");
                    keyStatus = (String) rowObj.get("STATUS");
                    techKeyInDO = (String) rowObj.get("TECHNICIANKEY");
                    validity = (Long) rowObj.getLong("VALIDITY");
                }
                else
                if(keyTableDO.containsTable("IntegrationKeyDefinition"))
                {                       
                    rowObj = keyTableDO.getFirstRow("IntegrationKeyDefinition");
                    keyStatus = rowObj.getString("STATUS");
                    techKeyInDO = rowObj.getString("INTEGRATIONKEY");
                    validity = rowObj.getLong("VALIDITY");
                    isIntegrationKey=true;
                }
                
                if(!"active".equalsIgnoreCase(keyStatus))
                {
                    LOGGER.log(Level.INFO, "Key received is not active. Cannot perform operation");                                                                           
                    throw new SDPAPIException("API Access is disabled for the technician, please enable API access for this technician from Admin/API/API Users", 3015);
                }
                if(validity <= System.currentTimeMillis() && validity != -1 && (!isIntegrationKey || validity!=0))
                {
                    if(!isIntegrationKey)
                    {
                    updateKeyStatus("expired",keyTableDO);
                    }
                    throw new SDPAPIException("API key is not active.", 3008);
                }
                return keyTableDO;
            }
            catch(DataAccessException e)
            {
                LOGGER.log(Level.SEVERE, "Exception when trying to get tech info from DO - "+e.getMessage(), e);
                throw e;
            }
            catch(Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception when trying to get tech info from DO or when updating tech key info - "+ex.getMessage(), ex);
                throw ex;
            }
        }
        catch(SDPAPIException sdpapie)
        {
            throw sdpapie;
        }
        catch(Exception exp)
        {
            // Any other exception is turned into SDPAPIException code 3001 with the original
            // message, so this overload throws only SDPAPIException.
            throw new SDPAPIException(exp.getMessage(), 3001);
        }
    }
    
    
    /**
     * Builds a one-entry STATUS map and hands it with the key DataObject to TechnicianKeyUtil,
     * which persists the change.
     */
    private void updateKeyStatus(String status, DataObject keyTableDO) throws Exception
    {
        java.util.Hashtable<String,String> updateHash = new java.util.Hashtable<String, String>();
        updateHash.put("STATUS",status);
        TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateHash, keyTableDO);
    }
    
    private DataObject getKeyInfo(String techKey) throws Exception
    {
        return getKeyInfo(techKey,"");
    }
    
    /**
     * The empty-source path encrypts the key first because stored technician keys are looked up by
     * their encrypted form. The other non-mobile sources pass the key as received. Mobile failures
     * of any kind are rewrapped as SDPAPIException, keeping only the message.
     */
    private DataObject getKeyInfo(String techKey, String requestFrom) throws Exception
    {
        if(requestFrom == null || requestFrom.equals(""))
        {
            String encryptedKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKey);
            return TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(encryptedKey);
        }
        else
        {
         if ("sdpmobilenative".equals(requestFrom))
            {
                try {
                    return MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(techKey);
                } catch (Exception e) {
                         throw new SDPAPIException(e.getMessage());
                }
            }
        	return TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(techKey);
        }
    }
    
    /**
     * Builds the account credential from the AaaLogin name and domain in keyDO and adds the user's
     * roles. It then sets it through AuthUtil.setUserCredential, so later code on this path runs
     * as that user. It must follow a successful authenticateTech, whose DataObject carries the
     * AaaLogin rows.
     */
    public Credential loadTechCredentials(DataObject keyDO) throws Exception
    {
        String loginName = (String) keyDO.getFirstValue("AaaLogin", "NAME");
        String domainName = (String) keyDO.getFirstValue("AaaLogin", "DOMAINNAME");
        // Accounts without a domain are stored under the domain name "-", so null is mapped to
        // that before the account lookup.
        if(domainName == null)  domainName = "-";
        String serviceName = "AdventNetServiceDesk";
        String hostName= "localhost";
        Properties authdetails = new Properties();
        WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(loginName, serviceName, domainName));
        wcr.setHostName(hostName);
        MDHUsers.getInstance().addRolesForUser(wcr);
        Credential c = AuthUtil.transform(wcr);
        AuthUtil.setUserCredential(c);
        return c;
    }
    
    /**
     * Returns the first path segment. The first character is dropped as the leading slash, and the
     * rest is cut at the next slash. For example, "/request/42/notes" gives "request" and "/cmdb"
     * gives "cmdb". A null, empty or "/" path gives "".
     */
    public String getModuleFromPath(String reqPath)
    {
        String module = "";
        if(reqPath != null && !reqPath.equals(""))
        {
            reqPath = reqPath.substring(1);
            if(reqPath.indexOf("/")!= -1)
            {
                module = reqPath.substring(0,reqPath.indexOf("/"));
            }
            else
            {
                module = reqPath;
            }
        }
        return module;
    }
    
    public String getModuleClassName(String module)
    {
        // Looks the module up in the default executor file. The result is null when the module has
        // no entry.
        Map moduleExecutorsMap = getModuleClassNamesMap(module,"SDPAPIModuleExecutors.properties");
        return (String) moduleExecutorsMap.get(module);
    }
    
    /**
     * The map is cached per file name under "MODULE_CLASS_NAMES", so each properties file is read
     * once until the cache is cleared. module only appears in the log message. A failed load
     * returns an empty map, which is cached like any other.
     */
    public Map getModuleClassNamesMap(String module, String fileName)
    {
        Map moduleClassNamesMap = (Map) CacheUtil.getFromCache("MODULE_CLASS_NAMES", fileName, null,true);
        try
        {
            if(moduleClassNamesMap == null)
            {
                moduleClassNamesMap = getModuleClassNames(module,fileName);
                CacheUtil.addToCache("MODULE_CLASS_NAMES",fileName,moduleClassNamesMap,null);
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception when trying to get module class name for module: "+module+" from Cache ", ex);
        }
        return moduleClassNamesMap;
    }
    
    
    /**
     * Reads conf/<fileName> under the product root, using the default executor file when fileName
     * is null. Loading the edition file into the same Properties replaces the values of keys
     * present in both files. Keys found only in the base file stay.
     */
    private Map getModuleClassNames(String module, String fileName)
    {
        Map returnMap = new HashMap();
        FileInputStream fipStream = null;
        Properties moduleExecutorProps = null;
        try
        {
            if(fileName == null)
            {
                fileName = "SDPAPIModuleExecutors.properties";            
            }
            fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir()+"conf"+File.separator+fileName);
            moduleExecutorProps = new Properties();
            moduleExecutorProps.load(fipStream);
            // Under the MSP or SCP licence the edition's executors (<file>-msp.properties) take the
            // place of the help desk's.
            File editionFile = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + fileName.replace(".properties", "-msp.properties"));
            if (ServiceDeskUtil.isMSPOrSCP() && editionFile.exists()) {
                try (FileInputStream editionStream = new FileInputStream(editionFile)) {
                    moduleExecutorProps.load(editionStream);
                }
            }
        }
        catch(Exception e)
        {
            // Any read failure, such as a missing base file, gives an empty map. The finally block
            // still closes the base stream.
            return returnMap;
        }
        finally
        {
            if(fipStream != null)
            {
                try
                {
                    fipStream.close();
                }
                catch(Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "Exception when trying to close file input stream when getting module class name for - "+module, ex);
                }
            }
        }
        // stringPropertyNames copies the entries into a plain HashMap, so the cached map does not
        // depend on the Properties object.
        Set<String> moduleNames = moduleExecutorProps.stringPropertyNames();
        for (String name : moduleNames)
        {
        	returnMap.put(name, moduleExecutorProps.getProperty(name));
        }
        
        return returnMap;
    }
    
    /**
     * reqPath must not be null. StringTokenizer skips empty segments, so doubled slashes give no
     * empty tokens. The first token, the module, is dropped. For example, "/request/42/notes"
     * gives [42, notes].
     */
    public ArrayList<String> getURLTokenList(String reqPath)
    {
        ArrayList<String> urlTokenList = new ArrayList<String>();
        StringTokenizer token = new StringTokenizer(reqPath,"/");
        if(token.hasMoreTokens())       token.nextToken();//To Skip the first element               
        while(token.hasMoreTokens())
        {
            urlTokenList.add(token.nextToken());
        }
        return urlTokenList;
    }
    
    /**
     * Returns null, not an exception, for null, empty or "null" input. Parse failures are logged
     * and rethrown to the caller.
     */
    public Document getXMLDoc(String xmlStr) throws Exception
    {
        Document xmlDoc = null;
        try
        {
            if(xmlStr != null && !"".equals(xmlStr) && !"null".equalsIgnoreCase(xmlStr))
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Element-content whitespace and comments are left out of the DOM so callers
                // reading child nodes see only elements and text.
                factory.setIgnoringElementContentWhitespace(true);
                factory.setIgnoringComments(true);
                // The builder comes from VulnerabilityUtil, which configures the factory before
                // creating it, rather than from factory.newDocumentBuilder().
                DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
                InputSource inputSrc = new InputSource(new StringReader(xmlStr));
                inputSrc.setEncoding("UTF-8");
                xmlDoc = docBuilder.parse(inputSrc);
            }
            else
            {
                LOGGER.log(Level.INFO, "No xml string data to construct xml document");                                
            }
            return xmlDoc;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception when parsing input xml string data to construct xml document", e);            
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * An identity transform with indentation turned on serialises the whole DOM, declaration
     * included, into a String.
     */
    public String getDocumentAsString(Document doc) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("indent","yes");
        StreamResult res = new StreamResult(new StringWriter());
        transformer.transform(new DOMSource(doc),res);
        return res.getWriter().toString();
    }
    
    /**
     * Reads USER_ID from the AaaLogin row of a key DataObject. Any failure, such as no AaaLogin
     * table, gives -1 instead of an exception.
     */
    public Long getTechnicianID(DataObject keyDO)
    {
        try
        {
            return (Long) keyDO.getFirstValue("AaaLogin", "USER_ID");
        }
        catch(Exception e)
        {
            return Long.valueOf("-1");
        }
    }
    
    /**
     * Logs the full stack trace, then sends only the exception's message in the coded error
     * response.
     */
    public void sendXMLErrorResponse(String status,Exception ex,String operationName, HttpServletResponse response, String format, int errorCode, Long technicianID) throws Exception
    {
        LOGGER.log(Level.SEVERE,"Exception when performing operation - "+operationName, ex);                                
        sendXMLErrorResponse(status,ex.getMessage(),operationName,response,format, errorCode, technicianID);
    }
    
	/**
	 * Writes an ErrorLog row only when ENABLEAPILOGS is on in APISettings. MESSAGE holds the DNS
	 * name of the caller's address, TYPE the text "200" and OWNERID the technician.
	 */
	public void addSuccessAccessLog(HttpServletRequest request,String operationName, Long technicianID) throws Exception{
		DataObject settings = SDPAPIXMLUtil.getInstance().getAPISettings();
		Boolean isAPILogEnabled = (Boolean) settings.getFirstRow("APISettings").get("ENABLEAPILOGS");
                NetworkUtil networkUtil = new NetworkUtil();
		if(isAPILogEnabled){
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("ErrorLog");
			row.set("MESSAGE", networkUtil.getDNSName(request.getRemoteAddr()));
			row.set("ACTION",operationName);
			String probCause = request.getRequestURI();
			// Everything from "userkey=" onwards is replaced by "userkey=..." so the key is not
			// stored. For example, "/api/x/userkey=K1" becomes "/api/x/userkey=...". A match at
			// index 0 or 1 is not masked.
			if(probCause.indexOf("userkey=") > 1){
				probCause = probCause.substring(0, probCause.indexOf("userkey="));
				probCause = probCause + "userkey=...";
			}
			// Requests whose technician is unknown are logged under owner id 1.
			if(technicianID == null){
			  technicianID = 1L;
			}
			row.set("PROBABLECAUSE", probCause);
			row.set("TYPE", "200");
			row.set("OWNERID", technicianID);
			row.set("ERRORMODULE", "Operation");
			row.set("OCCURREDTIME", System.currentTimeMillis());
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		}
	}
    
	/**
	 * Same as the success log, except that TYPE gets the numeric error code instead of "200".
	 */
	public void addFailureAccessLog(HttpServletRequest request,String operationName, Long technicianID, int errorCode) throws Exception{
 		DataObject settings = SDPAPIXMLUtil.getInstance().getAPISettings();
 		Boolean isAPILogEnabled = (Boolean) settings.getFirstRow("APISettings").get("ENABLEAPILOGS");
 		NetworkUtil networkUtil = new NetworkUtil();
 		if(isAPILogEnabled){
 			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
 			Row row = new Row("ErrorLog");
 			row.set("MESSAGE", networkUtil.getDNSName(request.getRemoteAddr()));
 			row.set("ACTION",operationName);
 			String probCause = request.getRequestURI();
 			if(probCause.indexOf("userkey=") > 1){
 				probCause = probCause.substring(0, probCause.indexOf("userkey="));
 				probCause = probCause + "userkey=...";
 			}
 			if(technicianID == null){
  			  technicianID = 1L;
 			}
 			row.set("PROBABLECAUSE", probCause);
 			row.set("OWNERID", technicianID);
 			row.set("TYPE", errorCode);
 			row.set("ERRORMODULE", "Operation");
 			row.set("OCCURREDTIME", System.currentTimeMillis());
 			dObj.addRow(row);
 			ResourcesUtil.getInstance().add(dObj);
 		}
 	}
    
    
    /**
     * Builds the result with the error code and technician id through SDPAPIXMLUtil and wraps it
     * in an operation element. It goes through writeCMDBOutputResponse, so a JSON format converts
     * the XML into JSON.
     */
    public void sendXMLErrorResponse(String status,String message,String operationName, HttpServletResponse response, String format, int errorCode, Long technicianID) throws Exception
    {
        LOGGER.log(Level.SEVERE,"Sending response - status - "+status+" - message - "+message+" for operation - "+operationName);
        String resultElement = SDPAPIXMLUtil.getInstance().getResultElement(status, message, errorCode, technicianID);
        String outputElement = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement,operationName);
        writeCMDBOutputResponse(outputElement,response,format,"");
        
    }
    
    
    
    /**
     * Logs the stack trace and answers with the exception message, with no error code and always
     * as XML.
     */
    public void sendXMLErrorResponse(String status,Exception ex,String operationName, HttpServletResponse response) throws Exception
    {
        LOGGER.log(Level.SEVERE,"Exception when performing operation - "+operationName, ex);                                
        sendXMLErrorResponse(status,ex.getMessage(),operationName,response);
    }
    
    /**
     * No separate error path: an error is just a response whose status and message the caller has
     * set.
     */
    public void sendXMLErrorResponse(String status,String message,String operationName, HttpServletResponse response) throws Exception
    {        
        sendXMLResponse(status,message,operationName,response);
    }
    
    /**
     * Uses this class's getResultElement, which XML-encodes the message, and always writes the XML
     * content type.
     */
    public void sendXMLResponse(String status,String message,String operationName, HttpServletResponse response) throws Exception
    {
        LOGGER.log(Level.SEVERE,"Sending response - status - "+status+" - message - "+message+" for operation - "+operationName);                                            
        String resultElement = getInstance().getResultElement(status, message);
        String outputElement = SDPAPIXMLUtil.getInstance().wrapOperationElement(resultElement,operationName);
        writeOutputResponse(outputElement,response);
        
    }
    
    /**
     * The operation name is placed in the attribute as given. The full response is logged at INFO
     * each time.
     */
    public String wrapOperationElement(String element, String operationName)
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<operation name=\""+operationName+"\">");
        buff.append(element);
        buff.append("</operation>");   
        LOGGER.log(Level.INFO,"XML Response for operation - "+operationName+" : "+buff.toString());                                            
        return buff.toString();
    }
    
    /**
     * Only the message is XML-encoded; status goes in as given. When encoding throws, a fixed
     * generic message replaces the real one.
     */
    public String getResultElement(String status, String message)
    {
        StringBuffer buff = new StringBuffer();
        try
        {
        	message = XSSEncoder.getInstance().encodeXML(message);
        }
        catch(Exception e)
        {
        	message = "Some unexpected exception occurred while performing the operation.";
        	e.printStackTrace();
        }
        buff.append("<result>");
        buff.append("<status>"+status+"</status>");
        buff.append("<message>"+message+"</message>");
        buff.append("</result>");  
        return buff.toString();
    }
    
    public void writeOutputResponse(String output,HttpServletResponse response) throws Exception
    {
        writeOutputResponse(output,response,"xml","");
    }

    /**
     * Both format branches print the string unchanged; only the Content-Type header differs.
     * Closing the writer ends the response body, so nothing can be added after this call.
     */
    public void writeOutputResponse(String output,HttpServletResponse response, String format, String requestFrom) throws Exception
    {
	if ("json".equalsIgnoreCase(format))
	 {
	    response.setHeader("Content-Type", "application/json;charset=UTF-8");
	 }
         else
         {
             response.setHeader("Content-Type", "text/xml;charset=UTF-8");
         }
	 response.setCharacterEncoding("UTF-8");
	 PrintWriter pout = response.getWriter();
	 if ("json".equalsIgnoreCase(format))
	  {
		pout.print(output);
	  }
	  else
	  {
              pout.print(output);
	  }
	 pout.close();
    }

    public void writeOutputResponse(Document xmlOutputDoc,HttpServletResponse response) throws Exception
    {
        writeOutputResponse(xmlOutputDoc,response,"xml");
    }
    /**
     * For JSON the XML string is parsed again and converted by SDPAPIJSONUtil, so output must be
     * well-formed XML. An empty string gives a null document to the converter.
     */
    public void writeCMDBOutputResponse(String output,HttpServletResponse response, String format, String requestFrom) throws Exception
    {
	if ("json".equalsIgnoreCase(format))
	 {
	    response.setHeader("Content-Type", "application/json;charset=UTF-8");
	}
         else
         {
             response.setHeader("Content-Type", "text/xml;charset=UTF-8");
         }
	 response.setCharacterEncoding("UTF-8");
	 PrintWriter pout = response.getWriter();
	 if ("json".equalsIgnoreCase(format))
	  {
            Document xmlOuputDoc = getXMLDoc(output);
            JSONObject json = SDPAPIJSONUtil.getInstance().getDocumentAsString(xmlOuputDoc);
            pout.print(json.toString());
	  }
	  else
	  {
              pout.print(output);
	  }
	 pout.close();
    }
    
    /**
     * Takes a DOM directly. JSON output comes from SDPAPIJSONUtil, and XML output from
     * SDPAPIXMLUtil's serialiser.
     */
    public void writeCMDBOutputResponse(Document xmlOutputDoc,HttpServletResponse response, String format) throws Exception
    {
	if ("json".equalsIgnoreCase(format))
	 {
	    response.setHeader("Content-Type", "application/json;charset=UTF-8");
	}
         else
         {
             response.setHeader("Content-Type", "text/xml;charset=UTF-8");
         }
	 response.setCharacterEncoding("UTF-8");
	 PrintWriter pout = response.getWriter();
	 if ("json".equalsIgnoreCase(format))
	  {
            JSONObject json = SDPAPIJSONUtil.getInstance().getDocumentAsString(xmlOutputDoc);
            pout.print(json.toString());
	  }
	  else
	  {
		String formattedOutput = SDPAPIXMLUtil.getInstance().getDocumentAsString(xmlOutputDoc);
	      pout.write(formattedOutput);
	  }
	 pout.close();
    }
    
    /**
     * The XML branch serialises the DOM through SDPAPIXMLUtil before writing.
     */
    public void writeOutputResponse(Document xmlOutputDoc,HttpServletResponse response,String format) throws Exception
    {
	if ("json".equalsIgnoreCase(format))
	 {
	    response.setHeader("Content-Type", "application/json;charset=UTF-8");
	 }
         else
         {
             response.setHeader("Content-Type", "text/xml;charset=UTF-8");
         }
	 response.setCharacterEncoding("UTF-8");
	 PrintWriter pout = response.getWriter();
	 if ("json".equalsIgnoreCase(format))
	  {
		pout.print(xmlOutputDoc);
	  }
	  else
	  {
               String formattedOutput = SDPAPIXMLUtil.getInstance().getDocumentAsString(xmlOutputDoc);
		 pout.write(formattedOutput);
	  }
	 pout.close();
    }
    
    /**
     * The element and type are inserted as given; callers must encode any text they pass in.
     */
    public String wrapDetailsElement(String element)
    {
        return "<Details>"+element+"</Details>";
    }

    public String wrapDetailsElement(String element, String type)
    {
        return "<Details type=\""+type+"\">"+element+"</Details>";
    }
    
    public String wrapRecordElement(String element)
    {
        return "<record>"+element+"</record>";
    }
    
    /**
     * The URI attribute is set as given, for example by getURIElement.
     */
    public String wrapRecordElement(String element, String uri)
    {
        return "<record URI=\""+uri+"\">"+element+"</record>";
    }
    
    /**
     * Each key is lowercased, then XML-encoded with its value. "NEW" builds parameter elements
     * through SDPAPIXMLUtil and "OLD" builds <key>value</key>. Any other xmlType emits nothing, so
     * the result is empty. Output follows the Properties enumeration order, not insertion order.
     */
    public String convertToElements(Properties data,String xmlType) throws Exception    
    {
        StringBuffer buff = new StringBuffer();
        Enumeration<Object> dataEnum = data.keys();
        while(dataEnum.hasMoreElements())
        {
            String key = (String) dataEnum.nextElement();
            String value = data.getProperty(key);
            key = XSSEncoder.getInstance().encodeXML(key.toLowerCase());
            value = XSSEncoder.getInstance().encodeXML(value);
            if(xmlType.equals("NEW"))
            {
            SDPAPIXMLUtil.getInstance().appendParameterElement(key, value, buff);
            }
            else if(xmlType.equals("OLD"))
            {           
            buff.append("<"+key+">"+value+"</"+key+">");
        }
        }
        return buff.toString();
    }
    /*
     * Converts the entries of a hashtable into elements; keys and values of
     * any type are turned into strings first.
     */ 
    public String convertToElements(Hashtable data,String xmlType) throws Exception    
    {
        // Keys and values are turned into text with String.valueOf, so numbers and other objects
        // give their toString form. The output follows the Hashtable's enumeration order.
        StringBuffer buff = new StringBuffer();
        Enumeration<Object> dataEnum = data.keys();
        while(dataEnum.hasMoreElements())
        {
            Object rawKey = dataEnum.nextElement();
            Object rawValue = data.get(rawKey);
            String key = String.valueOf(rawKey);
            String value = String.valueOf(rawValue);
            key = XSSEncoder.getInstance().encodeXML(key.toLowerCase());
            value = XSSEncoder.getInstance().encodeXML(value);
            if(xmlType.equals("NEW"))
            {
            SDPAPIXMLUtil.getInstance().appendParameterElement(key, value, buff);
            }
            else if(xmlType.equals("OLD"))
            {           
            buff.append("<"+key+">"+value+"</"+key+">");
        }
        }
        return buff.toString();
    }
    
    /**
     * Each entry's key becomes the id, and its value must be a Hashtable with username, dept and
     * site. A missing inner entry becomes the text "null" through String.valueOf. Every field is
     * XML-encoded.
     */
    public String requesterToElements(Hashtable data) throws Exception
    {
        StringBuffer buff = new StringBuffer();
        
        buff.append("<Requesters>");        
        Iterator i = data.keySet().iterator();
        while(i.hasNext())
        {
            Object key = i.next();
            Hashtable value = (Hashtable) data.get(key);
            buff.append("<Requester>");
            buff.append("<id>"+XSSEncoder.getInstance().encodeXML(String.valueOf(key))+"</id>");
            buff.append("<name>"+XSSEncoder.getInstance().encodeXML(String.valueOf((String) value.get("username")))+"</name>");
            buff.append("<dept>"+XSSEncoder.getInstance().encodeXML(String.valueOf((String) value.get("dept")))+"</dept>");
            buff.append("<site>"+XSSEncoder.getInstance().encodeXML(String.valueOf((String) value.get("site")))+"</site>");
            buff.append("</Requester>");
        }
        buff.append("</Requesters>");        

        return buff.toString();
    }
    
    public String convertToElements(LinkedHashMap data,String xmlType) throws Exception    
    {
        // Forwards with a null technician id to appendParameterElement.
        return convertToElements(data, xmlType,null);
    }
    /**
     * Keeps the LinkedHashMap insertion order. Only scalar values have their key lowercased and
     * encoded. An ArrayList value goes to the list overload of appendParameterElement with its key
     * unchanged. A null value or empty list gives an empty string value. "OLD" output ignores list
     * contents.
     */
    public String convertToElements(LinkedHashMap data,String xmlType, Long techID) throws Exception    
    {
        StringBuffer buff = new StringBuffer();
        Iterator i = data.keySet().iterator();
        while(i.hasNext())
        {
            String key = (String) i.next();
            Object value = data.get(key);
            String valueStr="";
            ArrayList valsList=new ArrayList();
            if(value != null )
            {
                if(value instanceof ArrayList){
                    valsList = (ArrayList)value;
                }else{
                    valueStr=String.valueOf(value);
                    key = XSSEncoder.getInstance().encodeXML(key.toLowerCase());
                    valueStr = XSSEncoder.getInstance().encodeXML(valueStr);
                }
            }
            if(xmlType.equals("NEW"))
            {
                if(valsList!=null && !valsList.isEmpty()){
                    SDPAPIXMLUtil.getInstance().appendParameterElement(key, valsList, buff,techID);
                }else{
                    SDPAPIXMLUtil.getInstance().appendParameterElement(key, valueStr, buff,techID);
                }
            }
            else if(xmlType.equals("OLD"))
            {           
                buff.append("<"+key+">"+valueStr+"</"+key+">");
            }
        }
        return buff.toString();
    }
    
    /**
     * Creates a new executor per call by reflection. The class must have a public (String, Long)
     * constructor taking the operation name and technician id, and must implement
     * SDPAPIModuleExecutor. Otherwise lookup, construction or the cast throws.
     */
    public SDPAPIModuleExecutor getModuleExecutor(String moduleClassName,String operationName,Long technicianID) throws Exception
    {
        Class execClass = Class.forName(moduleClassName);
        Class[] constructorArgsType = {String.class, Long.class};
        Constructor classConstructor = execClass.getConstructor(constructorArgsType);
        Object constructorArgs[] = {operationName, technicianID};
        SDPAPIModuleExecutor moduleExecutor = (SDPAPIModuleExecutor) classConstructor.newInstance(constructorArgs);    
        return moduleExecutor;
    }    
    
    /**
     * Logs at the level given, then always throws code 3001, so callers can use it as the last
     * statement of a failing branch.
     */
    public void logAndThrowAPIException(Level logLevel,String message) throws SDPAPIException
    {
        LOGGER.log(logLevel, message);                        
        throw new SDPAPIException(message,3001);
    }
    
    public void logAndThrowAPIException(Level logLevel, String message, Exception e) throws SDPAPIException
    {
        LOGGER.log(logLevel, message, e);                        
        // The cause's message is appended after " - ", and the cause itself is only logged.
        throw new SDPAPIException(message+" - "+e.getMessage(),3001);
    }
    
    /**
     * A null module name gives -1 without a query. Otherwise MODULE_ID comes from the first
     * Report_Modules row matching MODULE_NAME.
     */
    public Long getModuleID(String moduleName) throws Exception
    {
        Long moduleId = -1l;
        if (moduleName != null){
            return (Long)DataAccessUtil.getInstance().get("Report_Modules", 
                                                              new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL, false))
                                                        .getFirstRow("Report_Modules").get("MODULE_ID");
	}
        return moduleId;
    }

    /**
     * Returns COLUMN_ID to DATA_TYPE pairs in report column order, and the insertion order is what
     * getSelectQuery relies on. Column names from the caller are matched against localized display
     * names. Columns that are hidden and have no API display name are never returned.
     */
    public HashMap getReturnColumnAndType(Long moduleId, ArrayList returnColumnList, Locale locale) throws Exception
    {
        HashMap<Long, Long> columns = new LinkedHashMap<Long, Long>();
        DataObject dObj = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
        Iterator it = dObj.getRows("ReportColumnDetails", (Criteria)null);
        Row row = null;
        String displayName = null;
        APIResourceBundle bnd = new APIResourceBundle(locale);
        // An empty list means the caller named no columns, so the DEFAULT_RETURN_COLUMNS limit
        // applies.
        boolean isEmptySet = returnColumnList.size()==0;

        Integer defReturnColumnSize = (Integer)SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("DEFAULT_RETURN_COLUMNS");
        int i=0;
        boolean fetchAllColumns = false;
        // A negative DEFAULT_RETURN_COLUMNS returns all visible columns, but only when no list is
        // given. A non-empty list replaces this with the check for "*".
        if(defReturnColumnSize < 0) {
            fetchAllColumns = true;  
        }
        
        if(!isEmptySet){
            fetchAllColumns = returnColumnList.contains("*");
        }
        ArrayList multiValueColumns = new ArrayList();
        while(it.hasNext())
        {
            row = (Row)it.next();
            displayName = row.get("DISPLAY_NAME").toString();
            try{
					// Display names are resource keys. A key the bundle cannot resolve keeps its
					// raw name.
					displayName = bnd.getString(displayName).trim();
				}catch(Exception e){}
            if(fetchAllColumns){
                if(!(((Boolean)row.get("DISPLAY_STATUS"))) && (row.get("APIDISPLAY_NAME") == null)){   /*Excluding columns that are not displayed.*/
                    continue;
                }
                columns.put((Long)row.get("COLUMN_ID"), (Long)row.get("DATA_TYPE"));
                continue;
            } 
            // The name is re-decoded from its platform-default bytes as UTF-8 before the list
            // lookup, so non-ASCII names compare in that form.
            if((isEmptySet || returnColumnList.contains(new String(displayName.getBytes(),"UTF-8")))){
                if(!(((Boolean)row.get("DISPLAY_STATUS"))) && (row.get("APIDISPLAY_NAME") == null)){ /*Excluding columns that are not displayed.*/
                    continue;
                }
                // Columns that share an APIDISPLAY_NAME count once toward the limit. With a limit
                // of 2 and rows A (no API name), B and C (both "x") and D, the counts are 1, 2, 2
                // and 3. That returns A, B and C and stops at D.
                if(row.get("APIDISPLAY_NAME") == null){
                    i++;
                }else{
                    if(!multiValueColumns.contains((String)row.get("APIDISPLAY_NAME"))){
                        i++;
                        multiValueColumns.add((String)row.get("APIDISPLAY_NAME"));
                    }
                }
                // The limit stops the loop only when no list was given; named columns are all
                // returned.
                if((i > defReturnColumnSize) && isEmptySet){
                    break;
                    }
                columns.put((Long)row.get("COLUMN_ID"), (Long)row.get("DATA_TYPE"));
            }
        }
        return columns;
    }
    /**
     * Returns matching visible column ids, or null when none match. With no list and
     * DEFAULT_RETURN_COLUMNS not -1, the array is exactly that long and is cut there. With a limit
     * of 5 and three matches the result is [a, b, c, null, null]. Otherwise it is sized to the
     * matches.
     */
    public Long[] getReturnColumnIDs(Long moduleId, ArrayList returnColumnList, Locale locale) throws Exception
    {
        ArrayList<Long> columns = new ArrayList<Long>();
        DataObject dObj = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
        Iterator it = dObj.getRows("ReportColumnDetails", (Criteria)null);
        Row row = null;
        String displayName = null;
        APIResourceBundle bnd = new APIResourceBundle(locale);
        
        boolean isEmptySet = returnColumnList.size()==0;
        
        while(it.hasNext())
        {
            row = (Row)it.next();
            displayName = row.get("DISPLAY_NAME").toString();
            try{
					displayName = bnd.getString(displayName).trim();
				}catch(Exception e){}
            if((isEmptySet || returnColumnList.contains(new String(displayName.getBytes(),"UTF-8")))){
                if(!(((Boolean)row.get("DISPLAY_STATUS"))) && (row.get("APIDISPLAY_NAME") == null)){ /*Excluding columns that are not displayed.*/
                    continue;
                }
                columns.add((Long)row.get("COLUMN_ID"));
            }
        }
        
        Long[] list = null;
        if(columns.size()>0){
            Integer defReturnColumnSize = (Integer)SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("DEFAULT_RETURN_COLUMNS");
            if(defReturnColumnSize!=-1 && isEmptySet){
                   list = new Long[defReturnColumnSize];
            }else{
                list = new Long[columns.size()];
            }
            int i=0;
            Iterator iterator= columns.iterator();
            while(iterator.hasNext()){
                java.lang.Long column = (Long)iterator.next();
                list[i++]=column;
                if((i==defReturnColumnSize) && isEmptySet){
                    break;
                }
            }
        }
        return list;
    }
    
    /**
     * Sort field names are resolved through getReturnColumnIDs, so the ids come out in report
     * column order, not in the order of the sort list. The list is cleared and reused to hold the
     * ids.
     */
    private ArrayList getOrderByColumnIDs(Long moduleId, ArrayList<XmlSortColumn> sortColumns, Locale locale) throws Exception
    {
        ArrayList list = new ArrayList();
        for (XmlSortColumn obj : sortColumns) {
            list.add(obj.fieldName);
        }
        Long[] sortColIds = getReturnColumnIDs(moduleId, list, locale);
        
        list.clear();
        if(sortColIds!=null){
        for(java.lang.Long sortColumn: sortColIds){
              list.add(sortColumn);
        }
        }
        return list;
    }

    /**
     * Turns each XML criterion into CriteriaDetails. A criterion naming an unknown or hidden field
     * throws code 3025. The criterion's fieldName is changed to "CI Name" when "Name" matches
     * nothing.
     */
    public ArrayList getCriteriaColumns(Long moduleId, ArrayList<XmlCriteria> criterias, Locale locale) throws SDPAPIException, Exception
    {
        ArrayList criteriaList = new ArrayList();
        DataObject dObj = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
        Iterator it = dObj.getRows("ReportColumnDetails", (Criteria)null);
        Row row = null;
        Row clonedRow = null;
        String displayName = null;
        APIResourceBundle bnd = new APIResourceBundle(locale);
        DataObject filteredCols = ResourcesUtil.getInstance().constructDataObject();
        while(it.hasNext())
        {
            row = (Row)it.next();
            // Cloned rows take the localized name into a separate DataObject, so lookups by the
            // localized name work and the report metadata is left as it was.
            clonedRow = (Row)row.clone();
            displayName = clonedRow.get("DISPLAY_NAME").toString();
            try{
                displayName = bnd.getString(displayName).trim();
            }catch(Exception e){}
            clonedRow.set("DISPLAY_NAME", displayName);
            filteredCols.addRow(clonedRow);
        }
        for (XmlCriteria obj : criterias) 
        { 
            row = filteredCols.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), obj.fieldName.trim(), QueryConstants.EQUAL));
            if((row == null) && ("Name").equals(obj.fieldName.trim())) {
                obj.fieldName = "CI Name";
                row = filteredCols.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), obj.fieldName, QueryConstants.EQUAL));
            }
            if((row == null) || (!((Boolean)row.get("DISPLAY_STATUS")) && (row.get("APIDISPLAY_NAME") == null))){   /*Excluding columns that are not allowed for filtering.*/
                throw new SDPAPIException("Invalid field name '"+obj.fieldName+"' specified.", 3025);
            }
              
                CriteriaDetails cds = new CriteriaDetails();
                cds.columnID = (Long)row.get("COLUMN_ID");
                Long dataTypeID = (Long) row.get("DATA_TYPE");
                // Yields null when the operator name is not among the criteria for that column;
                // the report designer is left to deal with it.
                cds.criteriaID = getCriteriaID(moduleId, row, obj.comparisionOperator.trim(), locale);
                cds.value = getValues(obj.values,dataTypeID);
                if(obj.relOperator != null)
                {
                    // The relational operator is optional and trimmed when present.
                    cds.matchType = obj.relOperator.trim();
                }
                criteriaList.add(cds);
        }
        return criteriaList;                    
    }
    

    /**
     * The operator is lowercased and matched against CRITERIA_NAME among the criteria that
     * ReportUtil allows for this column. It returns the criteria id as text, or null.
     */
    private String getCriteriaID(Long moduleId, Row row, String operator, Locale locale) throws Exception
    {
        operator = operator.toLowerCase();
        DataObject dObj = ReportUtil.getInstance().getCriterias(moduleId, (Long)row.get("COLUMN_ID"), locale);
        row = dObj.getRow("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_NAME"), operator, QueryConstants.EQUAL));
        if(row != null)
        {
            return row.get("CRITERIA_ID").toString();    
        }
        else
        {
            return null;
        }
    }

    /**
     * Values for data types whose id is not among the map's values 1, 2, 3 and 6 are quoted and
     * joined with commas. For example, ["a", "b"] gives "a","b" with the quotes. A single numeric
     * value 5 gives 5. A null array gives null.
     */
    private String getValues(Object[] values, Long dataTypeID) 
    {
        if(values != null)
        {
            String returnValue = null;
            String comma = ",";
            String doubleQuote = "\"";
            ArrayList typelist = new ArrayList();
            typelist.add(1);
        HashMap hmap=new HashMap();
        hmap.put("Integer",1L);
        hmap.put("Long",2L); //No I18N
        hmap.put("Double",3L);//No I18N
        hmap.put("Date",6L);//No I18N
            for (Object value : values) {
                if(returnValue != null )
                {
                    // Only the map's values are checked; its keys only label them.
                    if(!(hmap.containsValue(dataTypeID)))
                    {//Non-numeric data is quoted here
                        returnValue = returnValue + comma+doubleQuote + value.toString().trim() +doubleQuote;
                    }
                    else{
                        returnValue = value.toString().trim();    
                    }
                } 
                else 
                {    //Non-numeric data is quoted here
                    if(!(hmap.containsValue(dataTypeID)))    
                    {
                        returnValue = doubleQuote + value.toString().trim() + doubleQuote;
                    }
                    else{
                        returnValue = value.toString().trim();    
                    }
                }
            }
            return returnValue;
        }
        return null;
    }
    
    public HashMap getSelectQuery(String moduleName, Document inputXML, int pageNumber, Locale locale) throws SDPAPIException
    {
         // Delegates with no return column string, so without XML input the empty column list
         // applies the default limit.
         return getSelectQuery(moduleName, inputXML, pageNumber, locale, null);
    }
    
    
    
    /**
     * Builds a report designer query for one module and returns it with the column data types.
     * Synchronized, so only one query is built at a time in this instance. Return columns come
     * from the XML, or from a comma-separated string when no XML is given. Criteria and sort
     * columns come from the XML. Failures are mapped to API error codes.
     */
    public synchronized java.util.HashMap getSelectQuery(String moduleName , Document inputXML, int pageNumber,Locale locale, String returnColumns) throws SDPAPIException
    {
	    try
	    {	
                // Marks the current user's report type as tabular before the designer object is
                // fetched for that user.
                ReportUtil.getInstance().setUserReportProperties(ServiceDeskUtil.getInstance().getUserId()+"_reportType", "Tabular Reports");    //No I18N
                 Long moduleId = getModuleID(moduleName);
                 ArrayList returnColumnList = null;
                 
                 if(inputXML != null){
					returnColumnList = SDPAPIXMLUtil.getInstance().getReturnColumnList(inputXML);
                 }else{
			returnColumnList = new ArrayList();
                 	if(returnColumns != null){
                 		// The split does not trim, so "Subject, Status" looks for " Status" with
                 		// its leading space.
                 		String[] tmp  =  returnColumns.split(",");
				for(String col : tmp){
					returnColumnList.add(col);
                 		}
			}	
  		}
                 ArrayList<XmlCriteria>criterias = SDPAPIXMLUtil.getInstance().getCriterias(inputXML);
                 ArrayList<XmlSortColumn> sortColumns = SDPAPIXMLUtil.getInstance().getSortColumnDetails(inputXML);
              
                 CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
                 // Checked only after the designer object is fetched; an unknown module stops with
                 // code 3000.
                 if(moduleId == null){
                	 throw new SDPAPIException("No rows found for the CI Type ["+moduleName+"]", 3000);
                 }
                 crd.setModuleID(moduleId);
                 HashMap displayColumns = getReturnColumnAndType(moduleId, returnColumnList, locale);
                
		    // The keys are copied in map order, so display column ids and COLUMN_TYPE_DETAILS
		    // below come out in the same order.
		    Long[] columnIds = new Long[displayColumns.size()];
		    int i = 0;
		    Iterator it = displayColumns.keySet().iterator();
		    while(it.hasNext()){
			    columnIds[i++] = (Long)it.next() ;
		    } 
                 crd.setDisplayColumnList(columnIds);
                 
                 //Setting Tabular Orderby columns
                 if(sortColumns.size() > 0)
                 {
                     crd.setTabularOrder(getOrderByColumnIDs(moduleId, sortColumns, locale));
                 }
                 else
                 {
                     crd.setTabularOrder(null);
                 }
                 //Setting Criteria columns and values
                 if(criterias.size() > 0)
                 {
                     crd.setCriteriaDetails(getCriteriaColumns(moduleId, criterias, locale));
                 }
                 else
                 {
                     crd.setCriteriaDetails(null);
                 }
                 Hashtable sqlinfo = crd.getQuery(locale,false,true);
                 SelectQuery sql = (SelectQuery)sqlinfo.get("select_query_object");
                 // With XML input the range comes from its startindex and limit.
                 if(inputXML != null) {
                     Properties prop = SDPAPIXMLUtil.getInstance().getReturnRangeDetails(inputXML);
                     Long startIndex = new Long(prop.getProperty("startindex"));
                     Long limit = new Long(prop.getProperty("limit"));
                     sql.setRange(new Range(startIndex.intValue(), limit.intValue()));
                 } else {
                     Integer maxRows =(Integer) SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("FETCH_SIZE");
                     // Pages are 1-based, and page 0 or below is treated as 1. The start is (page
                     // - 1) * FETCH_SIZE + 1, so page 3 with FETCH_SIZE 50 starts at row 101 and
                     // page 1 at row 1.
                     pageNumber = pageNumber <= 0 ? 1 : pageNumber;
                     int startIndex =pageNumber;
                     if(pageNumber > 1) {
                         startIndex =((pageNumber-1)*maxRows+1);
                     }
                     if(maxRows>0) {
                         sql.setRange(new Range(startIndex, maxRows));
                     } else {
                         // A FETCH_SIZE of 0 or less passes a count of -1 from row 1 instead of a
                         // page size.
                         sql.setRange(new Range(1, -1));
                     }
                 }
                 // Only the first sort column's order is read, and it is applied to every sort
                 // column of the query; "desc" must be lowercase.
                 if(sortColumns.size() > 0){
                     XmlSortColumn temp = sortColumns.get(0);
                    boolean isAscending = true;
                    if("desc".equals(temp.sortOrder)) {
                        isAscending = false;
                    }
                 List<SortColumn> sortLists = sql.getSortColumns();
                      for(SortColumn scol : sortLists) {
                         scol.setAscending(isAscending);
                     }
                 }
                 // The result holds SQL_QUERY and COLUMN_TYPE_DETAILS, and the multivalue entries
                 // only when the designer returned them.
                 HashMap sqlDetails = new LinkedHashMap();
                 sqlDetails.put("SQL_QUERY", sql);
                 Logger.getLogger(SDPAPIUtil.class.getName()).log(Level.INFO, "Final SQL Query : "+RelationalAPI.getInstance().getSelectSQL(sql));
                 ArrayList typeDetails = new ArrayList(displayColumns.size());
                 Iterator typeIterator = displayColumns.keySet().iterator();
                 while(typeIterator.hasNext()){
                    typeDetails.add(displayColumns.get(typeIterator.next()));
                 }
                 sqlDetails.put("COLUMN_TYPE_DETAILS", typeDetails);
                 if(sqlinfo.containsKey("multivalue_functions")){
                     sqlDetails.put("multivalue_functions", (String)sqlinfo.get("multivalue_functions"));
                     sqlDetails.put("multivalue_columnHeader", (Hashtable)sqlinfo.get("multivalue_columnHeader"));
                     sqlDetails.put("multivalue_columnRDT", (Hashtable)sqlinfo.get("multivalue_columnRDT"));
                     sqlDetails.put("multicolumn_details", (Hashtable)sqlinfo.get("multicolumn_details"));
                 }
		    
                 return sqlDetails;
     
               
              
        }
        catch(SDPAPIException sdex)
        {
                 throw sdex;
         }
         catch(Exception ex)
         {
                 ex.printStackTrace();
                 // The designer's messages pick the code: an unknown operator gives 3026, missing
                 // select columns give 3025 with a fixed text, and anything else gives 3001.
                 if(ex.getMessage().indexOf("Unknown operator name specified")>=0)
                 {
                         throw new SDPAPIException(ex.getMessage(), 3026);
                  }
                 else if(ex.getMessage().indexOf("Select columns not given")>=0)
                 {
                         throw new SDPAPIException("Field or column name is not found.", 3025);
                 }
		 else
		 {
			       throw new SDPAPIException(ex.getMessage(), 3001);
		 }
         }
    }
    
    /**
     * Left joins keep keys whose login or user row is missing. LOGIN_ID is selected under the
     * alias "CheckBox".
     */
    public SelectQuery getAPIUsersSelectQuery()
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
        String[] loginId = {"LOGIN_ID"};
        Join join1 = new Join("TechnicianKeyDefinition", "AaaLogin", loginId, loginId, Join.LEFT_JOIN);
        sql.addJoin(join1);
        
        String[] userId = {"USER_ID"};
        Join join2 = new Join("AaaLogin", "AaaUser", userId, userId, Join.LEFT_JOIN);
        sql.addJoin(join2);
                
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID", "CheckBox"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "VALIDITY"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "STATUS"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "READ_OPERATION"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "ADD_OPERATION"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "UPDATE_OPERATION"));
        sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "DELETE_OPERATION"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                
        return sql;
    }
    
    /**
     * With restricted access on, only addresses listed in APIAllowedRemoteHosts by exact IPADDRESS
     * match pass. Any failure, including reading the settings, denies the request.
     */
    public boolean isAllowed(String ipAddress)
    {
        boolean isallow = true;
        try
        {
            DataObject settings = SDPAPIXMLUtil.getInstance().getAPISettings();
            Row row = settings.getFirstRow("APISettings");
            Boolean isRestrictedAccess = (Boolean) row.get("ISRESTRICTEDACCESS");
            
            if(isRestrictedAccess)
            {
                DataObject dObj = DataAccessUtil.getInstance().get("APIAllowedRemoteHosts", new Criteria(Column.getColumn("APIAllowedRemoteHosts", "IPADDRESS"),ipAddress,QueryConstants.EQUAL));
                if(!dObj.containsTable("APIAllowedRemoteHosts"))
                {
                    isallow = false;
                }
            }else
            {
                isallow = true;
            }
        }catch (Exception ex)
        {
            isallow = false;
        }
        return isallow;
    }

    public void sendErrorResponse(String status, Exception ex, String operationName, HttpServletResponse response, String format) throws Exception {
		// Sends the exception's message only and logs nothing here.
		sendResponse(status, ex.getMessage(), operationName, response, format);
	}
    
    public void sendErrorResponse(String status, String message, String operationName, HttpServletResponse response, String format) throws Exception {
		sendResponse(status, message, operationName, response, format);
	}

	 /**
	  * Builds the JSON result and operation wrapper through SDPAPIJSONUtil and writes it with the
	  * JSON content type.
	  */
	 public void sendJSONResponse(String status,String message,String operationName, HttpServletResponse response) throws Exception{
		 org.json.JSONObject resultElement = SDPAPIJSONUtil.getInstance().getResultElement(status, message);
		 org.json.JSONObject outputElement = SDPAPIJSONUtil.getInstance().wrapOperationObject(resultElement);
	     writeOutputResponse(outputElement.toString(),response, "json","");
	 }
	 public void sendJSONErrorResponse(String status, String message,String operationName, HttpServletResponse response) throws Exception
	    {
	        sendJSONResponse(status,message,operationName,response);
	    }
	 
    /**
     * Logs a user in by name and returns null or a JSON role payload on success, or a "Login
     * Failed." style message on failure. Mobile requests resolve the user through domain lookup
     * and issue a mobile auth key bound to the device. Other requests need an existing technician
     * key. On success the thread is set to the user's default helpdesk and the user's credential
     * is loaded.
     */
    public String authenticateUserAndPopulateRoles(String  userName, String format, String requestFrom,HttpServletRequest req) {
        try {
             DataObject technicianKeyLoginInfoFromUserName = null;
             if(!"sdpmobilenative".equals(requestFrom))
             {
            	 technicianKeyLoginInfoFromUserName = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfoFromUserName(userName);
             }
            HashMap technicianDetails = null;  
            Long userId = -1L;
            List rolesForUser = null;
            Boolean canAllowMobileAppsForRequester = null;
            String userType = null;
            // Mobile requests skip the lookup above, so this branch always runs for them and never
            // for other callers.
            if((technicianKeyLoginInfoFromUserName == null || technicianKeyLoginInfoFromUserName.isEmpty()) && ("sdpmobilenative".equals(requestFrom))){
                String userDomain = null;
                // The AD domain search runs first. A localAuthDomainName request attribute
                // replaces its result.
                if(getInstance().isADAuthenticationEnabled())
                {
                    userDomain = getInstance().searchDomain(userName, false);
                }
                if((req.getAttribute("localAuthDomainName") != null))
                {
                    userDomain = (String)req.getAttribute("localAuthDomainName");
                }
                Long userID = getInstance().getUserIdForUserDomainNames(userName,userDomain);
                if(userID == null){
                    return "Login Failed. Technician Key not generated for the user";
                }
                canAllowMobileAppsForRequester = canRequesterAccessMobileApp(userID);
                // A null answer means the user is a technician in some portal. Any Boolean means a
                // requester, who passes only when some portal allows requesters.
                userType = canAllowMobileAppsForRequester == null?"Technician":"Requester";
                if("requester".equalsIgnoreCase(userType)&&!(canAllowMobileAppsForRequester)){
                    return "Requesters are not allowed to use mobile application";
                }
                // Mobile keys are tied to a device, so a request without a device uid cannot get
                // one.
                String deviceUid = AuthenticationUtil.getDeviceUid(req);
                if(deviceUid==null){
                	return "deviceUid not found";
                }
                technicianKeyLoginInfoFromUserName = MobileAuthKeyUtil.addOrUpdateMobileAppKey((TechnicianKeyUtil.getInstance().getLoginID(userID)),deviceUid);
            }
            if(technicianKeyLoginInfoFromUserName != null && !technicianKeyLoginInfoFromUserName.isEmpty())
            {
            	String technicianKey;
            	if("sdpmobilenative".equals(requestFrom))
                {
            		technicianKey = (String) technicianKeyLoginInfoFromUserName.getFirstValue("MobileAuthKey","MOBILE_AUTH_KEY");
                }
            	else
            	{
            		technicianKey = (String) technicianKeyLoginInfoFromUserName.getFirstValue("TechnicianKeyDefinition","TECHNICIANKEY");
            	}
                userId = (Long) technicianKeyLoginInfoFromUserName.getFirstValue("AaaLogin","USER_ID");
                // The user and the default helpdesk are set on MDHThreadLocal before the role
                // checks, so later lookups run against that helpdesk.
                MDHThreadLocal.setUserId(userId);
                Long helpdeskId = MDHSettings.getInstance().getUserDefaultHelpdesk(userId, req);
                if(helpdeskId == null){ return "Login Failed. You don't have access to any instance."; }
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                
                // Non-mobile logins had no user type yet, so it is found here.
                if(userType == null){
                    canAllowMobileAppsForRequester = canRequesterAccessMobileApp(userId);
                    userType = canAllowMobileAppsForRequester == null?"Technician":"Requester";
                }
                if("requester".equalsIgnoreCase(userType)&&!(canAllowMobileAppsForRequester)){
                    return "Requesters are not allowed to use mobile application";
                }
           // Roles ID is Generated Based on the roles hashcode 
           loadTechCredentials(technicianKeyLoginInfoFromUserName);
           
           // This check runs after the credential was loaded, so a user without a key can fail
           // here with the credential already set.
           if(technicianKey == null || technicianKey.equals(""))
           {
                return "Login Failed. Technician Key not generated for the user";
           }
           Hashtable userDetails = getRolesForUser(userId);
           rolesForUser = (List) userDetails.get("roles");
           technicianDetails = new HashMap();
           technicianDetails.put("technicianKey", technicianKey);
           technicianDetails.put("technicianName", (String) userDetails.get("name"));
           technicianDetails.put("technicianId", userId);
           technicianDetails.put("technicianEmail", ServiceDeskUtil.getInstance().getUserEMailID(userId));
           technicianDetails.put("technicianDept", ServiceDeskUtil.getInstance().getUserDeptName(userId));
           technicianDetails.put("technicianType", ServiceDeskUtil.getInstance().getUserType(userId));
            }
            // The id stays -1 when no key row was found for a non-mobile user. Returning here
            // keeps the null role list from being used.
            if(userId == -1)
            {
            	return "Login Failed. Technician Key not generated for the user";
            }
            // roleCode is the absolute hash of the role list. It is taken before "CloseComment" is
            // added below, so checkForRoleCode recomputes the same value from an unmodified list.
            int roleCode = rolesForUser.hashCode();
            if(roleCode < 0 )
            {
                roleCode = roleCode*(-1);
            }
            // "CloseComment" is added to the roles only outside asset builds and when the close
            // comment field is mandatory.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()&&isCloseConfirmationEnabled()){
				rolesForUser.add("CloseComment");    	
			}
            // Non-JSON callers get null as the success result; every failure above is a non-null
            // message.
            if(!(format!=null && format.equals("json")))
            {
    	        return null;
            }
            String responseString = SDPAPIJSONUtil.getInstance().populateUserAuthRoles(rolesForUser, technicianDetails,roleCode);
            return responseString;
        } catch (Exception ee) {
            ee.printStackTrace();
            return "Login Failed. "+ee.getMessage();
        }
        
    }
    
    public Hashtable getRolesForUser(Long userID) throws Exception
    {
        // Returns a table with the API roles under "roles" and the display name under "name".
        List userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userID);
        Hashtable userDetails = new Hashtable();
        userDetails.put("roles", userRoles);
        userDetails.put("name", ServiceDeskUtil.getInstance().getUserName(userID));
        LOGGER.log(Level.FINE,"roles for user: "+userID+" are  >> "+userRoles);
        return userDetails; 
    }
    
    /**
     * List.hashCode depends on the members and their order, so any change in the user's roles
     * since login changes the code and returns false.
     */
    public boolean checkForRoleCode(int roleCode,Long techID) throws Exception
    {
        Hashtable userDetails = getRolesForUser(techID);
        List roles = (List) userDetails.get("roles");
        int currentRoleCode = roles.hashCode();
        if(currentRoleCode < 0 ){
                currentRoleCode = currentRoleCode*(-1);
        }
        if(currentRoleCode != roleCode)
        {
            return false;
        }
        return true;
    }
    
    /**
     * The result is MANDATORY from the last Form_Customizer row for the CloseComment field of
     * CloseRequest_Opt. With no such row it is false.
     */
    public Boolean isCloseConfirmationEnabled() throws Exception {
  		List tableNames = new ArrayList();
  		boolean isEnabled = false;
  		tableNames.add("Form_Customizer");
  		Criteria formCriteria = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),"CloseRequest_Opt",QueryConstants.EQUAL);
  		Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),"CloseComment",QueryConstants.EQUAL);
  		formCriteria = formCriteria.and(fieldCriteria);
  		DataObject dobj = DataAccessUtil.getInstance().get("Form_Customizer", formCriteria);
  		Iterator list = dobj.getRows("Form_Customizer");
  		while (list.hasNext()) {
  			Row r = (Row) list.next();
  			isEnabled = (Boolean) r.get("MANDATORY");
  		}
  		return isEnabled;
  	}
    
    public boolean authenticate(String userName,String password)
    {
            // With no domain given, the domain is found by user name.
            return authenticate(userName, password, null);
    }
    	
    /**
     * Checks a password against AD when AD login is configured, otherwise against LDAP. With
     * neither configured, or on any exception, it returns false. A searched domain can be a "|"
     * list or null, and is passed on as it is.
     */
    public boolean authenticate(String userName, String password, String domain)
    {
        try 
        {
            boolean result = false;
            String domainName = null;
            if(domain != null){
                domainName = domain;
            }else{
                domainName = searchDomain(userName, false);
            }
            if (isADAuthenticationEnabled()) {
                JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                java.util.Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, new JSONArray().put(domainDetails), userName, password, null);
                // ADSNativeHandler reports the result as text; only "true" counts.
                result = "true".equals(statusProp.getProperty("IsAuthenticated"));
            } else if (isLDAPAuthenticationEnabled()) {
                LDAPLoginModule ldap = new LDAPLoginModule();
                // The LDAP module gets a fixed service name and the domain "-", whatever
                // domainName was found.
                result = ldap.authenticateUser(userName, password, "AdventNetServiceDesk", "-");

            }

        	return result;
        }
        catch(Exception ee) {
	        ee.printStackTrace();
	        return false;
        }
    }
    
    
    /**
     * AD login counts as on when the SDRelationalLoginModule row has a matching SDPamConf row
     * through the left join. Query errors are logged and rethrown.
     */
    public boolean isADAuthenticationEnabled() throws Exception
    {
            boolean result = false;
            String tableName = "AaaPamModule";//No I18N
            String tableName1 = "SDPamConf";//No I18N
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));//No I18N
            sq.addSelectColumn(Column.getColumn(tableName, "NAME"));//No I18N
            sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));//No I18N
            String[] baseColumns = { "PAMMODULE_ID" };//No I18N
            String[] referenceColumns = { "PAMMODULE_ID" };//No I18N
            Join j1 = new Join(tableName, tableName1,baseColumns, referenceColumns, Join.LEFT_JOIN);
            sq.addJoin(j1);
            Criteria c = new Criteria(Column.getColumn("AaaPamModule", "NAME"), "SDRelationalLoginModule", QueryConstants.EQUAL);//No I18N
            sq.setCriteria(c);
            DataObject dObject;
            try {
                    dObject = DataAccessUtil.getInstance().get(sq);
                    LOGGER.log(Level.FINE, "Login Module DataObject : {0}", dObject);
                    if (!dObject.isEmpty()) {
                        if(dObject.containsTable("SDPamConf")) {
                            result = true;
                        }
                    }
            } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while gettting isADAuthentication : {0}", e.getMessage());
                    e.printStackTrace();
                    throw e;
            }			
            return result;
    }
    
    /**
     * Same test as isADAuthenticationEnabled, but for the LDAPLoginModule row; the result is also
     * logged at INFO.
     */
    public boolean isLDAPAuthenticationEnabled() throws Exception {
            boolean result = false;
            String tableName = "AaaPamModule";//No I18N
            String tableName1 = "SDPamConf";//No I18N
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "PAMMODULE_ID"));//No I18N
            sq.addSelectColumn(Column.getColumn(tableName, "NAME"));//No I18N
            sq.addSelectColumn(Column.getColumn(tableName1, "PAMMODULE_ID"));//No I18N
            String[] baseColumns = { "PAMMODULE_ID" };//No I18N
            String[] referenceColumns = { "PAMMODULE_ID" };//No I18N
            Join j1 = new Join(tableName, tableName1,
                            baseColumns, referenceColumns, Join.LEFT_JOIN);
            sq.addJoin(j1);
            Criteria c = new Criteria(Column.getColumn("AaaPamModule", "NAME"), "LDAPLoginModule", QueryConstants.EQUAL);//No I18N
            sq.setCriteria(c);

            DataObject dObject;
            try {
                    dObject = DataAccessUtil.getInstance().get(sq);
                    LOGGER.log(Level.FINE, "Login Module DataObject : {0}", dObject);		
                    if (!dObject.isEmpty()) {
                        if(dObject.containsTable("SDPamConf")) {
                            result = true;
                        }
                    }
            } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while gettting isLDAPAuthentication : {0}", e.getMessage());
                    e.printStackTrace();
                    throw e;
            }
	LOGGER.log(Level.INFO, "IsLDAPAuthentication Result : {0}", result);
            return result;
    }
    
    /**
     * Returns the domain names of logins matching search, joined with "|", or null when none
     * match. The "-" domain appears as "Not in Domain". For example, rows CORP and "-" in that
     * order give "CORP|Not in Domain".
     */
    public String searchDomain(String search, Boolean isSearchLocalAuth)
	{
		String strDomainList = null;
		int domainCount = 0;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
			sql.addSelectColumn(new Column("AaaLogin", "*"));//No I18N
			Join IdJoin = new Join("AaaLogin", "SDUser",new String[] { "USER_ID" },new String[] { "USERID" }, Join.LEFT_JOIN);//No I18N
			Join DomainJoin = new Join("SDUser", "DomainInfo",new String[] { "DOMAIN_ID" },new String[] { "DOMAINID" }, Join.LEFT_JOIN);//No I18N
			Criteria crt1 = new Criteria(new Column("AaaLogin", "NAME"),search,QueryConstants.LIKE,false);//No I18N
			// Outside local-auth search, logins must belong to a domain listed in DomainInfo with
			// ISPUBLIC "true".
			if(!isSearchLocalAuth){
                            Criteria crt2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), new Column("DomainInfo", "DOMAINNAME"),QueryConstants.LIKE);//No I18N 
                            Criteria crt3 = new Criteria(new Column("DomainInfo", "ISPUBLIC"), "true",QueryConstants.LIKE);//No I18N 
                            crt1 = crt1.and(crt2);
                            crt1 = crt1.and(crt3);
                        }
			SortColumn sortColumn = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);//No I18N
			sql.addSortColumn(sortColumn);
			sql.addJoin(IdJoin);
			sql.addJoin(DomainJoin);
			sql.setCriteria(crt1);
			DataObject daob = ResourcesUtil.getInstance().get(sql);
                        Iterator it1 = daob.getRows("AaaLogin");//No I18N
			int intPos = 0;
			while (it1.hasNext()) {
				Row r = (Row) it1.next();
                                String strData = null;
				strData = r.get("DOMAINNAME").toString();//No I18N
				if (strData != null) {
					if ("-".equals(strData)) {//No I18N
						strData = "Not in Domain";//No I18N
					}
					if (intPos == 0) {
						strDomainList = strData;
						domainCount = 1;
					} else {
						strDomainList = strDomainList + "|" + strData;//No I18N
						domainCount++;
					}
					intPos++;
				}
			}

		} catch (Exception domainNameSearch) {
			// Errors are only logged, so the caller gets whatever list was built before the error,
			// possibly null.
			LOGGER.log(Level.INFO, domainNameSearch.getMessage());
		}
		return strDomainList;
	}
	
	/**
	 * Removes OPERATIONSTATUS from the caller's map. "Failure" or "Failed" removes and logs
	 * MESSAGE, then throws with it. "Success" removes MESSAGE and logs it at INFO. Any other
	 * status leaves MESSAGE in the map.
	 */
	public void removeOperationStatus(LinkedHashMap hashMap) throws SDPAPIException
	{
		String operStatus = (String) hashMap.remove("OPERATIONSTATUS");
		
		if(operStatus != null){
			if(operStatus.equals("Failure") || operStatus.equals("Failed")) {//No I18N
				String message = (String) hashMap.remove("MESSAGE");	
				LOGGER.log(Level.SEVERE,message);
				throw new SDPAPIException(message);
			}
			if(operStatus.equals("Success") || operStatus.equals("Success")) {//No I18N
				String message = (String) hashMap.remove("MESSAGE");	
				LOGGER.log(Level.INFO,message);
			}
		}
	}
    
    /**
     * Adds a trailing slash after the id in either case. For example, "/api/request" with id "5"
     * gives "/api/request/5/", and so does "/api/request/".
     */
    public String getURIElement(String requestURL, String id) {		
		if(requestURL.endsWith("/")){
			return requestURL+id+"/";
		}
		return requestURL+"/"+id+"/";
	}
	
	/**
	 * Long.valueOf throws NumberFormatException for null as well as non-numeric text, so both give
	 * this API error.
	 */
	public Long validateID(String paramId) throws SDPAPIException{
		Long id;
		try {
			id = Long.valueOf(paramId);
		} catch (NumberFormatException e) {
			throw new SDPAPIException("Invalid ID found, Re-Enter the correct ID to proceed.");
		}
		return id;
	}

	/**
	 * inputData must be a String. JSON input is read from "details" and XML input from "Details",
	 * so the key's letter case differs by format.
	 */
	public java.util.Properties getElementAsProp(Object inputData, String format) throws SDPAPIException, JSONException, Exception {
		java.util.Properties detailsProp = null;
		
		if("json".equalsIgnoreCase(format)) {//No I18N
			detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties((String) inputData, "details");//No I18N
		} else {
			 detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc((String)inputData), "Details");//No I18N
		}
		return detailsProp;
	}

	/**
	 * Only the lowercase "json" selects JSON here; every other value, "JSON" included, gets XML.
	 */
	public void sendResponse(String status, String message,String operationName, HttpServletResponse response, String format) throws Exception
	{
		if(format!=null && format.equals("json")) {//No I18N
			sendJSONResponse(status, message, operationName, response);
		} else {
			sendXMLResponse(status, message, operationName, response);
		}
	}
    
    /**
     * Maps the API module to the name used by isModuleEnabled. "task" is always allowed. "admin",
     * "technician", "requester" and "site" pass whatever isModuleEnabled answers.
     */
    public boolean isAPIModuleEnabled(String module) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String moduleName = null;
        if("request".equalsIgnoreCase(module)){
                moduleName = "Requests";
        }else if("change".equalsIgnoreCase(module)){
                moduleName = "ChangeModule";
        }else if("cmdb".equalsIgnoreCase(module)){
                moduleName = "CMDBModule";
        }else if("task".equalsIgnoreCase(module)){
            return true;
        }
        
        if(!(sdUtil.isModuleEnabled(moduleName)) && !("admin".equalsIgnoreCase(module)) && 
        		!("technician".equalsIgnoreCase(module)) && !("requester".equalsIgnoreCase(module)) && 
        		!("site".equalsIgnoreCase(module)))
        {
            return false;
        }
    	return true;
    }
	
	public Long getUserIdForUserDomainNames(String userName, String domainName) throws Exception{
        return getUserIdForUserDomainNames(userName, domainName, null);
    }
    /**
     * A null domain becomes "-", as for local accounts. With an MSP license and an account id,
     * inner joins keep only users whose department's site is mapped to that account. Returns the
     * USER_ID of the first matching login, or null.
     */
    public Long getUserIdForUserDomainNames(String userName, String domainName, Long accountId) throws Exception{
        if(domainName == null){
                domainName = "-"; //No I18N
        }
        
        Long userId = null;
        
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaLogin"));//No I18N
        sqImpl.addSelectColumn(new Column("AaaLogin", "*"));//No I18N
        Criteria cc1 = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL,false);//No I18N   
        Criteria cc2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);//No I18N
        cc1 = cc1.and(cc2);
        if(ServiceDeskUtil.getInstance().isMSPLicense() && accountId != null) {
            Join join = new Join("AaaLogin", "UserDepartment", new String[] { "USER_ID" },new String[] { "USERID" }, Join.INNER_JOIN);//No I18N
            Join join1 = new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.INNER_JOIN);//No I18N
            Join join2 = new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.INNER_JOIN);//No I18N
                Criteria crit2 = new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);//No I18N
                cc1 = cc1.and(crit2);
                sqImpl.addJoin(join);
                sqImpl.addJoin(join1);
                sqImpl.addJoin(join2);
            }
        sqImpl.setCriteria(cc1);
        DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
        
        if(dO.containsTable("AaaLogin")){//No I18N
                Row aaaUserRow = dO.getFirstRow("AaaLogin");//No I18N
                userId =  (Long)aaaUserRow.get("USER_ID");//No I18N
        }
        return userId;
    }
	/**
	 * Reads the cached global config and returns true only when ALLOW_MOBILEAPPS_FOR_REQUESTERS
	 * under RequesterFeatures is "true" in any letter case. It returns false when the cache or the
	 * row is missing.
	 */
	public boolean getAllowMobileAppsForRequester() throws Exception{
		boolean isAllowed = false;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigDO != null){
		Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "RequesterFeatures" , QueryConstants.EQUAL);//No I18N
		Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "ALLOW_MOBILEAPPS_FOR_REQUESTERS" , QueryConstants.EQUAL));//No I18N
		Row row = globalConfigDO.getRow("GlobalConfig",globalConfigCriteria);
		if(row != null){
			String value = (String)row.get("PARAMVALUE");
			if(value.equalsIgnoreCase("true")){
				isAllowed = true;
			}
					}
				}
		return isAllowed;
	}

	/**
	 * Anything other than "true" in any letter case is stored as "false". A null argument changes
	 * nothing. It inserts the row when none exists, otherwise updates PARAMVALUE, and reads the
	 * database directly, not the cache.
	 */
	public void setAllowMobileAppsForRequester(String allowMobileAppsForRequester) throws Exception{
		Criteria crit1 = null;
		Criteria crit2 = null;
		Criteria criteria = null;

		Column column1 = Column.getColumn("GlobalConfig", "CATEGORY"); //No i18n
		Column column2 = Column.getColumn("GlobalConfig", "PARAMETER"); //No i18n
        crit1 = new Criteria(column1, "RequesterFeatures", QueryConstants.EQUAL, false);//No I18N
        crit2 = new Criteria(column2, "ALLOW_MOBILEAPPS_FOR_REQUESTERS", QueryConstants.EQUAL, false);//No I18N
        criteria = crit1.and(crit2);
        
		DataObject serverDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);//No I18N
		if (allowMobileAppsForRequester != null && allowMobileAppsForRequester != "") {
			if (allowMobileAppsForRequester.equalsIgnoreCase("true")) {
				allowMobileAppsForRequester = "true";//No I18N
			} else {
				allowMobileAppsForRequester = "false";//No I18N
			}
			if(serverDO.isEmpty()) {
				Row nameRow = new Row("GlobalConfig");//No I18N
				nameRow.set("CATEGORY", "RequesterFeatures");//No I18N
				nameRow.set("PARAMETER", "ALLOW_MOBILEAPPS_FOR_REQUESTERS");//No I18N
				nameRow.set("PARAMVALUE", allowMobileAppsForRequester);//No I18N
				serverDO.addRow(nameRow);
				ResourcesUtil.getInstance().add(serverDO);
			} else {
				serverDO.set("GlobalConfig", "PARAMVALUE", allowMobileAppsForRequester);//No I18N
				ResourcesUtil.getInstance().update(serverDO);
			}
		}
	}
	/**
	 * Visits every accessible portal with the thread's helpdesk switched to it. It returns null as
	 * soon as the user is a technician in one of them, even after a portal that allowed
	 * requesters. Otherwise it returns true if any portal allows requesters. A user with no
	 * portals gets an exception.
	 */
	public Boolean canRequesterAccessMobileApp(Long userId) throws Exception{
		Map<Long, String> accessiblePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
		if(accessiblePortals.size() == 0){ throw new Exception("You don't have access to any instance."); }
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            Boolean canAllowRequester = false;
            for(Long id : accessiblePortals.keySet()){
                MDHThreadLocal.setHelpdeskId(id);
                if(MDHUsers.getInstance().isPortalTechnician(userId, id)){
                    return null;
                    }
                if(getAllowMobileAppsForRequester()){
                    canAllowRequester = true;
                    }
            }
            return canAllowRequester;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // The caller's helpdesk is restored on every exit, since the loop changes the thread
            // value.
            MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
        }
    }
	public void sendAttachement(String exportedFile, HttpServletRequest req, HttpServletResponse res, String fileName,String file_type) throws Exception 
	{
		// No authentication id is passed, so a password-protected zip is unzipped without one.
		sendAttachement(exportedFile, req, res, fileName, file_type, null);
	}
	/**
	 * Streams the file at exportedFile as a download. The download name is a timestamp, or the
	 * request's fileName attribute for the sampleXLS and failed-record operations, or fileName
	 * when given. An extension and content type are added by file_type. For example, fileName
	 * "report" with type "PDF" gives "report.pdf".
	 */
	public void sendAttachement(String exportedFile, HttpServletRequest req, HttpServletResponse res, String fileName,String file_type, Long authenticationID) throws Exception 
    {
        File file = null;
        String file_name = System.currentTimeMillis()+"";
        if(file_type ==null){
            file_type = req.getParameter("file_type");
        }
        if(req.getParameter("operation") != null && ("sampleXLS".equalsIgnoreCase(req.getParameter("operation")) || "downloadFailedRecords".equalsIgnoreCase(req.getParameter("operation")) || "downloadFailedRecordsWithError".equalsIgnoreCase(req.getParameter("operation"))) )
        {
        	file_name = req.getAttribute("fileName").toString();
        }
        if(fileName!=null && !"".equals(fileName) ) {
            file_name = fileName;
        }
         
        // The type names are case-sensitive: "zip" is lowercase and the others uppercase. An
        // unknown type adds no extension and sets no content type here.
        if("zip".equals(file_type)) {
			res.setContentType("application/zip");
			file_name = file_name + ".zip";
		} else if ("PDF".equals(file_type)) {
	        res.setContentType("application/pdf");
	        file_name = file_name + ".pdf";
	    } else if ("XLS".equals(file_type)) {
	        res.setContentType("application/excel");
	        file_name = file_name + ".xls";
	    } else if ("CSV".equals(file_type)) {
	        res.setContentType("text/csv");
	        file_name = file_name + ".csv";
	    } else if ("HTML".equals(file_type)) {
	        res.setContentType("text/html");
	        file_name = file_name + ".html";
	    } else if("MPP".equals(file_type)){
	        res.setContentType("application/mpp");
	        file_name = file_name + ".mpp";
	    }
        file = new File(exportedFile);
    	
    	boolean isSecureFileExist = false;
        // When a password-protected zip exists for this path and unzipping succeeds, the file is
        // deleted after it has been sent.
        if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(exportedFile)){
            isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(exportedFile, authenticationID);
        }
        
        long length = file.length();
        // A file longer than Integer.MAX_VALUE bytes is only logged, and the response gets no body
        // or headers from here.
        if (length > Integer.MAX_VALUE) {
            LOGGER.info( "File is too large to process" );
        }
        else {
           String agent = req.getHeader("USER-AGENT");//No I18N
           // With no dot in the name, the whole name is taken as the extension.
           String extension = file_name.substring(file_name.lastIndexOf('.')+1);
           // Only PDFs with mode=view are asked for an inline name, which getFileName builds for
           // the browser named in the agent header.
           boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals(req.getParameter("mode")) : false;//No I18N
           String encName=AttachmentUtil.getInstance().getFileName(file_name, agent, isPreview);
           res.setHeader("Content-disposition", encName+";");//No I18N
           res.setHeader("Pragma", "public");//No I18N
           res.setHeader("Cache-Control", "max-age=0");//No I18N
           // The content type is guessed from the extension only when the caller and request gave
           // no file_type.
           if(file_type ==null){
			   res.setContentType(AttachmentUtil.getInstance().getContentType(extension));
	       }
           res.setContentLength((int) length);

            InputStream is =null;
            OutputStream os = null;
            try {
                is= new BufferedInputStream(new FileInputStream(file));
                os = new BufferedOutputStream(res.getOutputStream());
                // A 1 MB buffer copies the file in chunks, so the file is never held in memory
                // whole.
                byte[] data = new byte[1024*1024];
                int numRead;

                while( (numRead=is.read(data) ) != -1 ) {
                     os.write( data, 0, numRead );
                }
            } finally {
                // Both streams are closed in the finally block even when copying fails, and the
                // unzipped file is deleted there as well.
                if(is != null) {
                  is.close();
                }
                if(os != null) {
                   os.close();
                }
             if(isSecureFileExist){
                AttachmentUtil.getInstance().deleteAttachmentFile(file);
             }
            }
      }
    }
}
