/*
 * Adds account scoping to project templates on top of the project template handler. On create and
 * edit, a checkall of true in the project_template input deletes all ProjectTempAccountMapping
 * rows from the DataObject. Output reports checkall as true whenever that table is absent. List
 * searches join the mapping table once and merge in a scope criteria from the project template
 * utility. A GET for a specific template is refused when the user may not view it, before the
 * inherited checks run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectTemplateHandler extends ProjectTemplateHandler {
    /**
     * The same key is read from input and written to output for the all-accounts flag.
     */
    private static final String IS_ALL_ACCOUNTS = "checkall";
    private static final String ASSOCIATED_ACCOUNTS = "associated_accounts";
    
    public MSPProjectTemplateHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
    {
        DataObject dobj = super.convertToDO(apiRequest);
        handleProjectTempAccMapping(apiRequest, dobj);
        return dobj;
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception 
    {
        super.updateDOForEdit(apiRequest, dobj);
        handleProjectTempAccMapping(apiRequest, dobj);
    }
    
    private void handleProjectTempAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception 
    {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(inputData != null && inputData.has("project_template")){
            JSONObject projectTempData = inputData.getJSONObject("project_template");
            // optBoolean gives false when the key is missing, so only an explicit true clears the
            // mappings.
            Boolean isAllAccounts = projectTempData.optBoolean(IS_ALL_ACCOUNTS);
            if(isAllAccounts && dobj.containsTable("ProjectTempAccountMapping"))
            {
               //deleting the entry in ProjectTempAccMapping if all account enabled
               dobj.deleteRows("ProjectTempAccountMapping", (Criteria) null); 
            }
        }
    }
    
    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception 
    {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if(dobj.containsTable("ProjectTempAccountMapping"))
        {
            bean.put(IS_ALL_ACCOUNTS,false);
        }
        else
        {
            bean.put(IS_ALL_ACCOUNTS,true);
        }
        return bean;
    }
    
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception 
    {
        Criteria ret = super.getSearchCriteria(input, sq);
        ArrayList tableList = (ArrayList) sq.getTableList();
        // If join already joined with ProjectTempAccountMapping we don't need to join
        if (!tableList.contains(Table.getTable("ProjectTempAccountMapping"))) {
            // The LEFT JOIN keeps templates that have no mapping row, so templates not tied to any
            // account can still appear.
            sq.addJoin(new Join("ProjectTemplate", "ProjectTempAccountMapping", new String[]{"PROJECTTEMPLATEID"}, new String[]{"PROJECTTEMPLATEID"}, Join.LEFT_JOIN));
        }
        
        // Additional scoping rule for project templates
        Criteria scopingCrit = MSPProjectTemplateUtil.getInstance().getProjectTemplateScopeCriteria();
        // The scope criteria is merged into every search, whether or not the request supplied
        // search_criteria.
        ret = APIFrameworkUtil.mergeCriteria(ret, scopingCrit);
        return ret;
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
    {
        // Permission check is done only for GET operation as of now.
        EntityOperation oper = info.originalEntityOperation;
        if (EntityOperation.GET.equals(oper)) {
            // The id comes from the entity bean when present. Otherwise it comes from the
            // convenience operation parameter, but only when the original entity is
            // project_template; for example, a GET with parameter "42" checks template 42.
            Long projectTemplateId = eob != null ? eob.getId() : null;
            if (projectTemplateId == null && info.originalEntity.getName().equals("project_template")) {
                String projTempStr = apiRequest.convenienceOperationParam;
                // Long.valueOf throws NumberFormatException for a non-numeric parameter, and that
                // exception propagates out of isAuthorized.
                projectTemplateId = projTempStr == null ? null : Long.valueOf(projTempStr);
            }
            // A null id, meaning no bean and no parameter or another entity, skips the template
            // check and leaves the decision to the inherited authorization.
            if (projectTemplateId != null && !MSPProjectTemplateUtil.getInstance().isUserAuthorizedToViewProjTemplate(projectTemplateId)) {
                return false;
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
}
