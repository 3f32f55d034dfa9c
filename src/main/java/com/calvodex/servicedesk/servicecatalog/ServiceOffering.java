package com.calvodex.servicedesk.servicecatalog;

/**
 * A request template offered under a service of the catalog (a RequestTemplate_List row) as the
 * template lists show it.
 */
public class ServiceOffering
{
	private Long id;
	private String name;
	private String comments;
	private String desc;
	private String status;
	private Double cost;
	private Long parentService;
	private boolean deleted;
	private boolean serviceCatalog;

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

	public void setComments(String comments)
	{
		this.comments = comments;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setCost(Double cost)
	{
		this.cost = cost;
	}

	public void setParentService(Long parentService)
	{
		this.parentService = parentService;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	/**
	 * Marks the template as a service request template of the catalog (not an incident one).
	 */
	public void setAsServiceCatalog()
	{
		this.serviceCatalog = true;
	}
}
