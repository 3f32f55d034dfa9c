/*
 * Extends the allowed-values lookup for account contracts so that each returned contract carries
 * its service plan columns. It also limits the fields exposed for such lookups to id, contract
 * name and service plan.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class AccountContractHandler extends DefaultEntityHandler {

    public AccountContractHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        // The inner join drops any contract whose SERVICEPLANID matches no ServicePlan row, so
        // that contract never appears among the allowed values.
        sq.addJoin(new Join("AccountContract", "ServicePlan", new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
        return sq;
    }

    /**
     * Lists serviceplan, whose columns the query above selects through the ServicePlan join.
     */
    protected String[] getFieldsForAllowedValues(){
        return new String[]{ "id", "contractname", "serviceplan" };
    }
}
