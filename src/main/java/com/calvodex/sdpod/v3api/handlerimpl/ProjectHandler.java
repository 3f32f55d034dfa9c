package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The project entity's handler, as the task, milestone and change association handlers cast it
 * to write history of a project's children and to check a project's permissions: the project
 * handler of the help desk (ProjectEntityHandler) under the name they use.
 */
public class ProjectHandler extends ProjectEntityHandler {

	public ProjectHandler(Entity entity) {
		super(entity);
	}
}
