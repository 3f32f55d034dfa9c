/*
 * Backs the admin screens for request action menus and custom action triggers. It saves, lists,
 * toggles and deletes menu entries and rules through the persistence layer, and converts between
 * the client's JSON and the stored rule tables. Menus are read from one cached JSON array that
 * getMenuDetails, deleteMenuAction and enableDisableMenuAction all go through, and a module's
 * rules come from one cached DataObject shared by listing, reordering and the enabled check.
 * Saving a rule takes two steps: getJsonMap splits the request's items parameter into details,
 * criteria query and action maps, and createActionDefDO writes them into a rule DataObject.
 * Loading runs the other way: setCriteriaContents walks a stored Criteria tree and appends one
 * JSON entry per leaf to the criteriaArray field, so callers clear that field first and read it
 * afterwards. Request handling is built in here, and other modules are handed to the
 * implementation that ActionExecutionUtil returns for the module name.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance, which may be a subclass registered under
 * REQUEST_ACTION_EXECUTION_UTIL. The protected constructor and the protected hooks
 * getModuleCriteria and getValueVectorForCriteria are where such a subclass can change behaviour.
 * The instance holds mutable fields, criteriaArray and actionArray, that the criteria-loading
 * methods fill, and the public methods that reset and then read them are declared synchronized on
 * the instance.
 */
public class RequestActionExecutionUtil {

    /**
     * Set once by getInstance and never cleared, so every later call returns the same object.
     */
    private static RequestActionExecutionUtil reqUtil = null;
    /**
     * Used for every module other than Request: getModuleImpl(module) supplies that module's
     * criteria labels, display values, select query and trigger options.
     */
    private static ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();

    private static Logger logger = Logger.getLogger(RequestActionExecutionUtil.class.getName());

    /**
     * Filled leaf by leaf through setJsonValues while setCriteriaContents walks a tree. Each
     * reader replaces it with a fresh array before the walk, so its contents only mean something
     * right after such a walk.
     */
    private JSONArray criteriaArray = null;
    /**
     * Holds the one action object built by getAutoActionEditObj, and is reset at the start of that
     * method.
     */
    private JSONArray actionArray = null;

    /**
     * Hand-off between setCriteriaContents and getCriteriaJsonObject. The value of a
     * WorkOrder_Recipients.RECIPIENT_EMAIL leaf is parked here because that leaf makes no JSON
     * entry of its own. The next TO or CC leaf (selcrit 2 or 3) takes the value and resets this
     * field to the empty string. Because the field is static, every instance and thread shares it.
     */
    private static Object isToOrccFieldVal = ""; //For TO and CC field display
    /**
     * Comparator of the parked recipient leaf, taken and reset the same way; -1 means nothing is
     * parked.
     */
    private static int toOrccFieldcompVal = -1;  //For TO and CC field display

    //Request Action Menu Types
    public static final Integer ADD_OPERATION = 1;
    public static final Integer EDIT_OPERATION = 2;
    public static final Integer ADD_EDIT_OPERATION = 3;
    public static final Integer APPROVE_OPERATION = 4;
    public static final Integer REJECT_OPERATION = 5;
    public static final Integer APPROVE_REJECT_OPERATION = 6;
    public static final Integer REPLY_OPERATION = 7;
    //Custom triggers of tasks, projects and milestones (CustomTriggerUtil.addTriggerIds)
    public static final Integer TRIGGER_OPERATION = 8;
    public static final Integer SCHEDULE_CHANGE_TASK = 9;
    public static final Integer ADD_MILESTONE = 10;
    public static final Integer EDIT_MILESTONE = 11;
    public static final Integer ADD_EDIT_MILESTONE = 12;
    public static final Integer SCHEDULE_CHANGE_MILESTONE = 13;
    public static final Integer ESTIMATED_HOURS_MILESTONE = 14;
    public static final Integer MEMBER_ADD_PROJECT = 15;
    public static final Integer MEMBER_DELETE_PROJECT = 16;
    public static final Integer COMMENT_ADD_PROJECT = 17;
    public static final Integer COMMENT_UPDATE_PROJECT = 18;
    public static final Integer ASSOCIATION_REQ_PROJECT = 19;
    public static final Integer DISSOCIATION_REQ_PROJECT = 20;
    public static final Integer ASSOCIATION_CHG_PROJECT = 21;
    public static final Integer DISSOCIATION_CHG_PROJECT = 22;
    public static final Integer SCHEDULE_CHANGE_PROJECT = 23;
    public static final Integer ESTIMATED_HOURS_PROJECT = 24;
    public static final Integer ESTIMATED_COST_PROJECT = 25;
    
    //Actions - Rule - Type
    public static final String BUSINESS_RULE = "PRE";
    /**
     * TYPE value stored for custom triggers. getActionTriggerDO loads only rules of this type,
     * getOrderID numbers them per module, and getDetailsMap uses it as the default when the client
     * sends no type.
     */
    public static final String CUSTOM_TRIGGER = "POST";

    //Business Rule Actions
    public static final String EXECUTE_ACTION = "execute";
    /**
     * Negate takes precedence both in createActionDefDO and in getAutoActionEditObj: when it is
     * present, execute and update are neither saved nor returned.
     */
    public static final String NEGATE_ACTION = "negate";
    public static final String UPDATE_ACTION = "update";
    
    //Field Values - Business Rule
    public static final String RULE_NAME = "name";
    /**
     * Keys of the details map built by getDetailsMap and read by createActionDefDO; they match the
     * field names in the client's details object.
     */
    public static final String DESCRIPTION = "desc";
    public static final String TRIGGER_ON = "trigger";
    public static final String TIME_TO_EXECUTE = "executiontime";
    public static final String CASCADE = "cascade";
    public static final String TYPE = "type";
    public static final String SITE = "site";
    public static final String NEGATE_REASON = "reason";
    
    /**
     * Keys inside the execute JSON. The exe_type value is upper-cased into the ACTIONTYPE of the
     * action map row, and getAutoActionEditObj lower-cases it again on load.
     */
    public static final String EXECUTE_TYPE = "exe_type";
    public static final String EXECUTOR_NAME = "executor";
    
    /**
     * Protected so that a subclass can be created through the factory lookup in getInstance.
     */
    protected RequestActionExecutionUtil(){
       
    }
    
    
    /**
     * To get the instance of RequestActionExecutionUtil
     * @return RequestActionExecutionUtil
     * @throws java.lang.Exception
     */
    public static synchronized RequestActionExecutionUtil getInstance()throws Exception
    {
        // The factory lookup runs only while no instance exists. The method is synchronized, so
        // concurrent first calls still end up with a single instance.
        if (reqUtil == null) {
            try {
                ServiceDeskUtil.getInstance();
                reqUtil = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
            } catch (Exception e) {
                // A failing lookup is only printed; the null check below then falls back to an
                // instance of this base class.
                e.printStackTrace();
            }
            if (reqUtil == null) {
                reqUtil = new RequestActionExecutionUtil();
            }
        }
        return reqUtil;
    }
    
    /**
     * To save an external action menu
     * @param inputData
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject saveMenuAction(JSONObject inputData) throws Exception {
        // This object is replaced below by inputData itself. The caller therefore gets back its
        // own input object, with TEMPLATES, ROLES, MENUID and MESSAGE added to it.
        JSONObject responseObj = new JSONObject();
        DataObject menu_DO = DataAccessUtil.getInstance().constructDataObject();
        // An input that carries MENUID is an update. The menu row and its three mapping tables are
        // deleted, and everything is added again in the same transaction, so the saved menu
        // reflects only what this input lists.
        String mode = "Add";
        Criteria[] delCrits = null;
        if(inputData.has("MENUID")){
            mode = "Update";
            Long menuId = inputData.getLong("MENUID");
            logger.log(Level.INFO,"Update the Request Action Menu ::"
                    +" "+ menuId);
            Criteria menu_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"),menuId,QueryConstants.EQUAL);
            Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"),menuId,QueryConstants.EQUAL);
            Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"),menuId,QueryConstants.EQUAL);
            Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"),menuId,QueryConstants.EQUAL);
            delCrits = new Criteria[]{menu_crit, tempCrit, rolesCrit, menuExCrit};
        }
        // No MENUID is set on the new row. The mapping rows below copy menuRow.get("MENUID") and
        // exAcRow.get("EXECUTORID") rather than any value from the input, which ties them to these
        // new rows inside the same DataObject.
        Row menuRow = new Row("MenuAction");
        menuRow.set("NAME", inputData.get("NAME"));
        menuRow.set("DESCRIPTION", inputData.get("DESCRIPTION"));
        menu_DO.addRow(menuRow);
        // FOR_TEMPLATES selects the templates the menu applies to. isAllowedMenu reads 1 as all, 2
        // as non-catalog and 3 as catalog, and 4 means the explicit list saved in MenuToTemplates
        // below. getInt and getBoolean throw when the key is missing, so both fields are required.
        Integer forTemplates = inputData.getInt("FOR_TEMPLATES");
        Boolean isEnableForAllRoles = inputData.getBoolean("IS_ALL_ROLES");
        menuRow.set("FOR_TEMPLATES",forTemplates);
        menuRow.set("IS_ALL_ROLES",isEnableForAllRoles);
        menuRow.set("MODULE","Request");
        
        Row exAcRow = new Row("ExternalActions");
        exAcRow.set("EXECUTIONTYPE", inputData.get("EXEC_TYPE"));
        exAcRow.set("EXECUTOR", inputData.get("EXECUTOR"));
        menu_DO.addRow(exAcRow);
        
        // Every menu gets one executor mapping built from EXEC_TYPE and EXECUTOR. A second one of
        // type HTML_LOAD is added when that input is non-empty, and getAllMenuDetails tells them
        // apart again by EXECUTIONTYPE.
        Row menuExRow = new Row("MenuToExecutor");
        menuExRow.set("MENUID", menuRow.get("MENUID"));
        menuExRow.set("EXECUTORID", exAcRow.get("EXECUTORID"));
        menu_DO.addRow(menuExRow);
        
        // HTML_LOAD must be present in the input, because get throws on a missing key; an empty
        // string means no second executor.
        if(!inputData.get("HTML_LOAD").equals("")){
            Row exAcRow2 = new Row("ExternalActions");
            Row menuExRow2 = new Row("MenuToExecutor");
            exAcRow2.set("EXECUTIONTYPE","HTML_LOAD");
            exAcRow2.set("EXECUTOR",inputData.get("HTML_LOAD"));
            menuExRow2.set("MENUID",menuRow.get("MENUID"));
            menuExRow2.set("EXECUTORID",exAcRow2.get("EXECUTORID"));
            menu_DO.addRow(exAcRow2);
            menu_DO.addRow(menuExRow2);
        }

        responseObj = inputData;
        // Template names come from getAllTemplateDetails. A listed template id that is not in that
        // map makes getJSONObject throw, which ends the save before the transaction begins.
        if(forTemplates == 4){
            JSONArray tempList = new JSONArray(inputData.getString("TEMPLATE_LIST"));
            JSONObject allTempJSON = getAllTemplateDetails();
            JSONObject tempJSON = new JSONObject();
            for(int i=0;i<tempList.length();i++) {
                Row menu_To_TemplatesRow = new Row("MenuToTemplates");
                menu_To_TemplatesRow.set("MENUID", menuRow.get("MENUID"));
                menu_To_TemplatesRow.set("TEMPLATEID", tempList.get(i));
                String tempId = tempList.get(i).toString();
                JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId);
                tempJSON.put(tempId,tempDetJSON.get("TEMPLATENAME"));
                menu_DO.addRow(menu_To_TemplatesRow);
            }
            responseObj.put("TEMPLATES", tempJSON);
        }
       
        if(!isEnableForAllRoles) {
            // ROLE_LIST is a JSON array string of role ids, and each element is cast to String and
            // parsed as a Long to look up its name. A role missing from getUserRoles gets a null
            // name, and JSONObject.put with null leaves no entry for it.
            JSONArray rolesList = new JSONArray(inputData.getString("ROLE_LIST"));
            Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
            JSONObject rolesJSON = new JSONObject();
            for(int i=0;i<rolesList.length();i++) {
                Row menu_To_RolesRow = new Row("MenuToRoles");
                menu_To_RolesRow.set("MENUID", menuRow.get("MENUID"));
                String roleId = (String)rolesList.get(i);
                menu_To_RolesRow.set("ROLEID", rolesList.get(i));
                rolesJSON.put(roleId,rolesTable.get(new Long(roleId)));
                menu_DO.addRow(menu_To_RolesRow);
            }
            responseObj.put("ROLES", rolesJSON);
        }
        logger.log(Level.INFO,"Request Action Menu DO :: "+ menu_DO);
        // For an update, the deletes and the add run in one user transaction. On any failure the
        // transaction is rolled back, a system log entry is written, MESSAGE is set and the
        // exception is rethrown, so callers get the exception and not the MESSAGE value.
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            if(delCrits != null){
                for(int i=0;i<delCrits.length;i++){
                    ResourcesUtil.getInstance().delete(delCrits[i]);
                }
            }
            DataObject menuAddedDO = ResourcesUtil.getInstance().add(menu_DO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The id assigned to the added MenuAction row is read back from the DataObject
            // returned by add.
            responseObj.put("MENUID", menuAddedDO.getFirstValue("MenuAction", "MENUID"));
            logger.log(Level.FINE,"Added New Request Action Menu DO :: {0}",menu_DO);
            responseObj.put("MESSAGE", "success");
            if(mode.equals("Add")){
                // responseObj and inputData are the same object, so the MENUID read here is the
                // one just put.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation", "Menu  "+inputData.getString("NAME")+" added with id " + inputData.get("MENUID"), null, 2, 1);
            }else {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation", "Menu "+inputData.getString("NAME")+" updated", null, 2, 2);
            }
        }
        catch(DataAccessException dae) {
            // A DataAccessException is reported as a duplicate name; any other exception is
            // reported as a general failure.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Menu Action.");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation", "Action with same name already exists ", dae.toString(), 1, 1);
            responseObj.put("MESSAGE", "duplicate");
            logger.log(Level.SEVERE,"Exception while adding Request Action Menu  :: {0}",dae.getMessage());
            throw dae;
        }
        catch(Exception ex)
        {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Menu Action.");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Invocation", "Error while adding menu", ex.toString(), 1, 1);
            responseObj.put("MESSAGE", "failure");
            logger.log(Level.SEVERE,"Exception while adding Request Action Menu  :: {0}",ex.getMessage());
            throw ex;
        }
        return responseObj;
 }
    
    /**
     * To delete an external action menu
     * @param menuId
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject deleteMenuAction(Long menuId) throws Exception{
        JSONObject menuData = null;
        try{
            StringBuffer menuDet = new StringBuffer();
            // For an unknown id, getMenuDetails returns an object without MENUID, so the get on
            // the next line throws. The method then logs the failure and rethrows without deleting
            // anything.
            menuData = getMenuDetails(menuId);
            menuDet.append("Menu ID : "+ menuData.get("MENUID"));
            menuDet.append("Menu Name : "+ menuData.get("NAME"));
            // Only rows matching this MenuAction criteria are deleted here. The update path of
            // saveMenuAction, by contrast, names the three mapping tables explicitly.
            Criteria del_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(del_crit);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Action", menuDet.toString(), "",2, 3);
            menuData.put("message","success");
        }
        catch(Exception ex){
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Action", "Error while delete Menu Action.", ex.toString(),1, 3);
            if(menuData != null) {
                menuData.put("message","failure");
            }
            logger.log(Level.SEVERE,"Exception while deleting Request Action Menu  :: {0}",ex.getMessage());
            throw ex;
        }
        logger.log(Level.FINE,"Deleted Request Action Menu Data :: {0}", menuData);
        return menuData;
    }
    
    /**
     * To change status of an external action menu
     * @param menuId
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject enableDisableMenuAction(Long menuId) throws Exception{
        JSONObject menuData = null;
        try {
            StringBuffer menuDet = new StringBuffer();
            menuData = getMenuDetails(menuId);
            // ISENABLED must be present in the menu JSON; getBoolean throws otherwise, and the
            // catch logs the error and rethrows it.
            Boolean isEnabled = menuData.getBoolean("ISENABLED");
            menuDet.append("Menu ID : "+ menuId);
            menuDet.append("Menu Name : "+ menuData.getString("NAME"));
            menuDet.append("Menu Enabled : "+!isEnabled);
            // The new value is the negation of the one taken from the menu list, not read again
            // from the table. The flip is therefore based on what getAllMenuDetails last loaded or
            // cached.
            UpdateQuery uq = new UpdateQueryImpl("MenuAction");
            uq.setCriteria(new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL));
            if(isEnabled){
                uq.setUpdateColumn("ISENABLED", false);
            }else {
                uq.setUpdateColumn("ISENABLED", true);
            }
            ResourcesUtil.getInstance().update(uq);
            // The returned JSON reports the new state, e.g. a menu read as enabled comes back with
            // ISENABLED false.
            menuData.put("ISENABLED",!isEnabled);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Action", menuDet.toString(), "",2, 2);
            menuData.put("message","Changed the menu status successfully");
        }
        catch(Exception ex)
        {
            if(menuData != null) {
                menuData.put("message","Unable to change the menu status");
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Menu Action", "Error while enable/disable Menu Action.", ex.toString(),1, 2);
            logger.log(Level.SEVERE,"Exception while enable/disable Request Action Menu  :: {0}",ex.getMessage());
            throw ex;
        }
         logger.log(Level.FINE,"Enable/Disable Request Action Menu Data :: {0}", menuData);
        return menuData;
    }

    /**
     * Left joins keep a menu that has no executor, template or role rows. The query carries no
     * criteria; callers add them, as getAllMenuDetails does with getModuleCriteria.
     */
    public SelectQueryImpl getMenuItemsSelectQuery() throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
        
        String[] joinCol11 = {"MENUID"};
        Join join1 = new Join("MenuAction", "MenuToExecutor", joinCol11, joinCol11, Join.LEFT_JOIN); // mapping table
        sq.addJoin(join1);
        Join join2 = new Join("MenuAction", "MenuToTemplates", joinCol11, joinCol11, Join.LEFT_JOIN); // mapping table
        sq.addJoin(join2);
        Join join3 = new Join("MenuAction", "MenuToRoles", joinCol11, joinCol11, Join.LEFT_JOIN); // mapping table
        sq.addJoin(join3);
        String []joinCol41 = {"EXECUTORID"};
        Join join4 = new Join("MenuToExecutor", "ExternalActions", joinCol41,joinCol41, Join.LEFT_JOIN);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("MenuToExecutor", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));  
        sq.addSelectColumn(Column.getColumn("MenuToRoles", "*"));
        sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
        sq.addSelectColumn(Column.getColumn("ExternalActions", "*"));
        logger.log(Level.FINE," External Action Menu Select Query ::{0}",sq);
        return sq;
    } 
    
    /**
     * Hook that limits the menu query to one module; this class matches MODULE equal to Request.
     */
    protected Criteria getModuleCriteria() {
        return new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", QueryConstants.EQUAL);
    }
    
    /**
     * To Get all External Action Menu Details
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject getAllMenuDetails()throws Exception{
        // The JSON array is built only on a cache miss. When built, it is stored under
        // REQUEST_TO_ACTIONMENUS together with the names of the five tables it was read from.
        JSONArray menuDetailsArr = (JSONArray)SDCacheUtil.getFromCache("REQUEST_TO_ACTIONMENUS");
        logger.log(Level.FINE," External Action Menu Details in Cache ::{0}",menuDetailsArr);
        if(menuDetailsArr == null)
        {
            SelectQueryImpl sq = getMenuItemsSelectQuery();
            sq.setCriteria(getModuleCriteria()); //To fetch only Request Module
            // Menus are ordered by MENUID, and getMenuDetails searches them in this order.
            sq.addSortColumn(new SortColumn(Column.getColumn("MenuAction", "MENUID"),true));
            DataObject menuListDO = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE," External Action Menu DO ::{0}",menuListDO);
            Iterator iter = menuListDO.getRows("MenuAction");
            menuDetailsArr = new JSONArray();
            // The template and role name maps are loaded once and reused for every menu in the
            // loop.
            JSONObject allTempJSON = getAllTemplateDetails();
            Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
            while(iter.hasNext())
            {
                Row menuRow = (Row)iter.next();
                JSONObject menuJSON = new JSONObject();
                menuJSON.put("MENUID", menuRow.get("MENUID"));
                menuJSON.put("NAME", menuRow.get("NAME"));
                menuJSON.put("DESCRIPTION", menuRow.get("DESCRIPTION"));
                Integer forTemplates = (Integer)menuRow.get("FOR_TEMPLATES");
                Boolean isForAllRoles = (Boolean)menuRow.get("IS_ALL_ROLES");
                menuJSON.put("ALL_ROLES", isForAllRoles);
                menuJSON.put("FOR_TEMPLATES", forTemplates);
                menuJSON.put("ISENABLED", menuRow.get("ISENABLED"));
                if(menuRow.get("APP_ID")!=null)
                {
                    menuJSON.put("APP_ID",menuRow.get("APP_ID"));
                }
                // One joined DataObject holds all menus; each menu's executor, template and role
                // rows are picked out of it in memory by MENUID.
                Criteria menuExCrit =new Criteria(Column.getColumn("MenuToExecutor", "MENUID"),menuRow.get("MENUID"),QueryConstants.EQUAL);
                Iterator menuExRows = menuListDO.getRows("MenuToExecutor",menuExCrit);
                while(menuExRows.hasNext())
                {
                    Row row = (Row)menuExRows.next();
                    Criteria menuCrit =new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"),row.get("EXECUTORID"),QueryConstants.EQUAL);
                    Row menuDetRow = menuListDO.getRow("ExternalActions",menuCrit);
                    // Executors of type HTML_LOAD, URL and DC_TOOLS get their own keys. Any other
                    // type fills EXECUTORTYPE and EXECUTOR, so if a menu has two such executors,
                    // the later one overwrites the earlier.
                    if(menuDetRow.get("EXECUTIONTYPE").equals("HTML_LOAD")){
                        menuJSON.put("HTML_LOAD",menuDetRow.get("EXECUTOR"));
                    }
                    else if(menuDetRow.get("EXECUTIONTYPE").equals("URL")){
                        menuJSON.put("URL",menuDetRow.get("EXECUTOR"));
                    }
                    else if(menuDetRow.get("EXECUTIONTYPE").equals("DC_TOOLS")){
                        menuJSON.put("DC_TOOLS",menuDetRow.get("EXECUTOR"));
                    }
                    else{
                        menuJSON.put("EXECUTORTYPE",menuDetRow.get("EXECUTIONTYPE"));
                        menuJSON.put("EXECUTOR",menuDetRow.get("EXECUTOR"));
                    }
                }
                // Template names are looked up in the current template list. getJSONObject throws
                // when a mapped template is no longer in that list, and the whole call then fails.
                if(forTemplates == 4) {
                    Criteria menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"),menuRow.get("MENUID"),QueryConstants.EQUAL);
                    Iterator menuTempItr = menuListDO.getRows("MenuToTemplates",menuTempCrit);
                    JSONObject tempJSON = new JSONObject();
                    while(menuTempItr.hasNext()) {
                        Row menuTempRow = (Row)menuTempItr.next();
                        Long tempId = (Long)menuTempRow.get("TEMPLATEID");
                        JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId.toString());
                        tempJSON.put(tempId.toString(),tempDetJSON.get("TEMPLATENAME"));
                    }
                    menuJSON.put("TEMPLATES", tempJSON);
                }
                
                // For menus limited to roles, ROLES maps each role id string to its name. A role
                // absent from getUserRoles has a null name and so leaves no entry, because put
                // with null stores nothing.
                if(!isForAllRoles) {
                    Criteria menuRolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"),menuRow.get("MENUID"),QueryConstants.EQUAL);
                    Iterator menuRoleItr = menuListDO.getRows("MenuToRoles",menuRolesCrit);
                    JSONObject rolesJSON = new JSONObject();
                    while(menuRoleItr.hasNext()) {
                        Row menuRoleRow = (Row)menuRoleItr.next();
                        Long roleId = (Long)menuRoleRow.get("ROLEID");
                        rolesJSON.put(roleId.toString(),rolesTable.get(roleId));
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
            SDCacheUtil.addToCache("REQUEST_TO_ACTIONMENUS",menuDetailsArr,tableNames);
        }
        // The cached array is wrapped in a new object under the key MENUS on every call.
        return new JSONObject().put("MENUS",menuDetailsArr);
    }
    
    /**
     * To get menu details
     * @param menuId
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject getMenuDetails(Long menuId) throws Exception{
        
        JSONObject menusObj = getAllMenuDetails();
        JSONArray menuArray = menusObj.getJSONArray("MENUS");
        JSONObject menuJSON=new JSONObject();
        // Linear search of the menu list by MENUID. With no match, the result is an empty object
        // that only gets SELECTEDROLES.
        for(int i =0;i<menuArray.length();i++){
            JSONObject menuObj = menuArray.getJSONObject(i);
            Long menuIdObj = menuObj.getLong("MENUID");
            if(menuIdObj.equals(menuId)){
               menuJSON = menuObj;
               break;
            }
        }
        // SELECTEDROLES lists every role returned by getUserRoles, not only those the menu is
        // limited to, as id and text pairs built by getRolesJSONArray.
        JSONArray rolesArray = new JSONArray();
        Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
        rolesArray = getRolesJSONArray(rolesTable);
        menuJSON.put("SELECTEDROLES",rolesArray);
        logger.log(Level.INFO," Get Particular External Action Menu Details::{0}",menuJSON);
        return menuJSON;
    }

    /**
     * To get details of all templates
     * @return
     */
    public JSONObject getAllTemplateDetails(){
        // Keyed by TEMPLATEID as a string. Any failure is printed and the map built so far is
        // returned, so callers may receive a partial or empty map.
        JSONObject templateDetJSON = new JSONObject();
        try {
            DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
            if(tempDO.containsTable("RequestTemplate_List")){
                Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
                while(tempRowItr.hasNext()){
                    Row tempRow = (Row)tempRowItr.next();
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
        logger.log(Level.FINE,"Templates List for Request Action Menu::{0}",templateDetJSON);
        return templateDetJSON;
    }
    
    public JSONObject getTemplateDetails(Long tempId){
        // Stays null when the id is not in the template map or the lookup fails, since the
        // exception from getJSONObject is caught and printed.
        JSONObject tempJSON = null;
        try {
            JSONObject allTempJSON = getAllTemplateDetails();
            tempJSON = allTempJSON.getJSONObject(tempId.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempJSON;
    }

    public DataObject getActionTriggerDO(String module) throws Exception{
        return getActionTriggerDO(module,null);
    }
    
    public DataObject getActionTriggerDO(String module,Long siteId) throws Exception{
        // The license check runs before the cache lookup, so a disabled change module throws even
        // when rules for it are cached.
        if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
            throw new Exception("License Error : Change module is not enabled");
        }
        // On a miss, every POST rule of the module is loaded with its query, action map, external,
        // negate and state rows, ordered by ORDERID. A failing load is printed and null is
        // returned.
        DataObject ruleDO = (DataObject) SDCacheUtil.getFromCache(module+"_AUTOACTIONS");
        if (ruleDO == null) {
            try {
                SelectQueryImpl sq = createRuleSelectQuery(null);
                // The false argument makes both comparisons case-insensitive, so "request" and
                // "Request" load the same rules, though they are cached under different keys.
                Criteria module_crit = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL,Boolean.FALSE.booleanValue() );
                module_crit = module_crit.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), CUSTOM_TRIGGER, QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
                sq.setCriteria(module_crit);
                ruleDO = DataAccessUtil.getInstance().get(sq);
                List tableNames = new ArrayList();
                tableNames.add("RuleDefinition");
                tableNames.add("Rule_SelectQuery");
                tableNames.add("Rule_ActionsMap");
                tableNames.add("Rule_ExternalAction");
                tableNames.add("Rule_NegateAction");
                tableNames.add("Rule_WOStates");
                SDCacheUtil.addToCache(module+"_AUTOACTIONS", ruleDO,tableNames);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ruleDO;
    }

    public boolean isActionTriggerEnabled(String module) throws Exception{
        DataObject actionTriggerDO = getActionTriggerDO(module);
        // True when at least one loaded rule has ISDEACTIVATED false. A null or empty rule set
        // gives false without evaluating this criteria.
        Criteria enableCr = new Criteria(Column.getColumn("RuleDefinition", "ISDEACTIVATED"), false, QueryConstants.EQUAL);
        if(actionTriggerDO == null || actionTriggerDO.isEmpty()){
            return false;
        }
        else{
            Iterator<Row> rowItr = (Iterator<Row>)actionTriggerDO.getRows("RuleDefinition", enableCr);
            return rowItr.hasNext();
        }
    }
    
    /* Condition Map */
    public JSONObject getAutoActionConditionMap(HttpServletRequest request) throws Exception {
        // Condition ids 1 to 6 are the selcon values that getCriteriaJsonObject produces and
        // getSelectCritStr turns into labels. 5 and 6 are the begins-with and ends-with forms
        // derived from a single asterisk.
        JSONObject condObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(request);

        condObj.put("1",bnd.getString("sdp.admin.rule.addrule.condition.contains"));
        condObj.put("2",bnd.getString("sdp.admin.rule.addrule.condition.dncontain"));
        condObj.put("3",bnd.getString("sdp.admin.rule.addrule.condition.is"));
        condObj.put("4",bnd.getString("sdp.admin.rule.addrule.condition.isnot"));
        condObj.put("5",bnd.getString("sdp.admin.rule.addrule.condition.begins"));
        condObj.put("6",bnd.getString("sdp.admin.rule.addrule.condition.ends"));
        return condObj;
    }
    
    /* Criteria Values */
    public JSONObject getAutoAuctionCritValues(HttpServletRequest request, String isEdit) throws Exception {
        String module = request.getParameter("module");
        // A missing module parameter is treated as Request. Other modules supply their own map and
        // receive isEdit, which the request branch does not read.
        if(module == null || "Request".equalsIgnoreCase(module)){
            JSONObject critObj = new JSONObject();
            SDResourceBundle bnd = new SDResourceBundle(request);
             
            // Keys are the selcrit ids that getSelectValue returns for each column, e.g. 9 for
            // PRIORITYID and 54 for SITEID.
            critObj.put("1",bnd.getString("sdp.admin.rule.addrule.criteria.sender"));
            critObj.put("2",bnd.getString("sdp.common.mail.to"));
            critObj.put("3",bnd.getString("sdp.admin.rule.addrule.criteria.cc"));
            critObj.put("4",bnd.getString("sdp.requests.common.title"));
            critObj.put("5",bnd.getString("sdp.requests.common.desc"));
            critObj.put("6",bnd.getString("sdp.requests.common.reqname"));
            critObj.put("7",bnd.getString("sdp.requests.common.dept"));
            // The CI (8) and service (55) criteria are offered only while the Assets module is
            // enabled; the same applies below to 51 to 53 and the ProblemModule.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
            {
            critObj.put("8",bnd.getString("sdp.admin.rule.addrule.criteria.ciname"));
            critObj.put("55",bnd.getString("sdp.request.serviceaffected"));
            }
            critObj.put("9",bnd.getString("sdp.requests.common.priority"));
            critObj.put("10",bnd.getString("sdp.requests.common.category"));
            critObj.put("49", bnd.getString("sdp.common.subcategory"));
            critObj.put("50", bnd.getString("sdp.common.item"));
            
            critObj.put("11",bnd.getString("sdp.requests.common.level"));
            critObj.put("12",bnd.getString("sdp.requests.common.mode"));
            critObj.put("13",bnd.getString("sdp.requests.common.status"));
            critObj.put("14",bnd.getString("sdp.requests.common.queue"));
            critObj.put("15",bnd.getString("sdp.requests.common.technician"));
            critObj.put("54",bnd.getString("sdp.requests.common.site"));
            
            // User-defined fields are added with element 1 of the vector as display names and
            // element 8 as keys, matched by position. The keys are UDF_ column names, which is
            // also what getSelectValue returns for a UDF_ column of WorkOrder_Fields.
            Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
            if(udfVec.size()>0){
            Vector aliasVec=(Vector)udfVec.get(1);
            Vector selValueVec=(Vector)udfVec.get(8);
            int size = aliasVec.size();
            int l;
            for(l=0; l<size; l++)
            {
                String aliasName = (String)aliasVec.get(l);
                String selValue = (String)selValueVec.get(l);
                critObj.put(selValue,aliasName);
            }
         }
         if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
            critObj.put("51", bnd.getString("sdp.itil.common.urgency"));
            critObj.put("52", bnd.getString("sdp.problem.impact"));
            critObj.put("53", bnd.getString("sdp.requests.common.requesttype"));
         }
            return critObj;
        }else{
            return actionUtil.getModuleImpl(module).getAutoActionChangeCritValues(isEdit);
        }
    }
    
    /* To get Action details */
    public synchronized JSONObject getAllActionDetails(HttpServletRequest request) throws Exception {
        // Builds the module's trigger listing: name, trimmed description, flags, criteria, an HTML
        // summary of the criteria and the executor. Any failure is printed, and the result then
        // lacks the ACTIIONS key, because that key is only put after the loop completes.
        JSONArray actionDetailsArr = new JSONArray();
        JSONObject actionDetailsObj = new JSONObject();

        new SDResourceBundle(request);
        StringUtil stringUtil = new StringUtil();
        DataObject ruleDO=null;
        try {
            String module = request.getParameter("module");
            // getActionTriggerDO returns null when its load failed; the call to isEmpty then
            // throws, and the catch below handles it.
            ruleDO = getActionTriggerDO(module);
            if (!ruleDO.isEmpty() && ruleDO.containsTable("RuleDefinition")) {
                Iterator actionIt = ruleDO.getRows("RuleDefinition");
                while (actionIt.hasNext()) {
                    JSONObject actionJSON = new JSONObject();
                    // Reset for each rule, because setCriteriaContents appends to this field and
                    // getSelectCritStr reads it for the summary.
                    this.criteriaArray = new JSONArray();
                    Row ruleDefRow = (Row) actionIt.next();
                    actionJSON.put("ACTIONID", ruleDefRow.get("RULEID"));
                    actionJSON.put("ACTION_NAME", ruleDefRow.get("RULENAME"));
                    String description = (String) ruleDefRow.get("COMMENTS");
                    if (description != null) {
                                 // Descriptions longer than 256 characters are shortened by
                                 // StringUtil for the listing.
                                 description = stringUtil.getTrimmedString(description, 256);
                            }
                    actionJSON.put("DESCRIPTION", description);
                    // ISENABLED is the inverse of the stored ISDEACTIVATED flag.
                    actionJSON.put("ISENABLED", !(Boolean) ruleDefRow.get("ISDEACTIVATED"));
                    actionJSON.put("ISCASCADE",ruleDefRow.get("ISCASCADE"));
                
                    // A rule with no query row, or a null QUERYID, keeps an empty criteria array,
                    // which getSelectCritStr turns into an empty summary.
                    Row ruleQueryRow = ruleDO.getRow("Rule_SelectQuery", new Criteria(Column.getColumn("Rule_SelectQuery", "RULEID"), ruleDefRow.get("RULEID"), QueryConstants.EQUAL));
                    if(ruleQueryRow != null && ruleQueryRow.get("QUERYID") != null){
                         actionJSON.put("QUERYID", ruleQueryRow.get("QUERYID"));
                        try {
                             SelectQuery sq = (SelectQuery)QueryUtil.getSelectQuery((Long)ruleQueryRow.get("QUERYID"));
                             Criteria queryCriteria = sq.getCriteria();
                             if(queryCriteria != null){
                                 setCriteriaContents(queryCriteria, request,null);
                             }
                        } catch (IllegalArgumentException argExe) {
                            logger.log(Level.SEVERE,"Exception while getting action details for the action id:::"+ruleDefRow.get("RULEID"));
                        }
                    }
                    actionJSON.put("criteria", this.criteriaArray);
                    //To Get Select String for Criteria
                    String selectCrtiStr = getSelectCritStr(this.criteriaArray, request);
                    actionJSON.put("SELECTCRIT", selectCrtiStr);
                    
                    actionJSON.put("TRIGGERID", ruleDefRow.get("WHENTOEXEC"));
                    actionJSON.put("TIMETOEXECUTE", ruleDefRow.get("TIMETOEXECUTE"));
                    String type = (String) ruleDefRow.get("TYPE");
                    // Only POST rules are added to the array. The rule's first action map row and
                    // the external action row with the same ACTIONID supply EXECUTORTYPE and
                    // EXECUTOR, so both rows must exist.
                    if (type.equalsIgnoreCase(CUSTOM_TRIGGER)) {
                        Row actionRow = ruleDO.getRow("Rule_ActionsMap", new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"), ruleDefRow.get("RULEID"), QueryConstants.EQUAL));
                        Row externalActionRow = ruleDO.getRow("Rule_ExternalAction", new Criteria(Column.getColumn("Rule_ExternalAction", "ACTIONID"), actionRow.get("ACTIONID"), QueryConstants.EQUAL));
                        actionJSON.put("EXECUTORTYPE", actionRow.get("ACTIONTYPE"));
                        actionJSON.put("EXECUTOR", externalActionRow.get("COMMAND"));
                        actionDetailsArr.put(actionJSON);
                    } 
                }
            }
            actionDetailsObj.put("ACTIIONS", actionDetailsArr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actionDetailsObj;
    }
    
    /**
     * Parses the items parameter, an object whose keys are details, criteria and action, each
     * holding a JSON array. Details and action use only element 0 of their arrays; keys are read
     * in whatever order the object yields them.
     */
    public HashMap getJsonMap(HttpServletRequest request, JSONObject validData) throws Exception{
        
        HashMap jsonMap = new HashMap();
        JSONObject json = null;
        String jsonString = request.getParameter("items");
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator i1 = jsonObject.keys();
        HashMap<String, String> detailsMap = new HashMap();
        HashMap<String, String> actionMap = new HashMap();

        String module = request.getParameter("module");
        SelectQueryImpl critSql = null;
        
        while(i1.hasNext()){

            String criteriaId = (String)i1.next();
            JSONArray criteriaArray = jsonObject.getJSONArray(criteriaId);
            
            if("details".equals(criteriaId)){
                json = (JSONObject)criteriaArray.get(0);
                detailsMap = getDetailsMap(json);
            }else if("criteria".equals(criteriaId)){
                // Only for the module spelled exactly "request": an empty criteria array leaves
                // critSql null when isCustomTriggerEmptyCritAllowed is on. In every other case
                // getRuleSelectQuery runs, and it throws Empty Criteria for an empty array.
                if("request".equals(module) &&  ServiceDeskUtil.getInstance().isCustomTriggerEmptyCritAllowed() && criteriaArray.length()==0){
                    critSql = null;
                }else{
                    critSql = getRuleSelectQuery(criteriaArray,module);
                }
            }else if("action".equals(criteriaId)){    /* Action Information */
                json = (JSONObject)criteriaArray.get(0);
                actionMap = getActionMap(json);
            }
        }
        
        // Keys absent from items leave an empty details or action map and a null critSql.
        jsonMap.put("detailsMap", detailsMap);
        jsonMap.put("critSql",critSql);
        jsonMap.put("actionMap", actionMap);
        return jsonMap;
    }
    
    
    /**
     * For site criteria (selcrit 54), the comma-separated site names are replaced by values from
     * validData, keyed by the upper-cased and trimmed name. Blank entries are skipped, and an
     * unknown name makes getString throw. Example: values "a, b" with validData {A:3, B:7} becomes
     * "3,7".
     */
    private JSONArray replaceValidData(JSONArray criteriaArray,JSONObject validData) throws Exception{
        for(int i=0;i<criteriaArray.length();i++){
            JSONObject criteriaObj =(JSONObject)criteriaArray.get(i);
            String selCrit = (String)criteriaObj.get("selcrit");
            if(selCrit.equals("54")){
                String values = (String)criteriaObj.get("values");
                String ids = new String();
                String[] valArray = values.split(",");
                for(int j=0;j<valArray.length;j++){
                    if(!valArray[j].trim().isEmpty()){
                        if(ids.isEmpty())
                               ids = validData.getString(valArray[j].toUpperCase().trim());
                        else
                               ids = ids+","+validData.getString(valArray[j].toUpperCase().trim());
                    }
                }
                criteriaObj.put("values", ids);
            }
        }
        return criteriaArray;
    }
    

    public SelectQueryImpl getRuleSelectQuery(JSONArray critArray, String module) throws Exception{
        Criteria queryCriteria = null;
        for(int i=0;i<critArray.length();i++){
            JSONObject json = (JSONObject)critArray.get(i);
            String comp = "and";
            boolean isAnd = true;
            // The connector for element i is its own comp, the one in front of it, as
            // setCriteriaContents writes it. The first element has none. A missing or empty comp
            // means and, and only the exact lower-case "or" switches to or. Example:
            // [{selcrit 9}, {selcrit 13, comp "or"}] gives priority OR status.
            if(i-1 != -1){
                if(json.has("comp")){
                    comp = checkJSONStr(json.getString("comp"));
                }
                if( !(comp==null || "".equals(comp)) ){
                    if("or".equals(comp)){
                        isAnd = false;
                    }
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
            
            // notAssignedVAL is the placeholder that getCriteriaJsonObject writes for a criterion
            // with a null value; it is turned back into -3 before the criteria is built.
            if(values != null && values.contains("notAssignedVAL")){
                                   values = values.replaceAll("notAssignedVAL","-3");
            }
             // SDRuleFilterUtil gets selcrit and values joined by a comma, for example "9,1,2". It
             // also gets the criteria built so far and the connector, and returns the criteria
             // carried on to the next element.
             String val = selcrit+","+values;
             queryCriteria = SDRuleFilterUtil.getRuleCriteria(val, queryCriteria, isAnd, condVal,module);
             logger.log(Level.INFO,"getRuleSelectQuery queryCriteria:::::"+queryCriteria);
        }
        BusinessRuleDefAction ruleDef = new BusinessRuleDefAction();
        SelectQueryImpl selCrit = null;
        // Request uses the select query from BusinessRuleDefAction; other modules take theirs from
        // the module implementation.
        if(module.equalsIgnoreCase("Request")){
            selCrit = ruleDef.createSelectQuery();
        }else{
            selCrit = actionUtil.getModuleImpl(module).createSelectQuery();
        }
        // An empty array, or elements that yield no criteria, end in this exception, so callers
        // that allow empty criteria must skip this method, as getJsonMap does.
        if(queryCriteria != null){
            selCrit.setCriteria(queryCriteria);
        }else{
            throw new Exception("Empty Criteria");
        }
        return selCrit;
    }
    
    /**
     * Name, description, trigger, execution time and cascade are decoded with checkJSONStr. Type
     * and site are copied as sent, with type defaulting to POST and site to null when absent.
     */
    public HashMap<String, String> getDetailsMap(JSONObject json) throws Exception{
        HashMap<String, String> detailsMap = new HashMap();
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
        String type = "POST";
        String site = null;
        if(json.has("type")){
            type = json.getString("type");
        }
        detailsMap.put("type", type);
        if(json.has("site")){
            site = json.getString("site");
        }
        detailsMap.put("site", site);
        return detailsMap;
    }
    
    /**
     * Each of execute, negate and update is kept as a JSON string and parsed again by
     * createActionDefDO; keys that are absent are left out of the map.
     */
    public HashMap<String, String> getActionMap(JSONObject json) throws Exception{
        HashMap<String, String> actionMap = new HashMap();
        JSONObject exeJson;
        if(json.has("execute")){
            exeJson = json.getJSONObject("execute");
            actionMap.put("execute", exeJson.toString());
        }
        if(json.has("negate")){
            JSONObject negateJson = json.getJSONObject("negate");
            actionMap.put("negate", negateJson.toString());
        }
        if(json.has("update")){
            JSONObject updateJson = json.getJSONObject("update");
            actionMap.put("update",updateJson.toString());
        }
        return actionMap;
    }
    
    public String checkJSONStr(String str) throws Exception{
        // Reverses the placeholder tokens used in the client text. @@nbsp@@ becomes the entity
        // "&nbsp;", not a space. Neither the patterns nor the replacements contain regex
        // metacharacters, '$' or '\', so replaceAll acts as a plain replace. Keep new tokens that
        // way.
        str = str.replaceAll("@@hash@@", "#");
        str = str.replaceAll("@@nbsp@@", "&nbsp;");
        str = str.replaceAll("@@ampersand@@", "&");
        str = str.replaceAll("@@percentage@@", "%");
        str = str.replaceAll("@@question@@", "?");
        str = str.replaceAll("@@rightarrow@@", ">");
        str = str.replaceAll("@@leftarrow@@", "<");
        return str;
    }
    
    
    /**
     * With a null ruleID the query covers every rule, and callers add their own criteria, as
     * getActionTriggerDO does. The inner join to Rule_ActionsMap drops rules that have no action
     * map row; the other joins are left joins.
     */
    public SelectQueryImpl createRuleSelectQuery(Long ruleID){
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL);
        String[] ruleDefRuleIdCol={"RULEID"};
        String[] rule_actionsMapRuleIdCol={"RULEID"};
        Join rule_actionsMapJoin=new Join("RuleDefinition","Rule_ActionsMap",ruleDefRuleIdCol,rule_actionsMapRuleIdCol,Join.INNER_JOIN);
        sqi.addJoin(rule_actionsMapJoin);

        String[] selectQueryRuleIdCol={"RULEID"};
        Join rule_SelectQueryJoin=new Join("RuleDefinition","Rule_SelectQuery",ruleDefRuleIdCol,selectQueryRuleIdCol,Join.LEFT_JOIN);
        sqi.addJoin(rule_SelectQueryJoin);

        String[] rule_actionsMapActionIdCol={"ACTIONID"};
        String[] rule_woStatesActionIdCol={"ACTIONID"};
        Join rule_woStatesJoin=new Join("Rule_ActionsMap","Rule_WOStates",rule_actionsMapActionIdCol,rule_woStatesActionIdCol,Join.LEFT_JOIN);
        sqi.addJoin(rule_woStatesJoin);

        String[] rule_NegateActionIdCol={"ACTIONID"};
        Join rule_NegateJoin=new Join("Rule_ActionsMap","Rule_NegateAction",rule_actionsMapActionIdCol,rule_NegateActionIdCol,Join.LEFT_JOIN);
        sqi.addJoin(rule_NegateJoin);

        String[] rule_externalActionIdCol={"ACTIONID"};
        Join rule_externalActionJoin=new Join("Rule_ActionsMap","Rule_ExternalAction",rule_actionsMapActionIdCol,rule_externalActionIdCol,Join.LEFT_JOIN);
        sqi.addJoin(rule_externalActionJoin);

        sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_WOStates", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_NegateAction", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_ExternalAction", "*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"),true));
        if (ruleID != null && criteria != null) {
            sqi.setCriteria(criteria);
        }
        return sqi;
    }
    
    /**
     * Applies the maps from getJsonMap to ruleDO and returns it without saving the rule rows;
     * persisting them is left to the caller. On edit ruleDO holds the existing rule's rows, and on
     * add it has no RuleDefinition rows. Only the criteria query is written to the store here.
     */
    public DataObject createActionDefDO(DataObject ruleDO, HttpServletRequest request, HashMap jsonMap) throws Exception {
        
        HashMap<String, String> detailsMap = (HashMap)jsonMap.get("detailsMap");
        SelectQueryImpl critSql = (SelectQueryImpl)jsonMap.get("critSql");
        HashMap<String, String> actionMap = (HashMap)jsonMap.get("actionMap");
        String module = request.getParameter("module");
        String trigger = detailsMap.get("trigger");
        String timeToExe = detailsMap.get("executiontime");
        // Trigger and execution time pass through getModuleTriggerID, which maps values outside
        // the module's range to 1; for example, request trigger 9 becomes 1.
        Integer triggerID = getModuleTriggerID(module,Integer.parseInt(trigger),"trigger_action");
        if(triggerID != 0){
            Long ruleId = null;
            Long queryId = null;
            Integer timeToExeID = getModuleTriggerID(module,Integer.parseInt(timeToExe),"execution_time");
            String executor_type = actionMap.get(EXECUTE_TYPE);
            if(!"script".equals(executor_type) && !"class".equals(executor_type)){
                executor_type = "script"; //No I18N
            }
            // On edit, the rule id and the old QUERYID come from the loaded rows. A non-null
            // ruleId selects updateRow over addRow throughout the rest of the method.
            if (ruleDO != null && ruleDO.containsTable("RuleDefinition")) {
                Row action_row = ruleDO.getRow("RuleDefinition");
                ruleId = (Long) action_row.get("RULEID");
                queryId = (Long) ruleDO.getFirstValue("Rule_SelectQuery", "QUERYID");
            }

            String cascadeStr = detailsMap.get(CASCADE);
            Boolean isCascade = false;
            if ("true".equals(cascadeStr)) {
                isCascade = true;
            }
            // An edited rule keeps its ORDERID. A new rule goes after the last rule of its type,
            // e.g. after 4 it gets 5 from getOrderID.
            Long previousOrderId = null;
            Long orderId = null;
            if (ruleId != null) {
                previousOrderId = (Long) ruleDO.getFirstValue("RuleDefinition", "ORDERID");
            }
            logger.log(Level.INFO, "previousOrderId   : {0}", previousOrderId);
            if(previousOrderId == null){
                orderId = getOrderID(detailsMap.get(TYPE),module);
            }else{
                orderId = previousOrderId;
            }

            // The criteria query is added to the store as its own record right away, before ruleDO
            // is saved, and the rule keeps only its QUERYID. With no criteria, the rule's QUERYID
            // is set to null.
            DataObject crit_DO = ResourcesUtil.getInstance().constructDataObject();
            Long queryID = null;
            if(critSql != null){
                Row row = QueryUtil.addSelectQueryIntoDO(critSql, crit_DO);
                ResourcesUtil.getInstance().add(crit_DO);
                queryID = (Long)row.get("QUERYID");
            }
            Row ruleDefRow = new Row("RuleDefinition");
            Row ruleQueryRow = new Row("Rule_SelectQuery");

            if (ruleId != null) {
                ruleDefRow = ruleDO.getRow("RuleDefinition");
                ruleQueryRow = ruleDO.getRow("Rule_SelectQuery");
            }
            ruleDefRow.set("MODULE",module);
            ruleDefRow.set("TYPE", detailsMap.get(TYPE));
            ruleDefRow.set("RULENAME", detailsMap.get(RULE_NAME));
            ruleDefRow.set("COMMENTS", detailsMap.get(DESCRIPTION));
            ruleDefRow.set("SITEID", detailsMap.get(SITE));
            ruleDefRow.set("ISCASCADE", isCascade);
            ruleQueryRow.set("QUERYID", queryID);
            // RULEID is copied from ruleDefRow, which is the new row on add or the loaded row on
            // edit, and this links the query row to the rule.
            ruleQueryRow.set("RULEID", ruleDefRow.get("RULEID"));
            ruleDefRow.set("WHENTOEXEC", triggerID);
            ruleDefRow.set("ORDERID", orderId);
            ruleDefRow.set("TIMETOEXECUTE", timeToExeID);
            
            if (ruleId != null) {
                ruleDO.updateRow(ruleDefRow);
                ruleDO.updateRow(ruleQueryRow);
            } else {
                ruleDO.addRow(ruleDefRow);
                ruleDO.addRow(ruleQueryRow);
            }
            
            JSONObject negateJSON;
            Row negateRow;
            //To handle Business Rule Negate Action
            if(actionMap.containsKey(NEGATE_ACTION)){
                // On edit, an existing negate row only has its reason replaced. Otherwise a new
                // action map row of type NEGATE and a negate row sharing its ACTIONID are added.
                negateJSON = new JSONObject(actionMap.get(NEGATE_ACTION));
                String reason = negateJSON.getString(NEGATE_REASON);
                negateRow = ruleDO.getRow("Rule_NegateAction");
                if (negateRow == null){
                    negateRow = new Row("Rule_NegateAction");
                    Row ruleActionRow = new Row("Rule_ActionsMap");
                    negateRow.set("COMMENTS",reason);
                    negateRow.set("ACTIONID",ruleActionRow.get("ACTIONID"));
                    ruleActionRow.set("ACTIONTYPE","negate".toUpperCase());
                    ruleActionRow.set("RULEID",ruleDefRow.get("RULEID"));
                    ruleDO.addRow(ruleActionRow);
                    ruleDO.addRow(negateRow);
                }else{
                    negateRow.set("COMMENTS", reason);
                    ruleDO.updateRow(negateRow);
                }
            }else{
                JSONObject executeJSON;
                if(actionMap.containsKey(EXECUTE_ACTION)){
                    //For handling Business Rule Execute Action
                    executeJSON = new JSONObject(actionMap.get(EXECUTE_ACTION));
                    // The execute action is the action map row of type SCRIPT or CLASS. When it
                    // exists, the rule's first external action row is reused and updated instead
                    // of adding new rows.
                    Criteria externalCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"),new String[]{"SCRIPT","CLASS"},QueryConstants.IN);
                    Row ruleActionRow = ruleDO.getRow("Rule_ActionsMap",externalCriteria);
                    Row externalActionRow = null;
                    Long actionId = null;
                    if (ruleActionRow != null) {
                        externalActionRow = ruleDO.getRow("Rule_ExternalAction");
                        actionId = (Long) ruleActionRow.get("ACTIONID");
                    } else {
                        ruleActionRow = new Row("Rule_ActionsMap");
                        externalActionRow = new Row("Rule_ExternalAction");
                        ruleActionRow.set("RULEID", ruleId);
                        externalActionRow.set("ACTIONID", ruleActionRow.get("ACTIONID"));
                    }
                    // ACTIONTYPE is the exe_type from the execute JSON in upper case, e.g. script
                    // becomes SCRIPT.
                    ruleActionRow.set("RULEID",ruleDefRow.get("RULEID"));
                    ruleActionRow.set("ACTIONTYPE",executeJSON.getString("exe_type").toUpperCase());
                    externalActionRow.set("COMMAND",executeJSON.get(EXECUTOR_NAME));
                    if(actionId == null){
                        ruleDO.addRow(ruleActionRow);
                        ruleDO.addRow(externalActionRow);
                    }else{
                        ruleDO.updateRow(ruleActionRow);
                        ruleDO.updateRow(externalActionRow);
                    }
                }
                if(actionMap.containsKey(UPDATE_ACTION)){
                    JSONObject updateJSON = new JSONObject(actionMap.get(UPDATE_ACTION));
                    Row ruleStatesRow = ruleDO.getRow("Rule_WOStates");
                    Long actionId = null;
                    if(ruleStatesRow == null){
                        ruleStatesRow = new Row("Rule_WOStates");
                        //a new action map row supplies the ACTIONID for the states row
                        Row ruleActionRow = new Row("Rule_ActionsMap");
                        ruleActionRow.set("RULEID",ruleDefRow.get("RULEID"));
                        ruleActionRow.set("ACTIONTYPE","UPDATE");
                        ruleStatesRow.set("ACTIONID",ruleActionRow.get("ACTIONID"));
                        ruleDO.addRow(ruleActionRow);
                    }else{
                        // On edit, the action id comes from the Rule_ActionsMap row whose
                        // ACTIONTYPE equals "UPDATE". A non-null actionId is what selects
                        // updateRow over addRow below.
                        Criteria externalCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONTYPE"),"UPDATE",QueryConstants.EQUAL);
                        Row ruleActionRow = ruleDO.getRow("Rule_ActionsMap",externalCriteria);
                        actionId = (Long) ruleActionRow.get("ACTIONID");
                    }
                    // Each key of the update JSON is set as a column of the Rule_WOStates row, so
                    // the keys must be column names of that table, as getAutoActionEditObj returns
                    // them.
                    Iterator fields = updateJSON.keys();
                    while(fields.hasNext()){
                        String fieldName = (String) fields.next();
                        ruleStatesRow.set(fieldName, updateJSON.get(fieldName));
                    }
                    if(actionId != null){
                        ruleDO.updateRow(ruleStatesRow);
                    }else{
                        ruleDO.addRow(ruleStatesRow);
                    }
                }
            }
        }
        return ruleDO;
    }
    
    
    /**
     * Returns one more than the highest ORDERID among rules of this type. POST rules are counted
     * per module; other types are counted across all modules. Example: a highest value of 4 gives
     * 5. With no rules it returns 1; a failing query is rethrown.
     */
    public Long getOrderID(String type, String module) throws Exception{
         Long orderId =null;
         Connection conn=null;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleDefinition"));
            sqi.addSelectColumn(Column.getColumn("RuleDefinition","ORDERID").maximum());
            Criteria ruleCriteria = new Criteria(Column.getColumn("RuleDefinition", "TYPE"), type, QueryConstants.EQUAL, false);
            if(CUSTOM_TRIGGER.equals(type)){// For Post Type Rule we need Module also
                ruleCriteria = ruleCriteria.and(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, false));
            }
            sqi.setCriteria(ruleCriteria);
            
            RelationalAPI relapi=RelationalAPI.getInstance();
            conn=relapi.getConnection();
            DataSet ds=relapi.executeQuery(sqi,conn);
            // The maximum aggregate yields a single row. Its value is null when no rule matches,
            // which leaves orderId null.
            while(ds.next()){
                Object value = ds.getValue(1);
                if(value != null){
                    orderId=(Long)value;
                }
            }
            ds.close();
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();            
            throw e;
        }finally{
          try {
                     if (conn != null) {
                         DBUtilities.getInstance().closeConnection(conn);
                                  }
          } catch (Exception e) {
          }              
        }
        if(orderId == null){
            orderId = new Long(1);
        }else{
            orderId = orderId + 1;
        }
        logger.log(Level.INFO, "getOrderID:::::" + orderId);
        return orderId;
    }

    public void deleteAutoAction(HttpServletRequest request) throws Exception {
        // Deletes the rule named by action_id and its stored criteria query in one transaction. A
        // missing or blank id does nothing. Any failure is logged and rolled back but not
        // rethrown, so callers cannot tell success from failure.
        String actionIDStr = request.getParameter("action_id");
        String errorType = "Success";
        String aName = "";
        String module = request.getParameter("module");
        try {
            if (actionIDStr != null && !"".equals(actionIDStr.trim())) {
                Long actionID = new Long(actionIDStr);

                SelectQuery ruleDefQuery = new SelectQueryImpl(Table.getTable("RuleDefinition"));
                Join ruleQueryJoin = new Join("RuleDefinition", "Rule_SelectQuery", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN);
                ruleDefQuery.addJoin(ruleQueryJoin);
                ruleDefQuery.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
                ruleDefQuery.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
                Criteria del_crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), actionID, QueryConstants.EQUAL);
                ruleDefQuery.setCriteria(del_crit);
                // The rule is read first to get its name and description for the log and its
                // QUERYID, because the query record is deleted by its own id after the rule.
                DataObject actionDO1 = ResourcesUtil.getInstance().get(ruleDefQuery);
                if(actionDO1.containsTable("RuleDefinition")){
                    String userName = (String)request.getSession().getAttribute("loginName");
                    String aName1 = (String)actionDO1.getFirstValue("RuleDefinition", "RULENAME");
                    String comm = (String)actionDO1.getFirstValue("RuleDefinition", "COMMENTS");
                    aName = aName1;
                    StringBuffer delBuf = new StringBuffer();
                    delBuf.append("User:").append(userName).append(" trying to delete Auto Action\n");
                    delBuf.append("Action Name:").append(aName).append("  Description:").append(comm).append("\n");
                    logger.log(Level.INFO, "Trying to delete Auto Action by {0}:::: {1}",new Object[]{userName, delBuf.toString()});
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(del_crit);
                    //for handling SelectQuery
                    if(actionDO1.containsTable("Rule_SelectQuery")){
                        Long queryId = (Long)actionDO1.getFirstValue("Rule_SelectQuery", "QUERYID");
                        //Delete criteria
                        Criteria select_delCrit = new Criteria(Column.getColumn("SelectQuery", "QUERYID"),queryId, QueryConstants.EQUAL);
                        ResourcesUtil.getInstance().delete(select_delCrit);
                    }
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    // module must be non-null here and in the catch, since it is upper-cased for
                    // the log category.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+" Custom Action Triggers", "Action --> "+aName+" deleted", null, 2, 3);
                }
            } 
        } catch (Exception dae) {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+" Custom Action Triggers", "Error while deleting action", dae.toString(), 1, 3);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
        }
    }

    /* For Auto Action Edition */
    public synchronized JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
        // Returns details, criteria and action arrays for the rule named by action_id. An id with
        // no matching rule yields an empty object, and a missing or non-numeric id makes parseLong
        // throw.
        JSONObject mainJson = new JSONObject();
        String module = request.getParameter("module");
        if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
            throw new Exception("License Error : Change module is not enabled");
        }
        String actionId = request.getParameter("action_id");
        // Because of the inner join in createRuleSelectQuery, a rule without an action map row is
        // not found here either.
        SelectQueryImpl sq = createRuleSelectQuery(Long.parseLong(actionId));
        DataObject action_DO = DataAccessUtil.getInstance().get(sq);
        if (action_DO.containsTable("RuleDefinition")) {
            /* Details JSON */
            JSONArray detailsArray = new JSONArray();
            // Both shared arrays are reset before the criteria walk fills criteriaArray.
            this.criteriaArray = new JSONArray();
            this.actionArray = new JSONArray();
            Row ruleDefRow = action_DO.getFirstRow("RuleDefinition");
            String actionName = (String)ruleDefRow.get("RULENAME");
            String comments = (String)ruleDefRow.get("COMMENTS");
            if(comments == null){
                comments = "";
            }
            Boolean isEnabled = !(Boolean)ruleDefRow.get("ISDEACTIVATED");
            Boolean isCascade = (Boolean)ruleDefRow.get("ISCASCADE");
            Long queryId = null;
            JSONObject detailsJson = new JSONObject();
            detailsJson.put("name", actionName);
            detailsJson.put("desc", comments);
            detailsJson.put("isenabled", isEnabled);
            detailsJson.put("iscascade", isCascade);
            if(action_DO.containsTable("Rule_SelectQuery")){
                queryId = (Long)action_DO.getFirstValue("Rule_SelectQuery", "QUERYID");
            }
            detailsJson.put("trigger", ruleDefRow.get("WHENTOEXEC"));
            detailsJson.put("timetoexecute", ruleDefRow.get("TIMETOEXECUTE"));
            detailsArray.put(detailsJson);
            mainJson.put("details", detailsArray);
            /* Criteria JSON */
            if (queryId != null) {
                try {
                    SelectQuery sqi = (SelectQuery)QueryUtil.getSelectQuery(queryId);
                    Criteria queryCriteria = sqi.getCriteria();
                    if (queryCriteria != null) {
                        setCriteriaContents(queryCriteria, request,null);
                    }
                } catch (IllegalArgumentException argExe) {
                    logger.log(Level.SEVERE,"Exception while getting action details for the action id:::"+actionId);
                }
            }
            mainJson.put("criteria", this.criteriaArray);

            /* Action Details */
            JSONObject actionJson = new JSONObject();
            // Mirrors createActionDefDO: a negate row hides any execute or update action;
            // otherwise both of those may be returned together.
            if(action_DO.containsTable("Rule_NegateAction")){
                //For taking Negate Action table
                Row negateRow = action_DO.getFirstRow("Rule_NegateAction");
                String reason = (String)negateRow.get("COMMENTS");
                JSONObject negateJSON = new JSONObject();
                negateJSON.put(NEGATE_REASON, reason);
                actionJson.put(NEGATE_ACTION, negateJSON);
            }else{
                //Rule Execute Action Details
                if(action_DO.containsTable("Rule_ExternalAction")){
                    Row extActionRow = action_DO.getFirstRow("Rule_ExternalAction");
                    // ACTIONTYPE is lower-cased back into exe_type form, e.g. SCRIPT becomes
                    // script.
                    Row actionRow= action_DO.getRow("Rule_ActionsMap",new Criteria(Column.getColumn("Rule_ActionsMap", "ACTIONID"), extActionRow.get("ACTIONID"), QueryConstants.EQUAL));
                    String execution_Type = (String)actionRow.get("ACTIONTYPE");
                    String executor = (String)extActionRow.get("COMMAND");
                    JSONObject executeJson = new JSONObject();
                    executeJson.put(EXECUTE_TYPE, execution_Type.toLowerCase());
                    executeJson.put(EXECUTOR_NAME, executor);
                    actionJson.put(EXECUTE_ACTION, executeJson);
                }
                //Rule Update Action Details
                if(action_DO.containsTable("Rule_WOStates")){
                    Row ruleStatesRow = action_DO.getFirstRow("Rule_WOStates");
                    // The state row is returned as its columns minus its two id columns, which is
                    // the form createActionDefDO sets back key by key.
                    JSONObject ruleStatesJson = ruleStatesRow.getAsJSON();
                    ruleStatesJson.remove("ACTIONID");
                    ruleStatesJson.remove("RULEWOSID");
                    actionJson.put(UPDATE_ACTION, ruleStatesJson);
                }
            }
            this.actionArray.put(actionJson);
            mainJson.put("action", this.actionArray);
        }
        return mainJson;
    }
    
     /* Enable End Disabling the Action */
    public String enableDisableAction(HttpServletRequest request) throws Exception {
        // Flips ISDEACTIVATED for the rule named by the parameter action_Id, with a capital I,
        // unlike action_id elsewhere. Returns "enable" when the rule was deactivated before the
        // flip, otherwise "disable". Failures are rolled back, logged and rethrown.
        DataObject action_DO;
        String isEnabled = "disable";
        String module = request.getParameter("module");
        if("Change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
            throw new Exception("License Error : Change module is not enabled");
        }
        try {
            String actionId = request.getParameter("action_Id");
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleDefinition"));
            sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
            Criteria en_crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), actionId, QueryConstants.EQUAL);
            sqi.setCriteria(en_crit);
            action_DO = ResourcesUtil.getInstance().get(sqi);
            
            String action_Name = (String)action_DO.getFirstValue("RuleDefinition", "RULENAME");
            Boolean isDeactivated = (Boolean)action_DO.getFirstValue("RuleDefinition", "ISDEACTIVATED");
            
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // The new value is the negation of the one just read, and it is written in its own
            // transaction. For a rule read as deactivated, true becomes false and the method
            // returns "enable".
            DBUtilities.getInstance().updateColumnStatus("RuleDefinition", "ISDEACTIVATED", (!isDeactivated), en_crit);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            String message  = "Action --> "+action_Name+" disabled";
            if(isDeactivated){
                message  = "Action --> "+action_Name+" enabled";
                isEnabled = "enable";
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+" Custom Action Triggers", message, null, 2, 2);
            
        } catch (Exception ex) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin",module.toUpperCase()+"Custom Action Triggers", "Error while enabling/disabling the aciton", ex.toString(), 1, 1);
            throw ex;
        }
        return isEnabled;
    }
    
    /* To check Duplicating ACTIONNAME */
    public boolean checkDuplitaceActionName(String name, Long id, String table, String column, String columnId, String module) throws Exception {
        // Names longer than 100 characters after trimming are cut to the first 100 characters of
        // the untrimmed name and then trimmed again. The match is case-insensitive, and a given id
        // excludes that record, so an edit does not clash with itself.
        if(name.trim().length() > 100){
            name = name.substring(0, 100);
        }
        Criteria nameCheckCrit = new Criteria(Column.getColumn(table, column), name.trim(), QueryConstants.EQUAL,false);
        if(id != null){
            Criteria idCheckCrit = new Criteria(Column.getColumn(table, columnId), id, QueryConstants.NOT_EQUAL,false);
            nameCheckCrit = nameCheckCrit.and(idCheckCrit);
        }
        DataObject nameCheckObj = DataAccessUtil.getInstance().get(table, nameCheckCrit);
        if(nameCheckObj != null && !nameCheckObj.isEmpty()){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean checkDuplicateRuleName(String name,Long ruleID,String module,String type,Long siteID) throws Exception {
        // A clash needs the same name, module and type, all compared case-insensitively, plus the
        // same SITEID. Excluding ruleID lets an edited rule keep its own name.
        Criteria ruleNameCheck = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), name, QueryConstants.EQUAL,false);
        ruleNameCheck = ruleNameCheck.and(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL,false));
        ruleNameCheck = ruleNameCheck.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), type, QueryConstants.EQUAL, false));
        ruleNameCheck = ruleNameCheck.and(new Criteria(Column.getColumn("RuleDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
        if(ruleID != null){//While edit the action
            ruleNameCheck = ruleNameCheck.and(new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.NOT_EQUAL));
        }
        DataObject ruleDefDO = DataAccessUtil.getInstance().get("RuleDefinition", ruleNameCheck);
        if(ruleDefDO != null && !ruleDefDO.isEmpty()){
            return true;
        }else{
            return false;
        }
    }
     
    private boolean checkForWORec(Criteria queryCriteria) {
		// True only when both sides of the criterion are leaves on WorkOrder_Recipients, the pair
		// that setCriteriaContents treats as one TO or CC condition. Any exception, such as a side
		// that has no column, gives false.
		Criteria right_criteria = queryCriteria.getRightCriteria();
		Criteria left_criteria = queryCriteria.getLeftCriteria();
		try {
			if(left_criteria == null || right_criteria == null) {
				return false;
			}
			String TableName1 = right_criteria.getColumn().getTableAlias();
			String TableName2 = left_criteria.getColumn().getTableAlias();
			if(!TableName1.equals("WorkOrder_Recipients") || !TableName2.equals("WorkOrder_Recipients")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

    /**
     * Connector saved when a WorkOrder_Recipients pair is met, so that the leaf of that pair which
     * produces an entry carries the pair's outer connector. It is static and is not reset between
     * calls.
     */
    private static String old_comp = null;

    /**
     * The criteria of the stored query in the client form (one entry per leaf, as the rules'
     * details give them); empty when the query has none.
     */
    public synchronized JSONArray getCriteriaAsJSONArrayForQueryId(Long queryId, HttpServletRequest request) throws Exception {
        this.criteriaArray = new JSONArray();
        Criteria queryCriteria = ((SelectQuery) QueryUtil.getSelectQuery(queryId)).getCriteria();
        if (queryCriteria != null) {
            setCriteriaContents(queryCriteria, request, null);
        }
        return this.criteriaArray;
    }
    /**
     * Walks a Criteria tree depth first, left before right, and appends one JSON entry per leaf to
     * criteriaArray. comp is the connector in front of the current subtree: a node with an
     * operator replaces it, the right subtree gets that node's operator, and a left subtree gets
     * null. Example: (priority AND status) OR site gives priority/and, status/and, site/or, which
     * getRuleSelectQuery reads back as the same expression.
     */
    public void setCriteriaContents(Criteria queryCriteria, HttpServletRequest request, String comp) throws Exception {
        
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        if(queryCriteria.getOperator() != null){
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if(comp == null)
            comp = "and";
        // A leaf. A recipient email leaf is parked in the static fields instead of producing an
        // entry, and the TO or CC leaf next to it emits one entry carrying that email value.
        if(left_criteria == null && right_criteria == null){
            String TableName = queryCriteria.getColumn().getTableAlias();
            String name = queryCriteria.getColumn().getColumnName();
            // Inside a recipient pair, the connector saved in old_comp replaces the pair's inner
            // operator.
            if(TableName.equals("WorkOrder_Recipients")){ comp = old_comp != null ? old_comp : comp; }
            //For displaying TO and CC
            if(TableName.equals("WorkOrder_Recipients") && name.equals("RECIPIENT_EMAIL")){  // getting the criteria value to set the fields for to or cc
                            isToOrccFieldVal = queryCriteria.getValue();
                            toOrccFieldcompVal = queryCriteria.getComparator();
            }else{
              setJsonValues(queryCriteria,comp,request);
            }
        }else{
            if(left_criteria != null){
                 //For displaying TO, CC fields
                 if(checkForWORec (left_criteria)) 
                 {  old_comp = comp ; }
                setCriteriaContents(left_criteria, request,null);
            }
        }
        // Reached for leaves as well as nodes. The right subtree is given this node's connector,
        // which becomes the comp of its first entry.
        if(right_criteria != null){
             //For displaying TO, CC fields
                if(checkForWORec (right_criteria)) 
                { old_comp = comp ; }
            setCriteriaContents(right_criteria, request,comp);
        }
    }
    
    
    /**
     * Criteria that getCriteriaJsonObject cannot express come back as null and are skipped, so the
     * array can hold fewer entries than the tree has leaves.
     */
    private void setJsonValues(Criteria crit,String comp,HttpServletRequest request) throws Exception {
        JSONObject jsonObj = getCriteriaJsonObject(crit,comp,request);
        if(jsonObj != null){
            this.criteriaArray.put(jsonObj);
        }
    }
    
    
    /**
     * Turns one leaf into an object with comp, selcrit, selcon, values and critTxt, plus
     * selectedData for site and requester criteria. Non-request modules supply their own selcrit
     * mapping.
     */
    private JSONObject getCriteriaJsonObject(Criteria crit, String comp,HttpServletRequest request) throws Exception{
        
        String module = request.getParameter("module");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("comp", comp);
        String condVal = null;
        String finalVal = null;
        int compVal = crit.getComparator();
        Object obj = crit.getValue();
        String selCrit = null;
        if("request".equalsIgnoreCase(module)){
            selCrit = getSelectValue(crit);
        }else{
            selCrit = actionUtil.getModuleImpl(module).getSelectValue(crit);
        }
        jsonObj.put("selcrit", selCrit);
        if (obj != null && obj instanceof java.lang.String)  {
            String value = (String)crit.getValue();
            // A TO or CC leaf takes the email value and comparator parked by setCriteriaContents.
            // Casting an array value to String throws, and the catch then uses its first element;
            // both static fields are reset afterwards.
            if("2".equals(selCrit)||"3".equals(selCrit)){
                try
				{
					value = (String)isToOrccFieldVal;
				}
				catch(Exception e)
				{
					String[] tmp = (String[])isToOrccFieldVal;
					value = tmp[0];
				}
                compVal=toOrccFieldcompVal;
                isToOrccFieldVal="";
                toOrccFieldcompVal=-1;
            }
            // Asterisks mark the condition. With comparator 2, "abc*" gives begins with (5) and
            // abc, "*abc" gives ends with (6) and abc, and "*abc*" gives contains (1) and abc.
            // Comparator 3 maps the same way but uses 2 for the middle case, and 8 and 9 keep the
            // value as is (3) and is not (4).
            int firstPerInd = value.indexOf("*");
            int lastPerInd = value.lastIndexOf("*");
            int valLength = value.length();
            if(compVal == 2){ //Contains
                if(firstPerInd == valLength-1 && firstPerInd == lastPerInd){
                    condVal = "5";
                    finalVal = value.substring(0,firstPerInd);
                }else if(firstPerInd == 0 && firstPerInd == lastPerInd){
                    condVal = "6";
                    finalVal = value.substring(1,valLength);
                }else{
                    condVal = "1";
                    finalVal = value.substring(firstPerInd+1,lastPerInd);
                }
            }else if(compVal == 3){ //Does not contains
                if(firstPerInd == valLength-1 && firstPerInd == lastPerInd){
                    condVal = "5";
                    finalVal = value.substring(0,firstPerInd);
                }else if(firstPerInd == 0 && firstPerInd == lastPerInd){
                    condVal = "6";
                    finalVal = value.substring(1,valLength);
                }else{
                    condVal = "2";
                    finalVal = value.substring(firstPerInd+1,lastPerInd);
                }
            }else if(compVal == 8){ //Is
                condVal = "3";
                finalVal = value;
            }else if(compVal == 9){ //Is not
                condVal = "4";
                finalVal = value;
            }
        }else if (obj != null && obj.getClass().isArray()){ //For Array Values Criteria
            String vals =crit.toString();
            int startInd = vals.indexOf("(",1);
            int endInd = vals.indexOf(")");
            vals = vals.substring(startInd+1,endInd);
            String[] values = vals.split(",");
            for(int i=0;i<values.length;i++){
                String preVal = values[i];
                preVal = preVal.substring(preVal.indexOf("'")+1,preVal.length()-1);
                if(finalVal == null) {
                   finalVal = preVal;
                }else {
                   finalVal = finalVal + "," + preVal;
                }
            }
            if(compVal == 8){ //in
                condVal = "3";
            }else if(compVal == 9){ //not in
                condVal = "4";
            }
        }else if(obj == null) {
           crit.toString();
           finalVal = "notAssignedVAL";
           if(compVal == 0) { //equals
               condVal = "3";
           } else if(compVal == 1) { //not equal
               condVal = "4";
           }
        }
        // Comparators not handled above leave finalVal null, and the leaf is dropped.
        if(finalVal == null){ //To check
            return null;
        }
        jsonObj.put("selcon",condVal);
        jsonObj.put("values",finalVal);
       
        
        String critTxt = null;
        if("notAssignedVAL".equals(finalVal)){
            critTxt = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned");
        }else{
            critTxt =  getCriteriaDisplayValues(selCrit,finalVal,module);
        }
       
        
        // Site (54) and requester (6) criteria also get selectedData as id and name pairs; sites
        // use the key text and requesters the key name. A not-assigned value becomes id -3 with
        // the no-site label.
        if(selCrit.equals("54") || selCrit.equals("6")){
            JSONObject json = new JSONObject();
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            JSONArray selectedData = new JSONArray();
            if("notAssignedVAL".equals(finalVal)){
              finalVal = "-3";
              critTxt = bnd.getString("sdp.admin.technician.addtechnician.nosite");
              json.put(finalVal,critTxt);

              JSONObject defaultJSON = new JSONObject();
              defaultJSON.put("id", finalVal);
              defaultJSON.put("text", critTxt);
              selectedData.put(defaultJSON);
            }else{
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            String[] valArray = finalVal.split(",");
            for(String id : valArray){
                JSONObject objects = new JSONObject();
                objects.put("id",id);
                String name = null;
                if("54".equals(selCrit)){
                    name=sdUtil.getSiteName(new Long(id));
                    objects.put("text",name);
                }else{        
                    name=sdUtil.getUserName(new Long(id));
                    objects.put("name",name);
                }
                selectedData.put(objects);
            }
            }
            jsonObj.put("selectedData", selectedData);
            jsonObj.put("critTxt", critTxt);
        }
            jsonObj.put("critTxt", critTxt);
        return jsonObj;
    }
    
    /**
     * Maps a leaf's column to the selcrit id offered by getAutoAuctionCritValues. TO_CC_BCC needs
     * its value to tell TO (2) from CC (3), and UDF_ columns of WorkOrder_Fields return the column
     * name; other columns give null.
     */
    public String getSelectValue(Criteria crit) throws Exception {
        String name = crit.getColumn().getColumnName();
        String TableName = crit.getColumn().getTableAlias();
        Object objVal = crit.getValue();
        String returnVal = null;
        if(name.equals("EMAILID") ) {returnVal = "1"; return returnVal;}
        else
            if(name.equals("TO_CC_BCC") && "TO".equals(objVal.toString())) {returnVal = "2";return returnVal;}
        else 
        if(name.equals("TO_CC_BCC") && "CC".equals(objVal.toString())) {returnVal = "3";return returnVal;}
        else
            if(name.equals("TITLE")) {returnVal = "4"; return returnVal;}
        else if(name.equals("FULLDESCRIPTION") || name.equals("DESCRIPTION")) {returnVal = "5";return returnVal;}
        else if(name.equals("REQUESTERID")) {returnVal = "6";return returnVal;}
        else if(name.equals("DEPTNAME")) {returnVal = "7";return returnVal;}
        else if(name.equals("CIID")) {returnVal = "8";return returnVal;}
        else if(name.equals("PRIORITYID")) {returnVal = "9";return returnVal;}
        else if(name.equals("CATEGORYID")) {returnVal = "10";return returnVal;}
        else if(name.equals("SUBCATEGORYID")) {returnVal = "49";return returnVal;}
        else if(name.equals("ITEMID")) {returnVal = "50";return returnVal;}
        else if(name.equals("LEVELID")) {returnVal = "11";return returnVal;}
        else if(name.equals("MODEID")) {returnVal = "12";return returnVal;}
        else if(name.equals("STATUSID")) {returnVal = "13"; return returnVal;}
        else if(name.equals("QUEUEID")) {returnVal = "14";return returnVal;}
        else if(name.equals("OWNERID")) {returnVal = "15";return returnVal;}
        else if(name.equals("URGENCYID")){returnVal = "51";return returnVal;}
        else if(name.equals("IMPACTID")){ returnVal = "52";return returnVal;}
        else if(name.equals("REQUESTTYPEID")){ returnVal = "53";return returnVal;}
        else if(name.equals("SITEID")){ returnVal = "54";return returnVal;}
        else if(name.equals("SERVICEID")){ returnVal = "55";return returnVal;}
        else if(name.contains("UDF_") && TableName.equals("WorkOrder_Fields")) {return name;}
        return returnVal;
    }
    
    /**
     * The names of the ids of a request criterion that the help desk has no case for (an edition's
     * util names its own): none here.
     */
    protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception {
        return new Vector();
    }

    /**
     * Turns comma-separated ids into display names joined by ##SCP##, or by a comma for sites;
     * e.g. selcrit 9 with "1,2" gives two priority names. Returns null when no name is found.
     */
    public String getCriteriaDisplayValues( String selcrit, String values,String module) throws Exception {
        Vector valueVec = new Vector();
        if (selcrit != null && !"".equals(selcrit) && values != null) {
            Vector vec = makeVector(values, ",");
            int criteria = -1;
            try {
                criteria = Integer.parseInt(selcrit);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"criteria is not a int value");
            }
            // For other modules the module implementation answers first, but the switch below
            // still runs and replaces valueVec for any id it handles.
            if(!"request".equalsIgnoreCase(module)){
                valueVec = actionUtil.getModuleImpl(module).getCriteriaDisplayValues(criteria, vec);
            }
            Criteria siteCrit = null;
            switch (criteria) {

                case 6:
                    valueVec = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", vec);
                    break;
                case 7:
                    // Department criteria hold names rather than ids, and they are looked up only
                    // among departments whose SITEID is null.
                    siteCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
                    valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition", siteCrit, "DEPTNAME", "DEPTNAME", vec);
                    break;
                case 8:
                    valueVec = DBUtilities.getInstance().getResultVector("CI", null, "CIID", "CINAME", vec);
                    break;
                case 9:
                    valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", vec);
                    break;
                case 10:
                    valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition", null, "CATEGORYID", "CATEGORYNAME", vec);
                    break;
                case 11:
                    valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition", null, "LEVELID", "LEVELNAME", vec);
                    break;
                case 12:
                    valueVec = DBUtilities.getInstance().getResultVector("ModeDefinition", null, "MODEID", "MODENAME", vec);
                    break;
                case 13:
                    valueVec = DBUtilities.getInstance().getResultVector("StatusDefinition", null, "STATUSID", "STATUSNAME", vec);
                    break;
                case 14:
                    // Queues and technicians are matched by each known id's string form, so their
                    // names come in the map's iteration order rather than the order given.
                    HashMap allQueues = QueueUtil.getInstance().getAllQueuesWithSite();
                    Iterator it = allQueues.keySet().iterator();
                    while (it.hasNext()) {
                        Long queueId = (Long) it.next();
                        if (vec.contains(queueId.toString())) {
                            StringBuffer queueName = (StringBuffer) allQueues.get(queueId);
                            valueVec.add(queueName.toString());
                        }
                    }
                    break;
                case 15:
                    Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician();
                    it = technicians.keySet().iterator();
                    while (it.hasNext()) {
                        Long userId = (Long) it.next();
                        if (vec.contains(userId.toString())) {
                            valueVec.add((String) technicians.get(userId));
                        }
                    }
                    break;
                case 49:
                    valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition", null, "SUBCATEGORYID", "NAME", vec);
                    break;
                case 50:
                    valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition", null, "ITEMID", "NAME", vec);
                    break;
                case 51:
                    valueVec = DBUtilities.getInstance().getResultVector("UrgencyDefinition", null, "URGENCYID", "NAME", vec);
                    break;
                case 52:
                    valueVec = DBUtilities.getInstance().getResultVector("ImpactDefinition", null, "IMPACTID", "NAME", vec);
                    break;
                case 53:
                    valueVec = DBUtilities.getInstance().getResultVector("RequestTypeDefinition", null, "REQUESTTYPEID","NAME", vec);
                    break;
                case 54:
                   valueVec = getSiteVector(vec);
                   break;
                 case 55:
                   valueVec = DBUtilities.getInstance().getResultVector("ServiceDefinition", null, "SERVICEID","NAME", vec);
                   break;   
                 default:
                    // Ids not handled above go to the protected hook, which returns no names in
                    // this class, so the result is null.
                    if ("request".equalsIgnoreCase(module)) {
                        valueVec = getValueVectorForCriteria(vec, criteria, module);
                    }
                    break;
            }
            logger.log(Level.FINE," valueVec {0}",valueVec);
        }
        String splitString = "##SCP##";
        if(selcrit.equalsIgnoreCase("54")){
            splitString = ",";
        }
        String nameStr = null;
        int siz = valueVec.size();
        if (siz > 0) {
            for (int i = 0; i < siz; i++) {
                if (nameStr == null) {
                    nameStr = (String) valueVec.get(i);
                } else {
                    nameStr = nameStr + splitString + (String) valueVec.get(i);
                }
            }
        }
        return nameStr;
    }
    
   
   /**
    * Site names come from SDOrganization, keyed by ORG_ID.
    */
   public Vector getSiteVector(Vector vec) throws Exception {
       return DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
   }
    
    /**
     * Splits on any character in tok and trims each token. Consecutive delimiters produce no
     * token, but a token of only spaces is kept as an empty string.
     */
    public Vector makeVector(String s, String tok) {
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
    
    /**
     * Builds the HTML summary for a rule. Each entry shows its criterion and condition labels in a
     * grey span, then its display texts joined by "or" in an italic span, with the entry's comp in
     * upper case between entries. Every text piece goes through XSSEncoder; only the fixed span
     * markup and the &nbsp; are literal.
     */
    private String getSelectCritStr(JSONArray critArray, HttpServletRequest request) throws Exception{
        String finalCritTxt = "";
        JSONObject criteriaSelMap = getAutoAuctionCritValues(request,"ForEdit");
        JSONObject condSelMap = getAutoActionConditionMap(request);
        int len = critArray.length();
        for(int c_i=0;c_i<len;c_i++){
           JSONObject critObj = critArray.getJSONObject(c_i);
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
                if(criteriaSelMap.has(selcrit))
                    selCrit_Txt = (String)criteriaSelMap.get(selcrit);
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
            }

            if(critObj.has("values")){
                values = (String) critObj.get("values");
            }

            // Entries without values are skipped, and an entry without critTxt shows its raw
            // values instead.
            if(values != null){
                if("".equals(critTxt) && values != null){
                    critTxt = values;
                }
                selCrit_Txt = selCrit_Txt + " "+selcon_Txt;

                String finalcritTxt = "";
                if(!"".equals(critTxt)) {
                    String splitString = "##SCP##";
                    // Example: selcrit 9 with critTxt "High##SCP##Low" shows (High or Low); site
                    // and requester texts are split on commas.
                    if(selcrit.equals("54") || selcrit.equals("6")){
                        splitString = ",";
                    }
                    String[] critTxtArr = critTxt.split(splitString);
                    int siz = critTxtArr.length;
                    if (siz > 0) {
                        for (int ci = 0; ci < siz; ci++) {
                            if ("".equals(finalcritTxt)) {
                                finalcritTxt = ""+critTxtArr[ci];
                            } else {
                                finalcritTxt = finalcritTxt + " or " + critTxtArr[ci];
                            }
                        }
                        finalcritTxt = finalcritTxt + "";
                    }
                }

                String greyClssItalic = "italicTxt";
                String greyCls = "grey888";
                if(!"".equals(critTxt)){
                    critTxt = "<span class="+greyClssItalic+">("+XSSEncoder.getInstance().encodeHTML(finalcritTxt)+")</span>";
                }

                finalCrit = "<span class="+greyCls+">"+XSSEncoder.getInstance().encodeHTML(selCrit_Txt)+"</span>&nbsp;"+critTxt;
                if("".equals(finalCritTxt)){
                    finalCritTxt = finalCrit;
                }else{
                    finalCritTxt = finalCritTxt+"<span class=\"pl5 pr5\">"+" "+XSSEncoder.getInstance().encodeHTML(comp)+" "+"</span>"+finalCrit;
                }
            }
        }
        return finalCritTxt;
    }
    
     /**
      * items lists rule ids in their new order, and each listed rule gets ORDERID equal to its
      * position plus one. Example: "12,7,9" gives 12→1, 7→2, 9→3. Rules not listed keep their
      * ORDERID, and unknown ids are ignored. Returns "success" or "failure"; on failure the
      * transaction is rolled back and the exception is not rethrown.
      */
     public String saveReOrderActions(HttpServletRequest request) throws Exception {
        String message = "";
        try {
            String ids = request.getParameter("items");
            String[] idsArray = ids.split(",");
            int length = idsArray.length;
            String module = request.getParameter("module");
            
            DataObject actionTriggerDO = getActionTriggerDO(module);
            // The ORDERID edits are made on a clone, not on the object taken from the cache.
            actionTriggerDO = (DataObject)actionTriggerDO.clone();
            for (int i = 0; i < length; i++) {
                Iterator it = actionTriggerDO.getRows("RuleDefinition");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String actionId = ((Long)row.get("RULEID")).toString();
                    // Ids are matched by the string form of RULEID, so items must not have spaces
                    // around the commas; " 7" matches nothing.
                    if(actionId.equals(idsArray[i])){
                        row.set("ORDERID", new Long(i + 1));
                        actionTriggerDO.updateRow(row);
                    }
                }
            }
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ResourcesUtil.getInstance().update(actionTriggerDO);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            message = "success";
        } catch (Exception ex) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Auto Action.");
            message = "failure";
            ex.printStackTrace();
        }
        return message;
    }
     
     public JSONObject getOperationValues(HttpServletRequest request) throws Exception {
        // Request gets the built-in trigger list and execution-time options, with the module
        // compared case-insensitively; other modules ask their implementation.
        JSONObject operValues = new JSONObject();
        JSONArray triggerIDInfo = new JSONArray();
        JSONObject operationalHours = new JSONObject();
        String module= request.getParameter("module");
        if ("Request".equalsIgnoreCase(module)) {
            triggerIDInfo =  getOperationValuesForRequest();
            operationalHours = getOperationHoursDetails();
            
        }else{
            triggerIDInfo =  actionUtil.getModuleImpl(module).getOperationsInfo();
            operationalHours = actionUtil.getModuleImpl(module).getOperationHoursDetails();
        }
        operValues.put("triggerInfo", triggerIDInfo);
        operValues.put("operationHours", operationalHours);
        return operValues;
    }
    
    public JSONArray getOperationValuesForRequest() throws Exception{
        // Trigger entries come in a fixed order: three always, and four more when
        // IS_CUSTOM_TRIGGER_ENHAN_ENABLED is set. Labels are resolved in the current user's
        // locale.
        JSONArray triggerInfo = new JSONArray();
        Long userID=HdServiceDeskUtil.getInstance().getUserId();
        Locale locale=ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        /* TriggerID Object - Insert */
        JSONObject trigger_CreateInfo = new JSONObject();
        trigger_CreateInfo.put("sname", "REQ_CREATE");
        trigger_CreateInfo.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.create.tooltip"));
        trigger_CreateInfo.put("lvname", bnd.getString("sdp.admin.brule.whentoexec.created"));
        trigger_CreateInfo.put("selectname", bnd.getString("sdp.request.externalaction.autoaction.executeaction.created"));
        triggerInfo.put(trigger_CreateInfo);
        /* TriggerID Object - Edit */
        JSONObject trigger_EditInfo = new JSONObject();
        trigger_EditInfo.put("sname", "REQ_EDIT");
        trigger_EditInfo.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.edit.tooltip"));
        trigger_EditInfo.put("lvname", bnd.getString("sdp.admin.brule.whentoexec.edited"));
        trigger_EditInfo.put("selectname",  bnd.getString("sdp.request.externalaction.autoaction.executeaction.edited"));
        triggerInfo.put(trigger_EditInfo);
        /* TriggerID Object - Both */
        JSONObject trigger_BothInfo = new JSONObject();
        trigger_BothInfo.put("sname", "REQ_BOTH");
        trigger_BothInfo.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.both.tooltip"));
        trigger_BothInfo.put("lvname", bnd.getString("sdp.admin.brule.whentoexec.createdandedited"));
        trigger_BothInfo.put("selectname", bnd.getString("sdp.request.externalaction.autoaction.executeaction.both"));
        triggerInfo.put(trigger_BothInfo);
        
        if(ServiceDeskUtil.IS_CUSTOM_TRIGGER_ENHAN_ENABLED) {
        /* TriggerID Object - Approved */
            JSONObject trigger_approvedInfo = new JSONObject();
            trigger_approvedInfo.put("sname", "REQ_APPROVED");
            trigger_approvedInfo.put("tooltip", bnd.getString("common.autoaction.approved.tooltip"));
            trigger_approvedInfo.put("lvname", bnd.getString("sdp.purchase.status.approved"));
            trigger_approvedInfo.put("selectname", bnd.getString("common.autoaction.executeaction.approved"));
            triggerInfo.put(trigger_approvedInfo);
        /* TriggerID Object - Rejected */
            JSONObject trigger_rejectedInfo = new JSONObject();
            trigger_rejectedInfo.put("sname", "REQ_REJECTED");
            trigger_rejectedInfo.put("tooltip", bnd.getString("common.autoaction.rejected.tooltip"));
            trigger_rejectedInfo.put("lvname", bnd.getString("sdp.purchase.status.rejected"));
            trigger_rejectedInfo.put("selectname", bnd.getString("common.autoaction.executeaction.rejected"));
            triggerInfo.put(trigger_rejectedInfo);
        /* TriggerID Object - Approved or Rejected */
            JSONObject trigger_Approve_Rej_Info = new JSONObject();
            trigger_Approve_Rej_Info.put("sname", "REQ_APPROVED_REJECTED");
            trigger_Approve_Rej_Info.put("tooltip", bnd.getString("common.autoaction.approved.or.rejected.tooltip"));
            trigger_Approve_Rej_Info.put("lvname", bnd.getString("common.autoaction.whentoexec.approved.or.rejected"));
            trigger_Approve_Rej_Info.put("selectname", bnd.getString("common.autoaction.executeaction.approved.or.rejected"));
            triggerInfo.put(trigger_Approve_Rej_Info);
        /* TriggerID Object - Reply */
            JSONObject trigger_reply_Info = new JSONObject();
            trigger_reply_Info.put("sname", "REQ_REPLY_RECEIVED");
            trigger_reply_Info.put("tooltip", bnd.getString("common.autoaction.reply.received.tooltip"));
            trigger_reply_Info.put("lvname", bnd.getString("common.autoaction.whentoexec.reply.received"));
            trigger_reply_Info.put("selectname", bnd.getString("common.autoaction.executeaction.reply.received"));
            triggerInfo.put(trigger_reply_Info);
        }    
        
        return triggerInfo;
    }
    
    public JSONObject getOperationHoursDetails() throws Exception {
        // Keys 1 to 3 are the execution-time values that getModuleTriggerID keeps; any other value
        // is stored as 1.
        JSONObject operValues = new JSONObject();
        Long userID=HdServiceDeskUtil.getInstance().getUserId();
        Locale locale=ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        /* Anytime object */
        JSONObject operValues_Any = new JSONObject();
        operValues_Any.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.anytime"));
        operValues_Any.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.anytime.tooltip"));
        operValues.put("1",operValues_Any);
        
        /* Within OH Object */
        JSONObject operValues_WOH = new JSONObject();
        operValues_WOH.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.withinOH"));
        operValues_WOH.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.withinOH.tooltip"));
        operValues.put("2",operValues_WOH);
        
        /* Outside OH Object */
        JSONObject operValues_OOH = new JSONObject();
        operValues_OOH.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.outsideOH"));
        operValues_OOH.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.outsideOH.tooltip"));
        operValues.put("3",operValues_OOH);
        return operValues;
    }
    
    public JSONArray getRolesJSONArray(Map rolesTable) throws Exception
    {
        // One id and text pair per map entry, in the map's iteration order.
        JSONArray rolesArray = new JSONArray();
        Map.Entry roleEntry;
        Iterator rolesIter=rolesTable.entrySet().iterator();
        while(rolesIter.hasNext()) {
            JSONObject rolesJSON = new JSONObject();
            roleEntry=(Map.Entry)rolesIter.next();
            rolesJSON.put("id",roleEntry.getKey());
            rolesJSON.put("text", roleEntry.getValue());
            rolesArray.put(rolesJSON);
        }
        return rolesArray;
    }
    
    public Integer getCustomTriggerExecutionTime() throws Exception{
        // Returns TIMEOUTINSECONDS of the JobModuleToExecutor row whose MODULENAME is LIKE
        // EXTERNAL_ACTION_JOB.
        Criteria module_crit = new Criteria(Column.getColumn("JobModuleToExecutor", "MODULENAME"), "EXTERNAL_ACTION_JOB", QueryConstants.LIKE);
        return (Integer)DBUtilities.getInstance().getResultObject("JobModuleToExecutor", module_crit,"TIMEOUTINSECONDS");
    }
    
    public boolean isAllowedMenu(JSONObject menuDetObj,String requestID){
        // Disabled menus and requester users get false. Otherwise, when ROLES is non-empty, one of
        // its roles must be among the user's roles, and then the request's template must fit
        // FOR_TEMPLATES or be listed in TEMPLATES. Any exception is printed and the result so far
        // is returned.
        boolean isMenuAllowed=false;
        try {
            if(!menuDetObj.getBoolean("ISENABLED")){
                return isMenuAllowed;
            }
            JSONObject allowedTemplates = new JSONObject();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String userType =  ServiceDeskUtil.getInstance().getUserType(userId);
           if(!userType.equalsIgnoreCase("Requester")){
            List roleList = AuthUtil.getUserCredential().getRoles();
            int forTemp = menuDetObj.getInt("FOR_TEMPLATES");
            Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID);
            Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
            if(menuDetObj.has("TEMPLATES")){
                allowedTemplates = menuDetObj.getJSONObject("TEMPLATES");
            }
            JSONObject allowedRoles =new JSONObject();
            if(menuDetObj.has("ROLES")){
                allowedRoles = menuDetObj.getJSONObject("ROLES");
            }
            if(allowedRoles.length()!=0){
                Iterator rolesIter=allowedRoles.keys();
                while(rolesIter.hasNext())
                {
                    // ROLES maps role ids to role names, and it is the names that are compared
                    // with the roles of the current credential.
                    if(roleList.contains(allowedRoles.getString((String)rolesIter.next()))){
                        isMenuAllowed = true;
                        break;
                    }
                }
            }else{
                isMenuAllowed=true;
            }
            // With no explicit template list, 1 allows any template, 2 only non-catalog templates
            // and 3 only catalog templates; e.g. a catalog template with FOR_TEMPLATES 2 gives
            // false.
            if(allowedTemplates.length()==0&&isMenuAllowed){
                if(forTemp == 1 || (forTemp == 2 && !isCatalogTemplate) || (forTemp == 3 && isCatalogTemplate)){     //Template criteria
                    isMenuAllowed = true;
                    return isMenuAllowed;
                }
                isMenuAllowed = false;
                return isMenuAllowed;
            }
            // With an explicit list, the request's template id must equal one of its keys.
            if(allowedTemplates.length()>0 && isMenuAllowed){
                isMenuAllowed = false;
                Iterator tempIter=allowedTemplates.keys();
                while(tempIter.hasNext())
                {
                    if(templateId.equals(new Long(tempIter.next().toString())))
                    {
                        isMenuAllowed = true;
                        break;
                    }
                }
            }
            return isMenuAllowed;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isMenuAllowed;
    }
    
    public List getTemplates(Integer templateType){
        // Template ids for a FOR_TEMPLATES value: 1 gives all, 2 non-catalog and 3 catalog
        // templates. Any other value gives an empty list, as does a failure, which is printed.
        List templateList = new ArrayList();
        try {
            DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
            if(tempDO.containsTable("RequestTemplate_List")){
                Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
                while(tempRowItr.hasNext()){
                    Row tempRow = (Row)tempRowItr.next();
                    Boolean isService = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
                    Long templateId = (Long)tempRow.get("TEMPLATEID");
                    if(templateType == 1){
                        templateList.add(templateId);
                    }else if(templateType == 2 && !isService){
                        templateList.add(templateId);
                    }else if(templateType == 3 && isService){
                        templateList.add(templateId);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return templateList;
    }
    
    public void updateMenuForTemplate(Long menuId,Long templateId,Boolean isEnable){
        // Adds or removes one template for a menu and writes the change with update. Errors are
        // printed and not rethrown.
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
            String[] joinCol11 = {"MENUID"};
            Join join2 = new Join("MenuAction", "MenuToTemplates", joinCol11, joinCol11, Join.LEFT_JOIN); // mapping table
            sq.addJoin(join2);
            sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
            sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
            Criteria menuCrit = new Criteria(Column.getColumn("MenuAction", "MENUID"),menuId,QueryConstants.EQUAL);
            sq.setCriteria(menuCrit);
            DataObject menuDO = DataAccessUtil.getInstance().get(sq);
            if(!menuDO.isEmpty()){
                Row menuRow = menuDO.getRow("MenuAction");
                Integer forTemplates = (Integer)menuRow.get("FOR_TEMPLATES");
                // A menu already on an explicit list (4) gets one mapping row added or deleted.
                if(forTemplates == 4){
                    if(isEnable){
                        Row menuTemplateRow = new Row("MenuToTemplates");
                        menuTemplateRow.set("MENUID", menuId);
                        menuTemplateRow.set("TEMPLATEID", templateId);
                        menuDO.addRow(menuTemplateRow);
                    }else{
                        Criteria templateCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"),menuId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MenuToTemplates", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
                        Row menuTemplateRow = menuDO.getRow("MenuToTemplates",templateCrit);
                        menuDO.deleteRow(menuTemplateRow);
                    }
                }else{
                    // A menu on 1, 2 or 3 is switched to 4 and given a row for every template that
                    // value covered, plus or minus the given template. Apart from that one
                    // template, which templates show the menu stays the same.
                    menuRow.set("FOR_TEMPLATES", 4);
                    menuDO.updateRow(menuRow);
                    List templateList = getTemplates(forTemplates);
                    if(isEnable){
                        templateList.add(templateId);
                    }else{
                        templateList.remove(templateId);
                    }
                    Iterator itr = templateList.iterator();
                    while(itr.hasNext()){
                        Long template = (Long)itr.next();
                        Row menuTemplateRow = new Row("MenuToTemplates");
                        menuTemplateRow.set("MENUID", menuId);
                        menuTemplateRow.set("TEMPLATEID", template);
                        menuDO.addRow(menuTemplateRow);
                    }
                }
                ResourcesUtil.getInstance().update(menuDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private Integer getModuleTriggerID(String module, int triggerID, String type){
                // Keeps the submitted id when it lies in the allowed range and uses 1 otherwise.
                // Execution time allows 1 to 3, request triggers 1 to 7 and change triggers 1 to
                // 3; e.g. request trigger 0 becomes 1. Module names are compared exactly, so
                // trigger_action with any other spelling gives 1.
                int return_triggerID = 1;
                if("execution_time".equals(type)){
                            if(triggerID >0 && triggerID <=3){
                                        return_triggerID = triggerID;
                            }else{
                                        return_triggerID = 1;
                            }
                }if("request".equals(module) && "trigger_action".equals(type)){
                            if(triggerID >0 && triggerID <=7){
                                        return_triggerID = triggerID;
                            }else{
                                        return_triggerID = 1;
                            }
                }else if("change".equals(module) && "trigger_action".equals(type)){
                            if(triggerID >0 && triggerID <=3){
                                        return_triggerID = triggerID;
                            }else{
                                        return_triggerID = 1;
                            }
                }
                return new Integer(return_triggerID);
    }
    
    public boolean checkEmptyCritTriggerAllowed(HashMap jsonMap,Long actionId) throws Exception{
        // False when another rule with the same trigger already has no criteria query: a null
        // QUERYID, which through the left join also covers a missing Rule_SelectQuery row.
        // actionId excludes the rule being edited. The trigger is limited to the range used for
        // the request module, and rules of every module and type are checked.
        boolean isAllowed = true ;  //stil there is no action with empty criteria in that trigger
        HashMap<String, String> detailsMap = (HashMap)jsonMap.get("detailsMap");
        String trigger = detailsMap.get("trigger");
        Integer triggerID = getModuleTriggerID("request",Integer.parseInt(trigger),"trigger_action");
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        Join ruleSQJoin = new Join("RuleDefinition", "Rule_SelectQuery", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN);
        sqi.addJoin(ruleSQJoin);
        Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"), triggerID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("Rule_SelectQuery", "QUERYID"), null, QueryConstants.EQUAL));
        if(actionId != null){
            Criteria idCheckCrit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), actionId, QueryConstants.NOT_EQUAL,false);
            criteria = criteria.and(idCheckCrit);
        }
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
        DataObject triggerObj = DataAccessUtil.getInstance().get(sqi);
        if(triggerObj.containsTable("RuleDefinition")){
            isAllowed = false;
        }
        return isAllowed;
    }
}
