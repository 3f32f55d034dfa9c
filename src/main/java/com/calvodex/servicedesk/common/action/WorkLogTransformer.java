/*
 * Renders cells and headers of the work-log list view built by WorkLogViewController. renderCell
 * checks edit permission once per request, then adds an edit-form link to permitted cells and
 * formats technician, time, charge and description values. renderHeader adds the cost unit to
 * charge headers and fills a per-view JSON with totals from the "DUMMY" request attribute.
 * setTotal_Time_Charge must therefore have run earlier in the same request.
 * checkIfColumnRendererable hides cost columns, and under an MSP license a contract rule can
 * override that.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WorkLogTransformer extends SDDefaultTransformer{
	
	public void renderCell(TransformerContext tableContext) throws Exception
	{ 
		super.renderCell(tableContext);
		XSSEncoder xssEncoder = XSSEncoder.getInstance();

		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties=tableContext.getRenderedAttributes();
		String from = req.getParameter("from");
		String scopeid = req.getParameter("scopeid");
		String module = req.getParameter("module");
		String associatedEntity=req.getParameter("associatedEntity");										   
		String assocID = req.getParameter("associatedEntityID");
		// A non-empty associatedEntityID parameter is used first; otherwise the value falls back
		// to a request attribute, which may be null.
		Long associatedEntityID= (assocID!=null && !"".equals(assocID)) ? new Long(assocID.toString()):(Long)req.getAttribute("associatedEntityID");
		Boolean isEditPermitted = false;
		// The first cell computes the permission and caches it in the request, so later cells
		// reuse it.
		if(req.getAttribute("WorkLogEditable") == null) {
			req.setAttribute("WorkLogEditable",WorkLogUtil.getInstance().checkWorkLogPermissions(associatedEntity,associatedEntityID,new SDRequestWrapper(req)));
		}
		isEditPermitted =(Boolean)req.getAttribute("WorkLogEditable");
		
		Long colConfListId=(Long)tableContext.getColumnConfigRow().get("CONFIGNAME");
		String viewName = ServiceDeskUtil.getInstance().getColumnConfigListName(colConfListId);
		// The link goes on the row-level cell (null property), on TECHNICIANID, and on TIMESPENT
		// except in the print view.
		if(isEditPermitted && (propName == null || "TECHNICIANID".equals(propName) || ("TIMESPENT".equals(propName) && !"WorkLogPrintView".equals(viewName))) ){						
			
			Long chargeid = (Long)tableContext.getAssociatedPropertyValue("Chargeid");
			// Text parameters are URL-encoded, while chargeid and associatedEntityID are Longs
			// concatenated as they are. A null scopeid becomes the text "null".
			String link = "javascript:loadWorkLogForm('" + "module="+ xssEncoder.encodeURL(module) +"&mode=editworklog&worklogid="+chargeid+"&scopeid="+(scopeid != null ? xssEncoder.encodeURL(scopeid) : scopeid)+"&associatedEntity="+ xssEncoder.encodeURL(associatedEntity) +"&submitaction=ViewWorkLog&associatedEntityID="+associatedEntityID+"','"+xssEncoder.encodeURL(from)+"')";
			columnProperties.put("LINK",link);
			}
		if(propName!=null && "TECHNICIANID".equals(propName))
		{
			Object propValue = tableContext.getPropertyValue();
			// A Long is treated as a user ID and replaced by the encoded display name; any other
			// value is shown unchanged.
			if(propValue instanceof Long) {
				columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long)propValue)));
			} else {
				columnProperties.put("VALUE", propValue);
			}
		}
		else if("TIMESPENT".equals(propName)){
			columnProperties.put("VALUE",CommonUtil.getInstance().getHrs_MinsFromMillis((Long)tableContext.getPropertyValue(),req));
		}
		else if("TOTAL_CHARGE".equals(propName) || "OTHER_CHARGE".equals(propName)){
			// For example, 7.456 is formatted as "7.46" and parsed back to 7.46.
			columnProperties.put("VALUE",roundTwoDecimals((Double)tableContext.getPropertyValue()));
		}			
		else if("DESCRIPTION".equals(propName)) {

			String descValue = (String) columnProperties.get("VALUE");
			// Both CRLF and LF become <br/>, and a lone CR is left alone; the rendered VALUE must
			// be non-null.
			descValue = descValue.replaceAll("(\r\n|\n)", "<br/>");
			columnProperties.put("VALUE", descValue);
		}
	}
	private Double roundTwoDecimals(Double d) {
		// Locale.ENGLISH fixes '.' as the decimal separator so Double.parseDouble can read the
		// output, and the pattern "#.##" has no grouping separator.
		DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		Double val =Double.parseDouble(df.format(d));
		return val;
	}
	
	public void renderHeader(TransformerContext tableContext) throws Exception
	{
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();	
		Object viewName=tableContext.getViewContext().getUniqueId();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		 if(propName!=null && ("OTHER_CHARGE".equals(propName) || "TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName))){
			 String cost_unit=CommonUtil.getInstance().getCostUnit();
			 // For example, the header becomes the display name followed by the cost unit in
			 // parentheses.
			 tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName()+" ("+cost_unit+")");
		 }
		 if(propName!=null && ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName)) && req.getAttribute("custom_listViewProps"+viewName)==null ) {
			 req.setAttribute("custom_listViewProps"+viewName, new JSONObject());
		 }
		 if("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName)) {
			 JSONObject json = (JSONObject)req.getAttribute("custom_listViewProps"+viewName);
			 // The list indices are 0 and 1 for the charge (string and numeric) and 2 and 3 for
			 // time (formatted and milliseconds).
			 ArrayList<Object> dummy = (ArrayList<Object>)req.getAttribute("DUMMY");
			 if("TIMESPENT".equals(propName)) {
				 json.put("TIMESPENT_total",dummy.get(2));
				 json.put("TIMESPENT_total_actualValue",dummy.get(3));
			 } else if("TOTAL_CHARGE".equals(propName)) {
				 try {
				 // If the charge items cannot be parsed as numbers, an MSP license stores them
				 // unrounded, and otherwise the exception is rethrown.
				 json.put("TOTAL_CHARGE_total",roundTwoDecimals(new Double(dummy.get(0).toString())));
				 json.put("TOTAL_CHARGE_total_actualValue",roundTwoDecimals(new Double(dummy.get(1).toString())));
				 } catch (Exception ex) {
					 if(ServiceDeskUtil.getInstance().isMSPLicense()) {
							 json.put("TOTAL_CHARGE_total",dummy.get(0));
							 json.put("TOTAL_CHARGE_total_actualValue",dummy.get(1));
					 } else {
						 throw ex;
					 }
				 }
			 }
		 }
	}
	
	/**
	 * Cost columns follow isAllowedToViewCostPerHour. Under an MSP license, a request in a
	 * contract uses isAllowedToViewTotalCost instead. That path requires a numeric
	 * associatedEntityID parameter.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
	
		String propName = (String)tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if("TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName)){
			boolean isAllowedToViewCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
			if (ServiceDeskUtil.getInstance().isMSPLicense()){
                HttpServletRequest req = tableContext.getViewContext().getRequest();
                String associatedEntity = req.getParameter("associatedEntity");
				if("request".equalsIgnoreCase(associatedEntity)){
                    Long associatedEntityID= new Long (req.getParameter("associatedEntityID"));
					MSPBillingUtilStub billingStub = MSPFactory.getMSPBillingUtil();
					if(billingStub.isRequestInContract(new Long(associatedEntityID))){
						isAllowedToViewCost = billingStub.isAllowedToViewTotalCost();
					}
				}
			}
			if(!isAllowedToViewCost){
				return false;
			}
		}else if("WORKLOGTYPE".equals(propName)) {
                }
		
		return true;
		
	}
}
