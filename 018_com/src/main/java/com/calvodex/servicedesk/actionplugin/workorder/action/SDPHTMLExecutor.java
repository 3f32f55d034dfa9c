/*
 * Serves a configured work-order menu action as an HTML page. execute reads the requestId and
 * menuId parameters, loads the menu's settings, and asks isAllowedMenu whether the current user
 * may use that menu on that request. When the menu is allowed, it reads the menu's HTML file from
 * the server's integration resources folder and fetches the request as JSON through
 * fetchEntityAsJSON. It then records the invocation in the request's history and forwards to
 * "default" with the page text and JSON set as request attributes. A refused menu, and any
 * exception on the way, both end at the "AuthError" forward instead.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class SDPHTMLExecutor extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Stays "default" only on the allowed path; every other exit overwrites it with
        // "AuthError" below.
        String forwarpage = "default" ;
        String htmlData = "";
        try{
            String itemId = request.getParameter("requestId");
            itemId = itemId.trim();
            String menuId = request.getParameter("menuId");
            menuId = menuId.trim();
            JSONObject requestMenuJson = new JSONObject();
            if(menuId != null){
                // The settings ISENABLED, ROLES, TEMPLATES, FOR_TEMPLATES, HTML_LOAD and NAME are
                // read from this JSON later; a non-numeric menuId throws here and lands in the
                // catch.
                requestMenuJson = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
                if(isAllowedMenu(requestMenuJson, itemId.toString())){
                    // HTML_LOAD is treated as a path relative to <root>/integration/resources,
                    // joined with the platform separator.
                    String htmlFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "resources" + File.separator + requestMenuJson.getString("HTML_LOAD");
                    BufferedReader htmlBR = new BufferedReader(new FileReader(htmlFilePath));
                    String line = null;
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each line, including the last, is followed by the platform line separator,
                    // so a non-empty file's text always ends with one.
                    String ls = System.getProperty("line.separator");
                    // The finally block closes the reader even when a read fails, before the
                    // exception reaches the outer catch.
                    try {
                        while((line = htmlBR.readLine()) != null) {
                            stringBuilder.append(line);
                            stringBuilder.append(ls);
                        }
                    } finally {
                        htmlBR.close();
                    }
                    htmlData = stringBuilder.toString();
                    request.setAttribute("menuID", menuId);

                    // Runs only after the file is read, so a missing file fails first; a null
                    // result is turned into an exception so the user gets AuthError rather than a
                    // page without request data.
                    JSONObject entityJSONObject = fetchEntityAsJSON(new Long(itemId),null);
                    if(entityJSONObject == null){
                        throw new Exception("Unable to fetch request details for id " + itemId);
                    }
                    request.setAttribute("SDPJson",entityJSONObject);

                    //Logging in History for opening the menu
                    String invokeMsg="Menu Invoked is  :<b>"+requestMenuJson.get("NAME")+"</b>";
                    Long technicianID = ServiceDeskUtil.getInstance().getUserId();

                    // The history entry ties the request id to the acting user, with operation
                    // "ACTION RESULT" and the current time in epoch milliseconds; it is written
                    // only after both the page and the request data were obtained.
                    Row historyRow= new Row ("WorkOrderHistory");
                    historyRow.set("WORKORDERID",new Long(itemId));
                    historyRow.set("OPERATIONOWNERID",technicianID);
                    historyRow.set("OPERATION","ACTION RESULT");
                    historyRow.set("DESCRIPTION",invokeMsg);
                    historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));

                    // A fresh data object holds just this row and add inserts it; if this throws,
                    // the user is sent to AuthError even though the page was ready.
                    DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    historyDO.addRow(historyRow);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);

                    request.setAttribute("htmldata",htmlData);
                    return mapping.findForward(forwarpage);
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached when the menu is refused or when anything above threw.
        forwarpage="AuthError";
        return mapping.findForward(forwarpage);

    }

    /**
     *
     * @param  entityId - associated entity id
     * @param additionalProps - Additional details from client
     * @return JSONObject
     */
    protected JSONObject fetchEntityAsJSON(Long entityId , HashMap additionalProps){
        try{
            // Builds the JSON in three steps: the request's details as a map, that map wrapped as
            // an API response string with status "Success", then that string extended with the
            // request's resource information before parsing.
            LinkedHashMap requestMap = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString());
            String responseStr = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestMap, "Success");
            responseStr = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(),responseStr);
            JSONObject requestJson = new JSONObject(responseStr);

            return requestJson;
        }catch(Exception e){
            e.printStackTrace();
        }
        // A null result signals failure, and execute treats it as an error.
        return null;
    }

    /**
     * Method to validate if menu is applicable for the current logged in user
     * @param menuDetObj - menu detail json object
     * @param requestID - workOrderID
     * @return true or false
     */
    public boolean isAllowedMenu(JSONObject menuDetObj, String requestID) {
        // Starts false, so requesters, who skip the whole check below, are always refused; on an
        // exception the value reached so far is returned.
        boolean isMenuAllowed = false;
        JSONObject displayJSON = new JSONObject();
        try {
            // A disabled menu is refused before any user lookup; a missing ISENABLED key throws
            // and also yields false.
            if (!menuDetObj.getBoolean("ISENABLED")) {
                return isMenuAllowed;
            }
            JSONObject tempJSON = new JSONObject();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            if (!userType.equalsIgnoreCase("Requester")) {
                Hashtable roleTable = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                // FOR_TEMPLATES matters only when TEMPLATES is empty: 1 allows any template, 2
                // only service catalog templates, 3 only non-catalog ones.
                int forTemp = menuDetObj.getInt("FOR_TEMPLATES");
                Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID);
                Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                if (menuDetObj.has("TEMPLATES")) {
                    tempJSON = menuDetObj.getJSONObject("TEMPLATES");
                }
                JSONObject rolesJSON=new JSONObject();
                if(menuDetObj.has("ROLES")){
                    rolesJSON = menuDetObj.getJSONObject("ROLES");
                }
                // The keys of ROLES are role ids; the user passes if any of them is among the
                // user's roles, and an empty or absent ROLES lets every non-requester pass.
                if (rolesJSON.length() != 0) {
                    Iterator roleIter = rolesJSON.keys();
                    while (roleIter.hasNext()) {
                        if (roleTable.containsKey(new Long(roleIter.next().toString()))) {
                            isMenuAllowed = true;
                            break;
                        }
                    }
                } else {
                    isMenuAllowed = true;
                }
                if(tempJSON.length() == 0 && isMenuAllowed) {
                    // Example: FOR_TEMPLATES 2 on a request created from a catalog template
                    // returns true, while FOR_TEMPLATES 3 on the same request returns false.
                    if (forTemp==1 || (forTemp==2 && isCatalogTemplate) || (forTemp==3 && !isCatalogTemplate)) {
                        isMenuAllowed = true;
                        return isMenuAllowed;
                    } else {
                        isMenuAllowed = false;
                        return isMenuAllowed;
                    }
                } else if (tempJSON.length() > 0 && isMenuAllowed) {
                    // An explicit template list overrides FOR_TEMPLATES: the role grant is
                    // withdrawn unless the request's template id is one of the list's keys.
                    isMenuAllowed = false;
                    Iterator tempIter = tempJSON.keys();
                    while (tempIter.hasNext()) {
                        if (templateId.equals(new Long(tempIter.next().toString()))) {
                            isMenuAllowed = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMenuAllowed;
    }
}
