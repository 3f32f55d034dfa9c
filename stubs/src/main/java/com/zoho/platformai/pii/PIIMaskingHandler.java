// Stand-in for the AI library's PII masking (com.zoho.platformai.pii.PIIMaskingHandler): e-mail addresses and
// phone numbers become placeholders, which unmasking puts back.
package com.zoho.platformai.pii;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PIIMaskingHandler {
    private static final Pattern PII = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+|\\+?\\d[\\d -]{7,}\\d");
    private static final Pattern PLACEHOLDER = Pattern.compile("PII_\\d+_");
    private static final Map<String, String> ORIGINALS = new ConcurrentHashMap<>();

    public static String maskPII(String text) {
        Matcher matcher = PII.matcher(text);
        StringBuilder masked = new StringBuilder();
        while (matcher.find()) {
            String placeholder = "PII_" + Integer.toUnsignedString(matcher.group().hashCode()) + "_";
            ORIGINALS.put(placeholder, matcher.group());
            matcher.appendReplacement(masked, placeholder);
        }
        return matcher.appendTail(masked).toString();
    }

    public static String unmaskPII(String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder unmasked = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(unmasked, Matcher.quoteReplacement(ORIGINALS.getOrDefault(matcher.group(), matcher.group())));
        }
        return matcher.appendTail(unmasked).toString();
    }
}
