package com.calvodex.servicedesk.mvc;

/**
 * Where WebClientServlet goes after an action: it forwards to the path, or redirects to it when
 * redirect is set.
 */
public class ActionForward
{
	private String path;
	private boolean redirect = false;

	public ActionForward(String path)
	{
		this.path = path;
	}

	public ActionForward(String path, boolean redirect)
	{
		this.path = path;
		this.redirect = redirect;
	}

	public String getPath()
	{
		return path;
	}

	public boolean getRedirect()
	{
		return redirect;
	}
}
