/*
 * Fetches one row of quick-setup inputs from a remote report API and caches its fields in a shared
 * static JSON object. getInstance creates the single instance on first use and loads the resource
 * bundle whose site name getInputsForAplusDownload uses to build the request URL. That method must
 * run before getZcreatorInputsJson or getIssFileDownloadUrl give useful results; until then they
 * return an empty object and an empty string.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCreatorInputsGetter implements AplusQSConstants{
	
	private static SDResourceBundle bnd = null;
	
	/**
	 * Static, so all callers share it; a later load overwrites earlier values key by key.
	 */
	private static JSONObject zcreatorInputsJson = new JSONObject();
	private String issFileDownloadUrl = "";
	
	static ZCreatorInputsGetter zCreatorInputsGetter = null;
	
	public static ZCreatorInputsGetter getInstance() throws Exception{
		
		if(zCreatorInputsGetter == null) {
			zCreatorInputsGetter = new ZCreatorInputsGetter();
			// The bundle is loaded once, together with the first instance.
			bnd= SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		return zCreatorInputsGetter;
	}
	
	public void getInputsForAplusDownload() throws Exception{
		JSONObject jsonStr = null;
		String creatorSiteName = bnd.getString("qsetup.zcreator.sitename");
		String url = creatorSiteName + "/api/v2/" + "analytics14" 
				+ "/" + "aplusquicksetup" + "/view/" + "Inputs_Report" + "?limit=1";
		// Only the site name is kept here, not the full report URL.
		this.issFileDownloadUrl = creatorSiteName;
		BufferedReader bis=null;
		String content = null;
		InputStream in = null;
		AplusQSUtil aplusQSUtil = AplusQSUtil.getInstance();
		in = aplusQSUtil.connectURL(url, true, false);
		try {
			if(in == null) {
				throw new Exception("[QSetupError]-[zcreator] Unable to read the response got from zcreator");
			}
			ZRLogger.log(Level.INFO, "[QSetup-zcreator] going to load in json response..");
			bis = new BufferedReader(new InputStreamReader(in));
			String line = null;
			StringBuilder sb = new StringBuilder();
			while ((line = bis.readLine()) != null) {
				sb.append(line);
			}
			content = sb.toString();
			// Parsing starts at the first brace, skipping any text before it, e.g. "x{...}" parses
			// from "{"; a body with no brace makes indexOf return -1 and substring throw.
			jsonStr = new JSONObject(content.substring(content.indexOf("{")));
		} catch (Exception e) {
			throw e;
		}finally{
			// Runs whether reading succeeds or fails.
			aplusQSUtil.clearNetworkProxySettings();
			if(in != null){
	  			in.close();
	  		}
		}
		if(jsonStr != null){
			try{
				ZRLogger.log(Level.INFO, "[QSetup-zcreator] going to feed in zcreatorInputsJson..");
				// Only the first row is read, matching limit=1; an empty data array throws
				// JSONException, which is logged and rethrown.
				JSONObject json  = jsonStr.getJSONArray("data").getJSONObject(0);
				// Each value is stored as a string; a missing key throws JSONException, leaving
				// the keys already put in place.
				zcreatorInputsJson.put("testDownloadUrl", json.get("testDownloadUrl").toString());
				zcreatorInputsJson.put("spaceRequired", json.get("spaceRequired").toString());
				zcreatorInputsJson.put("aplusProductCode", json.get("aplusProductCode").toString());
				String downloadBuildUrl = json.get("downloadBuildUrl").toString();
				// Ensures a trailing slash, so "a/builds" becomes "a/builds/" and file names can
				// be appended directly.
				if(!downloadBuildUrl.endsWith("/")) {
					downloadBuildUrl = downloadBuildUrl + "/";
				}
				zcreatorInputsJson.put("downloadBuildUrl", downloadBuildUrl);
				zcreatorInputsJson.put("version", json.get("version").toString());
				zcreatorInputsJson.put("WIN64_EXE", json.get("WIN64_EXE").toString());
				zcreatorInputsJson.put("LIN64_BIN", json.get("LIN64_BIN").toString());
				zcreatorInputsJson.put("MAC_ZIP", json.get("MAC_ZIP").toString());
				zcreatorInputsJson.put("WIN64_EXE_SIZE", json.get("WIN64_EXE_SIZE").toString());
				zcreatorInputsJson.put("LIN64_BIN_SIZE", json.get("LIN64_BIN_SIZE").toString());
				zcreatorInputsJson.put("MAC_ZIP_SIZE", json.get("MAC_ZIP_SIZE").toString());
				String creatorWinIssLink = json.get("windowsIssFile").toString();
				zcreatorInputsJson.put("windowsIssFile", creatorWinIssLink);
				zcreatorInputsJson.put("windowsIssFileSize", json.get("windowsIssFileSize").toString());
				String creatorLinIssLink = json.get("linuxIssFile").toString();
				zcreatorInputsJson.put("linuxIssFile", creatorLinIssLink);
				zcreatorInputsJson.put("linuxIssFileSize", json.get("linuxIssFileSize").toString());
				// This value goes to the util's attribute store, not to the cached JSON.
				aplusQSUtil.addAplusAttribute("syncInterval", json.get("syncInterval").toString());
				
			} catch (JSONException e){
				ZRLogger.log(Level.INFO, "[QSetup-zcreator] problem in feeding zcreatorInputsJson..", e);
				throw e;
			}
		}
	}

	public String getIssFileDownloadUrl() {
		return issFileDownloadUrl;
	}
	

	/**
	 * Returns the shared object itself, so changes made by callers affect every other reader.
	 */
	public static JSONObject getZcreatorInputsJson(){
		return zcreatorInputsJson;
	}
	
}
