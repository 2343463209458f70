/*
 * Robolectric tests of how Audio281937 and Audio281937_PlaylistManager load, expand, save and
 * report the screen's playlist. The screen asks the manager by starting it with LOAD, EXPAND, SAVE
 * or CANCEL intents; the tests run those starts by hand through AppTestSupport and then check the
 * status the manager stores, the broadcasts it sends and the Playlist the screen's adapter holds.
 * startWithPlaylist gives a test a screen whose list is ready.
 */
package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The audio screen's playlist, kept in a file through Audio281937_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    /**
     * Prefix of the manager's actions, as in action.LOAD, and of its broadcasts, as in
     * broadcast.ERROR.
     */
    private static final String MANAGER = "com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.";
    /**
     * Prefix of the extras the manager's intents and broadcasts carry.
     */
    private static final String EXTRA = "com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.";

    static Playlist shown(Audio281937 screen) {
        // The Playlist the recycler's adapter holds, which is what the screen shows.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static String lastStatus(String broadcast) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Searches from the newest broadcast back, so the status comes from the latest one with
        // that name; null when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((MANAGER + "broadcast." + broadcast).equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra(EXTRA + "STATUS");
            }
        }
        return null;
    }

    private static MenuItem refreshItem(Audio281937 screen) {
        // The toolbar's refresh item, whose action view the tests expect expanded while an expand
        // is running.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Starts the screen and lets the manager load or expand its playlist. */
    static ActivityController<Audio281937> startWithPlaylist() {
        ActivityController<Audio281937> controller = startAudioScreen();
        // Runs the first request the screen made while starting.
        handleNext(Audio281937_PlaylistManager.class);
        // NOT_FOUND means the first request found no saved list and a second request is queued to
        // build one; that one is run as well.
        if (Audio281937_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.NOT_FOUND) {
            handleNext(Audio281937_PlaylistManager.class);
        }
        return controller;
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsWithStoredModes() {
        Audio281937 first = startWithPlaylist().get();
        // First start: no saved file exists, so the three tracks are expanded from resources and
        // then saved.
        assertEquals(3, shown(first).size());
        assertEquals("Sholawat Three", shown(first).getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio281937_PlaylistManager.readStatus(first));
        // The saved file in the app's files directory is what the second start reads.
        assertTrue(new File(first.getFilesDir(), "Audio281937_playlist.json").exists());

        // A repeat mode stored in the screen's preferences must be applied to a list loaded from
        // the file.
        first.getSharedPreferences("com.galrimex.ya.syahidan.sholawat.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // A second screen in the same test finds the file, so its one LOAD request yields FRESH.
        Audio281937 second = startAudioScreen().get();
        handleNext(Audio281937_PlaylistManager.class);
        assertEquals(PlaylistStatus.FRESH, Audio281937_PlaylistManager.readStatus(second));
        assertEquals(3, shown(second).size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(second).repeatMode);
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        Audio281937 screen = startWithPlaylist().get();
        File file = new File(screen.getFilesDir(), "Audio281937_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // 2 * 86400000 ms, two days before now.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the savedTime value is rewritten; the rest of the JSON stays as it was saved.
            out.write(json.replaceFirst("\"savedTime\":\\d+", "\"savedTime\":" + twoDaysAgo).getBytes("UTF-8"));
        }
        // A LOAD sent directly, naming the file through the FILENAME extra.
        Intent load = new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio281937_playlist.json");
        handle(Audio281937_PlaylistManager.class, load);
        assertEquals(PlaylistStatus.STALE, Audio281937_PlaylistManager.readStatus(screen));
        // A stale file is reported by the PLAYLIST_NOT_LOADED broadcast with status STALE, and a
        // new EXPAND request is queued.
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(MANAGER + "action.EXPAND", nextStart(Audio281937_PlaylistManager.class).getAction());
    }

    @Test
    public void missingFilenameAndCancelEndInTheirErrors() {
        // A LOAD with no FILENAME extra must broadcast ERROR with ERROR_LOADING, and a SAVE
        // without one gives ERROR_SAVING.
        handle(Audio281937_PlaylistManager.class, new Intent(MANAGER + "action.LOAD"));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        handle(Audio281937_PlaylistManager.class, new Intent(MANAGER + "action.SAVE"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));

        // The manager expands into a playlist set statically, here an empty one.
        Audio281937_PlaylistManager.setPlaylist(new Playlist.Builder("Audio281937/list", "List").build());
        // The four extras name the resource arrays holding each track's file, title, description
        // and type.
        Intent expand = new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio281937_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio281937_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio281937_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio281937_track_types);
        Audio281937_PlaylistManager manager = handle(Audio281937_PlaylistManager.class, expand);
        // A CANCEL delivered to the same instance makes its next expand end as cancelled.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
        // Counts the broadcasts so far, to check the cancelled expand sends exactly one more.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        manager.onHandleIntent(expand);
        idle();
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        // Only the error broadcast is sent; a cancelled expand sends nothing else.
        assertEquals(sent + 1, shadowOf(app()).getBroadcastIntents().size());
    }

    @Test
    public void refreshShowsProgressUntilTheExpandEnds() {
        Audio281937 screen = startWithPlaylist().get();
        MenuItem refresh = refreshItem(screen);
        // Selecting refresh must expand the item's action view at once, before the queued request
        // has run.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Running the queued EXPAND ends it, and the item collapses.
        handleNext(Audio281937_PlaylistManager.class);
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        // With no playlist set, the expand fails with ERROR_EXPANDING, and the item must still
        // collapse.
        Audio281937_PlaylistManager.setPlaylist(null);
        handleNext(Audio281937_PlaylistManager.class);
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void restartExpandsAnExpandedListAndReloadsASavedOne() {
        ActivityController<Audio281937> controller = startWithPlaylist();
        // Stopping the screen asks the manager to SAVE; that start is run here so the next check
        // sees the restart's request.
        controller.pause().stop();
        handleNext(Audio281937_PlaylistManager.class); // the SAVE onStop asks for
        // With the list saved, the restart asks to reload it from the file.
        controller.restart();
        assertEquals(MANAGER + "action.LOAD", nextStart(Audio281937_PlaylistManager.class).getAction());
        // Forces the manager's stored status to EXPANDED, as if the list had just been expanded
        // rather than loaded.
        controller.get().getSharedPreferences("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDED").commit();
        controller.pause().stop();
        // Stopping still asks for a SAVE, which this time is not run, so the status stays
        // EXPANDED.
        assertEquals(MANAGER + "action.SAVE", nextStart(Audio281937_PlaylistManager.class).getAction());
        controller.restart();
        // With status EXPANDED, the restart asks to EXPAND again instead of loading.
        assertEquals(MANAGER + "action.EXPAND", nextStart(Audio281937_PlaylistManager.class).getAction());
    }
}
