/*
 * Holds shutdown back while a restore is running. It polls once a second as long as
 * isDataRestored() is true and the error code stays -1. With sdp.is.dbmigration set to yes it
 * polls RestoreSDBackup's static state; otherwise it polls the Restore singleton.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.calvodex.servicedesk.tools.Restore;

class ShutdownThread extends Thread
{
	private RestoreDialog dialog = null;
	
	public ShutdownThread(RestoreDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void run()
	{
		boolean first_time =true;
		if("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration"))) {
			while((RestoreSDBackup.isDataRestored()) && (RestoreSDBackup.getErrorCode() == -1))
			{

				try
				{
					Thread.sleep(1000);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				// The warning is printed once per wait, not on every poll.
				if(first_time)
				{
					ConsoleOut.println("Data Restoring. Cannot stop the operation");
					first_time = false;
				}
			}
		}else {
			while((Restore.getInstance().isDataRestored()) && (Restore.getInstance().getErrorCode() == -1))
			{

				try
				{
					Thread.sleep(1000);
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				if(first_time)
				{
					System.out.println("Data Restoring. Cannot stop the operation");
					first_time = false;
				}
			}
		}
	}
}
