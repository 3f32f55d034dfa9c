/*
 * Handles the admin page that links this server to a DC server. The Assets module must be enabled;
 * then the form's save and remove fields and its operation field pick exactly one branch, checked
 * in that order. Save, remove and the three operations require the SDAdmin role, write a JSON or
 * XML status to the response and return null so no page is forwarded. The default branch fills the
 * form from stored product details and forwards to the settings page, as does a save missing a
 * server field or any uncaught error.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;

import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCServerSettingsAction extends Action {

	private static Logger logger = Logger.getLogger(DCServerSettingsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {

		ServiceDeskUtil mSDUtil = ServiceDeskUtil.getInstance();

		// Checked before any role check, so every user gets AuthError while the module is off.
		if (!mSDUtil.isModuleEnabled("Assets")) {
			return mapping.findForward("AuthError");
		}

		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
			AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm) form;

			String save = settingsForm.getSave();
			String remove = settingsForm.getRemove();
			String serverName = settingsForm.getServerName();
			String serverPort = settingsForm.getServerPort();
			String serverProtocol = settingsForm.getServerProtocol();
			String operation = settingsForm.getOperation();
			String dcAPIkey = settingsForm.getApiKey();

			if (save != null) {
				
				if(!request.isUserInRole("SDAdmin")) {
					
					return mapping.findForward("AuthError");
				}
				
				settingsForm.setSave(null);
				// If any of the three server fields is null, nothing is saved and the request
				// falls through to the settings page forward.
				if (serverName != null && serverPort != null&& serverProtocol != null) {

					try {

						String appUrl = serverProtocol + "://" + serverName + ":"+ serverPort;
						 // The key is checked against the entered server before the connection
						 // test; a null key throws at trim and lands in the catch below as a plain
						 // failure.
						 String isAPIValid = DCUtil.getInstance().requestValidateAPIKey(appUrl+"/DCRequestServlet?action=validateAPIkey&apiKey="+dcAPIkey.trim());

						// Only the literal false rejects; null or any other reply goes on to the
						// connection test.
						if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
							PrintWriter out = response.getWriter();
							out.print("{status:'Failure', isAIKeyValid:'"+isAPIValid+"'}");
							out.close();
							return null;
						}
 
						// Settings are stored and the schedule's critical task rebuilt only when
						// the server answers, disabling before enabling. The reply says success
						// either way, with isServerRunning telling the page whether the save
						// happened, and the system log entry is written in both cases.
						Boolean isServerRunning = DCUtil.getInstance().testDCConnection(appUrl,  dcAPIkey);
						if (isServerRunning) {
							DCUtil.updateSDPServerInfo(request, serverName,serverPort, serverProtocol, dcAPIkey);
							CalendarScheduler.disableCriticalTaskInputForSchedule("DCSchedule");
							CalendarScheduler.enableCriticalTaskInputForSchedule("DCSchedule", "DCOperationsTemplate");
						}
						
						PrintWriter out = response.getWriter();
						out.print("{status:'success', isServerRunning:'"+isServerRunning+"'}");
						out.close();
						
						mSDUtil.populateSystemLog("Admin", "DC Settings", "Desktop Central configured for server running at " + serverProtocol + "://" + serverName + ":" + serverPort, " ", 2, 1);
						
						return null;
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while saving the DCServer settings : "+ e.getMessage(), e);
						ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure.save"),true);
						PrintWriter out = response.getWriter();
						// String.valueOf turns a null message into the text null, giving plain
						// failure; a message naming PKIX or SSLHandshakeException reports a
						// certificate problem as Failure-HTTPS.
						if(String.valueOf(e.getMessage()).indexOf("PKIX") < 0 && String.valueOf(e.getMessage()).indexOf("SSLHandshakeException") < 0 ){
							out.print("{status:'failure'}");
						}else{
							out.print("{status:'Failure-HTTPS'}");
						}
						out.close();
						return null;
					}
				}

			} else if (remove != null) {
								
				if(!request.isUserInRole("SDAdmin")) {
					
					return mapping.findForward("AuthError");

				}
					
				try {
					// Removal also disables the schedule's critical task; unlike save, failure
					// answers in XML rather than JSON.
					ApplicationsUtil.getInstance().removeProductInfo("DesktopCentral");
					settingsForm.clearAllFileds(true);
					CalendarScheduler.disableCriticalTaskInputForSchedule("DCSchedule");
					mSDUtil.populateSystemLog("Admin", "DC Settings", "Desktop Central integration removed", " ", 2, 3); 
					PrintWriter out = response.getWriter();
					out.print("{status:'success', appname:'DesktopCentral'}");
					out.close();
					return null;
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Exception while removing the DCServer settings : "+ e.getMessage(), e);
					PrintWriter out = response.getWriter();
					out.print("<Result>Failure</Result>");
					out.close();
					return null;
				}
			} else if (operation != null && operation.equalsIgnoreCase("CheckDCBuildCompatability")) {
				if(!request.isUserInRole("SDAdmin")) {
					return mapping.findForward("AuthError");
				}
				 boolean isDCCompable = DCCommonUtil.getInstance().checkDCBuildCompatability();
				 PrintWriter out = response.getWriter();
				 if(isDCCompable){
					 // A compatible build clears the cached menu maps so the next menu read parses
					 // the files again.
					 DCUtil.resetDCMenuMap();
					out.print("<Result>Success</Result>");
				}else{
					out.print("<Result>Failure</Result>");
				}
				out.close();
				return null;
			
			} else if (operation != null && operation.equalsIgnoreCase("CheckConnection")) {
				if(!request.isUserInRole("SDAdmin")) {
					return mapping.findForward("AuthError");
				}

				boolean isServerRunning = false;

				boolean isCertError = false;

				// A failed test leaves isServerRunning false; only a message containing PKIX marks
				// a certificate error.
				try {
					isServerRunning = DCUtil.getInstance().testDCConnection();
				} catch (Exception ex) {
					if (String.valueOf(ex.getMessage()).indexOf("PKIX") >= 0)
						isCertError = true;
				}

				PrintWriter out = response.getWriter();
				// Key validation runs even when the connection test failed; a false reply ends the
				// request with APIFailure before any message is added.
				String isAPIValid = DCUtil.getInstance().requestValidateAPIKey();
				
				if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
					out.print("<Result>APIFailure</Result>");
					return null;
				}

				if (isServerRunning) {

					// Registers this server with the DC server through an addConfig request
					// carrying the stored API key, this server's scheme, host and port, and the
					// plug-in mode.
					String baseUrl = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
					String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
					String servletUrl = "DCRequestServlet?action=addConfig&apiKey=" + appApiKey;
					StringBuffer url = new StringBuffer(baseUrl + "/" + servletUrl);
					url.append("&serverProtocol=");
					url.append(ServiceDeskUtil.getInstance().getScheme());
					url.append("&serverName=");
					String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
					String port = "";
					// Splits at the last colon: host:8080 gives host and 8080; with no colon the
					// port stays empty.
					if (sdUrl.lastIndexOf(":") > -1) {
						port = sdUrl.substring(sdUrl.lastIndexOf(":") + 1);
						sdUrl = sdUrl.substring(0, sdUrl.lastIndexOf(":"));
					}

					url.append(sdUrl);
					url.append("&serverPort=");
					url.append(port);

					String isShowDCMenu = DCUtil.getDCPluginOption();
					String isShowDCMDMMenu = DCUtil.getDCMDMPluginOption();
					url.append("&isPlugInMode=");
					// Plug-in mode is true when either the DC or the MDM menu option is the string
					// true.
					if ((isShowDCMDMMenu != null && isShowDCMDMMenu.equalsIgnoreCase("true"))
						|| (isShowDCMenu != null && isShowDCMenu.equalsIgnoreCase("true"))) {
						url.append("true");
					} else {
						url.append("false");
					}

					try {
						URL conn_url = new URL(url.toString());
						String contentType = "text/xml; charset=\"UTF-8\"";
						URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);

						Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
						Element root = doc.getDocumentElement();
						NodeList list = root.getElementsByTagName("ServerStatus");
						boolean dcConfigSaved = false;
						// Any ServerStatus element with status success counts as saved; a missing
						// status attribute throws and is caught below.
						for (int i = 0; i < list.getLength(); i++) {
							Node node = list.item(i);
							String status = node.getAttributes().getNamedItem("status").getNodeValue();

							if (status.equals("success")) {
								dcConfigSaved = true;
							}
						}

						// Registration failures are only logged; the page still reports the
						// connection as successful.
						if (!dcConfigSaved) {
							logger.log(Level.INFO, "Unknown error while trying to save SDP details in DC");
						}

					} catch (Exception ex) {
						logger.log(Level.INFO, "Exception while trying to save SDP details in DC "+ ex.getMessage());
					}
					ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+ ". "+ bnd.getString("sdp.admin.DCServerSettingsAction.success.connect"));
					out.print("<Result>Success</Result>");
				} else {
					ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+ ". "+ bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));

					// The certificate flag picks Failure-HTTPS over plain Failure.
					if (isCertError) {
						out.print("<Result>Failure-HTTPS</Result>");
					} else {
						out.print("<Result>Failure</Result>");
					}
				}
				out.close();
				return null;
			} else if (operation != null && operation.equalsIgnoreCase("FetchSoftware")) {
				if(!request.isUserInRole("SDAdmin")) {
					return mapping.findForward("AuthError");
				}
				try {
					// Software is stored before scripts are fetched, so a script failure still
					// leaves the updated software info while answering Failure.
					Hashtable softwares = DCUtil.getInstance().getSoftwaresFromDC();
					FormUtil.getInstance().updateDCSoftwareInfo(softwares);

					Hashtable scripts = DCUtil.getInstance().getScriptsFromDC();
					FormUtil.getInstance().updateDCScriptsInfo(scripts);

					PrintWriter out = response.getWriter();
					out.print("<Result>Success</Result>");
					out.close();
					return null;
				} catch (Exception ex) {
					PrintWriter out = response.getWriter();
					out.print("<Result>Failure</Result>");
					out.close();
					return null;
				}
			} else {
				HashMap productDetailsMap = ApplicationsUtil.getInstance().getProductDetails();
				// Without stored details, the page is shown with whatever values the form already
				// holds.
				if (productDetailsMap.containsKey("DesktopCentral")) {
					Properties prodProps = (Properties) productDetailsMap.get("DesktopCentral");
					settingsForm.setServerName(prodProps.getProperty("SERVER"));
					settingsForm.setServerPort(prodProps.getProperty("PORT"));
					// A missing or empty stored protocol defaults to http.
					if (prodProps.getProperty("PROTOCOL") != null&& !prodProps.getProperty("PROTOCOL").equals("")) {
						settingsForm.setServerProtocol(prodProps.getProperty("PROTOCOL"));
					} else {
						settingsForm.setServerProtocol("http");
					}
					String isShowDCMenu = DCUtil.getDCPluginOption();
					settingsForm.setShowDCMenu(isShowDCMenu);
					String isShowDCMDMMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE");
					settingsForm.setShowDCMDMMenu(isShowDCMDMMenu);
				}
			}

		} catch (Exception e) {
			// Unexpected errors add a failure message and fall through to the settings page
			// forward.
			logger.log(Level.SEVERE,"Exception in DCServer settings : " + e.getMessage(), e);
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.failure"),true);
		}
		return mapping.findForward("showDCServerSettingsPage");
	}
}
