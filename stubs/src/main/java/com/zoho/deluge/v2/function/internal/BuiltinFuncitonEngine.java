// Stand-in for the script engine's the built-in functions (com.zoho.deluge.v2.function.internal.BuiltinFuncitonEngine): the engine is not part of the stand-in, so it
// serves no call.
package com.zoho.deluge.v2.function.internal;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionTreeInteractor;

public class BuiltinFuncitonEngine implements FunctionEngine {
    public FunctionEngine getEngine(int engineType) {
        return null;
    }

    public FunctionEngine getEngine(FunctionTreeInteractor call, boolean defaultEngine) {
        return null;
    }

    public String getEngineName() {
        return "BuiltinFuncitonEngine";
    }

    public boolean isExecutionEnabled() {
        return false;
    }

    public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> call, DatatypeFactory datatypeFactory) throws Exception {
        throw new IllegalStateException("The scripting engine is not available");
    }
}
