// Stand-in for JavaSysMon's CPU times (com.jezhumble.javasysmon.CpuTimes): user, system and idle milliseconds.
package com.jezhumble.javasysmon;

public class CpuTimes {
    private final long userMillis;
    private final long systemMillis;
    private final long idleMillis;

    public CpuTimes(long userMillis, long systemMillis, long idleMillis) {
        this.userMillis = userMillis;
        this.systemMillis = systemMillis;
        this.idleMillis = idleMillis;
    }

    /** The share of time, between 0 and 1, that the CPUs were busy since the earlier sample. */
    public float getCpuUsage(CpuTimes previous) {
        long busy = (userMillis + systemMillis) - (previous.userMillis + previous.systemMillis);
        long total = busy + (idleMillis - previous.idleMillis);
        return total <= 0 ? 0 : (float) busy / total;
    }
}
