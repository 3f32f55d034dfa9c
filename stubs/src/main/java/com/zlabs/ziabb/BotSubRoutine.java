// Stand-in for the Zia bot builder's custom actions (com.zlabs.ziabb.BotSubRoutine); the product implements it.
package com.zlabs.ziabb;

import org.json.JSONObject;

import com.zlabs.ziabb.utils.BotException;

public interface BotSubRoutine {

    /** Runs the action of the node the user is at on the user's input. */
    JSONObject reply(BotMemory memory, BotState botstate, String userBotId, String userinput, String action) throws BotException;
}
