/*
 * Runs the upload step of a CSV import as a Struts action. A user without the CSIConfig role is
 * sent to AuthError, and the getinputfile step only shows the input page. For any other step, the
 * first uploaded file is copied into a per-user folder under Attachments. The file is then
 * reopened and its stream is passed to CSVCategoryUtil.getHeadersFromCSV. The file name, folder
 * path and returned headers go to the MapFields view as request attributes. Each failure puts an
 * "operation_failed" message on the request and returns to GetInputFile.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.setup.form.ImportCSIForm;
import com.calvodex.servicedesk.setup.util.CSVCategoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportCSIAction extends Action {

	private static Logger logger = Logger.getLogger(ImportCSIAction.class.getName());
    private static final int BUF_LEN = 1024;

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	if (!request.isUserInRole("CSIConfig")) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.FINE, "Inside ImportCSIAction");
        ImportCSIForm iuf = (ImportCSIForm) form;

        String step = iuf.getStep();
        // The match ignores case, so "GetInputFile" also selects this branch.
        if (step.equalsIgnoreCase("getinputfile")) {
            return mapping.findForward("GetInputFile");
        }

        String fileName="";
        String filePath="";

        if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
        	// Only the first item in the uploaded list is used; any other files are ignored.
        	ArrayList<UploadedFileItem> fileList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
        	UploadedFileItem uploadedFileItem = fileList.get(0);
            if(uploadedFileItem.getException()!= null) {
            	// AttachmentUtil turns the upload's error code into the message shown on the input
            	// page.
            	String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
              	request.setAttribute("operation_failed", str);
              	return mapping.findForward("GetInputFile");
            }
        	fileName = uploadedFileItem.getFileName();
            
        	// The path has the form ./Attachments/<userID>/csv/ with the platform separator, for
        	// example "./Attachments/5/csv/" on Unix for user 5; mkdirs creates any missing
        	// folders and does nothing if they already exist.
        	filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append(request.getSession().getAttribute("userID").toString()).append(File.separator).append("csv").append(File.separator).toString();
            (new File(filePath)).mkdirs();

            // The name returned here, not the uploaded one, is used for the copy and is the one
            // sent to later steps.
            fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
            
            try {
                FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
            }catch (Exception e){
                e.printStackTrace();
                // If the copy fails, a localized message is shown and the import does not go on to
                // header parsing.
                request.setAttribute("operation_failed", bnd.getString("sdp.common.file.notmoved"));
                return mapping.findForward("GetInputFile");
            }
        }

        FileInputStream fis1=null;
        Vector headers = null;
        try {
            // The copied file on disk is read, not the temporary upload.
            fis1 = new FileInputStream(new File(filePath,fileName));
            headers = CSVCategoryUtil.getInstance().getHeadersFromCSV(fis1);
        } catch (Exception etn) {
            if(fis1!=null){
                fis1.close();
            }
            String str = "General failure while loading file.  Unable to parse the input file.";
            logger.log(Level.SEVERE, str, etn);
            request.setAttribute("operation_failed", str);
            return mapping.findForward("GetInputFile");
        }finally{
        	if(fis1!=null){
        		fis1.close();
        	}
        }

        // MapFields gets the file's location and its headers from these three attributes.
        request.setAttribute("fileName",fileName);
        request.setAttribute("filePath",filePath);
        request.setAttribute("headers",headers);
        return mapping.findForward("MapFields");
  
    }


}
