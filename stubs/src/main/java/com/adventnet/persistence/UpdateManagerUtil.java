// Stand-in for the framework's update-manager commands (com.adventnet.persistence.UpdateManagerUtil): runs the commands a migration step needs.
package com.adventnet.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    /**
     * Starts the command in workingDir (the current one when null), with extra environment
     * variables when given.
     */
    public static Process executeCommand(List<String> command, File workingDir, Map<String, String> environment)
            throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        return builder.start();
    }

    /**
     * Runs a "net use" command line (Windows share access) and waits for it.
     */
    public static int executeNetUseCommand(String commandLine) throws Exception {
        Process process = executeCommand(Arrays.asList("cmd", "/c", commandLine), null, null);
        dump(process, LOGGER);
        return process.waitFor();
    }

    /**
     * Sends the process's output to the logger.
     */
    public static void dump(Process process, Logger logger) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.log(Level.INFO, line);
            }
        }
    }
}
