// Stand-in for the script engine's run context (com.zoho.deluge.execute.ExecutionReferencer): what a run is
// given, and its result.
package com.zoho.deluge.execute;

import com.adventnet.workengine.message.ClientInterfaceImpl;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;

public class ExecutionReferencer {
    private final Resultant resultant = new Resultant();

    public static ExecutionReferencer getInstance(SymbolTableImpl symbolTable, RunTimeApp app, ExternalInterfaceImpl external,
            ClientInterfaceImpl client, FunctionEngine functions, ConnectionInterface connections, WebhookEngine webhooks,
            DatatypeFactory datatypes) {
        return new ExecutionReferencer();
    }

    public Resultant getResultant() {
        return resultant;
    }
}
