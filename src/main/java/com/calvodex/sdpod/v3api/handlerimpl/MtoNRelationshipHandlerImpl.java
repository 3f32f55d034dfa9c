package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a many-to-many relationship (request and problem, change and project, ...):
 * served under either side's path, its list is the other side's entities linked to the parent,
 * an add links one more (a row of the relationship's mapping table), a delete unlinks it.
 * Modules hook in their checks (validateAndPreprocess) and history (appendAssociationHistory).
 */
public class MtoNRelationshipHandlerImpl extends DefaultEntityHandler {

	protected ManyToManyRelationship relationship;

	public MtoNRelationshipHandlerImpl(ManyToManyRelationship relationship) {
		super(relationship);
		this.relationship = relationship;
	}

	/**
	 * The relationship's field that refers to the given entity (the parent side).
	 */
	public Field getBaseEntityField(String baseEntity) {
		for (Field field : EntityFields.getFields(relationship)) {
			if (baseEntity.equals(field.getRefEntityName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The relationship's field for the other side than the given entity.
	 */
	public Field getAssociatedEntityField(String baseEntity) {
		for (Field field : EntityFields.getFields(relationship)) {
			if (field.getRefEntityName() != null && !baseEntity.equals(field.getRefEntityName())) {
				return field;
			}
		}
		return null;
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		return convertToJSONArray(apiRequest, query, relationship, listInfo);
	}

	/**
	 * The list selects each side of the link (the mapping table's columns), not the identifier alone.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		for (Field field : EntityFields.getFields(relationship)) {
			if (relationship.getMappingTable().equals(field.getTableName())) {
				addColumnInSelectQuery(query, field);
			}
		}
	}

	/**
	 * The links the list's query selects, each with both sides as references (id and the fields
	 * shown in references).
	 */
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		String table = relationship.getMappingTable();
		DataObject dobj = DataAccess.get(query);
		JSONArray list = new JSONArray();
		if (!dobj.containsTable(table)) {
			return list;
		}
		Iterator<?> rows = dobj.getRows(table);
		while (rows.hasNext()) {
			list.put(toBean((Row) rows.next()));
		}
		return list;
	}

	private EntityBeanObject toBean(Row row) throws Exception {
		EntityBeanObject bean = relationship.getNewBeanObject();
		for (Field field : EntityFields.getFields(relationship)) {
			if (field.getColumnName() == null || !relationship.getMappingTable().equals(field.getTableName())) {
				continue;
			}
			Object value = row.get(field.getColumnName());
			if (value == null) {
				continue;
			}
			if (field.getRefEntity() != null) {
				bean.put(field.getName(), getReference(field.getRefEntity(), toLong(value)));
			} else {
				bean.put(field.getName(), value);
			}
		}
		return bean;
	}

	private JSONObject getReference(Entity refEntity, Long id) throws Exception {
		APIHandler handler = refEntity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			try {
				return ((PreDefaultEntityHandler) handler).getPartialData(id);
			} catch (SDPAPIException e) {
				LOGGER.fine("Reference " + refEntity.getName() + " " + id + " not read: " + e.getMessage());
			}
		}
		return EntityBeanUtil.getTempObject(refEntity, id);
	}

	/**
	 * Links the parent with the entity given: the permission, the module's checks, the
	 * listeners, the mapping row and its history; the link as stored.
	 */
	@Override
	protected EntityBeanObject addEntity(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo != null && navInfo.getParentEntity() != null) {
			Field baseField = getBaseEntityField(navInfo.getParentEntity().getName());
			if (baseField != null) {
				bean.put(baseField.getName(), EntityBeanUtil.getTempObject(navInfo.getParentEntity(), navInfo.getParentId()));
			}
		}
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.ADD);
		apiRequest.authInfo = info;
		// The handler's check reads the link from the input as well as from its argument.
		apiRequest.inputData.setCurrentBeanObject(bean);
		if (!isAuthorized(info, null, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		validateAndPreprocess(bean, apiRequest);
		bean = apiRequest.inputData.getCurrentBeanObject();
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(null, bean);
		fireEvent(apiRequest, EventType.ADD, null, bean, diff, true);
		apiRequest.runPreDBOperations();
		DataObject dobj = getRelationshipDO(apiRequest);
		DataAccess.add(dobj);
		appendAssociationHistory(apiRequest, Boolean.TRUE, dobj);
		EntityBeanObject result = toBean(dobj.getFirstRow(relationship.getMappingTable()));
		fireEvent(apiRequest, EventType.ADD, null, result, diff, false);
		return result;
	}

	/**
	 * Unlinks the parent and the entity of the id (the other side's id).
	 */
	@Override
	protected void deleteEntity(APIRequest apiRequest, Long id) throws Exception {
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo == null || navInfo.getParentEntity() == null) {
			throw new SDPAPIException(4007);
		}
		Field baseField = getBaseEntityField(navInfo.getParentEntity().getName());
		Field associatedField = getAssociatedEntityField(navInfo.getParentEntity().getName());
		String table = relationship.getMappingTable();
		Criteria criteria = new Criteria(Column.getColumn(table, baseField.getColumnName()), navInfo.getParentId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, associatedField.getColumnName()), id, QueryConstants.EQUAL));
		DataObject links = DataAccess.get(table, criteria);
		if (links.isEmpty()) {
			throw new SDPAPIException(4007);
		}
		EntityBeanObject oldBean = toBean(links.getFirstRow(table));
		oldBean.markreadonly(true);
		AuthInfo info = newAuthInfo(apiRequest, EntityOperation.DELETE);
		info.oldBean = oldBean;
		apiRequest.authInfo = info;
		apiRequest.inputData.setCurrentBeanObject(oldBean);
		if (!isAuthorized(info, null, oldBean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		validateAndPreprocess(oldBean, apiRequest);
		EntityEvent before = fireEvent(apiRequest, EventType.DELETE, oldBean, null, null, true);
		apiRequest.runPreDBOperations();
		DataAccess.delete(criteria);
		appendAssociationHistory(apiRequest, Boolean.FALSE, links);
		// The relationship's listeners read the unlinked link as the event's new bean, as on an add.
		EntityEvent after = new EntityEvent(apiRequest, EventType.DELETE, entity, oldBean, oldBean, before.differingValues);
		after.deleteSuccess = true;
		for (EntityListener listener : entity.getListeners()) {
			listener.afterDBEvent(after);
		}
	}

	/**
	 * The module's checks of a link before it is written; by default the relationship's
	 * validator (references resolved, mandatory sides given).
	 */
	public void validateAndPreprocess(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.operation == EntityOperation.ADD) {
			if (apiRequest.requestPolicy.isInputValidationNeeded()) {
				entity.getValidatorInstance().validateAndPreProcess(null, eob);
			} else {
				entity.getValidatorInstance().checkAndFillRefEntityIDs(null, eob, apiRequest);
			}
		}
	}

	/**
	 * The mapping row of the current link: each side's id in its column (MtoNJSONDOConverter).
	 */
	public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
		return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
	}

	/**
	 * The history of a link (isAssociation) or unlink; by default that of the two-argument form.
	 */
	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
		appendAssociationHistory(apiRequest, isAssociation);
	}

	/**
	 * The history of a link or unlink; by default none.
	 */
	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation) throws Exception {
	}

	/**
	 * The history of a bulk link or unlink; by default none.
	 */
	protected void addHistoryForBulkOperation(APIRequest apiRequest, Boolean isAssociation) {
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
	}

	/**
	 * The criteria of the entities that may be linked; by default those given.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}
}
