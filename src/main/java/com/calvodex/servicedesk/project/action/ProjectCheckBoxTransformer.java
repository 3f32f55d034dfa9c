/*
 * Renders the selection column of the project list table. Both the header and each cell depend on
 * the FROM request parameter. ProjAssociation gives a blank header and radio buttons.
 * projectChangeAssociation gives a select-all header and checkboxes only when initiatedBy is
 * change, otherwise a blank header and radio buttons. Any other FROM gives a select-all header and
 * checkboxes. The column is shown in the two association modes, or otherwise only to users with
 * DeleteProject permission.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Customized transformer for Project List View Table.
 */
public class ProjectCheckBoxTransformer extends SDCheckBoxTransformer
{
	private static Logger logger = Logger.getLogger(ProjectCheckBoxTransformer.class.getName());
	private String alias = null;

	/**
	 * Method to render the Heading of the Column to show column name
	 * 
	 * @param context
	 * @return void
	 */
	public void renderHeader(TransformerContext context)
	{
		HttpServletRequest request = ((HttpServletRequest) (context.getViewContext().getRequest()));
		String dispName = context.getDisplayName();
		// The display name is treated as a resource bundle key; when the lookup fails, the raw
		// name is kept and the miss is logged only at FINE.
		try
		{
			((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}
		catch (Exception ex)
		{
			logger.log(Level.FINE, "Error !!!. Table header value not found for key - " + dispName);
		}
		context.getRenderedAttributes().put("VALUE", context.getDisplayName());
		Map headerProperties = context.getRenderedAttributes();
		String from = request.getParameter("FROM");
		// Radio-button modes get a blank header, because a select-all box has no use when only one
		// row can be chosen.
		if ("ProjAssociation".equals(from))
		{
			headerProperties.put("VALUE", " ");
		}
		else if("projectChangeAssociation".equals(from))
		{
			String inititedBy = request.getParameter("initiatedBy");
			
			if("change".equals(inititedBy))
			{

				// selectAll(this.form,'checkbox') reaches the cell inputs because every cell input
				// below is named checkbox.
				headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
			}
			else
			{
				headerProperties.put("VALUE", " ");
			}
			
		}
		else
		{
			headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
		}

	}

	/**
	 * Method to render the value in each of the Cells (<td>) in the Table.
	 * 
	 * @param context
	 * @return void
	 */
	public void renderCell(TransformerContext context) throws Exception
	{
		HttpServletRequest request = ((HttpServletRequest) (context.getViewContext().getRequest()));
		Map columnProperties = context.getRenderedAttributes();
		String from = request.getParameter("FROM");
		if ("ProjAssociation".equals(from))
		{
			// Each input's value is the row's primary key from getPKValue, so the submitted
			// checkbox values identify the chosen projects.
			columnProperties.put("VALUE", "<input type='radio' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
		}
		else if("projectChangeAssociation".equals(from))
		{
			String inititedBy = request.getParameter("initiatedBy");
			if("change".equals(inititedBy))
			{
				columnProperties.put("VALUE",
						"<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
				
			}
			else
			{
				columnProperties.put("VALUE", "<input type='radio' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
			}
			
		}
		else
		{
			columnProperties.put("VALUE", "<input type='checkbox' name='checkbox' value='" + getPKValue(context) + "'>&nbsp;");
		}
		// The CSS class is set in every mode, after VALUE is chosen.
		columnProperties.put("CSSCLASS", "headercheckbox");
	}

	/**
	 * Starts false, so when the permission check throws, the stack trace is printed and the column
	 * is hidden.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext context)
	{
		Boolean isRenderable = false;
		HttpServletRequest request = ((HttpServletRequest) (context.getViewContext().getRequest()));
		String from = request.getParameter("FROM");
		try
		{
			if ("ProjAssociation".equals(from) || "projectChangeAssociation".equals(from)
					|| (ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", null, null, null)))
			{
				isRenderable = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isRenderable;
	}
}
