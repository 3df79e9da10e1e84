/*
 * Requests the everybody playlist endpoint built from the configured base URL, reads the "url"
 * field of the JSON reply and passes it to the playlist manager's handleGotDefaultPlaylistUrl.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.network.HTTPUtils;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.webservice.WSRequest;

import java.io.IOException;

/**
 * Asks the API for the URL of the everybody (default) playlist, answered as {"url": "..."}.
 */
public class GetEverybodyPlaylistUrlOperation implements Runnable {

	private final IArtisanService service;

	public GetEverybodyPlaylistUrlOperation(IArtisanService service) {
		this.service = service;
	}

	@Override
	public void run() {
		String url;
		try {
			WSRequest request = new WSRequest(service.getArtisanAPI().getEverybodyPlaylistUrl());
			String body = HTTPUtils.addArtisanHeaders(request, service.getSystemInfo()).execute();
			// path never yields null, so a reply without a "url" field does not throw at this
			// point.
			url = JacksonUtils.getDefaultMapper().readTree(body).path("url").asText(null);
		} catch (IOException e) {
			// A failure is only logged; unlike the other download operations, no playlist manager
			// callback follows.
			ArtisanDebug.e("Everybody playlist URL could not be fetched", e);
			return;
		}
		service.getPlaylistManager().handleGotDefaultPlaylistUrl(url);
	}
}
