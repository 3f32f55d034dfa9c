/*
 * Builds and filters the report lists, folder lists, module lists and column picklists of the
 * custom report screens, trimming each to what the current user's roles and enabled modules
 * permit. Most methods assemble a SelectQueryImpl from joins and chained Criteria, run it through
 * DataAccessUtil, SDQueryExecutor or a plain JDBC statement, and turn the rows into maps, vectors
 * or DataObjects. Folder and report rows come from cached maps through getHashFromCache, and the
 * user's folder order comes from a personalization JSON stored under report_Reorder plus the user
 * id. getRestrictedModules supplies the module name keys that getReportItemsQuery, getModuleNames
 * and isModuleAllowed exclude, and getReportItemsQuery in turn backs getReportFolderDetails and
 * isReportAllowed. A single shared instance is reached through getInstance.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ReportUtil and overrides several of its lookups with role-aware and module-aware
 * filtering; getInstance hands out a shared instance of this class or of the subclass registered
 * under CUSTOMREPORT_UTIL.
 */
public class CustomReportUtil extends ReportUtil {

	private static Logger logger = Logger.getLogger(CustomReportUtil.class.getName());

	/**
	 * Holds the shared instance that getInstance fills on first use; it is null until then, and
	 * being public, any code can read or replace it.
	 */
	public static CustomReportUtil customReportUtil = null;

	public static CustomReportUtil getInstance() {
		// Creates the shared instance lazily on the first call: the edition's class named CUSTOMREPORT_UTIL, else this one.
		if (customReportUtil == null) {
			try {
				// A registered class of another type fails this cast, and that ClassCastException
				// is caught below like any other exception, which leaves the field null.
				customReportUtil = (CustomReportUtil) ServiceDeskUtil.getUtilClassInstance("CUSTOMREPORT_UTIL", null);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "The edition's report util could not be made", e);
			}
		}
		// Covers both a failed lookup and a lookup that returned null, so getInstance never
		// returns null.
		if (customReportUtil == null) {
			customReportUtil = new CustomReportUtil();
		}
		return customReportUtil;
	}

	/**
	 * Delegates with selectAll false, and in that case the given ids do not narrow the result (see
	 * the Long[] overload).
	 */
	public HashMap getFolderNames(String[] folderId) throws Exception {
        return getFolderNames(folderId, false);

    }

    /**
     * Converts the string ids to Long before delegating. Null entries and the literal text "null"
     * are skipped, but the array keeps its full length, so the skipped slots stay null at its end:
     * {"4","null","9"} becomes {4, 9, null}. A non-numeric id throws NumberFormatException from
     * the Long constructor, and a null array is passed on as null.
     */
    public HashMap getFolderNames(String[] folderId, boolean selectAll) throws Exception{
        Long[] folderIdValues = null;
        if(folderId != null){
            folderIdValues = new Long[folderId.length];
            int i=0;
            for (String id : folderId) {
                if(id!=null && !"null".equals(id)){
                    folderIdValues[i++] =  new Long(id);
                }
            }
        }
        return getFolderNames(folderIdValues, selectAll);
    }

	/**
	 * Returns folder id (as a string) mapped to folder name, in the order stored in the user's
	 * reorder personalization, minus folders hidden because their module is disabled or the user
	 * lacks a view permission. The ids narrow the result only when selectAll is true; with
	 * selectAll false every folder in the reorder JSON is considered. When no reorder JSON exists
	 * the map comes back empty.
	 */
	public HashMap getFolderNames(Long[] folderIds, boolean selectAll) throws Exception {
		HashMap hash = new LinkedHashMap();

		List<Long> folderIdList = null;
        // The id list is built only for selectAll, so the contains check in the loop filters
        // nothing otherwise.
        if (selectAll && folderIds != null) {
            folderIdList = Arrays.asList(folderIds);
        }

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The reorder JSON is an object keyed by the positions "0", "1", ..., each holding a
		// folder id and a report JSON; walking the positions in order lets the LinkedHashMap keep
		// the user's folder order.
		JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization(report_Reorder + userId, ReportUtil.reorderJSON);
		LinkedHashMap<Long, RowMap<String, Object>> folders = getReportFolders();

		if (reorderJSON != null) {
			for (int jsonIter = 0; jsonIter < reorderJSON.length(); jsonIter++) {
				JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				Long folderId = folder.getLong(ReportUtil.folderID);
                // With selectAll, folders whose report JSON has no entries are left out, even when
                // their id was asked for.
                if(selectAll && folder.getJSONObject(ReportUtil.reportJSON).length()==0) {
                    continue;
                }
                if (folderIdList != null && !folderIdList.contains(folderId)) {
                    continue;
                }
				// Folders named in the personalization but missing from the cached
				// CustomReport_Folder map are dropped without notice.
				HashMap<String, Object> folderMap = folders.get(folderId);
				if (folderMap != null) {
					hash.put(folderId.toString(), folderMap.get("FOLDER_NAME"));
				}
			}
		}
		// Collects folder names to hide. They are resource keys, and hideReportFolder compares
		// them with the map's values, so only folders whose stored name equals one of these keys
		// are removed.
		List list = new ArrayList();
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			list.add("sdp.folder.servicerequests");
			list.add("sdp.folder.incidentrequests");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			list.add("sdp.folder.allproblems");
			list.add("sdp.folder.pendingproblems");
			list.add("sdp.folder.completedproblems");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			list.add("sdp.folder.allchanges");
			list.add("sdp.folder.pendingchanges");
			list.add("sdp.folder.completedchanges");
		}
		// Release folders follow the ChangeModule flag as well.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			list.add("sdp.folder.allreleases");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			list.add("sdp.header.purchase");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
			list.add("sdp.header.contracts");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			list.add("sdp.inventory.assets.all");
			list.add("sdp.folder.auditreport");
			list.add("sdp.folder.WSreport");
			list.add("sdp.folder.software");
			list.add("sdp.folder.servers");
			list.add("sdp.folder.allcomputers");
			list.add("sdp.report.default.faqreports");
		}
		// The CI history folder is hidden only when both CMDBModule and Assets are disabled;
		// either one being enabled keeps it.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			list.add("sdp.folder.cihistoryreport");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			list.add("sdp.folder.projects");
		}
		// SDAdmin holders skip the permission-based hiding; every other user also loses the
		// folders returned by getRejectFilesListBasedOnPermission.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			List<String> rList = getRejectFilesListBasedOnPermission();
			list.addAll(rList);
		}
		if (list.size() > 0) {
			hideReportFolder(hash, list);
		}
		return hash;
	}

	/**
	 * Builds the manage-folders list: one JSON object per folder in the user's reorder order,
	 * carrying name, id, the owner's user name and a count. Folders absent from the cached folder
	 * map are skipped, a missing personalization yields an empty array, and unlike getFolderNames
	 * no module or permission hiding is applied.
	 */
	public JSONArray getManageFolderJSON(Long userId) throws Exception {
		JSONObject jsonObject = PersonalizationUtil.getInstance().getPersonalization(report_Reorder + userId, ReportUtil.reorderJSON);
		LinkedHashMap<Long, RowMap<String, Object>> reportFolders = getReportFolders();

		JSONArray folderArray = new JSONArray();
		if (jsonObject != null) {
			for (int jsonIter = 0; jsonIter < jsonObject.length(); jsonIter++) {
				JSONObject folder = jsonObject.getJSONObject(Integer.toString(jsonIter));
				Long folderId = folder.getLong(ReportUtil.folderID);
				// The count is the number of entries in the folder's stored report JSON, not a
				// database count of its reports.
				long count = folder.getJSONObject(ReportUtil.reportJSON).length();
				HashMap<String, Object> folderMap = reportFolders.get(folderId);
				if (folderMap != null) {
					String folderName = (String) folderMap.get("FOLDER_NAME");
					String owner = ServiceDeskUtil.getInstance().getUserName((Long) folderMap.get("OWNERID"));
					JSONObject folderJSON = new JSONObject();
					folderJSON.put(FOLDERNAME, folderName);
					folderJSON.put(ReportUtil.folderID, folderId);
					folderJSON.put(OWNER, owner);
					folderJSON.put(COUNT, count);
					folderArray.put(folderJSON);
				}
			}
		}
		return folderArray;
	}

	/**
	 * Returns folder name keys that the current user may not see for lack of the purchase,
	 * inventory or contract view roles; getFolderNames adds them for users without SDAdmin. Being
	 * protected, a subclass can change the list.
	 */
	protected List<String> getRejectFilesListBasedOnPermission() throws Exception {
		List<String> flist = new ArrayList<String>();
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
			flist.add("sdp.header.purchase");
		}
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			flist.add("sdp.header.resources");
			flist.add("sdp.folder.auditreport");
			flist.add("sdp.folder.WSreport");
			flist.add("sdp.folder.software");
			flist.add("sdp.folder.servers");
			flist.add("sdp.folder.allcomputers");
			flist.add("sdp.report.default.faqreports");
		}
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
			flist.add("sdp.header.contracts");
		}
		return flist;
	}

	@SuppressWarnings("rawtypes")
	private void hideReportFolder(HashMap hash, List folderNames) throws Exception {
		String folderId = null;
		ArrayList<String> list = new ArrayList<String>();
		Iterator it = hash.keySet().iterator();
		while (it.hasNext()) {
			folderId = it.next().toString();
			if (folderNames.contains(hash.get(folderId).toString())) {
				list.add(folderId);
			}
		}
		for (String id : list) {
			hash.remove(id);
		}
	}

	@Override
	public Vector getAvailableModules(String reportTypeId) throws Exception {
		Vector v = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleMapping"));
		sql.addSelectColumn(Column.getColumn("ReportModuleMapping", "*"));

		Column column1 = Column.getColumn("ReportModuleMapping", "TYPE_ID");
		Criteria cri = new Criteria(column1, reportTypeId, QueryConstants.EQUAL);

		String[] baseTblCol1 = { "MODULE_ID" };
		String[] refTblCol1 = { "MODULE_ID" };
		Join join1 = new Join("ReportModuleMapping", "Report_Modules", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
		sql.addJoin(join1);

		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			List flist = new ArrayList();
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
				flist.add("sdp.header.purchase");
			}
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
				flist.add("sdp.inventory.assets.all");
				flist.add("sdp.header.audithistory");
				flist.add("sdp.reports.newreport.module.wsalone");
				flist.add("sdp.reports.newreport.module.serveralone");
				flist.add("sdp.header.software");
				flist.add("ae.report.module.softwareby.site");
				flist.add("sdp.folder.allcomputers");
				flist.add("sdp.report.default.faqreports");
				flist.add("sdp.inventory.asset.vmhostslistview.vmhosts");
				flist.add("sdp.inventory.asset.vmlistview.vms");
			}
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
				flist.add("sdp.header.contract");
			}
			if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				flist.add("sdp.header.software");
			}

			if (flist.size() > 0) {
				// The NOT_IN is added only when at least one name was collected, so a non-admin
				// with all three view roles and no restricted access gets the same list as an
				// administrator.
				cri = cri.and(Column.getColumn("Report_Modules", "MODULE_NAME"), flist.toArray(), QueryConstants.NOT_IN);
			}
		}
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		// When nothing matched the table is absent from the DataObject, and the vector comes back
		// empty.
		if (dObject.containsTable("ReportModuleMapping")) {
			Iterator it = dObject.getRows("ReportModuleMapping");
			while (it.hasNext()) {
				Row userRow = (Row) it.next();
				v.add(userRow.get("MODULE_ID").toString());
			}
		}
		return v;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public DataObject getModuleNames() throws Exception {
		DataObject dObj = super.getModuleNames();
		if (ServiceDeskUtil.getInstance().getUserId() == null) {
			return dObj;
		}
		
		ArrayList<String> al = new ArrayList<String>();
		// A failure while computing restricted modules is swallowed; the list stays empty and only
		// the releases exclusion below applies.
		try {
			al = getRestrictedModules();
		} catch (Exception e) {
		}
		Criteria cri = null;
		if (al.size() > 0) {
			String[] tmp = new String[al.size()];
			int i = 0;
			for (Object obj : al) {
				if (cri != null) {
					// Chains one NOT_EQUAL per restricted name with AND, so names a and b give
					// MODULE_NAME != a AND MODULE_NAME != b.
					cri = cri.and(Column.getColumn("Report_Modules", "MODULE_NAME"), obj.toString(), QueryConstants.NOT_EQUAL);
				} else {
					cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), obj.toString(), QueryConstants.NOT_EQUAL);
				}
			}
		}
		// The releases module is excluded here for every logged-in user, whatever the roles.
		Criteria relModuleCrit = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "admin.module.releases", QueryConstants.NOT_EQUAL);
		cri = cri != null ? cri.and(relModuleCrit) : relModuleCrit;
		
		Iterator it = dObj.getRows("Report_Modules", cri);
		// Kept rows are copied into a new DataObject instead of deleting rows from the one the
		// base class returned.
		DataObject tmpObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = null;
		Long moduleId = null;
		Row subModuleMappingRowObj = null;
		while (it.hasNext()) {
			row = (Row) it.next();
			moduleId = (Long) row.get("MODULE_ID");
			// getRow gives one mapping row for the module id, or null when none exists; when
			// present it is added ahead of the module row.
			subModuleMappingRowObj = dObj.getRow("ReportSubModule_Mapping", new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			if (subModuleMappingRowObj != null) {
				tmpObj.addRow(subModuleMappingRowObj);
			}
			tmpObj.addRow(row);
		}
		return tmpObj;
	}
	
	@Override
	public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {
		SelectQueryImpl sqi = null;
		try {
			Table tbl = new Table("CustomReport_Details");
			sqi = new SelectQueryImpl(tbl);

			// The aliases set here ("Name", "Folder", "OwnerID" and so on) are the keys
			// getReportFolderDetails reads from each row, so both places must change together.
			sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID", ID));
			sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
			sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Name"));
			sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_DESC", "Description"));
			sqi.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_NAME", "Folder"));
			sqi.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_ID"));
			sqi.addSelectColumn(new Column("CustomReport_Details", "IS_PUBLIC", "Public report"));

			sqi.addSelectColumn(new Column("SDUser", "USERID", "OwnerID"));
			sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));
			// Rows are ordered by folder id descending, then by report id ascending.
			SortColumn sc = new SortColumn(new Column("CustomReport_Folder", "FOLDER_ID"), false);
			sqi.addSortColumn(sc);
			sc = new SortColumn(new Column("CustomReport_Details", "REPORTID", "ID"), true);
			sqi.addSortColumn(sc);

			String[] baseTblCol1 = { "FOLDER_ID" };
			String[] refTblCol1 = { "FOLDER_ID" };
			Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
			sqi.addJoin(join1);

			String[] baseTblCol4 = { "OWNERID" };
			String[] refTblCol4 = { "USERID" };
			Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, Join.LEFT_JOIN);
			sqi.addJoin(join4);

			// SDUser joins AaaUser to supply the owner's FIRST_NAME; both joins are LEFT, so a
			// report whose owner has no user row still appears with a null owner.
			String[] baseTblCol5 = { "USERID" };
			String[] refTblCol5 = { "USER_ID" };
			Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, Join.LEFT_JOIN);
			sqi.addJoin(join5);

			Criteria criteria1 = null;

			// -- Filter based on the folder id
			if (folderID != null && !new Long(-1L).equals(folderID)) {
				Column col2 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
				criteria1 = new Criteria(col2, folderID, QueryConstants.EQUAL);
			}

			// -- Filter based on the user id
			if (userId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				Column col3 = new Column("CustomReport_Details", "OWNERID");
				Criteria criteria3 = new Criteria(col3, userId, QueryConstants.EQUAL);

				Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
				Criteria criteria4 = new Criteria(col4, new Boolean(true),
						QueryConstants.EQUAL);

				// Under restricted access a public report counts only when its owner is among the
				// technicians associated with userId for Assets; an empty association list leaves
				// the plain public test.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					ArrayList users = ServiceDeskUtil.getInstance()
							.getAllAssociatedTechnicians(userId, "Assets");
					if (users.size() > 0) {
						Column own = new Column("CustomReport_Details",
								"OWNERID");
						criteria4 = criteria4.and(new Criteria(own, users
								.toArray(), QueryConstants.IN));
					}
				}

				Column col5 = new Column("CustomReport_Details", "OWNERID");
				Criteria criteria5 = new Criteria(col5, "-1",
						QueryConstants.EQUAL);

				// Both branches test the same owner conditions, grouped differently: with folder 5
				// and user 7 the result is FOLDER_ID = 5 AND (OWNERID = 7 OR public OR OWNERID =
				// -1), and with no folder (OWNERID = 7 OR OWNERID = -1) OR public.
				if (criteria1 != null) {
					criteria3 = criteria3.or(criteria4);
					criteria3 = criteria3.or(criteria5);
					criteria1 = criteria1.and(criteria3);
				} else {
					criteria3 = criteria3.or(criteria5);
					criteria1 = criteria3.or(criteria4);
				}
			}

			// A null reportType adds no type filter, so every type is listed.
			if (reportType != null) {
				Column col6 = new Column("CustomReport_Details",
						"REPORTTYPE_ID");
				Criteria criteria6 = new Criteria(col6, reportType,
						QueryConstants.EQUAL);
				if (criteria1 == null) {
					criteria1 = criteria6;
				} else {
					criteria1 = criteria1.and(criteria6);
				}
			}

			// Report_Modules is joined only when hidden CI type names exist, because the NOT_IN on
			// MODULE_NAME needs that table.
			List hiddenCITypes = getHiddenCITypeNames();
			if (!hiddenCITypes.isEmpty()) {
				String baseTblCol6[] = { "MODULE_ID" }, refTblCol6[] = { "MODULE_ID" };
				Join j6 = new Join("CustomReport_Details", "Report_Modules", baseTblCol6, refTblCol6, Join.LEFT_JOIN);
				sqi.addJoin(j6);
				criteria1 = criteria1 != null ? criteria1.and(new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), hiddenCITypes.toArray(), QueryConstants.NOT_IN)) : new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), hiddenCITypes.toArray(), QueryConstants.NOT_IN);
			}

			// Unlike the owner test, this role test also runs for administrators: without
			// CreateQueryReport among the roles from getRolesForUser(userId), reports with
			// REPORTTYPE_ID 2 are left out.
			List roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
			if (!roles.contains("CreateQueryReport")) {
				Criteria queryReportCriteria = new Criteria(
						Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2, QueryConstants.NOT_EQUAL);
				criteria1 = criteria1 != null ? criteria1.and(queryReportCriteria) : queryReportCriteria;
			}

			// The restricted names come from getRestrictedModules, which reads the session user's
			// roles through getRole rather than the userId argument. They are turned into module
			// ids with a separate query so the filter can use CustomReport_Details.MODULE_ID
			// without another join.
			ArrayList<String> al = getRestrictedModules();
			if (al.size() > 0) {
				
				String[] alStr = new String[al.size()];
				for (int i = 0; i < alStr.length; i++) {
					alStr[i] = al.get(i);
				}

				Criteria excludedModule = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), alStr, QueryConstants.IN, false);
				DataObject excludedModuleDo = DataAccessUtil.getInstance().get("Report_Modules", excludedModule);
				// When none of the names exist in Report_Modules, no exclusion is added.
				if (!excludedModuleDo.isEmpty()) {
					
					ArrayList excludedArray = new ArrayList<Object>();
					Iterator iterator = excludedModuleDo.getRows("Report_Modules");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						excludedArray.add(row.get("MODULE_ID"));
					}

					Long[] excludedArrayInt = new Long[excludedArray.size()];
					for (int i = 0; i < excludedArrayInt.length; i++) {
						excludedArrayInt[i] = (Long) excludedArray.get(i);
					}

					Criteria excludeCriteria = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), excludedArrayInt, QueryConstants.NOT_IN);
					if (criteria1 == null) {
						criteria1 = excludeCriteria;
					} else {
						criteria1 = criteria1.and(excludeCriteria);
					}
				}
			}

			sqi.setCriteria(criteria1);
			// MDHSettings adds its help desk criteria to the finished query before it is returned.
			MDHSettings.getInstance().updateHelpdeskCriteria(sqi);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return sqi;
	}
	
	/**
	 * Returns the module name keys the current user may not report on. Each group is added when
	 * its module is disabled or the matching view role is missing, so a user without ViewRequests
	 * loses both the request group and the service catalog group. getReportItemsQuery,
	 * getModuleNames and isModuleAllowed all exclude these names.
	 */
	ArrayList<String> getRestrictedModules() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// Roles are the session user's, so the result depends on who is logged in.
		List<?> roles = sdUtil.getRole();
		ArrayList<String> al = new ArrayList<String>();
		
		if(!sdUtil.isModuleEnabled("Requests") || !roles.contains("ViewRequests")) {
			al.add("sdp.home.summary.allRequestsTitle");
			al.add("sdp.archive.arcRequests");
			al.add("sdp.header.timespent");
			al.add("request.metrics.report");
			al.add("request.tasks");			
		}
		
		if(!sdUtil.isModuleEnabled("ServiceCatalog") || !roles.contains("ViewRequests")) {
			al.add("sdp.report.title.incidentrequest");
			al.add("sdp.requests.viewrequest.servicerequests");
		}
		
		if(!sdUtil.isModuleEnabled("Purchase") || !roles.contains("ViewPurchaseOrder")) {
			al.add("sdp.header.purchase");			
		}
		
		if(!sdUtil.isModuleEnabled("Contracts") || !roles.contains("ViewContract")) {
			al.add("sdp.header.contract");			
		}

		if (!sdUtil.isModuleEnabled("ProblemModule") || !roles.contains("ViewProblems")) {
			al.add("sdp.header.problems");			
		}
		
		if (!sdUtil.isModuleEnabled("ChangeModule") || !roles.contains("ViewChanges")) {
			al.add("sdp.header.changes");			
		}

		if (!sdUtil.isModuleEnabled("ChangeModule") || !roles.contains("ViewReleases")) {
			al.add("admin.module.releases");			
		}
		
		if(!sdUtil.isModuleEnabled("Assets") || !roles.contains("ViewInventoryWS")) {
			al.add("sdp.inventory.assets.all");
			al.add("sdp.header.audithistory");
			al.add("sdp.reports.newreport.module.wsalone");
			al.add("sdp.header.software");
			al.add("ae.report.module.softwareby.site");
			al.add("sdp.reports.newreport.module.serveralone");
			al.add("sdp.folder.allcomputers");
			al.add("sdp.report.default.faqreports");
			al.add("sdp.inventory.asset.vmhostslistview.vmhosts");
			al.add("sdp.inventory.asset.vmlistview.vms");
		}
		
		// The projects check runs only when isServiceDeskBuild is true; the bridge class is loaded
		// by name, and any failure to load it propagates to the caller.
		if(sdUtil.isServiceDeskBuild()) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
			if (!sdUtil.isModuleEnabled("Projects") || !sdpBridge.isUserAllowedToViewProjectsTab()) {
				al.add("sdp.reports.projects");
			}
		}
		
		// CI history needs at least one of CMDBModule or Assets enabled and at least one of the
		// ViewInventoryWS or EnableCMDB roles.
		if ((!sdUtil.isModuleEnabled("CMDBModule") && !sdUtil.isModuleEnabled("Assets")) || !(roles.contains("ViewInventoryWS") || roles.contains("EnableCMDB"))) {
			al.add("sdp.inventory.ci.history");
		}
		
		// The login report folder stays for SDAdmin, and for SDSiteAdmin only without restricted
		// access; everyone else gets it added, so a site admin with restricted access loses it.
		if (!roles.contains("SDAdmin") && (!roles.contains("SDSiteAdmin") || roles.contains("SDSiteAdmin") && sdUtil.isRestrictedAccess())) {
			al.add("sdp.report.folder.login");
		}
		
		return al;
	}

	
	@Override
	public Iterator getModuleNamesBasedOnParentId(String parentid) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
		sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentid, QueryConstants.EQUAL);
		// The two parent tests are ORed and the BASE_SMID test is ANDed onto the pair, giving
		// (PARENT_ID = parentid OR PARENT_ID = 1) AND BASE_SMID IS NOT NULL.
		criteria = criteria.or(new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), new Long(1), QueryConstants.EQUAL));
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSubModule_Mapping", "BASE_SMID"), null, QueryConstants.NOT_EQUAL);
		Criteria crr = criteria.and(criteria1);
		sql.setCriteria(crr);
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
		sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
		sql.addSortColumn(new SortColumn("Report_Modules", "ORDERID", true));
				
		// These two names are excluded for every user; a name added again below makes no
		// difference to a NOT_IN.
		ArrayList al = new ArrayList();
		al.add("sdp.home.summary.allRequestsTitle");
		al.add("sdp.archive.arcRequests");
		
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Requests") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			al.add("sdp.archive.arcRequests");
			al.add("sdp.header.timespent");
			al.add("sdp.reports.tasks");
			al.add("request.metrics.report");
			al.add("request.tasks");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			al.add("sdp.requests.viewrequest.servicerequests");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
			al.add("sdp.header.purchase");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
			al.add("sdp.header.contract");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
			al.add("sdp.header.problems");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")) {
			al.add("sdp.header.changes");
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases")) {
			al.add("admin.module.releases");
		}
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
			if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects") || !sdpBridge.isUserAllowedToViewProjectsTab()) {
				al.add("sdp.reports.projects");				
			}
		}
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
			al.add("sdp.inventory.assets.all");
			al.add("sdp.header.audithistory");
			al.add("sdp.reports.newreport.module.wsalone");
			al.add("sdp.header.software");
			al.add("ae.report.module.softwareby.site");
			al.add("sdp.reports.newreport.module.serveralone");
			al.add("sdp.folder.allcomputers");
			al.add("sdp.report.default.faqreports");
			al.add("sdp.inventory.asset.vmhostslistview.vmhosts");
			al.add("sdp.inventory.asset.vmlistview.vms");
		}
		if ((!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))) {
			al.add("sdp.inventory.ci.history");
		}
		
		if (al.size() > 0) {
			String[] alStr = new String[al.size()];
			for (int i = 0; i < alStr.length; i++) {
				alStr[i] = (String) al.get(i);
			}
									
			Criteria excludedModule = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), alStr, QueryConstants.NOT_IN, false);
            // The criteria set above is combined with the exclusion by AND, so the parent and
            // BASE_SMID tests still apply.
            Criteria cri = sql.getCriteria();
			if(cri==null) {
            	cri = excludedModule;
            }else {
            	cri = cri.and(excludedModule);
            }
            sql.setCriteria(cri);
		}
		return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");
	}

  	/**
  	 * Returns two subquery columns, all SITEIDs of SiteDefinition and all VENDORIDs of
  	 * VendorDefinition, which getOrganizationAddress uses as NOT IN lists on MSSQL.
  	 */
  	private List<DerivedColumn> getVendorSiteInformation() throws Exception {
  	      List<DerivedColumn> list = new ArrayList<>();
  	      
  	      SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("SiteDefinition"));
  	      sq1.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
  	      
  	      SelectQueryImpl sq2 = new SelectQueryImpl(Table.getTable("VendorDefinition"));
  	      sq2.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
  	      
  	      list.add(new DerivedColumn("SITEID", sq1));
  	      list.add(new DerivedColumn("VENDORID", sq2));
  	      return list;
  	}

	@Override
	public String getOrganizationAddress() throws Exception {

		List tableName = new ArrayList(1);
		tableName.add("SDOrganization");
		String orgName = (String) CacheManager.getCacheRepository().getFromCache("ORGNAME", tableName, true);
		if (orgName == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			
			// Both database branches express one filter: on PostgreSQL, left joins to
			// VendorDefinition and SiteDefinition keep only organizations with no matching vendor
			// and no matching site; on MSSQL, ORG_ID must lie outside both id subqueries. Other
			// servers run the query unfiltered and take the first row.
			if("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
				String[] sdorganisation = { "ORG_ID" }, vendordefinition = { "VENDORID" };
				Join j1 = new Join("SDOrganization", "VendorDefinition", sdorganisation, vendordefinition, Join.LEFT_JOIN);
		
				String[] sitedefinition = { "SITEID" };
				Join j2 = new Join("SDOrganization", "SiteDefinition", sdorganisation, sitedefinition, Join.LEFT_JOIN);
		
				sql.addJoin(j1);
				sql.addJoin(j2);
			
				Criteria c = new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, QueryConstants.EQUAL));
				sql.setCriteria(c);
			} else if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
				List<DerivedColumn> list = getVendorSiteInformation();
				Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), list.get(0), QueryConstants.NOT_IN).and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), list.get(1), QueryConstants.NOT_IN));
				sql.setCriteria(cri);
				
			}
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if (dObject.containsTable("SDOrganization")) {
				Iterator it = dObject.getRows("SDOrganization");
				// Only the first returned row is used.
				if (it.hasNext()) {
					Row userRow = (Row) it.next();
					orgName = (String) userRow.get("NAME");
					// The cache entry is tied to the SDOrganization table.
					CacheManager.getCacheRepository().addToCache("ORGNAME", orgName, tableName);
				}
			}
			if (orgName == null) {
				orgName = "NA";
			}
		}
		return orgName;
	}

	/**
	 * Returns the SITEIDs that UserSiteMapping links to the user, skipping rows with a null site.
	 * With a null userId no criteria is set, so every mapping row is read, null sites included.
	 * getColumnData uses this to narrow picklists under restricted access.
	 */
	protected ArrayList getAssociatedSites(Long userId) throws Exception {
		ArrayList sites = new ArrayList();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		if (userId != null) {
			Criteria c = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.NOT_EQUAL));
			sq.setCriteria(c);
		}
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
		DataObject orgDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = orgDO.getRows("UserSiteMapping");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			sites.add((Long) row.get("SITEID"));
		}
		return sites;
	}

	/**
	 * Returns UserSiteMapping rows (mapping id, user, site) for the given sites, limited by the
	 * MDHSettings criteria for SDUser; elements must be Long. A single site is filtered only when
	 * it is above zero, so {0L} or {null} means every site; two or more ids use IN; a null or
	 * empty array means no site filter.
	 */
	public DataObject getSiteUsersList(Object[] siteID) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		String[] baseTblCol1 = { "USERID" };
		String[] refTblCol1 = { "USERID" };
		Join join1 = new Join("UserSiteMapping", "SDUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
		sq.addJoin(join1);

		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		Criteria c = null;
		if (siteID != null && siteID.length == 1) {
			if (siteID[0] != null && (Long) siteID[0] > 0L) {
				c = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID[0], QueryConstants.EQUAL);
			}
		} else if (siteID != null && siteID.length > 1) {
			c = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, QueryConstants.IN);
		}
		// Holders of "Resources not in any site" also get mappings with a null site, ORed onto any
		// site filter.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			if (c == null) {
				c = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.EQUAL);
			} else {
				c = c.or(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.EQUAL);
			}
		}
		if (c == null) {
			// The help desk user criteria always applies, either alone or ANDed onto the site
			// filter.
			c = MDHSettings.getInstance().getUserCriteria("SDUser");
		} else {
			c = c.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
		sq.setCriteria(c);
		return DataAccessUtil.getInstance().get(sq);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getColumnData(Long moduleId, Long columnID, Locale locale) throws Exception {
		ArrayList<String> col_data = new ArrayList<String>();
		String columnIDString = Long.toString(columnID);
		logger.log(Level.INFO, "columnID is {0}", columnID);
		// The column row is looked up among the module's display columns first and, failing that,
		// directly in ReportColumnDetails.
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
		Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
		if (row == null) {
			row = (DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnID, QueryConstants.EQUAL))).getFirstRow("ReportColumnDetails");
		}
		// The submodule row supplies the table and submodule name that choose the branch below;
		// without one, table stays null and no query runs.
		DataObject dObject = getSubModules(moduleId, (ArrayList) null);
		Row subModuleRow = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), row.get("SUBMODULE_ID"), QueryConstants.EQUAL));
		String table = null;
		String subModuleName = null;
		if (subModuleRow != null) {
			table = subModuleRow.get("TABLE_NAME").toString();
			subModuleName = subModuleRow.get("SUBMODULE_NAME").toString();
		}
		String column_name = row.get("COLUMN_NAME").toString();
		String subModId = row.get("SUBMODULE_ID").toString();
		if (table != null && column_name != null) {
			Connection conn = null;
			Statement stmt = null;
			SelectQuery sql = null;
			SelectQuery selectSQL = null;
			Criteria cri = null;
			try {
				// && binds tighter than ||, so this reads: the submodule is named "Requester
				// Details", or it is submodule 804 and 804 is among the submodules of table
				// AaaUser.
				if ("Requester Details".equals(subModuleName) || "804".equals(subModId) && getSubModulesIdArr(dObject, "AaaUser").contains(Long.parseLong(subModId))) {
					sql = new SelectQueryImpl(Table.getTable("SDUser"));
					Column col = Column.getColumn("SDUser", "STATUS");
					cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);

					// Join between SDUser and AaaUser
					String[] bs2 = { "USERID" };
					String[] rf2 = { "USER_ID" };
					// Inner joins to AaaUser and PortalUsers keep only users having both rows, and
					// both STATUS columns must be ACTIVE.
					Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, Join.INNER_JOIN);
					sql.addJoin(join2);

					String[] bs2f = { "USERID" };
					String[] rf2f = { "TECHNICIANID" };
					sql.addJoin(new Join("SDUser", "PortalUsers", bs2f, bs2f, Join.INNER_JOIN));
					cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
					
					Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", QueryConstants.EQUAL));
					// The RequesterSearch setting in GlobalConfig decides whether technicians
					// appear: with "RequesterOnly", PortalTechnicians is left-joined and only rows
					// without a technician match are kept.
					String userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
					
					if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
						sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, Join.LEFT_JOIN));
						cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL));
					}
					// Restricted access limits users to departments in the caller's associated
					// sites, plus departments with no site for holders of "Resources not in any
					// site".
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						String[] baseTableColumns1 = { "USER_ID" };
				        String[] referencedTableColumns1 = { "USERID" };
				         Join join1 = new Join("AaaUser", "UserDepartment", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
				         sql.addJoin(join1);
				         
				         String[] baseTableColumns4 = { "DEPTID" };
				         String[] referencedTableColumns4 = { "DEPTID" };
				         Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseTableColumns4, referencedTableColumns4, Join.LEFT_JOIN);
				        sql.addJoin(join4);
						Criteria siteCr = null;
						ArrayList list = getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
						if (list != null && list.size() > 0) {
							siteCr = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), list.toArray(), QueryConstants.IN);
						}
						if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
							siteCr = siteCr != null ? siteCr.or(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL) : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
						}
						cri = cri.and(siteCr);
					}
					sql.setCriteria(cri);
					// DISTINCT on the chosen column, aliased to its own name and sorted ascending;
					// this is the value later read from the first column.
					sql.addSelectColumn(Column.getColumn(table, column_name, column_name).distinct());
					sql.addSortColumn(new SortColumn(table, column_name, true));
				} else if ("FIRST_NAME".equals(column_name) && ("6".equals(subModId)||"611".equals(subModId)) || "FIRST_NAME".equals(column_name) && "144".equals(subModId) || "FIRST_NAME".equals(column_name) && "Owners Details".equals(subModuleName) || "FIRST_NAME".equals(column_name) && "805".equals(subModId)) {
					sql = new SelectQueryImpl(Table.getTable("SDUser"));
					
					String[] bs2 = { "USERID" };
					String[] rf2 = { "USERID" };
					Join join2 = new Join("SDUser", "PortalUsers", bs2, rf2,
							Join.INNER_JOIN);
					String[] bs2f = { "ID" };
					String[] rf2f = { "ID" };
					// The inner join to PortalTechnicians keeps only technicians, and
					// PortalUsers.STATUS must be ACTIVE.
					Join j2f = new Join("PortalUsers", "PortalTechnicians", bs2f, rf2f,
							Join.INNER_JOIN);

					sql.addJoin(join2);
					sql.addJoin(j2f);

					Column col = Column.getColumn("PortalUsers", "STATUS");
					cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);
					sql.setCriteria(cri);

					// Join between SDUser and AaaUser
					String[] rf3 = { "USER_ID" };
					Join join3 = new Join("SDUser", "AaaUser", bs2, rf3,
							Join.INNER_JOIN);
					sql.addJoin(join3);

					sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME",
							true));
					sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", column_name).distinct());
				} else if ("FIRST_NAME".equals(column_name) && "ChangeManager Details".equals(subModuleName)) {
					ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
					// Starts from the user query for the role id that getSDCMRoleID returns and
					// removes the listed id columns from its select list; the read loop takes
					// whatever column then comes first.
					sql = sdutil.getUsersforRoleQuery(sdutil.getSDCMRoleID());
					sql.removeSelectColumn(Column.getColumn(
							"SDAuthorizedRole", "ROLE_ID"));
					sql.removeSelectColumn(Column.getColumn(
							"SDAuthorizedRole", "ACCOUNT_ID"));
					sql.removeSelectColumn(Column.getColumn(
							"SDAuthorizedRole", "SDROLEID"));
					sql.removeSelectColumn(Column
							.getColumn("AaaAccount", "ACCOUNT_ID"));
					sql.removeSelectColumn(Column.getColumn("AaaAccount",
							"LOGIN_ID"));
					sql.removeSelectColumn(Column.getColumn("AaaLogin",
							"LOGIN_ID"));
					sql
							.removeSelectColumn(Column.getColumn("AaaLogin",
									"USER_ID"));
					sql
							.removeSelectColumn(Column.getColumn("AaaUser",
									"USER_ID"));
				} else if ("NAME".equals(column_name) && "52".equals(subModId) || "NAME".equals(column_name) && "Organization Details".equals(subModuleName) || "NAME".equals(column_name) && getSubModulesIdArr(dObject, "SDOrganization").contains(Long.parseLong(subModId))) {
					// Submodules whose CRITERIA contains VENDORID list vendor names; all others
					// list site names.
					ArrayList<Long> vendorSubmoduleIds = getSubModuleIDs(null, table, "VENDORID");
					if (vendorSubmoduleIds.contains(Long.parseLong(subModId))) {
						sql = new SelectQueryImpl(Table.getTable("VendorDefinition"));
						String[] bs2 = { "VENDORID" };
						String[] rf2 = { "ORG_ID" };
						Join join2 = new Join("VendorDefinition", "SDOrganization", bs2, rf2, Join.INNER_JOIN);
						sql.addJoin(join2);
						sql.addSortColumn(new SortColumn("SDOrganization", "NAME", true));
						sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
						sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
					} else {
						// Site names, narrowed to the caller's associated sites under restricted
						// access; cri is still null on this path, so the IN becomes the whole
						// criteria.
						sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
						if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
							ArrayList list = getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
							if (list != null && list.size() > 0) {
								if (cri != null) {
									cri = cri.and(Column.getColumn("SiteDefinition", "SITEID"), list.toArray(), QueryConstants.IN);
								} else {
									cri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), list.toArray(), QueryConstants.IN);
								}
							}
						}
						sql.setCriteria(cri);
						String[] bs2 = { "SITEID" };
						String[] rf2 = { "ORG_ID" };
						Join join2 = new Join("SiteDefinition", "SDOrganization", bs2, rf2, Join.INNER_JOIN);
						sql.addJoin(join2);
						sql.addSortColumn(new SortColumn("SDOrganization", "NAME", true));
						sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
						sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
					}
				} else if ("AaaUser".equals(table) && "FIRST_NAME".equals(column_name)) {
					sql = new SelectQueryImpl(Table.getTable("SDUser"));
					Column col = Column.getColumn("SDUser", "STATUS");
					cri = new Criteria(col, "ACTIVE", QueryConstants.EQUAL);
					String[] bs2 = { "USERID" };
					String[] rf2 = { "USER_ID" };
					Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, Join.INNER_JOIN);
					sql.addJoin(join2);
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						String[] baseTableColumns1 = { "USER_ID" };
				        String[] referencedTableColumns1 = { "USERID" };
				         Join join1 = new Join("AaaUser", "UserDepartment", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
				         sql.addJoin(join1);
				         
				         String[] baseTableColumns4 = { "DEPTID" };
				         String[] referencedTableColumns4 = { "DEPTID" };
				         Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseTableColumns4, referencedTableColumns4, Join.LEFT_JOIN);
				        sql.addJoin(join4);
						Criteria siteCr = null;
						ArrayList list = getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
						if (list != null && list.size() > 0) {
							siteCr = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), list.toArray(), QueryConstants.IN);
						}
						if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
							siteCr = siteCr != null ? siteCr.or(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL) : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
						}
						cri = cri.and(siteCr);
					}
					sql.setCriteria(cri);
					sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
					sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME",column_name).distinct());
				} else if ("SDOrganization".equals(table) && "NAME".equals(column_name)) {
					// Here the vendor test also needs "vendor details" in the submodule name, and
					// the site branch drops deleted sites.
					ArrayList<Long> vendorSubmoduleIds = getSubModuleIDs("vendor details", table, "VENDORID");
					if (vendorSubmoduleIds.contains(Long.parseLong(subModId))) {
						sql = new SelectQueryImpl(Table.getTable("VendorDefinition"));
						String[] bs2 = { "VENDORID" };
						String[] rf2 = { "ORG_ID" };
						Join join2 = new Join("VendorDefinition","SDOrganization", bs2, rf2, Join.INNER_JOIN);
						sql.addJoin(join2);
						sql.addSortColumn(new SortColumn("SDOrganization","NAME", true));
						sql.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
						sql.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
					} else {
						sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
						Column col = Column.getColumn("SiteDefinition",
								"ISDELETED");
						cri = new Criteria(col, Boolean.FALSE,
								QueryConstants.EQUAL);
						if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
							ArrayList list = getAssociatedSites(ServiceDeskUtil
									.getInstance().getUserId());
							if (list != null && list.size() > 0) {
								cri = cri
										.and(
												Column.getColumn(
														"SiteDefinition",
														"SITEID"), list
														.toArray(),
												QueryConstants.IN);
							}
						}
						sql.setCriteria(cri);
						String[] bs2 = { "SITEID" };
						String[] rf2 = { "ORG_ID" };
						Join join2 = new Join("SiteDefinition",
								"SDOrganization", bs2, rf2, Join.INNER_JOIN);
						sql.addJoin(join2);
						sql
								.addSortColumn(new SortColumn("SDOrganization",
										"NAME", true));
						sql.addSelectColumn(Column.getColumn("SDOrganization",
								"NAME"));
						sql.addSelectColumn(Column.getColumn("SDOrganization",
								"ORG_ID"));
					}
				} else if ("DepartmentDefinition".equals(table) && "DEPTNAME".equals(column_name)) {
					sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
					Column col = Column.getColumn("DepartmentDefinition", "ISDELETED");
					cri = new Criteria(col, Boolean.FALSE, QueryConstants.EQUAL);
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						Criteria siteCri = null;
						ArrayList list = getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
						if (list != null && list.size() > 0) {
							siteCri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), list.toArray(), QueryConstants.IN);
						}
						if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
							if (siteCri != null) {
								siteCri = siteCri.or(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
							} else {
								siteCri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL);
							}
						}
						if (siteCri != null) {
							cri = cri.and(siteCri); 
						}
					}
					sql.setCriteria(cri);
					sql.addSortColumn(new SortColumn("DepartmentDefinition", "DEPTNAME", true));
					sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME").distinct());
				} else if ("SystemInfo".equals(table) && "WORKSTATIONNAME".equals(column_name)) {
					sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
					String[] wsId = { "WORKSTATIONID" };
					String[] resId = { "RESOURCEID" };
					Join join = new Join("SystemInfo", "ResourceLocation", wsId, resId, Join.LEFT_JOIN);
					sql.addJoin(join);
					sql.addSortColumn(new SortColumn("SystemInfo", "WORKSTATIONNAME", true));
					sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
					sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						ArrayList list = getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
						if (list != null && list.size() > 0) {
							cri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), list.toArray(), QueryConstants.IN);
							sql.setCriteria(cri);
						}
					}
				} else if ("Resources".equals(table) && "RESOURCENAME".equals(column_name)) {
					sql = new SelectQueryImpl(Table.getTable("Resources"));
					String[] bs2 = { "RESOURCEID" };
					String[] rf2 = { "RESOURCEID" };
					Join join2 = new Join("Resources", "ResourceLocation", bs2, rf2, Join.LEFT_JOIN);
					sql.addJoin(join2);
					sql.addSortColumn(new SortColumn("Resources", "RESOURCENAME",true));
					sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME").distinct());
					sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						ArrayList list = getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
						if (list != null && list.size() > 0) {
							cri = new Criteria(Column.getColumn("ResourceLocation","SITEID"), list.toArray(),QueryConstants.IN);
						}
						if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
							cri = cri != null ? cri.or(Column.getColumn("ResourceLocation","SITEID"), null, QueryConstants.EQUAL) : new Criteria(Column.getColumn("ResourceLocation","SITEID"), null, QueryConstants.EQUAL);
						}
						sql.setCriteria(cri);
					}
				} else if ("RegionDefinition".equals(table) && "REGIONNAME".equals(column_name)) {
					// Non-deleted region names; RegionDefinition is left-joined to SiteDefinition
					// on REGIONID so the site filter can apply, and DISTINCT removes the repeats
					// the join creates.
					sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));
					Column col = Column.getColumn("RegionDefinition",
							"ISDELETED");
					cri = new Criteria(col, Boolean.FALSE, QueryConstants.EQUAL);
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						ArrayList list = getAssociatedSites(ServiceDeskUtil
								.getInstance().getUserId());
						if (list != null && list.size() > 0) {
							cri = cri.and(Column.getColumn("SiteDefinition",
									"SITEID"), list.toArray(), QueryConstants.IN);
						}
					}
					sql.setCriteria(cri);
					String[] bs2 = { "REGIONID" };
					Join join2 = new Join("RegionDefinition", "SiteDefinition",
							bs2, bs2, Join.LEFT_JOIN);
					sql.addJoin(join2);
					Column c1 = Column.getColumn("RegionDefinition",
							"REGIONNAME").distinct();
					sql.addSortColumn(new SortColumn("RegionDefinition",
							"REGIONNAME", true));
					sql.addSelectColumn(c1);
					sql.addSelectColumn(Column.getColumn("RegionDefinition",
							"REGIONID"));
				} else if ("TYPENAME".equals(column_name) && "CIType".equals(table)) {
					// Only CI Type Details submodules get a query, which leaves out the "Base
					// Element" type; for other CIType submodules sql stays null.
					ArrayList<Long> ciTypeSubModules = getSubModuleIDs("CI Type Details", table, null);
					if (ciTypeSubModules.contains(Long.parseLong(subModId))) {
						sql = constructSQL(table, column_name, subModId);
						cri = new Criteria(Column.getColumn("CIType", "TYPENAME"), "Base Element", QueryConstants.NOT_EQUAL);
						sql.setCriteria(cri);
					} // End of CI Type details sub module
				}
				   else if ("COMPONENTTYPENAME".equals(column_name) && "ComponentType".equals(table)) {
			    // Only component types with ISVISIBLE true are listed.
			    sql = new SelectQueryImpl(Table.getTable(table));
			    sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), QueryConstants.EQUAL));
			    
			    sql.addSelectColumn(Column.getColumn(table, column_name, column_name).distinct());
			    sql.addSortColumn(new SortColumn(table, column_name, true));
			   } else if (column_name.equals("TEMPLATENAME")
						&& subModId.equals("57")
						&& (moduleId == 101 || moduleId == 102)) {
					// TEMPLATENAME on submodule 57 lists request templates: module 101 gets those
					// with IS_CATALOG_TEMPLATE false, module 102 those with it true.
					sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
					sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
					if(moduleId == 101) {
						sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), QueryConstants.EQUAL));
					} else if(moduleId == 102) {
						sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), QueryConstants.EQUAL));
					}
				}
				else if (table.equalsIgnoreCase("StatusDefinition") && column_name.equalsIgnoreCase("STATUSNAME") && moduleId.equals(getModuleIdByName("request.metrics.report"))) {
					// For the request metrics module, status names come only from statuses with
					// ISPENDING false.
					sql = new SelectQueryImpl(Table.getTable(table));
					sql.addSelectColumn(Column.getColumn(table, column_name, column_name).distinct());
					sql.addSortColumn(new SortColumn(table, column_name, true));
					sql.setCriteria(new Criteria(Column.getColumn(table, "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL));
				}
				else {
					// Every other column uses constructSQL; CINAME on submodule 17 or on the named
					// request asset submodules adds a CIType join and keeps only CIs whose type
					// has a MAPTO value.
					sql = constructSQL(table, column_name, subModId);
					if ( ("CINAME".equals(column_name)) 
							&& ("17".equals(subModId) || "All Request To Assets Map".equals(subModuleName) ||"Request Task CI Details".equals(subModuleName) )) {
						String[] bs5 = { "CITYPEID" };
						String[] rf5 = { "TYPEID" };
						Join join5 = new Join("CI", "CIType", bs5, rf5,
								Join.LEFT_JOIN);
						sql.addJoin(join5);
						sql.setCriteria(new Criteria(Column.getColumn("CIType",
								"MAPTO"), null, QueryConstants.NOT_EQUAL));
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						// For restricted users, CI is joined through Resources to
						// ResourceLocation, and CustomReportDesigner.addSiteCriteria limits the
						// rows to their sites.
						if (CustomReportDesigner.isRestrictedAccess(userId)) {
							String[] bs3 = { "CIID" };
							String[] rf3 = { "CIID" };
							Join join3 = new Join("CI", "Resources", bs3, rf3,
									Join.LEFT_JOIN);
							sql.addJoin(join3);
							String[] bs4 = { "RESOURCEID" };
							String[] rf4 = { "RESOURCEID" };
							Join join4 = new Join("Resources", "ResourceLocation",
									bs4, rf4, Join.LEFT_JOIN);
							sql.addJoin(join4);
							CustomReportDesigner.addSiteCriteria(
									(SelectQueryImpl) sql, null, userId,
									"ResourceLocation", false);
						}
					}
				}
				MDHSettings.getInstance().updateHelpdeskCriteria(sql);
				// The SQL text is generated and run on a plain Statement; each row's first column
				// is read as a string and nulls are skipped.
				if (sql != null) {
					String query = RelationalAPI.getInstance().getSelectSQL(
							sql);
					RelationalAPI relAPI = RelationalAPI.getInstance();
					ResultSet rs = null;
					try {
						// The result set, statement and connection are closed in finally whether
						// or not reading fails.
						conn = DBUtilities.getInstance().getConnection(
								"Get report column data");
						stmt = conn.createStatement();
						rs = stmt.executeQuery(query);
						String tmp = null;
						while (rs.next()) {
							tmp = rs.getString(1);
							if (tmp != null) {
								col_data.add(tmp);
							}
						}
					}
					catch (Exception exp) {
						throw exp;
					} finally {
						DBUtilities.closeQuietly(rs);
						DBUtilities.closeQuietly(stmt);
						DBUtilities.closeQuietly(conn);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return col_data;
	}
	
	/**
	 * Returns the SUBMODULE_IDs of ReportSubModules rows whose TABLE_NAME is LIKE tableName,
	 * further narrowed to SUBMODULE_NAME containing submoduleName when that is non-null, and to
	 * CRITERIA containing criteriaLike when that is neither null nor empty. For example (null,
	 * "SDOrganization", "VENDORID") gives the SDOrganization submodules whose criteria mention
	 * VENDORID. No match yields an empty list.
	 */
	public ArrayList<Long> getSubModuleIDs(String submoduleName, String tableName, String criteriaLike) throws Exception {
		ArrayList<Long> subModuleIds = new ArrayList<Long>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		Criteria cr = null;
		if (submoduleName != null) {
			cr = new Criteria(new Column("ReportSubModules", "SUBMODULE_NAME"), submoduleName, QueryConstants.CONTAINS, Boolean.FALSE
					.booleanValue());
		}
		if (cr == null) {
			cr = new Criteria(new Column("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.LIKE);
		} else {
			cr = cr.and(new Criteria(new Column("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.LIKE));
		}
		if (criteriaLike != null && !("".equals(criteriaLike))) {
			cr = cr.and(new Criteria(new Column("ReportSubModules", "CRITERIA"), criteriaLike, QueryConstants.CONTAINS, Boolean.FALSE
					.booleanValue()));
		}
		sql.setCriteria(cr);
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"));
		DataObject reportDO = DataAccessUtil.getInstance().get(sql);
		if (reportDO != null && !reportDO.isEmpty() && reportDO.containsTable("ReportSubModules")) {
			Iterator itr = reportDO.getRows("ReportSubModules");
			while (itr.hasNext()) {
				Row reportSubModuleRow = (Row) itr.next();
				subModuleIds.add((Long) reportSubModuleRow.get("SUBMODULE_ID"));
			}
		}
		return subModuleIds;
	}

	
	/**
	 * Runs getReportItemsQuery and groups the rows into ReportHomeView objects, one Vector per
	 * folder name in a LinkedHashMap, then passes the map to applyReorder with flags telling
	 * whether folderId and viewName were null. Each view carries edit and delete flags derived
	 * from ownership, the SDAdmin role and restricted access.
	 */
	public HashMap getReportFolderDetails(final String viewName, final Long folderId, final Long userId) throws Exception {

		SelectQueryImpl sql = getReportItemsQuery(viewName, folderId, userId);
		HashMap hash = new LinkedHashMap();
		Vector v = null;
		ReportHomeView rhv = null;

		try {

			boolean isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
			boolean isSiteAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor
					.execQuery(sql, HashDSTransformer.getTransformer(), true);
			Iterator iter = dataMap.keySet().iterator();

			while (iter.hasNext()) {
				Object key = iter.next();
				RowMap<String, Object> rowMap = dataMap.get(key);
				rhv = new ReportHomeView();

				rhv.report_id = rowMap.getLong(ID);
				// REPORTTYPE_ID is read through its string form and parsed to an int.
				rhv.report_type_id = Integer.parseInt(rowMap.get("ReportType ID").toString());
				rhv.report_name = rowMap.getString("Name");
				rhv.report_desc = rowMap.getString("Description");
				rhv.report_folder = rowMap.getString("Folder");
				rhv.report_priviledge = rowMap.getBoolean("Public report");

				String owner = rowMap.getString("Owner");
				// Reports without an owner name show the resource key for the system user.
				rhv.owner = owner == null ? "sdp.reports.customReport.systemuser" : owner;

				boolean reportOwner = false;
				Long ownerId = rowMap.getLong("OwnerID");
				if (ownerId != null && ownerId.equals(userId)) {
					reportOwner = true;
				}

				// Deleting needs a known owner, and under restricted access the caller must be
				// that owner: a restricted user viewing a colleague's public report gets candelete
				// false, an unrestricted one gets true.
				if (ownerId != null && (!isRestrictedAccess || reportOwner)) {
					rhv.candelete = true;
				}

				// Under restricted access, default reports cannot be edited unless the license is
				// MSP and the caller is a site admin.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess() && (!ServiceDeskUtil.isMSPLicense() || !isSiteAdmin) && ReportUtil.getInstance().isDefaultReport(rhv.report_id)) {
					rhv.canEdit = false;
				}

				// Non-admins who do not own a report of type 2, the type getReportItemsQuery hides
				// from users without CreateQueryReport, can neither edit nor delete it.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !reportOwner && 2 == rhv.report_type_id) {
					rhv.canEdit = false;
					rhv.candelete = false;
				}

				// Grouping is by folder name, so two folders sharing a name end up in one Vector.
				// Putting an existing key again does not move it within the LinkedHashMap.
				if (hash.get(rhv.report_folder) != null) {
					v = (Vector) hash.get(rhv.report_folder);
					v.add(rhv);
				} else {
					v = new Vector();
					v.add(rhv);
				}
				hash.put(rhv.report_folder, v);
			}

			// -- Apply the folder and report reorder
			hash = applyReorder(hash, folderId == null, viewName == null);

		} catch (Exception e) {
			throw e;
		}
		return hash;
	}
	
	/**
	 * Collects the ids of folders visible to ownerId and passes them as strings to the String[]
	 * overload. A folder qualifies through a report that is owned by -1, owned by ownerId, or
	 * public (under restricted access: public and owned by an associated technician), or by being
	 * owned by ownerId itself. With selectAll false those ids do not narrow the final result.
	 */
	public HashMap getFolderNames(final Long ownerId, boolean selectAll) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
		sql.addJoin(new Join("CustomReport_Folder", "CustomReport_Details", new String[] { "FOLDER_ID" }, new String[] { "FOLDER_ID" }, Join.LEFT_JOIN));
		Column cc = Column.getColumn("CustomReport_Folder", "FOLDER_ID").distinct();
		cc.setColumnName("FOLDER_ID");
		cc.setColumnAlias("FOLDER_ID");
		cc.setTableAlias("CustomReport_Folder");
		sql.addSelectColumn(cc);
		sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));

		String[] tmp_ids = null;

		Column column = Column.getColumn("CustomReport_Details", "OWNERID");
		Criteria cri = new Criteria(column, "-1", QueryConstants.EQUAL);
		column = Column.getColumn("CustomReport_Details", "OWNERID");
		cri = cri.or(new Criteria(column, ownerId, QueryConstants.EQUAL));
		Criteria critIsPublic = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ArrayList users = ServiceDeskUtil.getInstance()
					.getAllAssociatedTechnicians(ownerId, "Assets");
			if (users.size() > 0) {
				Column own = new Column("CustomReport_Details",
						"OWNERID");
				cri = cri.or(new Criteria(own, users
						.toArray(), QueryConstants.IN).and(critIsPublic));
			}
		} else {
			cri = cri.or(critIsPublic);
		}
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// This AND covers everything built so far, while the folder-owner OR after it does
			// not, so under restricted access a folder owned by ownerId still qualifies when it
			// holds only type 2 reports.
			cri = cri.and(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), new Long(2), QueryConstants.NOT_EQUAL);
		}
		cri = cri.or(Column.getColumn("CustomReport_Folder", "OWNERID"), ownerId, QueryConstants.EQUAL);
		sql.setCriteria(cri);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		String folderIds = null;
		if (dObject.containsTable("CustomReport_Folder")) {
			Iterator it = dObject.getRows("CustomReport_Folder");
			Row userRow = null;
			while (it.hasNext()) {
				userRow = (Row) it.next();
				// Ids are joined into one comma-separated string and split again to give the
				// String[] the overload takes; no rows leaves tmp_ids null.
				if (folderIds == null) {
					folderIds = userRow.get("FOLDER_ID").toString();
				} else {
					folderIds = folderIds + "," + userRow.get("FOLDER_ID").toString();
				}
			}
		}
		if (folderIds != null) {
			tmp_ids = folderIds.split(",");
		}

		return getFolderNames(tmp_ids, selectAll);
	}
	
	/**
	 * Same as the two-argument form with selectAll false.
	 */
	public HashMap getFolderNames(final Long ownerId) throws Exception {
        return getFolderNames(ownerId, false);
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception {
	    ArrayList subReportIds = new ArrayList();
	    int length = subreportIds.length;
	    boolean wsAddFieldsSelected = false;
	    for(int i=0;i<length;i++) {
	    	// The comparison unboxes each Long, so it is numeric rather than a reference check.
	    	if( subreportIds[i] != 12352 ) {
	    		subReportIds.add(subreportIds[i]);
	    	}else {
	    		wsAddFieldsSelected = true;
	    	}
	    }
	    ArrayList v = new ArrayList();

		DataObject dObject = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportColumns"));
		sql.addSelectColumn(Column.getColumn("SubReportColumns", "*"));

		Column column1 = Column.getColumn("SubReportColumns", "SUBREPORT_ID");
		Criteria cri = new Criteria(column1, subReportIds.toArray(), QueryConstants.IN);
		sql.setCriteria(cri);

		dObject = DataAccessUtil.getInstance().get(sql);
		Iterator it;

		if (dObject.containsTable("SubReportColumns")) {
			it = dObject.getRows("SubReportColumns");
			while (it.hasNext()) {
				Row userRow = (Row) it.next();
				v.add((Long) userRow.get("COLUMN_ID"));
			}

		}
		
		if(wsAddFieldsSelected) {
			cri = new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"), "Workstation_Fields",
					QueryConstants.EQUAL);
			dObject = DataAccessUtil.getInstance().get("ReportSubModules", cri);
			Long submoduleId = null;

			if (dObject.containsTable("ReportSubModules")) {
				// Only the first matching submodule is used.
				submoduleId = (Long) dObject.getFirstRow("ReportSubModules")
				.get("SUBMODULE_ID");
			}
			if (submoduleId != null) {
				cri = new Criteria(Column.getColumn(
								"ReportColumnDetails", "SUBMODULE_ID"),
								submoduleId, QueryConstants.EQUAL);
				dObject = DataAccessUtil.getInstance().get(
								"ReportColumnDetails", cri);

				if (dObject.containsTable("ReportColumnDetails")) {
					it = dObject.getRows("ReportColumnDetails");
					while (it.hasNext()) {
						Row userRow = (Row) it.next();
						v.add((Long) userRow.get("COLUMN_ID"));
					}
				}
			}
		}
		return v;
	}
	
	/**
	 * The criteria of the module's report columns that getColumnDetails lists, as an edition narrows them;
	 * the help desk keeps them.
	 */
	public Criteria modifyCriteriaForGetColumnDetails(Long moduleId, Criteria criteria) throws Exception {
		return criteria;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DataObject getColumnDetails(Long mid, String[] filters, Locale locale, String forPage) throws Exception{
		DataObject dObject = getAllReportColumnDetails(mid);
		Criteria cri = null;
		Column column = Column.getColumn("ReportColumnDetails", "SUBMODULE_ID");
		DataObject dObj = getSubModules(mid,(ArrayList) null);
		if(dObj.containsTable("ReportSubModules")){
			ArrayList<Long> list = new ArrayList(dObj.size("ReportSubModules"));
			// Only submodules with ONE2MANYRELATION false contribute columns.
			Criteria submc =new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"), Boolean.FALSE, QueryConstants.EQUAL);
			Iterator it = dObj.getRows("ReportSubModules",submc);
			Long allRequestsReportId = getReportModuleIdByName("sdp.home.summary.allRequestsTitle"); 
			Row row;
			ArrayList<String> allServiceTables = new ArrayList<String>();
			if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
				allServiceTables.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());			
				allServiceTables.addAll(sdpBridge.getAllServiceCategoryTables());
			}
			while (it.hasNext()) {
				row = (Row) it.next();
				String tableName = (String)row.get("TABLE_NAME");
				// For the All Requests module with ServiceCatalog disabled, submodules on the
				// service catalog tables are skipped; those tables are gathered only outside asset
				// builds.
				if (!ServiceDeskUtil.getInstance().isAssetBuild() && mid.equals(allRequestsReportId) && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && allServiceTables.contains(tableName)) {
					continue;
				}
				list.add((Long) row.get("SUBMODULE_ID"));				
			}
			// The ids are ORed, so submodules 3 and 8 give SUBMODULE_ID = 3 OR SUBMODULE_ID = 8,
			// and every later filter is ANDed onto that.
			for (Long tsmid : list) {
				if (cri != null) {
					cri = cri.or(column, tsmid, QueryConstants.EQUAL);
				} else {
					cri = new Criteria(column, tsmid, QueryConstants.EQUAL);
				}
			}
		}
		if (filters != null) {
			Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
			// filters are turned into data type ids by getDataTypeIds and matched with IN.
			cri = cri.and(column2, getDataTypeIds(filters).toArray(), QueryConstants.IN);
		}
		//filtering based on DISPLAY_STATUS property
		column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
		cri = cri.and(column, Boolean.TRUE, QueryConstants.EQUAL);
		//filtering based on MAP2SUBMODULE property for hiding unwanted columns
		column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
		cri = cri.and(column, new Long(-1), QueryConstants.EQUAL);
		//Hide columns that belong to disabled modules
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			// Each disabled module removes its columns by DISPLAY_NAME key with NOT_LIKE, and the
			// group is ANDed onto the criteria.
			Criteria excludeCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reportcols.mod1.workstation", QueryConstants.NOT_LIKE, false);
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "request.all.assets", QueryConstants.NOT_LIKE, false));
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.helpdesk.common.ciname", QueryConstants.NOT_LIKE, false));
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.dashboard.widgets.allassets", QueryConstants.NOT_LIKE, false));
			cri = cri.and(excludeCriteria);
		}
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			Criteria excludeCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "problem.id", QueryConstants.NOT_LIKE, false);
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "problem.title", QueryConstants.NOT_LIKE, false));
			cri = cri.and(excludeCriteria);
		}
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
			Criteria excludeCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "requests.changecaused", QueryConstants.NOT_LIKE, false);
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "requests.changetitle.causedby", QueryConstants.NOT_LIKE, false));
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "request.changeinitiated", QueryConstants.NOT_LIKE, false));
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "requests.changetitle.initiated", QueryConstants.NOT_LIKE, false));
			cri = cri.and(excludeCriteria);
		}
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			Criteria excludeCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "project.id", QueryConstants.NOT_LIKE, false);
			excludeCriteria = excludeCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), "projects.title", QueryConstants.NOT_LIKE, false));
			cri = cri.and(excludeCriteria);
		}
		
		Criteria noneColumnAiasCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), null, QueryConstants.EQUAL);
		// For request.tasks, the problem, change, project and milestone columns are dropped by
		// display name.
		if (mid.equals(getModuleIdByName("request.tasks"))) {
			Criteria excludeOtherModuleDetails = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.problem.problemId", QueryConstants.NOT_EQUAL);
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.tasks.probtitle", QueryConstants.NOT_EQUAL));
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.change.changeId", QueryConstants.NOT_EQUAL));
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.tasks.changetitle", QueryConstants.NOT_EQUAL));
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.project.taskattribute.projectid", QueryConstants.NOT_EQUAL));
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.milestone.assocprojecttitle", QueryConstants.NOT_EQUAL));
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.project.taskattribute.milestoneid", QueryConstants.NOT_EQUAL));
			excludeOtherModuleDetails = excludeOtherModuleDetails.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.tasks.miletitle", QueryConstants.NOT_EQUAL));
			cri = cri.and(excludeOtherModuleDetails);
		}else if(mid.equals(getModuleIdByName("sdp.reports.tasks")) && dObj != null && dObj.containsTable("ReportSubModules")) {
			// For sdp.reports.tasks, columns of the "Task Workorder Title" submodule are dropped
			// except the request id and request title columns.
			Criteria requestCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), "Task Workorder Title", QueryConstants.EQUAL);
			Row subModuleRow = dObj.getRow("ReportSubModules", requestCriteria);
			if(subModuleRow != null) {
				Long subModuleId = (Long) subModuleRow.get("SUBMODULE_ID");
				Criteria excludeReqSpecificColCriteria =  new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, QueryConstants.NOT_EQUAL);
				excludeReqSpecificColCriteria = excludeReqSpecificColCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.ReportWOList.requestID", QueryConstants.EQUAL));
				excludeReqSpecificColCriteria = excludeReqSpecificColCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.reports.surveyDetails.requestTitle", QueryConstants.EQUAL));
				cri = cri.and(excludeReqSpecificColCriteria);
			}
		}
		// Matches aliases that do not follow the Count_, Average_, Percentage or Compliance
		// patterns, that is, ordinary columns.
		Criteria excludeMetricColumnsCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Count_*",QueryConstants.NOT_LIKE);
		excludeMetricColumnsCriteria = excludeMetricColumnsCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Average_*",QueryConstants.NOT_LIKE));
		excludeMetricColumnsCriteria =  excludeMetricColumnsCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Percentage*",QueryConstants.NOT_LIKE));
		excludeMetricColumnsCriteria = excludeMetricColumnsCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Compliance*",QueryConstants.NOT_LIKE));
		// On the request metrics module the display_columns page shows only metric columns (alias
		// starting Count_, Average_, Percentage_ or Compliance_); any other page, and every module
		// in getRequestModuleIds, keeps columns with no alias or a non-metric alias.
		if (mid.equals(getModuleIdByName("request.metrics.report"))) {
			if(forPage != null && forPage.equals("display_columns")) {
				Criteria metricCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Count_", QueryConstants.STARTS_WITH);
				metricCriteria = metricCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Average_", QueryConstants.STARTS_WITH));
				metricCriteria = metricCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Percentage_",QueryConstants.STARTS_WITH));
				metricCriteria = metricCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ALIAS"), "Compliance_",QueryConstants.STARTS_WITH));
				cri = cri.and(metricCriteria);
			}else {
				cri = cri.and(noneColumnAiasCriteria.or(excludeMetricColumnsCriteria));
			}
		}else if(getRequestModuleIds().contains(mid)) {
			cri = cri.and(noneColumnAiasCriteria.or(excludeMetricColumnsCriteria));
		}
		// Hook for a subclass to narrow the criteria; this class returns it unchanged.
		cri = modifyCriteriaForGetColumnDetails(mid, cri);
		DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
		Iterator it = dObject.getRows("ReportColumnDetails", cri);
		String colId = null;
		String disp_name = null;
		SDResourceBundle bnd = new SDResourceBundle(locale);
		ArrayList commonUDF = ServiceDeskUtil.getInstance().getCommonUDF();
		while (it.hasNext()) {
			// Each row is cloned before its DISPLAY_NAME is overwritten, so the cached DataObject
			// from getAllReportColumnDetails keeps its resource keys.
			Row userRow = (Row)((Row)it.next()).clone();
			colId = userRow.get("COLUMN_ID").toString();
			disp_name = userRow.get("DISPLAY_NAME").toString();
			try {
				// A display name with no resource entry keeps its key.
				disp_name = bnd.getString(disp_name);
			} catch (Exception e) {
			}
				Long subModuleId = (Long) userRow.get("SUBMODULE_ID");
				// For the service request module, WorkOrder field columns stay only when their
				// localized name is in the common UDF list.
				if(mid.equals(getModuleIdByName("sdp.requests.viewrequest.servicerequests"))
						&& (getSubModulesIdArr(dObj,"WorkOrder_Multi_Fields").contains(subModuleId) || getSubModulesIdArr(dObj,"WorkOrder_Fields").contains(subModuleId))
						&& !commonUDF.contains(disp_name))
				{
					continue;
				}
				userRow.set("DISPLAY_NAME", disp_name);
				filteredCols.addRow(userRow);
		}
		// Sorting uses the localized name, so the order depends on the locale.
		filteredCols.sortRows("ReportColumnDetails", new SortColumn[]{new SortColumn(new Column("ReportColumnDetails", "DISPLAY_NAME"), true)});
		logger.log(Level.FINE, "Filtered Columns>>>>{0}", filteredCols);
		return filteredCols;
	}
	
	@Override
	public DataObject getAllReportColumnDetails(Long moduleID) throws Exception{
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_" + moduleID, tableName, true);
		if(dObj == null) {
			ReportUtil.getInstance().updateAdditionalFields();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			DataObject dObject = getModuleNames();
			Long tempModuleId = moduleID;
			ArrayList parentIds = new ArrayList();
			if(dObject.containsTable("Report_Modules")){
				// Walks up PARENT_ID links through getModuleNames: module 12 with parent 3, and
				// module 3 with no parent, give parentIds [3]. The walk stops at a null parent or
				// at a module missing from the user's module list.
				while (tempModuleId != null) {
					Long parentId = null;
					Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), tempModuleId, QueryConstants.EQUAL);
					Iterator it = dObject.getRows("Report_Modules", cri);
					if (it.hasNext()) {
						Row userRow = (Row) it.next();
						parentId = (Long) userRow.get("PARENT_ID");
						if (parentId != null) {
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ? null : parentId;
				}
			}
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			// collect all submodule ids
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			Iterator it = tmpObj.getRows("ReportSubModules");
	        boolean addCols = true;
	        while (it.hasNext()) {
	            Row subRow = (Row) it.next();
				// For the incident request module outside asset builds, service catalog and
				// service request submodules contribute no columns.
				if (!ServiceDeskUtil.getInstance().isAssetBuild() && moduleID.equals(getModuleIdByName("sdp.report.title.incidentrequest")) && (getSubModulesIdArr(tmpObj,"ServiceCatalog_Fields").contains((Long) subRow.get("SUBMODULE_ID")) || getSubModulesIdArr(tmpObj,"ServiceReq_").contains((Long) subRow.get("SUBMODULE_ID")))) {
					continue;
				}
	            subids.add(subRow.get("SUBMODULE_ID"));
			}
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subids.toArray(), QueryConstants.IN);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_" + moduleID, dObj, tableName);
			dObj = (DataObject) dObj.clone();
		}
		return dObj;
	}
	@Override
	public boolean isModuleAllowed(Long moduleId) throws Exception {
		if (moduleId != null) {
			ArrayList<String> restrictedModules = getRestrictedModules();
			if (restrictedModules.size() == 0) {
				return true;
			}
			RowMap<String, Object> moduleMap = getHashFromCache("Report_Modules").get(moduleId);
			String moduleName = moduleMap.getString("MODULE_NAME");
			return !restrictedModules.contains(moduleName);
		}
		return true;
	}

	@Override
	public boolean isReportAllowed(Long reportId) throws Exception {
		// Checks against the session user.
		return isReportAllowed(reportId, ServiceDeskUtil.getInstance().getUserId());
	}

	private boolean isReportAllowed(Long reportId, Long userId) throws Exception {
		return isReportAllowed(Collections.singletonList(reportId), userId);
	}

	/**
	 * Runs the full report list query for userId with no folder or type filter, and allows only
	 * when every id is among the result keys; an empty list is allowed.
	 */
	private boolean isReportAllowed(List<Long> reportIds, Long userId) throws Exception {
		SelectQueryImpl sql =  getReportItemsQuery(null, null, userId);
		LinkedHashMap<Long, RowMap<String, Object>> map = SDQueryExecutor.execQuery(sql,HashDSTransformer.getTransformer(), true);
		for (Long reportId : reportIds) {
			if(! map.containsKey(reportId)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isInstanceAllowed(Long instanceId, Long userId) throws Exception {
		SelectQueryImpl scheduleSelectQuery = getScheduleSelectQuery(userId);
		MDHSettings.getInstance().updateHelpdeskCriteria(scheduleSelectQuery);
		LinkedHashMap<Long, RowMap<String, Object>> map = SDQueryExecutor.execQuery(scheduleSelectQuery, HashDSTransformer.getTransformer(), true);
		return map.containsKey(instanceId);
	}

	/**
	 * Returns the folder id and folder name of the report's folder, both as strings, read from the
	 * cached report and folder maps; a null reportId gives null.
	 */
	public HashMap getFolderDetails(Long reportId) throws Exception {
		if(reportId == null){
			return null;
		}
		Long folderID = (getReports().get(reportId)).getLong("FOLDER_ID");
		RowMap<String, Object> folder = getReportFolders().get(folderID);
		HashMap<String, String> folderDetails = new HashMap<>(2);
		folderDetails.put(ReportUtil.folderID, folderID.toString());
		folderDetails.put(FOLDERNAME, folder.getString("FOLDER_NAME"));
		return folderDetails;
	}

	/**
	 * Cached CustomReport_Folder rows keyed by folder id.
	 */
	public LinkedHashMap<Long, RowMap<String, Object>> getReportFolders() throws Exception{
		return getHashFromCache("CustomReport_Folder");
	}

	/**
	 * Cached CustomReport_Details rows keyed by report id.
	 */
	public LinkedHashMap<Long, RowMap<String, Object>> getReports() throws Exception {
		return getHashFromCache("CustomReport_Details");
	}

	/**
	 * Returns the folders no report points to: with folders 1, 2 and 3 and reports in 1 and 3,
	 * only folder 2 remains.
	 */
	public LinkedHashMap<Long, RowMap<String, Object>> getEmptyReportFolders() throws Exception {
		LinkedHashMap<Long, RowMap<String, Object>> reports = getReports();
		LinkedHashMap<Long, RowMap<String, Object>> folders = getReportFolders();
		// work on a copy so the cached folder map is left untouched
		LinkedHashMap<Long, RowMap<String, Object>> emptyFolders = new LinkedHashMap<>();
		emptyFolders.putAll(folders);
		for (Object reportId : reports.keySet()) {
			RowMap<String, Object> report = reports.get(reportId);
			Long folderId = report.getLong("FOLDER_ID");
			emptyFolders.remove(folderId);
		}
		return emptyFolders;
	}
	
	/**
	 * Module ids of the request modules, looked up by name; getColumnDetails applies the
	 * metric-column exclusion to these.
	 */
	public ArrayList getRequestModuleIds() throws Exception {
		ArrayList reqModuleIds = new ArrayList();
		reqModuleIds.add(getModuleIdByName("sdp.home.summary.allRequestsTitle"));
		reqModuleIds.add(getModuleIdByName("sdp.report.title.incidentrequest"));
		reqModuleIds.add(getModuleIdByName("sdp.requests.viewrequest.servicerequests"));
		reqModuleIds.add(getModuleIdByName("sdp.folder.timeAnalysis.status"));
		reqModuleIds.add(getModuleIdByName("sdp.folder.timeAnalysis.group"));
		reqModuleIds.add(getModuleIdByName("sdp.folder.timeAnalysis.technician"));
		return reqModuleIds;
	}
	
}
