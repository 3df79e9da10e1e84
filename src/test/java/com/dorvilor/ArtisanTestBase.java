/*
 * Gives tests a local HTTP server over a temporary folder, along with helpers to write files it
 * serves, read files under it, start ArtisanService against it and wait for its background work.
 * Each test gets a fresh server on a free port beforehand. Afterwards a teardown detaches the
 * service's receivers, stops its executor and closes the server.
 */
package com.dorvilor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvilor.analytics.dao.AnalyticsDao;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.services.ArtisanService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import server.StubServer;

/**
 * Plays the app: serves files from a temporary folder through the server stand-in and starts
 * ArtisanService pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ArtisanTestBase {

	/**
	 * One hour in milliseconds, 3,600,000, for the offsets given to date.
	 */
	public static final long HOUR = 3600000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected HttpServer server;
	protected String baseUrl;
	protected ArtisanService service;

	/** An activity with one TextView, android:id/text1. */
	public static class ShowingActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			TextView text = new TextView(this);
			text.setId(android.R.id.text1);
			text.setText("original");
			layout.addView(text);
			setContentView(layout);
		}
	}

	@Before
	public void startStandIn() throws Exception {
		// Port 0 lets the system choose a free port, which the next line reads back to form the
		// base URL.
		server = StubServer.start(0, folder.getRoot());
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// Granting the location permissions lets permission checks pass for code that requests
		// location updates.
		shadowOf((Application) org.robolectric.RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void stop() {
		if (service != null) {
			LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(service.getContext());
			broadcasts.unregisterReceiver(service.getAnalyticsManager());
			broadcasts.unregisterReceiver(service.getPlaylistManager());
			// shutdownNow interrupts running tasks and drops queued ones, so no work outlives the
			// test.
			service.getExecutorService().shutdownNow();
		}
		server.stop(0);
	}

	/** Configuration JSON with the stand-in's base URL; extra is more JSON fields. */
	protected ArtisanConfiguration configuration(String extra) throws Exception {
		// extra is pasted in before the closing brace, so it must begin with a comma, as the one
		// in startTracking does.
		String json = "{\"app_id\":\"app1\",\"version\":\"1.2\",\"api_base_url\":\"" + baseUrl + "\"" + extra + "}";
		return JacksonUtils.getDefaultMapper().readValue(json, ArtisanConfiguration.class);
	}

	protected ArtisanService start(String extra) throws Exception {
		service = new ArtisanService(org.robolectric.RuntimeEnvironment.getApplication(), configuration(extra));
		// Waits for any work the constructor started before the test looks at state.
		settle();
		return service;
	}

	/** Analytics on and always tracking. */
	protected ArtisanService startTracking() throws Exception {
		return start(",\"analytics\":{\"enabled\":true},\"analytics_always_on\":true");
	}

	/** Writes a file the stand-in serves at path, with BASE replaced by its base URL. */
	protected String serve(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		// BASE lets served JSON point back at this server, whose port is only known at run time.
		Files.write(file.toPath(), content.replace("BASE", baseUrl).getBytes(StandardCharsets.UTF_8));
		return baseUrl + "/" + path;
	}

	protected byte[] posted(String path) throws Exception {
		File file = new File(folder.getRoot(), path);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** Runs the main looper, the executor and the analytics queue until all are quiet. */
	protected void settle() throws Exception {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) service.getExecutorService();
		// Three passes in a row must find the executor idle, because work on the main looper, the
		// executor or the analytics queue can queue more on another. Any busy pass sleeps 20 ms
		// and starts the count over.
		for (int quiet = 0; quiet < 3;) {
			shadowOf(Looper.getMainLooper()).idle();
			service.getAnalyticsManager().getAnalyticsHandler().stopTracker();
			if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
				Thread.sleep(20);
				quiet = 0;
			} else {
				quiet++;
			}
		}
	}

	/** The first column of each row the query gives. */
	protected List<String> column(String sql, String... args) {
		AnalyticsDao dao = (AnalyticsDao) service.getAnalyticsManager().getAnalyticsDao();
		List<String> values = new ArrayList<String>();
		// args fill the query's ? placeholders in order, and each value is read as a string.
		Cursor cursor = dao.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	protected static String date(long offset) {
		// E.g. date(-HOUR) gives the time one hour ago in milliseconds, as a string.
		return String.valueOf(System.currentTimeMillis() + offset);
	}
}
