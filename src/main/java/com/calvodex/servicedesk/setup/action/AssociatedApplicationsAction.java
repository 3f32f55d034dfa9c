/*
 * Handles the associated-applications admin actions, choosing a branch by the form's operation
 * value. With no operation it forwards to the settings page. The edit and showhidemenu branches
 * require the SDAdmin role and write a hand-built JSON-like reply. getJumptoUrl writes jump links
 * for four products, and any other operation is forwarded to the DesktopCentral server settings or
 * the other-applications handler. Branches that write the response close the writer and return
 * null so that Struts does no forward, and an exception that escapes a branch is logged before
 * falling through to the settings page.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.OtherMEApplicationsUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class AssociatedApplicationsAction extends Action {

    private static Logger logger = Logger.getLogger(AssociatedApplicationsAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm) form;
        String applicationName = settingsForm.getApplicationName();
        String operation = settingsForm.getOperation();
        try {
            // The tab name is set before branching, so it is also present on forwards to the
            // settings page.
            request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
            if (operation == null) {
                return mapping.findForward("showAssociatedApplicationsPage");
            }
            else if (operation != null && operation.equals("edit")) {
                // Users without SDAdmin get the AuthError forward before anything is written to
                // the response.
                if(!request.isUserInRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                // Returning the details configured for the selected application
                PrintWriter out = response.getWriter();
                response.setContentType("text/html");
                try {
                    JSONObject appJSON = new JSONObject();
                    HashMap productDetailsMap = ApplicationsUtil.getInstance().getProductDetails();
                    appJSON.put("appname", applicationName);
                    // An application name missing from the product details map prints nothing, so
                    // the client receives an empty body rather than a failure reply.
                    if (productDetailsMap.containsKey(applicationName)) {
                        Properties prodProps = (Properties) productDetailsMap.get(applicationName);
                        appJSON.put("server", prodProps.getProperty("SERVER"));
                        appJSON.put("port", prodProps.getProperty("PORT"));
                        // A null or empty stored protocol falls back to http, so the reply always
                        // carries a protocol.
                        if(prodProps.getProperty("PROTOCOL")!=null && !(prodProps.getProperty("PROTOCOL").equals(""))){
                        	appJSON.put("protocol", prodProps.getProperty("PROTOCOL"));
                        }
                        else{
                        	appJSON.put("protocol", "http");
                        }
                        
                        // contains is used rather than equals, so any stored name that includes
                        // the substring gets the extra plugin flags.
                        if (applicationName.contains("ADSelfService")) {
                            Boolean isShowADSSP_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_TECH");
                            Boolean isShowADSSP_REQMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ");
                            appJSON.put("ADSSP_TECH_PLUGIN", isShowADSSP_TECHMenu);
                            appJSON.put("ADSSP_REQ_PLUGIN", isShowADSSP_REQMenu);
                        }
                        if (applicationName.contains("DesktopCentral")) {
                            Boolean isShowDCMenu = ApplicationsUtil.getInstance().isAssAppEnabled("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
                            Boolean isShowDCMDMMenu = ApplicationsUtil.getInstance().isAssAppEnabled("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE");
                            appJSON.put("DC_PLUGIN", isShowDCMenu);
                            appJSON.put("MDM_PLUGIN", isShowDCMDMMenu);
                            // The API key is returned only for DesktopCentral entries, together
                            // with its two menu flags.
                            appJSON.put("DC_API_KEY", prodProps.getProperty("APIKEY"));
                        }
                        // The JSON object is embedded as a quoted string inside the outer reply,
                        // so the client must parse it a second time.
                        out.print("{status:'success', appJSON:'"+appJSON+"'}");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("{status:'failure',appname:'" + applicationName + "'}");
                }
                out.close();
                return null;
            }
            else if(operation != null && operation.equals("getJumptoUrl")){
            	PrintWriter out = response.getWriter();
                response.setContentType("text/html");
                try{
                	JSONObject urlJSON = new JSONObject();
                	urlJSON = OtherMEApplicationsUtil.getInstance().getJumpToUrl(request, response);
                	// If the returned object lacks any of these four keys, org.json's get throws,
                	// and the catch below sends the failure reply.
                	String admpUrl = urlJSON.get("ADManager").toString();
                	String adsspUrl = urlJSON.get("ADSelfService").toString();
                	String opmanagerUrl = urlJSON.get("OpManager").toString();
                	String dcUrl = urlJSON.get("DesktopCentral").toString();
                	boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
                	// The API key is validated whether or not DesktopCentral is integrated.
                	String isAPIValid = DCUtil.getInstance().requestValidateAPIKey();
                	// When integrated but the connection test fails, the DesktopCentral link is
                	// replaced by a dialog call.
                	if(isDCIntegrated){
                		boolean isDCValid = DCUtil.getInstance().testDCConnection();
                		if(!isDCValid){
                			dcUrl = "javascript:showDCDialog()";
                		}
                	}
                	// This check runs last, so an API check returning "false" overrides both the
                	// normal URL and the connection dialog. For example, a failed connection plus
                	// a "false" API result ends with showDCAPIDialog.
                	if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
                		dcUrl = "javascript:showDCAPIDialog()";
                	}
                	out.print("{ADManager:'"+ admpUrl +"',ADSelfService:'"+ adsspUrl +"',OpManager:'"+ opmanagerUrl +"',DesktopCentral:'"+ dcUrl +"'}");
                }catch (Exception e) {
                    e.printStackTrace();
                    out.print("{status:'failure'}");
                }
                out.close();
            	return null;
            }
            else if (operation != null && operation.equals("showhidemenu")) {
                if(!request.isUserInRole("SDAdmin")) {
                    return mapping.findForward("AuthError");
                }
                // Defaults describe the ADSelfService requester plugin with its help layer. The
                // selectedMenu checks below replace only the fields that differ.
                String plugin = "ADSSP_PLUGIN_REQ";
                String appName = "ADSELFSERVICE";
                String showHideMenuFor = appName;
                String appURL = "javascript:showADSSPHelpLayer()";
                String targetVal = "";
                String toShow = "helplayer";
                boolean isADSSPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("ADSelfService Plus");
                boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
                // A missing selectedMenu parameter makes the equals calls throw, and the outer
                // catch then returns the settings page.
                String selectedMenu = request.getParameter("selectedMenu");
                String isMenuSelected = request.getParameter("isMenuSelected");
                if (selectedMenu.equals("showADSSP_TECHMenu")) {
                    plugin = "ADSSP_PLUGIN_TECH";
                }
                if (selectedMenu.equals("showDCMenu")) {
                    appName = "DESKTOPCENTRAL";
                    plugin = "DC_PLUGIN_MODE";
                    showHideMenuFor = "DESKTOPCENTRAL";
                }
                // For the MDM menu the plugin belongs to DESKTOPCENTRAL, but the reply labels it
                // MDM so that the client can tell the two DC menus apart.
                if (selectedMenu.equals("showDCMDMMenu")) {
                    appName = "DESKTOPCENTRAL";
                    plugin = "DC_MDM_PLUGIN_MODE";
                    showHideMenuFor = "MDM";
                }
                
                // The menu setting is saved before the URL and display values are worked out, so
                // it is stored even when the product is not integrated.
                ApplicationsUtil.getInstance().showHideMenu(appName, plugin, isMenuSelected);
                // Only the ADSelfService technician menu with an integrated product gets a real
                // URL opened in a new window. Every other case keeps the help-layer script.
                if (selectedMenu.equals("showADSSP_TECHMenu") && isADSSPIntegrated) {
                	appURL = ApplicationsUtil.getInstance().getAssAppUrl("ADSelfService Plus");
            		targetVal = "_blank";
            	}
                // Either DesktopCentral menu switches to a dropdown only when DC is integrated.
                if(selectedMenu.equals("showDCMenu") && isDCIntegrated){
    	            toShow = "dropdown";
    	        }
                if(selectedMenu.equals("showDCMDMMenu") && isDCIntegrated){
    	            toShow = "dropdown";
    	        }
                PrintWriter out = response.getWriter();
                response.setContentType("text/html");
                // isMenuSelected comes straight from the request, and it is HTML-encoded before
                // being echoed. The other values are set by this method.
                out.print("{status:'success',appname:'" + showHideMenuFor + "',showMenu:'" + IAMEncoder.encodeHTML(isMenuSelected) + "',appURL:'"+appURL+"',targetVal:'"+targetVal+"',toShow:'"+toShow+"'}");
                out.close();
                return null;
            } else {
                // Unrecognised operations reach here. Only the exact name DesktopCentral goes to
                // the DC server settings, and everything else, including a null name, goes to the
                // other-applications handler.
                RequestDispatcher dispatcher = request.getRequestDispatcher("/OtherMEApplications.do");
                if (applicationName != null && applicationName.equals("DesktopCentral")) {
                    dispatcher = request.getRequestDispatcher("/DCServerSettings.do");
                }
                dispatcher.forward(request, response);
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in AssociatedApplications settings : " + e.getMessage());
            e.printStackTrace();
        }
        return mapping.findForward("showAssociatedApplicationsPage");
    }
}
