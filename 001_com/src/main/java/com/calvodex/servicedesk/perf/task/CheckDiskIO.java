/*
 * Exercises the disk by running 1000 cycles of open, write-then-read, close and delete on one
 * timestamped file in a DiskIOCheck directory beside the working directory. Each step is wrapped
 * in a FileOperations, and the four steps run in list order, with the handle returned by one
 * passed to the next. The same list is returned so that printDiskIOResult can log each step's
 * average() by position.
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
	static final int DISK_IO_NUM = 1000;
	
	private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
	
	private static final String DISK_IO_TESTING_JAR = System.getProperty("user.dir")
			+ File.separator + ".."+ File.separator + "DiskIOCheck" + File.separator;
	
	/**
	 * Eager singleton; the private constructor leaves getInstance as the only way to obtain it.
	 */
	private static final CheckDiskIO CHECK_DISK_IO = new CheckDiskIO();
	
	private CheckDiskIO(){
		
	}
	
	public static CheckDiskIO getInstance(){
		return CHECK_DISK_IO;
	}
	
	public ArrayList<FileOperations> checkDiskIOStart() throws IOException{
		boolean dirCreationStatus = false;
		File fileD = new File(DISK_IO_TESTING_JAR);
		if (fileD.exists()) {
			dirCreationStatus = true;
		} else {
			dirCreationStatus = fileD.mkdirs();
		}

		if (!dirCreationStatus) {
			// If mkdirs returns false, the test stops before any file is created.
			throw new RuntimeException("Cannot create directory");
		}

		String fileName = "TestFile_" + System.currentTimeMillis() + ".txt";
		File file = new File(DISK_IO_TESTING_JAR, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception ex) {
	            diskIOlogger.log(Level.SEVERE, "File Exception occured : ",ex);
	            throw ex;
			}
		}
		RandomAccessFile randomAccessFileRef = null;
		FileOperations open = new FileOperations(new Operations() {
			public RandomAccessFile run(RandomAccessFile randomAccessFileRef) throws IOException {
				// Mode rw creates the file again when it is missing, which matters because the
				// delete step removes it at the end of every cycle.
				randomAccessFileRef = new RandomAccessFile(file, "rw");
				return randomAccessFileRef;
			}
		});

		FileOperations writeRead = new FileOperations(new Operations() {
			public RandomAccessFile run(RandomAccessFile randomAccessFileRef) throws IOException {
				randomAccessFileRef.writeChars("This is a test written String\n");
				// Rewinds so readLine reads back what writeChars just wrote; the line read is
				// discarded.
				randomAccessFileRef.seek(0);
				randomAccessFileRef.readLine();
				return randomAccessFileRef;
			}
		});
		FileOperations close = new FileOperations(new Operations() {
			public RandomAccessFile run(RandomAccessFile randomAccessFileRef) throws IOException {
				randomAccessFileRef.close();
				return randomAccessFileRef;
			}
		});

		FileOperations delete = new FileOperations(new Operations() {
			public RandomAccessFile run(RandomAccessFile randomAccessFileRef) {
				file.delete();
				return null;
			}
		});
		ArrayList<FileOperations> fileOperations = new ArrayList<FileOperations>(4);
		fileOperations.add(open);
		fileOperations.add(writeRead);
		fileOperations.add(close);
		fileOperations.add(delete);
		try {
			for (int i = 0; i < DISK_IO_NUM; i++) {
				// Each cycle starts with no handle, so open always creates a fresh
				// RandomAccessFile.
				randomAccessFileRef = null;
				for (FileOperations operation : fileOperations) {
					randomAccessFileRef = operation.run(randomAccessFileRef);
				}
			}
		} catch (IOException ex) {
			diskIOlogger.log(Level.SEVERE, "Exception occured : {0}", ex);
			// On failure, the handle from the last completed step, if any, is closed before
			// rethrowing; a failure to close is attached as suppressed, so the original exception
			// is kept.
			if (randomAccessFileRef != null) {
				try {
					randomAccessFileRef.close();
				} catch (IOException closeEx) {
					ex.addSuppressed(closeEx);
				}
			}
			throw ex;
		}
		return fileOperations;
	}
	
	protected void printDiskIOResult(ArrayList<FileOperations> fileOperations){
		diskIOlogger.log(Level.SEVERE, "\n\nDisk IO Statics, crossed threshold");
		// Indexes 0 to 3 match the order in which checkDiskIOStart adds the steps, so the list
		// must come from that method.
		diskIOlogger.log(Level.SEVERE, "Open: {0}", fileOperations.get(0).average());
		diskIOlogger.log(Level.SEVERE, "Write&Read: {0}", fileOperations.get(1).average());
		diskIOlogger.log(Level.SEVERE, "Close: {0}", fileOperations.get(2).average());
		diskIOlogger.log(Level.SEVERE, "Delete: {0}", fileOperations.get(3).average());
	}
	
}
