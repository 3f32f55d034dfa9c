/*
 * Limits chat user queries to rows whose STATUS is "active", on top of any criteria the query
 * already has.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ChatUserHandler extends DefaultEntityHandler {

    public ChatUserHandler(Entity entity) {
        super(entity);

    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) {
        Criteria criteria = null;
        try {
            criteria = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL);
            // The status check is combined with the existing criteria by AND; if building it
            // fails, the error is printed and the query keeps its original criteria.
            criteria = criteria.and(sq.getCriteria());
            sq.setCriteria(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
