package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a module's groups of workflow rules (WFGroup): a group added without an order
 * comes after the others of its kind; the "organize" operation (a PUT of the groups' ids in their
 * new order) reorders them.
 */
public class WFGroupHandler extends DefaultEntityHandler {

	public WFGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if ("organize".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
			return organizeGroups(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Field orderField = EntityFields.getFieldByName(entity, "order");
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		if (orderField != null && (!bean.has("order") || bean.isNull("order"))) {
			Long order = getNextGroupOrderID(bean, dobj);
			dobj.set(orderField.getTableName(), orderField.getColumnName(), order);
			bean.put("order", order);
		}
		return dobj;
	}

	/**
	 * The order a new group takes: after the groups of the same scope (getCriteriaForOrderValidation).
	 */
	protected Long getNextGroupOrderID(EntityBeanObject inputBean, DataObject ruleDO) throws Exception {
		Field orderField = EntityFields.getFieldByName(entity, "order");
		HashMap<Long, Long> orders = getGroupOrders(getCriteriaForOrderValidation(new HashMap<>(), ruleDO));
		long max = 0;
		for (Long order : orders.values()) {
			max = Math.max(max, order == null ? 0 : order);
		}
		return orderField == null ? null : max + 1;
	}

	/**
	 * The groups that share an order with the one saved: those of its module and kind.
	 */
	protected Criteria getCriteriaForOrderValidation(HashMap<Long, Long> groupOrderMap, final DataObject obj) throws Exception {
		Criteria criteria = null;
		for (String name : new String[]{"module", "type", "module_type"}) {
			Field field = EntityFields.getFieldByName(entity, name);
			if (field == null || field.getTableName() == null || !obj.containsTable(field.getTableName())) {
				continue;
			}
			Object value = obj.getFirstValue(field.getTableName(), field.getColumnName());
			Criteria one = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL);
			criteria = criteria == null ? one : criteria.and(one);
		}
		return criteria;
	}

	private HashMap<Long, Long> getGroupOrders(Criteria criteria) throws Exception {
		Field identifier = entity.getIdentifierField();
		Field orderField = EntityFields.getFieldByName(entity, "order");
		HashMap<Long, Long> orders = new HashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(identifier.getTableName()));
		query.addSelectColumn(Column.getColumn(identifier.getTableName(), "*"));
		Field site = EntityFields.getFieldByName(entity, "site");
		if (site != null && site.getTableName() != null && !site.getTableName().equals(identifier.getTableName())) {
			query.addJoin(new com.adventnet.ds.query.Join(identifier.getTableName(), site.getTableName(), new String[]{identifier.getColumnName()}, new String[]{getReferringColumnName(site)},
					com.adventnet.ds.query.Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(site.getTableName(), "*"));
		}
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		DataObject groups = DataAccessUtil.getInstance().get(query);
		Iterator<Row> rows = groups.containsTable(identifier.getTableName()) ? groups.getRows(identifier.getTableName()) : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			Row row = rows.next();
			Object order = row.get(orderField.getColumnName());
			orders.put((Long) row.get(identifier.getColumnName()), order == null ? null : ((Number) order).longValue());
		}
		return orders;
	}

	/**
	 * Gives the groups listed (by id, in the input under the entity's plural name) the orders 1, 2,
	 * ... in that order.
	 */
	protected APIResult organizeGroups(APIRequest apiRequest) throws Exception {
		if (apiRequest.operation != EntityOperation.UPDATE) {
			throw new SDPAPIException(4007);
		}
		JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
		JSONArray groups = input == null ? null : input.optJSONArray(entity.getPluralName());
		if (groups == null) {
			throw new SDPAPIException(4012, entity.getPluralName());
		}
		Field identifier = entity.getIdentifierField();
		Field orderField = EntityFields.getFieldByName(entity, "order");
		Long[] ids = new Long[groups.length()];
		for (int i = 0; i < groups.length(); i++) {
			Object group = groups.get(i);
			Object id = group instanceof JSONObject ? ((JSONObject) group).opt("id") : group;
			if (id == null) {
				throw new SDPAPIException(4012, entity.getPluralName());
			}
			try {
				ids[i] = Long.valueOf(id.toString());
			} catch (NumberFormatException e) {
				throw new SDPAPIException(4001, entity.getPluralName());
			}
		}
		for (int i = 0; i < ids.length; i++) {
			UpdateQuery update = new UpdateQueryImpl(identifier.getTableName());
			update.setCriteria(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), ids[i], QueryConstants.EQUAL));
			update.setUpdateColumn(orderField.getColumnName(), (long) (i + 1));
			DataAccessUtil.getInstance().update(update);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.addMessages(new EntityMessages());
		apiRequest.er = er;
		return new APIResult(er);
	}
}
