package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The entity "translation": the entities (in a module) whose values are translated, rows of
 * TranslationDetails, kept in the cache that TranslationUtil and TranslationTransformer read.
 */
public class TranslationHandler extends CachedEntityHandler {

	public TranslationHandler(Entity entity) {
		super(entity);
	}
}
