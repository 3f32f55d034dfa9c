/*
 * Adds per-entity behaviour on top of the default entity handling, looked up by entity name in a
 * map of DescriptiveFieldsUtil objects. Most overrides run the parent step first and then hand the
 * same request, query or result to the matching util. That util can veto authorization, add
 * details to the built DataObject, scope list output, or fully take over history for sub-entities.
 * History diffs skip delete operations and drop audit fields ending in updated_on or updated_by.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DescriptiveFieldHandler extends DefaultEntityHandler {

    /**
     * Static, so every instance shares one map, and each constructor call reassigns it. Each
     * lookup expects an entry under the current entity's name.
     */
    private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap;

    public DescriptiveFieldHandler(Entity entity) throws Exception {
        super(entity);
        descriptiveFieldsMap = DescriptiveFieldsUtil.getDescriptiveFieldsUtils();
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Both checks must pass. A false from the parent returns at once, so the util is never
        // asked.
        boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!parentIsAuth) {
            return false;
        }
        return this.descriptiveFieldsMap.get(this.entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject descriptiveFieldDO = super.convertToDO(apiRequest);
        // The util works on the same DataObject the parent built, so any details it adds end up in
        // the returned object.
        this.descriptiveFieldsMap.get(this.entity.getName()).addDetailsInDO(apiRequest, descriptiveFieldDO);
        return descriptiveFieldDO;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray result = super.converToJSONArray(apiRequest, query, listInfo);
        // The util receives the already-converted array and the query, and the same array
        // reference is returned.
        this.descriptiveFieldsMap.get(this.entity.getName()).scopeListData(apiRequest, query, listInfo, result);
        return result;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = null;
        // Returns null for "delete" and when neither this entity nor the navigation parent wants
        // history. With info null, only this entity's flag counts.
        if (!operation.equals("delete") && (this.entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = this.getDiff(olddo, newdo);
            // Uses this class's getDiff, so the list passed here already lacks the audit fields.
            this.getDiffForHtmlField(oldBean,olddo,newBean,newdo,historyDiffValues);
        }
       return historyDiffValues;
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
            EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Child history is delegated entirely to the util. The parent implementation is not
        // called.
        this.descriptiveFieldsMap.get(this.entity.getName()).handleHistoryForSubEntity(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            // Suffix match, so a name such as last_updated_on is also dropped. Matches are removed
            // after the loop to avoid modifying the list while iterating it.
            if (fieldName.endsWith("updated_on")  || fieldName.endsWith("updated_by")) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }
}
