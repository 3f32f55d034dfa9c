/*
 * Customizes the cells and headers of the work-log list tables. renderCell turns technician and
 * time-spent cells into display values. When the user may edit work logs, it also attaches a
 * script link that opens the edit form for that row. renderHeader adds the cost unit to the charge
 * headers and copies the list totals into a per-view JSON object in the request;
 * WorkLogViewController.setTotal_Time_Charge stores those totals in the request attribute DUMMY.
 * checkIfColumnRendererable drops the total and technician charge columns for users who are not
 * allowed to see cost per hour.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WorkLogTransformer extends SDDefaultTransformer
{
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        HttpServletRequest req = (HttpServletRequest) tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        req.getParameter("targetframe");
        String from = req.getParameter("from");
        String scopeid = req.getParameter("scopeid");
        String module = req.getParameter("module");
        String associatedEntity = req.getParameter("associatedEntity");
        // The associatedEntityID parameter must be numeric; if it is missing or not a number, this
        // throws NumberFormatException before any cell is rendered.
        Long associatedEntityID = new Long(req.getParameter("associatedEntityID"));
        
        Boolean isEditPermitted = false;
        // The permission result is cached as a request attribute, so the check runs once per
        // request even though renderCell runs for every cell.
        if (req.getAttribute("WorkLogEditable") == null) {
            req.setAttribute("WorkLogEditable", WorkLogUtil.getInstance().checkWorkLogPermissions(associatedEntity, associatedEntityID, new SDRequestWrapper(req)));
        }
        isEditPermitted = (Boolean) req.getAttribute("WorkLogEditable");
        String viewName  = (String) tableContext.getColumnConfigRow().get(1);
        // The edit link goes on cells with no property name, on the technician cell, and on the
        // time-spent cell unless the column config row's value at index 1 is WorkLogPrintView.
        if (isEditPermitted && (propName == null || "TECHNICIANID".equals(propName) || ("TIMESPENT".equals(propName) && !("WorkLogPrintView".equals(viewName)))))
        {
            Long chargeid = (Long) tableContext.getAssociatedPropertyValue("Chargeid");
            // Text values pass through encodeParam and from passes through escapeScriptString, so
            // none of them can close the single-quoted script string. The two IDs are concatenated
            // as they are, so a null chargeid appears as the text null.
            String link = "javascript:loadWorkLogForm('module=" + encodeParam(module) + "&mode=editworklog&worklogid=" + chargeid + "&scopeid=" + encodeParam(scopeid)+"&associatedEntity="+encodeParam(associatedEntity)+"&submitaction=ViewWorkLog&associatedEntityID="+associatedEntityID+"','"+escapeScriptString(from)+"')";
            columnProperties.put("LINK", link);
        }
        // When the getasjson parameter is present, the technician cell keeps its raw value instead
        // of the display name.
        if (propName != null &&  ("TECHNICIANID".equals(propName)) && (req.getParameter("getasjson") == null))
        {
            Object propValue = tableContext.getPropertyValue();
            if (propValue instanceof Long)
            {
                columnProperties.put("VALUE", CommonUtil.getInstance().getDispUserName((Long) propValue));
            }
            else
            {
                columnProperties.put("VALUE", propValue);
            }
        }
        else if (propName != null && "TIMESPENT".equals(propName))
        {
            // Time spent is held in milliseconds and is shown as hours and minutes.
            columnProperties.put("VALUE", CommonUtil.getInstance().getHrs_MinsFromMillis((Long) tableContext.getPropertyValue(),req));
        }
    }

    /**
     * URL-encodes first and then escapes the result. For example, a space becomes a plus sign, and
     * the plus sign then becomes a Unicode escape. A null value is encoded as the text null.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
        return escapeScriptString(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }

    /**
     * Keeps only ASCII letters and digits and rewrites every other char as a six-character Unicode
     * escape with four lowercase hex digits, so quotes, backslashes and angle brackets never
     * appear literally. The c < 128 test excludes non-ASCII letters that isLetterOrDigit alone
     * would pass. Each UTF-16 unit is escaped separately, so a character outside the Basic
     * Multilingual Plane yields two escapes.
     */
    private static String escapeScriptString(String value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c))
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void renderHeader(TransformerContext tableContext) throws Exception
    {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();

        Object viewName = tableContext.getViewContext().getUniqueId();
        HttpServletRequest req = (HttpServletRequest) tableContext.getViewContext().getRequest();
        if (propName != null && ("OTHER_CHARGE".equals(propName) || "TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName)))
        {
            String cost_unit = CommonUtil.getInstance().getCostUnit();
            tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName() + " (" + cost_unit + ")");
        }

        // The JSON object is created once per view unique id within a request and is shared by the
        // TIMESPENT and TOTAL_CHARGE headers.
        if (propName != null && ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName) )&& req.getAttribute("custom_listViewProps" + viewName) == null)
        {

            req.setAttribute("custom_listViewProps" + viewName, new JSONObject());
        }
        if ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName) )
        {
            JSONObject json = (JSONObject) req.getAttribute("custom_listViewProps" + viewName);
            // DUMMY must already hold the four totals that setTotal_Time_Charge set earlier in
            // this request. Indexes 0 and 1 hold the charge total as text and as a Double; indexes
            // 2 and 3 hold the time total formatted and in milliseconds.
            ArrayList dummy = (ArrayList)req.getAttribute("DUMMY");
            if ("TIMESPENT".equals(propName))
            {
                json.put("TIMESPENT_total", dummy.get(2));
                json.put("TIMESPENT_total_actualValue", dummy.get(3));
            }
            else if ("TOTAL_CHARGE".equals(propName))
            {
                json.put("TOTAL_CHARGE_total", dummy.get(0));
                json.put("TOTAL_CHARGE_total_actualValue", dummy.get(1));
            }
        }
    }
    
    protected boolean checkIfColumnRendererable( TransformerContext tableContext) throws Exception
    {
        String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        
        // OTHER_CHARGE is not checked here, so every user still sees it.
        if ( "TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName) )
        {
            boolean isAllowedToViewCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
            if(!isAllowedToViewCost)
            {
                return false;
            }
        }
        
        return true;
    }
}
