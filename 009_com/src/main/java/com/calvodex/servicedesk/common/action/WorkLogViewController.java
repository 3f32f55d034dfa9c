/*
 * Builds the query for a work-log list view that belongs to one request, problem, change or task,
 * and is called through the table framework's hooks. fetchAndCacheSelectQuery fills alisesMap and
 * then builds the query. setSortColumn and setCriteria later hand alisesMap to
 * SearchSortController, and the field stays null until fetchAndCacheSelectQuery has run. Before
 * the list query is built, a second summing query computes total charge and time. It stores them
 * in the request attribute "DUMMY", which WorkLogTransformer.renderHeader reads. The owning entity
 * comes from request parameters, and the print view's range is replaced in setRange.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.ViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WorkLogViewController extends SDTableRetrieverAction {

	/**
	 * Maps a column alias to a three-element array of table alias, column and "UserName", for
	 * SearchSortController to use when sorting or filtering on that alias; only initAliasMap
	 * assigns it.
	 */
	private HashMap alisesMap = null;

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
	// Sets the model's compiled COLUMN_OBJECTS entry to null before the query is rebuilt.
	viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		// Filled here even though getWorkLogSelectQuery never reads it, because the later sort and
		// criteria hooks pass it on.
		initAliasMap();		
		SelectQuery query = getWorkLogSelectQuery(viewCtx);
		return query;
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
		// The base class sort is applied first, and then SearchSortController applies its own,
		// resolving aliases through alisesMap.
		super.setSortColumn(query, viewCtx);
		(SearchSortController.getInstance()).setSortColumn(query, viewCtx, alisesMap);
	}

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		super.setCriteria(query, viewCtx);
		(SearchSortController.getInstance()).setCriteria(query, viewCtx, alisesMap);
	}

	 private void initAliasMap() throws Exception{
			 
		        // A new map is built on every fetch, so entries never carry over from an earlier
		        // build.
		        alisesMap = new HashMap();
				alisesMap.put("CREATEDBY", new String[] {"ChargesTable", "CREATEDBY", "UserName"});
		 		alisesMap.put("TECHNICIANID", new String[] {"ChargesTable", "TECHNICIANID", "UserName"});		   
		}

		/**
		 * When both an entity name and ID resolve, totals are computed first and then the list
		 * query is built. Otherwise a warning status is added to the apiForm request attribute,
		 * which must be present, and a restricted query is returned.
		 */
		public SelectQuery getWorkLogSelectQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest req = viewCtx.getRequest();

			SelectQuery worklogDetailsQuery=null;
			Map assocDetails = getAssociatedEntityDetails(viewCtx,req.getParameter("associatedEntity"));
			String associatedEntity=(String)assocDetails.get("associatedEntity");
			Long associatedEntityID=(Long)assocDetails.get("associatedEntityID");

			if(associatedEntity != null && associatedEntityID != null)
			{
				// The two-argument getWorkLogListSQL call gives a separate query, because
				// setTotal_Time_Charge strips its select columns and would break the list query if
				// they were shared.
				setTotal_Time_Charge(WorkLogUtil.getInstance().getWorkLogListSQL(associatedEntity,associatedEntityID) ,req);
				  // TASKID counts as enabled when it is visible or is the sort column, and the
				  // flag shapes the list query.
				  boolean isTaskIDEnabled = isColumnEnabled(viewCtx,"TASKID");
				  worklogDetailsQuery = WorkLogUtil.getInstance().getWorkLogListSQL(associatedEntity,associatedEntityID,isTaskIDEnabled);
			}
			else
			{
					SDPAPIForm apiForm=(SDPAPIForm)req.getAttribute("apiForm");
					apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("warning","sdp.api.worklog.entity.details.notfound"));
					worklogDetailsQuery = WorkLogUtil.getInstance().getRestrictedWorklogListQuery();

			}
		return worklogDetailsQuery;
		}


/**
 * Returns true when columnAlias has an ACTableColumns row with VISIBLE true, or when it equals the
 * view's SORTCOLUMN. For example, a hidden TASKID that is still the sort column gives true. An
 * ACTableViewConfig row must exist, or row.get fails.
 */
public boolean isColumnEnabled(ViewContext viewCtx,String columnAlias) throws Exception
{
    ViewModel viewModel = (ViewModel) viewCtx.getModel();
    DataObject viewConfig = viewModel.getViewConfiguration();

    // Comparison 0 is an equality match
    Criteria crit = new Criteria(Column.getColumn("ACTableColumns","COLUMNALIAS"),columnAlias,0);
    crit = crit.and(new Criteria(Column.getColumn("ACTableColumns","VISIBLE"),Boolean.TRUE,0));
    boolean columnVisible = viewConfig.getRow("ACTableColumns",crit)!=null;

    Row row = viewConfig.getFirstRow("ACTableViewConfig");
    boolean isSorted = columnAlias.equals(row.get("SORTCOLUMN"));

    return  columnVisible || isSorted;
}



/**
 * Replaces every select column with SUM(TOTAL_CHARGE) and SUM(TIMESPENT) and runs the query. It
 * stores a four-item list under "DUMMY": the charge as a string, the charge, the time formatted by
 * getHrs_MinsFromMillis, and the raw time in milliseconds. WorkLogTransformer reads these items by
 * index 0 to 3.
 */
public void setTotal_Time_Charge(SelectQuery sql , HttpServletRequest req) throws Exception {
			

				List list = sql.getSelectColumns();
				for( int i=0;i<list.size();i++)
				{
					 sql.removeSelectColumn((Column)list.get(i));
				}
			
				Column tot_char_col = Column.getColumn("ChargesTable" ,"TOTAL_CHARGE");
				tot_char_col = tot_char_col.summation();
				// The order of the two adds fixes the result columns: charge at index 0 and time
				// at index 1.
				sql.addSelectColumn(tot_char_col);
			
			
				Column tot_time_col = Column.getColumn("ChargesTable" ,"TIMESPENT");
				tot_time_col = tot_time_col.summation();
				sql.addSelectColumn(tot_time_col);
			
				CVTableModelImpl model1 = (CVTableModelImpl)HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
				// The casts expect the sums to come back as Double and Long, and only row 0 is
				// read.
				Double TOTAL_CHARGE_total = (Double)model1.getValueAt(0,0);
				Long TIMESPENT_total = (Long)model1.getValueAt(0,1);		
				ArrayList<Object> dummy = new ArrayList<Object>();
				dummy.add(TOTAL_CHARGE_total+"");
				dummy.add(TOTAL_CHARGE_total);
				dummy.add(CommonUtil.getInstance().getHrs_MinsFromMillis(TIMESPENT_total,req));
				dummy.add(TIMESPENT_total);
				req.setAttribute("DUMMY",dummy);
		}	
                
                /**
                 * The print view gets Range(0, -1), named fullRange, in place of the base class
                 * paging; all other views keep the base behaviour.
                 */
                public void setRange(SelectQuery sqImpl,ViewContext viewCtx) {
        
        String id = viewCtx.getUniqueId();
        if("WorkLogPrintView".equals(id)){
					Range fullRange = new Range(0,-1);
			        sqImpl.setRange(fullRange);       
				}
				else
				{
					super.setRange(sqImpl, viewCtx);
				}
                
        }


		/**
		 * An associatedEntityID parameter takes priority, and in that case from keeps the
		 * associatedEntity value the caller passed. Otherwise the first non-null of request,
		 * problem, change and task supplies both ID and name. For example, problem=12 with
		 * change=5 gives "problem" and 12. Non-numeric text throws NumberFormatException. With no
		 * parameter at all, the ID is null.
		 */
		private Map getAssociatedEntityDetails(ViewContext viewCtx,String from) throws Exception
		{
			Map associatedEntityDetails = new HashMap();
			Object associatedEntityId = viewCtx.getRequest().getParameter("associatedEntityID");
			
			Object requestObj = viewCtx.getRequest().getParameter("request");
			Object problemObj = viewCtx.getRequest().getParameter("problem");
			Object changeObj = viewCtx.getRequest().getParameter("change");
			Object taskObj=viewCtx.getRequest().getParameter("task");

			if(associatedEntityId == null)
			{
				if(requestObj!=null)
				{
					associatedEntityId = new Long(requestObj.toString());
					from = "request";
				}
				else if(problemObj!=null)
				{
					associatedEntityId = new Long(problemObj.toString());
					from = "problem";
				}
				else if(changeObj!=null)
				{
					associatedEntityId = new Long(changeObj.toString());
					from = "change";
				}
				else if(taskObj!=null)
				{
					associatedEntityId = new Long(taskObj.toString());
					from = "task";
				}
			}
			// Request parameters arrive as String and are parsed here, while the fallback branches
			// already hold a Long.
			Long assocID = (associatedEntityId instanceof String) ? new Long(((String)associatedEntityId)): (Long)associatedEntityId;
			associatedEntityDetails.put("associatedEntity",from);
			associatedEntityDetails.put("associatedEntityID",assocID);
			return associatedEntityDetails;

		}		
}
