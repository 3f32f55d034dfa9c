/*
 * Returns users for a searchable select box as a JSON array of {id, text} entries, optionally
 * wrapped in a JSONP callback. Without isFilterBySite, execute fetches up to 25 users: across the
 * user's asset sites under restricted access when siteId is -1, from no site for non-admins
 * holding the not-in-any-site role with siteId -1, from the given site otherwise, or with -1 when
 * no siteId is sent. With isFilterBySite, purchase technicians of the given site are listed
 * instead. constructJSONData then puts a -1 prompt first when there is no search text.
 */
package com.calvodex.select2.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class UserSelectTag extends Action
{
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception
	{

		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		PrintWriter out = res.getWriter();
		try
		{
			Map allUsers = new Hashtable();
			String searchText = req.getParameter("searchText");
			String siteId = req.getParameter("siteId");
			String isFilterBySite = req.getParameter("isFilterBySite");
			if (searchText != null && searchText.trim().equals(""))
			{
				searchText = null;
			}
			// Only the presence of isFilterBySite matters, not its value.
			if (isFilterBySite == null)
			{
				Integer userCountAllowed = 25;
				if (siteId != null)
				{
					Long siteIDForFilter = Long.parseLong(siteId);
					if (ServiceDeskUtil.getInstance().isRestrictedAccess() && siteIDForFilter == -1)
					{
						Vector<Long> siteIds = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId(), "Asset");
						for (Long id : siteIds)
						{
							// Merges each site's users by id, so a user in several sites appears
							// once. Once the merged map exceeds 25, entries are removed in
							// Hashtable key order, which follows no sorting, until 25 remain, and
							// later sites are not queried.
							allUsers.putAll(ServiceDeskUtil.getInstance().getAllUser(id, userCountAllowed, searchText));
							if (allUsers.size() > userCountAllowed)
							{
								while (allUsers.size() > userCountAllowed)
								{
									allUsers.remove(allUsers.keySet().iterator().next());
								}
								break;
							}
						}
					}
					else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && siteIDForFilter == -1)
					{
						allUsers = ServiceDeskUtil.getInstance().getAllUser(null, userCountAllowed, searchText);
					}
					else
					{
						allUsers = ServiceDeskUtil.getInstance().getAllUser(Long.parseLong(siteId), userCountAllowed, searchText);
					}
				}
				else
				{
					allUsers = ServiceDeskUtil.getInstance().getAllUser(-1l, userCountAllowed, searchText);
				}

				out.print(this.constructJSONData(req, allUsers, false));
			}
			else
			{
				// siteId is required on this path: if it is absent, parseLong throws and the
				// request ends with HTTP 500.
				allUsers = ServiceDeskUtil.getInstance().getTechniciansForPurchase(Long.parseLong(siteId), searchText);
				out.print(this.constructJSONData(req, allUsers, true));
			}
		}
		catch (Exception e)
		{
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			e.printStackTrace();
		}
		out.close();
		return null;
	}

	private String constructJSONData(HttpServletRequest req, Map allUsers, boolean isFilterBySite) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(req);
		List totalUsers = new ArrayList(allUsers.size());
		JSONObject json = new JSONObject();
		String id = "id";
		String text = "text";
		String htmlCodeForQuot = "&quot;";
		String searchText = req.getParameter("searchText");
		if (searchText == null || searchText.trim().equals(""))
		{
			json = new JSONObject();
			// Both prompts use id -1; the label asks for a technician in the purchase case and for
			// a requester otherwise.
			if (isFilterBySite)
			{
				json.put(id, "-1");
				json.put(text, bnd.getString("sdp.change.bulkoperation.selecttechnician"));
			}
			else
			{
				json.put(id, "-1");
				json.put(text, bnd.getString("sdp.purcase.request.select.requester"));
			}
			totalUsers.add(json);
		}
		Long userId = null;
		final Iterator it = allUsers.keySet().iterator();
		while (it.hasNext())
		{
			userId = (Long) it.next();
			json = new JSONObject();
			json.put(id, userId);
			json.put(text, allUsers.get(userId).toString());
			totalUsers.add(json);
		}
		// The same bracket re-wrap of ArrayList.toString gives a JSON array; the callback is
		// checked only after the data is built.
		final String data = "[" + totalUsers.toString().substring(1, totalUsers.toString().length() - 1) + "]";
		final String callback = getCallback(req);
		return callback == null ? data : callback + "(" + data + ")";
	}

	private String getCallback(HttpServletRequest req)
	{
		String callback = req.getParameter("callback");
		if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches())
		{
			throw new IllegalArgumentException("Invalid callback");
		}
		return callback;
	}
}
