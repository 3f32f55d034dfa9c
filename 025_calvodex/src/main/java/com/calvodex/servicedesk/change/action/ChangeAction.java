/*
 * Handles a web request to open or act on an approval for a change record, either for a logged-in
 * user from the session or for a visitor carrying a KEY parameter that resolves to an approval
 * context. execute works out the user, change, approval and stage from that context or from
 * request parameters, checks that the approval is not deleted, and may redirect to a change page
 * before any processing. It then either forwards to the take-action view after a permission check
 * or to the change list. Failures are turned into an "ErrorMsg" request attribute and an
 * "AuthError" forward. The thread-wide skip-validation flag set for take-action is reset on every
 * exit.
 */
package com.calvodex.servicedesk.change.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeAction {

    private static Logger logger = Logger.getLogger(ChangeAction.class.getName());

    /**
     * Returns a redirect, "takeAction", "ChangeList" or "AuthError", and on those paths fills
     * request attributes that the target view reads.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        // When the change module is disabled, no other checks run.
        if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
            request.setAttribute("module", "");
            return mapping.findForward("AuthError");
        }
        String mode = null;
        String changeId = null;
        Long chgIdL = null;
        Long userID = (Long) request.getSession().getAttribute("userID");
        String nonLoginKey=null;
        AccessTheChange cmAcc = AccessTheChange.getInstance();
        // Only requests without a session user need a key; this exception is thrown before the try
        // block, so it leaves the method instead of becoming an "AuthError" forward.
        if(userID==null)
        {
            nonLoginKey = request.getParameter("KEY");
            if(nonLoginKey==null || nonLoginKey.isEmpty())
            {
                throw new Exception("Non Login Request: Key is null");
            }
        }
        try {
            mode = request.getParameter("mode");
            HashMap<String,Object> keyCtx = null;
            // With a key, the approval context supplies the user, change id and approval id, and
            // any CHANGEID parameter in the request is ignored.
            if(nonLoginKey!=null && !nonLoginKey.isEmpty())
            {
                keyCtx = CMQueryUtil.getInstance().getApprovalContextFromKey(nonLoginKey);
                if(keyCtx==null)
                {
                    request.setAttribute("module", "Change");
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.url.parameter.parsing.error"));
                    return mapping.findForward("AuthError");
                }
                userID = (Long) keyCtx.get("USERID");
                changeId =  keyCtx.get("CHANGEID").toString();
                chgIdL = (Long) keyCtx.get("CHANGEID");
            }
            else{
                changeId = request.getParameter("CHANGEID");
            }
            try {
                // chgIdL is already set when the change id came from the key context, so parsing
                // happens only for the request parameter, for example "1200" becomes 1200L.
                if (changeId != null && chgIdL== null) {
                    chgIdL = Long.valueOf(changeId);
                }

            } catch (NumberFormatException e) {
                // Error code 50000 is mapped to the invalid-change-id message in the catch block
                // below.
                ServiceDeskException sde = new ServiceDeskException("Exception while trying to parse changeId to long. Invalid changeId : " + changeId);
                sde.setErrorCode(50000);
                throw sde;
            }
                try{
                String urlRedirect =null;
                // A null approval id passes isValidApproval and so does not block the request.
                String approvalId = keyCtx!=null?keyCtx.get("APPROVALID").toString():request.getParameter("approval_id");
                if(!isValidApproval(approvalId)){
                    request.setAttribute("ErrorMsg", bnd.getString("api.mla.not.authorized.take.action"));
                    return mapping.findForward("AuthError");
                }


                // Entered when there is no key, or when the global RequiresLogin setting for
                // ApprovalAction is true; a key with that setting off skips the redirect and goes
                // on to processing.
                if(nonLoginKey==null||nonLoginKey.equals("")|| Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))){

                    //redirect to print page of change module
                    if(nonLoginKey!=null&&!nonLoginKey.equals("")){
                        // With a key, the print page redirect is built only when the same setting
                        // reads true.
                        if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))){
                            String approvalLevelId = keyCtx!=null?keyCtx.get("APPROVAL_LEVEL_ID").toString():request.getParameter("approval_level_id");
                            // Example: change 1200, level 5 and approval 9 give
                            // "../ui/print?entity_id=1200&module=change&externalframe=true&approvals_level=5&approval=9".
                            urlRedirect = "../ui/print?entity_id="+changeId+"&module=change&externalframe=true&approvals_level="+approvalLevelId+"&approval="+approvalId;
                        }
                    }else{
                        // Logged-in users without a key are always sent to the change detail page,
                        // so they never reach the take-action forward.
                        urlRedirect="/ui/changes?entity_id="+changeId+"&mode=detail";
                    }
                    ActionForward fwd = new ActionForward(urlRedirect);
                    fwd.setRedirect(true);
                    return fwd;
                }
            }
            catch(Exception ex){
                // Any exception in this block, including one from the approval lookup, is logged
                // and the request continues to the processing below.
                logger.log(Level.INFO, "Exception occurs while redirecting non login url to Authenticated servlet ## {0}", ex);
            }
            // The map is only written to the log here.
            HashMap keyVals = populateToHashMap(request, bnd);
            logger.log(Level.FINE, "For change id "+ changeId +"  the user id : " + userID + " doing operation (mode ) " + mode+" with the values Passed" +keyVals);

            // The flag is set only on this path, and the finally block resets it on every exit
            // from the try.
            if (mode.equals("takeAction") && changeId != null) {
                MDHThreadLocal.setUserSkipValidation(true);
                String stageId = keyCtx!=null?keyCtx.get("STAGEID").toString():request.getParameter("stageId");

                // A missing thread user is accepted only when a real key is present; the literal
                // text "null" counts as no key.
                if(ServiceDeskUtil.getInstance().getUserId() == null) {
                    if( nonLoginKey==null || "null".equals(nonLoginKey))
                        throw new RuntimeException("Key not matched with userid");
                }
                // stageId must be numeric; a parse failure is not a ServiceDeskException, so it
                // gets the generic server error message.
                boolean isAuthorized = AccessTheChange.getInstance().checkApprovalViewPermission(Long.parseLong(changeId), userID, Long.parseLong(stageId), nonLoginKey);
                if (!isAuthorized) {
                    ServiceDeskException sde = new ServiceDeskException();
                    sde.setErrorCode(50009);
                    throw sde;
                }
                // Key-based requests have no session data, so the view gets the user, change,
                // portal and approval details as request attributes.
                if(keyCtx!=null){
                    request.setAttribute("USERID",userID.toString());
                    request.setAttribute("CHANGEID",changeId);
                    request.setAttribute("PORTALID",keyCtx.get("PORTALID").toString());
                    request.setAttribute("approval_id", keyCtx.get("APPROVALID").toString());
                    request.setAttribute("approval_level_id", keyCtx.get("APPROVAL_LEVEL_ID").toString());
                    request.setAttribute("approval_level_name", keyCtx.get("APPROVAL_LEVEL_NAME")!=null?keyCtx.get("APPROVAL_LEVEL_NAME").toString():"");
                }
                // Attribute is set only when the role map is non-null.
                HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                if (roleVsUsers != null) {
                    request.setAttribute("ROLEVSUSERS", roleVsUsers);
                }
                logger.log(Level.FINE, "Roles  " + changeId + ":: " + roleVsUsers);
                // Sets a cookie for this change so that inline images can be loaded without a
                // login.
                InlineImageUtil.setCookieForNonLoginImageAccess(response, "Change", chgIdL);
                return mapping.findForward("takeAction");
            }

            // Reached for any mode other than takeAction, or when no change id is known.
            return mapping.findForward("ChangeList");

        } catch (Exception e) {
            request.setAttribute("module", "Change");
            String msg = e.getMessage();
            e.printStackTrace();

            // The exact class is compared, so subclasses of ServiceDeskException fall into the
            // generic branch below.
            if (e.getClass().equals(ServiceDeskException.class)) {
                logger.log(Level.WARNING,"{0} :: Exception: Change ID {1} operation :{2} by user {3}",new Object[]{msg,changeId,mode,userID});
                int errCode = ((ServiceDeskException) e).getErrorCode();
                if (errCode == 50000) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.invalidchangeid.error"));
                } else if (errCode == 50001) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.changedetails.comments.emptyalert"));
                } else if (errCode == 50008) {
                    ResultObject rObj = ((ServiceDeskException) e).getResultObj();
                    // For code 50008 the exception's result object must carry a "roleVsUsers"
                    // string, which fills the message placeholder.
                    String[] params = new String[]{(String) rObj.getAttribute("roleVsUsers")};
                    SDResourceBundle sBnd = new SDResourceBundle(request);
                    String ErrorMessage = sBnd.getString("sdp.change.role.cannot.assign", params);
                    request.setAttribute("DisplayErrorMsg", ErrorMessage);
                    request.setAttribute("ErrorMsg", ErrorMessage);
                } else if (errCode == 50009) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.error.accessdenied"));
                }else if (errCode == 50013) {
                    request.setAttribute("ErrorMsg", bnd.getString("change.invalidid.portal.error"));
                }
                 else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                }
            } else {
                logger.log(Level.SEVERE, " Exception: Change ID {0} operation :{1} by user {2} message: {3}",new Object[]{changeId,mode,userID,e});
                // Any message containing "ECODE" is treated as a missing stage permission.
                if (msg != null && msg.indexOf("ECODE") != -1) {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.change.stage.nopermission.foroperation"));
                } else if ("Key not matched with userid".equals(msg)) {
                    request.setAttribute("ErrorMsg","Key not matched with userid");
                }
                else {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
                }
            }
            // Every caught exception ends here after choosing its message.
            return mapping.findForward("AuthError");
        }
        finally{
            // Runs on early returns as well, so the flag cannot leak to the next use of the
            // thread.
            MDHThreadLocal.setUserSkipValidation(false);
        }
    }

    /**
     * Returns false only when a matching ApprovalDetails row exists and is marked deleted; a null
     * id or no matching row returns true.
     */
    public boolean isValidApproval(String approvalId) throws Exception{

        if (approvalId != null) {
            // Selects the id and the deleted flag of the rows whose APPROVALID matches the given
            // id.
            SelectQuery approvalQuery = new SelectQueryImpl(new Table("ApprovalDetails"));
            Column col0 = Column.getColumn("ApprovalDetails", "APPROVALID");
            approvalQuery.addSelectColumn(col0);
            approvalQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "ISDELETED"));
            Column col3 = Column.getColumn("ApprovalDetails", "APPROVALID");
            Criteria crit1 = new Criteria(col3, approvalId, 0);
            approvalQuery.setCriteria(crit1);
            DataObject approvalDO = DataAccessUtil.getInstance().get(approvalQuery);
            // Only the first row is checked, so any further matching rows are ignored.
            if (approvalDO.containsTable("ApprovalDetails")) {
                if (approvalDO.getFirstRow("ApprovalDetails").getBoolean("ISDELETED")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies request parameters into a map: most keys get their first value, and the listed
     * attachment, service and asset keys get arrays.
     */
    private HashMap populateToHashMap(HttpServletRequest request, ResourceBundle bnd) {
        HashMap hm = new HashMap();

        Enumeration<String> en = request.getParameterNames();
        while (en.hasMoreElements()) {

            String key = en.nextElement();
            // These eight keys can have several values and are handled in the else branch.
            if (!key.equals("SERVICEID") && !key.equals("ASSETID") && !key.equals("attach") && !key.equals("attSize") && !key.equals("att_desc") && !key.equals("toBeDeleted") && !key.equals("INLINEIMAGES") && !key.equals("attId")) {

                if (key.equals("STATUSCOMMENTS")) {
                    String val = request.getParameter(key);
                    // Blank or whitespace-only comments are stored as null, so the map holds null
                    // rather than "   ".
                    if (val == null || val.trim().equals("")) {
                        hm.put(key, null);
                    } else {
                        hm.put(key, val);
                    }
                } else {
                    hm.put(key, request.getParameter(key));
                }
            } else {
                if (key.equals("ASSETID")) {
                    if (request.getParameter(key) != null && !request.getParameter(key).isEmpty()) {
                        // A single comma-separated value is split, for example "4,7" becomes
                        // {"4","7"}; an empty value leaves the key out.
                        hm.put(key, request.getParameter(key).split(","));
                    }
                } else {
                    // Keeps every value of the multi-valued keys, not just the first.
                    hm.put(key, request.getParameterValues(key));
                }
            }
        }
        return hm;
    }
}
