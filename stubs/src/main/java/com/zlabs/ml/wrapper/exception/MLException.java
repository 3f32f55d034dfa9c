// Stand-in for the Zoho Labs ML service wrapper's error (com.zlabs.ml.wrapper.exception.MLException), one kind of
// the ML library's error.
package com.zlabs.ml.wrapper.exception;

public class MLException extends com.zlabs.ml.util.MLException {
    private static final long serialVersionUID = 1L;

    public MLException(String message, Throwable cause) {
        super(message, cause);
    }
}
