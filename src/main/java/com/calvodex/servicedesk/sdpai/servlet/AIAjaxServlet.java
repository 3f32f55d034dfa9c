/*
 * Serves the AJAX calls of the AI prediction screens and picks its work from the "command" request
 * parameter. doGet handles reads: it runs a text through ZiaOperationHandler, or it returns
 * display data for an action. doPost handles changes: it toggles an action's ACTION_ENABLED flag
 * and starts training, records a technician's valid or invalid verdict on a prediction, saves or
 * restores the training data set files, and discards or postpones a work-order suggestion. The two
 * verification commands call addApprovalVerification or addReopenVerification, which check
 * permission, stamp the prediction row once and return a JSON summary that doPost turns into
 * history and a notification. In most branches a failure is only printed to the stack trace;
 * getModifiedData and restoreDefaultData also write a failure status.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields, only the shared logger; each branch builds its own bundle,
 * parameter objects and JSON response.
 */
public class AIAjaxServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(AIAjaxServlet.class.getName());

    /**
     * Handles two read commands, getQueryResult and getData, matched case-insensitively. A missing
     * or unrecognised command gets a failure JSON carrying the localized not-supported message.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "command in doget::" + commandStr);
        if (commandStr != null && commandStr.equalsIgnoreCase("getQueryResult")) {
            try {
                // This bundle is keyed by the current user id, while the other branches build
                // their bundle from the request.
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                logger.log(Level.INFO, "inside getQueryresult");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String queryStr = request.getParameter("testdata");
                String actionVar = request.getParameter("action");
                QueryParameter qrParam = new QueryParameter();
                // QueryParameter setters chain, so the text sent as "testdata" and the action name
                // travel together into queryData.
                qrParam.setQueryString(queryStr).setActionName(actionVar);
                JSONObject jsonObject = ZiaOperationHandler.getInstance().queryData(qrParam);
                // getString throws if the engine's reply has no "prediction" key. Nothing has been
                // written yet at that point, so the catch leaves the response body empty.
                String action = jsonObject.getString("prediction");
                // The "action" parameter must be present, because it is dereferenced directly. For
                // approvalprediction, "Approve" maps to the approved-status label, "Reject" to the
                // rejected label and anything else to the unknown label. For actions other than
                // the two named here, the raw prediction text is returned unchanged.
                if(actionVar.equalsIgnoreCase("approvalprediction")){
                	if (action.equalsIgnoreCase("Approve")) {
                		action = bnd.getString("sdp.purchase.status.approved");
                    } else if (action.equalsIgnoreCase("Reject")) {
                    	action = bnd.getString("sdp.purchase.status.rejected");
                    }else {
                    	action = bnd.getString("zia.prediction.unknown");
                    }
                }else if(actionVar.equalsIgnoreCase("reopenprediction")){
                	if (action.equalsIgnoreCase("Reopen")) {
                        action = bnd.getString("zia.reopen.label");
                    } else if (action.equalsIgnoreCase("Retain Closure")) {
                        action = bnd.getString("zia.notreopen.label");
                    }else {
                    	action = bnd.getString("zia.prediction.unknown");
                    }
                }
                
                PrintWriter out = response.getWriter();
                // Response shape is {"status":"success","action":label}, sent under a text/plain
                // content type.
                out.print(new JSONObject().put("status", "success").put("action", action));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("getData")) {
            try {
                logger.log(Level.INFO, "inside getdata");
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                JSONObject jsonObject;
                String actionName = request.getParameter("action");
                // This flag is passed through to the client as not_yet_enabled.
                Boolean isNotYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
                // Balanced defaults to true, and only a present property overrides it.
                // Boolean.valueOf treats any text other than "true" (in any case) as false, so
                // "TRUE" gives true and "yes" gives false.
                Boolean isBalanced = true;
                if(actionName.equalsIgnoreCase("approvalprediction")){
                	if(AIUtil.getAIProperty("BALANCED_APPROVAL") != null){
                		isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_APPROVAL"));	
                	}
                }else{
                	if(AIUtil.getAIProperty("BALANCED_REOPEN") != null){
                		isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));	
                	} 
                }
                // The three status keys are put onto the object AIUtil returns, so they overwrite
                // any keys of the same name it already held.
                jsonObject = AIUtil.getDataToDisplay(actionName);
                logger.log(Level.FINE, "datajson::" + jsonObject);
                jsonObject.put("status", "success");
                jsonObject.put("not_yet_enabled", isNotYetEnabled);
                jsonObject.put("is_balanced", isBalanced);
                
                PrintWriter out = response.getWriter();
                out.print(jsonObject);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                // The fallback bundle comes from the request, so this branch does not depend on a
                // resolved user id.
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                PrintWriter out = response.getWriter();
                out.print(status);
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dispatches seven state-changing commands by case-insensitive match on "command"; anything
     * else gets the same not-supported failure JSON as doGet.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "in AIAjaxServlet doPost command: " + commandStr);
        if (commandStr != null && commandStr.equalsIgnoreCase("updatePrediction")) {
            try {
            	TrainingParameter trParams = new TrainingParameter();
                logger.log(Level.INFO, "inside prediction edit");
                String actionName = request.getParameter("actionname");
                // Training parameters start with no positive or negative samples; the toggle below
                // decides which other fields are set before any training call.
                trParams.setActionName(actionName).setPositiveJSON(null).setNegativeJSON(null);   
                // Both flags are read before the module row is changed, so they describe the state
                // as it was before this toggle.
                Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
                Boolean noBackupModel = AIUtil.isBackupModelNotAvailable(actionName);
                SDResourceBundle bnd = new SDResourceBundle(request);
                Long moduleId = null;
                Long portalId = null;
                // status starts as success; the enable path may change it to warning, or to
                // success-notify, which is turned back into success before the reply is sent.
                String action = "", succMsg = "", displayName = "", status = "success";
                // If no AI_Module row matches the action name, the if below is skipped and nothing
                // at all is written to the response.
                Criteria modCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), actionName, QueryConstants.EQUAL);
                DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", modCri);

                if (!moduleDO.isEmpty()) {
                    Row modRow = moduleDO.getFirstRow("AI_Module");
                    moduleId = (Long) modRow.get("MODULEID");
                    portalId = (Long) modRow.get("HELPDESKID");
                    Boolean isEnabled = (Boolean) modRow.get("ACTION_ENABLED");
					// A retired or license-expired portal skips both the toggle and the audit
					// entry, and gets a failure status with the restricted-portal message.
					if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
						// The stored flag decides the direction: true disables and false enables,
						// so repeated calls alternate between the two states.
						if (isEnabled) {
							modRow.set("ACTION_ENABLED", false);
							moduleDO.updateRow(modRow);
							// The flag is persisted before the message is built, so the change
							// stands even if building the message fails later.
							ResourcesUtil.getInstance().update(moduleDO);

							action = "prediction_disabled";
							// Any action name that does not match the first three falls through to
							// the template label.
							if ("approvalprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.approval.label");
							} else if ("reopenprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.reopen.label");
							} else if ("categoryprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.category.label");
							} else {
								displayName = bnd.getString("zia.template.label");
							}
							succMsg = bnd.getString("ziaconfig.prediction.disabled", new Object[]{displayName});
						} else {
							// The module bean is loaded before the flag is flipped; its action
							// decides which training route runs below.
							AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);

							modRow.set("ACTION_ENABLED", true);
							moduleDO.updateRow(modRow);
							ResourcesUtil.getInstance().update(moduleDO);
							// minLimit stays 0 unless the data set check below reports a failure.
							Long minLimit = 0L;
							// Approval and reopen train directly through ZiaOperationHandler;
							// every other action goes through getTrainingDataset and scheduling.
							if (aiModule.getAction().equalsIgnoreCase("approvalprediction")
									|| aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
								// On the first enable, both actions train with initial training
								// on; approval also has restore-to-default on, while reopen turns
								// it off. If the action was enabled before but no backup model
								// exists, approval trains the same way and reopen turns both flags
								// off. If neither case holds, no training starts here.
								if (notYetEnabled) {
									logger.log(Level.INFO, "Training not yet enabled.Start to train default data");
									trParams.setInitialTraining(true).setRestoreToDefault(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
									if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
										trParams.setRestoreToDefault(false);
									}
									ZiaOperationHandler.getInstance().trainData(trParams);
								} else if (noBackupModel) {
									logger.log(Level.INFO, "Trained model is not available. Start to train both default and custom");
									trParams.setInitialTraining(true).setRestoreToDefault(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
									if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
										trParams.setRestoreToDefault(false).setInitialTraining(false);
									}
									ZiaOperationHandler.getInstance().trainData(trParams);
								}
							} else {
					        	// For the remaining actions, the parameters carry only the module,
					        	// the create operation and the user before the data set check.
					        	trParams.setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
								// A "failure" status turns the reply into a warning whose message
								// shows the minLimit that AIUtil returned.
								JSONObject result = AIUtil.getTrainingDataset(trParams, false);
								if(result.getString("status").equals("failure")){
									// The daily update schedule is added only when the action had
									// never been enabled before.
									if(notYetEnabled){
										TrainingScheduler.addAIDailyUpdateSchedule();
									}
									status = "warning";
									minLimit = result.getLong("minLimit");
								}
								else{
									// If no job id is found, no training schedule is added, but
									// the status is still success-notify.
									Long jobId = AIUtil.getTrainingJobID(moduleId);
									if(jobId !=null){
									AIConfigUtil.addTrainingSchedule(jobId,"AIUserTrainingSchedule");
									}
									status = "success-notify";
								}
							}
							// For approval, the active model's file is expected at
							// <root>/ZIA/output/<modelId>; for example, root /opt/sd with model m1
							// gives /opt/sd/ZIA/output/m1. If that file is missing, an update
							// training run starts with initial and restore flags off. It reuses
							// trParams, so the sample fields stay null.
							if (aiModule.getAction().equalsIgnoreCase("approvalprediction")) {
								ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
								if (customModel != null) {
									String modelString = customModel.getModelId();
									logger.log(Level.INFO, "custom modelID::" + modelString);
									String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output" + File.separator + modelString;
									logger.log(Level.INFO, "custom modelpath::" + modelPath);
									File mfile = new File(modelPath);
									logger.log(Level.INFO, "file exists::" + mfile.exists());
									if (!mfile.exists()) {
										trParams.setInitialTraining(false).setRestoreToDefault(false).setAimodule(aiModule).setOperation("update").setUserID(HdServiceDeskUtil.getInstance().getUserId());
										ZiaOperationHandler.getInstance().trainData(trParams);
									}
								}
							}
							action = "prediction_enabled";
							if ("approvalprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.approval.label");
							} else if ("reopenprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.reopen.label");
							} else if ("categoryprediction".equalsIgnoreCase(actionName)) {
								displayName = bnd.getString("zia.category.label");
							} else {
								displayName = bnd.getString("zia.template.label");
							}
							// warning fills the message with the display name and minLimit, and
							// success-notify uses the notify text. In both of these cases the
							// status is changed for the client, while a plain success uses the
							// enabled text.
							if("warning".equals(status)){
								succMsg = bnd.getString("zia.training.warning", new Object[]{displayName, minLimit});
							}
							else if("success-notify".equals(status)){
								succMsg = bnd.getString("zia.training.notify", new Object[]{displayName});
								status="success";
							}
							else{
								succMsg = bnd.getString("ziaconfig.prediction.enabled", new Object[]{displayName});
							}
						}
						// The audit entry is written after either direction, recording
						// prediction_enabled or prediction_disabled against the module id.
						HashMap<String, Object> auditMap = new HashMap<>();
						auditMap.put("entityId", moduleId);
						auditMap.put("module", "ziaconfigurations");
						auditMap.put("operation", action);
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, (EntityBeanObject) null, auditMap);
					} else {
						succMsg = bnd.getString("mdh.restricted.portals.cud.msg");
						status = "failure";
					}
                    // The reply is {status, message}, where status is success, warning or failure.
                    response.setContentType("text/json");
                    PrintWriter out = response.getWriter();
                    JSONObject responseJSON = new JSONObject();
                    responseJSON.put("status", status);
                    responseJSON.put("message", succMsg);
                    out.print(responseJSON);
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (commandStr != null && commandStr.equalsIgnoreCase("updateUnknownVerification")) {
            try {
                logger.log(Level.INFO, "inside updateunknown verification");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject verifiedJSON = new JSONObject();
                String prediction = "";
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                String verifiedAs = request.getParameter("verifiedas");
                // A missing or non-numeric ziaid throws here, before any response is written, so
                // the body stays empty.
                Long ziaId = Long.valueOf(request.getParameter("ziaid"));
                String fromModule = request.getParameter("frommodule");
                String action = request.getParameter("action");
                // For an action other than the two handled here, verifiedJSON stays an empty
                // object. Its getString("statusmsg") then throws, and the branch ends in the
                // catch.
                if("approvalprediction".equalsIgnoreCase(action)){
                	verifiedJSON = addApprovalVerification(ziaId, verifiedAs);
                }
                else if("reopenprediction".equalsIgnoreCase(action)){
                	verifiedJSON = addReopenVerification(ziaId, verifiedAs);
                }
                // verifiedJSON is null when no prediction row has this id. In that case only the
                // failure status is sent, because org.json drops a key that is put with a null
                // value.
                if (verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")) {
                    // The raw prediction of either action is mapped to its localized label; any
                    // value not listed here gets the unknown label.
                    if (verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")) {
                        prediction = bnd.getString("sdp.purchase.status.approved");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")) {
                        prediction = bnd.getString("sdp.purchase.status.rejected");
                    }else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")){
           			 	prediction = bnd.getString("zia.reopen.label");
           		    } else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")){
           			 	prediction = bnd.getString("zia.notreopen.label");
           		    } else {
                        prediction = bnd.getString("zia.prediction.unknown");
                    }
                    // A case-insensitive "valid" gives the valid history label; any other text
                    // gives the invalid label.
                    if (verifiedAs.equalsIgnoreCase("valid")) {
                        verifiedAs = bnd.getString("zia.history.validprediction");
                    } else {
                        verifiedAs = bnd.getString("zia.history.invalidprediction");
                    }
                    JSONObject appHistoryJSON = new JSONObject();
                    appHistoryJSON.put("module", verifiedJSON.getString("module"));
                    appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
                    appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
                    appHistoryJSON.put("prediction", prediction);
                    appHistoryJSON.put("verifiedas", verifiedAs);
                    // The history operation is APPROVAL_VERIFIED for reopen predictions as well.
                    appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
                    AIUtil.updateVerificationHistory(appHistoryJSON);

                    JSONObject messageJson = new JSONObject();
                    messageJson.put("entityid", verifiedJSON.getLong("entityid"));
                    messageJson.put("module", verifiedJSON.getString("module"));
                    // The id in the notification is the raw request string, not the parsed Long.
                    messageJson.put("zia_approval_id", request.getParameter("ziaid"));
                    messageJson.put("from_module", fromModule);
                    messageJson.put("action", action);
                    AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");
                }

                // The body carries the helper's msg and its statusmsg, which is success,
                // alreadyverified or unauthorized, or failure when no row was found.
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("message", verifiedJSON != null ? verifiedJSON.getString("msg") : null);
                responseJSON.put("status", verifiedJSON != null ? verifiedJSON.getString("statusmsg") : "failure");
                PrintWriter out = response.getWriter();
                out.print(responseJSON);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("updateTechVerification")) {
            try {
                logger.log(Level.INFO, "inside updatetech verification");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject verifiedJSON = new JSONObject();
                String prediction = "";
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                String verifiedAs = request.getParameter("verifiedas");
                Long ziaId = Long.valueOf(request.getParameter("ziaid"));
                String fromModule = request.getParameter("frommodule");
                String action = request.getParameter("action");
                if("approvalprediction".equalsIgnoreCase(action)){
                	verifiedJSON = addApprovalVerification(ziaId, verifiedAs);
                }
                else if("reopenprediction".equalsIgnoreCase(action)){
                	verifiedJSON = addReopenVerification(ziaId, verifiedAs);
                }
                // The history entry and the notification happen only when the helper stamped the
                // row in this call.
                if (verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")) {
                    if (verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")) {
                        prediction = bnd.getString("sdp.purchase.status.approved");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")) {
                        prediction = bnd.getString("sdp.purchase.status.rejected");
                    }else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")){
           			 	prediction = bnd.getString("zia.reopen.label");
           		    } else if(verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")){
           			 	prediction = bnd.getString("zia.notreopen.label");
           		    } else {
                        prediction = bnd.getString("zia.prediction.unknown");
                    }

                    if (verifiedAs.equalsIgnoreCase("valid")) {
                        verifiedAs = bnd.getString("zia.history.validprediction");
                    } else {
                        verifiedAs = bnd.getString("zia.history.invalidprediction");
                    }
                    JSONObject appHistoryJSON = new JSONObject();
                    appHistoryJSON.put("module", verifiedJSON.getString("module"));
                    appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
                    appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
                    appHistoryJSON.put("prediction", prediction);
                    appHistoryJSON.put("verifiedas", verifiedAs);
                    appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
                    AIUtil.updateVerificationHistory(appHistoryJSON);

                    JSONObject messageJson = new JSONObject();
                    messageJson.put("entityid", verifiedJSON.getLong("entityid"));
                    messageJson.put("module", verifiedJSON.getString("module"));
                    messageJson.put("zia_approval_id", request.getParameter("ziaid"));
                    messageJson.put("from_module", fromModule);
                    messageJson.put("action", action);
                    AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");
                }

                // The body carries the helper's msg and statusmsg, which is success,
                // alreadyverified or unauthorized.
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("message", verifiedJSON.getString("msg"));
                responseJSON.put("status", verifiedJSON.getString("statusmsg"));
                PrintWriter out = response.getWriter();
                out.print(responseJSON);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("getModifiedData")) {
            try {
            	TrainingParameter trParams = new TrainingParameter();
                logger.log(Level.INFO, "inside appdata ::");
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                JSONObject resultObj = new JSONObject();
                String message = "";
                
                String action = request.getParameter("action");
                trParams.setActionName(action).setPositiveJSON(null).setNegativeJSON(null);
                SDResourceBundle bnd = new SDResourceBundle(request);
                // Approval is the default module and message. Only an exact, case-sensitive
                // "reopenprediction" switches both to the reopen module and message.
                String successMsg = bnd.getString("approval.imbalaceddata.msg");
                AIModule aimodule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
                if("reopenprediction".equals(action)){
                	aimodule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
                	successMsg = bnd.getString("reopen.imbalaceddata.msg");
                }
                // The portal comes from the thread-local helpdesk and decides both the restriction
                // check and the file name below.
                Long portalId = MDHThreadLocal.getHelpdesk();
                Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(action);
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
		            // Uses the same training choice as updatePrediction: a first enable, or a
		            // missing backup model, starts training before the new data is read.
		            if (notYetEnabled) {
		            	trParams.setInitialTraining(true).setRestoreToDefault(true).setAimodule(aimodule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
		                if(aimodule.getAction().equalsIgnoreCase("reopenprediction")){
		                	trParams.setRestoreToDefault(false);
		                }
		                ZiaOperationHandler.getInstance().trainData(trParams);
		                // This message is set only on first enable. It is replaced later if the
		                // data turns out to be customized.
		                message = bnd.getString("zia.data.trained");
		            }else if(AIUtil.isBackupModelNotAvailable(action)){
		            	trParams.setInitialTraining(true).setRestoreToDefault(true).setAimodule(aimodule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
		                if(aimodule.getAction().equalsIgnoreCase("reopenprediction")){
		                	trParams.setRestoreToDefault(false).setInitialTraining(false);
		                }
		                ZiaOperationHandler.getInstance().trainData(trParams);
		            }
	                JSONObject positiveJSON = new JSONObject();
	                JSONObject negativeJSON = new JSONObject();
	                JSONObject newData = new JSONObject();
	                // positiveData, negativeData, positiveCount, negativeCount and fromVal must
	                // all be sent; each text is split into lines on "\n".
	                String[] positiveData = request.getParameter("positiveData").split("\n");
	                String[] negativeData = request.getParameter("negativeData").split("\n");
	                Long positiveCount = new Long(request.getParameter("positiveCount"));
	                Long negativeCount = new Long(request.getParameter("negativeCount"));
	                // For reopen the counts are forced to 0, so every non-empty line is taken.
	                if(action.equalsIgnoreCase("reopenprediction")){
	                	positiveCount = 0L;
	                	negativeCount = 0L;
	                }
	                String fromVal = request.getParameter("fromVal");
	                Boolean isDataCustomized = true;
	                // every line is counted; only non-empty lines past the given count are taken
	                Long datacount = 0L;
	                // Example: with positiveCount 2 and text "a\nb\nc\n\nd", lines a and b are
	                // skipped (numbers 1 and 2), c is kept (3), the empty line is skipped (4) and
	                // d is kept (5), giving {c:"1", d:"1"}. Duplicate lines collapse to a single
	                // key.
	                for(String dataval : positiveData) {
	                    datacount++;
	                    if (!dataval.trim().equals("") && datacount > positiveCount) {
	                        positiveJSON.put(dataval, "1");
	                    }
	                }
	    
	                datacount = 0L;
	                for(String dataval : negativeData) {
	                    datacount++;
	                    // Negative samples take the value "0", positive ones "1", and both are
	                    // keyed by the untrimmed line text.
	                    if (!dataval.trim().equals("") && datacount > negativeCount) {
	                        negativeJSON.put(dataval, "0");
	                    }
	                }
	                logger.log(Level.INFO, "applength::" + positiveJSON.length() + "::rejlength::" + negativeJSON.length());
	                Boolean isBalancedData = true;
	                // With no new lines on either side, the portal's customized file is deleted if
	                // it exists. Otherwise the reply is "no changes", and the audit entry and save
	                // message are skipped.
	                if (positiveJSON.length() == 0 && negativeJSON.length() == 0) {
	                    Long currentPortal = MDHThreadLocal.getHelpdesk();
	                    String subFileName = "emailapproval";
	                    if("reopenprediction".equalsIgnoreCase(action)){
	                    	subFileName = "reopen";
	                    }
	                    // Example: reopen on non-default portal 5 gives customized-reopen-5.csv;
	                    // on the default portal it is customized-reopen.csv.
	                    String fileName = "customized-"+subFileName+".csv";
	                    if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
	                        fileName = "customized-"+subFileName+"-" + currentPortal + ".csv";
	                    }
	                    // Data set files live under the server home's ZIA/dataset folder, while
	                    // model files live under the root directory's ZIA/output.
	                    String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
	                    File customFile = new File(customFilePath);
	                    logger.log(Level.INFO, "file exists::" + customFile.exists());
	                    if (customFile.exists()) {
	                        customFile.delete();
	                        // "delete" clears the stored balance status.
	                        AIUtil.setDataBalancedStatus("delete",action);
	                    } else {
	                        message = bnd.getString("sdp.common.nochangestosave");
	                        isDataCustomized = false;
	                    }
	                } else {
	                    // A balanced set clears the stored status. An unbalanced one stores
	                    // "false", which later selects the imbalanced-data message.
	                    isBalancedData = AIUtil.isBalancedData(positiveJSON, negativeJSON);
	                    logger.log(Level.INFO, "isBalancedData::" + isBalancedData);
	                    if (isBalancedData) {
	                        AIUtil.setDataBalancedStatus("delete",action);
	                    } else {
	                        AIUtil.setDataBalancedStatus(isBalancedData.toString(),action);
	                    }
	                    newData.put("positive", positiveJSON);
	                    newData.put("negative", negativeJSON);
	                    newData.put("action", action);
	                    logger.log(Level.FINE, "positiveData::" + positiveJSON + "::negativeData::" + negativeJSON);
	                    // processDataFromWizard receives {positive, negative, action} with only
	                    // the lines newly added.
	                    AIUtil.processDataFromWizard(newData);
	                }
	                if(isDataCustomized){
	                	// From the configuration page the change goes to the admin audit; from
	                	// anywhere else a system log entry is written, with approval wording even
	                	// for reopen.
	                	if(fromVal.equalsIgnoreCase("ziaconfiguration")){
			                HashMap<String, Object> auditMap = new HashMap<>();
			                auditMap.put("entityId", aimodule.getId());
			                auditMap.put("module", "ziaconfigurations");
			                auditMap.put("operation", "data_customized");
			                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List)null, (EntityBeanObject)null, auditMap);            	
	                	}else{
		   					String mess = "Data set for Zia's approval prediction is updated";
		   				   	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
	                	}
	                    message = bnd.getString("zia.savedata.successmsg");
		                // Unbalanced data replaces the save message with the approval or reopen
		                // imbalance message chosen above.
		                if(!isBalancedData){
		                	message = successMsg;
		                }
	                }
	                // Uses the same defaulting as getData: true unless the matching property is
	                // present, read after the status update above.
	                Boolean isAppBalanced = true; 
	                if("approvalprediction".equalsIgnoreCase(action) && AIUtil.getAIProperty("BALANCED_APPROVAL") != null){
	                	isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_APPROVAL"));	
	                }
	                else if("reopenprediction".equalsIgnoreCase(action) && AIUtil.getAIProperty("BALANCED_REOPEN") != null){
	                	isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));	
	                } 
	                resultObj.put("status", "success");
	                resultObj.put("message", message);
                	resultObj.put("not_yet_enabled", notYetEnabled);
                	resultObj.put("is_app_balanced", isAppBalanced);
                }
                else {
                    message = bnd.getString("mdh.restricted.portals.cud.msg");
                    resultObj.put("status", "failure");
                    resultObj.put("message", message);
                }
                out.print(resultObj);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The writer was obtained before the try, so this failure body goes to the same
                // response.
                response.getWriter().print("{\"status\" :\"failure\"}");
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("restoreDefaultData")) {
            logger.log(Level.INFO, "inside restoreDefaultData");
            TrainingParameter trParams = new TrainingParameter();
            String fromVal = request.getParameter("fromVal");
            String actionName = request.getParameter("action");
            trParams.setActionName(actionName).setPositiveJSON(null).setNegativeJSON(null);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            // The writer is taken outside the try so the catch can write the failure status; it is
            // closed after either outcome.
            PrintWriter out = response.getWriter();
            try {
            	Long currentPortal = MDHThreadLocal.getHelpdesk();
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
                	// For an action other than the two, no file is touched and aimodule stays a
                	// fresh AIModule whose id is used for the job lookup.
                	AIModule aimodule = new AIModule();
                	if("approvalprediction".equalsIgnoreCase(actionName)){
	                	String fileName = "customized-emailapproval.csv";
	                	if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
	                    	fileName = "customized-emailapproval-" + currentPortal + ".csv";
	                	}
	                   	String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
	                   	// The result of the delete is ignored, so a file that is already absent is
	                   	// not an error. Approval only deletes the file; it copies no default in
	                   	// its place.
	                   	new File(customFilePath).delete();
	                   	aimodule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
                	}
                	else if("reopenprediction".equalsIgnoreCase(actionName)){
                		String fileName = "customized-reopen.csv";
	                	if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
	                    	fileName = "customized-reopen-" + currentPortal + ".csv";
	                	}
	                   	String customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
		                String defaultFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "default-reopen.csv";
	                   	new File(customFilePath).delete();
	                    // copyFile overwrites the destination. It throws if default-reopen.csv is
	                    // absent, which ends in the failure status.
	                    FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
	                    aimodule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
                	}
               	 	AIUtil.setDataBalancedStatus("delete",actionName);
               	 	Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
					// The module's training job is fetched through a GET on zia_training_job and
					// attached to the parameters, so the update training targets that job.
					APIRequest apiRequest=SDPAPIUtil.invokeAPICall("zia_training_job", jobId,EntityOperation.GET, null, null, false, null);
					TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
					trParams.setJob(trainingJob);
					trParams.setRestoreToDefault(true).setAimodule(aimodule).setOperation("update").setUserID(HdServiceDeskUtil.getInstance().getUserId());
               	 	ZiaOperationHandler.getInstance().trainData(trParams);
               	 	if(fromVal.equalsIgnoreCase("ziaconfiguration")){
		                HashMap<String, Object> auditMap = new HashMap<>();
		                auditMap.put("entityId", aimodule.getId());
		                auditMap.put("module", "ziaconfigurations");
		                auditMap.put("operation", "data_restored");
		                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List)null, (EntityBeanObject)null, auditMap);
               	 	}else{
	   					String mess = "Default data set is restored for Zia's approval prediction";
	   				   	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
               	 	}
               	 	out.print("{\"status\" :\"success\"}");
                }else {
               	 // A retired or license-expired portal gets status retiredportal, and nothing is
               	 // changed.
               	 out.print("{\"status\" :\"retiredportal\"}");
                } 
            } catch (Exception e) {
                e.printStackTrace();
                out.print("{\"status\" :\"failure\"}");
            }
            out.close();
       } else if (commandStr != null && commandStr.equalsIgnoreCase("discardZiaSuggestion")) {
           try {
           	 logger.log(Level.INFO, " Action : discardAISuggestion ");
				// A missing or non-numeric woId throws before anything is written, leaving an
				// empty response.
				Long woId = Long.valueOf(request.getParameter("woId"));
				String action = request.getParameter("action");
				String tempId = request.getParameter("tempId");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action).put("rejectedTempID", tempId))) {
					AIUtil.discardAISuggestion(woId, action, tempId);
					out.print("{\"status\" :\"success\"}");
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.print("{\"status\" :\"failure\"}");
				}
                out.close();
           } catch (Exception e) {
               e.printStackTrace();
           }
       } else if (commandStr != null && commandStr.equalsIgnoreCase("remindLaterZiaSuggestion")) {
           try {
           	 logger.log(Level.INFO, " Action : remindLaterZiaSuggestion ");
				Long woId = Long.valueOf(request.getParameter("woId"));
				String action = request.getParameter("action");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action))) {
					AIUtil.updateRemaindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
					out.print("{\"status\" :\"success\"}");
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					out.print("{\"status\" :\"failure\"}");
				}
                out.close();
           } catch (Exception e) {
               e.printStackTrace();
           }
       } else {
            try {
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                PrintWriter out = response.getWriter();
                out.print(status);
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks one ZIA_ApprovalPrediction row as verified by the current user, at most once. It first
     * checks the role for the row's module and, for requests and changes, that the user can see
     * the linked record. Returns null when no row has the id, and a msg plus "unauthorized" when a
     * check fails. Otherwise it returns msg, statusmsg (success or alreadyverified), content,
     * prediction, entityid and module.
     */
    public JSONObject addApprovalVerification(Long ziaId, String verifiedAs) throws Exception {
        JSONObject returnJSON = null;
        Long entityId = null;
        String module = null;
        String content = null;
        String prediction = null;
        String msg = null;
        String statusMsg = null;
        // Keys must match the stored MODULE text exactly. A module outside these four looks up a
        // null role name.
        HashMap<String, String> roleMap = new HashMap<>(4);
        roleMap.put("Request", "ModifyRequests");
        roleMap.put("Change", "ModifyChanges");
        roleMap.put("PurchaseOrder", "ModifyPurchaseOrder");
        roleMap.put("PurchaseRequest", "ModifyPR");
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Criteria cri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaId, QueryConstants.EQUAL);
        DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", cri);
        if (!ziaDO.isEmpty()) {
            // Matches the row only while VERIFIEDBY is still null; this is what lets a row be
            // verified only once.
            Criteria cri1 = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), (Object)null, QueryConstants.EQUAL);
            Row row = ziaDO.getRow("ZIA_ApprovalPrediction");
            module = (String)row.get("MODULE");
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module))) {
                return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
            }
            // The module is compared case-insensitively here, unlike the exact key lookup in the
            // role map above.
            if (module.equalsIgnoreCase("request")) {
                entityId = (Long)row.get("WORKORDERID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
                // Request scoping limits the query to work orders this user may see; an empty
                // result means unauthorized.
                WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                if (dataObject.isEmpty()) {
                    return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
                }
            }else if(module.equalsIgnoreCase("change")) {
                entityId = (Long)row.get("CHANGEID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                // For changes, the site and group restriction criteria are ANDed with the id, so a
                // change outside the user's scope returns no row.
                Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null);
                query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityId, QueryConstants.EQUAL).and(siteAndGroupCrit));
                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                if (dataObject.isEmpty()) {
                	return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
                }
            } else if(module.equalsIgnoreCase("purchaseorder")){
            	// Purchase orders and purchase requests are checked only by role; no per-record
            	// visibility query runs.
            	entityId = (Long)row.get("PURCHASEORDERID");
            } else if(module.equalsIgnoreCase("purchaserequest")){
            	entityId = (Long)row.get("PURCHASEREQUESTID");
            }
            content = (String)row.get("MAILCONTENT");
            prediction = (String)row.get("PREDICTION");
            // Looks up the row again with the unverified criteria. Null here means someone has
            // already verified it.
            row = ziaDO.getRow("ZIA_ApprovalPrediction", cri1);
            if (row != null) {
                row.set("VERIFIEDBY", userId);
                row.set("VERIFIEDON", System.currentTimeMillis());
                // Only the exact text "invalid" sets ISVALID to false. Any other value leaves
                // ISVALID unchanged and gives the thumbs-up message.
                if (verifiedAs.equals("invalid")) {
                    row.set("ISVALID", false);
                    // update_schedule_interval must hold an integer; its value is shown in the
                    // thumbs-down message.
                    int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
                    msg = bnd.getString("zianotification.thumpsdown.message", new Object[]{Integer.valueOf(interval)});
                    statusMsg = "success";
                }
                else {
                    msg = bnd.getString("zianotification.thumpsup.message");
                    statusMsg = "success";
                }
                ziaDO.updateRow(row);
                ResourcesUtil.getInstance().update(ziaDO);
            }
            else {
                row = ziaDO.getRow("ZIA_ApprovalPrediction");
                // For an already-verified row, the reply names the earlier verifier, looked up
                // from the stored VERIFIEDBY.
                Long oldUserId = (Long)row.get("VERIFIEDBY");
                String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
                msg = bnd.getString("zianotification.alreadyverified", new Object[]{oldUserName});
                statusMsg = "alreadyverified";
            }
            // content, prediction and entityid were read before the verification step, so they are
            // returned in both the success and already-verified cases.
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
	 * Does the same one-time verification on a ZIA_ReopenPrediction row. The ModifyRequests role
	 * is checked before the row is loaded, so a user without it gets "unauthorized" even for an
	 * unknown id.
	 */
	public JSONObject addReopenVerification(Long ziaId, String verifiedAs) throws Exception {
        JSONObject returnJSON = null;
        Long entityId = null;
        String module = null;
        String content = null;
        String prediction = null;
        String msg = null;
        String statusMsg = null;
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (!HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
            return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
        }
        Criteria cri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaId, QueryConstants.EQUAL);
        DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", cri);
        if (!ziaDO.isEmpty()) {
            Criteria cri1 = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), (Object)null, QueryConstants.EQUAL);
            Row row = ziaDO.getRow("ZIA_ReopenPrediction");
            entityId = (Long)row.get("WORKORDERID");
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
            // Request scoping decides whether this user may see the reopened work order; an empty
            // result returns unauthorized.
            WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
            DataObject dataObject = ResourcesUtil.getInstance().get(query);
            if (dataObject.isEmpty()) {
                return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
            }
            content = (String)row.get("MAILCONTENT");
            prediction = (String)row.get("PREDICTION");
            // As in the approval helper, a null row means VERIFIEDBY was already set and only the
            // earlier verifier's name is reported.
            row = ziaDO.getRow("ZIA_ReopenPrediction", cri1);
            if (row != null) {
                row.set("VERIFIEDBY", userId);
                row.set("VERIFIEDON", System.currentTimeMillis());
                if (verifiedAs.equals("invalid")) {
                    row.set("ISVALID", false);
                    int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
                    msg = bnd.getString("zianotification.thumpsdown.message", new Object[]{Integer.valueOf(interval)});
                    statusMsg = "success";
                }
                else {
                    msg = bnd.getString("zianotification.thumpsup.message");
                    statusMsg = "success";
                }
                ziaDO.updateRow(row);
                ResourcesUtil.getInstance().update(ziaDO);
            }
            else {
                row = ziaDO.getRow("ZIA_ReopenPrediction");
                Long oldUserId = (Long)row.get("VERIFIEDBY");
                String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
                msg = bnd.getString("zianotification.alreadyverified", new Object[]{oldUserName});
                statusMsg = "alreadyverified";
            }
            returnJSON = new JSONObject();
            returnJSON.put("msg", msg);
            returnJSON.put("statusmsg", statusMsg);
            returnJSON.put("content", content);
            returnJSON.put("prediction", prediction);
            returnJSON.put("entityid", entityId);
            // Module is always reported as "Request", because reopen predictions are linked only
            // to work orders.
            returnJSON.put("module", "Request");
        }
        return returnJSON;
    }

}
