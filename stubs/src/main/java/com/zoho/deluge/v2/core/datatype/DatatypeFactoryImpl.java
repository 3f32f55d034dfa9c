// Stand-in for the script engine's value factory (com.zoho.deluge.v2.core.datatype.DatatypeFactoryImpl).
package com.zoho.deluge.v2.core.datatype;

public class DatatypeFactoryImpl implements DatatypeFactory {
}
