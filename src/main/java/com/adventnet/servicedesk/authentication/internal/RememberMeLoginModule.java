/*
 * Authenticates a login request either by checking the password through the parent Authenticator
 * or, when the request carries a valid remember-me token, by matching the stored remember-me user
 * to the login name. authenticate runs a CSRF check, a concurrent-login check, a password-status
 * check, and bad-login, lock and captcha checks. It then takes one of the two paths and rejects
 * users who have no accessible portals. commit, which must follow a successful authenticate, uses
 * the inherited accountDO and the AUTHENTICATE_BYEPASS request attribute set there. It adds
 * principals and a session credential, then rehashes the stored password to bcrypt. abort and
 * logout close the account session.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.mindrot.jbcrypt.BCrypt;

public class RememberMeLoginModule extends Authenticator {
    
	private static Logger logger = Logger.getLogger(RememberMeLoginModule.class.getName());
	
	@Override
	public boolean authenticate() throws LoginException {
		String mobileLoginUri="/sdpapi/auth";
		// The CSRF session token is required for every URI except the mobile auth endpoint, unless
		// the system property disable_login_page_csrf is set to any value.
		if(!mobileLoginUri.equals(request.getRequestURI())){
			if(System.getProperty("disable_login_page_csrf")==null && request.getSession().getAttribute("sdpcsrfparam")==null ){
				throw new LoginException("Unauthorised access as the CSRF token is missing in request.");
			}
		}
		// Starts true; the password path overwrites it with super.authenticate, and the
		// remember-me path sets it explicitly.
		boolean result = true;
		LoginUtil login = new LoginUtil();
		RememberMeUtil utilObj = new RememberMeUtil();
		PasswordValidator pwd = new PasswordValidator();
		pwd.initialize(subject, callbackHandler, null, null);
		Long userId=null;
		// Becomes true only when the password status is NEW and the profile's CHPASSWD_ONFL is
		// true; then password validation is skipped here, and a successful login flags the session
		// for a forced reset.
		Boolean isForcePasswordResetEnabled=false;
		try
		{
			
			userId=utilObj.getUserId(loginName, request.getParameter("DOMAIN_NAME"));
			// This LoginException is caught by the outer catch and rethrown wrapped, like every
			// other exception in this block.
			if (login.isUserAlreadyLogin(request, userId, false)) {
                throw new LoginException("User Already Login");
            }
			else{
				//Check whether the password has expired.
				try {
					
					// Flags left by an earlier attempt in the same session are cleared before they
					// are recomputed.
					request.getSession().removeAttribute("password_expired");
    				request.getSession().removeAttribute("firstLoginUser");
    				DataObject passwordDO=AuthDBUtil.getAccountDO(loginName,serviceName,this.domainName);

    				String status=(String) passwordDO.getFirstValue("AaaPasswordStatus","STATUS");
    				if(status.equals("NEW")){
    					isForcePasswordResetEnabled=(Boolean) passwordDO.getFirstValue("AaaPasswordProfile","CHPASSWD_ONFL");
    				}
                    // True means the password has to be reset first.
                    if(!isForcePasswordResetEnabled){
                    // The outcome here is only logged; an exception whose message is "Password
                    // expired" sets the session flag, and any other exception is swallowed, so the
                    // real decision comes later.
                    if (pwd.login()) {
                        logger.log(Level.FINE,"Password validation successfully:");
                    }
                    }
    	        } catch (Exception ex) {
    	            if ("Password expired".equalsIgnoreCase(ex.getMessage())) {
    	                request.getSession().setAttribute("password_expired", "true");
    	            }
    	        }
			}
			
		// Assigns the inherited accountDO, which commit and updatePwdAlgorithm later read.
		accountDO = new LoginUtil().checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
        logger.log(Level.FINE,"loginName : " + loginName);
        logger.log(Level.FINE,"accountDO :: {0}", accountDO);

        if (accountDO == null) {
            throw new PAMException("Account DO fetched is null for the given loginName");
        }
		
        if (accountDO.containsTable("AaaAccount")) {
            if (accountDO.containsTable("AaaPassword")) {
				// A locked account or a required captcha sends control to the else branch below,
				// which fails the login and drops remember-me details.
				if(request.getAttribute("account_locked")==null && !login.isCaptchaAuthEnabled(request,accountDO)){
				// Without a valid remember-me token the password must be checked.
				if(!utilObj.hasValidAuthToken(request))
				{
					// With encryption on and a session token present, the decrypted form data is
					// split on "---###---"; for example, "secret---###---abc" with session token
					// "abc" yields the password "secret", and a token mismatch fails the login.
					boolean isPasswordEncrypted = Boolean.valueOf(PersistenceInitializer.getConfigurationValue("user.password.encrypt"));
					
					if(isPasswordEncrypted){
						String token = (String) request.getSession().getAttribute("sdpcsrfparam");
						if(token !=null){
								String formData = SDAuthUtil.getSDAuthHandler().decryptPassword(password);
								String[] formDataObj = formData.split("---###---");
								String formPwd = formDataObj[0];
								String formToken = formDataObj[1];
								if(formPwd ==null || formToken == null || !token.equals(formToken)){
									logger.log(Level.INFO, "RememberMeLoginModule : Invalid token provided");
									throw new FailedLoginException("Invalid Password");
								}
								// Replacing the field means super.authenticate and the later
								// bcrypt rehash both see the decrypted password.
								password = formPwd;
						}
					}
					result = super.authenticate();
					// Once removed, a repeat submission in this session fails the CSRF check at
					// the top until the token is set again.
					request.getSession().removeAttribute("sdpcsrfparam");
					if(result)
					{
						try
						{
							// When several AaaLogin rows share the name and a DOMAIN_NAME
							// parameter is given, the row for that domain is used; otherwise the
							// first row is used.
							DataObject dObject = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
							if(dObject.containsTable("AaaLogin"))
							{
								if((dObject.size("AaaLogin") > 1) && (request.getParameter("DOMAIN_NAME") != null))
								{
									String domainName = request.getParameter("DOMAIN_NAME");
									userId = (Long) dObject.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
								}
								else
								{
									userId = (Long) dObject.getFirstRow("AaaLogin").get("USER_ID");
								}
								if(userId != null)
								{
									// On a DataAccessException, rows whose USERUNIQUEID is "-" are
									// deleted and the insert is retried once; a second failure
									// reaches the catch below.
									if(utilObj.isEnabled(request))
									{
										try
										{
											utilObj.addRememberMeDetails(request,userId);
										} catch(DataAccessException dae) { 
											logger.log(Level.INFO,"Exception thrown while addRememberMeDetails : {0}",dae.getMessage());
											DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERUNIQUEID"), "-", QueryConstants.EQUAL));
											utilObj.addRememberMeDetails(request, userId);
										}
									}
									else
									{
										utilObj.removeRememberMeDetails(request,userId);
									}
								}
							}
							// This is set even when no AaaLogin row matched the name.
							request.getSession().setAttribute("SDLoginStatus","Authenticated");
						}catch(Exception e){
							e.printStackTrace();
							// Any failure in the remember-me bookkeeping turns a correct password
							// into a failed login.
							result=false;
						}
					}
					// False marks a password login, so updatePwdAlgorithm may rehash the submitted
					// password.
					request.setAttribute("AUTHENTICATE_BYEPASS", false);
				} else {
					// Remember-me path: success needs both user ids to be non-null and equal, and
					// no password is checked; true here stops the later rehash.
					Long loginUserId=utilObj.getUserId(loginName, request.getParameter("DOMAIN_NAME"));
					Long rememberMeUserId=null;
					RememberMeUtil util = new RememberMeUtil();
					DataObject dObject=util.getRememberMeDetails(request);
					if(dObject.containsTable("RememberMeDetails")){
						rememberMeUserId=(Long) dObject.getFirstRow("RememberMeDetails").get("USERID");
					}
					if(rememberMeUserId!=null && loginUserId!=null && loginUserId.equals(rememberMeUserId)){
						result=true;
						request.getSession().setAttribute("SDLoginStatus","Authenticated");
						request.setAttribute("AUTHENTICATE_BYEPASS", true);
					}
					else{
						result=false;
					}
				}
				if(result)
				{
					// Either path is re-checked: a locked account, a required captcha or an empty
					// portal map undoes success and removes remember-me details, but only when the
					// user id resolves.
					userId=utilObj.getUserId(loginName, request.getParameter("DOMAIN_NAME"));
					Map accessiablePortals=MDHSettings.getInstance().getAccessiblePortals(userId);
					if(userId!=null && (request.getAttribute("account_locked")!=null || login.isCaptchaAuthEnabled(request,accountDO) || accessiablePortals.size()==0)){
						utilObj.removeRememberMeDetails(request,userId);
						request.setAttribute("AUTHENTICATE_BYEPASS", false);
						result=false;
						if(accessiablePortals.size()==0) {
							request.setAttribute("user_not_in_any_portal", "true");
						}
					}
				}
			}
				else
				{
					// result still holds its initial true here, so remember-me details are removed
					// whenever the user id resolves.
					if(result){
						userId=utilObj.getUserId(loginName, request.getParameter("DOMAIN_NAME"));
						if(userId!=null)
						{							
							utilObj.removeRememberMeDetails(request,userId);
						}
					}
					request.setAttribute("AUTHENTICATE_BYEPASS", false);
					result = false;
				}
			
			} else {
                throw new LoginException("No password configured for this account");
            }
        } else {
            throw new LoginException("No such account configured for the given loginName");
        }
				
		}catch (Exception e)
        {
			// The generic message hides the original exception, which is kept as the cause's
			// cause.
			e.printStackTrace();

			logger.log(Level.FINEST,"Exception thrown while login : {0}",e.getMessage());

            LoginException le = new LoginException(
                                                   "Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }
		
		// Failure sends code 2, invalidates the session and throws, so this method only ever
		// returns true.
		if (result) {
            login.sendOutput(0, "Login Successful", callbackHandler);
            request.getSession().removeAttribute("captcha_text");
            request.removeAttribute("captcha_image");
            request.removeAttribute("account_locked");
            logger.log(Level.INFO,"RememberMeLoginModule ---> removeAttribute : captcha_image");
            
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            
            login.AddUserToConcurrentLoginCheckMap(request,userId,result);
            // These are set after the removals at the start of authenticate, so they persist into
            // the session.
            if(result && isForcePasswordResetEnabled){
            	request.getSession().setAttribute("password_expired", "true");
    			request.getSession().setAttribute("firstLoginUser", "true");
            }
                        
        }
        else {
        	
        	login.sendOutput(2, "Invalid User Name or Password. Access denied !", callbackHandler);
            request.getSession().invalidate();
            throw new FailedLoginException("Invalid Password");
				}
		return result;
    }
    
	/**
	 * Returns false when no principal was set. Otherwise it adds the principal once, a
	 * RolePrincipal per role and a WritableCredential carrying host, roles and the new account
	 * session id, then marks the login committed.
	 */
	@Override		
    public boolean commit () throws LoginException {
		
		if(principal==null){
			logger.log(Level.SEVERE,"principal obj is null, commit failed");
            return false;
        }

        // Only the user principal is guarded against duplicates; role principals are added
        // unconditionally.
        if(!subject.getPrincipals().contains(principal)){
            subject.getPrincipals().add(principal);
        }

        new LoginUtil().commit(accountDO,request,subject);

        // Set Principals for the roles associated with the given user
        List roleList = getRoles();

        WritableCredential wcr = constructWritableCredential();
        wcr.setHostName(hostName);

        String roleName = null;

        int noOfRoles = roleList.size();

        for(int i=0; i<noOfRoles; i++){
            roleName = (String)roleList.get(i);

            subject.getPrincipals().add(new RolePrincipal(roleName));

            //Add role to the WritableCredential obj for caching
            wcr.addRole(roleName);
        }

        // Keep the sessionId in the WritableCredential so that the session can be
        // accessed and invalidated later.
        Long sessionId = createAccSession();
        //Add sessionId to the WritableCredential obj
        wcr.setSessionId(sessionId);

        subject.getPublicCredentials().add(wcr);

        logger.log(Level.FINEST,"[{0}] successfully logged in from the host [{1}]",new Object[]{principal.getName(), hostName});

        // updatePwdAlgorithm catches its own exceptions, so a failed migration never fails the
        // commit.
        committed = true;
        
        //updating the userpassword algorithms to bcrypt
		updatePwdAlgorithm();

        return true;
    }
	
    /**
     * The session id to close comes from the handler through a SessionIdCallback; any handler
     * error becomes a LoginException.
     */
    @Override
    public boolean logout () throws LoginException {
        logger.log(Level.FINEST,"logout invoked");

        if(callbackHandler == null){
            throw new LoginException("No callbackHandler specified");
        }

        Callback[] callbacks = new Callback[1];
        callbacks[0] = new SessionIdCallback();

        Long sessionId = null;

        try{
            callbackHandler.handle(callbacks);
            sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
            logger.log(Level.FINEST,"sessionId obtained via callback is : {0}", sessionId);
        }catch(Exception e){
            logger.log(Level.FINEST,"Error occured while handling callbacks: ", e);
            throw new LoginException("Error occured while handling callbacks");
        }

        closeAccSession(sessionId);

        return true;
    }
	
	/**
	 * Records the failure through LoginUtil.abort and logs out first if commit already ran. A
	 * credential with only host, login, service and domain is still added to the subject, and the
	 * principal is cleared.
	 */
	@Override
    public boolean abort () throws LoginException {
        logger.log(Level.FINEST,"abort invoked");

        new LoginUtil().abort(request, accountDO,loginName,serviceName);

        if(committed){

            //Logout the user.
            logout();
        }

        // Create a WritableCredential object with the minimum basic details and add it to the 'public'
        // list.
        WritableCredential wcr = new WritableCredential();
        wcr.setHostName(hostName);
        wcr.setLoginName(loginName);
        wcr.setServiceName(serviceName);
        wcr.setDomainName(domainName);

        subject.getPublicCredentials().add(wcr);

        logger.log(Level.FINEST,"Login failed for [{0}] from the host [{1}]",new Object[]{loginName, hostName});

        principal = null;

        return true;
    }
    

	/**
	 * Migrates the stored password to bcrypt if another algorithm is in use.
	 */
	private void updatePwdAlgorithm() {
		try {
			// Bcrypt workload defaults to 12; a positive profile FACTOR such as 10 gives
			// gensalt(10), while null or 0 keeps 12.
			int workload = 12;
			Row pwdProfileRow = accountDO.getFirstRow("AaaPasswordProfile");
			Object workFactor = pwdProfileRow.get("FACTOR");
			if (workFactor != null && Integer.parseInt(workFactor.toString()) > 0) {
				workload = Integer.parseInt(workFactor.toString());
			}
			String salt = null;
			Row passwordRow = accountDO.getFirstRow("AaaPassword");
			String algorithm = (String) passwordRow.get("ALGORITHM");
			// Skipped when the stored algorithm is already bcrypt in any letter case, or when the
			// login went through remember-me and the password field was never verified.
			if (!algorithm.equalsIgnoreCase("bcrypt") && !Boolean.TRUE.equals(request.getAttribute("AUTHENTICATE_BYEPASS"))) {
				salt = BCrypt.gensalt(workload);
				passwordRow.set("FACTOR", workload);
				String hashed_password = AuthUtil.getEncryptedPassword(password, salt, "bcrypt");
				logger.info("RememberMeLoginModule ::: password's algorithm successfully updated");
				passwordRow.set("ALGORITHM", "bcrypt");
				passwordRow.set("PASSWORD", hashed_password);
				passwordRow.set("SALT", salt);
				// The creation time is reset because the hash is new; the row change is written
				// back through DataAccess.update.
				passwordRow.set("CREATEDTIME", System.currentTimeMillis());
				accountDO.updateRow(passwordRow);
				DataAccess.update(accountDO);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "RememberMeLoginModule ::: Failed to migrate the password's algorithm :: "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

}
