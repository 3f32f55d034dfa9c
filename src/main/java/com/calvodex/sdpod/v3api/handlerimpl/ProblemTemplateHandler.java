/*
 * Specializes the template handler for problem templates. Fetched templates go through a
 * transformer, history and syslog entries are tagged for problem, and layout child operations are
 * kept out of history. Copying a template is spread over three hooks. One marks the request as a
 * copy, one reduces each task template entry to its task_template reference, and one maps task
 * template ids to mapping ids and replicates task dependencies into the new template.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.transformer.ProblemTemplateTransformerUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTemplateHandler extends TemplateHandler{
    private static final Logger LOGGER = Logger.getLogger(ProblemTemplateHandler.class.getName());

    public ProblemTemplateHandler(Entity entity) {
        super(entity);
    }

    public String getEntityNameForTemplate() throws SDPAPIException {
        return "problem";
    }

    /**
     * Both get overloads apply the same transform, so neither fetch path returns untransformed
     * data.
     */
    @Override
    public EntityBeanObject get(Long id) throws Exception {
        EntityBeanObject toRet = super.get(id);
        return ProblemTemplateTransformerUtil.handleFieldsAdditionOrRemoval(toRet);
    }

    @Override
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        EntityBeanObject toRet = super.get(id,dobj);
        return ProblemTemplateTransformerUtil.handleFieldsAdditionOrRemoval(toRet);
    }
    /**
     * When the navigation's referenced entity descends from task_template, the new value of a
     * "name" diff becomes the primary value for history. Without such a diff or navigation, the
     * superclass value is used.
     */
    @Override
    protected String getPrimaryFieldValue(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        if(navigationInfo != null) {
            Entity refEntity = navigationInfo.getRefField().getRefEntity();
            for(FieldDiff diff: historyDiffValues) {
                if(refEntity.isDescendantOf(Entity.getByName("task_template")) && diff.getFieldOrColName().equals("name"))
                    return String.valueOf(diff.getNewValue());
            }
        }
        return super.getPrimaryFieldValue(entity, dataObject, historyDiffValues);
    }

    /**
     * Layout additions and deletions record no history on the parent template; all other child
     * operations do.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if(!("layout_add".equals(operation) || "layout_delete".equals(operation))) {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    /**
     * History records are limited to template definitions whose entity id is that of problem.
     */
    protected Criteria getCriteriaForHistoryRecords() {
        return new Criteria(Column.getColumn("TemplateDefinition","ENTITY_ID"), SDModuleUtil.getEntityID("problem"),QueryConstants.EQUAL);
    }

    /**
     * Adds a sub_module tag on top of the superclass syslog fields.
     */
    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON,operation,fieldDiff);
        sysLogInfo.put("sub_module","Problem Template");
        return sysLogInfo;
    }

    /**
     * Each task template entry copies associated_task_template into task_template when present,
     * and then every other key is removed. For example,
     * {"id":5,"associated_task_template":{"id":9},"order":1} becomes {"task_template":{"id":9}}.
     * Keys are collected into a list first so that removal does not change the key set while it is
     * being streamed. An entry with neither key ends up empty.
     */
    @Override
    protected TemplateBean constructInputForCopyTemplate(TemplateBean sourceTemplateBean, JSONObject copyInput, int copyNumber) throws Exception {
        TemplateBean templateBean = super.constructInputForCopyTemplate(sourceTemplateBean, copyInput, copyNumber);
        //Making task templates associated
        if(templateBean.has("task_templates")){
            JSONArray task_templates = templateBean.getJSONArray("task_templates");
            for(Object task_template : task_templates){
                if(((JSONObject) task_template).has("associated_task_template"))
                    ((JSONObject) task_template).put("task_template",((JSONObject) task_template).getJSONObject("associated_task_template"));
                List<String> list = ((JSONObject)task_template).keySet().stream().filter(key -> !key.equals("task_template")).collect(Collectors.toList());
                list.forEach(((JSONObject)task_template)::remove);
            }
        }
        return templateBean;
    }

    @Override
    protected void copyTemplatePostHandling(JSONObject currentTemplate, TemplateBean sourceTemplate, TemplateBean addedTemplate, APIRequest req) throws Exception {
        super.copyTemplatePostHandling(currentTemplate,sourceTemplate,addedTemplate,req);

            // Built from currentTemplate, whose entries map associated template id 9 to mapping id
            // 5 in the example above. getJSONArray throws if currentTemplate has no
            // task_templates.
            HashMap tempIDtoMappingId = new HashMap();
            //Maps the task template ids to their mapping ids
            if(currentTemplate.getJSONArray("task_templates").length() > 0){
                currentTemplate.getJSONArray("task_templates").forEach(task_template -> {
                    tempIDtoMappingId.put(((JSONObject) task_template).getJSONObject("associated_task_template").getLong("id"), ((JSONObject) task_template).getLong("id"));
                });
                //Replicates task dependencies only when the mapping is handled for the source template
                if (ProblemAPIUtil.getInstance().handleTaskTemplateIDtoMappingId(tempIDtoMappingId, sourceTemplate.getId())) {
                    try {
                        if (!TaskDependencyUtil.getInstance().replicateTaskDependencies(tempIDtoMappingId, "problem", sourceTemplate.getId(), ((TemplateBean) currentTemplate).getId(), ServiceDeskUtil.getInstance().getUserId(), "Temp_TaskDependencies")){
                            LOGGER.log(Level.SEVERE, "Task Dependency Creation failed");
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Task Dependency Creation failed", e);
                    }
                }
            }

    }
    //Marks the request as a template copy
    protected void copyTemplatePreHandling(APIRequest req, JSONObject copyInput, TemplateBean sourceTemplateBean, TemplateBean templateBean) {
        // Flags the request so later steps in the same request can tell it is a template copy.
        req.setTransientValue("copy_template", Boolean.TRUE);

    }

    /**
     * Adds HelpDeskAdditionalInfo to the set returned by the superclass, changing that set
     * directly.
     */
    @Override
    public Set<String> getTableListForCache() {
        Set<String> ret = super.getTableListForCache();
        ret.add("HelpDeskAdditionalInfo");
        return ret;
    }
}
