package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The transformer of an entity's history diffs (each changed field of a history entry, with its
 * previous and current values) as a sub-entity of the history: the values as the changed field
 * shows them.
 */
public class DefaultHistoryDiffTransformer extends DefaultEntityTransformer {

	public DefaultHistoryDiffTransformer(Entity entity) {
		super(entity);
	}
}
