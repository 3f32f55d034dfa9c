/*
 * Renders a selection column for table views. The header becomes a select-all checkbox or a blank.
 * Each cell becomes a checkbox, a disabled checkbox, a radio button or a blank, chosen from the
 * request's FROM parameter, the configured column alias and the view name. initCellRendering reads
 * the alias and resolves its property index; renderCell and getPKValue depend on both, so it must
 * run before any cell is rendered. checkIfColumnRendererable decides whether the column shows at
 * all, from print preview, user type, view id and a purchase-order permission.
 */
package com.adventnet.servicedesk.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDCheckBoxTransformer extends DefaultTransformer
{
	/**
	 * Index of the alias column in the row's properties, set by initCellRendering and read by
	 * getPKValue to fetch each row's key.
	 */
	protected Object colIndex;
	/**
	 * Column alias from the view configuration. renderCell calls alias.equals outside the FROM
	 * Filter/customFunction case, so initCellRendering must set it first.
	 */
	private String alias = null;

	@Override
	public void renderHeader(TransformerContext context)
	{
		// The display name is used as a resource key; when the lookup throws, the header keeps the
		// raw key.
		HttpServletRequest request = (HttpServletRequest)context.getViewContext().getRequest();
		String dispName = (String) context.getDisplayName();
		try {
			((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}
		catch (Exception ex) {
			System.out.println("Error !!!. Table header value not found for key - "+ dispName);
		}
		// The branches below replace this VALUE with either a blank or a checkbox, so the
		// localised name stays only if one of them throws first.
		context.getRenderedAttributes().put("VALUE", context.getDisplayName());
		Map headerProperties = context.getRenderedAttributes();
		try {
			// Filter and customFunction render radio buttons in the cells, so only one row can be
			// picked and no select-all box is offered.
			if(request.getParameter("FROM")!=null && ("Filter".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM")))) {
				headerProperties.put("VALUE"," ");
			}
			else if("projectChangeAssociation".equals(request.getParameter("FROM"))) {
				String viewName = context.getViewContext().getModel().getViewName();
				String inititedBy = request.getParameter("initiatedBy");
				// Only change lists opened with initiatedBy=project allow multiple selection;
				// other views in this mode get radio cells and a blank header.
				if(viewName!=null && viewName.contains("ChangesList") && "project".equals(inititedBy)) {
					// The checkbox carries the request's CSP nonce beside its data-event and
					// data-handler attributes.
					headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' nonce=\""+SecurityUtil.getInstance().getCSPNonce(request)+"\" data-event='change' data-handler=\"selectAll(this.form,'checkbox')\";>");
				}
				else {
					headerProperties.put("VALUE"," ");
				}
			}
			else {
				headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' nonce=\""+SecurityUtil.getInstance().getCSPNonce(request)+"\" data-event='change' data-handler=\"selectAll(this.form,'checkbox')\";>");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void renderCell(TransformerContext context)throws Exception
	{
		HttpServletRequest request = (HttpServletRequest)context.getViewContext().getRequest();
		Map columnProperties = context.getRenderedAttributes() ;
		// The view context's string form is used only by the loan-view checks at the end; the
		// project branch overwrites it with the model's view name.
		String viewName = context.getViewContext().toString();
		// Branch order decides the widget: FROM Filter/customFunction wins over any alias, the
		// alias branches win over project mode, and the loan-view checks run only when nothing
		// earlier matched.
		if(request.getParameter("FROM")!=null && ("Filter".equals(request.getParameter("FROM")) || "customFunction".equals(request.getParameter("FROM"))))	{
			columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
		}
		else if(alias.equals("WOID")){
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"' templateId='"+encodeAttribute(context.getAssociatedPropertyValue("TemplateId"))+"'>&nbsp;");//No I18N
		}
		else if(alias.equals("HiddenProductTypeCheckBox")){
			
			// The value comes from the ProductTypeCheckBox property rather than the alias column.
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(context.getAssociatedPropertyValue("ProductTypeCheckBox"))+"'>&nbsp;");//No I18N
		}
		else if("swLicenseTypeCheckBox".equals(alias)) 
		{
			String createdBy = (String)context.getAssociatedPropertyValue("FIRST_NAME");
			// Rows with no FIRST_NAME value get a disabled box, so they show but cannot be
			// selected.
			if(createdBy==null) {
				columnProperties.put("VALUE","<input type='checkbox' disabled name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
			else {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
			
		}
		else if("CredentialCheckBox".equals(alias)) 
		{
			String credName =  (String)context.getAssociatedPropertyValue("Name");
			String protoCol =  (String)context.getAssociatedPropertyValue("Protocol");
			// Only this credential name with protocol HTTP is disabled; the same name with any
			// other protocol stays selectable.
			if("Cisco Phone Credential".equals(credName) && "HTTP".equals(protoCol)) {
				columnProperties.put("VALUE","<input type='checkbox' disabled name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
			else {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
		}
		else if("projectChangeAssociation".equals(request.getParameter("FROM"))){
			viewName = context.getViewContext().getModel().getViewName();
			String inititedBy = request.getParameter("initiatedBy");
			if(viewName!=null && viewName.contains("ChangesList") && "project".equals(inititedBy)) {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
			else {
				columnProperties.put("VALUE","<input type='radio' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
		}
		else if("viewId".equals(alias)){
			Long userId = (Long)context.getAssociatedPropertyValue("createdUser");
			// A user who neither created the row nor holds SDAdmin gets a blank cell. For example,
			// createdUser 5 viewed by user 7 without SDAdmin yields a blank cell, while user 5
			// gets a checkbox.
			if(!ServiceDeskUtil.getInstance().getUserId().equals(userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				columnProperties.put("VALUE","&nbsp;");
				
			}
			else {
				columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
			}
		}
		else if(viewName != null && viewName.contains("LoanExpiredAssetsListView")){
			 columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(context.getAssociatedPropertyValue("LOANID"))+"'>&nbsp;");
		} else if(viewName != null && viewName.contains("LoanableAssetsListView")){
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(context.getAssociatedPropertyValue("ASSETID"))+"'>&nbsp;");
		}
		else {
			columnProperties.put("VALUE","<input type='checkbox' name='checkbox' value='"+encodeAttribute(getPKValue(context))+"'>&nbsp;");//No I18N
		}
		// Set after every branch, so each cell gets the same class whatever widget it holds.
		columnProperties.put("CSSCLASS","headercheckbox");//No I18N
	}

	/**
	 * Escapes the five characters that can end or break a quoted HTML attribute. Each character is
	 * handled once, so nothing is escaped twice. For example, a'b becomes a&#39;b. A null value
	 * becomes the text "null".
	 */
	private static String encodeAttribute(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()) {
			switch(c) {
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

	public void initCellRendering(TransformerContext context) throws Exception
	{ 
		// COLUMNALIAS in the view's ServiceDeskTableView row names the column whose value
		// identifies each row.
		Row r=context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
		alias = (String) r.get("COLUMNALIAS");
		colIndex = context.getPropertyIndex(alias);
	}	
	public Object getPKValue(TransformerContext context)
	{
		return context.getAssociatedIndexedValue(colIndex);
	}
	
	/**
	 * CheckBox columns are hidden in print preview and in some non-technician views. Other columns
	 * start renderable. For every column, the associated-PO view may then override the result with
	 * a permission check.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
		boolean isRenderable = false;
		String viewContext = tableContext.getViewContext().getUniqueId();
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = (HttpServletRequest)tableContext.getViewContext().getRequest();
		// A request attribute takes precedence over a request parameter of the same name.
		String isPrintPreview = (String)request.getAttribute("isPrintPreview");//No I18N
		if(isPrintPreview==null) {
			isPrintPreview = request.getParameter("isPrintPreview");
		}
		try {
			if(propName.equals("CheckBox")){
				if(isPrintPreview!=null && isPrintPreview .equals("true")) {
					isRenderable = false;
				}
				else {
					isRenderable = true;
				}
				
				// For non-technicians, Changeslist shows checkboxes only when a PROJECTID
				// parameter is present or the referer contains FilteredChangesFromProject.
				if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && "Changeslist".equalsIgnoreCase(viewContext)) { 
					String referer = request.getHeader("referer");
					if(request.getParameter("PROJECTID")==null && (referer == null || !referer.contains("FilteredChangesFromProject"))) { 
						isRenderable = false;
					}
				}
				if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && viewContext != null && (viewContext.startsWith("SolutionsListView") || viewContext.startsWith("SDSolutionsListView")))	{ 
					isRenderable = false;
				}
			}
			else{
				isRenderable = true;
			}
			// This runs for every column, so in WOAssociatedPOListView with operation
			// view_associated_pos the permission result replaces all the decisions above.
			String viewName = tableContext.getViewContext().getModel().getViewName();
			if("WOAssociatedPOListView".equals(viewName)) {
				String operation = (String)request.getAttribute("operation");
				if("view_associated_pos".equals(operation)) {
					isRenderable = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ViewPurchaseOrder");
				}
			}
		}
		catch(Exception e) {
			// On an exception, isRenderable keeps whatever value it had reached, which is false if
			// the failure came before the first assignment.
			e.printStackTrace();
		}
		return isRenderable;
	}
}
