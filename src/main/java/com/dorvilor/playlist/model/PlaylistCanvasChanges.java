/*
 * A plain HashMap, so Jackson reads and writes it as a JSON object of screens.
 */
package com.dorvilor.playlist.model;

import java.util.HashMap;

/**
 * A playlist's view changes by screen name (AnalyticsUtils.getScreenName).
 */
public class PlaylistCanvasChanges extends HashMap<String, PlaylistScreenChanges> {

	private static final long serialVersionUID = 1L;
}
