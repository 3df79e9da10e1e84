/*
 * Assigns its random id and its creation time, in epoch milliseconds, when constructed, so every
 * new Session counts as a new session. The database key stays 0 until it is set.
 */
package com.dorvilor.trackevent;

import java.io.Serializable;
import java.util.UUID;

/**
 * One user session: a random id, its creation time and, once recorded, its database key.
 */
public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sessionId = UUID.randomUUID().toString();
	private final long createdDate = System.currentTimeMillis();
	private int sessionDBKey;

	public String getSessionId() {
		return sessionId;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public int getSessionDBKey() {
		return sessionDBKey;
	}

	public void setSessionDBKey(int sessionDBKey) {
		this.sessionDBKey = sessionDBKey;
	}
}
