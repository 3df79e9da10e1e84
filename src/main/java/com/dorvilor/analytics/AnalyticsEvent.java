/*
 * A mutable bean for one analytics event, filled through its setters and read by the DAO, which
 * writes each field into a column of the events table. It is handed whole to AnalyticsHandler's
 * background thread, so its fields should not change once it has been queued for saving.
 */
package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;

import java.io.Serializable;
import java.util.List;

/**
 * One analytics event. It is Serializable because it travels in an Intent's extras.
 */
public class AnalyticsEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The DAO stores name(), so POWERHOOK is written as that text and a null type stays SQL NULL.
	 */
	public enum ExperimentType {
		POWERHOOK
	}

	private String type;
	private String category;
	private String action;
	private String label;
	private String control;
	private String controlEvent;
	private String location;
	private long timeStamp;
	/**
	 * May mix both scopes: the handler stores the SESSION ones for the session, and the DAO writes
	 * only the EVENT ones, as JSON, in the event row. The DAO treats null as an empty list.
	 */
	private List<AnalyticsVariable> analyticsVariables;
	/**
	 * Must be set before saving, since the DAO reads its session id to find or create the session
	 * key. It is a field of a Serializable class, so any Session stored here must itself be
	 * Serializable or writing the event out fails.
	 */
	private Session session;
	private ExperimentType experimentType;
	private String experimentId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getControl() {
		return control;
	}

	public void setControl(String control) {
		this.control = control;
	}

	public String getControlEvent() {
		return controlEvent;
	}

	public void setControlEvent(String controlEvent) {
		this.controlEvent = controlEvent;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public List<AnalyticsVariable> getAnalyticsVariables() {
		return analyticsVariables;
	}

	public void setAnalyticsVariables(List<AnalyticsVariable> analyticsVariables) {
		this.analyticsVariables = analyticsVariables;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public ExperimentType getExperimentType() {
		return experimentType;
	}

	public void setExperimentType(ExperimentType experimentType) {
		this.experimentType = experimentType;
	}

	public String getExperimentId() {
		return experimentId;
	}

	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}
}
