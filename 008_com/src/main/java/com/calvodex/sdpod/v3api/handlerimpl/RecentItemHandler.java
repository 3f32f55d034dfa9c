/*
 * Limits select queries on recent items to the requesting user by adding a criterion on
 * RecentItems.USERID, built from the request's user id, to the query.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class RecentItemHandler extends DefaultEntityHandler{

	public RecentItemHandler(Entity entity) {
		super(entity);
	}
	
	public void applyScopingRulesForSelectQuery(final SelectQuery query, final APIRequest apiRequest) throws Exception {
		
		Criteria scopeCriteria = new Criteria(Column.getColumn("RecentItems", "USERID"), apiRequest.userId, 0);
		Criteria queryCriteria = query.getCriteria();

		// An existing filter is AND-ed with the user criterion rather than replaced by it.
		if(queryCriteria != null) {
			queryCriteria = queryCriteria.and(scopeCriteria);
		}
		else {
			queryCriteria = scopeCriteria;
		}

		query.setCriteria(queryCriteria);
		
	}
	
}
