/*
 * Hosts the app under Robolectric and holds the helpers that MiveMexTest imports. start launches
 * MainActivity and prints the loaded URL. When the parking property is set, it also prints three
 * one-second ticks with their notification, vibration and sound, then the status, the disable
 * answer and the notification left afterwards. The helpers share Robolectric's application:
 * bindService must come before the plugin's first call, and call idles the main looper so that
 * queued bindings and callbacks finish before it reads the answer.
 */
package com.mivemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Vibrator;

import com.gardarex.phonegap.plugin.backgroundservice.sample.MyService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: Robolectric stands for Android, the host that launches MainActivity, binds
 * MyService and plays sounds. Not a test; the README runs it with -Dtest=Start, and with
 * -Dparking=HelloTo it runs a countdown through the plugin as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The list is copy-on-write, so counting players while the create listener adds one cannot
     * throw ConcurrentModificationException.
     */
    static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("MainActivity loaded " + shadowOf(webView(controller.get())).getLastLoadedUrl());
        String parking = System.getProperty("parking");
        if (parking != null) {
            MyService service = bindService();
            registerSound();
            CordovaPlugin plugin = plugin(controller.get());
            // The property is passed as HelloTo unchanged; unlike MiveMexTest.session, no start
            // time or language is appended to it.
            System.out.println("setConfiguration: " + call(plugin, "setConfiguration", new JSONObject().put("HelloTo", parking)));
            System.out.println("enableTimer: " + call(plugin, "enableTimer", 1000));
            JSONObject result = null;
            // sounds holds the count from before each tick, so a sound is reported only if it
            // started during that tick.
            for (long tick = 0, sounds = 0; tick < 3; tick++, sounds = soundsStarted()) {
                result = tick(service, result);
                System.out.println("Notification: " + describe(notification())
                        + (vibrator().isVibrating() ? "; vibrates " + vibrator().getMilliseconds() + " ms" : "")
                        + (soundsStarted() > sounds ? "; alarm sound started" : ""));
                // Reset so that the next line reports only the next tick's vibration.
                ShadowVibrator.reset();
            }
            System.out.println("getStatus: " + call(plugin, "getStatus"));
            System.out.println("disableTimer: " + call(plugin, "disableTimer"));
            System.out.println("Notification: " + describe(notification()));
        }
        controller.destroy();
    }

    static SystemWebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    static CordovaPlugin plugin(MainActivity activity) {
        return webView(activity).getCordovaWebView().getPluginManager().getPlugin("BackgroundServicePlugin");
    }

    /** Binds MyService as Android's service manager would. */
    static MyService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        MyService service = Robolectric.setupService(MyService.class);
        // Makes bindService for MyService's component hand over this instance's binder, so the
        // plugin and the caller share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        return service;
    }

    /** Registers the alarm sound as a device's media framework would, and records each player. */
    static void registerSound() {
        // ShadowMediaPlayer needs media info registered for a data source before that source can
        // be prepared; here it is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.mivemex/" + R.raw.alarme),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        players.clear();
        // Each new player's shadow is recorded, so soundsStarted can count the players in the
        // STARTED state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Sends an action with the arguments the page sends; returns the answer, or null for an invalid action. */
    static JSONObject call(CordovaPlugin plugin, String action, Object... arg) throws Exception {
        PluginResult[] answer = new PluginResult[1];
        // args[0] is the service class name the plugin binds by, and the given values follow from
        // args[1].
        JSONArray args = new JSONArray().put(MyService.class.getName());
        for (Object value : arg) {
            args.put(value);
        }
        // The string overload is used, so Cordova parses the arguments from JSON as it does for a
        // call from the page.
        if (!plugin.execute(action, args.toString(), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result;
            }
        })) {
            return null;
        }
        // Idling runs main-looper work such as the service connection, which replays the queued
        // actions and fills answer.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(answer[0].getMessage());
    }

    /** Waits for the timer's next tick: a latest result other than previous. */
    static JSONObject tick(MyService service, JSONObject previous) throws InterruptedException {
        // The comparison is by reference, so a tick is detected only when it stores a different
        // object. It waits at most 200 × 50 ms = 10 s and then returns whatever is current, which
        // may still be previous.
        for (int wait = 0; wait < 200 && service.getLatestResult() == previous; wait++) {
            Thread.sleep(50);
        }
        return service.getLatestResult();
    }

    static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(8723);
    }

    static String text(Notification note) {
        return String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** What a user sees of a notification: its icon's name, title, text, and whether it is ongoing. */
    static String describe(Notification note) {
        // A null notification prints as removed, as the last line of start shows after
        // disableTimer.
        return note == null ? "removed" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(note.icon) + " \""
                + note.extras.getString(Notification.EXTRA_TITLE) + "\" \"" + text(note) + "\""
                + ((note.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " ongoing" : " not ongoing");
    }

    static ShadowVibrator vibrator() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
    }

    static long soundsStarted() {
        return players.stream().filter(player -> player.getState() == ShadowMediaPlayer.State.STARTED).count();
    }
}
