package com.calvodex.servicedesk.updatemgr.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateEnvironmentVariables {

	private static Logger logger = Logger.getLogger(UpdateEnvironmentVariables.class.getName());
	/**
	 * This is a single shared instance whose state lives in its lists. The expected order is
	 * initialize, then the edit calls, then writeToFile.
	 */
	private static UpdateEnvironmentVariables updateEnvironmentVariables = new UpdateEnvironmentVariables();

	private ArrayList<String> scriptFileData = new ArrayList<String>(); //run.bat or run.sh file data
	private ArrayList<String> wrapperFileData = new ArrayList<String>(); //wrapper.conf file data
	private HashMap<String, Integer> parameterTypeMaxData = null;  //to store the JVM parameter type(additional, classpath, library) max number in wrapper.conf file

	String osName = System.getProperty("os.name");
    String scriptFileName = "run.bat"; //by default - windows
    String wrapperFileName = "wrapper.conf";

	private UpdateEnvironmentVariables() {
    }

    public static UpdateEnvironmentVariables getInstance(){
        return updateEnvironmentVariables;
    }

	public void initialize() throws Exception{
		if (osName.indexOf("Windows") < 0) {//unix
			scriptFileName = "run.sh";
		}
		// Every counter restarts at -1, so the first entry added to a type with no existing lines
		// gets number 0. The line lists are not cleared here; only writeToFile empties them, so a
		// second call without a write would load every line again.
		parameterTypeMaxData = new HashMap<String, Integer>();
		parameterTypeMaxData.put("wrapper.java.additional", -1);
		parameterTypeMaxData.put("wrapper.java.classpath", -1);
		parameterTypeMaxData.put("wrapper.java.library.path", -1);
		String filePath = System.getProperty("user.dir")+File.separator+"bin"+File.separator+scriptFileName;
		readFromFile(scriptFileData, filePath);
		filePath = System.getProperty("user.dir")+File.separator+"conf"+File.separator+wrapperFileName;
		readFromFile(wrapperFileData, filePath);
	}

	/**
	 * To read the existing data from the specified file.
	 * Note: Entries related to wrapper parameters (wrapper.java.additional, wrapper.java.classpath,wrapper.java.library.path) in wrapper.conf is also set.
	 * @param data
	 * @param filePath file name with absolute path
	 * @throws Exception
	 */
	private void readFromFile(ArrayList<String> data, String filePath) throws Exception{
		File sourceFile = new File(filePath);
		if(!sourceFile.exists()){
			logger.log(Level.INFO, "File not found, skipping - {0}", filePath);
			return;
		}
		BufferedReader reader=null;
		PrintWriter out =null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath))));
			// Each loaded file is copied line by line into a "_backup" file next to it.
			// writeToFile removes that copy only after it has rewritten the file.
			out = new PrintWriter(filePath+"_backup");
			logger.log(Level.INFO, "Started the reader stream for the file - {0}", filePath);
			String line = null;
			while ((line = reader.readLine()) != null) {
				data.add(line);
				out.println(line);
				if(filePath.contains("wrapper")){
					if(line.contains("wrapper.java.additional") || line.contains("wrapper.java.classpath") || line.contains("wrapper.java.library.path")){
						// A matching line must contain '=', and only a key with a numeric suffix is counted.
						// For example, "#wrapper.java.additional.12=-Xss1m" gives the key
						// "#wrapper.java.additional.12", the number "12" and, once "#" or "rem "
						// is stripped, the type "wrapper.java.additional". A line without '='
						// makes substring throw, which aborts the whole read.
						String parameterType = line.substring(0, line.indexOf("="));
						String parameterTypeNo = parameterType.substring(parameterType.lastIndexOf(".")+1, parameterType.length());
						parameterType = parameterType.substring(0, parameterType.lastIndexOf("."));
						// Commented entries count toward the max too, so a new number never
						// collides with a disabled line that someone may uncomment later.
						parameterType = parameterType.replace("rem ", "").replace("#", "");
						Integer max = parameterTypeMaxData.get(parameterType);
						int typeNo;
						try{
							typeNo = Integer.parseInt(parameterTypeNo);
						}
						catch(NumberFormatException nfe){
							continue;  //non-numeric suffix, such as auto_bits, is not a numbered entry
						}
						if(typeNo > max){
							parameterTypeMaxData.put(parameterType, typeNo);
						}
					}
				}
			}
			out.flush();
			logger.log(Level.INFO, "Completed reading script file - {0}", filePath);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error while loading file - {0} ", filePath);
			throw ex;
		}
		finally{
			try{
				if(reader != null){ reader.close();}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				if(out!=null){out.close();}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * To write the updated data(with required parameters in run.bat and wrapper.conf files) back to the specified file.
	 * @param data
	 * @param fileName file name with absolute path
	 * @throws Exception
	 */
	private void writeToFile(ArrayList<String>data, String fileName) throws Exception{
		// An empty list means the file was not found at load time or had no lines. Nothing is
		// written, and no empty file is created.
		if(data.isEmpty()){
			logger.log(Level.INFO, "No data loaded for {0}, skipping write", fileName);
			return;
		}
		PrintWriter writer = null;
		try{
			logger.log(Level.INFO, "Writing modified (if any) changes to file: {0}", fileName);
			File file = new File(fileName);
			writer = new PrintWriter(file);
			for (String line : data) {
				writer.println(line);
			}
			writer.flush();
			// Execute permission is granted to everyone, and write permission to the owner only,
			// so the rewritten run.sh can still be launched.
			if(fileName.contains("run.sh")){
				file.setWritable(true, true);
				file.setExecutable(true, false);
			}
			logger.log(Level.INFO, "Updated the {0} file successfully.", file);
			// readFromFile makes the backup copy. It is deleted only after a complete write, so
			// after a failure it still holds the original text.
			File backUpFile = new File(fileName+"_backup");
			if(backUpFile.exists()){
				backUpFile.delete();
			}
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Error while writing back to file - {0}", fileName);
			logger.log(Level.SEVERE, "Original data is stored in {0}_backup", fileName);
			throw ex;
		}
		finally{
			try{
				if(writer != null){
					writer.close();
					logger.log(Level.INFO, "Closed writer stream used for writing to file - {0} ", fileName);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			// The list is cleared even when the write fails, so data that failed to write must be
			// reloaded before another attempt.
			data.clear();
		}
	}

	public void writeToFile() throws Exception{
		String file = System.getProperty("user.dir")+File.separator+"bin"+File.separator+scriptFileName;
		writeToFile(scriptFileData, file);
		file = System.getProperty("user.dir")+File.separator+"conf"+File.separator+wrapperFileName;
		writeToFile(wrapperFileData, file);
		scriptFileData.clear();
		wrapperFileData.clear();
	}

	public void setJava_optsParameter(String parameterName) throws Exception{
		setJava_optsParameter(parameterName, null);
	}

	/**
	 * To set the required parameter [-Dproperty=value] under JAVA_OPTS in run.bat/run.sh file.
	 * If the parameter already exists in the file, then replace the existing text with the new text.
	 * @param parameterName [required]
	 * @param newValue [can be null]
	 * @throws Exception
	 */
	public void setJava_optsParameter(String parameterName, String newValue) throws Exception{
		String value=null;
		int i=0;
		try{
			value = getJava_optsParameterValue(parameterName);
			if(value != null){  //if parameterName exists, then new value should replace old value
				int scriptFileDataSize = scriptFileData.size();
				for(i=0;i<scriptFileDataSize; i++){
					String line = scriptFileData.get(i);
					if(indexOfParameter(line, parameterName) >= 0 && line.contains("JAVA_OPTS")){
						// This uses the same line-match test as getJava_optsParameterValue, so the
						// value found there is the one present on this line. The quotes are added to
						// the search text when the file holds the Windows quoted form, as in -Dfoo="bar".
						int parameterIndex = indexOfParameter(line, parameterName);
						if (osName.contains("Windows")) {//windows
							if (line.startsWith(parameterName + "=\"" + value + "\"", parameterIndex)) {
								value = "\"" + value + "\"";  //"dummy"
							}
							if (newValue != null) {
								newValue = "\"" + newValue + "\"";  //"test"
							}
						}
						// A flag without a value is matched by its name alone.
						String oldText = line.startsWith(parameterName+"="+value, parameterIndex) ? parameterName+"="+value : parameterName;
						line = line.substring(0, parameterIndex) + (newValue == null ? parameterName : parameterName+"="+newValue) + line.substring(parameterIndex + oldText.length());
						scriptFileData.set(i, line);
						logger.log(Level.INFO, "Successfully updated parameter {0}={1} at line: {2}", new Object[]{parameterName, newValue,scriptFileData.get(i)});
						break;
					}
				}
				return;
			}
			//parameterName is not present so new parameter has to added
			int scriptFileDataSize = scriptFileData.size();
			for(i=0;i<scriptFileDataSize; i++){
				String line = scriptFileData.get(i);
				// A new parameter is only ever appended to the JAVA_OPTS line holding
				// -Dcatalina.home. If there is no such line, nothing is added and no error is
				// raised.
				if(line.contains("-Dcatalina.home") && line.contains("JAVA_OPTS")){
					if (osName.indexOf("Windows") < 0) {  //unix
						if(newValue != null){
							// Unix lines end with the closing quote of JAVA_OPTS="...", so it is
							// cut off, the parameter is appended, and the quote is restored.
							line = line.substring(0, line.length()-1) + " "+parameterName+"="+newValue+"\"";  //remove '"' and add the additional parameter, value and '"'
						}
						else{
							line = line.substring(0, line.length()-1) + " "+parameterName+"\"";  //remove '"' and add the additional parameter and '"'
						}
					}
					else {  //windows
						if(newValue!=null){
							line =  line + " "+parameterName+"=\""+newValue+"\"";  //add the additional parameter and '"'
						}
						else{
							line = line + " "+parameterName;
						}
					}
					scriptFileData.set(i, line);
					break;
				}
			}
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Error while trying to add/update parameter: {0}={1} at line: {2}",new Object[]{parameterName, newValue, scriptFileData.get(i)} );
			throw ex;
		}
	}

	/**
	 * To get value for the given parameter [-Dproperty=value] in run.bat/run.sh file.
	 * @param parameterName
	 * @return the value, or null if the parameter is not present
	 */
	public String getJava_optsParameterValue(String parameterName){
		String value;
		int scriptFileDataSize = scriptFileData.size();
		for(int i=0;i<scriptFileDataSize; i++){
			String line = scriptFileData.get(i);  //set JAVA_OPTS=%JAVA_OPTS% -Dproperty=value
			if(line != null && indexOfParameter(line, parameterName) >= 0 && line.contains("JAVA_OPTS")){
				// The +1 skips the '=' after the name. For the unix line JAVA_OPTS="$JAVA_OPTS
				// -Dfoo=bar" and the name -Dfoo, no space follows the value, so the end becomes
				// length-1 and the closing quote is dropped, giving bar. Only the first line
				// containing both the name and JAVA_OPTS is read.
				int oldValueStartingIndex = indexOfParameter(line, parameterName)+parameterName.length()+1;
				if(oldValueStartingIndex > line.length() || line.charAt(oldValueStartingIndex-1) != '='){
					return "";  //flag without a value
				}
				int oldValueEndingIndex = line.indexOf(" ", oldValueStartingIndex);
				if(oldValueEndingIndex==-1 && osName.indexOf("Windows") < 0){  //unix
					oldValueEndingIndex = line.length()-1;  //-1 to remove '"' from unix script
				}
				else if(oldValueEndingIndex==-1){  //windows
					oldValueEndingIndex = line.length();
				}
				value = line.substring(oldValueStartingIndex, oldValueEndingIndex);
				// On Windows the value is stored quoted, as -Dfoo="bar", and is returned unquoted.
				// Callers re-add the quotes when they rebuild the old text to replace it.
				if (osName.contains("Windows") && value.startsWith("\"") && value.endsWith("\"")) {  //windows
					//"dummy" --> dummy
					value = value.substring(1, value.length()-1);
				}
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns the index of parameterName in the line where it stands as a whole name, that is,
	 * followed by '=', a space, a quote or the end of the line; -1 if there is none.
	 */
	private int indexOfParameter(String line, String parameterName){
		int index = line.indexOf(parameterName);
		while(index >= 0){
			int end = index + parameterName.length();
			if(end == line.length() || "= \"".indexOf(line.charAt(end)) >= 0){
				return index;
			}
			index = line.indexOf(parameterName, index + 1);
		}
		return -1;
	}

	/**
	 * To remove the required parameter [-Dproperty=value] under JAVA_OPTS in run.bat/run.sh file.
	 * @param parameterName
	 * @throws Exception
	 */
	public void removeJava_otpsParameter(String parameterName) throws Exception{
		String oldPropertyAndValue = null;
		String value = getJava_optsParameterValue(parameterName);
		if(value == null){
			logger.log(Level.INFO, "JAVA_OPTS parameter :{0} is not present to remove", parameterName);
			return;
		}
		logger.log(Level.INFO, "Removing JAVA_OPTS parameter :{0}", parameterName);
		int scriptFileDataSize = scriptFileData.size();
		for(int i=0;i<scriptFileDataSize; i++){
			String line = scriptFileData.get(i);
			if(line != null && indexOfParameter(line, parameterName) >= 0 && line.contains("JAVA_OPTS")){
				if (osName.contains("Windows")) {  //windows
					// Windows removal tries the unquoted form first and then the quoted form. The
					// leading space in the search text also removes the separator before the
					// parameter.
					if(!value.isEmpty()){
						oldPropertyAndValue = " "+parameterName+"="+value;  //if value is not empty
						line = line.replace(oldPropertyAndValue, "");  //unquoted value
						value = "\""+value+"\"";
					}
				}
				oldPropertyAndValue = " "+parameterName+"="+value;  //quoted value on windows, plain value otherwise
				if(value.isEmpty() && !line.contains(oldPropertyAndValue)){  //flag without a value
					int parameterIndex = indexOfParameter(line, parameterName);
					line = line.substring(0, parameterIndex-1) + line.substring(parameterIndex+parameterName.length());
				}
				else{
					line = line.replace(oldPropertyAndValue, "");
				}
				boolean isEmpty;
				if (osName.contains("Windows")) {//windows
					// The line is dropped only when nothing but the JAVA_OPTS assignment prefix
					// and comment markers remains. Otherwise the shortened line is kept.
					isEmpty = line.replace("set JAVA_OPTS=%JAVA_OPTS%", "").replace("rem", "").trim().isEmpty();
				}
				else{ //unix
					isEmpty = line.replace("JAVA_OPTS=\"$JAVA_OPTS", "").replace("#", "").replace("\"", "").trim().isEmpty();
				}
				if(isEmpty){
					scriptFileData.remove(i);  //removing the line when JAVA_OPTS is empty
					logger.log(Level.INFO, "Successfully removed JAVA_OPTS parameter :{0}", parameterName);
				}
				else {
					scriptFileData.set(i, line);
					logger.log(Level.INFO, "Parameter not empty so not removing:{0}", parameterName);
				}
				break;
			}
		}
	}

	/**
	 * To add the specified parameter to Java_opts in run.bat/run.sh file, after the last JAVA_OPTS line.
	 * run.bat : set JAVA_OPTS=%JAVA_OPTS% -Dparameter
	 * run.sh  : JAVA_OPTS="$JAVA_OPTS -Dparameter"
	 * @param parameter
	 * @param isCommentedEntry
	 * @throws Exception
	 */
	public void addRunJava_optsParameter(String parameter,boolean isCommentedEntry) throws Exception{
		try{
			int scriptFileDataSize = scriptFileData.size();
			int insertPosition = scriptFileData.size() - 1;  //if there is no entry in run.bat/run.sh file, insert the java_opts entry at last
			String prefix = "set JAVA_OPTS=%JAVA_OPTS% "+parameter;
			String comment = "rem ";
			String condition = "set JAVA_OPTS";
			if (osName.indexOf("Windows") < 0) {
				prefix = "JAVA_OPTS=\"$JAVA_OPTS "+parameter+"\"";
				comment = "#";
				condition = "JAVA_OPTS";
			}
			for(int i=0;i<scriptFileDataSize; i++){
				String line = scriptFileData.get(i);
				// Commented JAVA_OPTS lines also count, so the new entry lands after the last such
				// line of either kind. With no match, size-1 plus one appends at the end; on an
				// empty list that gives index 0.
				if(line != null && line.replace(comment, "").trim().startsWith(condition) ){
					insertPosition = i;
				}
			}

			if(isCommentedEntry){
				scriptFileData.add(insertPosition+1, comment+prefix);
			}
			else{
				scriptFileData.add(insertPosition+1, prefix);
			}
		}
		catch(Exception ex){
			throw ex;
		}
	}

	public void addWrapperParameter(String parameterType, String parameter) throws Exception{
		addWrapperParameter(parameterType, parameter, null, false);
	}

	/**
	 * To add the specified parameter to the wrapper.conf file
	 * wrapper.java.additional parameters are handled based on current max number value for each parameter type(additional, classpath, library)
	 * eg: for additional, maxNumberValue == wrapper.java.additional.maxNumberValue=parameter=parameterValue
	 * @param parameterType class entry - wrapper.java.additional, wrapper.java.classpath, wrapper.java.library.path,wrapper.java.maxmemory
	 * @param parameter
	 * @param isCommentedEntry to add commented line
	 * @throws Exception
	 */
	public void addWrapperParameter(String parameterType, String parameter, String parameterValue, boolean isCommentedEntry) throws Exception{
		try{
			int wrapperFileDataSize = wrapperFileData.size();
			int insertPosition = wrapperFileData.size();  //if parameterType not present, insert at last
			// This call needs initialize first, since the map is null until then. For types other
			// than the three numbered ones, max is null and is never used.
			Integer max = parameterTypeMaxData.get(parameterType);
			if(parameterType.equals("wrapper.java.additional") || parameterType.equals("wrapper.java.classpath")
							|| parameterType.equals("wrapper.java.library.path")){
				for(int i=0;i<wrapperFileDataSize; i++){
					String line = wrapperFileData.get(i);
					if(line != null && line.contains(parameterType+".")){ //wrapper.java.additional.30=dummy, wrapper.java.classpath.90=dummy
						// An existing entry is never duplicated. Its value is replaced only when a
						// new value is given and text follows the '='; otherwise the line is left
						// as it is.
						if(line.contains(parameter)){
							int oldValueStartingIndex = line.indexOf(parameter)+parameter.length()+1;  //+1 for "="
							int oldValueEndingIndex = line.length();
							if(oldValueEndingIndex>oldValueStartingIndex && parameterValue!=null){  //if old value is present; //no need to substring [for value with \ or $] if not present
								String oldValue = line.substring(oldValueStartingIndex, oldValueEndingIndex);
								line = line.replace(parameter+"="+oldValue, parameter+"="+parameterValue); //dummy replaced with test
								wrapperFileData.set(i, line);
								logger.log(Level.INFO, "Successfully updated {0} in wrapper.conf file", line);
							}
							return;
						}
						// This tracks the last line of this type, so a new numbered entry is
						// placed directly after the existing group.
						insertPosition = i;  //adding last as the type
					}
				}
			}
			else{
				for(int i=0;i<wrapperFileDataSize; i++){
					String line = wrapperFileData.get(i);
					// Only an uncommented line that starts exactly with "type=" is replaced. Any
					// other entry is appended unnumbered at the end.
					if(line.startsWith(parameterType+"=") ){
						if(parameterValue!=null){
							parameter=parameter+"="+parameterValue;
						}
						String entry = parameterType+"="+parameter;
						wrapperFileData.set(i, entry);
						logger.log(Level.INFO, "Successfully updated {0} with {1} in wrapper.conf file", new Object[]{line, entry});
						return;
					}
				}
			}
			if(parameterValue!=null){
				parameter=parameter+"="+parameterValue;
			}
			String entry = parameterType+"="+parameter;
			if(parameterType.equals("wrapper.java.additional") || parameterType.equals("wrapper.java.classpath")
					|| parameterType.equals("wrapper.java.library.path")){
				// The next free number follows the highest seen, commented or not. For example, a
				// max of 25 yields wrapper.java.additional.26=-Dx=y.
				max = max + 1;
				parameterTypeMaxData.put(parameterType, max);
				entry = parameterType+"."+max+"="+parameter;
				// With no entry of this type, insertPosition is still size, and size+1 would be
				// out of range for add. The clamp appends the entry at the end.
				insertPosition = Math.min(insertPosition + 1, wrapperFileData.size());
			}
			wrapperFileDataSize = wrapperFileData.size();
			if(isCommentedEntry){
				wrapperFileData.add(insertPosition, "#"+entry);
			}
			else {
				wrapperFileData.add(insertPosition, entry);
			}
			logger.log(Level.INFO, "Successfully added {0} to the wrapper.conf file at line {1}.", new Object[]{entry, insertPosition});
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Could not add {0}={1} to the wrapper.conf file", new Object[]{parameterType, parameter});
			throw ex;
		}
	}

	/**
	 * To update JFR settings configuration in existing installations.
	 * Adds the JFR settings block to the script file if not present.
	 * Adds the commented JFR entries to wrapper.conf if not present, or comments them if already present.
	 * @throws Exception
	 */
	public void updateJFRSettingsConfiguration() throws Exception{
		logger.log(Level.INFO, "Starting JFR settings configuration migration");
		try{
			//Step 1: Update script file (run.bat/run.sh)
			if(scriptFileData.isEmpty()){
				logger.log(Level.WARNING, "Script file not loaded, skipping JFR script updates");
			}
			else if(!containsJFRBlock(scriptFileData)){
				addJFRBlockToScriptData();
				logger.log(Level.INFO, "Added JFR block to script file");
			}
			else {
				logger.log(Level.INFO, "JFR settings block already present in script file");
			}
			//Step 2: Update wrapper.conf
			if(!wrapperFileData.isEmpty()){
				if(!containsJFRBlock(wrapperFileData)){
					addJFRBlockToWrapperData();
					logger.log(Level.INFO, "Added JFR entries to wrapper.conf");
				}
				else {
					//JFR entries already exist - ensure they are commented
					ensureWrapperJFREntriesCommented();
				}
			}
			else {
				logger.log(Level.WARNING, "wrapper.conf not loaded, skipping JFR wrapper updates");
			}
			logger.log(Level.INFO, "Successfully completed JFR settings configuration");
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception while updating JFR settings configuration: {0}", e.toString());
			throw e;
		}
	}

	/**
	 * Checks if the JFR settings block is already present in the file data
	 */
	private boolean containsJFRBlock(ArrayList<String> data){
		for(String line : data){
			// Both the script block and the wrapper block carry this marker, so running the update
			// again adds nothing twice.
			if(line.contains("Optional JFR at startup")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds JFR settings block to script file data after the last JAVA_OPTS line (or at the end if there is none).
	 */
	private void addJFRBlockToScriptData(){
		boolean isWindows = osName.indexOf("Windows") >= 0;

		int insertIndex = scriptFileData.size();
		//Find the position after the last JAVA_OPTS line
		String comment = isWindows ? "rem " : "#";
		String condition = isWindows ? "set JAVA_OPTS" : "JAVA_OPTS";

		for(int i = 0; i < scriptFileData.size(); i++){
			String line = scriptFileData.get(i);
			// Commented JAVA_OPTS lines also count, so the block's own JAVA_OPTS changes run after
			// every earlier assignment.
			if(line != null && line.replace(comment, "").trim().startsWith(condition)){
				insertIndex = i + 1; //insert after JAVA_OPTS line
			}
		}

		ArrayList<String> jfrBlock;

		if(isWindows){
			jfrBlock = getWindowsJFRBlock();
		}
		else {
			jfrBlock = getUnixJFRBlock();
		}

		//Insert the JFR block
		scriptFileData.addAll(insertIndex, jfrBlock);
	}

	/**
	 * Returns the JFR settings block for run.sh (disabled by default).
	 */
	private ArrayList<String> getUnixJFRBlock(){
		ArrayList<String> block = new ArrayList<>();
		block.add("");
		block.add("# ===== Optional JFR at startup =====");
		block.add("# Enable by exporting JFR_ENABLE=true (and optionally JFR_MINUTES)");
		block.add(" JFR_ENABLE=${JFR_ENABLE:-false};");
		block.add(" JFR_MINUTES=${JFR_MINUTES:-5};");
		block.add("if [ \"x$JFR_ENABLE\" = \"xtrue\" ]; then");
		block.add("  if [ -z \"$JFR_MINUTES\" ]; then JFR_MINUTES=5; fi");
		block.add("  JFR_DIR=\"$SERVER_HOME/logs/sps\"");
		block.add("  mkdir -p \"$JFR_DIR\"");
		block.add("  JFR_FILE=\"$JFR_DIR/startup.jfr\"");
		block.add("  JFR_SETTINGS=\"$SERVER_HOME/tools/monitoring/jfr-settings.jfc\"");
		// The -1 case matches the Windows block: it records without a duration until exit.
		block.add("  if [ \"x$JFR_MINUTES\" = \"x-1\" ]; then");
		block.add("    if [ -f \"$JFR_SETTINGS\" ]; then");
		block.add("      JAVA_OPTS=\"$JAVA_OPTS -XX:StartFlightRecording=filename=$JFR_FILE,dumponexit=true,settings=$JFR_SETTINGS -XX:FlightRecorderOptions=globalbuffersize=16m\"");
		block.add("    else");
		block.add("      JAVA_OPTS=\"$JAVA_OPTS -XX:StartFlightRecording=filename=$JFR_FILE,dumponexit=true,settings=profile -XX:FlightRecorderOptions=globalbuffersize=16m\"");
		block.add("    fi");
		block.add("  else");
		block.add("    if [ -f \"$JFR_SETTINGS\" ]; then");
		block.add("      JAVA_OPTS=\"$JAVA_OPTS -XX:StartFlightRecording=duration=${JFR_MINUTES}m,filename=$JFR_FILE,dumponexit=true,settings=$JFR_SETTINGS -XX:FlightRecorderOptions=globalbuffersize=16m\"");
		block.add("    else");
		block.add("      JAVA_OPTS=\"$JAVA_OPTS -XX:StartFlightRecording=duration=${JFR_MINUTES}m,filename=$JFR_FILE,dumponexit=true,settings=profile -XX:FlightRecorderOptions=globalbuffersize=16m\"");
		block.add("    fi");
		block.add("  fi");
		block.add("fi");
		block.add("");
		return block;
	}

	/**
	 * Returns the JFR settings block for run.bat (disabled by default).
	 */
	private ArrayList<String> getWindowsJFRBlock(){
		ArrayList<String> block = new ArrayList<>();
		block.add("");
		block.add("rem ===== Optional JFR at startup =====");
		block.add("rem Enable by setting environment variable JFR_ENABLE=true (and optionally JFR_MINUTES)");
		block.add("if not defined JFR_ENABLE set JFR_ENABLE=false");
		block.add("if not defined JFR_MINUTES set JFR_MINUTES=5");
		block.add("");
		block.add("if /I \"%JFR_ENABLE%\"==\"true\" (");
		block.add("");
		block.add("    if \"%JFR_MINUTES%\"==\"\" (");
		block.add("        set JFR_MINUTES=5");
		block.add("    )");
		block.add("");
		block.add("    set JFR_DIR=%SERVER_HOME%\\logs\\sps");


		// The !VAR! form reads values set inside the same parenthesised block. %VAR% is expanded
		// when the block is parsed, so it would read those values as empty. This requires delayed
		// expansion to be enabled in run.bat.
		block.add("    if not exist \"!JFR_DIR!\" mkdir \"!JFR_DIR!\"");
		block.add("");
		block.add("    set JFR_FILE=!JFR_DIR!\\startup.jfr");
		block.add("    set JFR_SETTINGS=%SERVER_HOME%\\conf\\jfr-settings.jfc");
		block.add("");
		// A value of -1 means no duration limit: the recording runs until the JVM exits, and
		// dumponexit writes the file.
		block.add("    if \"!JFR_MINUTES!\"==\"-1\" (");
		block.add("        if exist \"!JFR_SETTINGS!\" (");
		block.add("            set JAVA_OPTS=!JAVA_OPTS! -XX:StartFlightRecording=filename=\"!JFR_FILE!\",dumponexit=true,settings=!JFR_SETTINGS! -XX:FlightRecorderOptions=globalbuffersize=16m");
		block.add("        ) else (");
		block.add("            set JAVA_OPTS=!JAVA_OPTS! -XX:StartFlightRecording=filename=\"!JFR_FILE!\",dumponexit=true,settings=profile -XX:FlightRecorderOptions=globalbuffersize=16m");
		block.add("        )");
		block.add("    ) else (");
		block.add("        if exist \"!JFR_SETTINGS!\" (");
		block.add("            set JAVA_OPTS=!JAVA_OPTS! -XX:StartFlightRecording=duration=!JFR_MINUTES!m,filename=\"!JFR_FILE!\",dumponexit=true,settings=!JFR_SETTINGS! -XX:FlightRecorderOptions=globalbuffersize=16m");
		block.add("        ) else (");
		block.add("            set JAVA_OPTS=!JAVA_OPTS! -XX:StartFlightRecording=duration=!JFR_MINUTES!m,filename=\"!JFR_FILE!\",dumponexit=true,settings=profile -XX:FlightRecorderOptions=globalbuffersize=16m");
		block.add("        )");
		block.add("    )");
		block.add(")");
		block.add("");
		return block;
	}

	/**
	 * Adds the JFR header and commented JFR JVM flags to wrapper.conf file data.
	 * Inserts before the "Initial Java Heap Size" comment, or at the end if that line is not present.
	 */
	private void addJFRBlockToWrapperData(){
		//Insert before the heap size section, or at the end
		int insertIndex = wrapperFileData.size();
		for(int i = 0; i < wrapperFileData.size(); i++){
			String line = wrapperFileData.get(i);
			// The block goes before the heap size section, not next to the other additional
			// entries. The numbering keeps them distinct anyway.
			if(line.contains("# Initial Java Heap Size (in MB)")){
				insertIndex = i;
				break;
			}
		}
		// Get the next available number from parameterTypeMaxData
		int nextNum = parameterTypeMaxData.get("wrapper.java.additional") + 1;
		ArrayList<String> jfrBlock = new ArrayList<>();
		jfrBlock.add("");
		jfrBlock.add("# ===== Optional JFR at startup =====");
		jfrBlock.add("#wrapper.java.additional." + nextNum + "=-XX:StartFlightRecording=filename="
				+ "../logs/sps/startup.jfr,dumponexit=true,settings=../tools/monitoring/jfr-settings.jfc");
		jfrBlock.add("#wrapper.java.additional." + (nextNum+1) + "=-XX:StartFlightRecording=duration=5m"
				+ ",filename=../logs/sps/startup.jfr,dumponexit=true,settings=../tools/monitoring/jfr-settings.jfc");
		jfrBlock.add("#wrapper.java.additional." + (nextNum+2) + "=-XX:FlightRecorderOptions=globalbuffersize=16m");
		// Insert the JFR block
		wrapperFileData.addAll(insertIndex, jfrBlock);
		parameterTypeMaxData.put("wrapper.java.additional", nextNum+2);
	}

	/**
	 * Ensures JFR entries in wrapper.conf are commented.
	 * Comments any uncommented JFR lines.
	 */
	private void ensureWrapperJFREntriesCommented(){
		boolean modified = false;
		for(int i = 0; i < wrapperFileData.size(); i++){
			String line = wrapperFileData.get(i);
			//Find JFR-related lines that are not commented
			if((line.contains("jfr-settings.jfc") || (line.contains("StartFlightRecording") && line.contains("startup.jfr")))){
				String trimmedLine = line.trim();
				if(!trimmedLine.startsWith("#")){
					//Line is not commented, comment it
					String prefix = line.substring(0, line.indexOf(trimmedLine));
					wrapperFileData.set(i, prefix + "#" + trimmedLine);
					modified = true;
					logger.log(Level.INFO, "Commented JFR settings line in wrapper.conf: {0}", trimmedLine);
				}
			}
		}
		if(modified){
			logger.log(Level.INFO, "Updated wrapper.conf: commented JFR settings lines");
		}
		else {
			logger.log(Level.INFO, "JFR settings already commented in wrapper.conf, no changes needed");
		}
	}

	/**
	 * To remove the specified parameter to the wrapper.conf file
	 * 
	 * @param parameterType class entry - wrapper.java.additional,
	 *                      wrapper.java.classpath, wrapper.java.library.path,
	 *                      wrapper.java.maxmemory
	 * @param parameter
	 * @throws Exception
	 */
	public void removeWrapperParameter(String parameterType, String parameter) throws Exception {
		logger.log(Level.INFO, "Removing parameter :{0} from Wrapper.conf file", parameter);
		int wrapperFileDataSize = wrapperFileData.size();
		for (int i = 0; i < wrapperFileDataSize; i++) {
			String line = wrapperFileData.get(i);
			if (line != null && line.contains(parameterType) && line.contains(parameter)) {
				wrapperFileData.remove(i);
				// The counter is lowered by one only when the removed line holds the highest
				// number of its type. The first line containing both strings is removed,
				// commented lines included.
				Integer max = parameterTypeMaxData.get(parameterType);
				if (max != null && line.replace("rem ", "").replace("#", "").trim().startsWith(parameterType + "." + max + "=")) {
					parameterTypeMaxData.put(parameterType, max - 1);
				}
				logger.log(Level.INFO, "Successfully removed Wrapper.conf file parameter :{0}", parameter);
				return;
			}
		}
		logger.log(Level.INFO, "Could not find parameter :{0} to remove from wrapper.conf file", parameter);
	}
}
