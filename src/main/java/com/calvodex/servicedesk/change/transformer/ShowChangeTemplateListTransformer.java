/*
 * Renders the cells of the change template list as HTML. Each call first fails if the change
 * module is disabled. It then lets the default transformer fill the rendered attributes and
 * replaces their VALUE entry with custom markup for the icons, NAME/Edit, COMMENTS, CREATEDBY,
 * WORKFLOW and CHANGEMANAGER columns. Rows flagged ISDELETED get a " fontgray" suffix on every CSS
 * class and a fontgray CSSCLASS. Row values pass through encodeHtml, while localized labels from
 * the resource bundle are inserted as they are.
 */
package com.calvodex.servicedesk.change.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ShowChangeTemplateListTransformer extends SDDefaultTransformer   {
	
	private static Logger logger = Logger.getLogger(ShowChangeTemplateListTransformer.class.getName());
	
	private static XSSEncoder xssEncoder = XSSEncoder.getInstance();   
	
	/**
	 * Escapes the five HTML-special characters so values can sit in element text or quoted
	 * attributes. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null argument
	 * becomes the text "null" via String.valueOf.
	 */
	private static String encodeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
	 
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		
		// Throwing before super.renderCell means no cell markup is produced at all, and the
		// exception propagates to the list framework.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			throw new Exception("License Error : Change module is not enabled");
		}
		
		// The default render runs first. Columns not matched below keep whatever it put into the
		// rendered attributes, and matched columns have VALUE overwritten.
		super.renderCell(tableContext);		
		
		HashMap columnProperties = tableContext.getRenderedAttributes();
		logger.log(Level.FINE,"columnprop::"+columnProperties);
		String propName = tableContext.getPropertyName();
		
		String createdby = (String)tableContext.getAssociatedPropertyValue("CREATEDBY");
		// "-" stands for no workflow. The WORKFLOW column later treats "-" as empty and renders a
		// blank cell.
		String workflow="-";
		if(tableContext.getAssociatedPropertyValue("WORKFLOW")!=null){
			workflow=(String)tableContext.getAssociatedPropertyValue("WORKFLOW");
		}
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd	= new SDResourceBundle(request);
		String default1=bnd.getString("sdp.inventory.detailWS.default");
		String edittemplate = bnd.getString("sdp.admin.change.tooltip.edittemplate");
		String deletetemplate = bnd.getString("sdp.admin.change.tooltip.deletetemplate");
		String duplicatetemplate = bnd.getString("sdp.admin.change.duplicatetemplate");
		String emergencytemplate = bnd.getString("sdp.admin.change.tooltip.emergencytemplate");
		
		// When the context has no property name, the column alias from the column configuration is
		// used to pick the branch below.
		if(propName==null)
		{
			propName = (String)((DataObject)tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		String cssClass = "listNormal";
		String subhead = "subhead";
		String notes1 = "notes1 nowrap";	
		String notes2 = "notes2";
		String tag ="tag";
		
		// ISDELETED is unboxed from a Boolean, so a null value throws NullPointerException. For
		// deleted rows each class gains a suffix, e.g. "notes1 nowrap" becomes "notes1 nowrap
		// fontgray".
		if(((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")))
		{
			cssClass = cssClass+" fontgray";
			subhead=subhead+" fontgray";
			notes1=notes1+" fontgray";
			notes2=notes2+" fontgray";
			tag=tag+" fontgray";
		}
		
		if("icons".equals(propName)){

			// Element ids embed the template id. For template 42 the edit icon gets id
			// "change_edittplt_42" and the cell gets "deleterow_42".
			String templateId=((Long)tableContext.getAssociatedPropertyValue("TEMPLATEID")).toString();
			logger.log(Level.FINE,"tempid::"+templateId);
			String urlText="/ChangeTemplate.do?mode=edit&id="+templateId;
			String delText="/ChangeTemplate.do?mode=deleteChangeTemplate&id="+templateId;
			String dupText="/ChangeTemplate.do?mode=duplicate&id="+templateId;
			String topfix ="";
			String buttonname = bnd.getString("sdp.common.changetemplate");
			String listid="list_"+templateId;
			String deleteid="deleterow_"+templateId;
			String editclassid="change_edittplt_"+templateId;
			String deleteclassid="change_deltplt_"+templateId;
			String emerclassid="change_emertplt_"+templateId;
			String dupclassid="change_duptplt_"+templateId;
			// The cell holds a small nested table with three cells, in order: delete icon, edit
			// icon, then the emergency and duplicate icons.
			StringBuilder tableFix = new StringBuilder("<td class='"+cssClass+"'>"+"<table><td id='"+deleteid+"' style=''>");
			// Emergency templates get a spacer span before the delete and edit icons, keeping them
			// aligned with the extra info icon in the last cell.
			if(ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateId))
			{
				topfix ="<span class='vtopfix'></span>";
			}
			// Default or deleted templates get a delete icon with no action. Other templates call
			// deleteTemplateEntry with the id and the localized template label. The edit link is
			// the same in both branches.
			if( (((Boolean)tableContext.getAssociatedPropertyValue("ISDEFAULT"))) || (((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED"))) )
			{
					tableFix.append(topfix);
					tableFix.append("<a class='servicecat-delete-dis' id='"+deleteclassid+"' href='javascript:void(0)' title='"+deletetemplate+"'></a>"+"</td>"+"<td style=''>");
					tableFix.append(topfix);
					tableFix.append("<a class='servicecat-edit' id='"+editclassid+"'href='"+urlText+"' title='"+edittemplate+"'></a>"+ "</td><td style='' align='center' valign='top' width='22'>");			
			}
			else
			{
					tableFix.append(topfix);
					tableFix.append("<a class='servicecat-delete' id='"+deleteclassid+"' title='"+deletetemplate+"' href=\"javascript:deleteTemplateEntry('"+templateId+"','"+buttonname+"')\" ></a></td><td style=''>");
					tableFix.append(topfix);
					tableFix.append("<a class='servicecat-edit' href='"+urlText+"' id='"+editclassid+"' title='"+edittemplate+"'></a></td><td style='' align='center' valign='top' width='22'>");
			}
					// The emergency check is repeated here to place the info icon, followed by a
					// line break, above the duplicate icon.
					if(ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateId))
					{	
						tableFix.append("<a class='servicelist-infoicn' href='javascript:void(0)' id='"+emerclassid+"' title='"+emergencytemplate+"'></a><br>");
					}	
					tableFix.append("<a class='duplicate-icon mleft4' href='"+dupText+"' id='"+dupclassid+"' title='"+duplicatetemplate+"'></a>");
					tableFix.append("</td></table></td>");
					// VALUE is stored as the StringBuilder itself, not a String.
					columnProperties.put("VALUE",tableFix);
			}
		else if("NAME".equals(propName) || "Edit".equals(propName) )
		{			
			String templateId=((Long)tableContext.getAssociatedPropertyValue("TEMPLATEID")).toString();
			String urlText="/ChangeTemplate.do?mode=edit&id="+templateId;
			String delText="/ChangeTemplate.do?mode=deleteChangeTemplate&id="+templateId;
			String dupText="/ChangeTemplate.do?mode=duplicate&id="+templateId;
			String topfix ="";
			
			String listid="list_"+templateId;
			String deleteid="deleterow_"+templateId;
			String editclassid="change_edittplt_"+templateId;

			
			// Empty for non-default templates. Default ones get the localized default label in
			// parentheses after the name link. Like ISDELETED, ISDEFAULT is unboxed and must not
			// be null.
			String defaultString = "";
			if(((Boolean)tableContext.getAssociatedPropertyValue("ISDEFAULT")))
			{
				
				defaultString = "("+default1+")";
		       
			}		
						 
			StringBuilder tableFix = new StringBuilder();		

				
			// The name links to the edit page. Template name, creator and workflow are escaped,
			// while the bundle labels and defaultString are appended unescaped.
			tableFix.append("<td class='"+cssClass+"'>"+"<a href='"+urlText+"' id='"+editclassid+"' title='"+edittemplate+"'><b id='"+listid+"' class='"+subhead+"'>"+encodeHtml(tableContext.getAssociatedPropertyValue("NAME"))+ "</b></a>&nbsp;");						
		    tableFix.append(defaultString);
		    
			
				tableFix.append("<br><span class='"+notes1+"'>"+"by&nbsp;<b>"+encodeHtml(createdby)+"</b></span>");				
				
			// The workflow tag is shown only when the row actually has a workflow. The "-"
			// placeholder never appears in this column.
			if(tableContext.getAssociatedPropertyValue("WORKFLOW")!=null)
			{
			tableFix.append("<span class='"+tag+"'>&nbsp;");	
			tableFix.append(bnd.getString("sdp.admin.changetemplate.workflow"));	
			tableFix.append("&nbsp;</span>&nbsp;<b class='b'>"+encodeHtml(workflow)+"</b>");
			}


			tableFix.append("</td>");
			columnProperties.put("VALUE",tableFix);
		
		}		
		else if("COMMENTS".equals(propName))
		{	
			// Drops these two entries from the default render for this column, so the cell content
			// comes from VALUE alone.
			columnProperties.remove("TRIMMED_VALUE");
			columnProperties.remove("ACTUAL_VALUE");
			StringBuilder tableFix = new StringBuilder("<td class='"+cssClass+"' valign='top'><span class='"+notes2+"'>") ;
			Object commentsValue = tableContext.getAssociatedPropertyValue("COMMENTS");
			String desc = commentsValue != null ? commentsValue.toString() : null;
			// Null, empty or whitespace-only comments render as &nbsp; so the cell is never empty
			// markup.
			if(desc!=null && !desc.trim().equals(""))
			{
				tableFix.append(encodeHtml(tableContext.getAssociatedPropertyValue("COMMENTS")));
				
			}
			else
			{
				tableFix.append("&nbsp;");				
			}			
			tableFix.append("</span></td>");
			columnProperties.put("VALUE",tableFix);
		}
		
		else if("CREATEDBY".equals(propName))
		{	
			StringBuilder tableFix = new StringBuilder("<td class='"+cssClass+"' valign='top'><span class='"+notes2+"'>") ;
			if(createdby!=null && !createdby.trim().equals(""))
			{
				tableFix.append(encodeHtml(createdby));
			}
			else
			{
				tableFix.append("&nbsp;");
			}
			tableFix.append("</span></td>");
			columnProperties.put("VALUE",tableFix);		
		}
		
		else if("WORKFLOW".equals(propName))
		{	
			StringBuilder tableFix = new StringBuilder("<td class='"+cssClass+"' valign='top'><span class='"+notes2+"'><nobr>") ;
			// workflow is never null here because it defaults to "-". A value that trims to "-" is
			// treated as no workflow.
			if(workflow!=null && !workflow.trim().equals("-"))
			{
				tableFix.append(encodeHtml(workflow));
			}
			else
			{
				tableFix.append("&nbsp;");
			}
			tableFix.append("</nobr></span></td>");
			columnProperties.put("VALUE",tableFix);
		}
		
		else if("CHANGEMANAGER".equals(propName))
		{
			StringBuilder tableFix = new StringBuilder("<td class='"+cssClass+"' valign='top'><span class='"+notes2+"'>") ;
			// The same CHANGEMANAGER value is read up to three times: null check, blank check, and
			// the escaped output.
			if(tableContext.getAssociatedPropertyValue("CHANGEMANAGER")!=null && !tableContext.getAssociatedPropertyValue("CHANGEMANAGER").toString().trim().equals(""))
			{
				tableFix.append(encodeHtml(tableContext.getAssociatedPropertyValue("CHANGEMANAGER")));
			}
			else
			{
				tableFix.append("&nbsp;");
			}			
			tableFix.append("</span></td>");
			columnProperties.put("VALUE",tableFix);
		}
		
		// Applies to every column of a deleted row, including columns that kept the default
		// rendering.
		if(((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")))
		{	
			columnProperties.put("CSSCLASS","fontgray");
		}
	}
}
