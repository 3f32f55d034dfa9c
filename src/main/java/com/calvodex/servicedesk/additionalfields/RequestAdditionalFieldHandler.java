/*
 * Request-module handler that keeps form templates consistent with field changes. After the base
 * delete succeeds, or after a base update that changed the alias name, it removes the field's
 * column from rule details in every template of the entity. Exceptions are caught, and the status
 * returned is whatever the base call had set before the throw.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.WOTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestAdditionalFieldHandler extends AdditionalFieldHandler{
	
	private static Logger logger = Logger.getLogger(RequestAdditionalFieldHandler.class.getName());
	
	public RequestAdditionalFieldHandler(AdditionalFieldDetails obj,String entity_module) {
		super(obj,entity_module);
	}
	public RequestAdditionalFieldHandler() {
	}
	@Override
	public boolean deleteUDF() {
		boolean delUDFStatus = false;
		try {
			delUDFStatus = super.deleteUDF();
			if(delUDFStatus) {
				// The template cleanup takes the upper-cased entity name and the column as a
				// one-element list.
				WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(getEntity_Name().toUpperCase(), udfFieldObj.getEntityId(), new ArrayList(Arrays.asList(new String[] {udfFieldObj.getColumnname()})), udfTableObj.getTableNameForUDF());
			}
		}
		catch(Exception e) {
			// If the base delete succeeded but the cleanup threw, true is still returned.
			logger.log(Level.INFO, "Exception while deleting entries related to UDF");
			e.printStackTrace();
		}
		return delUDFStatus;
	}
	
	@Override
	protected boolean setUDFFromJsontoForm(JSONObject obj)
	{
		// Delegates unchanged to the base handler.
		return super.setUDFFromJsontoForm(obj);
	}
	@Override
	public boolean updateUDF() {
		boolean isUpdated = false;
		try {
			isUpdated = super.updateUDF();
			if(isUpdated) {
				// Template rules are cleared only when the alias name is among the updated
				// parameters.
				if(udfFieldObj.getUpdatedParams().contains("aliasName")) {
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(getEntity_Name().toUpperCase(), udfFieldObj.getEntityId(), new ArrayList(Arrays.asList(new String[] {udfFieldObj.getColumnname()})), udfTableObj.getTableNameForUDF());
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return isUpdated;
	}

}
