/*
 * Serves the quick-setup wizard's JSON calls. Each GET names an action. The action either records
 * a wizard step's input in the shared setup state held by AplusQSUtil, or starts or resumes a
 * stage through Downloader, Installer or SyncInitiator. When no action matches, the stored
 * currentAction (precheck, download, install or integ) decides which stage's progress is polled
 * and reported. Every request first needs the SDAdmin permission and restarts the flow screen
 * task. Apart from the permission redirect, each request ends in setResult, which writes
 * isSuccess, the static message and the whole setup JSON as the response.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.servlet;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Downloader;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Installer;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.SyncInitiator;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WizardHandler extends HttpServlet implements AplusQSConstants {

	/**
	 * Localized text source for every message built here; it is static and reloaded each time the
	 * servlet is constructed.
	 */
	private static SDResourceBundle bnd = null;
	/**
	 * Set by a branch before its risky work, so the catch blocks can prefix the failure text with
	 * the stage that failed. Being static, it keeps its last value across requests until another
	 * branch sets it.
	 */
	private static String failedOperation = "";
	/**
	 * Static text returned as "message"; setResult reads it, and the ConnectException handler
	 * checks its current value before replacing it.
	 */
	private static String message = "";
	/**
	 * Assigned at the start of each doGet and read again by setResult, so setResult relies on
	 * doGet having set it first.
	 */
	AplusQSUtil aplusQSUtil = null;

	public WizardHandler() throws Exception {
		bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
	}

	/**
	 * Synchronized, so requests on this instance run one at a time and do not interleave their
	 * writes to the shared message, failedOperation and aplusQSUtil fields.
	 */
	@Override
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject resultJSON = new JSONObject();
		boolean isSuccess = false;
		// A missing action matches none of the explicit names, so the request falls through to the
		// currentAction polling branches.
		String action = request.getParameter("action");
		ZRLogger.log(Level.INFO,"[QSwizard] :: action: : {0}",action);		
		if(action != null) {
			action = action.trim();
		}
		try {
			aplusQSUtil = AplusQSUtil.getInstance();
			// Checked before any state change; non-admins get a redirect and no JSON body.
			if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin")) {
				response.sendRedirect("/jsp/AuthError.jsp");
				return ;
			}
			
			// Started on every request and stopped again in setResult only when the result is a
			// failure.
			AplusQSUtil.invokeFlowScreenTask();
			// Read before the action branches run, so a branch that changes currentAction
			// (configureInputs sets "precheck") affects only later requests.
			String currentAction = aplusQSUtil.getString("currentAction");
			if("launchQsetupPopup".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] launchQsetupPopup invoked..");
				failedOperation = bnd.getString("qsetup.setup.failed");
				String lastScreen = aplusQSUtil.getString("LastLoadedScreen");
				// Screen "1" with a stored OS-type error reports that error. Screen "4" with the
				// input flag stored as "false" reports the input message. Anything else counts as
				// success.
				if("1".equals(lastScreen) && aplusQSUtil.getString("ostypeError") != null) {
					message = aplusQSUtil.getString("ostypeError");
				} else if("4".equals(lastScreen) && "false".equals(aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot"))) {
					message = aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
				} else {
					message = AplusQSUtil.successMessage;
					isSuccess = true;
				}				
			} else if("launchQSFromAdmin".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] Launched from admin");
				// The stored setup is reset only when no setup is in progress, so relaunching from
				// admin during a run resumes it; a fresh reset defaults the install type to
				// "same".
				if(!aplusQSUtil.isQuickSetupInProcess()) {
					aplusQSUtil.deleteAplusJson();
					aplusQSUtil.setDefaultProps();
					aplusQSUtil.setInstallType("same");
				}
				aplusQSUtil.addAplusAttribute("qsetupname", "qsetup.setupwizard.label");
				message = AplusQSUtil.successMessage;
				isSuccess = true;				
			} else if ("doItMyself".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] doItMyself invoked..");
				// Preset failure text; if any reset step below throws, the exception is only
				// logged, and this text goes back with isSuccess false.
				message = bnd.getString("sdp.setup.cab.genException")+"<br>"+AplusQSUtil.supportZipMsg;
				try {
					aplusQSUtil.setInstallType("");
					aplusQSUtil.deleteAplusJson();
					aplusQSUtil.setDefaultProps();
					AplusQSUtil.removeMEAPlussDir();
					message = AplusQSUtil.successMessage;
					isSuccess = true;
				}catch(Exception e) {
					ZRLogger.log(Level.INFO,"[QSwizard] Inside doItMyself:  : ", e);
				}
				
			} else if ("saveInstallType".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] saveInstallType invoked..");
				try {
					failedOperation = bnd.getString("qsetup.setup.failed");
					String installType = request.getParameter("type");
					aplusQSUtil.setInstallType(installType);
					boolean isErr = false;
					// Only the "same" type can fail, and only when an OS-type error was recorded
					// earlier; any other value, including null, is accepted as given.
					if("same".equals(installType)) {
						String ostypeErr = aplusQSUtil.getString("ostypeError");
						if(ostypeErr != null) {
							message = aplusQSUtil.getString("ostypeError");
							isErr = true;
						}
						if(!isErr) {
							isSuccess = true;
							message = AplusQSUtil.successMessage;
						}
					} else {
						isSuccess = true;
						message = AplusQSUtil.successMessage;
					}
				} catch(Exception e) {
					ZRLogger.log(Level.SEVERE,"[QSetupErr] Unable to save installation type due to :::",e);
					// Rethrown so the outer catch builds the reply using the failedOperation text
					// set above.
					throw e;
				}
			} else if ("setLicenseChkValue".equals(action)) { 
				ZRLogger.log(Level.INFO,"[QSwizard] setLicenseChkValue invoked..");
				String licChkVal = request.getParameter("chkVal");
				// Marks screen 2 and persists the licence choice exactly as sent, which may be
				// null.
				aplusQSUtil.addAplusAttribute("LastLoadedScreen","2");
				aplusQSUtil.addAplusAttribute("isLicenseAgreed", licChkVal);
				aplusQSUtil.saveToJsonFile();
				isSuccess = true;
				message = AplusQSUtil.successMessage;				
			} else if ("configureInputs".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] configureInputs invoked..");
				try {					
					// Screen 3 is recorded before the email is validated, so a rejected email
					// still leaves LastLoadedScreen at "3".
					aplusQSUtil.addAplusAttribute("LastLoadedScreen","3");
					failedOperation = bnd.getString("qsetup.config.save.failed");
					String adminEmailAddress = request.getParameter("adminEmailAddress");
					// A missing or empty email throws here, and the outer catch reports it with
					// the config-save failure text.
					if(adminEmailAddress == null || "".equals(adminEmailAddress) ) {
						throw new Exception("[QSetupError]adminEmailAddress is set as null");
					}
					aplusQSUtil.setAdminEmail(adminEmailAddress);
					isSuccess = true;
					message = AplusQSUtil.successMessage;
					// With currentAction at "precheck", later requests without a matching action
					// reach the precheck branch, which starts the download once all checks are
					// done with zero errors.
					aplusQSUtil.addAplusAttribute("currentAction", "precheck");
					aplusQSUtil.addAplusAttribute("isPreChkStarted",false);
				} catch(Exception e) {
					ZRLogger.log(Level.SEVERE,"[QSetupErr]Unable to save emailid due to :::",e);
					throw e;
				}
			} else if("getZCInputs".equals(action)) {
				// Inputs are fetched only when prechecks have not started and the input flag is
				// not already true; otherwise the call reports success at once.
				if(!aplusQSUtil.getBoolean("isPreChkStarted") && !aplusQSUtil.getBoolean("PrechkStatus_Is_ZCreatorInputGot")) {
					ZRLogger.log(Level.INFO,"[QSwizard] getZCInputs invoked..");
					failedOperation = bnd.getString("qsetup.preinstall.check.failed");
					// This preset text survives only a ConnectException, because that handler
					// replaces message only when it still equals the success text.
					message = failedOperation + " "+ bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
					aplusQSUtil.setZCreatorInputs();
					if("false".equals(aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot"))) {
						message = aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
					} else {
						message = AplusQSUtil.successMessage;
						isSuccess = true;
					}
				} else {
					message = AplusQSUtil.successMessage;
					isSuccess = true;
				}
			} else if ("getServerInfo".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] getServerInfo invoked..");
				try {
					failedOperation = bnd.getString("qsetup.preinstall.check.failed"); 
					message = failedOperation + " "+ bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
					// The result flag comes only from checkServerDetails; the list of check
					// failures built below affects only the message and the stored attributes.
					isSuccess = aplusQSUtil.checkServerDetails();
					
					// Each failing check appends "<br><b>n. text</b>", with n taken from this
					// counter. For example, if the internet check and the space check both fail,
					// the items are numbered 1 and 2 and the count ends at 2.
					int errMsgCount = 0;
					String netErrMsg = bnd.getString("qsetup.prechk.fail.reasons")+"<br><br>";
					
					String succMsg = AplusQSUtil.successMessage;
					String netAvailMsg = aplusQSUtil.getString("INTERNET_AVAIL_MESSAGE");
					
					if(!succMsg.equals(netAvailMsg)) {
						errMsgCount+=1;
						netErrMsg += "<br><b>"+errMsgCount+". "+netAvailMsg+"</b>";
					}
					if("true".equals(aplusQSUtil.getString("isNetAvailable"))) {
						// A missing read/write message becomes empty, so a failed overwrite below
						// still adds a numbered item, with blank text.
						String writePermissionMsg = aplusQSUtil.getString("READ_WRITE_ALLOW_MESSAGE") != null ? aplusQSUtil.getString("READ_WRITE_ALLOW_MESSAGE"):"";
						// Runs only when the network is reported available; a false return counts
						// as a failure even if the permission message is the success text.
						boolean isOverwritten = aplusQSUtil.configureInputs();
						if(!succMsg.equals(writePermissionMsg) || !isOverwritten) {
							errMsgCount+=1;
							netErrMsg += "<br><b>"+ errMsgCount+ ". " + writePermissionMsg+"</b>";
						}
					}
					String spaceAvailMsg = aplusQSUtil.getString("SPACE_AVAILABILITY_MESSAGE");
					if(!succMsg.equals(spaceAvailMsg)) {
						errMsgCount+=1;
						netErrMsg += "<br><b>"+errMsgCount+ ". "+spaceAvailMsg+"</b>";
					}
					String inInstallFoundMsg = aplusQSUtil.getString("NO_INSTALLATION_FOUND_MESSAGE");
					if(!succMsg.equals(inInstallFoundMsg)) {
						errMsgCount+=1;
						netErrMsg += "<br><b>"+errMsgCount+ ". "+inInstallFoundMsg+"</b>";
					}
					// Stored so that the precheck polling branch can require the value "0" before
					// it starts the download.
					aplusQSUtil.addAplusAttribute("errMsgCount",errMsgCount);
					
					if(errMsgCount > 0) {
						netErrMsg+= "<br><br>"+AplusQSUtil.supportZipMsg;
						aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE", netErrMsg);
						message = netErrMsg;
					} else {
						aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE", succMsg);
						message = AplusQSUtil.successMessage;
					}
					// Screen 4 is recorded and the state saved only on the normal path; an
					// exception skips both.
					aplusQSUtil.addAplusAttribute("LastLoadedScreen","4");
					aplusQSUtil.saveToJsonFile();
				} catch (Exception e) {
					// The input message placed here survives only a ConnectException; the other
					// handlers in the outer catch overwrite message.
					String isZcreatorInputGot = aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot");
					if(isZcreatorInputGot != null && isZcreatorInputGot.equals("false")) {
						message = aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
					}
					ZRLogger.log(Level.SEVERE,"[QSetupErr]Unable to getServerInfo due to :::",e);
					throw e;
				} 
			} else if("downloadAplus".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] downloadAplus invoked..");
				failedOperation = bnd.getString("qsetup.download.failed");
				// A missing start time means no download has begun, so repeated clicks do not
				// start a second download.
				if(aplusQSUtil.getString("startDownloadTime") == null) {
					Downloader.getInstance();
					Downloader.initiateDownload();
				}
				isSuccess = true;
				message = AplusQSUtil.successMessage;				
			}  else if("initDataSync".equals(action)) {
				ZRLogger.log(Level.INFO,"[QSwizard] initDataSync invoked..");
				failedOperation = bnd.getString("qsetup.integ.failed");
				// The sync start time guards against a second start; integration is invoked only
				// if initiate leaves the integration-initiated flag set.
				if(aplusQSUtil.getString("syncInitiatedAt") == null) {
					SyncInitiator syncInitiator = SyncInitiator.getInstance();
					syncInitiator.initiate(request);
					if(aplusQSUtil.isIsIntegInitiated()) {
						syncInitiator.invokeIntegration(request);
					}
				}
				isSuccess = true;
				message = AplusQSUtil.successMessage;				
			} 
			else if ("deleteAndReinitiateAction".equals(action)) { 
				ZRLogger.log(Level.INFO,"[QSwizard] deleteAndReinitiateAction invoked with aplusJson");
				// Falls back to "1" when no screen has been recorded.
				String lastLoadedScr = aplusQSUtil.getString("LastLoadedScreen") != null ? aplusQSUtil.getString("LastLoadedScreen") :"1";
			    try {
			    	String currAction = aplusQSUtil.getString("currentAction");					
					ZRLogger.log(Level.INFO,"[QSwizard] lastLoadedScr:{0}, currAction: {1}",new Object[]{lastLoadedScr,currAction});									
					
					// The JSON is reloaded after lastLoadedScr and currAction were read, so the
					// decisions below use the values held before the reload.
					aplusQSUtil.loadAplusJson();
					// Only screen 4 restarts a stage, chosen by currAction; on other screens only
					// that screen's own input is cleared.
					if("4".equals(lastLoadedScr)) {
						if("precheck".equals(currAction)) {							
				    		aplusQSUtil.removePreChkAttributes();
							//request params
							String pHost = request.getParameter("pHost"),pPort = request.getParameter("pPort");
							String pUname = request.getParameter("pUname"),pPwd = request.getParameter("pPwd");
							
							// Proxy host and port are stored only as a pair; credentials are
							// stored only when both are sent, and the password is encrypted first.
							if(pHost != null && pPort != null) {
								aplusQSUtil.addAplusAttribute("network_proxy_host",pHost);
								aplusQSUtil.addAplusAttribute("network_proxy_port",pPort);
							}
							if(pUname != null && pPwd != null) {
								aplusQSUtil.addAplusAttribute("network_proxy_username",pUname);
								String enpwd = new EnDecryptAES256Impl().encrypt(pPwd);
								aplusQSUtil.addAplusAttribute("network_proxy_password",enpwd);
							}
						} else if ("download".equals(currAction)) {
							ZRLogger.log(Level.INFO,"[QSwizard] stage download case..");
							// Download retry: drops the download attributes, fetches the inputs
							// again, then restarts the download.
							Downloader.getInstance().removeDownloadSpecificAttributes();
							aplusQSUtil.setZCreatorInputs();
							Downloader.getInstance();
							Downloader.initiateDownload();
						} else if("install".equals(currAction)) {
							Installer installer = Installer.getInstance();
							
							// Flags are tested in this order, and the first match decides how far
							// back the install restarts: full reset, retry download and install,
							// rerun install, poll progress again, start the product again, or
							// confirm completion.
							if (aplusQSUtil.getBoolean("removeAllInstallAttributes")) {
								ZRLogger.log(Level.INFO,"[QSwizard] stage install removeAllInstallAttributes exists case..");
								installer.removeInstallSpecificAttributes();
								installer.install();
								
							} else if(!aplusQSUtil.getBoolean("isInstallCmdExecuted")
									&& aplusQSUtil.getBoolean("tryDownloadAndInstallAgain")) {
								ZRLogger.log(Level.INFO,"[QSwizard] stage install !aplusQSUtil.getBoolean(IS_INSTALL_CMD_EXECUTED)  && aplusQSUtil.getBoolean(TRY_DWD_AGAIN_AND_INSTALL) case..");
								installer.removeInitAttributes();
								installer.tryDownloadAndInstallAgain();
							} else if(!aplusQSUtil.getBoolean("isInstallCmdExecuted")) {
								ZRLogger.log(Level.INFO,"[QSwizard] stage install !aplusQSUtil.getBoolean(IS_INSTALL_CMD_EXECUTED) case..");
								installer.removeInitAttributes();
								installer.install();
							} else if(!aplusQSUtil.getBoolean("install_progress_status")) {
								ZRLogger.log(Level.INFO,"[QSwizard] stage install !aplusQSUtil.getBoolean(APLUS_INSTALL_PROGRESS_STATUS) case..");
								installer.removePrgAttributes();
								installer.getInstallationProgressStatus();
							} else if(!aplusQSUtil.getBoolean("isAplusStarted") ) {
								ZRLogger.log(Level.INFO,"[QSwizard] stage install !aplusQSUtil.getBoolean(IS_APLUS_STARTED) case..");
								installer.removeCompleteAttributes();
								installer.checkAndStartAplus();
							} else if(aplusQSUtil.getBoolean("isAplusStarted") ){
								ZRLogger.log(Level.INFO,"[QSwizard] stage install aplusQSUtil.getBoolean(IS_APLUS_STARTED)  case..");
								aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",AplusQSUtil.successMessage);
								installer.checkInstallComplete();
							}
						} else if ("integ".equals(currAction)) {
							ZRLogger.log(Level.INFO,"[QSwizard] stage integ   case..");
							SyncInitiator.getInstance().removeIntegAttributes();
						} 
						// Saved after every screen-4 case, including a currAction that matches
						// none of them.
						aplusQSUtil.saveToJsonFile();
					} else {
						// Immediately replaced by the success text below; every screen other than
						// 4 reports success.
						message = bnd.getString("qsetup.connect.internet.failed")+" "+AplusQSUtil.supportZipMsg;
						if("1".equals(lastLoadedScr)) {
							aplusQSUtil.removeAplusAttribute("ostypeError");
						} else if("3".equals(lastLoadedScr)) {
							aplusQSUtil.removeAplusAttribute("aplusAdminEmail");
						}
						isSuccess = true; 
						message = AplusQSUtil.successMessage;
					}
			    } catch(Exception e) {
			    	ZRLogger.log(Level.SEVERE,"[QSetupErr] *** deleteAndReinitiateAction: ",e);
			    }
				// Success is reported whether or not the reinitiation above threw.
				isSuccess = true;
				message = AplusQSUtil.successMessage;				
			}		
			else if("precheck".equals(currentAction) && aplusQSUtil.getBoolean("PrechkStatus_Is_AllChecks_done") && "0".equals(aplusQSUtil.getString("errMsgCount"))) {
				ZRLogger.log(Level.INFO,"[QSwizard] STAGE_PRECHECK.equals(currentAction) chk invoked..");
				Downloader.getInstance();
				Downloader.initiateDownload();
				isSuccess = true;
				message = AplusQSUtil.successMessage;
			} 
			else if("download".equals(currentAction)) {
				ZRLogger.log(Level.INFO,"[QSwizard] STAGE_DOWNLOAD.equals(currentAction) chk invoked..");
				failedOperation = bnd.getString("qsetup.download.failed");						
				// Preset failure text, which the timeout paths below store as the download
				// message.
				message = failedOperation +" "+ bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
				
				long currentTime = System.currentTimeMillis();				
				// A missing start time makes Long.parseLong throw a NumberFormatException, which
				// the outer catch reports as an unknown failure.
				long downloadStTime = Long.parseLong(aplusQSUtil.getString("startDownloadTime"));
				long duration = currentTime - downloadStTime;
				
				// download not measurable after 2 minutes means it never started
				if(duration > 120000L && !aplusQSUtil.isDownloadCanBeCalculated()){
					aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE",message);
					throw new Exception("[QSetupError]problem in initiating download..");
				}
				if(aplusQSUtil.isDownloadCanBeCalculated()) {
					try {
						ZRLogger.log(Level.INFO,"[QSwizard]download duration::: {0}",duration);
						// 1800000 ms is 30 minutes; the exception is caught below, which stores
						// the failure text, and the check after the block then reports it.
						if(duration > 1800000L) {
							throw new Exception("[QSetupError]download exceeds more than 30 mins..");
						} else {
							try {
								int percentCompleted = Downloader.getInstance().getDownloadedFileSizeInPercent();								
								// save downloadProgress in json file
								if((percentCompleted > 1 && percentCompleted < 5) || (percentCompleted > 25 && percentCompleted < 50)){
									aplusQSUtil.saveToJsonFile();
								}
							} catch(Exception e) {
								ZRLogger.log(Level.SEVERE,"[QSetupErr]Unable to get download percentage due to ::: ",e);
							}
						}
					} catch(Exception e) {
						aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE",message);
						ZRLogger.log(Level.SEVERE,"[QSetupErr] problem in downloading aplus due to :::",e);
					}
				}
				// The final status comes from the stored download message: a null message or the
				// success text means success, anything else means failure.
				if(aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE") != null && !aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE").equals(AplusQSUtil.successMessage)) {
					isSuccess = false;
					message = aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE");
				} else {
					isSuccess = true;
					message = AplusQSUtil.successMessage;
				}				
			} else if ("install".equals(currentAction)) {
				ZRLogger.log(Level.INFO,"[QSwizard] STAGE_INSTALL.equals(currentAction) chk invoked..");
				// This branch only reports the stored install message; it does not drive the
				// install.
				if(aplusQSUtil.getString("APLUS_INSTALL_MESSAGE") != null && !aplusQSUtil.getString("APLUS_INSTALL_MESSAGE").equals(AplusQSUtil.successMessage)) {
					isSuccess = false;
					message = aplusQSUtil.getString("APLUS_INSTALL_MESSAGE");
				} else {
					isSuccess = true;
					message = AplusQSUtil.successMessage;
				}
			} else if ("integ".equals(currentAction)) {
				ZRLogger.log(Level.INFO,"[QSwizard] STAGE_INTEG.equals(currentAction) chk invoked..");
				failedOperation = bnd.getString("qsetup.integ.failed");
				try {
					// The elapsed time is checked only once the data sync API has been called;
					// 1800000 ms is 30 minutes.
					if(aplusQSUtil.getBoolean("IsDataSyncAPICalled")) {
						SyncInitiator.getInstance().isIntegrationEnabled();
						long syncInitAt = Long.parseLong(aplusQSUtil.getString("syncInitiatedAt"));				
						if(System.currentTimeMillis() - syncInitAt > 1800000L) {
							ZRLogger.log(Level.SEVERE,"[QSetupErr] *** sync is running for more than 20 mins");
							throw new Exception("[QSetupError]Sync took more than 30 mins..");
						}
					}
				} catch(Exception e) {
					ZRLogger.log(Level.SEVERE,"[QSetupErr] *** initDataSync failed due to...",e);
					// Stored as the integration message, so later polls keep reporting the
					// failure.
					message = failedOperation +" "+ bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
					aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE",message);
				}
				if(aplusQSUtil.getString("APLUS_INTEG_MESSAGE") != null && !aplusQSUtil.getString("APLUS_INTEG_MESSAGE").equals(AplusQSUtil.successMessage)) {
					isSuccess = false;
					message = aplusQSUtil.getString("APLUS_INTEG_MESSAGE");
				} else{
					// message is not reset here, so it keeps whatever value it held when this
					// branch began.
					isSuccess = true;
				}
			} else {
				// No matching action and no active stage: the call is reported as success.
				isSuccess = true;
				message = AplusQSUtil.successMessage;
			}
		} catch (UnknownHostException ue) {						
			ZRLogger.log(Level.SEVERE,"[QSetupErr] WizardHandler UnknownHostException:::", ue);
			// The plugin host name is filled into the localized internet-down text.
			message =  failedOperation+ " "+bnd.getString("qsetup.failed.internet.down",new Object[]{AplusQSUtil.getPluginHostName()}) + " "+AplusQSUtil.supportZipMsg;
		} catch (DataAccessException de) {
			ZRLogger.log(Level.SEVERE,"[QSetupErr] WizardHandler PSQLException:::", de);
			// Because && binds tighter than ||, this matches the exact phrase, or any message
			// containing both "onnection" and "closed", whatever the case of the first letter.
			if( de.getMessage().contains("This connection has been closed")|| de.getMessage().contains("onnection") && de.getMessage().contains("closed") ) {
				message = bnd.getString("qsetup.dbconnection.lost") +" "+AplusQSUtil.supportZipMsg;
			} else {
				message = failedOperation +" "+bnd.getString("qsetup.err.on.dboperation")+" "+AplusQSUtil.supportZipMsg;
			}
		}catch (ConnectException cx) {
			ZRLogger.log(Level.SEVERE,"[QSetupErr] WizardHandler ConnectException:::", cx);
			// Only a message still holding the success text is replaced, so a more specific
			// failure text set earlier in the branch is kept.
			if(message.equals(AplusQSUtil.successMessage)) {
				message = failedOperation +" "+ bnd.getString("qsetup.failed.internal.error")+". "+AplusQSUtil.supportZipMsg;
			}
		} catch (Exception e) {
			ZRLogger.log(Level.SEVERE,"[QSetupErr] WizardHandler Unknown Exception1:::", e);
			message = failedOperation + " " + bnd.getString("qsetup.failed.unknown.excep") + " "+AplusQSUtil.supportZipMsg;
		}
		// Reached after every catch; isSuccess keeps whatever value was set before any exception.
		setResult(resultJSON, isSuccess, response);
	}

	/**
	 * Builds {result, message, aplusJson}. On failure it also clears the network proxy settings
	 * and stops the flow screen task, and any error here is rethrown as a ServletException.
	 */
	private void setResult(JSONObject resultJSON, boolean isSuccess, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			ZRLogger.log(Level.INFO,"[QSwizard] setResult invoked..");
			String status = isSuccess ? "success" : "failure";
			resultJSON.put("result", status);
			resultJSON.put("message", message);
			resultJSON.put("aplusJson", aplusQSUtil.getAplusJson());
			if (!isSuccess) {
				aplusQSUtil.clearNetworkProxySettings();
				AplusQSUtil.stopFlowScreenTask();
			}
		} catch (Exception e) {
			ZRLogger.log(Level.SEVERE,"[QSetupErr] WizardHandler Unknown Exception2:::", e);
			throw new ServletException("ServletException:::"+"Unable to set the result!!!" + e.getMessage());
		}
		// The content type is set only after the JSON has been assembled, so a failure above
		// throws before anything is written to the response.
		response.setContentType("application/json");
		response.getWriter().println(resultJSON);
	}

	/**
	 * Only logs; the wizard's work is done through GET, and a POST gets no body.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ZRLogger.log(Level.INFO,"[QSwizard] WizardHandler doPost is invoked");
	}
}
