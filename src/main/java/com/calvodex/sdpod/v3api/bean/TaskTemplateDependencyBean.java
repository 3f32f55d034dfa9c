/*
 * Links a parent task template to a child task template, each stored as a nested reference object;
 * ids come through getReferEntityID, and titles are read directly from the nested objects.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

public class TaskTemplateDependencyBean extends EntityBeanObject {

	public TaskTemplateDependencyBean() {

	}

	public Long getParentTaskTemplateId() {
		return getReferEntityID("parent_task_template");
	}

	public String getParentTaskTemplateTitle() {
		// Title getters return null when there is no nested object, but an empty string when it
		// lacks a title, as optString gives.
		EntityBeanObject beanObject = getEntityBeanObject("parent_task_template");
		if (beanObject == null) {
			return null;
		}
		return beanObject.optString("title");
	}

	public Long getChildTaskTemplateId() {
		return getReferEntityID("child_task_template");
	}

	public String getChildTaskTitle() {
		EntityBeanObject beanObject = getEntityBeanObject("child_task_template");
		if (beanObject == null) {
			return null;
		}
		return beanObject.optString("title");
	}

	public Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);

		if (beanObject == null) {
			return null;
		}

		Long returnLong = beanObject.optLong("id");

		if (new Long(0).equals(returnLong)) {
			returnLong = null;
		}

		return returnLong;
	}
	
	private void setReferEntityID( String attributeName, String entity, Long id )
	{
		// A null id writes the NULL marker; a failure from getTempObject is only printed and
		// leaves the attribute unchanged.
		if( id == null )
		{
			put( attributeName, NULL );
		}
		else
		{
			try
			{
				put( attributeName, EntityBeanUtil.getTempObject( entity,id ) );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}
}
