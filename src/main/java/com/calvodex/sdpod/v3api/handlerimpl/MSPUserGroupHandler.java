/*
 * Hides super groups from user-group queries by filtering the base query to rows whose
 * ISSUPERGROUP flag is not true.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MSPUserGroupHandler extends UserGroupHandler
{
    public MSPUserGroupHandler(Entity entity)
    {
        super(entity);
    }
    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
    {
        SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
        // The column is read from UserGroupsAccMApping, so the base query must already join that
        // table.
        Criteria ugAccCri = new Criteria(Column.getColumn("UserGroupsAccMApping", "ISSUPERGROUP"),true,QueryConstants.NOT_EQUAL);//No I18N
        // setCriteria receives this single criterion, so it is the filter the returned query
        // carries.
        sql.setCriteria(ugAccCri);
        return sql;
    }

}
