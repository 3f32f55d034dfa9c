package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.kbase.form.ImportXLSSolutionForm;
import com.adventnet.servicedesk.kbase.util.ImportXLSSolutionUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportXLSSolutionAction extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String forward   = "showHomePage";
		request.setAttribute("TAB_SELECT", "sdp.header.solutions");
		String operation = request.getParameter("operation");
		SDRequestWrapper requestWrapper = new SDRequestWrapper(request);
		ImportXLSSolutionForm xlsSolForm = (ImportXLSSolutionForm) form;
		
		//Checking has privilege to create solutions before importing
		if(!request.isUserInRole("CreateSolutions") ) { //No I18N
			MessageUtil.getInstance().setErorrMessageForm(requestWrapper, MessageUtil.getInstance().constructMSGForm("error", "sdp.solution.import.errormsg.cannot.import"));
			return mapping.findForward(forward);
		}
		
		//Go to Upload File screen in Import Solution Wizard
		if ("chooseXLSFIle".equalsIgnoreCase(operation)) { //No I18N
			forward = operation;
		}
		// Do files adding parsing operations and goto Mapping Screen(Matching screen)
		else if(operation != null && operation.equalsIgnoreCase("parseXLSFile")) { //No I18N
			forward = ImportXLSSolutionUtil.getInstance().parseXLSFile(requestWrapper,xlsSolForm);
		}
		// Revalidate pre-defined values in Dropdown. If invalid then proceed for matching again. If valid then goto Import Progress screen
		else if ("importXLSSolutionCheck".equalsIgnoreCase(operation)) { //No I18N
			forward = ImportXLSSolutionUtil.getInstance().checkPredefinedValuesAndAddSolution(requestWrapper, xlsSolForm);
		}
		// Start Bulk Insert operation
		else if ("importXLSSolution".equalsIgnoreCase(operation)) { //No I18N
			forward = ImportXLSSolutionUtil.getInstance().loadFormAndAddSolution(requestWrapper, xlsSolForm);
		}
		// Download sample,failed and failed with error records
		else if ("sampleXLS".equalsIgnoreCase(operation)
				|| "downloadFailedRecords".equalsIgnoreCase(operation)
				|| "downloadFailedRecordsWithError".equalsIgnoreCase(operation)) { //No I18N
			// Downloading Solution XLS Import files
			File file = ImportXLSSolutionUtil.getInstance().downloadSolutionXLSImportFile(requestWrapper, xlsSolForm);
			if(file != null ) {
				ReportRequestHandler rrHandler = new ReportRequestHandler();
				request.setAttribute( "fileName", file.getName().substring(0, file.getName().indexOf(".")) );
				rrHandler.sendAttachement(file.getPath(), request, response);
			}
			return null;
		}
		//Import finished and user close it. So remove Temporary file and session attribute
		else if ("closeXLSSolutionImportWizard".equalsIgnoreCase(operation)) { //No I18N
			forward = ImportXLSSolutionUtil.getInstance().deleteTemporaryFiles();
		} 
		return mapping.findForward(forward);
	}
}
