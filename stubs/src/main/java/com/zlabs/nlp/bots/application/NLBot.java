// Stand-in for the Zoho Labs language bot (com.zlabs.nlp.bots.application.NLBot). The language engine is not
// rebuilt: it recognises nothing, so each sentence's answer is empty.
package com.zlabs.nlp.bots.application;

import org.json.JSONObject;

public class NLBot {
    private final String botName;
    private final String botCode;
    private boolean enableTime;
    private JSONObject helper;

    private NLBot(String botName, String botCode) {
        this.botName = botName;
        this.botCode = botCode;
    }

    public void setEnableTime(boolean enableTime) {
        this.enableTime = enableTime;
    }

    public void setHelper(JSONObject helper) {
        this.helper = helper;
    }

    public JSONObject answer(String[] input) {
        return new JSONObject();
    }

    public static class BotBuilder {
        private String botCode;
        private String botName;

        public BotBuilder(boolean debug) {
        }

        public BotBuilder setBotCode(String botCode) {
            this.botCode = botCode;
            return this;
        }

        public BotBuilder setBotName(String botName) {
            this.botName = botName;
            return this;
        }

        public NLBot build() {
            return new NLBot(botName, botCode);
        }
    }
}
