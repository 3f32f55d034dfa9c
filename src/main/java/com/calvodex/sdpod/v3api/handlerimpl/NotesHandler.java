package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of a module's notes (a sub-entity of the record they are written on): the default
 * handling, whose history goes into the record's own; each module's notes handler adds its
 * rules.
 */
public class NotesHandler extends DefaultEntityHandler {

	public NotesHandler(Entity entity) {
		super(entity);
	}
}
