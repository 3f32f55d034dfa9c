/*
 * Echoes each migration progress message to the console and reacts to some of them by their text.
 * Certain destination-database errors schedule the saved destination config file for deletion, a
 * failure message clears the success flag, and the summary message builds a final report. The
 * wording of that report depends on the flag, the product name, and whether server migration
 * applies and the attachment path check passes. The report goes to the console in console mode, or
 * otherwise to a Swing dialog that replaces the GUI frame.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.notifier.ConsoleProgressNotifier;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DBMigrationProgressNotifier extends ConsoleProgressNotifier {

    /**
     * Starts true, and this class only ever sets it to false, in printMessage. It is read when the
     * summary message arrives, so a failure reported after the summary does not change what was
     * already shown.
     */
    public boolean isSuccess = true;
    /**
     * Help link for moving attachments. printMessage may replace it for some products before
     * building the summary, and printGUIMessage reads it afterwards for the clickable label, so
     * the replacement must happen first.
     */
    String attachmentHelpDocLink = "https://help.servicedeskplus.com/file-attachments";

    /**
     * Chooses the dialog layout in printGUIMessage: the attachment case adds a link row, and the
     * other two show only the text.
     */
    public enum MigrationMessageType {
        SERVER_MIGRATION_WITHOUT_ATTACHMENTS, DATABASE_MIGRATION_COMPLETED, DATABASE_MIGRATION_FAILED
    }

    /**
     * Adds each table once even if it is reported more than once, so the inherited list holds no
     * duplicates.
     */
    @Override
    public void completedProcessingTable(String tablename) {
        if(!processedTableNameListForLevel2.contains(tablename)) {
            processedTableNameListForLevel2.add(tablename);
        }
    }

    @Override
    public void printMessage(String message)
    {
        // Any of these three texts means the destination database cannot be used, so its saved
        // configuration is dropped and the next run must start with a new one.
        if (message.contains("Given destination database is already migrated one. Please try with new database")||
                message.contains("Destination DB is not empty!!! Please retry with new database.") ||
                message.contains("It seems that, the product server started after previous migration. Hence migration resume stopped. Please retry with new destination database."))
        {
            String serverHome = SDDataManager.getInstance().getRootDir();
            File destDbConfFile = new File(serverHome + File.separator + "conf"+ File.separator+"DestDb.conf");
            if(destDbConfFile.isFile()){
                // The file is removed only when the JVM exits normally, so it can still be read
                // for the rest of this run.
                try{destDbConfFile.deleteOnExit();
                }catch(Exception ex){
                    ConsoleOut.println(ex.getMessage());
                }
            }
        }
        // The match includes the leading newline, so the message must arrive in exactly that form
        // to mark the run as failed.
        if (message.contains("\nException occured while migrating database. Refer logs for more details.")) {
            isSuccess = false;
        }
        // The summary is built and shown before the triggering message itself is echoed at the end
        // of the method.
        if(message.contains("\nGenerating migration summary."))
        {
            // The folder name has a default and is switched by a case-insensitive substring match
            // on the product name; a null name keeps the default. The first matching branch wins,
            // so a name containing both the first and second substrings uses the first.
            String productName = SDDataManager.getInstance().getProductName();
            String prod = "servicedesk";
            if(productName != null){
                String productNameLowerCase=productName.toLowerCase();
                if (productNameLowerCase.contains("assetexplorer")) {
                    prod = "assetexplorer";
                }
                else if(productNameLowerCase.contains("msp"))
                {
                    prod = "mspdesk";
                    attachmentHelpDocLink = "https://www.calvodex.com/products/service-desk-msp/help/adminguide/configurations/general/attachment-settings.html";
                }
                else if(productNameLowerCase.contains("supportcenter")) {
                    prod = "supportcenterplus";
                    attachmentHelpDocLink = "https://help.supportcenterplus.com/portal/en/kb/articles/application-settings-and-self-service-portal-settings#File_Attachment_Settings";
                }
            }
            String summary = null;
            String consolemsg = null;
            String guiMessage = null;
            MigrationMessageType guiMessageType = MigrationMessageType.DATABASE_MIGRATION_COMPLETED;
			boolean isServerMigration=CreateDestDbGUI.isServerMigration;
            if (isSuccess) {
                // Two versions of the same text: the console one uses literal angle brackets, and
                // the dialog one escapes them as HTML entities because the label renders HTML.
                String msg = "Server migration selected. Extract the zipped file(s) under <" + prod + "/dbMigrationFileBackup> folder in source server to <" + prod + "> folder in destination server before server start up.";
                String guiServerMsg = "Server migration selected. Extract the zipped file(s) under &lt;" + prod + "/dbMigrationFileBackup&gt; folder in source server to &lt;" + prod + "&gt; folder in destination server before server start up.";
                // Server migration with attachments stored outside the product folder needs the
                // manual-move instructions, plus the link row in the dialog.
                if(isServerMigration && !BackupUtil.checkFileAttachmentPath())
                {
					String path = null;
					 try {
                      // The canonical form resolves relative segments, so the path shown to the
                      // user is absolute.
                      path = new File(BackupUtil.getFileAttachmentPath()).getCanonicalPath();
                       } 
                    catch (IOException e) { 
                    e.printStackTrace();
                      }
                    consolemsg = "Database migration completed." + msg + "\n\nSince file attachments and media files are not saved in the " + prod + " directory, they are not included in the file backup.\nMove the Fileattachment and MediaFiles folder present in \"" + path + "\" manually to a desired location in  the destination server and configure the fileattachment path in database.\n\nCheck below link for steps.\n" + attachmentHelpDocLink + "\n";
                    guiMessage = "<html>Database migration completed.<br><br>" + guiServerMsg +"<br><br>Since file attachments and media files are not saved in the " + prod + " directory, they are not included in the file backup.<br><br>Move the Fileattachment and MediaFiles folder present in \"" + path + "\" manually to a desired location in  the destination server and configure the fileattachment path in database.<br>Check below link for steps.</html>";
                    guiMessageType = MigrationMessageType.SERVER_MIGRATION_WITHOUT_ATTACHMENTS;
                }
                else {
                    // When server migration is off, the extra text is empty and only the
                    // completion line remains.
                    String serverConsoleText= CreateDestDbGUI.isServerMigration?msg:"";
                    String serverGuiText= CreateDestDbGUI.isServerMigration?guiServerMsg:"";
                    consolemsg = "Database migration completed.\n"+serverConsoleText+"\n";
                    guiMessage = "<html>Database migration completed.<br><br>"+serverGuiText+"</html>";
                }
            } else {
                summary = "\nDatabase migration failed. Please contact support for more details with the logs present in <"+prod+">/logs folder.\n";
                consolemsg = summary;
                guiMessage = summary;
				guiMessageType = MigrationMessageType.DATABASE_MIGRATION_FAILED;
            }
            // Only one of the two reports is shown, chosen by the console flag.
            if(CreateDestDb.isConsole)
            {
                ConsoleOut.println(consolemsg);
            }
            else {
                printGUIMessage(guiMessage,guiMessageType);
            }
        }
        ConsoleOut.println(message);
    }

    public void printGUIMessage(String message,MigrationMessageType type) {
        // Closes the GUI frame before the modal summary appears; the dialog has no parent
        // component.
        CreateDestDbGUI.frame.dispose();
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        panel.setBounds(6, 6, 1036, 265);
        JLabel summaryInfo = new JLabel(message);
        // Only the attachment case adds a second row; the failure case adds the label with default
        // constraints.
        switch (type) {
            case SERVER_MIGRATION_WITHOUT_ATTACHMENTS:
                summaryInfo.setVerticalAlignment(SwingConstants.BOTTOM);
                summaryInfo.setHorizontalAlignment(SwingConstants.LEFT);
                c.gridx = 0;
                c.gridy = 1;
                c.anchor = GridBagConstraints.LINE_START;
                panel.add(summaryInfo, c);

                // Copied to a local variable so the anonymous listener opens the link value that
                // held when the dialog was built.
                String linkUrl = attachmentHelpDocLink;
                JLabel linkLabel = new JLabel("<html><a href=''>" + attachmentHelpDocLink + "</a></html>");
                linkLabel.setHorizontalAlignment(SwingConstants.LEFT);
                linkLabel.setVerticalAlignment(SwingConstants.BOTTOM);
                // Switches to a hand cursor on hover to show the label is clickable. A click opens
                // the link in the default browser, and any error is only printed.
                linkLabel.addMouseListener(new MouseAdapter() {
                    public void mouseEntered(final MouseEvent e) {
                        linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }

                    @Override
                    public void mouseExited(final MouseEvent e) {
                        linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }

                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        try {
                            Desktop.getDesktop().browse(new URI(linkUrl));
                        } catch (final IOException | URISyntaxException e1) {
                            e1.printStackTrace();
                        }
                    }
                });

                // Uses a fresh constraints object so the link row does not inherit the first
                // label's settings. It is placed one row below, with small vertical padding.
                c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 2;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(6, 0, 5, 0);
                panel.add(linkLabel, c);
                break;

            case DATABASE_MIGRATION_COMPLETED:
                summaryInfo.setVerticalAlignment(SwingConstants.BOTTOM);
                summaryInfo.setHorizontalAlignment(SwingConstants.LEFT);
                c.gridx = 0;
                c.gridy = 1;
                c.anchor = GridBagConstraints.LINE_START;
                panel.add(summaryInfo, c);
                break;

            case DATABASE_MIGRATION_FAILED:
                summaryInfo.setVerticalAlignment(SwingConstants.BOTTOM);
                summaryInfo.setHorizontalAlignment(SwingConstants.LEFT);
                panel.add(summaryInfo, c);
                break;
        }
        JOptionPane.showMessageDialog(null, panel, "Summary", JOptionPane.INFORMATION_MESSAGE);
    }
}
