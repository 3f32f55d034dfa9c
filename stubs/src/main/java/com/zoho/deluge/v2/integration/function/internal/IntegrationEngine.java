// Stand-in for the script engine's integration tasks (com.zoho.deluge.v2.integration.function.internal.IntegrationEngine):
// the engine is not part of the stand-in, so it serves no call and blocks none by default.
package com.zoho.deluge.v2.integration.function.internal;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.engine.function.FunctionTreeInteractor;

import java.util.HashSet;
import java.util.Set;

public class IntegrationEngine implements FunctionEngine {
    private final Set<FunctionIdentifier> blackListed;

    public IntegrationEngine(ConnectionInterface connections, Set<FunctionIdentifier> blackListed) {
        this.blackListed = blackListed;
    }

    public static Set<FunctionIdentifier> getDefaultBlackListedFunctions() {
        return new HashSet<>();
    }

    public FunctionEngine getEngine(int engineType) {
        return null;
    }

    public FunctionEngine getEngine(FunctionTreeInteractor call, boolean defaultEngine) {
        return null;
    }

    public String getEngineName() {
        return "integration";
    }

    public boolean isExecutionEnabled() {
        return false;
    }

    public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> call, DatatypeFactory datatypeFactory) throws Exception {
        throw new IllegalStateException("The scripting engine is not available");
    }
}
