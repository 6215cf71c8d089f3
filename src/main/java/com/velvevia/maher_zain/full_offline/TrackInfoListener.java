package com.velvevia.maher_zain.full_offline;

final class TrackInfoListener implements TrackInfoLoader.ResultListener
{
    final AudioItem audioItem;

    final Audioplayer_1595291673_d6444df1f4 outer;

    TrackInfoListener( Audioplayer_1595291673_d6444df1f4 activity, AudioItem item )
    {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onResult( TrackInfo trackInfo )
    {
        Audioplayer_1595291673_d6444df1f4.applyTrackInfo( outer, audioItem, trackInfo );
    }

    @Override
    public final void onError( String message, int code )
    {
        // Only codes -3 and -1 record the message. Every other error code is ignored.
        if ( code == -3 || code == -1 )
        {
            outer.trackInfoError = message;
        }
    }
}
