/*
 * Shows the admin form for resetting another user's password and carries out the reset. When a
 * loginID parameter is present, it is taken as a user ID, mapped to that user's login row, and the
 * login's name and domain are filled into the form. When the reset button was submitted by POST,
 * the login is found by name and domain and access is checked through checkUserAccessPermission.
 * The RSA-encrypted new password is then decrypted, set, recorded in password history, and the
 * user's active sessions are removed. Any request that fails a check goes to "AuthError", and
 * every other path returns to "showResetPwdForm".
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm;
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

public class ResetPasswordAction extends Action {
	
    private static Logger logger = Logger.getLogger(ResetPasswordAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ChangePasswordForm roleForm = (ChangePasswordForm) form;
        // The login name is taken from the form before setLoginName runs below. A reset therefore
        // targets the submitted name, while the domain may be replaced by the stored one.
        String loginName = roleForm.getLoginName();
        logger.log(Level.FINEST,"loginName : {0}", loginName);
        String newPwd = roleForm.getNewPwd();
        logger.log(Level.FINEST,"newPwd : {0}", newPwd == null ? null : "*****");
        String resetPwdButton = roleForm.getResetPwdButton();
        logger.log(Level.FINEST,"resetPwdButton : {0}", resetPwdButton);
        String loginID = request.getParameter("loginID");
        logger.log(Level.INFO,"The loginID passed for editing is {0}", loginID);
        String userName = (String)request.getSession().getAttribute("loginName");
        StringBuffer delBuf = new StringBuffer();
        String strDomainName =null;

        String domain = null;
        String domainName = request.getParameter("domainName");
        logger.log(Level.INFO,"domain name  {0}", domainName);
        // With no domainName parameter, the domain defaults to "-".
        if(domainName == null){
            domain="-";
        }
        else{
            domain=domainName;
        }
        
        // In an MDH setup, a user who is not the organization admin may reset passwords only under
        // an SCP license; otherwise the request goes to AuthError.
        if(resetPwdButton != null && MDHSettings.getInstance().isMDHSetup() && !MDHSettings.getInstance().isOrganizationAdmin()) {
           if(!ServiceDeskUtil.getInstance().isSCPLicense()) {
               return mapping.findForward("AuthError"); 
           }
       }
        
        if(loginID != null){
            // A non-numeric loginID throws NumberFormatException out of execute. Permission is
            // checked against the user ID, and the login ID found by getLoginId replaces the
            // parameter for the database lookups.
            Long userIdForLogin = Long.parseLong(loginID);
            loginID = (getLoginId(userIdForLogin.toString())).toString();
            if(!checkUserAccessPermission(userIdForLogin)){
                return mapping.findForward("AuthError");
            }
            Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),new Long(loginID),QueryConstants.EQUAL);
            String name = null;
            String dName="-";
            // If the lookup throws, a failure message is added and the form gets whichever values
            // were already set: the name may stay null, and the domain stays "-" when its read did
            // not complete.
            try{
                 name = (String)DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit, "NAME");
                 dName = (String)DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit, "DOMAINNAME");
                 logger.log(Level.FINEST,"Login Name is {0}", name);
            }catch(Exception e){
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.nologinname"), true);
                logger.log(Level.SEVERE, "Exception while fetching the login name :",e);
            }
            roleForm.setLoginName(name);
            roleForm.setDomainName(dName);
            domain=dName;
        }
        if(resetPwdButton != null){
            // The reset itself is accepted only by POST; any other method with the reset button
            // set goes to AuthError.
            if(!"POST".equalsIgnoreCase(request.getMethod())){
                return mapping.findForward("AuthError");
            }
            roleForm.getSendPwdMail();
            Object nullObj = "-";
            delBuf.append("User:"+userName+" trying to reset password\n");
            delBuf.append("loginName: "+loginName+"\n");
            ServiceDeskUtil.getInstance().populateErrorLog("Admin",delBuf.toString(),"");
            logger.log(Level.FINE,"Trying to add new Service Level Agreement by "+userName+":::: "+delBuf.toString());
            
            // The login is matched on name and domain together, since a login name alone may
            // repeat across domains.
            Criteria c1 = new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,QueryConstants.EQUAL);
            if(domain != null){
                c1 = c1.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domain,QueryConstants.EQUAL));
            }else{
                c1 = c1.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),nullObj,QueryConstants.EQUAL));
            }
            Long logID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin",c1,"LOGIN_ID");
            Long userId = ServiceDeskUtil.getInstance().getUserIdForLogin(logID);
            logger.log(Level.INFO,"lodID : {0}", logID);
            // Permission is checked again on the resolved login, because the name and domain come
            // from the form and need not match the loginID checked earlier.
            if(userId == null || !checkUserAccessPermission(userId)){
                return mapping.findForward("AuthError");
            }
                    try {
                        // The password arrives RSA-encrypted. If decryption throws, the generic
                        // catch shows the default error message and nothing is changed.
                        newPwd = SecurityUtil.getInstance().decryptDataWithRSA(newPwd);
                        
                AuthUtil.changePasswordForUser(loginName,"AdventNetServiceDesk",null,newPwd,domain);
                RememberMeUtil remMe = new RememberMeUtil();
                // The login row's USER_ID is used for the password history update and for session
                // removal.
                Long userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),logID,QueryConstants.EQUAL), "USER_ID");
                ServiceDeskUtil.getInstance().handleUpdatePasswordHistory(userID);
                // The login name is HTML-encoded before it goes into the success message shown on
                // the page.
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success.intimate"), XSSEncoder.getInstance().encodeHTML(loginName)));
                remMe.removeAllActiveSessions(userID);
                request.setAttribute("closeWindow","true");
            }catch(PasswordException pe){
            	logger.log(Level.SEVERE, "Exception changing the password :",pe);
            	ServiceDeskUtil.addFailureMessage(request, pe.getMessage(), true);
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception changing the password :",e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.defaulterror"), true);
            } 
        }
        return mapping.findForward("showResetPwdForm");
    }
    
    /**
     * Left-joins AaaUser to AaaLogin on USER_ID and returns the first login's LOGIN_ID. If the
     * result holds no AaaLogin table, the user has no login and an exception is thrown.
     */
    private Long getLoginId(String userID) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] userId = {"USER_ID"};
        Join join = new Join("AaaUser", "AaaLogin", userId,userId, Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("AaaLogin","*"));       
        sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL,false));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj.containsTable("AaaLogin")){
            return (Long)dObj.getFirstRow("AaaLogin").get("LOGIN_ID");
        }else{
            throw new Exception("Login is not enabled for the selected user.");
        }
    }
    
    
    /**
     * Needs AaaUser and SDUser rows in userDO. Under an MSP or SCP license with a
     * RequesterAccountMapping row, it adds an "account" object with the account ID, plus a
     * "subaccount" object only under SCP.
     */
    private JSONObject getUserDetailsJSON(DataObject userDO, String loginName) throws Exception
    {
        JSONObject jObj = new JSONObject();
        Row row = userDO.getFirstRow("AaaUser"); 
        Row sdRow = userDO.getFirstRow("SDUser");
        jObj.put("last_name", sdRow.get("LASTNAME"));
        jObj.put("first_name", sdRow.get("FIRSTNAME"));
        jObj.put("middle_name", sdRow.get("MIDDLENAME"));
        jObj.put("login_name", loginName);
        jObj.put("name", row.get("FIRST_NAME"));
        if(ServiceDeskUtil.getInstance().isMSPOrSCP() && userDO.containsTable("RequesterAccountMapping")){
            JSONObject accJson = new JSONObject();
            Row accRow = userDO.getFirstRow("RequesterAccountMapping");
            accJson.put("id",accRow.get("ACCOUNTID"));
            jObj.put("account",accJson);
            if(ServiceDeskUtil.getInstance().isSCPLicense()){
                JSONObject subAccJson = new JSONObject();
                subAccJson.put("id", accRow.get("SUBACCOUNTID"));
                jObj.put("subaccount", subAccJson);
            }
        }
        return jObj;
    }
    
    /**
     * Builds a map with the user ID, email, login name, new password and the AaaUser FIRST_NAME as
     * "fullName". The email is fetched twice: once for the log line and once for the map.
     */
    private HashMap getUserDetailsMap(Long userID, String loginName, String newPwd) throws Exception {
        
        logger.log(Level.INFO,"userID of the person to whom the pwd reset notification is going to be sent to is {0}", userID);
        String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(userID);
        logger.log(Level.FINE,"emailID of the person to whom the pwd reset notification is going to be sent to is {0}", toAddress);
        String email = ServiceDeskUtil.getInstance().getUserEMailID(userID);
        Criteria c = new Criteria(Column.getColumn("AaaUser","USER_ID"), userID, QueryConstants.EQUAL);
        String fullName = (String) DBUtilities.getInstance().getResultObject("AaaUser",c,"FIRST_NAME");
        HashMap ht=new HashMap();
        ht.put("userID",userID);
        ht.put("email",email);
        ht.put("userName",loginName);
        ht.put("userPwd",newPwd);
        ht.put("fullName",fullName);
        return ht;
    }
    
    /**
     * Rules are tried in order, and the first that matches decides, except that the self-reset
     * check always wins. Organization admin, or SDAdmin under SCP, returns true only in an MDH
     * setup; outside it, evaluation falls through to the MSP and non-MDH rules. An MSP account
     * admin may reset anyone who lacks SDAdmin. An MSP site admin may reset anyone who lacks both
     * SDAdmin and SDAccountAdmin. Outside MDH, an SDAdmin may reset anyone, and a site admin only
     * requesters in one of the sites they administer.
     */
    public boolean checkUserAccessPermission(Long userId) throws Exception {
        boolean isAllowed = false;
        
        // The logged-in user may not reset his own password here.
        if(userId.equals(ServiceDeskUtil.getInstance().getUserId())) {
            return false;
        }
        
        if(MDHSettings.getInstance().isOrganizationAdmin() || (ServiceDeskUtil.getInstance().isSCPLicense() && ServiceDeskUtil.getInstance().getRolesForUser().contains("SDAdmin"))) {
            if(MDHSettings.getInstance().isMDHSetup()) {
                return true;
            }
        }
        if(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            isAllowed = true;
        } else if(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin", userId)) {
            isAllowed = true;
        } else if(!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            isAllowed = true;
        } else if(!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            Map userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "admin");
            // For example, a site admin over sites 3 and 5 may reset a requester in site 5 but not
            // one in site 7. reqSiteId is boxed to Long, so containsKey matches only if the map's
            // keys are Long values.
            long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
            if(userSites.containsKey(reqSiteId)) {
                isAllowed = true;
            }
        }
        return isAllowed;
    }

    /**
     * In an ESM directory, only the default help desk's outgoing mail is checked; otherwise the
     * general outgoing mail setting is used.
     */
    private boolean isOutGoingMailConfiguredForSCPResetPassword() throws Exception{
        if(MDHThreadLocal.isESMDirectory()) {
            return ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured();
        } else {
            return ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
        }
    }
}
