package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;

public class ChangeNotificationForm extends ActionForm
{
	private String subject;
	private String content;
	private String to;
	private String cc;

	/** The notification's subject. */
	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/** The notification's text. */
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	/** The addresses it goes to, comma separated. */
	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	/** The addresses it is copied to, comma separated. */
	public String getCc()
	{
		return cc;
	}

	public void setCc(String cc)
	{
		this.cc = cc;
	}
}
