// Stand-in for the web client's JavaScript string helpers (com.adventnet.client.util.web.JSUtil).
package com.adventnet.client.util.web;

public class JSUtil {

    /** The text as it may stand inside a quoted JavaScript string in a page. */
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\x3C"); break;
                case '>': out.append("\\x3E"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
