/*
 * Changes the edit column of the common definition list. After default rendering, it appends
 * forwardTo with the URL-encoded parameter value to the existing link, so the edit page gets the
 * same list type. When forwardTo is stage, the Completed, Requested and Rejected rows get an empty
 * value and no link, while every other row gets the extended link.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CommonDefEditTransformer extends SDDefaultTransformer{
	private static Logger logger = Logger.getLogger(CommonDefEditTransformer.class.getName());
	public void renderCell(TransformerContext tableContext)throws Exception
	{
		super.renderCell(tableContext);
		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String forwardTo = req.getParameter("forwardTo");

		logger.log(Level.INFO,"forwardTo ="+forwardTo);
		Object obj = columnProperties.get("LINK");
		String link = obj.toString();
		// The pair is appended with no separator, so the rendered link must already end in ? or &.
		// For example, stage gives forwardTo=stage, and a missing parameter gives forwardTo=null
		// through String.valueOf.
		link = link+"forwardTo="+URLEncoder.encode(String.valueOf(forwardTo), "UTF-8");
		logger.log(Level.INFO,"link is set as "+link);

		if("stage".equals(forwardTo)){

			// NAME is decoded before the comparison, as in the checkbox transformer, so encoded
			// names still match.
			String name = XSSEncoder.getInstance().decodeHTML((String)tableContext.getAssociatedPropertyValue("NAME"));
			if("Completed".equals(name)){
				columnProperties.put("VALUE","");
				columnProperties.remove("LINK");
			}
			else if("Requested".equals(name)){
				columnProperties.put("VALUE","");
				columnProperties.remove("LINK");
			}
			else if("Rejected".equals(name)){
				columnProperties.put("VALUE","");
				columnProperties.remove("LINK");
			}	
			else{
				// Non-fixed stages keep an edit link that carries forwardTo.
				columnProperties.put("LINK",link);
			}
		}
		else{
			// Every other list gets the extended link without a name check.
			columnProperties.put("LINK",link);
		}
	}
}
