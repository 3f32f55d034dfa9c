package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.CustomMap;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailErrorCodes;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3SSLStore;
import org.eclipse.angus.mail.pop3.POP3Store;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.json.JSONObject;

public class MailUtilities
{
    private static MailUtilities mailutilities = null;
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    private static ConcurrentHashMap<Long,String> runningMailFetchingSchedules = new ConcurrentHashMap<Long, String>();
    private MailUtilities() 
    {}
    
    /**
     * Whether the mails go through the outgoing server's alternate host, the primary having
     * failed to connect; kept until the outgoing server's settings change.
     */
    public boolean sendingUsingAlternateHost() {
        return CacheUtil.getFromCache("SENDING_USING_ALTERNATE_HOST") != null;
    }

    public void setSendingUsingAlternateHost(String alternateHost) throws Exception {
        CacheUtil.addToCache("SENDING_USING_ALTERNATE_HOST", alternateHost, java.util.Arrays.asList("OutgoingMailServer"));
    }

    /**
     * Whether the mail is sent for the directory of all help desks (ESM) rather than for one.
     */
    public static boolean isESMOperation() {
        return Boolean.TRUE.equals(MDHThreadLocal.isESMDirectory());
    }

    public static MailUtilities getInstance() 
    {
        if(mailutilities == null) 
        {
            mailutilities = new MailUtilities();
        }
        return mailutilities;
    }

    /**
     * The outcome of a test mail as the mail settings page reads it: the status (success or
     * failure) and its message.
     */
    public static JSONObject constructResponseMessage(String status, String message)
    {
        return new JSONObject().put("status", status).put("message", message);
    }

    /**
     * With the detail of a failure (the mail server's error as the user reads it).
     */
    public static JSONObject constructResponseMessage(String status, String message, String detail)
    {
        return constructResponseMessage(status, message).put("detail", detail);
    }
    
    public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailOption) throws Exception {
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	HashMap connMap;
    	int conRes;
    	String message,  pendingMailCount;
    	if("javamail".equalsIgnoreCase(mailOption))
		{
			connMap = tryFolderConnection(true);
			conRes = (Integer) connMap.get("connresult");
			if(conRes == 1)
			{
				pendingMailCount = String.valueOf(connMap.get("pendingCount"));
				request.setAttribute("tryConnection", "Connection Successful.");
				message = bnd.getString("sdp.admin.email.saveandcheck.success");
			}
			else
			{
				pendingMailCount = "-";
				if(conRes == -10)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.settings");
				}
				else if(conRes == -20)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
				}
				else if(conRes == -30)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
				}
				else if(conRes == -31)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
				}
				else if(conRes == -32 || conRes == -35)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
				}
				else if(conRes == -33)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.popsmailbox");
				}
				else if(conRes == -36)
				{
					message = bnd.getString("email.proxy.failure.authentication");
				}
				else if(conRes == -37)
				{
					message = bnd.getString("email.proxy.failure.configuration");
				}
				else if(conRes == -40)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.cannotreadmailbox");
				}
				else
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown") + "<br><br>" + bnd.getString("sdp.error");
				}
			}
		}
		else
		{
			connMap = tryIncomingEWSServer();
			conRes = (Integer) connMap.get("connresult");
			if(conRes == 1)
			{
				pendingMailCount = String.valueOf(connMap.get("pendingCount"));
				((ExchangeService) connMap.get("service")).close();
				message = bnd.getString("sdp.admin.email.saveandcheck.success");
				request.setAttribute("tryConnection", "Connection Successful.");
			}
			else
			{
				pendingMailCount = "-";
				if(conRes == 301)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
				}
				else if(conRes == 302)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
				}
				else if(conRes == 303)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
				}
				else if(conRes == 304)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity");
				}
				else if(conRes == 305)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
				}
				else if(conRes == 306)
				{
					message = bnd.getString("email.proxy.failure.authentication");
				}
				else if(conRes == 307)
				{
					message = bnd.getString("email.proxy.failure.configuration");
				}
				else if(conRes == 400)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
				}
				else
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown") + "<br><br>" + bnd.getString("sdp.error");
				}
			}	
		}
		Boolean errorFolderOption = (Boolean)getCommonMailProperty("ERRORFOLDERENABLED");
		request.setAttribute("pendingMailCount", pendingMailCount);
		boolean isSuccess = (conRes == 1);
		JSONObject connectivityJson = new JSONObject();
		if(errorFolderOption){
			Integer errRes = (Integer) connMap.get("errorfolderresult");
			if(errRes != null){
				String errorMessage;
				if(errRes == 1){
					String errorMailsCount = String.valueOf(connMap.get("errorMailsCount"));
					request.setAttribute("errorMailsCount", errorMailsCount);
					errorMessage = getErrorFolderExceptionMessage(errRes); 
				}
				else{
					errorMessage = bnd.getString("mail.error.folder.connectivity", new String[]{getErrorFolderExceptionMessage(errRes)});
				}
				isSuccess = isSuccess && new Integer(1).equals(errRes);
				message = message + "\n" + errorMessage;
			}
		}
		connectivityJson.put("type", (isSuccess ? "success" : "failure"));
		connectivityJson.put("message", message);
		return connectivityJson;
    }

	public String getErrorFolderExceptionMessage(Integer errorCode){
		try{
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			if(errorCode == null){
				return bnd.getString("mail.error.folder.failure.54");
			}
			switch(errorCode){
				case 1:{
					return bnd.getString("mail.error.folder.success.1");
				}
				case 50:{
					return bnd.getString("mail.error.folder.failure.50");
				}
				case 51:{
					return bnd.getString("mail.error.folder.failure.51");
				}
				case 52:{
					return bnd.getString("mail.error.folder.failure.52");
				}
				case 53:{
					return bnd.getString("mail.error.folder.failure.53");
				}
				case 54:{
					return bnd.getString("mail.error.folder.failure.54");
				}
				default:{
					return bnd.getString("mail.error.folder.failure.54");
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return "Unknown error occurred. Please refer logs";
	}

	public static boolean putScheduleStartEntry(Long helpdeskid,String threadName){
		if(helpdeskid!=null && threadName!=null){
			if(runningMailFetchingSchedules.putIfAbsent(helpdeskid, threadName)==null){
				return true;
			}
		}
		return false;
	}

	public static void removeScheduleStartEntry(Long helpdeskid){
		try{
			runningMailFetchingSchedules.remove(helpdeskid);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static boolean isScheduleRunning(Long helpdeskId){
		return runningMailFetchingSchedules.containsKey(helpdeskId);
	}

    public HashMap tryFolderConnection(boolean closeResource)
    {
        Folder folder = null;
        Store store = null;
        HashMap connMap = new HashMap();
        int conRes = 0;
        boolean isIMAP = false;
	String host = null;String username = null;String password = null;String mailbox = null;
	String protocol = null;String tls = "false";Long proxyId=null;int port = 0;
	HashMap<String,Object> commonMap;MailAuthType authType;
	try{
	    connMap.put("mailserver", "javamail");
	    commonMap = getCommonMailProperties();
            Criteria isEnabledCriteria = new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
            Row incomingRow = getIncomingMailServerDetails().getDataObject("IncomingMailServer",isEnabledCriteria).getRow("IncomingMailServer"); 
	    if (incomingRow == null)
	    {
	       throw new NullPointerException("Incoming Row is empty!");
	    }
            Long authTypeId = (Long)incomingRow.getLong("AUTHTYPEID");
            authType = MailAuthType.fromId(authTypeId);
	    host = (String)incomingRow.getString("HOSTNAME");
	    username = (String)incomingRow.getString("USERNAME");
	    mailbox = (String)DBUtilities.getInstance().getResultObject("CommonMailProperties", null, "MAILBOX");
	    Long portid = (Long)incomingRow.getLong("PORTID");
	    proxyId = (Long)incomingRow.getLong("PROXYID");
	    
	    logger.log(Level.INFO,"portid : "+portid);
	    Criteria ct = new Criteria(Column.getColumn("MailPortDetails","PORTID"),portid,QueryConstants.EQUAL);
	    protocol = (String)DBUtilities.getInstance().getResultObject("MailPortDetails",ct,"EMAILTYPE");
	    connMap.put("protocol", protocol);
	    port = (int)((long)DBUtilities.getInstance().getResultObject("MailPortDetails",ct, "PORT"));
	    logger.log(Level.INFO,"protocol : "+protocol);
	    tls=DBUtilities.getInstance().getResultObject("MailPortDetails",ct,"TLSENABLED").toString();
	    logger.log(Level.INFO," tlsenabled : "+tls);
	    if(authType.equals(MailAuthType.BASIC))
	    {
                password = (String)incomingRow.getString("USERPWD"); 
	    }
            else if(authType.equals(MailAuthType.OAUTH))
            {
                password = OauthMailUtil.getInstance().getAccessTokenValue(incomingRow.getLong("OAUTHCREDENTIALID"), true, "javamail");
            }
	}
	catch(Exception etn)
	{
	    logger.log(Level.INFO,"Error in getting mail fetching information.");
	    etn.printStackTrace();
	    conRes = -10; //Improper Settings
	    connMap.put("connresult", conRes);
	    return connMap;
	}
	logger.log(Level.INFO,"host : "+host);
	logger.log(Level.INFO,"username : "+username);
	logger.log(Level.INFO,"mailbox : "+mailbox);
	logger.log(Level.INFO,"protocol : "+protocol);
	logger.log(Level.INFO,"port : "+port);

	Properties props = new Properties();
	String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	if (protocol.equalsIgnoreCase("pop3s"))
	{
               props.setProperty("mail.pop3.socketFactory.class",SSL_FACTORY);
                props.setProperty("mail.pop3.socketFactory.fallback", "false");
                props.setProperty("mail.pop3.socketFactory.port",new Integer(port).toString());
                props.setProperty("mail.pop3.port",new Integer(port).toString());
        }
	else if (protocol.equalsIgnoreCase("imaps"))
	{
               props.setProperty("mail.imap.socketFactory.class",SSL_FACTORY);
                props.setProperty("mail.imap.socketFactory.fallback", "false");
                props.setProperty("mail.imap.socketFactory.port",new Integer(port).toString());
                props.setProperty("mail.imap.port",new Integer(port).toString());
		if(tls.equalsIgnoreCase("true"))
		{
		    props.setProperty("mail.imap.starttls.enable","true");
		}
		else
		{
		    props.setProperty("mail.imap.starttls.enable","false");
		}
                
                if(authType.equals(MailAuthType.OAUTH))
                   {

                        props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
                   }
        }
            
            if(proxyId!=null){
			HashMap<String, String> proxyDetails =  HttpClientUtil.fetchProxyDetails();
			if(proxyDetails != null)
			{
				String proxyHostProp = "mail."+protocol.toLowerCase()+".proxy.host";
				String proxyPortProp = "mail."+protocol.toLowerCase()+".proxy.port";
				String proxyUserProp = "mail."+protocol.toLowerCase()+".proxy.user";
				String proxyPassProp = "mail."+protocol.toLowerCase()+".proxy.password";
				
		        String proxyHost = proxyDetails.get("proxyHost");
		        String proxyPort = proxyDetails.get("proxyPort");
		        String proxyUsername = proxyDetails.get("proxyUsername");
		        String proxyPassword = proxyDetails.get("proxyPassword");

		        if(!"".equals(proxyHost) && !"".equals(proxyPort))
				{
					props.setProperty(proxyHostProp, proxyHost);
	                props.setProperty(proxyPortProp, proxyPort);
	                if(!"".equals(proxyUsername))
	            	{
	                	props.setProperty(proxyUserProp, proxyUsername);
	                	props.setProperty(proxyPassProp, proxyPassword);
	            	}
	                logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from JAVAMAIL through the proxy server");
				}
			}
		}
            
	    //To add all mail.xxx properties dynamically from the db
	    try
	    {
		checkAndAddMailProperties(protocol, props);
	    }
	     catch(Exception e)
	     {
		 logger.log(Level.SEVERE,"Exception while setting additional mail properties.  Hence not setting any additional mail properties.",e);
	     }
        Session session = Session.getInstance(props, null);
	
	try
	{
	    Boolean isDebuggerEnabled = (Boolean) commonMap.get("maildebug");
	    session.setDebug(isDebuggerEnabled);
	    URLName url = new URLName(protocol,host,port,"",username,password);
		if (protocol.equalsIgnoreCase("pop3s"))
		{
		    store = new POP3SSLStore(session,url);
		    isIMAP = false;
		}	    
		else if (protocol.equalsIgnoreCase("imaps"))
		{
		    store = new IMAPSSLStore(session,url);
		    isIMAP = true;
		}
		else if (protocol.equalsIgnoreCase("pop3"))
		{
		    store = new POP3Store(session,url);
		    isIMAP = false;
		}	    
		else if (protocol.equalsIgnoreCase("imap"))
		{
		    store = new IMAPStore(session,url);
		    isIMAP = true;
		}
		logger.log(Level.INFO,"Obtained mail store from session.");
	    store.connect(host, port, username, password);
	    connMap.put("storeObj", store);
	}
	catch(AuthenticationFailedException afe)
	{
	    logger.log(Level.INFO,"Check if the username and password are correct");
	    afe.printStackTrace();
	    closeResources(folder, store);
	    conRes = -31;
	    connMap.put("connresult", conRes);
	    return connMap;
	}
	catch(MessagingException mexcep)
	{
	    closeResources(folder,store);
	    logger.log(Level.INFO,"Exception when connecting to store.");
	    conRes = -30;
	    mexcep.printStackTrace();
	    if (mexcep.toString().contains("PKIX"))
	    {
	    	conRes = -33;
		connMap.put("connresult", conRes);
	        return connMap;
	    
	    }
	    
	    if (mexcep.getCause() instanceof UnknownHostException)
	    {
	    conRes = -32;
	    }	
	    if (mexcep.getCause() instanceof ConnectException)
	    {
	    	conRes = -35;
	    	if(proxyId!=null){
	    		conRes = getErrorIdForProxyException(mexcep,"javamail");
	    	}
	    }
	    connMap.put("connresult", conRes);
	    return connMap;
	}

	
	try
	{
	    folder = store.getFolder(mailbox);			
	    folder.open(Folder.READ_WRITE);
	    Long pendingCount = (long)folder.getMessageCount();
	    conRes = 1;
	    connMap.put("folderObj", folder);
	    connMap.put("pendingCount", pendingCount);
	}
	catch(MessagingException folderExcep)
	{
	    logger.log(Level.INFO,"Exception when trying to open folder and get pending mail count.");
	    folderExcep.printStackTrace();
	    conRes = -40;
	}
	checkErrorFolderConnectivity(store,connMap);
	connMap.put("connresult", conRes);
	connMap.put("session",session);
	connMap.put("isIMAP",isIMAP);
	connMap.put("mailbox", mailbox);
	if(closeResource)
	{
		closeResources(folder,store);
	}
	return connMap;
    }

	private void checkErrorFolderConnectivity(Object object, HashMap connMap){
		if(object!=null && connMap!=null){
			HashMap<String,Object> commonMap;
			try{
				commonMap = getCommonMailProperties();
			}
			catch(Exception ex){
				ex.printStackTrace();
				logger.log(Level.INFO, "Failed to get commonMailProperties and so failed to check error folder connectivity");
				connMap.put("errorfolderresult", 54); //Unknown exception
				return;
			}
			Boolean errorFolderOption = (Boolean) commonMap.get("ERRORFOLDERENABLED");
			if(errorFolderOption){
				if(object instanceof Store){
					Store store = (Store) object;
					int errRes = 0;
					Long errorMailsCount;
					try{
						String folderName = (String)commonMap.get("ERRORFOLDERNAME");
						String folderId   = (String)commonMap.get("ERRORFOLDERIDENTIFIER");
						if(!isNullOrEmptyString(folderName)){
							if(isNullOrEmptyString(folderId)){
								ArrayList<jakarta.mail.Folder> errorFolders = new ArrayList<jakarta.mail.Folder>();
								for (jakarta.mail.Folder f : store.getDefaultFolder().list("*")) {
									if(folderName.equalsIgnoreCase(f.getName())){
										errorFolders.add(f);
									}
								}
								if(errorFolders.isEmpty()){
									errRes = 51; //No folders identified with name
								}
								else if(errorFolders.size()>1){
									errRes = 52; //Multiple folders identified with name
								}
								else{
									folderId = errorFolders.get(0).getFullName();
									updateFolderIdentifier(folderId);
								}
							}
							if(errRes==0){
								try{
									jakarta.mail.Folder errorFolder = store.getFolder(folderId);
									errorMailsCount = (long)errorFolder.getMessageCount();
									errRes = 1;
									connMap.put("errorFolderObj", errorFolder);
					        		connMap.put("errorMailsCount", errorMailsCount);
								}
								catch(MessagingException me){
									logger.log(Level.INFO,"Exception when trying to open error folder and get error mail count. Folder ID : "+folderId);
									me.printStackTrace();
									errRes = 53; //Error folder could not be read
								}
							}
						}
						else{
							errRes = 50; //Folder name not specified
						}
					}
					catch(Exception ex){
						logger.log(Level.INFO,"Exception when trying to find the error folder in the store");
						ex.printStackTrace();
						errRes = 54; //Unknown exception
					}
					connMap.put("errorfolderresult", errRes);
				}
				else if(object instanceof ExchangeService){
					ExchangeService service = (ExchangeService) object;
					int errRes = 0;
					Long errorMailsCount;
					try{
						String folderName = (String)commonMap.get("ERRORFOLDERNAME");
						String folderId   = (String)commonMap.get("ERRORFOLDERIDENTIFIER");
						if(!isNullOrEmptyString(folderName)){
							if(isNullOrEmptyString(folderId)){
								ArrayList<microsoft.exchange.webservices.data.core.service.folder.Folder> errorFolders = new ArrayList<microsoft.exchange.webservices.data.core.service.folder.Folder>();
								FolderView fv = new FolderView(10);
								PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
								ps.add(FolderSchema.DisplayName);
								fv.setPropertySet(ps);
								fv.setTraversal(FolderTraversal.Deep);
								SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
								FindFoldersResults ffr = service.findFolders(WellKnownFolderName.Root, sf, fv);
								for (microsoft.exchange.webservices.data.core.service.folder.Folder f : ffr.getFolders()) {
									if(folderName.equalsIgnoreCase(f.getDisplayName())){
										errorFolders.add(f);
									}
								}
								if(errorFolders.isEmpty()){
									errRes = 51; //No folders identified with name
								}
								else if(errorFolders.size()>1){
									errRes = 52; //Multiple folders identified with name
								}
								else{
									folderId = errorFolders.get(0).getId().getUniqueId();
									updateFolderIdentifier(folderId);
								}
							}
							if(errRes==0){
								try{
									microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, new FolderId(folderId));
									errorMailsCount = (long)errorFolder.getTotalCount();
									errRes = 1;
									connMap.put("errorFolderObj", errorFolder);
									connMap.put("errorMailsCount", errorMailsCount);
								}
								catch(Exception me){
									logger.log(Level.INFO,"Exception when trying to open error folder and get error mail count.");
									me.printStackTrace();
									errRes = 53; //Error folder could not be read
								}
							}
						}
						else{
							errRes = 50; //Folder name not specified
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
						errRes = 54; //Unknown exception
					}
					connMap.put("errorfolderresult", errRes);
				}
			}
		}
	}

	private void updateFolderIdentifier(String folderId){
		try{
			if(!isNullOrEmptyString(folderId)){
				DataObject commonDO = DataAccessUtil.getInstance().get("CommonMailProperties",(Criteria)null);
				if(!commonDO.isEmpty()){
					Row r = commonDO.getFirstRow("CommonMailProperties");
					r.set("ERROR_FOLDER_IDENTIFIER", folderId);
					commonDO.updateRow(r);
					ResourcesUtil.getInstance().update(commonDO);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
    public void checkAndAddMailProperties(String protocol, Properties props) throws Exception
    {
    	Iterator iter =  ServiceDeskUtil.getInstance().getAdditionalMailProperties(protocol);
		if(iter != null)
		{
			while(iter.hasNext())
			{
				Row tempRow = (Row)iter.next();
				String propName = (String)tempRow.get("PROPNAME");
				String propValue = (String)tempRow.get("PROPVALUE");
				if(propName != null && propValue != null)
				{
					logger.log(Level.INFO,"Property to be added : {0}, value : {1}",new Object[]{propName, propValue});
					props.setProperty(propName, propValue);
				}
			}
		}
    }
    
    public void closeResources(Folder folder, Store store)
    {
	try
	{
	    logger.log(Level.INFO,"Before closing folder in closeResources");
	    
	    if(folder!=null  && (folder.isOpen()))
	    {
		logger.log(Level.INFO,"folder is open so closing...");
		folder.close(true);
	    }
	    logger.log(Level.INFO,"before closing store");
	    if (store != null && store.isConnected())
	    {
		logger.log(Level.INFO,"store is connected so closing...");
		store.close();
	    }
	}
	catch(Exception xcep)
	{
	    logger.log(Level.INFO,"Exception when closing folder/store");
	    xcep.printStackTrace();
	}
    }
    
    public void closeResources(HashMap connMap){
	if(connMap!=null){
		String mailServer = (String) connMap.get("mailserver");
		if("javamail".equals(mailServer)){
			closeResources((Folder) connMap.get("errorFolderObj"),null);
			closeResources((Folder) connMap.get("folderObj"),(Store) connMap.get("storeObj"));
		}
	}
    }
    public boolean isSMTPAuthRequired() throws Exception
    {
       return isSMTPAuthRequired(null);
    }
    public boolean isSMTPAuthRequired(Long helpdeskID) throws Exception
    {
        String data = "false";
        DataObject globalDO= ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", QueryConstants.EQUAL);
        Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REQUIRE_AUTHENTICATION", QueryConstants.EQUAL);
        ct1 = ct1.and(ct2);
        if (helpdeskID != null){
        	ct1 = ct1.and(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskID,QueryConstants.EQUAL);
        }
        Object obj = globalDO.getValue("GlobalConfig", "PARAMVALUE", ct1);
        if(obj != null)
        {
        	data = obj.toString();
        }
        logger.log(Level.INFO," Is SMTP Authentication Required : {0}" , data);
        return Boolean.parseBoolean(data);
    }
    public void setSMTPAuthentication(boolean isRequired) throws Exception
    {
        try
        {
            String gconCategory="SMTPOutgoingMail";
            String gconParameter="REQUIRE_AUTHENTICATION";
            String data=isRequired+"";
            String table="GlobalConfig";
            SelectQuery sq=new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table,"*"));
            Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),gconCategory,QueryConstants.EQUAL);
            Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),gconParameter,QueryConstants.EQUAL);
            ct1=ct1.and(ct2);
            sq.setCriteria(ct1);
            DataObject dObject= DataAccessUtil.getInstance().get(sq);
            if (dObject.isEmpty())//no entry already exists
            {
              Row row=new Row(table);
              row.set("CATEGORY",gconCategory);
              row.set("PARAMETER",gconParameter);
              row.set("PARAMVALUE",data);
              dObject.addRow(row);
              ResourcesUtil.getInstance().add(dObject);
            }
            else
            {
              Row row=dObject.getFirstRow(table);
              row.set("PARAMVALUE",data);
              dObject.updateRow(row);
              ResourcesUtil.getInstance().update(dObject);
              ResourcesUtil.getInstance().update(dObject);
	        
            }	   
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occured while setting SMTPAuthentication");
            e.printStackTrace();
            throw e;
            
        }
	
    }
    public DataObject getIncomingMailServerDetails() throws Exception
    {
        List tableNames=new ArrayList();
        tableNames.add("IncomingMailServer");
        DataObject mailDO=(DataObject)CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
        if(mailDO==null)
        {
            mailDO=DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria)null);
            CacheUtil.addToCache("INCOMING_MAIL_SERVER",mailDO ,tableNames);
        }
	return mailDO;
    }
    
    public DataObject getIncomingEWSServerDetails() throws Exception
    {
        List tableNames=new ArrayList();
        tableNames.add("IncomingEWSServer");
        DataObject mailDO=(DataObject)CacheUtil.getFromCache("INCOMING_EWS_SERVER");
        if(mailDO==null)
        {
            mailDO=DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria)null);
            CacheUtil.addToCache("INCOMING_EWS_SERVER",mailDO ,tableNames);
        }
	return mailDO;
    }
    
     public DataObject getMailPortDetails() throws Exception
    {
        DataObject portDO = (DataObject)CacheUtil.getFromCache("MAIL_PORT_DETAILS");
        if(portDO == null)
        {
            portDO = DataAccessUtil.getInstance().get("MailPortDetails",(Criteria)null);
            List tableNames = new ArrayList();
            tableNames.add("MailPortDetails");
            CacheUtil.addToCache("MAIL_PORT_DETAILS",portDO,tableNames);
        }
        return portDO;
    }
    
    public DataObject getOutgoingMailServerDetails() throws Exception
    {
        List tableNames=new ArrayList();
        tableNames.add("OutgoingMailServer");
        DataObject mailDO=(DataObject)CacheUtil.getFromCache("OUTGOING_MAIL_SERVER");
        if(mailDO==null)
        {
            mailDO=DataAccessUtil.getInstance().get("OutgoingMailServer", (Criteria)null);
            CacheUtil.addToCache("OUTGOING_MAIL_SERVER",mailDO ,tableNames);
        }
        return mailDO;
    }
    
    public DataObject getOutgoingEWSServerDetails() throws Exception
    {
        List tableNames=new ArrayList();
        tableNames.add("OutgoingEWSServer");
        DataObject mailDO=(DataObject)CacheUtil.getFromCache("OUTGOING_EWS_SERVER");
        if(mailDO==null)
        {
            mailDO=DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria)null);
            CacheUtil.addToCache("OUTGOING_EWS_SERVER",mailDO ,tableNames);
        }
        return mailDO;
    }
    
    public DataObject getOutgoingMailAliases() throws Exception
    {
        List tableNames=new ArrayList(1);
        tableNames.add("OutgoingMailAliases");
        DataObject aliasDO=(DataObject)CacheUtil.getFromCache("OUTGOING_MAIL_ALIASES");
        if(aliasDO==null)
        {
            aliasDO=DataAccessUtil.getInstance().get("OutgoingMailAliases", (Criteria)null);
            CacheUtil.addToCache("OUTGOING_MAIL_ALIASES",aliasDO ,tableNames);
        }
        return aliasDO;
    }

    public void addToMessageIdCache(String messageId, Long sentTime) throws Exception 
    {
        synchronized("MESSAGE_ID_CACHE"){
            Integer cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
            if(cacheSize == null){
                getMessageIdCache();
            }
            CacheUtil.addToLRUCache("MESSAGE_ID_CACHE", messageId, sentTime, null);
        }
    }
   
    public Long fetchLeastTimeFromCache() throws Exception
    {
        LinkedHashMap cachedObject = getMessageIdCache();
        Long cachedSentTime = (Long)CacheUtil.getFromCache("MESSAGEID_LEAST_TIME");
        if(cachedObject!=null && !cachedObject.containsValue(cachedSentTime) && !cachedObject.isEmpty())
        {
            cachedSentTime = null;
            for(Iterator iter = cachedObject.entrySet().iterator();iter.hasNext();)
            {
                Map.Entry e = (Map.Entry) iter.next();
                Long time = (Long)e.getValue();
                if (cachedSentTime == null)
                {
                    cachedSentTime = time;
                }
                else if (cachedSentTime.longValue() > time.longValue())
                {
                    cachedSentTime = time;
                }
            }
            CacheUtil.addToCache("MESSAGEID_LEAST_TIME",cachedSentTime,null);
        }
        return cachedSentTime;
    }
            
    public boolean isNotificationMail(String messageId, Long sentTime) throws Exception
    {
        boolean isNotificationMail = false;
        if(messageId != null)
        {
            if(CacheUtil.checkLRUCacheContainsKey("MESSAGE_ID_CACHE", messageId)) {
                return true;
            }
            Long cachedSentTime = fetchLeastTimeFromCache();
            cachedSentTime = cachedSentTime==null?Long.valueOf(0):cachedSentTime;
            if(sentTime>cachedSentTime)
            {
                isNotificationMail = false;
            }
            else if(sentTime<cachedSentTime)
            {
                DataObject notDO=null;
                try{
                    notDO = DataAccessUtil.getInstance().get("Notification",new Criteria(Column.getColumn("Notification", "MESSAGEID"), messageId, QueryConstants.EQUAL,false));
                    if(!notDO.isEmpty() && notDO.containsTable("Notification"))
                    {
                        isNotificationMail = true; 
                    }
                }
                catch(Exception e)
                {
            		e.printStackTrace();
            		logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
                } 
            }
        }
        return isNotificationMail;
    }
    
    public LinkedHashMap getMessageIdCache() throws Exception
    {
        Integer cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
        if(cacheSize == null){
            synchronized("MESSAGE_ID_CACHE") {
                cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
                if(cacheSize == null) {
            		int cacheCount = 1000;
            		cacheCount = CacheUtil.getLRUCacheMaxSize("MESSAGE_ID_CACHE");
                    SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Notification"));
                    sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
                    sqlImpl.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
                    sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
                    sqlImpl.setRange(new Range(0, cacheCount));
                    sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONID"), false));
                    DataObject messageDO = DataAccessUtil.getInstance().get(sqlImpl);
                    for(Iterator iter = messageDO.getRows("Notification");iter.hasNext();)
                    {
                                        Row messageRow = (Row) iter.next();
                                        CacheUtil.addToLRUCache("MESSAGE_ID_CACHE",(String)messageRow.get("MESSAGEID"), (Long)messageRow.get("NOTIFICATIONDATE"), null);
                    }
                }
            }
        }
        LinkedHashMap cachedObject = new LinkedHashMap();
        cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap("MESSAGE_ID_CACHE");
        return cachedObject;   
    }
  	private static Integer syncInt = new Integer(1);

    public DataObject getIncomingMailAliases() throws Exception
    {
        ArrayList list2=new ArrayList(1);
        list2.add("IncomingMailAliases");
        DataObject dobj    =(DataObject)CacheUtil.getFromCache("INCOMING_MAIL_ALIASES");
		if(dobj==null) {
			synchronized (syncInt){// sync block 
			dobj    =(DataObject)CacheUtil.getFromCache("INCOMING_MAIL_ALIASES",list2);
				if(dobj==null) {	
				Criteria crit = null ;
						dobj    = DataAccessUtil.getInstance().get("IncomingMailAliases",crit);
						CacheUtil.addToCache("INCOMING_MAIL_ALIASES",dobj,list2);	
				}
			}//End of sync block
		}
        return dobj;
    }
    
    public HashMap<String,Object> getCommonMailProperties() throws Exception
    {
        ArrayList<String> tableNames = new ArrayList<String>();
	tableNames.add("CommonMailProperties");
        HashMap<String,Object> propsMap=(HashMap)CacheUtil.getFromCache("COMMONMAILPROPERTIES");
        if(propsMap==null)
        {
            propsMap=new HashMap<String,Object>();
            DataObject propsDO= ResourcesUtil.getInstance().get("CommonMailProperties",(Criteria)null);
	        Row r =null;
	        r = propsDO.getRow("CommonMailProperties", (Criteria)null);
            propsMap.put("fetchinterval",r.get("MAILFETCHINTERVAL"));
            propsMap.put("mailbox",r.get("MAILBOX"));
            propsMap.put("disablenewrequest",r.get("DISABLENEWREQUEST"));
            propsMap.put("exceptionlist",r.get("EXCEPTIONLIST"));
            propsMap.put("maildebug",r.get("MAILDEBUG"));
            propsMap.put("ERRORFOLDERENABLED",r.get("ERROR_FOLDER_ENABLED"));
            propsMap.put("ERRORFOLDERNAME",r.get("ERROR_FOLDER_NAME"));
            propsMap.put("ERRORFOLDERIDENTIFIER", r.get("ERROR_FOLDER_IDENTIFIER"));
            propsMap.put("ERRORSTOPMAILFETCHING",r.get("ERROR_STOP_MAIL_FETCHING"));
            propsMap.put("ERRORMAILSTHRESHOLD",r.get("ERROR_MAILS_THRESHOLD"));
            propsMap.put("ERRORMAILNOTIFICATIONENABLED",r.get("ERROR_MAIL_NOTIFICATION_ENABLED"));
            
            CacheUtil.addToCache("COMMONMAILPROPERTIES",propsMap,tableNames);
        }
        return propsMap;
    }

	public Object getCommonMailProperty(String propertyKey){
		if(isNullOrEmptyString(propertyKey)){
			return null;
		}
		try{
			return getCommonMailProperties().get(propertyKey);
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
    
    public String  getSelectedIncomingServer() throws Exception
    {
    	String incomingServer = null;
    	ArrayList tableNames = new ArrayList();
		tableNames.add("IncomingMailServer");
		tableNames.add("IncomingEWSServer");
		tableNames.add("GraphMailServer");
		incomingServer = (String)CacheUtil.getFromCache("SELECTED_INCOMINGSERVER", tableNames, true);
		if(incomingServer == null)
		{
			Criteria cri = new Criteria(new Column("IncomingMailServer","ISENABLED"),true,QueryConstants.EQUAL);
			DataObject mailAPIDO = DataAccessUtil.getInstance().get("IncomingMailServer",cri);
            if(!mailAPIDO.isEmpty()){
				incomingServer = "javamail";
			}
			cri = new Criteria(new Column("IncomingEWSServer","ISENABLED"),true,QueryConstants.EQUAL);
			DataObject ewsAPIDO = DataAccessUtil.getInstance().get("IncomingEWSServer",cri);
			if(!ewsAPIDO.isEmpty()){
				incomingServer = "ews";
			}
			if(!GraphUtil.getGraphMap(true).isEmpty()){
				incomingServer = "graph";
			}
			CacheUtil.addToCache("SELECTED_INCOMINGSERVER",incomingServer,tableNames);
		}
		return incomingServer;
    }
    public String  getSelectedOutgoingServer() throws Exception
    {
    	String outgoingServer = null;
    	ArrayList tableNames = new ArrayList();
		tableNames.add("OutgoingMailServer");
		tableNames.add("OutgoingEWSServer");
		tableNames.add("GraphMailServer");
		outgoingServer = (String)CacheUtil.getFromCache("SELECTED_OUTGOINGSERVER", tableNames, true);
        if(outgoingServer == null)
        {
        	Criteria cri = new Criteria(new Column("OutgoingMailServer","ISENABLED"),true,QueryConstants.EQUAL);
            DataObject mailAPIDO = DataAccessUtil.getInstance().get("OutgoingMailServer",cri);
            if(!mailAPIDO.isEmpty()){
            	outgoingServer = "javamail";
            }
            cri = new Criteria(new Column("OutgoingEWSServer","ISENABLED"),true,QueryConstants.EQUAL);
            DataObject ewsAPIDO = DataAccessUtil.getInstance().get("OutgoingEWSServer",cri);
            if(!ewsAPIDO.isEmpty()){
            	outgoingServer = "ews";
            }
            if(!GraphUtil.getGraphMap(false).isEmpty()){
            	outgoingServer = "graph";
            }
            CacheUtil.addToCache("SELECTED_OUTGOINGSERVER",outgoingServer,tableNames);
        }
        return outgoingServer;
    }
    
    public void setCommonMailProperties(EMailDefForm mailForm) throws Exception
    {
        DataObject dobj = DataAccessUtil.getInstance().get("CommonMailProperties",(Criteria)null);
		if(!dobj.isEmpty())
		{
			Long     fetchInterval = Long.valueOf(mailForm.getFetchInterval());
    	    Boolean  disableNewRequest = Boolean.valueOf(mailForm.getDisableNewRequest());
			Boolean  enableDebugStatus = Boolean.valueOf(mailForm.getEnableDebug());
			String exceptionList       = mailForm.getExceptionList();
			String errorFolderOptionStr = mailForm.getErrorFolderOption();
			
			String protocol = mailForm.getIncomingEmailType(); // pop3s, pop3, imaps, imap
			String mailType = mailForm.getIncomingMailOption(); //javamail, ews
			if(("javamail".equals(mailType))&&("pop3".equalsIgnoreCase(protocol) || "pop3s".equalsIgnoreCase(protocol))&&("true".equalsIgnoreCase(errorFolderOptionStr))){
				logger.log(Level.INFO,"Disabling errorFolderOption because the selected protocol is POP(S)");
				errorFolderOptionStr="false";
			}
			
			Boolean errorFolderOption  = Boolean.valueOf(errorFolderOptionStr);
			String errorFolderName     = mailForm.getErrorFolderName();

			Boolean stopFetching       = Boolean.valueOf(mailForm.getStopMailFetching());
			Long errorFolderThreshold  = Long.valueOf(mailForm.getErrorFolderThreshold());
			Boolean errorMailNotification = Boolean.valueOf(mailForm.getErrorNotification());

			logger.log(Level.FINEST, "fetchInterval form component is {0} ",  fetchInterval);
			logger.log(Level.FINEST, "disableNewRequest form component is {0} ", disableNewRequest);
			logger.log(Level.FINEST, "enableDebug form component is {0} ",   enableDebugStatus);
			logger.log(Level.FINEST, "exceptionList form component is {0} ",   exceptionList);
			logger.log(Level.FINEST, "errorFolderOption is {0} ",   errorFolderOption);
			logger.log(Level.FINEST, "errorFolderName is {0} ",   errorFolderName);
			logger.log(Level.FINEST, "stop mail fetching {0} after {1} mails",new Object[]{stopFetching,errorFolderThreshold});
			logger.log(Level.FINEST, "errorMail Notification {0} ",   errorMailNotification);

			Row propRow = dobj.getRow("CommonMailProperties",(Criteria)null);
    

			propRow.set("MAILDEBUG",enableDebugStatus);
    	    propRow.set("MAILFETCHINTERVAL",fetchInterval);
    	    propRow.set("DISABLENEWREQUEST",disableNewRequest);
			propRow.set("EXCEPTIONLIST",exceptionList);
			propRow.set("ERROR_FOLDER_ENABLED",errorFolderOption);

			if(errorFolderOption){
				if(isNullOrEmptyString(errorFolderName)){
					logger.log(Level.INFO,"Error folder name :: "+errorFolderName+" is null or empty. Hence, the error folder option is not saved");
					propRow.set("ERROR_FOLDER_ENABLED",false);
				}
				else{
					propRow.set("ERROR_FOLDER_NAME",errorFolderName);
					propRow.set("ERROR_STOP_MAIL_FETCHING",stopFetching);
					Long temp = Math.min(Math.max(1, errorFolderThreshold), 100);
					if(!temp.equals(errorFolderThreshold)){
						logger.log(Level.INFO,"errorFolderThreshold value ( "+errorFolderThreshold+" ) doesn't fall between 1 and 100. So, setting the value between 1 and 100 -> errorFolderThreshold :: "+temp);
					}
					errorFolderThreshold=temp;
					propRow.set("ERROR_MAILS_THRESHOLD",errorFolderThreshold);
					propRow.set("ERROR_MAIL_NOTIFICATION_ENABLED",errorMailNotification);
					propRow.set("ERROR_FOLDER_IDENTIFIER",null);
				}
			}

			dobj.updateRow(propRow);
		ResourcesUtil.getInstance().update(dobj);
		}
		else{
			logger.log(Level.INFO,"CommonMailProperties row is empty. Hence, not updating the commonMailProperties");
		}
    }
    public int testIncomingEWSServer(){
    	HashMap connMap = tryIncomingEWSServer();
    	if(connMap.get("service") != null){
    		((ExchangeService) connMap.get("service")).close();
    	}
    	return (Integer) connMap.get("connresult");
    }
    public HashMap tryIncomingEWSServer()
    {
    	HashMap connMap = new HashMap();
    	int conRes = 0;
    	Long proxyId = null;
        ExchangeService service = new ExchangeService();
        try
        {
        	connMap.put("mailserver", "ews");
            Criteria isEnabledCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
            Row incomingRow = getIncomingEWSServerDetails().getDataObject("IncomingEWSServer",isEnabledCriteria).getRow("IncomingEWSServer"); 
            if(incomingRow == null){
            	throw new NullPointerException("EWS Server Not configured! No row found!");
            }
            String ewsURL = (String)incomingRow.get("SERVERURL");
            String ewsUsername = (String)incomingRow.get("USERNAME");
            String ewsPassword = (String)incomingRow.get("USERPWD");
            proxyId = (Long)incomingRow.get("PROXYID");
            logger.log(Level.INFO,"ewsurl::"+ewsURL);
            service.setUrl(new URI(ewsURL));
            //fetching proxy details
            if(proxyId != null)
            {
            	HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            	if(proxyDetails != null)
    			{
            		String proxyHost = proxyDetails.get("proxyHost");
            		String proxyPort = proxyDetails.get("proxyPort");
            		String proxyUsername = proxyDetails.get("proxyUsername");
            		String proxyPassword = proxyDetails.get("proxyPassword");
            		WebProxyCredentials webProxyCredentials = null;
            		if(!"".equals(proxyUsername))
                	{
                		webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
                	}
    				if(!"".equals(proxyHost) && !"".equals(proxyPort))
    				{
    					int proxyPortInt = Integer.parseInt(proxyPort);
    					// proxy with credentials only when a proxy user name is set
    					WebProxy webProxy = (webProxyCredentials == null) ? new WebProxy(proxyHost, proxyPortInt) : new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
    					
    					service.setWebProxy(webProxy);
    					logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from EWS through the proxy server");
    				}
    			}
    		}
            if(MailAuthType.oauthId().equals(incomingRow.getLong("AUTHTYPEID"))){
				OauthMailUtil.getInstance().setHeader(service, incomingRow.getLong("OAUTHCREDENTIALID"), true, "ews");
			}else{
				int domainIndex = ewsUsername.indexOf("\\");
				ExchangeCredentials credentials = null;
				if(domainIndex!=-1){
					String domain = ewsUsername.substring(0, domainIndex); // domain name without the backslash
					ewsUsername = ewsUsername.substring(domainIndex+1); // user name after the backslash
					credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
				}
				else{
					credentials = new WebCredentials(ewsUsername, ewsPassword);
				}
				service.setCredentials(credentials);
			}

			Boolean isDebuggerEnabled = (Boolean) getCommonMailProperties().get("maildebug");
			if(isDebuggerEnabled){
				service.setTraceEnabled(true);
				service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
				service.setTraceListener(new ITraceListener() {
					public void trace(String traceType, String traceMessage) {
						logger.log(Level.INFO,"Type:"+traceType+" Message:"+traceMessage);
					}
				});
			}
			microsoft.exchange.webservices.data.core.service.folder.Folder folder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, WellKnownFolderName.Inbox);
			Long pendingCount = (long) folder.getTotalCount();
            conRes = 1;
            connMap.put("connresult", conRes);
			connMap.put("service", service);
			connMap.put("pendingCount", pendingCount);
			connMap.put("folderObj", folder);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			service.close();
			if(proxyId != null)
			{
				conRes = getErrorIdForProxyException(ex, "ews");
			}
			else
			{
				conRes = getEWSErrorIdForException(ex);
			}
			connMap.put("connresult", conRes);
		}
		if(conRes == 1){
			checkErrorFolderConnectivity(service,connMap);
		}
		return connMap;
    }

    public Integer getEWSErrorIdForException(Exception ex)
    {
	String rootCause = getRootException(ex).toString();
	//ERROR_ID									ERROR_MESSAGE
	//301										Username or Password Invalid
	//302										Invalid URL
	//303										Host Unreachable
	//304										Connectivity Issue/Firewall blocking the accessing the Internet
	//305										Invalid URL
	//400										Unknown Error Occurred
	if(rootCause.contains("(401)Unauthorized"))
	  {
	    return 301;
	  }
	  else if(rootCause.contains("(404)Not Found"))
	  {
	    return 302;
	  }
	  else if(rootCause.contains("java.net.UnknownHostException"))
	  {
	    return 303;
	  }
	  else if(rootCause.contains("java.net.NoRouteToHostException"))
	  {
	    return 304;
	  }
	  else if((rootCause.contains("NullPointerException")) && (ex.getMessage().contains("The request failed. null")))
	  {
	    return 305;
	  }
	  else
	  {
	    return 400;
	  }
    }

    public int testIncomingServer()
    {
		HashMap connMap  = tryFolderConnection(true);
        int connresult   = (Integer)connMap.get("connresult");
        return connresult;
    }
    
    public SMTPAuthenticator getSMTPAuthenticator(Properties props) throws Exception
    {
    	SMTPAuthenticator authenticator = null;
		Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
		Row row = getOutgoingMailServerDetails().getDataObject("OutgoingMailServer", isEnabledCriteria).getRow("OutgoingMailServer");
		if(row == null)
		{
			throw new NullPointerException("No Outgoing Mail Server Row Found/Enabled");
		}
		props.setProperty("mail.smtp.auth","true");
		MailAuthType type = MailAuthType.fromId(row.getLong("AUTHTYPEID"));
		if(type.equals(MailAuthType.BASIC)){ 
			authenticator =  getBasicSMTPAuthenticator(props);
		}
		else if(type.equals(MailAuthType.OAUTH)){
			props.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
			authenticator = getOauthSMTPAuthenticator(row.getLong("SERVERID"),row.getLong("OAUTHCREDENTIALID"));
		}
		return authenticator;
    }

    public SMTPAuthenticator getOauthSMTPAuthenticator(Long serverId,Long credId) throws Exception{
		Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, QueryConstants.EQUAL);
		Row row = DataAccessUtil.getInstance().get("SMTPAuthLoginInfo", serverIdCriteria).getRow("SMTPAuthLoginInfo");
		if(row == null)
		{
			throw new NullPointerException("No SMTPAuthLoginInfo row found for id: "+serverId);
		}
		String loginName = row.getString("LOGINNAME");
		String password = OauthMailUtil.getInstance().getAccessTokenValue(credId, false, "javamail");
		return new SMTPAuthenticator(loginName, password);
	}
    public SMTPAuthenticator getBasicSMTPAuthenticator(Properties props) throws Exception{
    	if(MailUtilities.getInstance().isSMTPAuthRequired() == true)
    	{
    		String tableName = "OutgoingMailServer";
    		String tableName1 = "SMTPAuthLoginInfo";
    		String tableName2 = "PasswordInfo";
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
    		sq.addSelectColumn(Column.getColumn(tableName, "SERVERID"));
    		sq.addSelectColumn(Column.getColumn(tableName, "HOSTNAME"));
    		sq.addSelectColumn(Column.getColumn(tableName, "ALTERNATEHOSTNAME"));
    		sq.addSelectColumn(Column.getColumn(tableName, "PORTID"));
    		sq.addSelectColumn(Column.getColumn(tableName1, "SERVERID"));
    		sq.addSelectColumn(Column.getColumn(tableName1, "LOGINNAME"));
    		sq.addSelectColumn(Column.getColumn(tableName1, "PASSWORDID"));
    		sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
    		sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINPASSWORD"));
    		Criteria basicAuthCriteria = new Criteria(Column.getColumn(tableName, "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
    		sq.setCriteria(basicAuthCriteria);
    		String[] baseColumns = new String[]{"SERVERID"};
    		Join j1 = new Join(tableName,tableName1,baseColumns,baseColumns,Join.LEFT_JOIN);
    		sq.addJoin(j1);
    		baseColumns = new String[]{"PASSWORDID"};
    		Join j2 = new Join(tableName1,tableName2,baseColumns,baseColumns,Join.LEFT_JOIN);
    		sq.addJoin(j2);
    		DataObject outgoingDO = DataAccessUtil.getInstance().get(sq);
    		String userName = null;
    		String passWord = null;
    		if(outgoingDO.containsTable("SMTPAuthLoginInfo"))
    		{
    			userName = (String)outgoingDO.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME");
    		}
    		if(outgoingDO.containsTable("PasswordInfo"))
    		{
    			passWord = (String)outgoingDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
    		}
                return new SMTPAuthenticator(userName, passWord);
    	}
    	else
    	{
			props.setProperty("mail.smtp.auth","false");
    	}
        return null;
    }
    public  Long getPendingMailCount()
    {
    	Long pendingMailCount = null;
    	try{
			String mailServer = getSelectedIncomingServer();
			if("javamail".equals(mailServer)){
				HashMap connMap = tryFolderConnection(true);
				int conRes = (Integer) connMap.get("connresult");
				if(conRes == 1){
					pendingMailCount = (Long) connMap.get("pendingCount");
				}
			}
			else if("graph".equals(mailServer)){
				MailFolder inbox = GraphUtil.getInstance().getGraphServiceClient(true, isMailDebugEnabled()).me().mailFolders("Inbox").buildRequest().get();
				pendingMailCount = inbox.totalItemCount == null ? 0L : inbox.totalItemCount.longValue();
			}
			else{
				HashMap ewsMap = tryIncomingEWSServer();
				int connRes = (Integer) ewsMap.get("connresult");
				if(connRes == 1){
					pendingMailCount = (Long) ewsMap.get("pendingCount");
					((ExchangeService) ewsMap.get("service")).close();
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return pendingMailCount;
    }

	public HashMap getConnectionMap(boolean closeResources) throws Exception{
		String mailServer = getSelectedIncomingServer();
		if("javamail".equals(mailServer)){
			return tryFolderConnection(closeResources);
		}
		else if("graph".equals(mailServer)){
			FetcherConnectionMap graphMap = getIncomingConnectionMap(closeResources, mailServer);
			HashMap connMap = new HashMap();
			connMap.put("mailserver", mailServer);
			connMap.put("connresult", graphMap.getConnectionResult().intValue());
			connMap.put("pendingCount", graphMap.getPendingCount());
			if(graphMap.getErrorConnectionResult() != null){
				connMap.put("errorfolderresult", graphMap.getErrorConnectionResult().intValue());
			}
			connMap.put("errorMailsCount", graphMap.getErrorMailsCount());
			return connMap;
		}
		else{
			HashMap connMap = tryIncomingEWSServer();
			if(closeResources && connMap.get("service") != null){
				((ExchangeService) connMap.get("service")).close();
			}
			return connMap;
		}
	}
    
    public static Throwable getRootException(Throwable exception)
    {
	Throwable causeExc=null;
	causeExc = exception;
	while(causeExc.getCause() != null)
	{
	    causeExc = causeExc.getCause();
	}
	return causeExc;
	
    }
    
    public String getMailErrorMessage(int errorCode)
    {
    	try{
    		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    		switch(errorCode)
	    	{	
	    		case -10: return bnd.getString("sdp.admin.testmail.incoming.10"); 
				case -31: return bnd.getString("sdp.admin.testmail.incoming.31"); 
				case -32: return bnd.getString("sdp.admin.testmail.incoming.32"); 
				case -35: return bnd.getString("sdp.admin.testmail.incoming.35"); 
				case -33: return bnd.getString("sdp.admin.testmail.incoming.33"); 
				case -36: return bnd.getString("admin.testmail.incoming.36");
				case -37: return bnd.getString("admin.testmail.incoming.37");
				case -40: return bnd.getString("sdp.admin.testmail.incoming.40"); 
				case 301: return bnd.getString("sdp.admin.testmail.incoming.31"); 
				case 302: return bnd.getString("sdp.admin.testmail.incoming.302"); 
				case 303: return bnd.getString("sdp.admin.testmail.incoming.32"); 
				case 304: return bnd.getString("sdp.admin.testmail.incoming.35"); 
				case 305: return bnd.getString("sdp.admin.testmail.incoming.302"); 
				case 306: return bnd.getString("admin.testmail.incoming.36");
				case 307: return bnd.getString("admin.testmail.incoming.37"); 
				case 400: return bnd.getString("sdp.admin.testmail.incoming.30"); 
				default: return bnd.getString("sdp.admin.testmail.error");
	    	}
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return "Unknown Error occurred. Please refer to logs";
    }
	/**
     * To check the status of Mail Fetching Schedule
     * @return true if the schedule is enabled
     * @return false if the schedule is not enabled or has finished execution
     */
    public boolean isMailFetchingScheduleRunning() {
        String scheduleName = getMailFetchingScheduleName();
		try {
			if(scheduleName == null){
				return false;
			}
			return CalendarScheduler.isScheduleEnabled(scheduleName);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
    }
	public String getMailFetchingScheduleName(){
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		if(helpdeskid!=null){
			return "MailFetchingSchedule_"+helpdeskid;
		}
		return null;
	}
	public static boolean isNullOrEmptyString(String object){
		return (object == null || object.trim().isEmpty());
	}
	public void putEntryInMailFetchingSchedule(Long scheduleid){
		try{
			DataObject mailFetchingScheduleDO = ResourcesUtil.getInstance().constructDataObject();
			Row r = new Row("MailFetchingSchedule");
			r.set("SCHEDULEID", scheduleid);
			r.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			mailFetchingScheduleDO.addRow(r);
			ResourcesUtil.getInstance().add(mailFetchingScheduleDO);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public Long getMailFetchingScheduleInterval() throws Exception{
		Long fetchInterval = null;
		HashMap<String,Object> hashMap = getCommonMailProperties();
		if(!hashMap.isEmpty())
		{
			fetchInterval = (Long) hashMap.get("fetchinterval");
		}
		return fetchInterval;
	}

	public void addMailFetchingSchedule(boolean startSchedule) throws Exception{
		StringBuilder logStr = new StringBuilder();
		String username;

		try{
			username = ServiceDeskUtil.getInstance().getLoginName();
        }
        catch(Exception ex){
            username = "System";
		}

        // Remove the existing mail fetching schedule from both schedulemetadata and schedulerengine also
		CalendarScheduler.deleteSchedule(getMailFetchingScheduleName());

        // Adding new schedule
        DataObject scheduleDO = ResourcesUtil.getInstance().constructDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", getMailFetchingScheduleName());
        scheduleDO.addRow(scheduleRow);

        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        periodicRow.set("TIME_PERIOD", getMailFetchingScheduleInterval());
        scheduleDO.addRow(periodicRow);

		Scheduler sc=CalendarScheduler.getScheduler();
        Long scheduleId = sc.createSchedule(scheduleDO);
		putEntryInMailFetchingSchedule(scheduleId);

        logStr.append(username).append(" has added a new mail fetching schedule.");
        logger.log(Level.INFO,logStr.toString());
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", logStr.toString(), null, 2, 1);

        if(startSchedule) {
            logStr = new StringBuilder();
            logStr.append(username);

            DataObject taskInputDO = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);
            sc=CalendarScheduler.getScheduler();
            sc.scheduleTask(getMailFetchingScheduleName(),"MailFetchingTemplate",taskInputDO,2,500,-1,"MailFetching");
	    logStr.append(" has started mail fetching schedule");
            logger.log(Level.INFO, logStr.toString());
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", logStr.toString(), null, 2, 1);
        }

	}
	public void updateAndStartMailFetchingSchedule(DataObject scheduleDO) throws Exception
	{
		StringBuilder builder = new StringBuilder();
		String username;
		try{
			username = ServiceDeskUtil.getInstance().getLoginName();
        }
        catch(Exception ex){
            username = "System";
        }
        if(scheduleDO == null || scheduleDO.isEmpty()) {
            throw new Exception("Empty schedule dataobject is being passed");
        }

	    Row periodicRow = scheduleDO.getRow("Periodic");
        Long existingTimePeriod = (Long)periodicRow.get("TIME_PERIOD");
        Long currentTimePeriod = getMailFetchingScheduleInterval();

        if(!existingTimePeriod.equals(currentTimePeriod)){
            periodicRow.set("TIME_PERIOD", currentTimePeriod);
            scheduleDO.updateRow(periodicRow);
	    	ResourcesUtil.getInstance().update(scheduleDO);
            builder.append(username).append(" has updated the mail fetching interval. ");
            logger.log(Level.INFO,builder.toString());
        }

	    ServiceDeskUtil.enableTaskInputForSchedule(getMailFetchingScheduleName(),"MailFetchingTemplate","MailFetching");

		builder.append(username).append(" has started the mail fetching schedule");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", builder.toString(), null, 2, 2);
	}
	public void stopAllMailFetchingSchedules() throws Exception
	{
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		try{
			CustomMap<Long,String> portalMap = MDHSettings.getInstance().getHelpdeskDetails();
			if(!portalMap.isEmpty()){
				Set<Long> set = portalMap.keySet(); 
				Iterator<Long> itr  = set.iterator(); 
				while(itr.hasNext()){
					Long portalId = itr.next();
					
					MDHThreadLocal.setHelpdeskId(portalId);
					stopMailFetchingSchedule();
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		finally{
			MDHThreadLocal.setHelpdeskId(helpdeskid);
		}
	}
	public void stopMailFetchingSchedule() throws Exception {
		StringBuilder builder = new StringBuilder();
		String username;
		try{
			username = ServiceDeskUtil.getInstance().getLoginName();
        }
        catch(Exception ex){
            username = "System";
        }
        builder.append(username);
        CalendarScheduler.disableTaskInputForSchedule(getMailFetchingScheduleName());
		builder.append(" has stopped the mail fetching schedule");
		logger.log(Level.INFO,builder.toString());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", builder.toString(), null, 2, 2);
	}

	/**
	 * Stops the schedule for the given reason (an error, a backup in progress, the user), which the
	 * system log records.
	 */
	public void stopMailFetchingSchedule(String reason) throws Exception {
		CalendarScheduler.disableTaskInputForSchedule(getMailFetchingScheduleName());
		logger.log(Level.INFO, "Mail fetching schedule stopped: {0}", reason);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", reason, null, 2, 2);
	}

    public DataObject getMailFetchingScheduleDO() throws Exception {
		ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("Schedule");
        tableNames.add("Scheduled_Task");
        tableNames.add("Periodic");
        tableNames.add("Task_Input");

		Criteria c = new Criteria(new Column("Schedule","SCHEDULE_NAME"), getMailFetchingScheduleName(), QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get(tableNames, c);
	}
	
	public static List<String> getOauthPropNames(String prefix){
		List<String> oauthPropKeys = new ArrayList<String>();
		switch(prefix)
		{
			case "incJavaOauth": 
				oauthPropKeys.addAll(Arrays.asList("Host","Username", "Email","Proto","Port","Tls","ProxyEnabled")); break;
			case "incEwsOauth":
				oauthPropKeys.addAll(Arrays.asList("ConnectUrl","Username","Email","ProxyEnabled")); break;
			case "outJavaOauth":
				oauthPropKeys.addAll(Arrays.asList("Host","AltHost","SenderName","Email","Username","Proto","Port","Tls","ProxyEnabled")); break;
			case "outEwsOauth":
				oauthPropKeys.addAll(Arrays.asList("ConnectUrl","Username","SenderName","Email","ProxyEnabled")); break;
		}
		oauthPropKeys.addAll(Arrays.asList("ClientId","ClientSecret","AuthUrl","TokenUrl","Scope"));
		return oauthPropKeys;
	}
	
	public static Properties extractOauthPropsFromRequest(HttpServletRequest request,String prefix){
		Properties oauthProps = new Properties();
		for(String suffix : MailUtilities.getOauthPropNames(prefix))
		{
			String propName = prefix + suffix;
			if(request.getParameter(propName)!=null)
			{
				oauthProps.setProperty(propName,request.getParameter(propName));
			}
		}
		return oauthProps;
	}
	
	public static Row getRowByAuthType(DataObject dataObject, String tableName,String colName, MailAuthType authType) throws Exception{
		if(dataObject.containsTable(tableName)){
			Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, colName), MailAuthType.getId(authType), QueryConstants.EQUAL);
			return dataObject.getRow(tableName,authTypeCriteria);
		}
		return null;
	}
	
	public static void setSuccessAlert(HttpServletRequest request,String message) throws Exception{
		setAlert(request,"success",message);
	}

	public void setFailureAlert(HttpServletRequest request,int errorCode,Properties props,String defaultMessage) throws Exception{
		String myCode = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
		String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
		for(String code : props.stringPropertyNames()){
			if(myCode.equals(code))
			{
				setFailureAlert(request,props.getProperty(code));
				logger.log(Level.SEVERE, props.getProperty(code)+" : "+errorMsg);
				return;
			}
		}
		defaultMessage += " : "+errorMsg;
		setFailureAlert(request,defaultMessage,true);
	}
	public static void setFailureAlert(HttpServletRequest request,String message) throws Exception{
		setFailureAlert(request, message,false);
	}
	public static void setFailureAlert(HttpServletRequest request,String message,boolean contactSupport) throws Exception{
		if(contactSupport){
			message += ("<br><br>" + new SDResourceBundle(request).getString("sdp.error"));
		}
		setAlert(request,"failure",message);
	}
	public static void setInfoAlert(HttpServletRequest request,String message) throws Exception{
		setAlert(request,"info",message);
	}
	public static void setWarningAlert(HttpServletRequest request,String message) throws Exception{
		setAlert(request,"warning",message);
	}
	public static void setAlert(HttpServletRequest request,String type,String message) throws Exception{
		setAlert(request, new JSONObject().put("type",type).put("message",message));
	}
	public static void setAlert(HttpServletRequest request,JSONObject jsonObject) throws Exception{
		String message = jsonObject.getString("message");
		message = message.replace("\n","<br>");
		message = XSSEncoder.getInstance().encodeJS(message);
		jsonObject.put("message",message);
		request.setAttribute("AlertMessage",jsonObject);
	}
	public  Integer getErrorIdForProxyException(Exception ex, String mailServerType)
	{
		if("ews".equals(mailServerType))
		{
			String rootCause = getRootException(ex).toString();
			//ERROR_ID									ERROR_MESSAGE
			//306										Proxy Authentication Failure
			//307										Proxy Configuration Error
			//400										Unknown Error Occurred
			
			if(rootCause.contains("(407)Proxy Authentication Required"))
		    {
		    	return 306;
		    }
		    else if(rootCause.contains("java.net.ConnectException"))
		    {
		    	return 307;
		    }
		    else
		    {
		    	return getEWSErrorIdForException(ex);
		    }	
		}
		else{
			if((ex.getCause()!=null)&&(ex.getCause().toString().contains("Proxy Authentication Required")))
			{
				return -36;
			}
			else if(ex.toString().contains("Using web proxy"))
			{
				return -37;
			}
			else
			{
				return -35;
			}
		}
	}
	/**
	 * 
	 * @return instanceid from licenseinfo cache. If not found will return free or trial based on usertype and will update cache
	 */
	public String getInstanceIdHeaderValue(){
		String instanceId;
		try
		{
		    instanceId = String.valueOf(((HashMap)CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
		}
		catch (NullPointerException npe)
		{
		    logger.log(Level.INFO, "Going to add PRODUCTLICENSE_INFO cache");
		    LicenseExpire.getInstance().getLicenseInfo();
		    instanceId = String.valueOf(((HashMap)CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
		}
		if ("".equals(instanceId))
		{
		    if ("F".equals(Wield.getInstance().getUserType()))
		    {
		        instanceId = "free";
		    }
		    else
		    {
		        instanceId = "trial";
		    }
		}
		if(isNullOrEmptyString(instanceId)){
			return "null";
		}
		return instanceId;
	}

	public JSONObject getOutgoingEmailAddress() throws Exception {
		JSONObject resultJSON = new JSONObject();
		String mailserver = MailUtilities.getInstance().getSelectedOutgoingServer();
		if("ews".equals(mailserver)){
			Criteria isEnabledCriteria = new Criteria(new Column("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			DataObject mailDO = MailUtilities.getInstance().getOutgoingEWSServerDetails().getDataObject("OutgoingEWSServer",isEnabledCriteria);
			if(mailDO!=null && !mailDO.isEmpty()){
				JSONObject innerJSON = new JSONObject();
				String senderName = (String) mailDO.getFirstValue("OutgoingEWSServer", "SENDERNAME");
				innerJSON.put("name", (senderName==null)?JSONObject.NULL:senderName);
				innerJSON.put("email", mailDO.getFirstValue("OutgoingEWSServer", "FROMEMAILID"));
				resultJSON.put("outgoing_address", innerJSON);
				return resultJSON;
			}
		}
		else{

			Criteria isEnabledCriteria = new Criteria(new Column("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			DataObject mailDO = MailUtilities.getInstance().getOutgoingMailServerDetails().getDataObject("OutgoingMailServer",isEnabledCriteria);
			if(mailDO!=null && !mailDO.isEmpty()){
				Criteria serverIdCriteria = new Criteria(new Column("OutgoingMailAliases", "SERVERID"), mailDO.getFirstValue("OutgoingMailServer", "SERVERID"), QueryConstants.EQUAL);
				DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases().getDataObject("OutgoingMailAliases", serverIdCriteria);
				if(aliasesDO!=null && !aliasesDO.isEmpty()){
					JSONObject innerJSON = new JSONObject();
					String senderName = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "SENDERNAME");
					innerJSON.put("name", (senderName==null)?JSONObject.NULL:senderName);
					innerJSON.put("email", aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID"));
					resultJSON.put("outgoing_address", innerJSON);
					return resultJSON;
				}
			}
		}
		return resultJSON;
	}

	private static Row  getRowForAuthType(DataObject dataObject,String tableName,String authTypeColName,MailAuthType authType) throws Exception{
		Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, authTypeColName),MailAuthType.getId(authType),QueryConstants.EQUAL);
		Row row = dataObject.getDataObject(tableName,authTypeCriteria).getRow(tableName);
		if(row==null)
		{
			throw new NullPointerException("No row found in " + tableName + " for authType: "+ authType.getValue());
		}
		return row;
	}
	public static Row getMailServerRow(boolean isIncoming, String mailType, MailAuthType authType) throws Exception
	{
		Row row = null;
		if(isIncoming){
			if("javamail".equalsIgnoreCase(mailType)){
				row =  getRowForAuthType(getInstance().getIncomingMailServerDetails(),"IncomingMailServer","AUTHTYPEID",authType);
			}
			else if("ews".equalsIgnoreCase(mailType)){
				row = getRowForAuthType(getInstance().getIncomingEWSServerDetails(),"IncomingEWSServer","AUTHTYPEID",authType);	
			}
		}
		else{
			if("javamail".equalsIgnoreCase(mailType)){
				row = getRowForAuthType(getInstance().getOutgoingMailServerDetails(),"OutgoingMailServer","AUTHTYPEID",authType);
			}
			else if("ews".equalsIgnoreCase(mailType)){
				row = getRowForAuthType(getInstance().getOutgoingEWSServerDetails(),"OutgoingEWSServer","AUTHTYPEID",authType);
			}
		}
		return row;		
	}
	
	public static boolean isProxyEnabled(boolean isIncoming, String mailType, MailAuthType authType) throws Exception 
    {
		Row mailServerRow = getMailServerRow(isIncoming,mailType,authType);
		String columnName = null;
		if(isIncoming){
			if("javamail".equalsIgnoreCase(mailType)){
				columnName = "PROXYID";
			}
			else if("ews".equalsIgnoreCase(mailType)){
				columnName = "PROXYID";
			}
		}
		else{
			if("javamail".equalsIgnoreCase(mailType)){
				columnName = "PROXYID";
			}
			else if("ews".equalsIgnoreCase(mailType)){
				columnName = "PROXYID";
			}
		}
		return (columnName!=null && mailServerRow.get(columnName)!=null);
	 }

	public static Proxy getProxy(boolean isIncoming, String mailType,MailAuthType authType) throws Exception{
		if(!isProxyEnabled(isIncoming,mailType,authType))
		{
			logger.log(Level.INFO,"Proxy not enabled for " + mailType + ". isIncoming: " + isIncoming);
			return null;
		}
		HashMap<String,String> proxyMap = HttpClientUtil.fetchProxyDetails();
		if(!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty())
		{
			logger.log(Level.INFO,"Setting username and password for proxy");
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != Authenticator.RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(proxyMap.get("proxyUsername"), proxyMap.get("proxyPassword").toCharArray());
			}
			});
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));	
	}
	
		/**
	 * 
	 * @param source - Source folder 
	 * @param target - Target Folder
	 * @param msgs - Messages to be moved.
	 */
	public void moveMails(Folder source, Folder target,Message[] msgs) throws Exception
	{
	    source.copyMessages(msgs, target);
	    source.setFlags(msgs,new Flags(Flags.Flag.DELETED), true);
	    source.expunge(); 
	}
	public void moveMails(microsoft.exchange.webservices.data.core.service.folder.Folder target,Item[] msgs) throws Exception
	{
	    FolderId folderId = target.getId();
		for(Item em : msgs){
			em.move(folderId);
		}
	}
	public boolean isSystemErrorNotificationConfigured() {
		Boolean status = false;
		logger.log(Level.INFO,"Inside isSystemErrorNotificationConfigured");
		try {
			if("on".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError", "SystemErrorNotification"))) {
				status = true;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO,"Going to return false");
		}
		return status;
	}
	public DataObject getMailConfigCache() throws Exception
    {
        DataObject mailConfigDO=(DataObject)CacheUtil.getFromCache("MAIL_CONFIG_DO");
        if(mailConfigDO==null) {
        	mailConfigDO =  DataAccessUtil.getInstance().get("MAILCONFIG", (Criteria)null);
        	ArrayList<String> tableNames = new ArrayList<String>(Collections.singletonList("MAILCONFIG"));
            CacheUtil.addToCache("MAIL_CONFIG_DO",mailConfigDO ,tableNames);
        }
		return mailConfigDO;
    }
	
	public String getMailConfigValue(String category,String parameter){
		try{
			return getMailConfigRow(category,parameter).getString("PARAMVALUE");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	public Row getMailConfigRow(String category,String parameter) throws Exception{
		Criteria c=null;
		if(!isNullOrEmptyString(category)){
			c = new Criteria(new Column("MAILCONFIG", "CATEGORY"), category, QueryConstants.EQUAL,false);
		}
		if(!isNullOrEmptyString(parameter)){
			Criteria p = new Criteria(new Column("MAILCONFIG", "PARAMETER"), parameter, QueryConstants.EQUAL,false);
			c = (c==null)?p:c.and(p);
		}
		return getMailConfigCache().getRow("MAILCONFIG",c);
	}
	
	public String sanitizeContent(String content){
		try{
			content = content.replaceAll("\\u0003","");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return content;
	}
	
	public void logSendingError(OutgoingMail mail, Exception ex){
		try{
			StringBuilder maildetails = new StringBuilder();
		    maildetails.append("An error occurred while sending mail. ");
		    maildetails.append("Mail Details : \n\n");
		    maildetails.append("To address : ").append(mail.toAddress).append("\n");
		    maildetails.append("Cc address : ").append(mail.ccAddress).append("\n");
		    maildetails.append("Subject : ").append(mail.title);
		    if (mail.module != null){
		    	maildetails.append("\n").append("Module : ").append(mail.module);
		    }
		    maildetails.append("\n").append("SystemNotification : ").append(mail.systemNotification);
            String exceptionMessage = "";
            exceptionMessage += ex.getMessage() + "\n\n";
            Throwable cause = ex.getCause();
            if (cause != null){
                exceptionMessage += "Exception trace : \n\n" + getRootCauseAsString((Exception)cause);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("MAIL_SENDING", null, maildetails.toString(), exceptionMessage, 1, 4);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getRootCauseAsString(Exception me){
		StringWriter sw = new StringWriter();
		try
		{
			if(me != null && (ServiceDeskUtil.getInstance().isAssetBuild() || !Class.forName("com.calvodex.servicedesk.mailutils.MailException").isInstance(me) || me.getCause() != null))
			{
				me.printStackTrace(new PrintWriter(sw));
			}
			else
			{
				sw.append("");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return sw.toString();
	}

	/**
	 * The connection of a fetching schedule to the enabled incoming server of that type
	 * ("javamail", "ews" or "graph"): result 1 with the open inbox and its pending count, and the
	 * error folder when that option is on; else the server's error code. With closeResources the
	 * folders and store are closed again (only the counts are wanted).
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer) throws MailException {
		FetcherConnectionMap connectionMap = new FetcherConnectionMap(mailServer);
		try {
			connectionMap.setCommonMailProperties(getCommonMailProperties());
		} catch (Exception ex) {
			throw new MailException("Failed to read the common mail properties", ex);
		}
		if ("javamail".equals(mailServer)) {
			HashMap connMap = tryFolderConnection(closeResources);
			connectionMap.setSessionObject((Session) connMap.get("session"));
			connectionMap.setStoreObject((Store) connMap.get("storeObj"));
			connectionMap.setImapConnection(Boolean.TRUE.equals(connMap.get("isIMAP")));
			fillConnectionMap(connectionMap, connMap);
		} else if ("ews".equals(mailServer)) {
			HashMap connMap = tryIncomingEWSServer();
			connectionMap.setExchangeServiceObject((ExchangeService) connMap.get("service"));
			fillConnectionMap(connectionMap, connMap);
		} else if ("graph".equals(mailServer)) {
			tryIncomingGraphServer(connectionMap);
		} else {
			throw new MailException("No mail server configured", null, MailErrorCodes.NO_MAIL_SERVER_CONFIGURED);
		}
		return connectionMap;
	}

	/**
	 * As getIncomingConnectionMap, for the server of that type whose settings are being tried with
	 * the given authentication ("basic" or "oauth"), which must be the enabled server's.
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer, String authType) throws MailException {
		logger.log(Level.INFO, "Connecting to the incoming {0} server with {1} authentication", new Object[]{mailServer, authType});
		return getIncomingConnectionMap(closeResources, mailServer);
	}

	private void fillConnectionMap(FetcherConnectionMap connectionMap, HashMap connMap) {
		connectionMap.setConnectionResult(((Integer) connMap.get("connresult")).longValue());
		connectionMap.setDefaultFolder(connMap.get("folderObj"));
		if (connMap.get("pendingCount") != null) {
			connectionMap.setPendingCount((Long) connMap.get("pendingCount"));
		}
		if (connMap.get("errorfolderresult") != null) {
			connectionMap.setErrorConnectionResult(((Integer) connMap.get("errorfolderresult")).longValue());
		}
		connectionMap.setErrorFolder(connMap.get("errorFolderObj"));
		connectionMap.setErrorMailsCount((Long) connMap.get("errorMailsCount"));
	}

	/**
	 * Connects to the mailbox of the incoming Graph server: its inbox with its count of mails, and
	 * the error folder (a mail folder of that name) when that option is on.
	 */
	private void tryIncomingGraphServer(FetcherConnectionMap connectionMap) {
		try {
			GraphServiceClient<okhttp3.Request> client = GraphUtil.getInstance().getGraphServiceClient(true, isMailDebugEnabled());
			connectionMap.setGraphClientObject(client);
			MailFolder inbox = client.me().mailFolders("Inbox").buildRequest().get();
			connectionMap.setDefaultFolder(inbox);
			connectionMap.setPendingCount(inbox.totalItemCount == null ? 0L : inbox.totalItemCount.longValue());
			connectionMap.setConnectionResult(1L);
			HashMap<String, Object> commonMap = connectionMap.getCommonMailProperties();
			if (Boolean.TRUE.equals(commonMap.get("ERRORFOLDERENABLED"))) {
				String folderName = (String) commonMap.get("ERRORFOLDERNAME");
				long errorResult = 51;
				if (isNullOrEmptyString(folderName)) {
					errorResult = 50;
				} else {
					List<MailFolder> folders = new ArrayList<MailFolder>();
					collectGraphMailFolders(client, client.me().mailFolders(), folders);
					for (MailFolder folder : folders) {
						if (folderName.equalsIgnoreCase(folder.displayName)) {
							if (errorResult == 1) {
								errorResult = 52;
								connectionMap.setErrorFolder(null);
								connectionMap.setErrorMailsCount(null);
								break;
							}
							connectionMap.setErrorFolder(folder);
							connectionMap.setErrorMailsCount(folder.totalItemCount == null ? 0L : folder.totalItemCount.longValue());
							errorResult = 1;
						}
					}
				}
				connectionMap.setErrorConnectionResult(errorResult);
			}
		} catch (ClientException ce) {
			logger.log(Level.SEVERE, "Exception while connecting to the Graph mailbox", ce);
			connectionMap.setConnectionResult((long) getGraphErrorCode(ce, true));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while connecting to the Graph mailbox", ex);
			connectionMap.setConnectionResult(400L);
		}
	}

	private void collectGraphMailFolders(GraphServiceClient<okhttp3.Request> client, MailFolderCollectionRequestBuilder request, List<MailFolder> folders) {
		MailFolderCollectionPage page = request.buildRequest().get();
		while (page != null) {
			for (MailFolder folder : page.getCurrentPage()) {
				folders.add(folder);
				if (folder.childFolderCount != null && folder.childFolderCount > 0) {
					collectGraphMailFolders(client, client.me().mailFolders(folder.id).childFolders(), folders);
				}
			}
			page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
		}
	}

	public void closeResources(FetcherConnectionMap connectionMap) {
		if (connectionMap != null && "javamail".equals(connectionMap.getMailServer())) {
			closeResources((Folder) connectionMap.getErrorFolder(), null);
			closeResources((Folder) connectionMap.getDefaultFolder(), connectionMap.getStoreObject());
		}
	}

	/**
	 * The error code of a Graph call that failed, as getMailErrorMessage reads it: 301 refused
	 * (401, 403), 303 host unknown, 304 not reachable, 400 anything else.
	 */
	public int getGraphErrorCode(ClientException ce, boolean isIncoming) {
		if (ce instanceof GraphServiceException) {
			int responseCode = ((GraphServiceException) ce).getResponseCode();
			if (responseCode == 401 || responseCode == 403) {
				return 301;
			}
		}
		Throwable root = getRootException(ce);
		if (root instanceof UnknownHostException) {
			return 303;
		}
		if (root instanceof ConnectException || root instanceof java.net.SocketTimeoutException) {
			return 304;
		}
		logger.log(Level.INFO, "Graph call to the {0} server failed: {1}", new Object[]{isIncoming ? "incoming" : "outgoing", root});
		return 400;
	}

	/**
	 * The connection to the enabled outgoing server of that type that a MailSender sends through.
	 */
	public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws MailException {
		return getOutgoingConnectionMap(mailServer, null);
	}

	/**
	 * As getOutgoingConnectionMap, for the server of that type whose authentication ("basic" or
	 * "oauth") is given; null takes the enabled server's.
	 */
	public SenderConnectionMap getOutgoingConnectionMap(String mailServer, String authType) throws MailException {
		SenderConnectionMap connectionMap = new SenderConnectionMap(mailServer);
		try {
			connectionMap.setDebugEnabled(isMailDebugEnabled());
			if ("javamail".equals(mailServer)) {
				Row serverRow = authType == null ? getOutgoingMailServerDetails().getRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL))
						: getMailServerRow(false, mailServer, MailAuthType.fromValue(authType));
				if (serverRow == null) {
					throw new MailException("No outgoing mail server configured", null, MailErrorCodes.NO_MAIL_SERVER_CONFIGURED);
				}
				Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), serverRow.get("PORTID"), QueryConstants.EQUAL);
				Row portRow = getMailPortDetails().getRow("MailPortDetails", portCriteria);
				String protocol = (String) portRow.get("EMAILTYPE");
				int port = ((Long) portRow.get("PORT")).intValue();
				connectionMap.setHost((String) serverRow.get("HOSTNAME"));
				connectionMap.setAlternateHost((String) serverRow.get("ALTERNATEHOSTNAME"));
				connectionMap.setPortNumber(port);
				connectionMap.setProtocol(protocol);
				connectionMap.setProxyId((Long) serverRow.get("PROXYID"));
				Row aliasRow = getOutgoingMailAliases().getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverRow.get("SERVERID"), QueryConstants.EQUAL));
				if (aliasRow != null) {
					connectionMap.setFromAddress((String) aliasRow.get("FROMEMAILID"));
					connectionMap.setFromName((String) aliasRow.get("SENDERNAME"));
				}
				Properties props = new Properties();
				String prefix = "smtps".equalsIgnoreCase(protocol) ? "mail.smtps." : "mail.smtp.";
				props.setProperty("mail.transport.protocol", "smtps".equalsIgnoreCase(protocol) ? "smtps" : "smtp");
				props.setProperty("mail.host", connectionMap.getHost());
				props.setProperty(prefix + "host", connectionMap.getHost());
				props.setProperty(prefix + "port", String.valueOf(port));
				if (Boolean.TRUE.equals(portRow.get("TLSENABLED"))) {
					props.setProperty(prefix + "starttls.enable", "true");
				}
				checkAndAddMailProperties(protocol, props);
				SMTPAuthenticator smtpAuthenticator = getSMTPAuthenticator(props);
				if (smtpAuthenticator != null && "smtps".equalsIgnoreCase(protocol)) {
					props.setProperty("mail.smtps.auth", "true");
				}
				Session session = Session.getInstance(props, smtpAuthenticator);
				session.setDebug(connectionMap.isDebugEnabled());
				connectionMap.setSession(session);
			} else if ("ews".equals(mailServer)) {
				Row serverRow = authType == null ? getOutgoingEWSServerDetails().getRow("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL))
						: getMailServerRow(false, mailServer, MailAuthType.fromValue(authType));
				if (serverRow == null) {
					throw new MailException("No outgoing EWS server configured", null, MailErrorCodes.NO_MAIL_SERVER_CONFIGURED);
				}
				MailAuthType type = MailAuthType.fromId(serverRow.getLong("AUTHTYPEID"));
				CommonExchangeService service = CommonExchangeService.getInstance("outgoing", type, (String) serverRow.get("FROMEMAILID"));
				service.setUrl(new URI((String) serverRow.get("SERVERURL")));
				if (MailAuthType.OAUTH.equals(type)) {
					service.setOauthCredentialId(serverRow.getLong("OAUTHCREDENTIALID"));
					service.setProxy(getProxy(false, mailServer, type));
				} else {
					service.setCredentials(new WebCredentials((String) serverRow.get("USERNAME"), (String) serverRow.get("USERPWD")));
				}
				URI url = service.getUrl();
				connectionMap.setExchangeService(service);
				connectionMap.setHost(url.toString());
				connectionMap.setPortNumber(url.getPort() == -1 ? 443 : url.getPort());
				connectionMap.setProtocol("ews");
				connectionMap.setProxyId((Long) serverRow.get("PROXYID"));
				connectionMap.setFromAddress((String) serverRow.get("FROMEMAILID"));
				connectionMap.setFromName((String) serverRow.get("SENDERNAME"));
			} else if ("graph".equals(mailServer)) {
				return connectOutgoingGraphMail(connectionMap.isDebugEnabled());
			} else {
				throw new MailException("No mail server configured", null, MailErrorCodes.NO_MAIL_SERVER_CONFIGURED);
			}
		} catch (MailException me) {
			throw me;
		} catch (Exception ex) {
			throw new MailException("Failed to connect to the outgoing " + mailServer + " server", ex);
		}
		return connectionMap;
	}

	private SenderConnectionMap connectOutgoingGraphMail(boolean debugEnabled) throws Exception {
		HashMap<String, Object> graphMap = GraphUtil.getGraphMap(false);
		if (graphMap.isEmpty()) {
			throw new MailException("No outgoing Graph server configured", null, MailErrorCodes.NO_MAIL_SERVER_CONFIGURED);
		}
		SenderConnectionMap connectionMap = new SenderConnectionMap("graph");
		String endpoint = (String) graphMap.get(MailConstants.GRAPHENDPOINT);
		connectionMap.setDebugEnabled(debugEnabled);
		connectionMap.setHost(endpoint);
		connectionMap.setPortNumber(443);
		connectionMap.setProtocol("graph");
		connectionMap.setProxyId((Long) graphMap.get(MailConstants.GRAPHPROXYID));
		connectionMap.setFromAddress((String) graphMap.get(MailConstants.GRAPHEMAILID));
		connectionMap.setHttpClient(GraphUtil.getInstance().getHttpClient(false, debugEnabled));
		connectionMap.setGraphServiceClient(GraphUtil.getInstance().getGraphServiceClient(false, debugEnabled));
		return connectionMap;
	}

	/**
	 * The outgoing Graph connection with mail debug off, for a mail whose content the debug log
	 * must not hold.
	 */
	public SenderConnectionMap connectOutgoingGraphMailDebugDisabled() throws MailException {
		try {
			return connectOutgoingGraphMail(false);
		} catch (MailException me) {
			throw me;
		} catch (Exception ex) {
			throw new MailException("Failed to connect to the outgoing Graph server", ex);
		}
	}

	/** The help desk of a mail fetching schedule (MailFetchingSchedule), or null. */
	public Long getHelpdeskIdForScheduleId(Long scheduleId) throws Exception {
		if (scheduleId == null) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("MailFetchingSchedule", new Criteria(Column.getColumn("MailFetchingSchedule", "SCHEDULEID"), scheduleId, QueryConstants.EQUAL), "HELPDESKID");
	}

	/** Notes when the current help desk's mails were last fetched (GlobalConfig MAIL_FETCHING). */
	public void updateLastMailFetchedTime() {
		try {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LAST_MAIL_FETCHED_TIME", MailConstants.MAILFETCHINGMODULE, String.valueOf(System.currentTimeMillis()));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while noting the last mail fetched time", ex);
		}
	}

	/** Whether mail debug is on (CommonMailProperties MAILDEBUG). */
	public boolean isMailDebugEnabled() {
		return Boolean.TRUE.equals(getCommonMailProperty("maildebug"));
	}

	/** The mail setting (MAILCONFIG) of this application. */
	public String getApplicationSpecificMailConfigValue(String category, String parameter) {
		return getMailConfigValue(category, parameter);
	}

	/**
	 * The custom truststore module of a mail server: the direction, type and authentication in
	 * capitals, as "INCOMING_EWS_OAUTH_MAIL_SERVER".
	 */
	public String getCustomTrustStoreModuleName(String direction, String mailType, MailAuthType authType) {
		return (direction + "_" + mailType + "_" + authType.getValue() + "_MAIL_SERVER").toUpperCase();
	}

	/**
	 * Readies a mail for sending: a system notification carries this server's instance id, which
	 * fetching reads back to know its own mails.
	 */
	public void preHookForSendMail(OutgoingMail mail) {
		if (mail.systemNotification && isNullOrEmptyString(mail.instanceId)) {
			mail.instanceId = getInstanceIdHeaderValue();
		}
	}

	/**
	 * Of the inline images a mail's content links to (media id to its API URL), those the mail may
	 * carry: images of the mail's own record (its id follows the entity in the URL). They are taken
	 * out of the given map, which keeps the others, and returned.
	 */
	public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail, HashMap<Long, String> unAuthorizedImageIdVsAPIUrls) {
		HashMap<Long, String> authorized = new HashMap<Long, String>();
		Iterator<Map.Entry<Long, String>> entries = unAuthorizedImageIdVsAPIUrls.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Long, String> entry = entries.next();
			String url = entry.getValue();
			if (mail.moduleId != null && url.matches(".*/api/v3/[^/]+/" + mail.moduleId + "/.*")) {
				authorized.put(entry.getKey(), url);
				entries.remove();
			}
		}
		return authorized;
	}

	/** The users who are administrators (their accounts hold the SDAdmin role), by user id. */
	public List<Long> getSDAdmins() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "USER_ID"), true));
		List<Long> admins = new ArrayList<Long>();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaLogin");
		while (rows.hasNext()) {
			admins.add((Long) ((Row) rows.next()).get("USER_ID"));
		}
		return admins;
	}

	/** Answers a request with the text (plain text, UTF-8). */
	public static void writeResponse(HttpServletResponse response, String message) {
		try {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().println(message);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while writing the response", ex);
		}
	}

	/**
	 * Whether the two comma-separated lists hold the same items, in any order (each item trimmed,
	 * empty items ignored).
	 */
	public boolean compareCommaSeparatedString(String first, String second) {
		Set<String> firstItems = new java.util.HashSet<String>();
		Set<String> secondItems = new java.util.HashSet<String>();
		for (String item : (first == null ? "" : first).split(",")) {
			if (!item.trim().isEmpty()) {
				firstItems.add(item.trim());
			}
		}
		for (String item : (second == null ? "" : second).split(",")) {
			if (!item.trim().isEmpty()) {
				secondItems.add(item.trim());
			}
		}
		return firstItems.equals(secondItems);
	}
}
