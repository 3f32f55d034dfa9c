/*
 * Handles the admin screen for user groups, where each group is a UserGroups row holding a name, a
 * description and a QUERYID that points to a stored SelectQuery built from the form's filter rows.
 * execute first checks the caller's role and turns blank button values into null. It then picks
 * one branch: add, update, delete (answered as XML), edit (loads the stored filters back into
 * request lists) or cancel. The resource bundle rb and the four filter lists are instance fields
 * that are filled during a call, and execute is synchronized on the instance. Saving builds the
 * filter criteria through UserGroupUtil, and editing rebuilds the lists by walking the stored
 * Criteria tree.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.form.UserGroupsDefForm;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Each request needs an SDAdmin or SDAccountAdmin role, and any save or delete needs at least two
 * filter rows.
 */
public class UserGroupsDefAction extends Action {
	//Constructing logger
	private static Logger logger = Logger.getLogger(UserGroupsDefAction.class.getName());
	/**
	 * Singleton helpers taken once in the constructor; rUtil does data access and transactions,
	 * and sdUtil does audit logging and error mapping.
	 */
	private ResourcesUtil rUtil = null;
	private HdServiceDeskUtil sdUtil = null;
	Vector udfVec = new Vector();
	/**
	 * Set again at the start of every execute from the request locale; the error handlers and
	 * deleteCriteria read it, so it must be set before they run.
	 */
	ResourceBundle rb = null;
	public UserGroupsDefAction() throws Exception {
		this.sdUtil = HdServiceDeskUtil.getInstance();
		this.rUtil = ResourcesUtil.getInstance();
	}

	/**
	 * Returns the UserGroupListView forward for add, update, edit and cancel, AuthError for users
	 * without the role, and null in delete mode after writing the XML reply itself.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Authorization. Only admins allowed
		if(!request.isUserInRole("SDAdmin")  && !request.isUserInRole("SDAccountAdmin")){ //No I18n
			return mapping.findForward("AuthError"); //No I18n
		}
		logger.log(Level.FINE,"Inside UserGroupsDefAction ......... ");//No I18n
		rb = rUtil.getResourceBundle(request);
		request.setAttribute("tabName",rb.getString("sdp.header.admin"));
		UserGroupsDefForm f = (UserGroupsDefForm)form;

		String updateButton = f.getUpdateButton();
		logger.log(Level.FINEST,"updateButton : {0}",updateButton);

		String updateAndAddNew = f.getUpdateAndAddNew();
		logger.log(Level.FINEST,"updateAndAddNew : {0}",updateAndAddNew);

		String cancel = f.getCancel();
		logger.log(Level.FINEST,"cancel : {0}",cancel);

		String addButton = f.getAddButton();
		logger.log(Level.FINEST,"addButton : {0}",addButton);

		String addAndAddNew = f.getAddAndAddNew();
		logger.log(Level.FINEST,"addAndAddNew : {0}",addAndAddNew);

		// Used only in the audit text that deleteCriteria builds.
		String userName = (String)request.getSession().getAttribute("loginName");
		sdUtil.getLoggedInUserID(request);
		String name = f.getUserGroupName();
		logger.log(Level.FINE,"NAME :: "+name+" :: "+ f.getName());
		String comments = f.getDescription();

		String divToShow = "listView"; //No I18n

		String userGroupIdStr = request.getParameter("userGroupId");//No I18n
		String mode = request.getParameter("mode");//No I18n
		
		// A button field that holds only whitespace is treated as not pressed, so a branch is
		// chosen only by a button with a real value, e.g. addButton " " becomes null.
		if(addButton != null) { 
			if(addButton.trim().equals("")) { 
				addButton = null; 
			} 
		} 
		if(addAndAddNew != null) { 
			if(addAndAddNew.trim().equals("")) { 
				addAndAddNew = null; 
			} 
		} 
		if(updateButton != null) { 
			if(updateButton.trim().equals("")) { 
				updateButton = null; 
			} 
		} 
		if(updateAndAddNew != null) { 
			if(updateAndAddNew.trim().equals("")) { 
				updateAndAddNew = null; 
			} 
		}
		
		if(cancel != null) { 
			if(cancel.trim().equals("")) { 
				cancel = null; 
			} 
		} 
		
		// Any save, whether add or update, needs at least two entries in the criteria array; one
		// filter row or none clears the form, reopens the detail view with a failure message and
		// returns before any write.
		if((addButton != null) || (addAndAddNew != null) || (updateButton != null) || (updateAndAddNew != null)){
			String[] criteria = f.getCriteria();
			if (criteria == null || criteria.length < 2) {
				divToShow = "detView";
				setFormValuesNull(f);
				f.setDivToShow(divToShow);
				ServiceDeskUtil.addFailureMessage(request, "Filters are mandatory for User Groups", false);
				return mapping.findForward("UserGroupListView");
			}
		}		
		

		// Add is tested before update, so if both kinds of button come in the add branch runs.
		if (addButton != null || addAndAddNew != null) {
			logger.log(Level.INFO," Add User Group "); //No I18n
			// The "and add new" variant keeps the detail view open for the next entry; plain add
			// goes back to the list view.
			if (addAndAddNew != null) {
				divToShow = "detView";
			}
			logger.log(Level.FINE," Add User Group");//No I18n
			logger.log(Level.FINE," description " + comments);//No I18n
			try {
				SelectQuery sqi = getSelectQuery(f);
				DataObject dataobject = rUtil.constructDataObject();	
				// Puts the rows of the built query into dataobject and returns its SelectQuery
				// row, from which QUERYID is read after the add.
				Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
				// The query rows and the UserGroups row are added in one transaction, and the
				// commit comes only after both adds.
				rUtil.getUserTransaction().begin();
				rUtil.add(dataobject);
				logger.log(Level.FINE,"  sqi {0}",sqi);//No I18n
				logger.log(Level.FINE,"  dataobject {0}",dataobject);//No I18n
				// Read after the query rows are added; this id links the new group row to its
				// stored filter query.
				Long queryID = (Long) row.get("QUERYID");
				DataObject ugDO = rUtil.constructDataObject();
				Row ugRow = new Row("UserGroups");
				ugRow.set("NAME",name);
				ugRow.set("DESCRIPTION", comments);
				ugRow.set("QUERYID", queryID);
				ugDO.addRow(ugRow);
				rUtil.add(ugDO);
				rUtil.getUserTransaction().commit();

				sdUtil.populateSystemLog("Admin","User Group", "User Group : "+name+" added","",2,1);//No I18n

			} catch (DataAccessException dae) {
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, add User Group.");//No I18n
				logger.log(Level.SEVERE," Excpetion while trying to add new User Group.",dae);
				Hashtable ht = new Hashtable();
				String duplicateMSG=getDuplicateMessage();
				// The keys of ht name database error kinds, and handleException picks the message
				// for the given error code, with Default_Message used as the default text.
				ht.put("ER_DUP_ENTRY", MessageFormat.format(rb.getString(duplicateMSG),rb.getString("sdp.admin.group.user")));
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(rb.getString("sdp.admin.common.add.failure.noreference"),rb.getString("sdp.admin.group.user")));
				ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(rb.getString("sdp.admin.common.add.failure.nullvalue"),rb.getString("sdp.admin.group.user")));
				ht.put("Default_Message", MessageFormat.format(rb.getString("sdp.admin.common.add.failure.defaulterror"),rb.getString("sdp.admin.group.user")));
				int errorCode=dae.getErrorCode();
				// A code of -9999 is replaced by 1001 before it is handed to handleException.
				if(errorCode==-9999){
					errorCode=1001;
				}
				sdUtil.handleException(errorCode,request,ht);
				divToShow = "detView";
			} catch (Exception dae) {
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, add User Group.");//No I18n
				String message=MessageFormat.format(rb.getString("sdp.admin.common.add.failure.defaulterror"),rb.getString("sdp.admin.group.user"));
				logger.log(Level.SEVERE,message,dae);
				HdServiceDeskUtil.addFailureMessage(request, message,true);
				divToShow = "detView";
			}
			// Runs after success and after either failure, so the form fields and buttons are
			// always cleared after an add attempt.
			setFormValuesNull(f);
		} 
		else if (updateButton != null || updateAndAddNew != null) {
			logger.log(Level.INFO," Update User Group");//No I18n
			if (updateAndAddNew != null) {
				divToShow = "detView";
			}
			// Parsed outside the try, so a missing or non-numeric userGroupId makes Long.parseLong
			// throw NumberFormatException out of execute.
			Long userGroupId = Long.parseLong(userGroupIdStr);
			try {
				SelectQuery sq = this.createSelectQuery(userGroupId);
				DataObject dOb = rUtil.get(sq);
				logger.log(Level.FINE,"  dOb {0}",dOb);//No I18n
				// If no row has that id the DataObject has no UserGroups table, and only a failure
				// message is added.
				if (dOb.containsTable("UserGroups")){//No I18n
					Row r = dOb.getRow("UserGroups");//No I18n
					r.set("NAME", name);//No I18n
					r.set("DESCRIPTION", comments);//No I18n

					// The group's old stored query is loaded and its SelectQuery row is marked
					// deleted in d; a new query is then stored and the group row is relinked to
					// the new QUERYID.
					Long qId = (Long) r.get("QUERYID");
					DataObject d = QueryUtil.getSelectQueryDO(qId);
					Row rOld = d.getRow("SelectQuery");//No I18n
					d.deleteRow(rOld);
					SelectQuery sqi = getSelectQuery(f);
					DataObject dataobject = rUtil.constructDataObject();
					Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
					rUtil.add(dataobject);
					Long queryID = (Long) row.get("QUERYID");
					r.set("QUERYID", queryID);//No I18n
					dOb.updateRow(r);
					// The group row is updated before d is applied, so by the time the old query's
					// deletion is written the group already points at the new query.
					rUtil.update(dOb);
					rUtil.update(d);
					logger.log(Level.FINE,"  sqi {0}",sqi);//No I18n
					logger.log(Level.FINE,"  dataobject {0}",dataobject);//No I18n
					sdUtil.populateSystemLog("Admin","User Group", "User Group : "+name+" updated","",2,2);//No I18n
				} 
				else{
					String msg=MessageFormat.format(rb.getString("sdp.admin.common.failure.defaulterror"),rb.getString("sdp.admin.group.user"));
					logger.log(Level.SEVERE,msg);
					HdServiceDeskUtil.addFailureMessage(request, msg,false);
				}
			} catch (DataAccessException dae) {
				dae.printStackTrace();
				logger.log(Level.SEVERE," Excpetion while trying to update User Group.",dae);
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(rb.getString("sdp.admin.common.save.failure.nodata"),rb.getString("sdp.admin.group.user")));
				ht.put("ER_DUP_ENTRY", MessageFormat.format(rb.getString("sdp.admin.common.failure.duplicate"),rb.getString("sdp.admin.group.user")));
				ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(rb.getString("sdp.admin.common.save.failure.noreference"),rb.getString("sdp.admin.group.user")));
				ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(rb.getString("sdp.admin.common.save.failure.nullvalue"),rb.getString("sdp.admin.group.user")));
				ht.put("Default_Message", MessageFormat.format(rb.getString("sdp.admin.common.save.failure.defaulterror"),rb.getString("sdp.admin.group.user")));

				int errorCode=dae.getErrorCode();
				if(errorCode==-9999){
					errorCode=1001;
				}
				sdUtil.handleException(errorCode,request,ht);
				divToShow = "detView";
			} catch (Exception dae) {
				String message=MessageFormat.format(rb.getString("sdp.admin.common.save.failure.defaulterror"),rb.getString("sdp.admin.group.user"));
				logger.log(Level.SEVERE,message,dae);
				HdServiceDeskUtil.addFailureMessage(request, message, true);
				divToShow = "detView";
			}
			setFormValuesNull(f);
		} 
		else if(mode != null) {
			// Delete answers an asynchronous call with a small XML body and returns null, so
			// Struts does not forward anywhere.
			if(mode.equals("delete")){

				String message=null;
				logger.log(Level.FINE,"inside delete UserGroup");
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pout = response.getWriter();
				pout.print("<result>");//No I18n
				// Each selected id is deleted in turn, and message keeps only the result of the
				// last one, e.g. with ids 5 and 7 the reply shows the outcome for 7.
				String [] userGroups = request.getParameterValues("userGroupId");
				for(int i=0; i<userGroups.length;i++)
				{
					message=deleteCriteria(request,userGroups[i],userName);
				}
				pout.print("<STATUS>"+200+"</STATUS>");//No I18n
				// The message may contain exception text, so it is XML-encoded before it is
				// written into the reply.
				pout.print("<MESSAGE>"+XSSEncoder.getInstance().encodeXML(message)+"</MESSAGE>");//No I18n
				pout.print("</result>");//No I18n
				pout.close();
				return null;
			}
			else if(mode.equals("edit")){
				try {
					f.setUserGroupId(Long.parseLong(userGroupIdStr));
					request.setAttribute("userGroupId",userGroupIdStr);
				}
				catch (Exception e) {
					logger.log(Level.SEVERE,"exception occurred ",e);
				}
				logger.log(Level.INFO," Edit User Group");//No I18n
				if(setUserGroupsDefFormValues(userGroupIdStr,f,request))
					divToShow = "detView";
			}
		} 
		else if(cancel != null) { 
			f.setCancel(null);
			setFormValuesNull(f);
		} 
		f.setDivToShow(divToShow);
		return mapping.findForward("UserGroupListView");
	}

	/**
	 * Resource key for the duplicate-name message in the add path; subclasses may override it, but
	 * the update path uses its own fixed key.
	 */
	protected String getDuplicateMessage(){
		return "sdp.admin.common.failure.duplicate";
	}

	/**
	 * Clears every button flag and every filter field so the next render starts empty and no
	 * button value is carried into a later submit.
	 */
	private void setFormValuesNull(UserGroupsDefForm f) {
		f.setAddAndAddNew(null);
		f.setAddButton(null);
		f.setCancel(null);
		f.setUpdateAndAddNew(null);
		f.setUpdateButton(null);
		f.setCondition(null);
		f.setCriteria(null);
		f.setValue(null);
		f.setUserGroupId(null);
		f.setUserGroupName(null);
		f.setDescription(null);
		f.setRelation(null);
	}

	/**
	 * Shared between setUserGroupsDefFormValues, which makes new lists, and fillCriteriaContents,
	 * which fills them; they are then set as request attributes for the edit view.
	 */
	ArrayList criteriaList = null;
	ArrayList conditionList = null;
	ArrayList valueList = null;
	ArrayList relationList = null;

	/**
	 * Loads the group's name and description into the form and rebuilds the filter lists from its
	 * stored query; it returns false on any exception, and in that case puts no lists on the
	 * request.
	 */
	private boolean setUserGroupsDefFormValues(String userGroupId, UserGroupsDefForm f,HttpServletRequest request) {
		criteriaList = new ArrayList();
		conditionList = new ArrayList();
		valueList = new ArrayList();
		relationList = new ArrayList();
		Long ugId = Long.parseLong(userGroupId);
		SelectQueryImpl sqi = this.createSelectQuery(ugId);
		try {
			DataObject dOb = rUtil.get(sqi);
			Row r = dOb.getRow("UserGroups");//No I18n
			f.setUserGroupName((String) r.get("NAME"));//No I18n
			f.setDescription((String) r.get("DESCRIPTION"));//No I18n
			Long queryId = (Long) r.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryId);
			Criteria queryCriteria = sq.getCriteria();
			fillCriteriaContents(queryCriteria); 

			logger.log(Level.FINE,"QUERYID 1>>>> "+queryId);
			logger.log(Level.FINE,"CRITERIA 1>>>> "+queryCriteria);
			logger.log(Level.FINE,"QUERY 1>>>> "+sq.toString());

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		request.setAttribute("criteriaList",criteriaList);
		request.setAttribute("conditionList",conditionList);
		request.setAttribute("valueList",valueList);
		request.setAttribute("relationList",relationList);
		return true;
	} 

	/**
	 * Walks the Criteria tree depth-first, handling left then right subtrees; each node's operator
	 * goes into relationList, and each leaf adds a column label, a condition and a value. Every
	 * entry is wrapped in single quotes.
	 */
	private void fillCriteriaContents(Criteria cr){

		if (cr == null){
			return;
		}
		String oper = cr.getOperator();
		if (oper != null){
			// Inserting at index 0 lines the relations up with the leaves for a left-nested tree,
			// e.g. (A and B) or C adds "or" at the root and then "and", giving ['and','or'] beside
			// leaves A, B, C.
			relationList.add(0,"'"+oper+"'");
		}
		Criteria left =  cr.getLeftCriteria();
		Criteria right = cr.getRightCriteria();
		logger.log(Level.FINE,"CRITERIA >>>> "+cr.toString());
		if (left != null) {
			fillCriteriaContents(left);
		}
		if (right != null){
			fillCriteriaContents(right);
		}
		// Nodes that only join subtrees have no column and stop here, after their children have
		// been handled.
		Column c = cr.getColumn();
		if (c == null){ 
			return;
		}
		String columnName = c.getColumnName();
		// Column names are matched case-insensitively to the labels the filter UI uses; a NAME
		// column is shown as 'Site'.
		if (columnName.equalsIgnoreCase("FIRST_NAME")){ //No I18n
			criteriaList.add("'Name'");
		}
		else if (columnName.equalsIgnoreCase("LANDLINE")){ //No I18n
			criteriaList.add("'Phone'");
		}
		else if (columnName.equalsIgnoreCase("MOBILE")){ //No I18n
			criteriaList.add("'Mobile'");
		}
		else if (columnName.equalsIgnoreCase("JOBTITLE")){ //No I18n
			criteriaList.add("'Job Title'");
		}
		else if (columnName.equalsIgnoreCase("EMPLOYEEID")){ //No I18n
			criteriaList.add("'Employee Id'");
		}
		else if (columnName.equalsIgnoreCase("EMAILID")){ //No I18n
			criteriaList.add("'Email-Id'");
		}
		else if (columnName.equalsIgnoreCase("DEPTNAME")){ //No I18n
			criteriaList.add("'Department'");
		}
		else if (columnName.equalsIgnoreCase("NAME")){ //No I18n
			criteriaList.add("'Site'");
		}

		int comp = cr.getComparator();
		String val = null;
		Object tempVal = cr.getValue();	
		Object tempArray[] = null;
		// An array value becomes a comma list of double-quoted items, e.g. {"a","b"} gives
		// "a","b"; a null value becomes the text none.
		if (tempVal instanceof Object[])
		{
			tempArray = (Object []) tempVal;
			for(int i=0;i < tempArray.length;i++)
			{
				if(val == null)
				{
					val =  "\""+tempArray[i].toString()+"\"";
				}
				else
				{
					val = val+ ","+"\""+tempArray[i].toString()+"\"";
				} 
			} 	
		}
		else if (tempVal == null){
			val="none";
		}
		else{
			val = tempVal.toString();
		}

		// comparator codes: 0 equal, 1 not equal, 2 like, 3 not like, 8 is, 9 is not
		switch (comp) {
		case 0:
			conditionList.add("'is'");
			break;
		case 1:
			conditionList.add("'is not'");
			break;
		case 2:		
			if (val == null){

				conditionList.add("'is'");
			}
			else
			{

				if (val.startsWith("*") && val.endsWith("*")) { 
					conditionList.add("'contains'");               
				}
				else if (val.startsWith("*")) { 
					conditionList.add("'ends with'");               
				} else if (val.endsWith("*")) { 
					conditionList.add("'starts with'");	
				}
			}			
			break;
		case 3:
			conditionList.add("'does not contain'");
			break;
		case 8:
			conditionList.add("'is'");
			break;
		case 9:
			conditionList.add("'is not'");
			break;
		}    
		// One leading and one trailing star are removed, and like or not-like values are then
		// wrapped in double quotes, e.g. "*abc*" with comparator 2 gives contains and the value
		// "abc".
		if (val.startsWith("*")){
			val = val.substring(1);	
		}
		if (val.endsWith("*")){
			val = val.substring(0, val.length()-1);
		}
		if (comp == 2 || comp == 3)
		{
			val = "\""+val+"\"";
		}
		try
		{
			// The value is JS-encoded because the lists are used in script; if encoding fails the
			// value is left out and only logged.
			valueList.add("'"+XSSEncoder.getInstance().encodeJS(val)+"'"); //No I18n
		}catch(Exception e)
		{
			logger.log(Level.INFO,"Exception occurred in xss encoding!!");
			e.printStackTrace();
		}
		logger.log(Level.INFO,"CONDITION >>> "+conditionList);
		logger.log(Level.INFO,"VALUE>>> "+valueList);
		logger.log(Level.INFO,"RELATION >>> "+relationList);
		logger.log(Level.INFO,"CRITERIA >>>> "+criteriaList);
	}

	/**
	 * Selects all UserGroups columns for one ID; with a null id no criteria is set, so the query
	 * covers the whole table.
	 */
	private SelectQueryImpl createSelectQuery(Long userGroupId) {		
		SelectQueryImpl sqi = new SelectQueryImpl(Table
				.getTable("UserGroups")); //NO I18N
		Criteria criteria = new Criteria(Column.getColumn("UserGroups",
		"ID"), userGroupId, QueryConstants.EQUAL);
		sqi.addSelectColumn(Column.getColumn("UserGroups", "*")); //No I18N
		if (userGroupId != null && criteria != null) {
			sqi.setCriteria(criteria);
		}
		return sqi;
	}

	/**
	 * Folds the form's filter rows left to right into one Criteria. Row 0 starts from null with
	 * relation[0], and each later row i is joined to the running result with relation[i-1].
	 * Condition, value and relation must be at least as long as criteria.
	 */
	protected SelectQuery getSelectQuery(UserGroupsDefForm f) throws Exception {
		logger.log(Level.FINE,"INSIDE - 2");
		Criteria queryCriteria = null;
		String[] criteria = f.getCriteria();
		String[] condition = f.getCondition();
		String[] value = f.getValue();
		String[] relation = f.getRelation();
		if (criteria != null) {
			int ln = criteria.length;
			for (int i = 0; i < ln; i++) {
				logger.log(Level.FINE,"CRITERIA = "+criteria[i]);
				logger.log(Level.FINE,"CONDITION = "+condition[i]);
				logger.log(Level.FINE,"VALUE = "+value[i]);
				logger.log(Level.FINE,"RELATION = "+relation[i]);
				if (i == 0) {
					// Example: criteria [Name, Site] with relation [AND, OR] first builds the Name
					// filter alone, then joins the Site filter with AND; the last relation is not
					// used.
					queryCriteria = UserGroupUtil.getInstance().getCriteria(criteria[i],condition[i], queryCriteria,relation[i], value[i]);
				} else {
					queryCriteria = UserGroupUtil.getInstance().getCriteria(criteria[i],condition[i], queryCriteria,relation[i - 1], value[i]);
				}
			} 
		} 
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
		// The base user-group filter query from the utility has its criteria replaced by the one
		// built from the form.
		SelectQuery sqi = HdServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
		sqi.setCriteria(queryCriteria);
		logger.log(Level.FINE,"DBG :: FINAL QUERY :: "+RelationalAPI.getInstance().getSelectSQL(sqi));
		logger.log(Level.FINE,"constructed query = {0}",RelationalAPI.getInstance().getSelectSQL(sqi));
		logger.log(Level.FINE,"  sqi getSelectQuery ::::: {0}",sqi);
		return sqi;
	}
	/**
	 * Deletes one group and returns a localized message for the XML reply. The group is loaded for
	 * the audit text and its stored query row is marked deleted; then, in one transaction, group
	 * references in the four mapping tables are updated, the group row is deleted and the query
	 * deletion is applied.
	 */
	private String deleteCriteria(HttpServletRequest request, String userGroupId, String userName) throws Exception
	{
		String message = null;
		StringBuffer delBuf = new StringBuffer();
		logger.log(Level.INFO," Delete User Group"); //No I18n
		try {
			SelectQueryImpl sqi = this.createSelectQuery(new Long(userGroupId));
			DataObject dOb = rUtil.get(sqi);
			logger.log(Level.FINE,"  DataObject {0}",dOb);
			if (dOb.containsTable("UserGroups"))//No I18n
			{   
				String gname = (String)dOb.getFirstValue("UserGroups","NAME");//No I18n
				String comm =(String)dOb.getFirstValue("UserGroups", "DESCRIPTION");//No I18n
				logger.log(Level.INFO,"Trying to delete User Group by "+userName+":::: "+delBuf.toString());//No I18n
				// The audit text records who deleted the group, with its name, description and id;
				// it is written to the system log only after the commit.
				delBuf.append("User"+":"+userName+" deleted the"+" "+"User Group\n");
				delBuf.append("UserGroupName"+":"+gname+","+"Description"+":"+comm+","+"UserGroupId"+":"+userGroupId+"\n");
			}
			Long qId = (Long) dOb.getFirstValue("UserGroups","QUERYID");//No I18n
			DataObject d = QueryUtil.getSelectQueryDO(qId);
			Row rOld = d.getRow("SelectQuery");//No I18n
			d.deleteRow(rOld);
			rUtil.getUserTransaction().begin();
			// These calls run inside the transaction and before the group row is deleted, so a
			// failure in any step rolls back all of them.
			UserGroupUtil.getInstance().updatehasUserGroup(new Long(userGroupId),"SolutionInfo","SolutionUGMapping","SOLUTIONID"); //NO I18N
			UserGroupUtil.getInstance().updatehasUserGroup(new Long(userGroupId),"Announcement","AnnouncementUGMapping","ANNOUNCEID");
			UserGroupUtil.getInstance().updatehasUserGroup(new Long(userGroupId),"RequestTemplate_List","TemplateUGMapping","TEMPLATEID");
			UserGroupUtil.getInstance().updatehasUserGroup(new Long(userGroupId),"RequestTemplate_List","ServiceUserGroupMapping","SERVICETEMPLATEID");
			rUtil.delete(new Criteria(Column.getColumn("UserGroups","ID"),
					userGroupId, QueryConstants.EQUAL));
			// The stored query is removed after the group row that refers to it has been deleted.
			rUtil.update(d);
			rUtil.getUserTransaction().commit();
			HdServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(rb.getString("sdp.admin.common.delete.success"),rb.getString("sdp.admin.group.user")));
			message=rb.getString("sdp.admin.group.user.listview.delete.success");
			sdUtil.populateSystemLog("Admin","User Group", delBuf.toString(),"",2,3);//No I18n
		} catch (DataAccessException dae) {
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete User Group.");//No I18n
			logger.log(Level.SEVERE," Excpetion while trying to delete UserGroup.",dae);
			Hashtable ht = new Hashtable();
			ht.put("ER_ROW_IS_REFERENCED", MessageFormat.format(rb.getString("sdp.admin.common.delete.failure.referenced"),rb.getString("sdp.admin.group.user")));
			ht.put("Default_Message", MessageFormat.format(rb.getString("sdp.admin.common.delete.failure.defaulterror"),rb.getString("sdp.admin.group.user")));
			// The error code is passed as it is here, with no -9999 remapping as in add and
			// update.
			sdUtil.handleException(dae.getErrorCode(),request,ht);
			// The failure text returned for the XML reply has the exception's string form appended
			// to it.
			message=rb.getString("sdp.admin.group.user.listview.delete.fail")+dae;
		}
		catch(Exception e){
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete User Group.");//No I18n
			String message1=MessageFormat.format(rb.getString("sdp.admin.common.delete.failure.defaulterror"),rb.getString("sdp.admin.group.user"));
			logger.log(Level.SEVERE,message1,e);
			HdServiceDeskUtil.addFailureMessage(request, message1, true);
			message=rb.getString("sdp.admin.group.user.listview.delete.fail")+e;
			// Failures other than DataAccessException are also written to the system log with the
			// group id and the exception text.
			sdUtil.populateSystemLog("Admin","User Group","Exception while deleting the User Group :"+userGroupId,e.toString(),1,3);//No I18n
		}
		return message;
	}
}
