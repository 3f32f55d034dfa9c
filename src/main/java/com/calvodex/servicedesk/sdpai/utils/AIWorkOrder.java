package com.calvodex.servicedesk.sdpai.utils;

/**
 * The subject and content of a request that Zia's predictions (category, template) are asked about;
 * in a training data set, also the request's id and the category or template it was filed under.
 */
public class AIWorkOrder
{
	private String subject;
	private String content;
	private Long workOrderId;
	private String category;
	private String template;

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public Long getWorkOrderId()
	{
		return workOrderId;
	}

	public void setWorkOrderId(Long workOrderId)
	{
		this.workOrderId = workOrderId;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getTemplate()
	{
		return template;
	}

	public void setTemplate(String template)
	{
		this.template = template;
	}
}
