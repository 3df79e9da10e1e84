/*
 * Holds in-code experiments in a static map by name, so all callers share one set. Starting an
 * experiment creates it on first use and restarts it with new values later; stopping keeps each
 * experiment in the map.
 */
package com.dorvilor.incodeapi;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the app's in-code experiments by name and decides whether a dated experiment is running.
 */
public class ArtisanExperimentManager {

	private static final Map<String, Experiment> EXPERIMENTS = new ConcurrentHashMap<String, Experiment>();

	public static Date getNowUTC() {
		return new Date();
	}

	/**
	 * True only when both dates are set and now lies between them.
	 */
	public static boolean isRunning(Date now, Date start, Date end) {
		// Both ends are inclusive: a now equal to start or to end counts as running.
		return start != null && end != null && !now.before(start) && !now.after(end);
	}

	public static void startExperiment(String name, String variant, Date start, Date end, String variationId) {
		Experiment experiment = EXPERIMENTS.get(name);
		if (experiment == null) {
			experiment = new Experiment(name);
			EXPERIMENTS.put(name, experiment);
		}
		experiment.start(variant, start, end, variationId);
	}

	public static void stopAllExperiments() {
		for (Experiment experiment : EXPERIMENTS.values()) {
			experiment.stop();
		}
	}

	public static Map<String, Experiment> getAllExperiments() {
		// Returns the live map, not a copy.
		return EXPERIMENTS;
	}
}
