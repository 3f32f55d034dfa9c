/*
 * Serves the admin screens that manage request menu actions: each public method is a Struts
 * dispatch target that writes a JSON body straight to the response and returns null. The exception
 * is loadMenuListPage, which only sets page attributes and forwards to "success". The JSON
 * handlers check that the current user has the SDAdmin role, and without it they write no body.
 * Reads and writes of menus go through the RequestActionExecutionUtil singleton. getTemplates also
 * draws on the template data object and catalog settings from ServiceCatalogUtil.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts DispatchAction picks which public method runs from the request parameter named in the
 * action mapping, so each handler must keep the standard four-argument signature.
 */
public class RequestExternalMenuAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(RequestExternalMenuAction.class.getName());

    /**
     * Returns the full menu list as the single JSON object built by getAllMenuDetails. Errors are
     * only printed here, and the status is not set to 500, so a failure leaves the default status
     * and an empty body.
     */
    public ActionForward getMenuActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            // A user without SDAdmin gets no body at all, although the JSON content type was
            // already set above.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                logger.log(Level.INFO, "Inside Request Action Menu List View :::::::::");
                JSONObject menuListObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();

                String menuList = menuListObj.toString();
                PrintWriter out = response.getWriter();
                out.print(menuList);
                out.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null tells Struts the response is already complete, so no forward or JSP runs after the
        // body written above.
        return null;
    }

    /**
     * Returns one menu's details from getMenuDetails, which the edit form uses to fill its fields.
     */
    public ActionForward editMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            // The id is parsed before the role check. A missing or non-numeric menuId throws
            // NumberFormatException, which the catch below answers with status 500.
            Long menuId = Long.parseLong(request.getParameter("menuId"));

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                logger.log(Level.INFO, "Inside Edit Request Action Menu :: {0}", menuId);
                JSONObject detailsObj = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);

                String menuDetails = detailsObj.toString();
                PrintWriter out = response.getWriter();
                out.print(menuDetails);
                out.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Passes the posted menuJSON object to saveMenuAction and echoes the JSON that call returns.
     * This method has no catch, so a parse or save failure propagates out of it to the framework's
     * exception handling rather than ending in a status set here.
     */
    public ActionForward saveMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        String menuJSON = request.getParameter("menuJSON");

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            logger.log(Level.INFO, "Inside Save Request Action Menu....");

            JSONObject menuObj = new JSONObject(menuJSON);
            // fails early when the menu has no name
            String menuName = menuObj.getString("NAME");
            Long menuId = null;

            if(menuObj.has("MENUID")){
                menuId = menuObj.getLong("MENUID");
            }

            JSONObject detailsObj = RequestActionExecutionUtil.getInstance().saveMenuAction(menuObj);

            String menuDetails = detailsObj.toString();
            PrintWriter out = response.getWriter();
            out.print(menuDetails);
            out.close();

        }
        return null;
    }

    /**
     * Deletes one menu by id and echoes the JSON result of deleteMenuAction to the client.
     */
    public ActionForward deleteMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // A missing or non-numeric menuId throws here and is answered with status 500 below,
            // so nothing is deleted.
            Long menuId = new Long(request.getParameter("menuId"));

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                logger.log(Level.INFO, "Inside Delete Request Action Menu :: {0}", menuId);
                JSONObject detailsObj = RequestActionExecutionUtil.getInstance().deleteMenuAction(menuId);

                String menuDetails = detailsObj.toString();
                PrintWriter out = response.getWriter();
                out.print(menuDetails);
                out.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return null;
    }

    /**
     * Only the id is passed to enableDisableMenuAction, so whether the menu ends enabled or
     * disabled is decided there from its current state, not by the request.
     */
    public ActionForward enableDisableMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            // Same parsing rule as deleteMenu: a bad id ends in status 500.
            Long menuId = new Long(request.getParameter("menuId"));

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                logger.log(Level.INFO, "Inside Enable/Disable Request Action Menu :: {0}", menuId);
                JSONObject detailsObj = RequestActionExecutionUtil.getInstance().enableDisableMenuAction(menuId);

                String menuDetails = detailsObj.toString();
                PrintWriter out = response.getWriter();
                out.print(menuDetails);
                out.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return null;
    }

    /**
     * Renders the list page itself and has no role check. serviceCatalog is set only when the
     * catalog module is on, so otherwise the page finds the attribute absent rather than false.
     */
    public ActionForward loadMenuListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            request.setAttribute("serviceCatalog", true);
        }
        return mapping.findForward("success");

    }

    /**
     * Builds the template picker data. It always holds incidentTemplates, adds serviceCategory and
     * serviceTemplates when the catalog module is on, and adds selectedTemplates when a menuId is
     * given. Example shape:
     * {"incidentTemplates":[{"TEMPLATEID":..,"TEMPLATENAME":..,"TEMPLATEDESC":..}],"serviceTemplates":{"5":[...]}}.
     */
    public ActionForward getTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

                DataObject daob = ServiceCatalogUtil.getInstance().getTemplatesDO();
                JSONObject tempDetsObject = new JSONObject();
                Boolean isSCModule = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
                if (isSCModule) {
                    Map serviceMap = ServiceCatalogUtil.getInstance().getActiveServiceMap();
                    tempDetsObject.put("serviceCategory", new JSONObject(serviceMap));
                }
                JSONObject serviceTempJSON = new JSONObject();
                JSONArray incidentTempArray = new JSONArray();

                // Without this table no rows are read, and both template collections stay empty
                // but are still written out.
                if (daob.containsTable("RequestTemplate_List")) {
                    Column column = Column.getColumn("RequestTemplate_List", "TEMPLATENAME");
                    // The combined criteria keep only ACTIVE, not-deleted templates and drop the
                    // one named Default Service Item.
                    Criteria filterTemplates = new Criteria(column, new String[]{"Default Service Item"}, QueryConstants.NOT_IN);
                    filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL));
                    filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
                    // With the catalog module off, catalog templates are filtered out here, so
                    // every row read below takes the incident branch.
                    if (!isSCModule) {
                        filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                    }
                    Iterator tempRowIter = daob.getRows("RequestTemplate_List", filterTemplates);
                    while (tempRowIter.hasNext()) {
                        Row tempRow = (Row) tempRowIter.next();
                        Object serviceId = tempRow.get("PARENT_SERVICE");
                        // Unboxed on the branch below, so a null IS_CATALOG_TEMPLATE throws
                        // NullPointerException. The catch then answers with status 500. Catalog
                        // templates also need a non-null PARENT_SERVICE for the toString key.
                        Boolean isServiceTemplate = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
                        JSONObject tempJSON = new JSONObject();
                        tempJSON.put("TEMPLATEID", tempRow.get("TEMPLATEID"));
                        tempJSON.put("TEMPLATENAME", tempRow.get("TEMPLATENAME"));
                        String comments = (String) tempRow.get("COMMENTS");
                        // A null or empty COMMENTS value becomes the localized no-description text
                        // from the request's resource bundle.
                        if (comments == null || "".equals(comments)) {
                            comments = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.viewuserdetails.nodesc");
                        }
                        tempJSON.put("TEMPLATEDESC", comments);
                        if (isServiceTemplate) {
                            // Catalog templates are grouped under PARENT_SERVICE as a string key.
                            // Two templates under service 5 end as {"5":[t1,t2]}, with the second
                            // appended to the array the first one created.
                            if (serviceTempJSON.has(serviceId.toString())) {
                                JSONArray serviceTempArray = serviceTempJSON.getJSONArray(serviceId.toString());
                                serviceTempArray.put(tempJSON);
                                serviceTempJSON.put(serviceId.toString(), serviceTempArray);
                            } else {
                                JSONArray serviceTempArray = new JSONArray();
                                serviceTempArray.put(tempJSON);
                                serviceTempJSON.put(serviceId.toString(), serviceTempArray);
                            }
                        } else {
                            incidentTempArray.put(tempJSON);
                        }
                    }
                }
                
                // serviceTemplates is written only with the module on, which matches the filter
                // above that keeps catalog rows out otherwise.
                if (isSCModule) {
                    tempDetsObject.put("serviceTemplates", serviceTempJSON);
                }
                tempDetsObject.put("incidentTemplates", incidentTempArray);
                // An absent or empty menuId skips selection. A non-numeric one throws at new Long
                // and is answered with status 500.
                String menuId = request.getParameter("menuId");
                if (menuId != null && !"".equals(menuId)) {
                    JSONObject menuDet = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
                    if (menuDet.has("TEMPLATES")) {
                        JSONObject tempDet = menuDet.getJSONObject("TEMPLATES");
                        JSONArray tempArray = new JSONArray();
                        // Only the key strings of the menu's TEMPLATES object are collected, so
                        // selectedTemplates lists those keys and none of their values.
                        Iterator tempIter = tempDet.keys();
                        while (tempIter.hasNext()) {
                            tempArray.put(tempIter.next());
                        }
                        tempDetsObject.put("selectedTemplates", tempArray);
                    }
                }
                PrintWriter out = response.getWriter();
                String tempDet = tempDetsObject.toString();
                out.print(tempDet);
                out.close();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Converts the role map from UserAdminUtil into a JSON array through getRolesJSONArray. As in
     * getMenuActionListView, errors are only printed and no 500 status is set.
     */
    public ActionForward getMenuRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                JSONArray rolesArray = new JSONArray();
                Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
                rolesArray = RequestActionExecutionUtil.getInstance().getRolesJSONArray(rolesTable);
                PrintWriter out = response.getWriter();
                String rolesDet = rolesArray.toString();
                out.print(rolesDet);
                out.close();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Links a template to a menu or unlinks it, and answers {"status":"Success"} or
     * {"status":"Failed"}.
     */
    public ActionForward updateTemplateForMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String menuId = request.getParameter("menuId");
        String templateId = request.getParameter("templateId");
        String operation = request.getParameter("operation");
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSONObject result = new JSONObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                PrintWriter out = response.getWriter();
                // Only the exact value "remove" disables; any other operation enables. A null
                // operation throws at equals and reaches the outer catch, giving status 500 before
                // any body is written.
                Boolean isEnable = true;
                if (operation.equals("remove")) {
                    isEnable = false;
                }
                // "Failed" is written first and is replaced only after the update returns. A
                // non-numeric id or a failing update therefore still answers 200 with "Failed".
                result.put("status", "Failed");
                try {
                    RequestActionExecutionUtil.getInstance().updateMenuForTemplate(new Long(menuId), new Long(templateId), isEnable);
                    result.put("status", "Success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                out.print(result.toString());
                out.close();

            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating template for menu", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
}
