/*
 * Creates, reads and edits change records: their fields, user-defined fields, role holders, linked
 * services and CIs, attachments and history. Reads go through getBasicChangeDetails, which loads
 * the change under site rules and turns its rows into FieldDetail lists for the template fields
 * and for the template and workflow pickers. Writes go through addChange and
 * updateBasicChangeDetails, which set the rows, record one history row with per-column diff rows
 * and persist. They then apply SLA, CMDB usage counts, workflow processing and notifications. The
 * helpers are static fields set by the constructor, and role and owner lookups are cached in
 * ChangeManagementUtil's per-thread map, which the save methods clear.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmission
{
	/**
	 * Instance handed out by getInstance. The static getChangeRoleIDsOfUser also calls addCRoles
	 * on it, so getInstance must have run in the process before that static method is used.
	 */
	private static CMSubmission cmSubmn = null;
	/**
	 * The static helper references below are assigned only in the constructor and reassigned
	 * whenever another instance is built, so every static method that reads them needs an instance
	 * to have been created first.
	 */
	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(CMSubmission.class.getName());
	private ResourcesUtil rUtil=null;
	private ProblemAndChangeUtil pcUtil = null;
	public static DataAccessUtil dataAccess = null;
	public static ChangeTemplateUtil chgTpltUtil = null;
	public static ServiceDeskUtil serviceDeskUtil = null;
	/**
	 * Submitted Long fields, pick-list UDFs and role ids use "0" to mean "no selection".
	 * updateBasicChangeDetails treats a present "0" as a request to clear the column, and
	 * addChange skips role notification for it.
	 */
	public static final String STRING_ZERO = "0";
	public static CMQueryUtil cmQUtil = null;
	public static HdCMDBUtil hdCmdbUtil = null;
	public static CMDBUtil cmdbUtil=null;
	private static  CMPlanningReview cmPlngRvw = null;
	public static NotificationUtil nUtil = null;
	private static WorkOrderUtil woUtil = null;
	/**
	 * Protected so that a configured subclass can be created through
	 * ServiceDeskUtil.getUtilClassInstance. Each construction overwrites the shared static helpers
	 * with the current singleton of each utility.
	 */
	protected CMSubmission() throws Exception
	{
		rUtil = ResourcesUtil.getInstance();
		nUtil = NotificationUtil.getInstance();
		pcUtil = ProblemAndChangeUtil.getInstance();
		dataAccess = DataAccessUtil.getInstance();
		chgTpltUtil = ChangeTemplateUtil.getInstance();
		serviceDeskUtil = ServiceDeskUtil.getInstance();
		cmQUtil = CMQueryUtil.getInstance();
		hdCmdbUtil = HdCMDBUtil.getInstance();
		cmdbUtil = CMDBUtil.getInstance();
		cmUtil = ChangeManagementUtil.getInstance();
		cmPlngRvw = CMPlanningReview.getInstance();
		cmAdmin = ChangeAdminUtil.getInstance();
		woUtil = WorkOrderUtil.getInstance();
	}
	/**
	 * Lazily creates the shared instance. It first asks ServiceDeskUtil for a class registered
	 * under "CM_SUBMISSION", so a replacement implementation can be plugged in. It falls back to
	 * this class only when that lookup gives null. Later calls return the cached object without
	 * looking it up again.
	 */
	public static CMSubmission getInstance() throws Exception
	{
		logger.entering("ChangeManagementUtil","getInstance()");
		if(cmSubmn == null)
		{
			// The returned object is discarded; the call is made only so that the ServiceDeskUtil
			// singleton exists before its static lookup method is used.
			ServiceDeskUtil.getInstance();
			cmSubmn = (CMSubmission)ServiceDeskUtil.getUtilClassInstance("CM_SUBMISSION", null);
			if(cmSubmn == null)
	        {
				cmSubmn = new CMSubmission();
	        }
		}
		logger.exiting("ChangeManagementUtil","getInstance()");
		return cmSubmn;
	}
	/**
	 * Loads the change with site restrictions applied, so a change outside the caller's sites
	 * yields a DataObject without the expected rows rather than the full record.
	 */
	public DataObject getChangeDO(String changeId) throws Exception
	{
		return cmQUtil.getChangeDOWithSiteRule(changeId);
	}
	/**
	 * Same lookup keyed by a Long; the id is converted to its decimal string. A null id throws
	 * before any query runs.
	 */
	public DataObject getChangeDO(Long changeId) throws Exception
	{
		return cmQUtil.getChangeDOWithSiteRule(changeId.toString());
	}
	/**
	 * Served from ChangeManagementUtil's per-thread cache, so repeated calls in one request do not
	 * query again. fetchChangeDetailsTable below always goes to the database.
	 */
	public DataObject getChangeDetailsTable(Long changeId) throws Exception
	{
		return cmUtil.getChangeDetailsFromThreadLocal(changeId);
	}
	public DataObject fetchChangeDetailsTable(Long changeId) throws Exception
	{
		return cmQUtil.getChangeDetailsTableDO(changeId);
	}
	/**
	 * Fills each FieldDetail in allFields from the change DataObject for display: raw ids become
	 * values and, for people, categories and items, names become display values. Fields are
	 * visited in list order, and the stage id is remembered when WFSTAGEID is seen. WFSTATUSID
	 * must therefore come after WFSTAGEID in the list for its choices to be narrowed to that
	 * stage. userId is not read here.
	 */
	private void getChangeDetails(ArrayList allFields, DataObject dataObject, Long userId) throws Exception
        {
		logger.entering("CMSubmission","getChangeDetails", new Object[]{dataObject});

		
	  	long start = System.currentTimeMillis();
		Row changeRow = dataObject.getRow("ChangeDetails");
		Row descRow = dataObject.getRow("ChangeToDescription");
		// The service iterator is taken once, before the loop. The asset branch, by contrast,
		// fetches its rows again when it reaches ASSETID.
		Iterator serVals = dataObject.getRows("ChangeToService");
		Iterator assetVals = dataObject.getRows("ChangeToCI");
		Row udfVals = dataObject.getRow("Change_Fields");
		Long changeId = (Long)changeRow.get("CHANGEID");
		Long sgId = null;
		
		// Each name is matched by exact equality against the fixed names below, except UDF
		// columns, which match any name containing "UDF". Names that match nothing are read
		// straight from the ChangeDetails row.
		for(Iterator iter = allFields.iterator();iter.hasNext();)
		  {
		  	FieldDetail fd = (FieldDetail)iter.next();
			if(fd.getName().equals("WFSTAGEID"))
			  {
			  	sgId = (Long)changeRow.get("WFSTAGEID");
				fd.setValue(sgId);	
			  }
			else if(fd.getName().equals("WFSTATUSID"))
			  {
			  	Long stId = (Long)changeRow.get("WFSTATUSID");
				fd.setValue(stId);
				logger.log(Level.FINE,"getChangeDetails() "+changeId+" setting status list for the stage: "+sgId);
				// Without a stage the full allowed-status list is left untouched. With one,
				// setStatusListForGivenStage keeps only the statuses the stage permits.
				if(sgId != null)
				{
					setStatusListForGivenStage(sgId,stId,fd);
				}
			  }
			else if(fd.getName().equals("TECHNICIANID"))
			  {
			  	Long techId = (Long)changeRow.get("TECHNICIANID");
				fd.setValue(techId);
				if(techId != null)
				  {
				  	// Display names come from the joined role tables (ChangeOwner,
				  	// ChangeRequester, ChangeManager) loaded with the change. When no owner is set
				  	// the display value is blanked. For the requester a null id leaves whatever
				  	// display value the template gave.
				  	fd.setDisplayValue((String)dataObject.getFirstValue("ChangeOwner","FIRST_NAME"));
				  }
				else
				  {
				  	fd.setDisplayValue("");
				  }
				  
			  }
			 else if(fd.getName().equals("INITIATORID"))
			  {
			  	Long initId = (Long)changeRow.get("INITIATORID");
				fd.setValue(initId);
				if(initId != null)
				  {
				  	fd.setDisplayValue((String)dataObject.getFirstValue("ChangeRequester","FIRST_NAME"));
				  }
			  }
			else if(fd.getName().equals("CHANGEMANAGERID"))
			  {
			  	Long cmId = (Long)changeRow.get("CHANGEMANAGERID");
				fd.setValue(cmId);
				if(cmId != null)
				  {
				  	fd.setDisplayValue((String)dataObject.getFirstValue("ChangeManager","FIRST_NAME"));
				  }
				else
				  {
				  	fd.setDisplayValue("");
				  }				  
			  }
			else if(fd.getName().equals("SUBCATEGORYID"))
			{
				Long val = (Long)changeRow.get(fd.getName());
				fd.setValue(val);
				// SDUtil resolves the name, with "" as the fallback when the id is null or
				// unknown. The category itself has no special case and falls through to the raw
				// column copy at the end.
				fd.setDisplayValue(SDUtil.getSubCategoryName(val,""));
			}
			else if(fd.getName().equals("ITEMID"))
			{
				Long val = (Long)changeRow.get(fd.getName());
				fd.setValue(val);
				fd.setDisplayValue(SDUtil.getItemName(val,""));
			}
			else if(fd.getName().equals("SITEID"))
			  {
			  	Long val = (Long)changeRow.get(fd.getName());
				// A null site or group is reported as 0L rather than null, matching the "0" that
				// means "no selection" when the form is submitted back.
				if(val == null)
				  {
				  	fd.setValue(0L);
				  }
				else
				  {
				  	fd.setValue(val);
				  }
			  }
			else if(fd.getName().equals("GROUPID"))
			  {
			  	Long val = (Long)changeRow.get(fd.getName());
				if(val == null)
				  {
				  	fd.setValue(0L);
				  }
				else
				  {
				  	fd.setValue(val);
				  }
			  }
			else if(fd.getName().equals("ASSETID"))
			  {
			  	// Rows are fetched again so the iterator starts at the first CI even though one
			  	// was already taken above. The value becomes a map of CIID to display name, or
			  	// null when the change has no CIs.
			  	assetVals = dataObject.getRows("ChangeToCI");
				if(assetVals != null && assetVals.hasNext())
				  {
				  	if(assetVals.hasNext())
					  {
					  	HashMap assetMap = new HashMap();
						while(assetVals.hasNext())
						  {
						  	Row val = (Row)assetVals.next();
							Long ciid = (Long)val.get("CIID");
							String assetName = CMDBUtil.getInstance().getCINameToDisplay(ciid);
							assetMap.put(ciid,assetName);
						}
						logger.log(Level.FINE,"getChangeDetails(): "+changeId+" - produced asset map"+assetMap);
						fd.setValue(assetMap);
					}
				}
				else
				  {
				  	fd.setValue(null);
				  }
			  }
			else if(fd.getName().equals("SERVICEID"))
			  {
			  	if(serVals != null && serVals.hasNext())
				  {
				  	if(serVals.hasNext())
					  {
					  	// serviceDefinition supplies an id-to-name table. A service id missing
					  	// from it is still put in the map, with a null name.
					  	Hashtable idVsName = SDUtil.serviceDefinition(null, true);
						HashMap serMap = new HashMap();
						while(serVals.hasNext())
						  {
						  	Row val = (Row)serVals.next();
							Long serID = (Long)val.get("SERVICEID");
							serMap.put(serID,idVsName.get(serID));
						}
						fd.setValue(serMap);
					}
				}
				else
				  {
				  	fd.setValue(null);
				  }
			  }
			else if(fd.getName().equals("DESCRIPTION"))
			{
				fd.setValue(descRow.get("FULL_DESCRIPTION"));
				fd.setDisplayValue((String)descRow.get("FULL_DESCRIPTION"));
			}
			else if(fd.getName().equals("TITLE"))
			{
				fd.setValue(changeRow.get("TITLE"));
				fd.setDisplayValue((String)changeRow.get("TITLE"));

			}
			else if(fd.getName().indexOf("UDF") != -1)
			  {
			  	// UDF values come from the Change_Fields row and are shown through toString. A
			  	// null value gives an empty display string, not "null".
			  	Object val = udfVals.get(fd.getName());
				fd.setValue(val);
				if(val == null)
				  {
				  	fd.setDisplayValue("");
				  }
				else
				  {
				  	fd.setDisplayValue(val.toString());
				  }
			  }
			else if (fd.getName().equals("STATUSCOMMENTS"))
			{
				// Status comments are not a ChangeDetails column. updateBasicChangeDetails passes
				// them separately to updateChangeStatusComments when the status changes, so the
				// edit form always starts with an empty box.
				fd.setValue("");
				fd.setDisplayValue("");
			}
			else
			{
				// Fallback for any other template field: the column of the same name is copied as
				// the value, and no display value is set.
				Object val = changeRow.get(fd.getName());
				fd.setValue(val);
			}
		  }
		logger.log(Level.FINE,"getChangeDetails():"+changeId+" All field list: "+allFields);
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST,"Time Taken : getChangeDetails : {0} ms",(end-start));
		logger.exiting("ChangeManagementUtil","getChangeDetails", new Object[]{dataObject});
        }
	
	/**
	 * Convenience overload. Passing a null DataObject makes the main method load the change
	 * itself, with site rules.
	 */
	public DataObject updateBasicChangeDetails(String changeId, HashMap bfKeyVals, String realPath) throws Exception
	{
		return updateBasicChangeDetails(changeId, null, bfKeyVals, realPath);
	}

	
	/**
	 * Applies an edit form to an existing change. Each known column is compared with the submitted
	 * value in bfKeyVals; changed columns are written into the rows and a history diff row is
	 * added for each. The DataObject is persisted, then SLA, CMDB counts, status comments,
	 * workflow, role notifications and automatic actions are processed. realPath is used only to
	 * rewrite inline image URLs in the description. The persisted DataObject is returned.
	 */
	public DataObject updateBasicChangeDetails(String changeId, DataObject dataObject, HashMap bfKeyVals, String realPath) throws Exception
	{
		long start = System.currentTimeMillis();
		logger.log(Level.FINE,"updateBasicChangeDetails(): "+
						   " ChangeID:: "+changeId+
						   " Values passed from Client: "+bfKeyVals+
						   " Passed (Fetched) DO:: "+dataObject);
		// changeId must be a decimal number; anything else throws NumberFormatException before
		// anything is read or written.
		Long chId = new Long(changeId);
		Long userId= HdServiceDeskUtil.getInstance().getUserId();
		// The bundle in the acting user's locale supplies the "added"/"deleted" attachment labels
		// and the text of the edit notification.
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		
		if(dataObject == null)
		  {
		  	dataObject = cmQUtil.getChangeDOWithSiteRule(changeId);
		  }
		Boolean hasSSTChanged = false;
		Boolean hasSETChanged = false;
		Boolean hasSLAFieldsChanged = false;
		// The SLA id before the edit is kept so that applySLAForChange can compare it after the
		// new values are stored.
		Long currentSLA = (Long)dataObject.getRow("ChangeDetails").get("SLAID");
		boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
		DataObject oldChangeDO = null;
		JSONObject oldChangeJSON = null;
		// The old state is captured only when change action triggers are on. It is a cloned
		// DataObject plus the API JSON of the change with its roles, and both are taken before any
		// row is touched. The automatic action executor at the end receives both so it can compare
		// the old and new change.
		if(isTriggerEnabled){
			oldChangeDO = (DataObject)dataObject.clone();
			ArrayList<String> fields_required = new ArrayList<String>();
			fields_required.add("roles");
			JSONObject oldJSON = ChangeAPI.getInstance().getChange(chId,fields_required,userId);
			oldChangeJSON = (JSONObject)oldJSON.get("change"); 
		}
		List<Long> currentSerList = new ArrayList<Long>();
		List<Long> newSerList = new ArrayList<Long>();
		List<Long> currentAssetList = new ArrayList<Long>();
		List<Long> newAssetList = new ArrayList<Long>();
		Boolean hasTemplateChanged = false;
		Row changeRow = dataObject.getRow("ChangeDetails");
		Row descRow = dataObject.getRow("ChangeToDescription");
		boolean isPreApprovalReset = false;
		String stComment = null;
		boolean isStUpdated = false;
		boolean isSiteChanged = false;
		String modifiedAttachments ="" ;
		Long compTimeL=null;
		Boolean itsClosing = false;
		Boolean isPrevClosing = false;
		// notifyCMCOCR maps a role internal name to the column whose new holder must be told.
		// removedCMCOCR collects ids of users taken off manager, owner or requester, whose
		// non-login keys are deleted. delUsers maps role id to the replaced users who receive a
		// removal notice.
		HashMap<String,String> notifyCMCOCR = new HashMap<String,String>(3);
		ArrayList removedCMCOCR = new ArrayList();
		// The stored stage, status and emergency flag are read before the loop changes the row.
		// They later drive the CMDB update, the workflow trigger and the template-change check.
		Long prevStatusID = (Long) changeRow.get("WFSTATUSID");
		Long prevStageID = (Long) changeRow.get("WFSTAGEID");
		Boolean wasEmergency = (Boolean) changeRow.get("ISEMERGENCY");
		Long curStageID =null;
		Long newStatus=null;
		Long groupID=null;
		HashMap<Long,ArrayList> delUsers = new HashMap<Long,ArrayList>();
		// columns and types are parallel arrays of the same length; types[i] picks how columns[i]
		// is read and written. Their order matters: WFSTATUSID comes before COMPLETEDTIME so that
		// the closing flags are set when the completion time is handled, and TEMPLATEID sets
		// ISEMERGENCY.
		String[] columns = {    "TITLE",   "FULL_DESCRIPTION","STATUSCOMMENTS","ISRETROSPECTIVE",
				               "CHANGEMANAGERID","WFSTAGEID","WFSTATUSID","WFID","TEMPLATEID",
							   "REASONFORCHANGEID","IMPACTID","PRIORITYID","RISKID","CATEGORYID",
							   "SUBCATEGORYID","ITEMID","TECHNICIANID",
							   "SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","URGENCYID","CHANGETYPEID",
							   "SERVICEID","ASSETID","COMPLETEDTIME","CREATEDTIME","SITEID","GROUPID","INITIATORID"
							  }; 
		String[] types = { "String","String","String","Boolean","Long","Long","Long","Long","Long",
						   "Long","Long","Long","Long","Long",
						   "Long","Long","Long","Time","Time","Long","Long","Multiple","Multiple",
						   "Time","Time","Long","Long","Long"
						 };
		// A single history row is created for the whole edit, and every diff row uses its
		// HISTORYID. The service and asset helpers find this same row through
		// dataObject.getRow("ChangeHistory"), so their diffs join the same history entry.
		Row historyRow = pcUtil.createHistoryRow(chId,userId,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		dataObject.addRow(historyRow);
		for(int cnt =0;cnt<columns.length;cnt++)
		  {
		  	String value = null;
			String type= types[cnt];
			// Boolean columns read a "HID"-suffixed key first, and Multiple columns read String
			// arrays. Only the other types take a plain string from the map here.
			if(!type.equals("Boolean") && !type.equals("Multiple"))
			  {
			  	value = (String)bfKeyVals.get(columns[cnt]);
			  }
			Object prevValue = null;
			if(type.equals("String"))
			  {
				if(value != null)
				  {
					// The description is cleaned by getModifiedDescription and stored in full. A
					// plain-text copy trimmed to 245 characters goes into
					// ChangeDetails.DESCRIPTION. Inline image URLs are then rewritten and stored
					// again, and that final text becomes the value compared for history.
					if(columns[cnt].equals("FULL_DESCRIPTION"))
					  {
					  	prevValue = descRow.get("FULL_DESCRIPTION");
						value = pcUtil.getModifiedDescription(value);
						descRow.set("FULL_DESCRIPTION",value);
						dataObject.updateRow(descRow);
						String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(value, 245);
						changeRow.set("DESCRIPTION",trimmedDesc);
						String[] images = null;
						Object img = bfKeyVals.get("INLINEIMAGES");
						// INLINEIMAGES arrives either as one String or as a String array,
						// depending on how many images the form posted. It is turned into an array
						// before the URL rewrite.
						if(img instanceof String)
						{
							images = new String[1];
							images[0] = (String)img;
						}
						else
						{
							images = (String[])img;
						}
						String fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULL_DESCRIPTION"),
															changeRow.get("CHANGEID"),images,(String)bfKeyVals.get("MOD_IND"),null,realPath);
						descRow.set("FULL_DESCRIPTION",fullDesc);
						dataObject.updateRow(descRow);
						value = fullDesc;
					  }
					else if(columns[cnt].equals("STATUSCOMMENTS"))
					  {
					  	// The comment is only held for later. It is sent to
					  	// updateChangeStatusComments after saving, and only if the status really
					  	// changed. prevValue stays null, and no history row is written for this
					  	// column.
					  	stComment= value; 
					  }	
					else
					  {
					  	prevValue = changeRow.get(columns[cnt]);
					  	changeRow.set(columns[cnt],value);
					  }
				  }
			  }
			else if(type.equals("Boolean"))
			  {
			  	// Only the literal strings "true" and "false" change the row. Any other value, or
			  	// a missing key, leaves the stored flag as it is, though value still takes part in
			  	// the history comparison below.
			  	if(bfKeyVals.containsKey(columns[cnt]+"HID"))
				  {
				  	value = (String)bfKeyVals.get(columns[cnt]+"HID");
				  }
				else
				  {
				  	value = (String)bfKeyVals.get(columns[cnt]);
				  }
			 	 prevValue = changeRow.get(columns[cnt]);
				 if(value != null && value.equals("true"))
				   {
				   	changeRow.set(columns[cnt],Boolean.TRUE);
				   }
				 else if(value != null && value.equals("false"))
				   {
				   	changeRow.set(columns[cnt],Boolean.FALSE);
				   }
			  }
			else if(type.equals("Long"))
			  {
					// A value that is present and not "0" is written. A key that is present with
					// "0" (or, for most columns, an empty string) falls to the clearing branch
					// further down. A key that is absent leaves the column untouched. Example:
					// TECHNICIANID="0" clears the owner and queues the previous owner in
					// removedCMCOCR.
					if(value != null && !value.equals(STRING_ZERO))
				  {
					if(columns[cnt].equals("CHANGETYPEID"))
					  {
					  	prevValue = changeRow.get(columns[cnt]);
					  	Long val = new Long(value);
					  	changeRow.set(columns[cnt],val);
					  }
					else if(columns[cnt].equals("SITEID"))
					  {
					  	prevValue = changeRow.get(columns[cnt]);
						Long val = null;
						if(value != null && !value.equals(STRING_ZERO) && !value.equals(""))
						  {
							val = new Long(value);
						  }
						// The site column is written only when sites are enabled, but
						// isSiteChanged is still worked out. Example: a stored null and submitted
						// "3" mark a change; a stored 3 and submitted "3" do not.
						if(ServiceDeskUtil.getInstance().isSiteEnabled())
						  {
						  	changeRow.set(columns[cnt],val);
						  }
						if(val == null && prevValue == null)
						  {
						  	// site unchanged
						  }
						else if(val != null && val.equals(prevValue))
						  {
						  	// site unchanged
						  }
						else
						  {
						  	isSiteChanged = true;
						  }
						}
					else if(columns[cnt].equals("TECHNICIANID"))
					  {
					  	prevValue = changeRow.get(columns[cnt]);
						Long val = new Long(value);
						changeRow.set(columns[cnt],val);
						// A new or different owner is queued for the "assigned" notice. A replaced
						// owner is also recorded under the ChangeOwner role id for the removal
						// notice and the non-login key cleanup.
						if(prevValue == null || !val.equals((Long)prevValue))
						  {
						  	notifyCMCOCR.put("ChangeOwner","TECHNICIANID");
						  }
						if(prevValue != null && !prevValue.equals(val))
						  {
						  	ArrayList delUser = new ArrayList();
							delUser.add(prevValue);
							delUsers.put(cmAdmin.getRoleID("ChangeOwner"),delUser);
						  	removedCMCOCR.add(prevValue);
						  }
					  }
					else if(columns[cnt].equals("CHANGEMANAGERID"))
					  {
					  	prevValue = changeRow.get(columns[cnt]);
						Long val = new Long(value);
						changeRow.set(columns[cnt],val);
						if(prevValue == null || !val.equals((Long)prevValue))
						  {
						  	notifyCMCOCR.put("ChangeManager","CHANGEMANAGERID");
						  }
						if(prevValue != null && !prevValue.equals(val))
						  {
						  	removedCMCOCR.add(prevValue);
							ArrayList delUser = new ArrayList();
							delUser.add(prevValue);
							delUsers.put(cmAdmin.getRoleID("ChangeManager"),delUser);
						  }
					  }
					  else if(columns[cnt].equals("INITIATORID"))
				{
										prevValue = changeRow.get(columns[cnt]);
					// The requester is resolved from an id, a typed name, or both. With both
					// blank, value becomes null and the row is left unchanged. A blank id falls
					// back to the acting user's id. Under an MSP license the submitted site
					// narrows the lookup. The row changes only when checkForUser returns an id.
					String reqId = (String)bfKeyVals.get("INITIATORID");
					String reqName = (String)bfKeyVals.get("reqName");
					Long usrId = null;
			        boolean userEmpty=false;
                    if((reqId == null && (reqName==null || reqName.equals(""))) || ((reqId != null && reqId.equals("")) && (reqName==null || reqName.equals(""))))
					{
                             userEmpty=true;
                        }
					if(!userEmpty){
						   Long rId = null;
					       if(reqId != null && !reqId.equals("")){
						       rId = new Long(reqId);
					         }
					       if(rId == null){
				             rId = userId;
				              }
					     
					       //For reqName search based
					       ServiceDeskUtil.getInstance(); if(ServiceDeskUtil.isMSPLicense()){
								String siteIdStr = (String)bfKeyVals.get("SITEID");
								Long siteIdL = null;
								if(siteIdStr != null){
									siteIdL = new Long(siteIdStr);
								}
								reqId = woUtil.checkForUser(rId,reqName,siteIdL);
							}
							else{
							reqId = woUtil.checkForUser(rId,reqName);
							}


					       if(reqId != null)
					         {
						       value = reqId.toString();
						       changeRow.set("INITIATORID",new Long(reqId));
						       usrId = new Long(reqId);
					         }
					}
					else{
                        value=null;
					   }
					// Notifies when there was no requester before or the resolved id differs. Any
					// previous requester that differs from the resolved id, including when none
					// was resolved, is recorded for the removal notice and key cleanup.
					if(prevValue == null || (usrId != null && !usrId.equals(prevValue)))
					  {
					    notifyCMCOCR.put("ChangeRequester","INITIATORID");
					  }
					if(prevValue != null && !prevValue.equals(usrId))
					{ 
		 		      removedCMCOCR.add(prevValue);
					  ArrayList delUser = new ArrayList();
					  delUser.add(prevValue);
					  delUsers.put(cmAdmin.getRoleID("ChangeRequester"),delUser);
					}
					}

					else if(columns[cnt].equals("WFSTATUSID"))
					  {
					  	// itsClosing is true when the new status is the Completed or Canceled
					  	// status, and isPrevClosing when the stored one was. These two flags
					  	// decide how COMPLETEDTIME is stamped later in the same loop.
					  	prevStatusID = (Long)changeRow.get(columns[cnt]);
						newStatus = new Long(value);
						prevValue = changeRow.get(columns[cnt]);
						changeRow.set(columns[cnt],new Long(value));
						Long compId = ChangeAdminUtil.getInstance().completedID;
						Long cancId = ChangeAdminUtil.getInstance().canceledID ;
						itsClosing = (newStatus.equals(compId) || newStatus.equals(cancId));
						isPrevClosing = (prevStatusID != null && (prevStatusID.equals(compId) || prevStatusID.equals(cancId)));   	
					  }
					 else if(columns[cnt].equals("WFSTAGEID"))
					  {
					  	curStageID = new Long(value);
						prevValue = changeRow.get(columns[cnt]);
					  	changeRow.set(columns[cnt],curStageID);
					  }
					else if(columns[cnt].equals("GROUPID"))
					  {
					  	groupID = new Long(value);
						prevValue = changeRow.get(columns[cnt]);
					  	changeRow.set(columns[cnt],groupID);
					  }
					 else if(columns[cnt].equals("TEMPLATEID"))
					   {
						// The emergency flag follows the submitted template, not the stored one,
						// and is set before the template id changes. It is not one of the listed
						// columns, so it gets no history diff of its own.
						if (bfKeyVals.get("TEMPLATEID") != null && chgTpltUtil.isEmergencyTemplate((String)bfKeyVals.get("TEMPLATEID")))
						  {
						  	changeRow.set("ISEMERGENCY",Boolean.TRUE);
						  }
						else
						  {
						    changeRow.set("ISEMERGENCY",Boolean.FALSE);
						  }
					  	prevValue = changeRow.get(columns[cnt]);
						changeRow.set(columns[cnt],new Long(value));
					   }
					else
					  {
					  	prevValue = changeRow.get(columns[cnt]);
					  	changeRow.set(columns[cnt],new Long(value));
					  }
				   }
				   else if (bfKeyVals.containsKey(columns[cnt])) // case of setting null
				   {
					prevValue=changeRow.get(columns[cnt]); 
					if(prevValue != null && (columns[cnt].equals("CHANGEMANAGERID") || columns[cnt].equals("TECHNICIANID") || columns[cnt].equals("INITIATORID")))
					  {
					  	removedCMCOCR.add(prevValue);
					  }
					if(columns[cnt].equals("SITEID") && prevValue != null)
					  {
					  	isSiteChanged = true;
					  }
					// A cleared site is written as null only when sites are enabled; every other
					// column is always cleared.
					if(!columns[cnt].equals("SITEID") || ServiceDeskUtil.getInstance().isSiteEnabled())
					  {
					  	changeRow.set(columns[cnt],null);
					  }
					value=null;
				   }
				if(columns[cnt].equals("CHANGETYPEID"))
					{
					// Runs for CHANGETYPEID whatever branch was taken. Moving from a pre-approved
					// change type to one that is not pre-approved, or to none, makes
					// updateApprovalDetails reset the approvals after the loop.
					isPreApprovalReset=isPreApprovalReset(prevValue==null?null:prevValue.toString(),value);
					}		
			  }
			else if(type.equals("Time"))
			  {
			  	prevValue = changeRow.get(columns[cnt]);
			  	if(columns[cnt].equals("COMPLETEDTIME"))
			  	{
                            // Three cases. If the change is closing, the submitted time is used,
                            // but a blank value or one equal to the stored time becomes now. If
                            // the change is reopening, a blank value or one equal to the stored
                            // time becomes 0L. Otherwise a parsed time is written only when it
                            // differs. In the first two cases the chosen time is also written back
                            // into bfKeyVals for later readers.
                            if (itsClosing)
			  		{
					Long crTime;
					if(value != null && !value.equals(""))
			  			{
		  					crTime = DateTime.dateInLong(value);
							if(prevValue.equals(crTime))
							{
								crTime=System.currentTimeMillis();
							}
  						}
					else
					{
						crTime=System.currentTimeMillis();
					}
					changeRow.set(columns[cnt],crTime);
                               value=crTime.toString();
                               bfKeyVals.put(columns[cnt], value);
                                logger.log(Level.FINE,"updateBasicChangeDetails(): Completed Time updated with the value: "+value+ " inside Case1 block");				  	
					}
				else if(isPrevClosing)
				{	
					Long crTime;
					if(value != null && !value.equals(""))
			  			{
		  					crTime = DateTime.dateInLong(value);
							if(prevValue.equals(crTime))
							{
								crTime= 0L;
							}
  						}
					else
					{
						crTime=0L;	
					}
					changeRow.set(columns[cnt],crTime);
                               value=crTime.toString();
                               bfKeyVals.put(columns[cnt], value);
                               logger.log(Level.FINE,"updateBasicChangeDetails(): Completed Time updated with the value: "+value+ " inside Case2 block");
					
				}
				else if(value != null && !value.equals(""))
			  		{
						Long crTime = DateTime.dateInLong(value);
                               if(!prevValue.equals(crTime))
                               {
					changeRow.set(columns[cnt],crTime);
 					   value=crTime.toString();
					   }             
                               logger.log(Level.INFO,"updateBasicChangeDetails(): Completed Time updated with the value: "+value+ " inside Case3 block");
		   			}
					else if(value != null && value.equals(""))
				  		{
					   // Outside a status move, an empty completion time leaves the column as it
					   // is; "0" is used only for the history comparison.
					   value = STRING_ZERO;
				  		}
				}
				else if(value != null && !value.equals("") && !value.equals("-1"))
			  		{
			   			// Other time columns treat null, "" and "-1" as no value. The column then
			   			// keeps its stored time, and value stays the stored one for the history comparison.
			   			long crTime = DateTime.dateInLong(value);
			   			changeRow.set(columns[cnt],new Long(crTime));
			   			value = new Long(crTime).toString();
		  			}
		  		else
			  		{
			   			value = prevValue == null ? null : prevValue.toString();
		  			}
			  }
			else if(type.equals("Multiple"))
			  {
			  	// Services and CIs use their own helpers. These write their own SERVICEID and CIID
			  	// history rows and fill the before and after id lists used later for CMDB counts.
			  	// value and prevValue stay null for these types, so the generic change checks
			  	// below never fire for them. Only a service change marks the SLA fields as
			  	// changed.
			  	if(columns[cnt].equals("SERVICEID"))
				  {
				  	boolean hasServicesChanged = updateServiceDetails(dataObject, (String[])bfKeyVals.get(columns[cnt]), (Long)changeRow.get("CHANGEID"), currentSerList, newSerList);	
                                      hasSLAFieldsChanged = hasSLAFieldsChanged || hasServicesChanged;
                                      
				  }
				  else if(columns[cnt].equals("ASSETID"))
				  {
				  	updateAssetDetails(dataObject, (String[])bfKeyVals.get(columns[cnt]), (Long)changeRow.get("CHANGEID"), currentAssetList, newAssetList);
				  }
			  }
			logger.log(Level.FINE,"updateBasicChangeDetails(): "+" Column to be updated: "+columns[cnt]+" PrevValue:"+prevValue+ "CurrentValue "+value);
			// A column counts as changed when exactly one side is null, or when both are set and
			// their strings differ. Example: a stored 5L and a submitted "5" are equal. Impact,
			// risk, category and change type changes request an SLA recalculation; scheduled start
			// and end have their own flags for applySLAForChange.
			if((prevValue == null && value != null) || (prevValue != null && value == null) || (prevValue != null && value != null && !prevValue.toString().equals(value.toString())))
				{   
					if(columns[cnt].equals("ISEMERGENCY") || columns[cnt].equals("IMPACTID") || columns[cnt].equals("RISKID") || columns[cnt].equals("CATEGORYID") || columns[cnt].equals("CHANGETYPEID") || columns[cnt].equals("SERVICEID"))
	                         {
	                         hasSLAFieldsChanged = true;
	                         
		                }
                		else if(columns[cnt].equals("SCHEDULEDSTARTTIME"))
		                {
                 		  hasSSTChanged = true;
		                }
               			 else if(columns[cnt].equals("SCHEDULEDENDTIME"))
		                {
                 		  hasSETChanged = true;
		                }
 			   }
			// A diff row is written only for keys actually submitted, plain or with the HID
			// suffix. Multiple columns are excluded because their helpers record their own rows,
			// and status comments because they have no stored value.
			if(!type.equals("Multiple") && !(columns[cnt].equals("STATUSCOMMENTS")) && (bfKeyVals.containsKey(columns[cnt]) || bfKeyVals.containsKey(columns[cnt]+"HID")))
			  {
			  	if(prevValue == null && value != null)
			  	{
						dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,columns[cnt],"",value.toString(),"Change"));
			        }
			 	else if(prevValue != null && value == null)
			  	{
			  			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,columns[cnt],prevValue.toString(),"","Change"));
			  	}
			  	else if(prevValue != null && value != null && !prevValue.toString().equals(value.toString()))
			    	{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,columns[cnt],prevValue.toString(),value.toString(),"Change"));
					
					// isStUpdated is set only when the status string really changed. It gates the
					// status-comment save and the workflow processing after persisting.
					if(columns[cnt].equals("WFSTATUSID"))
					  {
					  	isStUpdated = true;
					  }
				}
			}
			if(columns[cnt].equals("TEMPLATEID"))
			{
			  // A template counts as changed only when one was set before and now differs or was
			  // cleared. Setting a template for the first time does not count.
			  if((prevValue != null && (value == null || !prevValue.toString().equals(value.toString()))))
			    {
					hasTemplateChanged = true;
				}
			}
		  }
		logger.log(Level.INFO,"updateBasichChangeDetails():  ChangeID:: "+changeId+"isPreApprovalReset :"+isPreApprovalReset+" stUpdated:"+isStUpdated);
		// Approvals are updated only after every column is in the row, so they see the final
		// change type and the pre-approval reset decision.
		cmUtil.updateApprovalDetails(dataObject,changeRow,isPreApprovalReset);
	
		// toBeDeleted holds attachment ids. Each is removed with its own history entry, and the
		// file names, taken from the stored paths, are joined with "," for the notification text.
		// Example: "a.txt,b.png" becomes " Deleted:[a.txt,b.png]" with the localized label.
		String[] toBeDeleted = (String[])bfKeyVals.get("toBeDeleted");
		if(toBeDeleted != null)
		  {
		  	String attNames = "";
			for(int cn=0;cn<toBeDeleted.length;cn++)
			  {
			  	logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" to be deleted attmnts: "+toBeDeleted[cn]);
				String attId = toBeDeleted[cn];
				String path = AttachmentUtil.getInstance().getAttachmentPath(new Long(attId));
				String attName = new File(path).getName();
				if(cn > 0)
				  {
				  	attNames = attNames+","+attName;
				  }
		  		else
				  {
				  	attNames = attName;
				  }
				AttachmentUtil.getInstance().deleteAttachmentWithHistory(new Long(attId), attName, chId, "Change", "Change_Details", userId);
			  }
			  modifiedAttachments = " "+bnd.getString("sdp.itil.propview.deleted")+":["+attNames+"]";
		  }
		if(bfKeyVals.get("attach") != null)
		  {
		  	String[] attachments = (String[])bfKeyVals.get("attach");
			String[] attachSize = (String[])bfKeyVals.get("attSize");
			String[] descriptions = (String[])bfKeyVals.get("att_desc");
			String atts = "";
			String sizes = "";
			String desc = "";
			// attach, attSize and att_desc are parallel arrays of the same length. Names and sizes
			// are joined with ", ". Each description ends with "$##", and "&nbsp;" stands in for
			// an empty one. Example: names {"a.txt","b.png"} with descriptions {"","logo"} give
			// "a.txt, b.png" and "&nbsp;$##logo$##".
			for(int i=0;i<attachments.length;i++)
			  {
			  	if(i > 0)
				  {
				  	atts = atts+", ";
					sizes = sizes+", ";
				  }
				atts = atts+attachments[i];
				sizes = sizes+attachSize[i];
				if(descriptions[i].equals(""))
				  {
				  	desc = desc+"&nbsp;"+"$##";
				  }
				else
				  {
				  	desc = desc+descriptions[i]+"$##";
				  }
				logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" updated attmnts: "+attachments[i]);
			  }
			  AttachmentUtil.getInstance().addAttachmentsWithHistory(atts, sizes, "Change", userId, chId, System.currentTimeMillis(), desc,"ADD","Change_Details");
			  // The added-attachments summary is appended after any deleted summary, so an edit
			  // that does both shows both parts in one string.
			  modifiedAttachments = modifiedAttachments+" "+bnd.getString("sdp.itil.propview.added")+":["+atts+"]";
		  }
		// UDFs are written into the same DataObject under the same history id, so they are saved
		// together with the main row.
		updateUDFDetails(dataObject, changeId, bfKeyVals, hisId);
		logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+" For setapproval null: updated stage"+curStageID+" - updated status "+newStatus);
		dataObject.updateRow(changeRow);
		// The whole DataObject (change row, description, links, history, UDFs) is persisted in one
		// update call. The persisted object replaces the local reference, and later steps and the
		// return value use it.
		dataObject = ResourcesUtil.getInstance().update(dataObject);
		// SLA is applied after saving, using the change flags collected in the loop and the SLA id
		// from before the edit.
		cmUtil.applySLAForChange(dataObject,hasSLAFieldsChanged,hasSSTChanged,hasSETChanged,isSiteChanged,currentSLA);
		// The per-thread change cache is cleared and the change is loaded again. The returned
		// DataObject is discarded; the call is made only for its effect after the reset.
		cmUtil.resetChangeDetailsInThreadLocal();
		cmQUtil.getChangeDOWithSiteRule(changeId);
		logger.log(Level.FINE,"updateBasicChangeDetails() updated DO"+dataObject); 
		// A site change updates group and technician through TaskScopeUtils using the newly stored
		// site, which may be null when the site was cleared.
		if(isSiteChanged)
		  {
		  	TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange((Long)changeRow.get("SITEID"),chId,"change");
		  }
		if(HdServiceDeskUtil.getInstance().isCMDBEnabled())
		  {
			// The difference maps split ids into added, removed and unchanged lists. When the
			// status did not change, the stored status is used for both sides of updateCMDB. The
			// template-change argument is true only when the template changed and the emergency
			// flag flipped; a null flag counts as false, so null to TRUE is a flip.
			HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList,newSerList);
			logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+" cmdb service diff map"+serviceDiffMap);
			HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList,newAssetList);
			logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+" cmdb asset diff map"+assetDiffMap);
			if(newStatus == null)
			  {
			  	newStatus = prevStatusID;
			  }
			Boolean isEmergency = (Boolean)dataObject.getRow("ChangeDetails").get("ISEMERGENCY"); 
			updateCMDB(prevStatusID,newStatus,serviceDiffMap,assetDiffMap,isEmergency,hasTemplateChanged && (Boolean.TRUE.equals(isEmergency) != Boolean.TRUE.equals(wasEmergency)));
		  }
		logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+" updating status comments: is status updated:"+isStUpdated);
		if(isStUpdated)
		  {
			Row chgR = dataObject.getRow("ChangeDetails");
			Long stageID = (Long)chgR.get("WFSTAGEID");
			Long statusID = (Long)chgR.get("WFSTATUSID");
			Long wfID = (Long)chgR.get("WFID");
			if(chId != null & stageID != null && statusID != null && userId != null )
			  {
			  	String chIdS = chId.toString();
				String stageIDS = stageID.toString();
				String statusIDS = statusID.toString();
				String userIdS = userId.toString();
				logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+chIdS+" updating status comments: stageid:"+stageIDS+"statusid:"+statusIDS+"userIds:"+userIdS+"comment:"+stComment);
			  	cmUtil.updateChangeStatusComments(chIdS,stageIDS,statusIDS,userIdS,stComment);
			  }
			logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+" calling notifyandprocesswf() - prevStatusID:"+prevStatusID+" statusID:"+statusID);
			// The workflow runs when the status moved between two real ids, or when there was no
			// status before and the new one is set and not -1.
			if((prevStatusID == null && (statusID != null && statusID.longValue() != -1)) || (prevStatusID != null && !prevStatusID.equals(statusID)))
			  {
				cmUtil.notifyAndProcessWorkflow(chId,stageID,statusID,wfID,userId,stComment);
			  }
		  }
		// Role notifications run after saving: new holders are told, replaced users get removal
		// notices, and removed users lose their non-login keys.
		cmUtil.notifyCMCOCR(dataObject,notifyCMCOCR);
		cmUtil.notifyRemovedUsers(delUsers,chId);
		cmUtil.deleteNonLoginKeys(chId,removedCMCOCR);
		if(isTriggerEnabled){
			ActionExecutionUtil.getInstance().invokeAutoActionExecutor(dataObject,oldChangeDO,chId,"Edit","change",oldChangeJSON);
		}
        // Stage ids are compared as numbers, so the edit notification goes out only for stages
        // whose id is at or above the Approval stage id. Any failure in building or sending it is
        // logged and absorbed, so the saved edit is still returned.
        Long approvalStageId = cmAdmin.getStageId("Approval");
        Long currentStageId = (Long)changeRow.get("WFSTAGEID");
        try{
            if(currentStageId>=approvalStageId && nUtil.isNotificationEnabled("Change_Edit"))
            {
                findEditedFieldsAndNotify(dataObject,modifiedAttachments,userId,changeId,bnd);
            }
        }catch(Exception e) {
             logger.log(Level.SEVERE,"Error while sending change_edit notification");
             e.printStackTrace();
        }
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST,"Time Taken : updateChangeDetails : {0} ms",(end-start));
		return dataObject;
	}

    /**
     * Builds an HTML list of "<b>label:</b>value" lines from the ChangeHistoryDiff rows in the
     * DataObject, using the field list re-read from the saved change for display names. It then
     * sends the Change_Edit template to every manager, owner, requester and other role holder,
     * with the list passed as $EditedFields. Nothing is sent when the list is empty.
     */
    void findEditedFieldsAndNotify( DataObject dataObject,String modifiedAttachments,Long userId,String changeId,ResourceBundle bnd) throws Exception{
        ArrayList<FieldDetail> fields = (ArrayList)(getBasicChangeDetails(changeId,userId)).get("TEMPLATE_FIELDS");
        boolean isAssetAdded = false;
        boolean isServiceAdded = false;
        Iterator changeValues = dataObject.getRows("ChangeHistoryDiff");
        String columnNameValuePair;
        String ColumnKey;
        String columnDBName;
        String editedFields = "",columnValue;
        HashMap udfNames = pcUtil.getUDFFieldNames("Change");
        ArrayList<Long> usersToNotify = new ArrayList();
        if(!modifiedAttachments.equals("")){
            try{
                editedFields = "<br><b>"+bnd.getString("sdp.common.attachments") + ":</b>"+modifiedAttachments;  
            }catch(Exception e){
                e.printStackTrace();
                logger.log(Level.SEVERE,"Error while getting translation for the key:sdp.common.attachments");
                editedFields = "<br><b>"+"sdp.common.attachments" + ":</b>"+modifiedAttachments;  
            }
        } 
        while(changeValues.hasNext()){
            
            Row changedValue = (Row)changeValues.next();
            columnDBName = changedValue.get("COLUMNNAME").toString();
            // Services and CIs produce one diff row per item, so only the first row of each type
            // is shown. CIID is renamed ASSETID to match the template field, which then supplies
            // the complete current list.
            if(columnDBName.equals("SERVICEID")){
                if (isServiceAdded){
                    continue;
                }
                else {
                    isServiceAdded = true;
                }
            }
            else if(columnDBName.equals("CIID")){
                if(isAssetAdded){
                    continue;
                }
                else{
                    columnDBName = "ASSETID";
                    isAssetAdded = true;
                }
            }
           
            logger.log(Level.INFO,columnDBName+" is edited.");
            columnNameValuePair = "";
            // Starts with the localized "not assigned" text, so a field whose FieldDetail has no
            // value or display value shows that text.
            columnValue = bnd.getString("sdp.request.common.notassigned");
     find: {
         // Title, description, UDF, retrospective and any column containing "TIME" take the diff's
         // CURRENT_VALUE directly. The four known time columns are formatted in the acting user's
         // time zone, with the zone's display name in brackets.
         if(columnDBName.equals("TITLE") || columnDBName.equals("FULL_DESCRIPTION") || columnDBName.indexOf("UDF") != -1 || columnDBName.indexOf("TIME")!=-1 || columnDBName.equals("ISRETROSPECTIVE")){

                if(columnDBName.equals("COMPLETEDTIME")||columnDBName.equals("CREATEDTIME") || columnDBName.equals("SCHEDULEDSTARTTIME") || columnDBName.equals("SCHEDULEDENDTIME")){
                    columnValue = cmUtil.getTimeAsString(userId,new Long(changedValue.get("CURRENT_VALUE").toString())) + "[" + TimeZone.getTimeZone(rUtil.getUserTimeZone(userId)).getDisplayName() +"]";
                }
                else{
                 columnValue = changedValue.get("CURRENT_VALUE").toString();
             }
                   break find;  
         }
         else{
             // For other columns the matching template field supplies its display value. For
             // services and assets the map's names are shown in list form, for example "[name1,
             // name2]".
             for(Iterator fieldItr = fields.iterator(); fieldItr.hasNext();){
                    FieldDetail field = (FieldDetail)fieldItr.next();
                    if(field.getName().equals(columnDBName)){
                        if(field.getValue()!=null ){
                            if(!(columnDBName.equals("SERVICEID")) && !(columnDBName.equals("ASSETID"))){
                                if(field.getDisplayValue()!= null && !field.getDisplayValue().equals("")){
                                 columnValue = field.getDisplayValue();
                             }
                            }
                            else{
                                HashMap fieldValues = (HashMap)field.getValue();
                                columnValue = fieldValues.values().toString();
                                isServiceAdded = true;
                             }
                        break find;

                        }
                    }
                }
         }
      }
            // UDF labels come from the alias map of Change UDF names. Other columns use the
            // template's i18n key. A blank key leaves the pair empty, so that column is left out
            // of the list. A key missing from the bundle falls back to the raw key text.
            if (columnDBName.indexOf("UDF") != -1){
            columnNameValuePair = "<b>"+udfNames.get(columnDBName).toString() + ":</b>"+columnValue;
            }
            else
            { 
            ColumnKey = chgTpltUtil.getI18edColumnKey(columnDBName);
                if (!"".equals(ColumnKey)){
                    try{
                        columnNameValuePair = "<b>"+bnd.getString(ColumnKey) + ":</b>"+columnValue;
                    }catch(Exception e){
                        e.printStackTrace();
                        logger.log(Level.SEVERE,"Error while getting translation for the key:"+ColumnKey);
                        columnNameValuePair = "<b>"+ColumnKey + ":</b>"+columnValue;
                    }
                }
             }
            if (!"".equals(columnNameValuePair) && columnNameValuePair != null){     
                editedFields = editedFields+"<br>"+columnNameValuePair;
            } 
        }
        if(!"".equals(editedFields)){
            // Index 0 of each manager, owner or requester entry is the user id. Null entries,
            // meaning the role is not set, are skipped, and ids already collected are not added
            // twice.
            ArrayList<ArrayList> CmCoCr= getCmCoCrValues(Long.parseLong(changeId));
        
            HashMap<Long,ArrayList>otherRoles = getChangeRoles(Long.parseLong(changeId));
            for(ArrayList user:CmCoCr ){
                if(user != null && user.get(0) != null){
                    Long currUserId = (Long) user.get(0);
                    if(!usersToNotify.contains(currUserId)){
                        usersToNotify.add(currUserId);
                    }
                }
            }
            // Holders of all other change roles are added the same way, so each user appears once
            // in the recipient list whatever number of roles they hold.
            for(ArrayList<ArrayList> currRole:otherRoles.values()){
                if(currRole != null){
                    for(ArrayList user:currRole ){
                        if(user != null && user.get(0) != null){
                            Long currUserId = (Long) user.get(0);
                            if(!usersToNotify.contains(currUserId)){
                                usersToNotify.add(currUserId);
                            }
                        }
                    }
                }
            }
            if(usersToNotify == null || usersToNotify.size() == 0 ){
            }
            else{
            logger.log(Level.FINE,"addChange(): Notify CreateTech users "+Arrays.asList(usersToNotify));
            HashMap editFieldsMap = new HashMap();
            editFieldsMap.put("$EditedFields", editedFields);
            cmUtil.notifyUsingTemplate(usersToNotify,Long.parseLong(changeId),"Change_Edit",dataObject,editFieldsMap);
            }
        }
    }
    /**
     * Returns true only when the previous change type was pre-approved and the new one is not. A
     * cleared new type counts as not pre-approved, and a missing previous type always gives false.
     * Example: previous type pre-approved and new type "12" not pre-approved gives true.
     */
    public boolean isPreApprovalReset(String prevId,String ctId)throws Exception{
	logger.log(Level.FINE,"isPreApprovalReset() : previous change type ID : "+prevId+", current change type ID" + ctId);
	if (prevId==null){
	    logger.log(Level.FINE,"isPreApprovalReset() return false since prev type Id is "+prevId);
	    return false;
	}
	
	boolean previousPreApprovalStatus=false;
	boolean currentPreApprovalStatus= ctId==null?false:ChangeManagementUtil.isChangePreApproved(Long.parseLong(ctId));
	previousPreApprovalStatus=ChangeManagementUtil.isChangePreApproved(Long.parseLong(prevId));
	logger.log(Level.INFO,"isPreApprovalReset(): Is current change type pre-approved :"+currentPreApprovalStatus+ "Is previous change type pre approved :"+previousPreApprovalStatus);	
	if (!currentPreApprovalStatus && previousPreApprovalStatus ){
	    logger.log(Level.INFO,"isPreApprovalReset() : return true");
	    return true;
	}
	logger.log(Level.INFO,"isPreApprovalReset() : return false");
	return false;
    }
	
	/**
	 * Writes every UDF alias defined for Change_Fields from bfKeyVals and records a diff row for
	 * each value that changed. If the change has no Change_Fields row, one is created with
	 * CHANGEID set to the string id and added rather than updated. Nothing happens when no aliases
	 * are defined.
	 */
	private void updateUDFDetails(DataObject dataObject, String changeId, HashMap bfKeyVals, Object hisId) throws Exception
	  {
	  	DataObject obj = serviceDeskUtil.getUDFDO("Change_Fields");
		logger.log(Level.FINE,"updateUDFDetails() UDF DO:"+obj);
		if(obj.containsTable("ColumnAliases"))
		  {
		  	Row udfRow = null;
			boolean isPresent = false;
			if(dataObject.containsTable("Change_Fields"))
			  {
			  	udfRow = dataObject.getRow("Change_Fields");
				isPresent = true;
			}
			else
			  {
			 	udfRow = new Row("Change_Fields");
				udfRow.set("CHANGEID",changeId);
			  }
			for(Iterator udffields = obj.getRows("ColumnAliases"); udffields.hasNext();)
			  {
			  	Row field = (Row)udffields.next();
				String fieldName = (String)field.get("COLUMNNAME");
				Object fieldValue = bfKeyVals.get(fieldName);
				Object prevValue = udfRow.get(fieldName);
				String fieldType = (String)field.get("FIELD_TYPE");
				logger.log(Level.FINE,"updateUDFDetails() fieldName"+fieldName+"fieldValue"+fieldValue+"prevValue:"+prevValue+"fieldtype"+fieldType);
				// Date UDFs are parsed into epoch milliseconds. For a blank date the row is not
				// written, but fieldValue becomes null so the comparison below sees it as empty.
				if(fieldName.indexOf("UDF_DATE")>=0)
				  {
				  	if(fieldValue != null && !fieldValue.equals(""))
					{
						long crTime = DateTime.dateInLong((String)fieldValue);
						fieldValue =  new Long(crTime);
						udfRow.set(fieldName,fieldValue);
					}
					else
					  {
					  	fieldValue = null;
					  }
				  }
				else if("Pick List".equals(fieldType))
				  {
				  	if(!STRING_ZERO.equals(fieldValue))
					{
						udfRow.set(fieldName,fieldValue);
					}
				  	else
					  {
					  	udfRow.set(fieldName,null);
						fieldValue = null;
					  }
				  }
				else if((fieldName.indexOf("UDF_LONG")==-1) && (fieldName.indexOf("UDF_CHAR")==-1))
				  {
					udfRow.set(fieldName,fieldValue);
				  }
				else if(fieldValue != null && !fieldValue.equals(""))
				  {
					udfRow.set(fieldName,fieldValue);
				  }
				 else
				  {
				  	udfRow.set(fieldName,null);
					fieldValue = null;
				  }
				logger.log(Level.FINE,"updateBasicChangeDetails():UpdateUDFDetails(): "+" Column to be updated: "+fieldName+" PrevValue:"+prevValue+"CurrentValue "+fieldValue);
				if(prevValue == null && fieldValue != null)
					{     	 
						 dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,fieldName,"",fieldValue.toString(),"Change"));
					}
				else if(prevValue != null && fieldValue == null)
				  {
				  	dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,fieldName,prevValue.toString(),"","Change"));
				  }
				else if((prevValue != null && fieldValue != null) && !prevValue.toString().equals(fieldValue.toString()))
				  {
				  	dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,fieldName,prevValue.toString(),fieldValue.toString(),"Change"));
				  }
		  	  }
			if(isPresent)
			  {
			  	dataObject.updateRow(udfRow);
			  }
			else
			  {
			  	dataObject.addRow(udfRow);
			  }
		  }
	  }
	
	/**
	 * Makes the change's ChangeToService rows match the submitted ids. It fills currentSerList
	 * with the ids before the edit and newSerList with the non-blank submitted ids, and returns
	 * whether any row was added or removed. Example: stored {1,2} and submitted {"2","3"} add 3,
	 * remove 1 and return true. A null array removes every stored service.
	 */
	public boolean updateServiceDetails(DataObject dataObject,String[] values,Long changeId, List<Long> currentSerList, List<Long> newSerList) throws Exception
	{
		boolean hasServicesChanged = false;
		// Reuses the history row that updateBasicChangeDetails already added, so both write to one
		// history entry. When called on its own it creates and adds a new one.
		Row historyRow = dataObject.getRow("ChangeHistory");
		if( historyRow == null) {
			historyRow = pcUtil.createHistoryRow(changeId,HdServiceDeskUtil.getInstance().getUserId(),"UPDATE","Change");
			dataObject.addRow(historyRow);
    	}
		Object hisId = historyRow.get("HISTORYID");
		Iterator serIter = dataObject.getRows("ChangeToService");
		HashMap list = new HashMap();
		while(serIter.hasNext())
		  {
		  	Row serRow = (Row)serIter.next();
			list.put(serRow.get("SERVICEID").toString(),serRow);
			currentSerList.add((Long)serRow.get("SERVICEID"));
		  }
		logger.log(Level.FINE,"updateservicedetails() Updating services list : currentlist:"+currentSerList+"-newserlist:"+newSerList);
		if(values != null)
		  {
		  	String[] servicesList = values;
			for(int si=0; si<servicesList.length;si++)
			  {
			  	if(servicesList[si] != null && !servicesList[si].equals(""))
				  {
				   	newSerList.add(new Long(servicesList[si]));
				  }
             	// Submitted ids already linked are taken out of the map, so whatever is left in it
             	// at the end is a link the user dropped. Blank entries are skipped and never
             	// create a row.
             	if(servicesList[si] == null || servicesList[si].equals("") || list.containsKey(servicesList[si]))
				  {
			  		list.remove(servicesList[si]);
		        }
		  		else
				  {
				  	Row serRow =  new Row("ChangeToService");
					serRow.set("CHANGEID",changeId);
					serRow.set("SERVICEID",new Long(values[si]));
					dataObject.addRow(serRow);
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"SERVICEID","",values[si],"Change"));
					hasServicesChanged = true;
				  }
			  }
		  }
		logger.log(Level.FINE, "updateservicedetails() toremoved"+list);
		// Each remaining entry is a link no longer submitted; its row is deleted and a diff from
		// that id to empty is recorded.
		Iterator toBeRemoved = list.keySet().iterator();
		while(toBeRemoved.hasNext())
		  {
	  		String key = toBeRemoved.next().toString();
		  	dataObject.deleteRow((Row)list.get(key));
			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"SERVICEID",key,"","Change"));
			hasServicesChanged = true;
		  }
		return hasServicesChanged;	
	}
	
	/**
	 * Same add-and-remove sync for ChangeToCI rows, with "NONE" as the empty side of each diff. A
	 * requester's call returns at once, so both lists stay empty and the CMDB difference map shows
	 * nothing. A new CI is linked only if its CI type is an asset type.
	 */
	public void updateAssetDetails(DataObject dataObject ,String[] values,Long changeId, List<Long> currentAssetList, List<Long> newAssetList) throws Exception
	{
		if( ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("requester")) {
			return;
		}
		
		Row historyRow = dataObject.getRow("ChangeHistory");
		if( historyRow == null) {
			historyRow = pcUtil.createHistoryRow(changeId,HdServiceDeskUtil.getInstance().getUserId(),"UPDATE","Change");
			dataObject.addRow(historyRow);
		}
		Object hisId = historyRow.get("HISTORYID");
		Iterator assetIter = dataObject.getRows("ChangeToCI");
		HashMap list = new HashMap();
		while(assetIter.hasNext())
		  {
		  	Row assetRow = (Row)assetIter.next();
			list.put(assetRow.get("CIID").toString(),assetRow);
			currentAssetList.add((Long)assetRow.get("CIID"));
		  }
		logger.log(Level.FINE,"updateAssetDetails() currentAssetList:"+currentAssetList+"-newassetlist:"+newAssetList);
		if(values != null)
		  {
		  	String[] assetVals = values;
			for(int si=0; si<assetVals.length;si++)
			  {
			  	if(assetVals[si] != null && !assetVals[si].equals(""))
				{
				    newAssetList.add(new Long(assetVals[si]));
					if(list.containsKey(assetVals[si]))
					{
					  	list.remove(assetVals[si]);
					}
					else
					{
					    Long ciid=new Long(assetVals[si]);
					        // A CI whose type is not an asset type is not linked and gets no
					        // history; it is only logged at SEVERE level with the acting user's
					        // id. Its id is already in newAssetList, though.
					        if(!(cmdbUtil.isAsset(cmdbUtil.getCITypeId(ciid)))){
	                            logger.log(Level.SEVERE,"Vulnerablity spotted. Attempt to add non-asset component as asset by user id : "+HdServiceDeskUtil.getInstance().getUserId());
		                    }
		                    else{
						        Row assetRow =  new Row("ChangeToCI");
						        assetRow.set("CHANGEID",changeId);
						        assetRow.set("CIID",new Long(assetVals[si]));
				         		dataObject.addRow(assetRow);
						        dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"CIID","NONE",assetVals[si],"Change"));
					        }
					}
                }
		  	}
		  }
		logger.log(Level.FINE,"updateAssetDetails() tobe removed:"+list);
		Iterator toBeRemoved = list.keySet().iterator();
		while(toBeRemoved.hasNext())
		  {
		  	String key = (String)toBeRemoved.next();
			dataObject.deleteRow((Row)list.get(key));
			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId,"CIID",key,"NONE","Change"));
		  }
		// After the sync, a ChangeToCI row is added for each CI returned by getSiteAssetsForTech
		// with "NOT_IN". These rows get no history diff and are not in either list.
		Vector otherSiteAssets = cmQUtil.getSiteAssetsForTech(new Long(changeId.longValue()),"NOT_IN");
		logger.log(Level.FINE,"updateAssetDetails() othersiteassets:"+otherSiteAssets);
		if(otherSiteAssets != null && otherSiteAssets.size() > 0)
		  {
		  	for(int i=0;i<otherSiteAssets.size();i++)
			  {
			  	Row assetRow =  new Row("ChangeToCI");
				assetRow.set("CHANGEID",changeId);
				assetRow.set("CIID",otherSiteAssets.get(i));
				dataObject.addRow(assetRow);
			  }
		  }
	}
	
	/**
	 * Narrows the status drop-down to the ids that the stage-status model lists for the stage,
	 * keeping the order of that model. Example: allowed ids 1,2,3 and a model array [3,1] give the
	 * list 3,1. Ids in the model with no matching allowed value are dropped.
	 */
	private void setStatusListForGivenStage(Long sgId,Long stId,FieldDetail fd) throws Exception
	{
	  	ArrayList allVals = fd.getAllowedValues();
		ArrayList valsPerStage = new ArrayList();
		JSONObject stageVsStatus = cmAdmin.getStageStatusModel(false,sgId,stId);
		JSONArray ids = (JSONArray)stageVsStatus.get(sgId.toString());
		for(int i=0;i<ids.length();i++)
		  {
		  	for(int j=0;j<allVals.size();j++)
			  {
			  	CommonListForm aVal = (CommonListForm)allVals.get(j);
				if(aVal.getId().equals(ids.get(i).toString()))
				  {
				  	valsPerStage.add(aVal);
				  }
			  }
	    	}
	 	logger.log(Level.FINE,"setStatusListForGivenStage(): statuslist-"+valsPerStage+" for stage "+sgId);
	 	fd.setAllowedValues(valsPerStage);
	}

	/**
	 * Plain creation path: the "ADD" operation fires the Add action trigger and does the
	 * attachment and association work.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception
	{
		return addChange(bfKeyVals, realPath, "ADD");
	}
	
    /**
     * Creates the change through CMQueryUtil. Any operation other than "COPY" then adds
     * attachments, default template roles and one association. Every operation updates CMDB
     * counts, sends the creation notices (mail and SMS), notifies role holders and runs the first
     * workflow step with the submitted status comments. Only "ADD", in any letter case, fires the
     * automatic action trigger.
     */
    public DataObject addChange(HashMap bfKeyVals, String realPath, String operation) throws Exception
    {
        long start = System.currentTimeMillis();
		DataObject changeDO =  cmQUtil.addChange(bfKeyVals, realPath, operation);
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		Long changeID = (Long) changeDO.getFirstValue("ChangeDetails","CHANGEID");
		if("ADD".equalsIgnoreCase(operation)){
			ActionExecutionUtil.getInstance().invokeAutoActionExecutor(changeDO,null,changeID,"Add","change",null);
		}
			
		if (operation != null && !operation.equals("COPY"))
		{
			if(bfKeyVals.get("attach") != null)
			{
				String[] attachments = (String[])bfKeyVals.get("attach");
				String[] attachSize = (String[])bfKeyVals.get("attSize");
				String[] descriptions = (String[])bfKeyVals.get("att_desc");
				String atts = "";
				String sizes = "";
				String desc = "";
				for(int i=0;i<attachments.length;i++)
				{
					if(i > 0)
					{
						atts = atts+", ";
						sizes = sizes+", ";
					}
					atts = atts+attachments[i];
					sizes = sizes+attachSize[i];
					if(descriptions[i].equals(""))
					{
						desc = desc+"&nbsp;"+"$##";
					}
					else
					{
						desc = desc+descriptions[i]+"$##";
					}
					logger.log(Level.FINE,"addChange() attachment:"+attachments[i]);
				}
				AttachmentUtil.getInstance().addAttachmentsWithHistory(atts, sizes, "Change", userId, changeID, System.currentTimeMillis(), desc,"ADD","Change_Details");
			}
			// Template default role users are saved right after creation.
			// associateTemplateRolesToChange reads the change from the per-thread cache and
			// filters those users by site.
			associateTemplateRolesToChange(changeID);
			String[] probid ={(String)bfKeyVals.get("PROBLEMID")};
			String[] incid ={(String)bfKeyVals.get("WORKORDERID")};
			// Only one link is made, in this order: a problem, then a request, then a project. The
			// literal string "null" counts as absent, as it can arrive from the form.
			if((bfKeyVals.get("PROBLEMID") != null && !bfKeyVals.get("PROBLEMID").equals("null")) )
			{
				cmPlngRvw.associateProblemsToChange(changeID.toString(), probid, userId);
			}
			else if((bfKeyVals.get("WORKORDERID") != null && !bfKeyVals.get("WORKORDERID").equals("null")))
			{
				cmPlngRvw.associateIncidentsToChange(changeID.toString(), incid, userId, "AssociatedIncident");
			}
			else if(bfKeyVals.get("PROJECTID") != null && !bfKeyVals.get("PROJECTID").equals("null"))
			{
				AccessTheChange cmAcc = AccessTheChange.getInstance();
				Long statusID = (Long)changeDO.getFirstValue("ChangeDetails","WFSTATUSID");
				Long closeStageID = cmAcc.getStageId("Close");
				String projIdStr =  (String)bfKeyVals.get("PROJECTID");
				Long projId = new Long(projIdStr.trim());
				// A project link is made only if the acting user may edit the change at the
				// Submission stage and the new change is not already Canceled or Completed.
				Boolean canEditChange = cmAcc.isUserHasSpecificPermission(null,changeID.toString(),cmAdmin.getStageId("Submission").toString(),userId.toString(),"edit");
				if(canEditChange && !statusID.equals(cmAdmin.getStatusId(closeStageID, "Canceled")) && !statusID.equals(cmAdmin.getStatusId(closeStageID,"Completed")))
 				{
					ProjectChangeAssociationUtil.getInstance().associateOnProjectOrChangeCreation(projId,changeID,"project",null);
				}
			}
		}
		pcUtil.updateCMDB("change", "CreateChange", changeDO);
		
		/*
		 * Sending notification to all the CreateTech on Change creation
		 */
		ArrayList<Long> crtTechUsers = new ArrayList<Long>();
		if(nUtil.isNotificationEnabled("ChangeCreated")){
			crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated");
			if(crtTechUsers != null && crtTechUsers.size() != 0 ){
				logger.log(Level.FINE,"addChange(): Notify CreateTech users "+Arrays.asList(crtTechUsers));
				cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated", changeDO, null);
			}
		}	
		if(nUtil.isNotificationEnabled("ChangeCreated_SMS")){
			crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated_SMS");
			if(crtTechUsers != null && crtTechUsers.size() != 0 ){
				logger.log(Level.FINE,"addChange(): Notify CreateTech_SMS users "+Arrays.asList(crtTechUsers));
				cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated_SMS", changeDO, null);
			}
		}
		
		HashMap<String,String> notifyCMCOCR = new HashMap<String,String>(2);
		// Only roles given a real user are notified. "0", and for the requester a blank value,
		// mean no user.
		if(bfKeyVals.get("TECHNICIANID") != null && !bfKeyVals.get("TECHNICIANID").equals(STRING_ZERO))
		  {
		  	notifyCMCOCR.put("ChangeOwner","TECHNICIANID");
		  }
		if(bfKeyVals.get("CHANGEMANAGERID") != null && !bfKeyVals.get("CHANGEMANAGERID").equals(STRING_ZERO))
		  {
		  	notifyCMCOCR.put("ChangeManager","CHANGEMANAGERID");
		  }
		if(bfKeyVals.get("INITIATORID") != null && !bfKeyVals.get("INITIATORID").toString().trim().equals("") && !bfKeyVals.get("INITIATORID").equals(STRING_ZERO))
		  {
		  	notifyCMCOCR.put("ChangeRequester","INITIATORID");
		  }
		cmUtil.notifyCMCOCR(changeDO,notifyCMCOCR);
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST,"addChange() Time Taken : addChange : {0} ms",(end-start));
		Row vals=changeDO.getRow("ChangeDetails");
    		Long stageID=(Long)vals.get("WFSTAGEID");
    		Long statusID=(Long)vals.get("WFSTATUSID");
    		Long wfID=(Long)vals.get("WFID");
		String stComments=(String)bfKeyVals.get("STATUSCOMMENTS");
	        cmUtil.notifyAndProcessWorkflow(changeID,stageID,statusID,wfID,userId,stComments);

		return changeDO;
        }

	/**
	 * Starts from the template's fields and prefills them from a request ("Request", the WorkOrder
	 * tables) or a problem ("Problem"). A request reads impact, category and priority from
	 * WorkOrderStates, while a problem reads them from Problem and its impact from
	 * ProblemResolution. With no source id only the template defaults are returned. The fields
	 * come back sorted by their position.
	 */
	public ArrayList getFieldsForNewChangeFromModule(Long tpltId, Long id, String module, Long userId) throws Exception
	{
		long start = System.currentTimeMillis();
		logger.log(Level.INFO,"getFieldsForNewChangeFromModule():: Module"+module+ " Module ID"+id+
						   "Template ID"+tpltId);
		ArrayList allFields = chgTpltUtil.getTemplateFieldDetails(tpltId, null, userId,null);
    		if(id != null)
    		  {
    			String maintableName = null;
    			String mainTableColumn = null;
    			String relTableName = null;
			String descTable = null;
    			String groupTable = null;
			String descColumn = null;
			String groupColumn= null;
			DataObject data = null;
			DataObject impactData = null;
    		    	if(module!= null && module.equals("Request"))
    		      	{
				maintableName = "WorkOrder";
    				mainTableColumn = "WORKORDERID";
    				relTableName = "WorkOrderStates";
				descTable = "WorkOrderToDescription";
				descColumn = "FULLDESCRIPTION";
    			        groupTable = "WorkOrder_Queue";
				groupColumn = "QUEUEID";
				data = WorkOrderUtil.getInstance().getWorkOrderPersonality(id);
      			      }
			else if(module != null && module.equals("Problem"))
    			    {
    				maintableName = "Problem";
    				mainTableColumn = "PROBLEMID";
				relTableName = maintableName;
    				descTable = "ProblemToDescription";
				descColumn = "FULL_DESCRIPTION";
				Criteria crit = new Criteria(Column.getColumn(maintableName,mainTableColumn),id,QueryConstants.EQUAL);
				impactData = DataAccessUtil.getInstance().get("ProblemResolution",crit);
				data = ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(id));
			     }
		 	logger.log(Level.INFO,"getFieldsForNewChangeFromModule():: Module's data:: "+module+":: Data "+data);
			
    		    	for(Iterator iter = allFields.iterator();iter.hasNext();)
    		     	{
    			 	FieldDetail fd = (FieldDetail)iter.next();
    				if(fd.getName().equals("IMPACTID"))
    		       		{
				    	// Impact is the only field whose source table differs by module; for other
				    	// fields relTableName already points at the right table.
				    	if(module.equals("Request"))
    	           		       	{
    				       	if(data.getFirstValue(relTableName, "IMPACTID") != null)
    				               	{
    					      	fd.setValue((Long)data.getFirstValue(relTableName, "IMPACTID"));
    				               	}
    	                     		}
					else if(module.equals("Problem"))
					  {
					  	if(impactData.getFirstValue("ProblemResolution","IMPACTID") != null)
						  {
						  	fd.setValue((Long)impactData.getFirstValue("ProblemResolution","IMPACTID"));
						  }
					  }
    		           	}
				else if(fd.getName().equals("CATEGORYID"))
				  	{
				  	  if(data.getFirstValue(relTableName,"CATEGORYID") != null)
						{
							fd.setValue((Long)data.getFirstValue(relTableName,"CATEGORYID"));
					    	}
				    	}
				
				 else if(fd.getName().equals("SUBCATEGORYID"))
				  	{
				  	  if(data.getFirstValue(relTableName,"SUBCATEGORYID") != null)
						{
							fd.setValue((Long)data.getFirstValue(relTableName,"SUBCATEGORYID"));
					    	}
				    	}
				else if(fd.getName().equals("ITEMID"))
				  	{
				  	  if(data.getFirstValue(relTableName,"ITEMID") != null)
						{
							fd.setValue((Long)data.getFirstValue(relTableName,"ITEMID"));
					    	}
				    	}
				else if(fd.getName().equals("TITLE"))
				  {
				  	if(data.getFirstValue(maintableName,"TITLE") != null)
					  {
					  	fd.setValue((String)data.getFirstValue(maintableName,"TITLE"));
					  }
				  }
				else if(fd.getName().equals("DESCRIPTION"))
				  {
				  	 if(data.getFirstValue(descTable,descColumn) != null)
					   {
					   	fd.setValue((String)data.getFirstValue(descTable,descColumn));
					   }
				  }
				
    		    	        else if(fd.getName().equals("PRIORITYID"))
    		       		{
					 if(data.getFirstValue(relTableName, "PRIORITYID") != null)
    				       	 {
    				       		fd.setValue((Long)data.getFirstValue(relTableName, "PRIORITYID"));
    			              }
    	               		 }
    				 else if(fd.getName().equals("URGENCYID"))
    		       	 	{
					if(data.getFirstValue(relTableName, "URGENCYID") != null)
    				               {	
    				       		fd.setValue((Long)data.getFirstValue(relTableName, "URGENCYID"));
    			               	}
    	      	                 }
    				else if(fd.getName().equals("SITEID"))
				  {
				  	if(data.getFirstValue(maintableName,"SITEID") != null)
					  {
					  	fd.setValue((Long)data.getFirstValue(maintableName,"SITEID"));
					  }
				  }
				 else if(fd.getName().equals("GROUPID"))
				  {
				  	// Groups are copied only from requests; a problem has no queue table here.
				  	if(!module.equals("Problem"))
					  {
					  	if(data.containsTable(groupTable) && data.getFirstValue(groupTable,groupColumn) != null)
						  {
						  	fd.setValue((Long)data.getFirstValue(groupTable,groupColumn));
						  }
					  }
                                }
			    else if(fd.getName().equals("SERVICEID"))
    		            {
   		            	  // Services come from the problem's ProblemToService rows or the
   		            	  // request's single SERVICEID. They are mapped to names, and the field is
   		            	  // always set, to an empty map when there is nothing to copy.
   		            	  ArrayList sList = new ArrayList();
   		            	  HashMap serMap = new HashMap();
   		            	  if(data != null)
   		            	    {
   		            		  if(data.containsTable("ProblemToService"))
   			            	  {
   			            		  Iterator itr = data.getRows("ProblemToService");
   			            		  while(itr.hasNext())
   			            		  {
   			            			  Row serRow = (Row)itr.next();
   			            			  sList.add(serRow.get("SERVICEID"));
   			            		  }
   			            	  }
   					else if( module != null && module.equals("Request")&& data.containsTable("WorkOrder") && data.getFirstValue("WorkOrder","SERVICEID") != null)
					   {
					   	sList.add(data.getFirstValue("WorkOrder","SERVICEID"));
					   }
   					Iterator sListItr = sList.iterator();
   	                           Hashtable idVsName = SDUtil.serviceDefinition();
   				       while(sListItr.hasNext())
    						{
    							Long serID = (Long)sListItr.next();
    							serMap.put(serID,idVsName.get(serID));
    						}
    				     }
	                   fd.setValue(serMap);
                          }
			    else if(fd.getName().equals("ASSETID"))
                                 {
    		            	  HashMap assetMap = new HashMap();
    		            	  if(data != null)
    		            	    {
    		            		  // Problem assets are stored by resource id, so each is turned
    		            		  // into its CIID as the map key, with the asset name as the
    		            		  // value. Request CIs come ready keyed from WorkOrderToCIUtil.
    		            		  if(data.containsTable("ProblemToAsset"))
				                    {
    		            			 	Iterator itr = data.getRows("ProblemToAsset");
    						   	while(itr.hasNext())
    						    	{
    			            		      		Row assRow = (Row)itr.next();
    										Long assetId = (Long)assRow.get("ASSETID");
    										String assetName = AssetUtil.getInstance().getAssetName(assetId);
											assetMap.put(cmdbUtil.getCIIDForResourceId(assetId),assetName);
    						               }
    				            	  }
					else if(data.containsTable("WorkOrder") && data.getFirstValue("WorkOrder","CIID") != null)
					  {
					  	assetMap = WorkOrderToCIUtil.getInstance().getResourceIDForAssociatedCIsAsHashMap(id,"change");
					  }
				     }
	                   fd.setValue(assetMap);
    		  }
		else if(fd.getName().equals("INITIATORID") && module.equals("Request"))
		  {
		  	// Only a request supplies a requester; its id and user name fill the initiator field.
		  	if(data.getFirstValue(maintableName,"REQUESTERID") != null)
			  {
				Long reqId = (Long)data.getFirstValue(maintableName,"REQUESTERID");
			  	fd.setValue(reqId);
				String reqName = ServiceDeskUtil.getInstance().getUserName(reqId);
				fd.setDisplayValue(reqName);
			  }
		  }
		}
	     }
		logger.log(Level.FINE,"getFieldsForNewChangeFromModule():: After update:: Module"+module+
							   "All field details "+allFields);
	        Collections.sort(allFields,FieldDetail.FIELD_POSITION_ASC);
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST,"Time Taken : getDetailsForNewChange : {0} ms",(end-start));
		return allFields;
        }

	/**
	 * Template fields with no values copied in, sorted by position. Returns null after logging if
	 * anything fails.
	 */
	public ArrayList getFieldsForNewChange(Object changeTemplate, Long userId)
		{
			try
			{	
				ArrayList allFields = chgTpltUtil.getTemplateFieldDetails(changeTemplate, null, userId,null);
				Collections.sort(allFields,FieldDetail.FIELD_POSITION_ASC);
				return allFields;
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE," Exception while getting fields for a new change ", ex);
				return null;
			}
		}

		public HashMap getCommonFieldsForNewChange(String templateVal)
		{
                    return getCommonFieldsForNewChange(templateVal, null);
		}

		/**
		 * Builds the template and workflow pickers for a change form. The result holds
		 * "ChangeTemplate", "ChangeEmergencyTemplateIds", "ChangeWorkFlow", "IsEmergency" and
		 * "IsRetrospective", which is always false here. A null template selects the default
		 * template and its mapped workflow. A given template or workflow missing from the lists is
		 * appended so it can still be shown. Returns null after logging if anything fails.
		 */
		public HashMap getCommonFieldsForNewChange(String templateVal, String wfVal)
		{
			try
			{	
				HashMap commonList = new HashMap(4);
	
				FieldDetail tpltFd = new FieldDetail("TEMPLATEID","sdp.changeform.choose.template","template");
				// isEmergency is decided from the value passed in, before any default template is
				// substituted. With no template given it therefore falls back to false when the
				// lookup gives null.
				Boolean isEmergency = chgTpltUtil.isEmergencyTemplate(templateVal);
                                logger.log(Level.INFO,"getCommonFieldsForNewChange(): TemplateID Passed: " + templateVal
                                                        + " IsEmergency " + isEmergency + " WorkfloID : " + wfVal);
				if(isEmergency == null)
				  {
				  	isEmergency = Boolean.FALSE;
				  }
                                boolean isTemplateIdPassed=true;
				ArrayList tpltNames = new ArrayList();
				ArrayList<Long> emergencyTpltIds = new ArrayList();
                                Long tpltId= null;
                                if( templateVal != null ){
                                        tpltId = new Long(templateVal);
                                }
				HashMap<Long,HashMap> tpltMap = chgTpltUtil.getTemplatesFullInfo(tpltId);
                                logger.log(Level.FINE,"getCommonFieldsForNewChange(): template details"+tpltMap);
                                ReadOnlyMap<Long, Long> tpltVsWF = cmAdmin.getMappedTemplateWF();
                                logger.log(Level.FINE,"getCommonFieldsForNewChange(): mapped tplt wf"+tpltVsWF);
				Iterator outerItr = tpltMap.entrySet().iterator();
                                boolean givenTpltIdPresent = false;
				while(outerItr.hasNext())
					{
					        Map.Entry<Long,HashMap> aTemplate = (Map.Entry)outerItr.next();
    					        Long id = aTemplate.getKey();
    					        HashMap templateData = aTemplate.getValue();
    					        String name = (String)templateData.get("name");
                                                // For the given template, its own workflow is used
                                                // when the caller supplied none.
                                                if(id.toString().equals(templateVal)){
                                                        givenTpltIdPresent = true;
                                                        if(wfVal == null){
                                                           Long wfId = (Long)templateData.get("wfid");
                                                           if(wfId != null){
                                                                wfVal=wfId.toString();
                                                           }
                                                        }
                                                }
                                                Boolean isDefault = (Boolean)templateData.get("isdefault");
						// With no template passed, the default template is chosen, its workflow is
						// taken from the template-workflow mapping, and isTemplateIdPassed becomes
						// false. That flag later lets the default workflow be picked and stops
						// missing ids being appended.
						if(isDefault && templateVal == null)
						{
							templateVal = id.toString();
                                                        isTemplateIdPassed = false;
                                                        if(tpltVsWF.get(id)!=null){
                                                                wfVal=tpltVsWF.get(id).toString();
                                                        }
						}
                                                CommonListForm aValue = null;
                                                aValue = new CommonListForm();
                                                aValue.setId(id.toString());
                                                aValue.setName(name);
						if(aValue != null)
						{
	    					        if ((Boolean)templateData.get("isemergency")){
                	                                        emergencyTpltIds.add(id);
                                                 	}
							tpltNames.add(aValue);
						}
					}
                                logger.log(Level.INFO,"getCommonFieldsForNewChange(): TemplateID Passed: " + templateVal+" Variables::  isTemplateIdPassed: "+isTemplateIdPassed+" givenTpltIdPresent:: "+givenTpltIdPresent+" templateVal:: "+templateVal);
                                // A passed template that is not in the list, for example one no
                                // longer returned as active, is appended with its stored name. If
                                // the passed template is an emergency one, its id is listed among
                                // the emergency ids.
                                if(isTemplateIdPassed && !givenTpltIdPresent && templateVal != null){
                                        CommonListForm givenTplt = new CommonListForm();
                                        givenTplt.setId(templateVal);
					 givenTplt.setName(chgTpltUtil.getTemplateName(new Long(templateVal)));
                                        if(isEmergency)
                                        {
                                                emergencyTpltIds.add(new Long(templateVal));
                                        }
                                        tpltNames.add(givenTplt);
                                }
				tpltFd.setAllowedValues(tpltNames);
				tpltFd.setValue(templateVal);
				commonList.put("ChangeTemplate",tpltFd);
				commonList.put("ChangeEmergencyTemplateIds",emergencyTpltIds);
				logger.log(Level.INFO,"getCommonFieldsForNewChange(): templateid : " + templateVal
							   + " IsEmergency " + isEmergency + " The template FieldDetail Object" + tpltFd);

	
				FieldDetail cwfFd = new FieldDetail("WORKFLOWID","sdp.changeform.choose.workflow","workflow");
				ArrayList wfNames = new ArrayList();
				ReadOnlyMap<Long, String> wfMap = cmAdmin.getActiveWorkFlows(null);
				HashMap<Long,HashMap> wffullMap = cmAdmin.getWorkFlowsFullInfo();
				Iterator wfRows = wfMap.entrySet().iterator();
                                boolean givenWFPresent = false;
				while(wfRows.hasNext())
					{
					Map.Entry<Long,String> wfpair = (Map.Entry)wfRows.next();
					String name = wfpair.getValue();
					Long id = wfpair.getKey();
                                        HashMap wfData = wffullMap.get(id);
                                        Boolean isDefault = (Boolean)wfData.get("isdefault");
                                        if(id.toString().equals(wfVal)){
                                                        givenWFPresent = true;
                                        }
                                        // The default workflow is picked only when no template was
                                        // passed and no workflow has been chosen yet.
                                        if(wfVal== null && isDefault && !isTemplateIdPassed){
                                                wfVal=id.toString();
                                        }
					CommonListForm aValue = null;
					// For an emergency template only emergency workflows are offered; otherwise
					// every active workflow is listed.
					if(isEmergency)
					{
						if((Boolean)wfData.get("isemergency"))
						{
							aValue = new CommonListForm();
							aValue.setId(id.toString());
							aValue.setName(name);
						}
					}
					else
					{
					        aValue = new CommonListForm();
					        aValue.setId(id.toString());
					        aValue.setName(name);
					}
					if(aValue != null)
					{
						wfNames.add(aValue);
					}
					}
                                logger.log(Level.INFO,"getCommonFieldsForNewChange(): WFID: " + wfVal+" Variables::  isTemplateIdPassed: "+isTemplateIdPassed+" givenWFPresent:: "+givenWFPresent);
                                // As with templates, a given workflow missing from the active list
                                // is appended under its stored name.
                                if(isTemplateIdPassed && !givenWFPresent && wfVal != null ){
                                        CommonListForm givenWf = new CommonListForm();
                                        givenWf.setId(wfVal);
                                        givenWf.setName(cmAdmin.getWorkFlowName(wfVal));
                                        wfNames.add(givenWf);
                                }
	
				cwfFd.setAllowedValues(wfNames);
				cwfFd.setValue(wfVal);
				commonList.put("ChangeWorkFlow",cwfFd);
				commonList.put("IsEmergency",isEmergency);
				commonList.put("IsRetrospective",Boolean.FALSE);
				return commonList;
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while getting common fields for a new change ", e);
				return null;
			}
		}
		/**
		 * Same result as getCommonFieldsForNewChange with no workflow given.
		 */
		public HashMap getCommonFieldsForNewChangeFromModule(String templateVal)
		{
			HashMap vals = getCommonFieldsForNewChange(templateVal);
			return vals;
		}
		/**
		 * Loads the change under site rules and returns "TEMPLATE_FIELDS" (filled as stored),
		 * "COMMON_FIELDS" (template, workflow, SLA and overdue fields), "IS_EMERGENCY_TEMPLATE",
		 * "ATTACHMENTS" and the requester's VIP flag. A change that is not found raises
		 * ServiceDeskException with its error code. Any other failure is logged and gives null.
		 */
		public HashMap getBasicChangeDetails(String changeId,Long userId) throws Exception
		{
			HashMap submnData = new HashMap();
			ArrayList tpltFields = new ArrayList();
			ArrayList cmnFields = new ArrayList(); 
			try 
			{
				DataObject chgDO = cmQUtil.getChangeDOWithSiteRule(changeId);
                                Row chgRow = chgDO.getRow("ChangeDetails");
				if(chgRow == null)
				  {
                                        ServiceDeskException sde= new ServiceDeskException("No change exists for change id : "+changeId);
                                        sde.setErrorCode(50000);
                                        throw sde;
				  }
				Long tpltId = (Long)chgRow.get("TEMPLATEID");
				String templateId = null;
				if(tpltId != null)
				  {
					templateId = tpltId.toString();
				  }
				tpltFields = getFieldsForGivenChange(changeId,templateId,chgDO,null,true,userId);
				submnData.put("TEMPLATE_FIELDS",tpltFields);
				HashMap commonFields = getCommonFieldsForGivenChange(changeId,templateId,null,chgDO,null,true);
                                submnData.put("IS_EMERGENCY_TEMPLATE",ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateId));
				FieldDetail chgTpltFld = (FieldDetail)commonFields.get("ChangeTemplate");
				String tpltVal = (String)chgTpltFld.getValue();
				if(tpltVal != null)
				  {
				  	// The pickers carry ids as strings; here they are turned into Longs for
				  	// callers of this method.
				  	chgTpltFld.setValue(new Long(tpltVal));	
				  }
				cmnFields.add(chgTpltFld);
				FieldDetail chgWFFld = (FieldDetail)commonFields.get("ChangeWorkFlow");
				String wfVal = (String)chgWFFld.getValue();
				if(wfVal != null)
				  {
				  	chgWFFld.setValue(new Long(wfVal));
				  }
				cmnFields.add(chgWFFld);
				Long slaId = (Long)commonFields.get("slaId");
				// The SLA field holds the id as a string with its name as the display value. Both
				// are "" when the change has no SLA.
				FieldDetail slaIdFld = new FieldDetail("SLAID","sdp.admin.sla.title",(slaId == null ? "" : slaId.toString()),(slaId == null ? "" : ChangeSLAUtil.getInstance().getName(slaId)),false);
				cmnFields.add(slaIdFld);
				Boolean isOverDue = (Boolean)commonFields.get("isOverDue");
				FieldDetail overDueFld = new FieldDetail("ISOVERDUE","sdp.change.listview.slaoverdue",(isOverDue == null ? null : isOverDue.toString()), "", false);
				cmnFields.add(overDueFld);
				submnData.put("COMMON_FIELDS",cmnFields);
				ArrayList atts = cmUtil.getAttachments(chgDO);
				submnData.put("ATTACHMENTS",atts);
				pcUtil.checkAndAddBooleanDetail(chgDO,submnData,"SDUser","INITIATORID",chgRow.get("INITIATORID"),
							  			"ISVIPUSER","ISVIPUSER",Boolean.FALSE);
				logger.log(Level.FINE,"getBasicChangeDetails(): returning data:"+submnData);
				return submnData;
			}
			catch(Exception e)
  			{
				// Only an exception whose class is exactly ServiceDeskException is rethrown; a
				// subclass is logged and turned into a null result like any other error.
				if(e.getClass().equals(ServiceDeskException.class))
				  {
				  	throw e;
				  }
  				logger.log(Level.SEVERE," Exception while getting fields for a given changeID:: "+changeId, e);	
 				return null;	
			}
		}

		/**
		 * Returns template fields for a change in one of three modes. getMeAsSuch fills every
		 * field from the stored change with display names. An overwrite value other than "false"
		 * keeps template defaults and sets only the created time, site choices and an empty status
		 * comment. Otherwise stored values are copied over the defaults, skipping nulls. Returns
		 * null after logging on any error.
		 */
		public ArrayList getFieldsForGivenChange(String changeId,String templateIdStr,DataObject chgDO,String overwrite,
							boolean getMeAsSuch,Long userId)
		{
			logger.log(Level.FINE,"getFieldsForGivenChange(): arguments: changeid:"+changeId+
							   " templateid:"+templateIdStr+" overwrite:"+overwrite+"getmeassuch:"+
							   getMeAsSuch+"userid:"+userId);
			ArrayList allFields = null;
			try
			{
				if(chgDO == null)
				  {
				  	chgDO = cmQUtil.getChangeDOWithSiteRule(changeId);
				  }
				Row theVals = chgDO.getRow("ChangeDetails");
				Row udfVals = chgDO.getRow("Change_Fields");
				Iterator ciVals = chgDO.getRows("ChangeToCI");
				Iterator serVals = chgDO.getRows("ChangeToService");	
				if(templateIdStr == null)
				  {
				  	Long tpltId = (Long)theVals.get("TEMPLATEID");
					if(tpltId != null)
					  {
					  	templateIdStr = tpltId.toString();
					  }
				  }
				// Template field details are built without the change's data only in the overwrite
				// mode, so the template's own defaults are kept there.
				if(!getMeAsSuch && overwrite != null && !overwrite.equalsIgnoreCase("false"))
				  {
					allFields = chgTpltUtil.getTemplateFieldDetails(templateIdStr, null, userId,null);
				  }
				else
				  {
					allFields = chgTpltUtil.getTemplateFieldDetails(templateIdStr, chgDO, userId,null);
				  }
				logger.log(Level.FINE,"getFieldsForGivenChange(): Template Field details "+allFields);
				
				if(getMeAsSuch)
				  {
					getChangeDetails(allFields,chgDO,userId);
				  } 
				else if(overwrite != null && !overwrite.equalsIgnoreCase("false"))
				  {
					Long sgId = null;
					for(Iterator iter = allFields.iterator();iter.hasNext();)
					{
					  	FieldDetail fd = (FieldDetail)iter.next();
						if(fd.getName().equals("CREATEDTIME"))
						{
							Long createdTime = (Long)theVals.get("CREATEDTIME");
							fd.setValue(createdTime);
						}
						else if(fd.getName().equals("SITEID"))
						  {
							// Site choices are the acting user's sites, with 0 as the "no site"
							// entry, matching the 0L value used for an unset site.
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(userId),Long.valueOf(0)));
						  }
						else if (fd.getName().equals("STATUSCOMMENTS"))
						  {
							fd.setValue("");
							fd.setDisplayValue("");
						  }
					}
				  }
				else
				  {
					Long sgId = null;
					// Default mode: only non-null stored values replace template defaults, so an
					// unset column keeps the template's default. The stage must come before the
					// status in the field list for the status choices to be narrowed.
					for(Iterator iter = allFields.iterator();iter.hasNext();)
					  {
					  	FieldDetail fd = (FieldDetail)iter.next();
						if(fd.getName().equals("WFSTAGEID"))
						  {
						  	sgId = (Long)theVals.get("WFSTAGEID");
							if(sgId != null)
							  {
							  	fd.setValue(sgId);
							  }
						  }
						else if(fd.getName().equals("WFSTATUSID"))
						  {
							Long stId = (Long)theVals.get("WFSTATUSID");
							if((theVals.get("WFSTATUSID") != null))
							  {
							  	fd.setValue(stId);
							  }
							if(sgId != null)
							  {
							  	setStatusListForGivenStage(sgId,stId,fd);
							  }
						  }
						else if(fd.getName().equals("INITIATORID"))
						  {
							if(theVals.get("INITIATORID") != null)
							  {
							  	fd.setValue(theVals.get("INITIATORID"));
								String usrName = serviceDeskUtil.getUserName((Long)theVals.get("INITIATORID"));
								fd.setDisplayValue(usrName);
							  }
						  }
						else if(fd.getName().equals("SCHEDULEDSTARTTIME"))
						  {
						  	Long schStart = (Long)theVals.get("SCHEDULEDSTARTTIME");
							// Scheduled times of -1 are treated like null and not copied.
							if(schStart != null && schStart.longValue()!=-1)
							  {
								fd.setValue(schStart);
							  }
						  }
						else if(fd.getName().equals("SCHEDULEDENDTIME"))
						  {
						  	Long schEnd = (Long)theVals.get("SCHEDULEDENDTIME");
							if(schEnd != null && schEnd.longValue()!=-1)
							  {
							  	fd.setValue(schEnd);
							  }
						  } 
   		            		else if(fd.getName().equals("ASSETID"))
						  {
   						  	ciVals = chgDO.getRows("ChangeToCI");
							if(ciVals != null && ciVals.hasNext())
							  {
							  	if(ciVals.hasNext())
								  {
   									HashMap assetMap = new HashMap();	
   									while(ciVals.hasNext())
									  {
   										Row val = (Row)ciVals.next();
   										Long ciid = (Long)val.get("CIID");
											assetMap.put(ciid,cmdbUtil.getCINameToDisplay(ciid));
   									  }
   									fd.setValue(assetMap);
								  }
							  }
   						  }
						else if(fd.getName().equals("SERVICEID"))
						  {
   						  	if(serVals != null && serVals.hasNext())
							  {
							  	if(serVals.hasNext())
								  {
							       	Hashtable idVsName = SDUtil.serviceDefinition(null, true);
   									HashMap serMap = new HashMap();
   									while(serVals.hasNext())
									  {
   										Row val = (Row)serVals.next();
   										Long serID = (Long)val.get("SERVICEID");
   										serMap.put(serID,idVsName.get(serID));
   									  }
   									fd.setValue(serMap);
								  }
							  }
   						  }
						else if(fd.getName().equals("SITEID"))
						  {
						  	Object val = theVals.get(fd.getName());
							if(val != null)
							  {
							  	fd.setValue(val);
							  }
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(userId),Long.valueOf(0)));
						  }
						else if(fd.getName().equals("GROUPID"))
						  {
						  	Object val = theVals.get(fd.getName());
							if(val != null)
							  {
							  	fd.setValue(val);
							  }
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().groupDefinition()));
						  }
						else if(fd.getName().indexOf("UDF") != -1)
						  {
						  	if(udfVals.get(fd.getName()) != null)
							  {
							  	fd.setValue(udfVals.get(fd.getName()));
							  }
						  }
						else if(fd.getName().equals("STATUSCOMMENTS"))
						  {
						  	fd.setValue("");
							fd.setDisplayValue("");
						  }
						else if (fd.getName().equals("ISRETROSPECTIVE"))
						  {
							 // The retrospective flag is shown as the string "true" or "false"
							 // with yes/no choices. A null stored flag shows as "false".
							 fd.setValue(String.valueOf(Boolean.TRUE.equals(theVals.get("ISRETROSPECTIVE"))));
                                                         fd.setAllowedValues(ServiceDeskUtil.getInstance().getYesNoCommonListForm());
						  }
						else
						  {
							Object val = null;
							val = theVals.get(fd.getName());
							if(val != null)
							  {
								fd.setValue(val);
							  }
						  }
					  }
				  }
				Collections.sort(allFields,FieldDetail.FIELD_POSITION_ASC);
				logger.log(Level.FINE,"getFieldsForGivenChange(): Return field vals:"+allFields);
			}
			catch(Exception e)
  			{
                            e.printStackTrace();
				logger.log(Level.SEVERE," Exception while getting fields for a given changeID:: "+changeId, e);	
 				return null;	
			}
			return allFields;
		}

		/**
		 * Builds the template and workflow pickers for an existing change. getMeAsSuch uses the
		 * stored template and workflow, sets them even when null, and takes the emergency and
		 * retrospective flags from the row, with false when unset. Overwrite "false" uses the
		 * given template with the stored workflow if there is one. Otherwise only the given
		 * template is used. The overdue flag and SLA id are added in every mode. Returns null on
		 * error.
		 */
		public HashMap getCommonFieldsForGivenChange(String changeId,String templateId,String wfId,DataObject chgDO,String overwrite,
							boolean getMeAsSuch)
		{
			logger.log(Level.FINE,"getCommonFieldsForGivenChange(): changeid:"+changeId+
							   "templateId:"+templateId+"wfid:"+wfId+
							   "overwrite:"+overwrite+"getmeassuch:"+getMeAsSuch);
			HashMap commonData = null;
			String tpltValFromDo = null;
			String wfValFromDo = null;
			Boolean isRetro = null;
			Boolean isEmerg = null;
			Boolean isOverDue = null;
			Long slaId = null;
			try
			{
				if(chgDO == null)
				  {
				  	chgDO = cmQUtil.getChangeDOWithSiteRule(changeId);
				  }
				Row theVals = chgDO.getRow("ChangeDetails");
				Long tpltId = (Long)theVals.get("TEMPLATEID");
				if(tpltId != null)
				  {
				  	tpltValFromDo = tpltId.toString();
				  }
				Long wfIdVal = (Long)theVals.get("WFID");
				if(wfIdVal != null)
				  {
					wfValFromDo = wfIdVal.toString();
				  }
				isOverDue = (Boolean)theVals.get("ISOVERDUE");
				slaId = (Long)theVals.get("SLAID");
				isRetro = (Boolean)theVals.get("ISRETROSPECTIVE");
 				isEmerg = (Boolean)theVals.get("ISEMERGENCY");
				logger.log(Level.FINE,"getCommonFieldsForGivenChange(): tpltVal:"+tpltValFromDo+" wfVal:"+wfValFromDo);
				if(getMeAsSuch)
				  {
				  	commonData = getCommonFieldsForNewChange(tpltValFromDo,wfValFromDo);
					FieldDetail chgTplt = (FieldDetail)commonData.get("ChangeTemplate");
					FieldDetail chgWF = (FieldDetail)commonData.get("ChangeWorkFlow");
					chgTplt.setValue(tpltValFromDo);
					chgWF.setValue(wfValFromDo);
					if(isRetro == null)
					{
						commonData.put("IsRetrospective",Boolean.FALSE);
					}
					else
					{
						commonData.put("IsRetrospective",isRetro);
					}
					if(isEmerg == null)
					        {
						   commonData.put("IsEmergency",Boolean.FALSE);
					        }
					else
					       {
						   commonData.put("IsEmergency",isEmerg);
					       }
				  }
				else if(overwrite != null && overwrite.equalsIgnoreCase("false"))
				  {
				  	
					// The stored workflow takes precedence over the wfId argument; the argument is
					// used only when the change has none.
					if(wfValFromDo != null)
					  {
					  	wfId = wfValFromDo.toString();
					  }
					commonData = getCommonFieldsForNewChange(templateId,wfId);
					FieldDetail chgTplt = (FieldDetail)commonData.get("ChangeTemplate");
					FieldDetail chgWF = (FieldDetail)commonData.get("ChangeWorkFlow");
					if(isRetro != null)
					  {
					  	commonData.put("IsRetrospective",isRetro);
					  }
				  }
				else
				  {
					commonData = getCommonFieldsForNewChange(templateId);	
				  }
				commonData.put("isOverDue",isOverDue);
				commonData.put("slaId",slaId);
				
				logger.log(Level.FINE,"getCommonFieldsForGivenChange(): returning common data"+commonData);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while getting common fields for a given changeID:: "+changeId, e);		
				return null;	
			}
			return commonData;
		}

                /**
                 * Role id to users for the change, cached in the per-thread map under
                 * "GivenChangeRoles". The entry is not keyed by change id, so within one thread
                 * the first loaded result is returned until saveChangeRoles clears it.
                 */
                public HashMap<Long,ArrayList> getChangeRoles(Long changeId) throws Exception
                {
                  HashMap hMapLcl=cmUtil.thLocalRef.get();
                  if(hMapLcl==null)
                  {
                    hMapLcl=new HashMap();
                    cmUtil.thLocalRef.set(hMapLcl);
                  }
                  if(hMapLcl.get("GivenChangeRoles")==null)
                  {
                    HashMap<Long,ArrayList> idVsUsers = cmQUtil.getGivenChangeRoles(changeId);
                    hMapLcl.put("GivenChangeRoles",idVsUsers);                  
                    return idVsUsers;
                  }
                  else{
                    
                    return (HashMap) hMapLcl.get("GivenChangeRoles");
                  }
                }
                /**
                 * Returns a three-entry list, cached per thread under "CMCOCRValues": index 0 is
                 * the manager, 1 the owner, 2 the requester. Each entry is [user id, first name,
                 * e-mail or null], or null when that role is unset. The cache entry is not keyed
                 * by change id and is cleared by saveCmCoCrValues.
                 */
                public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception
                {
                  HashMap hMapLcl=cmUtil.thLocalRef.get();
                  if(hMapLcl==null)
                  {
                    hMapLcl=new HashMap();
                    cmUtil.thLocalRef.set(hMapLcl);
                  }
                  if(hMapLcl.get("CMCOCRValues")==null)
                  {
                    DataObject dObj = cmQUtil.getCmCoCrDO(changeId);
                    logger.log(Level.FINE,"getCmCoCrValues(): dataobj "+dObj);
                    Row data = dObj.getRow("ChangeDetails");
                    ArrayList<ArrayList> allVals = new ArrayList<ArrayList>(3);
                    Long cmId = (Long)data.get("CHANGEMANAGERID");
                    if(cmId != null)
                    {
                      ArrayList cmVal = new ArrayList();
                      cmVal.add(0,cmId);
                      cmVal.add(1,dObj.getFirstValue("ChangeManager","FIRST_NAME"));
                      String emailID = serviceDeskUtil.getUserEMailID(cmId);
                      // An empty e-mail address is stored as null, so callers need only a null
                      // check to skip users without mail.
                      if("".equals(emailID))
                      {
                        emailID = null;
                      }
                      cmVal.add(2,emailID);
                      allVals.add(0,cmVal);
                    }
                    else
                    {
                      allVals.add(0,null);
                    }
                    Long techId = (Long)data.get("TECHNICIANID");
                    if(techId != null)
                    {
                      ArrayList coVal = new ArrayList();
                      coVal.add(0,techId);
                      coVal.add(1,dObj.getFirstValue("ChangeOwner","FIRST_NAME"));
                      String emailID = serviceDeskUtil.getUserEMailID(techId);
                      if("".equals(emailID))
                      {
                        emailID = null;
                      }
                      coVal.add(2,emailID);
                      allVals.add(1,coVal);
                    }
                    else
                    {
                      allVals.add(1,null);
                    }
                    Long crId = (Long)data.get("INITIATORID");
                    if(crId != null)
                    {
                      ArrayList reqVal = new ArrayList();
                      reqVal.add(0,crId);
                      reqVal.add(1,dObj.getFirstValue("ChangeRequester","FIRST_NAME"));
                      String emailID = serviceDeskUtil.getUserEMailID(crId);
                      if("".equals(emailID))
                      {
                        emailID = null;
                      }
                      reqVal.add(2,emailID);
                      allVals.add(2,reqVal);
                    }
                    else
                    {
                      allVals.add(2,null);
                    }
                    hMapLcl.put("CMCOCRValues",allVals);
                    logger.log(Level.FINE,"getCmCoCrValues() return cvals:"+allVals);
                    return allVals;
                  }
                  else
                {
                  ArrayList allVals=(ArrayList) hMapLcl.get("CMCOCRValues");
                  logger.log(Level.FINE,"getCmCoCrValues() return cvals:"+allVals);
                    return allVals;
                  }
                }
                /**
                 * Turns the three-entry list into role id to a one-item list, in the same shape as
                 * getChangeRoles. Unset roles are left out.
                 */
                public HashMap<Long,ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception
                {
                 ArrayList<ArrayList> allVals=getCmCoCrValues(changeId);
               
         	 HashMap<Long,ArrayList> allValsHM = new HashMap<Long,ArrayList>(3);
		             if(allVals.get(0) !=null)
		              {
		                ArrayList<ArrayList> cmList = new ArrayList<ArrayList>();
		                cmList.add(allVals.get(0));
		                allValsHM.put(cmAdmin.getRoleID("ChangeManager"),cmList);
		              }
		            if(allVals.get(1) !=null)
		              {
		                ArrayList<ArrayList> coList = new ArrayList<ArrayList>();
		                coList.add(allVals.get(1));
		                allValsHM.put(cmAdmin.getRoleID("ChangeOwner"),coList);
		              }
		            if(allVals.get(2) !=null)
		              {
		                ArrayList<ArrayList> crList = new ArrayList<ArrayList>();
		                crList.add(allVals.get(2));
		                allValsHM.put(cmAdmin.getRoleID("ChangeRequester"),crList);
		              }
		            logger.log(Level.FINE,"getCmCoCrValues() return cvals in hmap:"+allValsHM);
              
        	return allValsHM;
                }      
                public void saveChangeRoles(HashMap roleidVsUsers, Long changeId, Long userId) throws Exception
                {
                  saveChangeRoles(roleidVsUsers, changeId, userId, "editRoles");
                }
		/**
		 * For "editRoles", roleidVsUsers maps role id to a String array of user ids that becomes
		 * the new full set for that role; roles not in the map are untouched. Added and removed
		 * users are recorded in one history entry. The result is persisted, the per-thread role
		 * caches are cleared, removed users lose their keys and get notices, and added users are
		 * notified. "copyChange" hands the map to CMQueryUtil instead.
		 */
		public void saveChangeRoles(HashMap roleidVsUsers, Long changeId, Long userId, String operation) throws Exception
		{
			if(operation.equals("editRoles"))
			{
				DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
				logger.log(Level.FINE,"saveChangeRoles() available roles"+dObj);
				ArrayList delUsersNK = new ArrayList();
				if(roleidVsUsers != null)
				{
					HashMap<Long,ArrayList> addedUsers = new HashMap<Long,ArrayList>();
					HashMap<Long,ArrayList> delUsers = new HashMap<Long,ArrayList>();
					for(Iterator itr = roleidVsUsers.keySet().iterator(); itr.hasNext(); )
					{
						Long roleId = (Long)itr.next();
						Criteria criRole = new Criteria( Column.getColumn("ChangeRoleUserMapping","ROLEID"),roleId, QueryConstants.EQUAL);
						Iterator roleItr = dObj.getRows("ChangeRoleUserMapping",criRole);
						HashMap userIdRows = new HashMap();
						while(roleItr.hasNext())
							{
							Row useridRow = (Row)roleItr.next();
							userIdRows.put(useridRow.get("USERID").toString(),useridRow);
							}
							// A null user array for a role removes every existing holder of that
							// role, since none of their rows are taken out of the map.
							String[] users = (String[])roleidVsUsers.get(roleId);
							if(users != null)
							{
							logger.log(Level.FINE,"saveChangeRoles():"+changeId+" - Users "+Arrays.asList(users)+" - for given role:"+roleId);
							}
							if(users != null)
							{
							for(int ix=0; ix<users.length; ix++)
							{
							// Mapping rows are keyed by the user id as a string, so the submitted
							// strings must be plain decimal ids to match. Example: existing
							// {"4","7"} and submitted {"7","9"} add 9 and delete 4.
							if(userIdRows.containsKey(users[ix]))
  							{
							logger.log(Level.FINE,"saveChangeRoles():"+changeId+" removing existing userrow:"+users[ix]);
							userIdRows.remove(users[ix]);
							}
							else
							{
							Row newUser = new Row("ChangeRoleUserMapping");
							newUser.set("CHANGEID",changeId);
							newUser.set("USERID",new Long(users[ix]));
							newUser.set("ROLEID",roleId);
                            ArrayList<Long> usersList = addedUsers.get(roleId);
                            if (usersList == null)
                            { 
                                usersList= new ArrayList<Long>();
                                addedUsers.put(roleId,usersList);
                            }
                            usersList.add(new Long(users[ix]));
							dObj.addRow(newUser);
							}
							}
							}
							Iterator toBeRemoved = userIdRows.keySet().iterator();
							while(toBeRemoved.hasNext())
							{
							String key = (String)toBeRemoved.next();
							dObj.deleteRow((Row)userIdRows.get(key));
							ArrayList<Long> usersList = delUsers.get(roleId);
							if(usersList == null)
							{
							usersList = new ArrayList<Long>();
							delUsers.put(roleId,usersList);
							}
							usersList.add(new Long(key));
							}
							}
							logger.log(Level.FINE,"saveChangeRoles():"+changeId+"- added users List:"+addedUsers+"delUsers:"+delUsers);
							// The history row is created only when something was added or removed,
							// so saving an unchanged set leaves no history entry.
							if(!addedUsers.isEmpty() || !delUsers.isEmpty())
							{ 
							Row historyRow = pcUtil.createHistoryRow(changeId,userId,"UPDATE","Change");
							dObj.addRow(historyRow);
							Object hisId = historyRow.get("HISTORYID");
							for(Iterator<Long> addItr = addedUsers.keySet().iterator(); addItr.hasNext(); )
							{
                            Long roleId= addItr.next();
                            ArrayList usrs=addedUsers.get(roleId);
                            StringBuilder usersList= new StringBuilder();
                            int size=usrs.size();
                            for(int i=0;i<size-1;i++)
                            usersList.append(usrs.get(i)+",");
                            // Added ids are joined with commas and no trailing comma. Example:
                            // [4,7] gives "4,7". The list is never empty, because a role appears
                            // in the map only after its first user is added.
                            usersList.append(usrs.get(size-1));
							dObj.addRow(pcUtil.createHistoryDiffRow(hisId,"ROLEID_"+roleId,"",usersList.toString(),"Change"));
							}
							for(Iterator<Long> delItr = delUsers.keySet().iterator(); delItr.hasNext(); )
							{
                            Long roleId =delItr.next();
							ArrayList<Long> usrs=delUsers.get(roleId);
                            StringBuilder usersList=new StringBuilder();
                            int size = usrs.size();
                            // Removed ids are written with a comma after each when there is more
                            // than one, e.g. [4,7] gives "4,7,", while a single id gives "4".
                            // Every removed id also goes to delUsersNK for key deletion.
                            for(int i=0;i<size;i++)
                            {
                            if(size ==1){
                            Long uId=usrs.get(size-1);
                            usersList.append(uId);
                            delUsersNK.add(uId);
                            }
                            else
                            {
                            Long uId= usrs.get(i);
                            usersList.append(uId+",");
                            delUsersNK.add(uId);
                            }
                            }
							dObj.addRow(pcUtil.createHistoryDiffRow(hisId,"ROLEID_"+roleId,usersList.toString(),"","Change"));
							}
							}
							logger.log(Level.FINE,"saveChangeRoles(): "+changeId+" History DO:"+dObj);
							if(!dObj.isEmpty())
							{
							rUtil.update(dObj);
              // Clears both role caches in the per-thread map so that getChangeRoles and other
              // readers in this thread load the saved mapping.
              HashMap hMapLcl=cmUtil.thLocalRef.get();
            if(hMapLcl!=null)
            {
            hMapLcl.put("ChangeRoles", null);
            hMapLcl.put("GivenChangeRoles", null);
            }
                            
							}
							logger.log(Level.FINE,"saveChangeRoles(): "+changeId+"users to whom nonloginkeys to be deleted:"+delUsersNK);
							if(!delUsersNK.isEmpty())
							{
							cmUtil.deleteNonLoginKeys(changeId,delUsersNK);
							cmUtil.notifyRemovedUsers(delUsers,changeId);
							}
							if(!addedUsers.isEmpty())
							{
							cmUtil.notifyRoles(addedUsers,changeId);
							}
							}
							}
			else if(operation.equals("copyChange"))
			{
				cmQUtil.copyChangeRoles(roleidVsUsers,changeId);
			}
		}
  		
  	/**
  	 * Each array holds, in order, the manager, the owner (technician) and the requester. The new
  	 * values are saved first, then each role is compared with its old value. A cleared value
  	 * records a diff and a removal, a new one records an addition, and a replacement records both.
  	 * A history row is persisted even when nothing differs.
  	 */
  	public void saveCmCoCrValues(Long[] cmCoCrVals, Long changeId,Long[] oldCmCoCrVals, Long userID) throws Exception 
  		{
  		Long nCmId = cmCoCrVals[0];
  		Long nTechId = cmCoCrVals[1];
  		Long nCrId = cmCoCrVals[2];
  		// CMQueryUtil takes the requester before the technician, unlike the array order.
  		cmQUtil.saveCmCoCrValues(changeId,nCmId,nCrId,nTechId);
  		
   		HashMap<Long,ArrayList> addedUsers = new HashMap<Long,ArrayList>();
		HashMap<Long,ArrayList> delUsers = new HashMap<Long,ArrayList>();
		ArrayList<Long> delUsersNK = new ArrayList<Long>();
		DataObject cDobj = rUtil.constructDataObject();
		Row historyRow = pcUtil.createHistoryRow(changeId,userID,"UPDATE","Change");
		cDobj.addRow(historyRow);
		Object hisId = historyRow.get("HISTORYID");
		Long oCmId = oldCmCoCrVals[0];
		Long oTechId = oldCmCoCrVals[1]; 
		Long oCrId = oldCmCoCrVals[2]; 
		ArrayList delManager = new ArrayList();
		if((oCmId != null && nCmId == null))
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"CHANGEMANAGERID",oCmId.toString(),"","Change"));
			delUsersNK.add(oCmId);
			delManager.add(oCmId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"),delManager);
		}
		else if((oCmId == null && nCmId != null))
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"CHANGEMANAGERID","",nCmId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nCmId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"),user);
		}
		else if(oCmId != null && nCmId != null && !oCmId.equals(nCmId))
		{
		cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"CHANGEMANAGERID",oCmId.toString(),nCmId.toString(),"Change"));
		ArrayList user = new ArrayList();
		user.add(nCmId);
		delManager.add(oCmId);
		addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"),user);
		delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"),delManager);
		delUsersNK.add(oCmId);
		}
		ArrayList delOwner = new ArrayList();
		if(oTechId != null && nTechId == null)
		  {
		  	cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"TECHNICIANID",oTechId.toString(),"","Change"));
			delUsersNK.add(oTechId);
			delOwner.add(oTechId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),delOwner);
		  }
		else if(oTechId == null && nTechId != null)
		  {
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"TECHNICIANID","",nTechId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nTechId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),user);
		  }
		else if(oTechId != null && nTechId != null &&  !oTechId.equals(nTechId))
		  {
		  	cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"TECHNICIANID",oTechId.toString(),nTechId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nTechId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),user);
			delUsersNK.add(oTechId);
			delOwner.add(oTechId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),delOwner);
		  }
		ArrayList delRequester = new ArrayList();
		if(oCrId != null && nCrId == null)
		  {
		  	cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"INITIATORID",oCrId.toString(),"","Change"));
			delUsersNK.add(oCrId);
			delRequester.add(oCrId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"),delRequester);
		  }
		else if(oCrId == null && nCrId != null)
		  {
		  	cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"INITIATORID","",nCrId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nCrId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"),user);
		  }
		else if(oCrId != null && nCrId != null && !oCrId.equals(nCrId))
		  {
		  	cDobj.addRow(pcUtil.createHistoryDiffRow(hisId,"INITIATORID",oCrId.toString(),nCrId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nCrId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"),user);
			delRequester.add(oCrId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"),delRequester);
			delUsersNK.add(oCrId);
		  }
        	logger.log(Level.FINE,"savecmcocrvalues() history DO:"+cDobj);
		rUtil.update(cDobj);
    // The manager/owner/requester cache and the cached change details are cleared, so the next
    // reads in this thread see the saved ids.
    HashMap hMapLcl=cmUtil.thLocalRef.get();
            if(hMapLcl!=null)
            {
             hMapLcl.put("CMCOCRValues", null);
            }
            cmUtil.resetChangeDetailsInThreadLocal();
		logger.log(Level.FINE,"savecmcocrvalues() users to whom nonloginkeys to be deleted:"+delUsersNK);

      	//notifying roles
		if(!delUsersNK.isEmpty())
		  {
		  	cmUtil.deleteNonLoginKeys(changeId,delUsersNK);
			cmUtil.notifyRemovedUsers(delUsers,changeId);
		  }
		// notifyRoles is called even when no role gained a user, with an empty map.
		cmUtil.notifyRoles(addedUsers,changeId);
  	}

  	/**
  	 * Delegates to CMQueryUtil.disableTempField with the given DataObject.
  	 */
  	public boolean disableTemplateField(DataObject daObj) throws Exception
  	{
  		return cmQUtil.disableTempField(daObj);
  	}
  	
  	/**
  	 * Returns the role ids the user holds on the change: mapped roles from the database plus
  	 * manager, owner, requester and CAB roles added by addCRoles. The result is cached per thread
  	 * under "RolesOfUser". That entry is not keyed by user or change, so later calls in the same
  	 * thread return the first result.
  	 */
  	public static ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception
        {
            ArrayList roleArr = null;
            HashMap hMapLcl=cmUtil.thLocalRef.get();
            if(hMapLcl!=null)
            {
            roleArr=(ArrayList) hMapLcl.get("RolesOfUser");
            }

            if(roleArr==null){
            roleArr=cmQUtil.getChangeRoleIDsOfUser(userid, changeid);
			cmSubmn.addCRoles(roleArr, userid, changeid);
            logger.log(Level.FINE,"getChangeRoleIDsOfUser() full roles list "+roleArr+" of user "+userid);
            if(hMapLcl==null){
            hMapLcl = new HashMap();
            hMapLcl.put("RolesOfUser",roleArr);
            cmUtil.thLocalRef.set(hMapLcl);
            }
            else
            {
            hMapLcl.put("RolesOfUser",roleArr);
            }
            }
        return roleArr;
        }
		
	/**
	 * Adds role ids for the fixed roles the user fills. A user who is manager, owner and requester
	 * gets all three, and CAB is added when the CAB check finds a row. Role ids are found by
	 * internal name; a role not defined leaves its id null.
	 */
	private void addCRoles(ArrayList roleArr,String userid,String changeid) throws Exception
	{
		logger.log(Level.FINE,"addCRoles() The roles "+roleArr+" currently  for the user:"+userid);
		DataObject chgDo = null;
		Long cid = new Long(changeid);
        HashMap hMapLcl=cmUtil.thLocalRef.get();
            if(hMapLcl!=null)
            {
          // The change row is taken from the per-thread "ChangeDetails" entry when present,
          // otherwise through the cached lookup in ChangeManagementUtil.
          chgDo = (DataObject)hMapLcl.get("ChangeDetails");
            }
		if(chgDo == null)
		{
			chgDo = cmUtil.getChangeDetailsFromThreadLocal(cid);
		}
		Long cmRlId = null, coRlId = null, crRlId = null, cabRlId = null;
		ReadOnlyMap<Long, String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
		for(Iterator<Long> ir = idVsName.keySet().iterator(); ir.hasNext(); )
		{
			Long id = ir.next();
			String name = idVsName.get(id);
			if(name.equals("ChangeManager"))
			{
				cmRlId = id;
			}
			if(name.equals("ChangeOwner"))
			{
				coRlId = id;
			}
			if(name.equals("ChangeRequester"))
			{
				crRlId = id;
			}
			if(name.equals("CAB"))
			{
				cabRlId = id;
			}
		}
		
		Row cdRow = chgDo.getRow("ChangeDetails");
		Long cmId = (Long)cdRow.get("CHANGEMANAGERID");
		Long coId = (Long)cdRow.get("TECHNICIANID");
		Long crId = (Long)cdRow.get("INITIATORID");
		// User ids are compared as decimal strings, because userid arrives as a String.
		if(cmId != null && userid.equals(cmId.toString()))
		{
			roleArr.add(cmRlId);
		}
		if(coId != null && userid.equals(coId.toString()))
		{
			roleArr.add(coRlId);
		}
		if(crId != null && userid.equals(crId.toString()))
		{
			roleArr.add(crRlId);
		}
		DataObject dobj = cmQUtil.checkUserAsChangeCAB(userid, changeid);
		if(!dobj.isEmpty())
		{
			roleArr.add(cabRlId);
		}
		logger.log(Level.FINE,"addCRoles() The roles "+roleArr+" added for the user:"+userid);
	}
	
	/**
	 * Wraps the same result as getBasicChangeDetails under the single key "SUBMISSION".
	 */
	public HashMap<String, HashMap> getChangeDetails(String changeId, Long userId) throws Exception
	{
		HashMap submnVals = getSubmissionDetails(changeId, userId);
		HashMap<String,HashMap> changeDetails = new HashMap<String, HashMap>();
		changeDetails.put("SUBMISSION",submnVals);
		logger.log(Level.FINE, "getChangeDetails(): Change Details:" + changeDetails + " for given change" + changeId);
		return changeDetails;
	}

	private HashMap getSubmissionDetails(String changeId, Long userId) throws Exception
	{
		return getBasicChangeDetails(changeId, userId);
	}
       	 
     
    /**
     * "services" gives the SERVICEID values of ChangeToService, and "assets" the CIID values of
     * ChangeToCI. Any other name, or a missing table, gives an empty list.
     */
    public ArrayList<Long> getFieldValuesAsList(String fieldName, DataObject dataObject)
    		throws Exception
   {
     	ArrayList<Long> fieldList = new ArrayList<Long>();
     	if(fieldName.equals("services")&& dataObject.containsTable("ChangeToService"))
     	{
     		Iterator itr = dataObject.getRows("ChangeToService");
     		while(itr.hasNext())
     		{
     			Row servRow = (Row)itr.next();
     			fieldList.add((Long)servRow.get("SERVICEID"));
     		}
     	}
     	else if(fieldName.equals("assets") && dataObject.containsTable("ChangeToCI"))
     	{
     		Iterator itr = dataObject.getRows("ChangeToCI");
     		while(itr.hasNext())
     		{
     			Row ciRow = (Row)itr.next();
     			Long ciid = (Long)ciRow.get("CIID");
				fieldList.add(ciid);
     		}
     	}
     	logger.log(Level.FINE,"getFieldValuesAsList(): fieldName:"+fieldName+" values as fieldList:"+fieldList);
     	return fieldList;
    }
    
    /**
     * Same update for callers with no template switch; templateChanged is false.
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency) throws Exception
    {
    	updateCMDB(currentStatus, newStatus, servicesMap, assetsMap, isEmergency, false);    	
    }

    /**
     * Keeps per-service and per-asset usage counts under "Change" or "EmergencyChange". If both
     * statuses are null it does nothing. Open to closed decrements removed and unchanged items.
     * Open to open increments added and decrements removed. Closed to open increments added and
     * unchanged. Closed to closed does nothing. Example: {1,2} edited to {2,3} while open
     * increments 3 and decrements 1; closing instead decrements 1 and 2.
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency,Boolean templateChanged) throws Exception
    {
		logger.log(Level.INFO,"updateCMDB():vals passed-- currentStatus:"+currentStatus+
		" newStatus:"+newStatus+" servicesmap:"+servicesMap+" assetsMap:"+assetsMap);
        if(currentStatus == null && newStatus == null)
	      {
	      	return;
	      }
	   String module = "Change";
	   if (isEmergency)
	   {
	   	module = "EmergencyChange";
	   }
	   List<Long> servicesNochange = null;
	   List<Long> servicesRemoved = null;
	   List<Long> servicesAdded = null;
	   List<Long> assetsNochange = null;
	   List<Long> assetsRemoved = null;
	   List<Long> assetsAdded = null;
	   if(servicesMap != null)
	     {
	   	  servicesNochange    = (ArrayList)servicesMap.get("Nochange");
	  	  servicesRemoved     = (ArrayList)servicesMap.get("Removed");
	 	  servicesAdded       =(ArrayList)servicesMap.get("Added");
	   }
	   if(assetsMap != null)
	     {
	   	  assetsNochange    = (ArrayList)assetsMap.get("Nochange");	   
	   	  assetsRemoved     = (ArrayList)assetsMap.get("Removed");  
	   	  assetsAdded       = (ArrayList)assetsMap.get("Added");  	   	  
	   }
	   // Closed means the Completed or Canceled status of the Close stage; any other status counts
	   // as open.
	   Long compStId = cmAdmin.getStatusId(cmAdmin.getStageId("Close"),"Completed");
	   Long cnclStId = cmAdmin.getStatusId(cmAdmin.getStageId("Close"),"Canceled");
	   if(!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId) && (newStatus.equals(compStId) || newStatus.equals(cnclStId)))
	     {
	     	logger.log(Level.FINE,"updateCMDB(): case1: decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
		logger.log(Level.FINE,"updateCMDB(): case1: decrementing Removed services:"+servicesRemoved+"AssetRemoved:"+assetsRemoved);
	    	if(servicesRemoved != null && !servicesRemoved.isEmpty())
	     	 {
		  for(Long service : servicesRemoved)
		{
	     		hdCmdbUtil.decrementCount(service,module,"service");
		}
	      	}
	 	if(assetsRemoved != null && !assetsRemoved.isEmpty())
	    	 {
			for(Long asset : assetsRemoved)
			{
		 	 hdCmdbUtil.decrementCount(asset,module,"asset");
			}
	       	}
		if(servicesNochange != null && !servicesNochange.isEmpty())
	     	{
		for(Long service : servicesNochange)
		{
	     		hdCmdbUtil.decrementCount(service,module,"service");
		}
	      	}
	 	if(assetsNochange != null && !assetsNochange.isEmpty())
	    	 {
			for(Long asset : assetsNochange)
			{
		 	 hdCmdbUtil.decrementCount(asset,module,"asset");
			}
	       	}

	     }
	    else if(!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId) &&  !newStatus.equals(compStId) && !newStatus.equals(cnclStId))
	     {
	       logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
		 logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Added services:"+servicesAdded+"AssetAdded:"+assetsAdded);
	         logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Removed services:"+servicesRemoved+"AssetRemoved:"+assetsRemoved);
	   	if(servicesAdded != null && !servicesAdded.isEmpty())
	     	 {
		  for(Long service : servicesAdded)
		{
	     		hdCmdbUtil.incrementCount(service,module,"service");
		}
	      	}
	   	if(assetsAdded != null && !assetsAdded.isEmpty())
	    	{
			for(Long asset : assetsAdded)
			{
		 	hdCmdbUtil.incrementCount(asset,module,"asset");
			}
	       }
		if(servicesRemoved != null && !servicesRemoved.isEmpty())
	     	 {
		for(Long service : servicesRemoved)
		{
	     		hdCmdbUtil.decrementCount(service,module,"service");
		}
	      	}
	 	if(assetsRemoved != null && !assetsRemoved.isEmpty())
	    	 {
			for(Long asset : assetsRemoved)
			{
		 	 hdCmdbUtil.decrementCount(asset,module,"asset");
			}
	       	}
	 	}
	      else if((currentStatus.equals(compStId) || currentStatus.equals(cnclStId)) &&  (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)))
	         {
	           logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
	   	logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing Added services:"+servicesAdded+"AssetAdded:"+assetsAdded);
		logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing nochange services:"+servicesNochange+"Assetnochange:"+assetsNochange);
	    	 if(servicesAdded != null && !servicesAdded.isEmpty())
	     	 {
		for(Long service : servicesAdded)
		{
	     	hdCmdbUtil.incrementCount(service,module,"service");
		}
	     	 }
	        if(assetsAdded != null && !assetsAdded.isEmpty())
	     	{
			for(Long asset : assetsAdded)
			{
		 	hdCmdbUtil.incrementCount(asset,module,"asset");
			}
	       	}
		if(servicesNochange != null && !servicesNochange.isEmpty())
		{
			for(Long service : servicesNochange)
			{
				hdCmdbUtil.incrementCount(service,module,"service");
			}
		}
	        if(assetsNochange != null && !assetsNochange.isEmpty())
		{
			for(Long asset : assetsNochange)
			{
				hdCmdbUtil.incrementCount(asset,module,"asset");
			}
		}
    	}
	 //In case of template change
	 if(!(newStatus.equals(compStId) || newStatus.equals(cnclStId) ) && templateChanged && isEmergency)
	 {
		//Decrement for change and increment for emergencychange
                       for(Long service : servicesNochange)
                       {
                                       hdCmdbUtil.decrementCount(service,"Change","service");
                       }
                       for(Long asset : assetsNochange)
                       {
                                       hdCmdbUtil.decrementCount(asset,"Change","asset");
                       }
                       for(Long service : servicesNochange)
                       {
                                       hdCmdbUtil.incrementCount(service,"EmergencyChange","service");
                       }
	               for(Long asset : assetsNochange)
                       {
                                       hdCmdbUtil.incrementCount(asset,"EmergencyChange","asset");
                       }


	  }
	  else if(!(newStatus.equals(compStId) || newStatus.equals(cnclStId) ) && templateChanged && !isEmergency )
           	{
		for(Long service : servicesNochange)
                       {
                                       hdCmdbUtil.incrementCount(service,"Change","service");
                       }
                       for(Long asset : assetsNochange)
                       {
                                       hdCmdbUtil.incrementCount(asset,"Change","asset");
                       }
                       for(Long service : servicesNochange)
                       {
                                       hdCmdbUtil.decrementCount(service,"EmergencyChange","service");
                       }
                       for(Long asset : assetsNochange)
                       {
                                       hdCmdbUtil.decrementCount(asset,"EmergencyChange","asset");
                       }



           	}
	 }

     /**
      * Fills the two given lists in place for the change, through CMQueryUtil.
      */
     public void getServicesAssetsList(Long changId,ArrayList serList,ArrayList assList) throws Exception
     {
         cmQUtil.getServicesAssetsList(changId,serList,assList);
     }
     
    /**
     * Applies a template's default role users to a new change. It reads the template and site from
     * the cached change, keeps rows whose FIELD_INDEX is not -1 and whose user passes
     * isTemplateDefaultUserAllowed, then groups them by role. saveChangeRoles ("editRoles")
     * replaces only those roles' holders, under the acting user. Nothing is saved when no user
     * qualifies.
     */
    public void associateTemplateRolesToChange(Long changeId) throws Exception
	{
		DataObject changeDetails = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId);
		Long templateId = (Long) changeDetails.getFirstValue("ChangeDetails", "TEMPLATEID");
		Long changeSite = (Long)changeDetails.getFirstValue("ChangeDetails", "SITEID");
		DataObject rolesDO = ChangeTemplateUtil.getInstance().getChangeTemplateRolesDO(templateId);
		HashMap<Long, ArrayList<String>> roleVsUsers = new HashMap<Long, ArrayList<String>>();
		HashMap<Long, String[]> roleVsUsersArray = new HashMap<Long, String[]>();
		HashMap<Long, Long> requesterAccountMap = getRequesterAccountMapForTemplate(templateId);
		Criteria critField = new Criteria(Column.getColumn("ChangeTplt_Roles", "FIELD_INDEX"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
		Iterator it = rolesDO.getRows("ChangeTplt_Roles_DefVal", critField);
		while(it.hasNext())
		{
			Row rowRoles = (Row) it.next();
			Long roleId = (Long)rowRoles.get("ROLEID");
			Long userId = (Long)rowRoles.get("USERID");
			if(isTemplateDefaultUserAllowed(roleId, userId, changeSite, requesterAccountMap))
			{
				if(roleVsUsers.containsKey(roleId))
				{
					roleVsUsers.get(roleId).add(userId.toString());
				}
				else
				{
					roleVsUsers.put(roleId, new ArrayList<String>(Arrays.asList(userId.toString())));
				}
			}
		}
		for(Long roleId : roleVsUsers.keySet())
		{
			String[] users = new String[roleVsUsers.get(roleId).size()];
			roleVsUsersArray.put(roleId, roleVsUsers.get(roleId).toArray(users));
		}
		if(!roleVsUsers.isEmpty())
		{
			saveChangeRoles(roleVsUsersArray, changeId, ServiceDeskUtil.getInstance().getUserId());
		}
	}
		
	/**
	 * Returns an empty map in this class; it is protected so a subclass can supply
	 * requester-to-account data for the allowed-user check.
	 */
	protected HashMap<Long, Long> getRequesterAccountMapForTemplate(Long templateId) throws Exception
	{
		HashMap<Long, Long> requesterAccountMap = new HashMap<Long, Long>();
		return requesterAccountMap;
	}
	
	/**
	 * A default user is allowed when the role is open to all users or the user's site mapping
	 * contains the change's site. requesterAccountMap is not read here.
	 */
	protected boolean isTemplateDefaultUserAllowed(Long roleId, Long userId, Long changeSite, HashMap<Long, Long> requesterAccountMap) throws Exception
	{
		if(CMQueryUtil.getInstance().isRoleAllUsers(roleId) || HdServiceDeskUtil.getInstance().getUserSiteMappingCache(userId).contains(changeSite))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces the change's linked CIs in one user transaction. values is a JSON array whose items
	 * become id strings through toString, e.g. [5,"9"] gives "5","9". The links are synced by
	 * updateAssetDetails, saved, and the CMDB counts updated with the status unchanged on both
	 * sides. Any failure rolls back and is rethrown; otherwise the transaction commits.
	 */
	public void updateCIsForChange(Long changeID, Long userID, String values) throws Exception
	{
	      	JSONObject jsonObject = new JSONObject();
	      	ResourcesUtil.getInstance().getUserTransaction().begin();
	      	try
	      	{
					DataObject changeDO = getChangeDO(changeID);
					JSONArray ar = new JSONArray(values);
					String[] mapValues = new String[ar.length()];
                    Boolean isEmergency = (Boolean)changeDO.getValue("ChangeDetails","ISEMERGENCY",new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), changeID, QueryConstants.EQUAL));
					for(int i = 0; i < ar.length(); i++) {
						mapValues[i] = ar.get(i).toString();
					}
					List<Long> currentAssetList = new ArrayList<Long>();
					List<Long> newAssetList = new ArrayList<Long>();
					updateAssetDetails(changeDO,mapValues,changeID,currentAssetList,newAssetList);
					ResourcesUtil.getInstance().update(changeDO);
					if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
	                	Long currentStatus = (Long)changeDO.getFirstValue("ChangeDetails","WFSTATUSID");
	                	HashMap assetDiffMap = ProblemAndChangeUtil.getInstance().getDifferenceMap(currentAssetList,newAssetList);
	                	 // Passing the same status twice selects the open-to-open or
	                	 // closed-to-closed case of updateCMDB, so only added and removed CIs
	                	 // affect counts, and only while the change is open.
	                	 updateCMDB(currentStatus,currentStatus,null,assetDiffMap, isEmergency);
	                }
			}
	      	catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception while updating CIs for Change "+e.getMessage());
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				throw e;
			}
	      	ResourcesUtil.getInstance().getUserTransaction().commit();
	               
	}
	 /**
	  * Replaces the change's services in one user transaction. The JSON array is turned into id
	  * strings and passed as SERVICEID to the shared inline update for basic fields. A failure
	  * rolls back and is rethrown; success commits.
	  */
	 public void updateServicesForChange(Long changeID, Long userID, String values) throws Exception
     {
           JSONObject jsonObject = new JSONObject();
           ResourcesUtil.getInstance().getUserTransaction().begin();
           try
           {
                                        JSONArray ar = new JSONArray(values);
                                        String[] mapValues = new String[ar.length()];
                                        for(int i = 0; i < ar.length(); i++) {
                                                mapValues[i] = ar.get(i).toString();
                                        }
                                        HashMap map = new HashMap();
                                        map.put("SERVICEID",mapValues);
                  pcUtil.inlineUpdateOnBasicFields(changeID,"Change","SERVICEID",map);

           }
           catch(Exception e)
           {
                e.printStackTrace();
                logger.log(Level.SEVERE,"Exception while updating Services for Change "+e.getMessage());
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                throw e;
           }
           ResourcesUtil.getInstance().getUserTransaction().commit();

    }
	
	/**
	 * Both list getters delegate to CMQueryUtil and return its lists unchanged.
	 */
	public ArrayList getAssetsForChange(Long changeId) throws Exception
	{
		return cmQUtil.getAssetsForChange(changeId);
	}
	
	public ArrayList getServicesForChange(Long changeId) throws Exception
	{
		return cmQUtil.getServicesForChange(changeId);
	}
}
