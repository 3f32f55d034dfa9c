/*
 * Manages the links between knowledge-base solutions and service-desk requests that are stored as
 * rows in the SolutionToRequest table: it adds, removes and re-comments such links, copies them
 * onto linked requests, and reads them for lookups. commonExecute picks an action from the
 * submitaction parameter and passes it a form that getAssocForm fills from request parameters.
 * Each write path checks roles, access to the request, and trash and archive state, then writes
 * the row and records a JSON entry in WorkOrderHistory. Failures mostly end up as status messages
 * on the form rather than as thrown exceptions. Instances come from getInstance, which also sets
 * up the shared MessageUtil.
 */
package com.calvodex.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionAssociationUtil {

	/**
	 * Shared logger; every rejection and caught failure in this class is logged at INFO level.
	 */
	private static Logger logger = Logger.getLogger(SolutionAssociationUtil.class.getName());
	/**
	 * Lazily created single instance handed out by getInstance.
	 */
	private static SolutionAssociationUtil solutionAssocUtil = null;
	/**
	 * Assigned only inside getInstance, so the instance methods that build messages or exceptions
	 * through it expect that getInstance has run first.
	 */
	private static MessageUtil messageUtil = null;

	/**
	 * Routes one request to associate, dissociate or update, matched without regard to case. An
	 * unknown action changes nothing but still publishes the form's status message. A missing
	 * submitaction parameter makes the first comparison throw NullPointerException.
	 */
	public void commonExecute(SDRequestWrapper requestWrapper) throws Exception {
		String submitaction = requestWrapper.getParameter("submitaction");
		SolutionAssociationForm assocForm = getAssocForm(requestWrapper);
		if(submitaction.equalsIgnoreCase("associateSolution")) {
			associateSolutionToRequest(requestWrapper, assocForm);
		}else if(submitaction.equalsIgnoreCase("dissociateSolution")) {
			dissociateSolutionFromRequest(requestWrapper, assocForm);
		}else if(submitaction.equalsIgnoreCase("updateSolutionToRequest")) {
			updateSolutionToRequestAssociation(requestWrapper, assocForm);
		}
		// Set after every branch because the action methods report success or failure only by
		// appending to the form's status message.
		requestWrapper.setAttribute("StatusMessage",assocForm.getStatusMSG());
	}
	
	/**
	 * The MessageUtil is fetched before the instance is built, so a caller holding the instance
	 * also has messageUtil set.
	 */
	public static SolutionAssociationUtil getInstance() throws Exception {
		if(solutionAssocUtil == null) {
			messageUtil = MessageUtil.getInstance();
			solutionAssocUtil = new SolutionAssociationUtil();
		}
		return solutionAssocUtil;
	}
	
	/**
	 * Maps request parameter names (keys) to form property names (values) for
	 * loadEntityhtmlTOJForm. The LinkedHashMap keeps the entries in the order they are put in.
	 */
	private Map getHTMLToJform() throws Exception {
		Map htmlToJForm = new LinkedHashMap();
		htmlToJForm.put("id","MappingID");
		htmlToJForm.put("solutionID","SolutionID");
		htmlToJForm.put("requestID","RequestID");
		htmlToJForm.put("association_type","AssociationType");
		htmlToJForm.put("comments","Comments");
		return htmlToJForm;
	}
	
	/**
	 * Maps "Table:COLUMN" keys of SolutionToRequest to form property names, and is used to move
	 * data both ways between DataObject and form. The extra "uvhPKColumn" entry names the mapping
	 * ID column as its value.
	 */
	private Hashtable getDBToJForm() throws Exception {
		Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("SolutionToRequest:MAPPINGID","MappingID");
		dbToJForm.put("SolutionToRequest:SOLUTIONID","SolutionID");
		dbToJForm.put("SolutionToRequest:REQUESTID","RequestID");
		dbToJForm.put("SolutionToRequest:ASSOCIATIONTYPE","AssociationType");
		dbToJForm.put("SolutionToRequest:COMMENTS","Comments");
		dbToJForm.put("SolutionToRequest:ASSOCIATEDBY","AssociatedBy");
		dbToJForm.put("SolutionToRequest:ASSOCIATEDTIME","AssociatedTime");
		dbToJForm.put("uvhPKColumn","SolutionToRequest:MAPPINGID");
		return dbToJForm;
	}
	
	/**
	 * Adds one link between the form's solution and request. Role, view-access, trash or archive,
	 * duplicate, approval and status failures all arrive as ServiceDeskException and become status
	 * messages on the form. Any other exception is only logged.
	 */
	public void associateSolutionToRequest(SDRequestWrapper requestWrapper, SolutionAssociationForm assocForm) throws Exception {
		try {
			Long requestID = assocForm.getRequestID();
			Long solutionID = assocForm.getSolutionID();
			JSONObject historyJson = new JSONObject();
			SolutionForm solForm = null;
			// isRequestViewable never returns false; it throws, so a request the user cannot see
			// leaves through the catch below.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution") || !isRequestViewable(requestID)) {
				logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				throw messageUtil.constructNotAuthorizedSDException();
			}
			// Both helpers either return false or throw, so this block runs only when the request
			// is neither trashed nor archived.
			if(!isTrashRequest(requestID) && !isArchiveRequest(requestID)) {
				// A SolutionForm already placed on the wrapper is reused; only when none is
				// present are the solution details loaded by ID.
				if(requestWrapper.getAttribute("SolutionForm") != null) {
					solForm = (SolutionForm) requestWrapper.getAttribute("SolutionForm");
				}else {
					solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID);
				}
				DataObject dob = addAssociationDetails(assocForm, solForm, requestWrapper);
				historyJson.put("solutionID",solutionID);
				// The history message is chosen in a fixed order: any comment wins, even on an
				// applied link; otherwise "applied" is checked and everything else counts as
				// tried.
				if(assocForm.getComments() != null) {
					historyJson.put("message","SOLUTIONTRIED_AND_COMMENTSADDED");
				}else if (assocForm.getAssociationType().equals("applied")) {
					historyJson.put("message","SOLUTIONAPPLIED");
					// The solution text is copied into the request's resolution only on a direct
					// associateSolution action. The linked-request copy path does this only if the
					// wrapper carries that same parameter.
					if(requestWrapper.getParameter("submitaction") != null && requestWrapper.getParameter("submitaction").equals("associateSolution")) {
						addResolution(assocForm, solForm);
					}
				} else {
					historyJson.put("message","SOLUTIONTRIED");
				}
				addWorkOrderHistory(assocForm,"SOLUTIONASSOCIATION",historyJson.toString());
				// Copies the stored row back into the form, so fields filled by the insert, such
				// as the mapping ID, reach the caller through the SolutionAssociationForm
				// attribute.
				SDFormUtil.getInstance().updateDOTOForm(dob, assocForm, getDBToJForm());
				requestWrapper.setAttribute("SolutionAssociationForm", assocForm);
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("success","sdp.api.solution.association.request.success"));
			}
		} catch (Exception e) {
			if(e instanceof ServiceDeskException) {
				assocForm.appendStatusMSG(((ServiceDeskException) e).getStatusMessageForm());
			}else {
				logger.log(Level.INFO,"Exception while associating solution to request. Message ---> " + e.getMessage());
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Checks and inserts the SolutionToRequest row for the form's request and solution pair, and
	 * returns the DataObject that was added. Every rejection is thrown as one ServiceDeskException
	 * carrying the matching error message.
	 */
	private DataObject addAssociationDetails(SolutionAssociationForm assocForm, SolutionForm solForm, SDRequestWrapper requestWrapper) throws Exception {
		String fromModule = (String) requestWrapper.getAttribute("From");
		Long statusID = null;
		String status = null;
		ServiceDeskException sde = new ServiceDeskException();
		Criteria crit = new Criteria(Column.getColumn("SolutionToRequest","REQUESTID"),assocForm.getRequestID(),QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SolutionToRequest","SOLUTIONID"),assocForm.getSolutionID(),QueryConstants.EQUAL));
		// The lookup on request plus solution serves as the duplicate check; the same DataObject,
		// empty when no link exists, is later filled from the form and inserted.
		DataObject dob = DataAccessUtil.getInstance().get("SolutionToRequest",crit);
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(assocForm.getRequestID());
		// The status name is read from the request's current WorkOrderStates row; without that
		// table status stays null and the status check below passes.
		if(personalityDO.containsTable("WorkOrderStates")) {
			Row wosRow = personalityDO.getRow("WorkOrderStates");
			statusID = (Long)wosRow.get("STATUSID");
			status = SDUtil.getStatusInternalName(statusID, null);
		}
		if (dob.containsTable("SolutionToRequest")) {
			logger.log(Level.INFO, "ASSOCIATION ALREADY EXISTS");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.exists"));
			throw sde;
		}
		// When the caller marks the call as coming from "Solution" or "Problem", the approval and
		// resolved/closed checks are skipped and only the duplicate check applies.
		if(fromModule != null && (fromModule.equals("Solution") || fromModule.equals("Problem"))) {
		}else {
			if(solForm.getApprovalStatusID() != 2) {	// Other than Approved solutions cannot be associated in a request
				logger.log(Level.INFO, "GIVEN SOLUTION IS NOT A APPROVED SOLUTION");
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.notpermittedsolution"));
				throw sde;
			}
			else if(status != null &&("Resolved".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status))) {
				logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON RESOLVED/CLOSED REQUEST");
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.resolvedorclosed"));
				throw sde;
			}
		}
		// Fills the empty lookup result from the form through the DB map and inserts it; the
		// returned DataObject is what associateSolutionToRequest copies back into the form.
		dob = SDFormUtil.getInstance().loadFormToDO(assocForm, getDBToJForm(), dob);
		ResourcesUtil.getInstance().add(dob);
		return dob;
	}
	
	/**
	 * Appends the solution's title and description, with labels in the current user's locale and
	 * HTML line breaks, to the request's resolution in the name of the form's AssociatedBy. For
	 * example, title "Reset spooler" becomes the label, " : Reset spooler<br>", then the
	 * description line ending in "<br><br>".
	 */
	public void addResolution(SolutionAssociationForm assocForm, SolutionForm solForm)throws Exception {
		StringBuffer solutionDetails = new StringBuffer();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId); 
	    SDResourceBundle bnd = new SDResourceBundle(locale);
		solutionDetails.append(bnd.getString("sdp.common.title") + " : " + solForm.getTitle() + "<br>");
		solutionDetails.append(bnd.getString("sdp.common.desc") + " : " + solForm.getDescription() + "<br><br>");
		WorkOrderUtil.getInstance().appendResolution(assocForm.getRequestID(), solutionDetails.toString(),assocForm.getAssociatedBy());
	}
	
	/**
	 * Removes one link found by mapping ID. An unknown ID only adds a "not exists" error to the
	 * form and returns; other failures are handled as in associateSolutionToRequest.
	 */
	public void dissociateSolutionFromRequest(SDRequestWrapper requestWrapper, SolutionAssociationForm assocForm) throws Exception {
		try {
			JSONObject historyJson = new JSONObject();
			Criteria crit = new Criteria(Column.getColumn("SolutionToRequest","MAPPINGID"),assocForm.getMappingID(),QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("SolutionToRequest",crit);
			if(!dob.containsTable("SolutionToRequest")) {
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.notexists"));
				return;
			}
			// Overwrites the form with the stored row before the checks, so the request ID,
			// solution ID and association type used below come from the database and not from
			// request parameters.
			SDFormUtil.getInstance().updateDOTOForm(dob, assocForm, getDBToJForm());
			Long requestID = assocForm.getRequestID();
			// Removing a link additionally needs the ViewSolutions role, checked through
			// HdServiceDeskUtil.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution") || !isRequestViewable(requestID) || !HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") ) {
				logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				throw messageUtil.constructNotAuthorizedSDException();
			}
			if(!isTrashRequest(requestID) && !isArchiveRequest(requestID)) {
				// Deletes with the same mapping-ID criteria as the lookup, so at most that link's
				// rows are removed.
				ResourcesUtil.getInstance().delete(crit);
				historyJson.put("solutionID",assocForm.getSolutionID());
				if(assocForm.getAssociationType().equals("applied")) {
					historyJson.put("message","REMOVEAPPLIEDSOLUTION");
				}else {
					historyJson.put("message","REMOVETRIEDSOLUTION");
				}
				addWorkOrderHistory(assocForm,"SOLUTIONDISSOCIATION",historyJson.toString());
				// The wrapper may be null here, unlike in the associate path, so the form is
				// published only when one is given.
				if(requestWrapper != null) {
					requestWrapper.setAttribute("SolutionAssociationForm", assocForm);
				}
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("success","sdp.api.solution.dissociation.request.success"));
			}
		} catch (Exception e) {
			if(e instanceof ServiceDeskException) {
				assocForm.appendStatusMSG(((ServiceDeskException) e).getStatusMessageForm());
			}else {
				logger.log(Level.INFO,"Exception while associating solution to request. Message ---> " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the request's links onto each linked request the user may access, replacing that
	 * request's existing links of the same association type. The requestID parameter must be
	 * numeric, or the Long constructor throws NumberFormatException.
	 */
	public void associateLinkedRequests(SDRequestWrapper requestWrapper)throws Exception {
		ArrayList linkedRequestList = null;
		Long requestID = new Long(requestWrapper.getParameter("requestID"));
		linkedRequestList = WorkOrderUtil.getInstance().getLinkedRequests(requestID);
		linkedRequestList = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedRequestList);
		if(linkedRequestList.size()>0) {
			int size = linkedRequestList.size();
			for (int i = 0; i < size; i++) {
				Long linkedId = (Long) linkedRequestList.get(i);
				// The current linked ID travels to both helpers through this wrapper attribute,
				// and each loop pass overwrites it before they run.
				requestWrapper.setAttribute("linkedRequestID",linkedId);
				// Removal comes first so the copy below does not hit the duplicate check for pairs
				// the linked request already held.
				dissociateAllSolutionsFromRequest(requestWrapper);
				associateSolutionToLinkedRequest(requestWrapper,requestID);
			}
		} 
	}
		
	/**
	 * Builds a fresh form from request parameters and, when a linked request ID attribute is set,
	 * aims it at that request instead of the requestID parameter.
	 */
	public void dissociateAllSolutionsFromRequest(SDRequestWrapper requestWrapper) throws Exception {
		SolutionAssociationForm assocForm = getAssocForm(requestWrapper);
		if(requestWrapper.getAttribute("linkedRequestID") != null) {
			assocForm.setRequestID((Long)requestWrapper.getAttribute("linkedRequestID"));
		}
		dissociateAllSolutionsFromRequest(requestWrapper, assocForm);
	}
	
	/**
	 * Removes every link of the form's association type from the form's request, one row at a time
	 * through dissociateSolutionFromRequest. The one shared form collects all their status
	 * messages.
	 */
	public void dissociateAllSolutionsFromRequest(SDRequestWrapper requestWrapper, SolutionAssociationForm assocForm) throws Exception {
		try {
			Criteria crit = new Criteria(Column.getColumn("SolutionToRequest","REQUESTID"), assocForm.getRequestID(), QueryConstants.EQUAL); 
			crit = crit.and(new Criteria(Column.getColumn("SolutionToRequest","ASSOCIATIONTYPE"), assocForm.getAssociationType(), QueryConstants.EQUAL));
			DataObject dob = DataAccessUtil.getInstance().get("SolutionToRequest",crit);
			if (dob.containsTable("SolutionToRequest")) {
				Iterator iter = dob.getRows("SolutionToRequest");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					// Each pass sets only the mapping ID; dissociateSolutionFromRequest then
					// reloads that row and overwrites the other form fields from it.
					assocForm.setMappingID((Long) row.get("MAPPINGID"));
					dissociateSolutionFromRequest(requestWrapper, assocForm);
				}
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception while dissociating solution from linked requests. Message ---> " + e.getMessage());
			e.printStackTrace();
			messageUtil.handleServiceDeskException(requestWrapper, e);
		}
	}
	
	/**
	 * Reads the links of the given source request that match the form's association type, and
	 * re-creates each one on the request named by the linkedRequestID attribute. Without that
	 * attribute it does nothing.
	 */
	public void associateSolutionToLinkedRequest(SDRequestWrapper requestWrapper, Long requestID) throws Exception {
		try {
			SolutionAssociationForm assocForm = getAssocForm(requestWrapper);
			if(requestWrapper.getAttribute("linkedRequestID") != null) {
				assocForm.setRequestID((Long)requestWrapper.getAttribute("linkedRequestID"));
				// The criteria use the source request ID argument, while the form's request ID has
				// just been switched to the linked request that receives the copies.
				Criteria crit = new Criteria(Column.getColumn("SolutionToRequest","REQUESTID"), requestID, QueryConstants.EQUAL); 
				crit = crit.and(new Criteria(Column.getColumn("SolutionToRequest","ASSOCIATIONTYPE"), assocForm.getAssociationType(), QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get("SolutionToRequest",crit);
				if (dob.containsTable("SolutionToRequest")) {
					Iterator iter = dob.getRows("SolutionToRequest");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						// Only the solution ID changes between rows, so each copy keeps the form's
						// association type and comments. A pair that already exists is refused by
						// the duplicate check and shows up as an error message on the form.
						assocForm.setSolutionID((Long) row.get("SOLUTIONID"));
						associateSolutionToRequest(requestWrapper, assocForm);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while associating solution to linked requests. Message ---> " + e.getMessage());
			e.printStackTrace();
			messageUtil.handleServiceDeskException(requestWrapper, e);
		}
	}
	
	/**
	 * Replaces the comments on an existing tried link, found by mapping ID. Checks run in this
	 * order: the link exists, it is "tried", roles and view access, the request is not resolved or
	 * closed, the request is not trashed or archived. Each early failure adds an error message and
	 * returns.
	 */
	public void updateSolutionToRequestAssociation(SDRequestWrapper requestWrapper, SolutionAssociationForm assocForm) throws Exception {
		try {
			JSONObject historyJson = new JSONObject();
			Long statusID = null;
			String status = null;
			Criteria crit = new Criteria(Column.getColumn("SolutionToRequest","MAPPINGID"),assocForm.getMappingID(),QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("SolutionToRequest",crit);
			if(!dob.containsTable("SolutionToRequest")) {
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.notexists"));
				return;
			}
			Row mappedRow = dob.getRow("SolutionToRequest");
			// The request ID for the status and permission checks comes from the stored row, not
			// from the form.
			Long requestID = (Long) mappedRow.get("REQUESTID");
			DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
			if(personalityDO.containsTable("WorkOrderStates")) {
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				statusID = (Long)wosRow.get("STATUSID");
				status = SDUtil.getInstance().getStatusInternalName(statusID, null);
			}
			// Applied links cannot be edited here; only a stored association type of exactly
			// "tried" passes.
			if(!((String)mappedRow.get("ASSOCIATIONTYPE")).equals("tried")) {
				logger.log(Level.INFO, "ONLY COMMENTS OF THE TRIED SOLUTION CAN BE UPDATED");
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.update.onlytried"));
				return;
			}
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution") || !isRequestViewable(requestID) || !HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) {
				logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				throw messageUtil.constructNotAuthorizedSDException();
			}
			if(status != null && ("Resolved".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status))) {
				logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON RESOLVED/CLOSED REQUEST");
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.resolvedorclosed"));
				return;
			}
			if(!isTrashRequest(requestID) && !isArchiveRequest(requestID)) {
				// Stores whatever comment the form holds, including null, which clears the stored
				// comment.
				mappedRow.set("COMMENTS",assocForm.getComments());
				dob.updateRow(mappedRow);
				ResourcesUtil.getInstance().update(dob);
				// Refreshes the form from the updated row, so the solution ID written to history
				// below is the stored one.
				SDFormUtil.getInstance().updateDOTOForm(dob, assocForm, getDBToJForm());
				historyJson.put("solutionID",assocForm.getSolutionID());
				historyJson.put("message","UPDATECOMMENTS");
				addWorkOrderHistory(assocForm,"UPDATE_SOLUTIONASSOCIATION",historyJson.toString());
				requestWrapper.setAttribute("SolutionAssociationForm", assocForm);
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("success","sdp.api.solution.association.request.update.success"));
			}
		} catch (Exception e) {
			if(e instanceof ServiceDeskException) {
				assocForm.appendStatusMSG(((ServiceDeskException) e).getStatusMessageForm());
			}else {
				logger.log(Level.INFO,"Exception while associating solution to request. Message ---> " + e.getMessage());
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Returns a new form whose fields are taken from the request parameters named in
	 * getHTMLToJform; nothing is read from the database.
	 */
	public SolutionAssociationForm getAssocForm(SDRequestWrapper requestWrapper) throws Exception{
		SolutionAssociationForm assocForm = new SolutionAssociationForm();
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(assocForm, requestWrapper, getHTMLToJform());
		return assocForm;
	}
	
	/**
	 * Lists the solution IDs linked to one request. Any failure is logged and the IDs gathered so
	 * far are returned, possibly none.
	 */
	public ArrayList<Long> getAssociatedSolutionIDs(Long requestID) throws Exception{
		ArrayList<Long> result = new ArrayList<Long>();
		try {
			SolutionAssociationForm assocForm = new SolutionAssociationForm();
			// A null request ID here leaves the query without criteria, so it would return the
			// solution IDs of every link.
			assocForm.setRequestID(requestID);
			SelectQuery assocSelectQuery = getSolutionToRequestQuery(assocForm);
			DataObject dob = DataAccessUtil.getInstance().get(assocSelectQuery);
			Iterator iter = dob.getRows("SolutionToRequest");
			while(iter.hasNext()) {
				Row row = (Row) iter.next();
				result.add((Long) row.get("SOLUTIONID"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while loading associated solutions. Message ---> " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a search text from the request's title followed by the names of its category,
	 * subcategory and item, each preceded by a space. For example, title "Printer offline" with a
	 * category ID mapped to "Hardware" gives "Printer offline Hardware". A null column, or an ID
	 * missing from its definition table, adds nothing.
	 */
	public String getSearchString(Long requestID) throws Exception{
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDOforID(requestID);
		Row woRow = woDO.getRow("WorkOrder");
		String searchString = (String) woRow.get("TITLE");
		Row woStatesRow = woDO.getRow("WorkOrderStates");
		String requestColumns [] = {"CATEGORYID","SUBCATEGORYID","ITEMID"};
		for(int i=0; i<requestColumns.length; i++) {
			if(woStatesRow.get(requestColumns[i]) != null) {
				Long colValue = (Long) woStatesRow.get(requestColumns[i]);
				Hashtable catHash = getRequestColumnDefinition(requestColumns[i], colValue);
				searchString += (catHash.containsKey(colValue)? " "+catHash.get(colValue) : "");
			}
		}
		return searchString;
	}
	
	/**
	 * Selects all SolutionToRequest columns, filtered by request ID only when the form has one;
	 * otherwise the criteria stay null and every row matches.
	 */
	private SelectQuery getSolutionToRequestQuery(SolutionAssociationForm assocForm) throws Exception
	{
		Criteria criteria = null;
		SelectQuery assocSelectQuery = new SelectQueryImpl(Table.getTable("SolutionToRequest"));
		assocSelectQuery.addSelectColumn(Column.getColumn("SolutionToRequest","*"));
		if(assocForm.getRequestID() != null) {
			criteria = new Criteria(Column.getColumn("SolutionToRequest","REQUESTID"),assocForm.getRequestID(), QueryConstants.EQUAL);
		}	
		assocSelectQuery.setCriteria(criteria);
		return assocSelectQuery;
	}
	
	/**
	 * Returns the ID-to-name table for one of the three request columns, or null for any other
	 * name. getSearchString passes only those three names.
	 */
	private Hashtable getRequestColumnDefinition(String colName, Long idValue) throws Exception {
		if("CATEGORYID".equals(colName)) {
			return WorkOrderUtil.getInstance().categoryDefinition(idValue);
		}
		else if("SUBCATEGORYID".equals(colName))
		{
			return WorkOrderUtil.getInstance().subCategoryDefinition(idValue);
		}
		else if("ITEMID".equals(colName))
		{
			return WorkOrderUtil.getInstance().itemDefinition(idValue);
		}
		return null;
	}
	
	/**
	 * Either returns true or throws the not-authorized ServiceDeskException; it never returns
	 * false.
	 */
	public boolean isRequestViewable(Long requestID) throws Exception {
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
		boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID, personalityDO);
		if(permissionGranted) {
			return true;
		}else{
			logger.log(Level.INFO, "USER NOT AUTHORIZED TO VIEW THE REQUEST "+requestID);
			throw messageUtil.constructNotAuthorizedSDException();
		}
	}
	
	/**
	 * Returns false when WorkOrderUtil.checkTrash gives true for the request; in every other case
	 * it throws a ServiceDeskException with the trash message, which callers turn into a status
	 * message.
	 */
	public boolean isTrashRequest(Long requestID) throws Exception{
		if(WorkOrderUtil.getInstance().checkTrash(requestID)) {
			return false;
		}
		else {
			ServiceDeskException sde = new ServiceDeskException();
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.trashrequest.cannnotupdate"));
			logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON TRASH REQUEST");
			throw sde;
		}
	}
	
	/**
	 * Returns false when the request has no parent archived request; otherwise it throws a
	 * ServiceDeskException with the archive message.
	 */
	public boolean isArchiveRequest(Long requestID) throws Exception{
		if (SDArchiveWOUtil.getInstance().getParentArchivedRequest(requestID) == null) {
			return false;
		}
		else {
			ServiceDeskException sde = new ServiceDeskException();
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.archiverequest.cannnotupdate"));
			logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON ARCHIVE REQUEST");
			throw sde;
		}
	}
	
    /**
     * Inserts one WorkOrderHistory row for the form's request, stamped with the current user and
     * the current time in milliseconds. Callers pass an operation code and a JSON description
     * holding solutionID and a message key.
     */
    private void addWorkOrderHistory(SolutionAssociationForm assocForm, String operation, String description) throws Exception {
        DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
        Row workorderRow = new Row("WorkOrderHistory");
        workorderRow.set("WORKORDERID",assocForm.getRequestID());
        workorderRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
        workorderRow.set("OPERATION",operation);
        workorderRow.set("DESCRIPTION",description);
        workorderRow.set("OPERATIONTIME",System.currentTimeMillis());
        addDO.addRow(workorderRow);
        ResourcesUtil.getInstance().add(addDO);
    }

}
