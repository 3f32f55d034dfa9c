// Stand-in for the sign-in framework's mail hook (com.calvodex.ads.fw.mail.MailInterface): the product's outgoing mail
// server (SERVER_NAME when one is set) and the sending of the framework's mails.
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public interface MailInterface {
    JSONObject getMailServerSettings();

    void setMailServerSettings(JSONObject mailsetting, boolean... flags) throws Exception;

    void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb, boolean... throwRawException) throws Exception;
}
