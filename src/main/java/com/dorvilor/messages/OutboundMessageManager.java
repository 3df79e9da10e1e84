/*
 * Builds JSON messages for the editor and sends them to the API's messages URL. Building is static
 * and runs on the caller's thread. Sending is handed to the service's executor, so sendMessage
 * returns at once and failures are only logged.
 */
package com.dorvilor.messages;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.network.HTTPUtils;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.webservice.WSRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the messages the library sends to the editor and posts them to the API's messages URL,
 * off the calling thread.
 */
public class OutboundMessageManager {

	private final IArtisanService service;

	public OutboundMessageManager(IArtisanService service) {
		this.service = service;
	}

	public static String buildEventActuationMessage(String label, String control, String controlEvent,
			List<HashMap<String, Object>> actions) {
		// A LinkedHashMap keeps the keys in this order in the JSON; null arguments are written as
		// JSON null.
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("type", "event_actuation");
		message.put("label", label);
		message.put("control", control);
		message.put("control_event", controlEvent);
		message.put("actions", actions);
		try {
			return JacksonUtils.getDefaultMapper().writeValueAsString(message);
		} catch (JsonProcessingException e) {
			// Wrapped in the unchecked ArtisanException, so callers need not handle Jackson's
			// checked exception.
			throw new ArtisanException("couldn't build event actuation message", e);
		}
	}

	public void sendMessage(final String message) {
		service.getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				// The URL is read when the task runs, not when the message is submitted.
				WSRequest request = new WSRequest(service.getArtisanAPI().getMessagesUrl(),
						new StringEntity(message, ContentType.APPLICATION_JSON));
				try {
					// Library headers built from the service's system info are added before
					// sending. An IOException is logged and the message is dropped without retry.
					HTTPUtils.addArtisanHeaders(request, service.getSystemInfo()).execute();
				} catch (IOException e) {
					ArtisanDebug.e("Message to the editor failed", e);
				}
			}
		});
	}
}
