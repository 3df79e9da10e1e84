/*
 * Exercises the analytics pipeline from start to finish. Each test brings up tracking and sends
 * events through AnalyticsUtils, activity lifecycle calls, a local broadcast or direct manager
 * calls. It then reads the stored rows back from the events, sessions and session_variables tables
 * with SQL. Most tests call settle() between sending and querying, treating those sends as
 * asynchronous, while the synchronous manager calls are checked without it. Tests that need a
 * second run call stop(), startStandIn() and a start method again, so first-session marking and
 * configuration flags are observed across two runs.
 */
package com.dorvilor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.ArtisanTestBase;
import com.dorvilor.trackevent.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyticsTest extends ArtisanTestBase {

	/**
	 * Compared against getState().name(), so it must match the enum constant's name exactly; it is
	 * expected both after deactivate() and when configuration or edit mode keeps tracking off.
	 */
	private static final String NOT_TRACKING = "AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING";

	/**
	 * Ordering by _id gives the insertion order, so the list shows the order events were stored
	 * in. Custom events, experiment-viewed and target-reached rows land in this category, while
	 * page views and state changes do not.
	 */
	private List<String> customActions() {
		return column("SELECT action FROM events WHERE category = 'Custom' ORDER BY _id");
	}

	@Test
	public void customEventIsStoredWithItsVariablesAndTheSessionVariables() throws Exception {
		startTracking();
		// Only one event-scoped variable is passed. The assertions below expect the stored JSON to
		// also carry sessionLength and the row to be tied to the current session key.
		AnalyticsUtils.sendEvent("Bought", "shoes", new ArrayList<AnalyticsVariable>(Arrays.asList(new AnalyticsVariable("price", "12",
				VariableScope.EVENT, VariableType.FLOAT, VariableSource.ARTISAN))), null, null);
		settle();

		assertEquals("[Bought]", customActions().toString());
		assertEquals("shoes", column("SELECT label FROM events WHERE action = 'Bought'").get(0));
		String variables = column("SELECT variables FROM events WHERE action = 'Bought'").get(0);
		// The stored JSON is passed as the assertion message so a failure shows it; the check is a
		// substring test, not a parse.
		assertTrue(variables, variables.contains("\"price\"") && variables.contains("sessionLength"));
		assertEquals(String.valueOf(service.getSession().getSessionDBKey()),
				column("SELECT session_key FROM events WHERE action = 'Bought'").get(0));
		// Session variables are keyed by the session's database key, the same value stored in the
		// event's session_key column, so this reads only the current session's set.
		List<String> sessionVariables = column("SELECT name FROM session_variables WHERE session_key = ?",
				String.valueOf(service.getSession().getSessionDBKey()));
		assertTrue(sessionVariables.toString(), sessionVariables.containsAll(Arrays.asList("appVersion", "hardwareType",
				"osVersion", "sdkVersion", "interfaceIdiom", "appBuild", "osName", "language", "isFirstSession")));
		// The query does not filter by session, so it assumes a single appVersion row exists.
		assertEquals("1.2", column("SELECT value FROM session_variables WHERE name = 'appVersion'").get(0));
	}

	@Test
	public void powerHookExperimentViewedIsStoredOncePerSessionAndTargetsEachTime() throws Exception {
		startTracking();
		// Two identical viewed calls must give one row, while two identical target calls give two
		// rows, as the expected list shows. Viewed events are deduplicated, and targets are
		// recorded each time.
		AnalyticsUtils.sendExperimentViewed("Colors", AnalyticsEvent.ExperimentType.POWERHOOK);
		AnalyticsUtils.sendExperimentViewed("Colors", AnalyticsEvent.ExperimentType.POWERHOOK);
		AnalyticsUtils.sendTargetReached("Colors", "checkout");
		AnalyticsUtils.sendTargetReached("Colors", "checkout");
		settle();

		assertEquals("[Colors Viewed by User, Target Reached for Colors, Target Reached for Colors]", customActions().toString());
		// Only the first POWERHOOK row is inspected, and its variables JSON must carry the
		// userViewedExperiment flag.
		assertTrue(column("SELECT variables FROM events WHERE experiment_type = 'POWERHOOK'").get(0).contains("userViewedExperiment"));
	}

	@Test
	public void resumedActivityIsAPageViewAndBackgroundAndForegroundAreStateChanges() throws Exception {
		startTracking();
		// setup() drives the activity through create, start and resume, which must store one
		// PAGEVIEW row whose location is the activity's class name.
		ActivityController<ShowingActivity> activity = Robolectric.buildActivity(ShowingActivity.class).setup();
		settle();
		assertEquals(Arrays.asList("com.dorvilor.ArtisanTestBase.ShowingActivity"),
				column("SELECT location FROM events WHERE type = 'PAGEVIEW'"));

		// Each transition is settled on its own so that the Backgrounded row gets a lower _id than
		// Foregrounded.
		activity.pause().stop();
		settle();
		activity.start().resume();
		settle();
		assertEquals("[Backgrounded, Foregrounded]",
				column("SELECT action FROM events WHERE category = 'Android_Application' ORDER BY _id").toString());
		// Resuming again stores a second page view, so page views follow every resume, not only
		// the first.
		assertEquals(2, column("SELECT _id FROM events WHERE type = 'PAGEVIEW'").size());
	}

	@Test
	public void launchRecordsTheSessionAndListensForLocationAndDeactivateStops() throws Exception {
		startTracking();
		ArtisanAnalyticsManager analytics = service.getAnalyticsManager();
		assertEquals("AR_ANALYTICS_MANAGER_STATE_FOREGROUND", analytics.getState().name());
		// The session's database key must equal the primary key the DAO finds for the session id,
		// which shows that launch wrote the session row.
		assertEquals(service.getSession().getSessionDBKey(),
				(int) analytics.getAnalyticsDao().getSessionPrimaryKey(service.getSession().getSessionId()).get());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(2.25);
		// Robolectric's shadow LocationManager hands this fix to any listener registered with it.
		// A listener is only reached if the manager registered one at launch.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
		// The event is sent after the fix so that the geo session variables are present. The
		// expected value joins latitude and longitude with a comma, so 48.5 and 2.25 give
		// "48.5,2.25".
		AnalyticsUtils.sendEvent("Located", null, null, null, null);
		settle();
		assertEquals("48.5,2.25", column("SELECT value FROM session_variables WHERE name = 'geo-coordinate'").get(0));
		// Only the presence of a country-code row is checked, not its value.
		assertEquals(1, column("SELECT _id FROM session_variables WHERE name = 'geo-countryCode'").size());

		// deactivate() must return true and leave the state NOT_TRACKING, after which the "After"
		// event is never stored.
		assertTrue(analytics.deactivate());
		assertEquals(NOT_TRACKING, analytics.getState().name());
		AnalyticsUtils.sendEvent("After", null, null, null, null);
		settle();
		assertEquals("[Located]", customActions().toString());
	}

	@Test
	public void firstSessionIsMarkedOnlyInTheDevicesFirstSession() throws Exception {
		startTracking();
		// A second run gives a new session, whose variables must omit isFirstSession while still
		// carrying the usual ones such as appVersion.
		stop();
		startStandIn();
		startTracking();
		AnalyticsUtils.sendEvent("Second", null, null, null, null);
		settle();
		List<String> names = column("SELECT name FROM session_variables WHERE session_key = ?",
				String.valueOf(service.getSession().getSessionDBKey()));
		assertTrue(names.contains("appVersion"));
		assertFalse(names.contains("isFirstSession"));
	}

	@Test
	public void eventActuationReachesTheEditorInEditMode() throws Exception {
		startTracking();
		// Edit mode is on before the broadcast. With EXTRA_NEED_EVENT_ACTUATED true, the event
		// must be forwarded as a message posted to apps/app1/messages.
		service.getState().setEditMode(true);
		AnalyticsEvent event = new AnalyticsEvent();
		event.setCategory("Button");
		event.setAction("Tapped");
		event.setLabel("buy");
		Intent occurred = new Intent(AnalyticsManager.BROADCAST_EVENT_OCCURRED);
		occurred.putExtra("broadcast_msg_type", AnalyticsManager.BROADCAST_EVENT_OCCURRED);
		occurred.putExtra(AnalyticsManager.EXTRA_EVENT_DETAIL, event);
		occurred.putExtra(AnalyticsManager.EXTRA_NEED_EVENT_ACTUATED, true);
		LocalBroadcastManager.getInstance(service.getContext()).sendBroadcast(occurred);
		settle();

		// The posted body must carry the event's category under the "location" key, with label and
		// action kept under their own names.
		String message = new String(posted("apps/app1/messages"), StandardCharsets.UTF_8);
		assertTrue(message, message.contains("\"event_actuation\"") && message.contains("\"label\":\"buy\"")
				&& message.contains("\"action\":\"Tapped\"") && message.contains("\"location\":\"Button\""));
	}

	@Test
	public void disabledAnalyticsOrEditModeLeaveItNotTrackingAndNothingIsStored() throws Exception {
		// The fragment starts with a comma, so it is spliced into a larger JSON object. Analytics
		// is disabled here even though analytics_always_on is true, and the state must still be
		// NOT_TRACKING.
		start(",\"analytics\":{\"enabled\":false},\"analytics_always_on\":true");
		assertEquals(NOT_TRACKING, service.getAnalyticsManager().getState().name());
		AnalyticsUtils.sendEvent("Dropped", null, null, null, null);
		settle();
		assertTrue(customActions().isEmpty());

		stop();
		startStandIn();
		startTracking();
		// The second run covers edit mode: after deactivate(), initializing again with edit mode
		// on must not resume tracking.
		service.getAnalyticsManager().deactivate();
		service.getState().setEditMode(true);
		service.getAnalyticsManager().initializeAnalytics();
		assertEquals(NOT_TRACKING, service.getAnalyticsManager().getState().name());
	}

	@Test
	public void withoutAnActiveTestOnlyCollectUserInfoStoresStateChanges() throws Exception {
		// Analytics is enabled but there is no running test and no collect_user_info, so neither
		// the custom event nor the background transition is stored.
		start(",\"analytics\":{\"enabled\":true}");
		AnalyticsUtils.sendEvent("Dropped", null, null, null, null);
		Robolectric.buildActivity(ShowingActivity.class).setup().pause().stop();
		settle();
		assertTrue(column("SELECT _id FROM events").isEmpty());

		stop();
		startStandIn();
		// With collect_user_info true, only the state change is kept. The custom event is still
		// dropped, so the table holds just "Backgrounded".
		start(",\"analytics\":{\"enabled\":true},\"collect_user_info\":true");
		AnalyticsUtils.sendEvent("Dropped", null, null, null, null);
		Robolectric.buildActivity(ShowingActivity.class).setup().pause().stop();
		settle();
		assertEquals("[Backgrounded]", column("SELECT action FROM events").toString());
	}

	@Test
	public void synchronousEventIsStoredBeforeTheCallReturns() throws Exception {
		startTracking();
		AnalyticsEvent event = new AnalyticsEvent();
		event.setCategory("Custom");
		event.setAction("Now");
		// The call must return true with the row already stored, so it is queried with no
		// settle().
		assertTrue(service.getAnalyticsManager().queueEventSynchronous(false, event));
		assertEquals("[Now]", customActions().toString());
		// The row's type is "EVENT" even though its category is Custom.
		assertEquals("EVENT", column("SELECT type FROM events").get(0));

		// The state-change row must use the sessions-table key of this separate Session's id, not
		// the current session's key, so the event is filed under the session passed in.
		Session previous = new Session();
		service.getAnalyticsManager().sendStateChangeEventSynchronous(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, previous);
		assertEquals(column("SELECT _id FROM sessions WHERE session_id = ?", previous.getSessionId()),
				column("SELECT session_key FROM events WHERE action = 'Backgrounded'"));
	}
}
