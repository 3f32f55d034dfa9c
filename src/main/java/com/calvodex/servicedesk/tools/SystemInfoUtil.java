package com.calvodex.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ChangeDBServer;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The server's health meter: the system, the Java machine, the disk of the server home and the database,
 * written as logs/sps/HealthMeter.html (the support file takes it from there), and when it was made
 * (StabilityGlobalConfig HealthMeter / LastCollectedDateTime, which PerformanceDebug reads). Also the
 * database server's details of a database type's settings.
 */
public class SystemInfoUtil {
	private static final Logger LOGGER = Logger.getLogger(SystemInfoUtil.class.getName());
	private static SystemInfoUtil systemInfoUtil = null;

	public static synchronized SystemInfoUtil getInstance() {
		if (systemInfoUtil == null) {
			systemInfoUtil = new SystemInfoUtil();
		}
		return systemInfoUtil;
	}

	/**
	 * The host, port, database, user and url of the database type's settings (database_params.conf for the
	 * active type, its stored copy for another), as ChangeDBServer reads them.
	 */
	public Map<String, Object> getDBDetailsFromConf(String dbName) throws Exception {
		return ChangeDBServer.getDBDetails(dbName, true);
	}

	/**
	 * Writes the health meter; "ALLINFO" takes every section. The request, when there is one, adds who
	 * asked for it.
	 */
	public void getSystemProperties(String infoType, HttpServletRequest request) throws Exception {
		Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
		if ("ALLINFO".equals(infoType)) {
			sections.put("System", getSystemInfo());
			sections.put("Java", getJavaInfo());
			sections.put("Disk", getDiskInfo());
			sections.put("Database", getDatabaseInfo());
		}
		if (request != null) {
			Map<String, Object> asked = new LinkedHashMap<>();
			asked.put("Remote address", request.getRemoteAddr());
			asked.put("User", request.getRemoteUser());
			sections.put("Request", asked);
		}
		Date now = new Date();
		File folder = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "sps");
		folder.mkdirs();
		try (PrintWriter out = new PrintWriter(new File(folder, "HealthMeter.html"), StandardCharsets.UTF_8.name())) {
			out.println("<html><head><title>Health Meter</title></head><body>");
			out.println("<h1>Health Meter</h1><p>Generated " + escape(now.toString()) + "</p>");
			for (Map.Entry<String, Map<String, Object>> section : sections.entrySet()) {
				out.println("<h2>" + escape(section.getKey()) + "</h2><table border=\"1\">");
				for (Map.Entry<String, Object> entry : section.getValue().entrySet()) {
					out.println("<tr><td>" + escape(entry.getKey()) + "</td><td>" + escape(String.valueOf(entry.getValue())) + "</td></tr>");
				}
				out.println("</table>");
			}
			out.println("</body></html>");
		}
		StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("LastCollectedDateTime", "HealthMeter",
				new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(now));
	}

	private Map<String, Object> getSystemInfo() {
		Map<String, Object> info = new LinkedHashMap<>();
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		info.put("Operating system", os.getName() + " " + os.getVersion() + " (" + os.getArch() + ")");
		info.put("Processors", os.getAvailableProcessors());
		info.put("Load average", os.getSystemLoadAverage());
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean system = (com.sun.management.OperatingSystemMXBean) os;
			info.put("Physical memory (MB)", system.getTotalMemorySize() / (1024 * 1024));
			info.put("Free physical memory (MB)", system.getFreeMemorySize() / (1024 * 1024));
			info.put("CPU load of the server", system.getProcessCpuLoad());
		}
		return info;
	}

	private Map<String, Object> getJavaInfo() {
		Map<String, Object> info = new LinkedHashMap<>();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		info.put("Version", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		info.put("Up time (s)", runtime.getUptime() / 1000);
		info.put("Heap used (MB)", heap.getUsed() / (1024 * 1024));
		info.put("Heap maximum (MB)", heap.getMax() / (1024 * 1024));
		info.put("Threads", ManagementFactory.getThreadMXBean().getThreadCount());
		info.put("Arguments", String.join(" ", runtime.getInputArguments()));
		return info;
	}

	private Map<String, Object> getDiskInfo() {
		Map<String, Object> info = new LinkedHashMap<>();
		File home = new File(SDDataManager.getInstance().getRootDir());
		info.put("Server home", home.getAbsolutePath());
		info.put("Disk size (MB)", home.getTotalSpace() / (1024 * 1024));
		info.put("Free disk space (MB)", home.getUsableSpace() / (1024 * 1024));
		return info;
	}

	private Map<String, Object> getDatabaseInfo() {
		Map<String, Object> info = new LinkedHashMap<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData meta = connection.getMetaData();
			info.put("Database server", ConnectionUtil.getActiveDBServer());
			info.put("Product", meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion());
			info.put("Driver", meta.getDriverName() + " " + meta.getDriverVersion());
			info.put("URL", meta.getURL());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The database's details are not read", e);
			info.put("Error", e.getMessage());
		}
		return info;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
