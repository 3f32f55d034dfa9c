/*
 * Authenticates a web login in one of three ways: an LDAP bind with the user's stored DN, a check
 * against the stored salted hash or bcrypt hash, or a match between the login and a remember-me
 * token. initialize stores the handler and options. authenticate then gathers the name, password,
 * service and servlet request through callbacks, checks the CSRF session marker and any concurrent
 * login, and loads the account data object. It chooses a path, revokes success for locked, captcha
 * or portal-less accounts, and writes session attributes. commit or abort follows, and commit's
 * session id is later closed by logout.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.UserPrincipal;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class LDAPLoginModule extends Authenticator
{
	private static Logger logger = Logger.getLogger(LDAPLoginModule.class.getName());

  private Map sharedState = null;
  
  private Map options = null;

  /**
   * Set from the NameCallback in authenticate and used for every user id lookup, the account
   * fetch, the LDAP lookup and abort's failure credential.
   */
  protected String loginName = null;
  /**
   * UTF-8 decoding of the callback password, set only on the LDAP path; when password encryption
   * is on it holds the encrypted form data, not the plain password.
   */
  protected String passWord = null;
  private long aid=-1;
  private byte [] pass =null;
  private boolean allowAnonymousLogin = false;
  /**
   * Receives the servlet request under the key "request" once a ServletCallback yields a non-null
   * request.
   */
  protected Properties prop = new Properties();

  /**
   * Keeps the JAAS inputs for the later calls; options must be non-null because it is read
   * directly.
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
  {
		logger.log(Level.INFO, "LDAPLoginModule : initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}", new Object[]{subject, callbackHandler, sharedState, options});

    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;
    if(options.get("ALLOW_ANONYMOUS_LOGIN") != null)
    {
      // new Boolean(String) yields true only for "true" in any letter case, so any other value
      // leaves anonymous login off.
      allowAnonymousLogin = new Boolean((String)options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();
			logger.log(Level.FINEST, "allowAnonymousLogin value obtained from options is : {0}", new Boolean(allowAnonymousLogin));
    }
    
  }

  /**
   * Authenticates the user whose credentials are obtained via the <code>CallbackHandler</code>,
   * either against the configured LDAP server, against the local password store, or by a valid
   * remember-me token.
   *
   * @throws LoginException if the authentication fails
   *
   * @return <code>true</code> when the user is authenticated
   */
  @Override
  public boolean authenticate() throws LoginException
  {
    logger.log(Level.INFO, "LDAPLoginModule : login called");

    // If LDAP authentication is switched off, or the check itself throws, the module returns false
    // before any callback is handled.
    try{
        if(! SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled()){
            return false;
        }
    }catch(Exception e){
        e.printStackTrace();
        return false;
    }
	String mobileLoginUri = "/sdpapi/auth";
    // Except for the mobile auth URI, a login needs the session attribute sdpcsrfparam unless the
    // system property disable_login_page_csrf is set.
    if(! (mobileLoginUri.equals(request.getRequestURI())) && System.getProperty("disable_login_page_csrf") == null && request.getSession().getAttribute("sdpcsrfparam") == null){
		throw new LoginException("Unauthorised access as the CSRF token is missing in request.");
	}
    String showChangePwd = "false";
    Long userId = null;
    if (callbackHandler == null)
    {
      throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
    }

		logger.log(Level.FINEST, "Callback Handler Name {0}", callbackHandler);

    // Reset so that commit fails if authenticate stops before a NameCallback is processed.
    principal = null;
    Object credential = null;
    
    ServletCallback sl = new ServletCallback();
    
    
    // The handler fills all four callbacks in one handle call; the loop below dispatches on
    // callback type, so their order in the array does not matter.
    Callback callbacks[] = new Callback[] {
        new NameCallback ("Enter the name : "),
        new PasswordCallback ("Enter the password : ", true),
        new ServiceCallback (),
	sl
    };

    try
    {
      callbackHandler.handle (callbacks);
    }
    catch (Exception e)
    {
      // Any handler failure is rethrown as a FailedLoginException carrying the original exception
      // as cause.
      FailedLoginException fle = new FailedLoginException ("Exception while handling callbacks");
      fle.initCause (e.fillInStackTrace ());
      throw fle;
    }
    int callbacksize = callbacks.length;
    for (int i = 0; i < callbacksize; ++i)
    {
			logger.log(Level.FINEST, "callback : {0}/{1}", new Object[]{new Integer(i), new Integer(callbacksize)});
      Callback c = callbacks[i];
      if (c instanceof NameCallback)
      {
        NameCallback nc = (NameCallback) c;
				// a missing or blank name means the login was cancelled
				if(nc== null || nc.getName()== null || nc.getName().trim().isEmpty())
				{
					
					logger.finest("Cancel button clicked, hence quiting");
					// InvalidParameterException is unchecked, so this leaves authenticate as a
					// runtime exception, not a LoginException.
					throw new InvalidParameterException("Parameters recieved via callback is null");
				}	
        principal = new UserPrincipal (nc.getName());
				logger.log(Level.FINEST, "Principal obtained via NameCallback : {0}", principal);
				this.loginName  = (principal != null) ? principal.getName() : "unknown";
      }
      else if (c instanceof PasswordCallback)
      {
        PasswordCallback pc = (PasswordCallback) c;
        credential = pc.getPassword ();
				logger.log(Level.FINEST, "Password obtained via PasswordCallback");
      }
      else if (c instanceof ServiceCallback)
      {
        this.serviceName = ((ServiceCallback) c).getServiceName();
				logger.log(Level.FINEST, "service name obtained via ServiceCallback is : {0}", serviceName);
      }
      else if (c instanceof ServletCallback)
      {
        // Replaces the request with the one the handler supplies; every later parameter and
        // attribute read uses it.
        this.request = ((ServletCallback) c).getHttpServletRequest();
        if(this.request != null) {
        	prop.put("request",this.request);
        }
				logger.log(Level.FINEST, "Request obtained via ServletCallback : {0}", request);
      }
      else
      {
				logger.log(Level.FINEST, "unknown callback received. ignoring this callback : {0}", c);
      }
    }

	logger.log(Level.FINEST, "details obtained from the callbacks are principal : {0}, credential : {1}, service : {2}, ServletRequest : {3}", new Object[]{principal, credential, serviceName, request});
    
    byte[] password = null;
    boolean result = false;

    // Normalises the password to bytes: byte[] is used as is, char[] is UTF-8 encoded, a String
    // goes through AuthUtil. Any other type, including null when the handler set no password,
    // fails the login.
    if (credential instanceof byte[])
    {
			logger.log(Level.FINEST, "password obtained via callback is instance of byte []");
      password = (byte[]) credential;
    }
    else if (credential instanceof char[])
    {
			logger.log(Level.FINEST, "password obtained via callback is instance of char []");
      String p = new String ((char[]) credential);
      try
      {
        password = p.getBytes ("UTF-8");
      }
      catch (Exception e)
      {
        FailedLoginException flex = new FailedLoginException ("UnsupportedEncodingException is caught");
        flex.initCause (e.fillInStackTrace ());
        throw flex;
      }
    }
    else if (credential instanceof String)
    {
			logger.log(Level.FINEST, "password obtained via callback is instance of string");
      password = AuthUtil.convertToByteArray ((String) credential);
    }
    else
    {
			logger.log(Level.FINEST, "password obtained via callback is not instance of byte [] or char[] or string");
      throw (new FailedLoginException ("Credential type obtained is not supported"));
    }
    
    /*** Remember Me ***/

	RememberMeUtil utilObj = new RememberMeUtil();
    LoginUtil login = new LoginUtil();

   try {
      
   
    // Resolves the user id from the login name and the DOMAIN_NAME parameter. Any exception here,
    // including the "already logged in" one, is rewrapped as a LoginException with the original as
    // cause.
    userId = utilObj.getUserId(this.loginName, request.getParameter("DOMAIN_NAME"));
   
	if(login.isUserAlreadyLogin(request,userId,false))
    {
		throw new LoginException ("User Already Login");
    }
    
    }catch(Exception e) {
      e.printStackTrace();
		logger.log(Level.FINEST, "Exception thrown while login : {0}", e.getMessage());
      LoginException le = new LoginException ("Couldn't send login result via callbacks");
      le.initCause (new Throwable (e));
      throw le;
    }
    
    
    
    
    /*** Remember Me ***/

	if(request.getParameter("DOMAIN_NAME") != null) domainName = request.getParameter("DOMAIN_NAME");
	
        // LDAP is chosen when the domain parameter is "LDAP", or when logonDomainName is present
        // and is neither "-1" nor "Local Authentication". For example, logonDomainName "CORP"
        // selects LDAP, while "-1" with no domain parameter stays local.
        boolean isLocalAuth = true;
          if (request.getParameter("domain") != null) {
              if (request.getParameter("domain").equals("LDAP")) {
                  isLocalAuth = false;
              }
          }
           try {
               
            logger.log(Level.INFO, "Going to authorize the user");
           String logonDomainName = request.getParameter("logonDomainName");
           if(logonDomainName !=null && (!logonDomainName.equals("-1")) &&( (!logonDomainName.equals("Local Authentication")) ) ){
               isLocalAuth =false;
               
           }
           
           }catch(Exception ex){
               // A failure here is only printed, and isLocalAuth keeps the value from the domain
               // parameter check.
               ex.printStackTrace();
           }
         logger.log(Level.INFO, "received data >>> domain:{0}isLocalAuth--->"+isLocalAuth, new Object[]{domainName});
        
        // "-" stands for no domain, so lookups that filter on domain compare against "-".
        if(domainName == null){
            domainName ="-";
        }
    
    Row passwordRow = null;
   try
    {
      // The returned data object drives the rest of the login, and serviceName is replaced with
      // the AaaService NAME it holds.
      accountDO =  login.checkIfAnyBadLogin (request, callbackHandler,  loginName, serviceName);
      serviceName = (String) accountDO.getFirstValue ("AaaService", "NAME");
      
    }
    catch (Exception e)
    {
      FailedLoginException fle = new FailedLoginException ("Exception while retrieving user account");
      fle.initCause (e.fillInStackTrace ());
      throw fle;
    }
    try
    {
      // A missing account row and a missing password row both send the same code 2 message through
      // the handler before throwing, so the client gets one text for either case.
      if (!accountDO.containsTable ("AaaAccount"))
      {
				logger.log(Level.FINEST, "user dataobject fetched for login : {0} to access service : {1} do not contain AaaAccount row", new Object[]
              {loginName,serviceName});
        login.sendOutput (2, "Invalid Login Name or Password. Access denied !", callbackHandler);
	String message = ResourcesUtil.formatLogMsg("No account configured for login : {0} to access service : {1}", new Object[]{loginName, serviceName});
	throw (new LoginException (message));
      }
      if (!accountDO.containsTable ("AaaPassword"))
      {
				logger.log(Level.FINEST, "user dataobject fetched do not contain Password row");
        login.sendOutput (2, "Invalid Login Name or Password. Access denied !", callbackHandler);
	String message = ResourcesUtil.formatLogMsg("No password configured for login : {0} to access service : {1}", new Object[]{loginName, serviceName});
        throw (new LoginException(message));
      }
      passwordRow = accountDO.getFirstRow ("AaaPassword");
    }
    catch (DataAccessException dae)
    {
      login.sendOutput (2, "Invalid Login Name or Password. Access denied !", callbackHandler);
	String message = ResourcesUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ", new Object[]{loginName, serviceName});
	LoginException nsae = new LoginException (message);
      nsae.initCause (dae.fillInStackTrace ());
      throw nsae;
    }
	// Credentials are checked only when the request has no account_locked attribute and captcha is
	// not required; otherwise the else branch below forces failure.
	if(request.getAttribute("account_locked") == null &&  ! login.isCaptchaAuthEnabled(request,accountDO)) {
		
		// Defaults to false when the lookup fails, so the local password path is skipped and the
		// result stays false.
		Boolean localAuthEnabled = false;
		try{
			localAuthEnabled = ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled();
		}catch(Exception e){
			System.out.println("Error while fetching the LocalAuthentication status from DB"+e);
			e.printStackTrace();
		}
		try
		{
		  // Without a valid remember-me token, the password is verified by LDAP or locally; with
		  // one, the else branch compares the token's user with the login's user instead.
		  if ((!utilObj.hasValidAuthToken(sl.getHttpServletRequest())) )
		  {
			  /*  LDAP AUTHENTICATION  */
			  if (!isLocalAuth) 
			  {

			  this.passWord =  new String(password,"UTF-8");
			  try
			  {
				  if (!result)
				  {
						// With encryption on and a CSRF token in the session, the password field
						// decrypts to "password---###---token". For example, "secret---###---abc"
						// with session token "abc" binds with "secret". Text without the separator
						// throws when index 1 is read, which the catch below logs, leaving the
						// result false.
						boolean isPasswordEncrypted = Boolean.valueOf(PersistenceInitializer.getConfigurationValue("user.password.encrypt"));
						if(isPasswordEncrypted) {
							String token = (String) request.getSession().getAttribute("sdpcsrfparam");
							if(token!=null){
							String formData = SDAuthUtil.getSDAuthHandler().decryptPassword(passWord);
							
							String[] formDataObj = formData.split("---###---");

							String formPwd = formDataObj[0];
							String formToken = formDataObj[1];
							if(formPwd == null || formToken == null || ! token.equals(formToken)){
									logger.log(Level.INFO, "LDAPLoginModule : Invalid token provide");
									// Caught by the surrounding catch, which logs it and leaves
									// result false.
									throw new FailedLoginException("Invalid Password");
								}
								result = authenticateUser(loginName, formPwd, serviceName, domainName);
							}else{
								result = authenticateUser(loginName, passWord, serviceName, domainName);	
							}
						}else{
							result = authenticateUser(loginName, passWord, serviceName, domainName);
						}						
					// The CSRF token is removed after one attempt, but only when no exception was
					// thrown before this line.
					request.getSession().removeAttribute("sdpcsrfparam");
				  }
			  }
			  catch (Exception exp)
			  {

				  logger.log(Level.SEVERE,"Exception Occurred during native AD authetication", exp);

			  }


		   }
		  else if(localAuthEnabled)
			{

			String prompt = "Calculate the key using your login name and password with this challenge";
			  String saltValue = (String) passwordRow.get("SALT");
			  String passwordValue = (String) passwordRow.get("PASSWORD");
			  String algo = (String) passwordRow.get("ALGORITHM");
			  // Only MD5, bcrypt and names starting with SHA are accepted; any other algorithm
			  // throws, and the outer catch turns that into a false result.
			  if(!algo.equals("MD5") && !algo.equals("bcrypt") && !algo.startsWith("SHA"))
			  {
				 throw new LoginException ("Unknown algorithm; only MD5,bcrypt,SHA is supported");
			  }

			  /* MD5 and SHA hashes are checked together with the salt, anything else as bcrypt */
			    if(algo!=null && ("MD5".equals(algo) || algo.startsWith("SHA")))
			  {
				  result = new LoginUtil().checkMD5Password(saltValue,password,passwordValue);

			  }
			  else

			  {
				  // jBCrypt reads the salt from the stored hash, so the SALT column is not used on
				  // this branch.
				  result = org.mindrot.jbcrypt.BCrypt.checkpw(new String(password,"UTF-8"), passwordValue);

			  }
			  if (result)
			  {
				 // Set only after a successful local password check; it is later copied to the
				 // session or the request.
				 showChangePwd = "true";
			  }
			}
		  // Re-resolved with domainName, which may be "-" rather than the raw DOMAIN_NAME
		  // parameter.
		  userId = utilObj.getUserId(this.loginName, domainName);
      if(userId != null) {
        
       if(result) {
		  // On success, enabled remember-me stores token details. If storing throws
		  // DataAccessException, rows whose USERUNIQUEID is "-" are deleted and the store is
		  // retried once; a second failure reaches the outer catch.
		  if (utilObj.isEnabled(sl.getHttpServletRequest()))
		  {
			  try
			  {
				utilObj.addRememberMeDetails(sl.getHttpServletRequest(),userId);
			  }
			  catch(DataAccessException dae)
			  {
				logger.log(Level.INFO, "Exception thrown while addRememberMeDetails : {0}", dae.getMessage());
                DataAccessUtil.getInstance().delete((new Criteria(Column
				 .getColumn("RememberMeDetails","USERUNIQUEID"),"-",QueryConstants.EQUAL)));
                utilObj.addRememberMeDetails(sl.getHttpServletRequest(),userId);
			  }
		  }
		  else
		  {
			  // Remember-me not requested, so any stored details for this user are removed.
			  utilObj.removeRememberMeDetails(sl.getHttpServletRequest(),userId);
		  }
       // SDLoginStatus is set only when a user id was found and the credentials passed.
       request.getSession().setAttribute("SDLoginStatus","Authenticated");

	} 
	 
    }
	  // False records that credentials were checked rather than skipped through a token.
	  request.setAttribute("AUTHENTICATE_BYEPASS",false);
	}
	
  else
  {
     // Token path: the user id stored in RememberMeDetails must equal the id for loginName plus
     // DOMAIN_NAME. If they match, the login succeeds without a password check and
     // AUTHENTICATE_BYEPASS is true.
     Long loginUserId = utilObj.getUserId(this.loginName, request.getParameter("DOMAIN_NAME"));
     Long rememberMeUserId = null;
    RememberMeUtil util = new RememberMeUtil();
     DataObject dObject = util.getRememberMeDetails(request);
     if(dObject.containsTable("RememberMeDetails")) {
        rememberMeUserId = (Long)dObject.getFirstRow("RememberMeDetails").get("USERID");
     }
    if((rememberMeUserId != null) && (loginUserId != null) && (loginUserId.equals(rememberMeUserId))) {
      result = true;
      request.setAttribute("AUTHENTICATE_BYEPASS",true);
    }else {
      result = false;
    }
   }

    // After either path, success is revoked for a known user whose account is locked, who needs
    // captcha, or who has no accessible portals. The user's remember-me details are removed, and
    // user_not_in_any_portal is flagged when the portal map is empty.
    if(result){
	userId = utilObj.getUserId(this.loginName, domainName);
	 Map accessiablePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
	if((userId != null) && ((request.getAttribute("account_locked") != null) ||  login.isCaptchaAuthEnabled(request,accountDO) || accessiablePortals.size() == 0)) {

		utilObj.removeRememberMeDetails(request,userId);
		request.setAttribute("AUTHENTICATE_BYEPASS",false);
		result = false;
		if(accessiablePortals.size() == 0) { 
			request.setAttribute("user_not_in_any_portal","true");
		} 
	
	}
    }

    }catch(Exception e) {e.printStackTrace(); result = false;} 


			  }
	else {
	  try {
		    if(result){
			userId = utilObj.getUserId(this.loginName, domainName);
			if(userId != null)
	    		utilObj.removeRememberMeDetails(request,userId);
		    }
	  // Locked or captcha-gated accounts always end with a false result here.
	  request.setAttribute("AUTHENTICATE_BYEPASS",false);
	  result = false;
	  
	  }catch(Exception e) {e.printStackTrace();}
	  

	}
	  

    // Failure invalidates the whole session, sends the code 2 message through the handler and
    // throws, so the login context goes on to abort.
    if (!result)
    {

      request.getSession().invalidate();
      login.sendOutput (2, "Invalid Login Name or Password. Access denied !", callbackHandler);
      throw (new FailedLoginException ("Invalid Password"));
    }
    // These markers are written only after a successful login, so their presence in the session
    // implies that success.
    request.getSession().setAttribute("isUserLoggingIn","true");
    request.getSession().setAttribute("LoggedUserId",userId);
    try {
		HttpSession session = request.getSession();
		// showChangePassword goes to the session, or to the request when IsSasBuild reports true.
		if(!ServiceDeskUtil.getInstance().IsSasBuild()) {//No I18N
            session.setAttribute("showChangePassword",showChangePwd);//No I18N
        }
        else
        {
        	request.setAttribute("showChangePassword", showChangePwd);//No I18N
        }
		// Clears the captcha and lock markers so they do not carry over into the logged-in
		// session.
		request.getSession().removeAttribute("captcha_text");
		request.removeAttribute("captcha_image");
		request.removeAttribute("account_locked");
		logger.log(Level.INFO, "LDAPLoginModule ---> removeAttribute : captcha_image");
	}catch(Exception e){e.printStackTrace();}
    
    // Registers the user for the concurrent login check; result is always true at this point.
    login.AddUserToConcurrentLoginCheckMap(request,userId, result);
    
    return result;
  }
  
  /**
   * Needs the principal set by authenticate. Adds it to the subject once, adds each role both as a
   * RolePrincipal and to the credential, attaches a new account session id, and sets committed so
   * abort knows to log out.
   */
  public boolean commit () throws LoginException
  {
    if (principal == null)
    {
      logger.log(Level.SEVERE,"principal obj is null, commit failed");
      return false;
    }
    if (!subject.getPrincipals ().contains (this.principal))
    {
      subject.getPrincipals ().add (this.principal);
    }
    new LoginUtil().commit(accountDO,request,subject);
    List roleList = getRoles ();
    WritableCredential wcr = constructWritableCredential ();
    wcr.setHostName (hostName);
    String roleName = null;
    int noOfRoles = roleList.size ();
    for (int i = 0; i < noOfRoles; ++i)
    {
      roleName = (String) roleList.get (i);
      subject.getPrincipals ().add (new RolePrincipal (roleName));
      wcr.addRole (roleName);
    }
    Long sessionId = createAccSession ();
    wcr.setSessionId (sessionId);
    subject.getPublicCredentials ().add (wcr);

	logger.log(Level.FINEST,"[{0}] successfully logged in from the host [{1}]", new Object[]
              {principal.getName(),hostName});
    committed = true;
    return true;
  }
  
  /**
   * Gets the session id through a SessionIdCallback and closes that account session; without a
   * callback handler it throws.
   */
  public boolean logout () throws LoginException
  {

	logger.log(Level.FINEST,"logout invoked");
    if (callbackHandler == null) {
	   throw new LoginException("No callbackHandler specified");
    }
    Callback[] callbacks = new Callback[1];
    callbacks[0] = new SessionIdCallback();
    
    Long sessionId=null;
    try {
    	callbackHandler.handle(callbacks);
    	sessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
			logger.log(Level.FINEST,"sessionId obtained via callback is : {0}", sessionId);
    }catch(Exception e) {
			logger.log(Level.FINEST, "Error occured while handling callbacks: ", e);
    	throw new LoginException("Error occured while handling callbacks");
    }
    
    closeAccSession(sessionId);
  
    return true;
  }
  
  /**
   * Runs LoginUtil's failure handling and logs out if commit already ran. It then adds a
   * credential holding the host, login, service and domain of the failed attempt, and clears the
   * principal so no later commit can succeed.
   */
  public boolean abort () throws LoginException
  {

	logger.log(Level.FINEST,"abort invoked");
	new LoginUtil().abort(request, accountDO, loginName, serviceName);
    if (committed)
    {
      logout ();
    }
    WritableCredential wcr = new WritableCredential ();
    wcr.setHostName (hostName);
    wcr.setLoginName (loginName);
    wcr.setServiceName (serviceName);
	wcr.setDomainName(domainName);
    subject.getPublicCredentials ().add (wcr);
    
	logger.log(Level.FINEST, "Login failed for [{0}] from the host [{1}]", new Object[]
              {loginName,hostName});
    this.principal = null;
    return true;
  }


/**
 * Returns true only when the LDAP bind completes; every exception from the lookup or bind yields
 * false.
 */
public boolean authenticateUser(String username, String inputPassword,String service,String domainName)
    {

		// an empty password would make the LDAP server accept an anonymous bind
		if (inputPassword == null || inputPassword.isEmpty()) {
			return false;
		}

		try {

			createLdapInitContext(username, inputPassword, domainName);

			return true;
		} catch (NamingException e) {
			logger.log(Level.FINE, "Failed to validate password ",e);
			return false;
		}

		catch(Exception ex)
		{
			logger.log(Level.FINE, "Failed to validate password ",ex);
			return false;
		}
            
    }
	/**
	 * Reads the provider URL, factory and SSL flag from the user's LDAPAdapter row and the bind DN
	 * from the linked SDUser row, then performs a simple bind with the given credential. Lookup
	 * failures are printed and leave those values null.
	 */
	private void createLdapInitContext(String username, Object credential, String domainName) throws NamingException, Exception 
	{
    
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		String factoryName = null;
		String providerURL = null;
		String userDN =null;
		String isSSL = null;
		try
		{
			DataObject dataObj = getLDAPDO(username,domainName);
			if(dataObj.containsTable("LDAPAdapter")) {
				Row resRow = dataObj.getFirstRow("LDAPAdapter");
				// The SDUser row related to the adapter row supplies USER_DN, the name the bind
				// uses.
				Row rw1 = dataObj.getRow("SDUser",resRow);
				factoryName = (String)resRow.get("INITIAL_CONTEXT_FACTORY");
				providerURL =(String)resRow.get("DOMAINCONTROLLER");
				isSSL = (String)resRow.get("IS_SECURED");
				userDN =(String)rw1.get("USER_DN" );
			}
		}catch(Exception e){
			e.printStackTrace();
		} 

        if(factoryName == null) {
			
			// Falls back to the JDK's built-in LDAP context factory when no adapter row gave one.
			factoryName= "com.sun.jndi.ldap.LdapCtxFactory";
		}
     	env.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

		env.put(Context.PROVIDER_URL, providerURL);

        env.put(Context.SECURITY_PRINCIPAL,userDN);
        
         env.put(Context.SECURITY_CREDENTIALS, credential);
		 
		 if(isSSL != null) {
			if("SSL".equals(isSSL)) {
			}
		 }
		 // a successful bind validates the credentials
		 LdapContext ctx = new InitialLdapContext(env, null);
        // The context serves no further use; only whether the bind succeeded matters.
        ctx.close();
    
   }
   
   /**
    * Joins AaaLogin to SDUser on USER_ID = USERID and SDUser to LDAPAdapter on LDAP_ID, both as
    * inner joins, so a user with no LDAP adapter yields no LDAPAdapter rows. Rows are filtered by
    * login NAME and DOMAINNAME. On error it returns null, and the caller's containsTable call then
    * throws into its own catch.
    */
   private DataObject getLDAPDO(String username, String domainName)
	{
		try
		{
			SelectQueryImpl queryImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Column column = Column.getColumn("AaaLogin","USER_ID");
			queryImpl.addSelectColumn(column);
			column = Column.getColumn("AaaLogin","*");
			queryImpl.addSelectColumn(column);
			column = Column.getColumn("LDAPAdapter","*");
			queryImpl.addSelectColumn(column);
			column = Column.getColumn("SDUser","*");
			queryImpl.addSelectColumn(column);
			Join join = new Join("AaaLogin","SDUser",new String[] {"USER_ID"},new String[] {"USERID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
			join = new Join("SDUser","LDAPAdapter", new String[]{"LDAP_ID"},new String[] {"LDAP_ID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin","NAME"),username,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL));
			queryImpl.setCriteria(criteria);
			return DataAccessUtil.getInstance().get(queryImpl);

		}catch(Exception e){e.printStackTrace();}
		return null;
	}
}
