/*
 * Struts form bean that holds one spreadsheet import of solutions as it moves between request
 * steps: the uploaded file, the chosen sheet, the sheet's headers and contents, import properties
 * and record counters. It does no work itself; callers fill fields through setters and read them
 * back later.
 */
package com.adventnet.servicedesk.kbase.form;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import jxl.Sheet;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class ImportXLSSolutionForm extends ActionForm{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to the first sheet when no sheet is chosen.
	 */
	private int sheetNo=0;
	private String xlsFileName;
	public int getSheetNo() {
		return sheetNo;
	}
	public void setSheetNo(int sheetNo) {
		this.sheetNo = sheetNo;
	}
	public String getXlsFileName() {
		return xlsFileName;
	}
	public void setXlsFileName(String xlsFileName) {
		this.xlsFileName = xlsFileName;
	}
	/**
	 * Resolves to "..", the platform separator, "importxls" and a trailing separator, so the
	 * location is relative to the process working directory and ready to have a file name
	 * appended.
	 */
	private String fileBaseLocation = (new StringBuffer("..").append(File.separator).append("importxls").append(File.separator)).toString();
	private FormFile  theFile;
	
	public String getXlsFileBaseLocation() {
		return fileBaseLocation;
	}
	
	public FormFile getTheFile() {
		return theFile;
	}
	
	public void setTheFile(FormFile theFile) {
		this.theFile = theFile;
	}
	
	//total details of xls file 
	
	private int sheetCount=0;
	private HashMap rowCount;
    private StringBuffer rowCountMap;
	private Properties importProp;
	
	public int getSheetCount() {
		return sheetCount;
	}
	
	public void setSheetCount(int sheetCount) {
		this.sheetCount = sheetCount;
	}
	
	public HashMap getRowCount() {
		return rowCount;
	}
	public void setRowCount(HashMap rowCount) {
		this.rowCount = rowCount;
	}
	
	public StringBuffer getRowCountMap() {
		return rowCountMap;
	}
	public void setRowCountMap(StringBuffer rowCountMap) {
		this.rowCountMap = rowCountMap;
	}
	
	public Properties getImportProp() {
		return importProp;
	}
	
	public void setImportProp(Properties importProp) {
		this.importProp = importProp;
	}
	
	/**
	 * Kept as a LinkedHashMap so headers iterate in insertion order.
	 */
	private LinkedHashMap xlsHeaders = null;
	
	public void setXlsHeaders(LinkedHashMap xlsHeaders) {
		this.xlsHeaders = xlsHeaders;
	}
	
	public LinkedHashMap getXlsHeaders() {
		return this.xlsHeaders;
	}
	private Sheet xlsSheet = null;
	private StringBuffer missedSolutionFieldValues;
	
	public void setXlsSheet(Sheet xlsSheet) {
		this.xlsSheet = xlsSheet;
	}
	
	public Sheet getXlsSheet() {
		return this.xlsSheet ;
	}
	
	public StringBuffer getMissedSolutionFieldValues() {
		return missedSolutionFieldValues;
	}
	
	public void setMissedSolutionFieldValues(
			StringBuffer missedSolutionFieldValues) {
		this.missedSolutionFieldValues = missedSolutionFieldValues;
	}
	
	/**
	 * The record counters start at zero and change only through their setters.
	 */
	private int totalRecords=0;
	
	public int getTotalRecords() {
		return totalRecords;
	}
	
	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}
	
	private int failedRecords=0;
	
	public int getFailedRecords() {
		return this.failedRecords;
	}
	
	public void setFailedRecords(int failedRecords) {
		this.failedRecords = failedRecords;
	}
	
	// number of successfully inserted records
	private int successRecords=0;
	
	public int getSuccessRecords() {
		return this.successRecords;
	}
	
	public void setSuccessRecords(int successRecords) {
		this.successRecords = successRecords;
	}
}
