package com.velvevia.maher_zain.full_offline;

final class NoTrackDetailsPresenter implements Runnable
{
    final AudioItem audioItem;

    final Audioplayer_1595291673_d6444df1f4 outer;

    NoTrackDetailsPresenter( Audioplayer_1595291673_d6444df1f4 activity, AudioItem item )
    {
        outer = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );

        Audioplayer_1595291673_d6444df1f4.resetTrackDialog( outer );
        // Unlike the details callback, the dialog is prepared before the fields are set. Details
        // are always empty here.
        Audioplayer_1595291673_d6444df1f4.prepareTrackDialog( outer );

        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoNote = "";
        outer.trackInfoDescription = audioItem.description;

        Audioplayer_1595291673_d6444df1f4.fillTrackFields( outer );

        outer.trackInfoAvailable = true;

        outer.showDialog( 2 );
    }
}
