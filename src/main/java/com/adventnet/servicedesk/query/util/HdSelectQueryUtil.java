/*
 * Builds SelectQuery objects, criteria and raw SQL strings for work orders (requests), solutions,
 * error logs, charges and custom reports, and turns several of them into CVTableModel results
 * through getTableModel. The central path is getSelectQuery. A view name picks a view criteria,
 * then the method lays down a fixed set of aliased joins and select columns around WorkOrder as
 * "wo", and finally ANDs in site, MSP, parent-flag and role restrictions before sorting, paging
 * and support-group filtering. Status filters come from getStatusByType, which caches
 * STATUSID-to-INTERNALNAME maps per status type; UDF aliases and saved custom filters are cached
 * in the same way. Callers reach the shared object through getInstance, which may hand back a
 * configured subclass.
 */
package com.adventnet.servicedesk.query.util;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.sql.Connection;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.ds.query.GroupByClause;
import java.util.Collection;
import java.util.Map;
import com.adventnet.persistence.cache.CacheManager;
import java.util.Set;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import java.net.URLEncoder;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One shared instance, held in selectQueryUtil, serves all callers. The getTableModel override is
 * the point where most queries built here are run into table models, so a change there affects
 * every *CVModel method below.
 */
public class HdSelectQueryUtil extends SelectQueryUtil{
	/**
	 * Stays null until the first getInstance call and is never reset afterwards, so the first
	 * resolved object, whether a registered subclass or this class, is returned for the life of
	 * the class.
	 */
	private static HdSelectQueryUtil selectQueryUtil = null;
	/**
	 * Filled once in the constructor; getTableModel asks it for the CustomViewManager on every
	 * call, so an instance built without it would fail at the first model request.
	 */
	private ResourcesUtil rUtil = null;
	private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

	/**
	 * Protected, so outside this package only subclasses and getInstance create objects; the
	 * constructor fetches the ResourcesUtil singleton once instead of on every model request.
	 */
	protected HdSelectQueryUtil() throws Exception {
		rUtil= ResourcesUtil.getInstance();
	}

	/**
	 * Lazily resolves the shared object. The first call asks ServiceDeskUtil for an implementation
	 * registered under "HD_QUERY_UTIL" and falls back to a plain HdSelectQueryUtil when that
	 * lookup yields null. The cast means a registered class must extend this one, otherwise a
	 * ClassCastException escapes. Later calls skip the lookup and return the stored object.
	 */
	public static HdSelectQueryUtil getInstance() throws Exception {
		if (selectQueryUtil  == null){
			// The returned ServiceDeskUtil is not used; the call is made before
			// getUtilClassInstance is consulted.
			ServiceDeskUtil.getInstance();
			selectQueryUtil = (HdSelectQueryUtil)ServiceDeskUtil.getUtilClassInstance("HD_QUERY_UTIL", null);
			if(selectQueryUtil == null)
			{
				selectQueryUtil = new HdSelectQueryUtil();
			}
		}
		return selectQueryUtil;
	}

	/**
	 * Returns an unfiltered work-order query with no select columns or criteria; callers add
	 * those. Base alias is WO1, and the inner joins to WorkOrderStates (WOS1) and
	 * WorkOrder_Threaded mean a work order lacking either row never appears. Every other join is a
	 * left join, so missing category, users, status, department, priority, SLA or field rows leave
	 * nulls instead of dropping the request.
	 */
	public SelectQueryImpl getModelForRequests() throws Exception {

        Table tb = Table.getTable("WorkOrder","WO1");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);

        		//1- first level join
        String []baseTableColumns1 = {"WORKORDERID"};
        String []referencedTableColumns1 = {"WORKORDERID"};
        // Inner join: this join alone removes work orders that have no WorkOrderStates row from
        // every query built on this model.
        Join join_wo1_wos1 = new Join("WorkOrder","WorkOrderStates",baseTableColumns1,referencedTableColumns1,"WO1","WOS1",Join.INNER_JOIN);
        woSqImpl.addJoin(join_wo1_wos1);

				//Table - WorkOrderStates & CategoryDefinition
				String []baseTableColumns2 = {"CATEGORYID"};
				String []referencedTableColumns2 = {"CATEGORYID"};
				Join join_wos2_cat2 = new Join("WorkOrderStates","CategoryDefinition",baseTableColumns2,referencedTableColumns2,"WOS1","CD2",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wos2_cat2);

				//Table - WorkOrder ,AaaUser(requester)
				String []baseTableColumns3 = {"REQUESTERID"};
				String []referencedTableColumns3 = {"USER_ID"};
				// AaaUser is joined twice, for requester (AU3) and owner (AU4); the distinct
				// aliases are what keep the two name lookups apart in select columns and criteria.
				Join join_wo3_aaauser3 = new Join("WorkOrder","AaaUser",baseTableColumns3,referencedTableColumns3,"WO1","AU3",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wo3_aaauser3);

				//Table - WorkOrderStates, AaaUser(owner)
				String []baseTableColumns4 = {"OWNERID"};
				String []referencedTableColumns4 = {"USER_ID"};
				Join join_wos4_aaauser4 = new Join("WorkOrderStates","AaaUser",baseTableColumns4,referencedTableColumns4,"WOS1","AU4",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wos4_aaauser4);

				//Table - WorkOrderStates, StatusDefinition
				String []baseTableColumns5 = {"STATUSID"};
				String []referencedTableColumns5 = {"STATUSID"};
				Join join_wos5_stat5 = new Join("WorkOrderStates","StatusDefinition",baseTableColumns5,referencedTableColumns5,"WOS1","STAT",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wos5_stat5);

				//Table - WorkOrder, DepartmentDefinition
				String []baseTableColumns6 = {"DEPTID"};
				String []referencedTableColumns6 = {"DEPTID"};
				Join join_wo6_dept6 = new Join("WorkOrder","DepartmentDefinition",baseTableColumns6,referencedTableColumns6,"WO1","DEP1",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wo6_dept6);

				//Table - WorkOrderStates, PriorityDefinition
				String []baseTableColumns7 = {"PRIORITYID"};
				String []referencedTableColumns7 = {"PRIORITYID"};
				Join join_wos5_stat7 = new Join("WorkOrderStates","PriorityDefinition",baseTableColumns7,referencedTableColumns7,"WOS1","PD",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wos5_stat7);

				//Table - WorkOrder, SLADefinition
				String []baseTableColumns8 = {"SLAID"};
				String []referencedTableColumns8 = {"SLAID"};
				Join join_wos5_stat8 = new Join("WorkOrder","SLADefinition",baseTableColumns8,referencedTableColumns8,"WO1","SLA",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wos5_stat8);

				//Table - WorkOrder, WorkOrder_Threaded
				String []baseTableColumns9 = {"WORKORDERID"};
				String []referencedTableColumns9 = {"WORKORDERID"};
				// The alias is the table name itself, so columns of this join are addressed as
				// "WorkOrder_Threaded", not by a short alias like the others.
				Join join_wo1_wot1 = new Join("WorkOrder","WorkOrder_Threaded",baseTableColumns9,referencedTableColumns9,"WO1","WorkOrder_Threaded",Join.INNER_JOIN);
				woSqImpl.addJoin(join_wo1_wot1);
				
			//Table - WorkOrder_Fields
				String []baseTableColumns11 = {"WORKORDERID"};
				String []referencedTableColumns11 = {"WORKORDERID"};
				// Left join on WORKORDERID keeps requests that have no WorkOrder_Fields row; their
				// custom field columns then read as null.
				Join join_wo1_wof1 = new Join("WorkOrder","WorkOrder_Fields",baseTableColumns11,referencedTableColumns11,"WO1","WOF1",Join.LEFT_JOIN);
				woSqImpl.addJoin(join_wo1_wof1);

				logger.log(Level.FINE, "woSqImpl is ::: {0}",woSqImpl);		
				return woSqImpl;
	}

	/**
	 * Builds the charge (worklog cost) query rooted at ChargesTable with no select columns or
	 * criteria. Only the WorkOrderToCharge link is an inner join, so charges not linked to a work
	 * order are excluded; work order, states, department, users and category are left joins. Joins
	 * without explicit aliases are addressed by table name.
	 */
	public SelectQueryImpl getModelForCostRequests() throws Exception {
			//Main Base TABLE
      Table tb = Table.getTable("ChargesTable");
      SelectQueryImpl sqi = new SelectQueryImpl(tb);

			//Table - ChargesTable,WorkOrderToCharge
			String []baseRctCol1 = {"CHARGEID"};
			String []refRcgCol1 = {"CHARGEID"};
			Join join_rct_rcg1 = new Join("ChargesTable","WorkOrderToCharge",baseRctCol1,refRcgCol1,Join.INNER_JOIN);
			sqi.addJoin(join_rct_rcg1);

			//Table - ChargesTable,WorkOrder
			String []baseWoCol2 = {"WORKORDERID"};
			String []refRcgCol2 = {"WORKORDERID"};
			Join join_wo_rcg2 = new Join("ChargesTable","WorkOrder",baseWoCol2,refRcgCol2,Join.LEFT_JOIN);
			sqi.addJoin(join_wo_rcg2);

			//Table - WorkOrder,WorkOrderStates
			String []baseWosCol3 = {"WORKORDERID"};
			String []refWoCol3   = {"WORKORDERID"};
			Join join_wos_wo3 = new Join("WorkOrder","WorkOrderStates",baseWosCol3,refWoCol3,Join.LEFT_JOIN);
			sqi.addJoin(join_wos_wo3);


			//Table - WorkOrder,DepartmentDefinition
			String []baseWosCol31 = {"DEPTID"};
			String []refWoCol31   = {"DEPTID"};
			Join join_wos_wo31 = new Join("WorkOrder","DepartmentDefinition",baseWosCol31,refWoCol31,Join.LEFT_JOIN);
			sqi.addJoin(join_wos_wo31);

			//Table - ChargesTable,AaaUser
			String []baseUsrCol4 = {"TECHNICIANID"};
			String []refRctCol4 = {"USER_ID"};
			// Technician names come through alias AU1 and requester names (next join) through AU2;
			// both aliases are needed because AaaUser appears twice.
			Join join_aau_rct4 = new Join("ChargesTable","AaaUser",baseUsrCol4,refRctCol4,"ChargesTable","AU1",Join.LEFT_JOIN);
			sqi.addJoin(join_aau_rct4);


			//Table - WorkOrder,AaaUser
			String []baseUsrCol5 = {"REQUESTERID"};
			String []refWoCol5 = {"USER_ID"};
			Join join_aau_rct5 = new Join("WorkOrder","AaaUser",baseUsrCol5,refWoCol5,"WorkOrder","AU2",Join.LEFT_JOIN);
			sqi.addJoin(join_aau_rct5);


			//Table - WorkOrderStates,CategoryDefinition
			String []baseCatCol6 = {"CATEGORYID"};
			String []refWosCol6 = {"CATEGORYID"};
			Join join_cat_wos6 = new Join("WorkOrderStates","CategoryDefinition",baseCatCol6,refWosCol6,Join.LEFT_JOIN);
						sqi.addJoin(join_cat_wos6);

			return sqi;
	}

	@Override
	public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception {
		logger.entering("HdSelectQueryUtil", "getTableModel",new Object[]{sqImpl});
		CVTableModel model = null;				
		CustomViewManager cvMgr = rUtil.getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
		logger.log(Level.FINEST, "View Data : {0}",viewData);
		model =  (CVTableModel)viewData.getModel();		
		logger.exiting("HdSelectQueryUtil", "getTableModel",model);
		return model;
	}

	/**
	 * Two-pass solution listing. The first pass runs a DISTINCT SOLUTIONID query under the
	 * caller's criteria, plus a public-only filter for requesters, to collect matching ids; the
	 * second reuses the same query object with the criteria replaced by SOLUTIONID IN those ids
	 * and with display columns added, then returns the table model. userType must be non-null
	 * because equals is called on it.
	 */
	public CVTableModel getSolutionCVModel(Criteria solutionCrit, String userType) throws Exception {
		logger.entering("HdSelectQueryUtil", "getSolutionCVModel",solutionCrit);
		Table tb = Table.getTable("Solution");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
				//1- first level join
		String []baseTableColumns1 = {"SOLUTIONID"};
		String []referencedTableColumns1 = {"SOLUTIONID"};
		Join join1 = new Join("Solution","SolutionInfo",baseTableColumns1,referencedTableColumns1,Join.INNER_JOIN);
		sqImpl.addJoin(join1);
		//keywords
		String []baseTableColumns4 = {"SOLUTIONID"};
		String []referencedTableColumns4 = {"SOLUTIONID"};
		Join join4 = new Join("Solution","Solution_Keywords",baseTableColumns4,referencedTableColumns4,Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		//updater name
		Join join6 = new Join("SolutionInfo","AaaUser",new String[]{"LASTUPDATEDBY"},new String[] {"USER_ID"},"SolutionInfo","Updater",Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		//creator name
		Join join7 = new Join("SolutionInfo","AaaUser",new String[]{"CREATEDBY"},new String[] {"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join7);
		//Topicname
		Join join8 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[] {"TOPICID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join8);

		// The distinct column is renamed SOLUTIONID with alias SOLUTION; the same object is
		// removed later, so it takes part in the first pass only.
		Column cc = Column.getColumn("Solution","SOLUTIONID","SOLUTION").distinct();
		cc.setColumnName("SOLUTIONID");
		sqImpl.addSelectColumn(cc);

		sqImpl.addSelectColumn(Column.getColumn("Solution","SOLUTIONID","SOLUTIONID"));

		// Only the exact string "Requester" narrows the list to ISPUBLIC solutions; any other user
		// type sees public and private ones.
		if(userType.equals("Requester")){
			Criteria criteria = new Criteria(Column.getColumn("SolutionInfo","ISPUBLIC"),Boolean.TRUE,QueryConstants.EQUAL);
			solutionCrit = solutionCrit.and(criteria);
		}
		sqImpl.setCriteria(solutionCrit);
		// first pass collects the distinct matching ids, the second one fetches the rows for them
		String[] solution_ids = getSolutionId(sqImpl);
		// getSolutionId returns null both for "no match" and for a failed query, so either way the
		// IN list becomes the single value "-1" and the second query is still valid SQL.
		if(solution_ids == null){
			solution_ids = new String[]{"-1"};
		}
		// setCriteria replaces the caller's criteria rather than adding to it; the id list already
		// reflects those conditions from the first pass.
		Criteria criteria = new Criteria(Column.getColumn("Solution","SOLUTIONID"),solution_ids,QueryConstants.IN);
		sqImpl.setCriteria(criteria);
		// Removal works on the same Column object created above; a freshly built equal column
		// would not be what was added.
		sqImpl.removeSelectColumn(cc);

		sqImpl.addSelectColumn(Column.getColumn("Solution","SOLUTIONID"));
		sqImpl.addSelectColumn(Column.getColumn("Solution","TITLE"));
		sqImpl.addSelectColumn(Column.getColumn("Solution","DESCRIPTION"));
		sqImpl.addSelectColumn(Column.getColumn("KB_Topics","TOPICID"));
		sqImpl.addSelectColumn(Column.getColumn("KB_Topics","TOPICNAME"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","SOLUTIONID"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","NOOFHITS"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","CREATEDTIME"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","LASTUPDATEDTIME"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","ISPUBLIC"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

		CVTableModel model =  getTableModel(sqImpl);
		logger.exiting("HdSelectQueryUtil", "getSolutionCVModel",model);
		return model ;
	}

	/**
	 * Runs the query through DataAccessUtil and collects every Solution row's SOLUTIONID as a
	 * string. Any exception is printed and swallowed, so a failure looks exactly like an empty
	 * result: the method returns null instead of a zero-length array. Example: rows with ids 12
	 * and 40 give {"12","40"}.
	 */
	private String[] getSolutionId(SelectQueryImpl sql){		
		String[]        solution_ids = null;
		Iterator        it;
		Row             userRow;
		Vector v = new Vector();
		DataObject dObject;
		try{
			dObject =  DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("Solution")){
				it = dObject.getRows("Solution");
				while (it.hasNext()) {
					userRow = (Row) it.next();
					v.add(userRow.get("SOLUTIONID"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		int len = v.size();
		// Only a non-empty vector produces an array; the caller relies on null meaning nothing was
		// found.
		if(len > 0){
			solution_ids = new String[len];

			for(int i=0;i<len;i++){
				solution_ids[i] = v.get(i).toString();
			}
		}
		return solution_ids;
	}
	
	/**
	 * Builds the error-log query: ErrorLog left-joined to ErrorLogOwner and then to AaaUser for
	 * the performer's name, sorted on ERRORLOGID with the ascending flag false and a fixed range
	 * of (1, 10). The select aliases (Error_Message, Performed_By and so on) are the column names
	 * the table model exposes. The caller's criteria is set unchanged, including null.
	 */
	private SelectQuery getErrorLogSelectQuery (Criteria criteria) throws Exception{
		
		String tableName = "ErrorLog";		
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		
		String []baseColumns = {"ERRORLOGID"};		
		
		// Both sides of this join use ERRORLOGID, so one array serves as base and referenced
		// columns.
		Join join1 = new Join(tableName,"ErrorLogOwner",baseColumns, baseColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		
		baseColumns = new String[] {"OPERATIONOWNERID"};
		String []derivedColumns = new String[] {"USER_ID"};
		
		Join join2 = new Join("ErrorLogOwner","AaaUser",baseColumns, derivedColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		
		// Sorting on the id together with the fixed range decides which ten log entries a page
		// shows.
		SortColumn sc = new SortColumn(Column.getColumn(tableName, "ERRORLOGID"), false);
		sqImpl.addSortColumn(sc);
		
		Range range = new Range(1, 10);
		sqImpl.setRange(range);
		
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORLOGID"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE","Error_Message"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORMODULE","Error_Module"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "OCCURREDTIME","Occurred_At"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "PROBABLECAUSE","Probable_Cause"));
		sqImpl.addSelectColumn(Column.getColumn("ErrorLogOwner", "OPERATIONOWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","Performed_By"));
		
		sqImpl.setCriteria(criteria);
		logger.log(Level.FINEST, "Error log select query : {0}",sqImpl);
		return sqImpl;
	}
	
	/**
	 * getErrorLogSelectQuery builds a SelectQueryImpl, so the cast succeeds; the query is then run
	 * through getTableModel with no further changes.
	 */
	public CVTableModel getErrorLogCVModel(Criteria errorLogCrit) throws Exception {
		logger.entering("HdSelectQueryUtil", "getErrorLogCVModel",errorLogCrit);
		SelectQueryImpl sqImpl = (SelectQueryImpl)getErrorLogSelectQuery(errorLogCrit);
		CVTableModel model = getTableModel(sqImpl);		
		logger.log(Level.FINEST, "HdSelectQueryUtil : getErrorLogCVModel: {0}",model);
		logger.exiting("HdSelectQueryUtil", "getErrorLogCVModel",model);
		return model;
	}

	/**
	 * Shorthand for getSelectQuery with no global view, no module and no request. Branches that
	 * read request attributes unconditionally (Pending_Department, Pending_Site, Pending_All) need
	 * a request, so those views must be built through the five-argument form.
	 */
	public SelectQuery getSelectQuery(String viewName, HashMap values) throws Exception {
		return getSelectQuery(null, viewName, values);
	}

	/**
	 * Passes fromModule and request as null, so no dashboard filters apply through this path.
	 */
	public SelectQuery getSelectQuery(String globalViewName, String viewName, HashMap values) throws Exception {
		return getSelectQuery(globalViewName, viewName, null, values, null);
	}

    
    @SuppressWarnings("unchecked")
    public SelectQuery getSelectQuery(String globalViewName,String viewName, String fromModule, HashMap values, HttpServletRequest request ) throws Exception {
        logger.log(Level.INFO,"view Name is : {0}", viewName);
        Criteria theCrit = null;
        // Replaced only in the "_MyView" branch by the joins of the stored query; stays empty for
        // every other view.
        List joins = new ArrayList();
        List selectCols = new ArrayList();
        // Set by the two editor views below; it makes the role restriction further down be skipped
        // for them.
        boolean isEditorView = false;
        // Without the dashboard there is no view filter. On the dashboard the CREATEDTIME window
        // from getDayCriteria is combined with site criteria by getSiteDashBoradSC, which for a
        // non-technician returns the passed theCrit, here null, so such users get no window
        // filter.
        if (viewName.equals("All_Requests")) {
            if(fromModule != null && "Dashboard".equals(fromModule)){
                Criteria crr_timefactor = getDayCriteria(request,values,"CREATEDTIME");
                theCrit = getSiteDashBoradSC(request,crr_timefactor,theCrit);
            }else{
                theCrit = null;
            }

        } else if (viewName.equals("TRASH")) {
            logger.log(Level.FINE,"TRASH CODE");
            if(fromModule != null && "Dashboard".equals(fromModule)){
            // Both bounds are inclusive here (LESS_EQUAL and GREATER_EQUAL), unlike the exclusive
            // due-today windows further down; for example CURRENTTIME 1000 and ENDTIME 2000 match
            // CREATEDTIME 1000 and 2000.
            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"), values.get("ENDTIME"), QueryConstants.LESS_EQUAL);
            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "CREATEDTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_EQUAL);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            String isOD = (String) request.getAttribute("isOD");
            // isOD must be the exact string "true" or "false"; any other value or a missing
            // attribute leaves the overdue flag unfiltered.
            if(isOD != null && "true".equals(isOD))
                crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"),new Boolean(true),QueryConstants.EQUAL));       
            else if(isOD != null && "false".equals(isOD))
                crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"),new Boolean(false),QueryConstants.EQUAL));       
            Criteria siteCrit = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo","SITEID",request);
            theCrit = crr_timefactor.and(siteCrit);
            }else{
                theCrit = null;
            }

        } else if (viewName.equals("All_Completed")) {
            // getStatusCriteria("closed") yields an IN or EQUAL on wos.STATUSID over every
            // non-pending status; on the dashboard the completed-time window and site criteria are
            // ANDed on top.
            theCrit = getStatusCriteria("closed");
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    Criteria crr_timefactor = getDayCriteria(request,values,"COMPLETEDTIME");
                    Criteria cri  = getSiteDashBoradSC(request,crr_timefactor,theCrit);
                    theCrit = theCrit.and(cri);
            }
            
            
        } else if (viewName.equals("All_Pending")) {
            theCrit = getStatusCriteria("pending");

        } else if (viewName.equals("Overdue_System_Today")) {
            // Pending requests whose DUEBYTIME lies strictly between CURRENTTIME and ENDTIME.
            // Example: with 1000 and 2000, a due time of 1500 matches, 1000 and 2000 do not.
            Criteria crit_open = getStatusCriteria("pending");

            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("ENDTIME"), QueryConstants.LESS_THAN);
            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);

            Criteria crit_due_today_system = crit_open.and(crr_timefactor);


            // The dashboard path optionally narrows by a column/value/table triple from request
            // attributes and then restricts to pending statuses whose clock is running.
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getSiteDashBoradSC(request,crit_due_today_system,theCrit);
                    String crit_col = (String)request.getAttribute("column");
				// The table attribute is needed as well; without it the column attribute is
				// ignored.
				if(crit_col!=null){
                    String crit_val = (String)request.getAttribute("value");
                    String crit_table = (String)request.getAttribute("table");
					if(crit_table!=null){
					Criteria colCri = null;
					if(crit_val !=null){
						// The value attribute is parsed with new Long, so a non-numeric value
						// throws NumberFormatException; a missing value means "column is null",
						// for example requests without a priority.
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),new Long(crit_val),QueryConstants.EQUAL);
					}else{
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),null,QueryConstants.EQUAL);
					}   
					theCrit = theCrit.and(colCri);
					}
				}
					// getStatusCriteria returns null when no status qualifies, hence the check
					// before ANDing.
					Criteria openCustomCriteria = getStatusCriteria("pending_timer_running", "wos");
					if(openCustomCriteria != null){
						theCrit = theCrit.and(openCustomCriteria);
					}     		
            }
             else {
                theCrit = crit_due_today_system;
             }

        } else if (viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System")) {

            // Overdue means wos.ISOVERDUE true together with a pending status; both view names
            // share this base and differ only on the dashboard path.
            Criteria crit_open = getStatusCriteria("pending");

            Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);


            if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getSiteDashBoradSC(request,crit_overdue_open,theCrit);
                    String crit_col = (String)request.getAttribute("column");
				if(crit_col!=null){
                    String crit_val = (String)request.getAttribute("value");
                    String crit_table = (String)request.getAttribute("table");
					if(crit_table!=null){
					// The dashboard site preference of the current account decides whether queue
					// ids are widened by name below.
					Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
					String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "DASHBOARD-SITE");
					// Applies only to a QUEUEID filter on wo_queue with a value, when the
					// dashboard site preference is absent or "0".
					if(crit_table.equals("wo_queue") && crit_val != null && (dashBoardSite == null || dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")){
						// match every queue that has the selected queue's name
						Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
						// The id is parsed with Long.parseLong and looked up in the queue table to
						// get its name; getQueuesOfName then returns every queue id with that
						// name, so same-named queues in different sites are counted together. When
						// that list is empty no queue filter is added at all.
						String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
						ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
						if(queueIds.size() > 0){
							theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table,crit_col), queueIds.toArray(), QueryConstants.IN));
						}
					}else{
					Criteria colCri = null;
					if(crit_val !=null){
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),new Long(crit_val),QueryConstants.EQUAL);
					}else{
						colCri = new Criteria(Column.getColumn(crit_table,crit_col),null,QueryConstants.EQUAL);
					}   
					theCrit = theCrit.and(colCri);
					}
					}
				}
				else if(viewName.equals("OverdueOpen_System")){
					Long opid = getStatusID("Open");
					Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
					if(open_c!=null){
						theCrit = theCrit.and(open_c);
					}                            
				}else{
					Criteria open_c = getStatusCriteria("pending");
					if(open_c!= null){
						theCrit = theCrit.and(open_c);
					} 
				}                                 
            }
            else {
                theCrit = crit_overdue_open;
            }


        } else if (viewName.equals("Open_System")) {
            // getStatusID returns the STATUSID whose name is "Open"; on the dashboard
            // getCriteriaForDashboard may refine it by priority, level, category or mode
            // attributes.
            Long opid = getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,open_c,theCrit);
                }
                else {
                    theCrit = open_c;
                }
        } else if (viewName.equals("Onhold_System")) {
            Long opid = getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);

                theCrit = onhold_c;



        } else if (viewName.equals("Closed_System")) {
            Long clid = getStatusID("Closed");
                Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);

                theCrit = cl_c;



        } else if (viewName.equals("Unassigned_System")) {


            Criteria crit_open = getStatusCriteria("pending");

            // EQUAL against null selects requests with no owner.
            Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
            Criteria crit_unassigned_system = null;
            // Both branches build the same pending-and-unassigned criteria; the dashboard one adds
            // site narrowing through getSiteDashBoradSC.
            if(fromModule != null && "Dashboard".equals(fromModule)){
                    crit_unassigned_system = crit_open.and(crit_unassigned);
                    theCrit = getSiteDashBoradSC(request,crit_unassigned_system,theCrit);
                }
                else {

                    crit_unassigned_system = crit_open.and(crit_unassigned);

                    theCrit = crit_unassigned_system;
                }

        } else if (viewName.equalsIgnoreCase("Unassigned_Overdue_System")) {
                // Matched with equalsIgnoreCase, so any capitalisation of this view name selects
                // it; the other names here are case-sensitive.
                Criteria crit_open = getStatusCriteria("pending");
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
                Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
                theCrit =crit_unassigned_system;
                logger.log(Level.FINE,"The final crit is:{0}", theCrit);
        } else if (viewName.equals("Assigned_System")) {

            // NOT_EQUAL against null selects requests that have an owner, regardless of status.
            Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.NOT_EQUAL);
            theCrit = crit_assigned;



        } else if (viewName.equals("Assigned_Overdue_System")) {

                //assigned, overdue and not resolved
                Criteria crit_assigned = new Criteria(Column.getColumn("wos", "OWNERID"), null,QueryConstants.NOT_EQUAL);
                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE, QueryConstants.EQUAL);
                // Only the status named "Resolved" is excluded; other closed statuses still pass
                // this view.
                Long opid = getStatusID("Resolved");
                Criteria crit_resolved = new Criteria(Column.getColumn("wos", "STATUSID"), opid,QueryConstants.NOT_EQUAL);
                Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
                theCrit = crit_assigned_overdue_system;



        } else if (viewName.equals("MyOpen_Or_Unassigned")) {

            // Result is (owner is USER_ID AND status Open) OR (no owner AND any pending status).
            Criteria crit_owner = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID"),QueryConstants.EQUAL);

            Long opid = getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
            //unassigned and pending
            Criteria crit_allPending = getStatusCriteria("pending");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;



        } else if (viewName.endsWith("_User")) {

            // Every "_User" view shares this owner filter; a suffix match that is none of the
            // names below leaves theCrit null, i.e. only the later common restrictions apply.
            Criteria crit_owner = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID"), QueryConstants.EQUAL);
            if (viewName.equals("All_Completed_User")) {

                Criteria crit_closed = getStatusCriteria("closed");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;



            } else if (viewName.equals("Due_Today_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                // Same exclusive due window as Overdue_System_Today, combined with the owner and
                // pending status.
                Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
                Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("ENDTIME"), QueryConstants.LESS_THAN);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);

                Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
                theCrit = crit_due_today_user;



            } else if (viewName.equals("All_Pending_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_All_pe_user = crit_open.and(crit_owner);

                theCrit = crit_All_pe_user;


            } else if (viewName.equals("All_Pending_Requests_Tasks_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_All_pe_user = crit_open.and(crit_owner);
		// Widens "pending and owned by me" with requests that have a task in a pending status
		// owned by the same user.
		Vector pendingStatus = getStatusIdVec("pending");
		// Subquery over WorkOrderToTaskDetails inner-joined to TaskDetails; it selects WORKORDERID
		// of tasks whose STATUSID is in the pending id set and whose OWNERID is USER_ID.
		SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
		sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"));
		String[] str1 = new String[] { "TASKID"};
                String[] str2 = new String[] { "TASKID"};
		Join wotd = new Join("WorkOrderToTaskDetails", "TaskDetails",str1 , str2, Join.INNER_JOIN);
		sq2.addJoin(wotd);
		Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"), pendingStatus.toArray(), QueryConstants.IN);
		Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"), values.get("USER_ID"), QueryConstants.EQUAL);
		Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
		sq2.setCriteria(pendingTaskOwnerCriteria);
		// The DerivedColumn embeds the subquery, so the IN is evaluated by the database instead of
		// fetching task ids first.
		DerivedColumn column = new DerivedColumn("WORKORDERID", sq2);
		Criteria taskCriteria = new Criteria(Column.getColumn("wo","WORKORDERID"), column, QueryConstants.IN);
		crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                theCrit = crit_All_pe_user;


            } else if (viewName.equals("Overdue_User")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;


            } else if (viewName.equals("Onhold_User")) {


                Long ohid = getStatusID("Onhold");

                Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;



            } else if (viewName.equals("Closed_User")) {


                Long clid = getStatusID("Closed");

                Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                Criteria crit_cl_user = cl_c.and(crit_owner);


                theCrit = crit_cl_user;



            } else if (viewName.equals("Open_User")) {


                Long opid = getStatusID("Open");

                Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                Criteria crit_open_user = open_c.and(crit_owner);

                theCrit = crit_open_user;



            } else if (viewName.equals("All_User")) {


                theCrit = new Criteria(Column.getColumn("wos", "OWNERID"), values.get("USER_ID"), QueryConstants.EQUAL);


            }
        } else if (viewName.endsWith("_Requester")) {

            // Requester views match the user either as requester or as the person the request was
            // raised on behalf of (OBOID).
            Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), values.get("USER_ID"), QueryConstants.EQUAL);
            Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), values.get("USER_ID"), QueryConstants.EQUAL);
            // new never yields null, so the OBO alternative is added every time.
            if(crit_oboUser != null){
                crit_requester  = crit_requester.or(crit_oboUser);
            }

            if (viewName.equalsIgnoreCase("Open_Requester")) {
                Long opid = getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);

                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,crit_open_req,theCrit);
                    // getCriteriaForDashboard applies priority/level/category/mode refinements;
                    // addFilterCriteriaBasedOnRequest then adds the column filter, or the pending
                    // statuses when none was sent.
                    theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                }
            } else if (viewName.equalsIgnoreCase("Onhold_Requester")) {
                Long ohid = getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;


                if(fromModule != null && "Dashboard".equals(fromModule)){
                     theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,false);                 
                }
            } else if (viewName.equalsIgnoreCase("All_Pending_Requester")) {


                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
		// The overdueToday attribute must be a Boolean; the cast throws ClassCastException for
		// other types. When true, the exclusive CURRENTTIME..ENDTIME due window is added.
		if (request != null) {
			Object overdueToday = request.getAttribute("overdueToday");
		    	if (overdueToday != null && (boolean)overdueToday) {
		            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("ENDTIME"), QueryConstants.LESS_THAN);
                            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
                            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                            theCrit = theCrit.and(crr_timefactor);
		    	}
		}
            } else if (viewName.equalsIgnoreCase("All_Completed_Requester")) {

                Criteria crit_closed = getStatusCriteria("closed");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
                // Dashboard requests limit completed requests to the COMPLETEDTIME window,
                // inclusive at both ends.
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"COMPLETEDTIME"));
                }
            } else if (viewName.equalsIgnoreCase("Closed_Requester")) {

                Long clid = getStatusID("Closed");

                Criteria close_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);

                Criteria crit_closed_req = close_c.and(crit_requester);


                theCrit = crit_closed_req;



            } else if (viewName.equalsIgnoreCase("All_Requester")) {

                theCrit = crit_requester;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"CREATEDTIME"));
                }


            } else if (viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester")) {

                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);

                theCrit = crit_overdue_open.and(crit_requester);
                 if (fromModule != null && "Dashboard".equals(fromModule)) {
					// With true, a dashboard request without a column filter is narrowed to the
					// Open status instead of all pending statuses.
					boolean isOverdueOpen = viewName.equals("OverdueOpen_Requester");
                    theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
                }

            }

        }
        else if(viewName.equals("Waiting_Update"))
        {
        	// Editor views filter on the fixed EDITING_STATUS values 1 and 2 and on EDITORID, and
        	// mark isEditorView so the role restriction is not applied.
        	Criteria waitingForUpdate = new Criteria(Column.getColumn("wos", "EDITING_STATUS"), 1,QueryConstants.EQUAL);
        	Criteria waitingForMe = new Criteria(Column.getColumn("wos", "EDITORID"), values.get("USER_ID"), QueryConstants.EQUAL);
        	theCrit = waitingForUpdate.and(waitingForMe);
        	isEditorView = true;
        }  
        else if(viewName.equals("Updated_By_Me"))
        {
        	Criteria waitingForUpdate = new Criteria(Column.getColumn("wos", "EDITING_STATUS"),2,QueryConstants.EQUAL);
        	Criteria waitingForMe = new Criteria(Column.getColumn("wos", "EDITORID"), values.get("USER_ID"), QueryConstants.EQUAL);
        	theCrit = waitingForUpdate.and(waitingForMe);
        	isEditorView = true;
        }
        else if (viewName.endsWith("_Department")) {
           // DEPT_ID must be a Long in values; an absent key gives null and the criteria then
           // matches requests with no department.
           Long deptID = ((Long) values.get("DEPT_ID"));
           Criteria deptCr = new Criteria(Column.getColumn("wo", "DEPTID"), (java.lang.Object)deptID, QueryConstants.EQUAL);
           Criteria statusCr = null;

            if (viewName.equals("Open_Department")) {
                Long opid = getStatusID("Open");

                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,status_dept_cr,theCrit);
                    theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                }
            } else if (viewName.equals("Onhold_Department")) {
                Long ohid = getStatusID("Onhold");

                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                theCrit = statusCr.and(deptCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                     theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false,false);
                }
            } else if (viewName.equals("Closed_Department")) {

                Long clid = getStatusID("Closed");

                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                theCrit = statusCr.and(deptCr);
            } else if (viewName.equals("Pending_Department")) {

                statusCr  = getStatusCriteria("pending");
                theCrit = statusCr.and(deptCr);
			// Unlike the other department views, this one reads the request attribute without a
			// dashboard check, so a request object is required here.
			Object overdueToday = request.getAttribute("overdueToday");
	    		if (overdueToday != null && (boolean)overdueToday) {
	        	   	Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("ENDTIME"), QueryConstants.LESS_THAN);
	        	    	Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
	        	    	Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
	        	    	theCrit = theCrit.and(crr_timefactor);
			}
            } else if (viewName.equals("Completed_Department")) {

                statusCr  = getStatusCriteria("closed");
                theCrit = statusCr.and(deptCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"COMPLETEDTIME"));
                }
            } else if (viewName.equals("All_Department")) {
                theCrit = deptCr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"CREATEDTIME"));
                }
            } else if (viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department")) {
                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
				 if (fromModule != null && "Dashboard".equals(fromModule)) {
					boolean isOverdueOpen = viewName.equals("OverdueOpen_Department");
					theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
				}
            }

        } else if (viewName.endsWith("_Site")) {            
           // SITE_ID must be a Long; the "_Site" views mirror the "_Department" ones with
           // wo.SITEID in place of wo.DEPTID.
           Long siteID = ((Long) values.get("SITE_ID"));
           Criteria siteCr = new Criteria(Column.getColumn("wo", "SITEID"), (java.lang.Object)siteID, QueryConstants.EQUAL);
           Criteria statusCr = null;
            if (viewName.equals("Open_Site")) {
                Long opid = getStatusID("Open");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = getCriteriaForDashboard(request,status_site_cr,theCrit);
                    theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                }
            } else if (viewName.equals("Onhold_Site")) {
                Long ohid = getStatusID("Onhold");
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                     theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false,false);
                }
            } else if (viewName.equals("Closed_Site")) {

                Long clid = getStatusID("Closed");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            } else if (viewName.equals("Pending_Site")) {
                statusCr  = getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);
					// Same unconditional request read as Pending_Department: the overdueToday
					// attribute, when Boolean true, adds the exclusive due window.
					Object overdueToday = request.getAttribute("overdueToday");
			    		if (overdueToday != null && (boolean)overdueToday) {
			        	   	Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("ENDTIME"), QueryConstants.LESS_THAN);
			        	    	Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
			        	    	Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
			        	    	theCrit = theCrit.and(crr_timefactor);
					}
            } else if (viewName.equals("Completed_Site")) {

                statusCr  = getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"COMPLETEDTIME"));
                }
            } else if (viewName.equals("All_Site")) {
                theCrit = siteCr;
                if(fromModule != null && "Dashboard".equals(fromModule)){
                    theCrit = theCrit.and(getDayCriteria(request,values,"CREATEDTIME"));
                }
            } else if (viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site")) {
                Criteria crit_open = getStatusCriteria("pending");

                Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
                if (fromModule != null && "Dashboard".equals(fromModule)) {
                    boolean isOverdueOpen = viewName.equals("OverdueOpen_Site");
                    theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false, true, isOverdueOpen);
                }
            }

        } else if (viewName.endsWith("_All")) {

                // "_All" views have no owner, department or site filter of their own; only status
                // and dashboard attributes narrow them.
                if (viewName.equals("Open_All")) {
                    Long opid = getStatusID("Open");
                    Criteria statusCr = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                    theCrit = statusCr;
                    if(fromModule != null && "Dashboard".equals(fromModule)){
                        theCrit = getCriteriaForDashboard(request,statusCr,theCrit);
                        theCrit = addFilterCriteriaBasedOnRequest(request,theCrit,false,true);
                    }
                } else if (viewName.equals("Onhold_All")) {
                    Long ohid = getStatusID("Onhold");
                    theCrit  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                     if(fromModule != null && "Dashboard".equals(fromModule)){
                         theCrit = addFilterCriteriaBasedOnRequest(request, theCrit, false,false);
                    }
                } else if (viewName.equals("Closed_All")) {
                    Long clid = getStatusID("Closed");
                    theCrit  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                } else if (viewName.equals("Pending_All")) {
                    theCrit  = getStatusCriteria("pending");
			Object overdueToday = request.getAttribute("overdueToday");
		    	if (overdueToday != null && (boolean)overdueToday) {
		            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("ENDTIME"), QueryConstants.LESS_THAN);
		            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"), values.get("CURRENTTIME"), QueryConstants.GREATER_THAN);
		            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
		            theCrit = theCrit.and(crr_timefactor);
		    	}
                } else if (viewName.equals("Completed_All")) {
                    theCrit  = getStatusCriteria("closed");
                    if(fromModule != null && "Dashboard".equals(fromModule)){
                        Criteria crr_timefactor = getDayCriteria(request,values,"COMPLETEDTIME");
                        theCrit = theCrit.and(crr_timefactor);
                    }
                } else if (viewName.equals("Requests_All")) {
                    // Outside the dashboard Requests_All has no view filter; inside it, the
                    // CREATEDTIME day window is the whole filter.
                    if(fromModule != null && "Dashboard".equals(fromModule)){
                        theCrit = getDayCriteria(request,values,"CREATEDTIME");
                    }else{
                        theCrit = null;
                    }
                } else if (viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All")) {
                    Criteria crit_open = getStatusCriteria("pending");

                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"),Boolean.TRUE,QueryConstants.EQUAL);
                    theCrit = crit_overdue.and(crit_open);
                     if(fromModule != null && "Dashboard".equals(fromModule)){
                        boolean isOverdueOpen = viewName.equals("OverdueOpen_All");
                        // isAllRequests is true only in this branch, which is the one path where
                        // addFilterCriteriaBasedOnRequest widens a queue id to all queues sharing
                        // its name.
                        theCrit =  addFilterCriteriaBasedOnRequest(request,theCrit,true,true,isOverdueOpen);
                    }
                }
        }else if(viewName.endsWith("_Account")){

            
            // ACCOUNT_ID must be a Long. The account's site map keys are copied into a Long array,
            // so a key that is not a Long makes System.arraycopy throw ArrayStoreException; an
            // account with no sites gives an empty IN list.
            Long accountID = (Long)values.get("ACCOUNT_ID");
            Object[] oSiteIds = MSPFactory.getAccountUtil().getSitesForAccount(accountID).keySet().toArray();
            Long[] siteIDs = new Long[oSiteIds.length];
            System.arraycopy(oSiteIds,0,siteIDs,0,oSiteIds.length);
            Criteria siteCr = new Criteria(Column.getColumn("wo", "SITEID"), (java.lang.Object)siteIDs, QueryConstants.IN);
            Criteria statusCr = null;
            
            if (viewName.equals("Open_Account")) {
                Long opid = getStatusID("Open");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Onhold_Account")) {
                Long ohid = getStatusID("Onhold");
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Closed_Account")) {
                Long clid = getStatusID("Closed");                
                statusCr  = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Pending_Account")) {
                statusCr  = getStatusCriteria("pending");
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("Completed_Account")) {
                statusCr  = getStatusCriteria("closed");
                theCrit = statusCr.and(siteCr);
            }else if (viewName.equals("All_Account")) {
                theCrit = siteCr;
            }
            
        } else if (viewName.endsWith("_QUEUE")) {

            // ALL_QUEUE matches every queue the user is a technician of (subquery on
            // Queue_Technician); other "_QUEUE" names match the queue named by QUEUENAME. Either
            // way only pending requests pass, and the queue joins below become inner joins.
            Criteria crit_q = null;
            if (!viewName.equals("ALL_QUEUE")) {
                crit_q = getQueueCriteriaFromName((String) values.get("QUEUENAME"), "wo_queue");
            } else {
                crit_q = getQueueCriteria((Long) values.get("USER_ID"), "wo_queue", "QUEUEID");
            }
            Criteria crit_open = getStatusCriteria("pending");
            crit_q = crit_open.and(crit_q);
            theCrit = crit_q;

        } else if(viewName.equals("SearchNWorkOrder")) {
            String subSearchStr = (String) values.get("subModName");
            Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Request");
            String srchStr = (String) values.get("SearchStr");
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            // The search index is used only when enabled, when a module id for "Request" exists,
            // when a search string is given and when no sub-module search was requested; otherwise
            // the LIKE criteria from getSearchCriteria apply.
            if (moduleID != null && srchStr != null && isEnableLucene && subSearchStr == null) {
                ArrayList<Long> woID = LuceneIndexUtil.getInstance().search(moduleID,srchStr);
                // The index search returns work order ids; they become a plain IN list, so the
                // view criteria does not depend on the text columns.
                Criteria search_criteria =  new Criteria(new Column("wo", "WORKORDERID"), woID.toArray(), QueryConstants.IN);
                theCrit = search_criteria;
            } else {
                Criteria search_criteria = getSearchCriteria(srchStr);
                theCrit = search_criteria;
            }
        } else if (viewName.endsWith("_MyView")) {

            // The text before "_MyView" is the saved filter id, for example "42_MyView" gives 42;
            // a non-numeric prefix throws NumberFormatException.
            Long filterId = Long.parseLong(viewName.substring(0, viewName.indexOf("_MyView")));
            // getCustomFilterDO both loads and caches the filter data, so only a cache miss
            // reaches the database.
            DataObject dObj = (DataObject) SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
            if (dObj == null) {
                dObj = getCustomFilterDO();
            }
            if (!dObj.isEmpty()) {

                Row queryRow = dObj.getRow("CustomFilter_SQL", (new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), filterId, QueryConstants.EQUAL)));
                // Without a matching CustomFilter_SQL row, theCrit stays null and joins stays
                // empty, so the query later has no joins beyond the common ones.
                if (queryRow != null) {

                Long queryID = (Long) queryRow.get("QUERYID");
                // The stored query is loaded by QUERYID; its criteria and joins are reused, while
                // the select columns come from the fixed list below.
                SelectQuery sql = QueryUtil.getSelectQuery(queryID);
                theCrit = sql.getCriteria();
                joins = sql.getJoins();
                selectCols = sql.getSelectColumns();
                }
            }
        }
        else if(viewName.equals("Pending_Approval")){
            // Pending requests whose wos.APPR_STATUSID equals the fixed value 1.
            theCrit = getStatusCriteria("pending");
			theCrit = theCrit.and(new Criteria(Column.getColumn("wos","APPR_STATUSID"),new Long(1), QueryConstants.EQUAL));
        } else if (viewName.equals("My_Pending_Request_Awaiting_approval")) {
            // Uses the logged-in user rather than values.get("USER_ID").
            Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            theCrit = crit_requester.and(getStatusCriteria("pending"));
            theCrit = theCrit.and(new Criteria(Column.getColumn("wos","APPR_STATUSID"),ApprovalUtil.getInstance().getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
        } else if(viewName.equals("My_Pending_Approval")){
            // Runs a query right away to collect work orders in a pending status with
            // APPR_STATUSID 1 where the logged-in user is an approver, matched by APPROVERID or by
            // email; the view criteria is then an IN over those ids. No match gives an empty IN
            // list.
            Long loggedTechID = ServiceDeskUtil.getInstance().getUserId();
            String userMail = getUserEmailId(loggedTechID);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
            pendingSql.addSelectColumn(Column.getColumn("wo", "WORKORDERID"));
            pendingSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", Join.INNER_JOIN));
            pendingSql.addJoin(new Join("WorkOrder", "ApprovalStageMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "ApprovalStageMapping", Join.INNER_JOIN));
            pendingSql.addJoin(new Join("ApprovalStageMapping", "ApprovalDetails",new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
            Criteria selCrit = getStatusCriteria("pending");
            selCrit = selCrit.and(new Criteria(Column.getColumn("wos","APPR_STATUSID"),new Long(1), QueryConstants.EQUAL));
            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), loggedTechID, QueryConstants.EQUAL);
            // The email comparison passes the extra false argument used elsewhere in this file for
            // text matches, so approvers listed only by address are found too.
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), userMail, QueryConstants.EQUAL,false));
            selCrit = selCrit.and(userIdCrit);
            pendingSql.setCriteria(selCrit);
	    DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
	    ArrayList woList = new ArrayList();
	    // Rows are read under the alias "wo" given to the WorkOrder table in this query.
	    for(Iterator iter = associatedWO.getRows("wo");iter.hasNext();){
	    	Row row = (Row)iter.next();
	    	woList.add(row.get("WORKORDERID"));
	    }
            theCrit = new Criteria(Column.getColumn("wo","WORKORDERID"), woList.toArray(), QueryConstants.IN);
        	} else if(viewName.equals("Service_Requests") || viewName.equals("Incident_Requests")) {
            //Setting value to globalViewName
            globalViewName=viewName;
        } else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {
            // setting shareRequest criteria
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria((Long) values.get("USER_ID"), "wo");
            // Both share views start from the share criteria for USER_ID; only Share_Pending adds
            // the pending statuses.
            if (viewName.equals("Share_Pending")) {
                theCrit = theCrit.and(getStatusCriteria("pending"));
            }
        } else if(viewName.equals("missed_chat_requests")){
            // Chat views select on fixed REQ_CHAT_TYPE values (1 here, 2 in the next branch). For
            // a logged-in requester the list is limited to requests they raised or that were
            // raised on their behalf.
            theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(1), QueryConstants.EQUAL);
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, QueryConstants.EQUAL);
					Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), userId, QueryConstants.EQUAL);
					if(crit_oboUser != null){
                    crit_requester  = crit_requester.or(crit_oboUser);}
            			theCrit=theCrit.and(crit_requester);
                    }
		}
        else if(viewName.equals("closed_chat_requests")){
            theCrit = new Criteria(Column.getColumn("wos", "REQ_CHAT_TYPE"), new Long(2), QueryConstants.EQUAL);
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					Criteria crit_requester = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, QueryConstants.EQUAL);
					Criteria crit_oboUser = new Criteria(Column.getColumn("wo", "OBOID"), userId, QueryConstants.EQUAL);
					if(crit_oboUser != null){
                    crit_requester  = crit_requester.or(crit_oboUser);}
					theCrit=theCrit.and(crit_requester);
                	}
        }
        // A Service_Requests or Incident_Requests global view adds IS_CATALOG_TEMPLATE true or
        // false on top of whatever view criteria was chosen, or becomes the whole criteria when
        // none was.
        if(globalViewName != null && globalViewName.equals("Service_Requests")){
            if(theCrit==null){
                theCrit=new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,QueryConstants.EQUAL);
            }
            else{
             theCrit=theCrit.and(new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.TRUE,QueryConstants.EQUAL));
            }
        }
        else if(globalViewName != null && globalViewName.equals("Incident_Requests")){
           if(theCrit==null){
                theCrit=new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,QueryConstants.EQUAL);
            }
            else{
                theCrit=theCrit.and(new Criteria(Column.getColumn("wo","IS_CATALOG_TEMPLATE"),Boolean.FALSE,QueryConstants.EQUAL));
            }
        }
        // From here on the query is assembled; alias "wo" is what every criteria built above
        // refers to.
        Table tb = Table.getTable("WorkOrder", "wo");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns10 = {"WORKORDERID"};
        String[] referencedTableColumns10 = {"WORKORDERID"};

            String[] base3 = {"WORKORDERID"};
            String[] derived3 = {"WORKORDERID"};
        // WorkOrder_Fields (wof) is joined for every view because getSearchCriteria refers to UDF
        // columns through "wof"; the same join is recognised and skipped when copying saved-filter
        // joins.
        Join j3 = new Join("WorkOrder", "WorkOrder_Fields", base3, derived3, "wo","wof", Join.LEFT_JOIN);
        woSqImpl.addJoin(j3);

         //For fetching common fields of service catalog and request
               String[] serviceCat={"WORKORDERID"};
               // ServiceCatalog_Fields (scf) supplies the GUDF columns searched by
               // getSearchCriteria and is also skipped when copying saved-filter joins.
               Join servCatCommonField =new Join("WorkOrder","ServiceCatalog_Fields",base3,serviceCat,"wo","scf",Join.LEFT_JOIN);
               woSqImpl.addJoin(servCatCommonField);

	String[] wotoproj = {"WORKORDERID"};
        Join projJoin = new Join("WorkOrder", "WOToProjects", base3, wotoproj, "wo","wtp", Join.LEFT_JOIN);
        woSqImpl.addJoin(projJoin);
        woSqImpl.addSelectColumn(Column.getColumn("wtp", "PROJECTID"));

        // The select list names aliases such as wos, cd, ti, aau, qd, std and pd whose joins are
        // added after it; for "_MyView" those aliases exist only if the stored joins or the added
        // lookup joins use the same names.
        woSqImpl.addSelectColumn(Column.getColumn("wos", "NOTIFICATIONSTATUS"));
        woSqImpl.addSelectColumn(Column.getColumn("wos", "UNREPLIEDCOUNT"));
        woSqImpl.addSelectColumn(Column.getColumn("wos", "SHOWNOTESTOTECH"));
        woSqImpl.addSelectColumn(Column.getColumn("wos", "OWNERID"));
	woSqImpl.addSelectColumn(Column.getColumn("wos", "ISFCR"));

        // The *_ID and plain columns next to the display aliases (Requester, Category, Owner and
        // others) give the table model the raw ids alongside the names.
        woSqImpl.addSelectColumn(Column.getColumn("aau", "USER_ID"));
	woSqImpl.addSelectColumn(Column.getColumn("wo","WORKORDERID","WOID"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","IS_CATALOG_TEMPLATE","TemplateType"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","TITLE","Title"));
	woSqImpl.addSelectColumn(Column.getColumn("wo","IS_CATALOG_TEMPLATE","IS_CATALOG_TEMPLATE"));
        woSqImpl.addSelectColumn(Column.getColumn("aau","FIRST_NAME","Requester"));

	
	woSqImpl.addSelectColumn(Column.getColumn("cd","CATEGORYID"));
        woSqImpl.addSelectColumn(Column.getColumn("cd","CATEGORYNAME","Category"));

	woSqImpl.addSelectColumn(Column.getColumn("scd","SUBCATEGORYID"));
        woSqImpl.addSelectColumn(Column.getColumn("scd","NAME","Sub Category"));

	woSqImpl.addSelectColumn(Column.getColumn("icd","ITEMID"));
        woSqImpl.addSelectColumn(Column.getColumn("icd","NAME","Item"));


	woSqImpl.addSelectColumn(Column.getColumn("ti","FIRST_NAME","Owner"));
	woSqImpl.addSelectColumn(Column.getColumn("cbau","FIRST_NAME","Created By"));
	woSqImpl.addSelectColumn(Column.getColumn("oboaau","FIRST_NAME","OnBehalfOf"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","DUEBYTIME","DueBy"));
		woSqImpl.addSelectColumn(Column.getColumn("wo","FR_DUETIME","FR_DUETIME"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","COMPLETEDTIME","CompletedTime"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","RESPONDEDTIME","RespondedTime"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","RESOLVEDTIME","ResolvedTime"));
	woSqImpl.addSelectColumn(Column.getColumn("qd","QUEUENAME","Group"));
        woSqImpl.addSelectColumn(Column.getColumn("std","STATUSNAME","Status"));
	woSqImpl.addSelectColumn(Column.getColumn("wo", "CREATEDTIME","CreatedDate"));

        woSqImpl.addSelectColumn(Column.getColumn("wos","ISREAD"));
        woSqImpl.addSelectColumn(Column.getColumn("wo","DESCRIPTION"));
        woSqImpl.addSelectColumn(Column.getColumn("wos","HASATTACHMENT"));

        //Approval
        woSqImpl.addSelectColumn(Column.getColumn("wos","APPR_STATUSID"));


        woSqImpl.addSelectColumn(Column.getColumn("wos","PRIORITYID"));
		woSqImpl.addSelectColumn(Column.getColumn("wo","TEMPLATEID","TemplateId"));
        woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYID"));
        woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYNAME","Priority"));
        woSqImpl.addSelectColumn(Column.getColumn("pd","PRIORITYCOLOR","PriorityColor"));


        woSqImpl.addSelectColumn(Column.getColumn("urgdef","URGENCYID"));
        woSqImpl.addSelectColumn(Column.getColumn("urgdef","NAME","Urgency"));

	woSqImpl.addSelectColumn(Column.getColumn("impdef","IMPACTID"));
        woSqImpl.addSelectColumn(Column.getColumn("impdef","NAME","Impact"));

        woSqImpl.addSelectColumn(Column.getColumn("rtdef","REQUESTTYPEID"));
        woSqImpl.addSelectColumn(Column.getColumn("rtdef","NAME","RequestType"));


	woSqImpl.addSelectColumn(Column.getColumn("wos","LEVELID"));
	woSqImpl.addSelectColumn(Column.getColumn("lvd","LEVELID"));
        woSqImpl.addSelectColumn(Column.getColumn("lvd","LEVELNAME","Level"));

	woSqImpl.addSelectColumn(Column.getColumn("wo","MODEID"));
	woSqImpl.addSelectColumn(Column.getColumn("mdd","MODEID"));
        woSqImpl.addSelectColumn(Column.getColumn("mdd","MODENAME","Mode"));

	woSqImpl.addSelectColumn(Column.getColumn("wos","ISOVERDUE"));
	woSqImpl.addSelectColumn(Column.getColumn("wos","IS_FR_OVERDUE"));
	woSqImpl.addSelectColumn(Column.getColumn("wo","DEPTID"));
	woSqImpl.addSelectColumn(Column.getColumn("dpt","DEPTID"));
	woSqImpl.addSelectColumn(Column.getColumn("dpt","DEPTNAME","Department"));

        woSqImpl.addSelectColumn(Column.getColumn("wos","HASLINKEDREQUEST"));
        woSqImpl.addSelectColumn(Column.getColumn("wos","LINKEDWORKORDERID"));
        woSqImpl.addSelectColumn(Column.getColumn("serdef","SERVICEID"));
        woSqImpl.addSelectColumn(Column.getColumn("serdef","NAME","Service"));
        
        
	woSqImpl.addSelectColumn(Column.getColumn("wos","EDITING_STATUS"));
	woSqImpl.addSelectColumn(Column.getColumn("wos","EDITORID"));
        woSqImpl.addSelectColumn(Column.getColumn("wos","LAST_TECH_UPDATE"));
        // Two SDUser aliases give VIP flags for requester (ISVIPUSER) and on-behalf-of user
        // (ONBEHALFOFVIP); their joins follow near the end.
        woSqImpl.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER","ISVIPUSER"));
        woSqImpl.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF","ISVIPUSER","ONBEHALFOFVIP"));
	woSqImpl.addSelectColumn(Column.getColumn("wo", "ISPARENT"));
        // added to fetch the workorderStates status ID
        woSqImpl.addSelectColumn(Column.getColumn("wos", "STATUSID"));
        // Read again here because the sub-search step at the end needs them for every view, not
        // just SearchNWorkOrder.
        String subSearchStr = (String) values.get("subModName");
        String srchStr = (String) values.get("SearchStr");

	// Adds the SiteDefinition and SDOrganization joins and the Site column for every view;
	// getCriteriaForSite refers to the "SiteDefinition" alias.
	woSqImpl = getSelectQueryForSite(woSqImpl);
	// The standard lookup joins are laid down only when no saved filter supplies its own joins.
	if (!viewName.endsWith("_MyView")) {	
		String[] baseTableColumns1 = {"WORKORDERID"};
		String[] referencedTableColumns1 = {"WORKORDERID"};
		// Inner join: requests without a WorkOrderStates row never appear in any list built here.
		Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, "wo","wos", Join.INNER_JOIN);
		woSqImpl.addJoin(join_wo1_wos1);
        
		String[] baseTableColumns2 = {"CATEGORYID"};
		String[] referencedTableColumns2 = {"CATEGORYID"};
		Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, "wos","cd", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wos2_cat2);

		String[] baseTableColumns4 = {"OWNERID"};
		String[] referencedTableColumns4 = {"USER_ID"};
		Join join_wos4_aaauser4 = new Join("WorkOrderStates", "AaaUser", baseTableColumns4, referencedTableColumns4, "wos","ti", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wos4_aaauser4);

		String[] baseTableColumns3 = {"REQUESTERID"};
		String[] referencedTableColumns3 = {"USER_ID"};
		Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "wo","aau", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wo3_aaauser3);

		String[]base2={"PRIORITYID"};
		String[]derived2={"PRIORITYID"};
		Join j2=new Join("WorkOrder","PriorityDefinition",base2,derived2,"wos","pd",Join.LEFT_JOIN);
		woSqImpl.addJoin(j2);

		String[] baseTableColumns5 = {"STATUSID"};
		String[] referencedTableColumns5 = {"STATUSID"};
		Join join_wos5_cat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5, referencedTableColumns5, "wos","std", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wos5_cat5);

		// For queue views the queue joins are inner so only requests in a queue appear; elsewhere
		// they are left joins so unqueued requests stay visible with an empty Group column.
		if (viewName.endsWith("_QUEUE")) {
		    String[] baseTableColumns12 = {"WORKORDERID"};
		    String[] referencedTableColumns12 = {"WORKORDERID"};
		    Join join12 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns12, referencedTableColumns12, "wo","wo_queue", Join.INNER_JOIN);
		    woSqImpl.addJoin(join12);

		    String[] baseTableColumns13 = {"QUEUEID"};
		    String[] referencedTableColumns13 = {"QUEUEID"};
		    Join join13 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns13, referencedTableColumns13, "wo_queue","qd", Join.INNER_JOIN);
		    woSqImpl.addJoin(join13);
		} else {
		    String[] baseTableColumns12 = {"WORKORDERID"};
		    String[] referencedTableColumns12 = {"WORKORDERID"};
		    Join join12 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns12, referencedTableColumns12, "wo","wo_queue", Join.LEFT_JOIN);
		    woSqImpl.addJoin(join12);                    
		    String[] baseTableColumns13 = {"QUEUEID"};
		    String[] referencedTableColumns13 = {"QUEUEID"};
		    Join join13 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns13, referencedTableColumns13, "wo_queue","qd", Join.LEFT_JOIN);
		    woSqImpl.addJoin(join13);  
		}

		String[] baseTableColumns9 = {"DEPTID"};
		String[] referencedTableColumns9 = {"DEPTID"};
		Join join_wo4_dept1 = new Join("WorkOrder", "DepartmentDefinition", baseTableColumns9, referencedTableColumns9, "wo","dpt", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_wo4_dept1);

		String[]base1={"LEVELID"};
		String[]derived1={"LEVELID"};
		Join j1=new Join("WorkOrder","LevelDefinition",base1,derived1,"wos","lvd",Join.LEFT_JOIN);
		woSqImpl.addJoin(j1);
        
		String[]base4={"MODEID"};
		String[]derived4={"MODEID"};
		Join j4=new Join("WorkOrder","ModeDefinition",base4,derived4,"wo","mdd",Join.LEFT_JOIN);
		woSqImpl.addJoin(j4);
        

		
		// The contact joins (AUCI1, ACI1) are needed only for search, where getSearchCriteria
		// matches the requester's EMAILID through "ACI1".
		if(viewName.equals("SearchNWorkOrder")){
			String[]base5={"USER_ID"};
			String[]derived5={"USER_ID"};
			Join j5=new Join("AaaUser", "AaaUserContactInfo", base5, derived5, "aau", "AUCI1", Join.LEFT_JOIN);
			woSqImpl.addJoin(j5);

			String[]base6={"CONTACTINFO_ID"};
			String[]derived6={"CONTACTINFO_ID"};
			Join j6=new Join("AaaUserContactInfo", "AaaContactInfo", base6, derived6, "AUCI1", "ACI1", Join.LEFT_JOIN);
			woSqImpl.addJoin(j6);
		
		}
		String[]base7={"URGENCYID"};
		String[]derived7={"URGENCYID"};
		Join j7=new Join("WorkOrder","UrgencyDefinition",base7,derived7,"wos","urgdef",Join.LEFT_JOIN);
		woSqImpl.addJoin(j7);
        
		String[]base8={"IMPACTID"};
		String[]derived8={"IMPACTID"};
		Join j8=new Join("WorkOrder","ImpactDefinition",base8,derived8,"wos","impdef",Join.LEFT_JOIN);
		woSqImpl.addJoin(j8);
        
		String[]base9={"REQUESTTYPEID"};
		String[]derived9={"REQUESTTYPEID"};
		Join j9=new Join("WorkOrder","RequestTypeDefinition",base9,derived9,"wos","rtdef",Join.LEFT_JOIN);
		woSqImpl.addJoin(j9);
        
		 String[] baseTableColumns14 = {"SUBCATEGORYID"};
		 Join join_wos2_subcat = new Join("WorkOrderStates", "SubCategoryDefinition", baseTableColumns14, baseTableColumns14, "wos","scd", Join.LEFT_JOIN);
		 woSqImpl.addJoin(join_wos2_subcat);

		 String[] baseTableColumns15 = {"ITEMID"};
		 Join join_wos2_item = new Join("WorkOrderStates", "ItemDefinition", baseTableColumns15, baseTableColumns15, "wos","icd", Join.LEFT_JOIN);
		 woSqImpl.addJoin(join_wos2_item);
              	 String[]base22={"SERVICEID"};
			String[]derived22={"SERVICEID"};
                Join j22=new Join("WorkOrder","ServiceDefinition",base22,derived22,"wo","serdef",Join.LEFT_JOIN);
                woSqImpl.addJoin(j22);
	} else if (viewName.endsWith("_MyView")) {
		if (!joins.isEmpty()) {
			ArrayList leftOutList = new ArrayList();
			leftOutList.add("SubCategoryDefinition");
			leftOutList.add("ItemDefinition");
			leftOutList.add("DepartmentDefinition");
			leftOutList.add("UrgencyDefinition");
			leftOutList.add("ImpactDefinition");
			leftOutList.add("RequestTypeDefinition");
			leftOutList.add("ServiceDefinition");
			for (int i = 0; i < joins.size(); i++) {
				Join j = (Join) joins.get(i);
				// Joins equal to these three are not copied: wof and scf are already on the query,
				// and the threaded join is left out.
				Join ignoreThisJoin = new Join("WorkOrder_Threaded", "WorkOrder", referencedTableColumns10, baseTableColumns10, "wot","wo", Join.INNER_JOIN);
				Join ignoreThisJoin1 = new Join("WorkOrder", "WorkOrder_Fields", base3, derived3, "wo", "wof",Join.LEFT_JOIN);
				Join ignoreThisJoin2 = new Join("WorkOrder", "ServiceCatalog_Fields", base3, serviceCat, "wo", "scf",Join.LEFT_JOIN);

				String s1 = j.getBaseTableName();
				String s2 = j.getReferencedTableName();
				if (leftOutList.contains(s2))
					leftOutList.remove(s2);
				// The rebuilt join keeps only the first column pair, the join type and the other
				// side's alias; "wo_queue" is forced so the role and queue criteria, which use
				// that alias, resolve.
				if (s1.equals("WorkOrder_Queue")) {
					String[] s3 = {j.getBaseTableColumn(0)};
					String[] s4 = {j.getReferencedTableColumn(0)};
					Join j1 = new Join(s1, s2, s3, s4, "wo_queue",j.getReferencedTableAlias(), j.getJoinType());
					woSqImpl.addJoin(j1);
				} else if (s2.equals("WorkOrder_Queue")) {
					String[] s3 = {j.getBaseTableColumn(0)};
					String[] s4 = {j.getReferencedTableColumn(0)};
					Join j1 = new Join(s1, s2, s3, s4, j.getBaseTableAlias(), "wo_queue", j.getJoinType());
					woSqImpl.addJoin(j1);
				} else if (!j.equals(ignoreThisJoin) && !j.equals(ignoreThisJoin1) && !j.equals(ignoreThisJoin2)) {
					logger.log(Level.FINE,"added join to list {0}", j);
					woSqImpl.addJoin(j);
				}
			}
			// Each remaining table gets the same join, alias and type as in the standard branch
			// above, so the select list finds scd, icd, urgdef, impdef, rtdef, dpt and serdef.
			for (int t = 0; t < leftOutList.size(); t++) {
				String tbName = (String) leftOutList.get(t);
				if (tbName.equals("SubCategoryDefinition")) {
					String[] baseTableColumns14 = {"SUBCATEGORYID"};
					Join join_wos2_subcat = new Join("WorkOrderStates", "SubCategoryDefinition", baseTableColumns14,baseTableColumns14, "wos", "scd", Join.LEFT_JOIN);
					woSqImpl.addJoin(join_wos2_subcat);
				} else if (tbName.equals("ItemDefinition")) {
					String[] baseTableColumns15 = {"ITEMID"};
					Join join_wos2_item = new Join("WorkOrderStates", "ItemDefinition", baseTableColumns15,baseTableColumns15, "wos", "icd", Join.LEFT_JOIN);
					woSqImpl.addJoin(join_wos2_item);
				} else if (tbName.equals("UrgencyDefinition")) {
					String[] base7 = {"URGENCYID"};
					String[] derived7 = {"URGENCYID"};
					Join j7 = new Join("WorkOrder", "UrgencyDefinition",base7, derived7, "wos", "urgdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j7);
				} else if (tbName.equals("ImpactDefinition")) {
					String[] base8 = {"IMPACTID"};
					String[] derived8 = {"IMPACTID"};
					Join j8 = new Join("WorkOrder", "ImpactDefinition",base8, derived8, "wos", "impdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j8);
				} else if (tbName.equals("RequestTypeDefinition")) {
					String[] base9 = {"REQUESTTYPEID"};
					String[] derived9 = {"REQUESTTYPEID"};
					Join j9 = new Join("WorkOrder", "RequestTypeDefinition",base9, derived9, "wos", "rtdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j9);
				} else if (tbName.equals("DepartmentDefinition")) {
					String[] baseTableColumns9 = {"DEPTID"};
					String[] referencedTableColumns9 = {"DEPTID"};
					Join join_wo4_dept1 = new Join("WorkOrder", "DepartmentDefinition",baseTableColumns9, referencedTableColumns9,"wo", "dpt", Join.LEFT_JOIN);
					woSqImpl.addJoin(join_wo4_dept1);
				} else if (tbName.equals("ServiceDefinition")) {
					String[] base12 = {"SERVICEID"};
					String[] derived12 = {"SERVICEID"};
					Join j12 = new Join("WorkOrder", "ServiceDefinition",base12, derived12, "wo", "serdef", Join.LEFT_JOIN);
					woSqImpl.addJoin(j12);
				}
			}
		}
	}

        // Creator and on-behalf-of names come from two further AaaUser aliases (cbau, oboaau),
        // added for every view including "_MyView".
        Join join_woCreatedBY_aauserName = new Join("WorkOrder", "AaaUser", new String[] { "CREATEDBYID" }, new String[] { "USER_ID" }, "wo","cbau", Join.LEFT_JOIN);
	woSqImpl.addJoin(join_woCreatedBY_aauserName);

        Join join_OnBehalfOf_aauserName = new Join("WorkOrder", "AaaUser", new String[] { "OBOID" }, new String[] { "USER_ID" }, "wo","oboaau", Join.LEFT_JOIN);
		woSqImpl.addJoin(join_OnBehalfOf_aauserName);
        
	String[] woColumn = new String[] { "REQUESTERID" };
	String[] sdColumn = new String[] { "USERID" };
        Join join = new Join("WorkOrder", "SDUser",woColumn,sdColumn, "wo", "SDUser",Join.LEFT_JOIN);
	woSqImpl.addJoin(join);
	
	String[]wo_OnBehalfOf_Column = new String[] { "OBOID" };
	String[]sd_OnBehalfOf_Column = new String[] { "USERID" };
	Join sd_OnBehalfOf_Column_join = new Join("WorkOrder", "SDUser", wo_OnBehalfOf_Column, sd_OnBehalfOf_Column,"wo", "SDUSER_ONBEHALFOF", Join.LEFT_JOIN);
	woSqImpl.addJoin(sd_OnBehalfOf_Column_join);

	// When the GlobalConfig row SearchDescription/Status holds "true", the full description is
	// searched as well: "vpn" becomes "*vpn*" in a LIKE on WorkOrderToDescription. It is ORed
	// before the ISPARENT and role criteria are ANDed, so those restrictions still cover
	// description matches.
	if (viewName.equals("SearchNWorkOrder")) {
	        DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        	Criteria crt1=new Criteria(new Column("GlobalConfig", "CATEGORY"),"SearchDescription",QueryConstants.EQUAL,false);
        	Criteria crt2=new Criteria(new Column("GlobalConfig", "PARAMETER"),"Status",QueryConstants.EQUAL,false);
        	crt1=crt1.and(crt2);
        	Row r1=daob.getRow("GlobalConfig",crt1);
        	if (r1 != null) {
        		String value = (String) r1.get("PARAMVALUE");
            	if ("true".equalsIgnoreCase(value)) {
            		String searchStr = (String) values.get("SearchStr");
            		searchStr = "*"+searchStr+"*";
            		Join join_desc = new Join("WorkOrder", "WorkOrderToDescription",
            				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "wod", Join.LEFT_JOIN);
		            woSqImpl.addJoin(join_desc);

            		Criteria descCrit = new Criteria(Column.getColumn("wod", "FULLDESCRIPTION"), searchStr, QueryConstants.LIKE,false);
            		theCrit = theCrit.or(descCrit);
            	}
        	}
	}
        
        // Changes theCrit only for the upper-case "_SITE" view names handled there; every other
        // view passes through unchanged.
        theCrit = getCriteriaForSite(theCrit,values,viewName);
		// MSP builds replace the criteria for "_ACCOUNT" view names and add the account joins and
		// columns.
		if (ServiceDeskUtil.getInstance().isMSPBuild()) {
		    theCrit = getCriteria4MSP(theCrit,values,viewName);
			woSqImpl = getSelectQuery4MSP(woSqImpl);
		}
        // crit holds the conditions every list keeps: parent requests only (child requests for
        // TRASH) plus the role restriction. It is kept apart from theCrit because the sub-search
        // branches rebuild the final criteria from it.
        Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"),Boolean.TRUE,QueryConstants.EQUAL);       
		if(viewName.equals("TRASH")){
            crit = new Criteria(Column.getColumn("wo", "ISPARENT"),Boolean.FALSE,QueryConstants.EQUAL);
		}
        // Editor views and any view name starting with "Share_" are not role-restricted; the share
        // criteria already limits them to the user.
        if (!isEditorView && viewName.indexOf("Share_") != 0) 
	{
		Criteria roleCriteria = getRestrictionRoleCriteria("wo", "wos", "wo_queue");
		if (roleCriteria != null) 
		{
	    	if (viewName.endsWith("_MyView")) 
	    	{     // also include requests shared with the logged-in user
	        	// For saved filters, requests shared with the logged-in user are let through even
	        	// when the role criteria would hide them.
	        	roleCriteria = roleCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserId(), "wo"));
	    	}
	    	crit = crit.and(roleCriteria);
		}
	}

        // Every list is sorted on WORKORDERID (alias RequestID) with the ascending flag false and
        // gets the range (1, 25).
        Range range = new Range(1, 25);
        Column woIdColumn = Column.getColumn("wo", "WORKORDERID", "RequestID");
        SortColumn sc = new SortColumn(woIdColumn, false);
		woSqImpl.addSelectColumn(woIdColumn);
		// Final criteria = view criteria AND crit, or crit alone when the view set nothing.
		if(theCrit != null){
			theCrit = theCrit.and(crit);			
		}else{
			theCrit = crit;
		}
		woSqImpl.setCriteria(theCrit);        				
        if(subSearchStr!=null){
        	// Notes and WorkLog searches run a query immediately for matching work order ids; the
        	// criteria becomes crit AND id IN that list, which replaces the view criteria. No
        	// match yields an empty IN list.
        	if (subSearchStr.equals("Notes")) {
        		ArrayList woNotesList=new ArrayList();
        		woNotesList=doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
        		theCrit =crit.and( new Criteria(Column.getColumn("wo", "WORKORDERID"), woNotesList.toArray(),QueryConstants.IN));
        		woSqImpl.setCriteria(theCrit);
			}
			else if(subSearchStr.equals("WorkLog")){
				ArrayList woLogList=new ArrayList();
				woLogList=doAppropriateAdditionsToSQuery(subSearchStr,srchStr);
				theCrit =crit.and( new Criteria(Column.getColumn("wo", "WORKORDERID"), woLogList.toArray(),QueryConstants.IN));
				woSqImpl.setCriteria(theCrit);
			}
			else{
				// Resolution and RequestId searches change the query itself; crit is then ANDed
				// again. For other sub-search names the helper leaves the criteria as it was,
				// which already contains crit.
				doAppropriateAdditionsToSQuery(woSqImpl,subSearchStr,theCrit,srchStr);
				woSqImpl.setCriteria(woSqImpl.getCriteria().and(crit));
			}
		}        			       
        woSqImpl.addSortColumn(sc);
	    woSqImpl.setRange(range);
        logger.log(Level.FINE,"Select query for Request : {0}", woSqImpl);
        // Applied last, after sort and range; the boolean arguments tell it whether this came from
        // the dashboard.
        HdDashBoardQueryUtil.getInstance().applySupportGroupCriteria(woSqImpl,request,"Dashboard".equals(fromModule),true);
        return woSqImpl;
    }
	
	/**
	 * Returns column between CURRENTTIME and ENDTIME from values, inclusive at both ends, on alias
	 * "wo". Example: 100 and 200 give 100 <= wo.COMPLETEDTIME <= 200. Also adds the dashboard
	 * overdue filter; request must be non-null.
	 */
	private Criteria getDayCriteria(HttpServletRequest request, HashMap values, String column) {
		Criteria crit_end_time = new Criteria(Column.getColumn("wo", column), values.get("ENDTIME"), QueryConstants.LESS_EQUAL);
		Criteria crit_curr_time = new Criteria(Column.getColumn("wo", column), values.get("CURRENTTIME"), QueryConstants.GREATER_EQUAL);
		Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
		/*
		 * If we have raised a criteria for isoverdue in the dashboard, we also have to add 
		 * a criteria to consider the value of isOverDue
		 */
		String isOD = (String) request.getAttribute("isOD");
		// Only the exact strings "true" and "false" add a condition; autoboxing turns the literal
		// into a Boolean value.
		if(isOD != null && "true".equals(isOD)){
			crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), true, QueryConstants.EQUAL));
		}else if(isOD != null && "false".equals(isOD)){
			crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), false, QueryConstants.EQUAL));
		}
		return crr_timefactor;
	}
	
	/**
	 * Same as the five-argument form with shouldApplyOpenCriteria false, so the fallback status is
	 * the pending set, never just Open.
	 */
	private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria) throws Exception
	{
		return addFilterCriteriaBasedOnRequest(request, theCrit, isAllRequests, shouldAddStatusCriteria, false);
	}
	
	/**
	 * Adds one dashboard filter, checked in this order: a column/table pair from request
	 * attributes; otherwise the Open status when shouldApplyOpenCriteria; otherwise the pending
	 * statuses when shouldAddStatusCriteria. Example: column=PRIORITYID, table=wos, value=7 gives
	 * theCrit AND wos.PRIORITYID = 7. A column without a table adds nothing and also skips the
	 * status fallbacks.
	 */
	private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria, boolean shouldApplyOpenCriteria) throws Exception
	{
		String crit_col = (String) request.getAttribute("column");
		if(crit_col != null)
		{
			String crit_val = (String) request.getAttribute("value");
			String crit_table = (String) request.getAttribute("table");
			if(crit_table != null)
			{
				Long  accountID= HdServiceDeskUtil.getInstance().getAccountId();
				String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID, "DASHBOARD-SITE");
				// Queue widening by name happens only for all-request views, a QUEUEID filter on
				// wo_queue with a value, and no dashboard site chosen (preference absent or "0").
				if(isAllRequests && crit_table.equals("wo_queue") && crit_val != null && (dashBoardSite == null ||dashBoardSite.equals("0")) && crit_col.equals("QUEUEID")){
				  Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
				  String queueName = (String) allQueuestable.get(Long.parseLong(crit_val));
				  ArrayList queueIds = QueueUtil.getInstance().getQueuesOfName(queueName);
				  if(queueIds.size()>0){
					  theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table, crit_col), queueIds.toArray(), QueryConstants.IN));
				  }
				}else{
					Criteria colCri = null;
					if(crit_val != null){
						// new Long throws NumberFormatException on a non-numeric value; a missing
						// value matches rows where the column is null.
						colCri = new Criteria(Column.getColumn(crit_table, crit_col), new Long(crit_val), QueryConstants.EQUAL);
					}
					else{
						colCri =new Criteria(Column.getColumn(crit_table, crit_col), null, QueryConstants.EQUAL);
					}
					theCrit = theCrit.and(colCri);
				}
			}
		}
		else if(shouldApplyOpenCriteria)
		{
			Long opid = getStatusID("Open");
			Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
			if(open_c != null)
			{
				// theCrit may arrive null here, so the status criteria then becomes the whole
				// result.
				if(theCrit == null)
					theCrit = open_c;
				else
					theCrit = theCrit.and(open_c);
			}
		}
		else if(shouldAddStatusCriteria)
		{
			Criteria open_c = getStatusCriteria("pending");
			if(open_c != null)
			{
				if(theCrit == null)
					theCrit = open_c;
				else
					theCrit = theCrit.and(open_c);
			}
		}
		return theCrit;
	}
	
	
	/**
	 * For a technician, returns origCrit ANDed with the dashboard site criteria, or origCrit alone
	 * when there is none. For any other user, returns finalCrit unchanged and origCrit is not
	 * used; callers pass their current theCrit as finalCrit.
	 */
	private Criteria getSiteDashBoradSC(HttpServletRequest request, Criteria origCrit, Criteria finalCrit) throws Exception
	{
		if(UserAdminUtil.getInstance().isTechnician(ServiceDeskUtil.getInstance().getUserId()))
		{
			Criteria siteCr = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo", "SITEID", request);
			if(siteCr != null)
			{
				finalCrit = origCrit.and(siteCr);
			}
			else
			{
				finalCrit = origCrit;
			}
		}
		return finalCrit;
	}
	
	/**
	 * Sub-search on the query itself. "Resolution" selects all resolution columns, left-joins
	 * RequestResolution (REQUESTID = WORKORDERID) and sets ISPARENT AND resolution LIKE "*text*",
	 * replacing the view criteria. "RequestId" sets ISPARENT AND WORKORDERID equal to the parsed
	 * number, or keeps theCrit when the text is not numeric. Other names leave the query
	 * untouched.
	 */
	private SelectQuery doAppropriateAdditionsToSQuery(SelectQuery woSqImp,String subSearchStr,Criteria theCrit,String searchStr)throws Exception{
			
		Criteria crit= new Criteria(Column.getColumn("wo","ISPARENT"),Boolean.TRUE,QueryConstants.EQUAL);
				
		if(subSearchStr.equals("Resolution")){
			searchStr = "*" + searchStr + "*";
			woSqImp.addSelectColumn(Column.getColumn("resoln", "*"));
			String[] baseColWO={"WORKORDERID"};
			String[] derivedResolution={"REQUESTID"};
			Join joResolution= new Join("WorkOrder","RequestResolution",baseColWO,derivedResolution,"wo","resoln",Join.LEFT_JOIN);
			woSqImp.addJoin(joResolution);
			Criteria critResDesc=new Criteria(Column.getColumn("resoln","RESOLUTION"),searchStr, QueryConstants.LIKE,false);
			theCrit= crit.and(critResDesc);
			woSqImp.setCriteria(theCrit);
		}else if(subSearchStr.equals("RequestId")){
			Criteria cReqId=null;
			try{
				// Any parse failure, for example "12a", is logged and leaves cReqId null, so the
				// passed criteria is set back unchanged.
				Long requestId = new Long(searchStr);
				 cReqId=new Criteria(Column.getColumn("wo","WORKORDERID"),requestId,QueryConstants.EQUAL);
			}catch(Exception nume){
				logger.log(Level.INFO, "Search is not numeric. {0}",searchStr); 
			}
			if(cReqId != null){
				 theCrit= crit.and(cReqId);
			}
			woSqImp.setCriteria(theCrit);
		}
		return woSqImp;
	}
	
	
	/**
	 * Runs the Notes or WorkLog search at once and returns matching work order ids. Notes matches
	 * the note text or its author's first name; WorkLog matches the charge description or the
	 * technician's first name, both as LIKE "*text*". The DataSet and connection are closed in
	 * finally, even on failure, and exceptions reach the caller. Any other name returns an empty
	 * list.
	 */
	private ArrayList doAppropriateAdditionsToSQuery(String subSearchStr,String searchStr)throws Exception{
			
		ArrayList retArrList =new ArrayList();
		if(subSearchStr.equals("Notes")){
			ArrayList notesList =new ArrayList();
			searchStr = "*" + searchStr + "*";
			
			String tableNameNotes = "Notes";
			Table tbNotes=Table.getTable(tableNameNotes, "notes");
			SelectQuery woSqImpNo= new SelectQueryImpl(tbNotes);
			Column woNotesCol=Column.getColumn("notes","WORKORDERID");
			// distinct() keeps each work order once even when several notes match.
			woNotesCol=woNotesCol.distinct();
			woNotesCol.setColumnAlias("Notes_WOID");
			woSqImpNo.addSelectColumn(woNotesCol);
			
			String[] baseColNTech={"USERID"};
			String[] derivedColTNotes={"USER_ID"};
			Join joNotesOwner= new Join("Notes","AaaUser",baseColNTech,derivedColTNotes,"notes","aun",Join.LEFT_JOIN);
			
			Criteria critNOName=new Criteria(Column.getColumn("aun","FIRST_NAME"),searchStr, QueryConstants.LIKE,false);
			Criteria critNOText=new Criteria(Column.getColumn("notes","NOTESTEXT"),searchStr, QueryConstants.LIKE,false);
			Criteria theCritNotes=critNOName.or(critNOText);
			woSqImpNo.setCriteria(theCritNotes);
			woSqImpNo.addJoin(joNotesOwner);
			
			Connection cnNotes=null;
			DataSet dsNotes=null;
			try{
				cnNotes = DBUtilities.getInstance().getConnection("Notes Search Operation");
				dsNotes = RelationalAPI.getInstance().executeQuery(woSqImpNo,cnNotes);  
				while(dsNotes.next()){
					// Index 1 is read for the single select column, the distinct id.
					notesList.add(dsNotes.getValue(1));
				}
				retArrList = notesList;
			}
			finally
			{
				if (dsNotes!=null) dsNotes.close();
				if (cnNotes!=null) DBUtilities.getInstance().closeConnection(cnNotes);
			}
		}else if(subSearchStr.equals("WorkLog")){
			ArrayList woLogList =new ArrayList();
			searchStr = "*" + searchStr + "*";
			
			Table tbRChrg=Table.getTable("ChargesTable");
			
			SelectQuery woSqImpwoLog= new SelectQueryImpl(tbRChrg);

			String[] baseRCID={"CHARGEID"};
			String[] derivedRCID={"CHARGEID"};
			// The WorkOrderToCharge link is a left join, so charges without a work order are read
			// as well; they yield a null id.
			Join joRCID= new Join("ChargesTable","WorkOrderToCharge",baseRCID,derivedRCID,Join.LEFT_JOIN);
			woSqImpwoLog.addJoin(joRCID);
			
			Column woLogCol=Column.getColumn("WorkOrderToCharge","WORKORDERID");
			woLogCol=woLogCol.distinct();
			woLogCol.setColumnAlias("RCHRG_WOID");
			woSqImpwoLog.addSelectColumn(woLogCol);
			
			String[] baseColRCTech={"TECHNICIANID"};
			String[] derivedColRCTech={"USER_ID"};
			Join joRCTech= new Join("ChargesTable","AaaUser",baseColRCTech,derivedColRCTech,Join.LEFT_JOIN);
			woSqImpwoLog.addJoin(joRCTech);
			
			Criteria critRCTechName=new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchStr, QueryConstants.LIKE,false);
			Criteria critRCDesc=new Criteria(Column.getColumn("ChargesTable","DESCRIPTION"),searchStr, QueryConstants.LIKE,false);
			Criteria theCritWoLog=critRCTechName.or(critRCDesc);
			woSqImpwoLog.setCriteria(theCritWoLog);
			
			Connection cnWoLog=null;
			DataSet dsWoLog=null;
			try{
				cnWoLog = DBUtilities.getInstance().getConnection("Worklog search operation");
				dsWoLog = RelationalAPI.getInstance().executeQuery(woSqImpwoLog,cnWoLog);  
				while(dsWoLog.next()){
					woLogList.add(dsWoLog.getValue(1));
				}
				retArrList = woLogList;
			}
			finally{
				if (dsWoLog!=null) dsWoLog.close();
				if (cnWoLog!=null) DBUtilities.getInstance().closeConnection(cnWoLog);
			}
		}
		return retArrList;
	}
	
	/**
	 * Builds the LIKE-based request search: an OR over status, title, optional description,
	 * category, owner, requester, level, priority, queue, service, department and requester email,
	 * plus an exact id match and matches on custom fields. The aliases (std, ti, aau, ACI1, wof,
	 * scf and others) must be joined by the caller, which getSelectQuery does for
	 * SearchNWorkOrder.
	 */
	private Criteria getSearchCriteria(String searchStr) throws Exception { 
		Long numericVal = null;
		Double decimalVal = null;
		String actSearchStr = searchStr;
		try{
			// Classifies the input: "12" gives numericVal 12 and decimalVal 12.0; "2.5" gives only
			// decimalVal; "abc" or null gives neither, since every exception is caught.
			numericVal = new Long(searchStr);
		}
		catch(Exception ex){
			numericVal = null;
		}
		try{
			decimalVal = new Double(searchStr);
		}
		catch(Exception exx){
			decimalVal = null;
		}
		// From here searchStr carries the asterisks; actSearchStr keeps the raw text for decimal
		// field matches.
		searchStr = "*" + searchStr + "*";
		Boolean searchShortDescription = true;
		DataObject daob=HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crt1 =new Criteria(new Column("GlobalConfig","CATEGORY"), "SearchShortDescription", QueryConstants.EQUAL, false);
		Criteria crt2 =new Criteria(new Column("GlobalConfig","PARAMETER"), "Status", QueryConstants.EQUAL, false);
		crt1=crt1.and(crt2);
		Row r1=daob.getRow("GlobalConfig",crt1);
		// Only a GlobalConfig value of "false" for SearchShortDescription/Status removes the
		// description match; a missing row keeps it.
		if(r1!=null){
			String value = (String)r1.get("PARAMVALUE");
			if("false".equalsIgnoreCase(value)){
				searchShortDescription = false;
			}
		}
		Criteria c1 = new Criteria(Column.getColumn("std", "STATUSNAME"), searchStr, QueryConstants.LIKE, false);
		Criteria c2 = new Criteria(Column.getColumn("wo", "TITLE"), searchStr, QueryConstants.LIKE, false);
		Criteria c3 = null;
		if(searchShortDescription){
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
		Criteria c23 = new Criteria(Column.getColumn("ACI1", "EMAILID"), searchStr, QueryConstants.LIKE, false);
		// For non-numeric input numericVal is null, so this compares WORKORDERID with null.
		Criteria c24 = new Criteria(Column.getColumn("wo", "WORKORDERID"), numericVal, QueryConstants.EQUAL, false);

		
		Criteria theCrit = c1;
		theCrit = theCrit.or(c2);
		if(searchShortDescription){
			theCrit = theCrit.or(c3);
		}
		theCrit = theCrit.or(c4);
		theCrit = theCrit.or(c5);
		theCrit = theCrit.or(c6);
		theCrit = theCrit.or(c7);
		theCrit = theCrit.or(c8);
		theCrit = theCrit.or(c9);
		theCrit = theCrit.or(c10);
		theCrit = theCrit.or(c22);
		theCrit = theCrit.or(c23);
		theCrit = theCrit.or(c24);
		
		// The list names ColumnAliases and is passed with each cache read and write below.
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("ColumnAliases");
		
		// UDF criteria
		DataObject udfDO = (DataObject)CacheUtil.getFromCache("UDF","WorkOrder_Fields",tableNames,false);
		if(udfDO == null){
			udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL));
			CacheUtil.addToCache("UDF","WorkOrder_Fields",udfDO,tableNames);
		}
		if(udfDO.containsTable("ColumnAliases"))
		{
			Iterator iter = udfDO.getRows("ColumnAliases");
			while(iter.hasNext())
			{
				Criteria cDynUDF = null;
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				// Numeric fields are searched only with numeric input. Example: "7" adds UDF_LONG
				// and UDF_DOUBLE matches with 7; "2.5" adds UDF_DOUBLE matches with "2.5" only;
				// "abc" matches UDF_CHAR fields only.
				if(colName.indexOf("UDF_LONG") >= 0){
					if(numericVal != null){
						cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal, QueryConstants.LIKE);
					}
				}
				else if(colName.indexOf("UDF_DOUBLE") >= 0){
					// The dot test runs on the starred string, which contains a dot exactly when
					// the raw text does.
					if( searchStr.indexOf(".") >= 0 ){
						if(decimalVal != null)
							cDynUDF = new Criteria(Column.getColumn("wof", colName), actSearchStr, QueryConstants.LIKE);
					}	
					else if(numericVal != null){
						cDynUDF = new Criteria(Column.getColumn("wof", colName), numericVal, QueryConstants.LIKE);
					}			
				}
				else if(colName.indexOf("UDF_CHAR") >= 0){
					cDynUDF = new Criteria(Column.getColumn("wof", colName), searchStr, QueryConstants.LIKE);
				}
				if(cDynUDF != null)
				{
					theCrit = theCrit.or(cDynUDF);
				}
			}
		}
		
		/**
		 * Adding Multiselect UDF criteria where search by string only.
		 */
		DataObject multiUDFDO = (DataObject)CacheUtil.getFromCache("UDF","WorkOrder_Multi_Fields",tableNames,false);
		if(multiUDFDO == null){
		multiUDFDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields", QueryConstants.EQUAL));
		CacheUtil.addToCache("UDF","WorkOrder_Multi_Fields",multiUDFDO,tableNames);
		}
		if(multiUDFDO.containsTable("ColumnAliases"))
		{
			Iterator iter = multiUDFDO.getRows("ColumnAliases");
			while(iter.hasNext())
			{
				Criteria cDynUDF = null;
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				// Every multi-select field is searched as text, addressed by the table name
				// WorkOrder_Multi_Fields instead of an alias.
				cDynUDF = new Criteria(Column.getColumn("WorkOrder_Multi_Fields", colName), searchStr,QueryConstants.LIKE);
				if(cDynUDF != null)
				{
					theCrit = theCrit.or(cDynUDF);
				}
			}
		}
		

		// Service catalog UDF criteria
		DataObject serviceCatalogUDFDO = (DataObject)CacheUtil.getFromCache("UDF","ServiceCatalog_Fields",tableNames,false);
		if(serviceCatalogUDFDO == null){
			serviceCatalogUDFDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", QueryConstants.EQUAL));
			CacheUtil.addToCache("UDF","ServiceCatalog_Fields",serviceCatalogUDFDO,tableNames);
		}
		if(serviceCatalogUDFDO.containsTable("ColumnAliases"))
		{
			Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
			while(iter.hasNext())
			{
				Criteria cDynGUDF = null;
				Row caRow = (Row)iter.next();
				String colName = (String)caRow.get("COLUMNNAME");
				// Service catalog fields follow the same numeric rules through alias "scf"; their
				// text match passes the extra false argument like the fixed columns, unlike the
				// WorkOrder_Fields text match.
				if(colName.indexOf("GUDF_LONG") >= 0){
					if(numericVal != null){
						cDynGUDF = new Criteria(Column.getColumn("scf", colName),numericVal,QueryConstants.LIKE);
					}
				}else if(colName.indexOf("GUDF_DOUBLE") >= 0){
					if( searchStr.indexOf(".") >= 0 ){
						if(decimalVal != null)
							cDynGUDF = new Criteria(Column.getColumn("scf", colName), actSearchStr, QueryConstants.LIKE);
					}	
					else if(numericVal != null){
						cDynGUDF = new Criteria(Column.getColumn("scf", colName), numericVal, QueryConstants.LIKE);
					}			
				}else if(colName.indexOf("GUDF_CHAR") >= 0){
					cDynGUDF = new Criteria(Column.getColumn("scf", colName), searchStr, QueryConstants.LIKE,false);
				}
				if(cDynGUDF != null)
				{
					theCrit = theCrit.or(cDynGUDF);
				}
			}
		}
		return theCrit;
		
	}
	
	/**
	 * Reads every status with ISPENDING true straight from the database, without the status cache,
	 * and ORs one equality per id on the given table and column. Example: statuses 4 and 9 give
	 * col = 4 OR col = 9. No pending status returns null.
	 */
	public Criteria getOpenRequestCriteria(String tableName,String colName) throws Exception {
		
		Criteria c = new Criteria (Column.getColumn("StatusDefinition","ISPENDING"),true,QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition", c);
		if(dObject.isEmpty()){
			return null;
		}
		
		Iterator sdRows = dObject.getRows("StatusDefinition");
	    Criteria openCriteria = null;
		while(sdRows.hasNext())
		{
			Row row = (Row)sdRows.next();
			Long statusId = (Long)row.get("STATUSID");
			Criteria c1 = new Criteria(Column.getColumn(tableName, colName), statusId, QueryConstants.EQUAL);
			if(openCriteria==null){
				openCriteria = c1;
			}
			else{
				openCriteria = openCriteria.or(c1);
			}
		}
		return openCriteria; 
	}
    
    /**
     * Same construction as getOpenRequestCriteria for statuses with ISPENDING false.
     */
    public Criteria getClosedRequestCriteria(String tableName,String colName) throws Exception {
		
		Criteria c = new Criteria (Column.getColumn("StatusDefinition","ISPENDING"),false,QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition", c);
		if(dObject.isEmpty()){
			return null;
		}
		
		Iterator sdRows = dObject.getRows("StatusDefinition");
	    Criteria openCriteria = null;
		while(sdRows.hasNext())
		{
			Row row = (Row)sdRows.next();
			Long statusId = (Long)row.get("STATUSID");
			Criteria c1 = new Criteria(Column.getColumn(tableName, colName), statusId, QueryConstants.EQUAL);
			if(openCriteria==null){
				openCriteria = c1;
			}
			else{
				openCriteria = openCriteria.or(c1);
			}
		}
		return openCriteria; 
	}

    /**
     * Lists report schedules of one owner, sorted on TASKID with the ascending flag true and range
     * (1, 0). Report details and the owner's name come through left joins ReportScheduleTask to
     * CustomReport_Details and SDUser to AaaUser. owner_id is compared as the given string. Errors
     * are printed and rethrown.
     */
    public CVTableModel getScheduleCVModel(String owner_id) throws Exception {
        CVTableModel model = null;

        try {
            Table tbl = Table.getTable("ReportScheduleTask");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);

            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), owner_id, QueryConstants.EQUAL);
            sqi.setCriteria(cri);

            Column col = Column.getColumn("ReportScheduleTask", "TASKID");
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);

            Range range = new Range(1, 0);
            sqi.setRange(range);

            String[] baseTblCol1 = {"REPORTID"};
            String[] refTblCol1 = {"REPORTID"};
            Join join1 = new Join("ReportScheduleTask", "CustomReport_Details", baseTblCol1, refTblCol1, Join.LEFT_JOIN);

            String[] baseTblCol2 = {"OWNERID"};
            String[] refTblCol2 = {"USERID"};
            Join join2 = new Join("ReportScheduleTask", "SDUser", baseTblCol2, refTblCol2, Join.LEFT_JOIN);

            String[] baseTblCol3 = {"USERID"};
            String[] refTblCol3 = {"USER_ID"};
            Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, Join.LEFT_JOIN);

            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);

            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID", "Task ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "INSTANCE_ID", "Instance ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "SCHEDULENAME", "Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Report Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "MAILID", "Send To"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORTID"));
            model = getTableModel(sqi);
            return model;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * One row per folder name: MAX of the owner's first name, COUNT of report ids and MAX of the
     * folder id, with left joins so folders without reports or owners still appear.
     */
    public CVTableModel getFolderCVDetails(String userId) throws Exception {
        CVTableModel model = null;
        try {
            Table tbl = Table.getTable("CustomReport_Folder");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Range range = new Range(1, 0);
            sqi.setRange(range);

            //Grouping By FOLDER_NAME
            List list = new ArrayList(1);
            list.add(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
            GroupByClause gbc = new GroupByClause(list);
            sqi.setGroupByClause(gbc);

            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Name"));

            // maximum() wraps the column in an aggregate; setting the name back to FIRST_NAME and
            // the alias to Owner is what lets the model expose it under those names.
            Column cc = Column.getColumn("AaaUser", "FIRST_NAME").maximum();
            cc.setColumnName("FIRST_NAME");
            cc.setColumnAlias("Owner");
            sqi.addSelectColumn(cc);

            // SQL COUNT on a column skips nulls, so a folder with no reports, which the left join
            // gives one null REPORTID, counts 0.
            Column cnt = Column.getColumn("CustomReport_Details", "REPORTID").count();
            cnt.setColumnAlias("Report Count");
            sqi.addSelectColumn(cnt);

            cc = Column.getColumn("CustomReport_Folder", "FOLDER_ID").maximum();
            cc.setColumnName("FOLDER_ID");
            cc.setColumnAlias("Folder ID");
            sqi.addSelectColumn(cc);

            String[] baseTblCol1 = {"FOLDER_ID"};
            String[] refTblCol1 = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Folder", "CustomReport_Details", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);

            String[] baseTblCol2 = {"OWNERID"};
            String[] refTblCol2 = {"USERID"};
            Join join2 = new Join("CustomReport_Folder", "SDUser", baseTblCol2, refTblCol2, Join.LEFT_JOIN);
            sqi.addJoin(join2);

            String[] baseTblCol3 = {"USERID"};
            String[] refTblCol3 = {"USER_ID"};
            Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, Join.LEFT_JOIN);
            sqi.addJoin(join3);

            // The SQL string is built for the log call whether or not FINE logging is enabled.
            logger.log(Level.FINE, "FOLDER QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
            model = getTableModel(sqi);
            return model;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Lists reports with folder, schedule instance and owner columns, sorted by folder name with
     * the ascending flag true. With folder "5" and user "7" the criteria is FOLDER_ID = 5 AND
     * (OWNERID = 7 OR IS_PUBLIC OR OWNERID = -1); without a folder it is (OWNERID = 7 OR OWNERID =
     * -1) OR IS_PUBLIC. reportType is ANDed last; all arguments null leave the criteria null.
     * Errors are printed and rethrown.
     */
    public SelectQueryImpl getReportItemsQuery(String reportType, String folderID, String user_id) throws Exception {
        SelectQueryImpl sqi = null;
        try {
            logger.log(Level.INFO, "CREATING TABLE INSTANCE :{0}", folderID);
            Table tbl = Table.getTable("CustomReport_Details");
            sqi = new SelectQueryImpl(tbl);

            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID", "Report ID"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_DESC", "Description"));

            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Folder"));

            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "IS_PUBLIC", "Public report"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "INSTANCE_ID", "ScheduleIns ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
            SortColumn sc = new SortColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Folder"), true);
            sqi.addSortColumn(sc);

            String[] baseTblCol1 = {"FOLDER_ID"};
            String[] refTblCol1 = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);

            String[] baseTblCol3 = {"REPORTID"};
            String[] refTblCol3 = {"REPORTID"};
            Join join3 = new Join("CustomReport_Details", "ReportScheduleTask", baseTblCol3, refTblCol3, Join.LEFT_JOIN);
            sqi.addJoin(join3);

            String[] baseTblCol4 = {"OWNERID"};
            String[] refTblCol4 = {"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, Join.LEFT_JOIN);
            sqi.addJoin(join4);

            String[] baseTblCol5 = {"USERID"};
            String[] refTblCol5 = {"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, Join.LEFT_JOIN);
            sqi.addJoin(join5);

            Criteria criteria1 = null;

            // Blank and "-1" folder ids mean "all folders", so no folder condition is added.
            if ((folderID != null) && !("".equals(folderID.trim())) && !("-1".equals(folderID.trim()))) {
                Column col2 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria1 = new Criteria(col2, folderID, QueryConstants.EQUAL);
            }
            if (user_id != null) {
                Column col3 = Column.getColumn("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3, user_id, QueryConstants.EQUAL);
                Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col4, Boolean.TRUE, QueryConstants.EQUAL);

                Column col5 = Column.getColumn("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col5, "-1", QueryConstants.EQUAL);

                if (criteria1 != null) {
                    criteria3 = criteria3.or(criteria4);
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                } else {
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria3.or(criteria4);
                }
            }

            if (reportType != null) {
                Column col6 = Column.getColumn("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6, reportType, QueryConstants.EQUAL);
                if (criteria1 == null) {
                    criteria1 = criteria6;
                } else {
                    criteria1 = criteria1.and(criteria6);
                }
            }
            sqi.setCriteria(criteria1);
            return sqi;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Counts a user's requests as pending ("OPEN_REQUEST") or not pending ("CLOSED_REQUEST"); any
     * other type logs and returns null. loginName goes straight into a LIKE, so the caller
     * supplies any wildcard. The count is read from the first model row by iterating the row map's
     * values and keeping the last one visited.
     */
    public Object getRequestCount(String type, String loginName) throws Exception {
        Object returnValue = null;
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.LIKE);
        if ("OPEN_REQUEST".equals(type)) {
            Criteria c1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
            c = c.and(c1);
        } else if ("CLOSED_REQUEST".equals(type)) {
            Criteria c1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);
            c = c.and(c1);
        } else {
            logger.log(Level.SEVERE, "WARNING : Trying to get count of unknown type of requests. Hence returning null.");
            return returnValue;
        }
        SelectQuery sq = getRequestCountSelectQuery();
        // The base query already carries a threaded-view criteria, so the login and status filter
        // is ANDed onto it instead of replacing it.
        Criteria prevC = sq.getCriteria();
        if (prevC == null) {
            prevC = c;
        } else {
            prevC = prevC.and(c);
        }
        sq.setCriteria(prevC);
        CVTableModel model = getTableModel(sq);
        if (model != null) {
            Object object = model.getRow(0L);
            if (object instanceof HashMap) {
                HashMap hashmap = (HashMap) object;
                if (hashmap != null) {
                    Collection collection = hashmap.values();
                    Iterator iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        returnValue = iterator.next();
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Counts WorkOrder ids (renamed WORKORDERID) over states, category, requester, login, status
     * and threaded joins. The inner joins to AaaLogin and WorkOrder_Threaded drop requests whose
     * requester has no login or that have no threaded row. The criteria compares two columns of
     * WorkOrder_Threaded rather than a column with a value.
     */
    private SelectQuery getRequestCountSelectQuery() throws Exception {
        Table tb = Table.getTable("WorkOrder");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = new String[1];
        baseTableColumns1[0] = "WORKORDERID";
        String[] referencedTableColumns1 = new String[1];
        referencedTableColumns1[0] = "WORKORDERID";
        Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
        woSqImpl.addJoin(join_wo1_wos1);
        String[] baseTableColumns2 = new String[1];
        baseTableColumns2[0] = "CATEGORYID";
        String[] referencedTableColumns2 = new String[1];
        referencedTableColumns2[0] = "CATEGORYID";
        Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
        woSqImpl.addJoin(join_wos2_cat2);

        String[] baseTableColumns3 = new String[1];
        baseTableColumns3[0] = "REQUESTERID";
        String[] referencedTableColumns3 = new String[1];
        referencedTableColumns3[0] = "USER_ID";
        Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, Join.LEFT_JOIN);
        woSqImpl.addJoin(join_wo3_aaauser3);

        String[] base4 = {"USER_ID"};
        String[] derived4 = {"USER_ID"};
        Join join_user_login4 = new Join("AaaUser", "AaaLogin", base4, derived4, Join.INNER_JOIN);
        woSqImpl.addJoin(join_user_login4);
        String[] baseTableColumns5 = new String[1];
        baseTableColumns5[0] = "STATUSID";
        String[] referencedTableColumns5 = new String[1];
        referencedTableColumns5[0] = "STATUSID";
        Join join_wos5_cat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5, referencedTableColumns5, Join.LEFT_JOIN);
        woSqImpl.addJoin(join_wos5_cat5);
        //JOIN CONDITION FOR THREADED VIEW
        String[] baseTableColumns10 = new String[1];
        baseTableColumns10[0] = "WORKORDERID";
        String[] referencedTableColumns10 = new String[1];
        referencedTableColumns10[0] = "WORKORDERID";
        Join join10 = new Join("WorkOrder", "WorkOrder_Threaded", baseTableColumns10, referencedTableColumns10, Join.INNER_JOIN);
        woSqImpl.addJoin(join10);

        Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), QueryConstants.EQUAL);
        woSqImpl.setCriteria(crit);

        Column cc1 = Column.getColumn("WorkOrder", "WORKORDERID");
        cc1 = cc1.count();
        cc1.setColumnName("WORKORDERID");
        woSqImpl.addSelectColumn(cc1);

        return woSqImpl;
    }

    /**
     * Protected hook returning the current user's site map; getSiteCriteriaForReport calls it for
     * the "-2" case, and a subclass may override it.
     */
    protected Map getUserSites() throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Returns a SQL text fragment, not a Criteria. siteId "-1" gives "WorkOrder.SITEID is NULL";
     * "-2" gives an IN over the user's sites, or the null-site test for users holding
     * ViewRequestsNotInAnySite; "0" gives ""; any other value is parsed as a Long (non-numeric
     * throws). Null or "null" is treated as "0" for admins and all-access technicians and as "-2"
     * otherwise.
     */
    protected String getSiteCriteriaForReport(String siteId, boolean isAdmin) throws Exception {
        String siteCriteria = "";
        String siteIds = "";
        if (siteId != null && (!(siteId == null || siteId.equals("null")))) {       //SCHEDULE HAS SITEID VALUE
            if (siteId != null && siteId.equals("-1")) {                    //NO SITE
                siteCriteria = "WorkOrder.SITEID is NULL";
            } else if (siteId != null && siteId.equals("-2")) {         //ALL SITES
                Map sites = getUserSites();
                if (sites != null && !sites.isEmpty()) {
                    Iterator sitesIter = sites.keySet().iterator();
                    while (sitesIter.hasNext()) {
                        // Each key is prefixed with a comma and the leading one is cut off: sites
                        // 3 and 8 give ",3,8", then "3,8", so the result is "WorkOrder.SITEID IN
                        // (3,8)". Order follows the map's key iteration.
                        siteIds = siteIds + "," + sitesIter.next();
                    }
                    siteIds = siteIds.substring(1);
                    siteCriteria = "WorkOrder.SITEID IN (" + siteIds + ")";
                    // With the role, requests without a site are added and the whole test is
                    // parenthesised so a caller's " AND " prefix binds to both alternatives.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        siteCriteria = "( " + siteCriteria + " OR WorkOrder.SITEID is NULL )";
                    }
                } else {                    //NO SITES CONFIGURED
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        siteCriteria = "( WorkOrder.SITEID is NULL )";
                    }
                }
            } else if (siteId != null && siteId.equals("0")) {              //ALL SITES WITHOUT RESTRICTION
                siteCriteria = "";
            } else {                                        // A SPECIFIC SITE
                siteCriteria = "WorkOrder.SITEID = " + Long.parseLong(siteId.trim());
            }
        } else {                                //SITEID NOT SET FOR SCHEDULE
            // In this branch only siteId changes; siteCriteria stays "", so admins and all-access
            // technicians get no site restriction.
            if (isAdmin || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                siteId = "0";
            } else {
                siteId = "-2";
                // The role restriction is applied once, below, so it is skipped in this call.
                siteCriteria = getSiteCriteriaForReport(siteId, true);
            }
        }
        siteCriteria = siteCriteria.trim();
        // Non-admin users with ViewScopedReq or ViewQueueReq get the role restriction woven into
        // the fragment by HdDashBoardQueryUtil.
        if (!isAdmin && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", ServiceDeskUtil.getInstance().getUserId()) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", ServiceDeskUtil.getInstance().getUserId()))) {
            siteCriteria = HdDashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(siteCriteria, false);
        }
        return siteCriteria;
    }

    /**
     * Builds a raw SQL summary grouped by owner, category, level, priority or mode, depending on
     * type; any other type returns "". Each row counts requests under three CASE conditions and is
     * ordered by the second column descending. Fragments are appended right after the WHERE
     * clause, so each must start with its own connector, as the " AND " prefix on siteCriteria
     * does.
     */
    public String getSQLStringForReportType(String type,Long accountID,String siteId, boolean isAdmin) throws Exception {

        String query = "";
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
        String siteCriteria = "";
        // Technicians and admins get the report site fragment; requesters get the requester-scoped
        // fragment, or "" when there is none.
        if(!isRequester) {//isAdmin, isTechncian
            siteCriteria = getSiteCriteriaForReport(siteId, isAdmin);
            if(siteCriteria!=null && !siteCriteria.equals("")) {
                siteCriteria = " AND "+siteCriteria;
            }
        } else {
            siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            if(siteCriteria == null) {
                siteCriteria = "";
            }
        }
        String dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        String requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
        // When a requester-scoped fragment exists it is appended to the support-group fragment and
        // the site fragment is cleared, so the scoped condition is not added twice for requesters.
        if(requesterScopedCrit != null) {
            dashboardQueueCrit = dashboardQueueCrit + requesterScopedCrit;
            siteCriteria = "";
        }
        if("AaaUser".equals(type)) {
            // count(CASE ... THEN 1 ELSE NULL END) counts only rows meeting the condition, because
            // COUNT ignores nulls; a single scan of the joined rows yields all three figures.
            query = "Select AaaUser.FIRST_NAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrderStates.OWNERID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN AaaUser on WorkOrderStates.OWNERID = AaaUser.USER_ID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by AaaUser.FIRST_NAME,WorkOrderStates.OWNERID order by 2 DESC";
        } else if("CategoryDefinition".equals(type)) {
            query = "Select CategoryDefinition.CATEGORYNAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrderStates.CATEGORYID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN CategoryDefinition on WorkOrderStates.CATEGORYID = CategoryDefinition.CATEGORYID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by CategoryDefinition.CATEGORYNAME,WorkOrderStates.CATEGORYID order by 2 DESC";
        } else if("LevelDefinition".equals(type)) {
            query = "Select LevelDefinition.LEVELNAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE,WorkOrderStates.LEVELID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN LevelDefinition on WorkOrderStates.LEVELID = LevelDefinition.LEVELID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by LevelDefinition.LEVELNAME,WorkOrderStates.LEVELID order by 2 DESC";
        } else if("PriorityDefinition".equals(type)) {
            query= "Select PriorityDefinition.PRIORITYNAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrderStates.PRIORITYID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN PriorityDefinition on WorkOrderStates.PRIORITYID = PriorityDefinition.PRIORITYID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by PriorityDefinition.PRIORITYNAME,WorkOrderStates.PRIORITYID order by 2 DESC";
        } else if("ModeDefinition".equals(type)) {
            query = "select ModeDefinition.MODENAME, count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrder.MODEID from WorkOrderStates INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN WorkOrder on WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN ModeDefinition on ModeDefinition.MODEID = WorkOrder.MODEID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by ModeDefinition.MODENAME,WorkOrder.MODEID order by 2 DESC";
        }
        return query;
    }

    /**
     * Returns a STATUSID-to-INTERNALNAME map for a status type, cached in the CacheManager
     * repository under a per-type key with StatusDefinition listed alongside it. Types are trimmed
     * and compared ignoring case: "pending" (ISPENDING), "closed" (not ISPENDING), "onhold"
     * (STATUSSTOPCLOCK), "pending_timer_running" (ISPENDING and clock not stopped), null for every
     * status. An unrecognised type skips the cache lookup, queries all statuses and stores them
     * under ALL_STATUS_NAMES.
     */
    public static HashMap getStatusByType(String statusType) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("StatusDefinition");

        HashMap statusMap = null;

        String status = null;
        if(statusType != null)
        {
            status = statusType.trim();

            if(status != null && status.equalsIgnoreCase("pending"))
            {
            	statusMap = ((HashMap)CacheManager.getCacheRepository().getFromCache("PENDING_STATUS_NAMES", tableNames, true));
            }
            else if(status.equalsIgnoreCase("closed"))
            {
            	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("CLOSED_STATUS_NAMES", tableNames, true);
            }
            else if(status.equalsIgnoreCase("onhold"))
            {
            	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("ONHOLD_STATUS_NAMES", tableNames, true);
            }
            else if(status.equalsIgnoreCase("pending_timer_running"))
            {
            	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("PENDING_TIMER_RUNNING_STATUS_NAMES", tableNames, true);
            }
        }
        else
        {
        	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("ALL_STATUS_NAMES", tableNames, true);
        }

        // Cache miss: load the map from StatusDefinition with the matching filter and store it
        // under the same key used for the lookup above.
        if(statusMap == null) {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
	        Criteria criteria = null;
	        if((status != null )&& (status.equalsIgnoreCase("pending")))
	        {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("pending_timer_running")))
	        {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL);
	            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),Boolean.FALSE,QueryConstants.EQUAL));
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("closed")))
	        {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.FALSE,QueryConstants.EQUAL);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("onhold")))
	        {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),Boolean.TRUE,QueryConstants.EQUAL);
	        }
	        else
	        {
	            criteria = null;
	        }
	        sql.setCriteria(criteria);
	        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
	        Iterator iter =  dataObject.getRows("StatusDefinition");
	        // Keys are the STATUSID objects as read from the rows; getStatusCriteria later unboxes
	        // them as Long.
	        statusMap = new HashMap();
	        while(iter.hasNext()) {
	            Row row= (Row)iter.next();
	            statusMap.put(row.get("STATUSID"), row.get("INTERNALNAME"));
	        }
	        if((status != null )&& (status.equalsIgnoreCase("pending")))
	        {
	            CacheManager.getCacheRepository().addToCache("PENDING_STATUS_NAMES", statusMap, tableNames);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("pending_timer_running")))
	        {
	            CacheManager.getCacheRepository().addToCache("PENDING_TIMER_RUNNING_STATUS_NAMES", statusMap, tableNames);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("closed")))
	        {
	            CacheManager.getCacheRepository().addToCache("CLOSED_STATUS_NAMES", statusMap, tableNames);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("onhold")))
	        {
	            CacheManager.getCacheRepository().addToCache("ONHOLD_STATUS_NAMES", statusMap, tableNames);
	        }
	        else
	        {
	        	CacheManager.getCacheRepository().addToCache("ALL_STATUS_NAMES", statusMap, tableNames);
	        }
        }
        return statusMap;
     }
  

    /**
     * Returns the status ids of a type as a Vector, in the map's key iteration order.
     */
    public Vector getStatusIdVec(String statusType)throws Exception
    {
		Vector statusVec = new Vector();
		HashMap status = getStatusByType(statusType);
		Set statusSet = status.keySet();
		Iterator statusIt = statusSet.iterator();
		while(statusIt.hasNext()){
		    statusVec.add(statusIt.next());
		}
		logger.log(Level.FINE,"getStatusIdVec {0}",statusVec);
		return statusVec;
    }
    
    public Criteria getStatusCriteria( String statusType) throws Exception
    {
    	return getStatusCriteria(statusType,null);
    }
    
    /**
     * Builds the status filter on alias.STATUSID, defaulting to "wos": several ids give an IN over
     * a long array (for example 4 and 9 give IN (4, 9)), a single id gives EQUAL, and no id
     * returns null, which callers check or pass along.
     */
    public Criteria getStatusCriteria( String statusType, String tableAlias) throws Exception {
		Vector statusVec = getStatusIdVec(statusType);
		Criteria criteria = null;
		if(tableAlias == null )
		{
			tableAlias="wos";
		}
		if(statusVec!=null && !statusVec.isEmpty()) {
			if(statusVec.size()>1) {
				long[] statusIDs = new long[statusVec.size()];
				for(int i=0;i<statusVec.size();i++){
					// The cast unboxes each key, so a non-Long key would fail here.
					statusIDs[i] = (Long)statusVec.get(i);
				}
			    criteria = new Criteria(Column.getColumn(tableAlias, "STATUSID"), statusIDs, QueryConstants.IN);
			} else {          
				criteria = new Criteria(Column.getColumn(tableAlias, "STATUSID"), (Long)statusVec.get(0), QueryConstants.EQUAL);
			}
			return criteria;
		}
		return null;
    }

    /**
     * Maps a status name to its STATUSID. The name must first occur exactly in the map, since
     * containsValue is case-sensitive; the loop then matches ignoring case. Example: with "Open"
     * stored, "Open" returns its id, while "open" fails the first check and returns null.
     */
    public Long getStatusID(String statusName)throws Exception
    {
    	HashMap statusMap = getStatusByType(null);
		if(statusMap.containsValue(statusName))
		{
			Vector statusVec = getStatusIdVec(null);
			for(int i=0; i < statusVec.size(); i++)
			{
				String status = (String)statusMap.get(statusVec.get(i));
				if(status.equalsIgnoreCase(statusName))
				{
					return (Long)statusVec.get(i);
				}
			}
		}
		return null;
    }
	
	/**
	 * For the upper-case "_ACCOUNT" view names, replaces theCrit with a status criteria on WOS1
	 * ANDed with org.ORG_ID equal to ACCOUNTID; All_ACCOUNT keeps only the account test. Other
	 * names return theCrit unchanged.
	 */
	private Criteria getCriteria4MSP(Criteria theCrit, HashMap values, String viewName) throws Exception
	{
		Long accID = (Long)values.get("ACCOUNTID");
		Criteria crit_account = new Criteria(Column.getColumn("org", "ORG_ID"),accID,QueryConstants.EQUAL);
		if (viewName.equals("All_ACCOUNT")) {
                    theCrit = crit_account;
                }
		
    	else if (viewName.equals("Open_ACCOUNT")) {
    		Long opid = getStatusID("Open");
    		Criteria open_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),opid,QueryConstants.EQUAL);
    		if (crit_account != null){
    			theCrit = open_c.and(crit_account);    		}
    		else
    			theCrit = open_c;
        }

        else if (viewName.equals("Close_ACCOUNT")) {
        	Long cloid = getStatusID("Closed");
        	Criteria close_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),cloid,QueryConstants.EQUAL);
        	if (crit_account != null){
    			theCrit = close_c.and(crit_account);
    		}
    		else
    			theCrit = close_c;
        }

        else if (viewName.equals("Onhold_ACCOUNT")) {
        	Long onholdid = getStatusID("Onhold");
        	Criteria onhold_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),onholdid,QueryConstants.EQUAL);
        	if (crit_account != null){
    			theCrit = onhold_c.and(crit_account);
    		}
    		else
    			theCrit = onhold_c;
        }

        else if (viewName.equals("Pending_ACCOUNT")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	if (crit_account != null){
    		    theCrit = crit_open.and(crit_account);
    		}
    		else
    			theCrit = crit_open;
        }

        else if (viewName.equals("Completed_ACCOUNT")) {
        	Criteria crit_comp = getStatusCriteria("closed");
        	if (crit_account != null){
        		theCrit = crit_comp.and(crit_account);
        	}
        	else
        		theCrit = crit_comp;
        }

        else if (viewName.equals("Overdue_ACCOUNT")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	Criteria crit_overdue =  new Criteria(Column.getColumn("WOS1", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_OD = crit_open.and(crit_overdue);
        	if (crit_account != null){
    			theCrit = crit_OD.and(crit_account);
    		}	
    		else
    			theCrit = crit_OD;
        }
		return theCrit;
	}
	
	/**
	 * Adds the requester-to-customer join from base alias "WO1" and the organisation join (alias
	 * "org"), plus the Account name and ORG_ID columns that getCriteria4MSP filters on.
	 */
	private SelectQueryImpl getSelectQuery4MSP(SelectQueryImpl	woSqImpl)
	{
		String[] baseTableColumns14 = {"REQUESTERID"};
		String[] referencedTableColumns14 = {"REQUESTER_ID"};
		Join join1 = new Join("WorkOrder", "CUSTOMER_REQUESTER", baseTableColumns14, referencedTableColumns14, "WO1", "custreq", Join.LEFT_JOIN);
		woSqImpl.addJoin(join1);

		String[] baseTableColumns15 = {"CUSTOMER_ID"};
		String[] referencedTableColumns15 = {"ORG_ID"};
		Join join2 = new Join("CUSTOMER_REQUESTER", "AaaOrganization", baseTableColumns15, referencedTableColumns15, "custreq", "org", Join.LEFT_JOIN);
		woSqImpl.addJoin(join2);

		woSqImpl.addSelectColumn(Column.getColumn("org", "NAME", "Account"));
		woSqImpl.addSelectColumn(Column.getColumn("org", "ORG_ID", "ORG_ID"));
		return 	woSqImpl;
	}
	
	/**
	 * For the upper-case "_SITE" view names, replaces theCrit with a status criteria on WOS1 ANDed
	 * with SiteDefinition.SITEID equal to values.get("SITEID"); other names pass theCrit through.
	 */
	private Criteria getCriteriaForSite(Criteria theCrit, HashMap values, String viewName) throws Exception
	{
		Long siteID = (Long)values.get("SITEID");
		Criteria crit_account = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),siteID,QueryConstants.EQUAL);
		if (viewName.equals("Open_SITE")) {
    		Long opid = getStatusID("Open");
    		Criteria open_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),opid,QueryConstants.EQUAL);
    		if (crit_account != null){
    			theCrit = open_c.and(crit_account);
    		}
    		else
    			theCrit = open_c;
        }

        else if (viewName.equals("Close_SITE")) {
        	Long cloid = getStatusID("Closed");
        	Criteria close_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),cloid,QueryConstants.EQUAL);
        	if (crit_account != null){
        		theCrit = close_c.and(crit_account);
        	}
        	else
        		theCrit = close_c;
        }

        else if (viewName.equals("Onhold_SITE")) {
        	Long onholdid = getStatusID("Onhold");
        	Criteria onhold_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),onholdid,QueryConstants.EQUAL);
        	if (crit_account != null){
        		theCrit = onhold_c.and(crit_account);
        	}
        	else
        		theCrit = onhold_c;        		
        }

        else if (viewName.equals("Pending_SITE")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	if (crit_account != null){
        		theCrit = crit_open.and(crit_account);
        	}
        	else
        		theCrit = crit_open;
        }

        else if (viewName.equals("Completed_SITE")) {
        	Criteria crit_comp = getStatusCriteria("closed");
        	if (crit_account != null){
        		theCrit = crit_comp.and(crit_account);
        	}
        	else
        		theCrit = crit_comp;
        }

        else if (viewName.equals("Overdue_SITE")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	Criteria crit_overdue =  new Criteria(Column.getColumn("WOS1", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_OD = crit_open.and(crit_overdue);
        	if (crit_account != null){
        		theCrit = crit_OD.and(crit_account);
        	}	
        	else
        		theCrit = crit_OD;
        }
		return theCrit;
	}
	
	/**
	 * Joins SiteDefinition under its own table name as alias, then SDOrganization on SITEID =
	 * ORG_ID to expose the site name as the Site column.
	 */
	private SelectQueryImpl getSelectQueryForSite(SelectQueryImpl	woSqImpl)
	{
		String[] baseTableColumns15 = {"SITEID"};
		String[] referencedTableColumns15 = {"SITEID"};
		Join j1 = new Join("WorkOrder", "SiteDefinition", baseTableColumns15, referencedTableColumns15, "wo", "SiteDefinition", Join.LEFT_JOIN);
		woSqImpl.addJoin(j1);
        
		String[] baseTableColumns16 = {"SITEID"};
		String[] referencedTableColumns16 = {"ORG_ID"};
		Join j2 = new Join("SiteDefinition", "SDOrganization", baseTableColumns16, referencedTableColumns16, Join.LEFT_JOIN);
		woSqImpl.addJoin(j2);
        
		woSqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		woSqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		
		return woSqImpl;
	}

    /**
     * Role based request restriction criteria
     *
     * @param woAlias
     * @param wosAlias
     * @param queueAlias
     * @return crit
     * @throws Exception
     */
    public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias) throws Exception {
        // Checked in order. A requester gets the project association restriction; a holder of
        // SDAdmin gets null, meaning no restriction. Otherwise ViewScopedReq allows owned or
        // requested requests, ViewQueueReq adds the user's queues, and ViewAssociatedSiteData adds
        // the user's sites; the first matching role wins. A technician with none of these roles
        // also gets null.
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
        String userType = ServiceDeskUtil.getInstance().getUserType();
        if (userType != null && "Requester".equalsIgnoreCase(userType)) {
            return ProjectRequestAssociationUtil.getInstance().getUserRestrictionCriteria(loggedInUserId, woAlias);
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return (Criteria) null;
        } else {
            Criteria ownerCrit = new Criteria(Column.getColumn(wosAlias, "OWNERID"), loggedInUserId, QueryConstants.EQUAL);
            Criteria requesterCrit = new Criteria(Column.getColumn(woAlias, "REQUESTERID"), loggedInUserId,
                    QueryConstants.EQUAL);
            Criteria finalCrit = null;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                finalCrit = ownerCrit.or(requesterCrit);
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                // The queue test is a subquery over Queue_Technician on the given queue alias, so
                // the caller's query must join the queue table under that alias.
                Criteria queueCriteria = getQueueCriteria(loggedInUserId, queueAlias, "QUEUEID");
                finalCrit = ownerCrit.or(requesterCrit);
                if (queueCriteria != null) {
                    finalCrit = finalCrit.or(queueCriteria);
                }
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")) {
                Criteria siteCrit = getSiteCriteria(loggedInUserId, woAlias, "SITEID");
                finalCrit = ownerCrit.or(requesterCrit);
                if (siteCrit != null) {
                    finalCrit = finalCrit.or(siteCrit);
                }
            }
            logger.log(Level.FINE, "getRestrictionRoleCriteria >> {0}", finalCrit);
            return finalCrit;
        }
    }

    /**
     * Matches the column against the sites mapped to the user in UserSiteMapping through a
     * subquery. For non-MSP licences, users holding ViewRequestsNotInAnySite also see rows whose
     * site is null.
     */
    public Criteria getSiteCriteria(Long loggedInUserId, String tableName, String columnName) throws Exception {
        SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedInUserId,
                QueryConstants.EQUAL);
        siteSq.setCriteria(userCri);
        siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        DerivedColumn column = new DerivedColumn("SITEID", siteSq);
        Criteria siteCrit = new Criteria(Column.getColumn(tableName, columnName), column, QueryConstants.IN);

        if (!ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            Criteria noSiteCrit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
            siteCrit = siteCrit.or(noSiteCrit);
        }
        return siteCrit;
    }

    /**
     * used to get all requests for the perticular ci in Configuration Items
     *
     * @param ciId
     * @return
     * @throws Exception
     */
    public SelectQuery getWsRequestSQ(String ciId) throws Exception {
        // Lists requests tied to one configuration item for the credential's user: the
        // All_Requests query from getInstance (so a registered subclass's version is used) gains a
        // left join to WorkOrderToCI and the condition CIID = ciId ANDed with the existing
        // criteria. Users with ViewQueueReq are further limited to their queues' requests, or ones
        // they own or requested.
        Credential cred = AuthUtil.getUserCredential();
        Long userId = cred.getUserId();
        HashMap map = new HashMap();
        map.put("USER_ID", userId);
        logger.log(Level.FINE, "ciId : {0} userId :{1}", new Object[]{ciId, userId});
        SelectQuery sqImpl = getInstance().getSelectQuery("All_Requests", map);

        Criteria oldCrit = sqImpl.getCriteria();
        String[] baseColumn = {"WORKORDERID"};
        String[] refColumn = {"WORKORDERID"};
        sqImpl.addJoin(new Join("wo", "WorkOrderToCI", baseColumn, refColumn, Join.LEFT_JOIN));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));

        Criteria c = new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), ciId, QueryConstants.EQUAL);
        if (oldCrit != null) {
            c = c.and(oldCrit);
        }
        if (cred.getRoles().contains("ViewQueueReq")) {// No I18N
            Criteria qTechCrit = null;
            Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL);
            // Queue ids are fetched now and turned into an OR chain of equalities on
            // wo_queue.QUEUEID; a technician in no queue adds no queue alternative.
            Vector qtechs = DBUtilities.getInstance().getResultVector("Queue_Technician", criteria, "QUEUEID");
            for (int i = 0; i < qtechs.size(); i++) {
                Criteria cqtech = new Criteria(Column.getColumn("wo_queue", "QUEUEID"), (Long) qtechs.get(i), QueryConstants.EQUAL);
                if (qTechCrit != null) {
                    qTechCrit = qTechCrit.or(cqtech);
                } else {
                    qTechCrit = cqtech;
                }
            }
            Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"), userId, QueryConstants.EQUAL);// No I18N
            Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"), userId,
                    QueryConstants.EQUAL);// NO I18N
            if (qTechCrit != null) {
                ownerCrit = qTechCrit.or(ownerCrit);// No I18N
            }
            ownerCrit = ownerCrit.or(requesterCrit);
            c = c.and(ownerCrit);
        }
        sqImpl.setCriteria(c);
        return sqImpl;
    }

    /**
     * Returns the email id of the requester using the USERID
     *
     * @param userid
     * @return email id
     */
    public String getUserEmailId(Long userid) throws Exception {

        // Returns the first EMAILID found through the user's contact info, or "" when the user has
        // none.
        String email = "";
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j1 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"},
                Join.LEFT_JOIN);
        sq.addJoin(j1);
        Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"},
                new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        sq.addJoin(j2);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userid, QueryConstants.EQUAL);
        sq.setCriteria(c1);

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob != null && dob.getFirstValue("AaaContactInfo", "EMAILID") != null) {
            email = dob.getFirstValue("AaaContactInfo", "EMAILID").toString();
        }
        return email;
    }

    /**
     * Criteria form of the report site rule, on tableName.SITEID. Null or "null" becomes "-2" for
     * users who are neither admin nor all-access technicians, else "0". "0" returns null (no
     * restriction); "-1" matches null sites; "-2" gives an IN over the user's sites, with null
     * sites added for ViewRequestsNotInAnySite holders; any other value is compared as the given
     * string.
     */
    public Criteria getSiteCritForReport(String siteId, String tableName, boolean isAdmin) throws Exception {
        Map sites = new Hashtable();
        Criteria siteCriteria = null;

        if (siteId == null || "null".equals(siteId)) {
            if (!isAdmin && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                siteId = "-2";
            } else {
                siteId = "0";
            }
        }
        if (siteId.trim().equals("0")) {
            return siteCriteria;
        } else if (siteId.equals("-1")) {
            siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL);
        } else if (siteId.equals("-2")) {
            sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            if (sites != null && !sites.isEmpty()) {
                Object[] siteArr = sites.keySet().toArray();
                siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteArr, QueryConstants.IN);
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL));
                }
            } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL);
            }
        } else {
            siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL);
        }

        return siteCriteria;
    }

    /**
     * Only the first present attribute among priority, level, category and mode is used. "NA"
     * gives open_c AND that column null; "others" delegates to getOthersCriteria; any other value
     * returns theCrit as passed. When none is present, the site rule of getSiteDashBoradSC
     * applies.
     */
    public Criteria getCriteriaForDashboard(HttpServletRequest request, Criteria open_c, Criteria theCrit) throws Exception {
        if (request.getAttribute("priority") != null) {
            String priValue = (String) request.getAttribute("priority");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "PRIORITYID"), null,
                        QueryConstants.EQUAL);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wos", "PRIORITYID", open_c, theCrit);
            }
        } else if (request.getAttribute("level") != null) {
            String priValue = (String) request.getAttribute("level");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "LEVELID"), null, QueryConstants.EQUAL);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wos", "LEVELID", open_c, theCrit);
            }
        } else if (request.getAttribute("category") != null) {
            String priValue = (String) request.getAttribute("category");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "CATEGORYID"), null, QueryConstants.EQUAL);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wos", "CATEGORYID", open_c, theCrit);
            }
        } else if (request.getAttribute("mode") != null) {
            String priValue = (String) request.getAttribute("mode");
            if ("NA".equals(priValue)) {
                Criteria notAssignedCri = new Criteria(Column.getColumn("wo", "MODEID"), null, QueryConstants.EQUAL);
                theCrit = open_c.and(notAssignedCri);
            } else if ("others".equals(priValue)) {
                theCrit = getOthersCriteria(request, "wo", "MODEID", open_c, theCrit);
            }
        } else {
            theCrit = getSiteDashBoradSC(request, open_c, theCrit);
        }

        return theCrit;
    }

    /**
     * When addedIds is present, returns open_c AND column NOT IN the listed ids, plus column NOT
     * NULL when a '-' entry appears after the first character; otherwise theCrit is returned
     * unchanged.
     */
    public Criteria getOthersCriteria(HttpServletRequest request,
                                      String tableAlias, String columnAlias, Criteria open_c, Criteria theCrit) throws Exception {
        // addedIds is a comma separated id list to exclude; a "-" entry excludes the unassigned (null) values
        String addedIds = (String) request.getAttribute("addedIds");
        Criteria addedIdsCri = null;
        if (addedIds != null) {
            if (addedIds.indexOf('-') > 0) {
                addedIdsCri = new Criteria(Column.getColumn(tableAlias, columnAlias), null, QueryConstants.NOT_EQUAL);
            }
            ArrayList addedIdsArr = new ArrayList();
            int i = 0;
            String tempStr = null;
            int strtIndex = 0;
            int endIndex = 0;
            // Each id is read as the text following a comma. Example: ",3,5,-" yields "3", then
            // "5", then "-", which is dropped, so the list is ["3","5"]; ids stay strings.
            while (addedIds.length() > 0) {
                strtIndex = addedIds.indexOf(',');
                endIndex = addedIds.indexOf(',', (strtIndex + 1));
                tempStr = null;
                if (endIndex > 0) {
                    tempStr = addedIds.substring(strtIndex + 1, endIndex);
                    addedIds = addedIds.substring(endIndex);
                } else {
                    tempStr = addedIds.substring(strtIndex + 1);
                    addedIds = "";
                }
                if (!"-".equals(tempStr)) {
                    addedIdsArr.add(tempStr);
                }
                i++;
            }
            if (addedIdsCri != null) {
                addedIdsCri = addedIdsCri.and(new Criteria(Column.getColumn(tableAlias, columnAlias),
                        addedIdsArr.toArray(), QueryConstants.NOT_IN));
            } else {
                addedIdsCri = new Criteria(Column.getColumn(tableAlias, columnAlias), addedIdsArr.toArray(),
                        QueryConstants.NOT_IN);
            }
            theCrit = open_c.and(addedIdsCri);
        }
        return theCrit;
    }

    public void handleRequesterAdditionInConsole(HashMap<String, String> hm) throws Exception {
        // Serialises the map as "key=value" pairs joined by commas, URL-encodes the text and POSTs
        // it in the query string to this server's ITMSSDPIntfServlet. Errors are printed and
        // swallowed; the connection is released in finally.
        StringBuilder sb = new StringBuilder();
        if ((hm != null) && (hm.size() > 0)) {
            Iterator it = hm.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                sb.append(pairs.getKey()).append("=").append(pairs.getValue()).append(",");
            }
        }
        String data = sb.toString();

        if (!data.equals("")) {
            // Cuts the trailing comma: {a=1, b=2} gives "a=1,b=2" (pair order follows the map).
            data = data.substring(0, data.length() - 1);
        }
        logger.log(Level.INFO, "data in handleRequesterAdditionInConsole:", data);
        String protocol = ServiceDeskUtil.getInstance().getScheme();
        String urlStr = protocol + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl();
        data = URLEncoder.encode(data, "UTF8");
        String servlet = "/servlet/ITMSSDPIntfServlet?action=handleRequesterAdditionInConsole&data=" + data;
        PostMethod post = null;
        try {
            post = new PostMethod(urlStr + servlet);
            HttpClient httpclient = new HttpClient();
            httpclient.executeMethod(post);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (post != null) {
                post.releaseConnection();
            }
        }

    }

    /**
     * Reads the NAME of the SDOrganization row with this ORG_ID; the result is whatever
     * DBUtilities returns when no row matches.
     */
    public String getAccountName(Long accountId) throws Exception {
        String accountName = null;
        Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, QueryConstants.EQUAL);
        accountName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", cri, "NAME");
        return accountName;
    }

    /**
     * Builds a request list with status, requester and VIP columns under the caller's criteria.
     * When isService is false, WorkOrderToCI is left-joined and its columns added so the criteria
     * can filter by CI; isService is unboxed, so it must not be null.
     */
    public SelectQuery getRequestsForCI(Criteria crt, Boolean isService) {
        SelectQueryImpl woSqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] baseTableColumns1 = {"WORKORDERID"};
        String[] referencedTableColumns1 = {"WORKORDERID"};
        Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
        woSqImpl.addJoin(join_wo1_wos1);

        String[] baseTableColumns2 = {"STATUSID"};
        String[] referencedTableColumns2 = {"STATUSID"};
        Join join_wo2_stat2 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
        woSqImpl.addJoin(join_wo2_stat2);

        String[] baseTableColumns3 = {"REQUESTERID"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, Join.LEFT_JOIN);
        woSqImpl.addJoin(join_wo3_aaauser3);

        String[] baseTableColumns4 = {"REQUESTERID"};
        String[] referencedTableColumns4 = {"USERID"};
        Join join_wo4_sduser4 = new Join("WorkOrder", "SDUser", baseTableColumns4, referencedTableColumns4, Join.LEFT_JOIN);
        woSqImpl.addJoin(join_wo4_sduser4);

        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE", "Title"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME", "CreatedDate"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID", "WOID"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID", "SID"));
        woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME", "Status"));
        woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
        woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Requester"));
        woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        if (!isService) {
            String[] baseTableColumns5 = {"WORKORDERID"};
            String[] referencedTableColumns5 = {"WORKORDERID"};
            Join join_wo4_res4 = new Join("WorkOrder", "WorkOrderToCI", baseTableColumns5, referencedTableColumns5, Join.LEFT_JOIN);
            woSqImpl.addJoin(join_wo4_res4);
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WOTOCIID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "WORKORDERID"));
            woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToCI", "CIID"));
        }
        woSqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        woSqImpl.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));
        woSqImpl.setCriteria(crt);

        return woSqImpl;
    }

    /**
     * Returns queueAlias.column IN (queues where this user is a technician), evaluated as a
     * subquery at run time.
     */
    public Criteria getQueueCriteria(Long loggedInUserId, String queueAlias, String column) throws Exception {
        SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        queueQry.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), loggedInUserId,
                QueryConstants.EQUAL);
        queueQry.setCriteria(queueCriteria);
        DerivedColumn column1 = new DerivedColumn("QUEUEID", queueQry);
        queueCriteria = new Criteria(Column.getColumn(queueAlias, column), column1, QueryConstants.IN);
        return queueCriteria;
    }

    /**
     * Returns queueAlias.QUEUEID IN (ids of queues with exactly this name); several queues may
     * share a name and all of them match.
     */
    public Criteria getQueueCriteriaFromName(String queueName, String queueAlias) throws Exception {
        SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        queueQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        Criteria queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),
                queueName, QueryConstants.EQUAL);
        queueQry.setCriteria(queueCriteria);
        DerivedColumn column = new DerivedColumn("QUEUEID", queueQry);
        queueCriteria = new Criteria(Column.getColumn(queueAlias, "QUEUEID"), column, QueryConstants.IN);
        return queueCriteria;
    }

    public DataObject getCustomFilterDO() throws Exception {
        // Loads every custom filter of module 1 that has a stored query, since the inner join
        // drops filters without a CustomFilter_SQL row, sorted by name. It is cached under
        // CUSTOM_FILTERS_DO with both tables listed alongside, which is the key getSelectQuery
        // checks before calling this.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "FILTER_NAME"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "IS_PUBLIC"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_Details", "IS_ADVANCEDSEARCH"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_SQL", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomFilter_SQL", "QUERYID"));
        Join join = new Join("CustomFilter_Details", "CustomFilter_SQL", new String[]{"FILTERID"},
                new String[]{"FILTERID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        SortColumn sc = new SortColumn(Column.getColumn("CustomFilter_Details", "FILTER_NAME"), true);
        sql.addSortColumn(sc);

        Criteria c = new Criteria(Column.getColumn("CustomFilter_Details", "MODULE_ID"), new Long(1L), QueryConstants.EQUAL);//1 - for custom filters
        sql.setCriteria(c);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        ArrayList tableNames = new ArrayList();
        tableNames.add("CustomFilter_Details");
        tableNames.add("CustomFilter_SQL");
        SDCacheUtil.addToCache("CUSTOM_FILTERS_DO", dObj, tableNames);
        return dObj;
    }

    /**
     * Returns today's date at 23:59:59 in the default time zone as epoch milliseconds. set(...)
     * does not touch the millisecond field, so the current milliseconds carry over: a call at
     * 10:15:30.250 gives 23:59:59.250.
     */
    public Long getEndTimeToday() throws Exception {
        Calendar cal = new GregorianCalendar(Locale.US);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        cal.set(year, month, day, 23, 59, 59);
        Date date = cal.getTime();
        long timeMillis = date.getTime();
        return new Long(timeMillis);

    }

    /**
     * Returns today's date at 00:00:00 in the default time zone; as in getEndTimeToday the current
     * milliseconds are kept, so a call at 10:15:30.250 gives 00:00:00.250.
     */
    public Long getStartTimeToday() throws Exception {
        Calendar cal = new GregorianCalendar(Locale.US);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        cal.set(year, month, day, 0, 0, 0);
        Date date = cal.getTime();
        long timeMillis = date.getTime();
        return new Long(timeMillis);

    }
}
