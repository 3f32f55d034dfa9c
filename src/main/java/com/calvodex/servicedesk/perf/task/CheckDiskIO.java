/*
 * Measures disk latency by repeatedly opening, writing and reading, closing and deleting a small
 * file in a DiskIOCheck directory one level above the working directory. One eagerly created
 * instance is shared through getInstance. checkDiskIOStart wraps each step in a timing
 * FileOperations, runs the four steps in order 1000 times and returns them in that fixed order, so
 * callers read per-step averages by index, as printDiskIOResult does.
 */
package com.calvodex.servicedesk.perf.task;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckDiskIO {

    private Logger diskIOlogger = Logger.getLogger("DiskIOMonitoring");
    static final int DISK_IO_NUM = 1_000;
    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    /**
     * Computed once when the class loads, from the working directory at that moment, as
     * user.dir/../DiskIOCheck/.
     */
    private static String diskIOTestingDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "DiskIOCheck" + File.separator;
    /**
     * Set on every call to checkDiskIOStart: true when the directory already existed or mkdirs
     * created it.
     */
    boolean dirCreationStatus = false;
    private static CheckDiskIO checkDiskIO = new CheckDiskIO();

    private CheckDiskIO() {

    }

    public static CheckDiskIO getInstance() {
        return checkDiskIO;
    }

    public ArrayList<FileOperations> checkDiskIOStart() throws IOException {
        File fileD = new File(diskIOTestingDir);
        if (fileD.exists()) {
            dirCreationStatus = true;
        } else {
            dirCreationStatus = fileD.mkdirs();
        }
        if (!dirCreationStatus) {
            throw new RuntimeException("Cannot create directory");
        }

        // The millisecond timestamp gives each call its own file name.
        String fileName = "TestFile_" + System.currentTimeMillis() + ".txt";

        File file = new File(diskIOTestingDir, fileName);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ex) {
                diskIOlogger.log(Level.SEVERE, "File Exception occured : " + ex);
                diskIOlogger.log(Level.SEVERE, "File Exception occured : " + ex.getStackTrace());
                ex.printStackTrace();
                throw ex;
            }
        }
        logger.log(Level.SEVERE, "Inside checkDiskIO, performing disk IO check by writing to a file in dir: " + diskIOTestingDir);

        FileOperations open = new FileOperations(new Operations() {
            @Override
            public RandomAccessFile run(RandomAccessFile randomAccessFileRef) throws IOException {
                // The incoming handle is ignored; each iteration opens a new handle, and rw mode
                // recreates the file that the previous iteration's delete step removed.
                randomAccessFileRef = new RandomAccessFile(file, "rw");
                return randomAccessFileRef;
            }
        });

        FileOperations writeRead = new FileOperations(new Operations() {
            @Override
            public RandomAccessFile run(RandomAccessFile randomAccessFileRef) throws IOException {
                // writeChars writes two bytes per char and leaves the pointer at the end, so the
                // pointer goes back to the start for the readLine that follows.
                randomAccessFileRef.writeChars("This is a test written String\n");
                randomAccessFileRef.seek(0);
                randomAccessFileRef.readLine();
                return randomAccessFileRef;
            }
        });

        FileOperations close = new FileOperations(new Operations() {
            @Override
            public RandomAccessFile run(RandomAccessFile randomAccessFileRef) throws IOException {
                randomAccessFileRef.close();
                return randomAccessFileRef;
            }
        });

        FileOperations delete = new FileOperations(new Operations() {
            @Override
            public RandomAccessFile run(RandomAccessFile randomAccessFileRef) {
                file.delete();
                // Returning null makes the next iteration start with no handle, which the open
                // step does not need.
                return null;
            }
        });

        ArrayList<FileOperations> fileOperations = new ArrayList<>(4);
        fileOperations.add(open);
        fileOperations.add(writeRead);
        fileOperations.add(close);
        fileOperations.add(delete);

        try {
            for (int i = 0; i < DISK_IO_NUM; i++) {
                // Reset per iteration so the error path below only closes a handle opened in this
                // iteration.
                RandomAccessFile randomAccessFileRef = null;
                try {
                    for (FileOperations operation : fileOperations) {
                        randomAccessFileRef = operation.run(randomAccessFileRef);
                    }
                } catch (IOException ex) {
                    // The handle is closed and the file removed before rethrowing, so a failed run
                    // does not leave the test file open or on disk; a failure of the close is
                    // attached to the original exception instead of replacing it.
                    if (randomAccessFileRef != null) {
                        try {
                            randomAccessFileRef.close();
                        } catch (IOException closeEx) {
                            ex.addSuppressed(closeEx);
                        }
                    }
                    file.delete();
                    throw ex;
                }
            }
        } catch (IOException ex) {

            // Logged and rethrown, so the caller gets the exception and receives no timings.
            diskIOlogger.log(Level.SEVERE, "Exception occured : " + ex);
            ex.printStackTrace();
            throw ex;
        }

        // Each of the four entries now holds one timing per iteration, 1000 each.
        return fileOperations;
    }

    /**
     * Indices 0 to 3 must match the order the list was built in; values are average nanoseconds.
     */
    protected void printDiskIOResult(ArrayList<FileOperations> fileOperations) {
        diskIOlogger.log(Level.SEVERE, "\n\nDisk IO Statics, crossed threshold");
        diskIOlogger.log(Level.SEVERE, "Open: {0}", fileOperations.get(0).average());
        diskIOlogger.log(Level.SEVERE, "Write&Read: {0}", fileOperations.get(1).average());
        diskIOlogger.log(Level.SEVERE, "Close: {0}", fileOperations.get(2).average());
        diskIOlogger.log(Level.SEVERE, "Delete: {0}", fileOperations.get(3).average());
    }
}
