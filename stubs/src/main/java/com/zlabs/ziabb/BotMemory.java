// Stand-in for the Zia bot builder's per-user variables (com.zlabs.ziabb.BotMemory); the product implements it.
package com.zlabs.ziabb;

import java.util.Map;

public interface BotMemory {
    Map<String, String> load(String userid);

    String load(String userid, String variable);

    void save(String userid, String variable, String data);
}
