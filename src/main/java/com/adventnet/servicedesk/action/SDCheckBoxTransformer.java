/*
 * Renders a table's selection column: a header input that selects all rows, and for each row a
 * checkbox or radio button whose value comes from a configured column or an associated property.
 * initCellRendering must run before renderCell, because it sets the column alias and index that
 * renderCell and getPKValue read. Each value placed in a single-quoted attribute goes through
 * encodeAttribute first. checkIfColumnRendererable decides whether the column is shown at all,
 * based on print preview, user type and view.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDCheckBoxTransformer extends DefaultTransformer{
	/**
	 * Property index of the aliased column, resolved in initCellRendering and read by getPKValue
	 * for the current row.
	 */
	protected Object colIndex;
	/**
	 * Column alias from the view configuration; null until initCellRendering runs, and renderCell
	 * calls equals on it.
	 */
	private String alias = null;
	public  void renderHeader(TransformerContext context) {
		HttpServletRequest request = context.getViewContext().getRequest();
		String dispName = context.getDisplayName();
		
		// Looks the header key up in the request's resource bundle; on any failure the
		// untranslated display name is kept and an error line is printed.
		try {
			((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}
		catch(Exception ex) {
			System.out.println("Error !!!. Table header value not found for key - "+dispName);
		}
		
		// Each branch below overwrites this VALUE, so the translated name never reaches the
		// header.
		context.getRenderedAttributes().put("VALUE",context.getDisplayName());
		Map headerProperties = context.getRenderedAttributes();
		// Filter and customFunction pages render radio buttons per row (see renderCell), so a
		// select-all box would be meaningless and the header is blank.
		if(request.getParameter("FROM") != null && ("Filter".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM")))){
			headerProperties.put("VALUE", " ");	
		}else if("projectChangeAssociation".equals(request.getParameter("FROM"))) {
			String viewName = context.getViewContext().getModel().getViewName();
			String inititedBy = request.getParameter("initiatedBy");			
			// Mirrors renderCell: only a ChangesList view opened from a project gets checkboxes,
			// so only it gets a select-all box; other views get radios and a blank header.
			if(viewName != null && viewName.contains("ChangesList") && "project".equals(inititedBy)) {
				// selectAll is passed 'checkbox', the name every row input uses.
				headerProperties.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
			} else {
				headerProperties.put("VALUE", " ");
			}  
		} else {
				headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
		}
	}
	
	public void renderCell(TransformerContext context) throws Exception {
		HttpServletRequest request = context.getViewContext().getRequest();
		Map columnProperties = context.getRenderedAttributes();
		// Here the name is the view context's toString, used for the Loan view checks; the
		// projectChangeAssociation branch replaces it with the model's view name.
		String viewName = context.getViewContext().toString();
		// Branches are tested in order and the first match wins, e.g. a WOID alias on a
		// projectChangeAssociation page still takes the WOID branch.
		if(request.getParameter("FROM") != null && ("Filter".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM")))){
			columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
		}
		else if(alias.equals("WOID"))
		{
			// Adds the row's TemplateId as an extra attribute next to the key.
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"' templateId='"+encodeAttribute(context.getAssociatedPropertyValue("TemplateId"))+"'>&nbsp;");
		} 
		else if(alias.equals("HiddenProductTypeCheckBox")) { 
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(context.getAssociatedPropertyValue("ProductTypeCheckBox"))+"'>&nbsp;");
		}
		else if("swLicenseTypeCheckBox".equals(alias)) {
			// Rows without a FIRST_NAME value get a disabled checkbox.
			String createdBy = (String) context.getAssociatedPropertyValue("FIRST_NAME");
			if(createdBy == null) {
				columnProperties.put("VALUE","<input type='checkbox' disabled name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
			} else {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
			}
		} else if("CredentialCheckBox".equals(alias)){
			String credName =(String) context.getAssociatedPropertyValue("Name");
			String protoCol = (String) context.getAssociatedPropertyValue("Protocol");
        // Only this one name and protocol pair is disabled; every other credential row is
        // selectable.
        if("Cisco Phone Credential".equals(credName) && "HTTP".equals(protoCol))
        {
        	columnProperties.put("VALUE","<input type='checkbox' disabled name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
        }
        else
        {
        	columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
        	}
		} else if("projectChangeAssociation".equals(request.getParameter("FROM"))) {
			viewName = context.getViewContext().getModel().getViewName();
			String inititedBy = request.getParameter("initiatedBy");
			
			if(viewName != null && viewName.contains("ChangesList") && "project".equals(inititedBy)) {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
			} else {
				columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
			}
		} else if("viewId".equals(alias)){
			Long userId=(Long) context.getAssociatedPropertyValue("createdUser");
			// Shows the box only to the view's creator or an SDAdmin user; a null createdUser
			// never equals the current id, so only admins see it then.
			if(!ServiceDeskUtil.getInstance().getUserId().equals(userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				columnProperties.put("VALUE","&nbsp;");
			} else {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
			}
		} else if(viewName != null && viewName.contains("LoanExpiredAssetsListView")) {
				// Value is the row's USERID property instead of the configured key column.
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+ encodeAttribute(context.getAssociatedPropertyValue("USERID")) +"'>&nbsp;");			
		} else if(viewName != null && viewName.contains("LoanableAssetsListView")) {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+ encodeAttribute(context.getAssociatedPropertyValue("RESOURCEID")) +"'>&nbsp;");
		}else {
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");
		}
		// Set after every branch, including the blank cell case.
		columnProperties.put("CSSCLASS", "headercheckbox");
	}
	
	public void initCellRendering(TransformerContext context) throws Exception 
	{
		// Reads the alias from the ServiceDeskTableView row of the view configuration.
		Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
		alias = (String)r.get("COLUMNALIAS");
		colIndex = context.getPropertyIndex(alias);
	}
	
	public Object getPKValue(TransformerContext context)
    {
        return context.getAssociatedIndexedValue(colIndex);
    }

	/**
	 * This escapes the five characters that could end the single-quoted value attribute or start
	 * markup, e.g. a'b becomes a&#39;b. A null value is written as the text "null".
	 */
	private static String encodeAttribute(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
	{
		// Starts false, so a failure before any assignment hides the column.
		boolean isRenderable = false;
		String viewContext =tableContext.getViewContext().getUniqueId();
		// Column config value at index 3; only a "CheckBox" column gets the print preview and user
		// type checks below.
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		// A request attribute takes precedence over a request parameter of the same name.
		String isPrintPreview = (String)request.getAttribute("isPrintPreview");
		if(isPrintPreview == null)
		{
			isPrintPreview = request.getParameter("isPrintPreview");
		}
		try{
			if(propName.equals("CheckBox"))
			{
				if(isPrintPreview != null && isPrintPreview.equals("true"))
				{
					isRenderable = false;
				}
				else
				{
					isRenderable = true;
				}
				// Non-technicians lose the column on ChangesList without a PROJECTID and on both
				// change association views.
				if(!("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) && 
						(("Changeslist".equalsIgnoreCase(viewContext) && request.getParameter("PROJECTID") == null) || "AssociatedChangeIncidents".equalsIgnoreCase(viewContext)  || "AssociatedIncidentsCausedByChange".equalsIgnoreCase(viewContext)))
				{
					isRenderable =false;
				}
				if(!("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) && viewContext!= null && (viewContext.startsWith("SolutionsListView") || viewContext.startsWith("SDSolutionsListView")))
				{
					isRenderable =false;
				}
			}
			else{
				isRenderable =true;
			}
			String viewName = tableContext.getViewContext().getModel().getViewName();
			if("WOAssociatedPOListView".equals(viewName)) {
				String operation = (String) request.getAttribute("operation");
				if("view_associated_pos".equals(operation)) {
					// Replaces whatever was decided above, so the permission alone decides this
					// view, even in print preview.
					isRenderable = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder");	
				}						
			}
			
			// Applies to every column, not just "CheckBox": requesters never see it in task
			// details within the request module.
			if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && viewName !=null && viewName.startsWith("ShowTaskDetails") && "request".equals(request.getParameter("module"))){
				isRenderable =false;
			}
			
		}catch(Exception e){
			// Any exception keeps the value reached so far, e.g. a null propName throws before an
			// assignment and yields false.
			e.printStackTrace();
		}
		
		return isRenderable;
	}
}
