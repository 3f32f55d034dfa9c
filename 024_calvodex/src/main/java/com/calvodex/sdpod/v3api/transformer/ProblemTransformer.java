/*
 * Shapes problem entity JSON for API responses and mail text, on top of the template-based base
 * transformer. transformEntityJSON first lets the base class fill the bean. On update requests it
 * only adds template task ids, and only for internal calls, then stops. For other operations it
 * strips the nested "problem" back-reference from three sub-objects, hides the site unless sites
 * are enabled or the call is internal, and adds template task ids on single-record GETs. Template
 * task ids come from one joined query over problem template tasks and task details.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTransformer extends TemplatingEntityTransformer {
    private static Logger logger = Logger.getLogger(ProblemTransformer.class.getName());
    public ProblemTransformer(Entity entity) {
        super(entity);
    }

    /**
     * Internal calls may always read or write the "site" field; every other field, and site on any
     * other request source, falls through to the base check.
     */
    @Override
    public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception
    {
        if(apiRequest.requestPolicy.requestSource!=null && apiRequest.requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL) && field.getName().equals("site"))
        {
            return true;
        }
        return super.doFieldAuthorizationCheck(field,operation,entityJSON,apiRequest);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The base transform runs first, so every step below edits a bean that is already filled.
        super.transformEntityJSON(entityJSON, listInfo,additionalInfo, navInfo);

        // On update, root cause, impact, symptoms and site are left untouched; only internal
        // update requests receive the template task ids.
        if(apiRequest != null && EntityOperation.UPDATE.equals(apiRequest.operation)) {
            if (apiRequest.isInternalReq) {
                appendTemplateTaskDetails((Problem) entityJSON);
            }
            return;
        }

        // A key holding JSON null is skipped, since optJSONObject would give no object to strip;
        // removing the nested "problem" entry keeps each sub-object from repeating its parent
        // problem.
        if(!(entityJSON.opt("root_cause")== JSONObject.NULL) && entityJSON.has("root_cause"))
        {
            entityJSON.optJSONObject("root_cause").remove("problem");
        }
        if(!(entityJSON.opt("impact_details")== JSONObject.NULL) && entityJSON.has("impact_details"))
        {
            entityJSON.optJSONObject("impact_details").remove("problem");
        }
        if(!(entityJSON.opt("symptoms")== JSONObject.NULL) && entityJSON.has("symptoms"))
        {
            entityJSON.optJSONObject("symptoms").remove("problem");
        }
        // Site is dropped when the site feature is off, except on internal calls, which matches
        // the authorization override in doFieldAuthorizationCheck.
        if(!ServiceDeskUtil.getInstance().isSiteEnabled() && entityJSON.has("site") &&
                (!(apiRequest.requestPolicy.requestSource!=null && apiRequest.requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL))) ){
            entityJSON.remove("site");
        }

        //append template task details only for GET action in problem details page.
        if(apiRequest != null && EntityOperation.GET.equals(apiRequest.operation) && (apiRequest.authInfo == null || !apiRequest.authInfo.isGetList)) {
            appendTemplateTaskDetails((Problem) entityJSON);
        }
    }

    @Override
    public String getTransformedValueForMail(Field field, Object value) throws Exception {
        // For these three relation fields the value is the text of a JSON array of objects with a
        // "name". Example: [{"name":"A"},{"name":"B"}] builds ", A, B", and replaceFirst strips
        // the leading separator to give "A, B". A null value or an empty array yields an empty
        // string.
        if("associated_asset".equals(field.getName()) || "affected_service".equals(field.getName()) || "configuration_items".equals(field.getName())){
            String commaSeperatedNames = "";
            if(value!=null) {
                JSONArray nameArray = new JSONArray(value.toString());
                for (int i = 0; i < nameArray.length(); i++) {
                    commaSeperatedNames += ", "+nameArray.getJSONObject(i).getString("name");
                }
                commaSeperatedNames = commaSeperatedNames.replaceFirst(", ","");
            }
            return commaSeperatedNames;
        }
        else{
            return super.getTransformedValueForMail(field,value);
        }
    }
    
    /**
     * Sets the bean's template task ids from the TaskDetails rows joined to this problem's
     * template tasks, each wrapped as a task_template object; an empty array is set when there are
     * no rows.
     */
    private void appendTemplateTaskDetails(Problem problemBean) throws Exception{
        JSONArray taskJSONArray = new JSONArray();
        DataObject taskDO = null;
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ProblemTemplateTasks"));
        sql.addJoin(new Join("ProblemTemplateTasks", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        Criteria cr = new Criteria(Column.getColumn("ProblemTemplateTasks", "PROBLEMID"), problemBean.getProbelmID(), 0);
        sql.setCriteria(cr);
        sql.addSelectColumn(Column.getColumn("ProblemTemplateTasks", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TEMPLATEID"));               
        
        taskDO = DataAccessUtil.getInstance().get(sql);
        // Without a TaskDetails table in the result, the loop is skipped and the empty array is
        // still set below.
        if(taskDO!=null && taskDO.containsTable("TaskDetails"))
        {
            logger.log(Level.FINE, "Template tasks exists for problem");
            Iterator iter = taskDO.getRows("TaskDetails");
            while(iter.hasNext()) {
                Row taskRow = (Row) iter.next();
                logger.log(Level.FINE, "Task Row {0}", taskRow);
                if (taskRow != null) {
                    // The id written is the TEMPLATEID of the TaskDetails row, not its TASKID.
                    Long taskID = (Long) taskRow.get("TEMPLATEID");
                    EntityBeanObject taskJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("task_template"));
                    taskJSON.put("id", taskID.toString());
                    taskJSONArray.put(taskJSON);
                }
            }            
        }
        problemBean.setProblemTemplateTaskIds(taskJSONArray);
        
    }
    
}
