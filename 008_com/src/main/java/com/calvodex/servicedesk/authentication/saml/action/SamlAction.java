/*
 * Serves the admin endpoints for SAML single sign-on settings. A Struts action checks the caller's
 * role, then dispatches on the HTTP verb and the "method" request parameter. The work is handed to
 * the SDPSamlUtil singleton, and the result goes back as JSON or plain text through writeResponse.
 * POST calls change state: adding an identity provider, generating the service-provider
 * certificate, switching SAML on or off, and hiding the login form. GET calls read: they download
 * the certificate, fetch the settings or fetch the change history. Each branch writes its own
 * body, and execute returns null on every path that completes, so Struts forwards nowhere.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Manage method related actions for Saml Authentication Integration
 *
 */
public class SamlAction extends Action {

	
    private static Logger logger = Logger.getLogger(SamlAction.class.getName());
   
    /**
     * Module key handed to getHistoryForModule by the getHistory call.
     */
    private static final String SAMLENTITY = "saml_auth";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "SamlAction invoked");
		SDResourceBundle bnd = new SDResourceBundle(request);
        String requestMethod = request.getMethod();
        // The role check runs before any dispatch, so no branch below is reachable without
        // SDOrgAdmin; the caller gets a 403 and nothing else runs.
        if(!request.isUserInRole("SDOrgAdmin")) {
        	response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
            return null;
        }
        // Reused by the setSamlStatus branch and both unsupported-method fallbacks; the other
        // branches build their own JSON objects.
        JSONObject status=null;
        if("POST".equalsIgnoreCase(requestMethod)) {
            if ("addIDP".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - addIdPDetails");
                JSONObject idp = new JSONObject();
                try {
                    // On success nothing is written here; only the failure path below writes a
                    // JSON body.
                    SDPSamlUtil.getInstance().addIdP(request,response);
                } catch(Exception ex) {
                    idp.put("status", "failure");
                    // A ServiceDeskException message is shown to the client as it is; any other
                    // exception is replaced by a generic localized text plus a pointer to the
                    // logs.
                    if(ex instanceof ServiceDeskException) {
                        idp.put("message", ex.getMessage());
                    } else {
                        idp.put("message", bnd.getString("saml.idp.update.failure") + ". " + bnd.getString("common.referlogs"));
                    }
                    ex.printStackTrace();
                    logger.log(Level.SEVERE,"Exception in addIDPDetails() method while trying to add/update idp");
                    writeResponse(response, idp);
                }
            } else if ("generateCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SAMLAction - generateCertificate");
                JSONObject certi = new JSONObject();
                // The existence check answers with a string that is parsed as a boolean: only
                // "true", in any case, counts as an existing certificate, and null or any other
                // text counts as none. A second certificate is refused.
                if ( Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null))){
                	certi.put("status", "failure");
    				certi.put("message", bnd.getString("saml.certificate.duplicate"));
                } else {
                	try {
                    	SDPSamlUtil.getInstance().generateCertificate();
                    	certi.put("status", "success");
                        certi.put("message", bnd.getString("saml.certificate.success"));
                        // The new service-provider properties are returned with the success
                        // message.
                        certi.put("samlsp", SDPSamlUtil.getInstance().getSPProperties(bnd));
    				} catch (Exception e) {
    					if(e instanceof ServiceDeskException) {
    						certi.put("message", e.getMessage());
    					} else {
    						certi.put("message", bnd.getString("saml.certificate.failure") + ". " + bnd.getString("common.referlogs"));
    					}
    					certi.put("status", "failure");
    				}
                }
				writeResponse(response,certi);
            } else if ("setSamlStatus".equals(request.getParameter("method"))) {
            	logger.log(Level.INFO, "Inside SamlAction - setSamlStatus");
            	String toEnable = request.getParameter("status");
            	// Only the exact text "enable" switches SAML on; "Enable", any other value or a
            	// missing parameter all take the disable branch.
            	boolean enableSaml = "enable".equals(toEnable)?true:false;
            	status = new JSONObject();
            	if(enableSaml) {
            		SDPSamlUtil.getInstance().enableSaml(request,status);
            		// Info or warning messages are attached only when there is at least one, so
            		// the key is absent otherwise.
            		JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
            		if (infoMessages.length() > 0) {
						status.put("infoMessages", infoMessages);
					}
            	}else {
		            SDPSamlUtil.getInstance().disableSaml(bnd,status);
            	}
				writeResponse(response,status);
				logger.log(Level.INFO, "status of setsamlstatus ::"+status);
			}else if ("setHideLoginForm".equals(request.getParameter("method"))) {
            	logger.log(Level.INFO, "Inside SamlAction - setHideLoginForm");
            	String value = request.getParameter("value");
            	// Same rule as setSamlStatus: only the exact text "enable" sets true.
            	boolean hideLoginForm = "enable".equals(value)?true:false;
            	JSONObject resultJson = new JSONObject();
            	try {
					SDPSamlUtil.getInstance().setHideLoginForm(hideLoginForm);
					JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
	        		if (infoMessages.length() > 0) {
	        			resultJson.put("infoMessages", infoMessages);
					}
					resultJson.put("status", "success");
					// The key becomes loginform.collapse.on or loginform.collapse.off, depending
					// on the flag.
					resultJson.put("message", bnd.getString("loginform.collapse."+(hideLoginForm?"on":"off")));
				} catch (Exception e) {
					e.printStackTrace();
					resultJson.put("status", "failure");
					resultJson.put("message", bnd.getString("sdp.api.errormessage.unknownerror") + ". " + bnd.getString("common.referlogs"));
				}
				writeResponse(response,resultJson);
				logger.log(Level.INFO, "status of setHideLoginForm ::"+resultJson);
			}
            else {
	            status = new JSONObject();
	            status.put("status", "failure");
	            status.put("message",  bnd.getString("sdp.api.errormessage.operation.notsupported"));
	            writeResponse(response, status);
	        }
        } else if ("GET".equalsIgnoreCase(requestMethod)) {
			if ("getCertificate".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SamlAction - getCertificate");
				// The same check, given "getCertificateContent", returns the certificate text,
				// with an empty string meaning none exists.
				String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
				if(!"".equals(getCertificateContent)){
			        // The attachment header makes the browser save the body as sdp_public.cer; no
			        // content type is set on this path.
			        response.setHeader("Content-Disposition", "attachment; filename=sdp_public.cer");
			        OutputStream os = response.getOutputStream();
			        os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
					os.close();
				}else {
					// A String argument makes writeResponse send text/plain instead of JSON.
					writeResponse(response, bnd.getString("saml.certificate.none"));
				}
            } else if ("samlSettings".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - samlSettings");
                try {
                    JSONObject samlObj = SDPSamlUtil.getInstance().getSamlProperties(bnd);
                    writeResponse(response, samlObj);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.SEVERE, "Exception occured while getting saml settings");
                    JSONObject failure = new JSONObject();
                    failure.put("status", "failure");
                    if(ex instanceof ServiceDeskException) {
                        failure.put("message", ex.getMessage());
                    } else {
                        failure.put("message", bnd.getString("common.referlogs"));
                    }
                    writeResponse(response, failure);
                }
            } else if ("getHistory".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getHistory");
                // Passed through unchanged and may be null when the parameter is absent.
                String sort_order = request.getParameter("sort_order");
                JSONObject historyJSON = SDPSamlUtil.getInstance().getHistoryForModule(SAMLENTITY,sort_order);
                writeResponse(response, historyJSON);
            } else {
	            status = new JSONObject();
	            status.put("status", "failure");
	            status.put("message",  bnd.getString("sdp.api.errormessage.operation.notsupported"));
	            writeResponse(response, status);
	        }
		}
		
        
		// Every branch has already written its body or an error, so there is no forward; a verb
		// other than POST or GET writes no body.
		return null;

	}
	

	/**
	 * Chooses the content type from the runtime type of status: a JSONObject gives
	 * application/json, a String gives text/plain, and any other type leaves the type unset. It
	 * then prints status through toString. Write errors are printed and swallowed, so callers
	 * never see them.
	 */
	public static void writeResponse(HttpServletResponse response, Object status) {
		try {
			if (status instanceof JSONObject) {
				response.setContentType("application/json");
			} else if (status instanceof String) {
				response.setContentType("text/plain");
			}
			response.setCharacterEncoding("UTF-8");
			// The encoding must be set before getWriter, because the writer takes the response
			// charset when it is obtained.
			java.io.PrintWriter out = response.getWriter();
			out.print(status);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
