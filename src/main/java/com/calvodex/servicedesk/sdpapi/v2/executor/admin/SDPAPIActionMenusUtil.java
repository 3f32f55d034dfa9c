/*
 * Serves the admin API for custom action menus by listing, reading, creating, updating and
 * deleting menu records along with their executor, template and role links. Every read goes
 * through one joined query that loads all menus and their link rows into a DataObject.
 * getMenuDetails then turns one menu from that object into API-shaped JSON, and the listing,
 * delete and update paths all reuse that JSON. The listing method filters, sorts and fetches in
 * the database but pages in memory. addMenuDetails does both add and update inside one user
 * transaction, rewriting the link rows on each update.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIActionMenusUtil
{

    /**
     * Shared logger; the list query and the delete outcome are logged at FINE, and delete failures
     * at SEVERE.
     */
    private static Logger logger = Logger.getLogger(SDPAPIActionMenusUtil.class.getName());
    /**
     * Lazily created shared instance. It may hold a subclass supplied by ServiceDeskUtil rather
     * than this class itself.
     */
    private static SDPAPIActionMenusUtil sdpApiActionMenusUtil = null;

    /**
     * Protected so that a subclass can be instantiated through the util-class lookup, while other
     * callers are steered to getInstance.
     */
    protected SDPAPIActionMenusUtil()
    {

    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static SDPAPIActionMenusUtil getInstance()
    {
        if (sdpApiActionMenusUtil == null)
        {
            try
            {
                // Initialises ServiceDeskUtil before asking it for the registered util class; the
                // returned instance is not otherwise used.
                ServiceDeskUtil.getInstance();
                // A subclass registered under this key replaces the default, for example to
                // override setSearchCriteria. A lookup failure is only printed.
                sdpApiActionMenusUtil = (SDPAPIActionMenusUtil) ServiceDeskUtil.getUtilClassInstance("SDP_API_ACTIONMENU_UTIL", null);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // Falls back to this class when the lookup failed or returned null, so getInstance
            // never returns null.
            if (sdpApiActionMenusUtil == null)
            {
                sdpApiActionMenusUtil = new SDPAPIActionMenusUtil();
            }

        }
        return sdpApiActionMenusUtil;
    }

    /**
     * This function is used to get SelectQuery to select all Menu Items
     */
    private SelectQueryImpl getMenuItemsSelectQuery() throws Exception
    {
        // MenuAction is the driving table. Every join below is a LEFT JOIN so that menus with no
        // executor, template or role links still appear once.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
        String[] menuIdJoinCol =
        {
            "MENUID"
        };
        Join join1 = new Join("MenuAction", "MenuToExecutor", menuIdJoinCol, menuIdJoinCol, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("MenuAction", "MenuToTemplates", menuIdJoinCol, menuIdJoinCol, Join.LEFT_JOIN);
        sq.addJoin(join2);
        Join join3 = new Join("MenuAction", "MenuToRoles", menuIdJoinCol, menuIdJoinCol, Join.LEFT_JOIN);
        sq.addJoin(join3);
        String[] executorIdJoinCol =
        {
            "EXECUTORID"
        };
        // ExternalActions is reached only through MenuToExecutor on EXECUTORID, so executor
        // details come only for menus that have a link row.
        Join join4 = new Join("MenuToExecutor", "ExternalActions", executorIdJoinCol, executorIdJoinCol, Join.LEFT_JOIN);
        sq.addJoin(join4);
        // Selecting all columns of all five tables lets getMenuDetails read link and executor rows
        // from the same DataObject without further queries. No criteria are set here; callers add
        // them or read everything.
        sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToExecutor", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToRoles", "*"));
        sq.addSelectColumn(Column.getColumn("ExternalActions", "*"));
        logger.log(Level.FINE, " External Action Menu Select Query ::{0}", sq);
        return sq;
    }

    /**
     * Maps the API field names accepted in sort_field and search_fields to a {table, column} pair.
     * A new map is built on each call, so callers may change it freely. Only these four names can
     * be sorted or searched.
     */
    public Map getAPIAttributeToDBAttributeMap()
    {
        Map<String, String[]> apiToDbAttr = new HashMap<>();
        apiToDbAttr.put("id", new String[]
                {
                    "MenuAction", "MENUID"
                });
        apiToDbAttr.put("name", new String[]
                {
                    "MenuAction", "NAME"
                });
        apiToDbAttr.put("module", new String[]
                {
                    "MenuAction", "MODULE"
                });
        apiToDbAttr.put("app", new String[]
                {
                    "MenuAction", "APP_ID"
                });
        return apiToDbAttr;
    }

    /**
     * This function is used to get all the available Request Action Menus
     */
    public JSONObject getAllMenuDetails(JSONObject filterCriteria) throws Exception
    {
        // The list_info object is the caller's own, so the normalised paging values written below
        // are also visible to the caller and are returned as the response's list_info.
        JSONObject listInfo = new JSONObject();
        if (filterCriteria.has("list_info"))
        {
            listInfo = filterCriteria.getJSONObject("list_info");
        }
        // When fields_required is absent or empty, each menu's JSON is returned whole; otherwise
        // only keys named here are kept.
        List requiredFieldList = new ArrayList();
        if (filterCriteria.has("fields_required"))
        {
            JSONArray requiredFields = filterCriteria.getJSONArray("fields_required");
            for (int i = 0; i < requiredFields.length(); i++)
            {
                requiredFieldList.add(requiredFields.getString(i));
            }
        }
        // Default sort is MENUID ascending. Any sort_order other than exactly "D" keeps ascending
        // order.
        String sortColumnTable = "MenuAction";
        String sortColumn = "MENUID";
        Boolean sortAscOrder = true;
        Map<String, String[]> apiToDbAttrMap = getAPIAttributeToDBAttributeMap();
        if (listInfo.has("sort_order"))
        {
            String sortOrder = listInfo.getString("sort_order");
            if (sortOrder.equals("D"))
            {
                sortAscOrder = false;
            }
        }
        if (listInfo.has("sort_field"))
        {
            String sortField = listInfo.getString("sort_field");
            // An empty sort_field falls back to sorting by name, and that choice is echoed back in
            // list_info.
            if ("".equals(sortField))
            {
                sortField = "name";
                listInfo.put("sort_field", sortField);
            }
            String[] sortFieldDBDetails = apiToDbAttrMap.get(sortField);
            // A non-empty sort_field that is not one of id, name, module or app is rejected with a
            // validation error before any query runs.
            if (sortFieldDBDetails == null)
            {
                throw MessageUtil.getInstance().constructSDException("sdp.api.validation.invalid", Arrays.asList("sort_field"));
            }
            sortColumnTable = sortFieldDBDetails[0];
            sortColumn = sortFieldDBDetails[1];
        }

        // Paging defaults to rows 1 to 10. Indexes are 1-based and inclusive.
        int startIndex = 1;
        int endIndex = 10;
        int rowCount = 10;
        if (listInfo.has("start_index"))
        {
            startIndex = listInfo.getInt("start_index");
            // Starts below 1 are reset to 1, and the corrected value is echoed back in
            // list_info.
            if (startIndex < 1)
            {
                startIndex = 1;
                listInfo.put("start_index", 1);
            }
        }
        if (listInfo.has("row_count"))
        {
            rowCount = listInfo.getInt("row_count");
        }
        // An explicit end_index wins over row_count, which is then recomputed. For example, start
        // 3 and end 7 give row_count 5. Without end_index, start 1 and row_count 25 give end_index
        // 25.
        if (listInfo.has("end_index"))
        {
            endIndex = listInfo.getInt("end_index");
            rowCount = (endIndex - startIndex) + 1;

        } else
        {
            endIndex = startIndex + rowCount - 1;
        }
        // A negative end_index is raised to 0, which makes the page loop below return no rows.
        if (endIndex < 0)
        {
            endIndex = 0;
        }
        listInfo.put("end_index", endIndex);
        listInfo.put("row_count", rowCount);

        SelectQueryImpl sq = getMenuItemsSelectQuery();
        Criteria searchFieldCriteria = null;
        Long templateId = null;
        String templateCategory = "incident";
        // Search filtering applies only when search_fields is present and not an empty string.
        // When it is, a module filter is always added, defaulting to Request.
        if (listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields")))
        {
            JSONObject searchFields = listInfo.getJSONObject("search_fields");
            if (!searchFields.has("module"))
            {
                searchFields.put("module", "Request");
            }
            if (searchFields.has("template_id"))
            {
                templateId = searchFields.getLong("template_id");
            }
            // An explicit template_type takes precedence. Otherwise the category is read from the
            // template's IS_CATALOG_TEMPLATE flag, where catalog templates count as service and
            // all others as incident.
            if (searchFields.has("template_type"))
            {
                templateCategory = searchFields.getString("template_type");
            } else if (templateId != null)
            {
                Boolean isService = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL), "IS_CATALOG_TEMPLATE");
                if (isService)
                {
                    templateCategory = "service";
                } else
                {
                    templateCategory = "incident";
                }
            }
            // For a template filter, the allowed menus are those linked directly to the template
            // in MenuToTemplates plus those whose FOR_TEMPLATES covers all templates or the
            // template's category. For example, a service template matches menus linked to it and
            // menus with FOR_TEMPLATES 1 or 3.
            if (templateId != null)
            {
                Vector menuIds = new Vector();
                try
                {
                    Criteria menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                    menuIds = DBUtilities.getInstance().getResultVector("MenuToTemplates", menuTempCrit, "MENUID");
                    // FOR_TEMPLATES: 1 = all, 2 = incident, 3 = service templates
                    Criteria menuCrit = new Criteria(Column.getColumn("MenuAction", "FOR_TEMPLATES"), new Long(1), QueryConstants.EQUAL);
                    if (templateCategory.equalsIgnoreCase("incident"))
                    {
                        menuCrit = menuCrit.or(new Criteria(Column.getColumn("MenuAction", "FOR_TEMPLATES"), new Long(2), QueryConstants.EQUAL));
                    } else if (templateCategory.equalsIgnoreCase("service"))
                    {
                        menuCrit = menuCrit.or(new Criteria(Column.getColumn("MenuAction", "FOR_TEMPLATES"), new Long(3), QueryConstants.EQUAL));
                    }
                    Vector menus = DBUtilities.getInstance().getResultVector("MenuAction", menuCrit, "MENUID");
                    menuIds.addAll(menus);

                } catch (Exception e)
                {

                }
                // The gathered MENUID values become one IN criterion. A menu can appear twice in
                // the list, once linked directly and once through its FOR_TEMPLATES value.
                Criteria menus_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuIds.toArray(), QueryConstants.IN);
                if (searchFieldCriteria != null)
                {
                    searchFieldCriteria = searchFieldCriteria.and(menus_crit);
                } else
                {
                    searchFieldCriteria = menus_crit;
                }
            }
            // Each search key that maps to a column adds an exact-match criterion ANDed with the
            // others. Keys such as template_id and template_type have no mapping and are used only
            // above.
            Iterator itr = searchFields.keys();
            while (itr.hasNext())
            {
                String key = (String) itr.next();
                String value = searchFields.getString(key);
                if (apiToDbAttrMap.containsKey(key))
                {
                    String[] searchFieldDBDetails = apiToDbAttrMap.get(key);
                    if (searchFieldCriteria == null)
                    {
                        searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), value, QueryConstants.EQUAL);
                    } else
                    {
                        searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), value, QueryConstants.EQUAL).and(searchFieldCriteria);
                    }
                }
            }

        }

        // Passes through the overridable hook, so a registered subclass can change or add to how
        // the combined criteria reach the query.
        setSearchCriteria(sq, searchFieldCriteria);

        sq.addSortColumn(new SortColumn(Column.getColumn(sortColumnTable, sortColumn), sortAscOrder));
        // The whole filtered, sorted result is loaded. The requested page is cut from it in memory
        // further down, so total_count reflects every match.
        DataObject menuListDO = DataAccessUtil.getInstance().get(sq);
        Iterator iter = menuListDO.getRows("MenuAction");
        // Template names and role names are loaded once for the whole listing and shared by each
        // getMenuDetails call.
        JSONObject allTempJSON = getAllTemplateDetails();
        Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
        JSONArray menuDetailsArr = new JSONArray();
        while (iter.hasNext())
        {
            Row menuRow = (Row) iter.next();
            Long menuId = (Long) menuRow.get("MENUID");
            JSONObject menuJSON = getMenuDetails(menuListDO, menuId, allTempJSON, rolesTable);
            if (requiredFieldList.isEmpty())
            {
                menuDetailsArr.put(menuJSON);
            } else
            {
                JSONObject filteredMenuDetails = new JSONObject();
                Iterator itr = menuJSON.keys();
                while (itr.hasNext())
                {
                    String key = (String) itr.next();
                    if (requiredFieldList.contains(key))
                    {
                        filteredMenuDetails.put(key, menuJSON.get(key));
                    }
                }
                menuDetailsArr.put(filteredMenuDetails);
            }
        }
        JSONObject actionMenus = new JSONObject();
        JSONArray rangedMenuDetails = new JSONArray();
        // Copies the page from the 0-based array. For example, with 12 matches, start 11 and end
        // 20, only indexes 10 and 11 are copied.
        for (int i = startIndex - 1; i < endIndex && i < menuDetailsArr.length(); i++)
        {
            rangedMenuDetails.put(menuDetailsArr.getJSONObject(i));
        }
        actionMenus.put("action_menus", rangedMenuDetails);
        // row_count and end_index are overwritten with the page actually returned, as strings. In
        // the example above they become "2" and "12".
        listInfo.put("row_count", Integer.toString(rangedMenuDetails.length()));
        int end_index = rangedMenuDetails.length() + startIndex - 1;
        listInfo.put("end_index", Integer.toString(end_index));
        int totalCount = menuDetailsArr.length();
        // has_more_rows is true when rows exist past the returned page. In the example, 12 < 12 is
        // false.
        listInfo.put("has_more_rows", end_index < totalCount);
        // total_count is reported only when the caller asks for it with get_total_count set to
        // true.
        if (listInfo.has("get_total_count") && listInfo.getBoolean("get_total_count"))
        {
            listInfo.put("total_count", Integer.toString(totalCount));
        }

        actionMenus.put("list_info", listInfo);
        return actionMenus;
    }

    /* Overridable hook for applying the search criteria to the query. */
    protected void setSearchCriteria(SelectQueryImpl sq, Criteria searchFieldCriteria)
    {
        // A null criteria leaves the query unfiltered, so all menus are returned.
        if (searchFieldCriteria != null)
        {
            sq.setCriteria(searchFieldCriteria);
        }
    }

    /**
     * This function is used to get details related to particular Menu used
     * while listing the Menu
     */
    public JSONObject getMenuDetails(DataObject menusDO, Long menuId, JSONObject allTempJSON, Map rolesTable)
    {
        // Picks one menu out of a DataObject built from the joined query and converts it to API
        // JSON. If the menu is not in the object, an empty JSON object is returned.
        JSONObject menuJSON = new JSONObject();
        try
        {
            Row menuRow = menusDO.getRow("MenuAction", new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL));
            if (menuRow != null)
            {
                menuJSON.put("id", menuId.toString());
                menuJSON.put("name", menuRow.get("NAME"));
                menuJSON.put("description", menuRow.get("DESCRIPTION"));
                Integer forTemplates = (Integer) menuRow.get("FOR_TEMPLATES");
                Boolean isForAllRoles = (Boolean) menuRow.get("IS_ALL_ROLES");
                // IS_ALL_ROLES true is reported as "all". Otherwise "roles" is reported and the
                // roles array is filled in below.
                String associatedRoles = "roles";
                if (isForAllRoles)
                {
                    associatedRoles = "all";
                }
                menuJSON.put("associated_roles", associatedRoles);
                // FOR_TEMPLATES 1, 2 and 3 map to all, incident and service. Any other value, such
                // as 4 written by addMenuDetails, is reported as "templates", meaning an explicit
                // list follows.
                String associatedTemplates = "templates";
                if (forTemplates.equals(1))
                {
                    associatedTemplates = "all";
                } else if (forTemplates.equals(2))
                {
                    associatedTemplates = "incident";
                } else if (forTemplates.equals(3))
                {
                    associatedTemplates = "service";
                }
                menuJSON.put("associated_templates", associatedTemplates);
                menuJSON.put("is_enabled", menuRow.get("ISENABLED"));
                menuJSON.put("module", menuRow.get("MODULE"));
                if(menuRow.get("APP_ID")!=null){
                Long app_id = (Long) menuRow.get("APP_ID");
                menuJSON.put("app", app_id);
                }else{
                    menuJSON.put("app", JSONObject.NULL);
                }

                // Walks every executor link of the menu. HTML_LOAD and DC_TOOLS executors are
                // reported as html_file, and any other type as executor_type plus executor. If a
                // menu has two links of the same kind, the later row's values replace the earlier
                // ones.
                Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuRow.get("MENUID"), QueryConstants.EQUAL);
                Iterator menuExRows = menusDO.getRows("MenuToExecutor", menuExCrit);
                while (menuExRows.hasNext())
                {
                    Row row = (Row) menuExRows.next();
                    Criteria menuCrit = new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), row.get("EXECUTORID"), QueryConstants.EQUAL);
                    Row menuDetRow = menusDO.getRow("ExternalActions", menuCrit);

                    if(menuDetRow.get("EXECUTIONTYPE").equals("HTML_LOAD") || menuDetRow.get("EXECUTIONTYPE").equals("DC_TOOLS")){
                        menuJSON.put("html_file", menuDetRow.get("EXECUTOR"));
                    }else{
                        menuJSON.put("executor_type", menuDetRow.get("EXECUTIONTYPE"));
                        menuJSON.put("executor", menuDetRow.get("EXECUTOR"));
                    }
                }
                // Absent executor keys are filled with JSON null so that every menu object carries
                // the same keys. addMenuDetails relies on isNull to tell these cases apart.
                if (!menuJSON.has("executor"))
                {
                    menuJSON.put("executor", JSONObject.NULL);
                }
                if (!menuJSON.has("executor_type"))
                {
                    menuJSON.put("executor_type", JSONObject.NULL);
                }
                if (!menuJSON.has("html_file"))
                {
                    menuJSON.put("html_file", JSONObject.NULL);
                }
                // Only menus with FOR_TEMPLATES 4 get a templates array, with each name taken from
                // allTempJSON by template id. A template id missing from that map raises an
                // exception, which ends the method with whatever keys were already set.
                if (forTemplates.intValue() == 4)
                {
                    Criteria menuTempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuRow.get("MENUID"), QueryConstants.EQUAL);
                    Iterator menuTempItr = menusDO.getRows("MenuToTemplates", menuTempCrit);
                    JSONArray templatesArr = new JSONArray();
                    while (menuTempItr.hasNext())
                    {
                        JSONObject tempJSON = new JSONObject();
                        Row menuTempRow = (Row) menuTempItr.next();
                        Long tempId = (Long) menuTempRow.get("TEMPLATEID");
                        JSONObject tempDetJSON = allTempJSON.getJSONObject(tempId.toString());
                        tempJSON.put("id", tempId.toString());
                        tempJSON.put("name", tempDetJSON.get("TEMPLATENAME"));
                        templatesArr.put(tempJSON);
                    }
                    menuJSON.put("templates", templatesArr);
                }
                // Only menus not open to all roles get a roles array. Names come from rolesTable
                // by role id, and an id missing there yields a name entry left unset by put(null).
                if (!isForAllRoles)
                {
                    Criteria menuRolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuRow.get("MENUID"), QueryConstants.EQUAL);
                    Iterator menuRoleItr = menusDO.getRows("MenuToRoles", menuRolesCrit);
                    JSONArray rolesArr = new JSONArray();
                    while (menuRoleItr.hasNext())
                    {
                        JSONObject roleJSON = new JSONObject();
                        Row menuRoleRow = (Row) menuRoleItr.next();
                        Long roleId = (Long) menuRoleRow.get("ROLEID");
                        roleJSON.put("id", roleId.toString());
                        roleJSON.put("name", rolesTable.get(roleId));
                        rolesArr.put(roleJSON);
                    }
                    menuJSON.put("roles", rolesArr);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return menuJSON;
    }

    /**
     * Adds a menu when menuJson has no id, and otherwise updates that menu. It returns the menu's
     * id on success and null on any failure, after rolling back.
     */
    public Long addMenuDetails(JSONObject menuJson) throws Exception
    {

        Long menuId = null;
        try
        {
            // Begins the user transaction first. The deletes, the add or update, and the commit
            // all happen inside it, and the catch block rolls back whatever was done.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            // On update, any key missing from the request is copied from the stored menu's current
            // JSON, so a partial request keeps the other settings. Stored "templates" entries
            // carry an id, which is the shape read back below.
            if(menuJson.has("id")){
                menuId = menuJson.getLong("id");
                JSONObject oldMenuJson = getMenuDetails(menuId);
                Iterator iterator = oldMenuJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                     if (!menuJson.has(key)) {
                         Object value = oldMenuJson.get(key);
                         menuJson.put(key, value);
                     }
                 }
           }
            String module = "Request";
            if (menuJson.has("module"))
            {
                module = menuJson.getString("module");
            }
            DataObject menuDataDO = null;
            if (menuId != null)
            {
                // On update, the menu's template, role and executor link rows are deleted and then
                // rebuilt from menuJson, so the request, merged with the stored values, fully
                // replaces them.
                Criteria tempCrit = new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, QueryConstants.EQUAL);
                Criteria rolesCrit = new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuId, QueryConstants.EQUAL);
                Criteria menuExCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(tempCrit);
                ResourcesUtil.getInstance().delete(rolesCrit);
                ResourcesUtil.getInstance().delete(menuExCrit);
                Criteria menu_crit = new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL);
                menuDataDO = DBUtilities.getInstance().getRows("MenuAction", menu_crit);
            } else
            {
                menuDataDO = DataAccessUtil.getInstance().constructDataObject();
            }
            Row menuRow = null;
            if (menuId != null)
            {
                menuRow = menuDataDO.getRow("MenuAction");
            } else
            {
                menuRow = new Row("MenuAction");
            }
            // associated_templates, associated_roles, description and name are required. On an add
            // they must come from the request; a missing one throws and leads to rollback.
            String associatedTemplates = menuJson.getString("associated_templates");
            String associatedRoles = menuJson.getString("associated_roles");
            // "all", "incident" and "service" map to FOR_TEMPLATES 1, 2 and 3. Any other value,
            // including the "templates" reported by getMenuDetails, maps to 4, meaning an explicit
            // template list.
            Integer forTemplates = 4;
            Boolean isEnableForAllRoles = false;
            if (associatedTemplates.equals("all"))
            {
                forTemplates = 1;
            } else if (associatedTemplates.equals("incident"))
            {
                forTemplates = 2;
            } else if (associatedTemplates.equals("service"))
            {
                forTemplates = 3;
            }
            if (associatedRoles.equals("all"))
            {
                isEnableForAllRoles = true;
            }
            menuRow.set("DESCRIPTION", menuJson.getString("description"));
            menuRow.set("FOR_TEMPLATES", forTemplates);
            menuRow.set("IS_ALL_ROLES", isEnableForAllRoles);
            menuRow.set("MODULE", module);
            menuRow.set("NAME", menuJson.getString("name"));
            // If app is absent or null, APP_ID is set to null.
            if (!menuJson.isNull("app"))
            {
                // The app value is turned into a Long through its string form, so both numeric and
                // numeric-string JSON values are accepted.
                menuRow.set("APP_ID", new Long(menuJson.get("app").toString()));

            } else
            {
                menuRow.set("APP_ID", null);
            }
            if (menuId != null)
            {
                menuDataDO.updateRow(menuRow);
            } else
            {
                menuDataDO.addRow(menuRow);
            }
            // A non-null executor_type adds a new ExternalActions row and a MenuToExecutor link.
            // executor is then required, and a missing one throws.
            if (!menuJson.isNull("executor_type"))
            {
                Row exAcRow = new Row("ExternalActions");
                exAcRow.set("EXECUTIONTYPE", menuJson.getString("executor_type"));
                exAcRow.set("EXECUTOR", menuJson.getString("executor"));

                menuDataDO.addRow(exAcRow);
                Row menuExRow = new Row("MenuToExecutor");
                // The link rows take MENUID and EXECUTORID from rows added to the same DataObject,
                // and they are all written together by the single add or update call below.
                menuExRow.set("MENUID", menuRow.get("MENUID"));
                menuExRow.set("EXECUTORID", exAcRow.get("EXECUTORID"));
                menuDataDO.addRow(menuExRow);
            }
            // A non-empty html_file adds a second executor row. It is typed DC_TOOLS when the path
            // contains dc_tools_action.html, and HTML_LOAD otherwise. A request may therefore
            // store both an executor and an html_file.
            if (!menuJson.isNull("html_file") && !menuJson.getString("html_file").equals(""))
            {
                Row exAcRow2 = new Row("ExternalActions");
                Row menuExRow2 = new Row("MenuToExecutor");
                String htmlfile = menuJson.getString("html_file");
                if(htmlfile.contains("dc_tools_action.html")){
                    exAcRow2.set("EXECUTIONTYPE", "DC_TOOLS");
                }else{
                  exAcRow2.set("EXECUTIONTYPE", "HTML_LOAD");
                }
                exAcRow2.set("EXECUTOR", menuJson.getString("html_file"));
                menuExRow2.set("MENUID", menuRow.get("MENUID"));
                menuExRow2.set("EXECUTORID", exAcRow2.get("EXECUTORID"));
                menuDataDO.addRow(exAcRow2);
                menuDataDO.addRow(menuExRow2);
            }
            // Template links are stored only for an explicit template list, with FOR_TEMPLATES 4.
            // For the other values, any templates in the request are ignored.
            if (forTemplates.intValue() == 4)
            {
                JSONArray tempList = new JSONArray();
                if (menuJson.has("templates"))
                {
                    tempList = menuJson.getJSONArray("templates");
                    for (int i = 0; i < tempList.length(); i++)
                    {
                        JSONObject template = tempList.getJSONObject(i);
                        Row menu_To_TemplatesRow = new Row("MenuToTemplates");
                        menu_To_TemplatesRow.set("MENUID", menuRow.get("MENUID"));
                        menu_To_TemplatesRow.set("TEMPLATEID", template.getLong("id"));
                        menuDataDO.addRow(menu_To_TemplatesRow);
                    }

                }
            }
            // Role links are stored only when the menu is not for all roles. A missing or empty
            // roles array leaves the menu with no linked roles.
            if (!isEnableForAllRoles)
            {
                JSONArray rolesList = new JSONArray();
                if (menuJson.has("roles"))
                {
                    rolesList = menuJson.getJSONArray("roles");
                    for (int i = 0; i < rolesList.length(); i++)
                    {
                        JSONObject role = rolesList.getJSONObject(i);
                        Row menu_To_RolesRow = new Row("MenuToRoles");
                        menu_To_RolesRow.set("MENUID", menuRow.get("MENUID"));
                        menu_To_RolesRow.set("ROLEID", role.getLong("id"));
                        menuDataDO.addRow(menu_To_RolesRow);
                    }

                }
            }

            // A new menu's DataObject is added and an existing one updated. The commit comes
            // before the system log entry, so only committed changes are logged as added or
            // updated.
            if (menuId == null)
            {
                ResourcesUtil.getInstance().add(menuDataDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Custom Menu : " + menuJson.getString("name") + " " + "added." , null, 2, 1);
            } else
            {

                ResourcesUtil.getInstance().update(menuDataDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Custom Menu : " + menuJson.getString("name") + " " + "updated.", null, 2, 1);
            }
            // MENUID is read back from the row after the write, so an add returns the id it was
            // given during the add.
            menuId = (Long) menuRow.get("MENUID");
        } catch (Exception e)
        {
            // Rolls back only when a transaction exists, which covers failures both before and
            // after begin.
            if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION)
            {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            // The error log says adding or updating based on whether an id was read from the
            // request.
            if (menuId == null)
            {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while adding menu", e.toString(), 1, 1);
            } else
            {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "Error while updating menu", e.toString(), 1, 2);
            }
            // Null is the failure signal to callers, replacing any id read from the request.
            menuId = null;
            e.printStackTrace();
        }
        return menuId;
    }

    /**
     * This function is used to get details of particular Menu.
     */
    public JSONObject getMenuDetails(Long menuId)
    {
        JSONObject resultJson = new JSONObject();
        try
        {
            SelectQueryImpl sq = getMenuItemsSelectQuery();
            DataObject menusDO = DataAccessUtil.getInstance().get(sq);
            JSONObject allTempJSON = getAllTemplateDetails();
            Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
            resultJson = getMenuDetails(menusDO, menuId, allTempJSON, rolesTable);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * This function is used to Delete Request Action Menu
     */
    public JSONObject deleteMenuAction(Long menuId)
    {
        JSONObject resultJson = new JSONObject();
        try
        {
            try
            {
                Criteria del_crit;
                StringBuffer menuDet = new StringBuffer();
                // Reads the menu first so it can be checked for an app and its name logged.
                JSONObject menuJson =getMenuDetails(menuId);
                Object app = menuJson.opt("app");
                // A menu with a non-null app is not deleted, and the result message is
                // "default_menu".
                if(app!=null && !JSONObject.NULL.equals(app)){
                  resultJson.put("message", "default_menu");
                }else{
                    menuDet.append("Menu ID : " + menuId);
                    // An unknown menu id gives empty JSON, so this get throws. The outer handler
                    // then logs the error and reports "failure".
                    menuDet.append("Menu Name : " + menuJson.get("name"));
                    del_crit =  new Criteria (Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL);
                    // Deletes the MenuAction row by MENUID. Its link rows are not deleted by any
                    // statement in this method.
                    ResourcesUtil.getInstance().delete(del_crit);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", menuDet.toString(), "", 2, 3);
                    resultJson.put("message", "success");
                }
            } catch (Exception ex)
            {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Action", "Error while delete Menu Action.", ex.toString() , 1, 3);
                resultJson.put("message", "failure");
                logger.log(Level.SEVERE, "Exception while deleting Request Action Menu  :: {0}", ex.getMessage());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Deleted Request Action Menu Data :: {0}", resultJson);
        return resultJson;
    }

    /**
     * Builds a map from template id, as a string, to that template's name, description, catalog
     * flag and parent service. It is used to label a menu's linked templates.
     */
    public JSONObject getAllTemplateDetails()
    {
        JSONObject templateDetJSON = new JSONObject();
        try
        {
            DataObject tempDO = ServiceCatalogUtil.getInstance().getTemplatesDO();

            // If the templates DataObject has no RequestTemplate_List table, or loading fails, an
            // empty map is returned.
            if (tempDO.containsTable("RequestTemplate_List"))
            {
                Iterator tempRowItr = tempDO.getRows("RequestTemplate_List");
                while (tempRowItr.hasNext())
                {
                    Row tempRow = (Row) tempRowItr.next();
                    JSONObject tempJSON = new JSONObject();
                    tempJSON.put("TEMPLATENAME", tempRow.get("TEMPLATENAME"));
                    tempJSON.put("DESCRIPTION", tempRow.get("COMMENTS"));
                    tempJSON.put("ISCATALOG", tempRow.get("IS_CATALOG_TEMPLATE"));
                    tempJSON.put("PARENT_SERVICE", tempRow.get("PARENT_SERVICE"));
                    templateDetJSON.put(tempRow.get("TEMPLATEID").toString(), tempJSON);
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        logger.log(Level.FINE, "Templates List for Request Action Menu::{0}", templateDetJSON);
        return templateDetJSON;
    }

    /**
     * Tests existence by loading the full joined query and looking for the MENUID. Any failure is
     * printed and reported as false.
     */
    public boolean isMenuExist(Long menuId)
    {
        boolean isExist = false;
        try
        {
            SelectQueryImpl sq = getMenuItemsSelectQuery();
            DataObject menusDO = DataAccessUtil.getInstance().get(sq);
            Row menuRow = menusDO.getRow("MenuAction", new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL));
            if (menuRow != null)
            {
                isExist = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return isExist;
    }
}
