/*
 * Adapts the backup-restore utility for importing an instance. After the inherited directory
 * cleanup, deleteDir also deletes backup XML files, _UVH.txt files and the listed metadata files.
 * The confirmation hooks are overridden to return true or do nothing, so the import runs without
 * prompts.
 */
package com.adventnet.servicedesk.tools;

import java.io.File;

public class ImportInstanceUtil extends RestoreSDBackupUtil  
{
	
@Override
protected void deleteDir(File dir) throws Exception {
	super.deleteDir(dir);
	File[] filesToDelete = dir.listFiles();
	for(int i=0;i<filesToDelete.length;i++)
	{
		String fileName = filesToDelete[i].getName();
		// indexOf > 0 matches only when the suffix appears after the first character, so a file
		// named exactly _backup.xml is kept.
		if(fileName.indexOf("_backup.xml")>0 || fileName.indexOf("_UVH.txt")>0){
			filesToDelete[i].delete();
		}
		if(fileName.equals("exportmodulelist.json") || fileName.equals("portal_details.json") || fileName.equals("dynamic_modules.txt") || fileName.equals("selectquery_data.xml") || fileName.equals("localhost.dtd") || fileName.equals("portal_details.json") || fileName.equals("site.properties") || fileName.equals("department.properties") || fileName.endsWith("user.properties")){
			filesToDelete[i].delete();
		}
	}
}

@Override
public void removeZRDuplicateFiles(String downloadDir) {
	
}

@Override
protected boolean getProductionConfirmation(String dbType) throws Exception
{
	return true;
}

@Override
protected boolean proceedWithSkippedFiles(String dbType) throws Exception {
	return true;
}

@Override
public void getDCConfirmation(String dbType) throws Exception {
}
	
}
