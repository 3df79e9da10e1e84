/*
 * Declares what a canvas manager offers: tracking the draft being edited, turning an activity's
 * views into a model (which may throw IOException), and uploading screenshots, drafts and the
 * icon. It also covers handling broadcast intents, looking up metadata for a view and switching
 * sleep on or off.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.dorvilor.reverseengineering.models.ViewMetaData;

import java.io.IOException;

public interface CanvasManager {
	
	public String  getCurrentlyEditingDraftId();
	public void setCurrentlyEditingDraftId(String currentlyEditingDraftId);
	public ReverseEngineeredView reverseEngineerViews(Activity activity)  throws IOException;
	public void populateMetadataHierarchy();
	public void uploadScreenShotWaitForAwsUrl();
	public void uploadScreenShot();
	public void sendScreenDefinitionUpdate();
	public void uploadDraft(String draftId);
	public void onReceive(Context context, Intent intent);
	public ViewMetaData getViewMetadataForView(View view);
	public void turnOnSleep();
	public void turnOffSleep();
	public void uploadIcon();
}
