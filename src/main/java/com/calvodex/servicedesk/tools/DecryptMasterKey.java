/*
 * Command-line tool that, once ToolHelper.checkPermission passes, loads the persistence
 * configuration and prints the masterkey.password property of the mssql configuration. Any failure
 * is reported on standard output.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.PrintStream;
import java.util.Properties;

public class DecryptMasterKey {
	
	private static final PrintStream OUT = System.out;

	public static void main(String[] args) {
		try {
			// A refused check prints a message and skips loading the configuration.
			if (!ToolHelper.checkPermission()) {
				OUT.println("Permission denied to decrypt the Master Key Password.");
				return;
			}
			PersistenceInitializer.loadPersistenceConfigurations();
			Properties mssqlProps = PersistenceInitializer.getConfigurationProps("mssql"); 
			// A missing mssql configuration or key becomes an exception, so it reaches the shared
			// error message.
			if(mssqlProps==null || !mssqlProps.containsKey("masterkey.password")) 
			{
				throw new Exception("No Master Key found in the configuration for MSSQL database.");
			}
			String masKeyPwd = mssqlProps.getProperty("masterkey.password");
			OUT.println("\n************************************************************");
			OUT.println(" Decrypt the MSSQL master key");
			OUT.println("************************************************************");
			OUT.println(" Decrypted Master Key: "+masKeyPwd);
			OUT.println("************************************************************");
		} catch (Exception e) {
			OUT.println("Error while decrypting the Master Key: "+e.getMessage());
			e.printStackTrace();
		} finally {
			// Exits with status 0 on every path, including permission denial and errors.
			System.exit(0);
		}
	}

}
