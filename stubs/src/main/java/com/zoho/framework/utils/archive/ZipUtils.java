// Stand-in for the framework's zip helper (com.zoho.framework.utils.archive.ZipUtils): the JDK's zip, with
// entries named by their path under server.home.
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final Logger LOGGER = Logger.getLogger(ZipUtils.class.getName());

    /**
     * Zips the files and folders into zipFile. A file that cannot be read fails the zip when its
     * policy in filePolicies is ON_EXCEPTION_FAIL, or has none; other policies skip it.
     */
    public static void zip(String zipFile, ArrayList<String> files, boolean relativeToHome, Properties filePolicies)
            throws IOException {
        Path home = new File(System.getProperty("server.home", ".")).getCanonicalFile().toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String name : files) {
                Path path = new File(name).getCanonicalFile().toPath();
                try (Stream<Path> walk = Files.walk(path)) {
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        Path entry = relativeToHome && file.startsWith(home) ? home.relativize(file) : file.getFileName();
                        out.putNextEntry(new ZipEntry(entry.toString().replace(File.separatorChar, '/')));
                        Files.copy(file, out);
                        out.closeEntry();
                    }
                } catch (IOException e) {
                    String policy = filePolicies == null ? null : filePolicies.getProperty(name);
                    if (policy == null || "ON_EXCEPTION_FAIL".equals(policy)) {
                        throw e;
                    }
                    LOGGER.log(Level.WARNING, "Skipped " + name, e);
                }
            }
        }
    }
}
