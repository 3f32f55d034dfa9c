/*
 * Limits recent-item queries to the rows of the requesting user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class RecentItemHandler extends DefaultEntityHandler {

    public RecentItemHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // ANDed onto any criteria already on the query so that existing filters still apply. This
        // override does not call the parent's scoping.
        Criteria scopeCriteria = new Criteria(Column.getColumn("RecentItems", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
        Criteria queryCriteria = query.getCriteria();
        if (queryCriteria != null) {
            queryCriteria = queryCriteria.and(scopeCriteria);
        } else {
            queryCriteria = scopeCriteria;
        }
        query.setCriteria(queryCriteria);
    }
}
