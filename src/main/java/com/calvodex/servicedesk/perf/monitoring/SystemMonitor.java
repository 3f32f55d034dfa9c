/*
 * Declares path and count constants, resolved once from the product root directory, plus the
 * single method a platform monitor implements to return its metrics as strings.
 */
package com.calvodex.servicedesk.perf.monitoring;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.file.Paths;

public interface SystemMonitor {
    public String ROOT_DIR = SDDataManager.getInstance().getRootDir();
    public String PATH = Paths.get(ROOT_DIR).toAbsolutePath().normalize().toString();
    public String SERVER_PATH = String.valueOf(PATH + File.separator + "jre");
    public String POSTGRES_PATH = String.valueOf(PATH + File.separator + "pgsql" + File.separator + "bin" + File.separator + "postgres.exe");
    public int TOTAL_PROCESS_COUNT = 30;
    public int CPU_LOG_LIMIT = 5;

    String[] getSystemMetrics();
}
