/*
 * Decides which columns of a task template list are shown, and fills each cell's link, value and
 * style according to the template's entity. checkIfColumnRendererable works out the entity from
 * request parameters to hide columns, while renderCell reads the entity from the row itself and
 * the module from the entity request parameter. Request templates link to an edit or preview
 * script, the general module links to the view page, and the dependency columns are filled from
 * TaskDependencyUtils.
 */
package com.adventnet.servicedesk.tasks.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class ShowTaskTemplateListTransformer extends SDDefaultTransformer
{
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getRequest();
		XSSEncoder xssEncoder = XSSEncoder.getInstance();
		// This is the row-level entity, decoded so that it compares against plain words such as
		// request; module below comes from the request instead and can differ from it.
		String entity = xssEncoder.decodeHTML((String)tableContext.getAssociatedPropertyValue("ENTITY"));
		String module = request.getParameter("entity");
		tableContext.getPropertyValue();
		String templateId = ((Long)tableContext.getAssociatedPropertyValue("TemplateId")).toString();
		if(propName == null)
		{
			propName = (String) ((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		String urlText = "";
		String fromGeneral = request.getParameter("fromGeneral");
		// For request templates the title and Edit cells open the editor, but when fromGeneral is
		// present at all, whatever its value, they open the preview instead.
		if("request".equals(entity) && ("TITLE".equals(propName) || "Edit".equals(propName)))
		{
			urlText = "javascript:editReqTempTask('"+ templateId +"')";
			if(fromGeneral != null)
			{
				urlText = "javascript:showTaskPreview("+ templateId +");";
			}
			columnProperties.put("LINK",urlText);
		}
		if(fromGeneral != null && "TEMPLATENAME".equals(propName))
		{
			urlText = "javascript:showTaskPreview("+ templateId +");";
			columnProperties.put("LINK",urlText);
		}
		if("general".equals(module))
		{
			if("TEMPLATENAME".equals(propName) || "Edit".equals(propName))
			{
				urlText = "/TaskTemplate.do?submitaction=viewTaskTemplate&entity=general&templateId="+templateId;
				columnProperties.put("LINK",urlText);
			}
			if( !"Edit".equals(propName) )
			{
				// Only the non-Edit cells of inactive templates are greyed out; the INACTIVE value
				// is unboxed here, so the row must carry it.
				if((Boolean)tableContext.getAssociatedPropertyValue("INACTIVE"))
				{
					columnProperties.put("CSSCLASS","fontgray");
				}
			}
		}
		if("TEMPLATEID".equals(propName))
		{
			columnProperties.put("VALUE",templateId);
		}
		if("ENTITY".equals(propName) && entity != null)
		{
			columnProperties.put("VALUE",xssEncoder.encodeHTML(entity));
		}

		if(entity.equals("request") || entity.equals("milestone"))
		{
			// The dependency lookups need the module name that matches the entity; for example,
			// milestone gives milestone_template_task.
			String templateModule = entity.equals("request") ? "req_template_task" : "milestone_template_task";
			if("CHILDREN".equals(propName))
			{
				JSONArray childArray = TaskDependencyUtils.getInstance().getChildrenForTask(templateId, templateModule);
				columnProperties.put("VALUE", TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(childArray));
			}
			if("PARENTS".equals(propName))
			{
				JSONArray parentArray = TaskDependencyUtils.getInstance().getParentsForTask(templateId, templateModule);
				columnProperties.put("VALUE", TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(parentArray));
			}
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		// Runs the parent's cell setup before deciding, because this override returns its own
		// answer and never calls the parent's check.
		super.initCellRendering(tableContext);
		String entity = null;
		HttpServletRequest request = tableContext.getRequest();
		String fromGeneral = request.getParameter("fromGeneral");
		String propName =  (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
		// Entity precedence is fromGeneral=true first, then the presence of request_template,
		// project_template and milestone_template in that order, then the entity parameter; with
		// both request_template and project_template set, the entity is request.
		if("true".equals(fromGeneral))
		{
			entity = "general";
		}
		else
		{
			String request_template = request.getParameter("request_template");
			String project_template = request.getParameter("project_template");
			String milestone_template = request.getParameter("milestone_template");
			if(request_template != null)
			{
				entity = "request";
			}
			else if(project_template != null)
			{
				entity = "project";
			}
			else if(milestone_template != null)
			{
				entity = "milestone";
			}
			else
			{
				entity = request.getParameter("entity");
			}
		}
		// Edit shows only for general, or for request when fromGeneral is absent;
		// fromGeneral=false still counts as present, so a request view that carries it hides Edit.
		if("Edit".equals(propName))
		{
			if("general".equals(entity) || ("request".equals(entity) && fromGeneral == null))
        	{
        		return true;
        	}
        	else
        	{
        		return false;
        	}
		}
		if(entity != null && entity.equals("request"))
		{
			if("TEMPLATENAME".equals(propName) || "CREATEDTIME".equals(propName) || "PROJECTTEMPLATEID".equals(propName) || "MILESTONETEMPLATEID".equals(propName))
			{
				return false;
			}
			else if("ENTITY".equals(propName))
			{
				return false;
			}
		}
		else if(entity != null && (entity.equals("project") || entity.equals("milestone")))
		{
			if ("TEMPLATENAME".equals(propName) || "GROUPID".equals(propName) || "OWNERID".equals(propName))
			{
				return false;
			}
		}
		else if(entity != null && entity.equals("general"))
		{
			if ("PROJECTTEMPLATEID".equals(propName) || "MILESTONETEMPLATEID".equals(propName) || "REQTEMPLATEID".equals(propName))
			{
				return false;
			}
			else if("CHILDREN".equals(propName) || "PARENTS".equals(propName))
			{
				return false;
			}
			else if("TASKINDEX".equals(propName))
			{
				return false;
			}
			else if("ENTITY".equals(propName))
			{
				return false;
			}
		}
		// Any column not hidden above is shown, and that includes every column when the entity is
		// null or unrecognised.
		return true;
	}
}
