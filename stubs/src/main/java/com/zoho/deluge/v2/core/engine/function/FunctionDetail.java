// Stand-in for the script engine's function description (com.zoho.deluge.v2.core.engine.function.FunctionDetail).
package com.zoho.deluge.v2.core.engine.function;

public class FunctionDetail {
}
