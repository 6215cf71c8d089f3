package com.velvevia.maher_zain.full_offline;

import android.widget.Toast;

final class TrackInfoErrorPresenter implements Runnable
{
    final Audioplayer_1595291673_d6444df1f4 outer;

    TrackInfoErrorPresenter( Audioplayer_1595291673_d6444df1f4 activity )
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );

        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText( outer, R.string.unable_to_get_track_info, 1 ).show();
    }
}
