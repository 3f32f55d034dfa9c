/*
 * Drives a multi-step summary report wizard as a Struts action, choosing a branch from the
 * "module" request parameter. The steps cover picking a module, choosing sub-reports, setting
 * criteria and date filters, generating and paging the report, and exporting, saving, editing and
 * duplicating it. A request passes ReportUtil's authorisation check, then the ViewInventoryWS role
 * check, and each branch then tests its own permission flag. Steps share state through the
 * designer object from ReportUtil and through per-user properties keyed by the user id, so later
 * steps read module, sub-report and criteria settings written by earlier ones. Page branches set
 * request attributes and forward to the mapping named after the module; AJAX-style branches write
 * to the response and return null.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.form.SummaryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SummaryReportHandler extends Action
{
	private static Logger logger =  Logger.getLogger(SummaryReportHandler.class.getName());
	/**
	 * Returns the forward named by the (possibly rewritten) module, or null when the branch has
	 * already written the response, or the denial forward from the authorisation and role checks.
	 */
	public ActionForward execute(ActionMapping map,ActionForm form,HttpServletRequest req,HttpServletResponse res)throws Exception
	{
		String reportIdStr = req.getParameter("report_id");
        // The literal text "null" counts as absent. A non-numeric id throws NumberFormatException
        // here, before the try block, so it propagates out of execute.
        Long report_Id =  reportIdStr==null || "null".equals(reportIdStr) ? null : Long.valueOf(reportIdStr);
        String module = req.getParameter("module");
        logger.log(Level.INFO, "Module = "+module);
		
        String moduleIdStr = req.getParameter("moduleID");
        Long module_Id =  moduleIdStr==null || "null".equals(moduleIdStr) ? null : Long.valueOf(moduleIdStr);

        // A non-null forward means the request was refused, and it is returned unchanged.
        ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(map, report_Id, module_Id, module);
        
		if(isAuthorised!=null) {
			return isAuthorised;
		}
		
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// Only users holding this role get past this point; everyone else gets the report
		// exception at the else branch.
		if(sdUtil.isUserContainsRole("ViewInventoryWS")) {
			
		
			req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
			Locale locale = ResourcesUtil.getInstance().getLocale(req);
	
			SummaryReportHandlerForm crf = (SummaryReportHandlerForm)form;
	
			String folder_id = null;
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			Boolean canView= sdAuthUtil.isUserPermitted(req,"ViewReports");
			Boolean canCreate =  sdAuthUtil.isUserPermitted(req,"CreateReports");
			Boolean canModify =  sdAuthUtil.isUserPermitted(req,"ModifyReports");
			Boolean canDelete =  sdAuthUtil.isUserPermitted(req,"DeleteReports");
			// these requests are served without checking the report permissions
			if("get_input_type".equals(module) || "get_criteria".equals(module)) 
			{
				canView = true;
				canCreate = true;
				canModify = true;
				canDelete = true;
			}
	
			// The user id prefixes every per-user report property key used below, such as
			// userId+"_reportId".
			Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
	
			try 
			{
				// When the form carries no module yet, it defaults to the first Report_Modules
				// row, so the start page always shows a preselected module if one exists.
				if("start_page".equals(module) && canCreate)
				{            	
					DataObject moduleNames = ReportUtil.getInstance().getModuleNames();
					if(crf.getModuleID() == null && moduleNames.size("Report_Modules") > 0)
					{
						Row row = moduleNames.getFirstRow("Report_Modules");
						crf.setModuleID((Long) row.get("MODULE_ID"));            		
					}
					req.setAttribute("module_names", moduleNames.getRows("Report_Modules"));
				}
				else if("show_available_subreports".equals(module) && canModify)
				{
					// There are two paths. A module id in the form means a new report coming from
					// the start page, and it is copied into the designer. With no module id, the
					// designer's existing module is reused and its earlier sub-report choices are
					// sent back as preselected ids.
					Long moduleId = crf.getModuleID();   		
	
					CoreReportDesigner crd = getDesignerObject(userId, req);
	
					if(moduleId != null)
					{
						crd.setModuleID(new Long(crf.getModuleID()));
						crd.setReportType(crf.getReportType());	 	
						crd.setReportTitle(crf.getReportTitle());
						crd.setReportName(crf.getReportTitle());
					}
					else
					{
						moduleId = crd.getModuleID();
	
						Long[] ids = crd.getSubReportIds();
	
						if(ids != null && ids.length > 0)
						{
							int length = ids.length;
							ArrayList sub_reports = new ArrayList(length);
	
							for(int i=0;i<length;i++)
							{
								sub_reports.add(ids[i]);
							}
	
							req.setAttribute("selected_sub_reports", sub_reports);
						}
					}
	
					req.setAttribute("sub_reports", ReportUtil.getInstance().getSummarySubReports(moduleId));
				}
				else if("show_criteria_page".equals(module) && canModify)  
				{
					CoreReportDesigner crd = getDesignerObject(userId, req);
	
					DataObject dObj = null;
	
					// The column list is rebuilt only when the form submits a sub-report
					// selection. That selection is also stored in the designer for the report
					// step.
					if(crf.getDisplaySubReportList() != null)
					{
						ArrayList mainReportCols = ReportUtil.getInstance().getMainReportColumnIds(crd.getModuleID(), true);
	
						Long[] selectedSubReportColIds = crf.getDisplaySubReportList(); 
	
						crd.setSubReportIds(selectedSubReportColIds);
	
						ArrayList selectedSubReportCols = ReportUtil.getInstance().getSubReportColumnIds(selectedSubReportColIds);   			
	
						// mergeColumn appends into the sub-report list, so the order is sub-report
						// columns followed by main report columns, with duplicates kept.
						selectedSubReportCols = mergeColumn(selectedSubReportCols , mainReportCols);   		
	
						dObj = ReportUtil.getInstance().getColumnDetails(selectedSubReportCols.toArray(), locale);
	
	
						// Builds one OR chain over every column id. For example, ids 5 and 7 give
						// COLUMN_ID=5 OR COLUMN_ID=7. If the list is empty, cri stays null.
						Criteria cri = null;
						for(Object colIds : selectedSubReportCols) {
							if(cri!= null) {
								cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), (Long)colIds, QueryConstants.EQUAL);
							}
							else {
								cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), (Long)colIds, QueryConstants.EQUAL);
							}
						}
	
						req.setAttribute("display_columns",dObj.getRows("ReportColumnDetails", cri));
						// Date column choices are offered only under the MSP license.
						if(ServiceDeskUtil.getInstance().isMSPLicense()) {
							req.setAttribute("date_columns",ReportUtil.getInstance().getDateColumns(crd.getModuleID(),locale));
						}
					}
	
					// Restores a saved date filter. A "predefined" type exposes the filter type
					// id; any other type exposes the custom from/to dates.
					Long dateFilterColumn= crd.getDateFilterColumn();
					String filterType = crd.getPreDateFilterType();
					if(dateFilterColumn != null) {
						req.setAttribute("dateFilterColumn",new Long(crd.getDateFilterColumn()));
	
						if("predefined".equals(filterType))
							req.setAttribute("dateFilterType",crd.getDateFilterType());
						else {
							req.setAttribute("preFromDate",crd.getPreFromDate());
							req.setAttribute("preToDate",crd.getPreToDate());
						}
					}
	
					
					// Defaults to "predefined" so the page always has a filter type, even when the
					// designer holds none.
					if(filterType == null) {
						filterType = "predefined";
					}
					req.setAttribute("preDateFilterType",filterType);
					
					
					// Fills in display names for saved criteria. If no sub-report selection
					// arrived in this request, names are looked up among all of the module's
					// display columns instead.
					ArrayList criteriaDetails = crd.getCriteriaDetails();
					if(criteriaDetails != null)
					{
						if(dObj == null) {
							dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(crd.getModuleID(),locale);
						}
						DataObject criteriaTypes = ReportUtil.getInstance().getReportCriterias();
	
						int length = criteriaDetails.size();
	
						CriteriaDetails crid = null;
						Row row = null;
						for(int i=0;i<length;i++)
						{
							crid = (CriteriaDetails)criteriaDetails.get(i);
							// Only entries with a positive column id are resolved; the rest pass
							// through unchanged.
							if(crid.columnID > 0) {
								row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), crid.columnID, QueryConstants.EQUAL));
								crid.columnName = (String)row.get("DISPLAY_NAME");
		
								row = criteriaTypes.getRow("ReportCriteria", new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), crid.criteriaID, QueryConstants.EQUAL));
								crid.criteriaName = (String)row.get("CRITERIA_NAME");
								try {
									// Criteria ids 20 to 25 carry a millisecond count that is
									// reformatted as yyyy-MM-dd in the server's default time zone.
									// If the value is already a date string, Long.valueOf throws
									// and the value is left as it is.
									if(Long.valueOf(crid.criteriaID) >= 20 && Long.valueOf(crid.criteriaID) <= 25) {
										crid.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.valueOf(crid.value)));
									}
								}
								catch(Exception e) {
									logger.log(Level.INFO, "Already date format set.");
								}
								criteriaDetails.set(i, crid);
							}
						}
	
						req.setAttribute("criteria_details", criteriaDetails);
					}
				}
				else if("get_abs_date".equals(module) && canView)
				{
					// Absolute from/to dates for the chosen date filter type
					PrintWriter pout = res.getWriter();
					// The filter name is lowercased with spaces turned into underscores (e.g.
					// "Last Week" becomes "last_week") before DateTime resolves it to date1/date2
					// milliseconds. The reply is plain text in the form "from#to".
					String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(req.getParameter("filter_id")));
					filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
					Hashtable ht = DateTime.determine_From_To_Times(filter_type);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					pout.print(df.format(new Date(Long.parseLong(ht.get("date1").toString()))));
					pout.print("#"+df.format(new Date(Long.parseLong(ht.get("date2").toString()))));
					pout.close();
					return null;
				}
				else if("create_new_folder".equals(module) && canCreate)
				{
					String folder_name = null;
	
					// folder_name is read from the raw query string and URL-decoded as UTF-8.
					// Splitting with limit 2 keeps any '=' inside the value, and if several
					// parameters start with "folder_name", the last one wins.
					String[] params = req.getQueryString().split("&");
					for( int i=0; i<params.length; i++ )
					{
						if( params[i].startsWith("folder_name") )
							folder_name = URLDecoder.decode(params[i].split("=", 2)[1],"UTF-8");
					}
					String folder_desc = req.getParameter("folder_desc");
	
					PrintWriter pout = res.getWriter();
					ReportUtil.getInstance();
					pout.print(ReportUtil.createNewFolder(folder_name, folder_desc, userId));
					pout.close();
	
					return null;
				}
				else if("get_criteria".equals(module) && (canCreate || canModify))
				{
					// Replies with the criteria available for the column as UTF-8 XML under a
					// "data" root.
					DataObject dObj = ReportUtil.getInstance().getCriterias(crf.getModuleID(), new Long(req.getParameter("column_id")),locale);
	
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObj, res.getOutputStream(), "data", true);
					return null;
				}
				else if("get_input_type".equals(module) && (canCreate || canModify))
				{
					PrintWriter pout = res.getWriter();
					// Replies with the column's data type as plain text so the client can choose
					// an input control.
					pout.print(ReportUtil.getInstance().getColumnType(new Long(req.getParameter("column_id")), crf.getModuleID(), locale));
					pout.close();
					return null;
				}
				else if("datapicker".equals(module) && canView)
				{
					Long column_id = new Long(req.getParameter("column_id"));
	
					// Picker values are supplied only when the pick status is exactly "true".
					// text_field_index is echoed back so the page knows which field to fill.
					if("true".equals(ReportUtil.getInstance().getPickStatus(crf.getModuleID(), column_id, locale)))				
						req.setAttribute("col_data", ReportUtil.getInstance().getColumnData(crf.getModuleID(), column_id, locale));
	
	
					DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(crf.getModuleID(),locale);
	
					String dataType = ReportUtil.getInstance().getColumnType(column_id, crf.getModuleID() ,locale);
	
					Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
	
					req.setAttribute("column_type", dataType);
					req.setAttribute("display_name", row.get("DISPLAY_NAME"));
					req.setAttribute("text_field_index", req.getParameter("text_field_index"));
				}
				else if("show_report_page".equals(module) && canView)
				{
					CoreReportDesigner crd = getDesignerObject(userId, req);
	
					// Criteria submitted with this request replace whatever the designer held
					// before.
					crd.setCriteriaDetails(ReportUtil.getInstance().getCriteriaColumns(req));
	
					// A date filter is kept only for a positive column id. Otherwise the five
					// per-user date filter properties are removed so an earlier filter cannot leak
					// into this run.
					if(crf.getDateFilterColumn()!=null && crf.getDateFilterColumn()>0) {
						crd.setDateFilterColumn(crf.getDateFilterColumn());
						crd.setDateFilterType(crf.getDateFilterType());
						crd.setPreDateFilterType(crf.getPreDateFilterType());
						crd.setPreFromDate(crf.getPreFromDate());
						crd.setPreToDate(crf.getPreToDate());
					}
					else {
						ReportUtil.getInstance().removeUserProperty(userId+"_dateFilterColumn");
						ReportUtil.getInstance().removeUserProperty(userId+"_dateFilterType");
						ReportUtil.getInstance().removeUserProperty(userId+"_preDateFilterType");
						ReportUtil.getInstance().removeUserProperty(userId+"_preFromDate");
						ReportUtil.getInstance().removeUserProperty(userId+"_preToDate");
					}
	
					Properties prop = ReportUtil.getInstance().getProperties(req,false);
	
					// The page count is read after generation, and paging starts at index "0". The
					// _freshReport property marks the report as newly generated.
					req.setAttribute("report", crd.generateSummaryReport(req,prop));
					req.setAttribute("module_id", crf.getModuleID());
	
					req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
					req.setAttribute("PAGE_INDEX", "0");
	
					ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", Boolean.TRUE);
				}
				else if("export".equals(module) && canView)
				{
	
					String file_type = req.getParameter("file_type");
					ByteArrayOutputStream byteArrayOutputStream= new ByteArrayOutputStream();
					// XLS and CSV are produced through the tabular preview with report_type set,
					// while every other type goes through the designer's export.
					String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
					
					if("XLS".equals(file_type) || "CSV".equals(file_type))
					{
						Properties prop = ReportUtil.getInstance().getProperties(req,true);
	
						prop.setProperty("report_type", file_type);
	
						byteArrayOutputStream = getDesignerObject(userId, req).generateTabularReportPreview(prop);
					}
					else
					{
						byteArrayOutputStream = getDesignerObject(userId, req).export(req.getParameter("file_type"));
					}
					// With file protection on, the export is sent as a zip protected by the user's password
					if(isFileProtectionReq.equals("true")) {
						try {
							String password = ReportUtil.getInstance().getPasswordForUserId(userId);
							if(password != null) {
								byteArrayOutputStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream,password,req.getParameter("file_type"));
								new ReportRequestHandler().sendAttachment(req, res, "zip", byteArrayOutputStream);
							}
							else {
								throw new Exception("password obtained for userID "+userId+" is null while exporting summary report");
							}
						}
						catch(Exception e) {
							logger.log(Level.INFO,"Exception while trying to export summary report for userId "+userId);
							throw e;
						}
						
						
						return null;
					}
	
					// Without protection, the raw bytes are sent with the requested file type.
					new ReportRequestHandler().sendAttachment(req, res, file_type, byteArrayOutputStream);
					return null;
				}
				else if("print_preview".equals(module) && canView)
				{
					Properties prop = ReportUtil.getInstance().getProperties(req,true);
	
					req.setAttribute("report", getDesignerObject(userId, req).generateTabularReportPreview(prop));
				}
				else if("generate_next_report_page".equals(module) && canView)
				{
					CoreReportDesigner crd = getDesignerObject(userId, req);
	
					// The requested page number and total are copied into the properties for
					// getPage and into attributes for the page. The branch then forwards straight
					// to show_report_page.
					Properties prop = ReportUtil.getInstance().getProperties(req,true);
	
					prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
					prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
	
					req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
					req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
	
					req.setAttribute("report", crd.getPage(req,prop));
	
					req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(crd.getReportType(),null));
	
					module = "show_report_page";
	
					return map.findForward(module);
				}
				else if("save_report".equals(module) && (canCreate || canModify))
				{
					// Supplies every folder name so the save dialog can offer a target folder.
					req.setAttribute("all_folder_names",CustomReportUtil.getInstance().getFolderNames((String[])null));
				}
				else if("save_report_as".equals(module))
				{}
				else if("edit_report".equals(module) && canModify)
				{
					CoreReportDesigner crd = getDesignerObject(userId, req);
					
					Long moduleId = null;
					
					// With a report id, the user's report properties are cleared and the saved
					// report is loaded into the designer, which supplies the module and
					// preselected sub-reports. The id is also stored as a per-user property.
					// Without a report id, the form's module is used, and either way the
					// sub-report selection page is shown.
					if(req.getParameter("report_id")!= null) 
					{
						Long reportId = new Long(req.getParameter("report_id"));
						
						ReportUtil.getInstance().clearUserProperties(userId);
						crd.editSummaryReport(reportId, locale);
						moduleId = crd.getModuleID();
						
						Long[] ids = crd.getSubReportIds();
						
						if(ids != null && ids.length>0)
						{
							int length = ids.length;
							ArrayList sub_reports = new ArrayList(length);
							
							for(int i=0;i<length;i++)
							{
								sub_reports.add(ids[i]);
							}
							
							req.setAttribute("selected_sub_reports", sub_reports);
						}
						ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",reportId);
					}
					else
					{
						moduleId = crf.getModuleID();
					}
					
					req.setAttribute("sub_reports", ReportUtil.getInstance().getSummarySubReports(moduleId));
					
					module = "show_available_subreports";
				}
				else if("duplicate_report".equals(module) && canCreate)
				{
					req.setAttribute("all_folder_names",CustomReportUtil.getInstance().getFolderNames((String[])null));
					// The new name comes from the value of the second query parameter. Fewer than
					// two parameters throws, and the catch below reports it. The save page is then
					// reused with the duplicate_report flag set.
					String querystr = req.getQueryString().split("&")[1].split("=")[1];
					req.setAttribute("duplicate_report", "true");
					crf.setReportName(URLDecoder.decode(querystr,"UTF-8"));
					
					module = "save_report";
				}
				else if("create_duplicate_report".equals(module) && canCreate)
				{}
				else if("generate_report".equals(module) && canView)
				{
					// A saved report is run fresh: properties are cleared, its id is recorded, and
					// the compiled report is generated. The designer then supplies page count,
					// chart availability and report type for the show_report_page view.
					ReportUtil.getInstance().clearUserProperties(userId);
					
					CoreReportDesigner crd = getDesignerObject(userId, req);
					
					ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",new Long(req.getParameter("report_id")));
					
					Properties prop = ReportUtil.getInstance().getProperties(req,false);
					
					req.setAttribute("report", crd.generateCompiledSummaryReport(req,prop));
					req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
					req.setAttribute("PAGE_INDEX", "0");
					req.setAttribute("graph_view_status", crd.isChartAvailable());
					req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(crd.getReportType(),null));
					
					module = "show_report_page";
				}
				else
				{
					// Any unmatched module, or a matched module without the needed permission,
					// ends here. The branch clears the user's report properties, loads folder
					// details for the report home view, and forwards to "failure".
					ReportUtil.getInstance().clearUserProperties(userId);
					req.setAttribute("folder_names",CustomReportUtil.getInstance().getFolderNames(userId,true));
					
					Long folderId = null; 
					if(req.getParameter("folder_id")!=null)
						folderId = new Long(req.getParameter("folder_id"));
					
					req.setAttribute("report_home_view",CustomReportUtil.getInstance().getReportFolderDetails(null,folderId,userId));
					
					return map.findForward("failure");
				}
			} 
			catch (Exception e) 
			{
				// Errors are written to the response by showErrorMessage, and null stops Struts
				// from forwarding.
				e.printStackTrace();
				ReportUtil.getInstance().showErrorMessage(res,e);
				return null;
			}
			finally{
				// This block runs on every exit from the try, returns included. Restricted access
				// turns off both custom-settings flags passed to setUserRole.
				Boolean showCustomSettings = true;
				if(ServiceDeskUtil.getInstance().isRestrictedAccess())
					showCustomSettings = false;
				ReportUtil.getInstance().setUserRole(userId,canView,canCreate,canModify,canDelete,showCustomSettings,showCustomSettings,false);
				
			}
			// Forwards by module name, which edit_report, duplicate_report and generate_report
			// rewrite to point at another page.
			return map.findForward(module);
		}
		else {
			return ReportUtil.getInstance().throwReportException(map, "Summary Report is accessed without permission");
		}
	} 

	/**
	 * Mutates and returns the first list, appending every element of the second in order,
	 * duplicates included.
	 */
	private ArrayList mergeColumn(ArrayList to, ArrayList from) 
	{		
		int size = from.size();    	
		for(int i=0;i<size;i++)
		{
			to.add(from.get(i));
		}      	
		return to;
	}

	/**
	 * Every branch gets the designer through this method. Later steps rely on what earlier steps
	 * stored in it, such as the module id and sub-report ids.
	 */
	private CoreReportDesigner getDesignerObject(Long userId,HttpServletRequest req) throws Exception
	{
		return ReportUtil.getInstance().getDesignerObject(userId,req);
	}
}
