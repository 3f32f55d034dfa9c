/*
 * Handles a Struts request that starts or stops mail fetching for the helpdesk bound to the
 * current thread, as chosen by the "operation" parameter. Only POST requests whose operation is
 * "start" or "stop" go further; all others are sent to the AuthError forward. A start is refused,
 * with a failure alert and the ConfigureEmail forward, when the helpdesk is retired or its license
 * expired, when a schedule is already running, or when an enabled OAuth mail type has no tokens.
 * Otherwise the schedule is created, or updated and started, or stopped; a failure there is logged
 * to the system log and shown as a failure message before returning to ConfigureEmail.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FetchStatusAction extends Action {

	Logger logger = Logger.getLogger(FetchStatusAction.class.getName());
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.log(Level.INFO,"FSA Into the Fetchstatus action...");
		logger.log(Level.INFO,"Inside submit value");
                boolean isStop = true;
                ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                if(request.getParameter("operation") != null && ("start".equals(request.getParameter("operation")) || "stop".equals(request.getParameter("operation"))))
                {
                        if (!"post".equalsIgnoreCase(request.getMethod())) {
                            return mapping.findForward("AuthError");
                        }
                        // isStop starts true, and only an operation other than "stop" clears it;
                        // after the check above, that operation can only be "start".
                        if (! "stop".equals(request.getParameter("operation"))) {
                            isStop = false;
                        }
                        Long helpdeskId = MDHThreadLocal.getHelpdesk();
                        // The name is used only in log messages and is looked up before helpdeskId
                        // is checked for null.
                        String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
                        if (helpdeskId != null) {
                            // Stopping needs no checks, so the guards below run only for a start.
                            if (! isStop) {
                                
                                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
                                    logger.log(Level.INFO, "Given portal - {0} is either retired or license expired. Hence, mail fetching schedule cannot be started", new String[]{helpdeskName});
                                    MailUtilities.setFailureAlert(request, bnd.getString("mail.schedule.start.retired.error"));
                                    return mapping.findForward("ConfigureEmail");
                                }
                                if (MailUtilities.isScheduleRunning(helpdeskId)) {
                                    logger.log(Level.INFO, "Schedule already running in the background. Hence, mail fetching schedule cannot be started for this portal - {0}", new String[]{helpdeskName});
                                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Mail fetching schedule cannot be started because a schedule is already running in the background.", "Another mail fetching schedule is running in the background", 1, 2);
                                    MailUtilities.setFailureAlert(request,bnd.getString("mail.schedule.start.duplicate.error") );
                                    return mapping.findForward("ConfigureEmail");
                                }
                                String oauthMailType = OauthMailUtil.getInstance().getEnabledOauthMailType();
                                // The token check runs only when some OAuth mail type is enabled;
                                // a null type skips it.
                                if(oauthMailType != null && ! OauthMailUtil.getInstance().tokensExist(true, oauthMailType) ) {
                                    MailUtilities.setFailureAlert(request,bnd.getString("auth.oauth.error.accesstoken.absent")+"<br><br>"+bnd.getString("auth.oauth.error.accesstoken.absent.info"));
                                    return mapping.findForward("ConfigureEmail");
                                }
                            }
                        } else {
                            logger.log(Level.INFO, "Helpdesk ID is null. Hence, mail fetching schedule cannot be started");
                            // With no helpdesk the request falls through to the stop branch, so
                            // even a start request ends by stopping the schedule.
                            isStop = true;
                        }
                        
                        try{
                            if(!isStop){
                            	DataObject scheduleDO = MailUtilities.getInstance().getMailFetchingScheduleDO();
                            	logger.log(Level.INFO,"scheduler do::"+scheduleDO);
                                // A fetched DataObject without a "Schedule" table means no
                                // schedule is stored yet, so one is added; otherwise the stored
                                // one is updated and started.
                                if(!scheduleDO.containsTable("Schedule")){
                                	MailUtilities.getInstance().addMailFetchingSchedule(true);
                                }else{
                                	MailUtilities.getInstance().updateAndStartMailFetchingSchedule(scheduleDO);
                                }
                            }
                            else{
                                MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped by user from UI");
                            }
                        }
                        catch(Exception e){
                            logger.log(Level.SEVERE,"Exception occurred while updating MailFetching ",e);
                            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception occurred while updating MailFetching", e.toString(), 1, 2);
                            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.fetchstatus.failure"),true);
                        }
                        return mapping.findForward("ConfigureEmail");
 
                }
                else
                {
                    // A request with no start or stop operation gets the same AuthError forward as
                    // a non-POST one.
                    return mapping.findForward("AuthError");
                }
	}

}
