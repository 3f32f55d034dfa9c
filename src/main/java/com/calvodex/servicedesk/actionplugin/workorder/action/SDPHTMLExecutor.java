/*
 * Runs one menu action invoked on a request. It loads the menu by menuId, asks isAllowedMenu
 * whether the menu may run for the given requestId, and reads an HTML file from the integration
 * resources folder. It then forwards to "default" with that HTML, the menu id and the request's
 * details set as request attributes. Before forwarding it records a history row on the request
 * naming the menu. A denied menu and every caught exception end in the "AuthError" forward
 * instead.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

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

        String htmlContent = "";

        try {

            // Both parameters are trimmed before any check, so a missing one throws
            // NullPointerException here. That exception is caught below and the caller gets
            // AuthError.
            String itemId = request.getParameter("requestId");
            itemId = itemId.trim();
            String menuId = request.getParameter("menuId");
            menuId = menuId.trim();
            JSONObject requestMenuJson = new JSONObject();
            logger.log(Level.INFO, "Menu Invoked, menu Id: {0} and request Id: {1}", new Object[]{menuId, itemId});

            if (menuId != null) {

                requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
                // isAllowedMenu decides from the menu details and the request id. When it refuses,
                // control falls through to the AuthError forward and nothing is logged.
                if (RequestActionExecutionUtil.getInstance().isAllowedMenu(requestMenuJson, itemId)) {
                    //user Allowed invocation

                    String htmlFilePath = SDDataManager.getInstance().getRootDir() + "integration";
                    // The file is kept inside this folder, even though htmlFilePath starts one
                    // level above it at the integration folder.
                    String resourcesDir = htmlFilePath + File.separator + "resources";

                    // With APP_ID set, the file lives in a per-application subfolder chosen by
                    // comparing the id with associated app ids looked up by name. For the second
                    // of these applications, DC_TOOLS takes the place of HTML_LOAD when present.
                    if (requestMenuJson.has("APP_ID")) {

                        Long appId = requestMenuJson.getLong("APP_ID");
                        Long admpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("ADManager Plus");
                        Long dcAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("DesktopCentral");

                        if (appId.equals(admpAppId)) {
                            htmlFilePath += File.separator + "resources" + File.separator + "admp" + File.separator + requestMenuJson.getString("HTML_LOAD");
                        } else if (appId.equals(dcAppId)) {
                            if (requestMenuJson.has("DC_TOOLS")) {
                                htmlFilePath += File.separator + "resources" + File.separator + "dc" + File.separator + requestMenuJson.getString("DC_TOOLS");
                            } else {
                                htmlFilePath += File.separator + "resources" + File.separator + "dc" + File.separator + requestMenuJson.getString("HTML_LOAD");
                            }
                        } else if (appId.equals(
                                SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Password Manager Pro"))) {
                            htmlFilePath += File.separator + "resources" + File.separator + "pmp" + File.separator + requestMenuJson.getString("HTML_LOAD");
                        }

                    } else {
                        // A menu without APP_ID loads its HTML_LOAD file directly under resources,
                        // for example integration/resources/page.html.
                        htmlFilePath += File.separator + "resources" + File.separator + requestMenuJson.getString("HTML_LOAD");
                    }

                    logger.log(Level.INFO, "Html file path is: {0}", htmlFilePath);

                    StringBuilder stringBuilder = new StringBuilder();
                    // If APP_ID matches none of the three looked-up ids, the path is still just
                    // the integration folder, which lies outside resources. This call then throws
                    // and the caller gets AuthError.
                    File htmlFile = resolveInsideDir(resourcesDir, htmlFilePath);
                    // try-with-resources closes the reader even when a read fails midway.
                    try (BufferedReader reader = new BufferedReader(new FileReader(htmlFile))) {
                        String line = null;
                        String ls = System.getProperty("line.separator");

                        // Lines are rejoined with the platform line separator, so the content ends
                        // with one trailing separator.
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                            stringBuilder.append(ls);
                        }
                    }

                    htmlContent = stringBuilder.toString();

                    request.setAttribute("menuID", menuId);
                    // fetchEntityAsJSON returns null on failure, which ends at AuthError.
                    JSONObject entityJSONObject = fetchEntityAsJSON(new Long(itemId), null);
                    if (entityJSONObject == null) {
                        throw new Exception("Unable to fetch request details for id " + itemId);
                    }
                    request.setAttribute("SDPJson", entityJSONObject);
                    // The name is HTML-encoded before it is placed between the bold tags of the
                    // history description.
                    String menuDisplayName = requestMenuJson.get("NAME").toString();
                    menuDisplayName = XSSEncoder.getInstance().encodeHTML(menuDisplayName);
                    String invokeMsg = "Menu Invoked is  :<b>" + menuDisplayName + "</b>";
                    Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                    // The history row is written only after the file and the request details have
                    // loaded, so an invocation that fails earlier leaves no history entry.
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", new Long(itemId));
                    historyRow.set("OPERATIONOWNERID", technicianID);
                    historyRow.set("OPERATION", "ACTION RESULT");
                    historyRow.set("DESCRIPTION", invokeMsg);
                    // OPERATIONTIME is stored as epoch milliseconds.
                    historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                    historyDO.addRow(historyRow);
                    ResourcesUtil.getInstance().add(historyDO);

                    request.setAttribute("htmldata", htmlContent);
                    return mapping.findForward("default");

                }

            }

        } catch (FileNotFoundException ef) {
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
     * Canonicalizes both paths, resolving ".." and symbolic links, then compares them element by
     * element. With base /x/resources, /x/resources/a.html passes, while /x/resources2/a.html and
     * /x/resources/../a.html are rejected. A rejected path surfaces as FileNotFoundException,
     * which execute turns into AuthError.
     */
    private static File resolveInsideDir(String baseDir, String filePath) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File file = new File(filePath).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new FileNotFoundException(filePath);
        }
        return file;
    }

    /**
     * Builds the request details as JSON in three steps: it fetches the details map, wraps it as a
     * "Success" response string, then adds resource info into that string. Any exception along the
     * way is printed and gives null.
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
}
