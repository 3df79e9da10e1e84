/*
 * Tests ArtisanScreenShot's uploads against the base class's local server by searching the
 * recorded multipart bodies as text. It covers a screenshot sent to the bucket URL and to the
 * reflector, the app icon sent as PNG from both a plain and an adaptive drawable, and two failure
 * cases: an activity that was never laid out, and a transfer to a stopped server.
 */
package com.dorvilor.viewmanagement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.dorvilor.ArtisanTestBase;
import com.dorvilor.error.ArtisanException;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ArtisanScreenShotTest extends ArtisanTestBase {

	private static final String SCREEN = "com.dorvilor.ArtisanTestBase.ShowingActivity";

	/**
	 * Settles pending work before reading the body. ISO-8859-1 maps every byte to one char, so
	 * binary image bytes decode without error and the multipart field names stay searchable.
	 */
	private String postedText(String path) throws Exception {
		settle();
		return new String(posted(path), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void screenShotIsPostedToTheBucketAndToTheReflectorWithItsFields() throws Exception {
		startTracking();
		// The bucket URL sets where the S3 upload goes, and the socket id must then appear in the
		// reflector body.
		service.getState().setAwsBucketURL(new URL(baseUrl + "/bucket"));
		service.getState().setCanvasSocketId("socket7");
		// setup() runs the full lifecycle, so the view has a size and can be captured.
		Activity activity = Robolectric.buildActivity(ShowingActivity.class).setup().get();
		settle();

		new ArtisanScreenShot(service, activity, null, "shot.jpeg", ArtisanScreenShot.UploadType.S3).captureAndUpload();
		String s3 = postedText("bucket");
		// The expected key is apps/app1/, then the activity's class name, then the file name.
		assertTrue(s3, s3.contains("apps/app1/" + SCREEN + "/shot.jpeg") && s3.contains("name=\"file\""));

		new ArtisanScreenShot(service, activity, "{\"views\":[]}", "shot.jpeg", ArtisanScreenShot.UploadType.REFLECTOR)
				.captureAndUpload();
		String reflector = postedText("apps/app1/reflector");
		assertTrue(reflector, reflector.contains("{\"views\":[]}") && reflector.contains("socket7")
				&& reflector.contains(SCREEN) && reflector.contains("name=\"screenshot\""));
	}

	@Test
	public void iconIsPostedAsPngToTheAppUpdateUrl() throws Exception {
		startTracking();
		shadowOf(service.getContext().getPackageManager()).setApplicationIcon(service.getContext().getPackageName(),
				new BitmapDrawable(service.getContext().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		new ArtisanScreenShot(service, ArtisanScreenShot.UploadType.ARTISANTOOLS).uploadIcon();
		String icon = postedText("apps/app1/icon");
		assertTrue(icon, icon.contains("name=\"icon\"") && icon.contains(".png\""));

		// Deleted so the next check reads the second icon post, not the one left by the first.
		new File(folder.getRoot(), "apps/app1/icon").delete();
		// The adaptive icon has a null background and a 108x108 foreground; it must still come out
		// as PNG.
		shadowOf(service.getContext().getPackageManager()).setApplicationIcon(service.getContext().getPackageName(), new AdaptiveIconDrawable(
				null, new BitmapDrawable(service.getContext().getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888))));
		new ArtisanScreenShot(service, ArtisanScreenShot.UploadType.ARTISANTOOLS).uploadIcon();
		assertTrue(postedText("apps/app1/icon").contains(".png\""));
	}

	@Test
	public void viewNotLaidOutCannotBeCapturedAndAFailedTransferReportsFalse() throws Exception {
		startTracking();
		// Only create() runs here, so the view is never laid out, unlike in the first test.
		final Activity activity = Robolectric.buildActivity(ShowingActivity.class).create().get();
		assertThrows(ArtisanException.class, () -> new ArtisanScreenShot(service, activity, null, "shot.jpeg",
				ArtisanScreenShot.UploadType.S3).captureAndUpload());

		File file = folder.newFile("shot.jpeg");
		// With the server stopped, the transfer must report false instead of throwing.
		server.stop(0);
		assertFalse(ArtisanUpload.s3Upload(file, baseUrl + "/bucket", "key").runTransfer());
	}
}
