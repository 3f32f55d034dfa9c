/*
 * Copies one file to another through a shared, lazily created instance, but only when both paths
 * resolve under a few permitted locations. copyFile first checks the two paths with
 * isAllowedPathForCopyFile. It then streams the bytes in 1024-byte chunks through stream fields of
 * the instance, and its finally block calls clearResources, which closes whichever of those fields
 * are set. The open streams live in instance fields rather than locals, and copyFile is
 * synchronized on the shared instance, so concurrent copies cannot replace each other's handles.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileGenerator {

    /**
     * Chunk size in bytes, used both as the BufferedInputStream buffer and as the read array in
     * copyFile.
     */
    private final int bufLength = 1024;
    private FileOutputStream fos = null;
    private BufferedOutputStream bos = null;
    private FileInputStream fis = null;
    private BufferedInputStream bis = null;
    private ByteArrayOutputStream bas = null;
    private FileInputStream fileIn = null;
    private FileWriter fw = null;
    private InputStream inputStream = null;
    private BufferedReader reader = null;
    private File fileToBeRead = null;
    private File fileObj = null;
    private static FileGenerator fileGenerator = null;

    private static final Logger LOGGER = Logger.getLogger(FileGenerator.class.getName());

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FileGenerator getInstance() {
        if (fileGenerator == null) {
            fileGenerator = new FileGenerator();
        }
        return fileGenerator;
    }

    /**
     * Drops the two File references and closes each non-null stream field in the order listed; an
     * IOException from a close is printed, not thrown to the caller.
     */
    public void clearResources() {
        if (fileObj != null) {
            fileObj = null;
        }
        if (fileToBeRead != null) {
            fileToBeRead = null;
        }
        try {
            if (reader != null) {
                reader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (fw != null) {
                fw.close();
            }
            if (fileIn != null) {
                fileIn.close();
            }
            if (bas != null) {
                bas.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (bos != null) {
                bos.close();
            }
        } catch (IOException ex) {
            System.out.println("IOException while clearin resources ");
            ex.printStackTrace();

        }
    }

	// Only the license file in lib or licenses (or the phantomjs folder for MSP/SCP) may be copied; any other path is refused.
    private boolean isAllowedPathForCopyFile(String... path) {
        boolean isValid = false;
        if (path != null && path.length > 0) {
            try {
                // Both sides of each test are canonical paths, so a requested path containing '..'
                // or a symbolic link is resolved before the prefix check.
                String attachmentPathHome = new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath();
                String licenseFromPath = attachmentPathHome + File.separator + "lib" + File.separator + "AdventNetLicense.xml";
                String licenseToPath = attachmentPathHome + File.separator + "licenses" + File.separator + "expiredlicense" + File.separator + "ExpiredLicense.xml";
                Boolean isAT360Role = ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges");
                String phantom_location = null;
                if ((ServiceDeskUtil.isMSPOrSCP())) {
                    // The phantomjs folder is chosen by os.name: any name containing "win" selects
                    // winphantomjs, anything else selects linphantomjs.
                    phantom_location = SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "phantomjs" + File.separator + (System.getProperty("os.name").toLowerCase().contains("win") ? "winphantomjs" : "linphantomjs") + File.separator;
                    phantom_location = (new File(phantom_location)).getCanonicalPath();
                }

                // Every path must pass. The first one that matches none of the prefixes returns
                // false at once, so a permitted source with a target outside these folders is
                // refused.
                for (String pth : path) {
                    pth = (new File(pth)).getCanonicalPath();
                    if (pth.startsWith(licenseFromPath) || pth.startsWith(licenseToPath) || (ServiceDeskUtil.isMSPOrSCP() && (phantom_location != null && pth.startsWith(phantom_location)))) {
                        isValid = true;
                    } else {
                        return false;
                    }
                }
                return isValid;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isValid;
    }

    //To copy the file from fromLoc to toLoc
    public synchronized void copyFile(String fromloc, String toloc) throws Exception {
        System.out.println("fromloc " + fromloc);
        System.out.println("toloc " + toloc);
        // A refused pair returns normally, with no copy and no exception; only the log records it.
        if(!isAllowedPathForCopyFile(fromloc, toloc)){
            LOGGER.log(Level.INFO,"Either fromloc or toloc is invalid. So, filecopy not allowed");
            return ;
		}
        int c = 0;
        int br = 0;
        try {
            fis = new FileInputStream(fromloc);
            fos = new FileOutputStream(toloc);
            bis = new BufferedInputStream(fis, bufLength);
            byte[] bufr = new byte[bufLength];
            // read returns up to 1024 bytes, or -1 at end of file, and only the c bytes read are
            // written; a 2500-byte file is copied as 1024, 1024 and 452.
            while ((c = bis.read(bufr, 0, bufLength)) != -1) {
                fos.write(bufr, 0, c);
                br += c;
            }
            fos.close();
            bis.close();
            fis.close();
            System.out.println("Copied File Successfully");
        } catch (Exception e) {
            System.out.println("Error in copying file ");
            e.printStackTrace();
            throw e;
        } finally {
            clearResources();
        }

    }
}
