package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The SLAs associated with a service template (SC_TemplateSLAAssociation): one made the default SLA
 * takes the default from the template's others.
 */
public class SCTemplateSLAAssociationHandler extends DefaultEntityHandler
{
	public SCTemplateSLAAssociationHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);
		SCTemplateSLAAssociationBean bean = (SCTemplateSLAAssociationBean) apiRequest.inputData.getCurrentBeanObject();
		Object templateId = dobj.containsTable("SC_TemplateSLAAssociation") ? dobj.getFirstValue("SC_TemplateSLAAssociation", "TEMPLATEID") : null;
		if (Boolean.TRUE.equals(bean.getIsDefaultSla()) && bean.isUserGivenField("is_default_sla") && templateId != null) {
			UpdateQueryImpl others = new UpdateQueryImpl("SC_TemplateSLAAssociation");
			others.setUpdateColumn("ISDEFAULT", Boolean.FALSE);
			others.setCriteria(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), apiRequest.entityId, QueryConstants.NOT_EQUAL)));
			DataAccess.update(others);
		}
	}
}
