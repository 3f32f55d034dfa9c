/*
 * Serves the admin endpoints for request-module menu actions: listing, editing, saving, deleting
 * and enabling or disabling menus, plus the template and role lookups used when configuring a
 * menu. Every JSON endpoint checks for the SDAdmin role; other users get an empty body. Menu
 * storage is delegated to RequestActionExecutionUtil, while template and service data come from
 * ServiceCatalogUtil, and the template list changes shape depending on whether the service catalog
 * module is enabled. editMenu, deleteMenu, enableDisableMenu and getTemplates answer failures with
 * HTTP 500, while saveMenu lets exceptions propagate to Struts.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class RequestExternalMenuAction extends DispatchAction{
    /**
     * One static logger shared by every request this action handles.
     */
    private static Logger logger = Logger.getLogger(RequestExternalMenuAction.class.getName());
    
    /**
     * Returns all menu details as JSON; failures are only printed, so the caller sees an empty
     * body with the default status.
     */
    public ActionForward getMenuActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                logger.log(Level.INFO, "Inside Request Action Menu List View :::::::::");
                JSONObject menuListObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
                String menuList = menuListObj.toString();
                menuList = menuList.replaceAll("\\\\'", "'");
                PrintWriter out = response.getWriter();
                out.print(menuList);
                out.close();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public ActionForward editMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // menuId is parsed before the role check, so a missing or non-numeric value throws
            // NumberFormatException and yields HTTP 500 even for a non-admin.
            Long menuId = Long.parseLong(request.getParameter("menuId"));
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                logger.log(Level.INFO, "Inside Edit Request Action Menu :: {0}", menuId);
                JSONObject detailsObj = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
                String menuDetails = detailsObj.toString();
                menuDetails = menuDetails.replaceAll("\\\\'", "'");
                PrintWriter out = response.getWriter();
                out.print(menuDetails);
                out.close();
            }    
        }catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
    
    
    /**
     * menuJSON must be a JSON object with a NAME string; MENUID is optional and its absence means
     * a new menu. With no try block here, a parse error or a failure in the utility goes straight
     * to Struts.
     */
    public ActionForward saveMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        String menuJSON = request.getParameter("menuJSON");
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            logger.log(Level.INFO, "Inside Save Request Action Menu....");
            JSONObject menuObj = new JSONObject(menuJSON);
            String menuName = menuObj.getString("NAME");
            String menuId = null;
            if (menuObj.has("MENUID")) {
                menuId = menuObj.getString("MENUID");
            }
            // The duplicate check uses the MenuAction table and is always scoped to the "request"
            // module; menuId is null for a new menu.
            boolean isSameName = RequestActionExecutionUtil.getInstance().checkDuplitaceActionName(menuName, menuId, "MenuAction", "NAME", "MENUID", "request");
            if (isSameName) {
               response.setCharacterEncoding("UTF-8");
               response.setContentType("text/plain");
               PrintWriter out = response.getWriter();
               out.print("samename");
               out.close();
               // Returning before saveMenuAction means a duplicate name leaves stored menus
               // untouched.
               return mapping.findForward(null);
            }
            // The utility's reply is sent back after the same backslash-apostrophe unescaping used
            // elsewhere.
            JSONObject detailsObj = RequestActionExecutionUtil.getInstance().saveMenuAction(menuObj);
            String menuDetails = detailsObj.toString();
            menuDetails = menuDetails.replaceAll("\\\\'", "'");
            PrintWriter out = response.getWriter();
            out.print(menuDetails);
            out.close();
        }
        return null;
    }
    
    public ActionForward deleteMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            // new Long(null) or a non-numeric id throws NumberFormatException, which the catch
            // turns into HTTP 500.
            Long menuId = new Long(request.getParameter("menuId"));
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                logger.log(Level.INFO, "Inside Delete Request Action Menu :: {0}", menuId);
                JSONObject detailsObj = RequestActionExecutionUtil.getInstance().deleteMenuAction(menuId);
                String menuDetails = detailsObj.toString();
                menuDetails = menuDetails.replaceAll("\\\\'", "'");
                PrintWriter out = response.getWriter();
                out.print(menuDetails);
                out.close();
            }    
        }catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
    
    
    /**
     * Passes the parsed id to the utility and sends back its JSON reply; parse or utility failures
     * become HTTP 500.
     */
    public ActionForward enableDisableMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            Long menuId = new Long(request.getParameter("menuId"));
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                logger.log(Level.INFO, "Inside Enable/Disable Request Action Menu :: {0}", menuId);
                JSONObject detailsObj = RequestActionExecutionUtil.getInstance().enableDisableMenuAction(menuId);
                String menuDetails = detailsObj.toString();
                menuDetails = menuDetails.replaceAll("\\\\'", "'");
                PrintWriter out = response.getWriter();
                out.print(menuDetails);
                out.close();
            }    
        }catch (Exception ex) {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
    
    /**
     * serviceCatalog is set only when the module is enabled, so the page sees no attribute at all
     * otherwise.
     */
    public ActionForward loadMenuListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
            request.setAttribute("serviceCatalog", true);
        }
    	return mapping.findForward("success");
    }
    
    /**
     * Replies with incidentTemplates (an array), serviceTemplates (template arrays keyed by parent
     * service id) and serviceCategory when the catalog module is on, and selectedTemplates when a
     * menuId is given. Each template entry has TEMPLATEID, TEMPLATENAME and TEMPLATEDESC.
     */
    public ActionForward getTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                DataObject daob = ServiceCatalogUtil.getInstance().getTemplatesDO(Boolean.TRUE);
                JSONObject tempDetsObject = new JSONObject();
                // This flag decides three things: whether serviceCategory is added, whether
                // catalog templates are filtered out, and whether serviceTemplates is emitted.
                Boolean isSCModule = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
                if(isSCModule){
                    Map serviceMap = ServiceCatalogUtil.getInstance().getActiveServiceMap();
                    tempDetsObject.put("serviceCategory",new JSONObject(serviceMap));
                }
                JSONObject serviceTempJSON = new JSONObject();
                JSONArray incidentTempArray = new JSONArray();
               if (daob.containsTable("RequestTemplate_List")) {
                    Column column = Column.getColumn("RequestTemplate_List", "TEMPLATENAME");
                    // exclude the default service template, keep only active, non-deleted templates
                    Criteria filterTemplates = new Criteria(column, new String[]{"Default Service Item"}, 9);
                    filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0));
                    filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0));
                    // With the catalog module off, catalog templates are filtered out here, so
                    // every remaining row goes to the incident array.
                    if(!isSCModule){
                       filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0)); 
                    }
                    Iterator tempRowIter = daob.getRows(("RequestTemplate_List"), filterTemplates);                    
                    while(tempRowIter.hasNext()){
                        Row tempRow = (Row) tempRowIter.next();
                        Object serviceId = tempRow.get("PARENT_SERVICE");
                        Boolean isServiceTemplate = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
                        JSONObject tempJSON = new JSONObject();
                        tempJSON.put("TEMPLATEID", tempRow.get("TEMPLATEID"));
                        tempJSON.put("TEMPLATENAME", tempRow.get("TEMPLATENAME"));
                        String comments = (String) tempRow.get("COMMENTS");
                        // A null or empty comment is replaced with the localized "no description"
                        // text so every entry has a description.
                        if (comments == null || "".equals(comments)) {
                            comments = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.viewuserdetails.nodesc");
                        }
                        tempJSON.put("TEMPLATEDESC", comments);                        
                        // Catalog templates are grouped by parent service: two templates whose
                        // PARENT_SERVICE is 7 end up as "7": [first, second].
                        if(isServiceTemplate){
                            if(serviceTempJSON.has(serviceId.toString())){
                                JSONArray serviceTempArray = serviceTempJSON.getJSONArray(serviceId.toString());
                                serviceTempArray.put(tempJSON);
                                serviceTempJSON.put(serviceId.toString(), serviceTempArray);
                            }else{
                                JSONArray serviceTempArray = new JSONArray();
                                serviceTempArray.put(tempJSON);
                                serviceTempJSON.put(serviceId.toString(), serviceTempArray);
                            }
                        }else{
                            incidentTempArray.put(tempJSON);
                        }
                    }
                }
                if(isSCModule){
                    tempDetsObject.put("serviceTemplates", serviceTempJSON);
                }
                tempDetsObject.put("incidentTemplates", incidentTempArray);
                // When a menuId is given, the key names of that menu's TEMPLATES object are sent
                // as selectedTemplates so the page can mark them; a menu without TEMPLATES adds
                // nothing.
                String menuId = request.getParameter("menuId");
                if(menuId != null && !"".equals(menuId)){
                    JSONObject menuDet = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
                    if(menuDet.has("TEMPLATES")){
                        JSONObject tempDet = menuDet.getJSONObject("TEMPLATES");
                        JSONArray tempArray = new JSONArray();
                        Iterator tempIter = tempDet.keys();
                        while(tempIter.hasNext()){
                            tempArray.put(tempIter.next());
                        }
                        tempDetsObject.put("selectedTemplates", tempArray);
                    }
                }
                PrintWriter out = response.getWriter();
                String tempDet = tempDetsObject.toString();
                tempDet = tempDet.replaceAll("\\\\'", "'");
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
     * Converts the user-role map into an array of {id, text} objects in the map's iteration order;
     * failures are only printed, leaving an empty body.
     */
    public ActionForward getMenuRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                JSONArray rolesArray = new JSONArray();
                Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
                Iterator rolesIter = rolesTable.entrySet().iterator();
                while(rolesIter.hasNext()){
                    JSONObject rolesJSON = new JSONObject();
                    Map.Entry roleEntry = (Map.Entry) rolesIter.next();
                    rolesJSON.put("id", roleEntry.getKey());
                    rolesJSON.put("text", roleEntry.getValue());
                    rolesArray.put(rolesJSON);
                }
                PrintWriter out = response.getWriter();
                String rolesDet = rolesArray.toString();
                rolesDet = rolesDet.replaceAll("\\\\'", "'");
                out.print(rolesDet);
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
