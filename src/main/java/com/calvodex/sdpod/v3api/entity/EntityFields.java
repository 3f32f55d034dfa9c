package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lookups over an entity's fields.
 */
public class EntityFields {

	private EntityFields() {
	}

	/**
	 * The field of that name; a dotted name ("owner.name") walks through the referred entities.
	 * Null when there is none.
	 */
	public static Field getFieldByName(Entity entity, String fieldName) {
		if (entity == null || fieldName == null) {
			return null;
		}
		Field field = entity.getFieldByName(fieldName);
		if (field == null && fieldName.contains(".")) {
			Field first = entity.getFieldByName(fieldName.substring(0, fieldName.indexOf('.')));
			if (first != null && first.getRefEntity() != null) {
				return getFieldByName(first.getRefEntity(), fieldName.substring(fieldName.indexOf('.') + 1));
			}
		}
		return field;
	}

	public static Field getIdentifierField(Entity entity) {
		return entity == null ? null : entity.getIdentifierField();
	}

	public static List<Field> getFields(Entity entity) {
		return entity.getFields();
	}

	public static Map<String, Field> getFieldMap(Entity entity) {
		return new LinkedHashMap<>(entity.getFieldMap());
	}

	public static Field getFieldByColumnName(Entity entity, String columnName) {
		for (Field field : entity.getFields()) {
			if (columnName != null && columnName.equalsIgnoreCase(field.getColumnName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The fields shown when the entity is referred to from another: the identifier and those
	 * marked partial.
	 */
	public static List<Field> getPartialFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isPartialField() || field.equals(entity.getIdentifierField())) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getUDFHolderFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isUDFFieldHolder()) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The fields that refer to another entity.
	 */
	public static List<Field> getRefEntityFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getRefEntityName() != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The fields through which a sub-entity is served on its own under this entity's path.
	 */
	public static List<Field> getStandaloneCrudFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isStandaloneCRUD()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getUniqueFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isUnique()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getHtmlFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isHtml()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static boolean hasHtmlFields(Entity entity) {
		return !getHtmlFields(entity).isEmpty();
	}

	public static List<Field> getImageFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isImage()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getFieldsByType(Entity entity, FieldType type) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getFieldType() == type) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The field of that name in the group.
	 */
	public static Field getFieldFromGroup(Entity entity, String groupName, String fieldName) {
		for (Field field : entity.getFields()) {
			if (fieldName.equals(field.getName()) && groupName.equals(field.getGroup())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The translated fields of the entity's sub-entities.
	 */
	public static List<Field> getTranslatedSubEntityFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getRefEntity() != null && field.isCollection() && field.getRefEntity() != entity) {
				fields.addAll(getTranslatedFields(field.getRefEntity()));
			}
		}
		return fields;
	}

	public static List<Field> getPIIFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isPIIField()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getTranslatedFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getDefinition().optBoolean("translated")) {
				fields.add(field);
			}
		}
		return fields;
	}

	public static List<Field> getDefaultFieldsForListView(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isDefaultFieldInListView() && !field.isInternal()) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The fields of each group, by group name.
	 */
	public static Map<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
		Map<String, ArrayList<Field>> groups = new LinkedHashMap<>();
		for (Field field : entity.getFields()) {
			if (field.getGroup() != null) {
				groups.computeIfAbsent(field.getGroup(), group -> new ArrayList<>()).add(field);
			}
		}
		return groups;
	}

	/**
	 * The field of entity that refers to referredEntity (or to an entity it extends).
	 */
	public static Field getRelationshipField(Entity entity, Entity referredEntity) {
		if (entity == null || referredEntity == null) {
			return null;
		}
		for (Field field : entity.getFields()) {
			Entity ref = field.getRefEntity();
			if (ref != null && (ref == referredEntity || referredEntity.isDescendantOf(ref))) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The collection field of parentEntity that holds childEntity.
	 */
	public static Field getCollectionFieldFromParentEntity(Entity parentEntity, Entity childEntity) {
		for (Field field : parentEntity.getFields()) {
			if (field.isCollection() && childEntity.getName().equals(field.getRefEntityName())) {
				return field;
			}
		}
		return null;
	}
}
