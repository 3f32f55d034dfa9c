package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ProjectTypeHandler extends CachedEntityHandler {
	public ProjectTypeHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// If the delete fails with a DataAccessException, the failed transaction is ended and a
		// new one begun. Then every project template using this type has it cleared and the delete
		// is tried again. The first exception is only printed, not rethrown.
		try {
			super.handleDelete(entityDO, apiRequest, entityJSON);
		} catch (DataAccessException e) {
			apiRequest.endTxn();
			apiRequest.beginTxn();
			updateTemplateType(apiRequest.inputData.getCurrentEntityID());
			super.handleDelete(entityDO, apiRequest, entityJSON);
			e.printStackTrace();
		}
	}

	/**
	 * Sets PROJECTTYPEID to null on every ProjectTemplate row that references typeID.
	 */
	private void updateTemplateType(Long typeID) throws Exception {
		UpdateQueryImpl sql = new UpdateQueryImpl("ProjectTemplate");
		sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplate", "PROJECTTYPEID"), typeID, QueryConstants.EQUAL));
		sql.setUpdateColumn("PROJECTTYPEID", null);
		ResourcesUtil.getInstance().update(sql);
	}
}
