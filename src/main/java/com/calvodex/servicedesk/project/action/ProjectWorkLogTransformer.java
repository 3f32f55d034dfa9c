/*
 * Renders cells of the per-technician work-log list. A technician cell becomes an HTML-encoded
 * name link that opens that user's timesheet dialog, with the email below it. A TimeSpent cell is
 * shown in hours and minutes. The TimeSpent header sums the column over all rows and stores the
 * total as JSON in a request attribute keyed by the view's unique id. The entityid and entity
 * request parameters go into the timesheet URL.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProjectWorkLogTransformer extends SDDefaultTransformer {

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        // Cells other than TECHNICIANID and TimeSpent keep the base rendering.
        if(propName != null && "TECHNICIANID".equals(propName)){
            Object value = tableContext.getPropertyValue();
            columnProperties.put("VALUE", constructTitleDIV(value , tableContext));
        } else if (propName != null && "TimeSpent".equals(propName)) {
            // TimeSpent is the summed column from the work-log query and is read as a Long.
            Long value = (Long)tableContext.getPropertyValue();
            columnProperties.put("VALUE", constructTimeSpentDIV(value , req));
        }
    }


    private String constructTitleDIV(Object user,TransformerContext tableContext) throws Exception {
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        XSSEncoder xssEncoder = XSSEncoder.getInstance();
        // entityid is parsed to a Long before it goes into the URL, and entity is URL-encoded.
        Long entityid = new Long(req.getParameter("entityid"));
        String entity = req.getParameter("entity");
        Object userName = user;
        Long userId = null;
        // A Long value is the raw user id and is turned into an encoded display name. Any other
        // value is encoded and shown as the name, and the id is read from TECHNICIANID_IDValue.
        if(user instanceof Long){
            userName = xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long)user));
            userId = (Long)user;
        } else {
            userName = xssEncoder.encodeHTML(String.valueOf(user));
            userId = (Long) tableContext.getAssociatedPropertyValue("TECHNICIANID_IDValue");
        }
        // A null or blank email is shown as "-".
        String mailID= ServiceDeskUtil.getInstance().getUserEMailID(userId);
        if ((mailID==null) || mailID.trim().equals("")) {
            mailID = "-";
        }
        String empty = "";

        // SUBREQUEST=true is passed to the timesheet page together with the user, entity id and
        // entity type.
        String url = "project/UserTimeSheet.jsp?userid="+userId+"&entityid="+entityid+"&entity="+xssEncoder.encodeURL(entity)+"&SUBREQUEST=true";
        // The user name and email are HTML-encoded. The tooltip and dialog title come from the
        // resource bundle and are inserted as they are.
        String output = "<a href='javascript:void(0)' class='proj-membername-link1' title=\""+ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.project.tooltip.timesheet")+"\" onclick=\"showURLInDialog('"+url+"',' top=50, left=400, title="+ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.timesheet")+"')\" >"+userName +"</a>"+empty + "<br><span class='proj-member-email'>" + xssEncoder.encodeHTML(mailID) + "</span>";
        return output;
    }

    private String constructTimeSpentDIV(Long timeInLong,HttpServletRequest req) throws Exception{
        // The value is formatted by CommonUtil.getHrs_MinsFromMillis for the request's locale
        // settings.
        String timeInHrs_Mins =CommonUtil.getInstance().getHrs_MinsFromMillis(timeInLong ,req);
        return "<div class='proj-timesheet-timer'>" + timeInHrs_Mins + "</div>";
    }


     @Override
    public void renderHeader(TransformerContext tableContext)
    throws Exception {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
        Object viewName =   tableContext.getViewContext().getUniqueId();
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        // The total is computed only while rendering the TimeSpent header, from every row in the
        // data model.
        if((propName != null) && "TimeSpent".equals(propName))
        {
            CVTableModelImpl cvmodel =(CVTableModelImpl)((TableTransformerContext)tableContext).getDataModel();
            int colCount = cvmodel.getColumnCount();
            int rowCount = cvmodel.getRowCount();
            int TIMESPENT_index = 0;
            Long TIMESPENT_total= 0L;
            String[] columns = CVTableModelImpl.getColumnNames(cvmodel.getColumns());
            // Finds the TimeSpent column by name; if no column matches, index 0 is used.
            for(int i=0;i<colCount;i++){
                if("TimeSpent".equals(columns[i])){
                    TIMESPENT_index = i;
                }
            }
            // Each cell is unboxed to add it, so every row must hold a Long. For example, rows of
            // 3600000 and 1800000 give a total of 5400000.
            for(int i=0;i<rowCount;i++)
            {
                TIMESPENT_total= TIMESPENT_total+(Long)cvmodel.getValueAt(i, TIMESPENT_index);

            }

            JSONObject json = new JSONObject();
            json.put("TIMESPENT_total",CommonUtil.getInstance().getHrs_MinsFromMillis(TIMESPENT_total,req));
            // Both the formatted total and the raw number are sent so the page can show one and
            // use the other.
            json.put("TIMESPENT_total_value",    TIMESPENT_total.toString());

            // Keying the attribute by the view's unique id keeps totals from several list views on
            // one page apart.
            req.setAttribute("custom_listViewProps"+viewName,json);
        }

     }


}
