/*
 * Tests PowerHook variables and blocks. apply() parses a power_hooks fragment, saves it and
 * reloads it, after which lookups must return the default, published or experimental value. The
 * anonymous block records each data and extraData map it runs with, so the lists show which value
 * each executeBlock call used. The other tests check equality with unset fields and the JSON body
 * built for uploading the hook configuration.
 */
package com.dorvilor.powerhooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvilor.ArtisanTestBase;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.playlist.model.ArtisanPlaylist;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerHookTest extends ArtisanTestBase {

	/**
	 * Entry i holds the arguments of the block's i-th run, so a call that does not run the block
	 * adds nothing.
	 */
	private final List<Map<String, String>> blockData = new ArrayList<Map<String, String>>();
	private final List<Map<String, Object>> blockExtras = new ArrayList<Map<String, Object>>();

	private final ArtisanBlock block = new ArtisanBlock() {
		@Override
		public void execute(Map<String, String> data, Map<String, Object> extraData) {
			blockData.add(data);
			blockExtras.add(extraData);
		}
	};

	/** Saves the playlist as a download would and applies it. */
	private void apply(String powerHooks) throws Exception {
		ArtisanPlaylist playlist = JacksonUtils.getDefaultMapper().readValue("{\"power_hooks\":" + powerHooks + "}",
				ArtisanPlaylist.class);
		// loadCurrentPlaylist reads back what savePlaylistToDisk wrote, and settle() follows so
		// the applied values are in place before the test reads them.
		service.getPlaylistManager().savePlaylistToDisk(playlist);
		service.getPlaylistManager().loadCurrentPlaylist();
		settle();
	}

	private static Map<String, String> data(String color) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("color", color);
		return data;
	}

	@Test
	public void variableGivesDefaultThenPublishedThenExperimentalValueAndIsViewedOnce() throws Exception {
		startTracking();
		PowerHookManager.registerVariable("greeting", "Greeting", "hello");
		assertEquals("hello", PowerHookManager.getVariableValue("greeting"));

		// The unregistered hook in the playlist must not be added, and the friendly name given at
		// registration must survive.
		apply("{\"single_values\":{\"greeting\":{\"value\":\"hi\"},\"unregistered\":{\"value\":\"x\"}}}");
		assertEquals("hi", PowerHookManager.getVariableValue("greeting"));
		assertFalse(PowerHookManager.getAllVariables().containsKey("unregistered"));
		assertEquals("Greeting", PowerHookManager.getAllVariables().get("greeting").getFriendlyName());

		// With the experiment running an hour either side of now, exp_value wins. Reading it twice
		// must store only one "Greetings Viewed by User" event.
		apply("{\"single_values\":{\"greeting\":{\"value\":\"hi\",\"exp_value\":\"hey\",\"experiment_name\":\"Greetings\","
				+ "\"start_date\":" + date(-HOUR) + ",\"end_date\":" + date(HOUR) + "}}}");
		assertEquals("hey", PowerHookManager.getVariableValue("greeting"));
		assertEquals("hey", PowerHookManager.getVariableValue("greeting"));
		settle();
		assertEquals("[Greetings Viewed by User]", column("SELECT action FROM events WHERE category = 'Custom'").toString());
	}

	@Test
	public void blockRunsTheAppsCodeWithCurrentDataAndExtraData() throws Exception {
		startTracking();
		// The first run uses the registered data, and the extra map is passed through as given.
		PowerHookManager.registerBlock("banner", "Banner", data("blue"), block);
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("screen", 3);
		PowerHookManager.executeBlock("banner", extra);
		// An unknown name must not run the block, so blockData still has one entry.
		PowerHookManager.executeBlock("unknown");
		assertEquals("[{color=blue}]", blockData.toString());
		assertEquals(extra, blockExtras.get(0));

		apply("{\"power_blocks\":{\"banner\":{\"value\":{\"color\":\"green\"}}}}");
		PowerHookManager.executeBlock("banner");
		assertEquals(data("green"), blockData.get(1));

		// With value null and an exp_value set, the run uses red, while the published value stays
		// green from the previous apply.
		apply("{\"power_blocks\":{\"banner\":{\"value\":null,\"exp_value\":{\"color\":\"red\"},\"experiment_name\":\"Banners\","
				+ "\"start_date\":" + date(-HOUR) + ",\"end_date\":" + date(HOUR) + "}}}");
		PowerHookManager.executeBlock("banner");
		assertEquals(data("red"), blockData.get(2));
		assertEquals(data("green"), PowerHookManager.getAllBlocks().get("banner").getPublishedValue());
		settle();
		assertEquals("[Banners Viewed by User]", column("SELECT action FROM events WHERE category = 'Custom'").toString());
	}

	@Test
	public void hooksWithUnsetValuesOrDatesCompare() throws Exception {
		assertEquals(new PowerHookVariable("Greeting", "hello"), new PowerHookVariable("Greeting", "hello"));
		// Blocks with the same name and data compare equal even when one has no block to run.
		assertEquals(new PowerHookBlock("Banner", data("blue"), block), new PowerHookBlock("Banner", data("blue"), null));
		PowerHookBlock dated = JacksonUtils.getDefaultMapper().readValue("{\"start_date\":1,\"end_date\":2}", PowerHookBlock.class);
		// A block with start and end dates must differ from one with none.
		assertFalse(new PowerHookBlock().equals(dated));
	}

	@Test
	public void uploadBodyCarriesTheAppAndTheHooksConfiguration() throws Exception {
		Map<String, PowerHookVariable> variables = new HashMap<String, PowerHookVariable>();
		variables.put("greeting", new PowerHookVariable("Greeting", "hello"));
		Map<String, PowerHookBlock> blocks = new HashMap<String, PowerHookBlock>();
		blocks.put("banner", new PowerHookBlock("Banner", data("blue"), block));

		// configuration is a JSON string nested inside the body, so it is parsed a second time.
		// config_settings holds the variables with their default_value, and code_blocks holds the
		// blocks.
		String json = JacksonUtils.getDefaultMapper().writeValueAsString(new PowerHookUpload(variables, blocks, "app1", "token", "1.2"));
		Map<?, ?> body = JacksonUtils.getDefaultMapper().readValue(json, Map.class);
		assertEquals("app1", body.get("app_id"));
		assertEquals("token", body.get("auth_token"));
		assertEquals("1.2", body.get("version"));
		Map<?, ?> configuration = JacksonUtils.getDefaultMapper().readValue((String) body.get("configuration"), Map.class);
		assertEquals("hello", ((Map<?, ?>) ((Map<?, ?>) configuration.get("config_settings")).get("greeting")).get("default_value"));
		assertTrue(((Map<?, ?>) configuration.get("code_blocks")).containsKey("banner"));
	}
}
