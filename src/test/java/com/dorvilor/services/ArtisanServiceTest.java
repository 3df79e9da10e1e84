/*
 * Checks that starting the service picks up a playlist already saved in the files directory and
 * applies its hook value and in-code experiment. It also checks that analytics starts in the
 * foreground state and that both custom events and page views are stored against a stored session.
 */
package com.dorvilor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvilor.ArtisanTestBase;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.powerhooks.PowerHookManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class ArtisanServiceTest extends ArtisanTestBase {

	@Test
	public void startJoinsEveryPartAndAppliesTheSavedPlaylist() throws Exception {
		PowerHookManager.registerVariable("startHook", "Start hook", "default");
		File saved = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "artisan_playlist.json");
		saved.getParentFile().mkdirs();
		// Written before startTracking() so startup finds it. The in-code entry has no dates, so
		// the published value "P" is expected, not "A".
		Files.write(saved.toPath(), ("{\"power_hooks\":{\"single_values\":{\"startHook\":{\"value\":\"saved\"}}},"
				+ "\"in_code\":{\"startExperiment\":{\"value\":\"A\",\"published_value\":\"P\"}}}").getBytes());

		startTracking();

		assertEquals("saved", PowerHookManager.getVariableValue("startHook"));
		assertEquals("P", ArtisanExperimentManager.getAllExperiments().get("startExperiment").getVariant());
		assertEquals(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND, service.getAnalyticsManager().getState());

		AnalyticsUtils.sendEvent("Started", null, null, null, null);
		Robolectric.buildActivity(ShowingActivity.class).setup();
		settle();
		assertEquals("[Started]", column("SELECT action FROM events WHERE category = 'Custom'").toString());
		assertEquals(1, column("SELECT location FROM events WHERE type = 'PAGEVIEW'").size());
		// A positive session key shows the session row was stored.
		assertTrue(service.getSession().getSessionDBKey() > 0);
	}
}
