/*
 * Handles the admin pages for worklog additional cost items: it shows the add and edit pages,
 * saves new items, updates existing ones and deletes checked ones, then picks the next page.
 * execute reads the request parameters and takes one branch, in this order: mode, then save, then
 * update, then delete. The three private helpers do the data work. Each one maps request fields or
 * a stored row into a WorklogAdditionalCostItemsForm through mapping tables from
 * WorklogAdditionalCostItemUtil, reads or writes the WorklogAdnlCostItems row matched by ITEMID,
 * and records an admin system-log entry. Failures become request messages instead of exceptions,
 * and save and update failures also call ServiceDeskUtil.rollback first.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.WorklogAdditionalCostItemsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.WorklogAdditionalCostItemUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorklogAdditionalCostItemsAction extends Action {

	private static Logger logger = Logger.getLogger(WorklogAdditionalCostItemsAction.class.getName());

	/**
	 * Ends at the list view unless a branch returns earlier. The add and edit pages come back
	 * after an add mode, an edit that loads, a failed save or update, and any "and add new"
	 * button.
	 */
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)throws Exception {

		// The read-only list mapping skips all parameter handling, so it changes no data and sets
		// no tab name.
		if(!mapping.getPath().equals("/worklogAdditionalCostItemsROList")){
			
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			
			String save = request.getParameter("itemSave");
			String saveAndAddNew = request.getParameter("saveAndAddNew");

			String update = request.getParameter("itemUpdate");
			String updateAndAddNew = request.getParameter("updateAndAddNew");
			String cancel = request.getParameter("itemCancel");

			String mode = request.getParameter("mode");
			String itemId = request.getParameter("itemId");
			String deleteWLAdnlCostItem = request.getParameter("deleteWLAdnlCostItem");

			logger.log(Level.INFO,"OPERATION -->> save:{0} saveAndAddNew:{1} update:{2} updateAndAddNew:{3} cancel:{4} mode:{5} itemId:{6} deleteWLAdnlCostItem:{7}",  new Object[] {save,saveAndAddNew,update,updateAndAddNew,cancel,mode,itemId,deleteWLAdnlCostItem});

			// Since mode is checked first, a request that carries both mode and a save or update
			// button only opens a page. Any mode other than "add" or a valid "edit" falls through
			// to the list view with nothing done.
			if(mode!=null){
				if("add".equals(mode)){
					return mapping.findForward("addnewWLAdnlCostItemsPage");
				}
				else if("edit".equals(mode) && itemId!=null && !itemId.equals("")){
					try{
						WorklogAdditionalCostItemsForm itemForm = setWLAdnlCostItemInfoInForm(new Long(itemId));
						// The loaded form goes under the attribute name
						// WorklogAdditionalCostItemsForm, where the edit page picks it up.
						request.setAttribute("WorklogAdditionalCostItemsForm",itemForm);
						return mapping.findForward("editnewWLAdnlCostItemsPage");
					}catch (ServiceDeskException sde) {
						// Pairs error codes with message text, including a Default_Message entry,
						// and hands the table with the exception's code to handleException.
						// Control then falls through to the list view.
						Hashtable ht = new Hashtable();
						ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.edit.failure.nodata"));
						ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.edit.failure.defaulterror"));
						ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
						logger.log(Level.SEVERE, "Exception while fetching the Worklog Additional Cost Item details ", sde);
					}catch (Exception e) {
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.edit.failure.defaulterror"), true);
						logger.log(Level.SEVERE, " Exception while trying to set the details for editing a Worklog Additional Cost Item : ", e);
					}
				}
			}
			else if(saveAndAddNew != null || save != null){
				try{
					DataObject saveDO = saveWLAdnlCostItem(request);
					// A success message is added only when add hands back a DataObject. A null
					// result gives no message at all.
					if(saveDO!=null){
						ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.success"));
					}

				}catch (DataAccessException dae) {
					// DataAccessException is caught before the general Exception, so database
					// errors get the duplicate and missing-reference messages. The database path
					// always returns to the add page, whichever save button was pressed.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.duplicate"));
					ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.noreference"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while adding the Worklog Additional Cost Item details ", dae);
					return mapping.findForward("addnewWLAdnlCostItemsPage");
				}catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Worklog Additional Cost Item.");
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.defaulterror"), true);
					logger.log(Level.SEVERE, " Exception while adding the Worklog Additional Cost Item details : ", e);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Worklog Additional Cost Items","Error while Adding Worklog Additional Cost Item",e.toString(),1,1);
				}
				// This is reached after a success or after a general failure. With saveAndAddNew
				// the user gets a fresh add page, and with plain save the user gets the list view.
				if(saveAndAddNew != null){
					return mapping.findForward("addnewWLAdnlCostItemsPage");
				}
			}
			else if(update != null || updateAndAddNew != null){
				try{
					// Reads the stored item first and discards the form it builds, so an exception
					// during this read stops the update before any write. A null or non-numeric
					// itemId makes new Long throw here, and the general update error is reported.
					setWLAdnlCostItemInfoInForm(new Long(itemId));
					DataObject updateDO = updateWLAdnlCostItemInfo(new Long(itemId), request);
					if(updateDO!=null){
						ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.update.success"));
					}
				}catch (ServiceDeskException sde) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Worklog Additional Cost Item : "+itemId);
					Hashtable ht = new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.edit.failure.nodata"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.edit.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while fetching the Worklog Additional Cost Item details ", sde);
				}catch (DataAccessException dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.duplicate"));
					ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.noreference"));
					ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.save.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while adding the Worklog Additional Cost Item details ", dae);
					return mapping.findForward("editnewWLAdnlCostItemsPage");
				}catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Worklog Additional Cost Item : "+itemId);
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.update.error"), true);
					logger.log(Level.SEVERE, " Exception while updating the Worklog Additional Cost Item details : ", e);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Worklog Additional Cost Items","Error while Updating Worklog Additional Cost Items - Item ID"+itemId,e.toString(),1,2);
				}
				// This runs after a success and after the ServiceDeskException and general failure
				// paths. So updateAndAddNew opens the add page even when the update failed.
				if(updateAndAddNew != null){
					return mapping.findForward("addnewWLAdnlCostItemsPage");
				}
			}
			else if (deleteWLAdnlCostItem != null){
				// Each checked value is an item id. Every id is deleted in its own try, so a
				// failure on one id still lets the later ones be attempted, and a success or
				// failure message is added per id.
				String[] checkBox = request.getParameterValues("checkbox");
				if(checkBox!=null){
					String delId=null;
					for(int i=0;i<checkBox.length;i++) {
						delId = checkBox[i];
						Criteria delCriteria = new Criteria(Column.getColumn("WorklogAdnlCostItems", "ITEMID"), new Long(delId),QueryConstants.EQUAL);
						try{
							// The item is read before the delete so that the log entry can
							// describe the row being removed, with the current login name.
							WorklogAdditionalCostItemsForm itemForm = setWLAdnlCostItemInfoInForm(new Long(delId));
							StringBuffer logBuf = new StringBuffer();	
							logBuf.append("Worklog Additional Cost Item Details - ");
							logBuf.append(itemForm.toString() + " Deleted by: " + HdServiceDeskUtil.getInstance().getLoginName());
							ResourcesUtil.getInstance().delete(delCriteria);
							ServiceDeskUtil.getInstance().populateSystemLog("Admin","Worklog Additional Cost Items",logBuf.toString(),"",2,3);	
							HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.delete.success"));
						}catch (Exception e) {
							logger.log(Level.SEVERE,"Exception occurred while deleting Worklog Additional Cost Item :"+delId, e);
							ServiceDeskUtil.getInstance().populateSystemLog("Admin","Worklog Additional Cost Items","Error while deleting Worklog Additional Cost Items",e.toString(),1,3);
							HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.worklogadnlcostitem.delete.error"), true);
						}
					}
				}
			}
		}
		// This is the end point for the read-only list, for finished save, update and delete
		// requests, and for unmatched parameter combinations.
		return mapping.findForward("wlAdnlCostItemsListView");
	}

	/**
	 * Fills a new form from request parameters using the HTML-to-form mapping, turns it into a new
	 * DataObject using the database-to-form mapping, and adds it. The DataObject returned by add
	 * replaces the local one and is what execute tests for null.
	 */
	private DataObject saveWLAdnlCostItem(HttpServletRequest request)throws Exception {
		WorklogAdditionalCostItemsForm form = new WorklogAdditionalCostItemsForm();
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form,new SDRequestWrapper(request),WorklogAdditionalCostItemUtil.getInstance().getWorklogAdditionalCostItemHtmlTOJForm());
		DataObject addDO =  SDFormUtil.getInstance().loadFormToDO(form,WorklogAdditionalCostItemUtil.getInstance().getWorklogAdnlCostItemsDBTOJForm());
		addDO = ResourcesUtil.getInstance().add(addDO);

		// The system-log entry is written only after add returns, so a failed insert leaves no
		// "Added by" entry and goes to execute's catch blocks instead.
		StringBuffer logBuf = new StringBuffer();
		logBuf.append("Worklog Additional Cost Item Details - ");
		logBuf.append(form.toString() + " Added by: " + HdServiceDeskUtil.getInstance().getLoginName());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Worklog Additional Cost Items",logBuf.toString(),"",2,1);	

		logger.exiting("WorklogAdditionalCostItemsAction","saveWLAdnlCostItem",addDO);
		return addDO;
	}

	/**
	 * Takes the new values from the request but loads the stored row by ITEMID. updateFormToDO
	 * then lays the form values over that fetched DataObject before update persists it. Working on
	 * the fetched object gives update the existing row to change, rather than a fresh one as in
	 * saveWLAdnlCostItem.
	 */
	private DataObject updateWLAdnlCostItemInfo(Long itemId, HttpServletRequest request ) throws Exception {
		WorklogAdditionalCostItemsForm form = new WorklogAdditionalCostItemsForm();
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form,new SDRequestWrapper(request),WorklogAdditionalCostItemUtil.getInstance().getWorklogAdditionalCostItemHtmlTOJForm());
		SelectQueryImpl sql = WorklogAdditionalCostItemUtil.getInstance().getWorklogAdnlCostItemsSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("WorklogAdnlCostItems", "ITEMID"), itemId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		dob = SDFormUtil.getInstance().updateFormToDO(dob,form,WorklogAdditionalCostItemUtil.getInstance().getWorklogAdnlCostItemsDBTOJForm());
		DataObject updateDO =  ResourcesUtil.getInstance().update(dob);

		// The log text is built from the request-side form, so it shows the submitted values
		// rather than the stored ones.
		StringBuffer logBuf = new StringBuffer();
		logBuf.append("Worklog Additional Cost Item Details - ");
		logBuf.append(form.toString() + " Updated by: " + HdServiceDeskUtil.getInstance().getLoginName());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Worklog Additional Cost Items",logBuf.toString(),"",2,2);


		logger.exiting("WorklogAdditionalCostItemsAction","updateWLAdnlCostItemInfo",updateDO);
		return updateDO;
	}

	/**
	 * Runs the shared select query restricted to one ITEMID and copies the fetched DataObject into
	 * a new form through the database-to-form mapping. The edit branch displays the result, the
	 * update branch reads it only as a check, and the delete branch uses it for log text.
	 */
	private WorklogAdditionalCostItemsForm setWLAdnlCostItemInfoInForm(Long itemId)throws Exception {
		WorklogAdditionalCostItemsForm form = new WorklogAdditionalCostItemsForm();
		SelectQueryImpl sql = WorklogAdditionalCostItemUtil.getInstance().getWorklogAdnlCostItemsSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("WorklogAdnlCostItems", "ITEMID"), itemId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.INFO, "dob--->"+dob);	
		SDFormUtil.getInstance().updateDOTOForm(dob,form,WorklogAdditionalCostItemUtil.getInstance().getWorklogAdnlCostItemsDBTOJForm());
		logger.exiting("WorklogAdditionalCostItemsAction","setWLAdnlCostItemInfoInForm");
		return form;
	}
}
