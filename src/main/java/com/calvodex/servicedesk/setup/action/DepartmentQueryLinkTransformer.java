/*
 * After the parent renders the cell, replaces its LINK with a call to addSelectedUser carrying the
 * row's DEPTNAME, first HTML-decoded and then JS-encoded, wrapped in &quot; entities so it fits
 * inside an HTML attribute.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.setup.action.RequesterColumnTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

public class DepartmentQueryLinkTransformer extends RequesterColumnTransformer {
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		String deptName = (String)tableContext.getAssociatedPropertyValue("DEPTNAME");
		tableContext.getRenderedAttributes().put("LINK", "javascript:addSelectedUser(&quot;"+(XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().decodeHTML(deptName)))+"&quot;)");
	}
}
