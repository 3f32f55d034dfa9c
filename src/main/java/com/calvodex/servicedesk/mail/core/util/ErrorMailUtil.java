package com.calvodex.servicedesk.mail.core.util;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The mails that fetching moved to the error folder, kept for the administrator: each one's original
 * content (.eml) and the error that moved it (.log), under logs/errormails/<help desk> of the
 * server's home. A mail that a later schedule processes has its files removed; the mail server
 * settings page downloads the rest as one zip.
 */
public class ErrorMailUtil {

    private static final Logger LOGGER = Logger.getLogger(ErrorMailUtil.class.getName());
    private static final ErrorMailUtil INSTANCE = new ErrorMailUtil();

    private ErrorMailUtil() {
    }

    public static ErrorMailUtil getInstance() {
        return INSTANCE;
    }

    private File getErrorMailsDir() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return new File(SDDataManager.getInstance().getRootDir() + File.separator + "logs" + File.separator + "errormails" + File.separator + (helpdeskId == null ? "default" : helpdeskId.toString()));
    }

    /** A file name from the mail's message id: letters, digits, '.', '-' and '_' kept, the rest '_'. */
    private String getFileName(String messageId) {
        return messageId.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Writes the mail of the schedule and the error that moved it to the error folder. Failures are
     * only logged: the mail has been moved already.
     */
    public void logErrorMail(MailScheduleBean scheduleBean, FetcherException me) {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        if (incomingMail == null || incomingMail.getMessageId() == null) {
            return;
        }
        try {
            File dir = getErrorMailsDir();
            dir.mkdirs();
            String name = getFileName(incomingMail.getMessageId());
            Files.write(new File(dir, name + ".eml").toPath(), incomingMail.getOriginalMimeContent().getBytes(StandardCharsets.UTF_8));
            String details = incomingMail.getBasicDetails() + "\n" + MailUtilities.getInstance().getRootCauseAsString(me);
            Files.write(new File(dir, name + ".log").toPath(), details.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "__errormail__ : Exception while logging the error mail", ex);
        }
    }

    /**
     * Removes the files of the mails that this schedule processed: they are no longer in error.
     */
    public void removeErrorMailLogFiles(MailScheduleBean scheduleBean) {
        File dir = getErrorMailsDir();
        if (!dir.isDirectory()) {
            return;
        }
        for (String messageId : scheduleBean.getProcessedMessageIds()) {
            if (messageId == null) {
                continue;
            }
            String name = getFileName(messageId);
            new File(dir, name + ".eml").delete();
            new File(dir, name + ".log").delete();
        }
    }

    /**
     * Zips the error mails of the help desk into logs/errormails/errormails_<time>.zip and returns
     * its path, or null when there is none.
     */
    public String createErrorMailZip() throws IOException {
        File dir = getErrorMailsDir();
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        File zip = new File(dir.getParentFile(), "errormails_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        return zip.getPath();
    }
}
