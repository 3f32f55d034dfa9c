/*
 * Reports to the mail framework whether outgoing help desk mail is configured.
 */
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailInterface;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SDMailInterfaceImpl implements MailInterface {

	private static Logger logger =Logger.getLogger(SDMailInterfaceImpl.class.getName());
	
	@Override
	public JSONObject getMailServerSettings() {
		JSONObject mailSettings = new JSONObject();
		try {
			// SERVER_NAME holds the string true as a marker, not a host name. When mail is not
			// configured, or the check throws, the returned object is empty.
			if(ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()) {
				mailSettings.put("SERVER_NAME", "true");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mailSettings;
	}

	@Override
	public void setMailServerSettings(JSONObject mailsetting, boolean... flags) throws Exception {
	}

	@Override
	public void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb, boolean... throwRawException) throws Exception {
		
	}

}
