/*
 * Shows or sets the closure code and closure comments of a work order. Access needs the user's
 * permission on the request plus the ClosingRequest or ResolvingRequest role, and the request must
 * be Resolved or Closed; otherwise the action forwards to "AuthError". In "add" mode it reads the
 * current WorkOrderStates values, writes the new ones, and records a history entry with a diff row
 * for each field that changed. It also sets the request attributes the closure page shows. Any
 * other mode just forwards to "showClosureCodePage".
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.AddClosureCodeForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AddClosureCodeAction extends Action {
	/**
	 * Method execute
	 * 
	 * @param ActionMapping
	 * @param ActionForm
	 * @param HttpServletRequest
	 * @param HttpServletResponse
	 * @return ActionForward
	 */
	public ActionForward execute(ActionMapping map, ActionForm form,HttpServletRequest req, HttpServletResponse res) throws Exception {

		AddClosureCodeForm f = (AddClosureCodeForm) form;
		String woId = f.getWorkorderID();
		String closureCode = f.getClosureCode();
		String closureComments = f.getClosureComments();
		// The mode comes from the raw request parameter, not from the form.
		String mode = req.getParameter("mode");
		// Set before any check, so both the closure page and the error page receive the work order
		// ID.
		req.setAttribute("workorderID", woId);
		System.out.println("woId"+woId+"closureCode"+closureCode+"ClosureComments"+closureComments+"Mode"+mode);
		Boolean hasAccess = false;

		// woId must parse as a long; a null or non-numeric value throws here, outside the try
		// block, so the exception propagates to Struts.
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woId));
		Boolean requestAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woId), personalityDO);
		// The status ID is compared as a string against the IDs of the Resolved and Closed
		// statuses.
		String statusValue = personalityDO.getFirstValue("WorkOrderStates", "STATUSID").toString();

		if (requestAccess && ((ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) || (ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"))) ) {
			hasAccess = true;
		}
		// closure details can only be edited on resolved or closed requests
		if (!(statusValue.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())) && !(statusValue.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString()))) {
			// Runs after the role check, so the status rule overrides access granted by roles.
			hasAccess = false;
		}
		if (hasAccess) {
			if ("add".equals(mode)) {

				try {
					// The same criteria select the row to read and later restrict the update.
					Criteria crt = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), new Long(woId), QueryConstants.EQUAL);
					DataObject daob = DataAccessUtil.getInstance().get("WorkOrderStates", crt);
					String statusID = null;
					String prevClosureCode = null;

					// Previous values are captured before the update so the history step can
					// compare old and new.
					if (daob.getFirstValue("WorkOrderStates", "CLOSURECODEID") != null) {
						prevClosureCode = daob.getFirstValue("WorkOrderStates", "CLOSURECODEID").toString();
					}

					statusID = daob.getFirstValue("WorkOrderStates", "STATUSID").toString();
					Row row = null;
					row = GlobalConfigUtil.getInstance().getGlobalConfigRow("RequestAgingConfiguration", null);

					// Without a RequestAgingConfiguration row, a Resolved request cannot be edited
					// here while a Closed one still can; the return happens before anything is
					// written.
					if ((row == null) && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())) {
						SDResourceBundle bundle = new SDResourceBundle(req);
						req.setAttribute("ErrorMsg", bundle.getString("sdp.request.invalidoperation.autherror"));
						return map.findForward("AuthError");
					}

					String prevClosureComm = null;

					if (daob.getFirstValue("WorkOrderStates", "CLOSURECOMMENTS") != null) {
						prevClosureComm = daob.getFirstValue("WorkOrderStates", "CLOSURECOMMENTS").toString();
					}

					UpdateQuery uquery = new UpdateQueryImpl("WorkOrderStates");
					uquery.setCriteria(crt);

					// Both an empty string and the literal "null" become null, so clearing the
					// comments stores null and counts as unset in the history comparison.
					if (closureComments != null && closureComments.equals("")) {
						closureComments = null;
					} else if ("null".equals(closureComments)) {
						closureComments = null;
					}

					// A literal "null" code means no code; any other non-null value must parse as
					// a long below.
					if (closureCode != null && closureCode.equals("null") ) {
						closureCode = null;
					}

					uquery.setUpdateColumn("CLOSURECOMMENTS", closureComments);
					// Display defaults for when no code or no comments are set: the not-assigned
					// label and "-".
					String closureName = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.notassigned");					String closurecc = "-";

					if(closureCode != null){
					Long ccId = new Long(closureCode);
					uquery.setUpdateColumn("CLOSURECODEID", ccId);
					// The display name is taken from the entry that requestClosureCodes returns
					// under the chosen ID.
					closureName = WorkOrderUtil.getInstance().requestClosureCodes(ccId).get(ccId).toString();
					}
					else{
					uquery.setUpdateColumn("CLOSURECODEID", closureCode);
					}
					
					req.setAttribute("closurecodename", closureName);
					if(closureComments != null)
					closurecc = closureComments;
					// closurecodeid keeps the raw string or null, while closurecodename holds the
					// resolved name.
					req.setAttribute("closurecodeid", closureCode);
					req.setAttribute("closurecomments", closurecc);
					ResourcesUtil.getInstance().update(uquery);
					boolean addhis = true;

					// A closure-code diff is recorded only on a real change: prev null and new
					// null gives no entry; prev "3" and new "3" gives none; prev null and new "5"
					// gives one.
					if ((prevClosureCode == null) && (closureCode == null)) {
						addhis = false;
					}

					if ((prevClosureCode != null) && (closureCode != null) && prevClosureCode.equals(closureCode)) {
						addhis = false;
					}

					boolean addhis1 = true;

					// Same rule for the comments: an entry is recorded only when the old and new
					// text differ or exactly one of them is null.
					if ((prevClosureComm == null) && (closureComments == null)) {
						addhis1 = false;
					}

					if ((prevClosureComm != null) && (closureComments != null) && prevClosureComm.equals(closureComments)) {
						addhis1 = false;
					}

					WritableDataObject dataObject = new WritableDataObject();
					Row historyRow = null;

					// One history row is shared by both diff rows, so a single update event lists
					// every changed field.
					if (addhis || addhis1) {
						// creating an entry in history table if any one of the values are changes
						Long userID = HdServiceDeskUtil.getInstance().getUserId();
						historyRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(woId), userID, "UPDATE");
						dataObject.addRow(historyRow);
					}

					if (addhis) {
						// historyRow is non-null here because addhis being true means the block
						// above created it.
						Row historydiff1Row = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSURECODEID", prevClosureCode, closureCode);
						dataObject.addRow(historydiff1Row);
					}

					if (addhis1) {
						Row historydiff2Row = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSURECOMMENTS", prevClosureComm, closureComments);
						dataObject.addRow(historydiff2Row);
					}

					// When neither field changed, dataObject holds no rows and is still passed to
					// add.
					ResourcesUtil.getInstance().add(dataObject);

					req.setAttribute("status", "Success");
				} 
				catch (Exception e) {
					// Any failure in add mode is reported through the "failed" status instead of
					// propagating, and control still reaches the closure page.
					e.printStackTrace();
					req.setAttribute("status", "failed");
				}
			}

			// Modes other than "add" skip the update and only display the closure page.
			return map.findForward("showClosureCodePage");
		}

		return map.findForward("AuthError");
	}
}
