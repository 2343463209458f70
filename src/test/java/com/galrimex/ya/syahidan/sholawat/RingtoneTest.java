/*
 * Drives the audio screen's context menu to set a track as a default sound or to share it, and
 * checks the outcome through RingtoneManager's defaults, the content resolver's inserts, toasts
 * and started intents. openScreen mounts external storage and opens the screen with its playlist
 * before each test. choose builds a one-item menu with the given group and item id, passes it to
 * onContextItemSelected and idles. Each test sets write-settings access and storage permission
 * first, and those settings decide whether a dialog, a permission request or a SetRingtoneService
 * start follows.
 */
package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.*;
import static com.galrimex.ya.syahidan.sholawat.AudioListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;


/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from the context
 * menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private Audio281937 screen;

    @Before
    public void openScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = AudioListTest.startWithPlaylist().get();
    }

    /**
     * Only the group and item id matter here; the order is 0 and the title is empty.
     */
    private void choose(int group, int index) {
        screen.onContextItemSelected(new RoboMenu().add(group, index, 0, ""));
        idle();
    }

    /**
     * Write-settings access is an app op, not a runtime permission, so it is set through the
     * app-ops shadow for this app's uid and package, with MODE_ERRORED meaning refused.
     */
    private static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the current default for the given type; null means none has been set.
     */
    private static Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app(), type);
    }

    @Test
    public void ringtoneAlarmAndNotificationSoundBecomeTheCopiedTrack() throws Exception {
        allowWriteSettings(true);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        handleNext(SetRingtoneService.class);
        // available() on the resolver stream gives the copied size, so this checks the track's
        // bytes, not just that some default was set.
        assertEquals(16044, app().getContentResolver().openInputStream(defaultSound(RingtoneManager.TYPE_RINGTONE)).available());
        choose(3, 2);
        handleNext(SetRingtoneService.class);
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
        // The newest broadcast must be RINGTONE_SET, so the service reported success for the alarm
        // choice.
        assertEquals(SetRingtoneService.RINGTONE_SET, shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1).getAction());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web_song.wav", exchange -> {
            // This server sends a fixed length of 3000, so the copy made from the web track can be
            // checked against that size.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        AudioItem.Builder web = new AudioItem.Builder();
        web.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/web_song.wav";
        web.type = AudioItem.Type.URL;
        // Appended to the shown list so the menu can refer to it by its index.
        shown(screen).items.add(web.build());
        choose(2, 3);
        handleNext(SetRingtoneService.class);
        // Stopped only after the service has run, because the copy fetches the track over HTTP.
        server.stop(0);
        assertEquals(3000, app().getContentResolver().openInputStream(defaultSound(RingtoneManager.TYPE_NOTIFICATION)).available());
    }

    @Test
    public void writeSettingsAreAskedForFirstAndAllowedLaterCarriesOn() {
        allowWriteSettings(false);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings screen is started for a result; that result lets the pending choice carry
        // on.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Access is switched to allowed before RESULT_OK is delivered, so the screen finds it
        // allowed when the result returns.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        handleNext(SetRingtoneService.class);
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedStorageLiveStreamsPhonelessRingtonesAndMissingTracksSetNothing() {
        allowWriteSettings(true);
        choose(1, 0);
        // Answers the storage request raised by the choice above with a denial, after which no
        // SetRingtoneService may start.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(nextStart(SetRingtoneService.class));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioItem.Builder stream = new AudioItem.Builder();
        // The port is never meant to answer; the refusal shown by the toast depends only on the
        // SHOUTCAST type.
        stream.uri = "http://127.0.0.1:1/";
        stream.type = AudioItem.Type.SHOUTCAST;
        shown(screen).items.add(stream.build());
        choose(1, 3);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // With no phone type the ringtone choice is refused with a toast, while a notification
        // sound still goes through and the ringtone default stays unset.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
        assertNull(nextStart(SetRingtoneService.class));
        choose(2, 0);
        handleNext(SetRingtoneService.class);
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "/nowhere/missing.wav";
        missing.type = AudioItem.Type.FILE;
        shown(screen).items.add(missing.build());
        // Inserts are counted before the choice so the check afterwards shows that a missing file
        // adds no media row.
        int rows = shadowOf(app().getContentResolver()).getInsertStatements().size();
        choose(3, 4);
        handleNext(SetRingtoneService.class);
        assertEquals(rows, shadowOf(app().getContentResolver()).getInsertStatements().size());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTracksListeningText() {
        AudioItem.Builder tagged = new AudioItem.Builder();
        tagged.uri = "tagged.wav";
        tagged.title = "Song";
        tagged.artist = "Singer";
        tagged.album = "Album";
        tagged.year = "2018";
        tagged.type = AudioItem.Type.ASSET;
        shown(screen).items.set(0, tagged.build());
        choose(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the title with artist, album and year in parentheses, separated by
        // a comma and a space.
        assertEquals("Listening to Song (Singer, Album, 2018)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
