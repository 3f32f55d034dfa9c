package com.calvodex.servicedesk.perf.monitoring;

/**
 * The monitor of the CPU and memory of the operating system this server runs on: there is one for
 * Windows; elsewhere there is none (null).
 */
public class SystemMonitorFactory {

    private SystemMonitorFactory() {
    }

    public static SystemMonitor getSystemMonitor() {
        String osName = System.getProperty("os.name", "");
        return osName.toLowerCase().startsWith("windows") ? new WindowsSystemMonitor() : null;
    }
}
