/*
 * Serves the help desk's support page and the JSON for each of its sections over Struts dispatch.
 * Each get* handler first turns away users whose type is "Requester" with a localized "Error"
 * entry. Other users get section data built by SupportActionUtil. Every handler, whether it
 * succeeded, was denied or hit an exception, ends in sendResponseAndFlush. That method writes the
 * object as UTF-8 JSON and replaces a null result with a generic error object, so the client
 * always receives a JSON body.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a DispatchAction it runs the method whose name arrives in the mapping's dispatch parameter;
 * when that parameter is absent Struts calls unspecified.
 */
public class SupportAction extends DispatchAction
{

	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// The attribute is set before forwarding so the view reached through the "showSupportPage"
		// forward can read it from the request.
		request.setAttribute("forwardTo", "support");
		return mapping.findForward("showSupportPage");
	}
	public void getCommunityPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject jObj = null;
		SDResourceBundle bnd = new SDResourceBundle(request);
		try
		{
			// If getUserType returns null, equals throws, the catch below leaves jObj null, and
			// the client gets the generic failure message.
			if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			{
				jObj = new JSONObject().put("Error", bnd.getString("sdp.robo.messages.accessdenied"));
			}
			else
			{
				// Unlike the other handlers, the combined result is sent as the top-level object
				// rather than wrapped under a single section key.
				jObj = SupportActionUtil.getCommunityPage(request, bnd);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sendResponseAndFlush(request, response, jObj);
	}

    public void getIssuesFeatureSupport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	JSONObject jObj = null;
        SDResourceBundle bnd = new SDResourceBundle(request);
        // This role lookup sits outside the try, so an exception from it propagates to Struts
        // instead of becoming the JSON error response.
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        try
        {
        	if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			{
				jObj = new JSONObject().put("Error", bnd.getString("sdp.robo.messages.accessdenied"));
			}
			else
			{
				// When the util returns null because no link applies to this user, org.json's put
				// drops the key, so the client receives {} rather than the failure message.
				jObj = new JSONObject().put("issues_features_support", SupportActionUtil.getIssuesFeatureSupport(bnd, isSDAdmin));
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        sendResponseAndFlush(request, response, jObj);
    }
	
    public void getDebugSupport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	JSONObject jObj = null;
        SDResourceBundle bnd = new SDResourceBundle(request);
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        try
        {
        	if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			{
				jObj = new JSONObject().put("Error", bnd.getString("sdp.robo.messages.accessdenied"));
			}
			else
			{
				jObj = new JSONObject().put("debug_support", SupportActionUtil.getDebugSupport(bnd, isSDAdmin));
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        sendResponseAndFlush(request, response, jObj); 
    }

	public void getApplicationStatusCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject jObj = null;
		SDResourceBundle bnd = new SDResourceBundle(request);
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		try
		{
			if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			{
				jObj = new JSONObject().put("Error", bnd.getString("sdp.robo.messages.accessdenied"));
			}
			else
			{
				// The request is passed on so the util can also check the container role
				// SDSiteAdmin, not only SDAdmin.
				jObj = new JSONObject().put("application_status_check", SupportActionUtil.getApplicationStatusCheck(request, bnd, isSDAdmin));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sendResponseAndFlush(request, response, jObj);
	}
    
	public void getForumPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject jObj = null;
		SDResourceBundle bnd = new SDResourceBundle(request);
		try
		{
			if(ServiceDeskUtil.getInstance().getUserType().equals("Requester"))
			{
				jObj = new JSONObject().put("Error", bnd.getString("sdp.robo.messages.accessdenied"));
			}
			else
			{
				jObj = new JSONObject().put("forum", SupportActionUtil.getForumPage(bnd));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		sendResponseAndFlush(request, response, jObj);
	}

	/**
	 * A null jObj is how the handlers signal that building the section failed; a non-null one is
	 * written as given, even if it is empty.
	 */
	private void sendResponseAndFlush(HttpServletRequest request, HttpServletResponse response, JSONObject jObj) throws IOException, JSONException
	{
		PrintWriter out = null;
		if (jObj != null)
		{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		}
		else
		{
			jObj = new JSONObject();
			SDResourceBundle rb = null;
			try
			{
				// The bundle is built again here because the caller's bundle is out of scope. If
				// building it or looking up the key throws, the fixed English text below is used
				// instead, so this branch still produces an "Error" entry.
				rb = new SDResourceBundle(request);
				jObj.put("Error", rb.getString("sdp.community.failed"));
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
				jObj.put("Error", "Error occured while getting Community Page Details");
			}
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		}
		// The writer is flushed so the body is sent, but it is not closed here.
		out.println(jObj.toString());
		out.flush();
	}
}
