/*
 * Decides whether the milestone list shows its checkbox column. It does so only when a projectid
 * parameter is present and the user has DeleteMileStone permission on that project.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import javax.servlet.http.HttpServletRequest;

public class MileStoneCheckBoxTransformer extends SDCheckBoxTransformer {

	protected boolean checkIfColumnRendererable(TransformerContext context) {
		Boolean isRenderable = false;
		HttpServletRequest request = context.getViewContext().getRequest();
		String projectIdParam = request.getParameter("projectid");
		Long projectid = projectIdParam != null ? new Long(projectIdParam) : null;
		if(projectid !=null){
			// A failure in the permission lookup is printed, and the column is treated as not
			// renderable.
			try{
				if(ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone", projectid, null, null))
				{
					isRenderable = true;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}		
		}

		return isRenderable;
	}

}
