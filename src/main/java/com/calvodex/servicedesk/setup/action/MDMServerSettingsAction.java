/*
 * Answers three MDM integration queries with small JSON replies, chosen by the form's operation
 * value compared without case. Requests are refused with AuthError unless the Assets module is
 * enabled. Each matched operation asks MDMSDPUtil for one value and writes a one-key JSON object
 * to the response. It then returns null, so Struts does no further forwarding. A null or unmatched
 * operation, or any exception, reaches the forward named "null"; exceptions also log and add a
 * localized failure message.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MDMServerSettingsAction extends Action {
    private static Logger logger = Logger.getLogger(MDMServerSettingsAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    	if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
    		return mapping.findForward("AuthError");
    	}
    	SDResourceBundle bnd = new SDResourceBundle(request);
        try {
             // This attribute only matters on the forward path, because the JSON branches write
             // the response directly.
             request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
            AssociatedApplicationsForm settingsForm= (AssociatedApplicationsForm) form;
            String operation = settingsForm.getOperation();
            if(operation!=null && operation.equalsIgnoreCase("checkifDCMDMPSame")){
            	boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
            	response.setContentType("application/json");
    		    PrintWriter out = response.getWriter(); 
    		    JSONObject result = new JSONObject();
    		    // This gives a body such as {"is_mdmp_dc_same":true}.
    		    result.put("is_mdmp_dc_same", isDCMDMPSame);
    		    out.print(result);
    		    out.close();
    		    // Returning null tells Struts that the response is already complete.
    		    return null;
            }
            if(operation!=null && operation.equalsIgnoreCase("getMDMCompatibleBuild")){
            	String compatibleBuildNo = MDMSDPUtil.getInstance().getMDMPCompatibleBuildNo();
            	response.setContentType("application/json");
    		    PrintWriter out = response.getWriter(); 
    		    JSONObject result = new JSONObject();
    		    // The build number is sent as whatever string MDMSDPUtil returns, under the key
    		    // min_mdm_compat_build.
    		    result.put("min_mdm_compat_build", compatibleBuildNo);
    		    out.print(result);
    		    out.close();
    		    return null;
            }
            if(operation!=null && operation.equalsIgnoreCase("checkMDMBuildCompatability")){
            	boolean idMDMBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
            	response.setContentType("application/json");
    		    PrintWriter out = response.getWriter(); 
    		    JSONObject result = new JSONObject();
    		    // The boolean is mapped to a status string: true gives {"status":"Success"} and
    		    // false gives {"status":"Failure"}.
    		    if(idMDMBuildCompatible){
    		    	 result.put("status", "Success");
    		    }else{
    		    	 result.put("status", "Failure");
    		    }
    		    out.print(result);
    		    out.close();
    		    return null;
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in MDM Server settings : " + e.getMessage(),e);
            // The failure message is added to the request, so it is shown only when the request
            // goes on to the forward below.
            ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.mdmserverSettingsAction.failure"), true);
        }
        // The forward name is the literal string "null". It is reached when no operation matches
        // or an exception was caught.
        return mapping.findForward("null");
    }
       
    
}
