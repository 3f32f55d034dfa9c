package com.calvodex.servicedesk.sdpai.utils;

/**
 * The subject and content of a request that Zia's predictions (category, template) are asked about.
 */
public class AIWorkOrder
{
	private String subject;
	private String content;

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
}
