/*
 * Links a task's JSON to its parent record after the shared entity transformation. It drops
 * "group" for project, milestone and general tasks, then picks the parent from additionalInfo or,
 * failing that, from the navigation parent. It strips the other parent fields and, unless the list
 * request leaves out "site", fills "site" from the parent's database row. All steps edit the same
 * task JSON in order: the parent must be chosen before the other parent fields are removed, and
 * the site lookup reads the parent object left behind.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class TaskTransformer extends EntityTransformer
{
    public TaskTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        String module = entityJSON.optString("module");
        String associatedEntityFieldName = null;

        // The module match ignores case, and "group" is removed only for these three modules.
        if(module != null && (module.equalsIgnoreCase("project") || module.equalsIgnoreCase("milestone") || module.equalsIgnoreCase("general")) && entityJSON.has("group"))
        {
            entityJSON.remove("group");
        }

        // additionalInfo wins over navInfo. Within it the keys are tried in the order request,
        // problem, change, milestone, project, so a map holding both problem and change links the
        // task to problem. A non-null map with none of these keys leaves the name null, and
        // navInfo is then not consulted.
        if(additionalInfo != null) {
            EntityBeanObject associatedEntityBean = null;
            if (additionalInfo.get("request") != null) {
                associatedEntityFieldName = "request";
                entityJSON.put("associated_entity", associatedEntityFieldName);
                associatedEntityBean = EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                // The id is stored as text, so a Long 42 becomes "42"; appendParentSiteId later
                // reads it with getString and parses it back with Long.valueOf.
                associatedEntityBean.put("id",additionalInfo.get("request").toString());
                entityJSON.put("request",associatedEntityBean);
            } else if (additionalInfo.get("problem") != null) {
                associatedEntityFieldName = "problem";
                entityJSON.put("associated_entity", associatedEntityFieldName);
                associatedEntityBean = EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
                associatedEntityBean.put("id",additionalInfo.get(associatedEntityFieldName).toString());
                entityJSON.put(associatedEntityFieldName,associatedEntityBean);
            } else if (additionalInfo.get("change") != null) {
                associatedEntityFieldName = "change";
                entityJSON.put("associated_entity", associatedEntityFieldName);
                associatedEntityBean = EntityBeanObject.getNewBeanObject(Entity.getByName("change"));
                associatedEntityBean.put("id",additionalInfo.get(associatedEntityFieldName).toString());
                entityJSON.put(associatedEntityFieldName,associatedEntityBean);
            } else if(additionalInfo.get("milestone") != null) {
                associatedEntityFieldName = "milestone";
                entityJSON.put("associated_entity", associatedEntityFieldName);
                associatedEntityBean = EntityBeanObject.getNewBeanObject(Entity.getByName("milestone"));
                associatedEntityBean.put("id",additionalInfo.get(associatedEntityFieldName).toString());
                entityJSON.put(associatedEntityFieldName,associatedEntityBean);
            } else if(additionalInfo.get("project") != null) {
                associatedEntityFieldName = "project";
                entityJSON.put("associated_entity", associatedEntityFieldName);
                associatedEntityBean = EntityBeanObject.getNewBeanObject(Entity.getByName("project"));
                associatedEntityBean.put("id",additionalInfo.get(associatedEntityFieldName).toString());
                entityJSON.put(associatedEntityFieldName,associatedEntityBean);
            }
        } else if (navInfo != null) {
            // The parent entity's name becomes the field name. With no parent id, only
            // associated_entity is set, and whatever value that field already holds is kept by the
            // removal step.
            associatedEntityFieldName = navInfo.getParentEntity().getName();
            entityJSON.put("associated_entity", associatedEntityFieldName);
            if(navInfo.getParentId() != null) {
                entityJSON.put(associatedEntityFieldName, new JSONObject().put("id", navInfo.getParentId().toString()));
            }
        }

        // A null name removes all five parent fields, because none of them equals null.
        removeNonAssociatedEntityFields(associatedEntityFieldName, entityJSON);

        // The site is looked up when there is no ListInfo or no required-field list, and in a list
        // only when "site" is among the required fields.
        appendParentSiteId(entityJSON,
                listInfo != null && listInfo.getRequiredFields() != null ? listInfo.getRequiredFields().contains("site") : true);
    }

    /**
     * Keeps at most one of the five parent fields, the one equal to associatedEntityName, and
     * removes the rest from the JSON.
     */
    private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {
        ArrayList<String> associatedEntityFields = new ArrayList<>();
        associatedEntityFields.add("request");
        associatedEntityFields.add("problem");
        associatedEntityFields.add("change");
        associatedEntityFields.add("milestone");
        associatedEntityFields.add("project");

        for (String field : associatedEntityFields) {
            if (!field.equals(associatedEntityName)) {
                entityJSON.remove(field);
            }
        }
    }

    /**
     * Only request, problem and change parents are looked up, checked in that order. A milestone
     * or project parent, or no parent at all, still writes "site" as JSON null. The parent id must
     * be a numeric string, or Long.valueOf throws NumberFormatException.
     */
    private void appendParentSiteId(JSONObject entityJSON, boolean includeSite) throws Exception
    {
        if (!includeSite) return;

        String siteId = null;
        Long requestId = null;

        if (entityJSON.has("request")) {
            requestId = Long.valueOf(entityJSON.getJSONObject("request").getString("id"));
            siteId = getSiteId(requestId, "WorkOrder", "WORKORDERID", "SITEID");
        }
        else if (entityJSON.has("problem")) {
            Long problemId = Long.valueOf(entityJSON.getJSONObject("problem").getString("id"));
            siteId = getSiteId(problemId, "Problem", "PROBLEMID", "SITEID");
        }
        else if (entityJSON.has("change")) {
            requestId = Long.valueOf(entityJSON.getJSONObject("change").getString("id"));
            siteId = getSiteId(requestId, "ChangeDetails", "CHANGEID", "SITEID");
        }

        // Once the site is included, the key is always present, holding JSONObject.NULL when no
        // site was found.
        entityJSON.put("site", (siteId != null ? siteId : JSONObject.NULL) );
    }

    /**
     * Fetches the rows whose id column equals the given id and returns the site column of the
     * first row as a string. It returns null when the table is absent from the result or the value
     * is null.
     */
    private String getSiteId(Long id, String tableName, String columName, String siteColumnName) throws Exception
    {
        DataObject parentDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columName), id, QueryConstants.EQUAL));

        if (parentDO.containsTable(tableName)) {
            Object siteValue = parentDO.getFirstValue(tableName, siteColumnName);
            return siteValue != null ? siteValue.toString() : null;
        }
        return null;
    }

}
