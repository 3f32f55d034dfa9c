/*
 * Fills notification templates by replacing "$"-prefixed option tokens with values, and sends
 * login-detail and requester-approval mails. getNotificationString splits a template on "$" and
 * passes each token that follows a "$" to getAppenedString. That method matches a known prefix,
 * turns it into a "Table.COLUMN" name through getColumnForOption, reads the value from the
 * DataObject with getValue, and re-appends any trailing text with appendIfNeeded. Contract and
 * purchase-order templates run the same loop with module-specific column maps, while JSON-based
 * and rejection templates substitute a fixed set of tokens directly. getOptionsForType builds the
 * token-to-label lists used when editing templates, and the static notificationURL set decides
 * which tokens are kept out of subjects. Callers obtain one shared instance through getInstance.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Stateless apart from the static fields below, so the single cached instance can serve every
 * caller; subclasses can override the protected hooks getAppenedString, appendIfNeeded and
 * getWebURL to change how tokens resolve.
 */
public class NotificationStringParser
{
    /**
     * Lazily created shared instance; it is set and read only inside the synchronized getInstance,
     * and is never reset once assigned.
     */
    private static NotificationStringParser nsp = null;
    private static Logger logger = Logger.getLogger(NotificationStringParser.class.getName());
    /**
     * The single delimiter character for every parser here. It is also re-appended to rebuild
     * tokens that are not recognised. StringTokenizer treats each character of its delimiter
     * string as a separate delimiter, so this must stay one character.
     */
    private static String tokenizerString = "$";
    private static String mspSignArray[] = {"RequestReply_E-Mail" , "RequestForward_E-Mail","Approval_Request_Stage1", "Approval_Request_Stage2", "Approval_Request_Stage3", "Approval_Request_Stage4",
                                    "Approval_Request_Stage5", "PR_NOT_TECH", "PR_NOT_REQ", "Approval_Change", "Notify_ApproveSolution"};
    /**
     * A fixed-size list view over mspSignArray: Arrays.asList rejects add and remove, and writes
     * to it go straight through to the array.
     */
    private static List mspSignatureList = Arrays.asList(mspSignArray);

    /**
     * Option strings that count as URLs. getCommonListForm compares against them by exact string
     * equality and leaves them out of subject option lists. The set is static, so every instance
     * and caller shares it.
     */
    static private HashSet notificationURL = new HashSet(); //URL String contains $ServerAliasURL

    static {   
    	// Seeds both forms that getOptionsForType can build for the server URL option: the bare
    	// token and the HTML anchor. Either form is therefore recognised whichever HTML setting is
    	// active.
    	notificationURL.add(tokenizerString + "ServerAliasURL");
    	notificationURL.add("<a href='"+ tokenizerString + "ServerAliasURL"+"'>"+ tokenizerString + "ServerAliasURL"+"</a>"); 
    }

    /**
     * Protected, so code outside the package goes through getInstance rather than building its own
     * parser.
     */
    protected NotificationStringParser() {
    }
    
    /**
     * Adds further URL option strings to the shared set so they are also kept out of subject
     * lists. A null argument is ignored, duplicates collapse, and entries stay for the life of the
     * class.
     */
    public static void addNotificationURLs(HashSet url) {
    	if (url != null) {
    		notificationURL.addAll(url);
    	}
    }
    
    /**
     * Synchronized on the class, so concurrent first calls create only one instance. The first
     * call asks ServiceDeskUtil for a class configured under NOTIFY_STRINGPARSER and falls back to
     * a plain instance when that returns null. Later calls return the cached object without
     * consulting the configuration again.
     */
    public static synchronized NotificationStringParser getInstance() throws Exception{
        if (nsp == null ) {
        	// The returned object is discarded; the call only runs before the static
        	// getUtilClassInstance lookup on the next line.
        	ServiceDeskUtil.getInstance();
        	nsp = (NotificationStringParser)ServiceDeskUtil.getUtilClassInstance("NOTIFY_STRINGPARSER", null);
	        if(nsp == null){
	        	nsp = new NotificationStringParser();
	        }
        }
        return nsp;
    }

    /**
     * Method to parse the string with option type and get the notification string.
     * @param dObject the data object from which the data has to be fetched
     * @param notifString the string with optional types which has to be parsed
     * @return the string with option types replaced by values
     * @exception Exception
     */
    public String getNotificationString(DataObject dObject, String notifString) throws Exception{
        // Each shorter overload passes its arguments on and fills the next parameter with its
        // default: false for isConversation, then null for userID, notifyType and
        // additionalDetailsJSON.
        return getNotificationString(dObject, notifString, false);
    }

    /**
     * Method to parse the string with option type and get the notification string.
     * @param dObject the data object from which the data has to be fetched
     * @param notifString the string with optional types which has to be parsed
     * @param isConversation is this string for a conversation (in reply)
     * @return the string with option types replaced by values
     * @exception Exception
     */
    public String getNotificationString(DataObject dObject, String notifString, boolean isConversation) throws Exception{
        return getNotificationString(dObject, notifString, isConversation, null);
    }
    
    /**
     * Method to parse the string with option type and get the notification string.
     * @param dObject the data object from which the data has to be fetched
     * @param notifString the string with optional types which has to be parsed
	 * @param isConversation is this string for a conversation (in reply)
	 * @param userID user id of requester/technician who has to be notified
     * @return the string with option types replaced by values
     * @exception Exception
     */
    public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID) throws Exception{
        return getNotificationString(dObject, notifString, isConversation, userID, null);
    }

    /**
     * Method to parse the string with option type and get the notification string.
     * @param dObject the data object from which the data has to be fetched
     * @param notifString the string with optional types which has to be parsed
     * @param isConversation is this string for a conversation (in reply)
     * @param userID user id of requester/technician who has to be notified
     * @param notifyType the type of notification ("REQFORWARD", "ADDCONVERSATION" etc)
     * @return the string with option types replaced by values
     * @exception Exception
     */
    public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID, String notifyType) throws Exception{
    	return getNotificationString(dObject, notifString, isConversation, userID, notifyType, null);
    }
    
    /**
     * Method to parse the string with option type and get the notification string.
     * @param dObject the data object from which the data has to be fetched
     * @param notifString the string with optional types which has to be parsed
     * @param isConversation is this string for a conversation (in reply)
     * @param userID user id of requester/technician who has to be notified
     * @param notifyType the type of notification ("REQFORWARD", "ADDCONVERSATION" etc)
     * @param additionalDetailsJSON Contains additional details which need to be populated in notification 
     * @return the string with option types replaced by values
     * @exception Exception
     */
    public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception{
        //The option type is represented by the $ symbol(occurence)
        logger.log(Level.INFO,"String to be parsed : {0}",notifString);
        // dObject must be non-null. A null template or an empty DataObject gives "", not the raw
        // template, so callers cannot tell an empty template from missing data.
        if(notifString == null || dObject.isEmpty()){
            return "";
        }
	// With returnDelims true, every "$" comes back as its own token. For example, "Hi $FirstName,
	// $$x" yields "Hi ", "$", "FirstName, ", "$", "$", "x", which lets the loop below see where
	// each option name starts.
	StringTokenizer st = new StringTokenizer(notifString,tokenizerString,true);
        logger.log(Level.FINE,"Token count : {0}",st.countTokens());
        StringBuffer sb = new StringBuffer();
        // An empty template produces no tokens and returns "" before any data is fetched.
        if(!st.hasMoreTokens()){
            return sb.toString();
        }
		
		//Append Site details to the details object (dObject) if needed
		if(dObject.getRow("AaaPostalAddress") == null) {
			Iterator siteDetails = dObject.getRows("SDOrganization");
			while(siteDetails.hasNext()){
				Row site = (Row) siteDetails.next();
				Long siteId = (Long) site.get("ORG_ID");
				if(siteId != null){
					// the user has site details, add the site details to the notification
					DataObject dObject1 ;
					dObject1 = ServiceDeskUtil.getInstance().getSiteDetails(siteId);
					if(dObject1.getRow("AaaPostalAddress") != null){
						dObject.addRow(dObject1.getRow("AaaPostalAddress"));
					}
				}
			}
		}
		
        String str = null;
        boolean isPreviousToken = false;
        // One timestamp per call, passed with every token. RequestCloseLink and MovedDate inside
        // the same template therefore use the same value.
        long passedKey = System.currentTimeMillis();
        // A two-state machine: isPreviousToken is true while a "$" has been read but not yet
        // matched to the text that follows it.
        while(st.hasMoreTokens()){
            str = st.nextToken();
            logger.log(Level.FINE,"Token : {0} ",str);
            if(str.equals(tokenizerString)){
                // A second "$" in a row emits the first one literally and stays pending itself.
                // For example, "$$FirstName" becomes "$" followed by the first-name value.
                if(isPreviousToken){
                    sb.append(tokenizerString);
                }
                // A "$" at the very end has nothing to qualify, so it is written out as is. For
                // example, "ab$$" comes back as "ab$$".
                if(!st.hasMoreTokens()){
                    sb.append(str);
                    break;
                }
                else
                    isPreviousToken = true;
            }
            else{
                if(isPreviousToken){
                    // getAppenedString appends either the resolved value plus the text after the
                    // option name, or "$" plus the unchanged token when the name is unknown.
                    getAppenedString(str, sb, dObject, isConversation, passedKey, userID, notifyType, additionalDetailsJSON);
                }
                else{
                    sb.append(str);
                }
                // Reset after each text token, so only the text right after a "$" is treated as an
                // option name.
                isPreviousToken = false;
            }
        }
        
        //Do not log the parsed string when it may carry login credentials
        if(!notifString.contains("$LoginPassword") && !notifString.contains("$LoginName") && !notifString.contains("$RequesterMail")){
            logger.log(Level.FINE,"Return value for parsed string : {0}",sb.toString());
        }
        
        return sb.toString();
    }

    /**
     * Method to get the notification string after including the user name and password info
     * @param userJSON User's details for which the login/pwd has to be sent
     * @param notifString notification string
     * @param password password of the user
     * @return String with the option types replaced by values
     * @throws java.lang.Exception
     */
    public String getNotificationStringBasedOnJSON(JSONObject userJSON, String notifString, String password) throws Exception{
        //The option type is represented by the $ symbol(occurence)
        logger.log(Level.INFO,"String to be parsed : {0}",notifString);
        // A null template or a null or empty user JSON gives "".
        if(notifString == null || userJSON == null || userJSON.length() == 0){
            return "";
        }
	// The tokenizer only serves the empty-template check below. The substitution works on the
	// whole string with replaceAll instead.
	StringTokenizer st = new StringTokenizer(notifString,tokenizerString,true);
        logger.log(Level.FINE,"Token count : {0}",st.countTokens());
        StringBuffer sb = new StringBuffer();
        if(!st.hasMoreTokens()){
            return sb.toString();
        }
        
        // The template is kept before replacement so that the credential check at the end can
        // still see which tokens it contained.
        String origNotifString = notifString;
        //Including the user name and password instead of tokenizing the string and adding
    	notifString = notifString.replaceAll(Pattern.quote("$ServerAliasURL"), getWebURL());
		notifString = notifString.replaceAll(Pattern.quote("$LastName"), Matcher.quoteReplacement(userJSON.optString("last_name")));
		notifString = notifString.replaceAll(Pattern.quote("$MiddleName"), Matcher.quoteReplacement(userJSON.optString("middle_name")));
		notifString = notifString.replaceAll(Pattern.quote("$FirstName"), Matcher.quoteReplacement(userJSON.optString("first_name")));
		notifString = notifString.replaceAll(Pattern.quote("$LoginName"), Matcher.quoteReplacement(userJSON.optString("login_name")));
		// $RequesterName is filled from first_name here, whereas the DataObject path reads
		// AaaUser.FIRST_NAME.
		notifString = notifString.replaceAll(Pattern.quote("$RequesterName"), Matcher.quoteReplacement(userJSON.optString("first_name")));
		notifString = notifString.replaceAll(Pattern.quote("$ProductName"), SDDataManager.getInstance().getProductName());
		//quoteReplacement keeps '\' and '$' in the password as literal characters
		notifString = notifString.replaceAll(Pattern.quote("$LoginPassword"), Matcher.quoteReplacement(password));

        //Do not log the parsed string when it may carry login credentials
        if(!origNotifString.contains("$LoginPassword") && !origNotifString.contains("$LoginName")){
            logger.log(Level.FINE,"Return value for parsed string : {0}",notifString);
        }

        return notifString;
    }

    /**
     * Method to parse the column type in the string and get the corresponding value.
     * @param dObject the data object from which the data has to be fetched
     * @param str the string with optional types which has to be parsed
     * @return data of the corresponding column
     * @exception Exception
     */
    public String getParsedString(DataObject dObject, String str) throws Exception{
        // Two steps: the option name becomes "Table.COLUMN", then the value is read. Names with no
        // mapping come back unchanged from getColumnForOption and, having no ".", are returned as
        // they are by getValue. The token is passed as the third argument so that getValue can
        // pick the resource-summary variant.
        String temp = getColumnForOption(str);
        temp = getValue(dObject, temp, str);
        return temp;
    }

    /**
     * Method to parse the column type in the string and get the corresponding value.
     * @param dObject the data object from which the data has to be fetched
     * @param str the string with optional types which has to be parsed
     * @return data of the corresponding column
     * @exception Exception
     */
    private String getParsedString(DataObject dObject, String str, String module) throws Exception{
        // The module-specific lookup uses getColumnForOption(optionType, module) and the
        // two-argument getValue, so no token hint reaches the resource-summary branch.
        String temp = getColumnForOption(str, module);
        temp = getValue(dObject, temp);
        return temp;
    }

    /**
     * The same "$" state machine as getNotificationString, but tokens resolve against the Contract
     * or PurchaseOrder column maps. module must be non-null; any other value runs neither loop and
     * returns "". There is no site enrichment or shared timestamp here, and the result goes
     * through getCleanHTML.
     */
    public String getPO_ContractNotificationString(DataObject dObject, String notifString, String module) throws Exception{
        //The option type is represented by the $ symbol(occurence)
        logger.log(Level.INFO,"String to be parsed : {0}",notifString);
        if(notifString == null || dObject.isEmpty()){
            return "";
        }
	StringTokenizer st = new StringTokenizer(notifString,tokenizerString,true);
        logger.log(Level.FINE,"Token count : {0}",st.countTokens());
        StringBuffer sb = new StringBuffer();
        if(!st.hasMoreTokens()){
            return sb.toString();
        }
        String str = null;
        boolean isPreviousToken = false;

        // Each branch cuts the token at the length of its option name and appends the rest. For
        // example, "$ContractName." has i = 12, giving the contract name followed by ".".
        if(module.equals("Contract"))
        {
            while(st.hasMoreTokens()){
                str = st.nextToken();
                logger.log(Level.FINE,"Token : {0} ",str);
                if(str.equals(tokenizerString)){
                    if(isPreviousToken){
                        sb.append(tokenizerString);
                    }
                    if(!st.hasMoreTokens()){
                        sb.append(str);
                        break;
                    }
                    else
                        isPreviousToken = true;
                }
                else{
                    if(isPreviousToken){

                        String temp = null;
                        // The branches are tested in order with startsWith; none of these Contract
                        // names is a prefix of a later one, so the order does not change which
                        // branch wins.
                        if(str.startsWith("VendorName")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("Assets")){
                            int i = 6;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("Status")){
                            int i = 6;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("Description")){
                            int i = 11;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("ContractID")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("ContractName")){
                            int i = 12;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("ActiveFrom")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("SupportDetails")){
                            int i = 14;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("ActiveTill")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("MaintenanceCost")){
                            int i = 15;
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("UDF_")){
                            // The default cut of 9 characters fits nine-character names such as
                            // "UDF_CHAR1". Only UDF_CHAR10 to UDF_CHAR12 get a cut of 10. For
                            // example, "$UDF_CHAR11 text" resolves UDF_CHAR11 and then appends "
                            // text".
                            int i = 9;
                            if(str.startsWith("UDF_CHAR10")||str.startsWith("UDF_CHAR11")||str.startsWith("UDF_CHAR12")){
                                i = 10;
                            }
                            temp = getParsedString(dObject, str.substring(0,i),"Contract");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else{
                            // Unknown names are rebuilt as "$" plus the token, so they stay in the
                            // output as written.
                            sb.append(tokenizerString);
                            logger.log(Level.FINE,"String : {0}",str);
                            sb.append(str);
                        }
                    }
                    else{
                        sb.append(str);
                    }
                    isPreviousToken = false;
                }
            }
        }

        // A separate check, not an else: module equals at most one of the two strings, so at most
        // one loop runs.
        if(module.equals("PurchaseOrder"))
        {
            while(st.hasMoreTokens()){
                str = st.nextToken();
                logger.log(Level.FINE,"Token : {0} ",str);
                if(str.equals(tokenizerString)){
                    if(isPreviousToken){
                        sb.append(tokenizerString);
                    }
                    if(!st.hasMoreTokens()){
                        sb.append(str);
                        break;
                    }
                    else
                        isPreviousToken = true;
                }
                else{
                    if(isPreviousToken){

                        String temp = null;
                        if(str.startsWith("Status")){
                            int i = 6;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("CreatedDate")){
                            int i = 11;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("RequiredBy")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("PO#")){
                            int i = 3;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("TotalPrice")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("ItemName")){
                            int i = 8;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("VendorName")){
                            int i = 10;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("VendorAddress")){
                            int i = 13;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("Owner")){
                            int i = 5;
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else if(str.startsWith("UDF_")){
                            int i = 9;
                            if(str.startsWith("UDF_CHAR10")||str.startsWith("UDF_CHAR11")||str.startsWith("UDF_CHAR12")){
                                i = 10;
                            }
                            temp = getParsedString(dObject, str.substring(0,i),"PurchaseOrder");
                            sb.append(temp);
                            appendIfNeeded(str,i,sb);
                        }
                        else{
                            sb.append(tokenizerString);
                            logger.log(Level.FINE,"String : {0}",str);
                            sb.append(str);
                        }
                    }
                    else{
                        sb.append(str);
                    }
                    isPreviousToken = false;
                }
            }
        }

        logger.log(Level.FINE,"Return value for parsed string : {0}",sb.toString());

        // Both module paths return markup cleaned by getCleanHTML, unlike getNotificationString,
        // which returns its buffer as built.
        return StringUtil.getInstance().getCleanHTML(sb.toString());
    }

    /**
     * Method to get the value.
     * @param dObject data object from which data has to be fetched
     * @param tableColumn the string in the format tablename.column name
     * @return value of the column
     */
    public String getValue(DataObject dObject, String tableColumn) throws Exception{
        // Passes a null token hint, which leaves the choice of cost details in the
        // resource-summary branch to the bridge.
        return getValue(dObject, tableColumn, null);
    }
    
    /**
     * Method to get the value.
     * @param dObject data object from which data has to be fetched
     * @param tableColumn the string in the format tablename.column name
     * @param str Token for the particular value to be fetched
     * @return value of the column
     */
    public String getValue(DataObject dObject, String tableColumn, String str) throws Exception{
        logger.log(Level.FINE,"Table name, data object : {0} : {1}",new Object[] {tableColumn, dObject});
        // A null DataObject or null column name gives "".
        if(dObject == null || tableColumn == null){
            return "";
        }
        int index = tableColumn.indexOf(".");
        // A string without "." is returned unchanged. This is how unmapped option names and
        // literal values pass through getParsedString into the output.
        if(index == -1){
            return tableColumn;
        }
        // Split at the first ".", so everything after it, dots included, is taken as the column
        // name.
        String table = tableColumn.substring(0, index);
        String column = tableColumn.substring(index+1);
        String returnValue = "";
        Iterator itr1 = null;
        try{
            // The address is built from the ORG_ID of the first SDOrganization row with ", "
            // separators, HTML-encoded and prefixed with "<br>\t:\t". A null address leaves "".
            if(table.equals("AAAPOSTALADDRESS") && column.equals("ADDRESS")){
                Long orgID = (Long)dObject.getFirstValue("SDOrganization","ORG_ID");
                String address = ServiceDeskUtil.getInstance().getOrgAddress(orgID,", ");
                if(address != null) {
                	returnValue = returnValue + "<br>\t:\t"+XSSEncoder.getInstance().encodeHTML(address);
                }
               
            }
            else if(table.equals("Resources") && column.equals("RESOURCENAME")){
                logger.log(Level.FINE,"Table name, column name : {0} : {1}",new Object[] {table, column});
                // Every non-null resource name is joined with ",". For example, rows "PC1" and
                // "PC2" build "PC1,PC2,", and the trailing comma is then trimmed to give
                // "PC1,PC2".
                itr1 = dObject.get(table, column);
                if(itr1 != null){
                    while (itr1.hasNext()){
                        Object obj = itr1.next();
                        if(obj != null){
                            returnValue = returnValue + obj.toString() +",";
                        }
                    }
                    if(returnValue.lastIndexOf(",") > 3){
                        returnValue = returnValue.substring(0, returnValue.lastIndexOf(","));
                    }
                }
            }
            else if(table.equals("Survey_Mail")){
                Row row = dObject.getRow("WorkOrder");
                // SurveyUtil is loaded and called by reflection, so it is not needed at compile
                // time. The survey URL comes from getSurveyUrl(WORKORDERID, REQUESTERID) of the
                // WorkOrder row, for any column of Survey_Mail.
                Class SurveyUtil = Class.forName("com.calvodex.servicedesk.survey.util.SurveyUtil");
                Method getInstance = SurveyUtil.getMethod("getInstance");
                Object userObj  = getInstance.invoke(SurveyUtil);
                Method method = userObj.getClass().getMethod("getSurveyUrl", Long.class , Long.class);
                Object[] param = {(Long)row.get("WORKORDERID"), (Long)row.get("REQUESTERID")};
                returnValue =  (String)method.invoke(userObj, param );
            }
            else if (table.equals("PURCHASEORDERITEM") && column.equals("ITEMS")){
                // PurchaseOrderItem and ComponentDefinition rows are paired by position and the
                // walk stops at the shorter list. Each line shows a running number from 1, the
                // HTML-encoded component name and the quantity ordered.
                Iterator poItem = dObject.getRows("PurchaseOrderItem");
                Iterator compDO = dObject.getRows("ComponentDefinition");
                returnValue=returnValue+"<br><br>Ordered Items List :";
                returnValue=returnValue+"<br> ----------------------------------------------------------------------------------------------------------------------------- ";
                returnValue=returnValue+"<br>S.No\t\tItem Name\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tQuantity";
                int itemCount = 1;
                while(poItem.hasNext() && compDO.hasNext()) {
                    Row poItemRow = (Row)poItem.next();
                    Row compRow = (Row)compDO.next();
                    Integer item = (Integer) poItemRow.get("COMPONENTID");
                    Double price = (Double)  poItemRow.get("PRICE");
                    Integer quantity = (Integer)poItemRow.get("QUANTITYORDERED");
                    String itemName = (String) compRow.get("COMPONENTNAME");
                    Double tempDouble = new Double(quantity.toString());
                    Double totalPrice = new Double(price.doubleValue()*tempDouble.doubleValue()); 
                    
                    returnValue=returnValue+"<br>"+itemCount+"\t\t\t"+XSSEncoder.getInstance().encodeHTML(itemName)+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"+quantity;
                    itemCount=itemCount+1;
                }
                returnValue=returnValue+"<br> ----------------------------------------------------------------------------------------------------------------------------- <br>";
            }
            else if(table.equals("Resources") && column.equals("RESOURCENAME")){
                logger.log(Level.FINE,"Table name, column name : {0} : {1}",new Object[] {table, column});
                itr1 = dObject.get(table, column);
                if(itr1 != null){
                    while (itr1.hasNext()){
                        Object obj = itr1.next();
                        if(obj != null){
                            returnValue = returnValue + obj.toString() +",";
                        }
                    }
                    if(returnValue.lastIndexOf(",") > 3){
                        returnValue = returnValue.substring(0, returnValue.lastIndexOf(","));
                    }
                }
            }
            else if(table.equals("QueueDefinition") && column.equals("QUEUENAME")){
                logger.log(Level.FINE,"Table name, column name : {0} : {1}",new Object[] {table, column});
                itr1 = dObject.get(table, column);
                if(itr1 != null){
                    while (itr1.hasNext()){
                        Object obj = itr1.next();
                        if(obj != null){
                        	if (returnValue.length() == 0){
                        		returnValue = obj.toString() ;
                        	}
                        	else {
                        		returnValue = returnValue + "   ; " + obj.toString() ;
                        	}
                        }
                    }
                    
                }
            }
            else if(table.equals("DateUnAvailability") && column.equals("LEAVEDATE")){
                // Both dates start at the first value, then the loop moves endDate to the last
                // value in iteration order. For example, rows 1000, 2000 and 3000 give "date(1000)
                // to date(3000)", and a single row shows the same date twice. Both dates are
                // formatted in the logged-in user's date format.
                Object startDate = dObject.getFirstValue(table, column);
                Object endDate = dObject.getFirstValue(table, column);
                logger.log(Level.FINE,"Start Date, End Date : {0} : {1}",new Object[] {startDate, endDate});
                itr1 = dObject.get(table, column);
                if(itr1 != null){
                    while (itr1.hasNext()){
                        endDate = itr1.next();
                    }
                }
                //Convert the epoch time format to the user specific format
                startDate = NotificationFactory.formateDate((Long)startDate, ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
                endDate = NotificationFactory.formateDate((Long)endDate, ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
                returnValue = startDate.toString() +" to "+ endDate.toString();
            }
            else if(table.equals("SolutionInfo") && column.equals("LASTUPDATEDTIME")){
                Long lastUpdatedTime = (Long)dObject.getFirstValue(table, column);
                Long createdTime = (Long)dObject.getFirstValue(table, "CREATEDTIME");
                String temp = "";
                // A negative last-updated time is read as never updated, so the creation time is
                // shown instead. Both are formatted as date and time, with "N/A" as the fallback.
                if(lastUpdatedTime >= 0){
                    temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),lastUpdatedTime,"N/A");
                }
                else{
                    temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),createdTime, "N/A");
                }
                returnValue = temp;
            }
            else if((table.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")) || table.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))
                || table.startsWith("ServiceReq_")) && (column.startsWith("UDF_DATE")
                || column.startsWith("UDF_CHAR") || column.startsWith("GUDF_DATE") || column.startsWith("GUDF_CHAR"))){
                Object obj = null;
                try{
                    obj = dObject.getFirstValue(table,column);
                }
                catch(Exception e){
                    // A column missing from the table is logged and leaves the result "", so the
                    // rest of the template still renders.
                    logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table});
                }
                if(obj != null){
                    if(column.startsWith("UDF_DATE") || column.startsWith("GUDF_DATE")){
                        String temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)obj, "N/A");
                        obj = temp;
                    } else if(column.startsWith("UDF_CHAR")
                            || column.startsWith("GUDF_CHAR")) {
                        // Only text fields whose alias FIELD_TYPE starts with "multi line" have
                        // their newlines turned into <br>; other text fields are returned
                        // unchanged.
                        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(table);
                        if(udfDO != null && udfDO.containsTable("ColumnAliases")){
                            Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column, QueryConstants.EQUAL);
                            Row udfRow = udfDO.getRow("ColumnAliases", columnCriteria);
                            if(udfRow != null){
                                String type = (String)  udfRow.get("FIELD_TYPE");
                                type=type.toLowerCase();
                                if(type.startsWith("multi line")) {
                                    String multiLineValueBeforeReplace= obj.toString();
                                    //To return CR character as HTML BR
                                    obj = multiLineValueBeforeReplace.replaceAll("\n","<br>");
                                }
                            }
                        }
                    }
                    returnValue = obj.toString();
                }
            }
            else if(table.equals("ApprovalStatusDefinition") && column.equals("STATUSNAME")){
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                // The bridge is created by reflection on every call, and it maps the stored status
                // name to a label in the logged-in user's resource bundle.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                returnValue = sdpBridge.getApprovalStatusDisplayName((String)dObject.getFirstValue(table, column), bnd);
            }
            else if((table.equals("MaintenanceContract") && column.equals("FROMDATE")) || column.equals("TODATE") || column.equals("CREATEDDATE") || column.startsWith("UDF_DATE")){
                Object obj =null;
                try{
                    obj = dObject.getFirstValue(table,column);
                }
                catch(Exception e){
                    logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table});
                }
                if(obj != null){
                    String temp = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)obj, "N/A");
                    obj = temp;
                    returnValue = obj.toString();
                }
            }
            else if(table.equals("ResourcesQAMapping") && column.equals("ANSWER")){
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Boolean showCostDetails = null;
                // The token chooses the cost details: "ResourceSummaryWithCost" gives true,
                // "ResourceSummaryWithoutCost" gives false, and any other token, including null,
                // passes null to the bridge.
                if ("ResourceSummaryWithCost".equals(str)) {
                	showCostDetails = true;
                } else if ("ResourceSummaryWithoutCost".equals(str)) {
                	showCostDetails = false;
                }
                returnValue = sdpBridge.getResourcesSummaryForNotification(dObject, showCostDetails);
            }
            else if(dObject.containsTable(table)){
                Object obj =null;
                try{
                    obj = dObject.getFirstValue(table,column);
                }
                catch(Exception e){
                    logger.log(Level.WARNING, "column {0} not available in {1}", new Object[] {column, table});
                }
                if(obj != null){
                    Boolean isDateColumn = Boolean.FALSE;
                    // Only in service desk builds does HdNotificationUtil decide which columns
                    // hold dates. Names containing "DATE" are then shown as a date and the others
                    // as date and time. In other builds the value is used as stored.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        NotificationUtilInterface nui = (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
                        isDateColumn = nui.isDateColumn(column);
                    }

                    if (isDateColumn) {
                        if(column.indexOf("DATE") >= 0){
                            String temp = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj, "N/A");
                            obj = temp;
                        }
                        else {
                            String temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long)obj, "N/A");
                            obj = temp;
                        }
                    } else if(column.startsWith("UDF_DOUBLE") || column.startsWith("GUDF_DOUBLE")){
                        String temp = ServiceDeskUtil.getInstance().getNumberInDecimalFormat((Double)obj);
                        obj = temp;
                    } else if("WorkOrder".equals(table) && ("TOTAL_COST".equals(column) || "SERVICE_COST".equals(column))) {
                    	boolean isServiceRequest = (Boolean) dObject.getFirstValue(table, "IS_CATALOG_TEMPLATE");
                    	String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
                    	Double serviceCost = (Double) dObject.getFirstValue(table, "SERVICE_COST");
                    	
                    	boolean showCostDetails = isServiceRequest && serviceCost != null &&
                    								(("Approvers".equals(userTypeAllowedToView) || "Requesters".equals(userTypeAllowedToView)));
                    	if (showCostDetails) {
                    		String temp = CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)obj);
                    		obj = temp;
                    	} else {
                    		obj = "";
                    	}
                    	
                    }
                    returnValue = obj.toString();
                }
            }
        }
        catch(DataAccessException e){
            logger.log(Level.SEVERE, "Exception while fetching value.", e);
        }
        return returnValue;
    }

    /**
     * To get the corresponding set of query strings depending upon the type of the notification
     * @param request The HttpServletrequest object
     * @param notifType Notification type for which the corresponding options has to be displayed
     * @return ArrayList containing the corresponding options
     * @throws java.lang.Exception
     */
    public ArrayList getOptionsForType(HttpServletRequest request, String notifType) throws Exception {

        // Returns the options for template content; the subject list is requested by passing true
        // to the three-argument form.
        return getOptionsForType(request, notifType, false);
    }

    /**
     * To get the corresponding set of query strings depending upon the type of the notification
     * @param request The HttpServletrequest object
     * @param notifType Notification type for which the corresponding options has to be displayed
     * @param forSubject boolean value to display the corresponding options for the traslation of notification Subject
     * @return ArrayList containing the corresponding options
     * @throws java.lang.Exception
     */
    public ArrayList getOptionsForType(HttpServletRequest request, String notifType, boolean forSubject) throws Exception {

        // Builds the token-to-label list that the template editor shows for a notification type. A
        // null type returns an empty list. Labels come from the request's resource bundle, whose
        // getString throws when a key is missing.
        ArrayList list = new ArrayList();
        logger.log(Level.FINE, "Notification type : {0}",notifType);
        Object udf_Columns[] = null;
        Object udf_Lables[] = null;
        if(notifType != null){
            String serverURL = tokenizerString+"ServerAliasURL";
            try{
                // With HTML mail enabled, the server URL option is offered as an anchor. If
                // reading that setting fails, the plain token is kept. Both forms are in
                // notificationURL, so either one is kept out of subject lists.
                if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                    serverURL = "<a href='"+tokenizerString+"ServerAliasURL'>"+tokenizerString+"ServerAliasURL</a>";
                }
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception while fetching HTML email configuration.",e);
            }
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            String[] options = null;
            String[] values = null;
            // The entries are collected here. getCommonListForm fills a plain HashMap, so those
            // lists do not keep the order of the arrays, whereas getTemplateVariables returns a
            // LinkedHashMap in database row order.
            HashMap map = new HashMap();
            String link = bnd.getString("sdp.common.link");
                if(notifType.equals("RequesterLogin_E-Mail")){
                    // This option set is the same set of tokens that
                    // getNotificationStringBasedOnJSON replaces for login mails.
                    options = new String[]{serverURL ,tokenizerString+"ProductName" ,tokenizerString+"RequesterName" ,tokenizerString+"FirstName" ,tokenizerString+"MiddleName", tokenizerString+"LastName", tokenizerString+"LoginName", tokenizerString+"LoginPassword"};
                    values = new String[]{bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl") ,bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname") ,bnd.getString("sdp.requests.common.reqname") ,bnd.getString("sdp.requests.common.firstName") ,bnd.getString("sdp.requests.common.middleName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.changepassword.loginname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.password") };
                    getCommonListForm(options, values, forSubject, map);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if(notifType.equals("Notify_PortalOwner")){
                	options = new String[]{tokenizerString+"InstanceName", tokenizerString+"OwnerName", tokenizerString+"AddedBy"};
                	values = new String[]{bnd.getString("mdh.instance.name"), bnd.getString("mdh.instance.owner"), bnd.getString("mdh.instance.owner.addedby")};
                	getCommonListForm(options, values, forSubject, map);
                	list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if(notifType.equals("RequestRejection_E-Mail")){
                    // This option set matches the tokens that getRejectNotificationString
                    // resolves, apart from ProductName, which it also handles but does not offer.
                    options = new String[]{serverURL ,tokenizerString+"Title" ,tokenizerString+"RequesterName" , tokenizerString+"FirstName" ,tokenizerString+"MiddleName" ,tokenizerString+"LastName"};
                    values = new String[]{bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl") ,bnd.getString("sdp.common.subject") ,bnd.getString("sdp.requests.common.reqname") ,bnd.getString("sdp.requests.common.firstName") ,bnd.getString("sdp.requests.common.middleName") ,bnd.getString("sdp.requests.common.LastName")};
                    getCommonListForm(options, values, forSubject, map);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if(notifType.equals("Contract_Notification")) {
                    // Contract, prohibited-software, purchase and purchase-request types take
                    // their variables from the NotificationTemplate rows stored for the type, plus
                    // any user-defined fields added by getTemplateVariables.
                    map =  getTemplateVariables(notifType,request);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }                
                else if("notifyProhibitedSWToUsers".equals(notifType)) {
                    map =  getTemplateVariables(notifType, request);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if(notifType.equals("Purchase_Notification")) {
                    map =  getTemplateVariables(notifType,request);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if(notifType.equals("PROpenNotification") || notifType.equals("PRPendingApprovalNotification") || notifType.equals("PRApprovedNotification") || notifType.equals("PRRejectedNotification") || notifType.equals("PRCloseNotification") || notifType.equals("PRCancelNotification") || notifType.equals("PRReceivedNotification") || notifType.equals("PRPartiallyReceivedNotification") || notifType.equals("PROverdueNotification")) {
                    map =  getTemplateVariables(notifType,request);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if("POApprovedNotification".equals(notifType) || "PORejectedNotification".equals(notifType) || "POPendingApprovalNotification".equals(notifType) || "POCanceledNotification".equals(notifType)
                		|| "PORejectedNotificationForSRT".equals(notifType) || "POCanceledNotificationForSRT".equals(notifType) || "POReceivedNotificationForSRT".equals(notifType) 
                		|| "POPartiallyReceivedNotificationForSRT".equals(notifType)) {
                	map = getTemplateVariables(notifType,request);
                	// "$Link" goes after the stored variables because the map keeps insertion
                	// order; if the key already exists, it keeps its place and takes this label.
                	map.put("$Link", link);
                	list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if("LoanExpiryNotification".equals(notifType) || "NewLoanNotification".equals(notifType) || "ReturnAssetNotification".equals(notifType)
                        || "AssignOwnerNotification".equals(notifType) || "DeAssignOwnerNotification".equals(notifType) || "ExtendLoanNotification".equals(notifType) ){
                    map = getTemplateVariables(notifType,request);
                    options = new String[]{tokenizerString+"FirstName" , tokenizerString+"MiddleName", tokenizerString+"LastName"};
                    values = new String[]{bnd.getString("sdp.requests.common.firstName") , bnd.getString("sdp.requests.common.middleName"), bnd.getString("sdp.requests.common.LastName")};
                    getCommonListForm(options, values, forSubject, map);
                    list = ServiceDeskUtil.getAsArrayList(map);
                    // For subjects, the first entry whose string form contains " Assets" is
                    // removed, so an asset list cannot be put into a subject line. Content lists
                    // keep it.
                    int variableIndex = -1;
                    if(forSubject) {
                        for(int count=0; count < list.size(); count++) {
                            if(list.get(count).toString().contains(" Assets")) {
                                variableIndex = count;
                                break;
                            }
                        }
                    }
                    if(variableIndex != -1) {
                        list.remove(variableIndex);
                    }
                }
                else if("Notify_Asset_Expiry".endsWith(notifType) || "Notify_Asset_Warranty_Expiry".equals(notifType)){
                    map = getTemplateVariables(notifType, request);
                    list = ServiceDeskUtil.getAsArrayList(map);
                    int variableIndex = -1;
                    if(forSubject) {
                        for(int count=0; count < list.size(); count++) {
                            if(list.get(count).toString().contains(" Assets")) {
                                variableIndex = count;
                                break;
                            }
                        }
                    }
                    if(variableIndex != -1) {
                        list.remove(variableIndex);
                    }                
                }
                else if("ApprovalSendToBackupApprover".equals(notifType)) {
                    // The link option here is an anchor around $Link that is not in
                    // notificationURL by default, so it is still offered for subjects unless added
                    // through addNotificationURLs.
                    options = new String[]{"$BackupApprover","<a href='$Link'>$Link</a>","$ModuleDetails"};
                    values = new String[]{bnd.getString("sdp.api.backup.approver"),bnd.getString("sdp.common.link"),bnd.getString("sdp.support.errorlog.details.module")};
                    getCommonListForm(options, values, forSubject, map);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if("BackupApproverAction".equals(notifType)) {
                    options = new String[]{"$ApprovalAction","$BackupApprover","<a href='$Link'>$Link</a>","$ModuleDetails"};
                    values = new String[]{bnd.getString("sdp.approval.action"),bnd.getString("sdp.api.backup.approver"),bnd.getString("sdp.common.link"),bnd.getString("sdp.support.errorlog.details.module")};
                    getCommonListForm(options, values, forSubject, map);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else if("BackupApproverConfig".equals(notifType)) {
                    options = new String[]{"$FromDate","$ToDate","$Approver","$BackupApprover","$Comments"};
                    values = new String[]{bnd.getString("sdp.common.fromdate"),bnd.getString("sdp.calendar.backuptechview.to"),bnd.getString("sdp.approval.approver"),bnd.getString("sdp.api.backup.approver"),bnd.getString("sdp.common.comments")}; 
                    getCommonListForm(options, values, forSubject, map);
                    list = ServiceDeskUtil.getAsArrayList(map);
                }
                else{
                    // Any other type is handed to HdNotificationUtil, loaded by reflection, which
                    // builds the whole list itself.
                    NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
                    list = nui.getOptionsForType4Call(request, notifType, forSubject);
                }
			
            // Only for content, not subjects, outside asset builds, and only for PO and PR
            // pending-approval types: it adds a hint about acting on approvals by email reply.
            // Those branches filled map from getTemplateVariables, so the list is rebuilt from
            // that map with the extra entry.
            if((!forSubject && !ServiceDeskUtil.getInstance().isAssetBuild()) && (("POPendingApprovalNotification".equals(notifType) || "PRPendingApprovalNotification".equals(notifType)))) {
            	map.put("$ApprovalEmailAction", bnd.getString("notification.approvalaction.reply.info"));
            	list = ServiceDeskUtil.getAsArrayList(map);
            }
            
            if(udf_Lables != null){
                for (int j = 0; j < udf_Lables.length; j++) {
                    CommonListForm clf1 = new CommonListForm();
                    clf1.setId(tokenizerString+udf_Lables[j].toString());
                    clf1.setName(udf_Columns[j].toString());
                    logger.log(Level.FINE,"Notification list Column  : {0}",clf1.getId());
                    logger.log(Level.FINE,"Notification list Lable : {0}",clf1.getName());
                    map.put(tokenizerString+udf_Lables[j].toString(),udf_Columns[j].toString());
                }
            list = ServiceDeskUtil.getAsArrayList(map);
            }
        }

        return list;
    }

    /**
     * Method to Get the subject string for the notification type
     * @param notifType Notification type for which the subject string has to be fetched
     * @return the configured subject String
     * @exception Exception
     */
    public String getSubjectConfiguration(String notifType) throws Exception {
        // Reads the configured subject by notification type name through NotificationFactory.
        return getConfigurationEntry(notifType, "SUBJECT");
    }

    /**
     * Method to Get the content string for the notification type
     * @param notifType Notification type for which the content string has to be fetched
     * @return the configured content String
     * @exception Exception
     */
    public String getContentConfiguration(String notifType) throws Exception {
        return getConfigurationEntry(notifType , "CONTENT");
    }

    private String getConfigurationEntry(String notifType, String column) throws Exception {
        // The column name, SUBJECT or CONTENT, is passed straight to NotificationFactory, which
        // selects the template field.
        return NotificationFactory.getInstance().getNotificationConfigEntry(notifType , column);
    }

        /**
     * Method to Get the subject string for the notification type
     * @param notifID Notification id for which the subject string has to be fetched
     * @return the configured subject String
     * @exception Exception
     */
    public String getSubjectConfiguration(Long notifID) throws Exception {
        // Same as the type-name form, but the configuration entry is looked up by notification ID.
        return getConfigurationEntry(notifID, "SUBJECT");
    }

    /**
     * Method to Get the content string for the notification type
     * @param notifID  Notification id for which the content string has to be fetched
     * @return the configured content String
     * @exception Exception
     */
    public String getContentConfiguration(Long notifID) throws Exception {
        return getConfigurationEntry(notifID , "CONTENT");
    }

    private String getConfigurationEntry(Long notifID, String column) throws Exception {
        return NotificationFactory.getInstance().getNotificationConfigEntry(notifID, column);
    }

    /**
     * Method to get the table name ad column name for the specified option type
     * @param optionType Option type for which the column name has to be fetched
     * @return the column in the format tablename.column name
     */
    public String getColumnForOption(String optionType ){
        // The map is rebuilt on every call. Several option names share one column; for example,
        // ResourceName and CIName both read Resources.RESOURCENAME. RequesterName reads
        // AaaUser.FIRST_NAME while FirstName reads SDUser.FIRSTNAME, so the two can differ.
        HashMap workHash = new HashMap();
        workHash.put("RequesterName","AaaUser.FIRST_NAME");
        workHash.put("FirstName","SDUser.FIRSTNAME");
        workHash.put("LastName","SDUser.LASTNAME");
        workHash.put("MiddleName","SDUser.MIDDLENAME");
        workHash.put("CreatedBy","CreatedBy.FIRST_NAME");
        workHash.put("CreatedById","CreatedBy.USER_ID");
        workHash.put("LoginName", "AaaLogin.NAME");
        workHash.put("LoginPassword", "AaaPassword.PASSWORD");
        workHash.put("ResourceName","Resources.RESOURCENAME");
        workHash.put("CIName","Resources.RESOURCENAME");
        workHash.put("RequesterMobile","AaaContactInfo.MOBILE");
        workHash.put("RequesterPhone","AaaContactInfo.LANDLINE");
        workHash.put("RequesterDepartment","DepartmentDefinition.DEPTNAME");
        workHash.put("Technician","AaaOwner.FIRST_NAME");
        workHash.put("RequesterMail","AaaContactInfo.EMAILID");
        workHash.put("SurveyContent","Survey_Mail.DESCRIPTION");
        if(workHash.get(optionType) != null)
            return (String)workHash.get(optionType);
        else{
            try{
                // Options not listed here, such as Title, Description or the conversation
                // variants, are resolved by HdNotificationUtil. If it cannot be loaded or throws,
                // the option name itself is returned and then shows up as literal text.
                NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
                return nui.getColumnForOption4Call(optionType);
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while trying to get value, using HdNotificationUtil");
                return optionType;
            }
        }
    }

    /**
     * Method to get the table name ad column name for the specified option type
     * @param optionType Option type for which the column name has to be fetched
     * @return the column in the format tablename.column name
     */
    public String getColumnForOption(String optionType, String module ){
        // module must be non-null. A token starting with "UDF_" maps to the module's user-defined
        // field table under its own name; for example, "UDF_CHAR3" becomes
        // "Contract_Fields.UDF_CHAR3". Unknown names come back unchanged, and getValue then echoes
        // them.
        if(module.equals("Contract"))
        {
            HashMap contractHash = new HashMap();
            contractHash.put("VendorName","SDOrganization.NAME");
            contractHash.put("Assets","Resources.RESOURCENAME");
            contractHash.put("Status","ContractStatus.STATUSNAME");
            contractHash.put("Description","MaintenanceContract.COMMENTS");
            contractHash.put("ContractID","MaintenanceContract.CUSTOMCONTRACTID");
            contractHash.put("ContractName","MaintenanceContract.CONTRACTNAME");
            contractHash.put("ActiveFrom","MaintenanceContract.FROMDATE");
            contractHash.put("SupportDetails","MaintenanceContract.SUPPORT");
            contractHash.put("ActiveTill","MaintenanceContract.TODATE");
            contractHash.put("MaintenanceCost","MaintenanceContract.TOTALPRICE");
            
            if(optionType.startsWith("UDF_")){
                return "Contract_Fields."+optionType;
            }

            else if(contractHash.get(optionType) != null){
                System.out.println((String)contractHash.get(optionType));
                return (String)contractHash.get(optionType);
            }
        }
        if(module.equals("PurchaseOrder"))
        {
            HashMap purchaseHash = new HashMap();
            purchaseHash.put("Status","POStatus.STATUSNAME");
            purchaseHash.put("CreatedDate","PurchaseOrder.DATEORDERED");
            purchaseHash.put("RequiredBy","PurchaseOrder.DATEREQUIRED");
            purchaseHash.put("PO#","PurchaseOrder.POCUSTOMID");
            purchaseHash.put("TotalPrice","PurchaseOrder.TOTALPRICE");
            purchaseHash.put("ItemName","PURCHASEORDERITEM.ITEMS");
            purchaseHash.put("VendorName","SDOrganization.NAME");
            purchaseHash.put("VendorAddress","AAAPOSTALADDRESS.ADDRESS");
            purchaseHash.put("Owner","AaaUser.FIRST_NAME");
            
            if(optionType.startsWith("UDF_")){
                return "PurchaseOrder_Fields."+optionType;
            }

            else if(purchaseHash.get(optionType) != null){
                return (String)purchaseHash.get(optionType);
            }           
        }
        return optionType;
    }

    /**
     * To check whether email notifications are enabled
     * @param mailParameter the parameter to check in the config table
     * @return whether notifications are enabled or not
     * @throws java.lang.Exception
     */
    public boolean isNotificationEnabled(String mailParameter) throws Exception {
        boolean toReturn = false;
        // Both criteria use LIKE, so a "%" or "_" in mailParameter acts as a wildcard against the
        // cached GlobalConfig rows.
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), mailParameter, QueryConstants.LIKE);
        c = c.and(c1);
        DataObject dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        logger.log(Level.FINE, "Data for Requester e mail notification : {0}", dObject);
        if(!dObject.isEmpty()){
            String value = (String) dObject.getValue("GlobalConfig", "PARAMVALUE", c);
            // Boolean.valueOf gives true only for "true" in any letter case. A missing row gives a
            // null value and therefore false.
            toReturn = Boolean.valueOf(value);
        }
        else {
            toReturn = false;
        }

        return toReturn;
    }


    /**
     * To send mail to requester informing about login access
     * @param ht the hashtable which contains the credentials of the user like user name, password etc.
     * @param userDO data object containing the user information
     * @return boolean whether the mail has been sent successfully or not
     * @throws java.lang.Exception
     */
    public boolean mailRequesterOnLoginInfo(HashMap ht, DataObject userDO) throws Exception {
        // Every failure path, including any exception from the steps below, returns false, so this
        // method does not throw despite its signature.
        try {
            if(ht == null){
                return false;
            }

             Long userID = (Long)ht.get("userID");
             String fullName = (String)ht.get("fullName");
             String userName = (String)ht.get("userName");
             String email = (String)ht.get("email");
             String userPwd = (String)ht.get("userPwd");

            // Email, login name and password must all be non-blank; fullName and userID may be
            // null.
            if(email == null || email.trim().equals("") || userName == null || userName.trim().equals("") || userPwd == null || userPwd.trim().equals("")){
                logger.log(Level.FINE, "Incomplete info to send E-mail notification.");
                return false;
            }

            DataObject dObject = ResourcesUtil.getInstance().constructDataObject();

            // These rows supply the columns that getColumnForOption maps: $RequesterName reads
            // AaaUser FIRST_NAME, set here to the full name, $LoginName reads AaaLogin NAME and
            // $LoginPassword reads AaaPassword PASSWORD.
            Row aaaRow = new Row("AaaUser");
            aaaRow.set("FIRST_NAME", fullName);

            Row aaaLoginRow = new Row("AaaLogin");
            aaaLoginRow.set("NAME", userName);

            Row aaaPassRow = new Row("AaaPassword");
            aaaPassRow.set("PASSWORD", userPwd);
            aaaPassRow.set("ALGORITHM", "bcrypt");

            dObject.addRow(aaaRow);
            dObject.addRow(aaaLoginRow);
            dObject.addRow(aaaPassRow);

            // The caller's userDO is merged in after the built rows, adding the other tables that
            // the template's tokens may read.
            dObject.append(userDO);

            String mailLogin = "RequesterLogin_E-Mail";
            String title = null, content = null;

	  ServiceDeskUtil.getInstance();
	  // Under an MSP license, the template belongs to the account that the login name belongs to,
	  // and $ServerAliasURL in the content is replaced with that account's URL before parsing. The
	  // title is not replaced here, so any $ServerAliasURL in it is later resolved by getWebURL.
	  if (ServiceDeskUtil.isMSPLicense()){
                MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
                // getting the notification content of the account the login name belongs to
                Long notifyAccountId = mspDeskUtil.getAccountIdForLoginName(userName, "-");
                content = mspDeskUtil.getNotificationContent(mailLogin,Column.getColumn("NotificationContent","CONTENT"),notifyAccountId);
                title = mspDeskUtil.getNotificationContent(mailLogin,Column.getColumn("NotificationContent","SUBJECT"),notifyAccountId);
                
                // getting the account url based on the login name
                String url = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/"+mspDeskUtil.getAccountURLForLoginName(userName, "-");
                content = content.replaceAll(Pattern.quote(tokenizerString+"ServerAliasURL"), url);
            } else {
                content = getContentConfiguration(mailLogin);
                title = getSubjectConfiguration(mailLogin);
            }
            // Both strings go through the full DataObject parser, so tokens beyond the login set,
            // such as site or UDF values, also resolve.
            title = getNotificationString(dObject, title);
            content = getNotificationString(dObject, content);

            String messageID = null;
            // When the NotifyFilter check returns false, no mail is sent and the method returns
            // false after logging at INFO.
            if (ServiceDeskUtil.getInstance().checkHlpDskFilter(dObject, "NotifyFilter")) {
            	try {
            		// Sending mail notification as HTML
            		if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            			// sending mail notification and getting the message ID
            			messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(email, title, content, null);
            		}
            		else{
            			// sending mail notification and getting the message ID
            			messageID = NotificationFactory.getInstance().sendMailNotification(email, title, content);
            		}
            	}
            	catch (ServiceDeskException e) {
            		String msg = "Exception while trying to send notification for self-service access details to "+fullName;
            		logger.log(Level.SEVERE, msg, e);
            		ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
            		return false;
            	}
            	logger.log(Level.FINE, "MessageID of the mail notification sent to the user is {0}", messageID);
                // The sent mail is recorded only when both a message ID and a user ID exist;
                // without them the method still returns true once the mail has been sent.
                if(messageID != null && userID != null) {
                	// populating the notification table with the mail details
                    try {
                        NotificationFactory.getInstance().populateNotificationTable(userID, (Long)null, title, content, null, messageID, email);
                        return true;
                    }
                    catch (ServiceDeskException e) {
                    	String msg = "Exception while trying to store the notification sent for self-service access to "+fullName;
                    	logger.log(Level.SEVERE, msg, e);
                    	ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                        return false;
                    }
                }
                return true;
            }
            else {
                logger.log(Level.INFO," Notify Filter condition matched. Hence not sending the notification {0} for request ID {1}", new String[]{mailLogin, userID.toString()});
                return false;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending login info to Requester.", e);
            return false;
        }
    }

    /**
     * To send mail to requester informing about login access
     * @param userJSON User information such as name login name e-mail address
     * @param ht Hash table Object containing the username and password
     * @return boolean whether the mail has been sent successfully or not
     * @throws java.lang.Exception
     */
    public boolean mailRequesterOnLoginInfo(JSONObject userJSON, HashMap ht) throws Exception {
    	// The thread's helpdesk ID is captured before anything changes, so the finally block can
    	// put it back.
    	Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
    	Object commonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
        try {
        	//If this additional info is true. Need to send the common instance default notification. So setting helpdesk ID as default helpdesk ID
        	if(commonNotification != null && commonNotification.equals("true")) {
				Long defaultHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
				MDHThreadLocal.setHelpdeskId(defaultHelpDeskID);
        	}
            if(ht == null){
                return false;
            }

             Long userID = (Long)ht.get("userID");
             String fullName = (String)ht.get("fullName");
             String userName = (String)ht.get("userName");
             String email = (String)ht.get("email");
             String userPwd = (String)ht.get("userPwd");

            // The same non-blank requirement as the DataObject version, but the rejected email and
            // login are logged here.
            if(email == null || email.trim().equals("") || userName == null || userName.trim().equals("") || userPwd == null || userPwd.trim().equals("")){
                logger.log(Level.FINE, "Incomplete info to send E-mail notification : email : {0}, login : {1}", new Object[] {email, userName});
                return false;
            }

            String mailLogin = "RequesterLogin_E-Mail";
            String title = null, content = null;
            OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder();

        	  ServiceDeskUtil.getInstance();
        	  // Picks the template source as in the DataObject version: the account's template
        	  // with its own URL under MSP, otherwise the configured RequesterLogin_E-Mail
        	  // template.
        	  if (ServiceDeskUtil.isMSPLicense()){
                        MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
                        // getting the notification content of the account the login name belongs to
                        Long notifyAccountId = mspDeskUtil.getAccountIdForLoginName(userName, "-");
                        content = mspDeskUtil.getNotificationContent(mailLogin,Column.getColumn("NotificationContent","CONTENT"),notifyAccountId);
                        title = mspDeskUtil.getNotificationContent(mailLogin,Column.getColumn("NotificationContent","SUBJECT"),notifyAccountId);
                        
                        // getting the account url based on the login name
                        String url = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/"+mspDeskUtil.getAccountURLForLoginName(userName, "-");
                        content = content.replaceAll(Pattern.quote(tokenizerString+"ServerAliasURL"), url);
                    } else {
                        content = getContentConfiguration(mailLogin);
                        title = getSubjectConfiguration(mailLogin);
                    }
            // Each template is rendered twice: a copy with the password masked for storing, and
            // one with the real password for sending. The stored record therefore never contains
            // the password.
            String storedTitle = getNotificationStringBasedOnJSON(userJSON, title, "********");
            String storedContent = getNotificationStringBasedOnJSON(userJSON, content, "********");
            title = getNotificationStringBasedOnJSON(userJSON, title, userPwd);
            content = getNotificationStringBasedOnJSON(userJSON, content, userPwd);

            String messageID = null;
            
        	try {
        		// One recipient, marked as a system notification. The content type is set to HTML
        		// only when HTML notifications are enabled, otherwise the builder's default is
        		// used. Unlike the DataObject version, no NotifyFilter check runs.
        		mailBuilder.setSystemNotification(true).setToAddress(email).setTitle(title).setDescription(content);
                
        		// Sending mail notification as HTML
        		if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
        			mailBuilder.setContentType("text/html");
        		}
        		
        		OutgoingMail mail = mailBuilder.build();
        		messageID = NotificationFactory.getInstance().sendMail(mail);
        	}
        	catch (ServiceDeskException e) {
        		String msg = "Exception while trying to send notification for self-service access details to "+fullName;
        		logger.log(Level.SEVERE, msg, e);
        		ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
        		return false;
        	}
        	logger.log(Level.FINE, "MessageID of the mail notification sent to the user is {0}", messageID);
            if(messageID != null && userID != null) {
                // populating the notification table with the mail details
                try {
                    // The masked title and content are stored, not the ones that were sent.
                    NotificationFactory.getInstance().populateNotificationTable(userID, (Long)null, storedTitle, storedContent, null, messageID, email);
                    return true;
                }
                catch (ServiceDeskException e) {
                    String msg = "Exception while trying to store the notification sent for self-service access to "+fullName;
                    logger.log(Level.SEVERE, msg, e);
                    ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending login info to Requester.", e);
            return false;
        } finally {
        	if(commonNotification != null && commonNotification.equals("true")) {
        		MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
        	}
        }
    }

    /**
     * Mails the technicians who approve requesters (those with the role ApproveRequesters) of a
     * requester waiting for approval: the notification of its type (notification_type), its
     * $requester_name and $requester_email replaced.
     */
    public boolean mailTechsToApproveRequester(JSONObject emailInfo) throws Exception {
        // emailInfo must be non-null. A subject or content that is not configured stays null
        // through the replacements instead of failing.
        String type = emailInfo.optString("notification_type");
        String title = getSubjectConfiguration(type);
        String content = getContentConfiguration(type);
        // The tokens are lowercase with underscores and are resolved only here. A missing key
        // gives "" through optString, which removes the token, and quoteReplacement keeps any "$"
        // or "\" in a name or address literal.
        for (String key : new String[] {"requester_name", "requester_email"}) {
            String value = Matcher.quoteReplacement(emailInfo.optString(key));
            title = title == null ? null : title.replaceAll(Pattern.quote(tokenizerString + key), value);
            content = content == null ? null : content.replaceAll(Pattern.quote(tokenizerString + key), value);
        }
        HashMap approvers = ServiceDeskUtil.getInstance().getTechsWithRole("ApproveRequesters", "Email");//No I18N
        // With no technician holding ApproveRequesters, nothing is sent and false is returned.
        if (approvers.isEmpty()) {
            return false;
        }
        StringBuilder toAddress = new StringBuilder();
        // Recipients are the keys of the approver map, joined with commas without a leading
        // separator; for example, two keys a and b give "a,b".
        for (Object mail : approvers.keySet()) {
            toAddress.append(toAddress.length() > 0 ? "," : "").append(mail);
        }
        OutgoingMail mail = new OutgoingMailBuilder().setSystemNotification(true).setToAddress(toAddress.toString()).setTitle(title).setDescription(content).build();
        // Success means only that sendMail returned a message ID; nothing is stored in the
        // notification table here.
        return NotificationFactory.getInstance().sendMail(mail) != null;
    }

    protected void appendIfNeeded(String str, int i, StringBuffer sb)
    {
        // Appends the text after the first i characters of the token. For example, "FirstName,
        // welcome" with i = 9 appends ", welcome"; a token exactly i long appends nothing.
        if (str.length() > i) {
            str = str.substring(i);
            sb.append(str);
        }
    }

    public static void main(String args[]) throws Exception{
        NotificationStringParser n = NotificationStringParser.getInstance();
        // The DataObject is empty, so getNotificationString returns "" without parsing and only
        // that empty result is logged at FINE.
        logger.log(Level.FINE,"Result is : {0}",n.getNotificationString(new com.adventnet.persistence.WritableDataObject(), args[0]));
    }

	public static HashMap getTemplateVariables(String notificationType, HttpServletRequest request) throws Exception
	{
	    // A LinkedHashMap keeps the template variables in the order the rows come back. A repeated
	    // VARIABLENAME keeps its first position and takes the last label.
	    HashMap map = new LinkedHashMap();
	    SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
	    String[] notiContentId = {"NOTIFICATIONCONTENTID"};
	    // The left join keeps the type's NotificationContent row even when it has no template
	    // variables; only NotificationTemplate columns are selected.
	    Join join = new Join("NotificationContent", "NotificationTemplate",
	            notiContentId, notiContentId, Join.LEFT_JOIN);
	    sql.addJoin(join);
	    sql.addSelectColumn(Column.getColumn("NotificationTemplate", "*"));
	    sql.setCriteria(new Criteria(Column.getColumn("NotificationContent",
	            "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL, false));

	    DataObject dObject = DataAccessUtil.getInstance().get(sql);
	    if(dObject.containsTable("NotificationTemplate")){
	        Row row = null;
	        String displayName = null;
	        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
	        for(Iterator it = dObject.getRows("NotificationTemplate"); it.hasNext();){
	            row = (Row)it.next();
	            displayName = (String) row.get("DISPLAYNAME");
	            try {
	            	// DISPLAYNAME is tried as a resource key; any failure, such as a missing key,
	            	// keeps the raw stored text as the label.
	            	displayName = bnd.getString(displayName);
	            } catch (Exception e) {
	            	// keep the raw display name when no resource key exists
	            }
	            map.put((String)row.get("VARIABLENAME"), displayName );
	        }
	        // After the stored variables, the user-defined fields of the module table are
	        // appended: Contract_Fields for contracts, PurchaseOrder_Fields for purchase-order
	        // types and PurchaseRequest_Fields for purchase-request types.
	        if("Contract_Notification".equals( notificationType)) {
	            updateAdditionalFields(map, "Contract_Fields" );
	        } else if("Purchase_Notification".equals( notificationType) || "POCanceledNotification".equals(notificationType) || "POApprovedNotification".equals(notificationType) || "PORejectedNotification".equals(notificationType) || "POPendingApprovalNotification".equals(notificationType) 
	        		|| "PORejectedNotificationForSRT".equals(notificationType) || "POCanceledNotificationForSRT".equals(notificationType) || "POReceivedNotificationForSRT".equals(notificationType) 
	        		|| "POPartiallyReceivedNotificationForSRT".equals(notificationType)) {
	            updateAdditionalFields(map, "PurchaseOrder_Fields");
	        } else if("PROpenNotification".equals(notificationType) || "PRPendingApprovalNotification".equals(notificationType) || "PRApprovedNotification".equals(notificationType) || "PRRejectedNotification".equals(notificationType) || "PRCloseNotification".equals(notificationType) || "PRCancelNotification".equals(notificationType) || "PRReceivedNotification".equals(notificationType) || "PRPartiallyReceivedNotification".equals(notificationType) || "PROverdueNotification".equals(notificationType)){
	        	updateAdditionalFields(map, "PurchaseRequest_Fields");
	        }
	    }
	    return map;
	}

    /**
     * Used to update the Modulewise specific UDF fields
     */
    public static void updateAdditionalFields(HashMap map, String additionalFieldtable) throws Exception {
        // Reads every alias row of the given field table. Each one adds "$"+COLUMNNAME labelled
        // with ALIASNAME, overwriting any entry with the same key.
        DataObject dObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),
                    additionalFieldtable, QueryConstants.EQUAL, false));
        if(dObject.containsTable("ColumnAliases")) {
            Row row = null;
            String dollarSign = "$";
            for(Iterator it = dObject.getRows("ColumnAliases"); it.hasNext();) {
                row = (Row) it.next();
                map.put(dollarSign+row.get("COLUMNNAME"), (String)row.get("ALIASNAME"));
            }
        }
    }

    public static void getCommonListForm(String []options , String []values , boolean forSubject, HashMap map) {
    	// options and values are parallel arrays, and values must be at least as long as options.
    	// For subjects, any option equal to an entry in notificationURL is skipped, and later
    	// duplicates overwrite earlier labels in the map.
    	for (int i=0; i < options.length;i++) {
    		if (forSubject && notificationURL.contains(options[i])) continue; //do not allow entering URL in the subject
            CommonListForm clf = new CommonListForm();
            clf.setId(options[i]);
            clf.setName(values[i]);
            map.put(options[i],values[i]);
    	}
    }

    /**
     * To generate a reject notification message
     * @param notifString The string with option types which has to be parsed
     * @param userInfoMap A hashmap object containing the user information
     * @return String with appropriate values inserted into the string
     * @throws java.lang.Exception
     */
    public String getRejectNotificationString(String notifString, HashMap userInfoMap) throws Exception {
        logger.log(Level.FINE, "String to be parsed : {0}",notifString);

        // A null template gives "", a null user map returns the template unchanged, and a blank
        // email also returns it unchanged, with the tokens left in.
        if(notifString == null) {
            return "";
        }

        if(userInfoMap != null) {
            String email = (String)userInfoMap.get("email");
            String username = (String)userInfoMap.get("username");
            String subject = (String)userInfoMap.get("subject");
            String first_name = (String)userInfoMap.get("first_name");
            String middle_name = (String)userInfoMap.get("middle_name");
            String last_name = (String)userInfoMap.get("last_name");

            if(email == null || email.trim().equals("")){
                logger.log(Level.INFO, "Incomplete info to send E-mail notification.");
                return notifString;
            }

            // The same "$" state machine as getNotificationString, but values come straight from
            // the user map, with no DataObject lookup.
            StringTokenizer st = new StringTokenizer(notifString,tokenizerString,true);
            logger.log(Level.FINE,"Token count : {0}",st.countTokens());
            StringBuffer sb = new StringBuffer();
            if(!st.hasMoreTokens()) {
                return sb.toString();
            }        
            String str = null;
            boolean isPreviousToken = false;
            long passedKey = System.currentTimeMillis();
            while(st.hasMoreTokens()) {
                str = st.nextToken();
                logger.log(Level.FINE,"Token : {0} ",str);
                if(str.equals(tokenizerString)){
                    if(isPreviousToken){
                        sb.append(tokenizerString);
                    }
                    if(!st.hasMoreTokens()){
                        sb.append(str);
                        break;
                    }
                    else
                        isPreviousToken = true;
                }
                else{
                    if(isPreviousToken) {
                        String temp = null;
                        // The URL is built inline rather than through getWebURL, so a subclass
                        // override of getWebURL does not change rejection mails.
                        if(str.startsWith("ServerAliasURL")) {
                            temp = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
                            sb.append(temp);
                            int i = 14;
                            appendIfNeeded(str, i, sb);
                        }
                        else if(str.startsWith("ProductName")) {
                            sb.append(SDDataManager.getInstance().getProductName());
                            int i = 11;
                            appendIfNeeded(str, i, sb);
                        }
                        else if(str.startsWith("Title")){
                            int i = 5;
                            // A map value that is missing is null, and StringBuffer.append writes
                            // a null String as the text "null".
                            sb.append(subject);
                            appendIfNeeded(str, i, sb);
                        }
                        else if(str.startsWith("RequesterName")){
                            int i = 13;
                            sb.append(username);
                            appendIfNeeded(str, i, sb);
                        }
                        else if(str.startsWith("FirstName")){
                            int i = 9;
                            sb.append(first_name);
                            appendIfNeeded(str, i, sb);
                        }else if(str.startsWith("MiddleName")){
                            int i = 10;
                            sb.append(middle_name);
                            appendIfNeeded(str, i, sb);
                        }else if(str.startsWith("LastName")){
                            int i = 8;
                            sb.append(last_name);
                            appendIfNeeded(str, i, sb);
                        }
                        else{
                            // Unknown names are written back as "$" plus the token.
                            sb.append(tokenizerString);
                            logger.log(Level.FINE,"String : {0}",str);
                            sb.append(str);
                        }
                    }
                    else{
                        sb.append(str);
                    }
                    isPreviousToken = false;
                }
            }
            logger.log(Level.FINE,"Return value for parsed string : {0}",sb.toString());
            return sb.toString();
        }
        else {
            return notifString;
        }
    }
   
    /**
     * Replaces a single option token with its value and appends it to the buffer.
     * @param str
     * @param sb
     * @param dObject
     * @param isConversation
     * @param passedKey
     * @param userID
     * @param notifyType
     * @param additionalDetailsJSON
     * @throws Exception
     */
    protected void getAppenedString(String str, StringBuffer sb, DataObject dObject, boolean isConversation, Long passedKey, Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception
    {
        String temp = null;
        // Used only by CancelledBy, CancelledDate and EmailSignature, and it may be null; the
        // first two then fall back to the thread-local user.
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
        // The branches are tested in order with startsWith and the first match wins. A longer name
        // that starts with a shorter one must therefore come first, as Description_Plaintext does
        // before Description and ResourceSummaryWithCost before ResourceSummary.
        if(str.startsWith("UpdatedProperties")){
            int i = 17;
            str.substring(0, i);
            // optString returns "" for a missing key, so a missing entry adds nothing and only the
            // trailing text is kept.
            if(additionalDetailsJSON != null && additionalDetailsJSON.optString("UPDATED_REQUEST_PROPERTIES") != null) {
            	sb.append(additionalDetailsJSON.optString("UPDATED_REQUEST_PROPERTIES"));
            }
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ServerAliasURL")){
            // Goes through the overridable getWebURL, so a subclass can change the link that every
            // $ServerAliasURL produces here.
            temp = getWebURL();
            logger.log(Level.FINE, "ServerAliasURL : {0}",temp);
            sb.append(temp);
            int i = 14;
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ProductName")) {
            sb.append(SDDataManager.getInstance().getProductName());
            logger.log(Level.FINE, "ProductName : {0}",temp);
            int i = 11;
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequesterName")){
            int i = 13;
            // The cut equals the option name's length, here 13 for "RequesterName", so
            // "$RequesterName," resolves the name and then appends ",".
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("FirstName")){
            int i = 9;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }else if(str.startsWith("LastName")){
            int i = 8;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }else if(str.startsWith("MiddleName")){
            int i = 10;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("OBOUserName")){
            int i = 11;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("CreatedBy")){
            // The cut is derived from the literal, giving 9, the same as the hard-coded lengths
            // used elsewhere.
            int i = "CreatedBy".length();
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("LoginName")){
            int i = 9;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("LoginPassword")){
            int i = 13;
            // Resolves through AaaPassword.PASSWORD, which mailRequesterOnLoginInfo fills with the
            // plain password before parsing.
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequestId")){
            int i = 9;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("CreatedDate")){
            int i = 11;
                String tokenName = null;
                tokenName = str.substring(0,i);
            temp = getParsedString(dObject,tokenName);
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("DueByDate")){
            int i = 9;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("DueResponseTime")){
            int i = 15;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("OLA_DueTime")){
            int i = 11;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Title")){
            int i = 5;
                String tokenName = null;
            // In a conversation, the ConversationTitle option is read, and for REQFORWARD the
            // NotificationTitle option. The cut stays at 5 either way; for example, "$Title]" in a
            // conversation gives the conversation title followed by "]".
            if(isConversation){
                    tokenName = "ConversationTitle";
            }
            else if ("REQFORWARD".equals(notifyType) && notifyType != null) {
            	tokenName = "NotificationTitle";
            }
            else {
                tokenName = str.substring(0, i);
            }
            temp = getParsedString(dObject, tokenName);
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Description_Plaintext")) {
            int i = 21;
            // Always reads the plain Description option, even in conversations. It strips the HTML
            // and shortens the text to the configured conversation description size.
            temp = getParsedString(dObject,"Description");
            int descsize =(int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
            temp = StringUtil.getInstance().getUnHTMLTrimmedString(temp, descsize);
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Description")){
            int i = 11;
                String tokenName = null;
            // Conversations read ConversationDescription, and REQFORWARD and ADDCONVERSATION read
            // NotificationDescription; anything else reads Description.
            if(isConversation){
                    tokenName = "ConversationDescription";
            }
                else if ( notifyType != null && ("REQFORWARD".equals(notifyType) || "ADDCONVERSATION".equals(notifyType))){
            	tokenName = "NotificationDescription";
            }
            else {
                      tokenName = str.substring(0, i);
            }
                temp = getParsedString(dObject,tokenName);
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("Site")){
            int i = 4;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("siteAddress")){
            int i = 11;
            temp = getParsedString(dObject, str.substring(0,i));
			String temp1= getParsedString(dObject, "siteAddress2");
			String temp2= getParsedString(dObject, "siteAddress3");
            // The three address lines are joined with single spaces, and the spaces stay even when
            // a line is empty.
            sb.append(temp).append(" ").append(temp1).append(" ").append(temp2);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("siteDescription")){
            int i = 15;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("siteCity")){
            int i = 8;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("sitePostalcode")){
            int i = 14;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("Status")){
			int i = 6;
			temp = getParsedString(dObject, str.substring(0,i));
			sb.append(temp);
			appendIfNeeded(str,i,sb);
		}
        else if(str.startsWith("CancelRequestedBy")){
            int i = 17;
            temp = getParsedString(dObject, str.substring(0,i));
            // The stored value is parsed as a numeric user ID and replaced by that user's name. A
            // non-numeric value, including "" when the column is absent, throws
            // NumberFormatException out of the whole parse.
            temp = ServiceDeskUtil.getInstance().getUserName(Long.parseLong(temp));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("CancelRequestedReason")){
            int i = 21;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Priority")){
            int i = 8;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Mode")){
            int i = 4;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Level")){
            int i = 5;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Category")){
            int i = 8;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("SubCategory")){
            int i = 11;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Item")){
            int i = 4;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Urgency")){
            int i = 7;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Impact")){
            // ImpactDetails is tested inside the Impact branch because Impact is a prefix of it;
            // without this the details token would resolve as Impact followed by "Details".
            if(str.startsWith("ImpactDetails")){
                int i = 13;
                temp = getParsedString(dObject, str.substring(0,i));
                sb.append(temp);
                appendIfNeeded(str,i,sb);
            }
            else{
                int i = 6;
                temp = getParsedString(dObject, str.substring(0,i));
                sb.append(temp);
                appendIfNeeded(str,i,sb);
            }
        }
		else if(str.startsWith("RequestType")) {
        	int i = 11;
			temp = getParsedString(dObject, str.substring(0,i));
			sb.append(temp);
			appendIfNeeded(str,i,sb);
		}
        else if(str.startsWith("Group")){
            int i = 5;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ResourceName")){
            int i = 12;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("CIName")){
            int i = 6;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequesterMobile")){
            int i = 15;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequesterPhone")){
            int i = 14;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequesterDepartment")){
            int i = 19;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Resolution")){
            int i = 10;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("SLAName")){
            int i = 7;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequestAge")){
            int i = 10;
            // Appends the configured aging days from the cached GlobalConfig
            // (RequestAgingConfiguration / AgingDays), not an age worked out from the request. A
            // missing setting appends "".
            String days = "";
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "RequestAgingConfiguration", QueryConstants.LIKE);
            cr = cr.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "AgingDays", QueryConstants.LIKE));
            DataObject ageDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if(ageDO.containsTable("GlobalConfig")){
                Row row = ageDO.getRow("GlobalConfig");
                Long currTime = System.currentTimeMillis();
                if((String)ageDO.getValue("GlobalConfig", "PARAMVALUE", cr) != null){
                    days = days + (String)ageDO.getValue("GlobalConfig", "PARAMVALUE", cr);
                }
                else {
                    days = "";
                }

            }
            else {
                days = "";
            }
            sb.append(days);
            appendIfNeeded(str,i,sb);
        }
		else if(str.startsWith("RequestCloseLink")) {
            logger.log(Level.FINE, "RequestCloseLink");
        	
            int i = 16;
        	NotificationUtilInterface nui = (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
            // A real user ID, meaning not null, 0 or -1, gets a user-specific close link. Both
            // forms receive passedKey, shared by every token of this call.
            if (userID != null && userID.longValue() != 0L && userID.longValue() != -1L) {
            	temp = nui.getURL4Module(dObject, "RequestCloseLink", passedKey, userID);
            } else {
            	temp = nui.getURL4Module(dObject, "RequestCloseLink", passedKey);
            }
        	sb.append(temp);
        	appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequestLink")){
            int i = 11;
			NotificationUtilInterface nui = (NotificationUtilInterface) Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
            // The request link is built with key 0 instead of this call's passedKey.
            temp = nui.getURL4Module(dObject, "RequestLink", 0L);
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if (str.startsWith("SurveyContent") && "RequesterInfo".equals(notifyType)){
        	temp = getParsedString(dObject, "SurveyContent");
        	sb.append(temp);
        	appendIfNeeded(str,13,sb);
        }
        else if (str.startsWith("TechnicianShareComments")) {
        	temp = getParsedString(dObject, "TechnicianShareComments");
        	sb.append(temp);
        	appendIfNeeded(str,23,sb);
        	
        }
        else if (str.startsWith("UserShareComments")) {
        	temp = getParsedString(dObject, "UserShareComments");
        	sb.append(temp);
        	appendIfNeeded(str,17,sb);
        	
        }
        
        else if(str.startsWith("Technician")){
            int i = 10;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
       
        else if(str.startsWith("EditorName")){
            int i = 10;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
       
        else if(str.startsWith("UDF_")) {
        	// UDF_DOUBLE names keep at most 12 characters and drop one when the characters from
        	// index 10 are not all digits. For example, "UDF_DOUBLE12x" cuts at 12, and
        	// "UDF_DOUBLE3 " cuts at 11, leaving " " to append.
        	int i = 9;
        	if(str.startsWith("UDF_DOUBLE")) {
        		i = str.length();
                if(i>12) {
                    i = 12;
                }
                if(!str.substring(10,i).matches("\\d+")) {
                    i--;
                }

        	}
        	else {
	            // Other UDF_ names have an 8-character prefix followed by up to three digits; the
	            // cut shrinks from at most 11 until the characters from index 8 are all digits.
	            // For example, "UDF_CHAR12," goes from 11 ("12,") to 10 ("12"), giving UDF_CHAR12
	            // plus ",".
	            i = str.length();
	            if(i>11) {
	                i = 11;
	            }
	            while(i > 8) {
	                if(str.substring(8, i).matches("\\d+")) {
	                    break;
	                }
	                i--;
	            }
        	}
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("udf_")) {
            int i = 10;
            // The lowercase udf_ forms use the same shrink-to-digits search with their own limits:
            // at most 22 characters with digits from index 13 for udf_decimal_, at most 20 with
            // digits from index 11 for udf_sline_ and udf_mline_, and otherwise at most 19 with
            // digits from index 10.
            if(str.startsWith("udf_decimal_")) {
                i = str.length();
                if(i>22) {
                    i = 22;
                }
                while(i > 13) {
                    if(str.substring(13, i).matches("\\d+")) {
                        break;
                    }
                    i--;
                }
            }
            else if(str.startsWith("udf_sline_") || str.startsWith("udf_mline_")) {
                // For example, "udf_sline_12345 x" has length 17; it tries 17 ("2345 x") and 16
                // ("2345 "), then stops at 15 ("2345"), resolving udf_sline_12345 and appending "
                // x".
                i = str.length();
                if(i>20) {
                    i = 20;
                }
                while(i > 11) {
                    if(str.substring(11, i).matches("\\d+")) {
                        break;
                    }
                    i--;
                }
            }
            else{
                i = str.length();
                if(i>19) {
                    i = 19;
                }
                while(i > 10) {
                    if(str.substring(10, i).matches("\\d+")) {
                        break;
                    }
                    i--;
                }
            }
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequestApprovalStatus")) {
            int i = 21;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("TotalCost")) {
        	int i = 9;
        	temp = getParsedString(dObject, str.substring(0,i));
        	sb.append(temp);
        	appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ServiceCost")) {
            int i = 11;
        	temp = getParsedString(dObject, str.substring(0,i));
        	sb.append(temp);
        	appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ResourceSummaryWithCost")) {
        	// The two ResourceSummary variants come before the plain one. Each passes its full
        	// name as the token hint, which is how getValue decides whether costs are shown.
        	int i = 23;
        	temp = getParsedString(dObject, str.substring(0,i));
        	sb.append(temp);
        	appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ResourceSummaryWithoutCost")) {
        	int i = 26;
        	temp = getParsedString(dObject, str.substring(0,i));
        	sb.append(temp);
        	appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ResourceSummary")) {
            int i = 15;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("RequesterMail")){
            int i = 13;
            temp = getParsedString(dObject, str.substring(0,i));
            String hrefStr = "href=\"";
            // When the buffer ends with href=" in any letter case, "mailto:" is added first. A
            // template such as <a href="$RequesterMail"> then becomes a mail link, while plain
            // text gets only the address.
            if(sb.length() > hrefStr.length() && hrefStr.equalsIgnoreCase(sb.substring(sb.length() - hrefStr.length()))) {
                sb.append("mailto:");
            }
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("AppliedBy")) {
            int i = 9;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("AppliedFor")) {
            int i = 10;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("CancelledFor")) {
            int i = 12;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("LeaveType")) {
            int i = 9;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("AppliedDate")) {
            int i = 11;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("LeaveDuration")) {
            int i = 13;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("Queue")) {
            int i = 5;
            temp = getParsedString(dObject, str.substring(0,i));
            sb.append(temp);
            appendIfNeeded(str,i,sb);
        }
      else if(str.startsWith("Comments")) {
        int i = 8;
        temp = getParsedString(dObject, str.substring(0,i));
        sb.append(temp);
        appendIfNeeded(str,i,sb);
      }
      else if(str.startsWith("CancelledBy")) {
          // The name shown is the first name of the user running the action, from AaaUser, not a
          // value from dObject.
          if (loggedInUserId == null){
              loggedInUserId = MDHThreadLocal.getUserId();
          }
          int i = 11;
          Criteria cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"),loggedInUserId, QueryConstants.EQUAL);
          DataObject userDO = DataAccessUtil.getInstance().get("AaaUser", cr);
          temp = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
          
          sb.append(temp);
          appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("CancelledDate")) {
          if (loggedInUserId == null){
              loggedInUserId = MDHThreadLocal.getUserId();
          }
          int i = 13;
          // The date shown is the current time in that user's date format, not a stored
          // cancellation time.
          Long now = System.currentTimeMillis();
          Object obj = NotificationFactory.formateDate(now, ServiceDeskUtil.getDateFormatForUser(loggedInUserId));
          temp = obj.toString();
          sb.append(temp);
          appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("ITService")){
        	int i = 9;
        	temp = getParsedString(dObject, str.substring(0,i));
        	sb.append(temp);
        	appendIfNeeded(str,i,sb);
        }
        else if(str.startsWith("EmailSignature")){
        	// Without a logged-in user ID nothing is appended at all, including any text that
        	// followed the token.
        	if (loggedInUserId != null){
        		sb.append(ServiceDeskUtil.getUserSignature(loggedInUserId.toString()));
        		int i = "EmailSignature".length();
        		appendIfNeeded(str,i,sb);
        	}
        } 
       else if(str.startsWith("AutoSuggest")) {
    	   // Suggestions are added only for RequesterAck notifications; for other types the token
    	   // disappears and only its trailing text remains.
    	   if(notifyType != null && "RequesterAck".equals(notifyType)) {
    		   AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
    		   String suggestions = sdpBridge.getSuggestionsForNotification(dObject);
    		   if(suggestions != null) {
    			   sb.append(suggestions);
    		   }
    	   }
    	   appendIfNeeded(str,"AutoSuggest".length(),sb);
       }
       else if(str.startsWith("MovedDate")) {
    	   // Shows passedKey, the time this parse started, formatted for the logged-in user.
    	   sb.append(ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), passedKey, "N/A") );
    	   logger.log(Level.INFO, "MovedDate : {0}",passedKey);
    	   appendIfNeeded(str,"MovedDate".length(),sb);
       }
       else if(str.startsWith("FromInstanceName")) {
    	   // The name of the helpdesk bound to the current thread; passedKey is only logged here.
    	   sb.append(MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) );
    	   logger.log(Level.INFO, "FromInstanceName : {0}",passedKey);
    	   appendIfNeeded(str,"FromInstanceName".length(),sb);
       }
        else{
            // Unrecognised names are written back as "$" plus the token, so unknown placeholders
            // survive into the sent text.
            sb.append(tokenizerString);
            logger.log(Level.FINE, "String : {0}",str);
            sb.append(str);
        }
    }
    
    protected String getWebURL() throws Exception {
        
    	// Scheme, "://" and the configured web host path. getAppenedString and
    	// getNotificationStringBasedOnJSON use it, while rejection and MSP login mails build their
    	// URL themselves.
    	return ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl();
    }
}
