/*
 * Authenticates a login request against an Active Directory domain as a pluggable login module:
 * authenticate collects the user name, password, service and servlet request through callbacks,
 * checks domain, single sign-on, account status and captcha rules, and then verifies the password
 * natively against the domain. When the password checks out but the user has no local login row
 * yet, the user is imported from the directory and the account data is reloaded under the name the
 * import returns. commit, logout and abort follow the login-module lifecycle, adding principals,
 * roles and a session credential to the subject or recording a failed attempt. State such as
 * request, loginName, serviceName, accountDO, principal and committed lives in inherited fields
 * shared between these phases, so authenticate is expected to run before commit or abort.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.Principal;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SDRelationalLoginModule extends ADSAuthenticator{
	private static Logger logger = Logger.getLogger(SDRelationalLoginModule.class.getName());
	/**
	 * Static, so one lookup serves every instance of the module.
	 */
	protected static Persistence persistenceRemote = null;
	private Map sharedState = null;
	private Map options = null;
	/**
	 * Holds the plaintext password as a String between the two native-authentication steps; for
	 * browser logins it is replaced by the value returned from the login form helper.
	 */
	protected String passWord = null;
	/**
	 * Set only from the ALLOW_ANONYMOUS_LOGIN option in initialize; it stays false when the option
	 * is absent.
	 */
	private boolean allowAnonymousLogin = false;
	/**
	 * Receives the current servlet request under the key "request" once the ServletCallback
	 * supplies a non-null one.
	 */
	protected Properties prop = new Properties();
	private String serverName = "";

	
	/**
	 * Looks up the Persistence bean only while the static field is still null, so later instances
	 * reuse the first result; a failed lookup is only logged and leaves the field null.
	 */
	public SDRelationalLoginModule()
	{
		logger.log(Level.FINEST, "initializing SDRelationLoginModule");
		try
    	{
				if(persistenceRemote == null)
				{
					persistenceRemote = (Persistence)BeanUtil.lookup("Persistence");
				}
    	}
		catch(Exception ie)
		{
			logger.log(Level.SEVERE, "Exception initializing SDRelationalLoginModule", ie);
		}
	}
	
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	{
		logger.log(Level.INFO, "SDRelationalLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
		
		if( options.get("ALLOW_ANONYMOUS_LOGIN") != null )
		{
			// new Boolean(String) is true only for a case-insensitive "true"; any other text, such
			// as "yes" or "1", gives false.
			allowAnonymousLogin = new Boolean((String)options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();
			logger.log(Level.FINEST, "allowAnonymousLogin value obtained from options is : {0}", new Boolean(allowAnonymousLogin));
		}
	}
	
	/**
	 * Runs the whole credential check and returns true on success; most rejections end in a
	 * LoginException or FailedLoginException after a failure message has been sent through the
	 * callback handler.
	 */
	@Override
    public boolean authenticate() throws LoginException 
    {
		logger.log(Level.INFO, "SDRelationalLoginModule : login called");
		try {
			// When AD authentication is off, or the check itself throws, the method returns false
			// before any callback is handled, so this module takes no part in the login.
			if(!AuthenticationUtil.isAdAuthEnabled()){
				return false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		String requestURI = request.getRequestURI();
		// Only these two API endpoints skip the login-page CSRF check; every other URI must pass
		// validateLoginPageCSRF first.
		boolean isApiCall = requestURI.equals("/sdpapi/auth") || requestURI.equals("/api/v3/app_resources/authenticate");
    	LoginUtil login = new LoginUtil();
		if (!isApiCall) {
			login.validateLoginPageCSRF(request);
		}
    	String showChangePwd = "false";
        Principal principal = null;
        Object credential = null;
        Long userId=null;
		
        if (callbackHandler == null)
        {
				throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
        }
		
        logger.log(Level.FINEST, "Callback Handler Name {0}", callbackHandler);
		
        // The loop below dispatches on the runtime type of each callback, so adding a callback to
        // this array also needs a matching branch there.
        Callback[] callbacks = new Callback[] {new NameCallback("Enter the name : "), new PasswordCallback("Enter the password : ", true), new ServiceCallback(), new ServletCallback()};
        
        try
        {
            callbackHandler.handle( callbacks );
        } 
        catch ( Exception e )
        {
            // Any failure inside the handler, checked or unchecked, surfaces to the caller as a
            // FailedLoginException carrying the original cause.
            FailedLoginException fle = new FailedLoginException ( "Exception while handling callbacks");
            fle.initCause ( e.fillInStackTrace() );
            throw fle;
        }
        int callbacksize = callbacks.length;
        
        for(int i=0; i<callbacksize; i++)
        {
            logger.log(Level.FINEST, "callback : {0}/{1}", new Object[]{ new Integer (i), new Integer(callbacksize) });
            Callback c = callbacks[i];
            if(c instanceof NameCallback)
			{
            	NameCallback nc = (NameCallback)c;
				// A null name or a name of exactly one space is treated as a cancelled login and
				// ends with InvalidParameterException, which is a runtime exception and not a
				// LoginException.
				if(nc==null || nc.getName()==null || nc.getName().equals(" "))
				{
					logger.finest("Cancel button clicked, hence quiting");
					
					throw new InvalidParameterException("Parameters recieved via callback is null");
				}
				principal = new UserPrincipal( nc.getName() );
                logger.log( Level.FINEST, "Principal obtained via NameCallback : {0}", principal );
                loginName = (principal != null) ? principal.getName() : "unknown";
			}
			else if(c instanceof PasswordCallback)
			{
				 PasswordCallback pc = (PasswordCallback)c;
                 credential = pc.getPassword();
                 logger.log(Level.FINEST, "Password obtained via PasswordCallback");
			}
			else if(c instanceof ServiceCallback)
			{
				serviceName = ((ServiceCallback)c).getServiceName();
				logger.log(Level.FINEST, "service name obtained via ServiceCallback is : {0}", serviceName );
			}
			else if(c instanceof ServletCallback)
			{
				// Replaces the inherited request field with the request the handler supplies; it
				// is copied into prop only when non-null.
				request = ((ServletCallback)c).getHttpServletRequest();
				if(request != null)
				{
					prop.put("request",request);
				}
				logger.log( Level.FINEST, "Request obtained via ServletCallback : {0}", request );
			}
			else if(c instanceof DomainCallback)
			{
				this.domainName = ((DomainCallback)c).getDomainName();
			}
			else
			{
				logger.log( Level.FINEST, "unknown callback received. ignoring this callback : {0}", c );
			}
        }
        logger.log( Level.FINEST, "details obtained from the callbacks are principal : {0}, credential : {1}, service : {2}, ServletRequest : {3}", new Object[]{ principal, credential, serviceName, request });

		byte[] password = null;
        boolean result = false;
        boolean userAuthenticated=false;
		String domainName = null;
		Boolean sso_Login_Status=false;
		RememberMeUtil remMeUtil=new RememberMeUtil();
		String ssoStatus = null;
		try
    	{
			// The domain comes from the DOMAIN_NAME parameter, falling back to the header of the
			// same name, and is upper-cased, so "corp" becomes "CORP"; with neither present it
			// stays null.
			String dName =request.getParameter("DOMAIN_NAME");
	        	dName=(dName==null?request.getHeader("DOMAIN_NAME"):dName);
	           	if(dName!=null){
	           		domainName=dName;
					domainName=domainName.toUpperCase();
	           	}

	        	// The user id is looked up first so a second concurrent session for the same user
	        	// is refused; that refusal and any other exception here are rethrown as one
	        	// generic LoginException wrapping the cause.
	        	userId=remMeUtil.getUserId(loginName, domainName);
	           	if(login.isUserAlreadyLogin(request, userId, false))
	           	{
	           		throw new LoginException("User Already Login");
	        	}
    	}
		catch(Exception e)
		{
            e.printStackTrace();
			logger.log(Level.FINEST, "Exception thrown while login : {0}", e.getMessage());
			LoginException le = new LoginException("Couldn't send login result via callbacks");
			le.initCause(new Throwable(e));
			throw le;
		}
		try
		{
		   	 // The domain is read again the same way into the same local variable, so this block
		   	 // sees the same value even though the earlier block could have left it unset on
		   	 // failure.
		   	 domainName=request.getParameter("DOMAIN_NAME");
	           	domainName=(domainName==null?request.getHeader("DOMAIN_NAME"):domainName);
	           	domainName=(domainName!=null?domainName.toUpperCase():null);
	           	ssoStatus = ServiceDeskUtil.getInstance().getSSOStatus();
            logger.log(Level.INFO, "ssoStatus is ---> : "+ssoStatus);
	           	// The credential is normalised to a byte array: byte[] is used as is, char[] is
	           	// encoded as UTF-8 and String goes through AuthUtil; any other type, null
	           	// included, fails the login.
	           	if(credential instanceof byte[])
	   			{
	   				logger.log(Level.FINEST, "password obtained via callback is instance of byte []");
	   	   			password = (byte[])credential;
	   			}
	   			else if(credential instanceof char[])
	   			{
	   				logger.log(Level.FINEST, "password obtained via callback is instance of char []");
	   				String p = new String( (char[])credential );
	   				try
	   				{
	   					password = p.getBytes("UTF-8");
	   				}
	   				catch(Exception e)
	   				{
	   					FailedLoginException flex = new FailedLoginException("UnsupportedEncodingException is caught");
	   					flex.initCause( e.fillInStackTrace() );
	   					throw flex;
	   				}
	   			}
	   			else if(credential instanceof  String)
	   			{
	   				logger.log(Level.FINEST, "password obtained via callback is instance of string");
	   				password = AuthUtil.convertToByteArray( (String)credential );
	   			}
	   			else
	   			{
	   				logger.log( Level.FINEST, "password obtained via callback is not instance of byte [] or char[] or string" );
	   				throw new FailedLoginException("Credential type obtained is not supported");
	   			}
	           	// If the asset-build check throws, the flag stays false and the technician-only
	           	// rule is not applied.
	           	boolean isAssetBuild = false;
	           	//For AE builds, only technicians are allowed to login
	           	try
	           	{
	           		isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
	           		
	           	}
	           	catch(Exception e)
	           	{
	           		e.printStackTrace();
	           	}
	           	if(isAssetBuild
	           			&& !isTechnician(loginName))
	           	{
	           		logger.log(Level.FINE, "AE Build : This user "+loginName+" is not a technician");
	           		String message = ResourcesUtil.formatLogMsg( "No account configured for login : {0} to access service : {1}", new Object[]{loginName, serviceName} );
	           		throw new LoginException(message);
	           	}
	           // Single sign-on is accepted only when the user is mapped to this domain and the
	           // NTLM user and domain stored in the session equal the typed name and domain
	           // exactly; String.equals is case-sensitive, so "Alice" does not match "alice".
	           Boolean user_Domain_Status = isSSOEnabled(loginName,domainName);
	           if(user_Domain_Status){
	           		String ssoUser = (String)request.getSession().getAttribute("NtlmUserName");
	           		String ssoDomain = (String)request.getSession().getAttribute("NtlmDomainName");
	           		// isSSOEnabled returns false for a null or blank domain, so domainName is
	           		// non-null whenever this comparison runs.
	           		if(loginName.equals(ssoUser) && domainName.equals(ssoDomain)){
	           			sso_Login_Status=true;
	           			result=true;
	           		}
	           	}
	           	// The session receives the SSO outcome as the string "true" or "false", while the
	           	// request attribute below holds the Boolean itself.
	           	request.getSession().setAttribute("sso_Login_Status", sso_Login_Status.toString());
	           	logger.log(Level.INFO, "Inside sdrelational login module and logonDomainName is {0}, domain name is {1}", new Object[]{request.getParameter("logonDomainName"), domainName});
	           	request.setAttribute("AUTHENTICATE_BYEPASS", sso_Login_Status);
	   }
	   catch(LoginException le)
	   {
		   throw le;
	   }
	   catch(Exception e)
	   {
		   
		e.printStackTrace();  
	
	   }
	
		request.setAttribute("DOMAIN_NAME",domainName);
        logger.log(Level.FINE, "received data >>> LoginName:{0} domain:{1}",new Object[]{ loginName, domainName});
        
        DataObject dObj = null;
        // A missing domain is replaced by "-" so the login-status lookup always has a domain key;
        // from here on domainName is never null.
        if(domainName == null){domainName = "-";}
        try{
        	dObj = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName,loginName);
        }catch(Exception e){
        	logger.log(Level.SEVERE, "Exception while fetching user login details", e);
			FailedLoginException fle = new FailedLoginException("Exception while retrieving user login details.");
			fle.initCause( e.fillInStackTrace() );
			throw fle;
        }
        logger.log(Level.FINE, "User login status : {0}", dObj);
 
        boolean containsTable = false;
        try {
			// If the table check throws, containsTable stays false, which together with a
			// non-empty result is treated as a disabled account below.
			containsTable = dObj.containsTable("AaaUserStatus");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking for table AaaUserStatus availability.", e);
		}
        // A login row without an AaaUserStatus row means the account exists but is disabled; an
        // empty result instead means the user is unknown locally and is left to the
        // dynamic-addition rule.
        if(!dObj.isEmpty() && !containsTable){
			logger.log( Level.SEVERE, "Though the user exists in the application, it seems this user login is disabled, and user : {0} is not allowed to login into the application.", loginName);
			login.sendOutput( 2, "User account disabled. Access denied !", callbackHandler );
			String message = ResourcesUtil.formatLogMsg( "Account disabled for login : {0} to access service : {1}", new Object[]{loginName, serviceName} );
       	    throw new LoginException(message);
		}
		
		try
		{
			 // accountDO is loaded through the bad-login check, which also decides the
			 // account_locked and captcha state read just below.
			 accountDO = login.checkIfAnyBadLogin(request,callbackHandler,loginName,serviceName);
        	logger.log( Level.FINEST, "user data object loaded : {0}", accountDO );   
		}
		catch(Exception e)
		{
			FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
			fle.initCause( e.fillInStackTrace() );
			throw fle;
		}
        
        // check whether image verification is necessary
        if(!sso_Login_Status && (request.getAttribute("account_locked")!=null || login.isCaptchaAuthEnabled(request, accountDO)))
        {
            // Taking this branch leaves userAuthenticated false, so the password is still checked
            // natively further down, but a user who is missing locally is not imported.
            request.setAttribute("AUTHENTICATE_BYEPASS", false);
        }
        else{
        	// A domain of "-1" skips this block entirely, so neither the dynamic-addition rule nor
        	// the import applies to it.
        	if(!"-1".equals(domainName)) {
        	try{
        	passWord=new String(password, "UTF-8");
        	// An unknown user (empty dObj) may continue only when dynamic user addition is on;
        	// otherwise the login is rejected before the password is checked.
        	boolean dynamicUserAddition=ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
       		//if user is not imported and then Dynamic user addition is disabled
       		if(dObj.isEmpty() && !dynamicUserAddition)
       			{
       			logger.log( Level.SEVERE, "Though the user is valid for the domain, since dynamic user addition is disabled, user {0} is not allowed to login into the application.", loginName);
       			login.sendOutput( 2, "Invalid Login Name. Access denied !", callbackHandler );
       			String message = ResourcesUtil.formatLogMsg( "No account configured for login : {0} to access service : {1}", new Object[]{loginName, serviceName} );
       			throw new LoginException(message);
       			}
       		
       		// loginid stays null when the user has no local login row, and that marks the user for
       		// import after a successful password check.
       		Object loginid = null;
       		if (!dObj.isEmpty()) {
       			loginid=dObj.getFirstValue("AaaLogin", "LOGIN_ID");        			
       		}
      	  	if(!result)
        	{
      	  		// Browser logins take the password from getUserPasswordFromForm, seeded with the
      	  		// callback value, and a null return is a failed login; API calls use the callback
      	  		// password unchanged.
      	  		if (!isApiCall) {
      	  			String formPassword = login.getUserPasswordFromForm(request,passWord);
          		  	if (formPassword == null) {
          			  	throw new FailedLoginException("Invalid Password");
          		  	}          		  	
          		  	passWord=formPassword;
      	  		}
      	  		result=nativeAuthenticate(domainName, loginName, passWord);        		
        	}
      	  	userAuthenticated=result;
	      	    logger.log(Level.FINE, "result:{0} userAuthenticated:{1} ",new Object[]{result,userAuthenticated});
	            	if(userAuthenticated)
	                {	
	                	// After the import, both the login status and accountDO are reloaded under
	                	// the returned name, which can differ from the typed one, so later steps
	                	// see the imported account.
	                	if(loginid==null)
	                	{
	                		try {
	                		
	                			loginName = updateUserDetails(loginName, domainName);
	                			dObj = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName,loginName);
	                				
	                		}catch(Exception e) {
	                			e.printStackTrace();
	                			// A failed import sends the generic invalid-login message through
	                			// the callback handler before the exception propagates.
	                			login.sendOutput( 2, "Invalid Login Name or Password. Access denied !", callbackHandler );
	                			logger.log(Level.INFO,"Error at updating the user :"+e.getMessage());
	                			throw e;	                			
	                		}
	                		accountDO=login.checkIfAnyBadLogin(request, callbackHandler, loginName, serviceName);
	                	}
	                }				
        	}catch(LoginException le)
        	{
        		throw le;
        	}catch(Exception exp)
        	{
        		// Exceptions other than LoginException are logged only, so result and
        		// userAuthenticated keep whatever values they had reached.
        		logger.log(Level.SEVERE, "Exception Occurred during native AD authetication",exp);
        	}
        }
    		try{
        	// serviceName is overwritten with the service stored on the account, replacing the one
        	// supplied by ServiceCallback.
        	serviceName = (String)accountDO.getFirstValue("AaaService", "NAME");
        	logger.log( Level.FINEST, "user data object loaded : {0}", accountDO );
    		}
    		catch(Exception e)
    		{
    			FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
    			fle.initCause( e.fillInStackTrace() );
    			throw fle;
    		}
    		Row passwordRow=null;
    		try{
                // Both an AaaAccount row and an AaaPassword row must be present; either one
                // missing fails with the same message the user sees for a wrong password.
                if(!accountDO.containsTable("AaaAccount"))
                {
                	logger.log( Level.FINEST, "user dataobject fetched for login : {0} to access service : {1} do not contain AaaAccount row", new Object[]{loginName, serviceName});
	            	login.sendOutput( 2, "Invalid Login Name or Password. Access denied !", callbackHandler );
                	String message = ResourcesUtil.formatLogMsg( "No account configured for login : {0} to access service : {1}", new Object[]{loginName, serviceName} );
                    throw new LoginException(message);
                }                   
                    if(!accountDO.containsTable("AaaPassword")){
                    	logger.log( Level.FINEST, "user dataobject fetched do not contain Password row");
                    	login.sendOutput( 2, "Invalid Login Name or Password. Access denied !", callbackHandler );
                    	String message = ResourcesUtil.formatLogMsg( "No password configured for login : {0} to access service : {1}", new Object[]{loginName, serviceName} );
                        throw new LoginException(message);
                    }                

               passwordRow =accountDO.getFirstRow("AaaPassword");
    		}		
    		catch(DataAccessException dae)
    		{
    			login.sendOutput( 2, "Invalid Login Name or Password. Access denied !", callbackHandler );
            	String message = ResourcesUtil.formatLogMsg( "Exception occured while fetching account details for user : {0} to access service : {1} ", new Object[]{loginName, serviceName} );
                LoginException nsae = new LoginException(message);
                nsae.initCause(dae.fillInStackTrace());
                throw nsae;
    		}
    		
			// Runs when the first block did not authenticate the user, for example under captcha
			// or lock, for the "-1" domain, or after a failed check; it calls nativeAuthenticate
			// again only while result is still false.
			if(!userAuthenticated)                				
			{	
				try {
					// Native Authentication
					try{
			        	passWord=new String(password, "UTF-8");
			        	if(!result)
		        		{
		        			result=nativeAuthenticate(domainName, loginName, passWord);        		
		        		}
			        	
					}catch(Exception exp)
					{
						logger.log(Level.SEVERE, "Exception Occurred during native AD authetication",exp);
					}
				
				request.setAttribute("AUTHENTICATE_BYEPASS", false);  
				if( result )
				{
					// Only on this path is a successful native check further narrowed by
					// isUserAllowedToLogin against the loaded account.
					result = remMeUtil.isUserAllowedToLogin(request, loginName, domainName, accountDO);
				}
				}
			catch(Exception e){
				e.printStackTrace();
			}
		 }
        try
        {
        	if(result)
            {
            	// The user id is read again because an import in the first block may have created
            	// the user or changed the login name.
            	userId=remMeUtil.getUserId(loginName, domainName);
            	// Remember-me details are stored only when the SSO status is exactly the string
            	// "false"; any other value, null included, removes them for this user.
            	if("false".equals(ssoStatus)){
            		remMeUtil.addOrRemoveDetailsAfterSuccess(request, loginName, domainName);
            	}else{
            		remMeUtil.removeRememberMeDetails(request,userId);
            	}
            	request.getSession().setAttribute("SDLoginStatus", "Authenticated");            	
            }
        } 
        catch (Exception e) 
        {
           e.printStackTrace();
        } 
    	}
        if(result)
        {
        	// Session markers for a successful login; domainName is already non-null here, so a
        	// login without a domain records "-".
        	request.getSession().setAttribute("isUserLoggingIn", "true");
        	request.getSession().setAttribute("LoggedUserId", userId);
        	request.getSession().setAttribute("USER_AUTHENTICATED_TYPE", "AD_AUTH");
        	if(domainName != null) {
        		request.getSession().setAttribute("USER_LOGGED_IN_DOMAIN", domainName);
        	}
        }
        // Called for both outcomes, with result telling the concurrent-login map whether the
        // attempt succeeded.
        login.AddUserToConcurrentLoginCheckMap(request, userId, result);
		
        // A single sign-on login returns here, before the failure check below and before the
        // captcha attributes are cleared.
        if(sso_Login_Status)
        {
        	return true;
        }
        if( result == false )
        {
        	login.sendOutput( 2, "Invalid Login Name or Password. Access denied !", callbackHandler );
        	// Invalidating the session discards the attributes this attempt set on it, such as
        	// sso_Login_Status.
        	request.getSession().invalidate();
            throw new FailedLoginException("Invalid Password");
		}
        try
        {
        	HttpSession session = request.getSession();
        	// The change-password flag is always "false" here; it goes into the session or, on SAS
        	// builds, into the request only.
        	if(!ServiceDeskUtil.getInstance().IsSasBuild()){
        		session.setAttribute("showChangePassword", showChangePwd);
        	}else{
	    		request.setAttribute("showChangePassword", showChangePwd);
        	}
        	// Clears the captcha and lock markers so the next login attempt starts without them.
        	request.getSession().removeAttribute("captcha_text");
        	request.removeAttribute("captcha_image");
        	request.removeAttribute("account_locked");
        	logger.log(Level.INFO, "SDRelationalLoginModule ---> removeAttribute : captcha_image");
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Returns false without touching the subject when principal is null; otherwise adds the
	 * principal once, lets LoginUtil commit the account, and adds one RolePrincipal per role, each
	 * also recorded on the credential.
	 */
	@Override
    public boolean commit() throws LoginException
	{
    	if ( principal == null )
    	{
    		logger.log(Level.SEVERE, "principal obj is null, commit failed");
    		return false;
    	}
    	if(!subject.getPrincipals().contains(principal))
    	{
    		subject.getPrincipals().add( principal );
    	} 
    	new LoginUtil().commit( accountDO, request, subject );
    	List roleList = getRoles();
    	WritableCredential wcr = constructWritableCredential();
    	wcr.setHostName( hostName );
    	String roleName = null;
    	int noOfRoles = roleList.size();
    	for ( int i=0; i < noOfRoles; i++ )
    	{
    		roleName = (String)roleList.get(i);
    		subject.getPrincipals().add( new RolePrincipal( roleName ) );
    		wcr.addRole( roleName );
    	}
    	// The id of the newly created account session goes on the credential, and committed is set
    	// last so that abort knows a logout is needed.
    	Long sessionId = createAccSession();
    	wcr.setSessionId( sessionId );
    	subject.getPublicCredentials().add( wcr );
    	logger.log( Level.FINEST, "[{0}] successfully logged in from the host [{1}]", new Object[]{principal.getName(), hostName});
    	committed = true;
    	return true;
    }
	
	/**
	 * Gets the session id from a SessionIdCallback and closes that account session; a handler
	 * failure becomes a LoginException and the session is not closed.
	 */
	@Override
    public boolean logout() throws LoginException
	{
    	logger.log( Level.FINEST, "logout invoked" );
    	if(callbackHandler == null)
    	{
    		throw new LoginException("No callbackHandler specified");
    	}
    	Callback[] callbacks = new Callback[1];
    	callbacks[0] = new SessionIdCallback();
    	Long sessionId = null;
		try
		{
			callbackHandler.handle(callbacks);
			sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
			logger.log(Level.FINEST, "sessionId obtained via callback is : {0}", sessionId);
		} 
		catch (Exception e) 
		{
			logger.log(Level.FINEST, "Error occured while handling callbacks: ", e);
			throw new LoginException("Error occured while handling callbacks");
		}
    	closeAccSession( sessionId );
    	return true;
    }
	
	/**
	 * Records the failed attempt through LoginUtil, logs out first if commit had already run, then
	 * adds a credential describing the attempt without roles or session id and clears principal;
	 * it always returns true.
	 */
	@Override
	public boolean abort() throws LoginException
	{
		logger.log(Level.FINEST, "abort invoked");
		new LoginUtil().abort( request, accountDO, loginName, serviceName );
		if(committed)
		{
			logout();
		}
		WritableCredential wcr = new WritableCredential(); 
		wcr.setHostName( hostName );
		wcr.setLoginName( loginName );
		wcr.setServiceName( serviceName );
		wcr.setDomainName( domainName );
		subject.getPublicCredentials().add( wcr );
		logger.log( Level.FINEST, "Login failed for [{0}] from the host [{1}]",new Object[]{loginName, hostName});
		principal = null;
		return true;
	}
	

	
	
	/**
	 * Imports one user through ADImporter.importSelectedUsers, invoked reflectively with the
	 * domain, the login name, a null session and true, and returns the login name the importer
	 * reports.
	 */
	public String updateUserDetails(String loginName, String domainName ) throws Exception {
        
		String samAccountName = null;
		
		try
		{
			// The isSchedule flag is set only for the duration of the import and removed in
			// finally, so it does not stay on the thread even when the import fails.
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			// ADImporter is invoked reflectively to import the user
			Object []  arglist = { domainName, null, loginName, null  , true };
		    Class[] partypes = new Class[5];
		      partypes[0] = String.class;
		      partypes[1] = String.class;
		      partypes[2] = String.class;
		      partypes[3] = HttpSession.class;
		      partypes[4] = boolean.class;
		      Class c = Class.forName("com.adventnet.servicedesk.setup.util.ADImporter");
		      Object obj = c.getDeclaredConstructor().newInstance() ;
		      Method importSelectedUsers = c.getMethod("importSelectedUsers", partypes);
		      Object o = importSelectedUsers.invoke(obj, arglist);
		      samAccountName = (String)o;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO,"Error while importing User");
			throw e;
			
		}
		finally
		{
			MDHThreadLocal.removeAdditionalInfo("isSchedule");
		}
          
		return samAccountName;
		
		
	}
	
	
	/**
	 * A null domain is replaced by "-" before the domain details are fetched; the result is true
	 * only when the returned IsAuthenticated property is the string "true", and any exception
	 * yields false.
	 */
	private boolean nativeAuthenticate(String domainNameArg,String loginNameArg, String passWordArg)
	{
		if(domainNameArg==null){
			domainNameArg="-";
		}
		boolean result = false;
		
		try {
			
			JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainNameArg);
        	Properties statusProp = ADSNativeHandler.DomainUserADAuth(null,new JSONArray().put(domainDetails), loginNameArg, passWordArg, null);
        	result = "true".equals(statusProp.getProperty("IsAuthenticated"));				
		} catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception occured in Native Authentication");
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns true when a login with this name has any PortalTechnicians row through the user and
	 * portal joins; the match uses the name only, without the domain, and an exception yields
	 * false.
	 */
	private boolean isTechnician(String loginName)
	{
		boolean isTechnician =false;
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
			String[] userId = new String[]{"USER_ID"};
			sql.addJoin(new Join("AaaLogin","AaaUser",userId,userId,1));
			sql.addJoin(new Join("AaaUser","SDUser",userId,new String[]{"USERID"},1));
			sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));
			sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName,0);
			sql.setCriteria(criteria);
			
			sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
			sql.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
			DataObject portalTechDO = DataAccessUtil.getInstance().get(sql);
			if(!portalTechDO.containsTable("PortalTechnicians"))
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
		return isTechnician;
				
	
	}
	
	/**
	 * The global SSO setting only sets the starting value; the user-domain query then decides,
	 * turning it true when a DomainInfo row is returned and false when no DomainInfo table comes
	 * back.
	 */
	private boolean isSSOEnabled(String user,String domain)
	{
		boolean enabled = false;
		try{
			Criteria ouCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSO", 0);
			ouCriteria = ouCriteria.and(Column.getColumn("GlobalConfig", "PARAMVALUE"), "true", 0);

			DataObject ssoDO = DataAccessUtil.getInstance().get("GlobalConfig", ouCriteria);

			if( ssoDO.containsTable("GlobalConfig") && !(ssoDO.isEmpty()) ){
				enabled = true;
			}
			
			// A null or blank user or domain returns false before the mapping query runs.
			if(user == null || user.trim().equals("") || domain == null || domain.trim().equals(""))
			{
				logger.log(Level.INFO,"User Or Domain Is Empty inside SSOUtil");
				return false;
			}			
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SDUser"));
			String[] bs={"USERID"};
			String[] rf={"USER_ID"};
			Join join1=new Join("SDUser","AaaUser",bs,rf,1);
			sql.addJoin(join1);
			String[] bs1={"USER_ID"};
			String[] rf1={"USER_ID"};
			Join join2=new Join("AaaUser","AaaLogin",bs1,rf1,2);
			sql.addJoin(join2);
			String[] bs2={"DOMAIN_ID"};
			String[] rf2={"DOMAINID"};
			Join join3=new Join("SDUser","DomainInfo",bs2,rf2,2);
			sql.addJoin(join3);
			sql.addSelectColumn(Column.getColumn("SDUser", "*"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sql.addSelectColumn(Column.getColumn("DomainInfo", "*"));
			
			Column column1=Column.getColumn("AaaLogin","NAME");
			// The name is lower-cased and the domain upper-cased before matching, so "Alice" in
			// "corp" is looked up as "alice" in "CORP".
			Criteria cri= new Criteria(column1,user.toLowerCase(),0,false);
			
			Column column2=Column.getColumn("DomainInfo","DOMAINNAME");
			cri=cri.and(column2,domain.toUpperCase(),0,false);
			sql.setCriteria(cri);
			logger.log(Level.FINE,"QUERY = "+sql);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("DomainInfo")){
				Iterator it = dObject.getRows("DomainInfo");
				if(it.hasNext())
				{
					enabled =true;
				}
			}else{
				enabled = false;
			}
		   }catch(Exception e){
			e.printStackTrace();
			enabled = false;		
		  }
		
		logger.log(Level.INFO,"User Domain Mapping Status Inside SSOUtil ---- "+enabled);

			return enabled;
	}
	
	/**
	 * For an MDH setup the default helpdesk id is negated and org-admin mode is flagged before the
	 * helpdesk details load; for example an id of 5 becomes -5, while other setups load the id
	 * unchanged.
	 */
	private void setPortalIdInThreadLocal()
	{
		Long portalId = MDHSettings.getInstance().getDefaultHelpdeskId();
		if(MDHSettings.getInstance().isMDHSetup()){
			portalId = -portalId;
			MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
		}
		
		MDHThreadLocal.loadHelpdeskDetails(portalId);
	}
	
}
