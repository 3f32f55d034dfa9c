package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The task templates' validator (the task_template entity's): the base of the validators of the templates
 * linked to project and milestone templates (ProjectTaskTemplateValidator), and what
 * TaskTemplateAssociationValidator runs on a linked template's fields. Its fields are checked as the registry
 * defines them.
 */
public class TaskTemplateValidator extends DefaultEntityValidator {

	public TaskTemplateValidator(Entity entity) {
		super(entity);
	}
}
