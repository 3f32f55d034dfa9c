/*
 * Supports turning fetched mail into service desk records. It reads mail parsing and processing
 * settings from the cached GlobalConfig and the mail configuration, resolves or creates the
 * sender's user, finds queues, parent ids and modules from subject delimiters, References headers
 * and notification message ids, parses FIELD=value commands out of a body, and fills a new work
 * order's rows from processed headers. The later methods act on an IncomingMail: they rebuild its
 * HTML from plain text, strip approval links, keep attachment streams readable again after upload
 * and tell senders or the administrator of problems; several wrap their failures in
 * FetcherException, which populateMailLog writes to the system log. Methods build on one another,
 * for example contactAdditionCheck goes through getAddedUserID to addNewUserFromMail, and
 * extractEmailCommands uses getMailProperties. All callers share the instance from getInstance,
 * which holds no per-mail state.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.mailutils.MailInterpreter;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import jakarta.mail.Address;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MailAPI {
	/**
	 * Created by the first getInstance call and handed to every later caller; every field of the
	 * class is static, so the instance carries no state of its own.
	 */
	private static MailAPI mailAPI = null;
	private static Logger logger = Logger.getLogger(MailAPI.class.getName());
	/**
	 * Size in bytes of both the read buffer and the BufferedInputStream in copyFile, so each read
	 * moves at most 1024 bytes.
	 */
	private static int bufferSize = 1024;
	/**
	 * Module name strings; "Request" is the same value getParentIdFromTitle compares against and
	 * getModuleFromHeader returns for a Notify_WorkOrder link.
	 */
	public static String request_module = "Request";
	public static String change_module = "Change";
	
	/**
	 * Lazily creates the shared instance on the first call and returns the same object afterwards;
	 * entering and exiting are logged at the logger's tracing level.
	 */
	public static MailAPI getInstance() {
		logger.entering("MailAPI", "getInstance()");
		if(mailAPI == null) {
			mailAPI = new MailAPI();
		}
		logger.exiting("MailAPI", "getInstance()");
		return mailAPI;
	}
	
	/**
	 * Copies each top-level key of the JSON text into a String map, reading values with getString.
	 * Any exception, from malformed text or a value getString cannot return, is only logged: the
	 * map built so far comes back, so unparsable text gives an empty map rather than an error.
	 */
	public HashMap jsonToMap(String t) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
               JSONObject jObject = new JSONObject(t);
               Iterator<?> keys = jObject.keys();
                   while( keys.hasNext() ){
                       String key = (String)keys.next();
                       String value = jObject.getString(key); 
                       map.put(key, value);

                   }
           } catch (Exception e) {
        	   logger.log(Level.INFO, "Exception occured while converting JSONObject to map::", e.getMessage());
           }    
        return map;
    }
	
	/**
	 * Expects a JSONObject whose values were put in as BufferedInputStream objects and returns
	 * them under the same keys. A value of any other type fails the cast; the exception is logged
	 * and the map keeps only the keys handled before it, in the JSON object's own key order.
	 */
	public HashMap jsonToStreamMap(JSONObject jObject) {
	HashMap<String, BufferedInputStream> map = new HashMap<String, BufferedInputStream>();
	BufferedInputStream bis = null;
	Iterator jItr = jObject.keys();
	try {
		while( jItr.hasNext() ){
			String key = (String)jItr.next();
		    bis = (BufferedInputStream) jObject.get(key);
			map.put(key, bis);
			
		}
	}catch (Exception e) {
		logger.log(Level.INFO, "Exception occured while converting JSONObject to StreamMap::", e.getMessage());
		e.printStackTrace();
	}    
	return map;
	}
	
	/**
	 * Turns JSON array text into a Vector in array order, each element as the JSON library returns
	 * it, so nested objects and arrays stay JSON types. Malformed text is logged and yields an
	 * empty Vector.
	 */
	public Vector jsonToVector(String t) {
	    Vector vec = new Vector();
	    try {
	           JSONArray arr = new JSONArray(t);
	           for(int i=0;i<arr.length();i++) {
	        	  vec.add(arr.get(i));
	           }
	       } catch (Exception e) {
	    	   logger.log(Level.INFO, "Exception occured while converting JSONObject to vector::", e.getMessage());
	       }    
	    return vec;
	}
	
	/**
	 * Finds which module a subject refers to by its marker: each non-base ModuleDelimiter row
	 * contributes the base delimiter followed by that module's delimiter, and the index of the
	 * marker's first occurrence is recorded. Example with base ## and delimiters RE for Request
	 * and CH for Change: "Re: ##RE-12## see ##CH-3##" records 4 for Request and 18 for Change, so
	 * Request is returned. Null when no marker occurs; subject must not be null.
	 */
	public String getModuleFromTitle(String subject) throws Exception {
		HashMap moduleMap = new HashMap();
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		String module = null;
		DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria)null);
		Criteria baseCri = new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), "BaseDelimiter", QueryConstants.NOT_EQUAL);
		Iterator itr = delimiterDO.getRows("ModuleDelimiter", baseCri);
		while(itr.hasNext()){
			Row delimiterRow = (Row)itr.next();
			String mod = (String)delimiterRow.get("MODULE");
			String delimiter = (String) delimiterRow.get("DELIMITER");
			// The stored delimiter is only the module part; it is always matched with the base
			// delimiter in front of it.
			delimiter = baseDelimiter + delimiter;
			if(subject.contains(delimiter)) {
				int moduleIndex = 0;
				if (subject.indexOf(delimiter) != -1) {
					moduleIndex = subject.indexOf(delimiter);
					// Keyed by position, so two markers starting at the same index keep only the
					// module of the row read later.
					moduleMap.put(moduleIndex, mod);
				}
			}
		}

		// the module whose delimiter appears first in the subject wins
		Map sortedMap = new TreeMap(moduleMap);
		Set set2 = sortedMap.entrySet();
		Iterator iterator2 = set2.iterator();
		// Only the first entry is read; an empty map leaves module null.
		if(iterator2.hasNext()) {
			Map.Entry me2 = (Map.Entry)iterator2.next();
			module = me2.getValue().toString();

			return module;
		}
		return module;

	}

	/**
	 * Returns the ids of queues that own any of the given To, Cc or Bcc addresses. Each argument
	 * is split on commas and the pieces are not trimmed, so a space after a comma stays part of
	 * the address; none of the three may be null, while an empty string contributes one empty
	 * entry.
	 */
	public Vector getQueueIdsForEmail(String toAddress, String ccAddress, String bccAddress) throws Exception {
		Vector vect = new Vector();
		String[] string_to = toAddress.split(",");
		String[] string_cc = ccAddress.split(",");
		String[] string_bcc = bccAddress.split(",");
		
		Criteria crit1 = new Criteria(new Column("Queue_Email","EMAIL"),string_to,QueryConstants.IN,false);
		Criteria crit2 = new Criteria(new Column("Queue_Email","EMAIL"),string_cc,QueryConstants.IN,false);
		Criteria crit3 = new Criteria(new Column("Queue_Email","EMAIL"),string_bcc,QueryConstants.IN,false);

		// One criterion per header list, OR-ed together: a queue matches if its address appears in
		// any of them.
		Criteria criteria = crit3.or(crit2.or(crit1));
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Queue_Email")); 
		// Every select column is wrapped in MAX and aliased back to its own name because the query
		// groups by QUEUEID; this yields one row per queue even when several of its addresses
		// match, so no queue id repeats in the result.
		Column col1 = new Column("Queue_Email", "QUEUEEMAILID").maximum();
		col1.setColumnName("QUEUEEMAILID");
		col1.setColumnAlias("QUEUEEMAILID");
		col1.setTableAlias("Queue_Email");
		Column col2 = new Column("Queue_Email", "QUEUEID").maximum();
		col2.setColumnName("QUEUEID");
		col2.setColumnAlias("QUEUEID");
		col2.setTableAlias("Queue_Email");
		Column col3 = new Column("Queue_Email", "EMAIL").maximum();
		col3.setColumnName("EMAIL");
		col3.setColumnAlias("EMAIL");
		col3.setTableAlias("Queue_Email");
		sql.addSelectColumn(col1);
		sql.addSelectColumn(col2);
		sql.addSelectColumn(col3);
		sql.addGroupByColumn(new Column("Queue_Email","QUEUEID"));
		// Left join to QueueDefinition so that its ISDELETED flag can be tested; only queues whose
		// definition is not deleted pass the criterion added below.
		Join join = new Join("Queue_Email","QueueDefinition",new String[]{"QUEUEID"}, new String[]{"QUEUEID"},Join.LEFT_JOIN);
		sql.addJoin(join);
		criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		logger.log(Level.FINE, "Select Query is : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject queue_do = DataAccessUtil.getInstance().get(sql);

		if (queue_do != null && queue_do.containsTable("Queue_Email")) {
			Iterator iter = queue_do.getRows("Queue_Email");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long queue_id = (Long) row.get("QUEUEID");
				vect.addElement(queue_id);
			}
		}
		logger.log(Level.INFO, "Queue vector to be returned is {0}", vect);
		return vect;
	}

	/**
	 * Traces a message id back to a queue in three nested steps: Notification rows with this
	 * MESSAGEID give notification ids, Notify_WorkOrder turns those into work order ids, and
	 * WorkOrder_Queue rows for those work orders give the queue. Returns the QUEUEID of the first
	 * WorkOrder_Queue row, or null when the chain finds nothing.
	 */
	public Long getRemoveQueueId_IfNotificationMail(String messageID, String module) throws Exception {
		Long queue_id = null;
		SelectQueryImpl subQuery0 = new SelectQueryImpl(new Table("Notification"));
		subQuery0.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));
		Criteria c0 = new Criteria(new Column("Notification", "MESSAGEID"), messageID, QueryConstants.EQUAL);
		subQuery0.setCriteria(c0);
		DerivedColumn column = new DerivedColumn("NOTIFICATIONID",subQuery0);

		SelectQueryImpl subQuery1 = new SelectQueryImpl(new Table("Notify_WorkOrder"));
		subQuery1.addSelectColumn(new Column("Notify_WorkOrder", "WORKORDERID"));
		Criteria c1 = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), column, QueryConstants.IN);
		subQuery1.setCriteria(c1);

		SelectQueryImpl sql2 = new SelectQueryImpl(new Table("WorkOrder_Queue"));
		sql2.addSelectColumn(new Column("WorkOrder_Queue", "*"));
		DerivedColumn column1 = new DerivedColumn("QUEUEID", subQuery1);
		Criteria c2 = new Criteria(new Column("WorkOrder_Queue", "WORKORDERID"), column1, QueryConstants.IN);
		sql2.setCriteria(c2);

		DataObject dob = DataAccessUtil.getInstance().get(sql2);
		if(dob != null && dob.containsTable("WorkOrder_Queue")){
			queue_id = (Long) dob.getFirstValue("WorkOrder_Queue", "QUEUEID");
		}
		return queue_id;
	}

	/**
	 * Delegates the whole decision to MailUtilities with the message id and the sent time.
	 */
	public boolean isNotificationMail(String messageID,Long sentDate) throws Exception {
		return MailUtilities.getInstance().isNotificationMail(messageID, sentDate);
	}

	/**
	 * Answers whether the sender already has an account, checking two places: first a contact
	 * whose EMAILID matches the address through a LIKE criterion and is linked to a user, then a
	 * login whose NAME matches the address and carries a USER_ID. Returns false only when the
	 * login search finds no login or no user for it; a matching contact or login gives true, and
	 * so does any exception, which is logged.
	 */
	public boolean checkContactDetailsForHandleRequesterAdditionInConsole(String fromAddress) {
		Long userID = null;
		Long contactId = null;
		Long loginId = null;
	    SelectQueryImpl sqImp2 = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
	    Join join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
	    sqImp2.addJoin(join);
	    
	    Column column2 = Column.getColumn("AaaContactInfo", "CONTACTINFO_ID");
	    sqImp2.addSelectColumn(column2);
	    Column column3 = Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID");
	    sqImp2.addSelectColumn(column3);
	    Column column4 = Column.getColumn("AaaUserContactInfo", "USER_ID");
	    sqImp2.addSelectColumn(column4);
	    Column column = Column.getColumn("AaaContactInfo", "EMAILID");
	    
	    Criteria criteria = new Criteria(column, fromAddress, QueryConstants.LIKE, false);
	    sqImp2.setCriteria(criteria);
	    logger.log(Level.INFO, "Select Query in handleRequesterAdditionInConsole for identifying contactinfo---> {0}", sqImp2);
	    try {
		    DataObject dataobject2 = DataAccessUtil.getInstance().get(sqImp2);
		    // The inner join means an AaaUserContactInfo row comes back only when the contact
		    // belongs to a user, so its presence decides the first branch.
		    Row row2 = dataobject2.getRow("AaaContactInfo");
		    Row row4 = dataobject2.getRow("AaaUserContactInfo");
		    if(row4 != null) {
		    	userID = (Long)row4.get("USER_ID");
		        contactId = (Long)row2.get("CONTACTINFO_ID");
		        logger.log(Level.INFO, "Returning from the Requester Addition In Console since the mailid  already exists as EMAIL_ID for another user: {0}", userID);
		        return true;
		    }else{
		    	logger.log(Level.INFO, "FFF Getting the contactId in handleRequesterAdditionInConsole through login name..");
		    	Column col1 = Column.getColumn("AaaLogin", "NAME");
			    Criteria crit1 = new Criteria(col1, fromAddress, QueryConstants.LIKE, false);		
			    // Two lookups: the login id by name first, then the user of that login id.
			    loginId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "LOGIN_ID");
			    if(loginId == null) {
			    	return false;
			    }
			    crit1 = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			    userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "USER_ID");
			    if(userID == null) {
			    	return false;
			    }
		    	logger.log(Level.INFO, "Returning from the Requester Addition In Console since the mailid  already exists as LOGIN_ID for another user : {0}", userID);
		    	return true;
		    }
	    }catch (Exception e) {
	    	logger.log(Level.SEVERE, "FFF Error in getting contactId of requester", e);
	    }
	    return true;
	}
	
	/**
	 * Resolves an existing user without creating one: by the address as an email through
	 * HdServiceDeskUtil, else by a login whose NAME matches it through LIKE. Null when neither
	 * finds a user.
	 */
	public Long getExistingUserId(String fromAddress) throws Exception{
		Long userID = HdServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
		if (userID == null) {
			Column col1 = Column.getColumn("AaaLogin", "NAME");
			Criteria crit1 = new Criteria(col1, fromAddress, QueryConstants.LIKE, false);
			userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "USER_ID");
		}
		return userID;
	}
	
	/**
	 * Returns the user owning a login named after the address, or creates a requester for the
	 * address. A lookup exception is logged and yields null without creating anything. contactId
	 * is never assigned here, so creation depends on loginId alone: it runs when no login matched,
	 * while a login found without a user skips creation and returns null.
	 */
	public Long addNewUserFromMail(String fromAddress, String sendersName, Long accountID) throws Exception {
		logger.log(Level.INFO, "FFF Getting the contactId through login name..");
		Long contactId = null;
	    Long loginId = null;
	    Long userID = null;
	    try {
	    	Column col1 = Column.getColumn("AaaLogin", "NAME");
		    Criteria crit1 = new Criteria(col1, fromAddress, QueryConstants.LIKE, false);		
		    loginId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "LOGIN_ID");
		    if(loginId != null){
		    	crit1 = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			    userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit1, "USER_ID");
			    if(userID != null) {
			    	logger.log(Level.INFO, "Going to return the user id matching the login : {0}", userID);
			    	return userID;
			    }
		    }
		}catch (Exception e) {
			logger.log(Level.SEVERE, "FFF Error in getting contactId", e);
			return null;
		}
	    if(contactId == null && loginId == null){
			// A null name becomes the address and "Not Provided" becomes the part before @,
			// through getSendersName.
			sendersName = getSendersName(fromAddress, sendersName);
			boolean addLogin = true;
            // A login named by the address and a generated password are added only when dynamic
            // user login is enabled; otherwise the requester has just a name and an email.
            if (!ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled() ) {
            	addLogin = false;
            }
			RequesterDefForm reqForm = new RequesterDefForm();
			reqForm.setFullName(sendersName);
			reqForm.setEmail(fromAddress);
			String userPwd = null;
			if(addLogin) {
				reqForm.setUserName(fromAddress);
				userPwd = ServiceDeskUtil.getInstance().getUserPassword();
				reqForm.setUserPwd(userPwd);
			}
			// The requester is added as a CI of the edited "Requester" CI type, its CI name being
			// the full name; the type id is turned into a String for the form.
			String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Requester"))+"";
			reqForm.setCiName(reqForm.getFullName());
			reqForm.setCiTypeId(ciTypeId);
			// With an MSP license and a known account, the requester is placed in the account's
			// default site and that site's unassigned department.
			if(ServiceDeskUtil.getInstance().isMSPLicense() && accountID != null){
				Long siteID = MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountID);
				logger.log(Level.INFO, "addUserThroEmail:accountID : {0}, siteID : {1} ", new Object[]{ accountID, siteID});
				reqForm.setSite(siteID.toString());	
				String department = MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(siteID.longValue()) + "";
				logger.log(Level.INFO, "addUserThroEmail:department : {0}", department);
				reqForm.setDeptName(department);
			}
			// handleAddCI stores the requester; the new user id is read from the AaaUser row of
			// the DataObject it returns.
			DataObject addedDO = CMDBUtil.getInstance().handleAddCI(reqForm);
			userID = (Long) addedDO.getFirstValue("AaaUser", "USER_ID");
			
			// Whether to mail the login details comes from the account's RequesterLogin_E-Mail
			// setting under MSP with an account, else from the global
			// EMail_Requester_On_Login_Info setting.
			boolean notifyUser = false;
			if(ServiceDeskUtil.getInstance().isMSPLicense() && accountID != null){
				notifyUser = MSPFactory.getMSPDeskUtil().isNotificationEnabled("RequesterLogin_E-Mail",accountID);
			}else{
				notifyUser = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info");
			}
			// The mail is sent only when a login was created, since it carries the user name and
			// the generated password.
			if(addLogin && notifyUser){
				HashMap userInfoMap = new HashMap();
				userInfoMap.put("userID", userID);
				userInfoMap.put("email", fromAddress);
				userInfoMap.put("userName", fromAddress);
				userInfoMap.put("userPwd",userPwd);
				userInfoMap.put("fullName",sendersName);
				NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userInfoMap, addedDO);
			}
		}
	    logger.log(Level.INFO, "FFF userID : {0}", userID);
	    return userID;
	}
	/**
	 * Resolves or creates the sender's user for an incoming mail. With an MSP license the account
	 * comes from the To addresses, else from the sender's address, and may stay null. Without it
	 * no account is used and, in IT360, a user obtained here is pushed to the console unless
	 * checkContactDetailsForHandleRequesterAdditionInConsole, run first, found the address already
	 * known.
	 */
	public Long getAddedUserID(String fromAddress, String toAddress, String sendersName) throws Exception {
		Long userID = null;
		boolean contactAvailable = false;
		if(ServiceDeskUtil.isIT360) {
	    	contactAvailable = checkContactDetailsForHandleRequesterAdditionInConsole(fromAddress);
	    	logger.log(Level.INFO, " ::::::contactAvailable ::::::: {0}", contactAvailable);
	    }
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
		    	Long accountID = null;
			accountID = MSPFactory.getMSPDeskUtil().getAccountIdForEmailAddresses(toAddress);
			if (accountID == null) {
				accountID = MSPFactory.getMSPDeskUtil().getAccountIdForRequester(fromAddress);
			}
        	userID = addNewUserFromMail(fromAddress, sendersName, accountID);
		}else{
			userID = addNewUserFromMail(fromAddress, sendersName, null);
			if(ServiceDeskUtil.isIT360 && !contactAvailable) {
				logger.log(Level.INFO, "Sync up the user in IT360 Console");
	        	if(userID != null) {
	        		// The console receives the address as both login id and email, the sender's
	        		// name as first name, and ADD_LOGIN as the text "true" or "false" following
	        		// the same dynamic user login switch addNewUserFromMail used.
	        		HashMap<String, String> hm = new HashMap<String, String>();
	        	    hm.put("LOGIN_ID", fromAddress);
	        	    hm.put("FIRST_NAME", sendersName);
	        	    hm.put("EMAIL_ID", fromAddress);
	        	    String addLogin = "true";
	        	    if (!ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled()) {
	        	    	addLogin = "false";
	                }
	        	    hm.put("ADD_LOGIN",addLogin);
	        	    logger.log(Level.INFO, "INPUT HASH:Log a ticket via EMAIL :{0}", hm);
	        	    HdSelectQueryUtil.getInstance().handleRequesterAdditionInConsole(hm);
	    		}
			}
		}
		return userID;
	}
	
	/**
	 * Reads EmailParsing / Accept_Email_From_New_User from the cached GlobalConfig. Only an
	 * existing row whose PARAMVALUE is not "true" in any case gives false; a missing row means
	 * mails from new users are accepted.
	 */
	public boolean processEmailFromNewUser() throws Exception {
		DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		      Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", QueryConstants.LIKE, false);
		      Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Accept_Email_From_New_User", QueryConstants.LIKE, false);
		      c1 = c1.and(c2);
		      Row row = dobj.getRow("GlobalConfig", c1);
		      if ((row != null) && (!"true".equalsIgnoreCase((String)row.get("PARAMVALUE")))) {
		          return false;
		        }
		        return true;
	}
	
	public String getSendersName(String fromAddress, String sendersName) {
		if (sendersName == null) {
         sendersName = fromAddress;
         } else if (sendersName != null && sendersName.equalsIgnoreCase("Not Provided")) {
           int index = fromAddress.indexOf("@");
           if (index != -1) {
        	   sendersName = fromAddress.substring(0, index);
           }
       }
		return sendersName;
	}
	
	/**
	 * True only when the EMAIL_PARSER / IS_ENABLED row exists and its value reads as true through
	 * Boolean.valueOf, which accepts "true" in any case; a missing, blank or other value gives
	 * false.
	 */
	public boolean emailParserEnabled() throws Exception {
		boolean parserEnabled = false;
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER", QueryConstants.LIKE, false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_ENABLED", QueryConstants.LIKE, false);
		crit = crit.and(crit1);
		DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row row = dobj.getRow("GlobalConfig", crit);
		if(row != null) {
			String parse = (String) row.get("PARAMVALUE");
			if(parse != null && !"".equals(parse.trim())) {
				Boolean bool = Boolean.valueOf(parse);
				parserEnabled = bool.booleanValue();
			}	
		}
		return parserEnabled;
	}
	
	/**
	 * The configured EMAIL_PARSER_SUBJECT_ID text that marks a subject for parsing, or null when
	 * no such GlobalConfig row exists.
	 */
	public String getSubjectString() throws Exception {
		String subjectString = null;
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER", QueryConstants.LIKE, false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMAIL_PARSER_SUBJECT_ID", QueryConstants.LIKE, false);
		crit = crit.and(crit1);
		DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row row = dobj.getRow("GlobalConfig", crit);
		if(row != null) {
			subjectString = (String) row.get("PARAMVALUE");
		}
		return subjectString;
	}
	
	/**
	 * Case-insensitive substring test of the subject against getSubjectString. Example: subject
	 * "Printer down [CMD]" and parse string "[cmd]" give index 13, so true. A null or blank
	 * subject or parse string gives false.
	 */
	public boolean isSubjectContainsString(String subject) throws Exception {
		boolean contains = false;
		String subjectString = getSubjectString();
			if(subject != null && !"".equals(subject.trim()) && subjectString != null && !"".equals(subjectString.trim())) {
			subject = subject.toLowerCase();
			subjectString = subjectString.toLowerCase();
			int index = subject.indexOf(subjectString);
			if(index > -1) {
				contains = true;
			}
		}
			logger.log(Level.INFO,"Subject contains parse string : {0}",contains);
		return contains;
	}
	
	/**
	 * Extracts FIELD=value pairs from a mail body into Properties, using the delimiter from
	 * getParseString, which must be configured since its length is read at once. Known field
	 * names, matched ignoring case, are stored under fixed keys such as category or reqtemplate;
	 * any other field is stored under its own name as written. A repeated field keeps its last
	 * value.
	 */
	public Properties getMailProperties(String contentStr) throws Exception {
		Properties prop = new Properties();
		contentStr = contentStr.trim();
		int contentLen = contentStr.length();
		String parseId = getParseString();
		String equal = "=";
		int parseIdLen = parseId.length();
		int index = contentStr.indexOf(parseId);
		int equalIndex = -1;
		// content is of the form <parseId>FIELD=value<parseId>FIELD=value<parseId>...
		while(index != -1) {
			// Each pass starts at an opening delimiter; with no "=" anywhere after it no pair can
			// follow, so parsing ends.
			equalIndex = contentStr.indexOf(equal, index + parseIdLen);
			if(equalIndex == -1 ) {
				break;
			}
			// If another delimiter comes before the "=", the current one opens no pair and
			// scanning moves on to that next one; when there is no next delimiter the index
			// becomes -1 and the loop ends.
			int nextParseIndex = contentStr.indexOf(parseId, index + parseIdLen );
			if( nextParseIndex < equalIndex ) {
				index = nextParseIndex;
				continue;
			}
			int endIndex = -1;
			if(equalIndex >= index + parseIdLen) {
				String field = contentStr.substring(index+parseIdLen, equalIndex);
				if (field != null) {
					field = field.trim();
				}
				// A blank field name is ignored; the else branch below restarts scanning just
				// after this delimiter.
				if(!field.equals("")) {
					// The value runs to the next delimiter after "="; a pair not closed by a
					// delimiter ends parsing and is dropped.
					endIndex = contentStr.indexOf(parseId, equalIndex);
					if(endIndex == -1) {
						break;
					}
					String value = contentStr.substring(equalIndex + 1, endIndex);
					if (value != null) {
						value = value.trim();
					}
					// Blank values are skipped; others go through getUnHTMLTrimmedString with 3500
					// before being stored.
					if(!value.equals("")) {
						value = StringUtil.getInstance().getUnHTMLTrimmedString(value, 3500);
						
						// A REQUESTID must be numeric; it is replaced by the id checkParentRequest
						// returns and stored as workOrderID. A non-number or a failed lookup is
						// logged and the field dropped, and a null result stores nothing.
						if(field.equalsIgnoreCase("REQUESTID")) {
							try {
								Long woId = new Long(value);
								woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
								if(woId != null) {
									prop.put("workOrderID",woId.toString());
								}
							} catch(Exception e) {
								logger.log(Level.SEVERE, "Exception while trying to get parent id for the request id", e);
							}	
						}	
						else if(field.equalsIgnoreCase("OPERATION")) {
							prop.put("operation",value);
						}	
						else if(field.equalsIgnoreCase("CATEGORY")) {
							prop.put("category",value);
						}	
						else if(field.equalsIgnoreCase("SUBCATEGORY")) {
							prop.put("subcategory",value);
						}	
						else if(field.equalsIgnoreCase("ITEM")) {
							prop.put("item",value);
						}	
						else if(field.equalsIgnoreCase("STATUS")) {
							prop.put("status",value);
						}	
						else if(field.equalsIgnoreCase("LEVEL")) {
							prop.put("level",value);
						}	
						else if(field.equalsIgnoreCase("MODE")) {
							prop.put("mode",value);
						}	
						else if(field.equalsIgnoreCase("PRIORITY")) {
							prop.put("priority",value);
						}	
						else if(field.equalsIgnoreCase("URGENCY")) {
							prop.put("urgency",value);
						}	
						else if(field.equalsIgnoreCase("IMPACT")) {
							prop.put("impact",value);
						}	
						else if(field.equalsIgnoreCase("IMPACTDETAILS")) {
							prop.put("impactDetails",value);
						}	
						else if(field.equalsIgnoreCase("GROUP")) {
							prop.put("group",value);
						}	
						else if(field.equalsIgnoreCase("TECHNICIAN")) {
							prop.put("technician",value);
						}	
						else if(field.equalsIgnoreCase("TECHNICIANEMAIL")) {
							prop.put("technicianemail",value);
						}	
						else if(field.equalsIgnoreCase("REQUESTER")) {
							prop.put("requester",value);
						}	
						else if(field.equalsIgnoreCase("REQUESTEREMAIL")) {
							prop.put("requesteremail",value);
						}	
						else if(field.equalsIgnoreCase("REQUESTTEMPLATE")) {
							prop.put("reqtemplate",value);
						}	
						else if(field.equalsIgnoreCase("REQUESTTYPE")) {
							prop.put("requesttype",value);
						}
						else if(field.equalsIgnoreCase("SITE")) {
							prop.put("site",value);
						}
						else if(field.equalsIgnoreCase("ASSET")) {
							prop.put("asset",value);
						}
						else if(field.equalsIgnoreCase("RESOLUTION")) {
							String resolution = value;
							// Only &lt; and &gt; are turned back into angle brackets; other
							// entities are kept.
							resolution = resolution.replaceAll("&lt;","<");
							resolution = resolution.replaceAll("&gt;",">");
							prop.put("resolution",resolution);
						}
						else if(field.equalsIgnoreCase("MEMO")) {
							prop.put("memo",value);
						}
						else if(field.equalsIgnoreCase("CLOSECOMMENT")) {
							prop.put("closecomment",value);
						}
						else if(field.equalsIgnoreCase("closeAccepted")) {
							prop.put("closeaccepted",value);
						}
						else if(field.equalsIgnoreCase("FCR")) {
							prop.put("fcr",value);
						} else if (field.equalsIgnoreCase("interestedParty")) {
							// interestedParty may arrive as HTML mailto links;
							// removeHTMLInMailAddress reduces it to a comma-separated address
							// list.
							value = removeHTMLInMailAddress(value);
							logger.log(Level.INFO, "The returned emailcc value : {0}",value);
							prop.put("interestedParty",value);
					    } else if (field.equalsIgnoreCase("Account")) {
					    	prop.put("account",value);
					    }
						else {
							prop.put(field,value);
						}
					}
				} else {
					// With a blank field name, the next search starts right after this opening
					// delimiter, so a delimiter that follows can still open a pair.
					endIndex = index;
				}
			}
		// After a pair, the search resumes past its closing delimiter, so that delimiter never
		// opens the next pair: with delimiter @@, "@@CATEGORY=Printer@@ @@PRIORITY=High@@" yields
		// category and priority, while "@@CATEGORY=Printer@@PRIORITY=High@@" yields only category.
		index = contentStr.indexOf(parseId, endIndex + parseIdLen);
		}
		logger.log(Level.FINE, "Props parsed from Email : {0}", prop);
		return prop;
	}
	
	/**
	 * The delimiter text that brackets each FIELD=value pair for getMailProperties; null when
	 * EMAIL_PARSER_DELIMITER is not configured.
	 */
	private String getParseString() throws Exception {
		String parseString = null;
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER", QueryConstants.LIKE, false);
		Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMAIL_PARSER_DELIMITER", QueryConstants.LIKE, false);
		crit = crit.and(crit1);
		DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Row row = dobj.getRow("GlobalConfig", crit);
		if(row != null) {
			parseString = (String) row.get("PARAMVALUE");
		}	
		return parseString;
	}
	
	/**
	 * Builds the relative attachment folder ../fileAttachments/<module>/<month><year>/<id>, the
	 * middle part being crTime formatted as MMMyyyy in US English, a three-letter month such as
	 * Mar followed by the four-digit year, so folders group by creation month. Example: module
	 * Request, id 42 and a March creation time give ../fileAttachments/Request/Mar<year>/42. Parts
	 * are joined with File.separator; crTime and woID must not be null.
	 */
	public  String getTargetPath(Long crTime, Long woID, String module) {
    	Date dt = new Date (crTime.longValue());
    	logger.log(Level.INFO,"MPWOUTIL : dt : {0}",dt);
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
        String date = sd.format(dt);
        logger.log(Level.INFO,"MPWOUTIL : date : {0}",date);
		String appHome =".." +File.separator+"fileAttachments" +File.separator+module+ File.separator +date+ File.separator + woID.toString();
        logger.log(Level.INFO,"MPWOUTIL : targetPath : {0}",appHome);
    	return appHome;
    }
	
	/**
	 * Copies fromloc to toloc in chunks of bufferSize bytes, creating or overwriting the target.
	 * Failures while opening or copying are logged and not rethrown; only an error while closing
	 * in the finally block reaches the caller.
	 */
	public void copyFile(String fromloc, String toloc) throws Exception {
		logger.log(Level.INFO, "fromloc : {0}  toloc : {1}", new Object[] { fromloc, toloc });
		int c = 0;
		int br = 0;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fos = new FileOutputStream(toloc);
			fis = new FileInputStream(fromloc);
			bis = new BufferedInputStream(fis, bufferSize);
			byte[] bufr = new byte[bufferSize];
			while ((c = bis.read(bufr, 0, bufferSize)) != -1) {
				fos.write(bufr, 0, c);
				br += c;
			}
			fos.close();
			bis.close();
			fis.close();
			logger.log(Level.INFO, "copied file successfully : {0}", fromloc);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "error copying file : " + fromloc, e);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (bis != null) {
				bis.close();
			}
		}

	}
	
	private String removeHTMLInMailAddress(String str) {
		try {
			String match = "mailto:";
			logger.log(Level.INFO,"The mail id string which have the html content : "+str);
			int indx = -1, endIndx = -1;
			if (str != null) {
				indx = str.indexOf(match);
				// Nothing to extract, so the input goes back untouched.
				if (indx == -1) {
					return str;
				}
			}
			StringBuffer sbuff = new StringBuffer();
			String manu = str;
			// manu is cut down to the text after each mailto:, so every search runs on what
			// remains after the previous address.
			while (indx != -1) {
				indx += match.length();
				manu = manu.substring(indx);
				endIndx = manu.indexOf("\"");
				int endIndx1 = manu.indexOf("'");
				if (endIndx != -1 && endIndx1 != -1) 
				{
					endIndx = endIndx < endIndx1 ? endIndx : endIndx1;
				} 
				else if (endIndx == -1) 
				{
					endIndx = endIndx1;
				}
				String mail = manu.substring(0, endIndx);
				logger.log(Level.FINE,"Email String and Index {0} {1}",new Object[]{mail,endIndx});
				if (sbuff.indexOf(mail) == -1) 
				{
					sbuff.append(mail + ",");
				}
				indx = manu.indexOf(match);
				logger.log(Level.FINE,"Next indx : {0}",indx);
			}
			String mailIds = sbuff.toString();
			// Drops the trailing comma left by the last append.
			mailIds = mailIds.substring(0, mailIds.lastIndexOf(","));
			logger.log(Level.INFO, "The returned mail ids from the html mail string is : {0}", mailIds);
			return mailIds;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting the mail ids from the html mail string. Hence returning the original string");
		}
		return str;
	}
	
	/**
	 * Fills the newly built work order in dataObj, which must already hold the WorkOrder row, from
	 * the mail's processed headers: MailInterpreter turns the header map into properties such as
	 * CATEGORYID or QUEUEID. Most values are applied only where the row has none yet, and each
	 * applied key is removed from the properties, so whatever remains at the end is written as
	 * WorkOrder_Fields columns. Rows missing from dataObj are created and added; the same dataObj
	 * is returned.
	 */
	public DataObject setMailHeaderProperties(DataObject dataObj, LinkedHashMap allHeadersMap, Long userID) throws Exception{
		//DataObject dataObj is having the created workorder row.
		Row woRow = dataObj.getRow("WorkOrder");
		logger.log(Level.INFO, "FFF WorkOrderStates table...");
		Row woStatesRow = dataObj.getRow("WorkOrderStates");
		if(woStatesRow == null)
		{
			woStatesRow = new Row("WorkOrderStates");
		}
		Row wotociRow = dataObj.getRow("WorkOrderToCI");
		if(wotociRow == null){
		    wotociRow = new Row("WorkOrderToCI");
		}
		woStatesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
		
		Properties headerProps = new Properties();
		try {
			// A header parse failure leaves headerProps empty, so the work order keeps its values
			// and only the fixed flags below are set.
			headerProps = MailInterpreter.getProcessedHeaders(allHeadersMap);
		} catch(Exception headerEx) {
			logger.log(Level.SEVERE, "Exception while parsing the header for the email..  Hence skipping headers.", headerEx);
		}

		if(headerProps.get("CATEGORYID") != null &&  woStatesRow.get("CATEGORYID") == null){
			woStatesRow.set("CATEGORYID",headerProps.remove("CATEGORYID"));
		}
		if(headerProps.get("SUBCATEGORYID") != null && woStatesRow.get("SUBCATEGORYID") == null){
			woStatesRow.set("SUBCATEGORYID",headerProps.remove("SUBCATEGORYID"));
		}
		if(headerProps.get("ITEMID") != null && woStatesRow.get("ITEMID") == null){
			woStatesRow.set("ITEMID",headerProps.remove("ITEMID"));
		}
		// An existing WorkOrder_Queue row takes the header's queue only if it already holds one,
		// otherwise the header value is discarded; with no such row a new one is added. In both
		// cases CREATEDTIME becomes the current time.
		if(headerProps.get("QUEUEID") != null ){
			if(dataObj.containsTable("WorkOrder_Queue")){
				Row woQueueRow_dup = dataObj.getRow("WorkOrder_Queue");
				if (woQueueRow_dup.get("QUEUEID") != null) {
					woQueueRow_dup.set("QUEUEID", headerProps.remove("QUEUEID"));
				}else {
					headerProps.remove("QUEUEID");
				}
				woQueueRow_dup.set("CREATEDTIME", new Long(System.currentTimeMillis()));
				dataObj.updateRow(woQueueRow_dup);
			}else{
				Row woQueueRow = new Row("WorkOrder_Queue");
				woQueueRow.set("QUEUEID",headerProps.remove("QUEUEID"));
				woQueueRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
				woQueueRow.set("WORKORDERID", woRow.get("WORKORDERID"));
				dataObj.addRow(woQueueRow);
			}
		}
		// An asset is linked only when the work order has no CIID: the WORKSTATIONID header wins,
		// else, when automatic resource assignment is on and assets may be set, the first asset
		// getAssetCIsByUser lists for the user.
		if(woRow.get("CIID")==null){
		    Object ciid = null;
		    if(headerProps.get("WORKSTATIONID") != null){
			ciid = headerProps.remove("WORKSTATIONID");
		    }
		    else {
			if(HdServiceDeskUtil.getInstance().autoResourceAssignEnabled() && WorkOrderUtil.getInstance().canSetAsset()){
				LinkedHashMap<Long, String> userCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(userID);
				if(userCIs != null && userCIs.size() > 0){
				    Iterator<Long> ids = userCIs.keySet().iterator();
				    ciid = ids.next();
				}
			    }
		    }
			
		    if(ciid != null){
			woRow.set("CIID", ciid);
			wotociRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			wotociRow.set("CIID", ciid);
			// wotociRow may have come from dataObj; it is added only when the table had no row, so
			// it is never added twice.
			if(dataObj.getRow("WorkOrderToCI") == null){
			    dataObj.addRow(wotociRow);
			}
		    }
		}
		logger.log(Level.INFO, "FFF dataObj.addRow");
		// Assigning a technician also stamps ASSIGNEDTIME with the current time.
		if(headerProps.get("TECHNICIANID") != null && woStatesRow.get("OWNERID") == null){
			woStatesRow.set("OWNERID",headerProps.remove("TECHNICIANID"));
			woStatesRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
		}
		if(headerProps.get("STATUSID") != null &&  woStatesRow.get("STATUSID") == null){
			woStatesRow.set("STATUSID",headerProps.remove("STATUSID"));
		}
		if(headerProps.get("PRIORITYID") != null && woStatesRow.get("PRIORITYID") == null){
			woStatesRow.set("PRIORITYID",headerProps.remove("PRIORITYID"));
		}
		if(headerProps.get("LEVELID") != null && woStatesRow.get("LEVELID") == null){
			woStatesRow.set("LEVELID",headerProps.remove("LEVELID"));
		}

		// These two flags are reset on every call, whatever the headers say.
		woStatesRow.set("ISOVERDUE",Boolean.FALSE);
		woStatesRow.set("ISESCALATED",Boolean.FALSE);
			
			Row wofieldsRow = dataObj.getRow("WorkOrder_Fields");
			if(wofieldsRow == null ){
				wofieldsRow = new Row("WorkOrder_Fields");
				wofieldsRow.set("WORKORDERID",woRow.get("WORKORDERID"));
			}
			// Leftover header keys are taken as WorkOrder_Fields column names; a key that is not a
			// column fails in set and is only logged, so one bad key does not stop the rest.
			Enumeration e = headerProps.propertyNames();
			while(e.hasMoreElements()) {
				String propKey = (String) e.nextElement();
				try {
					wofieldsRow.set(propKey,headerProps.get(propKey));
				} catch(Exception ee) {
					logger.log(Level.SEVERE, "Exception while trying to set additional fields : {0}", ee);
				}
			}
			
			// Only rows created above need adding; rows that came from dataObj are not added
			// again.
			if(dataObj.getRow("WorkOrderStates")==null){
				dataObj.addRow(woStatesRow);
			}
			if(dataObj.getRow("WorkOrder_Fields")==null){
				dataObj.addRow(wofieldsRow);
			}
			return dataObj;
	}
	
	/**
	 * Looks up the notifications whose MESSAGEID equals the reply id or the message id, each
	 * optional, and returns their NOTIFICATIONIDs under replyid_notifId and messageid_notifId. A
	 * key is absent when its id is null or has no notification. Exceptions are printed and the map
	 * as built so far is returned.
	 */
	public HashMap getNotificationId(String replyID, String messageID) throws Exception{
		HashMap notifIDMap = new HashMap();
		ArrayList idList = new ArrayList();
		if(replyID != null){
			idList.add(replyID);
		}
		if(messageID != null){
			idList.add(messageID);
		}
		try{
			Criteria crit = new Criteria(Column.getColumn("Notification", "MESSAGEID"), idList.toArray(), QueryConstants.IN);
			DataObject notifyDO = DataAccessUtil.getInstance().get("Notification", crit);
			logger.log(Level.INFO, "notifiction do using messageid and replyid::{0}", new Object[]{notifyDO});
			if(!notifyDO.isEmpty()){
				Criteria crit1 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), replyID, QueryConstants.EQUAL);
				Criteria crit2 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), messageID, QueryConstants.EQUAL);

				Row replyIdRow = notifyDO.getRow("Notification", crit1);
				logger.log(Level.INFO, "replyidrow::"  + replyIdRow);
				if(replyIdRow != null){
					notifIDMap.put("replyid_notifId", replyIdRow.get("NOTIFICATIONID"));
				}
				Row messageIdRow = notifyDO.getRow("Notification", crit2);
				logger.log(Level.INFO, "messageidrow::" + messageIdRow);
				if(messageIdRow != null){
					notifIDMap.put("messageid_notifId", messageIdRow.get("NOTIFICATIONID"));
				}
				logger.log(Level.INFO, "hashmap with notificationid::{0}", new Object[]{notifIDMap});
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return notifIDMap;
	}
	
	/**
	 * Finds the module of a notification by the table that links it: a Notify_WorkOrder row gives
	 * "Request", a Notify_Change row gives "Change". The tables are tried in HashMap order and the
	 * first hit wins; null when neither holds the id.
	 */
	public String getModuleFromHeader(Long notificationID) throws Exception{
		String module = null;
		HashMap tableMap = new HashMap();
		tableMap.put("Notify_WorkOrder","Request");
		tableMap.put("Notify_Change","Change");
		
		Iterator iter = tableMap.keySet().iterator();
		
		while(iter.hasNext()){
			String tableName = (String) iter.next();
			String columnName = "NOTIFICATIONID";
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), notificationID, QueryConstants.EQUAL);
			DataObject notifyDO = DataAccessUtil.getInstance().get(tableName, crit);
			if (!notifyDO.isEmpty()) {
				module = (String) tableMap.get(tableName);
				break;
			}
		}
			
		return module;
	}
	 
	
	public String getModuleFromReferenceHeader(String referencesHeader) throws Exception{
		String module = null;
		String[] refHeader = referencesHeader.split(">");
		ArrayList referenceMsgIdList = new ArrayList();
		for(String msgId : refHeader) {
			referenceMsgIdList.add(msgId.trim() +">");
		}
		if(!referenceMsgIdList.isEmpty()) {
			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
			sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
			Join woJoin = new Join ("WO_TO_MESSAGEID", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
			sq.addJoin(woJoin);
			Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), referenceMsgIdList.toArray(), QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
			sq.setCriteria(crit);
			DataObject dobj = DataAccessUtil.getInstance().get(sq);
			if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
				module = "Request";
			}
		}
		return module;
	}
	
	/**
	 * Reads the text between the first two base delimiters of the subject and accepts it only when
	 * it contains this module's delimiter followed by "-". Example with base ## and Request
	 * delimiter RE: "Re: ##RE-42## printer" yields 42. For Request, getParentWoId(42) gives the
	 * result, and when that is null and checkTrash(42) is true, 42 itself is returned; other
	 * modules return 42 directly. Null when delimiters or the module part are missing.
	 */
	public Long getParentIdFromTitle(String subject, String module) throws Exception {
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module) + "-";
		logger.log(Level.INFO, "baseDelimiter::{0}::moduleDelimiter::{1}", new Object[]{baseDelimiter, moduleDelimiter});
		int i = subject.indexOf(baseDelimiter);
		Long parentId = null;
		if (i != -1) {
			int j = subject.indexOf(baseDelimiter, i + baseDelimiter.length());
			if (j != -1) {
				String idWithModuleDelimiter = subject.substring(i + baseDelimiter.length(), j);
				
				if(!idWithModuleDelimiter.contains(moduleDelimiter)){
					return null;
				}
				String idAlone = idWithModuleDelimiter.replace(moduleDelimiter, "");
				// Long.parseLong runs before the try below, so a non-numeric id throws
				// NumberFormatException to the caller.
				Long parentIdStr = Long.parseLong(idAlone);
				logger.log(Level.INFO,"Parent woId with module delimiter in subject : {0}",parentIdStr);
				if(module.equals("Request")){
					try {
						parentId = ConversationUtil.getInstance().getParentWoId(parentIdStr);
						if(parentId == null && WorkOrderUtil.getInstance().checkTrash(parentIdStr)){
							parentId = parentIdStr;
							logger.log(Level.INFO,"Parent woId in subject to be returned : {0}",parentId);
							return parentId;
						}
					}catch(NumberFormatException e) {
						logger.log(Level.SEVERE, "The subject : {0} is not properly formed for a thread.", subject);
					}
				} else {
					parentId = parentIdStr;
					logger.log(Level.INFO, "For other than request module Parent id is returned from subject : {0}", parentId);
				}		
			}
		}
		logger.log(Level.INFO,"Parent Id : {0}",parentId);
		return parentId;
	}
	
	/**
	 * Older subject form with no module part: the text between the first two base delimiters is
	 * the id itself, so "##42##" gives 42, resolved through getParentWoId and checkTrash the same
	 * way as requests in getParentIdFromTitle. A non-numeric id throws NumberFormatException from
	 * the parse, which runs before the try.
	 */
	public Long getParentIdFromOldTitle(String subject) throws Exception {
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		logger.log(Level.INFO, "baseDelimiter inside oldtitle::{0}", new Object[]{baseDelimiter});
		int i = subject.indexOf(baseDelimiter);
		Long parentId = null;
		if (i != -1) {
			int j = subject.indexOf(baseDelimiter, i + baseDelimiter.length());
			if (j != -1) {
				String idAlone = subject.substring(i + baseDelimiter.length(), j);
				Long parentIdStr = Long.parseLong(idAlone);
				logger.log(Level.INFO,"Parent woId with delimiter in subject : {0}",parentIdStr);
				try {
					parentId = ConversationUtil.getInstance().getParentWoId(parentIdStr);
					if(parentId == null && WorkOrderUtil.getInstance().checkTrash(parentIdStr)){
						parentId = parentIdStr;
						logger.log(Level.INFO,"Parent woId in subject to be returned : {0}",parentId);
						return parentId;
					}
				}catch(NumberFormatException e) {
					logger.log(Level.SEVERE, "The subject : {0} is not properly formed for a thread.", subject);
				}
			}
		}
		logger.log(Level.INFO,"Parent Id from subject: {0}",parentId);
		return parentId;
	}
	
	/**
	 * Removes every occurrence of matchString, ignoring case, by cutting the first one and
	 * recursing on the result: "Fix [CMD] now [cmd]" with "[cmd]" gives "Fix  now ". Each call
	 * removes one occurrence, so the recursion depth equals the number of occurrences.
	 */
	public String replaceParseString(String wholeString,String matchString) {
		int index = wholeString.toLowerCase().indexOf(matchString.toLowerCase());
		if(index > -1) {
			wholeString = wholeString.substring(0,index) + wholeString.substring(index+matchString.length(),wholeString.length());
			return replaceParseString(wholeString,matchString);
		}
		return wholeString;
	}
	
	/**
	 * The configured keyword under EMailNotification / KEYWORD_FOR_TECH_REPLY_EXCLUDE, read
	 * through GlobalConfigUtil with an empty string as the last argument.
	 */
	public String getKeywordForTechReplyExclusion() throws Exception{
		String keyword = GlobalConfigUtil.getInstance().getGlobalConfigValue("KEYWORD_FOR_TECH_REPLY_EXCLUDE", "EMailNotification", "");
		return keyword;
	}
	
	/**
	 * Gates request creation on the sender's user, which getAddedUserID resolves or creates. No
	 * user at all is an error: the details, HTML-escaped because the text is built as HTML, go to
	 * the MAIL_FETCHING error log and a system error notification, and null is returned. A user id
	 * of 0 also returns null, only logged at INFO; any other id is returned.
	 */
	public Long contactAdditionCheck(String fromAddress, String toAddress, String sendersName, String subject, String mailContent) throws Exception{
		Long userID = getAddedUserID(fromAddress, toAddress, sendersName);
		if(userID == null) {
			logger.log(Level.SEVERE, "FFF User Does not exist. SO RETURNING and dropping the email.");
			String str = "Error while fetching user info for the <br>[Email Address] : "+escapeHtml(fromAddress)+" <br>[Sender's Name] : "+escapeHtml(sendersName)+" <br>[Email Subject] :  "+escapeHtml(subject)+" <br> Hence request is not getting generated out of the e-mail.  <br><br>[Email Content] : <br>"+escapeHtml(mailContent)+"<br>";
			HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to fetch contact.", str);
			WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", str);
			logger.log(Level.SEVERE, "Unable to fetch contact. Notification mail sent "+str);
			return null;
		} else if(userID.equals(0L)) {
			logger.log(Level.INFO, "Unknown user so not create request");
			return null;		
		}
		return userID;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities in one pass, so & is never escaped
	 * twice: <b>"A&B"</b> becomes &lt;b&gt;&quot;A&amp;B&quot;&lt;/b&gt;. Null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns true when a request may be created from this mail. Creation is blocked only when
	 * DISABLENEWREQUEST is set. Even then, a subject with the parser string while the parser is
	 * enabled, or a sender on the exception list, gets through. A refusal writes an error log
	 * entry; sendRequestRejectionMail tells the sender.
	 */
	public boolean checkNewRequestRestriction(String fromAddress, String subject) throws Exception{
		boolean noNewEmailRequestCreationAllowed = (Boolean)MailUtilities.getInstance().getIncomingMailServerDetails().getFirstValue("IncomingMailServer", "DISABLENEWREQUEST");
	    if (noNewEmailRequestCreationAllowed)
	    {
			// A mail whose subject carries the parser subject text while the parser is enabled may
			// still create a request.
			if (MailAPI.getInstance().emailParserEnabled() && MailAPI.getInstance().isSubjectContainsString(subject)) {
	    		noNewEmailRequestCreationAllowed = false;
	    	}
	    }
	    if (noNewEmailRequestCreationAllowed) {
	    	// EXCEPTIONLIST holds comma-separated addresses and *@domain entries; a missing list
	    	// becomes empty and lets nobody through.
	    	String allowedMailList = (String)MailUtilities.getInstance().getIncomingMailServerDetails().getFirstValue("IncomingMailServer", "EXCEPTIONLIST");
		      
		    if (allowedMailList == null)
		    {
		      allowedMailList = "";
		    }
		    allowedMailList = new StringBuilder(",").append(allowedMailList.toLowerCase()).append(",").toString();
		    String fromAddressTemp = new StringBuilder(",").append(fromAddress.toLowerCase()).append(",").toString();
		      
		    String fromDomainAddress= null;
		    if ((fromAddress != null) && (!fromAddress.trim().equals("")) && (fromAddress.contains("@"))) {
		    	fromDomainAddress = new StringBuilder(",*").append(fromAddress.substring(fromAddress.indexOf("@")).toLowerCase()).append(",").toString();
		    }
		    if (((fromDomainAddress != null) && (allowedMailList.contains(fromDomainAddress))) || (allowedMailList.contains(fromAddressTemp))) {
		    	return true;
		    }
		    logger.log(Level.INFO, "Request creation by email is not allowed. fromAddress :: {0}", fromAddress);
		    String errorlogStr = "Restriction in new mail request creation from mail address: "+escapeHtml(fromAddress)+". <br>[Email Subject] :  <br>"+escapeHtml(subject)+".<br><br>";
		    HdServiceDeskUtil.getInstance().populateErrorLog("Request", "Restriction in new mail request creation", errorlogStr);
		    return false;
	    }
	    return true;
	}
	
	/**
	 * Checks whether the address belongs to a user whose SDUser STATUS is BLOCKED, as a primary
	 * contact email through AaaContactInfo and AaaUserContactInfo, and as a secondary email in
	 * RequesterEMailIDs. Both queries run on every call; a user found by either makes the result
	 * true.
	 */
	public boolean isBlockedUserMail(String fromAdd) throws Exception {
		boolean blockedUserMail = false;
		Long userId=null;
		
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlImpl.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", 
        		new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
        sqlImpl.addJoin(new Join("AaaUserContactInfo", "SDUser", 
        		new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
        Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), fromAdd, QueryConstants.EQUAL, false);
        c = c.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", QueryConstants.EQUAL, false));
        
        sqlImpl.setCriteria(c);
        DataObject emailDO = DataAccessUtil.getInstance().get(sqlImpl);
        
        SelectQueryImpl sqlSecEmail = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
        sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
        sqlSecEmail.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlSecEmail.addJoin(new Join("RequesterEMailIDs", "SDUser",
        		new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN));
        Criteria secEmailCri = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), fromAdd, QueryConstants.EQUAL, false);
        secEmailCri = secEmailCri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", QueryConstants.EQUAL, false));
        
        sqlSecEmail.setCriteria(secEmailCri);
        DataObject secEmailDO = DataAccessUtil.getInstance().get(sqlSecEmail);
        
		if(emailDO.containsTable("AaaUserContactInfo")) {
			userId = (Long)emailDO.getFirstValue("AaaUserContactInfo", "USER_ID");
		} else if(secEmailDO.containsTable("RequesterEMailIDs")) {
			userId = (Long)secEmailDO.getFirstValue("RequesterEMailIDs", "USERID");
		}
		
		if(userId != null) {
            blockedUserMail = true;
		}
		logger.log(Level.INFO,"User with email address===>"+fromAdd+" is blocked : "+blockedUserMail);
		return blockedUserMail;
	}


	/**
	 * Tells a sender whose mail may not become a request: the RequestRejection_E-Mail
	 * notification, its subject and content filled with the sender's name, address and the
	 * mail's subject. A failure to send is logged.
	 */
	public void sendRequestRejectionMail(String fromAddress, String subject) throws Exception {
		    String messageID = null;
		    String rejNotiSub = NotificationStringParser.getInstance().getSubjectConfiguration("RequestRejection_E-Mail");
		    String rejNotiDesc = NotificationStringParser.getInstance().getContentConfiguration("RequestRejection_E-Mail");
		      
		    // The name put into the template is the known user's name, else the part of the
		    // address before @ through getSendersName with "Not Provided".
		    Long findUserID = HdServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
		    String findUserName = null;
		    if (findUserID != null) {
		    	findUserName = HdServiceDeskUtil.getInstance().getUserName(findUserID);
		    } else {
		    	findUserName = getInstance().getSendersName(fromAddress, "Not Provided");
		    }
		    HashMap userInfoMap = new HashMap();
		    userInfoMap.put("username", findUserName);
		    userInfoMap.put("email",fromAddress);
		    userInfoMap.put("subject",subject);
		    // getRejectNotificationString fills the subject and content templates from the
		    // username, email and subject entries.
		    rejNotiSub = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiSub, userInfoMap);
		    rejNotiDesc = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiDesc, userInfoMap);
		      
		    try {
		    	if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
		    		// For HTML notifications line breaks become <br>; "\r\n" is replaced before
		    		// "\n" so a CRLF pair turns into one <br> instead of leaving a stray carriage
		    		// return.
		    		rejNotiSub = rejNotiSub.replaceAll("\r\n","<br>");
			        rejNotiSub = rejNotiSub.replaceAll("\n","<br>");
			        rejNotiDesc = rejNotiDesc.replaceAll("\r\n","<br>");
			        rejNotiDesc = rejNotiDesc.replaceAll("\n","<br>");
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(fromAddress, rejNotiSub, rejNotiDesc, null);
				}
		    	else {
		    		messageID = NotificationFactory.getInstance().sendMailNotification(fromAddress, rejNotiSub, rejNotiDesc);
		    	}
		    } catch (Exception e) {
		    	String msg = "Exception while trying to send notification for mail request restriction to "+fromAddress;
		    	logger.log(Level.SEVERE,msg,e);
		    	HdServiceDeskUtil.getInstance().populateErrorLog("Admin",msg+" "+e.getMessage(),"");
		    }
		    logger.log(Level.INFO, " request reject messageID :: {0}", messageID);
	}

	/** The mail session that parses MIME content read from Exchange or Graph, with no server. */
	public static final Session DEFAULT_SESSION = Session.getInstance(new Properties());

	/**
	 * The bare addresses, comma separated and MIME-decoded; an address that cannot be read is
	 * skipped.
	 */
	public String addressToString(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		for (Address address : addresses) {
			try {
				// InternetAddress parses the text form of the address and getAddress drops the
				// personal name; decodeText then turns any encoded-word in it into plain text.
				String bare = MimeUtility.decodeText(new InternetAddress(address.toString()).getAddress());
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(bare);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to resolve the address " + address, e);
			}
		}
		return sb.toString();
	}

	/**
	 * Plain text shown as text in HTML: tabs as four spaces and line breaks as &lt;br&gt;.
	 */
	public String replaceTxtToHtml(String stringToBeReplaced) {
		if (stringToBeReplaced == null || stringToBeReplaced.equals("")) {
			return "";
		}
		// Tabs become four non-breaking spaces so their width survives HTML's collapsing of
		// whitespace; a "\r" before "\n" is left in place.
		stringToBeReplaced = stringToBeReplaced.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		return stringToBeReplaced.replaceAll("\n", "<br>");
	}

	/**
	 * The text of a plain text mail with its HTML special characters escaped, so that the HTML made
	 * of it shows them as text.
	 */
	public String handlePlainTextMails(String content) {
		return content == null ? null : escapeHtml(content);
	}

	/**
	 * A mail with a text part and no HTML part gets its HTML content made afresh from the escaped
	 * text.
	 */
	public void handlePlainTextMails(IncomingMail incomingMail) {
		// Escaping happens before replaceTxtToHtml, so the <br> and &nbsp; it adds stay markup
		// while characters from the text show literally. An existing HTML part is never replaced.
		if (incomingMail.hasTxt && !incomingMail.hasHtml && incomingMail.plainTextContent != null) {
			incomingMail.htmlContent = replaceTxtToHtml(handlePlainTextMails(incomingMail.plainTextContent));
		}
	}

	/** The MIME-decoded text of a header ("=?UTF-8?B?...?=" and the like). */
	public String decodeMime(String text) throws UnsupportedEncodingException {
		return MimeUtility.decodeText(text);
	}

	/** A MIME message read from its text (an Exchange item's MIME content); null when it cannot be parsed. */
	public MimeMessage getMimeMessageFromMimeContent(String mimeContent) {
		try {
			// The text is encoded as UTF-8 bytes and parsed with DEFAULT_SESSION.
			return new MimeMessage(DEFAULT_SESSION, new ByteArrayInputStream(mimeContent.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while parsing the MIME content", ex);
			return null;
		}
	}

	/** The mail setting (MAILCONFIG) as a boolean: true only for "true", in any case. */
	public boolean getMailConfigValueAsBoolean(String category, String parameter) {
		return Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue(category, parameter));
	}

	/**
	 * Reads a mail setting as a number: a missing value gives defaultValue, surrounding spaces are
	 * trimmed so " 20 " reads as 20, and a non-number is logged and also gives defaultValue.
	 */
	private long getMailConfigValueAsLong(String category, String parameter, long defaultValue) {
		String value = MailUtilities.getInstance().getMailConfigValue(category, parameter);
		try {
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException nfe) {
			logger.log(Level.INFO, "The mail setting {0}/{1} is not a number: {2}", new Object[]{category, parameter, value});
			return defaultValue;
		}
	}

	/** Whether a reply's References header may thread it to a request (EMAIL_PROCESSING). */
	public boolean canCheckReferencesAgainstWorkOrder() {
		return getMailConfigValueAsBoolean("EMAIL_PROCESSING", "CHECK_REFERENCES_AGAINST_WORKORDER");
	}

	/** The largest mail, in bytes, that fetching processes (EMAIL_PROCESSING MAX_MAIL_SIZE, 40 MB by default). */
	public long getMaxMailSize() {
		// The default is 40 × 1024 × 1024 = 41943040 bytes.
		return getMailConfigValueAsLong("EMAIL_PROCESSING", "MAX_MAIL_SIZE", 40L * 1024 * 1024);
	}

	/** How many mails left in the mailbox unprocessed make the administrator be told (5 by default). */
	public long getUnprocessedMailThreshold() {
		return getMailConfigValueAsLong("EMAIL_PROCESSING", "UNPROCESSED_MAIL_THRESHOLD", 5L);
	}

	/** Whether bounced and auto-generated mails are told apart (GlobalConfig EMAIL_PROCESSING bouncedmail). */
	public boolean isBouncedMailEnabled() {
		try {
			// Any value but "true" in any case, or a failure to read it, counts as off.
			return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("bouncedmail", "EMAIL_PROCESSING"));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while reading the bounced mail setting", ex);
			return false;
		}
	}

	/**
	 * A bounce (an empty Return-Path) or an auto-generated mail (an Auto-Submitted header); the
	 * headers are kept with lower-case names.
	 */
	public boolean isBouncedMail(IncomingMail incomingMail) {
		HashMap<String, String> headers = incomingMail.getAllHeaders();
		// String.valueOf turns a missing header into "null", so only a Return-Path that is exactly
		// <> after trimming marks a bounce.
		if ("<>".equals(String.valueOf(headers.get("return-path")).trim())) {
			logger.log(Level.INFO, "The mail with subject {0} is a bounced mail", incomingMail.subject);
			return true;
		}
		if (headers.get("auto-submitted") != null && !"no".equalsIgnoreCase(headers.get("auto-submitted").trim())) {
			logger.log(Level.INFO, "The mail with subject {0} is an auto-generated mail", incomingMail.subject);
			return true;
		}
		return false;
	}

	/** The file name with the current nano time before its extension, so that it is unique in the mail. */
	public String getNanoTimedFileName(String fileName) {
		// Only a dot after the first character splits off an extension: "report.pdf" gives
		// report_<nanos>.pdf, while ".profile" and "readme" get _<nanos> at the end.
		int index = fileName.lastIndexOf('.');
		if (index > 0) {
			return fileName.substring(0, index) + "_" + System.nanoTime() + fileName.substring(index);
		}
		return fileName + "_" + System.nanoTime();
	}

	/**
	 * An attachment's name that a file can have: the characters no file system takes and the
	 * control characters become '_'; an attached mail gets ".eml".
	 */
	public String replaceSpecialCharactersForMailAttachments(String fileName, boolean isEmlAttachment) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, bar and
		// control characters each become one underscore, then the name is trimmed: "a/b:c.txt"
		// gives "a_b_c.txt". The .eml check ignores case, so "Note.EML" keeps its extension.
		String name = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		if (isEmlAttachment && !name.toLowerCase().endsWith(".eml")) {
			name = name + ".eml";
		}
		return name;
	}

	/**
	 * Whether the anti-virus scan of the mail's attachments found this file infected. No scanner
	 * is set (AVSCAN off in EMAIL_PROCESSING), so no file is taken as infected; a file that is
	 * taken so is recorded as stripped.
	 */
	public boolean isVirusDetected(String fileName, BufferedInputStream bis, IncomingMail incomingMail) {
		if (!getMailConfigValueAsBoolean("EMAIL_PROCESSING", MailConstants.AVSCAN)) {
			return false;
		}
		logger.log(Level.INFO, "No anti-virus scanner is available; {0} is not scanned", fileName);
		return false;
	}

	/** The map as JSON, its nested maps as JSON objects and other values as they are. */
	public JSONObject mapToJSONObject(Map<String, ?> map) {
		// Nested maps are converted at any depth; lists and other values are put in as they are,
		// and a null map yields an empty object.
		JSONObject json = new JSONObject();
		if (map != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				Object value = entry.getValue();
				json.put(entry.getKey(), value instanceof Map ? mapToJSONObject((Map<String, ?>) value) : value);
			}
		}
		return json;
	}

	/**
	 * The notifications the mail answers: by its In-Reply-To and its Message-ID (the notification
	 * sent under that id), and, when allowed, by the ids its References header names; with the
	 * type and module of the notification replied to (or referred to).
	 */
	public HashMap getNotificationId(IncomingMail incomingMail) throws FetcherException {
		// In-Reply-To is used only when canCheckInReplyToForConversation allows it, while the
		// message id is always looked up. References, when allowed, are split like
		// getModuleFromReferenceHeader does but with blank pieces dropped, and the first matching
		// notification is stored as referenceid_notifId. Every failure becomes a FetcherException.
		try {
			String replyID = incomingMail.canCheckInReplyToForConversation ? incomingMail.getInReplyTo() : null;
			HashMap notifIDMap = getNotificationId(replyID, incomingMail.getMessageId());
			String referencesHeader = incomingMail.getReferencesHeader();
			if (incomingMail.canCheckReferencesAgainstNotification && referencesHeader != null) {
				ArrayList<String> references = new ArrayList<String>();
				for (String msgId : referencesHeader.split(">")) {
					if (!msgId.trim().isEmpty()) {
						references.add(msgId.trim() + ">");
					}
				}
				if (!references.isEmpty()) {
					DataObject notifyDO = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), references.toArray(), QueryConstants.IN));
					if (!notifyDO.isEmpty()) {
						notifIDMap.put("referenceid_notifId", notifyDO.getFirstValue("Notification", "NOTIFICATIONID"));
					}
				}
			}
			// The reply's notification takes precedence over the referenced one; the message id's
			// own notification never sets type or module.
			Long notificationId = (Long) (notifIDMap.get("replyid_notifId") != null ? notifIDMap.get("replyid_notifId") : notifIDMap.get("referenceid_notifId"));
			if (notificationId != null) {
				notifIDMap.put("notificationtype", DBUtilities.getInstance().getResultObject("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL), "NOTIFICATIONTYPE"));
				notifIDMap.put("module", getModuleFromHeader(notificationId));
			}
			return notifIDMap;
		} catch (Exception ex) {
			throw new FetcherException("Exception while getting the notification of the mail", ex);
		}
	}

	/** Whether the notification type is that of an approval (REQ_APPROVAL and the like). */
	public boolean isApprovalResponse(String notificationType) {
		// Example: REQ_APPROVAL or change_approval give true; null gives false.
		return notificationType != null && notificationType.toUpperCase().contains("APPROVAL");
	}

	/**
	 * Whether the mail answers an approval notification; such a reply is marked so, with the
	 * module of the approval.
	 */
	public boolean isApprovalEmailReply(IncomingMail incomingMail) throws Exception {
		// Only a mail with notificationIdForReplyId set and an approval notification type counts.
		// On success the mail is flagged as an approver reply and its module is read from the
		// table that links the replied notification.
		if (incomingMail.notificationIdForReplyId == null || !isApprovalResponse(incomingMail.notificationType)) {
			return false;
		}
		incomingMail.isApproverReply = true;
		incomingMail.parentModuleForApproval = getModuleFromHeader(incomingMail.notificationIdForReplyId);
		return true;
	}

	/**
	 * Takes the links of the approval notification (the approve and reject links the reply
	 * quotes) out of the mail's content, so that they do not reach a conversation.
	 */
	public void removeApprovalLink(IncomingMail incomingMail) {
		try {
			if (incomingMail.htmlContent != null && !incomingMail.htmlContent.isEmpty()) {
				// Links are removed as elements, text and all, when their href contains "approv"
				// in any case, e.g. ".../approve?id=5". The HTML is rewritten only when a link was
				// removed, so mails without such links keep their exact markup rather than jsoup's
				// re-serialized body.
				Document doc = Jsoup.parseBodyFragment(incomingMail.htmlContent);
				Elements links = doc.select("a[href~=(?i)approv]");
				if (!links.isEmpty()) {
					links.remove();
					incomingMail.htmlContent = doc.body().html();
				}
			}
			if (incomingMail.plainTextContent != null) {
				// In plain text, each http or https URL containing "approv" is removed up to the
				// next whitespace, leaving the surrounding words; any exception is logged and the
				// content stays as it was at that point.
				incomingMail.plainTextContent = incomingMail.plainTextContent.replaceAll("(?i)https?://\\S*approv\\S*", "");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while removing the approval links", ex);
		}
	}

	/**
	 * The part of a reply written now: its content up to the quoted earlier mail (a blockquote,
	 * or an "Original Message" or "wrote:" line).
	 */
	public String getCurrentMailContent(String content) {
		// The earliest of the three markers, compared in lower case, decides the cut. For "
		// wrote:" the cut moves back to the start of its line, the later of the last newline and
		// the last "<br" before it: "Thanks\nOn Monday the team wrote:\n> old" gives "Thanks".
		// When that line start is position 0 or absent the cut stays at the marker itself. The
		// kept part is trimmed; null gives null.
		if (content == null) {
			return null;
		}
		String lower = content.toLowerCase();
		int end = content.length();
		for (String marker : new String[]{"<blockquote", "-----original message-----", " wrote:"}) {
			int index = lower.indexOf(marker);
			if (index >= 0 && index < end) {
				end = index;
				if (" wrote:".equals(marker)) {
					int lineStart = Math.max(lower.lastIndexOf('\n', index), lower.lastIndexOf("<br", index));
					end = lineStart > 0 ? lineStart : index;
				}
			}
		}
		return content.substring(0, end).trim();
	}

	/**
	 * The request id the subject carries between the base delimiters (as getParentIdFromTitle
	 * reads it), whether or not such a request is here; null when there is none.
	 */
	public Long getIDFromTitle(String subject, String module) throws Exception {
		// Same subject reading as getParentIdFromTitle without any lookup: "Re: ##RE-42## printer"
		// with base ## and Request delimiter RE gives 42. The id is trimmed, and a non-number
		// returns null here instead of throwing.
		String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
		String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module) + "-";
		int i = subject.indexOf(baseDelimiter);
		if (i != -1) {
			int j = subject.indexOf(baseDelimiter, i + baseDelimiter.length());
			if (j != -1) {
				String idWithModuleDelimiter = subject.substring(i + baseDelimiter.length(), j);
				if (idWithModuleDelimiter.contains(moduleDelimiter)) {
					try {
						return Long.parseLong(idWithModuleDelimiter.replace(moduleDelimiter, "").trim());
					} catch (NumberFormatException nfe) {
						logger.log(Level.INFO, "The subject {0} carries no request id", subject);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The modules whose mails are threaded by CustomModuleMailHandler (those with the
	 * "mailfetching" feature): the module's name in lower case to its notification table (the
	 * feature's "notificationTable", else empty).
	 */
	public HashMap<String, String> getNotificationTablesList() {
		// optString gives an empty string when the configuration lacks notificationTable, and a
		// module without configurations maps to an empty string too.
		HashMap<String, String> tables = new HashMap<String, String>();
		for (SDModule module : SDModuleUtil.getFeatureEnabledModules("mailfetching")) {
			JSONObject configuration = module.getFeatureMap().get("mailfetching").getConfigurations();
			tables.put(module.getName().toLowerCase(), configuration == null ? "" : configuration.optString("notificationTable"));
		}
		return tables;
	}

	/**
	 * The email commands of the mail (EMAIL_PARSER): when they are enabled and the subject of a
	 * mail to a module that takes them carries the command subject, the FIELD=value pairs of its
	 * text become the mail's commands.
	 */
	public void extractEmailCommands(IncomingMail incomingMail) throws FetcherException {
		// Runs only for modules listed in IncomingMail.EMAILCOMMAND_SUPPORTED_MODULES; the subject
		// test ignores case. The body is parsed by getMailProperties with the
		// EMAIL_PARSER_DELIMITER, and every parsed property, REQUESTID already turned into
		// workOrderID, is copied into a JSON object before the mail is marked as parsed by email
		// command. A mail without plain text content fails in the parser and is reported as a
		// FetcherException.
		try {
			if (incomingMail.module == null || !IncomingMail.EMAILCOMMAND_SUPPORTED_MODULES.contains(incomingMail.module.toLowerCase())) {
				return;
			}
			EmailCommandConfig config = EmailCommandConfig.getEmailCommandConfig();
			String subjectId = config.getEmailCommandSubjectId();
			if (config.isEmailCommandEnabled() && !subjectId.isEmpty() && incomingMail.subject.toLowerCase().contains(subjectId.toLowerCase())) {
				Properties commands = getMailProperties(incomingMail.plainTextContent);
				JSONObject emailCommands = new JSONObject();
				for (String name : commands.stringPropertyNames()) {
					emailCommands.put(name, commands.getProperty(name));
				}
				incomingMail.parsingMethod = MailConstants.EMAILCOMMAND;
				incomingMail.setEmailCommands(emailCommands);
				logger.log(Level.INFO, "Email commands of the mail : {0}", emailCommands);
			}
		} catch (Exception ex) {
			throw new FetcherException("Exception while extracting the email commands", ex, false, true);
		}
	}

	/**
	 * Keeps each attachment of the mail as an uploaded attachment (SDeskAttachment under
	 * fileAttachments/mail), its id in attachmentIdList; the attachment stays readable for the
	 * module's handler.
	 */
	public void uploadAttachment(IncomingMail incomingMail) throws FetcherException {
		try {
			// Iterates over a copy of attachmentList, so changes to the list during the loop do
			// not disturb it. Reading consumes a stream, so the map gets a fresh in-memory stream
			// over the same bytes for later readers. A file without a stream is skipped; a failure
			// stops the loop, keeping the ids already added, and is rethrown as a
			// FetcherException.
			for (String fileName : new ArrayList<String>(incomingMail.attachmentList)) {
				BufferedInputStream bis = incomingMail.attachmentMap.get(fileName);
				if (bis == null) {
					continue;
				}
				byte[] content = bis.readAllBytes();
				incomingMail.attachmentMap.put(fileName, new BufferedInputStream(new ByteArrayInputStream(content)));
				incomingMail.attachmentIdList.add(AttachmentAPIUtil.getInstance().addUploadedAttachment(fileName, content, incomingMail.userId));
			}
		} catch (Exception ex) {
			throw new FetcherException("Exception while uploading the attachments of the mail", ex);
		}
	}

	/**
	 * Reads each inline image of the mail once, so that it can be read again by the module's
	 * handler and after it.
	 */
	public void uploadInlineImage(IncomingMail incomingMail) throws FetcherException {
		try {
			// setValue swaps each stream for an in-memory copy without changing the map's
			// structure, so it is allowed during the iteration; null streams stay null.
			for (Map.Entry<String, BufferedInputStream> entry : incomingMail.inlineFileNameVsStreamMap.entrySet()) {
				if (entry.getValue() != null) {
					entry.setValue(new BufferedInputStream(new ByteArrayInputStream(entry.getValue().readAllBytes())));
				}
			}
		} catch (Exception ex) {
			throw new FetcherException("Exception while reading the inline images of the mail", ex);
		}
	}

	/**
	 * Tells the sender which attachments were not taken from the mail, and why (too large, a
	 * restricted extension, infected); each is told once.
	 */
	public void sendAttachmentStrippedNotificationMail(IncomingMail incomingMail) {
		sendStrippedNotificationMail(incomingMail, false);
	}

	/** As sendAttachmentStrippedNotificationMail, with the inline images not taken. */
	public void sendAttachmentInlineImagesStrippedNotificationMail(IncomingMail incomingMail) {
		sendStrippedNotificationMail(incomingMail, incomingMail.canSendInlineStrippedNotification);
	}

	/**
	 * Lists each stripped attachment as "name : reason", both HTML-escaped, from a map of reason
	 * to file names; a trailing "_!@#$" plus digits is cut from each name, so "a.pdf_!@#$2" shows
	 * as "a.pdf". Both maps are cleared once read, so a later call does not repeat them, and
	 * inline images are listed only when withInlineImages is true. No mail goes out when nothing
	 * is listed or the sender has no @; failures are logged.
	 */
	private void sendStrippedNotificationMail(IncomingMail incomingMail, boolean withInlineImages) {
		try {
			StringBuilder content = new StringBuilder();
			for (Map.Entry<String, HashMap<String, String>> reason : incomingMail.getStrippedAttachmentMap().entrySet()) {
				for (String name : reason.getValue().keySet()) {
					content.append(escapeHtml(name.replaceAll("_!@#\\$[0-9]+$", ""))).append(" : ").append(escapeHtml(reason.getKey())).append("<br>");
				}
			}
			incomingMail.getStrippedAttachmentMap().clear();
			if (withInlineImages) {
				for (String name : incomingMail.strippedInlineImages.keySet()) {
					content.append(escapeHtml(name)).append(" : inline image<br>");
				}
				incomingMail.strippedInlineImages.clear();
			}
			if (content.length() > 0 && incomingMail.getFromAddress() != null && incomingMail.getFromAddress().contains("@")) {
				String subject = "Attachments not added from your mail : " + incomingMail.subject;
				String description = "The following files of your mail \"" + escapeHtml(incomingMail.subject) + "\" were not added:<br><br>" + content;
				NotificationFactory.getInstance().sendMailNotificationAsHtml(incomingMail.getFromAddress(), subject, description, null);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while telling the sender of the stripped attachments", ex);
		}
	}

	/** Writes the failure of a mail to the system log (MAIL_FETCHING), with the mail's details. */
	public void populateMailLog(FetcherException me) {
		// Joins the exception's message with the mail's basic details when the mail is known; the
		// exception's cause field, when set, is the description, else the root cause text from
		// MailUtilities.
		String message = me.getMessage();
		if (me.incomingMail != null) {
			message = message + "\n" + me.incomingMail.getBasicDetails();
		}
		String cause = me.cause != null ? me.cause : MailUtilities.getInstance().getRootCauseAsString(me);
		populateSystemLog(message, cause, me.type, me.action);
	}

	/**
	 * Takes action before type, the reverse of populateSystemLog's order, and passes each to its
	 * matching parameter.
	 */
	public void populateMailLog(String subject, String description, int action, int type) {
		populateSystemLog(subject, description, type, action);
	}

	private void populateSystemLog(String subject, String description, int type, int action) {
		try {
			// Writing the log never throws to the caller; a failure here is only logged.
			ServiceDeskUtil.getInstance().populateSystemLog(MailConstants.MAILFETCHINGMODULE, MailConstants.MAILSETTINGS, subject, description, type, action);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while writing the mail fetching's system log", ex);
		}
	}

	/**
	 * Counts the schedules in a row that could not reach the incoming mail server; at the
	 * threshold (FETCHING_MAILBOX_CONNECTIVITY CONSECUTIVE_RETRY_THRESHOLD, 3 by default) the
	 * administrator is told, when told at all (NOTIFICATION_ENABLED).
	 */
	public void notifyConnectivityIssue() {
		// The count lives in MailFetcher, so it persists between calls; the first failure, with no
		// count yet, counts as 1.
		Long retries = MailFetcher.getConnectivityRetryValue();
		retries = retries == null ? 1L : retries + 1;
		MailFetcher.setConnectivityRetryValue(retries);
		long threshold = getMailConfigValueAsLong(MailConstants.FETCHING_MAILBOX_CONNECTIVITY, MailConstants.CONSECUTIVE_RETRY_THRESHOLD, 3L);
		// Every failed schedule is written to the system log, whether or not the administrator is
		// told.
		populateMailLog("Unable to connect to the incoming mail server", "The mail fetching schedule could not connect to the mailbox " + retries + " time(s) in a row.", 1, 4);
		String notify = MailUtilities.getInstance().getMailConfigValue(MailConstants.FETCHING_MAILBOX_CONNECTIVITY, MailConstants.NOTIFICATION_ENABLED);
		// Told only when the count equals the threshold exactly, so with the default 3 only the
		// third failure in a row notifies and later ones do not. A missing NOTIFICATION_ENABLED,
		// or any value but "false", allows it.
		if (retries == threshold && !"false".equalsIgnoreCase(notify)) {
			try {
				WorkOrderUtil.getInstance().notifySystemError("WARNING : Unable to connect to the incoming mail server", "Mail fetching could not connect to the incoming mail server in " + retries + " schedules in a row. Please check the mail server settings.");
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while telling of the incoming mail server's connectivity", ex);
			}
		}
	}

	/**
	 * Tells the administrator once that mails are left in the mailbox unprocessed, until
	 * clearMailProcessingErrorFlag.
	 */
	public void sendMailProcessingErrorNotification(boolean deletionError, boolean encodingError, boolean oversizedMail) {
		try {
			// The flag "true" means the administrator was already told; it is set only after the
			// notification went out, so a failed send is tried again on the next call.
			if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(MailConstants.MAIL_PROCESSING_ERROR, MailConstants.MAIL_PROCESSING_ERROR_NOTIFICATION))) {
				return;
			}
			StringBuilder description = new StringBuilder("Some mails in the mailbox could not be processed:<br>");
			if (deletionError) {
				description.append("- mails that could not be deleted from the mailbox after processing<br>");
			}
			if (encodingError) {
				description.append("- mails in an unsupported encoding<br>");
			}
			if (oversizedMail) {
				// The size shown is getMaxMailSize, 41943040 with the default setting.
				description.append("- mails larger than ").append(getMaxMailSize()).append(" bytes<br>");
			}
			WorkOrderUtil.getInstance().notifySystemError("ERROR : Mails not processed", description.toString());
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MailConstants.MAIL_PROCESSING_ERROR, MailConstants.MAIL_PROCESSING_ERROR_NOTIFICATION, "true");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while telling the mail processing error", ex);
		}
	}

	/**
	 * Resets the flag sendMailProcessingErrorNotification sets, so the next processing error is
	 * reported again; it writes only when the flag is "true".
	 */
	public void clearMailProcessingErrorFlag() {
		try {
			if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(MailConstants.MAIL_PROCESSING_ERROR, MailConstants.MAIL_PROCESSING_ERROR_NOTIFICATION))) {
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MailConstants.MAIL_PROCESSING_ERROR, MailConstants.MAIL_PROCESSING_ERROR_NOTIFICATION, "false");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while clearing the mail processing error", ex);
		}
	}

	/**
	 * A request as text for a summary: its subject and description, then its latest maxConversations
	 * conversations and latest maxNotes notes, oldest first (the private ones only for a technician),
	 * as plain text cut at maxCharacters. Empty when the request has none of these.
	 */
	public String getConversationDetailsForSummary(Long workOrderId, Long maxConversations, Long maxNotes, Long maxCharacters, boolean isTech) throws Exception {
		StringBuilder text = new StringBuilder();
		com.adventnet.servicedesk.utils.DataAccessUtil dau = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance();
		Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		Row request = dau.get("WorkOrder", ofRequest).getRow("WorkOrder");
		// The title and description come first; the description prefers FULLDESCRIPTION over
		// DESCRIPTION, is reduced to text by jsoup, and is left out when that text is empty.
		if (request != null && request.get("TITLE") != null) {
			text.append("Subject: ").append(request.get("TITLE")).append('\n');
		}
		Row description = dau.get("WorkOrderToDescription", new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getRow("WorkOrderToDescription");
		Object descText = description == null ? null : (description.get("FULLDESCRIPTION") != null ? description.get("FULLDESCRIPTION") : description.get("DESCRIPTION"));
		if (descText != null && !org.jsoup.Jsoup.parse(descText.toString()).text().trim().isEmpty()) {
			text.append("Description: ").append(org.jsoup.Jsoup.parse(descText.toString()).text().trim()).append('\n');
		}
		Criteria conversations = new Criteria(Column.getColumn("Conversation", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		// For a non-technician, conversations with ISPUBLIC false are excluded, and below only
		// notes with ISPUBLIC true are kept.
		if (!isTech) {
			conversations = conversations.and(new Criteria(Column.getColumn("Conversation", "ISPUBLIC"), Boolean.FALSE, QueryConstants.NOT_EQUAL));
		}
		DataObject convDO = dau.get(java.util.Arrays.asList("Conversation", "ConversationDescription"), conversations);
		List<Row> convRows = latest(convDO.getRows("Conversation"), "CREATEDTIME", maxConversations);
		for (Row conv : convRows) {
			Row convDesc = convDO.getRow("ConversationDescription", conv);
			String body = convDesc == null || convDesc.get("DESCRIPTION") == null ? "" : org.jsoup.Jsoup.parse(convDesc.get("DESCRIPTION").toString()).text().trim();
			// Each conversation becomes "Conversation: <title> - <body>", the " - " part only when
			// the body has text.
			text.append("Conversation: ").append(conv.get("TITLE") == null ? "" : conv.get("TITLE")).append(body.isEmpty() ? "" : " - " + body).append('\n');
		}
		Criteria notes = new Criteria(Column.getColumn("Notes", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		if (!isTech) {
			notes = notes.and(new Criteria(Column.getColumn("Notes", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		for (Row note : latest(dau.get("Notes", notes).getRows("Notes"), "NOTESDATE", maxNotes)) {
			text.append("Note: ").append(note.get("NOTESTEXT") == null ? "" : org.jsoup.Jsoup.parse(note.get("NOTESTEXT").toString()).text().trim()).append('\n');
		}
		// The cut counts characters of the whole text: with maxCharacters 10, "Subject:
		// Printer\n..." becomes "Subject: P".
		return text.length() > maxCharacters ? text.substring(0, maxCharacters.intValue()) : text.toString();
	}

	/**
	 * Sorts the rows ascending by timeColumn, a missing time counting as 0, and returns the last
	 * count rows, so the newest come out oldest first: five rows with count 2 give the two newest,
	 * the older of them first. A count of 0 gives an empty list; when trimmed, the result is a
	 * view of the sorted list.
	 */
	private static List<Row> latest(Iterator rows, String timeColumn, Long count) {
		List<Row> list = new ArrayList<Row>();
		while (rows.hasNext()) {
			list.add((Row) rows.next());
		}
		list.sort((a, b) -> Long.compare(a.get(timeColumn) == null ? 0L : ((Number) a.get(timeColumn)).longValue(), b.get(timeColumn) == null ? 0L : ((Number) b.get(timeColumn)).longValue()));
		return list.size() > count ? list.subList(list.size() - count.intValue(), list.size()) : list;
	}
}
