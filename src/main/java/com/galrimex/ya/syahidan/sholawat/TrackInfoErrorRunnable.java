/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio281937 owner;

    TrackInfoErrorRunnable(Audio281937 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owning activity serves as the toast's context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
