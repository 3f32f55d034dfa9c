// Stand-in for the Zia bot builder's bot (com.zlabs.ziabb.Bot): the user's memory, position and answers, and the
// flow's nodes. The flow engine that ran the designed conversation is not rebuilt: start puts the user at the
// start node, an answer runs the node's action on the subroutine handed in and moves the user to the node it
// forwards to (else the node's next node); the reply is the action's list and the sections of the node reached,
// a section's variable filled by the dynamic options handed in.
package com.zlabs.ziabb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

public class Bot {
    private final Flow flow;
    private final BotMemory memory;
    private final BotState state;
    private final History history = new History();
    private DynamicBotOptions dynaOptions;
    private BotSubRoutine subRoutine;

    public Bot(String botId, String startNode, BotMemory memory, BotState state) {
        this.flow = new Flow(botId, startNode);
        this.memory = memory;
        this.state = state;
    }

    public BotMemory getMemory() {
        return memory;
    }

    public BotState getState() {
        return state;
    }

    public Flow getFlow() {
        return flow;
    }

    public History getHistory() {
        return history;
    }

    public void setDynaOptions(DynamicBotOptions dynaOptions) {
        this.dynaOptions = dynaOptions;
    }

    public void setSubRoutine(BotSubRoutine subRoutine) {
        this.subRoutine = subRoutine;
    }

    public JSONObject start(String userid) throws BotException {
        String startNode = flow.getBotId() + ":::" + flow.getStartNode();
        state.setState(userid, startNode);
        JSONArray messages = new JSONArray();
        addSections(userid, startNode, messages);
        return new JSONObject().put("messages", messages);
    }

    private void addSections(String userid, String nodeId, JSONArray messages) throws BotException {
        Node node = flow.getBotNodes().get(nodeId);
        if (node == null) {
            return;
        }
        for (JSONObject section : node.getSections()) {
            if (section.has("variable") && dynaOptions != null) {
                JSONObject dynamic = dynaOptions.getDynamicSections(userid, memory, state, section.getString("variable"));
                if (dynamic.has("list")) {
                    messages.put(new JSONObject().put("type", "text").put("list", dynamic.getJSONArray("list")));
                }
            } else if (section.has("text")) {
                messages.put(new JSONObject().put("type", "text").put("text", section.getString("text")));
            }
        }
    }

    private JSONObject runAction(String userid, String userinput, String action) throws BotException {
        return subRoutine.reply(memory, state, userid, userinput, action);
    }

    public JSONObject answer(String userid, String userinput) throws BotException {
        String current = state.getState(userid);
        if (current == null || "0".equals(current)) {
            return start(userid);
        }
        history.add(userid, current);
        Node node = flow.getBotNode(current);
        String next = node.getNextNode();
        JSONArray messages = new JSONArray();
        if (node.getAction() != null && subRoutine != null) {
            JSONObject result = runAction(userid, userinput, node.getAction());
            if (result != null && result.has("list")) {
                messages.put(new JSONObject().put("type", "text").put("list", result.getJSONArray("list")));
            }
            if (result != null && result.optString("forward").contains(":::")) {
                next = result.getString("forward");
            }
        }
        if (next != null) {
            state.setState(userid, next);
            addSections(userid, next, messages);
        }
        return new JSONObject().put("messages", messages);
    }

    /** Ends the user's conversation: back before the start node, with no variables and no answers. */
    public void clear(String userid) {
        Map<String, String> variables = memory.load(userid);
        if (variables != null) {
            variables.clear();
        }
        state.setState(userid, "0");
        history.remove(userid);
    }

    public static class Flow {
        private final String botId;
        private final String startNode;
        private final Map<String, Node> botNodes = new HashMap<>();

        Flow(String botId, String startNode) {
            this.botId = botId;
            this.startNode = startNode;
        }

        public String getBotId() {
            return botId;
        }

        public String getStartNode() {
            return startNode;
        }

        public Map<String, Node> getBotNodes() {
            return botNodes;
        }

        public Node getBotNode(String nodeId) {
            return botNodes.computeIfAbsent(nodeId, Node::new);
        }
    }

    public static class Node {
        private final String nodeId;
        private String nextNode;
        private String action;
        private final List<JSONObject> sections = new ArrayList<>();

        Node(String nodeId) {
            this.nodeId = nodeId;
        }

        public String getNextNode() {
            return nextNode;
        }

        public void setNextNode(String nextNode) {
            this.nextNode = nextNode;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public List<JSONObject> getSections() {
            return sections;
        }
    }

    public static class History {
        private final Map<String, List<String>> answeredNodes = new HashMap<>();

        synchronized void add(String userid, String nodeId) {
            answeredNodes.computeIfAbsent(userid, k -> new ArrayList<>()).add(nodeId);
        }

        synchronized void remove(String userid) {
            answeredNodes.remove(userid);
        }

        /** True when the user's last two answers were given at the same node. */
        public synchronized boolean checkRetryAttempts(String userid) {
            List<String> nodes = answeredNodes.get(userid);
            int n = nodes == null ? 0 : nodes.size();
            return n >= 2 && nodes.get(n - 1).equals(nodes.get(n - 2));
        }
    }
}
