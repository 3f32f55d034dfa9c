/*
 * Builds the list-view query of requests that can be attached to a project. TYPE "ALL" starts from
 * the All_Requests view; any other value starts from Open_System. Each restriction is then ANDed
 * on in turn: an optional free-text search, HASPROJECT false, the site restriction, and for
 * requesters a user restriction. getSearchCriteria turns the search text into one OR of
 * case-insensitive LIKE tests over status, title, description (when the config allows it),
 * category, technician, requester, level, priority, queue, service, department, request ID and
 * every custom field whose type fits the text.
 */
package com.calvodex.servicedesk.project.action;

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
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderListViewController;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociateNewRequestsProjectController extends WorkOrderListViewController 
{
    private static Logger logger = Logger.getLogger(AssociateNewRequestsProjectController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
    {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
        viewCtx.getRequest().getParameter("PROJECTID");
        String TYPE = viewCtx.getRequest().getParameter("TYPE");
        String searchText = viewCtx.getRequest().getParameter("searchText");
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        String viewName;
        String forwardedFrom=null;
        // A missing TYPE also lands in the else branch and gives Open_System.
        if("ALL".equals(TYPE))
        {
            viewName = "All_Requests";
        }
        else
        {
            viewName = "Open_System";
        }
        // The literal text "null" counts as no search. A missing parameter also leaves
        // forwardedFrom null, because searchText itself is null.
        if(!"null".equals(searchText))
        {
            forwardedFrom = searchText;
        }
        
        // The view's base query comes from an empty parameter map; the extra custom-field columns
        // and join are added afterwards.
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(viewName,new HashMap());
        mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
        // A LEFT join, so requests with no WorkOrder_Fields row still appear.
        mappingSql.addJoin(new Join("WorkOrder","WorkOrder_Fields",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},"wo","WorkOrder_Fields",Join.LEFT_JOIN));
        Criteria searchCriteria = null;
        
        if(forwardedFrom != null)
        {
            searchCriteria = getSearchCriteria(forwardedFrom);
        }
        
        if(searchCriteria != null)
        {
            // The search is ANDed with any filter the view already carries, so it narrows the view
            // rather than replacing it.
            mappingSql.setCriteria(mappingSql.getCriteria() == null ? searchCriteria : mappingSql.getCriteria().and(searchCriteria));
        }
        
        Criteria existing = mappingSql.getCriteria();
        
        // Only requests not yet associated with a project
        if(existing == null)
        {
            mappingSql.setCriteria(new Criteria(Column.getColumn("wo", "HASPROJECT"),false,QueryConstants.EQUAL));
        }
        else
        {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("wo", "HASPROJECT"),false,QueryConstants.EQUAL)));
        }
        
        Long userID = (Long) viewCtx.getRequest().getSession().getAttribute("userID");
        Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(userID, "wo");
        
        if (siteCriteria != null)
        {
            // getCriteria is non-null here, because the HASPROJECT filter has just been set, so
            // and() can be called directly.
            mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
        }
        
        // The user restriction is added only for the exact user type "Requester"; a null type
        // skips it.
        if (userType != null && userType.equals("Requester"))
        {
            Criteria usrCriteria = ProjectRequestAssociationUtil.getInstance().getUserRestrictionCriteria(userID,"wo");
        
            if (usrCriteria != null)
            {
                mappingSql.setCriteria(mappingSql.getCriteria().and(usrCriteria));
            }
        }
        logger.log(Level.FINE,"B4Query mapping is : {0}",mappingSql);
        // The returned query is the one getModifiedQuery produces, not mappingSql itself.
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        return qry;
    }

    
    @Override
	public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}
    
private Criteria getSearchCriteria(String searchStr)throws Exception 	
	{
		Long numericVal = null;
		Double decimalVal = null;
		// Keeps the text without the wildcards added below, for the decimal custom-field match.
		String actSearchStr= searchStr;
		try {
			// "42" yields numericVal 42 and decimalVal 42.0. "4.2" yields null and 4.2. "abc"
			// yields null for both. Both parse failures are swallowed.
			numericVal = new Long(searchStr);
		}
		catch (Exception ex)
		{
			numericVal = null;
		}
		
		try {
			decimalVal = new Double(searchStr);
		}
		catch (Exception exx)
		{
			decimalVal = null;
		}
		// For example "net" becomes "*net*", and that wildcard form is used in all the LIKE tests
		// below.
		searchStr = "*"+searchStr+"*";
		Boolean searchShortDescription =  true;
		// searchShortDescription stays true unless the cached GlobalConfig row for
		// SearchShortDescription/Status holds "false" in any case. A missing row keeps description
		// search on.
		DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"SearchShortDescription",QueryConstants.EQUAL,false);
		Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"Status",QueryConstants.EQUAL,false);
        crt1 = crt1.and(crt2);
        Row r1 = daob.getRow("GlobalConfig",crt1 );
        if(r1 != null)
        {
        	String value = (String)r1.get("PARAMVALUE");
        	if("false".equalsIgnoreCase(value)){
        		searchShortDescription = false;
        	}
        }
        
		Criteria c1 = new Criteria(Column.getColumn("std", "STATUSNAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c2 = new Criteria(Column.getColumn("wo","TITLE" ), searchStr, QueryConstants.LIKE,false);
        Criteria c3 = null;
        if(searchShortDescription){
        	c3 = new Criteria(Column.getColumn("wo","DESCRIPTION" ), searchStr, QueryConstants.LIKE,false);
        }
        Criteria c4 = new Criteria(Column.getColumn("cd", "CATEGORYNAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c5 = new Criteria(Column.getColumn("ti", "FIRST_NAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c6 = new Criteria(Column.getColumn("aau", "FIRST_NAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c7 = new Criteria(Column.getColumn("lvd", "LEVELNAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c8 = new Criteria(Column.getColumn("pd", "PRIORITYNAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c9 = new Criteria(Column.getColumn("qd", "QUEUENAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c10 = new Criteria(Column.getColumn("serdef", "NAME"), searchStr, QueryConstants.LIKE,false);
        Criteria c22 = new Criteria(Column.getColumn("dpt", "DEPTNAME"), searchStr, QueryConstants.LIKE,false);
        // numericVal holds the parsed Long, or null when the text is not a whole number.
        Criteria c24 = new Criteria(Column.getColumn("wo", "WORKORDERID"), numericVal, QueryConstants.EQUAL,false);
           
        // Every test is ORed, so one matching field is enough. The description test joins only
        // when searchShortDescription is true, because c3 is null otherwise.
        Criteria theCrit = c1; theCrit = theCrit.or(c2); if(searchShortDescription){ theCrit = theCrit.or(c3); } theCrit = theCrit.or(c4); theCrit = theCrit.or(c5); theCrit = theCrit.or(c6); 
        theCrit = theCrit.or(c7); theCrit = theCrit.or(c8); theCrit = theCrit.or(c9); theCrit = theCrit.or(c10); theCrit = theCrit.or(c22);

        theCrit = theCrit.or(c24);

        ArrayList tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        // The custom-field list is cached under UDF/WorkOrder_Fields. On a miss it is loaded from
        // ColumnAliases and cached, so later searches skip the lookup.
        DataObject udfDO = (DataObject)CacheUtil.getFromCache("UDF", "WorkOrder_Fields", tableNames, false);
        if(udfDO == null){
        	udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"WorkOrder_Fields",QueryConstants.EQUAL));
        	CacheUtil.addToCache("UDF","WorkOrder_Fields",udfDO,tableNames);
        }

        // If no ColumnAliases rows exist for the table, the table is absent and no custom-field
        // tests are added.
        if (udfDO.containsTable("ColumnAliases"))	
        {
        	
        	Iterator iter = udfDO.getRows("ColumnAliases");
        	while(iter.hasNext())
        	{
        		Criteria cDynUDF = null;
        		Row caRow = (Row)iter.next();
        		String colName = (String)caRow.get("COLUMNNAME");
        		// The column name decides the kind of match. UDF_LONG columns are tested only for
        		// whole-number text, and UDF_CHAR columns are always tested with the wildcard
        		// text.
        		if(colName.indexOf("UDF_LONG")>=0)
        		{
        		   if(numericVal != null){
        			   cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal, QueryConstants.LIKE);
        		   }
        		} 
        		else if(colName.indexOf("UDF_DOUBLE")>=0)
        		{
        			// "2.5" fails the Long parse but parses as a Double and contains a dot, so it
        			// is matched as the bare text "2.5". "25" has no dot and matches as the number
        			// 25. "abc" adds no decimal test.
        			if(searchStr.indexOf(".") >= 0 && decimalVal != null)
        			{
        				cDynUDF = new Criteria(Column.getColumn("wof", colName), actSearchStr, QueryConstants.LIKE);
        			}
        			else if(numericVal != null){
        				cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal, QueryConstants.LIKE);
        			}
        		}
        		else if(colName.indexOf("UDF_CHAR")>=0)
        		{
        			cDynUDF = new Criteria(Column.getColumn("wof", colName), searchStr, QueryConstants.LIKE);
        		}
        		if(cDynUDF != null){
        			theCrit = theCrit.or(cDynUDF);
        		}
        	}
        }
        // Repeats the cache-or-load step and the type rules above for service catalog fields.
        // These use GUDF names and the scf alias, and the cache key is UDF/ServiceCatalog_Fields.
        DataObject serviceCatalogUDFDO = (DataObject)CacheUtil.getFromCache("UDF", "ServiceCatalog_Fields", tableNames, false);
        if(serviceCatalogUDFDO == null){
        	serviceCatalogUDFDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"ServiceCatalog_Fields",QueryConstants.EQUAL));
        	CacheUtil.addToCache("UDF","ServiceCatalog_Fields",serviceCatalogUDFDO,tableNames);
        }

        if (serviceCatalogUDFDO.containsTable("ColumnAliases"))	{
        	Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
        	while(iter.hasNext()){
        		Criteria cDynGUDF = null;
        		Row caRow = (Row)iter.next();
        		String colName = (String)caRow.get("COLUMNNAME");
        		if(colName.indexOf("GUDF_LONG")>=0){
        			if(numericVal != null){
        				cDynGUDF = new Criteria(Column.getColumn("scf", colName), numericVal, QueryConstants.LIKE);
        			}
        		} else if(colName.indexOf("GUDF_DOUBLE")>=0){
        			if(searchStr.indexOf(".") >= 0 && decimalVal != null){
        				cDynGUDF = new Criteria(Column.getColumn("scf", colName), actSearchStr, QueryConstants.LIKE);
        			}
        			else if(numericVal != null){
        				cDynGUDF = new Criteria(Column.getColumn("scf", colName), numericVal, QueryConstants.LIKE);
        			}
        		} else if(colName.indexOf("GUDF_CHAR")>=0){
        			// Unlike the other LIKE tests on these columns, this one passes false as its
        			// fourth argument, as the fixed-column tests do.
        			cDynGUDF = new Criteria(Column.getColumn("scf", colName), searchStr, QueryConstants.LIKE,false);
        		}
        		if(cDynGUDF != null){
        			theCrit = theCrit.or(cDynGUDF);
        		}
        	}
        }

        return theCrit;
    }
}
