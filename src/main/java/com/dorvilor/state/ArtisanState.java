/*
 * Holds flags and values the managers share: whether the library is active, edit mode, the editing
 * screen flag, a canvas socket id and a bucket URL. Only the two edit setters notify others,
 * through a local broadcast that ArtisanService registers the playlist manager for; the other
 * setters change their values silently.
 */
package com.dorvilor.state;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.net.URL;

/**
 * The library's running state. Changing edit mode or the editing screen sends the local broadcast
 * BROADCAST_STATE_CHANGED with the matching extra.
 */
public class ArtisanState {

	/**
	 * Receivers tell which flag changed by which of the two extra keys the intent carries.
	 */
	public final static String BROADCAST_STATE_CHANGED = "ArtisanStateChanged";
	public final static String EDIT_MODE_CHANGED = "editModeChanged";
	public final static String EDITING_SCREEN_CHANGED = "editingScreenChanged";

	private final Context context;
	/**
	 * Fixed at construction from the configuration.
	 */
	private final boolean permanentlyDisabled;
	private boolean active;
	private boolean editMode;
	private boolean editingScreen;
	private String canvasSocketId;
	private URL awsBucketURL;

	public ArtisanState(Context context, boolean permanentlyDisabled) {
		this.context = context;
		this.permanentlyDisabled = permanentlyDisabled;
	}

	/**
	 * Sent on every call to either edit setter, even when the value is unchanged.
	 */
	private void broadcastChange(String extra, boolean value) {
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(extra, value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Sends no broadcast; ArtisanService sets this once from the permanently disabled flag.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		broadcastChange(EDIT_MODE_CHANGED, editMode);
	}

	public boolean isEditingScreen() {
		return editingScreen;
	}

	public void setEditingScreen(boolean editingScreen) {
		this.editingScreen = editingScreen;
		broadcastChange(EDITING_SCREEN_CHANGED, editingScreen);
	}

	public boolean isPermanentlyDisabled() {
		return permanentlyDisabled;
	}

	public String getCanvasSocketId() {
		return canvasSocketId;
	}

	public void setCanvasSocketId(String canvasSocketId) {
		this.canvasSocketId = canvasSocketId;
	}

	public URL getAwsBucketURL() {
		return awsBucketURL;
	}

	public void setAwsBucketURL(URL awsBucketURL) {
		this.awsBucketURL = awsBucketURL;
	}
}
