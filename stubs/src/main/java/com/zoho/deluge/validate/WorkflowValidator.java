// Stand-in for the script engine's checker (com.zoho.deluge.validate.WorkflowValidator): no script passes the
// stand-in's parser (see ParserUtil), so there is none to check.
package com.zoho.deluge.validate;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import org.antlr.runtime.tree.CommonTree;

public class WorkflowValidator {
    public WorkflowValidator(SymbolTableImpl symbolTable, ClientInterfaceImpl client, ConnectionInterface connections,
            FunctionEngine functions, WebhookEngine webhooks, DatatypeFactory datatypes) {
    }

    public WorkFlowSymbolTable validate(CommonTree tree, boolean a, boolean b, boolean c, Object options) {
        throw new IllegalStateException("The scripting engine is not available");
    }
}
