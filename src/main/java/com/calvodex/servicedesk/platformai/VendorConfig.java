/*
 * Describes one AI vendor's settings in final fields filled through the nested Builder. The
 * Builder constructor takes the three required values, and chained setters replace defaults of
 * empty strings (null for the pattern). build passes the builder to the private constructor. That
 * constructor also derives the label and gathers the four privacy keys into one JSONObject, so
 * neither can be set directly.
 */
package com.calvodex.servicedesk.platformai;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class VendorConfig {

    private final String registeredVendorName;
    private final String prefix;
    // Determined from prefix using fixed pattern
    private final String label;
    private final String url;
    private final String internalName;
    private final String historySuffix;
    private final String buttonName;
    private final String buttonCommand;
    private final Pattern pattern;
    // Store vendor specific key names for AI vendor privacy page
    private final JSONObject privacyMeta;

    private VendorConfig(Builder builder) {
        this.registeredVendorName = builder.registeredVendorName;
        this.prefix = builder.prefix;
        // The label is always the prefix plus ".label": prefix "chatgpt" gives "chatgpt.label". A
        // null prefix gives "null.label", because Java string concatenation turns null into
        // "null".
        this.label = builder.prefix + ".label";
        this.url = builder.url;
        this.internalName = builder.internalName;
        this.historySuffix = builder.historySuffix;
        this.buttonName = builder.buttonName;
        this.buttonCommand = builder.buttonCommand;
        this.pattern = builder.pattern;

        // The four keys are present whenever the builder values are non-null, with "" for any not
        // set. If a setter was given null, org.json's put drops that key instead of storing null.
        JSONObject pm = new JSONObject();
        pm.put("content1_key", builder.content1Key);
        pm.put("content2_key", builder.content2Key);
        pm.put("moreinfo_key", builder.moreinfoKey);
        pm.put("policy_link", builder.policyLink);
        this.privacyMeta = pm;
    }

    public String getRegisteredVendorName() { return registeredVendorName; }
    public String getPrefix() { return prefix; }
    public String getLabel() { return label; }
    public String getUrl() { return url; }
    public String getInternalName() { return internalName; }
    public String getHistorySuffix() { return historySuffix; }
    public String getButtonName() { return buttonName; }
    public String getButtonCommand() { return buttonCommand; }
    public Pattern getPattern() { return pattern; }
    /**
     * Returns the stored JSONObject itself, so a caller's changes to it show in later calls on
     * this same instance.
     */
    public JSONObject getPrivacyMeta() { return privacyMeta; }

    public static class Builder {
        private final String registeredVendorName;
        private final String prefix;
        private final String internalName;

        private String url = "";
        private String historySuffix = "";
        private String buttonName = "";
        private String buttonCommand = "";
        /**
         * Unlike the string defaults this stays null when unset. The LOCALLLM config never sets
         * it, so getPattern returns null for that vendor.
         */
        private Pattern pattern = null;
        private String content1Key = "";
        private String content2Key = "";
        private String moreinfoKey = "";
        private String policyLink = "";

        /**
         * None of the three required values is checked for null, and the prefix is also used to
         * build the label.
         */
        public Builder(String registeredVendorName, String prefix, String internalName) {
            this.registeredVendorName = registeredVendorName;
            this.prefix = prefix;
            this.internalName = internalName;
        }

        /**
         * Each setter returns this so calls chain; calling the same setter twice keeps the last
         * value.
         */
        public Builder url(String url) { this.url = url; return this; }
        public Builder historySuffix(String historySuffix) { this.historySuffix = historySuffix; return this; }
        public Builder buttonName(String buttonName) { this.buttonName = buttonName; return this; }
        public Builder buttonCommand(String buttonCommand) { this.buttonCommand = buttonCommand; return this; }
        public Builder pattern(Pattern pattern) { this.pattern = pattern; return this; }
        public Builder content1Key(String content1Key) { this.content1Key = content1Key; return this; }
        public Builder content2Key(String content2Key) { this.content2Key = content2Key; return this; }
        public Builder moreinfoKey(String moreinfoKey) { this.moreinfoKey = moreinfoKey; return this; }
        public Builder policyLink(String policyLink) { this.policyLink = policyLink; return this; }

        public VendorConfig build() {
            return new VendorConfig(this);
        }
    }
}
