/*
 * Authenticates a login request, either through a matching remember-me token or through the parent
 * authenticator's password check, and records the outcome in request and session attributes.
 * authenticate loads the account data object into accountDO and chooses one of three branches:
 * account locked or captcha required, token match, or password check. commit relies on that
 * accountDO; it adds principals and roles, attaches a credential carrying a new session id, and
 * may rehash the stored password with bcrypt. The AUTHENTICATE_BYEPASS request attribute, set in
 * authenticate, is what tells updatePwdAlgorithm whether a real password was verified.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.mindrot.jbcrypt.BCrypt;

public class RememberMeLoginModule extends ADSAuthenticator
{
	
	private static Logger logger = Logger.getLogger(RememberMeLoginModule.class.getName());
	@Override
	public boolean authenticate() throws LoginException
	{
		if(this.domainName==null){
			this.domainName = "-";
		}
		
		// Bypass 2FA for SD Demo build
		if(SDDataManager.getInstance().isDemoBuild()) {
			session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
		}
		
		String reqURI = request.getRequestURI();
		
		// the request from api or integration shouldn't have any csrf param to validate 
		boolean isApiRequest = reqURI.equals("/sdpapi/auth") || reqURI.equals("/api/v3/app_resources/authenticate");
		
		
		LoginUtil login = new LoginUtil();
		
		if(!isApiRequest) {
			login.validateLoginPageCSRF(request);
		}
		
		boolean result = false;
		RememberMeUtil remMeUtil = new RememberMeUtil();
		PasswordValidator pwd=new PasswordValidator();
		pwd.initialize(subject,callbackHandler,null,null);
		
		Long userId = null;
		// Stays false unless the password status is NEW, where the profile's CHPASSWD_ONFL flag
		// decides it.
		Boolean isForcePasswordResetEnabled=false;
		
		domainName = request.getParameter("DOMAIN_NAME");
		// The domain is upper-cased, or "-" when absent; for example "corp" becomes "CORP".
		domainName = domainName == null ? "-" : domainName.toUpperCase();
		
		try
		{
			userId = remMeUtil.getUserId(loginName, request.getParameter("DOMAIN_NAME"));
			
			// This LoginException is caught by the outer catch and rethrown with a generic
			// message, so the caller sees it only as the cause.
			if(login.isUserAlreadyLogin(request, userId, false)) {
				throw new LoginException("User Already Login");
			}
			
			// Any exception here is swallowed, so password validation never ends the login by
			// itself. The only exception it acts on is one whose message is "Password expired",
			// which sets a session flag.
			try {
				request.getSession().removeAttribute("password_expired");
				request.getSession().removeAttribute("firstLoginUser");
				DataObject passwordDO = AuthDBUtil.getAccountDO(loginName, serviceName,domainName);
				String status=(String)passwordDO.getFirstValue("AaaPasswordStatus","STATUS");
				if(status.equals("NEW")){
					isForcePasswordResetEnabled= (Boolean)passwordDO.getFirstValue("AaaPasswordProfile", "CHPASSWD_ONFL");
				}
				// pwd.login runs only when no forced reset applies, and its result is used only
				// for logging.
				if(!(isForcePasswordResetEnabled) && pwd.login()){
					logger.log(Level.FINE,"Password validation successfully:");
				}
			}
			catch(Exception ex) {
				if("Password expired".equalsIgnoreCase(ex.getMessage())){
					request.getSession().setAttribute("password_expired", "true");
				}
			}
			
			// Replaces accountDO with the result of the bad-login check. The checks below and
			// commit both depend on this object.
			accountDO=new LoginUtil().checkIfAnyBadLogin(request,callbackHandler,loginName,serviceName);
			
			logger.log(Level.FINE,"loginName : "+loginName);
			logger.log(Level.FINE,"accountDO :: {0}",accountDO);
			
			if (accountDO == null) {
				throw new PAMException("Account DO fetched is null for the given loginName");
			}
			if (!accountDO.containsTable("AaaAccount")) {
				throw new LoginException("No such account configured for the given loginName");
			}
			if (!accountDO.containsTable("AaaPassword")) {
				throw new LoginException("No password configured for this account");
			}
			
			// Locked or captcha case: result stays false, so the login fails at the end. The
			// user's remember-me details are also removed so a stored token cannot be reused.
			if( request.getAttribute("account_locked") != null || login.isCaptchaAuthEnabled(request, this.accountDO)) {
				request.setAttribute("AUTHENTICATE_BYEPASS", false);
				userId = remMeUtil.getUserId(loginName, domainName);
				if( userId != null ) {
					remMeUtil.removeRememberMeDetails(userId);
				}
			}
			else if(remMeUtil.hasValidAuthTokenAndMatches(request, loginName, domainName)) {
				result = true;
				// true marks a login where no password was checked, which stops updatePwdAlgorithm
				// from rehashing.
				request.setAttribute("AUTHENTICATE_BYEPASS", true);
				request.getSession().setAttribute("SDLoginStatus", "Authenticated");
		    }
		    else {
		    	
		    	if(!isApiRequest) {
		    		// For non-API requests, the form's password replaces the supplied one. A null
		    		// value fails the login at once.
		    		String formPassword = login.getUserPasswordFromForm(request, password);
		    		
		    		if(formPassword == null) {
		    			throw new FailedLoginException("Invalid Password");
		    		}
		    		password = formPassword;
		    	}
		    	
		    	result = super.authenticate();
		    	if( result ) {
		    		// Remember-me details are only added or removed after the parent authenticator
		    		// accepts the password.
		    		remMeUtil.addOrRemoveDetailsAfterSuccess(request, loginName, domainName);
		    		request.getSession().setAttribute("SDLoginStatus", "Authenticated");
		    	}
		    	request.setAttribute("AUTHENTICATE_BYEPASS", false);
			}
			
		    if( result ) {
		       	userId = remMeUtil.getUserId(loginName, domainName);
		       	// A final permission check can still turn a verified login into a failure.
		       	result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);
			}
		}
		catch (Exception e)  {
			e.printStackTrace();
			logger.log(Level.FINEST, "Exception thrown while login : {0}", e.getMessage());
			LoginException le = new LoginException("Couldn't send login result via callbacks");
			le.initCause(new Throwable(e));
			throw le;
		}
		
		if( result ) {
			login.sendOutput(0, "Login Successful", callbackHandler);
			// Clears the captcha and lock markers so the next login starts without them.
			request.getSession().removeAttribute("captcha_text");
			request.removeAttribute("captcha_image");
			request.removeAttribute("account_locked");
			logger.log(Level.INFO,"RememberMeLoginModule ---> removeAttribute : captcha_image");
			request.getSession().setAttribute("isUserLoggingIn", "true");
			request.getSession().setAttribute("LoggedUserId", userId);
	    	request.getSession().setAttribute("USER_AUTHENTICATED_TYPE", "LOCAL_AUTH");
	    	
	    	if( domainName != null ) {
	    		request.getSession().setAttribute("USER_LOGGED_IN_DOMAIN", domainName);
	    	}
	    	
	    	login.AddUserToConcurrentLoginCheckMap(request, userId, result);
	    	// Sets both flags so the following pages can require a new password from a first-time
	    	// user.
	    	if(result && isForcePasswordResetEnabled){
	    		
	    		request.getSession().setAttribute("password_expired", "true");
	    		request.getSession().setAttribute("firstLoginUser","true");
	    	}
		}
		else {
			login.sendOutput(2, "Invalid User Name or Password. Access denied !", callbackHandler);
			// On failure the session is invalidated before FailedLoginException is thrown.
			request.getSession().invalidate();
			throw new FailedLoginException("Invalid Password");
		}
		return result;
	}
	
	public boolean commit() throws LoginException {
		// Without a principal, commit adds nothing to the subject and reports failure.
		if (this.principal == null) {
			logger.log(Level.SEVERE, "principal obj is null, commit failed");
			return false;
		}
		// The check avoids adding the same principal twice when commit is repeated.
		if (!this.subject.getPrincipals().contains(this.principal)) {
			this.subject.getPrincipals().add(this.principal);
		}
		
		new LoginUtil().commit(accountDO,request,subject);
	
		List roleList = getRoles();
		WritableCredential wcr = this.constructWritableCredential();
		wcr.setHostName(this.hostName);
		String roleName = null;
		// Each role is added twice: once to the subject as a RolePrincipal and once to the
		// credential.
		int noOfRoles = roleList.size();
		for (int i = 0; i < noOfRoles ; i++) {
			roleName =  (String)roleList.get(i);
			this.subject.getPrincipals().add(new RolePrincipal(roleName));
			wcr.addRole(roleName);
		}
		// logout later gets this session id back through a SessionIdCallback and closes it.
		Long sessionId = this.createAccSession();
		wcr.setSessionId(sessionId);
		
		this.subject.getPublicCredentials().add(wcr);
		logger.log(Level.FINEST, "[{0}] successfully logged in from the host [{1}]", new Object[]{this.principal.getName(), this.hostName});
		this.committed = true;
		// Runs after committed is set. Any failure inside it is only logged, so it cannot undo the
		// login.
		updatePwdAlgorithm();
		return true;
	}
	
	public boolean logout() throws LoginException {
		logger.log(Level.FINEST, "logout invoked");
		
		// logout needs the callback handler to find out which session to close.
		if (callbackHandler == null) {
			throw new LoginException("No callbackHandler specified");
		}
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new SessionIdCallback();
		Long sessionId =null;
		try {
			callbackHandler.handle(callbacks);
			sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
			logger.log(Level.FINEST, "sessionId obtained via callback is : {0}", sessionId);
		}
		catch (Exception e) {
			logger.log(Level.FINEST, "Error occured while handling callbacks: ", e);
			throw new LoginException("Error occured while handling callbacks");
		}
	
		this.closeAccSession(sessionId);
		return true;
	}
	
	public boolean abort() throws LoginException {
		logger.log(Level.FINEST, "abort invoked");
		
		new LoginUtil().abort(request,accountDO,loginName,serviceName);
		
		// logout runs only if commit already opened a session.
		if (this.committed) {
			this.logout();
		}	
		// The credential records the failed attempt's login, service, domain and host. The
		// principal is then cleared.
		WritableCredential wcr = new WritableCredential();
		wcr.setHostName(this.hostName);
		wcr.setLoginName(this.loginName);
		wcr.setServiceName(this.serviceName);
		wcr.setDomainName(this.domainName);
		this.subject.getPublicCredentials().add(wcr);
		logger.log(Level.FINEST, "Login failed for [{0}] from the host [{1}]",  new Object[]{this.loginName, this.hostName});
		this.principal = null;
		return true;
	}
	
	private void updatePwdAlgorithm()
	{
		try
		{
			// The work factor defaults to 12 and is replaced by the profile's FACTOR when that is
			// positive. For example, FACTOR 10 gives gensalt(10), while null or 0 keeps 12. A
			// non-numeric value throws, is caught below, and no migration happens.
			int workload = 12;	// Default!!!
			Row pwdProfileRow = this.accountDO.getFirstRow("AaaPasswordProfile");
			Object workFactor = pwdProfileRow.get("FACTOR");
			if(workFactor != null && Integer.parseInt(workFactor.toString()) > 0)
			{
				workload = Integer.parseInt(workFactor.toString());
			}
			String salt = null;
			
			Row passwordRow = this.accountDO.getFirstRow("AaaPassword");
			String algorithm = (String) passwordRow.get("ALGORITHM");
			// Only a non-bcrypt hash is migrated, and only after a password login, because the new
			// hash is built from the password this login used.
			if(!algorithm.equalsIgnoreCase("bcrypt") && !Boolean.TRUE.equals(request.getAttribute("AUTHENTICATE_BYEPASS")))
			{
				salt = BCrypt.gensalt(workload);
				passwordRow.set("FACTOR", workload);
				String hashed_password = AuthUtil.getEncryptedPassword(password, salt, "bcrypt");
				logger.info("RememberMeLoginModule ::: password's algorithm successfully updated");
				passwordRow.set("ALGORITHM", "bcrypt");
				passwordRow.set("PASSWORD", hashed_password);
				passwordRow.set("SALT", salt);
				passwordRow.set("CREATEDTIME", System.currentTimeMillis());
				this.accountDO.updateRow(passwordRow);
				// Writes the updated password row to the database. Until this call, the changes
				// exist only on accountDO.
				DataAccess.update(this.accountDO);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "RememberMeLoginModule ::: Failed to migrate the password's algorithm :: "+e.getMessage());
			e.printStackTrace();
		}
	}
}
