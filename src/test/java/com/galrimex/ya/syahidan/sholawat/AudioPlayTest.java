/*
 * Robolectric tests of playback: the screen's controls start AudioService with intents, the tests
 * hand each one to the bound instance with deliverToAudioService, and then check the service's
 * state and the views its broadcasts update. Every test begins with the second of three two-second
 * tracks playing; advancing the main looper's clock stands in for play time, so a track ends after
 * 2000 ms of idling.
 */
package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.*;
import static com.galrimex.ya.syahidan.sholawat.AudioListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playing the playlist: the screen's controls, AudioService and its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

    /**
     * The screen set up before each test, already playing its second track.
     */
    private Audio281937 screen;

    @Before
    public void openScreen() {
        // Must be set before the screen starts, so every track the service prepares gets these
        // timings.
        knownTracks();
        screen = AudioListTest.startWithPlaylist().get();
        // The recycler's first child is a ListView holding the rows; it is measured and laid out
        // by hand so its rows exist and can be clicked.
        ListView list = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Row index 1 is the second track, "Sholawat Two".
        list.getChildAt(1).performClick();
        // The tap only asks to start AudioService; delivering that start makes it play.
        deliverToAudioService();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private static void play(long millis) {
        // Advances the main looper's clock and runs whatever falls due, so playback moves on by
        // that many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysItAndPauseThenPlayResumes() {
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Sholawat Two", audioService.getCurrentItem().title);
        assertEquals("Sholawat Two", text(R.id.track_title));
        // The 2000 ms duration shows as "0:02" and is also the seek bar's maximum.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // 1200 ms in, then pause; resuming must continue from there rather than restart the track.
        play(1200);
        click(R.id.pause);
        deliverToAudioService();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        deliverToAudioService();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Sholawat Two", audioService.getCurrentItem().title);
        assertTrue(audioService.getCurrentPosition() >= 1200);
    }

    @Test
    public void nextAndPrevGoThroughTheServiceOnlyForItsPlaylist() {
        // Each control only queues a start; nothing changes until it is delivered.
        click(R.id.next);
        deliverToAudioService();
        assertEquals("Sholawat Three", audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        click(R.id.prev);
        deliverToAudioService();
        // Two steps back from the third track reach the first.
        click(R.id.prev);
        deliverToAudioService();
        assertEquals("Sholawat One", audioService.getCurrentItem().title);

        // Once the service plays a list other than the screen's, next sends no start and the
        // screen's own list does not move.
        audioService.setPlaylist(new Playlist.Builder("other", "Other").build());
        click(R.id.next);
        assertNull(nextStart(AudioService.class));
        assertEquals(1, shown(screen).getCurrentIndex());
    }

    @Test
    public void eachRepeatModeActsAtATracksEnd() {
        // Each tap steps the mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again; 2100 ms lets one
        // 2000 ms track end with margin.
        click(R.id.indicator_repeat); // ONE_TRACK
        play(2100);
        // ONE_TRACK replays the same track and keeps playing.
        assertEquals("Sholawat Two", audioService.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        click(R.id.indicator_repeat); // ALL_TRACKS
        play(2100);
        play(2100);
        // ALL_TRACKS: from the second track, two ends move to the third and then wrap to the
        // first.
        assertEquals("Sholawat One", audioService.getCurrentItem().title);
        click(R.id.indicator_repeat); // OFF
        // OFF: three ends go from the first track to the third and then stop after it; the list
        // stays on index 2 and play shows again.
        play(2100);
        play(2100);
        play(2100);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals(2, shown(screen).getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnError() {
        // An ASSET track whose file does not exist, put in place of the first track and made
        // current.
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "missing.wav";
        missing.title = "Missing";
        missing.type = AudioItem.Type.ASSET;
        shown(screen).items.set(0, missing.build());
        shown(screen).setCurrentIndex(0);
        click(R.id.play);
        deliverToAudioService();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        // The failure shows in the title view as "Unable to play" followed by the track's title.
        assertEquals("Unable to play Missing", text(R.id.track_title));
    }

    private MenuItem menuItem(Audio281937 activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu runs first so the items' checked states match the current modes.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** The colour drawn in the middle of a control, as a user sees it. */
    private int colour(int id) {
        View view = screen.findViewById(id);
        // Draws the laid-out view into a bitmap of its own size and reads the centre pixel, so a
        // change of tint shows as a different colour.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shuffleAndRepeatAreShownStoredAndSurviveARestart() {
        int shuffleOff = colour(R.id.indicator_shuffle);
        int repeatOff = colour(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(screen).shuffleMode);
        // Turning shuffle on must hand the same shuffled order to the service.
        assertEquals(shown(screen).shuffledItems, audioService.getPlaylist().shuffledItems);
        // Repeat-all chosen from the menu must reach the service too.
        screen.onOptionsItemSelected(menuItem(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        // Both indicators must look different once their modes are on.
        assertNotEquals(shuffleOff, colour(R.id.indicator_shuffle));
        assertNotEquals(repeatOff, colour(R.id.indicator_repeat));

        // Another screen's list of as many tracks, playing in the service, keeps its mode and order.
        Playlist other = new Playlist.Builder("other", "Other").build();
        other.items.addAll(shown(screen).items);
        audioService.setPlaylist(other);
        // Two taps turn the screen's shuffle off and on again, yet the service's list must end
        // sequential with no shuffled order.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, other.shuffleMode);
        assertNull(other.shuffledItems);

        // A fresh screen must restore both modes from what was stored and check the matching menu
        // items.
        Audio281937 next = AudioListTest.startWithPlaylist().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(next).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(next).repeatMode);
        assertTrue(menuItem(next, R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(next, R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void menuSharesWhatPlaysStopsAndFindsNoCurrentTrack() {
        // Share must start a send intent whose text names the current track.
        screen.onOptionsItemSelected(menuItem(screen, R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sholawat Two", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menuItem(screen, R.id.stop));
        // Stop also goes through a service start; once delivered, the title is cleared.
        deliverToAudioService();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals("", text(R.id.track_title));

        // With nothing playing, going to the current track only shows a toast.
        screen.onOptionsItemSelected(menuItem(screen, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
