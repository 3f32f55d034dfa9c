/*
 * Reads each scheduled task's next run, last start and finish, elapsed time, status, repeat
 * interval and transaction timeout with one joined query. It turns every result row into a map
 * keyed by this class's constants, then appends all rows as an HTML table to ScheduleList.html
 * under the root directory's logs folder. process() sets logDir first because printScheduleList
 * builds the file path from it. The same report text is returned to the caller. Any exception
 * along the way is printed, and process() then returns null.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleStatistics{
	
	private String separator = File.separator;
	/**
	 * Null until process() runs getLogDirectory, so printScheduleList must not be called before
	 * that.
	 */
	private String logDir =null;
	private String dbserver =null;
	private static Logger logger = Logger.getLogger(ScheduleStatistics.class.getName());

    /**
     * Map keys shared by getScheduleProperties, which writes them, and printScheduleList, which
     * reads them; renaming one side loses that column.
     */
    private static final String EMPTY = "";
    private static final String SCHEDULE_ID = "SCHEDULE_ID";
    private static final String SCHEDULE_NAME = "SCHEDULE_NAME";
    private static final String SCHEDULE_NEXT_RUN = "SCHEDULE_NEXT_RUN";
    private static final String SCHEDULE_STARTED_AT = "SCHEDULE_STARTED_AT";
    private static final String SCHEDULE_FINISHED_AT = "SCHEDULE_FINISHED_AT";
    private static final String ELAPSED_TIME= "ELAPSED_TIME";
    private static final String SCHEDULE_STATUS= "SCHEDULE_STATUS";
    private static final String SCHEDULE_RUNS_EVERY= "SCHEDULE_RUNS_EVERY";
    private static final String SCHEDULE_TRANSCATION_TIMEOUT = "SCHEDULE_TRANSCATION_TIMEOUT";
    
	public String process() throws SQLException {
		ArrayList scheduleList = null;
		 String result = null;
		 try{
		    logDir = getLogDirectory();
			scheduleList = getScheduleProperties();
			result=printScheduleList(scheduleList);
		 }
		 catch(Exception ex) {
				ex.printStackTrace();
		 }
		 return result;
	}

	/**
	 * The root directory string is joined directly to "logs" with no separator added between them.
	 */
	private String getLogDirectory() throws Exception{
		String logDirectory = SDDataManager.getInstance().getRootDir() + "logs";
		if (logDirectory!= null && !logDirectory.equals("")){
		 	return logDirectory;
			}
		else
			throw new Exception("Log Directory cannot be empty");
	}
	
	private Connection getConnection () throws Exception{
    	return RelationalAPI.getInstance().getConnection();
    } 
	
	/**
	 * Returns one HashMap per joined row. Because all joins are inner, a schedule shows up only if
	 * it has rows in task_input, periodic and Scheduled_Task, and once for each matching
	 * combination. Rows come ordered by next scheduled time, earliest first.
	 */
	private ArrayList getScheduleProperties() throws Exception{
			logger.log(Level.INFO,"Going to execute get schedule statistics");
			Connection conn =null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList scheduleList = new ArrayList();
			
			try{
				conn = getConnection();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = new Date();
				// Column 6 is computed by the database as finish minus start, so its text form
				// depends on the database: an interval or a plain number.
				stmt=conn.prepareStatement("select sc.SCHEDULE_ID as \"ID\",sc.SCHEDULE_NAME as \"Name\",ti.SCHEDULE_TIME as \"Next Schedule\",ti.EXECUTION_START_TIME as \"Started at\", ti.EXECUTION_FINISH_TIME as \"Finished at\",ti.EXECUTION_FINISH_TIME-ti.EXECUTION_START_TIME as \"Elapsed Time\",ti.ADMIN_STATUS as \"Status\",pd.TIME_PERIOD,pd.UNIT_OF_TIME,st.TRANSACTION_TIME from schedule sc  inner join task_input ti on sc.SCHEDULE_ID=ti.SCHEDULE_ID inner join periodic pd on sc.SCHEDULE_ID=pd.SCHEDULE_ID inner join Scheduled_Task st on sc.SCHEDULE_ID=st.SCHEDULE_ID order by \"Next Schedule\" asc");
				rs = stmt.executeQuery();
				while(rs.next()){
					Map schedlePropertiesMap = new HashMap();
					// getLong returns 0 for a SQL NULL id, so the map never holds null here.
					Long schedule_Id  = rs.getLong(1);
					schedlePropertiesMap.put(SCHEDULE_ID, schedule_Id);
					String scheduleName = rs.getString(2);
					schedlePropertiesMap.put(SCHEDULE_NAME, scheduleName);
					schedlePropertiesMap.put(SCHEDULE_NEXT_RUN, rs.getTimestamp(3));
					// A task that has never started or finished is stored as "-" so the report
					// shows a dash rather than "null".
					if(rs.getTimestamp(4)!=null){
						schedlePropertiesMap.put(SCHEDULE_STARTED_AT, rs.getTimestamp(4));
					}
					else{
						schedlePropertiesMap.put(SCHEDULE_STARTED_AT, "-");
					}
					if(rs.getTimestamp(5)!=null){
						schedlePropertiesMap.put(SCHEDULE_FINISHED_AT, rs.getTimestamp(5));
					}
					else{
						schedlePropertiesMap.put(SCHEDULE_FINISHED_AT, "-");
					}
					// A null difference defaults to "0", which goes through the numeric branch
					// below and becomes "00:00:00".
					String elapsedTime ="0";
					if(rs.getString(6)!=null){
						elapsedTime = rs.getString(6);
					}
					
					// The elapsed value is either an "hh:mm:ss" interval (optionally prefixed by days) or a plain number of seconds
					try{
						String[] elapse = elapsedTime.split(" ");
						// Takes the part after the first space when there is one. For "1
						// 02:03:04.56" this gives "02:03:04.56", then seconds "04", stored as
						// "02:03:04"; the day part is dropped.
						String timeString = elapse[elapse.length>1?1:0];
						if(timeString.contains(":")){
							String[] time = timeString.split(":");
							String timeSeconds = time.length>2?(time[2].contains(".")?time[2].substring(0,2):time[2]):"00";
							schedlePropertiesMap.put(ELAPSED_TIME,time[0]+":"+time[1]+":"+timeSeconds);
						}
						else{
							// Fractions are cut off before conversion. For "3725.8": 3725 s gives
							// hours 3725/3600%24=1 as "01", minutes 3725/60%60=2 as "02", seconds
							// 5 as "05", so "01:02:05". Hours wrap at 24.
							Long timeSeconds = new Long((timeString.contains(".")?timeString.substring(0,timeString.indexOf(".")):timeString));
							String hours=""+timeSeconds/3600%24;
							hours =(new Long (hours)) < 10? "0"+hours:hours;
							String minutes = ""+timeSeconds/60%60;
							minutes =(new Long (minutes)) < 10? "0"+minutes:minutes;
							Long seconds = timeSeconds %60;
							schedlePropertiesMap.put(ELAPSED_TIME,hours+":"+minutes+":"+(seconds < 10?"0"+seconds.toString().substring(0,1):seconds.toString()));
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					// Admin status 3 and 4 get names; any other value is shown as its number.
					Integer statusId = rs.getInt(7);
					String statusName = null;
					switch (statusId) {
					case 3:
						statusName = "Enabled";
						break;
					case 4:
						statusName = "Disabled";
						break;
					default:
						statusName = String.valueOf(statusId);
					}
					schedlePropertiesMap.put(SCHEDULE_STATUS, statusName);
					Long intervalTime = rs.getLong(8);
					String intervalUnit = rs.getString(9);
					// Joins the period and its unit with a space, for example 30 and the unit text
					// become "30 " plus that unit.
					schedlePropertiesMap.put(SCHEDULE_RUNS_EVERY, String.valueOf(intervalTime)+" "+intervalUnit);
					schedlePropertiesMap.put(SCHEDULE_TRANSCATION_TIMEOUT, rs.getInt(10));
					scheduleList.add(schedlePropertiesMap);
				}
	}
	finally{
				// These close even when the query or a row fails, in reverse order of opening.
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(stmt);
				DBUtilities.closeQuietly(conn);
	}
	return scheduleList;
}

	/**
	 * Appends one run's table plus a timestamp line and a 200-underscore divider to
	 * ScheduleList.html, creating the file if needed.
	 */
	private String printScheduleList(List scheduleList) throws IOException{
		boolean isNewfile = false;
		File tableCountFile = new File(logDir+separator+"ScheduleList.html");
		if(!tableCountFile.exists()){
			isNewfile=true;
		}
		FileWriter fileWriter = new FileWriter(logDir+separator+"ScheduleList.html",true);
		BufferedWriter out = new BufferedWriter(fileWriter);
		StringBuilder buffer = new StringBuilder();
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		buffer.append("Schedule List application invoked on "+dateFormat.format(date));
		buffer.append("\n");
		// The html and body tags are written only when the file is first created; later runs
		// append after them.
		if(isNewfile){
			buffer.append("<html><body>");
		}
		buffer.append("<table  cellpadding='0' cellspacing='0' border='0' id='calendarcontainer' width='100%'><tr><td><table width='100%' border='0' cellspacing='1' cellpadding='2' id='TechCalTable' class='calendar-gridview'>");
		buffer.append("<tr><td class='calheader1' nowrap><nobr>ScheduleID</nobr></td><td class='calheader1' nowrap><nobr>Name</nobr></td><td class='calheader1' nowrap><nobr>Next Scheduled Time</nobr></td><td class='calheader1' nowrap><nobr>Schedule Started At</nobr></td><td class='calheader1' nowrap><nobr>Schedule Finished At</nobr></td><td class='calheader1' nowrap><nobr>Elapsed Time</nobr></td><td class='calheader1' nowrap><nobr>Status</nobr></td><td class='calheader1' nowrap><nobr>Repeat Interval</nobr></td><td class='calheader1' nowrap><nobr>Transaction Timeout(in ms)</nobr></td></tr>");
		String rowClass = EMPTY;
		for(int i=0 ; i< scheduleList.size();i++){
			Map scheduleProperties = (HashMap) scheduleList.get(i);
			// Row styles alternate, and the first row (index 0) gets evenRow.
			if(i%2==0){
				rowClass = "evenRow";
			}
			else{
				rowClass = "oddRow";
			}
			buffer.append("<tr>");
			buffer.append("<td class="+rowClass+" width='5%' align='left'>");
			buffer.append(scheduleProperties.get(SCHEDULE_ID));
			buffer.append("\t");
			buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
			buffer.append(scheduleProperties.get(SCHEDULE_NAME));
			buffer.append("\t");
			buffer.append("</td>");
			buffer.append("<td class="+rowClass+ " width='5%' align='left'>"+
			scheduleProperties.get(SCHEDULE_NEXT_RUN)+"</td>");
			buffer.append("<td class="+rowClass+ " width='5%' align='left'>"+
					scheduleProperties.get(SCHEDULE_STARTED_AT));
			buffer.append("\t");
			buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
			buffer.append(scheduleProperties.get(SCHEDULE_FINISHED_AT));
			buffer.append("\t");
			String[] elapseTime = new String[2];
			// Runs longer than five minutes are highlighted in red
			try{
				// Only the hour and minute fields are compared; seconds are ignored. A missing
				// ELAPSED_TIME makes toString throw, and the catch below then prints "0" in plain
				// style.
				elapseTime =scheduleProperties.get(ELAPSED_TIME).toString().split(":");
				Double elapsedHours = Double.parseDouble(elapseTime[0]);
				Double elapsedMinutes = Double.parseDouble(elapseTime[1]);
				if (elapsedHours > 0 || elapsedMinutes > 5) {
					buffer.append("</td><td style='color:red' class="+rowClass+ " width='5%' align='left'>");
					buffer.append(scheduleProperties.get(ELAPSED_TIME));
				}
				else{
					buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
					buffer.append(scheduleProperties.get(ELAPSED_TIME));
				}
			}
			catch(Exception e){
				e.printStackTrace();
				buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
				buffer.append("0");
			}
			buffer.append("\t");
			buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
			buffer.append(scheduleProperties.get(SCHEDULE_STATUS));
			buffer.append("\t");
			buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
			buffer.append(scheduleProperties.get(SCHEDULE_RUNS_EVERY));
			buffer.append("\t");
			buffer.append("</td><td class="+rowClass+ " width='5%' align='left'>");
			buffer.append(scheduleProperties.get(SCHEDULE_TRANSCATION_TIMEOUT));
			buffer.append("\t");
			buffer.append("</td></tr>");
		}
		buffer.append("</table></td></tr></table>");
		if(isNewfile){
			buffer.append("</body></html>");
		}
		// The underscore line separates successive runs in the appended file.
		StringBuffer symbol = new StringBuffer();
		for(int i=0; i<200; i++){
			symbol.append("_");
		}
		buffer.append(symbol);
		buffer.append("\n");
		try{
			out.write(buffer.toString());
		}
		finally{
			out.close();
		}
		return buffer.toString();
	}
}
