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

public class HdSelectQueryUtil extends SelectQueryUtil{
	private static HdSelectQueryUtil selectQueryUtil = null;
	private ResourcesUtil rUtil = null;
	private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

	/**
	 * Protected so a subclass can be registered in place of this class.
	 */
	protected HdSelectQueryUtil() throws Exception {
		rUtil= ResourcesUtil.getInstance();
	}

	/**
	 * The class registered under "HD_QUERY_UTIL" takes precedence, and this class is the fallback.
	 * The cast means any registered class must be an HdSelectQueryUtil or a subclass, or a
	 * ClassCastException is thrown.
	 */
	public static HdSelectQueryUtil getInstance() throws Exception {
		if (selectQueryUtil  == null){
			ServiceDeskUtil.getInstance();
			selectQueryUtil = (HdSelectQueryUtil)ServiceDeskUtil.getUtilClassInstance("HD_QUERY_UTIL", null);
			if(selectQueryUtil == null)
			{
				selectQueryUtil = new HdSelectQueryUtil();
			}
		}
		return selectQueryUtil;
	}

	public SelectQueryImpl getModelForRequests() throws Exception {

        // All joins and any criteria or columns added later must use these aliases (WO1, WOS1,
        // CD2, AU3, AU4, STAT, DEP1, PD, SLA, WOF1).
        Table tb = Table.getTable("WorkOrder","WO1");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);

        		//1- first level join
        String []baseTableColumns1 = {"WORKORDERID"};
        String []referencedTableColumns1 = {"WORKORDERID"};
        Join join_wo1_wos1 = new Join("WorkOrder","WorkOrderStates",baseTableColumns1,referencedTableColumns1,"WO1","WOS1",2);
        woSqImpl.addJoin(join_wo1_wos1);

				//Table - WorkOrderStates & CategoryDefinition
				String []baseTableColumns2 = {"CATEGORYID"};
				String []referencedTableColumns2 = {"CATEGORYID"};
				Join join_wos2_cat2 = new Join("WorkOrderStates","CategoryDefinition",baseTableColumns2,referencedTableColumns2,"WOS1","CD2",1);
				woSqImpl.addJoin(join_wos2_cat2);

				//Table - WorkOrder ,AaaUser(requester)
				String []baseTableColumns3 = {"REQUESTERID"};
				String []referencedTableColumns3 = {"USER_ID"};
				// AaaUser appears twice here, as requester (AU3) and owner (AU4), so columns must
				// name the alias and not the table.
				Join join_wo3_aaauser3 = new Join("WorkOrder","AaaUser",baseTableColumns3,referencedTableColumns3,"WO1","AU3",1);
				woSqImpl.addJoin(join_wo3_aaauser3);

				//Table - WorkOrderStates, AaaUser(owner)
				String []baseTableColumns4 = {"OWNERID"};
				String []referencedTableColumns4 = {"USER_ID"};
				Join join_wos4_aaauser4 = new Join("WorkOrderStates","AaaUser",baseTableColumns4,referencedTableColumns4,"WOS1","AU4",1);
				woSqImpl.addJoin(join_wos4_aaauser4);

				//Table - WorkOrderStates, StatusDefinition
				String []baseTableColumns5 = {"STATUSID"};
				String []referencedTableColumns5 = {"STATUSID"};
				Join join_wos5_stat5 = new Join("WorkOrderStates","StatusDefinition",baseTableColumns5,referencedTableColumns5,"WOS1","STAT",1);
				woSqImpl.addJoin(join_wos5_stat5);

				//Table - WorkOrder, DepartmentDefinition
				String []baseTableColumns6 = {"DEPTID"};
				String []referencedTableColumns6 = {"DEPTID"};
				Join join_wo6_dept6 = new Join("WorkOrder","DepartmentDefinition",baseTableColumns6,referencedTableColumns6,"WO1","DEP1",1);
				woSqImpl.addJoin(join_wo6_dept6);

				//Table - WorkOrderStates, PriorityDefinition
				String []baseTableColumns7 = {"STATUSID"};
				String []referencedTableColumns7 = {"PRIORITYID"};
				Join join_wos5_stat7 = new Join("WorkOrderStates","PriorityDefinition",baseTableColumns7,referencedTableColumns7,"WOS1","PD",1);
				woSqImpl.addJoin(join_wos5_stat7);

				//Table - WorkOrder, SLADefinition
				String []baseTableColumns8 = {"SLAID"};
				String []referencedTableColumns8 = {"SLAID"};
				Join join_wos5_stat8 = new Join("WorkOrder","SLADefinition",baseTableColumns8,referencedTableColumns8,"WO1","SLA",1);
				woSqImpl.addJoin(join_wos5_stat8);

				//Table - WorkOrder, WorkOrder_Threaded
				String []baseTableColumns9 = {"WORKORDERID"};
				String []referencedTableColumns9 = {"WORKORDERID"};
				// Here the alias is the table name itself.
				Join join_wo1_wot1 = new Join("WorkOrder","WorkOrder_Threaded",baseTableColumns9,referencedTableColumns9,"WO1","WorkOrder_Threaded",2);
				woSqImpl.addJoin(join_wo1_wot1);
				
			//Table - WorkOrder_Fields
				String []baseTableColumns11 = {"WORKORDERID"};
				String []referencedTableColumns11 = {"WORKORDERID"};
				Join join_wo1_wof1 = new Join("WorkOrder","WorkOrder_Fields",baseTableColumns11,referencedTableColumns11,"WO1","WOF1",1);
				woSqImpl.addJoin(join_wo1_wof1);

				logger.log(Level.FINE, "woSqImpl is ::: {0}",woSqImpl);		
				return woSqImpl;
	}

	public SelectQueryImpl getModelForCostRequests() throws Exception {
			//Main Base TABLE
      Table tb = Table.getTable("ChargesTable");
      SelectQueryImpl sqi = new SelectQueryImpl(tb);

			//Table - ChargesTable,WorkOrderToCharge
			String []baseRctCol1 = {"CHARGEID"};
			String []refRcgCol1 = {"CHARGEID"};
			Join join_rct_rcg1 = new Join("ChargesTable","WorkOrderToCharge",baseRctCol1,refRcgCol1,2);
			sqi.addJoin(join_rct_rcg1);

			//Table - ChargesTable,WorkOrder
			String []baseWoCol2 = {"WORKORDERID"};
			String []refRcgCol2 = {"WORKORDERID"};
			Join join_wo_rcg2 = new Join("ChargesTable","WorkOrder",baseWoCol2,refRcgCol2,1);
			sqi.addJoin(join_wo_rcg2);

			//Table - WorkOrder,WorkOrderStates
			String []baseWosCol3 = {"WORKORDERID"};
			String []refWoCol3   = {"WORKORDERID"};
			Join join_wos_wo3 = new Join("WorkOrder","WorkOrderStates",baseWosCol3,refWoCol3,1);
			sqi.addJoin(join_wos_wo3);


			//Table - WorkOrder,DepartmentDefinition
			String []baseWosCol31 = {"DEPTID"};
			String []refWoCol31   = {"DEPTID"};
			Join join_wos_wo31 = new Join("WorkOrder","DepartmentDefinition",baseWosCol31,refWoCol31,1);
			sqi.addJoin(join_wos_wo31);

			//Table - ChargesTable,AaaUser
			String []baseUsrCol4 = {"TECHNICIANID"};
			String []refRctCol4 = {"USER_ID"};
			// The base alias is spelled out so that this AaaUser join can take the alias AU1. The
			// second AaaUser join below becomes AU2, so the two users can be told apart.
			Join join_aau_rct4 = new Join("ChargesTable","AaaUser",baseUsrCol4,refRctCol4,"ChargesTable","AU1",1);
			sqi.addJoin(join_aau_rct4);


			//Table - WorkOrder,AaaUser
			String []baseUsrCol5 = {"REQUESTERID"};
			String []refWoCol5 = {"USER_ID"};
			Join join_aau_rct5 = new Join("WorkOrder","AaaUser",baseUsrCol5,refWoCol5,"WorkOrder","AU2",1);
			sqi.addJoin(join_aau_rct5);


			//Table - WorkOrderStates,CategoryDefinition
			String []baseCatCol6 = {"CATEGORYID"};
			String []refWosCol6 = {"CATEGORYID"};
			Join join_cat_wos6 = new Join("WorkOrderStates","CategoryDefinition",baseCatCol6,refWosCol6,1);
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

	public CVTableModel getSolutionCVModel(Criteria solutionCrit, String userType) throws Exception {
		logger.entering("HdSelectQueryUtil", "getSolutionCVModel",solutionCrit);
		Table tb = Table.getTable("Solution");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
				//1- first level join
		String []baseTableColumns1 = {"SOLUTIONID"};
		String []referencedTableColumns1 = {"SOLUTIONID"};
		Join join1 = new Join("Solution","SolutionInfo",baseTableColumns1,referencedTableColumns1,2);
		sqImpl.addJoin(join1);
		//keywords
		String []baseTableColumns4 = {"SOLUTIONID"};
		String []referencedTableColumns4 = {"SOLUTIONID"};
		Join join4 = new Join("Solution","Solution_Keywords",baseTableColumns4,referencedTableColumns4,1);
		sqImpl.addJoin(join4);
		//updater name
		Join join6 = new Join("SolutionInfo","AaaUser",new String[]{"LASTUPDATEDBY"},new String[] {"USER_ID"},"SolutionInfo","Updater",1);
		sqImpl.addJoin(join6);
		//creator name
		Join join7 = new Join("SolutionInfo","AaaUser",new String[]{"CREATEDBY"},new String[] {"USER_ID"},1);
		sqImpl.addJoin(join7);
		//Topicname
		Join join8 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[] {"TOPICID"},1);
		sqImpl.addJoin(join8);

		// The distinct column is used only for the id pass and is removed before the row pass.
		Column cc = Column.getColumn("Solution","SOLUTIONID","SOLUTION").distinct();
		cc.setColumnName("SOLUTIONID");
		sqImpl.addSelectColumn(cc);

		sqImpl.addSelectColumn(Column.getColumn("Solution","SOLUTIONID","SOLUTIONID"));

		// userType must not be null. Only "Requester" adds the ISPUBLIC filter, and then
		// solutionCrit must be non-null for the and() call.
		if(userType.equals("Requester")){
			Criteria criteria = new Criteria(Column.getColumn("SolutionInfo","ISPUBLIC"),Boolean.TRUE,0);
			solutionCrit = solutionCrit.and(criteria);
		}
		sqImpl.setCriteria(solutionCrit);
		// first pass collects the distinct matching ids, the second one fetches the rows for them
		String[] solution_ids = getSolutionId(sqImpl);
		if(solution_ids == null){
			// An empty IN list would not make a usable criteria, so a single "-1" id stands in
			// when nothing matched or the lookup failed.
			solution_ids = new String[]{"-1"};
		}
		// This replaces the whole criteria, so the caller's filter and the ISPUBLIC check take
		// effect only through the id list.
		Criteria criteria = new Criteria(Column.getColumn("Solution","SOLUTIONID"),solution_ids,8);
		sqImpl.setCriteria(criteria);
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
	 * Returns null both when no rows match and when the query throws, since the exception is only
	 * printed. The caller treats both cases the same.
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
		if(len > 0){
			solution_ids = new String[len];

			for(int i=0;i<len;i++){
				// Ids go out as strings for the IN criteria, for example 42 becomes "42".
				solution_ids[i] = v.get(i).toString();
			}
		}
		return solution_ids;
	}
	
	private SelectQuery getErrorLogSelectQuery (Criteria criteria) throws Exception{
		
		String tableName = "ErrorLog";		
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		
		String []baseColumns = {"ERRORLOGID"};		
		
		// ERRORLOGID has the same name in both tables, so one array serves both sides of the join.
		Join join1 = new Join(tableName,"ErrorLogOwner",baseColumns, baseColumns, 1);
		sqImpl.addJoin(join1);
		
		baseColumns = new String[] {"OPERATIONOWNERID"};
		String []derivedColumns = new String[] {"USER_ID"};
		
		Join join2 = new Join("ErrorLogOwner","AaaUser",baseColumns, derivedColumns, 1);
		sqImpl.addJoin(join2);
		
		// Sorted by ERRORLOGID, highest first. With the range below, the query returns only the
		// ten highest ids that match.
		SortColumn sc = new SortColumn(Column.getColumn(tableName, "ERRORLOGID"), false);
		sqImpl.addSortColumn(sc);
		
		Range range = new Range(1, 10);
		sqImpl.setRange(range);
		
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORLOGID"));
		// These aliases are the column names the table model exposes to callers.
		sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE","Error_Message"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORMODULE","Error_Module"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "OCCURREDTIME","Occurred_At"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "PROBABLECAUSE","Probable_Cause"));
		sqImpl.addSelectColumn(Column.getColumn("ErrorLogOwner", "OPERATIONOWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","Performed_By"));
		
		// The criteria is applied as given, with no extra filtering.
		sqImpl.setCriteria(criteria);
		logger.log(Level.FINEST, "Error log select query : {0}",sqImpl);
		return sqImpl;
	}
	
	public CVTableModel getErrorLogCVModel(Criteria errorLogCrit) throws Exception {
		logger.entering("HdSelectQueryUtil", "getErrorLogCVModel",errorLogCrit);
		// The cast holds because getErrorLogSelectQuery always builds a SelectQueryImpl.
		SelectQueryImpl sqImpl = (SelectQueryImpl)getErrorLogSelectQuery(errorLogCrit);
		CVTableModel model = getTableModel(sqImpl);		
		logger.log(Level.FINEST, "HdSelectQueryUtil : getErrorLogCVModel: {0}",model);
		logger.exiting("HdSelectQueryUtil", "getErrorLogCVModel",model);
		return model;
	}

	public SelectQuery getSelectQuery(String viewName, HashMap values) throws Exception {
		// Delegates with a null global view name.
		return getSelectQuery(null, viewName, values);
	}

	public SelectQuery getSelectQuery(String globalViewName, String viewName, HashMap values) throws Exception {
		return getSelectQuery(null, viewName, null, values, null);
	}

}
