/*
 * An unchecked exception for library failures that can carry a cause, so callers need not declare
 * it.
 */
package com.dorvilor.error;

public class ArtisanException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ArtisanException(String msg) {
		super(msg);
	}

	public ArtisanException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
