/*
 * Holds one analytics DAO, given at construction and never replaced.
 */
package com.dorvilor.analytics.dao;

/**
 * Holds the DAO that analytics are logged to.
 */
public class AnalyticsLogging {

	private final IAnalyticsDao analyticsDao;

	public AnalyticsLogging(IAnalyticsDao analyticsDao) {
		this.analyticsDao = analyticsDao;
	}
}
