/*
 * Plugs into the work engine's parser client interface for script validation. Custom statements
 * are never analyzed, typed, turned into JSON or given syntax, since all four return null. Ticket
 * population does nothing, and every calling function is reported as having user properties.
 */
package com.calvodex.deluge.onpremise.execute;

import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.statements.CustomStatement;
import com.zoho.deluge.validate.statements.CustomStatementValidator;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import org.json.JSONObject;

public class OnPremiseValidationClientInterface extends ClientInterfaceImpl {

    @Override
    public void populateISCTicket(String entityType, Long accountID, Long ticketId, String ticketjson) throws Exception {
    }

    @Override
    public CustomStatement analyzeCustomStatement(CustomStatementValidator csv) {
        return null;
    }

    @Override
    public VariableDataType validateCustomStatement(CustomStatementValidator csv) {

        return null;
    }

    @Override
    public JSONObject generateJSONFormat(CustomStatementValidator csv) {
        return null;
    }

    @Override
    public String generateSyntaxForCustomStatement(CustomStatementValidator csv,String appName) {
        return null;
    }

    @Override
    public boolean hasUserProp(String callingFuncName) throws Exception {
        return true;
    }

    public SystemProperties getSystemProperties() {
        // Builds a new OnPremiseSystemPropertiesImpl on each call, so each caller gets its own
        // user execution details and limit counters.
        return new OnPremiseSystemPropertiesImpl();
    }

}
