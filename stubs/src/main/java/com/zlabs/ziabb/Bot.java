// Stand-in for the Zia bot builder's bot (com.zlabs.ziabb.Bot): the user's memory, position and answers, and the
// flow's nodes. The flow engine that ran the designed conversation is not rebuilt: start puts the user at the
// start node, an answer moves the user to the node's next node, and no reply text is made.
package com.zlabs.ziabb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.zlabs.ziabb.utils.BotException;

public class Bot {
    private final Flow flow;
    private final BotMemory memory;
    private final BotState state;
    private final History history = new History();
    private DynamicBotOptions dynaOptions;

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

    public JSONObject start(String userid) throws BotException {
        state.setState(userid, flow.getBotId() + ":::" + flow.getStartNode());
        return new JSONObject();
    }

    public JSONObject answer(String userid, String userinput) throws BotException {
        String current = state.getState(userid);
        if (current == null || "0".equals(current)) {
            return start(userid);
        }
        history.add(userid, current);
        String next = flow.getBotNode(current).getNextNode();
        if (next != null) {
            state.setState(userid, next);
        }
        return new JSONObject();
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

        Node(String nodeId) {
            this.nodeId = nodeId;
        }

        public String getNextNode() {
            return nextNode;
        }

        public void setNextNode(String nextNode) {
            this.nextNode = nextNode;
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
