/*
 * Serves stored attachments for download over HTTP. Only the task "fileDownloader" with a
 * non-empty module reaches the file. For the PurchaseOrder and PurchaseRequest modules, service
 * first checks login, roles, approver lists, site access and that the attachment key belongs to
 * the record, forwarding to AuthError.jsp when a check fails. The key then gives a path from
 * SDeskAttachment, a password-protected zip may be extracted, and the file is streamed as an
 * inline PDF or a download.
 */
package com.calvodex.fileupload.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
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
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileUploader extends HttpServlet {

    /**
     * A relative path, so it resolves against the server's working directory; init creates it when
     * the servlet starts.
     */
    private static File uploadDirectory = new File("fileAttachments");
    private static String contentType = "text/plain";
    /**
     * Static defaults applied at the start of each request, so a response begins as text/plain
     * with status 200 until a branch changes it.
     */
    private static int responseCode = HttpServletResponse.SC_OK;
    final Logger log = Logger.getLogger(FileUploader.class.getName());

    @Override
    public void init() throws ServletException {
        uploadDirectory.mkdirs();
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            res.setContentType(contentType);
            res.setStatus(responseCode);
            String operation = req.getParameter("task");
            String module = req.getParameter("module");
            if ("fileDownloader".equals(operation))
			{
				if(module != null && !"".equals(module))
				{
				
					Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
					log.log(Level.INFO, "LoggedInUserId:---> "+loggedInUserId + " && AttachmentAccessUserId:---> "+req.getParameter("id"));
					// Boolean.valueOf is true only for the text "true" in any case, so without
					// that setting anonymous PO and PR downloads go on to the approver checks
					// below.
					if(("PurchaseOrder".equals(module) || "PurchaseRequest".equals(module)) && loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction")))
					{
						// The full request URL is kept in the session so the approval login can
						// return the user to this download.
						String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
						req.getSession().setAttribute("redirectUrl", urlToRedirect); 
						res.sendRedirect("/servlet/ApprovalAuthServlet");
						return;
					}
					
					if ("PurchaseOrder".equals(module)) {
						if(ServiceDeskUtil.getInstance().getUserId() != null) {
							// A logged-in user passes with the ViewPurchaseOrder role, or when the
							// id parameter equals their own user id and that id is among the PO's
							// approvers. If the role check fails, a missing or non-numeric id or
							// poId throws NumberFormatException, which the outer catch reports.
							if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", loggedInUserId) || (loggedInUserId == Long.parseLong(req.getParameter("id")) && AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseOrder(Long.parseLong(req.getParameter("poId"))).contains(Long.parseLong(req.getParameter("id")))))){ 
								RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
								rd.forward(req, res);
								return;
								
							}
						}
						else{
							log.log(Level.INFO, "Non Login url invoked for PurchaseOrder attachment download.");
							// Without a login, the id parameter alone must be in the PO's approver
							// list.
							if(!AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseOrder(Long.parseLong(req.getParameter("poId"))).contains(Long.parseLong(req.getParameter("id")))){
								RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
								rd.forward(req, res);
								return;
							}
						}
						DataObject poAttachObj = null;
						poAttachObj = getPOAttachment(Long.parseLong(req.getParameter("poId")), req.getParameter("attachKey"));
						// The query matches both the attachment key and POID, so a key from
						// another purchase order gives no PurchaseOrderAttachment table and the
						// request is refused.
						if(poAttachObj != null && !poAttachObj.containsTable("PurchaseOrderAttachment")) {
							RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
							rd.forward(req, res);
							return;
							
						}
					
					}
					if ("PurchaseRequest".equals(module)) {
						if(ServiceDeskUtil.getInstance().getUserId() != null) {
							// Same rule as for purchase orders, with the ViewPR role and the
							// approvers of requestId.
							if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", loggedInUserId) || (loggedInUserId == Long.parseLong(req.getParameter("id")) && AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseRequest(Long.parseLong(req.getParameter("requestId"))).contains(Long.parseLong(req.getParameter("id")))))){
								RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
								rd.forward(req, res);
								
								return;
								
							}
							// Site access is checked only for logged-in users, after the role
							// check.
							if(!checkUserSiteAccess(Long.parseLong(req.getParameter("requestId")))){
									RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?ErrorMsg=sdp.purchase.request.cannot.add.pr.nopermissions");
									rd.forward(req, res);
									return;
							}
						}
						else{
							log.log(Level.INFO, "Non Login url invoked for PurchaseRequest attachment download.");
							if(!AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseRequest(Long.parseLong(req.getParameter("requestId"))).contains(Long.parseLong(req.getParameter("id")))){
								RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
								rd.forward(req, res);
								return;
								
							}
						}
						DataObject prdObj = null;
						prdObj=getPRAttachmentDO(req.getParameter("attachKey"));
						// The query filters by attachment key alone; a key with no PRAttachment
						// row is refused.
						if(prdObj != null && !prdObj.containsTable("PRAttachment")) {
							RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
							rd.forward(req, res);
							return;
						}
					}
				}
				else
				{	
					// A missing or empty module is refused, while any other non-empty module skips
					// the checks above and goes straight to the file.
					RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
					rd.forward(req, res);
					return;
				}
            
        	}
			else
			{
				// Any task other than fileDownloader, including none, gets a JSON failure message
				// from the request's resource bundle.
				writeResponse(res.getWriter(), "{\"failure\":\"" + new SDResourceBundle(req).getString("sdp.api.errormessage.access.denied") + "\"}");
				return;
	        }
			
            String   filePath = getFilePath(req.getParameter("attachKey"));
            // An unknown attachment key gets 404 before any file is opened.
            if (filePath == null) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            File     file     = new File(filePath);
            boolean isSecureFileExist = false;

            // For a password-protected zip the attachment's AUTHENTICATIONID goes to the
            // extractor; a true result marks the file at filePath for deletion in finally, after
            // it is sent.
            if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)) {
                Long authenticationID = getFileAuthenticationID(req.getParameter("attachKey"));
                isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath, authenticationID);
            }

            String   fileName = file.getName();
            // Text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
            // used. For "Report.PDF" it is "PDF", which still matches "pdf" below.
            String   extension      = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            String   contentType    = req.getContentType();
            // Inline display needs both a PDF extension and mode=view; every other file is sent as
            // an attachment.
            boolean  isPreview      = "pdf".equalsIgnoreCase(extension) ? "view".equals(req.getParameter("mode")) : false;
			int c = 0;
			int BUF_LEN = 4096;
			byte bufr[] = new byte[BUF_LEN];
			// Size in bytes, sent below as Content-Length.
			int fileLength = (int) file.length();
			BufferedInputStream bis = null;
            ServletOutputStream outs = null;
            try
			{
				bis = new BufferedInputStream(new FileInputStream(file), BUF_LEN);
				res.setDateHeader("Expires", 0);
				res.setHeader("Pragma", "noCache");
				if (req.getProtocol().equals("HTTP/1.1"))
				{
					res.setHeader("Cache-Control","no-cache");
				}
                // URL-encoding in UTF-8 turns spaces into '+', which are then put back as spaces;
                // a real '+' was encoded as %2B and survives. "Q1 plan.pdf" stays as it is, while
                // "ä.pdf" becomes "%C3%A4.pdf".
                fileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());
                fileName = fileName.replace("+", " ");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control","max-age=0");
                if("pdf".equalsIgnoreCase(extension) && isPreview){
                    res.setContentType("application/pdf");
                    res.setHeader("Content-Disposition","filename=" + "\"" + fileName + "\";");
                }else{
                    res.setContentType("application/x-download");
                    res.setHeader("Content-Disposition","attachment;filename=" + "\"" + fileName + "\";");
                }
                res.setContentLength(fileLength);
                outs = res.getOutputStream();
				// Copies in 4096-byte chunks; read returns -1 at end of file and the last chunk
				// may be shorter, hence writing only c bytes.
				while ((c = bis.read(bufr, 0, bufr.length)) != -1)
				{
					outs.write(bufr, 0, c);
				}
			}
            catch(Exception exp)
			{
				exp.printStackTrace();
				// Once bytes have been sent the status is fixed, so the 500 goes out only while
				// the response is uncommitted.
				if (!res.isCommitted()) {
					res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
			finally
			{
				// Streams are closed before the extracted file is deleted.
				if(null != outs)
				{
                    outs.flush();
                    outs.close();
				}
                if(bis != null){
                    bis.close();
                }
                if(isSecureFileExist){
                    AttachmentUtil.getInstance().deleteAttachmentFile(file);
                }
			}
        } catch (Exception e) {
            // Catches parse, database and forward errors from the checks above; the exception's
            // message becomes the response body.
            log.log(Level.SEVERE, "Problem handling upload request", e);
            writeResponse(res.getWriter(), e.getMessage());
        }
    }

    private void writeResponse(PrintWriter writer, String responseJSON)
    {
        writer.print(responseJSON);
    }
    private String getFilePath(String attachKey) throws Exception{
        Criteria cri    = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("SDeskAttachment", cri);

        if(dObj.containsTable("SDeskAttachment")){
            // replaceFirst reads "\\.." as a regex for a dot plus any one character and swaps the
            // first such match for the configured attachment root; quoteReplacement keeps any '$'
            // or '\' in that root literal. For "../att/a.txt" and root "/data" the result is
            // "/data/att/a.txt".
            return ((String) dObj.getFirstRow("SDeskAttachment").get("ATTACHMENTPATH")).replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath()));
        }
        return null;
    }
    private DataObject getPRAttachmentDO(String attachKey) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PRAttachment"));
        String attachmentId[] = {"ATTACHMENTID"};
        // Inner join on ATTACHMENTID, so only PR attachments whose SDeskAttachment row has this
        // key are returned.
        Join attachment = new Join("PRAttachment","SDeskAttachment",attachmentId,attachmentId,Join.INNER_JOIN);
        sql.addJoin(attachment);
        sql.addSelectColumn(Column.getColumn("PRAttachment", "*"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        Criteria c1 = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL);
        sql.setCriteria(c1);
        return DataAccessUtil.getInstance().get(sql);
    }
    private Long getFileAuthenticationID(String attachKey) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("SDeskAttachment", criteria);

        if(dObj.containsTable("SDeskAttachment")) {
            // Gives null when no attachment row has this key.
            return dObj.getFirstRow("SDeskAttachment").getLong("AUTHENTICATIONID");
        }
        return null;
    }
    private Boolean checkUserSiteAccess(Long requestId) throws Exception{
	boolean siteAccess = true;
	// Without restricted access every site is allowed.
	if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
		Long  siteId = getPurchaseRequestSiteId(requestId);
		siteAccess = isSitePermittedForUser(siteId);
	}
	return siteAccess;
    }
    private Long getPurchaseRequestSiteId(Long requestId) throws Exception {

        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"site"});
        queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));

        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("PurchaseRequest")) {
            // SITEID may be null, which isSitePermittedForUser settles through the "Resources not
            // in any site" role; null is also returned when no PR row matches.
            return (Long) dObj.getFirstRow("PurchaseRequest").get("SITEID");
        }
        return null;
    }
    private boolean isSitePermittedForUser(Long siteId) throws Exception {
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Vector  userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
			// Denied when the site is known and the user has a site list that lacks it, or when
			// there is no site and the user lacks that role. A null site list lets any known site
			// through. Example: sites [1, 2] with siteId 3 gives false.
			if ((siteId != null && (userSites != null && !userSites.contains(siteId)))
					|| (siteId == null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) {
				return false;
			}
		}
		return true;
	}
    private DataObject getPOAttachment(Long poId, String attachKey) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderAttachment"));
        String attachmentId[] = {"ATTACHMENTID"};
        Join attachment = new Join("PurchaseOrderAttachment","SDeskAttachment",attachmentId,attachmentId,Join.INNER_JOIN);
        sql.addJoin(attachment);
        sql.addSelectColumn(Column.getColumn("PurchaseOrderAttachment", "*"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        Criteria c1 = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey, QueryConstants.EQUAL);
        // and() joins the key and the PO id, so a row comes back only when the attachment is
        // linked to that purchase order.
        Criteria c2 = c1.and(new Criteria(Column.getColumn("PurchaseOrderAttachment", "POID"), poId, QueryConstants.EQUAL));
        sql.setCriteria(c2);
        return DataAccessUtil.getInstance().get(sql);
    }
}
