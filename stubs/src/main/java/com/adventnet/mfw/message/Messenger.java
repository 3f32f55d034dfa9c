// Stand-in for the framework's message bus (com.adventnet.mfw.message.Messenger): topics in memory; a
// published message goes to every listener subscribed to its topic.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {
    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

    public static void subscribe(String topic, MessageListener listener, boolean durable, String selector) {
        LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void unsubscribe(String topic, MessageListener listener) {
        LISTENERS.computeIfPresent(topic, (t, listeners) -> {
            listeners.remove(listener);
            return listeners;
        });
    }

    public static void publish(String topic, Object message) {
        for (MessageListener listener : LISTENERS.getOrDefault(topic, List.of())) {
            try {
                listener.onMessage(message);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Listener of " + topic + " failed", e);
            }
        }
    }
}
