package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * The validator of an entity, as the registry names it.
 */
public class EntityValidatorUtil {

	private EntityValidatorUtil() {
	}

	public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) {
		return entity.getValidatorInstance();
	}
}
