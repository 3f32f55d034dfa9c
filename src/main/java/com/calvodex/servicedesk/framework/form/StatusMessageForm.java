package com.calvodex.servicedesk.framework.form;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * One status message: a resource key, optional format parameters, optional trailing text and a
 * status type.
 */
public class StatusMessageForm extends ActionForm {

	// Code to set the status type
	private String statusType = "operation_success";

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	public String getStatusType() {
		return statusType;
	}
    
	// End of code to set the status type

	// Code to set the messageKey
	private String messageKey = null;

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return messageKey;
	}

	// End of code to set the Messagekey

	// Code to load the message in dialog
	private Boolean loadMSG_IN_Dialog = false;

	public void setLoadMSG_IN_Dialog(Boolean loadMSG_IN_Dialog) {
		this.loadMSG_IN_Dialog = loadMSG_IN_Dialog;
	}

	public Boolean getLoadMSG_IN_Dialog() {
		return loadMSG_IN_Dialog;
	}

	// End of code to load the message in dialog

	// Code to set the params list
	List paramsList = null;

	public void setParamsList(List params) {
		paramsList = params;
	}

	public List getParamsList() {
		return paramsList;
	}

	// End of code to set the params list

	// Code to set the concat params
	Object[] concatParams = null;

	public void setConcatParams(Object[] concatParams) {
		this.concatParams = concatParams;
	}

	public Object[] getConcatParams() {
		return concatParams;
	}

	// End of code to set the concat params

	// The fields of the API input that the message is about
	Object[] apiInfofields = null;

	public void setApiInfofields(Object[] apiInfofields) {
		this.apiInfofields = apiInfofields;
	}

	public Object[] getApiInfofields() {
		return apiInfofields;
	}

	// Code to build status MSG
	public String getMSGi8nValue(SDResourceBundle bnd) throws Exception {
		String retString = "";
		Object[] paramsArray = getParamsi8nValue(bnd);
		String messageKey = getMessageKey();
		if (paramsArray != null) {
			retString = bnd.getString(messageKey, paramsArray);
		} else {
			retString = bnd.getString(messageKey);
		}
		Object[] concatParams = this.getConcatParams();
		if (concatParams != null) {
			retString += getConcatParamsi8nValue(this.getConcatParams(), bnd);
		}
		return retString;
	}// End of code to build status MSG

	// Code to prepare the params array
	private Object[] getParamsi8nValue(SDResourceBundle bnd) throws Exception {
		Object[] paramsArray = null;
		List params = getParamsList();
		if (params != null) {
			for (int j = 0; j < params.size(); j++) {
				Object param = params.get(j);
				if (param instanceof String) {
					try {
						params.set(j, bnd.getString((String) param));
					} catch (Exception e) {
						params.set(j, (String) param);
					}
				}
				if (param instanceof ArrayList) {
					params.set(j, getConcatParamsi8nValue(((ArrayList) param)
							.toArray(), bnd));
				}
			}
			paramsArray = params.toArray();
		}
		return paramsArray;
	}// End of code to prepare the params array

	// Code to prepare concat params
	private String getConcatParamsi8nValue(Object[] list, SDResourceBundle bnd)
			throws Exception {
		String temp = " ";
		if (list == null) {
			return temp;
		}
		for (int z = 0; z < list.length; z++) {
			String bndStr = null;
			try {
				bndStr = bnd.getString(list[z].toString());
			} catch (Exception e) {
				bndStr = list[z].toString();
			}

			temp += bndStr;

		}
		return temp;
	}// End of code to prepare concat params
}
