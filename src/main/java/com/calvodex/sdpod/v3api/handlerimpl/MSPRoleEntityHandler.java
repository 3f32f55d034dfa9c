/*
 * Drops the role named SCPSalesRep from the list of all roles that the base role handler returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MSPRoleEntityHandler extends RoleEntityHandler
{
    public MSPRoleEntityHandler(Entity entity)
    {
        super(entity);
    }      

    @Override
    protected Criteria getAllRolesCriteria() throws Exception
    {
        // The base criteria are kept and the name exclusion is ANDed on, so every base filter
        // still applies.
        Criteria criteria = super.getAllRolesCriteria(); 
        criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep",QueryConstants.NOT_EQUAL));
        return criteria;
    }
}
