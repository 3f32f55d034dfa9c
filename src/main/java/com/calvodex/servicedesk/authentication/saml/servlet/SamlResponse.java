package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.DynamicUser;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Both doGet and doPost funnel into processRequest, so the response is accepted by either binding;
 * any exception is wrapped in a ServletException.
 */
public class SamlResponse extends SamlResponseServelt {

    private static Logger logger = Logger.getLogger(SamlResponse.class.getName());
    /**
     * Static, so all requests share one value, which is reassigned at the start of each
     * processRequest.
     */
    private static String contextPath = null;
    
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception   {
    	contextPath = SamlUtil.getContextPath(request);
    	// When SAML is off, the error-code attribute carries a text message rather than a numeric
    	// code, and the user is sent to the context root.
    	if (!SamlUtil.isSamlEnabled()) {
    		logger.log(Level.INFO, "SAML authentication is disabled");
    		request.getSession().setAttribute("SAML_errorCode", "SAML authentication is disabled");
    		response.sendRedirect(contextPath);
    		return;
		}
    	Auth auth = new Auth(SamlUtil.getSamlSettings(), request, response);
    	try {
    		// Both stay null on the not-authenticated path, which affects the login check there.
    		String domain = null, name = null;
    		auth.processResponse();
    		if (auth.isAuthenticated()) {
    			// validateUserAccount catches its own errors and returns an empty Properties, so a
    			// failed lookup shows up here as name == null and takes the validation-failed
    			// branch.
    			Properties accountProps = validateUserAccount(auth, request);
    			name = accountProps.getProperty("username");
    			domain = accountProps.getProperty("domain");
    			// A result of 1 means the same user and domain already hold this session, so the
    			// user goes straight home. A result of 2 means another principal is logged in, so
    			// the session is replaced before the login redirect.
    			int loggedInUser = checkIfUserAlreadyLoggedIn(name, domain, request);
    			if (loggedInUser == 1) {
    				logger.log(Level.INFO, "User already authenticated");
    				response.sendRedirect(contextPath);
    				return;
    			}else if (loggedInUser == 2) {
    				request.getSession().invalidate();
    				request.getSession(true);
    			}
    			
    			if(name != null) {
    				// Example: name "j doe" and domain "CORP" give
    				// j_security_check?j_username=j+doe&j_password=dummy&domain=CORP, because
    				// URLEncoder turns a space into "+".
    				String redirectURL = "j_security_check?j_username="+URLEncoder.encode(name, "UTF-8")+"&j_password=dummy";
    				if(domain != null) {
    					redirectURL = redirectURL+"&domain="+URLEncoder.encode(domain, "UTF-8");
    				}
    				logger.log(Level.INFO, "User has been Authenticated Successfully");
					// getSession() here creates a session if needed, which lets the
					// getSession(false) on the next line return it rather than null.
					request.getSession().setAttribute("saml", "true");
					request.getSession(false).setAttribute("login_status", "success");
    				response.sendRedirect(redirectURL);
    			}else {
    				logger.log(Level.SEVERE, "User account validation failed.");
    				request.getSession(false).setAttribute("login_status", "failed");
    				request.getSession(false).setAttribute("skipSAML", "true");
    				response.sendRedirect(contextPath);
    				request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed.");
    			}
    		} else {
    			// name and domain are null on this path, so any logged-in principal yields 2 and
    			// never 1; any existing login gets a fresh session.
    			int loggedInUser = checkIfUserAlreadyLoggedIn(name, domain, request);
    			if (loggedInUser != 0) {
    				request.getSession().invalidate();
    				request.getSession(true);
				}
    			logger.log(Level.WARNING, "Authentication failed");
    			request.getSession(false).setAttribute("login_status", "failed");
    			request.getSession(false).setAttribute("skipSAML", "true");
    			request.getSession(false).setAttribute("ERROR_MESSAGE", "Authentication failed");
    			response.sendRedirect(contextPath);
    		}
    	}catch (Exception e) {
    		// The failure attributes are stored and the redirect is sent before the exception is
    		// rethrown; doGet and doPost then wrap it once more.
    		logger.log(Level.WARNING, "Authentication failed for user :: " + auth.getNameId());
    		request.getSession(false).setAttribute("login_status", "failed");
			request.getSession(false).setAttribute("ERROR_MESSAGE", e.getMessage());
			request.getSession(false).setAttribute("skipSAML", "true");
			if(e instanceof SamlException) {
				request.getSession(false).setAttribute("SAML_errorCode", ((SamlException)e).getErrorCode());
			}
			response.sendRedirect(contextPath);
			throw new ServletException("Exception occurred while processing response", e);
		}
    	
    }
    
    /**
     * Returns 0 when no principal exists. It returns 1 when the principal name matches userName
     * ignoring case and domain is non-null and matches the current credential's domain. Otherwise
     * it returns 2. Example: principal "jdoe" with userName "JDOE" and domain null gives 2,
     * because a null domain never matches.
     */
    private int checkIfUserAlreadyLoggedIn(String userName,String domain, HttpServletRequest request) {
		if (request.getUserPrincipal() != null) {
			if (request.getUserPrincipal().getName().equalsIgnoreCase(userName)) {
				if (domain != null && domain.equalsIgnoreCase(AuthUtil.getUserCredential().getDomainName())) {
					return 1;
				}
			}
			return 2;
		}
		return 0;
	}
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication"+e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException("Exception during SAML authentication"+e);
        }
    }
    
    public Properties validateUserAccount(Auth auth, HttpServletRequest request) {
    	Properties props = new Properties();
    	String username = null;
    	String domain = null;
    	LoginUtil login = new LoginUtil();
        try {
            // An email-format NameID is resolved through the email lookup; any other format is
            // treated as a user name.
            if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(auth.getNameIdFormat())) {
                String email = auth.getNameId();
                DataObject accDO = getAccountDO(email);
                // The three checks give distinct codes: 60 for no match, 62 for several matches,
                // and 61 for a match with no login row.
                if (accDO.size("AaaUser") <= 0) {
                	String message = "No users were found for email :: "+email;
                    logger.log(Level.SEVERE, message);
                    throw new SamlException(message, 60);
                }
                if (accDO.size("AaaUser") != 1) {
                	String message = "More than one user found for the given email address.";
                    logger.log(Level.SEVERE, message);
                    throw new SamlException(message, 62);
                }
                
                if (!accDO.containsTable("AaaLogin")) {
                	String message = "The account associated with email :: "+email+" has no login";
                	logger.log(Level.SEVERE, message);
                	throw new SamlException(message, 61);
				}
                // The first AaaLogin row supplies the login name and domain.
                Row row = accDO.getRow("AaaLogin");
                // String.valueOf turns a null column into the text "null"; the domain keeps a null reference.
                username = String.valueOf(row.get("NAME"));
                domain = (String) row.get("DOMAINNAME");
                logger.log(Level.INFO, "User found using email address :: "+email+" username :: "+username+" domainname :: "+domain);
            } else {

                username = auth.getNameId();
                // Only the first backslash splits: "CORP\jdoe" gives domain "CORP" and user
                // "jdoe", and "a\b\c" gives domain "a" and user "b\c". Without a backslash the
                // domain stays null.
                if (username.contains("\\")) {
                    domain = username.substring(0, username.indexOf("\\"));
                    username = username.substring(username.indexOf("\\") + 1);
                }
                // An empty result sends the code into the account-creation path below.
                DataObject accDO = AuthDBUtil.getAccountDO(username, "System", domain);
                if (accDO.isEmpty()) {
                    logger.log(Level.INFO, "User account is not available. Hence, going to create new user account");
                    logger.log(Level.FINE, "username :: " + username + " :: domain name ::" + domain);
                    // Accounts are created only when this is not an asset build and dynamic user
                    // addition is enabled; otherwise the call fails with code 52.
                    if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
                        try {
                            // The implementation class comes from configuration, with a fixed
                            // default, and is loaded by reflection.
                            String className = ServiceDeskUtil.getUtilClassName("DYNAMICUSERIMPL", null);
                            if (className == null) {
                                className = "com.adventnet.servicedesk.cmdb.util.DynamicUserImpl";
                            }
                            Class dynUserObject = Class.forName(className);
                            DynamicUser du = (DynamicUser) dynUserObject.newInstance();
                            // The domain row is ensured before the user is added; a null domain is
                            // skipped.
                            createDomainIfNotExists(domain, null);
                            du.addDynamicUserDetails(username, ServiceDeskUtil.getInstance().getUserPassword(), domain);
                            logger.log(Level.INFO, "User successfully created");
                            request.getSession().setAttribute("isUserLoggingIn", "true");
            				request.getSession().setAttribute("LoggedUserId", AuthUtil.getUserId(username, domain));
            				request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                        } catch (Exception ex) {
                        	logger.log(Level.SEVERE, "Exception occurred while creating user");
                            ex.printStackTrace();
                            // Any creation failure becomes code 53, whatever the underlying cause.
                            throw new SamlException("Exception occurred while creating user", 53);
                        }
                    } else {
                        logger.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
                        throw new SamlException("No such user account", 52);
                    }
                }
            }
            // Both branches meet here with username and domain set.
            Long userId = AuthUtil.getUserId(username, domain);
            // A user who already holds a concurrent login is rejected with code 100; otherwise the
            // user is registered in the concurrent-login map before the session attributes are
            // written.
            if (login.isUserAlreadyLogin(request,userId,true)) {
    			logger.log(Level.SEVERE, "User Already Logged in");
    			throw new SamlException("User Already Logged in", 100);
    		}
            login.AddUserToConcurrentLoginCheckMap(request,userId,true);
            props.setProperty("username", username);
            // The domain is set only when non-null, because Properties rejects null values.
            if (domain != null) {
                props.setProperty("domain", domain);
            }
            request.getSession().setAttribute("SamlUserName", username);
            request.getSession().setAttribute("SamlDomainName", domain);
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            request.getSession().setAttribute("SDLoginStatus", "Authenticated");
        } catch (Exception ex) {
        	ex.printStackTrace();
        	HttpSession session = request.getSession(false);
        	session.removeAttribute("saml");
        	session.setAttribute("login_status", "failed");
			// A SamlException keeps its own code; any other exception is recorded as 100.
			session.setAttribute("SAML_errorCode", ex instanceof SamlException ?((SamlException)ex).getErrorCode(): 100);
        }
        // On failure props is empty, so the caller reads a null username.
        return props;
    }

    /**
     * A null domain is skipped. The lookup uses the name as given, but a new row is stored in
     * upper case, so "corp" becomes "CORP". Failures are only printed. Answers the domain's id (null
     * when none); mspSPId is the MSP edition's service provider, null here.
     */
    protected Long createDomainIfNotExists(String domainName, Long mspSPId) {
        try {
            if (domainName != null) {
                // The false argument makes the name match ignore case, as the comment in
                // getAccountDO notes for the same form.
                DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(new Column("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
                if (domainDO.isEmpty()) {
                    logger.log(Level.INFO, "Domain name " + domainName.toUpperCase() + " is not available. Hence, going to create one.");
                    DataObject domDO = ResourcesUtil.getInstance().constructDataObject();
                    Row domainRow = new Row("DomainInfo");
                    domainRow.set("DOMAINNAME", domainName.toUpperCase());
                    domDO.addRow(domainRow);
                    domDO = ResourcesUtil.getInstance().add(domDO);
                    logger.log(Level.INFO, "Created the domain name " + domainName.toUpperCase());
                    // The id is read from the DataObject returned by add rather than from the row
                    // built above.
                    return (Long) domDO.getFirstValue("DomainInfo", "DOMAINID");
                }
                return (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
	/**
	 * Returns the joined account data for an email, or null when the query throws. The inner joins
	 * drop users lacking contact info or an SDUser row. The left join to AaaLogin keeps users
	 * without a login, so validateUserAccount can report them with code 61.
	 */
	private DataObject getAccountDO(String email) {
		DataObject accountDobj = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			// Selecting every column makes the DataObject hold rows from every joined table,
			// including the AaaLogin row read later.
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" },new String[] { "USER_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
			query.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[] { "USERID" },new String[] { "USERID" }, Join.LEFT_JOIN));
			// Active users whose primary or secondary email address matches, ignoring case
			Criteria primaryCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email,QueryConstants.EQUAL, false);
			Criteria secondaryCriteria = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), email,QueryConstants.EQUAL, false);
			Criteria activeCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",QueryConstants.EQUAL);
			// A user must be ACTIVE and must match on either the primary or a secondary address.
			query.setCriteria(activeCriteria.and(primaryCriteria.or(secondaryCriteria)));
			logger.log(Level.FINE,"Query for checking the users from the email address" +RelationalAPI.getInstance().getSelectSQL(query));
			accountDobj = DataAccessUtil.getInstance().get(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return accountDobj;
	}


}
