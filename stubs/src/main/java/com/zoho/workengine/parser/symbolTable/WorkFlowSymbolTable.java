// Stand-in for the workflow engine's checked symbols (com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable).
package com.zoho.workengine.parser.symbolTable;

public class WorkFlowSymbolTable {
}
