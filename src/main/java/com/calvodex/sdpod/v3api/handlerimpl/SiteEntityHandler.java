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
 * The sites: the organizations (SDOrganization) that stand as a site (SiteDefinition) and are not
 * deleted.
 */
public class SiteEntityHandler extends DefaultEntityHandler
{
	public SiteEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		SelectQuery sites = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sites.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		sites.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), null, QueryConstants.EQUAL)));
		Criteria isSite = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), new DerivedColumn("SITEID", sites), QueryConstants.IN);
		query.setCriteria(query.getCriteria() == null ? isSite : query.getCriteria().and(isSite));
	}
}
