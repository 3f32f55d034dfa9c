// Stand-in for the script engine's mail task (com.zoho.deluge.livedata.MailClient): a mail a script sends.
package com.zoho.deluge.livedata;

import java.util.List;

public class MailClient {
    private final List<String> toAddr;
    private final List<String> ccAddr;
    private final String subject;
    private final String message;

    public MailClient(List<String> toAddr, List<String> ccAddr, String subject, String message) {
        this.toAddr = toAddr;
        this.ccAddr = ccAddr;
        this.subject = subject;
        this.message = message;
    }

    public List<String> getToAddr() {
        return toAddr;
    }

    public List<String> getCCAddr() {
        return ccAddr;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }
}
