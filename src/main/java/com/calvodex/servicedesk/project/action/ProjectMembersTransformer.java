/*
 * Renders the project members table. After default rendering, it replaces the VALUE of the role,
 * status and user columns with HTML. Whether the project is editable is checked once per request
 * and cached in the ProjectEditable request attribute, which later cells of the same table read.
 * When the project is editable, role and status cells become clickable divs that call
 * editProjectMember, each followed by a hidden edit div. Otherwise they render as plain text, with
 * role names HTML-encoded. Inactive members' names are struck through.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.action.AdminConfigTransformer;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Customized transformer for Project Members List View Table.
 */
public class ProjectMembersTransformer extends SDDefaultTransformer
{

	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest req = (HttpServletRequest) tableContext.getViewContext().getRequest();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Boolean isProjectEditable = false;
		// Only the first cell of a request does the EditProject permission check, which needs a
		// numeric projectid parameter; later cells reuse the stored Boolean.
		if(req.getAttribute("ProjectEditable") == null)
		{
			Long projectid = new Long(req.getParameter("projectid"));
			req.setAttribute("ProjectEditable",ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject",projectid,null,null));
		}
		isProjectEditable = (Boolean)req.getAttribute("ProjectEditable");
		if ("PROJECTROLEID".equals(propName))
		{
			columnProperties.put("VALUE", constructRoleHTML(tableContext,req,isProjectEditable));
		}
		else if ("ISACTIVE".equals(propName))
		{
			columnProperties.put("VALUE",constructStatusHTML(tableContext,req,isProjectEditable));
		}
		else if ("USERID".equals(propName))
		{
			// A Long value is taken as a user id and replaced with that user's HTML-encoded
			// display name; any other value is used as given.
			Object name = tableContext.getPropertyValue();
			if(name instanceof Long)
			{
				name = XSSEncoder.getInstance().encodeHTML(CommonUtil.getInstance().getDispUserName((Long)name));
			}
			Boolean isactive = (Boolean)tableContext.getAssociatedPropertyValue("ISACTIVE");
			// Reads the row's ISACTIVE value; for inactive members, for example, the name is
			// wrapped in a line-through span.
			if(!isactive)
			{
				name = "<span style=\"text-decoration:line-through\">" + name +"</span>";
			}
			columnProperties.put("VALUE", name);
		}

	}

	private String constructRoleHTML(TransformerContext tableContext,HttpServletRequest req,Boolean isProjectEditable) throws Exception
	{
		Long memberid = (Long)tableContext.getAssociatedPropertyValue("MEMBERID");
		Long roleid = (Long)AdminConfigTransformer.getInstance().getAssocColumnValue(tableContext, "PROJECTROLEID");
		Long userid = (Long)AdminConfigTransformer.getInstance().getAssocColumnValue(tableContext, "USERID");
		Boolean isactive = (Boolean)tableContext.getAssociatedPropertyValue("ISACTIVE");
		// The role id from the row picks the name from the map of project roles; an id missing
		// from the map yields null.
		HashMap map = ProjectConfigUtil.getInstance().getProjectRoles(true);
		String returnStr = (String)map.get(roleid);
		if(isProjectEditable)
		{
			returnStr = roleDivHTML(memberid,roleid,userid,isactive,returnStr);
		}
		else
		{
			// Non-editable cells show only the HTML-encoded role name, without the edit divs.
			returnStr = XSSEncoder.getInstance().encodeHTML(returnStr);
		}
		return returnStr; 
	}

	/**
	 * Builds the pair of divs for an editable role cell. For example, memberid 5 gives a visible
	 * div Disp_memberrole_5 whose click calls editProjectMember('role','5'). It also gives a
	 * hidden div Edit_memberrole_5 that carries the member, role, user and active values as
	 * attributes.
	 */
	protected String roleDivHTML(Long memberid,Long roleid,Long userid,Boolean isactive,String roleName)
			throws Exception
	{
		String returnStr = "<div id='Disp_memberrole_" + memberid + "' onclick=\"editProjectMember( 'role' , '" + memberid + "')\" type=\"editcell\">"
				+XSSEncoder.getInstance().encodeHTML(roleName) + "</div><div class='hide' id='Edit_memberrole_" + memberid + "' memberid='"+memberid+"' roleid='"+roleid+"' userid='"+userid+"' isactive='"+isactive+"' ></div>";
		return returnStr;
	}
	private String constructStatusHTML(TransformerContext tableContext,HttpServletRequest req,Boolean isProjectEditable) throws Exception
	{
		Long memberid = (Long)tableContext.getAssociatedPropertyValue("MEMBERID");
		// This is the ISACTIVE column's own value, so the label follows the row's active flag.
		Boolean isActive = (Boolean)tableContext.getPropertyValue();
		SDResourceBundle bnd  = new SDResourceBundle(req);
		String disp_Str = null;		
		// A true flag shows the active label; a false flag shows the label found under the
		// isdeleted key.
		if(isActive)
		{
			disp_Str = bnd.getString("sdp.contract.listViewI.active");
		}
		else
		{
			disp_Str = bnd.getString("sdp.project.projectstatusattribute.isdeleted");
		}
		String returnStr = disp_Str;		
		if(isProjectEditable)
		{
			// With memberid 5, this builds Disp_memberstatus_5, which calls
			// editProjectMember('status','5'), followed by an empty hidden Edit_memberstatus_5
			// div.
			returnStr = "<div id='Disp_memberstatus_" + memberid + "' onclick=\"editProjectMember( 'status' , '" + memberid + "')\" type=\"editcell\" >" + disp_Str + "</div><div class='hide' id='Edit_memberstatus_" + memberid + "' ></div>";
		}
		return returnStr; 
	}		

}
