/*
 * Counts the rows of every table that ConnectionUtil lists, times each count query, and appends
 * the results as an HTML table to TableDataCount.html in the logs folder under the root directory.
 * process() resolves the log directory, then getTableCountList fills tableCountMap, timeHash,
 * noOfTables and totalTimeTaken, and printTableCount reads those same fields, so the report step
 * must run after the counting step. The getters expose that per-run state to callers once
 * process() has returned.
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

public class TableDataCount {

	private String separator = File.separator;
	private String logDir = null;
	private static PrintStream sout = System.out;
	private Integer noOfTables = 0;
	/**
	 * Maps each table name to its row count, sorted by name; a new map replaces it on each
	 * counting run.
	 */
	private TreeMap tableCountMap = null;
	/**
	 * Maps each table name to the milliseconds its count query took.
	 */
	private Hashtable timeHash = null;
	private StringBuffer exceptionBuffer = null;
	/**
	 * Whole seconds for the counting run, truncated by integer division.
	 */
	private Long totalTimeTaken = null;
	private static final String EMPTY = "";
	public static Object lockTableCountJsp = new Object();
	public static final Boolean STARTED = false;
	public static final Boolean COMPLETED = true;
	public static Boolean executionStatus = COMPLETED;

	/**
	 * Returns the table names ordered by count, or null if getLogDirectory throws on an empty
	 * root, since counting then never starts; every exception is printed rather than rethrown.
	 */
	public ArrayList process() {
		ArrayList tableCountList = null;
		try {
			sout.println("Table Data Count application invoked");
			logDir = getLogDirectory();
			tableCountList = getTableCountList();
			printTableCount(tableCountList);
			sout.println("Table Data Count application executed successfully");
		} catch (Exception ex) {
			sout.println("Exception occurred while processing the application");
			ex.printStackTrace();
		}
		return tableCountList;
	}

	public Map getTableCountMap() {
		return tableCountMap;
	}

	public Hashtable getTimeCountHash() {
		return timeHash;
	}

	public StringBuffer getExceptionBuffer() {
		return exceptionBuffer;
	}

	public Long getTotalTimeTaken() {
		return totalTimeTaken;
	}

	public Integer getNoOfTables() {
		return noOfTables;
	}

	private ArrayList getTableCountList() throws SQLException, Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet set = null;
		TreeMap countMap = null;
		tableCountMap = new TreeMap();
		timeHash = new Hashtable();
		countMap = new TreeMap();
		// This start time covers connecting, listing tables and closing as well as the count
		// queries themselves.
		long initTime = System.currentTimeMillis();
		exceptionBuffer = new StringBuffer();
		try {
			conn = ConnectionUtil.getConnectionNewImpl();
			sout.println("Connection created successfully");
			List tables = ConnectionUtil.getTbLstFrTDetails(conn);
			noOfTables = tables.size();
			stmt = conn.createStatement();
			for (int i = 0; i < tables.size(); i++) {
				String tableName = (String) tables.get(i);
				String sql = "Select count(*) from " + tableName;
				// Only executeQuery is timed, not the reading of the result row.
				long startTime = System.currentTimeMillis();
				set = stmt.executeQuery(sql);
				long endTime = System.currentTimeMillis();
				int count = 0;
				// A count(*) query returns a single row; count stays 0 if no row comes back.
				while (set.next()) {
					count = set.getInt(1);
				}
				// A table listed twice overwrites its earlier count and time here, but is added to
				// its count group again below, so it appears twice in the returned order.
				tableCountMap.put(tableName, count);
				timeHash.put(tableName, endTime - startTime);
				ArrayList list = null;
				// countMap groups table names by their row count, with the TreeMap keeping the
				// counts in ascending order.
				if (countMap.containsKey(count)) {
					list = (ArrayList) countMap.get(count);
				} else {
					list = new ArrayList();
				}
				list.add(tableName);
				countMap.put(count, list);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (set != null) {
					set.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (conn != null && !conn.isClosed()) {
				try {
					conn.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Runs after the connection is closed, whether or not counting succeeded.
			ConnectionUtil.shutDownDB();
			try {
				stmt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		long compTime = System.currentTimeMillis();
		// For example, 2500 ms gives 2.
		totalTimeTaken = (compTime - initTime) / 1000;
		// Inserting at the front yields tables ordered from the largest count to the smallest
		ArrayList tableOrder = new ArrayList();
		// Example: listing a=5, b=0, c=5 gives countMap {0:[b], 5:[a,c]}; b is inserted, then a
		// and c each at the front, giving [c, a, b], so tables with equal counts come out in
		// reverse listing order.
		Iterator countIter = countMap.keySet().iterator();
		while (countIter.hasNext()) {
			Object key = countIter.next();
			ArrayList list = (ArrayList) countMap.get(key);
			for (int i = 0; i < list.size(); i++) {
				tableOrder.add(0, list.get(i));
			}
		}
		return tableOrder;
	}

	/**
	 * Standalone entry point that runs a single counting and reporting pass.
	 */
	public static void main(String[] args) throws Exception {
		TableDataCount tabCount = new TableDataCount();
		try {
			tabCount.process();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each run appends one block ending in a line of 200 underscores; counts and times are looked
	 * up by name in the maps filled during counting.
	 */
	private void printTableCount(List tableCountList) throws IOException {
		boolean isNewfile = false;
		File tableCountFile = new File(logDir + separator + "TableDataCount.html");
		if (!tableCountFile.exists()) {
			isNewfile = true;
		}
		// The true flag opens the file in append mode, so earlier runs' reports are kept.
		FileWriter fileWriter = new FileWriter(logDir + separator + "TableDataCount.html", true);
		BufferedWriter out = new BufferedWriter(fileWriter);
		StringBuilder buffer = new StringBuilder();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		buffer.append("TableDataCount generated on " + dateFormat.format(date));
		buffer.append("\n");
		// The opening and closing page tags are written only in the first run's block; later
		// blocks are appended after the closing tag.
		if (isNewfile) {
			buffer.append("<html><body>");
		}
		buffer.append("Count of [" + noOfTables + "] tables is fetched in [" + totalTimeTaken + "]secs");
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
		for (int i = 0; i < tableCountList.size(); i++) {
			String tableName = (String) tableCountList.get(i);
			buffer.append("<tr>");
			buffer.append("<td>");
			buffer.append(i + 1);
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
		if (isNewfile) {
			buffer.append("</body></html>");
		}
		StringBuffer symbol = new StringBuffer();
		for (int i = 0; i < 200; i++) {
			symbol.append("_");
		}
		buffer.append(symbol);
		buffer.append("\n");
		try {
			out.write(buffer.toString());
		} finally {
			out.close();
		}
		sout.println("TableDataCount application is executed successfully and is available at " + tableCountFile.getPath() + " with name " + tableCountFile.getName());
	}

	/**
	 * Appends "logs" directly to the root directory string, and prints the path before the empty
	 * check, so a null root prints "nulllogs" before the exception is thrown.
	 */
	private String getLogDirectory() throws Exception {
		String rootDir = SDDataManager.getInstance().getRootDir();
		String logDirectory = rootDir + "logs";
		sout.println("Log directory is available at " + logDirectory);
		if (rootDir == null || rootDir.equals(EMPTY)) {
			throw new Exception("Log Directory cannot be empty");
		}
		return logDirectory;
	}
}
