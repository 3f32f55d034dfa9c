/*
 * Streams a stored attachment file to the browser as a download after checking that the caller may
 * view it. doGet first decides view permission from the module parameter, the change-attachment
 * table and the user's role, and redirects to an error page when permission is denied. It then
 * loads the attachment row matching both ID and KEY, builds a file path on disk, and copies the
 * file to the response with no-cache and download headers. getFileName builds the
 * Content-Disposition value in a form chosen by the User-Agent header.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HdFileDownloadServlet extends HttpServlet 
{
	private static Logger logger = Logger.getLogger(HdFileDownloadServlet.class.getName());
	
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        try {
            String module = request.getParameter("module");
            String id = request.getParameter("ID");
            request.getParameter("delete");
            String nonLoginKey = request.getParameter("NonLogin_Key");
            // The session's user ID wins when ServiceDeskUtil has one; the USERID request
            // parameter is used only when it returns null.
            String userID = ServiceDeskUtil.getInstance().getUserId() != null ? ServiceDeskUtil.getInstance().getUserId().toString() : request.getParameter("USERID");
            boolean viewPermission = Boolean.TRUE;
            try {
                // An attachment counts as a change attachment either when module is "change" or
                // when its ID has a row in ChangeFileAttachment, and then
                // isChangeAttachmentViewable must approve it. A null or non-numeric ID makes new
                // Long throw, which the catch below turns into a denial.
                if (("change".equalsIgnoreCase(module) || ResourcesUtil.getInstance().get("ChangeFileAttachment", new Criteria(new Column("ChangeFileAttachment", "ATTACHMENTID"), new Long(id), QueryConstants.EQUAL)).containsTable("ChangeFileAttachment")) && (!AccessTheChange.getInstance().isChangeAttachmentViewable(userID, nonLoginKey, id))) {
                    viewPermission = Boolean.FALSE;
                }
                // The Change_Admin module is limited to users holding the SDAdmin role.
                if ("Change_Admin".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    viewPermission = Boolean.FALSE;
                }
            } catch (Exception e) {
                viewPermission = Boolean.FALSE;
            }
            if (!viewPermission) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }

            // The row must match both ID and KEY, so an attachment ID alone does not find the row.
            Criteria crit = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), new Long(request.getParameter("ID")), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("SDeskAttachment", "ATTACHMENTKEY"), request.getParameter("KEY"), QueryConstants.EQUAL));
            DataObject daob = ResourcesUtil.getInstance().get("SDeskAttachment", crit);
            int BUF_LEN = 4096;
            byte buffer[] = new byte[BUF_LEN];
            int bytesRead = 0;
            String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
            logger.log(Level.FINE, "get from cache "+attachmentPathHome);
            String filePathPart = (String) daob.getFirstValue("SDeskAttachment", "ATTACHMENTPATH");
            // The regex "\\.." matches a dot plus any one character. Its first match, for example
            // ".." in "../Attachments/12/a.tmp", is replaced with the configured attachment home.
            // quoteReplacement stops "\" or "$" in that path from being read as replacement
            // syntax.
            String filePath = filePathPart.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
            File checkIfPresent = new File(filePath);
            // fall back to the server directory when the attachment is not under the configured path
            if(!checkIfPresent.exists()){
            	filePath = filePathPart.replaceFirst("\\..", Matcher.quoteReplacement(System.getProperty("server.dir")));
            	logger.log(Level.FINE, " Attachments have been got from default path.");
            }
            String fileName = (String) daob.getFirstValue("SDeskAttachment", "ATTACHMENTNAME");
            boolean deleteOperation = false;
            response.setCharacterEncoding("UTF-8");
            // Keeps the directory of the stored path but swaps in the recorded attachment name.
            // For example, "/data/12/x.tmp" with name "report.pdf" becomes "/data/12/report.pdf".
            filePath = filePath.substring(0, filePath.lastIndexOf(File.separator))+File.separator + fileName;
            logger.log(Level.INFO, "FilePath : " + (new File(filePath)).isFile());
            if (!deleteOperation) {
                File file = new File(filePath);
                if (file.exists()) {
                    String fileExtn = "";
                    int lastIndex = fileName.lastIndexOf(".");
                    if (lastIndex != -1) {
                        fileExtn = fileName.substring(lastIndex + 1, fileName.length());
                    }
                    int fileLength = (int) file.length();
                    bis = new BufferedInputStream(new FileInputStream(file), BUF_LEN);
                    response.setDateHeader("Expires", 0);
                    response.setHeader("Pragma", "noCache");
                    if (request.getProtocol().equals("HTTP/1.1")) {
                        response.setHeader("Cache-Control", "no-cache");
                    }
                    
                    String agent = request.getHeader("USER-AGENT");
                    String encodedFileName = getFileName(fileName, agent);
                    response.setHeader("Content-Disposition", encodedFileName + ";");
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");
                    response.setContentType("application/x-download");
                    response.setContentLength(fileLength);
                    outs = response.getOutputStream();
                    // Copies the file in chunks of up to 4096 bytes. The final read may return
                    // fewer bytes, which is why only bytesRead bytes are written.
                    while ((bytesRead = bis.read(buffer, 0, BUF_LEN)) != -1) {
                        outs.write(buffer, 0, bytesRead);
                    }
                } else {
                    // A missing file goes to the not-found page instead of an error status.
                    getServletConfig().getServletContext().getRequestDispatcher("/jsp/FileNotFound.jsp").forward(request, response);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            // Once bytes have been streamed the response is committed and its status can no longer
            // change, so sendError is attempted only before that point.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            try {
                if (outs != null) {
                    outs.flush();
                    outs.close();
                }
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
    }

    /**
     * Returns a full Content-Disposition value. A null agent or Firefox gets filename*="…", MSIE
     * gets filename="…", and any other agent gets filename*=UTF-8''… For example, "my file.pdf" is
     * encoded to "my+file.pdf", turned back into "my file.pdf", and then sent as "my%20file.pdf"
     * to the last group. A literal "+" in a name is encoded as "%2B", so it does not become a
     * space.
     */
    private String getFileName(String filename, String useragent) {
        String encodedFileName = filename;
        try {
            encodedFileName = URLEncoder.encode(filename, "UTF-8");
            encodedFileName = encodedFileName.replace("+", " ");
            String IEEncodedFileName = encodedFileName.replace(" ", " ");
            if (useragent != null && useragent.indexOf("Firefox") == -1) {
                if (useragent != null && useragent.indexOf("MSIE") != -1) {
                    return "attachment;filename=\"" + IEEncodedFileName + "\"";
                } else {
                    return "attachment;filename*=UTF-8''" + encodedFileName.replace(" ", "%20");
                }
            } else {
                return "attachment;filename*=\"" + encodedFileName + "\"";
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while forming Content-Disposition header name ", e);
        }
        // Reached only when encoding throws; encodedFileName then holds whatever value it had when
        // the exception occurred, possibly the raw file name.
        return "attachment;filename*=\"" + encodedFileName + "\"";
        
    }
}
