package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sub-entities a module can hold (the modules whose records belong to one of its records).
 * A module with no constant of its own (by its upper-cased API name) is a DEFAULT one. The
 * records of a module's sub-entities are tied to its records in one mapping table for the module.
 */
public enum SDSubEntityEnum {

	DEFAULT,
	SCHEDULED_TIMER;

	/**
	 * The constant of the module; DEFAULT when it has none.
	 */
	public static SDSubEntityEnum fromString(SDModule module) {
		if (module != null && module.getName() != null) {
			for (SDSubEntityEnum subEntity : values()) {
				if (subEntity.name().equalsIgnoreCase(module.getName())) {
					return subEntity;
				}
			}
		}
		return DEFAULT;
	}

	/**
	 * The table that ties the records of the parent module to those of its sub-entities: one for
	 * each parent module, holding a column for each of its sub-entities.
	 */
	public String getMappingTableName(Long parentID) {
		return "SubEntityRef_" + parentID;
	}

	/**
	 * After a sub-entity is added to or removed from a module; nothing more for most of them.
	 */
	public void postDB(EntityEvent event) throws Exception {
	}

	/**
	 * Adds this sub-entity to the module's sub-entities (the "sub_entities" of the request) unless
	 * they hold it already; one the module already has keeps its id. Nothing is added when the
	 * request gives no sub-entities or there is no such module.
	 */
	public void enable(Long entityId, JSONObject configuration, JSONArray subEntityArray) throws Exception {
		SDModule subEntityModule = SDModuleUtil.getModuleDetails(name().toLowerCase());
		if (subEntityArray == null || subEntityModule == null || isPresent(subEntityModule, subEntityArray)) {
			return;
		}
		JSONObject subEntityJSON = new JSONObject().put("sub_entity", new JSONObject().put("id", subEntityModule.getId()).put("name", subEntityModule.getName()));
		if (configuration != null) {
			subEntityJSON.put("configuration", configuration);
		}
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity"), subEntityJSON);
		SDModule module = entityId == null ? null : SDModuleUtil.getModuleDetails(entityId);
		if (module != null) {
			for (SubEntity subEntity : module.getSubEntities().values()) {
				if (subEntityModule.getName().equals(subEntity.getSubEntityName())) {
					bean.setId(subEntity.getId());
				}
			}
		}
		subEntityArray.put(bean);
	}

	private static boolean isPresent(SDModule subEntityModule, JSONArray subEntityArray) {
		for (int i = 0; i < subEntityArray.length(); i++) {
			JSONObject subEntity = subEntityArray.optJSONObject(i) == null ? null : subEntityArray.getJSONObject(i).optJSONObject("sub_entity");
			if (subEntity != null && (subEntityModule.getName().equals(subEntity.optString("name")) || subEntityModule.getId().toString().equals(subEntity.optString("id")))) {
				return true;
			}
		}
		return false;
	}
}
