// Stand-in for the framework's native file helper (com.zoho.mickey.utils.NativeFileManager): which processes hold files open, read from /proc.
package com.zoho.mickey.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public class NativeFileManager {
    /**
     * A process that holds a file open.
     */
    public static final class Process {
        private final int pid;
        private final String name;

        Process(int pid, String name) {
            this.pid = pid;
            this.name = name;
        }

        public int pid() {
            return pid;
        }

        @Override
        public String toString() {
            return name + "(" + pid + ")";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Process && ((Process) o).pid == pid;
        }

        @Override
        public int hashCode() {
            return pid;
        }
    }

    public static Set<Process> getProcessesUsing(File[] files) throws Exception {
        Set<Path> wanted = new HashSet<>();
        for (File file : files) {
            wanted.add(file.getCanonicalFile().toPath());
        }
        Set<Process> processes = new HashSet<>();
        File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
        if (procs == null) {
            return processes;
        }
        for (File proc : procs) {
            try (Stream<Path> fds = Files.list(proc.toPath().resolve("fd"))) {
                if (fds.anyMatch(fd -> {
                    try {
                        return wanted.contains(Files.readSymbolicLink(fd));
                    } catch (Exception e) {
                        return false;
                    }
                })) {
                    String name = new String(Files.readAllBytes(proc.toPath().resolve("comm"))).trim();
                    processes.add(new Process(Integer.parseInt(proc.getName()), name));
                }
            } catch (Exception e) {
                // a process that ended or is not ours to read
            }
        }
        return processes;
    }
}
