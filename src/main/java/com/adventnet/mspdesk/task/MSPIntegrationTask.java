/*
 * Scheduled task that keeps the QuickBooks Online integration's stored credentials usable.
 * executeTask hands off to handleQBTokenexpiry, which loads the integration JSON once, reads the
 * company name and stops early if no module is enabled. For OAuth 1 settings, once the renew time
 * stored in global config has passed, it calls the reconnect endpoint with a signed GET, stores
 * the returned token pair and sets the next renew time, or logs the failure and raises a system
 * error. For OAuth 2 settings it only raises a warning when the stored expiry falls within a week.
 * Every exception is caught and written to the system log.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.integrations.IntegrationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPIntegrationTask implements Task {
	private static Logger logger = Logger
			.getLogger("com.adventnet.mspdesk.task.MSPIntegrationTask");

	/**
	 * The TaskContext is not read; each run is just the token check below.
	 */
	public void executeTask(TaskContext context) {
		logger.info("Executing MSPIntegrationTask...");

		handleQBTokenexpiry();

	}

	private void handleQBTokenexpiry() {

		try {

			// integJSON is fetched once and passed to every helper, so all checks in one run see
			// the same snapshot; product.params is a list of objects with Name and Value that each
			// helper searches by name.
			JSONObject integJSON = IntegrationUtil
					.getIntegJSON("QuickBooksOnline");
			JSONObject productJSON = integJSON.getJSONObject("product");
			JSONArray productParams = productJSON.getJSONArray("params");
			String companyName = "";
			// If CompanyName appears more than once the last match wins; if it is absent the name
			// stays empty, which only changes notification text.
			for (int k = 0; k < productParams.length(); k++) {
				JSONObject param = productParams.getJSONObject(k);
				if (param.getString("Name").equals("CompanyName")) {
					companyName = param.getString("Value");
				}
			}

			// Disable QB OAuth Renewal if none of the modules is enabled
			if (!qbenabled(integJSON)) {
				logger.info("All of QuickBooks Online Modules are disabled");
				return;
			}

			//OAuth 1
			if (getOAuthVersion(integJSON) == 1) {

			// Check QB token's renew window
			if (qbRenewWindow(integJSON)) {

				// Renew response
				String exception = fetchAndUpdateNewKeys(integJSON);

				// Handle Renew failure
				if (exception == null) {
					// Log success
					ServiceDeskUtil
							.getInstance()
							.populateSystemLog(
									"Integration",
									"QuickBooks Online",
									"OAuth Renewal Success",
									"Schedule",
									2, 4);

					// Prepare next renew window
					// 12960000000 ms = 150 Days in milliseconds
					String renewTime = String.valueOf(System
							.currentTimeMillis()
							+ 12960000000L);

					// Set next renew window
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(
							"OAuthRenewTime",
							"QBOnline", renewTime);
				} else {
					// Log failure
					ServiceDeskUtil.getInstance().populateSystemLog(
							"Integration",
							"QuickBooks Online",
							"OAuth Renewal Failure", exception, 1,
							4);

					// Notify failure
					notifyFailure(exception, companyName);
				}
			} 
		}else {
			
			//OAuth 2
			Long expires_at = getOAuth2ExpiryTime(integJSON);
			// expires_at is in epoch milliseconds. A token expiring before now plus seven days
			// triggers the warning, and it repeats on every run inside that week. A missing
			// expires_at yields Long.MAX_VALUE, so no warning is sent.
			if(expires_at < System.currentTimeMillis() + 7*24*3600*1000L){
				WorkOrderUtil.getInstance().notifySystemError("SDPMSP: QuickBooksOnline expiry notification" , "The Access Token you were using to connect with QuickBooksOnline company \"" + companyName + "\" will expire at " + ServiceDeskUtil.getDateAsString(null, expires_at, expires_at.toString())+ ". Please reconnect to avoid sync failure");
			}
		}

		} catch (Exception e) {
			// Failures from lookup, JSON parsing, the HTTP call or storage all land here, so one
			// bad run is not passed to the task engine; the log write is guarded itself, so a
			// logging failure is only printed.
			e.printStackTrace();

			try {
				// Log failure
				ServiceDeskUtil.getInstance().populateSystemLog(
						"Integration",
						"QuickBooks Online",
						"Exception in OAuth Renewal Failure", e.getMessage(),
						1, 4);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first expires_at Value parsed as a Long; a non-numeric Value throws
	 * NumberFormatException, which the caller's catch logs.
	 */
	private Long getOAuth2ExpiryTime(JSONObject integJSON) throws JSONException {
		JSONObject productJSON;
		productJSON = integJSON.getJSONObject("product");
		JSONArray productParams = productJSON.getJSONArray("params");
		for (int k = 0; k < productParams.length(); k++) {
			JSONObject param = productParams.getJSONObject(k);
			if (param.getString("Name").equals("expires_at")) {
				return Long.valueOf(param.getString("Value"));
			}
		}
		return Long.MAX_VALUE;
	}

	/**
	 * Treats the integration as OAuth 2 when any param is named Authorization with Type headers,
	 * for example {Name: Authorization, Type: headers} gives 2; a param named Authorization with
	 * any other Type, or none at all, gives 1.
	 */
	public static int getOAuthVersion(JSONObject integJSON)
			throws JSONException {
		JSONObject productJSON;
		productJSON = integJSON.getJSONObject("product");
		JSONArray productParams = productJSON.getJSONArray("params");
		for (int k = 0; k < productParams.length(); k++) {
			JSONObject param = productParams.getJSONObject(k);
			if (param.getString("Name").equals("Authorization")
					&& param.getString("Type").equals("headers")) {
				// return OAuth2
				logger.info("OAuthVersion 2");
				return 2;
			}
		}
		// return OAuth1
		logger.info("OAuthVersion 1");
		return 1;
	}

	/**
	 * Returns true at the first module whose enabled value prints as "true", so a boolean true and
	 * the string "true" both match. Missing product, modules or module keys throw, are printed,
	 * and count as disabled, which skips the whole renewal.
	 */
	private boolean qbenabled(JSONObject integJSON) {

		try {
			JSONObject productJSON = integJSON.getJSONObject("product");
			JSONArray modulesArray = productJSON.getJSONArray("modules");

			for (int i = 0; i < modulesArray.length(); i++) {

				if (modulesArray
						.getJSONObject(i)
						.getJSONObject("module")
						.get("enabled")
						.toString()
						.equals("true")) {

					logger.info("One of the modules is enabled");

					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.info("none of the modules is enabled");
		return false;
	}

	private boolean qbRenewWindow(JSONObject integJSON) throws Exception {
		// Get Renew Window time from globalconfig
		String renewTime = GlobalConfigUtil.getInstance().getGlobalConfigValue(
				"OAuthRenewTime", "QBOnline");
		// Get current time
		Long currentTime = System.currentTimeMillis();

		// Until some OAuthRenewTime has been stored, this returns false, so OAuth 1 renewal never
		// starts on its own.
		if (renewTime == null || renewTime.equals("")) {
			logger.info("Outside QuickBooks Online renew window");
			return false;
		}

		// QB renew window
		Long start = Long.valueOf(renewTime);
		Long end = currentTime + Long.valueOf(start + 2592000000L);

		// The window opens once the current time passes the stored time. Example: stored 1000, now
		// 2000 gives end = 2000 + 1000 + 2592000000, start < end and 2000 > 1000, so it returns
		// true.
		if (currentTime <= start || start >= end) {
			logger.info("Outside QuickBooks Online renew window");
			return false;
		}

		logger.info("Inside QuickBooks Online renew window");

		// Inside Window. It is time to renew OAuth Keys
		return true;
	}

	/**
	 * Returns null on success or an "ErrorCode:ErrorMessage" string. The caller relies on null
	 * alone to choose between updating the renew time and sending a failure notice.
	 */
	private String fetchAndUpdateNewKeys(JSONObject integJSON) throws Exception {

		// Reconnect QuickBooks and get new keys
		String response = reconnectQB(integJSON);

		// Captures exception message in case of failure in renew response
		return handleQBResponse(response);
	}

	/**
	 * A param that is absent leaves its variable null, and that null is passed on to the OAuth
	 * consumer as is.
	 */
	public static String reconnectQB(JSONObject integJSON) throws IOException,
			JSONException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException {

		// -- OAuth Params
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
		String consumer_key = null, consumer_secret = null, access_token = null, access_token_secret = null;

		for (int i = 0; i < productparamsJSONArray.length(); i++) {
			JSONObject param = productparamsJSONArray.getJSONObject(i);
			String key = param.getString("Name");

			if (key.equals("consumer_key")) {
				consumer_key = param.getString("Value");
			} else if (key.equals("consumer_secret")) {
				consumer_secret = param.getString("Value");
			} else if (key.equals("access_token")) {
				access_token = param.getString("Value");
			} else if (key.equals("access_token_secret")) {
				access_token_secret = param.getString("Value");
			}
		}

		// Renew by reconnecting QB
		return callOAuth(
				"https://appcenter.intuit.com/api/v1/connection/reconnect", "GET", consumer_key,
				consumer_secret, access_token, access_token_secret);
	}

	private String handleQBResponse(String response) throws JSONException,
			IOException, InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {

		JSONObject resp = new JSONObject(response);

		// ErrorCode is compared as text, so both the number 0 and the string "0" mean success. A
		// missing ErrorCode throws JSONException, which reaches the catch in handleQBTokenexpiry.
		if (resp.get("ErrorCode").toString().equals("0")) {

			HashMap<String, String> params = new HashMap<String, String>();

			// Store the new credentials
			params.put("access_token", resp.get("OAuthToken")
					.toString());
			// Only the token and its secret are replaced; the consumer key and secret stay as
			// stored.
			params.put("access_token_secret",
					resp.get("OAuthTokenSecret").toString());
			IntegrationUtil.updateProductParams(
					"QuickBooksOnline", params);

			logger.info("Successfully updated new keys");

			// Null indicates success
			return null;

		} else {
			// Error
			logger.info("Error: " + resp);
			// Example: ErrorCode 22 with ErrorMessage "X" returns "22:X", which notifyFailure
			// places into the message body.
			return resp.get("ErrorCode")
					+ ":"
					+ resp.get("ErrorMessage")
							.toString();
		}
	}

	/**
	 * Builds a system error that tells the user to reconnect, naming the company and the error
	 * string it was given.
	 */
	private static void notifyFailure(String exception, String companyName) throws Exception{
		 
		String title = "SDPMSP to QuickBooksOnline OAuth Failure!";
		String content = "Unable to renew QuickBooksOnline OAuth token used to connect with company \"" +companyName+"\"  . Error : "+exception+". Please reconnect to continue integration";
		
		WorkOrderUtil.getInstance().notifySystemError(title, content);
	}

	/**
	 * Signs one request with OAuth 1 consumer and token credentials and returns only the first
	 * line of the response body.
	 */
	private static String callOAuth(String url, String method,
			String consumerKey, String consumerSecret, String accesstoken,
			String accessstokensecret) throws IOException,
			OAuthMessageSignerException, OAuthExpectationFailedException,
			OAuthCommunicationException {

		OAuthConsumer ouathconsumer = new DefaultOAuthConsumer(consumerKey,
				consumerSecret);
		ouathconsumer.setTokenWithSecret(accesstoken, accessstokensecret);

		HttpURLConnection urlConnection = null;
		BufferedReader rd = null;
		String response = null;

		try {
			URL target = new URL(url);
			urlConnection = (HttpURLConnection) target.openConnection();
			urlConnection.setRequestMethod(method);
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
			// The five-second limit applies only to opening the connection.
			urlConnection.setConnectTimeout(5000);

			// Signing must happen before connect, because it adds the Authorization header to the
			// request, and request headers can no longer be set once the connection is open.
			ouathconsumer.sign(urlConnection);
			urlConnection.connect();

			rd = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			// handleQBResponse parses this single line as one JSON object.
			response = rd.readLine();

			rd.close();

		} finally {
			if (rd != null)
				rd.close();
		}
		return response;
	}

	/**
	 * Only logs; the task keeps no running state that could be interrupted.
	 */
	public void stopTask() throws TaskExecutionException {
		logger.info("Stopping MSPIntegrationTask...");
	}
}
