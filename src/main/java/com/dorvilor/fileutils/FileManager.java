/*
 * Saves and loads the device playlist as one JSON file in the app's private files directory, using
 * the shared Jackson mapper in both directions. Every save replaces the whole file. Failures are
 * logged and reported as false or null instead of being thrown.
 */
package com.dorvilor.fileutils;

import android.content.Context;

import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the device playlist as JSON in the app's files directory.
 */
public class FileManager {

	private static final String PLAYLIST_FILE = "artisan_playlist.json";

	private final Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	private File playlistFile() {
		return new File(context.getFilesDir(), PLAYLIST_FILE);
	}

	public boolean savePlaylist(ArtisanPlaylist playlist) {
		try {
			// Writing through Jackson replaces any earlier contents of the file.
			JacksonUtils.getWriterForPlaylists().writeValue(playlistFile(), playlist);
			return true;
		} catch (IOException e) {
			ArtisanDebug.e("Playlist could not be saved", e);
			return false;
		}
	}

	/**
	 * @return the saved playlist, or null when none is saved or it can't be read
	 */
	public <T> T loadPlaylist(TypeReference<T> type) {
		File file = playlistFile();
		// A missing file returns null without logging anything.
		if (!file.exists()) {
			return null;
		}
		try {
			return JacksonUtils.getDefaultMapper().readValue(file, type);
		} catch (IOException e) {
			ArtisanDebug.e("Playlist could not be read", e);
			return null;
		}
	}
}
