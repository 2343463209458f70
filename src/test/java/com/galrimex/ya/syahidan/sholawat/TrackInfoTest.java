/*
 * Opens the audio screen with its playlist before each test, asks for track info through the
 * context menu, and waits for the info dialog that replaces the progress dialog. addStation starts
 * a local Shoutcast status page on a free port and appends a stream item for it; its handler
 * blocks on the answer latch, and fetches counts how often it is asked. infoDialog polls while the
 * latest dialog is still the progress dialog, and field reads a dialog's text view, returning null
 * when that view is hidden. The station is stopped after each test.
 */
package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.*;
import static com.galrimex.ya.syahidan.sholawat.AudioListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from the context menu: the wait dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private ActivityController<Audio281937> controller;
    private HttpServer station;
    /**
     * Counts requests to the status page, so a test can show that a failed station is fetched only
     * once.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Released at once for a fixed code, or by the test itself for code 0, so a lookup can be held
     * in flight.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void openScreen() {
        controller = AudioListTest.startWithPlaylist();
    }

    @After
    public void closeStation() {
        if (station != null) {
            station.stop(0);
        }
    }

    /** A Shoutcast station on this machine whose status page answers with the given code (0: 200 once released). */
    private int addStation(int code) throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // The values 5, 4 and 128 and the trailing title are the ones
            // liveStreamShowsTheStationStatus expects to find in the dialog.
            byte[] body = "<HTML><body>5,1,10,100,4,128,Artist - Song</body></html>".getBytes("UTF-8");
            // Code 0 is sent as 200, and the body length is given so the response is not chunked.
            exchange.sendResponseHeaders(code != 0 ? code : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        if (code != 0) {
            answer.countDown();
        }
        AudioItem.Builder stream = new AudioItem.Builder();
        stream.uri = "http://127.0.0.1:" + station.getAddress().getPort();
        stream.title = "Radio";
        stream.description = "Live";
        stream.type = AudioItem.Type.SHOUTCAST;
        shown(controller.get()).items.add(stream.build());
        // The index of the item just appended, which askInfo uses as the menu item id.
        return shown(controller.get()).size() - 1;
    }

    private Dialog askInfo(int index) {
        // Group 6 with the item's index as id; the dialog returned is whatever shows right after,
        // which is the progress dialog while the lookup runs.
        controller.get().onContextItemSelected(new RoboMenu().add(6, index, 0, "Track info"));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the lookup off the main thread to open the info dialog. */
    private static Dialog infoDialog() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling each time so the lookup's result
        // can replace the progress dialog.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        // Maps an asset descriptor to a key built from its offset, so the metadata registered
        // below is found when the screen opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = controller.get().getAssets().openFd("Audio281937/sholawat_1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        assertTrue(askInfo(0) instanceof ProgressDialog);
        Dialog info = infoDialog();
        assertEquals("Sholawat One", field(info, R.id.title_text));
        assertEquals("Singer", field(info, R.id.artist_text));
        assertEquals("Album", field(info, R.id.album_text));
        assertEquals("2018", field(info, R.id.year_text));
        assertEquals("A short low tone", field(info, R.id.description_text));
        // An asset track has no station status, so that section stays hidden.
        assertNull(field(info, R.id.shoutcast_text));

        // After recreation the info dialog must be showing again with the same tags.
        controller.recreate();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Singer", field(again, R.id.artist_text));
    }

    @Test
    public void aLookupRestoredBeforeTheListLoadsShowsTheItem() throws Exception {
        CountDownLatch lookupWaits = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor with a task waiting on lookupWaits, so the lookup
        // queued by askInfo can't run until after the activity is rebuilt.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                lookupWaits.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        askInfo(0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The system shows a saved wait dialog again; Robolectric saves no dialogs, so the test does.
        Robolectric.buildActivity(Audio281937.class).setup(state).get().showDialog(3);
        // Releasing the blocker lets the queued lookup run against the rebuilt activity, whose
        // list has loaded by then.
        lookupWaits.countDown();
        assertEquals("Sholawat One", field(infoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheStationStatus() throws Exception {
        askInfo(addStation(200));
        Dialog info = infoDialog();
        // The item's title and the station's current song are joined by two line separators.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Artist - Song", field(info, R.id.title_text));
        String status = field(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("5 listeners (4 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void stationAnsweringNotFoundShowsTheItemAndIsNotFetchedAgain() throws Exception {
        int index = addStation(404);
        askInfo(index);
        Dialog info = infoDialog();
        assertEquals("Radio", field(info, R.id.title_text));
        // A 404 leaves the station section hidden and falls back to the item's own title and
        // description.
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("Live", field(info, R.id.description_text));
        info.dismiss();
        // Asking again must reuse the result: the dialog shows the item and fetches stays at 1.
        askInfo(index);
        idle();
        assertEquals("Radio", field(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, fetches.get());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheLookup() throws Exception {
        Dialog wait = askInfo(addStation(0));
        wait.cancel();
        idle();
        // The station answers only after the cancel, so a lookup that kept running would still
        // replace the progress dialog within the 300 ms wait.
        answer.countDown();
        Thread.sleep(300);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Cancelling also clears the screen's task reference, so a later request starts fresh.
        assertNull(controller.get().trackInfoTask);
    }
}
