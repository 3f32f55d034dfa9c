/*
 * Serves CI history reports. The caller needs either the ViewInventoryWS or the EnableCMDB role;
 * no helpdesk check is made. After the shared authorisation check, the handler branches on module
 * to show the filter page, generate or page a report, save it, open it for editing, or return the
 * criteria operators for a column as XML. Report state is shared across requests through
 * ReportUtil user properties keyed by user ID and suffix, such as _reportId, _freshReport and
 * _moduleID. No try block wraps the branches, so exceptions other than those in the save step
 * propagate to Struts. A module that matches no branch, or lacks the needed rights, is still used
 * unchanged as the forward name; a null module returns null.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CIHistoryReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CIHistoryReportHandler extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String reportIdStr = request.getParameter("report_id");
    	// The literal "null" counts as absent. A non-numeric value throws NumberFormatException to
    	// the caller.
    	Long report_Id = (reportIdStr != null && !"null".equals(reportIdStr)) ? Long.valueOf(reportIdStr) : null;
    	String module = request.getParameter("module");
    	String moduleIdStr = request.getParameter("moduleID");
    	Long module_Id = (moduleIdStr != null && !"null".equals(moduleIdStr)) ? Long.valueOf(moduleIdStr) : null;
    	ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(mapping,report_Id,module_Id,module);
    	if(isAuthorised != null) {
    		return isAuthorised;
    	}
    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Only a user lacking both roles is rejected. Either role alone is enough.
        if(!sdUtil.isUserContainsRole("ViewInventoryWS") && !sdUtil.isUserContainsRole("EnableCMDB")){      
        	return ReportUtil.getInstance().throwReportException(mapping, "CI History Report is accessed without permission");
        }
        
    	Long userId=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		
        // Fetching user permissions for the Security access
		
    	SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
    	Boolean canView = sdAuthUtil.isUserPermitted(request,"ViewReports");
    	Boolean canCreate = sdAuthUtil.isUserPermitted(request,"CreateReports");
    	Boolean canModify = sdAuthUtil.isUserPermitted(request,"ModifyReports");
    	Boolean canDelete = sdAuthUtil.isUserPermitted(request,"DeleteReports");
		
		Locale locale=ResourcesUtil.getInstance().getLocale(request);
		CIHistoryReportHandlerForm ciForm=(CIHistoryReportHandlerForm)form;
		// A new util object is built for each request. It only sees state passed in through its
		// setters or held in user properties.
		CIHistoryReportUtil ciHis= new CIHistoryReportUtil(userId);
		ciHis.setReportType(ciForm.getReportType());
		ReportRequestHandler rrh = new ReportRequestHandler();
		// Sets the default date filter attributes: column 0 as a long, type "2". Both
		// isCIHistoryReport and IsCIHistory are set; the names differ only in case, and the page
		// may read either.
		if("CIHistoryPage".equals(module) && canView){
			request.setAttribute("isCIHistoryReport","true");
			request.setAttribute("dateFilterColumn", 0l);
	    	request.setAttribute("dateFilterType", "2");
    		ciHis.setModuleID(ciForm.getModuleID());
    		ciHis.setReportName(ciForm.getReportName());
    		ciHis.setReportTitle(ciForm.getReportTitle(),request);
			rrh.showCustomFilterPage(userId, locale, request);
			request.setAttribute("date_columns", ReportUtil.getInstance().getCIHistoryFilterColumns(true, null,locale));
			request.setAttribute("IsCIHistory","true");
	    }else if("show_report_page".equals(module) && canView){
    		Properties prop=ReportUtil.getInstance().getProperties(request,false);
    		Long historyReportId=ciForm.getHistoryReport();
    		ciHis.setDateFilterColumn(ciForm.getDateFilterColumn());
    		ciHis.setPreDateFilterType(ciForm.getPreDateFilterType());
    		ciHis.setDateFilterType(ciForm.getDateFilterType());
			ciHis.setPreFromDate(ciForm.getPreFromDate());
			ciHis.setPreToDate(ciForm.getPreToDate());
			ciHis.setHistoryReport(historyReportId);
			ciHis.setFreshReport(true);
			ciHis.setCriteriaDetails(ReportUtil.getInstance().getCriteriaColumns(request));
    		request.setAttribute("report",ciHis.generateReport(request,prop));
    		request.setAttribute("TOTAL_PAGES",CIHistoryReportUtil.getQNumberOfPages());
    		request.setAttribute("PAGE_INDEX", "0");
			request.setAttribute("isCIHistory","true");
    		ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", Boolean.TRUE);
	    	request.setAttribute("fromCIHistoryReport","CIHistory");
	    }else if("generate_next_report_page".equals(module) && canView){
    		Properties prop=ReportUtil.getInstance().getProperties(request,true);
    		prop.setProperty("TOTAL_PAGES", request.getParameter("TOTAL_PAGES"));
    		prop.setProperty("PAGE_INDEX", request.getParameter("PAGE_INDEX"));
    		request.setAttribute("TOTAL_PAGES", request.getParameter("TOTAL_PAGES"));
    		request.setAttribute("PAGE_INDEX", request.getParameter("PAGE_INDEX"));
    		request.setAttribute("report",DesignerObject.getDesignerObject(userId).getPage(request, prop));
    		request.setAttribute("isCIHistory","true");
    		module="show_report_page";
    		request.setAttribute("fromCIHistoryReport","CIHistory");
    	}else if("generate_report".equals(module) && canView){
    			Properties prop=ReportUtil.getInstance().getProperties(request,false);
        		request.setAttribute("report",ciHis.generateCompiledReport(request,prop, locale));
        		request.setAttribute("TOTAL_PAGES",CIHistoryReportUtil.getQNumberOfPages());
	    		request.setAttribute("PAGE_INDEX", "0");
	    		module="show_report_page";
	    		ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",  new Long(request.getParameter("report_id")));
	    		request.setAttribute("fromCIHistoryReport","CIHistory");
	    		request.setAttribute("isCIHistory","true");
	    		ReportUtil.getInstance().setUserReportProperties(userId+"_freshReport", Boolean.FALSE);
    			String folderid = ReportUtil.getInstance().getFolderID(request.getParameter("report_id"));
    			String folderids[] = new String[1];
    			folderids[0] = "";
    			folderids[0] = folderid;
    			request.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
    		}
	    else if("save_report".equals(module) && canView){
	    	request.setAttribute("all_folder_names", CustomReportUtil.getInstance().getFolderNames((String []) null));
	    	ReportUtil.getInstance().setUserReportProperties(userId+"_reportType", "CIHistory Reports");
	    	return mapping.findForward(module);
	    }
	    else if("save_report_as".equals(module) && canView && (canCreate || canModify)){
	    	ciHis.setReportName(request.getParameter("reportName"));
	    	ciHis.setReportDesc(request.getParameter("desc"));
	    	ciHis.setFolderId(new Long(request.getParameter("folderId")));
	    	ciHis.setReportVisibility(request.getParameter("ispublic"));
	    	String status="success";
	    	Long reportId=null;
	    	try{
	    		DataObject dObj=ciHis.addNew(request);
	    		if(dObj.containsTable("CustomReport_Details")){
	    			reportId=(Long)dObj.getFirstRow("CustomReport_Details").get("REPORTID");
	    			ReportUtil.getInstance().setUserReportProperties(userId+"_reportId", reportId);
	    		}
	    	}catch(Exception ex) {
	    		ex.printStackTrace();
	    		status=ex.getMessage();
	    	}
	    	PrintWriter pout=response.getWriter();
	    	pout.print(status+"_"+reportId);
	    	pout.close();
	    	ReportUtil.getInstance().removeUserProperty(userId+"_freshReport");
	    	return null;
	    }
	    else if("print_preview".equals(module) && canView){
    			Properties prop=ReportUtil.getInstance().getProperties(request,false);
        		prop.setProperty("EXPORT_ALL_PAGES","true");
        		request.setAttribute("report",ciHis.generateReport(request,prop));
    	}else if("edit_report".equals(module) && canView && canModify){
	    	request.setAttribute("CIHistory_report", ReportUtil.getInstance().getCIQueryReportTitle());
    		request.setAttribute("isCIHistoryReport","true");
			request.setAttribute("dateFilterColumn", 0l);
	    	request.setAttribute("dateFilterType", "2");
	    	request.setAttribute("date_columns", ReportUtil.getInstance().getCIHistoryFilterColumns(true, null,locale));
	    	request.setAttribute("IsCIHistory","true");
    		
    		if(request.getParameter("report_id")!=null){
    			ReportUtil.getInstance().clearUserProperties(userId);
    			ciHis.editReport(request,userId, locale);
    			ReportUtil.getInstance().setUserReportProperties(userId+"_reportId",  new Long(request.getParameter("report_id")));
    		}
    		rrh.showCustomFilterPage(userId, locale, request);
	    	module="CIHistoryPage";
    	}
    	else if("get_criteria_operator".equals(module) && canView){
    		getCriteriaOperatorForColumn(response,new Long(request.getParameter("column_id")),userId, locale);
    		module=null;
    	}
	    if(module==null){
    		return null;
    	}
		return mapping.findForward(module);
	}
	
	/**
	 * Writes XML describing the criteria operators for one column. The module ID comes from the
	 * _moduleID user property, which must already be stored for this user. One ReportCriteriaType
	 * element carries the type name and ID. Inside it, one ReportCriteria element per row gives
	 * the criteria ID and the localized name from key "sdp.criteria.<id>". For IDs 3 and 5 that is
	 * two child elements. If getCriterias returns null, the body is empty but still typed
	 * text/xml. Exceptions are printed and rethrown.
	 */
	private void getCriteriaOperatorForColumn(HttpServletResponse res,Long columnId,Long userId, Locale locale) throws Exception{
		try{
		Long moduleId=(Long)ReportUtil.getInstance().getUserReportProperties(userId+"_moduleID");
		DataObject dObj=ReportUtil.getInstance().getCriterias(moduleId,columnId,locale);
		StringBuffer sb= new StringBuffer();
		if(dObj!=null){
			SDResourceBundle bnd = new SDResourceBundle(locale);
			Iterator it=dObj.getRows("ReportCriteria");
			// Assumes the DataObject holds a ReportCriteriaType row whenever it is non-null.
			Row critype=  dObj.getFirstRow("ReportCriteriaType");
			sb.append("<ReportCriteriaType criteria_type='"+critype.get("CRITERIA_TYPE")+"' criteria_typeid='"+critype.get("CRITERIA_TYPEID")+"'>");
			while(it.hasNext()){
				Row row1=(Row)it.next();
				sb.append("<ReportCriteria criteria_id=\""+row1.get("CRITERIA_ID").toString()+"\" criteria_name=\""+bnd.getString("sdp.criteria."+row1.get("CRITERIA_ID"))+"\"/>");
			}
			sb.append("</ReportCriteriaType>");
		}
		// Content type and encoding are set before getWriter is called, as the servlet API
		// requires for the UTF-8 charset to apply to the writer.
		res.setContentType("text/xml");
		res.setCharacterEncoding("UTF-8");
        res.getWriter().write(sb.toString());
		}catch(Exception e1){
			e1.printStackTrace();
			throw e1;
		}
	}
}
