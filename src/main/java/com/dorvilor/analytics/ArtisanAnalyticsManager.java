/*
 * Decides whether analytics events may be stored, adds shared session data to each one and hands
 * them to the AnalyticsHandler for saving, either through its queue or synchronously. A
 * three-value state drives everything. initializeAnalytics calls launch, which moves the state out
 * of NOT_TRACKING, starts the tracker when the app is in the foreground and starts location
 * listening. deactivate returns the state to NOT_TRACKING and stops the tracker. Screen views,
 * state changes and broadcast events all end in the three-argument queueEvent, which stores
 * nothing until launch has succeeded with analytics enabled.
 */
package com.dorvilor.analytics;

import android.content.Context;

import com.dorvilor.analytics.dao.AnalyticsLogging;
import com.dorvilor.analytics.dao.IAnalyticsDao;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.ApplicationLifeCycle;
import com.dorvilor.services.ArtisanLocationListener;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.SystemInfo;
import com.dorvilor.utils.guava.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ArtisanAnalyticsManager extends AnalyticsManager
{
	private HashMap<String, String> launchOption;
	private ArtisanConfigOption.AnalyticsProperty analyticsProperties;
	/**
	 * Starts as NOT_TRACKING. launch proceeds only from this state, deactivate only from the other
	 * two, and queueEvent rejects every event while it holds.
	 */
	private AnalyticsManagerState analyticsState;
	private Context context;	
	
	/**
	 * While true, currentlyTrackingEvents reports false even when analytics is always on or a test
	 * is active.
	 */
	private boolean isPaused;
	private ArtisanLocationListener locationListener;
	
	public ArtisanAnalyticsManager(IArtisanService service, IAnalyticsDao analyticsHelper, AnalyticsHandler analyticsHandler)
	{
		super(analyticsHandler, analyticsHelper, new AnalyticsLogging(analyticsHelper));
				
		this.service = service;
		this.launchOption = null;
		this.context = service.getContext();
		this.analyticsProperties = null;
		this.analyticsState = AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING;
		// Created here, but it only starts listening in launch, and only when analytics is
		// enabled. getLocationVariables reads its last location.
		this.locationListener = new ArtisanLocationListener(service);
	}
	
	/**
	 * Both must hold: either the configuration keeps analytics always on or the playlist has an
	 * active test, and tracking is not paused. For example, always-on false with no active test
	 * gives false whatever isPaused is.
	 */
	public boolean currentlyTrackingEvents() {
		boolean result = false;
		if (service.getConfiguration().isAnalyticsAlwaysOn() || service.getPlaylistManager().hasActiveTest()) {
			if (!isPaused) {
				result = true;
			}
		}
		// false if paused, or not supposed to be tracking
		return result;
	}
		 
	public void queueActivityAppearedEvent(String activityName)
	{
		// Only the state is checked here. The event still has to pass queueEvent's tracking check,
		// because forceDispatch is passed as false.
		if (analyticsState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			ArtisanDebug.d("", String.format("Not tracking events - Not dispatching event for PAGEVIEW: %s", activityName));
			return;
		} else {
			ArtisanDebug.d("", String.format("Dispatching Event for PAGEVIEW:%s", activityName));
		}
		AnalyticsEvent event = new AnalyticsEvent();
		event.setTimeStamp(System.currentTimeMillis());
		event.setType("PAGEVIEW");
		event.setLocation(activityName);
		// The session is set here, so queueEvent's default for a missing session does not apply to
		// screen views.
		event.setSession(service.getSession());

		queueEvent(false, event);
	}

	public boolean queueEventSynchronous(boolean forceDispatch, AnalyticsEvent event) {
		return queueEvent(forceDispatch, event, true);
	}

	public boolean queueEvent(boolean forceDispatch, AnalyticsEvent event) {
		return queueEvent(forceDispatch, event, false);
	}
	
	// Synchronous or Asynchronous (default).  Synchronous saves the event directly through the AnalyticsHandler instead of its queue.
	public boolean queueEvent(boolean forceDispatch, AnalyticsEvent event, boolean useSynchronous) {
		// Order matters: the state check cannot be overridden, but the tracking check can. With
		// state FOREGROUND, no active test and always-on false, an event is stored when
		// forceDispatch is true and dropped when it is false.
		if (getState() == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			ArtisanDebug.d("", String.format("Event not logged in db, due to ARAnalyticsManager state  %s", getState().toString()));
			return false;
		} else if (!currentlyTrackingEvents() && !forceDispatch) {
			// No active test
			ArtisanDebug.d("dispatchEventOccured", "No variants are currently running, so events are not being stored");
			return false;
		}

		List<AnalyticsVariable> analyticsVariables = event.getAnalyticsVariables();
		if (analyticsVariables == null) {
			analyticsVariables = new ArrayList<AnalyticsVariable>();
		}				
		// The common variables go after any the event already carries. An event from
		// AnalyticsUtils.sendExperimentViewed ends up with its two experiment variables first,
		// then the session ones. They are rebuilt for each event, so sessionLength reflects queue
		// time.
		analyticsVariables.addAll(getAnalyticsVariables());		
		event.setAnalyticsVariables(analyticsVariables);	
		
		// a session given with the event (a backgrounded one's previous session) is kept
		if (event.getSession() == null) {
			event.setSession(service.getSession());
		}
		// if type isn't specified, default to EVENT
		if (event.getType() == null) {
			event.setType("EVENT");
		}
	
		// The method returns true only when the handler reports the event persisted. A null
		// handler or a failed save both give false.
		if (analyticsHandler != null){
			boolean persistEventSuccess = false;
			
			if (useSynchronous) {
				// register the event's variables with the handler before saving synchronously
				analyticsHandler.registerAllSessionVariables(event.getAnalyticsVariables());
				persistEventSuccess = analyticsHandler.synchronousSaveEvent(event);
			} else {
				persistEventSuccess = analyticsHandler.saveEvent(event);
			}
			
	             
			if (persistEventSuccess){
				ArtisanDebug.i("Successfully added event occured analytics event to database");
				return true;
			} else 	{
				ArtisanDebug.e("Failed adding 'Event Occured' event to database");
			}
		} else {
			ArtisanDebug.e("Analytics handler is null, so events wont be logged in db");
		}

		return false;
	}
	
	public void initializeAnalytics() {	
		ArtisanConfiguration configuration = service.getConfiguration();
		ArtisanState artisanState = service.getState();
		// All three conditions are required: an analytics property exists, the app state is active
		// and the app is not in edit mode. Otherwise nothing happens and the state stays
		// NOT_TRACKING.
		if ((configuration.getAnalyticsProperty() != null) && artisanState.isActive() && (!artisanState.isEditMode())){
			//Grab analytics launch/parameters from config
			ArtisanConfigOption.AnalyticsProperty analyticsConfiguration = configuration.getAnalyticsProperty();
			
			// No launch options are passed from this path, so launchOption is stored as null.
			boolean success = launch(null, analyticsConfiguration);
			if (success){
				ArtisanDebug.i("Analytics handler created and startAdapter called to initiate analytics");
			} else  {
				ArtisanDebug.d("", "Failed to create analytics handler");
			}
		}		
	}
	

	private void parseParametersAndStartTracker(){
		// The tracker is started with the stored properties, which launch sets beforehand. The
		// current session's database key is then looked up by its session id. If no key is found,
		// an error is logged and the session is left without one.
		analyticsHandler.startTracker(getAnalyticsProperties());		
		if (service.getSession() != null){
			Optional<Integer> sessionPrimaryKey = analyticsDao.getSessionPrimaryKey(service.getSession().getSessionId());
			if (sessionPrimaryKey.isPresent()){
				service.getSession().setSessionDBKey(sessionPrimaryKey.get());
			} else {
				ArtisanDebug.e("problem getting session ID!");
			}
		}
	}
	
	private boolean launch(HashMap<String, String> launchOption, ArtisanConfigOption.AnalyticsProperty analyticsParameters) {
		// A second launch while FOREGROUND or BACKGROUND returns false and changes nothing.
		if (getState() != AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING)
		{							
			return false;
		}			
        
		// This clears any earlier hold, so lockDispatch can succeed again after a relaunch.
		unlockDispatch();

		setLaunchOption(launchOption);
		setAnalyticsProperties(analyticsParameters);

		// When analytics is disabled, launch still returns true. The state stays NOT_TRACKING, so
		// queueEvent rejects every event and the location listener is never started.
		boolean isOn = getAnalyticsProperties().isAnalyticsEnabled();
		
		if (isOn == false)
		{
			ArtisanDebug.d("Analytics Disabled");
			return true;
		}
			
		// The tracker is started here only when the app is in the foreground at launch. A
		// background launch sets the state without starting it.
		if (ApplicationLifeCycle.isForeGround(this.context)) {
			setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
			parseParametersAndStartTracker();
		} else
			setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND);	
		
			
		//Start checking for location
		locationListener.startListening();
		  
		return true;
		}
		 
	public boolean deactivate() {
		if (getState() == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING)
		{
			return false;
		}
		
		// The state changes before the tracker stops, so events arriving in between are already
		// rejected by queueEvent.
		setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING);
		
        stopAnalyticsAdapter();
		return true;
	}
	
	public void sendStateChangeEventSynchronous(AnalyticsManagerState newState, Session previousSession) {
		sendStateChangeEvent(newState, previousSession, true);
	}
	
	public void sendStateChangeEvent(AnalyticsManagerState newState) {
		sendStateChangeEvent(newState, null, false);
	}
	
	public void sendStateChangeEvent(	AnalyticsManagerState newState, Session previousSession, boolean useSynchronous) {
		AnalyticsEvent event = new AnalyticsEvent();
		String eventAction = "";
		// The state is set before the event is queued, so FOREGROUND and BACKGROUND events pass
		// queueEvent's state check. A NOT_TRACKING state makes queueEvent reject the event it
		// builds.
		setState(newState);
		
		if (newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND){
			eventAction = "Foregrounded";
		} else if (newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND && previousSession != null) { 
			eventAction = "Backgrounded";
			// The event is tied to the session that just ended. queueEvent keeps a non-null
			// session instead of using the current one.
			event.setSession(previousSession);
		} else {
			// In this branch the action stays an empty string, yet the event is still built and
			// queued.
			ArtisanDebug.w("Given state: " + newState + " was not one of the expected values.");
			if (previousSession == null && newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND) {
				ArtisanDebug.e("BACKGROUNDED event was supposed to be sent, but previousSession was -NULL-");
			}
		}
		
		event.setCategory("Android_Application");
		event.setLabel("");
		event.setControl(null);
		event.setControlEvent(null);
		event.setTimeStamp(System.currentTimeMillis());
		event.setAction(eventAction);
		
		// When user info is collected, state-change events bypass the tracking check. They are
		// still dropped in NOT_TRACKING.
		boolean forceDispatch = service.getConfiguration().isCollectUserInfo();
		boolean result = false;
		if (useSynchronous) {
			result = queueEventSynchronous(forceDispatch, event);
		} else {
			result = queueEvent(forceDispatch, event);
		}

		if (result)
		{
			ArtisanDebug.d("sendStateChangeEvent", String.format("******* Added %s event to be sent off to server later *******",eventAction));
		}
		else
		{
			ArtisanDebug.w("sendStateChangeEvent", String.format("******* Not dispatching %s event *******",eventAction));
		}
	}
	
	private void stopAnalyticsAdapter ()
    {
		analyticsHandler.stopTracker();
    }
	
	
	/**
	 * Builds one variation_id variable per variant the playlist reports. An empty set gives an
	 * empty list.
	 */
	public List<AnalyticsVariable> getCurrentVariantVariableArray(){
		Set<String> variants = service.getPlaylistManager().getVariants();
		List<AnalyticsVariable> arAnalyticsVariables = new ArrayList<AnalyticsVariable>(variants.size());
		
		for (String variant : variants){
			AnalyticsVariable arAnalyticsVariable = new AnalyticsVariable("variation_id", variant, VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
			arAnalyticsVariables.add(arAnalyticsVariable);
		}
		
		return arAnalyticsVariables;		
	}
	
	public void setLaunchOption(HashMap<String, String> launchOption)
	{
		this.launchOption = launchOption;
	}
	
	public HashMap<String, String> getLaunchOption() {
		return launchOption;
	}
	
	public AnalyticsManagerState getState() {
		return analyticsState;
	}
	
	@Override
	public ArtisanConfigOption.AnalyticsProperty getAnalyticsProperties() {
		return analyticsProperties;
	}

	@Override
	public void setAnalyticsProperties(ArtisanConfigOption.AnalyticsProperty parameters) {
		this.analyticsProperties = parameters;		
	}

	@Override
	public void setState(AnalyticsManagerState state) {
		String stateString = null;

		// Any state other than these three logs "null" but is still stored.
		if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND)
			stateString = "FOREGROUND STATE";
		else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND)
			stateString = "BACKGROUND STATE";
   	    else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING)
   		  stateString = "NOT TRACKING STATE";
		
		ArtisanDebug.d("ARAnalyticsManager", "ARAnalyticsManager State set to " + stateString);
		this.analyticsState = state;
	}	
	
	public Collection<? extends AnalyticsVariable> getLocationVariables() {
		List<AnalyticsVariable> vars = new ArrayList<AnalyticsVariable>();
		ArtisanLocation loc = locationListener.getLastLocation();
		// The four geo variables are added only once a location is known. Before that the list is
		// empty.
		if (loc != null ) {
			vars.add(new AnalyticsVariable("geo-coordinate", loc.getGeocoordinate(), VariableScope.SESSION, VariableType.GEOLOCATION, VariableSource.ARTISAN));
			vars.add(new AnalyticsVariable("geo-countryCode", loc.getCountry(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
			vars.add(new AnalyticsVariable("geo-locality", loc.getLocality(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
			vars.add(new AnalyticsVariable("geo-administrativeArea", loc.getAdministrativeArea(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		}
		return vars;
	}
	
	@Override
	public Collection<? extends AnalyticsVariable> getAnalyticsVariables() {
		SystemInfo sysInfo = service.getSystemInfo();
		ArtisanConfiguration config = service.getConfiguration();
		
		List<AnalyticsVariable> vars = new ArrayList<AnalyticsVariable>();
		vars.add(new AnalyticsVariable("appVersion", config.getVersion(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("hardwareType", sysInfo.getModel(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("osVersion", sysInfo.getAndroidOSVersion(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("sdkVersion", "2.0.15", VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("interfaceIdiom", sysInfo.getTabletOrPhone(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("appBuild", sysInfo.getAppVersion(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("osName", sysInfo.getOsName(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("language", sysInfo.getLanguage(), VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		// Added only for a first session. Later sessions get no isFirstSession variable at all,
		// not a "0".
		if (sysInfo.isFirstSession()){
			vars.add(new AnalyticsVariable("isFirstSession", "1", VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN));
		}
		
		vars.addAll(getLocationVariables());
		vars.addAll(getCurrentVariantVariableArray());
		
		// Add sessionLength
		if (service.getSession() != null) {
			// This is elapsed time since the session was created, in seconds, as a float. A
			// session created 90500 ms earlier gives 90.5, sent as the string "90.5". Unlike the
			// others, this variable has EVENT scope.
			float sessionLengthSeconds = (System.currentTimeMillis() - service.getSession().getCreatedDate()) / 1000.0f;
			AnalyticsVariable sessionLengthVariable = new AnalyticsVariable("sessionLength", 
					sessionLengthSeconds + "",
					VariableScope.EVENT, 
					VariableType.FLOAT, 
					VariableSource.ARTISAN);
			vars.add(sessionLengthVariable);
		}
		return vars;
	}

	@Override
	public ArtisanLocationListener getLocationListener() {
		return locationListener;
	}
	
}
