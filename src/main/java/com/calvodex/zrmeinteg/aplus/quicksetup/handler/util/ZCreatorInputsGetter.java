/*
 * Fetches the quick setup inputs from a ZCreator report and keeps them in static state for later
 * callers. getInstance creates the single instance and sets the shared logger and resource bundle,
 * so it has to run before getInputsForAplusDownload, which uses both. That method builds the
 * report URL and the base ISS download URL from the configured auth token and site name, reads the
 * response through AplusQSUtil.connectURL, and copies the fields of the first Inputs record into
 * zcreatorInputsJson. The two static getters return that URL and JSON to every caller.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCreatorInputsGetter implements AplusQSConstants {
	/**
	 * logger and bnd are set only inside getInstance and stay null until it runs.
	 */
	private static Logger logger 										= null;
	private static SDResourceBundle bnd 								= null;
	/**
	 * Shared by all callers and never cleared; each fetch overwrites the same keys with put.
	 */
	private static JSONObject zcreatorInputsJson 						= new JSONObject();
	/**
	 * Reassigned at the start of each fetch, before the connection is tried, so it takes a new
	 * value even when the fetch later fails.
	 */
	private static String issFileDownloadUrl							= "";
	
	/* This class's Object pointer */
	static ZCreatorInputsGetter zCreatorInputsGetter 					= null;
	/**
	 * Only the first call, while the pointer is null, sets logger and bnd; later calls return the
	 * same object.
	 */
	public static ZCreatorInputsGetter getInstance() throws Exception {
		if (zCreatorInputsGetter == null) {
			logger 														= ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZRLogger();
			zCreatorInputsGetter 										= new ZCreatorInputsGetter();
			bnd 														= SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		return zCreatorInputsGetter;
	}
	
	/**
	 * Gets inputs from zcreator report incase of applus
	 * @throws Exception 
	 */
	@SuppressWarnings("resource")
	public void getInputsForAplusDownload() throws Exception {
		JSONObject jsonStr 												= null;
		// Both values feed both URLs below.
		String authToken 												= ConfigurationInterface.getConfigDetails("ZCreatorQS_ATKey");
		String creatorSiteName 											= bnd.getString("qsetup.zcreator.sitename");
		
		// limit=1 asks the report for a single record, and only index 0 of Inputs is read later.
		String url 														= creatorSiteName
																				+ "/api/json/"
																				+ APP_LINK_NAME 
																				+ "/view/" 
																				+ VIEW_LINK_NAME
																				+ "/authtoken=" 
																				+ authToken
																				+ "&scope=creatorapi" 
																				+ "&zc_ownername=" 
																				+ OWNER
																				+ "&limit=1";
		// Ends with & so that the query part kept from each ISS link can be appended directly.
		issFileDownloadUrl												=  creatorSiteName 
																				+ "/DownloadFileFromMig.do?"
																				+ "scope=creatorapi" 
																				+ "&appLinkName=" 
																				+ APP_LINK_NAME 
																				+ "&viewLinkName=" 
																				+ VIEW_LINK_NAME 
																				+"&authtoken=" 
																				+ authToken 
																				+ "&";
		
		BufferedReader bis 												= null;
		String content													= null;
		InputStream in = null;
		AplusQSUtil aplusQSUtil 										= AplusQSUtil.getInstance();
		
		in 																= aplusQSUtil.connectURL(url);
		
		try {
			// A null stream becomes an exception inside the try, so the finally still clears the
			// proxy settings and the caller sees the failure.
			if(in == null) {
				throw new Exception("[QSetupError]-[zcreator] Unable to read the response got from zcreator");
			}
			logger.log(Level.INFO, "[QSetup-zcreator] going to load in json response..");
			bis = new BufferedReader(new InputStreamReader(in));

			String line 						= null;
			StringBuilder sb 					= new StringBuilder();
			while ((line = bis.readLine()) != null) {
				sb.append(line);
			}
			content 							= sb.toString();
			// Parsing starts at the first {, skipping any text before it; with no { indexOf
			// returns -1 and substring throws StringIndexOutOfBoundsException.
			jsonStr 							= new JSONObject(content.substring(content.indexOf("{")));

		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both success and failure of the read; the stream is closed, the reader
			// wrapping it is not.
			aplusQSUtil.clearNetworkProxySettings();
			if(in != null) {
				in.close();
			}
		}

		// Any failure in the try rethrows, so execution reaches here only with a parsed object.
		if (jsonStr != null) {
			try {
				logger.log(Level.INFO, "[QSetup-zcreator] going to feed in zcreatorInputsJson..");
				// Only the first record is used; a missing or empty Inputs array throws
				// JSONException.
				JSONObject json = jsonStr.getJSONArray("Inputs").getJSONObject(0);
				// Each field goes through toString, so sizes are stored as text; if a later field
				// is absent, json.get throws with the earlier keys already overwritten.
				zcreatorInputsJson.put(TEST_DWD_URL, json.get(TEST_DWD_URL).toString());
				zcreatorInputsJson.put(SPACE_REQ, json.get(SPACE_REQ).toString());
				zcreatorInputsJson.put(APLUS_PROD_CODE, json.get(APLUS_PROD_CODE).toString());
				String downloadBuildUrl 									= json.get(DWD_BUILD_URL).toString();
				// Example: host/builds becomes host/builds/, while host/builds/ is kept as it is.
				if (!downloadBuildUrl.endsWith("/")) {
					downloadBuildUrl 										+= "/";
				}
				zcreatorInputsJson.put(DWD_BUILD_URL, downloadBuildUrl);
				zcreatorInputsJson.put(VERSION, json.get(VERSION).toString());
				zcreatorInputsJson.put(WIN64_EXE, json.get(WIN64_EXE).toString());
				zcreatorInputsJson.put(LIN64_BIN, json.get(LIN64_BIN).toString());
				zcreatorInputsJson.put(MAC_ZIP, json.get(MAC_ZIP).toString());
				zcreatorInputsJson.put(WIN64_EXE_SIZE, json.get(WIN64_EXE_SIZE).toString());
				zcreatorInputsJson.put(LIN64_BIN_SIZE, json.get(LIN64_BIN_SIZE).toString());
				zcreatorInputsJson.put(MAC_ZIP_SIZE, json.get(MAC_ZIP_SIZE).toString());

				/*
				 * ZC returns a download link for each ISS file; only its query part
				 * (after "?") is kept, to be appended to issFileDownloadUrl
				 */
				String creatorWinIssLink 										= json.get(WIN_ISS_FILE).toString();
				// Example: a link a/b?x=1&y=2 yields x=1&y=2; with no ? indexOf gives -1, so the
				// whole link is kept.
				String winIssFile 												= creatorWinIssLink.substring(creatorWinIssLink.indexOf("?") + 1);
				zcreatorInputsJson.put(WIN_ISS_FILE, winIssFile);
				zcreatorInputsJson.put(WIN_ISS_FILE_SIZE, json.get(WIN_ISS_FILE_SIZE).toString());
				String creatorLinIssLink 										= json.get(LIN_ISS_FILE).toString();
				String linIssFile 												= creatorLinIssLink.substring(creatorLinIssLink.indexOf("?") + 1);
				zcreatorInputsJson.put(LIN_ISS_FILE, linIssFile);
				zcreatorInputsJson.put(LIN_ISS_FILE_SIZE, json.get(LIN_ISS_FILE_SIZE).toString());
				
				// Unlike the other fields, the sync interval goes to AplusQSUtil's attributes, not
				// to zcreatorInputsJson.
				aplusQSUtil.addAplusAttribute(SYNC_INTERVAL, json.get(SYNC_INTERVAL).toString());

			} catch (JSONException e) {
				// Only JSONException is logged before rethrowing; other exceptions from this block
				// propagate without a log entry.
				logger.log(Level.INFO, "[QSetup-zcreator] problem in feeding zcreatorInputsJson..", e);
				throw e;
			}
		}
	}
	
	/**
	 * Returns an empty string until the first fetch builds the URL.
	 */
	public static String getIssFileDownloadUrl() {
		return issFileDownloadUrl;
	}

	/**
	 * Returns the shared object itself, so a change made by one caller is seen by all others.
	 */
	public static JSONObject getZcreatorInputsJson() {
		return zcreatorInputsJson;
	}
}
