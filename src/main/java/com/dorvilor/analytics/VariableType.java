/*
 * The kind of value a variable's text holds; the DAO stores its name.
 */
package com.dorvilor.analytics;

public enum VariableType {
	STRING,
	FLOAT,
	GEOLOCATION
}
