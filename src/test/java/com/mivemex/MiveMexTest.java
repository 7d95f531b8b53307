/*
 * Drives MainActivity and the plugin the way the page does, and checks the notification, vibration
 * and alarm sound that each countdown state produces. Each test gets a fresh activity, a MyService
 * registered for binding and the activity's plugin, and close disables the timer before destroying
 * the activity. session feeds one configuration, enables a one-minute timer and waits for its
 * first tick, so the assertions read the state right after that tick.
 */
package com.mivemex;

import static com.mivemex.Start.call;
import static com.mivemex.Start.describe;
import static com.mivemex.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.gardarex.phonegap.plugin.backgroundservice.sample.MyService;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

/** The app as Cordova joins it; the countdown driven through the plugin as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MiveMexTest {

    private static final long MINUTE = 60000;

    private ActivityController<MainActivity> controller;
    private MyService service;
    private CordovaPlugin plugin;
    private JSONObject result;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The service is registered before the plugin's first call, so the plugin's bindService is
        // answered with this same instance.
        service = Start.bindService();
        plugin = Start.plugin(controller.get());
    }

    @After
    public void close() throws Exception {
        // Disabling first stops the timer thread before the activity and its plugin go away.
        call(plugin, "disableTimer");
        controller.destroy();
    }

    /** Starts a parking ("alarm;minutes;freeSeconds") at now + offset; returns the first tick's notification. */
    private Notification session(String parking, long offset, int language) throws Exception {
        // The start time is now plus offset, so a negative offset puts the session that far into
        // its parking: -26 minutes on a 30-minute parking leaves 4.
        call(plugin, "setConfiguration", new JSONObject().put("HelloTo", parking + ";" + (System.currentTimeMillis() + offset) + ";" + language));
        call(plugin, "enableTimer", MINUTE);
        // result holds the previous tick's object, so tick waits for a new one; it starts null
        // because JUnit builds a new test instance for each test.
        result = Start.tick(service, result);
        return Start.notification();
    }

    @Test
    public void opensTheParkingPageFromTheAssets() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(Start.webView(controller.get())).getLastLoadedUrl());
        assertNotNull(controller.get().getAssets().open("www/index.html"));
    }

    @Test
    public void countdownShowsTheTimeLeft() throws Exception {
        // With offset 0 on a 12-minute parking, the full 12 minutes are shown.
        Notification note = session("5;12;0", 0, 1);
        assertEquals("icon_p \"MiveMex\" \"Fin de stationnement dans 12 min.\" ongoing", describe(note));
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nearTheEndItVibratesAndSoundsTheAlarm() throws Exception {
        Start.registerSound();
        // Four minutes left, with 5 in the alarm field, gives the alert with a 2000 ms vibration
        // and exactly one started sound.
        Notification note = session("5;30;0", -26 * MINUTE, 1);
        assertEquals("alarme \"MiveMex\" \"Alerte : 4 min. avant fin de stationnement\" ongoing", describe(note));
        assertEquals(2000, Start.vibrator().getMilliseconds());
        assertEquals(1, Start.soundsStarted());
    }

    @Test
    public void atTheEndItSignalsAndCanBeDismissed() throws Exception {
        // Thirty-one minutes into a 30-minute parking gives the end notice, which can be dismissed
        // rather than being ongoing.
        Notification note = session("5;30;0", -31 * MINUTE, 1);
        assertEquals("fin \"MiveMex\" \"Votre stationnement est terminé !\" not ongoing", describe(note));
        assertTrue((note.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(Start.vibrator().isVibrating());
    }

    @Test
    public void stopRemovesTheNotificationAndANewSessionSoundsAgain() throws Exception {
        session("5;30;0", -26 * MINUTE, 1);
        call(plugin, "disableTimer");
        assertNull(Start.notification());
        // Clears the vibration state so the last assertion sees only the second session's
        // vibration.
        ShadowVibrator.reset();
        session("5;30;0", -26 * MINUTE, 1);
        assertTrue(Start.vibrator().isVibrating());
    }

    @Test
    public void statusAnswersConfigAndLatestMessageAndNoConfigPostsNothing() throws Exception {
        // With no setConfiguration, the status reports HelloTo as World, and a tick posts no
        // notification.
        call(plugin, "enableTimer", MINUTE);
        Start.tick(service, null);
        assertNull(Start.notification());
        JSONObject status = call(plugin, "getStatus");
        assertEquals("World", status.getJSONObject("Config").getString("HelloTo"));
        assertTrue(status.getJSONObject("LatestResult").getString("Message")
                .matches("Hello World - its currently \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void minutesLeftAreRoundedToTheNearest() throws Exception {
        // 29 s left round to 0 min: the under-one-minute alert.
        assertEquals("Alerte : moins de 1 min. avant fin de stationnement", text(session("1;1;0", -31000, 1)));
        call(plugin, "disableTimer");
        // 3690 s of parking from 10 s on: 61.5 to 61.7 min left round to 62, shown as 01:02.
        assertEquals("Fin de stationnement dans 01:02", text(session("0;60;90", 10000, 1)));
    }

    @Test
    public void eachLanguageHasItsTexts() throws Exception {
        String[][] texts = {
            {"Einde parkeertijd over 12 min.", "Alarm: 4 min. voor einde parkeertijd", "Uw parkeertijd is verstreken!"},
            {"End of parking in 12 min.", "Alert: 4 min. before end of parking", "Your parking is finished!"},
            {"Ende des Parkens in 12 min.", "Warnung: 4 Min. vor Ende des Parkens", "Ihr Parkplatz ist abgeschlossen!"}};
        // Languages 2 to 4 map to rows 0 to 2 of texts, and each round ends by disabling the timer
        // so the next language starts clean.
        for (int language = 2; language <= 4; language++) {
            // Each session enables the timer again, which cancels the running one, and result
            // chains so each assertion waits for a fresh tick.
            assertEquals(texts[language - 2][0], text(session("5;12;0", 0, language)));
            assertEquals(texts[language - 2][1], text(session("5;30;0", -26 * MINUTE, language)));
            assertEquals(texts[language - 2][2], text(session("5;30;0", -31 * MINUTE, language)));
            call(plugin, "disableTimer");
        }
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // stopTimer is not in the plugin's action list, so execute returns false and call answers
        // null.
        assertNull(call(plugin, "stopTimer"));
    }
}
