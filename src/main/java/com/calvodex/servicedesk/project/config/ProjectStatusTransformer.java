/*
 * Adjusts how each project status list cell is rendered, after the default rendering. The status
 * name and Edit cells link to the status's view page by its STATUSID. The colour cell becomes a
 * small swatch div coloured with the escaped stored value. Every cell of a deleted row gets the
 * fontgray CSS class.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.HashMap;

public class ProjectStatusTransformer extends SDDefaultTransformer {
	/**
	 * Escapes the five HTML-special characters so a stored colour cannot close the single-quoted
	 * style attribute. For example, red'> becomes red&#39;&gt;. Null stays null.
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
		// The parent renders first, so the LINK, VALUE and CSSCLASS entries put below replace any
		// the parent stored under the same keys.
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest();
		 
		HashMap columnProperties = tableContext.getRenderedAttributes();				
		
		if("STATUSNAME".equals(propName)){ 
			Long ctId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
			// With STATUSID 5 the link is
			// /ProjectStatus.do?submitaction=ViewProjectStatus&statusid=5; a null id is
			// concatenated as the text null.
			String link = "/ProjectStatus.do?submitaction=ViewProjectStatus&statusid="+ctId;				
			columnProperties.put("LINK", link);
		}		
		else if("STATUSCOLOR".equals(propName)) {
			String colour = (String) tableContext.getPropertyValue();
			StringBuilder sb = new StringBuilder();
			sb.append("<div style='background-color:"+ escapeAttribute(colour) + "; padding: 1; height: 8px; width: 30px; display:block'></div>");
			columnProperties.put("VALUE", sb);
		}
		else if ("Edit".equals(propName)){
			Long ctId = (Long) tableContext.getAssociatedPropertyValue("STATUSID");
			String link = "/ProjectStatus.do?submitaction=ViewProjectStatus&statusid="+ctId;				
			columnProperties.put("LINK", link);
		}
		
		// This check sits outside the column branches, so it applies to every column; ISDELETED
		// must be non-null, since unboxing a null Boolean throws NullPointerException.
		boolean isDeleted =  (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED");
		if (isDeleted) {
			String cssClass = (String) columnProperties.get("CSSCLASS");
			if (cssClass != null) {
    				// Appending keeps the existing class, so rowstyle becomes rowstyle fontgray.
    				cssClass += " fontgray";
			} 
			else {
    				cssClass = "fontgray";
			}
			columnProperties.put("CSSCLASS",cssClass);
		}
		
	}
	

}
