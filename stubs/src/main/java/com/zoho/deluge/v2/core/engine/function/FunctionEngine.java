// Stand-in for the script engine's function provider (com.zoho.deluge.v2.core.engine.function.FunctionEngine).
package com.zoho.deluge.v2.core.engine.function;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.datatype.DatatypeFactory;

public interface FunctionEngine {
    FunctionEngine getEngine(int engineType);

    FunctionEngine getEngine(FunctionTreeInteractor functionTreeInteractor, boolean defaultEngine);

    String getEngineName();

    boolean isExecutionEnabled();

    Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> call, DatatypeFactory datatypeFactory) throws Exception;
}
