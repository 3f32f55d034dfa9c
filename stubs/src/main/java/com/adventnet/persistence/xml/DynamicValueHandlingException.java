// Stand-in for the framework's XML data loader error (com.adventnet.persistence.xml.DynamicValueHandlingException).
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
    private static final long serialVersionUID = 1L;

    public DynamicValueHandlingException(String message) {
        super(message);
    }

    public DynamicValueHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
