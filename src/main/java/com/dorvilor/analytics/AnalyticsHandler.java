/*
 * Saves analytics events through the DAO on a dedicated background thread and records the session
 * and its session-scoped variables. saveEvent queues a message, and handleMessage, on that thread,
 * first stores the event's SESSION variables against the service's current session and then saves
 * the event. stopTracker waits until everything queued before it has been handled.
 */
package com.dorvilor.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dorvilor.analytics.dao.IAnalyticsDao;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Saves analytics events through the DAO. Its queue runs on its own HandlerThread: a queued event
 * is saved there the same way a synchronous one is saved at once.
 */
public class AnalyticsHandler extends Handler {

	/**
	 * The only message code handleMessage acts on; other codes are ignored.
	 */
	private static final int SAVE_EVENT = 1;

	private final IArtisanService service;
	private final IAnalyticsDao analyticsDao;

	public AnalyticsHandler(IArtisanService service, IAnalyticsDao analyticsDao) {
		// The thread is started before super receives its looper, and HandlerThread.getLooper
		// blocks until the looper exists, so the handler is never built without one.
		super(startThread());
		this.service = service;
		this.analyticsDao = analyticsDao;
	}

	private static Looper startThread() {
		HandlerThread thread = new HandlerThread("ArtisanAnalytics");
		thread.start();
		return thread.getLooper();
	}

	/**
	 * Returns whether the message was queued, not whether the event was stored; the DAO's result
	 * is dropped on the handler thread.
	 */
	public boolean saveEvent(AnalyticsEvent event) {
		return sendMessage(obtainMessage(SAVE_EVENT, event));
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == SAVE_EVENT) {
			AnalyticsEvent event = (AnalyticsEvent) msg.obj;
			// Session variables go in before the event, under the service's current session rather
			// than the event's own session.
			registerAllSessionVariables(event.getAnalyticsVariables());
			synchronousSaveEvent(event);
		}
	}

	/**
	 * Runs on the calling thread and saves only the event row; it does not store session variables
	 * the way handleMessage does.
	 */
	public boolean synchronousSaveEvent(AnalyticsEvent event) {
		return analyticsDao.saveEvent(event);
	}

	/**
	 * Stores the SESSION-scoped variables of the list for the current session.
	 */
	public void registerAllSessionVariables(List<AnalyticsVariable> variables) {
		// The list must be non-null. If no variable has SESSION scope, the DAO is still called and
		// records the session with no variables.
		List<AnalyticsVariable> sessionVariables = new ArrayList<AnalyticsVariable>();
		for (AnalyticsVariable variable : variables) {
			if (variable.getScope() == VariableScope.SESSION) {
				sessionVariables.add(variable);
			}
		}
		analyticsDao.saveSessionVariables(service.getSession(), sessionVariables);
	}

	public void startTracker(ArtisanConfigOption.AnalyticsProperty analyticsProperty) {
		// Records the service's current session; calling again for the same session adds no second
		// row.
		analyticsDao.saveSession(service.getSession());
	}

	/**
	 * Returns once every event queued before the call has been written out.
	 */
	public void stopTracker() {
		// The queue is FIFO, so the posted runnable runs only after every message queued before
		// it. The wait is capped at 10 seconds, and the method returns after that either way.
		final CountDownLatch written = new CountDownLatch(1);
		post(new Runnable() {
			@Override
			public void run() {
				written.countDown();
			}
		});
		try {
			written.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
