/*
 * Serves a stored attachment after checking, per module, whether the caller may view it. doGet
 * starts from allowed and lets module-specific branches only revoke that, redirecting to an error
 * page when revoked. Otherwise it finds the attachment row matching both ID and KEY and resolves
 * the stored path against the attachment home. It may extract a password-protected copy first,
 * then streams the file with download headers. isRequestInPendingApprovalStatus is shared by the
 * anonymous Request branch and the Conversation/Notifications branch. The finally chain closes
 * both streams and removes any extracted copy.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used to download an attachment after checking the view permission for its module.
 */



public class HdFileDownloadServlet extends HttpServlet{
    private static Logger logger = Logger.getLogger(HdFileDownloadServlet.class.getName());


    /**
     * Each branch below can only set viewPermission to false, never back to true, so a request is
     * served only when the branch for its module finds no reason to deny.
     */
    @Override
    public void doGet(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
                                                            IOException{
    	
        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        // Set only when a password-protected copy was extracted; the finally block then deletes
        // the file at filePath, which is declared outside the try so cleanup can see it.
        boolean isSecureFileExist = false;
        String filePath = null;
        try{									  
            String module = request.getParameter("module");
            String id = request.getParameter("ID");
            request.getParameter("delete");
    	    String nonLogin_Key = request.getParameter("NonLogin_Key");
    	    // A logged-in session user always wins; the USERID parameter is only consulted without
    	    // a session, and only the change branch passes userID on.
    	    String userID = ServiceDeskUtil.getInstance().getUserId() != null ? ServiceDeskUtil.getInstance().getUserId().toString() : request.getParameter("USERID");
    	    String mode = request.getParameter("mode");
            boolean viewPermission = Boolean.TRUE;

            // Falls back to the capitalised "Module" parameter when the lowercase one is absent.
            if(module == null)
            {
                module = request.getParameter("Module");
            }

	    // A change attachment is recognised by module name or by the ID existing in
	    // ChangeFileAttachment, so that lookup runs for every other module name; a missing or
	    // non-numeric ID makes new Long throw, which the outer catch only logs.
	    if ("change".equalsIgnoreCase(module) || "Change_Admin".equalsIgnoreCase(module) || ResourcesUtil.getInstance().get("ChangeFileAttachment", new Criteria(new Column("ChangeFileAttachment","ATTACHMENTID"), new Long(id), 0)).containsTable("ChangeFileAttachment")) {
	    	try{
	    		// Ordinary change modules deny anonymous callers when login is required for
	    		// approval actions, and otherwise ask AccessTheChange with the user id and
	    		// NonLogin_Key.
	    		if(!"Change_Admin".equalsIgnoreCase(module))
	    		{
		    	    if ( ServiceDeskUtil.getInstance().getUserId() == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                                     viewPermission = Boolean.FALSE;
                                } else if (!(AccessTheChange.getInstance().isChangeAttachmentViewable(userID,nonLogin_Key, id))) {
                                      viewPermission = Boolean.FALSE;    
                                }
			}
	    	     // Change_Admin skips the viewability check but always requires the SDAdmin role.
	    	     if("Change_Admin".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
	    	     {
                        viewPermission = Boolean.FALSE;	     
                     }	
	    	}
	    	catch(Exception e)
	    	{
                    // Any failure while checking change access counts as a denial.
                    viewPermission = Boolean.FALSE;
                }
              }else if("project".equalsIgnoreCase(module) || "milestone".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)){
                  // Project, milestone and task attachments are allowed whenever their details
                  // load; only a thrown exception denies them.
                  try {
                      AttachmentUtil.getInstance().getAttachmentDetails(Long.parseLong(id));
                  } catch (Exception e) {
                      viewPermission = Boolean.FALSE;
                  }
              }else if("Conversation".equalsIgnoreCase(module) || "Notifications".equalsIgnoreCase(module)){
                  if(ServiceDeskUtil.getInstance().getUserId() == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))){
                      viewPermission = Boolean.FALSE;
                  }else{
                      Long woId = null;
                      if("Conversation".equalsIgnoreCase(module)){
                          // The attachment id is mapped to its work order through the conversation
                          // or notification link tables.
                          woId = ServiceDeskUtil.getInstance().getModuleId("Conversation", "WORKORDERID", "ConversationAttachment", "CONVERSATIONID",id );
                      }else{
                          woId = ServiceDeskUtil.getInstance().getModuleId("Notify_WorkOrder", "WORKORDERID", "Notify_Attachments", "NOTIFICATIONID",id );
                      }
                      String approvalKey = request.getParameter("approval_key");
                      // All three must hold: the work order was found, it is pending approval, and
                      // approval_key identifies an approver of it.
                      if(woId == null || !isRequestInPendingApprovalStatus(woId) || !RequestMLAUtil.getInstance().isApproverOfRequest(woId, approvalKey)){
                          viewPermission = Boolean.FALSE;
                      }
                  }
              }else{
                // Anonymous callers can only pass for Request and Solutions; every other module is
                // denied.
                if( ServiceDeskUtil.getInstance().getUserId() == null){
    	    	    if( "Request".equalsIgnoreCase(module)){
    	    		if (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                        viewPermission = Boolean.FALSE;
                    }else{
                    	// An anonymous request attachment is visible only while its work order is
                    	// pending approval.
                    	Long modID = ServiceDeskUtil.getInstance().getModuleId("WorkOrderAttachment","WORKORDERID",id);
                    	if(modID == null || !isRequestInPendingApprovalStatus(modID)){
                           	viewPermission = Boolean.FALSE;
                		}
                	}
                  }else if( "Solutions".equalsIgnoreCase(module)){
    	              // Anonymous solution access needs the global non-login setting and the
    	              // solution itself to be public.
    	              if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN"))){
    	    		Long modID = ServiceDeskUtil.getInstance().getModuleId("SolutionsAttachment","SOLUTIONID",id);
                    if(modID == null || !SolutionPermissionUtil.getInstance().isPublicSolution(String.valueOf(modID)) ){
                    		viewPermission = Boolean.FALSE;
                    }
                    }else{
                    	viewPermission = Boolean.FALSE;
                    }
                  }else{
                    viewPermission = Boolean.FALSE;
                  }
    	        }else{
                  // SystemLog and Solutions are compared case-sensitively here, so for example
                  // "solutions" falls through to the later branches and ends denied.
                  if( "SystemLog".equals(module)){
                    viewPermission = ServiceDeskUtil.getInstance().hasPermission(module,id);
                  }else if("Solutions".equals(module)){
                    Long modID = ServiceDeskUtil.getInstance().getModuleId("SolutionsAttachment","SOLUTIONID",id);
                    if(modID == null || !SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(modID) ){
                    viewPermission = Boolean.FALSE;
                    }
                  }else if("WOResolution".equalsIgnoreCase(module)){

                    // WOResolution attachments are always refused on this path.
                    viewPermission = Boolean.FALSE;

                  }else if("Arc_Request".equalsIgnoreCase(module)){
                      Long modID = ServiceDeskUtil.getInstance().getModuleId("Arc_WorkOrderAttachment","WORKORDERID",id);


                      // Archived requests need archive access to the work order and the
                      // ViewRequests role.
                      if(modID==null || !(SDArchiveWOUtil.getInstance().checkUserAccessPersmission(modID)) || (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")))  {
                        viewPermission = Boolean.FALSE;
                      }
                  }else if("Arc_Notes".equalsIgnoreCase(module)){
                      // Arc_Notes resolves the archived work order from the attachment id rather
                      // than from an attachment table.
                      Long modID = SDArchiveWOUtil.getInstance().getArcWorkOrderIdForGivenAttachmentId(id);

                      if(modID==null || !(SDArchiveWOUtil.getInstance().checkUserAccessPersmission(modID)) || (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")))  {
                        viewPermission = Boolean.FALSE;
                      }


                  }else if("Request".equalsIgnoreCase(module)){
                      Long modID = ServiceDeskUtil.getInstance().getModuleId("WorkOrderAttachment","WORKORDERID",id);
                      // Denied when no work order is found, or when the caller lacks (access and
                      // ViewRequests) and is also not an approver; being an approver alone is
                      // enough.
                      if(modID==null || !(((WorkOrderUtil.getInstance().checkUserAccessPersmission(modID))) && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))) && (!RequestMLAUtil.getInstance().isApproverOfRequest(modID,null)))  {
                        viewPermission = Boolean.FALSE;
                      }
                  }else if(ServiceDeskUtil.getInstance().isSignoffEnabled()){

                    if("Arc_SignOff".equalsIgnoreCase(module))
                    {
                        Long modID = WorkOrderUtil.getInstance().getWOIDForArcSignatureID(Long.valueOf(id));
                      if(modID==null || !(SDArchiveWOUtil.getInstance().checkUserAccessPersmission(modID)) || (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")))  {
                        viewPermission = Boolean.FALSE;
                      }
                  }else{
                    viewPermission = Boolean.FALSE;
                  }
                }else{
                  viewPermission = Boolean.FALSE;
                }
              }
            }

            // Returning here ensures no attachment lookup or file access happens for a denied
            // caller.
            if(!viewPermission){
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }

            // The row must match both ID and KEY, so the id alone does not locate a file.
            Criteria crit = new Criteria(
                    new Column("SDeskAttachment","ATTACHMENTID"),
                    new Long(request.getParameter("ID")),0);
            crit=crit.and(new Criteria(new Column("SDeskAttachment",
                                                  "ATTACHMENTKEY"),
                                       request.getParameter("KEY"),0));
            DataObject daob = ResourcesUtil.getInstance().get("SDeskAttachment", crit);
            int BUF_LEN = 4096;
            byte bufr[] = new byte[BUF_LEN];
            int c = 0;
            String attachmentPathHome= ServiceDeskUtil.getInstance().getAttachmentPath();
            logger.log(Level.FINE,"get from cache "+attachmentPathHome);	
            String filePathPart = (String)daob.getFirstValue("SDeskAttachment","ATTACHMENTPATH");
            // Replaces the first dot followed by any one character with the attachment home, e.g.
            // "../a/b.dat" becomes home + "/a/b.dat"; quoteReplacement keeps backslashes and
            // dollar signs in the home path literal.
            filePath = filePathPart.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
            // When a protected zip exists for this path it is extracted using the row's
            // AUTHENTICATIONID, and the result decides whether cleanup runs later.
            if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)){
            	isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,daob.getFirstRow("SDeskAttachment").getLong("AUTHENTICATIONID"));
              }
            File checkIfPresent = new File(filePath);
            // If nothing exists under the attachment home, the same relative path is resolved
            // against the server.dir system property instead.
            if(!checkIfPresent.exists()){
		   filePath = filePathPart.replaceFirst("\\..", Matcher.quoteReplacement(System.getProperty("server.dir")));
        	   logger.log(Level.FINE," Attachments have been got from default path.");
            }
            String fileName = (String)daob.getFirstValue("SDeskAttachment","ATTACHMENTNAME");
            boolean deleteOperation = false;
            response.setCharacterEncoding("UTF-8");
	        // Keeps the directory of the resolved path and swaps the last segment for
	        // ATTACHMENTNAME, e.g. "/h/12/x.dat" with name "r.pdf" gives "/h/12/r.pdf".
	        filePath = filePath.substring(0, filePath.lastIndexOf(File.separator)) +
		                          File.separator + fileName;
              logger.log(Level.INFO,"FilePath : "+ new File(filePath).isFile() );
            if (!deleteOperation)
            {
                File f = new File(filePath);

                if(f.exists()){
                    String fileExtn = "";
                    // The extension is the text after the last dot, so "a.tar.gz" yields "gz" and
                    // a name without a dot yields "".
                    int lastIndex = fileName.lastIndexOf(".");
                    if (lastIndex != -1) {
                        fileExtn = fileName.substring(lastIndex+1,fileName.length());
                    }
			              // The length is taken before streaming so it can be sent as
			              // Content-Length.
			              int fileLength= (int) f.length();
                    bis = new BufferedInputStream(new FileInputStream(f), BUF_LEN);
                    response.setDateHeader("Expires", 0);
                    response.setHeader("Pragma", "noCache");
                    if(request.getProtocol().equals("HTTP/1.1"))
                    {
                        response.setHeader("Cache-Control", "no-cache");
                    }
                    String agent=request.getHeader("USER-AGENT"); 
                    // Preview needs mode exactly "view", while the PDF content-type check below
                    // ignores case.
                    Boolean isPreview = "view".equals(mode); //This case sensitive
                    String encodedFileName =  AttachmentUtil.getInstance().getFileName(fileName, agent, isPreview);
                    response.setHeader("Content-Disposition","" + encodedFileName + ";");
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control","max-age=0");
                    // Only PDFs in view mode get application/pdf; everything else is sent with a
                    // download content type.
                    if("pdf".equalsIgnoreCase(fileExtn) && "view".equalsIgnoreCase(mode)){
                    	response.setContentType("application/pdf");
                    }else{
                    	response.setContentType("application/x-download");
                    }
                    response.setContentLength(fileLength);
                    outs = response.getOutputStream();
                    // Copies in 4096-byte chunks; c is the count read in each pass and -1 ends the
                    // loop.
                    while((c=bis.read(bufr, 0, BUF_LEN))!=-1)
                    {
                        outs.write(bufr,0, c);
                    }
                    // The download is logged only after the whole file has been written.
                    SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), fileName, f.length(), f.getParent(), ServiceDeskUtil.getInstance().getUserId(), module,SDPAPIUtil.getClientIP(request),false);                    
                }
                else {
                    // A missing file forwards to the not-found page instead of sending an error
                    // status.
                    getServletConfig().getServletContext().getRequestDispatcher("/jsp/FileNotFound.jsp").forward(request,response);
                }
            }
        }catch(Exception e){
            // Exceptions are only logged; no error response is written here.
            logger.log(Level.SEVERE,"Exception ",e);
        } finally{
            // Nested finally blocks make the input stream close and the extracted copy be removed
            // even when flushing or closing the output throws.
            try {
                if (outs != null) {
                    outs.flush();
                    outs.close();
                }
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } finally {
                    // Only an extracted copy is deleted; a file that was served directly stays in
                    // place.
                    if(isSecureFileExist && filePath != null){
                        AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
                    }
                }
            }
			   
		}
    }

    /**
     * This method returns whether the given request(WO) is in pending approval state or not
     * @param modID
     * @returns true or false
     */
    private boolean isRequestInPendingApprovalStatus(Long modID)
    {
        // Starts false, so a failed lookup, a missing row or an exception all report not pending.
        boolean isValid = false;
        try{
        long pendingApprovalId = MultiLevelApprovalUtil.getApprStatusId("Pending Approval");
        Criteria cr = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), modID,0);
        DataObject daob = ResourcesUtil.getInstance().get("WorkOrderStates", cr );
        // Unboxing a null status throws, which the catch turns into false.
        long woApprovalStatus = (Long) daob.getFirstValue("WorkOrderStates","APPR_STATUSID");
        // Pending means the work order's approval status id equals the id registered for "Pending
        // Approval".
        if(pendingApprovalId == woApprovalStatus)
        {
            isValid =  true;
        }
        }catch(Exception e)
            {
                logger.log(Level.SEVERE,"exception occurred while validing request {0}", new Object[]{e});
            }

        return isValid;
    }
}
