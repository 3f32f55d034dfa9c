package com.calvodex.jobscheduler;

import java.util.HashMap;

/**
 * Objects a one-time job needs that do not go into its JSON input (forms, beans, lists), held in
 * memory with the queued job and read back by name by its executor (JobQueue keeps it for a job
 * left in the database alone). A job loaded from the database after a restart finds it empty.
 */
public class JobInputObjectStore
{
	private final HashMap<String, Object> objects = new HashMap<String, Object>();

	public void addObject(String name, Object value)
	{
		objects.put(name, value);
	}

	public Object getObject(String name)
	{
		return objects.get(name);
	}

	public boolean isEmpty()
	{
		return objects.isEmpty();
	}
}
