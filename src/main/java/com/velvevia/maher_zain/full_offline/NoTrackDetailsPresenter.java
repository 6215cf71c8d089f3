/*
 * As a Runnable, swaps the loading dialog for the track info dialog for an item whose media gives
 * no details: the title and description come from the item, and artist, album, genre and note are
 * set to empty strings before the fields are filled and the dialog is shown.
 */
package com.velvevia.maher_zain.full_offline;

final class NoTrackDetailsPresenter implements Runnable
{
    final AudioItem audioItem;

    final Audioplayer_1595291673_d6444df1f4 activity;

    NoTrackDetailsPresenter( Audioplayer_1595291673_d6444df1f4 activity, AudioItem item )
    {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( Audioplayer_1595291673_d6444df1f4.DIALOG_LOADING );

        Audioplayer_1595291673_d6444df1f4.resetTrackDialog( activity );
        // Unlike the details callback, the dialog is prepared before the fields are set. Details
        // are always empty here.
        Audioplayer_1595291673_d6444df1f4.prepareTrackDialog( activity );

        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoNote = "";
        activity.trackInfoDescription = audioItem.description;

        Audioplayer_1595291673_d6444df1f4.fillTrackFields( activity );

        // The availability flag is set only after the fields are filled and before the dialog is
        // shown.
        activity.trackInfoAvailable = true;

        activity.showDialog( Audioplayer_1595291673_d6444df1f4.DIALOG_TRACK_INFO );
    }
}
