package com.calvodex.servicedesk.dashboard.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the JFreeChart dataset a report chart is drawn from into the JSON that the fusion chart
 * view reads: "graphType", "chart" (axis names and flags), and either "data" (one series:
 * label/value pairs) or "categories" and "dataset" (several series, the MSChart structure of
 * StackedJsonDataProperties).
 */
public class JFreeDatasetToFusionDataConvertor {

    private static JFreeDatasetToFusionDataConvertor convertor = null;

    /** The kind of JFreeChart dataset handed in. */
    public enum JFreeDataTypeEnum {
        PIE_DATASET, CATEGORY_DATASET, TIMESERIES_COLLECTION
    }

    /**
     * The chart type asked for: its name for one series and, where there is one, for several.
     * The constants are shared, so showValInPercentage stays set until a caller sets it again.
     */
    public enum GraphTypeEnum {
        PIE("Pie2D", null),
        DOUGHNUT("Doughnut2D", null),
        COLUMN("Column2D", "MSColumn2D"),
        BAR("Bar2D", "MSBar2D"),
        STACKED_COLUMN("StackedColumn2D", "StackedColumn2D"),
        STACKED_BAR("StackedBar2D", "StackedBar2D"),
        MSCOLUMN("MSColumn2D", "MSColumn2D"),
        LINE("Line", "MSLine"),
        MSLINE("MSLine", "MSLine"),
        AREA("Area2D", "MSArea"),
        MSAREA("MSArea", "MSArea"),
        STEP("MSStepLine", "MSStepLine");

        private final String singleSeriesName;
        private final String multiSeriesName;
        private boolean valInPercentage = false;

        GraphTypeEnum(String singleSeriesName, String multiSeriesName) {
            this.singleSeriesName = singleSeriesName;
            this.multiSeriesName = multiSeriesName;
        }

        public void showValInPercentage(boolean valInPercentage) {
            this.valInPercentage = valInPercentage;
        }

        public boolean isValInPercentage() {
            return valInPercentage;
        }

        /** Whether graphName is this type's chart, for one series or several. */
        boolean isNamed(String graphName) {
            return graphName.equals(singleSeriesName) || graphName.equals(multiSeriesName);
        }

        /** Multi-series types always take the categories/dataset structure. */
        boolean isMultiSeries() {
            return singleSeriesName.equals(multiSeriesName);
        }
    }

    public static synchronized JFreeDatasetToFusionDataConvertor getInstance() {
        if (convertor == null) {
            convertor = new JFreeDatasetToFusionDataConvertor();
        }
        return convertor;
    }

    /**
     * @param dataset the chart's dataset, of the kind dataType names
     * @param axisNames x-axis and y-axis names; empty for pie charts
     */
    public JSONObject getFusionDataForJFreeDataset(Dataset dataset, String[] axisNames, JFreeDataTypeEnum dataType, GraphTypeEnum graphType) throws Exception {
        JSONObject chart = new JSONObject();
        if (axisNames != null && axisNames.length > 0 && axisNames[0] != null) {
            chart.put("xAxisName", axisNames[0]);
        }
        if (axisNames != null && axisNames.length > 1 && axisNames[1] != null) {
            chart.put("yAxisName", axisNames[1]);
        }
        chart.put("showPercentValues", graphType.isValInPercentage() ? "1" : "0");
        JSONObject json = new JSONObject();
        json.put("chart", chart);
        String graphName = graphType.singleSeriesName;
        if (dataType == JFreeDataTypeEnum.PIE_DATASET) {
            PieDataset pie = (PieDataset) dataset;
            JSONArray data = new JSONArray();
            for (int i = 0; i < pie.getItemCount(); i++) {
                Number value = pie.getValue(i);
                if (value != null) {
                    data.put(dataJson(String.valueOf(pie.getKey(i)), value));
                }
            }
            json.put("data", data);
        }
        else if (dataType == JFreeDataTypeEnum.CATEGORY_DATASET) {
            CategoryDataset cd = (CategoryDataset) dataset;
            if (cd.getRowCount() <= 1 && !graphType.isMultiSeries()) {
                JSONArray data = new JSONArray();
                for (int c = 0; c < cd.getColumnCount(); c++) {
                    Number value = cd.getRowCount() == 0 ? null : cd.getValue(0, c);
                    data.put(dataJson(String.valueOf(cd.getColumnKey(c)), value == null ? 0 : value));
                }
                json.put("data", data);
            }
            else {
                graphName = graphType.multiSeriesName != null ? graphType.multiSeriesName : graphName;
                Map<String, Number[]> series = new LinkedHashMap<String, Number[]>();
                List columns = cd.getColumnKeys();
                for (int r = 0; r < cd.getRowCount(); r++) {
                    Number[] values = new Number[columns.size()];
                    for (int c = 0; c < columns.size(); c++) {
                        values[c] = cd.getValue(r, c);
                    }
                    series.put(String.valueOf(cd.getRowKey(r)), values);
                }
                putMultiSeries(json, columns, series);
            }
        }
        else {
            TimeSeriesCollection tsc = (TimeSeriesCollection) dataset;
            graphName = graphType.multiSeriesName;
            // Categories are every period that any series holds, in time order.
            java.util.TreeSet periods = new java.util.TreeSet();
            for (int s = 0; s < tsc.getSeriesCount(); s++) {
                periods.addAll(tsc.getSeries(s).getTimePeriods());
            }
            List columns = new java.util.ArrayList(periods);
            Map<String, Number[]> series = new LinkedHashMap<String, Number[]>();
            for (int s = 0; s < tsc.getSeriesCount(); s++) {
                TimeSeries ts = tsc.getSeries(s);
                Number[] values = new Number[columns.size()];
                for (int c = 0; c < columns.size(); c++) {
                    values[c] = ts.getValue((org.jfree.data.time.RegularTimePeriod) columns.get(c));
                }
                series.put(String.valueOf(ts.getKey()), values);
            }
            putMultiSeries(json, columns, series);
        }
        json.put("graphType", graphName);
        return json;
    }

    private void putMultiSeries(JSONObject json, List columns, Map<String, Number[]> series) throws Exception {
        JSONArray category = new JSONArray();
        for (Object column : columns) {
            category.put(new JSONObject().put("label", String.valueOf(column)));
        }
        json.put("categories", new JSONArray().put(new JSONObject().put("category", category)));
        JSONArray datasetArr = new JSONArray();
        for (Map.Entry<String, Number[]> entry : series.entrySet()) {
            JSONArray data = new JSONArray();
            for (int c = 0; c < columns.size(); c++) {
                Number value = entry.getValue()[c];
                data.put(dataJson(String.valueOf(columns.get(c)), value == null ? 0 : value));
            }
            datasetArr.put(new JSONObject().put("seriesname", entry.getKey()).put("data", data));
        }
        json.put("dataset", datasetArr);
    }

    private JSONObject dataJson(String label, Number value) throws Exception {
        JSONObject dataJson = new JSONObject();
        dataJson.put("label", label);
        dataJson.put("value", value.toString());
        return dataJson;
    }
}
