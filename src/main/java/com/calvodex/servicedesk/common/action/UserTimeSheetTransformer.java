/*
 * Renders cells and headers for a time-sheet table of work-log rows. renderCell formats TIMESPENT
 * as hours and minutes and shows TITLE in bold, trimmed to 50 characters with the full title as a
 * tooltip. renderHeader walks every row of the data model to sum TIMESPENT and TOTAL_CHARGE. It
 * publishes the sums as JSON in a request attribute keyed by the view's unique ID, with the charge
 * total also stored on its own. checkIfColumnRendererable hides the TOTAL_CHARGE and TECH_CHARGE
 * columns from users without cost-per-hour permission.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserTimeSheetTransformer extends SDDefaultTransformer{

	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties=tableContext.getRenderedAttributes();
		
		String targetframe = req.getParameter("targetframe");
		String from = req.getParameter("from");
		String scopeid = req.getParameter("scopeid");
		String module = req.getParameter("module");
														
		if(propName!=null && "Chargeid".equals(propName)){
			Long ctId = (Long)tableContext.getPropertyValue();
		}					
		else if(propName!=null && "TIMESPENT".equals(propName)){
			columnProperties.put("VALUE",CommonUtil.getInstance().getHrs_MinsFromMillis((Long)tableContext.getPropertyValue(),req));
		}			
		else if(propName!= null && "TITLE".equals(propName)){
			// The title is HTML-decoded first so stored entities are not encoded twice. The
			// trimmed body text and the full tooltip are then encoded separately for their HTML
			// contexts.
			String title = XSSEncoder.getInstance().decodeHTML((String)tableContext.getPropertyValue());
			columnProperties.put("VALUE","<strong title='"+XSSEncoder.getInstance().encodeHTMLAttribute(title)+"'>"+XSSEncoder.getInstance().encodeHTML(CommonUtil.getInstance().trimStrLength(title,50))+"</strong>");
		}
		else if(propName== null){
			Long ctId = (Long)tableContext.getAssociatedPropertyValue("Chargeid");
		}		
	}	

	public void renderHeader(TransformerContext tableContext) throws Exception
	{
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		Object viewName = tableContext.getViewContext().getUniqueId();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
							   
		if(propName!=null && ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName)) && req.getAttribute("custom_listViewProps") == null) {
			
			//For CalculateTotalForTimeAndCharges
			CVTableModelImpl cvmodel = (CVTableModelImpl)((TableTransformerContext)tableContext).getDataModel();    	
			int colCount = cvmodel.getColumnCount();
			int rowCount = cvmodel.getRowCount();	
			// If a column name is not found, its index stays 0 and column 0 is read in its place.
			int TIMESPENT_index = 0;
			int TOTAL_CHARGE_index = 0;
			Long TIMESPENT_total = 0L;
			Double TOTAL_CHARGE_total = 0.0;
			String[] columns = cvmodel.getColumnNames(cvmodel.getColumns());	
			// If a name appears more than once, the last matching index wins.
			for(int i=0;i<colCount;i++){
			   if("TIMESPENT".equals(columns[i])){
				   TIMESPENT_index= i;			 
			   }
			   else if("TOTAL_CHARGE".equals(columns[i])){
				   TOTAL_CHARGE_index = i;
			   }
			}				
			// For example, rows with TIMESPENT 3600000 and 1800000 give a raw total of 5400000
			// milliseconds, which is then passed to getHrs_MinsFromMillis.
			for(int i=0;i<rowCount;i++){
			 // These casts expect a Long for TIMESPENT and a Double for TOTAL_CHARGE. An empty cell
			 // adds nothing to its total.
			 TIMESPENT_total = TIMESPENT_total + (cvmodel.getValueAt(i,TIMESPENT_index) == null ? 0L : (Long)cvmodel.getValueAt(i,TIMESPENT_index));
			 TOTAL_CHARGE_total = TOTAL_CHARGE_total + (cvmodel.getValueAt(i,TOTAL_CHARGE_index) == null ? 0.0 : (Double)cvmodel.getValueAt(i,TOTAL_CHARGE_index));
			 }
			// The charge total is also stored as a plain Double attribute, apart from the per-view
			// JSON.
			req.setAttribute("TOTAL_CHARGE_total",TOTAL_CHARGE_total);
			JSONObject json = new JSONObject();		
			json.put("TIMESPENT_total",CommonUtil.getInstance().getHrs_MinsFromMillis(TIMESPENT_total,req));
			json.put("TOTAL_CHARGE_total",TOTAL_CHARGE_total.toString());
			// The JSON carries both the display text and the raw numbers, so consumers can compute
			// with the raw values.
			json.put("TIMESPENT_total_actualValue",TIMESPENT_total);
			json.put("TOTAL_CHARGE_total_actualValue",TOTAL_CHARGE_total);
			req.setAttribute("custom_listViewProps"+viewName,json);
		}
	}
	/**
	 * Returns false only for TOTAL_CHARGE or TECH_CHARGE when isAllowedToViewCostPerHour is false;
	 * every other column renders.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		
		String propName = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
		
		if("TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName)){
			boolean isAllowedToViewCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
			 if(!isAllowedToViewCost){
				 return false;
			 }
		}
		
		 return true;
		
	}
	
}
