// Stand-in for the AD framework's log forwarders (com.calvodex.ads.fw.logforward.LogForwardHandler): the forwarders'
// configurations by name (<TAGNAME>Forward), each with its CONFIG_ID, as LogForwardUtil adds them; kept while the
// program runs. The forwarding of the logs themselves is the framework's and is not rebuilt.
package com.calvodex.ads.fw.logforward;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LogForwardHandler {

    private static final LogForwardHandler INSTANCE = new LogForwardHandler();

    private final Map<String, HashMap> configs = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    public static LogForwardHandler getInstance() {
        return INSTANCE;
    }

    /** The forwarder of that name's configuration; null when there is none. */
    public HashMap getLogForwarderConfig(String name) {
        return configs.get(name);
    }

    void addLogForwarderConfig(String name, HashMap config) {
        HashMap existing = configs.get(name);
        config.put("CONFIG_ID", existing != null ? existing.get("CONFIG_ID") : String.valueOf(ids.incrementAndGet()));
        configs.put(name, config);
    }

    public void removeSyslogConfig(Long configId) {
        configs.values().removeIf(config -> String.valueOf(configId).equals(config.get("CONFIG_ID")));
    }
}
