/*
 * Serves a Struts request that renders a configured HTML page for a custom request menu. It reads
 * the menu id and optional request id and loads the menu details. For a request it checks trash
 * status and user access, then whether the menu is allowed for that request. If so, it stores the
 * HTML, menu id and request JSON as request attributes and records a history entry. Without a
 * request id, only menus tied to one specific associated application get the HTML and an empty
 * JSON. getHTMLContent picks the file under the root directory's integration folder by application
 * or service.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class SDPHTMLExecutor extends Action {

    private static Logger logger = Logger.getLogger(SDPHTMLExecutor.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            String menuId = request.getParameter("menuId");

            if (menuId != null) {
                menuId = menuId.trim();
                String itemId = request.getParameter("requestId");

                JSONObject requestMenuJson = new JSONObject();

                logger.log(Level.INFO, "Menu Invoked, menu Id: {0} and request Id: {1}", new Object[]{menuId, itemId});

                // A non-numeric menu id makes new Long throw NumberFormatException. The generic
                // catch below turns that into an AuthError forward.
                requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
            	logger.log(Level.FINE, "requestMenuJson : "+requestMenuJson);

                if (itemId != null) {
                    // The id is trimmed before every parse, because Long.parseLong rejects
                    // surrounding whitespace.
                    itemId = itemId.trim();
                    // To check whether the user has permission to access the request
                    if ((WorkOrderUtil.getInstance().isTrashRequest(Long.parseLong(itemId)) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(itemId))))){
                    		// Access is checked before the menu rule, so a trashed request is
                    		// refused even for an allowed menu.
                    		return mapping.findForward("AuthError");
                    }

                    // When the menu is not allowed, nothing is set or logged and control still
                    // reaches the default forward.
                    if (RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson, itemId)) {

                        // getHTMLContent returns an empty string on any failure, so the page can
                        // render with blank HTML rather than an error.
                        request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
                        request.setAttribute("menuID", menuId);

                        // Getting the request JSON as per the SDP API
                        JSONObject entityJSONObject = fetchV3EntityAsJSON(new Long(itemId));
                        // The fetch returns null when the API call fails. The thrown exception is
                        // caught below and yields AuthError, although htmldata and menuID have
                        // already been set.
                        if (entityJSONObject == null) {
                            throw new Exception("Unable to fetch request details for id " + itemId);
                        }
                        request.setAttribute("SDPJson", entityJSONObject);

                        Long id = new Long(itemId);
                        // The menu name is HTML-encoded before it is wrapped in bold markup,
                        // because the description is stored as HTML in the history.
                        String invokeMsg = "Menu Invoked is  :<b>" + XSSEncoder.getInstance().encodeHTML(requestMenuJson.get("NAME").toString()) + "</b>";
                        Long technicianID = ServiceDeskUtil.getInstance().getUserId();

                        // The history row records the current user invoking this menu on the
                        // request, timestamped in epoch milliseconds.
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", id);
                        historyRow.set("OPERATIONOWNERID", technicianID);
                        historyRow.set("OPERATION", "ACTION RESULT");
                        historyRow.set("DESCRIPTION", invokeMsg);
                        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

                        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();

                        historyDO.addRow(historyRow);
                        // The row is persisted only after all attributes are set. A failure here
                        // still sends the user to AuthError.
                        ResourcesUtil.getInstance().add(historyDO);

                    }
                } else if (requestMenuJson.has("APP_ID")) {
                    // Without a request id, only a menu whose APP_ID equals the id of one specific
                    // associated application gets content. An empty JSON is set so the page still
                    // receives an SDPJson value.
                    Long appId = requestMenuJson.getLong("APP_ID");
                    Long admpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("ADManager Plus");
                    if (appId.equals(admpAppId)) {
                        request.setAttribute("htmldata", getHTMLContent(requestMenuJson));
                        request.setAttribute("SDPJson", new JSONObject());
                        request.setAttribute("menuID", menuId);
                    }
                }

                return mapping.findForward("default");
            }
        } catch (FileNotFoundException ef) {
            // FileNotFoundException must be caught before IOException, since it is a subclass.
            // Every catch falls through to the AuthError forward.
            logger.log(Level.INFO, "FileNotFoundException caught::::{0}", ef);
            ef.printStackTrace();
        } catch (IOException eio) {
            logger.log(Level.INFO, "IOException caught::::{0}", eio);
            eio.printStackTrace();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception caught::::{0}", e);
            e.printStackTrace();
        }
        return mapping.findForward("AuthError");
    }

    /**
     * Reads the HTML content of the integration resource file configured for the menu
     */
    protected String getHTMLContent(JSONObject requestMenuJson) {
        try {
            String htmlFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "integration";
            if (requestMenuJson.has("APP_ID")) {
                Long appId = requestMenuJson.getLong("APP_ID");
                // Each associated application id is looked up on every call, and APP_ID is
                // compared against them in order. The first match chooses the subfolder.
                Long admpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("ADManager Plus");
                Long dcAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("DesktopCentral");
                Long pmpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Password Manager Pro");
                Long mdmpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Mobile Device Manager Plus");
                if (appId.equals(admpAppId)) {
                    htmlFilePath += File.separator + "resources" + File.separator + "admp" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                } else if (appId.equals(dcAppId)) {
                	// For this application a DC_TOOLS entry takes precedence over HTML_LOAD.
                	if (requestMenuJson.has("DC_TOOLS")) {
                		htmlFilePath += File.separator + "resources" + File.separator + "dc" + File.separator + requestMenuJson.get("DC_TOOLS").toString();
					} else {
						htmlFilePath += File.separator + "resources" + File.separator + "dc" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
					}
                    
                } else if (appId.equals(pmpAppId)) {
                    htmlFilePath += File.separator + "resources" + File.separator + "pmp" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                }  else if (appId.equals(mdmpAppId)) {
                    htmlFilePath += File.separator + "resources" + File.separator + "mdmp" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
                }
            } else if (requestMenuJson.has("SERVICEID")) {
            	// The service name is compared case-insensitively to select the subfolder. A
            	// missing "name" key throws and yields "".
            	JSONObject serviceObj = IntegrationUtil.getInstance().getServiceDetails(requestMenuJson.getLong("SERVICEID"));
            	if (serviceObj.getString("name").equalsIgnoreCase("Site24x7 Integration")){
            		htmlFilePath += File.separator + "resources" + File.separator + "site24x7" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
            	} else if(serviceObj.getString("name").equalsIgnoreCase("Key Manager Plus")){
            		htmlFilePath += File.separator + "resources" + File.separator + "kmp" + File.separator + requestMenuJson.getString("HTML_LOAD"); 
            	}
            } else {
                htmlFilePath += File.separator + "resources" + File.separator + requestMenuJson.get("HTML_LOAD").toString();
            }
            logger.log(Level.INFO, "Html file path is: {0}", htmlFilePath);
            // try-with-resources closes the reader even when reading fails partway.
            try (BufferedReader reader = new BufferedReader(new FileReader(htmlFilePath))) {
                String line = null;
                StringBuilder stringBuilder = new StringBuilder();
                // The platform line separator is appended after every line, including the last.
                // The result therefore ends with a separator, and the file's original line endings
                // are normalized.
                String ls = System.getProperty("line.separator");

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append(ls);
                }

                return stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any error, including a missing file or a missing HTML_LOAD key, yields an empty
            // string instead of propagating.
            return "";
        }
    }

    /**
     * Builds the request JSON through the older API utilities: it fetches the request details,
     * wraps them as a "Success" response string, and merges in resource info before parsing. It
     * returns null on any exception.
     */
    protected JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
        try {
            LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString());
            String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
            entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(), entityJSONString);
            JSONObject jsonObject = new JSONObject(entityJSONString);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Calls the v3 GET API for the request and unwraps its "request" object. It returns null on
     * any exception, which execute treats as a failure.
     */
    protected JSONObject fetchV3EntityAsJSON(Long entityId) {
    	JSONObject request_json = null;
        try {
            request_json = SDPAPIUtil.invokeGetAPI("request", entityId, null, null, true, true,false, null).result.getResultJSON(EntityOperation.GET).getJSONObject("request");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request_json;
    }

}
