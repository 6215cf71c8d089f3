/*
 * Passes a TrackInfoLoader result for one item on to the activity's applyTrackInfo, and keeps the
 * message of an open or read failure in the activity's trackInfoError.
 */
package com.velvevia.maher_zain.full_offline;

final class TrackInfoListener implements TrackInfoLoader.ResultListener
{
    final AudioItem audioItem;

    final Audioplayer_1595291673_d6444df1f4 activity;

    TrackInfoListener( Audioplayer_1595291673_d6444df1f4 activity, AudioItem item )
    {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onResult( TrackInfo trackInfo )
    {
        // The item captured at construction is passed along, because a TrackInfo holds only
        // details and does not name its track.
        Audioplayer_1595291673_d6444df1f4.applyTrackInfo( activity, audioItem, trackInfo );
    }

    @Override
    public final void onError( String message, int code )
    {
        // Only ERROR_READ and ERROR_OPEN record the message. Every other error code is ignored.
        if ( code == TrackInfoLoader.ERROR_READ || code == TrackInfoLoader.ERROR_OPEN )
        {
            activity.trackInfoError = message;
        }
    }
}
