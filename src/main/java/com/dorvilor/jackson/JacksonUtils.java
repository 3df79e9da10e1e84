/*
 * Gives the whole library one configured Jackson mapper, and writers taken from it, so reading and
 * writing share the same settings.
 */
package com.dorvilor.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * One shared mapper that skips unknown fields. Getter-only maps are never filled while reading, so
 * a derived property such as a block's current_data is written but not read back.
 */
public class JacksonUtils {

	/**
	 * Configured once at class load and never changed afterwards, so the shared mapper can be used
	 * from any thread.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);

	public static ObjectMapper getDefaultMapper() {
		return MAPPER;
	}

	public static ObjectWriter getWriterForPlaylists() {
		// A plain writer from the shared mapper; the PowerHook writer is built the same way.
		return MAPPER.writer();
	}

	public static ObjectWriter getWriterForPowerHookConfiguration() {
		return MAPPER.writer();
	}
}
