/*
 * Handles an administrator resetting another user's password, in two passes through execute. When
 * a loginID parameter is present, it checks that the caller may manage that user and fills the
 * form's login and domain names. When the reset button is posted, it finds the login by name and
 * domain and checks permission again. It then decrypts the new password, sets it, and may email
 * the login details. The target user's active sessions end whenever the password change itself
 * succeeds. checkUserAccessPermission is the shared gate for both passes.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ResetPasswordAction extends Action
{
	private static Logger logger = Logger.getLogger(ResetPasswordAction.class.getName());

	public ActionForward execute(ActionMapping mapping,    ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception 
	{
		// The tab label is read from the request's locale bundle, so it is set before any early
		// forward to AuthError.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		ChangePasswordForm roleForm = (ChangePasswordForm) form;
		String loginName = roleForm.getLoginName();	
		logger.log(Level.FINEST, "loginName : {0}", loginName);
		String newPwd = roleForm.getNewPwd();
		logger.log(Level.FINEST, "newPwd present : {0}", newPwd != null);
		String resetPwdButton = roleForm.getResetPwdButton();
		logger.log(Level.FINEST, "resetPwdButton : {0}", resetPwdButton);
		String loginID = request.getParameter("loginID");
		logger.log(Level.INFO, "The loginID passed for editing is {0}", loginID);
		String userName=(String) request.getSession().getAttribute("loginName"); 
		StringBuffer delBuf=new StringBuffer();
		String strDomainName = null;
		String domain=null;
		String domainName=request.getParameter("domainName");
		logger.log(Level.INFO, "domain name  {0}", domainName);
		// With no domainName parameter the domain becomes "-", the same value dName starts with
		// below, so a login without a domain is matched by "-" in either path.
		if(domainName==null)
		{
			domain="-"; ;
		}
		else 
		{
			domain=domainName;
		}
		// In an MDH setup, only organization admins may submit a reset; everyone else is sent to
		// AuthError before any database lookup.
		if(resetPwdButton != null && MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin())
		{
			return mapping.findForward("AuthError");
		}
		if(loginID != null)
		{
			// The loginID parameter actually carries a user id. A non-numeric value throws
			// NumberFormatException, and getLoginId replaces it with the real login id or throws
			// if the user has no login.
			Long userIdForLogin = Long.parseLong(loginID); //userId of the user being edited.
			loginID = getLoginId(userIdForLogin.toString()).toString();
			//Checking whether the login user may reset this user's password
			if (!checkUserAccessPermission(userIdForLogin)) {
			return mapping.findForward("AuthError");
			}
			Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(loginID), 0);
			String name = null;
			String dName="-";
			// If either lookup fails, name stays null and dName stays "-", and both are still
			// copied to the form after a failure message is added.
			try {
				name = (String) DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit, "NAME");
				dName=(String) DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit, "DOMAINNAME");
				logger.log(Level.FINEST, "Login Name is {0}", name);
			} 
			catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.nologinname"), true);
				logger.log(Level.SEVERE, "Exception while fetching the login name :", e);
			}
			roleForm.setLoginName(name);
			roleForm.setDomainName(dName);
			// The stored domain of the login overrides any domainName parameter for the reset that
			// follows.
			domain=dName;
		}
		if(resetPwdButton != null)
		{
			// The reset only runs on POST, so a link or GET request cannot trigger it.
			if(!"POST".equalsIgnoreCase(request.getMethod()))
				return mapping.findForward("AuthError");
			roleForm.getSendPwdMail();
			Object nullObj=null;
			nullObj="-";
			// The acting user and the target login name are written to the admin error log as an
			// audit trail before the change is attempted.
			delBuf.append("User:"+userName+" trying to reset password\n");
			delBuf.append("loginName: "+loginName+"\n");
			ServiceDeskUtil.getInstance().populateErrorLog("Admin", delBuf.toString(),"");
			logger.log(Level.FINE, "Trying to add new Service Level Agreement by "+userName+":::: "+delBuf.toString());
			// The target login is found by the submitted name plus the resolved domain. For
			// example, loginName "jdoe" with no domainName and no loginID gives NAME = 'jdoe' AND
			// DOMAINNAME = '-'.
			Criteria c1 = new Criteria(Column.getColumn("AaaLogin", "NAME"),loginName, 0);
			if(domain!=null)
			{
				c1=c1.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domain, 0));
			}
			else{
				c1=c1.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),nullObj, 0));
			}
			Long logID=(Long) DBUtilities.getInstance().getResultObject("AaaLogin", c1, "LOGIN_ID");
			Long userId=(Long)ServiceDeskUtil.getInstance().getUserIdForLogin(logID);
			logger.log(Level.INFO, "lodID : {0}",logID);
			//Checking whether the login user may reset this user's password
			if (userId == null || !checkUserAccessPermission(userId)) {
				return mapping.findForward("AuthError");
			}
			try{
				// The new password arrives RSA-encrypted from the form and is decrypted here. It
				// is then set with null where ChangePasswordAction passes the user's old password.
				newPwd = SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
		      AuthUtil.changePasswordForUser(loginName,"AdventNetServiceDesk",null,newPwd,domain);
				RememberMeUtil remMe = new RememberMeUtil();
				// The user id is read again from the login row and drives both the notification
				// check and session removal.
				Long userID= (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), logID, 0),"USER_ID");
				if(ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID)){
					
					try{
						// The thread-local flag exists only while the notification is built and
						// sent; the finally block removes it so it cannot affect later work on the
						// same pooled thread.
						MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
						
						DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
						// The map carries the decrypted plain password and the email address for
						// the mail, while the JSON carries the name fields.
						HashMap userMap = getUserDetailsMap(userID, loginName, newPwd);
						JSONObject inputJSON = getUserDetailsJSON(userDO, loginName);
						ResourcesUtil.getInstance().constructDataObject();
						boolean mailSent = NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, userMap);
						// Whether or not the mail was sent, the password is already changed and
						// the user's sessions are ended; only the message shown to the admin
						// differs.
						if(mailSent)
						{
							ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success"), XSSEncoder.getInstance().encodeHTML(loginName)));
							remMe.removeAllActiveSessions(userID);
						}
						else
						{
							ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.mailerror"), XSSEncoder.getInstance().encodeHTML(loginName)), false);
							remMe.removeAllActiveSessions(userID);
						}
					}catch(Exception e){
						
						// An error during notification does not undo the password change: a
						// mail-error message is shown and sessions are still removed.
						e.printStackTrace();
						logger.log(Level.INFO, "Problem with sending mail notification regarding user password updation : " + e.getMessage());
						ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.mailerror"), XSSEncoder.getInstance().encodeHTML(loginName)), false);
						remMe.removeAllActiveSessions(userID);
					}finally{
						MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
					}
			}
		else{
					// With login notification disabled, the admin gets the success variant telling
					// them to pass the new password on, and the user's sessions are ended.
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success.intimate"), XSSEncoder.getInstance().encodeHTML(loginName)));
					remMe.removeAllActiveSessions(userID);
			}
				// closeWindow is set only when the password change and notification block finish
				// without an exception reaching the outer catches.
				request.setAttribute("closeWindow", "true");
			}
			catch(PasswordException pe)
			{
				logger.log(Level.SEVERE, "Exception changing the password :", pe);    
				// A PasswordException message is shown as-is, while any other exception gets the
				// generic default-error text.
				ServiceDeskUtil.addFailureMessage(request, pe.getMessage(), true);    
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception changing the password :", e);    
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.defaulterror"), true);
			}
		}
		return mapping.findForward("showResetPwdForm");
	}

	/**
	 * Joins AaaUser to AaaLogin on USER_ID and returns the LOGIN_ID of the first login row. It
	 * throws when the user has no AaaLogin row, which aborts execute.
	 */
	private Long getLoginId(String userID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		String[] userId = {"USER_ID"};
		Join join = new Join("AaaUser", "AaaLogin", userId, userId, 1);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0, false));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj.containsTable("AaaLogin")) {
			return (Long) dObj.getFirstRow("AaaLogin").get("LOGIN_ID");
		} else {
			throw new Exception("Login is not enabled for the selected user.");
		}
	}
	/**
	 * Expects userDO to hold AaaUser and SDUser rows; the name parts come from SDUser, and "name"
	 * comes from AaaUser's FIRST_NAME.
	 */
	private JSONObject getUserDetailsJSON(DataObject userDO, String loginName) throws Exception
	{
		JSONObject jObj = new JSONObject();
		Row row = userDO.getFirstRow("AaaUser");
		Row sdRow = userDO.getFirstRow("SDUser");
		jObj.put("last_name",sdRow.get("LASTNAME"));
		jObj.put("first_name",sdRow.get("FIRSTNAME"));
		jObj.put("middle_name",sdRow.get("MIDDLENAME"));
		jObj.put("login_name",loginName);
		jObj.put("name", row.get("FIRST_NAME"));
		return jObj;
	}
	/**
	 * Builds the values the login-info mail is filled from. The email is looked up twice; the
	 * first result is only used for logging.
	 */
	private HashMap getUserDetailsMap (Long userID, String loginName , String newPwd) throws Exception	{

		logger.log(Level.INFO, "userID of the person to whom the pwd reset notification is going to be sent to is {0}",userID);
		String toAddress=ServiceDeskUtil.getInstance().getUserEMailID(userID);
		logger.log(Level.FINE, "emailID of the person to whom the pwd reset notification is going to be sent to is {0}",toAddress);
		String email = ServiceDeskUtil.getInstance().getUserEMailID(userID);
		Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0);
		String fullName = (String) DBUtilities.getInstance().getResultObject("AaaUser", c, "FIRST_NAME");
		HashMap ht = new HashMap();
		ht.put("userID", userID);
		ht.put("email", email);
		ht.put("userName", loginName);
		ht.put("userPwd", newPwd);
		ht.put("fullName", fullName);
		return ht;
	}

	/**
	 * Used to check whether the login user is having the permission to 
	 * access the detail view page of a user.
	 * @return boolean
	 * @throws Exception
	 */
	public boolean checkUserAccessPermission(Long userId) throws Exception {
		// The check is deny-by-default: callers can never reset their own password here, and a
		// caller matching no role branch gets false.
		boolean isAllowed = false;
		if(userId.equals(ServiceDeskUtil.getInstance().getUserId()) ){
			return false;
		}
		if (MDHSettings.getInstance().isOrganizationAdmin() && MDHSettings.getInstance().isMDHSetup()) {
			isAllowed = true;
		} else if (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			isAllowed = true;
		} else if (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
			// A site admin is allowed only when the requester's site id is a key in the caller's
			// admin-site map; otherwise isAllowed stays false.
			Map userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "admin");			
			long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			if (userSites.containsKey(reqSiteId)) {
				isAllowed = true;
			}
		}		
		return isAllowed;
	}
}
