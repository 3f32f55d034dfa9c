// Stand-in for the Zia bot builder's custom actions (com.zlabs.ziabb.BotSubRoutine); the product implements it.
package com.zlabs.ziabb;

public interface BotSubRoutine {
}
