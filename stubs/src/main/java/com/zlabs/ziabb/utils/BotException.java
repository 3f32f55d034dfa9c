// Stand-in for the Zia bot builder's error (com.zlabs.ziabb.utils.BotException).
package com.zlabs.ziabb.utils;

public class BotException extends Exception {
    private static final long serialVersionUID = 1L;

    public BotException(String message) {
        super(message);
    }
}
