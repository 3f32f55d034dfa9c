package com.calvodex.sdpod.v3api.handler;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.CriteriaConvertor;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The part of an entity handler that decides what a call is and who may make it: handleAPICall
 * makes the call the thread's current one and sends it to the read, add, edit, delete or
 * convenience operation; isAuthorized checks the roles of the entity's operation (and, for a
 * sub-entity, the parent's); getCriteria turns a search rule into query criteria.
 */
public abstract class AbstractEntityHandler implements EntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(AbstractEntityHandler.class.getName());

	protected final Entity entity;

	protected AbstractEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * Serves the call: a convenience operation through handleOperation, a read of one entity
	 * through getEntity, a read of a list through getList, and adds, updates and deletes through
	 * add, edit and delete. The answer is left in the request's result and er.
	 */
	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		APIContext.setAPIrequest(apiRequest);
		// A call made for a user on a thread where no one is signed in (a request that the mail
		// fetching adds as the system user) runs as that user, with his roles.
		boolean signedInForCall = apiRequest.userId != null && AuthUtil.getUserCredential() == null;
		if (signedInForCall) {
			AuthUtil.setUserCredential(AuthUtil.transform(getCredential(apiRequest.userId)));
		}
		try {
			checkLicenseRestrictions(apiRequest);
			APIResult result;
			if (apiRequest.convenienceOperationName != null && !apiRequest.convenienceOperationName.trim().isEmpty()) {
				result = handleOperation(apiRequest);
			} else {
				switch (apiRequest.operation) {
				case GET:
					if (apiRequest.entityId != null) {
						result = getEntity(apiRequest.entityId, apiRequest);
					} else {
						result = getListResult(apiRequest);
					}
					break;
				case ADD:
					add(apiRequest);
					result = apiRequest.result;
					break;
				case UPDATE:
					edit(apiRequest);
					result = apiRequest.result;
					break;
				case DELETE:
					result = delete(apiRequest);
					break;
				default:
					throw new SDPAPIException(4007);
				}
			}
			if (result != null) {
				apiRequest.result = result;
				if (result.er != null) {
					apiRequest.er = result.er;
				}
			} else if (apiRequest.result == null) {
				apiRequest.result = new APIResult(apiRequest.er);
			}
		} finally {
			APIContext.removeAPIRequest();
			if (signedInForCall) {
				AuthUtil.flushCredentials();
			}
		}
	}

	/**
	 * The credential of the user's account (his login, as AuthDBUtil reads it) with his roles; of
	 * the user alone when he has no login.
	 */
	private static WritableCredential getCredential(Long userId) throws Exception {
		Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
		DataObject account = login == null ? null : AuthDBUtil.getAccountDO((String) login.get("NAME"), "AdventNetServiceDesk", (String) login.get("DOMAINNAME"));
		WritableCredential credential = account != null && account.containsTable("AaaAccount") ? AuthDBUtil.constructCredential(account) : new WritableCredential();
		credential.setUserId(userId);
		MDHUsers.getInstance().addRolesForUser(credential);
		return credential;
	}

	/**
	 * Refuses a call the installed edition does not allow; an entity whose feature needs more
	 * than the base edition checks it here. None by default.
	 */
	protected void checkLicenseRestrictions(APIRequest apiRequest) throws SDPAPIException {
	}

	/**
	 * A read of the entity's list (GET without an id).
	 */
	protected abstract APIResult getListResult(APIRequest apiRequest) throws Exception;

	public abstract APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;

	public abstract APIResult getEntity(Long id, APIRequest apiRequest);

	public abstract APIResult delete(APIRequest apiRequest);

	/**
	 * The name of the entity's operation a check is about: get, get_list, add, update, delete,
	 * or the convenience operation's name.
	 */
	protected String getOperationName(AuthInfo info) {
		if (info.operationName != null) {
			return info.operationName;
		}
		EntityOperation operation = info.originalEntityOperation;
		if (operation == null) {
			return "get";
		}
		switch (operation) {
		case GET:
			return info.isGetList ? "get_list" : "get";
		case ADD:
			return "add";
		case UPDATE:
			return "update";
		default:
			return "delete";
		}
	}

	/**
	 * The roles of which the user needs one for the operation, as the registry defines them for
	 * the entity; empty when any user may.
	 */
	protected JSONArray getRolesForOperation(AuthInfo info) {
		String operationName = getOperationName(info);
		for (Operation operation : entity.getOperationList()) {
			if (operation.getName().equals(operationName)) {
				return new JSONArray(operation.getRoles());
			}
		}
		return new JSONArray();
	}

	/**
	 * Whether the user may make the call: the request may skip the check (calls made within the
	 * server); else the user must hold one of the roles given (the operation's roles when none
	 * are given), and a sub-entity's parent must allow reading it (for a read) or updating it
	 * (for any change).
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest != null && !apiRequest.requestPolicy.isRoleCheckNeeded()) {
			return true;
		}
		JSONArray roles = definedRoles != null ? definedRoles : getRolesForOperation(info);
		if (roles.length() > 0) {
			boolean hasRole = false;
			for (int i = 0; i < roles.length() && !hasRole; i++) {
				hasRole = apiRequest != null && apiRequest.isUserInRole(roles.getString(i));
			}
			if (!hasRole) {
				return false;
			}
		}
		if (info.parentInfo != null && info.checkParent && info.parentInfo.getParentEntity() != null) {
			NavigationInfo parentInfo = info.parentInfo;
			EntityOperation childOperation = info.originalEntityOperation;
			EntityOperation parentOperation = info.parentOpertionToCheck != null ? info.parentOpertionToCheck
					: (childOperation == EntityOperation.GET ? EntityOperation.GET : EntityOperation.UPDATE);
			AuthInfo parentAuth = new AuthInfo(parentInfo.getParentEntity(), parentOperation);
			parentAuth.parentInfo = parentInfo.getGrandParentInfo();
			parentAuth.referringField = parentInfo.getRefField();
			parentAuth.childOperation = true;
			// The parent's record, when the child's handler has it at hand, is the one checked.
			parentAuth.oldBean = parentInfo.getParentBeanIfRead();
			APIHandler parentHandler = parentInfo.getParentEntity().getHandlerInstance();
			if (parentHandler instanceof AbstractEntityHandler) {
				return ((AbstractEntityHandler) parentHandler).isAuthorized(parentAuth, null, parentInfo.getParentBeanIfRead(), apiRequest);
			}
		}
		return true;
	}

	/**
	 * The validator of a rule on entityForRule's fields.
	 */
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		return new EntityRuleValidator(entityForRule, currentBean, ruleContext);
	}

	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		return getRuleValidatorInstance(entityForRule, null, currentBean, ruleContext);
	}

	/**
	 * The rule as criteria on this entity's tables.
	 */
	public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
		return rule == null ? null : rule.getAsCriteria(new EntityCriteriaRuleConvertor(this, entity, query, null));
	}

	/**
	 * Criteria on the field's column for the value and comparator. A value that is itself a
	 * Criteria (on the referred entity) selects the referred entities it matches.
	 */
	protected abstract Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception;

	/**
	 * The additional fields of a holder field (udf_fields), by name.
	 */
	protected Map<String, Field> getDynamicFieldsOf(Field udfHolder) throws Exception {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImpl();
		return api.getDynamicFields(udfHolder);
	}

	/**
	 * Turns the conditions of a rule into criteria on an entity: a condition on "field" goes to
	 * the handler's getCriteriaForField; one on "field.sub" (through a reference field) becomes
	 * criteria on the referred entity, matched through the field; one on "udf_fields.name" is on
	 * that additional field.
	 */
	public static class EntityCriteriaRuleConvertor implements CriteriaConvertor {

		private final AbstractEntityHandler handler;
		private final Entity entity;
		private final SelectQuery query;
		private final EntityDOHolder entityDOHolder;

		public EntityCriteriaRuleConvertor(AbstractEntityHandler handler, Entity entity, SelectQuery query, EntityDOHolder entityDOHolder) {
			this.handler = handler;
			this.entity = entity;
			this.query = query;
			this.entityDOHolder = entityDOHolder;
		}

		public EntityCriteriaRuleConvertor(Entity entity, SelectQuery query) {
			this((AbstractEntityHandler) entity.getHandlerInstance(), entity, query, null);
		}

		public SelectQuery getQuery() {
			return query;
		}

		public EntityDOHolder getEntityDOHolder() {
			return entityDOHolder;
		}

		@Override
		public Criteria convert(ConditionalOperator condition) throws Exception {
			return convert(handler, entity, condition.getVariable().getName(), condition.getRightOperand(), condition.getComparator());
		}

		private static Criteria convert(AbstractEntityHandler handler, Entity entity, String path, Object value, int comparator) throws Exception {
			int dot = path.indexOf('.');
			String fieldName = dot < 0 ? path : path.substring(0, dot);
			Field field = entity.getFieldByName(fieldName);
			if (field == null && dot > 0 && EntityFields.getGroupFieldsWithGroupName(entity).containsKey(fieldName)) {
				return convert(handler, entity, path.substring(dot + 1), value, comparator);
			}
			if (field == null) {
				throw new SDPAPIException(4001, path);
			}
			if (dot < 0) {
				return handler.getCriteriaForField(field, toQueryValue(field, value), comparator);
			}
			String rest = path.substring(dot + 1);
			if (field.isUDFFieldHolder()) {
				Field dynamicField = handler.getDynamicFieldsOf(field).get(rest);
				if (dynamicField == null) {
					throw new SDPAPIException(4001, path);
				}
				return handler.getCriteriaForField(dynamicField, toQueryValue(dynamicField, value), comparator);
			}
			Entity refEntity = field.getRefEntity();
			if (refEntity == null) {
				throw new SDPAPIException(4001, path);
			}
			Field identifier = refEntity.getIdentifierField();
			if (identifier != null && rest.equals(identifier.getName())) {
				return handler.getCriteriaForField(field, toQueryValue(identifier, value), comparator);
			}
			AbstractEntityHandler refHandler = (AbstractEntityHandler) refEntity.getHandlerInstance();
			Criteria refCriteria = convert(refHandler, refEntity, rest, value, comparator);
			return handler.getCriteriaForField(field, refCriteria, field.isCollection() ? 0 : 8);
		}

		/**
		 * The rule's value as the column holds it: an object by its id (or "value"), a number
		 * field's text as a number, a boolean field's text as a boolean; an array item by item.
		 */
		public static Object toQueryValue(Field field, Object value) {
			if (value == null || value == JSONObject.NULL) {
				return null;
			}
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<Object> values = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					values.add(toQueryValue(field, array.get(i)));
				}
				return values.toArray();
			}
			if (value instanceof JSONObject) {
				JSONObject object = (JSONObject) value;
				value = object.has("id") ? object.opt("id") : object.opt("value");
				if (value == null) {
					return null;
				}
			}
			String text = value.toString();
			try {
				switch (field.getFieldType()) {
				case LONG:
				case DATE:
				case DATETIME:
				case TIMEDIFF:
				case REFERED_FIELD:
				case SEQUENCE_NUMBER:
					return Long.valueOf(text);
				case INT:
					return Integer.valueOf(text);
				case DOUBLE:
					return Double.valueOf(text);
				case BOOLEAN:
					return Boolean.valueOf(text);
				default:
					return field.getFieldType() == FieldType.STRING || field instanceof DynamicField ? text : value;
				}
			} catch (NumberFormatException e) {
				LOGGER.log(Level.FINE, "Value " + text + " of " + field + " is not a number", e);
				return text;
			}
		}
	}

	/**
	 * The handler of the referred entity of a field, or null.
	 */
	protected static AbstractEntityHandler getHandlerOf(Field field) {
		Entity refEntity = field.getRefEntity();
		if (refEntity == null) {
			return null;
		}
		APIHandler handler = refEntity.getHandlerInstance();
		return handler instanceof AbstractEntityHandler ? (AbstractEntityHandler) handler : null;
	}

	/**
	 * The identifier field of the entity; throws 4004 when the entity has none.
	 */
	protected Field getIdentifier() throws SDPAPIException {
		Field identifier = EntityFields.getIdentifierField(entity);
		if (identifier == null) {
			LOGGER.log(Level.SEVERE, "Entity {0} has no identifier field", entity.getName());
			throw new SDPAPIException(4004);
		}
		return identifier;
	}
}
