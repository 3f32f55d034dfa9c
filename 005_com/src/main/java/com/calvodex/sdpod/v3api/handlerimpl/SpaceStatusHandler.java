/*
 * Extends the cached entity handler so allowed-value listings return only the id, name and color
 * fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SpaceStatusHandler extends CachedEntityHandler{
	public SpaceStatusHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"id","name","color"};
	}
}
