/*
 * Mails a one-time verification code as a login factor, finding the user either from a signed-in
 * session (self-enrollment) or from the pending two-factor login stored in the session.
 * getEnrollmentDetails and sendSecretCode resolve the user the same way, pick a recipient, call
 * sentCodeToMail and pass the returned code to putKey under the mail authenticator mode. Both
 * callers log and swallow exceptions, so a failure gives a partial or empty result instead of an
 * error.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SDMailAuthenticator extends ADSMailAuthenticator {

	private static Logger logger =Logger.getLogger(SDMailAuthenticator.class.getName());
	
	/**
	 * For a pending login by a user already enrolled for mail, the code is sent at once to the
	 * stored address. Otherwise AUTH_SECRET_KEY is returned empty together with the
	 * self-enrollment flag.
	 */
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception{
		JSONObject details = new JSONObject();
		try {
		HttpSession session = request.getSession();
		boolean isSelfEnrollment = false;
		String loginName = null;
		String domainName = null;
		String mailId="";
		// A session login id marks a signed-in user enrolling themselves, so the name and domain
		// come from the user record instead of the TFA_ session attributes.
		if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
			Long loginId = ServiceDeskUtil.getInstance().getLoginId();
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
			isSelfEnrollment = true;
		}
		else {
			loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
			domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
		}
		
		JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR");
		String key = new String();
			if(!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
				// ATTRIBUTE_VALUE is the enrolled address; it is returned as AUTH_SECRET_KEY and
				// used as the recipient.
				key = userDetails.getString("ATTRIBUTE_VALUE");
				details.put("AUTH_SECRET_KEY", key);
				JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR",key);
				// From here on, key holds the mailed confirmation code, which is what putKey
				// receives.
				key = mailJson.getString("CONFIRM_CODE");
				Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");
				details.put("IS_SUCCESS",isSuccess);
				details.put("MESSAGE",mailJson.get("MESSAGE"));
				details.put("MAIL_ID",mailJson.get("MAIL_ID"));
				putKey(loginName,domainName, key, new String(),"TFA_MAIL_AUTHENTICATOR");
			}
			else {
				details.put("AUTH_SECRET_KEY", mailId);
				details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);	
			}
		}catch (Exception e) {logger.log(Level.INFO,"",e);
		}
		return details;
	}
	
	/**
	 * The caller's mailId is used only during self-enrollment or when the user has no enrolled
	 * module.
	 */
	public JSONObject sendSecretCode(HttpServletRequest request,HttpServletResponse response,String mailId) {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
			// During a pending login, an enrolled module decides the recipient. A user enrolled
			// with another module gets IS_SUCCESS false and no mail, while one enrolled with mail
			// gets the code at the stored address.
			if(!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")) {
			  if(!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")) {
				  details.put("IS_SUCCESS", false);
				  return details;
			  }
			  mailId = userDetails.getString("ATTRIBUTE_VALUE");
			}
			JSONObject mailJson = sentCodeToMail(request,loginName,domainName,"TFA_MAIL_AUTHENTICATOR",mailId);
			String key = mailJson.getString("CONFIRM_CODE");
			details.put("IS_SUCCESS",mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE",mailJson.get("MESSAGE"));
			details.put("MAIL_ID",mailJson.get("MAIL_ID"));
			putKey(loginName,domainName, key, new String(),"TFA_MAIL_AUTHENTICATOR");
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return details;
	}
	
	/**
	 * Both outcomes return MESSAGE, IS_SUCCESS, MAIL_ID and CONFIRM_CODE. The resource bundle is
	 * read before the try, so a failure there propagates to the caller.
	 */
	public static JSONObject sentCodeToMail(HttpServletRequest request, String loginName, String domainName, String modeName, String mailId) throws Exception {
		JSONObject json = new JSONObject();
		ResourceBundle rb = ResourcesUtil.getInstance().getResourceBundle(request);	
		try{	
			// The thread-local flag is reset to false in finally so later work on the same thread
			// does not inherit it.
			MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
			String ranNumber = generateVerificationCode();
			JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");			
			String mailSub = tfaProperties.getString("SUBJECT");			
			String mailMessage = tfaProperties.getString("MESSAGE");
			// Names go through quoteReplacement so a $ or backslash in them is inserted literally
			// rather than read as a group reference.
			mailMessage = mailMessage.replaceAll("\\$userName", Matcher.quoteReplacement(loginName));
			mailMessage = mailMessage.replaceAll("\\$secretCode", ranNumber);
			mailMessage = mailMessage.replaceAll("\\$domainName", Matcher.quoteReplacement(domainName == null ? "" : domainName));
			NotificationFactory.getInstance().sendMailNotification(mailId, mailSub, mailMessage,null,"text/html");
			json.put("MESSAGE", rb.getString("ads.login.twofactor.email_code_sent_successfully"));
			json.put("IS_SUCCESS",Boolean.TRUE);
			json.put("MAIL_ID",mailId);
			json.put("CONFIRM_CODE",ranNumber);
		}catch(Exception e){
			json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			json.put("IS_SUCCESS",Boolean.FALSE);
			json.put("MAIL_ID",mailId);
			json.put("CONFIRM_CODE","");
			logger.log(Level.INFO,"",e);
		}finally {		
			MDHThreadLocal.setAdditionalInfo("isCommonNotification","false");
		}
		return json;
	}

}
