/*
 * Covers playlist download and application. Helpers build playlist JSON with a power hook value,
 * an in-code experiment and view changes on android:id/text1 of the showing screen, then serve it.
 * The tests fetch it through the playlist manager and check hook values, experiment variants, the
 * saved file, the text view and the retry timer. Change windows are set relative to now with
 * date() and HOUR, so a change runs only when now falls between its start and end. Edit-mode tests
 * switch among device, everybody and canvas playlists by toggling state flags, reading the same
 * TextView after each settle().
 */
package com.dorvilor.playlistmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorvilor.ArtisanTestBase;
import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.ArtisanPlaylistInCodeEntry;
import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.dorvilor.powerhooks.PowerHookManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class PlaylistTest extends ArtisanTestBase {

	/**
	 * The screen key that view changes are filed under; it must equal the location recorded for
	 * ShowingActivity.
	 */
	private static final String SCREEN = "com.dorvilor.ArtisanTestBase.ShowingActivity";

	/** One view change of text1 on the showing screen, running when offset is 0. */
	private static String viewChange(String variationId, long offset, String changeSet) {
		// The window spans one hour either side of offset. An offset of 0 gives now minus one hour
		// to now plus one hour, so the change runs; -3 HOUR gives four to two hours ago, so it has
		// ended. changeSet is spliced in raw, as either a change_set_url or an inline change_set.
		return "{\"" + SCREEN + "\":{\"android:id/text1\":{\"variation_id\":\"" + variationId + "\",\"start_date\":"
				+ date(offset - HOUR) + ",\"end_date\":" + date(offset + HOUR) + "," + changeSet + "}}}";
	}

	private String playlist(String path, String hookValue, String allChanges) throws Exception {
		// Every playlist carries the same in-code "layout" experiment, running an hour either side
		// of now with variant "grid" and published "list", plus a published playlistHook value.
		// allChanges becomes all_changes.
		return serve(path, "{\"power_hooks\":{\"single_values\":{\"playlistHook\":{\"value\":\"" + hookValue + "\"}}},"
				+ "\"in_code\":{\"layout\":{\"value\":\"grid\",\"published_value\":\"list\",\"variation_id\":\"v2\","
				+ "\"start_date\":" + date(-HOUR) + ",\"end_date\":" + date(HOUR) + "}},\"all_changes\":" + allChanges + "}");
	}

	private TextView showText() throws Exception {
		// Each call builds a new ShowingActivity, and settle() runs before the view is returned so
		// the changes are in place when the text is read.
		TextView text = Robolectric.buildActivity(ShowingActivity.class).setup().get().findViewById(android.R.id.text1);
		settle();
		return text;
	}

	@Test
	public void fetchedPlaylistIsSavedAndAppliedAndABadOneIsRetried() throws Exception {
		// The hook must be registered before the fetch, since PowerHookTest shows unregistered
		// hooks in a playlist are ignored.
		PowerHookManager.registerVariable("playlistHook", "Hook", "default");
		serve("changesets/c1.json", "{\"text\":\"changed\",\"text_color\":\"#FF0000\",\"background_color\":\"#00FF00\"}");
		String url = playlist("playlists/p1.json", "fetched", viewChange("v1", 0, "\"change_set_url\":\"BASE/changesets/c1.json\""));
		startTracking();
		service.getPlaylistManager().fetchNewPlayList(url);
		settle();

		assertEquals("fetched", PowerHookManager.getVariableValue("playlistHook"));
		assertEquals("grid", ArtisanExperimentManager.getAllExperiments().get("layout").getVariant());
		assertTrue(new File(service.getContext().getFilesDir(), "artisan_playlist.json").isFile());
		TextView text = showText();
		assertEquals("changed", text.getText().toString());
		// 0xFFFF0000 is the "#FF0000" text_color with full alpha.
		assertEquals(0xFFFF0000, text.getCurrentTextColor());
		// A good fetch leaves no retry timer, while the failed fetch below starts one.
		assertNull(service.getPlaylistManager().getChecksForUpdateTimer());

		service.getPlaylistManager().fetchNewPlayList(baseUrl + "/playlists/missing.json");
		settle();
		assertNotNull(service.getPlaylistManager().getChecksForUpdateTimer());
		// The timer is cancelled so it does not keep firing into later tests.
		service.getPlaylistManager().getChecksForUpdateTimer().cancel();

		// Registering again resets the hook to its default, so the "fetched" read after restart
		// must come from the playlist saved to disk.
		PowerHookManager.registerVariable("playlistHook", "Hook", "default");
		stop();
		startStandIn();
		startTracking();
		assertEquals("fetched", PowerHookManager.getVariableValue("playlistHook"));
	}

	@Test
	public void editModeSwitchesBetweenDeviceEverybodyAndCanvasPlaylists() throws Exception {
		serve("changesets/device.json", "{\"text\":\"device\"}");
		serve("changesets/everybody.json", "{\"text\":\"everybody\"}");
		String device = playlist("playlists/device.json", "d", viewChange("v1", 0, "\"change_set_url\":\"BASE/changesets/device.json\""));
		playlist("playlists/everybody.json", "e", viewChange("v3", 0, "\"change_set_url\":\"BASE/changesets/everybody.json\""));
		serve("apps/app1/everybody_playlist", "{\"url\":\"BASE/playlists/everybody.json\"}");
		startTracking();
		service.getPlaylistManager().fetchNewPlayList(device);
		settle();
		TextView text = showText();
		assertEquals("device", text.getText().toString());

		// Edit mode with the everybody playlist replaces the device change on the same view.
		service.getState().setEditMode(true);
		service.getPlaylistManager().fetchEverybodyPlaylist();
		settle();
		assertEquals("everybody", text.getText().toString());

		// The canvas update carries inline changes, and "hidden" true must give View.GONE.
		CanvasPlaylistUpdate update = JacksonUtils.getDefaultMapper().readValue("{\"canvas_base\":{},\"canvas_changes\":"
				+ viewChange("v4", 0, "\"change_set\":{\"text\":\"canvas\",\"hidden\":true}") + "}", CanvasPlaylistUpdate.class);
		service.getPlaylistManager().handleCanvasUpdate(update);
		settle();
		assertEquals("canvas", text.getText().toString());
		assertEquals(View.GONE, text.getVisibility());

		// While a screen is being edited the canvas change stays. Leaving it falls back to
		// everybody and restores visibility, and leaving edit mode returns to the device playlist.
		service.getState().setEditingScreen(true);
		settle();
		assertEquals("canvas", text.getText().toString());
		service.getState().setEditingScreen(false);
		settle();
		assertEquals("everybody", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		service.getState().setEditMode(false);
		settle();
		assertEquals("device", text.getText().toString());
	}

	@Test
	public void powerHookReadsKeepTheRunningVariantsAndEventsFollow() throws Exception {
		// Analytics is on but no test is running yet, so the "Tracked" row is stored only because
		// the variant below is active.
		start(",\"analytics\":{\"enabled\":true}");
		PowerHookManager.registerVariable("variantHook", "Variant", "default");
		// end is three seconds from now, so the variant stops running during the test; the sleep
		// waits until 50 ms past it.
		long end = System.currentTimeMillis() + 3000;
		String url = serve("playlists/variants.json", "{\"power_hooks\":{\"single_values\":{\"variantHook\":{\"exp_value\":\"x\","
				+ "\"variation_id\":\"v9\",\"start_date\":" + date(-HOUR) + ",\"end_date\":" + end + "}}}}");
		service.getPlaylistManager().fetchNewPlayList(url);
		settle();
		assertEquals("x", PowerHookManager.getVariableValue("variantHook"));
		assertTrue(service.getPlaylistManager().hasActiveTest());
		assertTrue(service.getFileManager().loadPlaylist(new com.fasterxml.jackson.core.type.TypeReference<
				com.dorvilor.playlist.model.ArtisanPlaylist>() {}).getVariationIdSet().contains("v9"));
		AnalyticsUtils.sendEvent("Tracked", null, null, null, null);
		settle();
		assertEquals(1, column("SELECT _id FROM events WHERE action = 'Tracked'").size());

		Thread.sleep(Math.max(0, end - System.currentTimeMillis() + 50));
		// A hook read after the window has closed must leave hasActiveTest() false.
		PowerHookManager.getVariableValue("variantHook");
		assertFalse(service.getPlaylistManager().hasActiveTest());
	}

	@Test
	public void downloadedChangeSetsAreKeptAndOnlyRunningChangesApply() throws Exception {
		serve("changesets/c1.json", "{\"text\":\"kept\"}");
		String first = playlist("playlists/p1.json", "one", viewChange("v1", 0, "\"change_set_url\":\"BASE/changesets/c1.json\""));
		String second = playlist("playlists/p2.json", "two", viewChange("v1", 0, "\"change_set_url\":\"BASE/changesets/c1.json\""));
		startTracking();
		service.getPlaylistManager().fetchNewPlayList(first);
		settle();
		// Deleting c1.json means the second fetch cannot download it. The change set kept from the
		// first fetch must still apply, and no retry timer may start.
		new File(folder.getRoot(), "changesets/c1.json").delete();
		service.getPlaylistManager().fetchNewPlayList(second);
		settle();
		assertNull(service.getPlaylistManager().getChecksForUpdateTimer());
		assertNotNull(service.getPlaylistManager().getDevicePlaylist().getCanvasChanges().get(SCREEN)
				.get("android:id/text1").getChangeSet());
		assertEquals("kept", showText().getText().toString());

		// This variation ran three hours ago, outside its window. The text stays "original", and
		// vPast is not a running variant even though variationIdSet lists it.
		String past = serve("playlists/past.json", "{\"variationIdSet\":[\"vPast\"],\"all_changes\":"
				+ viewChange("vPast", -3 * HOUR, "\"change_set\":{\"text\":\"late\"}") + "}");
		service.getPlaylistManager().fetchNewPlayList(past);
		settle();
		assertEquals("original", showText().getText().toString());
		assertFalse(service.getPlaylistManager().getVariants().contains("vPast"));
	}

	@Test
	public void inCodeEntryGivesItsVariantOnlyInsideItsWindow() throws Exception {
		// The two %s slots take the start and end dates. Inside the window getVariant gives
		// "value"; after it, "published_value".
		String entry = "{\"value\":\"variant\",\"published_value\":\"published\",\"start_date\":%s,\"end_date\":%s}";
		assertEquals("variant", JacksonUtils.getDefaultMapper().readValue(String.format(entry, date(-HOUR), date(HOUR)),
				ArtisanPlaylistInCodeEntry.class).getVariant());
		String past = String.format(entry, date(-2 * HOUR), date(-HOUR));
		assertEquals("published", JacksonUtils.getDefaultMapper().readValue(past, ArtisanPlaylistInCodeEntry.class).getVariant());
		// Two entries parsed from the same JSON must be equal.
		assertEquals(JacksonUtils.getDefaultMapper().readValue(past, ArtisanPlaylistInCodeEntry.class),
				JacksonUtils.getDefaultMapper().readValue(past, ArtisanPlaylistInCodeEntry.class));
	}

	@Test
	public void canvasChangesMergeIntoAPlaylistThatHasNone() throws Exception {
		// A new playlist has no canvas changes, and merging must still produce an entry for the
		// screen.
		ArtisanPlaylist playlist = new ArtisanPlaylist();
		playlist.mergeCanvasChanges(JacksonUtils.getDefaultMapper().readValue(viewChange("v4", 0, "\"change_set\":{}"),
				PlaylistCanvasChanges.class));
		assertNotNull(playlist.getCanvasChanges().get(SCREEN));
	}

	@Test
	public void defaultDownloadIsKeptOnlyInEditMode() throws Exception {
		String url = playlist("playlists/everybody.json", "e", "{}");
		startTracking();
		// The true flag marks a default download. Outside edit mode the default playlist is kept
		// with no in-code experiments and no device playlist is set; in edit mode the "layout"
		// experiment is kept.
		service.getPlaylistManager().fetchNewPlayList(url, true);
		settle();
		assertTrue(service.getPlaylistManager().getDefaultPlaylist().getInCodeExperiments().isEmpty());
		assertNull(service.getPlaylistManager().getDevicePlaylist());

		service.getState().setEditMode(true);
		service.getPlaylistManager().fetchNewPlayList(url, true);
		settle();
		assertEquals(1, service.getPlaylistManager().getDefaultPlaylist().getInCodeExperiments().size());
	}
}
