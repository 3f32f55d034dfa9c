/*
 * Builds an in-memory table of URL access rules from XML files and uses it to vet servlet
 * requests. When the object is built, property files under the server's conf directory name the
 * XML files. Each XML file is read, parsed with external entities disabled, and every url element
 * becomes an Operation stored under its path. isPageAuthorized then looks up the request's servlet
 * path, checks the user's roles against each stored Operation in turn and type-checks the declared
 * parameters, throwing on the first failure. The table is filled only during construction, so an
 * instance must exist before any check can run.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityUtil 
{
    /**
     * Lazily created shared instance handed out by getInstance; it stays null if construction
     * throws, so the next call tries the whole load again.
     */
    private static SecurityUtil secUtil = null;
    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());
    // Tags for parsing and reading AccessFile
    private static final String PATH = "path";
    private static final String OPERATION_NAME = "operation-name";
    private static final String OPERATION_VALUE = "operation-value";
    private static final String ROLES = "roles";
    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String MODULE = "module";
    private static final String OPERATION = "operation";
    private static final String PARAM = "param";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String REGEX = "regex";
    // Access flags
    public static final int ALLOW = 1;
    public static final int REJECT = 2;
    public static final int INVALID_PARAM = 3;
    // Hashmap for storing access definitions
    private HashMap accessConf = new HashMap();

    /**
     * Reads and parses every configured access file. A missing file or XML error propagates out,
     * so no instance is ever returned with a partly loaded table.
     */
    public SecurityUtil() throws Exception 
    {
        initAndLoadSecurityConfigurations();
    }

    /**
     * Synchronized so concurrent first callers build the table only once; later calls return the
     * same object without rereading any file.
     */
    public static synchronized SecurityUtil getInstance() throws Exception {
        if (SecurityUtil.secUtil == null) {
            SecurityUtil.secUtil = new SecurityUtil();
        }
        return SecurityUtil.secUtil;
    }

    private void initAndLoadSecurityConfigurations() throws Exception 
    {
        // File names must be collected first; parsing then follows this list's order, so later
        // files append their Operations after earlier ones for the same path.
        ArrayList fileNames = this.getAccessFileNames();
        this.loadAndParseAccessFiles(fileNames);
    }
    
    private ArrayList getAccessFileNames() throws Exception
    {
        ArrayList securityFiles = this.loadAccessFiles("AEAccessFiles.properties");
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
        {
            // On a service desk build the SDP names are removed from the AE list and then
            // appended, so a file named in both lists is parsed once, after all AE-only files. For
            // example AE [a, b] and SDP [b, c] give [a, b, c].
            ArrayList sdpSecurityFiles = this.loadAccessFiles("SDPAccessFiles.properties");
            securityFiles.removeAll(sdpSecurityFiles);
            securityFiles.addAll(sdpSecurityFiles);
           
        }
        return securityFiles;
    }
    
    /**
     * Parses files one at a time; an exception from any file ends the loop, leaves the remaining
     * files unread and fails construction.
     */
    private void loadAndParseAccessFiles(ArrayList fileNames) throws Exception 
    {
        int size = fileNames.size();
        for(int cnt = 0; cnt < size; ++cnt) 
        {
            final String fileName = (String) fileNames.get(cnt);
            SecurityUtil.LOGGER.log(Level.INFO, "Parsing access file {0}",fileName);
            final Document document = this.loadAccessFileName(fileName);
            this.parseAccessFile(document);
        }
    }
    
    private Document loadAccessFileName(final String fileName) throws Exception
    {
        final String serverDir = SDDataManager.getInstance().getRootDir();
        final String sep = File.separator;
        // Resolves the file under root/server/default/conf, the same directory loadAccessFiles
        // reads the property lists from.
        final String accessFile = serverDir + sep + "server" + sep + "default" + sep + "conf" + sep + fileName;
        FileInputStream accessStream = null;
        Document document = null;
        try
        {
            accessStream = new FileInputStream(new File(accessFile));
            document = this.parseAndCreateDocument(accessStream, true);
        }
        catch (FileNotFoundException fnfEx)
        {
            // A missing file is logged and rethrown rather than skipped, so a name listed in a
            // property file but absent on disk aborts the whole load.
            SecurityUtil.LOGGER.log(Level.SEVERE, "No such file present in the name {0}",fileName);
            fnfEx.printStackTrace();
            throw fnfEx;
        }
        catch (Exception ex)
        {
            SecurityUtil.LOGGER.log(Level.SEVERE, "Exception while trying to load AccessPermissions.xml file : {0}",ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            // Closed in finally so the stream is released whether parsing succeeded or threw.
            if (accessStream != null)
            {
                accessStream.close();
            }
        }
        return document;
    }
    
    /**
     * Reads the whole stream as text line by line and rebuilds it with a newline after every line,
     * so any line terminator style reaches the parser as a plain newline. The text is decoded and
     * re-encoded with the platform default charset before parsing.
     */
    private Document parseAndCreateDocument(final InputStream xmlFileStream, final boolean ignoreComment) throws Exception
    {
        Document doc = null;
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(xmlFileStream));
            String readLine = br.readLine();
            StringBuffer xmldata = new StringBuffer();
                while (readLine != null) 
                {
                    xmldata.append(readLine);
                    xmldata.append("\n");
                    readLine = br.readLine();
                }
            String xmlContent = xmldata.toString();
            final InputStream is = new ByteArrayInputStream(xmlContent.getBytes());
            final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            // Every access file is loaded with ignoreComment true, so comment nodes never reach
            // parseAccessFile.
            docBuilderFactory.setIgnoringComments(ignoreComment);
            final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(is);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            throw exp;
        }
        return doc;
    }

    private void parseAccessFile(final Document document) throws Exception
    {
        final Element root = document.getDocumentElement();
        // getElementsByTagName searches all descendants of the root, not just its children, so url
        // elements nested at any depth are picked up.
        final NodeList list = root.getElementsByTagName("url");
        for (int i = 0; i < list.getLength(); ++i)
        {
            final Node node = list.item(i);
            final NamedNodeMap map = node.getAttributes();
            // The path attribute is required: without it getNamedItem returns null and this call
            // throws NullPointerException, aborting the whole load.
            final String path = map.getNamedItem("path").getNodeValue();
            final Node methodNode = map.getNamedItem("method");
            final Node moduleNode = map.getNamedItem("module");
            final Node operationNode = map.getNamedItem("operation");
            String method = null;
            String module = null;
            String operation = null;
            if (methodNode != null)
            {
                method = methodNode.getNodeValue();
            }
            if (moduleNode != null)
            {
                module = moduleNode.getNodeValue();
            }
            if (operationNode != null)
            {
                operation = operationNode.getNodeValue();
            }
            String operationName = null;
            String operationValue = null;
            // operation-value is read only when operation-name exists, and must then be present
            // too.
            if (map.getNamedItem("operation-name") != null)
            {
                operationName = map.getNamedItem("operation-name").getNodeValue();
                operationValue = map.getNamedItem("operation-value").getNodeValue();
            }
            final ArrayList rolesList = new ArrayList();
            if (map.getNamedItem("roles") != null)
            {
                // Roles are comma separated and trimmed, so roles="Admin, Tech" yields [Admin,
                // Tech]; without the attribute the list stays empty.
                final String[] reqRoles = map.getNamedItem("roles").getNodeValue().split(",");
                for (int k = 0; k < reqRoles.length; ++k)
                {
                    rolesList.add(reqRoles[k].trim());
                }
            }
            // Only direct children are scanned, and the name test skips text and any other nodes
            // between the param elements.
            final NodeList paramsList = node.getChildNodes();
            final HashMap paramTable = new HashMap();
            if (paramsList != null && paramsList.getLength() > 0)
            {
                for (int k = 0; k < paramsList.getLength(); ++k)
                {
                    final Node paramNode = paramsList.item(k);
                    if (paramNode.getNodeName().equals("param"))
                    {
                        final NamedNodeMap paramMap = paramNode.getAttributes();
                        // name and type are required on each param; regex is optional.
                        final String paramName = paramMap.getNamedItem("name").getNodeValue();
                        final String paramType = paramMap.getNamedItem("type").getNodeValue();
                        final HashMap paramDetMap = new HashMap();
                        
                        paramDetMap.put("name", paramName);
                        paramDetMap.put("type", paramType);
                        if (paramMap.getNamedItem("regex") != null)
                        {
                            paramDetMap.put("regex", paramMap.getNamedItem("regex").getNodeValue());
                        }
                        
                        // Keyed by parameter name, so a repeated name keeps only the details of
                        // the last param element.
                        paramTable.put(paramName, paramDetMap);
                    }
                }
            }
            // Appends to any list already stored for this path, so several url elements, possibly
            // from different files, can share one path.
            ArrayList availableURLTypes = (ArrayList) this.accessConf.get(path);
            if (availableURLTypes == null)
            {
                availableURLTypes = new ArrayList();
            }
            Operation oper = null;
            // An Operation with an operation name applies its role check only to requests carrying
            // that parameter value; one without applies it to every request for the path.
            if (operationName == null)
            {
                oper = new Operation(path,rolesList,method,paramTable);
            }
            else
            {
               oper = new Operation(path,rolesList,method,operationName,operationValue,paramTable);
            }
            availableURLTypes.add(oper);
            this.accessConf.put(path, availableURLTypes);
        }
    }

    /**
     * Uses the request's own parameter map, whose values are String arrays as the two-argument
     * form expects.
     */
    public boolean isPageAuthorized(HttpServletRequest request) throws UnauthorizedAccessException, InvalidParamException 
    {
        return this.isPageAuthorized(request, request.getParameterMap());
    }

    /**
     * Returns true when the servlet path has no rules or every rule passes; on any failure it
     * throws, so it never returns false.
     */
    public boolean isPageAuthorized(final HttpServletRequest request,final Map params) throws UnauthorizedAccessException, InvalidParamException
    {
        HttpServletRequest httprequest =  request;
        final String servletPath = httprequest.getServletPath();
        // Starts true so paths with no stored rules pass unchecked.
        boolean isPermitted = true;
        if (this.accessConf.containsKey(servletPath))
        {
            final ArrayList operationsList = (ArrayList) this.accessConf.get(servletPath);
            // Entries are checked in stored order and the first failing one throws, so later
            // entries are never reached.
            for (int k = 0; k < operationsList.size(); ++k)
            {
                final Operation operationObj = (Operation) operationsList.get(k);
                // An entry without an operation name requires the user to hold one of its roles;
                // an empty roles list lets anyone through.
                if (operationObj.getOperationName() == null)
                {
                    isPermitted = false;
                    final ArrayList rolesList = operationObj.getAllowedRoles();
		    if(!rolesList.isEmpty())
                    {
                        for (int cnt = 0; cnt < rolesList.size(); ++cnt)
                        {
                            final String roleName = (String) rolesList.get(cnt);
                            if (httprequest.isUserInRole(roleName))
                            {
                                isPermitted = true;
				break;
                            }
                        }
                    }
                    else
                    {
                        isPermitted=true;
                    }
                }
                else
                {
                    final String operationName =  operationObj.getOperationName();
                    final String operationValue = operationObj.getOperationValue();
                    String[] actualValue = (String[]) params.get(operationName);
                    // Only the first value of the operation parameter is compared. If it matches,
                    // one of the entry's roles is required, and an empty roles list here rejects
                    // everyone because the loop never sets isPermitted. For example, with
                    // operation-name mode, value edit and roles Admin, a non-Admin request with
                    // mode=edit is rejected, while mode=view skips the role check.
                    if (actualValue != null && actualValue.length >= 1 && operationValue.equals(actualValue[0]))
                    {
                        isPermitted = false;
                        final ArrayList rolesList = operationObj.getAllowedRoles();
                        for (int cnt = 0; cnt < rolesList.size(); ++cnt)
                        {
                            final String roleName = (String) rolesList.get(cnt);
                            if (httprequest.isUserInRole(roleName))
                            {
                                isPermitted = true;
				break;
                            }
                        }
                    }
                }
                if (!isPermitted)
                {
                    String errorMessage = "Unauthorized Access to Restricted Page : " + servletPath;
                    // Code 10000 marks a role failure; parameter failures use 10100 to 10104
                    // according to the declared type.
                    throw new UnauthorizedAccessException(errorMessage, servletPath, 10000);
                }
                // Parameter rules run for every entry that got past the role check, including
                // entries whose operation value did not match.
                final HashMap paramMap = operationObj.getParamMap();
                final Iterator iter = paramMap.keySet().iterator();
                while (iter.hasNext())
                {
                    final String key = (String) iter.next();
                    final HashMap paramDetMap = (HashMap) paramMap.get(key);
                    final String type = (String) paramDetMap.get("type");
                    String regex = (String) paramDetMap.get("regex");
                    // Declared parameters absent from the request are not required; only supplied
                    // values are checked, each value of a repeated parameter separately.
                    String[] values =  (String[]) params.get(key);
                    if(values != null) {
                        for(int j=0; j < values.length; j++) {
                            String parVal = values[j];
                            // Types other than Long, Float, Double, String and Boolean match no
                            // branch, so their values are not checked.
                            if (type.equals("Long"))
                            {
                                try
                                {
                                    // Parsing serves only as a test: "12" passes, while "1.5" or
                                    // an empty value throws NumberFormatException.
                                    new Long(parVal);
                                }
                                catch(NumberFormatException nfe)
                                {
                                    String errorMessage = "Parameter Error : Value '" + parVal +"' passed for parameter " +
                                              key + " is not of type Long while accessing URL " + servletPath;
                                    throw new InvalidParamException(errorMessage, key, parVal, servletPath, 10100);
                                }
                            }
                            if (type.equals("Float"))
                            {
                                try
                                {
                                    // Decimal forms such as "1.5" or "1e3" pass; an empty or
                                    // non-numeric value throws.
                                    new Float(parVal);
                                }
                                catch(NumberFormatException nfe)
                                {
                                    String errorMessage = "Parameter Error : Value '" + parVal +"' passed for parameter " +
                                              key + " is not of type Float while accessing URL " + servletPath;
                                    throw new InvalidParamException(errorMessage, key, parVal, servletPath, 10101);
                                }
                            }
                            if (type.equals("Double"))
                            {
                                try
                                {
                                    new Double(parVal);
                                }
                                catch(NumberFormatException nfe)
                                {
                                    String errorMessage = "Parameter Error : Value '" + parVal +"' passed for parameter " +
                                              key + " is not of type Double while accessing URL " + servletPath;
                                    throw new InvalidParamException(errorMessage, key, parVal, servletPath, 10102);
                                }
                            }
                            else if (type.equals("String"))
                            {
                                // String.matches needs the whole value to match, so the regex
                                // [0-9]+ rejects "12a"; without a regex any string passes.
                                if (regex != null)
                                {
                                    boolean result = parVal.matches(regex);
                                    if (!result)
                                    {
                                        String errorMessage = "Parameter Error : Value '" + parVal +"' passed for parameter " +
                                                  key + " is not in the allowed list / format while accessing URL " + servletPath;
                                        throw new InvalidParamException(errorMessage, key, parVal, servletPath, 10103);
                                    }
                                }
                            }
                            else if(type.equals("Boolean"))
                            {
                                regex = "yes|no|true|false|on|off";
                                // The value is lowercased first, so TRUE and Off pass, while
                                // anything outside the six words, such as 1, fails.
                                parVal = parVal.toLowerCase();
                                boolean result = parVal.matches(regex);
                                if (!result)
                                {
                                    String errorMessage = "Parameter Error : Value '" + parVal +"' passed for parameter " +
                                              key + " is not of type Boolean while accessing URL " + servletPath;
                                    throw new InvalidParamException(errorMessage, key, parVal, servletPath, 10104);
                                }
                            }
                        }
                    }
                }
            }
        }       
        // Reached only when every entry passed or no rules exist, so the result is true here.
        return isPermitted;
    }
    
    /**
     * Reads a properties file from the conf directory and returns its non-blank values as access
     * file names. The keys only serve to list them, and the values come back in Properties key
     * order, not in file order.
     */
    private ArrayList loadAccessFiles(final String accessFileName) throws Exception
    {
         FileInputStream accessStream = null;
        Properties props = new Properties();
        ArrayList fileNames = new ArrayList();
        final String serverDir = SDDataManager.getInstance().getRootDir();
        final String sep = File.separator;
        final String accessFile = serverDir + sep + "server" + sep + "default" + sep + "conf" + sep + accessFileName;
        SecurityUtil.LOGGER.log(Level.INFO, "Location of " + accessFileName + " is : {0}" ,accessFile);
        try
        {
            accessStream = new FileInputStream(new File(accessFile));
            props.load(accessStream);
            Iterator iter = props.keySet().iterator();
            while(iter.hasNext())
            {
                String key = (String)iter.next();
                String value = props.getProperty(key);
                if(!value.trim().equals(""))
                {
                    fileNames.add(value);      
                }
            }
        }
        catch (FileNotFoundException fnfEx)
        {
            // A missing list file is rethrown, which fails construction in the same way as a
            // missing XML file.
            SecurityUtil.LOGGER.log(Level.SEVERE, "No such file present in the name " + accessFileName);
            fnfEx.printStackTrace();
            throw fnfEx;

        }
        finally
        {
            if (accessStream != null)
            {
                accessStream.close();
            }
        }
        SecurityUtil.LOGGER.log(Level.INFO,"No of access files present : {0}" , fileNames.size());
        return fileNames;
        
    }
}
