/*
 * Holds a playlist's PowerHook variables and blocks in two maps keyed by id, which Jackson reads
 * and writes.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A playlist's PowerHooks: variables and blocks by id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PowerHooks {

	@JsonProperty("single_values")
	private Map<String, PowerHookVariable> singleValues = new HashMap<String, PowerHookVariable>();

	@JsonProperty("power_blocks")
	private Map<String, PowerHookBlock> powerBlocks = new HashMap<String, PowerHookBlock>();

	public Map<String, PowerHookVariable> getSingleValues() {
		return singleValues;
	}

	public void setSingleValues(Map<String, PowerHookVariable> singleValues) {
		this.singleValues = singleValues;
	}

	public Map<String, PowerHookBlock> getPowerBlocks() {
		return powerBlocks;
	}

	public void setPowerBlocks(Map<String, PowerHookBlock> powerBlocks) {
		// Stores the given map itself, so later changes to that map show here.
		this.powerBlocks = powerBlocks;
	}
}
