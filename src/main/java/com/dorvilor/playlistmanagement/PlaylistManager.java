/*
 * The contract the download operations report back through: the playlist fetch ends in
 * handlePlaylistDownloadComplete, the change set fetch in handleChangeSetDownloadComplete and the
 * everybody URL fetch in handleGotDefaultPlaylistUrl. A failed playlist or change set fetch ends
 * in handlePlaylistError. The isDefault flag a fetch was started with comes back unchanged in its
 * completion call.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.playlist.model.ArtisanPlaylist;

import java.util.Set;

/**
 * Downloads, saves and applies playlists, and answers which variants are running.
 */
public interface PlaylistManager {

	public boolean savePlaylistToDisk(ArtisanPlaylist playlist);

	public void handlePlaylistError();

	public void handlePlaylistDownloadComplete(ArtisanPlaylist playlist, boolean isDefault);

	public void handleChangeSetDownloadComplete(ArtisanPlaylist playlist, boolean isDefault);

	public boolean hasActiveTest();

	public Set<String> getVariants();

	public void fetchNewPlayList(String playlistURL);

	public void fetchNewPlayList(String playlistURL, boolean isDefault);

	public String getCurrentPlaylistURL();

	public void handleCanvasUpdate(CanvasPlaylistUpdate playlistUpdate);

	public void fetchEverybodyPlaylist();

	public void handleGotDefaultPlaylistUrl(String defaultPlaylistURL);

	public ArtisanPlaylist getDevicePlaylist();
}
