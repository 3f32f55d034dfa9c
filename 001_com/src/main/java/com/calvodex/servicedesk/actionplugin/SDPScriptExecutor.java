/*
 * Runs a workflow or custom-action script as an external process and turns what it prints into a
 * result JSON object with "result" and "message". The executor file's content is the command line
 * template, and call arguments are appended to it. Dollar placeholders in it are replaced with
 * entity data, diff data, temporary JSON file paths, the handshake key or entity field values. The
 * command is then split into tokens and started in the custom_scripts directory, optionally under
 * a configured timeout. Output comes from stdout, from a JSON file the script rewrote, or from
 * stderr captured in a temporary file.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action executor for script-based actions; the only shared state is the logger and the timeout
 * fixed once when the class loads.
 */
public class SDPScriptExecutor extends DefaultActionInterface {
	private static Logger logger = Logger.getLogger(SDPScriptExecutor.class.getName());
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(SDPScriptExecutor.class.getSimpleName());
	/**
	 * Seconds allowed per script; a value of zero or less turns the timeout path off in execute.
	 */
	private static final Long SCRIPT_EXECUTION_TIMEOUT;

	static {
		// Starts at 60 and is replaced only when the global config value parses as a Long. For
		// example "120" gives 120 seconds, while a missing or non-numeric value keeps 60 and logs
		// the failure.
		Long tempScriptExecutionTimeout = 60L;
		try {
			tempScriptExecutionTimeout = new Long(GlobalConfigUtil.getInstance()
					.getGlobalConfigValue("MAX_TIMEOUT", "BUSINESS_RULE_SCRIPT"));
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception occured when trying to get Global config value for param MAX_TIMEOUT and category BUSINESS_RULE_SCRIPT.Hence setting default timeout as 60s");
			WF_LOGGER.logSevere(
					"Exception occured when trying to get Global config value for param MAX_TIMEOUT and category BUSINESS_RULE_SCRIPT.Hence setting default timeout as 60s",
					e);
			e.printStackTrace();
		}
		SCRIPT_EXECUTION_TIMEOUT = tempScriptExecutionTimeout;

	}

	/**
	 * Read by execute at each run, so every script shares the value read when the class loaded.
	 */
	public static Long getScriptExecutionTimeout() {
		return SCRIPT_EXECUTION_TIMEOUT;
	}

	/**
	 * Returns a failure JSON when the executor file is missing or the process does not finish.
	 * Otherwise it returns the parsed JSON output or a success wrapper around it. I/O and other
	 * process errors are rethrown after the temporary files are cleaned up.
	 */
	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {
		ExternalActionExecutorData scriptExecutorData;

		// Plain executor data is wrapped so the script-specific fields (script name, module,
		// handshake key, paths) can be read the same way in both cases.
		if (executorData instanceof ExternalActionExecutorData) {
			scriptExecutorData = (ExternalActionExecutorData) executorData;
		} else {
			scriptExecutorData = new ExternalActionExecutorData(executorData);
		}

		HashMap additionalProps = executorData.getAdditionalProps();

		String scriptFileName = scriptExecutorData.scriptName;
		// A missing executor file ends the call early with a failure message. The directory named
		// in the message depends on the license type.
		if (!CommonUtil.getInstance().isExecutorFileExist(scriptFileName)) {
			WF_LOGGER.logWarning(
					"Script File " + scriptFileName + " is not available in the executor_files directory");
			JSONObject json = new JSONObject();
			json.put("result", "failure");
			if (ServiceDeskUtil.isSCPLicense()) {
				json.put("message",
						scriptFileName
								+ " Not available in scp_home/integration/custom_scripts/executor_files directory");
			} else {
				json.put("message",
						scriptFileName
								+ " Not available in sdp_home/integration/custom_scripts/executor_files directory");
			}
			return json;
		}
		// From here scriptFileName holds the command line read from the executor file, not the
		// file name; trimming drops surrounding whitespace and newlines.
		scriptFileName = CommonUtil.getInstance().getExecutorFileContent(scriptFileName);
		scriptFileName = scriptFileName.trim();
		String separator = File.separator;

		String jsonFilePath = null;

		Boolean isJsonFilePathExists = false;

		String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts";
		JSONObject entityJson = executorData.getDataJSON();
		JSONObject diffJson = executorData.getDiffJSON();
		JSONObject object;
		JSONObject htmlDataJson = executorData.getHtmlDataJson();

		String module = scriptExecutorData.module;
		Boolean useScriptTimeout = scriptExecutorData.useScriptTimeout;
		ExecutorService executorService = null;
		File errorFile = null;

		// Arguments are appended before any substitution, so placeholders inside arguments are
		// also replaced, and arguments with spaces become several tokens at the split below.
		if (additionalProps.containsKey("arguments")) {
			JSONArray arguments = (JSONArray) additionalProps.get("arguments");
			for (int iter = 0; iter < arguments.length(); iter++) {
				String arg = arguments.getString(iter);
				scriptFileName = scriptFileName + " " + arg;
			}
		}

		try {
			String output = "";
			Process proc = null;
			boolean isProcessCompleted = false;
			try {

				File dir = new File(base_path);
				boolean isRequestBackwardCompatibilityEnabled = "true"
						.equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REQUIRED",
								"REQUEST_BACKWARD_COMPATIBILITY"));
				boolean isParentModuleRequest = "request".equals(additionalProps.get("parent_module"));
				WF_LOGGER.logFine("Request backward compatibility enabled ? - {0}",
						new Object[] { Boolean.valueOf(isRequestBackwardCompatibilityEnabled) });
				// Request workflows may use $COMPLETE_V3_JSON_FILE only when backward
				// compatibility is enabled. Other modules may not use $COMPLETE_V3_0_JSON_FILE at
				// all. Either case suppresses the JSON file substitution below.
				boolean restrictV3FormatForRequest = isParentModuleRequest && !isRequestBackwardCompatibilityEnabled
						&& scriptFileName.contains("$COMPLETE_V3_JSON_FILE");
				boolean restrictV3_0Format = !isParentModuleRequest
						&& scriptFileName.contains("$COMPLETE_V3_0_JSON_FILE");
				boolean restrictReplacement = restrictV3FormatForRequest || restrictV3_0Format;
				if (restrictV3FormatForRequest) {
					WF_LOGGER.log(Level.INFO,
							"$COMPLETE_V3_JSON_FILE is deprecated for scripts in Request Workflows. Use $COMPLETE_V3_0_JSON_FILE instead.",
							true);
				} else if (!isParentModuleRequest && scriptFileName.contains("$COMPLETE_V3_0_JSON_FILE")) {
					WF_LOGGER.log(Level.SEVERE,
							"$COMPLETE_V3_0_JSON_FILE is not supported for other modules than Request.", true);
				}

				// Only for workflow external actions, every dollar variable is checked against the
				// names allowed for the module; a mismatch is logged as a warning and does not
				// stop execution.
				if ("wfexternalaction".equals(scriptExecutorData.externalActionEntityName)) {
					List<String> allowedDollarVariables = new ArrayList<>();
					if (isParentModuleRequest) {
						allowedDollarVariables.add("COMPLETE_V3_0_JSON_FILE");
						if (isRequestBackwardCompatibilityEnabled) {
							allowedDollarVariables.add("COMPLETE_V3_JSON_FILE");
						}
					} else {
						allowedDollarVariables.add("COMPLETE_V3_JSON_FILE");
					}

					// Splitting on "$" and skipping the first piece leaves the text after each
					// dollar sign. For "run.sh $COMPLETE_V3_JSON_FILE $id" the pieces are
					// "COMPLETE_V3_JSON_FILE " and "id", and "id" starts with no allowed name, so
					// the warning is logged.
					boolean hasUnsupportedDollarVars = Arrays.stream(scriptFileName.split("\\$")).skip(1)
							.anyMatch(dollarVariable -> allowedDollarVariables.stream()
									.noneMatch(dollarVariable::startsWith));
					if (hasUnsupportedDollarVars) {
						WF_LOGGER.log(Level.WARNING,
								"Unsupported Dollar Variable(s) found in the script. Script file: {0} | Module: {1} | ScriptActionId: : {2} "
										+ "| Supported Dollar Variable(s) for this module: {3} .",
								new Object[] { scriptExecutorData.scriptName, scriptExecutorData.module,
										scriptExecutorData.externalActionID,
										allowedDollarVariables.stream().map(variableName -> "$".concat(variableName))
												.collect(Collectors.joining(", ")) }, true);
					}
				}

				// All three file placeholders share one JSON file that holds the entity and diff
				// data, and the script receives its path.
				if ((scriptFileName.contains("$COMPLETE_JSON_FILE") || scriptFileName.contains("$COMPLETE_V3_JSON_FILE")
						|| scriptFileName.contains("$COMPLETE_V3_0_JSON_FILE")) && !restrictReplacement) {
					String id = null;
					// The file is keyed by WORKORDERID when present, which must already be a
					// String, else by id converted to text; with neither, null is passed.
					if (entityJson.has("WORKORDERID")) {
						id = (String) entityJson.get("WORKORDERID");
					} else if (entityJson.has("id")) {
						id = entityJson.get("id").toString();
					}
					// A path prepared by the caller is reused; only when none is set is a new file
					// written.
					jsonFilePath = scriptExecutorData.completeJSONFilePath;
					if (jsonFilePath == null) {
						jsonFilePath = JSONUtil.getInstance().createJSONFile(id, entityJson, diffJson,
								scriptExecutorData.getAdditionalProps());
					}
					// Forward slashes keep Windows backslashes from being read as escapes in the
					// replaceAll replacement strings that follow.
					jsonFilePath = jsonFilePath.replace("\\", "/");
					// On Windows the path is wrapped in double quotes; elsewhere it is inserted
					// bare.
					if (System.getProperty("os.name").indexOf("Windows") != -1) {
						logger.log(Level.FINE, "jsonFilePath::::::::: {0} ", jsonFilePath);
						scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_JSON_FILE", "\"" + jsonFilePath + "\"");
						scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_V3_JSON_FILE",
								"\"" + jsonFilePath + "\"");
						scriptFileName = RegExUtils.replaceAll(scriptFileName, "\\$COMPLETE_V3_0_JSON_FILE",
								"\"" + jsonFilePath + "\"");
					} else {
						logger.log(Level.FINE, "jsonFilePath::::::::: {0} ", jsonFilePath);
						scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_JSON_FILE", jsonFilePath);
						scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_V3_JSON_FILE", jsonFilePath);
						scriptFileName = RegExUtils.replaceAll(scriptFileName, "\\$COMPLETE_V3_0_JSON_FILE",
								jsonFilePath);
					}
					// Marks that a temporary file exists, so it is read back for output and
					// deleted afterwards.
					isJsonFilePathExists = true;
				}

				// $HELPDESK_ID is filled only for change, task and project, and only when the
				// thread has a helpdesk id; otherwise the placeholder stays as written.
				if (("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)
						|| "project".equalsIgnoreCase(module)) && scriptFileName.contains("$HELPDESK_ID")) {
					Long helpdeskId = MDHThreadLocal.getHelpdesk();
					if (helpdeskId != null) {
						scriptFileName = scriptFileName.replace("$HELPDESK_ID", helpdeskId.toString());
					}
				}

				// Tokens are fixed here, so values substituted later (JSON text, paths, field
				// values) stay inside the token that held their placeholder even if they contain
				// spaces. Each later replacement is therefore applied both to the string, which is
				// used for checks and logging, and to the tokens, which are executed.
				String[] commandTokens = scriptFileName.trim().split(" ");

				// Change, task and project receive a wrapper with entity_data, entity, login_name
				// and, when given, operation; other modules get the raw entity JSON.
				// quoteReplacement keeps "$" and "\" inside the JSON literal.
				if (scriptFileName.contains("$COMPLETE_JSON")) {
					JSONObject finalJSON = new JSONObject();
					if ("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)
							|| "project".equalsIgnoreCase(module)) {
						finalJSON.put("entity_data", entityJson);
						finalJSON.put("entity", module.toLowerCase());
						finalJSON.put("login_name", scriptExecutorData.loginName);
						if (additionalProps.containsKey("operation")) {
							finalJSON.put("operation", (String) additionalProps.get("operation"));
						}
					} else {
						finalJSON = entityJson;
					}
					scriptFileName = scriptFileName.replaceAll("\\$COMPLETE_JSON",
							Matcher.quoteReplacement(finalJSON.toString()));
					replaceAllInTokens(commandTokens, "\\$COMPLETE_JSON",
							Matcher.quoteReplacement(finalJSON.toString()));
				}
				// The diff JSON is inlined as text, with the same literal quoting as the complete
				// JSON.
				if (scriptFileName.contains("$DIFF_JSON")) {
					logger.log(Level.FINE, "DIFF_JSON:scriptFileName:::: {0} ", scriptFileName);
					scriptFileName = scriptFileName.replaceAll("\\$DIFF_JSON",
							Matcher.quoteReplacement(diffJson.toString()));
					replaceAllInTokens(commandTokens, "\\$DIFF_JSON", Matcher.quoteReplacement(diffJson.toString()));
					logger.log(Level.FINE, "AFTER-DIFF_JSON:scriptFileName:::: {0}", scriptFileName);
				}
				// Writes a separate file named by the menu id containing the menu name, the
				// integration conf path and the entity JSON. htmlDataJson is modified in place.
				if (scriptFileName.contains("$HTML_DATA_JSON_FILE")) {
					htmlDataJson.put("MENU_NAME", scriptExecutorData.menuName);
					htmlDataJson.put("XML_PATH",
							SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "conf"
									+ File.separator);
					// entityJson is reassigned here, so the per-field substitution below uses this
					// entity JSON rather than the one from getDataJSON.
					entityJson = scriptExecutorData.entityJSON;
					htmlDataJson.put("ENTITY_JSON", entityJson);
					jsonFilePath = JSONUtil.getInstance().createJSONFile(scriptExecutorData.menuID.toString(),
							htmlDataJson, new JSONObject(), null);
					jsonFilePath = jsonFilePath.replace("\\", "/");
					if (System.getProperty("os.name").indexOf("Windows") != -1) {
						scriptFileName = scriptFileName.replaceAll("\\$HTML_DATA_JSON_FILE",
								"\"" + jsonFilePath + "\"");
						replaceAllInTokens(commandTokens, "\\$HTML_DATA_JSON_FILE", "\"" + jsonFilePath + "\"");
					} else {
						scriptFileName = scriptFileName.replaceAll("\\$HTML_DATA_JSON_FILE", jsonFilePath);
						replaceAllInTokens(commandTokens, "\\$HTML_DATA_JSON_FILE", jsonFilePath);
					}
					isJsonFilePathExists = true;
				}
				// The handshake key reaches the script only through this placeholder.
				if (scriptFileName.contains("$HANDSHAKE_KEY")) {
					scriptFileName = scriptFileName.replaceAll("\\$HANDSHAKE_KEY", scriptExecutorData.handShakeKey);
					replaceAllInTokens(commandTokens, "\\$HANDSHAKE_KEY", scriptExecutorData.handShakeKey);
				}

				// Any "$" still left triggers a pass over every entity field, replacing "$key"
				// with the field's text. For change, task and project the key is upper-cased
				// first, so field "subject" fills $SUBJECT.
				if (scriptFileName.contains("$")) {
					Iterator i = entityJson.keys();
					while (i.hasNext()) {
						String key = i.next().toString();
						String val = "";
						try {
							// A field whose value cannot be read is substituted as an empty
							// string.
							val = entityJson.get(key).toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if ("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module)
								|| "project".equalsIgnoreCase(module)) {
							key = key.toUpperCase();
						}
						scriptFileName = scriptFileName.replaceAll("\\$" + key, Matcher.quoteReplacement(val));
						replaceAllInTokens(commandTokens, "\\$" + key, Matcher.quoteReplacement(val));
					}
				}

				String command = scriptFileName;
				command = command.trim();

				// The handshake key must not end up in the logs
				String loggableCommand = command;
				String handShakeKey = scriptExecutorData.handShakeKey;
				// An empty key is skipped because String.replace with an empty target would insert
				// the mask between every character.
				if (handShakeKey != null && !handShakeKey.isEmpty()) {
					loggableCommand = loggableCommand.replace(handShakeKey, "******");
				}

				WF_LOGGER.log(Level.INFO, "Script command to execute:::: {0}", new Object[] { loggableCommand }, true);

				// The action name comes from actionName, then MENUNAME, then for request or
				// release the executor data's own field. If that cast fails, the catch keeps "-".
				String actionName = "-";
				try {
					if (additionalProps.containsKey("actionName")) // NO I18N
					{
						actionName = (String) additionalProps.get("actionName"); // NO I18N
					} else if (additionalProps.containsKey("MENUNAME")) //NO I18N
					{
						actionName = (String) additionalProps.get("MENUNAME"); // NO I18N
					} else if ("request".equals(module) || "release".equalsIgnoreCase(module)) {
						actionName = ((ExternalActionExecutorData) executorData).actionName;
					}

					// MODULE_NAME changes only the module shown in the security log entry, since
					// substitution is already done.
					if (additionalProps.containsKey("MODULE_NAME")) {
						module = (String) additionalProps.get("MODULE_NAME");
					}
				} catch (Exception e) {
					logger.log(Level.FINE, "Exception while getting the actionName");
					WF_LOGGER.logSevere("Exception while getting action name", e);
				}
				String logModuleName = module + "{" + actionName + "}";
				SecurityUtil.logRemoteCommand(logModuleName, loggableCommand);
				// The tokens are passed as separate arguments, so no shell parses the command
				// line. The working directory is the custom_scripts folder.
				ProcessBuilder pb = new ProcessBuilder(commandTokens);
				pb.directory(dir);
				// Errors go to a file, so a script that writes many of them does not block while its output is read
				errorFile = Files.createTempFile("script", ".err").toFile();
				pb.redirectError(errorFile);
				proc = pb.start();

				long timeout = getScriptExecutionTimeout();
				WF_LOGGER.logFine("Script Execution timeout configured in globalconfig - {0} seconds",
						new Object[] { Long.valueOf(timeout) });
				WF_LOGGER.log("Script execution started. Process id - {0}", new Object[] { Long.valueOf(proc.pid()) });

				// With a positive timeout and the timeout enabled, waiting happens on a single
				// worker thread so that get can give up after the configured seconds.
				if (useScriptTimeout && (timeout > 0)) {
					Future<Process> futureObject = null;
					try {
						executorService = Executors.newSingleThreadExecutor();
						ExternalProcessWaitThread externalProcessWaitThread = new ExternalProcessWaitThread(proc);
						futureObject = executorService.submit(externalProcessWaitThread);
						// The output is taken from the wait task only after get returns within the
						// limit.
						proc = futureObject.get(timeout, TimeUnit.SECONDS);
						output = externalProcessWaitThread.output;
						isProcessCompleted = true;
						WF_LOGGER.log("Process id - {0} is completed", new Object[] { Long.valueOf(proc.pid()) });
					} catch (TimeoutException toe) {
						logger.log(Level.SEVERE, "TimeoutException occured : " + toe);
						toe.printStackTrace();
						WF_LOGGER.logSevere("TimeOutException occurred while executing the process", toe);
						proc.getInputStream().close();
						proc.getErrorStream().close();
						proc.getOutputStream().close();
						proc.destroy();
						WF_LOGGER.log(Level.WARNING,
								("Cancelling the future object " + futureObject + " due to TimeoutException"), true);
						futureObject.cancel(true);
						WF_LOGGER.log(Level.WARNING,
								("Cancelled the future object : " + futureObject + "; future.isCancelled(): "
										+ futureObject.isCancelled() + "; future.isDone(): " + futureObject.isDone()),
								true);
						isProcessCompleted = false;
					} catch (Exception e) {
						logger.log(Level.SEVERE, "External process Exception occured while invoking Script: " + e);
						e.printStackTrace();
						WF_LOGGER.logSevere("Exception occurred while executing the script", e);
						isProcessCompleted = false;
					}
				} else {
					// Without a timeout this blocks until the process closes stdout. Lines are
					// joined with "\n" and no trailing newline.
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
						String line = null;
						while ((line = reader.readLine()) != null) {
							if (("").equals(output)) {
								output = output + line;
							} else {
								output = output + "\n" + line;
							}
						}
						isProcessCompleted = true;
					} catch (Exception e) {
						e.printStackTrace();
						WF_LOGGER.logSevere("Exception occurred while executing the script", e);
						throw e;
					}
				}
			} catch (FileNotFoundException exf) {
				logger.log(Level.INFO, "Unable to open file::::::::: {0} ", scriptFileName);
				WF_LOGGER.logSevere("Unable to open file::::::::: " + scriptFileName, exf);
				throw exf;
			} catch (IOException exi) {
				logger.log(Level.INFO, "Error reading the file ::::::::: {0} ", scriptFileName);
				WF_LOGGER.logSevere("Error reading the file ::::::::: " + scriptFileName, exi);
				throw exi;
			}
			// An unfinished process yields a failure JSON without reading stderr.
			if (!isProcessCompleted) {
				JSONObject json = new JSONObject();
				json.put("result", "failure");
				json.put("message", "Premature termination - External Process is not Completed");
				return json;
			}
			// A script given a JSON file may write its result back into it; the file wins over
			// stdout only when it parses as a non-empty object with "result". For example,
			// {"result":"success","message":"done"} written to the file becomes the output.
			if (isJsonFilePathExists) {
				try {
					String fileOutput = CommonUtil.getInstance().readFile(jsonFilePath);
					JSONObject outputJSON = new JSONObject(fileOutput);
					if (outputJSON.length() > 0 && outputJSON.has("result")) {
						output = fileOutput;
					}
				} catch (JSONException jsone) {
					logger.log(Level.SEVERE,
							"JSONException while converting output String to JSON provided by output file : "
									+ jsonFilePath);
					jsone.printStackTrace();
					WF_LOGGER.logSevere("JSONException while converting output String to JSON provided by output file : "
							+ jsonFilePath, jsone);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occured while reading output file : " + jsonFilePath);
					e.printStackTrace();
					WF_LOGGER.logSevere("Exception occured while reading output file : " + jsonFilePath, e);
				}
			}
			logger.log(Level.FINE, "success output::::::::: {0}", output);
			if (isJsonFilePathExists) {
				// Deleted as soon as it has been read; the finally block deletes again, which does
				// nothing for a file already gone.
				delJSONFile(jsonFilePath);
			}
			// Only when stdout is empty is stderr consulted; the process is awaited first so the
			// error file is complete. Non-empty stderr becomes a failure whose message is the
			// error lines, each ending with "\n".
			if (("").equals(output)) {
				String errorOutput = "";
				try {
					proc.waitFor();
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(errorFile)));
					String line = null;
					while ((line = reader.readLine()) != null) {
						errorOutput = errorOutput + line + "\n";
					}
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

				logger.log(Level.FINE, "Exception output::::::::: {0}", errorOutput);
				if (!("").equals(errorOutput)) {
					JSONObject json = new JSONObject();
					json.put("result", "failure");
					json.put("message", errorOutput);
					logger.log(Level.FINE, "json output::::::::: {0}", json);
					return json;
				}
			}
			// Neither stdout nor stderr produced text, so the run counts as a plain success.
			if (("").equals(output)) {
				JSONObject json = new JSONObject();
				json.put("result", "success");
				json.put("message", "successfully executed");
				return json;
			}
			// A JSON object is returned unchanged. A JSON array becomes the message of a success
			// wrapper. Any other text is returned as a success message string.
			try {
				object = new JSONObject(output);
			} catch (Exception e) {
				try {
					JSONArray jArr = new JSONArray(output);
					JSONObject json = new JSONObject();
					json.put("result", "success");
					json.put("message", jArr);
					object = json;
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
			// Runs on every exit path: the JSON file and error file are removed, and shutdownNow
			// interrupts the wait thread if it is still running.
			if (isJsonFilePathExists) {
				delJSONFile(jsonFilePath);
			}
			if (errorFile != null) {
				errorFile.delete();
			}
			if (executorService != null) {
				executorService.shutdownNow();
				logger.log(Level.INFO, "Initiated executor shutdown for External Script");
			}
		}
		return object;
	}

	/**
	 * Changes the array in place with String.replaceAll, so regex is a pattern and replacement
	 * follows replaceAll's "$" and "\" rules.
	 */
	private static void replaceAllInTokens(String[] tokens, String regex, String replacement) {
		for (int index = 0; index < tokens.length; index++) {
			tokens[index] = tokens[index].replaceAll(regex, replacement);
		}
	}

	/**
	 * Errors while deleting are logged, not thrown; a failed File.delete simply returns false
	 * here.
	 */
	private void delJSONFile(String jsonFilePath) throws Exception {
		try {
			File file = new File(jsonFilePath);
			file.delete();
		} catch (Exception e) {
			logger.log(Level.INFO, "exception while deleting file {0}", jsonFilePath);
		}
	}
}
