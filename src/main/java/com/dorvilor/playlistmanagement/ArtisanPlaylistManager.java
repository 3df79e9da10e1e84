/*
 * Keeps the device playlist in memory and on disk, applies it to the running app, and switches
 * between the device, default ("everybody") and canvas playlists as the edit state changes.
 * checkForUpdates submits a download operation, and the handlers handlePlaylistDownloadComplete
 * and handleChangeSetDownloadComplete take its results; the first of these submits a
 * DownloadChangesetOperation. handlePlaylistError and a missing URL both lead to a single
 * ten-minute retry timer. Applying a playlist stops all in-code experiments, restarts the listed
 * ones, pushes power hook values and hands the playlist to the change manager. Disk reads and
 * writes share playlistFileLock, and experiment start and stop events rewrite the stored variation
 * id set.
 */
package com.dorvilor.playlistmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvilor.changemanagement.ChangeManager;
import com.dorvilor.fileutils.FileManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.Experiment;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.ArtisanPlaylistInCodeEntry;
import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ArtisanPlaylistManager extends BroadcastReceiver implements
		PlaylistManager {

	/**
	 * devicePlaylist mirrors the last playlist read from or written to disk. defaultPlaylist is
	 * the everybody playlist used in edit mode. canvasBasePlaylist is a copy of the default with
	 * canvas changes set, and canvasPlaylist is that base with further canvas changes merged in.
	 */
	private ArtisanPlaylist devicePlaylist, defaultPlaylist, canvasBasePlaylist, 
		canvasPlaylist;
	
	/**
	 * Guards disk access together with the devicePlaylist assignment made beside it. If
	 * setPlaylistFileLock swaps it while a thread holds the old lock, a second thread can enter
	 * under the new one.
	 */
	private Object playlistFileLock;
	private String playlistUrl;
	/**
	 * Holds at most one pending retry, because every path that creates a timer first cancels the
	 * existing one.
	 */
	private Timer checksForUpdateTimer;
	
	private FileManager fileManager;
	private IArtisanService service;

	public ArtisanPlaylistManager(IArtisanService service) {
		this.service = service;
		this.fileManager = service.getFileManager();

		this.playlistFileLock = new Object();

		this.devicePlaylist = null;
		this.checksForUpdateTimer = null;
		// Starts non-null, so canvas updates and state changes have something to copy or apply
		// before any default download arrives.
		defaultPlaylist = new ArtisanPlaylist();
	}

	/**
	 * Returns null without reading when the state is inactive. Otherwise devicePlaylist takes
	 * whatever was loaded, including null.
	 */
	protected ArtisanPlaylist getPlaylistOnDisk() {
		if(!service.getState().isActive()) return null;
		
		ArtisanPlaylist returnValue = null;
		synchronized (playlistFileLock) {
			returnValue = fileManager
					.loadPlaylist(new TypeReference<ArtisanPlaylist>() {
					});
			this.devicePlaylist = returnValue;
		}
		return returnValue;
	}

	@Override
	public boolean savePlaylistToDisk(ArtisanPlaylist playlist) {
		boolean returnValue = false;

		synchronized (playlistFileLock) {
			// devicePlaylist changes only on a successful write, so a failed write leaves the
			// previous in-memory playlist in place.
			if (this.fileManager.savePlaylist(playlist)) {
				ArtisanDebug.d("Playlist entries were written to disk");
				this.devicePlaylist = playlist;
				returnValue = true;
			} else {
				ArtisanDebug.w("Failed to write playlist entries to disk");
				returnValue = false;
			}
		}
		return returnValue;
	}

	public Object getPlaylistFileLock() {
		return playlistFileLock;
	}

	public void setPlaylistFileLock(Object playlistFileLock) {
		this.playlistFileLock = playlistFileLock;
	}

	protected void setDevicePlaylist(ArtisanPlaylist playlist) {
		devicePlaylist = playlist;
	}

	public Timer getChecksForUpdateTimer() {
		return checksForUpdateTimer;
	}

	public void setChecksForUpdateTimer(Timer checksForUpdateTimer) {
		this.checksForUpdateTimer = checksForUpdateTimer;
	}

	public void loadCurrentPlaylist() {
		loadPlaylist(getPlaylistOnDisk());
	}

	private void loadPlaylist(ArtisanPlaylist currentPlaylist) {
		// With an inactive state or a null playlist, nothing is stopped, set or applied.
		if(!service.getState().isActive()) return;
		if (currentPlaylist == null)
			return;

		// Experiments are started before the power hooks are set and before the change manager
		// receives the playlist.
		startInCodeExperiments(currentPlaylist);
		setPowerHookValues(currentPlaylist);
		service.getChangeManager().setActivePlaylist(currentPlaylist);
	}

	private void setPowerHookValues(ArtisanPlaylist currentPlaylist) {
		Map<String, PowerHookVariable> fromPlaylist = currentPlaylist
				.getPowerHookVariables();
		// Each listed name overwrites its value. Names absent from the playlist keep whatever
		// PowerHookManager already held.
		for (String variableName : fromPlaylist.keySet())
			PowerHookManager.setValueForVariable(variableName,
					fromPlaylist.get(variableName));

		Map<String, PowerHookBlock> blocksFromPlaylist = currentPlaylist
				.getPowerHookBlocks();
		for (String blockName : blocksFromPlaylist.keySet())
			PowerHookManager.setDataForBlock(blockName,
					blocksFromPlaylist.get(blockName));
	}

	private void setVariationIds(Set<String> newVariantSet) {
		// Re-reads from disk rather than using the field. When the state is inactive or nothing is
		// stored, the new id set is not persisted.
		ArtisanPlaylist devicePlaylist = getPlaylistOnDisk();
		if (devicePlaylist != null) {
			devicePlaylist.setVariationIdSet(newVariantSet);
			savePlaylistToDisk(devicePlaylist);
		}
	}

	private void startInCodeExperiments(ArtisanPlaylist currentPlaylist) {

		// Stopping everything first ensures that experiments dropped from the playlist do not keep
		// running.
		ArtisanExperimentManager.stopAllExperiments();

		Map<String, ArtisanPlaylistInCodeEntry> currentInCodeExperiments = currentPlaylist
				.getInCodeExperiments();
		for (String experimentName : currentInCodeExperiments.keySet()) {
			ArtisanPlaylistInCodeEntry entry = currentInCodeExperiments
					.get(experimentName);
			Experiment experiment = ArtisanExperimentManager
					.getAllExperiments().get(experimentName);
			// The published value is set only for registered experiments, but startExperiment is
			// still called for unknown names.
			if (experiment != null)
				experiment.setPublishedValue(entry.getPublishedValue());
			ArtisanExperimentManager.startExperiment(experimentName,
					entry.getVariant(), entry.getStartDate(),
					entry.getEndDate(), entry.getVariationId());
		}
	}

	@Override
	public void handlePlaylistError() {
		this.scheduleNextPlaylistUpdate();
	}

	private void scheduleNextPlaylistUpdate() {
		checkForUpdatesAfterDelay();
	}

	public void checkForUpdates() {
		checkForUpdates(false);
	}

	/**
	 * Cancelling the pending timer, under this object's lock, leaves at most one scheduled check.
	 * Without a URL it retries in 10 minutes. When permanently disabled, nothing is scheduled and
	 * there is no retry.
	 */
	public synchronized void checkForUpdates(boolean isDefault) {

		if (checksForUpdateTimer != null) {
			checksForUpdateTimer.cancel();
			checksForUpdateTimer = null;
		}

		if (!service.getState().isPermanentlyDisabled()) {

			// We need a playlistUrl from outside source
			if (this.playlistUrl == null) {
				checkForUpdatesAfterDelay();
				return;
			}

			// Runs on the service executor. isDefault travels with the operation so the completion
			// handlers can tell default downloads from device downloads.
			service.getExecutorService().submit(
					new ArtisanDownloadPlaylistOperation(this, service, isDefault));
		} else {
			ArtisanDebug
					.d("",
							"Playlist download operation not scheduled due to permanent disabled property in arconfig");
		}
	}

	/**
	 * Shares this object's monitor with checkForUpdates, so the cancel-and-replace of the timer
	 * cannot interleave.
	 */
	private synchronized void checkForUpdatesAfterDelay() {
		if (checksForUpdateTimer != null) {
			checksForUpdateTimer.cancel();
			checksForUpdateTimer = null;
		}
		checksForUpdateTimer = new Timer();

		ArtisanDebug
				.d("",
						String.format(
								"Playlist download operation scheduled, next download will start aftr %d minutes",
								10));

		checksForUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread and always retries as a device download
				// (isDefault false), even if the failed attempt was a default one.
				checkForUpdates();
			}
		}, 1000 * 60 * 10);
	}

	@Override
	public void handlePlaylistDownloadComplete(ArtisanPlaylist playlist,
			boolean isDefault) {

		// For device downloads, change sets already held by the current device playlist are
		// carried into the new one. Default downloads are kept as downloaded.
		if (!isDefault && this.devicePlaylist != null)
			playlist.absorbChangeSetsFrom(this.devicePlaylist);

		service.getExecutorService().submit(new DownloadChangesetOperation(playlist, service, isDefault));
	}

	@Override
	public void handleChangeSetDownloadComplete(ArtisanPlaylist playlist,
			boolean isDefault) {
		// Saving is tried only for device downloads. A failed save falls to the else-if, which
		// requires isDefault, so nothing is applied. Default playlists are kept only in edit mode
		// and are otherwise dropped.
		if (!isDefault && savePlaylistToDisk(playlist))
			loadCurrentPlaylist();
		else if (isDefault && service.getState().isEditMode()){
			defaultPlaylist = playlist;
			// On an editing screen the canvas playlist stays active. The stored default is applied
			// later by handleStateChange when the user returns to the canvas.
			if(!service.getState().isEditingScreen()){
				ArtisanDebug.d("Artisan Changes", "Applying everybody playlist");
				service.getChangeManager().unwindChanges();
				loadPlaylist(defaultPlaylist);
				service.getChangeManager().applyChanges();
			}
		}
		// Analytics are initialized after every changeset completion, whichever branch ran.
		service.getAnalyticsManager().initializeAnalytics();
	}

	@Override
	public boolean hasActiveTest() {
		Set<String> variants = getVariants();
		// The null check covers a device playlist whose variation id set is null.
		return variants != null && !variants.isEmpty();
	}

	@Override
	public Set<String> getVariants() {
		if (this.devicePlaylist == null)
			return new HashSet<String>();
		else
			return this.devicePlaylist.getVariationIdSet();
	}

	public void removeCurrentPlaylistFromMemory() {
		setDevicePlaylist(null);
	}

	public boolean hasCurrentPlaylist() {
		if (this.devicePlaylist != null)
			return true;
		else
			return false;
	}

	@Override
	public void fetchNewPlayList(String playlistURL) {
		fetchNewPlayList(playlistURL, false);
	}
	
	@Override
	public void fetchNewPlayList(String playlistURL,boolean isDefault) {
		boolean fetchPlaylist = true;
		// The same URL as before, or being in edit mode, suppresses a device fetch. The URL is
		// stored either way, so later timer retries use it. For example, calling
		// fetchNewPlayList("a") twice fetches once, but a default fetch always runs.
		if ((playlistUrl != null && playlistUrl.equals(playlistURL)) || service.getState().isEditMode())
			fetchPlaylist = false;

		playlistUrl = playlistURL;
		if(isDefault || fetchPlaylist)
			checkForUpdates(isDefault);
	}

	@Override
	public String getCurrentPlaylistURL() {
		return this.playlistUrl;
	}

	@Subscribe
	public void notifyExperimentStarted(ArtisanExperimentStarted started) {
		addVariationId(started.getVariationId());
	}

	@Subscribe
	public void notifyExperimentStopped(ArtisanExperimentStopped stopped) {
		removeVariationId(stopped.getVariationId());
	}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Intents without extras are ignored even when their action matches.
			if (bundle != null) {
				String msgType = intent.getAction();
				if (ArtisanState.BROADCAST_STATE_CHANGED.equals(msgType)) {
					handleStateChange(intent);
				}
			}
		}

	//Everybody Playlist Code
		private void handleStateChange(Intent intent) {
			if(intent.hasExtra(ArtisanState.EDITING_SCREEN_CHANGED) 
					|| intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED)){
				// There are three cases. In edit mode off a screen, the canvas is reset and the
				// default is applied. In edit mode on a screen, the canvas is applied. On leaving
				// edit mode, the device playlist is applied.
				if(service.getState().isEditMode() && !service.getState().isEditingScreen()){
					canvasPlaylist = new ArtisanPlaylist();
					setCurrentPlaylistAndApply(defaultPlaylist);
					// Only a screen change triggers the re-fetch, not merely entering edit mode.
					if(intent.hasExtra(ArtisanState.EDITING_SCREEN_CHANGED))
						//Returned to canvas, update everybody playlist
						fetchEverybodyPlaylist();
				} else if(service.getState().isEditMode() && service.getState().isEditingScreen()){
					setCurrentPlaylistAndApply(canvasPlaylist);
				} else if(intent.hasExtra(ArtisanState.EDIT_MODE_CHANGED) && !service.getState().isEditMode() 
						&& !service.getState().isEditingScreen()){
					setCurrentPlaylistAndApply(devicePlaylist);
				}

			}
		}

		private void removeVariationId(String variationId) {
			if(variationId != null){
				// The set comes from the in-memory playlist or is a fresh empty set.
				// setVariationIds then stores it into the playlist re-read from disk, so nothing
				// persists when no playlist is stored.
				Set<String> variationIds = getVariants();
				variationIds.remove(variationId);
				setVariationIds(variationIds);
			}
		}

		private void addVariationId(String variationId) {
			if(variationId != null){
				Set<String> variationIds = getVariants();
				variationIds.add(variationId);
				setVariationIds(variationIds);
			}
		}
		
		//Canvas Update code
		@Override
		public void handleCanvasUpdate(CanvasPlaylistUpdate playlistUpdate) {
			// The base must be rebuilt first, because updateCanvasPlaylist copies
			// canvasBasePlaylist.
			updateCanvasBasePlaylist(playlistUpdate.getCanvasBase());
			updateCanvasPlaylist(playlistUpdate.getCanvasChanges());
			if(service.getState().isEditMode()){
				setCurrentPlaylistAndApply(canvasPlaylist);
			}
		}

		private void setCurrentPlaylistAndApply(ArtisanPlaylist playlist) {
			if(playlist != null){
				ChangeManager changeManager = service.getChangeManager();
				// Unwinding first removes the previous playlist's changes before the new ones are
				// applied, so the two sets do not stack.
				changeManager.unwindChanges();
				changeManager.setActivePlaylist(playlist);
				changeManager.applyChanges();
			}
		}

		protected void updateCanvasPlaylist(PlaylistCanvasChanges canvasChanges) {
			// Copying keeps merges out of canvasBasePlaylist, so each update starts again from the
			// base.
			canvasPlaylist = deepCopy(canvasBasePlaylist);
			if(canvasChanges != null)
				canvasPlaylist.mergeCanvasChanges(canvasChanges);
		}
		
		protected  void updateCanvasBasePlaylist(PlaylistCanvasChanges canvasChanges) {
			// The base is recopied from the default on every update. It falls back to an empty
			// playlist only when there is no default and no earlier base.
			if(defaultPlaylist != null)
				canvasBasePlaylist = deepCopy(defaultPlaylist);
			if(canvasBasePlaylist == null)
				canvasBasePlaylist = new ArtisanPlaylist();
			// Null or empty changes leave whatever canvas changes the copied default already
			// carried.
			if(canvasChanges != null && canvasChanges.size()>0)
				canvasBasePlaylist.setCanvasChanges(canvasChanges);
		}

		//Everybody Playlist Download
		@Override
		public void fetchEverybodyPlaylist() {
			service.getExecutorService().submit(new GetEverybodyPlaylistUrlOperation(service));
		}
		
		// Got Url download playlist operation
		@Override
		public void handleGotDefaultPlaylistUrl(String defaultPlaylistURL) {
			fetchNewPlayList(defaultPlaylistURL,true);
		}
		
		//Dependencies
		@Override
		public ArtisanPlaylist getDevicePlaylist() {
			return this.devicePlaylist;
		}
		
		protected ArtisanPlaylist getDefaultPlaylist(){
			return defaultPlaylist;
		}

		//Helpers
		protected ArtisanPlaylist deepCopy(ArtisanPlaylist playlist){
			ObjectMapper defaultMapper = JacksonUtils.getDefaultMapper();

			ObjectWriter writer = JacksonUtils.getWriterForPlaylists();

			String stringCopy = "";
			ArtisanPlaylist copy = null;
			try {
				// A JSON round trip produces an independent object graph. The output uses the
				// playlist writer and the input uses the default mapper, and an empty string or
				// any exception yields null.
				stringCopy = writer.writeValueAsString(playlist);
				if(!TextUtils.isEmpty(stringCopy))
					copy = defaultMapper.readValue(stringCopy,
							new TypeReference<ArtisanPlaylist>() {});
			} catch (JsonProcessingException e) {
				ArtisanDebug.e("Error parsing playlist for copy", e);
			} catch (IOException e) {
				ArtisanDebug.e("Error parsing playlist for copy", e);
			}
			return copy;
		}
		
}
