/*
 * Renders the cells and headers of a worklog list view. renderCell checks the user's edit
 * permission once per request and caches it in the WorkLogEditable attribute. For editable rows it
 * adds a javascript link that opens the edit form for the row's Chargeid, then sets a display
 * VALUE for each kind of column. renderHeader adds the cost unit to charge headers. It also copies
 * the totals that WorkLogViewController.setTotal_Time_Charge stored in the DUMMY request attribute
 * into a JSON object under custom_listViewProps plus the view id. checkIfColumnRendererable hides
 * charge columns based on cost permission, with a contract-based override on MSP/SCP installs.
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
import com.calvodex.servicedesk.utils.HtmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class WorkLogTransformer extends SDDefaultTransformer
{
	private static Logger logger = Logger.getLogger(WorkLogTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		XSSEncoder xssEncoder = XSSEncoder.getInstance();
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String from = req.getParameter("from");
		String scopeid = req.getParameter("scopeid");
		String module=req.getParameter("module");
		
		String associatedEntity= req.getParameter("associatedEntity");
		String assocID = req.getParameter("associatedEntityID");
		// A non-empty associatedEntityID parameter takes precedence over the request attribute; a
		// non-numeric parameter throws NumberFormatException here.
		Long associatedEntityID = (assocID != null && !"".equals(assocID)) ? new Long(assocID.toString()) : (Long) req.getAttribute("associatedEntityID");
				
		Boolean isEditPermitted = false;
		// Only the first cell rendered in a request runs the permission check; later cells reuse
		// the cached Boolean.
		if (req.getAttribute("WorkLogEditable") == null)
		{
			req.setAttribute("WorkLogEditable", WorkLogUtil.getInstance().checkWorkLogPermissions(associatedEntity, associatedEntityID, new SDRequestWrapper(req)));
		}
		isEditPermitted = (Boolean) req.getAttribute("WorkLogEditable");
		
		String link=null;
		Long colConfListId = (Long) tableContext.getColumnConfigRow().get("CONFIGNAME");
		String viewName = ServiceDeskUtil.getInstance().getColumnConfigListName(colConfListId);
		// The edit link goes on cells with no property, on TECHNICIANID cells, and on TIMESPENT
		// cells except in the WorkLogPrintView column configuration.
		if (isEditPermitted && (propName==null || "TECHNICIANID".equals(propName) ||("TIMESPENT".equals(propName)&& !("WorkLogPrintView".equals(viewName)))))
		{
			Long chargeid= (Long) tableContext.getAssociatedPropertyValue("Chargeid");
			// String request parameters are URL-encoded before they are placed in the script;
			// chargeid and associatedEntityID are numbers and are concatenated directly.
			link = "javascript:loadWorkLogForm('module="+xssEncoder.encodeURL(module)+"&mode=editworklog&worklogid="+chargeid+"&scopeid="+xssEncoder.encodeURL(scopeid)+"&associatedEntity="+xssEncoder.encodeURL(associatedEntity)+"&submitaction=ViewWorkLog&associatedEntityID="+associatedEntityID+"','"+xssEncoder.encodeURL(from)+"')";
			columnProperties.put("LINK", link);
		}
		
		
		if (propName != null && "TECHNICIANID".equals(propName)){
		    Object propValue = tableContext.getPropertyValue();
			// A Long value is treated as a user id, resolved to a display name and HTML-encoded;
			// any other value is passed through unchanged.
			if(propValue instanceof Long) {
				columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long) propValue)));
			} else {
				columnProperties.put("VALUE", propValue);
			}
		}
		
		else if ("TIMESPENT".equals(propName)){
			columnProperties.put("VALUE", CommonUtil.getInstance().getHrs_MinsFromMillis((Long) tableContext.getPropertyValue(),req));
		}
		else if(!"TOTAL_CHARGE".equals(propName) && !"OTHER_CHARGE".equals(propName) && (propName == null || !propName.contains("UDF_DOUBLE") || tableContext.getPropertyValue()==null))
		{
			if("DESCRIPTION".equals(propName))
			{
				String descValue=(String)tableContext.getPropertyValue()!=null?(String)tableContext.getPropertyValue():"";
				// Line-break tags, in any case and with any attributes, are swapped for a marker
				// so they survive plain-text extraction and HTML encoding. For example, "a<BR/>b"
				// becomes "abr2brb" and is restored as "a<br />b".
				String value = descValue.replaceAll("(?i)<br[^>]*>", "br2br");
				value = XSSEncoder.getInstance().encodeHTML(HtmlParser.getInstance().getPlainTextFromHtml(value));
				if(value!= null &&!value.equals(""))
				{
					value = value.replaceAll("br2br","<br />");
					columnProperties.put("VALUE", value);
				}
				else
				{
					// A null or empty description is shown as "-".
					columnProperties.put("VALUE", "-");
				}
			}
			else if( propName != null && propName.startsWith("UDF_" ) && tableContext.getPropertyValue()==null)
			{
				// A custom field with no value is shown as "-".
				columnProperties.put("VALUE", "-");
			}
		}
		else
		{
			columnProperties.put("VALUE", roundTwoDecimals((Double) tableContext.getPropertyValue()));
		}
		
	}
	/**
	 * All formatting is done by getDoubleAsString; this method only passes its result back.
	 */
	private String roundTwoDecimals(Double d)
	{
		String val = com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(d);
		return val;
	}
	public void renderHeader(TransformerContext tableContext)
	{
		super.renderHeader(tableContext);
		try
		{
			String propName = tableContext.getPropertyName();
			Object viewName = tableContext.getViewContext().getUniqueId();
			HttpServletRequest req = tableContext.getViewContext().getRequest();
			
			if (propName != null && ("OTHER_CHARGE".equals(propName) || "TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName)))
			{
				String cost_unit = CommonUtil.getInstance().getCostUnit();
				// The header becomes the display name followed by the cost unit in parentheses,
				// e.g. "Total Charge" with unit "$" gives "Total Charge ($)".
				tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName() + " (" + cost_unit + ")");
			}
			if (propName != null && ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName))
					&& req.getAttribute("custom_listViewProps" + viewName) == null)
			{
				// An empty JSON object is created first, so whichever of the two headers renders
				// first, the puts below have an object to write into.
				req.setAttribute("custom_listViewProps" + viewName, new JSONObject());
			}
			
			if ("TIMESPENT".equals(propName) || "TOTAL_CHARGE".equals(propName))
			{
				JSONObject json = (JSONObject) req.getAttribute("custom_listViewProps" + viewName);
				// DUMMY layout from setTotal_Time_Charge: index 0 is the total charge as a string,
				// 1 the total charge as a Double, 2 the formatted time, and 3 the time in
				// milliseconds.
				ArrayList<Object> dummy = (ArrayList) req.getAttribute("DUMMY");
				if("TIMESPENT".equals(propName))
				{
					if(dummy!=null)
					{
						json.put("TIMESPENT_total", dummy.get(2));
						json.put("TIMESPENT_total_actualValue", dummy.get(3));
					}
				}
				else if("TOTAL_CHARGE".equals(propName))
				{
					if(dummy!=null)
					{
						try{
							Object totChargeTotal=dummy.get(0);
							Object totChargeActual=dummy.get(1);
							// Index 0 is a string, so it is compared with the literal text "null"
							// rather than with a null reference.
							if(!(totChargeTotal.equals("null")))
							{
								json.put("TOTAL_CHARGE_total", roundTwoDecimals(new Double((dummy.get(0)).toString())));
							}
							if(totChargeActual!=null)
							{
								json.put("TOTAL_CHARGE_total_actualValue", roundTwoDecimals(new Double((dummy.get(1)).toString())));
							}
						}
						catch(Exception ex) {
							// If parsing fails, MSP/SCP installs store the raw entries; other
							// installs rethrow, and the outer catch logs the error.
							if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
								json.put("TOTAL_CHARGE_total", dummy.get(0));
								json.put("TOTAL_CHARGE_total_actualValue", dummy.get(1));
							} else{
								throw ex;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO,"\u00a0Exception\u00a0occurs\u00a0while\u00a0rendering\u00a0headers\u00a0of\u00a0listview\u00a0:\u00a0{0}",ex.getMessage());
		}
	}
	@Override
	protected boolean checkIfColumnRendererable( TransformerContext tableContext) throws Exception
	{
		// The superclass check is still called, but the value returned here depends only on the
		// charge-column logic below.
		super.checkIfColumnRendererable(tableContext);
		
		String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		if ("TOTAL_CHARGE".equals(propName) || "TECH_CHARGE".equals(propName))
		{
			boolean isAllowedToViewCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
			// On MSP/SCP installs, for a request that is in a contract, the contract's total-cost
			// permission replaces the cost-per-hour permission.
			if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
				HttpServletRequest req = tableContext.getViewContext().getRequest();
				String associatedEntity= req.getParameter("associatedEntity");
				if (associatedEntity != null && associatedEntity.equalsIgnoreCase("request")) {			
					// When associatedEntity is "request", the associatedEntityID parameter must be
					// numeric, otherwise this line throws.
					Long associatedEntityID = new Long(req.getParameter("associatedEntityID"));
					MSPBillingUtilStub billingStub = MSPFactory.getMSPBillingUtil();
					if (billingStub.isRequestInContract(new Long(associatedEntityID))) {
						isAllowedToViewCost = billingStub.isAllowedToViewTotalCost();
					}
				}
			}
			
			if (!isAllowedToViewCost)
			{
				return false;
			}
		}
		return true;
	}
	
	
}
