/*
 * Holds a playlist bound from JSON by Jackson: power hook variables and blocks, in-code experiment
 * entries keyed by name, and canvas changes grouped by screen. When a field is null, its getter
 * returns a new empty collection, so writes to that returned collection are lost. A new playlist
 * takes over an old one's changes through absorbChangeSetsFrom. getChangeSetURLsToDownload then
 * lists what to fetch, and absorbDownloadedChangeSets hands the results to every screen. Running
 * variation ids are derived from the canvas changes and refreshed against the current UTC time.
 */
package com.dorvilor.playlist.model;

import android.text.TextUtils;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPlaylist {

	@JsonProperty("power_hooks")
	private PowerHooks powerhooks = new PowerHooks();

	/**
	 * Derived from the canvas changes rather than read from JSON, and updated in place without
	 * being cleared, so ids set through setVariationIdSet stay unless a view carrying them is
	 * visited.
	 */
	@JsonIgnore
	private Set<String> variationIds = new HashSet<String>();
	
	private boolean valid = true;
	
	@JsonProperty("in_code")
	private Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments;

	@JsonProperty("all_changes")
	private PlaylistCanvasChanges canvasChanges;

	public void setPowerhooks(PowerHooks powerhooks) {
		this.powerhooks = powerhooks;
	}

	public Map<String, ArtisanPlaylistInCodeEntry> getInCodeExperiments() {
		if (inCodeExperiments == null) {
			return new HashMap<String, ArtisanPlaylistInCodeEntry>();
		} else {
			return inCodeExperiments;
		}
	}

	public void setInCodeExperiments(
			Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments) {
		this.inCodeExperiments = inCodeExperiments;
	}

	public Set<String> getVariationIdSet() {
		// Refreshes first, then returns the live set, so a caller that changes it changes this
		// playlist's set.
		this.updateCurrentCanvasVariationIds();
		return variationIds;
	}

	public void setVariationIdSet(Set<String> variationIds) {
		this.variationIds = variationIds;
	}

	/**
	 * Joins the set without refreshing it, so the result reflects the last refresh. For {"a","b"}
	 * it yields "a,b" in HashSet order, and it returns null when the set was set to null.
	 */
	public String getVariationIds() {
		String stringVersion = null;
		if (this.variationIds != null) {
			stringVersion = TextUtils.join(",", variationIds);
		}
		return stringVersion;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@JsonIgnore
	public Map<String, PowerHookVariable> getPowerHookVariables() {
		if (powerhooks == null) {
			return new HashMap<String, PowerHookVariable>();
		} else {
			return powerhooks.getSingleValues();
		}

	}

	@JsonIgnore
	public void setPowerHookVariables(
			Map<String, PowerHookVariable> powerHookVariables) {
		powerhooks.setSingleValues(powerHookVariables);
	}

	@JsonIgnore
	public Map<String, PowerHookBlock> getPowerHookBlocks() {
		if (powerhooks == null) {
			return new HashMap<String, PowerHookBlock>();
		} else {
			return powerhooks.getPowerBlocks();
		}
	}

	@JsonIgnore
	public void setPowerHookBlocks(Map<String, PowerHookBlock> powerHookBlocks) {
		powerhooks.setPowerBlocks(powerHookBlocks);
	}

	public PlaylistCanvasChanges getCanvasChanges() {
		if (canvasChanges == null) {
			return new PlaylistCanvasChanges();
		} else {
			return canvasChanges;
		}
	}

	/**
	 * Walks only this playlist's screens. Each screen that also exists in the old playlist absorbs
	 * the old screen's changes, and screens found only in the old playlist are dropped.
	 */
	public void absorbChangeSetsFrom(ArtisanPlaylist oldPlaylist) {
		for (String screenName : getCanvasChanges().keySet()) {
			PlaylistScreenChanges oldScreenChanges = oldPlaylist
					.getCanvasChanges().get(screenName);
			if (oldScreenChanges != null) {
				PlaylistScreenChanges newScreenChanges = getCanvasChanges()
						.get(screenName);
				newScreenChanges.absorbChangesForScreen(oldScreenChanges);
			}
		}
	}

	@JsonIgnore
	public Set<String> getChangeSetURLsToDownload() {
		// A HashSet collapses a URL shared by several screens, so each URL appears once.
		Set<String> changeSetUrlsToDownload = new HashSet<String>();
		for (PlaylistScreenChanges screenChanges : getCanvasChanges().values()) {
			changeSetUrlsToDownload.addAll(screenChanges
					.getChangeSetURLsToDownload());
		}
		return changeSetUrlsToDownload;
	}

	public void absorbDownloadedChangeSets(
			Map<String, PlaylistChangeSet> downloadedChangeSets) {
		for (PlaylistScreenChanges screenChanges : getCanvasChanges().values()) {
			// Every screen receives the whole downloaded map.
			screenChanges.absorbDownloadedChangeSets(downloadedChangeSets);
		}
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof ArtisanPlaylist)) {
			return false;
		}

		ArtisanPlaylist rhs = (ArtisanPlaylist) o;
		if (this.isValid() != rhs.isValid()){
			return false;
		}
		Map<String, ArtisanPlaylistInCodeEntry> lhsInCodeExperiments = this
				.getInCodeExperiments();
		Map<String, ArtisanPlaylistInCodeEntry> rhsInCodeExperiments = rhs
				.getInCodeExperiments();

		// A key missing on the other side gives a null rhsEntry, which the entry's equals rejects.
		// Together with the size check below, this proves both maps hold the same keys.
		for (String key : this.getInCodeExperiments().keySet()) {
			ArtisanPlaylistInCodeEntry lhsEntry = lhsInCodeExperiments.get(key);
			ArtisanPlaylistInCodeEntry rhsEntry = rhsInCodeExperiments.get(key);
			if (!lhsEntry.equals(rhsEntry)) {
				return false;
			}
		}

		boolean inCodeExperimentsEqual = (lhsInCodeExperiments.keySet().size() == rhsInCodeExperiments
				.keySet().size());

		// Sizes are compared before the per-key loops, so that with equal counts and every left
		// key matching, the key sets are equal.
		boolean variableCountsEqual = (this.getPowerHookVariables().keySet().size() == rhs
				.getPowerHookVariables().keySet().size());
		boolean blockCountsEqual = (this.getPowerHookBlocks().keySet().size() == rhs
				.getPowerHookBlocks().keySet().size());
		if (!variableCountsEqual || !blockCountsEqual) {
			return false;
		}

		for (String key : this.getPowerHookVariables().keySet()) {
			PowerHookVariable lph = this.getPowerHookVariables().get(key);
			PowerHookVariable rph = rhs.getPowerHookVariables().get(key);
			if (!lph.equals(rph)) {
				return false;
			}
		}

		for (String key : this.getPowerHookBlocks().keySet()) {
			PowerHookBlock lph = this.getPowerHookBlocks().get(key);
			PowerHookBlock rph = rhs.getPowerHookBlocks().get(key);
			if (!lph.equals(rph)) {
				return false;
			}
		}

		boolean canvasChangesEqual = this.getCanvasChanges().equals(
				rhs.getCanvasChanges());

		if (inCodeExperimentsEqual && canvasChangesEqual) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Seed 53 and multiplier 37 fold in the fields that equals compares, with variation ids
		// left out. A null in-code map adds 0, as does an empty one, because an empty map hashes
		// to 0; this matches equals treating both alike.
		int result = 53;
		result = 37 * result + (this.isValid() ? 0 : 1);
		result = 37 * result
				+ (inCodeExperiments == null ? 0 : inCodeExperiments.hashCode());
		result = 37
				* result
				+ (getPowerHookVariables() == null ? 0 : getPowerHookVariables().hashCode());
		result = 37
				* result
				+ (getPowerHookBlocks() == null ? 0 : getPowerHookBlocks().hashCode());
		result = 37 * result
				+ (canvasChanges == null ? 0 : canvasChanges.hashCode());
		return result;

	}

	/**
	 * Merges the given canvas changes into this playlist, screen by screen,
	 * creating screen entries that do not exist yet.
	 */
	public void mergeCanvasChanges(PlaylistCanvasChanges canvasUpdateChanges) {
		// Without changes of its own, the playlist keeps a new set for the merge to fill.
		if (canvasChanges == null) {
			canvasChanges = new PlaylistCanvasChanges();
		}

		for (String screenName : canvasUpdateChanges.keySet()) {

			PlaylistScreenChanges canvasUpdateScreenChanges = canvasUpdateChanges
					.get(screenName);
			PlaylistScreenChanges existingScreenChanges = getCanvasChanges()
					.get(screenName);
			if (existingScreenChanges == null) {
				existingScreenChanges = new PlaylistScreenChanges();
				// The put reaches the stored set only because canvasChanges was made non-null
				// above; otherwise getCanvasChanges would return a throwaway instance.
				this.getCanvasChanges().put(screenName, existingScreenChanges);
			}
			existingScreenChanges.merge(canvasUpdateScreenChanges);
		}
	}

	/**
	 * sets all canvas and dynamic content changes
	 */
	public void setCanvasChanges(PlaylistCanvasChanges canvasChanges) {
		this.canvasChanges = canvasChanges;
	}

	public void updateCurrentCanvasVariationIds() {
		// Without canvas changes, the set is left exactly as it is, not emptied.
		if ( canvasChanges == null ){
			return;
		}
		Date now = ArtisanExperimentManager.getNowUTC();
		for (PlaylistScreenChanges screenChange : canvasChanges.values()) {
			for (PlaylistViewChanges viewChange : screenChange.values()) {
				Date start = viewChange.getStartDate();
				Date end = viewChange.getEndDate();
				// A view running now adds its variation id, and any other view removes it. When
				// two views share an id, the one visited last decides.
				if (ArtisanExperimentManager.isRunning(now, start, end)) {
					variationIds.add(viewChange.getVariationId());
				} else {
					variationIds.remove(viewChange.getVariationId());
				}
			}
		}
	}
}
