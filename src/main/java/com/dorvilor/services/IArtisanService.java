/*
 * Lets the download operations, the location listener and the managers reach shared objects
 * through this interface instead of through ArtisanService itself. ArtisanService narrows two
 * return types: getPlaylistManager gives ArtisanPlaylistManager and getAnalyticsManager gives
 * ArtisanAnalyticsManager. Code holding the concrete service gets those types without a cast.
 */
package com.dorvilor.services;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.changemanagement.ChangeManager;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.playlistmanagement.PlaylistManager;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.SystemInfo;
import com.dorvilor.webservice.ArtisanAPI;

import java.util.concurrent.ExecutorService;

/**
 * What every manager of the library reaches the others through.
 */
public interface IArtisanService {

	public Context getContext();

	public Session getSession();

	public ArtisanState getState();

	public ArtisanConfiguration getConfiguration();

	public SystemInfo getSystemInfo();

	public OutboundMessageManager getMessageManager();

	public PlaylistManager getPlaylistManager();

	public FileManager getFileManager();

	public ChangeManager getChangeManager();

	/**
	 * The single executor that ArtisanService creates and background work is queued on.
	 */
	public ExecutorService getExecutorService();

	public AnalyticsManager getAnalyticsManager();

	public ArtisanAPI getArtisanAPI();
}
