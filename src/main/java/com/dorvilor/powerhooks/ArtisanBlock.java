/*
 * Runs the app's code for a block, given its string data and extra objects.
 */
package com.dorvilor.powerhooks;

import java.util.Map;

/**
 * The app's code behind a PowerHook block.
 */
public interface ArtisanBlock {

	public void execute(Map<String, String> data, Map<String, Object> extraData);
}
