/*
 * Adds managed-service-provider widgets and account-aware task criteria to the help-desk dashboard
 * utility. getChartData and getMSColumn3DChartData look up the widget name from its id, ask
 * MSPHdDashBoardQueryUtil for a SelectQuery built from the request's "type" parameter (or
 * "contract" for contract revenue), and hand it to a private builder. Each builder turns the
 * result rows into a label-to-value map and wraps it under the chart property keys the widget
 * expects. Period charts start from buckets prefilled by getMSinitMap, and rows then overwrite
 * those buckets. Widget names not handled here fall through to the parent class, and the only
 * shared state is the lazily created instance and the logger.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.MSPHdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPHdDashBoardUtil extends HdDashBoardUtil {

    private static Logger logger = Logger.getLogger(MSPHdDashBoardUtil.class.getName());
    /**
     * Created lazily by getInstance; it stays null until the first call.
     */
    private static MSPHdDashBoardUtil mspDBUtil = null;


    /**
     * The method is synchronized, so two threads making the first call at the same time still get
     * one shared instance. Every later call also takes the class lock.
     */
    public static synchronized MSPHdDashBoardUtil getInstance() throws Exception {
        if (mspDBUtil == null) {
            mspDBUtil = new MSPHdDashBoardUtil();
        }
        return mspDBUtil;
    }

    /**
     * Starts from the parent's site criteria. When that is null (no site chosen) and the thread's
     * account id is nonzero, it builds an IN criteria over TaskDetails.SITEID from every site the
     * account has for the current user. Any exception is logged and the criteria built so far is
     * returned, which may still be null.
     */
    @Override
    protected Criteria getSiteCriteria(Long siteId) {
        Criteria siteCriteria = super.getSiteCriteria(siteId);
        try {
            Long accountId = MSPThreadLocal.getAccountId();
            if (siteCriteria == null && accountId!=0) {
                //Site not selected, getting tasks of all sites of the account
                Map accountSiteMap = AccountUtil.getInstance().getSitesForAccount(accountId, ServiceDeskUtil.getInstance().getUserId());
                // The keys of the account's site map are the site ids. For example, a map keyed
                // 101 and 102 yields SITEID IN (101, 102).
                Long[] sites = (Long[]) accountSiteMap.keySet().toArray(new Long[accountSiteMap.size()]);

                siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"), sites, QueryConstants.IN);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting tasks of all sites based on accounts");
            e.printStackTrace();
        }
        return siteCriteria;
    }

    /**
     * For role 3 (account manager), the criteria matches tasks the user owns OR tasks in any site
     * of the user's requester account. Any other role, including no role at all, gets the parent's
     * criteria unchanged.
     */
    @Override
    public Criteria getManagerRoleCriteriaForTask(Long userID) throws Exception {
        Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
        // Built before the role check, but only returned on the account-manager path.
        Criteria managerCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, QueryConstants.EQUAL);
        // 3 is the account manager role
        if (managerRole == null || (managerRole != null && managerRole.intValue() != 3)) {
            return super.getManagerRoleCriteriaForTask(userID);
        } else {
            // The account comes from the user's requester record, and the keys of that account's
            // site map give the site ids for the IN clause.
            Long accId = AccountUtil.getInstance().getRequesterAccount(userID);
            Set userAccSites =  AccountUtil.getInstance().getSitesForAccount(accId).keySet();
            managerCrit = managerCrit.or(new Criteria(Column.getColumn("TaskDetails", "SITEID"), userAccSites.toArray(), QueryConstants.IN));
        }
        return managerCrit;
    }

    /**
     * Each known widget name returns as soon as its data is built, and unknown names fall to the
     * parent. Revenue and WorklogCost share getRevenueData, so both queries must produce the same
     * column layout for a given type.
     */
    @Override
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {

        SelectQuery queryStr = null;
        String widgetName = getWidgetName(widgetId);
        String type = request.getParameter("type");
        if ("Revenue".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getRevenueSQL(type);
            logger.log(Level.FINE, "queryStr for Revenue ==>>> {0}", queryStr);
            return getRevenueData(queryStr, type);
        } else if ("WorklogCost".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getWorklogCostSQL(type);
            logger.log(Level.FINE, "queryStr for WorklogCost ==>>> {0}", queryStr);
            return getRevenueData(queryStr, type);
        } else if ("TopTech_TimeSpent".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTopTechSQL(type);
            logger.log(Level.FINE, "queryStr for Revenue time spent==>>> {0}", queryStr);
            return getTopTechData(queryStr);
        } else if ("TopServices_TimeSpent".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTopServicesSQL(type);
            logger.log(Level.FINE, "queryStr for Revenue ==>>> {0}", queryStr);
            return getTopServicesData(queryStr);
        } else if ("Revenue_Total".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTotalContractRevenueSQL(type);
            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);
            return getTotalRevenueData(queryStr);
        } else if ("Tech_Assoc".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getTechAssocSQL(type);
            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);
            return getTechAssocData(queryStr);
        } else if ("Hours_Billed".equals(widgetName)) {
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getBilledHoursSQL(type);
            logger.log(Level.FINE, "queryStr for Revenue Revenue_Total ==>>> {0}", queryStr);
            return getBilledHoursData(queryStr);
        } else if ("Contract_Revenue".equals(widgetName)) {
            // This widget reads the "contract" parameter, not "type".
            String contract = request.getParameter("contract");
            queryStr = MSPHdDashBoardQueryUtil.getInstance().getContractRevenueSQL(contract);
            return getContractRevenueData(queryStr);
        }
        return super.getChartData(request, widgetId);
    }

    /**
     * A null widget name skips every branch and goes straight to the parent.
     */
    @Override
    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {

        String type = request.getParameter("type");
        SelectQuery query = null;
        String widgetName = getWidgetName(widgetId);

        if (widgetName != null) {
            if (widgetName.equals("TimeSpent")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getTimeSpentSQL(type);
                return getTimeSpentData(query, type);
            } else if (widgetName.equals("TechTimeSpent")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getTechTimeSpentSQL(type);
                return getTechTimeSpentData(query);
            } else if (widgetName.equals("ReqSerTimeSpent")) {
                query = MSPHdDashBoardQueryUtil.getInstance().getReqSerTimeSpentSQL(type);
                return getReqSerTimeSpentData(query, type);
            }
        }
        return super.getMSColumn3DChartData(request, widgetId);
    }

    /**
     * Starts from getMSinitMap(type, false) so that each period in range already has an entry. For
     * year types a row is (year, 1-based month, amount), and for other types it is (week, amount).
     * Example: the row (Y, 3, 1234.5) sets the calendar to month index 2, and that period's label
     * maps to "1234.50".
     */
    private Map getRevenueData(SelectQuery query, final String type) throws Exception {

        Map data1 = new LinkedHashMap();
        data1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                // Pinning the day to 1 keeps the later YEAR and MONTH sets from rolling over. With
                // lenient Calendar, setting a 30-day month while the day is 31 would otherwise
                // land in the following month.
                cal.set(Calendar.DATE, 1);
                Map data = new HashMap();
                try {
                    data = getMSinitMap(type, false);
                    while (rs.next()) {
                        double revenue = 0.0d;
                        if (type.contains("year")) {
                            double year = rs.getDouble(1);
                            // Calendar.MONTH is zero-based, so the row's month is shifted down by
                            // one.
                            double month = rs.getDouble(2) - 1;
                            cal.set(Calendar.YEAR, (int) year);
                            cal.set(Calendar.MONTH, (int) month);
                            revenue = rs.getDouble(3);
                        } else {
                            int week = rs.getInt(1);
                            // WEEK_OF_YEAR is set on the current calendar, so the year is whatever
                            // the calendar already holds.
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            revenue = (rs.getDouble(2));
                        }
                        String displayValue = getDisplayValue(cal, getDisplayType(type));
                        // Written with no check that the bucket exists, unlike the time-spent
                        // builders. A row whose label was not prefilled adds a new key.
                        data.put(displayValue, String.format("%.2f", revenue));
                    }
                } catch (SQLException e) {
                    // SQL failures are rethrown to the executor. Any other failure is logged, and
                    // the map filled so far is returned.
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error in getting Revenue widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return data;
            }
        });

        Map chartProperties = new LinkedHashMap();
        chartProperties.put("3DBarDataProperties", data1);
        chartProperties.put("showYAxisValues", "1");
        // The default currency becomes the prefix on the bar values.
        chartProperties.put("numberPrefix", ServiceDeskUtil.getInstance().getDefaultCurrency());

        return chartProperties;
    }

    /**
     * Rows are (service id, hours). Each id is mapped to its service-catalog name, and unknown ids
     * fall back to the localized "not assigned" label. Because all unknown ids share that label, a
     * later row overwrites an earlier one. Keys go into a HashMap, so their order does not follow
     * the query order.
     */
    private Map getTopServicesData(SelectQuery query) throws Exception {

        Map data = new LinkedHashMap();
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {

                Map data1 = new HashMap();
                try {
                    while (rs.next()) {
                        long serviceid = rs.getLong(1);
                        double timespent = rs.getDouble(2);
                        // The long id is boxed to a Long for the lookup, so the service map must
                        // be keyed by Long for names to be found.
                        String serviceName = (String) ServiceCatalogUtil.getInstance().getServiceMap().get(serviceid);
                        if (serviceName == null) {
                            serviceName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
                        }
                        data1.put(serviceName, String.format("%.2f", timespent));
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error in getting Top service widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return data1;
            }
        });
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("3DBarDataProperties", data);
        chartProperties.put("showYAxisValues", "1");
        chartProperties.put("numberSuffix", " h");

        return chartProperties;
    }

    /**
     * Single-value KPI. Every row writes the same label, so the last row wins. getLong drops any
     * fractional part before getValueInK formats the value behind the currency symbol. With no
     * rows, "Data" holds an empty map.
     */
    private Map getTotalRevenueData(SelectQuery query) throws Exception {

        Map data = new LinkedHashMap();
        final String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.kpi.revenue");
        final String currencySymbol = ServiceDeskUtil.getInstance().getDefaultCurrency();
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data1 = new HashMap();
                while (rs.next()) {
                    long revenue = rs.getLong(1);
                    data1.put(label, currencySymbol + " " + getValueInK(revenue));
                }
                return data1;
            }
        });
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        return chartProperties;
    }

    /**
     * Single-value KPI holding the count from the query's first column. As with the other KPIs,
     * the last row wins.
     */
    private Map getTechAssocData(SelectQuery query) throws Exception {

        Map data = new LinkedHashMap();
        final String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.technicians");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data1 = new HashMap();
                while (rs.next()) {
                    int count = rs.getInt(1);
                    data1.put(label, String.valueOf(count));
                }
                return data1;
            }
        });
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        // The setup link is attached only for users holding the ViewTechnician or SDAccountAdmin
        // role. Other users get the count without a link.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician")||ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))
        chartProperties.put("link", "/SetUpWizard.do?forwardTo=technician");
        return chartProperties;
    }

    /**
     * Reads BillHistory rows through a DataObject instead of SDQueryExecutor. BILLDATE must be a
     * Long of epoch millis and BILLAMOUNT a Double, or the unboxing casts throw. Keys are dates in
     * "dd MMM yy" form, so two bills on the same day collapse into one entry, with the later row's
     * amount kept. The LinkedHashMap keeps row order.
     */
    private Map getContractRevenueData(SelectQuery query) throws Exception {

        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        DateFormat formatter = new SimpleDateFormat("dd MMM yy");
        Map data = new LinkedHashMap();
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        Iterator rows = dataObject.getRows("BillHistory");
        Row row = null;
        long date;
        double revenue;
        Calendar cal = Calendar.getInstance();
        while (rows.hasNext()) {
            row = (Row) rows.next();
            date = (long) row.get("BILLDATE");
            revenue = (double) row.get("BILLAMOUNT");
            // Formatting uses the JVM's default time zone and locale.
            cal.setTimeInMillis(date);
            data.put(formatter.format(cal.getTime()), String.format("%.2f", revenue));
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("3DBarDataProperties", data);
        chartProperties.put("showYAxisValues", "1");
        chartProperties.put("numberPrefix", ServiceDeskUtil.getInstance().getDefaultCurrency());

        return chartProperties;
    }

    /**
     * Same shape as the total-revenue KPI, but shows the truncated hour count through getValueInK
     * with an " h" suffix and no currency.
     */
    private Map getBilledHoursData(SelectQuery query) throws Exception {

        Map data = new LinkedHashMap();
        final String label = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.msp.dashboard.billedtime");
        data = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map data1 = new HashMap();
                while (rs.next()) {
                    long revenue = rs.getLong(1);
                    data1.put(label, getValueInK(revenue) + " h");
                }
                return data1;
            }
        });
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("Data", data);
        return chartProperties;
    }

    /**
     * getMSinitMap(type, true) prefills each period with a two-element list. Each row writes
     * billable time to index 0 and non-billable time to index 1, matching the order of
     * getTimeSpentSeriesName and getTimeSpentSeriesColour. Year rows are (year, month, billable,
     * non-billable), and week rows are (week, billable, non-billable).
     */
    private Map getTimeSpentData(SelectQuery query, final String type) throws Exception {

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DATE, 1);
                Map seriesData = new HashMap();
                try {
                    seriesData = getMSinitMap(type, true);
                    double billabletime = 0;
                    double nonbillabletime = 0;
                    while (rs.next()) {
                        if (type.contains("year")) {
                            double year = rs.getDouble(1);
                            double month = rs.getDouble(2) - 1;
                            billabletime = rs.getDouble(3);
                            nonbillabletime = rs.getDouble(4);
                            cal.set(Calendar.YEAR, (int) year);
                            cal.set(Calendar.MONTH, (int) month);
                        } else {
                            int week = rs.getInt(1);
                            cal.set(Calendar.WEEK_OF_YEAR, week);
                            billabletime = rs.getDouble(2);
                            nonbillabletime = rs.getDouble(3);
                        }
                        // Only prefilled buckets are updated, so rows for periods outside the
                        // initial range are dropped silently.
                        if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null) {
                            ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                            monthData.set(0, String.format("%.2f", billabletime));
                            monthData.set(1, String.format("%.2f", nonbillabletime));
                        }
                    }
                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error in getting time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });

        timeSpentData.put("dataSeriesNames", getTimeSpentSeriesName());
        timeSpentData.put("dataSeriesColor", getTimeSpentSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("numberSuffix", " h");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }

    /**
     * One entry per technician, keyed by user name, holding column 2 at index 0 and column 3 at
     * index 1. A missing name becomes the "not assigned" label, and two technicians with the same
     * name collapse into one entry, with the later row kept. Series names and colours are reused
     * from the time-spent chart.
     */
    private Map getTechTimeSpentData(SelectQuery query) throws Exception {

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map seriesData = new HashMap();
                try {
                    while (rs.next()) {

                        long technicianid = rs.getLong(1);
                        String technicianName = ServiceDeskUtil.getInstance().getUserName(technicianid);
                        if (technicianName == null) {
                            technicianName = ResourcesUtil.getInstance().getResourceBundle().getString("sdp.request.common.notassigned");
                        }
                        double reqTimespent = rs.getDouble(2);
                        double serTimespent = rs.getDouble(3);

                        // The list is seeded with two "0" entries so that set(0) and set(1) have
                        // positions to replace.
                        ArrayList timeData = new ArrayList();
                        timeData.add("0");
                        timeData.add("0");
                        seriesData.put(technicianName, timeData);
                        timeData.set(0, String.format("%.2f", reqTimespent));
                        timeData.set(1, String.format("%.2f", serTimespent));
                    }
                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error in getting tech time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });

        timeSpentData.put("dataSeriesNames", getTimeSpentSeriesName());
        timeSpentData.put("dataSeriesColor", getTimeSpentSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("numberSuffix", " h");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }

    /**
     * Each row carries one period, an hour value and a flag column (4 for year types, 3 for week
     * types). The flag sends the hours to index 0 (service request) or index 1 (incident), so a
     * period needs two rows to fill both bars. Example: (Y, 5, 2.0, true) and (Y, 5, 1.5, false)
     * give that month ["2.00", "1.50"].
     */
    private Map getReqSerTimeSpentData(SelectQuery query, final String type) throws Exception {

        Map timeSpentData = new LinkedHashMap();
        Map seriesData1 = new LinkedHashMap();
        seriesData1 = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DATE, 1);
                Map seriesData = new HashMap();
                try {
                seriesData = getMSinitMap(type, true);

                // These persist across rows, but only the slot chosen by the current row's flag is
                // written, so a stale value never lands in the other slot.
                double servicereqtime = 0;
                double incidentreqtime = 0;
                while (rs.next()) {
                    boolean isServiceReq;
                    if (type.contains("year")) {
                        double year = rs.getDouble(1);
                        double month = rs.getDouble(2) - 1;
                        cal.set(Calendar.YEAR, (int) year);
                        cal.set(Calendar.MONTH, (int) month);
                        isServiceReq = rs.getAsBoolean(4);
                        if (isServiceReq) {
                            servicereqtime = (rs.getDouble(3));
                        } else {
                            incidentreqtime = (rs.getDouble(3));
                        }
                    } else {
                        int week = rs.getInt(1);
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        isServiceReq = rs.getAsBoolean(3);
                        if (isServiceReq) {
                            servicereqtime = (rs.getDouble(2));
                        } else {
                            incidentreqtime = (rs.getDouble(2));
                        }
                    }
                    // As in the time-spent chart, rows for periods without a prefilled bucket are
                    // ignored.
                    if (seriesData.get(getDisplayValue(cal, getDisplayType(type))) != null) {
                        ArrayList monthData = (ArrayList) seriesData.get(getDisplayValue(cal, getDisplayType(type)));
                        if (isServiceReq) {
                            monthData.set(0, String.format("%.2f", servicereqtime));
                        } else {
                            monthData.set(1, String.format("%.2f", incidentreqtime));
                        }
                    }
                }
                } catch (SQLException e) {
                    throw e;
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Error in getting time spent widget data {0}", ex.getMessage());
                    ex.printStackTrace();
                }
                return seriesData;
            }
        });
        // The name and colour lists are positional: index 0 is service requests and index 1 is
        // incidents, matching the slots written above.
        timeSpentData.put("dataSeriesNames", getSerReqSeriesName());
        timeSpentData.put("dataSeriesColor", getSerReqSeriesColour());
        timeSpentData.put("legendPosition", "bottom");
        timeSpentData.put("numberSuffix", " h");
        timeSpentData.put("MSColumn3DDataProperties", seriesData1);
        timeSpentData.put("showValues", "0");
        return timeSpentData;
    }


    /**
     * Order must match the slot indices used by getReqSerTimeSpentData: service requests first,
     * incidents second.
     */
    private ArrayList getSerReqSeriesName() throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames = new ArrayList();
        dataSeriesNames.add(bnd.getString("sdp.requests.viewrequest.servicerequests"));
        dataSeriesNames.add(bnd.getString("sdp.requests.view.incidentrequest"));
        return dataSeriesNames;
    }

    /**
     * Order must match the slot indices used by getTimeSpentData: billable first, non-billable
     * second.
     */
    private ArrayList getTimeSpentSeriesName() throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesNames = new ArrayList();
        dataSeriesNames.add(bnd.getString("sdp.msp.billable"));
        dataSeriesNames.add(bnd.getString("sdp.msp.nonbillable"));
        return dataSeriesNames;
    }

    /**
     * Colour codes paired by position with getTimeSpentSeriesName.
     */
    private ArrayList getTimeSpentSeriesColour() throws Exception {
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("378AFF");
        dataSeriesColor.add("FFA32F");
        return dataSeriesColor;
    }

    /**
     * Colour codes paired by position with getSerReqSeriesName.
     */
    private ArrayList getSerReqSeriesColour() throws Exception {
        ResourcesUtil.getInstance().getResourceBundle();
        ArrayList dataSeriesColor = new ArrayList();
        dataSeriesColor.add("616A72");
        dataSeriesColor.add("B764D2");
        return dataSeriesColor;
    }
}
