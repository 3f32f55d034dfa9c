/*
 * Links each agent constant to a display name and looks up a constant from a name.
 */
package com.calvodex.servicedesk.mcp.enums;

public enum MCPAgentsEnum {

    ZIABOT("ZiaBot");

    final String agentName;

    MCPAgentsEnum(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentName() {
        return agentName;
    }

    /**
     * Matches names case-insensitively and returns null when none match; a null argument also
     * yields null, because equalsIgnoreCase(null) is false.
     */
    public static MCPAgentsEnum getAgentEnum(String agentName) {
        for (MCPAgentsEnum agent : MCPAgentsEnum.values()) {
            if (agent.getAgentName().equalsIgnoreCase(agentName)) {
                return agent;
            }
        }
        return null;
    }
}
