/*
 * Handles Struts requests on change records, choosing one operation from the "mode" request
 * parameter: creating or editing a change, showing details, print or approval views, assigning an
 * owner, editing basic fields or roles, opening tabs and sending notifications. execute first
 * checks that the change module is enabled and that the caller has a session user or sends a
 * USERID or KEY parameter, then parses CHANGEID and dispatches on mode. Request parameters are
 * gathered by populateToHashMap, and template fields loaded through AccessTheChange are rewritten
 * in place by updateCIIDForAssetsServices before rendering. Results reach the JSP layer only as
 * request attributes, and an exception inside the dispatch ends on the AuthError forward with an
 * ErrorMsg attribute chosen from it.
 */
package com.calvodex.servicedesk.change.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeNotificationForm;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields; the only field is the shared logger, so request data lives
 * in locals and request attributes.
 */
public class ChangeAction extends Action {

	private static Logger logger = Logger
			.getLogger(ChangeAction.class.getName());

	/**
	 * Returns a forward or redirect for the requested mode; a non-null mode that matches no branch
	 * ends on the ChangeList forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(
				request);
		// The module check runs before any parameter is read, so with the module disabled every
		// mode gets AuthError with an empty module attribute.
		if (!HdServiceDeskUtil.getInstance()
				.isModuleEnabled("ChangeModule")) {
			request.setAttribute("ErrorMsg", bnd
					.getString("sdp.change.license.error"));
			request.setAttribute("module", "");
			return mapping.findForward("AuthError");
		}

		String mode = null;
		String changeId = null;
		Long chgIdL = null;
		Long userID = (Long) request.getSession().getAttribute("userID");
		String nonLoginKey = null;

		AccessTheChange cmAcc = AccessTheChange.getInstance();
		ChangeManagementUtil.getInstance();
		CMQueryUtil.getInstance();

		// Without a session user the request must carry USERID or KEY. USERID is parsed here,
		// before the try block, so a non-numeric value leaves execute as a NumberFormatException
		// rather than reaching the AuthError handling below.
		if (userID == null) {
			String userIdParam = request.getParameter("USERID");
			userID = (userIdParam == null || userIdParam.equals("")) ? null : new Long(userIdParam);
			nonLoginKey = request.getParameter("KEY");
			if (userID == null
					&& (nonLoginKey == null || nonLoginKey.equals(""))) {
				throw new Exception(
						"Non Login Request: Key or UserId is null");
			}
		}
		try {
			changeId = request.getParameter("CHANGEID");
			try {
				// A missing CHANGEID leaves chgIdL null; an unparsable one becomes
				// ServiceDeskException code 50000, which the catch block maps to the invalid
				// change id message.
				if (changeId != null) {
					chgIdL = new Long(changeId);
				}
			} catch (NumberFormatException e) {
				ServiceDeskException sde = new ServiceDeskException(
						"Exception while trying to parse changeId to long. Invalid changeId : "
								+ changeId);
				sde.setErrorCode(50000);
				throw sde;
			}

			mode = request.getParameter("mode");
			// When ServiceDeskUtil has no user, every mode but takeAction is redirected to
			// ChangeDetails.do for this CHANGEID, keeping PORTALID; takeAction is redirected too
			// when the RequiresLogin value of ApprovalAction is true. An exception here is only
			// logged and processing continues without a redirect.
			try{
		    	if(ServiceDeskUtil.getInstance().getUserId() == null){
		    		if((Boolean.valueOf(GlobalConfigUtil.getInstance()
							.getGlobalConfigValue("RequiresLogin", "ApprovalAction")))
					|| !("takeAction".equals(mode))){
    					String urlRedirect = "../ChangeDetails.do?CHANGEID="+changeId;
    					if(request.getParameter("PORTALID")!=null) urlRedirect+= "&PORTALID="+request.getParameter("PORTALID");
						ActionForward fwd = new ActionForward(urlRedirect);
				    	fwd.setRedirect(true);
				    	return fwd;
		    		}
			}

			}catch (Exception ex){
				logger.log( Level.INFO, "Exception occurs while redirecting non login url to Authenticated servlet ## {0}",ex);
			}

			Long stageID = null;
			Long statusID = null;
			Boolean isAllowedToView;
			// keyVals holds every request parameter in the shape built by populateToHashMap and
			// feeds both addChange and the full update in editChange.
			HashMap keyVals = populateToHashMap(request, bnd);
			String realPath = request.getRealPath("/");

			logger.log( Level.FINE, "For change id "
					+ changeId + "  the user id : " + userID
					+ " doing operation (mode ) " + mode
					+ " with the values Passed" + keyVals);

			if (mode != null
					&& (mode.equals("addChange") || mode.equals("editChange"))) {

				// Work order access and problem site restriction are checked before addChange, so
				// a denied user gets AuthError and no change is created. A non-numeric WORKORDERID
				// or PROBLEMID throws and ends on the generic error message.
				if (mode.equals("addChange")) {
					String probId = request.getParameter("PROBLEMID");
					String woId = request.getParameter("WORKORDERID");
					String projId = request.getParameter("PROJECTID");
					
					if(woId!=null) {
                        if ( !(WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(woId)))) ) {
                            return mapping.findForward("AuthError");
                        }
                    }
                    if(probId!=null) {
                        if ( !(ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem",Long.valueOf(Long.parseLong(probId)))) ) {
                            return mapping.findForward("AuthError");
                        }
                    }

					DataObject daob = cmAcc.addChange(keyVals, realPath);
					Row vals = daob.getRow("ChangeDetails");
					// The new change id is read from the ChangeDetails row of the DataObject that
					// addChange returns.
					chgIdL = (Long) vals.get("CHANGEID");
					changeId = chgIdL.toString();

					new ActionForward();
					logger.log( Level.INFO, "For change id: "+chgIdL +" Adding change from workorder/problem/project ids: Prob ID: "
							+ probId + " WO ID: " + woId + " Project ID:"
							+ projId);
					logger.log( Level.FINE,
							"Change DO " + daob);
					// A change raised from a problem, work order or project returns the
					// RefreshProbWO forward instead of the details redirect; the literal string
					// "null" counts as absent.
					if ((probId != null && !probId.equals("null"))
							|| (woId != null && !woId.equals("null"))
							|| (projId != null && !projId.equals("null"))) {
						return mapping.findForward("RefreshProbWO");
					} else {
						// For a standalone change, a creator not associated with it is sent to the
						// change list with a message naming the new id, instead of to a details
						// page.
						isAllowedToView = cmAcc.isUserAssociatedToChange(chgIdL, userID);
						if(isAllowedToView == false) {
							HdServiceDeskUtil.addSuccessMessageToSession(request,
	                                new SDResourceBundle(request).getString("change.createandnoview.permission.message",new Object[]{chgIdL}));
							return new ActionForward("/Changes.cc", true);
						}
					}
				} else {
					cmAcc.updateBasicChangeDetails(changeId, null, keyVals, realPath);
				}
				 // Add and edit both end with a client redirect to the change details, carrying
				 // the helpdesk id from MDHThreadLocal as PORTALID.
				 ActionForward fwd = new ActionForward("/ChangeDetails.do?CHANGEID="+changeId+"&PORTALID="+MDHThreadLocal.getHelpdesk());
				 fwd.setRedirect(true);
				 return fwd;
			} else if (mode == null
					|| mode
							.equals("assignOwner")
					|| mode
							.equals("print")
					|| mode
							.equals("takeAction")
					|| (mode
							.equals("changeSubmnTab") && changeId != null)) {

				// This branch serves the read-only views; changeSubmnTab joins it only when
				// CHANGEID is present, otherwise no later branch matches and ChangeList is
				// returned. Print needs the user or KEY to be associated with the change, else
				// code 50009 gives the access denied message.
				if (("print").equals(mode)
						&& !cmAcc.isUserAssociatedToChange(new Long(
								changeId), userID, nonLoginKey)) {
		            ServiceDeskException sde = new ServiceDeskException("");
		            sde.setErrorCode(50009);
		            throw sde;
		        }

				// takeAction sets skip-validation on MDHThreadLocal, then requires a session user
				// or a KEY other than the string "null". The RuntimeException text is matched word
				// for word in the catch block, so both strings must stay identical. Approval view
				// is checked for the stage given by stageId.
				if (("takeAction").equals(mode)) {
                    MDHThreadLocal.setUserSkipValidation(true);
                    String stageId = request.getParameter("stageId");
                    boolean isAuthorized=false;
                    if(ServiceDeskUtil.getInstance().getUserId() == null && (nonLoginKey==null || "null".equals(nonLoginKey))){
                        throw new RuntimeException("Key not matched with userid");
                    }
                    isAuthorized = AccessTheChange.getInstance().checkApprovalViewPermission(Long.parseLong(changeId), userID,Long.parseLong(stageId), nonLoginKey);
                    if (!isAuthorized) {
                        ServiceDeskException sde = new ServiceDeskException();
                        sde.setErrorCode(50009);
                        throw sde;
                    }
                }

				// A null result is shown as a server error rather than thrown.
				HashMap submnFields = cmAcc.getBasicChangeDetails(
						nonLoginKey, changeId, userID);
				if (submnFields == null) {
					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.common.server.error.contact.admin"));
					request.setAttribute("module", "Change");
					return mapping.findForward("AuthError");
				}
				// tpltFlds is the list held inside submnFields, so the in-place rewrites by
				// updateCIIDForAssetsServices also change what SubmissionFields shows.
				ArrayList tpltFlds = (ArrayList) submnFields
						.get("TEMPLATE_FIELDS");
				logger.log( Level.FINE,
						"Template Fields: for this changeid  " + changeId
								+ " : " + tpltFlds);
				/* Without a mode this is the details page: collect the title
				   for the recent items list and the pre-approval flag.
				 */
				if(mode==null && userID!=null) {
					HashMap data = updateCIIDForAssetsServices(tpltFlds);
		            logger.log( Level.FINE,
		                    "Updated CIID for Assets/Services for this changeid  " + changeId + ":: " + data);
		            // The recent items list is updated only when no KEY was used, with the title
		            // taken from the TITLE field.
		            if(nonLoginKey == null){
		            	String title = (String)  data.get("TITLE");
		            	HdServiceDeskUtil.getInstance().updateRecentItemsList(chgIdL, "Change", userID, title);
		            }
		            request.setAttribute("ISPREAPPROVED", data.get("ISPREAPPROVED"));
				}
				request.setAttribute("SubmissionFields", submnFields);
				// ROLEVSUSERS is set only when roles come back non-null.
				HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);
                if (roleVsUsers!=null) request.setAttribute("ROLEVSUSERS", roleVsUsers);
				logger.log( Level.FINE, "Roles  " + changeId + ":: " + roleVsUsers);

				// With no mode the details page is returned here, so later checks never see a null
				// mode.
				if (mode == null) {
					request.setAttribute("CHANGEID", changeId);
					return mapping.findForward("DetailsPage");
				}

				// Print and takeAction set the same print-style attributes; takeAction also sets a
				// cookie so inline images of this change load without login.
				if ((mode != null) && (mode.equals("print"))) {
					updateCIIDForAssetsServices(tpltFlds);
					request.setAttribute("printView", "true");
					request.setAttribute("TEMPLATE_FIELDS", tpltFlds);
					request.setAttribute("COMMON_FIELDS", submnFields.get("COMMON_FIELDS"));
					return mapping.findForward("PrintView");
				}

				if (mode.equals("takeAction")) {
					updateCIIDForAssetsServices(tpltFlds);
					request.setAttribute("printView", "true");
					request.setAttribute("TEMPLATE_FIELDS", tpltFlds);
					request.setAttribute("COMMON_FIELDS", submnFields.get("COMMON_FIELDS"));

					InlineImageUtil.setCookieForNonLoginImageAccess(response, "Change" ,chgIdL);
					return mapping.findForward("takeAction");
				}

				// changeSubmnTab echoes CHGSITEID and CHGGROUPID from the request, not from the
				// stored change.
				if ((mode != null)
						&& (mode.equals("changeSubmnTab"))) {
					ArrayList<ArrayList> cVals = cmAcc
							.getCmCoCrValues(chgIdL);
					request.setAttribute("CMCOCRVals", cVals);
					request.setAttribute("CHGSITEID", request.getParameter("CHGSITEID"));
					request.setAttribute("KEY", nonLoginKey);
					request.setAttribute("CHGGROUPID", request
							.getParameter("CHGGROUPID"));
					updateCIIDForAssetsServices(tpltFlds);
					logger.log( Level.FINE,
							"on mode" + mode + " C Vals:: " + cVals);
					return mapping.findForward("SubmnRolesOnly");
				}

				// OWNERID "None" passes a null owner to assignOwner; any other value must parse as
				// a long. On success site and group come from ChangeDetails (index 0 site, index 1
				// group) with the manager, owner and requester values; on failure only assignError
				// is set to true.
				if ((mode != null) && (mode.equals("assignOwner"))) {
					DataObject dataObject = cmAcc
							.getChangeDetailsTable(new Long(changeId));
					String ownerID = request.getParameter("OWNERID");
					Long oId = null;
					logger.log( Level.FINE, "on mode" + mode
							+ " Change DO:: " + dataObject
							+ " Owner ID to be assigned:: " + ownerID);
					if (!ownerID.equals("None")) {
						oId = new Long(ownerID);
					}
					ProblemAndChangeUtil pcUtil = ProblemAndChangeUtil. getInstance();
					boolean ret = pcUtil.assignOwner(chgIdL, oId, "Change", dataObject);
					if(ret){
		                ArrayList siteGroupList = pcUtil. getSiteAndGroupDetails(changeId, "ChangeDetails");
		                request.setAttribute("CHGSITEID", siteGroupList.get(0));
		                request.setAttribute("CHGGROUPID", siteGroupList.get(1));
	                	ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
	                	request.setAttribute("CMCOCRVals", cVals);
		                request.setAttribute("assignError", "false");
		            }else{
		            	request.setAttribute("assignError", "true");
		            }
					return mapping.findForward("refreshRoles");
				}

			} else if (mode.equals("editBasicFields")) {
				HashMap BFKeyVals = populateToHashMap(request, bnd);
				
				logger.log( Level.FINE, "on mode" + mode
						+ " UPdating basic fields :: Values passed " + BFKeyVals);
				cmAcc.updateBasicChangeDetails(changeId, BFKeyVals, realPath);
				HashMap submnFields = cmAcc.getBasicChangeDetails(nonLoginKey, changeId, userID);
				logger.log( Level.FINE, "on mode" + mode
						+ " UPdating basic fields :: Values updated " + submnFields);
				if (submnFields != null) {
					ArrayList tpltFlds = (ArrayList) submnFields.get("TEMPLATE_FIELDS");
					updateCIIDForAssetsServices(tpltFlds);
					request.setAttribute("SubmissionFields", submnFields);
					
					boolean hasStageChanged = false;
					boolean isStatusUpdate = false;
					// The workflow runs with isStatusUpdate and hasStageChanged both false; the
					// stage and status ids it returns are published, and the workflow id only when
					// the bean has one.
					EntityBeanObject changeBean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(Long.valueOf(changeId), null,isStatusUpdate, hasStageChanged, null);
					request.setAttribute("newStage", changeBean.getJSONObject("stage").getLong("id"));
					request.setAttribute("newStatus", changeBean.getJSONObject("status").getLong("id"));
					
					if(!changeBean.isNull("workflow")){
						request.setAttribute("wfId",changeBean.getJSONObject("workflow").get("id"));
					}
					return mapping.findForward("EditBasicFields-Success");
				} else {
					return mapping.findForward("ErrorPage");
				}
			} else if (mode.equals("editChangeRoles")) {
				// Roles are iterated from the role id model; each role's users come from parameter
				// roleId_<id> as a comma list.
				JSONObject roleIdVsName = cmAcc.getRoleID_NameModel(true);
				Iterator roleIds = roleIdVsName.keys();
				Long[] cmCoCrVals = new Long[3];
				HashMap<Long, String[]> roleidVsUserids = new HashMap<Long, String[]>();
				String spot = request.getParameter("RolesSpotEdit");
				logger.log( Level.FINE, "on mode" + mode
						+ " spot edit " + spot + " role names " + roleIdVsName);
				String spotRoleId = null;
				String roleIdStr = "";
				String[] userIds = null;

				if (spot != null) {
					// spotRoleId keeps everything after the first nine characters of
					// RolesSpotEdit.
					spotRoleId = spot.substring(9);
				}

				while (roleIds.hasNext()) {
					roleIdStr = (String) roleIds.next();
					String roleIdP = "roleId_" + roleIdStr;

					// In spot edit only the role whose id equals spotRoleId is read, from
					// spotRoleId_<id>; all other roles are skipped.
					if (spot != null) {
						if (roleIdStr.equals(spotRoleId)) {
							roleIdP = "spotRoleId_" + roleIdStr;
						} else {
							continue;
						}
					}

					// A missing or blank parameter gives null userIds.
					userIds = ((request.getParameter(roleIdP) != null) && !(request.getParameter(roleIdP).trim().equals("")) ? request.getParameter(roleIdP).split(",") : null);

					// Manager, owner and requester hold one user each: only the first id goes into
					// slots 0, 1 and 2 of cmCoCrVals. For example roleId_5=11,12 on the owner role
					// sets cmCoCrVals[1] to 11. Every other role maps its id to the whole array,
					// null included, for saveChangeRoles.
					if (cmAcc.getRoleInternalName(new Long(roleIdStr))
							.equals("ChangeManager")) {
						if (userIds != null) {
							cmCoCrVals[0] = new Long(userIds[0]);
						}
					} else if (cmAcc.getRoleInternalName(new Long(roleIdStr))
							.equals("ChangeOwner")) {
						if (userIds != null) {
							cmCoCrVals[1] = new Long(userIds[0]);
						}
					} else if (cmAcc.getRoleInternalName(new Long(roleIdStr))
							.equals("ChangeRequester")) {
						if (userIds != null) {
							cmCoCrVals[2] = new Long(userIds[0]);
						}
					} else {
						roleidVsUserids.put(new Long(roleIdStr), userIds);
					}
				}
				logger.log( Level.FINE, "on mode" + mode
						+ " Role id vs user ids going to set.." + roleidVsUserids);

				cmAcc.saveChangeRoles(roleidVsUserids, chgIdL, userID);
				// oldVals keeps the current manager, technician and initiator in the same slot
				// order; a missing or "null" parameter leaves that slot null.
				Long[] oldVals = new Long[3];
				String cmval = request.getParameter("CHANGEMANAGERID");
				String techval = request.getParameter("TECHNICIANID");
				String crval = request.getParameter("INITIATORID");
				if (cmval != null && !cmval.equals("null")) {
					oldVals[0] = new Long(cmval);
				}
				if (techval != null && !techval.equals("null")) {
					oldVals[1] = new Long(techval);
				}
				if (crval != null && !crval.equals("null")) {
					oldVals[2] = new Long(crval);
				}

				// In spot edit the loop sets at most one slot, so this must run before
				// saveCmCoCrValues to fill the other slots from current values.
				if (spot != null) {
					handleSpotEditForCmCoCrVals(cmAcc, cmCoCrVals, request,
							spotRoleId);
				}

				logger.log( Level.FINE, "on mode" + mode
						+ " CmCoCr-old ids ..Manager " + oldVals[0]
						+ "Owner " + oldVals[1] + "requester " + oldVals[2]);
				logger.log( Level.FINE, "on mode" + mode
						+ " CmCoCr-ids going to set..Manager " + cmCoCrVals[0]
						+ "Owner " + cmCoCrVals[1] + "requester "
						+ cmCoCrVals[2]);

				cmAcc.saveCmCoCrValues(cmCoCrVals, chgIdL, oldVals);

				// Roles and manager, owner and requester values are read back after saving so the
				// page shows what was stored.
				HashMap<Long, ArrayList> roleVsUsers = cmAcc
						.getChangeRoles(chgIdL);
				request.setAttribute("ROLEVSUSERS", roleVsUsers);
				ArrayList<ArrayList> cVals = cmAcc.getCmCoCrValues(chgIdL);
				request.setAttribute("CMCOCRVals", cVals);
				request.setAttribute("CHGSITEID", request
						.getParameter("CHGSITEID"));
				request.setAttribute("CHGGROUPID", request
						.getParameter("CHGGROUPID"));
				return mapping.findForward("EditChangeRoles-Success");
			} else if (mode.equals("planningtab")){
				return mapping.findForward("planningTab");
			}else if (mode.equals("problemsandincidents")){
				return mapping.findForward("problemsandincidents");
			}else if (mode.equals("taskDetails")){
				setDataForImplTab(request, response, null);
				return mapping.findForward("taskdetails");
			}else if(mode.equals("notify")){
				return sendNotification(mapping, request, (ChangeNotificationForm) form, mode, changeId, userID);
			}
			return mapping.findForward("ChangeList");

		} catch (Exception e) {
			request.setAttribute("module", "Change");
			String msg = e.getMessage();
			e.printStackTrace();
			// The class is compared exactly, so a subclass of ServiceDeskException takes the
			// generic branch below.
			if ((e.getClass()).equals(ServiceDeskException.class)) {
				logger.log( Level.WARNING, msg +" :: Exception: Change ID "
						+ changeId + " operation :" + mode + " by user "
						+ userID);

				int errCode = ((ServiceDeskException) e).getErrorCode();
				if (errCode == 50000) {
					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.change.invalidchangeid.error"));
				} else if (errCode == 50001) {
					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.changedetails.comments.emptyalert"));
				} else if (errCode == 50008) {
					// For code 50008 the roleVsUsers attribute of the attached ResultObject fills
					// the message, which is set both as DisplayErrorMsg and ErrorMsg.
					ResultObject rObj = ((ServiceDeskException) e)
							.getResultObj();
					String[] params = { (String) rObj
							.getAttribute("roleVsUsers") };
					SDResourceBundle sBnd = new SDResourceBundle(request);
					String ErrorMessage = sBnd.getString(
							"sdp.change.role.cannot.assign", params);
					request.setAttribute("DisplayErrorMsg", ErrorMessage);
					request.setAttribute("ErrorMsg", ErrorMessage);
				} else if (errCode == 50009) {
					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.change.error.accessdenied"));
				} else if (errCode == 50013) {
                    request.setAttribute("ErrorMsg",bnd.getString("change.invalidid.portal.error"));
                }else {
					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.common.server.error.contact.admin"));
				}
			} else {
				logger.log( Level.SEVERE, " Exception: Change ID "
						+ changeId + " operation :" + mode + " by user "
						+ userID + " message: " + msg, e);
				// A message containing ECODE is shown as a stage permission error; the key
				// mismatch text thrown for takeAction is shown as is.
				if (msg != null && (msg.indexOf("ECODE") != -1)) {
					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.change.stage.nopermission.foroperation"));
				}  else if ("Key not matched with userid".equals(msg)) {
					request.setAttribute("ErrorMsg", "Key not matched with userid");
				} else{

					request.setAttribute("ErrorMsg", bnd
							.getString("sdp.common.server.error.contact.admin"));
				}
			}
			return mapping.findForward("AuthError");
		}
	}

	/**
	 * Builds a map from every request parameter name. Ordinary names keep their first value;
	 * attachment, inline image, asset and service names keep arrays, so callers must cast by key.
	 */
	private HashMap populateToHashMap(HttpServletRequest request,
			ResourceBundle bnd) {
		HashMap hm = new HashMap();
		String val = "";
		String key = "";
		Enumeration<String> en = request.getParameterNames();
		while (en.hasMoreElements()) {
			key = en.nextElement();
			// These eight names take the array path below.
			if (!key.equals("SERVICEID") && !key.equals("ASSETID") && !key.equals("attach") && !key.equals("attSize") && !key.equals("att_desc") && !key.equals("toBeDeleted") && !key.equals("INLINEIMAGES") &&!key.equals("attId")) {
				// A blank or whitespace-only STATUSCOMMENTS is stored as null, so the key is still
				// present.
				if(key.equals("STATUSCOMMENTS")){
					val = request.getParameter(key);
					if(val != null && !val.trim().equals("")){
						hm.put(key, val);
					}else{
						hm.put(key, null);
					}
				}else{
					hm.put(key, request.getParameter(key));
				}
			}else{
				// ASSETID is split on commas, so "3,7" becomes {"3","7"}; an empty or missing
				// value adds no key.
				if ((key.equals("ASSETID"))) {
					if (request.getParameter(key) != null && !request.getParameter(key).equals("")) {
						hm.put(key, request.getParameter(key).split(","));
					}
				} else {
					// The other listed names keep all submitted values as sent.
					hm.put(key, request.getParameterValues(key));
				}
			}
		}
		return hm;
	}


	/**
	 * Sends a notification built from the form and always returns the Notify-Result forward;
	 * failures are reported only through the NotifyError attribute.
	 */
	private ActionForward sendNotification(ActionMapping mapping,
			HttpServletRequest req, ChangeNotificationForm form, String mode,
			String changeId, Long userID) {
		try {
			String subject = form.getSubject();
			String desc = form.getContent();
			desc = ProblemAndChangeUtil.getInstance().getModifiedDescription(desc);
			String notType = "Notify_Change";
			String toAddress = form.getTo();
			String ccAddress = form.getCc();

			AccessTheChange cmAcc = AccessTheChange.getInstance();

			DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
			// Placeholders in subject and content are replaced from the change DataObject using
			// the change replace list.
			subject = NotificationUtil.getInstance().getReplacedString(subject, chgDO, NotificationUtil.getInstance().getReplaceListForChange());
			desc = ChangeManagementUtil.getInstance().getReplacedString(desc, chgDO, NotificationUtil.getInstance().getReplaceListForChange(), null);

			Long notId = cmAcc.sendNotification(new Long(changeId), toAddress,
					subject, desc, userID, req.getParameter("KEY"), ccAddress,
					notType, "Change");

			// A null notification id is treated as a failed send, yet the result attributes below
			// are still set.
			if (notId == null) {
				req.setAttribute("NotifyError", "Error Sending notifications");
				logger.log( Level.SEVERE,
						" Exception while mail notification to mailids: TO: "
								+ toAddress + " CC: " + ccAddress
								+ " from ChangeID: " + changeId
								+ " operation :" + mode);
			}
			req.setAttribute("NOTIF_RECENT", notId);
			req.setAttribute("CHANGEID", changeId);
			req.setAttribute("KEY", req.getParameter("KEY"));
		} catch (Exception e) {
			// Any exception, including a non-numeric changeId, is logged and turned into a
			// NotifyError message.
			logger.log( Level.SEVERE, " Exception while mail notification "
					+ changeId + " operation :" + mode, e);
			req.setAttribute("NotifyError", "Notification Error :: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return mapping.findForward("Notify-Result");
	}

	/**
	 * Walks the template fields once, collecting TITLE and ISPREAPPROVED into the returned map and
	 * replacing asset and service values on the FieldDetail objects in place. flds must not be
	 * null.
	 */
	private HashMap updateCIIDForAssetsServices(ArrayList flds)throws Exception{
		CMDBUtil cmdbUtil = CMDBUtil.getInstance();
		HashMap requiredData = new HashMap();
		Iterator itr = flds.iterator();
		FieldDetail fd;
		String title = null;
		while (itr.hasNext()) {
			fd = (FieldDetail) itr.next();

			if (fd.getName().equals("TITLE")) {
				requiredData.put(fd.getName(), (String)fd.getValue());
			}
			else if (fd.getName().equals("CHANGETYPEID")) {
		    	AccessTheChange.getInstance();
		    	// The pre-approval flag is derived from the CHANGETYPEID value, which must be a
		    	// Long.
		    	requiredData.put("ISPREAPPROVED", AccessTheChange.isChangePreApproved(((Long) fd.getValue())));

		    	logger.log( Level.INFO,
						"updateCIIDForAssetsServices(): setting change type: "
								+ requiredData);
		    } else if (fd.getName().equals("ASSETID")) {
				// Each asset id becomes a list of the id and its CI display name, so {4: x} turns
				// into {4: [4, name of 4]}. An empty or null map is left unchanged.
				HashMap<Long, String> assetVals = (HashMap) fd.getValue();
				if (assetVals != null) {
					Iterator<Long> keys = assetVals.keySet().iterator();

					if (keys.hasNext()) {
						HashMap<Long, ArrayList> assetMap = new HashMap<Long, ArrayList>();
						Long assetID;
						ArrayList ciVal;
						ArrayList<Long> aList = new ArrayList<Long>();
						while (keys.hasNext()) {
							assetID = keys.next();
							aList.add(assetID);
							ciVal = new ArrayList();

							ciVal.add(0, assetID);
							ciVal.add(1, cmdbUtil.getCINameToDisplay(assetID));
							assetMap.put(assetID, ciVal);
						}
						fd.setValue(assetMap);
					}
				}
			} else if (fd.getName().equals("SERVICEID")) {
				// Service ids are collected and replaced by whatever map getServicesNameAndCIID
				// returns; an empty map is left unchanged.
				HashMap<Long, String> serVals = (HashMap) fd.getValue();
				if (serVals != null) {
					Iterator<Long> keys = serVals.keySet().iterator();
					if (keys.hasNext()) {

						HashMap<Long, ArrayList> serMap;
						Long serID;
						ArrayList<Long> serList = new ArrayList<Long>();
						while (keys.hasNext()) {
							serID = keys.next();
							serList.add(serID);
						}
						serMap = cmdbUtil.getServicesNameAndCIID(serList);
						fd.setValue(serMap);
					}
				}
			}
		}
		logger.log( Level.FINE, " updateCIIDForAssetServices , the data   " + requiredData);
		return requiredData;
	}

	/**
	 * Fills the manager, owner and requester slots not being spot edited from the current values,
	 * so a single-role edit keeps the others. The slot of the edited role is never overwritten
	 * here.
	 */
	private void handleSpotEditForCmCoCrVals(AccessTheChange cmAcc,
			Long[] cmCoCrVals, HttpServletRequest request, String spotRoleId)
			throws Exception {
		String cmval = request.getParameter("CHANGEMANAGERID");
		String techval = request.getParameter("TECHNICIANID");
		String crval = request.getParameter("INITIATORID");

		if (!(cmval == null || cmval.equals("null")) && (!cmAcc.getRoleInternalName((new Long(spotRoleId))).equals("ChangeManager"))) {
			cmCoCrVals[0] = new Long(cmval);
		}

		if (!(techval == null || techval.equals("null")) && (!cmAcc.getRoleInternalName((new Long(spotRoleId))).equals("ChangeOwner"))) {
			cmCoCrVals[1] = new Long(techval);
		}

		if (!(crval == null || crval.equals("null")) && (!cmAcc.getRoleInternalName((new Long(spotRoleId))).equals("ChangeRequester"))) {
			cmCoCrVals[2] = new Long(crval);
		}
	}

	/**
	 * Publishes CHANGEID and SITEID for the task tab; when CHANGEID is missing both come from
	 * associatedEntityID and scopeid instead.
	 */
	public static void setDataForImplTab(HttpServletRequest req, HttpServletResponse response, ActionForm form){
		String changeId = req.getParameter("CHANGEID");
		String siteId = req.getParameter("SITEID");
		if(changeId == null) {
			changeId = req.getParameter("associatedEntityID");
			siteId = req.getParameter("scopeid");
		}

		req.setAttribute("CHANGEID", changeId);
		req.setAttribute("SITEID", siteId);
	}

}
