/*
 * Runs a shell command configured for an action and turns what it writes into a JSON result.
 * execute reads the command line from the named executor file and appends any extra arguments. It
 * replaces $-placeholders with entity data, JSON file paths and keys, then starts the process in
 * the custom_scripts directory with stdout and stderr sent to temp files. It waits either without
 * limit or up to a cached timeout. It then takes its result from the JSON file it created (if the
 * script wrote a "result" into it), else stdout, else stderr. Every temp and JSON file is deleted
 * in the finally block.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPScriptExecutor extends DefaultActionInterface {
    private static Logger logger = Logger.getLogger(SDPScriptExecutor.class.getName());
    /**
     * Timeout in seconds, shared by every instance; null only until the first call loads it.
     */
    private static Long scriptExecutionTimeout = null;

    /**
     * Sets 60 before the config lookup, so if the lookup or the Long parse throws, 60 stays cached
     * and the lookup is not tried again; a configured 0 or negative value later disables the limit
     * in execute.
     */
    public static Long getScriptExecutionTimeout() {
        if (scriptExecutionTimeout == null) {
            scriptExecutionTimeout = 60l;
            try {
                scriptExecutionTimeout = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_TIMEOUT", "BUSINESS_RULE_SCRIPT"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured when trying to get Global config value for param MAX_TIMEOUT and category BUSINESS_RULE_SCRIPT.Hence setting default timeout as 60s");
                e.printStackTrace();
            }
        }
        return scriptExecutionTimeout;
    }


    /**
     * Returns a JSON result with "result" and "message" keys, or the script's own JSON object, and
     * rethrows process-start and read failures after logging them.
     */
    @Override
    public JSONObject execute(ExecutorData executorData) throws Exception {
        ExternalActionExecutorData scriptExecutorData = null;
        // Reuses the caller's object when it already carries the script fields; otherwise one is
        // built from the generic data so scriptName, module and the other fields can be read.
        if (executorData instanceof ExternalActionExecutorData) {
            scriptExecutorData = (ExternalActionExecutorData) executorData;
        } else {
            scriptExecutorData = new ExternalActionExecutorData(executorData);
        }

        HashMap additionalProps = executorData.getAdditionalProps();

        String scriptFileName = scriptExecutorData.scriptName;
        // When the executor file is absent, a failure result is returned before any process or
        // temp file is created.
        if (!CommonUtil.getInstance().isExecutorFileExist(scriptFileName)) {
            JSONObject json = new JSONObject();
            json.put("result", "failure");
            json.put("message", scriptFileName + " Not available in sdp_home/integration/custom_scripts/executor_files directory");
            return json;
        }
        // From here scriptFileName holds the command line read from the executor file, not the
        // file's name.
        scriptFileName = CommonUtil.getInstance().getExecutorFileContent(scriptFileName);
        scriptFileName = scriptFileName.trim();

        String separator = File.separator;
        String jsonFilePath = null;
        Boolean isJsonFilePathExists = false;
        // Used below as the process working directory, so relative paths in the command resolve
        // under integration/custom_scripts.
        String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts";

        JSONObject entityJson = executorData.getDataJSON();
        JSONObject diffJson = executorData.getDiffJSON();
        JSONObject htmlDataJson = executorData.getHtmlDataJson();
        String module = scriptExecutorData.module;
        Boolean useScriptTimeout = scriptExecutorData.useScriptTimeout;
        ExecutorService executorService = null;
        File outputFile = null;
        File errorFile = null;


        // Each "arguments" entry is appended after a single space, e.g. command "run.sh" with
        // ["a","$ID"] becomes "run.sh a $ID".
        if (additionalProps.containsKey("arguments")) {
            JSONArray arguments = (JSONArray) additionalProps.get("arguments");
            for (int iter = 0; iter < arguments.length(); iter++) {
                String arg = arguments.getString(iter);
                scriptFileName += " " + arg;
            }
        }

        // Splitting happens before any substitution, so a substituted value that contains spaces,
        // such as a JSON text, stays one argument; scriptFileName is still updated below, but only
        // for the contains checks and logging.
        String[] commandParts = scriptFileName.trim().split(" ");

        try {

            String output = "";
            Process proc = null;
            boolean isProcessCompleted = false;
            try {
                File dir = new File(base_path);

                // Must run before the $COMPLETE_JSON step, because that pattern is a prefix of
                // $COMPLETE_JSON_FILE and would otherwise leave "_FILE" behind a JSON text.
                if (scriptFileName.contains("$COMPLETE_JSON_FILE") || scriptFileName.contains("$COMPLETE_V3_JSON_FILE")) {

                    String id = null;
                    // WORKORDERID is cast straight to String while "id" goes through toString;
                    // with neither key, a null id is passed when a file is created.
                    if (entityJson.has("WORKORDERID")) {
                        id = (String) entityJson.get("WORKORDERID");
                    } else if (entityJson.has("id")) {
                        id = entityJson.get("id").toString();
                    }

                    jsonFilePath = scriptExecutorData.completeJSONFilePath;
                    // A path already held by the executor data is reused; a new JSON file is
                    // written only when none is given.
                    if (jsonFilePath == null) {
                        jsonFilePath = JSONUtil.getInstance().createJSONFile(id, entityJson, diffJson, scriptExecutorData.getAdditionalProps());
                    }

                    // Forward slashes keep Windows backslashes from being read as escapes in the
                    // replaceAll replacement string.
                    jsonFilePath = jsonFilePath.replace("\\", "/");
                    // On Windows the path is wrapped in double quotes; elsewhere it is inserted
                    // bare.
                    if (System.getProperty("os.name").indexOf("Windows") != -1) {
                        logger.log(Level.INFO, "jsonFilePath:::::::::" + jsonFilePath);
                        scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_JSON_FILE", "\"" + jsonFilePath + "\"");
                        scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_V3_JSON_FILE", "\"" + jsonFilePath + "\"");
                        replaceInParts(commandParts, "\\$COMPLETE_JSON_FILE", "\"" + jsonFilePath + "\"");
                        replaceInParts(commandParts, "\\$COMPLETE_V3_JSON_FILE", "\"" + jsonFilePath + "\"");
                    } else {
                        logger.log(Level.INFO, "jsonFilePath:::::::::" + jsonFilePath);
                        scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_JSON_FILE", jsonFilePath);
                        scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_V3_JSON_FILE", jsonFilePath);
                        replaceInParts(commandParts, "\\$COMPLETE_JSON_FILE", jsonFilePath);
                        replaceInParts(commandParts, "\\$COMPLETE_V3_JSON_FILE", jsonFilePath);
                    }
                    // Marks the file for reading back as output and for deletion in the finally
                    // block.
                    isJsonFilePathExists = true;
                }

                // Replaced only for change, task and project and only when the thread-local
                // helpdesk is set; otherwise $HELPDESK_ID stays in the command.
                if (("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) && scriptFileName.contains("$HELPDESK_ID")) {
                    Long helpdeskId = MDHThreadLocal.getHelpdesk();
                    if (helpdeskId != null) {
                        scriptFileName = scriptFileName.replace("$HELPDESK_ID", helpdeskId.toString());
                        replaceInParts(commandParts, Pattern.quote("$HELPDESK_ID"), Matcher.quoteReplacement(helpdeskId.toString()));
                    }
                }

                if (scriptFileName.contains("$COMPLETE_JSON")) {
                    JSONObject finalJSON = new JSONObject();
                    // For change, task and project the entity is wrapped with its module name, the
                    // login name and any "operation"; other modules pass the entity JSON
                    // unchanged.
                    if ("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
                        finalJSON.put("entity_data", entityJson);
                        finalJSON.put("entity", module.toLowerCase());
                        finalJSON.put("login_name", scriptExecutorData.loginName);
                        if (additionalProps.containsKey("operation")) {
                            finalJSON.put("operation", (String) additionalProps.get("operation"));
                        }
                    } else {
                        finalJSON = entityJson;
                    }
                    // quoteReplacement keeps $ and backslashes inside the JSON text literal
                    // instead of being read as group references.
                    scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_JSON", Matcher.quoteReplacement(finalJSON.toString()));
                    replaceInParts(commandParts, "\\$COMPLETE_JSON", Matcher.quoteReplacement(finalJSON.toString()));
                }

                if (scriptFileName.contains("$DIFF_JSON")) {
                    logger.log(Level.INFO, "DIFF_JSON:scriptFileName::::" + scriptFileName);
                    scriptFileName = scriptFileName.replaceAll("\\$DIFF_JSON", Matcher.quoteReplacement(diffJson.toString()));
                    replaceInParts(commandParts, "\\$DIFF_JSON", Matcher.quoteReplacement(diffJson.toString()));
                    logger.log(Level.INFO, "AFTER-DIFF_JSON:scriptFileName::::" + scriptFileName);
                }

                // Writes the HTML data plus menu name, conf path and entity JSON to a file named
                // from the menu id; this path replaces any earlier jsonFilePath, so it is the one
                // read back and deleted.
                if (scriptFileName.contains("$HTML_DATA_JSON_FILE")) {
                    htmlDataJson.put("MENU_NAME", scriptExecutorData.menuName);
                    htmlDataJson.put("XML_PATH", SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "conf" + File.separator);
                    // Switching to the executor data's entity here also changes which keys the
                    // generic substitution below uses.
                    entityJson = scriptExecutorData.entityJSON;
                    htmlDataJson.put("ENTITY_JSON", entityJson);
                    jsonFilePath = JSONUtil.getInstance().createJSONFile(scriptExecutorData.menuID.toString(), htmlDataJson, new JSONObject(), null);
                    jsonFilePath = jsonFilePath.replace("\\", "/");
                    logger.log(Level.INFO, "jsonFilePath:::::::::" + jsonFilePath);
                    if (System.getProperty("os.name").indexOf("Windows") != -1) {
                        scriptFileName = scriptFileName.replaceAll("\\$HTML_DATA_JSON_FILE", "\"" + jsonFilePath + "\"");
                        replaceInParts(commandParts, "\\$HTML_DATA_JSON_FILE", "\"" + jsonFilePath + "\"");
                    } else {
                        scriptFileName = scriptFileName.replaceAll("\\$HTML_DATA_JSON_FILE", jsonFilePath);
                        replaceInParts(commandParts, "\\$HTML_DATA_JSON_FILE", jsonFilePath);
                    }
                    isJsonFilePathExists = true;
                }

                // The key goes in without quoteReplacement, so it is inserted as a replacement
                // string.
                if (scriptFileName.contains("$HANDSHAKE_KEY")) {
                    scriptFileName = scriptFileName.replaceAll("\\$HANDSHAKE_KEY", scriptExecutorData.handShakeKey);
                    replaceInParts(commandParts, "\\$HANDSHAKE_KEY", scriptExecutorData.handShakeKey);
                }

                // Runs last, after every named placeholder, and swaps any remaining $key for that
                // entity field's text.
                if (scriptFileName.contains("$")) {
                    Iterator i = entityJson.keys();
                    while (i.hasNext()) {
                        String key = (i.next()).toString();
                        // A field whose value cannot be read is logged and substituted as an empty
                        // string.
                        String val = "";
                        try {
                            val = entityJson.get(key).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // For these modules placeholders are matched in upper case, e.g. field
                        // "id" with value 42 turns "$ID" into "42"; other modules keep the field's
                        // own case.
                        if ("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
                            key = key.toUpperCase();
                        }

                        scriptFileName = scriptFileName.replaceAll("\\$" + key, Matcher.quoteReplacement(val));
                        replaceInParts(commandParts, "\\$" + key, Matcher.quoteReplacement(val));
                    }
                }

                logger.log(Level.INFO, "scriptFileName later:::::::::" + scriptFileName);

                // commandParts, not scriptFileName, is what runs; no shell is involved, so each
                // part is one argument.
                ProcessBuilder pb = new ProcessBuilder(commandParts);
                pb.directory(dir);
                // The script writes to files, not pipes, so it never waits for a reader while it is waited for
                outputFile = Files.createTempFile("script", ".out").toFile();
                errorFile = Files.createTempFile("script", ".err").toFile();
                pb.redirectOutput(outputFile);
                pb.redirectError(errorFile);
                proc = pb.start();

                long timeout = getScriptExecutionTimeout();
                // The bounded wait is used only when the executor data asks for it and the cached
                // timeout is above zero.
                if (useScriptTimeout && timeout > 0) {
                    Future<Process> futureObject = null;
                    try {
                        executorService = Executors.newSingleThreadExecutor();
                        futureObject = executorService.submit(new ExternalProcessWaitThread(proc));
                        // The future's get caps the wait; with the default 60, a script still
                        // running after 60 seconds raises TimeoutException here.
                        proc = futureObject.get(timeout, TimeUnit.SECONDS);
                        isProcessCompleted = true;
                    } catch (TimeoutException toe) {
                        logger.log(Level.SEVERE, "TimeoutException occured : " + toe);
                        toe.printStackTrace();
                        proc.getInputStream().close();
                        proc.getErrorStream().close();
                        proc.getOutputStream().close();
                        proc.destroy();
                        logger.log(Level.WARNING, "Cancelling the future object " + futureObject + " due to TimeoutException");
                        futureObject.cancel(true);
                        logger.log(Level.WARNING, "Cancelled the future object : " + futureObject + "; future.isCancelled(): " + futureObject.isCancelled() + "; future.isDone(): " + futureObject.isDone());
                        isProcessCompleted = false;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "External process Exception occured while invoking Script: " + e);
                        e.printStackTrace();
                        isProcessCompleted = false;
                    }
                } else {
                    // Without a timeout the thread blocks until the script exits, however long it
                    // runs.
                    proc.waitFor();
                    isProcessCompleted = true;
                }
            } catch (FileNotFoundException exf) {
                logger.log(Level.INFO, "Unable to open file '" + scriptFileName + "'");
                throw exf;
            } catch (IOException exi) {
                logger.log(Level.INFO, "Error reading the file '" + scriptFileName + "'");
                throw exi;
            }


            if (true) {

                // An incomplete run returns a failure result without reading any output.
                if (!isProcessCompleted) {
                    JSONObject json = new JSONObject();
                    json.put("result", "failure");
                    json.put("message", "Premature termination - External Process is not Completed");
                    logger.log(Level.INFO, "json output:::::::::" + json);
                    return json;
                }

                // A script may write its result back into the JSON file it was given; the file's
                // text becomes the output only when it parses to a non-empty object holding
                // "result", and parse or read errors are logged and ignored.
                if (isJsonFilePathExists) {
                    try {
                        FileReaderUtil fileReaderUtil = new FileReaderUtil();
                        String fileOutput = fileReaderUtil.readFile(fileReaderUtil.getFile(jsonFilePath)).toString();
                        JSONObject outputJSON = new JSONObject(fileOutput);
                        if (outputJSON.length() > 0 && outputJSON.has("result")) {
                            output = fileOutput;
                        }
                    } catch (JSONException jsone) {
                        logger.log(Level.SEVERE, "JSONException while converting output String to JSON provided by output file : " + jsonFilePath);
                        jsone.printStackTrace();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while reading output file : " + jsonFilePath);
                        e.printStackTrace();
                    }
                }


                // When the file gave nothing, stdout lines are joined with "\n" and no trailing
                // newline; read errors propagate.
                if (("").equals(output)) {
                    try {
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(new FileInputStream(outputFile)));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            if (("").equals(output)) {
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
                }
                logger.log(Level.INFO, "success output:::::::::" + output);
                // Deleted as soon as output is chosen; the finally block deletes it again, and
                // File.delete on a missing file just returns false.
                if (isJsonFilePathExists) {
                    delJSONFile(jsonFilePath);
                }

                // Stderr is read only when stdout and the JSON file gave nothing; each line keeps
                // a trailing "\n", so any stderr line makes a failure result carrying that text.
                if (("").equals(output)) {
                    String errorOutput = "";
                    try {
                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(new FileInputStream(errorFile)));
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
                    if (!("").equals(errorOutput)) {
                        JSONObject json = new JSONObject();
                        json.put("result", "failure");
                        json.put("message", errorOutput);
                        logger.log(Level.INFO, "json output:::::::::" + json);
                        return json;
                    }
                }

                // An empty output from every source counts as success.
                if (("").equals(output)) {
                    JSONObject json = new JSONObject();
                    json.put("result", "success");
                    json.put("message", "successfully executed");
                    logger.log(Level.INFO, "json output:::::::::" + json);
                    return json;
                } else {
                    // An output that parses as a JSON object is returned unchanged, so the script
                    // controls "result" and "message".
                    try {
                        return new JSONObject(output);
                    } catch (Exception e) {
                        // A JSON array, e.g. stdout "[1,2]", becomes
                        // {"result":"success","message":[1,2]}.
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
                }
            }
        } catch (Exception procEx) {
            procEx.printStackTrace();
            throw procEx;
        } finally {
            // Runs on every exit, including timeouts and exceptions, so the JSON file and both
            // temp files do not outlive the call.
            if (isJsonFilePathExists) {
                delJSONFile(jsonFilePath);
            }
            if (outputFile != null) {
                outputFile.delete();
            }
            if (errorFile != null) {
                errorFile.delete();
            }

            // shutdownNow interrupts a wait task still running after a timeout and lets the
            // executor's thread end.
            if (executorService != null) {
                logger.log(Level.INFO, "Going to shutdown the executor Service for External Script");
                executorService.shutdownNow();
                logger.log(Level.INFO, "Initiated executor shutdown for External Script");
            }
        }

        // Not reached: every branch in the block above returns a result or throws.
        return null;
    }

    /**
     * Changes the array in place; regex is a Java pattern and replacement follows Matcher
     * replacement syntax, which is why callers quote data values first.
     */
    private static void replaceInParts(String[] parts, String regex, String replacement) {
        for (int idx = 0; idx < parts.length; idx++) {
            parts[idx] = parts[idx].replaceAll(regex, replacement);
        }
    }

    /**
     * Errors are logged and not thrown, and the boolean from File.delete is not checked, so
     * cleanup never fails the action.
     */
    private void delJSONFile(String jsonFilePath) throws Exception {
        try {
            File file = new File(jsonFilePath);
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "exception while deleting file" + jsonFilePath);
        }

    }

}
