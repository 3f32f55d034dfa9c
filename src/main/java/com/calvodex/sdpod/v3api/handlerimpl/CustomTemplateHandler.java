/*
 * Mirrors CustomModuleHandler for CMDB: creating a template registers a tabular report module
 * named after it under the parent id from CustomModuleUtil, or adds sub-modules when the template
 * is named Technician, and deleting one removes the report module found by its display name.
 * Non-CMDB requests go straight to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.logging.Logger;

public class CustomTemplateHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(CustomTemplateHandler.class.getName());

	public CustomTemplateHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		super.handleDelete(entityDO, apiRequest, entityJSON);
		if(CustomModuleUtil.isCMDB(apiRequest))
		{
			String name = entityJSON.getString("display_name");
			ReportAPI.getInstance().deleteReportModule(ReportAPI.getInstance().getModuleID(name));
		}
	}
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);

		if(CustomModuleUtil.isCMDB(apiRequest))
		{
			EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
			String name = bean.getString("display_name");
			EntityBeanObject moduleBean = bean.getEntityBeanObject("module");
			// optString does not throw when the module object has no table_name.
			String tableName = moduleBean.optString("table_name");
			try
			{
				if("Technician".equalsIgnoreCase(name))
				{
					CustomModuleUtil.addSubModules(name);
				}
				else
				{
					ReportAPI.getInstance().addReportModule(name, CustomModuleUtil.getParentId(apiRequest), name, tableName, tableName, "NIL", "LEFT", "Tabular Reports");
				}
			}
			catch(ServiceDeskException e)
			{
				// Error code 60013 from adding the report module is logged and handled by adding
				// sub-modules for the name instead; any other error is rethrown to the caller.
				if(e.getErrorCode() == 60013)
				{
					LOGGER.info(e.getMessage());
					CustomModuleUtil.addSubModules(name);
				}
				else
				{
					throw e;
				}
			}
		}
		return dob;
	}
}
