/*
 * Wraps a reference that may be null, with null meaning absent, so absent and fromNullable(null)
 * give the same result. of rejects null with a NullPointerException. get throws
 * IllegalStateException when the value is absent, so callers check isPresent first.
 */
package com.dorvilor.utils.guava;

/**
 * A value that may be absent.
 */
public class Optional<T> {

	private final T reference;

	private Optional(T reference) {
		this.reference = reference;
	}

	public static <T> Optional<T> absent() {
		return new Optional<T>(null);
	}

	public static <T> Optional<T> of(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return new Optional<T>(reference);
	}

	public static <T> Optional<T> fromNullable(T reference) {
		return new Optional<T>(reference);
	}

	public boolean isPresent() {
		return reference != null;
	}

	public T get() {
		if (reference == null) {
			throw new IllegalStateException("Optional.get() cannot be called on an absent value");
		}
		return reference;
	}
}
