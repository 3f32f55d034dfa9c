/*
 * Copies a generated job-sheet PDF into the current user's Notifications attachment folder under
 * the server root. It names the copy with the first free name in the sequence JobSheet.pdf,
 * JobSheet(0).pdf, JobSheet(1).pdf, and so on. It then prints a JSON array to the response holding
 * the chosen file name, the source file's byte length and the full destination path.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.servlet.HdClientUtilServlet;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class MSPPDFGen extends HdClientUtilServlet {

	private final Logger logger = Logger.getLogger(MSPPDFGen.class.getName());
	private static MSPPDFGen pdfGen = null;
	public static MSPPDFGen getInstance() throws Exception {
		if(pdfGen==null){
			pdfGen = new MSPPDFGen();
		}
		return pdfGen;
	}

	protected void copyThePdf(File outputFile,
			HttpServletResponse response) throws Exception{
		PrintWriter out = response.getWriter();
		String jobsheetFileLocation = SDDataManager.getInstance().getRootDir() + "bin"+File.separator+"Attachments"+File.separator+"Notifications"+File.separator+ServiceDeskUtil.getInstance().getUserId().toString(); 
		// The folder is keyed by the current user id and is created when missing, so the existence
		// checks below look only inside that user's folder.
		new File(jobsheetFileLocation).mkdirs();
		FileGenerator fGen = new FileGenerator();
		String fileName = "JobSheet.pdf";
		try{
			String filePath = jobsheetFileLocation + File.separator +fileName;
			File uploadedFile = new File(filePath);
			int j = 0;
			// The loop tries JobSheet(0).pdf first, then JobSheet(1).pdf and so on, until a name
			// is free, so an existing copy is never overwritten.
			while(uploadedFile.exists()) {
				fileName = "JobSheet(" + j + ").pdf";
				j++;
				filePath = jobsheetFileLocation + File.separator +fileName;
				uploadedFile = new File(filePath);
			}
			jobsheetFileLocation = filePath;
			fGen.copyFile(outputFile.toString(),jobsheetFileLocation);
		}
		catch(Exception e){
			// A failed copy is logged and nothing is written, so no file is named in the response.
			logger.log(Level.SEVERE,"Exception while copying files",e);
			e.printStackTrace();
			return;
		}
		JSONArray list = new JSONArray();
		list.put(fileName); 
		// The length is that of the source file, not the copy.
		list.put(outputFile.length());
		list.put(jobsheetFileLocation);
		out.print(list);
	}
}
