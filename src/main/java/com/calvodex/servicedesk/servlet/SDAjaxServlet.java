/*
 * Answers AJAX calls from the web client: doGet and doPost read the action, module, search, from
 * and tokenValue parameters and pass through a chain of checks, where the first matching branch
 * looks up, updates or builds JSON and usually returns. When no branch returns, the handler falls
 * through to printing requestedId, which holds 0, an id found by getMappedID or getOwnerID, or
 * null. getIdsAsArrayList parses the id lists used by the suggestion branches, and
 * getMySummaryDetails and getMyReminderDetails build the dashboard JSON. Each handler catches any
 * exception that escapes a branch and turns it into a 500 status.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.HeaderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.integrations.PmpIntegration;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This servlet would be invoked from ajax call from the client side and would
 * return the requested id of the particular Action to the client.
 * 
 */
public class SDAjaxServlet extends HttpServlet {

	/**
	 * Shared by both handlers and all helpers. Branch traces log at FINE, and completion and
	 * lookup messages log at INFO.
	 */
	private static Logger logger = Logger.getLogger(SDAjaxServlet.class
			.getName());

	/**
	 * Check order decides the outcome. A non-empty module is tried first, and inside it a
	 * non-empty search wins over from, which wins over the admin token save. The global action
	 * checks after that block run only if nothing earlier returned. For example, module=problem,
	 * search=42, action=getRequestedID sets requestedId to the PROBLEMID mapped to work order 42,
	 * matches none of the later checks, and is printed at the end.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {

			// Default reply type. Branches that answer with JSON set application/json before
			// printing.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			String action = request.getParameter("action");
			String module = request.getParameter("module");
			String search = request.getParameter("search");
			String from = request.getParameter("from");
			String tokenValue = request.getParameter("tokenValue");
			// Starts at 0, so a request that matches no lookup branch gets the text 0 as its
			// reply.
			Long requestedId = 0L;
			// The suggestion branches below act only when this is non-null.
			Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

			if (module != null && !(module.trim().equals(""))) {
				logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
				if (search != null && !(search.trim().equals(""))) {
					logger.log(Level.FINE, "SDAjaxServlet>>> Search :" + search);
					if (action != null && action.trim().equals("getRequestedID")) {
						logger.log(Level.FINE, "SDAjaxServlet>>> action :"+ action);
						// Change lookups are refused while ChangeModule is off. The reply is a
						// single-quoted object literal, not strict JSON, and its message comes
						// from the resource bundle for this request.
						if(("change".equalsIgnoreCase(module) || "causedbychange".equalsIgnoreCase(module)) && !HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){ //No I18N
							PrintWriter out = response.getWriter();
							ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
							String message = bnd.getString("sdp.change.license.error"); // No I18N
							out.print("{status :'failure',msg:'"+message+"'}");  // No I18N
							out.close();
							return;
						}
						// Every lookup here matches WORKORDERID against search and returns the
						// named id column of the first matching mapping row. The request module
						// instead returns the OWNERID from WorkOrderStates. A module not listed
						// leaves requestedId at 0.
						if (module.equalsIgnoreCase("change")) {
							requestedId = getMappedID("IncidentToChangeMapping","WORKORDERID", "CHANGEID", search);
						}else if (module.equalsIgnoreCase("causedbychange")) {
							requestedId = getMappedID("IncidentCausedByChange","WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("problem")) {
							requestedId = getMappedID("ProblemToIncidentMapping","WORKORDERID", "PROBLEMID", search);
						} else if (module.equalsIgnoreCase("arcproblem")) {
							requestedId = getMappedID("Arc_ProbToIncidentMapping","WORKORDERID", "PROBLEMID", search);
						} else if (module.equalsIgnoreCase("arcchange")) {
							requestedId = getMappedID("Arc_InciToChangeMapping","WORKORDERID", "CHANGEID", search);
						} else if(module.equalsIgnoreCase("arccausedbychange")){
							requestedId = getMappedID("Arc_InciCausedByChange","WORKORDERID", "CHANGEID", search);
						} else if (module.equalsIgnoreCase("survey")) {
							requestedId = getMappedID("SurveyResponseRequestMapping",	"WORKORDERID", "RESPONSEID", search);
						} else if (module.equalsIgnoreCase("request")) {
							requestedId = getOwnerID(search);
						} else if (module.equalsIgnoreCase("project")) {
							requestedId = getMappedID("WOToProjects","WORKORDERID", "PROJECTID", search);
						} else if (module.equalsIgnoreCase("arcwoproject")) {
							requestedId = getMappedID("Arc_WOToProjects","WORKORDERID", "PROJECTID", search);
						}
					} else if (action != null && action.trim().equals("swapconverse") 
							&& "Technician".equals(ServiceDeskUtil.getInstance().getUserType())//No I18N
							&& ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {//No I18N
						// Open only to technicians holding ModifyRequests. Here search is the
						// conversation id, or the notification id when type is Notification, in
						// any letter case.
						String columnName = "CONVERSATIONID";  //No I18N
						logger.log(Level.FINE, "SDAjaxServlet>>> Swap Converse");
						String tableName = request.getParameter("type"); //No I18N
						String isPublic = request.getParameter("isPublic"); //No I18N
						if(tableName.equalsIgnoreCase("Notification")) {//No I18N
							columnName="NOTIFICATIONID"; //No I18N
						}
						// The swap is applied before the history entry is written. Both use the
						// same table name and id, and isPublic is passed on as text to the first
						// call and as a boolean to the second.
						ConversationUtil.getInstance().updateSwapConverse(tableName,isPublic,columnName, search);
						ConversationUtil.getInstance().createHistoryForConv(tableName, Boolean.parseBoolean(isPublic), new Long(search), request.getParameter("woID")); //No I18N
					} else if (action != null && action.trim().equals("detach")
							&& "Technician".equals(ServiceDeskUtil.getInstance().getUserType())//No I18N
							&& ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {//No I18N
						logger.log(Level.INFO, "SDAjaxServlet>>> detach mappedId");
						// search can repeat. The single search value, which is the first one,
						// selects the parent record, and the whole array is passed on as the
						// incidents to detach. For example, search=10&search=11 with
						// module=problem finds the PROBLEMID mapped to work order 10 and detaches
						// 10 and 11 from it.
						String[] incidents = request.getParameterValues("search");
						if ("change".equalsIgnoreCase(module)) {
							requestedId = getMappedID("IncidentToChangeMapping","WORKORDERID", "CHANGEID", search);
							// When the first incident has no mapping, the lookup gives null and
							// nothing is detached. requestedId is then printed as null at the end.
							if (requestedId != null) CMPlanningReview.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(),module);
						}else if ("causedbychange".equalsIgnoreCase(module)) {
							requestedId = getMappedID("IncidentCausedByChange","WORKORDERID", "CHANGEID", search);
							if (requestedId != null) CMPlanningReview.getInstance().dissociateIncidentsFromChange(requestedId.toString(), incidents, ServiceDeskUtil.getInstance().getUserId(),module);
						} else if (module.equalsIgnoreCase("problem")) {
							requestedId = getMappedID("ProblemToIncidentMapping", "WORKORDERID", "PROBLEMID", search);
							if (requestedId != null) ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(requestedId.toString(),incidents, ServiceDeskUtil.getInstance().getUserId());
						} else if (module.equalsIgnoreCase("project")) {
						    logger.log(Level.FINE, "SDAjaxSevlet inside projecct module check and dissociation is completed{0}", search);
						    // Unlike the other modules, only the first search value is detached,
						    // wrapped as a one-element array.
						    requestedId = getMappedID("WOToProjects", "WORKORDERID", "PROJECTID", search);
						    logger.log(Level.FINE, "SDAjaxSevlet requestedId{0}", requestedId);
						    ProjectRequestAssociationUtil.getInstance().disassociateProjectToRequestInDB(requestedId, new Long[]{Long.valueOf(search)});
						}
					}
				} else if (from != null && !(from.trim().equals(""))) {
					// Every branch reached through from ends with a return. A request carrying
					// from therefore never reaches the action checks further down.
					if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getDetails")) {
						String solnids = request.getParameter("solnids");
						logger.log(Level.FINE, "solnids: {0}", solnids);
						// solnids may be bracketed or bare, such as [3,7] or 3,7.
						// getIdsAsArrayList turns both forms into Long values.
						if (solnids != null && !(solnids.trim().equals(""))
								&& loggedInUser != null) {
							JSONObject details = SuggestUtil.getInstance()
									.getSolutionDetailsAsJSON(
											getIdsAsArrayList(solnids),
											loggedInUser);
							logger.log(Level.FINE, details.toString());
							response.setContentType("application/json");
							response.getWriter().print(details);
						}
						return;
					} else if (module.equalsIgnoreCase("announcement")
							&& action.equalsIgnoreCase("getDetails")) {
						// Announcement details are built in the same way as solution details. An
						// empty or missing announceids ends the call with an empty body.
						String announceids = request.getParameter("announceids");
						if (announceids != null
								&& !(announceids.trim().equals(""))) {
							JSONObject details = SuggestUtil.getInstance()
									.getAnnouncementDetailsAsJSON(
											getIdsAsArrayList(announceids),
											false);
							logger.log(Level.FINE, details.toString());
							response.setContentType("application/json");
							response.getWriter().print(details);
						}
						return;
					} else if ((module.equalsIgnoreCase("solution") || module
							.equalsIgnoreCase("announcement"))
							&& action.equalsIgnoreCase("noteTime")) {
						// A missing or non-numeric currenttime throws here, and the outer catch
						// answers with status 500. The reply body is true or false, taken from
						// SuggestUtil.
						Long currenttime = Long.parseLong(request
								.getParameter("currenttime"));
						boolean result = SuggestUtil.getInstance()
								.setRequestCancellationTime(currenttime, module);
						logger.log(Level.FINE, "Time noted:{0}",
								Boolean.toString(result));
						response.getWriter().write(Boolean.toString(result));
						return;
					}
					// A from request that matches none of the sub-branches above gets an empty
					// body.
					return;
				}else if(module.equalsIgnoreCase("admin") && action != null && action.trim().equals("saveAutoSuggestToken")){
					boolean result = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //No I18N
					try{
						if(result) {
							// The token is decoded with the single-argument URLDecoder.decode
							// before it is stored under AutoSuggestToken.
							tokenValue = URLDecoder.decode(tokenValue);
							logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
							GlobalConfigUtil.getInstance().updateGlobalConfigValue("AutoSuggestToken", "ShowSuggestionsToRequesters", tokenValue);
						}
					}catch(Exception e){
						// A failed decode or store turns the reply into false instead of a 500
						// status.
						logger.log(Level.SEVERE, "Exception occured while saving $AutoSuggest token content:: {0}", e);
						result = false;
					}
					response.getWriter().write(Boolean.toString(result));
					return;
				}
			}
			// From here on the checks run for any request that the module block did not end,
			// including requests with no module.
			if (action != null && action.equals("GetHeaderDetails")) {
				PrintWriter out = response.getWriter();
				JSONObject headerDetails = HeaderUtil.getInstance().getHeaderJSON(request);
				response.setContentType("application/json"); //No I18N
				out.print(headerDetails);
				out.close();
				return;
			}
			// Only SDAdmin users can switch the menu flag. The reply always shows the value read
			// back from global config, so the values given to ismenuEnabled above are overwritten.
			// For example, a non-admin sending enableMenu changes nothing and receives the current
			// stored value.
			if (module != null && module.equals("advAnalyticPlus")) {
				String category = "ADVANCEDANALYTICPLUS";
				String parameter = "ADVANCED_ANALYTICS_MENU_TECH";
				String ismenuEnabled = "false";
				if (action.equals("enableMenu") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { //No I18N
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "true");
					ismenuEnabled = "true";
				}
				if (action.equals("disableMenu") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { //No I18N
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "false");
				}
				ismenuEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
				JSONObject respDetails = new JSONObject();
				respDetails.put("adv_analytics_menu", ismenuEnabled);
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				out.print(respDetails);
				out.close();
				return;
			}
			if (action != null && action.equals("GetRecentItems")) {
				PrintWriter out = response.getWriter();
				JSONArray recentItems = HeaderUtil.getInstance().getRecentItems(request);
				response.setContentType("application/json"); //No I18N
				out.print(recentItems);
				out.close();
				return;
			}
			// This branch does not return. After the optional template update it falls through to
			// the final print, so the caller receives 0.
			if ("approval".equals(action)) {
				String allmustapprove = request.getParameter("allmustapprove");
				if(allmustapprove!=null && ServiceDeskUtil.getInstance().isServiceRequestConfig()) {
					// Any value other than true, in any case, becomes false, which then clears
					// ALLSHOULDAPPROVE for that template.
					Boolean allMustApprove = Boolean.parseBoolean(allmustapprove);
					String templateId = request.getParameter("templateid");
					UpdateQueryImpl updateSql = new UpdateQueryImpl("RequestTemplate_List");
					Criteria cr1 = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
					updateSql.setCriteria(cr1);
					updateSql.setUpdateColumn("ALLSHOULDAPPROVE", allMustApprove);
					ResourcesUtil.getInstance().update(updateSql);
				}
			}
			// Looks up the remote-desktop accounts for one resource name in the password manager
			// integration and returns its JSON unchanged.
			if (action != null && action.equals("GetPmpRdpAccounts")) {
				PrintWriter out = response.getWriter();
				String resourceName = request.getParameter("resource_name");
				JSONObject responseJson = PmpIntegration.getInstance().getResourceRDPAccounts(resourceName);
				response.setContentType("application/json"); //No I18N
				out.print(responseJson);
				out.close();
				return;
			}
			if (action != null && action.equals("revokePmpAPIKey")) {
				PrintWriter out = response.getWriter();
				JSONObject revokeAPIResponse = PmpIntegration.getInstance().revokePmpAPIKey();
				response.setContentType("application/json"); //No I18N
				out.print(revokeAPIResponse);
				out.close();
				return;
			}
			// data must be a JSON object with the string keys resource_id, account_id, reason and
			// ticket_id. A missing key throws and ends in status 500. Without data the reply is
			// empty.
			if (action != null && action.equals("GetPmpRemoteURL")) {
				if(request.getParameter("data")!=null) {
					String data = request.getParameter("data");
					JSONObject dataJson = new JSONObject(data);
					PrintWriter out = response.getWriter();
					String resourceId = dataJson.getString("resource_id");
					String accountId = dataJson.getString("account_id");
					String reason = dataJson.getString("reason");
					// reason is URL-decoded once more as UTF-8, on top of the decoding already
					// applied to the request parameter.
					reason = URLDecoder.decode(reason, "UTF-8");
					String ticket = dataJson.getString("ticket_id");
					JSONObject remoteURLJson = PmpIntegration.getInstance().getRemoteURL(resourceId, accountId, reason, ticket);
					response.setContentType("application/json"); //No I18N
					out.print(remoteURLJson);
					out.close();
				}
				return;
			}
			// Every woID value is parsed before the permission check, so a non-numeric id gives
			// status 500 even for users without merge rights.
			if (action != null && action.equals("ValidateWOMerge")) {
				ArrayList woList = new ArrayList();
				String[] woParams = request.getParameterValues("woID");  //No I18N
				for(int i=0;i<woParams.length;i++) {
					woList.add(Long.parseLong(woParams[i]));
				}
				JSONObject woJSON = new JSONObject();
				// Only MergingRequests holders get the merge validation. Others receive a failure
				// JSON, still with a normal status.
				if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"MergingRequests")){
					woJSON = WorkOrderUtil.getInstance().validateWOMerge(woList);
				}else{
					woJSON.put("status", "failure");//No I18N
					woJSON.put("message", "unauthorised access");//No I18N
				}
				response.setContentType("application/json"); //No I18N
				response.getWriter().print(woJSON);
				return;
			}
			// serviceCategoryId is parsed outside the inner try, so a bad value reaches the outer
			// catch and returns 500 with no body. Inside the try, both sort-order objects must be
			// non-empty. Categories are reordered before templates, and any failure returns 500
			// with status failure.
			if("organize_request_catalog".equalsIgnoreCase(action))  //No I18N
			{
				String categorySortIndexJSONStr=request.getParameter("categorySortOrder");  //No I18N
				String templateSortIndexJSONStr=request.getParameter("templateSortOrder");  //No I18N
				Long parentServiceId=Long.parseLong(request.getParameter("serviceCategoryId"));  //No I18N
				DataObject sortDO=null;
				JSONObject result=new JSONObject();
				try{
					JSONObject categorySortIndexJSON=new JSONObject(categorySortIndexJSONStr);
					JSONObject templateSortIndexJSON=new JSONObject(templateSortIndexJSONStr);
					//Checking input through JSON
					if(categorySortIndexJSON.length()==0 || templateSortIndexJSON.length()==0)
					{
						throw new Exception("Invalid Input");  //No I18N
					}
					ServiceCatalogUtil.getInstance().reorderServiceCategories(categorySortIndexJSON);
					ServiceCatalogUtil.getInstance().reorderTemplates(parentServiceId,templateSortIndexJSON);
					result.put("status", "success");  //No I18N
				}
				catch(Exception e)
				{
					e.printStackTrace();
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					result.put("status", "failure");  //No I18N
				}
				response.setContentType("application/json");  //No I18N
				response.getWriter().print(result);
				return;
			}
			// Sends the request, change and problem counts built by getMySummaryDetails.
			if (action != null && action.equals("GetMySummary")) {
				PrintWriter out = response.getWriter();
				JSONObject mySummaryDetails = getMySummaryDetails(request);
				response.setContentType("application/json"); //No I18N
				out.print(mySummaryDetails);
				out.close();
				return;
			}
			// Sends the current user's reminder list built by getMyReminderDetails.
			if (action != null && action.equals("GetMyReminders")) {
				PrintWriter out = response.getWriter();
				JSONObject myReminderDetails = getMyReminderDetails(request);
				response.setContentType("application/json"); //No I18N
				out.print(myReminderDetails);
				out.close();
				return;
			}
			// Fallback reply. PrintWriter.print(Object) writes null when a lookup found no row.
			PrintWriter out = response.getWriter();
			out.print(requestedId);
			out.close();
			logger.log(Level.INFO, "SDAjaxSevlet process is completed");
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Checks run in this order inside a non-empty module: approvalCheck, deleteChange,
	 * deleteProblem, isApprovalEnabled, suggestion lookups when from is set, then the admin
	 * reminder text. requestedId is never reassigned here, so the fallback reply is always 0.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {

			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			String action = request.getParameter("action");
			String module = request.getParameter("module");
			String search = request.getParameter("search");
			String from = request.getParameter("from");
			String tokenValue = request.getParameter("tokenValue");
			Long requestedId = 0L;
			Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

			if (module != null && !(module.trim().equals(""))) {
				logger.log(Level.FINE, "SDAjaxServlet>>> module :" + module);
				// Open only to technicians holding ModifyRequests and to module Request in any
				// case. To holds the addresses to check, and RestrictedApprovers is a
				// comma-separated list passed to the validator.
				if (action != null && action.equals("approvalCheck") && module.equalsIgnoreCase("Request")
						&& "Technician".equals(ServiceDeskUtil.getInstance().getUserType())//No I18N
						&& ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {//No I18N
					String emailIds = request.getParameter("To");
					String restrictedApprovers = request.getParameter("RestrictedApprovers");
					ArrayList restrictedApproversList = new ArrayList();
					if(restrictedApprovers != null) {
						restrictedApproversList = new ArrayList(Arrays.asList(restrictedApprovers.split(",")));
					}
					ArrayList invalidEmails = ApprovalUtil.getInstance().validateEmailIDs(emailIds, restrictedApproversList);
					String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
					boolean isSelfApprovalRestricted = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval");
					JSONObject responseJson = new JSONObject();
					PrintWriter out = response.getWriter();
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					// With no invalid addresses the reply is an empty JSON object. Otherwise it
					// lists them together with the self-approval flag and the restriction type.
					if(!invalidEmails.isEmpty()) {
						responseJson.put("invalidEmailIds", invalidEmails);
						responseJson.put("selfApprovalRestricted", isSelfApprovalRestricted);
						responseJson.put("restrictionType", restrictionType);
					}
					out.print(responseJson);
					return;
				}
				// Keyed on the module value, not on action. The reply is JSON text sent under the
				// text/xml type.
				if (module != null && module.trim().equals("deleteChange")) {
					JSONObject responseText = new JSONObject();
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					String[] changeIds = request.getParameterValues("CHANGEID");
					// failure is set first and replaced only after deleteChanges returns. If
					// deleteChanges throws, the outer catch gives 500 and this object is never
					// written.
					responseText.put("message", "failure");
					AccessTheChange.getInstance().deleteChanges(changeIds, request.getParameter("cancelAssocProject"));
					responseText.put("message", "success");
					response.getWriter();
					response.getWriter().print(responseText.toString());
					return;
				}
				if (module != null && module.trim().equals("deleteProblem")) {
					JSONObject responseText = new JSONObject();
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					String[] problemIds = request.getParameterValues("PROBLEMID");
					// Same pattern as the change deletion: success is written only once
					// deleteProblems returns.
					responseText.put("message", "failure");
					ProblemManagementUtil.getInstance().deleteProblems(problemIds);
					responseText.put("message", "success");
					response.getWriter();
					response.getWriter().print(responseText.toString());
					return;
				}
				if (action != null && action.trim().equals("isApprovalEnabled")) {
					String woid = request.getParameter("woID");
					JSONObject approval = new JSONObject();
					PrintWriter out = response.getWriter();
					// woID must be numeric, or the conversion throws and the reply is 500.
					DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woid));
					Long reqTmplId = (Long)personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
					// Yes only when assign-technician-if-approved applies for this template and
					// requester, no owner is set, and an approval status exists that is not 2. For
					// example, a null owner with APPR_STATUSID 1 gives Yes, and APPR_STATUSID 2
					// gives No. The cast value is unboxed for the numeric comparison.
					if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(reqTmplId, (Long)personalityDO.getFirstValue("WorkOrder", "REQUESTERID"))
							&& (personalityDO.getFirstValue("WorkOrderStates", "OWNERID")==null) && personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")!=null && (Long)personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")!=2L){
						approval.put("approvalNeeded", "Yes");
					}else {
						approval.put("approvalNeeded", "No");
					}
					response.setContentType("application/json");  //No I18N
					response.setCharacterEncoding("UTF-8");
					out.print(approval);
					out.close();
					return;
				}
			
				if (from != null && !(from.trim().equals(""))) {
					if (module.equalsIgnoreCase("solution") && action.equalsIgnoreCase("getIds")) {
						String searchstr = request.getParameter("searchstr");
						if (searchstr != null && !(searchstr.trim().equals("")) && loggedInUser != null) {
							// SuggestUtil returns the ids as one string, and the literal text null
							// means nothing matched. In that case the call ends with an empty
							// body.
							String result = SuggestUtil.getInstance().getSolutionIds(from, searchstr, new Integer(3), loggedInUser);
							logger.log(Level.FINE, result);
							if (!result.equals("null")) {
								// from=submit expands the ids into full solution details. Any
								// other from value receives the raw id string.
								if (from.equalsIgnoreCase("submit")) {
									JSONObject details = SuggestUtil.getInstance().getSolutionDetailsAsJSON(getIdsAsArrayList(result), loggedInUser);
									logger.log(Level.FINE, details.toString());
									response.setContentType("application/json");
									response.getWriter().print(details);
									return;
								} else {
									response.getWriter().write(result);
									return;
								}
							}
						}
						return;
					} else if (module.equalsIgnoreCase("announcement") && action.equalsIgnoreCase("getIds")) {
						String searchstr = request.getParameter("searchstr");
						if (searchstr != null && !(searchstr.trim().equals("")) && loggedInUser != null) {
							// Only from=submit passes false for the details flag, and every other
							// from value passes true. An empty result ends with an empty body.
							ArrayList<Long> result = SuggestUtil.getInstance().getAnnouncementIds(searchstr, new Integer(3), loggedInUser);
							logger.log(Level.FINE, "{0}", result);
							if (result != null && !(result.isEmpty())) {
								JSONObject details;
								if (from.equalsIgnoreCase("submit")) {
									details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, false);
								} else {
									details = SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(result, true);
								}
								response.setContentType("application/json");
								response.getWriter().print(details);
								return;
							}
						}
						return;
					}
					return;
				}
				else if(module.equalsIgnoreCase("admin") && action != null && action.trim().equals("saveApprovalReminderDesc")){
					boolean result = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //No I18N
					try{
						tokenValue = URLDecoder.decode(tokenValue);
						String subject = URLDecoder.decode(request.getParameter("subjectVal"));
						logger.log(Level.FINE, "tokenValue: {0}", tokenValue);
						// The ApprovalReminder text is stored only for SDAdmin users and only for
						// a non-blank token. A non-admin call still decodes the input and replies
						// false.
						if(result && tokenValue!=null && !"".equals(tokenValue.trim())) {
							NotificationFactory.getInstance().updateNotificationContent("ApprovalReminder", subject, tokenValue);
						}
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception occured while saving Approval Reminder description :: {0}", e);
						result = false;
					}
					response.getWriter().write(Boolean.toString(result));
					return;
				}
				
			}
			// Fallback for POST requests that no branch ended. The body is always 0.
			PrintWriter out = response.getWriter();
			out.print(requestedId);
			out.close();
			logger.log(Level.INFO, "SDAjaxSevlet process is completed");
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Fetches the rows of tableName where mapColumn equals search and returns reqColumn from the
	 * first row, converted through its text form into a Long. It returns null when no row matches.
	 * When several rows match, only the first is used. For example, ProblemToIncidentMapping with
	 * WORKORDERID 42 yields that row's PROBLEMID.
	 */
	private Long getMappedID(String tableName, String mapColumn, String reqColumn, String search) throws Exception {
		logger.log(Level.INFO, "Inside getting the " + reqColumn + " for "	+ mapColumn + " from " + tableName);
		DataObject mappedFieldsDO = DataAccessUtil.getInstance().get(
				tableName, new Criteria(Column.getColumn(tableName, mapColumn),
						search, QueryConstants.EQUAL));
		if (mappedFieldsDO.containsTable(tableName)) {
			Row rowMappedField = mappedFieldsDO.getFirstRow(tableName);
			return new Long(rowMappedField.get(reqColumn).toString());
		}
		return null;
	}

	/**
	 * Reads only WORKORDERID and OWNERID for one work order and returns the first row's OWNERID as
	 * stored. It returns null when the work order has no state row.
	 */
	private Long getOwnerID(String workorderID) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),workorderID, QueryConstants.EQUAL);
		sqi.setCriteria(criteria);
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		DataObject woDO = DataAccessUtil.getInstance().get(sqi);
		if (woDO.containsTable("WorkOrderStates")) {
			Iterator iter = woDO.getRows("WorkOrderStates");
			if (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long ownerID = (Long) row.get("OWNERID");
				return ownerID;
			}
		}
		return null;
	}
	
	/**
	 * Strips brackets only when both ends have them, then splits on commas and trims and parses
	 * each part. For example, [3, 7] gives [3, 7] as Longs. An empty string or an empty part makes
	 * Long.parseLong throw NumberFormatException. The returned list can be changed, unlike the
	 * fixed-size view from Arrays.asList.
	 */
	private ArrayList getIdsAsArrayList(String ids){
		if(ids.startsWith("[") && ids.endsWith("]"))
			ids = ids.substring(1, ids.length()-1);
		String[] ids1 = ids.split(",");
		Object[] ids2 = new Long[ids1.length];
		for(int i=0; i<ids1.length; i++){
			ids2[i] = Long.parseLong(ids1[i].trim());
		}
		return new ArrayList(Arrays.asList(ids2));
	}
/**
 * Only technicians receive counts, and any other user type gets userPermitted false. Each section
 * is included only when the user may view it. Change and problem sections also need their module
 * enabled, and otherwise report their view flag as false. The defaults of true above are all
 * overwritten before use.
 */
private JSONObject getMySummaryDetails(HttpServletRequest request) throws Exception{
	int overDueCnt = 0; 
	int dueCnt = 0;
	int pendingCnt = 0;
	boolean viewRequests = true; 
	boolean viewProblems = true; 
	boolean viewChanges = true;  
	boolean changeModuleEnabled = true;  
	boolean problemModuleEnabled = true;    
	Long approvedChanges = 0L;
	Long unapprovedChanges = 0L;
	Long pendingProblems = 0L;
	Long unassignedProblems = 0L;
	SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
	JSONObject json = new JSONObject();
	try{  
		Long userID=HdServiceDeskUtil.getInstance().getUserId();
		String userType=ServiceDeskUtil.getInstance().getUserType();
		viewRequests = sdpAuthUtil.isUserPermitted(request, "ViewRequests"); //No I18N
		viewProblems = sdpAuthUtil.isUserPermitted(request, "ViewProblems");//No I18N
		AccessTheChange cmAcc = AccessTheChange.getInstance();
		viewChanges = cmAcc.isCommonOperationsAllowed();
		changeModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");//No I18N
		problemModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");//No I18N
		if(userType!=null&& userType.equals("Technician")){//No I18N				
			json.put("userPermitted",true);
			json.put("viewRequests",viewRequests);
			if(viewRequests){
				// The three request counts come from user-scoped views for overdue, due today and
				// all pending requests.
				overDueCnt = WorkOrderUtil.getInstance().getCountForView("Overdue_User", userID);//No I18N
				dueCnt = WorkOrderUtil.getInstance().getCountForView("Due_Today_User", userID);	//No I18N			
				pendingCnt = WorkOrderUtil.getInstance().getCountForView("All_Pending_User", userID);//No I18N
				json.put("reqOverdueCnt",overDueCnt);
				json.put("reqDueTodayCnt", dueCnt);
				json.put("pendingReqCnt", pendingCnt);
			}
			if(viewChanges && changeModuleEnabled){
				json.put("viewChanges", viewChanges);
				// Each count is the total record count of a table model built from the access
				// helper's query for the user's unapproved or approved changes.
				CVTableModelImpl unAppr = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(cmAcc.getApprovedUnApprovedCntSQL(userID, "MY_UNAPPROVED"));//No I18N
				CVTableModelImpl impl  = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(cmAcc.getApprovedUnApprovedCntSQL(userID, "MY_APPROVED"));//No I18N
				approvedChanges = impl.getTotalRecordsCount();
				unapprovedChanges = unAppr.getTotalRecordsCount();
				json.put("approvedChangesCnt",approvedChanges);
				json.put("unapprovedChangesCnt", unapprovedChanges);
			}else{
				json.put("viewChanges",false);
			}
			if(viewProblems && problemModuleEnabled){
				json.put("viewProblems", viewProblems);
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
				Column col = Column.getColumn("Problem", "*");//No I18N
				sql.addSelectColumn(col);
				Vector userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
				HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");
				// Joins one STATUSID equality per pending status with OR, so a problem in any
				// pending status matches.
				Iterator iter = status.keySet().iterator();
				Criteria proCompCri = null;
				while (iter.hasNext()) {
					Long key = (Long) iter.next();
					Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"),key, QueryConstants.EQUAL);//No I18N
					if (proCompCri != null) {
						proCompCri = proCompCri.or(statCrit);
					} else {
						proCompCri = statCrit;
					}
				}

				// The pending count covers problems owned by the user in a pending status. The
				// unassigned count covers problems with no owner and applies no status filter. For
				// users without SDAdmin who hold ViewAssociatedSiteData, it is further limited to
				// their mapped sites.
				Criteria proCrit = new Criteria(Column.getColumn("Problem","OWNERID"), (Object) userID, QueryConstants.EQUAL);//No I18N
				Criteria unCrit = new Criteria(Column.getColumn("Problem", "OWNERID"), (Object) null, QueryConstants.EQUAL);//No I18N
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")  && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")){//No I18N
				    unCrit = unCrit.and(new Criteria(Column.getColumn("Problem", "SITEID"), userSites.toArray(), QueryConstants.IN));//No I18N
				}				
				// The same query object is reused with its criteria replaced. The pending model
				// must therefore be fetched before the criteria switch to the unassigned filter.
				sql.setCriteria(proCrit.and(proCompCri));
				CVTableModelImpl proImpl  = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
				sql.setCriteria(unCrit);
				CVTableModelImpl proUnAppr = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
				pendingProblems = proImpl.getTotalRecordsCount();
				unassignedProblems = proUnAppr.getTotalRecordsCount();
				json.put("pendingProblemsCnt", pendingProblems);
				json.put("unassignedProblemsCnt", unassignedProblems);
			}else{
				json.put("viewProblems", false);
			}
		}else{
			json.put("userPermitted",false);
		}
		json.put("status","success");
		return json;
	}catch(Exception ex){
		// The exception is logged and rethrown, and doGet's outer catch turns it into status 500.
		logger.log(Level.INFO,"Exception while getting my summary details"+ex.getMessage());
		ex.getMessage();
		ex.printStackTrace();
		throw ex;
	}
	}

/**
 * Reads the current user's TaskTable rows through DBUtilities, sorted by STATUSID and then
 * TASKDATE using the paired flags in oo. Each row is turned into an object holding the text, id,
 * status name and formatted date.
 */
private JSONObject getMyReminderDetails(HttpServletRequest request) throws Exception{
	Vector reminderVec = new Vector();
	Vector cc = new Vector();
	Vector oo = new Vector();
	JSONObject json = new JSONObject();
	try{  
	Long sdUserId=HdServiceDeskUtil.getInstance().getUserId();
	Criteria cr1 = new Criteria(Column.getColumn("TaskTable", "USERID"),sdUserId,QueryConstants.EQUAL);
	cc.addElement("STATUSID"); //NO I18N
	cc.addElement("TASKDATE"); //NO I18N
	oo.addElement(Boolean.TRUE);
	oo.addElement(Boolean.TRUE);
	// cc names the sort columns and oo holds one flag for each of them, so the two vectors must
	// stay the same length and order.
	reminderVec=DBUtilities.getInstance().getResultAsVectorOfHashtable("TaskTable", cr1, cc, oo, 25);
	int reminderCount = 0;
	ArrayList reminderList = new ArrayList();
	for(int i=0;i<reminderVec.size();i++){
		Hashtable reminderDetails = (Hashtable)reminderVec.elementAt(i);
		String remText=(String)reminderDetails.get("TASKTEXT");
		Long remDate=(Long )reminderDetails.get("TASKDATE");
		// The numeric status is turned into a display name by the reminder API helper.
		String remStat=ReminderAPIUtil.getInstance().getStatusName((Long)reminderDetails.get("STATUSID"));
		Long remId =(Long)reminderDetails.get("TASKID");
		String remIdStr = remId.toString();
		// TASKDATE is formatted with the pattern MMM d, hh:mm a: month abbreviation, day, 12-hour
		// time and an AM/PM marker.
		String rd = DateTime.longdateToString(remDate,"MMM d, hh:mm a");//No I18N
		JSONObject reminderObj = new JSONObject();
		reminderObj.put("remText",remText);
		reminderObj.put("remIdStr",remIdStr);
		reminderObj.put("remStat",remStat);
		reminderObj.put("rd",rd);
		reminderList.add(reminderObj);
		// Always ends equal to the size of reminderList, because each row adds exactly one entry.
		reminderCount ++;
	}
	json.put("reminders",reminderList);
	json.put("reminderCount",reminderCount);
	return json;
	}catch(Exception ex){
		// As with the summary, the failure is logged and rethrown, so the GET handler replies with
		// status 500.
		logger.log(Level.INFO,"Exception while getting my Reminder details"+ex.getMessage());
		ex.getMessage();
		ex.printStackTrace();
		throw ex;
	}
  }
}
