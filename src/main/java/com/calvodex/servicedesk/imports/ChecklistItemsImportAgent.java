/*
 * Adjusts checklist item rows before the inherited code turns them into input JSON. Description
 * text is rewritten as cleaned HTML, and reference values skip the name-to-id lookup.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.entity.Field;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class ChecklistItemsImportAgent extends DefaultImportAgent{
	
	public ChecklistItemsImportAgent(String module) {
		super(module);
	}

	/**
	 * Wraps the inherited wizard check so that any exception it throws becomes false.
	 */
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
		try {
			return super.isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath)
			throws Exception {
		String fieldName = field.getName();
		
		if(cellValue != null) {
			if(!"".equals(cellValue)) {
				if(fieldName != null && "description".equalsIgnoreCase(fieldName)) {
					// Newlines become <br> before carriage returns become spaces, so "a\r\nb" ends
					// as "a <br>b" before the HTML cleaning.
					cellValue = RegExUtils.replaceAll(cellValue, "\n", "<br>");
					cellValue = RegExUtils.replaceAll(cellValue, "\r", " ");
					cellValue = StringUtil.getInstance().getCleanHTML(cellValue);
				}
			}
		}
		
		super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
	}
	
	//Reference values are used as given, without any name-to-id lookup.
	protected boolean skipNameToIdConversion(Field field) {
		return true;
	}
}
