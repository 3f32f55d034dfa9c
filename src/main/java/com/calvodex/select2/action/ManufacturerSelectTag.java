/*
 * Returns software manufacturers for a searchable select box as a JSON array of {id, text}
 * entries, optionally wrapped in a JSONP callback. Without search text, a -1 prompt entry comes
 * first and manufacturers are listed without a name filter. With search text, names are matched by
 * a LIKE pattern. The site-listing setting caps how many manufacturers are listed, and errors,
 * including a rejected callback, produce HTTP 500.
 */
package com.calvodex.select2.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ManufacturerSelectTag extends Action{
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        final PrintWriter out = res.getWriter();
        try {
            out.print(this.constructJSONData(req));
        }
        catch (final Exception e) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            e.printStackTrace();
        }
        out.close();
        return null;
    }
    
    private String constructJSONData(final HttpServletRequest req)throws Exception {
        final SDResourceBundle bnd = new SDResourceBundle(req);
        final List allmanufacturers = new ArrayList();
        JSONObject json = new JSONObject();
        final String id = "id";
        final String text = "text";
        final String htmlCodeForQuot = "&quot;";
        String searchText = req.getParameter("searchText");
        if (searchText == null || searchText.trim().equals("")) {
            json = new JSONObject();
            json.put(id, "-1");
        	json.put(text, bnd.getString("sdp.software.license.listview.swmfg.filter"));
            allmanufacturers.add(json);
		}
    	Criteria criteria = null;
        // The trimmed text is wrapped in '*' on both sides for a LIKE match on NAME.
        if (searchText != null && !searchText.trim().equals("")){
            criteria = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), "*"+searchText.trim()+"*", QueryConstants.LIKE,false);
        }
        Long manufacturerId = null;
        Row manufacturerRow = null;
        // The manufacturer cap reuses the site-listing setting; zero or less means 100.
        Long allowedMfg = Long.valueOf(ServiceDeskUtil.getInstance().getSiteListing());
        if(allowedMfg <= 0)
        	allowedMfg = 100L;
        // count starts at 1 and is raised after each add, so with a cap of 100 the loop breaks
        // right after the 100th row; the -1 entry is not counted.
        int count = 1;
        final Iterator it = ServiceDeskUtil.getInstance().getSoftwareManufacturerList().getRows("SoftwareManufacturer", criteria);
        while (it.hasNext()) {
            manufacturerRow = (Row)it.next();
            manufacturerId = (Long)manufacturerRow.get("SWMANUFACTURERID");
            json = new JSONObject();
            json.put(id, manufacturerId);
            json.put(text, manufacturerRow.get("NAME").toString());
			allmanufacturers.add(json);
			count++;
			if(count > allowedMfg)
				break;
			
        }
        final String callback = getCallback(req);
        // Re-wraps the ArrayList.toString output as a JSON array, giving '[]' when nothing was
        // added.
        final String array = "["+allmanufacturers.toString().substring(1, allmanufacturers.toString().length()-1)+"]";
        return callback == null ? array : callback+"("+array+")";
    }

    /**
     * Returns null when no callback is sent; a name outside CALLBACK_PATTERN throws, and execute
     * turns that into HTTP 500.
     */
    private String getCallback(final HttpServletRequest req) {
        final String callback = req.getParameter("callback");
        if (callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
            throw new IllegalArgumentException("Invalid callback");
        }
        return callback;
    }
}
