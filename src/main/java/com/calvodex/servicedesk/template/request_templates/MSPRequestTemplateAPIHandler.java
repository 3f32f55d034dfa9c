/*
 * Extends the request template API handler with account-aware behaviour. Template details gain
 * lists of associated and available accounts, built from the account mapping table of either
 * request or catalog templates. The allowed-value metadata is narrowed to the template's accounts.
 * Approval settings of catalog templates are read and written per account. A copy passes the
 * source template's account selection to the parent copy through a thread-local resource map,
 * which is restored afterwards. Instances come from the lazily created singleton, whose first call
 * also fills the problem-module field list that licenseCheckForFields reads.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestTemplateAPIHandler extends RequestTemplateAPIHandler
{
    /**
     * Names of fields hidden when the problem module is off; stays null until
     * initProblemModuleFields runs, which getInstance does on first creation.
     */
    private static ArrayList<String> problemModuleFields = null;
    /**
     * Protected so outside code obtains the shared instance through getInstance, while subclasses
     * can still construct.
     */
    protected MSPRequestTemplateAPIHandler()
    {
        
    }
    
    private static MSPRequestTemplateAPIHandler tempHandler = null;
    /**
     * Synchronized so concurrent first calls create one instance and fill the field list once;
     * later calls return the cached instance.
     */
    public static synchronized MSPRequestTemplateAPIHandler getInstance() throws Exception
    {
        if(tempHandler == null)
        {
            tempHandler = new MSPRequestTemplateAPIHandler();
            initProblemModuleFields();
        }
        return tempHandler;
    }
    
    /**
     * Each call replaces the list with a new one holding the same three field names.
     */
    public static void initProblemModuleFields()
    {
       problemModuleFields = new ArrayList<String>(Arrays.asList(new String[] {"impact","impact_details","urgency"}));
    }
    
    @Override
    protected void removeFieldsForRequester(JSONObject reqTempJSON)
    {
        super.removeFieldsForRequester(reqTempJSON);
        reqTempJSON.remove("available_accounts");
        reqTempJSON.remove("associated_accounts");
        reqTempJSON.remove("select_allaccounts");
    }
    
    @Override
    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId)
    {
        JSONObject templateJSON = super.getTemplateDetails(reqTempForm, tempDO, tempId);
        try
        {
            // Selects which mapping table getAssociatedAccountsSet reads; a missing key makes get
            // throw, which lands in the catch below.
            boolean isCatalog                           = (Boolean)templateJSON.get("is_service_template");
            JSONArray assocAccountJSON                  = new JSONArray();
            JSONArray availAccountJSON                  = new JSONArray();
            LinkedHashMap allAccounts                   = new LinkedHashMap();
            
            // Users holding the HelpdeskConfig role see every account; all others, including a
            // null user id, get the accounts returned for that user id.
            if(ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))
            {
                allAccounts                 = (LinkedHashMap)AccountUtil.getInstance().getAllAccounts();
            }
            else
            {
                allAccounts                 = (LinkedHashMap)AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
            }
            // Two separate clones are needed because the key-set edits below change each map in
            // place and must not affect each other or allAccounts.
            LinkedHashMap availableAccounts             = (LinkedHashMap)allAccounts.clone();
            LinkedHashMap associatedAccounts            = (LinkedHashMap)allAccounts.clone();
            Set selectedAccountsSet                     = getAssociatedAccountsSet(tempId, isCatalog);

            // Example: visible {1:A, 2:B, 3:C} with selected {2} gives associated {2:B} and
            // available {1:A, 3:C}; selected ids the user cannot see are dropped from associated.
            associatedAccounts.keySet().retainAll(selectedAccountsSet);
            availableAccounts.keySet().removeAll(selectedAccountsSet);
            availAccountJSON                            = convertLinkedHashMapToJSONArray(availableAccounts);
            // An empty selection means the template applies to all accounts, so associated is
            // reported as the full visible list (nothing was removed from available) and
            // select_allaccounts is true.
            assocAccountJSON                            = selectedAccountsSet.isEmpty() ? availAccountJSON : convertLinkedHashMapToJSONArray(associatedAccounts);
            templateJSON.put("available_accounts", availAccountJSON);
            templateJSON.put("associated_accounts", assocAccountJSON);
            templateJSON.put("select_allaccounts", selectedAccountsSet.isEmpty());
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return templateJSON;
    }
    
    
    /**
     * Returns the account ids mapped to the template in row order; LinkedHashSet drops duplicate
     * ids and an unmapped template yields an empty set.
     */
    public LinkedHashSet getAssociatedAccountsSet(Long templateId, boolean isCatalog) throws Exception
    {
        LinkedHashSet accountSet                    = new LinkedHashSet();
        String accountName                          = null;
        Long accountId                              = null;
        // Request templates and catalog (service) templates keep their account mappings in
        // different tables with the same TEMPLATEID and ACCOUNTID columns.
        String tableName                            = "ReqtempAccountMapping";
        if(isCatalog){
            tableName                               = "ServiceTempAccMapping"; 
        }
        SelectQueryImpl sql                         = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName,"TEMPLATEID"), templateId, QueryConstants.EQUAL));
        DataObject templateDO                       = DataAccessUtil.getInstance().get(sql);
        Iterator it                                 = templateDO.getRows(tableName);
        while(it.hasNext())
        {
            Row row                                 = (Row)it.next();
            accountId                               = (Long)row.get("ACCOUNTID");
            // Rows without an account id are skipped, so they never count as a selection.
            if(accountId == null)
            {
                continue;
            }
            accountSet.add(accountId);
        }
        return accountSet;
    }
    
    /**
     * Emits one object per entry in the map's insertion order, with both id and name turned into
     * strings; example: {5L:"Main"} becomes [{"id":"5","name":"Main"}].
     */
    public JSONArray convertLinkedHashMapToJSONArray(LinkedHashMap<Long, String> map)throws Exception
    {
        JSONArray jsonArr                           = new JSONArray();
        Iterator it                                 = map.keySet().iterator();
        JSONObject jsonObj                          = new JSONObject();
        while(it.hasNext())
        {
            Object id                               = it.next();
            Object value                            = map.get(id);
            jsonObj                                 = new JSONObject();
            jsonObj.put("id", id.toString());
            jsonObj.put("name", value.toString());
            jsonArr.put(jsonObj);	
        }
        return jsonArr;
    }
    
    @Override
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode) throws Exception
    {
        JSONObject json                             = super.get_AllowedValues_MetaInfo(reqTempForm, isService, templateID, serviceId, userType, mode);
        JSONObject allowedValuesJSON                = json.getJSONObject("allowed_values");
        // templateID is parsed from its string form, so a non-numeric value throws
        // NumberFormatException to the caller.
        ArrayList accIDList                         = MSPDeskUtil.getInstance().getAccountsForTemplate(Long.valueOf(Long.parseLong(templateID.toString()))); 
        Long[] accountId                            = null;
        boolean isGlobal                            = false;
        // remove(null) takes out only the first null entry from the account list.
        if(accIDList != null && accIDList.contains(null))
        {
          accIDList.remove(null);
        }
        // No mapped accounts marks the template as global; accountId then stays null and is passed
        // as null to the category and user-group lookups.
        if(accIDList == null || accIDList.isEmpty())
        {
          isGlobal                                  = true;
        }
        else
        {
          accountId                                 = (Long[])accIDList.toArray(new Long[0]);
        }
        JSONArray siteJSONArray                     = new JSONArray();
        // Sites are listed only for a single account: [7] yields the sites of 7, while [7, 8] or a
        // global template leaves the site list empty.
        if((accountId != null) && (accountId.length == 1))
        {
          siteJSONArray                             = AccountUtil.getInstance().getSiteJSONForAccount(accountId, true);
        }
        JSONObject siteJSONObject                   = new JSONObject();
        allowedValuesJSON.put("site", siteJSONArray);
        JSONArray catJSONArray                      = AccountUtil.getInstance().getCategoriesForAccount(accountId);
        JSONObject categoryJSON                     = new JSONObject();
        allowedValuesJSON.put("category", catJSONArray);
        JSONArray groupJSONArray                    = AccountUtil.getInstance().getSupportGroupForAccount(accountId, isGlobal);
        JSONObject groupJSON                        = new JSONObject();
        allowedValuesJSON.put("group", groupJSONArray);
        JSONArray usergroupJSONArray                = AccountUtil.getInstance().getUserGroupsForAccount(accountId);
        JSONObject usergroupJSON                    = new JSONObject();
        allowedValuesJSON.put("user_groups", usergroupJSONArray);
        json.put("allowed_values", allowedValuesJSON);
        return json;
    }
    
    /**
     * Account is chosen in order: an explicit approval_accountid in the input, then 0 for
     * templates in the default-workflow set, else the first account mapped to the template; 0
     * stands for all accounts. Exceptions are printed and rethrown.
     */
    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm, Long entityId,JSONObject inputJson) throws Exception
    {
        JSONObject returnJSON                       = new JSONObject();
        JSONObject approvalJSON                     = new JSONObject();
        ArrayList paramList                         = new ArrayList();
        paramList.add("common.approval.configurations");
        try
        {
            Long accountId                          =null;
            String accountName                      = null;
            if(inputJson != null && inputJson.has("approval_accountid"))
            {
                accountId                           = inputJson.getLong("approval_accountid");
            }
            else if(MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(entityId))
            {
                accountId=0L;
            }
            else
            {
                accountId                           = (Long) MSPDeskUtil.getInstance().getAccountsForTemplate(entityId).get(0);
            }
            // Account 0 has no stored name, so the localized all-accounts label is read with the
            // form user's resource bundle.
            if (accountId != 0)
            {
               accountName                          = AccountUtil.getInstance().getAccountName(accountId);
            }
            else
            {
               SDResourceBundle bnd                 = new SDResourceBundle(servTempForm.getUserId());
               accountName                          = bnd.getString("sdp.msp.common.allAccounts");
            }
            
            // Approval levels, configuration flags and the allowed approvers are all looked up for
            // the same template and account pair.
            JSONArray approvalLevelJson             = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(entityId,accountId);
            approvalJSON.put("approval_levels", approvalLevelJson);							 
            JSONObject approvalConfigJSON           = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(entityId,accountId);
            approvalJSON.put("approval_configurations", approvalConfigJSON);
            JSONArray allowedApprovers              = MSPServiceTemplateUtil.getInstance().getAccountApprovers(accountId);
            approvalJSON.put("allowed_approvers", allowedApprovers);
            JSONObject accountJson                  = new JSONObject();
            accountJson.put("id", accountId);
            accountJson.put("name", accountName);
            // Returned as an object with id and name, whereas updateApprovalConfigurations reads
            // approval_accountid as a plain long.
            approvalJSON.put("approval_accountid", accountJson);
            returnJSON.put("request_templates", approvalJSON);
            String msgkey                           = "api.fetched.success";
            msgkey                                  = "api.fetched.success";
            // The success response is set only after every lookup above has succeeded.
            servTempForm.setResponseObj(msgkey, "success", paramList, null);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           throw e;
        }
        
        return returnJSON;		    
     }
     
     @Override
     public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId,JSONObject inputJson) throws Exception
     {
        Boolean isServTemp      = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
        
        if(!isServTemp)
        {
          super.updateApprovalConfigurations(servTempForm, templateId, inputJson);
          return;
        }
        
        JSONObject approvalConf     = inputJson.getJSONObject("approval_configurations");
        JSONArray approvalLevels    = inputJson.optJSONArray("approval_levels");
        // getLong throws when approval_accountid is missing or not numeric, so the update stops
        // before anything is written.
        Long  accountId         = inputJson.getLong("approval_accountid");
       
        // An absent key and an explicit JSON null both give a null SLA id; otherwise the value is
        // parsed from its string form, so 12 and "12" both work.
        Object sla_Id           = inputJson.has("sla") ? inputJson.get("sla") : JSONObject.NULL;
        Long   slaId            = (sla_Id != JSONObject.NULL ) ? new Long(sla_Id.toString()) : null;
        // optBoolean gives false for missing flags, so omitted settings are saved as false rather
        // than left as they were.
        Boolean assign_tech_after_approve = (Boolean) approvalConf.optBoolean("assign_tech_after_approve");
        Boolean all_should_approve = (Boolean) approvalConf.optBoolean("all_should_approve");
        Boolean any_can_approve    = (Boolean) approvalConf.optBoolean("any_one_can_approve");
        Boolean autoApprovalNotification = (Boolean) approvalConf.optBoolean("approval_notification_on_create");
        
        HashMap approversMap    = new HashMap();
        if(approvalLevels != null)
        {
            // Each level j becomes key "Stage(j+1)Approval" holding org-role ids suffixed with
            // "_orgRoleId" followed by plain user ids; both arrays must be present in every level.
            for (int j = 0; j < approvalLevels.length(); j++)
            {
                JSONObject approvers = null;
                JSONObject approversObj = approvalLevels.getJSONObject(j);
                approvers = approversObj.getJSONObject("approvers");
                ArrayList<String> approversList = new ArrayList();
                JSONArray org_roles = approvers.getJSONArray("org_roles");
                int k = 0;
                for (k = 0; k < org_roles.length(); k++)
                {
                    String approverId = org_roles.getJSONObject(k).get("id").toString();
                    approversList.add(approverId+"_orgRoleId");
                }
                JSONArray users = approvers.getJSONArray("users");
                for (k = 0; k < users.length(); k++)
                {
                    String approverId = users.getJSONObject(k).get("id").toString();
                    approversList.add(approverId);
                }
                // Example: levels [empty, users 4, empty, users 9] skip index 0, store
                // Stage2Approval=["4"], then stop at index 2, so users 9 are never stored and no
                // Stage1 key exists.
                if (approversList.isEmpty())
                {
                    if (j == 0)
                    {
                        continue;
                    }
                    else
                    {
                        break;
                    }
                }
                approversMap.put("Stage"+(j+1)+"Approval", approversList.toArray(new String[0]));
            }
        }
        // Account and template ids are passed as strings, together with the SLA, the flags and the
        // stage map.
        MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(accountId+"",templateId + "", slaId, autoApprovalNotification, all_should_approve, any_can_approve, assign_tech_after_approve, approversMap);

        ArrayList paramList = new ArrayList();
        paramList.add("common.approval.configurations");
        servTempForm.setResponseObj("api.updated.success", "success", paramList, null);
    }

    @Override
    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId,int copyCount,boolean copy_as_inactive,Long userId) throws Exception
    {
        HashMap thdResources    = MSPThreadLocal.get();
        JSONObject returnJSON   = null;
        try
        {
            JSONObject result = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
            JSONObject reqTemplates = result.getJSONObject("request_templates");

            //put the account selection into a request wrapper for the copy
            Map inputMap                        = new HashMap();
            // The ids in associated_accounts are strings from convertLinkedHashMapToJSONArray;
            // getLong parses them back to numbers.
            JSONArray accountArray              = (JSONArray)reqTemplates.get("associated_accounts");
            JSONArray accountIdArray            = new JSONArray();
            for(int i=0;i<accountArray.length();i++)
            {
                JSONObject accountJSON          = (JSONObject)accountArray.get(i);
                Long idValue                    = accountJSON.getLong("id");
                accountIdArray.put(idValue);
            }
            inputMap.put("associated_accounts",accountIdArray);
            // select_allaccounts is copied as is, so a template open to all accounts stays open to
            // all accounts after the copy.
            inputMap.put("select_allaccounts",reqTemplates.get("select_allaccounts"));
            SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(inputMap, false);
            // The map is cloned so the wrapper is added only to the copy under key "17", leaving
            // the original map unchanged for the restore below.
            HashMap newResources                = (HashMap)thdResources.clone();
            newResources.put("17",reqWrapper);
            MSPThreadLocal.set(newResources);
            returnJSON                          = super.copyTemplate(reqTempForm, realPath, serviceId, templateId,copyCount,copy_as_inactive, userId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally 
        {
            // Runs on success and failure alike, so later work on this thread sees the original
            // resources without the copy's wrapper.
            MSPThreadLocal.set(thdResources);
        }
        return returnJSON;
    }
    
     @Override
    public Boolean licenseCheckForFields(String fieldName) throws Exception {
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")&&problemModuleFields.contains(fieldName))
        {
            return false;
        }
        
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")&&"asset".equals(fieldName))
        {
            return false;
        }
       return super.licenseCheckForFields(fieldName);
    }
    /**
     * Delegates to the catalog utility with the template id and input unchanged.
     */
    public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson)throws Exception
    {
       return MSPServiceCatalogUtil.getInstance().getAccountsUserGroups(templateID,inputJson);
    }
}
