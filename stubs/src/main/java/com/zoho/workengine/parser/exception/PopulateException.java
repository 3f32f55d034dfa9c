// Stand-in for the workflow engine's script error (com.zoho.workengine.parser.exception.PopulateException): a
// message and the script line.
package com.zoho.workengine.parser.exception;

public class PopulateException extends Exception {
    private final int lineNumber;

    public PopulateException(String message, int lineNumber) {
        super(message);
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
