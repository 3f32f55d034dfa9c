/*
 * Builds the query for a request list from which requests can be picked and associated with
 * another entity. The base query comes from HdSelectQueryUtil and is keyed by the Type parameter,
 * then joined with WorkOrder_Fields. Optional search text adds either a Lucene id filter or a LIKE
 * search across many columns and user-defined fields. Dependency mode leaves out the current
 * request, and site and requester restrictions follow. Each step ANDs its condition onto whatever
 * criteria the query already has, so the filters accumulate in the order they are applied.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociateRequestToEntityController extends WorkOrderListViewController {

	private static Logger logger = Logger.getLogger(AssociateRequestToEntityController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		String woId = viewCtx.getRequest().getParameter("WorkorderId");
		String fromModule =  viewCtx.getRequest().getParameter("FromModule");
		// FromModule is compared ignoring case, so "requestdependency" also turns on dependency
		// mode.
		boolean fromDependencyModule = (fromModule !=null && "RequestDependency".equalsIgnoreCase(fromModule));
		
		String type =  viewCtx.getRequest().getParameter("Type");
		String searchText =  viewCtx.getRequest().getParameter("SearchText");
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		String forwardedFrom = null;
		String viewName = type;
		// Search text counts only if it is not null, not the literal "null", and not blank after
		// trimming; for example "   " leaves forwardedFrom null, and no search filter is added.
		if (searchText != null && !"null".equals(searchText) && !"".equals(searchText.trim())) {
			forwardedFrom = searchText;		
		}
		
		HashMap qryHas= new HashMap();
		// Dependency views whose names end in _User get the current user's id as USER_ID for the
		// query builder.
		if(fromDependencyModule && viewName.endsWith("_User")){
			Long userID=HdServiceDeskUtil.getInstance().getUserId();
			qryHas.put("USER_ID", userID);
		}
		SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(viewName,qryHas);

		mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		// The LEFT join keeps requests that have no WorkOrder_Fields row, and it adds every field
		// column to the selection.
		mappingSql.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, "wo", "WorkOrder_Fields", Join.LEFT_JOIN));
		Criteria searchCriteria = null;
		Criteria lucSearchCriteria = null;
		if (forwardedFrom != null) {
			Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Request");
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
			// Lucene is used only when a Request search module id exists and Lucene search is
			// enabled; its matching ids become an IN list on wo.WORKORDERID, and otherwise the
			// LIKE search built by getSearchCriteria is used.
			if (moduleID != null && forwardedFrom != null && isEnableLucene) {
				ArrayList<Long> woID = LuceneIndexUtil.getInstance().search(moduleID, forwardedFrom);
				lucSearchCriteria = new Criteria(new Column("wo", "WORKORDERID"), woID.toArray(), QueryConstants.IN);
			} else {
				searchCriteria = this.getSearchCriteria(forwardedFrom);
			}
			if (lucSearchCriteria != null) {
				mappingSql.setCriteria(mappingSql.getCriteria() == null ? lucSearchCriteria : mappingSql.getCriteria().and(lucSearchCriteria));
			}
			logger.log(Level.FINE, "lucSearchCriteria mapping is : {0}", mappingSql);
			if (searchCriteria != null) {
				mappingSql.setCriteria(mappingSql.getCriteria() == null ? searchCriteria : mappingSql.getCriteria().and(searchCriteria));
			}
			logger.log(Level.FINE, "searchCriteria mapping is : {0}", mappingSql);
		}
		Criteria existing = mappingSql.getCriteria();
		if(fromDependencyModule) {
			// A non-null dependency group id for the current request switches on the extra
			// HASDEPENDENCY filter below.
			String depMarking = (RequestDependencyUtil.getInstance().getDependentGrpId(new Long(woId))!=null)? "DependencyMarking" : null;
			
			// Exclude the current request; if it already has a dependency group, list only requests without one
			Criteria woCri = new Criteria(Column.getColumn("wo", "WORKORDERID"), woId, QueryConstants.NOT_EQUAL);
			// When the current request already has a group, only requests whose HASDEPENDENCY is
			// false are offered.
			if(depMarking!=null && "DependencyMarking".equals(depMarking)) {
				woCri = woCri.and(new Criteria(Column.getColumn("wo", "HASDEPENDENCY"), false, QueryConstants.EQUAL));
			}
			if (existing == null) {
				mappingSql.setCriteria(woCri);
			} else {
				mappingSql.setCriteria(existing.and(woCri));
			}
		}
		// The user id here comes from the session attribute "userID", not from HdServiceDeskUtil
		// as it does for USER_ID above.
		Long userID=(Long) viewCtx.getRequest().getSession().getAttribute("userID");
		Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(userID, "wo");

		if(siteCriteria != null){
			mappingSql.setCriteria(mappingSql.getCriteria() == null ? siteCriteria : mappingSql.getCriteria().and(siteCriteria));
		}
		
		// The user restriction is added only for the Requester user type, and only when the
		// utility returns a criteria.
		if ((userType != null) && userType.equals("Requester")) {
			Criteria usrCriteria = ProjectRequestAssociationUtil.getInstance().getUserRestrictionCriteria(userID, "wo");
			if (usrCriteria != null) {
				mappingSql.setCriteria(mappingSql.getCriteria() == null ? usrCriteria : mappingSql.getCriteria().and(usrCriteria));
			}
		}

		logger.log(Level.FINE, "B4Query mapping is : {0}", mappingSql);

		return (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
	}
	
	@Override
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Returns an OR over LIKE matches of the search text against status, title, optional
	 * description, category, two first-name columns, level, priority, queue, service name,
	 * department and WORKORDERID equality, plus matches on user-defined columns of both field
	 * tables.
	 */
	private Criteria getSearchCriteria(String searchStr) throws Exception {
		Long numericVal = null;
		Double decimalVal = null;
		String actSearchStr = searchStr;
		// The text is parsed as a whole number and as a decimal, and each failed parse leaves
		// null; "42" gives 42 and 42.0, "4.2" gives null and 4.2, and "abc" gives null for both.
		try {
			numericVal = new Long(searchStr);
		} catch (Exception ex) {
			numericVal = null;
		}
		try {
			decimalVal = new Double(searchStr);
		} catch (Exception exx) {
			decimalVal = null;
		}
		// Asterisks wrap the text as LIKE wildcards, so "vpn" becomes "*vpn*", while actSearchStr
		// keeps the raw text for decimal matching.
		searchStr = "*" + searchStr + "*";
		Boolean searchShortDescription = true;
		// Description is searched unless the GlobalConfig row for SearchShortDescription/Status
		// has PARAMVALUE "false" in any case; a missing row leaves it searched.
		DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crt1 = new Criteria(new Column("GlobalConfig", "CATEGORY"), "SearchShortDescription",
				QueryConstants.EQUAL, false);
		Criteria crt2 = new Criteria(new Column("GlobalConfig", "PARAMETER"), "Status", QueryConstants.EQUAL, false);
		crt1 = crt1.and(crt2);
		Row r1 = daob.getRow("GlobalConfig", crt1);
		if (r1 != null) {
			String value = (String) r1.get("PARAMVALUE");
			if ("false".equalsIgnoreCase(value)) {
				searchShortDescription = false;
			}
		}

		Criteria c1 = new Criteria(Column.getColumn("std", "STATUSNAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c2 = new Criteria(Column.getColumn("wo", "TITLE"), searchStr, QueryConstants.LIKE, false);
		Criteria c3 = null;
		if (searchShortDescription) {
			c3 = new Criteria(Column.getColumn("wo", "DESCRIPTION"), searchStr, QueryConstants.LIKE, false);
		}
		Criteria c4 = new Criteria(Column.getColumn("cd", "CATEGORYNAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c5 = new Criteria(Column.getColumn("ti", "FIRST_NAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c6 = new Criteria(Column.getColumn("aau", "FIRST_NAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c7 = new Criteria(Column.getColumn("lvd", "LEVELNAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c8 = new Criteria(Column.getColumn("pd", "PRIORITYNAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c9 = new Criteria(Column.getColumn("qd", "QUEUENAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c10 = new Criteria(Column.getColumn("serdef", "NAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c22 = new Criteria(Column.getColumn("dpt", "DEPTNAME"), searchStr, QueryConstants.LIKE, false);
		// For non-numeric text numericVal is null, so this equality carries a null value.
		Criteria c24 = new Criteria(Column.getColumn("wo", "WORKORDERID"), numericVal, QueryConstants.EQUAL, false);

		Criteria theCrit = c1;
		theCrit = theCrit.or(c2);
		if (searchShortDescription)
			theCrit = theCrit.or(c3);
		theCrit = theCrit.or(c4);
		theCrit = theCrit.or(c5);
		theCrit = theCrit.or(c6);
		theCrit = theCrit.or(c7);
		theCrit = theCrit.or(c8);
		theCrit = theCrit.or(c9);
		theCrit = theCrit.or(c10);
		theCrit = theCrit.or(c22);
		theCrit = theCrit.or(c24);

		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		// The ColumnAliases rows for WorkOrder_Fields come from the UDF cache; on a miss they are
		// read from the database and cached under the same keys.
		DataObject udfDO = (DataObject) CacheUtil.getFromCache("UDF", "WorkOrder_Fields",
				tableNames, false);
		if (udfDO == null) {
			udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(
					Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL));
			CacheUtil.addToCache("UDF", "WorkOrder_Fields", udfDO, tableNames);
		}
		if (udfDO.containsTable("ColumnAliases")) {
			Iterator iter = udfDO.getRows("ColumnAliases");
			while (iter.hasNext()) {
				Criteria cDynUDF = null;
				Row caRow = (Row) iter.next();
				String colName = (String) caRow.get("COLUMNNAME");

				// For example, with "3.5" the UDF_LONG columns are skipped because numericVal is
				// null, and the UDF_DOUBLE columns match the raw "3.5". The dot test also passes
				// on the wrapped text, and UDF_CHAR columns always match the wildcard text.
				if (colName.indexOf("UDF_LONG") >= 0) {
					if (numericVal != null) {
						cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal,
								QueryConstants.LIKE);
					}
				} else if (colName.indexOf("UDF_DOUBLE") >= 0) {
					if ((searchStr.indexOf(".") >= 0) && (decimalVal != null)) {
						cDynUDF = new Criteria(Column.getColumn("wof", colName), actSearchStr,
								QueryConstants.LIKE);
					} else if (numericVal != null) {
						cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal,
								QueryConstants.LIKE);
					}
				} else if (colName.indexOf("UDF_CHAR") >= 0) {
					cDynUDF = new Criteria(Column.getColumn("wof", colName), searchStr,
							QueryConstants.LIKE);
				}
				if (cDynUDF != null) {
					theCrit = theCrit.or(cDynUDF);
				}
			}
		}
		// The same alias lookup and type-based matching is repeated for ServiceCatalog_Fields,
		// with GUDF column names under the scf alias. Here the char columns carry the trailing
		// false flag, which the UDF_CHAR criteria above do not.
		DataObject serviceCatalogUDFDO = (DataObject) CacheUtil.getFromCache("UDF",
				"ServiceCatalog_Fields", tableNames, false);
		if (serviceCatalogUDFDO == null) {
			serviceCatalogUDFDO = DataAccessUtil.getInstance().get("ColumnAliases",
					new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", QueryConstants.EQUAL));
			CacheUtil.addToCache("UDF", "ServiceCatalog_Fields", serviceCatalogUDFDO, tableNames);
		}
		if (serviceCatalogUDFDO.containsTable("ColumnAliases")) {
			Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
			while (iter.hasNext()) {
				Criteria cDynGUDF = null;
				Row caRow = (Row) iter.next();
				String colName = (String) caRow.get("COLUMNNAME");

				if (colName.indexOf("GUDF_LONG") >= 0) {
					if (numericVal != null) {
						cDynGUDF = new Criteria(Column.getColumn("scf", colName), numericVal, QueryConstants.LIKE);
					}
				} else if (colName.indexOf("GUDF_DOUBLE") >= 0) {
					if ((searchStr.indexOf(".") >= 0) && (decimalVal != null)) {
						cDynGUDF = new Criteria(Column.getColumn("scf", colName), actSearchStr, QueryConstants.LIKE);
					} else if (numericVal != null) {
						cDynGUDF = new Criteria(Column.getColumn("scf", colName), numericVal, QueryConstants.LIKE);
					}
				} else if (colName.indexOf("GUDF_CHAR") >= 0) {
					cDynGUDF = new Criteria(Column.getColumn("scf", colName), searchStr, QueryConstants.LIKE, false);
				}
				if (cDynGUDF != null) {
					theCrit = theCrit.or(cDynGUDF);
				}
			}
		}

		// Every user-defined column match is ORed with the fixed column matches, so a row
		// qualifies if any single condition holds.
		return theCrit;
	}
}
