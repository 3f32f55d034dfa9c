/*
 * Collects host CPU and memory figures on Windows by running a bundled PowerShell script and
 * parsing the JSON it prints. Before each run, isScriptExecutable checks a StabilityGlobalConfig
 * flag (category ExecutionPolicy, parameter ISENABLED) and probes Get-ExecutionPolicy when the
 * flag is missing or false, storing the outcome. Any failure while collecting sets the flag to
 * false, so the next call probes again. getSystemMetrics returns four strings, or null when the
 * script is not allowed or fails.
 */
package com.calvodex.servicedesk.perf.monitoring;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsSystemMonitor implements SystemMonitor {

    private static final Logger LOGGER = Logger.getLogger("CPUMemStatistics");
	private final StabilityGlobalConfigUtil stabilityGlobalConfigUtil = new StabilityGlobalConfigUtil();

    @Override
    public String[] getSystemMetrics() {
        Process powerShellProcess = null;
        BufferedReader stdout = null;
        BufferedReader stderr = null;
        String line;

		// Returns null without starting any process when the script is not allowed.
		if (!isScriptExecutable()) {
            return null;
        }

        try {
            String path = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "tools" + File.separator + "monitoring" + File.separator + "CPU_Memory_Monitoring.ps1";
            String command = "powershell.exe  -File \"" + path + "\" -InputArgument " + SystemMonitor.TOTAL_PROCESS_COUNT;
            powerShellProcess = Runtime.getRuntime().exec(command);
            // Closing stdin first means the child gets end-of-input instead of waiting on a pipe
            // that nothing writes to.
            powerShellProcess.getOutputStream().close();

            StringBuilder output = new StringBuilder();
            stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));

            while ((line = stdout.readLine()) != null) {
                // Lines are joined without separators, so the whole output must still parse as one
                // JSON object.
                output.append(line);
            }

            stderr = new BufferedReader(new InputStreamReader(powerShellProcess.getErrorStream()));

            // stderr is read only after stdout ends, and its lines are only logged, not treated as
            // a failure.
            while ((line = stderr.readLine()) != null) {
                LOGGER.log(Level.INFO, line);
            }

            JSONObject json = new JSONObject(output.toString());

            // Slots: 0 is the CPU table, 1 the memory table, 2 the raw zulucpu string, and 3 the
            // top CPU_LOG_LIMIT processes as HTML.
            String[] result = new String[4];
            result[0] = new SDTableLogger("CPU Log", json.getJSONObject("CPU")).getTableContent();
            result[1] = new SDTableLogger("Memory Log", json.getJSONObject("Memory")).getTableContent();
            result[2] = json.getString("zulucpu");
            result[3] = getTopProcessesAsHtml(json.getJSONObject("CPU"), SystemMonitor.CPU_LOG_LIMIT);
            return result;
        } catch (Exception e) {
			try {
				// Any failure, including malformed JSON or a missing key, stores false, so the
				// next call runs the Get-ExecutionPolicy probe again instead of trusting a cached
				// true.
				stabilityGlobalConfigUtil.updateStabilityGlobalConfigValue("ISENABLED", "ExecutionPolicy", Boolean.FALSE.toString());
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception in updateStabilityGlobalConfigValue {0}", ex.getMessage() + Arrays.toString(ex.getStackTrace()));
            }
            LOGGER.log(Level.INFO, "Exception while getting systemMetrics  {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
        } finally {
		    if (stdout != null) {
		        try {
		            stdout.close();
		        } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close stdout {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
		        }
		    }
		    if (stderr != null) {
		        try {
		            stderr.close();
		        } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close stderr {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
		        }
		    }
            if (powerShellProcess != null) {
                // The process is destroyed even after normal completion, once both readers are
                // closed.
                powerShellProcess.destroy();
            }
        }
        return null;
    }

    private String getTopProcessesAsHtml(JSONObject jsonObjectCpu, int limit) {
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<table>");
        htmlBuilder.append("<tr><th>Process Name</th><th>CPU usage (%)</th></tr>");

        // Each data row is an array read by index: 0 is the name, 2 the CPU percent as a string, 3
        // the executable path; nulls become an empty string or 0.0.
        JSONArray data = jsonObjectCpu.getJSONArray("data");
        double postgresCpuTotal = 0.0;
        List<ProcessEntry> processEntries = new ArrayList<>();

        // The bound stops one short, so the last element of data is never read as a process.
        for (int i = 0; i < data.length() - 1; i++) {
            JSONArray process = data.getJSONArray(i);

            String processName = process.isNull(0) ? "" : process.getString(0);
            String path = process.isNull(3) ? "" : process.getString(3);
            double cpuUsage = Double.parseDouble(process.isNull(2) ? "0.0" : process.getString(2));

            // contains is case-sensitive, so paths must match the casing of the PATH-based
            // constants. All postgres rows fold into one entry: rows of 3.5 and 1.25 become a
            // single postgres row of 4.75.
            if (path.contains(POSTGRES_PATH)) {
                postgresCpuTotal += cpuUsage;
            } else {
                if (path.contains(SERVER_PATH)) {
                    // Processes under the bundled jre are listed under the product name.
                    processName = SDDataManager.getInstance().getProductName();
                }
                processEntries.add(new ProcessEntry(processName, cpuUsage));
            }
        }

        // Added only when positive, so a postgres total of 0 adds no row.
        if (postgresCpuTotal > 0) {
            processEntries.add(new ProcessEntry("postgres", postgresCpuTotal));
        }

        // Sort the list in descending order of CPU usage
        processEntries.sort((a, b) -> Double.compare(b.cpuUsage, a.cpuUsage));

        // Generate the HTML for the top entries, up to the given limit
        for (int i = 0; i < Math.min(limit, processEntries.size()); i++) {
            ProcessEntry entry = processEntries.get(i);
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td>").append(entry.processName).append("</td>");
            // String.format uses the default locale, so the decimal separator may be a comma.
            htmlBuilder.append("<td>").append(String.format("%.2f", entry.cpuUsage)).append("</td>");
            htmlBuilder.append("</tr>");
        }

        htmlBuilder.append("</table>");
        return htmlBuilder.toString();
    }

    /**
     * Immutable name and CPU pair, used only to sort and render the top-process table.
     */
    private static class ProcessEntry {
        final String processName;
        final double cpuUsage;

        ProcessEntry(String processName, double cpuUsage) {
            this.processName = processName;
            this.cpuUsage = cpuUsage;
        }
    }

	private boolean isScriptExecutable() {
        boolean result = true;
		try {

			final String value = stabilityGlobalConfigUtil.getStabilityConfigValue("ISENABLED", "ExecutionPolicy");

            // A null value is treated as no stored setting: the policy is probed once and the
            // result stored, so later calls find a value unless the insert fails.
            if (value == null) {
				if (getExecutionPolicy()) {
					insertExecutionPolicy(true);
				} else {
					insertExecutionPolicy(false);
					result = false;
                }
			} else if (Boolean.parseBoolean(value)) {
				result = true;
			} else {
				// A stored false is probed again on every call and flipped to true once the policy
				// allows scripts.
				result = getExecutionPolicy();

                if (result) {
					stabilityGlobalConfigUtil.updateStabilityGlobalConfigValue("ISENABLED", "ExecutionPolicy", Boolean.TRUE.toString());
                }
            }
        } catch (final Exception e) {
			LOGGER.log(Level.INFO, "Exception in isScriptExecutable method {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
			// An error reading or writing the config blocks the script for this call.
			result = false;
		}
        return result;
    }

    private void insertExecutionPolicy(Boolean value) {
        final WritableDataObject writableDO = new WritableDataObject();
        final Row profileRow = new Row("StabilityGlobalConfig");
		profileRow.set("CATEGORY", "ExecutionPolicy");
		profileRow.set("PARAMETER", "ISENABLED");
        profileRow.set("PARAMVALUE", value.toString());
		profileRow.set("DESCRIPTION", "Parameter to check right ExecutionPolicy to run powershell script");
		try {
            writableDO.addRow(profileRow);
            // Errors are only logged; with no row saved, the next isScriptExecutable call sees
            // null and probes again.
            MDHSettings.getInstance().addAllHelpdeskData(writableDO);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in insertExecutionPolicy to DB {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
        }
    }

    private boolean getExecutionPolicy() {
        final String command = "powershell.exe Get-ExecutionPolicy";
        Process powerShellProcess = null;
        BufferedReader stdout = null;
        BufferedReader stderr = null;
		String executionPolicyName = null;

		try {
            powerShellProcess = Runtime.getRuntime().exec(command);
            powerShellProcess.getOutputStream().close();
            String line;
			final StringBuilder output = new StringBuilder();

            stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
            while ((line = stdout.readLine()) != null) {
                output.append(line);
            }

            stderr = new BufferedReader(new InputStreamReader(powerShellProcess.getErrorStream()));
            while ((line = stderr.readLine()) != null) {
                LOGGER.log(Level.INFO, line);
            }

			executionPolicyName = output.toString().trim();
			// Only these three policy names count as permitted; any other output, including empty
			// output, returns false, and the finally block still runs on this early return.
			if (executionPolicyName.equals("Bypass") || executionPolicyName.equals("RemoteSigned") || executionPolicyName.equals("Unrestricted")) {
                return true;
            }
        } catch (final IOException e) {
			LOGGER.log(Level.INFO, "IOException in getExecutionPolicy: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
		} catch (final Exception e) {
			LOGGER.log(Level.INFO, "Exception in getExecutionPolicy: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
					LOGGER.log(Level.WARNING, "Failed to close stdout: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }
            if (stderr != null) {
                try {
                    stderr.close();
                } catch (IOException e) {
					LOGGER.log(Level.WARNING, "Failed to close stderr: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }
            if (powerShellProcess != null) {
                powerShellProcess.destroy();
            }
        }

		// Reached on any non-matching policy or exception; executionPolicyName is null if the
		// probe failed before its output was read.
		LOGGER.log(Level.INFO, "Script execution is not allowed. Execution policy: {0}", executionPolicyName);

        return false;
    }
}
