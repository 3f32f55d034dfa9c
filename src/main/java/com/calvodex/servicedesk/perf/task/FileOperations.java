/*
 * Wraps an Operations step, records the nanoseconds each run takes and averages them.
 */
package com.calvodex.servicedesk.perf.task;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.logging.Logger;

public class FileOperations implements Operations {

    Operations op;
    ArrayList<Long> timeTaken = new ArrayList<Long>();
    private Logger logger = Logger.getLogger(FileOperations.class.getName());

    public FileOperations(Operations op) {
        this.op = op;
    }

    @Override
    public RandomAccessFile run(RandomAccessFile file) throws IOException {
        Long start = System.nanoTime();
        RandomAccessFile random = op.run(file);
        timeTaken.add(System.nanoTime() - start);

        return random;
    }

    public Long average() {
        Long count = 0L;
        for (Long time : timeTaken) {
            count += time;
        }
        // Integer division of the summed nanoseconds: timings 100, 200 and 301 give 601 / 3 = 200;
        // with no timings recorded, the division by zero throws ArithmeticException.
        return count / timeTaken.size();
    }
}
