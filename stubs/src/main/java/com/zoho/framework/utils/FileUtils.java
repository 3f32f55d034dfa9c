// Stand-in for the framework's file helpers (com.zoho.framework.utils.FileUtils): properties files, deleting
// folders, and moving a file with a few retries.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class FileUtils {
    private static final int MOVE_ATTEMPTS = 3;
    private static final long MOVE_WAIT_MILLIS = 1000L;

    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /** Deletes the file or folder with all it holds; true when nothing of it is left. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static boolean deleteFiles(File[] files) {
        boolean deleted = true;
        for (File file : files) {
            deleted &= deleteDir(file);
        }
        return deleted;
    }

    /** Moves the file, trying again after a pause while another process holds it. */
    public static void moveWithRetry(File source, File target) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                target.getAbsoluteFile().getParentFile().mkdirs();
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                if (attempt == MOVE_ATTEMPTS) {
                    throw e;
                }
                Thread.sleep(MOVE_WAIT_MILLIS);
            }
        }
    }
}
