/*
 * Builds report charts from a HashMap of properties whose "dataset" entry holds a JFreeChart pie,
 * category or time-series dataset, and returns the result in a Hashtable. When "isFusionChart" is
 * "true", each builder hands the dataset to JFreeDatasetToFusionDataConvertor and returns only its
 * JSON under "fusionData". Otherwise it configures a JFreeChart plot and stores ReportUtil's
 * encoded image under "encodedImg". The tooltip flag selects a larger view: it skips the private
 * reducers that cap slices or categories and fold the rest into "Others", starts from fixed image
 * sizes that grow with the data, and adds a URL-encoded HTML image map under "htmlToolTip". Most
 * category builders first fill missing cells with zero in place, which lets the bar reducer sum
 * cells without null checks.
 */
package com.adventnet.servicedesk.reports.utils;

import com.calvodex.servicedesk.dashboard.util.JFreeDatasetToFusionDataConvertor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryStepRenderer;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.LevelRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.json.JSONObject;

public class ChartGenerator
{
    /**
     * ReportUtil instance fetched once when the class loads; every image-producing builder reads
     * chartWidth and chartHeight from its report settings through this field.
     */
    private static ReportUtil reportUtil = ReportUtil.getInstance();
    
    /**
     * Item labels on category charts show the series (row) key of each item instead of its value,
     * so every bar, point or step carries its series name.
     */
    static class LabelGenerator extends StandardCategoryItemLabelGenerator {
    	public String generateItemLabel(CategoryDataset dataset, int series,
    			int category) {
    		return dataset.getRowKey(series).toString();
    	}
    }

    /**
     * XY counterpart of LabelGenerator, used by the time-series chart: each point's label is its
     * series key.
     */
    static class XYLabelGenerator extends StandardXYItemLabelGenerator {
    	public String generateLabel(XYDataset dataset, int series, int item) {
    		return dataset.getSeriesKey(series).toString();
    	}

    	/**
    	 * Returns the row key of a category dataset, the same text LabelGenerator produces.
    	 */
    	public String generateItemLabel(CategoryDataset dataset, int series,
    			int category) {
    		return dataset.getRowKey(series).toString();
    	}
    }

    /**
     * Caps a pie dataset for the non-tooltip image. With more than 20 items it copies items 0 to
     * 20 (21 slices) into a new dataset and adds one "Others" slice holding the sum of the
     * remaining items. With 20 or fewer it returns the same instance. data_type picks the numeric
     * type of the sum. Example: 30 items keep 21 slices and fold 9 into Others, giving 22 slices.
     */
    private static DefaultPieDataset parseDataset(final DefaultPieDataset dataset,final String data_type) throws Exception {
        final int item_count = dataset.getItemCount();
        if (item_count > 20) {
            final DefaultPieDataset newdt = new DefaultPieDataset();
            for (int i = 0; i <= 20; ++i) {
                newdt.setValue(dataset.getKey(i), dataset.getValue(i));
            }
            // Stays null for any data_type other than the three handled class names; in that case
            // no Others slice is added and items from index 21 on are simply left out.
            Number total = null;
            if ("java.lang.Double".equals(data_type)) {
                double d = 0.0;
                for (int i = 21; i < item_count; ++i) {
                    d += dataset.getValue(i).doubleValue();
                }
                total = new Double(d);
            }
            else if ("java.lang.Long".equals(data_type)) {
                long l = 0L;
                for (int i = 21; i < item_count; ++i) {
                    l += dataset.getValue(i).longValue();
                }
                total = new Long(l);
            }
            else if ("java.lang.Integer".equals(data_type)) {
                int i = 0;
                for (int j = 21; j < item_count; ++j) {
                    i += dataset.getValue(j).doubleValue();
                }
                total = new Integer(i);
            }
            System.out.println(" total = " + total);
            if (total != null) {
                // Added after the 21 copied slices, so Others comes last in the dataset's key
                // order.
                newdt.setValue("Others", total);
            }
            return newdt;
        }
        return dataset;
    }
    
    /**
     * Builds a ring (doughnut) chart from a DefaultPieDataset. Without tooltip the dataset is
     * first reduced by parseDataset. A display_format of 2 switches labels and tooltips from raw
     * values to percentages. Returns either the fusion JSON or the encoded image, plus the image
     * map when tooltip is set.
     */
    public static Hashtable generateRingChart(final HashMap prop,final boolean tooltip) throws Exception {
    	DefaultPieDataset dataset = (DefaultPieDataset) prop.get("dataset");
        // The tooltip view keeps every slice; further down, the image is enlarged to fit them.
        if(!tooltip){
            dataset =parseDataset((DefaultPieDataset) prop.get("dataset"), (String) prop.get("data_type"));
        }
        final Hashtable hash = new Hashtable(2);
        // display_format is cast to Long, so any other type stored under that key throws here. The
        // value 2 selects percentage display in both the fusion path and the image path.
        final Long format = (Long) prop.get("display_format");
        
        if(("true".equals(prop.get("isFusionChart")))){
        	// The DOUGHNUT constant is the only graph type this method hands to the converter.
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum gTypeEnum = JFreeDatasetToFusionDataConvertor.GraphTypeEnum.DOUGHNUT;
        	JSONObject finalJson;
        	// An enum constant is a single shared instance, so the percentage flag set on it is
        	// seen by every caller. Holding the constant's lock across both the flag change and
        	// the conversion keeps another call that locks the same constant from flipping the
        	// flag in between.
        	synchronized (gTypeEnum) {
        	if(new Long(2).equals(format)){
        		gTypeEnum.showValInPercentage(true);
        	}
        	else{
        		gTypeEnum.showValInPercentage(false);
        	}
            // Pie data has no axes, so an empty axis-name array is passed.
            finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[0],JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.PIE_DATASET, gTypeEnum);
        	}
            hash.put("fusionData", finalJson);
            return hash;
        }
        
        final RingPlot plot = new RingPlot(dataset);
        plot.setForegroundAlpha(0.5f);
        plot.setNoDataMessage("No data to display");
        // Null values get no section at all, rather than an empty one.
        plot.setIgnoreNullValues(true);
        // {0} is the section key and {1} its value, for example "Open = 12". These tooltips appear
        // only in the image map built for the tooltip view.
        plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1}"));
        // Every slice's image-map link uses the prefix "#", so the areas point at a fragment of
        // the current page.
        plot.setURLGenerator(new StandardPieURLGenerator("#"));
        // The null check is redundant with equals but keeps the intent plain. Format 2 replaces
        // both the label generator and the tooltip generator set above.
        if (format != null && new Long(2).equals(format)) {
            final NumberFormat n = NumberFormat.getNumberInstance();
            // {2} is the section's percentage of the total. It is formatted by the percent format
            // that ReportUtil supplies for ring labels, while n formats the raw value, which this
            // pattern does not show.
            plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {2}", n, ReportUtil.getInstance().roundOffForRingChartLabel()));
            plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {2}"));
        }
        final GradientPaint gp = new GradientPaint(250.0f, 0.0f, Color.white, 100.0f, 300.0f, new Color(222, 218, 222, 220));
        plot.setBackgroundPaint(new Color(255, 255, 255));
        plot.setOutlinePaint(new Color(255, 255, 255));
        // The false argument omits the legend, so slice names appear only in section labels and
        // tooltips.
        final JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(new Color(255, 255, 255));
        int width;
        // The chained assignment first gives width the chartWidth setting, and the next line
        // replaces height with chartHeight. Both settings must be Integer values for the (int)
        // cast to unbox.
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        // The tooltip view starts from a fixed 850 by 550 image and ignores both the settings and
        // any widget size.
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            // The entity collection records each slice's area when the chart is drawn with this
            // info. getImageMap reads those entries afterwards.
            info = new ChartRenderingInfo(new StandardEntityCollection());
            // Past 20 slices, each extra slice adds 8 px of width and 5 px of height. For example,
            // 30 slices give 850 + 80 = 930 by 550 + 50 = 600.
            if (dataset.getItemCount() > 20) {
                width = 850 + (dataset.getItemCount() - 20) * 8;
                height = 550 + (dataset.getItemCount() - 20) * 5;
            }
        }
        // info is non-null only in the tooltip view, so entity collection happens only there.
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            // The image map is named "chart" and URL-encoded as UTF-8 before it is stored. It is
            // read after the image call that was handed info.
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    
    /**
     * Flat pie version of generateRingChart with the same reduction, fusion handling, sizing and
     * image map. It uses a PiePlot and the pie percent format from ReportUtil.
     */
    public static Hashtable generate2DPieChart(final HashMap prop,final boolean tooltip) throws Exception {
    	DefaultPieDataset dataset = (DefaultPieDataset) prop.get("dataset");
        if(!tooltip){
            dataset =parseDataset((DefaultPieDataset) prop.get("dataset"), (String) prop.get("data_type"));
        }
        final Hashtable hash = new Hashtable(2);
        final Long format = (Long) prop.get("display_format");
        
        if(("true".equals(prop.get("isFusionChart")))){
        	// Uses the PIE constant, which generate3DPieChart also locks, so the two builders take
        	// turns setting its percentage flag. The ring chart's DOUGHNUT constant has a separate
        	// lock.
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum gTypeEnum = JFreeDatasetToFusionDataConvertor.GraphTypeEnum.PIE;
        	JSONObject finalJson;
        	synchronized (gTypeEnum) {
        	if(new Long(2).equals(format)){
        		gTypeEnum.showValInPercentage(true);
        	}
        	else{
        		gTypeEnum.showValInPercentage(false);
        	}
            finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[0],JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.PIE_DATASET, gTypeEnum);
        	}
            hash.put("fusionData", finalJson);
            return hash;
        }
        
        // The slice styling below matches the ring chart: half-transparent slices, null values
        // skipped, and key = value tooltips.
        final PiePlot plot = new PiePlot(dataset);
        plot.setForegroundAlpha(0.5f);
        plot.setNoDataMessage("No data to display");
        plot.setIgnoreNullValues(true);
        plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1}"));
        plot.setURLGenerator(new StandardPieURLGenerator("#"));
        if (format != null && new Long(2).equals(format)) {
            final NumberFormat n = NumberFormat.getNumberInstance();
            // The percent format comes from roundOffForPieChartLabel, shared with the 3D pie,
            // rather than the ring-chart variant.
            plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {2}", n, ReportUtil.getInstance().roundOffForPieChartLabel()));
            plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {2}"));
        }
        final GradientPaint gp = new GradientPaint(250.0f, 0.0f, Color.white, 100.0f, 300.0f, new Color(222, 218, 222, 220));
        // White plot background and outline, matching the chart background set below.
        plot.setBackgroundPaint(new Color(255, 255, 255));
        plot.setOutlinePaint(new Color(255, 255, 255));
        final JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(new Color(255, 255, 255));
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        // Same fixed tooltip starting size as the other pie builders, enlarged further below when
        // there are many slices.
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            // Example: 25 slices give 850 + 40 = 890 px wide by 550 + 25 = 575 px tall.
            if (dataset.getItemCount() > 20) {
                width = 850 + (dataset.getItemCount() - 20) * 8;
                height = 550 + (dataset.getItemCount() - 20) * 5;
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    
    /**
     * 3D pie variant of generate2DPieChart, differing only in the PiePlot3D and its depth. Its
     * fusion output uses the same PIE type, so in the fusion path the 2D and 3D charts produce the
     * same kind of JSON.
     */
    public static Hashtable generate3DPieChart(final HashMap prop,final boolean tooltip) throws Exception {
        DefaultPieDataset dataset = (DefaultPieDataset) prop.get("dataset");
        if(!tooltip){
            dataset = parseDataset((DefaultPieDataset) prop.get("dataset"), (String) prop.get("data_type"));
        }
        final Hashtable hash = new Hashtable(2);
        final Long format = (Long) prop.get("display_format");
        
        if(("true".equals(prop.get("isFusionChart")))){
        	// Shares the PIE constant, and therefore its lock and percentage flag, with
        	// generate2DPieChart.
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum gTypeEnum = JFreeDatasetToFusionDataConvertor.GraphTypeEnum.PIE;
        	JSONObject finalJson;
        	synchronized (gTypeEnum) {
        	if(new Long(2).equals(format)){
        		gTypeEnum.showValInPercentage(true);
        	}
        	else{
        		gTypeEnum.showValInPercentage(false);
        	}
            finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[0],JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.PIE_DATASET, gTypeEnum);
        	}
            hash.put("fusionData", finalJson);
            return hash;
        }
        
        final PiePlot3D plot = new PiePlot3D(dataset);
        // Depth of the 3D effect as a fraction of the plot height, about 5 percent here.
        plot.setDepthFactor(0.05000000074505806);
        plot.setForegroundAlpha(0.5f);
        plot.setNoDataMessage("No data to display");
        plot.setIgnoreNullValues(true);
        plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {1}"));
        plot.setURLGenerator(new StandardPieURLGenerator("#"));
        // Percentage mode uses the same label and tooltip patterns as the flat pie.
        if (format != null && new Long(2).equals(format)) {
            final NumberFormat n = NumberFormat.getNumberInstance();
            plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {2}", n, ReportUtil.getInstance().roundOffForPieChartLabel()));
            plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0} = {2}"));
        }
        final GradientPaint gp = new GradientPaint(250.0f, 0.0f, Color.white, 100.0f, 300.0f, new Color(222, 218, 222, 220));
        plot.setBackgroundPaint(new Color(255, 255, 255));
        plot.setOutlinePaint(new Color(255, 255, 255));
        final JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(new Color(255, 255, 255));
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            // Example: 21 slices give 858 by 555, one step past the 20-slice threshold.
            if (dataset.getItemCount() > 20) {
                width = 850 + (dataset.getItemCount() - 20) * 8;
                height = 550 + (dataset.getItemCount() - 20) * 5;
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    
    
    /**
     * Writes 0.0 into every cell whose value is null and returns the same dataset instance it was
     * given. The caller's dataset held in prop is therefore changed too. Example: rows A and B
     * with columns X and Y, where only A/X is set, gain zeros at B/X, A/Y and B/Y.
     */
    private static DefaultCategoryDataset fillEmptyRowValue(final DefaultCategoryDataset dataset) throws Exception {
    	int col = dataset.getColumnCount();
    	int row = dataset.getRowCount();    	
    	
    	System.out.println("ROW COUNT = "+row);    	
    	System.out.println("COL COUNT = "+col);
    	
    	// Walks every column and, within it, every row. The row and column counts read above stay
    	// correct because filling cells adds no new keys.
    	for(int j=0; j<col; ++j){
    		for(int i=0; i<row; ++i){
    			
    			if(dataset.getValue(i,j) == null){
    				// addValue with an existing row key and column key only sets that cell, so the
    				// dataset's shape and the loop bounds do not change.
    				dataset.addValue(0.0d, dataset.getRowKey(i), dataset.getColumnKey(j));
    			}
    			
    		}
    	}
    	
        return dataset;    	
    }
    
    /**
     * Keeps only the first 18 categories (columns 0 to 17) when there are more than 18, copying
     * every row for them. Later categories are dropped and no Others entry is added. Example: 25
     * columns leave 18. With 18 or fewer columns the input instance is returned.
     */
    private static DefaultCategoryDataset parseLineAreaDataset(final DefaultCategoryDataset dataset) throws Exception {
    	int row = dataset.getRowCount();
    	int col = dataset.getColumnCount();
    	
    	if(col > 18){
    		final DefaultCategoryDataset dcd = new DefaultCategoryDataset();
    		
    		int j1 = 0;
    		
    		// The copy runs column by column, so categories keep their original order in the new
    		// dataset.
    		for(j1=0; j1<col; ++j1){
    			if(j1 == 18) break;
    			for(int i1=0; i1<row; ++i1){
    				// Cell values are copied unchanged, including the zeros that fillEmptyRowValue
    				// wrote in both callers.
    				dcd.setValue(dataset.getValue(i1,j1),dataset.getRowKey(i1),dataset.getColumnKey(j1));
    			}
    		}
    		
    		return dcd;
    	}
    	
    	return dataset;
    }
    
    /**
     * Caps a stacked bar dataset at maxColumnsBarChart categories. When there are more columns
     * than that, it copies the first maxCol - 1 columns and adds the sum of every cell in the
     * remaining columns as one value under both the row key and the column key "Others". Example:
     * maxCol 10 and 15 columns keep columns 0 to 8 and fold columns 9 to 14, giving ten
     * categories.
     */
    private static DefaultCategoryDataset parseBarChartStacked(final DefaultCategoryDataset dataset,final String data_type) throws Exception {
    	int row = dataset.getRowCount();
    	int col = dataset.getColumnCount();
    	
    	int maxCol = ReportUtil.getInstance().maxColumnsBarChart();
    	
    	if(col > maxCol){
    		final DefaultCategoryDataset dcd = new DefaultCategoryDataset();
    		
    		int j1 = 0;
    		
    		// For a positive maxCol the break leaves j1 at maxCol - 1, the first folded column,
    		// where the sums below begin.
    		for(j1=0; j1<col; ++j1){
    			if(j1 == (maxCol-1)) break;
    			for(int i1=0; i1<row; ++i1){
    				// Missing cells are skipped rather than copied, because the stacked builders
    				// do not run fillEmptyRowValue first. They stay missing in the new dataset.
    				if(dataset.getValue(i1,j1) == null) continue;
    				dcd.setValue(dataset.getValue(i1,j1),dataset.getRowKey(i1),dataset.getColumnKey(j1));
    			}
    		}
    		// Stays null for an unrecognised data_type; the folded columns are then dropped with
    		// no Others entry.
    		Number num = null;
    		
    		if("java.lang.Long".equals(data_type)){
        		long l = 0; 
        		for (int j = j1; j < col; ++j) {
        			for(int i = 0; i < row; ++i){
        				// Null cells add nothing to the folded total.
        				if(dataset.getValue(i,j) == null) continue;
        				l += dataset.getValue(i,j).longValue();
        			}	
        		}
        		num = new Long(l);
        	}
        	else if("java.lang.Integer".equals(data_type)){
        		int in = 0; 
        		for (int j = j1; j < col; ++j) {
        			for(int i = 0; i < row; ++i){
        				if(dataset.getValue(i,j) == null) continue;
        				in += dataset.getValue(i,j).intValue();
        			}	
        		}
        		num = new Integer(in);
        	}
        	else if("java.lang.Double".equals(data_type)){
    			double d = 0.0d;
    			for (int j = j1; j < col; ++j) {
        			for(int i = 0; i < row; ++i){
        				if(dataset.getValue(i,j) == null) continue;
        				d += dataset.getValue(i,j).doubleValue();
        			}
        		}
    			num = new Double(d);
        	}
            
            // Others is both the row key and the column key, so the folded tail appears as a
            // single segment in a final category of its own.
            if(num != null)
               dcd.setValue(num,"Others", "Others");
            
    		return dcd;
    	}
    	
    	return dataset;
    }
    
    /**
     * Caps a bar dataset when its cell count (rows times columns) exceeds maxColumnsBarChart. It
     * copies cells column by column until it reaches the first cell whose 1-based column index
     * times 1-based row index equals maxCol exactly. That cell and every later one are folded into
     * one Others value. Returns the input instance when the cell count is within the limit.
     */
    private static DefaultCategoryDataset parseDefaultCategoryDataset(final DefaultCategoryDataset dataset,final String data_type) throws Exception {
    	int col = dataset.getColumnCount();
    	int row = dataset.getRowCount();
    	
    	int maxCol = ReportUtil.getInstance().maxColumnsBarChart();
    	
    	if((col*row) > maxCol){
    		final DefaultCategoryDataset dcd = new DefaultCategoryDataset();
    		
    		int i1 = 0;
    		int j1 = 0;
    		
    		// Copy cells until the product of the 1-based indices reaches maxCol
    		outer:
    		for(j1=0; j1<col; ++j1){
    			for(i1=0; i1<row; ++i1){
    				// Example with maxCol 10, 4 rows and 5 columns: the products in column 5 are 5
    				// and then 10, so the loops stop at row 2 of column 5. That leaves 17 cells
    				// copied and the last 3 cells of column 5 summed into Others. If no cell's
    				// product equals maxCol, the loops run to the end and the Others total below
    				// is zero.
    				if(((j1+1)*(i1+1)) == maxCol){
    					System.out.println("Breaking....");
    					break outer;
    				}
    				dcd.setValue(dataset.getValue(i1,j1),dataset.getRowKey(i1),dataset.getColumnKey(j1));
    			}
    		}
    		
    		
    		System.out.println("BAR DATA_TYPE = "+data_type+" "+j1);
    		System.out.println("BAR DATA_TYPE = "+data_type+" "+i1);
    		
    		// Stays null for an unrecognised data_type; then only the copied cells remain.
    		Number num = null;
    		
    		if("java.lang.Long".equals(data_type)){
        		long l = 0; 
        		for (int j = j1; j < col; ++j) {
        			for(int i = i1; i < row; ++i){
        				// There are no null checks here. This relies on fillEmptyRowValue having
        				// run first, which both bar builders do before calling this method.
        				l += dataset.getValue(i,j).longValue();
        			}
        			// Only the first folded column starts at the break row. Resetting i1 to 0
        			// makes every later column sum from its first row.
        			i1 = 0;	
        		}
        		num = new Long(l);
        	}
        	else if("java.lang.Integer".equals(data_type)){
        		int in = 0; 
        		for (int j = j1; j < col; ++j) {
        			for(int i = i1; i < row; ++i){
        				in += dataset.getValue(i,j).intValue();
        			}
        			i1 = 0;	
        		}
        		num = new Integer(in);
        	}
        	else if("java.lang.Double".equals(data_type)){
        		double d = 0.0d;
        		for (int j = j1; j < col; ++j) {
        			for(int i = i1; i < row; ++i){
        				d += dataset.getValue(i,j).doubleValue();
        			}
        			i1 = 0;	
        		}
        		num = new Double(d);
        	}
            
            if(num != null){
            	// With several categories, Others becomes a category of its own. With a single
            	// category, the total joins that category as an extra Others series.
            	if(col > 1)
            	   dcd.setValue(num,"Others", "Others");
            	else
            	   dcd.setValue(num,"Others",dataset.getColumnKey(0));	
            }
            
    		return dcd;
    	}
    	
    	return dataset;
    }
    
    /**
     * Builds a flat bar chart, vertical when barChartBy is "V" and horizontal otherwise. Missing
     * cells are zero-filled in place; then, without tooltip, the cells are capped by
     * parseDefaultCategoryDataset. Item labels show the series name, an optional target band is
     * drawn behind the bars, and the tooltip image grows with the number of series.
     */
    public static Hashtable generateBarChart(final HashMap prop,final boolean tooltip) throws Exception {
        DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
        // Filling empty row value
        dataset = fillEmptyRowValue(dataset);
        
        if(!tooltip){
            // To parse Default Category Dataset 
        	dataset = parseDefaultCategoryDataset(dataset, (String) prop.get("data_type"));
        }
               
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final String barChartBy = (String) prop.get("barChartBy");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
        	// Fusion output uses COLUMN for "V" and BAR for any other barChartBy value, null
        	// included. The axis names are passed along with the data.
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum graphType = "V".equals(barChartBy) ? JFreeDatasetToFusionDataConvertor.GraphTypeEnum.COLUMN: JFreeDatasetToFusionDataConvertor.GraphTypeEnum.BAR;
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, graphType);
            hash.put("fusionData", finalJson);
            return hash;
        }

        JFreeChart chart = null;

        // The three true flags turn on the legend, tooltips and URLs in the chart the factory
        // creates.
        if ("V".equals(barChartBy))
            chart = ChartFactory.createBarChart("", xCol, yCol, dataset, PlotOrientation.VERTICAL, true, true, true);
        else
            chart = ChartFactory.createBarChart("", xCol, yCol, dataset, PlotOrientation.HORIZONTAL, true, true, true);

        chart.setBackgroundPaint(Color.white);
        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the value axis ticks on whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // The factory's renderer is a BarRenderer, so this cast holds.
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(true);
        final GradientPaint gp0 = new GradientPaint(0.0f, 0.0f, Color.blue, 0.0f, 0.0f, Color.lightGray);
        final GradientPaint gp2 = new GradientPaint(0.0f, 0.0f, Color.green, 0.0f, 0.0f, Color.lightGray);
        final GradientPaint gp3 = new GradientPaint(0.0f, 0.0f, Color.red, 0.0f, 0.0f, Color.lightGray);
        // Each bar is capped at 5 percent of the available axis length, so a chart with few
        // categories still draws narrow bars.
        renderer.setMaximumBarWidth(0.05d);
        // A target band is drawn only when barYtargetFrom is present and not empty. barYtargetTo
        // is then parsed as well and must also hold a number; otherwise the method throws before
        // any image is made.
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	// White range gridlines on the white plot background blend in, so the band stands out
        	// as the range guide.
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	// Layer.BACKGROUND puts the band behind the bars.
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        
        ItemLabelPosition p = null;

        // Vertical bars keep the default label position. Horizontal bars anchor labels outside the
        // bar end at OUTSIDE1 with TOP_LEFT text.
        if ("V".equals(barChartBy))
            p = new ItemLabelPosition();
        else
            p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE1, TextAnchor.TOP_LEFT);

        renderer.setPositiveItemLabelPosition(p);
        renderer.setItemURLGenerator(new StandardCategoryURLGenerator("#"));
        final CategoryAxis domainAxis = plot.getDomainAxis();
        // Category labels rotate upward by 0.5235987755982988 radians (pi/6, or 30 degrees) and
        // wrap to at most two lines.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        domainAxis.setMaximumCategoryLabelLines(2);
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        // The tooltip view skipped the cell cap above, so every series is drawn and the size may
        // grow below.
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            if ("V".equals(barChartBy)) {
                // More than 18 series on the tooltip view set the length along the category axis
                // to 34 px per series, never below the 850 px default. Example: 25 series give 850 px.
                if (dataset.getRowCount() > 18) {
                    width = Math.max(width, 34 * dataset.getRowCount());
                }
            }
            else if (dataset.getRowCount() > 18) {
                height = 34 * dataset.getRowCount();
            }
        }
        // Stores the encoded image, sized by the rules above.
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }

    /**
     * 3D counterpart of generateBarChart, with the same zero fill, cell cap, fusion types, labels,
     * target band and sizing. Only the factory call differs.
     */
    public static Hashtable generateBarChart3D(final HashMap prop,final boolean tooltip) throws Exception {
        DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
        // Filling empty row value
        dataset = fillEmptyRowValue(dataset);
        
        if(!tooltip){
            // To parse Default Category Dataset 
        	dataset = parseDefaultCategoryDataset(dataset, (String) prop.get("data_type"));
        }
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final String barChartBy = (String) prop.get("barChartBy");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum graphType = "V".equals(barChartBy) ? JFreeDatasetToFusionDataConvertor.GraphTypeEnum.COLUMN: JFreeDatasetToFusionDataConvertor.GraphTypeEnum.BAR;
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, graphType);
            hash.put("fusionData", finalJson);
            return hash;
        }

        JFreeChart chart = null;
        
        // createBarChart3D supplies a 3D bar renderer, which still satisfies the BarRenderer cast
        // below.
        if ("V".equals(barChartBy))
            chart = ChartFactory.createBarChart3D("", xCol, yCol, dataset, PlotOrientation.VERTICAL, true, true, true);
        else
            chart = ChartFactory.createBarChart3D("", xCol, yCol, dataset, PlotOrientation.HORIZONTAL, true, true, true);

        chart.setBackgroundPaint(Color.white);
        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(true);
        renderer.setMaximumBarWidth(0.05d);
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        renderer.setItemURLGenerator(new StandardCategoryURLGenerator("#"));
        // Label placement by orientation matches the flat bar chart.
        ItemLabelPosition p = null;
        if ("V".equals(barChartBy))
            p = new ItemLabelPosition();
        else
            p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE1, TextAnchor.TOP_LEFT);

        renderer.setPositiveItemLabelPosition(p);
        // Same target-band rule as the flat bar chart: barYtargetTo must parse whenever
        // barYtargetFrom is non-empty.
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setMaximumCategoryLabelLines(2);
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            if ("V".equals(barChartBy)) {
                // Width example: 30 series give max(850, 1020) = 1020 px.
                if (dataset.getRowCount() > 18) {
                    width = Math.max(width, 34 * dataset.getRowCount());
                }
            }
            else if (dataset.getRowCount() > 18) {
                height = 34 * dataset.getRowCount();
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    

    /**
     * Builds a 3D stacked bar chart. It skips fillEmptyRowValue, so missing cells stay absent.
     * Without tooltip it caps categories with parseBarChartStacked rather than by cell count.
     * Fusion output uses STACKED_COLUMN for "V" and STACKED_BAR otherwise.
     */
    public static Hashtable generateBarChartStacked3D(final HashMap prop,final boolean tooltip) throws Exception {
        DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
        if(!tooltip){
            // To parse Bar Chart Stacked 
        	dataset = parseBarChartStacked(dataset, (String) prop.get("data_type"));
        }
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final String barChartBy = (String) prop.get("barChartBy");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum graphType = "V".equals(barChartBy) ? JFreeDatasetToFusionDataConvertor.GraphTypeEnum.STACKED_COLUMN: JFreeDatasetToFusionDataConvertor.GraphTypeEnum.STACKED_BAR;
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, graphType);
            hash.put("fusionData", finalJson);
            return hash;
        }

        JFreeChart chart = null;
        
        // Both factory calls enable the legend, tooltips and URLs. The stacked 3D renderer is a
        // BarRenderer subclass, so the cast below holds.
        if ("V".equals(barChartBy))
            chart = ChartFactory.createStackedBarChart3D("", xCol, yCol, dataset, PlotOrientation.VERTICAL, true, true, true);
        else
            chart = ChartFactory.createStackedBarChart3D("", xCol, yCol, dataset, PlotOrientation.HORIZONTAL, true, true, true);

        chart.setBackgroundPaint(Color.white);
        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(true);
        renderer.setMaximumBarWidth(0.05d);
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        // Vertical stacks anchor labels at OUTSIDE11 with TOP_RIGHT text; horizontal stacks use
        // the default position.
        if ("V".equals(barChartBy)) {
            final ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE11, TextAnchor.TOP_RIGHT);
            renderer.setPositiveItemLabelPosition(p);
        }
        else {
            final ItemLabelPosition p = new ItemLabelPosition();
            renderer.setPositiveItemLabelPosition(p);
        }
        renderer.setItemURLGenerator(new StandardCategoryURLGenerator("#"));
        // Same optional target band as the other bar builders, drawn behind the stacks.
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setMaximumCategoryLabelLines(2);
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            if ("V".equals(barChartBy)) {
                // In the tooltip view the dataset was not reduced, so this counts every series in
                // the source data.
                if (dataset.getRowCount() > 18) {
                    width = Math.max(width, 34 * dataset.getRowCount());
                }
            }
            else if (dataset.getRowCount() > 18) {
                height = 34 * dataset.getRowCount();
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }

    /**
     * Flat version of generateBarChartStacked3D, with the same reduction, fusion types, label
     * placement, target band and sizing.
     */
    public static Hashtable generateBarChartStacked(final HashMap prop,final boolean tooltip) throws Exception {
        DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        if(!tooltip){
            // To parse Bar Chart Stacked
            dataset = parseBarChartStacked(dataset, (String) prop.get("data_type"));
        }
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final String barChartBy = (String) prop.get("barChartBy");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum graphType = "V".equals(barChartBy) ? JFreeDatasetToFusionDataConvertor.GraphTypeEnum.STACKED_COLUMN: JFreeDatasetToFusionDataConvertor.GraphTypeEnum.STACKED_BAR;
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, graphType);
            hash.put("fusionData", finalJson);
            return hash;
        }

        JFreeChart chart = null;
        // The stacked factory's renderer also passes the BarRenderer cast below.
        if ("V".equals(barChartBy))
            chart = ChartFactory.createStackedBarChart("", xCol, yCol, dataset, PlotOrientation.VERTICAL, true, true, true);
        else
            chart = ChartFactory.createStackedBarChart("", xCol, yCol, dataset, PlotOrientation.HORIZONTAL, true, true, true);

        chart.setBackgroundPaint(Color.white);
        final CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(true);
        renderer.setItemURLGenerator(new StandardCategoryURLGenerator("#"));
        renderer.setMaximumBarWidth(0.05d);
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        if ("V".equals(barChartBy)) {
            final ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE11, TextAnchor.TOP_RIGHT);
            renderer.setPositiveItemLabelPosition(p);
        }
        else {
            final ItemLabelPosition p = new ItemLabelPosition();
            renderer.setPositiveItemLabelPosition(p);
        }
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        domainAxis.setMaximumCategoryLabelLines(2);
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            // Example: 40 series give a 1360 px wide vertical image, or a 1360 px tall horizontal
            // one.
            if ("V".equals(barChartBy)) {
                if (dataset.getRowCount() > 18) {
                    width = Math.max(width, 34 * dataset.getRowCount());
                }
            }
            else if (dataset.getRowCount() > 18) {
                height = 34 * dataset.getRowCount();
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
 
    /**
     * Builds a vertical layered bar chart, in which series share each category slot and are drawn
     * over one another at shrinking widths. The dataset is zero-filled in place and never reduced,
     * even without tooltip. The tooltip image keeps the fixed 850 by 550 size.
     */
    public static Hashtable generateLayeredBarChart(final HashMap prop,final boolean tooltip) throws Exception {
    	
        final DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
        // The return value is not needed, because fillEmptyRowValue changes this dataset object
        // itself, the one held in prop.
        fillEmptyRowValue(dataset);
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){            
            // Fusion output is a multi-series column chart regardless of the number of series.
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, JFreeDatasetToFusionDataConvertor.GraphTypeEnum.MSCOLUMN);
            hash.put("fusionData", finalJson);
            return hash;
        }


        final CategoryAxis categoryAxis = new CategoryAxis(xCol);
        final ValueAxis valueAxis = new NumberAxis(yCol);
        // The plot is assembled by hand around a LayeredBarRenderer, so the cast further down
        // holds.
        final CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, new LayeredBarRenderer());
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setBackgroundPaint(Color.white);
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        domainAxis.setMaximumCategoryLabelLines(2);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // The true argument adds a legend.
        final JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        chart.setBackgroundPaint(Color.white);
        final LayeredBarRenderer renderer = (LayeredBarRenderer) plot.getRenderer();
        // Series 0 fills the whole slot, and each of series 1 to 6 is narrower than the one
        // before, so later series stay visible on top of earlier ones. Series from index 7 onward
        // get no width setting here.
        renderer.setSeriesBarWidth(0, 1.0);
        renderer.setSeriesBarWidth(1, 0.75);
        renderer.setSeriesBarWidth(2, 0.55);
        renderer.setSeriesBarWidth(3, 0.35);
        renderer.setSeriesBarWidth(4, 0.15);
        renderer.setSeriesBarWidth(5, 0.1);
        renderer.setSeriesBarWidth(6, 0.05);
        
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        final ItemLabelPosition p = new ItemLabelPosition();
        renderer.setPositiveItemLabelPosition(p);
        
        // Same optional target band as the bar builders.
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }

        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        // The layered chart's tooltip image does not grow with the data.
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    
    
    /**
     * Builds a vertical chart that draws each value as a short horizontal level line through
     * LevelRenderer, on a light grey plot with white range gridlines. The dataset is zero-filled
     * in place and never reduced. Fusion output is MSCOLUMN, the same as the layered chart.
     */
    public static Hashtable generateOverLaidBarChart(final HashMap prop,final boolean tooltip) throws Exception {
    	
        final DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
      //Filling empty cells with zero values
        fillEmptyRowValue(dataset);
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){            
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, JFreeDatasetToFusionDataConvertor.GraphTypeEnum.MSCOLUMN);
            hash.put("fusionData", finalJson);
            return hash;
        }
        
        // The empty plot gets its axes, renderer and dataset one at a time below.
        final CategoryPlot plot = new CategoryPlot();
        plot.setDomainAxis(new CategoryAxis(xCol));
        plot.setRangeAxis(new NumberAxis(yCol));
        plot.setOrientation(PlotOrientation.VERTICAL);
        plot.setRangeGridlinesVisible(true);
        plot.setDomainGridlinesVisible(true);
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        domainAxis.setMaximumCategoryLabelLines(2);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // A label angle of 0.0 keeps the value-axis label at its default orientation.
        rangeAxis.setLabelAngle(0.0);
        
        CategoryItemRenderer renderer = new LevelRenderer();
        
        // Only the first two series get 2 px lines; other series keep the renderer's default
        // stroke.
        renderer.setSeriesStroke(0, new BasicStroke(2.0f));
        renderer.setSeriesStroke(1, new BasicStroke(2.0f));
        
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        final ItemLabelPosition p = new ItemLabelPosition();
        renderer.setPositiveItemLabelPosition(p);
        
        
        // The dataset and renderer go in at index 0. FORWARD draws datasets in index order.
        plot.setDataset(dataset);
        plot.setRenderer(renderer);
    	plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

    	plot.setBackgroundPaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.white);
    	
        // This constructor includes a legend. setTitle then gives the chart an empty title.
        final JFreeChart chart = new JFreeChart(plot);
        chart.setTitle("");
        chart.setBackgroundPaint(Color.white);
        
        
        // Same optional target band; the gridline colour it sets is already white here.
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }

        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        // The overlaid chart's tooltip image keeps its fixed size.
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }

   

    /**
     * Builds a vertical line chart. Missing cells become zero, and without tooltip only the first
     * 18 categories are kept by parseLineAreaDataset. Item labels show series names, and an
     * optional target band is drawn behind the lines.
     */
    public static Hashtable generateLineChart(final HashMap prop,final boolean tooltip) throws Exception {
    	
        DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
     // Filling empty row value
        dataset = fillEmptyRowValue(dataset);
        
        if(!tooltip){
        	dataset = parseLineAreaDataset(dataset);
        }
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
        	// Fusion uses MSLINE when there is more than one column key and LINE for a single
        	// category. Column keys in the dataset are unique, so the set size equals the column
        	// count.
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum graphTypeEnum = (new HashSet<Comparable>(dataset.getColumnKeys())).size() > 1 ? JFreeDatasetToFusionDataConvertor.GraphTypeEnum.MSLINE: JFreeDatasetToFusionDataConvertor.GraphTypeEnum.LINE;  
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, graphTypeEnum);
            hash.put("fusionData", finalJson);
            return hash;
        }

        // Legend and tooltips are on and factory URLs are off; the URL generator is set on the
        // renderer directly below.
        final JFreeChart chart = ChartFactory.createLineChart("", xCol, yCol, dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        final CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setRangeGridlinePaint(Color.white);
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        domainAxis.setMaximumCategoryLabelLines(2);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // The value axis always includes zero, even when every value lies far above it.
        rangeAxis.setAutoRangeIncludesZero(true);
        // The line-chart factory supplies a LineAndShapeRenderer, so the cast holds.
        final LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
        renderer.setItemURLGenerator(new StandardCategoryURLGenerator("#"));
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        final ItemLabelPosition p = new ItemLabelPosition();
        renderer.setPositiveItemLabelPosition(p);
        
        if((prop.get("barYtargetFrom")!=null)&&!("".equals(prop.get("barYtargetFrom").toString()))){
        	double sx = Double.parseDouble(prop.get("barYtargetFrom").toString());
        	double sy = Double.parseDouble(prop.get("barYtargetTo").toString());
        	IntervalMarker target = new IntervalMarker(sx, sy);
        	plot.setRangeGridlinePaint(Color.white);
        	target.setLabel("Target Range");
        	target.setLabelFont(new Font("SansSerif", Font.ITALIC, 11));
        	target.setLabelAnchor(RectangleAnchor.CENTER);
        	target.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        	target.setPaint(new Color(222, 222, 255, 128));
        	plot.addRangeMarker(target, Layer.BACKGROUND);
        }
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            // The line chart's tooltip image is 850 by 450, shorter than the other builders' 550.
            height = 450;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            // The tooltip width grows with the number of series (rows), at 34 px each once there
            // are more than 18, and never drops below the 850 px default.
            if (dataset.getRowCount() > 18) {
                width = Math.max(width, 34 * dataset.getRowCount());
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }

    /**
     * Builds a vertical area chart with the same zero fill and 18-category cap as the line chart.
     * Translucent areas let overlapping series show through, and zero domain margins make the
     * areas reach the plot edges.
     */
    public static Hashtable generateAreaChart(final HashMap prop,final boolean tooltip) throws Exception {
        DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
        // Filling empty row value
        dataset = fillEmptyRowValue(dataset);
        
        if(!tooltip){
            dataset = parseLineAreaDataset(dataset);
        }
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
        	// AREA for a single category, MSAREA for more than one.
        	JFreeDatasetToFusionDataConvertor.GraphTypeEnum graphTypeEnum = (new HashSet<Comparable>(dataset.getColumnKeys())).size() > 1 ? JFreeDatasetToFusionDataConvertor.GraphTypeEnum.MSAREA: JFreeDatasetToFusionDataConvertor.GraphTypeEnum.AREA; 
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, graphTypeEnum);
            hash.put("fusionData", finalJson);
            return hash;
        }

        // The area factory supplies an AreaRenderer, which the cast below relies on.
        final JFreeChart chart = ChartFactory.createAreaChart("", xCol, yCol, dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        final CategoryPlot plot = chart.getCategoryPlot();
        // Half transparency keeps series drawn behind later ones visible.
        plot.setForegroundAlpha(0.5f);
        plot.setBackgroundPaint(Color.white);
        final CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        domainAxis.setMaximumCategoryLabelLines(2);
        final AreaRenderer renderer = (AreaRenderer) plot.getRenderer();
        renderer.setItemURLGenerator(new StandardCategoryURLGenerator("#"));
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        final ItemLabelPosition p = new ItemLabelPosition();
        renderer.setPositiveItemLabelPosition(p);
        // Zero margins put the first and last categories on the plot edges, so the areas span the
        // full width.
        domainAxis.setLowerMargin(0.0);
        domainAxis.setUpperMargin(0.0);
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setLabelAngle(0.0);
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
            // Example: 20 series keep max(850, 680) = 850 px, while 30 series give 1020 px.
            if (dataset.getRowCount() > 18) {
                width = Math.max(width, 34 * dataset.getRowCount());
            }
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    

    /**
     * Builds a time-series line chart from a TimeSeriesCollection, with no fill and no reduction.
     * timeDateFormat picks the date pattern for the axis labels, and the tooltip image keeps the
     * fixed 850 by 550 size.
     */
    public static Hashtable generateTimeSeriesChart(final HashMap prop,final boolean tooltip) throws Exception {
        final TimeSeriesCollection dataset = (TimeSeriesCollection) prop.get("dataset");
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("timeDateFormat");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final Hashtable hash = new Hashtable(2);
        if(("true".equals(prop.get("isFusionChart")))){
            // Fusion data is always MSLINE from a TIMESERIES_COLLECTION, whatever the number of
            // series.
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.TIMESERIES_COLLECTION, JFreeDatasetToFusionDataConvertor.GraphTypeEnum.MSLINE);
            hash.put("fusionData", finalJson);
            return hash;
        }
        // Legend and tooltips on, URLs off in the factory; a URL generator is added below only for
        // a line-and-shape renderer.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart("", xCol, yCol, dataset, true, true, false);
        chart.setBackgroundPaint(Color.white);
        final XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.white);
        final XYItemRenderer r = plot.getRenderer();
        // Shapes, labels and URLs are configured only when the factory's renderer is an
        // XYLineAndShapeRenderer; any other renderer keeps its defaults.
        if (r instanceof XYLineAndShapeRenderer) {
            final XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
            renderer.setBaseShapesVisible(true);
            renderer.setBaseShapesFilled(true);
            renderer.setItemLabelGenerator(new XYLabelGenerator());
            renderer.setItemLabelsVisible(true);
            final ItemLabelPosition p = new ItemLabelPosition();
            renderer.setPositiveItemLabelPosition(p);
            renderer.setURLGenerator(new StandardXYURLGenerator("#"));
        }
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setLabelAngle(0.0);
        // The domain axis of a factory time-series chart is a DateAxis, so this cast holds.
        final DateAxis axis = (DateAxis)plot.getDomainAxis();
        SimpleDateFormat sdf = null;
        // Month and Quarter share the month-year pattern, and any other value, null included,
        // falls through to the year-only pattern. Locale.US keeps month abbreviations in English
        // whatever the server locale.
        if("Month".equals(format) || "Quarter".equals(format)){
        	sdf = new SimpleDateFormat("MMM-yyyy", Locale.US);
        }
        else if("Day".equals(format)){
        	sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        }
        else if("Week".equals(format)){
        	// The doubled single quote is a literal apostrophe placed before the two-digit year.
        	sdf = new SimpleDateFormat("MMM dd ''yy", Locale.US);
        }
        else{
        	sdf = new SimpleDateFormat("yyyy", Locale.US);
        }
        // The override replaces the axis's automatic date labels with the chosen pattern at every
        // tick.
        axis.setDateFormatOverride(sdf);
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    
    /**
     * Builds a category step chart, zero-filling the dataset in place and never reducing it.
     * Unlike the other builders, it uses prop's title as the chart title. The tooltip image stays
     * 850 by 550.
     */
    public static Hashtable generateStepChart(final HashMap prop,final boolean tooltip) throws Exception {
        final DefaultCategoryDataset dataset = (DefaultCategoryDataset) prop.get("dataset");
        
        fillEmptyRowValue(dataset);
        
        final String title = (String) prop.get("title");
        final String format = (String) prop.get("disply_format");
        final String xCol = (String) prop.get("x-axis-name");
        final String yCol = (String) prop.get("y-axis-name");
        final Hashtable hash = new Hashtable(2);
        
        if(("true".equals(prop.get("isFusionChart")))){
            // Fusion output always uses the STEP graph type.
            JSONObject finalJson = JFreeDatasetToFusionDataConvertor.getInstance().getFusionDataForJFreeDataset(dataset, new String[]{xCol, yCol},JFreeDatasetToFusionDataConvertor.JFreeDataTypeEnum.CATEGORY_DATASET, JFreeDatasetToFusionDataConvertor.GraphTypeEnum.STEP);
            hash.put("fusionData", finalJson);
            return hash;
        }

        // The true argument shows a shape at each data point.
        final CategoryItemRenderer renderer = new CategoryStepRenderer(true);
        renderer.setItemLabelGenerator(new LabelGenerator());
        renderer.setItemLabelsVisible(true);
        final ItemLabelPosition p = new ItemLabelPosition();
        renderer.setPositiveItemLabelPosition(p);
        final CategoryAxis domainAxis = new CategoryAxis(xCol);
        final ValueAxis rangeAxis = new NumberAxis(yCol);
        // The plot is built directly from the axes and renderer above, so the axis settings made
        // further down still apply to it.
        final CategoryPlot plot = new CategoryPlot(dataset, domainAxis, rangeAxis, renderer);
        // This constructor adds a legend and uses prop's title, which may be null.
        final JFreeChart chart = new JFreeChart(title, plot);
        chart.setBackgroundPaint(Color.white);
        plot.setBackgroundPaint(Color.white);
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(0.5235987755982988));
        // Zero margins put the first and last steps on the plot edges.
        domainAxis.setLowerMargin(0.0);
        domainAxis.setUpperMargin(0.0);
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setLabelAngle(0.0);
        int width;
        int height = width = (int) reportUtil.getReportSettingVariables().get("chartWidth");
        height = (int) reportUtil.getReportSettingVariables().get("chartHeight");
        if (tooltip) {
            width = 850;
            height = 550;
        }
        else if (prop.get("WIDGET_WIDTH") != null && prop.get("WIDGET_HEIGHT") != null) {
            width = (int) prop.get("WIDGET_WIDTH");
            height = (int) prop.get("WIDGET_HEIGHT");
        }
        ChartRenderingInfo info = null;
        if (tooltip) {
            info = new ChartRenderingInfo(new StandardEntityCollection());
        }
        hash.put("encodedImg", ReportUtil.getInstance().getEncodedImage(chart, width, height, info));
        if (tooltip) {
            hash.put("htmlToolTip", URLEncoder.encode(ChartUtilities.getImageMap("chart", info), "UTF-8"));
        }
        return hash;
    }
    
}
