/*
 * Renders the time-entry list columns of a change or problem. renderHeader appends the default
 * currency symbol to the three charge column headers. renderCell rewrites each cell's VALUE after
 * the superclass has filled it, choosing the column by the context's property name, or by the
 * column configuration's COLUMNALIAS when that is null. It reads the MODULE request parameter to
 * pick the id attached to links. Only for Change does it read PERMITTOEDIT, so in any other module
 * the technician, edit and delete columns show a non-breaking space.
 */
package com.adventnet.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

public class TimeSpentTransformer extends SDDefaultTransformer{
	@Override
	public void renderHeader(TransformerContext transCtx) throws Exception {

		super.renderHeader(transCtx);

		HashMap renAttr = transCtx.getRenderedAttributes();

		// Falls back to "$" when no default currency is configured, so the suffix always carries a
		// symbol.
		String cost_unit = ServiceDeskUtil.getInstance().getDefaultCurrency();
		if (cost_unit == null) {
			cost_unit = "$";
		}
		String propName = transCtx.getPropertyName();
		if (propName == null) {
			propName = (String) ((DataObject) transCtx.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
	
		// Only the three charge columns get the unit suffix; e.g. a rendered header VALUE of
		// "Total" becomes "Total($)". The value read is the one the superclass just rendered.
		if (propName.equals("TECH_CHARGE") || propName.equals("TOTAL_CHARGE") || propName.equals("OTHER_CHARGE")) {
			String val = (String) renAttr.get("VALUE");
			renAttr.put("VALUE", val + "(" + cost_unit + ")");
		}
	
	}
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The superclass runs first so VALUE and LINK are populated before the branches below read
		// or replace them.
		super.renderCell(tableContext);
		XSSEncoder xssEncoder = XSSEncoder.getInstance();
		String propName = tableContext.getPropertyName();

		SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
		if (propName == null) {
			propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		String module = tableContext.getRequest().getParameter("MODULE");
		String id = null;
		Boolean permitToEdit = null;
		// Change rows supply CHANGEID and honour PERMITTOEDIT. Problem rows supply PROBLEMID but
		// leave permitToEdit null, which each Boolean.TRUE.equals check below treats as false. For
		// any other module id stays null and is appended to links as the text "null".
		if ("Change".equals(module)) {
			id = tableContext.getAssociatedPropertyValue("CHANGEID").toString();
			permitToEdit = Boolean.valueOf(tableContext.getRequest().getParameter("PERMITTOEDIT"));
		}else if("Problem".equals(module)){
			id = tableContext.getAssociatedPropertyValue("PROBLEMID").toString();
		}
		if (propName.equals("TIMESPENT")) {
			Long timeSpent = (Long) tableContext.getPropertyValue();
			Long hrs = null;
			Long mns = null;
			String time = TimeFormat.format(timeSpent);
			// The formatted time is split on ':' and its first two fields are parsed as hours and
			// minutes, so "2:30" gives hrs 2 and mns 30. A null or zero time skips the parsing and
			// shows 0 and 0.
			String[] timeArr = time.split(":");
			if (timeSpent != null && timeSpent != 0) {
				hrs = new Long(timeArr[0]);
				mns = new Long(timeArr[1]);
			}
			else {
				hrs = new Long(0);
				mns = new Long(0);
			}

			StringBuilder builder = new StringBuilder();
			builder.append(hrs)
					.append(" ").append(bnd.getString("sdp.common.hrs"))
					.append(" ").append(mns)
					.append(" ").append(bnd.getString("sdp.common.mins"))
					.append(" ");
			// A hidden span with id CRG plus the row index carries the parsed hours and minutes
			// and the row's technician, other and total charges as attributes, next to the visible
			// text.
			builder.append("<span id='CRG").append(tableContext.getRowIndex()).append("' style='display:none'");
			builder.append(" hrs='").append(hrs).append("'");
			builder.append(" mns='").append(mns).append("'");
			builder.append(" tcrg='").append((Object) tableContext.getAssociatedPropertyValue("TECH_CHARGE")).append("'");
			builder.append(" ocrg='").append((Object) tableContext.getAssociatedPropertyValue("OTHER_CHARGE")).append("'");
			builder.append(" total='").append((Object) tableContext.getAssociatedPropertyValue("TOTAL_CHARGE")).append("'></span>");

			tableContext.getRenderedAttributes().put("VALUE", builder.toString());
		}else if(!propName.equals("EditCharge")  && !propName.equals("DeleteCharge")){ 
		if (propName.equals("DESCRIPTION")) {
			// The value is decoded first so the 50-character cut counts real characters rather
			// than entities, then re-encoded. E.g. a 70-character description shows its first 50
			// plus "..." while the title attribute holds all 70.
			String value = xssEncoder.decodeHTML((String) tableContext.getRenderedAttributes().get("VALUE"));
			   String fullDesc = value;
			 if(value.length() >50) { 
			 value = value.substring(0, 50) + "...";
			 }
			 StringBuilder tableFix = new StringBuilder();
			 // In both the tooltip and the visible text, encoded line feeds become <br> and
			 // encoded carriage returns are dropped.
			 tableFix.append("<a href='void(0)' title='"+xssEncoder.encodeHTMLAttribute(fullDesc).replaceAll("&#xa;","<br>").replaceAll("&#xd;","")+"'>");
			 tableFix.append(xssEncoder.encodeHTML(value).replaceAll("&#xa;","<br>").replaceAll("&#xd;",""));
			 tableFix.append("</a>");
			tableContext.getRenderedAttributes().put("VALUE", tableFix);
		
	} else if (propName.equals("TECHNICIANNAME")) {
		// LINK is taken out of the rendered attributes and rebuilt into a NewWindow popup call
		// with module, id and permitToEdit appended as query parameters.
		String  link = (String) tableContext.getRenderedAttributes().remove("LINK");
		String value = (String) tableContext.getRenderedAttributes().get("VALUE");
		link = link +"&MODULE="+xssEncoder.encodeURL(module)+"&ID=" + id+"&permitToEdit="+permitToEdit;
		StringBuilder builder = new StringBuilder("<a href='javascript:void(0)' onClick=\"NewWindow('");
		builder.append(link);
		builder.append("', 'TimeEntry','500','500','yes','center')\">");
		builder.append(value);
		builder.append("</a>");
		// Without edit permission the technician name is replaced by &nbsp; rather than shown as
		// plain text.
		if (Boolean.TRUE.equals(permitToEdit)) {
			tableContext.getRenderedAttributes().put("VALUE",builder.toString());
		}
		else {
			tableContext.getRenderedAttributes().put("VALUE","&nbsp;".toString());
		}
	}	
 }else if(propName.equals("DeleteCharge")){
	 // The delete anchor has no text and passes both the link and the URL-encoded module to
	 // deleteCharge. It is shown only when permitToEdit is true, which only a Change row can set.
	 String  link = (String) tableContext.getRenderedAttributes().remove("LINK");
	 link = link +"&MODULE="+xssEncoder.encodeURL(module)+"&ID=" + id;
	 StringBuilder builder = new StringBuilder("<a href='javascript:void(0)' onClick=\"deleteCharge('");
	 builder.append(link);
	 builder.append("','"+xssEncoder.encodeURL(module)+"')\"></a>");
	 	if(Boolean.TRUE.equals(permitToEdit)){
	 		tableContext.getRenderedAttributes().put("VALUE",builder.toString());
	 	}
	 	else{
	 		tableContext.getRenderedAttributes().put("VALUE","&nbsp;".toString());
	 	}
 }else{
	      String  link = (String) tableContext.getRenderedAttributes().remove("LINK");
	      link = link +"&MODULE="+xssEncoder.encodeURL(module)+"&ID=" + id+"&permitToEdit="+permitToEdit;
	     StringBuilder builder = new StringBuilder("<a href='javascript:void(0)' onClick=\"NewWindow('");
	     builder.append(link);
	    builder.append("', 'TimeEntry','500','500','yes','center')\">");
	    builder.append("</a>");
	    if(Boolean.TRUE.equals(permitToEdit)){
	    	 tableContext.getRenderedAttributes().put("VALUE",builder.toString());
	    }else{
	    	 tableContext.getRenderedAttributes().put("VALUE","&nbsp;".toString());
	    }
     }
	}
}
