/*
 * Writes heap dumps of the running JVM into a HeapDump folder under the working directory through
 * the HotSpot diagnostic MXBean. dumpHeap creates the folder if needed, names the file with a
 * timestamp, prunes older entries so at most two remain, and then dumps. The MXBean proxy is
 * obtained lazily and cached in a static volatile field using double-checked locking. Failures
 * surface as RuntimeException.
 */
package com.calvodex.servicedesk.perf;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

public class HeapDumper {

    private static HeapDumper heapDumper = null;
    private Logger logger = Logger.getLogger(HeapDumper.class.getName());
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static volatile HotSpotDiagnosticMXBean hotspotMBean;

    public static synchronized HeapDumper getInstance() {
        if (heapDumper == null) {
            heapDumper = new HeapDumper();
        }
        return heapDumper;
    }

    public void dumpHeap() {
        // The path ends with a separator so bare file names can be appended directly.
        String heapDumpDir = System.getProperty("user.dir") + File.separator+"HeapDump"+ File.separator;
        // getFileName also creates the folder, so it must run before the pruning step, which lists
        // that folder.
        String fileName = heapDumpDir + getFileName(heapDumpDir) + ".hprof";
        // Pruning runs before the dump, so up to three files exist once the new one is written.
        removeAdditionalHeapFiles(heapDumpDir);
        // A live dump includes only reachable objects, which forces a full collection first.
        boolean live = true;
        initHotspotMBean();
        try {
            // Checked exceptions, such as an IOException when the target file already exists, are
            // rethrown wrapped in a RuntimeException.
            hotspotMBean.dumpHeap(fileName, live);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }

    }

    public void initHotspotMBean() {
        // The second null check inside the lock stops two racing threads from both creating
        // proxies; volatile makes the assigned proxy visible to other threads.
        if (hotspotMBean == null) {
            synchronized (HeapDumper.class) {
                if (hotspotMBean == null) {
                    hotspotMBean = getHotspotMBean();
                }
            }
        }
    }

    public HotSpotDiagnosticMXBean getHotspotMBean() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Creates a proxy for the platform diagnostic bean by its object name; checked
            // failures are wrapped.
            HotSpotDiagnosticMXBean bean =ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
            return bean;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    /**
     * Returns only the base name with no extension, a timestamp down to milliseconds using
     * underscores in the time part, and creates the directory as a side effect.
     */
    public String getFileName(String heapDumpDir) {
        File fileD = new File(heapDumpDir);
        Boolean heapDumpDirStatus;
        if (fileD.exists()) {
            heapDumpDirStatus = true;
        }
        else {
            heapDumpDirStatus=fileD.mkdirs();
        }
        if (!heapDumpDirStatus){
         throw new RuntimeException("Unable create HeapDump directory under bin folder");
        }
        String fileName = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS").format(new Date());
        return fileName;
    }

    // Deletes the oldest files until at most two remain in the directory.
    public void removeAdditionalHeapFiles(String heapDumpDir) {
            File [] files=new File(heapDumpDir).listFiles();
            // Counts every entry in the folder, not only .hprof files.
            while (files.length>2){
            // Ascending last-modified order puts the oldest entry at index 0.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            String fileName=heapDumpDir+files[0].getName();
            if(!new File(fileName).delete())
            {
             throw new RuntimeException("Unable to delete additional heapdump files");
            }
            logger.log(Level.INFO,"Additional heapdump files deleted.",fileName);
            // Re-listed after each deletion so the loop condition sees the current count.
            files=new File(heapDumpDir).listFiles();
            }

    }
    
    /**
     * Counts names matching ".*.hprof"; the unescaped dot matches any character. The folder must
     * exist, because listFiles returns null for a missing one.
     */
    public int findHeapDumpFiles(String folderName) {
        int numberOfFile;
        int hprofcount = 0;
        File[] files = new File(folderName).listFiles();
        Pattern filePattern = Pattern.compile(".*.hprof");
        for (numberOfFile = 0; numberOfFile < files.length; numberOfFile++) {
            if (filePattern.matcher(files[numberOfFile].getName()).matches()) {
                hprofcount++;
            }
        }
        return hprofcount;
    }

}
