/*
 * Pairs a thread's ThreadInfo with its sampled CPU percentage so that CPUMonitor can keep threads
 * in a TreeSet sorted from highest to lowest usage and print each one with its stack.
 */
package com.calvodex.servicedesk.perf.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadCPUInfo implements Comparable<ThreadCPUInfo>{
    private static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    
    private Integer cpuUsage;
    private ThreadInfo threadInfo;

    public Integer getCpuUsage() {
        return cpuUsage;
    }

    public ThreadCPUInfo(ThreadInfo ti,Integer cpu){
        cpuUsage = cpu;
        threadInfo = ti;
    }

    @Override
    public int compareTo(ThreadCPUInfo paramT) {
        // Multiplying by -1 reverses the natural order so that higher usage sorts first; the id
        // tie-break keeps threads with equal usage as separate TreeSet entries instead of treating
        // them as duplicates.
        int cpuCompare = cpuUsage.compareTo(paramT.cpuUsage) * ((-1));
        if (cpuCompare == 0) {
            // On a usage tie, a thread whose info is missing sorts by id -1.
            return Long.compare(threadId(this.threadInfo), threadId(paramT.threadInfo));
        }
        return cpuCompare;
    }

    private static long threadId(ThreadInfo ti) {
        return ti != null ? ti.getThreadId() : -1L;
    }
    
    @Override
    public String toString(){
        // Each stack frame goes on its own line, prefixed with at, after the id, usage, name and
        // state.
        if(threadInfo != null){
                    String stackTrace = "";
                    for (StackTraceElement ste : threadInfo.getStackTrace()) {
                        stackTrace += "  at "+ ste.toString()+"\n";
                    }
                    return "Thread Id : "+ threadInfo.getThreadId() +", has CPU usage : "+  cpuUsage + 
                            "\nThread Name: "+threadInfo.getThreadName() +", Thread State: " + threadInfo.getThreadState()+"\n"+stackTrace+
                            "Is executing native code? : "+threadInfo.isInNative();
        }
        else{
        return new StringBuilder("Thread (threadId : ").append("unknown").append(") not available now").toString();
        }
    }
}
