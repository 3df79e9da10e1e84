package com.dorvilor.analytics;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build custom events and pass them to the analytics manager through a local
 * broadcast rather than a direct call.
 */
public class AnalyticsUtils {

	/**
	 * Create unique screen name given the current context
	 * @param context
	 * @return canonical class name of the context
	 */
	public static String getScreenName(Context context) {
		// getCanonicalName returns null for anonymous and local classes, so such contexts yield a
		// null screen name.
		return context.getClass().getCanonicalName();		
	}
	
	/**
	 * Create unique screen name given the fragment's activity
	 * @param fragment
	 * @return canonical class name of the fragment's activity
	 */
	public static String getScreenName(Fragment fragment) {
		// This uses the host activity, so every fragment in one activity reports the same screen
		// name.
		return getScreenName(fragment.getActivity());
	}

	/**
	 * Called when user views an experiment.
	 * @param experimentName name of experiment
	 * @param experimentType type of experiment
	 */
	public static void sendExperimentViewed(String experimentName, AnalyticsEvent.ExperimentType experimentType) {
		
		// set variables
		List<AnalyticsVariable> analyticsVarLists = new ArrayList<AnalyticsVariable>();
		// The experiment name is attached as an event-scoped variable.
		AnalyticsVariable experimentVariable = new AnalyticsVariable("inCodeExperimentName", experimentName, VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
		analyticsVarLists.add(experimentVariable);
		// The flag is the string "1", not a boolean; the variable type is STRING.
		AnalyticsVariable targetFlagVariable = new AnalyticsVariable("userViewedExperiment", "1", VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
		analyticsVarLists.add(targetFlagVariable);
				
		String eventName = String.format("%s Viewed by User", experimentName);
		
		// The experiment name doubles as the experiment id. PowerHook dedup is therefore keyed on
		// the name within each session.
		sendEvent(eventName, null, analyticsVarLists, experimentType, experimentName);
	}

	/**
	 * Called when a goal is reached.
	 * @param experimentName name of experiment
	 * @param userDefinedTarget user-defined goal, sent as the event label
	 */
	public static void sendTargetReached(String experimentName, String userDefinedTarget) {
		
		// set variables
		List<AnalyticsVariable> analyticsVarLists = new ArrayList<AnalyticsVariable>();
		AnalyticsVariable experimentVariable = new AnalyticsVariable("inCodeExperimentName", experimentName, VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
		analyticsVarLists.add(experimentVariable);
		AnalyticsVariable targetFlagVariable = new AnalyticsVariable("userDefinedTarget", "1", VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
		analyticsVarLists.add(targetFlagVariable);
				
		String eventName = String.format("Target Reached for %s", experimentName);
		
		// With a null experiment type, target-reached events are never deduplicated.
		sendEvent(eventName, userDefinedTarget, analyticsVarLists, null, experimentName);
	}

	/**
	 * Builds a custom event and broadcasts it locally, to be handled by the analytics manager.
	 * @param action the event's action; its category is always "Custom".
	 * @param label provides further information about the action.
	 * @param analyticsVariables variables to attach to the event.
	 * @param experimentType The type of experiment.  Required for PowerHook experiments, null for others
	 * @param experimentId The id of the experiment.
	 */
	public static void sendEvent(String action, String label, List<AnalyticsVariable> analyticsVariables, AnalyticsEvent.ExperimentType experimentType, String experimentId) {

		    AnalyticsEvent event = new AnalyticsEvent();
	        event.setCategory("Custom");
	        event.setAction(action);
	        event.setLabel(label);
	        event.setControl(null);
	        event.setControlEvent(null);
	        event.setAnalyticsVariables(analyticsVariables);
	        event.setTimeStamp(System.currentTimeMillis());
	        event.setExperimentType(experimentType);
	        event.setExperimentId(experimentId);
	        
	        // Broadcast this event (BROADCAST_EVENT_OCCURRED), to be processed by the analytics manager
	        Intent eventOccured = new Intent(AnalyticsManager.BROADCAST_EVENT_OCCURRED);
	        // The receiver dispatches on this extra, not on the intent's action string.
	        eventOccured.putExtra("broadcast_msg_type", AnalyticsManager.BROADCAST_EVENT_OCCURRED);
	        // The event goes in as a Serializable and is read back with getSerializable.
	        eventOccured.putExtra(AnalyticsManager.EXTRA_EVENT_DETAIL, event);	        
        	// If the application context has not been set, the event is dropped without any
        	// notice.
        	if (ArtisanService.APP_CONTEXT != null) {
    			LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(eventOccured);
    		}
	}
}
