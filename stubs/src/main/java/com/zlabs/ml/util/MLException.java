// Stand-in for the Zoho Labs ML library's error (com.zlabs.ml.util.MLException).
package com.zlabs.ml.util;

public class MLException extends Exception {
    private static final long serialVersionUID = 1L;

    public MLException(String message) {
        super(message);
    }

    public MLException(String message, Throwable cause) {
        super(message, cause);
    }
}
