package com.velvevia.maher_zain.full_offline;

final class TrackDetailsPresenter implements TrackDetailsListener
{
    final AudioItem audioItem;

    final Audioplayer_1595291673_d6444df1f4 outer;

    TrackDetailsPresenter( Audioplayer_1595291673_d6444df1f4 activity, AudioItem item )
    {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackDetails( TrackDetails trackDetails )
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog( 3 );

        Audioplayer_1595291673_d6444df1f4.resetTrackDialog( outer );

        outer.trackInfoTitle = audioItem.title;

        // Without details, artist, album and genre become empty strings rather than null, so
        // fillTrackFields always gets strings.
        if ( trackDetails != null )
        {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoGenre = trackDetails.genre;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }

        outer.trackInfoNote = "";
        outer.trackInfoDescription = audioItem.description;

        Audioplayer_1595291673_d6444df1f4.fillTrackFields( outer );

        outer.trackInfoAvailable = true;

        Audioplayer_1595291673_d6444df1f4.prepareTrackDialog( outer );

        outer.showDialog( 2 );
    }
}
