// Stand-in for the framework's message listener (com.adventnet.mfw.message.MessageListener).
package com.adventnet.mfw.message;

public interface MessageListener {
    void onMessage(Object message);
}
