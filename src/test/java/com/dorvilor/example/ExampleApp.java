/*
 * Runs the library as an app would. It builds a configuration from JSON, creates the service,
 * registers a PowerHook and fetches a playlist from the configured server. It then prints the
 * hook's value before and after, an experiment's variant and every stored event. Nothing is
 * asserted: it waits by polling, by draining the executor and by idling the main looper, and then
 * prints.
 */
package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.analytics.dao.AnalyticsDao;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app under Robolectric that starts the library against the server
 * stand-in (-Dartisan.api, by default http://127.0.0.1:8089), fetches the stand-in's
 * playlists/example.json and prints a PowerHook's value and the events stored. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		// The artisan.api system property sets the server base used both in the configuration and
		// in the playlist URL.
		String api = System.getProperty("artisan.api", "http://127.0.0.1:8089");
		ArtisanConfiguration configuration = JacksonUtils.getDefaultMapper().readValue("{\"app_id\":\"example\","
				+ "\"version\":\"1.0\",\"api_base_url\":\"" + api + "\",\"analytics\":{\"enabled\":true},"
				+ "\"analytics_always_on\":true}", ArtisanConfiguration.class);
		ArtisanService service = new ArtisanService(RuntimeEnvironment.getApplication(), configuration);
		// Registered before the fetch so that the playlist's value can replace the "Hello"
		// default.
		PowerHookManager.registerVariable("welcomeText", "Welcome text", "Hello");
		System.out.println("welcomeText before the playlist: " + PowerHookManager.getVariableValue("welcomeText"));

		service.getPlaylistManager().fetchNewPlayList(api + "/playlists/example.json");
		// Polls at most 100 times with 100 ms sleeps, about 10 seconds, until a device playlist is
		// set; on timeout it carries on anyway.
		for (int i = 0; i < 100 && service.getPlaylistManager().getDevicePlaylist() == null; i++) {
			Thread.sleep(100);
		}
		// Waits for an empty task on the service executor, so that tasks queued before it are
		// reached first when that executor runs tasks in order.
		service.getExecutorService().submit(() -> { }).get();
		System.out.println("welcomeText after the playlist: " + PowerHookManager.getVariableValue("welcomeText"));
		System.out.println("checkoutLayout experiment: "
				+ ArtisanExperimentManager.getAllExperiments().get("checkoutLayout").getVariant());
		AnalyticsUtils.sendEvent("Example finished", "done", null, null, null);
		// Idling the main looper runs the pending send before deactivate() stops tracking.
		shadowOf(Looper.getMainLooper()).idle();
		service.getAnalyticsManager().deactivate();

		// The DAO is cast to AnalyticsDao to reach its SQLite database; columns are then read by
		// position in SELECT order.
		Cursor events = ((AnalyticsDao) service.getAnalyticsManager().getAnalyticsDao()).getReadableDatabase()
				.rawQuery("SELECT type, category, action, label FROM events ORDER BY _id", null);
		System.out.println("events stored: " + events.getCount());
		while (events.moveToNext()) {
			System.out.println("  " + events.getString(0) + " | " + events.getString(1) + " | " + events.getString(2)
					+ " | " + events.getString(3));
		}
		events.close();
	}
}
