/*
 * The origin recorded with a variable; the DAO stores its name as text.
 */
package com.dorvilor.analytics;

public enum VariableSource {
	ARTISAN
}
