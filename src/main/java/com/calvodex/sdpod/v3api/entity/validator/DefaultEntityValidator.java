package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks an entity's values before they are written, and prepares them. validateAndPreProcess
 * runs: checkAndFillRefEntityIDs (each reference value given by id or by name becomes the referred
 * entity's partial object), fillPlaceHolders, validate (doFieldValidation: fields the caller may
 * not set, mandatory fields, unique fields, the fields' constraints) and preProcess. Entities'
 * validators extend it and add their own checks before or after the base ones.
 */
public class DefaultEntityValidator {

	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityValidator.class.getName());

	protected final Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Validates and prepares the new bean (the input merged on the stored entity for an update);
	 * oldBean is null for an add.
	 */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (newBean == null) {
			return;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		preProcessInputBeforeValidation(oldBean, newBean);
		checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		fillPlaceHolders(oldBean, newBean, apiRequest);
		if (oldBean == null) {
			fillUdfDefaultValues(newBean);
		}
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		if (!validate(diff, newBean, apiRequest)) {
			throw new SDPAPIException(4001);
		}
		// An add has no diff (every value is new), as the validators' preProcess reads it.
		preProcess(oldBean == null ? null : diff, newBean);
	}

	/**
	 * Changes the input before anything is checked; nothing by default.
	 */
	public void preProcessInputBeforeValidation(EntityBeanObject oldEntityBean, EntityBeanObject newEntityBean) throws Exception {
	}

	/**
	 * Each reference value the new bean gives (by id, or by its name or other fields) becomes the
	 * referred entity's partial object, once the referred entity's handler finds it and allows it
	 * for the field; one it does not fails with 4001 on the field. The objects of a collection of
	 * owned rows, and an object given in full to a field that adds its entity "before", are kept as given.
	 */
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		Long entityId = apiRequest == null || apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentEntityID();
		for (Field field : entity.getFields()) {
			Entity refEntity = field.getRefEntity();
			if (refEntity == null || field.isDummyColumn() || !newBean.has(field.getName()) || newBean.isNull(field.getName())
					|| PreDefaultEntityHandler.isStandaloneSubEntity(field)) {
				continue;
			}
			Object value = newBean.get(field.getName());
			if (oldBean != null && oldBean.has(field.getName()) && EntityBeanUtil.isSameValue(field, oldBean.get(field.getName()), value)) {
				continue;
			}
			if (PreDefaultEntityHandler.isOwnedCollection(field) && (field.isCollection() || value instanceof JSONObject && !((JSONObject) value).has("id"))
					|| "before".equals(field.getAddRefEntity()) && value instanceof JSONObject && (!((JSONObject) value).has("id") || ((JSONObject) value).length() > 1)) {
				continue;
			}
			APIHandler handler = refEntity.getHandlerInstance();
			if (!(handler instanceof EntityHandler)) {
				continue;
			}
			EntityHandler refHandler = (EntityHandler) handler;
			if (holdsNewEntities(field, value)) {
				continue;
			}
			if (field.isCollection()) {
				if (!(value instanceof JSONArray)) {
					throw new SDPAPIException(4001, field.getName());
				}
				JSONArray values = (JSONArray) value;
				JSONArray resolved = new JSONArray();
				for (int i = 0; i < values.length(); i++) {
					Object item = values.get(i);
					JSONObject refJSON = item instanceof JSONObject ? (JSONObject) item : new JSONObject().put("id", item.toString());
					Long refId = refHandler.checkAllowedValueAndGetID(entity, field, entityId, refJSON, null);
					resolved.put(getRefObject(refHandler, refEntity, refId));
				}
				newBean.put(field.getName(), resolved);
			} else {
				JSONObject refJSON = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value.toString());
				Long current = oldBean == null || !(oldBean.opt(field.getName()) instanceof EntityBeanObject) ? null : ((EntityBeanObject) oldBean.get(field.getName())).getId();
				Long refId = refHandler.checkAllowedValueAndGetID(entity, field, entityId, refJSON, current);
				newBean.put(field.getName(), getRefObject(refHandler, refEntity, refId));
			}
		}
	}

	/**
	 * Whether the value of a collection whose rows are the referred entity's own (a checklist's items),
	 * or of a standalone one (a layout's sections), holds new entities (objects without an id), which the
	 * handler adds under the entity once it is written rather than refers to.
	 */
	public static boolean holdsNewEntities(Field field, Object value) {
		Entity refEntity = field.getRefEntity();
		if (!field.isCollection() || refEntity == null || field.getTableName() == null || !field.isStandaloneCRUD() && !field.getTableName().equals(refEntity.getIdentifierField().getTableName())
				|| !(value instanceof JSONArray) || ((JSONArray) value).length() == 0) {
			return false;
		}
		for (Object item : (JSONArray) value) {
			if (!(item instanceof JSONObject) || ((JSONObject) item).has("id")) {
				return false;
			}
		}
		return true;
	}

	private EntityBeanObject getRefObject(EntityHandler refHandler, Entity refEntity, Long refId) throws Exception {
		if (refHandler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) refHandler).getPartialData(refId);
		}
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(refEntity);
		bean.setId(refId);
		return bean;
	}

	/**
	 * Puts the values placeholders stand for; nothing by default.
	 */
	public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
	}

	/**
	 * Puts the defaults of the additional fields; nothing by default.
	 */
	public void fillUdfDefaultValues(EntityBeanObject bean) {
	}

	/**
	 * Whether the values may be written; failures are thrown as SDPAPIException.
	 */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// An internal call that skips the basic checks passes them; its validator still prepares it.
		if (apiRequest != null && !apiRequest.requestPolicy.isInputValidationNeeded()) {
			return true;
		}
		return doFieldValidation(diff, apiRequest, currentBean);
	}

	/**
	 * The checks of each field: that the caller gives no read-only or internal field, changes no
	 * non-editable field, leaves no mandatory field empty (all such fields fail together, 4012),
	 * gives values unique where they must be, and keeps the field's constraints.
	 */
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		EntityOperation operation = apiRequest == null || apiRequest.operation == null ? EntityOperation.ADD : apiRequest.operation;
		boolean isImport = apiRequest != null && apiRequest.requestPolicy.isImport;
		List<String> missing = new ArrayList<>();
		for (Field field : entity.getFields()) {
			doReadOnlyFieldCheck(field, operation, isImport, currentBean);
			if (!doInternalFieldCheck(field, operation, currentBean)) {
				throw new SDPAPIException(4001, field.getName());
			}
			if (!doNonEditableCheck(field, operation, diff, currentBean)) {
				throw new SDPAPIException(4001, field.getName());
			}
			if (!doNullableCheck(field, operation, currentBean)) {
				missing.add(field.getName());
				continue;
			}
			if (!doFieldAuthorizationCheck(field, operation, currentBean, apiRequest)) {
				throw new SDPAPIException(4002, field.getName());
			}
			doConstraintCheck(field, currentBean);
			doIndividualUniqueCheck(field, operation, diff, currentBean);
		}
		if (!missing.isEmpty()) {
			throw new SDPAPIException("api.validation.mandatory", 4012, missing);
		}
		return doCombinedUniqueCheck(diff, currentBean);
	}

	/**
	 * A read-only field may not be given by the caller (4001); an import may.
	 */
	protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
		if (field.isReadOnly() && !isImport && !field.isIdentifier() && currentBean.isUserGivenField(field.getName())) {
			throw new SDPAPIException(4001, field.getName());
		}
		return true;
	}

	/**
	 * A client may not give an internal field.
	 */
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return !(field.isInternal() && apiRequest != null && apiRequest.requestPolicy.fromClient && currentBean.isUserGivenField(field.getName()));
	}

	/**
	 * A field that is not editable may be set when the entity is added, not changed after.
	 */
	protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		return !(oper == EntityOperation.UPDATE && !field.isEditable() && !field.isReadOnly() && diff != null && diff.containsKey(field.getName())
				&& currentBean.isUserGivenField(field.getName()));
	}

	/**
	 * A mandatory field must have a value that is not empty.
	 */
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		if (!field.isMandatory() || field.isIdentifier() || field.isDummyColumn() && !currentBean.has(field.getName()) && field.getRefEntity() == null) {
			return true;
		}
		if (!currentBean.has(field.getName()) || currentBean.isNull(field.getName())) {
			return false;
		}
		Object value = currentBean.get(field.getName());
		if (value instanceof String && ((String) value).trim().isEmpty()) {
			return false;
		}
		return !(value instanceof JSONArray && ((JSONArray) value).isEmpty());
	}

	/**
	 * Whether the user may set the field; yes by default.
	 */
	protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		return true;
	}

	/**
	 * The field's "constraints": max-len (10001 when longer), regex, only-num and fixed-len (4001
	 * when not met).
	 */
	protected void doConstraintCheck(Field field, EntityBeanObject currentBean) throws SDPAPIException {
		if (!currentBean.has(field.getName()) || currentBean.isNull(field.getName()) || !field.getDefinition().has("constraints")) {
			return;
		}
		doFieldConstraintsCheck(field, currentBean.get(field.getName()));
	}

	/**
	 * The field's constraints on a value (see doConstraintCheck); objects and arrays have none.
	 */
	public void doFieldConstraintsCheck(Field field, Object value) throws SDPAPIException {
		if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray || !field.getDefinition().has("constraints")) {
			return;
		}
		String text = value.toString();
		JSONObject constraints = field.getConstraints();
		int maxLength = constraints.optInt("max-len", -1);
		if (maxLength >= 0 && text.length() > maxLength) {
			throw new SDPAPIException(10001, field.getName());
		}
		String regex = constraints.optString("regex", null);
		if (regex != null && !text.isEmpty() && !Pattern.compile(regex).matcher(text).matches()) {
			throw new SDPAPIException(4001, field.getName());
		}
		if (constraints.optBoolean("only-num") && !text.matches("[0-9]*")) {
			throw new SDPAPIException(4001, field.getName());
		}
		int fixedLength = constraints.optInt("fixed-len", -1);
		if (fixedLength > 0 && text.length() != fixedLength) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/**
	 * The additional fields given under the holder field: each must be one of the holder's
	 * fields (4001), a mandatory one must have a value (4012), and each keeps its constraints.
	 */
	public void doCustomFieldValidation(Field udfHolder, EntityOperation operation, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		JSONObject given = currentBean.optJSONObject(udfHolder.getName());
		com.calvodex.sdpod.v3api.handler.APIHandler handler = entity.getHandlerInstance();
		if (!(handler instanceof com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler)) {
			return;
		}
		Map<String, Field> fields = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) handler).getDynamicFields(udfHolder);
		for (String name : given == null ? new java.util.HashSet<String>() : given.keySet()) {
			if (!fields.containsKey(name)) {
				throw new SDPAPIException(4001, name);
			}
			doFieldConstraintsCheck(fields.get(name), given.get(name));
		}
		List<String> missing = new ArrayList<>();
		for (Field field : fields.values()) {
			if (operation == EntityOperation.ADD && field.isMandatory() && (given == null || !given.has(field.getName()) || given.isNull(field.getName()))) {
				missing.add(field.getName());
			}
		}
		if (!missing.isEmpty()) {
			throw new SDPAPIException("api.validation.mandatory", 4012, missing);
		}
	}

	/**
	 * A unique field's value may not be another stored entity's (the entity's "unique" error
	 * code, 4009 by default); text is compared without case.
	 */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
		if (!field.isUnique() || field.isDummyColumn() || field.isCollection() || !currentBean.has(field.getName()) || currentBean.isNull(field.getName())) {
			return true;
		}
		if (oper == EntityOperation.UPDATE && (diff == null || !diff.containsKey(field.getName()))) {
			return true;
		}
		Object value = currentBean.get(field.getName());
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), field.isStringInDB() ? value.toString() : value, QueryConstants.EQUAL, false);
		Field identifier = entity.getIdentifierField();
		Long id = currentBean.getId();
		if (id != null && identifier != null && identifier.getTableName().equals(field.getTableName())) {
			criteria = criteria.and(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), id, QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccess.get(field.getTableName(), criteria);
		if (dobj.containsTable(field.getTableName())) {
			throw new SDPAPIException(entity.getErrorCode("unique"), field.getName());
		}
		return true;
	}

	/**
	 * The fields named together unique ("combined_unique_fields") may not hold another stored
	 * entity's values together.
	 */
	protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if (entity.getCombinedUniqueFields().isEmpty()) {
			return true;
		}
		Criteria criteria = null;
		String table = null;
		for (String name : entity.getCombinedUniqueFields()) {
			Field field = entity.getFieldByName(name);
			if (field == null || field.isDummyColumn()) {
				return true;
			}
			Object value = currentBean.opt(name);
			if (value instanceof JSONObject) {
				value = ((JSONObject) value).opt("id");
			}
			if (value == JSONObject.NULL) {
				value = null;
			}
			table = field.getTableName();
			Criteria one = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL, false);
			criteria = criteria == null ? one : criteria.and(one);
		}
		Field identifier = entity.getIdentifierField();
		if (currentBean.getId() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), currentBean.getId(), QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccess.get(table, criteria);
		if (dobj.containsTable(table)) {
			throw new SDPAPIException(entity.getErrorCode("unique"), new ArrayList<>(entity.getCombinedUniqueFields()));
		}
		return true;
	}

	/**
	 * Prepares the values once they are valid; nothing by default.
	 */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}

	/**
	 * The validator of a rule in the entity's values, on entityForRule's fields.
	 */
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
		return new EntityRuleValidator(entityForRule, currentBean);
	}
}
