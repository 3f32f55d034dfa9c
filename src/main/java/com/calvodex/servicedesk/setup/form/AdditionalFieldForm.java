package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * An additional field of a CI type, as the CMDB's additional fields admin posts it: the CI type's name
 * and the field's name.
 */
public class AdditionalFieldForm extends ActionForm {

	private String ciType = null;
	private String fieldName = null;

	public String getCiType() {
		return ciType;
	}

	public void setCiType(String ciType) {
		this.ciType = ciType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
