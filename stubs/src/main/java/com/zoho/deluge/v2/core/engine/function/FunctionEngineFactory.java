// Stand-in for the script engine's function providers (com.zoho.deluge.v2.core.engine.function.FunctionEngineFactory):
// the first provider that answers for a call serves it.
package com.zoho.deluge.v2.core.engine.function;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.datatype.DatatypeFactory;

import java.util.ArrayList;
import java.util.List;

public class FunctionEngineFactory implements FunctionEngine {
    private final List<FunctionEngine> engines = new ArrayList<>();

    public void addFunctionEngine(FunctionEngine engine) {
        engines.add(engine);
    }

    public FunctionEngine getEngine(int engineType) {
        for (FunctionEngine engine : engines) {
            FunctionEngine found = engine.getEngine(engineType);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public FunctionEngine getEngine(FunctionTreeInteractor call, boolean defaultEngine) {
        for (FunctionEngine engine : engines) {
            FunctionEngine found = engine.getEngine(call, defaultEngine);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public String getEngineName() {
        return "factory";
    }

    public boolean isExecutionEnabled() {
        return false;
    }

    public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> call, DatatypeFactory datatypeFactory) throws Exception {
        throw new IllegalStateException("The scripting engine is not available");
    }
}
