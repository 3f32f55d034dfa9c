// Stand-in for the Zoho Labs mail-command code generator (com.zlabs.nlp.bots.application.sdp.codegeneration.SDPCodeGenerator):
// keeps the parser settings as the bot's code and helper; the language engine that ran them is not rebuilt.
package com.zlabs.nlp.bots.application.sdp.codegeneration;

import org.json.JSONObject;

public class SDPCodeGenerator {
    private final JSONObject parserData;

    public SDPCodeGenerator(JSONObject parserData) {
        this.parserData = parserData;
    }

    public SDPCodeGenerator withKeywords() {
        return this;
    }

    public StringBuilder getBotcode() {
        return new StringBuilder(parserData.toString());
    }

    public JSONObject getHelper() {
        return parserData;
    }
}
