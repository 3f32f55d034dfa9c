// Stand-in for the web client's helpers (com.adventnet.client.util.web.WebClientUtil).
package com.adventnet.client.util.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.xss.IAMEncoder;

public class WebClientUtil {

    /** The signed-in user's account id, or null when no one is signed in. */
    public static Long getAccountId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getAccountId();
    }

    /** The text as it may stand in a form field's value. */
    public static String getEscapedStringForForm(String text) {
        return IAMEncoder.encodeHTML(text);
    }

    /**
     * The text with a backslash before each character that is not a letter or a digit, so that
     * it stands for itself both as a regular expression and as its replacement.
     */
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
