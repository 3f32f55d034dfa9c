/*
 * Writes migration records into a series of size-limited zip files in Conversion/Zip_Files and
 * registers each finished zip for upload. One instance holds at most one open zip at a time, along
 * with a text list of the entry names written to it. init must run first to load the limits and
 * create the folder. The add methods open a zip on demand and roll to a new one when the size or
 * record limit is hit. closeZip packs the name list as files_list.txt, closes the streams and
 * records the zip through ZipDataUtil, whose count then gates further openZip calls.
 */
package com.calvodex.servicedesk.optood.util;

import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private File fileZip = null;
    private FileOutputStream fileOutputStreamForZip = null;
    private ZipOutputStream zipOutputStream = null;
    private PrintWriter writer;
    private long maxZipSize;
    private int maxZipCount;
    private String destinationFolderLocation = null;
    private String zipName = null;
    /**
     * True while no zip is open; closeZip returns at once when it is set, so a second close does
     * nothing.
     */
    private boolean isZipClose = true;
    /**
     * Records added to the current zip, raised only through incrementCounter and reset by openZip;
     * it feeds the 3000-record limit and the ENTITY_COUNT of the zip row.
     */
    private long counter;
    private long entityId;
    /**
     * Set by openZip when the stored zip count has reached maxZipCount, so that the next entity
     * write closes the current zip and reports failure instead of writing.
     */
    private boolean extraZip = false;
    private String lineSeparator = "\n";
    private String entityName = "";
    private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;

    private static Logger logger = Logger.getLogger(ZipUtil.class.getName());

    public void init() throws Exception {
        logger.log(Level.INFO, "ZipUtil instantiated");

        maxZipSize = EntityMetaDataHandler.getCoreConfig().getMaxZipSize();
        maxZipCount = EntityMetaDataHandler.getCoreConfig().getMaxZipCount();

        destinationFolderLocation = rootDir + "Conversion" + File.separator + "Zip_Files";
        File directory = new File(destinationFolderLocation);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }


    private String getZipName() throws Exception {
        // Names are timestamped only to the second, e.g.
        // user_<weekday>_<month>_<day>_<hh>_<mm>_<ss>_<year>.zip, so two zips for one entity
        // opened within the same second would share a file name.
        DateFormat df = new SimpleDateFormat("E_MMM_dd_HH_mm_ss_yyyy");
        return entityName + "_" + df.format(new Date()) + ".zip";
    }

    public boolean openZip(boolean isEntity) throws Exception {
        logger.log(Level.INFO, "ZipUtil openZip instantiated");

        boolean returnValue = true;

        // Zips in the table at or below UPLOADED, including ones recorded before this instance
        // existed, count toward maxZipCount.
        int noOfZipsCreated = ZipDataUtil.getInstance().getNoOfZips();

        // Entity writes are refused once the limit is reached; non-entity callers still get a zip,
        // but extraZip is raised below.
        if (isEntity && noOfZipsCreated >= maxZipCount) {
            returnValue = false;
        }

        if (noOfZipsCreated >= maxZipCount) {
            logger.log(Level.INFO, "ZipUtil openZip noOfZipsCreated Max limit reached");
            extraZip = true;
        }

        try {
            // The one-second wait keeps the new zip's second-resolution name from matching the one
            // just closed, which FileOutputStream would otherwise overwrite.
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
        try {
            if (returnValue) {
                zipName = getZipName();
                fileZip = new File(destinationFolderLocation + File.separator + zipName);
                fileOutputStreamForZip = new FileOutputStream(fileZip);
                zipOutputStream = new ZipOutputStream(fileOutputStreamForZip);


                // Truncate the file list, then reopen it for appending
                File file = new File(destinationFolderLocation + File.separator + "filesList.txt");
                writer = new PrintWriter(new FileWriter(file));
                writer.close();
                writer = new PrintWriter(new FileWriter(file, true));


                // A new zip starts with no records, so the 3000-record rule applies per zip.
                counter = 0;
                isZipClose = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }


        return returnValue;
    }


    public boolean addDataToZip(String fileName, byte[] byteStream, boolean isEntity) throws Exception {
        logger.log(Level.INFO, "ZipUtil addDataToZip Instantiated");
        boolean returnValue = true;

        try {
            // The first entity write after the limit was hit ends the current zip and returns
            // false without writing the caller's data.
            if (extraZip && isEntity) {
                logger.log(Level.INFO, "ZipUtil addDataToZip extraZip is True");
                closeZip();
                extraZip = false;
                returnValue = false;
            } else if (fileZip == null && !openZip(isEntity)) {
                returnValue = false;
            } else if (fileZip.length() >= maxZipSize ||
                            (
                                    (entityName.equals("user") || entityName.equals("technician")
                                    )

                                            && counter >= 3000)
            ) {
                logger.log(Level.INFO, "ZipUtil addDataToZip MaxZipSize Limit Reached");
                closeZip();
                if (!openZip(isEntity))
                    returnValue = false;
            }
            if (returnValue) {
                // Each entry name is also written to the name list that closeZip packs into the
                // zip.
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.write(byteStream, 0, byteStream.length);
                zipOutputStream.closeEntry();
                writer.print(fileName + lineSeparator);
            }


        } catch (IOException e) {
            e.printStackTrace();
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Writes a file from disk as a new entry into the zip already open, returning false when none
     * is open or any step throws; it neither checks the size limit nor adds the name to the list.
     */
    public boolean addImageToZip(String fileName, String filePath) throws Exception {
        logger.log(Level.INFO, "ZipUtil addImageToZip Instantiated");
        boolean returnValue = false;
        FileInputStream fileInputStream = null;

        try {
            if (fileZip != null) {
                File file = new File(filePath);
                fileInputStream = new FileInputStream(file);
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOutputStream.putNextEntry(zipEntry);
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fileInputStream.read(bytes)) >= 0) {
                    zipOutputStream.write(bytes, 0, length);
                }
                zipOutputStream.closeEntry();
                returnValue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    public void closeZip() throws Exception {
        logger.log(Level.INFO, "ZipUtil closeZip Instantiated");
        FileInputStream fileInputStream = null;
        boolean zipWritten = false;
        try {
            if (isZipClose) {
                return;
            }
            // The writer must be closed before the list is read back, so every buffered name
            // reaches the file.
            writer.close();

            File file = new File(destinationFolderLocation + "/filesList.txt");
            fileInputStream = new FileInputStream(file);
            ZipEntry zipEntry = new ZipEntry("files_list.txt");
            zipOutputStream.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fileInputStream.read(bytes)) >= 0) {
                zipOutputStream.write(bytes, 0, length);
            }
            zipOutputStream.closeEntry();
            // Streams are closed here and again in the finally block; the second close covers the
            // failure path, and closing an already closed stream has no effect.
            zipOutputStream.close();
            fileOutputStreamForZip.close();
            zipWritten = true;

            fileZip = null;
            fileInputStream.close();
            if (!file.delete()) {
                throw new Exception("unabale to delete filesList.text file");
            }
            isZipClose = true;

            logger.log(Level.INFO, "ZipUtil closeZip Counter while closing the zip ::::::::" + counter);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileOutputStreamForZip != null) {
                    fileOutputStreamForZip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only a zip whose streams closed normally is recorded; exceptions above are printed and
        // swallowed, so closeZip does not throw for them.
        if (!zipWritten) {
            return;
        }

        HashMap<String, String> zipDetails = new HashMap<>();
        zipDetails.put("ENTITY_COUNT", String.valueOf(counter));
        zipDetails.put("ENTITY_ID", String.valueOf(entityId));
        // Status 1 is the value getListOfZipsToBeUploaded queries.
        zipDetails.put("STATUS", "1");
        zipDetails.put("CREATED_TIME", String.valueOf(System.currentTimeMillis()));
        zipDetails.put("ZIP_NAME", zipName);

        ZipDataUtil.getInstance().addZipEntry(zipDetails);
    }


    public boolean addAttachmentToZip(String fileName, String filePath) {
        logger.log(Level.INFO, "ZipUtil addAttachmentToZip Instantiated");
        // Only false when the attachment would not fit into the current zip
        boolean alreadyAdded = true;
        FileInputStream fileInputStream = null;
        try {
            // Attachments open a zip as a non-entity write, so the maxZipCount refusal does not
            // block them.
            if (fileZip == null) {
                openZip(false);
            }

            File file = new File(filePath);
            // A 90 MB zip with a 15 MB file against a 100 MB limit gives 105 >= 100, so the file
            // is skipped and false returned; the check uses the raw file size.
            if ((fileZip.length() + file.length()) >= maxZipSize) {
                alreadyAdded = false;
            } else {

                fileInputStream = new FileInputStream(file);
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOutputStream.putNextEntry(zipEntry);
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fileInputStream.read(bytes)) >= 0) {
                    zipOutputStream.write(bytes, 0, length);
                }
                zipOutputStream.closeEntry();
                alreadyAdded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return alreadyAdded;
    }


    /**
     * Expects an open zip; writes the entry and lists its name, and when isCurrentZipFull is true
     * closes and registers the zip right after, so this JSON is its last entry.
     */
    public boolean addAttachmentJsonToZip(String fileName, byte[] byteStream, Boolean isCurrentZipFull) throws Exception {
        logger.log(Level.INFO, "ZipUtil addAttachmentJsonToZip Instantiated");
        boolean returnValue = true;

        try {
            ZipEntry zipEntry = new ZipEntry(fileName);
            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(byteStream, 0, byteStream.length);
            zipOutputStream.closeEntry();
            writer.print(fileName + lineSeparator);
            if (isCurrentZipFull) {
                closeZip();
            }

        } catch (IOException e) {
            e.printStackTrace();
            returnValue = false;
        }

        return returnValue;
    }


    /**
     * Replaces the limit loaded by init; it takes effect on the next size check.
     */
    public void setMaxZipSize(long maxZipSize) {
        this.maxZipSize = maxZipSize;
    }

    public long getMaxZipSize() {
        return this.maxZipSize;
    }

    /**
     * counter changes only here and in openZip, so the 3000-record rule and ENTITY_COUNT depend on
     * callers invoking this.
     */
    public void incrementCounter() {
        counter++;
    }


}
