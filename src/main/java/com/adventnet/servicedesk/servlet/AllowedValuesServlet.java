/*
 * Answers GET requests with a request template's allowed field values as JSON. The template id
 * comes from template_id, or else is looked up from the work order named by request_id. The id
 * list is handed to WorkOrderAPIUtil.getAllAllowedValues, and the result is printed straight to
 * the response writer. Failures are logged and mapped to an HTTP error status.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AllowedValuesServlet extends HttpServlet
{

    private static Logger logger = Logger.getLogger(AllowedValuesServlet.class.getName());

    public AllowedValuesServlet()
    {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            RequestTemplateForm reqTempFOrm = new RequestTemplateForm();
            JSONObject allAllowedValuesObj = new JSONObject();
            String woID = request.getParameter("request_id");
            String templateID = request.getParameter("template_id");
            ArrayList<Long> tempIDList = new ArrayList<>();
            reqTempFOrm.initResponseObj();
            // template_id wins over request_id; if both are null or empty, the list stays empty
            // and is still passed on.
            if(templateID != null && !"".equals(templateID))
            {
                // parseLong throws NumberFormatException for input like "abc", which the catch
                // turns into a 400 status.
                tempIDList.add(Long.valueOf(Long.parseLong(templateID)));
            } else
            if(woID != null && !"".equals(woID))
                tempIDList.add(WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID));
            allAllowedValuesObj = WorkOrderAPIUtil.getInstance().getAllAllowedValues(tempIDList, true, null);
            Logger.getLogger(AllowedValuesServlet.class.getName()).log(Level.FINE, "allAllowedValuesObj : {0}", allAllowedValuesObj);
            response.getWriter().print(allAllowedValuesObj);
        }
        catch(Exception ex)
        {
            Logger.getLogger(AllowedValuesServlet.class.getName()).log(Level.SEVERE, "exception while fetching template allowed vlaues", ex);
            // sendError is only attempted while nothing has been committed, because a committed
            // response can no longer change its status.
            if(!response.isCommitted())
                response.sendError(ex instanceof NumberFormatException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
