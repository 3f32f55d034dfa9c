/*
 * Handles a logged-in user's own password actions, choosing one of three paths from request
 * parameters. The first is pwdReset=true, which redirects to the home page of the running build.
 * The second is mode=update with a file-protection password, which stores that password through a
 * reflectively loaded utility. The third is the change-password form, which decrypts the old, new
 * and confirm values and validates them on POST. It then changes the password of the credential's
 * login, ends active sessions and redirects as needed. Errors are turned into localized messages;
 * known ones go into session attributes followed by a redirect.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangePasswordAction extends Action
{
	private static Logger logger = Logger.getLogger(ChangePasswordAction.class.getName());

	public ActionForward execute(ActionMapping mapping,    ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception 
	{

		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// keep the Language Details
		ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request),request,"languageArrayList");
		String resetPwd = request.getParameter("pwdReset");
		
	// The expired-password flow below redirects back with pwdReset=true; this branch then sends
	// the user to the service desk or asset home page, depending on the build.
	if("true".equals(resetPwd))
	{   	
			String url="/HomePage.do?pwdReset=true";
		   if(!ServiceDeskUtil.getInstance().isServiceDeskBuild())
		   {	
			url="/AssetHomePage.do?pwdReset=true";
		   }
	   response.sendRedirect(url);
	   return null;   
	}
		ChangePasswordForm roleForm = (ChangePasswordForm) form;
		Credential cred = AuthUtil.getUserCredential();
		String errorMsg="";
		String mode=request.getParameter("mode");
	if(roleForm.getFileProtectPwd()!=null && "update".equals(mode))
	{
		logger.log(Level.INFO, "Saving file protection password");
		String password = roleForm.getFileProtectPwd();
		// The password is decrypted before the emptiness check, so a blank or whitespace-only
		// value is rejected with an exception and nothing is saved.
		password = SecurityUtil.getInstance().decryptDataWithRSA(password);
        long userId = cred.getUserId();
        logger.log(Level.INFO, "userID is"+userId);
		if(password.trim().equals(""))
		{
			logger.log(Level.INFO, "File protection password for userId "+userId+ "not saved as password is empty");
            throw new Exception("File protection password not saved as password is empty");
		}
		try{
			//Adding FileProtection password
			//Reflection for Common build compatibility
			Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
			// Any reflection or save failure, including a missing class or method, sets
			// filePwdResult to "false" and is rethrown as a generic exception.
			Method getInstance = UserAdminUtil.getMethod("getInstance");
			Object userObj = getInstance.invoke(UserAdminUtil);
			Method method =userObj.getClass().getMethod("addFileProtectPassword", Long.class,String.class);
			Object[] param={userId,password};
			method.invoke(userObj, param);

			request.setAttribute("filePwdResult", "true");
		}
		catch(Exception e)
		{
			request.setAttribute("filePwdResult", "false");
			throw new Exception("Error! Password not reset");
		}

		return mapping.findForward("showPersonalize");
	}
		String loginName = cred.getLoginName();
		String oldPwd = roleForm.getOldPwd();
		String newPwd = roleForm.getNewPwd();
		String confirmPwd = roleForm.getconfirmNewPwd();
		
		// All three passwords are decrypted up front, even on requests that only view the form.
		newPwd = SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
		confirmPwd = SecurityUtil.getInstance().decryptDataWithRSA(confirmPwd);
		oldPwd = SecurityUtil.getInstance().decryptDataWithRSA(oldPwd);
		
		String changePwdButton = roleForm.getChangePwdButton();
		logger.log(Level.FINEST, "changePwdButton : {0}", changePwdButton);
		String strDomainName = null;
		String loginID = null;
		Long userID = new Long(0);

		String accountID = request.getParameter("accountID");
		logger.log(Level.FINEST, "The accountID passed for password change is {0}", accountID);
		// accountID is mapped to its LOGIN_ID; when no account matches, loginID stays null and the
		// form's login name is left unchanged.
		Long id = (Long) DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL), "LOGIN_ID");
		if(id!=null)
		{	loginID = id.toString();
		}

		if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
		{
			// The bridge is loaded by class name; when it refuses the change, a failure message is
			// added and the form is shown without touching the password.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			if(!sdpBridge.showChangePW(request))

		{	
			logger.log(Level.INFO, "Cannot change Password as the user has logged in through ADAuthentication or LDAP Authentication");
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.defaulterror"), true);
			request.setAttribute("showForm", "changepass");
			return mapping.findForward("showChangePwdForm");
		}
		}


		String isExpiredPWD = request.getParameter("pwdExpired");

		if(loginID != null)
		{
			// The login name is fetched only to display it on the form; a failed lookup leaves it
			// null with a failure message.
			Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(loginID), QueryConstants.EQUAL);
			String name = null;
			try {
				name = (String) DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit, "NAME");				
			} 
			catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.nologinname"), true);
				logger.log(Level.SEVERE, "Exception while fetching the login name :", e);
			}
			roleForm.setLoginName(name);
		}

		if(changePwdButton != null && "update".equals(mode))
		{
			try{
				if(!"POST".equalsIgnoreCase(request.getMethod()))
					return mapping.findForward("AuthError");
				// The checks run in a fixed order, so only the first missing or mismatched value
				// is reported. The catch below maps these exact texts to message keys, so they
				// must stay identical.
				if(oldPwd==null || oldPwd.equals(""))
					throw new PasswordException("Old password not specified");
				else if(newPwd==null||newPwd.equals(""))
					throw new PasswordException("New password not specified");
				else if(confirmPwd==null||confirmPwd.equals(""))
					throw new PasswordException("Confirm password not specified");
				else if(!confirmPwd.equals(newPwd))
					throw new PasswordException("Confirm password does not match");

				// If the user id or domain lookup fails, 0 and a null domain are used and the
				// change is still attempted.
				Long longUserId = 0L;
				try
				{
					longUserId = ServiceDeskUtil.getInstance().getUserId();
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while fetching the user name :", e);
				}

				try
				{
					strDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(longUserId);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while fetching the domain name :", e);
				}
				// loginName comes from the session credential rather than the form, so this path
				// only changes the caller's own password and requires the correct old one.
				AuthUtil.changePasswordForUser(loginName,"AdventNetServiceDesk",oldPwd,newPwd,strDomainName);
				if(request.getSession().getAttribute("firstLoginUser")!=null)
					request.getSession().removeAttribute("firstLoginUser");

				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.success"));
				request.setAttribute("closeWindow", "true");
				new RememberMeUtil().removeAllActiveSessions(longUserId);
				// For an expired password, the marker is cleared and the user is redirected to the
				// view, which leads on to the pwdReset home-page redirect.
				if("true".equals(isExpiredPWD))
				{	request.getSession().removeAttribute("password_expired");
				request.setAttribute("reset", "true");
				response.sendRedirect("/changePwd.do?pwdReset=true&mode=view");
				return null;
				}
			}
			catch(PasswordException pe)
			{
				logger.log(Level.SEVERE, "Exception changing the password :", pe);    
				errorMsg = pe.getMessage();

				// Known validation texts are replaced by localized messages and only stored in the
				// session. Any other text, such as a policy error from AuthUtil, is also added as
				// a failure message.
				if(errorMsg.equalsIgnoreCase("Old password specified does not match"))
				{   errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.incorrectoldpwd");
				}
				else if(errorMsg.equalsIgnoreCase("Old password not specified"))
				{   errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.oldpwdnull");
				roleForm.setLoginName(loginName);
				}
				else if(errorMsg.equalsIgnoreCase("New password not specified"))
				{   errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.newpwdnull");
				roleForm.setLoginName(loginName);
				}
				else if(errorMsg.equalsIgnoreCase("Confirm password does not match"))
				{   errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.newpwdnotequal");
				roleForm.setLoginName(loginName);
				}
				else if(errorMsg.equalsIgnoreCase("Confirm password not specified"))
				{   errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.cnfpwdnull");
				roleForm.setLoginName(loginName);
				}
				else
					ServiceDeskUtil.addFailureMessage(request, errorMsg, true);

				request.getSession().setAttribute("errorMsg", errorMsg);

			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception changing the password :", e);    
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.defaulterror"), true);
			}   
		}

		// An expired-password request always redirects back to the view, even after a failed
		// change, so the user stays on the change form.
		if("true".equals(isExpiredPWD))
		{	
			request.removeAttribute("showForm");
			response.sendRedirect("/changePwd.do?mode=view");
			return null;
		}

		// errorMsg is non-empty only after a PasswordException. The message is then carried in the
		// session, and the user is redirected to the password section of the language page.
		if(!"".equals(errorMsg))
		{   
			request.getSession().setAttribute("showForm", errorMsg);		
			response.sendRedirect("/Language.do#password");
			return null;
		}
		

		request.setAttribute("showForm", "changepass");
		// In view mode the form is shown without the showForm marker.
		if(mode!=null && mode.equals("view"))
			request.removeAttribute("showForm");

		return mapping.findForward("showChangePwdForm");
	}
}
