/*
 * One file step: takes the current handle, returns the next step's handle.
 */
package com.calvodex.servicedesk.perf.task;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface Operations {
    public RandomAccessFile run(RandomAccessFile file)throws IOException;
}
