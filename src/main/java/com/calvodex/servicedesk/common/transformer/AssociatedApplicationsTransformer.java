/*
 * Renders the cells of a list of associated applications. The parent transformer renders the cell
 * first, and this method then replaces the VALUE entry for three columns with a link keyed by the
 * row's APPNAME. The Delete column calls deleteAssApp in the browser. The Edit and APPNAME columns
 * both call editAssApp, and only the APPNAME column shows the name as the link text. Any other
 * column keeps the parent's output.
 */
package com.calvodex.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AssociatedApplicationsTransformer extends SDDefaultTransformer{
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception{
		// The parent call comes first so that the rendered attributes map holds the default values
		// that the branches below overwrite.
		super.renderCell(tableContext);
		HttpServletRequest request =  tableContext.getViewContext().getRequest();
		SDResourceBundle bnd= new SDResourceBundle(request);
		String colName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String appName = (String) tableContext.getAssociatedPropertyValue("APPNAME");
		// The name is HTML-escaped before it goes into the localized edit tooltip.
		String editTitle = bnd.getString("sdp.admin.associatedapplications.listview.edittitle",new Object[]{escapeHtml(appName)});
		String delTitle = bnd.getString("sdp.admin.associatedapplications.removesettings");
		 // Columns with no property name are matched by their configured column alias instead.
		 if(colName == null) {
	            colName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
	     }
		 if("Delete".equals(colName)){
			 // The name is JS-encoded because it sits inside a quoted JavaScript string literal,
			 // and the link text is blank.
			 String removeLnk = "<a href=\"javascript:deleteAssApp('"+XSSEncoder.getInstance().encodeJS(appName)+"')\" title='"+delTitle+"'>  </a>";
			 columnProperties.put("VALUE",removeLnk );
		 }
		 else if("Edit".equals(colName) || "APPNAME".equals(colName)){
			 // The Edit column gets an empty link, while the APPNAME column shows the escaped
			 // name.
			 String dispStr = "";
			 if("APPNAME".equals(colName)){
				 dispStr = escapeHtml(appName); 
			 }
			 String editLnk = "<a href=\"javascript:editAssApp('"+XSSEncoder.getInstance().encodeJS(appName)+"')\" title='"+editTitle+"'>"+dispStr+"</a>";
			 columnProperties.put("VALUE",editLnk );
		 }
}

	/**
	 * Escapes the five HTML-significant characters, e.g. Tom's <b> becomes Tom&#39;s &lt;b&gt;. A
	 * null value prints as the text null.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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
}
