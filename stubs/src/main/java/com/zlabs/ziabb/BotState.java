// Stand-in for the Zia bot builder's per-user position in the flow (com.zlabs.ziabb.BotState); the product implements it.
package com.zlabs.ziabb;

public interface BotState {
    String getState(String userid);

    void setState(String userid, String currentState);
}
