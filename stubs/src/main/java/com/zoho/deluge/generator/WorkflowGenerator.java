// Stand-in for the script engine's script writer (com.zoho.deluge.generator.WorkflowGenerator), which writes a
// checked script back: no script passes the stand-in's check (see ParserUtil), so there is none to write.
package com.zoho.deluge.generator;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import org.antlr.runtime.tree.CommonTree;

public class WorkflowGenerator {
    public WorkflowGenerator(SymbolTableImpl symbolTable, ClientInterfaceImpl client, FunctionEngine functions,
            ConnectionInterface connections) {
    }

    public String generate(CommonTree tree, WorkFlowSymbolTable symbols, Object options, boolean format) {
        throw new IllegalStateException("The scripting engine is not available");
    }
}
