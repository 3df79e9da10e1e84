/*
 * Counts started activities to tell when the whole app leaves the screen, and uses that count with
 * the resume callback to mark going to the background and coming back. Each resume also sends the
 * screen name as a local BROADCAST_SCREEN_APPEARED broadcast, which ArtisanService registers the
 * analytics manager for. It then asks the change manager to apply its changes to that activity.
 * State change events go out only while the analytics manager's state is anything but not
 * tracking.
 */
package com.dorvilor.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.analytics.ArtisanAnalyticsManager;

import java.util.List;

/**
 * Tracks the app's activities: each resumed one is reported as a screen and gets the running view
 * changes; the app going to the background and coming back sends state change events while
 * analytics is tracking.
 */
public class ApplicationLifeCycle implements Application.ActivityLifecycleCallbacks {

	private final ArtisanService service;
	private int startedActivities = 0;
	/**
	 * Starts from the process importance at construction, so a service built while the app is in
	 * the background sends a foreground event on the first resume.
	 */
	private boolean inBackground;

	public ApplicationLifeCycle(ArtisanService service) {
		this.service = service;
		this.inBackground = !isForeGround(service.getContext());
	}

	/**
	 * Finds this package's process among the running ones. It returns false when the list is null
	 * or the process is missing, and only IMPORTANCE_FOREGROUND counts as foreground.
	 */
	public static boolean isForeGround(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (context.getPackageName().equals(process.processName)) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	private boolean isTracking() {
		return service.getAnalyticsManager().getState() != AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		ArtisanAnalyticsManager analyticsManager = service.getAnalyticsManager();
		// Only the first resume after the count fell to zero sends the foreground event; later
		// resumes skip it.
		if (inBackground) {
			inBackground = false;
			if (isTracking()) {
				analyticsManager.sendStateChangeEvent(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
			}
		}
		Intent screenAppeared = new Intent(AnalyticsManager.BROADCAST_SCREEN_APPEARED);
		screenAppeared.putExtra("broadcast_msg_type", AnalyticsManager.BROADCAST_SCREEN_APPEARED);
		screenAppeared.putExtra("data", AnalyticsUtils.getScreenName(activity));
		LocalBroadcastManager.getInstance(service.getContext()).sendBroadcast(screenAppeared);
		service.getChangeManager().applyChanges(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		// Moving from one activity to the next starts the new one before stopping the old one, so
		// the count goes 1, 2, 1, and only the last stop reaches 0.
		if (startedActivities == 0) {
			inBackground = true;
			if (isTracking()) {
				service.getAnalyticsManager().sendStateChangeEventSynchronous(
						AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, service.getSession());
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
