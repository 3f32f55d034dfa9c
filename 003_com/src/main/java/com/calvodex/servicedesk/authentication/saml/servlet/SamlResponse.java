/*
 * Completes a SAML login by checking that the asserted user has a "System" account in the given
 * domain and marking the session as authenticated. When the account is missing, it creates the
 * user through a configurable DynamicUser implementation, creating the domain row first if needed.
 * This happens only when the build is not the asset build and dynamic user addition is enabled.
 * Every failure is caught inside validateUserAccount and handed to clearSamlLoginStatus, which
 * marks the session login as failed and stores an error code: 52, 53, or 100 for failures that are
 * not SamlException.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.DynamicUser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SamlResponse extends SamlResponseServelt {

    private static Logger logger = Logger.getLogger(SamlResponse.class.getName());

    /**
     * Returns true only after the five session attributes are set. The SamlExceptions thrown
     * inside are caught by the outer catch, so they never leave this method and only decide the
     * stored error code.
     */
    public boolean validateUserAccount(String name, String domainName, HttpServletRequest request) {
        try {
            DataObject accDO = AuthDBUtil.getAccountDO(name, "System", domainName);
            if (!accDO.isEmpty()) {
                // The new-user path below sets the same five attributes, so an existing user and a
                // newly created one leave the session in the same state.
                request.getSession().setAttribute("isUserLoggingIn", "true");
                request.getSession().setAttribute("LoggedUserId", AuthUtil.getUserId(name, domainName));
                request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                request.getSession().setAttribute("SamlUserName", name); //Auditing handling
                request.getSession().setAttribute("SamlDomainName", domainName);
                return true;
            } else {
                logger.log(Level.INFO,"User account is not available. Hence, going to create new user account");
                logger.log(Level.FINE,"username :: "+name+ " :: domain name ::"+domainName);
                // Either condition blocks creation, and the outer catch then records error code
                // 52.
                if (ServiceDeskUtil.getInstance().isAssetBuild() || !ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()) {
                    // In the case of ASSET Build
                    logger.log(Level.INFO,"Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");
                    throw new SamlException("No such user account", 52);
                } else {
                    try {
                        // The implementation class name comes from ServiceDeskUtil configuration
                        // and falls back to the default DynamicUserImpl when none is set.
                        String className = ServiceDeskUtil.getUtilClassName("DYNAMICUSERIMPL", null);
                        if (className == null) {
                            className = "com.adventnet.servicedesk.cmdb.util.DynamicUserImpl";
                        }
                        Class dynUserObject = Class.forName(className);
                        // newInstance needs an accessible no-argument constructor, and the cast
                        // fails if the class is not a DynamicUser; both failures land in the catch
                        // below as code 53.
                        DynamicUser du = (DynamicUser) dynUserObject.newInstance();
                        // Runs before the user is added, so the DomainInfo row exists by then;
                        // errors inside it are only printed and do not stop creation.
                        createDomainIfNotExists(domainName);
                        du.addDynamicUserDetails(name, ServiceDeskUtil.getInstance().getUserPassword(), domainName);
                        logger.log(Level.INFO,"User successfully created");
                        request.getSession().setAttribute("isUserLoggingIn", "true");
                        request.getSession().setAttribute("LoggedUserId", AuthUtil.getUserId(name, domainName));
                        request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                        request.getSession().setAttribute("SamlUserName", name); //Auditing handling
                        request.getSession().setAttribute("SamlDomainName", domainName);
                        return true;
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE,"Exception occurred while creating user");
                        ex.printStackTrace();
                        // Any creation failure becomes code 53, and the original exception is kept
                        // only in the printed stack trace.
                        throw new SamlException("Exception occurred while creating user", 53);
                    }
                }
            }
        } catch (Exception ex) {
            clearSamlLoginStatus(request,ex);
            return false;
        }
        
    }
    /**
     * Uses getSession(false), so no new session is created here. The error code is the
     * SamlException's own code, or 100 for any other exception, and any exception while writing is
     * printed and ignored.
     */
    public void clearSamlLoginStatus(HttpServletRequest request,Exception ex){
           try {
            request.getSession(false).removeAttribute("saml");
            request.getSession(false).setAttribute("login_status", "failed");
            request.getSession(false).setAttribute("SAML_errorCode", (ex instanceof SamlException) ? ((SamlException) ex).getErrorCode() : 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null domain is skipped. A missing domain is stored in upper case, so "corp" is added as
     * "CORP". Lookup or insert errors are printed, not thrown.
     */
    private void createDomainIfNotExists(String domainName) {
        try {
            if (domainName != null) {
                DataObject domainDO = DataAccessUtil.getInstance().get("DomainInfo", new Criteria(new Column("DomainInfo", "DOMAINNAME"), domainName, 0, false));
                if (domainDO.isEmpty()) {
                    logger.log(Level.INFO,"Domain name " + domainName.toUpperCase() + " is not available. Hence, going to create one.");
                    DataObject domDO = ResourcesUtil.getInstance().constructDataObject();
                    Row domainRow = new Row("DomainInfo");
                    domainRow.set("DOMAINNAME", domainName.toUpperCase());
                    domDO.addRow(domainRow);
                    ResourcesUtil.getInstance().add(domDO);
                    logger.log(Level.INFO,"Created the domain name " + domainName.toUpperCase());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
