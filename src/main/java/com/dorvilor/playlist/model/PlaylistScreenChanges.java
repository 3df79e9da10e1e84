/*
 * A HashMap of one screen's view changes that also manages their downloads. It lists which change
 * sets still need fetching, fills them in once fetched, and carries already downloaded change sets
 * over from an older copy of the screen.
 */
package com.dorvilor.playlist.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One screen's view changes by view id name, each with the URL of its change set and, once
 * downloaded, the change set itself.
 */
public class PlaylistScreenChanges extends HashMap<String, PlaylistViewChanges> {

	private static final long serialVersionUID = 1L;

	public Set<String> getChangeSetURLsToDownload() {
		// A set, so a URL shared by several views is fetched only once.
		Set<String> urls = new HashSet<String>();
		for (PlaylistViewChanges viewChanges : values()) {
			if (viewChanges.getChangeSet() == null && viewChanges.getChangeSetUrl() != null) {
				urls.add(viewChanges.getChangeSetUrl());
			}
		}
		return urls;
	}

	public void absorbDownloadedChangeSets(Map<String, PlaylistChangeSet> downloadedChangeSets) {
		for (PlaylistViewChanges viewChanges : values()) {
			PlaylistChangeSet changeSet = downloadedChangeSets.get(viewChanges.getChangeSetUrl());
			// A view that already has a change set keeps it, and views whose URL was not
			// downloaded stay empty.
			if (viewChanges.getChangeSet() == null && changeSet != null) {
				viewChanges.setChangeSet(changeSet);
			}
		}
	}

	/**
	 * Keeps the old screen's downloaded change set for each view whose change set URL is the same.
	 */
	public void absorbChangesForScreen(PlaylistScreenChanges oldScreenChanges) {
		for (Map.Entry<String, PlaylistViewChanges> entry : entrySet()) {
			PlaylistViewChanges oldViewChanges = oldScreenChanges.get(entry.getKey());
			PlaylistViewChanges viewChanges = entry.getValue();
			if (oldViewChanges != null && viewChanges.getChangeSetUrl() != null
					&& viewChanges.getChangeSetUrl().equals(oldViewChanges.getChangeSetUrl())) {
				// Copied even when the old change set is null, which replaces any set this view
				// already had.
				viewChanges.setChangeSet(oldViewChanges.getChangeSet());
			}
		}
	}

	/**
	 * The update's views replace this screen's views of the same id.
	 */
	public void merge(PlaylistScreenChanges update) {
		// Views missing from the update keep their current entries.
		putAll(update);
	}
}
