/*
 * Lets a user restore a backup either from the command line or through a small Swing dialog. In
 * console mode, main passes the file path and a "C" flag straight to the restorer. In dialog mode,
 * the user picks a file and presses OK. That starts one thread to run the restore with a "D" flag,
 * and another that polls the restorer's error code until it leaves -1, then shows the restorer's
 * message. The system property sdp.is.dbmigration decides whether RestoreSDBackup or Restore is
 * used, and every step checks it the same way, so they all consult the same restorer.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.tools.Restore;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RestoreDialog extends JDialog implements Observer 
{

	/**
	 * Static and overwritten on every isDataRestoring call, so it holds only the last restored
	 * flag read from the active restorer.
	 */
	private  static  boolean bkUpStat = false;
	/**
	 * Last text received through update; getStatusBar returns it and it is null until the first
	 * update.
	 */
	private String progressStr;
	/**
	 * Worker threads started by the OK handler; they are never joined, so the button handler
	 * returns while the restore runs.
	 */
	private Thread restoreThread, progressbarThread, refreshThread ;
	/**
	 * Assigned only in the dialog branch of main, so getObject returns null in console mode.
	 */
	private static RestoreDialog jDialog;
	
	public RestoreDialog(java.awt.Frame parent, boolean modal) 
	{
		super(parent, modal);
		initComponents();
	}

	/**
	 * Stacks three panels vertically: header and note, the file field with Browse, and the
	 * OK/Cancel buttons.
	 */
	private void initComponents()//GEN-BEGIN:initComponents
	{
		jPanel1 = new javax.swing.JPanel();
		headerLabel = new javax.swing.JLabel();
		noteLabel = new javax.swing.JLabel();
		jPanel2 = new javax.swing.JPanel();
		backupFileText = new JTextField();
		browseButton = new javax.swing.JButton();
		jPanel4 = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		
		getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));
		
		// With DO_NOTHING_ON_CLOSE the window's close box goes only through closeDialog, which may
		// refuse to close while a restore is running.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Restore Data");
		setBackground(new java.awt.Color(231, 231, 231));
		addWindowListener(new java.awt.event.WindowAdapter() 
			{
				public void windowClosing(java.awt.event.WindowEvent evt) 
				{
					closeDialog(evt);
				}
			});
		
		
		jPanel1.setLayout(new BorderLayout());
		
		headerLabel.setHorizontalAlignment(SwingConstants.LEFT);
		headerLabel.setText("<html><br>Please choose the data to be restored</html>");
		jPanel1.add(headerLabel, BorderLayout.CENTER);
		
		noteLabel.setFont(new java.awt.Font("Dialog", 0, 10));
		noteLabel.setText("Note : The existing data will be rewritten with the backup data");
		jPanel1.add(noteLabel, BorderLayout.SOUTH);
		
		getContentPane().add(jPanel1);
		
		jPanel2.setLayout(new java.awt.GridBagLayout());
		
		backupFileText.setHorizontalAlignment(SwingConstants.LEFT);
		backupFileText.setMinimumSize(new java.awt.Dimension(44, 19));
		backupFileText.setPreferredSize(new java.awt.Dimension(250,19));
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = 11;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 44, 0, 17);
		jPanel2.add(backupFileText, gridBagConstraints);
		
		browseButton.setText("Browse");
		browseButton.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent evt) 
				{
					browseButtonActionPerformed(evt);
				}
			});
		
		jPanel2.add(browseButton, new java.awt.GridBagConstraints());
		
		getContentPane().add(jPanel2);
		
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() 
		{
			public void actionPerformed(java.awt.event.ActionEvent evt) 
			{
				okButtonActionPerformed(evt);
			}
		});
		
		jPanel4.add(okButton);
		
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent evt) 
				{
					cancelButtonActionPerformed(evt);
				}
			});
		
		jPanel4.add(cancelButton);
		
		
		getContentPane().add(jPanel4);
		
		pack();
		
	}//GEN-END:initComponents
	
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
	{//GEN-HEADEREND:event_cancelButtonActionPerformed
		// Cancel ends the whole JVM, not just the dialog; after a restore the refresh thread
		// relabels this button Close and it still exits here.
		System.exit(0);
	}//GEN-LAST:event_cancelButtonActionPerformed
	
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
	{//GEN-HEADEREND:event_okButtonActionPerformed
		System.out.println("File name is :  "+ backupFileText.getText());
		fileName = backupFileText.getText();	
		// Null or whitespace-only text only shows a message and leaves the dialog unchanged; for
		// example "  " trims to "" and is rejected.
		if( (fileName == null) ||  (fileName != null && fileName.trim().equals("")))
		 {
			 System.out.println("fileName is empty");
			 JOptionPane.showMessageDialog(null, "You have not chosen the data file to be restored.\nPlease choose the file to be restored.");
		 }
		 else
		 {
		 // Registered only after validation passes; OK is disabled a few lines below, so a second
		 // hook cannot be added from this dialog.
		 Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
		 headerLabel.setHorizontalAlignment(SwingConstants.LEFT);
		 headerLabel.setText("<html><br>&nbsp;&nbsp;Restore data in progress . . .</html>");
		 // Replaces the file field and Browse button with an indeterminate progress bar and
		 // statusLabel, which is where update writes progress text.
		 jPanel2.removeAll();
		 restoreProgressBar = new JProgressBar();
		 statusLabel= new JLabel();
		 jPanel2.setLayout(new BorderLayout());
		 restoreProgressBar.setIndeterminate(true);
		 jPanel2.add(restoreProgressBar, BorderLayout.CENTER);
		 jPanel2.add(statusLabel, BorderLayout.SOUTH);
		 // Both buttons are disabled so no second restore or exit can start until the refresh
		 // thread re-enables Cancel.
		 okButton.setEnabled(false);
		 cancelButton.setEnabled(false);
		 Runnable dload = new Runnable() 
		 {
			 public void run() 
				{
					try 
					{
						// The chosen path plus the "D" flag; main's console branch passes "C"
						// instead.
						String args[] = {RestoreDialog.this.fileName,"D"};
						if ("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) 
						{
							RestoreSDBackup.main(args);
						}
						else
						{
							Restore.main(args);
						}
					} 
					catch (Exception e) 
					{
						// Failures are only printed here; the dialog learns the outcome solely
						// from the error code the refresh thread polls.
						e.printStackTrace();
						
					}
			 }
		};
		
		restoreThread = new Thread(dload);
		restoreThread.start();
		
		Runnable progress = new Runnable() 
		 {
			 public void run() 
				{
					try 
					{
						// Shows the bar only if the restored flag is still false at the moment
						// this thread runs.
						if(!RestoreDialog.this.isDataRestoring())
							{
								RestoreDialog.this.restoreProgressBar.show();
							}	
					
					} 
					catch (Exception e) 
					{
						System.out.println("Exception while showing ProgressBar :");
						e.printStackTrace();
						
					}
			 }
		};
		Runnable refresh = new Runnable() 
		 {
			 public void run() 
				{
					try 
					{
						// Polls every 100 ms while the error code is -1, which is treated as still
						// running; any other value ends the loop and the result is shown.
						if("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration")))
						{
							while(RestoreSDBackup.getErrorCode() == -1)
							{
								try
								{
									javax.swing.SwingUtilities.invokeLater(
																			new Runnable()
																			{
																				public void run()
																				{
																					restoreProgressBar.setIndeterminate(true);
																				}
																			});
																			//thread sleep for every 100 ms
																			Thread.sleep(100);
								}
								catch(InterruptedException ie)
								{
									ie.printStackTrace();
								}
							
							}
							// Drops the header panel and puts the restorer's error string in place
							// of the progress bar, then turns Cancel into an enabled Close.
							RestoreDialog.this.remove(jPanel1);
							jPanel2.removeAll();
							successLabel = new JLabel();
							successLabel.setText(RestoreSDBackup.getErrorString());
							jPanel2.add(successLabel, BorderLayout.CENTER);
							cancelButton.setText("Close");
							cancelButton.setEnabled(true);
						}
						else
						{
							while(Restore.getInstance().getErrorCode() == -1)
							{
								try
								{
									javax.swing.SwingUtilities.invokeLater(
																			new Runnable()
																			{
																				public void run()
																				{
																					restoreProgressBar.setIndeterminate(true);
																				}
																			});
																			//thread sleep for every 100 ms
																			Thread.sleep(100);
								}
								catch(InterruptedException ie)
								{
									ie.printStackTrace();
								}
							
							}
							RestoreDialog.this.remove(jPanel1);
							jPanel2.removeAll();
							successLabel = new JLabel();
							successLabel.setText(Restore.getInstance().getErrorString());
							jPanel2.add(successLabel, BorderLayout.CENTER);
							cancelButton.setText("Close");
							cancelButton.setEnabled(true);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						// Any failure in the polling or the panel swap is reported in a dialog;
						// Cancel then stays disabled.
						JOptionPane.showMessageDialog(null, "Exception while updating the progressBar", "Error", JOptionPane.ERROR_MESSAGE);	
					}
			 }
		};
		
		progressbarThread = new Thread(progress);
		progressbarThread.start();
		refreshThread = new Thread(refresh);
		refreshThread.start();
		
		repaint();
		
		}
	}//GEN-LAST:event_okButtonActionPerformed
	
	private void browseButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_browseButtonActionPerformed
	{//GEN-HEADEREND:event_browseButtonActionPerformed
		// Migration restores look for .data files and others for .ezip; browsing starts in the
		// root directory given by SDDataManager.
		JFileChooser chooser = new JFileChooser();
		if("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) 
		{
			chooser.setFileFilter(new FileNameExtensionFilter("*.data", "data"));
		}
		else
		{
			chooser.setFileFilter(new FileNameExtensionFilter("*.ezip", "ezip"));
		}		
		chooser.setCurrentDirectory(new File(SDDataManager.getInstance().getRootDir()));
		
		int returnVal = chooser.showOpenDialog(RestoreDialog.this);
		// Cancelling the chooser leaves the text field as it was.
		if(returnVal == JFileChooser.APPROVE_OPTION) 
			{
				System.out.println("You chose to open this file: " +
						chooser.getSelectedFile());
				backupFileText.setText(chooser.getSelectedFile().toString());
				
			}
	}//GEN-LAST:event_browseButtonActionPerformed
	
	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt)//GEN-FIRST:event_closeDialog
	{
		if ("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) 
		{
			// Closing is refused only when the restored flag is true while the error code is still
			// -1; in every other case the dialog is hidden, disposed and the JVM exits.
			if (RestoreSDBackup.isDataRestored() && RestoreSDBackup.getErrorCode()==-1)
			{
				JOptionPane.showMessageDialog(null, "Closing the window will cause the data to be in an inconsistent state.\nHence cannot close the window.", "Close", JOptionPane.INFORMATION_MESSAGE);		
			}
			else
			{
			setVisible(false);
			dispose();
			System.exit(0);
		}
	}
		else
		{
			if (Restore.getInstance().isDataRestored() && Restore.getInstance().getErrorCode()==-1)
			{
				JOptionPane.showMessageDialog(null, "Closing the window will cause the data to be in an inconsistent state.\nHence cannot close the window.", "Close", JOptionPane.INFORMATION_MESSAGE);		
			}
			else
			{
				setVisible(false);
				dispose();
				System.exit(0);
			}
		}
	}//GEN-LAST:event_closeDialog
	
	/**
	 * Prints usage help every time, then chooses between console and dialog mode from the
	 * arguments.
	 */
	public static void main(String args[]) throws Exception{
		
		System.out.println("*********************************************************************************");
		System.out.println("\t\t\t Restore DB Setup Wizard");
		System.out.println("*********************************************************************************");
		System.out.println("");
		System.out.println("Execute Restore DB Utility from command prompt");
		System.out.println("");
		System.out.println("\tFor Windows users : ");
		System.out.println("\t\tbin>restoreData -c [backup file]");
		System.out.println("");
		System.out.println("\tFor Linux users : ");
		System.out.println("\t\tbin]#sh restoreData.sh -c [backup file]");
		System.out.println("");
		System.out.println("*********************************************************************************");
		// Console mode needs exactly two arguments whose first, trimmed, is "--console" or "-c";
		// anything else, such as "-c" alone, opens the dialog.
		if(args.length == 2 && ("--console".equals(args[0].trim()) || "-c".equals(args[0].trim()))){
			SDDataManager.setStandAlone(true);
			System.out.println(
					"FYI [SEVERE]: Please don't kill this utility until the operation is completed");
			String args1[] = {args[1], "C"};
			if ("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) 
			{
				RestoreSDBackup.main(args1);
				// Exits as soon as the restorer returns, whatever the result.
				System.exit(0);
			}
			else
			{
				Restore.main(args1);
				System.exit(0);
			}
		}
		else
		{
			SDDataManager.setStandAlone(true);
			// The dialog is modal on a new, never-shown frame, so show() blocks main until the
			// dialog is hidden.
			jDialog = new RestoreDialog(new JFrame(), true);
			jDialog.setSize(450,150);
			jDialog.setLocation(200,200);
			jDialog.show();
		}
	}
	
	public String getFileName(){
		
		return fileName;
	}
	
	/**
	 * Reads the restored flag of whichever restorer the property selects and stores it in the
	 * static bkUpStat before returning it.
	 */
	public boolean isDataRestoring(){
		
		if ("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) 
		{
			bkUpStat = RestoreSDBackup.isDataRestored();
		}
		else
		{
			bkUpStat = Restore.getInstance().isDataRestored();
		}
		return bkUpStat;
	}
	
	public static Object getObject(){
		
		return jDialog;
	}
	
	public String getStatusBar(){
		
		return progressStr;
	}
	
	/**
	 * Observer callback; arg must be a String. It must come only after OK has started a restore,
	 * because statusLabel is created there.
	 */
	public void update(Observable o, Object arg) 
	{
		this.progressStr = (String) arg;
		statusLabel.setText(progressStr);
		
	}

	private javax.swing.JButton browseButton;
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JLabel headerLabel;
	private javax.swing.JLabel noteLabel;
	private javax.swing.JButton okButton;
	private javax.swing.JTextField backupFileText;
	/**
	 * Both created lazily: statusLabel by the OK handler and successLabel by the refresh thread.
	 */
	private JLabel statusLabel, successLabel;
	private JProgressBar restoreProgressBar;
	private String fileName;

}
