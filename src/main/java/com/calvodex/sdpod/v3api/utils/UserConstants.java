/*
 * Five uppercase string constants, each valued as its own name, implicitly public static final.
 */
package com.calvodex.sdpod.v3api.utils;

public interface UserConstants {
    String AIAGENT          = "AIAGENT";
    String IS_AI_AGENT      = "IS_AI_AGENT";
    String ZIA_AGENTS       = "ZIA_AGENTS";
    String INCLUDE_AI_AGENTS = "INCLUDE_AI_AGENTS";
    String INCLUDE_ZIA_AGENTS = "INCLUDE_ZIA_AGENTS";
}
