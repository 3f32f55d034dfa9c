/*
 * Splits a dot-separated package string into tokens and either passes them to the API executor or
 * looks up a global variable's value for a chosen portal. The portal comes from the "portalID"
 * parameter when that key is present, with null meaning the default helpdesk. Otherwise the next
 * token is read as a portal short name. The global variable lookup switches the thread's helpdesk
 * ID to that portal and puts the saved one back in a finally block, so the caller's thread state
 * is unchanged afterward.
 */
package com.calvodex.deluge.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

public class CFIntegTaskCustomExecutor {

	public static Map executeDynamicIntegrationFunction(String packageDetail, Map params) throws Exception {
		// The leading token is left in place, because executeSDPAPIs drops it itself before it
		// resolves the portal.
		LinkedList<String> packageTokens = new LinkedList<>(Arrays.asList(packageDetail.split("\\.")));
		Map<String, Object> returnMap = CFIntegTaskSDPAPIExecutor.executeSDPAPIs(packageTokens, params);
		return returnMap;
	}

	public static String fetchGlobalVariable(String packageDetail, Map params) throws Exception {
		LinkedList<String> packageTokens = new LinkedList<>(Arrays.asList(packageDetail.split("\\.")));
		// Drops the first token so that getPortalID reads the short name from the second; "x.hd1"
		// leaves "hd1".
		packageTokens.poll();

		Long portalID = getPortalID(packageTokens, params);
		// Saved so that the finally block can restore the caller's helpdesk.
		Long currentPortalID = MDHThreadLocal.getHelpdesk();

		String varNameInput = params.get("globalVariableName").toString();
		String []varNameElements = varNameInput.split("\\.");

		// Exactly one dot is accepted: "grp.var" gives two parts, while "grp", "grp." (the
		// trailing empty part is dropped by split) and "a.b.c" are rejected.
		if (varNameElements.length != 2)
			throw new Exception("Global variable not mentioned in a proper format. Kindly provided it as <group_name>.<variable_name> ");

		String groupName = varNameElements[0];
		String variableName = varNameElements[1];

		try {
			// Switched before the lookup so that it runs under the target portal; the finally
			// block restores the saved ID even if the lookup throws.
			MDHThreadLocal.setHelpdeskId(portalID);

			DataObject dob = GlobalVariablesUtil.getGVJoinDataObj();

			// Reads a GlobalVariable row using a criterion on the group table's NAME column, which
			// relies on the joined data object.
			Row grpRow = dob.getRow("GlobalVariable", new Criteria(Column.getColumn("GlobalVariableGroup", "NAME"), groupName, QueryConstants.EQUAL));

			String value = null;
			if (grpRow != null) {
				Long groupID = (Long) grpRow.get("GROUPID");
				Criteria criteria = new Criteria(Column.getColumn("GlobalVariable", "GROUPID"), groupID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalVariable", "VARIABLEKEY"), variableName, QueryConstants.EQUAL));
				Row valueRow = dob.getRow("GlobalVariable", criteria);

				if (valueRow != null)
					value = (String) valueRow.get("VARIABLEVALUE");

				// valueRow is non-null whenever value is, so the flag is read only for a found
				// value.
				if (value != null && (Boolean) valueRow.get("IS_ENCRYPTED")) {
					value = CryptoUtil.decrypt(value);
				}
			}

			// A missing group, a missing key and a stored null value all end in this same error.
			if (value == null) {
				throw new Exception("Global variable not found: " + params.get("globalVariableName"));
			}

			return value;
		} finally {
			MDHThreadLocal.setHelpdeskId(currentPortalID);
		}
	}

	public static Long getPortalID(LinkedList<String> packageTokens, Map params) throws Exception {
		// Key absent means a short-name token, key present with null means the default helpdesk,
		// and any other value is parsed as an ID.
		if (!params.containsKey("portalID")) {
			return getPortalIDfromShortName(packageTokens.poll());
		}

		if (params.get("portalID") == null) {
			return MDHSettings.getInstance().getDefaultHelpdeskId();
		}

		Long portalID;
		try {
			// toString lets Integer, Long or String inputs parse; "12a" fails and becomes the
			// invalid-portal error.
			portalID = Long.parseLong(params.get("portalID")
					.toString());
		} catch (NumberFormatException numberFormatException) {
			throw new Exception("Invalid portal ID for the integration task");
		}

		if (!MDHSettings.getInstance().isValidHelpdeskId(portalID)) {
			throw new Exception("Invalid portal ID for the integration task");
		}

		return portalID;
	}

	public static Long getPortalIDfromShortName(String shortName) throws Exception {
		DataObject dob = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		// The short name is uppercased before matching, so "hd1" finds a row stored as "HD1".
		Row row = dob.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "SHORT_NAME"), shortName.toUpperCase(), QueryConstants.EQUAL));

		if (row == null)
			throw new Exception("Invalid portal name mentioned in Integration Task");

		Long helpdeskID = row.getLong("HELPDESKID");
		return helpdeskID;
	}
}
