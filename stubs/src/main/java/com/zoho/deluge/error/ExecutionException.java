// Stand-in for the script engine's execution error (com.zoho.deluge.error.ExecutionException): a message and
// the script line.
package com.zoho.deluge.error;

public class ExecutionException extends Exception {
    private final int line;

    public ExecutionException(String message, int line) {
        super(message);
        this.line = line;
    }

    /** An error of the given type and message key; the key and its arguments make the message. */
    public static ExecutionException getInstance(int code, String type, String key, String[] arguments, int line) {
        return new ExecutionException(type + ": " + key + " " + String.join(", ", arguments), line);
    }

    public int getLine() {
        return line;
    }
}
