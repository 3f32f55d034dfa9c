/*
 * Serves knowledge-base solution actions: each public action method checks the caller's role or
 * permission, copies request parameters into a SolutionForm, persists or reads it, then puts the
 * form and a status message on the request and returns the name of the view to show. Writes go
 * through addSolutionDetails or saveSolutionDetails, which run in one user transaction and chain
 * attachment, comment and user-group steps before committing. Reads rebuild a SolutionForm from a
 * DataObject using the column-to-property map. A second path turns Lucene search hits into a JSON
 * map of suggested solutions, limited by requester criteria.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.action.SolutionsListViewController;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionUtil {

	private static Logger logger = Logger.getLogger(SolutionUtil.class.getName());

	private static SolutionUtil solutionUtil = null;
	/**
	 * Shared by every method for building messages, but only assigned inside getInstance, so
	 * getInstance must run before any method that reports a message.
	 */
	private static MessageUtil messageUtil = null;

	/**
	 * Lazily creates the single instance and the MessageUtil it depends on on the first call;
	 * later calls return the same object.
	 */
	public static SolutionUtil getInstance() throws Exception{
		if(solutionUtil == null) {
			messageUtil = MessageUtil.getInstance();
			solutionUtil = new SolutionUtil();
		}
		return solutionUtil;
	}

	public String viewSolution(SDRequestWrapper request) throws Exception{

		Long solutionId = null;
		String returnTo = "showSolution";
		// solID takes precedence over solutionID when both parameters are present.
		try{
			if(request.getParameter("solID") != null)
			{
				solutionId=new Long(request.getParameter("solID"));
			}
			else if(request.getParameter("solutionID") != null)
			{
				solutionId=new Long(request.getParameter("solutionID"));
			}
			// The permission is checked for this specific solution, not just the role. On success
			// the form is loaded, its hit count raised, saved back, and recent items updated, in
			// that order.
			if(SolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", solutionId)){
				SolutionForm solForm = this.getInstance().getSolutionDetails(solutionId);
				request.setAttribute("SolutionForm",solForm);
				SolutionDetailsUtil.getInstance().incrementHitCount(solForm);
				this.getInstance().saveSolutionDetails(solForm);
				this.updateRecentItemsAndStoreActions(solutionId, request);
			}
			else{
				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.errormessage.cannotView"));
				returnTo = "showHomePage";
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error Occuered viewing a solution"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
			returnTo = "showHomePage";
		}
		return returnTo;
	}

	public String addSolution(SDRequestWrapper request) throws Exception{

		String returnTo = "showSolution";
		// Without the CreateSolutions role nothing is read or written; the user gets the cannotAdd
		// error and the home page.
		if(request.isUserInRole("CreateSolutions")){

			SolutionForm solForm = new SolutionForm();
			solForm.setisUserSelfApprover(request);

			try {
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(solForm, request, this.getInstance().getSolutionhtmlTOJForm());
				// After this call the form carries the new SolutionID, which the problem mapping
				// below needs.
				DataObject addKBDO = this.getInstance().addSolutionDetails(solForm);
				StoreActionsUtil.getInstance().storeAction("Add Solution",null,1);

				this.getInstance().getSolutionDetails(addKBDO, solForm);
				request.setAttribute("SolutionForm",solForm);

				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.newsolution.add.success"));
				// Runs inside the try, so a mapping failure still sends the user back to the add
				// form with the exception message.
				this.addToMappingTable(solForm);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE," Exception while adding the solution details : ",e);
				messageUtil.handleServiceDeskException(request, e);
				returnTo = "showAddSolutionForm";
			}
		}
		else{
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.errormessage.cannotAdd"));
			returnTo = "showHomePage";
		}

		return returnTo;
	}

	public String updateSolution(SDRequestWrapper request) throws Exception{

		String returnTo = "showSolution";
		if(request.isUserInRole("ModifySolutions")){

			SolutionForm solForm = new SolutionForm();
			solForm.setisUserSelfApprover(request);
			try {
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(solForm, request, this.getInstance().getSolutionhtmlTOJForm());
				// On failure the solution id is kept as a request attribute, so the add form is
				// shown again for this same solution.
				DataObject kbUpdated = this.getInstance().saveSolutionDetails(solForm);
				StoreActionsUtil.getInstance().storeAction("Update Solution",null,1);

				solForm = this.getInstance().getSolutionDetails(kbUpdated, solForm);
				request.setAttribute("SolutionForm",solForm);

			}
			catch (Exception e) {
				logger.log(Level.SEVERE," Exception while saving the solution details : ",e);
				request.setAttribute("solutionID",solForm.getSolutionID());
				messageUtil.handleServiceDeskException(request, e);
				returnTo = "showAddSolutionForm";
			}
		}
		else{
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.errormessage.cannotAdd"));
			returnTo = "showHomePage";
		}

		return returnTo;
	}

	public String deleteSolution(SDRequestWrapper request) throws Exception{

		if(request.isUserInRole("DeleteSolutions")){
			String[] solIDs = null;
			boolean deleteFailed = false;
			// The list view submits ids as checkbox values; the detail page submits them as solID.
			if(request.getParameter("ListView") != null)
			{	solIDs = request.getParameterValues("checkbox"); }
			else
			{ solIDs = request.getParameterValues("solID"); }

			// Each id is deleted on its own; a failed delete sets the error message and the loop
			// goes on with the remaining ids.
			for(int i=0; solIDs != null && i<solIDs.length; i++)
			{
				Row row = new Row("Solution");
				row.set("SOLUTIONID", new Long(solIDs[i]));
				try{
					ResourcesUtil.getInstance().getPersistenceRemote().delete(row);
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Exception occurred while deleting solution : ",e);
					messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.viewtopic.deletesolution.failure.defaulterror"));
					deleteFailed = true;
				}
			}
			// Recorded even when no ids were submitted or some deletes failed.
			StoreActionsUtil.getInstance().storeAction("Delete Solution",null,1);

			// The success message is set only when ids were present and none of them failed.
			if(!deleteFailed && solIDs != null) {
				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.viewtopic.deletesolution.success"));
			}
		}
		else{
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
		}
		return "showHomePage";
	}

	public String addResolution(SDRequestWrapper request) throws Exception{
		// The view name from addSolution is ignored; success or failure, control returns to the
		// originating request's details page.
		this.addSolution(request);
		request.setAttribute("forwardPath","?woMode=viewWO&woID="+request.getParameter("requestID"));
		return "showRequestDetails";
	}

	public String newResolution(SDRequestWrapper request) throws Exception{

		String returnTo = "showAddSolutionForm";
		if(request.isUserInRole("CreateSolutions")){

			SolutionForm solForm = new SolutionForm();
			// requestID is required here; a missing or non-numeric value throws out of this method
			// before the try.
			solForm.setRequestID(new Long(request.getParameter("requestID")));

			try {
				// Prefills the new solution's title and description from the request.
				this.getInstance().loadRequestDetails(solForm);
				request.setAttribute("SolutionForm",solForm);

			} catch (Exception e) {
				logger.log(Level.SEVERE," Exception while adding the ReSolution details : ",e);
				messageUtil.handleServiceDeskException(request, e);
			}
		}
		else{
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.errormessage.cannotAdd"));
			returnTo = "showRequestsHomePage";
		}
		return returnTo;
	}

	public String newSolution(SDRequestWrapper request) throws Exception{

		String returnTo = "showAddSolutionForm";
		if(request.isUserInRole("CreateSolutions")){

			SolutionForm solForm = new SolutionForm();

			if(request.getParameter("topicID") != null)
			{	solForm.setTopic(request.getParameter("topicID"));	}

			request.setAttribute("SolutionForm",solForm);
		}
		else{
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.errormessage.cannotAdd"));
			returnTo = "showHomePage";
		}
		return returnTo;
	}

	public String editSolution(SDRequestWrapper request) throws Exception{

		try {

			if(request.isUserInRole("ModifySolutions")){
				
				Long solutionId = null;
				
				// With no solutionID the add form is still shown, but without a SolutionForm
				// attribute.
				if(request.getParameter("solutionID") != null){					
					SolutionForm solForm = this.getSolutionDetails(new Long(request.getParameter("solutionID")));
					request.setAttribute("SolutionForm",solForm);
				}
				return "showAddSolutionForm";
				
			}else{
				
				logger.log(Level.SEVERE,"Either solutionID is not available or user is not allowed to edit solution");
				messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.errormessage.cannotEdit"));				
				return "showHomePage";
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Error Occuered While Loading request Attributes to Form or Error in getKB function");
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return "showHomePage";
	}

	private void updateRecentItemsAndStoreActions(Long solutionId, SDRequestWrapper request) throws Exception{
		// A null user type skips the recent-items update, but the store action below is still
		// recorded.
		String utype = HdServiceDeskUtil.getInstance().getUserType();
		try
		{
			if(utype != null)
			{
				HdServiceDeskUtil.getInstance().updateRecentItemsList(
						solutionId, "Solution", HdServiceDeskUtil.getInstance().getUserId());
			}
		}catch(Exception e)
		{
			messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.edit.failure.recentitems"));
			logger.log(Level.SEVERE,"Exception while updating the recent items list : ",e);
		}

		// 1 is used for technicians, matched case-insensitively, and 2 for every other user type.
		int user  = 2;
		if("Technician".equalsIgnoreCase(utype))
		{
			user = 1;
		}
		StoreActionsUtil.getInstance().storeAction("Solution Details",null,user);
	}

	/**
	 * All steps share one user transaction; any failure rolls it back and rethrows as a
	 * ServiceDeskException carrying the add-failure message.
	 */
	public DataObject addSolutionDetails(SolutionForm solForm) throws Exception{
		DataObject kbAdded = null;
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();

			DataObject kbDO = SDFormUtil.getInstance().loadFormToDO(solForm, this.getSolutionDBTOJForm());
			kbAdded = ResourcesUtil.getInstance().add(kbDO);
			// Fills the form from the added rows so it holds the generated SolutionID before
			// attachments and comments are written against it.
			this.getSolutionDetails(kbAdded, solForm);

			this.addSolutionAttachments(solForm, kbAdded);

			// User-group mappings are written for public solutions, or always when the MSP license
			// check is true.
			if(solForm.getIsPublic() || ServiceDeskUtil.isMSPLicense()) {
				UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "add", "Solution");
			}

			CommonUtil.getInstance().updateImageURLInDOB(kbAdded, solForm);

			// Must follow addSolutionAttachments, which appends the added file list to the comment
			// recorded here.
			this.setSolutionComments(solForm);

			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch (Exception e) {
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
			logger.log(Level.SEVERE, "Error Occuered While adding a new Solution");
			e.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Error Occuered While adding a new Solution");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.add.failure.defaulterror"));
			throw sde;
		}

		return kbAdded;
	}

	/**
	 * Joins the parallel name and size arrays into comma-terminated lists. For names [a.txt,
	 * b.png] and sizes [10, 20] this gives a.txt,b.png, and 10,20, and appends the addedby key
	 * followed by <br>a.txt<br>b.png to the comment. attachSize must be at least as long as
	 * attachArray.
	 */
	private void addSolutionAttachments(SolutionForm solForm, DataObject kbAdded) throws Exception{

		String[] attachArray = solForm.getAttachmentsNames();
		String[] attachSize = solForm.getAttachmentsSizes();
		String attachments ="";
		String attSize = "";
		String addedFiles = "";

		if(attachArray != null)
		{
			addedFiles = "sdp.solutions.attachments.addedby";
			for(int i=0; i<attachArray.length; i++)
			{
				attachments = attachments+attachArray[i]+",";
				addedFiles = addedFiles + "<br>" +attachArray[i] ;
				attSize = attSize+attachSize[i]+",";
			}
		}

		// With no attachments addedFiles is empty, so an existing comment is unchanged and a null
		// comment becomes an empty string.
		if( solForm.getComment() != null) {
			solForm.setComment(solForm.getComment()+addedFiles);
		} else {
			solForm.setComment(addedFiles);
		}

		// Attachments are stored only when at least one name was given, stamped with the current
		// user and the current time.
		if(attachments != null && !(attachments.equals("")))
		{
			AttachmentUtil aUtil = AttachmentUtil.getInstance();

			aUtil.addAttachments(attachments, attSize, "Solutions",
					ServiceDeskUtil.getInstance().getUserId(), solForm.getSolutionID(), System.currentTimeMillis());
		}
	}

	private void setSolutionComments(SolutionForm solForm) throws Exception{

		String comments = solForm.getComment();
		Long statusId = solForm.getApprovalStatusID();
		Long solutionId = solForm.getSolutionID();

		String status = solForm.getDisp_ApprovalStatus();
		// For an approved solution saved by a self approver, an extra entry is first recorded with
		// the save-and-approve comment and no notification. The final call below then reuses that
		// comment and honours the form's notification flag.
		if("Approved".equals(status)) {
			Boolean selfApprover = solForm.getisUserSelfApprover();
			if(selfApprover) {
				statusId = solForm.getApprovalStatusID();
				comments = "sdp.kbase.comment.saveandapprove"; //$NON-NLS-1$
				SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId,statusId,comments,solForm.getOperation(), false);
			}
		}
		SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId,statusId,comments,solForm.getOperation(), (solForm.getIsNotificationRequired()));
	}

	/**
	 * Overlays the form onto the stored rows and updates them in one transaction. An empty result
	 * means the solution is gone and raises the no-data error code; every failure rolls back and
	 * rethrows with the save-failure message.
	 */
	public DataObject saveSolutionDetails(SolutionForm solForm) throws Exception{

		DataObject kbUpdated = null;
		try {

			ResourcesUtil.getInstance().getUserTransaction().begin();

			DataObject kbDO = SolutionDetailsUtil.getInstance().getSolutionDataObject(solForm.getSolutionID());
			kbDO = SDFormUtil.getInstance().updateFormToDO(kbDO, solForm, this.getSolutionDBTOJForm());

			if(kbDO.isEmpty()){
				ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
				sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
				throw sde;
			}
			kbUpdated = ResourcesUtil.getInstance().update(kbDO);

			// A view-count-only update commits right after the row update and skips attachments,
			// comments and user groups.
			if(solForm.getIsUpdateViewCount()){ //updates for viewcount only. No need to update anything
				ResourcesUtil.getInstance().getUserTransaction().commit();
				return kbUpdated;
			}

			// An attachment-status update records only the comment and status before committing.
			if(solForm.getIsUpdateAttachmentStatus()){
				this.setSolutionComments(solForm);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				return kbUpdated;
			}

			// Attachment changes must come before setSolutionComments because they append the
			// deleted and added file lists to the comment.
			this.updateSolutionAttacments(solForm,kbUpdated);

			this.setSolutionComments(solForm);

			this.updateSolutionUserGroups(solForm, kbDO);

			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch (Exception e) {
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, updation of solution");
			logger.log(Level.SEVERE, "Error Occuered While adding a new Solution");
			e.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Error Occuered While updating a Solution");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.save.failure.defaulterror"));
			throw sde;
		}

		return kbUpdated;
	}

	private void updateKeywords(SolutionForm solForm, DataObject kbDO)throws Exception{

		if( (null == solForm.getKeywords()) && (kbDO.containsTable("Solution_Keywords"))) {
			Criteria temp = new Criteria(Column.getColumn("Solution_Keywords", "SOLUTIONID"), solForm.getSolutionID(), 0);
			kbDO.deleteRows("Solution_Keywords", (Criteria) null);
		}
	}

	/**
	 * Each id to delete is parsed as a Long and its name looked up before the row is removed. The
	 * deletedby key plus <br>name entries is appended to the comment, then new attachments are
	 * added through addSolutionAttachments.
	 */
	private void updateSolutionAttacments(SolutionForm solForm, DataObject kbUpdated) throws Exception{
		String[] toBeDeleted = solForm.getToBeDeletedAttachments();
		String deletedFiles = "";
		if(toBeDeleted != null) {
			deletedFiles = "sdp.solutions.attachments.deletedby";
			for( int cn = 0 ; cn < toBeDeleted.length; cn++ ) {
				String attId = toBeDeleted[cn];
				Criteria attCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), new Long(attId), 0);
				deletedFiles = deletedFiles	+ "<br>"+ AttachmentUtil.getInstance().getAttachmentName(new Long(attId)); //$NON-NLS-1$;
				ResourcesUtil.getInstance().getPersistenceRemote().delete(attCrit);
			}
		}
		if( solForm.getComment() != null) {
			solForm.setComment(solForm.getComment()+deletedFiles);
		} else {
			solForm.setComment(deletedFiles);
		}
		this.addSolutionAttachments(solForm,kbUpdated);
	}

	private void updateSolutionUserGroups(SolutionForm solForm, DataObject kbDO) throws Exception {
		// Public or MSP solutions have their groups edited to the selected set; otherwise every
		// user-group mapping for the solution is removed.
		if(solForm.getIsPublic() || ServiceDeskUtil.isMSPLicense()) {
			UserGroupUtil.getInstance().handleUserGroups(kbDO, solForm.getSelectedUserGroupsId(), "edit", "Solution");
		}
		else {
			ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solForm.getSolutionID(), 0));
		}
	}

	/**
	 * Passes a null form, so a new SolutionForm is created and returned.
	 */
	public SolutionForm getSolutionDetails(Long solutionID) throws Exception{
		return this.getSolutionDetails(SolutionDetailsUtil.getInstance().getSolutionDataObject(solutionID), null);
	}

	/**
	 * Throws the no-data message for an empty DataObject. A form that is passed in is filled in
	 * place and returned, which lets callers keep values not held in the database.
	 */
	private SolutionForm getSolutionDetails(DataObject kbDO, SolutionForm solForm) throws Exception{
		if(kbDO.isEmpty()){
			logger.log(Level.SEVERE, "Solution does not exist.");
			ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.edit.failure.nodata"));
			throw sde;
		}

		if(solForm == null) {
			solForm = new SolutionForm();
		}

		SDFormUtil.getInstance().updateDOTOForm(kbDO, solForm, this.getSolutionDBTOJForm());

		return solForm;
	}

	/**
	 * Maps request parameter names to SolutionForm property names for loadEntityhtmlTOJForm.
	 * Parameters not listed here are not copied into the form.
	 */
	private Hashtable getSolutionhtmlTOJForm() throws Exception {

		Hashtable htmlTOJForm = new Hashtable();

		htmlTOJForm.put("siteID", "Site");
		htmlTOJForm.put("topicID","Topic");
		htmlTOJForm.put("ownerID","CreatedBy");

		htmlTOJForm.put("solutionID", "SolutionID");
		htmlTOJForm.put("lastModifiedBy", "LastModifiedBy");
		htmlTOJForm.put("title","Title");
		htmlTOJForm.put("resolution","Description");
		htmlTOJForm.put("keywords","Keywords");
		htmlTOJForm.put("isPublic","IsPublic");
		htmlTOJForm.put("comments","Comment");
		htmlTOJForm.put("approveStatusID","ApprovalStatusID");
		htmlTOJForm.put("TYPE","SolutionType");
		htmlTOJForm.put("statusID", "WOStatusID");
		htmlTOJForm.put("requestID","RequestID");
		htmlTOJForm.put("PROBLEMID","ProblemID");
		htmlTOJForm.put("selectedUserGroupsId","SelectedUserGroupsId");

		htmlTOJForm.put("toBeDeleted","ToBeDeletedAttachments");
		htmlTOJForm.put("attach","AttachmentsNames");
		htmlTOJForm.put("attSize","AttachmentsSizes");
		htmlTOJForm.put("component","Component");

		htmlTOJForm.put("createdTime","CreatedTime");
		htmlTOJForm.put("viewCount","ViewCount");
		htmlTOJForm.put("incrementHitCount","incrementHitCount");

		htmlTOJForm.put("submitaction","Operation");

		return htmlTOJForm;
	}

	/**
	 * Maps Table:COLUMN names to SolutionForm property names for moving data between DataObject
	 * and form. The uvhFKList and uvhPKColumn entries are passed on to SDFormUtil with the same
	 * map.
	 */
	private Hashtable getSolutionDBTOJForm() throws Exception {

		Hashtable htmlTOJForm = new Hashtable();

		htmlTOJForm.put("Solution:TOPICID", "Topic");
		htmlTOJForm.put("Solution:SOLUTIONID", "SolutionID");
		htmlTOJForm.put("Solution:TITLE", "Title");
		htmlTOJForm.put("Solution:DESCRIPTION", "Description");
		htmlTOJForm.put("Solution:STATUSID", "ApprovalStatusID");
		htmlTOJForm.put("Solution:SOLUTIONTYPE", "SolutionType");
		htmlTOJForm.put("Solution:ATTACHMENTS", "HasAttahments");

		htmlTOJForm.put("SolutionInfo:CREATEDBY", "CreatedBy");
		htmlTOJForm.put("SolutionInfo:LASTUPDATEDBY", "LastModifiedBy");
		htmlTOJForm.put("Solution_Keywords:KEYWORD", "Keywords");
		htmlTOJForm.put("SolutionInfo:ISPUBLIC", "IsPublic");
		htmlTOJForm.put("SolutionInfo:CREATEDTIME", "CreatedTime");
		htmlTOJForm.put("SolutionInfo:LASTUPDATEDTIME", "UpdatedTime");
		htmlTOJForm.put("SolutionInfo:NOOFHITS", "ViewCount");
		htmlTOJForm.put("SolutionInfo:HAS_USER_GROUP", "HasSolutionHaveUG");

		htmlTOJForm.put("uvhFKList", new String[]{"Solution_Keywords:SOLUTIONID","SolutionInfo:SOLUTIONID"});
		htmlTOJForm.put("uvhPKColumn","Solution:SOLUTIONID");
		return  htmlTOJForm;
	}

	private void loadRequestDetails(SolutionForm solForm) throws Exception{

		Long requestID = solForm.getRequestID();

		// A form without a request id is left unchanged.
		if(requestID != null)
		{
			Row row = new Row("WorkOrder");
			row.set("WORKORDERID",requestID);

			DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", row);

			if(woDO.isEmpty()){
				logger.log(Level.SEVERE, "Resolution does not exist.");
				ServiceDeskException sde = new ServiceDeskException("Resolution does not exist.");
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.solutions.newsolution.resolution.failure.nodata"));
				throw sde;
			}

			// Title comes from the WorkOrder row and description from its RequestResolution row,
			// each only when that table is in the result.
			if(woDO.containsTable("WorkOrder")) {
				solForm.setTitle(woDO.getFirstValue("WorkOrder","TITLE"));
			}
			if(woDO.containsTable("RequestResolution")) {
				solForm.setDescription(woDO.getFirstValue("RequestResolution","RESOLUTION"));
			}
		}
	}

	private void addToMappingTable(SolutionForm solForm) throws Exception
	{
		// Only solutions tied to a problem get a mapping row. The type WORKAROUND, matched
		// case-insensitively, goes to SolutionToWorkAround; any other type goes to
		// SolutionToResolution.
		if(solForm.getProblemID() != null)
		{
			String mappTable = "SolutionToResolution";
			DataObject addDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			if("WORKAROUND".equalsIgnoreCase(solForm.getSolutionType()))
			{
				mappTable = "SolutionToWorkAround";
			}
			Row solRow = new Row(mappTable);
			solRow.set("PROBLEMID",solForm.getProblemID());
			solRow.set("SOLUTIONID",solForm.getSolutionID());
			addDO.addRow(solRow);
			ResourcesUtil.getInstance().add(addDO);
			logger.exiting("SolutionUtil","addToMappingTable",addDO);
		}
	}


	/*
	 * Builds a JSON object of the given solutions, keyed by solution id
	 */

	public JSONObject suggestedSolutionsAsJsonObject(ArrayList searchsolnIds,int count, boolean applyRequesterCriteria, boolean trimmed, Long userId)throws Exception
	{
		// A null or empty id list yields null rather than an empty object.
		try
		{
			logger.log(Level.INFO,"Suggested solutions as json object...START:{0}",searchsolnIds);
			if(searchsolnIds == null || searchsolnIds.isEmpty())
			{
				return null;
			}
			// A count of -1 means no limit: every id in the list may be returned.
			if(count == -1)
			{
				count = searchsolnIds.size();
			}
			// Removes duplicate ids but keeps first-seen order, and rewrites the caller's list in
			// place. For ids [5, 3, 5, 7] the list becomes [5, 3, 7].
			Set uniqueSolutionIds=new LinkedHashSet<String>(searchsolnIds);
			searchsolnIds.removeAll(searchsolnIds);
			searchsolnIds.addAll(uniqueSolutionIds);
			JSONObject returnobj = new JSONObject();
			SelectQuery squery = this.getSuggestedSolutionsQuery(searchsolnIds,applyRequesterCriteria,userId);
			logger.log(Level.FINE, "Final query for requesters with filters attached:{0}",squery);
			DataObject solutionSuggestdob = DataAccessUtil.getInstance().get(squery);
			ArrayList tableList = new ArrayList();
			tableList.add("Solution");
			tableList.add("SolutionInfo");
			tableList.add("KB_Topics");
			tableList.add("Solution");
			SolutionForm solForm = null;
			int returncount = 0;
			if(solutionSuggestdob == null)
			{
				return null;
			}
			// Walks ids in search order, so output follows the caller's ranking. Ids with no
			// matching Solution row, for example those removed by requester criteria, are skipped
			// and do not count toward the limit. With [5, 3, 7], count 2 and no row for 3, the
			// result holds 5 and 7.
			for(int i = 0; (i < searchsolnIds.size() && returncount < count); i++)
			{
				Row solutionDetailsRow = solutionSuggestdob.getRow("Solution",new Criteria(Column.getColumn("Solution", "SOLUTIONID"), (Object)searchsolnIds.get(i), 0));
				if(solutionDetailsRow == null)
				{
					continue;
				}
				DataObject solutionDOb = solutionSuggestdob.getDataObject(tableList, solutionDetailsRow);
				if(solutionDOb != null)
				{
					solForm = this.getSolutionDetails(solutionDOb,null);
				}
				if(solForm == null)
				{
					continue;
				}
				String[] fields;
				// Trimmed output carries only id, title and a shortened description; full output
				// adds topic, views and update time.
				if(trimmed)
				{
					fields = new String[] { "id", "title","trimmeddescription" };
				}
				else
				{
					fields = new String[] { "id", "title","description","topic","views","updatedon" };
				}
				JSONObject solJsonObj=solForm.getSolutionFormAsJSON(fields);
				if(solJsonObj != null)
				{
					// Keys are the id prefixed with key, so id 5 becomes key5.
					returnobj.put(("key" + searchsolnIds.get(i).toString()), solJsonObj);
				}
				// Counts every processed solution, even one whose JSON came back null.
				returncount++;
			}
			logger.log(Level.FINE,"JSON Object returned for Solutions:{0}",returnobj);
			return returnobj;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting suggested Solutions as jsonObject:{0}",e);
			throw e;
		}
	}
	
	public JSONObject invokeSearchForSolutionSuggest(String searchText,int count,Long userId) throws Exception
	{		
		logger.log(Level.INFO,"Invoking search for Suggestions...{0}",searchText);
		try
		{
			// Returns null, not an empty object, when Lucene search is off, finds nothing, or no
			// suggestions are built.
			boolean isEnableLucene=LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
			if(!isEnableLucene)
			{
				return null;
			}

			ArrayList solutionID = LuceneIndexUtil.getInstance().search(LuceneIndexUtil.getInstance().getSearchModuleID("Solution"), searchText);
			if(solutionID == null || solutionID.isEmpty())
			{
				return null;
			}
			// Suggestions always apply requester criteria and use the trimmed field set.
			JSONObject suggestedSolutionsJson = this.suggestedSolutionsAsJsonObject(solutionID,count,true,true,userId);
			if(suggestedSolutionsJson == null)
			{
				return null;
			}
			return suggestedSolutionsJson;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occured while searching for Suggested solutions: {0}",e);
			throw e;
		}
	}
	
	public SelectQuery getSuggestedSolutionsQuery(ArrayList solnIds, boolean applyRequesterCriteria, Long userId) throws Exception
	{
		try
		{
			// Starts from the shared solutions query and restricts it to the given ids, then adds
			// requester visibility criteria for userId when asked.
			SelectQuery sqImpl = SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
			Criteria searchCriteria = null ;
			searchCriteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solnIds.toArray(), 8);
			sqImpl.setCriteria(searchCriteria);
			if(applyRequesterCriteria)
			{
				SolutionsListViewController.getInstance().applyRequesterCriteria(sqImpl, userId);
			}
			return sqImpl;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting SelectQuery for suggestedSolutions: {0}",e);
			throw e;
		}
	}
}
