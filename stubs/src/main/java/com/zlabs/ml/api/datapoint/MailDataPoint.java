// Stand-in for the Zoho Labs ML library's mail record (com.zlabs.ml.api.datapoint.MailDataPoint): subject and body.
package com.zlabs.ml.api.datapoint;

public class MailDataPoint extends DataPoint {
    private final String subject;
    private final String content;

    public MailDataPoint(String subject, String content) {
        this.subject = subject;
        this.content = content;
    }

    @Override
    public String getContent() {
        return content;
    }
}
