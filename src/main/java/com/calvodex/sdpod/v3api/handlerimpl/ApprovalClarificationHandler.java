package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The help desk's handler of an approval's clarifications: the framework's handling of the entity, whose
 * allowed values the support center edition narrows by the approval's module.
 */
public class ApprovalClarificationHandler extends DefaultEntityHandler {

	public ApprovalClarificationHandler(Entity entity) {
		super(entity);
	}
}
