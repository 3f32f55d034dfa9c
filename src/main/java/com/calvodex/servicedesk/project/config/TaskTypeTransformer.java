/*
 * Adjusts how each task type list cell is rendered, after the default rendering. It uses the
 * TASKTYPECOLOR, TASKTYPEID and ISDELETED values that TaskTypeViewController selects under those
 * aliases. The colour cell becomes a small swatch div with the escaped colour as its background,
 * and the task type name and Edit cells link to the task type's configuration page. Every cell of
 * a deleted row gets the fontgray class.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;

public class TaskTypeTransformer extends SDDefaultTransformer {
	/**
	 * Escapes HTML-special characters so a colour cannot leave the single-quoted style attribute.
	 * For example, a"b becomes a&quot;b, and null is returned unchanged.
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
		// The parent runs first, so the entries put below replace any the parent stored under the
		// same keys.
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest();
		
		HashMap columnProperties = tableContext.getRenderedAttributes();
		
		if((propName!= null) && ("TASKTYPECOLOR").equals(propName)){
			String colour = (String) tableContext.getPropertyValue();
			StringBuilder sb = new StringBuilder();
			sb.append("<div style='background-color:"+ escapeAttribute(colour) + "; padding: 1; height: 8px; width: 30px; display:block'></div>");
			columnProperties.put("VALUE", sb);
		}
		else if((propName!= null) && ("TASKTYPENAME").equals(propName)){
			// With TASKTYPEID 3 the link is /ProjectConfig.do?config=tasktype&TaskTypeID=3; a null
			// id throws NullPointerException when unboxed to long.
			long ctId = (Long) tableContext.getAssociatedPropertyValue("TASKTYPEID");
			String link = "/ProjectConfig.do?config=tasktype&TaskTypeID="+ctId;		
			columnProperties.put("LINK", link);
		}
		else if("Edit".equals(propName)){
			long ctId = (Long) tableContext.getAssociatedPropertyValue("TASKTYPEID");
			String link = "/ProjectConfig.do?config=tasktype&TaskTypeID="+ctId;
			columnProperties.put("LINK", link);
		}
		
		boolean isDeleted =  (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED");
		if (isDeleted) {
			String cssClass = (String) columnProperties.get("CSSCLASS");
			if (cssClass != null) {
    				// Appending keeps any existing class, so rowstyle becomes rowstyle fontgray;
    				// with no existing class it is just fontgray.
    				cssClass += " fontgray";
			} 
			else {
    				cssClass = "fontgray";
			}
			columnProperties.put("CSSCLASS",cssClass);
		}
	}

}
