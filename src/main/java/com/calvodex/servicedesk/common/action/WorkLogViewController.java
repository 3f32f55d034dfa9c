/*
 * Supplies the query behind the work-log list for one associated entity, named by the
 * associatedEntity and associatedEntityID request parameters. Before returning the list query, it
 * runs a second query that sums the charge and time of all that entity's work logs. It leaves
 * these sums in the request attribute DUMMY, which WorkLogTransformer.renderHeader reads. Sorting
 * and searching pass an alias map to SearchSortController so the creator and technician columns
 * can resolve to user names, and the print view replaces the paged range.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.ViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WorkLogViewController extends TableRetrieverAction
{
    /**
     * Built by fetchAndCacheSelectQuery and null until that has run; setSortColumn and setCriteria
     * pass whatever it holds.
     */
    private HashMap alisesMap = null;

    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        this.initAliasMap();
        return getWorkLogSelectQuery(viewCtx);
    }

    public String getTitle(ViewContext vc)
    {

        return SDDataManager.getInstance().getProductName();
    }

    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
    {
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    public void setCriteria(SelectQuery query, ViewContext viewCtx)
    {
        super.setCriteria(query, viewCtx);
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);

    }

    private void initAliasMap() throws Exception
    {
        alisesMap = new HashMap();
        // Each alias maps to ChargesTable, its own column, and UserName as the third element.
        alisesMap.put("CREATEDBY", new String[] { "ChargesTable","CREATEDBY","UserName" });
        alisesMap.put("TECHNICIANID", new String[] { "ChargesTable","TECHNICIANID","UserName" });
    }
    
    public SelectQuery getWorkLogSelectQuery(ViewContext viewCtx) throws Exception
    {
        HttpServletRequest req = (HttpServletRequest)viewCtx.getRequest();
        String associatedEntity = req.getParameter("associatedEntity");
        Long associatedEntityID = new Long(req.getParameter("associatedEntityID"));
        // The first query serves only the totals: setTotal_Time_Charge strips its select columns,
        // so the list query comes from a separate call. The TASKID flag is read from the view
        // configuration.
        setTotal_Time_Charge(WorkLogUtil.getInstance().getWorkLogListSQL(associatedEntity,associatedEntityID),req);
        boolean isTaskIDEnabled = isColumnEnabled(viewCtx,"TASKID");
        return WorkLogUtil.getInstance().getWorkLogListSQL(associatedEntity,associatedEntityID,isTaskIDEnabled);
    }
    /**
     * Returns true when the view has a visible column with this alias or sorts by it. For example,
     * a hidden TASKID column still counts if it is the sort column.
     */
    public boolean isColumnEnabled(ViewContext viewCtx,String columnAlias) throws Exception
    {
        ViewModel viewModel = viewCtx.getModel();
        DataObject viewConfig = viewModel.getViewConfiguration();
        Criteria crit = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), columnAlias, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), true, QueryConstants.EQUAL));
        boolean columnVisible = viewConfig.getRow("ACTableColumns", crit) != null;

        Row row = viewConfig.getFirstRow("ACTableViewConfig");
        boolean  isSorted = (columnAlias.equals(row.get("SORTCOLUMN") )) ;
        return (columnVisible || isSorted);
    }
    public void  setTotal_Time_Charge(SelectQuery sql,HttpServletRequest  req) throws Exception
    {
        // The select columns are replaced by two sums, so row 0 of the result holds the total
        // charge in column 0 and the total milliseconds in column 1.
        List list= sql.getSelectColumns();
        for(int i = 0; i < list.size(); i++) {
            sql.removeSelectColumn((Column)list.get(i));
            
        }
        Column tot_char_col = Column.getColumn("ChargesTable", "TOTAL_CHARGE");
        tot_char_col = tot_char_col.summation();
        sql.addSelectColumn(tot_char_col);
        Column tot_time_col = Column.getColumn("ChargesTable", "TIMESPENT");
        tot_time_col = tot_time_col.summation();
        sql.addSelectColumn(tot_time_col);
        CVTableModelImpl model1 = (CVTableModelImpl) HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
        Double TOTAL_CHARGE_total = (Double) model1.getValueAt(0, 0);
        Long TIMESPENT_total = (Long)model1.getValueAt(0, 1);
        // The list order is what renderHeader expects: charge as text, charge as a Double, time
        // formatted as hours and minutes, then time in milliseconds. A null charge sum becomes the
        // text null at index 0.
        ArrayList dummy = new ArrayList();
        dummy.add(TOTAL_CHARGE_total+"");
        dummy.add(TOTAL_CHARGE_total);
        dummy.add(CommonUtil.getInstance().getHrs_MinsFromMillis(TIMESPENT_total,req));
        dummy.add(TIMESPENT_total);
        req.setAttribute("DUMMY", dummy);
    }
    
    public void setRange(SelectQuery sqImpl,ViewContext viewCtx)
    {
        String id = viewCtx.getUniqueId();
        // Only the print view gets fullRange, which starts at row 0, instead of the superclass's
        // paged range.
        if("WorkLogPrintView".equals(id)){
            Range fullRange = new Range(0,-1);
            sqImpl.setRange(fullRange);    
        }
        else{
        super.setRange(sqImpl, viewCtx);
        }
    }
}
