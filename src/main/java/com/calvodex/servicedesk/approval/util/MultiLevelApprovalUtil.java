/*
 * Keeps the multi-level approval state that all modules share and answers questions about a
 * record's approval levels and approvals. Loading the class first reads the approval status ids by
 * name into static fields, then, in a service-desk build, registers the change and release
 * handler, validator, transformer and listener objects in allInstances. Custom modules are
 * registered lazily on their first lookup. Instance methods either build persistence queries over
 * ApprovalLevel, ApprovalDetails, ApprovalReminder and the module's level-mapping table, or call
 * the v3 API on URLs such as /changes/5/approval_levels to find the current, next, previous and
 * last levels. Many methods also read the request held by APIContext, so they work only while a
 * request is in progress.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through getInstance. The private constructor keeps other code from creating instances,
 * and the class has no instance fields, so every instance method works only on its arguments and
 * on the static state.
 */
public class MultiLevelApprovalUtil  {

	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static MultiLevelApprovalUtil multiLevelApprovalUtil;
	private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
	
	public static final String URL_SEPARATOR = "/";
	
	/**
	 * Status ids filled by the static initializer, which matches status names against
	 * ApprovalStatusDefinition. A name missing from that table leaves its field null. If one
	 * lookup throws, that field and all the ones after it stay null.
	 */
	public static Long to_be_sent, approved, denied, pending, deleted, pending_clarification;
	
	private MultiLevelApprovalUtil() {
		
	}
	
	/**
	 * Maps a module name ("change", "release" or a custom module's name) to a map under the keys
	 * approval_handler, approval_validator, approval_transformer and approval_listener. The
	 * release map has no approval_transformer entry.
	 */
	public static HashMap<String, HashMap> allInstances = new  HashMap<String, HashMap>() {
		// A custom module with approvals (ApprovalSDModuleUtil) takes the custom modules' classes when its approvals are
		// first reached, as a module can be added at any time.
		@Override
		public synchronized HashMap get(Object module) {
			HashMap classes = super.get(module);
			// Loading is tried only for a String key that names a module returned by
			// getModulesWithApprovals. Any other missing key returns null.
			if (classes == null && module instanceof String && ApprovalSDModuleUtil.getModulesWithApprovals().stream().anyMatch(m -> m.getName().equals(module))) {
				try {
					classes = initializeCMClasses();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "The approval classes of the module " + module + " could not be made", e);
					// Nothing is stored on failure, so the next get for the same module tries
					// loading again.
					return null;
				}
				// Stored so that later lookups skip the reflection.
				put((String) module, classes);
			}
			return classes;
		}
	};
	

	static {
		// Status ids come first because the handlers registered by initialize, and most methods
		// here, compare statuses against these fields.
		try {
			to_be_sent = getApprStatusId("To Be Sent");
			approved = getApprStatusId("Approved");
			denied = getApprStatusId("Denied");
			pending = getApprStatusId("Pending Approval");
			deleted = getApprStatusId("Deleted");
			pending_clarification = getApprStatusId("Pending Clarification");
			initialize();			
		} catch (Exception e) {
			// The error is only printed, so the class still loads, with whatever fields and
			// registry entries were filled before the failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * Lazily creates the shared instance. It is not synchronized, so two threads racing here may
	 * each create one, and either is equivalent because the instance has no state.
	 */
	public static MultiLevelApprovalUtil getInstance() throws Exception {
		if(multiLevelApprovalUtil == null) {
			multiLevelApprovalUtil = new MultiLevelApprovalUtil();
		}
		return multiLevelApprovalUtil;
	}
	
	/**
	 * Builds the change module's four collaborators by calling each class's static no-argument
	 * getInstance through reflection. The validator's class name comes from ServiceDeskUtil with
	 * the standard validator as its default.
	 */
	public static HashMap initializeChangeClasses() throws Exception {
		HashMap map = new HashMap();
		
		MLAModuleHandler changeApprovalHandler = null;
		
		try {
			Class handler = Class.forName("com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler");
			// The edition's validator where it names one (CHANGE_APPROVAL_VALIDATOR, the MSP edition's).
			Class validator = Class.forName(ServiceDeskUtil.getUtilClassName("CHANGE_APPROVAL_VALIDATOR", "com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator"));
			Class transformer = Class.forName("com.calvodex.servicedesk.changes.transformer.ChangeApprovalTransformer");
			Class listener = Class.forName("com.calvodex.servicedesk.changes.listener.ChangeApprovalListener");
			
			// A null parameter array asks for the no-argument method. Invoking it with a class
			// object as the target still calls the static method, because the target is ignored
			// for static methods.
			Method handlerMethod = handler.getMethod("getInstance", null);
			Method validatorMethod = validator.getMethod("getInstance", null);
			Method transformerMethod = transformer.getMethod("getInstance", null);
			Method listenerMethod = listener.getMethod("getInstance", null);
			changeApprovalHandler = (MLAModuleHandler) handlerMethod.invoke(handler, null);
			map.put("approval_handler", changeApprovalHandler);
			map.put("approval_validator", (MLAModuleValidator) validatorMethod.invoke(validator, null));
			map.put("approval_transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, null));
			map.put("approval_listener", (MLAModuleListener) listenerMethod.invoke(listener, null));
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		
		// Gives the change handler its stage column, which the level queries below use to filter
		// by stage.
		identifyAndSetColumns(changeApprovalHandler, changeApprovalHandler.getModuleMappingTable());
		
		return map;
	}
	
	/**
	 * Outside a service-desk build nothing is registered up front, and only custom modules are
	 * added later through the lazy lookup in allInstances.
	 */
	public static void initialize() throws Exception {
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			allInstances.put("change", initializeChangeClasses());
			allInstances.put("release", initializeReleaseClasses());
		}
	}

	/**
	 * The custom modules' handler, validator, transformer and listener (one of each serves every custom module, which
	 * they read from the request), loaded by name as the change's are.
	 */
	public static HashMap initializeCMClasses() throws Exception {
		HashMap map = new HashMap();
		String pkg = "com.calvodex.servicedesk.custom_module.approval.";
		// Calls each class's static no-argument getInstance, with a null target because the method
		// is static. One handler serves every custom module.
		MLAModuleHandler cmApprovalHandler = (MLAModuleHandler) Class.forName(pkg + "handler.CMApprovalHandler").getMethod("getInstance").invoke(null);
		map.put("approval_handler", cmApprovalHandler);
		map.put("approval_validator", (MLAModuleValidator) Class.forName(pkg + "validator.CMApprovalValidator").getMethod("getInstance").invoke(null));
		map.put("approval_transformer", (MLAModuleTransformer) Class.forName(pkg + "transformer.CMApprovalTransformer").getMethod("getInstance").invoke(null));
		map.put("approval_listener", (MLAModuleListener) Class.forName(pkg + "listener.CMApprovalListener").getMethod("getInstance").invoke(null));
		// Custom modules share one fixed mapping table, where the change and release modules ask
		// their handler for theirs.
		identifyAndSetColumns(cmApprovalHandler, ApprovalSDModuleUtil.CM_APPROVAL_MAPPING_TABLE);
		return map;
	}

	/**
	 * The release module's handler, validator and listener (no part holds a release approval
	 * transformer), loaded by name as the change's are.
	 */
	public static HashMap initializeReleaseClasses() throws Exception {
		HashMap map = new HashMap();
		MLAModuleHandler releaseApprovalHandler = (MLAModuleHandler) Class.forName("com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler").getMethod("getInstance").invoke(null);
		map.put("approval_handler", releaseApprovalHandler);
		map.put("approval_validator", (MLAModuleValidator) Class.forName("com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator").getMethod("getInstance").invoke(null));
		map.put("approval_listener", (MLAModuleListener) Class.forName("com.calvodex.servicedesk.release.listener.ReleaseApprovalListener").getMethod("getInstance").invoke(null));
		identifyAndSetColumns(releaseApprovalHandler, releaseApprovalHandler.getModuleMappingTable());
		return map;
	}
	
		
	/**
	 * Every handler gets the stage column "StageID", whatever table is passed.
	 * getLevelIdsDerivedColumn and getStageIdFromDB read that column back through getStageColumn.
	 */
	public static void identifyAndSetColumns(MLAModuleHandler mlaModuleHandler, String tableName) {
		mlaModuleHandler.setStageColumn("StageID");
	}
	
	/**
	 * Reads the reminder rows of the given approvals. approvalIds is used as an IN value, so it
	 * can hold several ids. The filter is on the joined ApprovalDetails column, so only reminders
	 * whose approval row exists are returned.
	 */
	public DataObject getReminderDO(Object approvalIds) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalReminder"));
		sq.addSelectColumn(new Column("ApprovalReminder", "*"));
		sq.addJoin(new Join("ApprovalReminder", "ApprovalDetails", new String[] { "APPROVALID" }, new String[] { "APPROVALID" }, Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds, QueryConstants.IN));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Removes every reminder row of the one approval.
	 */
	public void deleteReminder(Long approvalId) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL));
	}
	
	/**
	 * Returns a subquery that selects the LevelID values the mapping table links to the record
	 * (EntityID = moduleId). Callers use it as the value of an IN criterion, as getCurrentLevelId
	 * does through getApprovalLevelSelectQuery. The module must already have an entry in
	 * allInstances.
	 */
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long[] stageIds, Criteria criteria) throws Exception {
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
		String mappingTable = mlaModuleHandler.getModuleMappingTable();
		String mappingColumn = "LevelID";
		SelectQuery levelIdsSQ = new SelectQueryImpl(new Table(mappingTable));
		levelIdsSQ.addSelectColumn(Column.getColumn(mappingTable, mappingColumn));
		
		Criteria cri = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleId, QueryConstants.EQUAL);
		
		// The stage filter is added only when the handler has a stage column and stage ids are
		// given. With a null stageIds, levels of all stages are returned.
		if(mlaModuleHandler.getStageColumn()!= null && stageIds != null) {
			cri = cri.and(Column.getColumn(mappingTable, mlaModuleHandler.getStageColumn()), stageIds, QueryConstants.IN);
		}
		
		if(criteria != null) {
			cri = cri.and(criteria);
		}
		
		levelIdsSQ.setCriteria(cri);
		
		DerivedColumn levelIds = new DerivedColumn(mappingColumn, levelIdsSQ);
		return levelIds;
	}
	
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long stageId, Criteria criteria) throws Exception {
		// A null stageId is passed on as null, so no stage filter is added.
		return getLevelIdsDerivedColumn(moduleId, module, stageId == null ? null : new Long[] { stageId }, criteria);
	}
	
	/**
	 * Selects the given levels together with their approvals. The left join keeps levels that have
	 * no approval, and each such level comes back with null approval columns.
	 */
	private SelectQuery getApprovalLevelsWithApprovalsSQL(Object levelIds, boolean approvalCondition, boolean activeLevels) {

		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
		sq.addSelectColumn(new Column("ApprovalLevel", "*"));
		sq.addSelectColumn(new Column("ApprovalDetails", "*"));
		sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[] { "id" }, new String[] { "approval_level_id" }, Join.LEFT_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN);

		if(activeLevels) {
			criteria = criteria.and( new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL));			
		}
		   
		if(approvalCondition) {
			// Matching a null ISDELETED keeps the levels for which the left join found no
			// approval, as well as approvals whose flag was never set.
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), null, QueryConstants.EQUAL)));
		}

		sq.setCriteria(criteria);
		return sq;

	}
	
	/**
	 * Selects the active levels among levelIds, sorted by their level number in ascending order.
	 * selectColumns is a single column name or "*".
	 */
	public SelectQuery getApprovalLevelSelectQuery(Object levelIds, String selectColumns) throws Exception {

		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
		sq.addSelectColumn(new Column("ApprovalLevel", selectColumns));

		sq.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN).
				and( new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL)));   

		sq.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));

		return sq;

	}
	
	/**
	 * Updates all the data objects inside one transaction and returns the updated copies in input
	 * order, skipping null entries. dObjs is read inside the transaction callback, so it is
	 * captured from the argument.
	 */
	public ArrayList<DataObject> updateInTxn(List<DataObject> dObjs) throws Exception {
		
		final ArrayList<DataObject> returnDOs = new ArrayList<DataObject>();
		
		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
			public void execute() throws Exception {
				Iterator<DataObject> itr = dObjs.iterator();
				while(itr.hasNext()) {
					DataObject dObj  = itr.next();
					if (dObj != null) {
						dObj = ResourcesUtil.getInstance().update(dObj);
						returnDOs.add(dObj);
					}
				}
			}
		});
		
		return returnDOs;
	}
	
	/**
	 * Finds the current level by reading the database. When stageId is given but is not the
	 * record's current stage, there is no current level and the method returns null.
	 */
	private Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception {
		
		if(stageId != null) {
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
			Long currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
			if(!stageId.equals(currentStageId)) {
				return null;
			}
		}
		
		SelectQuery sq = getApprovalLevelSelectQuery(getLevelIdsDerivedColumn(moduleId, module, stageId, null), "*");
		// Adds "status not approved" to the active-level query, which is sorted by level, and
		// Range(0, 1) keeps the first row. For example, with level 1 approved, level 2 pending and
		// level 3 to be sent, the result is level 2.
		sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), approved, QueryConstants.NOT_EQUAL)));
		sq.setRange(new Range(0, 1));
		DataObject currentLevelDO = DataAccessUtil.getInstance().get(sq);
		// There is no row when every active level is approved or the record has no levels, and
		// then the method returns null.
		Row currentLevelRow = currentLevelDO.getRow("ApprovalLevel");
		
		if (currentLevelRow != null) {
			return (Long) currentLevelRow.get("id");
		}
		return null;
	}
	
	/**
	 * Adds each approval's reminder rows, through a left join from ApprovalDetails, to the query
	 * of levels with their approvals.
	 */
	public DataObject getApprovalLevelWithApprovalsReminderDO(Object levelIds, boolean approvalCondition, boolean activeLevels) throws Exception{
		SelectQuery sq = getApprovalLevelsWithApprovalsSQL(levelIds, approvalCondition, activeLevels);
		sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
		sq.addJoin(new Join("ApprovalDetails", "ApprovalReminder", new String[] { "APPROVALID" }, new String[] { "APPROVALID" }, Join.LEFT_JOIN));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Returns the percentage of sent approvals that are approved, counting the approval being
	 * changed (approvalId) with its new statusId instead of its stored status. Deleted entries are
	 * skipped, and every entry whose status is not To Be Sent counts as sent, including the
	 * approval being changed. For example, with A approved, B approved, C pending (the approval
	 * being changed) and D to be sent, setting C to approved gives 3/3*100 = 100.0, while setting
	 * it to denied gives 2/3*100, about 66.67.
	 */
	public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) throws DataAccessException {
		
		float approvedCount = 0;
		float sentCount = 0;
		
		for(int i=0; i < approvals.length(); i++) {
			JSONObject approval = approvals.getJSONObject(i);
			
			Long currApprovalId = approval.getLong("id");
			
			if(!approval.getBoolean("deleted")) {
				
				Long currStatusId = approval.getJSONObject("status").getLong("id");
				
				if(approved.equals(currStatusId)) {
					if(!approvalId.equals(currApprovalId)){
						approvedCount++;
					}
				}
				if(!to_be_sent.equals(currStatusId)) {
					sentCount++;
				}
			}
		}
		
		if(Objects.equals(statusId, approved)) {
			approvedCount++;
		}
		
		return (approvedCount / sentCount) * 100;
	}
	
	/**
	 * ANDs newCriteria onto the query's existing criteria, or uses it alone when the query has
	 * none.
	 */
	public void addCriteria(SelectQuery sql, Criteria newCriteria) {
		Criteria existingCriteria = sql.getCriteria();
		Criteria finalCriteria  = null;
		if(existingCriteria == null) {
			finalCriteria = newCriteria;
		} else {
			finalCriteria = existingCriteria.and(newCriteria);
		}
		sql.setCriteria(finalCriteria);
	}

	/**
	 * Reads the stage of one level from the module's mapping table. The module comes from the
	 * current request's transient value "approval_module". Returns null when the handler has no
	 * stage column or the row's stage column is empty.
	 */
	public Long getStageIdFromDB(Long approvalLevelId) throws Exception{
		String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();

		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
		String mappingTable = mlaModuleHandler.getModuleMappingTable();
		String mappingColumn = "LevelID";
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
		sql.setCriteria(new Criteria(Column.getColumn(mappingTable, mappingColumn), approvalLevelId, QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		Row row = dObj.getFirstRow(mappingTable);
		if(mlaModuleHandler.getStageColumn() != null && row.get(mlaModuleHandler.getStageColumn()) != null) {
			return (Long) row.get(mlaModuleHandler.getStageColumn());
		}
		return null;
	}

	/**
	 * On a level entity (its name contains "approval_level") the module is the parent in the
	 * navigation. On an approval, the level is the parent, so the module is the grandparent's
	 * parent.
	 */
	public String getModule(String entityName, NavigationInfo navigationInfo) {
		String module;

		if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			module = navigationInfo.getParentEntity().getName(); // module
		}
		else {
			module = navigationInfo.getGrandParentInfo().getParentEntity().getName(); // module
		}
		return module;
	}

	/**
	 * Same choice as the overload above, made on the request held by APIContext.
	 */
	public String getModule() {
		String entityName = APIContext.getAPIRequest().getEntityOrRelationshipName();
		String module;

		if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			module = APIContext.getAPIRequest().navigationInfo.getParentEntity().getName(); // module
		}
		else {
			module = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity().getName(); // module
		}
		return module;
	}

	/**
	 * Picks the record id using the same level-or-approval rule as getModule.
	 */
	public Long getModuleId(String entityName, NavigationInfo navInfo) {
		Long moduleId;

		if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			moduleId = navInfo.getParentId(); // moduleID
		}
		else {
			moduleId = navInfo.getGrandParentInfo().getParentId(); // moduleID
		}
		return moduleId;
	}
	
	/**
	 * On a level request the level id is the request's own entity id. On an approval request it is
	 * the id of the parent in the navigation.
	 */
	public Long getApprovalLevelId(String entityName) {
		Long approvalLevelId;
		
		if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
			approvalLevelId = APIContext.getAPIRequest().entityId;
		}
		else {
			approvalLevelId =  APIContext.getAPIRequest().navigationInfo.getParentId();
		}
		return approvalLevelId;
	}

	/**
	 * Returns the name of the level entity the request's approvals belong to. On a level request
	 * it is the request's own entity name.
	 */
	public String getApprovalLevelEntityName(APIRequest apiRequest) {
		String entityName = apiRequest.getEntityOrRelationshipName();
		
		// For approvals (a module's too: release_approval) the level entity name comes from the
		// parent in the navigation of the request held by APIContext.
		if(entityName.endsWith("approval") || entityName.endsWith("approvals")) {
			entityName = APIContext.getAPIRequest().navigationInfo.getParentEntity().getName(); // approval_level
		} else {
			entityName = apiRequest.entity.getName();
		}
		return entityName;
	}
	
	/**
	 * Compares levelId with the current level, read through the API when withAPI is true and from
	 * the database otherwise, with the stage taken from the request's transient "stageid". A null
	 * current level gives false. levelId must not be null.
	 */
	public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module, boolean withAPI) throws Exception {
		
		Long currentLevelId;
		if(withAPI) {
			currentLevelId = getCurrentLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest);
		}
		else {
			currentLevelId = getCurrentLevelId(moduleId, module, (Long) apiRequest.getTransientValue("stageid"));
			
		}
		
		if(!levelId.equals(currentLevelId)) {
			return false;
		}
		return true;
	}
	
	/**
	 * True when levelId is one of the approved active levels in the request's stage.
	 */
	public boolean isPreviousLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module) throws Exception {
		ArrayList<Long> previousLevelIds = getPreviousLevelIdsAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest);
		Iterator<Long> iter = previousLevelIds.iterator();
		while(iter.hasNext()) {
			Long level = iter.next();
			if(level.equals(levelId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reverse lookup of the cached id-to-name status map. The containsValue check returns null at
	 * once for an unknown name. Names must match exactly, with the same case.
	 */
	public static Long getApprStatusId(String apprStatusName) throws Exception{
		HashMap statusMap = getApprStatusMap();
		if (statusMap.containsValue(apprStatusName)){
			Set keySet = statusMap.keySet();
			Iterator it = keySet.iterator();
			while(it.hasNext()){
				Long key = ((Long) it.next());
				if (statusMap.get(key).toString().equals(apprStatusName)){
					return key;
				}
			}
		}
		return null;
	}
	
	/**
	 * The cache entry "APPR_STATUS_NAMES_ALL" is registered against ApprovalStatusDefinition. On a
	 * miss, every row is read into a STATUSID to STATUSNAME map, and that map is cached for later
	 * calls.
	 */
	public static HashMap getApprStatusMap() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ApprovalStatusDefinition");
		HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
		if (statusMap == null){//statusid and statusname not available in cache
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
			sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter =dataObject.getRows("ApprovalStatusDefinition");
			statusMap = new HashMap();
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
			}
			CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
		}
		return statusMap;
	}
	
	/*
	 * API Methods
	 */

	//Current level API information - Get current level
	
	public Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest) throws Exception {
		// Takes the level entity name from the request (see getApprovalLevelEntityName).
		return getCurrentLevelIdAPI(moduleId, module, stageId, apiRequest, null);
	}

	public Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, String levelEntityName) throws Exception {
		// Uses the given level entity name in place of a request.
		return getCurrentLevelIdAPI(moduleId, module, stageId, null, levelEntityName);
	}
	
	/**
	 * Current level through the API: the active level with the lowest id whose status is not
	 * Approved, optionally limited to one stage. Module "change" with id 5 lists
	 * /changes/5/approval_levels. When neither apiRequest nor levelEntityName is given, no call is
	 * made and the result is null.
	 */
	private Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, String levelEntityName) throws Exception {

		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);

		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");

		JSONArray children_criteria = new JSONArray();
		if(stageId != null) {
			children_criteria.put(getChildCriteria("stage", stageId, "=", "AND"));
		}
		children_criteria.put(getChildCriteria("status.id", approved, "is not", "AND"));
		searchCriteria.put("children", children_criteria);

		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");

		JSONArray levelJSON = new JSONArray();
		if(apiRequest != null) {
			levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(apiRequest), searchCriteria, null, listInfo, navInfo, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		}
		else if(levelEntityName != null) {
			levelJSON = SDPAPIUtil.invokeListAPICall(levelEntityName, searchCriteria, null, listInfo, navInfo, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		}
		
		if(levelJSON.length() == 0) {
			return null;
		}
		return levelJSON.getJSONObject(0).getLong("id");
	}
	
	/**
	 * Counts the record's active levels, limited to stageId when one is given, through the
	 * _total_count convenience operation.
	 */
	public Integer getApprovalLevelCount(Long moduleId, Long stageId, String module,  APIRequest apiRequest) throws Exception {
		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		
		JSONArray children_criteria = new JSONArray();
		if(stageId != null) {
			children_criteria.put(getChildCriteria("stage", stageId, "=", "AND"));
			searchCriteria.put("children", children_criteria);
		}
		JSONObject input = new JSONObject();
		input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
		
		APIRequest levelCountRequest = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(apiRequest), null, EntityOperation.GET, input, navInfo, "_total_count", null, true, true, null, null);
		return levelCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
	}
	
	
	// Approvals API information - Get approvals
	
	private JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception {
		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels" + URL_SEPARATOR + levelId + URL_SEPARATOR + "approvals";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);

		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");

		JSONArray approvalJSON = SDPAPIUtil.invokeListAPICall("approval", searchCriteria, null, null, navInfo, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		
		return approvalJSON;
	}
	
	// Approval Levels API information - Get Approval Level
	
	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception {
		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels" + URL_SEPARATOR + levelId;
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		
		JSONObject levelJSON = new JSONObject();
		if(apiRequest != null) {
			levelJSON = SDPAPIUtil.invokeGetAPI(getApprovalLevelEntityName(apiRequest), levelId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONObject("approval_level");
		}
		return levelJSON;
	}
	
	// Approval API information - Get Approval
	
	public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest, Long approvalId) throws Exception {
		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels" + URL_SEPARATOR + levelId + URL_SEPARATOR + "approvals" + URL_SEPARATOR + approvalId;
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		JSONObject approvalJSON = new JSONObject();
		if(apiRequest != null) {
			approvalJSON = SDPAPIUtil.invokeGetAPI("approval", approvalId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONObject("approval");
		}
		return approvalJSON;
	}


	// Upcoming Approval Actions
	
	
	public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest) throws Exception {
		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		
		JSONArray children_criteria = new JSONArray();
		if(stageId != null) {
			children_criteria.put(getChildCriteria("stage", stageId, "=", "AND"));
		}
		children_criteria.put(getChildCriteria("status.id", approved, "is not", "AND"));
		searchCriteria.put("children", children_criteria);
		
		JSONObject input = new JSONObject();
		input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
		
		APIRequest levelCountRequest = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(apiRequest), null, EntityOperation.GET, input, navInfo, "_total_count", null, true, true, null, null);
		int count = levelCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
		
		if(count == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Next level: the active level with the smallest id greater than currentLevelId, in the given
	 * stage. Returns null after the last one.
	 */
	public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, Long currentLevelId) throws Exception {
		
		JSONArray children_criteria = new JSONArray();
		children_criteria.put(getChildCriteria("id", currentLevelId, "gt", "AND"));
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");
		
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
	
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, listInfo);
		if(levelJSON.length() == 0) {
			return null;
		}
		return levelJSON.getJSONObject(0).getLong("id");
	}
	
	/**
	 * Ids of the record's approved active levels in the stage. Every matching level is returned,
	 * because no list_info limits the count.
	 */
	private ArrayList<Long> getPreviousLevelIdsAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest) throws Exception {
		
		JSONArray children_criteria = new JSONArray();
		children_criteria.put(getChildCriteria("status.id", approved, "=", "AND"));
		
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
	
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, null);
		
		ArrayList<Long> levelIds = new ArrayList<Long>();
		for(int i = 0; i < levelJSON.length(); i++) {
			levelIds.add(levelJSON.getJSONObject(i).getLong("id"));
		}

		return levelIds;
	}
	
	/**
	 * The level with the highest id among those matching deleteSearchCriteria. The result holds
	 * that one-element level array under "approval_level" and the level's active approvals under
	 * "approval". Returns null when no level matches.
	 */
	public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, JSONObject deleteSearchCriteria) throws Exception {
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "desc");
		
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, deleteSearchCriteria, null, apiRequest, listInfo);
		
		if(levelJSON.length() != 0) {
			Long levelId = levelJSON.getJSONObject(0).getLong("id");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("approval_level", levelJSON);
			jsonObject.put("approval", getApprovalsAPI(moduleId, module, apiRequest, levelId));
			return jsonObject;
		}
		return null;
	}
	
	/**
	 * The caller's children_criteria array gets the stage criterion appended. A given
	 * searchCriteria gets that array stored as its "children". Without a searchCriteria, the first
	 * child criterion is sent as the whole search criteria. Without a request, no call is made and
	 * the result is an empty array.
	 */
	public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, APIRequest apiRequest, JSONObject listInfo) throws Exception {
		String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels";
		
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		
		if(children_criteria == null) {
			children_criteria = new JSONArray();
		}
		
		if(stageId != null) {
			children_criteria.put(getChildCriteria("stage", stageId, "=", "AND"));
		}
		
		if(searchCriteria != null) {
			searchCriteria.put("children", children_criteria);
		} else {
			searchCriteria = children_criteria.getJSONObject(0);
		}
		
		JSONArray levelJSON = new JSONArray();
		if(apiRequest != null) {
			levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(apiRequest), searchCriteria, null, listInfo, navInfo, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		}
		return levelJSON;
	}

	
	/**
	 * A child criterion carries the logical_operator joining it to its siblings, which the
	 * top-level criterion from getSearchCriteria lacks.
	 */
	private JSONObject getChildCriteria(String field, Object value, String condition, String operator) {
		JSONObject criteria = new JSONObject();
		criteria.put("field", field);
		criteria.put("value", value);
		criteria.put("condition", condition);
		criteria.put("logical_operator", operator);
		return criteria;
	}
	
	/**
	 * The approvals awaiting the user's action: under my_purchase_pending_approvals his purchase
	 * approvals not yet answered, under any other filter his pending, not deleted approvals.
	 */
	public int getPendingApprovalsCountForUser(Long userId, String filterName) throws Exception {
		// A purchase approval with a null APPROVAL_STATUS has not been answered. The count is the
		// number of matching rows read.
		boolean purchase = "my_purchase_pending_approvals".equals(filterName);
		String table = purchase ? "PurchaseApprovalDetails" : "ApprovalDetails";
		SelectQuery sq = new SelectQueryImpl(new Table(table));
		sq.addSelectColumn(new Column(table, "APPROVALID"));
		Criteria criteria = new Criteria(Column.getColumn(table, "APPROVERID"), userId, QueryConstants.EQUAL);
		if (purchase) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, "APPROVAL_STATUS"), null, QueryConstants.EQUAL));
		} else {
			// An approval counts as not deleted when ISDELETED is not true or was never set.
			criteria = criteria.and(new Criteria(Column.getColumn(table, "STATUSID"), pending, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(table, "ISDELETED"), true, QueryConstants.NOT_EQUAL)
							.or(new Criteria(Column.getColumn(table, "ISDELETED"), null, QueryConstants.EQUAL)));
		}
		sq.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sq).size(table);
	}

	/**
	 * The approval's variables in a module's approval notification (title, description):
	 * $ApprovalLevel is the level, in its order, of the approval level the request is on; left as
	 * written outside such a request.
	 */
	public void replaceApprovalVariables(APIRequest apiRequest, JSONObject notificationContent, Long entityId) throws Exception {
		// Requests outside approval entities leave the content unchanged.
		if (apiRequest == null || apiRequest.entity == null || !apiRequest.getEntityOrRelationshipName().contains("approval")) {
			return;
		}
		Long levelId = getApprovalLevelId(apiRequest.getEntityOrRelationshipName());
		if (levelId == null) {
			return;
		}
		Row level = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL)).getRow("ApprovalLevel");
		if (level == null || level.get("level") == null) {
			return;
		}
		for (String key : new String[] { "title", "description" }) {
			String text = notificationContent.optString(key, null);
			if (text != null) {
				// Every occurrence is replaced. For example, on a level whose level value is 2,
				// "Approve level $ApprovalLevel" becomes "Approve level 2".
				notificationContent.put(key, text.replace("$ApprovalLevel", String.valueOf(level.get("level"))));
			}
		}
	}

	/**
	 * The top-level search criterion, which callers extend by putting an array of child criteria
	 * under "children".
	 */
	public JSONObject getSearchCriteria(String field, Object value, String condition) {
		JSONObject criteria = new JSONObject();
		criteria.put("field", field);
		criteria.put("value", value);
		criteria.put("condition", condition);
		return criteria;
	}



	/** The record of the module whose approvals the current request is on. */
	public Long getModuleId() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return getModuleId(apiRequest.getEntityOrRelationshipName(), apiRequest.navigationInfo);
	}

	/** Whether the level is the current one of the record (read through the API). */
	public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module) throws Exception {
		return isCurrentLevel(apiRequest, moduleId, levelId, module, true);
	}

	/** Whether the call deletes an approval entity as a part of its record's delete (a sub-request of that delete). */
	public static boolean isFromCMSubEntityDelete(APIRequest apiRequest) {
		// True only for a delete sub-request whose parent request has an entity that is neither an
		// approval level nor an approval, including entities extending them. That parent is the
		// record's own delete.
		return apiRequest instanceof APIRequest.SubApiRequest && EntityOperation.DELETE.equals(apiRequest.operation)
				&& ((APIRequest.SubApiRequest) apiRequest).getParentRequest().entity != null
				&& !isDescendantOfApprovalLevel(((APIRequest.SubApiRequest) apiRequest).getParentRequest().entity)
				&& !isDescendantOfApproval(((APIRequest.SubApiRequest) apiRequest).getParentRequest().entity);
	}

	/** Whether the entity is the approval level or a module's entity that extends it. */
	public static boolean isDescendantOfApprovalLevel(Entity entity) {
		return isDescendantOf(entity, "approval_level");
	}

	/** Whether the entity is the approval or a module's entity that extends it. */
	public static boolean isDescendantOfApproval(Entity entity) {
		return isDescendantOf(entity, "approval");
	}

	/**
	 * Walks up the chain of parent entity names until a name equals base or the chain ends.
	 */
	private static boolean isDescendantOf(Entity entity, String base) {
		while (entity != null) {
			if (base.equals(entity.getName())) {
				return true;
			}
			entity = entity.getParentEntityName() == null ? null : Entity.getByName(entity.getParentEntityName());
		}
		return false;
	}

	/**
	 * A row of the module's history for the record, added to the data object: who did the operation (the system user
	 * when none is given) and when. The history is its entity's (history_table, by its history_fk_column); a custom
	 * module's, which keeps none, is its records' approval history (ApprovalSDModuleUtil).
	 */
	public static void fillHistoryRow(String module, DataObject dobj, String operation, Long userId, Long moduleId) throws Exception {
		// tables holds the history table, its record column and its differences' table, in that
		// order. OPERATIONTIME is in epoch milliseconds.
		String[] tables = getHistoryTables(module);
		Row history = new Row(tables[0]);
		history.set(tables[1], moduleId);
		history.set("OPERATIONOWNERID", userId != null ? userId : ServiceDeskUtil.getInstance().getSystemUser());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("OPERATION", operation);
		dobj.addRow(history);
	}

	/** A difference (column, previous and current value) of the module's history row last added to the data object. */
	public static void fillHistoryDiffRow(String module, DataObject dobj, String column, Object previous, Object current) throws Exception {
		// Links the difference to the last row of the history table in the data object's iteration
		// order, so fillHistoryRow must run first on the same data object. Values are stored as
		// strings.
		String[] tables = getHistoryTables(module);
		Row history = null;
		Iterator rows = dobj.getRows(tables[0]);
		while (rows.hasNext()) {
			history = (Row) rows.next();
		}
		Row diff = new Row(tables[2]);
		diff.set("HISTORYID", history.get("HISTORYID"));
		diff.set("COLUMNNAME", column);
		diff.set("PREV_VALUE", previous == null ? null : previous.toString());
		diff.set("CURRENT_VALUE", current == null ? null : current.toString());
		dobj.addRow(diff);
	}

	/** The module's history table, its column of the record and its differences' table. */
	private static String[] getHistoryTables(String module) {
		// module must name a known entity. Entities that have no history table fall back to the
		// custom module approval history tables.
		Entity entity = Entity.getByName(module);
		if (entity.getHistoryTable() != null) {
			return new String[] { entity.getHistoryTable(), entity.getHistoryFKCol(), entity.getHistoryDiffTable() };
		}
		return new String[] { ApprovalSDModuleUtil.CM_APPROVAL_HISTORY_TABLE, "CUSTOMMODULEINSTANCEID", ApprovalSDModuleUtil.CM_APPROVAL_HISTORY_DIFF_TABLE };
	}

	/** The approval of that id in the level's approvals; null when the level has none such. */
	public JSONObject getApprovalJSONFormLevelJSON(JSONObject levelJSON, Long approvalId) {
		JSONArray approvals = levelJSON.optJSONArray("approvals");
		for (int i = 0; approvals != null && i < approvals.length(); i++) {
			if (approvalId.equals(approvals.getJSONObject(i).optLong("id"))) {
				return approvals.getJSONObject(i);
			}
		}
		return null;
	}

	/** The module record's approval status (its approval_status), null when it has none. */
	public Long getApprovalStatusId(String module, Long moduleId) throws Exception {
		// Reads the whole record through the API to get its approval_status.
		JSONObject record = SDPAPIUtil.getJSONObjectForEntity(module, moduleId, EntityOperation.GET, null, null, true, null);
		JSONObject status = record == null ? null : record.optJSONObject("approval_status");
		return status == null ? null : status.getLong("id");
	}

	/** Whether the record's approvals are its workflow's (the module's flow builder says so). */
	public boolean isWorkFlowApproval(String module, Long moduleId) throws Exception {
		// Records of a module without a flow builder never count as workflow approvals.
		return FlowBuilderUtil.getInstance(module).isPresent() && FlowBuilderUtil.getInstance(module).get().isWorkFlowApproval(moduleId);
	}

	/** Whether the record is in the module's trash (its deleted_time is set). */
	public boolean isTrashed(String module, Long moduleId) throws Exception {
		JSONObject record = SDPAPIUtil.getJSONObjectForEntity(module, moduleId, EntityOperation.GET, null, null, true, null);
		// Both a missing key and a JSON null value count as not trashed.
		return record != null && record.opt("deleted_time") != null && record.opt("deleted_time") != JSONObject.NULL;
	}

	public MLAModuleListener getMlaModuleListener(String module) {
		// The module's listener from the registry.
		return (MLAModuleListener) allInstances.get(module).get("approval_listener");
	}

	public String getEntityPluralName(String module) {
		return Entity.getByName(module).getPluralName();
	}

	/**
	 * Mails now the approvals of a level of the module's record (ApprovalNotificationJobExecutor):
	 * data is the send_notification input of the level's approvals, with the level's id under
	 * "approval_level_id"; it runs in the given helpdesk as the system user.
	 */
	public void sendApprovalNotificationImmediately(JSONObject data, String module, Long moduleId, Long helpdeskId) throws Exception {
		// The helpdesk id is put on the thread before the URL is built and the API is called, so
		// both run in that helpdesk. The URL is built from the entity's plural name.
		MDHThreadLocal.setHelpdeskId(helpdeskId);
		String url = URL_SEPARATOR + getEntityPluralName(module) + URL_SEPARATOR + moduleId + "/approval_levels/" + data.getLong("approval_level_id") + "/approvals";
		SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.UPDATE, data, SDPAPIUtil.getNavigationInfo(url), "send_notification", Boolean.FALSE, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.FALSE, null);
	}

	/** The query of the pending approvals of a module: its approvals pending approval. */
	public SelectQuery ModifyQueryForModulePendingApprovals(SelectQuery query, ArrayList<String> reqTables) {
		// Narrows the given query, which must include ApprovalDetails, to approvals with the
		// Pending Approval status. The query is changed in place and returned.
		addCriteria(query, new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending, QueryConstants.EQUAL));
		return query;
	}
}
