/*
 * Serves an in-memory JSON array of rows to JasperReports as a report data source. next() moves a
 * cursor through the array and stops at its end or once maxRecordCount rows have been given out,
 * whichever comes first; maxRecordCount is fixed in the constructor. getFieldValue reads from the
 * row that next() last loaded, so it needs at least one successful next() call first. Column
 * metadata is looked up by display name once, then cached. handleAPI builds date-range criteria
 * from the report config and asks APIReportUtil for a result map starting at a given index.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportCustomDataSource implements JRDataSource, Cloneable {

    private static final Logger LOGGER = Logger.getLogger(APIReportCustomDataSource.class.getName());
    private boolean hasMoreRows;
    private int pageIndex = 1;
    private final APIReportConfig rc;
    private final String entityName;
    /**
     * Index of the row the next call to next() will read; once it equals arrLen the rows are
     * exhausted.
     */
    private int arrIndex = 0;
    private final int maxRow_count = 3000;
    private final Long userId;
    /**
     * Count of rows handed out so far, checked against maxRecordCount.
     */
    private int noOfRecords = 0;
    /**
     * The current row; stays null until next() first succeeds.
     */
    private JSONObject json = null;
    private int arrLen;
    /**
     * Created on first use; maps a field's display name to its ColumnData.
     */
    private HashMap<String, ColumnData> fieldVsCdata = null;
    private JSONArray getList_arr;
    int maxRecordCount = 0;

    /**
     * arr must be non-null because its length is read here, and hasMoreRows must be non-null
     * because it is unboxed into the primitive field.
     */
    public APIReportCustomDataSource(final JSONArray arr, final Boolean hasMoreRows, final APIReportConfig rc, final Long userId) throws Exception {
    	this.getList_arr = arr;
        this.hasMoreRows = hasMoreRows;
        this.arrLen = this.getList_arr.length();
        this.rc = rc;
        this.userId = userId;
        this.entityName = rc.getEntityName();
        // The row cap depends on the display columns, entity and export flag; if it comes back 0,
        // next() returns false on its first call.
        this.maxRecordCount = ReportStabilityUtil.getInstance().getRowCountForAPIReport(APIReportUtil.getInstance().convertToArrayList(rc.getDisplayColumns(), true), entityName, rc.isForExport());
    }

    /**
     * displayCol and sortCols are filled only for tabular configs, which are cast to
     * APITabularReportConfig to read sort information; otherwise both are passed on as null.
     */
    private HashMap handleAPI(final int startIndex) throws Exception {
        ArrayList<String> displayCol = null;
        List<OrderDetails> sortCols = null;
        if (this.rc.isTabularReport()) {
            String[] display_cols = this.rc.getDisplayColumns();
            displayCol = new ArrayList<String>(Arrays.asList(display_cols));
            sortCols = ((APITabularReportConfig) this.rc).getSortInformation();
        }
        ReportUtil reportUtil = ReportUtil.getInstance();
        String preDateFilterType = rc.getPreDateFilterType();
        String dateFilterColumn = rc.getDateFilterColumn();
        ArrayList dateCriteriaList = null;
        // Date criteria are built only for a valid date filter column; otherwise dateCriteriaList
        // stays null.
        if (APIReportUtil.getInstance().isValidColumnId(dateFilterColumn)) {
        	dateCriteriaList = new ArrayList();
            if ("predefined".equals(preDateFilterType)) {
            	CriteriaDetails cds1 = new CriteriaDetails();
            	cds1.columnName = dateFilterColumn;
            	cds1.criteriaID = 25;
            	cds1.criteriaName =  APIReportConstants.GTE;
                String filter_type = reportUtil.getDateFilterTypeName(rc.getDateFilterType());
                // Turns the filter type's display name into a key, e.g. "This Month" becomes
                // "this_month"; elements 0 and 1 of the returned list are read as Long lower and
                // upper bounds.
                filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
                ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);

                cds1.value = ((Long) ht.get(0)).toString();
                cds1.matchType = APIReportConstants.AND;
                dateCriteriaList.add(cds1);
                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnName = dateFilterColumn;
                cds2.criteriaID = 24;
                cds2.criteriaName = APIReportConstants.LTE;
                cds2.value = ((Long) ht.get(1)).toString();
                cds2.matchType = APIReportConstants.AND;
                dateCriteriaList.add(cds2);
            } else {
            	CriteriaDetails cds1 = new CriteriaDetails();
            	cds1.columnName = dateFilterColumn;
            	cds1.criteriaID = 25;
            	cds1.criteriaName = APIReportConstants.GTE;
                cds1.value = reportUtil.getDateLongValue(rc.getPreFromDate());
                cds1.matchType = APIReportConstants.AND;
                dateCriteriaList.add(cds1);
                CriteriaDetails cds2 = new CriteriaDetails();
                cds2.columnName = dateFilterColumn;
                cds2.criteriaID = 24;
                cds2.criteriaName = APIReportConstants.LTE;
                cds2.value = reportUtil.getDateLongValue(rc.getPreToDate(), "DayEnd");
                cds2.matchType = APIReportConstants.AND;
                dateCriteriaList.add(cds2);
            }
        }
        ArrayList<CriteriaDetails> criteriaDetails = rc.getCriteriaList();
        ArrayList<String> groupByFields = null;
        // Requests maxRow_count-1 rows, i.e. 2999, starting at startIndex; no grouping is applied.
        return APIReportUtil.getInstance().getResultMap(displayCol, entityName, criteriaDetails, dateCriteriaList, sortCols, groupByFields, startIndex, maxRow_count-1, userId);
    }

    @Override
    public boolean next() throws JRException {
        boolean b = false;
        try {
            // The cap is checked before the array end, so with a cap of 3000 and 5000 rows the
            // 3001st call returns false.
            if (noOfRecords >= this.maxRecordCount) {
                return false;
            }
            if (arrIndex == arrLen) {
            	return false;
            } else {
                // getJSONObject throws if the element is not an object; the exception is logged
                // and next() returns false, which ends the iteration.
                json = this.getList_arr.getJSONObject(arrIndex);
                arrIndex++;
                noOfRecords++;
                return true;
            }
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "API Report :: Error trace..", e);
        }
        return b;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object val = null;
        try {
            String displayName = field.getName();
            ColumnData cData = null;
            // containsKey is used, so a display name that resolved to null is cached and not
            // looked up again.
            if (this.fieldVsCdata == null || !this.fieldVsCdata.containsKey(displayName)) {
                cData = rc.getColumnDataFromDisplayName(entityName, displayName, rc.isForExport());
                if (fieldVsCdata == null) {
                    fieldVsCdata = new HashMap<>();
                }
                fieldVsCdata.put(displayName, cData);
            }
            cData = this.fieldVsCdata.get(displayName);
            val = APIReportUtil.getInstance().getFieldValue(cData, json, false, null);
            // Converts only when the field declares a Date value class, its description is exactly
            // "java.lang.Long", and the value really is a Long; the value is taken as epoch
            // milliseconds, so 0L becomes the epoch date.
            if (Date.class.getName().equals(field.getValueClassName()) && Long.class.getName().equals(field.getDescription())) {
                if (val instanceof java.lang.Long) {
                    val = new java.util.Date((Long) val);
                }
            }
        } catch (Exception e) {
            // Any failure yields null for that field; the stack trace is logged only at FINE.
            LOGGER.log(Level.INFO, "API Report :: Exception occurred on fetching field value");
            LOGGER.log(Level.FINE, "Error trace..", e);
        }
        return val;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
