/*
 * Adds service parameters to the links in a catalog list and greys out rows marked deleted. It is
 * applied after the default rendering has filled in the cell's attributes.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CatalogEditTransformer extends SDDefaultTransformer{

	private static Logger logger = Logger.getLogger(CatalogEditTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {

		super.renderCell(tableContext);

		String propName = tableContext.getPropertyName();
		logger.log(Level.FINE,"column name :"+propName);

		HashMap columnProperties = tableContext.getRenderedAttributes();
		// ISDELETED is read as a Boolean and unboxed in the check below.
		Boolean isdeleted = (Boolean) tableContext.getAssociatedPropertyValue("ISDELETED");
		
		// Applies to the NAME column, an EDIT column in any case, or a cell with no property name.
		// serviceId and the service name are appended directly to the existing LINK. The name is
		// HTML-decoded, then URL-encoded in UTF-8.
		if (("NAME".equals(propName))||("EDIT".equalsIgnoreCase(propName))||(propName==null)) {

			Object obj = columnProperties.get("LINK");
			String link = obj.toString();
			link=link+"serviceId="+tableContext.getAssociatedPropertyValue("SERVICEID");
			link=link+"&servicename="+URLEncoder.encode(XSSEncoder.getInstance().decodeHTML(String.valueOf(tableContext.getAssociatedPropertyValue("SERVICE"))), "UTF-8");			
			columnProperties.put("LINK", link);
		}
		// Cells without a property name never get the grey style, even on deleted rows.
		if(isdeleted && propName!=null){
			columnProperties.put("CSSCLASS", "fontGray");
		}
		
	}

}
