/*
 * Captures either an activity's whole window or the app icon as a bitmap, saves it to a temp file
 * in the cache directory, and sends it to a target chosen by the UploadType. The window is drawn
 * on the UI thread, scaled to fit 500 by 500. Encoding, file writing and the transfer then run as
 * one task on the service's executor. captureAndUpload dereferences activity, so it needs the
 * five-argument constructor.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dorvilor.analytics.AnalyticsUtils;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ArtisanScreenShot {
	
	public enum UploadType{
		S3,
		REFLECTOR,
		ARTISANTOOLS;
	}
	
	private IArtisanService service = null;
	private Activity activity = null;
	private String serializedHierarchy = null;
	private String filename = null;
	private UploadType uploadType = UploadType.S3;
	
	public ArtisanScreenShot(IArtisanService service, UploadType type) {
		this.service = service;
		this.uploadType = type;
	}
	
	public ArtisanScreenShot(IArtisanService service, Activity activity, String serializedHierarchy,
			String filename, UploadType type) {
		this.service = service;
		this.activity = activity;
		this.serializedHierarchy = serializedHierarchy;
		this.filename = filename;
		this.uploadType = type;
	}
	
	/**
	 * Scales uniformly by the smaller ratio so the image keeps its aspect and fits the box. For
	 * example, a 1080 by 1920 view in a 500 by 500 box gives ratios 0.463 and 0.260, so the bitmap
	 * is 281 by 500. A zero-sized view has not been laid out, so it throws an ArtisanException
	 * rather than attempting a zero-sized bitmap.
	 */
	private Bitmap screenShot(View view, float bounding_box_width,float bounding_box_height) {
	    if(view.getWidth() == 0 || view.getHeight() == 0){
	      throw new ArtisanException("couldn't capture screenshot");
	    }
	    float width_ratio = bounding_box_width / view.getWidth();
	    float height_ratio = bounding_box_height / view.getHeight();
	    float scale_to_use = Math.min(width_ratio, height_ratio);
	    float scaled_width = view.getWidth() * scale_to_use;
	    float scaled_height = view.getHeight() * scale_to_use;
	    Bitmap bitmap = Bitmap.createBitmap((int) scaled_width, (int) scaled_height,Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    // The canvas is scaled so the view can draw in its own full-size coordinates into the
	    // smaller bitmap.
	    canvas.scale(scale_to_use, scale_to_use);
	    view.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * Returns null when uploadType matches no branch, for example when it is null. For S3, the key
	 * joins the app ID, screen name and filename, for example "apps/42/Main/shot.jpeg".
	 */
	public ArtisanUpload buildUpload(File screenShot) throws IOException{
		
		ArtisanUpload upload = null;
		
		if(uploadType == UploadType.ARTISANTOOLS){
			upload =
				  ArtisanUpload.apiIconUpload(
				      screenShot,service.getArtisanAPI().getAppUpdateUrl()
				  );
		}else if (uploadType == UploadType.REFLECTOR){
			String activityName = AnalyticsUtils.getScreenName(activity);
			String deviceId = service.getState().getCanvasSocketId();
			upload = ArtisanUpload.reflectorUpload(
			    screenShot, service.getArtisanAPI().getReflectorUploadUrl(),serializedHierarchy,deviceId,activityName);
		}else if (uploadType == UploadType.S3){
			String activityName = AnalyticsUtils.getScreenName(activity);
		    URL url = service.getState().getAwsBucketURL();
		    String key = "apps/" + service.getConfiguration().getAppID() + "/"
		              + activityName + "/" + filename;
		    upload = ArtisanUpload.s3Upload(screenShot, url.toString(), key);
		}
		return upload;
	}
	
	public void captureAndUpload(){
		final View v = activity.getWindow().getDecorView();
		// The view is drawn on the UI thread, and upload then moves compression and the network
		// transfer off it.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Bitmap b = screenShot(v,500,500);
				upload(b);
			}
		});
	}
	
	public void uploadIcon(){
		ApplicationInfo appInfo = service.getContext().getApplicationInfo();
		Drawable icon =
		    service.getContext().getPackageManager().getApplicationIcon(appInfo);
		Bitmap bitmap;
		// A BitmapDrawable already holds a bitmap, so that bitmap is reused without redrawing.
		if (icon instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) icon).getBitmap();
		} else {
			// An adaptive or vector icon is drawn into a bitmap of its own size.
			bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			icon.draw(canvas);
		}
		upload(bitmap);
	}
	
	/**
	 * ARTISANTOOLS uploads are written as lossless PNG. All other types are written as JPEG at
	 * quality 75, which gives smaller files.
	 */
	private void upload(final Bitmap bitmap){
		
		service.getExecutorService().submit(new Runnable(){
			@Override
			public void run() {
		        File outputDir = service.getContext().getCacheDir();
		        try {
					File screenShot;
					if (uploadType == UploadType.ARTISANTOOLS) {
					    screenShot = File.createTempFile("screenshot", ".png", outputDir);
					    FileOutputStream ostream = new FileOutputStream(screenShot);
					    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
					    ostream.close();
					}  
					else { 
					    screenShot = File.createTempFile("screenshot", ".jpeg", outputDir);
					    FileOutputStream ostream = new FileOutputStream(screenShot);
					    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, ostream);
					    ostream.close();
					}
			        ArtisanUpload upload = buildUpload(screenShot);
					
					// A null upload means buildUpload matched no type, so nothing is sent. A
					// failed transfer is not logged.
					if(upload != null){
						boolean success = upload.runTransfer();
						if(success){
							ArtisanDebug.d("screenshot successfully sent!");
						}
					}
		        } catch (IOException e) {
		        	// nothing reads the executor's Future, so the failure is logged here
		        	ArtisanDebug.e("couldn't save screenshot", e);
				}
			}
		});
	}
}
