/*
 * Counts the rows of every table that ConnectionUtil lists, timing each count query. It then
 * appends an HTML report to TableDataCount.html in the logs folder, with tables ordered from
 * largest count to smallest. process() fills the instance fields that the getters expose, so the
 * getters return null, or 0 for the table count, until it has run. The database is shut down
 * through ConnectionUtil after counting, whether or not counting succeeded. main runs a single
 * pass.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableDataCount{
	
	private String separator = File.separator;
	private String logDir =null;
	/**
	 * Progress and result messages go to standard output rather than a logger.
	 */
	private static PrintStream sout = System.out;

	private Integer noOfTables = 0;
	/**
	 * Table name to row count, kept sorted by name; rebuilt on each getTableCountList call.
	 */
	private TreeMap tableCountMap = null;
	/**
	 * Table name to milliseconds spent on that table's count query.
	 */
	private Hashtable timeHash = null;
	private StringBuffer exceptionBuffer = null;
	/**
	 * Whole seconds for the complete counting pass, including connecting and shutting the database
	 * down.
	 */
	private Long totalTimeTaken =null;
	
    private static final String EMPTY = "";
    public static Object lockTableCountJsp = new Object();
    
    public static final Boolean STARTED = Boolean.FALSE;
    public static final Boolean COMPLETED = Boolean.TRUE;
    public static Boolean executionStatus=COMPLETED;


	public ArrayList process() {
		ArrayList tableCountList = null;
		 try{
		 	sout.println("Table Data Count application invoked");
		 	logDir = getLogDirectory();
		 	tableCountList = getTableCountList();
		 	printTableCount(tableCountList);
		 	sout.println("Table Data Count application executed successfully");
		 }
		 catch(Exception ex) {
		 	sout.println("Exception occurred while processing the application");
			ex.printStackTrace();
		 }
		 return tableCountList;
	}

	public Map getTableCountMap(){
		return  tableCountMap;
	}
	
	public Hashtable getTimeCountHash(){
		return timeHash;
	}
	
	public StringBuffer getExceptionBuffer(){
		return exceptionBuffer;
	}
	
	public Long getTotalTimeTaken(){
		return totalTimeTaken;
	}

	public Integer getNoOfTables(){
		return noOfTables;
	}
	
	private ArrayList getTableCountList() throws SQLException, Exception{
		Connection conn =null;
		Statement stmt =null;
		ResultSet set = null;
		tableCountMap = new TreeMap();
		timeHash = new Hashtable();
		// Groups table names by their row count; TreeMap keeps the counts ascending for the
		// ordering step below.
		TreeMap countMap = new TreeMap();
		long initTime = System.currentTimeMillis();
		exceptionBuffer = new StringBuffer();
		
		try{
			conn = ConnectionUtil.getConnectionNewImpl();
			sout.println("Connection created successfully");
			List tables = ConnectionUtil.getTbLstFrTDetails(conn);
			// Holds the number of listed tables even when the loop stops early on an error.
			noOfTables = tables.size();
			stmt = conn.createStatement();
			for(int i=0;i<tables.size();i++){
				String tableName = (String)tables.get(i);
				String sql = "Select count(*) from "+tableName;
				// The timing covers only executeQuery, not reading the single result row.
				long startTime = System.currentTimeMillis();
				set = stmt.executeQuery(sql);
				long endTime = System.currentTimeMillis();
				int count = 0;
				while (set.next()) {
					count = set.getInt(1);
				}
				tableCountMap.put(tableName, count);
				timeHash.put(tableName, endTime-startTime);
				ArrayList list = null;
				// Tables with equal counts share one list under that count.
				if(countMap.containsKey(count)){
					list = (ArrayList)countMap.get(count);
				}
				else{
					list = new ArrayList();
				}
				list.add(tableName);
				countMap.put(count, list);
			}
		}
		catch(Exception ex){
			// An error stops the loop at the failing table; the tables counted so far are still
			// ordered and reported.
			ex.printStackTrace();
		}
		finally{
				try{
					if(set!=null){
						set.close();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				try{
					if(stmt!=null){
						stmt.close();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
				if(conn!=null && !conn.isClosed()){
					try {
					        conn.close();
					        } catch (Exception e) {
					        	e.printStackTrace();
					        }			
				}
				// Runs after the connection is closed and also on failure, so every pass ends with
				// the database shut down.
				ConnectionUtil.shutDownDB();
				try {
					stmt.close();
					} catch (Exception e) {
					     e.printStackTrace();
					}
			
             }
	    long compTime = System.currentTimeMillis();
		// Integer division truncates, for example 2500 ms gives 2.
		totalTimeTaken = (compTime-initTime)/1000;
		// Prepending while walking ascending counts puts the largest tables first
		ArrayList tableOrder = new ArrayList();
		Iterator countIter = countMap.keySet().iterator();
		while (countIter.hasNext()) {
			Object key = countIter.next();
			ArrayList list = (ArrayList)countMap.get(key);
			for(int i=0;i<list.size();i++){
				tableOrder.add(0,list.get(i));
			}
		}
		return tableOrder;
	}


	
	public static void main(String[] args) throws Exception{
		TableDataCount tabCount = new TableDataCount();
		try{
			tabCount.process();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void printTableCount(List tableCountList) throws IOException{
		boolean isNewfile = false;
		File tableCountFile = new File(logDir+separator+"TableDataCount.html");
		if(!tableCountFile.exists()){
			isNewfile=true;
		}
		// Size is taken in whole megabytes, so the file is replaced only from 6 MB up. A missing
		// file has length 0.
		int fileLength = (int) (tableCountFile.length() / (1024 * 1024));
		if(fileLength>5){
			tableCountFile.delete();
			sout.println("TableDataCount.html has been deleted and recreated because file size is large");
			isNewfile=true;
		}
		// Opens in append mode, so each run adds to the existing report.
		FileWriter fileWriter = new FileWriter(logDir+separator+"TableDataCount.html",true);
		BufferedWriter out = new BufferedWriter(fileWriter);
		StringBuilder buffer = new StringBuilder();
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		buffer.append("TableDataCount generated on "+dateFormat.format(date));
		buffer.append("\n");
		if(isNewfile){
			buffer.append("<html><body>");
		}
		// Uses the values set by getTableCountList, so counting must finish before printing.
		buffer.append("Count of ["+noOfTables+"] tables is fetched in ["+totalTimeTaken+"]secs");
		buffer.append("<table  width='100%' cellspacing='0' cellpadding='0' border='1'>");
		buffer.append("<tr><th>");
		buffer.append("S.No.");
		buffer.append("\t");
		buffer.append("</th><th>");
		buffer.append("Table Name");
		buffer.append("\t");
		buffer.append("</th><th>");
		buffer.append("Count");
		buffer.append("\t");
		buffer.append("</th><th>");
		buffer.append("Time Taken (ms)");
		buffer.append("\t");
		buffer.append("</th></tr>");
		for(int i=0;i<tableCountList.size();i++){
			String tableName = (String)tableCountList.get(i);
			buffer.append("<tr>");
			buffer.append("<td>");
			buffer.append(i+1);
			buffer.append("\t");
			buffer.append("</td><td>");
			buffer.append(tableName);
			buffer.append("\t");
			buffer.append("</td><td>");
			buffer.append(tableCountMap.get(tableName));
			buffer.append("\t");
			buffer.append("</td><td>");
			buffer.append(timeHash.get(tableName));
			buffer.append("\t");
			buffer.append("</td></tr>");
		}
		buffer.append("</table>");
		buffer.append("\n");
		buffer.append("\n");
		if(isNewfile){
			buffer.append("</body></html>");
		}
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
		sout.println("TableDataCount application is executed successfully and is available at "+ tableCountFile.getPath()+ " with name "+tableCountFile.getName());
	}

	/**
	 * Unlike the returned path, the check applies to the root directory itself, so a null root is
	 * rejected rather than turned into "nulllogs".
	 */
	private String getLogDirectory() throws Exception{
		String rootDir = SDDataManager.getInstance().getRootDir();
		String logDirectory = rootDir + "logs";
		sout.println("Log directory is available at "+logDirectory);
		if (rootDir!= null && !rootDir.equals("")){
		 	return logDirectory;
			}
		else
			throw new Exception("Log Directory cannot be empty");
	}	

}
