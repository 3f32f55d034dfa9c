/*
 * Answers an AJAX request for the menus of the mobile device manager by writing JSON straight to
 * the response. It always returns null, so Struts performs no forward. Only an actionToCall of
 * "fetchMDMMenus" (any case) produces output; any other value writes nothing. fetchMDMMenus checks
 * four things in turn: server reachable, key valid, build compatible and matching protocols. The
 * first check that fails writes a localized failure message through setFailureMsg and stops. When
 * all pass, it asks MDMPMenuHandler for menus from the manager and falls back to a locally built
 * menu set.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MDMMenuAction  extends Action {

    private static final Logger LOGGER = Logger.getLogger(MDMMenuAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String actionToCall = request.getParameter("actionToCall");
        // The encoding is set before fetchMDMMenus calls getWriter, which is required for
        // localized messages to be written as UTF-8.
        response.setCharacterEncoding("UTF-8");
        if(actionToCall.equalsIgnoreCase("fetchMDMMenus")){
            fetchMDMMenus(request,response);
        }
        return null;
    }

    private ActionForward fetchMDMMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        PrintWriter out = response.getWriter();
        JSONObject result = new JSONObject();
        int apiType = 0;
        String mdmIdentifier = "menus";
        boolean isMDMServerRunning = MDMSDPUtil.getInstance().isMDMServerRunning();
        boolean isMDMKeyValid = MDMSDPUtil.getInstance().isMDMKeyValid();
        if(!isMDMServerRunning){
            // The message is formatted with the admin page path so the user can reach the
            // integration settings.
            this.setFailureMsg(result, bnd.getString("mdm.mdmp_connection_error_desc",new Object[]{"/app#/admin/mobiledevicemanagerplus"}),out, response);
            return null;
        }
        if(!isMDMKeyValid){
            this.setFailureMsg(result, bnd.getString("mdm.api_invalid"),out, response);
            return null;
        }
        boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
        String mdmpCompatibleBuildNo = MDMSDPUtil.getInstance().getMDMPCompatibleBuildNo();
        if(!isMDMPBuildCompatible)
        {
            // The failure text includes the required build number fetched on the line above.
            this.setFailureMsg(result, bnd.getString("mdm.check_mdmp_compatible_failure_msg",new Object[]{mdmpCompatibleBuildNo}),out, response);
            return null;
        }
        boolean isMDMProtocolMatch = true;
        HashMap prodMap = ApplicationsUtil.getInstance().getProductDetails();
        Properties prodProps = (Properties)prodMap.get("Mobile Device Manager Plus");
        String mdmpProtocol = (String)prodProps.get("PROTOCOL");
        String sdpProtocol = request.getScheme();
        // MDMSDPUtil compares the manager's configured protocol with this request's scheme and
        // returns flags named like those set by the iframe action.
        JSONObject protocolStatus = MDMSDPUtil.getInstance().getMDMPSDPProtocolStatus(mdmpProtocol,sdpProtocol);
        if(protocolStatus.optBoolean("isProtocolMismatch",false)){
            isMDMProtocolMatch = false;
            new JSONObject();
            if(protocolStatus.optBoolean("isMDMPHTTPS")){
                this.setFailureMsg(result, bnd.getString("mdm.protocol_mismatch_mdmp_ssl",new Object[]{"https://docs.example/introduction/install-pfx.html"}),out, response);
                return null;
            }else if(protocolStatus.optBoolean("isSDPHTTPS")){
                this.setFailureMsg(result, bnd.getString("mdm.protocol_mismatch_sdp_ssl"),out, response);
                return null;
            }
        }
        if(isMDMServerRunning && isMDMKeyValid && isMDMPBuildCompatible && isMDMProtocolMatch){
            JSONObject response_status = new JSONObject();
            response_status.put("status","success");
            JSONObject responseJSON = MDMPMenuHandler.getInstance().getMenusFromMDM(request);
            boolean isError = responseJSON.optBoolean("error", false);
            // When the manager reports an error, a link to the manager's own page is built from
            // its base URL plus the parameters added by setMDMPURLParams. It is appended to the
            // "unable to load" text so the user can open the page directly.
            if(isError){
                String mdmUrl = MDMSDPUtil.getInstance().getMDMUrl();
                StringBuffer mdmPageUrl = new StringBuffer(mdmUrl);
                MDMPMenuHandler.getInstance().setMDMPURLParams(request,response,mdmPageUrl);
                this.setFailureMsg(result, bnd.getString("sdp.admin.dcconfig.unablttoload")+"<a href="+mdmPageUrl+" target='_blank'>"+bnd.getString("sdp.common.clickhere")+"</a>",out, response);
            }else if(responseJSON.has("items")){
                result.put("response_status", response_status);
                result.put("items", responseJSON.optJSONArray("items"));
            } else{
                // With no error and no "items", the local menu JSON is used instead. Its "items"
                // is read with getJSONArray, so a missing key there throws.
                JSONObject mdmSDPMenus = MDMPMenuHandler.getInstance().getMDMPMenuJson(request);//backup
                result.put("response_status", response_status);
                result.put("items", mdmSDPMenus.getJSONArray("items"));
            }
        }
        out.print(result);
        return null;
    }
    /**
     * Writes a result of the form {"response_status":{"status":"failure","messages":...}} and
     * closes the writer. Callers must therefore write nothing more afterwards, which is why each
     * check above returns immediately.
     */
    private void setFailureMsg(JSONObject result,String failureMsg,PrintWriter out,HttpServletResponse response) throws Exception{
        JSONObject response_status = new JSONObject();
        response_status.put("status","failure");
        response_status.put("messages",failureMsg);
        result.put("response_status", response_status);
        out.print(result);
        out.close();
    }
}
