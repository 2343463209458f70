package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

    private static ListView rows(Audio281937 screen) {
        return (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    @Test
    public void firstStartExpandsAndShowsEveryTrack() {
        knownTracks();
        ActivityController<Audio281937> controller = startAudioScreen();
        Audio281937 screen = controller.get();
        handleNext(Audio281937_PlaylistManager.class); // LOAD: nothing saved yet
        handleNext(Audio281937_PlaylistManager.class); // EXPAND
        ListView list = rows(screen);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getCount());
        assertEquals("Sholawat One", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        list.getChildAt(1).performClick();
        deliverToAudioService();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Sholawat Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
