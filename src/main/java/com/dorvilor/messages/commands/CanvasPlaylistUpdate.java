/*
 * An editor update read by Jackson: a base set of canvas changes and the changes to apply over it.
 * Either is null when its key is missing, and other keys are ignored.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The editor's update of the canvas: the base changes and the changes made on top of them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CanvasPlaylistUpdate {

	@JsonProperty("canvas_base")
	private PlaylistCanvasChanges canvasBase;

	@JsonProperty("canvas_changes")
	private PlaylistCanvasChanges canvasChanges;

	public PlaylistCanvasChanges getCanvasBase() {
		return canvasBase;
	}

	public PlaylistCanvasChanges getCanvasChanges() {
		return canvasChanges;
	}
}
