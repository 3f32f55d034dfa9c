/*
 * Serves the admin screen for request statuses: it loads a status into the edit form, adds new
 * statuses, saves edits and deletes them, then always tries to load the status list before
 * forwarding. execute chooses the path from the request parameters id and mode (edit or delete) or
 * else from which form button is set (update, add or cancel). Add and update run inside a user
 * transaction begun and committed in execute, with rollback on any exception. Delete points
 * dependent rows at the Open status, removes the row and clears the table cache, and marks the row
 * ISDELETED instead when it is still referenced. Saving a non-default status whose stop-clock flag
 * changed holds or releases every work order in that status and writes history rows for them.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.StatusDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Keeps no per-request state apart from the static logger; values travel through the StatusDefForm
 * and request attributes, so one instance can serve concurrent requests.
 */
public class StatusAction extends Action
{
	private static java.util.logging.Logger logger = Logger.getLogger(StatusAction.class.getName());
    
	/**
     * Handles edit, delete, add, update and cancel requests for statuses.
     */
    public ActionForward execute(ActionMapping mapping,
									ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response)
					  throws Exception
    {
    		logger.log(Level.INFO,"Inside StatusAdd ......... ");
    		// Set before any branching, so the header label is present on every exit, including
    		// the AuthError return for default statuses.
    		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			
			// Throws ClassCastException if the mapping binds a different form type.
			StatusDefForm f = (StatusDefForm)form;
			
			// The form's item id names the status being updated; it is only parsed in the update
			// branch, where a null or non-numeric value makes new Long throw NumberFormatException
			// inside the try, reported as a save failure.
			String statusID =f.getItemID();
			logger.log(Level.INFO,"statusID : {0}" , statusID);
			
			String updateButton = f.getUpdateButton();
			logger.log(Level.FINEST, "updateButton : {0}" , updateButton);

			String updateAndAddNew = f.getUpdateAndAddNew();
			logger.log(Level.FINEST, "updateAndAddNew : {0}" , updateAndAddNew);

			String cancel = f.getCancel();
			logger.log(Level.FINEST, "cancel : {0}" , cancel);

			String addButton = f.getAddButton();
			logger.log(Level.FINEST, "addButton : {0}" , addButton);

			String addAndAddNew = f.getAddAndAddNew();
			logger.log(Level.FINEST, "addAndAddNew : {0}" , addAndAddNew);

			// listView returns to the list; branches switch to detView to keep the detail pane
			// open after an error or an "add new" button.
			String divToShow="listView";
			
			/* this is used for edit and delete .. the value of statusID will be null if request is for update ,add etc.. and vice versa.*/
			String staID = request.getParameter("id");
			logger.log(Level.INFO,"getParameter : {0}" , staID);
			
			// Only used together with id; if id is present but mode is neither edit nor delete,
			// nothing is changed and no button is processed, since the button handling sits in the
			// else branch.
			String mode = request.getParameter("mode");
			logger.log(Level.INFO,"getParameter : {0}" , mode);
			
			HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();

			if((staID != null) && (mode != null))
			{
				// A non-numeric id makes new Long throw NumberFormatException, which falls to the
				// generic catch below; a missing row arrives as ServiceDeskException from
				// getStatusDetails.
				if(mode.equals("edit"))
				{
					try
					{
						setStatusInfoInForm(new Long(staID), form,request);
						request.setAttribute("statusID",staID);
						logger.log(Level.FINEST,"With in edit try : {0}" , staID);
						divToShow = "detView";
					}
					catch(ServiceDeskException sde)
					{
						// Pairs the error name that getStatusDetails sets (ER_NO_DATA_EXISTS) with
						// its message, plus a Default_Message entry, and passes both with the
						// exception's code to handleException.
						Hashtable ht = new Hashtable();
						ht.put("ER_NO_DATA_EXISTS", "The status does not exists in the system.  Probably it could have been deleted.");
						ht.put("Default_Message", "Error while fetching the Status Details.");
						util.handleException(sde.getErrorCode(), request, ht);
						logger.log(Level.INFO,"Exception while fetching the status details " , sde);
					}
					catch(DataAccessException dae)
					{						
						Hashtable ht = new Hashtable();
						ht.put("Default_Message", "Error while fetching the Status Details");
						util.handleException(dae.getErrorCode(), request, ht);						
						logger.log(Level.INFO,"Exception while fetching the status details " , dae);
					}
					catch(Exception e)
					{
						
						HdServiceDeskUtil.addFailureMessage(request, 
							                                MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
						logger.log(Level.INFO," Exception while trying to get the status details : ", e);
					}
				
				}
				else if(mode.equals("delete"))
				{
					try
					{
						SDUtil.getInstance();
						String internalStatusName = SDUtil.getStatusInternalName(new Long(staID), null);
						// Statuses whose internal name is exactly Open, Onhold, Closed or Resolved
						// are refused before any data changes; the comparison is a case-sensitive
						// equals on the stored INTERNALNAME.
						if(internalStatusName != null &&  (internalStatusName.equals("Open") ||
							                              internalStatusName.equals("Onhold") ||
														  internalStatusName.equals("Closed") ||
													      internalStatusName.equals("Resolved") ))
						{
							 
							logger.log(Level.SEVERE, "Trying to delete default status failed.");
							return mapping.findForward("AuthError");
						}
						// Parallel arrays: entry i of dependentTables goes with entry i of
						// dependentColumns, and the helper loops over the table array's length.
						String[] dependentTables = {"SWorkOrderStates", "RequestTemplate_Fields"};
						String[] dependentColumns = { "STATUSID", "STATUSID" };
						
						// Dependent rows are repointed before the delete so the delete does not
						// hit their references. Neither step runs inside a user transaction here,
						// so a repoint that succeeded stays in place even if the delete below
						// fails.
						onDeleteSetNullForStatusID( dependentTables, dependentColumns, new Long( staID ));
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("StatusDefinition","STATUSID"), new Long(staID) ,QueryConstants.EQUAL));
						ArrayList<String> tableNames = new ArrayList<String>(); tableNames.add("StatusDefinition");
				 		// Evicts cached data for the StatusDefinition table once the row is gone.
				 		CacheManager.getCacheRepository().removeCachedData(tableNames);
						logger.log(Level.FINEST,"WITH IN DELETE TRY : {0}" , staID);
						HdServiceDeskUtil.addSuccessMessage(request, 
																 MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Status", "Status Id: \""+staID+"\" has deleted ",
																	    "", 2,
																		3);
					}
					catch(DataAccessException dae)
					{
						// Turns the numeric error code into its name; ER_ROW_IS_REFERENCED means
						// other rows still point at the status, so it is soft-deleted by setting
						// ISDELETED and the user gets a warning, not a failure.
						String errorString = util.getAdventNetErrorString(dae.getErrorCode());
						if(errorString!=null && errorString.equals("ER_ROW_IS_REFERENCED"))
						{
							try
							{
								DataObject staDO = getStatusDetails(new Long(staID));
								logger.log(Level.FINEST,"The status details : {0}" , staDO);
								if(staDO.containsTable("StatusDefinition"))
								{
									Row row = staDO.getFirstRow("StatusDefinition");
									row.set("ISDELETED", new Boolean(true));
									staDO.updateRow(row);
									ResourcesUtil.getInstance().update(staDO);
								}
								HdServiceDeskUtil.addWarningMessage(request,
									                                 MessageFormat.format(
																	 ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"), 
																	 ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							}
							catch(Exception e)
							{
								logger.log(Level.INFO,"Exception occurred while deleting status.", e);
								HdServiceDeskUtil.addFailureMessage(request, 
									                                 MessageFormat.format(
																	 ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
																	 ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
								ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Status", "Error while deleting Status",
																	            e.toString(),1,
																		        3);
							}
						}
						else
						{
							// Any other data error (for example ER_NO_DATA_EXISTS for an id
							// already removed) gets a failure message from the table below.
							logger.log(Level.INFO,"Exception occurred while deleting status.", dae);
							Hashtable ht = new Hashtable();
							ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata") ,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							ht.put("Default_Message", MessageFormat.format(
												ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror") ,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							util.handleException(dae.getErrorCode(), request, ht);
						}
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Exception occurred while deleting status.", e);
						HdServiceDeskUtil.addFailureMessage(request, 
							                                 MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
											                                 ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Status", "Error while deleting Status",
																		e.toString(), 1,
																		3);
					}
				}
			}
			else
			{
				// Precedence is update buttons, then add buttons, then cancel. If both an update
				// and an add button are set, only the update runs. With no button at all (a plain
				// list load), isPending is set to "true" as the form default.
				if(updateButton == null && updateAndAddNew == null)
				{
					if(addButton == null && addAndAddNew == null)
					{
						if (cancel != null)
						{
							// Cancel clears its own flag and blanks the form fields.
							f.setCancel(null);
							setFormValuesNull(f);
						}
						else
							f.setIsPending("true");						
					}
					else
					{
						// "Add and add new" keeps the detail pane open for the next entry; a plain
						// add goes back to the list after success.
						if(addAndAddNew != null)
						{
							divToShow = "detView";
						}
						// Stays null when the add throws, so the success message and form reset
						// below happen only after a committed add.
						DataObject addedLev = null;
						try
						{
							// Begin, add and commit form one unit; either catch rolls back and
							// switches to detView, and the form keeps what the user typed.
							ResourcesUtil.getInstance().getUserTransaction().begin();
							DataObject added = addStatusInfo(form);
							ResourcesUtil.getInstance().getUserTransaction().commit();
							addedLev = added;
						}
						catch(DataAccessException dae)
						{
							util.rollback("Exception while rolling back transaction, add new Status.");
							Hashtable ht = new Hashtable();
							// Maps duplicate names, missing references and null columns to their
							// own add-failure messages; any other code uses Default_Message.
							ht.put("ER_DUP_ENTRY",MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate") , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							ht.put("Default_Message", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
							util.handleException(dae.getErrorCode(), request, ht);
							logger.log(Level.INFO,"Exception while adding the status details " , dae);
							divToShow="detView";
						}
						catch(Exception e)
						{
							util.rollback("Exception while rolling back transaction, add new Status.");
							HdServiceDeskUtil.addFailureMessage(request, 
								                                MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),
											                               ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
							logger.log(Level.INFO," Exception while adding the status details : ", e);
							divToShow = "detView";
						}
						if(addedLev!=null)
						{                                                            
							HdServiceDeskUtil.addSuccessMessage(request, 
								                                 MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));							
							setFormValuesNull(f);
						}
						// Button values are cleared whether the add succeeded or failed, so the
						// returned form no longer carries the pressed button.
						f.setAddButton(null);
						f.setAddAndAddNew(null);
					}
				}
				else
				{
					if(updateAndAddNew != null)
					{
						divToShow = "detView";
						logger.log(Level.FINEST,"With in Addnew if : {0}" , divToShow);
					}
					try
					{
						ResourcesUtil.getInstance().getUserTransaction().begin();
						// The id comes from the form's item id, not from the id request parameter
						// used by edit and delete.
						saveStatusInfo(new Long(statusID), form,request);
						ResourcesUtil.getInstance().getUserTransaction().commit();
						HdServiceDeskUtil.addSuccessMessage(request, 
							                                 MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
					}
					catch(ServiceDeskException sde)
					{
						util.rollback("Exception while rolling back transaction, updation of Status : "+statusID);
						Hashtable ht = new Hashtable();
						ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata") , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						ht.put("Default_Message", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror") ,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						util.handleException(sde.getErrorCode(), request, ht);
						logger.log(Level.INFO,"Exception while saving the status." , sde);
						divToShow="detView";
					}
					catch(DataAccessException dae)
					{
						util.rollback("Exception while rolling back transaction, updation of Status : "+statusID);
						Hashtable ht = new Hashtable();
						ht.put("ER_DUP_ENTRY",MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate") , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference") , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue") ,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						ht.put("Default_Message", MessageFormat.format(
													ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror") ,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")));
						util.handleException(dae.getErrorCode(), request, ht);
						logger.log(Level.INFO,"Exception while saving the status details " , dae);
						// Puts the id and name back in the request so the detail view can redraw
						// after a data error. The name lookup runs inside this catch, so if it
						// throws, the exception leaves execute.
						request.setAttribute("statusID",statusID);
						SDUtil.getInstance();
						String statusName = SDUtil.getStatusInternalName(new Long(statusID), null);
						request.setAttribute("statName", statusName);
						divToShow="detView";
					}
					catch(Exception e)
					{
						util.rollback("Exception while rolling back transaction, updation of Status : "+statusID);
						HdServiceDeskUtil.addFailureMessage(request, 
							                                        MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror") ,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")), true);
						logger.log(Level.INFO," Exception while saving the status details : ", e);
						divToShow = "detView";
					}
					// Cleared on every outcome of the update, as for the add buttons.
					f.setUpdateButton(null);
					f.setUpdateAndAddNew(null);
				}
			}
			
			f.setDivToShow(divToShow);
			try
			{
				// Reached after every branch except the AuthError return. A failure here only adds
				// a list failure message, and the forward to statusPage still happens.
				HdAdminUtil.getInstance().setCVToRequest("status",request);
			}
			catch(Exception dae)
			{			
				HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),
						  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status")),true);
				logger.log(Level.INFO," Exception while trying to get the status List.", dae);
			}
			return mapping.findForward("statusPage");

	}
	
	/**
	 * Builds one StatusDefinition row from the form and adds it. The caller owns the transaction:
	 * execute begins it before this call and commits after it. The system log entry is written
	 * only after add returns, so a failed add leaves no log line. Display name and internal name
	 * start out equal.
	 */
	public static DataObject addStatusInfo(ActionForm form) throws Exception
	{		
		logger.entering( "StatusAdd", "addStatusInfo" ,new Object[] { form });
		StatusDefForm f = (StatusDefForm)form;

		String name = f.getName();
		logger.log(Level.FINEST,"name : {0}" , name);
		
		String description = f.getDescription();
		logger.log(Level.FINEST,"description : {0}" , description);
		
		String checkStopClock = f.getCheckStopClock();
		logger.log(Level.FINEST, "checkStopClock : {0}" , checkStopClock);
		// Boolean.valueOf is true only for "true" in any case; a null value from an unticked
		// checkbox, or any other text, gives false.
		Boolean stopclock = Boolean.valueOf(checkStopClock);
		
		String pending = f.getIsPending();
		Boolean ispending = Boolean.valueOf(pending);
		logger.log(Level.FINEST,"ispending : {0}" , ispending);

		DataObject addLevDO = null;
		// Empty container that receives the single new row before it is passed to add.
		DataObject dobj1=ResourcesUtil.getInstance().constructDataObject();

		//prepare the DataObject for addition
		Row r_status = new Row("StatusDefinition");         
		r_status.set("STATUSNAME", name);		
		// INTERNALNAME is what the default-status checks match on, so a new status named exactly
		// like a default one reads as default from then on.
		r_status.set("INTERNALNAME", name);
		r_status.set("STATUSDESCRIPTION",description);
		r_status.set("ISPENDING", ispending);
		r_status.set("STATUSCOLOR",  f.getStatusColor());
		r_status.set("STATUSSTOPCLOCK", stopclock);

		dobj1.addRow(r_status);
		
		// execute treats a non-null return as a successful add.
		addLevDO=ResourcesUtil.getInstance().add(dobj1);

		logger.exiting ( "StatusAdd", "addStatusInfo", addLevDO);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Status", "New Status Name: \""+name+"\", Description: \""+
			                                              description+"\", Clock: \""+stopclock+"\", Ispending :\""+
            											  ispending+"\" has added.", "", 2,
														   1);
		return addLevDO;
	}
	
	/**
	 * Copies one stored status into the form and into request attributes for the detail view.
	 * getStatusDetails throws ServiceDeskException when the id has no row. A null ISPENDING,
	 * STATUSSTOPCLOCK or ISDELETED value causes a NullPointerException on toString or unboxing,
	 * which execute reports through its generic catch.
	 */
	protected void setStatusInfoInForm(Long statusID, ActionForm form, HttpServletRequest request) throws Exception
	{
		logger.entering( "StatusAdd", "setStatusInfoInForm" ,new Object[] { statusID, form , request});
		
		StatusDefForm f = (StatusDefForm)form;
		
		DataObject staDO = getStatusDetails(statusID);
		logger.log(Level.FINEST,"The status details : {0}" , staDO);
		if(staDO.containsTable("StatusDefinition"))
		{
			f.setItemID(statusID.toString());
			f.setName((String)staDO.getFirstValue("StatusDefinition","STATUSNAME"));
			f.setDescription((String)staDO.getFirstValue("StatusDefinition","STATUSDESCRIPTION"));
			f.setIsPending(((Boolean)staDO.getFirstValue("StatusDefinition","ISPENDING")).toString());	
			Boolean tempBool = (Boolean) staDO.getFirstValue("StatusDefinition","STATUSSTOPCLOCK");
			f.setStatusColor(((String)staDO.getFirstValue("StatusDefinition","STATUSCOLOR")));
			f.setCheckStopClock(tempBool.toString());
			Boolean isDeleted =((Boolean)staDO.getFirstValue("StatusDefinition","ISDELETED"));
			f.setIsDeleted(isDeleted.toString());
			// The isDeleted attribute is set only for soft-deleted statuses; otherwise it is
			// absent, not "false".
			if(isDeleted)
				request.setAttribute("isDeleted","true");	
			// statusName carries the internal name, while statName carries the display name.
			request.setAttribute("statusName", (String)(staDO.getFirstValue("StatusDefinition","INTERNALNAME")));
			request.setAttribute("statName", (String)(staDO.getFirstValue("StatusDefinition","STATUSNAME")));
			request.setAttribute("statusColor", (String)(staDO.getFirstValue("StatusDefinition","STATUSCOLOR")));
		}
		logger.exiting ( "StatusAdd", "setstatusInfoInForm");
	}
	
	/**
	 * Returns true only if the row with this id has INTERNALNAME LIKE one of the four built-in
	 * names. The patterns contain no wildcards, so each matches the literal name. Every call is a
	 * database query.
	 */
	private Boolean isDefaultStatus( Long statusID)throws Exception
	{
		Criteria c =  new Criteria(Column.getColumn("StatusDefinition","STATUSID"), statusID, QueryConstants.EQUAL);
		Criteria c1 = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"), "Open", QueryConstants.LIKE);
		Criteria c2 = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"), "Resolved", QueryConstants.LIKE);
		Criteria c3 = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"), "Onhold", QueryConstants.LIKE);
		Criteria c4 = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"), "Closed", QueryConstants.LIKE);
		// Builds (Open OR Resolved) OR Onhold OR Closed step by step, then ANDs it with the id
		// match, so a non-default id yields an empty result and false.
		c2 = c1.or(c2);
		c3 = c2.or(c3);
		c4 = c3.or(c4);
		c = c.and(c4);
		DataObject staDO = DataAccessUtil.getInstance().get("StatusDefinition", c);
		if(staDO.isEmpty())
			return false;
		else 
			return true;
	}

	/**
	 * Updates an existing status. STATUSNAME, description, colour and ISDELETED are always
	 * written. INTERNALNAME and STATUSSTOPCLOCK are written only for non-default statuses. For a
	 * non-default status whose stop-clock value differs from the stored one, every work order in
	 * this status is put on hold or released, and one history row is added for each.
	 */
	private DataObject saveStatusInfo( Long statusID, ActionForm form, HttpServletRequest request) throws Exception
	{
		logger.entering ( "StatusAdd", "saveStatusInfo", new Object[]{ statusID, form });

		StatusDefForm f = (StatusDefForm)form;

		String name = f.getName();		
		logger.log(Level.FINEST,"name : {0}" , name);
		
		String description = f.getDescription();	
		logger.log(Level.FINEST,"description : {0}" , description);
		
		String pending = f.getIsPending();
		Boolean ispending = new Boolean(pending);
		logger.log(Level.FINEST,"ispending : {0}" , ispending);

		String checkStopClock = f.getCheckStopClock();	
		logger.log(Level.FINEST,"checkStopClock : {0}" , checkStopClock);
		Boolean stopclock = new Boolean(checkStopClock);

		String checkIsDeleted = f.getIsDeleted();	
		logger.log(Level.FINEST,"checkIsDeleted : {0}" , checkIsDeleted);
		// Starts as false and becomes true only when the form value equals "true" exactly. For
		// example, "TRUE" stays false here even though new Boolean would accept it.
		Boolean isDeleted = new Boolean(false);

		String statusColor = f.getStatusColor();

		if(checkIsDeleted != null && checkIsDeleted.equals("true"))
		isDeleted = new Boolean(checkIsDeleted);			

		// get the Before details of this request for editing
		DataObject staDO_before = getStatusDetails(statusID);
		DataObject staDO_after = null;

		logger.log(Level.FINEST,"The status details before updation is {0}" , staDO_before);
		if(staDO_before.containsTable("StatusDefinition"))
		{
			// The stored stop-clock value is read before the row is overwritten, because the
			// hold/release step compares against it.
			Boolean stopclock_Before =(Boolean)staDO_before.getFirstValue("StatusDefinition","STATUSSTOPCLOCK");

			staDO_before.set("StatusDefinition","STATUSNAME",name);
			// Keeping INTERNALNAME fixed for default statuses keeps them recognisable to
			// isDefaultStatus and the delete guard after a rename.
			if(! isDefaultStatus(statusID))
			{
				staDO_before.set("StatusDefinition","INTERNALNAME",name);
				staDO_before.set("StatusDefinition","STATUSSTOPCLOCK",stopclock);
			}
			staDO_before.set("StatusDefinition","STATUSDESCRIPTION",description);
			staDO_before.set("StatusDefinition","ISDELETED",isDeleted);
			staDO_before.set("StatusDefinition","STATUSCOLOR",statusColor);
			// This write and everything after it run in the transaction execute began, so a later
			// exception rolls the row back too.
			staDO_after = ResourcesUtil.getInstance().update(staDO_before);
			logger.log(Level.INFO,"Inside Status update");

			// Example: stored stop-clock false and form "true" puts every work order on hold;
			// stored true and an unticked box (false) releases them. An unchanged value, or a
			// default status, skips the step.
			if(! isDefaultStatus(statusID) && ! stopclock.equals( stopclock_Before ))
			{
				// Filters on WorkOrderStates.STATUSID but fetches through the WorkOrder
				// personality, so woDO holds the work orders currently in this status.
				Criteria c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusID,QueryConstants.EQUAL);
				DataObject woDO = ResourcesUtil.getInstance().getForPersonality("WorkOrder",c);

				if( ! woDO.isEmpty() && woDO.containsTable("WorkOrder"))
				{
					logger.log(Level.INFO,"The edited status had some requests");
					// The logged-in user is recorded as the operation owner on each history row.
					Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
					// Walks the WORKORDERID value of each WorkOrder row in woDO.
					Iterator iter =  (Iterator)woDO.get("WorkOrder","WORKORDERID");
					DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
					// Comes from the form, so the branch follows the new value: true holds, false
					// releases.
					if(stopclock)
					{
						logger.log(Level.INFO,"It perform Onhold operation");

						while(iter.hasNext())
						{
							Long idwo = (Long)iter.next();
							(WorkOrderUtil.getInstance()).requestHoldOperation(idwo,woDO,"hold",request,statusID.toString());
							SetHistory(historyDO,idwo,userID,"REQHOLD",
								            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.StatusAction.edit.stopTimer"));							
						}
					}
					else
					{
						logger.log(Level.INFO,"It perform the Unhold operation");

						while(iter.hasNext())
						{
							Long idwo1 = (Long)iter.next();
							(WorkOrderUtil.getInstance()).requestHoldOperation(idwo1,woDO,"unhold",request,statusID.toString());
							SetHistory(historyDO,idwo1,userID,"REQUNHOLD",
								            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.StatusAction.edit.startTimer"));
						}
					}
					// All history rows are added in one call before the work orders are updated,
					// both inside the caller's transaction.
					ResourcesUtil.getInstance().add(historyDO);
					WorkOrderUtil.getInstance().update(woDO);
				}					
			}
		}
		else
		{
			// Reached only if the fetched object lacks the table; getStatusDetails has already
			// thrown for an empty result.
			staDO_after = ResourcesUtil.getInstance().update(staDO_before);
		}
		logger.exiting ( "StatusAdd", "saveStatusInfo", staDO_after);
		// Written only after the update and any hold/release succeeded; an exception above skips
		// it.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Status", "Status Name: \""+name+"\", Description: \""+
			                                              description+"\", Clock : \""+stopclock+"\" has updated.", "",
														   2, 2);
		return staDO_after;
	}
	
	/**
	 * Fetches the StatusDefinition row for one id. An empty result becomes a ServiceDeskException
	 * carrying the ER_NO_DATA_EXISTS code, which the edit, soft-delete and save paths map to "does
	 * not exist" messages.
	 */
	protected DataObject getStatusDetails(Long statusID) throws Exception
	{
		logger.entering( "StatusAdd", "getStatusDetails" , statusID );
		
		Criteria criteria = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusID,QueryConstants.EQUAL);
		DataObject staDO = DataAccessUtil.getInstance().get("StatusDefinition",criteria);
		if(staDO.isEmpty())
		{
			ServiceDeskException sde = new ServiceDeskException("Status does not exist.");
			sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		
		logger.exiting( "StatusAdd", "getStatusDetails", staDO );
		
		return staDO;
	}

	/**
	 * Blanks the editable fields and sets isPending back to "true", the same default execute sets
	 * when no button is pressed. The buttons, isDeleted and divToShow are left as they are.
	 */
	private void setFormValuesNull(StatusDefForm f)
	{
		f.setName(null);
		f.setItemID(null);
		f.setDescription(null);
		f.setCheckStopClock(null);
		f.setIsPending("true");
		f.setStatusColor(null);
	}

	/**
	 * Adds one WorkOrderHistory row, stamped with the current time in milliseconds, to the
	 * caller's DataObject. Nothing is stored here; the caller persists historyDO with add.
	 */
	private void SetHistory(DataObject historyDO,Long woID,Long userID, String operation, String desc )throws Exception
	{
		logger.log(Level.INFO,"Inside SetHistory");
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID",woID);
		historyRow.set("OPERATIONOWNERID",userID);
		historyRow.set("DESCRIPTION",desc);
		historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
		historyRow.set("OPERATION", operation );

		historyDO.addRow(historyRow);
	}

	/**
	 * For each table/column pair, runs an update that sets the column to the Open status's id
	 * wherever it equals the deleted id, so dependent rows are repointed rather than nulled.
	 */
	private void onDeleteSetNullForStatusID( String[] dependentTables,String[] dependentColumns,Long deletedStatusID )
	{
   		Criteria criteria = null;
		UpdateQuery updateQuery = null;				

		try{
			for( int i=0; i < dependentTables.length;i++)
			{
				criteria = new Criteria(Column.getColumn( dependentTables[i], dependentColumns[i] ),new Long( deletedStatusID.longValue() ), QueryConstants.EQUAL);
				updateQuery = new UpdateQueryImpl( dependentTables[i] );
				updateQuery.setCriteria( criteria );	
				// The Open id is looked up again for each table. If the lookup or update throws on
				// the first table, the loop ends and the second table is not processed.
				updateQuery.setUpdateColumn( dependentColumns[i], HdServiceDeskUtil.getInstance().getStatusID( "Open").longValue() );
				ResourcesUtil.getInstance().update( updateQuery );
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception occurred while setting null for statusID.", e);
		}
	}
}
