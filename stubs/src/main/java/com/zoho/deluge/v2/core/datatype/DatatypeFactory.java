// Stand-in for the script engine's value factory (com.zoho.deluge.v2.core.datatype.DatatypeFactory).
package com.zoho.deluge.v2.core.datatype;

public interface DatatypeFactory {
}
