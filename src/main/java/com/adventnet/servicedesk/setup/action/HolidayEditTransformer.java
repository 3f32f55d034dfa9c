/*
 * Adjusts cell rendering for the holiday list table after the default rendering has run. The
 * holiday date is shown in the user's date format and, like the Edit column, links to
 * callHolidayEdit with the row's HOLIDAYDEFINITIONID, and the recurring flag becomes a localized
 * yes or no. initCellRendering rebuilds the inherited date formatter from the user's preferred
 * format.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Logger;

public class HolidayEditTransformer extends SDDefaultTransformer{
	
	private static Logger logger = Logger.getLogger(HolidayEditTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
    {       
		String propName =  tableContext.getPropertyName();
        if(propName==null){
        	// Columns without a property name fall back to the column alias from the column
        	// configuration, so aliased columns such as Edit can be matched below.
        	propName = (String) ((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
        }    	    	
        // Default rendering runs first, and the VALUE and LINK entries put below overwrite what it
        // produced.
        super.renderCell(tableContext); 
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id = tableContext.getAssociatedPropertyValue("HOLIDAYDEFINITIONID");
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
        if("HOLIDAYDATE".equals(propName))
		{
			Date dateObject = (Date)tableContext.getPropertyValue();
			Long dateInMilliseconds = dateObject.getTime();
			// The date is turned into epoch milliseconds and formatted with the current user's
			// date format.
			String personalizedDate = DateTime.longdateToString(dateInMilliseconds,ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
			columnProperties.put("VALUE",personalizedDate);
			columnProperties.put("LINK","javascript:callHolidayEdit("+id+")");
		}
        else if("Edit".equals(propName)){
        	columnProperties.put("LINK","javascript:callHolidayEdit("+id+")");
        }
        else if("ISRECURRING".equals(propName)){
        	Boolean isRecur = (Boolean)tableContext.getPropertyValue();
        	if(isRecur){
        		columnProperties.put("VALUE", bnd.getString("sdp.admin.settings.yes"));
        	}else {
        		columnProperties.put("VALUE", bnd.getString("sdp.admin.settings.no"));
        	}
        }
    }	   
	@Override
	public void initCellRendering(TransformerContext transCtx) throws Exception {
		super.initCellRendering(transCtx);
		// The formatter is replaced only when the parent created one. A DATE_TIME_FORMAT of DATE
		// picks the user's date format, DATE_TIME picks the time format, and anything else keeps
		// getUserDateFormat.
		if(sdf!=null)
		{
			String format = ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId());
			HashMap map = transCtx.getRendererConfigProps();
			if(map != null)
			{
				String type = (String) map.get("DATE_TIME_FORMAT");
				if(type != null && "DATE".equals(type)){
					format =  ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId());
				}else if("DATE_TIME".equals(type)){
					format = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
				}
			}
			sdf = new SimpleDateFormat(format);
		}
		this.trimMsgLink = "showTrimmedMessage";
	}
}
