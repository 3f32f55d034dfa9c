// Stand-in for the framework's 7-Zip helper (com.zoho.framework.utils.archive.SevenZipUtils): runs the 7z
// program (Debian's 7zip package) and answers its exit value.
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SevenZipUtils {
    private static final String PROGRAM = "7z";

    /** Packs what sourceFolder holds into archiveFolder/archiveName. */
    public static int zip(File archiveFolder, String archiveName, String archiveType, File sourceFolder,
            boolean includeSourceFolder, boolean recursive, List<String> includes, List<String> excludes,
            String password, String encryptionMethod) throws IOException, InterruptedException {
        List<String> command = command("a", "-t" + archiveType, password);
        if (recursive) {
            command.add("-r");
        }
        addExcludes(command, excludes);
        command.add(new File(archiveFolder, archiveName).getAbsolutePath());
        if (includes == null || includes.isEmpty()) {
            command.add(includeSourceFolder ? sourceFolder.getAbsolutePath() : "*");
        } else {
            command.addAll(includes);
        }
        return run(command, includeSourceFolder ? archiveFolder : sourceFolder);
    }

    /** Adds the files, by their names, to the archive. */
    public static int appendInZip(String archive, String archiveType, ArrayList files, String password,
            String encryptionMethod) throws IOException, InterruptedException {
        List<String> command = command("a", "-t" + archiveType, password);
        command.add(archive);
        for (Object file : files) {
            command.add(file.toString());
        }
        return run(command, null);
    }

    /** Unpacks the archive, or only the included names, into destination. */
    public static int unZip(File archive, File destination, List<String> includes, List<String> excludes,
            String password) throws IOException, InterruptedException {
        List<String> command = command("x", "-y", password);
        command.add("-o" + destination.getAbsolutePath());
        addExcludes(command, excludes);
        command.add(archive.getAbsolutePath());
        if (includes != null) {
            command.addAll(includes);
        }
        return run(command, null);
    }

    /** Whether the password opens the archive. */
    public static boolean canOpen(String archive, String password) throws IOException, InterruptedException {
        List<String> command = command("t", "-y", password);
        command.add(archive);
        return run(command, null) == 0;
    }

    private static List<String> command(String operation, String option, String password) {
        List<String> command = new ArrayList<>(List.of(PROGRAM, operation, option, "-bd"));
        command.add("-p" + (password == null ? "" : password));
        return command;
    }

    private static void addExcludes(List<String> command, List<String> excludes) {
        if (excludes != null) {
            for (String exclude : excludes) {
                command.add("-x!" + exclude);
            }
        }
    }

    private static int run(List<String> command, File directory) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (directory != null) {
            builder.directory(directory);
        }
        return builder.start().waitFor();
    }
}
