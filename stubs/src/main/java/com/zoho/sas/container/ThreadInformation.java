// Stand-in for the container's thread dump (com.zoho.sas.container.ThreadInformation): every live thread with
// its state and stack, from the JVM.
package com.zoho.sas.container;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadInformation {
    public static String getThreadDump() {
        StringBuilder dump = new StringBuilder();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            dump.append('"').append(info.getThreadName()).append("\" ").append(info.getThreadState()).append('\n');
            for (StackTraceElement element : info.getStackTrace()) {
                dump.append("\tat ").append(element).append('\n');
            }
            dump.append('\n');
        }
        return dump.toString();
    }
}
