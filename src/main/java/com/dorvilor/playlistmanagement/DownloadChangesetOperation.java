/*
 * Fetches each change set URL the playlist reports as still needed, one after another, and parses
 * each reply into a PlaylistChangeSet keyed by its URL. Only when every fetch succeeds are they
 * handed to the playlist in one absorbDownloadedChangeSets call. The result is then reported
 * through handleChangeSetDownloadComplete with the carried isDefault flag.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.network.HTTPUtils;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.PlaylistChangeSet;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.webservice.WSRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the change sets the playlist still lacks, puts them into it and hands it back.
 */
public class DownloadChangesetOperation implements Runnable {

	private final ArtisanPlaylist playlist;
	private final IArtisanService service;
	private final boolean isDefault;

	public DownloadChangesetOperation(ArtisanPlaylist playlist, IArtisanService service, boolean isDefault) {
		this.playlist = playlist;
		this.service = service;
		this.isDefault = isDefault;
	}

	@Override
	public void run() {
		Map<String, PlaylistChangeSet> downloaded = new HashMap<String, PlaylistChangeSet>();
		// One failed URL abandons the whole batch: the change sets already fetched are dropped and
		// the playlist is left unchanged before handlePlaylistError.
		try {
			for (String url : playlist.getChangeSetURLsToDownload()) {
				String body = HTTPUtils.addArtisanHeaders(new WSRequest(url), service.getSystemInfo()).execute();
				downloaded.put(url, JacksonUtils.getDefaultMapper().readValue(body, PlaylistChangeSet.class));
			}
		} catch (IOException e) {
			ArtisanDebug.e("Change set download failed", e);
			service.getPlaylistManager().handlePlaylistError();
			return;
		}
		// With no URLs to fetch, the map stays empty and completion is still reported.
		playlist.absorbDownloadedChangeSets(downloaded);
		service.getPlaylistManager().handleChangeSetDownloadComplete(playlist, isDefault);
	}
}
