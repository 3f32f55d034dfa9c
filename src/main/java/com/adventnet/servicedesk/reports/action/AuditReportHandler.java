/*
 * Serves the audit report screens of the reports module. It reads report_id, moduleID and module
 * from the request, runs the shared authorisation check, and requires the ViewInventoryWS role and
 * the default helpdesk. It then branches on the module string. Each branch fills request
 * attributes from ReportUtil, CustomReportUtil, AuditReportUtil or DesignerObject, then forwards
 * to the mapping named by module, sometimes after renaming it to another view. Per-user report
 * state lives in ReportUtil user properties keyed by the user ID plus a suffix such as _reportId
 * or _freshReport, so paging and saving depend on what an earlier request stored.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.form.AuditReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.PrintWriter;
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

public class AuditReportHandler extends Action{
	private static Logger logger = Logger.getLogger(AuditReportHandler.class.getName());

	public ActionForward execute(ActionMapping map,ActionForm form,HttpServletRequest req,HttpServletResponse res)throws Exception{
		String reportIdStr = req.getParameter("report_id");
    	// The literal text "null" counts as absent. A non-numeric value throws
    	// NumberFormatException here, outside the try block, so it leaves execute uncaught.
    	Long report_Id = (reportIdStr != null && !"null".equals(reportIdStr)) ? Long.valueOf(reportIdStr) : null;
    	String module = req.getParameter("module");
    	logger.log(Level.INFO,"Module = "+module);
    	String moduleIdStr = req.getParameter("moduleID");
    	Long module_Id = (moduleIdStr != null && !"null".equals(moduleIdStr)) ? Long.valueOf(moduleIdStr) : null;
    	// A non-null forward means the check failed, and that forward is returned unchanged.
    	ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(map,report_Id,module_Id,module);
    	if(isAuthorised != null) {
    		return isAuthorised;
    	}
    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if(!sdUtil.isUserContainsRole("ViewInventoryWS")){      
        	return ReportUtil.getInstance().throwReportException(map, "Audit Report is accessed without permission");
        }
		// This check runs after the role check, so a user with the role on another helpdesk still
		// ends at AuthError.
		if (!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())) {
            return map.findForward("AuthError");
        }
		Long userId=ServiceDeskUtil.getInstance().getLoggedInUserID(req);
		try{		
		
		// Everything from here to the end of the chain is inside the try. Any exception is
		// reported to the client by showErrorMessage, and no forward is returned.
		req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
		   		Locale locale=ResourcesUtil.getInstance().getLocale(req);
		    	AuditReportHandlerForm crf=(AuditReportHandlerForm)form;
		    	AuditReportUtil aru= new AuditReportUtil(userId);
		    	aru.setReportType(crf.getReportType());
		    	System.out.println("Inside custom report..."+ module);
		    	
		    	// Fetching user permissions for the Security access
		    	
		    	SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		    	Boolean canView = sdAuthUtil.isUserPermitted(req,"ViewReports");
		    	Boolean canCreate = sdAuthUtil.isUserPermitted(req,"CreateReports");
		    	Boolean canModify = sdAuthUtil.isUserPermitted(req,"ModifyReports");
		    	Boolean canDelete = sdAuthUtil.isUserPermitted(req,"DeleteReports");
		    		    		    	
			   	// Every branch requires canView. A request without it falls into the final else
			   	// and gets the report home page instead.
			   	if("auditmainpage".equals(module) && canView){
			    		aru.setReportTitle(crf.getReportTitle(),req);
			    		aru.setReportName(crf.getReportName());
			    		aru.setModuleID(crf.getModuleID());
			    		req.setAttribute("summary_reports", ReportUtil.getInstance().getQuerySummaryReports());
			    		req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null,locale));
			    	}
			    	else if("generate_next_report_page".equals(module) && canView){
			    		Properties prop=ReportUtil.getInstance().getProperties(req,true);
			    		prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
			    		prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
			    		req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
			    		req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
			    		req.setAttribute("report",DesignerObject.getDesignerObject(userId).getPage(req, prop));
			    		module="show_report_page";
			    		req.setAttribute("fromAuditReport",Boolean.TRUE);
			    	}
			    	else if("show_save_page".equals(module) && canView){
			    		req.setAttribute("all_folder_names", CustomReportUtil.getInstance().getFolderNames((String []) null));
			    	}
			    	else if("save_report".equals(module) && canView){
			    		req.setAttribute("all_folder_names", CustomReportUtil.getInstance().getFolderNames((String []) null));
			    		ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", "Audit Reports");
			    		return map.findForward(module);
			    	}
			    	else if("save_report_as".equals(module) && canView && (canCreate || canModify)){
			    		aru.setReportName(req.getParameter("reportName"));
			    		aru.setReportDesc(req.getParameter("desc"));
			    		aru.setFolderId(new Long(req.getParameter("folderId")));
			    		aru.setReportVisibility(req.getParameter("ispublic"));
			    		// The body is status + "_" + reportId. A save with ID 42 gives
			    		// "success_42". A failed save gives the exception message followed by
			    		// "_null". A result without a CustomReport_Details table gives
			    		// "success_null".
			    		String status="success";
			    		Long reportId=null;
			    		try{
			    			DataObject dObj=aru.addNew(req);
			    			if(dObj.containsTable("CustomReport_Details")){
			    				reportId=(Long)dObj.getFirstRow("CustomReport_Details").get("REPORTID");
			    				System.out.println("Setting report ID = "+reportId);
			    				ReportUtil.getInstance().setUserReportProperties(userId+"_reportId", reportId);
			    			}
			    		}catch(Exception ex) {
			    			ex.printStackTrace();
			    			status=ex.getMessage();
			    		}
			    		PrintWriter pout=res.getWriter();
			    		pout.print(status+"_"+reportId);
			    		pout.close();
			    		// Clears the fresh-report marker that show_report_page set. Returning null
			    		// stops Struts from forwarding, because the response has already been
			    		// written.
			    		ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
			    		return null;
			    	}
			    	else if("edit_report".equals(module) && canView && canModify){
			    		req.setAttribute("summary_reports", ReportUtil.getInstance().getQuerySummaryReports());
			    		req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true, null,locale));
			    		if(req.getParameter("report_id")!=null){
			    			ReportUtil.getInstance().clearUserProperties(userId);
			    			aru.editReport(req.getParameter("report_id"),locale);
			    			ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",  new Long(req.getParameter("report_id")));
			    		}
			    		
			    		module="auditmainpage";
			    	}
			    	else if("generate_report".equals(module) && canView){
			    		Properties prop=ReportUtil.getInstance().getProperties(req,false);
			    		req.setAttribute("report",aru.generateCompiledReport(req,prop));
			    		req.setAttribute("TOTAL_PAGES",AuditReportUtil.getQNumberOfPages());
			    		req.setAttribute("PAGE_INDEX", "0");
			    		module="show_report_page";
			    		ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",  new Long(req.getParameter("report_id")));
			    		req.setAttribute("fromAuditReport",Boolean.TRUE);
			    		// Folder names are looked up for the single folder that holds this report,
			    		// passed as a one-element array.
			    		String folderid = ReportUtil.getInstance().getFolderID(req.getParameter("report_id"));
		    			String folderids[] = new String[1];
		    			folderids[0] = "";
		    			folderids[0] = folderid;
		    			req.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
			    		}
			    	else if("print_preview".equals(module) && canView){
			    		Properties prop=ReportUtil.getInstance().getProperties(req,false);
			    		prop.setProperty("EXPORT_ALL_PAGES","true");
			    		req.setAttribute("report",aru.generateReport(req,prop));
			    	}
			    	else if("show_report_page".equals(module) && canView){
			    		Long historyReportId=crf.getHistoryReport();
			    		Properties prop=ReportUtil.getInstance().getProperties(req,false);
			    		
			    		aru.setDateFilterColumn(crf.getDateFilterColumn());
			    		aru.setPreDateFilterType(crf.getPreDateFilterType());
			    		aru.setDateFilterType(crf.getDateFilterType());
						aru.setPreFromDate(crf.getPreFromDate());
						aru.setPreToDate(crf.getPreToDate());
						aru.setHistoryReport(historyReportId);
			    		aru.setFreshReport(true);
			    		req.setAttribute("report",aru.generateReport(req,prop));
			    		req.setAttribute("TOTAL_PAGES",AuditReportUtil.getQNumberOfPages());
			    		req.setAttribute("PAGE_INDEX", "0");
			    		ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", Boolean.TRUE);
				    	req.setAttribute("fromAuditReport",Boolean.TRUE);
			    		
			    	}
			    	else {
			    		// This page has its own forward and reuses the main page setup, adding the
			    		// folder list for the user.
			    		if("InventoryHomeauditpage".equals(module) && canView){
			    			aru.setReportTitle(crf.getReportTitle(),req);
				    		aru.setReportName(crf.getReportName());
				    		aru.setModuleID(crf.getModuleID());
				    		req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId,true));
				    		req.setAttribute("summary_reports", ReportUtil.getInstance().getQuerySummaryReports());
				    		req.setAttribute("date_filters", ReportUtil.getInstance().getFilterColumns(true,null,locale));
			    			return map.findForward("InventoryHomeauditpage");
			    		}
			    		else {
			    			// Any unknown module, or one the user lacks rights for, lands here.
			    			// The user's report properties are wiped and the report home is shown
			    			// for the optional folder_id under the "failure" forward.
			    			ReportUtil.getInstance().clearUserProperties(userId);
			    			req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId,true));
			    			Long folderId=null;
			    			if(req.getParameter("folder_id")!=null){
			    				folderId=new Long(req.getParameter("folder_id"));
			    			}
			    			req.setAttribute("report_home_view", CustomReportUtil.getInstance().getReportFolderDetails(null, folderId, userId));
			    			return map.findForward("failure");
			    		}
			    	}
		}catch(Exception e){
			e.printStackTrace();
			ReportUtil.getInstance().showErrorMessage(res, e);
    		return null;
		}
		// The forward name is the module parameter, or the name a branch replaced it with.
		return map.findForward(module);
	}
}
