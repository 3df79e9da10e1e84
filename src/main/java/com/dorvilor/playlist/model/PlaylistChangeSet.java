/*
 * Read from JSON by Jackson and written onto one view by applyTo, which ChangeManager calls on the
 * main thread as view changes require.
 */
package com.dorvilor.playlist.model;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The new values a change gives a view's properties; an absent property is left as it is.
 * Colours are "#RRGGBB" or "#AARRGGBB".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistChangeSet {

	@JsonProperty("text")
	private String text;

	@JsonProperty("text_color")
	private String textColor;

	@JsonProperty("background_color")
	private String backgroundColor;

	/**
	 * A Boolean rather than a boolean, so a missing key stays null and leaves visibility alone.
	 */
	@JsonProperty("hidden")
	private Boolean hidden;

	public void applyTo(View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (text != null) {
				textView.setText(text);
			}
			if (textColor != null) {
				// Color.parseColor throws IllegalArgumentException for a colour string it cannot
				// parse, and nothing here catches it.
				textView.setTextColor(Color.parseColor(textColor));
			}
		}
		if (backgroundColor != null) {
			view.setBackgroundColor(Color.parseColor(backgroundColor));
		}
		if (hidden != null) {
			// true hides the view with GONE, so it gives up its space; false shows it.
			view.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
}
