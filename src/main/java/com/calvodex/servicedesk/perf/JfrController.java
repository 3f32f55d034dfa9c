package com.calvodex.servicedesk.perf;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

/**
 * Java Flight Recorder recordings of this server, for performance debugging.
 */
public class JfrController {

    private static final Logger LOGGER = Logger.getLogger(JfrController.class.getName());

    private JfrController() {
    }

    /**
     * Starts a recording (the "profile" settings) that stops by itself after the minutes given and
     * is written to logs/jfr_<time>.jfr under the server's home. The file's path; null when the
     * recording could not be started.
     */
    public static String startAsyncRecording(int minutes) {
        Recording recording = null;
        try {
            File dir = new File(SDDataManager.getInstance().getRootDir(), "logs");
            dir.mkdirs();
            File file = new File(dir, "jfr_" + System.currentTimeMillis() + ".jfr");
            recording = new Recording(Configuration.getConfiguration("profile"));
            recording.setName("PerformanceDebug");
            recording.setDuration(Duration.ofMinutes(Math.max(1, minutes)));
            recording.setDestination(file.toPath());
            recording.start();
            return file.getAbsolutePath();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The flight recording could not be started", e);
            if (recording != null) {
                recording.close();
            }
        }
        return null;
    }
}
