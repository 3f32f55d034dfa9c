/*
 * Loads a startup script (bin/run.bat on Windows, bin/run.sh elsewhere) and conf/wrapper.conf from
 * the working directory into two line lists, edits JAVA_OPTS options and wrapper entries in those
 * lists, and writes both back. One shared instance is used. initialize must run first: it fills
 * the lists, saves a _backup copy of each file, and records the highest index of each numbered
 * wrapper entry type, which the add and remove methods then keep up to date. Edits stay in memory
 * until writeToFile, which empties the lists afterwards, so initialize is needed again before
 * further edits.
 */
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
     * Created eagerly when the class loads. Together with the private constructor, getInstance
     * always hands out this one object, so all callers share the same lists and counters.
     */
    private static UpdateEnvironmentVariables updateEnvironmentVariables = new UpdateEnvironmentVariables();
    private ArrayList<String> scriptFileData = new ArrayList<String>();
    private ArrayList<String> wrapperFileData = new ArrayList<String>();
    /**
     * Maps each of the three numbered wrapper types to the highest index seen. The value is -1
     * when a type has none, so its first added entry gets index 0. It stays null until initialize
     * runs, and the add methods need it.
     */
    private HashMap<String, Integer> parameterTypeMaxData = null;
    /**
     * Read once per instance. Every method checks for "Windows" in this value to choose the script
     * name, the comment marker and the quoting style.
     */
    String osName = System.getProperty("os.name");
    String scriptFileName = "run.bat";
    String wrapperFileName = "wrapper.conf";

    private UpdateEnvironmentVariables() {
    }

    public static UpdateEnvironmentVariables getInstance() {
        return updateEnvironmentVariables;
    }

    public void initialize() throws Exception {
        // Windows keeps the default run.bat; any other OS name switches to run.sh.
        if (osName.indexOf("Windows") < 0) {
            scriptFileName = "run.sh";
        }
        // Built fresh on every call, which resets all maxima to -1. It must exist before the
        // wrapper file is read, because readFromFile updates it while scanning that file.
        parameterTypeMaxData = new HashMap<String, Integer>();
        parameterTypeMaxData.put("wrapper.java.additional", -1);
        parameterTypeMaxData.put("wrapper.java.classpath", -1);
        parameterTypeMaxData.put("wrapper.java.library.path", -1);
        // Paths come from user.dir, so they depend on the directory the process was started in.
        String filePath = System.getProperty("user.dir") + File.separator + "bin" + File.separator + scriptFileName;
        readFromFile(scriptFileData, filePath);
        filePath = System.getProperty("user.dir") + File.separator + "conf" + File.separator + wrapperFileName;
        readFromFile(wrapperFileData, filePath);
    }

    private void readFromFile(ArrayList<String> data, String filePath) throws Exception {
        BufferedReader reader = null;
        PrintWriter out = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(new File(filePath))));
            // PrintWriter creates or truncates "<path>_backup". It is opened only after the source
            // opened without error, so a missing source file throws before any backup is touched.
            out = new PrintWriter(filePath + "_backup");
            logger.log(java.util.logging.Level.INFO, "Started the reader stream for the file - {0}", filePath);
            String line = null;
            while ((line = reader.readLine()) != null) {
                data.add(line);
                out.println(line);
                // The choice of scan is made from the file path, not the file contents. Example:
                // "#wrapper.java.additional.12=-Xmx512m" gives suffix "12" and type
                // "#wrapper.java.additional", which becomes "wrapper.java.additional" once "#" is
                // removed. Commented entries therefore raise the maximum too.
                if (filePath.contains("wrapper") && (line.contains("wrapper.java.additional") || line.contains("wrapper.java.classpath") || line.contains("wrapper.java.library.path"))) {
                    String parameterType = line.substring(0, line.indexOf("="));
                    String parameterTypeNo = parameterType.substring(parameterType.lastIndexOf(".") + 1, parameterType.length());
                    parameterType = parameterType.substring(0, parameterType.lastIndexOf("."));
                    // For parameter which are not in use but can be added
                    parameterType = parameterType.replace("rem ", "").replace("#", "");
                    Integer max = parameterTypeMaxData.get(parameterType);
                    // Every matching line needs "=", or substring throws and initialize fails. A
                    // non-numeric suffix, such as auto_bits, is not a numbered entry.
                    int typeNo;
                    try {
                        typeNo = Integer.parseInt(parameterTypeNo);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    // The maximum only grows, so entries out of order, such as 5 then 3, still
                    // leave 5.
                    if (typeNo > max) {
                        parameterTypeMaxData.put(parameterType, typeNo);
                    }
                }
            }
            // The backup is flushed before the finally block closes it, so its full content is
            // written even when only the reader fails to close.
            out.flush();            
            logger.log(java.util.logging.Level.INFO, "Completed reading script file - {0}", filePath);
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Error while loading file - {0} ", filePath);
            throw ex;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the target with the list's lines. The backup is deleted only after the write
     * succeeds. On failure the backup stays, its path is logged and the exception is rethrown.
     * Either way, the finally block empties the list.
     */
    private void writeToFile(ArrayList<String> data, String fileName) throws Exception {
        PrintWriter writer = null;
        try {
            logger.log(java.util.logging.Level.INFO, "Writing modified (if any) changes to file: {0}", fileName);
            File file = new File(fileName);
            writer = new PrintWriter(file);
            for (String line : data) {
                writer.println(line);
            }
            writer.flush();
            if (fileName.contains("run.sh")) {
                // For run.sh, writable is set for the owner only and executable for everyone,
                // because the false argument to setExecutable means not owner-only.
                file.setWritable(true, true);
                file.setExecutable(true, false);
            }
            logger.log(java.util.logging.Level.INFO, "Updated the {0} file successfully.", file);
            File backUpFile = new File(fileName + "_backup");
            if (backUpFile.exists()) {
                backUpFile.delete();
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Error while writing back to file - {0}", fileName);
            logger.log(java.util.logging.Level.SEVERE, "Original data is stored in {0}_backup", fileName);
            throw ex;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    logger.log(java.util.logging.Level.INFO, "Closed writer stream used for writing to file - {0} ", fileName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            data.clear(); // Saves memory
        }
    }

    /**
     * The script is written before the wrapper file. If the script write throws, the wrapper file
     * is never written and wrapperFileData keeps its lines.
     */
    public void writeToFile() throws Exception {
        String file = System.getProperty("user.dir") + File.separator + "bin" + File.separator + scriptFileName;
        writeToFile(scriptFileData, file);
        file = System.getProperty("user.dir") + File.separator + "conf" + File.separator + wrapperFileName;
        writeToFile(wrapperFileData, file);
        scriptFileData.clear();
        wrapperFileData.clear();
    }

    /**
     * A null value means a bare flag. An existing "-Dx=5" becomes "-Dx", and an absent name is
     * appended as just "-Dx".
     */
    public void setJava_optsParameter(String parameterName) throws Exception {
        setJava_optsParameter(parameterName, null);
    }

    /**
     * The getter decides the mode. A non-null result, including "" for a bare flag, means edit in
     * place. Null means append to the first line holding both -Dcatalina.home and JAVA_OPTS. If no
     * such line exists, nothing changes and no error is raised.
     */
    public void setJava_optsParameter(String parameterName, String newValue) throws Exception {
        String value = null;
        int i = 0;
        try {
            value = getJava_optsParameterValue(parameterName);
            if (value != null) { // update the value
                int scriptFileDataSize = scriptFileData.size();
                for (i = 0; i < scriptFileDataSize; i++) {
                    String line = scriptFileData.get(i);
                    // indexOfParameter matches whole names only, so "-Dx" does not match inside
                    // "-Dxy=1".
                    if (indexOfParameter(line, parameterName) >= 0 && line.contains("JAVA_OPTS")) {
                        int parameterIndex = indexOfParameter(line, parameterName);
                        if (osName.contains("Windows")) {
                            // On Windows the getter strips the quotes of a quoted value. They are
                            // added back when the file holds the quoted form, e.g. -Dx="a b"
                            // becomes -Dx="c".
                            if (line.startsWith(parameterName + "=\"" + value + "\"", parameterIndex)) {
                                value = "\"" + value + "\"";
                            }
                            if (newValue != null) {
                                newValue = "\"" + newValue + "\"";
                            }
                        }
                        // Only the first line holding the name and JAVA_OPTS is changed. A flag
                        // without a value is matched by its name alone.
                        String oldText = line.startsWith(parameterName + "=" + value, parameterIndex) ? parameterName + "=" + value : parameterName;
                        // Example: in `JAVA_OPTS="$JAVA_OPTS -Dx=5 -Dz"`, name -Dx, old value 5
                        // and new value 7 give oldText "-Dx=5". It is replaced by "-Dx=7", and the
                        // text around it is kept unchanged.
                        line = line.substring(0, parameterIndex) + (newValue == null ? parameterName : parameterName + "=" + newValue) + line.substring(parameterIndex + oldText.length());
                        scriptFileData.set(i, line);
                        logger.log(java.util.logging.Level.INFO, "Successfully updated parameter {0}={1} at line: {2}", new Object[]{parameterName, newValue, scriptFileData.get(i)});
                        break;
                    }
                }
            } else { // add the parameter to the script file.    
                int scriptFileDataSize = scriptFileData.size();
                for (i = 0; i < scriptFileDataSize; i++) {
                    String line = scriptFileData.get(i);
                    // Only the line holding -Dcatalina.home is extended, and the loop stops after
                    // the first match.
                    if (line.contains("-Dcatalina.home") && line.contains("JAVA_OPTS")) {
                        if (osName.indexOf("Windows") < 0) {
                            if (newValue != null) {
                                // Outside Windows the last character, taken to be the closing
                                // quote, is dropped and then added back after the new option.
                                // Example: `JAVA_OPTS="$JAVA_OPTS -Dcatalina.home=x"` becomes `...
                                // -Dcatalina.home=x -Dy=1"`.
                                line = line.substring(0, line.length() - 1) + " " + parameterName + "=" + newValue + "\"";
                            } else {
                                line = line.substring(0, line.length() - 1) + " " + parameterName + "\"";
                            }
                        } else {
                            if (newValue != null) {
                                // A Windows line has no closing quote, so the option is appended
                                // to the end, and its value is quoted as -Dy="1".
                                line = line + " " + parameterName + "=\"" + newValue + "\"";
                            } else {
                                line = line + " " + parameterName;
                            }
                        }
                        scriptFileData.set(i, line);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Error while trying to add/update parameter: {0}={1} at line: {2}", new Object[]{parameterName, newValue, scriptFileData.get(i)});
            throw ex;
        }
    }

    /**
     * Returns null when no JAVA_OPTS line holds the name, "" for a bare flag, and otherwise the
     * value. Null lines are skipped.
     */
    public String getJava_optsParameterValue(String parameterName) {
        int scriptFileDataSize = scriptFileData.size();
        for (int i = 0; i < scriptFileDataSize; i++) {
            String line = scriptFileData.get(i);
            if (line == null) {
                continue;
            }
            if (indexOfParameter(line, parameterName) >= 0 && line.contains("JAVA_OPTS")) {
                // The + 1 skips the "=". The value runs to the next space, e.g. "-Dx=5 -Dy" gives
                // "5". The first line holding the whole name wins; a flag without a value gives "".
                int oldValueStartingIndex = indexOfParameter(line, parameterName) + parameterName.length() + 1;
                if (oldValueStartingIndex > line.length() || line.charAt(oldValueStartingIndex - 1) != '=') {
                    return "";
                }
                int oldValueEndingIndex = line.indexOf(" ", oldValueStartingIndex);
                if (oldValueEndingIndex == -1 && osName.indexOf("Windows") < 0) { // condition required if the parameter is at end of the JAVA_OPT and value is the last word
                    // skip the closing "\"" at the end of line
                    oldValueEndingIndex = line.length() - 1;
                } else if (oldValueEndingIndex == -1) {
                    // value is the last word
                    oldValueEndingIndex = line.length();
                }
                String value = line.substring(oldValueStartingIndex, oldValueEndingIndex);
                if (osName.contains("Windows") && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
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
    private int indexOfParameter(String line, String parameterName) {
        int index = line.indexOf(parameterName);
        while (index >= 0) {
            int end = index + parameterName.length();
            // Example: finding "-Dx" in "-Dxy=1 -Dx=2". The first hit is followed by 'y' and is
            // rejected. The search resumes one character later, and the hit followed by '=' is
            // returned.
            if (end == line.length() || "= \"".indexOf(line.charAt(end)) >= 0) {
                return index;
            }
            index = line.indexOf(parameterName, index + 1);
        }
        return -1;
    }

    /**
     * Nothing happens when the getter returns null. Otherwise only the first line holding the
     * whole name and JAVA_OPTS is edited, and the option is removed together with its leading
     * space.
     */
    public void removeJava_otpsParameter(String parameterName) throws Exception {
        String oldPropertyAndValue = null;
        String value = getJava_optsParameterValue(parameterName);
        if (value == null) {
            logger.log(java.util.logging.Level.INFO, "JAVA_OPTS parameter :{0} is not present to remove", parameterName);
            return;
        } else {
            logger.log(java.util.logging.Level.INFO, "Removing JAVA_OPTS parameter :{0}", parameterName);
        }

        int scriptFileDataSize = scriptFileData.size();
        for (int i = 0; i < scriptFileDataSize; i++) {
            String line = scriptFileData.get(i);
            if (line == null) {
                continue;
            }
            if (indexOfParameter(line, parameterName) >= 0 && line.contains("JAVA_OPTS")) {
                boolean isEmpty;
                if (osName.contains("Windows") && value.isEmpty() == false) {
                    // The unquoted form is removed first; re-quoting then reproduces the quoted
                    // Windows text, so " -Dx=\"v\"" is removed together with its leading space.
                    line = line.replace(" " + parameterName + "=" + value, "");
                    value = "\"" + value + "\"";
                }
                oldPropertyAndValue = " " + parameterName + "=" + value;
                // An empty value can also come from "-Dx=" followed by a space. In that case "
                // -Dx=" is present and the replace branch removes it. Only a true bare flag takes
                // the index-based cut.
                if (value.isEmpty() && !line.contains(oldPropertyAndValue)) { // flag without a value
                    int parameterIndex = indexOfParameter(line, parameterName);
                    // The cut starts one character before the name, which drops the space before
                    // it. Example: `JAVA_OPTS="$JAVA_OPTS -Dz"` becomes `JAVA_OPTS="$JAVA_OPTS"`.
                    line = line.substring(0, parameterIndex - 1) + line.substring(parameterIndex + parameterName.length());
                } else {
                    line = line.replace(oldPropertyAndValue, "");
                }
                if (osName.contains("Windows")) {
                    isEmpty = line.replace("set JAVA_OPTS=%JAVA_OPTS%", "").replace("rem", "").trim().isEmpty();
                } else {
                    // Removes the prefix, comment markers and quotes. Example:
                    // `JAVA_OPTS="$JAVA_OPTS"` left after a removal reduces to "", so the whole
                    // line is dropped.
                    isEmpty = line.replace("JAVA_OPTS=\"$JAVA_OPTS", "").replace("#", "").replace("\"", "").trim().isEmpty();
                }
                if (isEmpty) {
                    // if JAVA_OPTS line is like set JAVA_OPTS=%JAVA_OPTS% 
                    // or JAVA_OPTS="$JAVA_OPTS
                    // then remove the line
                    scriptFileData.remove(i);
                } else {
                    scriptFileData.set(i, line);
                }
                logger.log(java.util.logging.Level.INFO, "Successfully removed JAVA_OPTS parameter :{0}", parameterName);
                return;
            }
        }
    }

    // Inserts the parameter as a new line after the last JAVA_OPTS line.
    public void addRunJava_optsParameter(String parameter, boolean isCommentedEntry) throws Exception {
        // Entries are added with no check for an existing copy of the parameter. Example on
        // Windows: -Dx=1 becomes "set JAVA_OPTS=%JAVA_OPTS% -Dx=1", or the same line with "rem "
        // in front. Elsewhere it becomes `JAVA_OPTS="$JAVA_OPTS -Dx=1"`, with "#" in front when
        // commented.
        try {
            int scriptFileDataSize = scriptFileData.size();
            // Starts at the last index, so with no JAVA_OPTS line the entry is appended at the
            // end. An empty list gives -1, and the entry is inserted at 0.
            int insertPosition = scriptFileData.size() - 1;
            String prefix = "set JAVA_OPTS=%JAVA_OPTS% " + parameter;
            String comment = "rem ";
            String condition = "set JAVA_OPTS";
            if (osName.indexOf("Windows") < 0) {
                prefix = "JAVA_OPTS=\"$JAVA_OPTS " + parameter + "\"";
                comment = "#";
                condition = "JAVA_OPTS";
            }
            for (int i = 0; i < scriptFileDataSize; i++) {
                String line = scriptFileData.get(i);
                if (line == null) {
                    continue;
                }
                // Comment markers are removed before the test, so commented JAVA_OPTS lines also
                // move the insert position.
                if (line.replace(comment, "").trim().startsWith(condition)) {
                    insertPosition = i; // it will be set to the last line having JAVA_OPTS
                }
            }
            if (isCommentedEntry) {
                scriptFileData.add(insertPosition + 1, comment + prefix);
            } else {
                scriptFileData.add(insertPosition + 1, prefix);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Adds for example: wrapper.java.additional.26=-Djava.net.preferIPv6Addresses=false 
    public void addWrapperParameter(String parameterType, String parameter) throws Exception {
        // Adds the parameter as it is, with no value and not commented.
        addWrapperParameter(parameterType, parameter, null, false);
    }

    /**
     * For the three numbered types, an existing entry is updated or left alone, and a new one gets
     * the next index after the last line of its type. For any other type, the first "type=" line
     * is overwritten, or a new line is appended at the end.
     */
    public void addWrapperParameter(String parameterType, String parameter, String parameterValue, boolean isCommentedEntry) throws Exception {
        try {
            int wrapperFileDataSize = wrapperFileData.size();
            int insertPosition = wrapperFileData.size();
            // Fetched here but used only for the numbered types. For other types it is null and
            // never read.
            Integer max = parameterTypeMaxData.get(parameterType);
            if (parameterType.equals("wrapper.java.additional") || parameterType.equals("wrapper.java.classpath") || parameterType.equals("wrapper.java.library.path")) {
                for (int i = 0; i < wrapperFileDataSize; i++) {
                    String line = wrapperFileData.get(i);
                    if (line == null) {
                        continue;
                    }
                    if (line.contains(parameterType + ".")) {
                        // The parameter is found by plain substring. Once found, the method
                        // returns, so an existing entry is never duplicated, even when nothing is
                        // changed.
                        if (line.contains(parameter)) {
                            // Example: "wrapper.java.additional.3=-Dx=1" with parameter "-Dx" and
                            // value "2". The old value starts after "-Dx=", which gives "1", and
                            // the line becomes "...=-Dx=2".
                            int oldValueStartingIndex = line.indexOf(parameter) + parameter.length() + 1;
                            int oldValueEndingIndex = line.length();
                            if (oldValueEndingIndex > oldValueStartingIndex && parameterValue != null) {
                                String oldValue = line.substring(oldValueStartingIndex, oldValueEndingIndex);
                                line = line.replace(parameter + "=" + oldValue, parameter + "=" + parameterValue);
                                wrapperFileData.set(i, line);
                                logger.log(java.util.logging.Level.INFO, "Successfully updated {0} in wrapper.conf file", line);
                            }
                            return;
                        } else {
                            insertPosition = i; // it will be set to the last line having the propertyName
                        }
                    }
                }
            } else {
                for (int i = 0; i < wrapperFileDataSize; i++) {
                    String line = wrapperFileData.get(i);
                    if (line.startsWith(parameterType + "=")) {
                        if (parameterValue != null) {
                            parameter = parameter + "=" + parameterValue;
                        }
                        String temp = parameterType + "=" + parameter;
                        wrapperFileData.set(i, temp);
                        logger.log(java.util.logging.Level.INFO, "Successfully updated {0} with {1} in wrapper.conf file", new Object[]{line, temp});
                        return;
                    }
                }
            }
            if (parameterValue != null) {
                parameter = parameter + "=" + parameterValue;
            }
            String temp = parameterType + "=" + parameter;
            if (parameterType.equals("wrapper.java.additional") || parameterType.equals("wrapper.java.classpath") || parameterType.equals("wrapper.java.library.path")) {
                // increment the parameter. 
                max = max + 1;
                parameterTypeMaxData.put(parameterType, max);
                temp = parameterType + "." + max + "=" + parameter;
                // insertPosition starts at size when no line matched, so adding 1 would go past
                // the end. Example: with size 50, min(51, 50) appends at 50.
                insertPosition = Math.min(insertPosition + 1, wrapperFileData.size());
            }
            wrapperFileDataSize = wrapperFileData.size();
            if (isCommentedEntry) {
                wrapperFileData.add(insertPosition, "#" + temp);
            } else {
                wrapperFileData.add(insertPosition, temp);
            }
            logger.log(java.util.logging.Level.INFO, "Successfully added {0} to the wrapper.conf file at line {1}.", new Object[]{temp, insertPosition});
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "Could not add {0}={1} to the wrapper.conf file", new Object[]{parameterType, parameter});
            throw ex;
        }
    }

    /**
     * The match is a plain substring test, so commented lines can be removed too.
     */
    public void removeWrapperParameter(String parameterType, String parameter) throws Exception {
        logger.log(java.util.logging.Level.INFO, "Removing parameter :{0} from Wrapper.conf file", parameter);
        int wrapperFileDataSize = wrapperFileData.size();
        for (int i = 0; i < wrapperFileDataSize; i++) {
            String line = wrapperFileData.get(i);
            if (line != null && line.contains(parameterType) && line.contains(parameter)) {
                // Removes only the first line containing both strings, and lowers the stored
                // maximum by one only when that line holds the highest number of its type.
                wrapperFileData.remove(i);
                Integer max = parameterTypeMaxData.get(parameterType);
                // Comment markers are removed before the test. Example: with max 26, removing
                // "#wrapper.java.additional.26=..." lowers it to 25. Removing entry 20 leaves 26,
                // so freed lower numbers are not reused. For non-numbered types max is null and
                // nothing changes.
                if (max != null && line.replace("rem ", "").replace("#", "").trim().startsWith(parameterType + "." + max + "=")) {
                    parameterTypeMaxData.put(parameterType, max - 1);
                }
                logger.log(java.util.logging.Level.INFO, "Successfully removed Wrapper.conf file parameter :{0}", parameter);
                return;
            }
        }
        logger.log(java.util.logging.Level.INFO, "Could not find parameter :{0} to remove from wrapper.conf file", parameter);
    }
}
