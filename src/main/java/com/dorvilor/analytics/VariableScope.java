/*
 * Where a variable is stored: with its one event, or once per session.
 */
package com.dorvilor.analytics;

public enum VariableScope {
	EVENT,
	SESSION
}
