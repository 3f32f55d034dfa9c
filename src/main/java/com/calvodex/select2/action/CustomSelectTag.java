/*
 * Serves the site list for a searchable select box as a JSON array of {id, text} entries,
 * optionally wrapped in a JSONP callback. execute picks the sites: the user's own sites under
 * restricted access, otherwise all matching sites up to the site-listing limit, and it adds the
 * requested site if that site is absent. constructJSONData puts the -1 and -2 special entries
 * first when there is no search text, then one entry per site, and getCallback checks the callback
 * name. Any exception, including a rejected callback or a non-numeric siteId, is answered with
 * HTTP 500.
 */
package com.calvodex.select2.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class CustomSelectTag extends Action{
    /**
     * Accepts a JavaScript identifier or dotted path such as 'app.cb_1'; anything else, including
     * parentheses or spaces, is refused.
     */
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
    	 
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        final PrintWriter out = res.getWriter();
        try {
            Map userSites = null;
            String searchText = req.getParameter("searchText");
            Long siteId = (req.getParameter("siteId")!=null)?Long.valueOf(req.getParameter("siteId")):null;
            // A blank searchText becomes null here, but the unrestricted site query below reads
            // the raw parameter.
            if (searchText != null && searchText.trim().equals("")) {
                searchText = null;
            }
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            	userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            }
            else{
            	Integer siteCountAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getSiteListing()); 
            	// A site-listing setting of zero or less means a cap of 100.
            	if(siteCountAllowed <= 0)
            		siteCountAllowed = 100;
            	userSites = ServiceDeskUtil.getInstance().getAllMatchingSites(true, siteCountAllowed, req.getParameter("searchText"));
            }
            // Adds the preselected site even when the cap or the search left it out, so the select
            // can show it; -1 is skipped because constructJSONData uses it for its own entry.
            if(siteId!=null&&siteId.longValue()!=-1L&&!userSites.containsKey(siteId)){
            	userSites.put(siteId,ServiceDeskUtil.getInstance().getSiteName(siteId));
            }
            out.print(this.constructJSONData(req, userSites));
        }
        catch (final Exception e) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            e.printStackTrace();
        }
        out.close();
        return null;
    }
    
    private String constructJSONData(final HttpServletRequest req,Map userSites)throws Exception {
        
        final SDResourceBundle bnd = new SDResourceBundle(req);//multi-lang
        final List allsites = new ArrayList(userSites.size());
        JSONObject json = new JSONObject();
        final String id = "id";
        final String text = "text";
        final String htmlCodeForQuot = "&quot;";
        final String searchText = req.getParameter("searchText");
        if (searchText == null || searchText.trim().equals("")) {
            json = new JSONObject();
            json.put(id, "-1");
            // noallsiteoption 'yes' labels -1 as no site, 'no' labels it as choose site, and
            // anything else, absence included, labels it as all sites.
            if(req.getParameter("noallsiteoption") != null && "yes".equals(req.getParameter("noallsiteoption"))){
        		json.put(text, bnd.getString("sdp.admin.technician.addtechnician.nosite"));
        	}else if("no".equals(req.getParameter("noallsiteoption"))) {
        		json.put(text, bnd.getString("sdp.asset.assignOwner.chooseSite"));
        	}
        	else{
        		json.put(text, bnd.getString("sdp.reports.globalview.allsites"));
        	}
            allsites.add(json);
            // The -2 no-site entry needs nonotinanysite to be absent and noallsiteoption not to be
            // 'yes' (in that case -1 already carries that label). The user must also hold either
            // role or have unrestricted access.
            if((req.getParameter("nonotinanysite")==null)&&(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")||ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||!ServiceDeskUtil.getInstance().isRestrictedAccess())&&(!"yes".equals(req.getParameter("noallsiteoption")))){
	            json = new JSONObject();
	            json.put(id, "-2");
	            json.put(text, bnd.getString("sdp.admin.technician.addtechnician.nosite"));
	            allsites.add(json);
            }
		}
		Long siteId = null;
        final Iterator it = userSites.keySet().iterator();
        while (it.hasNext()) {
            siteId = (Long)it.next();
            json = new JSONObject();
            json.put(id, siteId);
            json.put(text, userSites.get(siteId).toString());
			allsites.add(json);
        }
        final String callback = getCallback(req);
        // ArrayList.toString yields '[a, b]' built from each JSONObject's text, so stripping and
        // re-adding the brackets gives a JSON array, and '[]' when the list is empty.
        final String data = "["+allsites.toString().substring(1, allsites.toString().length()-1)+"]";
        return (callback != null) ? callback+"("+data+")" : data;
    }

    private String getCallback(final HttpServletRequest req) {
        final String callback = req.getParameter("callback");
        if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
            throw new IllegalArgumentException("Invalid callback");
        }
        return callback;
    }
}
