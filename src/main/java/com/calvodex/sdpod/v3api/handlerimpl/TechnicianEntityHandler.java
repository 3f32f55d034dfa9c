package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The technicians: the users who are technicians of a help desk (PortalTechnicians).
 */
public class TechnicianEntityHandler extends UserHandler
{
	public TechnicianEntityHandler(Entity entity) throws Exception
	{
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		SelectQuery technicians = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		technicians.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		Criteria isTechnician = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", technicians), QueryConstants.IN);
		query.setCriteria(query.getCriteria() == null ? isTechnician : query.getCriteria().and(isTechnician));
	}
}
