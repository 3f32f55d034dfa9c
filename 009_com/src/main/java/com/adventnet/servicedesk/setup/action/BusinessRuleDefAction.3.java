package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;

/**
 * Struts action for business rule definitions: loads notification settings into the form, applies
 * bulk rule operations and maps the form's action slots onto rule rows.
 */
public class BusinessRuleDefAction extends Action {
    private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());

    private StringUtil strUtil = new StringUtil();

   
    /**
     * Set to true once checkParentCategory derives the category from a selected item or
     * subcategory. This code only ever sets it to true.
     */
    private boolean itemOrSubcategory=false;
   
   
    /**
     * Base links for editing the email and SMS templates. The overloads and
     * setNotificationInfoInBRForm either use them as they are or pass them with a rule ID to
     * getNotificationTypeName.
     */
    private String emailCustomizeTemLinkUrl = "/NotificationContent.do?onlyContentPage=yes&notifType=BusinessRule_EMail";
    private String smsCustomizeTemLinkUrl = "/NotificationContent.do?isSMS=true&onlyContentPage=yes&notifType=BusinessRule_SMS";

    /**
     * Template links for a rule with no ID yet; the unmodified base URLs are used.
     */
    private void setNotificationLinks(HttpServletRequest request){
        request.setAttribute("emailCustomizeTemLink", emailCustomizeTemLinkUrl);
        request.setAttribute("smsCustomizeTemLink", smsCustomizeTemLinkUrl);
    }

    /**
     * Template links tied to an existing rule ID.
     */
    private void setNotificationLinks(HttpServletRequest request, Long ruleID) throws Exception{
        request.setAttribute("emailCustomizeTemLink", NotificationUtil.getInstance().getNotificationTypeName(emailCustomizeTemLinkUrl, ruleID));
        request.setAttribute("smsCustomizeTemLink", NotificationUtil.getInstance().getNotificationTypeName(smsCustomizeTemLinkUrl, ruleID));
    }

    /**
     * Fills one channel, chosen by mode ("EMAIL" or "SMS"), from the notification details. Any
     * other mode sets nothing, and a null mode throws.
     */
    private void setNotificationInfoInBRForm(String notifType, BusinessRuleDefForm form, HttpServletRequest request, String ruleIDStr, String mode) throws Exception {
        DataObject testNotifContentDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
        // With no stored notification content, fall back to the plain links and leave the form's
        // technician fields untouched.
        if(testNotifContentDO == null){
            if(mode.equals("EMAIL")){
                request.setAttribute("emailCustomizeTemLink", emailCustomizeTemLinkUrl);
            }
            else if(mode.equals("SMS")){
                request.setAttribute("smsCustomizeTemLink", smsCustomizeTemLinkUrl);
            }
        }
        else{
            if(mode.equals("EMAIL")){
                request.setAttribute("emailCustomizeTemLink", NotificationUtil.getInstance().getNotificationTypeName(emailCustomizeTemLinkUrl, ruleIDStr));
            }
            else if(mode.equals("SMS")){
                request.setAttribute("smsCustomizeTemLink", NotificationUtil.getInstance().getNotificationTypeName(smsCustomizeTemLinkUrl, ruleIDStr));
            }
            Long escToID = (Long) testNotifContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
            logger.log(Level.FINE,"The escalate to ID for BR {0} is {1}", new Object[]{ruleIDStr, escToID});
            if(escToID != null){
                logger.log(Level.INFO,"Getting Notification techs info for BR {0}.", ruleIDStr);
                Vector userIdHash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
                logger.log(Level.FINE," getNotifyUsers {0}",userIdHash);
                String userIdStr = null;
                String userNameStr = null;
                // With no notify users, both ids and names stay null, so the form fields below are
                // cleared rather than kept.
                if(userIdHash.size()>0){
                    userIdStr = strUtil.makeString(userIdHash);
                    logger.log(Level.FINE, " escUser {0}",userIdStr);
                    Vector userNameVec = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", userIdHash);
                    // Names are joined with a quote-comma-quote separator, e.g. ["Ann","Bob"]
                    // gives Ann", "Bob.
                    userNameStr = strUtil.makeSeparatedString(userNameVec, "\", \"");
                }
                if(mode.equals("EMAIL")){
                    form.setEmailToTechListIds(userIdStr);
                    form.setEmailToTechListNames(userNameStr);
                }
                else if(mode.equals("SMS")){
                    form.setSmsToTechListIds(userIdStr);
                    form.setSmsToTechListNames(userNameStr);
                }
            }
        }
    }


    private void generateAjaxResponse(String message, String status, HttpServletResponse response) throws Exception{

        // Content type and encoding must be set before getWriter, or the writer will not encode as
        // UTF-8.
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");

        PrintWriter pout = response.getWriter();
        pout.print("<result>");
        pout.print("<"+"STATUS"+">"+status+"</"+"STATUS"+">");	//NO i18N
        pout.print("<"+"MESSAGE"+">"+message+"</"+"MESSAGE"+">");	//NO i18N
        pout.print("</result>");
        // Closing the writer commits the response; nothing can be written to it after this call.
        pout.close();
    }

    /**
     * Returns "200" on success and "201" on failure. The user-facing text is appended to message
     * in both cases.
     */
    private String performBROperation(String mode, String[] ruleIDs, HttpServletRequest request, String userName, StringBuffer message){

        String returnVal = "200"; //No I18N
        String errMessage = "";
        logger.log(Level.INFO,"Inside performBROperation method for operation {0}",mode);
        try{
            // Resolved before the query so the catch block has a message to append. If this lookup
            // itself fails, an empty string is appended instead.
            errMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.operation.errormessage");

            // 8: IN comparator, 1: comparator for the NEGATE action type
            Criteria crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleIDs, 8);
            // Continue and discontinue also require a NEGATE action row. A rule without one loads
            // no RuleDefinition row, so the call falls to the "201" invalid branch.
            if(mode.equals("continue") || mode.equals("discontinue")) {
                crit=crit.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "NEGATE", 1));	//NO I18N
            }
            
            DataObject ruleDefDO = DataAccessUtil.getInstance().get(Arrays.asList(new String[] { "RuleDefinition", "Rule_ActionsMap" }), crit);	//NO I18N

            if(ruleDefDO.containsTable("RuleDefinition")){

                if(mode.equals("activate")){

                    ruleDefDO.set("RuleDefinition", "ISDEACTIVATED", Boolean.FALSE);	//NO I18N
                    message.append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.activatebr.successmessage"));
                }
                else if(mode.equals("deactivate")){

                    ruleDefDO.set("RuleDefinition", "ISDEACTIVATED", Boolean.TRUE);	//NO I18N
                    message.append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.deactivatebr.successmessage"));
                }
            else if(mode.equals("continue")){

                ruleDefDO.set("RuleDefinition", "ISCASCADE", Boolean.TRUE);	//NO I18N
                message.append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.continue.successmessage"));
            }
            else if(mode.equals("discontinue")){
                ruleDefDO.set("RuleDefinition", "ISCASCADE", Boolean.FALSE);	//NO I18N
                message.append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.discontinue.successmessage"));
            }

            logger.log(Level.INFO,"About to update");
            // Runs for any mode that found rows. An unrecognised mode writes back the loaded rows
            // unchanged and still returns "200".
            ResourcesUtil.getInstance().update(ruleDefDO);
            logger.log(Level.INFO,"update done");
        }
        else{
            returnVal = "201"; //No I18N
            message.append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.operation.invalid"));
        }

    }catch(Exception e){

        logger.log(Level.INFO,"Error when performing business rule operation "+mode, e);
        message.append(errMessage);
        returnVal = "201"; //No I18N
    }

    logger.log(Level.INFO,"Inside performBROperation method for operation {0} completed",mode);
    return returnVal;
}

/**
 * Applies the 20 action slots in order, so a later slot for the same column overwrites an earlier
 * one.
 */
private void getRuleRows(Row ruleWosRow, Row ruleNegateRow, Row ruleScriptRow,
        BusinessRuleDefForm form) throws Exception {
    logger.log(Level.FINE,"  getRuleRows ::::: {0}", ruleWosRow);
    String action1 = form.getRowActionVal1();
    String action2 = form.getRowActionVal2();
    String action3 = form.getRowActionVal3();
    String action4 = form.getRowActionVal4();
    String action5 = form.getRowActionVal5();
    String action6 = form.getRowActionVal6();
    String action7 = form.getRowActionVal7();
    String action8 = form.getRowActionVal8();
    String action9 = form.getRowActionVal9();
    String action10 = form.getRowActionVal10();
    String action11 = form.getRowActionVal11();
    String action12 = form.getRowActionVal12();
    String action13 = form.getRowActionVal13();
    String action14 = form.getRowActionVal14();
    String action15 = form.getRowActionVal15();
    String action16 = form.getRowActionVal16();
    String action17 = form.getRowActionVal17();
    String action18 = form.getRowActionVal18();
    String action19 = form.getRowActionVal19();
    String action20 = form.getRowActionVal20();
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action1);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action2);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action3);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action4);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action5);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action6);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action7);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action8);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action9);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action10);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action11);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action12);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action13);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action14);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action15);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action16);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action17);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action18);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action19);
    setRuleValuesInRow(ruleWosRow, ruleNegateRow, ruleScriptRow, action20);
    // Runs after every slot, so a category or subcategory derived from an item overrides one set
    // explicitly by a slot.
    checkParentCategory(ruleWosRow);
    logger.log(Level.FINE,"  getRuleRows " + " :::: ruleWosRow: " + ruleWosRow + " ruleNegateRow : " + ruleNegateRow + " ruleScriptRow : " + ruleScriptRow);
}

//check the selected item or subcategory's parents to make sure correct configuration
private void checkParentCategory(Row row) throws Exception {
	Long category = (Long) row.get("CATEGORYID");    	
	Long subcategory = (Long) row.get("SUBCATEGORYID");
	Long item = (Long) row.get("ITEMID");

	// An item takes precedence over a subcategory. Both CATEGORYID and SUBCATEGORYID are replaced
	// with its parents.
	if (item != null) {
		Hashtable itemCategoryHash = WorkOrderUtil.getInstance().popupItemDefinition();				
		if(itemCategoryHash.containsKey(item)) {
			String itemStr = (String)itemCategoryHash
					.get(item);
			// The item text must split on ">>" into at least three parts. Part 1 is the
			// subcategory name and part 2 the category name. Fewer parts throw
			// ArrayIndexOutOfBoundsException.
			String[] categorySplit = itemStr.split(">>");
			String subcategoryStr = categorySplit[1];
			String categoryStr = categorySplit[2];
			Long categoryID = WorkOrderUtil.getInstance()
					.getCategoryIDForCategoryName(categoryStr);
			row.set("SUBCATEGORYID", WorkOrderUtil.getInstance()									
					.getSubcategoryIDForSubCategoryName(subcategoryStr,
							categoryID));
			
			row.set("CATEGORYID", categoryID);
			itemOrSubcategory=true;
		} else {
			throw new Exception("Selected item does not exist. Error!!");
		}
	} else if (subcategory != null) {
		Hashtable subcategoryHash = WorkOrderUtil.getInstance().popupSubCategoryDefinition();
		if(subcategoryHash.containsKey(subcategory)) {
			String subcategoryStr = (String)subcategoryHash.get(subcategory);
			// The category name is the text after the last '>', e.g. "Sub>Cat" gives "Cat".
			String categoryStr = subcategoryStr.substring(subcategoryStr
					.lastIndexOf(">") + 1);
			row.set("CATEGORYID", WorkOrderUtil.getInstance()
					.getCategoryIDForCategoryName(categoryStr));
			itemOrSubcategory=true;
		} else {
			throw new Exception("Selected subcategory does not exist. Error!!");
		}
	}
}

/**
 * actionValue is "prop,value[,more]", e.g. "15,42" sets TECHNICIANID to 42. Null, empty or "null"
 * values are skipped. A non-numeric prop or id throws NumberFormatException.
 */
private void setRuleValuesInRow(Row ruleWosRow, Row ruleNegateRow, Row ruleScriptRow, String actionValue) {
    logger.log(Level.FINE,"  setRuleValuesInRow " + " :::: ruleWosRow : " + ruleWosRow + " ruleNegateRow : " + ruleNegateRow + " ruleScriptRow : " + ruleScriptRow);
    Vector vec = new Vector();
    int prop = -1;

    if(actionValue != null && !actionValue.equals("") && !actionValue.equals("null")) { 
    	logger.log(Level.FINE, " inside if ");
        vec = strUtil.makeVector(actionValue, ",");
        logger.log(Level.FINE," vec {0}", vec);
        // A single token such as "15" leaves prop at -1, so nothing is set.
        if(vec.size() > 1) {
        	prop = new Integer((String)vec.get(0));
            logger.log(Level.FINE,"prop : {0}" , prop);
            vec.remove(0); 
        }

        if(prop > 0 && vec.size() > 0) { 
            switch(prop){
                case 15:
                    ruleWosRow.set("TECHNICIANID", new Long((String)vec.get(0)));
                    break;
                case 50:
                    ruleWosRow.set("ITEMID",new Long((String)vec.get(0)));                    
                    break;
                case 14 :
                    ruleWosRow.set("QUEUEID", new Long((String)vec.get(0)) );
                    break;
                case 13:
                    ruleWosRow.set("STATUSID", new Long((String)vec.get(0)));
                    break;
                case 9:
                    ruleWosRow.set("PRIORITYID", new Long((String)vec.get(0)));
                    break;
                case 10:
                    ruleWosRow.set("CATEGORYID", new Long((String)vec.get(0)));
                    break;
                case 49:
                    ruleWosRow.set("SUBCATEGORYID", new Long((String)vec.get(0)));                    
                    break;                    
                case 11:
                    ruleWosRow.set("LEVELID", new Long((String)vec.get(0)));
                    break;
                case 51:
                    ruleWosRow.set("URGENCYID", new Long((String)vec.get(0)));
                    break;
                case 52:
                    ruleWosRow.set("IMPACTID", new Long((String)vec.get(0)));
                    break;
                case 53:
                    ruleWosRow.set("REQUESTTYPEID", new Long((String)vec.get(0)));
                    break;
                case 56:
                    ruleWosRow.set("TEMPLATEID", new Long((String)vec.get(0)));
                    break;
                case 58:
                    // Keep the whole remainder so that comments containing commas stay intact
                    String value = "";
                    // The value is taken from the first occurrence of the first token up to the
                    // end of actionValue, e.g. "58,a,b" gives "a,b".
                    int valueIndex = actionValue.indexOf((String)vec.get(0));
                    
                    if(valueIndex >= 0 && valueIndex < actionValue.length() && !"".equals(vec.get(0))) {
                    	value = actionValue.substring(actionValue.indexOf((String)vec.get(0)));
                    }
                    if (!"".equals(value))
                    	ruleNegateRow.set("COMMENTS",value);
                    break;
                case 55:
                    ruleWosRow.set("SERVICEID", new Long((String)vec.get(0)));
                    break;
                case 59:
					// This case reuses the value and valueIndex declared in case 58, which share
					// the switch block's scope. They must be reassigned here before use.
					value = "";
                    valueIndex = actionValue.indexOf((String)vec.get(0));
                    if(valueIndex >= 0 && valueIndex < actionValue.length() && !"".equals(vec.get(0))) {                    	
                    	value = actionValue.substring(actionValue.indexOf((String)vec.get(0)));
                    }
                    if (!"".equals(value))
                    	ruleScriptRow.set("COMMAND",value);
                    break;
                case 500:
                    // Stored as a primitive long parsed from the token, not a Long built like the
                    // other ids.
                    ruleWosRow.set("MARKASNONBILLABLE", Long.parseLong((String)vec.get(0)));
                    break;
                case 501:
                    // Stored as the raw string without numeric parsing.
                    ruleWosRow.set("BILLINGCONTRACT", (String)vec.get(0));
                    break;
                default:
                    break;
            }
        } 
    }
logger.log(Level.FINE,"  setRuleValuesInRow " + " :::: ruleWosRow : " + ruleWosRow + " ruleNegateRow : " + ruleNegateRow + " ruleScriptRow : " + ruleScriptRow);
}

}
