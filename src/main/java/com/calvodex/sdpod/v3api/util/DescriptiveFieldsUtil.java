/*
 * Base class for descriptive-field handlers. A synchronized, lazily filled registry maps
 * "change_descriptive_field" to the change handler. Subclasses must supply list scoping and
 * authorization. They inherit mapping-row wiring on add and an empty history hook.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.api.ChangeDescriptiveFieldsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class DescriptiveFieldsUtil {

    private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap = null;

    public static final synchronized HashMap<String, DescriptiveFieldsUtil> getDescriptiveFieldsUtils() throws Exception {
        if (descriptiveFieldsMap == null){
            descriptiveFieldsMap = new HashMap<>();
            descriptiveFieldsMap.put("change_descriptive_field",ChangeDescriptiveFieldsUtil.getInstance());
        }
        return descriptiveFieldsMap;
    }

    /**
     * Runs only for ADD and links the new descriptive-field row to its parent through the mapping
     * table named by the navigation reference field. An existing mapping row gets only the mapping
     * column updated. A new row also copies the parent id column, which must therefore be present
     * on the descriptive-field row.
     */
    public void addDetailsInDO(APIRequest apiRequest, DataObject descriptiveFieldDO) throws Exception {
        if(apiRequest.operation.equals(EntityOperation.ADD)){
            String mappingTable = apiRequest.navigationInfo.getRefField().getTableName();
            String descFieldTable = apiRequest.entity.getIdentifierField().getTableName();
            String mappingColumn = apiRequest.navigationInfo.getRefField().getColumnName();
            Row mappingRow = null;
            Row descFieldRow = descriptiveFieldDO.getRow(descFieldTable);
            //If the mapping table row is already available use that same row else create new row
            if(descriptiveFieldDO.containsTable(mappingTable)) {
                mappingRow = descriptiveFieldDO.getRow(mappingTable);
                mappingRow.set(mappingColumn, descFieldRow.get(apiRequest.entity.getIdentifierField().getColumnName()));
                descriptiveFieldDO.updateRow(mappingRow);
            }else {
                mappingRow = new Row(mappingTable);
                mappingRow.set(mappingColumn, descFieldRow.get(apiRequest.entity.getIdentifierField().getColumnName()));
                String parentIdCol = apiRequest.navigationInfo.getParentEntity().getIdentifierField().getColumnName();
                mappingRow.set(parentIdCol, descFieldRow.get(parentIdCol));
                descriptiveFieldDO.addRow(mappingRow);
            }
        }
    }

    public abstract void scopeListData(APIRequest apiRequest, SelectQuery sq, ListInfo listInfo, JSONArray jsonArray) throws Exception;

    public abstract boolean isAuthorized(AuthInfo authInfo, JSONArray inputJSONArray, EntityBeanObject outputJSONObject, APIRequest apiRequest) throws Exception;

    /**
     * Does nothing here; subclasses may override it to record history when a child record changes.
     */
    public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

    }
}
