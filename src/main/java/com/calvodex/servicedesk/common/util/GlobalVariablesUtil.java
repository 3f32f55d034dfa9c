package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The global variables (GlobalVariable, in groups of GlobalVariableGroup): a text that names one as
 * $GlobalVariables.<group>.<variable> gets its value.
 */
public class GlobalVariablesUtil {

	public static final String PREFIX = "$GlobalVariables.";

	/** The variables with their groups. */
	public static DataObject getGVJoinDataObj() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalVariable"));
		query.addSelectColumn(Column.getColumn("GlobalVariable", "*"));
		query.addSelectColumn(Column.getColumn("GlobalVariableGroup", "*"));
		query.addJoin(new Join("GlobalVariable", "GlobalVariableGroup", new String[] { "GROUPID" }, new String[] { "GROUPID" }, Join.INNER_JOIN));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The text with each variable it names replaced by its value: an encrypted one only when showEncrypted, a value
	 * put in HTML (isHtml) escaped. A name of no variable is left as written.
	 */
	public static String replace(String text, boolean showEncrypted, boolean isHtml) throws Exception {
		if (text == null || !text.contains(PREFIX)) {
			return text;
		}
		DataObject variables = getGVJoinDataObj();
		List<String> references = new ArrayList<>();
		Iterator all = variables.getRows("GlobalVariable");
		while (all.hasNext()) {
			Row variable = (Row) all.next();
			Row group = variables.getRow("GlobalVariableGroup", new Criteria(Column.getColumn("GlobalVariableGroup", "GROUPID"), variable.get("GROUPID"), QueryConstants.EQUAL));
			if (group != null) {
				references.add(PREFIX + group.get("NAME") + "." + variable.get("VARIABLEKEY"));
			}
		}
		Iterator rows = variables.getRows("GlobalVariable");
		while (rows.hasNext()) {
			Row variable = (Row) rows.next();
			Row group = variables.getRow("GlobalVariableGroup", new Criteria(Column.getColumn("GlobalVariableGroup", "GROUPID"), variable.get("GROUPID"), QueryConstants.EQUAL));
			String value = (String) variable.get("VARIABLEVALUE");
			if (group == null || value == null || (Boolean.TRUE.equals(variable.get("IS_ENCRYPTED")) && !showEncrypted)) {
				continue;
			}
			if (Boolean.TRUE.equals(variable.get("IS_ENCRYPTED"))) {
				value = CryptoUtil.decrypt(value);
			}
			text = replaceReference(text, PREFIX + group.get("NAME") + "." + variable.get("VARIABLEKEY"), isHtml ? StringEscapeUtils.escapeHtml4(value) : value, references);
		}
		return text;
	}

	/** The text with each occurrence of reference replaced by value, except where a longer one of references starts. */
	private static String replaceReference(String text, String reference, String value, List<String> references) {
		StringBuilder result = new StringBuilder();
		int from = 0;
		int at;
		while ((at = text.indexOf(reference, from)) >= 0) {
			boolean longer = false;
			for (String other : references) {
				if (other.length() > reference.length() && text.startsWith(other, at)) {
					longer = true;
					break;
				}
			}
			result.append(text, from, at).append(longer ? reference : value);
			from = at + reference.length();
		}
		return result.append(text.substring(from)).toString();
	}
}
