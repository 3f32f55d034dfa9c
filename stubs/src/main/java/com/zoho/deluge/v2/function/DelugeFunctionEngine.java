// Stand-in for the script engine's user function provider (com.zoho.deluge.v2.function.DelugeFunctionEngine):
// the functions a product loads, by name and by ID.
package com.zoho.deluge.v2.function;

import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DelugeFunctionEngine implements FunctionEngine {
    protected final ConnectionInterface connectionInterface;
    protected Map<FunctionIdentifier, DelugeFunctionDetails> functionIdentifierVsDetails = new HashMap<>();
    protected Map<Long, DelugeFunctionDetails> functionIdVsDetails = new HashMap<>();
    protected Set<String> function_names = new HashSet<>();

    protected DelugeFunctionEngine(ConnectionInterface connectionInterface) {
        this.connectionInterface = connectionInterface;
    }

    public static class DelugeFunctionDetails extends FunctionDetail {
        private final FunctionEngine engine;
        private final Long id;
        private final FunctionIdentifier identifier;
        private final DelugeFunctionParam[] params;
        private final String returnType;
        private String scriptContent;

        public DelugeFunctionDetails(FunctionEngine engine, long id, String name, String namespace,
                DelugeFunctionParam[] params, String returnType) {
            this.engine = engine;
            this.id = id;
            this.identifier = new FunctionIdentifier(namespace, name);
            this.params = params;
            this.returnType = returnType;
        }

        public Long getId() {
            return id;
        }

        public FunctionIdentifier getFunctionIdenttifier() {
            return identifier;
        }

        public void setScriptContent(String scriptContent) {
            this.scriptContent = scriptContent;
        }
    }
}
