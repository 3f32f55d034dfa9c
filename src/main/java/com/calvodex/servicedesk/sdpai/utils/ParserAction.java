package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONObject;

/**
 * An action the Zia parser read from a mail (set a field, add a note, close the request...): done
 * by performAction, then told its success or failure; the explanations say in words what it does.
 */
public interface ParserAction {

    void performAction(ParserBean parserBean, String actionName, JSONObject actionJson) throws Exception;

    void postSuccess(ParserBean parserBean, String actionName, JSONObject actionJson);

    void postFailure(ParserBean parserBean, String actionName, JSONObject actionJson);

    String explainAction(String actionName, JSONObject actionJson);

    String getShortContent(String actionName, JSONObject actionJson);

    Object appendValues(Object predictedOperation, JSONObject moduleDataJson);

    JSONObject getActionPerformedByAsJson();

    /**
     * Performs the action, then tells its success; a failure of the action is told as such.
     */
    default void perform(ParserBean parserBean, String actionName, JSONObject actionJson) {
        try {
            performAction(parserBean, actionName, actionJson);
            postSuccess(parserBean, actionName, actionJson);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(ParserAction.class.getName()).log(java.util.logging.Level.SEVERE, "The parser action " + actionName + " failed", ex);
            postFailure(parserBean, actionName, actionJson);
        }
    }
}
