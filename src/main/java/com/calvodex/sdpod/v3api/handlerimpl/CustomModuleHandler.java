/*
 * Keeps a report module in step with custom modules outside CMDB: creating one registers a tabular
 * report module named after its display name over its table, and deleting one removes the report
 * module looked up by that name. CMDB requests pass through to the parent handler with no report
 * changes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class CustomModuleHandler extends DefaultEntityHandler
{
	public CustomModuleHandler(Entity entity)
	{
		super(entity);
	}
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Convert the Json to DataObject
		DataObject dob = super.convertToDO(apiRequest);

		// check the current module is CMDB or not
		boolean isCMDB = CustomModuleUtil.isCMDB(apiRequest);

		// For CMDB, report modules are registered per template by CustomTemplateHandler instead.
		if(!isCMDB)
		{
			EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
			String tableName = ebo.getString("table_name");
			String name = ebo.getString("display_name");
			ReportAPI.getInstance().addReportModule(name, Long.valueOf(-1L), name, tableName, tableName, "NIL", "LEFT", "Tabular Reports");
		}

		return dob;
	}
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		// The record is deleted first; the report module is then found by display name, so that
		// name must match the one used at creation.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		if(!CustomModuleUtil.isCMDB(apiRequest))
		{
			ReportAPI.getInstance().deleteReportModule(ReportAPI.getInstance().getModuleID(entityJSON.getString("display_name")));
		}
	}
}
