/*
 * Imports knowledge-base solutions from an uploaded XLS spreadsheet, one solution per data row,
 * and serves a sample sheet and per-user files of rows that failed. parseXLSFile stores the upload
 * and reads its header row. checkPredefinedValuesAndAddSolution saves the user's column mapping to
 * a per-user properties file, checks the referenced topics, groups and users, and then runs
 * addSolutionFromXls. loadFormAndAddSolution reloads that properties file and runs the same
 * import. Each row is copied into a Properties keyed by solution field and turned into a
 * SolutionForm by the set*InForm helpers. Every temporary file sits under xlsFileBaseLocation and
 * carries the current user ID in its name, so the steps must run in order for the same user.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.ImportXLSSolutionForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;

public class ImportXLSSolutionUtil
{

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static ImportXLSSolutionUtil importXLSSolutionUtil = null;

	/**
	 * Set together with the shared instance in getInstance; every error path uses it to put a
	 * message form on the request.
	 */
	private static MessageUtil messageUtil = null;

	private static Logger logger = Logger.getLogger(ImportXLSSolutionUtil.class.getName());

	/* Temporary location for the XLS import files */
	private String xlsFileBaseLocation = new StringBuffer("..").append(File.separator).append("importxls").append(File.separator).append("Solutions").append(File.separator).toString();

	/**
	 * Creates the MessageUtil and the shared instance on the first call; later calls return the
	 * same object.
	 */
	public static ImportXLSSolutionUtil getInstance() throws Exception
	{
		if (importXLSSolutionUtil == null)
		{
			messageUtil  = MessageUtil.getInstance();
			importXLSSolutionUtil = new ImportXLSSolutionUtil();
		}

		return importXLSSolutionUtil;

	}

	/**
	 * Returns particular XLS file based on the 'operation' parameter
	 * This will return either sample File for download or failed Records file
	 */

	public File downloadSolutionXLSImportFile(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception
	{
		// Stays null when the operation parameter matches none of the three names, so the caller
		// gets null back.
		File file= null;
		String operation = (String) request.getParameter("operation");

		if("sampleXLS".equalsIgnoreCase(operation))
		{
			// The sample sheet is shared by all users and is built only on first request, then
			// reused.
			file = new File(new StringBuffer(xlsFileBaseLocation).append("sampleSolutionXLS").append(".xls").toString());

			if (!file.exists())
			{
				createNewXLSFile(file);
			}
		}
		else if("downloadFailedRecords".equalsIgnoreCase(operation))
		{
			// Written by createXLSForFailedRecords and writeFailedRowsWithError during the current
			// user's last import.
			file = new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList").append(HdServiceDeskUtil.getInstance().getUserId()).append(".xls").toString());
		}
		else if("downloadFailedRecordsWithError".equalsIgnoreCase(operation))
		{
			// The CSV written by writeFailedRowsWithError, pairing each failed row with its error
			// text.
			file = new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionListWithErrors").append(HdServiceDeskUtil.getInstance().getUserId()).append(".csv").toString());
		}
		return file;
	}

	/**
	 * 1. Store the file into temp location
	 * 2. Parse the Header values from file
	 */

	public String parseXLSFile(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception
	{
		String forwardTo = "parseXLSFile";
		// The header step runs only if storing kept the "parseXLSFile" outcome; any other value is
		// an error page name already set up with a message.
		forwardTo = storeXLSFileInServer(request, xlsSolForm);

		if ("parseXLSFile".equals(forwardTo))
		{
			forwardTo = retriveHeadersInXLSFile(request, xlsSolForm);
		}
		request.setAttribute("xlsSolForm", xlsSolForm);
		return forwardTo;
	}

	/**
	 * Writes into properties file server and temp location, store the values into xlsSolForm
	 * Check for predefined values in database and report it if available
	 * @param request
	 * @param xlsSolForm
	 * @return
	 * @throws Exception
	 */
	public String checkPredefinedValuesAndAddSolution(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception 
	{
		String forwardTo = "checkPredefinedValues";
		// Holds every request parameter except the excluded ones: field-to-header mappings ("-1"
		// when a field is unmapped) and the *DefaultValue entries.
		Properties importProp = new Properties();
		OutputStreamWriter propFileWriter = null;
		loadReqParametersToProp(request, importProp);
		xlsSolForm.setImportProp(importProp);
		try
		{      
			int sheetNo = 0;
			XLSParser xlsParser = new XLSParser();
			// Same per-user file name that loadFormAndAddSolution reads back and
			// deleteXLSTempFiles removes.
			File file = new File(new StringBuffer(xlsFileBaseLocation).append("SolutionXLSTemplate" + HdServiceDeskUtil.getInstance().getUserId() + ".properties").toString());

			/* Delete the old file if exist */
			file.delete();
			/* Create a new file */
			file.createNewFile();

			propFileWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF8");

			// Saves the mapping so a later request can resume the import through
			// loadFormAndAddSolution without resubmitting the form.
			importProp.store(propFileWriter, null);

			if(propFileWriter != null){propFileWriter.close();}


			String xlsfile = SecurityUtil.getInstance().removeDirectoryTraversalChars(request.getParameter("xlsfile"));
			xlsSolForm.setXlsFileName(xlsfile);

			// sheetcount is 1-based in the request; "-1" leaves sheetNo at 0, so the first sheet
			// is read. For example, "2" becomes index 1.
			if(!"-1".equals(request.getParameter("sheetcount").toString())){
				sheetNo = Integer.parseInt(request.getParameter("sheetcount").toString());
				sheetNo --;
				xlsSolForm.setSheetNo(sheetNo);
			}

			FileInputStream xlsInputStream = new FileInputStream(xlsFileBaseLocation + xlsfile);
			try {
				xlsSolForm.setXlsSheet(xlsParser.getSheet(xlsInputStream, sheetNo));
			} finally {
				closeInputStream(xlsInputStream);
			}

			// Checks mapped topic, group and user columns against the database before any row is
			// imported.
			StringBuffer missedSolutionFieldValues = getNotAvailableSolutionFieldValues(xlsSolForm, request);

			// Any unknown value stops the import here: the form carries the missing values and the
			// request goes to the "checkPredefinedValues" page, while the saved properties file
			// stays for loadFormAndAddSolution.
			if(missedSolutionFieldValues.length() != 0){
				xlsSolForm.updateMissedSolutionFieldValues(missedSolutionFieldValues);
				request.setAttribute("xlsSolForm", xlsSolForm);
				return forwardTo;
			}

			// Refills the header map and row counts from the stored file; addSolutionFromXls reads
			// the header map to find each mapped column.
			retriveHeadersInXLSFile(request, xlsSolForm);

			forwardTo = addSolutionFromXls(request,  xlsSolForm);


		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while checking the predefined values and adding the solution: ", (Throwable)e);
			// Any failure while saving, reading or importing sends the user back to the upload
			// page with a parse-failure message.
			forwardTo = "chooseXLSFIle";
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.parseFailure"));
		}
		finally{
			if(propFileWriter != null){
				try {
					propFileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return forwardTo;
	}

	/**
	 * Check for if any predefined values which are not available
	 * @param xlsSolForm
	 * @param request - @MultiPartFormRequest class
	 * @return
	 * @throws Exception
	 */
	public StringBuffer getNotAvailableSolutionFieldValues(ImportXLSSolutionForm xlsSolForm, SDRequestWrapper request) throws Exception
	{
		// Filled by getExtrafieldsImportString and checkUsersPresent; an empty buffer means every
		// checked value was found.
		StringBuffer missedSolutionfield = new StringBuffer();

		// Reused for each check and cleared after each, so one field's known values never leak
		// into the next check.
		Hashtable field = new Hashtable();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		Properties importProp = xlsSolForm.getImportProp();
		Sheet xlsSheet = xlsSolForm.getXlsSheet();

		String xlsHeaders = "";
		String propString = ""; 

		// "-1" means the field was not mapped to a column, so that column is not checked.
		if ( !"-1".equalsIgnoreCase(importProp.getProperty("topic"))) {

			propString = bnd.getString("sdp.solutions.newsolution.topic");
			xlsHeaders = importProp.getProperty("topic") ;
			// Known topics are the comparison set for the topic column.
			field.putAll(TopicUtil.getInstance().getTopicDetailsAsHashMAp());

			WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
			field.clear();
		}
		if (!"-1".equalsIgnoreCase(importProp.getProperty("usergroups")))
		{
			propString = bnd.getString("sdp.admin.group.user");
			xlsHeaders = importProp.getProperty("usergroups") ;
			Map allUserGroupsTreeMap = UserGroupUtil.getInstance().getUserGroupList(null, "Solution");
			HashMap allUserGroupsHashMap = new HashMap();

			// The group list is copied into a HashMap before being merged into the shared
			// Hashtable.
			allUserGroupsHashMap.putAll(allUserGroupsTreeMap);

			field.putAll(allUserGroupsHashMap);

			WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
			field.clear();
		}

		checkUsersPresent(xlsSolForm, missedSolutionfield);

		// ShowOwnerField is set only when some owner name was missing and a default owner was
		// chosen, so the page can offer that owner field.
		if(missedSolutionfield.toString().contains( bnd.getString("sdp.solution.owner")) &&
				(importProp.getProperty("solutionOwnerDefaultValue") != null 
				&& !"".equals(importProp.getProperty("solutionOwnerDefaultValue"))))
		{
			request.setAttribute("ShowOwnerField", "ShowOwnerField");
		}
		return missedSolutionfield;
	}

	/**
	 * Checks the created-by and updated-by columns against all technicians, and the owner column
	 * against technicians allowed to edit solutions, adding unknown values to missedSolutionfield.
	 */
	private void checkUsersPresent(ImportXLSSolutionForm xlsSolForm, StringBuffer missedSolutionfield) throws Exception
	{
		Hashtable field = new Hashtable();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		String xlsHeaders = "";
		String propString = "";

		Properties prop = xlsSolForm.getImportProp();
		Sheet xlsSheet = xlsSolForm.getXlsSheet();

		if ( !"-1".equalsIgnoreCase(prop.getProperty("createdby"))) {

			propString = bnd.getString("sdp.solutions.newsolution.createdby");
			xlsHeaders = prop.getProperty("createdby") ;
			field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
			WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
			field.clear();
		}
		if ( !"-1".equalsIgnoreCase(prop.getProperty("updatedby"))) {

			propString = bnd.getString("sdp.solutions.newsolution.updatedby");
			xlsHeaders = prop.getProperty("updatedby") ;
			field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
			WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
			field.clear();
		}
		if(!"-1".equalsIgnoreCase(prop.getProperty("solutionOwner"))){
			propString = bnd.getString("sdp.solution.owner");
			xlsHeaders = prop.getProperty("solutionOwner");

			// Each value is a map with "id" and "name"; the loop builds an id-to-name table so
			// owner names in the sheet can be matched.
			Collection<HashMap> collectionOfSolutionOwnersMap = SolutionPermissionUtil.getInstance().
					getTechniciansWithSolutionEditPermission().values();
			if(collectionOfSolutionOwnersMap!=null){
				Iterator<HashMap> iterator= collectionOfSolutionOwnersMap.iterator();
				while(iterator.hasNext()){
					HashMap val = iterator.next();
					field.put(val.get("id"), val.get("name"));
				}
			}

			WorkOrderOperationUtil.getInstance().getExtrafieldsImportString(propString, xlsHeaders, xlsSheet, field, missedSolutionfield);
			field.clear();

		}
	}
	/**
	 * Process xls sheet and import to solution
	 * @param req
	 * @param xlsSolForm
	 * @return
	 * @throws Exception
	 */
	public String addSolutionFromXls(SDRequestWrapper req,  ImportXLSSolutionForm xlsSolForm) throws Exception
	{
		String forward = "showResult";
		XLSParser xlsParser = new XLSParser();
		int sheetNo = xlsSolForm.getSheetNo();
		Properties importProp = xlsSolForm.getImportProp();
		// Header texts in sheet order, as collected by removeEmptyHeaders; a header's position
		// here is used as the cell index in each row.
		ArrayList headers = new ArrayList(xlsSolForm.getXlsHeaders().values());

		Sheet xlsSheet = xlsSolForm.getXlsSheet();

		// Recreates the failed-records workbook with only the header row; it must exist before
		// writeFailedRowsWithError opens it.
		createXLSForFailedRecords(headers);

		// Index of the last row. For a sheet of 11 rows this is 10.
		int rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1;
		int emptyRowsCount = 0;

		ArrayList localRow = new ArrayList();
		ArrayList failedRows = new ArrayList();
		ArrayList failedRowsExceptionMessage = new ArrayList();

		// For the first sheet, row 0 holds headers and is skipped; other sheets start at row 0, as
		// chosen by iterateFromRow.
		for (int j = iterateFromRow(sheetNo); j <= rowCount; j++)
		{
			localRow = xlsParser.getRowFromSheet(xlsSheet, j);

			try{

				// True when at least one cell is non-empty, so such rows are imported and rows
				// whose cells are all empty only raise emptyRowsCount.
				if(isXLSRowEmpty(localRow))
				{
					parseXLSRowAndAddToSolForm(localRow, headers, importProp, req);
				}
				else
				{
					emptyRowsCount ++;
				}
			}
			catch (Exception ex)
			{
				// Any exception from mapping or saving a row, including the localized validation
				// errors, marks only that row as failed, and the loop goes on.
				failedRows.add(localRow);
				failedRowsExceptionMessage.add(ex.getMessage());
				ex.printStackTrace();
			}
		}
		writeFailedRowsWithError(failedRows, failedRowsExceptionMessage);
		// Makes rowCount equal the number of rows visited. With 11 rows on the first sheet, rows 1
		// to 10 give 10; on a later sheet, rows 0 to 10 give 11 after this step.
		if(sheetNo > 0){
			rowCount++;
		}

		// Totals leave out blank rows; for example 10 rows with 2 blank and 1 failed give 8 total,
		// 7 successes and 1 failure.
		xlsSolForm.setTotalRecords(rowCount - emptyRowsCount);
		xlsSolForm.setSuccessRecords(rowCount - failedRows.size() - emptyRowsCount);
		xlsSolForm.setFailedRecords(failedRows.size());

		req.setAttribute("xlsSolForm", xlsSolForm);
		// Removes the upload and the saved mapping; the failed-records files stay for download.
		deleteXLSTempFiles(xlsSolForm.getXlsFileName());
		return forward;

	}
	/**
	 * Delete the imported xls file
	 * Delete SolutionXLSTemplate<userid>.properties
	 * @param xlsfile 
	 * @throws Exception
	 */
	private void deleteXLSTempFiles(String xlsfile) throws Exception 
	{
		// The name is passed through removeDirectoryTraversalChars before it is joined to the base
		// directory.
		xlsfile = SecurityUtil.getInstance().removeDirectoryTraversalChars(xlsfile);
		File file = new File(new StringBuffer(xlsFileBaseLocation).append("SolutionXLSTemplate" + HdServiceDeskUtil.getInstance().getUserId() + ".properties").toString());
		if(file.exists()){
			file.delete();
		}

		file = new File(new StringBuffer(xlsFileBaseLocation).append(xlsfile).toString());
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * Write the failed records to a file with the error
	 * @param failedRows
	 * @param exceptionMessage
	 * @throws Exception
	 */
	private void writeFailedRowsWithError(ArrayList failedRows, ArrayList exceptionMessage) throws Exception 
	{
		String row = null;
		ArrayList failedRow = null;

		// Must already exist from createXLSForFailedRecords; the writable copy below is written
		// back over this same file.
		File xls = new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList" + HdServiceDeskUtil.getInstance().getUserId() + ".xls").toString());

		Workbook wb = Workbook.getWorkbook(xls);
		BufferedWriter failedRecordsWithError = null;
		try {
		WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls, wb);


		WritableSheet failedSheet = failedWorkbook.getSheet(0);

		failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream( new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionListWithErrors" + HdServiceDeskUtil.getInstance().getUserId() + ".csv").toString() )), "UTF8"));

		int i;
		int j = 0;

		// Failed row j goes to sheet row j + 1 because row 0 holds the headers, and failedRows and
		// exceptionMessage share index j.
		for(j = 0; j < failedRows.size(); j++){
			failedRow = ((ArrayList)failedRows.get(j));
			for(i = 0; i < failedRow.size(); i ++)
			{
				Label label = new Label(i, j + 1, failedRow.get(i).toString());
				/* Add the created Label to the sheet */
				failedSheet.addCell(label);

				if(row != null){
					// Cells are joined with commas as they are, so a comma inside a cell shows up
					// as an extra column in the CSV.
					row = row + "," + failedRow.get(i).toString();
				}
				else{
					row = failedRow.get(i).toString();
				}
			}
			if(row != null){

				// Each entry is a numbered error line followed by the row, such as "1) <error
				// text>" and then the joined cells.
				failedRecordsWithError.write((j + 1) + ") "+ String.valueOf(exceptionMessage.get(j)) + "\n" + row + "\n");
			}
			// Reset so the next failed row starts its own line.
			row = null;
		}
		failedRecordsWithError.flush();
		failedWorkbook.write();
		failedWorkbook.close();
		}
		finally {
			if(failedRecordsWithError != null){
				failedRecordsWithError.close();
			}
			wb.close();
		}
	}

	/**
	 * Builds a row Properties with the same keys as importProp: a key whose value names a sheet
	 * header gets that column's cell, every other key gets "". The result is then mapped to a
	 * SolutionForm and saved.
	 */
	private void parseXLSRowAndAddToSolForm(ArrayList localRow, ArrayList headers, Properties importProp, SDRequestWrapper req) throws Exception {

		Enumeration e = importProp.propertyNames();
		Properties prop = new Properties();

		String column = null;
		String value = null;

		while(e.hasMoreElements())
		{
			column = (String) e.nextElement();
			value = (String) importProp.get(column);
			String solutionValue = "";

			// Unmapped fields ("-1") and *DefaultValue entries normally match no header, so they
			// get an empty string, which is what the set*InForm helpers test for.
			if(headers.indexOf(value) != -1){
				solutionValue = (String) localRow.get(headers.indexOf(value));
			}
			prop.put(column, solutionValue);
		}
		// Every imported solution is saved with the memo "XLS Import".
		prop.setProperty("memo","XLS Import");
		SolutionForm solForm = addXLSRowToSolutionForm(prop, importProp, req);
		// Applies the current user's approval rights from the request to the form before saving.
		solForm.setisUserSelfApprover(req);
		SolutionUtil.getInstance().addSolutionDetails(solForm);

	}
	/**
	 * Check for all columns of the row are empty
	 * @param localRow
	 * @return 'True' returned if any one of the column of the row have properities
	 * @return 'False' if there is no property (all columns are empty);
	 */
	private Boolean isXLSRowEmpty(ArrayList localRow)
	{
		for (int k = 0; k < localRow.size(); k++)
		{
			if(!"".equals(localRow.get(k)))
			{
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Set imported values to the XLSSolutionForm
	 * @param prop 	- XLS row
	 * @param defaultProp - Initial user selcted default mapped values
	 * @return 'XLSSolutionForm' object
	 * @throws Exception
	 */
	private SolutionForm addXLSRowToSolutionForm(Properties prop, Properties defaultProp, SDRequestWrapper req) throws Exception
	{
		// The setters run in this order, and the title, contents and topic checks come first, so a
		// row missing those throws before the other lookups run.
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionForm();

		setSolutionMandatoryFieldsInForm(prop, defaultProp, solForm);	
		setKeyWordsIsPublicInForm(prop, defaultProp, solForm);
		setSolutionStatusInForm(prop, defaultProp, solForm);
		setCreatedUpdatedByInForm(prop, defaultProp, solForm);
		setUserGroupsInForm(prop, defaultProp, solForm);
		setCreatedUpdatedOnInForm(prop, defaultProp, solForm);
		setSolutionOwnerInForm(prop, defaultProp, solForm, req);

		solForm.setOperation("importXLSSolution");
		// Turns off notifications for each imported solution.
		solForm.setIsNotificationRequired(false);
		return solForm;
	}


	/**
	 * Load the stored import properties of the user into xlsSolForm and import the solutions from the xls sheet
	 * @param request
	 * @param xlsSolForm
	 * @return
	 * @throws Exception
	 */
	public String loadFormAndAddSolution(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception{

		String forwardTo = null;
		XLSParser xlsParser = new XLSParser();
		Properties importProp = new Properties();

		int sheetNo = 0;

		InputStreamReader propFileReader = null;

		// Same per-user file written by checkPredefinedValuesAndAddSolution.
		File file = new File(new StringBuffer(xlsFileBaseLocation).append("SolutionXLSTemplate" + HdServiceDeskUtil.getInstance().getUserId() + ".properties").toString());

		try{

			if(file.exists()){

				propFileReader = new InputStreamReader(new FileInputStream(file), "UTF8");

				importProp.load(propFileReader);

				if(propFileReader != null){propFileReader.close();
				}
			}

			// If the properties file is absent, importProp stays empty, this lookup throws, and
			// the catch block returns "chooseXLSFIle".
			String xlsfile = SecurityUtil.getInstance().removeDirectoryTraversalChars(importProp.getProperty("xlsfile").toString());

			// The saved sheetcount is 1-based; for example "1" gives sheet index 0.
			sheetNo = Integer.parseInt(importProp.getProperty("sheetcount")) - 1;
			xlsSolForm.setSheetNo(sheetNo);
			xlsSolForm.setXlsFileName(xlsfile);
			xlsSolForm.setImportProp(importProp);


			FileInputStream xlsInputStream = new FileInputStream(xlsFileBaseLocation + xlsfile);
			try {
				xlsSolForm.setXlsSheet(xlsParser.getSheet(xlsInputStream, sheetNo));
			} finally {
				closeInputStream(xlsInputStream);
			}

			// Headers are read again from the stored file because this request starts with an
			// empty form.
			retriveHeadersInXLSFile(request, xlsSolForm);
			forwardTo = addSolutionFromXls(request,  xlsSolForm);



		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while checking the predefined values and adding the solution: ", (Throwable)e);
			forwardTo = "chooseXLSFIle";
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.parseFailure"));
		}
		finally{
			if(propFileReader != null){
				try {
					propFileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return forwardTo;
	}



	/**
	 * Delete the temporary import files of the current user
	 * @return
	 * @throws Exception
	 */
	public String deleteTemporaryFiles() throws Exception 
	{
		// Removes the current user's failed-records CSV and XLS and the renamed upload
		// "<userId>.xls", then points the caller to the home page.
		File file = new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionListWithErrors" + HdServiceDeskUtil.getInstance().getUserId() + ".csv").toString());
		if(file.exists()){
			file.delete();
		}

		file = new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList" + HdServiceDeskUtil.getInstance().getUserId() + ".xls").toString());
		if(file.exists()){
			file.delete();
		}

		String xlsFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(HdServiceDeskUtil.getInstance().getUserId() + ".xls");
		file = new File(new StringBuffer(xlsFileBaseLocation).append(xlsFileName).toString());
		if(file.exists()){
			file.delete();
		}

		return "showHomePage";
	}

	/**
	 * Makes the base directory first because the workbook is written into it, then writes one
	 * header row and one sample row.
	 */
	private void createNewXLSFile(File file) throws Exception {

		File inputPath = new File(new StringBuffer(xlsFileBaseLocation).toString());
		inputPath.mkdirs();

		/* Create workbook on the file passed. */
		WritableWorkbook workbook = Workbook.createWorkbook(file);

		/* Create a sheet on workbook */
		workbook.createSheet("Sample List", 0);

		WritableSheet excelSheet = workbook.getSheet(0);

		addHeadersToNewXLS(excelSheet);
		addContentToNewXLS(excelSheet);

		/* now commit changes to the output file. */
		workbook.write();
		workbook.close();
	}

	/**
	 *  Add headers to new XLS sheet
	 * @param excelSheet
	 * @throws Exception
	 */
	private void addHeadersToNewXLS(WritableSheet excelSheet) throws Exception {

		ArrayList headers = new ArrayList();

		// Nine columns in an order that matches the sample row built in addContentToNewXLS.
		headers.add("Title");           
		headers.add("Contents");
		headers.add("Topic");
		headers.add("Status");
		headers.add("Keywords");
		headers.add("Created By");
		headers.add("Created On");
		headers.add("Publish in Portal");
		headers.add("Solution Owner");

		addArrayListToXLSSheet(headers, excelSheet, 0);
	}


	/**
	 * Add sample content to New XLS sheet
	 * @param excelSheet
	 * @throws Exception
	 */
	private void addContentToNewXLS(WritableSheet excelSheet) throws Exception {

		ArrayList row = new ArrayList();

		/* Create a date string */
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");

		row.add("Importing Solution from XLS");
		row.add("This column contains solutions contents.");
		row.add("General");              
		row.add("Approved");
		row.add("key,words,defined,here");
		row.add("administrator");
		row.add(sdfDate.format(new Date()));
		row.add("Yes");
		row.add("administrator");
		addArrayListToXLSSheet(row, excelSheet, 1);        
	}

	/**
	 * Add Arraylist elements to new sheet from 'startPoint'th row 
	 * @param row - Arraylist content
	 * @param excelSheet - xls sheet
	 * @param startPoint - row point to add elements
	 * @throws Exception
	 */
	private void addArrayListToXLSSheet(ArrayList row, WritableSheet excelSheet, int startPoint) throws Exception {

		// Writes each element as a text cell in column i of the row startPoint.
		for (int i = 0; i < row.size(); i++)
		{
			Label label = new Label(i, startPoint, row.get(i).toString());
			excelSheet.addCell(label);
		}

	}

	/**
	 * 
	 * @param request - @MultiPartFormRequest class
	 * @param xlsSolForm
	 * @return
	 * @throws Exception
	 */
	private String storeXLSFileInServer(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception
	{
		String forwardTo = "parseXLSFile";
		String fileName = "";
		String filePath = "";
		// Without the multipart attribute nothing is stored and "parseXLSFile" is returned
		// unchanged.
		if (request.getAttribute("MULTIPART_FORM_REQUEST") != null)
		{
			ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
			// Only the first uploaded file is used.
			UploadedFileItem uploadedFileItem = fileList.get(0);
			// A name ending in "xls" is renamed to "<userId>.xls" both on disk and on the item, so
			// later steps use the per-user name.
			if(uploadedFileItem.getFileName().endsWith("xls"))
			{
				File uploadedFile = new File(new StringBuffer(xlsFileBaseLocation).append(uploadedFileItem.getFileName()).toString());
				File renamedFile = new File(new StringBuffer(xlsFileBaseLocation).append((HdServiceDeskUtil.getInstance().getUserId()) +".xls").toString());
				uploadedFile.renameTo(renamedFile);
				uploadedFileItem.setFileName(HdServiceDeskUtil.getInstance().getUserId() + ".xls");
			}
			// 512000 bytes is 500 × 1024. This check and the exception check below are separate,
			// so an oversized file sets the error page but is still copied when getException is
			// null.
			if(uploadedFileItem.getFileSize() > 512000L)
			{
				String str = AttachmentUtil.getInstance().getErrorMessage("UPLOADED_XLS_FILE_SIZE_IS_MORE_THEN_ALLOWDED_SIZE");
				forwardTo = "chooseXLSFIle";
				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error",str));
			}
			if(uploadedFileItem.getException() != null)
			{
				String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
				forwardTo = "chooseXLSFIle";
				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error",str));
			}
			else
			{
				// Deletes the user's earlier temporary files before the new copy is stored.
				File[] allImportedFiles = new File(xlsFileBaseLocation).listFiles();
				if(allImportedFiles != null) 
				{
					for (File file : allImportedFiles) 
					{
						if(file.isFile())
						{
							String checkFileName = file.getName().substring(0,file.getName().lastIndexOf('.'));
							String userIdSuffix = String.valueOf(HdServiceDeskUtil.getInstance().getUserId());
							// Matches names whose base ends in the user ID that either is the ID
							// or has a non-digit just before it. For user 5, "5.xls" and
							// "failedSolutionList5.xls" are deleted, but "15.xls" is kept.
							if(checkFileName.endsWith(userIdSuffix) && (checkFileName.length() == userIdSuffix.length() || !Character.isDigit(checkFileName.charAt(checkFileName.length() - userIdSuffix.length() - 1))))
							{
								file.delete();
							}
						}
					}
				}
				fileName = uploadedFileItem.getFileName();
				filePath = xlsFileBaseLocation;
				new File(filePath).mkdirs();
				// The name is put through checkAndUpdateFileName and removeDirectoryTraversalChars
				// before it is stored in the form and used as the copy target.
				fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath,fileName);
				fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
				xlsSolForm.setXlsFileName(fileName);
				try
				{
					File f = uploadedFileItem.getUploadedFile();
					// Records the file transfer, with the request path, size and client IP, before
					// the copy.
					SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath((HttpServletRequest)request.getBaseObj()), fileName, f.length(), f.getParent(), ServiceDeskUtil.getInstance().getUserId(), "Solution", SDPAPIUtil.getClientIP((HttpServletRequest)request.getBaseObj()),false);   
					FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath,fileName));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					forwardTo = "chooseXLSFIle";
					messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error","sdp.common.file.notmoved"));
				}
			}
		}
		return forwardTo;
	}
	/**
	 * Get all the headers in the xls sheet and store them into xlsSolForm
	 * Store RowCount to Map in the xlsSolForm
	 * @param request
	 * @param xlsSolForm - Store headers in xlsSolForm object
	 * @return
	 * @throws Exception
	 */
	private String retriveHeadersInXLSFile(SDRequestWrapper request, ImportXLSSolutionForm xlsSolForm) throws Exception
	{
		String forwardTo = "parseXLSFile";
		FileInputStream fis = null;
		XLSParser xlsParser = new XLSParser();
		try
		{
			// The file name from the form is passed through removeDirectoryTraversalChars before
			// it is joined to the base directory.
			fis = new FileInputStream(new File(xlsFileBaseLocation, SecurityUtil.getInstance().removeDirectoryTraversalChars(xlsSolForm.getXlsFileName())));
			Sheet xlsSheet = xlsParser.getSheet(fis);

			Vector headerVecClone = xlsParser.getHeaders(xlsSheet);

			// A sheet with no header row sets the error page, but the steps below still run on the
			// empty vector.
			if(headerVecClone == null || headerVecClone.isEmpty()){
				forwardTo = "chooseXLSFIle";
				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error","sdp.request.import.noHeader"));
			}
			// Fills the form's header map, which addSolutionFromXls uses to locate columns.
			removeEmptyHeaders(headerVecClone, xlsSolForm);
			setRowCountInForm(xlsSolForm);

		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while parsing the file(Wrong file format or file not available)", e);
			forwardTo = "chooseXLSFIle";
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error","sdp.inventory.importAssetAction.parseFailure"));
			return forwardTo;
		}
		finally
		{
			closeInputStream(fis);
		}

		return forwardTo;
	}

	/**
	 * Remove the empty headers from the xls sheet during mapping
	 * 
	 * @param headerVec
	 * @param xlsSolForm
	 */
	@SuppressWarnings("unchecked")
	private void removeEmptyHeaders(Vector headerVec, ImportXLSSolutionForm xlsSolForm){

		// Clone of the header vector from which the loop removes empty header texts.
		Vector headerVecModified = (Vector) headerVec.clone();
		// Key and value are both the header text, so two columns with the same header become one
		// entry, in first-seen order.
		LinkedHashMap xlsHeaders = new LinkedHashMap();

		for (Object str1 : headerVec)
		{
			if ((str1.toString()).equals(""))
			{
				headerVecModified.remove(str1.toString());
			}
			else
			{
				xlsHeaders.put(str1.toString(), str1.toString());
			}
		}
		xlsSolForm.setXlsHeaders(xlsHeaders);
	}

	/**
	 * Set Rowcount Map in the xlsSolForm and total number of xls sheets count
	 * @param xlsSolForm
	 * @throws Exception
	 */
	private void setRowCountInForm(ImportXLSSolutionForm xlsSolForm) throws Exception
	{
		StringBuffer rowCountMap = new StringBuffer();
		XLSParser xlsParser = new XLSParser();

		Sheet sheet = null;

		// Sheet count is read from a static field of XLSParser, which the getSheet call in
		// retriveHeadersInXLSFile comes before.
		int totalSheetCount = XLSParser.xlsSheetCount;

		xlsSolForm.setSheetCount(totalSheetCount);

		for(int i=0;i < totalSheetCount; i++)
		{

			Workbook workbook = Workbook.getWorkbook(new File(xlsFileBaseLocation,SecurityUtil.getInstance().removeDirectoryTraversalChars(xlsSolForm.getXlsFileName())));

			sheet = workbook.getSheet(i);

			// Builds text such as "1=12,2=5," with 1-based sheet numbers, matching the sheetcount
			// parameter later sent back, and a trailing comma.
			rowCountMap.append(i+1);
			rowCountMap.append('=');
			rowCountMap.append(xlsParser.getCurrentSheetRowCount(sheet));
			rowCountMap.append(',');
		}
		xlsSolForm.setRowCountMap(rowCountMap);
	}


	/**
	 * Does nothing for a null stream.
	 */
	private void closeInputStream(InputStream stream) throws Exception{

		if (stream != null)
		{
			stream.close();
		}
	}

	/**
	 * Load default values mapped from jsp into properties object 'importProp'
	 * @param request
	 * @param importProp
	 * @throws Exception
	 */
	private void loadReqParametersToProp(SDRequestWrapper request, Properties importProp) throws Exception {

		String column = null;
		String value = null;

		Enumeration e = request.getParameterNames();

		while (e.hasMoreElements())
		{
			column = (String) e.nextElement();
			// operation and chooseXLS are left out, and usergroupsDefaultValue is handled below
			// because it can hold several values.
			if(!"operation".equals(column) && !"chooseXLS".equals(column) && !"usergroupsDefaultValue".equals(column)){
				importProp.put(column, request.getParameter(column));
			}
		}
		if(request.getParameterValues("usergroupsDefaultValue") != null)
		{
			// Stored as Arrays.toString text, for example "[3, 7]"; setUserGroupsInForm removes
			// the brackets and spaces to get the IDs back.
			importProp.put("usergroupsDefaultValue", Arrays.toString(request.getParameterValues("usergroupsDefaultValue") ) );
		}
		else{
			importProp.put("usergroupsDefaultValue", "");
		}

		// Saved as "true" or "false" so the approval check in setSolutionStatusInForm also works
		// after the properties are reloaded.
		importProp.put("canTheUserApprove", String.valueOf(ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")));
	}


	/**
	 * Seperate the user groups available in the Database and Unavailable from the XLS,then set the available user groups in the solutionform
	 * @param prop
	 * @param defaultProp
	 * @param solForm
	 * @throws Exception
	 */
	private void setUserGroupsInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception {

		// A comma-separated list of group names from the row.
		String usergroups = prop.getProperty("usergroups");
		String availableGroupsId = "";

		String[] userGroupsId = new String[0];	

		if(usergroups != null && !"".equals(usergroups))
		{

			userGroupsId = new String[usergroups.split(",").length];
			userGroupsId = usergroups.split(",");
			TreeMap allUserGroupsTreeMap = UserGroupUtil.getInstance().getUserGroupList(null, "Solution");
			for(int i=0;i<userGroupsId.length;i++)
			{
				// Each name is looked up among the group map's values, and its position in the
				// values list is used to pick the key at the same position in the key set, which
				// gives the group ID.
				if(allUserGroupsTreeMap.containsValue(userGroupsId[i]))
				{
					int index = new ArrayList(allUserGroupsTreeMap.values()).indexOf(userGroupsId[i]);
					if ("".equals(availableGroupsId))
					{
						availableGroupsId = allUserGroupsTreeMap.keySet().toArray()[index].toString();
					}
					else{
						availableGroupsId = availableGroupsId + ","+ allUserGroupsTreeMap.keySet().toArray()[index];
					}
				}
			}
			// Unknown names are skipped; when none match, no groups are set and the default is not
			// used.
			if(availableGroupsId != null && !"".equals(availableGroupsId))
			{
				solForm.setSelectedUserGroupsId(availableGroupsId.split(","));
			}
		}

		else if(defaultProp.getProperty("usergroupsDefaultValue") != null && !"".equals(defaultProp.getProperty("usergroupsDefaultValue")))
		{
			// Turns "[3, 7]" into "3, 7", then "3,7", then the IDs "3" and "7".
			solForm.setSelectedUserGroupsId(defaultProp.getProperty("usergroupsDefaultValue").substring(1,defaultProp.getProperty("usergroupsDefaultValue").length()-1).replaceAll(" ", "").split(","));
		}
	}

	/**
	 * To set the solution status on import with 4 status
	 * approved,approval pending,un approved and rejected
	 * @param prop
	 * @param defaultProp
	 * @param solForm
	 * @throws Exception
	 */

	private void setSolutionStatusInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception
	{

		// The cell text is upper-cased so it can be compared with the upper-cased localized status
		// labels.
		String status = prop.getProperty("status").toUpperCase();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());		

		Long approvalPendingID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");
		Long approvedID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
		Long unApprovedID = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		Long rejectedID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
		Map viewList = new HashMap();

		viewList.put(bnd.getString("sdp.purchase.status.approved").toUpperCase(), approvedID);
		viewList.put(bnd.getString("sdp.solution.status.approvalpending").toUpperCase(), approvalPendingID);
		viewList.put(bnd.getString("sdp.solution.status.unapproved").toUpperCase(), unApprovedID);
		viewList.put(bnd.getString("sdp.purchase.status.rejected").toUpperCase(), rejectedID);

		// Starts as UnApproved, which is kept when the cell matches no label and no default status
		// is set.
		Long statusID = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");

		if(viewList.containsKey(status)){

			statusID = (Long)viewList.get(status);	
		}
		else if(defaultProp.getProperty("statusDefaultValue") != null && ( !"-1".equals(defaultProp.getProperty("statusDefaultValue"))))
		{
			statusID = new Long(defaultProp.getProperty("statusDefaultValue"));
		}
		// Users without approve rights cannot import Approved or Rejected. For example, cell
		// "approved", canTheUserApprove "false" and default "-1" give approvedID, then
		// unApprovedID.
		if (!"true".equals(defaultProp.get("canTheUserApprove")) && statusID != null && (statusID.equals(approvedID) || statusID.equals(rejectedID)))
		{
			statusID = (defaultProp.getProperty("statusDefaultValue") != null && !"-1".equals(defaultProp.getProperty("statusDefaultValue"))) ? new Long(defaultProp.getProperty("statusDefaultValue")) : unApprovedID;
			// The default status is also replaced by UnApproved if it is itself Approved or
			// Rejected.
			if (statusID.equals(approvedID) || statusID.equals(rejectedID))
				statusID = unApprovedID;
		}
		solForm.setApprovalStatusID(statusID);
	}

	/**
	 * Raise error if Title,Description or topic is empty
	 * else set it into form
	 * @param prop
	 * @param defaultProp
	 * @param solForm
	 * @throws Exception
	 */
	private void setSolutionMandatoryFieldsInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		// Title and contents are required, and the localized message in each thrown exception
		// becomes the row's error text in the failed-records CSV.
		String title = prop.getProperty("SolutionTitle");
		//Title
		if(title != null && !"".equals(title))
		{
			solForm.setTitle(title);
		}
		else
		{
			throw new Exception(bnd.getString("sdp.common.titleerrormessage"));
		}

		String contents = prop.getProperty("contents");

		if(contents != null && !"".equals(contents))
		{
			// Line breaks become <br> and carriage returns are dropped, so the cell text can be
			// saved as the HTML description.
			contents = StringUtil.getInstance().replaceSomeString(contents, "\n", "<br>");
			contents = StringUtil.getInstance().replaceSomeString(contents, "\r", "");
			solForm.setDescription(contents);
		}
		else
		{
			throw new Exception(bnd.getString("sdp.solution.content.empty.msg"));
		}

		setTopicInForm(prop, defaultProp, solForm);

	}
	/**
	 * Check for topic in xls available in Database, if available set its topic_id else throw error
	 * Get topic from defaultProp i.e. topicDefaultValue and set it into form
	 * @param prop
	 * @param defaultProp
	 * @param solForm
	 * @throws Exception
	 */
	private void setTopicInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception{

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		//Topic ID
		String topic = prop.getProperty("topic");
		HashMap allTopics = TopicUtil.getInstance().getTopicDetailsAsHashMAp();

		// A topic cell must name a known topic; a default topic is used only when the cell is
		// empty.
		if(topic!=null && !"".equals(topic)){
			// The upper-cased cell text is looked up among the values of the topic map.
			if(allTopics.containsValue(topic.toUpperCase()))
			{
				solForm.setTopic(TopicUtil.getInstance().getTopicID(topic));
			}
			else
			{
				throw new Exception(bnd.getString("sdp.solution.topic.notavailable.msg"));
			}
		}
		else{
			String defaultTopicID = defaultProp.getProperty("topicDefaultValue");

			if(defaultTopicID == null || "".equals(defaultTopicID))
			{
				throw new Exception(bnd.getString("sdp.solution.topic.empty.msg"));				
			}
			else{
				// The default topic is held as a numeric ID string and is converted to a Long
				// here.
				solForm.setTopic(new Long(defaultTopicID));				
			}
		}
	}



	private void setCreatedUpdatedOnInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception {

		//Created on

		String createdon = prop.getProperty("createdon");

		// A non-empty cell is converted by parseXLSDateValue, whose result must parse as a long;
		// otherwise the default, already a numeric string, is used.
		if(!"".equalsIgnoreCase(createdon))
		{
			solForm.setCreatedTime(Long.parseLong(APIUtil.getInstance().parseXLSDateValue(createdon)));
		}
		else if(defaultProp.getProperty("createdonDefaultValue") != null && !"".equals(defaultProp.getProperty("createdonDefaultValue")))
		{
			solForm.setCreatedTime(new Long(defaultProp.getProperty("createdonDefaultValue")));				
		}

		//Updated On
		String updatedon = prop.getProperty("updatedon");

		if(!"".equalsIgnoreCase(updatedon))
		{
			solForm.setUpdatedTime(Long.parseLong(APIUtil.getInstance().parseXLSDateValue(updatedon)));
		}

		else if(defaultProp.getProperty("updatedonDefaultValue") != null && !"".equals(defaultProp.getProperty("updatedonDefaultValue")))
		{ 	
			solForm.setUpdatedTime(new Long(defaultProp.getProperty("updatedonDefaultValue")));
		}

	}

	/**
	 * Get specified user name from xls and set its id into form
	 * If user name is not available in xls, set the default value mapped from jsp into form
	 * @param prop
	 * @param defaultProp
	 * @param solForm
	 * @throws Exception
	 */
	private void setCreatedUpdatedByInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception {

		//Created by 
		if(prop.getProperty("createdby") != null && !"".equals(prop.getProperty("createdby"))){
			// Names in the cell are turned into user IDs, while the default values are already IDs
			// and are passed as they are.
			solForm.setCreatedBy(ServiceDeskUtil.getInstance().getUserID(prop.getProperty("createdby")));
		}
		else if(defaultProp.getProperty("createdbyDefaultValue") != null && !"".equals(defaultProp.getProperty("createdbyDefaultValue")))
		{
			solForm.setCreatedBy(defaultProp.getProperty("createdbyDefaultValue"));				
		}
		//Updated by
		if(prop.getProperty("updatedby") != null && !"".equals(prop.getProperty("updatedby")))
		{
			solForm.setLastModifiedBy(ServiceDeskUtil.getInstance().getUserID(prop.getProperty("updatedby")));
		}
		else if(defaultProp.getProperty("updatedbyDefaultValue") != null && !"".equals(defaultProp.getProperty("updatedbyDefaultValue")))
		{
			solForm.setLastModifiedBy(defaultProp.getProperty("updatedbyDefaultValue"));
		}
	}
	private void setSolutionOwnerInForm(Properties prop, Properties defaultProp, SolutionForm solForm, SDRequestWrapper req) throws Exception{

		//Solution Owner

		String importCheck = ((String)req.getParameter("ImportCheck"));

		if(prop.getProperty("solutionOwner") != null && !"".equals(prop.getProperty("solutionOwner"))){
			String ownerName = prop.getProperty("solutionOwner");
			ArrayList<String> ownersList=new ArrayList<>();
			// A cell such as "ownerA, ownerB" is split on commas and each name trimmed.
			if(ownerName.contains(",")) {
				String[] ownersArray = ownerName.split(",");
				for (int i = 0; i < ownersArray.length; i++) {
					ownersList.add(ownersArray[i].trim());
				}
			}else{
				ownerName=prop.getProperty("solutionOwner");
				ownersList.add(ownerName);
			}

			ArrayList list=new ArrayList();

			Collection<HashMap> collectionOfSolutionOwnersMap = SolutionPermissionUtil.getInstance().
					getTechniciansWithSolutionEditPermission().values();
			Iterator<HashMap> iterator= collectionOfSolutionOwnersMap.iterator();
			// Collects the names of technicians allowed to edit solutions; only those names are
			// accepted as owners.
			while(iterator.hasNext()){
				HashMap val = iterator.next();
				list.add(val.get("name"));
			}
			ArrayList<String> ownerList1 = new ArrayList<>();

			for(int itr=0; itr<ownersList.size(); ++itr) {
				// Names not in the permitted list are dropped without any error.
				if (list.contains(ownersList.get(itr))) {
					Long solId = ServiceDeskUtil.getInstance().getUserID(ownersList.get(itr));
					String solId1 = String.valueOf(solId);
					ownerList1.add(solId1);
				}
			}
			if(!(ownerList1.isEmpty())){
				String[] ownerArray = new String[ownerList1.size()];
				for(int k=0;k<ownerList1.size();++k){
					ownerArray[k]=ownerList1.get(k);
				}
				solForm.setSolutionOwnerID(ownerArray);
			}else if(ownerList1.isEmpty() && (defaultProp.getProperty("solutionOwnerDefaultValue") != null && !"".equals(defaultProp.getProperty("solutionOwnerDefaultValue")) && "importClicked".equals(importCheck))){
				solForm.setSolutionOwnerID(defaultProp.getProperty("solutionOwnerDefaultValue"));
			}

		}

		else if(defaultProp.getProperty("solutionOwnerDefaultValue") != null && !"".equals(defaultProp.getProperty("solutionOwnerDefaultValue")))
		{
			// An empty owner cell always falls back to the default owner when one is set.
			solForm.setSolutionOwnerID(defaultProp.getProperty("solutionOwnerDefaultValue"));
		}
	}


	private void setKeyWordsIsPublicInForm(Properties prop, Properties defaultProp, SolutionForm solForm) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		String keywords = null;

		// An empty keywords cell leaves keywords as null.
		if(prop.getProperty("keywords") != null && !"".equals(prop.getProperty("keywords")))
		{
			keywords = prop.getProperty("keywords");
		}
		solForm.setKeywords(keywords);

		//To check whether it is public or not

		String isPublic =  prop.getProperty("isPublic"); 

		if(isPublic != null && !"".equals(isPublic))
		{
			// Either the localized upper-case yes or plain "yes", in any case, marks the solution
			// public; any other non-empty text leaves the form's value unchanged.
			if(bnd.getString("sdp.common.yes.uppercase").equalsIgnoreCase(isPublic) || "yes".equalsIgnoreCase(isPublic))
			{
				solForm.setIsPublic(Boolean.TRUE);
			}
		}
		else
		{
			isPublic = defaultProp.getProperty("isPublicDefaultValue");
			// With an empty cell, the default value "1" marks the solution public.
			if(isPublic != null && "1".equals(isPublic))
				solForm.setIsPublic(Boolean.TRUE);
		}
	}

	/**
	 * Create blank xls for failed records and add headers to it
	 * @param headers
	 * @throws Exception
	 */
	private void createXLSForFailedRecords(ArrayList headers) throws Exception 
	{
		// Each import overwrites this per-user file with a new sheet that holds only the header
		// row.
		File failedRecords = new File(new StringBuffer(xlsFileBaseLocation).append("failedSolutionList" + HdServiceDeskUtil.getInstance().getUserId() + ".xls").toString());

		/* Create a Workbook from the file passed */
		WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
		/* Create a sheet on this workbook with name and index */
		workbook.createSheet("Failed List", 0);
		WritableSheet excelSheet = workbook.getSheet(0);

		for (int i = 0; i < headers.size(); i++)
		{
			Label label = new Label(i, 0, headers.get(i).toString());

			/* Add the created Label to the sheet */
			excelSheet.addCell(label);
		}
		/* now commit changes to the output file. */
		workbook.write();
		workbook.close();
	}

	/**
	 * Returns 1 for sheet 0, whose first row is the header row, and 0 for any later sheet.
	 */
	private int iterateFromRow(int sheetNo) 
	{
		/**
		 * If first sheet then start from second row excluding header
		 */
		return (sheetNo > 0) ? 0 : 1 ;
	}


}
