package com.dorvilor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.analytics.dao.IAnalyticsDao;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.services.ArtisanLocationListener;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives local broadcasts of screens appearing and events occurring, and hands them to the queue
 * methods that subclasses implement. The PowerHook dedup map lives in this instance's memory only,
 * so a new manager starts with nothing marked as viewed.
 */
public abstract class AnalyticsManager extends BroadcastReceiver {
	
	// Broadcast Constants
	public final static String BROADCAST_SCREEN_APPEARED = "ActivityScreenAppeared";
	public final static String BROADCAST_EVENT_OCCURRED = "EventOccurred";
	public final static String EXTRA_EVENT_DETAIL = "eventDetail";
	// tells AnalyticsManager that an event actuation message should be sent to the editor for this event
	public final static String EXTRA_NEED_EVENT_ACTUATED = "needEventActuated";
	
	protected IArtisanService service = null;
	
	protected final AnalyticsHandler analyticsHandler;
	protected IAnalyticsDao analyticsDao = null;
	protected AnalyticsLogging analyticsLog = null;
	/**
	 * lockDispatch succeeds only for the caller that moves this from false to true. Every other
	 * caller gets false until unlockDispatch runs, so each successful lock must be paired with an
	 * unlock.
	 */
	protected AtomicBoolean dispatchLock = new AtomicBoolean(false);
	
	// map of experiment id (user session + experiment name), and whether or not it has been viewed, so we don't send duplicate PowerHook experiment viewed events
	private Map<String, Boolean> powerHookExperimentsViewed = null;
	
	public AnalyticsManager(AnalyticsHandler handler, IAnalyticsDao dao, AnalyticsLogging logging) {
		analyticsHandler = handler;
		analyticsDao = dao;
		analyticsLog = logging;
		
		powerHookExperimentsViewed = new HashMap<String, Boolean>();
	}

	public abstract void initializeAnalytics();
	
	public abstract boolean deactivate();
	
	public void unlockDispatch() {
		dispatchLock.set(false);
	}

	public boolean lockDispatch() {
		// The compare-and-set is atomic, so two threads cannot both get true.
		return dispatchLock.compareAndSet(false, true);	
	}
	
	/**
	 * Makes sure an experiment cannot be viewed more than once in a given userSession
	 * @param event the event containing the experiment id/experimentType
	 * @return false if this PowerHook experiment was already sent in the event's session
	 */
	protected boolean shouldSendEvent(AnalyticsEvent event) {
		// Events that are not PowerHook experiments always pass this check.
		boolean send = true;
		
		if (event.getExperimentType() == AnalyticsEvent.ExperimentType.POWERHOOK) {
			// The key is the session's string form followed directly by the experiment id.
			// markEventSent builds the same key, so the two must stay in step.
			String key = event.getSession() + event.getExperimentId();
			Boolean viewed = powerHookExperimentsViewed.get(key);
			if (viewed != null && viewed)
			{
				send = false;
			}
		}
		
		return send;
	}
	
	/**
	 * Marks an event as sent, so any subsequent instances of it will not be sent (for PowerHook experiments)
	 * @param event
	 */
	private void markEventSent(AnalyticsEvent event) {
		if (event.getExperimentType()== AnalyticsEvent.ExperimentType.POWERHOOK) {
			String key = event.getSession() + event.getExperimentId();
			powerHookExperimentsViewed.put(key, true);
		}		
	}
	
	
	/**
	 * Used for automatically tracked events, when user interacts with the app, or screens.
	 */
	public void onReceive(Context context, Intent intent) {
		
		// Intents without extras are ignored.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String msgType = extras.getString("broadcast_msg_type");
			ArtisanDebug.d("ART", "AnalyticsManager got Broadcast message of type: " + msgType);

			// dispatch ActivityScreenAppeared
			if (msgType.equals(BROADCAST_SCREEN_APPEARED)) {
				// The screen name travels under the "data" extra, not EXTRA_EVENT_DETAIL.
				String activityName = extras.getString("data");
				queueActivityAppearedEvent(activityName);
			} 
			// dispatch EventOccurred
			else if (msgType.equals(BROADCAST_EVENT_OCCURRED)) {
				boolean needEventActuated = extras.getBoolean(EXTRA_NEED_EVENT_ACTUATED);
				AnalyticsEvent event = (AnalyticsEvent) extras.getSerializable(EXTRA_EVENT_DETAIL);
				
				// The current session is set before the dedup check because the key includes it. A
				// repeat view is therefore suppressed only within the same session.
				event.setSession(service.getSession());
								
				if (shouldSendEvent(event)) {
					queueEvent(false, event);
					// This marks the experiment even when queueEvent returned false, so a later
					// view in the same session is skipped either way.
					markEventSent(event);
				}

				// in edit mode, send an event actuation message for this event to the editor
				if (needEventActuated && service.getState().isEditMode()) {
					// This runs whether or not dedup skipped the event, so the editor still sees
					// repeated actuations.
					List<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> action = new HashMap<String, Object>();
					action.put("action", event.getAction());
					// The event's category is sent to the editor under the key "location".
					action.put("location", event.getCategory());
					actions.add(action);
					String eventActuatedMessage = OutboundMessageManager.buildEventActuationMessage(event.getLabel(),
							event.getControl(), event.getControlEvent(), actions);
					service.getMessageManager().sendMessage(eventActuatedMessage);
				}
			}
		}
	}

	public abstract void sendStateChangeEvent(AnalyticsManagerState state, Session previousSession, boolean useSynchronous);
	
	public abstract void sendStateChangeEvent(AnalyticsManagerState state);
	
	public abstract void sendStateChangeEventSynchronous(AnalyticsManagerState state, Session previousSession);
	
	public abstract void queueActivityAppearedEvent(String activityName);

	public abstract boolean queueEvent(boolean dispatchEvent, AnalyticsEvent event, boolean useSynchronous);

	public abstract boolean queueEvent(boolean dispatchEvent, AnalyticsEvent event);

	public abstract boolean queueEventSynchronous(boolean dispatchEvent, AnalyticsEvent event);

	public abstract void setState(AnalyticsManagerState state);
	
	public AnalyticsLogging getAnalyticsLog() {
		return analyticsLog;
	}

	public IAnalyticsDao getAnalyticsDao() {
		return analyticsDao;
	}

	public AnalyticsHandler getAnalyticsHandler() {
		return analyticsHandler;
	}

	public void setAnalyticsDao(IAnalyticsDao analyticsDao) {
		this.analyticsDao = analyticsDao;
	}

	public abstract Collection<? extends AnalyticsVariable> getAnalyticsVariables();
	
	public abstract ArtisanLocationListener getLocationListener();

	public abstract void setAnalyticsProperties(ArtisanConfigOption.AnalyticsProperty parameters);

	public abstract ArtisanConfigOption.AnalyticsProperty getAnalyticsProperties();
}
