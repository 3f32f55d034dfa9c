package com.adventnet.servicedesk.common;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the ordered FieldDetail lists used for Change and Problem records, once for display and
 * once for editing. Any module other than "Change" takes the Problem branch.
 */
public class ProblemAndChangeUtil {

	/**
	 * Builds the read-only field list from detailsRow, then appends the user-defined fields. The
	 * order of add calls is the order of the returned list. A null module throws before anything
	 * is built.
	 */
	public ArrayList getFieldDetails(HashMap detailsRow,
			ArrayList udfFields, HttpServletRequest request, String module)
			throws Exception {

		ArrayList fields = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(request);

		// The match is exact and case-sensitive, so "change" or any other value gets the Problem
		// field set.
		if (module.equals("Change")) {

			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), detailsRow
					.get("CATEGORYID"), (String) detailsRow.get("CATEGORY"),
					true));
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), detailsRow
					.get("PRIORITYID"), (String) detailsRow.get("PRIORITY"),
					true));
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), detailsRow
					.get("SUBCATEGORYID"), (String) detailsRow.get("SUBCATEGORY"),
					true));
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), detailsRow
					.get("URGENCYID"), (String) detailsRow.get("URGENCY"),
					true));
			  fields.add(new FieldDetail("ITEMID", bnd
					  .getString("sdp.common.item"), detailsRow
					  .get("ITEMID"), (String) detailsRow.get("ITEM"),
					  true));
			fields.add(new FieldDetail("CHANGETYPEID", bnd
					.getString("sdp.home.globalview.changetype"), detailsRow
					.get("CHANGETYPEID"), (String) detailsRow.get("CHANGETYPE"),
					true));
			fields.add(new FieldDetail("STAGEID", bnd
					.getString("sdp.requests.common.status"), detailsRow
					.get("STAGEID"), (String) detailsRow.get("STAGE"), true));
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), detailsRow
					.get("IMPACTID"), (String) detailsRow.get("IMPACT"), true));
			// The SITEID field exists only while sites are enabled, so anything reading this list
			// by position must allow for one fewer entry when they are off.
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
			fields.add(new FieldDetail("SITEID", bnd
					.getString("sdp.requests.common.site"), detailsRow
					.get("SITEID"), (String) detailsRow.get("SITE"), true));
			}
			fields.add(new FieldDetail("TECHNICIANID", bnd
					.getString("sdp.requests.common.technician"), detailsRow
					.get("TECHNICIANID"), (String) detailsRow
					.get("TECHNICIAN"), true));
			fields.add(new FieldDetail("INITIATORID", bnd
					.getString("sdp.change.details.requestedby"), detailsRow
					.get("INITIATORID"), (String) detailsRow.get("INITIATOR"),
					true));
			// Time, service and asset fields carry only the raw value, with a single space as
			// their display text.
			fields.add(new FieldDetail("CREATEDTIME", bnd
					.getString("sdp.change.createdtime"), detailsRow
					.get("CREATEDTIME"), " ", true));
			fields.add(new FieldDetail("SCHEDULEDSTARTTIME", bnd
					.getString("sdp.common.scheduledstarttime"), detailsRow
					.get("SCHEDULEDSTARTTIME"), " ", true));
			// COMPLETEDTIME is the only built-in field given the "Date/Time Field" type; the other
			// time fields use the shorter constructor.
			fields.add(new FieldDetail("COMPLETEDTIME", bnd
					.getString("sdp.change.completedtime"), detailsRow
					.get("COMPLETEDTIME"), " ", true,"Date/Time Field", null));
			fields.add(new FieldDetail("SCHEDULEDENDTIME", bnd
					.getString("sdp.change.scheduledendtime"), detailsRow
					.get("SCHEDULEDENDTIME"), " ", true));
			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), detailsRow
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), detailsRow
					.get("ASSETID"), " ", true));
			// The field key is APPRSTATUS, but its value comes from the APPR_STATUSID column.
			fields.add(new FieldDetail("APPRSTATUS", bnd
					.getString("sdp.approve.apprstatus"), detailsRow
					.get("APPR_STATUSID"), (String) detailsRow.get("APPRSTATUS"),
					true));
		} else {

			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), detailsRow
					.get("CATEGORYID"), (String) detailsRow.get("CATEGORY"),
					true));
			fields.add(new FieldDetail("STATUSID", bnd
					.getString("sdp.requests.common.status"), detailsRow
					.get("STATUSID"), (String) detailsRow.get("STATUS"), true));
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), detailsRow
					.get("SUBCATEGORYID"), (String) detailsRow.get("SUBCATEGORY"),
					true));
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), detailsRow
					.get("URGENCYID"), (String) detailsRow.get("URGENCY"),
					true));
			fields.add(new FieldDetail("ITEMID", bnd
					.getString("sdp.common.item"), detailsRow
					.get("ITEMID"), (String) detailsRow.get("ITEM"),
					true));
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), detailsRow
					.get("PRIORITYID"), (String) detailsRow.get("PRIORITY"),
					true));
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				fields.add(new FieldDetail("SITEID", bnd
						.getString("sdp.requests.common.site"), detailsRow
						.get("SITEID"), (String) detailsRow.get("SITE"), true));
			}
			fields.add(new FieldDetail("OWNERID", bnd
					.getString("sdp.requests.common.technician"), detailsRow
					.get("OWNERID"), (String) detailsRow.get("TECHNICIAN"),
					true));
			fields.add(new FieldDetail("ORIGINATORID", bnd
					.getString("sdp.itil.common.reportedby"), detailsRow
					.get("ORIGINATORID"), (String) detailsRow
					.get("ORIGINATORNAME"), true));
			fields.add(new FieldDetail("REPORTEDTIME", bnd
					.getString("sdp.problem.details.reporteddate"), detailsRow
					.get("REPORTEDTIME"), " ", true));
			fields.add(new FieldDetail("DUEBYTIME", bnd
					.getString("sdp.problem.details.duebydate"), detailsRow
					.get("DUEBYTIME"), " ", true));
			fields.add(new FieldDetail("CLOSEDTIME", bnd
					.getString("sdp.problem.details.closeddate"), detailsRow
					.get("CLOSEDTIME"), " ", true));
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), detailsRow
					.get("IMPACTID"), (String) detailsRow.get("IMPACT"), true));
			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), detailsRow
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), detailsRow
					.get("ASSETID"), " ", true));
			
			//knownerror field
			fields.add(new FieldDetail("KNOWNERROR", bnd
					.getString("sdp.problem.knownerror"), detailsRow
					.get("KNOWNERROR"), (String) detailsRow.get("KNOWNERROR"), true));
		}

		// Each user-defined row is a positional list: 0 label, 1 value, 2 field key, 3 field type,
		// 4 options. Index 4 is read only for "Pick List". A row shorter than that, or with a null
		// type or value, throws.
		if (udfFields != null) {
			for (int cnt = 0; cnt < udfFields.size(); cnt++) {

				ArrayList dets = (ArrayList) udfFields.get(cnt);

				if (dets.get(3).toString().equals("Pick List")) {
					fields
							.add(new FieldDetail((String) dets.get(2), (String) dets
									.get(0), dets.get(1).toString(), dets.get(1)
									.toString(), true, dets.get(3).toString(),
									(ArrayList) dets.get(4)));
				} else if (dets.get(3).toString().equals("Date/Time Field")) {
					// For "Date/Time Field" the value at index 1 must already be a Long, or the
					// cast throws ClassCastException. Other types accept any object through
					// toString().
					fields.add(new FieldDetail((String) dets.get(2),
							(String) dets.get(0), (Long) dets.get(1), dets.get(1)
									.toString(), true, dets.get(3).toString(), null));
				} else {
					fields.add(new FieldDetail((String) dets.get(2),
							(String) dets.get(0), dets.get(1).toString(), dets.get(1)
									.toString(), true, dets.get(3).toString(), null));
				}
			}
		}

		return fields;
	}

	// FOR EDIT
	public ArrayList getFieldDetailsForEdit(HashMap dets,
			ArrayList udfFields, HttpServletRequest req, String module)
			throws Exception {

		// Edit variant. Most built-in fields become "Pick List" fields whose options are gathered
		// into the request attribute "ListValues".
		ArrayList fields = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(req);
		WorkOrderUtil wUtil = WorkOrderUtil.getInstance();

		// The logged-in user is used only to choose which sites are offered.
		Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();

		if (module.equals("Change")) {
			// Every option lookup goes through the same request attribute "ListValues", and the
			// next add reads it straight back. Each lookup must stay directly above its own field,
			// or the field gets the previous list's options.
			HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long) dets
					.get("CATEGORYID")), req, "ListValues");
			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), dets
					.get("CATEGORYID"), (String) dets.get("CATEGORY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long) dets
					.get("PRIORITYID")), req, "ListValues");
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), dets
					.get("PRIORITYID"), (String) dets.get("PRIORITY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			
			// Subcategory and item are pick lists given a null option list here.
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), dets
					.get("SUBCATEGORYID"), (String) dets.get("SUBCATEGORY"), true,
					"Pick List", (ArrayList) null));		

			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long) dets
					.get("URGENCYID")), req, "ListValues");
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), dets.get("URGENCYID"),
					(String) dets.get("URGENCY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			 fields.add(new FieldDetail("ITEMID", bnd
					 .getString("sdp.common.item"), dets
					 .get("ITEMID"), (String) dets.get("ITEM"), true,
					 "Pick List",
					 (ArrayList) null));

				// Only change types returned by the active-definition lookup are offered, keyed on
				// the record's current CHANGETYPEID.
				HdServiceDeskUtil.getAsArrayList(ChangeAdminUtil.getInstance()
					.getActiveChangeTypeDefinition((Long) dets.get("CHANGETYPEID")), 
					req, "ListValues");
			fields.add(new FieldDetail("CHANGETYPEID", bnd
					.getString("sdp.home.globalview.changetype"), dets
					.get("CHANGETYPEID"), (String) dets.get("CHANGETYPE"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition((Long) dets
					.get("STAGEID")), req, "ListValues");
			fields.add(new FieldDetail("STAGEID", bnd
					.getString("sdp.requests.common.status"), dets
					.get("STAGEID"), (String) dets.get("STAGE"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition((Long) dets
					.get("IMPACTID")), req, "ListValues");
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), dets.get("IMPACTID"),
					(String) dets.get("IMPACT"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				// On a Change only the logged-in user's own sites are offered, passed with a long
				// default of 0.
				HashMap siteMap = (HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
					HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues",(long) 0);
					fields.add(new FieldDetail("SITEID", bnd
						.getString("sdp.requests.common.site"), dets.get("SITEID"),
						(String) dets.get("SITE"), true,
						"Pick List",
						(ArrayList) req.getAttribute("ListValues")));
			}
			// The technician options come from the full technician list, not from the record's
			// value.
			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance()
					.getAllTechnician(), req, "ListValues");
			 fields.add(new FieldDetail("TECHNICIANID", bnd
					.getString("sdp.requests.common.technician"), dets
					.get("TECHNICIANID"), (String) dets.get("TECHNICIAN"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			// With no initiator, the field is still added, with a null value and empty display
			// text, so the field count stays fixed.
			if (dets.get("INITIATORID") != null) {
				fields.add(new FieldDetail("INITIATORID", bnd
						.getString("sdp.change.details.requestedby"), dets
						.get("INITIATORID"), (String) dets.get("INITIATOR"), true));
			} else {
				fields.add(new FieldDetail("INITIATORID", bnd
						.getString("sdp.change.details.requestedby"), null, "",
						true));
			}

			fields.add(new FieldDetail("CREATEDTIME", bnd
					.getString("sdp.change.createdtime"), dets
					.get("CREATEDTIME"), " ", true));
			fields.add(new FieldDetail("SCHEDULEDSTARTTIME", bnd
					.getString("sdp.common.scheduledstarttime"), dets
					.get("SCHEDULEDSTARTTIME"), " ", true));
			fields.add(new FieldDetail("COMPLETEDTIME", bnd
					.getString("sdp.change.completedtime"), dets
					.get("COMPLETEDTIME"), " ", true,"Date/Time Field", null));
			fields.add(new FieldDetail("SCHEDULEDENDTIME", bnd
					.getString("sdp.change.scheduledendtime"), dets
					.get("SCHEDULEDENDTIME"), " ", true));
			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), dets
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), dets.get("ASSETID"),
					" ", true));

			fields.add(new FieldDetail("APPRSTATUS", bnd
					.getString("sdp.approve.apprstatus"), dets
					.get("APPR_STATUSID"), (String) dets.get("APPRSTATUS"), true));

		}

		else {
			// problem view
			HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long) dets
					.get("CATEGORYID")), req, "ListValues");
			fields.add(new FieldDetail("CATEGORYID", bnd
					.getString("sdp.requests.common.category"), dets
					.get("CATEGORYID"), (String) dets.get("CATEGORY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			HdServiceDeskUtil.getAsArrayList(wUtil.statusDefinition((Long) dets
					.get("STATUSID")), req, "ListValues");
			fields.add(new FieldDetail("STATUSID", bnd
					.getString("sdp.requests.common.status"), dets
					.get("STATUSID"), (String) dets.get("STATUS"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			
			fields.add(new FieldDetail("SUBCATEGORYID", bnd
					.getString("sdp.common.subcategory"), dets
					.get("SUBCATEGORYID"), (String) dets.get("SUBCATEGORY"), true,
					"Pick List", (ArrayList) null));		

			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long) dets
					.get("URGENCYID")), req, "ListValues");
			fields.add(new FieldDetail("URGENCYID", bnd
					.getString("sdp.itil.common.urgency"), dets.get("URGENCYID"),
					(String) dets.get("URGENCY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			 fields.add(new FieldDetail("ITEMID", bnd
					 .getString("sdp.common.item"), dets
					 .get("ITEMID"), (String) dets.get("ITEM"), true,
					 "Pick List",
					 (ArrayList) null));

			HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long) dets
					.get("PRIORITYID")), req, "ListValues");
			fields.add(new FieldDetail("PRIORITYID", bnd
					.getString("sdp.requests.common.priority"), dets
					.get("PRIORITYID"), (String) dets.get("PRIORITY"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));
			if(ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				// siteMap may be null; the merge below is then skipped and the default-list call
				// receives null.
				HashMap siteMap = (HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
				// keep the problem's current site selectable even if the user is not assigned to it
				if(siteMap !=null && !siteMap.containsKey(dets.get("SITEID")) && dets.get("SITEID") != null && !"-1".equals(dets.get("SITEID").toString())){
					siteMap.put(dets.get("SITEID"), dets.get("SITE"));
				}
				// This must run after the merge above, so that the added current site is part of
				// the options.
				HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues",(long) 0);
				fields.add(new FieldDetail("SITEID", bnd
						.getString("sdp.requests.common.site"), dets.get("SITEID"),
						(String) dets.get("SITE"), true,
						"Pick List",
						(ArrayList) req.getAttribute("ListValues")));
			}

			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance()
					.getAllTechnician(), req, "ListValues");
			 fields.add(new FieldDetail("OWNERID", bnd
					.getString("sdp.requests.common.technician"), dets
					.get("OWNERID"), (String) dets.get("TECHNICIAN"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			if (dets.get("ORIGINATORID") != null) {
				fields.add(new FieldDetail("ORIGINATORID", bnd
						.getString("sdp.itil.common.reportedby"), dets
						.get("ORIGINATORID"), (String) dets.get("ORIGINATORNAME"),
						true));
			} else {
				// In this branch ORIGINATORID is null, so this matches the Change branch: a null
				// value with empty display text.
				fields.add(new FieldDetail("ORIGINATORID", bnd
						.getString("sdp.itil.common.reportedby"), dets
						.get("ORIGINATORID"), "", true));
			}

			fields.add(new FieldDetail("REPORTEDTIME", bnd
					.getString("sdp.problem.details.reporteddate"), dets
					.get("REPORTEDTIME"), " ", true));
			fields.add(new FieldDetail("DUEBYTIME", bnd
					.getString("sdp.problem.details.duebydate"), dets
					.get("DUEBYTIME"), " ", true));
			fields.add(new FieldDetail("CLOSEDTIME", bnd
					.getString("sdp.problem.details.closeddate"), dets
					.get("CLOSEDTIME"), " ", true));
			// Unlike the Change branch, the Problem impact options are fetched without the
			// record's IMPACTID.
			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), req,
					"ListValues");
			fields.add(new FieldDetail("IMPACTID", bnd
					.getString("sdp.problem.impact"), dets.get("IMPACTID"),
					(String) dets.get("IMPACT"), true,
					"Pick List",
					(ArrayList) req.getAttribute("ListValues")));

			fields.add(new FieldDetail("SERVICEID", bnd
					.getString("sdp.itil.common.serviceaffected"), dets
					.get("SERVICEID"), " ", true));
			fields.add(new FieldDetail("ASSETID", bnd
					.getString("sdp.itil.common.asset"), dets.get("ASSETID"),
					" ", true));
		}// end of else

		// Same positional row layout and type rules as the user-defined loop in getFieldDetails. A
		// "Date/Time Field" value must be a Long.
		if (udfFields != null) {

			for (int cnt = 0; cnt < udfFields.size(); cnt++) {

				ArrayList details = (ArrayList) udfFields.get(cnt);

				if (details.get(3).toString().equals("Pick List")) {
					fields.add(new FieldDetail((String) details.get(2),
							(String) details.get(0), details.get(1).toString(),
							details.get(1).toString(), true, details.get(3)
									.toString(), (ArrayList) details.get(4)));

				} else if (details.get(3).toString().equals("Date/Time Field")) {
					fields.add(new FieldDetail((String) details.get(2),
							(String) details.get(0), (Long) details.get(1),
							details.get(1).toString(), true, details.get(3)
									.toString(), null));

				} else {

					fields.add(new FieldDetail((String) details.get(2),
							(String) details.get(0), details.get(1).toString(),
							details.get(1).toString(), true, details.get(3)
									.toString(), null));
				}// else
			}// udf for
		}
		return fields;

	}

}
