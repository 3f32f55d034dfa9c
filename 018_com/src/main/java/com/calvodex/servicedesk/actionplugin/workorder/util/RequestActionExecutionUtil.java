/*
 * Manages request menu actions, linking a MenuAction row to executor, template and role rows, and
 * auto actions, linking an AutoActions row to a saved criteria query, an Auto_Trigger row and an
 * ExternalActions executor. Menus are read through a cached JSON array, auto actions through a
 * per-module cached DataObject. Saving an auto action runs getJsonMap, which decodes client JSON
 * and builds the query, then createActionDefDO, which stores the query and fills the rows. Reading
 * one back walks its saved Criteria tree with setCriteriaContents into the shared criteriaArray,
 * which getSelectCritStr renders. Other modules are delegated to actionUtil.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.setup.action.BusinessRuleDefAction;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActionExecutionUtil {
    
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it, so the instance fields criteriaArray and actionArray are shared by every caller.
     */
    private static RequestActionExecutionUtil reqUtil = new RequestActionExecutionUtil();
    /**
     * Dispatcher for modules other than Request: getModuleImpl(module) supplies their criteria
     * values, select queries, display values and operation data.
     */
    private static ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();
    private static Logger logger = Logger.getLogger(RequestActionExecutionUtil.class.getName());
    /**
     * Filled by setJsonValues while setCriteriaContents walks a saved criteria tree.
     * getAllActionDetails and getAutoActionEditObj reset it before each walk and then read it;
     * both are synchronized on the singleton, while setCriteriaContents called directly does not
     * reset it.
     */
    private JSONArray criteriaArray = null;
    private JSONArray actionArray = null;
    /**
     * Static hand-off between setCriteriaContents and getCriteriaJsonObject: a
     * WorkOrder_Recipients RECIPIENT_EMAIL leaf stores its value here instead of producing an
     * entry, and the next TO or CC entry (selcrit 2 or 3) consumes it.
     */
    private static Object isToOrccFieldVal = "";
    /**
     * Comparator of that RECIPIENT_EMAIL leaf; -1 together with an empty value means nothing is
     * pending.
     */
    private static int toOrccFieldcompVal = -1;
    
    private RequestActionExecutionUtil(){
        
    }
    
    public static RequestActionExecutionUtil getInstance() {
        return reqUtil;
    }
    
    /**
     * Save/Update Menu details
     * 
     * @param JSONObject
     *            inputData
     * @return JSONObject responseObj
     * @throws java.lang.Exception
     */
    public JSONObject saveMenuAction(JSONObject inputData) throws Exception {
        // Builds one DataObject with the MenuAction row, its executor rows and link rows, then in
        // a single transaction deletes the old rows of an existing menu (Update mode, chosen when
        // MENUID is given) and adds the new set.
        JSONObject responseObj = new JSONObject();
        DataObject menu_DO = DataAccessUtil.getInstance().constructDataObject();
        String mode = "Add";
        if (inputData.has("MENUID")) {
            mode = "Update";
            Long menuId = (Long) inputData.getLong("MENUID");
            logger.log(Level.INFO, "Update the Request Action Menu :: " + menuId);
        }
        Row menuRow = new Row("MenuAction");
        menuRow.set("NAME", inputData.get("NAME"));
        menuRow.set("DESCRIPTION", inputData.get("DESCRIPTION"));
        menu_DO.addRow(menuRow);
        Integer forTemplates = (Integer) inputData.getInt("FOR_TEMPLATES");
        Boolean isEnableForAllRoles = (Boolean) inputData.getBoolean("IS_ALL_ROLES");
        menuRow.set("FOR_TEMPLATES", forTemplates);
        menuRow.set("IS_ALL_ROLES", isEnableForAllRoles);
        // MODULE is fixed to "Request", the value getAllMenuDetails filters on, so menus saved
        // here are the ones it lists.
        menuRow.set("MODULE", "Request");
        //Action and Menu Relation
        Row exAcRow = new Row("ExternalActions");
        exAcRow.set("EXECUTIONTYPE", inputData.get("EXEC_TYPE"));
        exAcRow.set("EXECUTOR", inputData.get("EXECUTOR"));
        menu_DO.addRow(exAcRow);
        // The link row copies MENUID and EXECUTORID from rows that are not yet persisted, so it
        // refers to the rows added in the same DataObject.
        Row menuExRow = new Row("MenuToExecutor");
        menuExRow.set("MENUID", menuRow.get("MENUID"));
        menuExRow.set("EXECUTORID", exAcRow.get("EXECUTORID"));
        menu_DO.addRow(menuExRow);
        // A non-empty HTML_LOAD adds a second executor of type HTML_LOAD linked to the same menu;
        // getAllMenuDetails reads it back into the HTML_LOAD key rather than
        // EXECUTORTYPE/EXECUTOR. The key must be present, since get throws JSONException on a
        // missing key.
        if(!inputData.get("HTML_LOAD").equals("")){
            Row exAcRow2 = new Row("ExternalActions");
            Row menuExRow2 = new Row("MenuToExecutor");
            exAcRow2.set("EXECUTIONTYPE", "HTML_LOAD");
            exAcRow2.set("EXECUTOR", inputData.get("HTML_LOAD"));
            menuExRow2.set("MENUID", menuRow.get("MENUID"));
            menuExRow2.set("EXECUTORID", exAcRow2.get("EXECUTORID"));
            menu_DO.addRow(exAcRow2);
            menu_DO.addRow(menuExRow2);
        }
        // responseObj is the same object as inputData, so TEMPLATES, ROLES, MENUID and MESSAGE are
        // written into the caller's JSON.
        responseObj = inputData;
        // Template links are stored only when FOR_TEMPLATES is 4. TEMPLATE_LIST is a JSON array
        // string, and each id must be a key of getAllTemplateDetails or getJSONObject throws
        // before anything is saved; e.g. ["12"] puts {"12": name of template 12} under TEMPLATES.
        if (forTemplates == 4) {
            JSONArray tempList = new JSONArray(inputData.getString("TEMPLATE_LIST"));
            JSONObject allTempJSON = getAllTemplateDetails();
            JSONObject tempJSON = new JSONObject();
            for (int i = 0; i < tempList.length(); i++) {
                Row menu_To_TemplatesRow = new Row("MenuToTemplates");
                menu_To_TemplatesRow.set("MENUID", menuRow.get("MENUID"));
                menu_To_TemplatesRow.set("TEMPLATEID", tempList.get(i));
                String tempId = tempList.get(i).toString();
                JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId);
                tempJSON.put(tempId, tempDetJSON.get("TEMPLATENAME"));
                menu_DO.addRow(menu_To_TemplatesRow);
            }
            responseObj.put("TEMPLATES", tempJSON);
        }
        // When roles are restricted, ROLE_LIST entries must be JSON strings of digits: each is
        // cast to String and parsed by new Long, so a numeric entry fails with ClassCastException.
        // ROLES maps each id to the name held by getUserRoles.
        if (!isEnableForAllRoles) {
            JSONArray rolesList = new JSONArray(inputData.getString("ROLE_LIST"));
            Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
            JSONObject rolesJSON = new JSONObject();
            for (int i = 0; i < rolesList.length(); i++) {
                Row menu_To_RolesRow = new Row("MenuToRoles");
                menu_To_RolesRow.set("MENUID", menuRow.get("MENUID"));
                String roleId = (String) rolesList.get(i);
                menu_To_RolesRow.set("ROLEID", rolesList.get(i));
                rolesJSON.put(roleId, rolesTable.get(new Long(roleId)));
                menu_DO.addRow(menu_To_RolesRow);
            }
            responseObj.put("ROLES", rolesJSON);
        }
        logger.log(Level.INFO, "Request Action Menu DO :: " + menu_DO);
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // The old MenuAction, MenuToTemplates, MenuToRoles and MenuToExecutor rows are removed
            // inside the same transaction as the add, so a failure in either step rolls back both
            // and the old menu stays.
            if (mode.equals("Update")) {
                Long menuId = (Long) inputData.getLong("MENUID");
                Criteria menu_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0);
                Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, 0);
                Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuId, 0);
                Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, 0);
                DataAccessUtil.getInstance().delete(menu_crit);
                DataAccessUtil.getInstance().delete(tempCrit);
                DataAccessUtil.getInstance().delete(rolesCrit);
                DataAccessUtil.getInstance().delete(menuExCrit);
            }
            // MENUID in the response is read from the DataObject returned by add, not from the
            // input.
            DataObject menuAddedDO = DataAccessUtil.getInstance().add(menu_DO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            responseObj.put("MENUID", menuAddedDO.getFirstValue("MenuAction", "MENUID"));
            logger.log(Level.FINE, "Added New Request Action Menu DO :: {0}", menu_DO);
            responseObj.put("MESSAGE", "success");
            if (mode.equals("Add")) {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation","Menu  " + inputData.getString("NAME") + " added with id " + inputData.getString("MENUID"), null, 2, 1);
            } else {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation","Menu " + inputData.getString("NAME") + " updated", null, 2, 2);
            }
        } catch (DataAccessException dae) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Request Action Menu.");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation","Action with same name already exists ", dae.toString(), 1, 1);
            responseObj.put("MESSAGE", "duplicate");
            logger.log(Level.SEVERE, "Exception while adding Request Action Menu  :: {0}", dae.getMessage());
            throw dae;
        } catch (Exception ex) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Request Action Menu.");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation","Error while adding menu", ex.toString(), 1, 1);
            responseObj.put("MESSAGE", "failure");
            logger.log(Level.SEVERE, "Exception while adding Request Action Menu  :: {0}", ex.getMessage());
            throw ex;
        }
        return responseObj;
    }
    
    /**
     * Delete Menu details
     * 
     * @param Long
     *            menuId
     * @return JSONObject menuData
     * @throws java.lang.Exception
     */
    public JSONObject deleteMenuAction(Long menuId) throws Exception {
        // The menu is read through getMenuDetails first so its name and id are available for the
        // system log after the delete. An unknown id gives an object without MENUID, so get throws
        // JSONException and the catch logs and rethrows before anything is deleted.
        JSONObject menuData = null;
        try {
            StringBuffer menuDet = new StringBuffer();
            menuData = getMenuDetails(menuId);
            menuDet.append("Menu ID : " + menuData.get("MENUID"));
            menuDet.append("Menu Name : " + menuData.get("NAME"));
            Criteria del_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0);
            DataAccessUtil.getInstance().delete(del_crit);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", menuDet.toString(), "", 2, 3);
            
            menuData.put("message", "success");
            
        } catch (Exception ex) {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Action","Error while delete Menu Action.", ex.toString(), 1, 3);
            if (menuData != null) {
                menuData.put("message", "failure");
            }
            logger.log(Level.SEVERE, "Exception while deleting Request Action Menu  :: {0}", ex.getMessage());
            throw ex;
        }
        logger.log(Level.FINE, "Deleted Request Action Menu Data :: {0}", menuData);
        return menuData;
    }
    
    /**
     * Enables or Disables the Menu Action
     * 
     * @param Long
     *            menuId
     * @return JSONObject menuData
     * @throws java.lang.Exception
     */
    public JSONObject enableDisableMenuAction(Long menuId) throws Exception {
        // Toggles ISENABLED: the current value comes from the cached menu JSON via getMenuDetails,
        // the row is updated to its negation, and the returned JSON carries the new value and a
        // message. The log records the new state, e.g. an enabled menu logs "Menu Enabled :
        // false".
        JSONObject menuData = null;
        try {
            StringBuffer menuDet = new StringBuffer();
            menuData = getMenuDetails(menuId);
            Boolean isEnabled = menuData.getBoolean("ISENABLED");
            menuDet.append("Menu ID : " + menuId);
            menuDet.append("Menu Name : " + menuData.getString("NAME"));
            menuDet.append("Menu Enabled : " + !isEnabled);
            UpdateQuery uq = new UpdateQueryImpl("MenuAction");
            uq.setCriteria(new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, 0));
            if (isEnabled) {
                uq.setUpdateColumn("ISENABLED", false);
            } else {
                uq.setUpdateColumn("ISENABLED", true);
            }
            DataAccessUtil.getInstance().update(uq);
            menuData.put("ISENABLED", !isEnabled);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", menuDet.toString(), "", 2, 2);
            menuData.put("message", "Changed the menu status successfully");
            
        } catch (Exception ex) {
            menuData.put("message", "Unable to change the menu status");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Action","Error while enable/disable Menu Action.", ex.toString(), 1, 2);
            logger.log(Level.SEVERE, "Exception while enable/disable Request Action Menu  :: {0}", ex.getMessage());
            throw ex;
        }
        logger.log(Level.FINE, "Enable/Disable Request Action Menu Data :: {0}", menuData);
        return menuData;
    }
    
    /**
     * Returns Menu Action Select Query
     * 
     * @return SelectQueryImpl sq
     */
    public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
        // Base query for menus: MenuAction joined to MenuToExecutor, MenuToTemplates and
        // MenuToRoles on MENUID, and MenuToExecutor to ExternalActions on EXECUTORID, selecting
        // all columns of all five tables. Callers add their own criteria and sorting, as
        // getAllMenuDetails does.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
        String[] joinCol11 = { "MENUID" };
        Join join1 = new Join("MenuAction", "MenuToExecutor", joinCol11, joinCol11, 1);
        sq.addJoin(join1);
        Join join2 = new Join("MenuAction", "MenuToTemplates", joinCol11, joinCol11, 1);
        sq.addJoin(join2);
        Join join3 = new Join("MenuAction", "MenuToRoles", joinCol11, joinCol11, 1);
        sq.addJoin(join3);
        String[] joinCol41 = { "EXECUTORID" };
        Join join4 = new Join("MenuToExecutor", "ExternalActions", joinCol41, joinCol41, 1);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("MenuToExecutor", "*"));        
        sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToRoles", "*"));
        sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
        sq.addSelectColumn(Column.getColumn("ExternalActions", "*"));
        logger.log(Level.FINE, " External Action Menu Select Query ::{0}", sq);
        return sq;
    }
    
    /**
     * Returns all Menu Details
     * 
     * @return JSONObject menuDetails
     */
    public JSONObject getAllMenuDetails() throws Exception {
        // Served from the cache under REQUEST_TO_ACTIONMENUS when present; otherwise the array is
        // rebuilt from the database and cached with the names of the five tables it reads.
        JSONArray menuDetailsArr = (JSONArray) SDCacheUtil.getFromCache("REQUEST_TO_ACTIONMENUS");
        logger.log(Level.FINE, " External Action Menu Details in Cache ::{0}", menuDetailsArr);
        if (menuDetailsArr == null) {
            SelectQueryImpl sq = getMenuItemsSelectQuery();
            // Limited to MODULE "Request" and sorted on MENUID, so the cached array lists menus in
            // id order.
            Criteria module_crit = new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", 0);
            sq.setCriteria(module_crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("MenuAction", "MENUID"), true));
            DataObject menuListDO = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, " External Action Menu DO ::{0}", menuListDO);
            Iterator iter = menuListDO.getRows("MenuAction");
            menuDetailsArr = new JSONArray();
            // Template and role names are loaded once per rebuild and looked up for every menu,
            // rather than queried per menu row.
            JSONObject allTempJSON = getAllTemplateDetails();
            Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
            while (iter.hasNext()) {
                Row menuRow = (Row) iter.next();
                JSONObject menuJSON = new JSONObject();
                menuJSON.put("MENUID", menuRow.get("MENUID"));
                menuJSON.put("NAME", menuRow.get("NAME"));
                menuJSON.put("DESCRIPTION", menuRow.get("DESCRIPTION"));
                Integer forTemplates = (Integer) menuRow.get("FOR_TEMPLATES");
                Boolean isForAllRoles = (Boolean) menuRow.get("IS_ALL_ROLES");
                menuJSON.put("ALL_ROLES", isForAllRoles);
                menuJSON.put("FOR_TEMPLATES", forTemplates);
                menuJSON.put("ISENABLED", menuRow.get("ISENABLED"));
                
                // Executor links are found inside the already-fetched DataObject, not by a new
                // query. An HTML_LOAD executor fills HTML_LOAD; any other fills EXECUTORTYPE and
                // EXECUTOR, so with two non-HTML executors the later row would overwrite the
                // earlier.
                Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuRow.get("MENUID"), 0);
                Iterator menuExRows = menuListDO.getRows("MenuToExecutor", menuExCrit);
                while (menuExRows.hasNext()) {
                    Row row = (Row) menuExRows.next();
                    Criteria menuCrit = new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), row.get("EXECUTORID"), 0);
                    Row menuDetRow = menuListDO.getRow("ExternalActions", menuCrit);
                    if(menuDetRow.get("EXECUTIONTYPE").equals("HTML_LOAD")){
                        menuJSON.put("HTML_LOAD", menuDetRow.get("EXECUTOR"));
                    } else {
                        menuJSON.put("EXECUTORTYPE", menuDetRow.get("EXECUTIONTYPE"));
                        menuJSON.put("EXECUTOR", menuDetRow.get("EXECUTOR"));
                    }
                }
                // Mirrors saveMenuAction: TEMPLATES is built only when FOR_TEMPLATES is 4, and
                // each stored template id must still exist in allTempJSON or getJSONObject throws
                // and the rebuild fails.
                if (forTemplates == 4) {
                    Criteria menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuRow.get("MENUID"), 0);
                    Iterator menuTempItr = menuListDO.getRows("MenuToTemplates", menuTempCrit);
                    JSONObject tempJSON = new JSONObject();
                    while (menuTempItr.hasNext()) {
                        Row menuTempRow = (Row) menuTempItr.next();
                        Long tempId = (Long) menuTempRow.get("TEMPLATEID");
                        JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId.toString());
                        tempJSON.put(tempId.toString(), tempDetJSON.get("TEMPLATENAME"));
                    }
                    menuJSON.put("TEMPLATES", tempJSON);
                }
                // ROLES is built only when ALL_ROLES is false, mapping each linked role id to its
                // name; an id missing from getUserRoles maps to null.
                if (!isForAllRoles) {
                    Criteria menuRolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuRow.get("MENUID"), 0);
                    Iterator menuRoleItr = menuListDO.getRows("MenuToRoles", menuRolesCrit);
                    JSONObject rolesJSON = new JSONObject();
                    while (menuRoleItr.hasNext()) {
                        Row menuRoleRow = (Row) menuRoleItr.next();
                        Long roleId = (Long) menuRoleRow.get("ROLEID");
                        rolesJSON.put(roleId.toString(), rolesTable.get(roleId));
                    }
                    menuJSON.put("ROLES", rolesJSON);
                }
                menuDetailsArr.put(menuJSON);
            }
            
            List tableNames = new ArrayList();
            tableNames.add("MenuAction");
            tableNames.add("MenuToTemplates");
            tableNames.add("MenuToRoles");
            tableNames.add("ExternalActions");
            tableNames.add("MenuToExecutor");
           
            SDCacheUtil.addToCache("REQUEST_TO_ACTIONMENUS", menuDetailsArr, tableNames);
        }

        // The cached array is wrapped in a fresh object under MENUS on each call.
        JSONObject menusObj = new JSONObject().put("MENUS", menuDetailsArr);
        return menusObj;
    }
    
    /**
     * Returns Particular Menu Details
     * 
     * @param Long
     *            menuId
     * @return JSONObject menuJSON
     * @throws java.lang.Exception
     */
    public JSONObject getMenuDetails(Long menuId) throws Exception {
        // Linear search of the cached menu list for menuId; when none matches, the result is an
        // empty object. Either way SELECTEDROLES is added, listing every role from getUserRoles as
        // {id, text}, not only the roles linked to the menu.
        JSONObject menusObj = getAllMenuDetails();
        JSONArray menuArray = menusObj.getJSONArray("MENUS");
        JSONObject menuJSON = new JSONObject();
        for (int i = 0; i < menuArray.length(); i++) {
            JSONObject menuObj = menuArray.getJSONObject(i);
            Long menuIdObj = menuObj.getLong("MENUID");
            if (menuIdObj.equals(menuId)) {
                menuJSON = menuObj;
                break;
            }
        }
        JSONArray rolesArray = new JSONArray();
        Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
        Iterator rolesIter = rolesTable.entrySet().iterator();
        while (rolesIter.hasNext()) {
            JSONObject rolesJSON = new JSONObject();
            Map.Entry roleEntry = (Map.Entry) rolesIter.next();
            rolesJSON.put("id", roleEntry.getKey());
            rolesJSON.put("text", roleEntry.getValue());
            rolesArray.put(rolesJSON);
        }
        menuJSON.put("SELECTEDROLES", rolesArray);
        logger.log(Level.INFO, " Get Particular External Action Menu Details::{0}", menuJSON);
        return menuJSON;
    }
    
    /**
     * Returns All Templates Details
     * 
     * @return JSONObject templateDetJSON
     */
    public JSONObject getAllTemplateDetails() {
        // Maps each template id, as a string, to its name, comments (as DESCRIPTION), catalog flag
        // and parent service. Any exception is printed and swallowed, so callers may get an empty
        // or partial map and then fail on getJSONObject for a missing id.
        JSONObject templateDetJSON = new JSONObject();
        try {
            DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO(true);
            if (tempDO.containsTable("RequestTemplate_List")) {
                Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
                while (tempRowItr.hasNext()) {
                    Row tempRow = (Row) tempRowItr.next();
                    JSONObject tempJSON = new JSONObject();
                    tempJSON.put("TEMPLATENAME", tempRow.get("TEMPLATENAME"));
                    tempJSON.put("DESCRIPTION", tempRow.get("COMMENTS"));
                    tempJSON.put("ISCATALOG", tempRow.get("IS_CATALOG_TEMPLATE"));
                    tempJSON.put("PARENT_SERVICE", tempRow.get("PARENT_SERVICE"));
                    templateDetJSON.put(tempRow.get("TEMPLATEID").toString(), tempJSON);
                    
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "Templates List for Request Action Menu::{0}", templateDetJSON);
        return templateDetJSON;
    }
    
    /**
     * Returns Particular Templates Details
     * 
     * @param Long
     *            tempId
     * @return JSONObject tempJSON
     */
    public JSONObject getTemplateDetails(Long tempId) {
        JSONObject tempJSON = null;
        try {
            // Reloads all templates for one lookup; an unknown id makes getJSONObject throw, which
            // is caught, so null is returned.
            JSONObject allTempJSON = getAllTemplateDetails();
            tempJSON = allTempJSON.getJSONObject(tempId.toString());            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempJSON;
    }

    private SelectQueryImpl getAutoActionsSelectQuery() throws Exception{
    	
    	// AUTOACTION JOIN
    	// SELECT QUERY
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AutoActions"));
                
        String[] action_ID   = {"ACTION_ID"};
        String[] a_Executor_ID   = {"ACTION_EXECUTORID"};
        String[] executor_ID = {"EXECUTORID"};
        
        Join join1 = new Join("AutoActions","Auto_Trigger",action_ID,action_ID,1);
        sq.addJoin(join1);
        Join join2 = new Join("AutoActions","ExternalActions",a_Executor_ID,executor_ID,1);
        sq.addJoin(join2);
        
        
        SortColumn sortCol4 = new SortColumn(Column.getColumn("Auto_Trigger", "ORDERID"),true);
        sq.addSortColumn(sortCol4);
        
        sq.addSelectColumn(Column.getColumn("AutoActions","*"));
        sq.addSelectColumn(Column.getColumn("Auto_Trigger","*"));
        sq.addSelectColumn(Column.getColumn("ExternalActions","*"));
        
        return sq;
    }

    public DataObject getActionTriggerDO(String module) throws Exception {
    	
    	// Per-module cache keyed by module plus "_AUTOACTIONS", e.g. "Request_AUTOACTIONS". On a
    	// miss the module's actions are fetched and cached with the three table names. A query
    	// failure is printed and swallowed, so null can be returned and nothing is cached.
    	DataObject actionTriggerDO = (DataObject) SDCacheUtil.getFromCache(module+"_AUTOACTIONS");
    	
    	if(actionTriggerDO == null) {
    		try{    	
    			SelectQueryImpl sq = this.getAutoActionsSelectQuery();
    			Criteria module_crit = new Criteria(Column.getColumn("AutoActions", "MODULE"), module, 0,Boolean.FALSE.booleanValue());
    			sq.setCriteria(module_crit);
    			actionTriggerDO = DataAccessUtil.getInstance().get(sq);
    			
    			List tableNames = new ArrayList();
    			tableNames.add("AutoActions");
    			tableNames.add("Auto_Trigger");
    			tableNames.add("ExternalActions");
    			SDCacheUtil.addToCache(module+"_AUTOACTIONS", actionTriggerDO,tableNames);
    			
    		}catch(Exception ex) {
    			ex.printStackTrace();
    		}	
    	}  		
    	
    	return actionTriggerDO;
    }
    
    public boolean isActionTriggerEnabled(String module) throws Exception {
    	
    	// True when the module's cached DataObject holds at least one AutoActions row whose
    	// ISENABLED is TRUE; a null or empty DataObject gives false.
    	DataObject actionTriggerDO = this.getActionTriggerDO(module);
    	Iterator<Row> rowItr;
    	boolean returnVal = false;
    
    	Criteria enableCr = new Criteria(Column.getColumn("AutoActions", "ISENABLED"),Boolean.TRUE, 0);

        if(!(actionTriggerDO == null || actionTriggerDO.isEmpty())) {
        	rowItr = actionTriggerDO.getRows("AutoActions",enableCr);
        	returnVal = rowItr.hasNext();
        }
        
        return returnVal;
    }
    
    public JSONObject getAutoActionConditionMap(HttpServletRequest request) throws Exception {
    
    	// Condition ids used throughout the criteria JSON, labelled from the resource keys: "1"
    	// contains, "2" does not contain, "3" is, "4" is not, "5" begins, "6" ends.
    	// getCriteriaJsonObject writes these ids as selcon and getSelectCritStr maps them back to
    	// labels.
    	JSONObject condObj = new JSONObject();
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	
    	condObj.put("1", bnd.getString("sdp.admin.rule.addrule.condition.contains"));
        condObj.put("2", bnd.getString("sdp.admin.rule.addrule.condition.dncontain"));
        condObj.put("3", bnd.getString("sdp.admin.rule.addrule.condition.is"));
        condObj.put("4", bnd.getString("sdp.admin.rule.addrule.condition.isnot"));
        condObj.put("5", bnd.getString("sdp.admin.rule.addrule.condition.begins"));
        condObj.put("6", bnd.getString("sdp.admin.rule.addrule.condition.ends"));
        
        return condObj;
    }
    
    public JSONObject getAutoAuctionCritValues(HttpServletRequest request,String isEdit) throws Exception {
    
               
        // A missing module parameter is treated as Request. For Request the map goes from
        // criterion id to localized label, the same ids getSelectValue returns; ids 8 and 55
        // appear only when Assets is enabled and 51 to 53 only when ProblemModule is enabled.
        // isEdit is passed on only for other modules.
        String module = request.getParameter("module");
        
        if(module != null && !module.equalsIgnoreCase("Request")){
        	return actionUtil.getModuleImpl(module).getAutoActionChangeCritValues(isEdit);
        }else {
          
        	JSONObject critObj = new JSONObject();
        	SDResourceBundle bnd = new SDResourceBundle(request);
        	
        	critObj.put("1", bnd.getString("sdp.admin.rule.addrule.criteria.sender"));
	        critObj.put("2", bnd.getString("sdp.common.mail.to"));
	        critObj.put("3", bnd.getString("sdp.admin.rule.addrule.criteria.cc"));
	        critObj.put("4", bnd.getString("sdp.requests.common.title"));
	        critObj.put("5", bnd.getString("sdp.requests.common.desc"));
	        critObj.put("7", bnd.getString("sdp.requests.common.dept"));
	        
	        if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
	        	critObj.put("8", bnd.getString("sdp.admin.rule.addrule.criteria.ciname"));
	          critObj.put("55", bnd.getString("sdp.request.serviceaffected"));
	        }
	
	        critObj.put("9", bnd.getString("sdp.requests.common.priority"));
	        critObj.put("10",bnd.getString("sdp.requests.common.category"));
	        critObj.put("49",bnd.getString("sdp.common.subcategory"));
	        critObj.put("50",bnd.getString("sdp.common.item"));
	        critObj.put("11", bnd.getString("sdp.requests.common.level"));
	        critObj.put("12", bnd.getString("sdp.requests.common.mode"));
	        critObj.put("13", bnd.getString("sdp.requests.common.status"));
	        critObj.put("14", bnd.getString("sdp.requests.common.queue"));
	        
	        // User-defined WorkOrder_Fields are added with the vector at index 8 supplying the
	        // keys and index 1 the labels, matched by position. Both inner vectors are read up to
	        // the alias vector's size, so they must be the same length.
	        Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");		  
			if(udfVec.size() > 0){
				Vector aliasVec = (Vector)udfVec.get(1);
				Vector selValueVec = (Vector)udfVec.get(8);
							
				int size = aliasVec.size();
				for (int l=0;l<size;l++)
				{
					String aliasName=(String)aliasVec.get(l);
					String selValue=(String)selValueVec.get(l);
					critObj.put(selValue.toString(), aliasName);
				}
			}
			
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
	        	critObj.put("51", bnd.getString("sdp.itil.common.urgency"));
	        	critObj.put("52", bnd.getString("sdp.problem.impact"));
	        	critObj.put("53", bnd.getString("sdp.requests.common.requesttype"));
	        	
	        }
			return critObj;
        }
        
    }
    
    public synchronized JSONObject getAllActionDetails(HttpServletRequest request) throws Exception {
    	
    	// Lists the module's auto actions from the cached DataObject: per action, its basic
    	// fields, the criteria entries recovered from its saved query, an HTML summary of them,
    	// and its trigger and executor. criteriaArray is reset per action before
    	// setCriteriaContents refills it.
    	JSONArray actionDetailsArr = new JSONArray();
    	JSONObject actionDetailsObj = new JSONObject();
    	JSONObject actionJSON;
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	StringUtil stringUtil = new StringUtil();
    	DataObject actionTriggerDO;
    	try {
    				    		    			
    		String module = request.getParameter("module");
    		
    		actionTriggerDO = this.getActionTriggerDO(module);    		
    	
    		// A null DataObject from getActionTriggerDO makes isEmpty throw; the catch prints it
    		// and the result lacks the ACTIIONS key. Since that key is put only after the loop, a
    		// failure on any action drops the whole list.
    		if(!actionTriggerDO.isEmpty()){
	    		if(actionTriggerDO.containsTable("AutoActions")) {
	    			
	    			Iterator actionIt = actionTriggerDO.getRows("AutoActions");
	    			
	    			while (actionIt.hasNext()) {
	                    actionJSON = new JSONObject();
	                    criteriaArray = new JSONArray();
	                    Row actionRow = (Row) actionIt.next();	                   
	                   
	                    actionJSON.put("ACTIONID", actionRow.get("ACTION_ID"));	                    
	                    actionJSON.put("ACTION_NAME", actionRow.get("ACTION_NAME"));
	                    // Long descriptions pass through getTrimmedString with a limit of 256
	                    // before display.
	                    String description =(String) actionRow.get("DESCRIPTION");
	                    if ((description != null))
	                    {
	                    	description = stringUtil.getTrimmedString(description,256);
	                    }
	                    actionJSON.put("DESCRIPTION", description);
	                    actionJSON.put("ISENABLED", actionRow.get("ISENABLED"));
	                    actionJSON.put("ISCASCADE", actionRow.get("ISCASCADE"));
	                    actionJSON.put("QUERYID",((Long)actionRow.get("QUERYID")));
	                    
	                    StringBuffer criteriaBuffer = new StringBuffer();                  
	                   
	                    // Actions without a saved query keep an empty criteria list and an empty
	                    // SELECTCRIT string.
	                    if (actionRow.get("QUERYID") != null) {
	                        SelectQuery sq = QueryUtil.getSelectQuery((Long) actionRow.get("QUERYID"));
	                        Criteria queryCriteria = sq.getCriteria();
	                        if (queryCriteria != null) {
	                            setCriteriaContents(queryCriteria, request, null);
	                        }
	                    }
	                    
	                    actionJSON.put("criteria", criteriaArray);
                        String selectCrtiStr = getSelectCritStr(criteriaArray,request);
	                    actionJSON.put("SELECTCRIT",selectCrtiStr);
	                    
	                    // Each action needs its matching Auto_Trigger and ExternalActions row in
	                    // the DataObject; a missing one leaves getRow without a row and the get
	                    // calls below throw.
	                    Criteria triggerCrit = new Criteria(Column.getColumn("Auto_Trigger", "ACTION_ID"), actionRow.get("ACTION_ID"), 0);
	                    Criteria executorCrit = new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), actionRow.get("ACTION_EXECUTORID"), 0);
	                    
	                    Row triggerRow = actionTriggerDO.getRow("Auto_Trigger", triggerCrit);
	                    Integer triggerId = (Integer)triggerRow.get("TRIGGERID");
	                    actionJSON.put("TRIGGERID",triggerId);
	                    actionJSON.put("TIMETOEXECUTE",(Integer)triggerRow.get("TIMETOEXECUTE"));
	                    
	                    Row executorRow = actionTriggerDO.getRow("ExternalActions", executorCrit);
	                    actionJSON.put("EXECUTORTYPE", executorRow.get("EXECUTIONTYPE"));
	                    actionJSON.put("EXECUTOR", executorRow.get("EXECUTOR"));
	                    actionDetailsArr.put(actionJSON);
	                }                
	    		}
    		}
    		
    		// Readers of this object must use the key exactly as spelled here, ACTIIONS.
    		actionDetailsObj.put("ACTIIONS", actionDetailsArr);
    		
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}    	
		return actionDetailsObj;    	
    }
    
    public HashMap getJsonMap(HttpServletRequest request,JSONObject validData) throws Exception {
    	
    	// Parses the items parameter, a JSON object whose values are arrays: "details" and
    	// "action" use their first element via getDetailsMap and getActionMap, and "criteria" is
    	// resolved by replaceValidData and turned into a SelectQuery by getRuleSelectQuery.
    	// Unknown keys are ignored; a missing "criteria" leaves critSql null. The result feeds
    	// createActionDefDO.
    	HashMap jsonMap = new HashMap();
    	
    	String jsonString = request.getParameter("items");    
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator keys = jsonObject.keys();
        HashMap<String,String> detailsMap = new HashMap<String,String>();
        HashMap<String,String> actionMap = new HashMap<String,String>();
        String module = request.getParameter("module");
        SelectQueryImpl critSql = null;
        // This local array shadows the criteriaArray field, so the shared field is not touched
        // here.
        JSONArray criteriaArray;
        while( keys.hasNext() ) {
            
            String criteriaId = (String)keys.next();
            criteriaArray = jsonObject.getJSONArray(criteriaId);
            
            if("details".equals(criteriaId)){
                JSONObject json = (JSONObject)  criteriaArray.get(0);
                detailsMap = getDetailsMap(json);
                
            }else if("criteria".equals(criteriaId)){
            	            	
               replaceValidData(criteriaArray,validData);
               critSql = getRuleSelectQuery(criteriaArray,module);                
            }
            else if("action".equals(criteriaId)){
                JSONObject json = (JSONObject)  criteriaArray.get(0);
                actionMap = getActionMap(json);
            }
        }
        jsonMap.put("detailsMap",detailsMap);
        jsonMap.put("critSql",critSql);
        jsonMap.put("actionMap",actionMap);
        return jsonMap;
    }
   
    //GET DETAILS MAP FROM JSON OBJECT
        
    public HashMap<String,String> getDetailsMap(JSONObject json) throws Exception{
        
        // Copies only the keys present, each decoded by checkJSONStr; absent keys stay absent, so
        // createActionDefDO gets null for them.
        HashMap<String,String> detailsMap = new HashMap<String,String>();
        
        if(json.has("name")){
            detailsMap.put("name", checkJSONStr(json.getString("name")));
        }
        
        if(json.has("desc")){
            detailsMap.put("desc", checkJSONStr(json.getString("desc")));
        }
        
        if(json.has("trigger")){
            detailsMap.put("trigger", checkJSONStr(json.getString("trigger")));
        }
        
        if(json.has("executiontime")){
            detailsMap.put("executiontime", checkJSONStr(json.getString("executiontime")));
        }        
        
        if(json.has("cascade")){
            detailsMap.put("cascade", checkJSONStr(json.getString("cascade")));
        }
        
        return detailsMap;
    }
    
    //GET ACTION MAP FROM JSON OBJECT
    
    public HashMap<String,String> getActionMap(JSONObject json) throws Exception{
        
        // Same pattern for exe_type and executor, which become the ExternalActions EXECUTIONTYPE
        // and EXECUTOR.
        HashMap<String,String> actionMap = new HashMap<String,String>();        
        
        if(json.has("exe_type")){
            actionMap.put("exe_type", checkJSONStr(json.getString("exe_type")));
        }
        
        if(json.has("executor")){
            actionMap.put("executor", checkJSONStr(json.getString("executor")));
        }
        
        return actionMap;
    }
    
     
    public String checkJSONStr(String str) throws Exception{
        // Restores characters the client sends as placeholders, e.g. "a@@ampersand@@b@@question@@"
        // becomes "a&b?". @@nbsp@@ becomes the text "&nbsp;", not a space. replaceAll reads the
        // patterns as regexes, which match literally here as they hold no regex metacharacters.
        str = str.replaceAll("@@hash@@","#");
        str = str.replaceAll("@@nbsp@@","&nbsp;");
        str = str.replaceAll("@@ampersand@@","&");
        str = str.replaceAll("@@percentage@@","%");
        str = str.replaceAll("@@question@@","?");
        str = str.replaceAll("@@rightarrow@@",">");
        str = str.replaceAll("@@leftarrow@@","<");
        return str;
    }    
    
    
    private JSONArray replaceValidData(JSONArray criteriaArray,JSONObject validData) throws JSONException {
    	
    	// Only entries with selcrit "54" change: their comma-separated names are trimmed,
    	// upper-cased and replaced by the value validData holds under that key, e.g. "abc, def"
    	// becomes validData["ABC"] + "," + validData["DEF"]. Blank pieces are skipped; a name
    	// missing from validData makes getString throw. The array is changed in place and
    	// returned.
    	JSONObject criteriaObj;
    	String selCrit;
    	
    	for(int i=0; i < criteriaArray.length(); i++){
    		criteriaObj =(JSONObject)criteriaArray.get(i);
    		selCrit = (String)criteriaObj.get("selcrit");
    		
    	
    		if(selCrit.equals("54")){
	    		String values =(String) criteriaObj.get("values");
	    		String ids = new String();
	    		String[] valArray = values.split(","); 
	    		
	    		for(int j=0; j < valArray.length; j++){
	    			
	    			if(!valArray[j].trim().isEmpty()){
		    			if(ids.isEmpty()){
		    				ids = (String) validData.getString(valArray[j].toUpperCase().trim());
		    			}else{
		    				ids = ids+","+ (String) validData.getString(valArray[j].toUpperCase().trim());
		    			}
	    			}	    			
	    		}	    		
	    		criteriaObj.put("values",ids);	
    		}
    	}    	
    	
    	return criteriaArray;
    }
    
    
    // BUILD SELECT CRITERIA QUERY
    
    public SelectQueryImpl getRuleSelectQuery(JSONArray critArray,String module) throws Exception{       
        
        // Folds the criteria entries into one Criteria through SDRuleFilterUtil.getRuleCriteria,
        // passing each as "selcrit,values" with its condition and module, e.g. selcrit "9" with
        // values "2,3" gives "9,2,3".
        Criteria queryCriteria = null;
        JSONObject json;
        
        for(int i=0; i < critArray.length(); i++){
            
            json = (JSONObject)  critArray.get(i);
            String comp = "and";
            boolean isAnd = true;
            // Each criterion is joined to the ones before it by its own comp, as
            // setCriteriaContents writes it. Only "or", after placeholder decoding, gives OR.
            // Anything else, or a missing comp, gives AND. The first entry is passed AND.
            if((i-1) != -1){
                if(json.has("comp")){
                    comp = checkJSONStr(json.getString("comp"));
                }
                if((comp != null && !"".equals(comp)) && "or".equals(comp)){                 
                    isAnd = false;
                }
            }
            String selcrit = null;
            String condVal = null;
            String values = null;
            
            if(json.has("selcrit")){
                 selcrit = checkJSONStr(json.getString("selcrit"));                 
            }
            
            if(json.has("selcon")){
                 condVal = checkJSONStr(json.getString("selcon"));
            }
            if(json.has("values")){
                 values = checkJSONStr(json.getString("values"));
            }
            
            // The notAssignedVAL marker written by getCriteriaJsonObject is turned back into -3
            // before the criterion is built, e.g. "notAssignedVAL,4" becomes "-3,4".
            if(values != null && values.contains("notAssignedVAL")){
                values = values.replaceAll("notAssignedVAL","-3");
            }         
            String val = selcrit+","+values;            
            
            queryCriteria = SDRuleFilterUtil.getRuleCriteria(val,queryCriteria,isAnd,condVal,module);
            logger.log(Level.INFO,"getRuleSelectQuery queryCriteria:::::"+queryCriteria);
        }
        
        BusinessRuleDefAction ruleDef = new BusinessRuleDefAction();
          
        SelectQueryImpl selCrit = null;
        
        // The base query comes from BusinessRuleDefAction for Request and from the module
        // implementation otherwise. An empty criteria array leaves queryCriteria null and ends in
        // the "Empty Criteria" exception.
        if(module.equalsIgnoreCase("Request")){
        	selCrit  = ruleDef.createSelectQuery();
        }else {
        	selCrit = actionUtil.getModuleImpl(module).createSelectQuery();
        }
        
        if(queryCriteria != null){
            selCrit.setCriteria(queryCriteria);
            return selCrit;
        }else {
            throw new Exception("Empty Criteria");
        }
              
    }

    public SelectQueryImpl createActionSelectQuery(Long actionID)throws Exception{
    	// Query for one auto action with its executor and trigger; the ACTION_ID criterion is
    	// applied only when actionID is non-null, so null selects every action with those joins.
    	SelectQueryImpl sqi = new SelectQueryImpl(new Table("AutoActions"));
    	Criteria criteria = new Criteria(Column.getColumn("AutoActions","ACTION_ID"),actionID,0);
    	String[] joinCol11 = {"ACTION_EXECUTORID"};
    	String[] joinCol12 = {"EXECUTORID"};
    	Join join1 = new Join("AutoActions","ExternalActions",joinCol11, joinCol12,1);    	
    	sqi.addJoin(join1);
    	
        String[] joinCol21 = {"ACTION_ID"};
    	String[] joinCol22 = {"ACTION_ID"};
    	Join join2 = new Join("AutoActions","Auto_Trigger",joinCol21, joinCol21,1);
    	sqi.addJoin(join2);
    	
    	sqi.addSelectColumn(Column.getColumn("AutoActions", "*"));
    	sqi.addSelectColumn(Column.getColumn("ExternalActions", "*"));
    	sqi.addSelectColumn(Column.getColumn("Auto_Trigger", "*"));
    	if(actionID != null && criteria != null){
    		sqi.setCriteria(criteria);
    	}
    	return sqi;
    }
    
    public DataObject createActionDefDO(DataObject actionDO, HttpServletRequest request, HashMap jsonMap ) throws Exception{
        
        // Fills the ExternalActions, AutoActions and Auto_Trigger rows for an action from the maps
        // of getJsonMap. An existing action is recognized by an AutoActions row already in
        // actionDO, and its rows are updated in place; otherwise new rows are added, so actionDO
        // must be non-null.
        HashMap<String,String> detailsMap = (HashMap<String, String>) jsonMap.get("detailsMap");
        SelectQueryImpl critSql = (SelectQueryImpl) jsonMap.get("critSql");
        HashMap<String,String> actionMap = (HashMap<String, String>) jsonMap.get("actionMap");
        String module = request.getParameter("module");

        Integer triggerID = new Integer(1);
        String trigger = detailsMap.get("trigger");
        String timeToExe = detailsMap.get("executiontime");
        // trigger must be a numeric string, or new Integer throws NumberFormatException; "0" skips
        // all changes and returns actionDO as given.
        triggerID = new Integer(trigger);
        
        if(triggerID.intValue() != 0){
            Long actionId = null;
            Long queryId = null;
            if(actionDO != null && actionDO.containsTable("AutoActions")){                
                Row action_row = actionDO.getRow("AutoActions");
                actionId = (Long)action_row.get("ACTION_ID");
                queryId = (Long)action_row.get("QUERYID");
            }                    
            Row executor_Row = new Row("ExternalActions");
            // For an existing action, actionDO must also hold its ExternalActions and Auto_Trigger
            // rows, since getRow reads them here and below.
            if(actionId != null){
                executor_Row = actionDO.getRow("ExternalActions");
            }
            String cascadeStr = detailsMap.get("cascade");
            Boolean isCascade = false;
            if("true".equals(cascadeStr)){
                isCascade = true;
            }
            executor_Row.set("EXECUTIONTYPE",actionMap.get("exe_type"));
            executor_Row.set("EXECUTOR",actionMap.get("executor"));
            if(actionId != null){
                actionDO.updateRow(executor_Row);
            }else {
                actionDO.addRow(executor_Row);
            }
            // A saved action keeps its ORDERID; a new one gets one more than the module's current
            // maximum from getOrderID.
            Long previousOrderId = null;
            Long orderId = null;
            if(actionId != null){
                Row trigger_row = actionDO.getRow("Auto_Trigger");
                previousOrderId = (Long)trigger_row.get("ORDERID");
            }
            logger.log(Level.INFO,"previousOrderId   : {0}",previousOrderId);
            if(previousOrderId == null){               
                orderId = getOrderID(triggerID,module); 
            }else {                
                orderId = previousOrderId;        
            }

            // The criteria query is persisted at once, apart from actionDO, and each call stores a
            // new SelectQuery whose QUERYID is then set on the action row.
            DataObject crit_DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(critSql,crit_DO);
            ResourcesUtil.getInstance().getPersistenceRemote().add(crit_DO);
            Long queryID = (Long)row.get("QUERYID");

            //Adding data to Auto_Actions
            
            Row auto_ActionsRow = new Row("AutoActions");
            if(actionId != null){
                auto_ActionsRow = actionDO.getRow("AutoActions");
            }
            auto_ActionsRow.set("MODULE", module);
            // The AutoActions row takes the executor row's EXECUTORID, and the trigger row below
            // copies ACTION_ID from the AutoActions row, so all three refer to each other inside
            // actionDO.
            auto_ActionsRow.set("ACTION_EXECUTORID", executor_Row.get("EXECUTORID"));
            auto_ActionsRow.set("ACTION_NAME", detailsMap.get("name"));
            auto_ActionsRow.set("DESCRIPTION", detailsMap.get("desc"));
            auto_ActionsRow.set("ISCASCADE", isCascade);
            auto_ActionsRow.set("QUERYID", queryID);
            if(actionId != null){
                actionDO.updateRow(auto_ActionsRow);
            }else {
                actionDO.addRow(auto_ActionsRow);
            }            
            
            //Adding data to Auto_Trigger
            
            Row auto_TriggerRow = new Row("Auto_Trigger");
            if(actionId != null){
                auto_TriggerRow = actionDO.getRow("Auto_Trigger");
            }
            auto_TriggerRow.set("ACTION_ID", auto_ActionsRow.get("ACTION_ID"));
            auto_TriggerRow.set("TRIGGERID", triggerID);  
            auto_TriggerRow.set("ORDERID", orderId);
            // executiontime goes through Integer.parseInt, so a missing or non-numeric value
            // throws NumberFormatException after the query row has already been stored.
            auto_TriggerRow.set("TIMETOEXECUTE",Integer.parseInt(timeToExe));
            if(actionId != null){
                actionDO.updateRow(auto_TriggerRow);
            }else {
                actionDO.addRow(auto_TriggerRow);
            }    
        }     
        return actionDO;
    }
    
    /**
     * Returns the next OrderID for the auto actions of the given module
     * 
     * @param Integer triggerID
     * @param String module
     * @return orderID 
     */
    private Long getOrderID(Integer triggerID,String module) throws Exception {
        // Reads the highest ORDERID among Auto_Trigger rows joined to the module's AutoActions and
        // returns one more, e.g. a maximum of 7 gives 8; no rows or only null ORDERIDs give 1.
        // triggerID is not part of the query, so numbering runs across all triggers of a module.
        Long orderId = null;
        Connection conn = null;
        try{
           SelectQueryImpl sqi = new SelectQueryImpl(new Table("Auto_Trigger"));
           String[] trigCol = {"ACTION_ID"};
           String[] actionCol = {"ACTION_ID"};
           Join actionTrig = new Join("Auto_Trigger", "AutoActions",actionCol,trigCol,2);
           sqi.addJoin(actionTrig);
           sqi.addSelectColumn(Column.getColumn("Auto_Trigger", "ORDERID").maximum());
           sqi.setCriteria(new Criteria(Column.getColumn("AutoActions","MODULE"), module, 0));
                  
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            
            Object value = null;
            DataSet ds = relapi.executeQuery(sqi, conn);
            while (ds.next()) {
                value = ds.getValue(1);
                if(value != null){
                    orderId = (Long) value; 
                }
            }
            // The connection is closed here and again in finally through DBUtilities; query errors
            // are printed and rethrown.
            ds.close();  
            if(conn != null) {
                conn.close();
            }    
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
        	try{
	            if(conn != null ){
	                DBUtilities.getInstance().closeConnection(conn);
	            }
        	}catch(Exception ex) { }
        }
        if(orderId == null){
            orderId = new Long(1);
        }else{
            orderId++;
        }
        logger.log(Level.INFO,"getOrderID:::::"+orderId);
        return orderId;
    }
    
    //DELETE Action
    public void deleteAutoAction(HttpServletRequest request) throws Exception {
    	
    	// Deletes one auto action and its saved query in a single transaction, logging the
    	// session's loginName. A blank or missing action_id, or an id with no row, does nothing.
    	// Every exception, a non-numeric id included, is caught, rolled back and logged, so the
    	// caller never sees one.
    	String actionIDStr = request.getParameter("action_id");
        String errorType = "Success";
        DataObject actionDO;
        String aName = "";
        String module = request.getParameter("module");
        Long actionID;
        Criteria del_crit;
        try{  
            if((actionIDStr != null) && !"".equals(actionIDStr.trim())){
                actionID = new Long(actionIDStr);
                del_crit = new Criteria(Column.getColumn("AutoActions", "ACTION_ID"), actionID, 0);
                
                actionDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AutoActions", del_crit);
                if(actionDO.containsTable("AutoActions")){
                    String userName = (String) request.getSession().getAttribute("loginName");
                    aName = (String)actionDO.getFirstValue("AutoActions", "ACTION_NAME");
                    String comm = (String)actionDO.getFirstValue("AutoActions", "DESCRIPTION");
                    Long queryId = (Long)actionDO.getFirstValue("AutoActions", "QUERYID");
                    // The query stored by createActionDefDO is removed together with the action,
                    // found through the action's QUERYID.
                    Criteria select_delCrit = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, 0);
                    StringBuffer delBuf = new StringBuffer();
                    delBuf.append("User:").append(userName).append(" trying to delete Auto Action\n");
                    delBuf.append("Action Name:").append(aName).append("  Description:").append(comm).append("\n");
                    logger.log(Level.INFO,"Trying to delete Auto Action by {0}:::: {1}",new Object[] {userName,delBuf.toString()});
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(del_crit);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(select_delCrit);
                    ResourcesUtil.getInstance().getUserTransaction().commit();  
                    // module must be non-null here and in the catch, since toUpperCase is called
                    // on it.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+ " Custom Action Triggers","Action --> " + aName+ " deleted", null, 2, 3);
                }
             }  
            
         } catch(Exception dae) {
        	ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+ " Custom Action Triggers","Error while deleting action", dae.toString(), 1, 3);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
        }            
    }
            
    public synchronized JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception{

        // Returns {details, criteria, action} arrays for the edit form: details holds name, desc
        // (empty when null), isenabled, iscascade, trigger and timetoexecute as a string; criteria
        // is recovered into the shared criteriaArray from the saved query; action holds exe_type
        // and executor. A missing action_id makes new Long throw; an id with no action gives an
        // empty object.
        JSONObject mainJson = new JSONObject();
        JSONObject actionJson;
        SelectQueryImpl sq = this.getAutoActionsSelectQuery();
        
        String actionId = request.getParameter("action_id");
        Criteria crit = new Criteria(Column.getColumn("AutoActions", "ACTION_ID"), new Long(actionId), 0);
        sq.setCriteria(crit);
        DataObject action_DO = DataAccessUtil.getInstance().get(sq);
        if(action_DO != null && action_DO.containsTable("AutoActions")){
            JSONArray detailsArray = new JSONArray();
            criteriaArray = new JSONArray();
            actionArray = new JSONArray();
            
            Row autoActionRow = action_DO.getFirstRow("AutoActions");
             String actionName = (String)autoActionRow.get("ACTION_NAME");
             String comments = (String)autoActionRow.get("DESCRIPTION");
             if(comments == null){
                 comments = "";
             }
             Boolean isEnabled = (Boolean)autoActionRow.get("ISENABLED");
             Boolean isCascade = (Boolean)autoActionRow.get("ISCASCADE");
             Long queryId = (Long)autoActionRow.get("QUERYID");
            JSONObject detailsJson = new JSONObject();
            detailsJson.put("name",actionName); 
            detailsJson.put("desc",comments);
            detailsJson.put("isenabled",isEnabled);
            detailsJson.put("iscascade",isCascade);
            
            if(action_DO != null && action_DO.containsTable("Auto_Trigger")){
                                
                Row trig_Row = action_DO.getFirstRow("Auto_Trigger");
                Integer triggerID = (Integer)trig_Row.get("TRIGGERID");                
                Integer timeToExeID = (Integer)trig_Row.get("TIMETOEXECUTE");                
                detailsJson.put("trigger",triggerID);
                detailsJson.put("timetoexecute",timeToExeID.toString());
            }               

            detailsArray.put(detailsJson);            
            mainJson.put("details",detailsArray);
            
            if(queryId != null ){
                SelectQuery sqi = QueryUtil.getSelectQuery(queryId);
                Criteria queryCriteria = sqi.getCriteria();
                if(queryCriteria != null){
                    setCriteriaContents(queryCriteria,request,null);
                }
            }
            mainJson.put("criteria",criteriaArray);     
                        
            if(action_DO.containsTable("ExternalActions")){                
                Row extActionRow = action_DO.getFirstRow("ExternalActions");
                String execution_Type = (String)extActionRow.get("EXECUTIONTYPE");
                String executor = (String)extActionRow.get("EXECUTOR");
                actionJson = new JSONObject();
                actionJson.put("exe_type",execution_Type);
                actionJson.put("executor",executor);
                actionArray.put(actionJson);
            }
            mainJson.put("action",actionArray);
        }
        return mainJson;
    }
    
    //Enabling or disabling an Action
    
    public String enableDisableAction(HttpServletRequest request) throws Exception{
        
        // Flips ISENABLED and returns the new state: an enabled action becomes disabled and
        // "disable" is returned, a disabled one enabled and "enable" returned. action_Id is used
        // as a string in the criterion. Failures roll back, log and rethrow.
        String isEnabled = "enable";
        String module = request.getParameter("module");
        try{
            Boolean updateVal = true; 
            String actionId = request.getParameter("action_Id");
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("AutoActions"));
            sqi.addSelectColumn(Column.getColumn("AutoActions", "*"));  

            Criteria en_crit = new Criteria(Column.getColumn("AutoActions", "ACTION_ID"), (Object)actionId, 0);
            sqi.setCriteria(en_crit);
            DataObject action_DO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
            String action_Name = (String)action_DO.getFirstValue("AutoActions", "ACTION_NAME");          
            Boolean is_Enabled = (Boolean)action_DO.getFirstValue("AutoActions", "ISENABLED");            
            if(is_Enabled){
                updateVal = false;
                isEnabled = "disable";
            }            
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DBUtilities.getInstance().updateColumnStatus("AutoActions", "ISENABLED", updateVal, en_crit);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            String message = "Action --> " + action_Name + " disabled";
            if(updateVal){
                message = "Action --> " + action_Name + " enabled";
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+ " Custom Action Triggers",message, null, 2, 2);
            
        }catch(Exception ex){
        	ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
        	ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+ "Custom Action Triggers","Error while enabling/disabling the aciton", ex.toString(), 1, 1);
        	throw ex;
        }
        return isEnabled;
    }

    public boolean checkDuplitaceActionName(String name, String id, String table,String column,String columnId,String module) throws Exception {
        // Returns true when any row of table matches the combined criteria: column against the
        // trimmed name, the module too when table is AutoActions in any case, and, when id is
        // given, a further criterion on columnId with id and comparator 1.
        Criteria nameCheckCrit = new Criteria(Column.getColumn(table, column), name.trim(), 0, false);
        
        if(table.equalsIgnoreCase("AUTOACTIONS")){ 
			Criteria moduleCrit = new Criteria(Column.getColumn(table, "MODULE"), module, 0,Boolean.FALSE.booleanValue()); 
			nameCheckCrit = nameCheckCrit.and(moduleCrit);
        }             
        
        if(id != null){
            Criteria idCheckCrit = new Criteria(Column.getColumn(table, columnId), id, 1, false);
            nameCheckCrit = nameCheckCrit.and(idCheckCrit);
        }        
        
        DataObject nameCheckObj = DataAccessUtil.getInstance().get(table, nameCheckCrit);
        
        if (nameCheckObj != null && !nameCheckObj.isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    private boolean checkForWORec(Criteria queryCriteria){
        // True only when both children exist and each has a column in WorkOrder_Recipients; a
        // child whose column cannot be read throws, which is caught and gives false.
        // setCriteriaContents uses it to spot the recipient pair.
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        try{
            if((left_criteria == null) || (right_criteria == null)){
                return false;
            }
            String TableName1 = right_criteria.getColumn().getTableAlias();
            String TableName2 = left_criteria.getColumn().getTableAlias();
            if(!TableName1.equals("WorkOrder_Recipients") || !TableName2.equals("WorkOrder_Recipients")){
                return false;
            }else{
                return true;
            }
        }catch(Exception e){
            return false;
        }    
    }     
    
   
    
    /**
     * Operator of the node that holds a recipient pair; it is only overwritten, never cleared, so
     * the last value stays for later walks.
     */
    private static String old_comp = null;
    
    public void setCriteriaContents(Criteria queryCriteria,HttpServletRequest request,String comp) throws Exception{     
        
       
        // Walks the saved criteria tree left before right, turning each leaf into an entry via
        // setJsonValues. A right child gets its parent's operator lower-cased as comp; a left
        // child gets null and so "and" unless it carries its own operator. E.g. (A AND B) OR C
        // yields A "and", B "and", C "or", matching how getRuleSelectQuery rebuilds left to right.
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();

        if(queryCriteria.getOperator() != null){
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }if(comp == null){
            comp = "and";
        }
        if((left_criteria == null) && (right_criteria == null)){
            String TableName = queryCriteria.getColumn().getTableAlias();
            String name = queryCriteria.getColumn().getColumnName();

            // Inside a recipient pair the leaves use old_comp, the pair's parent operator. The
            // RECIPIENT_EMAIL leaf produces no entry and stores its value and comparator for the
            // TO/CC leaf, so it must be visited before its partner for the entry to carry the
            // address.
            if(TableName.equals("WorkOrder_Recipients")){
                comp = (old_comp != null) ? old_comp : comp;
            }
            if(TableName.equals("WorkOrder_Recipients") && (name.equals("RECIPIENT_EMAIL"))){
                isToOrccFieldVal = queryCriteria.getValue();
                toOrccFieldcompVal = queryCriteria.getComparator();
            }else{
                setJsonValues(queryCriteria,comp,request);
            }
        }else{
            if(left_criteria != null){
                if(checkForWORec(left_criteria)){
                    old_comp = comp;
                }
                setCriteriaContents(left_criteria,request,null);
            }
        }
        if(right_criteria != null){
            if(checkForWORec(right_criteria)){
                old_comp = comp;
            }
            setCriteriaContents(right_criteria,request,comp);
        }
    }
    
    //Sets the Json Array values
    
    
    private void setJsonValues(Criteria crit,String comp,HttpServletRequest request) throws Exception{
        
        // Leaves for which getCriteriaJsonObject returns null add nothing to the array.
        JSONObject jsonObj = getCriteriaJsonObject(crit,comp,request);
        if(jsonObj != null){
            criteriaArray.put(jsonObj);  
        }
    }
    
    private JSONObject getCriteriaJsonObject(Criteria crit,String comp ,HttpServletRequest request) throws Exception{    	    	
    
    	String module = request.getParameter("module");
    	
        // Produces {comp, selcrit, selcon, values, critTxt} for one leaf; selcrit comes from
        // getSelectValue for Request and from the module implementation otherwise.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("comp", comp);
        String condVal = null;
        String finalVal = null;
        int compVal = crit.getComparator();
        Object obj = crit.getValue();
        String selCrit = null; 
        
        if(module.equalsIgnoreCase("request")){
        	selCrit = getSelectValue(crit);
        }else {
        	selCrit = actionUtil.getModuleImpl(module).getSelectValue(crit);
        }
        
        jsonObj.put("selcrit", selCrit);
        
        if((obj != null) && (obj instanceof String)){
            String value = (String) crit.getValue();
            // For TO and CC the leaf's own value is replaced by the address saved from the
            // RECIPIENT_EMAIL leaf, and the hand-off fields are reset so the next pair starts
            // empty.
            if("2".equals(selCrit) || "3".equals(selCrit)){
                value = (String) isToOrccFieldVal;
                compVal = toOrccFieldcompVal;
                isToOrccFieldVal = "";
                toOrccFieldcompVal = -1;
            }
            
            int firstPerInd = value.indexOf("*");
            int lastPerInd = value.lastIndexOf("*");
            
            int valLength = value.length();
    
            // Comparator 2 with a single trailing star gives "5", a single leading star "6",
            // otherwise "1" with the outer stars stripped: "abc*" gives 5/"abc", "*abc" 6/"abc",
            // "*abc*" 1/"abc". Comparator 3 is the same except "2" for the last case; 0 gives "3"
            // and 1 gives "4" with the value unchanged.
            if(compVal == 2){
                if((firstPerInd == valLength -1) && (firstPerInd == lastPerInd)){
                    condVal = "5";
                    finalVal = value.substring(0,firstPerInd);
                }else if((firstPerInd == 0) && (firstPerInd == lastPerInd)){
                    condVal = "6";
                    finalVal = value.substring(1,valLength);
                }else{
                    condVal = "1";
                    finalVal = value.substring(firstPerInd+1,lastPerInd);
                }
            }else if(compVal == 3){
                if((firstPerInd == valLength -1) && (firstPerInd == lastPerInd)){
                    condVal = "5";
                    finalVal = value.substring(0,firstPerInd);
                }else if((firstPerInd == 0) && (firstPerInd == lastPerInd)){
                    condVal = "6";
                    finalVal = value.substring(1,valLength);
                }else{
                    condVal = "2";
                    finalVal = value.substring(firstPerInd+1,lastPerInd);
                }
            }else if(compVal == 0){
                condVal = "3";
                finalVal = value;
            }else if(compVal == 1){
                condVal = "4";
                finalVal = value;
            }
            
            
        }else if((obj != null) && obj.getClass().isArray()){            
            
            // Array values are read back from the criterion's text: the part between the first "("
            // after index 0 and the first ")" is split on commas, and each piece is cut from after
            // its first quote to before its last character, e.g. " '13'" gives "13". Comparator 8
            // gives "3" and 9 gives "4".
            String vals = crit.toString(); 
            
            int startInd = vals.indexOf("(", 1);
            int endInd = vals.indexOf(")");
            vals = vals.substring(startInd+1, endInd);
            String [] values = vals.split(",");
            
            for(int i=0;i < values.length;i++){
                String preVal = values[i];
                preVal = preVal.substring(preVal.indexOf("'")+1, preVal.length()-1);
                if(finalVal == null){
                    finalVal = preVal;
                }else{
                    finalVal = finalVal + "," + preVal;
                }
            }
            if(compVal == 8){
                condVal = "3";
            }else if(compVal == 9){
                condVal = "4";
            }
        }else if(obj == null){
            // A null value becomes notAssignedVAL, with "3" for comparator 0 and "4" for 1;
            // getRuleSelectQuery turns it back into -3. Any other value type returns null and the
            // leaf is skipped.
            String vals = crit.toString();
           
                finalVal ="notAssignedVAL";
            
            if(compVal == 0){
                condVal = "3";
            }else if(compVal == 1){
                condVal = "4";
            }
        
        }else{
            return null;
        }
        if(finalVal == null){
            return null;
        }else{
            jsonObj.put("selcon",condVal);
            jsonObj.put("values",finalVal);
        }
        
        String critTxt = null;
                
        // critTxt is the localized "not assigned" label for a null value, else the names from
        // getCriteriaDisplayValues. For selcrit 54 outside Request, values is replaced by those
        // names, with "Not Assigned" swapped for the localized no-site label.
        if("notAssignedVAL".equals(finalVal)){
            critTxt = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned");
        }else{
            critTxt = getCriteriaDisplayValues(selCrit,finalVal,module);
        }
        if(selCrit.equals("54") && !module.equalsIgnoreCase("request")){
          if(finalVal.contains("notAssignedVAL")){
               critTxt = critTxt.replaceAll("Not Assigned",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.nosite"));
          }	 	 
          jsonObj.put("values", critTxt);
        }          
        
        jsonObj.put("critTxt",critTxt);
                
        return jsonObj;
        
    }
    
    
    public String getSelectValue(Criteria crit) throws Exception{
        
        
        
        // Maps a leaf's column back to the criterion id offered by getAutoAuctionCritValues, e.g.
        // PRIORITYID gives "9" and SUBCATEGORYID "49". TO_CC_BCC gives "2" or "3" from a value of
        // TO or CC; a UDF_ column of WorkOrder_Fields returns its own column name; anything else
        // gives null.
        String name = crit.getColumn().getColumnName();
        String TableName = crit.getColumn().getTableAlias();        
        Object objVal = crit.getValue();
        String returnVal = null;
        if(name.equals("EMAILID")){
            returnVal = "1";
        }else if(name.equals("TO_CC_BCC") && "TO".equals(objVal.toString())){
            returnVal = "2";
        }else if(name.equals("TO_CC_BCC") && "CC".equals(objVal.toString())){
            returnVal = "3";
        }else if(name.equals("TITLE")){
            returnVal = "4";
        }else if(name.equals("FULLDESCRIPTION") || name.equals("DESCRIPTION")){
            returnVal = "5";
        }else if(name.equals("REQUESTERID")){
            returnVal = "6";
        }else if(name.equals("DEPTNAME")){
            returnVal = "7";
        }else if(name.equals("CIID")){
            returnVal = "8";
        }else if(name.equals("PRIORITYID")){
            returnVal = "9";
        }else if(name.equals("CATEGORYID")){
            returnVal = "10";
        }else if(name.equals("SUBCATEGORYID")){
            returnVal = "49";
        }else if(name.equals("ITEMID")){
            returnVal = "50";
        }
        else if(name.equals("LEVELID")){
            returnVal = "11";
        }else if(name.equals("MODEID")){
            returnVal = "12";
        }else if(name.equals("STATUSID")){
            returnVal = "13";
        }else if(name.equals("QUEUEID")){
            returnVal = "14";
        }else if(name.equals("URGENCYID")){
            returnVal = "51";
        }else if(name.equals("IMPACTID")){
            returnVal = "52";
        }else if(name.equals("REQUESTTYPEID")){
            returnVal = "53";
        }else if(name.equals("SERVICEID")){
            returnVal = "55";
        }else if(name.contains("UDF_") && TableName.equals("WorkOrder_Fields")){
            returnVal = name;
        }
        return returnVal;
    }
    
    public String getCriteriaDisplayValues(String selcrit,String values,String module) throws Exception{
        
        // Turns ids into display names from the table for the criterion, e.g. selcrit "9" with
        // "2,3" reads PRIORITYNAME for PRIORITYID 2 and 3. For other modules the module
        // implementation answers first, but a matching case in the switch still replaces its
        // result. Ids without a case, such as 1 to 5 or UDF names, leave the vector empty.
        Vector valueVec =  new Vector();
        if((selcrit != null) && !"".equals(selcrit) && (values != null)){
            Vector vec = this.makeVector(values,",");
            int criteria = -1;
            try{
                criteria = Integer.parseInt(selcrit);
            }catch(Exception e){
                logger.log(Level.SEVERE,"criteria is not a int value");
            }
            
            if(!module.equalsIgnoreCase("request")){
            	valueVec = actionUtil.getModuleImpl(module).getCriteriaDisplayValues(criteria, vec);
            }
              
            switch(criteria) {
                case 6:
                    valueVec =  DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", vec);
                    break;
                case 7:
                    valueVec =  DBUtilities.getInstance().getResultVector("DepartmentDefinition", null, "DEPTNAME", "DEPTNAME", vec);
                    break;
                case 8:
                    valueVec = DBUtilities.getInstance().getResultVector("CI", null, "CIID", "CINAME", vec);
                    break;
                case 9:
                    valueVec =  DBUtilities.getInstance().getResultVector("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", vec);
                    break;
                case 10:
                    valueVec =  DBUtilities.getInstance().getResultVector("CategoryDefinition", null, "CATEGORYID", "CATEGORYNAME", vec);
                    break;
                case 11:
                    valueVec =  DBUtilities.getInstance().getResultVector("LevelDefinition", null, "LEVELID", "LEVELNAME", vec);
                    break;
                case 12:
                    valueVec =  DBUtilities.getInstance().getResultVector("ModeDefinition", null, "MODEID", "MODENAME", vec);
                    break;
                case 13:
                    valueVec =  DBUtilities.getInstance().getResultVector("StatusDefinition", null, "STATUSID", "STATUSNAME", vec);
                    break;
                case 14:
                    valueVec =  DBUtilities.getInstance().getResultVector("QueueDefinition", null, "QUEUEID", "QUEUENAME", vec);
                    break;
                case 49:
                    valueVec =  DBUtilities.getInstance().getResultVector("SubCategoryDefinition", null, "SUBCATEGORYID", "NAME", vec);
                    break;
                case 50:
                    valueVec =  DBUtilities.getInstance().getResultVector("ItemDefinition", null, "ITEMID", "NAME", vec);
                    break;
                case 51:
                    valueVec =  DBUtilities.getInstance().getResultVector("UrgencyDefinition", null, "URGENCYID", "NAME", vec);
                    break;
                case 52:
                    valueVec =  DBUtilities.getInstance().getResultVector("ImpactDefinition", null, "IMPACTID", "NAME", vec);
                    break;
                case 53:
                    valueVec =  DBUtilities.getInstance().getResultVector("RequestTypeDefinition", null, "REQUESTTYPEID", "NAME", vec);
                    break;
                case 54:
                    valueVec =  DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
                    break;
                case 55:
                    valueVec =  DBUtilities.getInstance().getResultVector("ServiceDefinition", null, "SERVICEID", "NAME", vec);
                    break;
            }
            logger.log(Level.FINE," valueVec {0}", valueVec);
        }
        // Names are joined with ##SCP##, or with a comma for 54, e.g. ["A","B"] gives "A##SCP##B";
        // getSelectCritStr splits on the same separators. An empty lookup returns null.
        String splitString = "##SCP##";
        if(selcrit.equalsIgnoreCase("54")){
        	splitString = ",";
        }
        
        String nameStr = null;
        int siz = valueVec.size();
        if(siz > 0){
            for(int i=0;i < siz;i++){
                if(nameStr == null){
                    nameStr = (String)valueVec.get(i);
                }else{
                    nameStr = nameStr + splitString + (String)valueVec.get(i);
                }                
            }
        }
        return nameStr;        
    }
    
    public Vector makeVector(String s, String tok) {
        // Splits s on any character in tok and trims each piece; StringTokenizer skips empty
        // tokens, so "3,,4 " gives ["3","4"].
        Vector v = new Vector();
        String eachToken = null;

        StringTokenizer stok = new StringTokenizer(s, tok);

        while (stok.hasMoreTokens()) {
            eachToken = stok.nextToken();

            if (eachToken != null) {
                eachToken = eachToken.trim();
                v.addElement(eachToken);
            }
        }

        return v;
    }
    
    private String getSelectCritStr(JSONArray critArray,HttpServletRequest request)throws Exception{
        
        // Renders criteria entries as HTML: each becomes a grey span with the criterion label and
        // condition label, then an italic span with its names joined by " or ", and entries are
        // joined by their comp upper-cased. E.g. (9, "3", "A##SCP##B") then (13, "3", "X") with
        // comp "or" give the label for 9, "is", "(A or B)", then OR, the label for 13, "is",
        // "(X)". < and > in names and values are escaped.
        String finalCritTxt = "";
        JSONObject criteriaSelMap = this.getAutoAuctionCritValues(request,"ForEdit");
        JSONObject condSelMap = this.getAutoActionConditionMap(request);

        
        int len = critArray.length();
        for(int c_i=0;c_i < len;c_i++){
            
            JSONObject critObj = (JSONObject) critArray.getJSONObject(c_i);
            
            String selcrit = null;
            String selcon = null;
            String comp = null;
            String critTxt = "";
            String values = null;
            
            String selCrit_Txt = null;
            String selcon_Txt = "";
            String finalCrit = "";
            
            if(critObj.has("selcrit")){
                  selcrit = (String) critObj.get("selcrit");
                  if(criteriaSelMap.has(selcrit)){
                       selCrit_Txt = (String)criteriaSelMap.get(selcrit);
                  }
            }
            if(critObj.has("selcon")){
                  selcon = (String) critObj.get("selcon");
                  selcon_Txt = (String) condSelMap.get(selcon);
            }
            if(critObj.has("comp")){
                comp = (String) critObj.get("comp");
                comp = comp.toUpperCase();
            }
            if(critObj.has("critTxt")){
                 critTxt = (String) critObj.get("critTxt");
                 critTxt = critTxt.replaceAll("<","&lt;");
                 critTxt = critTxt.replaceAll(">","&gt;");
            }
            if(critObj.has("values")){
                 values = (String) critObj.get("values");
                 values = values.replaceAll("<","&lt;");
                 values = values.replaceAll(">","&gt;");
            }
            
            // Entries without values are skipped, and raw values stand in when critTxt is empty.
            // The first rendered entry gets no comp in front of it.
            if(values != null){
                if(("".equals(critTxt)) && (values != null)){
                    critTxt = values;
                }
                selCrit_Txt = selCrit_Txt +" "+selcon_Txt;
                
                String finalcritTxt = "";
                
                if(!"".equals(critTxt)){
                	String splitString = "##SCP##";
                	if(selcrit.equals("54")){
                		splitString = ",";
                	}
                    String[] critTxtArr = critTxt.split(splitString);
                    int siz = critTxtArr.length;
                    if(siz > 0){
                        for(int ci=0;ci < siz;ci++){
                            if("".equals(finalcritTxt)){
                                finalcritTxt = ""+critTxtArr[ci];
                            }else{
                                finalcritTxt = finalcritTxt + " or " + critTxtArr[ci]; 
                            }                            
                        }
                        finalcritTxt = finalcritTxt+"";
                    }
                }
                
                String greyClssItalic = "italicTxt";
                String greyCls = "grey888";
                
                if(!"".equals(critTxt)){
                    critTxt = "<span class="+greyClssItalic+">(" + finalcritTxt + ")</span>";
                }
                finalCrit = "<span class="+greyCls+">"+ selCrit_Txt +"</span>&nbsp;" + critTxt;
                if("".equals(finalCritTxt)){
                    finalCritTxt = finalCrit;
                }else{
                    finalCritTxt = finalCritTxt + "<span class=\"pl5 pr5\">" + " "+ comp +" " + "</span>"+finalCrit;
                }
            }           
        }        
        return finalCritTxt;
    }
    
    public String saveReOrderActions(HttpServletRequest request) throws Exception{
        
        // items lists action ids in their new order; each listed action's Auto_Trigger row gets
        // its position plus one, e.g. "12,5,9" gives 12→1, 5→2, 9→3, and unlisted actions keep
        // their ORDERID. Rows are changed in the module's cached DataObject and written back in
        // one transaction. Any failure rolls back and returns "failure" instead of throwing.
        String message = "";
        try{
            String ids = request.getParameter("items");
            String[] idsArray = ids.split(",");
            int length = idsArray.length;
            String module = request.getParameter("module");
            DataObject actionTriggerDO = getActionTriggerDO(module);
            
            for (int i = 0; i < length; i++) {
                
                Iterator it = actionTriggerDO.getRows("Auto_Trigger");
                while (it.hasNext()) {
                        Row row = (Row) it.next();
                        String actionId = ((Long)row.get("ACTION_ID")).toString();
                        if (actionId.equals(idsArray[i])) {
                                row.set("ORDERID", new Long(i + 1));
                                actionTriggerDO.updateRow(row);
                        }
                }
            }
            
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ResourcesUtil.getInstance().update(actionTriggerDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
           
            message = "success";
        }catch(Exception ex){
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
            message = "failure";
            ex.printStackTrace();
        }
        return message;
    }

     public JSONObject getOperationValues(HttpServletRequest request) throws Exception {
        // Request gets its trigger list and time-to-execute options from the two methods below;
        // other modules get them from their implementation. module must be present, since
        // equalsIgnoreCase is called on it.
        JSONObject operValues = new JSONObject();
        JSONArray triggerIDInfo = new JSONArray();
        JSONObject operationalHours =new JSONObject();
        String module = request.getParameter("module");
        
        if(module.equalsIgnoreCase("Request")){
        	triggerIDInfo = getOperationValuesForRequest();
        	operationalHours = getOperationHoursDetails(); 	
        }else {
        	triggerIDInfo = actionUtil.getModuleImpl(module).getOperationsInfo();
        	operationalHours =actionUtil.getModuleImpl(module).getOperationHoursDetails();
        }
        
        operValues.put("triggerInfo", triggerIDInfo);
        operValues.put("operationHours", operationalHours);
        
        return operValues;
    }
    
    public JSONArray getOperationValuesForRequest() throws Exception {
        // Three trigger options in fixed order, REQ_CREATE, REQ_EDIT and REQ_BOTH, each with
        // sname, tooltip, list-view name and select label, localized for the current user's
        // locale.
        JSONArray triggerInfo = new JSONArray();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        JSONObject trigger_CreateInfo = new JSONObject();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        trigger_CreateInfo.put("sname", "REQ_CREATE");
        trigger_CreateInfo.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.create.tooltip"));
        trigger_CreateInfo.put("lvname", bnd.getString("sdp.admin.brule.whentoexec.created"));
        trigger_CreateInfo.put("selectname", bnd.getString("sdp.request.externalaction.autoaction.executeaction.created"));

        triggerInfo.put(trigger_CreateInfo);

        JSONObject trigger_EditInfo = new JSONObject();
        trigger_EditInfo.put("sname", "REQ_EDIT");
        trigger_EditInfo.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.edit.tooltip"));
        trigger_EditInfo.put("lvname", bnd.getString("sdp.admin.brule.whentoexec.edited"));
        trigger_EditInfo.put("selectname", bnd.getString("sdp.request.externalaction.autoaction.executeaction.edited"));

        triggerInfo.put(trigger_EditInfo);

        JSONObject trigger_BothInfo = new JSONObject();
        trigger_BothInfo.put("sname", "REQ_BOTH");
        trigger_BothInfo.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.both.tooltip"));
        trigger_BothInfo.put("lvname", bnd.getString("sdp.admin.brule.whentoexec.createdandedited"));
        trigger_BothInfo.put("selectname", bnd.getString("sdp.request.externalaction.autoaction.executeaction.both"));

        triggerInfo.put(trigger_BothInfo);
        return triggerInfo;
    }

    public JSONObject getOperationHoursDetails() throws Exception {
        // Time-to-execute options keyed "1", "2" and "3", from the anytime, withinOH and outsideOH
        // resource keys, each with a label and a tooltip in the current user's locale.
        JSONObject operValues = new JSONObject();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        JSONObject operValues_Any = new JSONObject();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        operValues_Any.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.anytime"));
        operValues_Any.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.anytime.tooltip"));
        operValues.put("1", operValues_Any);

        JSONObject operValues_WOH = new JSONObject();
        operValues_WOH.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.withinOH"));
        operValues_WOH.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.withinOH.tooltip"));
        operValues.put("2", operValues_WOH);

        JSONObject operValues_OOH = new JSONObject();
        operValues_OOH.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.outsideOH"));
        operValues_OOH.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.outsideOH.tooltip"));
        operValues.put("3", operValues_OOH);

        return operValues;
    }
 	
 }
