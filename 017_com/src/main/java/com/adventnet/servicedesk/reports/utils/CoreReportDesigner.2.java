package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Loads the stored layout of a custom report, one table per aspect, each keyed by REPORTID. The
 * aspects are matrix grouping, chart properties, summaries, sorting and totals.
 */
public class CoreReportDesigner
{

    private void updateMatrixReportForm(Long reportId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("MatrixReportDetails" , "REPORTID");
        Column column1 = new Column("MatrixReportDetails","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("MatrixReportDetails" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("MatrixReportDetails"))
        {
            Iterator it = dObject.getRows("MatrixReportDetails");
            // Only the first matching row is read. If none matches, no setter is called and the
            // matrix type is not set to "simple".
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                setSimpleLeftColumn((Long)userRow.get("GROUP_LEFT_COLUMN"));
                setSimpleTopColumn((Long)userRow.get("GROUP_TOP_COLUMN"));
                setSimpleMatrixCountColumn((Long)userRow.get("SUMMARY_COLUMN"));
                setSimpleMatrixSummaryType((String)userRow.get("SUMMARY_TYPE"));
                setMatrixReportType("simple");
            }
        }

    }

    private void setBarChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("BarChartProperties" , "REPORTID");
        Column column1 = new Column("BarChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("BarChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("BarChartProperties"))
        {
            Iterator it = dObject.getRows("BarChartProperties");
            if(it.hasNext())
            {
                // LinkedHashMap keeps chartType first and the other keys in insertion order. The
                // capacity matches the five keys put.
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                // chartId arrives as a primitive and is boxed so that every chart map carries
                // chartType as a Long.
                hash.put("chartType", new Long(chartId));
                hash.put("barXGroup1", userRow.get("BARXGROUP1"));
                hash.put("barXGroup2", userRow.get("BARXGROUP2"));
                hash.put("barYCountColumn", userRow.get("BARYCOUNTCOULMN"));
                // BARCHARTBY is stored as its string form, while the group and count columns keep
                // the type the row holds.
                hash.put("barChartBy", userRow.get("BARCHARTBY").toString());
                setChartProperties(hash);

            }
        }
    }

    private void setLineChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("LineChartProperties" , "REPORTID");
        Column column1 = new Column("LineChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("LineChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("LineChartProperties"))
        {
            Iterator it = dObject.getRows("LineChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("lineXDate", userRow.get("LINEXDATE"));
                hash.put("lineXGroup", userRow.get("LINEXGROUP"));
                hash.put("lineYCountColumn", userRow.get("LINEYCOUNTCOULMN"));
                // The date format is passed on as a String. The X date and group values are stored
                // as read.
                hash.put("lineDateFormat", userRow.get("DATEFORMAT").toString());
                setChartProperties(hash);

            }
        }
    }

    private void setTimeChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("TimeChartProperties" , "REPORTID");
        Column column1 = new Column("TimeChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("TimeChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("TimeChartProperties"))
        {
            Iterator it = dObject.getRows("TimeChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("timeXDate", userRow.get("TIMEXDATE"));
                hash.put("timeXGroup", userRow.get("TIMEXGROUP"));
                hash.put("timeYCountColumn", userRow.get("TIMEYCOUNTCOULMN"));
                hash.put("timeDateFormat", userRow.get("DATEFORMAT").toString());
                setChartProperties(hash);
            }
        }

    }

    private void setAreaChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("AreaChartProperties" , "REPORTID");
        Column column1 = new Column("AreaChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("AreaChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("AreaChartProperties"))
        {
            Iterator it = dObject.getRows("AreaChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("areaXDate", userRow.get("AREAXDATE"));
                hash.put("areaXGroup", userRow.get("AREAXGROUP"));
                hash.put("areaYCountColumn", userRow.get("AREAYCOUNTCOULMN"));
                hash.put("areaDateFormat", userRow.get("DATEFORMAT").toString());
                setChartProperties(hash);

            }
        }
    }

    private void setStepChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("StepChartProperties" , "REPORTID");
        Column column1 = new Column("StepChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("StepChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("StepChartProperties"))
        {
            Iterator it = dObject.getRows("StepChartProperties");
            if(it.hasNext())
            {
                // Step charts carry only four keys, with no date format and no chart-by value.
                HashMap hash = new LinkedHashMap(4);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                hash.put("stepXGroup1", userRow.get("STEPXGROUP1"));
                hash.put("stepXGroup2", userRow.get("STEPXGROUP2"));
                hash.put("stepYCountColumn", userRow.get("STEPYCOUNTCOULMN"));
                setChartProperties(hash);

            }
        }
    }

    private void setPieChartProperties(Long reportId,long chartId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("PieChartProperties" , "REPORTID");
        Column column1 = new Column("PieChartProperties","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("PieChartProperties" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("PieChartProperties"))
        {
            Iterator it = dObject.getRows("PieChartProperties");
            if(it.hasNext())
            {
                HashMap hash = new LinkedHashMap(5);
                Row userRow = (Row)it.next();
                hash.put("chartType", new Long(chartId));
                // Pie charts map the first group column to group_column and the second to
                // data_column.
                hash.put("group_column", userRow.get("FIRST_GROUP_COLUMNID"));
                hash.put("data_column", userRow.get("SECOND_GROUP_COLUMNID"));
                hash.put("display_format", userRow.get("FORMAT_ID"));
                hash.put("summary_by", userRow.get("SUMMARY_TYPE"));
                setChartProperties(hash);
            }
        }
    }

    private void setReportSummaryDetails(Long reportId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_Summary" , "REPORTID");
        Column column1 = new Column("CustomReport_Summary","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Summary" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Summary"))
        {
            Iterator it = dObject.getRows("CustomReport_Summary");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                // Only a value whose text is exactly "true" turns a flag on. A flag that is
                // already on is never turned off here.
                if("true".equals(userRow.get("GROUP_SUMMARY").toString()))
                    setGroupSummary(true);
                if("true".equals(userRow.get("PAGE_SUMMARY").toString()))
                    setPageSummary(true);
                if("true".equals(userRow.get("REPORT_SUMMARY").toString()))
                    setReportSummary(true);
                if("true".equals(userRow.get("SUMMARY_ONLY").toString()))
                    showSummaryDetails(true);
            }
        }

    }

    private void setReportSortingInformation(Long reportId) throws Exception{
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_Sorting" , "REPORTID");
        Column column1 = new Column("CustomReport_Sorting","REPORTID");
        Criteria cri = new Criteria(column1,reportId,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Sorting" , "*"));
        // Rows arrive in ascending SORT_ORDER. If two rows share a position, the later one
        // overwrites the earlier in its slot.
        sql.addSortColumn(new SortColumn("CustomReport_Sorting" ,"SORT_ORDER",true));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Sorting"))
        {
            int size = dObject.size("CustomReport_Sorting");
            ArrayList sortCols = new ArrayList(3);
            // The list always holds exactly three slots, one per sort level. Each slot starts as
            // column -1, ascending, and keeps that value when no row fills it. Later set() calls
            // replace slots and never change the size.
            sortCols.add(0,new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
            sortCols.add(1,new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
            sortCols.add(2,new OrderDetails(Long.valueOf(-1L),Boolean.valueOf(true)));
            if(size > 0){
                Iterator it = dObject.getRows("CustomReport_Sorting");
                Long col_id = null;
                int sort_order = 0;
                while(it.hasNext())
                {
                    Row userRow1 = (Row)it.next();
                    if( userRow1.get("SORT_ORDER") != null ) {
                       sort_order = new Integer(userRow1.get("SORT_ORDER").toString()).intValue();
                       // SORT_ORDER is stored 1-based, so it is shifted down to a list index. For
                       // example, SORT_ORDER 2 fills slot 1, and only values 1 to 3 map onto the
                       // three slots.
                       sort_order--;
                    }else{
                       // A row without SORT_ORDER is treated as the only sort level and goes to
                       // slot 0.
                       sort_order = 0;//in case of one order
                    }
                    sortCols.set( sort_order , new OrderDetails((Long) userRow1.getLong("COLUMN_ID"),userRow1.getBoolean("SORT_TYPE")));
                }
            }
            // The order list is only passed on when the sorting table is present. Otherwise the
            // existing tabular order stays untouched.
            setTabularOrder(sortCols);
        }

    }

    private void setReportColsToTotal(Long reportId) throws Exception{
        Vector cnt = new Vector();
        Vector sum = new Vector();
        Vector avg = new Vector();
        Vector min = new Vector();
        Vector max = new Vector();
        SelectQueryImpl sql = (SelectQueryImpl)ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_ColsToTotal" , "REPORTID");
        Column column1 = new Column("CustomReport_ColsToTotal","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_ColsToTotal" , "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_ColsToTotal"))
        {
            Iterator it = dObject.getRows("CustomReport_ColsToTotal");
            String col_id = null;
            while(it.hasNext())
            {
                Row userRow1 = (Row)it.next();
                // Column ids are collected as strings and only turned into longs by toLongArray.
                col_id = userRow1.get("COLUMN_ID").toString();
                // The flags are independent, so one column can land in several lists. For example,
                // IS_SUM and IS_AVG both true puts its id in sum and avg.
                if("true".equals(userRow1.get("IS_COUNT").toString()))
                    cnt.add(col_id);
                if("true".equals(userRow1.get("IS_SUM").toString()))
                    sum.add(col_id);
                if("true".equals(userRow1.get("IS_AVG").toString()))
                    avg.add(col_id);
                // IS_LARGE feeds the max list and IS_SMALL feeds the min list.
                if("true".equals(userRow1.get("IS_LARGE").toString()))
                    max.add(col_id);
                if("true".equals(userRow1.get("IS_SMALL").toString()))
                    min.add(col_id);
            }
        }
        // These setters run even when the table is absent or has no rows. In that case each
        // receives an empty vector, so previous totals are replaced.
        setCountColumns(ReportUtil.getInstance().toLongArray(cnt));
        setSumColumns(ReportUtil.getInstance().toLongArray(sum));
        setAvgColumns(ReportUtil.getInstance().toLongArray(avg));
        setMaxColumns(ReportUtil.getInstance().toLongArray(max));
        setMinColumns(ReportUtil.getInstance().toLongArray(min));
    }    

    private ArrayList getSubReportIDs(Long reportId) throws Exception
    {
        ArrayList v =new ArrayList();
        // This query reads SubReportDisplayItems directly, without the joined base-table query the
        // other loaders use.
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SubReportDisplayItems"));
        Column column1 = new Column("SubReportDisplayItems","REPORTID");
        Criteria cri = new Criteria(column1,reportId ,0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("SubReportDisplayItems" , "*"));
        // Sub-report ids are returned in ascending DISPLAY_ORDER. The list is empty when the
        // report has none.
        sql.addSortColumn(new SortColumn("SubReportDisplayItems","DISPLAY_ORDER",true));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("SubReportDisplayItems"))
        {
            Iterator it = dObject.getRows("SubReportDisplayItems");
            while(it.hasNext())
            {
                Row userRow = (Row)it.next();
                v.add((Long)userRow.get("SUBREPORT_ID"));
            }
        }
        return v;
    }

    public String getCriteriaType(Long crid) throws Exception{
        DataObject dObj = ReportUtil.getInstance().getReportCriterias();
        Row rcri = dObj.getRow("ReportCriteria",new Criteria(Column.getColumn("ReportCriteria","CRITERIA_ID"),crid,0));
        dObj = ReportUtil.getInstance().getReportCriteriaTypes();
        // This is a two-step lookup. The criteria id gives a CRITERIA_TYPEID, and that id is
        // resolved to its CRITERIA_TYPE name. Both tables come from ReportUtil rather than from a
        // fresh query.
        rcri = dObj.getRow("ReportCriteriaType",new Criteria(Column.getColumn("ReportCriteriaType","CRITERIA_TYPEID"),rcri.get("CRITERIA_TYPEID"),0));
        return (String)rcri.get("CRITERIA_TYPE");
    }


    
    private HashMap getParamHeaderColumnID() throws Exception
    {
        // The map is left empty when no SummaryMainReportDetails row matches. Callers then get no
        // PARAM_COLUMN, HEADER_COLUMN or ICON_FILE keys.
        HashMap hash = new LinkedHashMap(2);
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Report_Modules"));
        sql.addSelectColumn(new Column("Report_Modules", "*"));
        Column column = new Column("Report_Modules","MODULE_ID");
        Criteria cri = new Criteria(column,getModuleID() ,0);
        sql.setCriteria(cri);
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        String parent_id = null;
        if (dObject.containsTable("Report_Modules"))
        {
            Iterator it = dObject.getRows("Report_Modules");
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                Long tmp_id = (Long)userRow.get("PARENT_ID");
                if(tmp_id != null )
                {
                   parent_id = tmp_id.toString();
                }
            }
        }

        // the module's own details, falling back to its parent module's
        sql = new SelectQueryImpl(new Table("SummaryMainReportDetails"));
        sql.addSelectColumn(new Column("SummaryMainReportDetails", "*"));
        Column column1 = new Column("SummaryMainReportDetails","MODULE_ID");
        cri = new Criteria(column1,getModuleID() ,0);
        if(parent_id != null ) {
           // parent_id is held as a String, and it is compared against the same MODULE_ID column.
           cri = cri.or(new Criteria(column1, parent_id, 0));
        }
        sql.setCriteria(cri);
        dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("SummaryMainReportDetails"))
        {
            Iterator it = dObject.getRows("SummaryMainReportDetails");
            // The OR criteria can return both the module's row and its parent's row. No sort
            // column is set, so the row used is simply the first one returned.
            if(it.hasNext())
            {
                Row userRow = (Row)it.next();
                hash.put("PARAM_COLUMN", userRow.get("PARAM_COLUMN").toString());
                hash.put("HEADER_COLUMN", userRow.get("HEADER_COLUMN").toString());
                hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
            }
        }

        return hash;
    }

    private void addSummaryColumnDetails(String columnName, Long columnsId, DataObject dObj, Object reportId) throws Exception
    {
        Row row = new Row("CustomReport_ColsToTotal");
        row.set("REPORTID", reportId);
        row.set("COLUMN_ID", columnsId);
        // Only the named flag column is set on the new row. For example, passing "IS_SUM" marks
        // that column as summed for the report. The row is added to dObj but not persisted here.
        row.set(columnName, new Boolean(true));
        dObj.addRow(row);
    }


    public DataObject saveReport(HttpServletRequest req) throws Exception{
        // Saving always creates a new report through addNew. It never updates an existing one.
        return addNew(req);
    }
}
