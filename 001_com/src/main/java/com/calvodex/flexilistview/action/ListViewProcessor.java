/*
 * Serves list-view requests as a servlet. It builds a FlexiListViewForm from the request
 * parameters, checks that the current user holds every role configured for the target view, then
 * branches on the operation parameter. Most operations call the FlexiListUtil singleton and write
 * a short XML or plain-text reply. For "exportlist", FlexiListUtil produces a file on disk, which
 * export then streams back as a download. Requests with no matching operation, and the custom-view
 * add and edit cases, render /flexilistview/listview.jsp. Any exception escaping the branches is
 * rethrown as an IOException carrying its message.
 */
package com.calvodex.flexilistview.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.form.FlexiListViewForm;
import com.calvodex.flexilistview.util.FlexiListUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewProcessor extends HttpServlet {
	/**
	 * Reply bodies for the fetchData actions that change settings; the failure text is used only
	 * when deleting a custom view fails.
	 */
	private final String successMessage = "<success>Column data updated.</success>";
    private final String failureMessage = "<message>failed</message>";
    private static Logger logger = Logger.getLogger(ListViewProcessor.class.getName());
    
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		FlexiListViewForm form = new FlexiListViewForm();
		form.setFormValues(req);
		// For view names listed in FlexiListUtil.MODULES, replaceAll removes every occurrence of
		// "Export" before the name is used to look up a view id.
		if(form.getViewName() != null) {
			FlexiListUtil.getInstance();
			if(FlexiListUtil.MODULES.contains(form.getViewName())) {
				form.setViewName(form.getViewName().replaceAll("Export", ""));
			}
		}
        String operation = form.getOperation();
        try {
            // The role check runs only when an id or name identifies a view; a missing id is
            // resolved from the name. Every role string is trimmed and must be held by the user.
            // The first missing role includes AuthError.jsp and stops the request, while a null
            // role array lets all users through.
            if (form.getViewId() != null || form.getViewName() != null) {
            	Long viewId = form.getViewId() == null ? FlexiListUtil.getInstance().getFlexiViewId(form.getViewName()) : form.getViewId();
                String[] roles = FlexiListUtil.getInstance().getRoles(viewId);
                if(roles != null){
                    for(String role :roles){
                        if(!(ServiceDeskUtil.getInstance().isUserContainsRole(role.trim()))){
                            RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp");
                            rd.include(req,res);
                            return;
                        }
                    }
                }
            }
            if("fetchData".equals(operation)) {//No I18N
                res.setContentType("text/xml");//No I18N
                res.setCharacterEncoding("UTF-8");//No I18N
                
                PrintWriter out = res.getWriter();
                // Stays false for column changes, per-page changes and page navigation; it is set
                // true only when a different list view is loaded or a custom view is saved.
                boolean reloadCount = false;
                String value = null;
                // Flag checks are exclusive and run in this fixed order; only the first true flag
                // acts. These branches read the view id from the form again, not the id resolved
                // for the role check.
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
                    req.setAttribute("mode", "add");//No I18N
                    req.setAttribute("viewId", form.getViewId());//No I18N
                    req.setAttribute("columnDetails", FlexiListUtil.getInstance().getDisplayColumnDetails(req));//No I18N	
                    // Unlike the other fetchData cases, add and edit render the list-view JSP into
                    // the response and return before any XML is written.
                    RequestDispatcher rd = req.getRequestDispatcher("/flexilistview/listview.jsp");
                    rd.include(req,res);
                    return;
                }
                else if(form.getEditCustomView()){	// Create custom view (Edit mode)
                    req.setAttribute("viewId", form.getViewId());//No I18N
                    req.setAttribute("customViewId", form.getCustomViewId());//No I18N
                    req.setAttribute("customViewName", form.getCustomViewName());//No I18N
                    req.setAttribute("columnDetails", FlexiListUtil.getInstance().getDisplayColumnDetails(req));//No I18N
                    req.setAttribute("filterColumnDetails", FlexiListUtil.getInstance().getFilterColumnDetails(form.getCustomViewId()));//No I18N
                    RequestDispatcher rd = req.getRequestDispatcher("/flexilistview/listview.jsp");
                    rd.include(req,res);
                    return;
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
                    value = successMessage;
                }
                else if(form.isColumnPositionChanged()) {	// Position of the columns changed
                    Long viewId = form.getViewId();
                    Long[] sortedColumnIds = form.getSortedColumnId();
                    // Visibility per column comes from request parameters named "isVisible_" plus
                    // the id. Boolean.valueOf yields false for a missing or non-"true" value, so
                    // ids [5, 9] with only isVisible_5=true give [true, false]. The arrays stay
                    // index-aligned.
                    if(sortedColumnIds != null) {
                        Boolean[] displayStatus = new Boolean[sortedColumnIds.length];
                        int i = 0;
                        for(Long colId : sortedColumnIds) {
                            displayStatus[i++] = Boolean.valueOf(req.getParameter("isVisible_"+colId));//No I18N
                        }
                        FlexiListUtil.getInstance().updateColumnPosition(viewId, sortedColumnIds, displayStatus);
                    }
                    value = successMessage;
                }
                else if(form.isRowDeleted()) {	// Row deleted
                    Long viewId = form.getViewId();
                    Long pkColumnValue = form.getPkColumnValue();
                    try {
                        FlexiListUtil.getInstance().deleteRowData(req, viewId, pkColumnValue);
                        value = successMessage;
                    }
                    catch(Exception exp) {
                        // The exception message itself becomes the reply body instead of the
                        // success XML.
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
                    value = successMessage;
                }
                else if(form.isDeleteCustomView()) {	// Delete custom view
                    try {
                        FlexiListUtil.getInstance().deleteCustomView(Long.valueOf(req.getParameter("customViewId")));//No I18N
                        value = successMessage;
                    } catch (Exception e) {				
                        e.printStackTrace();
                        value = failureMessage;
                    }
                }
                // If no flag matched, value is still null and PrintWriter prints the text "null".
                out.print(value);
                out.close();
                return;
            }
	    else if("updateListviewActivity".equals(operation)) {	//No I18N
                res.setContentType("text/plain");//No I18N
                res.setCharacterEncoding("UTF-8");//No I18N
                
                PrintWriter out = res.getWriter();
                // The reply is "OK" whether or not the update throws, so a failure here never
                // reaches the client.
                try {
                    FlexiListUtil.getInstance().updateListviewActivity(Long.valueOf(req.getParameter("viewId")));//No I18N
                    out.print("OK");//No I18N
                }
                catch (Exception exp) {
							out.print("OK");
                }
                out.close();
                return;
            }
			else if("removePersonalization".equals(operation)) {	//No I18N
				res.setContentType("text/plain");//No I18N
				res.setCharacterEncoding("UTF-8");//No I18N
				PrintWriter out = res.getWriter();
				// viewId and userId must both be numeric parameters. Long.valueOf throws on a
				// missing or non-numeric value, which lands in the catch and produces a 500 error.
				try {
					Long viewId = Long.valueOf(req.getParameter("viewId"));//No I18N
					Long userId = Long.valueOf(req.getParameter("userId"));//No I18N
					FlexiListUtil.getInstance().removePersonalization(viewId, userId);
					out.print("success");//No I18N
				}
				catch(Exception e) {
					res.sendError(500, e.getMessage());				
					e.printStackTrace();
				}
				out.close();
				return;
			}		
			else if("saveCustomView".equals(operation)) {	//No I18N
				res.setContentType("text/plain");//No I18N
				res.setCharacterEncoding("UTF-8");//No I18N
				PrintWriter out = res.getWriter();
				try {
					// On success the reply body is only the new custom view id as text.
					Long customViewId = FlexiListUtil.getInstance().saveCustomView(req);
					out.print(customViewId);
				}
				catch(Exception e) {
					res.sendError(500, e.getMessage());				
					e.printStackTrace();
				}
				out.close();
				return;
			}
			else if("exportlist".equals(operation)) {	//No I18N
				res.setContentType("text/plain");//No I18N
				res.setCharacterEncoding("UTF-8");//No I18N
				// The plain-text type set above stays in force only when export does not recognise
				// the fileType. On failure, a 500 error carries the exception message.
				try {
					String fileName = FlexiListUtil.getInstance().exportList(req);
					export(fileName,req,res);
					return;
				}
				catch(Exception e) {
					res.sendError(500, e.getMessage());				
					e.printStackTrace();
					return;
				}
			}
			else if("initiate".equals(operation) || operation == null) {	//No I18N
				String viewName = form.getViewName();
				if (viewName != null) {
					req.setAttribute("viewName", viewName);
				}
			}
        }
        catch(Exception exp) {
            exp.printStackTrace();
            throw new IOException(exp.getMessage());
        }
		res.setContentType("text/html");//No I18N
		res.setCharacterEncoding("UTF-8");//No I18N
		RequestDispatcher rd = req.getRequestDispatcher("/flexilistview/listview.jsp");
		rd.include(req,res);
    }
	/**
	 * Streams the file FlexiListUtil wrote as an attachment. The download name is the current time
	 * in milliseconds plus an extension picked by fileType. An unknown or missing fileType gets no
	 * extension and no new content type, leaving a name of digits only. The whole file is read
	 * into one byte array before anything is written.
	 */
	public void export(String exportedFile,HttpServletRequest req,HttpServletResponse res) throws Exception{
		String fileName = ""+System.currentTimeMillis();
		String fileType = req.getParameter("fileType");//No I18N
		if("PDF".equals(fileType)){//No I18N
			res.setContentType("application/pdf");//No I18N
			fileName = fileName+".pdf";//No I18N
		}
		else if("XLS".equals(fileType)){//No I18N
			res.setContentType("application/excel");//No I18N
			fileName = fileName+".xls";//No I18N
		}
		else if("XLSX".equals(fileType)){//No I18N
			res.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");//No I18N
			fileName = fileName+".xlsx";//No I18N
		}
		else if("CSV".equals(fileType)){//No I18N
			res.setContentType("text/csv");//No I18N
			fileName = fileName+".csv";
		}
		else if("HTML".equals(fileType)){//No I18N
			res.setContentType("text/html");//No I18N
			fileName = fileName+".html";//No I18N
		}
		else if("XML".equals(fileType)){//No I18N
			res.setContentType("application/xml");//No I18N
			fileName = fileName+".xml";//No I18N
		}
		else if("DOC".equals(fileType)){//No I18N
			res.setContentType("application/msword");//No I18N
			fileName = fileName+".doc";//No I18N
		}
		else if("DOCX".equals(fileType)){//No I18N
			res.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");//No I18N
			fileName = fileName+".docx";//No I18N
		}
		File file = new File(exportedFile);
		try (InputStream is = new FileInputStream(file)){
			long length = file.length();
			// Files over Integer.MAX_VALUE bytes cannot fit one array, so they are logged and the
			// response body is left empty.
			if (length > Integer.MAX_VALUE) {
				logger.log(Level.INFO, "File is too large to process");//No I18N
				return;
			}
			byte[] bytes = new byte[(int)length];
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so the loop advances offset until the array
			// is full or read returns -1 at end of stream.
			while (offset < bytes.length
					&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			// A stream that ends before the recorded length is reached is logged, and nothing is
			// written.
			if (offset < bytes.length) {
				logger.log(Level.INFO, "File is too large to process");//No I18N
				return;
			}
			// Headers are set before the output stream is written; Content-Length matches the byte
			// count read.
			res.setContentLength(bytes.length);
			res.setHeader("Content-disposition", "attachment; filename=" + fileName);//No I18N
			res.setHeader("Pragma", "public"); //No I18N
			res.setHeader("Cache-Control", "max-age=0");//No I18N
			OutputStream output = res.getOutputStream();
			output.write(bytes);
			output.close();
			// The transfer is recorded after the write, with the request path, generated download
			// name, size, current user id and client IP.
			SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(req), fileName, length, null, ServiceDeskUtil.getInstance().getUserId(), "Flexi_ListView_Export", SDPAPIUtil.getClientIP(req), false);	//No I18N
		}
	}
}
