/*
 * Adds an all-accounts flag to categories on top of the category handler. On create and edit, an
 * all_accounts value of true in the category input removes every CategoryAccountMapping row from
 * the DataObject being saved. On output, all_accounts is reported true exactly when the DataObject
 * holds no such table. Filters on associated_accounts are widened so that categories with no
 * account mapping also match.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class MSPCategoryHandler extends CategoryHandler {

    public MSPCategoryHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        handleCategAccMapping(apiRequest, dobj);
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        handleCategAccMapping(apiRequest, dobj);
    }

    private void handleCategAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
        // This runs after the parent has built or updated the DataObject, so the removal acts on
        // the mapping rows that conversion produced.
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(inputData != null && inputData.has("category")){
            JSONObject categData = inputData.getJSONObject("category");
            // Only an explicit all_accounts of true clears every CategoryAccountMapping
            // row held in the DataObject.
            boolean isAllAcc = categData.optBoolean("all_accounts", false);
            if(isAllAcc && dobj.containsTable("CategoryAccountMapping")){
               dobj.deleteRows("CategoryAccountMapping", (Criteria) null); // deleting the entry in CategoryAccMapping if all account enabled
            }
        }
    }
    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // A category with no mapping table in its DataObject is reported as applying to all
        // accounts, matching the deletion done on save.
        if(dobj.containsTable("CategoryAccountMapping")){
            bean.put("all_accounts",false);
        }else{
            bean.put("all_accounts",true);
        }
        return bean;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria crit = super.getCriteriaForField(field, val, comparator);
        if("associated_accounts".equals(field.getName())){
            // The subquery selects categories whose LEFT JOIN finds no mapping row, that is, those
            // with a null ACCOUNTID.
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));

            Join join3 = new Join("CategoryDefinition", "CategoryAccountMapping", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, Join.LEFT_JOIN);
            accmappingQuery.addJoin(join3);
            accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));

            Criteria nullaccountCriteria = new Criteria(Column.getColumn("CategoryAccountMapping","ACCOUNTID"), null, QueryConstants.EQUAL);
            accmappingQuery.setCriteria(nullaccountCriteria);

            DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID", accmappingQuery);
            Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn , QueryConstants.IN);

            // ORing widens the filter, so a filter for account 4 matches categories mapped to
            // account 4 plus every unmapped category. The parent's criteria must be non-null here.
            crit = crit.or(accMappingcrit);
        }
           return crit;
    }
}
