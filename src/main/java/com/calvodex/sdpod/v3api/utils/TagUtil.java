/*
 * Builds query criteria that limit tag lookups to an entity's module and, when one parent record
 * is read, to the tags already attached to it. getCriteriaForTags asks getModuleIdForTags for the
 * module id, then merges its filters into the caller's criteria.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagUtil {
    private static TagUtil instance;

    public static TagUtil getInstance() {
        if (instance == null) {
            instance = new TagUtil();
        } else {
            return instance;
        }
        return instance;
    }
    /**
     * With no id only the module filter is added; with an id on a GET, a parent bean holding tags
     * [{id:5},{id:9}] adds TAGID IN (5, 9), while any other operation leaves crit2 null.
     */
    public Criteria getCriteriaForTags(Criteria criteria, Entity entity, Long id, APIRequest apiRequest) throws Exception
    {
        Long entityID = getModuleIdForTags(entity);
        Criteria crit1 = new Criteria(Column.getColumn("Tags", "MODULEID"), entityID, QueryConstants.EQUAL);
        if (id == null)
        {
            return SDPAPIUtil.mergeCriteria(criteria, crit1);
        }
        Criteria crit2 = null;
        if (EntityOperation.GET.equals(apiRequest.operation))
        {
            JSONArray associatedTags = apiRequest.navigationInfo.getParentBean().optJSONArray("tags");
            if (associatedTags != null && !associatedTags.isEmpty())
            {
                List<Long> tagIds = new ArrayList<>();
                for (Object tag : associatedTags)
                {
                    // Each element must be a JSONObject with a numeric "id", or the cast or
                    // getLong throws.
                    tagIds.add(((JSONObject) tag).getLong("id"));
                }
                crit2 = new Criteria(new Column("Tags", "TAGID"), tagIds.toArray(), QueryConstants.IN);
            }
        }
        return SDPAPIUtil.mergeCriteria(criteria, SDPAPIUtil.mergeCriteria(crit1, crit2));
    }
    public Long getModuleIdForTags(Entity entity)
    {
        // base_task and every entity descending from it share the "task" module id; any other
        // entity must be an SDModule for the cast to work.
        return !"base_task".equals(entity.getName()) && !entity.isDescendantOf(Entity.getByName("base_task")) ? ((SDModule) entity).getId() : SDModuleUtil.getEntityID("task");
    }
}
