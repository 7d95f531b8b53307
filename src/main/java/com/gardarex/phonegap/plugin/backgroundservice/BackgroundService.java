package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A service that runs doWork() on a timer thread and keeps its latest result for the plugin.
 */
public abstract class BackgroundService extends Service {

	private final IBinder binder = new ServiceBinder();
	private Timer timer;
	private volatile JSONObject latestResult;

	/** Hands the bound service to the plugin. */
	public class ServiceBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		latestResult = initialiseLatestResult();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		cancelTimer();
		super.onDestroy();
	}

	/** Runs doWork() on a thread of its own, at once and then every {@code milliseconds} ms. */
	public synchronized void enableTimer(long milliseconds) {
		cancelTimer();
		timer = new Timer(getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				latestResult = doWork();
			}
		}, 0, milliseconds);
		onTimerEnabled();
	}

	public synchronized void disableTimer() {
		cancelTimer();
		onTimerDisabled();
	}

	public JSONObject getLatestResult() {
		return latestResult;
	}

	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	protected abstract JSONObject doWork();

	protected abstract JSONObject getConfig();

	protected abstract void setConfig(JSONObject config);

	protected abstract JSONObject initialiseLatestResult();

	protected abstract void onTimerEnabled();

	protected abstract void onTimerDisabled();
}
