package com.calvodex.servicedesk.mvc;

/**
 * Where WebClientServlet goes after an action: it forwards to the path, or redirects to it when
 * redirect is set.
 */
public class ActionForward
{
	private String path;
	private boolean redirect;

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

	/**
	 * The browser is sent to the path (a redirect) instead of the page being served from it.
	 */
	public void setRedirect(boolean redirect)
	{
		this.redirect = redirect;
	}

	public boolean getRedirect()
	{
		return redirect;
	}
}
