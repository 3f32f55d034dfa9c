// Stand-in for the Zoho Labs HTML-to-text helper (com.zlabs.ml.nlp.signatureremoval.HTMLParser): the text of the
// HTML through jsoup.
package com.zlabs.ml.nlp.signatureremoval;

import org.jsoup.Jsoup;

public class HTMLParser {
    public static String parseHTML(String html) {
        return html == null ? null : Jsoup.parse(html).text();
    }
}
