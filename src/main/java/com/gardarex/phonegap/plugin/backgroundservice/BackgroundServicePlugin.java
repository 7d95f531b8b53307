/*
 * Queues or runs the page's actions against one bound BackgroundService. The first call binds by
 * the class name in its args[0], calls made before the binding completes wait in pending, and
 * connected replays them in arrival order once the binder hands over the service. execute and
 * connected share the object's lock, so a call is either queued before the replay or runs directly
 * against the service once it is set.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the page's calls to a BackgroundService: args[0] names the service class, args[1] is
 * the action's argument. Each action answers {"Config": ..., "LatestResult": ...}.
 */
public class BackgroundServicePlugin extends CordovaPlugin {

	private static final List<String> ACTIONS = Arrays.asList("setConfiguration", "enableTimer", "disableTimer", "getStatus");

	private BackgroundService service;
	private ServiceConnection connection;
	private final List<Runnable> pending = new ArrayList<Runnable>();

	@Override
	public synchronized boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Returning false tells Cordova the action is unknown; getStatus passes through the
		// branches below unchanged and only reports.
		if (!ACTIONS.contains(action)) {
			return false;
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					if (action.equals("setConfiguration")) {
						// A missing or non-object args[1] throws JSONException, which is reported
						// through error instead of success.
						service.setConfig(args.getJSONObject(1));
					} else if (action.equals("enableTimer")) {
						service.enableTimer(args.getLong(1));
					} else if (action.equals("disableTimer")) {
						service.disableTimer();
					}
					// The status is read after the change, so setConfiguration and enableTimer
					// answer with the new state.
					JSONObject status = new JSONObject();
					status.put("Config", service.getConfig());
					status.put("LatestResult", service.getLatestResult());
					callbackContext.success(status);
				} catch (JSONException e) {
					callbackContext.error(e.getMessage());
				}
			}
		};
		if (service != null) {
			run.run();
		} else {
			pending.add(run);
			// Only the first queued call binds, so its args[0] picks the service class for every
			// later call.
			if (connection == null) {
				bind(args.getString(0));
			}
		}
		return true;
	}

	/** Starts the service, so that it outlives the page, and binds it. */
	private void bind(String serviceClassName) {
		Context context = cordova.getActivity().getApplicationContext();
		Intent intent = new Intent().setClassName(context, serviceClassName);
		// The service is started as well as bound, so unbinding in onDestroy leaves it running.
		context.startService(intent);
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				connected(((BackgroundService.ServiceBinder) binder).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	private synchronized void connected(BackgroundService service) {
		this.service = service;
		for (Runnable run : pending) {
			run.run();
		}
		pending.clear();
	}

	@Override
	public void onDestroy() {
		if (connection != null) {
			cordova.getActivity().getApplicationContext().unbindService(connection);
		}
	}
}
