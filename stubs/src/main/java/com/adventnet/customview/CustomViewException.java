// Stand-in for the custom view exception (com.adventnet.customview.CustomViewException).
package com.adventnet.customview;

public class CustomViewException extends Exception {

    public CustomViewException(String message) {
        super(message);
    }

    public CustomViewException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomViewException(Throwable cause) {
        super(cause);
    }
}
