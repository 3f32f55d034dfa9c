package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;
import net.sf.jasperreports.engine.type.BandTypeEnum;

import org.apache.commons.io.IOUtils;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

public class CoreReportDesigner 
{
	
	private Long userId = null;


	private String getDateFormatForGraph(Long dateValue,String dformat) throws Exception
	{
	    String dformat1 = dformat;
	    SimpleDateFormat sdf = null;
	    // A positive value is formatted in the user's date format. Anything else returns dformat
	    // unchanged as the label.
	    if(dateValue == null || dateValue > 0){
	    	ServiceDeskUtil.getInstance();
			sdf = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(userId));
	    	dformat1 =  sdf.format(TimeFormat.getYearMonthDay(dateValue));
	    }
		return dformat1;
	}

	/**
	 * Rows are grouped into one series per distinct column 3 value, with column 2 as the timestamp
	 * in milliseconds. Each row adds 1 to its period regardless of column 1. For example, three
	 * rows in the same month under "Month" give that month a value of 3.
	 */
	private TimeSeriesCollection getTimeSeriesData(String dformat,ResultSet rs,ColumnData tgroup,String multiAggraget) throws Exception
	{
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		// Insertion order is kept, so series appear in the order their groups first occur in the
		// result set.
		HashMap map = new LinkedHashMap();
		Class c = null;
		if("Year".equals(dformat))
		{
			c = Year.class;
		}
		else if("Month".equals(dformat))
		{
			c = Month.class;
		}
		else if("Day".equals(dformat))
		{
			c = Day.class;
		}
		else if("Week".equals(dformat))
		{
			c = Week.class;
		}
		else if("Quarter".equals(dformat)){
		    c = Quarter.class;
		}
		String grp_col = null;
		Vector v = null;
                Locale locale = ReportUtil.getInstance().getLocale(null);	// for timeseries in chart
                Calendar cal = Calendar.getInstance(locale);	// for timeseries in chart
		TimeSeriesData tsd = null;
		if("java.util.Date".equals(tgroup.DATA_TYPE))
		{
			while(rs.next())
			{
				// getLong returns 0 for SQL NULL. Such rows, and any non-positive date, are
				// labelled with multiAggraget instead of a formatted date.
				grp_col = getDateFormatForGraph(rs.getLong(3),multiAggraget);
                
                                cal.setTimeInMillis(rs.getLong(2));
				
				if(map.get(grp_col)!=null)
				{
					v=(Vector)map.get(grp_col);
                                        tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				else
				{
					v=new Vector();
					tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				map.put(grp_col,v);
			}
		}
                else if("java.lang.Boolean".equals(tgroup.DATA_TYPE))
                {
                    while(rs.next())
                    {
                        // getBoolean returns false for SQL NULL, so null rows join the "false"
                        // series.
                        grp_col = new Boolean(rs.getBoolean(3)).toString();

                        cal.setTimeInMillis(rs.getLong(2));

                        if(map.get(grp_col)!=null)
                        {
                                v=(Vector)map.get(grp_col);
                                tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
                                v.add(tsd);
                        }
                        else
                        {
                                v=new Vector();
                                tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
                                v.add(tsd);
                        }
                        map.put(grp_col,v);
                    }
                }
		else
		{
			while(rs.next())
			{
                            grp_col = rs.getString(3);
                            // Double groups are formatted before use as keys, so rows with the
                            // same formatted text share one series.
                            grp_col = "java.lang.Double".equals(tgroup.DATA_TYPE) ? DoubleFormat.format(grp_col) : grp_col;
                                
                                cal.setTimeInMillis(rs.getLong(2));
                                
				if(map.get(grp_col)!=null)
				{
					v=(Vector)map.get(grp_col);
                                        tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				else
				{
					v=new Vector();
					tsd = new TimeSeriesData(cal.getTime(),rs.getLong(1));
					v.add(tsd);
				}
				map.put(grp_col,v);
			}
		}
		// An empty result set yields an empty collection.
		if((map!=null) && (map.size()>0))
		{
		    TimeSeries ts = null;
		    Iterator it = map.keySet().iterator();
		    while(it.hasNext())
		    {
			String group_data = (String)it.next();
			ts = new TimeSeries(group_data,c);
			v = (Vector)map.get(group_data);
			int size = v.size();
			
			for(int i=0;i<size;i++)
			{
			    tsd = (TimeSeriesData)v.get(i);
			    // a period that already exists makes add fail; its count is incremented instead
			    try
			    {
				ts.add(RegularTimePeriod.createInstance(c,tsd.date,RegularTimePeriod.DEFAULT_TIME_ZONE),1.0);
			    }
			    catch(Exception e)
			    {
				Number l = ts.getValue(RegularTimePeriod.createInstance(c,tsd.date,RegularTimePeriod.DEFAULT_TIME_ZONE));
				ts.update(RegularTimePeriod.createInstance(c,tsd.date,RegularTimePeriod.DEFAULT_TIME_ZONE),l.longValue()+1L);
			    }
			}
			dataset.addSeries(ts);
		    }
                    dataset.setDomainIsPointsInTime(true);
		}
		return dataset;
	}

	public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception 
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		System.currentTimeMillis();
		boolean jasper_avail = false;
		
		String jasper_file = SDDataManager.getInstance().getRootDir()+ "reports";
		
		String reportId =  prop.getProperty("reportId");
		if(!(new File(jasper_file + File.separator + userId)).isDirectory()){
			(new File(jasper_file + File.separator + userId)).mkdirs();
		}
		File userFolder = new File(jasper_file + File.separator + userId);
		jasper_file = jasper_file + File.separator + userId+ File.separator + reportId + ".jasper";
		// The per-user report file is used only if it resolves inside the user's folder and
		// exists. A reportId whose path leaves the folder falls back to temp.jasper below.
		jasper_avail =  isInsideFolder(userFolder, new File(jasper_file)) && new File(jasper_file).exists();
		
		if(!jasper_avail){
			jasper_file = SDDataManager.getInstance().getRootDir()+ "reports";
			jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
			jasper_avail = new File(jasper_file).exists();
			if(!jasper_avail){
				throw new Exception("Unable to generate preview");
			}
		}
		
		HashMap map = (HashMap) ReportUtil.getInstance().getUserReportProperties(userId+"_previewmap");
		if(map == null){
			throw new Exception("Unable to generate preview");
		}
		// Pagination is ignored so the whole preview fills one page, which is why only page 0 is
		// inspected below.
		map.put("IS_IGNORE_PAGINATION",new Boolean(true));
		JRVirtualizer virtualizer = null;
		try {
			ReportStabilityUtil
					.getInstance()
					.applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.EXPORT_REPORT, false);
			virtualizer = getVirtualizer();
			map.put("REPORT_VIRTUALIZER", virtualizer);
			RelationalAPI.getInstance();
			Connection con = null;
			try
			{
				JasperPrint print = null;
				try{
					// The connection is needed only for the fill. It is closed before export,
					// which works from the filled print alone.
					con = DBUtilities.getInstance().getConnection("Matrix Report Preview");
		    		print = JasperFillManager.fillReport(jasper_file, map, con);
				}
				finally{
					DBUtilities.closeQuietly(con);
				}	
				
				List list1 = print.getPages();
				
				JRPrintPage jpp = (JRPrintPage)list1.get(0);
				List list2 = jpp.getElements();
				
				JRPrintElement jpe = null;
				JRPrintElement jpe1 = null;
					
				// max is the largest X of any top-level element or of any element nested one frame
				// deep. All resizing and the page width derive from it.
				int max = 0;
				int index = 0;
				for(int j=0;j<list2.size();j++){		
					jpe = (JRPrintElement) list2.get(j);
					if(jpe instanceof JRTemplatePrintFrame ) {
	     			    JRTemplatePrintFrame jpf = (JRTemplatePrintFrame) jpe;
	    	     	    	List list3 = jpf.getElements();
	    	     	    	for(int k=0; k<list3.size();k++) {
	    	     	    		jpe1 = (JRPrintElement) list3.get(k);
	    	     	    		if(jpe1.getX()>max){
	    	     	    			max = jpe1.getX();
	    	     	    		}             	     	        
	    	     	    	}
					}	
					
					if(jpe.getX()>max){
						max = jpe.getX();
					}
				}
				
				// elements whose width is one of these marker values are resized to the content width
				for(int j=0;j<list2.size();j++){		
					jpe = (JRPrintElement) list2.get(j);
					if(jpe.getWidth() ==100000){
						jpe.setWidth(max+100);						
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100001){
						jpe.setWidth(max+100);						
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100002){
						jpe.setWidth(265);
						jpe.setX(max-165);
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100003){
						jpe.setWidth(max/2);
						jpe.setX(5);
						list2.set(j ,jpe);						 
					}
					else if(jpe.getWidth() ==100004){
						jpe.setWidth((max/2)+90);
						jpe.setX((max/2)+10);
						list2.set(j ,jpe);						 
					}
				}
				
				// An element stretched to max+100 fits within this width with 20 units to spare.
				print.setPageWidth(max+120);
				if(print==null){
					throw new Exception("Unable to generate html file!!!");
				}
				else{
	    			String report_type=prop.getProperty("report_type");
	    			JRExporter exporter = ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, print);
	    			// The title band is left out only when the removeTitle setting is "true" and
	    			// no module property is given.
	    			if(ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString().equals("true") && prop.getProperty("module")==null){
	    				JROriginExporterFilter ex =new JROriginExporterFilter();
	    				ex.addOrigin(new JROrigin(BandTypeEnum.TITLE));
	    				exporter.setParameter(JRExporterParameter.FILTER,ex);
	    			}
					exporter.exportReport();
				}
			}
			catch(Exception e){
				throw e;
			}
		} 
		finally {
			ReportStabilityUtil.getInstance().endReportOperation(userId);
			if(virtualizer != null){
				virtualizer.cleanup();
				map.remove("REPORT_VIRTUALIZER");
			}
			// Closing a ByteArrayOutputStream has no effect on its contents, so the returned
			// stream is still readable.
			IOUtils.closeQuietly(byteArrayOutputStream);
		}
    	return byteArrayOutputStream;
    }

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
	 * appended so that a folder "/reports/12" does not match a file under "/reports/123".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		if(!folderPath.endsWith(File.separator)){
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	public ByteArrayOutputStream generateMatrixReport(HttpServletRequest req, Properties prop) throws Exception
	{
		return generateMatrixReport(req, prop,false);
	}
}
