// Stand-in for the Zia bot builder's dynamic options (com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions); the
// product implements it.
package com.zlabs.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.utils.BotException;

public interface DynamicBotOptions {
    String getTitle(String userId, BotMemory memory, BotState state, String variable);

    JSONObject getDynamicSections(String userBotId, BotMemory memory, BotState state, String variable) throws BotException;

    boolean isMultiselect(String userId, BotMemory memory, BotState state, String variable);
}
