/*
 * Shared helper for a reporting integration. It sends notification mails to a configured admin
 * address, reads and writes JSON, text and XML files, and copies or moves configuration files
 * under the server root. It also opens HTTP(S) connections that can go through a configured proxy
 * and a module-specific trust store. A lazily created singleton holds the framework handler and
 * the server root directory, and most instance methods need that handler, so callers should obtain
 * the object through getInstance. Network calls share one path: getResponse or
 * getResponseAsConnection builds and configures the connection, then parseXML, Properties.load or
 * getResponseFromConnection reads the body.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.ds.query.DataSet;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IntegCommonUtil {
	
    /**
     * Single shared instance, created on the first getInstance call; nothing in this class resets
     * it.
     */
    private static IntegCommonUtil commonUtil =null;
	/**
	 * Framework handler used for mail, audit log, user, time zone, resource bundle and directory
	 * lookups; only getInstance assigns it, so an instance made with new has it null.
	 */
	private ZRMEFrameWorkHandler zrHandler =null;
	/**
	 * Root directory taken from the handler; prefixed to the relative paths handled by the file
	 * copy helpers.
	 */
	private String serverDir=null;
    	
	/**
	 * The handler is assigned before the root directory because the root directory is read from
	 * that handler.
	 */
	public static IntegCommonUtil getInstance() throws Exception{
		if(commonUtil ==null)
		{
			commonUtil = new IntegCommonUtil();
			commonUtil.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			commonUtil.serverDir = commonUtil.zrHandler.getRootDir(); 
		}
		return commonUtil;
	}
    
    /**
     * Overload that always marks the notification as a failure mail, by passing isFailure as true.
     */
    public void sendZRMailNotification(String title, String description) throws Exception {
    	sendZRMailNotification(title,description,true);
    }
    
    /**
     * Wraps the description in a localized greeting and closing line and sends it to the
     * configured EmailID. The fourth argument to sendMailNotification is whether that address
     * passes validateEmailID. Despite the throws clause, every exception is caught here, logged
     * and written to the audit log, so callers never see a mail failure.
     */
    public void sendZRMailNotification(String title, String description,boolean isFailure) throws Exception {
        try {
        	String rootUserEmailId =ConfigurationInterface.getConfigDetails("EmailID");
        	// Stays empty under an MSP license, so no name line is added there; otherwise the
        	// label is "Portal" for SCP licenses and "Help Desk" for the rest.
        	String helpdeskNameStr = "";
            if (!ServiceDeskUtil.isMSPLicense()) {
                helpdeskNameStr = "<br><br>" + (ServiceDeskUtil.isSCPLicense()?"Portal":"Help Desk") + " Name : " + zrHandler.getHelpDeskName(zrHandler.getCurrentHelpdeskID());
            }
            
            description = zrHandler.getResourceBuldleString("sdp.admin.zreports.notification.content.hi.message") + "<br><br>"+ description + helpdeskNameStr+"<br><br>"+zrHandler.getResourceBuldleString("sdp.admin.zreports.mail.sincerely.content");
         	
            // With no configured address the body is still built, but nothing is sent and nothing
            // is logged.
            if (rootUserEmailId != null) {
                if (validateEmailID(rootUserEmailId)) {
                	zrHandler.sendMailNotification(rootUserEmailId, title, description, true,isFailure);
                } else {
                	zrHandler.sendMailNotification(rootUserEmailId, title, description, false,isFailure);
                }
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in sending mail to configured zoho reports admin email id ", e);
            zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", "Exception in sending mail to configured zoho analytics admin email id ", 1, 4);
        }
       
    }
    
    /**
     * Linear search returning the position of the first entry equal to fileName. Unknown names get
     * Integer.MAX_VALUE, so when this is used as a sort key they go after every listed name.
     * Example: with ["a.xml","b.xml"], "b.xml" gives 1 and "c.xml" gives Integer.MAX_VALUE.
     */
    public int fileSortIndexOf(String fileName, JSONArray orderedFilenames) {
    	for(int i=0; i<orderedFilenames.length(); i++) {
    		if(orderedFilenames.get(i).equals(fileName)) {
    			return i;
    		}
    	}
    	return Integer.MAX_VALUE;
    }
    
	 public boolean validateEmailID(String searchText) {
	     final String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+"
	             + "\\.)+[a-zA-Z]{2,}))$";
	     Pattern p = Pattern.compile(ePattern);
	     Matcher m = p.matcher(searchText);
	     return m.matches();
	 }
	 
     /**
      * The calendar's time zone changes its fields but not getTimeInMillis, so the result is the
      * current epoch time in milliseconds as a decimal string, whatever zone getZRTimeStamp
      * returns.
      */
     public String getCurrentTime() throws Exception {
         GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
         String curTime = String.valueOf(cal.getTimeInMillis());
         return curTime;

     }

    /**
     * Runs the query and reads column 1 of up to rowCount rows as a long. Each row found
     * overwrites the previous value, so the last row read wins. Tracing rowCount 3 over rows
     * holding 5 and 7: cnt becomes 5, then 7, then the third next() finds nothing and cnt stays 7.
     * rowCount 0 returns 0 without reading. Query failures are logged and rethrown.
     */
    public long execAndGetCount(String query,int rowCount) throws Exception {
			long count = 0;
			try {
				count = (long)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Long>(){
					@Override
					public Long returnValue(DataSet ds) throws Exception{
						long cnt=0;
						// When no row is found, a rowCount of 1 yields 0; for larger counts the
						// data set is advanced again and cnt keeps its earlier value.
						for(int i=0;i<rowCount;i++)
						{
							if(ds.next()){ cnt = ds.getAsLong(1);
								}
                        else if(rowCount==1)
						{ cnt = 0; }
                        else
						{ ds.next(); }
                        }              
					return cnt;
					}
				});
				
			}
			catch(Exception e) {
				ZRLogger.log(Level.INFO, "Failed at How to get count", e);
				throw e;
			} 
			
			return count;
	 }
     
   
    /**
     * Looks up the current user's time zone code through the handler. A null or literal "null"
     * code falls back to the JVM default zone's ID. TimeZone.getTimeZone returns GMT for an ID it
     * does not recognise.
     */
    public TimeZone getZRTimeStamp() throws Exception {
        TimeZone stamp = null;
        Long accountId;
        String timeZoneCode = null;

        accountId  = zrHandler.getUserId();
        timeZoneCode = zrHandler.getUserTimeZone(accountId);

        if (timeZoneCode == null || "null".equals(timeZoneCode)) {
            TimeZone defaultTime = TimeZone.getDefault();
            timeZoneCode = defaultTime.getID();
        }
       stamp = TimeZone.getTimeZone(timeZoneCode);
        return stamp;
    }

     /**
      * Builds one log record keyed by column name, with the timestamp formatted in the JVM default
      * zone. Remarks always carry the build number and database type, plus DBID when that is
      * configured. If a config lookup throws, the map is never created and null is returned; if a
      * later handler call throws, the map comes back partly filled.
      */
     HashMap getLogMapValues(String operation, String errorInfo) {
        HashMap rowValsMap = null;
        try {
             String databaseID=ConfigurationInterface.getConfigDetails("DBID");
             String emailID=ConfigurationInterface.getConfigDetails("EmailID");
             rowValsMap = new HashMap();
             SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
             rowValsMap.put("Date", dtFmt.format(new Date()));
             rowValsMap.put("Operation", operation);
             rowValsMap.put("EmailId", emailID);
             rowValsMap.put("Logs", errorInfo);
             rowValsMap.put("Service", "SDP");
             if(databaseID!=null)
             {
            	 rowValsMap.put("Remarks","Build No : " + zrHandler.getBuildNo() + " , DB Type : " + zrHandler.getActiveDatabase()+" , DATABASEID :" + databaseID);
             }
            else
            {
            	 rowValsMap.put("Remarks","Build No : " + zrHandler.getBuildNo() + " , DB Type : " + zrHandler.getActiveDatabase());
             } 
            
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in generating log details for pushing into Zoho Reports", e);
        }
        return rowValsMap;
    }
     /**
      * Reads the file with the platform default charset, joins its lines without separators and
      * parses the text as one JSON object. A missing file or invalid JSON is logged at SEVERE and
      * rethrown, and the reader is closed in the finally block either way.
      */
     public JSONObject getJsonObject(String fileName) throws Exception{
		BufferedReader reader=null;
		try {
			reader = new BufferedReader(new InputStreamReader(
			new FileInputStream(fileName)));
			StringBuilder jsonString = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
			jsonString.append(line);
			}
			return new JSONObject(jsonString.toString());
		}
		catch (Exception e) {
				ZRLogger.log(Level.SEVERE, "failed to read the aplusmigrationhandling.json", e);	
				throw e;
		}
		finally{
			if(reader != null){
				reader.close();
			}
		}
	}
	/**
	 * Opens fileName for overwrite, truncating any existing content, and writes with the platform
	 * default charset. The text is buffered, so it reaches the file only when close runs in the
	 * finally block. Failures are logged at SEVERE and rethrown.
	 */
	public void writeToFile(String content, String fileName) throws Exception{
		BufferedWriter writer=null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(fileName)));
			writer.write(content);
		}
		catch (Exception e) {
				ZRLogger.log(Level.SEVERE, "failed to write the error.txt", e);	
				throw e;
		}
		finally{
			if(writer != null){
				writer.close();
			}
	}	
	}
	
	/**
	 * Parses the file with the builder from SecurityUtil.getDocumentBuilder. An entity resolver is
	 * installed on that builder before parsing, so it applies to this document.
	 */
	public org.w3c.dom.Document getAsXMLDoc(String fileName) throws Exception {
		 DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
         docFactory.setIgnoringElementContentWhitespace(true);
         
         docBuilder.setEntityResolver(new EntityResolver() {
             public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                 try {
                     // An entity with no public ID returns null, which leaves resolution to the
                     // parser's default handling.
                     if (publicId == null) {
                         return null;
                     }
                     // An entity with a public ID resolves to a bare XML declaration instead of
                     // its real target, so nothing is fetched for it.
                     return new InputSource(new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?>").getBytes()));
                 }
                 catch (final Exception e) {
                     ZRLogger.log(Level.INFO, "Exception in readng xml file name ", e);
                     return null;
                 }
             }
         });
         final Document doc = docBuilder.parse(new FileInputStream(fileName));
         return doc;
     }
	
	 /**
	  * Recreates ZRMEModulesCopy.xml as a document that holds only an empty modules root element,
	  * indented two spaces per level. Any failure is logged and rethrown wrapped, with the
	  * original exception kept as its cause.
	  */
	 public void removingEntriesInZRMEModules_Copyfile() throws Exception{
        	File f = null;
        	try {
				// The handler resolves the path from the zreports folder under serverDir and the
				// reference file name.
				String path = zrHandler.getESMDir(serverDir + File.separator + "zreports", File.separator + "reference"+File.separator+"ZRMEModulesCopy.xml");
				f = new File(path);
				// Tries to delete the file first. A new file is written only if the delete
				// succeeded or no file was there; an existing file that cannot be deleted is left
				// untouched.
				if(f.delete() || !f.exists())
				{
		            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		            // root elements
		            final Document doc = docBuilder.newDocument();
		            final Element rootElement = doc.createElement("modules");
		            doc.appendChild(rootElement);

		            // write the content into xml file
		            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

		            final Transformer transformer = transformerFactory.newTransformer();
		            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		            // Output property used by the Xalan-based transformer to set how many spaces
		            // each indent level gets.
		            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		            final DOMSource source = new DOMSource(doc);

		            final StreamResult result = new StreamResult( new File(path) );
		            transformer.transform(source, result);
				}
	        }
			 catch (final Exception e){
             final String message = "Excpetion in making emtpy file in ZRMEmodules_copy.xml";
             ZRLogger.log(Level.INFO, message, e);
             throw new Exception(message, e);
			 }
		  }
	 /**
	  * Resets ZRMEModulesCopy.xml first, then copies database_sql_queries.xml from the reference
	  * folder into uploadtool/conf. These paths have no serverDir prefix because
	  * copyZRMEModulesReferenceXMlFile adds it.
	  */
	 public void copyingAdvancedAnalyticsConfigFiles() throws Exception{
		 removingEntriesInZRMEModules_Copyfile();
			String source = zrHandler.getESMDir(File.separator + "zreports", File.separator + "reference" + File.separator + "database_sql_queries.xml");
	        String dest = zrHandler.getESMDir(File.separator + "zreports", File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_sql_queries.xml");
	        copyZRMEModulesReferenceXMlFile(source,dest);
	        
	 }
	 
	 /**
	  * Copies serverDir plus source to serverDir plus dest, overwriting dest. A missing source
	  * file is a silent no-op. On a copy failure the new exception carries only the message, and
	  * the original exception appears only in the log.
	  */
	 public void copyZRMEModulesReferenceXMlFile(String source,String dest) throws Exception{
		final File backupFile = new File(serverDir +source);
		if (backupFile.exists()) {
			try {
				FileUtils.copyFile(new File(serverDir +source), new File(serverDir +dest));
			} catch (final Exception e) {
				final String message = "Exception in copying the file " + source + " to " + dest;
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			}
		}
	}
	/**
	 * Serialises doc to fileName as indented UTF-8 XML. Whitespace-only text is stripped from the
	 * caller's document first, so indentation kept from parsing is not written next to the
	 * transformer's new indentation.
	 */
	public void WriteIntoXMLFile(org.w3c.dom.Document doc,String fileName) throws Exception{
		 final TransformerFactory transformerFactory = TransformerFactory.newInstance();
       transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
       transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

       final Transformer transformer = transformerFactory.newTransformer();

       removeWhitespaceAndEmptyElements(doc);
       transformer.setOutputProperty(OutputKeys.METHOD, "xml");
       transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
       transformer.setOutputProperty(OutputKeys.INDENT, "yes");
       transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

       final StreamResult result = new StreamResult(new File(fileName));
       final DOMSource source = new DOMSource(doc);

       transformer.transform(source, result);
	}

	/**
	 * Walks the tree depth first, visiting children from last to first so that removing one does
	 * not shift the indices still to be visited. Only empty or whitespace-only text nodes are
	 * removed; elements stay in place even when they end up empty.
	 */
	private void removeWhitespaceAndEmptyElements(final Node node) {
        if (node == null) {
            return;
        }
        final NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            final Node child = children.item(i);
            removeWhitespaceAndEmptyElements(child);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            }
        }
    }
	
	/**
	 * Removes every square bracket and wraps the rest in parentheses. For example, "[1, 2, 3]"
	 * becomes "(1, 2, 3)". A null argument throws NullPointerException.
	 */
	public String replaceParentheses(String pks) throws Exception {
        pks = pks.replace("[", "");
        pks = pks.replace("]", "");
        pks = "(" + pks + ")";
        return pks;
    }
	
	/**
	 * Sends a GET through getResponse and parses the body as XML. The finally block disconnects
	 * even when parsing throws.
	 */
	public org.w3c.dom.Document getXMLResposneForURL(String hostname, int port, String url) throws Exception {
        HttpURLConnection conn = null;
        org.w3c.dom.Document document = null;
        try {
	            conn = getResponse(hostname, port,url);
	            document = parseXML(conn.getInputStream());       
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return document;
    }
	
	 /**
	  * Builds the URL as https, the cleaned host, a colon, the port and then the given path. A
	  * proxy is used only when the fetched details have a non-empty host and port and the
	  * configuration enables a proxy for that origin. If the "aplusInteg" module has a custom
	  * trust store, its socket factory replaces the default one.
	  */
	 public HttpURLConnection getResponse(final String hostname, final int port, String url) throws Exception {
        HttpURLConnection conn = null;
        url = "https://" + zrHandler.removeURLCharacters(hostname) + ":" + port + url;
        try {
            final URL url1 = new URL(url);
        	 HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
        	 // When the proxy map is non-null, it must hold all four keys, because each value is
        	 // dereferenced without a null check.
        	 if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty()  && !httpProxy.get("proxyPort").isEmpty()  && ConfigurationInterface.getInstance().isProxyEnable("https://" + zrHandler.removeURLCharacters(hostname) + ":" + port )) {
                     if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty() )
                     {
                         // Authenticate
                         Authenticator.setDefault (new Authenticator() {
                             protected PasswordAuthentication getPasswordAuthentication() {
                                 if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                                     return null;
                                 }
                                 return new PasswordAuthentication(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword").toCharArray());
                             }
                         });
                     }
                     // A non-numeric proxy port throws NumberFormatException; conn is still null
                     // at that point, so the catch below rethrows it.
                     Proxy proxyname = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
                     conn = (HttpURLConnection) url1.openConnection(proxyname);
                 }
                 else
                 {
                     conn = (HttpURLConnection) url1.openConnection();
                 }
        	 if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
            	 ((HttpsURLConnection)conn).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("aplusInteg"));
            	 // This system property is set for the whole JVM, not just this connection.
            	 System.setProperty("sslEnabledProtocols", "TLS");
        	 }
        		
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception while setting https socket and hostname verifyer params");
            e.printStackTrace();
            // An exception raised after conn was opened, such as a trust store failure, is only
            // logged, and the connection continues with default SSL settings.
            if (conn == null) {
                throw e;
            }
        }
        conn.setConnectTimeout(20000);
        conn.setDoOutput(true);

        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
        // Calling getResponseCode sends the request now, so connect failures surface here rather
        // than when the caller reads the body.
        conn.getResponseCode();
        return conn;
    }  
      
	/**
	 * The stream is neither closed nor buffered here; callers release it by disconnecting the
	 * connection.
	 */
	private static org.w3c.dom.Document parseXML(final InputStream stream) throws Exception {
        DocumentBuilder objDocumentBuilder = null;
        org.w3c.dom.Document doc = null;
        try {
        	 objDocumentBuilder =SecurityUtil.getDocumentBuilder();
            doc = objDocumentBuilder.parse(stream);

        } catch (Exception ex) {
            throw ex;
        }
        return doc;
    }
	
	/**
	 * Loads the response body as Java properties; Properties.load on a byte stream decodes it as
	 * ISO 8859-1. The connection is disconnected in the finally block.
	 */
	public Properties requestFromServer(final String hostname, final int port, String url) throws Exception {
        final Properties prop = new Properties();
        HttpURLConnection conn = null;
        Document document = null;
        try {
            conn = getResponse(hostname, port,url);
            prop.load(conn.getInputStream());
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return prop;
    }
	
    /**
     * Adds or updates the "aplusInteg" trust store for the host and port taken from zropUrl. It
     * passes along the client IP, user agent, logged-in user ID and whether a proxy applies to
     * that URL. zropUrl must end with an explicit port, or getPortFromURL throws.
     */
    public void createSSLCertificate(HttpServletRequest request, String zropUrl) throws Exception {
    	JSONObject paramMap = new JSONObject();
        paramMap.put("ip_address", request.getRemoteAddr());
        paramMap.put("user_agent", request.getHeader("USER-AGENT"));
        paramMap.put("user_id", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
        paramMap.put("connect_with_proxy", ConfigurationInterface.getInstance().isProxyEnable(zropUrl));
		PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", getInstance().getHostNameFromURL(zropUrl), getInstance().getPortFromURL(zropUrl),true, paramMap);
    }
    
    /**
     * Inserts two links into the localized hostname validation message as its arguments: the help
     * URL and the build URL from configuration, each with localized link text.
     */
    public String contructSSLMessage(HttpServletRequest request) throws Exception {
    	Utilities utilities = Utilities.getInstance();
    	String helpUrl = ConfigurationInterface.getInstance().getPropertyValue("APLUS_SSL_HELP_URL");
        String buildUrl = ConfigurationInterface.getInstance().getPropertyValue("APLUS_BUILD_URL");
		String htmlTag =  "<a href=\""+ helpUrl + "\" target=\"_blank\" rel=\"noopener noreferrer\" class=\"text-link\"><span style=\"text-decoration: underline;\">" + utilities.getRequestSDBundle(request,"sdp.common.link") +"</span></a>";
		String buildLinkTag =  "<a href=\""+ buildUrl + "\" target=\"_blank\" rel=\"noopener noreferrer\" class=\"text-link\"><span style=\"text-decoration: underline;\">" + utilities.getRequestSDBundle(request,"sdp.admin.zreports.aplusupdate") +"</span></a>";

        return utilities.getRequestSDBundle(request, "sdp.admin.zreports.hostnamevalidation", new String[]{htmlTag, buildLinkTag});
    }
    
    /**
     * Same steps as getXMLResposneForURL: GET, parse the body as XML, disconnect in the finally
     * block.
     */
    public org.w3c.dom.Document requestFromServerAsDocument(final String hostname, final int port, String url) throws Exception {
        HttpURLConnection conn = null;
        org.w3c.dom.Document document = null;
        try {
            conn = getResponse(hostname, port,url);
            document = parseXML(conn.getInputStream());       
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return document;
    }
    
    /**
     * The "ishttps" entry must be present, because unboxing a null Boolean into the boolean
     * parameter throws NullPointerException. The result is the body string from
     * getResponseFromConnection.
     */
    public Object getResponseObject(HashMap connectionDetails) throws UnsupportedEncodingException, Exception{
        Object result = null;
        Boolean isHttps = (Boolean) connectionDetails.get("ishttps");
        HttpURLConnection conn = getResponseAsConnection(connectionDetails,isHttps);
        result = getResponseFromConnection(conn);
        return result;

    }
    
    /**
     * Configures a connection from the request map but does not send it; the request goes out when
     * the caller reads the response. Header order matters. Authorization is set from
     * "authorization", then replaced when "accessToken" is present. Content-Type defaults to
     * form-urlencoded. Entries under "headers" are applied last, so they override any header set
     * before them.
     */
    public HttpURLConnection getResponseAsConnection(HashMap requestObj,boolean isHttps) throws Exception{
        String urlStr = (String) requestObj.get("url");
        HttpURLConnection conn = null;
        OutputStreamWriter wr = null;
        FileInputStream fileInputStream = null;
        try {
            if(urlStr != null && (Boolean) requestObj.get("isZROP") && urlStr.contains(":") && ((String) urlStr).trim().startsWith("https")){
                String host = (String) urlStr.substring(urlStr.indexOf("//")+2,urlStr.length());
                if(host.contains(":")){
                    int startindex = host.indexOf(":");
                    urlStr = host.substring(startindex+1, host.length());
                    host = host.substring(0, startindex);
                    urlStr = "https://" + com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host) + ":"+urlStr;
                }
            }
            if(requestObj != null){
            	if( requestObj.get("protected_param") != null){
            		// Joined with "&", so the URL is expected to carry a query string already; for
            		// example, "...?a=1" becomes "...?a=1&" followed by the parameter.
            		urlStr = urlStr + "&" + requestObj.get("protected_param");
            	}
            }
            final URL url = new URL(urlStr);
            
            HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
            if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty()  && !httpProxy.get("proxyPort").isEmpty()  && ConfigurationInterface.getInstance().isProxyEnable(urlStr)) {
                if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
                    Authenticator.setDefault(new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                                return null;
                            }
                            return new PasswordAuthentication(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword").toCharArray());
                        }
                    });
                }
                Proxy proxyname = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort"))));
                conn = (HttpURLConnection) url.openConnection(proxyname);
            } else {
                conn = (HttpURLConnection) url.openConnection();
             }

            // Trust store errors are only logged, so the request still proceeds with the default
            // SSL socket factory.
            try{
                if (isHttps && PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
                	 ((HttpsURLConnection)conn).setSSLSocketFactory(PKIXPathUtil.getInstance().getSocketFactoryForModule("aplusInteg"));
                     System.setProperty("sslEnabledProtocols", "TLS");
                } 
            }
            catch(Exception e){
                ZRLogger.log(Level.INFO, "Exception while setting https socket and hostname verifyer params");
                e.printStackTrace();
            }
            conn.setConnectTimeout(20000);
            conn.setDoOutput(true);
            String serviceName = null;
            String requestType = (String) requestObj.get("requestType");
            // POST, PUT and DELETE are matched ignoring case; any other value, including a missing
            // requestType, falls back to GET.
            if(requestObj != null && requestType != null && requestType.equalsIgnoreCase("POST")) {
                conn.setRequestMethod("POST");
            } else if("PUT".equalsIgnoreCase(requestType)) {
                conn.setRequestMethod("PUT");
            }else if(requestObj != null && requestType != null && requestType.equalsIgnoreCase("delete")){
                conn.setRequestMethod("DELETE");
            }else{
                conn.setRequestMethod("GET");
            }
            if(requestObj != null && requestObj.get("authorization") != null){
            	String authorizationData = (String) requestObj.get("authorization");
            	// Removes the platform line separator from the value so the header is sent on a
            	// single line.
            	authorizationData = authorizationData.replace(System.getProperty("line.separator"), "");  
                conn.setRequestProperty("Authorization", authorizationData );
            }
            if(requestObj != null && requestObj.get("accessToken") != null){
                conn.setRequestProperty("Authorization", "Bearer " +requestObj.get("accessToken"));
            }
            if(requestObj != null && requestObj.get("Content-Type") != null){
                conn.setRequestProperty("Content-Type", (String) requestObj.get("Content-Type"));
            }else{
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            if(requestObj != null && requestObj.get("headers") != null){
           	 JSONObject headerParameters = (JSONObject)requestObj.get("headers");
           	 Iterator<String> headerParametersItr = headerParameters.keys();
           	 while(headerParametersItr.hasNext()){
           		 String key = headerParametersItr.next();
           		 String value = headerParameters.getString(key);
           		 conn.setRequestProperty(key, value);
           	 }
           }
            

        } catch(Exception e){
            ZRLogger.log(Level.INFO, "Exception while initiating Response >> " + e);
            throw e;
        }finally {
            if(fileInputStream != null){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return conn;
    }
    /**
     * Reads the whole body as text: the input stream below status 400 and the error stream at 400
     * or above. For example, a 404 returns the error page text. A null stream yields "". Lines are
     * joined without separators, using the platform default charset. An IOException is logged and
     * whatever was read so far is returned.
     */
    public String getResponseFromConnection(HttpURLConnection httpUrlConnection) throws Exception{
        String result = "";
        InputStream responseInputStream = null;
        BufferedReader in = null;
        int responseCode = -1;
        try{
        	 responseCode = httpUrlConnection.getResponseCode();
            //need to read both the HTTP error stream and response stream.
            if(responseCode < 400){
                responseInputStream = httpUrlConnection.getInputStream();
            }
            else if(responseCode >= 400){
                responseInputStream = httpUrlConnection.getErrorStream();
            }
            if(responseInputStream == null){
                return result;
            }
            in = new BufferedReader(new InputStreamReader(responseInputStream));
            String line = null;
            while ((line = in.readLine()) != null)
            {
            result += (line.toString());
            }
            in.close();
        } catch(IOException e){
            ZRLogger.log(Level.INFO, "Exception while getting Response from Connection >> " + e);
        }finally{
            if(responseInputStream != null){
                try {
                    responseInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
    /**
     * Formats epoch milliseconds with the given pattern, using the US locale and the JVM default
     * zone. A value of zero or below returns null. A bad pattern is logged, and null is returned.
     */
    public String getLongDateToString(long ld, String fmt) throws Exception {
        String dateFormat = null;
        try {
            if (ld > 0) {
                SimpleDateFormat formatter;
                formatter = new SimpleDateFormat(fmt, Locale.US); //No I18N
                Date theCreatedDate = new Date(ld);
                dateFormat = formatter.format(theCreatedDate);
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in getting long date to string ", e);
        }
        return dateFormat;
    }
    /**
     * Returns the file's modification time in epoch milliseconds, or 0 when the file does not
     * exist; File.lastModified also returns 0 on an I/O error.
     */
    public long getLastModifiedTime(String fileName) throws Exception {
        File file = new File(fileName);
        if (file.exists()) {
            return file.lastModified();
        } else {
            return 0l;
        }
    }
    
    /**
     * Moves a file by creating the destination folder tree if needed, copying the file into it and
     * then deleting the source. A missing source file does nothing. If the folder still does not
     * exist after mkdirs, the method logs and throws. Copy failures are rethrown with the file
     * names in the message.
     */
    public void moveConfigFiles(String fileName,String destfolder) throws Exception {
		
    	File destPath = new File(destfolder);
    	if(destPath.exists()==false){ 
			destPath.mkdirs();	
			}
		if(destPath.exists()) {
			final File backupFile = new File(fileName);
			if (backupFile.exists()) {
				try {
				FileUtils.copyFileToDirectory(new File(fileName), new File(destfolder));
				backupFile.delete();
				}
			catch (final Exception e) {
				final String message = "Exception in copying the file " + fileName + " to " + destfolder;
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			 } 
			}
		}
		else{
			ZRLogger.log(Level.INFO, "Exception in creating folder url ==> {0} ", destPath);
			throw new Exception("Exception in creating folder");
		}
	}
    
    /**
     * Turns every double quote into a single quote and every backslash into an underscore; for
     * example, a\"b becomes a_'b. A null argument is caught and logged, and null is returned.
     */
    public String replaceDoubleQuoteToSingleQuote(String content) throws Exception {
    	try {
    		content = content.replace("\"", "'");
    		content = content.replace("\\", "_");
    	} catch(Exception e) {
    		ZRLogger.log(Level.INFO, "Exception in replacing \"\" to ' ", e);
    	}
    	return content;
    }
    
    public String getHostNameFromURL(String url) {
    	url =url.substring(url.lastIndexOf("//")+2,url.length());
    	if(url.contains(":"))
    	{
    		url =  url.substring(0,url.lastIndexOf(":"));
    	}
    	else
    	{
    		url = url.substring(0,url.length());
    	}
    	return url;
    }
    
    public int getPortFromURL(String url) {
    	return Integer.parseInt(url.substring(url.lastIndexOf(":")+1));
    }    
}
