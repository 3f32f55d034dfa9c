/*
 * Serves the setup wizard's GET requests and answers each one with a JSON object holding a result,
 * a message and the current wizard state. doGet first lets only administrators of the default
 * helpdesk through and starts the flow-screen task. It then branches on the "action" parameter,
 * or, when no named action matches, on the stored "currentAction" stage (precheck, download,
 * install, integ). All wizard progress lives in the AplusQSUtil singleton and is written to disk
 * with saveToJsonFile. setResult builds the reply from the static message, and on any failure it
 * clears proxy settings and stops the flow-screen task.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.servlet;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Downloader;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Installer;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.SyncInitiator;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet for the wizard; only doGet does any work, so every wizard call has to arrive as GET.
 */
public class WizardHandler extends HttpServlet implements AplusQSConstants {

    /**
     * Set by every constructor call, and shared by all instances because it is static.
     */
    private static Logger logger = null;

    private static SDResourceBundle bnd = null;

    /**
     * Resource text naming the failing step, which the outer catch blocks put in front of their
     * error text. Being static, it keeps the last value set, even from an earlier request.
     */
    private static String failedOperation = "";
    /**
     * Reply text that setResult sends. It is static and is set during doGet and then read by
     * setResult, so the two must run within the same synchronized call.
     */
    private static String message = "";

    /**
     * Set at the start of each doGet and read later in setResult, so setResult depends on doGet
     * having set it first.
     */
    AplusQSUtil aplusQSUtil = null;

    /**
     * Gets the framework logger and the default-locale bundle. Any failure here stops the servlet
     * from being created.
     */
    public WizardHandler() throws Exception {
        logger = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZRLogger();
        bnd = SDResourceBundle.getDefaultLocaleResourceBundle();

    }

    /**
     * Synchronized so that requests on this instance run one at a time while they write the shared
     * message, failedOperation and aplusQSUtil. Every path except the redirect ends in setResult,
     * with isSuccess false unless a branch sets it to true.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        JSONObject resultJSON = new JSONObject();
        boolean isSuccess = false;
        String action = request.getParameter("action");

        // The raw value is logged here, before it is trimmed.
        logger.log(Level.INFO, "[QSwizard] :: action: : {0}", action);
        if (action != null) {
            action = action.trim();
        }

        try {
            aplusQSUtil = AplusQSUtil.getInstance();

            // A non-default helpdesk or a user without SDAdmin rights is redirected, and the early
            // return skips setResult, so no JSON is written.
            if (!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk()) || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }

            // Flow-chart based task scheduling mechanism
            AplusQSUtil.invokeFlowScreenTask();

            // Read once, before any action runs. The stage branches further down use this value,
            // not one that an action in the same request might set.
            String currentAction = aplusQSUtil.getString("currentAction");

            if ("launchQsetupPopup".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] launchQsetupPopup invoked..");

                // Screen "1" with an ostypeError, or screen "4" with ZCreator inputs still
                // missing, gives a failure that carries the stored text; every other case
                // succeeds.
                failedOperation = bnd.getString("qsetup.setup.failed");

                String lastScreen = aplusQSUtil.getString("LastLoadedScreen");
                if ("1".equals(lastScreen) && aplusQSUtil.getString("ostypeError") != null) {
                    message = aplusQSUtil.getString("ostypeError");
                } else if ("4".equals(lastScreen) && "false".equals(aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot"))) {
                    message = aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
                } else {
                    message = AplusQSUtil.successMessage;
                    isSuccess = true;
                }
            } else if ("launchQSFromAdmin".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] Launched from admin");
                // The state is only reset when no setup is running, so an open wizard resumes
                // where it was and just has its label attribute refreshed.
                if(!aplusQSUtil.isQuickSetupInProcess()){
                	aplusQSUtil.deleteAplusJson();
                	aplusQSUtil.setDefaultProps();
                	aplusQSUtil.setInstallType("same");
                }
                aplusQSUtil.addAplusAttribute("qsetupname", "qsetup.setupwizard.label");
                message = AplusQSUtil.successMessage;
                isSuccess = true;
            } else if ("doItMyself".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] doItMyself invoked..");

                // Failure text set in advance: if any cleanup step throws, the inner catch only
                // logs, and this text goes back with isSuccess still false.
                message = bnd.getString("sdp.setup.cab.genException") + "<br>" + AplusQSUtil.supportZipMsg;
                try {
                    aplusQSUtil.setInstallType("");
                    aplusQSUtil.deleteAplusJson();
                    aplusQSUtil.setDefaultProps();
                    AplusQSUtil.removeMEAPlussDir();
                    message = AplusQSUtil.successMessage;
                    isSuccess = true;
                } catch (Exception e) {
                    logger.log(Level.INFO, "[QSwizard] Inside doItMyself:  : ", e);
                }
            } else if ("saveInstallType".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] saveInstallType invoked..");

                // Exceptions are logged and rethrown, so the outer catch replaces the message with
                // the unknown-error text built from failedOperation.
                try {
                    failedOperation = bnd.getString("qsetup.setup.failed");
                    String installType = request.getParameter("type");
                    aplusQSUtil.setInstallType(installType);

                    boolean isErr = false;
                    // Only the "same" type checks the stored ostypeError. Any other value,
                    // including a missing one, succeeds without further checks.
                    if ("same".equals(installType)) {
                        String ostypeErr = aplusQSUtil.getString("ostypeError");
                        if (ostypeErr != null) {
                            message = aplusQSUtil.getString("ostypeError");
                            isErr = true;
                        }
                        if (!isErr) {
                            isSuccess = true;
                            message = AplusQSUtil.successMessage;
                        }

                    } else {
                        isSuccess = true;
                        message = AplusQSUtil.successMessage;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "[QSetupErr] Unable to save installation type due to :::", e);
                    throw e;
                }
            } else if ("setLicenseChkValue".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] setLicenseChkValue invoked..");
                String licChkVal = request.getParameter("chkVal");

                // Records screen 2 and stores the request's chkVal as given, then writes the state
                // so it survives a reload.
                aplusQSUtil.addAplusAttribute("LastLoadedScreen", "2");
                aplusQSUtil.addAplusAttribute("isLicenseAgreed", licChkVal);
                aplusQSUtil.saveToJsonFile();

                isSuccess = true;
                message = AplusQSUtil.successMessage;
            } else if ("configureInputs".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] configureInputs invoked..");

                try {
                    // Screen 3 is recorded before the email is checked, so it stays marked even
                    // when validation fails.
                    aplusQSUtil.addAplusAttribute("LastLoadedScreen", "3");
                    failedOperation = bnd.getString("qsetup.config.save.failed");

                    String adminEmailAddress = request.getParameter("adminEmailAddress");
                    // A null or empty email throws. It is rethrown below and reported with the
                    // "qsetup.config.save.failed" prefix.
                    if (adminEmailAddress == null || "".equals(adminEmailAddress)) {
                        throw new Exception("[QSetupError]adminEmailAddress is set as null");
                    }
                    aplusQSUtil.setAdminEmail(adminEmailAddress);

                    isSuccess = true;
                    message = AplusQSUtil.successMessage;
                    // Moves the wizard into the precheck stage with the precheck flagged as not
                    // started, which the getZCInputs guard reads.
                    aplusQSUtil.addAplusAttribute("currentAction", "precheck");
                    aplusQSUtil.addAplusAttribute("isPreChkStarted", false);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "[QSetupErr]Unable to save emailid due to :::", e);
                    throw e;
                }

            } else if ("getZCInputs".equals(action)) {
                // Inputs are fetched only when the precheck has not started and the inputs have
                // not already been gathered; otherwise it reports success at once.
                if (!aplusQSUtil.getBoolean("isPreChkStarted") && !aplusQSUtil.getBoolean("PrechkStatus_Is_ZCreatorInputGot")) {
                    logger.log(Level.INFO, "[QSwizard] getZCInputs invoked..");
                    failedOperation = bnd.getString("qsetup.preinstall.check.failed");
                    // Failure text set in advance. The ConnectException handler keeps it, because
                    // that handler only replaces a message that equals the success text.
                    message = failedOperation + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
                    aplusQSUtil.setZCreatorInputs();
                    // setZCreatorInputs is expected to record "false" here when it cannot get the
                    // inputs, and the stored explanation is then returned as a failure.
                    if ("false".equals(aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot"))) {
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
                logger.log(Level.INFO, "[QSwizard] getServerInfo invoked..");

                try {
                    failedOperation = bnd.getString("qsetup.preinstall.check.failed");
                    message = failedOperation + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;

                    // isSuccess comes only from checkServerDetails. The checks below change the
                    // message and errMsgCount but never isSuccess.
                    isSuccess = aplusQSUtil.checkServerDetails();

                    int errMsgCount = 0;
                    // Builds a numbered HTML list of failed checks. For example, if the network
                    // and disk-space checks fail, errMsgCount becomes 2 and the list reads "1.
                    // <net text>" then "2. <space text>".
                    String netErrMsg = bnd.getString("qsetup.prechk.fail.reasons") + "<br><br>";
                    String succMsg = AplusQSUtil.successMessage;

                    String netAvailMsg = aplusQSUtil.getString("INTERNET_AVAIL_MESSAGE");
                    // Any value other than the exact success text counts as an error, and a
                    // missing attribute counts too.
                    if (!succMsg.equals(netAvailMsg)) {
                        errMsgCount++;
                        netErrMsg = netErrMsg + "<br><b>" + errMsgCount + ". " + netAvailMsg + "</b>";
                    }

                    // The write-permission check and configureInputs run only when the network
                    // check stored "true". A missing permission message becomes "" and so counts
                    // as an error.
                    if ("true".equals(aplusQSUtil.getString("isNetAvailable"))) {
                    	String writePermissionMsg = aplusQSUtil.getString("READ_WRITE_ALLOW_MESSAGE")!=null?aplusQSUtil.getString("READ_WRITE_ALLOW_MESSAGE"):"";
                        // Even when permission is granted, a false result from configureInputs
                        // adds the permission text as an error.
                        boolean isOverwritten = aplusQSUtil.configureInputs();
                        if (!succMsg.equals(writePermissionMsg) || !isOverwritten) {
                            errMsgCount++;
                            netErrMsg = netErrMsg + "<br><b>" + errMsgCount + ". " + writePermissionMsg + "</b>";
                        }
                    }
                    
                    String spaceAvailMsg = aplusQSUtil.getString("SPACE_AVAILABILITY_MESSAGE");
                    if (!succMsg.equals(spaceAvailMsg)) {
                        errMsgCount++;
                        netErrMsg = netErrMsg + "<br><b>" + errMsgCount + ". " + spaceAvailMsg + "</b>";
                    }
                    
                    String inInstallFoundMsg = aplusQSUtil.getString("NO_INSTALLATION_FOUND_MESSAGE");
                    if (!succMsg.equals(inInstallFoundMsg)) {
                        errMsgCount++;
                        netErrMsg = netErrMsg + "<br><b>" + errMsgCount + ". " + inInstallFoundMsg + "</b>";
                    }
                    
                    // Stored so the precheck stage branch below can require that
                    // getString("errMsgCount") equals "0" before it starts the download.
                    aplusQSUtil.addAplusAttribute("errMsgCount", errMsgCount);

                    if(errMsgCount > 0){
                        netErrMsg = netErrMsg + "<br><br>" + AplusQSUtil.supportZipMsg;
                        aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE", netErrMsg);
                        message = netErrMsg;
                    }else{
                        aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE", succMsg);
                        message = AplusQSUtil.successMessage;
                    }
                    // Marks screen 4 and writes the whole state, error text included, to the JSON
                    // file.
                    aplusQSUtil.addAplusAttribute("LastLoadedScreen", "4");
                    aplusQSUtil.saveToJsonFile();
                } catch (Exception e) {
                    // This ZCreator text survives only if the rethrown exception is a
                    // ConnectException; the other outer handlers replace the message.
                    String isZcreatorInputGot = aplusQSUtil.getString("PrechkStatus_Is_ZCreatorInputGot");
                    if (isZcreatorInputGot != null && isZcreatorInputGot.equals("false")) {
                        message = aplusQSUtil.getString("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
                    }
                    logger.log(Level.SEVERE, "[QSetupErr]Unable to getServerInfo due to :::", e);
                    throw e;
                }
            } else if ("downloadAplus".equals(action)) {// This is just start invoker which will be called to start the download flow.
                logger.log(Level.INFO, "[QSwizard] downloadAplus invoked..");
                failedOperation = bnd.getString("qsetup.download.failed");

                // startDownloadTime is null until a download has been started, so repeated calls
                // do not start a second download.
                if (aplusQSUtil.getString("startDownloadTime") == null) {
                    Downloader.getInstance().initiateDownload();
                }
                isSuccess = true;
                message = AplusQSUtil.successMessage;
            
            } else if ("initDataSync".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] initDataSync invoked..");

                failedOperation = bnd.getString("qsetup.integ.failed");

                // Sync runs once, guarded by syncInitiatedAt. Integration is invoked only if
                // initiate left the integration flagged as started.
                if (aplusQSUtil.getString("syncInitiatedAt") == null) {
                    SyncInitiator syncInitiator = SyncInitiator.getInstance();

                    syncInitiator.initiate(request);

                    if (aplusQSUtil.isIsIntegInitiated()) {
                        syncInitiator.invokeIntegration(request);
                    }
                }
                isSuccess = true;
                message = AplusQSUtil.successMessage;
            
            } else if ("deleteAndReinitiateAction".equals(action)) {
                logger.log(Level.INFO, "[QSwizard] deleteAndReinitiateAction invoked with aplusJson:{0}", aplusQSUtil.getAplusJson());
                
                // Defaults to screen "1" when no screen has been recorded.
                String lastLoadedScr = aplusQSUtil.getString("LastLoadedScreen") != null? aplusQSUtil.getString("LastLoadedScreen"): "1";
                
                try {
                    // Both stage values are taken before loadAplusJson runs, and the branching
                    // below uses these values, not the reloaded ones.
                    String currAction = aplusQSUtil.getString("currentAction");
                    logger.log(Level.INFO, "[QSwizard] lastLoadedScr:{0}, currAction: {1}", new Object[]{lastLoadedScr, currAction});
                    
                    aplusQSUtil.loadAplusJson();
                    
                    // Only screen 4 retries a stage. Earlier screens just clear that screen's
                    // input and report success.
                    if("4".equals(lastLoadedScr)){
                        if("precheck".equals(currAction)){
                            // Clearing the precheck attributes lets the precheck run again on the
                            // next poll.
                            aplusQSUtil.removePreChkAttributes();
                            
                            String pHost = request.getParameter("pHost");
                            String pPort = request.getParameter("pPort");
                            String pUname = request.getParameter("pUname");
                            String pPwd = request.getParameter("pPwd");
                            // Proxy settings from the request are stored again after the pre-check attributes are cleared
                            
                            if (pHost != null && pPort != null) {
                                aplusQSUtil.addAplusAttribute("network_proxy_host", pHost);
                                aplusQSUtil.addAplusAttribute("network_proxy_port", pPort);
                            }
                            if (pUname != null && pPwd != null) {
                                aplusQSUtil.addAplusAttribute("network_proxy_username", pUname);
                                // The password is encrypted with the AES-256 helper before it is
                                // stored; the username is stored as given.
                                String enpwd = (new EnDecryptAES256Impl()).encrypt(pPwd);
                                aplusQSUtil.addAplusAttribute("network_proxy_password", enpwd);
                            }
                            
                        } else if("download".equals(currAction)){
                            logger.log(Level.INFO, "[QSwizard] stage download case..");
                            // The download attributes are dropped and the ZCreator inputs fetched
                            // again before the new download starts, so the download begins from a
                            // fresh state.
                            Downloader.getInstance().removeDownloadSpecificAttributes();
                            aplusQSUtil.setZCreatorInputs();
                            Downloader.getInstance().initiateDownload();
                        
                        } else if("install".equals(currAction)){
                            
                            Installer installer = Installer.getInstance();
                            // The conditions are checked in order and the first match picks the
                            // recovery step. For example, isInstallCmdExecuted false and
                            // tryDownloadAndInstallAgain true takes the re-download path, even
                            // though the next condition also matches.
                            if (aplusQSUtil.getBoolean("removeAllInstallAttributes")) {
                                logger.log(Level.INFO, "[QSwizard] stage install removeAllInstallAttributes exists case..");
                                installer.removeInstallSpecificAttributes();
                                installer.install();
                            } else if (!aplusQSUtil.getBoolean("isInstallCmdExecuted") && aplusQSUtil.getBoolean("tryDownloadAndInstallAgain")) {
                                logger.log(Level.INFO, "[QSwizard] stage install !aplusQSUtil.getBoolean(IS_INSTALL_CMD_EXECUTED)  && aplusQSUtil.getBoolean(TRY_DWD_AGAIN_AND_INSTALL) case..");
                                installer.removeInitAttributes();
                                installer.tryDownloadAndInstallAgain();

                            } else if (!aplusQSUtil.getBoolean("isInstallCmdExecuted")) {
                                logger.log(Level.INFO, "[QSwizard] stage install !aplusQSUtil.getBoolean(IS_INSTALL_CMD_EXECUTED) case..");
                                installer.removeInitAttributes();
                                installer.install();

                            } else if (!aplusQSUtil.getBoolean("install_progress_status")) {
                                logger.log(Level.INFO, "[QSwizard] stage install !aplusQSUtil.getBoolean(APLUS_INSTALL_PROGRESS_STATUS) case..");
                                installer.removePrgAttributes();
                                installer.getInstallationProgressStatus();

                            } else if (!aplusQSUtil.getBoolean("isAplusStarted")) {
                                logger.log(Level.INFO, "[QSwizard] stage install !aplusQSUtil.getBoolean(IS_APLUS_STARTED) case..");
                                installer.removeCompleteAttributes();
                                installer.checkAndStartAplus();

                            } else if (aplusQSUtil.getBoolean("isAplusStarted")) {
                                logger.log(Level.INFO, "[QSwizard] stage install aplusQSUtil.getBoolean(IS_APLUS_STARTED)  case..");
                                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
                                installer.checkInstallComplete();
                            }
                            
                        } else if("integ".equals(currAction)){
                            logger.log(Level.INFO, "[QSwizard] stage integ   case..");

                            // For the integ stage only the integration attributes are removed;
                            // nothing is started here.
                            SyncInitiator.getInstance().removeIntegAttributes();
                        }
                        // The state is written only on the screen 4 path; the earlier-screen
                        // branch changes attributes without saving them.
                        aplusQSUtil.saveToJsonFile();
                    }else{
                        
                        message = bnd.getString("qsetup.connect.internet.failed") + " " + AplusQSUtil.supportZipMsg;
                        // Screen "1" clears the OS-type error and screen "3" clears the stored
                        // admin email. Other screens leave the state as it is.
                        if ("1".equals(lastLoadedScr)) {
                            aplusQSUtil.removeAplusAttribute("ostypeError");
                        } else if ("3".equals(lastLoadedScr)) {
                            aplusQSUtil.removeAplusAttribute("aplusAdminEmail");
                        }
                        isSuccess = true;
                        message = AplusQSUtil.successMessage;
                    }
                } catch (Exception e) {
                    // Exceptions here are only logged, so the lines after this catch report
                    // success whatever happened in the reset.
                    logger.log(Level.SEVERE, "[QSetupErr] *** deleteAndReinitiateAction: ", e);
                }
                isSuccess = true;
                message = AplusQSUtil.successMessage;
            
            } else if ("precheck".equals(currentAction) && aplusQSUtil.getBoolean("PrechkStatus_Is_AllChecks_done") && "0".equals(aplusQSUtil.getString("errMsgCount"))) {
                logger.log(Level.INFO, "[QSwizard] STAGE_PRECHECK.equals(currentAction) chk invoked..");
                Downloader.getInstance().initiateDownload();
                isSuccess = true;
                message = AplusQSUtil.successMessage;
            
            } else if ("download".equals(currentAction)) {
                logger.log(Level.INFO, "[QSwizard] STAGE_DOWNLOAD.equals(currentAction) chk invoked..");

                // Failure text set in advance, used for the timeouts below and kept by the
                // ConnectException handler.
                failedOperation = bnd.getString("qsetup.download.failed");
                message = failedOperation + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
                long currentTime = System.currentTimeMillis();
                // A missing startDownloadTime makes parseLong throw NumberFormatException, which
                // the last outer catch turns into a failure reply.
                long downloadStTime = Long.parseLong(aplusQSUtil.getString("startDownloadTime"));
                long duration = currentTime - downloadStTime;

                // After 120,000 ms (2 × 60 × 1000) with no measurable progress, the failure text
                // is stored and the exception ends the request as a failure.
                if (duration > 2 * 60 * 1000 && !aplusQSUtil.isDownloadCanBeCalculated()) {
                    aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
                    throw new Exception("[QSetupError]problem in initiating download..");
                }

                if (aplusQSUtil.isDownloadCanBeCalculated()) {
                    try {
                        logger.log(Level.INFO, "[QSwizard]download duration::: {0}", duration);
                        // The limit is 1,800,000 ms (30 minutes). Going over it is caught by the
                        // outer catch of this block, which stores the failure text that the check
                        // below then reports.
                        if (duration > 30 * 60 * 1000) {
                            throw new Exception("[QSetupError]download exceeds more than 30 mins..");
                        }
                        try {
                            int percentCompleted = Downloader.getInstance().getDownloadedFileSizeInPercent();
                            // The state is saved only at 2–4% or 26–49% done. For example, 3 saves
                            // and 25 or 50 does not.
                            if ((percentCompleted > 1 && percentCompleted < 5) || (percentCompleted > 25 && percentCompleted < 50)) {
                                aplusQSUtil.saveToJsonFile();
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "[QSetupErr]Unable to get download percentage due to ::: ", e);
                        }
                    } catch (Exception e) {
                        aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
                        logger.log(Level.SEVERE, "[QSetupErr] problem in downloading aplus due to :::", e);
                    }
                }

                // The reply depends only on the stored download message: absent or equal to the
                // success text means success, and anything else is returned as a failure.
                if (aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE") != null && !aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE").equals(AplusQSUtil.successMessage)) {
                    isSuccess = false;
                    message = aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE");
                } else {
                    isSuccess = true;
                    message = AplusQSUtil.successMessage;
                }
                
            } else if ("install".equals(currentAction)) {
                logger.log(Level.INFO, "[QSwizard] STAGE_INSTALL.equals(currentAction) chk invoked..");

                // The install stage only reports the stored install message; the install work
                // itself runs in Installer and is not started here.
                if (aplusQSUtil.getString("APLUS_INSTALL_MESSAGE") != null && !aplusQSUtil.getString("APLUS_INSTALL_MESSAGE").equals(AplusQSUtil.successMessage)) {
                    isSuccess = false;
                    message = aplusQSUtil.getString("APLUS_INSTALL_MESSAGE");
                } else {
                    isSuccess = true;
                    message = AplusQSUtil.successMessage;
                }
            
            } else if ("integ".equals(currentAction)) {
                logger.log(Level.INFO, "[QSwizard] STAGE_INTEG.equals(currentAction) chk invoked..");

                failedOperation = bnd.getString("qsetup.integ.failed");
                try {
                    // The timeout is checked only after the data-sync API has been called.
                    // parseLong throws if syncInitiatedAt is missing, and that is caught below
                    // like a timeout.
                    if (aplusQSUtil.getBoolean("IsDataSyncAPICalled")) {
                        SyncInitiator.getInstance().isIntegrationEnabled();
                        long syncInitAt = Long.parseLong(aplusQSUtil.getString("syncInitiatedAt"));
                        // The limit is 1,800,000 ms, or 30 minutes since syncInitiatedAt.
                        if ((System.currentTimeMillis() - syncInitAt) > (30 * 60 * 1000)) {
                            logger.log(Level.SEVERE, "[QSetupErr] *** sync is running for more than 20 mins");
                            throw new Exception("[QSetupError]Sync took more than 30 mins..");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "[QSetupErr] *** initDataSync failed due to...", e);
                    // Failures are stored as APLUS_INTEG_MESSAGE, so later polls keep returning
                    // this failure.
                    message = failedOperation + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
                    aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", message);
                }

                if (aplusQSUtil.getString("APLUS_INTEG_MESSAGE") != null && !aplusQSUtil.getString("APLUS_INTEG_MESSAGE").equals(AplusQSUtil.successMessage)) {
                    isSuccess = false;
                    message = aplusQSUtil.getString("APLUS_INTEG_MESSAGE");
                } else {
                    // Here message is left as it stood, which may be text set earlier, because
                    // this branch does not set it.
                    isSuccess = true;
                }
            } else {
                // An unknown action with no matching stage is treated as success.
                isSuccess = true;
                message = AplusQSUtil.successMessage;
            }
        } catch (UnknownHostException ue) {
            logger.log(Level.SEVERE, "[QSetupErr] WizardHandler UnknownHostException:::", ue);
            // The host name from getPluginHostName is put into the "internet down" resource text.
            message = failedOperation + " " + bnd.getString("qsetup.failed.internet.down", new Object[]{AplusQSUtil.getPluginHostName()}) + " " + AplusQSUtil.supportZipMsg;
        } catch (DataAccessException de) {
            logger.log(Level.SEVERE, "[QSetupErr] WizardHandler PSQLException:::", de);
            // A message containing "This connection has been closed", or both "onnection" and
            // "closed" (which matches either case of the first letter), is reported as a lost
            // database connection.
            if (de.getMessage().contains("This connection has been closed")
                    || (de.getMessage().contains("onnection") && de.getMessage().contains("closed"))) {
                message = bnd.getString("qsetup.dbconnection.lost") + " " + AplusQSUtil.supportZipMsg;
            } else {
                message = failedOperation + " " + bnd.getString("qsetup.err.on.dboperation") + " " + AplusQSUtil.supportZipMsg;
            }

        } catch (ConnectException cx) {
            logger.log(Level.SEVERE, "[QSetupErr] WizardHandler ConnectException:::", cx);
            // Only a success message is replaced, so any failure text a branch set in advance is
            // what gets returned.
            if (message.equals(AplusQSUtil.successMessage)) {
                message = failedOperation + " " + bnd.getString("qsetup.failed.internal.error") + ". " + AplusQSUtil.supportZipMsg;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[QSetupErr] WizardHandler Unknown Exception1:::", e);
            message = failedOperation + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
        }
        // Reached after every catch above, so a failure reply is still written as JSON.
        setResult(resultJSON, isSuccess, response);
    }

    /**
     * Puts result, the static message and the full wizard state into the JSON, then writes it as
     * application/json. Any error while building it becomes a ServletException, and then nothing
     * is written.
     */
    private void setResult(JSONObject resultJSON, boolean isSuccess, HttpServletResponse response) throws ServletException, IOException {
        try {
            logger.log(Level.INFO, "[QSwizard] setResult invoked..");

            String status = isSuccess ? "success" : "failure";
            resultJSON.put("result", status);
            resultJSON.put("message", message);
            resultJSON.put("aplusJson", aplusQSUtil.getAplusJson());
            
            if(!isSuccess){
                // On every failure reply the proxy settings are cleared, including ones stored
                // earlier in the same request.
                aplusQSUtil.clearNetworkProxySettings();
                // Stop flow-chart based task scheduler for APLUS
                AplusQSUtil.stopFlowScreenTask();
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[QSetupErr] WizardHandler Unknown Exception2:::", e);
            throw new ServletException("ServletException:::Unable to set the result!!!"+e.getMessage());
        }
        response.setContentType("application/json");
        response.getWriter().println(resultJSON);
    }

    /**
     * Only logs; it writes nothing to the response.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "[QSwizard] WizardHandler doPost is invoked");
    }

}
