/*
 * Takes the details read from a track's media and shows them in the activity's track info dialog.
 * The loading dialog goes first, then the fields are set from the item and the details and filled
 * in. After that the availability flag is set and the dialog is prepared and shown.
 */
package com.velvevia.maher_zain.full_offline;

final class TrackDetailsPresenter implements TrackDetailsListener
{
    final AudioItem audioItem;

    final Audioplayer_1595291673_d6444df1f4 activity;

    TrackDetailsPresenter( Audioplayer_1595291673_d6444df1f4 activity, AudioItem item )
    {
        this.activity = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackDetails( TrackDetails trackDetails )
    {
        // The loading dialog is removed before the info dialog is shown.
        activity.removeDialog( Audioplayer_1595291673_d6444df1f4.DIALOG_LOADING );

        Audioplayer_1595291673_d6444df1f4.resetTrackDialog( activity );

        activity.trackInfoTitle = audioItem.title;

        // Without details, artist, album and genre become empty strings rather than null, so
        // fillTrackFields always gets strings.
        if ( trackDetails != null )
        {
            // With details present, any value the media does not hold stays null here, since
            // TrackDetails keeps it null.
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoGenre = trackDetails.genre;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }

        // The note is always emptied, and the description comes from the item, never from the
        // media.
        activity.trackInfoNote = "";
        activity.trackInfoDescription = audioItem.description;

        Audioplayer_1595291673_d6444df1f4.fillTrackFields( activity );

        activity.trackInfoAvailable = true;

        Audioplayer_1595291673_d6444df1f4.prepareTrackDialog( activity );

        activity.showDialog( Audioplayer_1595291673_d6444df1f4.DIALOG_TRACK_INFO );
    }
}
