/*
 * Puts a selection checkbox, valued with the row's primary key, into each task row, except for
 * Request-module tasks when the user lacks the DeletingRequestTasks permission.
 */
package com.adventnet.servicedesk.tasks.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TasksCheckBoxTransformer extends SDCheckBoxTransformer{

	public void renderCell(TransformerContext context) throws Exception 
	{
		
		HttpServletRequest request = context.getViewContext().getRequest();
		Map columnProperties = context.getRenderedAttributes();
		
		HdSDAuthorizationUtil sdpAuthUtil = HdSDAuthorizationUtil.getInstance();
		String module = XSSEncoder.getInstance().decodeHTML((String)context.getAssociatedPropertyValue("MODULE"));
		// The condition reduces to any module other than Request, or Request with the permission;
		// a denied Request row gets no VALUE from this method.
		if(!module.equals("Request") || (module.equals("Request") && sdpAuthUtil.isUserPermitted(request,"DeletingRequestTasks")))
		{
			columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='"+getPKValue(context)+"'>&nbsp;");
		}
		
	}

	
	
}
