/*
 * Renders the cells and headers of a time-sheet list view on top of SDDefaultTransformer.
 * renderCell lets the superclass fill the rendered attributes first, then replaces VALUE for
 * time-spent cells (milliseconds shown as hours and minutes) and for title cells (shown as a
 * trimmed, encoded strong element whose tooltip holds the full title). renderHeader handles the
 * TIMESPENT and TOTAL_CHARGE headers: it sums both columns over every row of the table model and
 * saves the totals in the request as a JSON object keyed by the view's unique id.
 * checkIfColumnRendererable hides the two charge columns from users who may not view cost per
 * hour.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserTimeSheetTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(UserTimeSheetTransformer.class.getName());
	
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		// The superclass runs first so the rendered-attributes map already holds its defaults;
		// each branch below overwrites only the VALUE entry.
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String targetFrame = req.getParameter("targetframe");
		String from = req.getParameter("from");
		String scopeid = req.getParameter("scopeid");
		String module=req.getParameter("module");
		if(propName!=null && "Chargeid".equals(propName))
		{
			Long chargeid= (Long) tableContext.getPropertyValue();
		}
		else if(propName!=null && "TIMESPENT".equals(propName))
		{
			// The cell value must be a Long holding milliseconds; getHrs_MinsFromMillis formats it
			// using the current request.
			columnProperties.put("VALUE", CommonUtil.getInstance().getHrs_MinsFromMillis((Long) tableContext.getPropertyValue(),req));
		}
		else if(propName!=null && "TITLE".equals(propName))
		{
			String title = (String) tableContext.getPropertyValue();
			// Decoding first means a title stored already encoded is not encoded twice: "A &amp;
			// B" becomes "A & B" and is then encoded once below.
			title = XSSEncoder.getInstance().decodeHTML(title);
			// The tooltip is encoded for an attribute context because it is placed inside the
			// single-quoted title attribute built below.
			String tooltip = XSSEncoder.getInstance().encodeHTMLAttribute(title);
			// Trimming to 50 characters happens before encoding, so an entity such as &amp; is
			// never cut in half; the tooltip keeps the full title.
			String displayTitle = XSSEncoder.getInstance().encodeHTML(CommonUtil.getInstance().trimStrLength(title,50));
			columnProperties.put("VALUE", "<strong title='" + tooltip + "'>" + displayTitle + "</strong>");
		}
		else if(propName==null)
		{
			Long associatedEntityId = (Long) tableContext.getAssociatedPropertyValue("Chargeid");
			
		}
	}
	public void renderHeader(TransformerContext tableContext)
	{
		super.renderHeader(tableContext);
		try
		{
			String propName = tableContext.getPropertyName();
			Object viewName = tableContext.getViewContext().getUniqueId();
			
			HttpServletRequest req = tableContext.getViewContext().getRequest();
            // Totals are worked out only while rendering the TIMESPENT or TOTAL_CHARGE header, and
            // only when the request has no attribute named exactly custom_listViewProps.
            if (propName != null && ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName))
                    && req.getAttribute("custom_listViewProps") == null)
            {
                CVTableModelImpl cvmodel = (CVTableModelImpl) ((TableTransformerContext) tableContext)
                        .getDataModel();
                int colCount = cvmodel.getColumnCount();
                int rowCount = cvmodel.getRowCount();
                // Both indexes start at 0 and are set by matching the model's column names against
                // the two aliases.
                int TIMESPENT_index = 0;
                int TOTAL_CHARGE_index = 0;
                Long TIMESPENT_total = 0L;
                Double TOTAL_CHARGE_total = 0.0;
                String[] columns = cvmodel.getColumnNames(cvmodel.getColumns());
                for (int i = 0; i < colCount; i++)
                {
                    if ("TIMESPENT".equals(columns[i]))
                    {
                        TIMESPENT_index = i;
                    }
                    else if ("TOTAL_CHARGE".equals(columns[i]))
                    {
                        TOTAL_CHARGE_index = i;
                    }
                }
                // Every row in the model is added to the totals. For example, time values of
                // 3600000 and 1800000 give a TIMESPENT_total of 5400000 ms, which is then
                // formatted as hours and minutes.
                for (int i = 0; i < rowCount; i++)
                {
                    // An empty cell adds nothing to its total.
                    Object timeSpent = cvmodel.getValueAt(i, TIMESPENT_index);
                    Object totalCharge = cvmodel.getValueAt(i, TOTAL_CHARGE_index);
                    if (timeSpent != null)
                    {
                        TIMESPENT_total += (Long) timeSpent;
                    }
                    if (totalCharge != null)
                    {
                        TOTAL_CHARGE_total += (Double) totalCharge;
                    }
                }
                req.setAttribute("TOTAL_CHARGE_total", TOTAL_CHARGE_total);
                // The JSON holds each total twice: once formatted for display, and once as the raw
                // value under the _actualValue key.
                JSONObject json = new JSONObject();
                json.put("TIMESPENT_total", CommonUtil.getInstance().getHrs_MinsFromMillis(TIMESPENT_total, req));
                json.put("TOTAL_CHARGE_total", TOTAL_CHARGE_total.toString());
                json.put("TIMESPENT_total_actualValue", TIMESPENT_total);
                json.put("TOTAL_CHARGE_total_actualValue", TOTAL_CHARGE_total);
                
                // The view's unique id is added to the key so that two list views on one request
                // keep separate totals.
                req.setAttribute("custom_listViewProps" + viewName, json);
            }
		}
		catch (Exception ex)
		{
			// Any failure in the totals is logged at INFO with only its message; the superclass
			// header has already been rendered by then.
			logger.log(Level.INFO,"\u00a0Exception\u00a0occurs\u00a0while\u00a0rendering\u00a0headers\u00a0of\u00a0listview\u00a0:\u00a0{0}",ex.getMessage());
		}
	}
	/**
	 * Returning false hides the column. TOTAL_CHARGE and TECH_CHARGE depend on the cost-per-hour
	 * permission, and every other column returns true.
	 */
	protected boolean checkIfColumnRendererable( TransformerContext tableContext) throws Exception
	{
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if ("TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName))
		{
			boolean isAllowedToViewCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
			if (!isAllowedToViewCost)
			{
				return false;
			}
		}
		return true;
	}
	
	
}
