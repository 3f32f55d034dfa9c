/*
 * Serves the roles API module and answers only the GET_ALL operation, with a list of roles read
 * from the AaaRole table. performOperation converts the first entity input to a request wrapper
 * and hands off to invokeServerLogic, which packs the form's list_info and fields_required into
 * one criteria object for getRolesList. That method maps API field names to AaaRole columns to
 * choose the sort column and the CONTAINS filters, runs the role select query, and passes the rows
 * to the DataObject overload. The overload turns each row into JSON and trims it to the requested
 * fields. The resulting list_info, with row_count added, is copied back onto the form.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIRolesExecutor extends SDPAPIV2ModuleExecutor
{
    private static Logger logger = Logger.getLogger(SDPAPIRolesExecutor.class.getName());
    public SDPAPIRolesExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
    }

    /**
     * Always true, so this module never goes through a module ID check keyed on this flag.
     */
    public boolean skipModuleIDCheck() throws Exception
    {
        return true;
    }

    public String[] getDefaultFields()
    {
        String[] defaultFields = new String[]{};
        return defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "roles";
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception
    {
        // The listing is written onto apiForm inside invokeServerLogic, which is why this method
        // returns null.
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm);
        invokeServerLogic(apiForm, sdRequest);
        return null;
    }

    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception
    {
        logger.log(Level.FINE, "Inside SDPAPIAssociatedApplicationsExecutor");
        String operation = apiForm.getOperationName();
        JSONArray inputData = apiForm.getEntityInputArray();
        logger.log(Level.FINE, "operation:::::::::::::::::::: {0}", operation);
        logger.log(Level.FINE, "inputData:::::::::::::::::::: {0}", inputData.toString());
        Long userID = ServiceDeskUtil.getInstance().getLoginId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The localized roles label is the only parameter given to the success message built
        // below.
        String rolesEntity = bnd.getString("common.roles");
        List paramsList = new LinkedList();
        paramsList.add(rolesEntity);
        // Any operation other than GET_ALL falls through and adds neither output nor status.
        if("GET_ALL".equals(apiForm.getOperationName()))
        {
            JSONObject searchCriteria = new JSONObject();
            JSONObject listInfoJson = apiForm.getListInfoJson();
            List requiredFields = apiForm.getFieldsRequired();
            // An empty list is replaced by a fresh empty ArrayList. Either way, getRolesList then
            // returns every field of each role.
            if(requiredFields.isEmpty())
            {
                requiredFields = new ArrayList();
            }
            // org.json stores the List as a JSONArray, which getRolesList reads back with
            // getJSONArray.
            searchCriteria.put("list_info", listInfoJson);
            searchCriteria.put("fields_required", requiredFields);
            JSONObject roles = getRolesList(searchCriteria);
            // The returned list_info carries row_count and any defaulted sort_field, so it
            // replaces the form's copy.
            apiForm.setListInfoJson(roles.getJSONObject("list_info"));
            apiForm.addOutput(roles);
            apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
        }
    }

    /**
     * Only name and description can be sorted or searched on. Any other API field name looks up
     * null and is rejected with a validation exception naming that field.
     */
    private Map getAPIAttributeToDBAttributeMap()
    {
        Map<String, String[]> apiToDbAttr = new HashMap();
        apiToDbAttr.put("name", new String[]{"AaaRole","NAME"});
        apiToDbAttr.put("description", new String[]{"AaaRole","DESCRIPTION"});
        return apiToDbAttr;
    }

    /**
     * Builds {"roles": [...], "list_info": {...}} from the list_info and fields_required criteria.
     * Any exception is printed and rethrown.
     */
    private JSONObject getRolesList(JSONObject criteria) throws Exception
    {
        JSONObject roles = new JSONObject();
        try
        {
            JSONObject listInfo = new JSONObject();
            if (criteria.has("list_info"))
            {
                listInfo = criteria.getJSONObject("list_info");
            }
            List requiredFieldList = new ArrayList();
            if (criteria.has("fields_required"))
            {
                JSONArray requiredFields = criteria.getJSONArray("fields_required");
                for(int i = 0; i < requiredFields.length(); i++)
                {
                    requiredFieldList.add(requiredFields.getString(i));
                }
            }
            String sortColumnTable = "AaaRole";
            String sortColumn = "NAME";
            // The default order is NAME ascending. Only the exact value "D" switches to
            // descending; anything else, including "d", stays ascending.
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
                // An empty sort_field falls back to name and is written back, so the response
                // shows the field that was actually used.
                if ("".equals(sortField)) {
                    sortField = "name";
                    listInfo.put("sort_field", sortField);
                }
                String[] sortFieldDBDetails = apiToDbAttrMap.get(sortField);
                if (sortFieldDBDetails == null)
                {
                    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("sort_field"));
                }
                sortColumnTable = sortFieldDBDetails[0];
                sortColumn = sortFieldDBDetails[1];
            }
            JSONArray rolesList = new JSONArray();
            SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
            List srtCols = sqImpl.getSortColumns();
            // Sort columns already on the role query are removed so that the requested one is the
            // only ordering.
            for (int i = 0; i < srtCols.size(); i++) {
                sqImpl.removeSortColumn((SortColumn) srtCols.get(i));
            }
            sqImpl.addSortColumn(new SortColumn(new Column(sortColumnTable, sortColumn), sortAscOrder.booleanValue()));
            // An empty-string search_fields is ignored, while any other value that is not an
            // object makes getJSONObject throw.
            if (listInfo.has("search_fields") && (!"".equals(listInfo.get("search_fields"))))
            {
                JSONObject searchFields = listInfo.getJSONObject("search_fields");

                Iterator itr = searchFields.keys();
                Criteria searchCriteria = null;
                while (itr.hasNext())
                {
                    String key = (String) itr.next();
                    String value = searchFields.getString(key);
                    String[] searchFieldDBDetails = apiToDbAttrMap.get(key);
                    if (searchFieldDBDetails == null)
                    {
                        throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(key));
                    }
                    Criteria fieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), value, QueryConstants.CONTAINS);
                    // Each field adds a CONTAINS match and all of them are ANDed. For example,
                    // {"name":"adm","description":"help"} keeps roles whose NAME contains adm and
                    // whose DESCRIPTION contains help.
                    searchCriteria = (searchCriteria == null) ? fieldCriteria : searchCriteria.and(fieldCriteria);
                }
                if (searchCriteria != null)
                {
                    sqImpl.setCriteria(searchCriteria);
                }
            }

            DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
            rolesList = getRolesList(dObject, requiredFieldList);
            roles.put("roles", rolesList);
            // row_count is the number of rows left after filtering. No paging is applied here, so
            // it equals the full match count.
            listInfo.put("row_count", rolesList.length());



            roles.put("list_info", listInfo);
        } catch (Exception e) {

            e.printStackTrace();
            throw e;
        }
        return roles;
    }

    /**
     * Converts each AaaRole row to id, name and description. A DataObject without that table
     * yields an empty array.
     */
    public JSONArray getRolesList(DataObject dObject,List requiredFieldList) throws Exception
    {
        JSONArray rolesList = new JSONArray();
        if (dObject.containsTable("AaaRole"))
        {
            Iterator it = dObject.getRows("AaaRole");
            while (it.hasNext())
            {
                Row roleRow = (Row) it.next();
                Long role_id = (Long)roleRow.get("ROLE_ID");
                String role_name = (String)roleRow.get("NAME");
                String role_description = (String)roleRow.get("DESCRIPTION");

                JSONObject roleJson = new JSONObject();
                roleJson.put("id",role_id);
                roleJson.put("name",role_name);
                // org.json drops a key whose value is null, so a role with no description has no
                // description key.
                roleJson.put("description",role_description);

                // An empty field list means no filtering. Otherwise only keys named in the list
                // survive, and requested names other than id, name and description are silently
                // ignored.
                if (requiredFieldList.isEmpty())
                {
                    rolesList.put(roleJson);
                    continue;
                }
                JSONObject filteredRolesDetails = new JSONObject();
                Iterator itr = roleJson.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    if (requiredFieldList.contains(key))
                    {
                        filteredRolesDetails.put(key, roleJson.get(key));
                    }
                }
                rolesList.put(filteredRolesDetails);
            }
        }
        return rolesList;
    }
}
