package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The roles (AaaRole) that users are given: those of the service desk's own service.
 */
public class RoleEntityHandler extends DefaultEntityHandler
{
	public RoleEntityHandler(Entity entity)
	{
		super(entity);
	}

	/** The roles a role list shows: those of the service desk (AaaService AdventNetServiceDesk). */
	protected Criteria getAllRolesCriteria() throws Exception
	{
		Row service = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetServiceDesk", QueryConstants.EQUAL)).getFirstRow("AaaService");//No I18N
		return new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), service == null ? null : service.get("SERVICE_ID"), QueryConstants.EQUAL);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria roles = getAllRolesCriteria();
		query.setCriteria(query.getCriteria() == null ? roles : query.getCriteria().and(roles));
	}
}
