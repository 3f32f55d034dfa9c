package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.Map;

/**
 * The additional fields (UDFs) of an entity's holder field, as the product defines them.
 */
public class UDFValueHandler {

	private UDFValueHandler() {
	}

	/**
	 * The additional fields of the holder, by name.
	 */
	public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		return ApiInterfaceUtil.getApiInterfaceImpl().getDynamicFields(udfHolder);
	}

	/**
	 * The additional field of that name of the holder, or null.
	 */
	public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
		Map<String, Field> fields = getDynamicFields(udfHolder);
		return fields == null ? null : fields.get(fieldName);
	}

	/**
	 * Joins the additional field's table to the query, on the column that refers to the entity.
	 */
	public static void appendTableToQuery(SelectQuery query, Field field, boolean leftJoin) throws Exception {
		appendTableToQuery(query, field instanceof DynamicField ? ((DynamicField) field).getUdfHolder() : field, field, leftJoin);
	}

	public static void appendTableToQuery(SelectQuery query, Field udfHolder, Field field, boolean leftJoin) throws Exception {
		Entity entity = udfHolder.getEntity();
		Field identifier = entity.getIdentifierField();
		String table = field.getTableName();
		if (table == null || query.getTableList().contains(Table.getTable(table))) {
			return;
		}
		String referringColumn = ((PreDefaultEntityHandler) entity.getHandlerInstance()).getReferringColumnName(field);
		query.addJoin(new Join(identifier.getTableName(), table, new String[] { identifier.getColumnName() }, new String[] { referringColumn }, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
	}
}
