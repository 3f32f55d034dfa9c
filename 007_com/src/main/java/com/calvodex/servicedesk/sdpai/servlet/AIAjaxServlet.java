/*
 * Serves AJAX commands for the AI prediction features. doGet and doPost read the "command"
 * parameter and branch to a block that checks prerequisites, calls the prediction, training and
 * audit helpers, and writes a JSON or plain-text reply. GET covers test predictions, downloading
 * the training dataset and the parser debug file. POST covers turning a prediction on or off,
 * recording a technician's verdict on a prediction, saving or restoring training data, suggestion
 * discard and remind-later, and the bot switch. The updateTechVerification branch calls
 * addApprovalVerification and addReopenVerification, which look up a stored prediction, check
 * permissions and stamp the verifier. Portal and user come from thread-local and singleton
 * helpers, so no request state is kept on the servlet.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIConstants;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.sdpai.utils.ZIAModuleMapper;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.sdpai.utils.ZiaParserNotificationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A servlet class for handling Zia AI requests such as prediction tests, training data
 * customization, enabling or disabling predictions and verification of predictions
 */
public class AIAjaxServlet extends HttpServlet {

    /**
     * Shared by every request. Each command is logged at INFO, and exceptions that the branches
     * catch are logged at SEVERE.
     */
    private static Logger logger = Logger.getLogger(AIAjaxServlet.class.getName());

    /**
     * This doGet method handles prediction test queries, reading the training data and the parser debug file download
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // The command picks the branch and is compared case-insensitively. A null command matches
        // no branch and falls to the "operation not supported" reply.
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "command in doget::{0}", commandStr);
        if (commandStr != null && commandStr.equalsIgnoreCase("getQueryResult")) {
            try {
            	// This branch builds the message bundle from the current user's id, while the
            	// other branches build it from the request.
            	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                logger.log(Level.INFO, "inside getQueryresult");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String queryStr = request.getParameter("testdata");
                String actionVar = request.getParameter("action");
                
                // status stays empty while every prerequisite passes. Any failed check fills it,
                // and the later status.isEmpty() tests then skip the prediction and send status as
                // the reply.
                JSONObject status = new JSONObject();
        		if (!AIUtil.isAIConfigurationsInitialized()) {
        			status.put("status","failure");
        			status.put("message", bnd.getString("zia.prerequisite.enable.msg"));
        		}
        			
        		//In case the user tries to test the MLAP prediction
        		if(status.isEmpty() && actionVar.equalsIgnoreCase("approvalprediction")) {
        			if(!AIUtil.isMLAPInitialized()) {
        				status.put("status","failure");
        				status.put("message", bnd.getString("zia.prerequisite.enableapproval.msg"));
        			}
        			else if(AIUtil.isBackupModelNotAvailable(actionVar)){
        				//train with default dataset
        				TrainingParameter trainingParameter = new TrainingParameter();
        				trainingParameter.setActionName("approvalprediction");
        				trainingParameter.setInitialTraining(true);
        				AIUtil.traincustomizedData(trainingParameter,false);
        				status.put("status", "warning");
        				status.put("message", bnd.getString("zia.train.inprogress"));
        			}
        		}
        		

        		// Reached only when no prerequisite failed. The test text goes in with the HTML
        		// content flag off, and the "prediction" string from the handler's result is the
        		// raw label to translate.
        		if (status.isEmpty()) {
                QueryParameter qrParam = new QueryParameter();
                qrParam.setQueryString(queryStr).setActionName(actionVar).setHtmlContentFlag(false);
                String action = ZiaOperationHandler.getInstance().queryData(qrParam).getString("prediction");
                // Raw model labels become localized text. For example, "Reject" becomes the
                // rejected-status label, and any unlisted label becomes the "unknown" label.
                // Actions other than approval and reopen keep the raw prediction unchanged.
                if (actionVar.equalsIgnoreCase("approvalprediction")) {
					if (action.equalsIgnoreCase("Approve")) {
						action = bnd.getString("sdp.purchase.status.approved");
					} else if (action.equalsIgnoreCase("Reject")) {
						action = bnd.getString("sdp.purchase.status.rejected");
					} else if (action.equalsIgnoreCase("Need Clarification")) {
						action = bnd.getString("sdp.approve.needclarification");
					} else {
						action = bnd.getString("zia.prediction.unknown");
					}
				} else if (actionVar.equalsIgnoreCase("reopenprediction")) {
					if (action.equalsIgnoreCase("Reopen")) {
						action = bnd.getString("zia.reopen.label");
					} else if (action.equalsIgnoreCase("Retain Closure")) {
						action = bnd.getString("zia.notreopen.label");
					} else {
						action = bnd.getString("zia.prediction.unknown");
					}
				}
                PrintWriter out = response.getWriter();
                // The success reply is JSON text built by concatenation, with a fixed status of
                // "success" and the mapped action.
                out.print("{\"status\" :\"success\", \"action\":\"" + action + "\"}");
                return;
        		}
        		
                	// Reached only when a prerequisite check filled status, either with a failure
                	// or with the training-in-progress warning.
                	PrintWriter out = response.getWriter();
        			out.print(status);
        			out.close();
                	return;
            } catch (Exception e) {
                // After an exception only a log entry is made and no body is written, so the
                // client gets an empty reply.
                logger.log(Level.SEVERE, "Exception in getQueryResult", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("getData")) /* Read the training data */ {
            try {
                logger.log(Level.INFO, "inside getdata");
                response.setContentType("text/json");
                // The attachment header makes the browser treat the dataset as a file named
                // prediction_data.json.
                response.setHeader("Content-disposition", "attachment; filename=" + "prediction_data.json");
                response.setCharacterEncoding("UTF-8");
                String actionName = request.getParameter("action");
				Boolean isNotYetEnabled = false;
				Boolean isBalanced = true;
				// Only reopen prediction reports a not-yet-enabled state and a stored balance
				// flag. Other actions always report false and true. Boolean.valueOf gives true
				// only for "true" in any case, so any other stored value reads as unbalanced.
				if (actionName.equalsIgnoreCase("reopenprediction")) {
					isNotYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
					if(AIUtil.getAIProperty("BALANCED_REOPEN") != null){
						isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
					}
				}
				JSONObject dataJSON = new JSONObject();
				// The reply carries the dataset from AIUtil.getDataToDisplay together with status,
				// not_yet_enabled and is_balanced.
				dataJSON.put("dataset", AIUtil.getDataToDisplay(actionName));
				logger.log(Level.FINE, "datajson::{0}", dataJSON);
				dataJSON.put("status", "success");
				dataJSON.put("not_yet_enabled", isNotYetEnabled);
				dataJSON.put("is_balanced", isBalanced);
                PrintWriter out = response.getWriter();
                out.print(dataJSON);
                out.close();
             	
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getData", e);
            }
        } else if ("get_parser_debug_file".equalsIgnoreCase(commandStr)) {

            // ZiaParser writes the debug file to the response itself, so this branch sets no
            // headers.
            ZiaParser.getInstance().dumpDebugFile(request, response);
        } else {

            // Fallback for unknown or missing commands. Any exception while building the message
            // is ignored, so nothing may be written.
            try {
                response.setContentType("text/json");
                response.setHeader("Content-disposition", "attachment; filename=" + "invalid_operation_data.json");
                response.setCharacterEncoding("UTF-8");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                PrintWriter out = response.getWriter();
                out.print(status);
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * This doPost method handles enabling or disabling predictions, verification of predictions, customizing and
     * restoring training data, Zia suggestion actions and the Zia bot status
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Like doGet, the command chooses the branch. A missing command falls through to the
        // unsupported-operation reply at the end.
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "in AIAjaxServlet doPost command: {0}", commandStr);
        // Toggles one prediction action. The module's current enabled flag decides the direction:
        // an enabled action is switched off, and a disabled one is switched on after prerequisite
        // checks, with training or schedules started as that action needs.
        if (commandStr != null && commandStr.equalsIgnoreCase("updatePrediction")) {
            try {
                TrainingParameter trParams = new TrainingParameter();
                logger.log(Level.INFO, "inside prediction edit");
                String actionName = request.getParameter("actionname");

                // Label JSONs are cleared so that any training started from this branch uses no
                // wizard-supplied label data.
                trParams.setActionName(actionName).setLabel1JSON(null).setLabel2JSON(null);

                // Read before the ENABLED column changes, so it reflects the state from before
                // this request. Later steps use it to choose first-time training and schedules.
                Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
                SDResourceBundle bnd = new SDResourceBundle(request);
		        Long moduleId = null;
		        Long portalId = null;
					String action = "";
					String succMsg = "";
					String displayName = "";
					String status = "success";
                // The module is looked up for the "request" module and the given action. If none
                // exists, every step is skipped and no response body is written.
                ZiaPredictionModule prediction = AIModuleDAO.getInstance().getModule("request", actionName);
                if (prediction != null) {
					moduleId = prediction.getId();
					portalId = prediction.getPortalId();
					Boolean isEnabled = prediction.getActionEnabled();
                    // Retired or license-expired portals cannot change settings. They get the
                    // restricted-portal message and no audit entry.
                    if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
	                    // Sets the display name used inside the user messages. Any action name not
	                    // listed falls to the template label.
	                    if ("approvalprediction".equalsIgnoreCase(actionName)) {
	                    		displayName = bnd.getString("zia.approval.label");
	                    } else if("reopenprediction".equalsIgnoreCase(actionName)){
	                    		displayName = bnd.getString("zia.reopen.label");
	                    } else if("categoryprediction".equalsIgnoreCase(actionName)) {
	                    		displayName = bnd.getString("zia.category.label");
	                    } else if("parser".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.parser.label");
						} else {
	                    		displayName = bnd.getString("zia.template.label");
	                    }
						//Enabling or disabling the module
						if(isEnabled) {
							// One update query flips ENABLED to false on each mapping row whose
							// joined ZIA_PREDICTIONS row has this action as its INTERNALNAME.
							UpdateQuery ziaprediction = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
							ziaprediction.setUpdateColumn("ENABLED",false);
							ziaprediction.addJoin(new Join("Zia_Module_Prediction_Mapping","ZIA_PREDICTIONS",new String[]{"PREDICTIONID"},new String[]{"ID"},2));
		                    Criteria actioncriteria = new Criteria(new Column("ZIA_PREDICTIONS","INTERNALNAME"), actionName, 0);
		                    ziaprediction.setCriteria(actioncriteria);
		                    ResourcesUtil.getInstance().update(ziaprediction);
							action = "prediction_disabled";
							// Disabling approval prediction also turns off the acknowledgement
							// notification, but only when the platform use case
							// "approval_prediction" is not enabled. Disabling the parser removes
							// the NL bot.
							if("approvalprediction".equalsIgnoreCase(actionName)) {
								if(!PlatformAIUtil.isUseCaseEnabled("approval_prediction")) {
									AIUtil.disableApprovalAcknowledgementNotification();
								}
							} else if("parser".equalsIgnoreCase(actionName)) {
								ZiaParser.getInstance().removeNLBot();
							}
							succMsg = bnd.getString("ziaconfig.prediction.disabled", new Object[] {displayName});
						} else if (!AIUtil.isAIConfigurationsInitialized() && !"parser".equalsIgnoreCase(actionName)) {
                			status = "failure";
                    		succMsg = bnd.getString("zia.prerequisite.enable.msg");
                    	} else if("approvalprediction".equalsIgnoreCase(actionName) && !AIUtil.isMLAPInitialized()) {
                    		status = "failure";
                    		succMsg = bnd.getString("zia.prerequisite.enableapproval.msg");
                    	} else {
							// The module is reloaded by id so that its action name decides which
							// enabling path runs.
							ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
							if (aiModule.getAction().equalsIgnoreCase("parser")) {
								List<String> ziaParserEnabledPortals = ZiaParser.getZiaParserEnabledPortals();
								int maxPortals = ZiaParser.getMaxZiaParserEnabledPortals();
								// Parser enabling is capped across portals. For example, with a
								// maximum of 3 and 3 portals already listed, the request fails
								// with a message naming those portals and returns early, skipping
								// the update and the audit.
								if (ziaParserEnabledPortals.size() >= maxPortals) {
									status = "failure";
									succMsg = bnd.getString("zia.parser.enabled.portals",
											new String[]{String.valueOf(maxPortals), String.join(", ", ziaParserEnabledPortals)});
									JSONObject responseJSON = new JSONObject();
									responseJSON.put("status", status);
									responseJSON.put("message", succMsg);
									MailUtilities.writeResponse(response, responseJSON);
									return;
								}
								String module = aiModule.getName();
								ZiaParser moduleParser = ZiaParser.getInstance(module);
								// Also refuses when no fields are included and every supported
								// action is excluded. For example, 0 included fields with 4 of 4
								// actions excluded leaves the parser nothing to act on.
								int includedFieldsCount = EmailCommandConfig.getEmailCommandConfig().getZiaParserIncludedFields().size();
								int excludedActionsCount = EmailCommandConfig.getEmailCommandConfig().getZiaParserExcludedActions().size();
								if (includedFieldsCount == 0 && excludedActionsCount == moduleParser.supportedActions().size()) {
									status = "failure";
									succMsg = bnd.getString("zia.parser.config.all.excluded");
									JSONObject responseJSON = new JSONObject();
									responseJSON.put("status", status);
									responseJSON.put("message", succMsg);
									MailUtilities.writeResponse(response, responseJSON);
									return;
								}
							}
		                	// Same join and criteria as the disable path, setting ENABLED to true
		                	// for this action's mapping rows.
		                	UpdateQuery ziaprediction = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
							ziaprediction.setUpdateColumn("ENABLED",true);
							ziaprediction.addJoin(new Join("Zia_Module_Prediction_Mapping","ZIA_PREDICTIONS",new String[]{"PREDICTIONID"},new String[]{"ID"},2));
		                    Criteria actioncriteria = new Criteria(new Column("ZIA_PREDICTIONS","INTERNALNAME"), actionName, 0);
		                    ziaprediction.setCriteria(actioncriteria);
		                    ResourcesUtil.getInstance().update(ziaprediction);
							// Filled only when the training dataset is too small. It then supplies
							// the minimum count shown in the warning message.
							Long minLimit = 0L;
							// Reopen prediction trains the default data on the first enable. If it
							// was enabled before but no backup model exists, training runs again,
							// and because this branch only handles reopen, the inner test always
							// sets initial training back to false.
							if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
		                    	if(notYetEnabled){
			                        logger.log(Level.INFO, "Training not yet enabled.Start to train default data");
			                        trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
									ZiaOperationHandler.getInstance().trainData(trParams);
								}
		                    	else if(AIUtil.isBackupModelNotAvailable(actionName)) {
		                    		logger.log(Level.INFO, "Trained model is not available. Start to train default/custom model");
		                    		trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
		                    		if(aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
				                        	trParams.setInitialTraining(false);
				                    }
									ZiaOperationHandler.getInstance().trainData(trParams);
		                        }
	                    	} 
		                    else if (aiModule.getAction().equalsIgnoreCase("categoryprediction") || aiModule.getAction().equalsIgnoreCase("templateprediction") || "parser".equalsIgnoreCase(aiModule.getAction())) {
	                    	// Category, template and parser first fetch the training dataset. If
	                    	// too few records exist, the status becomes a warning carrying the
	                    	// minimum limit, and on a first enable the daily update schedule is
	                    	// added. Otherwise the module's existing training job, if any, gets
	                    	// the user training schedule and the reply is a success with a notice.
	                    	trParams.setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
	                    	JSONObject result = AIUtil.getTrainingDataset(trParams, false);
	                    	if(result.getString("status").equals("failure")) {
	                    		if(notYetEnabled) {
	                    			TrainingScheduler.addAIDailyUpdateSchedule();
	                    		}
	                    			status = "warning";
	                    			minLimit = result.getLong("minLimit");
	                    		} else {
	                    			Long jobId = AIUtil.getTrainingJobID(moduleId);
	                    			if(jobId != null) {
	                    				AIConfigUtil.addTrainingSchedule(jobId, "AIUserTrainingSchedule");
	                    			}
	                    			status = "success-notify";
	                    		}
	                    	} 
	                    	else if (aiModule.getAction().equalsIgnoreCase("approvalprediction")) {
	                    		// Approval trains on the default dataset when no backup model
	                    		// exists. On a first enable it also records
	                    		// approval_prediction_enabled_once as "true".
	                    		if(AIUtil.isBackupModelNotAvailable("approvalprediction")){
	                    			TrainingParameter trainingParameter = new TrainingParameter();
	                    			trainingParameter.setActionName("approvalprediction");
	                    			trainingParameter.setInitialTraining(true);
		            				AIUtil.traincustomizedData(trainingParameter,false);
	                    		}
	                			if(AIUtil.isZiaActionNotYetEnabled("approvalprediction")) {
	                	        	AIUtil.setAIProperty("approval_prediction_enabled_once", "true");
	                	        	logger.log(Level.INFO,"Configuring approval_prediction_enabled_once as \"True\"");
	                			}
	                    	}
	                    	action = "prediction_enabled";
	                    	// Maps the status to a message. A warning shows the display name and
	                    	// minLimit. success-notify shows the notice text and is then reported
	                    	// to the client as plain success. Any other status uses the ordinary
	                    	// enabled message.
	                    	if("warning".equals(status)) {
	                    		succMsg = bnd.getString("zia.training.warning", new Object[] {displayName,minLimit});
	                    	} else if("success-notify".equals(status)) {
	                    		succMsg = bnd.getString("zia.training.notify", new Object[] {displayName});
	                    		status="success";

	                    	} else {
	                    		succMsg = bnd.getString("ziaconfig.prediction.enabled", new Object[] {displayName});
	                    	}
	                    }
	                    
						// The admin audit entry is keyed by module id, with the operation set to
						// prediction_enabled or prediction_disabled. It stays empty when a
						// prerequisite check failed.
						HashMap<String, Object> auditMap = new HashMap<String, Object>();
						auditMap.put("entityId", moduleId);
						auditMap.put("module", "ziaconfigurations");
						auditMap.put("operation", action);
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List<FieldDiff>) null, (EntityBeanObject) null, auditMap);
                    } else {
						succMsg = bnd.getString("mdh.restricted.portals.cud.msg");
						status = "failure";
					}
					// The shared reply for every path that did not return early: status plus the
					// chosen message.
					response.setContentType("text/json");
					response.setHeader("Content-disposition", "attachment; filename=" + "prediction_action.json");
					PrintWriter out = response.getWriter();
					JSONObject responseJSON = new JSONObject();
					responseJSON.put("status", status);
					responseJSON.put("message", succMsg);
					out.print(responseJSON);
					out.close();
				}
            } catch (Exception e) {
                // Exceptions are only logged, so the client may receive no body.
                logger.log(Level.SEVERE, "Exception in updatePrediction", e);
            }
        	} else if(commandStr != null && commandStr.equalsIgnoreCase("updateTechVerification"))
			{
			try
			{
				logger.log(Level.INFO, "inside updatetech verification");
				SDResourceBundle bnd = new SDResourceBundle(request);
				JSONObject verifiedJSON = new JSONObject();
				String prediction = "";
				response.setContentType("text/json");
				response.setHeader("Content-disposition", "attachment; filename="+"tech_verification.json");
				response.setCharacterEncoding("UTF-8");
				
				// frommodule and action are passed through to the notification. verified_action is
				// the outcome the technician says is correct, and verifiedas holds "valid" or
				// "invalid".
				String fromModule = request.getParameter("frommodule");
				String action = request.getParameter("action");
				String verifiedAction = request.getParameter("verified_action");
				String verifiedAs = request.getParameter("verifiedas");
				String ziaid = request.getParameter("ziaid");
				Long ziaId = null;
				Long[] ziaids = null;
				// Parser verification takes a comma-separated list of ids, for example "12,15"
				// becomes [12, 15]. Other actions take a single id. A non-numeric id throws and
				// ends up in the catch below.
				if("parser".equalsIgnoreCase(action)) {
					ziaids = Arrays.stream(ziaid.split(",")).map(Long::parseLong).toArray(Long[]::new);
				} else {
					ziaId = Long.valueOf(ziaid);
				}
				boolean parserPrediction = false;
				// Dispatches to the verifier for the action. The approval and reopen helpers
				// return null when no prediction row has the id.
				if("approvalprediction".equalsIgnoreCase(action)) {
					verifiedJSON = addApprovalVerification(ziaId, verifiedAs, verifiedAction);
				} else if("reopenprediction".equalsIgnoreCase(action)) {
					verifiedJSON = addReopenVerification(ziaId, verifiedAs);
				} else if("parser".equalsIgnoreCase(action) && ziaids.length > 0) {
					verifiedJSON = ZiaParserNotificationUtil.getInstance().addParserVerification(fromModule, ziaids, verifiedAs);
					parserPrediction = true;
				}
				// History and notification happen only on "success". The results "alreadyverified"
				// and "unauthorized" go straight to the reply with the helper's message.
				if(verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success"))
				{
					JSONObject appHistoryJSON = new JSONObject();
					JSONObject messageJson = new JSONObject();
					if(!parserPrediction) {
						// Translates the stored raw prediction into localized text, covering both
						// approval labels and reopen labels. Any other value becomes the "unknown"
						// label.
						if(verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")){
							prediction = bnd.getString("sdp.purchase.status.approved");
						} else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")){
							prediction = bnd.getString("sdp.purchase.status.rejected");
						} else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Need Clarification")) {
							prediction = bnd.getString("sdp.approve.needclarification");
						} else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")) {
							prediction = bnd.getString("zia.reopen.label");
						} else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")) {
							prediction = bnd.getString("zia.notreopen.label");
						} else {
							prediction = bnd.getString("zia.prediction.unknown");
						}
						// For approval, the technician's corrected action is translated to its
						// localized verb. Any value outside the three cases is stored unchanged.
						if("approvalprediction".equalsIgnoreCase(action) && verifiedAction != null) {
							switch (verifiedAction) {
								case "Approve":
									verifiedAction= bnd.getString("approval.approve");
									break;

								case "Reject":
									verifiedAction= bnd.getString("approval.reject");
									break;

								case "Need Clarification":
									verifiedAction= bnd.getString("sdp.approve.needclarification");
									break;
								default:
									break;
							}
						}
						appHistoryJSON.put("prediction",prediction);
						appHistoryJSON.put("module", verifiedJSON.getString("module"));
						appHistoryJSON.put("entityid",verifiedJSON.getLong("entityid"));
						appHistoryJSON.put("mailcontent",verifiedJSON.getString("content"));
						appHistoryJSON.put("verifiedAction", verifiedAction);
					} else {
						// Parser history records the props and actions strings from the helper.
						// optString yields an empty string when a key is missing.
						appHistoryJSON.put("parser_prediction", parserPrediction);
						appHistoryJSON.put("props",verifiedJSON.optString("props"));
						appHistoryJSON.put("actions",verifiedJSON.optString("actions"));
						appHistoryJSON.put("module", verifiedJSON.getString("module"));
						appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
					}


					// verifiedAs is compared case-insensitively and replaced by its localized
					// label before it goes into the history entry.
					if(verifiedAs.equalsIgnoreCase("valid")) {
						verifiedAs = bnd.getString("zia.history.validprediction");
					} else {
						verifiedAs = bnd.getString("zia.history.invalidprediction");
					}
					appHistoryJSON.put("verifiedas", verifiedAs);
					// The history operation is APPROVAL_VERIFIED for every action, including
					// reopen and parser.
					appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
					AIUtil.updateVerificationHistory(appHistoryJSON);

					// The notification names the entity and module. Approval and reopen send the
					// raw ziaid string, while the parser sends the parsed id array.
					messageJson.put("entityid", verifiedJSON.getLong("entityid")); // No I18N
					messageJson.put("module", verifiedJSON.getString("module"));
					if (!parserPrediction) {
						messageJson.put("zia_approval_id", request.getParameter("ziaid"));
					} else {
						messageJson.put("zia_parser_ids", ziaids);
					}
					messageJson.put("from_module", fromModule);
					messageJson.put("action", action);
					AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");
				}

				// The reply's message and status come straight from the verifier's result.
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("message", verifiedJSON.getString("msg"));
				responseJSON.put("status", verifiedJSON.getString("statusmsg"));
				
				PrintWriter out = response.getWriter();
				out.print(responseJSON);
				out.close();
			}

			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception in updateTechVerification", e);
			}
		}

		else if(commandStr != null && commandStr.equalsIgnoreCase("getModifiedData")) 
		{				
			// Saves training data edited in the customization wizard for approval or reopen
			// prediction, then records an audit or system-log entry.
			try {
				TrainingParameter trParams = new TrainingParameter();
				logger.log(Level.INFO, "inside appdata ::");
				response.setContentType("text/json");
				response.setHeader("Content-disposition", "attachment; filename=" + "modified_data.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				JSONObject resultObj = new JSONObject();
				String message = "";
				String action = request.getParameter("action");
				trParams.setActionName(action).setLabel1JSON(null).setLabel2JSON(null);
				SDResourceBundle bnd = new SDResourceBundle(request);

				// Without initialized AI configurations, the reply is only the prerequisite
				// failure.
				if (AIUtil.isAIConfigurationsInitialized()) {
					String successMsg = bnd.getString("approval.imbalaceddata.msg");
					// Defaults to the approval module and its imbalanced-data message. Reopen
					// swaps in its own module and message.
					ZiaPredictionModule aiModule = AIModuleDAO.getInstance().getModule("request", "approvalprediction");
					if ("reopenprediction".equals(action)) {
						aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
						successMsg = bnd.getString("reopen.imbalaceddata.msg");
					}
					Long portalId = MDHThreadLocal.getHelpdesk();
					// Never changes in this branch, so the reply always reports not_yet_enabled as
					// false.
					Boolean notYetEnabled = false;
                    if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                    	// Before saving reopen data, runs the same first-time or missing-model
                    	// training as the enable path, including the reset of initial training to
                    	// false.
                    	if ("reopenprediction".equals(action)) {
                            if (AIUtil.isZiaActionNotYetEnabled(action)) {
                            	trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create")
										.setUserID(HdServiceDeskUtil.getInstance().getUserId());
		        				ZiaOperationHandler.getInstance().trainData(trParams);
                                message = bnd.getString("zia.data.trained");
                            } else if (AIUtil.isBackupModelNotAvailable(action)) {
                            	trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create")
										.setUserID(HdServiceDeskUtil.getInstance().getUserId());
		        				 if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
		     		                trParams.setInitialTraining(false);
		     		            	}
		        				ZiaOperationHandler.getInstance().trainData(trParams);
                            }
                        }
						String fromVal = request.getParameter("fromVal");
						Boolean isDataCustomized = true, isBalancedData = true;
						boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();
						// customData is a JSON object whose keys are language names and whose
						// values are that language's data.
						JSONObject customDataset = new JSONObject(request.getParameter("customData"));
						JSONObject customDatasetDiff;
						if(action.equalsIgnoreCase("approvalprediction")) {
							// Without localization support only the "English" entry is kept, or
							// nothing if there is none. With support, every key except
							// "verified-emailapproval" that is not among the MLAP supported
							// language names is removed. For example, {"English":…, "Unlisted":…}
							// keeps only English.
							if(multiLingualLicense == false) {
								//remove all dataset except english
								if(customDataset.has("English")) {
									customDataset = new JSONObject().put("English", customDataset.get("English"));
								} else {
									customDataset = new JSONObject();
								}
							} else {
								// Iterates over a copy of the key set so that entries can be
								// removed from customDataset during the loop.
								HashSet<String> customLanguages = new HashSet<String>(customDataset.keySet());
								customLanguages.remove("verified-emailapproval");
								Collection<String> MLAPSupportedLanguages = AIConstants.MLAP_SUPPORTED_LANGUAGES.values();
								for(String lang : customLanguages) {
									if(MLAPSupportedLanguages.contains(lang) == false) {
										customDataset.remove(lang);
									}
								}

							}
							trParams.setCustomDataset(customDataset);
							// The diff against the stored dataset decides whether anything
							// changed. An empty diff gives the "no changes" message. Training is
							// still invoked with the diff either way.
							customDatasetDiff = AIUtil.getDiffBasedCustomDataset(action,customDataset); 
							trParams.setCustomDatasetDiff(customDatasetDiff);
							isDataCustomized = customDatasetDiff.isEmpty() ? false : true;
							AIUtil.traincustomizedData(trParams,true);
						} else if(action.equalsIgnoreCase("reopenprediction")) {
							JSONObject label1JSON = new JSONObject();
							JSONObject label2JSON = new JSONObject();
							JSONObject newData = new JSONObject();

							// Reopen data is read from the lowercase "english" key. Entries in
							// label_1 are stored with value "1" and entries in label_2 with "0".
							// Because the text is the JSON key, duplicate texts collapse into one
							// entry.
							JSONArray label1Data = customDataset.getJSONObject("english").getJSONArray("label_1");
							JSONArray label2Data = customDataset.getJSONObject("english").getJSONArray("label_2");

							// Both label counts start at 0 and datacount starts at 1, so the count
							// test passes for every entry and only blank strings are skipped.
							Long label1Count = (long) 0;
							Long label2Count = (long) 0;
							Long datacount = (long) 0;

							for (int i = 0; i < label1Data.length(); i++) {
								String dataval = label1Data.getString(i);
								datacount++;
								if (!dataval.trim().equals("") && (datacount) > label1Count) {
									label1JSON.put(dataval, "1");
								}
							}

							datacount = (long) 0;
							for (int i = 0; i < label2Data.length(); i++) {
								String dataval = label2Data.getString(i);
								datacount++;
								if (!dataval.trim().equals("") && (datacount) > label2Count) {
									label2JSON.put(dataval, "0");
								}
							}

							// A balanced dataset deletes the stored balance flag. An unbalanced
							// one stores "false", which getData later reads back as is_balanced.
							isBalancedData = AIUtil.isBalancedData(label1JSON, label2JSON);
							logger.log(Level.INFO, "isBalancedData::{0}", isBalancedData);
							if (isBalancedData) {
								AIUtil.setDataBalancedStatus("delete", action);
							} else {
								AIUtil.setDataBalancedStatus(isBalancedData.toString(), action);
							}
							newData.put("label_1", label1JSON);
							newData.put("label_2", label2JSON);
							newData.put("action", action);
							logger.log(Level.FINE, "label 1 data::{0}::label 2 data::{1}", new Object[]{label1JSON, label2JSON});
							// processDataFromWizard reports whether the saved reopen data
							// differed, and that decides whether to audit and which message to
							// show.
							isDataCustomized = AIUtil.processDataFromWizard(newData);
						 }

							// Saves from the configuration page write an admin audit entry
							// (data_customized). Saves from anywhere else write a system-log line
							// and an application_setting audit entry with a field diff.
							if (isDataCustomized) {
								if(fromVal.equalsIgnoreCase("ziaconfiguration")) {
									HashMap<String, Object> auditMap = new HashMap<>();
									auditMap.put("entityId", aiModule.getId());
									auditMap.put("module", "ziaconfigurations"); // No I18N
									auditMap.put("operation", "data_customized"); // No I18N
									AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List<FieldDiff>) null, (EntityBeanObject) null, auditMap);
								}else{
									String mess ="Data set for Zia's approval prediction is updated";
									ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
									HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit",
											"application_setting", 1L, null);
									//list of FieldDiff
									ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
									fieldDiffArrayList.add(new FieldDiff("zia_approval_training_completed", null, true));
									AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
								}
							message = bnd.getString("zia.savedata.successmsg");
							// Unbalanced reopen data replaces the saved message with the
							// imbalanced-data warning. Approval saves always keep isBalancedData
							// true.
							if (!isBalancedData) {
								message = successMsg;
							}
						} else {
							message = bnd.getString("sdp.common.nochangestosave");
						}
						// Reports the stored reopen balance flag in the same way as getData.
						// Approval always reports true.
						Boolean isAppBalanced = true;
						if ("reopenprediction".equalsIgnoreCase(action) && (AIUtil.getAIProperty("BALANCED_REOPEN") != null)) {
							isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
						}
						resultObj.put("status", "success");
						resultObj.put("message", message);
						resultObj.put("not_yet_enabled", notYetEnabled);
						resultObj.put("is_app_balanced", isAppBalanced);
                    } else {
						message = bnd.getString("mdh.restricted.portals.cud.msg"); // No I18N
						resultObj.put("status", "failure");
						resultObj.put("message", message);
					}

					out.print(resultObj);
					out.close();
				} else {
					message = bnd.getString("zia.prerequisite.enable.msg");
					resultObj.put("status", "failure");
					resultObj.put("message", message);
					out.print(resultObj);
					out.close();
				}

			} catch (Exception e) {
				// Failures are printed to standard error only and no response body is written.
				e.printStackTrace();
			}

		}
        else if(commandStr != null && commandStr.equalsIgnoreCase("restoreDefaultData")) 
		{	
			// Resets custom training data to the defaults, retrains through the module's existing
			// training job, and audits the restore.
			logger.log(Level.INFO, "inside restoreDefaultData");
			TrainingParameter trParams = new TrainingParameter();
			String fromVal = request.getParameter("fromVal");
			String actionName = request.getParameter("action");
			trParams.setActionName(actionName).setLabel1JSON(null).setLabel2JSON(null).setRestoreDefault(true);
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// The writer is obtained before the try so that the catch block can still send the
			// failure status.
			PrintWriter out=response.getWriter();
			try{
					Long currentPortal= MDHThreadLocal.getHelpdesk();
					if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {

					
						// An empty module is the placeholder for any action other than approval or
						// reopen.
						ZiaPredictionModule aimodule = new ZiaPredictionModule();
						if("approvalprediction".equalsIgnoreCase(actionName)) {

							// For approval, the custom dataset file for each supported language
							// and the verified-emailapproval file are deleted. File.delete returns
							// false without error when a file is missing.
							String datasetPath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator
									+ "ZIA" + File.separator + "dataset" + File.separator + "approval" + File.separator;  //No I18N 
							for (String lang : AIConstants.MLAP_SUPPORTED_LANGUAGES.values()) {
								String fileName = AIUtil.getDatasetFileName(actionName,"custom", lang);
								String customFilePath = datasetPath + fileName;
									new File(customFilePath).delete();
								}
								String fileName = AIUtil.getDatasetFileName(actionName, "custom", "verified-emailapproval"); //No I18N
								String customFilePath = datasetPath + fileName;
									new File(customFilePath).delete();

							aimodule = AIModuleDAO.getInstance().getModule("request", "approvalprediction");
						} else if("reopenprediction".equalsIgnoreCase(actionName))
						{
							// For reopen, the English custom file is replaced with a copy of
							// default-reopen.csv from the same dataset directory.
							String fileName = AIUtil.getDatasetFileName(actionName,"custom", "english");
							String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator
											+ "ZIA" + File.separator + "dataset" + File.separator + fileName;  //No I18N
							String defaultFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator
							+ "ZIA" + File.separator + "dataset" + File.separator + "default-reopen.csv";  //No I18N
							new File(customFilePath).delete();
							FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
							aimodule =  AIModuleDAO.getInstance().getModule("request", "reopenprediction");
						}

					//clear Data Balance Property
					if(actionName.equals("reopenprediction")) {
						AIUtil.setDataBalancedStatus("delete", actionName);
					}

					// Fetches the module's existing training job through the internal API with a
					// GET. The job is attached so that training runs as an "update" with the
					// restore-default flag set.
					Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
					TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
					trParams.setJob(trainingJob);

					trParams.setAimodule(aimodule).setOperation("update").setUserID(HdServiceDeskUtil.getInstance().getUserId());
					ZiaOperationHandler.getInstance().trainData(trParams);

					// Same audit split as a data save, with the operations data_restored and
					// zia_approval_training_data_restored.
					if(fromVal.equalsIgnoreCase("ziaconfiguration")) {
						HashMap<String, Object> auditMap = new HashMap<>();
						auditMap.put("entityId", aimodule.getId());
						auditMap.put("module", "ziaconfigurations"); // No I18N
						auditMap.put("operation", "data_restored"); // No I18N
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List<FieldDiff>) null, (EntityBeanObject) null, auditMap);
					} else{
						String mess ="Default data set is restored for Zia's approval prediction";
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
						HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit",
								"application_setting", 1L, null);
						//list of FieldDiff
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
						fieldDiffArrayList.add(new FieldDiff("zia_approval_training_data_restored", null, true));
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
					}
					
					out.print("{\"status\" :\"success\"}");		
				}
					else{
						// Retired or license-expired portals get their own status string, and
						// nothing is deleted.
						out.print("{\"status\" :\"retiredportal\"}");
					}
		
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Exception in restoreDefaultData",e);
				// Any failure, including a missing dataset file or a missing training job, is
				// reported as "failure" after logging.
				out.print("{\"status\" :\"failure\"}");
			}
			out.close();
		}
		else if(commandStr != null && commandStr.equalsIgnoreCase("discardZiaSuggestion")){
			try
			{
				logger.log(Level.INFO," Action : discardAISuggestion ");
				// woId must parse as a number. Otherwise the exception is logged and no body is
				// written.
				Long woId=Long.valueOf(request.getParameter("woId"));
				String action=request.getParameter("action");
				String tempId=request.getParameter("tempId");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out=response.getWriter();
				
				// The suggestion is discarded only after canPerformZiaSuggestion approves the work
				// order, action and rejected template id. Otherwise the reply is 400 with a
				// failure status.
				if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action).put("rejectedTempID", tempId))) {
					AIUtil.discardAISuggestion(woId,action,tempId);
					out.print("{\"status\" :\"success\"}");
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.print("{\"status\" :\"failure\"}");
				}
				out.close();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception in discardZiaSuggestion",e);
			}
		}
		else if(commandStr != null && commandStr.equalsIgnoreCase("remindLaterZiaSuggestion")){
			try
			{
				logger.log(Level.INFO," Action : remindLaterZiaSuggestion ");
				Long woId=Long.valueOf(request.getParameter("woId"));
				String action=request.getParameter("action");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out=response.getWriter();
				// After the same permission check, records a remind-later entry for this work
				// order and the current user.
				if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action))) {
					AIUtil.updateRemaindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
					out.print("{\"status\" :\"success\"}");
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.print("{\"status\" :\"failure\"}");
				}
				out.close();
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception in remindLaterZiaSuggestion",e);
			}
		} else if("enable_bot".equalsIgnoreCase(commandStr) || "disable_bot".equalsIgnoreCase(commandStr)) {
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=" + "zia_toggle.json");
			
			try {
				// The command itself, "enable_bot" or "disable_bot" in any case, is passed on as
				// the requested bot status. A failure replies 400.
				ZiaBotUtil.updateZiaBotStatus(commandStr);
				out.print(new JSONObject().put("status","success"));
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception in enable_bot/disable_bot",e);
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				out.print(new JSONObject().put("status","failure"));
			} finally {
				out.close();
			}

		}

		else
		{
			// Fallback for unknown or missing commands, with the same reply as in doGet.
			try
			{
				response.setContentType("text/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition", "attachment; filename="+"invalid_operation_data.json");
				SDResourceBundle bnd = new SDResourceBundle(request);
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
				PrintWriter out = response.getWriter();
				out.print(status);
				out.close();
			}
			catch(Exception ignored)
			{
				
			}
		}
	}

	/**
	 * Loads the approval prediction by id and returns null when there is none. It checks, in
	 * order, the user's role for the prediction's module, that the module appears in the role map,
	 * and that the entity is in the user's scope. The first verifier stamps VERIFIEDBY and
	 * VERIFIEDON, and an "invalid" verdict also stores ISVALID false and the corrected action id.
	 * The result carries msg, statusmsg, and the stored content, prediction, entity id and module.
	 */
	public JSONObject addApprovalVerification(Long ziaId, String verifiedAs, String verifiedAction) throws Exception {

		JSONObject returnJSON = null;
		Long entityId = null;
		String module = null;

		String content = null,prediction = null;
		String msg = null,statusMsg = null;

		HashMap<String,String> roleMap = AIUtil.getModuleRoleMap();
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Criteria cri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaId, 0); //No I18N

		DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction",cri);
		if(!ziaDO.isEmpty()) {
			Criteria cri1 = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0); //No I18N

			Row predictionRow = ziaDO.getRow("ZIA_ApprovalPrediction");
			long moduleID = predictionRow.getLong("MODULEID");
			// The module name and entity id come from the row's MODULEID and ZID through
			// ZIAModuleMapper. They drive the role and scope checks below.
			module = ZIAModuleMapper.getInstance().getModuleName(moduleID);
			entityId = ZIAModuleMapper.getInstance().getEntityId(moduleID, predictionRow.getLong("ZID"));
			if(!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module))) { 
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put ("statusmsg", "unauthorized");
			} else if(!AIUtil.getModuleRoleMap().containsKey(module.toLowerCase())) { 
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.error")).put("statusmsg", "Module of the notification which is trying to verify is not enabled");
			} else if(!AIUtil.isEntityInScope(module, entityId, userId)) { 
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put ("statusmsg", "unauthorized");
			}

			content = (String) predictionRow.get("MAILCONTENT");
			prediction = (String) predictionRow.get("PREDICTION");

			// cri1 matches only a row whose VERIFIEDBY is still null. A null result therefore
			// means someone already verified this prediction.
			predictionRow = ziaDO.getRow("ZIA_ApprovalPrediction",cri1);
			if(predictionRow != null) {			   
				predictionRow.set("VERIFIEDBY", userId);
				predictionRow.set("VERIFIEDON", System.currentTimeMillis());
				if(verifiedAs.equals("invalid")) {
					predictionRow.set("ISVALID", false);
					predictionRow.set("VERIFIED_ACTION",AIUtil.getApprovalActionId(verifiedAction));
					// The update interval property is parsed as an integer and shown in the
					// thumbs-down message. A value that is missing or not numeric throws, and the
					// caller's catch handles it.
					int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
					msg = bnd.getString("zianotification.thumpsdown.message",new Object[]{interval});
					statusMsg = "success";
				} else {
					msg = bnd.getString("zianotification.thumpsup.message");
					statusMsg = "success";
				}
				// updateRow marks the row as changed in the DataObject, and update then writes it
				// to the database. Afterwards the notification is removed from the parent cache so
				// that it stops showing.
				ziaDO.updateRow(predictionRow);
				ResourcesUtil.getInstance().update(ziaDO);	
				AIUtil.deleteApprovalNotificationFromParentCache(module, entityId, ziaId);
			} else {
				predictionRow = ziaDO.getRow("ZIA_ApprovalPrediction");
				Long oldUserId = (Long) predictionRow.get("VERIFIEDBY");
				String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
				// The earlier verifier's name is HTML-encoded before it is placed into the
				// "already verified" message.
				msg = bnd.getString("zianotification.alreadyverified", new Object[] {XSSEncoder.getInstance().encodeHTML(oldUserName)});
				statusMsg = "alreadyverified";
			}
			returnJSON = new JSONObject();
			returnJSON.put("msg", msg);
			returnJSON.put("statusmsg", statusMsg);
			returnJSON.put("content", content);
			returnJSON.put("prediction", prediction);
			returnJSON.put("entityid", entityId);
			returnJSON.put("module", module);
		}
		return returnJSON;
	}

	/**
	 * Checks that the Requests module is enabled and that the user has ViewRequests before any
	 * lookup, then loads the reopen prediction by id and returns null when there is none.
	 * Verification stamping follows the approval path without a corrected action or a cache
	 * removal.
	 */
	public JSONObject addReopenVerification(Long ziaId, String verifiedAs) throws Exception {
		JSONObject returnJSON = null;
		Long entityId = null;
		String module = null;

		String content = null,prediction = null;
		String msg = null,statusMsg = null;

		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) { 
			return new JSONObject().put("msg", bnd.getString("sdp.api.operation.error")).put("statusmsg", "Module of the notification which is trying to verify is not enabled");
		} else if(!HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) { 
			return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put ("statusmsg", "unauthorized");
		}
		Criteria cri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaId, 0);  //No I18N

		DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction",cri);
		if(!ziaDO.isEmpty()) {
			Criteria cri1 = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);  //No I18N
			Row row = ziaDO.getRow("ZIA_ReopenPrediction");

			entityId = (Long) row.get("WORKORDERID");
			// Selects the work order under the user's request scoping. An empty result means the
			// user cannot read that request, so the reply is unauthorized.
			SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
			query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, 0));
			WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
			DataObject dataObject = ResourcesUtil.getInstance().get(query);
			if(dataObject.isEmpty()) { // check for read permission
				return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put ("statusmsg", "unauthorized");
			}

			content = (String) row.get("MAILCONTENT");
			prediction = (String) row.get("PREDICTION");

			// As in the approval path, a null row means VERIFIEDBY is already set and the earlier
			// verifier is reported.
			row = ziaDO.getRow("ZIA_ReopenPrediction",cri1);
			if(row != null) {			   
				row.set("VERIFIEDBY", userId);
				row.set("VERIFIEDON", System.currentTimeMillis());
				if(verifiedAs.equals("invalid")) {
					row.set("ISVALID", false);
					int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
					msg = bnd.getString("zianotification.thumpsdown.message",new Object[]{interval});
					statusMsg = "success";
				} else {
					msg = bnd.getString("zianotification.thumpsup.message");
					statusMsg = "success";
				}
				ziaDO.updateRow(row);
				ResourcesUtil.getInstance().update(ziaDO);					
			} else {
				row = ziaDO.getRow("ZIA_ReopenPrediction");
				Long oldUserId = (Long) row.get("VERIFIEDBY");
				String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
				msg = bnd.getString("zianotification.alreadyverified", new Object[] {XSSEncoder.getInstance().encodeHTML(oldUserName)});
				statusMsg = "alreadyverified";
			}
			returnJSON = new JSONObject();
			returnJSON.put("msg", msg);
			returnJSON.put("statusmsg", statusMsg);
			returnJSON.put("content", content);
			returnJSON.put("prediction", prediction);
			returnJSON.put("entityid", entityId);
			// Reopen predictions always belong to requests, so the module is fixed as "Request".
			returnJSON.put("module", "Request");
		}
		return returnJSON;
	}
}
