// Stand-in for the workflow engine's symbol table (com.zoho.workengine.parser.symbolTable.SymbolTableImpl): the
// product's functions by name and ID.
package com.zoho.workengine.parser.symbolTable;

import java.util.Hashtable;

public abstract class SymbolTableImpl {
    public abstract String getAppLinkName();

    public abstract Hashtable<String, Object> populateFunctionDetails(String appOrNameSpaceOrVarName, String functionName, String nameSpace) throws Exception;

    public abstract Hashtable<String, Object> getFunction(Long functionID);

    public abstract Hashtable<String, Object> getFunction(String functionName, String nameSpace);
}

