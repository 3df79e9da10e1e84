/*
 * The storage contract AnalyticsHandler saves through; each save returns true only when the store
 * accepted it.
 */
package com.dorvilor.analytics.dao;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.guava.Optional;

import java.util.List;

/**
 * Storage of sessions, their variables and analytics events.
 */
public interface IAnalyticsDao {

	/**
	 * Absent when no session with that id has been recorded.
	 */
	public Optional<Integer> getSessionPrimaryKey(String sessionId);

	public boolean saveSession(Session session);

	public boolean saveSessionVariables(Session session, List<AnalyticsVariable> variables);

	public boolean saveEvent(AnalyticsEvent event);
}
