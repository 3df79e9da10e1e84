/*
 * Wires the library together in its constructor. It builds the state, session, system info, API
 * URLs, file manager, a single-thread executor and the managers, passing itself to those that
 * reach the others through IArtisanService. It then subscribes the analytics manager to screen and
 * event broadcasts, subscribes the playlist manager to state change broadcasts and the event bus,
 * and hooks ApplicationLifeCycle into the app. Only after all that does it load the saved playlist
 * and initialize analytics. The getters hand out the single instances made here.
 */
package com.dorvilor.services;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.analytics.AnalyticsHandler;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.analytics.dao.AnalyticsDao;
import com.dorvilor.changemanagement.ChangeManager;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.SystemInfo;
import com.dorvilor.webservice.ArtisanAPI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's start: the app creates it with its Context and configuration. It creates every
 * manager, joins them to the local broadcasts, the event bus and the app's activity lifecycle,
 * applies the playlist saved on disk and initializes analytics.
 */
public class ArtisanService implements IArtisanService {

	/**
	 * Static and set on every construction, so it holds the application context of the most
	 * recently built service.
	 */
	public static Context APP_CONTEXT;

	private final Context context;
	private final ArtisanConfiguration configuration;
	private final ArtisanState state;
	private final Session session;
	private final SystemInfo systemInfo;
	private final ArtisanAPI artisanAPI;
	private final FileManager fileManager;
	private final ExecutorService executorService;
	private final OutboundMessageManager messageManager;
	private final ChangeManager changeManager;
	private final ArtisanAnalyticsManager analyticsManager;
	private final ArtisanPlaylistManager playlistManager;

	public ArtisanService(Context context, ArtisanConfiguration configuration) {
		// Keeping the application context, not a passed Activity, means no activity is held; the
		// Application cast further down also needs it.
		this.context = context.getApplicationContext();
		APP_CONTEXT = this.context;
		this.configuration = configuration;
		this.state = new ArtisanState(this.context, configuration.isPermanentlyDisabled());
		this.session = new Session();
		this.systemInfo = new SystemInfo(this.context);
		this.artisanAPI = new ArtisanAPI(configuration);
		this.fileManager = new FileManager(this.context);
		// One thread runs queued work, such as geocoding, one task at a time in submission order.
		this.executorService = Executors.newFixedThreadPool(1);
		this.messageManager = new OutboundMessageManager(this);
		this.changeManager = new ChangeManager();
		// The analytics manager and its handler share this one DAO instance.
		AnalyticsDao analyticsDao = new AnalyticsDao(this.context);
		this.analyticsManager = new ArtisanAnalyticsManager(this, analyticsDao, new AnalyticsHandler(this, analyticsDao));
		this.playlistManager = new ArtisanPlaylistManager(this);

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this.context);
		IntentFilter analyticsFilter = new IntentFilter(AnalyticsManager.BROADCAST_SCREEN_APPEARED);
		analyticsFilter.addAction(AnalyticsManager.BROADCAST_EVENT_OCCURRED);
		broadcasts.registerReceiver(analyticsManager, analyticsFilter);
		broadcasts.registerReceiver(playlistManager, new IntentFilter(ArtisanState.BROADCAST_STATE_CHANGED));
		EventBus.register(playlistManager);
		((Application) this.context).registerActivityLifecycleCallbacks(new ApplicationLifeCycle(this));

		// The library starts active unless the configuration disables it permanently.
		state.setActive(!state.isPermanentlyDisabled());
		// Runs after the receiver and bus registrations, so broadcasts or events sent while
		// loading the playlist or initializing analytics already reach the managers.
		playlistManager.loadCurrentPlaylist();
		analyticsManager.initializeAnalytics();
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public ArtisanState getState() {
		return state;
	}

	@Override
	public ArtisanConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	@Override
	public OutboundMessageManager getMessageManager() {
		return messageManager;
	}

	@Override
	public ArtisanPlaylistManager getPlaylistManager() {
		return playlistManager;
	}

	@Override
	public FileManager getFileManager() {
		return fileManager;
	}

	@Override
	public ChangeManager getChangeManager() {
		return changeManager;
	}

	@Override
	public ExecutorService getExecutorService() {
		return executorService;
	}

	@Override
	public ArtisanAnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}

	@Override
	public ArtisanAPI getArtisanAPI() {
		return artisanAPI;
	}
}
