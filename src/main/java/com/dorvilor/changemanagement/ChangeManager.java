/*
 * Applies view changes from the active playlist to the current activity's views and can undo them.
 * Both applying and undoing are posted to the main thread, so changedViews is only touched there,
 * while the playlist and activity may be set from any thread. The first time a view is changed,
 * its original text, colours, background and visibility are stored; unwindChanges restores those
 * values and forgets the views.
 */
package com.dorvilor.changemanagement;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.PlaylistScreenChanges;
import com.dorvilor.playlist.model.PlaylistViewChanges;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.WeakHashMap;
import java.util.Map;

/**
 * Applies the active playlist's running view changes to the current activity, on the UI thread,
 * and remembers each changed view's old values so that unwindChanges can put them back.
 */
public class ChangeManager {

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys, so a view that is no longer reachable drops its entry instead of being kept alive
	 * here.
	 */
	private final Map<View, OldValues> changedViews = new WeakHashMap<View, OldValues>();
	private volatile ArtisanPlaylist activePlaylist;
	/**
	 * Held weakly so a destroyed activity can still be collected; volatile because it is set on
	 * any thread and read on the main one.
	 */
	private volatile WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

	private static class OldValues {
		CharSequence text;
		ColorStateList textColors;
		Drawable background;
		int visibility;
	}

	public void setActivePlaylist(ArtisanPlaylist playlist) {
		this.activePlaylist = playlist;
	}

	public void applyChanges(Activity activity) {
		currentActivity = new WeakReference<Activity>(activity);
		// The given activity is kept for later calls of applyChanges without an argument.
		applyChanges();
	}

	public void applyChanges() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = currentActivity.get();
				// Both are read once into locals, so one pass sees a single activity and playlist
				// even if they change meanwhile.
				ArtisanPlaylist playlist = activePlaylist;
				if (activity == null || playlist == null) {
					return;
				}
				// Screens are found by AnalyticsUtils.getScreenName; a screen with no entry is
				// left untouched.
				PlaylistScreenChanges screenChanges = playlist.getCanvasChanges().get(AnalyticsUtils.getScreenName(activity));
				if (screenChanges == null) {
					return;
				}
				Date now = ArtisanExperimentManager.getNowUTC();
				for (Map.Entry<String, PlaylistViewChanges> entry : screenChanges.entrySet()) {
					PlaylistViewChanges viewChanges = entry.getValue();
					// The key is a view id resource name, and getIdentifier returns 0 when the app
					// has no id of that name. For example, a key of title needs R.id.title in the
					// activity's package.
					int id = activity.getResources().getIdentifier(entry.getKey(), "id", activity.getPackageName());
					View view = (id == 0) ? null : activity.findViewById(id);
					// Views that are not found, change sets not yet downloaded, and changes
					// outside their start and end window are all skipped.
					if (view == null || viewChanges.getChangeSet() == null
							|| !ArtisanExperimentManager.isRunning(now, viewChanges.getStartDate(), viewChanges.getEndDate())) {
						continue;
					}
					// Only the first state is remembered, so applying twice still unwinds to the
					// values from before any change.
					if (!changedViews.containsKey(view)) {
						changedViews.put(view, remember(view));
					}
					viewChanges.getChangeSet().applyTo(view);
				}
			}
		});
	}

	public void unwindChanges() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<View, OldValues> entry : changedViews.entrySet()) {
					View view = entry.getKey();
					OldValues old = entry.getValue();
					if (view instanceof TextView) {
						((TextView) view).setText(old.text);
						((TextView) view).setTextColor(old.textColors);
					}
					// Every view gets its background and visibility back; text and colours are
					// restored only for TextViews.
					view.setBackground(old.background);
					view.setVisibility(old.visibility);
				}
				// Once cleared, a later applyChanges remembers fresh originals.
				changedViews.clear();
			}
		});
	}

	private static OldValues remember(View view) {
		OldValues old = new OldValues();
		if (view instanceof TextView) {
			old.text = ((TextView) view).getText();
			old.textColors = ((TextView) view).getTextColors();
		}
		old.background = view.getBackground();
		old.visibility = view.getVisibility();
		return old;
	}
}
