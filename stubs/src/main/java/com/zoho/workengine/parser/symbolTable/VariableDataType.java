// Stand-in for the workflow engine's variable type (com.zoho.workengine.parser.symbolTable.VariableDataType).
package com.zoho.workengine.parser.symbolTable;

public class VariableDataType {
}
