// Stand-in for the toolkit's 7-Zip runner (com.zoho.toolkit.commons.archive.SevenZipArchiver): runs the 7-Zip
// program and fails on a non-zero exit value.
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SevenZipArchiver {
    private final String program;

    SevenZipArchiver(Path baseDir) {
        Path bundled = baseDir.resolve("7za");
        program = Files.isExecutable(bundled) ? bundled.toString() : "7z";
    }

    public void compress(SevenZipCompress compress) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(program, "a", "-t7z", "-bd", "-r"));
        command.add("-m0=" + compress.method.name().toLowerCase());
        command.add("-mx=" + compress.level.value);
        command.add("-mmt=" + compress.threads);
        if (compress.password != null) {
            command.add("-p" + compress.password);
            command.add("-mhe=" + (compress.encryptHeader ? "on" : "off"));
        }
        command.add(compress.archiveFile.toAbsolutePath().toString());
        command.add("*");
        run(command, compress.baseDirectory.toFile());
    }

    public void extract(SevenZipExtract extract) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(program, "x", "-y", "-bd"));
        command.add("-p" + (extract.password == null ? "" : extract.password));
        command.add("-mmt=" + extract.threads);
        command.add("-o" + extract.destination.toAbsolutePath());
        for (String exclude : extract.excludes) {
            command.add("-x!" + exclude);
        }
        command.add(extract.archiveFile.toAbsolutePath().toString());
        command.addAll(extract.includes);
        run(command, null);
    }

    public boolean isPasswordCorrect(Path archiveFile, char[] password) throws IOException, InterruptedException {
        List<String> command = List.of(program, "t", "-y", "-bd", "-p" + new String(password),
                archiveFile.toAbsolutePath().toString());
        return start(command, null) == 0;
    }

    private void run(List<String> command, File directory) throws IOException, InterruptedException {
        int exit = start(command, directory);
        if (exit != 0) {
            throw new IOException("7-Zip exited with " + exit);
        }
    }

    private int start(List<String> command, File directory) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (directory != null) {
            builder.directory(directory);
        }
        return builder.start().waitFor();
    }
}
