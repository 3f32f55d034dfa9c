package com.calvodex.servicedesk.testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main as the README does, in its own JVM (the tools end with System.exit and
 * read paths relative to their working directory), with the test's class path and server.home (also as
 * server.dir, as the framework's launcher names it).
 */
public final class Mains {
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private Mains() {
    }

    /**
     * Whether the class is in the build yet (some tools wait for classes of other parts).
     */
    public static boolean isBuilt(String className) {
        try {
            Class.forName(className, false, Mains.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * serverHome null is the test's server home.
     */
    public static Result run(File workDir, String input, File serverHome, String mainClass, String... args) throws Exception {
        File home = serverHome != null ? serverHome : new File(System.getProperty("server.home", "server"));
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home.getAbsolutePath(), "-Dserver.dir=" + home.getAbsolutePath(),
                "-Djava.awt.headless=true", mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().close();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }
}
