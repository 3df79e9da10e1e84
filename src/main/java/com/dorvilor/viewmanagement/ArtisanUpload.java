/*
 * Builds the multipart body at construction through one of three factories and sends it with
 * runTransfer, which returns whether WSRequest finished without an IOException.
 */
package com.dorvilor.viewmanagement;

import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.webservice.WSRequest;

import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;

/**
 * A multipart POST of an image file with its text fields, to the API or the upload bucket.
 */
public class ArtisanUpload {

	private final String url;
	private final MultipartEntityBuilder body = MultipartEntityBuilder.create();

	/**
	 * @param fields name and value pairs, sent before the file; null values are left out
	 */
	private ArtisanUpload(String url, String fileField, File file, String... fields) {
		this.url = url;
		// Fields are read two at a time, name then value; e.g. reflectorUpload with a null
		// deviceId sends only hierarchy and activity_name, then the screenshot.
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				body.addTextBody(fields[i], fields[i + 1]);
			}
		}
		body.addBinaryBody(fileField, file);
	}

	public static ArtisanUpload apiIconUpload(File icon, String url) {
		// The icon upload carries no text fields, only the file part named icon.
		return new ArtisanUpload(url, "icon", icon);
	}

	public static ArtisanUpload reflectorUpload(File screenShot, String url, String hierarchy, String deviceId,
			String activityName) {
		return new ArtisanUpload(url, "screenshot", screenShot, "hierarchy", hierarchy, "device_id", deviceId,
				"activity_name", activityName);
	}

	public static ArtisanUpload s3Upload(File screenShot, String url, String key) {
		return new ArtisanUpload(url, "file", screenShot, "key", key);
	}

	/**
	 * @return whether the server took the upload (a 2xx answer)
	 */
	public boolean runTransfer() {
		try {
			// The reply text is discarded; body.build() runs on each call, so every transfer
			// builds a new entity from the same builder.
			new WSRequest(url, body.build()).execute();
			return true;
		} catch (IOException e) {
			ArtisanDebug.e("Upload to " + url + " failed", e);
			return false;
		}
	}
}
