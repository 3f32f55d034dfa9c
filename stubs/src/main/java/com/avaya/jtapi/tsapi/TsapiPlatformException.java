// Stand-in for the Avaya JTAPI platform error (com.avaya.jtapi.tsapi.TsapiPlatformException), unchecked as in JTAPI.
package com.avaya.jtapi.tsapi;

public class TsapiPlatformException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
