// Stand-in for the script engine's call site (com.zoho.deluge.v2.core.engine.function.FunctionTreeInteractor).
package com.zoho.deluge.v2.core.engine.function;

public interface FunctionTreeInteractor<T> {
}
