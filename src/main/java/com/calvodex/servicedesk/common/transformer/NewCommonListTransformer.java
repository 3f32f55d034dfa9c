/*
 * Builds the HTML for the name column of the change-admin lists, picking the record type from the
 * forwardTo request parameter. The recognised types are stages, risks, roles, workflows, reasons
 * for change and closure codes. For NAME, Edit or DISPLAYNAME columns it writes a run of table
 * cells and stores it as the cell VALUE: a delete icon, an edit icon, a third cell with workflow
 * extras or a spacer, then a name and description cell. The row id comes from WFSTAGEID, RISKID or
 * ID depending on the module. That id keys every element id and the editInNewCommonList,
 * deleteEntry and duplicateWorkflow calls. Deleted rows are styled gray throughout.
 */
package com.calvodex.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NewCommonListTransformer extends SDDefaultTransformer {

	Logger logger = Logger.getLogger(NewCommonListTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{

		super.renderCell(tableContext);
		HashMap columnProperties = tableContext.getRenderedAttributes();

		String propName = tableContext.getPropertyName();

        HttpServletRequest request =  tableContext.getViewContext().getRequest();
        // The module value drives every branch below, including the tooltip texts, the id column
        // and which cells are written.
        String module = request.getParameter("forwardTo");
        SDResourceBundle bnd= new SDResourceBundle(request);
        String default1 = bnd.getString("sdp.inventory.detailWS.default");
        String edittitle = "";
        String deletetitle = "";
        String buttonname = "";
        boolean isEmergency = false;
        String emergencywf = bnd.getString("sdp.admin.change.tooltip.emergencyworkflow");
        String configurewf = bnd.getString("sdp.admin.change.configurewf");
        String duplicatewf = bnd.getString("sdp.admin.change.duplicateworkflow");


        String cssClass = "listNormal3";
        String subhead = "subhead";
        String notes1 = "notes1";

        // A deleted row appends " fontgray" to all three class names, for example "listNormal3"
        // becomes "listNormal3 fontgray".
        if((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED"))
        {
				cssClass = cssClass + " fontgray";
            	subhead = subhead + " fontgray";
            	notes1 = notes1 + " fontgray";
        }


		if(propName == null)
		{
			propName = (String) ((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}

		logger.log(Level.FINE,"rendercell():: The module "+ module +" The propname " + propName + " The cssClass "+ cssClass+"subhead"+subhead+"notes1 "+notes1);

		// Only these columns get custom HTML, and every other column keeps what the parent
		// rendered.
		if(("NAME").equals(propName) || "Edit".equals(propName) || ("DISPLAYNAME").equals(propName))
        {

            String commonId = "";

            // Stages and risks read their own id columns, and all other modules read ID. For a
            // module not listed here, the titles and button label stay empty strings.
            if(module.equals("changestage"))
            {
            	commonId = ((Long) tableContext.getAssociatedPropertyValue("WFSTAGEID")).toString();
            	edittitle = bnd.getString("sdp.admin.change.tooltip.edit.stage");
				deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.stage");
				buttonname  =bnd.getString("sdp.admin.change.changestage");
            }
            else if(module.equals("risk"))
            {
            	commonId = ((Long) tableContext.getAssociatedPropertyValue("RISKID")).toString();
            	edittitle = bnd.getString("sdp.admin.change.tooltip.edit.risk");
				deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.risk");
				buttonname  =bnd.getString("sdp.admin.change.risk");
            }
            else
            {
            	commonId = ((Long) tableContext.getAssociatedPropertyValue("ID")).toString();
            	if(module.equals("changeroles"))
            	{
            		edittitle = bnd.getString("sdp.admin.change.tooltip.edit.role");
					deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.role");
					buttonname  =bnd.getString("sdp.admin.change.changerole");
            	}
            	else if(module.equals("changeworkflow"))
            	{
            		edittitle = bnd.getString("sdp.admin.change.tooltip.edit.workflow");
					deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.workflow");
					buttonname  =bnd.getString("sdp.admin.changeworkflow");
            	}
            	else if(module.equals("reasonforchange"))
            	{
            		edittitle = bnd.getString("sdp.admin.change.tooltip.edit.reasonforchange");
					deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.reasonforchange");
					buttonname  =bnd.getString("sdp.admin.change.reasonforchange");
            	}
            	else if(module.equals("changeclosurecode"))
            	{
            		edittitle = bnd.getString("sdp.admin.change.tooltip.edit.closurecode");
					deletetitle = bnd.getString("sdp.admin.change.tooltip.delete.closurecode");
					buttonname  =bnd.getString("sdp.admin.change.closurecode");
            	}
            }
            String urlText = "/NewCommonList.do?mode=edit&module="+module+"&id="+commonId;


			// Element ids are suffixed with the row id, so id 5 gives deleterow_5, change_edit_5,
			// name_5 and desc_5.
			String deleteid= "deleterow_"+commonId;
			String deleteclassid = "change_deleterow_"+commonId;
			String editclassid = "change_edit_"+commonId;
			String dupclassid = "change_dup_"+commonId;
			String emerclassid = "change_emer_"+commonId;
			String confwfid = "configureworkflow_"+commonId;
            String nameid = "name_"+commonId;
            String descid = "desc_"+commonId;

            String nameValue = tableContext.getAssociatedPropertyValue("NAME").toString();
            logger.log(Level.FINE,"rendercell() commonId: " + commonId+ " nameValue " + nameValue);
            boolean isApprover = false;
            // The approver check uses the internal NAME, before roles and stages switch to their
            // display name. The flag reaches deleteEntry as the text 'true' or 'false'.
            if(nameValue.equals("ChangeApprover"))
            {
            	isApprover = true;
            }
            // Roles and stages show DISPLAYNAME rather than NAME.
            if(module.equals("changeroles") || module.equals("changestage"))
            {
            	nameValue = tableContext.getAssociatedPropertyValue("DISPLAYNAME").toString();

            }
            String topfix = "";
            String defaultString = "";
            // For emergency workflows, a vtopfix span is inserted at the top of the icon cells.
            if(module.equals("changeworkflow") && ChangeAdminUtil.getInstance().isEmergencyWorkflow(Long.parseLong(commonId)))
            {
            	topfix = "<span class='vtopfix'></span>";
            }
            // The default workflow gets the localized default label in parentheses after its name.
            if(module.equals("changeworkflow") && ((Boolean) tableContext.getAssociatedPropertyValue("ISDEFAULT")))
            {
            	defaultString = "("+default1+")";
            }

			// The builder starts inside an open td tag, and each branch below finishes that first
			// cell's attributes.
			StringBuilder tableFix = new StringBuilder("<td ");
			// The colspan of the final name cell is 2 unless the stage branch clears it. An empty
			// value also tells the later step that no cell is left open.
			String tdColspan = "2";

			// Prominent roles, deleted entries and the default workflow get a disabled delete icon
		if((module.equals("changeroles") && (Boolean) tableContext.getAssociatedPropertyValue("ISPROMINENT")) || (Boolean)tableContext.getAssociatedPropertyValue("ISDELETED") || (module.equals("changeworkflow") && (Boolean) tableContext.getAssociatedPropertyValue("ISDEFAULT")) )
		{
			// This branch writes a disabled delete icon with no handler, but editing stays
			// available. The third cell is left open for the extras that follow.
			tableFix.append("id='"+ deleteid+"'" +" class='" + cssClass+ "' style='background:#fff'>");
			tableFix.append(topfix);
			tableFix.append("<a class='servicecat-delete-dis' id='"+deleteclassid+"'"+" href='javascript:void(0)' title='"+deletetitle+"'></a>"+"</td>");
			tableFix.append("<td class='" + cssClass+ "'" + " style='background:#fff'>");
			tableFix.append(topfix);
			tableFix.append("<a class='servicecat-edit' id='"+editclassid+"'"+" href='javascript:void(0)' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"> </a>"+"</td>");
			tableFix.append("<td class='" + cssClass+ "'"+ " style='background:#fff' align='center' valign='top'>");
		}
		else if(module.equals("changestage"))
		{
			// Stages get no delete cell, only an edit cell that is already closed.
			tdColspan = "";
			tableFix.append("class='" + cssClass+ "'" + " style='background:#fff'>");
			tableFix.append("<a class='servicecat-edit' id='"+editclassid+"'"+" href='javascript:void(0)' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"> </a>"+"</td>");
		}
		else{

			// Rows reaching this branch are not deleted, because the first branch catches every
			// deleted row. That is why the fixed listNormal3 class on the third cell matches
			// cssClass.
			tableFix.append("id='"+ deleteid+"'" + " class='" + cssClass+ "' style='background:#fff'>");
			tableFix.append(topfix);
			// The delete link passes the module, the row id, the approver flag and the module's
			// button label to deleteEntry.
			tableFix.append("<a class='servicecat-delete' id='"+deleteclassid+"'"+" title='"+deletetitle+"' href=\"javascript:deleteEntry('"+XSSEncoder.getInstance().encodeJS(module)+"','"+commonId+"','"+isApprover+"','"+buttonname+"')\"></a>"+"</td>");
			tableFix.append("<td class='" + cssClass+ "'"+ " style='background:#fff'>");
			tableFix.append(topfix);
			tableFix.append("<a class='servicecat-edit' id='"+editclassid+"'"+" href='javascript:void(0)' title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"> </a>"+"</td>");
			tableFix.append("<td class='listNormal3'"+" style='background:#fff' align='center' valign='top'>");
		}

			// Workflows fill the third cell with an info icon when they are emergency workflows,
			// followed by a duplicate icon. Every other module except stages gets a 1x1 spacer
			// image there.
			if(module.equals("changeworkflow")){
			
				// This is the same emergency check used for topfix. Its result is also passed to
				// duplicateWorkflow as 'true' or 'false'.
				if(ChangeAdminUtil.getInstance().isEmergencyWorkflow(Long.parseLong(commonId))) {
					tableFix.append("<a class='servicelist-infoicn' id='"+emerclassid+"'"+" href='javascript:void(0)' title='"+emergencywf+"'></a><br>");
					isEmergency = true;
				}
				tableFix.append("<a class='duplicate-icon mleft4' id='"+dupclassid+"'"+ " href='javascript:void(0)' title='"+duplicatewf+"' onClick=\"duplicateWorkflow(event,'"+commonId+"','listpage','"+isEmergency+"')\"> </a>");
			}
			else if(!module.equals("changestage")){
				tableFix.append("<img src='/images/spacer.gif' width='1' height='1'>");
			}

			if(module.equals("changeworkflow")){
				
				
				// This closes the third cell and writes the name cell: the escaped name in bold as
				// an edit link, the default label, and the escaped description. A last cell holds
				// the configure-workflow button, which calls goToTabView with the row id.
				tableFix.append("</td><td class='"+cssClass+"'>"+"<a href='javascript:void(0)' id='"+editclassid+"'"+" title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"><b id='"+nameid+"'"+" class='"+subhead+"'>"+escapeHtml(nameValue)+"</b></a>&nbsp;");
				tableFix.append(defaultString);
				tableFix.append("<br><span class='"+notes1+"'"+" id='"+descid+"'>"+escapeHtml(tableContext.getAssociatedPropertyValue("DESCRIPTION"))+"</span>");
				tableFix.append("</td><td class='"+cssClass+"'>"+"<label class='addserviceitembtn-label'><input class='addserviceitembtn' type='button' id='"+confwfid+"' value='"+configurewf+"' title='"+configurewf+"' onClick=\"goToTabView('"+commonId+"')\"></td>");
			}
			else {
				// For modules other than stages, the open third cell is closed first and the name
				// cell spans two columns. For stages, the name cell follows the closed edit cell
				// directly, with an empty colspan.
				if(!tdColspan.isEmpty())
					tableFix.append("</td>");
				tableFix.append("<td colspan='"+tdColspan+"' class='" +cssClass+"'>"+"<a href='javascript:void(0)' id='"+editclassid+"'"+" title='"+edittitle+"' onClick=\"editInNewCommonList('"+commonId+"','"+XSSEncoder.getInstance().encodeJS(module)+"')\"><b id='"+nameid+"'"+" class='"+subhead+"'>"+escapeHtml(nameValue)+"</b></a>&nbsp;"+"<br><span class='"+notes1+"'"+" id='"+descid+"'>"+escapeHtml(tableContext.getAssociatedPropertyValue("DESCRIPTION"))+"</span>");
			}

			// The builder object itself, not a String, is stored as the cell value.
			columnProperties.put("VALUE",tableFix );
			logger.log(Level.FINE, "rendercell() The HTML:: "+tableFix);
			// Besides the gray class names inside the HTML, deleted rows also set the cell's own
			// CSSCLASS to fontgray.
			if((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED"))
            {
            	columnProperties.put("CSSCLASS", "fontgray");
            }
        }


	}

	/**
	 * Escapes the five HTML-significant characters, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null value, such as a missing DESCRIPTION, prints as the text null.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
