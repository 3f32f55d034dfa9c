// Stand-in for the workflow engine's validation client (com.zoho.workengine.parser.external.ClientInterfaceImpl):
// what the product tells the engine while a script is checked.
package com.zoho.workengine.parser.external;

import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.statements.CustomStatement;
import com.zoho.deluge.validate.statements.CustomStatementValidator;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import org.json.JSONObject;

public abstract class ClientInterfaceImpl {
    public abstract CustomStatement analyzeCustomStatement(CustomStatementValidator customStatementValidator);

    public abstract JSONObject generateJSONFormat(CustomStatementValidator customStatementValidator);

    public abstract String generateSyntaxForCustomStatement(CustomStatementValidator customStatementValidator, String statementCategory);

    public abstract SystemProperties getSystemProperties();

    public abstract void populateISCTicket(String serviceName) throws Exception;

    public abstract VariableDataType validateCustomStatement(CustomStatementValidator customStatementValidator);

    public abstract boolean hasUserProp(String userProp) throws Exception;

    public abstract boolean isParseEscapeCharactersPropertyEnabled();
}

