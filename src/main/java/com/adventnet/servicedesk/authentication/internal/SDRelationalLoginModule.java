/*
 * Implements a login module that checks a service-desk user against Active Directory, a stored
 * local password hash, a single-sign-on session match or a remember-me token, in that order of
 * preference. authenticate gathers name, password and request through callbacks, reads the domain
 * from the request, and refuses disabled, locked, captcha-gated or portal-less accounts. A user
 * found in AD but not yet in the application is created through updateUserDetails, which reuses
 * the domain controller that nativeAuthenticate stored in serverName. commit adds the user and
 * role principals and a session credential to the Subject; logout closes that session; abort
 * records the failed attempt.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.mindrot.jbcrypt.BCrypt;

public class SDRelationalLoginModule extends Authenticator {

    /**
     * One logger is shared by every instance; the login name, domain and decisions are logged at
     * INFO and FINEST.
     */
    private static Logger logger = Logger.getLogger(SDRelationalLoginModule.class.getName());
    /**
     * Static, so the "Persistence" bean lookup is shared by all instances and retried by each new
     * instance until it succeeds.
     */
    protected static Persistence persistenceRemote = null;
    private Map sharedState = null;
    private Map options = null;

    /**
     * Holds the submitted password as a UTF-8 string once the AD path decodes it; protected, so
     * subclasses can read it.
     */
    protected String passWord=null;

    private long aid = -1;
    private byte[] pass = null;
    
    private boolean allowAnonymousLogin = false;
    /**
     * Carries the servlet request under the key "request" once the ServletCallback supplies it.
     */
    protected Properties prop = new Properties();
        
    /**
     * Domain controller chosen by the most recent nativeAuthenticate call; updateUserDetails
     * queries by it, so it must run after an AD check on the same instance.
     */
    private String serverName = "";
    
    /**
     * Builds a module and fetches the persistence bean on first use; a failed lookup is only
     * logged and leaves the field null.
     */
    public SDRelationalLoginModule()
    {
        logger.log(Level.FINEST,"initializing SDRelationLoginModule");
        
        try {
            if(persistenceRemote == null) {
                persistenceRemote =(Persistence)BeanUtil.lookup("Persistence");
            }
        }
        catch (Exception ie) {
            logger.log(Level.SEVERE, "Exception initializing SDRelationalLoginModule", ie);
        }
    }
      
    /**
     * Keeps the JAAS subject, handler, shared state and options for the later phases, and reads
     * ALLOW_ANONYMOUS_LOGIN from the options. Boolean(String) gives true only for "true" in any
     * letter case, so "yes" or "1" leave it false.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        logger.log(Level.INFO,"SDRelationalLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}",new Object[]{subject,callbackHandler,sharedState,options});
        this.subject=subject;
        this.callbackHandler=callbackHandler;
        this.sharedState=sharedState;
        this.options=options;

        // A null options map would throw here, so the caller must always pass one, even if empty.
        if(options.get("ALLOW_ANONYMOUS_LOGIN")!=null){
            allowAnonymousLogin = new Boolean((String)options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();
            logger.log(Level.FINEST,"allowAnonymousLogin value obtained from options is : {0}",new Boolean(allowAnonymousLogin));
        }
    }

    /**
     * Decides whether the user may log in; it returns true on success or throws a LoginException
     * subtype. It returns false straight away when AD authentication is off or the check fails.
     * The stages are: CSRF guard, callbacks, duplicate-login check, token/SSO/credential
     * preparation, account-status checks, AD or local password check, portal and lock checks,
     * remember-me upkeep, then the final result.
     */
    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.INFO,"SDRelationalLoginModule : login called");
        
        try {
        	if(!SDPAPIUtil.getInstance().isADAuthenticationEnabled())
        		return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}      

	    // the mobile login URI is exempt from the CSRF token check
	    String mobileLoginUri = "/sdpapi/auth";
		// Requests to the mobile auth URI skip this guard; every other URI needs a CSRF token in
		// the session unless the disable_login_page_csrf system property is set to any value.
		if(!mobileLoginUri.equals(request.getRequestURI())){
	        if((System.getProperty("disable_login_page_csrf")==null) && (request.getSession().getAttribute("sdpcsrfparam") == null)){
				    throw(new LoginException("Unauthorised access as the CSRF token is missing in request.")); 
	        }
		}

        String showChangePwd = "false";
        Long userId=null;
        //fail if there is no callback handler  
        if(callbackHandler==null) {
            throw(new FailedLoginException("No CallbackHandler available to garner authentication information from the user")); 
        }
        logger.log(Level.FINEST,"Callback Handler Name {0}",callbackHandler);
        
        // Create callbacks to garner authentication information
        Principal principal=null;
        Object credential=null;
        // The handler fills these four callbacks in place; their order does not matter because the
        // loop below dispatches on type.
        Callback[] callbacks = new Callback[] {
                new NameCallback("Enter the name : "),
                new PasswordCallback ("Enter the password : ", true),
                new ServiceCallback(),
                new ServletCallback()                   
            };   
        
        // send the callbacks to the callback handler                
        try{
            // Any handler failure, including an unsupported callback, becomes a
            // FailedLoginException that keeps the original as its cause.
            callbackHandler.handle(callbacks);
        }
        catch(Exception e){
            FailedLoginException ex=new FailedLoginException("Exception while handling callbacks");
            ex.initCause(e.fillInStackTrace()) ;
            throw(ex); 
        }
        
        // retrieve information from the callback
        int callbacksize = callbacks.length;
        for(int i=0; i<callbacksize; i++){
            logger.log(Level.FINEST,"callback : {0}/{1}",new Object[]{new Integer(i),new Integer(callbacksize)});
            Callback c = callbacks[i]; 
            
            if(c instanceof NameCallback) {
                NameCallback nc = (NameCallback)c;
                // A null, empty or all-blank name is treated as a cancelled form and ends the
                // login with an unchecked InvalidParameterException rather than a LoginException.
                if(nc == null || nc.getName() == null || nc.getName().trim().isEmpty()) {
	                    logger.finest("Cancel button clicked, hence quiting");
	                    throw new InvalidParameterException("Parameters recieved via callback is null");
				    }
                principal = new UserPrincipal(nc.getName());
                logger.log(Level.FINEST,"Principal obtained via NameCallback : {0}",principal);
                // loginName and serviceName are inherited fields; later stages and abort read
                // them.
                loginName = principal != null ? principal.getName() : "unknown";
            }
            else if(c instanceof PasswordCallback) {
                PasswordCallback pc = (PasswordCallback)c; 
                credential = pc.getPassword(); 
                logger.log(Level.FINEST,"Password obtained via PasswordCallback");
            }
            else if(c instanceof ServiceCallback) {
                serviceName = ((ServiceCallback)c).getServiceName();
                logger.log(Level.FINEST,"service name obtained via ServiceCallback is : {0}",serviceName);
            }
            else if(c instanceof ServletCallback){
                // Replaces the inherited request with the one from this login; every later stage
                // reads request and its session.
                request = ((ServletCallback)c).getHttpServletRequest();
                if(request!=null) {
                    prop.put("request", request);
                }
                logger.log(Level.FINEST,"Request obtained via ServletCallback : {0}",request);
            }
            else if (c instanceof DomainCallback){
        	domainName = ((DomainCallback)c).getDomainName();
            }
            else{
                logger.log(Level.FINEST,"unknown callback received. ignoring this callback : {0}",c);
            }
        }
        logger.log(Level.FINEST,"details obtained from the callbacks are principal : {0}, credential : {1}, service : {2}, ServletRequest : {3}",new Object[]{principal,credential,serviceName,request});
        
        byte[] password = null;
        boolean result = false;
	// The domain is cleared here, so it is taken only from the DOMAIN_NAME request parameter or
	// header below.
	domainName = null;
		// Starts as local authentication; only a logonDomainName other than "Local Authentication"
		// switches to the AD path.
		boolean isLocalAuth = true;
        Boolean sso_Login_Status = false;
        RememberMeUtil utilObj = new RememberMeUtil();
        LoginUtil login = new LoginUtil();
      
        try {
            // The parameter wins over the header; whichever is found is upper-cased, so "corp"
            // becomes "CORP" for all later lookups.
            String dName = (String)request.getParameter("DOMAIN_NAME");
            if(dName == null){
                dName = (String) request.getHeader("DOMAIN_NAME");
            }
            if(dName != null){
                domainName = dName;
                domainName = domainName.toUpperCase();
            }
            userId = utilObj.getUserId(loginName,domainName);
            // A user who already holds an active login is refused. This LoginException, like any
            // other failure in this block, is wrapped into the generic message below with the
            // original as its cause.
            if(login.isUserAlreadyLogin(request,userId,false))
              throw(new LoginException("User Already Login"));
        }
        catch(Exception e){
			e.printStackTrace();
            logger.log(Level.FINEST,"Exception thrown while login : {0}",e.getMessage());
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }
        boolean hasValidToken =false;
	String ssoStatus = null;
	try{
			String dName = (String)request.getParameter("DOMAIN_NAME");
            if(dName == null){
                dName = (String) request.getHeader("DOMAIN_NAME");
            }
            if(dName != null){
                domainName = dName;
                domainName = domainName.toUpperCase();
            }
			// A remember-me token is honoured only when the SSO status string is exactly "false";
			// any other value leaves hasValidToken false and forces a credential check.
			ssoStatus = ServiceDeskUtil.getInstance().getSSOStatus();
			logger.log(Level.INFO,"ssoStatus is ---> : "+ssoStatus);
			if("false".equals(ssoStatus)){
				 hasValidToken = utilObj.hasValidAuthToken(request);
			}
			
			logger.log(Level.INFO,"hasValidToken is ---> : "+hasValidToken);
			
			if(!hasValidToken) {
				// Converts the password to bytes: a byte array is used as is, a char array is
				// encoded as UTF-8, and a String goes through AuthUtil. Any other type fails the
				// login.
				if(credential instanceof byte[] ) {
					logger.log(Level.FINEST,"password obtained via callback is instance of byte []");
					password = (byte[])credential;
				}
				else if(credential instanceof char[]){
					logger.log(Level.FINEST,"password obtained via callback is instance of char []");
					String p = new String((char[])credential);
					try{
						password = p.getBytes("UTF-8");
					}
					catch(Exception e){
						FailedLoginException flex = new FailedLoginException("UnsupportedEncodingException is caught");
						flex.initCause(e.fillInStackTrace());
						throw flex;                
					}
				}
				else if(credential instanceof String){
					logger.log(Level.FINEST,"password obtained via callback is instance of string");
					password = AuthUtil.convertToByteArray((String)credential);
				}
				else{
					logger.log(Level.FINEST,"password obtained via callback is not instance of byte [] or char[] or string");
					throw(new FailedLoginException("Credential type obtained is not supported"));
				}
						
				
				/** AE-Build **/
				boolean isAssetBuild = false;
				try{
					isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
				}
				catch(Exception e){
					e.printStackTrace();
				}

				// In the asset build only users linked to a PortalTechnicians row may log in;
				// isTechnician matches on login name alone.
				if (isAssetBuild && !this.isTechnician(loginName)) {
					logger.log(Level.INFO,"AE Build : This user "+loginName+" is not a technician");
					String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{loginName,serviceName});
					throw (new LoginException(message));
				}
				// isSSOEnabled returns false for a null or blank domain, so domainName is non-null
				// whenever the equals call below runs. Success needs both NTLM session attributes
				// to match login and domain exactly, case included.
				Boolean user_Domain_Status = this.isSSOEnabled(loginName,domainName);
				if(user_Domain_Status){
					String ssoUser = (String) request.getSession().getAttribute("NtlmUserName");
					String ssoDomain = (String) request.getSession().getAttribute("NtlmDomainName");
					if(loginName.equals(ssoUser) &&  domainName.equals(ssoDomain)){
						sso_Login_Status = true;
						result = true;
					}
				}
				
                // Stored as the string "true" or "false" in the session; the request attribute
                // below keeps it as a Boolean.
                request.getSession().setAttribute("sso_Login_Status", sso_Login_Status.toString());
				
                String logonDomainName = request.getParameter("logonDomainName");
                logger.log(Level.INFO,"Inside sdrelational login module and logonDomainName is {0}, domain name is {1}",new Object[]{request.getParameter("logonDomainName"),domainName});
                if(logonDomainName != null && !"Local Authentication".equals(logonDomainName)){
                    isLocalAuth = false;
                }
				request.setAttribute("AUTHENTICATE_BYEPASS", sso_Login_Status);
			}else
			{
				// Token path: the login is accepted only if the user id from the raw DOMAIN_NAME
				// parameter equals the USERID in the remember-me record. For example, ids 42 and
				// 42 pass; a missing record or id fails.
				Long loginUserId = utilObj.getUserId(loginName,(String)request.getParameter("DOMAIN_NAME"));
                Long rememberMeUserId = null;
                RememberMeUtil util = new RememberMeUtil();
                DataObject dObject = util.getRememberMeDetails(request);
                if(dObject.containsTable("RememberMeDetails")){
                    rememberMeUserId = (Long)dObject.getFirstRow("RememberMeDetails").get("USERID");
                }
				if(rememberMeUserId !=null && loginUserId !=null && loginUserId.equals(rememberMeUserId)){
					  result = true;
					  request.setAttribute("AUTHENTICATE_BYEPASS", true);
				}
				else{
					result = false;
				}
			}
		}catch(LoginException le)
		{
			// LoginExceptions end the login; any other error is only printed, and the flow
			// continues with whatever password and result were reached.
			throw le;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		request.setAttribute("DOMAIN_NAME",domainName);
        logger.log(Level.FINE,"received data >>> LoginName:{0} domain:{1}",new Object[]{loginName,domainName});            
        Boolean userAuthenticated=false;
        DataObject dObj = null;
        // "-" stands for a user without a domain in the login-status and account lookups.
        if(domainName == null) {
            domainName = "-";
        }
        // Get User Login Status
        
        try {
            dObj = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName, loginName);
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while fetching user login details",e);
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user login details.");
            fle.initCause(e.fillInStackTrace());
            throw(fle);
        }
        logger.log(Level.FINE,"User login status : {0}",dObj);
        
        boolean containsTable = false;
        try  {
            containsTable = dObj.containsTable("AaaUserStatus");
        }catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while checking for table AaaUserStatus availability.",e);
        }
        
        // A user that has login rows but no AaaUserStatus row is treated as disabled. An empty
        // result is let through, so an AD user not yet in the application can still be created
        // further down.
        if(!dObj.isEmpty() && !containsTable) {
            logger.log(Level.SEVERE,"Though the user exists in the application, it seems this user login is disabled, and user : {0} is not allowed to login into the application.",loginName);
            login.sendOutput(2,"User account disabled. Access denied !",callbackHandler);    
            String message=ResourcesUtil.formatLogMsg("Account disabled for login : {0} to access service : {1}",new Object[]{loginName,serviceName});
            throw (new LoginException(message));
        }
        try{
            // accountDO is the inherited account record that commit and abort hand to LoginUtil;
            // this call also records bad-login state such as a lock or captcha requirement.
            accountDO =  login.checkIfAnyBadLogin(request,callbackHandler,loginName,serviceName);
            logger.log(Level.FINEST,"user data object loaded : {0}",accountDO);
        }catch(Exception e) {
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
            fle.initCause(e.fillInStackTrace());
            throw(fle);
        }
        
        // SSO logins always go on; otherwise the account must be neither locked nor captcha-gated,
        // or the else branch at the end forces failure.
        if(sso_Login_Status || (request.getAttribute("account_locked") == null && !login.isCaptchaAuthEnabled(request, accountDO))) {
            // AD is tried only for a non-local logon with a domain other than "-1"; "-" still
            // passes this test.
            if(domainName!=null && !domainName.equals("-1") && !isLocalAuth){
            try{
                passWord  = new String(password,"UTF-8");
                Object loginid =null;
                // Skipped when SSO already set result, so no AD round trip happens for a matched
                // NTLM session.
                if(!result){
                    boolean isPasswordEncrypted = Boolean.valueOf(PersistenceInitializer.getConfigurationValue("user.password.encrypt")).booleanValue();
                    if(isPasswordEncrypted){
                        // decrypt the password and verify the csrf token sent along with it
                        String token = (String) request.getSession().getAttribute("sdpcsrfparam");
                        // When the session holds a CSRF token, the encrypted field decrypts to
                        // "password---###---token". For example, "s3cret---###---ab12" yields
                        // password "s3cret" and token "ab12", and a token that does not match the
                        // session fails the login. Text without the separator throws on index 1,
                        // which the catch below only logs, leaving result false.
                        if(token != null) {
                            String formData = SDAuthUtil.getSDAuthHandler().decryptPassword(passWord);
                            String[] formDataObj = formData.split("---###---");
                            String formPwd = formDataObj[0];
                            String formToken = formDataObj[1];
                            if(formPwd != null && formToken != null && token.equals(formToken)) {
                                result = nativeAuthenticate(domainName, loginName, formPwd);
                            }else{ 
                                logger.log(Level.INFO,"SDRelationalLoginModule : Invalid token provide ::: token : {0}; formToken : {1}",new Object[]{token,formToken});
                                throw new FailedLoginException("Invalid Password");
                            }
                        }else { result = nativeAuthenticate(domainName, loginName, passWord); }
                    }else{
                        result = nativeAuthenticate(domainName, loginName, passWord);
                    }
                    // The session token is dropped after a completed attempt, so each token serves
                    // one submission.
                    request.getSession().removeAttribute("sdpcsrfparam");
                }
			if(!dObj.isEmpty()){
			     loginid = dObj.getFirstValue("AaaLogin","LOGIN_ID");
			}
                userAuthenticated = result;
                logger.log(Level.FINE,"result:{0} userAuthenticated:{1} ",new Object[]{new Boolean(result),userAuthenticated});             
				// An AD-authenticated user with no AaaLogin row is created first; the login name
				// is then replaced by the name the creation returned, and the status and account
				// records are reloaded for it.
				if(userAuthenticated && loginid ==null)
				{
					try{
						Hashtable ht = updateUserDetails(loginName,domainName);
						loginName = (String)ht.get("AddedUser");
						dObj = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName, loginName);
					}catch (Exception e) {
						e.printStackTrace();
                        String e_msg = e.getMessage();
                        // Only the "Dynamic User creation disabled" message gives a specific
                        // LoginException; other errors, including a null table when no domain
                        // configuration exists, are rethrown as plain exceptions and so end in the
                        // logging catch below.
                        if(e_msg != null && e_msg.contains("Dynamic User creation disabled"))
                        {
                            logger.log(Level.SEVERE,"Though the user is valid for the domain, since dynamic user addition is disabled, user {0} is not allowed to login into the application.",loginName);
                            login.sendOutput(2,"Invalid Login Name. Access denied !",callbackHandler);    
                            String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{loginName,serviceName});
                            throw (new LoginException(message));
                        }
						login.sendOutput(2,"Invalid Login Name or Password. Access denied !",callbackHandler);
						logger.log(Level.INFO,"Error at updating the user :"+e.getMessage()  );
						throw e;
					}	
					accountDO=	 login.checkIfAnyBadLogin(request,callbackHandler,loginName,serviceName);
				}
            
            }catch(LoginException le){
                throw le;
            }catch(Exception exp){
                logger.log(Level.SEVERE,"Exception Occurred during native AD authetication",exp);
            }
        }
	
        Row passwordRow = null;
        try{
            // The service name is re-read from the account record, so later messages and abort use
            // the stored name, not the one from the callback.
            serviceName = (String)accountDO.getFirstValue("AaaService","NAME");
            logger.log(Level.FINEST,"user data object loaded : {0}",accountDO);
        }
        catch(Exception e){
            FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
            fle.initCause(e.fillInStackTrace());
            throw(fle);
        }
        try{
            // An account record without AaaAccount or AaaPassword rows ends the login before any
            // password check.
            if(!accountDO.containsTable("AaaAccount")){
                logger.log(Level.FINEST,"user dataobject fetched for login : {0} to access service : {1} do not contain AaaAccount row",new Object[]{loginName,serviceName});
                login.sendOutput(2,"Invalid Login Name or Password. Access denied !",callbackHandler);
                String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{loginName,serviceName});
                throw (new LoginException(message));    
            }
            
            if(!accountDO.containsTable("AaaPassword")){
                logger.log(Level.FINEST,"user dataobject fetched do not contain Password row");
                login.sendOutput(2,"Invalid Login Name or Password. Access denied !",callbackHandler);
                String message = ResourcesUtil.formatLogMsg("No password configured for login : {0} to access service : {1}",new Object[]{loginName,serviceName});
                throw (new LoginException(message));
            }
        
            passwordRow = accountDO.getFirstRow("AaaPassword");
        }
        catch(DataAccessException dae){
            login.sendOutput(2,"Invalid Login Name or Password. Access denied !",callbackHandler);
            String message = ResourcesUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ",new Object[]{loginName,serviceName});
            LoginException nsae = new LoginException(message);
            nsae.initCause(dae.fillInStackTrace());
            throw nsae;
        }  
		
		Boolean localAuthEnabled = false;
		
		//AE Local Auth flag
		try{
			localAuthEnabled = ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// Runs only when AD has not already proved the user. Within it: without a token, non-local
		// logons retry AD and local logons compare the stored hash. With a token, the remember-me
		// check from above is repeated.
		if( !userAuthenticated  ){ 
            try{
                if(!hasValidToken){
                    if( !isLocalAuth){
                        try{
                            passWord  = new String(password,"UTF-8");
                            // result is still false if the first AD attempt was skipped because
                            // the outer condition did not hold, or if it failed.
                            if(!result){
                                result = nativeAuthenticate(domainName, loginName, passWord);
                            }
                        }catch(Exception exp){
                            logger.log(Level.SEVERE,"Exception Occurred during native AD authetication",exp);
                        }
                    }else if(localAuthEnabled){ 
                        // Only when the local-authentication flag is on; otherwise result stays
                        // false for local logons.
                        String prompt = "Calculate the key using your login name and password with this challenge";
                        String saltValue = (String)passwordRow.get("SALT");
                        String passwordValue = (String)passwordRow.get("PASSWORD");
                        String algo = (String)passwordRow.get("ALGORITHM");
                        // Anything other than MD5, bcrypt or an SHA-prefixed name is refused. This
                        // LoginException, like a null ALGORITHM, is caught by the catch at the end
                        // of this block, so it ends as the generic invalid-password failure.
                        if(!algo.equals("MD5") && !algo.equals("bcrypt") && !algo.startsWith("SHA")){
                            throw(new LoginException("Unknown algorithm; only MD5,bcrypt,SHA is supported"));
                        }
                        // MD5 and every SHA variant go through the salted LoginUtil check, so
                        // "SHA-512" takes this path. "bcrypt" uses BCrypt against the stored hash,
                        // which carries its own salt.
                        if(algo!=null && ("MD5".equals(algo) || algo.startsWith("SHA")))
                            result = (new LoginUtil()).checkMD5Password(saltValue,password,passwordValue);
                        else{
                            result = BCrypt.checkpw(new String(password,"UTF-8"),passwordValue);
                        }
                        // A local-password success sets the flag that is later stored as
                        // showChangePassword.
                        if(result){
                            showChangePwd = "true";
                        }
                    }
                    request.setAttribute("AUTHENTICATE_BYEPASS", false);
                }else{
                    Long loginUserId = utilObj.getUserId(loginName,(String)request.getParameter("DOMAIN_NAME"));                
                    Long rememberMeUserId = null;
                    RememberMeUtil util = new RememberMeUtil();
                    DataObject dObject = util.getRememberMeDetails(request);
                    if(dObject.containsTable("RememberMeDetails")){
                        rememberMeUserId = (Long)dObject.getFirstRow("RememberMeDetails").get("USERID");
                    }   
                    if(rememberMeUserId !=null && loginUserId !=null && loginUserId.equals(rememberMeUserId)){
                        result = true;
                        request.setAttribute("AUTHENTICATE_BYEPASS", true);
                    }
                    else{
                        result = false;
                    }
                }
                // A passing user is still refused if the account got locked, needs a captcha, or
                // belongs to no portal. The remember-me record is then deleted, and the request is
                // flagged when the portal map is empty.
                if(result){
                    userId = utilObj.getUserId(loginName,domainName);
                    Map accessiablePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
                    if(userId != null && (request.getAttribute("account_locked") != null || login.isCaptchaAuthEnabled(request, accountDO) || accessiablePortals.size() == 0)) {
                        utilObj.removeRememberMeDetails(request, userId);
                        request.setAttribute("AUTHENTICATE_BYEPASS", false);
                        result = false;
                        if(accessiablePortals.size() == 0)
                            request.setAttribute("user_not_in_any_portal", "true");
                    }
                }
            }catch(Exception e){
			e.printStackTrace();
            }
		}
	} else {
            // Reached when the account is locked or needs a captcha and the login is not SSO. Any
            // success from the token path is revoked with its remember-me record, so this branch
            // always fails the login.
            try{
                if(result){
                    userId = utilObj.getUserId(loginName,domainName);
                    if(userId != null){
                        utilObj.removeRememberMeDetails(request, userId);
                    }
                }
                request.setAttribute("AUTHENTICATE_BYEPASS", false);
                result = false;
            }catch(Exception e){
                e.printStackTrace();
            }
	}
        try{
            if(result){
                userId = utilObj.getUserId(loginName,domainName);
                if(userId !=null){
                    // After a success a remember-me record is written only when SSO status is
                    // "false" and the feature is enabled for the request; otherwise any old record
                    // is removed.
                    if("false".equals(ssoStatus) && utilObj.isEnabled(request))
                    {
                        try
                        {
                            utilObj.addRememberMeDetails(request,userId);
                        }catch(DataAccessException dae)
                          {
                            logger.log(Level.INFO,"Exception thrown while addRememberMeDetails : {0}",dae.getMessage());
                            // A DataAccessException on insert clears rows whose USERUNIQUEID is
                            // "-" and retries once; a second failure falls through to the outer
                            // catch.
                            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails","USERUNIQUEID"),"-",QueryConstants.EQUAL));
                            utilObj.addRememberMeDetails(request,userId);    
                          }
                    }
                    else 
                        utilObj.removeRememberMeDetails(request, userId);
                }
		request.getSession().setAttribute("SDLoginStatus","Authenticated");
            }
	}catch(Exception e)
	{
		e.printStackTrace();
	}
        
        if(result){
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId",userId);
        }
        
        // Called on both success and failure with the current user id, which may be null when the
        // user could not be resolved.
        login.AddUserToConcurrentLoginCheckMap(request,userId,result);
        
        // Handle the Result
        if(sso_Login_Status){
        	// SSO success returns here, before the captcha cleanup and the showChangePassword flag
        	// below.
        	return true;
        }else if(!result) {
            login.sendOutput(2,"Invalid Login Name or Password. Access denied !",callbackHandler);
            // On failure the session is invalidated, which also discards any attributes set
            // earlier in this call.
            request.getSession().invalidate();
            throw(new FailedLoginException("Invalid Password")); 
        }
        try{
            HttpSession session=request.getSession();
            // IsSasBuild decides whether the flag lives on the session or only on this request.
            if(!ServiceDeskUtil.getInstance().IsSasBuild())
                session.setAttribute("showChangePassword",showChangePwd);
            else
                request.setAttribute("showChangePassword",showChangePwd);
            request.getSession().removeAttribute("captcha_text");
            request.removeAttribute("captcha_image");
            request.removeAttribute("account_locked");
			logger.log(Level.INFO,"SDRelationalLoginModule ---> removeAttribute : captcha_image");
        }
        catch(Exception e){
            e.printStackTrace();
        }
       // result is always true here, since every false path has thrown above.
       return result;
    }
        

    /**
     * Copies the login into the Subject once authentication succeeded; without a principal it
     * returns false and adds nothing.
     */
    @Override
    public boolean commit() throws LoginException {
        if(principal == null) {
            logger.log(Level.SEVERE,"principal obj is null, commit failed");
            return false;
        }
        // Guards against adding the same user principal twice when commit is repeated.
        if(!subject.getPrincipals().contains(principal)) {
            subject.getPrincipals().add(principal); 
        }
        
        (new LoginUtil()).commit(accountDO,request,subject);
        
        List roleList = getRoles();
        
        // Each role becomes both a RolePrincipal on the Subject and an entry in the credential, so
        // both views list the same roles.
        WritableCredential wcr = constructWritableCredential();
        wcr.setHostName(hostName);
        String roleName = null;
        int noOfRoles=roleList.size();
        for(int i=0; i<noOfRoles; i++){
            roleName = (String)roleList.get(i);
                    
            subject.getPrincipals().add(new RolePrincipal(roleName));
            wcr.addRole(roleName);
        }
        // The new session id goes into the public credential, which logout later asks for via
        // SessionIdCallback.
        Long sessionId = createAccSession();
        wcr.setSessionId(sessionId);
        subject.getPublicCredentials().add(wcr);
        logger.log(Level.FINEST,"[{0}] successfully logged in from the host [{1}]",new Object[]{principal.getName(),hostName});
        // committed tells abort to log out before recording the failure.
        committed = true;
        return true;
    }
   

    /**
     * Ends the session named by the handler's SessionIdCallback; without a handler, or if it
     * fails, a LoginException is thrown and no session is closed.
     */
    @Override
    public boolean logout() throws LoginException {
        logger.log(Level.FINEST,"logout invoked");
        //fail if there is no callback handler
        if(callbackHandler==null) {
            throw(new LoginException("No callbackHandler specified")); 
        }
        
        Callback[] callbacks = new Callback[1];
        callbacks[0] = new SessionIdCallback();
        Long sessionId = null;
        
        try{
            callbackHandler.handle(callbacks);
            sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
            logger.log(Level.FINEST,"sessionId obtained via callback is : {0}",sessionId);
        }
        catch(Exception e){
            logger.log(Level.FINEST,"Error occured while handling callbacks: ", e);
            throw(new LoginException("Error occured while handling callbacks"));
        }
        
        closeAccSession(sessionId);
        
        return true;
    }

   
    /**
     * Records a failed or cancelled login. LoginUtil.abort is given the account and names gathered
     * so far, a committed login is logged out, and a credential carrying host, login, service and
     * domain is added. It always returns true and clears the principal.
     */
    @Override
    public boolean abort() throws LoginException {
        logger.log(Level.FINEST,"abort invoked");
        
        (new LoginUtil()).abort(request,accountDO,loginName,serviceName);
        
        if(committed) 
            logout();
        
        WritableCredential wcr = new WritableCredential();
        wcr.setHostName(hostName);
        wcr.setLoginName(loginName);
        wcr.setServiceName(serviceName);
        wcr.setDomainName(domainName);
        subject.getPublicCredentials().add(wcr); 
        
        logger.log(Level.FINEST,"Login failed for [{0}] from the host [{1}]",new Object[]{loginName,hostName});
        principal = null;
        return true;
    }
  

	/**
	 * Creates or refreshes the application user for an AD login by calling
	 * ADHandler.processInformation through reflection. It uses the domain service account stored
	 * for the controller in serverName. It returns the handler's Hashtable, whose "AddedUser"
	 * entry is the created login name, or null when no DomainLoginInfo and PasswordInfo rows match
	 * that controller.
	 */
	public Hashtable updateUserDetails(  String loginName,String domainName) throws Exception
	{
		Hashtable ht = null; 
		SelectQueryImpl sqDomainInfo = new SelectQueryImpl(Table.getTable("DomainLoginInfo"));
        sqDomainInfo.addSelectColumn(Column.getColumn("DomainLoginInfo", "*"));
        sqDomainInfo.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        sqDomainInfo.addSelectColumn(Column.getColumn("SDActiveDirectoryInfo", "*"));
        Join j1DomainInfo = new Join("DomainLoginInfo", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, Join.INNER_JOIN);
        sqDomainInfo.addJoin(j1DomainInfo);
        Join j2DomainInfo = new Join("DomainLoginInfo", "SDActiveDirectoryInfo", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
        sqDomainInfo.addJoin(j2DomainInfo);
        // serverName must already hold the controller picked by nativeAuthenticate; an empty value
        // matches no rows, so the method returns null.
        Criteria critDomainInfo = new Criteria(Column.getColumn("SDActiveDirectoryInfo", "SERVER_NAME"), this.serverName, QueryConstants.EQUAL);
        sqDomainInfo.setCriteria(critDomainInfo);
        DataObject domaininfo = DataAccessUtil.getInstance().get(sqDomainInfo);
		 if (!domaininfo.isEmpty() && domaininfo.containsTable("DomainLoginInfo") && domaininfo.containsTable("PasswordInfo"))
         {
		 	// getRow returns the first matching row, so with several accounts for one controller
		 	// only the first one's name and password are used.
		 	Row rDomainInfo = domaininfo.getRow("DomainLoginInfo");
			String userName = (String) rDomainInfo.get("DOMAINLOGINNAME");
			rDomainInfo = domaininfo.getRow("PasswordInfo");
			String userPassword = (String) rDomainInfo.get("DOMAINPASSWORD");
			 Class<?> c = null;
             // Argument order must match partypes one to one: server, domain, service-account name
             // and password, null list and updater, login name, null map, and true.
             Object[] arglist = { this.serverName,domainName, userName, userPassword, null, null,loginName, null, true };
             Class[] partypes = new Class[9];
             partypes[0] = String.class;
             partypes[1] = String.class;
             partypes[2] = String.class;
             partypes[3] = String.class;
             partypes[4] = String[].class;
             // Loading RequestersCountUpdater by name only builds the method signature; a missing
             // class throws here before any user is touched.
             partypes[5] = Class.forName("com.adventnet.servicedesk.setup.util.RequestersCountUpdater");
             partypes[6] = String.class;
             partypes[7] = HashMap.class;
             partypes[8] = Boolean.class;
             
             c = Class.forName("com.adventnet.sym.adsm.common.server.ADHandler");
             Method getProcessInformation = c.getMethod("processInformation", partypes);
             try{
            // The "isSchedule" marker is set only around the invoke and always removed in finally,
            // so it does not leak to later work on this thread.
            MDHThreadLocal.setAdditionalInfo("isSchedule","true");
            // invoke is given the Class object as its target, which Java ignores for a static
            // method.
            Object o =getProcessInformation.invoke(c, arglist);
			ht = (Hashtable)o;
             }catch(Exception e)
             {
            	 e.printStackTrace();
            	 logger.log(Level.INFO,"Error while updating User" );
            	 throw e;
             }
             finally
             {
            	 MDHThreadLocal.removeAdditionalInfo("isSchedule");
             }
         }
		 return ht;
	}
	
	   /**
	    * Looks up the domain controller for the domain, with null treated as "-". It stores the
	    * controller in serverName for updateUserDetails and then checks the password against it.
	    * Any exception gives false, so callers cannot tell an error from a wrong password.
	    */
	   private boolean nativeAuthenticate(String domainNameArg, String loginNameArg, String passWordArg){
	        if(domainNameArg == null) {
	            domainNameArg = "-";
	        }
	        boolean result = false;
	        try{
	            ADAuthenticationUtil authUtil = ADAuthenticationUtil.getInstance();
	            this.serverName = authUtil.getDomainController(domainNameArg);
	            logger.log(Level.INFO,"ServerName For Authentication : {0}", this.serverName);
	            logger.log(Level.INFO,"DomainName For Authentication : {0}", domainNameArg);
	            logger.log(Level.INFO,"Login Name For Authentication : {0}", loginNameArg);
	            result = authUtil.authenticateUser(this.serverName,domainNameArg,loginNameArg,passWordArg);
	        } catch(Exception e){
	            logger.log(Level.SEVERE,"Exception occured in Native Authentication");
	            e.printStackTrace();
	        }
	        return result;
	    }
	   /**
	    * Returns true when the login name reaches a PortalTechnicians row through AaaUser, SDUser
	    * and PortalUsers. The last join is an inner join, so the table appears only for
	    * technicians; any query error gives false.
	    */
	   private boolean isTechnician(String loginName) {
		   boolean isTechnician=false;
		   try{
		   SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		   String []userId = {"USER_ID"};
		   sql.addJoin(new Join("AaaLogin","AaaUser",userId,userId,Join.LEFT_JOIN));
		   sql.addJoin(new Join("AaaUser","SDUser",userId,new String[]{"USERID"},Join.LEFT_JOIN));
		   sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
		   sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.INNER_JOIN));
		   Criteria criteria = new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,QueryConstants.EQUAL);
		   sql.setCriteria(criteria);
		   sql.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
		   sql.addSelectColumn(Column.getColumn("PortalTechnicians","USERID"));
		   sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
		   sql.addSelectColumn(Column.getColumn("PortalUsers","ID"));
    	   DataObject portalTechDO = DataAccessUtil.getInstance().get(sql);
		   
   			if(!portalTechDO.containsTable("PortalTechnicians")) {
				isTechnician=false;
			}else {
				isTechnician=true;
			}
		   }catch(Exception e) {
				e.printStackTrace();
				isTechnician = false;
		   	}
		   return isTechnician;
		   
		   
	   }
	   
		/**
		 * Returns true when the user is linked to the given domain in SDUser and DomainInfo; null
		 * or blank input returns false. The user name is lowercased and the domain upper-cased
		 * before matching.
		 */
		public static boolean isSSOEnabled(String user, String domain) {
			boolean enabled = false;
			try {
				Criteria ouCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSO",
						QueryConstants.EQUAL);
				ouCriteria = ouCriteria.and(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true",
						QueryConstants.EQUAL);
				DataObject ssoDO = DataAccessUtil.getInstance().get("GlobalConfig", ouCriteria);
				// This sets enabled from any GlobalConfig SSO row with value "true". A non-blank
				// user and domain then reach the lookup below, which sets it true when DomainInfo
				// rows come back and false when the table is absent.
				if (ssoDO.containsTable("GlobalConfig")) {
					if (!ssoDO.isEmpty()) {
						enabled = true;
					}
				}
				if (user == null || user.trim().equals("") || domain == null || domain.trim().equals("")) {
					logger.log(Level.INFO,"User Or Domain Is Empty inside SSOUtil");
					return false;
				} else {
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
					String[] bs = { "USERID" };
					String[] rf = { "USER_ID" };
					Join join1 = new Join("SDUser", "AaaUser", bs, rf, Join.LEFT_JOIN);
					sql.addJoin(join1);

					bs = new String[] { "USER_ID" };
					rf = new String[] { "USER_ID" };
					Join join2 = new Join("AaaUser", "AaaLogin", bs, rf, Join.INNER_JOIN);
					sql.addJoin(join2);

					bs = new String[] { "DOMAIN_ID" };
					rf = new String[] { "DOMAINID" };
					Join join3 = new Join("SDUser", "DomainInfo", bs, rf, Join.INNER_JOIN);
					sql.addJoin(join3);

					sql.addSelectColumn(Column.getColumn("SDUser", "*"));
					sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
					sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
					sql.addSelectColumn(Column.getColumn("DomainInfo", "*"));

					Column column1 = Column.getColumn("AaaLogin", "NAME");
					Criteria cri = new Criteria(column1, user.toLowerCase(), QueryConstants.EQUAL, false);

					Column column2 = Column.getColumn("DomainInfo", "DOMAINNAME");
					cri = cri.and(column2, domain.toUpperCase(), QueryConstants.EQUAL, false);
					sql.setCriteria(cri);

					logger.log(Level.FINE, "QUERY = " + sql);
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if (dObject.containsTable("DomainInfo")) {
						Iterator it = dObject.getRows("DomainInfo");
						if (it.hasNext()) {
							enabled = true;
						}
					} else {
						enabled = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				enabled = false;
			}
			logger.log(Level.INFO,"User Domain Mapping Status Inside SSOUtil ---- " + enabled);
			return enabled;
		}
		
		/**
		 * Puts the default helpdesk's details into the thread-local context. In an MDH setup the
		 * id is negated and the org-admin flag is set first, so a default id of 3 is loaded as -3.
		 */
		private void setPortalIdInThreadLocal(){
			Long portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
            if(MDHSettings.getInstance().isMDHSetup()){
                portalId = -portalId;
                MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
            }
            MDHThreadLocal.loadHelpdeskDetails(portalId);
		}


}
