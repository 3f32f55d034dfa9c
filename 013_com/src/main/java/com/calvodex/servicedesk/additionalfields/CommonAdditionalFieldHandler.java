/*
 * Checks additional-field requests for the product and sales entities before they are saved, on
 * top of the base handler's checks. On add, the alias name must not match an existing alias in the
 * field table, the default value may hold at most 3500 characters, and the entity may have only a
 * fixed number of fields of each type. On update, only the default-value length is checked. Each
 * failed check records an error response and clears the init-successful flag instead of throwing.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.HashMap;

public class CommonAdditionalFieldHandler extends AdditionalFieldHandler {

	public CommonAdditionalFieldHandler(AdditionalFieldDetails udfObject, String entity_name) {
		super(udfObject, entity_name);
	}

	@Override
	@SuppressWarnings({
			"ucd"
	})
	public boolean isUdfNameAvailable() {
		// The alias lookup runs only when the base name check passes. The result is true only when
		// no alias row matches; a match or an exception records an error and returns false.
		if (super.isUdfNameAvailable()) {
			try {
				DataObject udfDob = ServiceDeskUtil.getInstance()
						.getUDFDO(udfTableObj.getTableNameForUDF());
				// Case-insensitive lookup of the alias name among existing column aliases
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"),
						udfFieldObj.getAliasname(), 0, Boolean.FALSE);
				Row udfRow = udfDob.getRow("ColumnAliases", crit);
				if (udfRow == null) {
					return true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				udfFieldObj.setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
				return false;
			}
			udfFieldObj.setResponseObj("sdp.admin.udf.aliasname.duplicate.msg", "Error", null, null);
			return false;
		}
		return false;
	}

	@Override
	protected void initAddUdf() {
		super.initAddUdf();
		// The limit is inclusive: a 3500-character default passes and a 3501-character one fails.
		if (udfFieldObj.getDefaultValue().length() > 3500) {
			udfFieldObj.setResponseObj("sdp.admin.udf.field.length.msg", "Error", Arrays.asList("sdp.admin.customfields.default", "3500"), null);
			setInitSuccessful(false);
		}
		// The count check still runs when the length check has already failed.
		checkingFieldLimits(udfFieldObj.getFieldtype());
	}

	private static HashMap<String, Integer> productFieldLimits = new HashMap<String, Integer>();
	private static HashMap<String, Integer> salesFieldLimits = new HashMap<String, Integer>();

	private HashMap<String, Integer> getMaxFieldLimits() {
		// The maps are filled once, on first use, under the class lock, so concurrent first calls
		// do not fill them twice. Both entities currently share the same per-type limits.
		synchronized (CommonAdditionalFieldHandler.class) {
		if (productFieldLimits.isEmpty()) {
			productFieldLimits.put("Single Line", 45);
			productFieldLimits.put("Multi Line", 30);
			productFieldLimits.put("Pick List", 45);
			productFieldLimits.put("Numeric", 30);
			productFieldLimits.put("Decimal", 20);
			productFieldLimits.put("Date", 20);
		}
		if (salesFieldLimits.isEmpty()) {
			salesFieldLimits.put("Single Line", 45);
			salesFieldLimits.put("Multi Line", 30);
			salesFieldLimits.put("Pick List", 45);
			salesFieldLimits.put("Numeric", 30);
			salesFieldLimits.put("Decimal", 20);
			salesFieldLimits.put("Date", 20);
		}
		}
		HashMap limitsMap = new HashMap<>();
		if (entity_Name.equals("product")) {
			limitsMap = productFieldLimits;
		}
		else if (entity_Name.equals("sales")){
			limitsMap = salesFieldLimits;
		}
		return limitsMap;
	}

	private void checkingFieldLimits(String type) {
		// All date variants share a single limit
		type = type.contains("Date") ? "Date" : type;
		Integer udfCount = getUDFCount().getInt(type);
		// Example: with 30 "Numeric" fields already present, 30 >= 30 rejects a new one; with 29
		// it passes.
		if (udfCount >= getMaxFieldLimits().get(type)) {
			udfFieldObj.setResponseObj("sdp.admin.udf.max.type", "Error", null, null);
			setInitSuccessful(false);
		}
	}

	@Override
	protected void initUpdateUdf() {
		super.initUpdateUdf();
		if (udfFieldObj.getDefaultValue().length() > 3500) {
			udfFieldObj.setResponseObj("sdp.admin.udf.field.length.msg", "Error", Arrays.asList("sdp.admin.customfields.default", "3500"), null);
			setInitSuccessful(false);
		}
	}
}
