package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

// Business Rule Definition



public class BusinessRuleDefAction extends Action {

	private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
	private ResourcesUtil rUtil = null;
	private HdServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = new StringUtil();
	Vector udfVec = new Vector();
    private boolean itemOrSubcategory = false;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		logger.log(Level.FINE, "Inside BusinessRuleDefAction ......... ");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String result;
		BusinessRuleDefForm f = (BusinessRuleDefForm) form;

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

		String userName = (String) request.getSession().getAttribute("loginName");
		StringBuffer delBuf = new StringBuffer();
		try{
			udfVec=HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
			request.setAttribute("UDFVector",udfVec);
		}catch(Exception e){
			logger.log(Level.SEVERE," Excpetion while trying to show the Business Rule Page.",e);
		}
		sdUtil.getLoggedInUserID(request);
		String divToShow = "listView";
		String ruleIDStr = request.getParameter("id");
		String mode = request.getParameter("mode");
		String editOrder = request.getParameter("editOrder");
		request.setAttribute("from",request.getParameter("from"));
		if (addButton == null && addAndAddNew == null) {
			if (updateButton == null && updateAndAddNew == null) {
				if (ruleIDStr != null && !ruleIDStr.equals("") && mode != null && !mode.equals("")) {
					Long ruleID = new Long(ruleIDStr);
					f.setRuleID(ruleID.toString());
					if (mode.equals("edit")) {
						logger.log(Level.INFO, " Edit Business Rule");
						if (setBusinessRuleDefFormValues(ruleID, f, request)) {
							divToShow = "detView";
						}
						if (!ServiceDeskUtil.getInstance().isUserPermittedForSite(f.getSiteId(), "BusinessRule")) {
							return mapping.findForward("AuthError");
						}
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
						ResourcesUtil.getInstance().getUserTransaction().begin();
						rUtil.update(ruleDO);
						ResourcesUtil.getInstance().getUserTransaction().commit();
						request.setAttribute("siteID", request.getParameter("siteID"));
						request.setAttribute("refreshSubview", "true");
						HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
					} catch (Exception e) {
						HdServiceDeskUtil.rollback("Exception while rolling back transaction, Business Rule hierarchy update.");
						HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
						logger.log(Level.SEVERE,"Exception while trying to update the rule's order.",e);
					}
					getRuleOrderedView(request);
					return mapping.findForward("ruleOrder"); 
				}else if (mode != null) {
					if (mode.equals("delete")) {
						String message = null;
						String status = null;
						logger.log(Level.FINE,"inside delete operation1 ");
						String[] rules = request.getParameterValues("ruleID");
						for(int i = 0; i < rules.length; i++ ){
							message = deleteRule(request, rules[i], userName);
							status = "200";
						}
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
				logger.log(Level.INFO, " Update Rule Definition ");
				if (updateAndAddNew != null) {
					divToShow = "detView";
				}
				logger.log(Level.FINE, " Edit Business Rule");			
				Long ruleID = new Long(f.getRuleID());
				String ruleName = f.getRuleName();
				String comments = f.getDescription();
				String siteId = f.getSiteId();
				DataObject busiRuleBefUpdateDO = null;
				SelectQueryImpl befUpdateSQI = null;
				Criteria crit1 = null;
				Criteria crit2 = null;
				if(siteId==null || "null".equals(siteId)) {
					crit1= new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, 0);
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
					SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(ruleID);
					DataObject ruleDO = rUtil.get(sqiRule);
					logger.log(Level.FINE, "  ruleDO {0}", ruleDO);
					if (ruleDO.containsTable("RuleDefinition")) {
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
						request.setAttribute("ruleName", (String)ruleDO.getFirstValue("RuleDefinition","RULENAME"));
						try {
							ResourcesUtil.getInstance().getUserTransaction().begin();
							Row ruleRow = ruleDO.getFirstRow("RuleDefinition");
							ruleRow.set("RULENAME", ruleName);
							ruleRow.set("COMMENTS", comments);
							if(siteId!=null && !siteId.equals("null")){
								ruleRow.set("SITEID", new Long(siteId));
							}else {
								ruleRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
							}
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
							ruleDO.updateRow(ruleRow);
							logger.log(Level.FINE, " ruleDO {0}", ruleDO);
							if (ruleDO.containsTable("Rule_SelectQuery")) {
								rUtil.delete(new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleID, 0));
							}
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
							if (ruleDO.containsTable("Rule_ActionsMap")) {
								rUtil.delete(new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), ruleID, 0));
							}
							Row ruleWOS = new Row("Rule_WOStates");
							Row ruleNegateRow = new Row("Rule_NegateAction");
							Row ruleScriptRow = new Row("Rule_ExternalAction");
							getRuleRows(ruleWOS, ruleNegateRow, ruleScriptRow, f);
							boolean isRowAdded= false;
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
							if (ruleDO.containsTable("Rule_WOFields")) {
								rUtil.delete(new Criteria(Column.getColumn("Rule_WOFields", "RULEID"), ruleID, 0));
							}							
							logger.log(Level.FINE, "  ruleDO {0}", ruleDO);
							if (ruleDO.getValue("RuleDefinition", "SITEID", (Criteria) null) == null) {
								Criteria nullDup = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, 0);
								nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleDO.getValue("RuleDefinition", "RULENAME", (Criteria) null), 0));
								nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleDO.getValue("RuleDefinition", "RULEID", (Criteria) null), 1));
								nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "PRE", 0,false));
								
								if(DataAccessUtil.getInstance().get("RuleDefinition", nullDup).containsTable("RuleDefinition")){
									throw new DataAccessException("Duplicate entry for key");
								}
							}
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
								NotificationUtil.getInstance().addBRNotificationDetails(ruleID, notifType, emailSubj, emailCont, f.getEmailToTechListIds(), notifyByEmail);
								
							}
							
						}
						catch(Exception e) {
							logger.log(Level.SEVERE, "Error when updating EMail notification details for BR "+ruleID,e);
							throw new Exception("Error when updating EMail notification details for BR "+ruleID);
						}	
						
						try {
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
						if(itemOrSubcategory)
						{
							HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.itemorsubcategory.override")));
							itemOrSubcategory = false;
							
						}
						else
						{
							HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
						}
						
						if(busiRuleBefUpdateDO!= null && busiRuleBefUpdateDO.getValue("RuleDefinition", "SITEID", (Criteria) null)==null)
						{
							crit2 = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), busiRuleBefUpdateDO.getFirstValue("RuleDefinition","RULENAME"), 0);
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
					request.setAttribute("ruleID", ruleID);
					setNotificationLinks(request, ruleID);			
					divToShow = "detView";
				} catch (ServiceDeskException sde) {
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
					HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Business Rule","Excpetion while trying to update RuleID:"+ruleID,dae.toString(),1, 2);
				}
			}
		} else {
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
				if(siteId!=null && !siteId.equals("null")){
					ruleRow.set("SITEID", new Long(siteId));
				}else {
					ruleRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
				}				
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
				if("SCatalog".equals(request.getParameter("from"))){
					ruleRow.set("MODULE", "ServiceRequest");
				} else {
					ruleRow.set("MODULE", "Request");
				}
				ruleDO.addRow(ruleRow);
				Row ruleSQRow = new Row("Rule_SelectQuery");
				ruleSQRow.set("RULEID", ruleRow.get("RULEID"));
				ruleSQRow.set("QUERYID", queryID);
				ruleDO.addRow(ruleSQRow);
				Row ruleWOS = new Row("Rule_WOStates");
				Row ruleNegateRow = new Row("Rule_NegateAction");
				Row ruleScriptRow = new Row("Rule_ExternalAction");
				getRuleRows(ruleWOS, ruleNegateRow, ruleScriptRow, f);
				boolean isRowAdded= false;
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
				
				Row ruleWOF = new Row("Rule_WOFields");
				ruleWOF.set("RULEID", ruleRow.get("RULEID"));
				ruleDO.addRow(ruleWOF);
				try {
					if (ruleDO.getValue("RuleDefinition", "SITEID", (Criteria) null) == null) {
						Criteria nullDup = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, 0);
						nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleDO.getValue("RuleDefinition", "RULENAME", (Criteria) null), 0));
						nullDup = nullDup.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), ruleDO.getFirstValue("RuleDefinition", "TYPE"), 0));					
						if(DataAccessUtil.getInstance().get("RuleDefinition", nullDup).containsTable("RuleDefinition")){
							
							throw new DataAccessException("Duplicate entry for key");
						}
					}
					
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
				
				
				Long ruleID = (Long)ruleRow.get("RULEID");

				/**
				 * Adding notification details
				 */	
				try {
					String emailSubj = f.getEmailSubj();
					String emailCont = f.getEmailDesc();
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
					Criteria crit1 = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleDO.getFirstValue("RuleDefinition","RULENAME"), 0);
					DataObject dob = AdminOperationalUtil.getInstance().getBusinessRuleDO(null, crit1);
					AdminOperationalUtil.getInstance().addConfigToReferedSites(dob,"BusinessRules", crit1);
				}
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
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Business Rule","Exception while adding the BusinessRule :"+ruleName+" for the Site ID:"+siteId,dae.toString(), 1, 1);
				setNotificationLinks(request);
			}
		}
		f.setDivToShow(divToShow);
		try {
			HdAdminUtil.getInstance().setCVToRequest("rule",request);
		} catch (Exception dae) {
			HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
			logger.log(Level.SEVERE, " Exception while trying to get the rule's List.", dae);
		}
		result = "rulePage";
		delBuf = new StringBuffer();
		if (StringUtil.getInstance().EqualsNULL(request.getParameter("from"))) {
			return mapping.findForward(result);
		} else if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			result = "ServiceBR";
		} else {
			result = "AuthError";
		}
		return mapping.findForward(result);
	}

}
