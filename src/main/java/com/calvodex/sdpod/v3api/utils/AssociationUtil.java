package com.calvodex.sdpod.v3api.utils;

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
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.handlerimpl.InstanceRelationshipHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.imports.DefaultImportAgent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The associations between modules. An association is a module of the association category
 * (module_relationship), kept in ModuleRelationship under the module's id: its records (the
 * association's instances, served by InstanceRelationshipHandler) each link a record of the source
 * module (SOURCE_INSTANCE_ID) to one of the destination module (DESTINATION_INSTANCE_ID) in the
 * association's table. Each side reaches them through a field of its own module (a ColumnAliases
 * row of the association category that refers to the association): the source module's field is
 * named source_api_plural_name, the destination module's destination_api_plural_name.
 */
public class AssociationUtil {

	private static final Logger LOGGER = Logger.getLogger(AssociationUtil.class.getName());

	private static final String ASSOCIATION_CATEGORY = "association";

	private static final AssociationUtil INSTANCE = new AssociationUtil();

	private AssociationUtil() {
	}

	public static AssociationUtil getInstance() {
		return INSTANCE;
	}

	/* ---------------- the association ---------------- */

	/**
	 * The association of that module id, as module_relationship reads it; null when there is none.
	 */
	public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId) throws Exception {
		if (moduleRelationshipId == null) {
			return null;
		}
		Entity entity = Entity.getByName("module_relationship");
		EntityBeanObject bean = ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(moduleRelationshipId);
		if (bean == null || bean instanceof ModuleRelationship) {
			return (ModuleRelationship) bean;
		}
		ModuleRelationship relationship = (ModuleRelationship) entity.getNewBeanObject();
		for (String key : bean.keySet()) {
			relationship.put(key, bean.get(key));
		}
		return relationship;
	}

	/**
	 * The association that the field (a module's field for the association) refers to.
	 */
	public ModuleRelationship getModuleRelationshipBeanFromRefField(Field refField) throws Exception {
		if (refField == null || refField.getRefEntityName() == null) {
			return null;
		}
		return getModuleRelationshipBean(SDModuleUtil.getEntityID(refField.getRefEntityName()));
	}

	/**
	 * The association of the first navigation, from the given one up through its parents, that
	 * goes through an association field.
	 */
	public ModuleRelationship getModuleRelationshipBeanFromNavInfo(NavigationInfo navigationInfo) throws Exception {
		NavigationInfo associationInfo = getAssociationEntityReferringNavInfo(navigationInfo);
		return associationInfo == null ? null : getModuleRelationshipBeanFromRefField(associationInfo.getRefField());
	}

	/**
	 * The navigation, from the given one up through its parents, whose field refers to an
	 * association; null when none does.
	 */
	public NavigationInfo getAssociationEntityReferringNavInfo(NavigationInfo navigationInfo) {
		for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo()) {
			if (info.getRefField() != null && isAssociationField(info.getRefField())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Whether the field refers to an association (a module of the association category).
	 */
	public boolean isAssociationField(Field field) {
		if (field == null || field.getRefEntityName() == null) {
			return false;
		}
		SDModule module = SDModuleUtil.getModuleDetails(field.getRefEntityName());
		return module != null && ASSOCIATION_CATEGORY.equals(module.getCategoryName());
	}

	/**
	 * Whether the field is the source module's side of the association: the source module's field
	 * of the association (source_api_plural_name, on the source module or one of its sub-modules).
	 */
	public Boolean isSource(ModuleRelationship bean, Field refField) {
		if (bean == null || refField == null) {
			return Boolean.TRUE;
		}
		boolean sourceName = refField.getName().equals(bean.getSourceApiPluralName());
		boolean destinationName = refField.getName().equals(bean.getDestinationApiPluralName());
		if (sourceName && !destinationName) {
			return Boolean.TRUE;
		}
		if (destinationName && !sourceName) {
			return Boolean.FALSE;
		}
		Long moduleId = refField.getEntity() == null ? null : SDModuleUtil.getEntityID(refField.getEntity().getName());
		return moduleId == null || getParentAndChildModules(bean.getSourceModuleID()).contains(moduleId);
	}

	public boolean isSelfAssociation(ModuleRelationship bean) {
		return bean.getSourceModuleID().equals(bean.getDestinationModuleID());
	}

	/**
	 * Whether the association's links each name their own kind (relationship_type): one made
	 * without an association type of its own.
	 */
	public boolean isCustomAssociation(ModuleRelationship bean) {
		return bean != null && bean.getAssociationTypeID() == null;
	}

	/**
	 * Whether the fields of the association category are shared by all associations (the
	 * category's field_shareable): then their links stand in one common table.
	 */
	public Boolean isFieldSharable(ModuleRelationship bean) throws Exception {
		String categoryName = CustomModuleUtil.getCategoryName(bean.getCategoryId());
		return Boolean.TRUE.equals(AdditionalFieldUtil.getConfig(categoryName, "field_shareable"));
	}

	/**
	 * The common table of the association category's links (its configuration's current table)
	 * when its fields are shared; null when each association has a table of its own.
	 */
	public String getTableNameForAssociationMapping(ModuleRelationship bean) throws Exception {
		if (!isFieldSharable(bean)) {
			return null;
		}
		EntityBeanObject config = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(bean.getCategoryId(), null);
		return config == null || config.isNull("current_table") ? null : config.getString("current_table");
	}

	/**
	 * The cardinality seen from the other side: one_to_many and many_to_one swap, the others stay.
	 */
	public String getInverseCardinality(String cardinality) {
		if ("one_to_many".equals(cardinality)) {
			return "many_to_one";
		}
		if ("many_to_one".equals(cardinality)) {
			return "one_to_many";
		}
		return cardinality;
	}

	/**
	 * The module's parents and children (its hierarchy), the module itself among them.
	 */
	public List<Long> getParentAndChildModules(Long moduleId) {
		List<Long> modules = new ArrayList<>(SDModuleUtil.getParentModules(moduleId));
		modules.addAll(SDModuleUtil.getChildModules(moduleId));
		modules.add(moduleId);
		return modules;
	}

	/**
	 * Swaps, in place, what the bean says of its source and of its destination (as the destination
	 * module shows the association).
	 */
	public void swapSourceAndDestinationFields(ModuleRelationship bean) {
		String[][] pairs = {{"source_module", "destination_module"}, {"source_api_name", "destination_api_name"},
				{"source_api_plural_name", "destination_api_plural_name"}, {"source_display_name", "destination_display_name"},
				{"source_criteria", "destination_criteria"}, {"source_filter", "destination_filter"}};
		for (String[] pair : pairs) {
			Object source = bean.opt(pair[0]);
			Object destination = bean.opt(pair[1]);
			bean.put(pair[0], destination == null ? JSONObject.NULL : destination);
			bean.put(pair[1], source == null ? JSONObject.NULL : source);
		}
		bean.put("cardinality", getInverseCardinality(bean.getCardinality()));
	}

	/**
	 * Refuses (4002) a change to the fields of an association that is no longer active, and one
	 * of an association that is not (4007).
	 */
	public void checkAllowedToUpdate(Long moduleRelationshipId) throws Exception {
		ModuleRelationship bean = getModuleRelationshipBean(moduleRelationshipId);
		if (bean == null) {
			throw new SDPAPIException(4007);
		}
		if (bean.isNotActive()) {
			throw new SDPAPIException(4002);
		}
	}

	/* ---------------- an association's records ---------------- */

	public String getSourceFieldName(Entity entity) {
		return ((InstanceRelationshipHandler) entity.getHandlerInstance()).sourceFieldName();
	}

	public String getDestinationFieldName(Entity entity) {
		return ((InstanceRelationshipHandler) entity.getHandlerInstance()).destinationFieldName();
	}

	public String getSourceColumnName(Entity entity) {
		return EntityFields.getFieldByName(entity, getSourceFieldName(entity)).getColumnName();
	}

	public String getDestinationColumnName(Entity entity) {
		return EntityFields.getFieldByName(entity, getDestinationFieldName(entity)).getColumnName();
	}

	public String getIdentifierColumnName(Entity entity) {
		return EntityFields.getIdentifierField(entity).getColumnName();
	}

	/**
	 * The field a record of the entity is named by: "name", else its first partial field of text;
	 * null when it has neither.
	 */
	public String getNameField(Entity entity) {
		if (entity == null) {
			return null;
		}
		if (EntityFields.getFieldByName(entity, "name") != null) {
			return "name";
		}
		for (Field field : EntityFields.getPartialFields(entity)) {
			if (!field.isIdentifier() && field.getRefEntityName() == null) {
				return field.getName();
			}
		}
		return null;
	}

	/**
	 * The value of the field (the record's primary or name field) of the record of the entity, as
	 * the association's history shows the other end; the id when it has no such value.
	 */
	public Object getPartialFieldDataAndGetPKValue(Entity entity, Long id, String pkFieldName, Entity associationEntity) throws Exception {
		EntityBeanObject record = ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
		Object value = record == null || pkFieldName == null ? null : record.opt(pkFieldName);
		return value == null || value == JSONObject.NULL ? String.valueOf(id) : value;
	}

	/**
	 * The record at the other end of a link that is being added, changed or read (from the link's
	 * new values, else from its stored ones), as a partial object of the other module; null when
	 * it names none.
	 */
	public EntityBeanObject getDestinationBean(Entity entity, EntityOperation operation, ModuleRelationship bean, EntityBeanObject eob, Boolean fromSource, AuthInfo info) throws Exception {
		String otherField = Boolean.TRUE.equals(fromSource) ? getDestinationFieldName(entity) : getSourceFieldName(entity);
		EntityBeanObject link = eob != null && !eob.isNull(otherField) ? eob : (info == null ? null : info.oldBean);
		if (link == null || link.isNull(otherField)) {
			return null;
		}
		Long otherId = link.getEntityBeanObject(otherField).getId();
		Long otherModuleId = Boolean.TRUE.equals(fromSource) ? bean.getDestinationModuleID() : bean.getSourceModuleID();
		return otherId == null ? null : EntityBeanUtil.getTempObject(SDModuleUtil.getEntityName(otherModuleId), otherId);
	}

	/**
	 * The topmost record above the given one along the links of a one_to_many self association
	 * (from a destination to its source, on up); the record itself when nothing is above it.
	 */
	public Long getRootNode(Long instanceId, String tableName, String pkColumnName, String sourceColumnName, String destinationColumnName) throws Exception {
		Long current = instanceId;
		Set<Long> seen = new HashSet<>();
		while (current != null && seen.add(current)) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, pkColumnName));
			query.addSelectColumn(Column.getColumn(tableName, sourceColumnName));
			query.setCriteria(new Criteria(Column.getColumn(tableName, destinationColumnName), current, QueryConstants.EQUAL));
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			if (!dobj.containsTable(tableName)) {
				return current;
			}
			current = dobj.getFirstRow(tableName).getLong(sourceColumnName);
		}
		return current;
	}

	/**
	 * The field of the source module that a destination.* variable of a rule names, when the rule
	 * is made from the destination side.
	 */
	public Field getFieldFromSourceModule(ModuleRelationship bean, String varName) throws Exception {
		Entity sourceEntity = Entity.getByName(SDModuleUtil.getEntityName(bean.getSourceModuleID()));
		return APIFrameworkUtil.getFieldForXPath(sourceEntity, varName.substring(varName.indexOf('.') + 1));
	}

	/**
	 * Joins the tables of the entity's additional fields to the query's list, so that criteria on
	 * them can be put.
	 */
	public void addJoinsForUDFTable(Entity entity, ArrayList<Join> joins) {
		Field idField = EntityFields.getIdentifierField(entity);
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			String table = holder.getTableName();
			if (table == null || table.equals(idField.getTableName())) {
				continue;
			}
			boolean present = joins.stream().anyMatch(join -> table.equals(join.getReferencedTableName()));
			if (!present) {
				joins.add(new Join(idField.getTableName(), table, new String[] {idField.getColumnName()}, new String[] {holder.getColumnName()}, Join.LEFT_JOIN));
			}
		}
	}

	/**
	 * Adds to the data object the field by which one side of the association reaches its links: a
	 * ColumnAliases row of the association category on the side's module (refEntId), named by the
	 * side's api plural name, a collection of the association's records (REFERENCE_ENTITY_ID) kept
	 * in the association's table and found by the side's column; and its mapping to the module.
	 */
	public void createNonUDFFeild(String tableName, String apiName, String apiPluralName, String displayName, String side, Long refEntId, Long moduleRelationshipId, Long categoryId, DataObject dataObject) throws Exception {
		String referringColumn = "source".equals(side) ? "SOURCE_INSTANCE_ID" : "DESTINATION_INSTANCE_ID";
		Row field = new Row("ColumnAliases");
		field.set("API_NAME", apiPluralName);
		field.set("SINGULAR_NAME", apiName);
		field.set("ALIASNAME", displayName);
		field.set("ADMINLABEL", displayName);
		field.set("FIELD_TYPE", "Refer Entity");
		field.set("TABLENAME", tableName);
		field.set("COLUMNNAME", "INSTANCE_ID");
		field.set("CATEGORY_ID", categoryId);
		field.set("ENTITY_ID", refEntId);
		field.set("REFERENCE_ENTITY_ID", moduleRelationshipId);
		field.set("IS_UDF", Boolean.FALSE);
		field.set("COLLECTION", Boolean.TRUE);
		field.set("STANDALONE_CRUD", Boolean.TRUE);
		field.set("INACTIVE", Boolean.FALSE);
		field.set("MISC_PROPERTIES", new JSONObject().put("referring_column", referringColumn).put("side", side).toString());
		field.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dataObject.addRow(field);
		Row mapping = new Row("EntityFieldMapping");
		mapping.set("ENTITY_ID", refEntId);
		mapping.set("FIELD_ID", field.get("COLUMNALIASESID"));
		mapping.set("IS_REMOVABLE", Boolean.FALSE);
		mapping.set("ASSOCIATED", Boolean.TRUE);
		dataObject.addRow(mapping);
		LOGGER.log(Level.FINE, "Association field {0} of module {1} for association {2}", new Object[] {apiPluralName, refEntId, moduleRelationshipId});
	}

	/* ---------------- the CI relationships' import agent ---------------- */

	/**
	 * The module shown under that display name (a row's "name##Module" cell); null when there is none.
	 */
	public SDModule getModuleDetailsByDisplayName(String displayName) {
		List<SDModule> modules = SDModuleUtil.getAllModuleListByPredicate(module -> displayName.equals(module.getDisplayValue()));
		return modules.isEmpty() ? null : modules.get(0);
	}

	/**
	 * The id of the CI of that name (CI.CINAME), of the CI type that the entity's module is (the type named as the
	 * module is shown) when the entity is a module, in the site of that name when one is given; null when none is.
	 */
	public Long getIdForName(String name, Entity entity, String siteName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		query.addSelectColumn(Column.getColumn("CI", "CIID"));
		Criteria criteria = new Criteria(Column.getColumn("CI", "CINAME"), name, QueryConstants.EQUAL);
		SDModule module = entity == null ? null : SDModuleUtil.getModuleDetails(entity.getName());
		if (module != null) {
			query.addJoin(new Join("CI", "CIType", new String[] {"CITYPEID"}, new String[] {"TYPEID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("CIType", "TYPENAME"), module.getDisplayValue(), QueryConstants.EQUAL));
		}
		if (siteName != null) {
			query.addJoin(new Join("CI", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj.containsTable("CI") ? dobj.getFirstRow("CI").getLong("CIID") : null;
	}

	/**
	 * The id of the module of the CI: the module shown under its CI type's name; null when the id is no CI's or its
	 * type no module.
	 */
	public Long getEntityIDForCIID(Long ciId) throws Exception {
		DataObject ci = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
		if (!ci.containsTable("CI")) {
			return null;
		}
		DataObject type = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ci.getFirstRow("CI").get("CITYPEID"), QueryConstants.EQUAL));
		SDModule module = type.containsTable("CIType") ? getModuleDetailsByDisplayName(type.getFirstRow("CIType").getString("TYPENAME")) : null;
		return module == null ? null : module.getId();
	}

	/**
	 * The criteria that find the association's record that an imported row names again: the row's source, destination
	 * and relationship type, each found as the agent finds a reference (its fields read through the record's field).
	 */
	public JSONArray getRuleToSearchAssociationWhileImport(Entity entity, JSONObject inputJSON, DefaultImportAgent agent) {
		JSONArray criteria = new JSONArray();
		for (String fieldName : new String[] {getSourceFieldName(entity), getDestinationFieldName(entity), "relationship_type"}) {
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if (field == null || inputJSON.optJSONObject(fieldName) == null) {
				continue;
			}
			try {
				JSONObject search = agent.getRuleToSearchReferEntity(field.getRefEntity(), inputJSON.getJSONObject(fieldName));
				if (search != null) {
					criteria.put(prefixFields(search, fieldName + "."));
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "No criteria for the imported " + fieldName, e);
			}
		}
		return criteria;
	}

	private JSONObject prefixFields(JSONObject criteria, String prefix) {
		criteria.put("field", prefix + criteria.getString("field"));
		JSONArray children = criteria.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			prefixFields(children.getJSONObject(i), prefix);
		}
		return criteria;
	}

	/**
	 * Whether the relationship type is named as the destination sees it: the inverse name of an active association
	 * type, and no type's name.
	 */
	public boolean isInverseAssociationType(String value) throws Exception {
		if (DataAccessUtil.getInstance().get("AssociationType", new Criteria(Column.getColumn("AssociationType", "NAME"), value, QueryConstants.EQUAL)).containsTable("AssociationType")) {
			return false;
		}
		Criteria inverse = new Criteria(Column.getColumn("AssociationType", "INVERSE_NAME"), value, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AssociationType", "INACTIVE"), Boolean.FALSE, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("AssociationType", inverse).containsTable("AssociationType");
	}
}
