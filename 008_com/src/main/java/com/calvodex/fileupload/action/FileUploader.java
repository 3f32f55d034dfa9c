/*
 * Routes each request by its "task" (or "taskname") and "module" parameters to one of four paths:
 * storing an uploaded attachment and answering with JSON, streaming a stored attachment for
 * download or inline PDF preview, deleting an attachment and recording history, or including the
 * upload JSP. Permission comes from a module-to-role map filled in init and checked against the
 * current user. For "WOResolution", a bridge object loaded by reflection adds a per-record access
 * check and refreshes the resolution's attachment records. Uploads take the file name from
 * RequestParser, copy into a per-user staging folder, check size, then add a database record;
 * download and delete find the attachment by its key in SDeskAttachment. Failures go back as text,
 * mostly JSON with a "failure" key.
 */
package com.calvodex.fileupload.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class FileUploader extends HttpServlet {
    /**
     * Relative to the process working directory; init creates it.
     */
    private static File uploadDirectory = new File("fileAttachments");
    /**
     * Staging directory handed to MultipartUploadParser for multipart uploads.
     */
    private static File tempDirectory = new File("uploadsTemp");

    private static String contentType = "text/plain";

    private static String contentLength = "Content-Length";

    /**
     * Set at the start of every request, so failure JSON is also sent with this status unless a
     * redirect or forward changes it.
     */
    private static int responseCode = 200;

    /**
     * Static and overwritten on every upload from the configured limit, so this initial value only
     * matters until the first upload, and the limit is shared by all requests.
     */
    private static Long maxSize = 10485760L;   //10MB
    /**
     * Text put into the too-large failure message; it is not derived from maxSize.
     */
    private static String maxMbSize = "10";

    /**
     * Module name to the role a user must hold; a module missing from this map never gets
     * permission.
     */
    private Map moduleRoles = new LinkedHashMap();

    final Logger log = (Logger) Logger.getLogger(FileUploader.class.getName());

    /**
     * Must run before service, since hasPermission reads moduleRoles.
     */
    public void init() throws ServletException {
        uploadDirectory.mkdirs();
        moduleRoles.put("software", "ViewInventoryWS");
        moduleRoles.put("PurchaseRequest", "ViewPR");
        moduleRoles.put("WOResolution","ModifyResolution");      
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {                    
        RequestParser requestParser = null;
        try {
            SDResourceBundle bnd = new SDResourceBundle(req);
            res.setContentType(contentType);
            res.setStatus(responseCode);
            String operation = req.getParameter("task");
            if (operation == null) {
                operation = req.getParameter("taskname");
            }
            String module = req.getParameter("module");
            String uniqueId = req.getParameter("uniqueId");          
                
            // Computed once and reused by the upload, delete and include branches.
            boolean hasPermission = this.hasPermission(module);
            // For WOResolution the per-record check needs a numeric uniqueId; a missing or
            // non-numeric value throws, and the outer catch writes the exception message as the
            // response.
            if("WOResolution".equals(module)){
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                boolean canAccess = sdpBridge.checkUserAccessPersmission(new Long(uniqueId));
                hasPermission &= canAccess;              
            }            
            // Upload runs either for a permitted "uploadFile" task or when no task is given and
            // the module is WOResolution.
            if ((hasPermission && operation != null && operation.equals("uploadFile")) || (operation == null && "WOResolution".equals(module))) {
                String method = req.getMethod();
                if ("POST".equals(method)) {
                    // With the MULTIPART_FORM_REQUEST attribute the file item is parsed into
                    // tempDirectory; without it only the file name parameter is read and the
                    // helper copies nothing.
                    if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                        requestParser = RequestParser.getInstance(req, new MultipartUploadParser(req, tempDirectory, getServletContext()));
                        // getName keeps only the last path segment, so "a/b/report.pdf" becomes
                        // "report.pdf".
                        String fileName = new File(requestParser.getFilename()).getName();
                        String outJSON = this.doWriteTempFileForPostRequest(req, requestParser.getUploadedFileItem(), module, fileName, Long.valueOf(uniqueId));
                        writeResponse(res.getWriter(), outJSON);
                    } else {
                        requestParser = RequestParser.getInstance(req, null);
                        String fileName = new File(requestParser.getFilename()).getName();
                        String outJSON = this.doWriteTempFileForPostRequest(req, null, module, fileName, Long.valueOf(uniqueId));
                        writeResponse(res.getWriter(), outJSON);
                    }
                    // Runs after the JSON is written; the false flag marks an add, while the
                    // delete path passes true.
                    if ("WOResolution".equals(module)) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();                       
                        sdpBridge.updateWOResolutionAttachments(Long.valueOf(uniqueId), false);
                    }
                    return;
                } else {
                    // Thrown text is already JSON, so the outer catch sends it unchanged as the
                    // body.
                    throw new Exception("{\"failure\":\"" + bnd.getString("sdp.common.addattach.errormessage") + "\"}");
                }
            } else if ("fileDownloader".equals(operation)) {
                Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
                log.log(Level.INFO, "LoggedInUserId:---> " + loggedInUserId + " && AttachmentAccessUserId:---> " + req.getParameter("id"));
                // An anonymous user fetching a PurchaseOrder or PurchaseRequest attachment while
                // login is required is sent to the approval login, with the full request URL kept
                // in the session so it can return here.
                if ((("PurchaseOrder".equals(module)) || (("PurchaseRequest".equals(module)))) && (loggedInUserId == null) && (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) )  {
                    String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
                    req.getSession().setAttribute("redirectUrl", urlToRedirect);
                    res.sendRedirect("/servlet/ApprovalAuthServlet");
                    return;
                }
                if ("PurchaseOrder".equals(module)) {
                    if (ServiceDeskUtil.getInstance().getUserId() != null) {
                        // Denied unless the user holds ViewPurchaseOrder, or the "id" parameter
                        // equals the logged-in user and appears among the approvers of the order
                        // given by "poId"; the == compares values because the parsed long forces
                        // unboxing.
                        if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", loggedInUserId))
                                  && !((loggedInUserId == Long.parseLong(req.getParameter("id"))) && (AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseOrder(Long.parseLong(req.getParameter("poId")))).contains(Long.parseLong(req.getParameter("id"))))) {
                            RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
                            rd.forward(req, res);
                            return;
                        }
                    } else {
                        // Without a logged-in user the role check is skipped and the download
                        // proceeds.
                        log.log(Level.INFO, "Non Login url invoked for PurchaseOrder attachment download.");
                    }
                }
                if ("PurchaseRequest".equals(module)) {
                    if (ServiceDeskUtil.getInstance().getUserId() != null) {
                        // Same rule as PurchaseOrder, using ViewPR and the approvers of the
                        // request given by "requestId".
                        if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", loggedInUserId))
                                  && !((loggedInUserId == Long.parseLong(req.getParameter("id"))) && (AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseRequest(Long.parseLong(req.getParameter("requestId")))).contains(Long.parseLong(req.getParameter("id"))))) {
                            RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
                            rd.forward(req, res);
                            return;
                        }
                    } else {
                        log.log(Level.INFO, "Non Login url invoked for PurchaseRequest attachment download.");
                    }
                }
                // getFilePath returns null for an unknown key, and new File(null) then throws,
                // which the outer catch reports.
                String filePath = getFilePath(req.getParameter("attachKey"));
                File file = new File(filePath);
                boolean isSecureFileExist=false;
                // Checking whether the file is coming from secure repository. 
                // If it is a secure file, unzip our file from repository in same path for downloading the file. and will delete this later
                if( AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)) {
                    Long authenticationID = this.getFileAuthenticationID(req.getParameter("attachKey"));
                    isSecureFileExist= AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath, authenticationID);	// Methods unzips the zip file.
                }
                

                String fileName = file.getName();
                // Text after the last dot; with no dot lastIndexOf gives -1, so the whole name is
                // taken. "report.PDF" yields "PDF".
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                req.getContentType();
                // Inline preview only for PDFs requested with mode=view.
                boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals(req.getParameter("mode")) : false;
                int c = 0;
                int BUF_LEN = 4096;
                byte[] bufr = new byte[BUF_LEN];
                // Cast to int for Content-Length.
                int fileLength = (int) file.length();
                BufferedInputStream bis = null;
                ServletOutputStream outs = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(file), BUF_LEN);
                    res.setDateHeader("Expires", 0);
                    res.setHeader("Pragma", "noCache");
                    if (req.getProtocol().equals("HTTP/1.1")) {
                        res.setHeader("Cache-Control", "no-cache");
                    }
                    // Encoding turns spaces into "+", which are turned back: "my file.pdf" becomes
                    // "my+file.pdf" then "my file.pdf".
                    fileName = URLEncoder.encode(fileName, "UTF-8");
                    fileName = fileName.replace("+", " ");

                    res.setHeader("Pragma", "public");
                    res.setHeader("Cache-Control", "max-age=0");
                    // No "attachment" token, so the browser may show the PDF inline.
                    if ("pdf".equalsIgnoreCase(extension) && isPreview) {
                        res.setContentType("application/pdf");
                        res.setHeader("Content-Disposition", "filename=\"" + fileName + "\";");
                    } else {
                        res.setContentType("application/x-download");
                        res.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\";");
                    }
                    res.setContentLength(fileLength);

                    outs = res.getOutputStream();                    
                    // Copies in 4096-byte chunks until read returns -1.
                    while ((c = bis.read(bufr, 0, BUF_LEN)) != -1) {                        
                        outs.write(bufr, 0, c);
                    }        
                } catch (Exception exp) {
                    exp.printStackTrace();
                    return;
                } finally {
                    if (outs != null) {
                        outs.flush();
                        outs.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if(isSecureFileExist){	// deletes the unzipped file in the same path.
						AttachmentUtil.getInstance().deleteAttachmentFile(file);         			
                    }
                }
                return;
            } else if ("fileDelete".equals(operation) && hasPermission) {
                res.setContentType("text/xml");
                res.setCharacterEncoding("UTF-8");
                PrintWriter out = res.getWriter();
                try {
                    DataObject dObj = null;
                    Long attachId = null;
                    String fileName = null;
                    if("WOResolution".equals(module)) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        String attachKey = req.getParameter("attachKey");
                        // With no attachKey dObj stays null and the isEmpty call below throws, so
                        // the exception message is printed.
                        if(attachKey != null) {
                            dObj = sdpBridge.getWOResolutionAttachments(null,false,req.getParameter("attachKey"));    
                        }
                        if(!dObj.isEmpty()) {
                            // deleteAttachments returns the removed file's name, which feeds the
                            // history entries.
                            attachId = (Long) dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTID");
                            Long woID = (Long) dObj.getFirstRow ("WoResolutionAttachment").get ("WORKORDERID");                           
                            fileName = AttachmentUtil.getInstance().deleteAttachments(attachId);       
                            // History and the resolution refresh run only when the work order id
                            // is known and a name came back.
                            if(woID != null && !fileName.isEmpty()) { 
                                sdpBridge.updateResolutionAttachmentDeleteHistory(woID,fileName);
                                sdpBridge.updateWOResolutionAttachments(woID,true);
                            }
                        }
                    }else {
                        // Other modules look up the row through QueryGenerator; updatePRHistory
                        // writes nothing unless the result holds an "attachments" table.
                        dObj = this.getAttachmentDO(req.getParameter("attachKey"));
                        attachId = (Long) dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTID");
                        fileName = AttachmentUtil.getInstance().deleteAttachments(attachId);
                        this.updatePRHistory(dObj,fileName);
                    }                  
                    out.print("success");
                } catch (Exception exp) {
                    exp.printStackTrace();
                    out.print(exp.getMessage());
                }
                out.close();
                return;
            } else if (((hasPermission && "WOResolution".equals(module)) || operation.equals("upload")) || ("PurchaseRequest".equals(module) && "viewPR".equals(operation))) {
                if("WOResolution".equals(module)) {
                    req.setAttribute("moduleUrl",req.getAttribute("javax.servlet.include.servlet_path"));
                }else {                    
                    // Appending task=uploadFile makes the included form post back into the upload
                    // branch.
                    req.setAttribute("moduleUrl",req.getAttribute("javax.servlet.include.servlet_path")+"?task=uploadFile");
                }                               
                RequestDispatcher rd = req.getRequestDispatcher("/attach/attach.jsp");
                rd.include(req, res);
                return;
            }
            // Reached when no branch matched, for example a download or delete without the needed
            // role.
            writeResponse(res.getWriter(), "{\"failure\":\"" + (new SDResourceBundle(req)).getString("sdp.api.errormessage.access.denied") + "\"}");
        } catch (Exception e) {
            // The message is written raw, so it is JSON only for exceptions built that way.
            log.log(Level.SEVERE, "Problem handling upload request", e);
            writeResponse(res.getWriter(), e.getMessage());
        }
    }

    /**
     * A null or unmapped module yields no role and so false.
     */
    private boolean hasPermission(String module) throws Exception {
        String role = (String) moduleRoles.get(module);
        if (role != null) {
            return ServiceDeskUtil.getInstance().isUserContainsRole(role);
        }
        return false;
    }

    /**
     * Builds the attachment JSON for one upload: finds a free name, copies the file into the
     * staging folder, enforces size limits, adds the database record, and returns either
     * {"attachdetails":[...]} or a {"failure":...} object.
     */
    private String doWriteTempFileForPostRequest(HttpServletRequest req, UploadedFileItem uploadedFileItem, String module, String fileName, Long uniqueId) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(req);
        StringBuffer buffer = new StringBuffer();
        buffer.append("{\"attachdetails\":[");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String fs = System.getProperty("file.separator");
        // Staging folder Attachments/<module>/<userId>, relative to the working directory; the
        // size check below reads the file from here.
        String filePath = "Attachments" + fs + module + fs + userId;
        File mkdir = new File(filePath);
        mkdir.mkdirs();
        Date dt = new Date(new Date().getTime());
        // Three-letter month and four-digit year, used as one folder level of the final path.
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
        String date = sd.format(dt);
        fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(fileName, module, String.valueOf(userId), String.valueOf(uniqueId));

        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        // Final folder is attachment root/fileAttachments/<portal
        // path><module>/<month-year>/<uniqueId>; the portal path is joined to the module with no
        // separator added.
        String fileAttachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath() + fs + "fileAttachments" + fs + portalBasedPath + module + fs + date + fs + uniqueId;
        File uploadFile = new File(fileAttachmentPath + fs + fileName);
        int attIndex = fileName.lastIndexOf(".");
        String name = fileName;
        String ext = "";
        String fileName1 = fileName;
        int incrementfileNameCount = 1;
        // Splits at the last dot, so "report.tar.gz" gives name "report.tar" and extension ".gz".
        if (attIndex != -1) {
            name = fileName.substring(0, attIndex);
            ext = fileName.substring(attIndex);
        }
        // If "a.txt" exists, "a(1).txt" is tried, then "a(2).txt", until a free name is found; the
        // chosen name is also used for the staging copy.
        while (uploadFile.exists()) {
            fileName1 = name + "(" + incrementfileNameCount + ")" + ext;
            incrementfileNameCount++;
            uploadFile = new File(fileAttachmentPath + fs + fileName1);
        }
        fileName = fileName1;
        if (uploadedFileItem != null) {
            // A parser error is turned into a message from its error code, and nothing is copied.
            if (uploadedFileItem.getException() != null) {
                return "{\"failure\":\"" + AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode()) + "\"}";
            }
            try {
                FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"failure\":\"" + bnd.getString("sdp.common.file.notmoved") + "\"}";
            }
        }
        // A missing staging file has length 0 and is rejected by the minimum-size branch.
        Long fileSize = new File(filePath, fileName).length();

        // The configured value is treated as megabytes: 5 becomes 5 × 1024 × 1024 = 5242880 bytes.
        maxSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize());
        if (maxSize == null) {
            maxSize = 10485760L;
        } else {
            maxSize = maxSize * 1024 * 1024;
        }
        // Too-large files are removed through a path prefixed with ./bin before the failure is
        // returned; the same message is returned if that removal throws.
        if (fileSize > maxSize) {
            try {
                List temp = new ArrayList();
                temp.add("." + fs + "bin" + fs + filePath + fs + fileName);
                AttachmentUtil.getInstance().deleteAttachments(temp);
                return "{\"failure\":\"" + bnd.getString("sdp.common.maxattach.message", new Object[]{maxMbSize}) + "\"}";
            } catch (Exception e) {
                e.printStackTrace();
                return "{\"failure\":\"" + bnd.getString("sdp.common.maxattach.message", new Object[]{maxMbSize}) + "\"}";
            }
        }
        else if(fileSize < 1) {
            // Zero-byte files are removed the same way and reported with the minimum-size message.
            try {
                List temp = new ArrayList();
                temp.add("." + fs + "bin" + fs + filePath + fs + fileName);
                AttachmentUtil.getInstance().deleteAttachments(temp);                
                return "{\"failure\":\"" + bnd.getString("sdp.common.minattach.message") + "\"}";
            }catch (Exception e) {
                e.printStackTrace();
                return "{\"failure\":\"" + bnd.getString("sdp.common.minattach.message") + "\"}";
            }
        }
        // The size is passed as a string of the staging file's byte length.
        DataObject addedObj = AttachmentUtil.getInstance().addAttachments(fileName,
                  (new File(filePath, fileName).length()) + "", module, userId, uniqueId, new Date().getTime());
       
        if (addedObj.containsTable("SDeskAttachment")) {
            Row attachRow = addedObj.getFirstRow("SDeskAttachment");
            // Integer division: 3500000 bytes gives 3417 KB, which is at least 1024, so it becomes
            // 3 MB.
            Long attachmentSize = (Long) attachRow.get("ATTACHMENTSIZE") / 1024;
            String unit = "KB";
            if(attachmentSize >= 1024) {
                attachmentSize = attachmentSize/1024;
                unit = "MB";
            }
            // Same encoding as the download path, with "+" turned back into spaces.
            fileName = URLEncoder.encode(fileName, "UTF-8");
            fileName = fileName.replace("+", " ");
            // Holds one entry, or none if no SDeskAttachment row came back.
            buffer.append("{\"file\": \"" + fileName + "\",");
            buffer.append("\"size\": \"(" + attachmentSize + " " + unit + ")\",");
            buffer.append("\"fileid\": \"" + attachRow.get("ATTACHMENTKEY") + "\"}");
        }

        buffer.append("]}");
        return buffer.toString();
    }

    private void writeResponse(PrintWriter writer, String responseJSON) {
        writer.print(responseJSON);
    }

    private String getFilePath(String attachKey) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("SDeskAttachment", cri);
        if (dObj.containsTable("SDeskAttachment")) {
            // The regex matches a literal dot plus any one character, so a stored
            // "../fileAttachments/a.txt" has its leading ".." replaced by the attachment root;
            // quoteReplacement keeps any backslash or $ in that root literal.
            return ((String) dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath()));
        }
        return null;
    }

    /**
     * Reads only the id and request id columns of the row with the given key, for the
     * non-WOResolution delete.
     */
    private DataObject getAttachmentDO(String attachKey) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "SDeskAttachment");
        queryObj.addFields(new String[]{"attachment_id", "attachment_request_id"});
        queryObj.addCriteria(new Compare("attachment_key", attachKey, 0));
        return new DOManager().getDataObject(queryObj);
    }

    /**
     * Writes a removal history row and a diff row naming the file for the request that owned the
     * attachment.
     */
    private void updatePRHistory(DataObject dObj, String fileName) throws Exception {
        if ((dObj.containsTable("attachments"))) {
            DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
            Long modId = (Long) dObj.getFirstRow("attachments").get("REQUESTID");
            Row historyRow = new Row("PRHistory");
            historyRow.set("REQUESTID", modId);
            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
            historyRow.set("OPERATIONTIME", Long.valueOf(new Date().getTime()));
            historyRow.set("COMMENTS", "PR Attachment Removed");
            attDO.addRow(historyRow);
            Row historyDiffRow = new Row("PRHistoryDiff");
            // Links the diff row by whatever HISTORYID the history row holds before either row is
            // added.
            historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME","ATTACHMENTNAME");             
            historyDiffRow.set("CURRENT_VALUE",fileName);
            historyDiffRow.set("OPERATION","R");
            attDO.addRow(historyDiffRow);
            attDO = ResourcesUtil.getInstance().add(attDO);
        }
    }
    
    /**
     * Returns null when no row has the key; the unzip step then receives that null.
     */
    private Long getFileAuthenticationID(String attachKey) throws Exception {
    	DataObject dObj = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTKEY"), attachKey, 0));
    	if(dObj.containsTable("SDeskAttachment")) {
    		return dObj.getFirstRow("SDeskAttachment").getLong("AUTHENTICATIONID");
    	}
    	return null;
    }
}
