/*
 * Fetches the playlist at the URL the playlist manager currently holds, sends the library's
 * headers built from the device's system info, and parses the reply into an ArtisanPlaylist with
 * the shared Jackson mapper. The isDefault flag is only carried through to
 * handlePlaylistDownloadComplete. Any IOException ends the run with a log entry and
 * handlePlaylistError, and then no completion call is made. That covers a failed request, a status
 * outside 2xx and a body Jackson cannot parse.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.network.HTTPUtils;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.webservice.WSRequest;

import java.io.IOException;

/**
 * Downloads the playlist at the manager's current URL and hands it back; a failed download or an
 * unreadable body is reported as a playlist error.
 */
public class ArtisanDownloadPlaylistOperation implements Runnable {

	private final ArtisanPlaylistManager playlistManager;
	private final IArtisanService service;
	private final boolean isDefault;

	public ArtisanDownloadPlaylistOperation(ArtisanPlaylistManager playlistManager, IArtisanService service, boolean isDefault) {
		this.playlistManager = playlistManager;
		this.service = service;
		this.isDefault = isDefault;
	}

	@Override
	public void run() {
		ArtisanPlaylist playlist;
		try {
			WSRequest request = new WSRequest(playlistManager.getCurrentPlaylistURL());
			String body = HTTPUtils.addArtisanHeaders(request, service.getSystemInfo()).execute();
			playlist = JacksonUtils.getDefaultMapper().readValue(body, ArtisanPlaylist.class);
		} catch (IOException e) {
			ArtisanDebug.e("Playlist download failed", e);
			playlistManager.handlePlaylistError();
			return;
		}
		playlistManager.handlePlaylistDownloadComplete(playlist, isDefault);
	}
}
