package com.adventnet.servicedesk.helpdesk;

/**
 * One choice of a list shown to the user (a drop-down's option, a picklist's value): the id sent
 * back and the name shown.
 */
public class CommonListForm
{
	private String id = null;
	private String name = null;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
