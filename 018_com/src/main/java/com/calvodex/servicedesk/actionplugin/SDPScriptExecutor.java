/*
 * Runs an external script for an action and turns what it prints into a JSON result. execute
 * splits the configured command line into arguments and fills its $-placeholders with entity data,
 * diff data, temporary JSON file paths, a handshake key and each entity field value. It then
 * starts the process in the custom_scripts directory, with stderr sent to a temp file. Standard
 * output is parsed as a JSON object, a JSON array or plain text; if it is empty, the error file
 * decides between failure and a generic success. Temp JSON files and the error file are removed in
 * finally.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPScriptExecutor extends DefaultActionInterface {

    private static Logger logger = Logger.getLogger(SDPScriptExecutor.class.getName());
    /**
     * Set by execute and appendAdditionalInfo before use, so it is shared instance state rather
     * than a per-call value.
     */
    private ServiceDeskUtil sdpObject;

    @Override
    public JSONObject execute(ExecutorData executorData) throws Exception {
        
        HashMap additionalProps = executorData.getAdditionalProps();
        String scriptFileName = (String) additionalProps.get("scriptName");
        String separator = File.separator;
        String jsonFilePath = null;
        Boolean isJsonFilePathExists = false;
        // Used as the script's working directory, not as a prefix on the command, so command[0]
        // must resolve from there or from the system path.
        String base_path = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "custom_scripts";
                
        JSONObject entityJson = executorData.getDataJSON();
        JSONObject diffJson = executorData.getDiffJSON(); 
        JSONObject htmlDataJson = executorData.getHtmlDataJson();
        String module = executorData.getModule();
        File errorFile = null;

        try {

            String output = "";
            Process proc = null;
            try {
                File dir = new File(base_path);
                // The command is split before any substitution, so a substituted value that
                // contains spaces stays inside a single argument.
                String[] command = splitCommand(scriptFileName);

                String scriptOptionForFile = "$COMPLETE_JSON_FILE";
                // This must run before the $COMPLETE_JSON check: that regex also matches the start
                // of "$COMPLETE_JSON_FILE" and would leave "_FILE" behind, e.g.
                // "$COMPLETE_JSON_FILE" becoming "{...}_FILE".
                if (scriptFileName.contains(scriptOptionForFile)) {
                    String id = null;
                    // WORKORDERID is cast to String, while "id" is converted with toString; if
                    // neither key exists, id stays null and the file name starts with "null_".
                    if (entityJson.has("WORKORDERID")) {
                        id = (String) entityJson.get("WORKORDERID");
                    } else if (entityJson.has("id")) {
                        id = entityJson.get("id").toString();
                    }
                    
                    jsonFilePath = createJSONFile(id, entityJson, diffJson, module);
                    logger.log(Level.INFO, "jsonFilePath:::::::::" + jsonFilePath);
                    // The leading backslash makes the regex match a literal "$" instead of end of
                    // input.
                    replaceInArgs(command, "\\" + scriptOptionForFile, jsonFilePath);
                    isJsonFilePathExists = true;
                }
                
                if (scriptFileName.contains("$COMPLETE_JSON")) {
                    JSONObject finalJSON = new JSONObject();
                    // With a module, the entity is wrapped under entity_data along with entity and
                    // login_name; without one, the raw entity JSON is substituted.
                    if (module != null) {
                        sdpObject = ServiceDeskUtil.getInstance();
                        finalJSON.put("entity_data", entityJson);
                        finalJSON = appendAdditionalInfo(finalJSON, module);
                    }else {
                        finalJSON = entityJson;
                    }
                    // quoteReplacement keeps "$" and "\" inside the JSON text from being read as
                    // group references by replaceAll.
                    replaceInArgs(command, "\\$COMPLETE_JSON", Matcher.quoteReplacement(finalJSON.toString()));
                }
                
                if (scriptFileName.contains("$DIFF_JSON")) {
                    replaceInArgs(command, "\\$DIFF_JSON", Matcher.quoteReplacement(diffJson.toString()));
                }
                
                if (scriptFileName.contains("$HTML_DATA_JSON_FILE")) {
                    
                    htmlDataJson.put("MENU_NAME",(String)  additionalProps.get("MENUNAME"));
                    htmlDataJson.put("XML_PATH", SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator + "conf" + File.separator);
                    // entityJson is replaced here, so the per-field loop below substitutes keys of
                    // ENTITY_JSON rather than those of the original data JSON.
                    entityJson = (JSONObject) additionalProps.get("ENTITY_JSON");
                    htmlDataJson.put("ENTITY_JSON", entityJson);
                    jsonFilePath = createJSONFile((String) additionalProps.get("MENUID").toString(), htmlDataJson, new JSONObject(), module);
                    logger.log(Level.INFO, "jsonFilePath:::::::::" + jsonFilePath);
                    replaceInArgs(command, "\\$HTML_DATA_JSON_FILE", jsonFilePath);
                    isJsonFilePathExists = true;
                }
                
                if (scriptFileName.contains("$HANDSHAKE_KEY")) {
                    replaceInArgs(command, "\\$HANDSHAKE_KEY", (String)  additionalProps.get("HANDSHAKE_KEY"));
                }
                
                // Field substitution runs after the named placeholders, so those are already gone
                // from the arguments by this point. With a module set, the key "subject" fills
                // "$SUBJECT".
                Iterator i = entityJson.keys();
                while (i.hasNext()) {

                    String key = i.next().toString();
                    String val = "";
                    try {
                        val = entityJson.get(key).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (module != null) {
                         key = key.toUpperCase();
                    }
                    
                    replaceInArgs(command, "\\$" + key, Matcher.quoteReplacement(val));
                }
                logger.log(Level.FINE, "scriptFileName later:::::::::" + Arrays.toString(command));

                // Errors go to a file, so a script that writes many of them does not block while its output is read
                errorFile = Files.createTempFile("script", ".err").toFile();
                proc = new ProcessBuilder(command).directory(dir).redirectError(errorFile).start();

            } catch (FileNotFoundException exf) {
                logger.log(Level.INFO, "Unable to open file '" + scriptFileName + "'");
                throw exf;
            } catch (IOException exi) {
                logger.log(Level.INFO, "Error reading the file '" + scriptFileName + "'");
                throw exi;
            }

            try {
                // Reads stdout until the process closes it and joins lines with "\n" without a
                // trailing newline; a blank first line is dropped because output is still empty at
                // that point.
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if ("".equals(output)) {
                        output += line;
                    } else {
                        output += "\n" + line;
                    }
                }
                reader.close();

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
           
            logger.log(Level.INFO, "success output:::::::::" + output);
            
            // The file is removed once output is read; the finally block tries again, and a
            // repeated delete of a missing file is harmless.
            if (isJsonFilePathExists) {
                delJSONFile(jsonFilePath);
            }

            if ("".equals(output)) {
                String errorOutput = "";
                try {
                    // waitFor makes sure the process has finished writing to the error file before
                    // it is read.
                    proc.waitFor();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(errorFile)));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        errorOutput += line + "\n";
                    }
                    reader.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
                logger.log(Level.INFO, "Exception output:::::::::" + errorOutput);
                // Empty stdout with any stderr text gives {"result":"failure","message":<stderr>}.
                if (!"".equals(errorOutput)) {
                    JSONObject json = new JSONObject();
                    json.put("result", "failure");
                    json.put("message", errorOutput);
                    logger.log(Level.INFO, "json output:::::::::" + json);
                    return json;
                }
            }
            // Reached only when both stdout and stderr are empty.
            if ("".equals(output)) {
                JSONObject json = new JSONObject();
                json.put("result", "success");
                json.put("message", "successfully executed");
                logger.log(Level.INFO, "json output:::::::::" + json);
                return json;
            }
            // Output that is a JSON object is returned unchanged. Otherwise "[1,2]" becomes
            // {"result":"success","message":[1,2]}, and any other text is placed under message as
            // a string.
            try {
                return new JSONObject(output);
            } catch (Exception e) {
                try {
                    JSONArray jArr = new JSONArray(output);
                    JSONObject json = new JSONObject();
                    json.put("result", "success");
                    json.put("message", jArr);
                    return json;
                } catch (Exception ex) {
                    JSONObject json = new JSONObject();
                    json.put("result", "success");
                    json.put("message", output);
                    return json;
                }
            }

        } catch (Exception procEx) {
            procEx.printStackTrace();
            throw procEx;
        } finally {
            if (isJsonFilePathExists) {
                delJSONFile(jsonFilePath);
            }
            if (errorFile != null) {
                errorFile.delete();
            }
        }
    }
    
    /**
     * Writes entity and diff data to a timestamped JSON file under the server home and returns its
     * path. It returns "" if writing fails, so the caller then substitutes an empty path.
     */
    private String createJSONFile (String woID, JSONObject entityObj, JSONObject diffObj, String module) throws Exception {
    
        String home_dir = System.getProperty("jboss.home.url");
        String jsonFilePath ="";
        String file_separator = "/";
        String os_name = System.getProperty("os.name");
        if (os_name != null && os_name.indexOf("Windows") >= 0) {
            // Drops the first 6 characters of the home URL on Windows and 5 elsewhere; if os.name
            // is null, the value is left as it is.
            home_dir = home_dir.substring(6, home_dir.length());
        } else if (os_name != null && os_name.indexOf("Windows") == -1) {
            home_dir = home_dir.substring(5, home_dir.length());
        }
        String fileDirectory = "request";
        JSONObject completeObj = new JSONObject();
        String entityKey = "request";
        String diffKey = "diff";
        // Without a module, the file goes to "request" with keys request and diff. With one, it
        // goes to "change" with entity_data and entity_diff_data plus entity and login_name, all
        // wrapped under INPUT_DATA.
        if (module != null) {
            fileDirectory = "change";
            entityKey = "entity_data";
            diffKey = "entity_diff_data";
            completeObj = appendAdditionalInfo(completeObj, module);
        }
        
        String base_path = home_dir + "integration" + file_separator + "custom_scripts" + file_separator + fileDirectory;
        File dirFile = new File(base_path);
        if (!dirFile.exists()) {
            logger.log(Level.INFO, "directory is not present, so creating directory");
            // mkdir creates only the last directory level, so its parent must already exist.
            dirFile.mkdir();
        }
        JSONObject fileObject = new JSONObject();
        completeObj.put(entityKey, entityObj);
        // An empty diff is left out of the file instead of being written as {}.
        if (diffObj.length() > 0) {
            completeObj.put(diffKey, diffObj);
        }
        if (module != null) {
           fileObject.put("INPUT_DATA", completeObj); 
        } else {
            fileObject = completeObj;
        }
        Long currentTime = new Long(System.currentTimeMillis());
        // For id "12" at 1000 ms, the name is "12_1000.json"; two calls for the same id in the
        // same millisecond produce the same name.
        String jsonFileName = woID + "_" + currentTime.toString() + ".json";
        base_path = base_path + file_separator + jsonFileName;
        
        try {
            File json_File = new File(base_path);
            json_File.createNewFile();
            FileWriter fw = new FileWriter(json_File.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(fileObject.toString());
            bw.close();
            jsonFilePath = base_path;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "exception while creating file" + jsonFileName);
        }
        return jsonFilePath;
    }
    
    /**
     * Splits on whitespace only, with no quote handling: "run.sh $DIFF_JSON" gives ["run.sh",
     * "$DIFF_JSON"], and a quoted "a b" still becomes two tokens.
     */
    private static String[] splitCommand(String command) {
        StringTokenizer st = new StringTokenizer(command);
        String[] args = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++) {
            args[i] = st.nextToken();
        }
        return args;
    }

    /**
     * Rewrites each argument in place; regex is a pattern and replacement follows replaceAll
     * syntax, so callers escape "$" in the pattern and quote any literal text they pass in.
     */
    private static void replaceInArgs(String[] args, String regex, String replacement) {
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replaceAll(regex, replacement);
        }
    }

    private void delJSONFile (String jsonFilePath) throws Exception {
        try {
            File file = new File(jsonFilePath);
            // The boolean result of delete is ignored, so a missing or locked file is passed over
            // silently.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "exception while deleting file" + jsonFilePath);
        } 
    }

    /**
     * Adds entity and login_name to the given object and returns that same object; a null login
     * name is stored as "".
     */
    private JSONObject appendAdditionalInfo(JSONObject finalJSON, String module) throws JSONException, Exception {
        sdpObject = ServiceDeskUtil.getInstance();
        finalJSON.put("entity", module);
        String loginname = sdpObject.getLoginName();
        if (loginname == null) {
            loginname = "";
        }
        finalJSON.put("login_name", loginname);
        return finalJSON;
    }
}
