// Stand-in for the script engine's info statement (com.zoho.deluge.error.Logger): a message a script logged.
package com.zoho.deluge.error;

public class Logger {
    private final String message;

    public Logger(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
