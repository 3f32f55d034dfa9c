/*
 * Supplies the parse-time client interface used for validating Deluge code. It resolves no custom
 * statements: the analyse, JSON, syntax and validate methods all return null. Every user property
 * counts as present, escape-character parsing is on and populateISCTicket does nothing.
 * getSystemProperties builds a new OnPremiseSystemPropertiesImpl on every call, so no task counts
 * carry over between calls.
 */
package com.calvodex.deluge.onpremise.execute;

import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.statements.CustomStatement;
import com.zoho.deluge.validate.statements.CustomStatementValidator;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import org.json.JSONObject;

public class OnPremiseValidationClientInterface extends ClientInterfaceImpl{

    public OnPremiseValidationClientInterface() {
        super();
    }

    @Override
    public CustomStatement analyzeCustomStatement(CustomStatementValidator customStatementValidator) {
        return null;
    }

    @Override
    public JSONObject generateJSONFormat(CustomStatementValidator customStatementValidator) {
        return null;
    }

    @Override
    public String generateSyntaxForCustomStatement(CustomStatementValidator customStatementValidator, String statementCategory) {
        return null;
    }

    @Override
    public SystemProperties getSystemProperties() {
        // Unlike the execution client, nothing is cached here, so each call also starts a new user
        // execution tracker with fresh limits and a fresh start time.
        return new OnPremiseSystemPropertiesImpl();
    }

    @Override
    public void populateISCTicket(String serviceName) throws Exception {
    }

    @Override
    public VariableDataType validateCustomStatement(CustomStatementValidator customStatementValidator) {
        return null;
    }

    @Override
    public boolean hasUserProp(String userProp) throws Exception {
        // Any property name, including null, is reported as present, so no check based on user
        // properties fails during validation.
        return true;
    }

    @Override
    public boolean isParseEscapeCharactersPropertyEnabled() {
        // Kept true to match the execution client, so escape sequences are treated the same way in
        // validation as at run time.
        return true;
    }
}
