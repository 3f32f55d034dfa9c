/*
 * Manages change templates. It builds the list of form fields for a template, reads and caches
 * each template's field rules, creates and updates template records, and clears values in existing
 * changes when an update takes fields off the form. Most reads delegate to the helpers that
 * getInstance stores in the static fields, so getInstance must have run before any instance method
 * uses cmQUtil, cmCQUtil, cmUtil, hdUtil or sdUtil. Building a form runs getDefaultFields and
 * getUDFFields, then applies default values and the CT_FieldChar rules, then clones each field.
 * Saving turns a FieldDetail list into template, default-value, UDF, description, change-manager
 * and per-field CT_FieldChar rows.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeTemplateUtil {	



	/**
	 * The single shared instance. getInstance creates it on its first call and returns the same
	 * object after that.
	 */
	private static ChangeTemplateUtil changeTemplateUtil=null;
	private static Logger logger = Logger.getLogger(ChangeTemplateUtil.class.getName());
	/**
	 * Filled by the static block below with 23 table names; the constructor argument only sets the
	 * starting capacity.
	 */
	private static ArrayList changeTemplateTableNames = new ArrayList(18);
	public final String defaultTemplate = "General Template";

	/**
	 * These helper references are null until the first getInstance call assigns them, and they are
	 * shared by every method that reads template data.
	 */
	public static DataAccessUtil dataAccess = null;
	public static ChangeManagementUtil cmUtil = null;
	public static HdServiceDeskUtil hdUtil = null;
	public static ServiceDeskUtil sdUtil = null;
	public static CMQueryUtil cmQUtil = null;
	public static CMCrossQueryUtil cmCQUtil = null;
	
	

	static {
		changeTemplateTableNames.add("LevelDefinition");
		changeTemplateTableNames.add("StatusDefinition");
		changeTemplateTableNames.add("ModeDefinition");
		changeTemplateTableNames.add("PriorityDefinition");
		changeTemplateTableNames.add("CategoryDefinition");
		changeTemplateTableNames.add("UrgencyDefinition");
		changeTemplateTableNames.add("ImpactDefinition");
		changeTemplateTableNames.add("RequestTypeDefinition");
		changeTemplateTableNames.add("QueueDefinition");
		changeTemplateTableNames.add("AaaUser");
		changeTemplateTableNames.add("HelpDeskCrew");
		changeTemplateTableNames.add("ChangeTemplate");
		changeTemplateTableNames.add("ChangeTplt_DefaultValues");
		changeTemplateTableNames.add("ChangeTplt_UDF");
		changeTemplateTableNames.add("CT_FieldChar");
		changeTemplateTableNames.add("ChangeTplt_Services");
		changeTemplateTableNames.add("ChangeTplt_Assets");
		changeTemplateTableNames.add("ChangeTplt_ChangeManager");
		changeTemplateTableNames.add("ChangeTplt_Desc");
		changeTemplateTableNames.add("ColumnAliases");
		changeTemplateTableNames.add("UDF_PickListValues");
		changeTemplateTableNames.add("SiteDefinition");
		changeTemplateTableNames.add("RiskDefinition");
	}


	/**
	 * Synchronized so that two first callers cannot both create an instance. If fetching a helper
	 * fails, the error is logged and the instance is still returned. The helpers after the failing
	 * one stay null, and because the instance is already stored, later calls do not try again.
	 */
	public static synchronized ChangeTemplateUtil getInstance() throws Exception{
		if(changeTemplateUtil == null) {
			changeTemplateUtil = new ChangeTemplateUtil();
			try
		    {
				dataAccess = DataAccessUtil.getInstance();
				cmUtil = ChangeManagementUtil.getInstance();
				hdUtil = HdServiceDeskUtil.getInstance();
				sdUtil = ServiceDeskUtil.getInstance();
				cmQUtil = CMQueryUtil.getInstance();
				cmCQUtil = CMCrossQueryUtil.getInstance();
		    }
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception Getting Instance of WorkOrderUtil ");
			}
		}
		return changeTemplateUtil;
	}


	/**
	 * Looks the ID up in the ID-to-name map from cmQUtil.getAllTemplates and returns null when no
	 * template has that ID.
	 */
	public String getTemplateName(Long tempId)throws Exception {	
		logger.log(Level.FINER,"gettemplatename() tempid::"+tempId);
		String tempName = null;				
		ReadOnlyMap templateNameMap = cmQUtil.getAllTemplates();
		tempName = (String) templateNameMap.get(tempId);
		logger.log(Level.FINER,"gettemplatename() tempname::"+tempName);
		return tempName;
	}


	public String getDefaultTemplateName() throws Exception{
		return cmQUtil.getDefaultTemplateName();	
	}

	/**
	 * Takes two lookups: first the default template's name from cmQUtil, then the ID for that
	 * name.
	 */
	public Long getDefaultTemplateID() throws Exception{
		Long tempId = null;
		String defaultTemp = getDefaultTemplateName();
		logger.log(Level.FINER,"getdefaulttemplateid() deftemp::"+defaultTemp);
		tempId = getTemplateId(defaultTemp);		
		return(tempId);
	}

	public Long getTemplateId(String tempName)throws Exception {
		return cmQUtil.getTemplateId(tempName);
	}	

	public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception
	{
		return cmQUtil.getChangeTemplateSQL(nameOrId);
	}
	

	/**
	 * Default values are matched by template name, not ID, so callers holding only an ID must
	 * resolve the name first, as getTemplateFieldDetails does.
	 */
	public void setTemplateDefaultValues(ArrayList fields, String changeTemplate) throws Exception{
		 cmCQUtil.setTemplateDefaultValues(fields,changeTemplate);		 
	}
	
	/**
	 * Returns the CT_FieldChar rules of every template from one cache entry, keyed
	 * CHANGE_TEMPLATE_CONFIGURATION and registered against the ChangeTemplate and CT_FieldChar
	 * tables. setFieldConstraints, getChangeTemplateFieldChar and getChangeTemplateActiveFields
	 * all read this one shared object and filter it by TEMPLATEID in memory.
	 */
	public DataObject getChgTpltConfiguration() throws Exception{
		
		List chgtpltConfigtables = new ArrayList();
		chgtpltConfigtables.add("ChangeTemplate");
		chgtpltConfigtables.add("CT_FieldChar");
		DataObject chgTpltConfigDO = (DataObject)(CacheManager.getCacheRepository().getFromCache("CHANGE_TEMPLATE_CONFIGURATION", chgtpltConfigtables, true));
		
		// On a cache miss, all CT_FieldChar rows of all templates are loaded in one query and
		// stored. They are then read back through the cache, so a hit and a miss both return what
		// getFromCache yields.
		if(chgTpltConfigDO == null){
			//if changetplt config details NULL then adding data into cache
			SelectQueryImpl chgTpltConfigSql = new SelectQueryImpl(Table.getTable("CT_FieldChar"));
			chgTpltConfigSql.addSelectColumn(Column.getColumn("CT_FieldChar", "*"));
			chgTpltConfigDO = DataAccess.get(chgTpltConfigSql);
			CacheManager.getCacheRepository().addToCache("CHANGE_TEMPLATE_CONFIGURATION", chgTpltConfigDO,chgtpltConfigtables);
			
			chgTpltConfigDO = (DataObject)(CacheManager.getCacheRepository().getFromCache("CHANGE_TEMPLATE_CONFIGURATION", chgtpltConfigtables, true));
		}		
		return chgTpltConfigDO;
	}


	/**
	 * Applies one template's rules to each field in place. It sets mandatory, position, row index
	 * and column index from the matching CT_FieldChar row. The user argument is only logged.
	 */
	public void setFieldConstraints(ArrayList fields, Long changeTemplate,String user) throws Exception{
		logger.log(Level.FINER,"setFieldConstraints() fields::"+fields+" changetemplate ::"+changeTemplate+" user::"+user);
		DataObject fcDO  = getChgTpltConfiguration();
		Criteria tpltCr = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),changeTemplate,0);		
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			FieldDetail fd = (FieldDetail) fldIter.next();			
			String confTable = "CT_FieldChar";
			String fieldName = null;

			// UDF rules are stored under the field's display name. Built-in names are lowercased
			// and cut at the first "id", which gives the same FIELD_NAME form that
			// addChangeTemplate writes. For example, "CATEGORYID" becomes "category" and
			// "REASONFORCHANGEID" becomes "reasonforchange".
			if(fd.getIsUDF()){
				fieldName = fd.getDisplayName();
			}else{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx >= 0){
					fieldName = fieldName.substring(0,idx);
				}				
			}
			Criteria fldcr = tpltCr.and(new Criteria(Column.getColumn("CT_FieldChar","FIELD_NAME"),fieldName,0,false));
			Row mevRow = fcDO.getRow("CT_FieldChar", fldcr);			
			logger.log(Level.FINER,"setfieldconstraints() mevrow::"+mevRow);						
			// These are the values used when the template has no rule row for the field: not
			// mandatory, at position -1.
			Boolean mand = false;
			Integer pos = -1 ;
			// rid and cid are never read from the row, so each field's row and column index always
			// comes out as -1. Only MANDATORY and FIELD_INDEX come from the matched rule.
			Integer rid = -1;
			Integer cid = -1;
			if(mevRow != null){
				mand = (Boolean)  mevRow.get("MANDATORY");				
				pos = (Integer) mevRow.get("FIELD_INDEX");				
			}
			// A rule row whose MANDATORY or FIELD_INDEX column is null falls back to false or -1,
			// the same as a missing row.
			if(mand != null){
				fd.setMandatory(mand.booleanValue());
			}else{
				fd.setMandatory(false);
			}
			if(pos != null){
				fd.setPosition(pos.intValue());
			}else{
				fd.setPosition(-1);
			}
			if(rid != null){
				fd.setRowIndex(rid.intValue());
			}else{
				fd.setRowIndex(-1);
			}
			if(cid != null){
				fd.setColumnIndex(cid.intValue());
			}else{
				fd.setColumnIndex(-1);
			}
		}
	}


	/**
	 * Passes a null change object, so the allowed-value lists are built without any existing
	 * change's current values.
	 */
	public ArrayList getTemplateFieldDetails(Object changeTemplate,Long userId,String userTyp) throws Exception{
		return getTemplateFieldDetails(changeTemplate,null,userId,userTyp);
	}


	/**
	 * Reads one field's rule from the cached configuration and returns it under the keys
	 * colspanval, fieldIndex and mandatory. If the template has no row for fieldName, fieldRow is
	 * null and the first get throws a NullPointerException.
	 */
	public HashMap getChangeTemplateFieldChar(Long changeTemplateId,String fieldName)throws Exception{
		HashMap returnMap = new HashMap();
		DataObject dObj = getChgTpltConfiguration();
		Criteria tpltCr = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),changeTemplateId,0);
		
		Row fieldRow = dObj.getRow("CT_FieldChar",tpltCr.and(new Criteria(new Column("CT_FieldChar","FIELD_NAME"),fieldName,2)));
		
		returnMap.put("colspanval", fieldRow.get("COLSPANVAL"));
		returnMap.put("fieldIndex", fieldRow.get("FIELD_INDEX"));
		returnMap.put("mandatory", fieldRow.get("MANDATORY"));
		
		return returnMap;
	}

	/*Populate Corresponding template fields for forms.*/

	public ArrayList getTemplateFieldDetails(Object changeTemplate,DataObject chgDO,Long userId,String userTyp) throws Exception
	{
		logger.log(Level.FINER,"gettemplatefielddetails() changetplt::"+changeTemplate+" chgdo::"+chgDO+" userId::"+userId+" usertype::"+userTyp);

		long startTime = 0L;		
		long endTime = 0L;
		startTime = System.nanoTime();		
		String templateName = "";
		Long changeTemplateID = null;
		logger.log(Level.FINE, "in getTemplateFieldDetails >> changeTemplate:"+changeTemplate+" userType:"+userTyp);
		// A null or empty argument selects the default template. Otherwise a numeric value is
		// taken as an ID, so "302" gives ID 302 and then its name. A non-numeric value such as
		// "Emergency Fix" fails to parse and is used as the name.
		if((changeTemplate != null) && (!changeTemplate.equals("")))
		{			
			try {
				changeTemplateID = new Long(changeTemplate.toString());
				templateName = getTemplateName(changeTemplateID);
			}catch(NumberFormatException nfe){				
				templateName = changeTemplate.toString();				
			}catch(Exception ue){
				// Any other failure is only logged. The name stays "" and the ID keeps whatever
				// value it had been given.
				logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :"+changeTemplate,ue);
			}			
		}
		else
		{
			templateName = getDefaultTemplateName();			
		}
		// This runs when only a name is known, either from the default lookup or from a
		// non-numeric argument. The ID is needed for the rule lookup in setFieldConstraints.
		if(changeTemplateID == null){
			changeTemplateID = getTemplateId(templateName);	
		}
		// The order matters: built-in fields come first, then UDFs. Default values are set before
		// the constraints, and setFieldConstraints then overwrites each field's mandatory flag and
		// position.
		ArrayList fields = new ArrayList(25);		
		fields.addAll(getDefaultFields(chgDO,userId));
		logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size "+fields.size());
		fields.addAll(getUDFFields());
		logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size "+fields.size());
		setTemplateDefaultValues(fields,templateName);
		setFieldConstraints(fields,changeTemplateID,userTyp);

		//cloning fields so each caller gets its own copies
		ArrayList clonedFields = new ArrayList(fields.size());
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail) fdIter.next();
			FieldDetail fdCloned = (FieldDetail) fd.clone();
			clonedFields.add(fdCloned);
		}
		logger.log(Level.FINER,"gettemplatefielddetails() fieldinfo::"+clonedFields);		
		return clonedFields;
	}

	/**
	 * Returns the names of the template's fields from the cached rules. FIELD_INDEX is filtered
	 * against -1, the position that updateChangeTemplate treats as taken off the form. Any name
	 * found as a key in cmUtil's UDF alias map is replaced by its mapped value. Non-UDF names are
	 * returned in their normalized form, such as "category".
	 */
	public ArrayList<String> getChangeTemplateActiveFields(Long templateID) throws Exception
	{
		HashMap<String, String> udfFields = cmUtil.getUDFAliasesMap();			
		ArrayList<String> tplActiveFields = new ArrayList<String>();
		DataObject chgTpltConfig = getChgTpltConfiguration();
		Criteria activeFieldsCr = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"),templateID,0);
		
		activeFieldsCr = activeFieldsCr.and(new Criteria(Column.getColumn("CT_FieldChar","FIELD_INDEX"),Integer.valueOf(-1),1));
		Iterator<Row> activeFields = chgTpltConfig.getRows("CT_FieldChar",activeFieldsCr);
		while(activeFields.hasNext())
		{
			Row field = activeFields.next();
			String fieldname = field.get("FIELD_NAME").toString();			
			if(udfFields.containsKey(fieldname))
			{
				fieldname = udfFields.get(fieldname);
			}
			tplActiveFields.add(fieldname);
		}

		return tplActiveFields;
	}



	/* Get all UDF fields for changes*/

	public ArrayList getUDFFields() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("UDF_PickListValues");
		ArrayList ufl =  null;
		ufl = new ArrayList();
		DataObject udfDO =  (DataObject)(com.adventnet.servicedesk.util.CacheUtil.getFromCache("CHANGE_UDF_FIELD_DETAILS", tableNames, true));
		// On a miss, only the ColumnAliases rows whose TABLENAME is Change_Fields are loaded and
		// cached.
		if(udfDO == null){
			udfDO = DataAccessUtil.getInstance().get("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "Change_Fields", 0));

			com.adventnet.servicedesk.util.CacheUtil.addToCache("CHANGE_UDF_FIELD_DETAILS", udfDO, tableNames);
		}
		Iterator rows = udfDO.getRows("ColumnAliases");
		while(rows.hasNext()){
			Row urow = (Row) rows.next();
			String id = (String) urow.get("COLUMNNAME");
			String name = (String) urow.get("ALIASNAME");
			String type = (String) urow.get("FIELD_TYPE");
			FieldDetail fd = new FieldDetail(id,name,type);
			fd.setIsUDF(true);
			fd.setFormName(id);
			fd.setColspan(1);
			ArrayList pickListValues = new ArrayList();
			HashMap listVlaues = new HashMap();
			// Pick-list values are queried for each such field on every call and are not cached.
			// The list keeps the row order, and the map holds each value under itself. Other field
			// types get an empty list and an empty map.
			if(type.equals("Pick List")){
				Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"), "Change_Fields", 0);
				plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"), id, 0));
				DataObject uplvDO = DataAccessUtil.getInstance().get("UDF_PickListValues", plCR);
				Row val = null;
				logger.log(Level.FINE, "uplvDO "+uplvDO);
				Iterator plRows = uplvDO.getRows("UDF_PickListValues");
				while(plRows.hasNext()){
					Row plRow = (Row) plRows.next();
					val = plRow;
					String value = (String) val.get("VALUE");
					pickListValues.add(value);
					listVlaues.put(value, value);
				}
			}
			fd.setAllowedValues(pickListValues);
			fd.setListValues(listVlaues);
			ufl.add(fd);
		}
		logger.log(Level.FINER,"adding to chache UDF_FIELD_DETAILS :"+ufl.size()+"\n"+ufl);
		return ufl;
	}

	/*Fetch default fields of changes*/

	private ArrayList getDefaultFields(DataObject chgDO,Long userId) throws Exception {
		logger.log(Level.FINER,"getdefaultfields() chgdo::"+chgDO+" userid::"+userId);
		ArrayList fldList = new ArrayList();
		try{
			Row vals = null;
			if(chgDO != null){
				vals = chgDO.getRow("ChangeDetails");				
			}		
			// Three display names come from role definitions rather than resource keys. In
			// baseFLName they sit at the positions of TECHNICIANID, INITIATORID and
			// CHANGEMANAGERID.
			String changeManager = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"));
			String changeOwner = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"));
			String changeRequester = ChangeAdminUtil.getInstance().getRoleDisplayName(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"));
			String[] baseFLId =     
				{
					"WFSTAGEID",
					"WFSTATUSID",
					"RISKID",
					"PRIORITYID",
					"TECHNICIANID",
					"CATEGORYID",
					"SUBCATEGORYID",
					"ITEMID",
					"TITLE",
					"SITEID",
					"GROUPID",
					"DESCRIPTION",
					"INITIATORID",
					"CHANGEMANAGERID",
					"REASONFORCHANGEID",
					"SCHEDULEDSTARTTIME",
					"SCHEDULEDENDTIME",
					"CREATEDTIME",
					"COMPLETEDTIME",
					"STATUSCOMMENTS",
					"ISRETROSPECTIVE"
				};

			String[] problemFLId = 
				{				
					"CHANGETYPEID",
					"IMPACTID",
					"URGENCYID",
					"ASSETID",
					"SERVICEID"					
				};

			String [] baseFLName = 
				{
					"sdp.admin.change.stage",
					"sdp.admin.change.status",
					"sdp.admin.change.risk",
					"sdp.requests.common.priority",
					changeOwner,
					"sdp.requests.common.category",
					"sdp.common.subcategory",
					"sdp.common.item",
					"sdp.change.rfc.title",
					"sdp.requests.common.site",
					"sdp.requests.common.queue",
					"sdp.requests.common.desc",
					changeRequester,
					changeManager,
					"sdp.admin.change.reasonforchange",
					"sdp.tasks.ScheduledStartTime",
					"sdp.tasks.ScheduledEndTime",
					"sdp.change.createdtime",
					"sdp.change.completedtime",
					"sdp.change.rfc.status.comments",
					"sdp.change.rfc.retrospective"
				};


			String [] problemFLName = 
				{				
					"sdp.itil.common.changetype",
					"sdp.problem.impact",
					"sdp.itil.common.urgency",
					"sdp.itil.common.asset",
					"sdp.itil.common.serviceaffected"					
				};


			String [] baseFLType = 
				{
					"wfstage",
					"wfstatus",
					"risk",
					"priority",
					"technician",
					"category",
					"subcategory",
					"item",
					"title",
					"site",
					"group",
					"description",
					"RequestedBy",
					"changemanager",
					"reasonforchange",
					"scheduledstarttime",
					"scheduledendtime",
					"createdtime",
					"completedtime",
					"statuscomments",
					"isretrospective"
				};


			String [] problemFLType = 
				{				
					"changeType",
					"impact",
					"urgency",
					"asset",
					"service"
				};		
			
			String[] baseFLForm = 
				{
				"wfstage",
				"wfstatus",
				"risk",
				"priority",
				"technician",
				"category",
				"subCategory",
				"item",
				"title",
				"siteID",
				"groupID",
				"description",
				"RequestedBy",
				"changemanager",
				"reasonforchange",
				"scheduledstarttime",
				"scheduledendtime",
				"createdtime",
				"completedtime",
				"statuscomments",
				"isretrospective"
			};		
			
			String[] problemFLForm = 
				{				
						"changeType",
						"impact",
						"urgency",
						"asset",
						"service"
					};
			
			if(HdServiceDeskUtil.getInstance().getAllSite().size() <= 0){
				baseFLId = new String[]
					{
						"WFSTAGEID",
						"WFSTATUSID",
						"RISKID",
						"PRIORITYID",
						"TECHNICIANID",
						"CATEGORYID",
						"SUBCATEGORYID",
						"ITEMID",
						"TITLE",
						"SITEID",
						"GROUPID",
						"DESCRIPTION",
						"INITIATORID",
						"CHANGEMANAGERID",
						"REASONFORCHANGEID",
						"SCHEDULEDSTARTTIME",
						"SCHEDULEDENDTIME",
						"CREATEDTIME",
						"COMPLETEDTIME",
						"STATUSCOMMENTS",
						"ISRETROSPECTIVE"
					};
				baseFLName = new String[]
					{
						"sdp.admin.change.stage",
						"sdp.admin.change.status",
						"sdp.admin.change.risk",
						"sdp.requests.common.priority",
						changeOwner,
						"sdp.requests.common.category",
						"sdp.common.subcategory",
						"sdp.common.item",
						"sdp.change.rfc.title",
						"sdp.requests.common.site",
						"sdp.requests.common.queue",
						"sdp.requests.common.desc",
						changeRequester,
						changeManager,
						"sdp.admin.change.reasonforchange",
						"sdp.tasks.ScheduledStartTime",
						"sdp.tasks.ScheduledEndTime",
						"sdp.change.createdtime",
						"sdp.change.completedtime",
						"sdp.change.rfc.status.comments",
						"sdp.change.rfc.retrospective"
					};
				baseFLType = new String[]
					{
						"wfstage",
						"wfstatus",
						"risk",
						"priority",
						"technician",
						"category",
						"subcategory",
						"item",
						"title",
						"site",
						"group",
						"description",
						"RequestedBy",
						"changemanager",
						"reasonforchange",
						"scheduledstarttime",
						"scheduledendtime",
						"createdtime",
						"completedtime",
						"statuscomments",
						"isretrospective"
					};
				baseFLForm = new String[]
					{
						"wfstage",
						"wfstatus",
						"risk",
						"priority",
						"technician",
						"category",
						"subCategory",
						"item",
						"title",
						"siteID",
						"groupID",
						"description",
						"RequestedBy",
						"changemanager",
						"reasonforchange",
						"scheduledstarttime",
						"scheduledendtime",
						"createdtime",
						"completedtime",
						"statuscomments",
						"isretrospective"
					};
			}
			// The list is replaced here. If an exception is thrown before this point the method
			// returns an empty list. If one is thrown later, it returns the fields built so far,
			// because the catch below only prints the stack trace.
			fldList = new ArrayList();
			
			for(int i=0;i < baseFLId.length;i++){
				FieldDetail fd = new FieldDetail(baseFLId[i],baseFLName[i],baseFLType[i]);
				String fieldName = fd.getName();
				// The site field is left out entirely when hdUtil reports that sites are disabled.
				if(fieldName.equals("SITEID")){
					if(!hdUtil.isSiteEnabled()){
						continue;
					}
				}
				// Every template's CT_FieldChar rows are cached under CHANGE_DEFAULT_FIELDS. The
				// column span is taken from the first row whose FIELD_NAME equals this field's
				// type, for example "category". The lookup is not limited to one template, and a
				// field with no matching row keeps span 1.
				ArrayList tableNames = new ArrayList();
				tableNames.add("CT_FieldChar");				
				DataObject spanDO =  (DataObject)(com.adventnet.servicedesk.util.CacheUtil.getFromCache("CHANGE_DEFAULT_FIELDS", tableNames, true));
				if(spanDO == null){					
					spanDO = DataAccessUtil.getInstance().get("CT_FieldChar",(Criteria)null);
					CacheUtil.addToCache("CHANGE_DEFAULT_FIELDS", spanDO, tableNames);
				}
				int span = 1;				
				if(!spanDO.isEmpty()){
					Criteria spancri = new Criteria(new Column("CT_FieldChar","FIELD_NAME"),fd.getType(),0);
					Row spanrow = spanDO.getRow("CT_FieldChar",spancri);					
					if(spanrow != null)span = (Integer) spanrow.get("COLSPANVAL");
				}			
				fd.setColspan(span);	
				fd.setFormName(baseFLForm[i]);
				// The type is rewritten only after the span lookup, so the lookup still uses the
				// stored name "statuscomments".
				if(fd.getType().equals("statuscomments")){
					fd.setType("Multi Line");
				}
				if("WFSTATUSID".equals(fieldName)){

					Long stId = null;
					if(vals != null){
						stId = (Long) vals.get("WFSTATUSID");
					}
					// stId is the change's current status, or null when no change was given.
					ReadOnlyMap map  = ChangeAdminUtil.getInstance().getActiveStatusDefinition(stId);
					fd.setAllowedValues(cmUtil.getAsArrayList(map));
				}
				else if("WFSTAGEID".equals(fieldName)){
					ReadOnlyMap map  = ChangeAdminUtil.getInstance().getAllStageDefinition();
					fd.setAllowedValues(cmUtil.getAsArrayList(map));
				}
				else if("RISKID".equals(fieldName)){

					Long riskId = null;
					if(vals != null){
						riskId = (Long) vals.get("RISKID");
					}
	                    Hashtable ht= new Hashtable(SDUtil.riskDefinition(riskId));
	                    fd.setAllowedValues(hdUtil.getAsArrayList(ht));
				}
				
				else if("SITEID".equals(fieldName)){
					Long siteId = null;
					if(vals != null){
						siteId = (Long) vals.get("SITEID");
					}					
					Map sites = HdServiceDeskUtil.getInstance().getUserSites(userId);
					
					// This adds the change's current site when the user's own site map lacks it
					// and the name can be resolved. That way an existing change's site stays in
					// the list even if the user is not assigned to it.
					if(siteId != null && !sites.containsKey(siteId)){
						String siteName = sdUtil.getSiteName(siteId);
						if(siteName != null){
							sites.put(siteId,siteName);
						}
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(sites));
				}
				
				else if("CATEGORYID".equals(fieldName)){
					Long catId = null;
					if(vals != null){
						catId = (Long) vals.get("CATEGORYID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(catId)));
				}
				else if("PRIORITYID".equals(fieldName)){
					Long priId = null;
					if(vals != null){
						priId = (Long) vals.get("PRIORITYID");
					}					
					fd.setAllowedValues(hdUtil.getAsArrayList( WorkOrderUtil.getInstance().priorityDefinition(priId)));
				}
				else if("TECHNICIANID".equals(fieldName)){				
					TreeMap techHash = hdUtil.getAllTechnicianAsTree();
					fd.setAllowedValues(hdUtil.getAsArrayListTM(techHash));
				}
				else if("CHANGEMANAGERID".equals(fieldName)){
					// The change-manager list is the set of users holding the role whose ID
					// cmCQUtil.getSDCMRoleID returns.
					LinkedHashMap cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);		
					ArrayList cmList = hdUtil.getAsArrayList(cmHash,null,null,false);
					fd.setAllowedValues(cmList);
				}
				else if("GROUPID".equals(fieldName)){
					Map groupHash =  QueueUtil.getInstance().getAllQueues();
					fd.setAllowedValues(hdUtil.getAsArrayList(groupHash));
				}				
				else if("REASONFORCHANGEID".equals(fieldName)){					
					Long reasId = null;
					if(vals != null){
						reasId = (Long) vals.get("REASONFORCHANGEID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(ChangeAdminUtil.getInstance().getActiveReasonForChangeDetails(reasId)));
				}
				else if("ISRETROSPECTIVE".equals(fieldName)){
					fd.setAllowedValues(ServiceDeskUtil.getInstance().getYesNoCommonListForm());
				}
				fldList.add(fd);
			}

			// Problem fields skip the CT_FieldChar span lookup and always use span 1. ASSETID is
			// left out when the Assets module is disabled.
			for(int i=0;i < problemFLId.length;i++){
				
				if(problemFLId[i].equals("ASSETID")){
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
						continue;
					}
				}				
				FieldDetail fd = new FieldDetail(problemFLId[i],problemFLName[i],problemFLType[i]);
				String fieldName = fd.getName();
				fd.setColspan(1);
				fd.setFormName(problemFLForm[i]);
				if("CHANGETYPEID".equals(fieldName)){
					Long chgTypId = null;
					if(vals != null){
						chgTypId = (Long) vals.get("CHANGETYPEID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(ChangeAdminUtil.getInstance().getActiveChangeTypeDefinition(chgTypId)));

				}
				else if("URGENCYID".equals(fieldName)){
					Long urgId = null;
					if(vals != null){
						urgId = (Long) vals.get("URGENCYID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.urgencyDefinition(urgId)));

				}
				else if("IMPACTID".equals(fieldName)){
					Long impId = null;
					if(vals != null){
						impId = (Long) vals.get("IMPACTID");
					}
					fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.impactDefinition(impId)));
				}
				else if("SERVICEID".equals(fieldName)){

					fd.setAllowedValues(hdUtil.getAsArrayList(SDUtil.serviceDefinition()));
				}
				fldList.add(fd);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.FINER, "getdefaultfields() fldlist::"+fldList);

		return fldList;
	}


	/**
	 * Saves with no embedded images and no file path.
	 */
	public Long addChangeTemplate(String templateName, String comment,Boolean isEmergency, Boolean isDefault,Boolean isRetrospective, Long createdByID, ArrayList fieldList,String wfid) throws Exception
	{	
		return	addChangeTemplate(templateName,comment, isEmergency,isDefault, isRetrospective,createdByID,fieldList,  wfid,null,null);
	}	

	/**
	 * Creates a template and all its child rows in one DataObject and persists them with a single
	 * add. It then rewrites the description's image links, which needs the saved template ID, and
	 * saves again. Callers receive the new template ID, or a DataAccessException's error code as a
	 * Long, or null for any other failure.
	 */
	public Long addChangeTemplate(String templateName, String comment,Boolean isEmergency, Boolean isDefault,Boolean isRetrospective, Long createdByID, ArrayList fieldList,  String wfid,String[] imageList, String filePath) throws Exception
	{			

		logger.log(Level.FINER,"addchangetemplate() templatename::"+templateName+" comment::"+comment+" isemergency::"+isEmergency+" isdefault::"+isDefault+" isRetro::"+isRetrospective+" by::"+createdByID+" fldlist::"+fieldList+" wfid::"+wfid+" img::"+imageList+" filepath::"+filePath);		
		logger.log(Level.INFO, "inside addChangeTemplate"+isDefault);
		long timeInMillis = System.currentTimeMillis();
		StringBuffer templateBuf = new StringBuffer();
		try
		{
			DataObject ctDO = (DataObject)ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			DataObject defDO = null;
			Row ctfield = new Row("ChangeTplt_DefaultValues");	
			Row ctlist = new Row("ChangeTemplate");
			Row ctudf = new Row("ChangeTplt_UDF");	
			Row ctdesc = new Row("ChangeTplt_Desc");
			Row cmrow = new Row("ChangeTplt_ChangeManager");		

			ctlist.set("NAME",templateName);
			ctlist.set("COMMENTS",comment);
			ctlist.set("CREATEDBY",createdByID);
			ctlist.set("ISEMERGENCY",isEmergency);

			// When isDefault is true, the current default template's row is loaded and its
			// ISDEFAULT is set to false in defDO. That change is written only after the new
			// template has been saved. A null isDefault throws here and ends in the generic catch,
			// which returns null.
			if(ctlist.get("TEMPLATEID") != getDefaultTemplateID() && (isDefault)) {
				//Get default template DO
				Criteria defCri = new Criteria(new Column("ChangeTemplate","TEMPLATEID"),getDefaultTemplateID(),0);					
				defDO = DataAccessUtil.getInstance().get("ChangeTemplate",defCri);					
				Row defrow = defDO.getFirstRow("ChangeTemplate");
				defrow.set("ISDEFAULT",false);					
				defDO.updateRow(defrow);
				logger.log(Level.FINER,"addchangetemplate() defdo::"+defDO);
			}

			ctlist.set("ISDEFAULT",isDefault);
			
			// A null wfid or "0" means no workflow. Any other value must parse as a number, or the
			// NumberFormatException ends in the generic catch and the method returns null.
			if(wfid != null && !wfid.equals("0")){
				ctlist.set("WFID",new Long(wfid));
			}
			else{
				ctlist.set("WFID",null);
			}

			// Each child row takes TEMPLATEID from the unsaved ChangeTemplate row, which is how
			// they are linked to it within the data object.
			ctfield.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
			ctudf.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
			ctdesc.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
			cmrow.set("TEMPLATEID",ctlist.get("TEMPLATEID"));

			templateBuf.append("Template Name: \""+templateName+"\"\n");
			templateBuf.append("Comment: \""+comment+"\"\n");

			logger.log(Level.INFO, "no of fields : {0}",fieldList.size());

			Iterator fields = fieldList.iterator();
			while(fields.hasNext()) {

				FieldDetail fd = (FieldDetail)fields.next();
				try {
					// UDF values are routed by column name. A name containing "CHAR" is stored as
					// a string. A name containing "DATE" is converted with DateTime.dateInLong.
					// Anything else is parsed as a Long, so "42" becomes 42L. Null, "" and "null"
					// leave the column unset.
					if (fd.getIsUDF()) {
						if (fd.getName().indexOf("CHAR") >= 0) {
								ctudf.set(fd.getName(),(String) fd.getValue());
						} else if (fd.getName().indexOf("DATE") >= 0) {
							if (fd.getValue() != null && !(fd.getValue().toString().equals("null")) && !(fd.getValue().equals(""))) {
								Long dateLong = new Long(DateTime.dateInLong(fd.getValue().toString()));
								logger.log(Level.FINE, new StringBuilder().append("[").append(fd.getName()).append(":").append(":").append(fd.getValue()).append(":").append(dateLong).append("]").toString());
								ctudf.set(fd.getName(),dateLong);
							}
						} else if (fd.getValue() != null && !(fd.getValue().toString().equals("null")) && !(fd.getValue().equals(""))){
							ctudf.set(fd.getName(),new Long(fd.getValue().toString()));
						}
					}
					else{						
						// For built-in names containing "ID", ASSETID and SERVICEID carry a JSON
						// object whose keys are the IDs. For example, {"101":"a","102":"b"}
						// becomes two ChangeTplt_Assets rows, one for 101 and one for 102. For the
						// other ID fields, "0" stores null and any other value is parsed as a
						// Long.
						if(fd.getName().indexOf("ID") >= 0){
							if(fd.getValue() != null && !(fd.getValue().toString().equals("null")) && !(fd.getValue().equals(""))){
								if(fd.getName().equals("ASSETID")){
									JSONObject jsonObject = new JSONObject(fd.getValue().toString());
									Iterator afields = jsonObject.keys();
									while(afields.hasNext()){
										Row ctasset = new Row("ChangeTplt_Assets");
										String fldName = afields.next().toString();
										ctasset.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
										ctasset.set(fd.getName(),new Long(fldName));
										ctDO.addRow(ctasset);
									}									
								}
								else if(fd.getName().equals("SERVICEID")){
									JSONObject jsonObject = new JSONObject(fd.getValue().toString());
									Iterator sfields = jsonObject.keys();
									while(sfields.hasNext()){
										Row ctservice = new Row("ChangeTplt_Services");
										String fldName = sfields.next().toString();
										ctservice.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
										ctservice.set(fd.getName(),new Long(fldName));
										ctDO.addRow(ctservice);
									}									
								}
								else if(fd.getName().equals("CHANGEMANAGERID")){
									if(fd.getValue().toString().equals("0")){
										cmrow.set(fd.getName(),null);
									}else{
										cmrow.set(fd.getName(),new Long(fd.getValue().toString()));
									}
								}
								else{
									if(fd.getValue().toString().equals("0")){
										ctfield.set(fd.getName(),null);								
									}else{
										ctfield.set(fd.getName(),new Long(fd.getValue().toString()));
									}
								}
							}	
						}
						else if(fd.getName().equals("DESCRIPTION")){
							String desc = "";
							if(fd.getValue() != null){
								desc = (String)fd.getValue();
							}							
							ctdesc.set("DESCRIPTION",desc);
						}
						else if("Boolean".equals(fd.getMajorType())){
							if(fd.getValue() != null && (fd.getValue().toString()).trim().equalsIgnoreCase("true")){
								ctfield.set(fd.getName(),Boolean.TRUE);
							}else{
								ctfield.set(fd.getName(),Boolean.FALSE);
							}							
						}
						else if(!fd.getName().equals("INITIATORID") && !fd.getName().equals("SCHEDULEDSTARTTIME")
								&& !fd.getName().equals("SCHEDULEDENDTIME") && !fd.getName().equals("CREATEDTIME")
								&& !fd.getName().equals("COMPLETEDTIME")){
							ctfield.set(fd.getName(),(String) fd.getValue());	
						}
					}			
				}catch(Exception de){
					if(!(fd.getName().equals("REQUESTERDETAILS"))){
						logger.log(Level.SEVERE, "exception adding default value "+fd.getValue()+" for field "+fd.getName()+" in template "+templateName,de);
					}
				}				
				// Writes one rule row per field, named the same way setFieldConstraints looks it
				// up. A UDF uses its lowercased display name without cutting, and a built-in name
				// is cut at "id", so "WFSTATUSID" becomes "wfstatus". Description, title and
				// reasonforchange get colspan 2 and all other fields get 1.
				try{					
					String fieldName = null ;
					if(fd.getIsUDF()){
						fieldName = fd.getDisplayName().toLowerCase();
					}else{
						fieldName = fd.getName().toLowerCase();
					}
					int idx = fieldName.indexOf("id");
					if(idx >= 0 && !fd.getIsUDF()){
						fieldName = fieldName.substring(0,idx);
					}
					Row fcRow = new Row("CT_FieldChar");
					fcRow.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
					fcRow.set("FIELD_NAME",fieldName);
					fcRow.set("MANDATORY",Boolean.valueOf(fd.getMandatory()));			
					fcRow.set("FIELD_INDEX",Integer.valueOf(fd.getPosition()));				
					int colspan = 1;
					if(fieldName.equals("description") || fieldName.equals("title") || fieldName.equals("reasonforchange") ){
						colspan = 2;
					}
					fcRow.set("COLSPANVAL",Integer.valueOf(colspan));
					ctDO.addRow(fcRow);			
				}catch(Exception fe){
					logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+" in form ",fe);
				}			
			}
	
			// The parent and fixed child rows are added after the loop, so the data object already
			// holds the per-field asset, service and rule rows when they join it.
			ctDO.addRow(ctlist);
			ctDO.addRow(ctfield);
			ctDO.addRow(ctudf);			
			ctDO.addRow(ctdesc);
			ctDO.addRow(cmrow);
			
			// The description is read back from the saved object because updateImageURLInData
			// needs the stored TEMPLATEID. Its result replaces the description, and the second
			// update writes it.
			ctDO = ResourcesUtil.getInstance().add(ctDO);
			logger.log(Level.FINER,"addchangetemplate() added DO "+ctDO);
			ctdesc = ctDO.getRow("ChangeTplt_Desc");
			String desc = ServiceDeskUtil.getInstance().updateImageURLInData(((String)ctdesc.get("DESCRIPTION")),ctdesc.get("TEMPLATEID"),imageList,"ChangeTemplate",((String)null),filePath);			
			ctdesc.set("DESCRIPTION",desc);						
			ctDO.updateRow(ctdesc);
			
			ResourcesUtil.getInstance().update(ctDO);
			
			// The old default is cleared only after the new template has been stored.
			if(defDO != null){
				ResourcesUtil.getInstance().update(defDO);
			}

			Long ctid = (Long)ctDO.getFirstValue("ChangeTemplate","TEMPLATEID");
			logger.log(Level.FINER,"addchangetemplate() ctid::"+ctid);

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Id: \""+ctid+"\" has added.","",2,1);
			return ctid;
		}
		catch (DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Exception occured while adding new template",dae.getCause());
			// The error code is returned as if it were a template ID, so a caller cannot tell the
			// two apart by type alone.
			Long excErrorCode = Long.valueOf(new Integer(dae.getErrorCode()).longValue());
			dae.printStackTrace();			
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Error while adding change template",dae.toString(),1,1);
			return excErrorCode;
		}
		catch (Exception art)
		{
			logger.log(Level.SEVERE,"Exception occured while adding new template",art.getCause());
			art.printStackTrace(); 	
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Error while adding change template ",art.toString(),1,1);
			return null;
		}
	}

	/**
	 * Updates a template inside a user transaction. All of its CT_FieldChar rules are deleted and
	 * rewritten from fieldList. Any field whose old position was 0 or more and whose new position
	 * is below 0 is collected, and that field's value is then nulled in every change that uses the
	 * template. The method returns true after commit, and otherwise rolls back and rethrows.
	 */
	public Boolean updateChangeTemplate(String templateID, String templateName, String comment, Boolean isEmergency,Boolean isDefault, Boolean isRetrospective,ArrayList fieldList,Boolean forRequester,Boolean isDeleted,String wfid) throws Exception {
		logger.log(Level.FINER,"in updateRequestTemplate templateID:"+templateID);    	

		try {    		
			ArrayList removedFields = new ArrayList(5);
			StringBuffer templateBuf = new StringBuffer();
			ResourcesUtil.getInstance().getUserTransaction().begin();
			// The old rules are loaded before they are deleted, because the rule loop needs each
			// field's previous FIELD_INDEX to detect removed fields.
			Criteria oldRulesCR = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"), templateID, 0);
			DataObject oldRulesDO = DataAccessUtil.getInstance().get("CT_FieldChar", oldRulesCR);
			logger.log(Level.FINE, "old rules DO "+oldRulesDO);

			Criteria siteCrit1 = new Criteria(new Column("ChangeTplt_DefaultValues","TEMPLATEID"),templateID,0);
			// This is the SITEID currently saved for the template. It is compared below with the
			// submitted site to set siteChanged and newSiteID.
			Long oldSiteID = (Long) DBUtilities.getInstance().getResultObject("ChangeTplt_DefaultValues", siteCrit1, "SITEID");
			Boolean siteChanged = false;
			Long newSiteID = null;
			SelectQuery sql = getChangeTemplateSQL(templateID);
			logger.log(Level.FINER,"updatechangetemplate() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject ctDO = DataAccessUtil.getInstance().get(sql);
			DataObject defDO = null;
			// A missing template throws here. The generic catch then rolls back and rethrows.
			if(!ctDO.containsTable("ChangeTemplate"))
			{
				throw new Exception ("No Request Template exists with the given ID "+templateID);
			}
			Row ctfield = ctDO.getRow("ChangeTplt_DefaultValues");	
			Row ctlist = ctDO.getRow("ChangeTemplate");
			Row ctudf = ctDO.getRow("ChangeTplt_UDF");	
			Row ctdesc = ctDO.getRow("ChangeTplt_Desc");
			Row cmrow = ctDO.getRow("ChangeTplt_ChangeManager");		

			ctlist.set("NAME",templateName);
			ctlist.set("COMMENTS",comment);
			ctlist.set("ISEMERGENCY",isEmergency);
			String id = ctlist.get("TEMPLATEID").toString();
			String defid = getDefaultTemplateID().toString();
			// IDs are compared as strings. A non-default template that is made default clears the
			// current default's ISDEFAULT in defDO, which is saved after the template itself.
			if(!defid.equals(id) && (isDefault)) {
				//Unset the current default template
				Criteria defCri = new Criteria(new Column("ChangeTemplate","TEMPLATEID"),getDefaultTemplateID(),0);					
				defDO = DataAccessUtil.getInstance().get("ChangeTemplate",defCri);					
				Row defrow = defDO.getFirstRow("ChangeTemplate");
				defrow.set("ISDEFAULT",false);					
				defDO.updateRow(defrow);
			}
			ctlist.set("ISDEFAULT",isDefault);
			if(wfid == null || wfid.equals("0"))
			{
				ctlist.set("WFID",null);
			}
			else 
			{
				ctlist.set("WFID",new Long(wfid));
			}
			// A null isDeleted is stored as false.
			isDeleted = isDeleted == null ? false : isDeleted.booleanValue();
			ctlist.set("ISDELETED", isDeleted);

			templateBuf.append("Change Template updated : ");
			templateBuf.append("Template Id: \""+templateID+"\"");
			templateBuf.append("Name: \""+templateName+"\"");
			templateBuf.append(", Comments: \""+comment+"\"");

			// The old rules are deleted directly through persistence within the open transaction.
			// The loop below adds one fresh rule row for each submitted field.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(oldRulesCR);
			logger.log(Level.FINE, "no of fields : {0}",fieldList.size());

			Iterator fields = fieldList.iterator();
			while(fields.hasNext()) {
				FieldDetail fd = (FieldDetail)fields.next();
				try {
					String fieldName = fd.getName();
					Object fieldValue = fd.getValue();
					logger.log(Level.FINE, "Update template >>> checking field: "+fieldName);					
					// Unlike addChangeTemplate, an update can clear UDFs. A pick-list CHAR value
					// of "0" stores null. An empty or "null" DATE or numeric value stores null
					// instead of leaving the column unchanged.
					if(fd.getIsUDF()){						
						if(fieldName.indexOf("CHAR") >=0){
							if(fieldValue != null){
								if("0".equals(fieldValue.toString()) && fd.getMajorType().equalsIgnoreCase("Pick List")){
									ctudf.set(fieldName,null);
								}
								else{
										ctudf.set(fieldName,(String) fieldValue);
								}
							}
						}
						else if (fieldName.indexOf("DATE") >= 0) {
							if (fieldValue != null && !(fieldValue.toString().equals("null")) && !(fieldValue.toString().equals(""))) {
								Long dateLong = new Long(DateTime.dateInLong(fieldValue.toString()));							
								ctudf.set(fieldName,dateLong);
							}else{
								ctudf.set(fieldName,null);
							}
						}
						else if (fieldValue != null && !(fieldValue.toString().equals("null")) && !(fieldValue.toString().equals(""))){
							ctudf.set(fieldName,new Long(fieldValue.toString()));						
						}
						else{
							ctudf.set(fieldName, null);						
						}
					}
					else{
						if(fieldName.indexOf("ID") >= 0){
							
							if(fieldValue != null && !fieldValue.equals("null") && !fd.getValue().equals("")){
							
								// Existing asset links are deleted and that deletion is written at
								// once. The JSON keys then become new rows, and "0" means none,
								// through an empty JSON object. For example, {"7":"x"} leaves a
								// single ChangeTplt_Assets row for asset 7.
								if(fd.getName().equals("ASSETID")){
									
									//deleting previously associated assets
									Criteria acri = new Criteria(new Column("ChangeTplt_Assets","TEMPLATEID"),ctlist.get("TEMPLATEID"),0);
									ctDO.deleteRows("ChangeTplt_Assets", acri);
									ResourcesUtil.getInstance().update(ctDO);
									
									//adding new assets
									JSONObject jsonObject = new JSONObject();
									if(!fd.getValue().equals("0")){
										jsonObject = new JSONObject(fd.getValue().toString());
									}									
									Iterator afields = jsonObject.keys();
									while(afields.hasNext()){
										Row ctasset = new Row("ChangeTplt_Assets");
										String fldName = afields.next().toString();
										ctasset.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
										ctasset.set(fd.getName(),new Long(fldName));
										ctDO.addRow(ctasset);
									}	
								}
								else if(fd.getName().equals("SERVICEID")){
									
									//deleting previously associated service
									Criteria scri = new Criteria(new Column("ChangeTplt_Services","TEMPLATEID"),ctlist.get("TEMPLATEID"),0);
									ctDO.deleteRows("ChangeTplt_Services", scri);
									ResourcesUtil.getInstance().update(ctDO);
									
									//adding new service
									JSONObject jsonObject = new JSONObject();
									if(!fd.getValue().equals("0")){
										jsonObject = new JSONObject(fd.getValue().toString());
									}
									Iterator sfields = jsonObject.keys();
									while(sfields.hasNext()){
										Row ctservice = new Row("ChangeTplt_Services");
										String fldName = sfields.next().toString();
										ctservice.set("TEMPLATEID",ctlist.get("TEMPLATEID"));
										ctservice.set(fd.getName(),new Long(fldName));
										ctDO.addRow(ctservice);
									}	
								}
								
								else if(fd.getName().equals("CHANGEMANAGERID")){
									if(fd.getValue().toString().equals("0")){
										cmrow.set(fd.getName(),null);
									}else{
										cmrow.set(fd.getName(),new Long(fd.getValue().toString()));
									}
								}
								else{

									// "0" clears the column. For SITEID, with an old site of 5,
									// the value "0" sets siteChanged and leaves newSiteID null,
									// while "7" sets siteChanged and newSiteID to 7. Resubmitting
									// "5" changes neither.
									if(fieldValue.equals("0")){
										ctfield.set(fieldName,null);
										if(fieldName.equalsIgnoreCase("SITEID")){
											if(oldSiteID != null){
												//site removed in new change
												newSiteID = null;
												siteChanged = true;
											}
										}
									}
									else{
										ctfield.set(fieldName,new Long(fieldValue.toString()));
										if(fieldName.equalsIgnoreCase("SITEID")){
											if(oldSiteID == null || !oldSiteID.equals(new Long(fieldValue.toString()))){													
												//new site set on the template
												newSiteID = new Long(fieldValue.toString());
												siteChanged = true;
											}
										}
									}
								}
							}
						}
						
						else if(fieldName.equals("DESCRIPTION")){
							String desc = "";
							if(fieldValue != null){
								desc = (String)fieldValue;
							}							
							ctdesc.set("DESCRIPTION",desc);
						}						
						else if(fieldName.equals("ISRETROSPECTIVE")){
							// Boolean.valueOf gives true only for "true" in any case. Null or any
							// other string stores false.
							ctfield.set("ISRETROSPECTIVE",Boolean.valueOf((String)fieldValue));
						}
						else if(!fieldName.equals("INITIATORID") && !fieldName.equals("SCHEDULEDSTARTTIME")
								&& !fieldName.equals("SCHEDULEDENDTIME") && !fieldName.equals("CREATEDTIME")
									&& !fieldName.equals("COMPLETEDTIME")){
							ctfield.set(fieldName,(String) fieldValue);
						}
					}			
				}catch(Exception de){
					if(!(fd.getName().equals("REQUESTERDETAILS"))){
						logger.log(Level.SEVERE,"exception adding default value ["+fd.getValue()+"] for field "+fd.getName()+" in template "+templateName,de);	
						de.printStackTrace();
					}
				}				
				// Rule rows use the same names as addChangeTemplate. Here TEMPLATEID is taken from
				// the default-values row instead of the template row.
				try{					
					String fieldName = null ;
					if(fd.getIsUDF()){
						fieldName = fd.getDisplayName().toLowerCase();
					}else{
						fieldName = fd.getName().toLowerCase();
					}
					int idx = fieldName.indexOf("id");
					if(idx >= 0 && (!fd.getIsUDF())){
						fieldName = fieldName.substring(0,idx);
					}
					Row fcRow = new Row("CT_FieldChar");
					fcRow.set("TEMPLATEID",ctfield.get("TEMPLATEID"));
					fcRow.set("FIELD_NAME",fieldName);
					fcRow.set("MANDATORY",Boolean.valueOf(fd.getMandatory()));					

					// oldTechIndex is the field's position before this update, or null if the
					// template had no rule for it. With an old index of 3 and a new position of
					// -1, "category" is added to removedFields. A field that had no old rule is
					// never added.
					Integer oldTechIndex = (Integer) oldRulesDO.getValue("CT_FieldChar", "FIELD_INDEX", new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"), fieldName, 0));
					int colspan = 1;
					if(fieldName.equals("description") || fieldName.equals("title") || fieldName.equals("reasonforchange")){
						colspan = 2;
					}
					fcRow.set("COLSPANVAL",Integer.valueOf(colspan));
					fcRow.set("FIELD_INDEX",Integer.valueOf(fd.getPosition()));
					if(fd.getPosition() < 0 && oldTechIndex != null){						
						if(oldTechIndex.intValue() >= 0)	{						
							removedFields.add(fieldName);
						}
					}					
					ctDO.addRow(fcRow);
				}catch(Exception fe){
					logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+"["+fd.getDisplayName()+"] in form ",fe);
				}			
			}
			// updateRow only marks the rows as changed, and the single update call below writes
			// them together with the added rule, asset and service rows.
			ctDO.updateRow(ctlist);
			ctDO.updateRow(ctfield);
			ctDO.updateRow(ctudf);	
			ctDO.updateRow(ctdesc);
			ctDO.updateRow(cmrow);

			ctDO = ResourcesUtil.getInstance().update(ctDO);

			if(defDO != null){
				ResourcesUtil.getInstance().update(defDO);
			}
			logger.log(Level.FINER,"updatechangetemplate() added DO "+ctDO);
			// Existing changes are cleared before the commit, so that step is rolled back with the
			// rest if anything later fails.
			if(removedFields.size() > 0){
				setNullForRemovedFieldsForThoseChanges(templateID,removedFields);
			}
			if(siteChanged){
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
			logger.log(Level.INFO,"request template "+templateName+" updated successfully");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Template name: \""+templateName+"\" has updated.","",2,2);	

			return true;
		}
		catch (DataAccessException dae)
		{
			// DataAccessException rolls back through the user transaction and is rethrown after
			// logging. Other exceptions roll back through HdServiceDeskUtil.rollback.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			logger.log(Level.SEVERE,"Exception occured while updating  template",dae.getCause());
			Long excErrorCode = Long.valueOf(new Integer(dae.getErrorCode()).longValue());
			dae.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change template","Error while updating change template",dae.toString(),1,2);
			throw dae;
		}
		catch (Exception urt)
		{
			urt.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured while updating template: "+templateName,urt.getCause());
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Template", "Error while updating template.",urt.toString(),1,2);	
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Request Template.");

			throw urt;
		}
	}

	/**
	 * Collects the IDs of every change created from the template and nulls the removed fields in
	 * them. Built-in fields are cleared with one ChangeDetails update and UDFs with one
	 * Change_Fields update. The names are the normalized rule names, such as "category" or
	 * "changemanager".
	 */
	private void setNullForRemovedFieldsForThoseChanges(String templateID, ArrayList fieldNames) throws Exception {
		logger.log(Level.INFO, "In setNullForRemovedFieldsForThoseChanges() :: TemplateID: "+templateID+" RemovedFields List:: "+fieldNames);
		if(fieldNames == null || fieldNames.size() == 0){
			return;
		}

		SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sq1.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		Criteria c1 = new Criteria(Column.getColumn("ChangeDetails", "TEMPLATEID"), templateID, 0);
		sq1.setCriteria(c1);
		DataObject changeIds = DataAccessUtil.getInstance().get(sq1);
		List changeIdList = new ArrayList();
		if(changeIds != null)
		{
			for(Iterator changeIdsItr = changeIds.getRows("ChangeDetails");changeIdsItr.hasNext();)
			{
				Row changeRow = (Row)changeIdsItr.next();
				changeIdList.add(changeRow.get("CHANGEID"));
			}

		}	
		// Nothing is written when no change uses the template.
		if(changeIdList != null && changeIdList.size()>0){
			Object[] changeIdArray = changeIdList.toArray();		
			if(fieldNames.contains("group") || fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") ||
					fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician") || fieldNames.contains("impact") ||
					fieldNames.contains("impactdetails") || fieldNames.contains("urgency") || fieldNames.contains("changetype") || fieldNames.contains("risk") || fieldNames.contains("changemanager")){
				UpdateQueryImpl updateQuery = new UpdateQueryImpl("ChangeDetails");
				if(fieldNames.contains("category")){
					updateQuery.setUpdateColumn("CATEGORYID",null);
				}
				if(fieldNames.contains("subcategory")){
					updateQuery.setUpdateColumn("SUBCATEGORYID",null);
				}
				if(fieldNames.contains("item")){
					updateQuery.setUpdateColumn("ITEMID",null);
				}
				if(fieldNames.contains("priority")){
					updateQuery.setUpdateColumn("PRIORITYID",null);
				}
				if(fieldNames.contains("level")){
					updateQuery.setUpdateColumn("LEVELID",null);
				}
				if(fieldNames.contains("technician")){
					updateQuery.setUpdateColumn("TECHNICIANID",null);
				}
				if(fieldNames.contains("impact")){
					updateQuery.setUpdateColumn("IMPACTID",null);
				}
				if(fieldNames.contains("urgency")){
					updateQuery.setUpdateColumn("URGENCYID",null);
				}
				if(fieldNames.contains("changetype")){
					updateQuery.setUpdateColumn("CHANGETYPEID",null);
				}
				if(fieldNames.contains("risk")){
					updateQuery.setUpdateColumn("RISKID",null);
				}
				if(fieldNames.contains("changemanager")){
					updateQuery.setUpdateColumn("CHANGEMANAGERID",null);
				}
				if(fieldNames.contains("group")){
					updateQuery.setUpdateColumn("GROUPID",null);
				}
			
				if(!changeIdList.isEmpty()){
					// All collected change IDs go into a single criteria, so one statement covers
					// every change of the template.
					Criteria changeIdsCrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIdArray, 8);
					updateQuery.setCriteria(changeIdsCrit);					
					logger.log(Level.FINE, "query::setNullForRemovedFieldsForThoseChanges()::General fields update Query: "+updateQuery.toString());
					long before = System.currentTimeMillis();
					ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
					long after = System.currentTimeMillis();
					Long timeTaken = (after-before);
					logger.log(Level.INFO, "setNullForRemovedFieldsForThoseChanges():: Time taken to complete General fields update in ms"+timeTaken.toString());
				}
			}			
			// Removed names that are keys in cmUtil's UDF alias map give Change_Fields columns to
			// null. The update runs only if at least one name maps to a column.
			UpdateQuery udfUpdateQuery = new UpdateQueryImpl("Change_Fields");
			Map udfMap = cmUtil.getUDFAliasesMap();
			boolean found = false;
			Iterator fnIter = fieldNames.iterator();
			while(fnIter.hasNext()){
				String aliasName = (String)fnIter.next();
				String colName = (String) udfMap.get(aliasName);
				if(colName != null){
					udfUpdateQuery.setUpdateColumn(colName,null);
					found = true;
				}
			}
			if(found && !changeIdList.isEmpty()){				
				Criteria udfChangeIdsCrit = new Criteria(Column.getColumn("Change_Fields", "CHANGEID"), changeIdArray, 8);
				udfUpdateQuery.setCriteria(udfChangeIdsCrit);
				logger.log(Level.FINE, " setNullForRemovedFieldsForThoseChanges() :: UDF Query: "+udfUpdateQuery);
				long before = System.currentTimeMillis();
				ResourcesUtil.getInstance().getPersistenceRemote().update(udfUpdateQuery);
				long after = System.currentTimeMillis();
				Long timeTaken = (after-before);
				logger.log(Level.INFO, "setNullForRemovedFieldsForThoseChanges():: Time taken to complete UDF fields update in ms"+timeTaken.toString());
			}	
		}
	}

	/**
	 * Clears removed fields in batches of 100 change IDs rather than in one statement. It uses
	 * WorkOrderUtil's UDF alias map, loaded once and passed to every fetch and reset call.
	 */
	public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception{
		logger.log(Level.FINER,"in batchResetRemovedFields >>>  removedFields : "+removedFields);		
		Map aliasToUDFMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
		ArrayList<Long> changeIDs = getWoidsToChange(templateID,removedFields,aliasToUDFMap);
		ArrayList<Long> processList = new ArrayList<Long>(101);
		int cnt = 0;
		int size = changeIDs.size();
		int loops = 0;		
		long t1 = System.currentTimeMillis();		
		logger.log(Level.FINE,"fetched "+size + " items ");					
		// A first fetch that returns no IDs skips the loop, and nothing is reset.
		while(size > 0){
			while(cnt < size){
				Long changeID = (Long) changeIDs.get(cnt);
				processList.add(changeID);
				// Each full batch is flushed and cleared, so after the inner loop processList
				// holds only the remainder, for example 50 IDs out of 250.
				if (processList.size() == 100) {
					logger.log(Level.FINE,"processList size is " + processList.size()+
							" processList first is " + processList.get(0));					
					long t2 = System.currentTimeMillis();
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null,aliasToUDFMap);
					logger.log(Level.FINE,"resetRemovedTemplateFields took " + (System.currentTimeMillis() - t2));
					processList.clear();
					loops++;
				}
				cnt++;
			}
			// Only a partial final batch, where size is not a multiple of 100, is flushed here and
			// ends the loop. When size is an exact multiple, every ID was already processed and
			// the query runs again. This relies on reset changes no longer matching
			// getOptimizedFetchListquery; if only already processed IDs come back, the loop stops. Example: 250 IDs give
			// batches of 100, 100 and a flushed 50. 200 IDs give two batches and then a refetch.
			if(size %100 != 0){
				logger.log(Level.FINE,"not divisible by 100");
				resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null,aliasToUDFMap);
				break;
			}
			logger.log(Level.INFO,"get next lot of data");			
			ArrayList<Long> prevIDs = changeIDs;
			changeIDs =getWoidsToChange(templateID,removedFields,aliasToUDFMap);
			// The loop also stops when a refetch returns nothing, because any set contains all of
			// an empty list.
			if(new HashSet<Long>(prevIDs).containsAll(changeIDs)){
				break;
			}
			size = changeIDs.size();
			logger.log(Level.FINE,"fetched " + size + " items ");
			cnt = 0;
		}			
		logger.log(Level.INFO,"batchResetRemovedFields took " + (System.currentTimeMillis() - t1)+" in "+loops+" loops");
		logger.log(Level.INFO,"processList last batch size is " + processList.size());		
		changeIDs = null;	
	}	

	/**
	 * Runs the fetch query with a range of 0 to 50000 and reads column 0 row by row. It stops at
	 * the first null ID or after 50000 rows, so one call returns at most 50000 change IDs.
	 */
	private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields, Map udfMap)throws Exception{
		logger.log(Level.FINER,"getwoidstochange() templateid::"+templateID+" removedfields::"+removedFields+" udfmap::"+udfMap);	

		long t1 = System.currentTimeMillis();
		int FETCH_SIZE = 50000;		
		SelectQuery changeSql = getOptimizedFetchListquery(templateID,removedFields,udfMap);
		logger.log(Level.FINER,"getwoidstochange() changesql::"+RelationalAPI.getInstance().getSelectSQL(changeSql));			
		Range range = new Range(0,FETCH_SIZE);
		changeSql.setRange(range);		

		CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(changeSql);
		long t4 = System.currentTimeMillis();
		long totalCnt = mdl.getTotalRecordsCount();
		boolean allFetched = false;			
		int loop = 0;
		ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE).intValue());		
		int cnt = 0;														
		logger.log(Level.INFO,"range is "+range);
		long t2 = System.currentTimeMillis();
		while (cnt < FETCH_SIZE) {
			Long id = (Long) mdl.getValueAt(cnt, 0);				
			if (id == null) {					
				logger.log(Level.INFO,"id is null breaking loop at " + cnt);										
				break;
			}										
			woIDs.add(id);
			cnt++;
		}			
		logger.log(Level.INFO,"added " + ((loop * FETCH_SIZE) + cnt) + " wo till now to list in "+((System.currentTimeMillis()-t2))+" ms");			
		// loop is never increased, so the counts logged here equal cnt.
		allFetched = (((loop * FETCH_SIZE) + cnt) >= totalCnt);

		logger.log(Level.FINER,"time taken set list of length :" + ((loop*FETCH_SIZE)+cnt) + " time: "+(System.currentTimeMillis()-t1));
		logger.log(Level.FINER,"first data set fetched in " + (t4-t1)+" ms");
		logger.log(Level.FINER," all data fetched in " + loop + " loops. ");			
		logger.log(Level.INFO," woids to change "+woIDs.size());					
		return woIDs;
	}

	/**
	 * Selects the IDs of the template's changes, filtered on the columns of the removed fields. A
	 * single removed field gives a one-column criteria. Several fields give an OR over every
	 * built-in and UDF column that matches. The result is always ANDed with TEMPLATEID, which is
	 * parsed as a Long and throws NumberFormatException for a non-numeric ID.
	 */
	private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields, Map udfMap) throws Exception {
		logger.log(Level.FINER,"getoptimizedfetchlistquery() tempid::"+templateID+" removedfields::"+removedFields+" udfmap::"+udfMap);	

		SelectQuery woSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));		
		woSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		Criteria crit = null;

		Join joinWos = new Join("ChangeDetails","Change_Fields",new String[]{"CHANGEID"},new String[]{"CHANGEID"},2);		
		// With exactly one name, "site" maps to SITEID. A name that is neither a known built-in
		// nor a UDF alias leaves crit null, and the query then returns every change of the
		// template.
		if(removedFields.size() == 1){
			if (removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") ||
					removedFields.contains("priority") || removedFields.contains("site") || removedFields.contains("technician") ||
					removedFields.contains("impact") || removedFields.contains("urgency") || removedFields.contains("changetype")){
				woSql.addJoin(joinWos);
				String colName = null;	
				
				// Only one name is present, so at most one of these branches sets colName.
				if(removedFields.contains("category")){
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory")){
					colName = "SUBCATEGORYID";
				}
				if(removedFields.contains("item")){
					colName = "ITEMID";
				}				
				if(removedFields.contains("priority")){
					colName = "PRIORITYID";
				}
				if(removedFields.contains("technician")){
					colName = "TECHNICIANID";
				}
				if(removedFields.contains("site")){
					colName = "SITEID";
				}
				if(removedFields.contains("impact")){
					colName = "IMPACTID";
				}
				if(removedFields.contains("urgency")){
					colName = "URGENCYID";
				}
				if(removedFields.contains("changetype")){
					colName = "CHANGETYPEID";
				}
				crit = new Criteria(Column.getColumn("ChangeDetails",colName), null, 1);				
			}
			else{
				String colName = null;	
				if(udfMap == null){
					udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
				}
				Iterator fnIter = removedFields.iterator();
				while(fnIter.hasNext()){
					String aliasName = (String)fnIter.next();
					colName = (String) udfMap.get(aliasName);
					if(colName != null){
						crit = new Criteria(Column.getColumn("Change_Fields",colName), null, 1);						
						break;
					}					
				}
			}			
		}		
		else{
			// For example, ["category","urgency"] gives one criteria on CATEGORYID OR URGENCYID.
			// Alias names are then OR-ed in as Change_Fields columns.
			woSql.addJoin(joinWos);			
			if(removedFields.contains("category")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","CATEGORYID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","CATEGORYID"), null, 1);
				}
			}
			if(removedFields.contains("subcategory")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","SUBCATEGORYID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","SUBCATEGORYID"), null, 1);
				}
			}
			if(removedFields.contains("item")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","ITEMID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","ITEMID"), null, 1);
				}
			}			
			if(removedFields.contains("priority")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","PRIORITYID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","PRIORITYID"), null, 1);
				}
			}
			if(removedFields.contains("technician")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","TECHNICIANID"), null, 1);
				}
			}
			if(removedFields.contains("impact")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","IMPACTID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","IMPACTID"), null, 1);
				}
			}
			if(removedFields.contains("urgency")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","URGENCYID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","URGENCYID"), null, 1);
				}
			}
			if(removedFields.contains("changetype")){
				if(crit == null){
					crit = new Criteria(Column.getColumn("ChangeDetails","CHANGETYPEID"), null, 1);
				}
				else{
					crit = crit.or(Column.getColumn("ChangeDetails","CHANGETYPEID"), null, 1);
				}
			}
			String colName = null;	
			if(udfMap == null){
				udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
			}
			Iterator fnIter = removedFields.iterator();
			while(fnIter.hasNext()){
				String aliasName = (String)fnIter.next();
				colName = (String) udfMap.get(aliasName);
				if(colName != null){
					if(crit == null){
						crit = new Criteria(Column.getColumn("Change_Fields",colName), null, 1);
					}
					else{
						crit = crit.or(Column.getColumn("Change_Fields",colName), null, 1);
					}
				}					
			}			
		}
		
		Criteria finalCrit = new Criteria(Column.getColumn("ChangeDetails","TEMPLATEID"), new Long(templateID),0);
		if(crit != null){
			finalCrit = finalCrit.and(crit);
		}
		woSql.setCriteria(finalCrit);

		// The SQL string is built only for the log line below.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);

		logger.log(Level.FINER,"getoptimizedfetchlistquery() criteria::" + finalCrit);
		logger.log(Level.FINER,"optimized select obj " + woSql);
		logger.log(Level.INFO,"optimized select query " + query);		
		return woSql;
	}

	/**
	 * Loads WorkOrderUtil's UDF alias map inside the private overload on each call.
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {		
		this.resetRemovedTemplateFields(woIDs, fieldNames, dobj, null);
	}

	/**
	 * Works in two modes. With a null dobj, it nulls the removed built-in and UDF columns for the
	 * given change IDs through update statements. With a dobj, it sets them to null on that
	 * object's ChangeDetails and Change_Fields rows and marks those rows updated, and the caller
	 * must persist it. A missing table is only logged.
	 */
	private void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj,Map udfMap) throws Exception {
		logger.log(Level.FINER,"In resetRemovedTemplateFields for fields woids::"+woIDs+" fieldnames::"+fieldNames+" dobj::"+dobj+" udfMap::"+udfMap);
		if(fieldNames == null || fieldNames.size() == 0){
			return;
		}
		if(dobj != null && 
				(!dobj.containsTable("ChangeDetails") || !dobj.containsTable("Change_Fields"))){
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj);
		}

		if(fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") ||
				fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician") ||
				fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") 
				|| fieldNames.contains("changetype")){
			
			// The ChangeDetails update covers only the names in the condition above. Each one
			// present adds one nulled column.
			if(dobj == null){
				Criteria getWOs = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), woIDs, 8);
				UpdateQuery updateQuery = new UpdateQueryImpl("ChangeDetails");
				updateQuery.setCriteria(getWOs);
				if(fieldNames.contains("category")){
					updateQuery.setUpdateColumn("CATEGORYID",null);
				}
				if(fieldNames.contains("subcategory")){
					updateQuery.setUpdateColumn("SUBCATEGORYID",null);
				}
				if(fieldNames.contains("item")){
					updateQuery.setUpdateColumn("ITEMID",null);
				}
				if(fieldNames.contains("priority")){
					updateQuery.setUpdateColumn("PRIORITYID",null);
				}
				if(fieldNames.contains("level")){
					updateQuery.setUpdateColumn("LEVELID",null);
				}
				if(fieldNames.contains("technician")){
					updateQuery.setUpdateColumn("TECHNICIANID",null);
				}
				if(fieldNames.contains("impact")){
					updateQuery.setUpdateColumn("IMPACTID",null);
				}
				if(fieldNames.contains("urgency")){
					updateQuery.setUpdateColumn("URGENCYID",null);
				}
				if(fieldNames.contains("changetype")){
					updateQuery.setUpdateColumn("CHANGETYPEID",null);
				}
				logger.log(Level.FINER, "resetremovedtemplatefields() query::"+updateQuery.toString());
				ResourcesUtil.getInstance().getPurePersistenceRemote().update(updateQuery);				
			}
			else{
				Row wosRow = dobj.getRow("ChangeDetails");
				if(fieldNames.contains("category")){					
					wosRow.set("CATEGORYID",null);
				}
				if(fieldNames.contains("subcategory")){
					wosRow.set("SUBCATEGORYID",null);
				}
				if(fieldNames.contains("item")){
					wosRow.set("ITEMID",null);
				}
				if(fieldNames.contains("priority")){					
					wosRow.set("PRIORITYID",null);
				}
				if(fieldNames.contains("level")){
					wosRow.set("LEVELID",null);
				}
				if(fieldNames.contains("technician")){
					wosRow.set("TECHNICIANID",null);
				}
				if(fieldNames.contains("impact")){
					wosRow.set("IMPACTID",null);
				}
				if(fieldNames.contains("urgency")){
					wosRow.set("URGENCYID",null);
				}
				if(fieldNames.contains("changetype")){
					wosRow.set("CHANGETYPEID",null);
				}
				logger.log(Level.FINER,"updated row for WORKORDERSTATES "+wosRow);
				dobj.updateRow(wosRow);
			}			
		}

		if(udfMap == null){
			udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
		}
		// The same iterator is used by whichever branch runs, and each branch walks it once.
		Iterator fnIter = fieldNames.iterator();
		if(dobj == null){
			Criteria getWOs = new Criteria(Column.getColumn("Change_Fields","CHANGEID"), woIDs, 8);
			UpdateQuery updateQuery = new UpdateQueryImpl("Change_Fields");
			updateQuery.setCriteria(getWOs);
			boolean found = false;
			while(fnIter.hasNext()){
				String aliasName = (String)fnIter.next();
				String colName = (String) udfMap.get(aliasName);
				if(colName != null){
					if(dobj == null){
						updateQuery.setUpdateColumn(colName,null);
					}					
					found = true;

				}
			}
			if(found){
				logger.log(Level.FINER, "resetremovedtemplatefields() updatequery::"+updateQuery);				
				ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
			}
		}
		else{
			// Without a Change_Fields row in dobj, UDF values are left untouched.
			Row wofRow = dobj.getRow("Change_Fields");
			if(wofRow != null){
				while(fnIter.hasNext()){
					String aliasName = (String)fnIter.next();
					String colName = (String) udfMap.get(aliasName);
					if(colName != null){
						logger.log(Level.FINER, "setting WORKORDER_FIELDS." + colName + " to null");
						wofRow.set(colName,null);
					}
				}
				logger.log(Level.FINER, "resetremovedtemplatefields() wofrow::"+wofRow);
				dobj.updateRow(wofRow);
			}			
		}
	}

	public Boolean isEmergencyTemplate(String templateid) throws Exception{		
		return cmQUtil.isEmergencyTemplate(templateid);
	}

	/**
	 * Failures are logged and null is returned, so callers must handle a null map. The three
	 * methods below follow the same pattern.
	 */
	public ReadOnlyMap<Long,String> getAllTemplates() throws Exception{
		try{
			return cmQUtil.getAllTemplates();
		}catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all templates: ",e.getMessage());
		}
		return null;
	}

	public ReadOnlyMap<Long,String> getAllEmergencyTemplates() throws Exception{
		try {
			return cmQUtil.getAllEmergencyTemplates();			
		} catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all emergency templates: ",e.getMessage());
		}
		return null;
	}
	
	public ReadOnlyMap<Long,String> getActiveTemplates(Long tpltId) throws Exception{
		try{
			return cmQUtil.getActiveTemplates(tpltId);
		}catch(Exception e) {
			logger.log(Level.SEVERE," Exception in getting active templates: ",e.getMessage());
		}
		return null;
	}
	public ReadOnlyMap<Long,String> getActiveEmergencyTemplates(Long tpltId) throws Exception{
		try{
			return cmQUtil.getActiveEmergencyTemplates(tpltId);
		}catch(Exception e) {
			logger.log(Level.SEVERE," Exception in getting active emergency templates: ",e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns null when cmQUtil throws, after printing the stack trace.
	 */
	public JSONObject getTemplateWFModel(String tId,String wId)	{
		JSONObject json=null;
		try {
			json=cmQUtil.getTemplateWFModel(tId,wId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	public HashMap<Long, HashMap> getTemplatesFullInfo(Long templateId) throws Exception {
		HashMap<Long, HashMap> hm = null;
		try {
		hm = cmQUtil.getTemplatesFullInfo(templateId);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return hm;
	}

	/**
	 * Returns true only when the active-template set is not empty and lacks the ID. With active
	 * IDs {1,2}, ID 3 gives true and ID 2 gives false. An empty active set always gives false.
	 */
	public Boolean isTemplateDeleted(Long tempID) throws Exception {
		ReadOnlyMap<java.lang.Long, java.lang.String> activeTemplates = cmQUtil.getActiveTemplates(null);
		Set tempSet = activeTemplates.keySet();
		if (!tempSet.isEmpty() && !tempSet.contains(tempID)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Queries the database directly, not the cache. It returns the FIELD_NAME values of the
	 * template's mandatory rules with FIELD_INDEX compared against "-1". The names come back in
	 * their stored form, such as "category", and the set is empty when none match.
	 */
	public Set gettemplateMandatoryFields(Long templateId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CT_FieldChar"));
		sql.addSelectColumn(Column.getColumn("CT_FieldChar", "*"));
		int count = 0;
		Criteria fccr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"),templateId,0);
		fccr = fccr.and(new Criteria(Column.getColumn("CT_FieldChar", "MANDATORY"),Boolean.TRUE,0));
		fccr = fccr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_INDEX"),"-1",1));
		Set manFields = new HashSet();
		sql.setCriteria(fccr);
		DataObject manObject = DataAccessUtil.getInstance().get(sql);
		Iterator manRows = null;
		if(manObject.containsTable("CT_FieldChar"))
		{
			manRows = manObject.getRows("CT_FieldChar");
			while(manRows.hasNext()){
				Row manRow = (Row)manRows.next();
				String fieldName = (String)manRow.get("FIELD_NAME");
				manFields.add(fieldName);
				
			}
		}
		return manFields;
	}
	
	/**
	 * Maps each field type to its column name from two parallel 26-entry arrays. Entry i of
	 * baseFLType is the key for entry i of baseFLId, so "group" maps to "GROUPID" and
	 * "RequestedBy" to "INITIATORID". The arrays must stay aligned.
	 */
	public HashMap getdisplayDBNameMapping (){
		HashMap displayDBMap = new HashMap();
		String[] baseFLId =     
			{
				"WFSTAGEID",
				"WFSTATUSID",
				"RISKID",
				"PRIORITYID",
				"TECHNICIANID",
				"CATEGORYID",
				"SUBCATEGORYID",
				"ITEMID",
				"TITLE",
				"SITEID",
				"GROUPID",
				"DESCRIPTION",
				"INITIATORID",
				"CHANGEMANAGERID",
				"REASONFORCHANGEID",
				"SCHEDULEDSTARTTIME",
				"SCHEDULEDENDTIME",
				"CREATEDTIME",
				"COMPLETEDTIME",
				"STATUSCOMMENTS",				
				"CHANGETYPEID",
				"IMPACTID",
				"URGENCYID",
				"ASSETID",
				"SERVICEID",
				"ISRETROSPECTIVE",				
			};
		
		String[] baseFLType = 
			{
			"wfstage",
			"wfstatus",
			"risk",
			"priority",
			"technician",
			"category",
			"subcategory",
			"item",
			"title",
			"site",
			"group",
			"description",			
			"RequestedBy",
			"changemanager",
			"reasonforchange",
			"scheduledstarttime",
			"scheduledendtime",
			"createdtime",
			"completedtime",
			"statuscomments",			
			"changetype",
			"impact",
			"urgency",
			"asset",
			"service",
			"isretrospective",			
		};
		
		for (int i=0; i< baseFLId.length; i++){
			displayDBMap.put(baseFLType[i],baseFLId[i]);
		}
		return displayDBMap;
	}
	
	/**
	 * Sets WFID to null on every template that uses the given workflow and saves them in one
	 * update. Failures are logged at FINE and rethrown.
	 */
	public void resetWFInTemplates(String wfid) throws Exception{
		
		try{
			Criteria tempCriteria = new Criteria(Column.getColumn("ChangeTemplate", "WFID"), wfid, 0);
			DataObject tempDO = DataAccessUtil.getInstance().get("ChangeTemplate", tempCriteria);
			if(tempDO!= null){
				Iterator associatedTemps = tempDO.getRows("ChangeTemplate");
				while(associatedTemps.hasNext()){
					Row tempRow = (Row)associatedTemps.next();
					logger.log(Level.FINE,"Resetting workflow for change templates" + tempRow.get("TEMPLATEID"));
					tempRow.set("WFID", null);
					tempDO.updateRow(tempRow);
				}
				ResourcesUtil.getInstance().update(tempDO);
			}			
		}
		catch(Exception e){
			logger.log(Level.FINE,"Exception on resetting workflow in template definition");
			e.printStackTrace();
			throw e;
		}
	}
}
