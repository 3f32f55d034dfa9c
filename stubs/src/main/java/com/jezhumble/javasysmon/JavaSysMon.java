// Stand-in for JavaSysMon's system monitor (com.jezhumble.javasysmon.JavaSysMon): the machine's CPU times,
// read from /proc/stat.
package com.jezhumble.javasysmon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class JavaSysMon {
    private static final long TICK_MILLIS = 10;

    public CpuTimes cpuTimes() {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/stat"));
            for (String line : lines) {
                if (line.startsWith("cpu ")) {
                    // user nice system idle iowait irq softirq, in clock ticks; iowait counts as idle
                    String[] f = line.trim().split("\\s+");
                    long user = Long.parseLong(f[1]) + Long.parseLong(f[2]);
                    long system = Long.parseLong(f[3]) + Long.parseLong(f[6]) + Long.parseLong(f[7]);
                    long idle = Long.parseLong(f[4]) + Long.parseLong(f[5]);
                    return new CpuTimes(user * TICK_MILLIS, system * TICK_MILLIS, idle * TICK_MILLIS);
                }
            }
        } catch (IOException | RuntimeException e) {
            // no /proc/stat on this system: no CPU time is known
        }
        return new CpuTimes(0, 0, 0);
    }
}
