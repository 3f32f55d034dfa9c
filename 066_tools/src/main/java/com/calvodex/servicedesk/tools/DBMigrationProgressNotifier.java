/*
 * Acts as the migration progress notifier and reacts to the text of console messages as well as
 * printing them. Completed table names go into an inherited list with no duplicates. printMessage
 * watches for set phrases: one that rejects the destination database schedules DestDb.conf for
 * deletion, a failure phrase clears isSuccess, and the summary phrase closes the setup frame and
 * reports the outcome. The outcome goes to the console or to a dialog, as CreateDestDb.isConsole
 * says. A failure message has to arrive before or with the summary message for the summary to
 * report failure.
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
	 * Starts true and is only ever set to false here, once the exception phrase has been seen.
	 */
	public boolean isSuccess = true;

	public void completedProcessingTable(String tableName) {
		// The contains check keeps each table name in the inherited list once, even if completion
		// is reported more than once.
		if (!this.processedTableNameListForLevel2.contains(tableName)) {
			this.processedTableNameListForLevel2.add(tableName);
		}
	}

	public void printMessage(String message) {
		// Any of these three phrases means the destination database cannot be used.
		if (message.contains("Given destination database is already migrated one. Please try with new database")
				|| message.contains("Destination DB is not empty!!! Please retry with new database.")
				|| message.contains(
						"It seems that, the product server started after previous migration. Hence migration resume stopped. Please retry with new destination database.")) {
			String serverHome = SDDataManager.getInstance().getRootDir();
			File destDbConfFile = new File(
					serverHome + File.separator + "conf" + File.separator + "DestDb.conf");
			// deleteOnExit only schedules the file to be removed when the JVM ends, so the file
			// stays in place for the rest of this run.
			if (destDbConfFile.isFile()) {
				try {
					destDbConfFile.deleteOnExit();
				} catch (Exception ex) {
					ConsoleOut.println(ex.getMessage());
				}
			}
		}

		// This runs before the summary check, so one message that carries both phrases still
		// produces a failure summary.
		if (message.contains("\nException occured while migrating database. Refer logs for more details.")) {
			this.isSuccess = false;
		}
		if (message.contains("\nGenerating migration summary.")) {
			String productName = SDDataManager.getInstance().getProductName();
			String prod = "servicedesk";
			String attachmentHelpDocLink = "https://help.example/file-attachments";
			// The defaults hold when the name is null or matches none of the substrings. The first
			// branch that matches wins, so a name containing two of the substrings takes the
			// earlier one.
			if (productName != null) {
				String productNameLowerCase = productName.toLowerCase();
				if (productNameLowerCase.contains("assetexplorer")) {
					prod = "assetexplorer";
				} else if (productNameLowerCase.contains("msp")) {
					prod = "mspdesk";
					attachmentHelpDocLink = "https://docs.example/help/adminguide/configurations/general/attachment-settings.html";
				} else if (productNameLowerCase.contains("supportcenter")) {
					prod = "supportcenterplus";
					attachmentHelpDocLink = "https://kb.example/portal/en/kb/articles/application-settings-and-self-service-portal-settings#File_Attachment_Settings";
				}
			}
			String summary = null;
			String consolemsg = null;
			boolean isServerMigration = CreateDestDbGUI.isServerMigration;
			// The frame is disposed before the summary is built, which means CreateDestDbGUI.frame
			// must be non-null by the time the summary phrase arrives.
			CreateDestDbGUI.frame.dispose();
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			panel.setBounds(6, 6, 1036, 265);
			if (this.isSuccess) {
				// msg is shown on the console, msg1 is the HTML-escaped form for the dialog
				String msg = "Server migration selected. Extract the zipped file(s) under <" + prod
						+ "/dbMigrationFileBackup> folder in source server to <" + prod
						+ "> folder in destination server before server start up.";
				// The label text is HTML, so a raw angle bracket would be parsed as a tag and the
				// folder name would vanish from the dialog.
				String msg1 = "Server migration selected. Extract the zipped file(s) under &lt;" + prod
						+ "/dbMigrationFileBackup&gt; folder in source server to &lt;" + prod
						+ "&gt; folder in destination server before server start up.";

				// Extra instructions for moving the attachment folder appear only for a server
				// migration whose attachment-path check fails.
				if (isServerMigration && !BackupUtil.checkFileAttachmentPath()) {
					String path = null;
					try {
						// If canonicalisation throws, path stays null and both messages contain
						// the text null.
						path = new File(BackupUtil.getFileAttachmentPath()).getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
					}
					consolemsg = "Database migration completed."+msg+"\n\nSince file attachments are not saved in the "+prod+" directory, they are not included in the file backup.\nMove the Fileattachment folder present in \""+path+"\" manually to a desired location in  the destination server and configure the fileattachment path in database.\n\nCheck below link for steps.\n"+attachmentHelpDocLink+"\n";
					JLabel lblNewLabel = new JLabel("<html>Database migration completed.<br><br>"+msg1+"<br><br>Since file attachments are not saved in the "+prod+" directory, they are not included in the file backup.<br><br>Move the Fileattachment folder present in \""+path+"\" manually to a desired location in  the destination server and configure the fileattachment path in database.<br>Check below link for steps.</html>");
					lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
					lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
					c.gridx = 0;
					c.gridy = 1;
					c.anchor =GridBagConstraints.LINE_START;
					panel.add(lblNewLabel, c);

					// The help link is reassigned above, so it is not effectively final and the
					// anonymous listener cannot capture it without this copy.
					String attachmentHelpDocLink_final = attachmentHelpDocLink;
					JLabel lblNewLabel_1 = new JLabel(
							"<html><a href=''>" + attachmentHelpDocLink + "</a></html>");
					lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
					lblNewLabel_1.setVerticalAlignment(SwingConstants.BOTTOM);
					lblNewLabel_1.addMouseListener(new MouseAdapter() {

						@Override
						public void mouseEntered(MouseEvent e) {
							// The hand cursor signals that the label acts as a link, because the
							// anchor in its HTML has no working target.
							lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						}

						@Override
						public void mouseExited(MouseEvent e) {
							lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						@Override
						public void mouseClicked(MouseEvent e) {
							try {
								// A click opens the help page in the system browser.
								Desktop.getDesktop().browse(new URI(attachmentHelpDocLink_final));
							} catch (IOException | URISyntaxException ex) {
								ex.printStackTrace();
							}
						}
					});
					GridBagConstraints c1 = new GridBagConstraints();
					c1.gridx = 0;
					c1.gridy = 2;
					c1.anchor = GridBagConstraints.LINE_START;
					c1.insets = new Insets(6, 0, 5, 0);
					panel.add(lblNewLabel_1, c1);
				}
				else {
					// This branch also handles a server migration whose attachment check passed.
					// It shows the extract instruction only for server migrations.
					String ServerConsole = CreateDestDbGUI.isServerMigration ? msg : "";
					String ServerGUI = CreateDestDbGUI.isServerMigration ? msg1 : "";
					consolemsg = "Database migration completed."+"\n"+ServerConsole+"\n";
					JLabel lblNewLabel = new JLabel("<html>Database migration completed.<br><br>"+ServerGUI+"</html>");
					lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
					lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
					c.gridx = 0;
					c.gridy = 1;
					c.anchor =GridBagConstraints.LINE_START;
					panel.add(lblNewLabel, c);
				}
			} else {
				summary = "\nDatabase migration failed. Please contact support for more details with the logs present in <"+prod+">/logs folder.\n";
				consolemsg = summary;
				// This label is not HTML, so the angle brackets show as written.
				JLabel lblNewLabel = new JLabel(summary);
				lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
				lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
				panel.add(lblNewLabel, c);
			}
			if (CreateDestDb.isConsole) {
				ConsoleOut.println(consolemsg);
			} else {
				// Message type 1 is JOptionPane.INFORMATION_MESSAGE. The dialog is modal, so the
				// original message is printed only after it is closed.
				JOptionPane.showMessageDialog(null, panel, "Summary", 1);
			}
		}
		// Every message is printed, including the trigger phrases, and it comes after any console
		// summary.
		ConsoleOut.println(message);
	}
}
