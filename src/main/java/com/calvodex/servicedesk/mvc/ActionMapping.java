package com.calvodex.servicedesk.mvc;

import org.json.JSONObject;

/**
 * The forwards of one route of ui_routes.json ("struts" → "forwards"), with the global ones
 * behind them. A forward is a path, or an object with "path" and "redirect".
 */
public class ActionMapping
{
	private JSONObject forwards;
	private JSONObject globalForwards;

	public ActionMapping(JSONObject forwards, JSONObject globalForwards)
	{
		this.forwards = forwards == null ? new JSONObject() : forwards;
		this.globalForwards = globalForwards == null ? new JSONObject() : globalForwards;
	}

	/**
	 * The route's forward of that name, else the global one, else null (the servlet then goes to
	 * its default page).
	 */
	public ActionForward findForward(String name)
	{
		if (name == null)
		{
			return null;
		}
		Object forward = forwards.has(name) ? forwards.get(name) : globalForwards.opt(name);
		if (forward instanceof JSONObject)
		{
			JSONObject config = (JSONObject) forward;
			return new ActionForward(config.getString("path"), config.optBoolean("redirect", false));
		}
		return forward == null ? null : new ActionForward(forward.toString());
	}
}
