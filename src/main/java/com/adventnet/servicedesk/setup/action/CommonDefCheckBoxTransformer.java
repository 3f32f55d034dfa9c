/*
 * Changes the checkbox column of the common definition list after the default rendering. Only when
 * forwardTo is stage, rows whose NAME is Completed, Requested or Rejected get a non-breaking space
 * instead of the checkbox value and lose their link. Other rows and other lists keep what the
 * superclass rendered.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CommonDefCheckBoxTransformer extends SDCheckBoxTransformer{
	private static Logger logger = Logger.getLogger(CommonDefCheckBoxTransformer.class.getName());

    public void renderCell(TransformerContext tableContext)throws Exception
    {
		// The superclass fills the attributes first, and the stage check then overwrites them.
		super.renderCell(tableContext);

		HttpServletRequest req = tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String forwardTo = req.getParameter("forwardTo");

		if("stage".equals(forwardTo)){
			// NAME is HTML-decoded before the comparison, so a stored encoded name still matches
			// the plain stage names.
			String name = XSSEncoder.getInstance().decodeHTML((String)tableContext.getAssociatedPropertyValue("NAME"));
			if("Completed".equals(name)){
				columnProperties.put("VALUE","&nbsp;");
				columnProperties.remove("LINK");
			}
			else if("Requested".equals(name)){
				columnProperties.put("VALUE","&nbsp;");
				columnProperties.remove("LINK");
			}
			else if("Rejected".equals(name)){
				columnProperties.put("VALUE","&nbsp;");
				columnProperties.remove("LINK");
			}
		
		}

	}
}
