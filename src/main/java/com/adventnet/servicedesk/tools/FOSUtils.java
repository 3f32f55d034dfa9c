/*
 * Reports this product's FOS state from marker files in the fos folder under the product root, and
 * writes a replication-pending marker in bin. Each check looks only at whether a file exists,
 * never at its contents. isFOSConfigured gates both getCommonServerAccessURL and
 * fosPostRestoreTask. The product root is read once, when the class is loaded.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSUtils {
	/**
	 * Resolved during class initialization, so SDDataManager must be usable before FOSUtils is
	 * first touched.
	 */
	private static String productHome=SDDataManager.getInstance().getRootDir();
	private static FOSUtils fosUtils=null;
	
	/**
	 * The instance is created on the first call and then returned on every later call.
	 */
	public static FOSUtils getInstance(){
		if(fosUtils==null){
			fosUtils=new FOSUtils();
		}
		return fosUtils;
	}
	
	/**
	 * Checks whether SDP starts via FOS framework
	 * @return true/false
	 */
	
	public boolean isStartedViaFOSService() {
		boolean isSDPStartedViaFOS= false;
		try{
			// Only the existence of fos/SDPFosStart.txt decides the result.
			File fosStartCheck = new File(productHome + File.separator+"fos" +File.separator + "SDPFosStart.txt");
			if(!fosStartCheck.exists()){
				isSDPStartedViaFOS = false;
			}else{
				isSDPStartedViaFOS = true;
			}
		}catch(Exception e){
			isSDPStartedViaFOS = false;
		}	
		return isSDPStartedViaFOS;
	}
	
	/**
	 * Checks the FOS configured or not
	 *           return true / false
	 */
	public boolean isFOSConfigured(){
		boolean isFOSConfigured = false;
		String fosConfIndicationFilePath = productHome + File.separator+"fos" +File.separator + "fosConfigured.txt";
		try{
				File fosConfIndicationFile = new File(fosConfIndicationFilePath);
			if(!fosConfIndicationFile.exists()){
				isFOSConfigured = false;
			}else{
				isFOSConfigured = true;
			}
		}catch(Exception e){
			isFOSConfigured = false;
		}	
		return isFOSConfigured;
	}
	
	/**
	 * IF FOS is enabled, return URL with Common Server Access URL, else url with previous URL info
	 */
	public String  getCommonServerAccessURL(String defaultURL, String requestScheme) throws Exception{
		if(isFOSConfigured()){
			String fosPropFile = productHome + File.separator+"fos" +File.separator + "fosInputs.conf";
			FileInputStream file = null;
			String urlStr = defaultURL;
			try{
				file = new FileInputStream(fosPropFile);
				Properties prop = new Properties();
				prop.load(file);
				String publicIp=prop.getProperty("commonIP");
				urlStr= requestScheme+ "://" + publicIp + ":";

			}catch(Exception e){
					System.out.println("Exception reading fos properties file.");
			}finally{
					if(file!=null){
						file.close();
					}
			}
			return urlStr;
		}else{
			return defaultURL;
		}
	}

	public void fosPostRestoreTask() throws Exception{
		if(isFOSConfigured()){
			System.out.println("Restoring in master completed successfully, Please invoke mirrorSetup.bat to Replicate slave machine");
			// Passes a null logger, so a creation error is reported only on standard output.
			fosCreateSlaveReplPendingFile(null);
		}
	}

	public void fosCreateSlaveReplPendingFile(Logger logger){		
		try{
			File slaveReplPending = new File(productHome + File.separator+"bin" +File.separator + "slaveReplPending.txt");
			// createNewFile leaves an existing file as it is, so repeated calls keep one marker.
			slaveReplPending.createNewFile();
		}catch(Exception e){
				if(logger != null)
					logger.log(Level.SEVERE, "FOS configuration indication file creation error" );
				System.out.println("FOS configuration indication file creation error"  );
				e.printStackTrace();
		}	
	}
	
}
