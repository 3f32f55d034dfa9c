/*
 * Dispatches one list-view request by its operation field. For "fetchData" it runs the first
 * matching form flag in a fixed order, calls the FlexiListUtil singleton to change stored view
 * settings or rows, and writes an XML reply itself. "saveCustomView" writes the new custom view id
 * as plain text. Custom-view add and edit requests fill request attributes and forward to
 * "showCustomView". Every other operation, including none, forwards to "showListView".
 */
package com.calvodex.flexilistview.action;

import com.calvodex.flexilistview.form.FlexiListViewForm;
import com.calvodex.flexilistview.util.FlexiListUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlexiListViewController {
	private Logger logger = Logger.getLogger(FlexiListViewController.class.getName());
    private static final String SUCCESSMESSAGE = "<success>Column data updated.</success>";
    private static final String FAILUREMESSAGE = "<message>failed</message>";
    
	/**
	 * Returns null whenever it has written the response body itself, and a mapping forward
	 * otherwise. The flag checks below are exclusive: only the first true flag runs, so a request
	 * setting several flags acts on the earliest one.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) throws Exception{
		FlexiListViewForm form = (FlexiListViewForm) actionForm;
		String operation = form.getOperation();
		if("fetchData".equals(operation)) {
			res.setContentType("text/xml");
			res.setCharacterEncoding("UTF-8");
			PrintWriter out = res.getWriter();
			// Stays false for column changes, per-page changes and page navigation; it is set true
			// only when a different list view is loaded or a custom view is saved.
			boolean reloadCount = false;
			String value = null;
			if(form.isColumnChanged()) {	// Column selected for the list view from ColChooser
				Long columnId = form.getColumnId();
				Long viewId = form.getViewId();
				Boolean isColumnAdded = form.isColumnAdded();
				FlexiListUtil.getInstance().updateColumnDisplay(viewId, columnId, isColumnAdded, null);
				value = FlexiListUtil.getInstance().getXMLData(req, reloadCount);
			}
			else if(form.isOnChangeOfPerPage()) {	// Per page items changed
				Long viewId = form.getViewId();
				FlexiListUtil.getInstance().updatePerPageOption(viewId, form.getRp());
				value = FlexiListUtil.getInstance().getXMLData(req, reloadCount);
			}			
			else if(form.isReloaded()) {	// List view changed /  Page navigation
				if(!form.isPageNavigation()) {
					reloadCount = true;
				}
				value = FlexiListUtil.getInstance().getXMLData(req, reloadCount);
			}
			else if(form.getCreateCustomViewPage()){	// Create custom view (Add mode)
				req.setAttribute("mode", "add");
				req.setAttribute("viewId", form.getViewId());
				req.setAttribute("columnDetails", FlexiListUtil.getInstance().getDisplayColumnDetails(req));	
				return mapping.findForward("showCustomView");
			}
			else if(form.getEditCustomView()){	// Create custom view (Edit mode)
				req.setAttribute("viewId", form.getViewId());
				req.setAttribute("customViewId", form.getCustomViewId());
				req.setAttribute("customViewName", form.getCustomViewName());
				req.setAttribute("columnDetails", FlexiListUtil.getInstance().getDisplayColumnDetails(req));
				req.setAttribute("filterColumnDetails", FlexiListUtil.getInstance().getFilterColumnDetails(form.getCustomViewId()));
				return mapping.findForward("showCustomView");
			}
			else if(form.getSaveCustomView()){	// Save custom view
				reloadCount = true;
				value = FlexiListUtil.getInstance().getXMLData(req, reloadCount);
			}
			else if(form.isColumnSizeChanged()) {	// Width of the column changed
				Long viewId = form.getViewId();
				Integer newWidth = form.getNewWidth();
				String columnName = form.getColumnName();
				FlexiListUtil.getInstance().updateColumnWidth(viewId, columnName, newWidth);
				value = SUCCESSMESSAGE;
			}
			else if(form.isColumnPositionChanged()) {	// Position of the columns changed
				Long viewId = form.getViewId();
				Long[] sortedColumnIds = form.getSortedColumnId();
				if(sortedColumnIds != null) {
					// Visibility per column comes from request parameters named "isVisible_" plus
					// the id. Boolean.valueOf yields false for a missing or non-"true" value, so
					// ids [5, 9] with only isVisible_5=true give [true, false]. The two arrays
					// stay index-aligned.
					Boolean[] displayStatus = new Boolean[sortedColumnIds.length];
					int i=0;
					for(Long colId : sortedColumnIds) {
						displayStatus[i++] = Boolean.valueOf(req.getParameter("isVisible_"+colId));
					}
					FlexiListUtil.getInstance().updateColumnPosition(viewId, sortedColumnIds, displayStatus);
				}
				value = SUCCESSMESSAGE;
			}
			else if(form.isRowDeleted()) {	// Row deleted
				Long viewId = form.getViewId();
				Long pkColumnValue = form.getPkColumnValue();
				try {
					FlexiListUtil.getInstance().deleteRowData(req, viewId, pkColumnValue);
					value = SUCCESSMESSAGE;
				}
				catch(Exception exp) {
					// The exception message itself becomes the reply body instead of the success
					// XML.
					value = exp.getMessage();
				}
			}
			else if(form.isUpdateColumnValue()) {	// Update the column value
				Long viewId = form.getViewId();
				String columnName = form.getColumnName();
				String columnValue = form.getColumnValue();
				Long pkColumnValue = form.getPkColumnValue();
				String dataType = form.getDataType();
				// A null column name or a blank value skips the update, but the client still
				// receives the success message.
				if(columnName != null && columnValue != null && !"".equals(columnValue.trim())) {
					FlexiListUtil.getInstance().updateColumnData(req, viewId, columnName, columnValue, pkColumnValue, dataType);
				}
				value = SUCCESSMESSAGE;
			}
			else if(form.isDeleteCustomView()) {	// Delete custom view
				try {
					FlexiListUtil.getInstance().deleteCustomView(Long.valueOf(req.getParameter("customViewId")));
					value = SUCCESSMESSAGE;
				} catch (Exception e) {				
					e.printStackTrace();
					value = FAILUREMESSAGE;
				}
			}
			// If no flag matched, value is still null and PrintWriter prints the text "null".
			out.print(value);
			out.close();
			return null;
		}
		else if ("saveCustomView".equals(operation)) {
			res.setContentType("text/plain");
			res.setCharacterEncoding("UTF-8");
			PrintWriter out = res.getWriter();
			try {
				Long customViewId = FlexiListUtil.getInstance().saveCustomView(req);
				out.print(customViewId);
			}
			catch(Exception e) {
				// On failure the client gets a 500 error carrying the exception message instead of
				// an id.
				res.sendError(500, e.getMessage());				
				e.printStackTrace();
			}
			out.close();
			return null;
		}
		else if("initiate".equals(operation) || operation == null) {	//No I18N
			String viewName = form.getViewName();
			if (viewName != null) {
				req.setAttribute("viewName", viewName);	//No I18N
			}
		}
		return mapping.findForward("showListView");
	}
}
