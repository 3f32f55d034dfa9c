package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The attachments (SDeskAttachment) of the entities that hold them; one deleted is not shown.
 */
public class AttachmentHandler extends DefaultEntityHandler
{
	public AttachmentHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria notDeleted = new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), null, QueryConstants.EQUAL));
		query.setCriteria(query.getCriteria() == null ? notDeleted : query.getCriteria().and(notDeleted));
	}
}
