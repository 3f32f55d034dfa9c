/*
 * Maps the NameID of an incoming SAML response to a local ServiceDesk login, then checks that
 * account or creates it and marks the session as authenticated. For the SAML 1.1 emailAddress and
 * unspecified NameID formats, getAccountDetails queries active users by email or by user principal
 * name, requires exactly one user with a login row, and returns its login NAME and DOMAINNAME as
 * "userName" and "domain" properties. Any other format goes to the parent class. Both overridden
 * methods report failure through the existing session's "SAML_errorCode" attribute and do not
 * throw.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Plugs into the base SAML response servlet by overriding how the account is looked up and how it
 * is validated.
 */
public class SamlResponse extends SamlResponseServelt{
    private static Logger logger = Logger.getLogger(SamlResponse.class.getName());

    /**
     * Returns an empty Properties object on any failure, because username and domain are assigned
     * only on the success branch. Example: format emailAddress with a NameID that matches one
     * active user gives userName=NAME and, when DOMAINNAME is not null, domain=DOMAINNAME.
     */
    @Override
    protected Properties getAccountDetails(HttpServletRequest request,Auth auth){
        Properties props = new Properties();
        String username = null;
        String domain = null;
        try {
            String nameIdFormat = auth.getNameIdFormat();
            logger.log(Level.INFO, "NameIdFormat: " + nameIdFormat);
            // Only these two SAML 1.1 formats are resolved here, and the unspecified format is
            // treated as a user principal name.
            if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat) || "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                String nameid = auth.getNameId();
                DataObject accDO;
                if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                    accDO = getAccountDOForEmail(nameid);
                } else {
                    accDO = getAccountDOForUpn(nameid);
                }
                // The checks run in this order: no user gives code 60, more than one gives 62, and
                // a single user without an AaaLogin row gives 61. Each is thrown to the catch
                // below, which stores the code.
                if (accDO.size("AaaUser") <= 0) {
                    String message = "No users were found for nameid :: " + nameid;
                    logger.log(Level.SEVERE, message);
                    throw new SamlException(message, 60);
                } else if (accDO.size("AaaUser") != 1) {
                    String message = "More than one user found for the given nameid address.";
                    logger.log(Level.SEVERE, message);
                    throw new SamlException(message, 62);
                } else if (!accDO.containsTable("AaaLogin")) {
                    String message = "The account associated with nameid :: " + nameid + " has no login";
                    logger.log(Level.SEVERE, message);
                    throw new SamlException(message, 61);
                } else {
                    // NAME and DOMAINNAME of the login row become the identity. A null
                    // DOMAINNAME is kept as null.
                    Row row = accDO.getRow("AaaLogin");
                    username = String.valueOf(row.get("NAME"));
                    domain = row.get("DOMAINNAME") == null ? null : String.valueOf(row.get("DOMAINNAME"));
                    logger.log(Level.INFO, "User found using nameid :: " + nameid + " username :: " + username + " domainname :: " + domain);
                }
            } else {
                // Returns straight away, so the parent's result skips the property building below.
                return super.getAccountDetails(request, auth);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Stores the SamlException's own code, or 100 for any other exception. This runs only
            // when a session already exists, since getSession(false) is used.
            request.getSession(false).setAttribute("SAML_errorCode", (ex instanceof SamlException) ? ((SamlException) ex).getErrorCode() : 100);
        }
        // Keys are left out rather than set to null because Properties, being a Hashtable, throws
        // on null values.
        if(username != null) {
            props.setProperty("userName", username);
        }
        if(domain != null) {
            props.setProperty("domain", domain);
        }
        return props;
    }

    /**
     * Returns true only when the account exists or was just created and that user is not already
     * logged in elsewhere. A null name removes "saml" from the session and returns false without
     * setting an error code.
     */
    protected boolean validateUserAccount(String name, String domainName, HttpServletRequest request, Auth auth) throws Exception {
        if (name == null) {
            request.getSession(false).removeAttribute("saml");
            return false;
        }else {
            LoginUtil login = new LoginUtil();
            try{
                // An empty result sends the flow into the user-creation branch. A non-empty one
                // goes straight to the concurrent-login check.
                DataObject accDO = AuthDBUtil.getAccountDO(name, "System", domainName);
                if (accDO.isEmpty()) {
                    logger.log(Level.INFO, "User account is not available. Hence, going to create new user account");
                    logger.log(Level.FINE, "username :: "+name+" :: domain name ::"+domainName);
                    // Creation is refused in an asset build or when dynamic user addition is off.
                    // Code 52 then reaches the session through the outer catch.
                    if (ServiceDeskUtil.getInstance().isAssetBuild() || !ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
                        logger.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
                        throw new SamlException("No such user account",52);
                    } else {
                        //create_new_user
                        DynamicUser du = null;
                        try {
                            // The implementation is loaded by class name at runtime. Any failure
                            // in loading, in domain creation or in the add is turned into
                            // SamlException code 53.
                            du = (DynamicUser) Class.forName("com.adventnet.servicedesk.cmdb.util.DynamicUserImpl").newInstance();
                            // Runs before the user is added. It swallows its own errors, so a
                            // failed domain insert does not stop the add attempt.
                            createDomainIfNotExists(domainName);
                            du.addDynamicUserDetails(name, ServiceDeskUtil.getInstance().getUserPassword(), domainName);
                            logger.log(Level.INFO, "User successfully created");
                            // getSession() here creates a session if none exists. The success path
                            // below sets the same three attributes again.
                            request.getSession().setAttribute("isUserLoggingIn", "true");
                            request.getSession().setAttribute("LoggedUserId", AuthUtil.getUserId(name,domainName));
                            request.getSession().setAttribute("SDLoginStatus","Authenticated");
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred while creating user");
                            ex.printStackTrace();
                            throw new SamlException("Exception occurred while creating user", 53);
                        }
                    }
                }
                // The user id is read again here on both paths, so a newly created user is found
                // by the same name and domain.
                Long userId = AuthUtil.getUserId(name, domainName);
                // A user who already has an active login is rejected with code 100. Otherwise the
                // user is registered in the concurrent-login map before the session is marked
                // authenticated.
                if(login.isUserAlreadyLogin(request, userId, true)) {
                    logger.log(Level.SEVERE, "User Already Logged in");
                    throw new SamlException("User Already Logged in", 100);
                } else {
                    login.AddUserToConcurrentLoginCheckMap(request, userId, true);
                    request.getSession().setAttribute("SamlUserName", name);
                    request.getSession().setAttribute("SamlDomainName", domainName);
                    // Mark the session as logged in and authenticated
                    request.getSession().setAttribute("isUserLoggingIn", "true");
                    request.getSession().setAttribute("LoggedUserId", userId);
                    request.getSession().setAttribute("SDLoginStatus","Authenticated");
                    return true;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                // Every failure above, including the SamlExceptions thrown on purpose, ends here.
                // It clears "saml", sets login_status to failed, and records the code (100 when
                // the exception is not a SamlException).
                HttpSession session = request.getSession(false);
                session.removeAttribute("saml");
                session.setAttribute("login_status", "failed");
                session.setAttribute("SAML_errorCode", (ex instanceof SamlException) ? ((SamlException) ex).getErrorCode() : 100);
                return false;
            }
        }
    }

    /**
     * Does nothing for a null domain. It looks the domain up by the name as given but stores it in
     * upper case; for example, a missing "corp" is inserted as "CORP". Exceptions are printed and
     * swallowed.
     */
    private void createDomainIfNotExists(String domainName){
        try{
            if(domainName != null) {
                DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(new Column("DomainInfo", "DOMAINNAME"), domainName, 0, false));
                if (domainDO.isEmpty()) {
                     logger.log(Level.INFO,"Domain name "+domainName.toUpperCase()+" is not available. Hence, going to create one.");
                     DataObject domDO = ResourcesUtil.getInstance().constructDataObject();
                     Row domainRow = new Row("DomainInfo");
                     domainRow.set("DOMAINNAME", domainName.toUpperCase());
                            
                     domDO.addRow(domainRow);
                     ResourcesUtil.getInstance().add(domDO);
                     logger.log(Level.INFO,"Created the domain name "+domainName.toUpperCase());
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Selects all columns across AaaUser, AaaLogin, AaaAccount, contact info, SDUser and
     * ADUserProps. The returned DataObject therefore carries the AaaUser and AaaLogin rows that
     * getAccountDetails counts. Returns null if building or running the query throws.
     */
    private DataObject getAccountDOForUpn(String upn ){
        DataObject accountDobj = null ;
        try {
            SelectQuery query = new SelectQueryImpl (Table.getTable("AaaUser") );
            query.addSelectColumn (Column.getColumn(null, "*") );
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"},
                new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"},
                new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"},
                new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"},
                new String[]{"USERID"}, 2));
            query.addJoin(new Join("SDUser", "ADUserProps", new String[]{"USERID"},
                    new String[]{"USERID"}, 2));
            // Only users whose SDUser STATUS is ACTIVE and whose USERPRINCIPALNAME matches the
            // NameID are returned.
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0);
            Criteria primaryCriteria = new Criteria ( Column.getColumn("ADUserProps", "USERPRINCIPALNAME"),
                                                                        upn , 0, false) ;
            query.setCriteria(activeCriteria.and(primaryCriteria));
            // Logs the generated SQL at FINE level.
            logger.log(Level.FINE,"Query for checking the users from the upn address"+RelationalAPI.getInstance().getSelectSQL(query));

            accountDobj = DataAccessUtil.getInstance().get(query);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return accountDobj;
    }

    /**
     * Works like the UPN lookup, but matches the email against either the primary contact email or
     * any requester email ID. This is why the single-user check in getAccountDetails matters when
     * two users share an address.
     */
    private DataObject getAccountDOForEmail(String email){
        DataObject accountDobj = null ;
        try {
            SelectQuery query = new SelectQueryImpl (Table.getTable("AaaUser") );
            query.addSelectColumn (Column.getColumn(null, "*") );
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"},
                new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"},
                new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"},
                new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"},
                new String[]{"CONTACTINFO_ID"}, 2));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"},
                    new String[]{"USERID"}, 2));
            query.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"},
                        new String[]{"USERID"}, 1));
            Criteria primaryCriteria = new Criteria ( Column.getColumn("AaaContactInfo", "EMAILID"),
                                                                        email , 0, false) ;
            Criteria secondaryCriteria = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"),
                                                                        email, 0, false);
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0);
            // The grouping is ACTIVE AND (contact email OR requester email), so an inactive user
            // never matches through either column.
            query.setCriteria(activeCriteria.and(primaryCriteria.or(secondaryCriteria)));
            logger.log(Level.FINE,"Query for checking the users from the email address"+RelationalAPI.getInstance().getSelectSQL(query));
            accountDobj = DataAccessUtil.getInstance().get(query);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return accountDobj;
    }
}
