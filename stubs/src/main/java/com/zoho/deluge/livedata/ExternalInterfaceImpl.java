// Stand-in for the script engine's outside world (com.zoho.deluge.livedata.ExternalInterfaceImpl): what a running
// script asks of the product, such as sending mail.
package com.zoho.deluge.livedata;

import java.util.TimeZone;

public abstract class ExternalInterfaceImpl {
    private final SystemProperties systemProperties;

    protected ExternalInterfaceImpl(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    /** The server's time zone. */
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public abstract Object convertDateTimeValue(String sourceDateFormat, String sourceTimeZone, Object value);

    public abstract void executeMailTask(MailClient mailData) throws Exception;
}
