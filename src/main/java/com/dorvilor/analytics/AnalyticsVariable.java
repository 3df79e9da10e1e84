/*
 * An immutable name and value with a scope, type and source; the scope decides whether it is
 * stored with one event or once per session. It is Serializable so it can travel inside an
 * AnalyticsEvent.
 */
package com.dorvilor.analytics;

import java.io.Serializable;

/**
 * A named value sent with events, either with one event or for the whole session.
 */
public class AnalyticsVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Kept as text whatever the type; the DAO stores the type beside it.
	 */
	private final String value;
	private final VariableScope scope;
	private final VariableType type;
	private final VariableSource source;

	public AnalyticsVariable(String name, String value, VariableScope scope, VariableType type, VariableSource source) {
		this.name = name;
		this.value = value;
		this.scope = scope;
		this.type = type;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public VariableScope getScope() {
		return scope;
	}

	public VariableType getType() {
		return type;
	}

	public VariableSource getSource() {
		return source;
	}
}
