/*
 * Renders cells of the project role list view on top of the default transformer. The ROLENAME and
 * Edit cells get a link to the role editor unless the role is one of the default project roles.
 * Every cell of an inactive (ISDELETED) row also gets the fontgray CSS class.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectRoleTransformer extends SDDefaultTransformer
{
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		// The default rendering runs first, so the LINK and CSSCLASS values set below are added on
		// top of its attributes.
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		 XSSEncoder xssEncoder = XSSEncoder.getInstance();
		// Default roles are shown without an edit link
		if (propName != null && "ROLENAME".equals(propName))
		{
			// ROLEID must be a Long in the row, or the cast throws ClassCastException.
			long ctId = ((Long) tableContext.getAssociatedPropertyValue("ROLEID")).longValue();
			// The shown value is HTML-decoded so it matches the plain names in the defaults list.
			String name = xssEncoder.decodeHTML((String) tableContext.getPropertyValue());
			String link = "/ProjectConfig.do?config=projectrole&ROLEID=" + ctId;
			ArrayList defaults = ProjectConfigUtil.getInstance().getDefaultProjectEntities("roles");
			if (!defaults.contains(name))
			{
				columnProperties.put("LINK", link);
			}
		} else if ("Edit".equals(propName))
		{
			long ctId = ((Long) tableContext.getAssociatedPropertyValue("ROLEID")).longValue();
			String link = "/ProjectConfig.do?config=projectrole&ROLEID=" + ctId;
			// The Edit column has no role name of its own, so it reads the name from the row's
			// ROLENAME value.
			String name = xssEncoder.decodeHTML((String) tableContext.getAssociatedPropertyValue("ROLENAME"));
			ArrayList defaults = ProjectConfigUtil.getInstance().getDefaultProjectEntities("roles");
			if (!defaults.contains(name))
			{
				columnProperties.put("LINK", link);
			}
		}
		// This check runs for every column, so ISDELETED must be a non-null Boolean in each row.
		boolean isDeleted = ((Boolean) tableContext.getAssociatedPropertyValue("ISDELETED")).booleanValue();
		if (isDeleted)
		{
			String cssClass = (String) columnProperties.get("CSSCLASS");
			if (cssClass != null)
			{
				// An existing class is kept and extended; for example, "rowtext" becomes "rowtext
				// fontgray".
				cssClass = cssClass + " fontgray";
			} else
			{
				cssClass = "fontgray";
			}
			columnProperties.put("CSSCLASS", cssClass);
		}
	}

}
