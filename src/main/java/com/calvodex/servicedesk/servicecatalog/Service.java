package com.calvodex.servicedesk.servicecatalog;

/**
 * A service of the catalog (a ServiceDefinition row) as the service lists show it.
 */
public class Service
{
	private Long id;
	private String name;
	private String description;
	private String status;
	private Long owner;
	private String imageName;
	private boolean deleted;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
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

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setOwner(Long owner)
	{
		this.owner = owner;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}
}
