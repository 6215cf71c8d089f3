/*
 * As a Runnable, ends a failed track info request: it removes the loading dialog and shows the
 * unable_to_get_track_info string as a long toast, with no info dialog.
 */
package com.velvevia.maher_zain.full_offline;

import android.widget.Toast;

final class TrackInfoErrorPresenter implements Runnable
{
    final Audioplayer_1595291673_d6444df1f4 activity;

    TrackInfoErrorPresenter( Audioplayer_1595291673_d6444df1f4 activity )
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( Audioplayer_1595291673_d6444df1f4.DIALOG_LOADING );

        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
