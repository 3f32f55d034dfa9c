/*
 * Answers the change-management screens' asynchronous calls. A request names an operation in its
 * "command" parameter and gets a short text reply, usually an object literal whose values are
 * percent-encoded. init fills a table that maps command names to case numbers. doPost checks that
 * the change module is enabled, resolves the acting user's id from the session or from request
 * parameters into the userIDL field, and switches on the number to one private handler. Handlers
 * read their own parameters, call the AccessTheChange, ChangeManagementUtil and ApprovalUtil
 * instances fetched in the constructor, and write to the response writer, which doPost closes
 * afterwards. doPost is synchronized on the servlet instance, so the userIDL value set for one
 * request stays in place while its handler reads it.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmClientUtilServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(CmClientUtilServlet.class.getName());
	/**
	 * Encodes values that go into generated HTML and into JavaScript handler strings, in
	 * viewStatusComments and saveChangeAnalysisInfo.
	 */
	private XSSEncoder xssEncoder; // No I18N
	/**
	 * Raw map from command name to a boxed Integer case number, read by doPost. A new command
	 * needs both an entry here and a case with the same number in the switch; with only the entry,
	 * the lookup succeeds but nothing is written.
	 */
	private Map queries;
	private AccessTheChange cmAcc = null;
	private ChangeManagementUtil cmUtil = null;
	private ApprovalUtil apprUtil = null;
	/**
	 * Acting user's id for the request being served, read by most handlers. Every doPost
	 * overwrites it, either with the session value, with a parsed parameter, or with null when
	 * neither supplies one, so handlers must accept a null user.
	 */
	private Long userIDL = 0l;

	/**
	 * The three change-module helpers and the encoder are singletons fetched once here and shared
	 * by every request. The constructor declares Exception, so a failure in any getInstance call
	 * prevents the servlet instance from being created.
	 */
	public CmClientUtilServlet() throws Exception {
		cmAcc = AccessTheChange.getInstance();
		cmUtil = ChangeManagementUtil.getInstance();
		apprUtil = ApprovalUtil.getInstance();
		xssEncoder = XSSEncoder.getInstance(); // No I18N
	}

	@Override
	public void init() throws ServletException {
		super.init();
		queries = new HashMap();
		queries.put("updateChangeStatus", 1); //No I18N
		queries.put("saveChangeAnalysisInfo", 2); //No I18N
		queries.put("editChangeAnalysisInfo", 3); //No I18N
		queries.put("saveDownTimeInfo", 5); //No I18N
		queries.put("deleteDownTimeInfo", 6); //No I18N
		queries.put("editDownTimeInfo", 7); //No I18N
		queries.put("updateDownTimeInfo", 8); //No I18N
		queries.put("deleteAnalysisAttachment", 9); //No I18N
		queries.put("deleteApprover", 10); //No I18N
		queries.put("recommendOrRejectChange", 11); //No I18N
		queries.put("getInfoForCommonList", 12); //No I18N
		queries.put("getWFStatusInfo", 13); //No I18N
		queries.put("saveWFStatusInfo", 14); //No I18N
		queries.put("getStatusInfo", 15); //No I18N
		queries.put("saveStatusInfo", 16); //No I18N
		queries.put("getDefaultStatus_TemplateInfo", 17); //No I18N
		queries.put("updateRoles", 20); //No I18N
		queries.put("saveChangeClosureInfo", 21); //No I18N
		queries.put("editChangeClosureInfo", 22); //No I18N
		queries.put("enterClosureDetails", 25); //No I18N
		queries.put("viewStatusComments", 26); //No I18N
		queries.put("viewProgressUIComments", 27); //No I18N
		queries.put("saveAsWorkflow", 28); //No I18N
		queries.put("closeChangeAnalysisInfo", 30); //No I18N
		queries.put("saveMigrateStatus", 31); // No I18N
		queries.put("addNewStatusForOldStatus", 32); //No I18N
		queries.put("downtimespotedit", 33); //No I18N
		queries.put("deleteChangeWfAttachment", 34); //No I18N
		queries.put("copychange", 35);
		queries.put("getworkflow", 36);
		queries.put("updateCloseMandFields", 37);
		queries.put("updateCIs", 38);
		queries.put("updateServicesAffected", 39);
		queries.put("associateIncidents", 40);
		queries.put("associateProblems", 41);
	}

	/**
	 * GET requests go through the same dispatch as POST, so every command works with either
	 * method.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Steps in order: fetch the resource bundle, set UTF-8, check the module licence, look up the
	 * command number, resolve the user id, then dispatch. Exceptions escaping a handler are sorted
	 * by type below. A NumberFormatException writes a failure literal, code 50008 forwards to an
	 * error page, and everything else ends silently; the finally block closes the writer in every
	 * case.
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = null;
		ResourceBundle bnd = null;
		try{
			// Read first so the catch blocks below can localise their messages.
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			// Set before getWriter, because the servlet API ignores a character encoding set after
			// the writer has been obtained.
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
			// With the change module disabled, every command gets the same failure literal and
			// returns before dispatch. The finally block then closes the already closed writer
			// again, which PrintWriter allows.
			if(!sdu.isModuleEnabled("ChangeModule")){
				String message = bnd.getString("sdp.change.license.error");
				out.print("{status :'failure',msg:'"+message+"'}");
				out.close();
				return;
			}
			String commandStr = request.getParameter("command");
			logger.log(Level.INFO,"in CmClientUtilServlet doPost command: "+commandStr);
			// Null for an unknown or missing command; the switch is then skipped and the reply
			// stays empty.
			Object test = queries.get(commandStr);
			// getSession() creates a session when none exists. The attribute must hold a Long,
			// otherwise the cast fails into the generic catch below.
			userIDL = (Long) request.getSession().getAttribute("userID");
			// Fallback when the session carries no user id. The parameters USERID, userID, userId
			// and userid are tried in that order, and a value equal to "null" in any letter case
			// counts as absent. For example, USERID=null&userId=42 resolves to 42.
			if(userIDL==null){
				String userIDStr= null;
				userIDStr= request.getParameter("USERID");
				if(userIDStr==null || userIDStr.equalsIgnoreCase("null")){
					userIDStr= request.getParameter("userID");
					if(userIDStr==null || userIDStr.equalsIgnoreCase("null")){
						userIDStr= request.getParameter("userId");
						if(userIDStr==null || userIDStr.equalsIgnoreCase("null")){
							userIDStr= request.getParameter("userid");
						}
					}
				}
				// An empty or "null" value leaves the user unknown. A non-numeric value throws
				// NumberFormatException, which the catch below answers with the localised
				// unexpected-error message.
				if(userIDStr==null ||  userIDStr.equals("") ||  userIDStr.equalsIgnoreCase("null")){
					userIDL=null;
				}else{
					userIDL=Long.parseLong(userIDStr);
				}
			}
			
			if (test != null) {
				// The map stores boxed Integers, so parsing their text gives back the same number.
				int testCase = Integer.parseInt(test.toString());
				logger.log(Level.FINE, "testCase is " + testCase);
				switch (testCase) {
				case 1:
					updateChangeStatus(request, response);
					break;
				case 2:
					saveChangeAnalysisInfo(request,response);
					break;
				case 3:
					editChangeAnalysisInfo(request,response);
					break;
				case 5:
					saveDownTimeInfo(request,response);
					break;
				case 6:
					deleteDownTimeInfo(request,response);
					break;
				case 7:
					editDownTimeInfo(request,response);
					break;
				case 8:
					updateDownTimeInfo(request,response);
					break;
				case 9:
					deleteAnalysisAttachment(request,response);
					break;
				case 10:
					deleteApprover(request, response);
					break;
				case 11:
					recommendOrRejectChange(request, response);
					break;
				case 12:
					getInfoForCommonList(request, response);
					break;
				case 13:
					getWFStatusInfo(request, response);
					break;
				case 14:
					saveWFStatusInfo(request, response);
					break;
				case 15:
					getStatusInfo(request, response);
					break;
				case 16:
					saveStatusInfo(request, response);
					break;
				case 17:
					getDefaultStatus_TemplateInfo(request, response);
					break;
				case 20:
					updateRoles(request, response);
					break;
				case 21:
					saveChangeClosureInfo(request, response);
					break;
				case 22:
					editChangeClosureInfo(request, response);
					break;
				case 25:
					enterClosureDetails(request, response);
					break;
				case 26:
					viewStatusComments(request, response);
					break;
				case 28:
					saveAsWorkflow(request, response);
					break;
				case 31:
					saveMigrateStatus(request, response);
					break;
				case 32 :
					addNewStatusForOldStatus(request, response);
					break;
				case 33: 
					downTimeSpotEdit(request, response);
					break;
				case 34:
					deleteChangeWfAttachment(request, response);
					break;
				case 35: 
					copychange(request, response);
					break;
				case 36: 
					getworkflow(request, response);
					break;
				case 37:
					updateCloseMandFields(request, response);
					break;
				case 38:
					updateCIsForChange(request, response);
					break;
				case 39:
					updateServicesAffected(request, response);
					break;
				case 40:
					associateIncident(request, response);
					break;
				case 41:
					associateProblem(request, response);
					break;
				}
			}

		}catch (NumberFormatException e) {
			String failureMsg = bnd.getString("sdp.common.unexpectederror");
			failureMsg = URLEncoder.encode(failureMsg, "UTF-8");
			try{
				failureMsg = StringUtil.getInstance().replaceSomeString(failureMsg, "+", "%20");
			}catch (Exception e1) {
				logger.log(Level.SEVERE, "Exception occured.",e);
			}
			logger.log(Level.SEVERE, "Exception occured.",e);
			out.print("{status: 'failure', message:'"+ failureMsg +"'}");
			return;
		} catch (ServiceDeskException sde) {
        	logger.log(Level.SEVERE,"Exception occurred. Error code:"+sde.getErrorCode()+" Exception: "+sde);
        	// Error code 50008 forwards the request to the auth error page; every other code ends
        	// the request with nothing written.
        	if(sde.getErrorCode() == 50008)
        	{
        		request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request,response); // No I18N
        	}
        	return;
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occurred.",e);
			return;
		}finally{
			// out stays null when the failure happened before or inside getWriter.
			if(out != null) {
				out.close();
			}
		}
	}

	/**
	 * Moves a change to a new stage and status through updateChangeStatusDetails. The whole JSON
	 * reply is percent-encoded as one string, so the caller must decode it before parsing. The key
	 * parameter is passed through as the authorisation key and echoed back in a successful reply.
	 * Failures come back as status failure with a localised message; unless the error code is
	 * 50001, that message is built from closure-mandatory-field data.
	 */
	private void updateChangeStatus(HttpServletRequest request,	HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		PrintWriter out = response.getWriter();
		JSONObject resJSON = null;
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		String changeID = request.getParameter("changeID");
		String stageID = request.getParameter("stageID");
		String statusID = request.getParameter("statusID");
		String wfID = request.getParameter("wfID");
		String userID = userIDL == null ? null : userIDL.toString();
		String authKey = request.getParameter("key");
		String comments = request.getParameter("comments");
		String actionName = request.getParameter("operation");
		String operation = "edit"; //No I18N
		// Any operation other than exactly "approve", including a missing one, is performed as
		// "edit".
		if ((actionName != null) && (actionName.equals("approve"))) {
			operation = "approve"; //No I18N
		}
		logger.log(Level.INFO, "udateChangeStatus(): changeID:"+changeID+" stageID:"+stageID
				+" statusID:"+statusID+" wfID:"+wfID+" userID:"+userID
				+" comments:"+comments+" actionname:"+actionName+" operation:"+operation);
		Boolean isCreated = false;
		try {
			HashMap stMap = cmAcc.updateChangeStatusDetails(authKey, changeID,stageID, userID, operation, statusID, wfID, comments);
			logger.log(Level.FINE, "udateChangeStatus(): changeID:"+changeID+" result data:"+stMap);
			// An empty result map is treated as no permission for this operation and is reported
			// with status "emptymap" rather than failure.
			if(stMap.size() == 0){
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.stage.nopermission.foroperation");
				resJSON = new JSONObject();
				resJSON.put("status", "emptymap");
				resJSON.put("msg",message);
				message = URLEncoder.encode(resJSON.toString(), "UTF-8"); //no I18N
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20"); //no I18N
				out.print(message);
			}else{
				// The returned map itself becomes the reply, so its own entries travel to the
				// caller next to status and key. Any entry already named status or key is
				// overwritten here.
				stMap.put("status","success");
				stMap.put("key",authKey);
				resJSON = new JSONObject(stMap);
				String res = URLEncoder.encode(resJSON.toString(), "UTF-8"); //no I18N
				res = StringUtil.getInstance().replaceSomeString(res, "+", "%20"); //no I18N
				logger.log(Level.FINE,"udateChangeStatus(): changeID:"+changeID+" returning json object :"+res);
				out.print(res);
			}
		} catch (ServiceDeskException sdpex) {
			String message = null;
			// Error code 50001 is reported with the empty-comments message, and the closure-field
			// data is not read.
			if(sdpex.getErrorCode()==50001){
				message = bnd.getString("sdp.change.status.comments.empty");
				logger.log(Level.WARNING, sdpex.getMessage());
			} else {
				StringBuilder builder = new StringBuilder("");
				// The mandatory-field details are read from a thread local filled by
				// ChangeManagementUtil and reset straight away, so a later request served by the
				// same thread does not see them. The local variable keeps the copy.
				JSONObject closeMandFields = cmUtil.getCloseMandFieldsFromThreadLocal();
				cmUtil.resetCloseMandFieldsInThreadLocal();
				// isclose_by_workflow chooses between the close message and the stage message.
				// close_mand_fields maps keys to objects, each holding a stage_name and a fields
				// object that maps field names to display names.
				Boolean isClosing = (Boolean) closeMandFields.get("isclose_by_workflow");
				JSONObject closureList = closeMandFields.getJSONObject("close_mand_fields");
				logger.log(Level.FINE, "udateChangeStatus() :: Closure Mandatory fiels: "+closureList);
				String stageName = "";
				// Appends "Stage: Field, Field, " for each stage. Field names without "UDF_" hold
				// resource keys and are localised; UDF_ names keep their stored display name.
				// Example: stage "Review" with UDF_CHAR1 -> "Risk note" and a key-based field that
				// localises to "Reason" gives "Review: Risk note, Reason, ".
				for(Iterator<String> outerKeys = closureList.keys();outerKeys.hasNext(); ) {
					String key= outerKeys.next();
					JSONObject stageWiseList =  closureList.getJSONObject(key);
					stageName = stageWiseList.getString("stage_name");
					builder.append(stageName+": "); //No I18N
					JSONObject fieldsList = stageWiseList.getJSONObject("fields");
					
					for(Iterator<String> fieldsItr = fieldsList.keys();fieldsItr.hasNext(); ) {
						String fldName = fieldsItr.next();
						String displayname = fieldsList.getString(fldName);
						if(fldName.indexOf("UDF_") < 0){
							displayname = bnd.getString(displayname);
						}
						builder.append(displayname+", "); //No I18N
					}
				}
				// Removes the final comma, and trim drops the trailing space, so the example
				// becomes "Review: Risk note, Reason".
				builder.deleteCharAt(builder.lastIndexOf(","));
				message =  builder.toString().trim();
				if(isClosing) {
					message = bnd.getString("sdp.change.close.byworkflow.error",new Object[] { message });
				} else {
					// stageName holds the stage read last in the loop, so with several stages the
					// message names only that one.
					message = bnd.getString("sdp.change.stage.byworkflow.error",new Object[] { stageName, message });
				}
			}
			ServiceDeskUtil.addFailureMessage(request, message, true);
			resJSON = new JSONObject();
			resJSON.put("status", "failure");
			resJSON.put("msg",message);
			message = URLEncoder.encode(resJSON.toString(), "UTF-8");
			message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
			out.print(message);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception updating the change status"+e.getMessage());
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.exception.msg");
			// When the exception carries text, that text replaces the default localised message
			// and is also passed to addFailureMessage; otherwise only the default message is sent.
			if(e.getMessage() != null){
				message = e.getMessage();
				ServiceDeskUtil.addFailureMessage(request,message,true);
			}
			resJSON = new JSONObject();
			resJSON.put("status", "failure"); //No I18N
			resJSON.put("msg",message); //No I18N
			message = URLEncoder.encode(resJSON.toString(), "UTF-8"); //no I18N
			message = StringUtil.getInstance().replaceSomeString(message, "+", "%20"); //no I18N
			out.print(message);
		}
	}

	/**
	 * Renders a change's status comments, optionally limited to one stage, as HTML rows and
	 * returns them inside a JSONObject under "comments". The KEY parameter is passed as the
	 * non-login key to getStatusCommentsForStage, together with userIDL.
	 */
	private void viewStatusComments(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		String changeId = request.getParameter("changeID");
		String stageId = null;
		String nonLoginKey = request.getParameter("KEY");
		// stageId stays null when no stageID parameter is sent.
		if(request.getParameter("stageID")!=null){
			stageId = request.getParameter("stageID");
		}
		logger.log(Level.FINE, "viewStatusComments(): input args; changeId:"+changeId+" stageId:"+
				stageId+" userID:"+userIDL);
		LinkedHashMap commentsMap = cmAcc.getStatusCommentsForStage(changeId, stageId, userIDL,nonLoginKey);
		logger.log(Level.FINE, "viewStatusComments(): data commentsMap:"+commentsMap);
		StringBuffer sb = new StringBuffer();
		SDResourceBundle bnd = new SDResourceBundle(request);
		if(commentsMap.size() > 0){
			// Rows are read by position, so commentsMap must be keyed by the Integers 0 to size-1.
			// Even positions get the plain rowData class and odd positions add formListBgGray, so
			// the classes alternate row by row.
			for(int i=0;i<commentsMap.size();i++){
				LinkedHashMap innerMap = (LinkedHashMap)commentsMap.get(i);
				String comments = "";
				String commentedOn = (String) innerMap.get("commentedon");
				// A missing comment shows the default text. The stored comment is HTML-encoded
				// before the marker check; the markers "bywfrule" and "preapp" contain only
				// letters, so they still match and are swapped for the localised workflow and
				// pre-approval texts.
				if(innerMap.get("comments")==null) {
					comments = bnd.getString("sdp.change.status.comments.default");
				} else {
					comments = xssEncoder.encodeHTML(innerMap.get("comments").toString());
					if(comments.equals("bywfrule")) {
						comments = bnd.getString("sdp.changedetails.comment.byworkflow");
					} else if(comments.equals("preapp")) {
							comments = bnd.getString("sdp.changedetails.comment.bypreapproval");
					} 
				}
				if(i%2==0){
					sb.append("<div class='rowData'>");
				}
				else{
					sb.append("<div class='rowData formListBgGray'>");
				}
				sb.append("<div class='grayBorderBotton-e7 pbottom2'>");
				// The status name and the commenter are HTML-encoded before they fill the
				// localised "set by ... on" pattern.
				sb.append(bnd.getString("sdp.changedetails.status.comments.setby.on",
						new Object[] { xssEncoder.encodeHTML(String.valueOf(innerMap.get("statusname"))),
						xssEncoder.encodeHTML(String.valueOf(innerMap.get("commentedby"))), commentedOn }));
				sb.append("</div><span>");
				sb.append(comments);
				sb.append("</span></div>");
			}
		}
		else
		{
			// Single placeholder row shown when the change has no status comments.
			sb.append("<div align='center' class='rowData'>");
				sb.append("<b class='fontGray'>");
				sb.append(bnd.getString("sdp.changedetails.comments.nocomments"));
				sb.append("</b></div>");
		}
		logger.log(Level.FINE, "viewStatusComments(): variable: sb"+sb);
		String content = sb.toString();		
		PrintWriter out = response.getWriter();
		logger.log(Level.FINE, "viewStatusComments(): returning content:"+content);
		// JSONObject escapes the HTML for JSON, so unlike most replies here the content is not
		// percent-encoded.
		JSONObject json = new JSONObject();
		json.put("status", "success");
		json.put("comments", content); //No I18N
		out.print(json);
		out.close();
	}

	/**
	 * Saves one analysis section of a change, chosen by the type parameter, with REVIEW selecting
	 * the review stage. It then reads the stored section back and replies with its text, author,
	 * time and attachment list as HTML, plus the next review time for REVIEW. All of it runs
	 * inside a user transaction begun first and committed after the reply is written; any
	 * exception writes status failure and rolls the transaction back.
	 */
	public void saveChangeAnalysisInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{

		PrintWriter out = response.getWriter();

		try{
			SDResourceBundle bnd = new SDResourceBundle(request);			
			ResourcesUtil.getInstance().getUserTransaction().begin();

			String changeid = request.getParameter("changeid");
			String type = request.getParameter("type");
			String[] images =null;
			// inlineimages may arrive as several values or as one comma-separated value. When the
			// first value contains a comma, only that value is split, so "a.png,b.png" becomes two
			// names. Without the parameter, images stays null.
			if(request.getParameterValues("inlineimages")!=null && request.getParameterValues("inlineimages")[0].toString().contains(",")){
				images = request.getParameterValues("inlineimages")[0].toString().split(",");
			}else{
				images = request.getParameterValues("inlineimages");
			}
			String mode = request.getParameter("mode");
			String path = request.getParameter("path");
			String desc = request.getParameter("desc");
			// A missing or non-numeric userid throws here and ends in the failure reply with a
			// rollback.
			Long userid = Long.parseLong(request.getParameter("userid"));
			String review_date = request.getParameter("review_date");
			String hrs = request.getParameter("na");

			// 0 stands for no review date. A supplied date must match "yyyy-MM-dd,hh:mm:ss".
			Long dateL = 0l;
			if(review_date!=null && !review_date.equals("")){
				dateL =DateTime.dateInLong(review_date, "yyyy-MM-dd,hh:mm:ss");
			}
			if(images!=null){
				logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:"+changeid+" type:"+
						type+" images:"+Arrays.asList(images)+" mode:"+mode+" path:"+path+" desc:"+desc+
						" userid:"+userid+"  review_date:"+dateL);
			}else{
				logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:"+changeid+" type:"+
						type+" images:"+images+" mode:"+mode+" path:"+path+" desc:"+desc+
						" userid:"+userid+"  review_date:"+dateL);
			}
			// changeid must be numeric; it is parsed again for each call below.
			cmAcc.addChangeAnalysisValue(Long.parseLong(changeid), type, desc,images,mode,path,dateL);
			
			 // Stage is "Review" for type REVIEW in any letter case and "Planning" otherwise. The
			 // same stage is used for the read-back and for the attachment list.
			 String stage = "Planning";
			 if("REVIEW".equalsIgnoreCase(type))
				 stage = "Review";			 	
			HashMap resDetails = cmAcc.getChangeAnalysisMap(Long.parseLong(changeid), userIDL, null,stage);

			LinkedHashMap attDetails = cmAcc.getChangeAnalysis_attachmentDetails(type, Long.valueOf(Long.parseLong(changeid)), request, stage, null, userIDL);
			String on = (String) resDetails.get(type + "_ON");
			String reviewDate ="";
			String hrs1 = "";
			String mins = "";
			String[] date = null;
			// A NEXT_REVIEW_ON of null or 0 means no review date and leaves reviewDate empty;
			// otherwise the value is formatted for userIDL.
			if ((resDetails.get("NEXT_REVIEW_ON") != null) && (((Long)resDetails.get("NEXT_REVIEW_ON")).longValue()!=0) ) {
				reviewDate = cmUtil.getTimeAsString(userIDL, (Long)resDetails.get("NEXT_REVIEW_ON"));
			}

			logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:"+changeid+" reviewDate:"+reviewDate+" hrs:"+hrs1+" mins:"+mins);
			// The stored text is keyed by the type itself, with its author under type + "_BY" and
			// its time under type + "_ON".
			desc = URLEncoder.encode((String)resDetails.get(type), "UTF-8");
			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");

			HashMap attClasses = cmAcc.getAttClasses();
			StringBuffer sb = new StringBuffer();
			if(attDetails.size() != 0){
				// Attachment entries are keyed 1 to size. Each becomes a one-row table holding a
				// delete link, a download icon, a download link, and the encoded name, size,
				// units, uploader, time and description.
				for(int c=1;c<=attDetails.size();c++){
					LinkedHashMap attMap = (LinkedHashMap)attDetails.get(c);
					Long  attid = (Long)attMap.get("id");
					String attName = (String)attMap.get("name");
					String key =(String) attMap.get("key");
					// The extension is the text after the last dot, so "plan.v2.pdf" gives "pdf"
					// and a name without a dot gives the whole name. Extensions with no entry in
					// attClasses get the generic attachicon-common class.
					int mid= attName.lastIndexOf(".");
					String ext=attName.substring(mid+1,attName.length());
					String imgClass="attachicon-common"; 
					if(attClasses.get(ext)!=null){
						imgClass=attClasses.get(ext).toString();
					}
					String id1="att_"+attMap.get("id");
					sb.append("<table width='100%'>");
					sb.append("<tr class='change-cnt-attach-filerow' id='"+id1+"'>");
					sb.append("<td width='40' valign='top' nowrap='nowrap'>");
					sb.append("<a class='change-cnt-attachlnk' href='javascript:void(0)'  onClick='deleteAnalysisAttachment(\"att\",\""+attid+"\")'");
					sb.append("target='ChangeFrame'><img src='images/spacer.gif' id='del_anal_att_"+attid+"' class='servicecat-delete-visible' border='0' vspace='5'></a></td>");
					sb.append("<td width='22' valign='top' nowrap='nowrap'><img src='images/spacer.gif' style='cursor:pointer' class='"+imgClass+"' border='0' id='change_dload_image_"+attid+"' onClick='fileDownload(\""+xssEncoder.encodeJS(type)+"\",\""+attid+"\",\""+xssEncoder.encodeJS(key)+"\")'></td>");
					sb.append("<td width='98%' valign='top'><span class='change-cnt-filelist-fix'><a href='javascript:void(0)' id='change_dload_link_"+attid+"' onClick='fileDownload(\""+xssEncoder.encodeJS(type)+"\",\""+attid+"\")' class='change-cnt-fileattach'>");
					sb.append(xssEncoder.encodeHTML(String.valueOf(attMap.get("name"))));
					sb.append("</a><span class='font-gray-7d'>&nbsp;(");
					sb.append(xssEncoder.encodeHTML(String.valueOf(attMap.get("size"))));
					sb.append("&nbsp;");
					sb.append(xssEncoder.encodeHTML(String.valueOf(attMap.get("units"))));
					sb.append(")&nbsp;&nbsp;").append(bnd.getString("sdp.login.by")).append("&nbsp;</span>");
					sb.append(xssEncoder.encodeHTML(String.valueOf(attMap.get("by"))));
					sb.append("<span class='font-gray-7d'>&nbsp;").append(bnd.getString("sdp.request.view.details.requestedbyon")).append(xssEncoder.encodeHTML(String.valueOf(attMap.get("on")))).append("</span>");
					sb.append("</span><span class='font-gray-7d'>").append(xssEncoder.encodeHTML(String.valueOf(attMap.get("desc")))).append("</span>");
					sb.append("</td></tr></table>");
				}

			}

			// The HTML block and the author are percent-encoded with %20 for spaces, like desc. A
			// quote inside them becomes %27, so it cannot end the single-quoted literal.
			String content = URLEncoder.encode(sb.toString(), "UTF-8");
			content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
			String contentEnteredBy = URLEncoder.encode((String)resDetails.get(type + "_BY"), "UTF-8");
			contentEnteredBy = StringUtil.getInstance().replaceSomeString(contentEnteredBy, "+", "%20");

			logger.log(Level.FINE, "saveChangeAnalysisInfo(): changeID:"+changeid+" content:"+content+" desc:"+desc+" on:"+on+" resDetails:"+resDetails);
			// reviewDate is never null here, so every REVIEW reply carries review_date, empty when
			// no review is set.
			if ((type != null) && (type.equals("REVIEW")) && reviewDate !=null){
				out.print("{status :'success',desc: '" + desc + "', on:'"+on+"', by:'" + contentEnteredBy + "', attachment:'"+content+"', review_date:'"+reviewDate+"'}");
			} else {
				out.print("{status :'success',desc: '" + desc + "', on:'"+on+"', by:'" + contentEnteredBy + "', attachment:'"+content+"'}");
			}
			// The commit comes after the reply text has been written to the writer.
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch (Exception e){
			e.printStackTrace();
			out.print("{status:'failure'}");
			ServiceDeskUtil.rollback("Exception while rolling back transaction, save analysis info."); //No I18N
		}
	}

	/**
	 * Reads a stored analysis section for editing, passing the KEY parameter as the non-login key.
	 * The reply carries the text and author percent-encoded and the raw _ON value. For REVIEW with
	 * a review time set, it also carries the date, hour and minute as separate fields; any
	 * exception gives status failure.
	 */
	public void editChangeAnalysisInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{

		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		try{
			String changeid = request.getParameter("changeid");
			String type = request.getParameter("type");
			String stage = "Planning";
		    if("REVIEW".equalsIgnoreCase(type))
		    	stage = "Review";
			HashMap resDetails = cmAcc.getChangeAnalysisMap(Long.parseLong(changeid), userIDL, request.getParameter("KEY"),stage);
			String content = URLEncoder.encode((String)resDetails.get(type), "UTF-8");
			String contentEnteredBy = URLEncoder.encode((String)resDetails.get(type + "_BY"), "UTF-8");
			contentEnteredBy = StringUtil.getInstance().replaceSomeString(contentEnteredBy, "+", "%20");
			content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
			String reviewDate ="";
			String hrs = "";
			String mins = "";
			String[] date= null;
			// The next review time is formatted as "yyyy-MM-dd,HH:mm:ss" and split at the comma
			// and then the colons. A time part "09:30:00" gives hrs "09" and mins "30".
			if ((resDetails.get("NEXT_REVIEW_ON") != null) && (((Long)resDetails.get("NEXT_REVIEW_ON")).longValue()!=0) && resDetails.get("NEXT_REVIEW_ON")!= ""){
				reviewDate = DateTime.longdateToString((Long)resDetails.get("NEXT_REVIEW_ON"), "yyyy-MM-dd,HH:mm:ss");
				date= reviewDate.split(",");
				String[] hours= date[1].split(":");
				if(hours!=null && !hours.equals("")){
					hrs = hours[0].trim();
					mins = hours[1].trim();
				}

			}
			if(date!= null)
				logger.log(Level.FINE, "editChangeAnalysisInfo(): changeID:"+changeid+" returning: type:"+type+" content:"+content+" date:"+date[0]+" hrs:"+hrs+" mins:"+mins+" resDetails:"+resDetails);
			else
				logger.log(Level.FINE, "editChangeAnalysisInfo(): changeID:"+changeid+" returning: type:"+type+" content:"+content+" resDetails:"+resDetails);

			// Without a review time, date stays null and even a REVIEW request gets the shorter
			// reply.
			if ((type != null) && (type.equals("REVIEW"))&& date!= null){
				out.print("{status :'success', content: '" + content + "',on: '"+resDetails.get(type + "_ON")+"',by: '"+contentEnteredBy+"',review_date: '"+date[0]+"',hours: '"+hrs+"',mins: '"+mins+"'}");
			} else {
				out.print("{status :'success', content: '" + content + "',on: '"+resDetails.get(type + "_ON")+"',by: '"+contentEnteredBy+ "' }");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			out.print("{status :'failure'}");
		}
	}

	/**
	 * Saves one or more downtime windows posted as parallel arrays. The reply embeds the JSON
	 * returned by saveDownTime as text, together with its key count. All of it runs in a user
	 * transaction that is rolled back on failure.
	 */
	public void saveDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{

		PrintWriter out = response.getWriter();
		StringBuffer data = new StringBuffer();

		try{
			ResourcesUtil.getInstance().getUserTransaction().begin();
			LinkedHashMap innerMap=new LinkedHashMap();
			LinkedHashMap outerMap=new LinkedHashMap();
			LinkedHashMap resMap=new LinkedHashMap();
			String changeid = request.getParameter("changeid");
			String[] desc = request.getParameterValues("downtimedesc");
			String[] start = request.getParameterValues("StartTimeHid");
			String[] end = request.getParameterValues("EndTimeHid");
			if(desc!=null){
				logger.log(Level.FINE, "saveDownTimeInfo(): input args changeid:"+changeid+
						" desc:"+Arrays.asList(desc)+" start:"+Arrays.asList(start)+ " end:"+Arrays.asList(end));
			}else{
				logger.log(Level.FINE, "saveDownTimeInfo(): input args changeid:"+changeid+
						" desc:"+desc+" start:"+start+ " end:"+end);
			}
			// downtimedesc drives the loop, so it must be present, and StartTimeHid and EndTimeHid
			// need at least as many entries; index i of each array forms one window. A blank start
			// or end is saved as 0, so starts ["1700", " "] give 1700 and 0.
			for(int i=0;i<desc.length;i++){
				long sttime = new Long("0");
				long etime = new Long("0");
				if(!start[i].trim().equals("")){
					sttime = new Long(start[i]);
				}
				else{
					start[i]="-";
				}
				if(!end[i].trim().equals("")){
					etime = new Long(end[i]);
				}
				else{
					end[i]="-";
				}            	
				innerMap=(LinkedHashMap)outerMap.get(i);
				if(innerMap==null)
				{
					innerMap= new LinkedHashMap();
				}
				// Each window becomes a map of changeid, desc, start and end, stored under its
				// index in outerMap; saveDownTime receives that map with the change id.
				innerMap.put("changeid",changeid);
				innerMap.put("desc",desc[i]);
				innerMap.put("start",sttime);
				innerMap.put("end",etime);
				outerMap.put(i,innerMap);
			}
			JSONArray dtarray = new JSONArray();
			JSONObject dtjson = cmAcc.saveDownTime(outerMap, changeid);
			logger.log(Level.FINE, "saveDownTimeInfo(): returning content:"+dtjson);
			// length is the number of keys in the returned JSON object, not a character count.
			out.print("{status:'success', content: '"+dtjson+ "', length:'"+dtjson.length()+"'}");
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch (Exception e){
			e.printStackTrace();
			out.print("{status:'failed'}");
			ServiceDeskUtil.rollback("Exception while rolling back transaction, save downtime"); //No I18N
		}
	}

	/**
	 * Deletes one downtime window by change id and downtime id; any exception is reported as
	 * status failed.
	 */
	public void deleteDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

		PrintWriter out = response.getWriter();

		try{
			String changeid = request.getParameter("changeid");
			String dtid = request.getParameter("dtid");
			logger.log(Level.FINE, "deleteDownTimeInfo(): changeid:"+changeid+" downtimeid:"+dtid);
			cmAcc.deleteDownTime(changeid, dtid);
			out.print("{status:'success'}");
		}
		catch (Exception e){
			e.printStackTrace();
			out.print("{status:'failed'}");
		}
	}


	/**
	 * Loads one downtime window for editing, with the description percent-encoded. A stored start
	 * or end of 0 means unset: it comes back as an empty display string with 0 as the raw value.
	 * Any other value is formatted for userIDL, and the raw stored value is sent alongside it.
	 */
	public void editDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{

		PrintWriter out = response.getWriter();
		try{
			logger.log(Level.FINE, "editDownTimeInfo(): ");
			String changeid = request.getParameter("changeid");
			String dtid = request.getParameter("dtid");
			logger.log(Level.FINE, "editDownTimeInfo(): input params: changeid:"+changeid+" downtimeid:"+dtid);
			Hashtable ht = cmAcc.getSingleDownTimeInfo(changeid,dtid);
			String desc =ht.get("desc").toString();
			desc = URLEncoder.encode(desc, "UTF-8");
			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
			Long startL = new Long("0");
			Long endL = new Long("0");
			String start ="";   
			SDResourceBundle bnd = new SDResourceBundle(request);
			if(!ht.get("start").toString().equals("0")){

				start = cmUtil.getTimeAsString(userIDL, (Long)ht.get("start"));
				startL = (Long)ht.get("start");
			}            
			String end = "";
			if (!ht.get("end").toString().equals("0")){
				end = cmUtil.getTimeAsString(userIDL, (Long)ht.get("end"));
				endL = (Long)ht.get("end");
			}
			logger.log(Level.FINE, "editDownTimeInfo(): changeid:"+changeid+" returing:"+desc+" start:"+start+
					" end:"+end);
			out.print("{status:'success', desc: '" + desc + "',start:'"+start+"',end:'"+end+"',startL:'"+startL+"',endL:'"+endL+"'}");
		}catch(Exception e){
			e.printStackTrace();
			out.print("{status:'failed'}");
		}
	}

	/**
	 * Saves the edited description and boundaries first and only then converts them for display. A
	 * missing or blank start or end is shown as the localised N/A text; any other value must be
	 * numeric and is formatted for userIDL. Only desc is percent-encoded in the reply.
	 */
	public void updateDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{

		PrintWriter out = response.getWriter();
		try{
			String changeid = request.getParameter("changeid");
			String dtid = request.getParameter("dtid");
			String desc = request.getParameter("desc");    
			String start = request.getParameter("start")  ;   
			String end = request.getParameter("end")    ; 
			SDResourceBundle bnd = new SDResourceBundle(request);
			logger.log(Level.FINE, "updateDownTimeInfo(): input params: changeid:"+changeid+" downtimeid:"+dtid+
					" desc:"+desc+" start:"+start+" end:"+end);
			cmAcc.updateSingleDownTimeInfo(changeid,dtid,desc,start,end);
			String naStr = bnd.getString("sdp.common.na");
			if (start==null || start.trim().equals("")){
				start = naStr;
			}            
			if (end==null || end.trim().equals("")){
				end = naStr;
			}
			// Checked against the N/A text, so a blank value replaced above is never parsed as a
			// number.
			if(!start.equals(naStr)){
				start = cmUtil.getTimeAsString(userIDL, new Long(start).longValue());
			}
			if(!end.equals(naStr)){
				end = cmUtil.getTimeAsString(userIDL, new Long(end).longValue());
			}
			desc = URLEncoder.encode(desc, "UTF-8");
			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
			logger.log(Level.FINE, "updateDownTimeInfo(): returning: changeid:"+changeid+" desc:"+desc+" start:"+start+
					" end:"+end);
			out.print("{status:'success', desc: '" + desc + "',start:'"+start+"',end:'"+end+"'}");
		}
		catch(Exception e){
			e.printStackTrace();
			out.print("{status:'failed'}");
		}
	}

	/**
	 * Removes an attachment from an analysis section. The operation parameter names the section,
	 * which gives the sub-module "Change_" + operation, and REVIEW in any letter case selects the
	 * Review stage.
	 */
	public void deleteAnalysisAttachment(HttpServletRequest request, HttpServletResponse response)throws Exception {

		PrintWriter out = response.getWriter();
		try{
			String changeid = request.getParameter("changeid");
			String attid = request.getParameter("attid");
			String operation = request.getParameter("operation");
			String stage = "planning";
		    if("REVIEW".equalsIgnoreCase(operation)){
		    	stage = "Review";
		    }
			String subModule = "Change_"+operation;
			String attName =request.getParameter("attname");


			logger.log(Level.FINE, "deleteAnalysisAttachment(): input params: changeid:"+changeid+" attid:"+attid);
			cmAcc.deleteAnalysisAttachment(attid, changeid, subModule, attName,stage);
			out.print("{status:'success'}");
		}
		catch(Exception e){
			e.printStackTrace();
			out.print("{status:'failed'}");
		}
	}

	/**
	 * Removes one approver from a change; changeid and userid must both be non-empty. When
	 * deleteApproverInfo returns true, the approver's non-login keys for the change are deleted
	 * and a removal notice is sent with the approver listed under the CAB role id. A false result,
	 * a missing id or an exception all give status failed.
	 */
	public void deleteApprover(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		try{

			String changeId = request.getParameter("changeid");
			String apprvrId = request.getParameter("userid");
			logger.log(Level.INFO,"deletApprover(): ChangeID: "+changeId+"  approver ID: "+apprvrId); 
			if(changeId!= null && !changeId.equals("") && apprvrId!= null && !apprvrId.equals("")){
				if( cmAcc.deleteApproverInfo( new Long(changeId), new Long(apprvrId), userIDL)) {
					ArrayList<Long> delList = new ArrayList<Long>();
					delList.add(new Long(apprvrId));
					cmUtil.deleteNonLoginKeys(new Long(changeId), delList);
					HashMap<Long, ArrayList> delUsers = new HashMap<Long, ArrayList>();
					delUsers.put(cmAcc.getRoleID("CAB"), delList);
					cmUtil.notifyRemovedUsers(delUsers, new Long(changeId));
					out.print("{status:'success'}");
				} else {
					out.print("{status:'failed'}");
				}

			}
			else{
				logger.log(Level.SEVERE,"deletApprover(): ChangeID : "+changeId+" Approver ID : "+apprvrId+" - Permission Denied ");
				out.print("{status:'failed'}");
			}
		}catch (Exception e) {
			e.printStackTrace();
			out.print("{status:'failed'}");
		}
	}

	/**
	 * Validates the approval action first and records it only when validation reports no error
	 * code. APPROVALID is optional: a missing value or the text "null" passes null. ITEMID must be
	 * numeric. The update itself reads its data from the request through updateApprovalDetails
	 * with module "Change".
	 */
	public void recommendOrRejectChange(HttpServletRequest request,	HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		String changeId = request.getParameter("ITEMID");
		String nonLoginKey = request.getParameter("KEY");
		String approvalId = request.getParameter("APPROVALID");
		logger.log(Level.FINE, "recommendOrRejectchange(): input params: changeId:"+changeId+" userId:"+userIDL);
		JSONObject resultJSON = new JSONObject();
		try{
				// Validating the incoming request
                Long approvalIdL = approvalId == null || "null".equals(approvalId) ? null : Long.valueOf(approvalId);
				HashMap<String, Object> validationResult = apprUtil.validateChangeApproval(approvalIdL, Long.valueOf(changeId), userIDL, nonLoginKey);
				
				// A non-null errorcode goes back to the caller as error_code with status failed,
				// and no update is made.
				Integer errorCode = (Integer) validationResult.get("errorcode");
				if(errorCode != null) {
					resultJSON.put("status", "failed");
					resultJSON.put("error_code", errorCode);
				} else {
					boolean status = apprUtil.updateApprovalDetails(request,"Change");
					if(!status){
						resultJSON.put("status", "failed");
						logger.log(Level.FINE, "recommendOrRejectChange():: failure in update Change approval status");
					} else {
						resultJSON.put("status", "success");
					}
				}
		
		} catch(Exception e){
			e.printStackTrace();
			resultJSON.put("status", "failed");
		}
		out.print(resultJSON.toString());
	}	
			/**
			 * Saves a single edited downtime value. changeId and dtId must be numeric; field and
			 * stage are passed unchanged to saveDTSpotEdit, and a blank modifiedDate saves 0. The
			 * reply carries the saved value formatted for userIDL.
			 */
			private void downTimeSpotEdit(HttpServletRequest request,
					HttpServletResponse response) throws Exception {
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				SDResourceBundle bnd = new SDResourceBundle(request);
				try {
					Long changeId = new Long(request.getParameter("changeId"));
					Long dtId = new Long(request.getParameter("dtId"));
					String newDate = request.getParameter("modifiedDate");
					Long modifiedDate = new Long(0);
		                         String stage = request.getParameter("stage");
					if (!newDate.trim().equals("")) {
						modifiedDate = new Long(newDate);
					}
					String field = request.getParameter("field");

					logger.log(Level.FINE,"downTimeSpotEdit(): input args: changeId:"+changeId+" dtId:"+dtId+ " modifiedDate"+modifiedDate+" field"+field);
					cmAcc.saveDTSpotEdit(changeId, dtId, modifiedDate, field,stage);
					String dispVal = cmUtil.getTimeAsString(userIDL, modifiedDate);
					logger.log(Level.FINE,"downTimeSpotEdit(): returing vals: dispVal"+dispVal);
					out.print("{status:'success',dispVal:'" + dispVal + "'}");
				}catch(Exception e){
					e.printStackTrace();
					out.print("{status:'failure'}");
				}               

			}

			/**
			 * Records a change's closure with a closure code, comments and inline images, then
			 * reads the closure back and replies through org.json, so the values need no
			 * percent-encoding. closeCode must be numeric, and the KEY parameter is passed as the
			 * auth key to both calls.
			 */
			public void saveChangeClosureInfo(HttpServletRequest request, HttpServletResponse response) throws Exception{

				PrintWriter out = response.getWriter();
				try{
					String changeid = request.getParameter("changeid");
					String comments= request.getParameter("comments");
					Long closureCode = Long.parseLong(request.getParameter("closeCode"));
					String authKey = request.getParameter("KEY");
					String[] images =null;
					// Same inlineimages rule as saveChangeAnalysisInfo: a comma-separated first
					// value is split, otherwise all values are used.
					if(request.getParameterValues("inlineimages")!=null && request.getParameterValues("inlineimages")[0].toString().contains(",")){
						images = request.getParameterValues("inlineimages")[0].toString().split(",");
					}else{
						images = request.getParameterValues("inlineimages");
					}
					String mode = request.getParameter("mode");
					String path = request.getParameter("path");
					if(images!=null){
						logger.log(Level.FINE, "saveChangeClosueInfo() : input args: changeid:"+changeid+" comments:"+comments+
								" closureCode:"+closureCode+" userId:"+userIDL+" mode:"+mode+" path:"+path+" images:"+Arrays.asList(images));
					}else{
						logger.log(Level.FINE, "saveChangeClosueInfo() : input args: changeid:"+changeid+" comments:"+comments+
								" closureCode:"+closureCode+" userId:"+userIDL+" mode:"+mode+" path:"+path+" images:"+images);
					}
				    cmAcc.saveChangeClosureDtls(Long.parseLong(changeid), closureCode, comments, userIDL, authKey,images,mode,path);
					HashMap clsDetails = cmAcc.getChangeClosureDtls(Long.parseLong(changeid), userIDL, authKey);
					String on = cmUtil.getTimeAsString(userIDL, (Long)clsDetails.get("CLOSED_ON"));                   	
					response.setContentType("text/html");
					// Stored comments replace the submitted text when present, so the reply shows
					// what was actually saved.
					if(clsDetails.get("COMMENTS")!=null){
						comments =(String)clsDetails.get("COMMENTS");
					}        
					String clsName = clsDetails.get("NAME").toString();
					String closedBy = (String)clsDetails.get("CLOSED_BY");
					logger.log(Level.FINE, "saveChangeClosueInfo() : returning closecode:"+closureCode+" clName:"+clsName+" comments:"+comments+
							" on:"+on+" by:"+clsDetails.get("CLOSED_BY"));
					
					JSONObject returnJson = new JSONObject();
					returnJson.put("status", "success");
					returnJson.put("closecode",closureCode);
					returnJson.put("name", clsName);
					returnJson.put("comments", comments);
					returnJson.put("on", on);
					returnJson.put("by", closedBy);
					out.print(returnJson);
				}
				catch (Exception e){
					e.printStackTrace();
					out.print("{status: 'failure'}");
				}
			}

			/**
			 * Reads the saved closure for the edit form. Comments are percent-encoded and empty
			 * when none are stored, the closure code comes from the ID entry, and CLOSED_ON and
			 * CLOSED_BY are sent as stored.
			 */
			public void editChangeClosureInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

				try{
					String changeid = request.getParameter("changeid");
					String authKey = request.getParameter("KEY");
					HashMap clsDetails = cmAcc.getChangeClosureDtls(Long.parseLong(changeid), userIDL, authKey);
					PrintWriter out = response.getWriter();
					String comments = "";
					if(clsDetails.get("COMMENTS")!=null){
						comments = URLEncoder.encode((String)clsDetails.get("COMMENTS"),"UTF-8");
					}
					Long closureCode = (Long) clsDetails.get("ID");
					comments = StringUtil.getInstance().replaceSomeString(comments, "+", "%20");
					logger.log(Level.FINE, " editChangeClosureInfo() returing: closecode:"+closureCode+" comments:"+comments+
							" on:"+clsDetails.get("CLOSED_ON")+" by:"+clsDetails.get("CLOSED_BY"));
					out.print("{status :'success', closecode:'" + closureCode +"',comments: '" + comments + "',on: '"+clsDetails.get("CLOSED_ON")+"',by: '"+clsDetails.get("CLOSED_BY")+ "' }");
				}
				catch (Exception e){
					e.printStackTrace();
					response.getWriter().print("{status :'failure'}");
				}

			}

			/**
			 * Tells the client which closure blocks to hide and show. When closure details exist,
			 * detailsdiv_CLOSE is hidden and the stored comments are sent encoded as value.
			 * Otherwise detailswithcontent_CLOSE is hidden and value is empty; hiddendiv_CLOSE is
			 * always the block to show.
			 */
			private void enterClosureDetails(HttpServletRequest request,HttpServletResponse response) throws Exception {
				response.setContentType("text/html");
				String changeId = request.getParameter("changeid");
				String authKey = request.getParameter("KEY");
				HashMap mp = cmAcc.getChangeClosureDtls(new Long(changeId), userIDL, authKey);
				String toBeHidden ="";
				String toBeShown ="hiddendiv_CLOSE";
				String value="";
				if (mp!=null && mp.size()>0){
					if(mp.get("COMMENTS")!=null){
						value = URLEncoder.encode((String) mp.get("COMMENTS"),"UTF-8");
					}
					toBeHidden ="detailsdiv_CLOSE";
				}else{
					toBeHidden ="detailswithcontent_CLOSE";
				}

				PrintWriter out = response.getWriter();
				logger.log(Level.FINE,"enterClosureDetails() input args:changeId" + changeId+" data: mp:"+mp+ " returning toBeHidden:"+toBeHidden+" toBeShown:"+toBeShown+" value:"+value );
				out.print("{status: 'success',toBeHidden: '" + toBeHidden + "',toBeShown:'"+toBeShown+"',value:'"+value+"'}");
				out.close();
			}       

			/**
			 * Loads one row of an admin list table by id and table name and replies with its name,
			 * description and deleted flag, adding extra fields for workflows and roles. The name
			 * comes from DISPLAYNAME for ChangeRoles and Change_StageDefinition and from NAME
			 * otherwise; NAME and DESCRIPTION must be non-null.
			 */
			private void getInfoForCommonList(HttpServletRequest request, HttpServletResponse response)  throws Exception{

				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				SDResourceBundle bnd = new SDResourceBundle(request);

				try {
					String id = request.getParameter("commonid");
					String tableName = request.getParameter("tableName");
					Row row = cmAcc.getInfoForCommonList(id,tableName);
					String nameVal = row.get("NAME").toString();
					if ((tableName.equals("ChangeRoles")) || (tableName.equals("Change_StageDefinition")))
					{
						nameVal = row.get("DISPLAYNAME").toString();
					}         
					nameVal = URLEncoder.encode(nameVal, "UTF-8");
					nameVal = StringUtil.getInstance().replaceSomeString(nameVal, "+", "%20");
					String descVal = row.get("DESCRIPTION").toString();
					descVal = URLEncoder.encode(descVal, "UTF-8");
					descVal = StringUtil.getInstance().replaceSomeString(descVal, "+", "%20");
					Boolean isDeleted =(Boolean)row.get("ISDELETED");
					
					logger.log(Level.FINE , "getInfoForCommonList(): id:"+id+" tableName:"+tableName);
					// For workflows the reply adds the emergency and default flags, the default
					// workflow name, a localised message built from that name, and the workflow's
					// attachment.
					if ((tableName != null) && (tableName.equals("ChangeWF_Definition"))){
						
						Boolean isEmergency = (Boolean)row.get("ISEMERGENCY");
						Boolean isDefault = (Boolean)row.get("ISDEFAULT");
						String defWF = cmAcc.getDefaultWFName();
						String defaultmsg = bnd.getString("sdp.admin.change.listview.default.msg",new Object[] { defWF });
						defaultmsg = URLEncoder.encode(defaultmsg, "UTF-8");
						defaultmsg = StringUtil.getInstance().replaceSomeString(defaultmsg, "+", "%20");
						defWF = URLEncoder.encode(defWF, "UTF-8");
						defWF = StringUtil.getInstance().replaceSomeString(defWF, "+", "%20");
						
						Map attmap = cmAcc.getChangeWFAttachmentMap();
						String attName = null;
						// The attachment map is keyed by the workflow id as a Long and must hold
						// an entry for it. An empty entry leaves attName, attId and attKey null,
						// and they print as the text null.
						HashMap attDet =  (HashMap)attmap.get(new Long(id)) ;
						Long attId = null;
						String attKey = null;
						if(!attDet.isEmpty()) {
							attName = attDet.get("attname").toString();
							attId = (Long)attDet.get("attid");
							attKey = (String)attDet.get("key");
						}

						logger.log(Level.FINE , "getInfoForCommonList() For WF: returning values: defWF:"+defWF+" id"+id+" nameVal:"+nameVal+" descVal:"+
								descVal+" isemergency:"+isEmergency+" isdefault:"+isDefault+
								" isDeleted:"+isDeleted+" defaultmsg: "+defaultmsg+" attName:"+attName+" attId:"+attId+" attKey:"+attKey);
						out.print("{status: 'success', defWF: '" + defWF + "', id: '" + id + "', name: '" + nameVal + "', desc: '" + descVal + "', isemergency: '" + 
								isEmergency + "',isdefault: '" + isDefault+ "',isdeleted:'"+isDeleted+"',defaultmsg:'"+defaultmsg+"',attName:'"+attName+"',attId:'"+attId+"',attKey:'"+attKey+"' }");
					}
					else if ((tableName != null) && (tableName.equals("ChangeRoles"))){
						// For roles the reply adds the user type, the internal NAME
						// percent-encoded, and the permission model JSON embedded as text.
						String userType = row.get("USERTYPE").toString();
						String internalName = row.get("NAME").toString();
						internalName = URLEncoder.encode(internalName, "UTF-8");
						internalName = StringUtil.getInstance().replaceSomeString(internalName, "+", "%20");
						JSONObject permissionModel = cmAcc.getPermissionEnabledForRoles(id);
						logger.log(Level.FINE , "getInfoForCommonList() For ChangeRoles: returning values: id:"+id+" name:"+nameVal+" desc:"+descVal+" permissionmodel:"+permissionModel+" isdeleted:"+isDeleted+"' usertype:"+userType+" internalName:"+internalName);
						out.print("{status: 'success', id: '" + id + "', name: '" + nameVal + "', desc: '" + descVal + "', permissionmodel: '" +  permissionModel + "',isdeleted:'"+isDeleted+"',usertype:'"+userType+"',internalName:'"+internalName+"' }");
					}
					else{
						logger.log(Level.FINE , "getInfoForCommonList() For other case: returning values: id:"+id+" nameVal:"+nameVal+" desc:"+descVal+" isdeleted:"+isDeleted);
						out.print("{status: 'success', id: '" + id + "', name: '" + nameVal + "', desc: '" + descVal + "',isdeleted:'"+isDeleted+"' }");
					}
				}catch (Exception e){
					e.printStackTrace();
					out.print("{status:'failure'}");
				}
				out.close();
			}

			/**
			 * val holds "stageId,statusId". Only the stage id is used: it is parsed to a Long key
			 * for the stage map, and the stage name found there is returned encoded, with the
			 * status-to-roles model JSON embedded as text.
			 */
			private void updateRoles(HttpServletRequest request,HttpServletResponse response) throws Exception {
				response.setContentType("text/html");
				String stagestatus = request.getParameter("val");
				logger.log(Level.FINE, "updateRoles() input args: stagestatus:"+stagestatus);
				String[] st =stagestatus.split(",");
				TreeMap stagedetails = cmAcc.getStageDetails();
				String stageName = stagedetails.get(Long.parseLong(st[0])).toString();
				stageName = URLEncoder.encode(stageName, "UTF-8");
				stageName = StringUtil.getInstance().replaceSomeString(stageName, "+", "%20");
				PrintWriter out = response.getWriter();
				JSONObject statustorolesmodel = cmAcc.getStatusToRolesModel();
				logger.log(Level.FINE,"updateRoles() stageDetails:"+stagedetails+" stageName:"+stageName+" statusrolesmodel:"+statustorolesmodel);
				out.print("{status: 'success',stagename: '" + stageName + "', statustorolesmodel: '" + statustorolesmodel + "'}");
				out.close();
			}    

			/**
			 * Returns the transition configured for one workflow status: the action name, the next
			 * stage and status, the statuses to notify, and the status-to-roles model. Entries
			 * missing from the configuration fall back to "Submission", "Requested", id 0 or empty
			 * text.
			 */
			private void getWFStatusInfo(HttpServletRequest request,HttpServletResponse response) throws Exception {

				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				Long statusid =  Long.parseLong(request.getParameter("statusid"));
				Long stageid = null;
				// stageid may be missing or the text "null", and both mean no stage; statusid and
				// wfid must be numeric.
				if(request.getParameter("stageid")!=null && !request.getParameter("stageid").equals("null")){
					stageid = Long.parseLong(request.getParameter("stageid"));
				}
				Long wfid = Long.parseLong(request.getParameter("wfid"));
				logger.log(Level.FINE,"getWFStatusInfo() input args: statusid: "+statusid+" stageid:"+stageid+" wfid:"+wfid); 
				TreeMap detailsMap = cmAcc.getWorkflowConfigurationDetails(wfid,stageid,false);
				Set dset = detailsMap.keySet();
				Iterator itr = dset.iterator();
				// The configuration map is keyed by status id as a Long and must contain the
				// requested status.
				TreeMap detailstable =(TreeMap) detailsMap.get(statusid);
				String actionname = "";
				String notify_current = "";
				String nextstagename = "Submission";
				Long nextstageid = new Long("0");
				String nextstatusname = "Requested";
				Long nextstatusid = new Long("0");
				String notify_next = "";
				String notify_currentstatusid ="";
				String notify_nextstatusid ="";

				if(detailstable.get("actionname")!=null){
					actionname = (String)detailstable.get("actionname");
					actionname = URLEncoder.encode(actionname, "UTF-8");
					actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
				} 
				if(detailstable.get("nextstatusname")!=null){
					nextstatusname = (String)detailstable.get("nextstatusname");
					nextstatusname = URLEncoder.encode(nextstatusname, "UTF-8");
					nextstatusname = StringUtil.getInstance().replaceSomeString(nextstatusname, "+", "%20");
				}
				if(detailstable.get("nextstatusid")!=null){
					nextstatusid = (Long)detailstable.get("nextstatusid");
				}
				if(detailstable.get("nextstagename")!=null){
					nextstagename = (String)detailstable.get("nextstagename");
					nextstagename = URLEncoder.encode(nextstagename);
					nextstagename = StringUtil.getInstance().replaceSomeString(nextstagename, "+", "%20");
				} 
				if(detailstable.get("nextstageid")!=null){
					nextstageid = (Long)detailstable.get("nextstageid");
				}

				if(detailstable.get("notify_currentstatusname")!=null){
					notify_current = (String)detailstable.get("notify_currentstatusname");
					notify_current = URLEncoder.encode(notify_current);
					notify_current = StringUtil.getInstance().replaceSomeString(notify_current, "+", "%20");
				}

				if(detailstable.get("notify_nextstatusname")!=null){
					notify_next = (String)detailstable.get("notify_nextstatusname");
					notify_next = URLEncoder.encode(notify_next);
					notify_next = StringUtil.getInstance().replaceSomeString(notify_next, "+", "%20");
				}
				if (detailstable.get("notify_currentstatusid")!=null){
					notify_currentstatusid = detailstable.get("notify_currentstatusid").toString();
				}
				if (detailstable.get("notify_nextstatusid")!=null){
					notify_nextstatusid = detailstable.get("notify_nextstatusid").toString();
				}
				JSONObject statustorolesmodel = cmAcc.getStatusToRolesModel();
				logger.log(Level.FINE, " getWFStatusInfo() actionname: "+actionname+" nextstagename:"+nextstagename+" nextstatusname: '"+nextstatusname+
						" nextstatusid:"+nextstatusid+" nextstageid:"+nextstageid+" notify_current:"+notify_current+" notify_next:"+notify_next+
						" notify_currentid:"+notify_currentstatusid+" notify_nextid:"+notify_nextstatusid+" statustorolesmodel:"+statustorolesmodel);
				out.print("{status: 'success', actionname: '" + actionname + "', nextstagename: '" + nextstagename + "',nextstatusname: '" + nextstatusname +
						"',nextstatusid: '" + nextstatusid + "', nextstageid: '" + nextstageid+"',notify_current: '" + notify_current + "', notify_next: '" +
						notify_next + "' ,notify_currentid: '" + notify_currentstatusid +  "' ,notify_nextid: '" + notify_nextstatusid	+ "', statustorolesmodel: '"+ statustorolesmodel +"'}");
				out.close();
			}        

			/**
			 * Saves the next stage, next status and notify lists for one workflow status.
			 * stagestatus is "stageId,statusId"; both display names are read from the definition
			 * tables before saving. They are sent back percent-encoded only when
			 * saveWFStatusDetails returns true.
			 */
			private void saveWFStatusInfo(HttpServletRequest request,HttpServletResponse response) throws Exception {

				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				String wfid = request.getParameter("wfid");
				String statusid = request.getParameter("statusid");
				String stagestatus = request.getParameter("stagestatus");
				String notify_current = request.getParameter("notify_current");
				String notify_next = request.getParameter("notify_next");
				String[] st =stagestatus.split(",");
				logger.log(Level.FINE, "saveWFStatusInfo() input args: wfid:"+wfid+" statusid:"+statusid+
						" stagestatus:"+stagestatus+" notify_current:"+notify_current+" notify_next:"+notify_next);
				Criteria stagecri = new Criteria(Column.getColumn("Change_StageDefinition","WFSTAGEID"),st[0],QueryConstants.EQUAL); //No I18N
				String nextstage = (String)DBUtilities.getInstance().getResultObject("Change_StageDefinition", stagecri, "DISPLAYNAME"); //No I18N 
				// A missing stage or status row leaves the name null, and it prints as the text
				// null.
				if(nextstage!=null){
					nextstage = URLEncoder.encode(nextstage, "UTF-8");
					nextstage = StringUtil.getInstance().replaceSomeString(nextstage, "+", "%20");
				}
				Criteria statuscri = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"),st[1],QueryConstants.EQUAL); //No I18N
				String nextstatus =(String) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", statuscri, "STATUSDISPLAYNAME"); //No I18N 
				if(nextstatus!=null){
					nextstatus = URLEncoder.encode(nextstatus, "UTF-8");
					nextstatus = StringUtil.getInstance().replaceSomeString(nextstatus, "+", "%20");}
				 Boolean status = false;
				   status =  cmAcc.saveWFStatusDetails(wfid, statusid, st[0], st[1],notify_current,notify_next);
				logger.log(Level.FINE,"saveWFStatusInfo()  returning values nextstage:"+nextstage+" nextstatus:"+nextstatus);
				if (status){
					out.print("{status: 'success',nextstage: '" + nextstage + "',nextstatus: '" + nextstatus + "'}");
				}else{
					out.print("{status :'failure'}");
				}
				out.close();
			}

			/**
			 * Returns one status definition together with its notification template. Statuses are
			 * looked up under stageid + "_" + statusid, so stage 2 and status 7 give "2_7", and
			 * that entry must exist.
			 */
			private void getStatusInfo(HttpServletRequest request,HttpServletResponse response) throws Exception {
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				String statusid =  request.getParameter("statusid");
				String stageid = request.getParameter("stageid");
				String id = stageid+"_"+statusid;
				logger.log(Level.FINE,"getStatusInfo() input args: statusid:"+statusid+" stageid:"+stageid);
				TreeMap detailsMap = cmAcc.getAllStageVsStatusDetails();
				TreeMap statusdetails = (TreeMap)detailsMap.get(id);
				// An empty map stands in when the status has no notify id, which leaves subject
				// and notify_desc empty.
				ReadOnlyMap<String, String> notifyMap = new ReadOnlyMap();
				if(statusdetails.get("notifyid")!=null && statusdetails.get("notifyid")!=""){
					long notifyId = new Long(statusdetails.get("notifyid").toString());
					notifyMap = cmAcc.getNotificationTemplateInfo(notifyId);
					logger.log(Level.FINE,"getStatusInfo() notifyMap for notifid:"+notifyId+" -notifyMap:"+notifyMap);
				}
				String statusname = "";
				String actionname = "";
				String description = "";
				String notify_id = "";
				String notify_name ="";
				String subject ="";
				String notify_desc ="";
				String isprominent = statusdetails.get("isprominent").toString();
				String isdeleted = statusdetails.get("isdeleted").toString();

				if(statusdetails.get("actionname")!=null){
					actionname = (String)statusdetails.get("actionname");
					actionname = URLEncoder.encode(actionname, "UTF-8");
					actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
				} 
				if(statusdetails.get("currentstatusdispname")!=null){
					statusname = (String)statusdetails.get("currentstatusdispname");
					statusname = URLEncoder.encode(statusname, "UTF-8");
					statusname = StringUtil.getInstance().replaceSomeString(statusname, "+", "%20");	
				} 
				if(statusdetails.get("description")!=null){
					description = (String)statusdetails.get("description");
					description = URLEncoder.encode(description, "UTF-8");
					description = StringUtil.getInstance().replaceSomeString(description, "+", "%20");
				} 
				if(statusdetails.get("notify_currentstatusid")!=null && statusdetails.get("notify_currentstatusid")!="-"){
					notify_id = statusdetails.get("notify_currentstatusid").toString();
				}
				if(statusdetails.get("notify_currentstatusname")!=null){
					notify_name = (String)statusdetails.get("notify_currentstatusname");
					notify_name =  URLEncoder.encode(notify_name, "UTF-8");
					notify_name = StringUtil.getInstance().replaceSomeString(notify_name, "+", "%20");
				}
				if(notifyMap.get("subject")!=null){
					subject = notifyMap.get("subject");
					subject = URLEncoder.encode(subject, "UTF-8");
					subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
				}
				if(notifyMap.get("desc")!=null){
					notify_desc = notifyMap.get("desc");
					notify_desc = URLEncoder.encode(notify_desc, "UTF-8");
					notify_desc = StringUtil.getInstance().replaceSomeString(notify_desc, "+", "%20");
				}
				logger.log(Level.FINE,"getStatusInfo() return vals: actionname:"+actionname+" statusname:"+
						statusname+" description:"+description+" notify_id:"+notify_id+
						" notify_name:"+notify_name+" subject:"+subject+" notify_desc:"+notify_desc+
						" isprominent:"+isprominent+" isdeleted:"+isdeleted);
				out.print("{status: 'success', actionname: '" + actionname + "', statusname: '" + statusname + "', description: '" + description + "',notify_id: '" + notify_id +  
						"', notify_name: '" + notify_name +	"',subject: '" + subject +"',notify_desc: '" + 
						notify_desc + "', isprominent: '" + isprominent+  "',isdeleted:'"+isdeleted+"'}");
				out.close();     
			}

			/**
			 * Updates one status definition when mode is "edit" and replies with the submitted
			 * values percent-encoded, plus the new content id, the prominence flag and a success
			 * message. Any other mode skips the update and replies with contentid null. Failures
			 * go through setOutputStream, with a status chosen by exception type.
			 */
			private void saveStatusInfo(HttpServletRequest request,HttpServletResponse response) throws Exception {

				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				SDResourceBundle bnd = new SDResourceBundle(request);  
				try {
					String mode =  request.getParameter("mode");
					String statusid = request.getParameter("statusid");
					String stageid = request.getParameter("stageid");
					String statusname = request.getParameter("statusname");
					String actionname = null;
					if(request.getParameter("actionname")!=null && !request.getParameter("actionname").trim().equals("")){
						actionname = request.getParameter("actionname") ;
					}
					// A missing description and a missing notify_name default to a single space.
					String description =" ";
					if(request.getParameter("description")!=null && !request.getParameter("description").equals("")){
						description = request.getParameter("description"); 
					}

					String notify_name = " ";
					if(request.getParameter("notify_name")!=null && !request.getParameter("notify_name").equals("")){
						notify_name = request.getParameter("notify_name");
						// Strips every ", None" entry, so "Owner, None" becomes "Owner".
						notify_name =notify_name.replaceAll(", None", "");
					}
					String notify_to = request.getParameter("notify_id");
					String subject = request.getParameter("subject");
					String message = request.getParameter("message");
					// The notification body is cleared of junk markup and reduced to clean HTML
					// before it is saved.
					message = StringUtil.removeJunkInNotification(message);
					message = StringUtil.getInstance().getCleanHTML(message);
					Boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));

					logger.log(Level.FINE,"saveStatusInfo() input args: mode:"+mode+" statusid:"+statusid+
							" stageid:"+stageid+" statusname:"+statusname+" actionname:"+actionname+
							" description:"+description+" notifyname:"+notify_name+" notify_to:"+notify_to+
							" subject:"+subject+" message:"+message+" isdeleted:"+isdeleted);
					Long contentid = null;
					if(mode.equals("edit")){        		
						contentid = cmAcc.updateStatusInfo(stageid, statusid, statusname, actionname, description, subject, message, notify_to,isdeleted);
					}        	
					String succMsg = bnd.getString("sdp.admin.change.statusupdated.successmsg",new Object[]{statusname});
					succMsg = URLEncoder.encode(succMsg, "UTF-8");
					succMsg = StringUtil.getInstance().replaceSomeString(succMsg, "+", "%20");
					statusname =URLEncoder.encode(statusname, "UTF-8");
					statusname = StringUtil.getInstance().replaceSomeString(statusname, "+", "%20");
					if (actionname != null)
					{
						actionname = URLEncoder.encode(actionname, "UTF-8");
						actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
					}                	
					description = URLEncoder.encode(description, "UTF-8");
					description = StringUtil.getInstance().replaceSomeString(description, "+", "%20");
					notify_name = URLEncoder.encode(notify_name, "UTF-8");
					notify_name = StringUtil.getInstance().replaceSomeString(notify_name, "+", "%20");
					// A notify list that was exactly "None" is shown as "-".
					if(notify_name.equals("None")){
						notify_name = "-";
					}
					String id = stageid + "_" + statusid;
					TreeMap detailsMap = cmAcc.getAllStageVsStatusDetails();
					TreeMap statusdetails = (TreeMap)detailsMap.get(id);
					String isprominent = statusdetails.get("isprominent").toString();
					String currentStatusName = statusdetails.get("currentstatusname").toString();
					// The Requested status is always reported as prominent, whatever its stored
					// flag says.
					if(currentStatusName.equals("Requested")){
						isprominent ="true";
					}
					logger.log(Level.FINE,"saveStatusInfo() return vals: statusname: '"+statusname+" actionname:"+actionname+
							" desc:"+description+" notify_name:"+notify_name+" contentid:"+contentid+
							" isdeleted:"+isdeleted+" isprominent"+isprominent+" successMsg:"+succMsg);
					out.print("{status: 'success',statusname: '" + statusname + "',actionname: '" +  actionname + "',desc:'" + description + 
							"',notify_name:'"+ notify_name + "',contentid:'" +  contentid + "',isdeleted:'"+isdeleted+"',isprominent:'"+isprominent+"',successMsg:'"+succMsg+"'}");
				}catch(DataAccessException dae){
					setOutputStream("alreadyexist",bnd.getString("sdp.change.alreadyexists"),out,dae);
					
				}catch(UnauthorizedAccessException ex){
					String message = bnd.getString("sdp.common.userprivilege");
					String status = "notallowed";
					setOutputStream(status,message,out,ex);
					
				}catch(ServiceDeskException sde){
					String message = bnd.getString("sdp.change.exception.msg");
					String status ="failure";
					if(sde.getErrorCode()==50004){
						message = bnd.getString("sdp.admin.change.status.prominent.delete");
						status ="notallowed";
					}else if(sde.getErrorCode()==50008){
						message = bnd.getString("sdp.common.noprivilege");
					}
					setOutputStream(status,message,out,sde);
				}
				catch(Exception e){
					setOutputStream("failure",bnd.getString("sdp.change.exception.msg"),out,e);	
				}       
				out.close();
			}

				/**
				 * Prints the stack trace and writes status and message as a literal. Both are
				 * percent-encoded, but only the message has "+" turned into "%20". An error while
				 * encoding is printed and leaves the reply empty.
				 */
				private void setOutputStream(String status,String message,PrintWriter out,Exception e){
						e.printStackTrace();
						try
						{
							message = URLEncoder.encode(message, "UTF-8");
							status = URLEncoder.encode(status, "UTF-8");
							message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
							out.print("{status :'"+status+"',message :'"+message+"'}");
						}catch(Exception ex){
							ex.printStackTrace();
						}
					
				}

				/**
				 * Returns the default notification subject and message, both percent-encoded. A
				 * ServiceDeskException is rethrown to doPost, where code 50008 forwards to the
				 * auth error page; other exceptions give status failure.
				 */
				private void getDefaultStatus_TemplateInfo(HttpServletRequest request,	HttpServletResponse response) throws Exception {
					response.setContentType("text/html");
					PrintWriter out = response.getWriter();
					try{
						ReadOnlyMap<String, String> defaultTemplate = cmAcc.getDefaultTemplateContent();
						String subject = defaultTemplate.get("subject").toString();
						subject =URLEncoder.encode(subject, "UTF-8");
						subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
						String message = defaultTemplate.get("message").toString();
						message =URLEncoder.encode(message, "UTF-8");
						message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
						logger.log(Level.FINE,"getDefaultStatus_TemplateInfo() returning vals: subject:"+subject+" message:"+message);
						out.print("{status: 'success', subject: '"+subject+"',message: '"+message+ "'}");
					}catch(ServiceDeskException sde){
						throw sde;
					}
				catch(Exception e){
					e.printStackTrace();
					out.print("{status:'failure'}");
				}
		 }


				 /**
				  * Copies workflow wfID under a new name, description and emergency flag and
				  * replies with the new id. A DataAccessException is reported as duplicate.
				  */
				 private void saveAsWorkflow(HttpServletRequest request,HttpServletResponse response) throws Exception{
					response.setContentType("text/html");
					PrintWriter out = response.getWriter();
					try{
						String wfId = request.getParameter("wfID");
						String wfname = request.getParameter("wfname");
						String desc = request.getParameter("desc");
						Boolean isemergency = Boolean.valueOf(request.getParameter("isemergency"));
						logger.log(Level.FINE,"saveAsWorkflow() input args : wfId:"+wfId+" wfname:"+wfname+" desc:"+desc+" isemergency:"+isemergency);
						String dupId = cmAcc.duplicateWorkflow(wfId, wfname, desc, isemergency);
						logger.log(Level.FINE,"saveAsWorkflow() returning dupId:"+dupId);
						out.print("{status: 'success',dupid:'"+dupId+"'}");
					}catch(DataAccessException dae){
						dae.printStackTrace();
						out.print("{status: 'duplicate'}");
					}catch(Exception e){
						e.printStackTrace();
						out.print("{status: 'failure'}");
					}
					 out.close();
				 }

				 /**
				  * Maps each old status id to the new stage-status chosen on the form, read from
				  * "stageStatusDisplayID_" followed by the id, so id 12 reads
				  * stageStatusDisplayID_12; a missing parameter stores null. The mapping is saved
				  * through AccessTheChange before ChangeAdminUtil migrates to it.
				  */
				 private void saveMigrateStatus(HttpServletRequest request,HttpServletResponse response) throws Exception {
					response.setContentType("text/html");
					PrintWriter out = response.getWriter();
					LinkedHashMap newStatusMap = new LinkedHashMap();
					try{
						LinkedHashMap statusMap = cmAcc.getOldStatusDetails();
						logger.log(Level.FINE,"saveMigrateStatus(): data: statusMap:"+statusMap);
						Set stSet = statusMap.keySet();
						Iterator itr = stSet.iterator();
						while(itr.hasNext()){
							Long oldId = (Long)itr.next();
							newStatusMap.put(oldId,request.getParameter("stageStatusDisplayID_"+oldId));
						}
						logger.log(Level.FINE,"saveMigrateStatus(): to save and migrate: newStatusMap:"+newStatusMap);
						cmAcc.saveMigrateStatus(newStatusMap);
						ChangeAdminUtil.getInstance().migratetoNewStatus(newStatusMap);
						out.print("{status: 'success'}");
					}catch(Exception e){
						e.printStackTrace();
						out.print("{status: 'failed'}");
					}
					out.close();
				 }
				 /**
				  * Creates a status under stage newstageid, which must be numeric. The stage's
				  * display name is read before the save, so a failure there stops the save. A
				  * DataAccessException is reported as alreadyexists with a localised duplicate
				  * message.
				  */
				 private void addNewStatusForOldStatus(HttpServletRequest request,HttpServletResponse response) throws Exception {
					response.setContentType("text/html");
					SDResourceBundle bnd = new SDResourceBundle(request);  
					PrintWriter out = response.getWriter();
					 try{
						 String newStageId = request.getParameter("newstageid");
						 String newStageName = cmAcc.getStageDisplayName(new Long(newStageId),true);
						 newStageName = URLEncoder.encode(newStageName, "UTF-8");
						 newStageName = StringUtil.getInstance().replaceSomeString(newStageName, "+", "%20");
						 String newStatusName = request.getParameter("newstatusname");
						 String newStatusId = cmAcc.saveNewStatusForOldStatus(newStageId,newStatusName);
						 logger.log(Level.FINE,"addNewStatusForOldStatus() input args: newStageId:"+newStageId+" newStatusName:"+newStatusName+" returning: newStageName:"+newStageName+" newStatusId:"+newStatusId);
						 out.print("{status:'success',newstatusid:'"+newStatusId+"',newstagename:'"+newStageName+"'}");
					 }catch(DataAccessException dae){
						 String task = bnd.getString("sdp.tasks.Status");
						 String msg = bnd.getString("sdp.admin.common.failure.duplicate",new Object[]{task});
						 dae.printStackTrace();
						 out.print("{status:'alreadyexists',msg:'"+msg+"'}");	 
					 }catch(Exception e){
						 e.printStackTrace();
						 out.print("{status :'failure'}");	 
					 }
				 }
				 
				 /**
				  * Deletes a workflow attachment by its id; any exception gives status failure.
				  */
				 private void deleteChangeWfAttachment(HttpServletRequest request,HttpServletResponse response) throws Exception {
						response.setContentType("text/html");
						PrintWriter out = response.getWriter();
						try{
							String attId = request.getParameter("attid");
							logger.log(Level.FINE,"deleteChangeWfAttachment() input args: to delete: attId:"+attId);
							cmAcc.deleteChangeWFAttchment(attId);
							out.print("{status:'success'}");
						}catch(Exception e){
							e.printStackTrace();
							out.print("{status:'failure'}");
						}
					}

					private void getDefaultWFName(HttpServletRequest request,
							HttpServletResponse response) throws Exception {
						response.setContentType("text/html");
						PrintWriter out = response.getWriter();
						try{
							String defaultname = cmAcc.getDefaultWFName();
							defaultname = URLEncoder.encode(defaultname, "UTF-8");
							defaultname = StringUtil.getInstance().replaceSomeString(defaultname, "+", "%20");
							logger.log(Level.FINE," getDefaultWFName() returning defaultname:"+defaultname);
							out.print("{status: 'success',defaultname:'"+defaultname+"'}");
						}catch(Exception e){
							out.print("{status: 'failure'}");
						}
						out.close();
					}
					/**
					 * Copies change CHANGEID, which must be numeric, on behalf of userIDL and
					 * replies with the new id in msg. mandatorySkipped is added when copyChange
					 * reports that key. On failure the exception text goes into the reply.
					 */
					private void copychange(HttpServletRequest request,
							HttpServletResponse response) {
						response.setContentType("text/html"); 
						response.setCharacterEncoding("UTF-8"); 
						PrintWriter out = null;
						try {
							out = response.getWriter();
							String changeId = request.getParameter("CHANGEID");
							Long chgIdL = new Long(changeId);
								String userID = request.getParameter("USERID");
								logger.log(Level.INFO,"in CmClientUtilServlet Copy process for changeid"+chgIdL);
								HashMap newchange=cmAcc.copyChange(chgIdL.longValue(),userIDL);
								Long newId=(Long)newchange.get("CHANGEID");
								if(newchange.containsKey("MANDATORYSKIPPED")){
									Boolean status=(Boolean)newchange.get("MANDATORYSKIPPED");
									out.print("{status:'success',msg:'"+newId+"',mandatorySkipped:'"+status+"'}");
								}
								else
									out.print("{status:'success',msg:'"+newId+"'}");
								logger.log(Level.INFO,"in CmClientUtilServlet,after Copy process resultant id"+newId);
						} catch (Exception e) {
							logger.log(Level.INFO,"Exception while copying a change"+e.getMessage());
							String eMessage= e.getMessage();
							e.printStackTrace();
							out.print("{status :'failure','message':'"+eMessage+"'}");
						}
						out.close();
					}
					/**
					 * Returns the configuration of workflow wfid, fetched with a null stage and
					 * third argument true, serialised through org.json. A failure is only logged.
					 */
					private void getworkflow(HttpServletRequest request,
							HttpServletResponse response) {
						response.setContentType("text/html"); 
						response.setCharacterEncoding("UTF-8"); 
						PrintWriter out = null;
						try {
							String wfID = request.getParameter("wfid");
							Long wfIDL = Long.parseLong(wfID);
							out = response.getWriter();
							TreeMap wfConfig = cmAcc.getWorkflowConfigurationDetails(wfIDL,null,true);
							JSONObject wfConfigJson = new JSONObject(wfConfig);
							out.print(wfConfigJson.toString()); //No I18N
							
						}catch(Exception e){
							logger.log(Level.INFO,"Exception while getting workflow "+e.getMessage());
						}
						out.close();
					}
					
					/**
					 * Parses closure_rules as a JSON object and saves it as the change closure
					 * rules. The reply is JSON with a localised message; any failure, including
					 * input that does not parse, also sets HTTP 500.
					 */
					private void updateCloseMandFields(HttpServletRequest request, HttpServletResponse response) throws Exception{
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						SDResourceBundle bnd = new SDResourceBundle(request);
						JSONObject responseText = new JSONObject();
						try {
							String closureFields = request.getParameter("closure_rules");
							JSONObject newClosureRulesConfig = new JSONObject(closureFields);
							logger.log(Level.INFO,"updateCloseMandFields():: Closure Fields configuration when updating from Admin: "+newClosureRulesConfig);
							cmAcc.updateCloseMandFields(newClosureRulesConfig);
							responseText.put("message", bnd.getString("sdp.setup.closerules.success"));
							response.getWriter().print(responseText.toString());
						}catch(Exception e){
							logger.log(Level.SEVERE,"Exception while updating Change Closure Rules "+e.getMessage());
							responseText.put("message", bnd.getString("sdp.setup.closerules.failure"));
							response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							response.getWriter().print(responseText.toString());
						}
					}
					/**
					 * Updates the CIs linked to a change from the values parameter and replies
					 * with the refreshed list as a JSON-array string under CIDetails. changeID is
					 * parsed before the try, so a non-numeric id reaches doPost's
					 * NumberFormatException handler instead of this method's reply. Failures set
					 * HTTP 500, and code 50008 picks the no-permission message.
					 */
					private void updateCIsForChange(HttpServletRequest request, HttpServletResponse response) throws Exception{
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						SDResourceBundle bnd = new SDResourceBundle(request);
						Long changeID = Long.parseLong(request.getParameter("changeID"));
						Long userID = userIDL;
					
						String values =request.getParameter("values");
						JSONObject responseText = new JSONObject();
							try{
							cmAcc.updateCIsForChange(changeID,userID, values);
							responseText.put("message", bnd.getString("sdp.common.processcomp"));
							ArrayList newCIs = cmAcc.getAssetsForChange(changeID);
							responseText.put("CIDetails", new JSONArray(newCIs).toString());
							}catch(ServiceDeskException sde){
								response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								if(sde.getErrorCode()==50008){
									responseText.put("message",bnd.getString("sdp.change.stage.nopermission.foroperation"));
								}else{
								responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[] {bnd.getString("sdp.itil.common.asset")}));
								}
							}catch(Exception e){
								response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[] {bnd.getString("sdp.itil.common.asset")}));
							}
							response.getWriter().print(responseText);
						}
					/**
					 * Updates the services affected by a change from the values parameter. After
					 * the update, the change's current SLA id is read again and its name is
					 * returned as SLA_Name, together with the refreshed service list. Error
					 * handling follows updateCIsForChange, including changeID being parsed outside
					 * the try.
					 */
					public void updateServicesAffected(HttpServletRequest request, HttpServletResponse response) throws Exception{
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						SDResourceBundle bnd = new SDResourceBundle(request);
						Long changeID = Long.parseLong(request.getParameter("changeID"));
						Long userID = userIDL;
					
						String values =request.getParameter("values");
						JSONObject responseText = new JSONObject();
							try{
							cmAcc.updateServicesForChange(changeID, userID,values);
							responseText.put("message", bnd.getString("sdp.common.processcomp"));
							Long currentSLA = ChangeManagementUtil.getInstance().getChangeSLAID(changeID);
							responseText.put("SLA_Name", ChangeSLAUtil.getInstance().getName(currentSLA));
							ArrayList services = cmAcc.getServicesForChange(changeID);
							responseText.put("ServiceDetails", new JSONArray(services).toString());
							}catch(ServiceDeskException sde){
								response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								if(sde.getErrorCode()==50008){
									responseText.put("message",bnd.getString("sdp.change.stage.nopermission.foroperation"));
								}else{
								responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[] {bnd.getString("sdp.itil.common.serviceaffected")}));
								}
							}catch(Exception e){
								response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[] {bnd.getString("sdp.itil.common.serviceaffected")}));
							}
							response.getWriter().print(responseText);
						}
					
					/**
					 * Links or unlinks incidents given as repeated WORKORDERID values. DELETE=true
					 * is checked before ASSOCIATE=true, and with neither set nothing changes but
					 * success is still returned. REQUESTTYPE causedbychange in any letter case
					 * selects the caused-by-change relation.
					 */
					public void associateIncident(HttpServletRequest request, HttpServletResponse response) throws Exception {
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						String changeID = request.getParameter("CHANGEID");
						String[] incidents = request.getParameterValues("WORKORDERID");
						String from = request.getParameter("TAB");
						JSONObject responseJson = new JSONObject();
						try{
							if ( "true".equals(request.getParameter("DELETE"))) {
								if("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE"))) {
									cmAcc.dissociateIncidentsFromChange(changeID, incidents, userIDL, "causedbychange");
								} else {
									cmAcc.dissociateIncidentsFromChange(changeID, incidents, userIDL);
								}
							} else if ("true".equals(request.getParameter("ASSOCIATE"))) {
								if("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE"))) {
									cmAcc.associateIncidentsToChange(changeID, incidents, userIDL, "causedbychange");
								} else {
									cmAcc.associateIncidentsToChange(changeID, incidents, userIDL);
								}
							}
							responseJson.put("status", "success");
							// For the change tab, count adds the active and archived counts of
							// both relations, for example 2 + 1 + 0 + 3 = 6.
							if(from != null && from.equals("change")) {
								Long count = cmAcc.getIncidentsCount(new Long(changeID)) + cmAcc.getArcIncidentsCount(new Long(changeID)) + cmAcc.getIncidentsCount(new Long(changeID), "causedbychange") + cmAcc.getArcIncidentsCount(new Long(changeID), "causedbychange");
								responseJson.put("count", count);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							responseJson.put("status", "failed");
						}
						response.getWriter().print(responseJson);
					}
			        /**
			         * Links or unlinks problems given as repeated PROBLEMID values, with
			         * DELETE=true checked before ASSOCIATE=true. For the change tab, the reply
			         * adds the change's problem count.
			         */
			        public void associateProblem(HttpServletRequest request,HttpServletResponse response) throws Exception {
			                response.setContentType("application/json");
			                response.setCharacterEncoding("UTF-8");
			                String changeID = request.getParameter("CHANGEID");
			                JSONObject responseJson = new JSONObject();
			                String[] problems = request.getParameterValues("PROBLEMID");
			                String from = request.getParameter("TAB");

			                try {
			                        if ("true".equals(request.getParameter("DELETE"))) {
			                                cmAcc.dissociateProblemsFromChange(changeID, problems, userIDL);
			                        } else if ("true".equals(request.getParameter("ASSOCIATE"))) {
			                                cmAcc.associateProblemsToChange(changeID, problems, userIDL);
			                        }
			                        responseJson.put("status", "success");
									if(from != null && from.equals("change")) {
										int count = cmAcc.getProblemsCount(new Long(changeID));
										responseJson.put("count", count);
									}
			                }
			                catch (Exception e) {
			                        e.printStackTrace();
			                        responseJson.put("status", "failed");
			                }
							response.getWriter().print(responseJson);
			        }
				 }
