package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.ListenerEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entity handler that stores an entity by its registry definition: each field's value stands
 * in the column its relational mapping names; the identifier's table is the entity's main table
 * and the other tables of its fields hang on it by foreign key; a collection field's values stand
 * in rows of its mapping table, which refer back to the entity.
 *
 * An add runs: the permission check, the validator (validateAndPreProcess: reference values to
 * ids, field checks, then preProcess), the listeners' beforeDBEvent, the write, the listeners'
 * afterDBEvent, and the entity read back through the transformer as the answer. An update does
 * the same on the stored entity merged with the input; a delete checks, tells the listeners and
 * deletes. Each entity of a call is written in a transaction of its own unless the caller's
 * transaction is open.
 */
public class PreDefaultEntityHandler extends AbstractEntityHandler {

	/**
	 * The convenience operations every entity has.
	 */
	public enum DefaultOperations {
		ALLOWED_VALUES, ALLOWED_VALUES_FOR_FIELDS, LINKS, METAINFO, MOVE_TO_TRASH, RESTORE_FROM_TRASH, TOTAL_COUNT;

		/**
		 * The operation of that name ("allowed_values", in any case); null for other names.
		 */
		public static DefaultOperations getOperation(String name) {
			if (name == null) {
				return null;
			}
			String key = name.startsWith("_") ? name.substring(1) : name;
			for (DefaultOperations operation : values()) {
				if (operation.name().equalsIgnoreCase(key)) {
					return operation;
				}
			}
			return null;
		}
	}

	/**
	 * History columns by the names the API reads them under; handlers keeping history fill it.
	 */
	protected Map<String, String> historyColumns = new HashMap<>();

	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	// ------------------------------------------------------------------ reading one entity

	/**
	 * The stored entity as the API shows it; 4007 when there is none.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		return get(id, getEntityDO(id));
	}

	/**
	 * The entity of that id in the given data object as the API shows it; 4007 when the data
	 * object does not hold it.
	 */
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		if (dobj == null || !dobj.containsTable(getIdentifier().getTableName())) {
			throw new SDPAPIException(4007);
		}
		return convertToJSON(APIContext.getAPIRequest(), dobj);
	}

	/**
	 * The rows of the entity: its tables joined on its identifier, and the mapping rows of its
	 * collection fields.
	 */
	public DataObject getEntityDO(Long id) throws Exception {
		return getStoredEntityDO(id);
	}

	/**
	 * The entity's stored rows, as getEntityDO reads them before a handler's own checks.
	 */
	private DataObject getStoredEntityDO(Long id) throws Exception {
		DataObject dobj = DataAccess.get(getSelectQueryForEntityGet(id));
		if (!dobj.isEmpty() && entity.getPersonalityName() == null) {
			fillDOForCollectionFields(dobj, id);
		}
		return dobj;
	}

	/**
	 * The entity's tables, each joined to the identifier's table by its foreign key (a left join,
	 * as a row of another table may be missing), with no columns selected.
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return getSelectQueryWithoutSelectColumns(getEntityTables());
	}

	public SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
		List<String> joined = new ArrayList<>();
		joined.add(tables.get(0));
		for (String table : tables.subList(1, tables.size())) {
			if (joined.contains(table)) {
				continue;
			}
			try {
				String link = getLinkTable(table);
				if (link != null && !joined.contains(link)) {
					QueryConstructor.addJoin(query, link, QueryConstructor.getSuitableFK(joined, link), true);
					joined.add(link);
				}
				ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(joined, table);
				QueryConstructor.addJoin(query, table, fk, true);
				joined.add(table);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "No foreign key joins {0} to the tables of entity {1}", new Object[] { table, entity.getName() });
			}
		}
		return query;
	}

	/**
	 * The entity's table that ties a table with no key to the identifier's table to the entity (a
	 * user's AaaContactInfo through AaaUserContactInfo): one with keys to both; null when the table
	 * has its own key or no such table is the entity's.
	 */
	protected String getLinkTable(String table) throws Exception {
		String idTable = getIdentifier().getTableName();
		if (table.equals(idTable) || !MetaDataUtil.getForeignKeysOf(table, idTable).isEmpty()) {
			return null;
		}
		for (String link : getEntityTables()) {
			if (!MetaDataUtil.getForeignKeysOf(link, idTable).isEmpty() && !MetaDataUtil.getForeignKeysOf(link, table).isEmpty()) {
				return link;
			}
		}
		return null;
	}

	/** A new row of the link table that ties the row (of a table with no key to the entity) to the entity of that id. */
	protected Row newLinkRow(String link, Row row, Object id) throws Exception {
		Row linkRow = new Row(link);
		linkRow.set(MetaDataUtil.getForeignKeysOf(link, getIdentifier().getTableName()).get(0).getFkColumns().get(0), id);
		ForeignKeyDefinition key = MetaDataUtil.getForeignKeysOf(link, row.getTableName()).get(0);
		linkRow.set(key.getFkColumns().get(0), row.get(key.getFkRefColumns().get(0)));
		return linkRow;
	}

	/**
	 * The tables of the entity's own (non-collection) fields, the identifier's first.
	 */
	protected List<String> getEntityTables() throws SDPAPIException {
		List<String> tables = new ArrayList<>();
		tables.add(getIdentifier().getTableName());
		for (Field field : entity.getFields()) {
			if (field.getTableName() != null && !field.isCollection() && !field.isDummyColumn() && !field.isUDFFieldHolder()
					&& !tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	/**
	 * All columns of the entity's tables for the entity of that id.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		for (Table table : query.getTableList()) {
			query.addSelectColumn(Column.getColumn(table.getTableAlias(), "*"));
		}
		Field identifier = getIdentifier();
		query.setCriteria(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), id, QueryConstants.EQUAL));
		return query;
	}

	/**
	 * A query on the referred entity's tables, with no columns selected, to match referred
	 * entities in a sub query.
	 */
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
		APIHandler handler = refEntity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) handler).getSelectQueryWithoutSelectColumns();
		}
		return new SelectQueryImpl(Table.getTable(refEntity.getIdentifierField().getTableName()));
	}

	/**
	 * Adds to the data object the mapping rows of each collection field (those served with the
	 * entity, not standalone sub-entities).
	 */
	protected void fillDOForCollectionFields(DataObject dobj, Long id) throws Exception {
		for (Field field : entity.getFields()) {
			if (field.isCollection() && !field.isStandaloneCRUD() && !field.isDummyColumn() && field.getTableName() != null
					&& !field.getTableName().equals(getIdentifier().getTableName())) {
				DataObject mapping = DataAccess.get(getSelectQueryForCollectionField(field, id));
				Iterator<Row> rows = mapping.getRows(field.getTableName());
				while (rows.hasNext()) {
					Row row = rows.next();
					if (dobj.findRow(row) == null) {
						dobj.merge(mapping);
						break;
					}
				}
			}
		}
	}

	/**
	 * The metrics that the list's fields_required asks for ("index:max", "id:count", with min,
	 * sum and avg too) over the entities its search_criteria selects: one object, each metric
	 * under its name (null when there are none).
	 */
	public EntityOrRelationshipResponse getMetrics(ListInfo listInfo, APIRequest apiRequest) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		Criteria criteria = listInfo.getSearchRule() == null ? null : getCriteria(listInfo.getSearchRule(), query);
		query.setCriteria(criteria);
		JSONObject metrics = new JSONObject();
		List<String> names = new ArrayList<>();
		for (String metric : listInfo.getRequiredFields()) {
			String[] parts = metric.split(":");
			Field field = parts.length == 2 ? entity.getFieldByName(parts[0]) : null;
			if (field == null || field.getTableName() == null) {
				throw new SDPAPIException(4001, metric);
			}
			Column column = Column.getColumn(field.getTableName(), field.getColumnName());
			switch (parts[1]) {
			case "max":
				column = column.maximum();
				break;
			case "min":
				column = column.minimum();
				break;
			case "count":
				column = column.count();
				break;
			case "sum":
				column = column.summation();
				break;
			case "avg":
				column = column.average();
				break;
			default:
				throw new SDPAPIException(4001, metric);
			}
			column.setColumnAlias("metric_" + names.size());
			query.addSelectColumn(column);
			names.add(metric);
		}
		try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
				com.adventnet.ds.query.DataSet result = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery(query, connection)) {
			boolean hasRow = result.next();
			for (int i = 0; i < names.size(); i++) {
				Object value = hasRow ? result.getValue(i + 1) : null;
				metrics.put(names.get(i), value == null ? JSONObject.NULL : value);
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(new JSONObject[] { metrics });
		return er;
	}

	/**
	 * Whether one more entity may be added: fewer than the limit of the entity's
	 * tuple_properties stand (there, under the path's parent); always without a limit.
	 */
	protected boolean checkTupleLimit(APIRequest apiRequest) throws Exception {
		List<com.calvodex.sdpod.v3api.entity.TupleProperty> tuples = entity.getTuplePropertyList();
		Long limit = tuples == null || tuples.isEmpty() ? null : tuples.get(0).getMaximumLimit();
		if (limit == null) {
			return true;
		}
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn(getIdentifier().getTableName(), getIdentifier().getColumnName()));
		query.setCriteria(appendCriteriaForNavInfo(null, apiRequest.navigationInfo, null));
		return getTotalCount(query) < limit;
	}

	/**
	 * The query of the mapping rows of a collection field for the entity id.
	 */
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		String table = field.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(new Criteria(Column.getColumn(table, getReferringColumnName(field)), id, QueryConstants.EQUAL));
		return query;
	}

	/**
	 * Whether the parent's field names no column for its sub-entities (it maps to the sub-entity's
	 * own identifier, without a referring column): what ties them to the parent is their own data,
	 * as a task dependency is tied to a request through its tasks, so an add writes no link.
	 */
	protected boolean isLinkToParentUnstored(Field refField) throws SDPAPIException {
		Field identifier = getIdentifier();
		return !refField.getDefinition().has("referring_column") && refField.getTableName().equals(identifier.getTableName())
				&& refField.getColumnName().equals(identifier.getColumnName());
	}

	/**
	 * The column of a field's table that refers to this entity: as the field's definition names
	 * it ("referring_column"), else by the foreign key from the field's table to the identifier's
	 * table, else the identifier's own column name.
	 */
	public String getReferringColumnName(Field refField) throws Exception {
		String named = refField.getDefinition().optString("referring_column", null);
		if (named != null) {
			return named;
		}
		Field identifier = getIdentifier();
		if (refField.getTableName().equals(identifier.getTableName())) {
			return identifier.getColumnName();
		}
		try {
			// Of several keys from the field's table to the identifier's, the one on the table's own
			// primary key (an extension of the entity's row) is the entity's.
			TableDefinition fieldTable = MetaDataUtil.getTableDefinitionByName(refField.getTableName());
			List<?> primaryKey = fieldTable == null || fieldTable.getPrimaryKey() == null ? null : fieldTable.getPrimaryKey().getColumnList();
			for (ForeignKeyDefinition key : MetaDataUtil.getForeignKeysOf(refField.getTableName(), identifier.getTableName())) {
				if (primaryKey != null && primaryKey.equals(key.getFkColumns())) {
					return (String) key.getFkColumns().get(0);
				}
			}
			ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(refField.getTableName(), identifier.getTableName());
			List<?> columns = fk.getMasterTableName().equalsIgnoreCase(identifier.getTableName()) ? fk.getFkColumns() : fk.getFkRefColumns();
			return (String) columns.get(0);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "No foreign key from " + refField.getTableName() + " to " + identifier.getTableName(), e);
		}
		return identifier.getColumnName();
	}

	/**
	 * The entity in the data object as the API shows it: each field's column value through the
	 * transformer (referred entities as their partial objects), collection fields as arrays,
	 * additional fields under their holder; then the transformer's transformEntityJSON.
	 */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		Field identifier = getIdentifier();
		Row idRow = dobj.getFirstRow(identifier.getTableName());
		Long id = toLong(idRow.get(identifier.getColumnName()));
		ListInfo listInfo = apiRequest == null || apiRequest.inputData == null ? null : apiRequest.inputData.listInfoObj;
		EntityTransformer transformer = entity.getTransformer();
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		for (Field field : entity.getFields()) {
			if (field == identifier || field.isStandaloneCRUD() || field.isInternal() && apiRequest != null && apiRequest.requestPolicy.fromClient) {
				continue;
			}
			if (field.isUDFFieldHolder()) {
				putDynamicFields(bean, field, dobj, id, listInfo);
			} else if (field.isCollection()) {
				if (!field.isDummyColumn() && field.getTableName() != null) {
					transformer.putInJSONArray(bean, field, getCollectionValues(dobj, field, id), listInfo);
				}
			} else if (!field.isDummyColumn()) {
				Row row = findRowOfTable(dobj, field.getTableName(), id);
				Object value = row == null ? null : row.get(field.getColumnName());
				// a DATE column's value goes on in milliseconds, as the API's dates are read
				transformer.putInJSONObject(bean, field, value instanceof java.sql.Date ? ((java.sql.Date) value).getTime() : value, listInfo);
			}
		}
		NavigationInfo navigationInfo = apiRequest == null ? null : apiRequest.navigationInfo;
		bean.setParentInfo(navigationInfo);
		transformer.transformEntityJSON(bean, listInfo, null, navigationInfo);
		return bean;
	}

	private Row findRowOfTable(DataObject dobj, String tableName, Long id) throws Exception {
		if (!dobj.containsTable(tableName)) {
			return null;
		}
		return dobj.getFirstRow(tableName);
	}

	/**
	 * The values of a collection field for the entity: the referred ids in its mapping rows (all
	 * the rows of its table in the entity's data object when that table reaches the entity through
	 * another, as a template's recipients through their mediator row).
	 */
	protected List<Object> getCollectionValues(DataObject dobj, Field field, Long id) throws Exception {
		List<Object> values = new ArrayList<>();
		if (!dobj.containsTable(field.getTableName())) {
			return values;
		}
		String referringColumn = getReferringColumnName(field);
		Iterator<Row> rows = dobj.getRows(field.getTableName());
		while (rows.hasNext()) {
			Row row = rows.next();
			if (row.get(field.getColumnName()) == null) {
				continue; // a row of another field of the same table
			}
			if (!row.getColumns().contains(referringColumn)) {
				values.add(row.get(field.getColumnName()));
				continue;
			}
			Object ref = row.get(referringColumn);
			if (ref != null && id != null && id.equals(toLong(ref))) {
				values.add(row.get(field.getColumnName()));
			}
		}
		return values;
	}

	/**
	 * Puts the additional fields of the holder under it; their values are read from their own
	 * tables by the entity's id.
	 */
	protected void putDynamicFields(EntityBeanObject bean, Field holder, DataObject dobj, Long id, ListInfo listInfo) throws Exception {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		if (api == null) {
			return;
		}
		Map<String, Field> dynamicFields = api.getDynamicFields(holder);
		if (dynamicFields == null || dynamicFields.isEmpty()) {
			return;
		}
		EntityBeanObject holderObject = new EntityBeanObject();
		EntityTransformer transformer = entity.getTransformer();
		Map<String, DataObject> tables = new HashMap<>();
		for (Field field : dynamicFields.values()) {
			if (field.getTableName() == null) {
				continue;
			}
			DataObject tableDO = tables.get(field.getTableName());
			if (tableDO == null) {
				tableDO = DataAccess.get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), getReferringColumnName(field)), id, QueryConstants.EQUAL));
				tables.put(field.getTableName(), tableDO);
			}
			Object value = tableDO.containsTable(field.getTableName()) ? tableDO.getFirstRow(field.getTableName()).get(field.getColumnName()) : null;
			holderObject.put(field.getName(), value == null ? JSONObject.NULL : transformer.getTransformedValue(field, value, listInfo));
		}
		api.transformOutputUDFPickListValue(holder, holderObject);
		bean.put(holder.getName(), holderObject);
	}

	/**
	 * The fields shown when the entity is referred to, for the entity of that id.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		EntityBeanObject partial = EntityBeanObject.getNewBeanObject(entity);
		partial.setPartialObject(true);
		List<Field> fields = EntityFields.getPartialFields(entity);
		Field identifier = getIdentifier();
		List<String> tables = new ArrayList<>();
		tables.add(identifier.getTableName());
		for (Field field : fields) {
			if (!field.isDummyColumn() && !field.isCollection() && field.getTableName() != null && !tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		SelectQuery query = getSelectQueryWithoutSelectColumns(tables);
		for (Table table : query.getTableList()) {
			query.addSelectColumn(Column.getColumn(table.getTableAlias(), "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), id, QueryConstants.EQUAL));
		DataObject dobj = DataAccess.get(query);
		if (!dobj.containsTable(identifier.getTableName())) {
			throw new SDPAPIException(4007);
		}
		partial.setId(id);
		EntityTransformer transformer = entity.getTransformer();
		for (Field field : fields) {
			if (field == identifier || field.isDummyColumn() || field.isCollection()) {
				continue;
			}
			Row row = findRowOfTable(dobj, field.getTableName(), id);
			Object value = row == null ? null : row.get(field.getColumnName());
			if (field.getRefEntity() == entity && value != null) {
				partial.put(field.getName(), new JSONObject().put("id", value.toString()));
			} else {
				transformer.putInJSONObject(partial, field, value, null);
			}
			putCriteriaAsArray(partial, field);
		}
		return partial;
	}

	/**
	 * The partial objects of the entities of those ids, in their order.
	 */
	public JSONArray getPartialData(Long[] ids) throws Exception {
		JSONArray array = new JSONArray();
		for (Long id : ids) {
			array.put(getPartialData(id));
		}
		return array;
	}

	/**
	 * The partial objects of the entities whose field (by its name) has one of the values, in the
	 * order of their ids; values that match none add nothing.
	 */
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		Field field = EntityFields.getFieldByName(entity, fieldName);
		Field identifier = getIdentifier();
		List<String> tables = new ArrayList<>();
		tables.add(identifier.getTableName());
		if (!tables.contains(field.getTableName())) {
			tables.add(field.getTableName());
		}
		SelectQuery query = getSelectQueryWithoutSelectColumns(tables);
		query.addSelectColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()));
		query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), valArr, QueryConstants.IN));
		query.addSortColumn(new SortColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), true));
		JSONArray array = new JSONArray();
		Iterator<Row> rows = DataAccess.get(query).getRows(identifier.getTableName());
		while (rows.hasNext()) {
			array.put(getPartialData(((Number) rows.next().get(identifier.getColumnName())).longValue()));
		}
		return array;
	}

	/** The partial object of the first entity (by id) whose field has the value; null when none has. */
	public EntityBeanObject getPartialData(Object value, String fieldName) throws Exception {
		JSONArray matches = getPartialData(new Object[] {value}, fieldName);
		return matches.length() > 0 ? (EntityBeanObject) matches.get(0) : null;
	}

	/**
	 * Whether a user refused the read of an entity gets its partial fields instead of 4002; not by
	 * default.
	 */
	protected boolean canReturnPartialFieldsForUnauthorizedGet() {
		return false;
	}

	/**
	 * A read of one entity: permission (with the stored data), then the entity as the API shows
	 * it (its partial fields where the handler lets a refused user have them); a failure is
	 * answered in the response's messages.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages();
		EntityOrRelationshipResponse er = apiRequest.er;
		try {
			EntityBeanObject bean = get(id);
			AuthInfo info = newAuthInfo(apiRequest, EntityOperation.GET);
			info.oldBean = bean;
			apiRequest.authInfo = info;
			if (!isAuthorizedFor(info, bean, apiRequest)) {
				if (!canReturnPartialFieldsForUnauthorizedGet()) {
					throw new SDPAPIException(4002);
				}
				bean = getPartialData(id);
			}
			scopeEntityData(apiRequest, bean);
			er.setData(keepRequiredFields(bean, apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo()));
		} catch (Exception e) {
			messages.addFailure(e);
		}
		er.addMessages(messages);
		return new APIResult(er);
	}

	/**
	 * Drops from an entity read for the user what he may not see of it; nothing by default.
	 */
	public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
	}

	/**
	 * With fields_required given, only those fields (and the id) are kept.
	 */
	protected EntityBeanObject keepRequiredFields(EntityBeanObject bean, ListInfo listInfo) {
		List<String> required = listInfo == null ? null : getModifiedFieldsRequired(listInfo.getRequiredFields());
		if (required == null || required.isEmpty()) {
			return bean;
		}
		for (String key : new ArrayList<>(bean.keySet())) {
			// a group's field asked for by its path ("linked_to_request.link_comments") keeps the group
			if (!"id".equals(key) && !required.contains(key) && required.stream().noneMatch(path -> path.startsWith(key + "."))) {
				bean.remove(key);
			}
		}
		return bean;
	}

	protected AuthInfo newAuthInfo(APIRequest apiRequest, EntityOperation operation) {
		AuthInfo info = new AuthInfo(entity, operation);
		info.parentInfo = apiRequest.navigationInfo;
		info.referringField = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getRefField();
		if (apiRequest.convenienceOperationName != null) {
			info.operationName = apiRequest.convenienceOperationName;
		}
		return info;
	}

	// ------------------------------------------------------------------ reading a list

	@Override
	protected APIResult getListResult(APIRequest apiRequest) throws Exception {
		ListInfo listInfo = getListInfo(apiRequest);
		ListResponse response = getList(listInfo, apiRequest);
		return new APIResult(response);
	}

	/**
	 * The list_info of the request, its search_criteria read into a rule (4001 on
	 * list_info.search_criteria when it can not be).
	 */
	protected ListInfo getListInfo(APIRequest apiRequest) throws Exception {
		ListInfo listInfo = apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
		if (listInfo == null) {
			listInfo = new ListInfo(entity, new JSONObject());
			if (apiRequest.inputData != null) {
				apiRequest.inputData.listInfoObj = listInfo;
			}
		}
		Object search = listInfo.getSearchCriteria();
		if (search != null && search != JSONObject.NULL && listInfo.getSearchRule() == null) {
			try {
				String context = apiRequest.inputData == null ? null : apiRequest.inputData.getContextParam();
				listInfo.setSearchRule(RuleParser.getRule(search, getRuleValidatorInstance(entity, null, null, context)));
			} catch (RuleParserException e) {
				throw new SDPAPIException(4001, "list_info.search_criteria");
			}
		}
		return listInfo;
	}

	/**
	 * A page of the list: permission for get_list, the query of the list, its rows as the API
	 * shows them, and list_info (has_more_rows, total_count when asked for).
	 */
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.GET);
		info.isGetList = true;
		apiRequest.authInfo = info;
		if (!isAuthorizedFor(info, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		input = modifyListInfo(input, apiRequest, entity.getName());
		SelectQuery query = getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
		JSONArray list = converToJSONArray(apiRequest, query, input);
		boolean hasMoreRows = list.length() > input.getRowCount();
		if (hasMoreRows) {
			list.remove(list.length() - 1);
		}
		input.setHasMoreRows(hasMoreRows);
		ListResponse response = new ListResponse(entity.getPluralName(), list, input, new EntityMessages(), list.length(), hasMoreRows);
		if (input.getTotalCount()) {
			SelectQuery countQuery = getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
			countQuery.setRange(null);
			response.setTotalCount(getTotalCount(countQuery));
		}
		apiRequest.er = response;
		return response;
	}

	/**
	 * The query of the list: the identifiers of the entities under the parent of the path that
	 * match the search (search_criteria, search_fields, filter_by and search), in the sort
	 * order, for the page asked (one row more, to tell whether more rows follow).
	 */
	public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navInfo) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		Field identifier = getIdentifier();
		query.addSelectColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()));
		addSelectColumnsToSelectQuery(query, input);
		// The scope first (a handler's scope may set the query's criteria anew), then the path's parent and what the list asks.
		applyScopingRulesForSelectQuery(query, apiRequest);
		query.setCriteria(appendCriteriaForNavInfo(input, navInfo, query.getCriteria()));
		Criteria criteria = query.getCriteria();
		criteria = APIFrameworkUtil.mergeCriteria(criteria, getSearchCriteria(input, query));
		criteria = APIFrameworkUtil.mergeCriteria(criteria, getFilterCriteria(query, input, navInfo));
		criteria = APIFrameworkUtil.mergeCriteria(criteria, getGlobalSearchCriteria(input, query));
		query.setCriteria(criteria);
		applyEntityScope(query);
		handleSortField(input, query);
		query.setRange(getRange(input, true));
		return modifyListQuery(input, query, apiRequest);
	}

	/**
	 * Adds the columns of the fields the list asks for (fields_required, else the fields shown in
	 * a list view) whose tables the query holds, each under its field's name, as the export reads them.
	 */
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		List<String> required = input.getRequiredFields();
		List<String> tables = new ArrayList<>();
		for (Table table : query.getTableList()) {
			tables.add(table.getTableAlias());
		}
		for (Field field : EntityFields.getFields(entity)) {
			if ((required == null ? field.isDefaultFieldInListView() && !field.isInternal() : required.contains(field.getName())) && !field.isIdentifier()
					&& tables.contains(field.getTableName())) {
				addColumnInSelectQuery(query, field);
			}
		}
	}

	/**
	 * Selects the column of a field of the entity (its table is in the query) under the field's
	 * name; nothing for a field the registry does not hold or that has no column.
	 */
	protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception {
		if (field != null && field.getTableName() != null && !field.isDummyColumn() && !field.isCollection()) {
			query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()));
		}
	}

	/**
	 * The page of the list info; with forHasMoreRows, one row more than asked.
	 */
	protected Range getRange(ListInfo input, boolean forHasMoreRows) {
		return new Range(input.getStartIndex(), input.getRowCount() + (forHasMoreRows ? 1 : 0));
	}

	/**
	 * Restricts the list to the entities under the path's parent: those whose row (or mapping
	 * row) of the parent's field refers to the parent.
	 */
	protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception {
		if (navInfo == null || navInfo.getRefField() == null || navInfo.getParentId() == null) {
			return orig;
		}
		return APIFrameworkUtil.mergeCriteria(orig, getCriteriaForRelationship(null, navInfo.getParentEntity(), navInfo.getParentId(), navInfo.getRefField()));
	}

	/**
	 * The entities that the referring entity's field refers to, for its id; a handler returns
	 * null to list its entities unrestricted under any parent.
	 */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		Field identifier = getIdentifier();
		APIHandler parent = referringEntity == null ? null : referringEntity.getHandlerInstance();
		String referringColumn;
		try {
			referringColumn = (parent instanceof PreDefaultEntityHandler ? (PreDefaultEntityHandler) parent : this).getReferringColumnName(referringField);
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(4004);
		}
		if (referringField.getTableName().equals(identifier.getTableName())) {
			return new Criteria(Column.getColumn(identifier.getTableName(), referringColumn), referringEntityId, QueryConstants.EQUAL);
		}
		SelectQuery mapping = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
		mapping.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));
		mapping.setCriteria(new Criteria(Column.getColumn(referringField.getTableName(), referringColumn), referringEntityId, QueryConstants.EQUAL));
		return new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), new DerivedColumn(referringField.getColumnName(), mapping), QueryConstants.IN);
	}

	protected PreDefaultEntityHandler getParentHandler(NavigationInfo navInfo) {
		APIHandler handler = navInfo.getParentEntity().getHandlerInstance();
		return handler instanceof PreDefaultEntityHandler ? (PreDefaultEntityHandler) handler : this;
	}

	/**
	 * The list's search: its rule, and each of the search_fields (text fields contain the value,
	 * other fields equal it).
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		if (input == null) {
			return null;
		}
		Criteria criteria = null;
		if (input.getSearchRule() != null) {
			criteria = getCriteria(input.getSearchRule(), sq);
		}
		for (ListInfo.SearchInput searchInput : input.getSearchInput() == null ? new ArrayList<ListInfo.SearchInput>() : input.getSearchInput()) {
			String name = searchInput.getFieldName();
			Field reference = entity.getFieldByName(name) == null && name.contains(".") ? entity.getFieldByName(name.substring(0, name.indexOf('.'))) : null;
			if (reference != null && reference.getRefEntity() != null) {
				// "priority.name": "High" is searched as {"priority": {"name": "High"}}, through the reference field
				searchInput = new ListInfo.SearchInput(reference.getName(), null, new JSONObject().put(name.substring(name.indexOf('.') + 1), searchInput.getFieldValue()));
			}
			Field field = EntityFields.getFieldByName(entity, searchInput.getFieldName());
			if (field == null) {
				throw new SDPAPIException(4001, "list_info.search_fields");
			}
			Criteria one;
			if (searchInput.getRefEntitySearch() != null && field.getRefEntity() != null) {
				one = getSearchCriteriaForRefEntity(field, field.getRefEntity(), searchInput);
			} else {
				Object value = EntityCriteriaRuleConvertor.toQueryValue(field, searchInput.getFieldValue());
				one = getCriteriaForField(field, value, field.isStringInDB() ? QueryConstants.CONTAINS : QueryConstants.EQUAL);
			}
			criteria = APIFrameworkUtil.mergeCriteria(criteria, one);
		}
		joinCollectionTables(criteria, sq);
		return criteria;
	}

	/**
	 * Left-joins to the list's query the table of a collection field of plain values (a solution's keywords) whose
	 * column the search compares, as DefaultEntityHandler compares that column in the query itself.
	 */
	private void joinCollectionTables(Criteria criteria, SelectQuery sq) throws Exception {
		if (criteria == null) {
			return;
		}
		String table = criteria.getColumn() == null ? null : criteria.getColumn().getTableAlias();
		List<String> joined = new ArrayList<>();
		for (Table queryTable : sq.getTableList()) {
			joined.add(queryTable.getTableAlias());
		}
		for (Field field : entity.getFields()) {
			if (field.isCollection() && field.getRefEntity() == null && !field.isDynamicField() && field.getTableName() != null
					&& field.getTableName().equals(table) && !joined.contains(table)) {
				Field identifier = getIdentifier();
				sq.addJoin(new Join(identifier.getTableName(), table, new String[] { identifier.getColumnName() }, new String[] { getReferringColumnName(field) }, Join.LEFT_JOIN));
				break;
			}
		}
		joinCollectionTables(criteria.getLeftCriteria(), sq);
		joinCollectionTables(criteria.getRightCriteria(), sq);
	}

	/**
	 * A search on a reference field by the referred entity's values ({"name": "..."}).
	 */
	protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
		AbstractEntityHandler refHandler = getHandlerOf(originalField);
		Criteria refCriteria = null;
		JSONObject search = searchInput.getRefEntitySearch();
		for (String key : search.keySet()) {
			Field refField = refEntity.getFieldByName(key);
			if (refField == null || refHandler == null) {
				throw new SDPAPIException(4001, "list_info.search_fields");
			}
			refCriteria = APIFrameworkUtil.mergeCriteria(refCriteria,
					((PreDefaultEntityHandler) refHandler).getCriteriaForField(refField, EntityCriteriaRuleConvertor.toQueryValue(refField, search.get(key)), QueryConstants.EQUAL));
		}
		return getCriteriaForField(originalField, refCriteria, QueryConstants.IN);
	}

	/**
	 * Criteria of the list's filter_by; none by default.
	 */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		return null;
	}

	/**
	 * The path under which a field is searched by the list's search; the field's name by default.
	 */
	protected String getFieldNameForSearchExpressionInGlobalSearch(Field field, String fieldName) {
		return fieldName;
	}

	/**
	 * Whether each sub-request's failure is told in the response's messages; not by default.
	 */
	public boolean isSubReqErrorMsgNeeded() {
		return false;
	}

	/**
	 * The allowed values of one field of the entity, added to the response under its name.
	 */
	protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
		try {
			AllowedValues allowedValues = getAllowedValues(entity, field, id, thisEntityJSON, null, null);
			er.addAllowedValues(field.getName(), allowedValues, null);
			return allowedValues;
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(4000, field.getName());
		}
	}

	/**
	 * The list's "search": any of the entity's text fields contains it.
	 */
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		String search = input == null ? null : input.getGlobalSearchString();
		if (search == null || search.isEmpty()) {
			return null;
		}
		Criteria criteria = null;
		for (Field field : entity.getFields()) {
			if (field.getFieldType() == FieldType.STRING && !field.isDummyColumn() && !field.isCollection() && !field.isInternal() && field.getTableName() != null) {
				Criteria one = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), search, QueryConstants.CONTAINS, false);
				criteria = criteria == null ? one : criteria.or(one);
			}
		}
		return criteria;
	}

	/**
	 * Criteria that keep the list within what the user may see; none by default.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/**
	 * Criteria that keep any read of the entity within its scope; none by default.
	 */
	public void applyEntityScope(SelectQuery query) {
	}

	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		return query;
	}

	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String moduleName) throws Exception {
		return listInfo;
	}

	/**
	 * The list's sort: sort_fields, else sort_field, else the identifier, ascending.
	 */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		boolean sorted = false;
		JSONArray sortFields = input.getSortFields();
		if (sortFields != null) {
			for (int i = 0; i < sortFields.length(); i++) {
				JSONObject sortField = sortFields.getJSONObject(i);
				SortColumn column = getSortColumn(sortField.getString("field"), !"desc".equalsIgnoreCase(sortField.optString("order", "asc")), query);
				if (column != null) {
					query.addSortColumn(column);
					sorted = true;
				}
			}
		} else if (input.getSortField() != null) {
			SortColumn column = getSortColumn(input.getSortField(), input.isAscending(), query);
			if (column != null) {
				query.addSortColumn(column);
				sorted = true;
			}
		}
		Field identifier = getIdentifier();
		query.addSortColumn(new SortColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), sorted || input.isAscending()));
	}

	/**
	 * The sort on a field's column; 4001 on list_info.sort_field for a field that has none.
	 */
	protected SortColumn getSortColumn(String fieldName, boolean asc, SelectQuery query) throws Exception {
		Field field = EntityFields.getFieldByName(entity, fieldName);
		if (field == null || field.isDummyColumn() || field.isCollection() || field.getEntity() != entity) {
			throw new SDPAPIException(4001, "list_info.sort_field");
		}
		return new SortColumn(getFunctionalColumn(field, null), asc);
	}

	/**
	 * The field's column, with a function applied when one is asked ("count").
	 */
	protected Column getFunctionalColumn(Field field, String fun) {
		Column column = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
		if ("count".equalsIgnoreCase(fun)) {
			return column.count();
		}
		return column;
	}

	/**
	 * The rows of the list's query as the API shows them (at most one more than the page).
	 */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		DataObject dobj = DataAccess.get(query);
		Field identifier = getIdentifier();
		Map<Long, Object[]> resultObj = new LinkedHashMap<>();
		if (dobj.containsTable(identifier.getTableName())) {
			Iterator<Row> rows = dobj.getRows(identifier.getTableName());
			while (rows.hasNext()) {
				Row row = rows.next();
				Long id = toLong(row.get(identifier.getColumnName()));
				resultObj.put(id, new Object[] { id });
			}
		}
		entity.getTransformer().initListRendering(apiRequest, resultObj);
		JSONArray list = new JSONArray();
		for (Long id : resultObj.keySet()) {
			list.put(keepRequiredFields(getListedEntity(id), listInfo));
		}
		return list;
	}

	/**
	 * A row of the list as a read of it shows it. A row that the read alone refuses (a handler's
	 * getEntityDO checks the entity, as GeneralTaskHandler refuses a task that is not general) is
	 * shown from its stored rows: the list's scope selected it.
	 */
	private EntityBeanObject getListedEntity(Long id) throws Exception {
		try {
			return get(id);
		} catch (SDPAPIException e) {
			return get(id, getStoredEntityDO(id));
		}
	}

	/**
	 * The number of entities the query selects.
	 */
	protected long getTotalCount(SelectQuery qry) throws SDPAPIException {
		try {
			DataObject dobj = DataAccess.get(qry);
			String table = getIdentifier().getTableName();
			return dobj.containsTable(table) ? dobj.size(table) : 0;
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Count of " + entity.getName() + " failed", e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * The number of distinct values of the column the query selects.
	 */
	public long getTotalCount(SelectQuery qry, Column column) throws SDPAPIException {
		try {
			SelectQuery count = (SelectQuery) qry.clone();
			for (Column selected : new ArrayList<>(count.getSelectColumns())) {
				count.removeSelectColumn(selected);
			}
			count.addSelectColumn(column.count());
			count.setRange(null);
			for (SortColumn sort : new ArrayList<>(count.getSortColumns())) {
				count.removeSortColumn(sort);
			}
			return com.calvodex.sdpod.v3api.utils.DButilities.getInstance().executeAndGetCountFromDB(count, 1);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Count of " + entity.getName() + " failed", e);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Criteria on the field's column. A Criteria value (on the referred entity) matches the
	 * referred entities it selects; on a collection field, the entities with a mapping row to a
	 * value (or, for a null value, with none).
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Field identifier = getIdentifier();
		Entity refEntity = field.getRefEntity();
		if (field.isCollection() && field.getTableName() != null && !field.getTableName().equals(identifier.getTableName())) {
			SelectQuery mapping = new SelectQueryImpl(Table.getTable(field.getTableName()));
			String referringColumn = getReferringColumnName(field);
			mapping.addSelectColumn(Column.getColumn(field.getTableName(), referringColumn));
			if (val == null) {
				return new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), new DerivedColumn(referringColumn, mapping),
						comparator == QueryConstants.EQUAL ? QueryConstants.NOT_IN : QueryConstants.IN);
			}
			Object value = val instanceof Criteria ? new DerivedColumn(refEntity.getIdentifierField().getColumnName(), refSubQuery(refEntity, (Criteria) val)) : val;
			int mappingComparator = val instanceof Criteria || val instanceof Object[] ? QueryConstants.IN
					: comparator == QueryConstants.NOT_EQUAL ? QueryConstants.EQUAL : comparator;
			mapping.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, mappingComparator));
			return new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), new DerivedColumn(referringColumn, mapping),
					comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN ? QueryConstants.NOT_IN : QueryConstants.IN);
		}
		Column column = Column.getColumn(field.getTableName(), field.getColumnName());
		if (val instanceof Criteria && refEntity != null) {
			return new Criteria(column, new DerivedColumn(refEntity.getIdentifierField().getColumnName(), refSubQuery(refEntity, (Criteria) val)), QueryConstants.IN);
		}
		Criteria criteria = new Criteria(column, val, comparator, false);
		return getAddtionalCriteria(criteria, field);
	}

	private SelectQuery refSubQuery(Entity refEntity, Criteria criteria) throws Exception {
		SelectQuery query = getSubQueryForRefEntity(refEntity);
		Field refIdentifier = refEntity.getIdentifierField();
		query.addSelectColumn(Column.getColumn(refIdentifier.getTableName(), refIdentifier.getColumnName()));
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * More criteria a field's condition needs; none by default.
	 */
	protected Criteria getAddtionalCriteria(Criteria criteria, Field field) {
		return criteria;
	}

	/**
	 * The first entity whose data meets the rule, or null when none does.
	 */
	public EntityBeanObject searchAndGet(Rule rule) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		Field identifier = getIdentifier();
		query.addSelectColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()));
		query.setCriteria(getCriteria(rule, query));
		applyEntityScope(query);
		DataObject dobj = DataAccess.get(query);
		if (dobj.containsTable(identifier.getTableName())) {
			Iterator<Row> rows = dobj.getRows(identifier.getTableName());
			if (rows.hasNext()) {
				return get(toLong(rows.next().get(identifier.getColumnName())));
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ allowed values

	/**
	 * The values the referring field may take: this entity's entities that meet the field's
	 * criteria and the list's search, each as the fields getFieldsForAllowedValues names.
	 */
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws Exception {
		AllowedValues allowedValues = new AllowedValues(referringField.getName(), listInfo);
		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, APIContext.getAPIRequest());
		Field identifier = getIdentifier();
		Criteria criteria = query.getCriteria();
		criteria = APIFrameworkUtil.mergeCriteria(criteria, getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB instanceof Long ? (Long) currentValueInDB : null, APIContext.getAPIRequest()));
		if (listInfo != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, getSearchCriteria(listInfo, query));
			handleSortField(listInfo, query);
			query.setRange(getRange(listInfo, true));
		}
		query.setCriteria(criteria);
		applyEntityScope(query);
		DataObject dobj = DataAccess.get(query);
		int count = 0;
		if (dobj.containsTable(identifier.getTableName())) {
			Iterator<Row> rows = dobj.getRows(identifier.getTableName());
			while (rows.hasNext()) {
				Row row = rows.next();
				if (listInfo != null && count == listInfo.getRowCount()) {
					listInfo.setHasMoreRows(true);
					break;
				}
				count++;
				EntityBeanObject bean = get(toLong(row.get(identifier.getColumnName())));
				HashMap<String, Object> value = new HashMap<>();
				for (String fieldName : getFieldsForAllowedValues()) {
					if (bean.has(fieldName)) {
						value.put(fieldName, bean.get(fieldName));
					}
				}
				allowedValues.add(value);
			}
		}
		appendAllowedValues(referringEntity, referringField, allowedValues, listInfo);
		return allowedValues;
	}

	/**
	 * The fields each allowed value shows: id and name.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[] { "id", "name" };
	}

	/**
	 * Adds values to the allowed values; none by default.
	 */
	protected void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValues, ListInfo listInfo) throws Exception {
	}

	/**
	 * The query of the allowed values, with only the identifier selected.
	 */
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		Field identifier = getIdentifier();
		query.addSelectColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()));
		return query;
	}

	/**
	 * The criteria the referring field sets on its values: the Criteria in its definition's
	 * "criteria", if any.
	 */
	public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
		Object criteria = referringField == null ? null : referringField.getDefinition().opt("criteria");
		return criteria instanceof Criteria ? (Criteria) criteria : null;
	}

	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValuesInDB, APIRequest apiRequest) throws Exception {
		return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData == null || thisEntityData.length() == 0 ? null : thisEntityData.optJSONObject(0), (Long) null, apiRequest);
	}

	/**
	 * One allowed value, by its id: the entity as the API shows it when the field allows it.
	 */
	protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception {
		Long id = checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, new JSONObject().put("id", referredEntityId), currentValue instanceof Long ? (Long) currentValue : null);
		apiRequest.er.setData(getPartialData(id));
		apiRequest.er.addMessages(new EntityMessages());
		return new APIResult(apiRequest.er);
	}

	/**
	 * The id of the entity a reference value names: its "id", else the entity whose fields equal
	 * the value's other keys (such as "name"); 4001 on the field when there is none, or when the
	 * field does not allow it.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject refEntityJSON, Long currentValueInDB) throws Exception {
		if (refEntityJSON == null || refEntityJSON == JSONObject.NULL) {
			return null;
		}
		Field identifier = getIdentifier();
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn(identifier.getTableName(), identifier.getColumnName()));
		Criteria criteria = null;
		Object id = refEntityJSON.opt(identifier.getName());
		if (id != null && id != JSONObject.NULL) {
			try {
				criteria = new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), Long.valueOf(id.toString()), QueryConstants.EQUAL);
			} catch (NumberFormatException e) {
				throw new SDPAPIException(4001, referringField.getName());
			}
		} else {
			for (String key : refEntityJSON.keySet()) {
				Field field = entity.getFieldByName(key);
				if (field == null || field.isDummyColumn() || field.isCollection()) {
					throw new SDPAPIException(4001, referringField.getName());
				}
				criteria = APIFrameworkUtil.mergeCriteria(criteria, getCriteriaForField(field, EntityCriteriaRuleConvertor.toQueryValue(field, refEntityJSON.get(key)), QueryConstants.EQUAL));
			}
		}
		if (criteria == null) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		Criteria allowed = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, refEntityJSON, currentValueInDB, APIContext.getAPIRequest());
		query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, allowed));
		applyEntityScope(query);
		DataObject dobj = DataAccess.get(query);
		if (!dobj.containsTable(identifier.getTableName())) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		return toLong(dobj.getFirstRow(identifier.getTableName()).get(identifier.getColumnName()));
	}

	/**
	 * The ids of the entities the values of a collection field name, in their order.
	 */
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < thisEntityJSONArray.length(); i++) {
			Object value = thisEntityJSONArray.get(i);
			JSONObject refJSON = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value.toString());
			ids.put(checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, refJSON, null));
		}
		return ids;
	}

	// ------------------------------------------------------------------ convenience operations

	/**
	 * The operations every entity has: allowed_values (of the field of the path's parent),
	 * metainfo (the entity's fields) and total_count. Any other operation is not served (4007).
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		DefaultOperations operation = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		if ((operation == DefaultOperations.MOVE_TO_TRASH || operation == DefaultOperations.RESTORE_FROM_TRASH) && isTrashable()) {
			if (operation == DefaultOperations.MOVE_TO_TRASH) {
				moveToTrash(apiRequest);
			} else {
				restoreFromTrash(apiRequest);
			}
			return apiRequest.result;
		}
		if (operation == null || apiRequest.operation != EntityOperation.GET) {
			throw new SDPAPIException(4007);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.GET);
		info.isGetList = true;
		apiRequest.authInfo = info;
		if (!isAuthorizedFor(info, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		switch (operation) {
		case ALLOWED_VALUES: {
			NavigationInfo navInfo = apiRequest.navigationInfo;
			if (navInfo == null) {
				throw new SDPAPIException(4007);
			}
			ListInfo listInfo = getListInfo(apiRequest);
			AllowedValues values = getAllowedValues(navInfo.getParentEntity(), navInfo.getRefField(), navInfo.getParentId(), apiRequest.inputData.getInputJSON(), null, listInfo);
			JSONArray list = values.getAllowedValuesAsJSON().getJSONArray(navInfo.getRefField().getName());
			ListResponse response = new ListResponse(entity.getPluralName(), list, listInfo, new EntityMessages(), list.length(), listInfo.hasMoreRows());
			apiRequest.er = response;
			return new APIResult(response);
		}
		case METAINFO:
			// {"metainfo": {...}}, as its callers read it
			er = new EntityOrRelationshipResponse("metainfo");
			er.setData(getMetaInfoFor(apiRequest));
			break;
		case LINKS: {
			apiRequest.er = er;
			Long eid = apiRequest.entityId;
			ListInfo listInfo = apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
			getLinks(eid, apiRequest, eid == null ? null : get(eid), eid == null, listInfo == null ? null : listInfo.getRequiredFields());
			break;
		}
		case TOTAL_COUNT: {
			ListInfo listInfo = getListInfo(apiRequest);
			SelectQuery query = getSelectQueryForList(listInfo, apiRequest, apiRequest.navigationInfo);
			query.setRange(null);
			// {"_total_count": {"<entities>": n}}, as its callers read it
			er = new EntityOrRelationshipResponse("_total_count");
			er.setData(new JSONObject().put(entity.getPluralName(), getTotalCount(query)));
			break;
		}
		default:
			throw new SDPAPIException(4007);
		}
		er.addMessages(new EntityMessages());
		apiRequest.er = er;
		return new APIResult(er);
	}

	/**
	 * The entity's fields as a client needs them: their name, type, display name and limits.
	 */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields()) {
			if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				continue;
			}
			fields.put(field.getName(), getFieldObject(field, false, null, apiRequest, apiRequest.inputData, apiRequest.navigationInfo));
		}
		Long eid = apiRequest.entityId;
		JSONArray nonEditable = getNonEditableFields(eid, eid == null ? null : get(eid), eid == null ? "add" : "edit");
		return new JSONObject().put("name", entity.getName()).put("display_name", entity.getDisplayValue()).put("fields", fields).put("non_editable_fields", nonEditable);
	}

	/**
	 * A field's metainfo: its name, type, display name, whether it is mandatory, read-only or a
	 * collection, the entity it refers to (lookup_entity) and its constraints; for a field that
	 * refers to an entity, the child fields includeChildFields keeps, and for a holder of
	 * additional fields, those fields.
	 */
	protected JSONObject getFieldObject(Field field, boolean isChildField, Field parentField, APIRequest apiRequest, InputData inputData, NavigationInfo navigationInfo) throws Exception {
		JSONObject meta = new JSONObject();
		meta.put("name", field.getName());
		meta.put("type", field.getType());
		meta.put("display_name", field.getDisplayValue());
		meta.put("mandatory", field.isMandatory());
		meta.put("read_only", field.isReadOnly());
		meta.put("collection", field.isCollection());
		meta.putOpt("entity", field.getRefEntityName());
		meta.putOpt("lookup_entity", field.getRefEntityName());
		if (field.getDefinition().has("constraints")) {
			meta.put("constraints", field.getConstraints());
		}
		JSONObject childFields = new JSONObject();
		Entity refEntity = field.getRefEntity();
		if (refEntity != null && refEntity != entity && !isChildField) {
			for (Field child : refEntity.getFields()) {
				if (includeChildFields(field, child, inputData)) {
					childFields.put(child.getName(), new JSONObject().put("name", child.getName()).put("type", child.getType()).put("display_name", child.getDisplayValue()));
				}
			}
		} else if (field.isUDFFieldHolder() && !isChildField) {
			ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
			Map<String, Field> dynamicFields = api == null ? null : api.getDynamicFields(field);
			if (dynamicFields != null) {
				for (Field dynamicField : dynamicFields.values()) {
					childFields.put(dynamicField.getName(), getFieldObject(dynamicField, true, field, apiRequest, inputData, navigationInfo));
				}
			}
		}
		if (childFields.length() > 0) {
			meta.put("fields", childFields);
		}
		return meta;
	}

	/**
	 * The fields a list is asked for (fields_required), as the handler needs them; as given by
	 * default.
	 */
	protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
		return fieldsRequired;
	}

	/**
	 * Whether the metainfo of a field that refers to an entity lists that entity's childfield:
	 * the fields shown where the entity is referred to (partial), unless internal.
	 */
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		return childfield.isPartialField() && !childfield.isInternal();
	}

	/**
	 * The fields of the entity eid (its bean eob, when read) that the operation oper ("add",
	 * "edit") may not change: the metainfo lists them and an edit that changes one is refused
	 * (4002). None by default.
	 */
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		return new JSONArray();
	}

	/**
	 * The links of the entity eid (of the list when forListView): each operation of the entity
	 * that the user may do on it, as name, href and method, also put in the response's links;
	 * with includeList, only the operations it names. addCustomLinks adds a handler's own.
	 */
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		JSONArray links = new JSONArray();
		String path = "/" + getPluralName(apiRequest.navigationInfo) + (eid == null ? "" : "/" + eid);
		for (Operation operation : entity.getOperationList()) {
			String name = operation.getName();
			boolean onList = "add".equals(name) || "get_list".equals(name);
			if (onList != forListView || (includeList != null && !includeList.contains(name))) {
				continue;
			}
			EntityOperation entityOperation = APIFrameworkUtil.getEntityOperationForAction(name, operation.getMethod());
			AuthInfo info = new AuthInfo(entity, entityOperation, true);
			info.parentInfo = apiRequest.navigationInfo;
			info.oldBean = eob;
			if (operation.isConvenienceOperation()) {
				info.operationName = name;
			}
			// The check is made as if the call were the link's operation.
			EntityOperation callOperation = apiRequest.operation;
			apiRequest.operation = entityOperation;
			boolean authorized;
			try {
				authorized = isAuthorizedFor(info, eob, apiRequest);
			} finally {
				apiRequest.operation = callOperation;
			}
			if (!authorized) {
				continue;
			}
			String href = operation.isConvenienceOperation() ? Operation.getPathForOpertion(path, name) : path;
			links.put(apiRequest.er.getLinkAsObject(name, href, operation.getMethod()));
		}
		addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
		return links;
	}

	/**
	 * A handler's own links, beside those of its operations. None by default.
	 */
	protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return !field.isInternal();
	}

	// ------------------------------------------------------------------ add

	/**
	 * Adds the entity of the input, or each entity of a bulk input. The answer holds each added
	 * entity as read back, and one set of messages per entity.
	 */
	@Override
	public void add(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = apiRequest.er;
		try {
			EntityBeanObject[] beans = apiRequest.inputData.getBeanObjectArrayInInput();
			boolean bulk = beans != null;
			if (!bulk) {
				EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
				if (bean == null) {
					throw new SDPAPIException(4001, entity.getName());
				}
				beans = new EntityBeanObject[] { bean };
			}
			fireBulkEvent(apiRequest, EventType.ADD, true);
			List<JSONObject> added = new ArrayList<>();
			for (EntityBeanObject bean : beans) {
				EntityMessages messages = new EntityMessages();
				boolean ownTxn = false;
				try {
					ownTxn = beginTxn(apiRequest);
					EntityBeanObject result = addEntity(apiRequest, bean);
					if (ownTxn) {
						apiRequest.commitTxn();
					}
					messages.setEntityID(result.getId());
					added.add(result);
				} catch (Exception e) {
					messages.addFailure(e);
					handleError(apiRequest, e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004));
					if (!(e instanceof SDPAPIException)) {
						LOGGER.log(Level.SEVERE, "Add of " + entity.getName() + " failed", e);
					}
				} finally {
					if (ownTxn) {
						apiRequest.endTxn();
					}
				}
				er.addMessages(messages);
			}
			fireBulkEvent(apiRequest, EventType.ADD, false);
			setResponseData(er, added, bulk);
		} catch (Exception e) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		apiRequest.result = new APIResult(er);
	}

	private void setResponseData(EntityOrRelationshipResponse er, List<JSONObject> data, boolean bulk) {
		if (bulk) {
			er.setData(data.toArray(new JSONObject[0]));
		} else if (!data.isEmpty()) {
			er.setData(data.get(0));
		}
	}

	/**
	 * Begins a transaction for one entity of the call, unless the request runs within its
	 * caller's; whether one was begun.
	 */
	protected boolean beginTxn(APIRequest apiRequest) throws Exception {
		if (!apiRequest.beginNewTxn) {
			return false;
		}
		apiRequest.beginTxn();
		return true;
	}

	/**
	 * Adds one entity: permission, default values, the validator, beforeDBEvent, the rows
	 * (convertToDO, with history), afterDBEvent; the entity as read back.
	 */
	protected EntityBeanObject addEntity(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.ADD);
		apiRequest.authInfo = info;
		// The check may read the entity being added as the current one.
		apiRequest.inputData.setCurrentBeanObject(bean);
		if (!isAuthorizedFor(info, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		fillDefaultValues(bean);
		apiRequest.inputData.setCurrentEntityID(null);
		DefaultEntityValidator validator = entity.getValidatorInstance();
		validator.validateAndPreProcess(null, bean);
		bean = apiRequest.inputData.getCurrentBeanObject();
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(null, bean);
		fireEvent(apiRequest, EventType.ADD, null, bean, diff, true);
		apiRequest.runPreDBOperations();
		writeReferredEntitiesBefore(bean, bean);
		DataObject dobj = convertToDO(apiRequest);
		Field identifier = getIdentifier();
		Row mainRow = dobj.getFirstRow(identifier.getTableName());
		List<FieldDiff> historyDiffValues = addHistoryForOperation(mainRow.get(identifier.getColumnName()), "add", null, dobj, null, apiRequest.navigationInfo, null, bean);
		DataAccess.add(dobj);
		Long id = toLong(mainRow.get(identifier.getColumnName()));
		handOnHistoryToParent(id, "add", dobj, null, apiRequest.navigationInfo, historyDiffValues);
		apiRequest.inputData.setCurrentEntityID(id);
		writeDynamicFields(bean, id);
		apiRequest.runPendingSubRequests(id);
		addNewSubEntities(apiRequest, bean);
		EntityBeanObject result = get(id);
		fireEvent(apiRequest, EventType.ADD, null, withDummyFields(result, bean), diff, false);
		populateSystemLog(result, EntityOperation.ADD, diff);
		return result;
	}

	/**
	 * Adds the new entities that a standalone collection of the added bean holds (objects without an
	 * id, such as a checklist's items), each as a call under the added entity, once its rows are written.
	 */
	protected void addNewSubEntities(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		for (Field field : entity.getFields()) {
			if (isStandaloneSubEntity(field) && bean.optJSONObject(field.getName()) != null) {
				writeSubEntity(apiRequest, field, bean.getJSONObject(field.getName()));
			}
		}
		for (Field field : entity.getFields()) {
			if (!bean.has(field.getName()) || !DefaultEntityValidator.holdsNewEntities(field, bean.get(field.getName()))) {
				continue;
			}
			for (Object item : bean.getJSONArray(field.getName())) {
				InputData input = new InputData(new JSONObject().put(field.getRefEntity().getName(), item), null, field.getRefEntity(), (Long) null, true);
				APIRequest.validateRequest(apiRequest.addSubRequest(field, input, true));
			}
		}
	}

	/**
	 * Writes, before the entity's own rows, each referred entity given in full through a field that adds it "before"
	 * (add_reference_entity, as a change status's notification template): added when the object has no id, else
	 * updated with the values given; the field then refers to it by its id.
	 */
	protected void writeReferredEntitiesBefore(EntityBeanObject bean, JSONObject given) throws Exception {
		for (Field field : entity.getFields()) {
			JSONObject value = "before".equals(field.getAddRefEntity()) && given.has(field.getName()) ? bean.optJSONObject(field.getName()) : null;
			if (value == null || value.has("id") && value.length() == 1) {
				continue;
			}
			String refName = field.getRefEntity().getName();
			JSONObject values = new JSONObject(value.toString());
			Object refId = values.remove("id");
			EntityOperation operation = refId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
			APIRequest written = SDPAPIUtil.invokeAPICall(refName, refId == null ? null : Long.valueOf(refId.toString()), operation, new JSONObject().put(refName, values), null, true, null);
			APIRequest.validateRequest(written);
			bean.put(field.getName(), new JSONObject().put("id", written.er.getResultJSON(operation).getJSONObject(refName).get("id")));
		}
	}

	/**
	 * Whether the field holds one sub-entity of its own (standalone, not a collection, with a column,
	 * as a support group's notify escalations): it is written by its entity's handler, as a call under
	 * this entity, not into this entity's rows, and read by this entity's handler.
	 */
	public static boolean isStandaloneSubEntity(Field field) {
		return field.isStandaloneCRUD() && !field.isCollection() && !field.isDummyColumn() && field.getRefEntity() != null;
	}

	/**
	 * Adds the sub-entity's object under the entity through the field, or, with its id, updates it.
	 */
	protected void writeSubEntity(APIRequest apiRequest, Field field, JSONObject value) throws Exception {
		JSONObject values = new JSONObject(value.toString());
		Object subId = values.remove("id");
		Long id = subId == null || subId == JSONObject.NULL ? null : Long.valueOf(subId.toString());
		InputData input = new InputData(new JSONObject().put(field.getRefEntity().getName(), values), null, field.getRefEntity(), id, true);
		APIRequest.validateRequest(apiRequest.addSubRequest(field, input, true));
	}

	/**
	 * Puts the default of each field with one that the input does not give; the defaults
	 * "$current_time" and "$logged_in_user" stand for the time of the add and the signed-in user.
	 */
	protected void fillDefaultValues(EntityBeanObject bean) {
		for (Field field : entity.getFields()) {
			if (field.hasDefaultValue() && !bean.has(field.getName())) {
				Object value = field.getDefaultValue();
				if ("$current_time".equals(value)) {
					value = new JSONObject().put("value", String.valueOf(System.currentTimeMillis()));
				} else if ("$logged_in_user".equals(value)) {
					value = String.valueOf(APIContext.getLoggedInUserId());
				}
				if (field.getRefEntity() != null && !(value instanceof JSONObject)) {
					value = new JSONObject().put(field.getRefEntity().getIdentifierField().getName(), value.toString());
				}
				bean.put(field.getName(), value);
			}
		}
	}

	/**
	 * The rows of the current bean: the main row (its identifier drawn when it is added), a row
	 * of each other table of the fields given, the mapping rows of collection fields, and the row
	 * that puts the entity under the path's parent.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		DataObject dobj = DataAccess.constructDataObject();
		Field identifier = getIdentifier();
		Row mainRow = new Row(identifier.getTableName());
		Map<String, Row> rows = new LinkedHashMap<>();
		rows.put(identifier.getTableName(), mainRow);
		Object id = mainRow.get(identifier.getColumnName());
		List<Row> mappingRows = new ArrayList<>();
		for (Field field : entity.getFields()) {
			JSONObject holder = field.getGroup() == null ? bean : bean.optJSONObject(field.getGroup());
			if (field == identifier || field.isDummyColumn() || field.isUDFFieldHolder() || holder == null || !holder.has(field.getName()) || isStandaloneSubEntity(field)) {
				continue;
			}
			Object value = holder.get(field.getName());
			if (field.isCollection()) {
				if (value instanceof JSONArray && !field.getTableName().equals(identifier.getTableName()) && !DefaultEntityValidator.holdsNewEntities(field, value)) {
					String referringColumn = getReferringColumnName(field);
					for (Object item : (JSONArray) value) {
						if (isOwnedCollection(field) && item instanceof JSONObject) {
							mappingRows.add(toOwnedRow(field, referringColumn, id, (JSONObject) item));
							continue;
						}
						Row mapping = new Row(field.getTableName());
						mapping.set(referringColumn, id);
						mapping.set(field.getColumnName(), toDBValue(field, item));
						mappingRows.add(mapping);
					}
				}
				continue;
			}
			Row row = rows.get(field.getTableName());
			if (row == null) {
				row = new Row(field.getTableName());
				rows.put(field.getTableName(), row);
				String link = getLinkTable(field.getTableName());
				if (link == null) {
					row.set(getReferringColumnName(field), id);
				} else if (!rows.containsKey(link)) {
					rows.put(link, newLinkRow(link, row, id));
				}
			}
			if (value instanceof JSONObject && !((JSONObject) value).has("id") && isOwnedCollection(field)) {
				// A new sub-entity of its own row (an action's notification): its fields written under the entity's id.
				Row owned = toOwnedRow(field, getReferringColumnName(field), id, (JSONObject) value);
				for (String column : owned.getColumns()) {
					if (!column.equals(field.getColumnName())) {
						row.set(column, owned.get(column));
					}
				}
				continue;
			}
			row.set(field.getColumnName(), toDBValue(field, value));
		}
		for (Row row : rows.values()) {
			dobj.addRow(row);
		}
		for (Row row : mappingRows) {
			dobj.addRow(row);
		}
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo != null && navInfo.getRefField() != null && navInfo.getParentId() != null && apiRequest.operation == EntityOperation.ADD
				&& !isLinkToParentUnstored(navInfo.getRefField())) {
			Field refField = navInfo.getRefField();
			String parentColumn = getParentHandler(navInfo).getReferringColumnName(refField);
			if (refField.getTableName().equals(identifier.getTableName())) {
				mainRow.set(parentColumn, navInfo.getParentId());
			} else if (rows.containsKey(refField.getTableName())) {
				rows.get(refField.getTableName()).set(parentColumn, navInfo.getParentId());
			} else {
				Row mapping = new Row(refField.getTableName());
				mapping.set(parentColumn, navInfo.getParentId());
				mapping.set(refField.getColumnName(), id);
				dobj.addRow(mapping);
			}
		}
		return dobj;
	}

	/**
	 * Whether a collection field holds its sub-entity's own rows (its column is the referred
	 * entity's identifier, in that entity's table, as a checklist item's constraints): each object
	 * given is written as a row of its own under the entity's id, not looked up.
	 */
	public static boolean isOwnedCollection(Field field) {
		Entity refEntity = field.getRefEntity();
		Field refIdentifier = refEntity == null || field.isStandaloneCRUD() ? null : refEntity.getIdentifierField();
		return refIdentifier != null && field.getTableName() != null && field.getTableName().equals(refIdentifier.getTableName())
				&& field.getColumnName().equals(refIdentifier.getColumnName());
	}

	/**
	 * The row of an owned sub-entity's object: its fields of the field's table (a new identifier).
	 */
	private Row toOwnedRow(Field field, String referringColumn, Object id, JSONObject item) throws Exception {
		Row row = new Row(field.getTableName());
		row.set(referringColumn, id);
		for (Field subField : field.getRefEntity().getFields()) {
			if (field.getTableName().equals(subField.getTableName()) && !field.getColumnName().equals(subField.getColumnName()) && item.has(subField.getName())) {
				row.set(subField.getColumnName(), toDBValue(subField, item.get(subField.getName())));
			}
		}
		return row;
	}

	/**
	 * Writes the additional fields given under the bean's holders: into the entity's row of each
	 * of their tables, added when there is none.
	 */
	protected void writeDynamicFields(EntityBeanObject bean, Long id) throws Exception {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		if (api == null) {
			return;
		}
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			JSONObject values = bean.optJSONObject(holder.getName());
			if (values == null || values.isEmpty()) {
				continue;
			}
			api.transformInputUDFPickListValue(holder, values);
			Map<String, Field> dynamicFields = api.getDynamicFields(holder);
			Map<String, DataObject> tables = new LinkedHashMap<>();
			for (String key : values.keySet()) {
				Field field = dynamicFields == null ? null : dynamicFields.get(key);
				if (field == null) {
					throw new SDPAPIException(4001, holder.getName() + "." + key);
				}
				String table = field.getTableName();
				DataObject tableDO = tables.get(table);
				if (tableDO == null) {
					String referringColumn = getReferringColumnName(field);
					tableDO = DataAccess.get(table, new Criteria(Column.getColumn(table, referringColumn), id, QueryConstants.EQUAL));
					if (!tableDO.containsTable(table)) {
						Row row = new Row(table);
						row.set(referringColumn, id);
						tableDO.addRow(row);
					}
					tables.put(table, tableDO);
				}
				Row row = tableDO.getFirstRow(table);
				row.set(field.getColumnName(), toDBValue(field, values.get(key)));
				tableDO.updateRow(row);
			}
			for (DataObject tableDO : tables.values()) {
				DataAccess.update(tableDO);
			}
		}
	}

	/**
	 * The value as its column holds it: a referred entity's id, a date's milliseconds, a
	 * boolean, a number; an encrypted field's value encrypted; JSON null as null; an object given
	 * to a text field (a module's colours) as its JSON text.
	 */
	protected Object toDBValue(Field field, Object value) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject && field.getFieldType() == FieldType.STRING && !((JSONObject) value).has("id") && !((JSONObject) value).has("value")) {
			return value.toString();
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			value = object.has("id") ? object.opt("id") : object.opt("value");
			if (value == null || value == JSONObject.NULL) {
				return null;
			}
		}
		String text = value.toString();
		switch (field.getFieldType()) {
		case REFERED_FIELD:
		case LONG:
		case DATE:
		case DATETIME:
		case TIMEDIFF:
		case SEQUENCE_NUMBER:
			return text.isEmpty() ? null : Long.valueOf(text);
		case INT:
			return text.isEmpty() ? null : Integer.valueOf(text);
		case DOUBLE:
			return text.isEmpty() ? null : Double.valueOf(text);
		case BOOLEAN:
			return Boolean.valueOf(text);
		default:
			if (field.isEncrypted()) {
				return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(text, field);
			}
			return value instanceof JSONArray ? value.toString() : text;
		}
	}

	// ------------------------------------------------------------------ update

	/**
	 * Updates the entity of the path, or each of the ids of a bulk call, with the input's values.
	 */
	@Override
	public void edit(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = apiRequest.er;
		try {
			EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
			// A bulk input may give each id its own values: the array's beans, in the order of the ids.
			EntityBeanObject[] inputs = input == null ? apiRequest.inputData.getBeanObjectArrayInInput() : null;
			if (input == null && inputs == null) {
				throw new SDPAPIException(4001, entity.getName());
			}
			Long[] ids = getInputIds(apiRequest);
			boolean bulk = apiRequest.isBulkOperation();
			fireBulkEvent(apiRequest, EventType.UPDATE, true);
			List<JSONObject> updated = new ArrayList<>();
			for (int i = 0; i < ids.length; i++) {
				Long id = ids[i];
				EntityMessages messages = new EntityMessages(bulk ? id : null);
				boolean ownTxn = false;
				try {
					ownTxn = beginTxn(apiRequest);
					EntityBeanObject inputCopy = (EntityBeanObject) (input != null ? input : inputs[i]).clone();
					updated.add(updateEntity(apiRequest, id, inputCopy));
					if (ownTxn) {
						apiRequest.commitTxn();
					}
				} catch (Exception e) {
					messages.addFailure(e);
					handleError(apiRequest, e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004));
					if (!(e instanceof SDPAPIException)) {
						LOGGER.log(Level.SEVERE, "Update of " + entity.getName() + " " + id + " failed", e);
					}
				} finally {
					if (ownTxn) {
						apiRequest.endTxn();
					}
				}
				er.addMessages(messages);
			}
			fireBulkEvent(apiRequest, EventType.UPDATE, false);
			setResponseData(er, updated, bulk);
		} catch (Exception e) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		apiRequest.result = new APIResult(er);
	}

	/**
	 * Called when a record of an add, edit or delete fails, after its failure is recorded: a handler
	 * undoes here what it did for that record outside the transaction.
	 */
	protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
	}

	/**
	 * The ids the call is on: the path's id, else the "ids" of a bulk call; 4007 when neither. An
	 * empty list that the program hands on itself (TaskListener's dependent tasks to start) stays empty.
	 */
	protected Long[] getInputIds(APIRequest apiRequest) throws SDPAPIException {
		if (apiRequest.entityId != null) {
			return new Long[] { apiRequest.entityId };
		}
		Long[] ids = apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
		JSONArray records = apiRequest.inputData == null ? null : apiRequest.inputData.getInputArray();
		if ((ids == null || ids.length == 0) && records != null && records.length() > 0) {
			// A bulk call given the records themselves (their ids) rather than the ids.
			ids = new Long[records.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = records.getJSONObject(i).getLong("id");
			}
		}
		if (ids == null) {
			throw new SDPAPIException(4007);
		}
		return ids;
	}

	/**
	 * Updates one entity: the stored entity merged with the input is validated, told to the
	 * listeners, written (updateDOForEdit, with history) and read back.
	 */
	protected EntityBeanObject updateEntity(APIRequest apiRequest, Long id, EntityBeanObject input) throws Exception {
		EntityBeanObject oldBean = get(id);
		oldBean.markreadonly(true);
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.UPDATE);
		info.oldBean = oldBean;
		apiRequest.authInfo = info;
		// The check sees what the input changes (with the entity's id); the stored entity is the
		// AuthInfo's oldBean.
		input.setId(id);
		// The check may read the entity as it will be (the stored one merged with the input) as the current one.
		EntityBeanObject newBean = (EntityBeanObject) oldBean.clone();
		newBean.merge(input);
		newBean.setTrackedJSONKeys(input.getTrackedJSONKeys());
		apiRequest.inputData.setCurrentBeanObject(newBean);
		if (!isAuthorizedFor(info, input, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		apiRequest.inputData.setCurrentEntityID(id);
		DefaultEntityValidator validator = entity.getValidatorInstance();
		validator.validateAndPreProcess(oldBean, newBean);
		newBean = apiRequest.inputData.getCurrentBeanObject();
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		JSONArray nonEditable = skipFieldDiffValidationForUpdate(oldBean, newBean) ? new JSONArray() : getNonEditableFields(id, oldBean, "edit");
		for (int i = 0; i < nonEditable.length(); i++) {
			if (diff.containsKey(nonEditable.getString(i))) {
				throw new SDPAPIException(4002, nonEditable.getString(i));
			}
		}
		fireEvent(apiRequest, EventType.UPDATE, oldBean, newBean, diff, true);
		apiRequest.runPreDBOperations();
		writeReferredEntitiesBefore(newBean, input);
		DataObject olddo = getEntityDO(id);
		checkWriteProtection(olddo, EntityOperation.UPDATE);
		DataObject dobj = (DataObject) olddo.clone();
		updateDOForEdit(apiRequest, dobj);
		List<FieldDiff> historyDiffValues = addHistoryForOperation(id, "edit", null, dobj, olddo, apiRequest.navigationInfo, oldBean, newBean);
		DataAccess.update(dobj);
		handOnHistoryToParent(id, "edit", dobj, olddo, apiRequest.navigationInfo, historyDiffValues);
		writeDynamicFields(newBean, id);
		EntityBeanObject result = get(id);
		fireEvent(apiRequest, EventType.UPDATE, oldBean, withDummyFields(result, newBean), diff, false);
		populateSystemLog(result, EntityOperation.UPDATE, diff);
		return result;
	}

	/**
	 * Puts the changed values of the current bean into the stored rows: a row of a table the
	 * entity had none of is added; a collection field's mapping rows are replaced.
	 */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject oldBean = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		Field identifier = getIdentifier();
		Long id = apiRequest.inputData.getCurrentEntityID();
		for (Field field : entity.getFields()) {
			// A sub-entity changed (its id the stored one's, so it makes no diff) is written by its own handler.
			if (isStandaloneSubEntity(field) && newBean.optJSONObject(field.getName()) != null
					&& (oldBean == null || !newBean.getJSONObject(field.getName()).similar(oldBean.opt(field.getName())))) {
				writeSubEntity(apiRequest, field, newBean.getJSONObject(field.getName()));
			}
			// A field of a group (a task's estimated_effort) is written from the group's object when that changed.
			JSONObject group = field.getGroup() == null || field.isCollection() || field.isDummyColumn() || !diff.containsKey(field.getGroup()) ? null : newBean.optJSONObject(field.getGroup());
			if (group != null && group.has(field.getName()) && dobj.containsTable(field.getTableName())) {
				Row row = dobj.getFirstRow(field.getTableName());
				row.set(field.getColumnName(), toDBValue(field, group.get(field.getName())));
				dobj.updateRow(row);
			}
		}
		for (Map.Entry<String, FieldDiff> change : diff.entrySet()) {
			Field field = entity.getFieldByName(change.getKey());
			if (field == null || field == identifier || field.isDummyColumn() || field.isUDFFieldHolder() || isStandaloneSubEntity(field)) {
				continue;
			}
			Object value = change.getValue().getNewValue();
			if (field.isCollection()) {
				if (field.getTableName().equals(identifier.getTableName())) {
					continue;
				}
				String referringColumn = getReferringColumnName(field);
				// The rows of this field: a table may hold another field's values too (users and roles to notify).
				Criteria mine = new Criteria(Column.getColumn(field.getTableName(), referringColumn), id, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, QueryConstants.NOT_EQUAL));
				if (dobj.containsTable(field.getTableName())) {
					dobj.deleteRows(field.getTableName(), mine);
				}
				if (value instanceof JSONArray) {
					for (Object item : (JSONArray) value) {
						if (isOwnedCollection(field) && item instanceof JSONObject) {
							dobj.addRow(toOwnedRow(field, referringColumn, id, (JSONObject) item));
							continue;
						}
						Row mapping = new Row(field.getTableName());
						mapping.set(referringColumn, id);
						mapping.set(field.getColumnName(), toDBValue(field, item));
						dobj.addRow(mapping);
					}
				}
				continue;
			}
			if (dobj.containsTable(field.getTableName())) {
				Row row = dobj.getFirstRow(field.getTableName());
				row.set(field.getColumnName(), toDBValue(field, value));
				dobj.updateRow(row);
			} else {
				Row row = new Row(field.getTableName());
				String link = getLinkTable(field.getTableName());
				if (link == null) {
					row.set(getReferringColumnName(field), id);
				}
				row.set(field.getColumnName(), toDBValue(field, value));
				dobj.addRow(row);
				if (link != null && !dobj.containsTable(link)) {
					dobj.addRow(newLinkRow(link, row, id));
				}
			}
		}
	}

	// ------------------------------------------------------------------ delete

	/**
	 * Deletes the entity of the path, or each of the ids of a bulk call.
	 */
	@Override
	public APIResult delete(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = apiRequest.er;
		try {
			Long[] ids = getInputIds(apiRequest);
			boolean bulk = apiRequest.isBulkOperation();
			fireBulkEvent(apiRequest, EventType.DELETE, true);
			for (Long id : ids) {
				EntityMessages messages = new EntityMessages(bulk ? id : null);
				boolean ownTxn = false;
				try {
					ownTxn = beginTxn(apiRequest);
					deleteEntity(apiRequest, id);
					if (ownTxn) {
						apiRequest.commitTxn();
					}
				} catch (Exception e) {
					messages.addFailure(e);
					handleError(apiRequest, e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(4004));
					if (!(e instanceof SDPAPIException)) {
						LOGGER.log(Level.SEVERE, "Delete of " + entity.getName() + " " + id + " failed", e);
					}
				} finally {
					if (ownTxn) {
						apiRequest.endTxn();
					}
				}
				er.addMessages(messages);
			}
			fireBulkEvent(apiRequest, EventType.DELETE, false);
		} catch (Exception e) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		return new APIResult(er);
	}

	protected void deleteEntity(APIRequest apiRequest, Long id) throws Exception {
		EntityBeanObject oldBean = get(id);
		oldBean.markreadonly(true);
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.DELETE);
		info.oldBean = oldBean;
		apiRequest.authInfo = info;
		if (!isAuthorizedFor(info, oldBean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		apiRequest.inputData.setCurrentEntityID(id);
		EntityEvent before = fireEvent(apiRequest, EventType.DELETE, oldBean, null, null, true);
		apiRequest.runPreDBOperations();
		DataObject entityDO = getEntityDO(id);
		checkWriteProtection(entityDO, EntityOperation.DELETE);
		if (entity.getFieldByName("deleted") != null) {
			markAsDeleted(entity, new Long[] { id }, Collections.singletonList(apiRequest));
		}
		handleDelete(entityDO, apiRequest, oldBean);
		EntityEvent after = new EntityEvent(apiRequest, EventType.DELETE, entity, oldBean, null, before.differingValues);
		after.deleteSuccess = true;
		for (EntityListener listener : entity.getListeners()) {
			listener.afterDBEvent(after);
		}
		populateSystemLog(oldBean, EntityOperation.DELETE, null);
	}

	/**
	 * The handler's permission check, unless the call skips authorization (an internal call such as a
	 * mail fetched into a request) and asks for no role check.
	 */
	private boolean isAuthorizedFor(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return !apiRequest.requestPolicy.isRoleCheckNeeded() || isAuthorized(info, null, eob, apiRequest);
	}

	/**
	 * Refuses (4002) to edit or delete a record that the entity's write_protect_criteria protect
	 * from the operation ("put" for an edit, "delete"): a criterion {field, operator, value} of the
	 * operation that the record's row meets ("!=" not equal, else equal).
	 */
	protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception {
		JSONArray criteria = entity.getWriteProjectCriteriaAsJSONArray();
		String operationName = operation == EntityOperation.DELETE ? "delete" : "put";
		Row row = doToEdit.getRow(getIdentifier().getTableName());
		for (int i = 0; criteria != null && row != null && i < criteria.length(); i++) {
			JSONObject criterion = criteria.optJSONObject(i);
			if (criterion == null || !criterion.has("field") || !operationName.equals(criterion.optString("operation"))) {
				continue;
			}
			Field field = EntityFields.getFieldByName(entity, criterion.getString("field"));
			Object value = criterion.isNull("value") ? null : FieldTypes.valueOf(field, criterion.get("value"));
			Object stored = row.get(field.getColumnName());
			boolean equal = value == null ? stored == null : value.equals(stored);
			if ("!=".equals(criterion.optString("operator")) != equal) {
				throw new SDPAPIException(4002);
			}
		}
	}

	/**
	 * Deletes the entity's rows: the mapping rows of its collection fields and the rows of its
	 * other tables, then its main row.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Field identifier = getIdentifier();
		Long id = entityJSON.getId();
		List<String> done = new ArrayList<>();
		for (Field field : entity.getFields()) {
			String table = field.getTableName();
			if (table == null || field.isDummyColumn() || table.equals(identifier.getTableName()) || done.contains(table) || field.isUDFFieldHolder()) {
				continue;
			}
			if (field.isStandaloneCRUD()) {
				continue;
			}
			done.add(table);
			String referringColumn = getReferringColumnName(field);
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
			if (definition != null && (definition.getColumnDefinitionByName(referringColumn) == null
					|| !MetaDataUtil.getForeignKeysOf(identifier.getTableName(), table).isEmpty())) {
				// A table the entity reaches by a key of its own (a template's mediator row, and the
				// recipients under it): the rows of it that the entity's data holds.
				Iterator<Row> rows = entityDO.containsTable(table) ? entityDO.getRows(table) : java.util.Collections.<Row>emptyIterator();
				while (rows.hasNext()) {
					DataAccess.delete(rows.next());
				}
				continue;
			}
			DataAccess.delete(new Criteria(Column.getColumn(table, referringColumn), id, QueryConstants.EQUAL));
		}
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo != null && navInfo.getRefField() != null && !navInfo.getRefField().getTableName().equals(identifier.getTableName())) {
			Field refField = navInfo.getRefField();
			DataAccess.delete(new Criteria(Column.getColumn(refField.getTableName(), refField.getColumnName()), id, QueryConstants.EQUAL));
		}
		DataAccess.delete(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), id, QueryConstants.EQUAL));
	}

	/**
	 * The first step of the delete of an entity that has a "deleted" field: the field is set, and a
	 * handler adds what the delete calls for (the records that referred to it). handleDelete follows,
	 * which keeps the rows of a record still in use (DefaultEntityHandler.handleDelete).
	 */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		Field deleted = entity.getFieldByName("deleted");
		try {
			Field identifier = entity.getIdentifierField();
			String idColumn = deleted.getTableName().equals(identifier.getTableName()) ? identifier.getColumnName() : getReferringColumnName(deleted);
			UpdateQueryImpl query = new UpdateQueryImpl(deleted.getTableName());
			query.setCriteria(new Criteria(Column.getColumn(deleted.getTableName(), idColumn), ids, QueryConstants.IN));
			query.setUpdateColumn(deleted.getColumnName(), Boolean.TRUE);
			DataAccess.update(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Marking " + entity.getName() + " " + Arrays.toString(ids) + " deleted failed", e);
			throw new SDPAPIException(4004);
		}
	}

	// ------------------------------------------------------------------ listeners and history

	/**
	 * The bean read back after a write, for the listeners after it: a copy with the values of the
	 * input's dummy fields, which are kept nowhere (a request's zia_properties).
	 */
	private EntityBeanObject withDummyFields(EntityBeanObject result, EntityBeanObject input) {
		EntityBeanObject event = null;
		for (Field field : entity.getFields()) {
			if (field.isDummyColumn() && field.getTableName() == null && input.has(field.getName()) && !result.has(field.getName())) {
				event = event == null ? (EntityBeanObject) result.clone() : event;
				event.put(field.getName(), input.get(field.getName()));
			}
		}
		return event == null ? result : event;
	}

	/**
	 * Tells each listener of the entity, before or after the write; the event, whose new bean a
	 * listener may have replaced before the write.
	 */
	protected EntityEvent fireEvent(APIRequest apiRequest, EventType type, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> diff,
			boolean before) throws Exception {
		EntityEvent event = new EntityEvent(apiRequest, type, entity, oldBean, newBean, diff);
		for (EntityListener listener : entity.getListeners()) {
			if (before) {
				listener.beforeDBEvent(event);
			} else {
				listener.afterDBEvent(event);
			}
		}
		if (before && newBean != null && event.new_beanobj != null && event.new_beanobj != newBean) {
			apiRequest.inputData.setCurrentBeanObject(event.new_beanobj);
		}
		return event;
	}

	/**
	 * Tells the listeners whose bulkInitiationEvent (or bulkCompletionEvent) is marked for the
	 * event type.
	 */
	protected void fireBulkEvent(APIRequest apiRequest, EventType type, boolean initiation) throws Exception {
		String methodName = initiation ? "bulkInitiationEvent" : "bulkCompletionEvent";
		for (EntityListener listener : entity.getListeners()) {
			Method method = listener.getClass().getMethod(methodName, EntityEvent.class);
			boolean marked = Arrays.stream(method.getAnnotationsByType(ListenerEvent.class)).anyMatch(mark -> mark.eventType() == type);
			if (marked) {
				EntityEvent event = new EntityEvent(apiRequest, type, entity, null, null, null);
				if (initiation) {
					listener.bulkInitiationEvent(event);
				} else {
					listener.bulkCompletionEvent(event);
				}
			}
		}
	}

	/**
	 * Adds the history rows of the operation to newdo; none by default. The changes found, or
	 * null.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return null;
	}

	/**
	 * Hands the changes that addHistoryForOperation found on to the parent's history; nothing by
	 * default.
	 */
	protected void handOnHistoryToParent(Object id, String operation, DataObject newdo, DataObject olddo, NavigationInfo info, List<FieldDiff> historyDiffValues) throws Exception {
	}

	/**
	 * Adds the history rows of a sub-entity's change to the parent's history; none by default.
	 */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
			Map<String, Long> entityIDMap) throws Exception {
	}

	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operation, String desc, List<FieldDiff> differingValues, DataObject newdo,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
	}

	/**
	 * The history entry of a sub-entity's operation, as a bean of the parent's history field's
	 * entity (entities that name a history_field); none by default.
	 */
	public EntityBeanObject getHistoryBeanForChildOperation(Field historyField, String operation, Long userId, String desc, DataObject oldParentDO, DataObject newParentDO,
			DataObject childDO, EntityBeanObject childObj, Map<String, Long> entityIDMap, List<FieldDiff> differingValues, NavigationInfo info) throws Exception {
		return null;
	}

	/**
	 * Adds a history entry (the bean of inputData) under the parent that navInfo names.
	 */
	protected void handleHistoryRequest(InputData inputData, NavigationInfo navInfo, String operation) throws Exception {
		SDPAPIUtil.invokeAPICall(inputData.getEntity().getName(), (Long) null, EntityOperation.ADD, inputData.getInputJSON(), navInfo, Boolean.TRUE, null);
	}

	/**
	 * More allowed values of the entity, added to the response; none by default.
	 */
	protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
	}

	/**
	 * Writes the operation to the system log when the entity keeps one; nothing by default.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
	}

	/**
	 * What the system log says of the operation: module, sub_module, message and cause.
	 */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> info = new HashMap<>();
		info.put("module", entity.getDisplayValue());
		info.put("sub_module", entity.getName());
		info.put("message", entity.getDisplayValue() + " " + operation.name().toLowerCase() + (resultJSON == null ? "" : " " + resultJSON.getId()));
		info.put("cause", "");
		return info;
	}

	/**
	 * The column of the history table that holds the entity's id.
	 */
	protected String getHistoryFKColumnName() {
		return entity.getHistoryFKCol();
	}

	/**
	 * Whether a delete is written to the entity's history; not by default.
	 */
	protected boolean isHistoryToBeCapturedForDelete() {
		return false;
	}

	/**
	 * Puts the value of the field of that name, transformed, into a partial object.
	 */
	protected void putInPartialObject(JSONObject obj, String colName, Object value) throws Exception {
		Field field = entity.getFieldByName(colName);
		if (field == null) {
			obj.put(colName, value == null ? JSONObject.NULL : value);
		} else {
			obj.put(colName, entity.getTransformer().getTransformedValue(field, value, null));
			putCriteriaAsArray(obj, field);
		}
	}

	/**
	 * A field holding criteria ("criteria": true) is given in a partial object as their array, as the entity's
	 * transformer shows it.
	 */
	private static void putCriteriaAsArray(JSONObject obj, Field field) {
		Object value = obj.opt(field.getName());
		if (field.getDefinition().optBoolean("criteria") && value instanceof String && ((String) value).trim().startsWith("[")) {
			obj.put(field.getName(), new JSONArray((String) value));
		}
	}

	/**
	 * Changes the query a history list is read by; nothing by default.
	 */
	protected void modifyHistoryQuery(SelectQuery query) throws Exception {
	}

	/**
	 * The history rows of the data object as the API shows them: each with its id, operation,
	 * time, user and the changes of its diff rows (field, previous and current value).
	 */
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		JSONArray list = new JSONArray();
		if (dob == null || !dob.containsTable(historyTable)) {
			return list;
		}
		String idColumn = historyColumns.getOrDefault("id", "HISTORYID");
		Iterator<Row> rows = dob.getRows(historyTable);
		while (rows.hasNext()) {
			Row row = rows.next();
			Object historyId = row.get(idColumn);
			String operation = String.valueOf(row.get(historyColumns.getOrDefault("operation", "OPERATION")));
			JSONObject history = new JSONObject();
			history.put("id", String.valueOf(historyId));
			history.put("operation", operation);
			Object time = row.get(historyColumns.getOrDefault("time", "OPERATIONTIME"));
			history.put("time", new JSONObject().put("value", String.valueOf(time)));
			Object userId = row.get(historyColumns.getOrDefault("by", "OPERATIONOWNERID"));
			if (userId != null) {
				history.put("by", getUserObject(dob, toLong(userId)));
			}
			if (row.getColumns().contains("DESCRIPTION") && row.get("DESCRIPTION") != null) {
				history.put("description", row.get("DESCRIPTION"));
			}
			JSONArray diff = new JSONArray();
			if (historyDiffDO != null && hisdiff != null && historyDiffDO.containsTable(hisdiff)) {
				Iterator<Row> diffRows = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, idColumn), historyId, QueryConstants.EQUAL));
				while (diffRows.hasNext()) {
					Row diffRow = diffRows.next();
					Object transformed = transformHistoryDiffRow(diffRow, operation, String.valueOf(diffRow.get("COLUMNNAME")), diffRow.get("PREV_VALUE"), diffRow.get("CURRENT_VALUE"), false);
					if (transformed != null) {
						diff.put(transformed);
					}
				}
			}
			history.put("diff", diff);
			list.put(transformHistoryJson(history, row));
		}
		return list;
	}

	/**
	 * A history diff row as the API shows it.
	 */
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String op, String uiColumn, Object prevVal, Object currVal, boolean isDBColEncrypted) throws Exception {
		return transformHistoryDiffRow(op, uiColumn, prevVal, currVal, isDBColEncrypted);
	}

	protected Object transformHistoryDiffRow(String op, String uiColumn, Object prevVal, Object currVal, boolean isDBColEncrypted) throws Exception {
		return getJSONForDiffRow(uiColumn, currVal, prevVal);
	}

	/**
	 * Changes a history entry as the API shows it; as it is by default.
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		return historyJson;
	}

	/**
	 * The time a history row is written at.
	 */
	protected Long getOperTimeForHistory() {
		return System.currentTimeMillis();
	}

	/**
	 * A history diff row as the API shows it.
	 */
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		JSONObject diffRow = new JSONObject();
		diffRow.put("field", fieldOrColName);
		diffRow.put("current_value", curVal == null ? JSONObject.NULL : curVal);
		diffRow.put("previous_value", prevVal == null ? JSONObject.NULL : prevVal);
		return diffRow;
	}

	/**
	 * The user's partial object for a history row.
	 */
	protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
		return new JSONObject().put("id", userId == null ? JSONObject.NULL : userId.toString());
	}

	/**
	 * The navigation info the read of a sub-entity uses; as given by default.
	 */
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		return info;
	}

	/**
	 * The name the entity's list stands under for the path it is read by.
	 */
	protected String getPluralName(NavigationInfo navigationInfo) {
		return com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getPluralName(navigationInfo, entity, null);
	}

	// ------------------------------------------------------------------ trash

	/**
	 * Moves the request's entities (its ids) to the trash: move_to_trash of an entity that keeps
	 * what it deletes (isTrashable). Each entity's bean and rows go to handleTrash; its messages
	 * answer each id.
	 */
	protected void moveToTrash(APIRequest apiRequest) {
		handleTrashOperation(apiRequest, true);
	}

	/** Brings the request's entities back from the trash: restore_from_trash. */
	protected void restoreFromTrash(APIRequest apiRequest) {
		handleTrashOperation(apiRequest, false);
	}

	private void handleTrashOperation(APIRequest apiRequest, boolean moveToTrash) {
		try {
			Map<Long, org.apache.commons.lang3.tuple.Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
			Map<Long, EntityMessages> messages = new LinkedHashMap<>();
			for (Long id : getInputIds(apiRequest)) {
				entityData.put(id, org.apache.commons.lang3.tuple.Pair.of(get(id), getEntityDO(id)));
				messages.put(id, new EntityMessages());
			}
			handleTrash(entityData, messages, apiRequest, moveToTrash);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), messages.size() > 1);
			er.addMessages(new ArrayList<EntityMessages>(messages.values()));
			apiRequest.er = er;
			apiRequest.result = new APIResult(er);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Moves the entities to the trash or back; an entity that keeps what it deletes does it its
	 * own way, then hands on here, where each entity's answer names its id.
	 */
	protected void handleTrash(Map<Long, org.apache.commons.lang3.tuple.Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		for (Map.Entry<Long, EntityMessages> entry : entitymesages.entrySet()) {
			entry.getValue().setEntityID(entry.getKey());
		}
	}

	/**
	 * Whether an update's changes are let through without the check of the fields that may not
	 * be edited; not by default.
	 */
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
		return false;
	}

	/** Whether the entity of the id is in the trash (its bean, as isTrashedInstance tells). */
	protected boolean isTrashedInstance(Long id) throws Exception {
		return isTrashedInstance(get(id));
	}

	/** Whether the entity is in the trash; an entity that keeps what it deletes tells. */
	protected boolean isTrashedInstance(EntityBeanObject ebo) {
		return false;
	}

	/**
	 * Whether a delete only marks the entity as deleted; not by default.
	 */
	protected boolean isTrashable() {
		return false;
	}

	protected String getTrashFilterName() {
		return null;
	}

	/**
	 * The criteria of the entities in the trash (excludeTrashCriteria false) or of those out of it (true);
	 * none by default.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		return null;
	}

	/**
	 * The entity's field that names it: "name", else "title", else the first text field.
	 */
	public Field getPrimaryField(Entity entityObject) {
		Field field = entityObject.getFieldByName("name");
		if (field == null) {
			field = entityObject.getFieldByName("title");
		}
		if (field == null) {
			for (Field one : entityObject.getFields()) {
				if (one.getFieldType() == FieldType.STRING && !one.isDummyColumn()) {
					return one;
				}
			}
		}
		return field;
	}

	/**
	 * Replaces each $(field) in the text with the entity's value of that field (its name for a
	 * referred entity), html-escaped when encode is set.
	 */
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
		if (toReplace == null) {
			return null;
		}
		EntityBeanObject bean = entityObj != null ? entityObj : get(eid);
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\$\\(([a-zA-Z0-9_.]+)\\)").matcher(toReplace);
		StringBuffer replaced = new StringBuffer();
		while (matcher.find()) {
			Object value = APIFrameworkUtil.getValueForXPath(bean, matcher.group(1));
			String text = value == null || value == JSONObject.NULL ? "" : (value instanceof JSONObject ? ((JSONObject) value).optString("name") : value.toString());
			if (encode) {
				text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			}
			matcher.appendReplacement(replaced, java.util.regex.Matcher.quoteReplacement(text));
		}
		matcher.appendTail(replaced);
		return replaced.toString();
	}

	/**
	 * The entity a referring bean points to through this entity's reference field, when the
	 * entity refers to more than one kind ("entity" of the bean); this entity otherwise.
	 */
	public Entity getRefferedEntity(EntityBeanObject currentBean) {
		if (currentBean != null) {
			Object module = currentBean.opt("entity");
			if (module instanceof JSONObject && ((JSONObject) module).has("name")) {
				Entity referred = Entity.getByName(((JSONObject) module).getString("name"));
				if (referred != null) {
					return referred;
				}
			} else if (module instanceof String && Entity.getByName((String) module) != null) {
				return Entity.getByName((String) module);
			}
		}
		return entity;
	}

	/**
	 * Whether each of the ids names a stored entity.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception {
		Field identifier = getIdentifier();
		DataObject dobj = DataAccess.get(identifier.getTableName(), new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), ids, QueryConstants.IN));
		return dobj.containsTable(identifier.getTableName()) && dobj.size(identifier.getTableName()) == new java.util.HashSet<>(Arrays.asList(ids)).size();
	}

	static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}
}
