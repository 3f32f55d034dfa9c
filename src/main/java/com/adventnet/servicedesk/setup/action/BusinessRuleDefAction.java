/*
 * Struts action that adds, edits, deletes, reorders, activates and summarises business rules on
 * requests. execute picks a path from the pressed form button and the id, mode, saveOrder and
 * editOrder values; saving folds up to 20 criteria rows into a stored select query and up to 20
 * action rows into action tables, written with RuleDefinition and Rule_ActionsMap in one user
 * transaction, then saves notification content. Loading resets per-field vectors and operators,
 * walks the stored criteria tree into them and writes numbered display rows back into the form.
 * execute and getRuleInfo, which both fill that instance state, are synchronized on the action.
 */
package com.adventnet.servicedesk.setup.action;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.struts.action.Action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.io.PrintWriter;
import java.util.Arrays;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.CompareImpl;
import java.util.TreeMap;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BusinessRuleDefAction extends Action{
    
    private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
    /**
     * Set by the constructor to ResourcesUtil.getInstance(); rule data objects are read, added,
     * updated and deleted through it, while transactions are begun on the singleton fetched again
     * at each use.
     */
    private ResourcesUtil rUtil                                 = null;  
    /**
     * Set by the constructor; execute and deleteRule use it to turn a DataAccessException error
     * code into a request message, chosen from a table of error names to localised texts.
     */
    private HdServiceDeskUtil sdUtil                            = null;
    /**
     * StringUtil used to split comma lists into vectors with makeVector and to join vectors back
     * with makeString and makeSeparatedString.
     */
    private StringUtil strUtil                                  = new StringUtil();  

    /**
     * Per-criterion value vectors filled by getCriteriaContents while a stored rule is loaded, one
     * element per matching leaf criterion. An element is the leaf's raw value, which is an
     * Object[] for an IN list, or the text "-3" when the value was missing; intializeValues
     * replaces them with empty vectors before each load.
     */
    private Vector userVec                                      = null;
    private Vector deptVec                                      = null;
    private Vector ciVec                                      = null;
    private Vector priorityVec                                  = null;
    private Vector urgencyVec                                   = null;
    private Vector impactVec                                    = null;
    private Vector requestTypeVec                               = null;
    private Vector levelVec                                     = null;
    private Vector categoryVec                                  = null;
    private Vector subcategoryVec                               = null;
    private Vector itemcategoryVec                              = null;
    private Vector modeVec                                      = null;
    private Vector statusVec                                    = null;
    private Vector accountVec                                   = null;
    private Vector siteVec                                    = null;
    private Vector serviceVec                                   = null;
    private Vector queueVec                                     = null;
    private Vector vipVec                                       = null;    
    
    /**
     * Comma-joined text values of the sender, To, Cc, title and description criteria;
     * getCriteriaContents appends each further matching leaf after a comma, and null means the
     * criterion is absent, which is how setBRFormValuesImpl decides whether to show that row.
     */
    private String emailValue                                   = null;
    private String toValue                                      = null;
    private String ccValue                                      = null;
    private String titleValue                                   = null;
    private String descValue                                    = null;
    /**
     * Value vectors for the numbered char, long and double criteria columns; intializeValues
     * resets them to empty vectors together with the other criteria state.
     */
    private Vector char1Value                                   = null;
    private Vector char2Value                                   = null;
    private Vector char3Value                                   = null;
    private Vector char4Value                                   = null;
    private Vector char5Value                                   = null;
    private Vector char6Value                                   = null;
    private Vector char7Value                                   = null;
    private Vector char8Value                                   = null;
    private Vector char9Value                                   = null;
    private Vector char10Value                                  = null;
    private Vector char11Value                                  = null;
    private Vector char12Value                                  = null;
    private Vector char13Value                                  = null;
    private Vector char14Value                                  = null;
    private Vector char15Value                                  = null;
    private Vector char16Value                                  = null;
    private Vector char17Value                                  = null;
    private Vector char18Value                                  = null;
    private Vector char19Value                                  = null;
    private Vector char20Value                                  = null;
    private Vector char21Value                                  = null;
    private Vector char22Value                                  = null;
    private Vector char23Value                                  = null;
    private Vector char24Value                                  = null;
    private Vector long1Value                                   = null;
    private Vector long2Value                                   = null;
    private Vector long3Value                                   = null;
    private Vector long4Value                                   = null;
    private Vector long5Value                                   = null;
    private Vector long6Value                                   = null;
    private Vector long7Value                                   = null;
    private Vector long8Value                                   = null;
    private Vector double1Value                                 = null;
    private Vector double2Value                                 = null;
    private Vector double3Value                                 = null;
    private Vector double4Value                                 = null;
    private Vector double5Value                                 = null;
    private Vector double6Value                                 = null;
    private Vector double7Value                                 = null;
    private Vector double8Value                                 = null;
    /**
     * udfValue collects every UDF criterion value in the order met, and udfName each distinct UDF
     * column name in first-seen order; the UDF display loop in getCriteriaDisplayValues walks
     * udfName to produce its rows.
     */
    private Vector udfValue		                                = null;
    private Vector udfName		                                = null;
    
    /**
     * Keyed by UDF column name: udfMap holds the comparator of the first leaf met for that name
     * and udfMap1 the vector of all its values. Both are created once with the action and are not
     * cleared by intializeValues; getCriteriaContents writes a fresh entry when a name is first
     * met during a load, because udfName is emptied before each load.
     */
    private HashMap udfMap                                      = new HashMap();
    private  HashMap udfMap1                                      = new HashMap();
    
    /**
     * Set to true by getCriteriaContents at the first AND that joins qualifying criteria; once
     * true, the AND check is skipped for the rest of that walk.
     */
    private boolean logicalOper                                 = false;
    /**
     * Comparator of the last leaf read for each criterion, or -1 when none was read; setRowValues
     * turns it into the shown condition text. CI criteria store theirs in wsOper, and no account
     * criterion is read into accountOper here.
     */
    private int userOper                                        = -1;
    private int accountOper                                     = -1;
    private int siteOper                                        = -1;
    private int deptOper                                        = -1;
    private int wsOper                                          = -1;
    private int priorityOper                                    = -1;
    private int urgencyOper                                     = -1;
    private int impactOper                                      = -1;
    private int requestTypeOper                                 = -1;
    private int levelOper                                       = -1;
    private int categoryOper                                    = -1;
    private int subcategoryOper                                 = -1;
    private int itemcategoryOper                                = -1;
    private int modeOper                                        = -1;
    private int emailOper                                       = -1;
    private int toOper                                          = -1;
    private int ccOper                                          = -1;
    private int titleOper                                       = -1;
    private int descOper                                        = -1;
    private int serviceOper                                     = -1;
    private int isVipOper                                       = -1;
    private int queueOper                                       = -1;
    private int statusOper                                      = -1;
    private int char1Oper                                       = -1;
    private int char2Oper                                       = -1;
    private int char3Oper                                       = -1;
    private int char4Oper                                       = -1;
    private int char5Oper                                       = -1;
    private int char6Oper                                       = -1;
    private int char7Oper                                       = -1;
    private int char8Oper                                       = -1;
    private int char9Oper                                       = -1;
    private int char10Oper                                      = -1;
    private int char11Oper                                      = -1;
    private int char12Oper                                      = -1;
    private int char13Oper                                      = -1;
    private int char14Oper                                      = -1;
    private int char15Oper                                      = -1;
    private int char16Oper                                      = -1;
    private int char17Oper                                      = -1;
    private int char18Oper                                      = -1;
    private int char19Oper                                      = -1;
    private int char20Oper                                      = -1;
    private int char21Oper                                      = -1;
    private int char22Oper                                      = -1;
    private int char23Oper                                      = -1;
    private int char24Oper                                      = -1;
    private int long1Oper                                       = -1;
    private int long2Oper                                       = -1;
    private int long3Oper                                       = -1;
    private int long4Oper                                       = -1;
    private int long5Oper                                       = -1;
    private int long6Oper                                       = -1;
    private int long7Oper                                       = -1;
    private int long8Oper                                       = -1;
    private int double1Oper                                     = -1;
    private int double2Oper                                     = -1;
    private int double3Oper                                     = -1;
    private int double4Oper                                     = -1;
    private int double5Oper                                     = -1;
    private int double6Oper                                     = -1;
    private int double7Oper                                     = -1;
    private int double8Oper                                     = -1;
    /**
     * Comparator of the most recent UDF leaf; getCriteriaDisplayValues uses it as the operator for
     * unlisted codes before the UDF loop replaces it with each name's own comparator from udfMap.
     */
    private int udfVecOper										= -1;
    /**
     * Description vectors of the request UDFs from getUserDefinedFields4BR; the UDF display code
     * reads entry 1 for aliases, 3 for types, 5 for subtypes and 8 for column names, matched by
     * position. It falls back to the UDFVector request attribute when this field is null or empty.
     */
    Vector udfVec = new Vector();
    /**
     * Set by checkParentCategory when a chosen item or subcategory made it fill in the parent
     * category fields; the add and update paths then show the success message with the override
     * note and clear it.
     */
    private boolean itemOrSubcategory    						= false;
    /**
     * Set by makeStringHandleComma when a UDF value contains a comma; getAsOrVal then splits on
     * single commas only, keeping doubled commas inside a value. The UDF display branch clears it
     * before its loop.
     */
    private boolean isCommaToBeHandled                          = false;
    /**
     * Default template customisation links placed on the request; setNotificationLinks with a rule
     * id and setNotificationInfoInBRForm pass them through getNotificationTypeName with that id
     * instead.
     */
    private String emailCustomizeTemLinkUrl                     = "/NotificationContent.do?onlyContentPage=yes&notifType=BusinessRule_EMail";
	private String smsCustomizeTemLinkUrl  						= "/NotificationContent.do?isSMS=true&onlyContentPage=yes&notifType=BusinessRule_SMS";

    /**
     * Marker for a missing value: getCriteriaContents stores a null, "null" or "None" leaf value
     * as the text "-3", and the display code swaps "-3" back for the localised none text.
     */
    private String noneValue                                    = "None";
    private String noneNumericEqStr                             = "-3";
    private int noneNumericEqInt                                = -3;
    private long noneNumericEqLong                              = -3L;

    /**
     * Fetches the two helper singletons once per action instance; a failure to get either one
     * fails construction of the action.
     */
    public BusinessRuleDefAction() throws Exception{
        sdUtil = HdServiceDeskUtil.getInstance();
        rUtil = ResourcesUtil.getInstance();
    }
  

	/**
	 * Chooses one path per request: an add button, else an update button, else an id together with
	 * a mode, else saveOrder, else a delete or switch mode, else editOrder, else cancel, else the
	 * plain list. Delete and the switch modes return null after writing an AJAX reply, the
	 * ordering paths forward to ruleOrder, and the others set divToShow, fill the rule list and
	 * forward by the from parameter.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.FINE, "Inside BusinessRuleDefAction ......... ");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String result;
		BusinessRuleDefForm f = (BusinessRuleDefForm) form;

		// A button value is null unless that button was submitted; the add buttons are tested
		// first, then the update buttons, and only then the request parameters.
		String updateButton = f.getUpdateButton();
		logger.log(Level.FINEST, "updateButton : {0}", updateButton);
		String updateAndAddNew = f.getUpdateAndAddNew();
		logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
		String cancel = f.getCancel();
		logger.log(Level.FINEST, "cancel : {0}", cancel);
		String addButton = f.getAddButton();
		logger.log(Level.FINEST, "addButton : {0}", addButton);
		String addAndAddNew = f.getAddAndAddNew();
		logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
		String saveOrder = f.getSaveOrder();
		logger.log(Level.FINEST, "saveOrder : {0}", saveOrder);

		// Login name from the session; it goes into the audit text of add, update and delete and
		// into the system log entries.
		String userName = (String) request.getSession().getAttribute("loginName");
		// Audit text built up by the add and update paths and written to the system log after a
		// successful commit.
		StringBuffer delBuf = new StringBuffer();
		try{
			// UDF descriptions are loaded on each call and exposed as UDFVector; on failure the
			// error is logged and udfVec keeps whatever an earlier request left in it.
			udfVec=HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
			request.setAttribute("UDFVector",udfVec);
		}catch(Exception e){
			logger.log(Level.SEVERE," Excpetion while trying to show the Business Rule Page.",e);
		}
		sdUtil.getLoggedInUserID(request);
		// listView shows the rule list and detView the rule form; the edit, update-and-add-new,
		// add-and-add-new and failure paths switch to detView.
		String divToShow = "listView";
		String ruleIDStr = request.getParameter("id");
		String mode = request.getParameter("mode");
		String editOrder = request.getParameter("editOrder");
		request.setAttribute("from",request.getParameter("from"));
		// When both add and update values are present, the add path runs and the update values are
		// ignored.
		if (addButton == null && addAndAddNew == null) {
			if (updateButton == null && updateAndAddNew == null) {
				// Any request carrying both a non-empty id and a non-empty mode ends here, even
				// when the mode is delete or a switch mode, so those modes act only when id is
				// absent or empty. Only mode edit does work past recording the rule id.
				if (ruleIDStr != null && !ruleIDStr.equals("") && mode != null && !mode.equals("")) {
					// A non-numeric id throws NumberFormatException out of execute, since this
					// point lies outside every try block.
					Long ruleID = new Long(ruleIDStr);
					f.setRuleID(ruleID.toString());
					if (mode.equals("edit")) {
						logger.log(Level.INFO, " Edit Business Rule");
						// Fills the form from the stored rule; on failure a message is already on
						// the request and the list view stays selected.
						if (setBusinessRuleDefFormValues(ruleID, f, request)) {
							divToShow = "detView";
						}
						// The site check runs after the load because the site id comes from the
						// loaded rule in the form.
						if (!ServiceDeskUtil.getInstance().isUserPermittedForSite(f.getSiteId(), "BusinessRule")) {
							return mapping.findForward("AuthError");
						}
						// Names of the per-rule email and SMS notification types; each decides
						// which template link is shown and which recipients are loaded into the
						// form.
						String emailNotifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.emailBusinessRuleStr, ruleID);
						String smsNotifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.smsBusinessRuleStr, ruleID);
						setNotificationInfoInBRForm(emailNotifType, f, request, ruleIDStr, "EMAIL");
						setNotificationInfoInBRForm(smsNotifType, f, request, ruleIDStr, "SMS");
					}
				} else if (saveOrder != null) {
					logger.log(Level.INFO, " Save Rule Order");
					f.setSaveOrder(null);
					String colList = f.getColList();
					Vector colVector = strUtil.makeVector(colList, ",");
					try {
						// Loads all rules with no rule id filter, so any id in colList can be
						// matched.
						SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(null);
						DataObject ruleDO = rUtil.get(sqiRule);
						logger.log(Level.FINE, " ruleDO {0}",ruleDO);
						for (int i = 0; i < colVector.size(); i++) {
							Iterator it1 = ruleDO.getRows("RuleDefinition");
							while (it1.hasNext()) {
								Row row = (Row) it1.next();
								String ruleID = ((Long) row.get("RULEID")).toString();
								if (ruleID.equals((String) colVector.get(i))) {
									logger.log(Level.FINE, " ruleID {0}",ruleID);
									logger.log(Level.FINE, " existing order {0}",((Long) row.get("ORDERID")).toString());
									logger.log(Level.FINE, " order {0}",new Long(i + 1));
																		
									row.set("ORDERID", new Long(i + 1));
									ruleDO.updateRow(row);
								}
							}
						}
						logger.log(Level.FINE, " ruleDO {0}",ruleDO.toString());
						// The reordering is written by one update in one transaction; on failure
						// it is rolled back, none of the new orders are kept and a failure message
						// is added.
						ResourcesUtil.getInstance().getUserTransaction().begin();
						rUtil.update(ruleDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
						// Carries the site on to getRuleOrderedView, which reads the siteID
						// parameter first and this attribute when the parameter is absent.
						request.setAttribute("siteID", request.getParameter("siteID"));
						request.setAttribute("refreshSubview", "true");
						HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					} catch (Exception e) {
						HdServiceDeskUtil.rollback("Exception while rolling back transaction, Business Rule hierarchy update.");
						HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
						logger.log(Level.SEVERE,"Exception while trying to update the rule's order.",e);
					}
					// Runs whether the save succeeded or failed, so the ordering page is rebuilt
					// from what the database now holds.
					getRuleOrderedView(request);
					return mapping.findForward("ruleOrder"); 
				}else if (mode != null) {
					if (mode.equals("delete")) {
						String message = null;
						String status = "200";
						logger.log(Level.FINE,"inside delete operation1 ");
						// Every selected rule is site-checked before any is deleted, so one
						// forbidden rule stops the whole batch with AuthError and nothing is
						// deleted.
						String[] rules = request.getParameterValues("ruleID");
						for(int i = 0; rules != null && i < rules.length; i++ ){
							// A null site id is passed to the permission check as the text "null",
							// produced by String.valueOf.
							Object ruleSiteId = DBUtilities.getInstance().getResultObject("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "RULEID"), rules[i], QueryConstants.EQUAL), "SITEID");
							if (!ServiceDeskUtil.getInstance().isUserPermittedForSite(String.valueOf(ruleSiteId), "BusinessRule")) {
								return mapping.findForward("AuthError");
							}
						}
						// Status 201 with the failure text wins once any rule fails; otherwise the
						// message is the last rule's text with status 200. For rules A ok, B
						// failed, C ok the reply is 201 with the failure text, because C's success
						// is not copied once status is 201. With no ruleID parameters the message
						// stays null and is printed as the text null.
						String failureMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.failure");
						for(int i = 0; rules != null && i < rules.length; i++ ){
							String ruleMessage = deleteRule(request, rules[i], userName);
							if (failureMessage.equals(ruleMessage)) {
								status = "201";
								message = ruleMessage;
							} else if (!"201".equals(status)) {
								message = ruleMessage;
							}
						}
						// Writes the XML reply to the response itself; returning null means Struts
						// performs no forward.
						generateAjaxResponse(message, status, response);
						logger.log(Level.FINE,"going out delete operation1 ");
						return null;
					} 
					else if (mode.equals("activate") || mode.equals("deactivate") || mode.equals("continue") || mode.equals("discontinue")) {
						StringBuffer message = new StringBuffer();
						String status = "200";
						String[] ruleIDs = request.getParameterValues("ruleID");
						status = performBROperation(mode, ruleIDs, request, userName, message);
						generateAjaxResponse(message.toString(), status, response);
						logger.log(Level.FINE,"Completed activate / deactivate operation");
						return null;
					}
				}else if (editOrder != null && editOrder.equals("true")) {
					logger.log(Level.INFO, " Edit Rule Order ");
					getRuleOrderedView(request);
					return mapping.findForward("ruleOrder"); 
				} else if (cancel != null) {
					setFormValuesNull(f, request);
					f.setCancel(null);
				} else {
					setNotificationLinks(request);
				}
			} else {
				// Update path for an existing rule; updateAndAddNew keeps the detail form open
				// afterwards.
				logger.log(Level.INFO, " Update Rule Definition ");
				if (updateAndAddNew != null) {
					divToShow = "detView";
				}
				logger.log(Level.FINE, " Edit Business Rule");			
				// The rule id comes from the form field rather than the id parameter; a
				// non-numeric value throws out of execute because the try block starts further
				// down.
				Long ruleID = new Long(f.getRuleID());
				String ruleName = f.getRuleName();
				String comments = f.getDescription();
				String siteId = f.getSiteId();
				DataObject busiRuleBefUpdateDO = null;
				SelectQueryImpl befUpdateSQI = null;
				Criteria crit1 = null;
				Criteria crit2 = null;
				// For a rule with no site, the stored rule and its select query are captured
				// before the update, so that settings of the sites that refer to it can be updated
				// from the old values after the save.
				if(siteId==null || "null".equals(siteId)) {
					crit1= new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL);
					busiRuleBefUpdateDO = AdminOperationalUtil.getInstance().getBusinessRuleDO(null, crit1);
					befUpdateSQI =(SelectQueryImpl)QueryUtil.getSelectQuery((Long)busiRuleBefUpdateDO.getFirstValue("Rule_SelectQuery", "QUERYID"));
				}
				Boolean isDeactive = f.getIsDeactive();
				Boolean continueToNextBR = f.getContinueToNextBR();
				Boolean overrideWOValues = f.getOverrideWOValues();
				String whenToExec = f.getWhenToExec();
				String timeToExec = f.getTimeToExec();
				Boolean notifyByEmail = f.getNotifyByEmail();
				Boolean notifyBySms = f.getNotifyBySMS();
				
				// Missing form values for the five switches are saved as false.
				if(isDeactive == null)
					isDeactive = false;
				if(continueToNextBR == null)
					continueToNextBR = false;
				if(overrideWOValues == null)
					overrideWOValues = false;
				if(notifyByEmail == null){
					notifyByEmail = false;
				}
				if(notifyBySms == null){
					notifyBySms = false;
				}
				
				logger.log(Level.FINE, " ruleName {0}",ruleName);
				logger.log(Level.FINE, " comments {0}",comments);
				try {
					// Reloads the stored rule with its related rows; a missing RuleDefinition
					// table means the id no longer exists and the not-found message is shown.
					SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(ruleID);
					DataObject ruleDO = rUtil.get(sqiRule);
					logger.log(Level.FINE, "  ruleDO {0}", ruleDO);
					if (ruleDO.containsTable("RuleDefinition")) {
						// The user needs permission for both the rule's stored site and the site
						// submitted in the form; a null value is checked as the text "null".
						if (!ServiceDeskUtil.getInstance().isUserPermittedForSite(String.valueOf(ruleDO.getFirstValue("RuleDefinition","SITEID")), "BusinessRule") || !ServiceDeskUtil.getInstance().isUserPermittedForSite(String.valueOf(siteId), "BusinessRule")) {
							return mapping.findForward("AuthError");
						}
						// The audit text records the stored name and description together with the
						// submitted site and switch values.
						String rname = (String)ruleDO.getFirstValue("RuleDefinition","RULENAME");
						String comm = (String)ruleDO.getFirstValue("RuleDefinition","COMMENTS");	
						
						delBuf.append("User:")
						.append(userName)
						.append(" updated the Business Rule ")
						.append(rname)
						.append("\n");
						delBuf.append("").append("Description:")
						.append(comm)
						.append(",Site Id:")
						.append(siteId)
						.append(",RuleId:")
						.append(ruleID);		
						delBuf.append(" - IsDeactive ").append(isDeactive);
						delBuf.append(" - continue to next BR ").append(continueToNextBR);
						delBuf.append(" - override work order values ").append(overrideWOValues);
						delBuf.append(" - when to execute the BR ").append(whenToExec);
						delBuf.append(" - time to execute the BR ").append(timeToExec);
						delBuf.append(" - notify BR execution by Email ").append(notifyByEmail);
						delBuf.append(" - notify BR execution by SMS ").append(notifyBySms);
						logger.log(Level.INFO,"Trying to Update Business Rule by {0}:::: {1}",new Object[]{userName,delBuf.toString()});
						// The stored name, not the submitted one, is placed on the request for the
						// page.
						request.setAttribute("ruleName", (String)ruleDO.getFirstValue("RuleDefinition","RULENAME"));
						try {
							// Everything from here to commit is one user transaction: the
							// RuleDefinition row is changed, the old query mapping, action maps
							// and Rule_WOFields rows are deleted by rule id, and new query and
							// action rows are added. Any exception rolls it back and is rethrown
							// to the handlers at the end of this path.
							ResourcesUtil.getInstance().getUserTransaction().begin();
							// ruleRow is the loaded row itself, so the set calls change ruleDO in
							// place and updateRow marks it for the update at the end.
							Row ruleRow = ruleDO.getFirstRow("RuleDefinition");
							ruleRow.set("RULENAME", ruleName);
							ruleRow.set("COMMENTS", comments);
							// A null or "null" site id saves the rule under the default site from
							// ServiceDeskUtil.
							if(siteId!=null && !siteId.equals("null")){
								ruleRow.set("SITEID", new Long(siteId));
							}else {
								ruleRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
							}
							ruleRow.set("ISDEACTIVATED", isDeactive);
							ruleRow.set("ISCASCADE", continueToNextBR);
							ruleRow.set("OVERRIDEVALUES", overrideWOValues);
							// Blank, null or "null" timing values fall back to
							// WorkOrderUtil.woCreated and brAnyTime, parsed as ints; a non-numeric
							// value throws NumberFormatException, which rolls back and reaches the
							// general handler.
							if(whenToExec!=null && !whenToExec.equals("null") && !whenToExec.equals("")){
								ruleRow.set("WHENTOEXEC", Integer.valueOf(Integer.parseInt(whenToExec)));
							}else{
								ruleRow.set("WHENTOEXEC", Integer.valueOf(Integer.parseInt(WorkOrderUtil.woCreated)));
							}
							if(timeToExec!=null && !timeToExec.equals("null") && !timeToExec.equals("")){
								ruleRow.set("TIMETOEXECUTE", Integer.valueOf(Integer.parseInt(timeToExec)));
							}else{
								ruleRow.set("TIMETOEXECUTE", Integer.valueOf(Integer.parseInt(WorkOrderUtil.brAnyTime)));
							}
							ruleRow.set("NOTIFYBYEMAIL", notifyByEmail);	
							ruleRow.set("NOTIFYBYSMS", notifyBySms);
							ruleDO.updateRow(ruleRow);
							logger.log(Level.FINE, " ruleDO {0}", ruleDO);
							// The old query mapping is deleted in the database by rule id before a
							// new one is added, so the rule ends up linked to the new query alone.
							if (ruleDO.containsTable("Rule_SelectQuery")) {
								rUtil.delete(new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleID, QueryConstants.EQUAL));
							}
							// Builds a fresh query from the 20 criteria rows and stores it on its
							// own data object; QUERYID is then read from the row that
							// addSelectQueryIntoDO returned, after the add.
							SelectQueryImpl sqi = getRuleSelectQuery(f);
							DataObject dataobject = rUtil.constructDataObject();
							Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
							rUtil.add(dataobject);
							logger.log(Level.FINE, "  sqi {0}", sqi);
							logger.log(Level.FINE, "  dataobject {0}", dataobject);
							Long queryID = (Long) row.get("QUERYID");
							Row ruleSQRow = new Row("Rule_SelectQuery");
							ruleSQRow.set("RULEID", ruleRow.get("RULEID"));
							ruleSQRow.set("QUERYID", queryID);
							ruleDO.addRow(ruleSQRow);
							// Old action map rows are deleted by rule id; the action rows built
							// below replace them.
							if (ruleDO.containsTable("Rule_ActionsMap")) {
								rUtil.delete(new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), ruleID, QueryConstants.EQUAL));
							}
							// Empty rows for the three action kinds, filled by getRuleRows from
							// the 20 action values; a row is saved when getChangedColumnIndices
							// reports changed columns for it.
							Row ruleWOS = new Row("Rule_WOStates");
							Row ruleNegateRow = new Row("Rule_NegateAction");
							Row ruleScriptRow = new Row("Rule_ExternalAction");
							getRuleRows(ruleWOS, ruleNegateRow, ruleScriptRow, f);
							boolean isRowAdded= false;
							// A negate action excludes the others: when its COMMENTS are set, only
							// the NEGATE map and row are saved and any script or update values are
							// dropped.
							if(ruleNegateRow.getChangedColumnIndices()!=null){
								Row actionRow2 = new Row("Rule_ActionsMap");
								actionRow2.set("RULEID", ruleRow.get("RULEID"));
								actionRow2.set("ACTIONTYPE", "NEGATE");
								ruleDO.addRow(actionRow2);
								// ACTIONID is read back from the map row after it is added to
								// ruleDO, linking the detail row to that map row.
								ruleNegateRow.set("ACTIONID", actionRow2.get("ACTIONID"));
								logger.log(Level.FINE, "  ruleNegateRow {0}", ruleNegateRow);
								ruleDO.addRow(ruleNegateRow);
								isRowAdded =true;
							}else{
								if(ruleScriptRow.getChangedColumnIndices()!=null){
									// Only the $COMPLETE_V3_JSON_FILE token is accepted, at most
									// once: "run.sh $COMPLETE_V3_JSON_FILE" splits into two
									// pieces, count 1 against 1, accepted; "run.sh $A $B" gives 2
									// against 0, rejected; the token twice gives 2 against 1,
									// rejected. A rejection throws code 80001, which is rolled
									// back below and shown as the script argument message.
									String scriptCmd = (String)ruleScriptRow.get("COMMAND");
									int argumentCount = 0;
									if(scriptCmd.contains("$COMPLETE_V3_JSON_FILE")) {
										argumentCount++;
									}
									int dollarCount = scriptCmd.split("\\$").length -1 ; // a trailing "$" is not counted by split, hence the endsWith check
									if(dollarCount > argumentCount || scriptCmd.endsWith("$")){
										ServiceDeskException sde = new ServiceDeskException("Non supported arguments are provided");
										sde.setErrorCode(80001);
										throw sde;
									}
									Row actionRow3 = new Row("Rule_ActionsMap");
									actionRow3.set("RULEID", ruleRow.get("RULEID"));
									actionRow3.set("ACTIONTYPE", "SCRIPT");
									ruleDO.addRow(actionRow3);
									ruleScriptRow.set("ACTIONID", actionRow3.get("ACTIONID"));
									logger.log(Level.FINE, "  ruleScript {0}", ruleScriptRow);
									ruleDO.addRow(ruleScriptRow);
									isRowAdded =true;
								}
								// Without a negate action, a script action and an update action
								// can both be saved for the same rule.
								if(ruleWOS.getChangedColumnIndices()!=null){
									Row actionRow = new Row("Rule_ActionsMap");
									actionRow.set("RULEID", ruleRow.get("RULEID"));
									actionRow.set("ACTIONTYPE", "UPDATE");
									ruleDO.addRow(actionRow);
									ruleWOS.set("ACTIONID", actionRow.get("ACTIONID"));
									logger.log(Level.FINE, "  ruleWOS {0}", ruleWOS);
									ruleDO.addRow(ruleWOS);
									isRowAdded =true;
								}
							}
							
							// When no action row was used, an UPDATE map with an empty
							// Rule_WOStates row is still saved, so a rule saved here has at least
							// one action map row.
							if(!isRowAdded){
								// Existing update action should be run as default action
								Row actionRow = new Row("Rule_ActionsMap");
								actionRow.set("RULEID", ruleRow.get("RULEID"));
								actionRow.set("ACTIONTYPE", "UPDATE");
								ruleDO.addRow(actionRow);
								ruleWOS.set("ACTIONID", actionRow.get("ACTIONID"));
								logger.log(Level.FINE, "  ruleWOS {0}", ruleWOS);
								ruleDO.addRow(ruleWOS);
							}
							if (ruleDO.containsTable("Rule_WOFields")) {
								rUtil.delete(new Criteria(Column.getColumn("Rule_WOFields", "RULEID"), ruleID, QueryConstants.EQUAL));
							}							
							logger.log(Level.FINE, "  ruleDO {0}", ruleDO);
							// A rule saved with no site must not share its name with another
							// site-less PRE rule; a match throws DataAccessException "Duplicate
							// entry for key", which rolls back and reaches the DataAccessException
							// handler.
							if (ruleDO.getValue("RuleDefinition", "SITEID", (Criteria) null) == null) {
								Criteria nullDup = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, QueryConstants.EQUAL);
								nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleDO.getValue("RuleDefinition", "RULENAME", (Criteria) null), QueryConstants.EQUAL));
								// The rule being updated is excluded by RULEID, so keeping its own
								// name is not a duplicate.
								nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleDO.getValue("RuleDefinition", "RULEID", (Criteria) null), QueryConstants.NOT_EQUAL));
								nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "PRE", QueryConstants.EQUAL,false));
								
								if(DataAccessUtil.getInstance().get("RuleDefinition", nullDup).containsTable("RuleDefinition")){
									throw new DataAccessException("Duplicate entry for key");
								}
							}
							// Writes all row changes collected in ruleDO, then commits and records
							// the audit text in the system log.
							rUtil.update(ruleDO);
							ResourcesUtil.getInstance().getUserTransaction().commit();
							HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Business Rule",""+delBuf.toString(),"",2, 2);
						} catch (ServiceDeskException sde) {
							HdServiceDeskUtil.rollback("ServiceDeskException occured. Hence rolling back");
							throw sde;
						} catch (Exception e) {
							HdServiceDeskUtil.rollback("Exception while rolling back transaction, update Rule.");
							throw e;
						}
						
						/**
						 * Updating notification details 
						 */						
						try {
							// Runs after the rule transaction has committed. When notification
							// details already exist for the rule's type they are updated from the
							// form; otherwise new details are added. Any exception is logged and
							// rethrown as a plain Exception, which the general handler below
							// reports.
							String emailSubj = f.getEmailSubj();
							String emailCont = f.getEmailDesc();
							String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.emailBusinessRuleStr, ruleID);
							DataObject notifDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
							if(notifDO != null && !notifDO.isEmpty()) {
								logger.log(Level.INFO,"UPDATE - About to UPDATE the EMail Notification details for BR with notif type {0}", notifType);
								NotificationUtil.getInstance().updateNotificationDetails(notifType, emailSubj, emailCont, f.getEmailToTechListIds(), notifyByEmail);
							}
							else {
								logger.log(Level.INFO,"UPDATE - About to ADD  the EMail Notification details for BR with notif type {0}", notifType);
								// With no subject, both subject and content are taken from the
								// default business rule template, so content typed without a
								// subject is dropped.
								if(emailSubj==null || "".equals(emailSubj) || "null".equalsIgnoreCase(emailSubj)) {
									logger.log(Level.INFO,"EMail notification content is empty for BR {0}. Fetching default notification content", ruleID);
									// The default template is the notification type named by
									// SDUtil.emailBusinessRuleStr itself, without a rule id.
									DataObject defaultNotifContentDO = NotificationUtil.getInstance().getNotificationDetails(SDUtil.emailBusinessRuleStr);
									emailSubj = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "SUBJECT");
									emailCont = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "CONTENT");
								}
								else { // Both Subject and Content are user provided. But if Content is empty, Subj is assigned to Cont 
									logger.log(Level.INFO,"Fetching EMail notification content from form for BR {0}", ruleID);
									if(emailCont == null || "".equals(emailCont) || "null".equalsIgnoreCase(emailCont)) {
										emailCont = emailSubj;
									}
								}
								// Adds details under the rule-specific type name with the chosen
								// technicians and the email switch.
								NotificationUtil.getInstance().addBRNotificationDetails(ruleID, notifType, emailSubj, emailCont, f.getEmailToTechListIds(), notifyByEmail);
								
							}
							
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Error when updating EMail notification details for BR "+ruleID,e);
							throw new Exception("Error when updating EMail notification details for BR "+ruleID);
						}	
						
						try {
							// SMS details follow the same update-or-add handling as email, with
							// the SMS type, SMS recipients and SMS switch.
							String smsSubj = f.getSmsSubj();
							String smsCont = f.getSmsDesc();
							String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.smsBusinessRuleStr, ruleID);
							DataObject notifDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
							if(notifDO != null && !notifDO.isEmpty()) {
								logger.log(Level.INFO,"UPDATE - About to UPDATE the SMS Notification details for BR with notif type {0}", notifType);
								NotificationUtil.getInstance().updateNotificationDetails(notifType, smsSubj, smsCont, f.getSmsToTechListIds(), notifyBySms);
							}
							else {
								logger.log(Level.INFO,"UPDATE - About to ADD the SMS Notification details for BR with notif type {0}", notifType);
								if(smsSubj==null || "".equals(smsSubj) || "null".equalsIgnoreCase(smsSubj)) {
									logger.log(Level.INFO,"SMS notification content is empty for BR {0}. Fetching default notification content", ruleID);
									DataObject defaultNotifContentDO = NotificationUtil.getInstance().getNotificationDetails(SDUtil.smsBusinessRuleStr);
									smsSubj = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "SUBJECT");
									smsCont = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "CONTENT");
								}
								else { // Both Subject and Content are user provided. But if Content is empty, Subj is assigned to Cont 
									logger.log(Level.INFO,"Fetching SMS notification content from form for BR {0}", ruleID);
									if(smsCont == null || "".equals(smsCont) || "null".equalsIgnoreCase(smsCont)) {
										smsCont = smsSubj;
									}
								}
								NotificationUtil.getInstance().addBRNotificationDetails(ruleID, notifType, smsSubj, smsCont, f.getSmsToTechListIds(), notifyBySms);
								
							}
							
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Error when updating SMS notification details for BR "+ruleID,e);
							throw new Exception("Error when updating SMS notification details for BR "+ruleID);
						}	
						/**
						 * End of updating notification details 
						 */	
						
						setFormValuesNull(f, request);
						// The success text mentions the category override when checkParentCategory
						// derived category fields during this save; the flag is then reset for the
						// next request.
						if(itemOrSubcategory)
						{
							HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.itemorsubcategory.override")));
							itemOrSubcategory = false;
							
						}
						else
						{
							HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
						}
						
						// For a rule that had no site before the update, the sites referring to it
						// are updated from the captured data; crit2 matches the rule by its name
						// before the update and crit1 by its id.
						if(busiRuleBefUpdateDO!= null && busiRuleBefUpdateDO.getValue("RuleDefinition", "SITEID", (Criteria) null)==null)
						{
							crit2 = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), busiRuleBefUpdateDO.getFirstValue("RuleDefinition","RULENAME"), QueryConstants.EQUAL);
							AdminOperationalUtil.getInstance().updateReferredSitesSettings(busiRuleBefUpdateDO,"BusinessRules", crit1, crit2, befUpdateSQI);
						}
					} else {
						String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
						logger.log(Level.SEVERE,msg);
						HdServiceDeskUtil.addFailureMessage(request, msg, false);
					}
				} catch (DataAccessException dae) {
					dae.printStackTrace();
					logger.log(Level.SEVERE, " Excpetion while trying to update Rule.", dae);
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",
							MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),
									ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					ht.put("ER_DUP_ENTRY",
							MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),
									ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					ht.put("ER_NO_REFERENCED_ROW",
							MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),
									ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					ht.put("ER_BAD_NULL_ERROR",
							MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),
									ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					ht.put("Default_Message",
							MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),
									ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					int errorCode = dae.getErrorCode();
					if (errorCode == -9999) {
						errorCode = 1001;
					}
					this.sdUtil.handleException(errorCode, request, ht);
					// Keeps the form open on the failed rule and points the template links at its
					// notification types.
					request.setAttribute("ruleID", ruleID);
					setNotificationLinks(request, ruleID);			
					divToShow = "detView";
				} catch (ServiceDeskException sde) {
					// Code 80001, thrown by the script argument check, adds its message here;
					// other codes reopen the form without a message.
					if(sde.getErrorCode() == 80001){
						String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.script.argumenterror");
						logger.log(Level.INFO,message,sde);
						HdServiceDeskUtil.addFailureMessage(request,message,false);
					}
					request.setAttribute("ruleID", ruleID);
					divToShow = "detView";
					setNotificationLinks(request);
				}catch(Exception dae){
					dae.printStackTrace();
					String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
					// Errors whose message mentions java.sql.Type get a dedicated business rule
					// message; others get the generic save failure message.
					if(dae.getMessage() != null && dae.getMessage().contains("java.sql.Type")){
						 message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.businessrule.errormsg");
						 HdServiceDeskUtil.addFailureMessage(request,message, false);
					}else{
						HdServiceDeskUtil.addFailureMessage(request,message, true);
					}
					logger.log(Level.SEVERE,message,dae);
					request.setAttribute("ruleID", ruleID);
					setNotificationLinks(request,ruleID);
					divToShow = "detView";
					// The failure is written to the system log with the rule id and the exception
					// text.
					HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Business Rule","Excpetion while trying to update RuleID:"+ruleID,dae.toString(),1, 2);
				}
			}
		} else {
			// Add path: builds a new rule from the form. Unlike update, the rule gets ORDERID from
			// getOrderID, its MODULE comes from the from parameter, an empty Rule_WOFields row is
			// added and the notification details are always added rather than updated.
			logger.log(Level.INFO, " Add Rule Definition ");
			if (addAndAddNew != null) {
				divToShow = "detView";
			}
			logger.log(Level.FINE, " Add Business Rule");
			String ruleName = f.getRuleName();
			String comments = f.getDescription();
			String siteId = f.getSiteId();
			Boolean isDeactive = f.getIsDeactive();
			Boolean continueToNextBR = f.getContinueToNextBR();
			Boolean overrideWOValues = f.getOverrideWOValues();
			String whenToExec = f.getWhenToExec();
			String timeToExec = f.getTimeToExec();
			Boolean notifyByEmail = f.getNotifyByEmail();
			Boolean notifyBySms = f.getNotifyBySMS();
			if(isDeactive == null) {
				isDeactive = false;
			}
			if(continueToNextBR == null) {
				continueToNextBR = false;
			}
			if(overrideWOValues == null) {
				overrideWOValues = false;
			}
			if(notifyByEmail == null){
				notifyByEmail = false;
			}
			if(notifyBySms == null){
				notifyBySms = false;
			}
			
			logger.log(Level.FINE, " ruleName {0}", ruleName);
			logger.log(Level.FINE, " comments {0}", comments);		
			// Audit text of the submitted values, written to the system log after the commit.
			delBuf.append("User:").append(userName).append(" has added new Business Rule\n");
			delBuf.append("RuleName:").append(ruleName).append(", Description:").append(comments).append(",Site ID:").append(siteId);
			delBuf.append(" - IsDeactive ").append(isDeactive);
			delBuf.append(" - continue to next BR ").append(continueToNextBR);
			delBuf.append(" - override work order values ").append(overrideWOValues);
			delBuf.append(" - when to execute the BR ").append(whenToExec);
			delBuf.append(" - time to execute the BR ").append(timeToExec);
			delBuf.append(" - notify BR execution by Email ").append(notifyByEmail);
			delBuf.append(" - notify BR execution by SMS ").append(notifyBySms);
			
			logger.log(Level.INFO,"Trying to add new Business Rule by {0}:::: {1}",new Object[]{userName,delBuf.toString()});
			try {
				logger.log(Level.FINE, "INSIDE - 1");
				// Stores the criteria query on its own data object first; the QUERYID read from
				// the returned row is linked to the new rule through Rule_SelectQuery.
				SelectQueryImpl sqi = getRuleSelectQuery(f);
				logger.log(Level.FINE, "INSIDE - 4");
				DataObject dataobject = rUtil.constructDataObject();
				Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
				rUtil.add(dataobject);
				logger.log(Level.FINE, "FINAL - 2");
				logger.log(Level.FINE, "  sqi {0}", sqi);
				logger.log(Level.FINE, "  dataobject {0}", dataobject);
				Long queryID = (Long) row.get("QUERYID");
				DataObject ruleDO = rUtil.constructDataObject();
				Row ruleRow = new Row("RuleDefinition");
				ruleRow.set("RULENAME", ruleName);
				ruleRow.set("COMMENTS", comments);
				// A null or "null" site id saves the rule under the default site.
				if(siteId!=null && !siteId.equals("null")){
					ruleRow.set("SITEID", new Long(siteId));
				}else {
					ruleRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
				}				
				// ORDERID comes from getOrderID for PRE rules of the Request module, and that
				// argument is used for service catalog rules as well.
				ruleRow.set("ORDERID", RequestActionExecutionUtil.getInstance().getOrderID("PRE","Request"));				
				
				ruleRow.set("ISDEACTIVATED", isDeactive);
				ruleRow.set("ISCASCADE", continueToNextBR);
				ruleRow.set("OVERRIDEVALUES", overrideWOValues);
				if(whenToExec!=null && !whenToExec.equals("null") && !whenToExec.equals("")){
					ruleRow.set("WHENTOEXEC", Integer.valueOf(Integer.parseInt(whenToExec)));
				}else{
					ruleRow.set("WHENTOEXEC", Integer.valueOf(Integer.parseInt(WorkOrderUtil.woCreated)));
				}
				if(timeToExec!=null && !timeToExec.equals("null") && !timeToExec.equals("")){
					ruleRow.set("TIMETOEXECUTE", Integer.valueOf(Integer.parseInt(timeToExec)));
				}else{
					ruleRow.set("TIMETOEXECUTE", Integer.valueOf(Integer.parseInt(WorkOrderUtil.brAnyTime)));
				}
				ruleRow.set("NOTIFYBYEMAIL", notifyByEmail);	
				ruleRow.set("NOTIFYBYSMS", notifyBySms);
				// Rules created from the service catalog page, from=SCatalog, belong to the
				// ServiceRequest module; all others belong to Request.
				if("SCatalog".equals(request.getParameter("from"))){
					ruleRow.set("MODULE", "ServiceRequest");
				} else {
					ruleRow.set("MODULE", "Request");
				}
				ruleDO.addRow(ruleRow);
				Row ruleSQRow = new Row("Rule_SelectQuery");
				// RULEID is read from the new RuleDefinition row before anything is saved, and
				// every row added to ruleDO is linked through it.
				ruleSQRow.set("RULEID", ruleRow.get("RULEID"));
				ruleSQRow.set("QUERYID", queryID);
				ruleDO.addRow(ruleSQRow);
				Row ruleWOS = new Row("Rule_WOStates");
				Row ruleNegateRow = new Row("Rule_NegateAction");
				Row ruleScriptRow = new Row("Rule_ExternalAction");
				getRuleRows(ruleWOS, ruleNegateRow, ruleScriptRow, f);
				boolean isRowAdded= false;
				// Same action precedence as the update path: a negate action excludes script and
				// update rows, and with no used row an UPDATE map with an empty Rule_WOStates row
				// is saved.
				if(ruleNegateRow.getChangedColumnIndices()!=null){
					Row actionRow2 = new Row("Rule_ActionsMap");
					actionRow2.set("RULEID", ruleRow.get("RULEID"));
					actionRow2.set("ACTIONTYPE", "NEGATE");
					ruleDO.addRow(actionRow2);
					ruleNegateRow.set("ACTIONID", actionRow2.get("ACTIONID"));
					logger.log(Level.FINE, "  ruleNegateRow {0}", ruleNegateRow);
					ruleDO.addRow(ruleNegateRow);
					isRowAdded =true;
				}else{
					if(ruleScriptRow.getChangedColumnIndices()!=null){
						// Same script argument check as the update path: only the
						// $COMPLETE_V3_JSON_FILE token, at most once, and no trailing '$';
						// otherwise code 80001 is thrown.
						String scriptCmd = (String)ruleScriptRow.get("COMMAND");
						int argumentCount = 0;
						if(scriptCmd.contains("$COMPLETE_V3_JSON_FILE")) {
							argumentCount++;
						}	
						
						int dollarCount = scriptCmd.split("\\$").length -1 ; // a trailing "$" is not counted by split, hence the endsWith check
						if(dollarCount > argumentCount || scriptCmd.endsWith("$")){
							ServiceDeskException sde = new ServiceDeskException("Non supported arguments are provided");
							sde.setErrorCode(80001);
							throw sde;
						}
					
						Row actionRow3 = new Row("Rule_ActionsMap");
						actionRow3.set("RULEID", ruleRow.get("RULEID"));
						actionRow3.set("ACTIONTYPE", "SCRIPT");
						ruleDO.addRow(actionRow3);
						ruleScriptRow.set("ACTIONID", actionRow3.get("ACTIONID"));
						logger.log(Level.FINE, "  ruleScript {0}", ruleScriptRow);
						ruleDO.addRow(ruleScriptRow);
						isRowAdded =true;
					}
					if(ruleWOS.getChangedColumnIndices()!=null){
						Row actionRow = new Row("Rule_ActionsMap");
						actionRow.set("RULEID", ruleRow.get("RULEID"));
						actionRow.set("ACTIONTYPE", "UPDATE");
						ruleDO.addRow(actionRow);
						ruleWOS.set("ACTIONID", actionRow.get("ACTIONID"));
						logger.log(Level.FINE, "  ruleWOS {0}", ruleWOS);
						ruleDO.addRow(ruleWOS);
						isRowAdded =true;
					}
				}
				if(!isRowAdded){
					// Existing update action should be run as default action
					Row actionRow = new Row("Rule_ActionsMap");
					actionRow.set("RULEID", ruleRow.get("RULEID"));
					actionRow.set("ACTIONTYPE", "UPDATE");
					ruleDO.addRow(actionRow);
					ruleWOS.set("ACTIONID", actionRow.get("ACTIONID"));
					logger.log(Level.FINE, "  ruleWOS {0}", ruleWOS);
					ruleDO.addRow(ruleWOS);
				}
				
				// Each new rule gets a Rule_WOFields row holding only its rule id.
				Row ruleWOF = new Row("Rule_WOFields");
				ruleWOF.set("RULEID", ruleRow.get("RULEID"));
				ruleDO.addRow(ruleWOF);
				try {
					// Duplicate check before the transaction: a rule without a site must not share
					// its name and TYPE with another site-less rule, else DataAccessException
					// "Duplicate entry for key" is thrown and rolled back.
					if (ruleDO.getValue("RuleDefinition", "SITEID", (Criteria) null) == null) {
						Criteria nullDup = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, QueryConstants.EQUAL);
						nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleDO.getValue("RuleDefinition", "RULENAME", (Criteria) null), QueryConstants.EQUAL));
						nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), ruleDO.getFirstValue("RuleDefinition", "TYPE"), QueryConstants.EQUAL));					
						if(DataAccessUtil.getInstance().get("RuleDefinition", nullDup).containsTable("RuleDefinition")){
							
							throw new DataAccessException("Duplicate entry for key");
						}
					}
					
					// The rule and all its related rows are added in one transaction, and the
					// audit text is logged after the commit.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					rUtil.add(ruleDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Business Rule",delBuf.toString(),"", 2, 1);
				} catch (Exception e) {
					HdServiceDeskUtil.rollback("Exception while rolling back transaction, add new Rule.");
					throw e;
				}
				if(itemOrSubcategory)
				{
					HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.itemorsubcategory.override")));
					itemOrSubcategory = false;
					
				}
				else
				{
					HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				}
				
				
				// Rule id read from the row after the add, used to name the notification types and
				// in log texts.
				Long ruleID = (Long)ruleRow.get("RULEID");

				/**
				 * Adding notification details
				 */	
				try {
					String emailSubj = f.getEmailSubj();
					String emailCont = f.getEmailDesc();
					// With no subject, subject and content both come from the default template;
					// with a subject and no content, the content copies the subject.
					if(emailSubj==null || "".equals(emailSubj) || "null".equalsIgnoreCase(emailSubj)) {
						logger.log(Level.INFO,"EMail notification content is empty for BR {0}. Fetching default notification content", ruleID);
						DataObject defaultNotifContentDO = NotificationUtil.getInstance().getNotificationDetails(SDUtil.emailBusinessRuleStr);
						emailSubj = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "SUBJECT");
						emailCont = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "CONTENT");
					}
					else { // Both Subject and Content are user provided. But if Content is empty, Subj is assigned to Cont 
						logger.log(Level.INFO,"Fetching EMail notification content from form for BR {0}", ruleID);
						if(emailCont == null || "".equals(emailCont) || "null".equalsIgnoreCase(emailCont)) {
							emailCont = emailSubj;
						}
					}
					// The notification type names include the new rule id, so they are built after
					// the rule is saved.
					String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.emailBusinessRuleStr, ruleID);
					logger.log(Level.INFO,"About to update the EMail notification details for BR with notif type {0}", notifType);
					NotificationUtil.getInstance().addBRNotificationDetails(ruleID, notifType, emailSubj, emailCont, f.getEmailToTechListIds(), notifyByEmail);
					
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Error when updating EMail notification details for BR "+ruleID,e);
					throw new Exception("Error when updating EMail notification details for BR "+ruleID);
				}	
				
				try {
					String smsSubj = f.getSmsSubj();
					String smsCont = f.getSmsDesc();
					if(smsSubj==null || "".equals(smsSubj) || "null".equalsIgnoreCase(smsSubj)) {
						logger.log(Level.INFO,"SMS notification content is empty for BR {0}. Fetching default notification content", ruleID);
						DataObject defaultNotifContentDO = NotificationUtil.getInstance().getNotificationDetails(SDUtil.smsBusinessRuleStr);
						smsSubj = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "SUBJECT");
						smsCont = (String)defaultNotifContentDO.getFirstValue("NotificationContent", "CONTENT");
					}
					else { // Both Subject and Content are user provided. But if Content is empty, Subj is assigned to Cont 
						logger.log(Level.INFO,"Fetching SMS notification content from form for BR {0}", ruleID);
						if(smsCont == null || "".equals(smsCont) || "null".equalsIgnoreCase(smsCont)) {
							smsCont = smsSubj;
						}
					}
					String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.smsBusinessRuleStr, ruleID);
					logger.log(Level.INFO,"About to update the SMS notification details for BR with notif type {0}", notifType);
					NotificationUtil.getInstance().addBRNotificationDetails(ruleID, notifType, smsSubj, smsCont, f.getSmsToTechListIds(), notifyBySms);
					
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Error when updating SMS notification details for BR "+ruleID,e);
					throw new Exception("Error when updating SMS notification details for BR "+ruleID);
				}	
				/**
				 * End of adding notification details
				 */	
				if (ruleDO.getValue("RuleDefinition", "SITEID", (Criteria) null) == null) {
					Criteria crit1 = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleDO.getFirstValue("RuleDefinition","RULENAME"), QueryConstants.EQUAL);
					DataObject dob = AdminOperationalUtil.getInstance().getBusinessRuleDO(null, crit1);
					AdminOperationalUtil.getInstance().addConfigToReferedSites(dob,"BusinessRules", crit1);
				}
				// The form is cleared only after both notification writes succeed; a failure keeps
				// the submitted values.
				setFormValuesNull(f, request);
			} catch(DataAccessException dae){
				logger.log(Level.SEVERE, " Excpetion while trying to add new Rule.", dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				int errorCode = dae.getErrorCode();
				if (errorCode == -9999) {
					errorCode = 1001;
				}
				this.sdUtil.handleException(errorCode, request, ht);
				setNotificationLinks(request);
				divToShow = "detView";
			}catch (ServiceDeskException sde) {
				if(sde.getErrorCode() == 80001){
					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.script.argumenterror");
					logger.log(Level.INFO,message,sde);
					HdServiceDeskUtil.addFailureMessage(request,message,false);
				}
				divToShow = "detView";
				setNotificationLinks(request);
			}catch(Exception dae){
				String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
				if(dae.getMessage() != null && dae.getMessage().contains("java.sql.Type")){
					 message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.businessrule.errormsg");
					 HdServiceDeskUtil.addFailureMessage(request,message, false);
				}else{
					HdServiceDeskUtil.addFailureMessage(request,message, true);
				}
				logger.log(Level.SEVERE,message,dae);
				divToShow = "detView";
				// Failures are logged to the system log with the rule name and site id.
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Business Rule","Exception while adding the BusinessRule :"+ruleName+" for the Site ID:"+siteId,dae.toString(), 1, 1);
				setNotificationLinks(request);
			}
		}
		// Tells the page which section to show; the rule list below is rebuilt on the paths that
		// did not return early.
		f.setDivToShow(divToShow);
		try {
			// Puts the rule list view on the request; a failure adds a message but the forward
			// still happens.
			HdAdminUtil.getInstance().setCVToRequest("rule",request);
		} catch (Exception dae) {
			HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
			logger.log(Level.SEVERE, " Exception while trying to get the rule's List.", dae);
		}
		result = "rulePage";
		delBuf = new StringBuffer();
		// The from parameter picks the page: when StringUtil reports it as null, the normal rule
		// page; otherwise the service catalog rule page if that module is enabled, else AuthError.
		if (StringUtil.getInstance().EqualsNULL(request.getParameter("from"))) {
			return mapping.findForward(result);
		} else if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			result = "ServiceBR";
		} else {
			result = "AuthError";
		}
		return mapping.findForward(result);
	}

    /**
     * Points both template links at the default customisation pages.
     */
    private void setNotificationLinks(HttpServletRequest request){
        request.setAttribute("emailCustomizeTemLink", emailCustomizeTemLinkUrl);
        request.setAttribute("smsCustomizeTemLink", smsCustomizeTemLinkUrl);
    }

    /**
     * Rule-specific variant: each default link is passed through getNotificationTypeName with the
     * rule id.
     */
    private void setNotificationLinks(HttpServletRequest request, Long ruleID) throws Exception{
        request.setAttribute("emailCustomizeTemLink", NotificationUtil.getInstance().getNotificationTypeName(emailCustomizeTemLinkUrl, ruleID));
        request.setAttribute("smsCustomizeTemLink", NotificationUtil.getInstance().getNotificationTypeName(smsCustomizeTemLinkUrl, ruleID));
    }

    /**
     * Without stored notification details for notifType, the default link is shown and the form is
     * left as it is. With them, the link becomes rule-specific and, when an ESCALATETOID is
     * stored, the recipients are loaded into the EMAIL or SMS fields of the form; any other mode
     * value changes nothing.
     */
    private void setNotificationInfoInBRForm(String notifType, BusinessRuleDefForm form, HttpServletRequest request, String ruleIDStr, String mode) throws Exception {
        DataObject testNotifContentDO = NotificationUtil.getInstance().getNotificationDetails(notifType);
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
            // getNotifyUsers turns the stored ESCALATETOID into user ids; a null value leaves the
            // recipient fields untouched.
            Long escToID = (Long) testNotifContentDO.getFirstValue("NotificationContent", "ESCALATETOID");
            logger.log(Level.FINE,"The escalate to ID for BR {0} is {1}", new Object[]{ruleIDStr, escToID});
            if(escToID != null){
                logger.log(Level.INFO,"Getting Notification techs info for BR {0}.", ruleIDStr);
                Vector userIdHash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
                logger.log(Level.FINE," getNotifyUsers {0}",userIdHash);
                String userIdStr = null;
                String userNameStr = null;
                // With no recipients both ids and names are set to null in the form; otherwise ids
                // are joined by makeString and first names from AaaUser joined with a quote,
                // comma, space, quote separator.
                if(userIdHash.size()>0){
                    userIdStr = strUtil.makeString(userIdHash);
                    logger.log(Level.FINE, " escUser {0}",userIdStr);
                    Vector userNameVec = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", userIdHash);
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


    /**
     * Writes the reply as UTF-8 XML and closes the writer, so nothing more can be added to the
     * response; status 200 with message Done gives
     * <result><STATUS>200</STATUS><MESSAGE>Done</MESSAGE></result>.
     */
    private void generateAjaxResponse(String message, String status, HttpServletResponse response) throws Exception{

        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");

        PrintWriter pout = response.getWriter();
        pout.print("<result>");
        pout.print("<"+"STATUS"+">"+status+"</"+"STATUS"+">");	//NO i18N
        pout.print("<"+"MESSAGE"+">"+message+"</"+"MESSAGE"+">");	//NO i18N
        pout.print("</result>");
        pout.close();
    }

    /**
     * Returns "200" on success or "201" on failure and appends the user message to message. The
     * rules are read with their action map rows, the flag is set on the loaded RuleDefinition data
     * and written with one update call; no rule matching the ids gives 201 with the invalid
     * message, and an exception gives 201 with the generic error text.
     */
    private String performBROperation(String mode, String[] ruleIDs, HttpServletRequest request, String userName, StringBuffer message){

        String returnVal = "200"; //No I18N
        String errMessage = "";
        logger.log(Level.INFO,"Inside performBROperation method for operation {0}",mode);
        try{
            // The error text is fetched first so the catch block has it; if this lookup itself
            // fails, the catch appends an empty string.
            errMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.operation.errormessage");

            // 8: IN comparator, 1: comparator for the NEGATE action type
            Criteria crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleIDs, QueryConstants.IN);
            // For continue and discontinue, rules whose action map row has type NEGATE are left
            // out of the selection.
            if(mode.equals("continue") || mode.equals("discontinue")) {
                crit=crit.and(new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"), "NEGATE", QueryConstants.NOT_EQUAL));	//NO I18N
            }
            
            DataObject ruleDefDO = DataAccessUtil.getInstance().get(Arrays.asList(new String[] { "RuleDefinition", "Rule_ActionsMap" }), crit);	//NO I18N

            if(ruleDefDO.containsTable("RuleDefinition")){

                if(mode.equals("activate")){

                    // Sets ISDEACTIVATED on the loaded RuleDefinition data; the object is written
                    // by the update call below.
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
            // Writes the changed flag back with a single update call, with no explicit transaction
            // here.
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
 * Applies the 20 action values in form order, so a later value of the same kind overwrites an
 * earlier one in the same row, then fills in the parents of a chosen item or subcategory.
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
    checkParentCategory(ruleWosRow);
    logger.log(Level.FINE,"  getRuleRows " + " :::: ruleWosRow: " + ruleWosRow + " ruleNegateRow : " + ruleNegateRow + " ruleScriptRow : " + ruleScriptRow);
}

//check the selected item or subcategory's parents to make sure correct configuration
private void checkParentCategory(Row row) throws Exception {
	// An item takes precedence over a subcategory. The item's entry from popupItemDefinition is
	// split on ">>": piece 1 names the subcategory and piece 2 the category, so
	// "Laser>>Printers>>Hardware" sets category Hardware and subcategory Printers, replacing any
	// chosen in the action rows. An id missing from the lookup throws, which fails the save.
	Long category = (Long) row.get("CATEGORYID");    	
	Long subcategory = (Long) row.get("SUBCATEGORYID");
	Long item = (Long) row.get("ITEMID");

	if (item != null) {
		Hashtable itemCategoryHash = WorkOrderUtil.getInstance().popupItemDefinition();				
		if(itemCategoryHash.containsKey(item)) {
			String itemStr = (String)itemCategoryHash
					.get(item);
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
		// For a subcategory, the text after the last '>' of its entry is the category name, so an
		// entry ending in ">Hardware" gives Hardware; the subcategory itself is kept.
		Hashtable subcategoryHash = WorkOrderUtil.getInstance().popupSubCategoryDefinition();
		if(subcategoryHash.containsKey(subcategory)) {
			String subcategoryStr = (String)subcategoryHash.get(subcategory);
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
 * Parses one action value of the form code,value: "13,4" sets STATUSID to 4 and "15,8" sets
 * TECHNICIANID to 8. Null, empty, "null" or a value with no comma sets nothing; a non-numeric code
 * or id throws NumberFormatException, which fails the save. Codes not listed below are ignored.
 */
private void setRuleValuesInRow(Row ruleWosRow, Row ruleNegateRow, Row ruleScriptRow, String actionValue) {
    logger.log(Level.FINE,"  setRuleValuesInRow " + " :::: ruleWosRow : " + ruleWosRow + " ruleNegateRow : " + ruleNegateRow + " ruleScriptRow : " + ruleScriptRow);
    Vector vec = new Vector();
    int prop = -1;

    if(actionValue != null && !actionValue.equals("") && !actionValue.equals("null")) { 
    	logger.log(Level.FINE, " inside if ");
        vec = strUtil.makeVector(actionValue, ",");
        logger.log(Level.FINE," vec {0}", vec);
        if(vec.size() > 1) {
        	// The first token is the action code and is removed, leaving the value tokens in vec.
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
                    // The value is taken from the first occurrence of the first token after the
                    // code prefix up to the end of actionValue, e.g. "58,a,b" gives "a,b".
                    int valueIndex = actionValue.indexOf((String)vec.get(0), actionValue.indexOf(",") + 1);
                    
                    if(valueIndex >= 0 && valueIndex < actionValue.length() && !"".equals(vec.get(0))) {
                    	value = actionValue.substring(valueIndex);
                    }
                    if (!"".equals(value))
                    	ruleNegateRow.set("COMMENTS",value);
                    break;
                case 55:
                    ruleWosRow.set("SERVICEID", new Long((String)vec.get(0)));
                    break;
                // Script command: same remainder rule as case 58, so "59,run.sh a,b" stores
                // "run.sh a,b" in COMMAND; an empty first token stores nothing.
                case 59:
					value = "";
                    valueIndex = actionValue.indexOf((String)vec.get(0), actionValue.indexOf(",") + 1);
                    if(valueIndex >= 0 && valueIndex < actionValue.length() && !"".equals(vec.get(0))) {                    	
                    	value = actionValue.substring(valueIndex);
                    }
                    if (!"".equals(value))
                    	ruleScriptRow.set("COMMAND",value);
                    break;
                // Billing values: 500 stores the first token as a long and 501 stores the first
                // token as text, so a contract name is cut at its first comma.
                case 500:
                    ruleWosRow.set("MARKASNONBILLABLE", Long.parseLong((String)vec.get(0)));
                    break;
                case 501:
                    ruleWosRow.set("BILLINGCONTRACT", (String)vec.get(0));
                    break;
                default:
                    break;
            }
        } 
    }
logger.log(Level.FINE,"  setRuleValuesInRow " + " :::: ruleWosRow : " + ruleWosRow + " ruleNegateRow : " + ruleNegateRow + " ruleScriptRow : " + ruleScriptRow);
}
    
    /**
     * Lists PRE rules of one module for the ordering page. Ids map to names in a TreeMap sorted by
     * CompareImpl and are exposed as ruleArrayList when the map is non-empty; any exception
     * becomes a list failure message instead of being rethrown.
     */
    private void getRuleOrderedView(HttpServletRequest request) throws Exception {
        try {
            SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(null);
            String siteIDStr = request.getParameter("siteID");
            Criteria criteria = null;
            String module="Request";
            String fromModule=request.getParameter("from");
            // The site comes from the siteID parameter or, failing that, the attribute; an absent
            // site means no site filter at all.
            if(siteIDStr == null){
                siteIDStr= (String) request.getAttribute("siteID");
            }
            request.setAttribute("siteID", siteIDStr);
            if(siteIDStr != null) {
                Long siteID = null;
                if(!"null".equals(siteIDStr)) {
                    siteID = new Long(siteIDStr);
                }
                // The text "null" gives a criteria on a null SITEID, which lists the rules without
                // a site.
                criteria = new Criteria(Column.getColumn("RuleDefinition","SITEID" ),siteID ,QueryConstants.EQUAL);
            }
            if("SCatalog".equals(fromModule))
                module="ServiceRequest";
            // Only rules of the chosen module and of TYPE PRE are listed; the module is
            // ServiceRequest when from is SCatalog, else Request.
            Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, Boolean.FALSE);
            criteria = criteria == null ? moduleCriteria : criteria.and(moduleCriteria);
            criteria = criteria.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "PRE", QueryConstants.EQUAL, Boolean.FALSE));
            sqiRule.setCriteria(criteria);
            DataObject ruleDO = rUtil.get(sqiRule);
            logger.log(Level.FINE, " ruleDO-----> {0}",ruleDO);
            Iterator it1 = ruleDO.getRows("RuleDefinition");
            TreeMap hash = new TreeMap<>(new CompareImpl());
            while (it1.hasNext()) {
                Row row = (Row) it1.next();
                String ruleID = ((Long) row.get("RULEID")).toString();
                String ruleName = (String) row.get("RULENAME");
                hash.put(ruleID, ruleName);
            }
            logger.log(Level.FINE, " hash {0}", hash);
            if (hash.size() >0) {
                HdServiceDeskUtil.getAsArrayListTM(hash, request, "ruleArrayList");
            }
        } catch (Exception e) {
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
            logger.log(Level.SEVERE, "Exception while trying to change the rule's order.", e);
        }
    }

    /**
     * Resets the per-load criteria state before a rule is read: the value vectors become new empty
     * vectors, the text values null, logicalOper false and the operators listed here -1.
     */
    private void intializeValues() {
        userVec = new Vector();
        deptVec = new Vector();
        ciVec = new Vector();
        priorityVec = new Vector();
        urgencyVec = new Vector();
        impactVec = new Vector();
        requestTypeVec = new Vector();
        categoryVec = new Vector();
        subcategoryVec = new Vector();
        itemcategoryVec = new Vector();
        levelVec = new Vector();
        modeVec = new Vector();
        statusVec = new Vector();
        accountVec = new Vector();
        siteVec = new Vector();
        serviceVec = new Vector();
        vipVec=new Vector();
        queueVec = new Vector();
        emailValue = null;
        toValue = null;
        ccValue = null;
        titleValue = null;
        descValue = null;
        logicalOper = false;
        char1Value = new Vector();
        char2Value = new Vector();
        char3Value = new Vector();
        char4Value = new Vector();
        char5Value = new Vector();
        char6Value = new Vector();
        char7Value = new Vector();
        char8Value = new Vector();
        char9Value = new Vector();
        char10Value = new Vector();
        char11Value = new Vector();
        char12Value = new Vector();
        char13Value = new Vector();
        char14Value = new Vector();
        char15Value = new Vector();
        char16Value = new Vector();
        char17Value = new Vector();
        char18Value = new Vector();
        char19Value = new Vector();
        char20Value = new Vector();
        char21Value = new Vector();
        char22Value = new Vector();
        char23Value = new Vector();
        char24Value = new Vector();
        long1Value=new Vector();
        long2Value=new Vector();
        long3Value=new Vector();
        long4Value=new Vector();
        long5Value=new Vector();
        long6Value=new Vector();
        long7Value=new Vector();
        long8Value=new Vector();
        double1Value=new Vector();
        double2Value=new Vector();
        double3Value=new Vector();
        double4Value=new Vector();
        double5Value=new Vector();
        double6Value=new Vector();
        double7Value=new Vector();
        double8Value=new Vector();
        udfValue=new Vector();
        udfName=new Vector();
        userOper = -1;
        accountOper = -1;
        siteOper = -1;
        deptOper = -1;
        wsOper = -1;
        priorityOper = -1;
        urgencyOper = -1;
        impactOper = -1;
        requestTypeOper = -1;
        levelOper = -1;
        categoryOper = -1;
        modeOper = -1;
        emailOper = -1;
        toOper = -1;
        ccOper = -1;
        titleOper = -1;
        descOper = -1;
        serviceOper = -1;
        queueOper = -1;
        isVipOper=-1;
        char1Oper = -1;
        char2Oper = -1;
        char3Oper = -1;
        char4Oper = -1;
        char5Oper = -1;
        char6Oper = -1;
        char7Oper = -1;
        char8Oper = -1;
        char9Oper = -1;
        char10Oper = -1;
        char11Oper = -1;
        char12Oper = -1;
        char13Oper = -1;
        char14Oper = -1;
        char15Oper = -1;
        char16Oper = -1;
        char17Oper = -1;
        char18Oper = -1;
        char19Oper = -1;
        char20Oper = -1;
        char21Oper = -1;
        char22Oper = -1;
        char23Oper = -1;
        char24Oper = -1;
        long1Oper=-1;
        long2Oper=-1;
        long3Oper=-1;
        long4Oper=-1;
        long5Oper=-1;
        long6Oper=-1;
        long7Oper=-1;
        long8Oper=-1;
        double1Oper=-1;
        double2Oper=-1;
        double3Oper=-1;
        double4Oper=-1;
        double5Oper=-1;
        double6Oper=-1;
        double7Oper=-1;
        double8Oper=-1;
				udfVecOper=-1;
    }

    
    /**
     * Puts the rule id and its stored name on the request, then fills the form through
     * setBRFormValuesImpl and returns its result.
     */
    private boolean setBusinessRuleDefFormValues(Long ruleID,BusinessRuleDefForm f,HttpServletRequest request) throws Exception{
        request.setAttribute("ruleID", ruleID);
        Criteria ruleCriteria = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL);
        String ruleName = (String) DBUtilities.getInstance().getResultObject("RuleDefinition", ruleCriteria, "RULENAME");
        request.setAttribute("ruleName", ruleName);
	return setBRFormValuesImpl(ruleID, f, request);
    }  

    /**
     * Loads the business rule with the given id and fills the form with its criteria and actions.
     * Returns false when the rule could not be loaded.
     */
    private boolean setBRFormValuesImpl(Long ruleID,BusinessRuleDefForm f,HttpServletRequest request)throws Exception{
        logger.log(Level.FINE," Inside setBusinessRuleDefFormValues ");
        // Criteria state from an earlier load on this instance is cleared first, since
        // getCriteriaContents only appends to it.
        intializeValues();
        try{
            // The rule query is widened with joins to the definition tables, so the action names
            // shown below can be read from ruleDO.
            SelectQueryImpl sqiRule=createRuleSQWithStates(ruleID);
            logger.log(Level.FINE,"QUERY = {0}",RelationalAPI.getInstance().getSelectSQL(sqiRule));
            DataObject ruleDO=rUtil.get(sqiRule);
            logger.log(Level.FINE,"  ruleDO-----> {0}",ruleDO);
            if(ruleDO.containsTable("RuleDefinition")){
                Row ruleRow=ruleDO.getFirstRow("RuleDefinition");
                String ruleName=(String)ruleRow.get("RULENAME");
                Long siteId=(Long)ruleRow.get("SITEID");
                f.setRuleName(ruleName);
                f.setRuleID(ruleID.toString());
                f.setIsDeactive((Boolean)ruleRow.get("ISDEACTIVATED"));
                f.setContinueToNextBR((Boolean)ruleRow.get("ISCASCADE"));
                f.setOverrideWOValues((Boolean)ruleRow.get("OVERRIDEVALUES"));
                f.setWhenToExec(((Integer)ruleRow.get("WHENTOEXEC")).toString());
                f.setTimeToExec(((Integer)ruleRow.get("TIMETOEXECUTE")).toString());
                f.setNotifyByEmail((Boolean)ruleRow.get("NOTIFYBYEMAIL"));
                f.setNotifyBySMS((Boolean)ruleRow.get("NOTIFYBYSMS"));
                if(siteId!=null){
                    f.setSiteId(siteId.toString());
                }
                else{
                    // A rule without a site is marked with the text "null", which the update path
                    // treats as no site.
                    f.setSiteId("null");
                }
                request.setAttribute("whenToExec",((Integer)ruleRow.get("WHENTOEXEC")).toString());
                request.setAttribute("timeToExec",((Integer)ruleRow.get("TIMETOEXECUTE")).toString());
                if(ruleDO.containsTable("Rule_SelectQuery")){
                    // A rule without a Rule_SelectQuery row shows no criteria rows and leaves
                    // andor unset.
                    Long queryID=(Long)ruleDO.getFirstValue("Rule_SelectQuery","QUERYID");
                    logger.log(Level.FINE," queryID {0}",queryID);
                    SelectQuery sq=QueryUtil.getSelectQuery(queryID);
                    Criteria queryCriteria=sq.getCriteria();
                    logger.log(Level.FINE," queryCriteria-----> {0}",queryCriteria);
                    if(queryCriteria!=null){
                        // Fills the criteria fields from the stored criteria tree; the root
                        // operator then sets andor to off for OR and on otherwise, which
                        // getBRCriteriaAndActions uses to join the shown rows.
                        getCriteriaContents(queryCriteria);
                        String logicalOper1=queryCriteria.getOperator();
                        logger.log(Level.INFO,"logicalOper:::in saving:::::{0}",logicalOper1);
                        if(logicalOper1!=null && logicalOper1.trim().equals("OR")){
                            request.setAttribute("andor","off");
                        }
                        else{
                            request.setAttribute("andor","on");
                        }
                        // criteria rows are numbered from 1 in the order they are shown
                        int rowCount=1;
                        // Criteria are shown in this fixed order, each present one taking the next
                        // row number: requester, department, queue, CI, priority, urgency, impact,
                        // request type, category, subcategory, item, level, mode, status, sender,
                        // To, service, VIP, Cc, title, description, site, then UDFs. Rows past 20
                        // are dropped by setRowValues.
                        if(userVec.size()>0){
                            getCriteriaDisplayValues(userVec,6,rowCount++,f,request);
                        }
                        if(deptVec.size()>0){
                            Object[] checkArray=null;
                            String deptTemp=null;
                            String deptDispTemp=null;
                            // A department IN list arrives as an Object[]: its names are joined, a
                            // second vector element is appended and "-3" becomes the none text for
                            // display, so [HR, IT] plus "-3" gives HR,IT,-3 stored and HR,IT and
                            // the none text shown. Otherwise the vector's toString is stripped of
                            // its brackets and a "-3" element is replaced by the none text.
                            if(deptVec.get(0) instanceof Object[]){
                                checkArray=(Object[])deptVec.get(0);
                                for(int j=0;j<checkArray.length;j++){
                                    if(deptTemp==null){
                                        deptTemp=checkArray[j].toString();
                                    }
                                    else{
                                        deptTemp=deptTemp+","+checkArray[j].toString();
                                    }
                                }
                                if(deptVec.size()>1){
                                    deptTemp=deptTemp+","+deptVec.get(1).toString();
                                }
                                deptDispTemp=deptTemp.replaceAll("-3",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.none"));
                            }
                            else{
                                deptTemp=deptVec.toString();
                                deptTemp=deptTemp.substring(deptTemp.indexOf("[")+1,deptTemp.lastIndexOf("]"));
                                if(deptVec.contains(noneNumericEqStr)){
                                    deptVec.remove(noneNumericEqStr);
                                    deptVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.none"));
                                }
                                deptDispTemp=deptVec.toString();
                                deptDispTemp=deptDispTemp.substring(deptDispTemp.indexOf("[")+1,deptDispTemp.lastIndexOf("]"));
                            }
                            // Code 7 marks the department row; getAsRemoved gives the stored
                            // values without '*' markers and getAsOrVal the quoted display list.
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept"),"7,"+getAsRemoved(deptTemp),getAsOrVal(deptDispTemp),deptOper,f,request);
                        }
                        if(queueVec.size()>0){
                            getCriteriaDisplayValues(queueVec,14,rowCount++,f,request);
                        }
                        if(ciVec.size()>0){
                            getCriteriaDisplayValues(ciVec,8,rowCount++,f,request);
                        }
                        if(priorityVec.size()>0){
                            getCriteriaDisplayValues(priorityVec,9,rowCount++,f,request);
                        }
                        if(urgencyVec.size()>0){
                            getCriteriaDisplayValues(urgencyVec,51,rowCount++,f,request);
                        }
                        if(impactVec.size()>0){
                            getCriteriaDisplayValues(impactVec,52,rowCount++,f,request);
                        }
                        if(requestTypeVec.size()>0){
                            getCriteriaDisplayValues(requestTypeVec,53,rowCount++,f,request);
                        }
                        if(categoryVec.size()>0){
                            getCriteriaDisplayValues(categoryVec,10,rowCount++,f,request);
                        }
                        if(subcategoryVec.size()>0){
                            getCriteriaDisplayValues(subcategoryVec,49,rowCount++,f,request);
                        }
                        if(itemcategoryVec.size()>0){
                            getCriteriaDisplayValues(itemcategoryVec,50,rowCount++,f,request);
                        }
                        if(levelVec.size()>0){
                            getCriteriaDisplayValues(levelVec,11,rowCount++,f,request);
                        }
                        if(modeVec.size()>0){
                            getCriteriaDisplayValues(modeVec,12,rowCount++,f,request);
                        }
                        if(statusVec.size()>0){
                            getCriteriaDisplayValues(statusVec,13,rowCount++,f,request);
                        }
                        // Text criteria use codes 1 to 5 for sender, To, Cc, title and
                        // description; their display text keeps '*' markers so setRowValues can
                        // tell contains, begins-with and ends-with apart.
                        if(emailValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.sender"),"1,"+getAsRemoved(emailValue),getAsOrVal(emailValue),emailOper,f,request);
                        }
                        if(toValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.to"),"2,"+getAsRemoved(toValue),getAsOrVal(toValue),toOper,f,request);
                        }
                        if(serviceVec.size()>0){
                            getCriteriaDisplayValues(serviceVec,55,rowCount++,f,request);
                        }
                        if(vipVec.size()>0){
                            getCriteriaDisplayValues(vipVec,57,rowCount++,f,request);
                        }
                        logger.log(Level.FINE,"  toOper {0}",Integer.valueOf(toOper));
                        logger.log(Level.FINE,"  toValue {0}",toValue);
                        logger.log(Level.FINE,"  ccOper {0}",Integer.valueOf(ccOper));
                        logger.log(Level.FINE,"  ccValue {0}",ccValue);
                        if(ccValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.cc"),"3,"+getAsRemoved(ccValue),getAsOrVal(ccValue),ccOper,f,request);
                        }
                        if(titleValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.title"),"4,"+getAsRemoved(titleValue),getAsOrVal(titleValue),titleOper,f,request);
                        }
                        if(descValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.desc"),"5,"+getAsRemoved(descValue),getAsOrVal(descValue),descOper,f,request);
                        }
                        if(siteVec.size()>0){
                            getCriteriaDisplayValues(siteVec,54,rowCount++,f,request);
                        }
                        if(udfValue.size()>0){
                            // Code 0 sends the UDF criteria to getCriteriaDisplayValues, which
                            // writes one row per UDF name from rowCount on; as the last block, the
                            // single increment here affects no later row.
                            getCriteriaDisplayValues(udfValue,0,rowCount++,f,request);
                        }
                    }
                }
                // action rows are numbered from 1 in the order they are shown
                int rowActionCount=1;
                // Actions are shown in a fixed order: negate, script, then the Rule_WOStates
                // fields and, under an MSP licence, billing. Each text is paired with a code,value
                // string in the format setRuleValuesInRow parses on save, such as "58," followed
                // by the comments.
                if(ruleDO.containsTable("Rule_NegateAction")){
                    Row ruleWOS=ruleDO.getFirstRow("Rule_NegateAction");
                    String negateComments=(String)ruleWOS.get("COMMENTS");
                    if(negateComments!=null){
                        setRowActionValues(rowActionCount++,"58,"+negateComments,new StringBuilder().append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.negate")).append(" - ").append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.action.negate.message")).append(" :").append(" \"").append(negateComments).append("\"").toString(),f,request);
                    }
                }
                if(ruleDO.containsTable("Rule_ExternalAction")){
                    Row ruleWOS=ruleDO.getFirstRow("Rule_ExternalAction");
                    String scriptCommand=(String)ruleWOS.get("COMMAND");
                    if(scriptCommand!=null){
                        setRowActionValues(rowActionCount++,"59,"+scriptCommand,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.executescript")+" \""+scriptCommand+"\"",f,request);
                    }
                }
                if(ruleDO.containsTable("Rule_WOStates")){
                    Row ruleWOS=ruleDO.getFirstRow("Rule_WOStates");
                    Long statusID=(Long)ruleWOS.get("STATUSID");
                    if(statusID!=null){
                        // Names come from the first row of each joined definition table in ruleDO,
                        // added by createRuleSQWithStates.
                        String statusName=(String)ruleDO.getFirstValue("StatusDefinition","STATUSNAME");
                        setRowActionValues(rowActionCount++,"13,"+statusID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.status")+" \""+statusName+"\"",f,request);
                    }
                    Long categoryID=(Long)ruleWOS.get("CATEGORYID");
                    if(categoryID!=null){
                        String categoryName=(String)ruleDO.getFirstValue("CategoryDefinition","CATEGORYNAME");
                        setRowActionValues(rowActionCount++,"10,"+categoryID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.category")+" \""+categoryName+"\"",f,request);
                    }
                    Long subcategoryID=(Long)ruleWOS.get("SUBCATEGORYID");
                    if(subcategoryID!=null){
                        String categoryName=(String)ruleDO.getFirstValue("SubCategoryDefinition","NAME");
                        setRowActionValues(rowActionCount++,"49,"+subcategoryID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.subcategory")+" \""+categoryName+"\"",f,request);
                    }
                    Long itemcategoryID=(Long)ruleWOS.get("ITEMID");
                    if(itemcategoryID!=null){
                        String categoryName=(String)ruleDO.getFirstValue("ItemDefinition","NAME");
                        setRowActionValues(rowActionCount++,"50,"+itemcategoryID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.item")+" \""+categoryName+"\"",f,request);
                    }
                    Long priorityID=(Long)ruleWOS.get("PRIORITYID");
                    if(priorityID!=null){
                        String priorityName=(String)ruleDO.getFirstValue("PriorityDefinition","PRIORITYNAME");
                        setRowActionValues(rowActionCount++,"9,"+priorityID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.priority")+" \""+priorityName+"\"",f,request);
                    }
                    Long urgencyID=(Long)ruleWOS.get("URGENCYID");
                    if(urgencyID!=null){
                        String urgencyName=(String)ruleDO.getFirstValue("UrgencyDefinition","NAME");
                        setRowActionValues(rowActionCount++,"51,"+urgencyID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.urgency")+" \""+urgencyName+"\"",f,request);
                    }
                    Long impactID=(Long)ruleWOS.get("IMPACTID");
                    if(impactID!=null){
                        String impactName=(String)ruleDO.getFirstValue("ImpactDefinition","NAME");
                        setRowActionValues(rowActionCount++,"52,"+impactID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.impact")+" \""+impactName+"\"",f,request);
                    }
                    Long requestTypeID=(Long)ruleWOS.get("REQUESTTYPEID");
                    if(requestTypeID!=null){
                        String requestTypeName=(String)ruleDO.getFirstValue("RequestTypeDefinition","NAME");
                        setRowActionValues(rowActionCount++,"53,"+requestTypeID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.requesttype")+" \""+requestTypeName+"\"",f,request);
                    }
                    Long levelID=(Long)ruleWOS.get("LEVELID");
                    if(levelID!=null){
                        String levelName=(String)ruleDO.getFirstValue("LevelDefinition","LEVELNAME");
                        setRowActionValues(rowActionCount++,"11,"+levelID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.level")+" \""+levelName+"\"",f,request);
                    }
                    Long queueID=(Long)ruleWOS.get("QUEUEID");
                    if(queueID!=null){
                        String queueName=(String)ruleDO.getFirstValue("QueueDefinition","QUEUENAME");
                        setRowActionValues(rowActionCount++,"14,"+queueID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.queue")+" \""+queueName+"\"",f,request);
                    }
                    Long techID=(Long)ruleWOS.get("TECHNICIANID");
                    if(techID!=null){
                        String techName=(String)ruleDO.getFirstValue("AaaUser","FIRST_NAME");
                        setRowActionValues(rowActionCount++,"15,"+techID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.technician")+" \""+techName+"\"",f,request);
                    }
                    Long serviceID=(Long)ruleWOS.get("SERVICEID");
                    if(serviceID!=null){
                        String serviceName=(String)ruleDO.getFirstValue("ServiceDefinition","NAME");
                        setRowActionValues(rowActionCount++,"55,"+serviceID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.itservice")+" \""+serviceName+"\"",f,request);
                    }
                    Long templateID=(Long)ruleWOS.get("TEMPLATEID");
                    if(templateID!=null){
                        String templateName=(String)ruleDO.getFirstValue("RequestTemplate_List","TEMPLATENAME");
                        setRowActionValues(rowActionCount++,"56,"+templateID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.template")+" \""+templateName+"\"",f,request);
                    }
                    ServiceDeskUtil.getInstance();
                    // Billing actions are shown under an MSP licence only; a mark value other than
                    // BILLABLE or NONBILLABLE is shown with the text null.
                    if(ServiceDeskUtil.isMSPLicense()){
                        Long markAsId=(Long)ruleWOS.get("MARKASNONBILLABLE");
                        if(markAsId!=null){
                            String markAsString=null;
                            if(markAsId.equals(MSPBillingUtilStub.BILLABLE)){
                                markAsString=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.billable");
                            }
                            else if(markAsId.equals(MSPBillingUtilStub.NONBILLABLE)){
                                markAsString=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.nonbillable");
                            }
                            setRowActionValues(rowActionCount++,String.valueOf(500)+","+markAsId.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.mark.action")+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.action.as")+" \""+markAsString+"\"",f,request);
                        }
                        String contractName=(String)ruleWOS.get("BILLINGCONTRACT");
                        if(contractName!=null){
                            setRowActionValues(rowActionCount++,String.valueOf(501)+","+contractName,ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.contract.associate.contract")+" \""+contractName+"\"",f,request);
                        }
                    }
                }
                if(ruleDO.containsTable("Rule_WOFields")){
                    ruleDO.getFirstRow("Rule_WOFields");
                }
                // The description is filled last; true tells execute to show the detail view.
                String comments=(String)ruleRow.get("COMMENTS");
                f.setDescription(comments);
                return true;
            }
            // Reached when the rule row is missing: a failure message is added and false returned;
            // an exception during loading ends the same way with the stack trace logged.
            String msg=MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
            logger.log(Level.SEVERE,msg);
            HdServiceDeskUtil.addFailureMessage(request,msg,false);
        }
        catch(Exception e){
            String message=MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
            logger.log(Level.SEVERE,message,e);
            HdServiceDeskUtil.addFailureMessage(request,message,true);
        }
        return false;
    }
    
    /**
     * Blanks the rule fields, both notification blocks and the 20 criteria and action value and
     * name fields; the site becomes "-1" rather than null, and the template links are reset to the
     * defaults.
     */
    private void setFormValuesNull(BusinessRuleDefForm f,HttpServletRequest request)
    {
        f.setRuleID(null);
        f.setRuleName(null);
        f.setRuleType(null);
        f.setSiteId("-1");
        f.setDescription(null);
        f.setIsDeactive(null);
        f.setContinueToNextBR(null);
        f.setOverrideWOValues(null);
        //Notify by email
        f.setNotifyByEmail(null);
        f.setEmailToTechListIds(null);
        f.setEmailToTechListNames(null);
        f.setEmailSubj(null);
        f.setEmailDesc(null);
        //Notify by sms
        f.setNotifyBySMS(null);
        f.setSmsToTechListIds(null);
        f.setSmsToTechListNames(null);
        f.setSmsSubj(null);
        f.setSmsDesc(null);
        //Rule values
        f.setRowVal1(null);
        f.setRowVal2(null);
        f.setRowVal3(null);
        f.setRowVal4(null);
        f.setRowVal5(null);
        f.setRowVal6(null);
        f.setRowVal7(null);
        f.setRowVal8(null);
        f.setRowVal9(null);
        f.setRowVal10(null);
        f.setRowVal11(null);
        f.setRowVal12(null);
        f.setRowVal13(null);
        f.setRowVal14(null);
        f.setRowVal15(null);
        f.setRowVal16(null);
        f.setRowVal17(null);
        f.setRowVal18(null);
        f.setRowVal19(null);
        f.setRowVal20(null);
        
        f.setRowName1(null);
        f.setRowName2(null);
        f.setRowName3(null);
        f.setRowName4(null);
        f.setRowName5(null);
        f.setRowName6(null);
        f.setRowName7(null);
        f.setRowName8(null);
        f.setRowName9(null);
        f.setRowName10(null);
        f.setRowName11(null);
        f.setRowName12(null);
        f.setRowName13(null);
        f.setRowName14(null);
        f.setRowName15(null);
        f.setRowName16(null);
        f.setRowName17(null);
        f.setRowName18(null);
        f.setRowName19(null);
        f.setRowName20(null);
        //Rule Action values
        f.setRowActionVal1(null);
        f.setRowActionVal2(null);
        f.setRowActionVal3(null);
        f.setRowActionVal4(null);
        f.setRowActionVal5(null);
        f.setRowActionVal6(null);
        f.setRowActionVal7(null);
        f.setRowActionVal8(null);
        f.setRowActionVal9(null);
        f.setRowActionVal10(null);
        f.setRowActionVal11(null);
        f.setRowActionVal12(null);
        f.setRowActionVal13(null);
        f.setRowActionVal14(null);
        f.setRowActionVal15(null);
        f.setRowActionVal16(null);
        f.setRowActionVal17(null);
        f.setRowActionVal18(null);
        f.setRowActionVal19(null);
        f.setRowActionVal20(null);
        f.setRowActionName1(null);
        f.setRowActionName2(null);
        f.setRowActionName3(null);
        f.setRowActionName4(null);
        f.setRowActionName5(null);
        f.setRowActionName6(null);
        f.setRowActionName7(null);
        f.setRowActionName8(null);
        f.setRowActionName9(null);
        f.setRowActionName10(null);
        f.setRowActionName11(null);
        f.setRowActionName12(null);
        f.setRowActionName13(null);
        f.setRowActionName14(null);
        f.setRowActionName15(null);
        f.setRowActionName16(null);
        f.setRowActionName17(null);
        f.setRowActionName18(null);
        f.setRowActionName19(null);
        f.setRowActionName20(null);
        
        setNotificationLinks(request);
    }
    
    /**
     * Walks a criteria tree depth first. A leaf, with no left or right part, is recorded by column
     * name into the matching vector and operator, or appended to the comma-joined text for sender,
     * title and description. For (PRIORITYID = 2) AND (CATEGORYID IN 5,6) the left leaf adds 2 to
     * priorityVec, then the right leaf adds the array [5,6] as one element of categoryVec.
     */
    private void getCriteriaContents(Criteria custom_view_criteria) throws Exception {
        Criteria right_criteria = custom_view_criteria.getRightCriteria();
        Criteria left_criteria = custom_view_criteria.getLeftCriteria();
        int comparator = -1;
        if ((left_criteria == null) && (right_criteria == null)) {
            String name = custom_view_criteria.getColumn().getColumnName();
            Object value = custom_view_criteria.getValue();
            logger.log(Level.FINE, "getCriteriaContents >> name :{0}  value : {1}", new Object[]{name, value});
            String tempValue = null;
            Object[] tempArray = null;
            // An IN value arrives as an Object[]; it is kept as one vector element, and its joined
            // text, such as "a,b", is what the text fields receive.
            if (value instanceof Object[]) {
                tempArray = (Object[]) value;
                for (int i = 0; i < tempArray.length; i++) {
                    if (tempValue == null) {
                        tempValue = tempArray[i].toString();
                    } else {
                        tempValue = tempValue + "," + tempArray[i].toString();
                    }
                }
            } else if (value != null) {
                tempValue = value.toString();
            }
            // Missing or "None" values are stored as the numeric none marker
            if ((value == null) || ("null".equals(value)) || (this.noneValue.equals(value))) {
                value = this.noneNumericEqStr;
            }
            logger.log(Level.FINE, "getCriteriaContents >> name :{0}  modified value : {1}", new Object[]{name, value});
            if (name.equals("REQUESTERID")) {
                this.userOper = custom_view_criteria.getComparator();
                this.userVec.add(value);
            } else if (name.equals("DEPTNAME")) {
                this.deptOper = custom_view_criteria.getComparator();
                this.deptVec.add(value);
            } else if (name.equals("QUEUEID")) {
                this.queueOper = custom_view_criteria.getComparator();
                this.queueVec.add(value);
            } else if (name.equals("CIID")) {
                // CI criteria record their comparator in wsOper.
                this.wsOper = custom_view_criteria.getComparator();
                this.ciVec.add(value);
            } else if (name.equals("PRIORITYID")) {
                this.priorityOper = custom_view_criteria.getComparator();
                this.priorityVec.add(value);
            } else if (name.equals("URGENCYID")) {
                this.urgencyOper = custom_view_criteria.getComparator();
                this.urgencyVec.add(value);
            } else if (name.equals("IMPACTID")) {
                this.impactOper = custom_view_criteria.getComparator();
                this.impactVec.add(value);
            } else if (name.equals("REQUESTTYPEID")) {
                this.requestTypeOper = custom_view_criteria.getComparator();
                this.requestTypeVec.add(value);
            } else if (name.equals("LEVELID")) {
                this.levelOper = custom_view_criteria.getComparator();
                this.levelVec.add(value);
            } else if (name.equals("CATEGORYID")) {
                this.categoryOper = custom_view_criteria.getComparator();
                this.categoryVec.add(value);
            } else if (name.equals("SUBCATEGORYID")) {
                this.subcategoryOper = custom_view_criteria.getComparator();
                this.subcategoryVec.add(value);
            } else if (name.equals("ITEMID")) {
                this.itemcategoryOper = custom_view_criteria.getComparator();
                this.itemcategoryVec.add(value);
            } else if (name.equals("MODEID")) {
                this.modeOper = custom_view_criteria.getComparator();
                this.modeVec.add(value);
            } else if (name.equals("STATUSID")) {
                this.statusOper = custom_view_criteria.getComparator();
                this.statusVec.add(value);
            } else if (name.equals("EMAILID")) {
                this.emailOper = custom_view_criteria.getComparator();
                // Several leaves on the same text column are joined with commas, so two TITLE
                // leaves "*net*" and "*web*" give "*net*,*web*".
                if (this.emailValue == null) {
                    this.emailValue = tempValue;
                } else {
                    this.emailValue = this.emailValue + "," + tempValue;
                }
            } else if (name.equals("TITLE")) {
                this.titleOper = custom_view_criteria.getComparator();
                if (this.titleValue == null) {
                    this.titleValue = tempValue;
                } else {
                    this.titleValue = this.titleValue + "," + tempValue;
                }
            } else if (name.equals("FULLDESCRIPTION")) {
                this.descOper = custom_view_criteria.getComparator();
                if (this.descValue == null) {
                    this.descValue = tempValue;
                } else {
                    this.descValue = this.descValue + "," + tempValue;
                }
            } else if (name.equals("SERVICEID")) {
                this.serviceOper = custom_view_criteria.getComparator();
                this.serviceVec.add(value);
            } else if (name.equals("ISVIPUSER")) {
                this.isVipOper = custom_view_criteria.getComparator();
                this.vipVec.add(value);
            } else if (name.startsWith("UDF_")) {
                Vector udfVec = new Vector();
                this.udfVecOper = custom_view_criteria.getComparator();
                logger.log(Level.INFO, "udf operator: {0} ", this.udfVecOper);
                this.udfValue.add(value);
                udfVec.add(value);
                if (this.udfName.contains(name)) {
                    udfVec = (Vector) this.udfMap1.get(name);
                    udfVec.add(value);
                } else {
                    this.udfName.add(name);
                    this.udfMap.put(name, this.udfVecOper);
                }
                this.udfMap1.put(name, udfVec);
            }
            // SITEID is tested apart from the chain above; it matches none of the earlier names,
            // so it is recorded here alone.
            if (name.equals("SITEID")) {
                this.siteOper = custom_view_criteria.getComparator();
                this.siteVec.add(value);
            }
            comparator = custom_view_criteria.getComparator();
        } else if (left_criteria != null) {
            // A node with a left part recurses into it first; a node with only a right part skips
            // this step.
            getCriteriaContents(left_criteria);
        }
        // Recipient criteria are stored as a pair: RECIPIENT_EMAIL on the left and TO_CC_BCC on
        // the right with value TO or CC. Neither leaf matches a leaf branch above, so this pair
        // check is what records the address into toValue or ccValue.
        if ((left_criteria != null) && (right_criteria != null)) {
            Column left_column = left_criteria.getColumn();
            Column right_column = right_criteria.getColumn();
            logger.log(Level.FINE, "  left_criteria {0}", left_criteria);
            logger.log(Level.FINE, "  right_criteria {0}", right_criteria);
            logger.log(Level.FINE, "  left_column {0}", left_column);
            logger.log(Level.FINE, "  right_column {0}", right_column);
            if ((left_column != null) && (right_column != null)) {
                String left_name = left_column.getColumnName();
                String left_value = null;
                if (left_criteria.getValue() != null) {
                    left_value = left_criteria.getValue().toString();
                }
                String right_name = right_column.getColumnName();
                String right_value = null;
                if (right_criteria.getValue() != null) {
                    right_value = right_criteria.getValue().toString();
                }
                logger.log(Level.FINE, "  left_name {0}", left_name);
                logger.log(Level.FINE, "  left_value {0}", left_value);
                logger.log(Level.FINE, "  right_name {0}", right_name);
                logger.log(Level.FINE, "  right_value {0}", right_value);
                String tValue = null;
                Object[] tArray = null;
                if (left_criteria.getValue() instanceof Object[]) {
                    tArray = (Object[]) left_criteria.getValue();
                    for (int i = 0; i < tArray.length; i++) {
                        if (tValue == null) {
                            tValue = tArray[i].toString();
                        } else {
                            tValue = tValue + "," + tArray[i].toString();
                        }
                    }
                } else {
                    tValue = left_value;
                }
                if ((left_name.equals("RECIPIENT_EMAIL")) && (right_name.equals("TO_CC_BCC")) && (right_value.equals("TO"))) {
                    this.toOper = left_criteria.getComparator();
                    if (this.toValue == null) {
                        this.toValue = tValue;
                    } else {
                        this.toValue += "," + tValue;
                    }
                    logger.log(Level.FINE, "  toOper ::: {0}", this.toOper);
                    logger.log(Level.FINE, "  toValue ::: {0}", this.toValue);
                } else if ((left_name.equals("RECIPIENT_EMAIL")) && (right_name.equals("TO_CC_BCC")) && (right_value.equals("CC"))) {
                    this.ccOper = left_criteria.getComparator();
                    if (this.ccValue == null) {
                        this.ccValue = tValue;
                    } else {
                        this.ccValue += "," + tValue;
                    }
                    logger.log(Level.FINE, "  ccOper ::: {0}", this.ccOper);
                    logger.log(Level.FINE, "  ccValue ::: {0}", this.ccValue);
                }
            }
            // The left part's comparator feeds the AND check below.
            comparator = left_criteria.getComparator();
        }
        if (right_criteria != null) {
            // logicalOper becomes true at the first AND whose right part is not a TO_CC_BCC leaf
            // and whose left comparator is neither 3 nor 1; later joins are not examined.
            if ((!this.logicalOper) && ((right_criteria.getColumn() == null) || (!right_criteria.getColumn().getColumnName().equals("TO_CC_BCC"))) && (comparator != 3) && (comparator != 1)) {
                String logical_operator = custom_view_criteria.getOperator();
                if (logical_operator.trim().equals("AND")) {
                    this.logicalOper = true;
                }
            }
            // The right part is walked last, so leaves are met left to right.
            getCriteriaContents(right_criteria);
        }
    }
    
    /**
     * Base work-order query for rule criteria: WorkOrder is joined to its states, description,
     * queue, department and requester (SDUser, AaaUser) by inner joins, and to UDF fields,
     * recipients and CI links by left joins, with contact tables hung off the requester. Rows
     * appear only for work orders that have a row in each inner-joined table.
     */
    public SelectQueryImpl createSelectQuery() throws Exception {
        logger.log(Level.FINE, "INSIDE - 3");
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol31 = {"WORKORDERID"};
        String[] joinCol32 = {"WORKORDERID"};
        Join join3 = new Join("WorkOrder", "WorkOrderStates", joinCol31, joinCol32, Join.INNER_JOIN);
        sqi.addJoin(join3);
        
        String[] joinCol110 = {"WORKORDERID"};
        String[] joinCol120 = {"WORKORDERID"};
        Join join130 = new Join("WorkOrder", "WorkOrderToDescription", joinCol110, joinCol120, Join.INNER_JOIN);
        sqi.addJoin(join130);
        
        String[] joinCol71 = {"WORKORDERID"};
        String[] joinCol72 = {"WORKORDERID"};
        Join join7 = new Join("WorkOrder", "WorkOrder_Fields", joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join7);
        
        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrder_Recipients", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        
        //SDUser table
        String[] joinCol21 = {"REQUESTERID"};
        String[] joinCol22 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol21, joinCol22, Join.INNER_JOIN);
        sqi.addJoin(join2);
        
        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USER_ID"};
        Join join4 = new Join("SDUser", "AaaUser", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);
        
        String[] joinCol51 = {"USER_ID"};
        String[] joinCol52 = {"USER_ID"};
        Join join5 = new Join("AaaUser", "AaaUserContactInfo", joinCol51, joinCol52, Join.LEFT_JOIN);
        sqi.addJoin(join5);
        
        String[] joinCol61 = {"CONTACTINFO_ID"};
        String[] joinCol62 = {"CONTACTINFO_ID"};
        Join join6 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol61, joinCol62, Join.INNER_JOIN);
        sqi.addJoin(join6);
        
        String[] joinCol81 = {"DEPTID"};
        String[] joinCol82 = {"DEPTID"};
        Join join8 = new Join("WorkOrder", "DepartmentDefinition", joinCol81, joinCol82, Join.INNER_JOIN);
        sqi.addJoin(join8);
        
        String[] joinCol91 = {"WORKORDERID"};
        String[] joinCol92 = {"WORKORDERID"};
        Join join9 = new Join("WorkOrder", "WorkOrder_Queue", joinCol91, joinCol92, Join.INNER_JOIN);
        sqi.addJoin(join9);
        
        // Join WorkOrder and WorkOrderToCI
        String[] woci1 = {"WORKORDERID"};
        String[] woci2 = {"WORKORDERID"};
        Join join10 = new Join("WorkOrder", "WorkOrderToCI", woci1, woci2, Join.LEFT_JOIN);
        sqi.addJoin(join10);
        
        
        // Columns of WorkOrderToDescription, WorkOrder_Fields and WorkOrder_Queue are joined but
        // not selected.
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
     
        sqi.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
        logger.log(Level.FINE, "SURANDAI - {0}", sqi);
        return sqi;
    }

	/**
	 * Combines the 20 criteria rows in form order through SDRuleFilterUtil.getRuleCriteria, each
	 * call given the criteria built so far; andor equal to "and" passes isAnd true, any other
	 * value false. The result becomes the criteria of the base work-order query.
	 */
	private SelectQueryImpl getRuleSelectQuery(BusinessRuleDefForm f) throws Exception
	{
		logger.log(Level.FINE,"INSIDE - 2");
		Criteria queryCriteria = null;
		String comp = f.getAndor();
		boolean isAnd = false;
		if( comp != null && comp.equals("and"))
			isAnd = true;
		
		String val1 = f.getRowVal1();
		String val2 = f.getRowVal2();
		String val3 = f.getRowVal3();
		String val4 = f.getRowVal4();
		String val5 = f.getRowVal5();
		String val6 = f.getRowVal6();
		String val7 = f.getRowVal7();
		String val8 = f.getRowVal8();
		String val9 = f.getRowVal9();
		String val10 = f.getRowVal10();
		String val11 = f.getRowVal11();
		String val12 = f.getRowVal12();
		String val13 = f.getRowVal13();
		String val14 = f.getRowVal14();
		String val15 = f.getRowVal15();
		String val16 = f.getRowVal16();
		String val17 = f.getRowVal17();
		String val18 = f.getRowVal18();
		String val19 = f.getRowVal19();
		String val20 = f.getRowVal20();
		
		String condVal1 = f.getRowCondVal1();
		String condVal2 = f.getRowCondVal2();
		String condVal3 = f.getRowCondVal3();
		String condVal4 = f.getRowCondVal4();
		String condVal5 = f.getRowCondVal5();
		String condVal6 = f.getRowCondVal6();
		String condVal7 = f.getRowCondVal7();
		String condVal8 = f.getRowCondVal8();
		String condVal9 = f.getRowCondVal9();
		String condVal10 = f.getRowCondVal10();
		String condVal11 = f.getRowCondVal11();
		String condVal12 = f.getRowCondVal12();
		String condVal13 = f.getRowCondVal13();
		String condVal14 = f.getRowCondVal14();
		String condVal15 = f.getRowCondVal15();
		String condVal16 = f.getRowCondVal16();
		String condVal17 = f.getRowCondVal17();
		String condVal18 = f.getRowCondVal18();
		String condVal19 = f.getRowCondVal19();
		String condVal20 = f.getRowCondVal20();
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val1,queryCriteria,isAnd,condVal1,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val2,queryCriteria,isAnd,condVal2,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val3,queryCriteria,isAnd,condVal3,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
                
	  	queryCriteria = SDRuleFilterUtil.getRuleCriteria(val4,queryCriteria,isAnd,condVal4,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val5,queryCriteria,isAnd,condVal5,"request");
                logger.log(Level.FINE,"Error begins here");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val6,queryCriteria,isAnd,condVal6,"request");
                logger.log(Level.FINE,"Error ends here");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val7,queryCriteria,isAnd,condVal7,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val8,queryCriteria,isAnd,condVal8,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val9,queryCriteria,isAnd,condVal9,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val10,queryCriteria,isAnd,condVal10,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val11,queryCriteria,isAnd,condVal11,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val12,queryCriteria,isAnd,condVal12,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val13,queryCriteria,isAnd,condVal13,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val14,queryCriteria,isAnd,condVal14,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val15,queryCriteria,isAnd,condVal15,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val16,queryCriteria,isAnd,condVal16,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val17,queryCriteria,isAnd,condVal17,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val18,queryCriteria,isAnd,condVal18,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val19,queryCriteria,isAnd,condVal19,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val20,queryCriteria,isAnd,condVal20,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);	
		
		SelectQueryImpl sqi = createSelectQuery();
		sqi.setCriteria(queryCriteria);
		logger.log(Level.FINE,"constructed query = {0}",RelationalAPI.getInstance().getSelectSQL(sqi));
		logger.log(Level.FINE,"  sqi getRuleSelectQuery ::::: {0}",sqi);
	
		return sqi;
	}
	
	
	/**
	 * Stores one action row's code,value string and display text; &#39; in the text becomes an
	 * apostrophe and row numbers outside 1 to 20 are ignored.
	 */
	private void setRowActionValues(int rowActionCount, String val, String text, BusinessRuleDefForm f, HttpServletRequest request)
	{
		text=text.replaceAll("&#39;","'");
		switch(rowActionCount)
		{
			case 1:
				f.setRowActionName1(text);
				f.setRowActionVal1(val);
				break;
			case 2:
				f.setRowActionName2(text);
				f.setRowActionVal2(val);
				break;
			case 3:
				f.setRowActionName3(text);
				f.setRowActionVal3(val);
				break;
			case 4:
				f.setRowActionName4(text);
				f.setRowActionVal4(val);
				break;
			case 5:
				f.setRowActionName5(text);
				f.setRowActionVal5(val);
				break;
			case 6:
				f.setRowActionName6(text);
				f.setRowActionVal6(val);
				break;
			case 7:
				f.setRowActionName7(text);
				f.setRowActionVal7(val);
				break;
			case 8:
				f.setRowActionName8(text);
				f.setRowActionVal8(val);
				break;
			case 9:
				f.setRowActionName9(text);
				f.setRowActionVal9(val);
				break;
			case 10:
				f.setRowActionName10(text);
				f.setRowActionVal10(val);
				break;
			case 11:
				f.setRowActionName11(text);
				f.setRowActionVal11(val);
				break;
			case 12:
				f.setRowActionName12(text);
				f.setRowActionVal12(val);
				break;
			case 13:
				f.setRowActionName13(text);
				f.setRowActionVal13(val);
				break;
			case 14:
				f.setRowActionName14(text);
				f.setRowActionVal14(val);
				break;
			case 15:
				f.setRowActionName15(text);
				f.setRowActionVal15(val);
				break;
			case 16:
				f.setRowActionName16(text);
				f.setRowActionVal16(val);
				break;
			case 17:
				f.setRowActionName17(text);
				f.setRowActionVal17(val);
				break;
			case 18:
				f.setRowActionName18(text);
				f.setRowActionVal18(val);
				break;
			case 19:
				f.setRowActionName19(text);
				f.setRowActionVal19(val);
				break;
			case 20:
				f.setRowActionName20(text);
				f.setRowActionVal20(val);
				break;
		
		}
	}


	/**
	 * Derives the shown condition from '*' markers in names and the comparator oper. Two markers:
	 * oper 2 gives condVal 1 contains and oper 3 gives 2 does not contain, both with markers
	 * stripped; 0 or 8 gives 3 is, 1 or 9 gives 4 is not. With oper 2, a single trailing marker
	 * gives 5 begins with and a single leading one 6 ends with. Without markers, 0 or 8 gives is
	 * and 1 or 9 is not; other cases leave condVal null.
	 */
	private void setRowValues(int row,String criteriaName, String values, String names,int oper, BusinessRuleDefForm f,HttpServletRequest request) throws Exception
	{
		String condVal = null;
		String condName = null;
          											
		// To find out whether '*' exists or not.
       		   
               		int firstPerInd = names.indexOf("*");
               		int lastPerInd = names.lastIndexOf("*");
               		int valLength = names.length();
								
               		logger.log(Level.FINE,"  firstPerInd {0}",firstPerInd);
					logger.log(Level.FINE,"  lastPerInd {0}",lastPerInd);
					logger.log(Level.FINE,"  valLength {0}",valLength);
					logger.log(Level.FINE,"  names {0}",names);
					logger.log(Level.FINE,"  values {0}",values);
								
					// For names *"net"* from getAsOrVal and oper 2, the markers sit at both ends,
					// so condVal is 1 and names becomes "net" with its quotes kept.
					if(firstPerInd != -1 && lastPerInd != -1 && firstPerInd != lastPerInd)
					{
						if(oper == 2)
						{
							condVal = "1";  
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains"); // contains
							names = names.substring(firstPerInd+1,lastPerInd);
						}
						else if(oper == 3)
						{
							condVal = "2";
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain"); // does not contain
							names = names.substring(firstPerInd+1,lastPerInd);
						}
						else if(oper == 0 || oper == 8)
						{
							condVal = "3";
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is"); // is
						}
						else if(oper == 1 || oper == 9)
						{
							condVal = "4";
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot");				
						}

					}
					else if(firstPerInd == valLength - 1 && oper == 2 && ( firstPerInd == lastPerInd) )  // ends with :-- "xxxxxxxx*"
					{
						condVal = "5";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins"); // begins with
						names = names.substring(0,firstPerInd);
					}
					else if(firstPerInd == 0 && oper == 2 && ( firstPerInd == lastPerInd) )  // begin with :-- "*xxxxxxx"
					{
						condVal = "6";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends"); // ends with
						names = names.substring(1,valLength);
					}
					else if(oper == 0 || oper == 8)
					{
						condVal = "3";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is"); // is
					}
					else if(oper == 1 || oper == 9)
					{
						condVal = "4";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot");
					}

								logger.log(Level.FINE,"  values {0}",values);
		
					logger.log(Level.FINE,"  *********************************************************************************** ");
					logger.log(Level.FINE,"  *********************************************************************************** ");
					logger.log(Level.FINE,"  firstPerInd {0}",firstPerInd);
					logger.log(Level.FINE,"  lastPerInd {0}",lastPerInd);
					logger.log(Level.FINE,"  valLength {0}",valLength);
					logger.log(Level.FINE,"  condVal {0}",condVal);
					logger.log(Level.FINE,"  condName {0}",condName);
					logger.log(Level.FINE,"  criteriaName {0}",criteriaName);
					logger.log(Level.FINE,"  criteriaName {0}",criteriaName);
					
					// The criterion label is prefixed, giving, for example, the priority label
					// followed by the is text; when no case matched, the label is followed by the
					// word null.
					condName=criteriaName+" "+condName;
					condName=condName.replaceAll("&#39;","'");
					
					logger.log(Level.FINE,"  condName {0}",condName);
					logger.log(Level.FINE,"  values {0}",values);
					logger.log(Level.FINE,"  names {0}",names);
					logger.log(Level.FINE,"  oper {0}",oper);
					logger.log(Level.FINE,"  *********************************************************************************** ");
					logger.log(Level.FINE,"  *********************************************************************************** ");
					
		logger.log(Level.FINE,"row {0}",row);
           
		// Row numbers above 20 match no case and are dropped.
		switch(row)
		{
			case 1:
			
				f.setRowVal1(values);
				f.setRowName1(names);
				f.setRowCond1(condName);
				f.setRowCondVal1(condVal);
				break;
			case 2:
		
				f.setRowVal2(values);
				f.setRowName2(names);
				f.setRowCond2(condName);
				f.setRowCondVal2(condVal);
				break;
			case 3:
			
				f.setRowVal3(values);
				f.setRowName3(names);
				f.setRowCond3(condName);
				f.setRowCondVal3(condVal);
				break;
			case 4:
			
				f.setRowVal4(values);
				f.setRowName4(names);
				f.setRowCond4(condName);
				f.setRowCondVal4(condVal);
				break;
			case 5:
			
				f.setRowVal5(values);
				f.setRowName5(names);
				f.setRowCond5(condName);
				f.setRowCondVal5(condVal);
				break;
			case 6:
		
				f.setRowVal6(values);
				f.setRowName6(names);
				f.setRowCond6(condName);
				f.setRowCondVal6(condVal);
				break;
			case 7:
		
				f.setRowVal7(values);
				f.setRowName7(names);
				f.setRowCond7(condName);
				f.setRowCondVal7(condVal);
				break;
			case 8:
		
				f.setRowVal8(values);
				f.setRowName8(names);
				f.setRowCond8(condName);
				f.setRowCondVal8(condVal);
				break;
			case 9:
		
				f.setRowVal9(values);
				f.setRowName9(names);
				f.setRowCond9(condName);
				f.setRowCondVal9(condVal);
				break;
			case 10:
			
				f.setRowVal10(values);
				f.setRowName10(names);
				f.setRowCond10(condName);
				f.setRowCondVal10(condVal);
				break;
			case 11:
			
				f.setRowVal11(values);
				f.setRowName11(names);
				f.setRowCond11(condName);
				f.setRowCondVal11(condVal);
				break;
			case 12:
	
				f.setRowVal12(values);
				f.setRowName12(names);
				f.setRowCond12(condName);
				f.setRowCondVal12(condVal);
				break;
			case 13:

				f.setRowVal13(values);
				f.setRowName13(names);
				f.setRowCond13(condName);
				f.setRowCondVal13(condVal);
				break;
			case 14:
         
				f.setRowVal14(values);
				f.setRowName14(names);
				f.setRowCond14(condName);
				f.setRowCondVal14(condVal);
				break;
			case 15:
		
				f.setRowVal15(values);
				f.setRowName15(names);
				f.setRowCond15(condName);
				f.setRowCondVal15(condVal);
				break;
			case 16:

                                f.setRowVal16(values);
                                f.setRowName16(names);
                                f.setRowCond16(condName);
                                f.setRowCondVal16(condVal);
                                break;
                        case 17:

                                f.setRowVal17(values);
                                f.setRowName17(names);
                                f.setRowCond17(condName);
                                f.setRowCondVal17(condVal);
                                break;
                        case 18:

                                f.setRowVal18(values);
                                f.setRowName18(names);
                                f.setRowCond18(condName);
                                f.setRowCondVal18(condVal);
                                break;
                        case 19:

                                f.setRowVal19(values);
                                f.setRowName19(names);
                                f.setRowCond19(condName);
                                f.setRowCondVal19(condVal);
                                break;
                        case 20:

                                f.setRowVal20(values);
                                f.setRowName20(names);
                                f.setRowCond20(condName);
                                f.setRowCondVal20(condVal);
                                break;

		}
		
	}


	/**
	 * Default form: values are split on every comma.
	 */
	private String getAsOrVal(String str)
	{
		return getAsOrVal(str, false);
	}

	/**
	 * Builds the quoted display list from a comma list, putting the '*' markers of the first value
	 * around the whole list: "*net*,*web*" gives *"net" or "web"*, and "net*" gives "net"*. The
	 * first value's marker pattern decides for all values.
	 */
	private String getAsOrVal(String str, boolean isCommaToBeModified)
	{
		logger.log(Level.FINE," str {0}",str);
		String val = null;
		String valStr = null;
		if(str != null)
		{
			Vector vec = new Vector();
			if(!isCommaToBeModified)
			{
			vec = strUtil.makeVector(str,",");
        	}
			else
			{
				// For UDF values with commas, splits only on single commas with their following
				// spaces and turns doubled commas back into one: "a,,b , c" gives a,b and c.
				String[] tempVal = str.split("(?<!,),(?!,) *");
				for(String tempVal1 : tempVal)
				{
					if(tempVal1 != null)
					{
						tempVal1 = tempVal1.trim();
						tempVal1 = tempVal1.replaceAll(",,",",");
						vec.addElement(tempVal1);
					}
				}
			}
				// valStr is the first raw value before stripping, used below to decide which
				// markers to put back.
				valStr = (String)vec.get(0);
				vec = replaceLocalVec(vec,"*","");
				for(int i=0;i<vec.size();i++)
				{
					if(val == null)
					{
						val = "\"" + (String)vec.get(i);
					}
					else
					{
						val = val + "\" or \"" + (String)vec.get(i);
					}
				}
			val = val+"\"";
		}

		int firstPerInd = valStr.indexOf("*");
		int lastPerInd = valStr.lastIndexOf("*");
		int valLength = valStr.length();

		// Two markers wrap the list, a single trailing marker is appended and a single leading
		// marker is prepended.
		if(firstPerInd != -1 && lastPerInd != -1 && firstPerInd != lastPerInd)
		{
			val = "*" + val + "*";
		}
		else if(firstPerInd == valLength - 1 && ( firstPerInd == lastPerInd) )
		{
			val = val + "*";
		}
		else if(firstPerInd == 0 && ( firstPerInd == lastPerInd) )
		{
			val = "*" + val ;
		}
		logger.log(Level.FINE," val {0}",val);
		logger.log(Level.FINE," valStr {0}",valStr);

		return val;
	}

	/**
	 * Splits on commas, strips each value's outer '*' markers and rejoins with commas:
	 * "*net*,*web*" gives net,web, and null stays null.
	 */
	private String getAsRemoved(String str) {
		logger.log(Level.FINE," str {0}", str);
		String val = null;
		if(str != null){
			Vector vec = strUtil.makeVector(str, ",");
			vec =replaceLocalVec(vec,"*","");
			for(int i=0; i< vec.size();i++){
				if(val == null){
					val = (String)vec.get(i);
				}else{
					val = val + "," + (String)vec.get(i);
				}
			}
		}
		logger.log(Level.FINE," val {0}", val);
		return val;
	}

	// Strips a leading and a trailing '*' from the value.
	private String replaceLocal(String values, String old, String newV){
		// Only the first and last characters are examined, so inner markers stay: "*net*" gives
		// net, "a*b*" gives a*b and "*" gives an empty string. newV, empty in every call in this
		// class, takes the place of a removed marker.
		int valLength = values.length();
		logger.log(Level.FINE," values {0}", values);
		if(values.length() !=0){
			if(values.indexOf("*") == 0){
				String temp1 = values.substring(values.indexOf("*")+1,valLength);
				values =  newV + temp1;
				valLength = values.length();
			}

			if(valLength > 0 && values.indexOf("*") == valLength - 1){
				String temp1 = values.substring(0,valLength - 1);
				values =  newV + temp1;
				valLength = values.length();
			}else if(values.indexOf("*") != valLength - 1 && values.lastIndexOf("*") == valLength - 1){
				String temp1 = values.substring(0,values.lastIndexOf("*"));
				values = temp1 + newV;
				valLength = values.length();

			}

		}
		logger.log(Level.FINE," values {0}", values);
		return values;
	}

	/**
	 * Returns a new flat vector: each Object[] element is expanded into its members, and every
	 * member is cast to String and stripped, so [[a*, b], *c] gives [a, b, c]. A member that is
	 * not a String throws ClassCastException.
	 */
	private Vector replaceLocalVec(Vector vec, String old, String newV){
		Vector newVec = new Vector();
		for(int i=0;i< vec.size();i++){

			Object[] tempArray = null;
			if(vec.get(i) instanceof Object[]){
				tempArray = (Object[])vec.get(i);
				for(int j=0;j< tempArray.length;j++){
					newVec.add(replaceLocal((String)tempArray[j],old,newV));
				}
			}else{
				newVec.add(replaceLocal((String)vec.get(i),old,newV));
			}
		}
		return newVec;
	}

		/**
		 * Deletes one rule by id in its own transaction and returns the localised success or
		 * failure text that execute compares against. The rule is read first for the audit text;
		 * for a rule without a site, the configurations of sites referring to its name are deleted
		 * after the commit.
		 */
		private String deleteRule(HttpServletRequest request ,String  ruleID,String userName) throws Exception{
			String message = null;
			StringBuffer delBuf = new StringBuffer();
			logger.log(Level.INFO," Delete Business Rule");
			try{
				SelectQueryImpl sqiRule =  RequestActionExecutionUtil.getInstance().createRuleSelectQuery(new Long(ruleID));
				DataObject ruleDO =rUtil.get(sqiRule);
				logger.log(Level.FINE,"  ruleDO {0}", ruleDO);
				if (ruleDO.containsTable("RuleDefinition")){
					String rname = (String)ruleDO.getFirstValue("RuleDefinition","RULENAME");
					String comm = (String)ruleDO.getFirstValue("RuleDefinition","COMMENTS");
					logger.log(Level.INFO, "Trying to delete Business Rule by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
					delBuf.append("User:").append(userName).append(" deleted the Business Rule\n");
					delBuf.append("RuleName:").append(rname).append(",Description:").append(comm).append(",RuleID:").append(ruleID).append("\n");//No I18N
				}
				ResourcesUtil.getInstance().getUserTransaction().begin();
				rUtil.delete(new Criteria(Column.getColumn("RuleDefinition","RULEID"),ruleID,QueryConstants.EQUAL));
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// The site check uses the rule data read before the deletion.
				if(ruleDO.getFirstValue("RuleDefinition","SITEID") == null){
					Criteria crit = new Criteria(Column.getColumn("RuleDefinition","RULENAME"), ruleDO.getFirstValue("RuleDefinition","RULENAME"), QueryConstants.EQUAL);
					AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit,"BusinessRules");
				}
				HdServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.success");
				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule", delBuf.toString(), "", 2, 3);
			}catch(DataAccessException dae){
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete Rule.");
				logger.log(Level.SEVERE," Excpetion while trying to delete Rule.",dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				// ER_ROW_IS_REFERENCED maps to the referenced message and other error codes to the
				// default delete failure message.
				sdUtil.handleException(dae.getErrorCode(), request, ht);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.failure");
			}catch(Exception e){
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete Rule.");
				String message1 = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")) ;
				logger.log(Level.SEVERE, message1, e);
				HdServiceDeskUtil.addFailureMessage(request,message1, true);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.failure");

				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule", "Exception while deleting the Business Rule :" + ruleID , e.toString(), 1, 3);
			}
			return message;
		}

		/**
		 * Writes criteria rows for one criterion code: the code picks the label, the definition
		 * table whose name column is looked up for the stored ids, and the operator field. Code 57
		 * turns a Boolean[] into yes and no texts; code 0, or any unlisted code, takes udfVecOper,
		 * and code 0 then writes one row per UDF name.
		 */
		private  void getCriteriaDisplayValues(Vector vec,int criteria,int rowCount,BusinessRuleDefForm f,HttpServletRequest request) throws Exception{

			Vector valueVec = new Vector();
			String criteriaName = null;
			int oper = -1;
			switch (criteria){
				case 6 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname");
					// Requester ids are shown by first name from AaaUser.
					valueVec = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",vec);
					oper = userOper;
					break;
				case 7 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept");
					// Departments are stored by name, so the name column serves as both key and
					// shown value.
					valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition",null,"DEPTNAME","DEPTNAME",vec);
					oper = deptOper;
					break;
				case 8 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.ciname");
					valueVec = DBUtilities.getInstance().getResultVector("CI",null,"CIID","CINAME",vec);
					oper = wsOper;
					break;
				case 9 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority");
					valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition",null,"PRIORITYID","PRIORITYNAME",vec);
					oper = priorityOper;
					break;
				case 10 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category");
					valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition",null,"CATEGORYID","CATEGORYNAME",vec);
					oper = categoryOper;
					break;
				case 11 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level");
					valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition",null,"LEVELID","LEVELNAME",vec);
					oper = levelOper;
					break;
				case 12 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.mode");
					valueVec = DBUtilities.getInstance().getResultVector("ModeDefinition",null,"MODEID","MODENAME",vec);
					oper = modeOper;
					break;
				case 13 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requeststatus");
					valueVec = DBUtilities.getInstance().getResultVector("StatusDefinition",null,"STATUSID","STATUSNAME",vec);
					oper = statusOper;
					break;
				case 14 :
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue");
					valueVec = DBUtilities.getInstance().getResultVector("QueueDefinition",null,"QUEUEID","QUEUENAME",vec);
					oper = queueOper;
					break;
				case 49:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
					valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition",null,"SUBCATEGORYID","NAME",vec);
					oper = subcategoryOper;
					break;
				case 50:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
					valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition",null,"ITEMID","NAME",vec);
					oper = itemcategoryOper;
					break;
				case 51:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.itil.common.urgency");
					valueVec = DBUtilities.getInstance().getResultVector("UrgencyDefinition",null,"URGENCYID","NAME",vec);
					oper = urgencyOper;
					break;
				case 52:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.problem.impact");
					valueVec = DBUtilities.getInstance().getResultVector("ImpactDefinition",null,"IMPACTID","NAME",vec);
					oper = impactOper;
					break;
				case 53:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.requesttype");
					valueVec = DBUtilities.getInstance().getResultVector("RequestTypeDefinition",null,"REQUESTTYPEID","NAME",vec);
					oper = requestTypeOper;
					break;
				case 54:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site");
					valueVec = DBUtilities.getInstance().getResultVector("SDOrganization",null,"ORG_ID","NAME",vec);
					oper = siteOper;
					break;
				case 55:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.serviceaffected");
					valueVec = DBUtilities.getInstance().getResultVector("ServiceDefinition",null,"SERVICEID","NAME",vec);
					oper = serviceOper;
					break;
				case 57:
					criteriaName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.vipuser");
					// VIP values arrive as one Boolean[] element; each entry becomes the localised
					// yes or no text.
					Boolean[] eachVal = (Boolean[]) vec.get(0);
					for (int i = 0; i < eachVal.length; i++) {
						Boolean val = eachVal[i];
						if (val.equals(Boolean.TRUE)) {
							valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.yes"));
						} else {
							valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.no"));
						}
					}
					oper = isVipOper;
					break;
				default :
					oper = udfVecOper;
					break;
			}
			// Loop for UDF Values
			if(criteria == 0){
				// For each UDF name in first-seen order, its operator and values come from udfMap
				// and udfMap1 and its label from the alias at the same position as the column name
				// in udfVec. Single or multi line text and pick list values lose their '*' markers
				// in the stored value only, so the display keeps them for setRowValues; each name
				// takes the next row number.
				valueVec = vec;
				isCommaToBeHandled = false;
				logger.log(Level.FINE," criteria {0}",criteria);
				if(udfVec == null || udfVec.isEmpty()){
					udfVec = (Vector) request.getAttribute("UDFVector");
				}
				Vector aliasVec = (Vector) udfVec.get(1);
				Vector selValueVec = (Vector) udfVec.get(8);
				Vector udfTypeVec     = (Vector)udfVec.get(3);
				Vector udfSubTypeVec  = (Vector)udfVec.get(5);
				logger.log(Level.INFO,"udfName : {0} ",udfName);
				logger.log(Level.INFO,"udfMap : {0} ",udfMap);
				logger.log(Level.INFO,"udfMap1 : {0} ",udfMap1);
				logger.log(Level.INFO,"udfValue : {0}",udfValue);

				for (int i =0; i< udfName.size(); i++){
					String crit = (String)udfName.get(i);
					oper = (Integer)udfMap.get(crit);
					valueVec = (Vector)udfMap1.get(crit);
					vec = valueVec;
					for(int l=0; l< aliasVec.size(); l++){
						String tempStr = (String)selValueVec.get(l);
						if(tempStr.equals(crit)){
							criteriaName = (String)aliasVec.get(l);
							String udfType = (String)udfTypeVec.get(l);
							String udfSubType = (String)udfSubTypeVec.get(l);
							if((udfType.startsWith("UDF_CHAR") && (udfSubType.equals("Single Line") ||
								 udfSubType.equals("Multi Line"))) || udfSubType.equals("Pick List")){
								vec = replaceLocalVec(valueVec,"*","");
							}
						}
					}

					logger.log(Level.FINE," criteria {0}",criteria);
					logger.log(Level.FINE," vec {0}",vec);
					logger.log(Level.FINE," valueVec {0}",valueVec);
					// The stored value is the UDF column name, a comma and the values joined by
					// makeStringHandleComma.
					String nameStr = makeStringHandleComma(valueVec);
						logger.log(Level.FINE," nameStr 111 {0}",nameStr);
					logger.log(Level.FINE," nameStr 222 {0}",nameStr);
					String str = crit +","+ makeStringHandleComma(vec);
					setRowValues(rowCount++,criteriaName,str,getAsOrVal(nameStr, isCommaToBeHandled),oper,f,request);
				}
			}else{
				// A "-3" among the stored ids is shown as the localised none text at the end of
				// the names.
				if(vec.contains(noneNumericEqStr)){
					valueVec.remove(noneNumericEqStr);
					valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.none"));
				}
				logger.log(Level.FINE," criteria {0}",criteria);
				logger.log(Level.FINE," vec {0}",vec);
				logger.log(Level.FINE," valueVec {0}",valueVec);
				// Names are joined with a quote, the localised or word and a quote; the stored
				// value is the criterion code, a comma and the joined ids.
				String nameStr = strUtil.makeSeparatedString(valueVec,"\" " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or") + " \"");
				logger.log(Level.FINE," nameStr 111 {0}",nameStr);
				logger.log(Level.FINE," nameStr 222 {0}",nameStr);
				String str = criteria +","+ strUtil.makeString(vec);
				setRowValues(rowCount,criteriaName,str,nameStr,oper,f,request);
			}


		}
	/**
	 * Renders a filled form as an HTML summary: an edit link with the encoded rule name, the
	 * encoded description, the criteria rows joined by AND or, when andor is off, OR, and the
	 * action texts joined by commas. Rows are read by reflection and stop at the first null; texts
	 * over 100 characters are cut to 99 plus ....., so a 150-character name shows as 104
	 * characters.
	 */
	private String getBRCriteriaAndActions(Long ruleId, HttpServletRequest request, BusinessRuleDefForm brForm)throws Exception{
		brForm.getClass().getMethods();
		String andOr = (String)request.getAttribute("andor");
		String condition = "AND";
		StringUtil strUtil = StringUtil.getInstance();
		String fromModule = request.getParameter("from");
		if(andOr != null && andOr.equals("off"))
		{
			condition = "OR";
		}
		String ruleName = brForm.getRuleName();
		SDResourceBundle bnd = new SDResourceBundle(request);
                XSSEncoder xssEncoder = XSSEncoder.getInstance(); 
		StringBuffer ruleBuffer= new StringBuffer();
		// Service catalog rules, recognised by a from parameter, link to the ServiceBR task
		// instead.
		if(strUtil.EqualsNULL(fromModule)){
		ruleBuffer.append("<span><a href=\"/BusinessRuleDef.do?task=rule&mode=edit&id=").append(ruleId).append("\" class=\"buli_hdr\">").append(xssEncoder.encodeHTML(ruleName)).append("</a></span>");
		}else{
			ruleBuffer.append("<span><a href=\"/BusinessRuleDef.do?task=ServiceBR&from=SCatalog&mode=edit&id=").append(ruleId).append("\" class=\"buli_hdr\">").append(xssEncoder.encodeHTML(ruleName)).append("</a></span>");
			}
		String desc = brForm.getDescription();
		ruleBuffer.append("<div class=\"buli_des\">").append(xssEncoder.encodeHTML(desc)).append("</div>");

		ruleBuffer.append("<div class=\"buli_val \"><span class=\"buli_ahdr floatLeft\">");
		ruleBuffer.append(bnd.getString("sdp.admin.rule.addrule.criteria")).append(":").append("</span>");
		ruleBuffer.append("<span class=\"grey999\">");
		// At most 20 criteria rows are rendered, stopping at the first row with no condition text.
		for(int i=1;i<=20;i++){
			String rowName = "RowName"+i;
			String rowCondition = "RowCond"+i;
			String valueForRowCondition = getMethodValueForName(rowCondition,brForm);
			if(valueForRowCondition==null){
				break;
			}else{
				if(i>1)
					ruleBuffer.append(" <span class=\"pleft5 pright5 grey333\"> ").append(condition).append(" </span>");
				ruleBuffer.append("<span class=\"grey999\">");
				String valueForRow = getMethodValueForName(rowName,brForm);
				if(valueForRow.length()>100){
				valueForRow = valueForRow.substring(0,99);
				valueForRow = valueForRow + ".....";
				}


                                ruleBuffer.append(xssEncoder.encodeHTML(valueForRowCondition)).append(" ");
				ruleBuffer.append(xssEncoder.encodeHTML(valueForRow)).append("</span> ");
			}
		}
		
		ruleBuffer.append("</div>");
		
		ruleBuffer.append("<div class=\"buli_val floatLeft\"><span  class=\"buli_ahdr floatLeft\" >");
		ruleBuffer.append(bnd.getString("sdp.support.errorlog.listview.action")).append(":</span>");
		ruleBuffer.append("");
		for(int i=1;i<=20;i++){
			String rowActionname = "RowActionName"+i;
			String valueForRowAction = getMethodValueForName(rowActionname,brForm);
			if(valueForRowAction==null){
				break;
			}else{
				if(i>1)
					ruleBuffer.append(",");
				ruleBuffer.append("");
				if(valueForRowAction.length()>100){
					valueForRowAction = valueForRowAction.substring(0,99);
					valueForRowAction = valueForRowAction + ".....";
					}

			ruleBuffer.append(xssEncoder.encodeHTML(valueForRowAction));
			}
		}
		ruleBuffer.append("</div>");
		return ruleBuffer.toString();
	}
	/**
	 * Maps a field name to its getter by upper-casing the first letter, so "rowName3" or
	 * "RowName3" calls getRowName3(); a reflection failure is logged and gives null, as does a
	 * null value.
	 */
	private String getMethodValueForName(String fieldName,BusinessRuleDefForm brForm){
		Object obj = null;
		try
		{
			String firstChar = fieldName.substring(0,1);
			fieldName = fieldName.substring(1);
			fieldName = "get"+firstChar.toUpperCase()+fieldName;
			Class c = brForm.getClass();
			Class[] param = null;
			// A null parameter type array is treated by getMethod as no parameters, and a null
			// argument array by invoke as no arguments.
			Method method = c.getMethod(fieldName,param);
			Object[] temp = null;
			obj = method.invoke(brForm,temp);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching value for the field : " + fieldName , e);
		}
		if(obj!=null){
			return obj.toString();
		}
		else{
			return null;
		}
	}
	/**
	 * Returns a map from each rule id to its HTML summary. Each id is loaded into a new form
	 * through setBRFormValuesImpl, which reuses this action's criteria fields, then rendered; a
	 * rule that fails to load is still rendered from its form, with a failure message on the
	 * request. List entries must be Long.
	 */
	public synchronized HashMap getRuleInfo(ArrayList ruleIds ,HttpServletRequest request) throws Exception{
		HashMap ruleIdHash = new HashMap();
				BusinessRuleDefForm brForm;
				try {
					udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
					request.setAttribute("UDFVector", udfVec);
				} catch (Exception e) {
					logger.log(Level.SEVERE," Excpetion while trying to show the Business Rule Page.", e);
				}
			        for(int i=0;i<ruleIds.size();i++){
				  brForm = new BusinessRuleDefForm();
					Long ruleId = (Long)ruleIds.get(i);
					setBRFormValuesImpl(ruleId,brForm,request);
					String brCriteriaAndActions = getBRCriteriaAndActions(ruleId,request,brForm);
					ruleIdHash.put(ruleId,brCriteriaAndActions);
				}
		
		return ruleIdHash;
	}
	/*
	* Joins the values of the vector with commas. Once a value contains a comma, its commas are doubled
	* and " , " is used as the separator, so that such values are not split apart later.
	*/
	public String makeStringHandleComma(Vector v) {
		// For ["a", "b"] the result is a,b. For ["x,y", "z"] the first value becomes x,,y and sets
		// the flag, giving x,,y , z; the final split on single commas keeps x,,y whole. The flag
		// is an instance field not cleared here, so a comma seen in an earlier call also makes
		// this call use " , ". An Object[] element is joined the same way into one value.
		String Str = "";
		String el = "";
		Object[] elemArray=null;
		for(int i=0;i<v.size();i++){
			if(v.elementAt(i) instanceof Object[]) {
				elemArray = (Object[]) v.elementAt(i);
				el = "";
				for(int j=0;j<elemArray.length;j++){					
					if(el.equals(""))
								{
									if(elemArray[j].toString().contains(",")){
										isCommaToBeHandled = true;
										el = elemArray[j].toString().replaceAll(",", ",,");
									}
									else{
										el = elemArray[j].toString();
									}
								}else
								{	
			                                                if(elemArray[j].toString().contains(",")){
			                                                        isCommaToBeHandled = true;
			                                                        el = el + " , " + elemArray[j].toString().replaceAll(",", ",,");
			                                                }else if(isCommaToBeHandled){ 
			                                                		el = el + " , " +elemArray[j];
			                                                }else{
							             		el  = el +"," + elemArray[j] ;
			                                                }        
						        }
			    }
			}
			else{
				if(v.elementAt(i).toString().contains(",")){
					isCommaToBeHandled = true;
					el = v.elementAt(i).toString().replaceAll(",", ",,");
				}else{
				el = v.elementAt(i).toString();
				}
			}
			if(el!=null)
			{
				el = el.trim();
				if(i==v.size() -1)
				{
					Str = Str + el  ;
				}else if(isCommaToBeHandled){ 
					Str = Str + el + " , ";
				}else{
					Str = Str + el +",";
				}
			}
		}
		// Re-splits on single commas only, trims each piece and rejoins with " , ", then drops the
		// trailing separator.
		if(isCommaToBeHandled){
			String[] newString  = Str.split("(?<!,),(?!,) *");
			Str = "";
			for(String s : newString){
				s = s.trim();
				Str = Str + s + " , ";
			}
			Str = Str.substring(0, Str.lastIndexOf(" , "));
		}
		return Str;
	}
	/**
	 * Extends the rule query with left joins from the Rule_WOStates action row to each definition
	 * table it references, and from HelpDeskCrew to AaaUser for the technician name, selecting all
	 * their columns; left joins keep the rule when an action field is empty.
	 */
	private SelectQueryImpl createRuleSQWithStates(Long ruleID) throws Exception
	{
		SelectQueryImpl sqi = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(ruleID);
			String[] joinCol51 = {"STATUSID"};
			String[] joinCol52 = {"STATUSID"};
			Join join5 = new Join("Rule_WOStates", "StatusDefinition", joinCol51, joinCol52, Join.LEFT_JOIN);
			sqi.addJoin(join5);

			String[] joinCol61 = {"PRIORITYID"};
			String[] joinCol62 = {"PRIORITYID"};
			Join join6 = new Join("Rule_WOStates", "PriorityDefinition", joinCol61, joinCol62, Join.LEFT_JOIN);
			sqi.addJoin(join6);

			String[] joinCol71 = {"CATEGORYID"};
			String[] joinCol72 = {"CATEGORYID"};
			Join join7 = new Join("Rule_WOStates", "CategoryDefinition", joinCol71, joinCol72, Join.LEFT_JOIN);
			sqi.addJoin(join7);
                    
    		String[] joinCol71a = {"SUBCATEGORYID"};
			String[] joinCol72b = {"SUBCATEGORYID"};
			Join join7a = new Join("Rule_WOStates", "SubCategoryDefinition", joinCol71a, joinCol72b, Join.LEFT_JOIN);
			sqi.addJoin(join7a);            
			String[] joinCol71c = {"ITEMID"};
			String[] joinCol72d = {"ITEMID"};
			Join join7b = new Join("Rule_WOStates", "ItemDefinition", joinCol71c, joinCol72d, Join.LEFT_JOIN);
			sqi.addJoin(join7b);            

			String[] joinCol81 = {"LEVELID"};
			String[] joinCol82 = {"LEVELID"};
			Join join8 = new Join("Rule_WOStates", "LevelDefinition", joinCol81, joinCol82, Join.LEFT_JOIN);
			sqi.addJoin(join8);

			String[] joinCol91 = {"QUEUEID"};
			String[] joinCol92 = {"QUEUEID"};
			Join join9 = new Join("Rule_WOStates", "QueueDefinition", joinCol91, joinCol92, Join.LEFT_JOIN);
			sqi.addJoin(join9);

			String[] joinCol101 = {"TECHNICIANID"};
			String[] joinCol102 = {"TECHNICIANID"};
			Join join10 = new Join("Rule_WOStates", "HelpDeskCrew", joinCol101, joinCol102, Join.LEFT_JOIN);
			sqi.addJoin(join10);

			String[] joinCol111 = {"TECHNICIANID"};
			String[] joinCol112 = {"USER_ID"};
			Join join11 = new Join("HelpDeskCrew", "AaaUser", joinCol111, joinCol112, Join.LEFT_JOIN);
			sqi.addJoin(join11);

			String[] joinColUrgencyA = {"URGENCYID"};
			String[] joinColUrgencyB = {"URGENCYID"};
			Join joinUrgency = new Join("Rule_WOStates", "UrgencyDefinition", joinColUrgencyA, joinColUrgencyB, Join.LEFT_JOIN);
			sqi.addJoin(joinUrgency);

			String[] joinColImpactA = {"IMPACTID"};
			String[] joinColImpactB = {"IMPACTID"};
			Join joinImpact = new Join("Rule_WOStates", "ImpactDefinition", joinColImpactA, joinColImpactB, Join.LEFT_JOIN);
			sqi.addJoin(joinImpact);

			String[] joinColRequestTypeA = {"REQUESTTYPEID"};
			String[] joinColRequestTypeB = {"REQUESTTYPEID"};
			Join joinRequestType = new Join("Rule_WOStates", "RequestTypeDefinition", joinColRequestTypeA, joinColRequestTypeB, Join.LEFT_JOIN);
			sqi.addJoin(joinRequestType);

			String[] joinColITService1 = {"SERVICEID"};
			String[] joinColITService2 = {"SERVICEID"};
			Join joinITService= new Join("Rule_WOStates", "ServiceDefinition", joinColITService1, joinColITService2, Join.LEFT_JOIN);
			sqi.addJoin(joinITService);

			String[] joinColTemplate1 = {"TEMPLATEID"};
			String[] joinColTemplate2 = {"TEMPLATEID"};
			Join joinTemplate = new Join("Rule_WOStates", "RequestTemplate_List", joinColTemplate1, joinColTemplate2, Join.LEFT_JOIN);
			sqi.addJoin(joinTemplate);

			sqi.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
                    		sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));	

			sqi.addSelectColumn(Column.getColumn("ItemDefinition", "*"));		 

			sqi.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sqi.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		return sqi;
	}
}
