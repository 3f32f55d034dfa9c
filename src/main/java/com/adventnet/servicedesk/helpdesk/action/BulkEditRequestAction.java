/*
 * Struts action for bulk-editing requests, with two paths chosen by the bulkUpdateButton
 * parameter. Without it, the comma-separated reqIDs parameter is stored on the form and the page
 * is shown. With it, each selected entry is split into a request id and a template id, and
 * getTempModifiedForm builds a per-template copy of the submitted form. That copy is applied
 * through WorkOrderUtil.updateRequest, and failures are sorted by error code into lists that
 * become session messages. Apart from the permission failure, every outcome, including any
 * exception caught in execute, forwards to "bulkEdit".
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.form.BulkEditRequestForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BulkEditRequestAction extends Action {

	private Logger logger = Logger.getLogger(
			BulkEditRequestAction.class.getName());
	private Vector udfVector = null;

	@Override
 public ActionForward execute(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		try {
			// The permission check runs before the form is cast or read, so an unpermitted user
			// gets the "AuthError" forward and nothing is updated.
			if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
				return mapping.findForward("AuthError");

			}
			final BulkEditRequestForm beForm = (BulkEditRequestForm) form;
			String[] reqIDs = null;
			final String techID = beForm.getTechnician();
			final String bulkUpdate = request.getParameter("bulkUpdateButton");
			logger.log(Level.FINE,
					"BulkUpdateButton : " + bulkUpdate);
			String siteID = null;
			final String parentView = request.getParameter("parentView");
			// A blank button value counts as absent and falls through to the selection path
			// further down.
			if (bulkUpdate != null && !bulkUpdate.equalsIgnoreCase("")) {

				logger.log(Level.FINE,
						"beForm.getRequestIDs() is {0}", beForm.getRequestIDs());
				reqIDs = beForm.getRequestIDs();

				for (int i = 0; reqIDs != null && i < reqIDs.length; i++) {
					logger.log(Level.INFO,
							"reqIDs : " + reqIDs[i]);
				}

				final ArrayList failedUpdate = new ArrayList();
				final ArrayList failedClose = new ArrayList();
				final ArrayList failedDependency = new ArrayList();
				final ArrayList siteRestricted = new ArrayList();
				final ArrayList operationDenied = new ArrayList();
				// Reassigned by every ServiceDeskException in the loop, so the close-failure text
				// later lists the mandatory fields taken from the last such exception only.
				ArrayList errFields = null;
				Boolean isSiteChanged = false;
				// Builds a comma-joined list of ids whose technician is on leave, e.g. "12" then
				// "12,15".
				String onLeaveAssignedWOids = "";
				if (reqIDs != null && reqIDs.length > 0) {
					for (int i = 0; i < reqIDs.length; i++) {
						String rid ="";
						String tempId = "";
						// Each entry has the form "requestId--templateId", so "105--3" gives rid
						// "105" and tempId "3". An entry without "--" makes substring throw, which
						// the outer catch absorbs, ending the whole loop.
						rid = reqIDs[i].substring(0, reqIDs[i].indexOf("--"));
						tempId = reqIDs[i].substring(reqIDs[i].indexOf("--") + 2);
						// Each request gets its own copy, so fields cleared for one template never
						// carry over to the next request. A RuntimeException from this call is
						// outside the inner try and aborts all remaining requests.
						final BulkEditRequestForm modBEForm = this.getTempModifiedForm(request, beForm, tempId);

						logger.log(Level.FINE,
								"rID : " + rid);
						Boolean updateStatus = false;
						try {
							updateStatus = WorkOrderUtil.getInstance().updateRequest(rid, modBEForm, request, true);
							final String statusChanged =  request.getParameter("status");
							// The on-hold schedule is removed only after a successful update where
							// a status was actually chosen; "-1" means no status selected.
							if(Boolean.TRUE.equals(updateStatus) && statusChanged!=null && !statusChanged.equals("-1")){
								WorkOrderUtil.getInstance().removeOnHoldSchedule(Long.parseLong(rid));
							}
							logger.log(Level.FINE,
									"update status for workorder: " + rid + " is "
											+ updateStatus);
						} catch (final ServiceDeskException updateExp) {
							updateStatus = false;
							logger.log(Level.SEVERE,
									"update of workorder " + rid + "failed. " + updateExp.getMessage());
							final int errCode = updateExp.getErrorCode();
							final ResultObject errMsg = updateExp.getResultObj();

							errMsg.printResultObject();
							errFields = (ArrayList) errMsg.getAttribute("MANDATORY_CLOSE_FIELDS");

							// Each failing request is placed in at most one category list, chosen
							// by the exception's error code.
							if(ServiceDeskErrorCode.MANDATORY_CLOSE_FIELDS_VIOLATION == errCode)
							{
								failedClose.add(rid);
							}
							else if (ServiceDeskErrorCode.DEPENDENCYMARKING_ERROR == errCode)
							{
								failedDependency.add(rid);
							}
							else if (ServiceDeskUtil.isMSPLicense() &&  4999 == errCode)
							{
								siteRestricted.add(rid);
							}
							else if (80000 == errCode)
							{
								// A denied operation is also written to the system log, with the
								// reason and action details taken from the exception's result
								// object.
								operationDenied.add(rid);

								final String negateComments = (String) updateExp.getResultObj().getAttribute("REASON");
								final String actionDetails = (String) updateExp.getResultObj().getAttribute("ACTION_INFO");
								final String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
								final String sysMessage = "Negate action : Bulk edit of request :"+rid+" by User : "+loggedInUserName+" is Denied by System. Reason : "+negateComments;
								logger.log(Level.INFO,
										sysMessage);
								ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, actionDetails, 1, 2);
							}
						} catch (final Exception ue) {
							updateStatus = false;
							logger.log(Level.SEVERE,
									"unknown Exception while updating workorder "+ rid, ue);
						}
						// failedUpdate is the catch-all. It receives non-service-desk exceptions
						// and ServiceDeskExceptions whose code matched no category above.
						if(updateStatus==false && !failedClose.contains(rid) && !failedDependency.contains(rid) && !siteRestricted.contains(rid) && !operationDenied.contains(rid))
						{
							failedUpdate.add(rid);
						}
						else if(Boolean.TRUE.equals(updateStatus))
						{
							siteID = modBEForm.getSiteID();
							// Read from the request after each successful update; a site id of
							// "-1" means no site was chosen, so the group and technician
							// adjustment is skipped.
							isSiteChanged = (Boolean) request.getAttribute("isSiteChanged");
							if(Boolean.TRUE.equals(isSiteChanged) && !"-1".equals(siteID))
							{
								this.handleSiteChange(new Long(rid), new Long(siteID));
							}
						}

						// Checked for every request, successful or not, once the
						// "TECHORDUECHANGED" attribute holds the string "true".
						if("true".equals(request.getAttribute("TECHORDUECHANGED")) && WorkOrderUtil.getInstance().isTechOnLeaveForWO(Long.parseLong(rid))) {
							if(onLeaveAssignedWOids.equals("")) {
								onLeaveAssignedWOids = rid;
							}
							else {
								onLeaveAssignedWOids = onLeaveAssignedWOids + "," + rid;
							}
						}
					}
					
					if(onLeaveAssignedWOids!=null && !onLeaveAssignedWOids.equals("")){
						String uname=null;
						// A null or "-1" technician id means no specific technician, so the
						// generic technician label from the resource bundle is used instead.
						if(techID!=null && !techID.equals("-1")){
							uname = SDUtil.getUserName(Long.parseLong(techID), "");
						}else{
							uname = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.technician");
						}
						// The bundle pattern receives the user name as argument 0 and the joined
						// ids as argument 1.
						String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.listview.leave.infomsg"), uname, onLeaveAssignedWOids);
						HdServiceDeskUtil.addWarningMessageToSession(request, msg);
					}
				}

				logger.log(Level.FINE,
						"failedClose = {0}  failedUpdate = {1} failedDependency = {2} siteRestricted = {3} operationDenied = {4}", new Object[]{failedClose, failedUpdate, failedDependency, siteRestricted, operationDenied});
				String failedCloseMsg = null;
				if (failedClose.size() > 0) {
					String wolist ="";
					final Object[] t = failedClose.toArray();
					// Joins ids with ", ", e.g. ["12","15"] gives "12, 15"; the same join is
					// repeated for each category below.
					for(int j = 0; j<t.length; j++)
					{
						wolist+= t[j].toString();
						if(j<(t.length-1))
						{
							wolist+=", ";
						}
					}
					failedCloseMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1") + " "+ wolist + ". ";
					failedCloseMsg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg2");
					// The mandatory-field list is appended only when an exception supplied one.
					if(errFields != null)
					{
						failedCloseMsg += " "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg3") + " "+ errFields.toString();
					}

					HdServiceDeskUtil.addWarningMessageToSession(request, failedCloseMsg);
				}

				if (failedUpdate.size() > 0) {
					String wolist ="";
					final Object[] t = failedUpdate.toArray();
					for(int j = 0; j<t.length; j++)
					{
						wolist+= t[j].toString();
						if(j<(t.length-1))
						{
							wolist+=", ";
						}
					}
					String msg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1");
					msg += " " + wolist + ". ";
					msg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.bulkedit.updatefailmsg");
					HdServiceDeskUtil.addFailureMessageToSession(request, msg, false);
				}

				String failedDependencyMsg = null;
				// The dependency message is built here but reported later, either inside the
				// success text or inside the denial text.
				if (failedDependency.size() > 0) {
					String wolist ="";
					final Object[] t = failedDependency.toArray();
					for(int j = 0; j<t.length; j++)
					{
						wolist+= t[j].toString();
						if(j<(t.length-1))
						{
							wolist+=", ";
						}
					}
					failedDependencyMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1");
					failedDependencyMsg += " "+ wolist + ". ";
					failedDependencyMsg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependency.failuremsg");
				}

				String siteRestrictedMsg = null;
				// Site-restriction text is produced only under an MSP license, matching how that
				// list is filled.
				if (ServiceDeskUtil.isMSPLicense() && siteRestricted.size() > 0) {
					String wolist ="";
					final Object[] t = siteRestricted.toArray();
					for(int j = 0; j<t.length; j++)
					{
						wolist+= t[j].toString();
						if(j<(t.length-1))
						{
							wolist+=", ";
						}
					}
					siteRestrictedMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1");
					siteRestrictedMsg += " "+ wolist + ". ";
					siteRestrictedMsg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.request.requester.not.in.site");
				}

				String operationDeniedMsg = null;
				if (operationDenied.size() > 0) {
					String wolist ="";
					final Object[] t = operationDenied.toArray();
					for(int j = 0; j<t.length; j++)
					{
						wolist+= t[j].toString();
						if(j<(t.length-1))
						{
							wolist+=", ";
						}
					}
					operationDeniedMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.bulkedit.operation.denied")+" : ";
					operationDeniedMsg += wolist + ". ";
				}

				// Clearing the button value and the bulkUpdate flag keeps a reload of the page
				// from starting another bulk update with the same form.
				request.removeAttribute("bulkUpdate");
				beForm.setBulkUpdateButton("");
				request.setAttribute("bulkEdit", "true");
				request.setAttribute("BulkEditRequestForm", beForm);


				// Close and dependency failures are reported inside the success text, not as
				// separate failures.
				String successMsg =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.editrequest.bulkeditsuccessmsg");
				if (failedCloseMsg!=null) {
					successMsg += " "+ failedCloseMsg;
				}
				if(failedDependencyMsg != null)
				{
					successMsg += " "+failedDependencyMsg;
				}
				// A site restriction is merged into the denial text, so both are shown as one
				// failure message.
				if(ServiceDeskUtil.isMSPLicense() && siteRestrictedMsg != null)
				{
					if(operationDeniedMsg!=null){
						operationDeniedMsg += " "+siteRestrictedMsg;
					}else{
						operationDeniedMsg = siteRestrictedMsg;
					}
				}
				// Once any denial text exists, it is posted as a failure and the success message
				// is dropped entirely. Close and dependency texts are then joined with "<br>".
				if(operationDeniedMsg!=null){
					if(failedCloseMsg!= null)
					{
						operationDeniedMsg += "<br>" +failedCloseMsg;
					}
					if(failedDependencyMsg != null)
					{
						operationDeniedMsg += "<br>" +failedDependencyMsg;
					}
					HdServiceDeskUtil.addFailureMessageToSession(request, operationDeniedMsg, false);
				}else if (reqIDs == null || failedUpdate.size() < reqIDs.length){
					HdServiceDeskUtil.addSuccessMessageToSession(request, successMsg);
				}

				if(parentView != null && parentView.equals("advancedsearch"))
				{
					request.setAttribute("parentView", parentView);
				}
				return mapping.findForward("bulkEdit");
			}

			// The selection page sends ids comma-separated. A missing parameter makes split throw,
			// and the outer catch still forwards to "bulkEdit".
			final String reqList = request.getParameter("reqIDs");
			logger.log(Level.FINE,
					"reqList is : " + reqList);

			// The entries are kept unsplit, still in "requestId--templateId" form, for the update
			// path to parse.
			reqIDs = reqList.split(",");
			logger.log(Level.FINE, "reqIDs : {0}", reqIDs);
			beForm.setRequestIDs(reqIDs);
			request.setAttribute("bulkUpdate", "true");
			request.setAttribute("BulkEditRequestForm", beForm);
			if(parentView != null && parentView.equals("advancedsearch"))
			{
				request.setAttribute("parentView", parentView);
			}



		} catch (final Exception e) {
			logger.log(Level.INFO,
					"Exception in execute()", e);
		}
		logger.log(Level.FINE,
				"Forwarding to BulkEditRequest.jsp");
		return mapping.findForward("bulkEdit");
	}

	/**
	 * Delegates reassignment of group and technician for the request's new site, passing the scope
	 * "request".
	 */
	public void handleSiteChange(final Long requestId, final Long siteId) throws Exception {
		TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(siteId, requestId ,"request");
	}
	/**
	 * Returns a clone of sourceForm with templateId set. Every non-UDF bulk field that the
	 * template does not list is set to "-1" ("" for impactDetails). UDF values are copied only
	 * when the template lists the field and the submitted value is neither blank nor "-1". Any
	 * exception is logged and rethrown as an unchecked exception.
	 */
	public BulkEditRequestForm getTempModifiedForm(final HttpServletRequest request, final BulkEditRequestForm sourceForm, final String templateId) {

		// Working on a clone keeps sourceForm intact, so every request in the bulk loop starts
		// from the same submitted values.
		final BulkEditRequestForm beForm = (BulkEditRequestForm) sourceForm.clone();
		try {
			beForm.setReqTemplate(templateId);
			String field = null;
			Class c = null;
			final ArrayList fields = WOTemplateUtil.getInstance().getWOBulkEditFields(request);
			final String tempName = WOTemplateUtil.getInstance().getTemplateName(new Long(templateId));
			final Set tempFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(tempName);
			// Adding "siteid" to the template's set keeps the site value from being reset whenever
			// sites are enabled.
			if(HdServiceDeskUtil.getInstance().isSiteEnabled())
			{
				tempFieldSet.add("siteid");
			}
			// The template lists "service", but the form field is named incidentservice, so the
			// name is swapped before matching.
			if(tempFieldSet.contains("service"))
			{
				tempFieldSet.remove("service");
				tempFieldSet.add("incidentservice");
			}
			// Every setter called below must take exactly one String argument.
			final Class[] param_types = {"String".getClass()};
			Object[] param_values = {"-1"};
			Method m = null;
			FieldDetail detail = null;
			String fieldName = null;
			String temp = null;
			final HashMap udfMap = new HashMap();

			for (int cnt = 0; cnt < fields.size(); cnt++) {
				detail = (FieldDetail) fields.get(cnt);
				if(detail.getIsUDF())
				{
					final String udfName = detail.getName();
					final String displayName = detail.getDisplayName().toLowerCase();
					final String value = request.getParameter(udfName);
					if((tempFieldSet.contains(displayName) || tempFieldSet.contains(displayName.toLowerCase())) && (value != null && !value.trim().equals("") && !value.trim().equals("-1")))
					{
						// Multi-select values are joined with ";", e.g. ["a","b"] gives "a;b".
						if(detail.getType().equals("MultiSelect")){
							final String[] paramValues = request.getParameterValues(udfName);
							final StringBuffer valueBuffer = new StringBuffer();
							for(int i=0; i<paramValues.length;i++){
								if(i == paramValues.length-1){
									valueBuffer.append(paramValues[i]);
								}else{
								
									valueBuffer.append(paramValues[i]).append(";");
								}
							}
							
							udfMap.put(udfName, valueBuffer.toString());
						}else{
							udfMap.put(udfName, value);
						}
					}
				}
				else
				{
					// getDeclaredMethod finds only methods declared on the form's direct
					// superclass, so the getters and setters must be declared there.
					c = beForm.getClass().getSuperclass();
					fieldName = detail.getFormName();
					// Upper-cases the first letter for the accessor name, e.g. "modeID" becomes
					// "ModeID". The lowercased copy "modeid" is then used for matching against the
					// template set.
					temp = fieldName.substring(1);
					fieldName = fieldName.toUpperCase();
					fieldName = fieldName.substring(0, 1) + temp;
					field = fieldName.toLowerCase();
				}
				// Renames the lowercased form names to the spellings the template set uses, e.g.
				// "modeid" becomes "mode".
				if(field.equals("modeid"))
				{
					field = "mode";
				}
				if(field.equals("impactdetails"))
				{
					field = "impactDetails";
				}
				if(field.equals("requesttype"))
				{
					field = "requestType";
				}
				// The getter's value is used only for the debug log line.
				m = c.getDeclaredMethod("get" + fieldName);
				final String fieldValue= (String)m.invoke(beForm);
				logger.log(Level.FINE,"field value--->"+fieldName+"--"+fieldValue+"----"+field);
				// Fields the template lists keep their submitted values.
				if (tempFieldSet.contains(field) || tempFieldSet.contains(field.toLowerCase())) {
					continue;
				}
				logger.log(Level.INFO, "REMOVED FIELD ---> " + fieldName);
				m = c.getDeclaredMethod("set" + fieldName, param_types);
				// impactDetails is cleared to an empty string; every other unlisted field is set
				// to "-1", the form's "no change" marker.
				if(("impactDetails").equals(field))
				{
					param_values = new Object[]{""};
				}
				else
				{
					param_values = new Object[]{"-1"};
				}
				final String value = (String) m.invoke(beForm, param_values);

			}
			logger.log(Level.INFO, "UdfMap in bulkEdit>>>>{0}", udfMap);
			beForm.setWorkOrderUDFMap(udfMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception Occuered while modification");
			e.printStackTrace();
			// Wrapping the exception in a RuntimeException lets it escape this method's signature,
			// and execute's outer catch then ends the bulk loop.
			throw new RuntimeException(e);
		}
		return beForm;

	}
}
