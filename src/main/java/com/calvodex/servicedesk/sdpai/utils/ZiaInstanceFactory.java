package com.calvodex.servicedesk.sdpai.utils;

public class ZiaInstanceFactory {

    /**
     * Maps an action name, ignoring case, to a new handler on every call (the parser, "parser", is
     * the shared ZiaParser). Any other name, including null, returns null.
     */
    public static ZiaInstanceHandler getInstance(String action) {

        if ("approvalprediction".equalsIgnoreCase(action)) {
            return new ApprovalPrediction();
        }
        else if ("reopenprediction".equalsIgnoreCase(action)) {
            return new ReopenPrediction();
        }
        else if ("categoryprediction".equalsIgnoreCase(action)) {
            return new CategoryPrediction();
        }
        else if ("templateprediction".equalsIgnoreCase(action)) {
            return new TemplatePrediction();
        }
        else if ("parser".equalsIgnoreCase(action)) {
            return ZiaParser.getInstance();
        } else {
            return null;
        }
    }
}
