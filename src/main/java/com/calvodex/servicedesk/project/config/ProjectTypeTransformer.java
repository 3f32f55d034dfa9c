/*
 * Adjusts how each project type list cell is rendered, after the default rendering. It reads the
 * PROJECTTYPECOLOR, PROJECTTYPEID and ISDELETED values that ProjectTypeViewController selects
 * under those aliases. The colour cell becomes a small swatch div, and the type name and Edit
 * cells link to the type's configuration page. Every cell of a deleted row is greyed with the
 * fontgray class.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;

public class ProjectTypeTransformer extends SDDefaultTransformer{
	/**
	 * Escapes HTML-special characters so a colour cannot break out of the single-quoted style
	 * attribute. Each input character is handled once, so & becomes &amp; with no double escaping.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest();
		
		HashMap columnProperties = tableContext.getRenderedAttributes();
		
		if((propName!= null) && ("PROJECTTYPECOLOR").equals(propName)){
			String colour = (String) tableContext.getPropertyValue();
			StringBuilder sb = new StringBuilder();
			// A null colour comes back from escapeAttribute as null and is concatenated as
			// background-color:null.
			sb.append("<div style='background-color:"+ escapeAttribute(colour) + "; padding: 1; height: 8px; width: 30px; display:block'></div>");
			columnProperties.put("VALUE", sb);
		}
		else if((propName!= null) && ("PROJECTTYPENAME").equals(propName)){
			// Unboxing into a primitive long throws NullPointerException if PROJECTTYPEID is null;
			// with id 7 the link is /ProjectConfig.do?config=projecttype&ProjectTypeID=7.
			long ctId = (Long) tableContext.getAssociatedPropertyValue("PROJECTTYPEID");
			String link = "/ProjectConfig.do?config=projecttype&ProjectTypeID="+ctId;				
			columnProperties.put("LINK", link);
		}
		else if("Edit".equals(propName)){
			long ctId = (Long) tableContext.getAssociatedPropertyValue("PROJECTTYPEID");
			String link = "/ProjectConfig.do?config=projecttype&ProjectTypeID="+ctId;				
			columnProperties.put("LINK", link);
		}
		
		// This sits outside the column branches, so each column of a deleted row is greyed;
		// ISDELETED must be non-null for the unboxing to succeed.
		boolean isDeleted =  (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED");
		if (isDeleted) {
			String cssClass = (String) columnProperties.get("CSSCLASS");
			if (cssClass != null) {
    				cssClass += " fontgray";
			} 
			else {
    				cssClass = "fontgray";
			}
			columnProperties.put("CSSCLASS",cssClass);
		}
	}
}
