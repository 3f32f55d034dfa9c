package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SpaceUnitHandler extends CachedEntityHandler {

	public SpaceUnitHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Allowed-values responses carry only id, name and is_default.
	 */
	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"id","name","is_default"};
	}

}
