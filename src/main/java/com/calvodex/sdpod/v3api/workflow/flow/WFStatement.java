package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.bean.TransitionBean;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A statement of a flow (a Flow_Statement row with its attributes): its start, the states an
 * entity of the flow takes (each bound to a value of the flow's state field, such as a request's
 * status), the waits between states and its end. Statements are joined by connectors, each with
 * the transition an entity takes along it.
 */
public class WFStatement {

	/** The kinds of statements. */
	public enum STATEMENT_TYPES {
		START, STATE, WAIT_FOR, END;

		/**
		 * The kind of that name (any case); null for none.
		 */
		public static STATEMENT_TYPES getValueForString(String type) {
			for (STATEMENT_TYPES value : values()) {
				if (value.name().equalsIgnoreCase(type)) {
					return value;
				}
			}
			return null;
		}
	}

	protected final Long id;
	protected final String key;
	protected final String name;
	protected final STATEMENT_TYPES statementType;
	protected final JSONObject attributes;

	public WFStatement(Long id, String key, String name, STATEMENT_TYPES statementType, JSONObject attributes) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.statementType = statementType;
		this.attributes = attributes == null ? new JSONObject() : attributes;
	}

	/**
	 * The statement of a Flow_Statement row's attributes: a state (its start, states and end) or
	 * a wait.
	 */
	public static WFStatement of(Long id, JSONObject attributes) {
		STATEMENT_TYPES type = STATEMENT_TYPES.getValueForString(attributes.optString("type"));
		String key = attributes.optString("key", String.valueOf(id));
		String name = attributes.optString("name", null);
		if (type == STATEMENT_TYPES.WAIT_FOR) {
			return new WFStatement(id, key, name, type, attributes);
		}
		return new State(id, key, name, type, attributes);
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public STATEMENT_TYPES getStatementType() {
		return statementType;
	}

	/**
	 * An attribute of the statement (its state_value, a wait's criteria or signal); null when it
	 * has none.
	 */
	public Object getAttribute(String attributeKey) {
		return attributes.opt(attributeKey);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WFStatement && Objects.equals(id, ((WFStatement) other).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return statementType + " " + key;
	}

	/**
	 * A statement an entity rests at: the start, a state (bound to a value of the flow's state
	 * field) or the end.
	 */
	public static class State extends WFStatement {

		public State(Long id, String key, String name, STATEMENT_TYPES statementType, JSONObject attributes) {
			super(id, key, name, statementType, attributes);
		}

		/**
		 * The id of the state field's value that the state stands for (its state_value); null for
		 * the start and the end.
		 */
		public Long getRefEntityValue() {
			Object value = attributes.opt(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value.toString());
			if (value == null || JSONObject.NULL.equals(value)) {
				return null;
			}
			JSONObject state = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
			return state.has("id") ? Long.valueOf(state.get("id").toString()) : null;
		}
	}

	/**
	 * A side of a statement that connectors leave or enter.
	 */
	public static class Port {

		public static final Port OUT = new Port("out");
		public static final Port IN = new Port("in");

		private final String name;

		public Port(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * A connector between two statements, with the transition an entity takes along it (its
	 * criteria before and its fields that must be filled during it).
	 */
	public static class Connector {

		protected final Long id;
		protected final WFStatement source;
		protected final WFStatement target;
		protected final TransitionBean transition;

		public Connector(Long id, WFStatement source, WFStatement target, TransitionBean transition) {
			this.id = id;
			this.source = source;
			this.target = target;
			this.transition = transition;
		}

		public Long getId() {
			return id;
		}

		public WFStatement getSource() {
			return source;
		}

		public WFStatement getTarget() {
			return target;
		}

		public TransitionBean getTransition() {
			return transition;
		}

		/**
		 * Whether the connector is one the flow drew; a virtual one is not, and its transition is
		 * not checked.
		 */
		public boolean isVirtual() {
			return false;
		}

		@Override
		public String toString() {
			return source + " -> " + target;
		}
	}

	/**
	 * A move between two statements that no connector of the flow draws (the flow's own moves,
	 * such as a wait that ends or an entity cancelled), taken without a transition to check.
	 */
	public static class VirtualConnector extends Connector {

		public VirtualConnector(WFStatement source, WFStatement target) {
			super(null, source, target, null);
		}

		@Override
		public boolean isVirtual() {
			return true;
		}
	}
}
